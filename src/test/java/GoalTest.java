import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Goals 8 to 11 of set 23 (group 2, stage 2, whose rider starts at x 1 on a track to x 6): an
 * area at x 2 to 3, untimed; far areas in 1 second, of kind 6, of kind 17, and of kind 17 with
 * special code 101. Keys: '0' rides on, '*' is the exit key, the soft keys and FIRE, UP and
 * DOWN work the in-game menus.
 */
public class GoalTest {
    /** From the start by keys: Play, the list's fourth goal (8, made slot), its details, start. */
    static GameplayScreen level(int slot) throws Exception {
        Phone.start();
        Phone.run(80);
        for (int key : new int[] {-5, -5, -2, -2, -2, -5})
            Phone.press(key);
        Engine.app.game.world.slot = slot;
        Phone.press(-6);
        Phone.run(200);
        return (GameplayScreen) Phone.screen();
    }



    @Test
    public void aGoalChosenAndCompletedIsWon() throws Exception {
        GameplayScreen s = level(0);
        assertEquals(1, s.activeMenu.id);
        assertTrue(s.pauseBar.shown);
        assertEquals("Start", Phone.text((TileMap) Engine.getResource(85, s.scriptFrame)));
        Phone.press(-6);
        assertNull(s.activeMenu);
        assertFalse(s.pauseBar.shown);
        Phone.press(48);
        Phone.run(400);
        Entry goal = World.currentEntry(s.world);
        assertTrue(goal.parts[0].completed);
        assertEquals(1, World.entryTarget(goal));
        assertEquals(5, s.activeMenu.id);
        assertTrue(s.world.levelDone && World.isGameOver(s.world));
    }

    @Test
    public void aGoalsTimeRunsOutThenItsRetryRunsOutAndTheFailMenuComes() throws Exception {
        GameplayScreen s = level(1);
        Phone.press(-6);
        Phone.run(1000);
        assertTrue(s.world.retrying);
        assertEquals("Retry", Phone.text(s.lifeIcon));
        // the level starts again after the fade
        Phone.run(400);
        assertTrue(s.player.clock < 400);
        assertNull(s.activeMenu);
        Phone.run(800);
        assertEquals(6, s.activeMenu.id);
        assertTrue(s.world.exited && !s.world.retrying);
        // its retry plays the goal again from its start menu
        Phone.press(-5);
        Phone.run(400);
        assertEquals(1, s.activeMenu.id);
        assertFalse(World.isGameOver(s.world));
    }

    @Test
    public void theExitKeyOpensTheMenuWhichResumesThenLeavesForTheMainMenu() throws Exception {
        GameplayScreen s = level(0);
        Phone.press(-6);
        Phone.press(42);
        assertEquals(9, s.activeMenu.id);
        Phone.press(-7);
        assertNull(s.activeMenu);
        Phone.press(42);
        for (int i = 0; i < 3; i++)
            Phone.press(-2);
        assertEquals("Leave", Phone.text((TileMap) s.actorLayer.children[7].children[0]));
        Phone.press(-5);
        assertTrue(s.world.exited);
        Phone.run(2000);
        assertSame(s, Phone.screen());
        Phone.run(400);
        assertEquals(0, Phone.screen().kind);
        assertEquals(-1, s.world.slot);
        // the goal chosen again is a new try, from its start menu
        for (int key : new int[] {-5, -2, -2, -2, -5, -6})
            Phone.press(key);
        Phone.run(200);
        assertEquals(1, ((GameplayScreen) Phone.screen()).activeMenu.id);
        assertFalse(World.isGameOver(s.world));
    }

    @Test
    public void theLevelsGoalsMenuChoosesAnotherGoal() throws Exception {
        GameplayScreen s = level(0);
        Phone.press(-6);
        Phone.press(42);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        assertEquals(-1, s.world.slot);
        Phone.run(600);
        assertEquals(0, s.activeMenu.id);
        Phone.press(-2);
        Phone.press(-6);
        assertEquals(1, s.world.slot);
        Phone.run(400);
        assertEquals(1, s.activeMenu.id);
        assertTrue(World.isEntryType(6, World.currentEntry(s.world)));
        // Leave from its start menu: a goal chosen in the main menus then plays with no restart
        Phone.press(-2);
        Phone.press(-5);
        Phone.run(2400);
        for (int key : new int[] {-5, -2, -2, -2, -5, -6})
            Phone.press(key);
        Phone.run(200);
        Phone.press(-6);
        assertEquals(0, ((GameplayScreen) Phone.screen()).fadeOverlay.value);
    }

    @Test
    public void aType25GoalHintsAtItsFirstPartNotDoneEvery7000() throws Exception {
        // goal 1: combos of 1 and 2 tricks; the hint names the first part not done at once, goes
        // at 2100 and comes again 7000 after the first
        GameplayScreen s = RideTest.level(1);
        assertEquals("Item 2", Phone.text(s.goalIcon));
        assertEquals(2, s.pendingIndex);
        Phone.run(2080);
        assertFalse(s.goalIcon.shown);
        World.currentEntry(s.world).parts[0].completed = true;
        Phone.run(4800);
        assertEquals("Item 3", Phone.text(s.goalIcon));
        assertTrue(s.goalIcon.shown);
    }

    @Test
    public void timeUpWaits1200ForSomeTypesButNotForASpecialCode() throws Exception {
        GameplayScreen s = level(2);
        assertFalse(World.isEntryType(6, World.currentEntry(s.world)));
        Phone.press(-6);
        while (!World.isTimeUp(s.world))
            Phone.run(40);
        Phone.run(1160);
        assertFalse(s.world.retrying);
        Phone.run(40);
        assertTrue(s.world.retrying);
    }

    @Test
    public void timeUpIsActedOnAtOnceForASpecialCode() throws Exception {
        GameplayScreen s = level(3);
        assertTrue(World.isSpecialCode(World.currentEntry(s.world).code));
        Phone.press(-6);
        Phone.run(1200);
        assertTrue(s.world.retrying);
    }

    @Test
    public void partsAreDoneByAmountTrickCodeOrTimeAndInOrderWhenOrdered() throws Exception {
        GameplayScreen s = level(0);
        Entry goal = World.currentEntry(s.world);
        goal.parts = new Entry[] {new Entry(3), new Entry(11), new Entry(13)};
        goal.count = 3;
        goal.ordered = true;
        goal.parts[0].amount = 50;
        goal.parts[1].code = 4;
        World r = s.player;
        r.points = 60;
        r.letterIndex = 3;
        World.applyEntry(goal, s.controller);
        assertTrue(goal.parts[0].completed && !goal.parts[1].completed);
        r.letterIndex = 4;
        goal.amount = 1;
        r.clock = 1000;
        World.applyEntry(goal, s.controller);
        assertTrue(goal.parts[1].completed && goal.parts[2].completed);
        assertEquals(60, goal.kind);
    }

    @Test
    public void aPhoneInterruptionForgetsTheHeldMoveKey() throws Exception {
        GameplayScreen s = level(0);
        Phone.press(-6);
        Engine.app.keyPressed(-3);
        assertEquals(1, s.pendingKey);
        ((Main) Phone.midlet).pauseApp();
        assertEquals(0, s.pendingKey);
    }
}
