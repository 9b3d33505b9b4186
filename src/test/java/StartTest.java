/*
 * Checks that starting the phone harness wires up the app, its game and the display, then that
 * running it moves from the splash screen to the menu while the drawn pixels change.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void theStartCreatesTheAppAndItsGame() throws Exception {
        App app = Phone.start();
        assertSame(Phone.midlet, app.midlet);
        assertNotNull(app.game.world.player);
        assertEquals(0, app.root.children[0].type);
        assertSame(app, javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
    }

    @Test
    public void theSplashShowsThenTheMainMenu() throws Exception {
        Phone.start();
        Phone.run(80);
        LevelScreen splash = Phone.screen();
        assertEquals(7, splash.kind);
        assertNotNull(splash.root);
        // Sampled before running on, so the comparison below shows that the frame changed.
        int before = Phone.draw()[5];
        Phone.run(1200);
        assertNotEquals(before, Phone.draw()[5]);
        Phone.run(9334 - 1200);
        LevelScreen menu = Phone.screen();
        assertEquals(0, menu.kind);
        Phone.run(80);
        assertNotNull(menu.panel);
        int[] rgb = Phone.draw();
        // Pixels are row-major with width 176, so this reads one-based column 18 of row 36,
        // masking off the top byte.
        assertEquals(0xFFCC00, rgb[(36 - 1) * 176 + 18 - 1] & 0xFFFFFF);
    }
}
