import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Goals 8 to 11 of set 23 (group 2, stage 2, whose rider starts at x 1 on a track to x 6): an
 * area at x 2 to 3, untimed; areas at x 4 to 5 in 3 seconds, of kind 6, of kind 17, and of kind 17
 * with special code 1. Keys: '0' rides on, '*' is the exit key, the soft keys and FIRE, UP and
 * DOWN work the in-game menus.
 */
public class GoalTest {
    /** Goal 8 + slot. */
    static GameplayScreen level(int slot) throws Exception {
        // Row 3 of the level list holds goal 8; choose then moves down slot rows of the goal menu.
        return goal(3, slot);
    }

    /**
     * From the start by keys: Play, the level list's goal in the row, its details, Start; a goal of
     * another slot is then chosen in the level's goal menu. The goal's start menu is open.
     */
    static GameplayScreen goal(int row, int slot) throws Exception {
        Phone.start();
        // The 80 lets the splash show; the first -5 skips it and the second chooses Play, as
        // MenuTest.menu and open(0) do.
        Phone.run(80);
        Phone.press(-5);
        Phone.press(-5);
        for (int i = 0; i < row; i++)
            Phone.press(-2);
        Phone.press(-5);
        // The left soft key is Start on the details screen; the 200 lets the level load and open
        // the goal's start menu.
        Phone.press(-6);
        Phone.run(200);
        if (slot > 0)
            choose(slot);
        return (GameplayScreen) Phone.screen();
    }

    /**
     * From a goal's start menu: Resume (a goal chosen in the level restarts it), the exit key,
     * Goals, then the goal menu's row.
     */
    static void choose(int slot) {
        Phone.press(-6);
        // The 800 lets the goal run before '*' (42) opens the in-game menu; two DOWNs reach Goals.
        Phone.run(800);
        for (int key : new int[] {42, -2, -2, -6})
            Phone.press(key);
        Phone.run(600);
        // Menu id 0 is the goal menu; the slot count of DOWNs only means a goal row while it is
        // open.
        assertEquals(0, ((GameplayScreen) Phone.screen()).activeMenu.id);
        for (int i = 0; i < slot; i++)
            Phone.press(-2);
        Phone.press(-6);
    }

    @Test
    public void aGoalChosenAndCompletedIsWon() throws Exception {
        GameplayScreen s = level(0);
        // Menu id 1 is the goal's start menu, shown on the menu panel.
        assertEquals(1, s.activeMenu.id);
        assertTrue(s.menuPanel.shown);
        assertEquals("Start", Phone.text((TileMap) Engine.getResource(85, s.resources)));
        // Start closes the menu; '0' (48) then rides on.
        Phone.press(-6);
        assertNull(s.activeMenu);
        assertFalse(s.menuPanel.shown);
        Phone.press(48);
        Phone.run(400);
        Entry goal = World.currentEntry(s.world);
        assertTrue(goal.parts[0].completed);
        // Within 400 the untimed area is complete, the win menu (5) is open and the world is game
        // over.
        assertEquals(1, World.entryTarget(goal));
        assertEquals(5, s.activeMenu.id);
        assertTrue(s.world.levelDone && World.isGameOver(s.world));
    }

    @Test
    public void aGoalsTimeRunsOutThenItsRetryRunsOutAndTheFailMenuComes() throws Exception {
        GameplayScreen s = level(1);
        Phone.press(-6);
        // Goal 9 has 3 seconds; until gives up after 20000 if the retry never starts.
        Phone.until(() -> s.world.retrying);
        assertEquals("Retry", Phone.text(s.messageIcon));
        // the level starts again after the fade
        Phone.run(400);
        // After the restart the rider's clock starts again, so it is below the 400 just run.
        assertTrue(s.player.clock < 400);
        assertNull(s.activeMenu);
        Phone.until(() -> s.activeMenu != null);
        // The retry times out too; menu 6 is the fail menu, with the world exited and no longer
        // retrying.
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
        // With the goal running, '*' opens menu 9; the right soft key (-7) resumes.
        Phone.press(42);
        assertEquals(9, s.activeMenu.id);
        Phone.press(-7);
        assertNull(s.activeMenu);
        Phone.press(42);
        for (int i = 0; i < 3; i++)
            Phone.press(-2);
        assertEquals("Leave", Phone.text((TileMap) s.panel.children[7].children[0]));
        Phone.press(-5);
        assertTrue(s.world.exited);
        // Leaving is not immediate: at 2000 the level screen is still current, by 2400 the main
        // menu (kind 0) is, and the slot is back to -1.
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
        GameplayScreen s = level(1);
        assertEquals(1, s.world.slot);
        assertEquals(1, s.activeMenu.id);
        assertTrue(World.isEntryType(6, World.currentEntry(s.world)));
        // Leave from its start menu: a goal chosen in the main menus then plays with no restart
        Phone.press(-2);
        // FIRE on the start menu's second row is Leave; 2400 brings back the main menu.
        Phone.press(-5);
        Phone.run(2400);
        for (int key : new int[] {-5, -2, -2, -2, -5, -6})
            Phone.press(key);
        Phone.run(200);
        Phone.press(-6);
        // A fade value of 0 shows the goal began without a restart fade.
        assertEquals(0, ((GameplayScreen) Phone.screen()).fadeOverlay.value);
    }

