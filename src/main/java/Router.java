/** Joins a level's scene with its frame and layout sprites; a level runs only while it exists. */
public class Router {
    public Router(Scene scene, Sprite frame, Sprite layout) {
    }
}
