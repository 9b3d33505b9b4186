/** A piece of track (16.16 fixed point), or a goal's area. */
public class Segment {
    /**
     * Bits 0x30 mark a gap (0x20 a gap the rider climbs out of), and 0x1c0 marks a ramp.
     */
    public int flags;

    public int start;

    public int length;

    /** Height at the start, and rise over the length (see World.initSegment). */
    public int top;

    public int spanY;

    /** A track's lane, an area's goal count or a part's lane; then -1, time limit or variant. */
    public int tag;

    public int value;
}
