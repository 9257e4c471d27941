/*
 * Shows one screen and starts gameThread when constructed, toggles paused across pause and
 * resume, and on destroy calls GameView.stopGame() before clearing both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/// Main midlet
public final class S extends MIDlet {

  private static GameView screen;
  private static Display display;

  public final void startApp() {
    S.display.setCurrent(S.screen);
    GameView.paused = false;
  }

  public final void pauseApp() {
    if (S.screen != null) {
      S.screen.hideNotify();
    }
    // paused is true only between pauseApp and the next startApp.
    GameView.paused = true;
  }

  public final void destroyApp(boolean unconditional) {
    // GameView.stopGame() runs only if the screen was built.
    if (S.screen != null) {
      GameView.stopGame();
    }
    S.screen = null;
    if (S.display != null) {
      S.display.setCurrent(null);
    }
    S.display = null;
    notifyDestroyed();
  }

  public S() {
    S.display = Display.getDisplay(this);
    // Failures are only printed, which leaves screen null.
    try {
      S.screen = new GameView(this);
      GameView.gameThread.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
