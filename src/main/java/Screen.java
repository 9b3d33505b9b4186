/**
 * A screen the app shows. The app calls loadFrame once, then update every frame; key presses
 * reach handleKey, releases onInputRelease, pointer input handleEvent. When the screen is left,
 * saveState, releaseHold and unload run in that order.
 */
public class Screen {
    /**
     * This is called once, before the first update.
     */
    public void loadFrame() {
    }

    public void update(int time, int delta) {
    }

    /** Key input; by default a key is handled as the command of the same code. */
    public void handleKey(int key) {
        // A key that is no command is dropped, because the result is ignored.
        handleCommand(key);
    }

    /**
     * This returns whether the command was taken; by default none is.
     */
    public boolean handleCommand(int command) {
        return false;
    }

    public void handleEvent(InputEvent event) {
    }

    public void onInputRelease(int key) {
    }

    public void onPause(int reason) {
    }

    public void onTick() {
    }

    public void saveState() {
    }

    public void releaseHold() {
    }

    public void unload() {
    }
}
