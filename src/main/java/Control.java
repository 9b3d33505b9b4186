/**
 * A panel, row, entry or soft key. Its children are its rows or entries; focusIndex is the
 * focused child of a panel and the chosen value of a value row. tag is the command it sends.
 * Flag 1 draws only the focused child (a value row); flag 2 marks an entry the focus can take.
 */
public class Control extends Widget {
    public byte flags;

    public int tag;

    public int focusIndex;

    /**
     * A disabled entry is skipped by focus moves, and a disabled soft key sends nothing.
     */
    public boolean enabled = true;
}
