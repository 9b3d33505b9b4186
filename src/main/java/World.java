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
        // The first level after the start posts its start-up signal.
        this.startupStage = 1;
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

    public static void activateEntry(boolean on, Entry entry) {
    }

    public static void animate(int time, World rider) {
    }

    public static void applyEntry(Entry entry, Controller ctrl) {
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

    public static Entry currentEntry(World world) {
        return null;
    }

    public static void detachGauge(Gauge child, Gauge parent) {
        parent.children.removeElement(child);
    }

    public static void die(World rider) {
    }

    public static boolean dispatchCommand(int command, Menu menu) {
        return false;
    }

    public static void dropDown(World rider) {
    }

    public static void endAction(World rider) {
    }

    public static void endBoost(World world) {
    }

    public static void enterState(int state, World rider) {
    }

    public static int entryTarget(Entry entry) {
        return 0;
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

    public static boolean hasEntries(World world) {
        return false;
    }

    /** Whether a layer is of kind k: 0 bitmap, 1 text, 2 colour, 3 tiled. */
    public static boolean hasKind(byte kind, byte k) {
        return kind == k;
    }

    /** Whether a sprite has style s: 1 wraps a single child. */
    public static boolean hasStyle(byte style, byte s) {
        return style == s;
    }

    public static boolean hasWon(World world) {
        return false;
    }

    public static int heightAt(int x, Segment segment) {
        return 0;
    }

    public static void hideBoostHud(GameplayScreen screen) {
    }

    public static void hideWarning(GameplayScreen screen) {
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

    public static boolean isEntryType(int type, Entry entry) {
        return false;
    }

    public static boolean isGameOver(World world) {
        return false;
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

    public static boolean isSpecialCode(int code) {
        return false;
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

    public static boolean isTimeUp(World world) {
        return false;
    }

    public static void jump(World rider) {
    }

    public static int kindValue(int kind) {
        return 0;
    }

    public static void land(Segment segment, boolean flag1, World rider) {
    }

    public static void leaveLevel(GameplayScreen screen) {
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

    public static void openMenu(int menuId, GameplayScreen screen) {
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

    public static void refreshSlot(World world) {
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

    public static void selectSlot(int slot, World world) {
    }

    public static void setCounterVisible(boolean flag0, GameplayScreen screen) {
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

    public static void showBonusMessage(boolean flag0, GameplayScreen screen) {
    }

    public static void showBoostHud(GameplayScreen screen) {
    }

    public static void showPopup(int kind, Text title, Text detail, GameplayScreen screen) {
    }

    public static void showRetry(boolean flag0, GameplayScreen screen) {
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

    public static void startFadeOut(GameplayScreen screen) {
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

    public static void stopTimers(GameplayScreen screen) {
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
