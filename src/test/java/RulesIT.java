/*
 * Reaches into the running game by reflection to check text wrapping and paging, mirrored
 * pictures, blocking and settling of the player, the TileLevel script interpreter and end-of-level
 * ratings. encode builds texts in the game's byte form, and script builds ByteTable rows that run
 * hands to runScript. Tests that move units or swap the texts field put them back before
 * asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, checked on one game paused in the first level. */
public class RulesIT
{
	private static Game game;

	@BeforeClass
	public static void startPaused()
	{
		game = Game.inFirstLevel();
		game.tap(Game.SOFT_LEFT);
	}

	@AfterClass
	public static void stop()
	{
		game.stop();
	}

	private static Object callOn(Object target, String name, Object... args) throws Exception
	{
		// Takes the first declared method with that name and argument count, so inherited methods
		// are not found; no match throws IllegalArgumentException.
		for(Method m : target.getClass().getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new IllegalArgumentException(name);
	}

	private byte[] encode(String s)
	{
		byte[] text = new byte[s.length()];
		for(int i = 0; i < text.length; i++)
		{
			char c = s.charAt(i);
			// A space becomes 255 and '|' 254, and the letter after '|' keeps its own code as a
			// tag. Every other character goes through glyphIndexOf, so "|pA" gives 254, 'p', then
			// the glyph index of A.
			text[i] = (byte)(c == ' ' ? 255 : c == '|' ? 254 : i > 0 && s.charAt(i - 1) == '|' ? c : (Integer)game.call("Assets", "glyphIndexOf", (int)c));
		}
		return text;
	}

	private int width(byte[] text, int from, int to)
	{
		return (Integer)game.call("Assets", "measureText", text, from, to);
	}

	/** Runs a script of the given rows (after the start marker) until it waits or ends. */
	private Object script(int[]... rows) throws Exception
	{
		Constructor<?> make = game.cls("ByteTable").getDeclaredConstructor(int.class);
		make.setAccessible(true);
		Object table = make.newInstance(99);
		callOn(table, "append", (Object)new byte[] {0});
		for(int[] row : rows)
		{
			byte[] command = new byte[row.length];
			for(int i = 0; i < row.length; i++)
				command[i] = (byte)row[i];
			callOn(table, "append", (Object)command);
		}
		return table;
	}

	private void run(Object table)
	{
		game.call("TileLevel", "runScript", 0, table);
	}

	private int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void wrappingBreaksAtSpacesAndHyphensAndPagesByHeightAndTag()
	{
		byte[] text = encode("ONE TWO THREE WELL-KNOWN FOUR");
		int width = width(text, 0, 7);
		short[] lines = (short[])game.call("Assets", "wrapText", text, 0, text.length, width);
		assertTrue(lines.length > 3);
		// Each line runs from one offset to the byte before the next and must fit the limit. It
		// must start at offset 0 or right after a space (255) or a hyphen, and the last offset
		// equals the text length.
		for(int i = 0; i + 1 < lines.length; i++)
		{
			assertTrue(width(text, lines[i], lines[i + 1] - 1) <= width);
			assertTrue(lines[i] == 0 || text[lines[i] - 1] == (byte)255 || text[lines[i] - 1] == encode("-")[0]);
		}
		assertEquals(text.length, lines[lines.length - 1]);

		StringBuilder tall = new StringBuilder("LINE");
		for(int i = 0; i < 20; i++)
			tall.append("|nLINE");
		byte[] many = encode(tall.toString());
		// Twenty-one LINE rows split by |n in a 146 by 142 box fill two pages, so lastPage is 1;
		// the next text's two |p tags give three pages, lastPage 2.
		game.call("Assets", "setText", many, 0, many.length, 146, 142);
		assertEquals(1, game.i("Assets", "lastPage"));

		byte[] tagged = encode("FIRST|pSECOND|pTHIRD");
		game.call("Assets", "setText", tagged, 0, tagged.length, 146, 142);
		assertEquals(2, game.i("Assets", "lastPage"));
		Object texts = game.get("Assets", "texts");
		// pageOfTag reads the texts field, so the tagged bytes are swapped in and the old texts
		// put back before the asserts, keeping later tests on the original texts.
		game.set("Assets", "texts", tagged);
		int first = (Integer)game.call("Assets", "pageOfTag", 1), second = (Integer)game.call("Assets", "pageOfTag", 2);
		game.set("Assets", "texts", texts);
		assertEquals(1, first);
		assertEquals(2, second);
	}

	@Test
	public void packetsBuildPicturesAndRepeatsAreMirrored()
	{
		Image[] cache = (Image[])game.get("TileLevel", "imageCache");
		assertEquals(12, cache[0].getWidth());
		assertEquals(28, cache[0].getHeight());
		int[] left = pixels(cache[0]), right = pixels(cache[1]);
		assertFalse(java.util.Arrays.equals(left, right));
		for(int y = 0; y < 28; y++)
			for(int x = 0; x < 12; x++)
				assertEquals(left[y * 12 + x], right[y * 12 + 11 - x]);
		Image[] corners = (Image[])game.get("Assets", "frameCorners");
		int[] top = pixels(corners[0]), mirrored = pixels(corners[1]);
		// With 18-pixel rows, corner 0's first pixel must equal corner 1's pixel 17, and its pixel
		// 323 (17 * 18 + 17) corner 1's pixel 306.
		assertEquals(top[0], mirrored[17]);
		assertEquals(top[17 * 18 + 17], mirrored[17 * 18]);
	}

	@Test
	public void wallsBlockLowStepsAreClimbedAndUnitsFall() throws Exception
	{
		Object player = game.player();
		// findBlocker returns -999 when nothing blocks, otherwise a height such as 12 or 6; with
		// pos set to 0, the check that gave 12 finds nothing.
		assertEquals(-999, callOn(player, "findBlocker", 0, 2, 3));
		assertEquals(12, callOn(player, "findBlocker", 4, 2, 1));
		assertEquals(6, callOn(player, "findBlocker", 2, 3, 0));
		int pos = Game.iof(player, "pos");
		java.lang.reflect.Field posField = player.getClass().getDeclaredField("pos");
		posField.setInt(player, 0);
		assertEquals(-999, callOn(player, "findBlocker", 4, 2, 1));
		posField.setInt(player, 30);
		callOn(player, "adjustOffset");
		assertEquals(24, Game.iof(player, "pos"));
		callOn(player, "adjustOffset");
		assertEquals(12, Game.iof(player, "pos"));
		callOn(player, "adjustOffset");
		assertEquals(pos, Game.iof(player, "pos"));
		assertEquals(0, Game.iof(player, "zOffset"));
	}

	@Test
	public void scriptBlocksElseNestingConditionsAndWaits() throws Exception
	{
		int[][] ifElse = {{22, 200, 1}, {9}, {14, 201, 1}, {24}, {14, 201, 2}, {10}, {14, 202, 7}};
		for(int value = 0; value < 2; value++)
		{
			game.setScratch(200, value);
			game.setScratch(202, 0);
			run(script(ifElse));
			// With scratch 200 at 1 the first branch sets 201 to 1; otherwise the branch after row
			// 24 sets it to 2. The row after the closing 10 sets 202 to 7 either way.
			assertEquals(value == 1 ? 1 : 2, game.scratch(201));
			assertEquals(7, game.scratch(202));
		}
		int[][] nested = {{22, 200, 1}, {9}, {22, 203, 1}, {9}, {14, 201, 3}, {24}, {14, 201, 4}, {10}, {24},
			{14, 201, 5}, {10}};
		int[][] cases = {{0, 1, 5}, {1, 0, 4}, {1, 1, 3}};
		for(int[] c : cases)
		{
			game.setScratch(200, c[0]);
			game.setScratch(203, c[1]);
			run(script(nested));
			assertEquals(c[2], game.scratch(201));
		}
		game.setScratch(255, 5);
		game.setScratch(200, 6);
		game.setScratch(201, 0);
		run(script(new int[] {25, 200, 255}, new int[] {9}, new int[] {15, 201, 1}, new int[] {10},
			new int[] {26, 200, 255}, new int[] {9}, new int[] {15, 201, 2}, new int[] {10},
			new int[] {69, 200, 255}, new int[] {9}, new int[] {15, 201, 4}, new int[] {10}));
		// 201 starts at 0 and the three blocks carry 1, 2 and 4, so 5 = 1 + 4 means the first and
		// third comparisons of 6 against 5 hold and the second does not.
		assertEquals(5, game.scratch(201));
		game.setScratch(204, 0);
		Object waiting = script(new int[] {33, 3}, new int[] {14, 204, 1}, new int[] {32});
		run(waiting);
		run(waiting);
		assertEquals(0, game.scratch(204));
		run(waiting);
		assertEquals(1, game.scratch(204));
		assertEquals(0, Game.iof(waiting, "cursor"));
	}

	@Test
	public void lineOfSightNeedsRangeAndAClearPath() throws Exception
	{
		int[][] look = {{67, 0, 2, 206}, {9}, {14, 205, 1}, {10}};
		game.setScratch(205, 0);
		game.setScratch(206, 4);
		run(script(look));
		assertEquals(0, game.scratch(205));
		game.setScratch(206, 6);
		run(script(look));
		assertEquals(1, game.scratch(205));
		Object player = game.player(), target = game.unit(2);
		java.lang.reflect.Field x = player.getClass().getDeclaredField("tileX"), y = player.getClass().getDeclaredField("tileY");
		int[] saved = {x.getInt(player), y.getInt(player), x.getInt(target), y.getInt(target)};
		// Placed three tiles apart on row 6, with the range of 6 that just passed, the two must
		// not see each other. Positions are restored before the assert so a failure leaves the
		// shared game as it was.
		x.setInt(player, 3);
		y.setInt(player, 6);
		x.setInt(target, 6);
		y.setInt(target, 6);
		game.setScratch(205, 0);
		run(script(look));
		x.setInt(player, saved[0]);
		y.setInt(player, saved[1]);
		x.setInt(target, saved[2]);
		y.setInt(target, saved[3]);
		assertEquals(0, game.scratch(205));
	}

	@Test
	public void ratingsFollowTakedownsTargetsAndAlarms()
	{
		// others down, targets, targets down, alarms, guards -> rating
		int[][] cases = {{0, 1, 1, 0, 1, 40}, {0, 1, 1, 1, 1, 39}, {0, 1, 0, 0, 1, 39}, {2, 1, 1, 0, 3, 37},
			{1, 1, 1, 0, 4, 38}};
		for(int[] c : cases)
		{
			// Each case resets levelIndex and forces mode 10 so the left soft key rates level 0;
			// the second case adds one alarm and drops 40 to 39.
			game.set("Assets", "levelIndex", 0);
			game.setScratch(36, c[0]);
			game.setScratch(35, c[1]);
			game.setScratch(43, c[2]);
			game.setScratch(37, c[3]);
			game.setScratch(39, c[4]);
			game.set("Assets", "mode", 10);
			game.tap(Game.SOFT_LEFT);
			assertEquals(16, game.mode());
			assertEquals(c[5], ((byte[])game.get("Assets", "levelRatings"))[0]);
			assertTrue(game.shownText("composedText").endsWith(game.text(c[5])));
		}
		assertEquals(2, game.i("Assets", "unlockedLevels"));
	}
}
