/*
 * Runs the game on a full-screen canvas with a frame loop on its own thread. Each pass calls
 * Engine.frame with the time since start and since the last frame, then asks for a repaint and
 * sleeps 40 ms. Key codes become game key numbers before they reach Engine, and unmapped keys are
 * dropped. Frame updates, painting and input handlers all lock this canvas, so input and painting
 * wait for a frame update to finish.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The app: the phone's canvas and the frame loop. It turns the phone's keys into the game's keys:
 * left 1, right 2, up 3, down 4, fire 12, 5 24, 0 7, # 17, * 18, 7 77, 8 78, 9 79; the soft keys
 * stay -6 (left) and -7 (right).
 */
public class App extends Canvas implements Runnable {
    public MIDlet midlet;

    public GameState game;

    public Node root;

    public boolean running;

    public long lastFrame;

    public long startTime = System.currentTimeMillis();

    public Thread thread;

    public App(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public void run() {
        while (this.running) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                // Checked again inside the lock, since running may be cleared while this thread
                // waits for it.
                if (this.running)
                    Engine.frame((int) (now - this.startTime), (int) (now - this.lastFrame));
            }
            // With the 40 ms sleep, the next delta is about 40 plus the time spent on the frame.
            this.lastFrame = now;
            repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    public void start() {
        // Reset so the first delta after a restart doesn't count the time spent stopped.
        this.lastFrame = System.currentTimeMillis();
        this.running = true;
        // Starts a thread only when none is alive, so a restart while the loop still runs doesn't
        // add a second loop.
        if (this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    protected synchronized void paint(Graphics g) {
        if (Engine.app == this)
            Engine.paint(g, getWidth(), getHeight());
    }

    public int gameKey(int code) {
        // Soft keys pass through unchanged.
        if (code == -6 || code == -7)
            return code;
        // Number keys are matched before game actions, so a number key the phone also maps to an
        // action keeps its own code.
        switch (code) {
            case KEY_NUM5:
                return 24;
            case KEY_NUM0:
                return 7;
            case KEY_POUND:
                return 17;
            case KEY_STAR:
                return 18;
            case KEY_NUM7:
                return 77;
            case KEY_NUM8:
                return 78;
            case KEY_NUM9:
                return 79;
        }
        switch (getGameAction(code)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 3;
            case DOWN:
                return 4;
            case FIRE:
                return 12;
        }
        // 0 means no game key, and the key handlers ignore it.
        return 0;
    }

    protected synchronized void keyPressed(int code) {
        int key = gameKey(code);
        if (key != 0)
            Engine.keyPressed(key);
    }

    protected synchronized void keyReleased(int code) {
        int key = gameKey(code);
        if (key != 0)
            Engine.keyReleased(key);
    }

    protected synchronized void pointerPressed(int x, int y) {
        // Pointer event types are 0 for press, 1 for release and 2 for drag.
        Engine.pointer(0, x, y);
    }

    protected synchronized void pointerReleased(int x, int y) {
        Engine.pointer(1, x, y);
    }

    protected synchronized void pointerDragged(int x, int y) {
        Engine.pointer(2, x, y);
    }
}
