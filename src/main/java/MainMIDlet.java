/*
 * Ties a GameScreen to the MIDlet lifecycle, starting its shared game thread at construction and
 * toggling the static GameScreen.paused flag as the application is shown or paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

	private static GameScreen screen;
	public static Display display;

	public MainMIDlet() {
		display = Display.getDisplay(this);
		try {
			screen = new GameScreen(this);
			// The game thread starts here, before startApp makes the screen current.
			GameScreen.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() {
		display.setCurrent(screen);
		GameScreen.paused = false;
	}

	public final void pauseApp() {
		if (screen != null) screen.hideNotify();
		notifyPaused();
		GameScreen.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// stopGame runs only if construction produced a screen.
		if (screen != null) GameScreen.stopGame();
		screen = null;
		if (display != null) display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

}
