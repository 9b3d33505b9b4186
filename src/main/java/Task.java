/** A job the scene refreshes each frame. */
public class Task {
    /**
     * By default this does nothing; a subclass does the work each frame.
     */
    public void refresh(int time, int count) {
    }
}