    @Test
    public void aType7GoalSelectedAsTheFirstLevelStartsWaitsTillChosenAndAGoalLabelShowsItsTitle() throws Exception {
        // on the level list, the command of goal 6 (stage 1), as a control would send it
        Phone.start();
        Phone.run(80);
        Phone.press(-5);
        Phone.press(-5);
        // Sent straight to the screen, the command picks goal 6 without moving the list's focus.
        Phone.screen().handleCommand(106);
        Phone.run(80);
        Phone.press(-6);
        Phone.run(200);
        GameplayScreen s = (GameplayScreen) Phone.screen();
        Entry goal = World.currentEntry(s.world);
        // A type 7 goal stays inactive until it is chosen in the goal menu.
        assertTrue(World.isEntryType(7, goal) && !goal.active);
        choose(2);
        assertTrue(goal.active);
        // goal 7, 50 points: its label is its title, its count and the parts done
        choose(3);
        Phone.press(-6);
        Phone.run(1000);
        assertEquals("Goal 50 parts, done 0", Phone.text(s.messageIcon));
    }

    @Test
    public void aType25GoalHintsAtItsFirstPartNotDoneEvery7000() throws Exception {
        // goal 1: combos of 1 and 2 tricks; the hint names the first part not done at once, goes
        // at 2100 and comes again 7000 after the first
        GameplayScreen s = RideTest.level(1);
        assertEquals("Item 2", Phone.text(s.goalIcon));
        assertEquals(2, s.pendingIndex);
        // 2080 is the last frame before the hint goes at 2100.
        Phone.run(2080);
        assertFalse(s.goalIcon.shown);
        World.currentEntry(s.world).parts[0].completed = true;
        // With part 0 done, the hint that comes back names the next part not done.
        Phone.run(4800);
        assertEquals("Item 3", Phone.text(s.goalIcon));
        assertTrue(s.goalIcon.shown);
    }

    @Test
    public void timeUpWaits1200ForSomeTypesButNotForASpecialCode() throws Exception {
        GameplayScreen s = level(2);
        assertTrue(World.isEntryType(17, World.currentEntry(s.world)));
        Phone.press(-6);
        Phone.until(() -> World.isTimeUp(s.world));
        // From the frame time runs out, 1160 is not yet enough; one more frame makes 1200 and the
        // retry starts.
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
        // The limit is 3 seconds: the frame from 2960 reaches 3000 and the retry starts with no
        // 1200 wait.
        Phone.until(() -> s.player.clock >= 2960);
        Phone.run(40);
        assertTrue(s.world.retrying);
    }

    @Test
    public void aGoalOfPointsAndAComboIsWonByTricks() throws Exception {
        // goal 3: 9 points and a combo of 2 tricks, done on landing
        GameplayScreen s = goal(0, 3);
        Phone.press(-6);
        Phone.run(800);
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        Phone.run(400);
        Phone.press(-5);
        // State 0 is riding on the ground: the points part is done on landing, the combo part not
        // yet.
        Phone.until(() -> s.player.state == 0);
        Entry goal = World.currentEntry(s.world);
        assertTrue(goal.parts[0].completed && !goal.parts[1].completed);
        // The win menu (5) opens within 1000 of the landing.
        Phone.run(1000);
        assertEquals(5, s.activeMenu.id);
    }

    @Test
    public void aPhoneInterruptionForgetsTheHeldMoveKey() throws Exception {
        GameplayScreen s = level(0);
        Phone.press(-6);
        // LEFT pressed with no release is held as pending key 1; pauseApp, called on an
        // interruption, must clear it so it does not act after the resume.
        Engine.app.keyPressed(-3);
        assertEquals(1, s.pendingKey);
        ((Main) Phone.midlet).pauseApp();
        assertEquals(0, s.pendingKey);
    }
}
