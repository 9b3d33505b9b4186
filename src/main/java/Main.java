import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: builds the app and its game, shows the app's canvas and runs its frames. */
public class Main extends MIDlet {
    protected void startApp() {
        // The first start builds the app. A later start, after pauseApp, passes reason 12 to the
        // current screen.
        if (Engine.app == null) {
            Engine.start(new App(this));
        } else if (Engine.app.game.current != null) {
            Engine.app.game.current.onPause(12);
        }
        Display.getDisplay(this).setCurrent(Engine.app);
        Engine.app.start();
    }

    protected void pauseApp() {
        // This stops the frame loop, and the current screen gets reason 24.
        Engine.app.running = false;
        if (Engine.app.game.current != null)
            Engine.app.game.current.onPause(24);
    }

    protected void destroyApp(boolean unconditional) {
        // Both changes are made under the app's lock.
        synchronized (Engine.app) {
            Engine.app.running = false;
            Engine.app = null;
        }
    }
}
