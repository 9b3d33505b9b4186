/** Sends out items from its source chooser. */
public class Emitter {
    public Chooser source;

    public int rate;

    /**
     * Items sent so far; drawEmitters uses it to pick the path point.
     */
    public int count;

    public int phase;
}
