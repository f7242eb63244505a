/*
 * Checks that progress survives a restart. A first run turns sound off, finishes level 0 and notes
 * its rating. A second start is then given the same record store manager and expects the unlocked
 * levels, sound setting, rating, inventory with item 3, seen intro and CONTINUE entry to come
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

public class ProgressIT
{
	private Game game;

	@After
	public void stop()
	{
		game.stop();
	}

	@Test
	public void aSecondStartReadsTheSavedProgress()
	{
		game = Game.toMainMenu(0);
		game.choose(2);
		game.choose(1);
		game.choose(0);
		game.startLevel(0);
		game.skipIntro();
		game.walk(Game.DOWN, 2);
		game.turn(Game.RIGHT, 1);
		game.walk(Game.RIGHT, 4);
		game.turn(Game.UP, 2);
		game.walk(Game.UP, 2);
		game.turn(Game.RIGHT, 1);
		game.tap(Game.FIRE);
		game.waitFor(() -> game.mode() == 10, 2000);
		game.tap(Game.SOFT_LEFT);
		byte rating = ((byte[])game.get("Assets", "levelRatings"))[0];
		// The emulator's record store manager is kept before stopping so the second start can be
		// handed the same stored records.
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		game.stop();

		game = Game.start();
		((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		game.waitFor(() -> game.mode() == 4, 8000);
		game.tap(Game.FIRE);
		game.waitFor(() -> game.mode() == 4 && game.i("Assets", "menu") == 0, 20000);
		assertEquals(2, game.i("Assets", "unlockedLevels"));
		assertEquals(2, game.menus()[7].length);
		assertFalse((Boolean)game.get("Assets", "soundEnabled"));
		assertEquals(3, game.menus()[1][1]);
		assertEquals(rating, ((byte[])game.get("Assets", "levelRatings"))[0]);
		assertArrayEquals(new byte[] {0, 1, 3}, game.menus()[5]);
		assertTrue((Boolean)game.get("Assets", "introSeen"));
		assertEquals("CONTINUE", game.text(game.menus()[0][0]));
	}
}
