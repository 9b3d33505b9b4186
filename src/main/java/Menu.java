/** An in-game menu: its id and the level it is open over; it gets the level's commands. */
public class Menu {
    public int id;

    /**
     * dispatchCommand reaches the world and the menu panels through this screen.
     */
    public GameplayScreen screen;
}
