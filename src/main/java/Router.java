/** Joins a level's scene with its frame and layout sprites; a level runs only while it exists. */
public class Router {
    public Scene scene;

    public Sprite frame;

    public Sprite layout;

    public Router(Scene scene, Sprite frame, Sprite layout) {
        this.scene = scene;
        this.frame = frame;
        this.layout = layout;
    }
}
