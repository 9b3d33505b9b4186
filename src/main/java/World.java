import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * The game rules. A World is both the game world (entries, columns, lanes, tracks, energy and
 * boost) and, as its player, the rider (16.16 fixed-point position, state 0 to 7, timers, score).
 */
public class World extends Engine {
    /**
     * Respawn search directions: bit 2 forward, bit 1 backward, neither the same x; bit 8 the track
     * before the current one, bit 16 the one after, neither (4) the current one.
     */
    public static int[] searchDirections = {4, 6, 5, 8, 16, 10, 18};

    public int accel;

    public int action;

    public int actionTime;

    public int alertTime;

    public int boostTime;

    public int checkpointTrack;

    public int checkpointX;

    public int clock;

    public int comboCount;

    public int comboValue;

    public int controlMode;

    public int currentTrack;

    public int deadline;

    public int delay;

    public int direction;

    public int effectTime;

    public int energy;

    public int eventTime;

    public int extraDelay;

    public int fallTime;

    public int frame;

    public int graceTime;

    public int gravity;

    public int group;

    public int hits;

    public int idleTime;

    public int lastHit;

    public int letterIndex;

    public int level;

    public int limit;

    public int modeTimer;

    public int multiplier;

    /** The stage-1 landing offset; nothing sets it, so it stays 0. */
    public int offset;

    public int pendingAction;

    public int pendingMessage;

    public int phase;

    public int points;

    public int posX;

    public int posY;

    public int previousIndex;

    public int recoverTime;

    public int segmentCount;

    public int segmentIndex;

    public int slot;

    public int speed;

    public int stage;

    public int startTrack;

    public int startupStage;

    public int state;

    public int streak;

    public int target;

    public int trackCount;

    public int velocityY;

    public boolean alerted;

    public boolean armed;

    public boolean attempted;

    public boolean boostActive;

    public boolean busy;

    public boolean columnsLoaded;

    public boolean entering;

    public boolean exited;

    public boolean interrupted;

    public boolean latched;

    public boolean levelDone;

    public boolean locked;

    public boolean resetPending;

    public boolean retrying;

    public boolean triggered;

    public Entry[] entries;

    public Column[] columns;

    public Lane[] lanes;

    public Gauge hud;

    public Entry pendingEntry;

    public World player;

    public World owner;

    public Segment segment;

    public Segment previousSegment;

    public Segment[] segments;

    public Segment[][] tracks;

    public int[] trackLengths;

    /** With no owner this is the world, with its entries, columns, lanes, HUD clock and rider. */
    public World(World owner) {
        this.owner = owner;
        // A new rider waits to be put on its start track by the first level build.
        this.resetPending = owner != null;
        // Only the world builds the shared tables and its rider. A rider returns here, which also
        // ends the recursion at the new World below.
        if (owner != null)
            return;
        this.entries = new Entry[48];
        // There are 48 goals, read as group * 4 + slot; for example, group 2 slot 1 is entry 9.
        for (int i = 0; i < 48; i++)
            this.entries[i] = new Entry(0);
        this.columns = new Column[12];
        for (int i = 0; i < 12; i++)
            this.columns[i] = new Column();
        this.lanes = new Lane[4];
        for (int i = 0; i < 4; i++)
            this.lanes[i] = new Lane();
        this.hud = new Gauge();
        // Slot -1 means no goal is chosen, so currentEntry returns null.
        this.slot = -1;
        this.comboValue = -1;
        // The first level after the start posts its start-up signal.
        this.startupStage = 1;
        // The rider has this world as owner, so its constructor stops early.
        this.player = new World(this);
    }

    /** Actions 10 and 11 are not timed: their actionTime holds the clock at which they run out. */
    public static boolean actionExpired(int clock, World rider) {
        // This is reached at or after actionTime, not only past it.
        return clock >= rider.actionTime;
    }

    /** A level build begins: the game takes no input until the build is done. */
    public static void activate(GameState game) {
        game.inputLocked = true;
    }

    /**
     * Command 87: the level goes live: its clock, with the layout's gauge among its children, is
     * no longer held (see Gauge), so keys are taken.
     */
    public static void activate(GameplayScreen screen) {
        Gauge gauge = screen.controller.gauge;
        // As a child of the HUD clock, the layout's gauge advances whenever the clock does, and
        // also while the clock is held.
        screen.world.hud.children.addElement(gauge);
        gauge.held = false;
        screen.world.hud.held = false;
    }

    /** A goal put in play (on) starts over: its count (kind) back to 0 and no part done. */
    public static void activateEntry(boolean on, Entry entry) {
        entry.active = on;
        entry.kind = 0;
        // This expects parts to hold at least count entries.
        for (int i = 0; i < entry.count; i++)
            entry.parts[i].completed = false;
    }

    /** Time left of the rider's powered period (tricks in a row earn it). */
    public int powerTime;

    /**
     * Advances the rider's timers by the time used: a track change, a powered period, and a trick
     * in the air, which is done (and scores) once its time has run.
     */
    public static void animate(int time, World rider) {
        // On the rider, trackCount is the track-change timer, which bottoms out at 0. On the
        // world, trackCount is the number of tracks.
        rider.trackCount = Math.max(0, rider.trackCount - time);
        if (rider.powerTime > 0)
            rider.powerTime -= time;
        // The trick timer runs only in the air. Reaching 0 scores the trick through land with done
        // set.
        if (rider.state == 2 && rider.action != 0 && (rider.actionTime -= time) <= 0)
            land(rider.segment, true, rider);
    }

