/*
 * JUnit tests that drive the engine through the Phone helper, which advances time with run,
 * renders with draw into a 176-pixel-wide RGB array, and sends keys. Some tests check pixels after
 * timed runs, others call Engine methods directly to check text wrapping, resource reading, the
 * screen lifecycle order, slot filling, clipping and key routing. Phone.start runs once before the
 * class and again inside several tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    /**
     * Reads the array row by row, 176 pixels per row, and masks off the alpha byte; for example
     * (2, 2) reads index 2 * 176 + 2 = 354.
     */
    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * 176 + x] & 0xFFFFFF;
    }

    @Test
    public void theSplashLayersPaintAndItsKeyframesChangeThem() throws Exception {
        Phone.start();
        Phone.run(80);
        int[] rgb = Phone.draw();
        assertEquals(0x1F1F1F, pixel(rgb, 2, 2));
        assertEquals(0xFFFFFF, pixel(rgb, 50, 22));
        assertEquals(0xFFFFFF, pixel(rgb, 26, 172));
        // Same row as the white pixel at x 26, but 80 pixels further right at x 106, which starts
        // dark and must turn white after the later run.
        assertEquals(0x1F1F1F, pixel(rgb, 26 + 5 * 16, 172));
        // The third child of the splash root is the wrapped text layer.
        TileMap text = (TileMap) Phone.screen().root.children[2];
        assertTrue(text.lineCount > 1);
        boolean drawn = false;
        // Any white pixel in this band shows the text drew somewhere, without relying on glyph
        // positions.
        for (int y = 70; y < 150; y++)
            for (int x = 8; x < 168; x++)
                drawn |= pixel(rgb, x, y) == 0xFFFFFF;
        assertTrue(drawn);
        Phone.run(2100);
        rgb = Phone.draw();
        // After 2100 more, the corner pixel expects 0xC82828 instead of 0x1F1F1F.
        assertEquals(0xC82828, pixel(rgb, 2, 2) | 0x000000);
        assertEquals(0xFFFFFF, pixel(rgb, 26 + 5 * 16, 172));
    }

    @Test
    public void textWrapsAtTheBoxWidthAndAligns() {
        TileMap map = new TileMap(1);
        // The width is exactly that of "aaaa bb", so "aaaa bbbb" is too wide and the
        // fourteen-character text must wrap onto three lines.
        map.width = (short) javax.microedition.lcdui.Font.getDefaultFont().stringWidth("aaaa bb");
        map.visible = true;
        Engine.setText(Engine.text("aaaa bbbb cccc"), map);
        assertEquals(3, map.lineCount);
        // The expected values are 5, where "bbbb" starts, and 14, the string's length.
        assertEquals(5, map.colorBuffer[1]);
        assertEquals(14, map.colorBuffer[3]);
        // A 30-wide line in a 60-wide box gives 60 - 30 = 30 for mode 2 and half of that, 15, for
        // mode 1.
        assertEquals(30, Engine.alignOffset((byte) 2, (short) 60, (short) 30));
        assertEquals(15, Engine.alignOffset((byte) 1, (short) 60, (short) 30));
        // When the map is hidden, wrapping yields a single line.
        map.visible = false;
        Engine.wrapText(map);
        assertEquals(1, map.lineCount);
    }

    @Test
    public void aSetReadsItsEntriesInOrderWithReferencesAndUnloadedSetsAreNotReady() {
        ResourceSet set = Engine.read(42);
        assertTrue(Engine.isLoaded(set));
        assertFalse(Engine.isLoaded(null));
        assertEquals(2, ((Node) Engine.getResource(0, set)).type);
        ResourceSet splash = Engine.read(30);
        // The ticker's first keyframe must point at the very object stored as entry 4, so the
        // reference resolved to a shared instance rather than a copy.
        Ticker ticker = (Ticker) Engine.getResource(3, splash);
        assertSame(Engine.getResource(4, splash), ticker.keyframes[0].target);
        TileMap colour = (TileMap) Engine.getResource(4, splash);
        assertEquals(0x1F, colour.colorBuffer[0]);
        assertEquals("Splash text that wraps over several lines of the box",
                Engine.toJavaString(((TileMap) Engine.getResource(6, splash)).text));
    }

    @Test
    public void aScreenRunsItsLifecycleInOrder() throws Exception {
        Phone.start();
        final StringBuffer log = new StringBuffer();
        GameState game = Engine.app.game;
        // Each overridden hook appends its name before delegating, so the log records the real
        // call order.
        game.current = new LevelScreen(game, (byte) 0, 30, 7) {
            public void loadFrame() { log.append("load "); super.loadFrame(); }
            public boolean isReady() { log.append("ready "); return super.isReady(); }
            public void initState() { log.append("init "); super.initState(); }
            public void updateState(int t, int d) { log.append("update "); super.updateState(t, d); }
            public void saveState() { log.append("save "); super.saveState(); }
            public void releaseHold() { log.append("release "); super.releaseHold(); }
        };
        game.leaving = false;
        game.current.loadFrame();
        Phone.run(80);
        // Changing state while a screen is active drives the save and release hooks on the old
        // screen.
        Engine.changeState(Engine.menuScreen);
        Phone.run(40);
        assertEquals("load ready init update save release ", log.toString());
        assertEquals(0, Phone.screen().kind);
    }

    @Test
    public void theSlotsAreFilledAndAttachedOnceBothSetsHaveLoaded() throws Exception {
        App app = Phone.start();
        Phone.run(40);
        Scene scene = app.game.scene;
        assertEquals(0, scene.tasks.size());
        assertEquals(7, scene.slots.length);
        assertEquals(0, scene.slotFlags[5]);
        assertEquals(1, scene.slotFlags[6]);
        assertSame(app.root, scene.slots[6].parent);
        assertEquals(4, scene.children.length);
        assertFalse(scene.slots[2].body.shown);
        // with no fallback set, the six slots are filled and attached and the seventh stays empty
        SlotManager six = new SlotManager();
        // Building the manager with set 40 alone lets refresh fill only six slots.
        six.stateSet = Engine.loadResources(40, true, app.game);
        six.refresh(0, 0);
        assertSame(six.slots, scene.slots);
        assertSame(app.root, scene.slots[5].parent);
        assertNull(scene.slots[6]);
    }

    @Test
    public void aTextLayerDrawsOnlyWhereItMeetsTheSurfaceClip() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 40);
        TileMap map = new TileMap(1);
        map.font = new Animation(5);
        map.font.frames = new short[] {14};
        Engine.resize((short) 40, (short) 14, map);
        Engine.setText(Engine.text("WWWW"), map);
        PaintSurface out = new PaintSurface();
        out.graphics = image.getGraphics();
        // Paints the whole image in the graphics' initial colour, so only the text layer adds
        // white pixels.
        out.graphics.fillRect(0, 0, 100, 40);
        // Only columns 0 to 29 fall inside the clip.
        out.clipWidth = 30;
        out.clipHeight = 40;
        // At x 50 the text lies wholly outside the clip, while the second paint at x 10 overlaps
        // it.
        Engine.moveTo((short) 50, (short) 0, map);
        map.paint(out);
        Engine.moveTo((short) 10, (short) 20, map);
        map.paint(out);
        int[] rgb = new int[100 * 40];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
        int outside = 0, inside = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                outside += i % 100 >= 30 ? 1 : 0;
                inside += i % 100 < 30 ? 1 : 0;
            }
        assertEquals(0, outside);
        assertTrue(inside > 0);
    }

    @Test
    public void aScreenHearsOnlyTheReleasesOfKeysPressedOnIt() throws Exception {
        Phone.start();
        Phone.run(9480);
        for (int i = 0; i < 4; i++)
            Phone.press(-2);
        // The press arrives before the screen reaches kind 8, so the release after it should
        // change nothing.
        Engine.app.keyPressed(-5);
        Phone.run(80);
        assertEquals(8, Phone.screen().kind);
        Engine.app.keyReleased(-5);
        Phone.run(80);
        assertEquals(8, Phone.screen().kind);
        // A full press and release on the current screen does act, moving to kind 0.
        Phone.press(-5);
        assertEquals(0, Phone.screen().kind);
    }
}
