import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rider's rules, driven through GameplayScreen's update and keys on a small two-track level. */
public class RideTest {
    static final int U = 65536;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    static Segment seg(int flags, int start, int y, int spanX, int spanY) {
        Segment s = new Segment();
        s.flags = flags;
        s.start = start;
        s.top = y;
        s.length = spanX;
        s.spanY = spanY;
        return s;
    }

    /**
     * A level screen as the rebuild leaves it: track 0 is flat ground A, a gap G and flat ground B,
     * track 1 one long flat segment; the rider stands on A at x = U.
     */
    static GameplayScreen level() throws Exception {
        GameplayScreen s = new GameplayScreen(new GameState());
        for (Field f : GameplayScreen.class.getFields()) {
            Class<?> t = f.getType();
            if (f.get(s) == null && (t == Gauge.class || t == Sprite.class || t == TileMap.class || t == Text.class || t == Widget.class))
                f.set(s, t == TileMap.class ? new TileMap(1) : t == Text.class ? Engine.text(f.getName()) : t.newInstance());
            if (t == Text[].class)
                for (int i = 0; i < ((Text[]) f.get(s)).length; i++)
                    ((Text[]) f.get(s))[i] = Engine.text("t" + i);
        }
        s.scoreTable = new DataBlock();
        s.scoreTable.values = new int[] {3, 4, 6, 8, 12, 16};
        s.meterOverlay.end = 500;
        s.controller.router = new Router(null, null, null);
        World w = s.world;
        w.levelDone = true;
        w.hud.running = false;
        w.trackCount = 2;
        w.tracks = new Segment[][] { {seg(2, 0, 10 * U, 4 * U, 0), seg(0x20, 4 * U, 10 * U, 110220, -101283),
                seg(2, 4 * U + 110220, 10 * U - 101283, 4 * U, 0)}, {seg(2, 0, 12 * U, 12 * U, 0)}};
        w.trackLengths = new int[] {3, 1};
        World r = s.player;
        r.segments = w.tracks[0];
        r.segmentCount = 3;
        r.segment = r.segments[0];
        r.posX = U;
        r.posY = 10 * U;
        r.direction = 1;
        r.phase = 2;
        World.resetMotion(r);
        return s;
    }

    static void run(GameplayScreen s, int time) {
        for (int t = 0; t < time; t += 40)
            s.updateState(t, 40);
    }

