import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The MidiPlayer class manages playing MIDI files.
 */
public class MidiPlayer
{
	/**
	 * Creates a new helper class for playing audio streams
	 */
	MidiPlayer() { midiData = null; midiPaths = null; }
	
	/**
	 * Creates a new helper class and loads the given MIDI files
	 * @throws Exception If a given file cannot be read
	 */
	MidiPlayer(String[] paths, int[] sizes) throws Exception
	{
		midiPaths = paths;

		midiData = new byte[midiPaths.length][];
		for (byte count = 0; count < midiData.length; count++)
		{
			midiData[count] = loadResource(midiPaths[count],
					sizes[count]);
		}
	}

	/**
	 * Plays a given MIDI stream
	 * @param midiNumber The stream to start playing
	 * @param numberOfLoops The number times to loop the stream;
	 * a value of zero loops it indefinitely
	 */
	public final void play(final int midiNumber, int numberOfLoops)
	{
		// Indexes outside the loaded set are ignored without any sound.
		if(midiNumber < 0 || midiNumber >= midiData.length)
			return;

		if (numberOfLoops == 0) {
            // In the Player API, -1 means loop forever, so 0 is turned into that here.
            numberOfLoops = -1;
        }
		try
		{
			loops = numberOfLoops;
			
			// A new player is made on each call; stop() stops and closes the old one first.
			stop();
			midiStream = new ByteArrayInputStream(midiData[midiNumber]);
			midPlayer = Manager.createPlayer(midiStream, 
						"audio/midi");

			// The loop count can be set only while the player is not started.
			if (Player.STARTED != midPlayer.getState()) {
			    midPlayer.setLoopCount(loops);
			}


            midPlayer.start();
            midiStream = null;
		}
		catch (Exception e) {}
	}

	/**
	 * Stops the MIDI stream that is currently playing
	 */
	public final void stop()
	{
		if (null == midPlayer) return;

		// Errors from stop are ignored, so the player is still deallocated and closed.
		try { midPlayer.stop(); } catch (Exception e) {}

		midPlayer.deallocate();
		midPlayer.close();
		midPlayer = null;

	}

	/**
	 * Loads the file data into memory for processing
	 * @param path The path to the data file
	 * @return The byte array containing the file data
	 */
	public final byte[] loadResource(final String path, int size) 
                                                    throws Exception
	{
		// The caller gives the size; reads go on until it is filled or the stream ends, and
		// anything past size is ignored.
		byte[] buff = new byte[size];
		
		InputStream is = this.getClass().getResourceAsStream(path);

		// The stream is closed even if the read throws.
		try {
			int read = 0, count;
			while (read < size && (count = is.read(buff, read, size - read)) > 0)
				read += count;
		} finally { is.close(); }

		return buff;
	}
	
	Player midPlayer = null;
	/**
	 * The MIDI file contents to be played
	 */
	final byte[][] midiData;

	final String[] midiPaths;

	/**
	 * An in-memory stream reader
	 */
	ByteArrayInputStream midiStream = null;
	/**
	 * The number of loops to repeat the submitted stream
	 */
	public int loops;

	int currentIndex = -1;
}
