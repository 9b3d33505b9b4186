import javax.microedition.lcdui.Image;

/** An image of a given size; the art is a blank placeholder made on first use. */
public class Bitmap {
    public short imageWidth;

    public short imageHeight;

    /**
     * Engine.image creates it blank on first draw, at least 1 by 1.
     */
    public Image image;
}
