/*
 * Drives the game's menus through the Game helper. Each test starts a game, taps keys or chooses
 * entries, then checks the mode number, Assets fields and shown texts. The game is kept in a field
 * so the after-test hook can stop it. The quit test clears that field because its midlet has
 * already ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MenuIT
{
	private Game game;

	@After
	public void stop()
	{
		if(game != null)
			game.stop();
	}

	/**
	 * The MIDI player of the sound player; the tests take non-null as music playing and null as
	 * silence.
	 */
	private Object music()
	{
		return Game.of(game.get("Assets", "soundPlayer"), "midPlayer");
	}

	@Test
	public void languageLoadsItsTextsThenSplashTitleAndMainMenu()
	{
		game = Game.start();
		game.waitFor(() -> game.mode() == 4 && game.i("Assets", "menu") == 6, 8000);
		byte[] offsets = (byte[])game.get("Assets", "glyphOffsets");
		Image[] glyphs = (Image[])game.get("Assets", "glyphs");
		// Each glyph must sit strictly inside a line: offset 2 with height 9 passes for a line
		// height of 12, but not for 11.
		for(int i = 0; i < glyphs.length; i++)
			assertTrue("glyph " + i + " meets a cursor line", offsets[i] > 0 && offsets[i] + glyphs[i].getHeight() < game.i("Assets", "lineHeight"));
		game.tap(Game.DOWN);
		game.tap(Game.DOWN);
		game.tap(Game.FIRE);
		assertEquals("i", game.get("Assets", "language"));
		assertEquals("OPZIONI", game.text(1));
		// Modes 21, 22, 23 and 25 must follow in this order; each wait starts only after the
		// previous mode was seen.
		for(int mode : new int[] {21, 22, 23, 25})
			game.waitFor(() -> game.mode() == mode, 5000);
		game.waitFor(() -> game.mode() == 4 && game.i("Assets", "menu") == 0, 10000);
		assertEquals("NUOVO GIOCO", game.text(game.menus()[0][0]));
		game.waitFor(() -> music() != null, 10000);
		game.stop();
		game = Game.toMainMenu(3);
		assertEquals("OPTIONEN", game.text(1));
	}

	@Test
	public void helpPagesDownAndUpThenBack()
	{
		game = Game.toMainMenu(0);
		game.choose(1);
		assertEquals(7, game.mode());
		assertTrue(game.shownText("texts").startsWith("|cHOW TO PLAY"));
		assertEquals(4, game.i("Assets", "lastPage"));
		game.tap(Game.DOWN);
		game.tap(Game.DOWN);
		assertEquals(2, game.i("Assets", "page"));
		game.tap(Game.UP);
		assertEquals(1, game.i("Assets", "page"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(4, game.mode());
		assertEquals(0, game.i("Assets", "menu"));
	}

	@Test
	public void aboutEndsWithTheManifestVersion()
	{
		game = Game.toMainMenu(0);
		game.choose(3);
		assertEquals(20, game.mode());
		String version = game.midlet.getAppProperty("MIDlet-Version");
		assertEquals("1.0.0", version);
		assertTrue(game.shownText("composedText").endsWith("VERSION " + version));
	}

	@Test
	public void soundOptionSwitchesLabelAndMusic()
	{
		game = Game.toMainMenu(0);
		game.waitFor(() -> music() != null, 10000);
		// Entry 2 opens options (menu 1), where entry 1 toggles sound and its label switches from
		// text 2 to text 3.
		game.choose(2);
		assertEquals(1, game.i("Assets", "menu"));
		game.choose(1);
		assertFalse((Boolean)game.get("Assets", "soundEnabled"));
		assertEquals(3, game.menus()[1][1]);
		assertNull(music());
		game.tap(Game.FIRE);
		assertTrue((Boolean)game.get("Assets", "soundEnabled"));
		assertEquals(2, game.menus()[1][1]);
		game.waitFor(() -> music() != null, 10000);
	}

	@Test
	public void resetAsksFirstThenLocksLevelsAndClearsRatings()
	{
		game = Game.toMainMenu(0);
		game.set("Assets", "unlockedLevels", 3);
		game.set("Assets", "introSeen", true);
		((byte[])game.get("Assets", "levelRatings"))[1] = 40;
		game.choose(2);
		game.choose(2);
		// The question opens with the cursor on entry 1, so a plain fire cancels it and all three
		// levels stay unlocked.
		assertEquals(3, game.i("Assets", "menu"));
		assertEquals(1, game.i("Assets", "menuCursor"));
		game.tap(Game.FIRE);
		assertEquals(1, game.i("Assets", "menu"));
		assertEquals(3, game.i("Assets", "unlockedLevels"));
		// Fire reopens the question, and UP moves to entry 0, the confirming answer.
		game.tap(Game.FIRE);
		game.tap(Game.UP);
		game.tap(Game.FIRE);
		assertEquals(0, game.i("Assets", "menu"));
		assertEquals(1, game.i("Assets", "unlockedLevels"));
		assertEquals(1, game.menus()[7].length);
		assertEquals(0, ((byte[])game.get("Assets", "levelRatings"))[1]);
		assertFalse((Boolean)game.get("Assets", "introSeen"));
		assertEquals("NEW GAME", game.text(game.menus()[0][0]));
	}

	@Test
	public void quitAsksFirstThenEndsTheMidlet()
	{
		game = Game.toMainMenu(0);
		game.choose(4);
		assertEquals(2, game.i("Assets", "menu"));
		game.tap(Game.FIRE);
		assertEquals(0, game.i("Assets", "menu"));
		assertEquals(4, game.i("Assets", "menuCursor"));
		game.tap(Game.FIRE);
		game.tap(Game.UP);
		// Kept before the confirming key so that its thread field can still be checked after the
		// midlet ends.
		Object screen = game.display().getCurrent();
		game.display().keyPressed(Game.FIRE);
		game.waitFor(() -> (Boolean)game.get("Assets", "stopped"), 2000);
		assertNull(music());
		assertNull(Game.of(screen, "thread"));
		assertNull(game.get("Assets", "glyphs"));
		// Cleared so the after-test hook does not stop a game that has already ended.
		game = null;
	}
}
