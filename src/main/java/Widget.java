/**
 * Something drawn on screen, with a box and optional children drawn inside it. shown is the
 * on-screen visibility that Engine.setVisible sets.
 */
public class Widget {
    public short posX;

    public short posY;

    public short width;

    public short height;

    public boolean dirty;

    public boolean shown = true;

    public int offset;

    public Widget[] children;

    /**
     * Keyframe property hook: with apply set, the keyframe's values go into the property;
     * otherwise the current value is stored in values[4] as the base. Property 0 is x, 1 is y,
     * 2 is visibility.
     */
    public void applyKeyframe(int property, boolean apply, Keyframe frame) {
        // Any property other than 0 or 1 reads visibility as 1 (shown) or 0.
        int base = property == 0 ? this.posX : property == 1 ? this.posY : this.shown ? 1 : 0;
        if (!apply) {
            frame.values[4] = base;
            return;
        }
        // A relative keyframe adds the saved base: a posX base of 20 plus 5 gives 25.
        int value = frame.values[0] + (frame.relative != 0 ? frame.values[4] : 0);
        // The short cast wraps values outside -32768 to 32767.
        if (property == 0)
            Engine.moveTo((short) value, this.posY, this);
        else if (property == 1)
            Engine.moveTo(this.posX, (short) value, this);
        else if (property == 2)
            Engine.setVisible(value != 0, this);
    }

    public void tick() {
    }

    public void update() {
        // The only effect of an update is to clear dirty.
        this.dirty = false;
    }

    public void paint(Surface out) {
    }
}
