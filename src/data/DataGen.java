public class DataGen { public static void main(String[] a) { new java.io.File(a[0]).mkdirs(); } }
