/** Holds a level's layout: its cell groups from the layout sprite, the router and the icons. */
public class Controller {
    public Scene scene = new Scene();

    public Router router;

    public Sprite frameSprite;

    public Sprite layoutSprite;

    public Gauge gauge;

    public TileMap leftIcon;

    public TileMap rightIcon;

    public int packId = 86;

    public short groupCount;

    public short[] groupSizes;

    public int[][] cellKinds;

    public Widget[][] cells;

    public byte[][] cellSpans;

    public boolean enabled;

    public int step;

    /** The layout's gauge runs, and each emitter sends out an item rate times per 1000. */
    public void update(int frameCount, int delta) {
        this.gauge.advance(frameCount, delta);
        for (int k = 0; k < this.scene.emitters.length; k++) {
            Emitter emitter = this.scene.emitters[k];
            // phase keeps the remainder, so slow rates still add up: rate 50 over a 40 ms frame
            // adds 2000, two items, while rate 10 needs three frames (400, 800, 1200) for one.
            for (emitter.phase += delta * emitter.rate; emitter.phase >= 1000; emitter.phase -= 1000)
                emitter.count++;
        }
    }

    /** The layout has nothing to press: pointer input leaves it as it is. */
    public void handleInput(InputEvent event) {
    }
}
