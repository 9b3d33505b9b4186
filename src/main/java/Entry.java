/** A goal (one of the 48 entries) or one of its parts. */
public class Entry {
    public int count;

    public int code;

    public int amount;

    public int kind;

    public boolean marked;

    /**
     * Goals are ordered unless set otherwise, so applyEntry checks each part only once the part
     * before it is done.
     */
    public boolean ordered = true;

    public boolean active;

    public boolean completed;

    public Entry[] parts;

    public Segment segment;

    public Segment[] segments;

    public Entry(int kind) {
        this.kind = kind;
    }
}