    /**
     * Each frame play fills in the goal in play: its count (kind) keeps the rider's best run of
     * points; a part with an area is done once the rider is inside it, one with an amount once the
     * count reaches it, one with a trick code once the rider does that trick (letterIndex), and any
     * other part once the goal's time is up (it asks to hold out).
     */
    public static void applyEntry(Entry entry, Controller ctrl) {
        World rider = app.game.world.player;
        if (!entry.active)
            return;
        // kind only ever rises, so it keeps the best points seen while the goal is active.
        if (rider.points > entry.kind)
            entry.kind = rider.points;
        // In an ordered goal, the first part not yet done ends the whole pass, and later parts are
        // not looked at.
        for (int i = 0; i < entry.count; i++) {
            Entry part = entry.parts[i];
            int kind = part.kind;
            // the parts of an ordered goal are done one after the other
            if (entry.ordered && i > 0 && !entry.parts[i - 1].completed)
                return;
            Segment area = part.segment;
            // An area counts from start to start + length, both ends included.
            if (area != null)
                part.completed |= rider.posX >= area.start && rider.posX <= area.start + area.length;
            else if (kind == 3 || kind == 4 || kind == 15 || kind == 23 || kind == 24)
                part.completed |= entry.kind >= part.amount;
            else if (kind == 11 || kind == 25)
                part.completed |= rider.letterIndex == part.code;
            else
                part.completed |= isTimeUp(app.game.world);
        }
    }

    /**
     * Gravity is the time a fall from rest takes to drop 10 units: it pulls the vertical velocity
     * down by 2 * 10 units per gravity squared. Doubled in a boost, the same fall takes twice as
     * long, at half the speed. A powered rider floats: gravity slows its rise, but no longer
     * speeds up its fall.
     */
    public static void applyGravity(int time, World rider) {
        // The longs keep 20 * 65536 * 1000 * time from overflowing. For example, at gravity 1000
        // and time 16, velocityY drops by 20971. While powered and falling, nothing is taken off.
        if (rider.velocityY > 0 || !isPowered(rider))
            rider.velocityY -= (int) (20L * 65536 * 1000 * time / ((long) rider.gravity * rider.gravity));
    }

    /**
     * How low a wiped-out rider must come: the segment's highest ground, so a rider on its ground
     * has come down and only one still above it drops on.
     */
    public static int baseHeight(Segment segment) {
        // On an uphill segment this is the end height, and on a downhill one it is top.
        return Math.max(segment.top, heightAt(segmentEnd(segment), segment));
    }

    /** A second jump can be queued once per jump, while rising. */
    public static boolean canDoubleJump(World rider) {
        // pendingAction 3 is the queued second jump, so a rider can queue it only once while it
        // waits.
        return !rider.triggered && rider.velocityY > 0 && rider.pendingAction != 3;
    }

    /** Whether the track before (or after) the world's current one has ground at its rider's x. */
    public static boolean canStand(boolean before, boolean flag1, World owner) {
        int track = owner.currentTrack + (before ? -1 : 1);
        // The range check comes first, so tracks[track] is never read out of bounds.
        return track >= 0 && track < owner.trackCount && findSegment(facing(owner.player), owner.tracks[track], owner.trackLengths[track]) >= 0;
    }

    /** A rider that changed track in the air (busy) ends the change on touching down. */
    public static void clearLanding(World rider) {
        rider.trackCount = 0;
    }

    /** At the end of a fall into a gap the rider climbs out wiped out: it recovers, then is put back. */
    public static void climbOut(World rider) {
        enterState(6, rider);
    }

    /** The selected goal: entry group * 4 + slot, none while the slot is -1. */
    public static Entry currentEntry(World world) {
        // This needs group to be 0 to 11 while slot is set, so that the index stays below 48.
        return world.slot < 0 ? null : world.entries[world.group * 4 + world.slot];
    }

    public static void detachGauge(Gauge child, Gauge parent) {
        parent.children.removeElement(child);
    }

    /** A fall that ends off a gap: the rider is down a while (state 3) and loses its combo. */
    public static void die(World rider) {
        rider.state = 3;
        rider.speed = 0;
        rider.comboCount = 0;
        rider.streak = 0;
    }

    /**
     * The in-game menu's commands: 90 resume, 91 retry the goal, 92 the level's goals, 93 leave
     * the level, 94 to 97 play goal 0 to 3 of the group; each closes the menu. A goal played
     * (again) interrupts play: the fade runs and startFadeOut starts the level again; leaving runs
     * the fade, then the progress, then leaveLevel.
     */
    public static boolean dispatchCommand(int command, Menu menu) {
        GameplayScreen s = menu.screen;
        World w = s.world;
        // Back resumes the start and pause menus and leaves the others.
        if (command == 1)
            command = menu.id == 1 || menu.id == 9 ? 90 : 93;
        // Command 1 has already been mapped by this point, so Back is handled like 90 or 93.
        if (command < 90 || command > 97)
            return false;
        // Every command taken from here on closes the menu.
        s.activeMenu = null;
        s.panel = null;
        setVisible(false, s.menuPanel);
        if (command == 91 || command >= 94) {
            // 91 replays the current slot, and 94 to 97 select slots 0 to 3.
            selectSlot(command == 91 ? w.slot : command - 94, w);
            activateEntry(true, currentEntry(w));
            refreshSlot(w);
            w.interrupted = true;
        } else if (command == 92) {
            // no goal chosen: the level's goals (menu 0) come once the rider is at rest
            w.slot = -1;
            w.levelDone = false;
            s.pendingExit = -500;
        } else if (command == 93) {
            w.exited = true;
            // The fade runs up from 0. startFadeOut then starts the progress because exited is
            // set.
            s.fadeOverlay.value = 0;
            s.fadeOverlay.held = false;
        }
        return true;
    }

