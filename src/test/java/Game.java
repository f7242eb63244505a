import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in the emulator's headless device, presses keys on its canvas and
 * reads the game's state through reflection on the classes that the emulator loaded.
 */
public final class Game
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
		SOFT_RIGHT = -7, STAR = 42, HASH = 35;

	public final MIDlet midlet;
	private final ClassLoader loader;

	private Game(MIDlet midlet)
	{
		this.midlet = midlet;
		loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet with a fresh record store and waits for the start-up texts. */
	public static Game start()
	{
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {System.getProperty("midlet.jar", "target/tilegame.jar")});
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for a MIDlet other than the one running before the call, and of
		// the game's class.
		while(MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HitmanA"))
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			sleep(10);
		}
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and chooses a language: 0 English, 1 French, 2 Italian, 3 German, 4 Spanish. */
	public static Game toMainMenu(int language)
	{
		Game game = start();
		// Menu 6 is the language list; each DOWN moves one language, in START_TEXTS order.
		game.waitFor(() -> game.mode() == 4 && game.i("Assets", "menu") == 6, 8000);
		for(int i = 0; i < language; i++)
			game.tap(DOWN);
		game.tap(FIRE);
		// Menu 0 is the main menu in the chosen language.
		game.waitFor(() -> game.mode() == 4 && game.i("Assets", "menu") == 0, 20000);
		return game;
	}

	/** A new English game in the first level, after its cutscene and help page. */
	public static Game inFirstLevel()
	{
		Game game = toMainMenu(0);
		game.startLevel(0);
		game.skipIntro();
		return game;
	}

	/** From the main menu to the first tick of a level slot, reading the briefing and details. */
	public void startLevel(int slot)
	{
		// Read before choosing NEW GAME; when it is false, one extra screen needs SOFT_LEFT.
		boolean intro = !(Boolean)get("Assets", "introSeen");
		choose(0);
		if(intro)
			tap(SOFT_LEFT);
		// Counts from wherever the cursor already stands.
		for(int i = i("Assets", "menuCursor"); i < slot; i++)
			tap(DOWN);
		tap(FIRE);
		waitFor(() -> mode() == 15, 5000);
		// DOWN turns the briefing pages until the last one.
		while(i("Assets", "page") < i("Assets", "lastPage"))
			tap(DOWN);
		waitFor(() -> i("Assets", "timer") == 0, 5000);
		tap(SOFT_LEFT);
		waitFor(() -> mode() == 17, 2000);
		tap(SOFT_LEFT);
		// Mode 12 takes one more SOFT_LEFT when it shows.
		if(mode() == 12)
			tap(SOFT_LEFT);
		waitFor(() -> mode() == 5, 2000);
	}

	public DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key and holds it until the game has read it, then lets it go. */
	public void tap(int key)
	{
		display().keyPressed(key);
		// The game may clear the key before the first poll, so waiting to see it is capped at 500
		// ms rather than required.
		long seen = System.currentTimeMillis() + 500;
		while(i("Assets", "keyState") == 0 && System.currentTimeMillis() < seen)
			sleep(1);
		waitFor(() -> i("Assets", "keyState") == 0, 2000);
		display().keyReleased(key);
		// One tick after release keeps the next press apart from this one.
		ticks(1);
	}

	/** Lets the first level's cutscene run and closes the help page that follows it. */
	public void skipIntro()
	{
		waitFor(() -> mode() == 26, 8000);
		tap(SOFT_LEFT);
		waitFor(() -> mode() == 5, 1000);
	}

	public Object player()
	{
		return unit(0);
	}

	/** Turns the player with a direction key to the facing it gives. */
	public void turn(int key, int facing)
	{
		hold(key, () -> iof(player(), "facing") == facing);
	}

	/** Steps the player the given number of tiles with a direction key it already faces. */
	public void walk(int key, int steps)
	{
		for(int i = 0; i < steps; i++)
		{
			hold(key, () -> iof(player(), "moveState") == 1);
			waitFor(() -> iof(player(), "moveState") == 0, 2000);
		}
	}

	/** Moves the menu cursor down to the entry and chooses it. */
	public void choose(int entry)
	{
		while(i("Assets", "menuCursor") != entry)
			tap(DOWN);
		tap(FIRE);
	}

	/** Holds a key until the condition holds, then lets it go. */
	public void hold(int key, BooleanSupplier until)
	{
		hold(key, until, 3000);
	}

	public void hold(int key, BooleanSupplier until, long millis)
	{
		display().keyPressed(key);
		try
		{
			waitFor(until, millis);
		}
		finally
		{
			// Released even when the wait times out, so no key stays down for later steps.
			display().keyReleased(key);
		}
	}

	/** Waits for the given number of game ticks (100 ms each). */
	public void ticks(int n)
	{
		// 20 ms on top of the ticks as a margin.
		sleep(n * 100L + 20);
	}

	public void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out in mode " + mode() + ", menu " + get("Assets", "menu") + ", cursor " + get("Assets", "menuCursor") + ", keys " + get("Assets", "keyState"));
			sleep(5);
		}
	}

	public void stop()
	{
		try
		{
			midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// ── State ──
	public int mode()
	{
		return i("Assets", "mode");
	}

	public Class<?> cls(String name)
	{
		try
		{
			// The game's classes come from the emulator's loader, so they are looked up through
			// the MIDlet's own loader; forName also runs their static setup.
			return Class.forName(name, true, loader);
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name)
	{
		try
		{
			// Finds only fields declared on that class itself, not inherited ones.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch(NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Object get(String cls, String name)
	{
		try
		{
			return field(cls(cls), name).get(null);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public int i(String cls, String name)
	{
		return ((Number)get(cls, name)).intValue();
	}

	public void set(String cls, String name, Object value)
	{
		try
		{
			field(cls(cls), name).set(null, value);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object of(Object o, String name)
	{
		try
		{
			return field(o.getClass(), name).get(o);
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static int iof(Object o, String name)
	{
		return ((Number)of(o, name)).intValue();
	}

	public Object call(String cls, String name, Object... args)
	{
		// Takes the first method with that name and argument count, called as static; overloads
		// with equal counts are not told apart.
		for(Method m : cls(cls).getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterCount() == args.length)
				try
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
		throw new IllegalArgumentException(name);
	}

	/** The menus' entries as text ids: 0 main, 1 options, ..., 5 items, 7 level slots. */
	public byte[][] menus()
	{
		return (byte[][])get("Assets", "menus");
	}

	public int scratch(int register)
	{
		// Bytes come back signed, so 128 to 255 read as negative.
		return ((byte[])get("ByteTable", "scratch"))[register];
	}

	public void setScratch(int register, int value)
	{
		((byte[])get("ByteTable", "scratch"))[register] = (byte)value;
	}

	public Object unit(int index)
	{
		return Array.get(get("TileLevel", "units"), index);
	}

	/** Text bytes as the font's characters; 255 is a space, 254 and its letter become |letter. */
	public String decode(byte[] text, int from, int to)
	{
		int[][] buckets = (int[][])get("Assets", "glyphBuckets");
		StringBuilder s = new StringBuilder();
		for(int i = from; i < to; i++)
		{
			int glyph = text[i] & 255;
			if(glyph == 255)
				s.append(' ');
			else if(glyph == 254)
				s.append('|').append((char)text[++i]);
			else
				for(int[] bucket : buckets)
					for(int k = 0; k < bucket.length; k += 2)
						if(bucket[k + 1] == glyph)
							s.append((char)bucket[k]);
		}
		return s.toString();
	}

	/** Entry id of the loaded game texts (or of the start-up texts before a language is chosen). */
	public String text(int id)
	{
		short[] offsets = (short[])get("Assets", "textOffsets");
		// id must be below the last offset's index; an entry ends where the next one starts.
		return decode((byte[])get("Assets", "texts"), offsets[id], offsets[id + 1]);
	}

	/** The text that the current text screen was set up with, from its first line to its last. */
	public String shownText(String field)
	{
		short[] lines = (short[])get("Assets", "lineStarts");
		return decode((byte[])get("Assets", field), lines[0], lines[lines.length - 1]);
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
