import javax.microedition.media.Player;

/** The game's sound channel: the player that is playing, if any. */
public class Sound {
    /**
     * stopSound closes this player and sets it to null, and playSound replaces it.
     */
    public Player current;
}