    /** Landing on a ramp over a gap: the rider drops onto the ramp, its fall speed spent. */
    public static void dropDown(World rider) {
        rider.velocityY = 0;
    }

    public static void endAction(World rider) {
        rider.action = 0;
    }

    /** Undoes a running boost: the HUD clock and the rider's speeds run at full rate again. */
    public static void endBoost(World world) {
        if (!world.boostActive)
            return;
        world.boostActive = false;
        // Doubling undoes the halving of a boost; for example, 32768 becomes 65536.
        setRate(getRate(world.hud) * 2, world.hud);
        World rider = world.player;
        rider.speed *= 2;
        rider.velocityY *= 2;
        rider.accel /= 2;
        rider.actionTime /= 2;
        // boostActive is already false here, so resetMotion puts gravity back to 1000.
        resetMotion(rider);
    }

    /**
     * A wiped-out rider (5, or 6 from rolling or over a gap) loses its trick, slides on at its
     * speed while above its ground, and recovers.
     */
    public static void enterState(int state, World rider) {
        rider.state = state;
        rider.action = 0;
        rider.recoverTime = 0;
    }

    /** The goal's parts done so far. */
    public static int entryTarget(Entry entry) {
        int done = 0;
        for (int i = 0; i < entry.count; i++)
            if (entry.parts[i].completed)
                done++;
        return done;
    }

    /** The x the rider looks from along its track: its own (tracks share the world's x). */
    public static int facing(World rider) {
        return rider.posX;
    }

    /** How deep the rider falls into a gap: from where it lands to its bottom, spanY below its top. */
    public static int fallDistance(World rider) {
        Segment s = rider.segment;
        return heightAt(rider.posX, s) - (s.top - s.spanY);
    }

    /** The one of the first count segments (laid end to end) that holds x, or -1 off the track. */
    public static int findSegment(int x, Segment[] segments, int count) {
        // Segments must be sorted by start. The search takes the last segment starting at or
        // before x. For example, with [0, 10] and [20, 30], x 15 gives -1 and x 10 gives 0.
        for (int i = count - 1; i >= 0; i--)
            if (x >= segments[i].start)
                return x <= segmentEnd(segments[i]) ? i : -1;
        return -1;
    }

    /**
     * The track a respawn search looks at: the current one, or with bit 8 the one before it and
     * with bit 16 the one after; -1 if there is none.
     */
    public static int findTrack(int dirFlags, int round, World rider) {
        // Bit 8 wins if both 8 and 16 are set.
        int track = rider.owner.currentTrack + ((dirFlags & 8) != 0 ? -1 : (dirFlags & 16) != 0 ? 1 : 0);
        return track >= 0 && track < rider.owner.trackCount ? track : -1;
    }

    /** A tile set's frames are its whole image. */
    public static int frameHeight(int frame, Bitmap tiles) {
        return tiles.imageHeight;
    }

    public static short frameWidth(int frame, Bitmap tiles) {
        return tiles.imageWidth;
    }

    /** The rider stops where it is, dropping any trick. */
    public static void freeze(World rider) {
        rider.speed = 0;
        rider.velocityY = 0;
        rider.action = 0;
    }

    public static int getRate(Gauge gauge) {
        return gauge.rate;
    }

    /** The entries are parsed once, giving each its parts. */
    public static boolean hasEntries(World world) {
        return world.entries[0].parts != null;
    }

    /** Whether a layer is of kind k: 0 bitmap, 1 text, 2 colour, 3 tiled. */
    public static boolean hasKind(byte kind, byte k) {
        return kind == k;
    }

    /** Whether a sprite has style s: 1 wraps a single child. */
    public static boolean hasStyle(byte style, byte s) {
        return style == s;
    }

    /** The goal is won when all its parts are done. */
    public static boolean hasWon(World world) {
        Entry goal = currentEntry(world);
        // A goal with no parts is never won. A goal must be selected, because currentEntry is null
        // while the slot is -1.
        return goal.count > 0 && entryTarget(goal) == goal.count;
    }

    /**
     * The ground's height at x: a straight slope from top, rising spanY over its length. A gap
     * (0x30) is level with its top, where a rider falls in; its spanY is its depth.
     */
    public static int heightAt(int x, Segment segment) {
        // A flat or gap segment returns top at once, which also keeps a zero length out of the
        // division below.
        if (segment.length == 0 || (segment.flags & 0x30) != 0)
            return segment.top;
        // For example, top 0, spanY 65536 and length 131072 give 32768 at x = start + 65536.
        return segment.top + (int) ((long) (x - segment.start) * segment.spanY / segment.length);
    }

    /** The boost HUD goes and the meter runs back down to 0. */
    public static void hideBoostHud(GameplayScreen screen) {
        setVisible(false, screen.statusBar);
        setRate(-65536, screen.meterOverlay);
        screen.meterOverlay.held = false;
    }

