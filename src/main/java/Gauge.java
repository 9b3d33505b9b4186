import java.util.Vector;

/**
 * A value that runs at rate (16.16, 65536 is one unit per time unit) from 0 up to end, where it
 * stops; a negative rate runs it down to 0. The value moves only while held is false, and
 * reaching an end sets it. Child gauges advance with it.
 */
public class Gauge {
    public boolean held = true;

    public int value;

    public int rate = 65536;

    public int end;

    public Vector children = new Vector();

    public void advance(int frameCount, int delta) {
        if (!this.held) {
            // This is a 16.16 multiply. A delta of 100 at rate 65536 adds 100, and at rate 32768
            // it adds 50; the long keeps the product from overflowing.
            this.value += (int) ((long) delta * this.rate >> 16);
            // Past either end the value is clamped to that end and held, so it moves no further
            // until held is cleared.
            if (this.value >= this.end || this.value <= 0 && this.rate < 0) {
                this.value = this.value <= 0 ? 0 : this.end;
                this.held = true;
            }
        }
        // Children advance even while this gauge is held.
        for (int i = 0; i < this.children.size(); i++)
            ((Gauge) this.children.elementAt(i)).advance(frameCount, delta);
    }
}
