/*
 * Tests of the menu screens, each beginning from a fresh program start through menu() and then
 * driven by key codes through Phone, which steps the frames itself. open() walks the main menu,
 * values() reaches a row's value control, stored() reads the options record store's version to
 * tell whether settings were written, and show() puts up a screen built by hand. The assertions
 * check screen kinds, texts read from screen resources, focus indexes and the engine's settings.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MenuTest {
    /** A fresh start, the splash skipped by a key: the main menu. */
    static GameState menu() throws Exception {
        Phone.start();
        // The first 80 lets the splash begin; the FIRE key then skips it, and 80 more let the main
        // menu, kind 0, load.
        Phone.run(80);
        Phone.press(-5);
        Phone.run(80);
        assertEquals(0, Phone.screen().kind);
        return Engine.app.game;
    }

    /** From the main menu: down n entries, then fire. */
    static LevelScreen open(int n) {
        // Each press runs two frames after the key, so the screen returned is already the one the
        // FIRE key opened.
        for (int i = 0; i < n; i++)
            Phone.press(-2);
        Phone.press(-5);
        return Phone.screen();
    }


    /**
     * Takes the panel's child at the row, then that child's component 1, the control holding the
     * row's values, whose focusIndex is the chosen value.
     */
    static Control values(int row, LevelScreen s) {
        return (Control) Engine.componentAt(1, Engine.childAt(row, (Control) s.panel));
    }

    static int stored() throws Exception {
        // Opening with false needs the store to exist already; its version rises with each write,
        // so comparing versions before and after tells whether the options were saved.
        RecordStore store = RecordStore.openRecordStore("options", false);
        int v = store.getVersion();
        store.closeRecordStore();
        return v;
    }

    /** A screen in a mode the screen table does not give, started as the frame loop starts one. */
    static LevelScreen show(LevelScreen s) {
        // The screen is made current and loaded by hand, then one 40 frame runs so it has been
        // updated once before the test reads it.
        Engine.app.game.current = s;
        s.loadFrame();
        Phone.run(40);
        return s;
    }

    @Test
    public void key5OnAMenuScreenOpensNoScreen() throws Exception {
        menu();
        // Key 53 is '5'; neither the main menu nor the screen opened by its first entry changes
        // kind.
        Phone.press(53);
        assertEquals(0, Phone.screen().kind);
        open(0);
        Phone.press(53);
        assertEquals(2, Phone.screen().kind);
    }

    @Test
    public void playChoosesAGoalWhoseDetailsStartItOrGoBack() throws Exception {
        GameState game = menu();
        assertEquals(2, open(0).kind);
        LevelScreen details = open(2);
        assertEquals(4, details.kind);
        assertEquals("Level 2 Goal 1", Phone.text(Engine.getResource(4, details.resources)));
        assertEquals(1, game.world.group);
        assertEquals(0, game.world.slot);
        assertEquals(1, game.world.stage);
        Phone.press(-7);
        Phone.run(80);
        assertEquals(0, Phone.screen().kind);
        open(0);
        open(1);
        assertEquals(1, game.world.slot);
        // The key is pressed without a release or any frames, so screenId is read as the key
        // handler set it; 11 is the state LevelTest.level enters for a level.
        Engine.keyPressed(-6);
        assertEquals(11, game.screenId);
        details = Phone.screen();
        details.saveState();
        details.releaseHold();
        assertFalse(game.engine.menuRequested);
    }

    @Test
    public void theVersionScreenShowsTheVersionWithErrorOnAMismatch() throws Exception {
        menu();
        Phone.press(-7);
        assertEquals("Version 1.23.79", Phone.text(Engine.getResource(4, Phone.screen().resources)));
        Phone.press(-7);
        // With the app's midlet cleared, the version screen opened again shows the error suffix.
        Engine.app.midlet = null;
        Phone.press(-7);
        assertEquals("Version 1.23.79-Error", Phone.text(Engine.getResource(4, Phone.screen().resources)));
    }

    @Test
    public void optionsCycleAndLastAcrossARestartOnlyWhenChanged() throws Exception {
        GameState game = menu();
        int before = stored();
        assertEquals(3, open(3).kind);
        Phone.press(55);
        Phone.press(55);
        Phone.press(-7);
        Phone.run(40);
        // The unchanged version shows that two presses of '7' followed by leaving wrote nothing.
        assertEquals(before, stored());
        LevelScreen options = open(3);
        Phone.press(55);
        Phone.press(-2);
        for (int i = 0; i < 6; i++)
            Phone.press(-5);
        assertEquals(2, values(1, options).focusIndex);
        assertFalse(Engine.childAt(4, values(1, options)).enabled);
        Phone.press(-7);
        Phone.run(40);
        assertTrue(stored() > before);
        assertEquals(1, game.engine.firstOption);
        // A new App over the same midlet reads the settings back, so the values left on screen
        // have lasted across the restart.
        Engine.start(new App(Phone.midlet));
        assertEquals(1, Engine.readSetting(0, Engine.app.game.engine));
        assertEquals(2, Engine.readSetting(1, Engine.app.game.engine));
    }

    @Test
    public void thePlayersScreenShowsAsManyPlayersAsTheSetting() throws Exception {
        GameState game = menu();
        LevelScreen players = open(2);
        Widget[] entries = players.panel.children;
        assertTrue(entries[0].shown && !entries[1].shown);
        assertTrue(((Widget) Engine.getResource(7, players.resources)).shown);
        assertFalse(players.leftSoftKey.shown || players.rightSoftKey.shown);
        Phone.press(-3);
        Phone.run(40);
        // With the setting at 3, the next players screen shows entry 3 as well.
        game.engine.secondOption = 3;
        players = open(2);
        assertTrue(players.panel.children[3].shown);
        assertFalse(((Widget) Engine.getResource(8, players.resources)).shown);
    }

    @Test
    public void aChosenModeIsKeptOrFallsBackAndIsSelectedAgain() throws Exception {
        GameState game = menu();
        LevelScreen modes = open(1);
        assertEquals("Select 3", Phone.text(modes.leftSoftKey.children[0]));
        for (int i = 0; i < 4; i++)
            Phone.press(-2);
        assertEquals("Select 7", Phone.text(modes.leftSoftKey.children[0]));
        Phone.press(-6);
        Phone.run(200);
        assertEquals(7, game.engine.selectedMode);
        assertTrue(game.engine.modeSupported);
        assertFalse(game.engine.menuRequested || game.engine.menuOpen);
        assertTrue(Phone.screen().root.shown);
        modes = open(1);
        // Mode 7 was reached by four downs, so the reopened list has its focus back at index 4.
        assertEquals(4, ((Control) modes.panel).focusIndex);
        Phone.press(-1);
        Phone.press(-6);
        assertEquals(3, game.engine.selectedMode);
        assertFalse(game.engine.modeSupported);
    }

    @Test
    public void theCreditsScrollThenLeaveOrLeaveOnARelease() throws Exception {
        GameState game = menu();
        LevelScreen credits = open(4);
        TileMap board = credits.board;
        // Each credit line is 14 high, and the board is taller than its view, so it has to scroll.
        assertEquals(board.lineCount * 14, board.height);
        assertTrue(board.height > credits.scrollView.height);
        Phone.run(1800);
        assertEquals(0, board.posY);
        int[] rgb = Phone.draw();
        boolean drawn = false;
        // Rows 40 to 49 of the 176-wide frame are searched for a white pixel, to show the text is
        // drawn.
        for (int i = 40 * 176; i < 50 * 176; i++)
            drawn |= (rgb[i] & 0xFFFFFF) == 0xFFFFFF;
        assertTrue(drawn);
        Phone.run(6200);
        // After 8000 in all, the board has scrolled to its end, view height minus board height,
        // within 2.
        assertEquals(credits.scrollView.height - board.height, board.posY, 2);
        Phone.run(4040);
        assertEquals(0, Phone.screen().kind);
        assertTrue(game.exited);
        open(4);
        Phone.press(-5);
        assertEquals(0, Phone.screen().kind);
    }

    @Test
    public void theTimedScreenEndsInTimeOrOnARelease() throws Exception {
        menu();
        LevelScreen timed = open(6);
        assertEquals(9, timed.kind);
        // At 2800 the timed screen is still up; by 3000 the main menu is back.
        Phone.run(2800);
        assertSame(timed, Phone.screen());
        Phone.run(200);
        assertEquals(0, Phone.screen().kind);
        open(6);
        Phone.press(-5);
        assertEquals(0, Phone.screen().kind);
    }

    @Test
    public void optionAndPlayerScreenModes() throws Exception {
        GameState game = menu();
        game.engine.secondOption = 2;
        // With secondOption at 2, a mode 25 screen focuses panel row 1 and value 0, and shows no
        // right soft key.
        LevelScreen s = show(new LevelScreen(game, (byte) 25, 34, 3));
        assertEquals(0, values(1, s).focusIndex);
        assertEquals(1, ((Control) s.panel).focusIndex);
        assertEquals(13, s.leftSoftKey.tag);
        assertFalse(s.rightSoftKey.shown);
        assertEquals(75, show(new LevelScreen(game, (byte) 24, 34, 3)).leftSoftKey.tag);
        s = show(new LevelScreen(game, (byte) 27, 37, 6));
        // The mode 27 panel's first child is hidden at 280 and shown again by 600.
        Phone.run(280);
        assertFalse(s.panel.children[0].shown);
        Phone.run(320);
        assertTrue(s.panel.children[0].shown);
        s = show(new LevelScreen(game, (byte) 28, 37, 6));
        assertEquals(88, s.leftSoftKey.tag);
        assertTrue(s.rightSoftKey.shown);
    }
}
