/**
 * A zero-terminated byte string, grown in place by Engine.append and appendRange.
 */
public class Text {
    public byte[] chars;

    public Text() {
        // A single zero byte is the empty text, just its terminator.
        this.chars = new byte[1];
    }

    /** The number in decimal. */
    public Text(int number) {
        // This takes the bytes of the decimal string; for example, -12 gives "-12".
        this.chars = Engine.text(String.valueOf(number)).chars;
    }

    public Text(Text source) {
        this();
        Engine.append(source.chars, this);
    }
}
