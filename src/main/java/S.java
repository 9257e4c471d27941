/*
 * Shows one screen and starts a_18 when constructed, toggles a_16 across pause and resume, and on
 * destroy calls a.a() before clearing both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/// Main midlet
public final class S extends MIDlet {

  private static a screen;
  private static Display display;

  public final void startApp() {
    S.display.setCurrent(S.screen);
    a.a_16 = false;
  }

  public final void pauseApp() {
    if (S.screen != null) {
      S.screen.hideNotify();
    }
    // a_16 is true only between pauseApp and the next startApp.
    a.a_16 = true;
  }

  public final void destroyApp(boolean unconditional) {
    // a.a() runs only if the screen was built.
    if (S.screen != null) {
      a.a();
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
      S.screen = new a(this);
      a.a_18.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
