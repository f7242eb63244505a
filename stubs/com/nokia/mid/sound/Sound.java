// Stand-in for the phone maker's sound API, which no registry serves: it keeps the
// data and type it is given and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	/**
	 * Only this stub exposes the data and type as public fields.
	 */
	public final byte[] data;
	public final int type;
}
