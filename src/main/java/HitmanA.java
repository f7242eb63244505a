import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HitmanA extends MIDlet
{
	// The screen used to display the game
	private static Assets gameScreen;
	// The class used to communicate with the device's
	// display
	private static Display display;
	
	/**
	 * Does some basic initialization of the MIDlet
	 */
	public HitmanA()
	{
		// The display handle is fetched before the screen is built, since startApp relies on both
		// being set.
		display = Display.getDisplay(this);
		
		gameScreen = new Assets(this);
	}
	
	/**
	 * Prepares the MIDlet for execution
	 */
	public void startApp()
	{
		// The screen must be current before the game starts so the first frame has somewhere to
		// draw.
		display.setCurrent(gameScreen);
		runGame();
	}

	/**
	 * Brings the MIDlet into paused mode - not implemented
	 */
	public void pauseApp() { }
	
	/**
	 * Destroys the MIDlet by clearing the game's assets
	 * @param cond Whether the destruction is unconditional; not used
	 */
	public void destroyApp(boolean cond)
	{
		// Static assets are released before the screen instance shuts down; notifyDestroyed comes
		// last.
		Assets.releaseResources();
		gameScreen.stopThread();
		
		notifyDestroyed();
	}
	
	/**
	 * Tells the game screen to actually initiate the game
	 */
	public void runGame()
	{
		gameScreen.startThread();
	}
	
	static { System.gc(); }
}