    /** The warning (a popup in the goal icon) goes, its gauge off the HUD, and none is pending. */
    public static void hideWarning(GameplayScreen screen) {
        screen.world.hud.children.removeElement(screen.warningOverlay);
        setVisible(false, screen.goalIcon);
        screen.pendingIndex = -1;
    }

    /**
     * A piece of track, or a goal's area (track false): it starts at (startX, startY) and spans
     * spanX across, its length, and spanY up. tag and value are the track's lane and -1, an area's
     * goal count and time limit, or a part's lane and variant.
     */
    public static void initSegment(int flags, int startX, int startY, int spanX, int spanY, boolean track, int tag, int value, Segment target) {
        target.flags = flags;
        target.start = startX;
        target.top = startY;
        target.length = spanX;
        target.spanY = spanY;
        target.tag = tag;
        target.value = value;
    }

    public static boolean isAirborne(World rider) {
        return rider.state == 2;
    }

    /** A goal is of each type one of its parts has as kind. */
    public static boolean isEntryType(int type, Entry entry) {
        for (int i = 0; i < entry.count; i++)
            if (entry.parts[i].kind == type)
                return true;
        return false;
    }

    /** Play is over once the goal is won (levelDone) or failed or left (exited). */
    public static boolean isGameOver(World world) {
        return world.levelDone || world.exited;
    }

    /** Coming down within one unit of the ground: too late to start a trick. */
    public static boolean isLanding(World rider) {
        // 65536 is one unit in 16.16.
        return rider.velocityY < 0 && rider.posY - heightAt(rider.posX, rider.segment) < 65536;
    }

    /**
     * The ground under the rider is a gap it climbs out of (0x20); a fall into a gap of 0x10 alone
     * ends in death, unless the rider jumps out while falling.
     */
    public static boolean isOverGap(World rider) {
        return (rider.segment.flags & 0x20) != 0;
    }

    public static boolean isPowered(World rider) {
        return rider.powerTime > 0;
    }

    /**
     * A segment a rider can be put back on: plain ground (no gap, ramp or slide) with room for
     * 131072 ahead and 32768 behind, less the allowance that grows with each search round.
     */
    public static boolean isSafe(World rider, int side, Segment candidate) {
        // The mask 0x1bf0 rejects gaps, ramps and slides. 163840 is 131072 ahead plus 32768
        // behind, and side lowers the length the segment needs.
        return (candidate.flags & 0x1bf0) == 0 && candidate.length + side >= 163840;
    }

    /** Sound is on while the first option has its first value. */
    public static boolean isSoundOn() {
        // Any other value of firstOption turns sound off.
        return app.game.engine.firstOption == 0;
    }

    /**
     * Code 1 is special: stage 1, whose landings the rules treat apart, where a powered rider
     * hangs in the air, and goals of code 1, whose time-up is acted on at once.
     */
    public static boolean isSpecialCode(int code) {
        return code == 1;
    }

    /** On the ground and in control: riding, rolling or waiting to go on. */
    public static boolean isStable(World rider) {
        return rider.state < 2 || rider.state == 7;
    }

    /** A held gauge is stopped (see Gauge). */
    public static boolean isStopped(Gauge gauge) {
        return gauge.held;
    }

    /** Tricks (6, and 12 while spinning) run on a timer; one still running on the ground fells the rider. */
    public static boolean isTimedAction(int action) {
        return action == 6 || action == 12;
    }

    /**
     * The goal's time (its amount, in seconds; 0 for none) is up when the rider's clock, 0 at each
     * start of the level, reaches it.
     */
    public static boolean isTimeUp(World world) {
        // amount is in seconds and the clock is in thousandths, so 60 becomes 60000. This needs a
        // selected goal.
        int limit = currentEntry(world).amount * 1000;
        return limit > 0 && world.player.clock >= limit;
    }

    /** Speeds in 16.16 units per 1000 time units; gravity is a time (see applyGravity). */
    public static final int RUN = 4 << 16, JUMP = 10 << 16, GRAVITY = 1000;

    /** The rider leaves the ground (at half speed in a boost); an idle rider is idle no more. */
    public static void jump(World rider) {
        rider.state = 2;
        // JUMP is 10 << 16, which is 10 units per 1000 time units; a boost halves it to 5.
        rider.velocityY = JUMP / (rider.owner.boostActive ? 2 : 1);
        if (rider.phase == 0)
            rider.phase = 1;
    }

    /** A type 24 goal shows its count as it is. */
    public static int kindValue(int kind) {
        return kind;
    }

    /**
     * A trick is done: its points (250 for the spinning trick 12, else 100) go to the points and
     * multiplier the HUD shows and to the combo, half of them to the world's energy (up to 500),
     * and every fifth trick in a row raises the rider's level and powers it for 3000: floating (see
     * applyGravity), it touches down without landing, so gaps and ramps don't stop it, and lands
     * once the power ends.
     */
    public static void land(Segment segment, boolean done, World rider) {
        // The value is read before the action is cleared, because clearing it would turn 250 into
        // 100.
        int value = rider.action == 12 ? 250 : 100;
        rider.action = 0;
        if (!done)
            return;
        rider.points += value;
        rider.multiplier++;
        rider.slot++;
        rider.comboCount++;
        rider.comboValue += value;
        rider.letterIndex = 0;
        rider.eventTime = rider.clock + 1000;
        // Energy gains half the trick's value, up to 500: 100 adds 50, and 250 adds 125.
        rider.owner.energy = Math.min(500, rider.owner.energy + value / 2);
        // The 5th, 10th, 15th and so on trick in a row each power the rider for 3000.
        if (++rider.streak % 5 == 0) {
            rider.level++;
            rider.powerTime = 3000;
        }
    }

