/** An in-game menu. */
public class Menu {
    public int id;
}
