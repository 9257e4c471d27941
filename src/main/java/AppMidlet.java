import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet
{
	private static GameView    controller;
	private static Display     display;
	
	//this is the main class (code) of the game
	
	public final void startApp()
	{
		// Shows the game canvas each time the MIDlet is started or resumed, and clears paused so
		// the game runs again.
		// Setting the canvas that is already current would hide it again in MicroEmulator, after
		// its show: the game would stay held.
		if (display.getCurrent() != controller)
		{
			display.setCurrent(controller);
		}
		GameView.paused = false;
	}

	public final void pauseApp()
	{
		if (controller != null)
		{
			controller.hideNotify();
		}
		notifyPaused();
		// Sets paused after notifyPaused so the game stays held while the MIDlet is paused.
		GameView.paused = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		if (controller != null)
		{
			GameView.stopGame();
		}
		controller       = null;
		if (display != null)
		{
			display.setCurrent(null);
		}
		display          = null;
		notifyDestroyed();
	}

	public AppMidlet()
	{
		display          = Display.getDisplay(this);
		try
		{
			controller   = new GameView(this);
			// The game thread starts here, before startApp is called.
			GameView.gameThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
