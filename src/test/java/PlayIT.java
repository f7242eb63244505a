/*
 * Plays the first level and its in-game menus through the Game helper. Tests walk, turn and tap
 * keys, then compare the mode, player and unit fields, the inventory in menu 5, ticker offsets and
 * back-buffer colours. Most tests begin from Game.inFirstLevel, with the player at tileX 2 and pos
 * 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class PlayIT
{
	private Game game;

	@After
	public void stop()
	{
		if(game != null)
			game.stop();
	}

	private int p(String field)
	{
		return Game.iof(game.player(), field);
	}

	private byte[] inventory()
	{
		return game.menus()[5];
	}

	private short levelText(int entry)
	{
		return ((short[])game.get("Assets", "levelTextOffsets"))[entry];
	}

	private boolean screenHas(int rgb)
	{
		// Scans all 176 by 208 pixels, 36608 of them, and stops at the first whose low 24 bits
		// match; alpha is ignored, so 0xff909090 matches 0x909090.
		int[] pixels = new int[176 * 208];
		((Image)game.get("Assets", "backBuffer")).getRGB(pixels, 0, 176, 0, 0, 176, 208);
		for(int pixel : pixels)
			if((pixel & 0xffffff) == rgb)
				return true;
		return false;
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Walks from the start to the tile left of the target, facing it. */
	private void walkToTarget()
	{
		game.turn(Game.RIGHT, 1);
		game.walk(Game.RIGHT, 4);
	}

	@Test
	public void newGameIntroLevelSelectBriefingDetailsAndStart()
	{
		game = Game.toMainMenu(0);
		game.tap(Game.FIRE);
		// Fire on the first main entry shows the intro help in mode 24; the left soft key skips it
		// to the level list, menu 7, which holds one level.
		assertEquals(24, game.mode());
		assertTrue(game.shownText("texts").startsWith("|cHOW TO PLAY"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(7, game.i("Assets", "menu"));
		assertEquals(1, game.menus()[7].length);
		game.tap(Game.FIRE);
		game.waitFor(() -> game.mode() == 15, 5000);
		int hidden = game.i("Assets", "textLimit");
		game.ticks(3);
		assertTrue(game.i("Assets", "textLimit") < hidden);
		assertTrue(game.shownText("levelTexts").startsWith("|cMISSION 1"));
		assertEquals(1, game.i("Assets", "lastPage"));
		while(game.i("Assets", "page") == 0)
			game.tap(Game.DOWN);
		assertEquals(0, game.i("Assets", "timer"));
		game.tap(Game.SOFT_RIGHT);
		assertEquals(4, game.mode());
		assertEquals(22, game.i("Assets", "titleIndex"));
		game.tap(Game.FIRE);
		while(game.i("Assets", "page") == 0)
			game.tap(Game.DOWN);
		((byte[])game.get("Assets", "levelRatings"))[0] = 39;
		game.tap(Game.SOFT_LEFT);
		assertEquals(17, game.mode());
		String details = game.shownText("composedText");
		assertTrue(details.startsWith("TARGET: THE MAN IN RED."));
		assertTrue(details.endsWith("|n|nPROFESSIONAL"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(12, game.mode());
		// Two left soft keys go from the details (mode 17) through mode 12 into play, mode 5, with
		// scratch 11 at 1, scratch 12 at 6 and the inventory {0, 1} saved at the start.
		game.tap(Game.SOFT_LEFT);
		assertEquals(5, game.mode());
		assertEquals(1, game.scratch(11));
		assertEquals(6, game.scratch(12));
		assertArrayEquals(new byte[] {0, 1}, (byte[])game.get("Assets", "savedInventory"));
	}

	@Test
	public void playerTurnsStepsClimbsDropsAndIsStoppedByWalls()
	{
		game = Game.inFirstLevel();
		assertEquals(2, p("tileX"));
		assertEquals(6, p("pos"));
		// Turning alone keeps tileX at 2; each walk moves one tile, and tile 4 raises pos from 6
		// to 12 before tile 5 brings it back to 6.
		game.turn(Game.RIGHT, 1);
		assertEquals(2, p("tileX"));
		game.walk(Game.RIGHT, 1);
		assertEquals(3, p("tileX"));
		game.walk(Game.RIGHT, 1);
		assertEquals(4, p("tileX"));
		assertEquals(12, p("pos"));
		game.walk(Game.RIGHT, 1);
		assertEquals(5, p("tileX"));
		assertEquals(6, p("pos"));
		game.turn(Game.LEFT, 3);
		game.walk(Game.LEFT, 4);
		assertEquals(1, p("tileX"));
		// Holding LEFT for three ticks at x 1 moves nothing and leaves moveState 0, so the player
		// is blocked on that side.
		game.display().keyPressed(Game.LEFT);
		game.ticks(3);
		game.display().keyReleased(Game.LEFT);
		assertEquals(1, p("tileX"));
		assertEquals(0, p("moveState"));
		game.turn(Game.UP, 2);
		game.walk(Game.UP, 1);
		assertEquals(1, p("tileY"));
		game.turn(Game.DOWN, 0);
		game.walk(Game.DOWN, 1);
		assertEquals(2, p("tileY"));
		assertEquals(0, game.i("TileLevel", "focusUnit"));
	}

	/** Turns away from the person and back, so that he offers the action overlay again. */
	private void turnAwayAndBackToThePerson()
	{
		game.turn(Game.RIGHT, 1);
		game.ticks(1);
		game.turn(Game.DOWN, 0);
		game.waitFor(() -> game.scratch(8) == 2, 1000);
	}

	@Test
	public void weaponStarZeroSoftRightAndTheActionOverlay()
	{
		game = Game.inFirstLevel();
		game.tap(Game.STAR);
		assertEquals(levelText(9), game.i("Assets", "tickerStart"));
		assertEquals(5, game.scratch(61));
		game.tap(Game.FIRE);
		assertEquals(5, game.scratch(12));
		game.turn(Game.RIGHT, 1);
		// With facing 1, the 0 key moves the player back one tile to x 1 and keeps the facing.
		game.tap('0');
		game.waitFor(() -> p("tileX") == 1 && p("moveState") == 0, 2000);
		assertEquals(1, p("facing"));
		game.turn(Game.DOWN, 0);
		// Scratch 8 at 2 is the offered overlay; the right soft key brings it to 0 within two
		// ticks.
		game.waitFor(() -> game.scratch(8) == 2, 1000);
		game.tap(Game.SOFT_RIGHT);
		game.ticks(2);
		assertEquals(0, game.scratch(8));
		turnAwayAndBackToThePerson();
		// Fire on the first overlay entry shows level text 10 and adds item 4 to the inventory.
		game.tap(Game.FIRE);
		assertEquals(levelText(10), game.i("Assets", "tickerStart"));
		assertArrayEquals(new byte[] {0, 1, 4}, inventory());
		turnAwayAndBackToThePerson();
		// UP then DOWN leaves scratch 8 at 4; fire then closes the overlay, sets scratch 0 to 1
		// and shows level text 11.
		game.tap(Game.UP);
		game.tap(Game.DOWN);
		assertEquals(4, game.scratch(8));
		game.tap(Game.FIRE);
		assertEquals(0, game.scratch(8));
		assertEquals(1, game.scratch(0));
		assertEquals(levelText(11), game.i("Assets", "tickerStart"));
		turnAwayAndBackToThePerson();
		// Three UPs and fire show text 10 again, yet the inventory keeps a single 4: the item is
		// not added twice.
		for(int i = 0; i < 3; i++)
			game.tap(Game.UP);
		game.tap(Game.FIRE);
		assertEquals(levelText(10), game.i("Assets", "tickerStart"));
		assertArrayEquals(new byte[] {0, 1, 4}, inventory());
	}

	@Test
	public void cutsceneMessagesPatrolAndAlert()
	{
		game = Game.toMainMenu(0);
		// Starting without skipping the intro runs the cutscene: mode 28, then focusUnit -1, then
		// mode 26 with every unit shown on the map.
		game.startLevel(0);
		game.waitFor(() -> game.mode() == 28, 2000);
		game.waitFor(() -> game.i("TileLevel", "focusUnit") == -1, 1000);
		game.waitFor(() -> game.mode() == 26, 8000);
		assertTrue((Boolean)game.get("Assets", "mapShowsAllUnits"));
		assertEquals(levelText(8), game.i("Assets", "tickerStart"));
		assertEquals(1, game.i("Assets", "page"));
		assertTrue(game.shownText("texts").contains("|pFIRE OR 5 TAKES DOWN"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(5, game.mode());
		assertEquals(0, game.i("TileLevel", "focusUnit"));
		Object guard = game.unit(1);
		// The walk starts only once guard unit 1 has reached tileY 5 or more; three steps down
		// then reach the note in mode 9.
		game.waitFor(() -> Game.iof(guard, "tileY") >= 5, 5000);
		game.walk(Game.DOWN, 3);
		game.waitFor(() -> game.mode() == 9, 1000);
		assertTrue(game.shownText("levelTexts").startsWith("|cA NOTE"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(5, game.mode());
		assertEquals(0, game.scratch(0));
		game.turn(Game.RIGHT, 1);
		game.walk(Game.RIGHT, 4);
		game.waitFor(() -> game.scratch(0) == 1, 5000);
		assertEquals(((int[])game.get("Assets", "alertColors"))[1], game.i("Assets", "alertColor"));
		game.waitFor(() -> Game.of(game.get("Assets", "soundPlayer"), "midPlayer") != null, 5000);
	}

	@Test
	public void pickingUpAnItemAndChoosingIt()
	{
		game = Game.inFirstLevel();
		// Two steps down pick up item 3, leaving unit 4 with empty cellSlots.
		game.walk(Game.DOWN, 2);
		game.ticks(1);
		assertArrayEquals(new byte[] {0, 1, 3}, inventory());
		assertEquals(0, ((byte[])Game.of(game.unit(4), "cellSlots")).length);
		// Pause and fire open menu 5, the inventory, with the cursor on 1; choosing entry 2 picks
		// item 3 and returns to play.
		game.tap(Game.SOFT_LEFT);
		game.tap(Game.FIRE);
		assertEquals(5, game.i("Assets", "menu"));
		assertEquals(1, game.i("Assets", "menuCursor"));
		game.choose(2);
		assertEquals(5, game.mode());
		assertEquals(3, game.scratch(11));
		assertEquals(0, game.scratch(12));
		assertEquals(3, game.i("Assets", "itemIcon"));
		assertEquals(6, ((byte[])game.get("Assets", "itemCounts"))[1]);
	}

	@Test
	public void pauseMenuAndHidingTheCanvas()
	{
		game = Game.inFirstLevel();
		game.tap(Game.SOFT_LEFT);
		assertEquals(4, game.i("Assets", "menu"));
		assertEquals(null, Game.of(game.get("Assets", "soundPlayer"), "midPlayer"));
		game.choose(1);
		assertEquals(5, game.mode());
		game.tap(Game.SOFT_LEFT);
		game.choose(2);
		assertEquals(17, game.mode());
		assertTrue(game.shownText("levelTexts").startsWith("TARGET: THE MAN IN RED."));
		game.tap(Game.SOFT_LEFT);
		assertEquals(4, game.mode());
		game.choose(3);
		assertEquals(7, game.mode());
		game.tap(Game.SOFT_LEFT);
		game.choose(4);
		assertFalse((Boolean)game.get("Assets", "soundEnabled"));
		assertEquals(3, game.menus()[4][4]);
		game.tap(Game.UP);
		game.tap(Game.UP);
		game.tap(Game.UP);
		game.choose(1);
		assertEquals(5, game.mode());
		Object canvas = game.display().getCurrent();
		// Showing another screen over the canvas must bring the game to the pause menu, mode 4
		// with menu 4, within two seconds.
		game.display().setCurrent(new Form("call"));
		game.waitFor(() -> game.mode() == 4, 2000);
		assertEquals(4, game.i("Assets", "menu"));
		game.display().setCurrent((javax.microedition.lcdui.Displayable)canvas);
		game.choose(5);
		assertEquals(8, game.i("Assets", "menu"));
		game.tap(Game.FIRE);
		assertEquals(4, game.i("Assets", "menu"));
		game.choose(5);
		game.tap(Game.UP);
		game.tap(Game.FIRE);
		assertEquals(0, game.i("Assets", "menu"));
		assertEquals(0, game.i("Assets", "levelIndex"));
	}

	@Test
	public void mapViewAndLegend()
	{
		game = Game.inFirstLevel();
		game.tap(Game.HASH);
		assertEquals(13, game.mode());
		game.ticks(2);
		// The map in mode 13 and the legend in mode 18 are told apart by colour: 0xb0a080 appears
		// on the map but not on the legend, which shows 0xffff00.
		assertTrue(screenHas(0xffffff));
		assertTrue(screenHas(0xb0a080));
		assertTrue(screenHas(0xff3030));
		game.tap(Game.SOFT_LEFT);
		assertEquals(18, game.mode());
		game.ticks(2);
		assertTrue(screenHas(0xffff00));
		assertFalse(screenHas(0xb0a080));
		game.tap(Game.SOFT_LEFT);
		assertEquals(13, game.mode());
		game.tap(Game.HASH);
		assertEquals(5, game.mode());
	}

	@Test
	public void missionCompleteDebriefingUnlocksAndSavesThenTheEnding() throws Exception
	{
		game = Game.inFirstLevel();
		walkToTarget();
		game.tap(Game.FIRE);
		game.waitFor(() -> game.mode() == 10, 2000);
		// The target, unit 2, has empty cellSlots once the takedown ends the level in mode 10.
		assertEquals(0, ((byte[])Game.of(game.unit(2), "cellSlots")).length);
		game.tap(Game.SOFT_LEFT);
		assertEquals(16, game.mode());
		int rating = ((byte[])game.get("Assets", "levelRatings"))[0];
		String debriefing = game.shownText("composedText");
		assertTrue(debriefing, debriefing.contains("|nTARGETS DOWN: 1|n"));
		assertTrue(debriefing.endsWith("RATING: " + game.text(rating)));
		assertEquals(2, game.i("Assets", "unlockedLevels"));
		assertEquals(2, game.menus()[7].length);
		// Record 1 of the saved store starts with the unlocked level count, 2 after the first
		// mission.
		RecordStore store = RecordStore.openRecordStore("hitmana_data", false);
		assertEquals(2, store.getRecord(1)[0]);
		store.closeRecordStore();
		game.tap(Game.SOFT_LEFT);
		assertEquals(0, game.i("Assets", "menu"));

		// All eight levels are unlocked and the level labels rebuilt. Ratings 0 to 6 are 40 except
		// 38 for level 3, so the worst can only be 38 or level 7's own rating.
		game.set("Assets", "unlockedLevels", 8);
		game.call("Assets", "buildSlotLabels");
		byte[] ratings = (byte[])game.get("Assets", "levelRatings");
		for(int i = 0; i < 7; i++)
			ratings[i] = 40;
		ratings[3] = 38;
		game.startLevel(7);
		Image[][] tiles = (Image[][])game.get("TileLevel", "spriteSheets");
		assertEquals(0x909090, pixel(tiles[0][0], 18, 9));
		assertEquals(0xa07070, pixel(tiles[3][0], 18, 9));
		walkToTarget();
		game.tap(Game.FIRE);
		game.waitFor(() -> game.mode() == 10, 2000);
		game.tap(Game.SOFT_LEFT);
		game.tap(Game.SOFT_LEFT);
		assertEquals(19, game.mode());
		// If level 7 earns 40, min(38, 40) gives 38 and the screen must show text 42.
		int worst = Math.min(38, ratings[7]);
		assertEquals(worst, game.i("Assets", "worstRating"));
		assertEquals(game.text(4 + worst), game.shownText("texts"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(31, game.mode());
		assertTrue(game.shownText("texts").startsWith("|cTHE END"));
		game.tap(Game.SOFT_LEFT);
		assertEquals(4, game.mode());
	}

	@Test
	public void missionFailsAtZeroHealthAndTheInventoryIsKeptAsItWas()
	{
		game = Game.inFirstLevel();
		game.walk(Game.DOWN, 3);
		game.waitFor(() -> game.mode() == 9, 1000);
		game.tap(Game.SOFT_LEFT);
		assertArrayEquals(new byte[] {0, 1, 3}, inventory());
		game.turn(Game.RIGHT, 1);
		game.walk(Game.RIGHT, 5);
		// After the hold reaches x 8, scratch 1 must fall below 3 and the level must fail into
		// mode 11, each within twenty seconds.
		game.hold(Game.RIGHT, () -> p("tileX") == 8, 10000);
		game.waitFor(() -> game.scratch(1) < 3, 20000);
		game.waitFor(() -> game.mode() == 11, 20000);
		game.tap(Game.SOFT_LEFT);
		assertEquals(4, game.mode());
		assertEquals(0, game.i("Assets", "menu"));
		// Failing restores the inventory saved at level start, so item 3 picked up in the level is
		// gone.
		assertArrayEquals(new byte[] {0, 1}, inventory());
	}
}
