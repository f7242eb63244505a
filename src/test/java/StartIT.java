/*
 * Starts the game and waits through its first screens in order: mode 1 with the stealth tagline,
 * mode 2 with the language prompt, then mode 4 with menu 6, the language list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartIT
{
	private Game game;

	@After
	public void stop()
	{
		game.stop();
	}

	@Test
	public void startUpTextsThenLanguageMenu()
	{
		game = Game.start();
		game.waitFor(() -> game.mode() == 1, 3000);
		assertEquals("|cA QUIET GAME OF STEALTH", game.shownText("texts"));
		game.waitFor(() -> game.mode() == 2, 4000);
		assertEquals("|cCHOOSE YOUR LANGUAGE", game.shownText("texts"));
		game.waitFor(() -> game.mode() == 4, 4000);
		assertEquals(6, game.i("Assets", "menu"));
		assertEquals("FRANCAIS", game.text(game.menus()[6][1]));
	}
}