    /** The level is left for the main menu, with no goal chosen. */
    public static void leaveLevel(GameplayScreen screen) {
        screen.progressOverlay.held = true;
        screen.world.slot = -1;
        changeState(menuScreen);
    }

    /** A combo letter counts while the combo has that many tricks: then it is worth the combo's value plus base. */
    public static int letterValue(int letterIndex, int base, World rider) {
        // An index of 0 always counts, because comboCount is never below 0.
        return letterIndex > rider.comboCount ? 0 : base + rider.comboValue;
    }

    /** At the end of its track the rider stops. */
    public static void limitSpeed(World rider) {
        rider.speed = 0;
    }

    /** After a build the screen is to be drawn whole, each lane icon showing its lane's label. */
    public static void markDirty(GameplayScreen screen) {
        for (int l = 0; l < 4; l++)
            setText(screen.world.lanes[l].label, screen.world.lanes[l].icon);
        screen.dirty = true;
    }

    /** How far the rider may go from x in direction before running off the end of its track. */
    public static int maxStep(int x, int direction, int segmentIndex, Segment[] segments, int segmentCount) {
        // Going back, the limit is the first segment's start; going forward, it is the last
        // segment's end. A rider already past the limit may go 0.
        int end = direction < 0 ? segments[0].start : segmentEnd(segments[segmentCount - 1]);
        return Math.max(0, (end - x) * direction);
    }

    /**
     * Keys 1 and 2: the rider steps to the track before (or after) its own when that one has ground
     * at its x; the change takes 300 time units (ended by touching down if made in the air).
     */
    public static void move(boolean before, GameplayScreen screen) {
        World rider = screen.player;
        World world = rider.owner;
        int track = world.currentTrack + (before ? -1 : 1);
        // A rider that is down, falling or recovering (state 3 or above) cannot change track.
        if (rider.state > 2 || track < 0 || track >= world.trackCount)
            return;
        // Tracks share x, so the rider's own x is looked up on the other track.
        int index = findSegment(facing(rider), world.tracks[track], world.trackLengths[track]);
        if (index < 0)
            return;
        world.currentTrack = track;
        rider.previousIndex = rider.segmentIndex;
        rider.previousSegment = rider.segment;
        // setTrack needs the index found above to be 0 or more.
        setTrack(world.tracks[track], world.trackLengths[track], rider);
        rider.trackCount = 300;
        // A change made in the air stays busy until clearLanding ends it on touchdown.
        rider.busy = rider.state == 2;
        syncPosition(rider);
    }

    /** A rider riding on a safe segment leaves its checkpoint there. */
    public static void onMoved(int oldX, int oldY, World owner) {
        World rider = owner.player;
        if (rider.state == 0 && isSafe(rider, 0, rider.segment)) {
            rider.checkpointTrack = owner.currentTrack;
            rider.checkpointX = rider.posX;
        }
    }

    public static void onRespawn(World owner) {
        playSound(2, false, app.game.sound);
    }

    /** The rows each in-game menu shows, bit i row i: 0 goals, 1 start, 5 won, 6 failed, 9 paused. */
    public static int[] menuRows = {0xF8, 0x81, 0, 0, 0, 0x84, 0x86, 0, 0, 0x87};

    /**
     * Opens in-game menu menuId (57: 73 the menu, 85 its title, 86 its panel, 95 + menuId its
     * name): its rows packed from the top, the focus on the first; the level's commands go to it.
     * Menu 5, the won goal, ends the level (levelDone).
     */
    public static void openMenu(int menuId, GameplayScreen screen) {
        Menu menu = new Menu();
        menu.id = menuId;
        menu.screen = screen;
        screen.activeMenu = menu;
        screen.world.levelDone |= menuId == 5;
        Control panel = (Control) getResource(86, screen.resources);
        setText((Text) getResource(95 + menuId, screen.resources),
                (TileMap) getResource(85, screen.resources));
        int shown = 0;
        for (int i = 0; i < panel.children.length; i++) {
            Widget row = panel.children[i];
            // Row i shows when bit i of the menu's mask is set. Menu 1's mask 0x81 shows rows 0
            // and 7, and places them at y 0 and 18.
            boolean on = (menuRows[menuId] >> i & 1) != 0;
            setVisible(on, row);
            if (on && shown == 0)
                panel.focusIndex = i;
            // Shown rows are packed 18 apart, so the third one shown sits at y 36.
            if (on)
                moveTo(row.posX, (short) (shown++ * 18), row);
        }
        screen.panel = panel;
        setVisible(true, screen.menuPanel);
    }

    /**
     * The rider starts at the start of the track's first segment, which is also its checkpoint,
     * on its world's stage, with its clock at 0 and no message pending (nothing sets one). It
     * stands idle, facing forward, until a key starts it or, once idle for idleTime, it jumps off
     * by itself.
     */
    public static void placePlayer(int track, int idleTime, World rider) {
        Segment first = rider.owner.tracks[track][0];
        rider.posX = first.start;
        rider.posY = heightAt(rider.posX, first);
        rider.checkpointTrack = track;
        rider.checkpointX = rider.posX;
        rider.stage = rider.owner.stage;
        rider.clock = 0;
        rider.idleTime = idleTime;
        rider.pendingMessage = -1;
        rider.direction = 1;
        // State 0, phase 0, and speed and vertical velocity both 0, which leaves the rider
        // standing idle.
        rider.state = rider.phase = rider.speed = rider.velocityY = 0;
        resetMotion(rider);
    }

