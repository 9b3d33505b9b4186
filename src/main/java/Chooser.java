/** Picks tiles of a bitmap for an emitter of the scene. */
public class Chooser {
    /**
     * Drawn whole, at its full size, by Engine.drawEmitters.
     */
    public Bitmap tiles;

    public Chooser(Scene scene, Bitmap tiles) {
        this.tiles = tiles;
    }
}