    @Test
    public void theRiderRidesAlongItsTrackChangesTrackAndStopsAtItsEnd() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        s.handleKey(7);
        run(s, 200);
        assertEquals(U + 5 * (World.RUN * 40 / 1000), r.posX);
        s.handleKey(2);
        assertEquals(1, s.world.currentTrack);
        assertEquals(12 * U, r.posY);
        s.handleKey(2);
        run(s, 400);
        assertEquals(1, s.world.currentTrack);
        s.handleKey(1);
        assertEquals(0, s.world.currentTrack);
        s.handleKey(2);
        run(s, 4000);
        assertEquals(0, r.speed);
        assertTrue(r.posX < 12 * U && r.posX > 11 * U);
    }

    @Test
    public void aJumpLandsOnTheGroundAndTricksInTheAirScore() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        s.handleKey(12);
        assertEquals(2, r.state);
        run(s, 120);
        s.handleKey(12);
        run(s, 40);
        assertTrue(r.triggered);
        run(s, 520);
        s.handleKey(12);
        assertEquals(12, r.action);
        run(s, 400);
        assertEquals("250xLabel1", Engine.toJavaString(s.lifeIcon.spriteNode));
        assertEquals(125, s.world.energy);
        run(s, 200);
        assertEquals(0, r.state);
        assertEquals(10 * U, r.posY);
        assertEquals(0, r.velocityY);
        assertFalse(r.triggered);
        // the combo's letter shows once the rider has been on the ground a while
        run(s, 1000);
        assertEquals("1 X250 t1", Engine.toJavaString(s.lifeIcon.spriteNode));
        // a trick still going at the landing fells the rider
        s.handleKey(12);
        run(s, 760);
        s.handleKey(12);
        run(s, 400);
        assertEquals(5, r.state);
    }

    @Test
    public void aRiderFallsIntoAGapAndIsPutBackOnASafeSegment() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        s.handleKey(7);
        run(s, 1120);
        assertEquals(4, r.state);
        assertEquals(World.fallDistance(r) * 583 >> 16, r.fallTime);
        run(s, 400);
        assertEquals(6, r.state);
        run(s, 1520);
        assertEquals(7, r.state);
        Segment b = s.world.tracks[0][2];
        assertSame(b, r.segment);
        assertTrue(r.posX >= b.start + 32768 && r.posX <= World.segmentEnd(b) - 131072);
        assertEquals(b.top, r.posY);
        s.handleKey(12);
        assertEquals(0, r.state);
        assertEquals(World.RUN, r.speed);
    }

    @Test
    public void theRespawnSearchWidensOverTracksAndFallsBackToTheCheckpoint() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        World w = s.world;
        w.tracks[0][0].flags = 0x80;
        r.state = 5;
        r.direction = -1;
        run(s, 1560);
        assertEquals(1, w.currentTrack);
        assertEquals(131072, r.posX);
        assertEquals(12 * U, r.posY);
        r.checkpointX = 2 * U;
        w.tracks[1][0].flags = 0x200;
        w.tracks[0][2].flags = 0x100;
        r.state = 6;
        run(s, 1560);
        assertEquals(0, w.currentTrack);
        assertEquals(131072, r.posX);
        assertEquals(7, r.state);
        assertTrue(World.findTrack(8, 1, r) == -1 && World.findTrack(16, 1, r) == 1);
        assertTrue(World.isSafe(r, 32768, seg(2, 0, 0, 163840 - 32768, 0)));
        assertFalse(World.isSafe(r, 0, seg(2, 0, 0, 163840 - 1, 0)));
    }

    @Test
    public void theDelayAndTheActionTimersUseUpTheFrame() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        s.handleKey(7);
        r.delay = 30;
        run(s, 40);
        assertEquals(U + World.RUN / 100, r.posX);
        // a timed action that runs out uses the frame only up to then, and fells the rider
        r.action = 6;
        r.actionTime = 30;
        r.modeTimer = 100;
        run(s, 40);
        assertEquals(5, r.state);
        assertEquals(70, r.modeTimer);
        s = level();
        r = s.player;
        s.world.tracks[0][0].flags = 0x80;
        r.state = 1;
        r.action = 10;
        r.actionTime = 60;
        run(s, 80);
        assertEquals(10, r.action);
        run(s, 40);
        assertEquals(0, r.action);
        r.action = 12;
        r.actionTime = 10;
        run(s, 40);
        assertEquals(6, r.state);
    }

    @Test
    public void aBoostSlowsTheRiderDrainsTheEnergyAndEnds() throws Exception {
        GameplayScreen s = level();
        World w = s.world;
        World r = s.player;
        w.energy = 249;
        s.handleKey(17);
        assertFalse(w.boostActive);
        w.energy = 500;
        r.speed = r.velocityY = r.actionTime = 1000;
        r.accel = 10;
        World.setVisible(false, s.statusBar);
        s.handleKey(17);
        assertEquals(7000, w.boostTime);
        assertEquals(32768, w.hud.rate);
        assertTrue(r.speed == 500 && r.velocityY == 500 && r.actionTime == 2000 && r.accel == 20);
        assertEquals(World.GRAVITY * 2, r.gravity);
        run(s, 520);
        assertTrue(s.statusBar.shown);
        assertEquals(2, w.modeTimer);
        run(s, 2960);
        assertEquals(500 * w.boostTime / 7000, w.energy);
        assertTrue(w.energy > 240 && w.energy < 260);
        run(s, 3560);
        assertFalse(w.boostActive);
        assertEquals(0, w.energy);
        assertEquals(65536, w.hud.rate);
        assertTrue(r.speed == 1000 && r.velocityY == 1000 && r.accel == 10);
        assertEquals(World.GRAVITY, r.gravity);
        assertFalse(s.statusBar.shown);
        assertEquals(3, w.modeTimer);
        run(s, 560);
        assertEquals(0, w.modeTimer);
        assertTrue(s.exitBar.shown);
    }

    @Test
    public void theShownScoreIsCappedAndRanksPopUp() throws Exception {
        GameplayScreen s = level();
        World r = s.player;
        r.points = 100000;
        r.multiplier = 16;
        run(s, 40);
        assertEquals("999999xLabel16", Engine.toJavaString(s.lifeIcon.spriteNode));
        assertEquals("t5 16t6", Engine.toJavaString(s.goalIcon.spriteNode));
        assertEquals(0, s.pendingIndex);
        assertEquals(0, r.points + r.multiplier);
        java.util.Random rolls = World.rolls;
        World.rolls = new java.util.Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
        r.points = 10;
        r.multiplier = 7;
        run(s, 520);
        World.rolls = rolls;
        assertEquals("70xLabel7", Engine.toJavaString(s.lifeIcon.spriteNode));
        assertEquals("t2 7t6", Engine.toJavaString(s.goalIcon.spriteNode));
        s.pendingIndex = -1;
        r.points = 10;
        r.multiplier = 2;
        run(s, 520);
        assertEquals(-1, s.pendingIndex);
        for (int i = 0; i < 100; i++) {
            int n = World.random((short) 1, (short) 3);
            assertTrue(n >= 1 && n <= 3);
        }
    }
}