    public static void playLandSound(World owner) {
        playSound(1, false, app.game.sound);
    }

    /** Sound id as two short notes (higher for higher ids) on the phone's tone player, if sound is on. */
    public static void playSound(int id, boolean loop, Sound sound) {
        if (!isSoundOn())
            return;
        // The old player is closed first, so only one player is ever kept in sound.current.
        stopSound(sound);
        try {
            Player player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            player.realize();
            // This is a tone sequence of two notes four semitones apart; for example, id 2 plays
            // 66 and then 70.
            byte[] notes = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, (byte) (64 + id), 4, (byte) (68 + id), 4};
            ((ToneControl) player.getControl("ToneControl")).setSequence(notes);
            // A loop count of -1 repeats until the player is stopped.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            // If anything above throws, nothing plays and current stays null, as stopSound left
            // it.
            sound.current = player;
        } catch (Exception e) {
        }
    }

    /** A 200 time-unit tone at the note at or below frequency (from 440 up), if sound is on. */
    public static void playTone(int frequency, Sound sound) {
        if (!isSoundOn())
            return;
        // Note 69 is 440 per second; each semitone up multiplies by about 89 / 84.
        int note = 69;
        // For example, 500 gives note 71 (steps 466 and 493 fit, 522 does not). Anything below 466
        // gives 69.
        for (int f = 440; f * 89 / 84 <= frequency; f = f * 89 / 84)
            note++;
        try {
            // The tone lasts 200 milliseconds at volume 80 of 100.
            Manager.playTone(note, 200, 80);
        } catch (Exception e) {
        }
    }

    /** An event (20 a boost starts, 21 it ends) goes to the current screen. */
    public static void postEvent(Object source, int a, int b, int event, int value, World world) {
        sendEvent(null, event, value, app.game.current);
    }

    /** A signal goes to the game as an event. */
    public static void postSignal(byte signal, GameState game) {
        fireEvent(signal, game);
    }

    /** A new text of chars followed by target's text; target (often a shared label) is kept as it is. */
    public static Text prepend(byte[] chars, Text target) {
        Text text = new Text();
        append(chars, text);
        append(target.chars, text);
        return text;
    }

    /** A trick starts when none runs; it takes 400 (twice that in a boost) and must end before landing. */
    public static void queueAction(int action, World rider) {
        // A running trick is never replaced. target counts each trick that starts.
        if (rider.action != 0)
            return;
        rider.action = action;
        // The doubling matches endBoost, which halves actionTime when the boost ends.
        rider.actionTime = 400 * (rider.owner.boostActive ? 2 : 1);
        rider.target++;
    }

    public static Random rolls = new Random();

    /** A random number from lo to hi, both included. */
    public static int random(short lo, short hi) {
        // hi must be at least lo, or nextInt throws; for example, 3 and 5 give 3, 4 or 5.
        return lo + rolls.nextInt(hi - lo + 1);
    }

    /** While the meter ramps the level's scene is redrawn. */
    public static void refreshController(Controller ctrl) {
        invalidate(ctrl.scene);
    }

    /** The screen is drawn again whole, and is no longer dirty. */
    public static void refreshScreen(GameplayScreen screen) {
        screen.dirty = false;
        app.repaint();
    }

    /** A new try at the goal: nothing won, failed, retried or interrupted, and its start menu to come. */
    public static void refreshSlot(World world) {
        world.levelDone = world.exited = world.retrying = world.attempted = world.interrupted = false;
        world.entering = true;
    }

    /**
     * The controller lets go of its layout: its gauge leaves the level's clock and its scene keeps
     * only its own background and title. The sets of the scene and of the texts (48 and 1) are
     * released; what they built stays in use until the level is left.
     */
    public static void releaseController(Controller ctrl) {
        Scene scene = ctrl.scene;
        detachGauge(ctrl.gauge, app.game.world.hud);
        // A scene with no background ends up with no children at all.
        scene.children = scene.background == null ? null : new Widget[] {scene.background, scene.titleMap};
        releasePack(48, app.game);
        releasePack(1, app.game);
    }

    /** A reset rewinds the HUD's gauges and leaves them held. */
    public static void resetHud(GameplayScreen screen) {
        Gauge[] gauges = {screen.meterOverlay, screen.alarmOverlay, screen.timerOverlay, screen.fadeOverlay, screen.progressOverlay};
        for (int i = 0; i < gauges.length; i++) {
            gauges[i].held = true;
            gauges[i].value = 0;
        }
    }

    /** The second jump's spin is over. */
    public static void resetJump(World rider) {
        rider.triggered = false;
        rider.latched = false;
    }

    /** The rider's gravity back to normal (doubled while a boost runs). */
    public static void resetMotion(World rider) {
        // A doubled gravity makes the same fall take twice as long (see applyGravity).
        rider.gravity = GRAVITY * (rider.owner.boostActive ? 2 : 1);
    }

    /** Clears the rider's score (score) and stops it with no trick going (motion). */
    public static void resetPlayer(boolean score, boolean motion, World rider) {
        if (score) {
            rider.points = 0;
            rider.multiplier = 0;
            rider.comboCount = 0;
            rider.comboValue = 0;
            rider.letterIndex = 0;
            rider.streak = 0;
        }
        if (motion) {
            freeze(rider);
            rider.pendingAction = 0;
            rider.trackCount = 0;
        }
    }

    /** Upright on the ground: no vertical speed, first frame. */
    public static void resetPose(World rider) {
        rider.velocityY = 0;
        rider.frame = 0;
    }

    /** After a boost the exit bar is back and the meter rests, ready to run up again. */
    public static void restoreHud(GameplayScreen screen) {
        setVisible(true, screen.exitBar);
        setRate(65536, screen.meterOverlay);
        screen.meterOverlay.held = true;
    }

    /** A waiting rider sets off again in direction. */
    public static void resume(int direction, World rider) {
        rider.direction = direction;
        rider.state = 0;
        setStopped(false, rider);
    }

    /** Keys 3 and 4 scroll the level's view up or down by 16. */
    public static void scroll(int delta, GameplayScreen screen) {
        Scene scene = screen.controller.scene;
        setScroll(scene.scrollX, scene.scrollY + delta * 16, scene);
    }

    public static int segmentEnd(Segment segment) {
        return segment.start + segment.length;
    }

    /** Goal slot of the world's group is selected. */
    public static void selectSlot(int slot, World world) {
        world.slot = slot;
    }

    /** Shows or hides the level counter. */
    public static void setCounterVisible(boolean visible, GameplayScreen screen) {
        setVisible(visible, screen.levelIcon);
    }

    public static void setFrame(int frame, World rider) {
        rider.frame = frame;
    }

    public static void setInputLocked(boolean locked, GameState game) {
        game.inputLocked = locked;
    }

    /** Where the scene is drawn on the screen. */
    public static void setOffset(int x, int y, Scene scene) {
        moveTo((short) x, (short) y, scene);
    }

    public static void setRate(int rate, Gauge gauge) {
        gauge.rate = rate;
    }

    /** The screen icon is the label at entry 5 of the screen's set; null hides it. */
    public static void setScreenIcon(Text icon, GameplayScreen screen) {
        setLabel(icon, (Control) getResource(5, screen.resources));
    }

    public static void setScroll(int x, int y, Scene scene) {
        scene.scrollX = x;
        scene.scrollY = y;
    }

    /** A stopped rider stands; otherwise it rides at running speed (half in a boost) and is no longer idle. */
    public static void setStopped(boolean stopped, World rider) {
        // RUN is 4 << 16, which is 4 units per 1000 time units, or 2 in a boost.
        rider.speed = stopped ? 0 : RUN / (rider.owner.boostActive ? 2 : 1);
        if (rider.phase == 0)
            rider.phase = 1;
    }

    /** The rider rides the given track, on the segment under it. */
    public static void setTrack(Segment[] segments, int count, World rider) {
        rider.segments = segments;
        rider.segmentCount = count;
        rider.segmentIndex = findSegment(facing(rider), segments, count);
        // x must lie on the track, because an index of -1 would throw here.
        rider.segment = segments[rider.segmentIndex];
    }

    /** Shows or hides the bonus bar. */
    public static void showBonusMessage(boolean visible, GameplayScreen screen) {
        setVisible(visible, screen.bonusBar);
    }

    public static void showBoostHud(GameplayScreen screen) {
        setVisible(true, screen.statusBar);
    }

    /**
     * Shows a popup (0 a score rank, 2 a goal's hint): title and detail in the goal icon, for as
     * long as the warning overlay takes to reach 2100 (then hideWarning hides it).
     */
    public static void showPopup(int kind, Text title, Text detail, GameplayScreen screen) {
        Text text = new Text(title);
        if (detail != null) {
            append(screen.spaceLabel.chars, text);
            append(detail.chars, text);
        }
        setText(text, screen.goalIcon);
        setVisible(true, screen.goalIcon);
        if (screen.warningOverlay == null) {
            screen.warningOverlay = new Gauge();
            // The end is set only when the gauge is first made, and later popups reuse it.
            screen.warningOverlay.end = 2100;
        }
        screen.warningOverlay.value = 0;
        screen.warningOverlay.held = false;
        screen.pendingIndex = kind;
    }

    /**
     * The one retry (on): its message (57: 114) shows and the goal's clock and delay start again
     * (the level restarts after the fade); off, the message line goes.
     */
    public static void showRetry(boolean visible, GameplayScreen screen) {
        if (visible) {
            setText((Text) getResource(114, screen.resources), screen.messageIcon);
            screen.messageTimer = 500;
            screen.player.clock = 0;
            screen.exitDelayTime = 0;
        }
        setVisible(visible, screen.messageIcon);
    }

    /** Which side of its ground the rider is: 1 above it (still dropping), 0 on it, -1 below. */
    public static int slopeSign(World rider) {
        int above = rider.posY - heightAt(rider.posX, rider.segment);
        return above > 0 ? 1 : above < 0 ? -1 : 0;
    }

    /** A stage is its world's column of the same number: its icon is the column's name. */
    public static Text stageIcon(World world) {
        return world.columns[world.stage].nameText;
    }

    /** The boost timer runs from 0. */
    public static void startBoostEffects(GameplayScreen screen) {
        Gauge timer = screen.timerOverlay;
        timer.value = 0;
        timer.held = false;
        // A zero-time advance moves nothing, but it runs the end check and reaches any children at
        // once.
        timer.advance(0, 0);
    }

    /**
     * Halfway through the fade: leaving (exited), the progress runs (to 2000, leaveLevel);
     * otherwise the fade stops there and the level starts again (a reset).
     */
    public static void startFadeOut(GameplayScreen screen) {
        if (screen.world.exited) {
            screen.progressOverlay.value = 0;
            screen.progressOverlay.held = false;
        } else {
            // The fade is held halfway, and the reset runs on the rider's next build.
            screen.fadeOverlay.held = true;
            screen.player.resetPending = true;
        }
    }

    /** The rider drops into the gap it landed on, for its fallTime (state 4), keeping its speed. */
    public static void startFall(World rider) {
        rider.state = 4;
    }

    public static void startRoll(World rider) {
        rider.state = 1;
        rider.phase = 2;
    }

    public static int stepX(int time, World rider) {
        // For example, at RUN (262144) and time 50 the step is 13107, which is 0.2 units, signed
        // by direction.
        return (int) ((long) rider.speed * time / 1000) * rider.direction;
    }

    public static int stepY(int time, World rider) {
        return (int) ((long) rider.velocityY * time / 1000);
    }

    public static void stopSound(Sound sound) {
        if (sound.current != null)
            sound.current.close();
        sound.current = null;
    }

    /** The HUD's meter, alarm and timer gauges stop (are held). */
    public static void stopTimers(GameplayScreen screen) {
        screen.meterOverlay.held = true;
        screen.alarmOverlay.held = true;
        screen.timerOverlay.held = true;
    }

    /** The HUD follows the world: the stage's title is its column's, and a lane shows per track. */
    public static void syncHud(GameplayScreen screen) {
        World world = screen.world;
        screen.stageTitles[world.stage] = world.columns[world.stage].titleText;
        for (int l = 0; l < 4; l++)
            setVisible(l < world.trackCount, world.lanes[l].icon);
    }

    /**
     * The rider's segment follows its x. On the ground the rider follows the ground, rolls only on
     * ramps (0x1c0), and falls into a gap (0x30).
     */
    public static void syncPosition(World rider) {
        // An x between segments keeps the old segment.
        int index = findSegment(rider.posX, rider.segments, rider.segmentCount);
        if (index >= 0 && index != rider.segmentIndex) {
            rider.previousIndex = rider.segmentIndex;
            rider.previousSegment = rider.segment;
            rider.segmentIndex = index;
            rider.segment = rider.segments[index];
        }
        // From state 2 on, the rider is airborne, down or falling, and no longer follows the
        // ground.
        if (rider.state > 1)
            return;
        // The gap test comes before the height is set, so the rider is not pinned to the gap's top
        // and gravity takes it in.
        if ((rider.segment.flags & 0x30) != 0) {
            rider.state = 2;
            return;
        }
        // On a ramp a rolling rider keeps state 1.
        if ((rider.segment.flags & 0x1c0) == 0)
            rider.state = 0;
        rider.posY = heightAt(rider.posX, rider.segment);
    }

    public static void tickEffect(int time, World rider) {
        rider.effectTime = Math.max(0, rider.effectTime - time);
    }

    /** The time the vertical velocity takes to go dy (a drop where the code asks), rounded up. */
    public static int timeForRise(int dy, World rider) {
        return rider.velocityY == 0 ? 0 : (int) (((long) dy * 1000 + rider.velocityY + 1) / rider.velocityY);
    }

    public static int timeForRun(int dx, World rider) {
        // For example, at RUN, 65536 (one unit) takes 250 time units. A stopped rider gives 0.
        return rider.speed == 0 ? 0 : (int) ((long) dx * 1000 / rider.speed);
    }

    /** Nothing in the game keeps pointer input; the controller gets it next. */
    public static void trackInput(InputEvent event) {
    }

    /** Tracks share the world's x, so any x is already a track x. */
    public static int trackX(int x, World rider) {
        return x;
    }

    /**
     * A combo ends on the ground in two steps: first its letter (one per trick, up to 16) is set
     * for the HUD for 500 time units, then the combo is cleared.
     */
    public static void triggerCombo(World rider) {
        if (rider.letterIndex == 0) {
            // The letter index is capped at 16, so 20 tricks show letter 16. It shows until 500
            // past the clock.
            rider.letterIndex = Math.min(rider.comboCount, 16);
            rider.eventTime = rider.clock + 500;
        } else {
            rider.comboCount = 0;
            rider.comboValue = 0;
            rider.letterIndex = 0;
        }
    }

    /** A queued second jump (pending action 3) takes off: the rider spins (triggered) till it lands (latched). */
    public static void updateAirTime(World rider) {
        if (rider.pendingAction != 3)
            return;
        rider.pendingAction = 0;
        // The second jump sets the velocity afresh rather than adding to what is left.
        rider.velocityY = JUMP / (rider.owner.boostActive ? 2 : 1);
        rider.triggered = true;
        rider.latched = true;
    }

    /** The screen's box is where its level shows: its controller's scene. */
    public static void setBounds(short x, short y, short w, short h, GameplayScreen target) {
        setBounds(x, y, w, h, target.controller.scene);
    }

    public static void setBounds(short x, short y, short w, short h, Widget target) {
        moveTo(x, y, target);
        resize(w, h, target);
    }

    /** The controller's cells show in the box: its layout sprite goes there, drawn with its scene. */
    public static void setBounds(short x, short y, short w, short h, Controller target) {
        setBounds(x, y, w, h, target.layoutSprite);
        // The layout sprite is boxed first, then attached to the scene.
        attach(target.scene, target.layoutSprite);
    }

}
