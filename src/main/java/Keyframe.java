/**
 * A step of a Ticker: once the ticker's time passes delay + duration, values go into property of
 * target (relative adds the base saved in values[4..6] when the keyframe starts).
 */
public class Keyframe {
    /**
     * values[0] is the value to apply, and values[4] is the base saved for relative keyframes.
     */
    public int[] values = new int[7];

    public byte relative;

    public Widget target;

    public int property;

    public int duration;

    public int elapsed;

    public int delay;
}
