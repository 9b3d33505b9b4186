import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Riding in the first level, started from the program's start through the menus and driven by
 * the phone's keys: LEFT and RIGHT change track, FIRE jumps, '0' starts, '#' boosts. Its track 0
 * is ground A, a gap and ground B; tracks 1 and 2 are long ground, 1 and 2 higher.
 */
public class RideTest {
    /**
     * U is 65536, one unit of x and height; GROUND is the ground's height.
     */
    static final int U = 65536, GROUND = 744;

    /**
     * Main menu, the level list's goal in the given row, its details, start, Start in the goal's
     * start menu; run until the level is live.
     */
    static GameplayScreen level(int row) throws Exception {
        // Slot 0 leaves the start menu open; the left soft key picks Start.
        GoalTest.goal(row, 0);
        Phone.press(-6);
        Phone.run(200);
        return (GameplayScreen) Phone.screen();
    }

    /** A jump, a second jump, a spinning trick; run until it has landed. */
    static void spin() {
        Phone.press(-5);
        Phone.press(-5);
        Phone.run(520);
        Phone.press(-5);
        Phone.run(1400);
    }

    @Test
    public void theRiderRidesAlongItsTrackAndChangesTrack() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        World w = s.world;
        // The rider starts still at x 0 on the ground.
        assertTrue(r.state == 0 && r.speed == 0 && r.posX == 0 && r.posY == GROUND);
        Phone.press(48);
        int x = r.posX;
        Phone.run(200);
        // 200 is 5 frames, each moving RUN * 40 / 1000.
        assertEquals(x + 5 * (World.RUN * 40 / 1000), r.posX);
        // a held RIGHT changes track again once the change is done; its release ends the repeat
        Engine.app.keyPressed(-4);
        assertEquals(1, w.currentTrack);
        assertEquals(GROUND + U, r.posY);
        // 320 in, the held key changes again, to track 2.
        Phone.run(320);
        assertEquals(2, w.currentTrack);
        Engine.app.keyReleased(-4);
        Phone.press(-3);
        Phone.run(400);
        assertEquals(1, w.currentTrack);
        // the rider stops at the end of its track (short of it by less than a frame's step)
        Phone.run(4000);
        assertEquals(0, r.speed);
        // Track 1 ends at 14 * U.
        assertTrue(r.posX <= 14 * U && r.posX > 14 * U - World.RUN * 40 / 1000);
    }

    @Test
    public void aJumpLandsAndATrickStillGoingAtTheLandingFellsTheRider() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(-5);
        // State 2 is in the air.
        assertEquals(2, r.state);
        assertTrue(r.posY > GROUND);
        Phone.run(1000);
        assertEquals(0, r.state);
        assertEquals(GROUND, r.posY);
        assertEquals(0, r.velocityY);
        // 1000 above the ground, falling 1 unit per 1000 plus gravity's pull: the landing takes 9
        // of the frame (rounded up), and the 31 left count down the time after landing from 417
        r.state = 2;
        r.posY += 1000;
        r.velocityY = -U;
        Phone.run(40);
        assertEquals(GROUND, r.posY);
        assertEquals(417 - 31, r.modeTimer);
        // powered while falling, the rider floats down, then skims its ground till the power ends
        Phone.press(-5);
        Phone.run(600);
        r.powerTime = 1500;
        int vy = r.velocityY;
        Phone.run(1000);
        assertTrue(r.state == 2 && r.velocityY == vy && r.posY == GROUND);
        Phone.run(600);
        assertEquals(0, r.state);
        Phone.press(-5);
        Phone.run(680);
        Phone.press(-5);
        // The FIRE 680 into the jump starts action 6; still on at the landing, it fells the rider
        // (state 5).
        assertEquals(6, r.action);
        Phone.run(400);
        assertEquals(5, r.state);
    }

    @Test
    public void tricksAddPointsAndTheHudShowsThem() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(-5);
        Phone.press(-5);
        // The second FIRE in the air sets triggered; the third, 520 on, starts trick 12.
        assertTrue(r.triggered);
        Phone.run(520);
        Phone.press(-5);
        assertEquals(12, r.action);
        Phone.run(400);
        assertEquals(0, r.action);
        // The trick ends within 400, adding 125 energy.
        assertEquals(125, s.world.energy);
        // the points times the multiplier show, then the combo's letter once the rider has landed
        Phone.run(200);
        // 250 points times multiplier 1.
        assertEquals("250x1", Phone.text(s.messageIcon));
        assertEquals(0, r.state);
        Phone.run(1000);
        assertEquals("1 X250 Item 2", Phone.text(s.messageIcon));
    }

    @Test
    public void aRiderFallsIntoAGapAndIsPutBackOnASafeSegment() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(48);
        Phone.run(1000);
        assertEquals(4, r.state);
        assertSame(s.world.tracks[0][1], r.segment);
        // the fall is as deep as the gap's spanY
        assertEquals(101283 * 583 >> 16, r.fallTime);
        Phone.run(880);
        assertEquals(4, r.state);
        Phone.run(40);
        assertEquals(6, r.state);
        Phone.run(1560);
        assertEquals(7, r.state);
        // back on ground A, with room ahead of it
        assertSame(s.world.tracks[0][0], r.segment);
        // 4 * U - 131072 = 2 * U on ground A.
        assertEquals(4 * U - 131072, r.posX);
        assertEquals(GROUND, r.posY);
        Phone.press(-5);
        assertEquals(0, r.state);
        // FIRE sets it riding again at full speed.
        assertEquals(World.RUN, r.speed);
    }

    @Test
    public void onStage1APoweredRiderHangsInTheAirAndAFallIntoTheGapEndsInDeath() throws Exception {
        // stage 1: ground to x 10, a gap of 0x10 alone, a ramp, ground
        GameplayScreen s = level(2);
        World r = s.player;
        assertEquals(1, r.stage);
        Phone.press(48);
        Phone.press(-5);
        Phone.press(-5);
        // 1000 of power holds the rider in the air: after 960 x and y are unchanged.
        r.powerTime = 1000;
        int x = r.posX, y = r.posY;
        Phone.run(960);
        assertTrue(r.state == 2 && r.posX == x && r.posY == y);
        Phone.until(() -> r.state == 0);
        assertTrue(r.posX > x);
        // the fall is shorter; at its end the rider is down for 1250, then waits to go on
        Phone.until(() -> r.state == 4);
        // With the same 101283 rise, 466 against stage 0's 583: 101283 * 466 >> 16 = 720.
        assertEquals(101283 * 466 >> 16, r.fallTime);
        Phone.run(720);
        assertEquals(3, r.state);
        // Still down at 720 + 1240 = 1960; the next frame ends it.
        Phone.run(1240);
        assertEquals(3, r.state);
        Phone.run(40);
        assertEquals(7, r.state);
        // on again it falls again, and jumps out while falling
        Phone.press(-5);
        Phone.run(40);
        assertEquals(4, r.state);
        Phone.press(-5);
        assertEquals(2, r.state);
    }

    @Test
    public void aRiderLandingOnARampRollsTillItsEnd() throws Exception {
        GameplayScreen s = level(2);
        World r = s.player;
        Phone.press(48);
        // Jumping from x 9 lands on the ramp (flags 0x80); state 1 is rolling at the ramp's
        // height.
        Phone.until(() -> r.posX >= 9 * U);
        Phone.press(-5);
        Phone.until(() -> r.state != 2);
        assertEquals(1, r.state);
        assertEquals(0x80, r.segment.flags);
        assertEquals(World.heightAt(r.posX, r.segment), r.posY);
        Phone.until(() -> r.segment.flags != 0x80);
        assertEquals(0, r.state);
        assertEquals(GROUND, r.posY);
    }

    @Test
    public void aTrackChangeNeedsGroundOnTheNewTrackAtTheRidersX() throws Exception {
        // track 0 ends at 896652, track 1 at 14
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(48);
        Phone.press(-4);
        // 3600 takes the rider past 896652 on track 1, where track 0 has no ground, so LEFT leaves
        // it there.
        Phone.run(3600);
        assertTrue(r.posX > 896652);
        Phone.press(-3);
        assertEquals(1, s.world.currentTrack);
        assertEquals(GROUND + U, r.posY);
    }

    @Test
    public void aRiderWipedOutWhileMovingSlidesTillItIsDown() throws Exception {
        // a jump from x 1 lands in the gap above its ground: the fall, then the slide as it climbs out
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(48);
        Phone.run(200);
        Phone.press(-5);
        Phone.until(() -> r.state == 4);
        int x = r.posX;
        assertTrue(r.posY > GROUND);
        // The frame the fall ends moves the rider forward out of the gap; after that state 6 holds
        // x still.
        Phone.until(() -> r.state != 4);
        Phone.run(40);
        assertEquals(6, r.state);
        assertTrue(r.posX > x);
        assertEquals(GROUND, r.posY);
        x = r.posX;
        Phone.run(400);
        assertEquals(x, r.posX);
    }

    @Test
    public void theRespawnSearchWidensOverTracksAndFallsBackToTheCheckpoint() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        World w = s.world;
        // Flag 0x80 on ground A sends the respawn from state 5 to track 1, at x 2 * U.
        w.tracks[0][0].flags = 0x80;
        r.state = 5;
        r.direction = -1;
        Phone.run(1560);
        assertEquals(1, w.currentTrack);
        assertEquals(131072, r.posX);
        assertEquals(GROUND + U, r.posY);
        r.checkpointX = 2 * U;
        // With these flags the respawn ends at checkpointX on track 0.
        w.tracks[1][0].flags = w.tracks[2][0].flags = 0x200;
        w.tracks[0][2].flags = 0x100;
        r.state = 6;
        Phone.run(1560);
        assertEquals(0, w.currentTrack);
        assertEquals(2 * U, r.posX);
        assertEquals(7, r.state);
        // findTrack with 8 finds no track, with 16 finds track 1.
        assertTrue(World.findTrack(8, 1, r) == -1 && World.findTrack(16, 1, r) == 1);
        // room for 131072 ahead and 32768 behind, less the round's allowance
        Segment a = w.tracks[0][0];
        a.flags = 2;
        a.length = 163840 - 32768;
        // a.length = 131072: at 32768 the room fits, one less it does not.
        assertTrue(World.isSafe(r, 32768, a));
        assertFalse(World.isSafe(r, 32767, a));
    }

    @Test
    public void theDelayAndTheActionTimersUseUpTheFrame() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        Phone.press(48);
        int x = r.posX;
        r.delay = 30;
        Phone.run(40);
        // A delay of 30 leaves 10 of the 40: RUN * 10 / 1000 = RUN / 100.
        assertEquals(x + World.RUN / 100, r.posX);
        // a timed action that runs out uses the frame only up to then, and fells the rider
        r.action = 6;
        r.actionTime = 30;
        r.modeTimer = 100;
        Phone.run(40);
        assertEquals(5, r.state);
        // The action runs out 30 in, so the timer loses only 30: 100 - 30 = 70.
        assertEquals(70, r.modeTimer);
        // actions 10 and 11 end at a clock time; on a ramp, a timed one ending fells a rolling rider
        s.world.tracks[0][0].flags = 0x80;
        r.state = 1;
        r.action = 10;
        r.actionTime = r.clock + 60;
        // Ending at clock + 60, action 10 is still on after 80; the third frame ends it.
        Phone.run(80);
        assertEquals(10, r.action);
        Phone.run(40);
        assertEquals(0, r.action);
        r.action = 12;
        r.actionTime = 10;
        Phone.run(40);
        // Action 12 running out fells the rolling rider on the ramp into state 6.
        assertEquals(6, r.state);
    }

    @Test
    public void aBoostSlowsTheRiderDrainsTheEnergyAndEnds() throws Exception {
        GameplayScreen s = level(0);
        World w = s.world;
        World r = s.player;
        Phone.press(35);
        // '#' (35) with no energy starts no boost.
        assertFalse(w.boostActive);
        spin();
        spin();
        // Two spins at 125 each: 250.
        assertEquals(250, w.energy);
        Phone.press(-4);
        Phone.press(48);
        Phone.press(35);
        // 250 energy lasts 3500 (80 of it gone by now) at half the HUD rate and the rider's speed
        assertEquals(3500 - 80, w.boostTime);
        // 32768 is half of 65536.
        assertEquals(32768, w.hud.rate);
        assertEquals(World.RUN / 2, r.speed);
        assertEquals(World.GRAVITY * 2, r.gravity);
        // a jump, a second jump and a trick, all at half the rate: the trick is done in the air
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        Phone.run(280);
        assertTrue(s.statusBar.shown);
        assertEquals(2, w.modeTimer);
        Phone.run(1000);
        assertEquals(250 * w.boostTime / 3500, w.energy);
        assertTrue(r.state == 2 && r.action == 0 && r.streak == 3);
        Phone.run(2000);
        // 80 + 240 + 280 + 1000 + 2000 = 3600, past the 3500, so the boost has ended and the rates
        // are back.
        assertFalse(w.boostActive);
        assertEquals(0, w.energy);
        assertEquals(65536, w.hud.rate);
        assertEquals(World.RUN, r.speed);
        assertEquals(World.GRAVITY, r.gravity);
        assertFalse(s.statusBar.shown);
        assertEquals(3, w.modeTimer);
        Phone.run(560);
        assertEquals(0, w.modeTimer);
        assertTrue(s.exitBar.shown);
    }

    /** Rolls of 1 + n. */
    static java.util.Random roll(int n) {
        return new java.util.Random() {
            public int nextInt(int bound) {
                // nextInt returns n for any bound, a roll of 1 + n.
                return n;
            }
        };
    }

    @Test
    public void theShownScoreIsCappedAndRanksPopUp() throws Exception {
        GameplayScreen s = level(0);
        World r = s.player;
        r.points = 100000;
        r.multiplier = 16;
        Phone.run(520);
        // 100000 * 16 = 1600000, shown capped at 999999; points and multiplier are then cleared.
        assertEquals("999999x16", Phone.text(s.messageIcon));
        assertEquals("Rank 6 16 x", Phone.text(s.goalIcon));
        assertEquals(0, r.points + r.multiplier);
        // at 9 the chance is 60 in 100: a roll of 60 pops up its rank, one of 61 none
        java.util.Random rolls = World.rolls;
        // roll(59) is a roll of 60, inside 60 in 100 at multiplier 9.
        World.rolls = roll(59);
        r.points = 10;
        r.multiplier = 9;
        Phone.run(520);
        assertEquals("Rank 4 9 x", Phone.text(s.goalIcon));
        s.pendingIndex = -1;
        World.rolls = roll(60);
        r.points = 10;
        r.multiplier = 9;
        Phone.run(520);
        assertEquals(-1, s.pendingIndex);
        World.rolls = roll(0);
        r.points = 10;
        r.multiplier = 1;
        Phone.run(520);
        World.rolls = rolls;
        assertEquals("10x1", Phone.text(s.messageIcon));
        assertEquals(-1, s.pendingIndex);
        for (int i = 0; i < 100; i++) {
            // Both ends are inclusive.
            int n = World.random((short) 1, (short) 3);
            assertTrue(n >= 1 && n <= 3);
        }
    }
}
