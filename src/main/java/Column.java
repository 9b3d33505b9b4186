/** One of a world's 12 columns of texts. */
public class Column {
    public int value;

    public int mode;

    public int modeParam;

    /**
     * Each of the three text arrays has four places, null until filled.
     */
    public Text[] tileTexts = new Text[4];

    public Text[] dataTexts = new Text[4];

    public Text[] extraTexts = new Text[4];

    public Text titleText;

    public Text nameText;

    public Text infoText;

    public Text hintText;
}
