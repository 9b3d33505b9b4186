import java.util.Vector;

/**
 * What plays under the screens: the attached widgets (its children), the tickers, tasks and slot
 * nodes attached to it, and a level's background, title, choosers, emitters and paths.
 */
public class Scene extends Widget {
    public Vector tickers = new Vector();

    public Vector tasks = new Vector();

    public Node[] slots;

    public byte[] slotFlags;

    public Sprite background;

    public TileMap titleMap;

    public Gauge gauge;

    /**
     * There are six choosers and six emitters, sized once with the scene.
     */
    public Chooser[] choosers = new Chooser[6];

    public Emitter[] emitters = new Emitter[6];

    public short[][] paths = new short[41][];

    public ResourceSet pack;

    public int theme;

    public int mode;

    public short centerX;

    /**
     * World.scroll changes only scrollY, by 16 per key; scrollX is left as it is.
     */
    public int scrollX;

    public int scrollY;
}
