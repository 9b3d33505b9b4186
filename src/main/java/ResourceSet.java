/**
 * A numbered resource set, loaded from /res/ID.txt in the jar: one entry per line, read by index
 * once loaded. While an entry is built from its line, its tokens are read in order through pos.
 */
public class ResourceSet {
    public int id;

    public Object[] entries;

    public String[] lines;

    public String[] tokens;

    /**
     * This is the index into tokens of the next token to read for the entry being built.
     */
    public int pos;
}
