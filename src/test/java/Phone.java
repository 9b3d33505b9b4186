import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator's headless device and drives it like a player. */
public class Phone {
    public static MIDlet midlet;

    /** A fresh start of the program; frames are then stepped by the test, not the app's thread. */
    public static App start() throws Exception {
        // Sets are static and outlive a test; cleared so each start loads afresh.
        Engine.sets.clear();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/game.jad", "Main"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits until the display has run the calls already queued.
        sync();
        // startApp may still be on its way: its frames are stopped once it has started them
        for (int i = 0; i < 500 && (Engine.app == null || Engine.app.midlet != midlet || !Engine.app.running); i++)
            Thread.sleep(10);
        // App.run checks running under the app's lock for each frame: once the lock is held here,
        // no frame of its thread is running, and none starts after running goes false
        synchronized (Engine.app) {
            // From here only run() steps frames, so the clock starts at 0.
            Engine.app.running = false;
            now = 0;
            // the splash starts afresh on the test's first frame, whatever the app's thread ran
            Engine.app.game.screenId = 0;
            Engine.app.game.leaving = true;
        }
        return Engine.app;
    }

    public static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Fails if the queued call has not run within 5 seconds.
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The frame clock, from the start. */
    public static int now;

    /** Runs frames of 40 time units for the given time. */
    public static void run(int time) {
        // Whole frames only: a time not a multiple of 40 rounds up, as now always steps by 40.
        for (int end = now + time; now < end; now += 40)
            synchronized (Engine.app) {
                // The app's lock, as App.run takes it, keeps each frame whole.
                Engine.frame(now, 40);
            }
    }

    /** Runs frames till the condition holds, for 20000 at most. */
    public static void until(java.util.function.BooleanSupplier done) {
        // Stops after 20000 without failing; the caller's assert reports it.
        for (int end = now + 20000; !done.getAsBoolean() && now < end;)
            run(40);
    }

    /** A text layer's text. */
    public static String text(Object map) {
        return Engine.toJavaString(((TileMap) map).text);
    }

    /** A phone key pressed and released, then two frames. */
    public static void press(int keyCode) {
        // Press and release come before any frame, so a held key needs keyPressed alone.
        Engine.app.keyPressed(keyCode);
        Engine.app.keyReleased(keyCode);
        run(80);
    }

    public static LevelScreen screen() {
        return (LevelScreen) Engine.app.game.current;
    }

    /** The screen as drawn, as RGB pixels. */
    public static int[] draw() {
        App app = Engine.app;
        Image image = Image.createImage(app.getWidth(), app.getHeight());
        // Painted into an off-screen image of the app's size.
        app.paint(image.getGraphics());
        int[] rgb = new int[app.getWidth() * app.getHeight()];
        image.getRGB(rgb, 0, app.getWidth(), 0, 0, app.getWidth(), app.getHeight());
        return rgb;
    }
}
