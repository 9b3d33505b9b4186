/** The running game: its Engine state, screens, scene, world and sound. */
public class GameState {
    public Engine engine = new Engine();

    public Screen current;

    public int screenId;

    public boolean leaving;

    public boolean pauseRequested;

    public boolean exited;

    public Scene scene = new Scene();

    public World world = new World(null);

    public Sound sound = new Sound();

    /**
     * World.activate sets this when a level build begins, and no input is taken until it is
     * cleared.
     */
    public boolean inputLocked;
}
