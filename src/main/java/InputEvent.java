/** A pointer event: its type (0 press, 1 release, 2 drag) and position on the screen. */
public class InputEvent {
    /**
     * 0 is a press, 1 a release and 2 a drag.
     */
    public int type;

    public int x;

    public int y;
}
