/** A piece of track (16.16 fixed point), or a goal's area. */
public class Segment {
    public int flags;

    public int start;

    public int length;
}
