/** One of a world's four lanes: its label and icon. */
public class Lane {
    /**
     * After each build, World.markDirty sets this label as the icon's text.
     */
    public Text label;

    public TileMap icon;
}
