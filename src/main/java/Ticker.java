/** Plays its keyframes while attached to the scene and not stopped; time counts up from 0. */
public class Ticker {
    public int time;

    /**
     * A new ticker does not play until stopped is cleared.
     */
    public boolean stopped = true;

    public Keyframe[] keyframes;
}
