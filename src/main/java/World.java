/**
 * The game rules. A World is both the game world (entries, columns, lanes, tracks, energy and
 * boost) and, as its player, the rider (16.16 fixed-point position, state 0 to 7, timers, score).
 */
public class World extends Engine {
    /** Respawn search directions: bit 2 forward, bit 1 backward, neither the same x. */
    public static int[] searchDirections = {0, 2, 1, 2, 1, 2, 1};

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
        if (owner != null)
            return;
        this.entries = new Entry[48];
        for (int i = 0; i < 48; i++)
            this.entries[i] = new Entry(0);
        this.columns = new Column[12];
        for (int i = 0; i < 12; i++)
            this.columns[i] = new Column();
        this.lanes = new Lane[4];
        for (int i = 0; i < 4; i++)
            this.lanes[i] = new Lane();
        this.hud = new Gauge();
        this.slot = -1;
        this.comboValue = -1;
        this.player = new World(this);
    }

    public static boolean actionExpired(int clock, World rider) {
        return false;
    }

    /** A level build begins: the game takes no input until the build is done. */
    public static void activate(GameState game) {
        game.inputLocked = true;
    }

    /** Command 87: the level goes live. Its clock runs, with the layout's gauge among its children. */
    public static void activate(GameplayScreen screen) {
        Gauge gauge = screen.controller.gauge;
        screen.world.hud.children.addElement(gauge);
        gauge.running = true;
        screen.world.hud.running = true;
    }

    /** A goal put in play (on) starts over: its count (kind) back to 0 and no part done. */
    public static void activateEntry(boolean on, Entry entry) {
        entry.active = on;
        entry.kind = 0;
        for (int i = 0; i < entry.count; i++)
            entry.parts[i].completed = false;
    }

    public static void animate(int time, World rider) {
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
        if (rider.points > entry.kind)
            entry.kind = rider.points;
        for (int i = 0; i < entry.count; i++) {
            Entry part = entry.parts[i];
            int k = part.kind;
            // the parts of an ordered goal are done one after the other
            if (entry.ordered && i > 0 && !entry.parts[i - 1].completed)
                return;
            if (part.segment != null)
                part.completed |= rider.posX >= part.segment.start && rider.posX <= part.segment.start + part.segment.length;
            else if (k == 3 || k == 4 || k == 15 || k == 23 || k == 24)
                part.completed |= entry.kind >= part.amount;
            else if (k == 11 || k == 25)
                part.completed |= rider.letterIndex == part.code;
            else
                part.completed |= isTimeUp(app.game.world);
        }
    }

    public static void applyGravity(int time, World rider) {
    }

    public static int baseHeight(Segment segment) {
        return 0;
    }

    public static boolean canDoubleJump(World rider) {
        return false;
    }

    public static boolean canStand(boolean flag0, boolean flag1, World owner) {
        return false;
    }

    public static void clearLanding(World rider) {
    }

    public static void climbOut(World rider) {
    }

    /** The chosen goal: slot of the world's group of four; none for slot -1. */
    public static Entry currentEntry(World world) {
        return world.slot < 0 ? null : world.entries[world.group * 4 + world.slot];
    }

    public static void detachGauge(Gauge child, Gauge parent) {
        parent.children.removeElement(child);
    }

    public static void die(World rider) {
    }

    /**
     * The in-game menu's commands: 90 resume, 91 retry the goal, 92 the level's goals, 93 leave
     * the level (the fade, then the progress, then the menus), 94 to 97 play goal 0 to 3 of the
     * group. Each closes the menu, and play resumes the next frame.
     */
    public static boolean dispatchCommand(int command, Menu menu) {
        GameplayScreen s = menu.screen;
        World w = s.world;
        // Back resumes the start and pause menus and leaves the others.
        if (command == 1)
            command = menu.id == 1 || menu.id == 9 ? 90 : 93;
        if (command < 90 || command > 97)
            return false;
        s.activeMenu = null;
        s.actorLayer = null;
        setVisible(false, s.menuBar);
        w.interrupted = true;
        if (command == 91)
            resetPlayer(true, true, w.player);
        if (command == 91 || command >= 94) {
            selectSlot(command == 91 ? w.slot : command - 94, w);
            refreshSlot(w);
        } else if (command == 92) {
            // no goal chosen: the level's goals (menu 0) come once the rider is at rest
            w.slot = -1;
            w.levelDone = false;
            s.pendingExit = -500;
        } else if (command == 93) {
            w.exited = true;
            s.fadeOverlay.value = 0;
            s.fadeOverlay.running = true;
        }
        return true;
    }

    public static void dropDown(World rider) {
    }

    public static void endAction(World rider) {
    }

    public static void endBoost(World world) {
    }

    public static void enterState(int state, World rider) {
    }

    /** The goal's parts done so far. */
    public static int entryTarget(Entry entry) {
        int done = 0;
        for (int i = 0; i < entry.count; i++)
            if (entry.parts[i].completed)
                done++;
        return done;
    }

    public static int facing(World rider) {
        return 0;
    }

    public static int fallDistance(World rider) {
        return 0;
    }

    public static int findSegment(int x, Segment[] segments, int count) {
        return 0;
    }

    public static int findTrack(int dirFlags, int round, World rider) {
        return 0;
    }

    /** A tile set's frames are its whole image. */
    public static int frameHeight(int frame, Bitmap tiles) {
        return tiles.imageHeight;
    }

    public static short frameWidth(int frame, Bitmap tiles) {
        return tiles.imageWidth;
    }

    public static void freeze(World rider) {
    }

    public static int getRate(Gauge gauge) {
        return 0;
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
        for (int i = 0; i < goal.count; i++)
            if (!goal.parts[i].completed)
                return false;
        return goal.count > 0;
    }

    public static int heightAt(int x, Segment segment) {
        return 0;
    }

    public static void hideBoostHud(GameplayScreen screen) {
    }

    /** The warning's gauge leaves the HUD and no warning is pending. */
    public static void hideWarning(GameplayScreen screen) {
        screen.world.hud.children.removeElement(screen.warningOverlay);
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
        return false;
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

    public static boolean isLanding(World rider) {
        return false;
    }

    public static boolean isOverGap(World rider) {
        return false;
    }

    public static boolean isPackReady(ResourceSet arg0) {
        return false;
    }

    public static boolean isPowered(World rider) {
        return false;
    }

    public static boolean isSafe(World rider, int side, Segment candidate) {
        return false;
    }

    public static boolean isSoundOn() {
        return false;
    }

    /** Codes above 100, like those kinds 8 to 10 become, are special. */
    public static boolean isSpecialCode(int code) {
        return code > 100;
    }

    public static boolean isStable(World rider) {
        return false;
    }

    public static boolean isStopped(Gauge gauge) {
        return false;
    }

    public static boolean isTimedAction(int action) {
        return false;
    }

    /** The goal's time is up when the HUD clock reaches its end; an end of 0 is no limit. */
    public static boolean isTimeUp(World world) {
        return world.hud.end > 0 && world.hud.value >= world.hud.end;
    }

    public static void jump(World rider) {
    }

    /** A type 24 goal shows its count as it is. */
    public static int kindValue(int kind) {
        return kind;
    }

    public static void land(Segment segment, boolean flag1, World rider) {
    }

    /** The level is left for the main menu, with no goal chosen. */
    public static void leaveLevel(GameplayScreen screen) {
        screen.progressOverlay.running = false;
        screen.world.slot = -1;
        changeState(menuState);
    }

    public static int letterValue(int letterIndex, int value1, World rider) {
        return 0;
    }

    public static void limitSpeed(World rider) {
    }

    /** After a build the screen is to be drawn whole, each lane icon showing its lane's label. */
    public static void markDirty(GameplayScreen screen) {
        for (int l = 0; l < 4; l++)
            setText(screen.world.lanes[l].label, screen.world.lanes[l].icon);
        screen.dirty = true;
    }

    public static int maxStep(int x, int direction, int segmentIndex, Segment[] segments, int segmentCount) {
        return 0;
    }

    public static void move(boolean flag0, GameplayScreen screen) {
    }

    public static void onMoved(int oldX, int oldY, World owner) {
    }

    public static void onRespawn(World owner) {
    }

    /** The rows each in-game menu shows, bit i for row i: 0 goals, 1 start, 5 won, 6 failed, 9 paused. */
    public static int[] menuRows = {0xF8, 0x09, 0, 0, 0, 0x0C, 0x0E, 0, 0, 0x0F};

    /**
     * Opens in-game menu menuId (57: 85 its title, 86 its panel, 95 + menuId its name) in the menu
     * bar: its rows packed from the top, the focus on the first. Menu 5, the won goal, ends the
     * level (levelDone).
     */
    public static void openMenu(int menuId, GameplayScreen screen) {
        Menu menu = new Menu();
        menu.id = menuId;
        menu.screen = screen;
        screen.activeMenu = menu;
        screen.world.levelDone |= menuId == 5;
        Control panel = (Control) getResource(86, screen.scriptFrame);
        setText((Text) getResource(95 + menuId, screen.scriptFrame), (TileMap) getResource(85, screen.scriptFrame));
        int shown = 0;
        for (int i = 0; i < panel.children.length; i++) {
            Widget row = panel.children[i];
            boolean on = (menuRows[menuId] >> i & 1) != 0;
            setVisible(on, row);
            if (on && shown == 0)
                panel.focusIndex = i;
            if (on)
                moveTo(row.posX, (short) (shown++ * 18), row);
        }
        screen.actorLayer = panel;
        setVisible(true, screen.menuBar);
    }

    /**
     * The rider starts at the start of the track's first segment, which is also its checkpoint,
     * with its clock at 0 and its first event at the given time.
     */
    public static void placePlayer(int track, int time, World rider) {
        Segment first = rider.owner.tracks[track][0];
        rider.posX = first.start;
        rider.posY = heightAt(rider.posX, first);
        rider.checkpointTrack = track;
        rider.checkpointX = rider.posX;
        rider.clock = 0;
        rider.eventTime = time;
    }

    public static void playLandSound(World owner) {
    }

    public static void playSound(int id, boolean flag1, Sound sound) {
    }

    public static void playTone(int value0, Sound sound) {
    }

    public static void postEvent(Object source, int a, int b, int event, int value, World world) {
    }

    /** A signal goes to the game as an event. */
    public static void postSignal(byte signal, GameState game) {
        fireEvent(signal, game);
    }

    public static Text prepend(byte[] chars, Text target) {
        return null;
    }

    public static void queueAction(int action, World rider) {
    }

    public static int random(short lo, short hi) {
        return 0;
    }

    public static void refreshController(Controller ctrl) {
    }

    /** The screen is drawn again whole, and is no longer dirty. */
    public static void refreshScreen(GameplayScreen screen) {
        screen.dirty = false;
        app.repaint();
    }

    /**
     * A new try at the chosen goal: nothing won, failed or retried, its start menu to come, and
     * the HUD clock at 0 running to the goal's time (its amount, in seconds).
     */
    public static void refreshSlot(World world) {
        world.levelDone = world.exited = world.retrying = world.attempted = false;
        world.entering = true;
        world.hud.value = 0;
        world.hud.end = currentEntry(world).amount * 1000;
    }

    /**
     * The controller lets go of its layout: its gauge leaves the level's clock and its scene keeps
     * only its own background and title. The sets of the scene and of the texts (48 and 1) are
     * released; what they built stays in use until the level is left.
     */
    public static void releaseController(Controller ctrl) {
        Scene scene = ctrl.scene;
        detachGauge(ctrl.gauge, app.game.world.hud);
        scene.children = scene.background == null ? null : new Widget[] {scene.background, scene.titleMap};
        releasePack(48, app.game);
        releasePack(1, app.game);
    }

    /** A reset rewinds the HUD's gauges and leaves them stopped. */
    public static void resetHud(GameplayScreen screen) {
        Gauge[] gauges = {screen.meterOverlay, screen.alarmOverlay, screen.timerOverlay, screen.fadeOverlay, screen.progressOverlay};
        for (int i = 0; i < gauges.length; i++) {
            gauges[i].running = false;
            gauges[i].value = 0;
        }
    }

    public static void resetJump(World rider) {
    }

    public static void resetMotion(World rider) {
    }

    public static void resetPlayer(boolean flag0, boolean flag1, World rider) {
    }

    public static void resetPose(World rider) {
    }

    public static void restoreHud(GameplayScreen screen) {
    }

    public static void resume(int direction, World rider) {
    }

    public static void scroll(int delta, GameplayScreen screen) {
    }

    public static int segmentEnd(Segment segment) {
        return 0;
    }

    /** Goal slot of the world's group is chosen and put in play. */
    public static void selectSlot(int slot, World world) {
        world.slot = slot;
        activateEntry(true, currentEntry(world));
    }

    /** Shows or hides the level counter. */
    public static void setCounterVisible(boolean flag0, GameplayScreen screen) {
        setVisible(flag0, screen.nextIcon);
    }

    public static void setFrame(int frame, World rider) {
    }

    public static void setInputLocked(boolean locked, GameState game) {
        game.inputLocked = locked;
    }

    /** Where the scene is drawn on the screen. */
    public static void setOffset(int x, int y, Scene scene) {
        moveTo((short) x, (short) y, scene);
    }

    public static void setRate(int rate, Gauge gauge) {
    }

    /** The screen icon is the label at entry 5 of the screen's set; null hides it. */
    public static void setScreenIcon(Text icon, GameplayScreen screen) {
        setLabel(icon, (Control) getResource(5, screen.scriptFrame));
    }

    public static void setScroll(int x, int y, Scene scene) {
        scene.scrollX = x;
        scene.scrollY = y;
    }

    public static void setStopped(boolean flag0, World rider) {
    }

    /** The rider rides the given track, on the segment under it. */
    public static void setTrack(Segment[] segments, int count, World rider) {
        rider.segments = segments;
        rider.segmentCount = count;
        rider.segmentIndex = findSegment(facing(rider), segments, count);
        rider.segment = segments[rider.segmentIndex];
    }

    /** Shows or hides the bonus bar. */
    public static void showBonusMessage(boolean flag0, GameplayScreen screen) {
        setVisible(flag0, screen.bonusBar);
    }

    public static void showBoostHud(GameplayScreen screen) {
    }

    public static void showPopup(int kind, Text title, Text detail, GameplayScreen screen) {
    }

    /** The one retry (on): the goal's clock starts again, under the retry bar; off hides the bar. */
    public static void showRetry(boolean flag0, GameplayScreen screen) {
        setVisible(flag0, screen.statusBar);
        if (flag0) {
            screen.world.hud.value = 0;
            screen.exitDelayTime = 0;
        }
    }

    public static int slopeSign(World rider) {
        return 0;
    }

    /** A stage is its world's column of the same number: its icon is the column's name. */
    public static Text stageIcon(World world) {
        return world.columns[world.stage].nameText;
    }

    public static void startBoostEffects(GameplayScreen screen) {
    }

    /** After the fade the cover shows and the progress runs (to 2000, leaveLevel). */
    public static void startFadeOut(GameplayScreen screen) {
        screen.progressOverlay.value = 0;
        screen.progressOverlay.running = true;
        setVisible(true, screen.pauseBar);
    }

    public static void startFall(World rider) {
    }

    public static void startRoll(World rider) {
    }

    public static int stepX(int time, World rider) {
        return 0;
    }

    public static int stepY(int time, World rider) {
        return 0;
    }

    public static void stopSound(Sound sound) {
    }

    /** The HUD's meter, alarm and timer gauges stop. */
    public static void stopTimers(GameplayScreen screen) {
        screen.meterOverlay.running = false;
        screen.alarmOverlay.running = false;
        screen.timerOverlay.running = false;
    }

    /** The HUD follows the world: the stage's title is its column's, and a lane shows per track. */
    public static void syncHud(GameplayScreen screen) {
        World world = screen.world;
        screen.slotHandles[world.stage] = world.columns[world.stage].titleText;
        for (int l = 0; l < 4; l++)
            setVisible(l < world.trackCount, world.lanes[l].icon);
    }

    public static void syncPosition(World rider) {
    }

    public static void tickEffect(int time, World rider) {
    }

    public static int timeForRise(int dy, World rider) {
        return 0;
    }

    public static int timeForRun(int dx, World rider) {
        return 0;
    }

    /** Nothing in the game keeps pointer input; the controller gets it next. */
    public static void trackInput(InputEvent event) {
    }

    public static int trackX(int x, World rider) {
        return 0;
    }

    public static void triggerCombo(World rider) {
    }

    public static void updateAirTime(World rider) {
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
        attach(target.scene, target.layoutSprite);
    }

}
