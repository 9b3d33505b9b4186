import javax.microedition.lcdui.Graphics;

/** Where widgets draw: the phone's Graphics with an offset and a clip. */
public class Surface {
    public Graphics graphics;

    /**
     * Offsets and clip are shorts, so they hold -32768 to 32767.
     */
    public short offsetX;

    public short offsetY;

    public short clipX;

    public short clipY;

    public short clipWidth;

    public short clipHeight;

    public boolean unclipped;
}
