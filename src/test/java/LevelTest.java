import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    /**
     * A level of the stage, chosen as the menus choose it (group and stage), run until command 87
     * has made it live, with no goal selected (slot -1).
     */
    static GameplayScreen level(int stage) {
        // The menus' group and stage are set directly, then state 11 starts the level as the menus
        // would.
        World world = Engine.app.game.world;
        world.group = world.stage = stage;
        Engine.changeState(11);
        Phone.run(200);
        return (GameplayScreen) Phone.screen();
    }


    @Test
    public void aLevelStartedFromTheMenusShowsItsSceneRiderAndHudAndIsReleasedWhenLeft() throws Exception {
        GameplayScreen level = RideTest.level(2);
        World world = level.world;
        Controller ctrl = level.controller;
        assertEquals(1, world.stage);
        assertSame(ctrl.layoutSprite, ctrl.scene.children[2]);
        assertSame(world.tracks[world.startTrack], world.player.segments);
        // The rider starts at its segment's start, at the ground height there.
        assertEquals(world.player.segment.start, world.player.posX);
        assertEquals(World.heightAt(0, world.player.segment), world.player.posY);
        assertEquals("0", Phone.text(level.levelIcon));
        Phone.run(400);
        assertEquals("Stage 2", Phone.text(level.messageIcon));
        assertTrue(level.messageIcon.shown && !world.hud.held);
        // the scene's ground under the HUD bars, the layout's colour in the frame
        int[] rgb = Phone.draw();
        // Pixels are indexed row * 176 + column: these are (170, 196) and (88, 130).
        assertEquals(0x878307, rgb[196 * 176 + 170] & 0xFFFFFF);
        assertEquals(0x078387, rgb[130 * 176 + 88] & 0xFFFFFF);
        // emitter 0 sends its items along its path, 7 per 1000
        Emitter emitter = ctrl.scene.emitters[0];
        // Counted before the 1000 so that exactly 7 more must be sent.
        int sent = emitter.count;
        Phone.run(1000);
        assertEquals(sent + 7, emitter.count);
        short[] path = ctrl.scene.paths[0];
        // The path holds x, y pairs; point count % 4 gives its x index times 2, and the pixel
        // checked is one right and one down of it.
        int point = emitter.count % 4 * 2;
        assertEquals(0xFFFFFF, Phone.draw()[(path[point + 1] + 1) * 176 + path[point] + 1] & 0xFFFFFF);
        // State 1 leaves the level; two frames later its resource sets and HUD children must be
        // released.
        Engine.changeState(1);
        Phone.run(80);
        for (int id : new int[] {1, 23, 48, 57, 8, 60})
            assertFalse(Engine.sets.containsKey(new Integer(id)));
        assertTrue(world.hud.children.isEmpty());
    }

    static DataBlock data(int... values) {
        DataBlock block = new DataBlock();
        block.values = values;
        return block;
    }

    /** start, height, length and rise of each segment of a track */
    static int[] spans(Segment[] track) {
        // Four values per segment, in the order the assertions list them.
        int[] v = new int[track.length * 4];
        for (int i = 0; i < track.length; i++) {
            Segment s = track[i];
            v[4 * i] = s.start;
            v[4 * i + 1] = s.top;
            v[4 * i + 2] = s.length;
            v[4 * i + 3] = s.spanY;
        }
        return v;
    }

    @Test
    public void theTrackBuildLaysSegmentsEndToEndWithEachSpanRuleAndShiftsAt0x400() throws Exception {
        Phone.start();
        ResourceSet stage = new ResourceSet();
        // Put in as set 7 before the level starts, so the track build reads these values.
        stage.entries = new Object[] {new Integer(0), data(2,
                // lane 0: two spans (0x40), a shift, 20 and 30 degree slopes, one value for both
                4, 1, 0, 0x40, 65536, 0, 0x400, 9000, 0x4, 65536, 0x80, 65536, 0x140, 70000,
                // lane 1 from 5: the fixed spans of 0x200 and 0x30, flats of 0x1000 and 0x802
                4, 0, 5, 0x200, 0x10, 0x1000, 30000, 0x2, 20000,
                1, 100), data(0)};
        Engine.sets.put(new Integer(7), stage);
        World world = level(0).world;
        // Each segment starts where the last ended: 0 + 65536 = 65536, then 131072, 196608; the
        // second top is 744 + 9000 = 9744.
        assertArrayEquals(new int[] {0, 744, 65536, 0, 65536, 9744, 65536, 23844, 131072, 9744, 65536, 37838,
                196608, 9744, 70000, 70000}, spans(world.tracks[0]));
        // Track 1 from 5: 5 + 17873 = 17878, + 110220 = 128098, + 30000 = 158098.
        assertArrayEquals(new int[] {5, 744, 17873, 26810, 17878, 744, 110220, 101283, 128098, 744, 30000, 0,
                158098, 744, 20000, 0}, spans(world.tracks[1]));
        // the rider is put on the start track at its start, idle until its clock reaches the time + 18350
        assertSame(world.tracks[1], world.player.segments);
        assertEquals(5, world.player.posX);
        // 100 + 18350 = 18450, whatever the clock is at the check.
        assertEquals(18450, world.player.idleTime + world.player.clock);
    }

    @Test
    public void entryRecordsReadTheirPartsByKindAndTheOrderedFlagOnlyWhenTheEntryCanBeOrdered() throws Exception {
        Phone.start();
        Entry[] e = level(0).world.entries;
        // a stored 11 reads its code; 11 and 14 leave the entry ordered, so its flag (0) is read
        assertEquals(7, e[2].parts[0].code);
        assertEquals(14, e[2].parts[1].kind);
        assertFalse(e[2].ordered);
        assertTrue(e[2].marked);
        // one part, or a part of kind 3, makes an entry unordered with no flag read
        assertFalse(e[0].ordered);
        assertEquals(9, e[3].parts[0].amount);
        assertEquals(2, e[3].parts[1].code);
        assertFalse(e[3].ordered);
        // kind 6: code, goal count, time limit, area, then its parts' lanes and variants
        Entry area = e[4].parts[0];
        assertEquals(12, area.code);
        // In units of 65536: start 14, top 2, length 3, rise 4.
        assertArrayEquals(new int[] {917504, 131072, 196608, 262144}, spans(new Segment[] {area.segment}));
        assertEquals(3, area.segment.tag);
        assertEquals(60000, area.segment.value);
        assertEquals(2, area.count);
        assertEquals(3, area.segments[1].tag);
        assertEquals(4, area.segments[1].value);
        // kind 17 has no time limit, kind 7 no code; no parts leave segments unset
        assertEquals(0, e[5].parts[0].segment.value);
        assertNull(e[5].parts[0].segments);
        assertEquals(30000, e[6].parts[0].segment.value);
        assertEquals(0, e[6].parts[0].code);
        // the last record still lines up
        assertEquals(47, e[47].code);
        assertEquals(1, e[47].parts[0].kind);
    }

    @Test
    public void aLevelStartedAfreshFromTheMenusHidesTheWarningAndHoldsItsHud() throws Exception {
        GameplayScreen s = RideTest.level(0);
        assertFalse(s.world.resetPending || s.goalIcon.shown);
        // No fade or progress overlay runs on a fresh start; after 2400 the level is still the
        // current screen.
        assertTrue(World.isStopped(s.fadeOverlay) && World.isStopped(s.progressOverlay));
        Phone.run(2400);
        assertSame(s, Phone.screen());
    }

    @Test
    public void layoutCellsTakeTheirKindsAndTheirSpans() throws Exception {
        Phone.start();
        Controller c = level(0).controller;
        // Group sizes 10, 0 and 2: the empty group 1 gets no arrays. Kinds take 4 bits each, eight
        // cells to an int, cell 0 lowest; cell 9's kind is bits 4 to 7 of word 1.
        assertArrayEquals(new short[] {10, 0, 2}, c.groupSizes);
        // colour, tiled (even, uneven), bitmap (even, uneven), wrapped tiled and bitmap, text, sprite;
        // cell 9, a bitmap, is in word 1
        assertArrayEquals(new int[] {0x02531640, 0x10}, c.cellKinds[0]);
        // the seven tiled and bitmap cells, bare or wrapped, get a span: ceil(width / image width)
        assertArrayEquals(new byte[] {4, 5, 2, 3, 1, 4, 3}, c.cellSpans[0]);
        assertNull(c.cellKinds[1]);
        assertNull(c.cells[1]);
        assertNull(c.cellSpans[1]);
        // 0x30 gives cell 0 kind 0 and cell 1 kind 3; one span, so only one of the two gets one.
        assertArrayEquals(new int[] {0x30}, c.cellKinds[2]);
        assertArrayEquals(new byte[] {2}, c.cellSpans[2]);
    }
}
