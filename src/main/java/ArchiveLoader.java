import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The ArchiveLoader class reads a counted list of length-prefixed
 * data entries from a stream.
 */
public class ArchiveLoader
{
	/**
	 * Reads all the entries from the given stream; their contents
	 * are read and then discarded
	 */
	public static void loadEntries(DataInputStream stream)
	{
        try
		{
            // A count, then for each entry an int length followed by that many bytes.
            count = stream.readInt();
            values = new int[count];
            
            // Entry bytes are read only to move past them; an error leaves the entries read so far
            // and is otherwise ignored.
            for (int index = 0; index < count; index++)
            {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                bytes.close();
            }
		}
		catch(Exception e) {}
	}

	private static int count;
	protected static int[] values;
	/**
	 * -1 means none is selected.
	 */
	public static int current = -1;
}
