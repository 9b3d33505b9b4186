/** A group of widgets; style 1 wraps a single child. */
public class Sprite extends Widget {
    /**
     * World.hasStyle tests this.
     */
    public byte style;
}
