/**
 * Holds a growing list of byte rows with a cursor and counters; append adds one row to the end.
 */
public final class ByteTable
{
	protected ByteTable(int id)
	{
		cursor = 0;
		this.id = id;
	}
	
	protected final void append(byte[] bytes)
	{
		int length = rows.length;
		byte[][] old = rows;
		// The array grows by one, so each append copies every existing row reference.
		rows = new byte[++length][];
		
		for(int i = 0; i < length - 1; i++)
			rows[i] = old[i];
		
		rows[length - 1] = bytes;
	}
	
	public int cursor;
	public int id;
	public int progress;
	public int skipDepth;
	public int skipState;
	public byte[][] rows = new byte[0][];
	public static final byte[] scratch = 
		new byte[256];	
}
