/**
 * Runs the in-level gameplay screen over the shared game world and its rider. initState binds HUD
 * widgets from resource sets and, while the world has none yet, parses column and entry records
 * out of loadedData, which loadFrame fills beforehand. Each updateState clamps the frame time,
 * rebuilds tracks and the controller layout while a rider reset is pending, steps the rider's
 * state machine, runs boost, energy and overlay gauges, checks win and time-up, and rotates a
 * status message. handleKey maps keys to moves, jumps, boost and menus. While activeMenu is
 * non-null, most input and per-frame logic stand aside.
 */
public final class GameplayScreen extends LevelScreen {
    /**
     * Last move key (1 or 2) accepted by handleKey. updateState repeats that move each frame while
     * the rider is idle, until onPause sets it back to 0.
     */
    public int pendingKey;
    /**
     * Minus one keeps the warning overlay from advancing in updateState. Any other value lets it
     * run until it reaches 2100.
     */
    public int pendingIndex;
    public boolean dirty;
    /**
     * Milliseconds until the next visibility toggle of levelIcon during a level blink.
     */
    public int levelBlinkTimer;
    /**
     * Set by the constructor and whenever the rider has a reset pending. While true, updateState
     * rebuilds the tracks, scene and controller layout, then clears it.
     */
    public boolean needsRefresh;
    /**
     * Frame count at which a delayed time-up may go ahead. Zero means not yet armed, and it
     * returns to zero only on the retry exit path.
     */
    public int exitDelayTime;
    /**
     * Non-null while a menu is open. Then onTick, handleKey and onPause do nothing, updateState
     * skips most of its work, and handleCommand lets the menu decide the result.
     */
    public Menu activeMenu;
    public boolean started;
    public Controller controller;
    public World world;
    /**
     * The world's rider, taken from world.player in the constructor; it shares the World type with
     * world.
     */
    public World player;
    public TileMap messageIcon;
    public TileMap levelIcon;
    public Text progressLabel;
    public Text xLabel;
    public Text goalLabel;
    public Text areaLabel;
    /**
     * Screen icon texts indexed by viewMode; initState fills entries 0 to 4 from resources and
     * item texts.
     */
    public Text[] iconTexts = new Text[6];
    /**
     * Rank titles 0 to 5 are chosen by the multiplier rank in updateState; entry 6 is appended
     * after the multiplier in the rank popup.
     */
    public Text[] rankTexts = new Text[7];
    public Text spaceLabel;
    public Text targetText;
    public Text countLabel;
    public Sprite exitBar;
    public Sprite bonusBar;
    public Sprite energyBar;
    public Sprite topBar;
    public Sprite statusBar;
    public Sprite menuPanel;
    public TileMap scoreSprite;
    public Gauge meterOverlay;
    public Gauge alarmOverlay;
    public Gauge timerOverlay;
    public Gauge fadeOverlay;
    public Gauge progressOverlay;
    public TileMap goalIcon;
    public Gauge warningOverlay;
    /**
     * values[0] is the least multiplier that can earn a rank, and values 0 to 5 are the rank
     * thresholds, searched from the top down.
     */
    public DataBlock scoreTable;
    /**
     * Index into iconTexts of the icon now shown. It starts at 5 and changes only when updateState
     * derives a different mode.
     */
    public int viewMode;
    /**
     * Level last written to levelIcon. A mismatch with player.level starts a blink.
     */
    public int currentLevel;
    /**
     * Remaining visibility toggles of levelIcon. A new level is not picked up until this reaches
     * zero.
     */
    public int levelBlinkCount;
    /**
     * Milliseconds left before the status message rotates to its next content; each new message
     * sets it to 500.
     */
    public int messageTimer;
    public int bonusTimer;
    /**
     * Remaining toggles of the target text on messageIcon. While this is above zero, the normal
     * message rotation is suspended.
     */
    public int bonusRounds;
    /**
     * True from the start of a target-text blink until its last toggle. Clearing it lets the blink
     * start again if the rider is still powered.
     */
    public boolean bonusActive;
    /**
     * Limits the power-up tone to the first powered frame; any unpowered frame clears it.
     */
    public boolean bonusSoundPlayed;
    public int extraCounter;
    public int spareCounter;
    public boolean hasFocus;
    public Text multiplierLabel;
    /**
     * A negative value is a countdown that rises by delta each frame while no slot is selected.
     * The player reset and menu 0 wait until it reaches zero or above.
     */
    public int pendingExit;
    /**
     * Resource set 23, loaded by loadFrame only while the world has no entries. initState reads
     * column data (1, 2) and entry data (0) from it.
     */
    public ResourceSet loadedData;

    /**
     * Sends command 4 only while no menu is open. Command 4 is not 87 and no menu takes it, so it
     * falls through to the base handler.
     */
    public final void onTick() {
        if (activeMenu == null) {
            handleCommand(4);
        }
    }

    @Override
    public final void initState() {
        // The base class state is set up first. Widgets are then bound by resource index from
        // resources and from text set 1.
        super.initState();
        // With the default viewMode of 5 this passes null on the first call, since slot 5 of
        // iconTexts is left empty.
        World.setScreenIcon(iconTexts[viewMode], this);
        World.setBounds(root.posX, root.posY, root.width, root.height, this);
        messageIcon = (TileMap) World.getResource(53, resources);
        levelIcon = (TileMap) World.getResource(54, resources);
        xLabel = (Text) World.getResource(55, resources);
        scoreSprite = (TileMap) World.getResource(4, resources);
        energyBar = (Sprite) World.getResource(56, resources);
        exitBar = (Sprite) World.getResource(49, resources);
        meterOverlay = (Gauge) World.getResource(46, resources);
        alarmOverlay = (Gauge) World.getResource(47, resources);
        timerOverlay = (Gauge) World.getResource(48, resources);
        bonusBar = (Sprite) World.getResource(50, resources);
        fadeOverlay = (Gauge) World.getResource(51, resources);
        progressOverlay = (Gauge) World.getResource(52, resources);
        // Taking the level here keeps updateState from blinking levelIcon for the level the screen
        // opened on.
        currentLevel = player.level;
        World.setText(new Text(currentLevel), levelIcon);
        // Text set 1 supplies the item, target, rank, lane and column texts read below.
        ResourceSet texts = World.loadResources(1, true, game);
        // Resources 230 to 246 fill the 17 item texts, and 247 is the target text. Icon
        // texts 3 and 4 reuse item texts 6 and 13.
        for (int i = 0; i < 17; i++) {
            itemTexts[i] = (Text) World.getResource(230 + i, texts);
        }
        targetText = (Text) World.getResource(247, texts);
        // Icon texts 0 to 2 come from screen resources 8 to 10.
        for (int j = 0; j < 3; j++) {
            iconTexts[j] = (Text) World.getResource(8 + j, resources);
        }
        iconTexts[3] = itemTexts[6];
        iconTexts[4] = itemTexts[13];
        progressLabel = (Text) World.getResource(63, resources);
        countLabel = (Text) World.getResource(64, resources);
        goalLabel = (Text) World.getResource(61, resources);
        areaLabel = (Text) World.getResource(62, resources);
        // Arrow icons of the controller: resource 82 on the left and 81 on the right. updateState
        // hides both when it handles an interruption.
        controller.leftIcon = (TileMap) World.getResource(82, resources);
        controller.rightIcon = (TileMap) World.getResource(81, resources);
        menuPanel = (Sprite) World.getResource(73, resources);
        statusBar = (Sprite) World.getResource(74, resources);
        // Both panels start hidden.
        World.setVisible(false, menuPanel);
        World.setVisible(false, statusBar);
        scoreTable = (DataBlock) World.getResource(65, resources);
        // Rank texts come from text resources 260 to 266.
        for (int k = 0; k < 7; k++) {
            rankTexts[k] = (Text) World.getResource(260 + k, texts);
        }
        topBar = (Sprite) World.getResource(83, resources);
        goalIcon = (TileMap) World.getResource(84, resources);
        // Each of the four lanes takes label 12 + l from the text set and icon 42 + l from the
        // screen resources.
        for (int l = 0; l < 4; l++) {
            Lane lane = world.lanes[l];
            lane.label = (Text) World.getResource(12 + l, texts);
            lane.icon = (TileMap) World.getResource(42 + l, resources);
        }
        // Column data is parsed once per world, and columnsLoaded makes later initState calls skip
        // it. For column 11, the four tile, data and extra texts start at slots 61, 110 and 159.
        // Title, name, info and hint are 175, 188, 201 and 214.
        if (!world.columnsLoaded) {
            DataBlock dataBlock = (DataBlock) World.getResource(1, loadedData);
            DataBlock modeData = (DataBlock) World.getResource(2, loadedData);
            int pos = 0;
            for (int col = 0; col < 12; col++) {
                Column column = world.columns[col];
                column.value = dataBlock.values[col];
                int tileSlot = 17 + col * 4;
                int dataSlot = 66 + col * 4;
                int extraSlot = 115 + col * 4;
                for (int k = 0; k < 4; k++) {
                    column.tileTexts[k] = (Text) World.getResource(tileSlot + k, texts);
                    column.dataTexts[k] = (Text) World.getResource(dataSlot + k, texts);
                    column.extraTexts[k] = (Text) World.getResource(extraSlot + k, texts);
                }
                int next = col + 1;
                column.titleText = (Text) World.getResource(163 + next, texts);
                column.nameText = (Text) World.getResource(176 + next, texts);
                column.infoText = (Text) World.getResource(189 + next, texts);
                column.hintText = (Text) World.getResource(202 + next, texts);
                // modeData keeps its own cursor: one value per column, plus one parameter after
                // each mode 4. Values 2, 4, 7, 3 give column 0 mode 2, column 1 mode 4 with
                // parameter 7, and column 2 mode 3.
                int mode = modeData.values[pos++];
                // mode 4 carries one extra parameter
                if (mode == 4) {
                    column.modeParam = modeData.values[pos++];
                }
                column.mode = mode;
            }
            world.columnsLoaded = true;
        }
        // Entries are parsed only while the world has none, so a second initState keeps the parsed
        // entries and their state.
        if (!World.hasEntries(world)) {
            DataBlock entryData = (DataBlock) World.getResource(0, loadedData);
            int pos = 0;
            // Each entry record is read in strict order: count, code, amount, marked flag, then
            // one variable-length block per part, an optional ordered flag and one trailing value.
            // Every read advances pos, so adding, dropping or reordering any read shifts every
            // later entry.
            for (int i = 0; i < 48; i++) {
                // A one-part entry whose part has kind 3 takes seven values: count, code, amount,
                // flag, kind, part amount and the trailing skip. Kind 3 also clears ordered, so no
                // ordered flag is read.
                Entry entry = world.entries[i];
                entry.count = entryData.values[pos++];
                entry.code = entryData.values[pos++];
                entry.amount = entryData.values[pos++];
                entry.marked = entryData.values[pos++] != 0;
                // The count comes straight from the data and sizes the parts array; each part is a
                // fresh Entry(1) before its fields are read.
                entry.parts = new Entry[entry.count];
                for (int k = 0; k < entry.count; k++) {
                    entry.parts[k] = new Entry(1);
                }
                for (int l = 0; l < entry.count; l++) {
                    Entry sub = entry.parts[l];
                    // Kinds 8, 10 and 9 read no code; they are folded into kind 11 with codes 101,
                    // 103 and 102. Kinds 11, 6, 17, 23, 24 and 25 read an explicit code.
                    sub.kind = entryData.values[pos++];
                    if (sub.kind == 8) {
                        sub.kind = 11;
                        sub.code = 101;
                    } else if (sub.kind == 10) {
                        sub.kind = 11;
                        sub.code = 103;
                    } else if (sub.kind == 9) {
                        sub.kind = 11;
                        sub.code = 102;
                    } else if (sub.kind == 11 || sub.kind == 6 || sub.kind == 17 || sub.kind == 23 || sub.kind == 24 || sub.kind == 25) {
                        sub.code = entryData.values[pos++];
                    }
                    // Kinds 6, 7 and 17 carry a segment: goals, then a time limit for 6 and 7
                    // only, then start and span on both axes. Kind 7 reads six values here, and
                    // kind 17 reads five with a time limit of 0.
                    if (sub.kind == 6 || sub.kind == 7 || sub.kind == 17) {
                        int goals = entryData.values[pos++];
                        int timeLimit = 0;
                        if (sub.kind == 6 || sub.kind == 7) {
                            timeLimit = entryData.values[pos++];
                        }
                        int startX = entryData.values[pos++];
                        int startY = entryData.values[pos++];
                        int spanX = entryData.values[pos++];
                        int spanY = entryData.values[pos++];
                        sub.segment = new Segment();
                        World.initSegment(1, startX, startY, spanX, spanY, false, goals, timeLimit, sub.segment);
                    }
                    // Kinds 3, 4, 15, 23 and 24 read a part amount.
                    if (sub.kind == 3 || sub.kind == 4 || sub.kind == 15 || sub.kind == 23 || sub.kind == 24) {
                        sub.amount = entryData.values[pos++];
                    }
                    // Kinds 6, 7 and 17 then read a sub-segment count followed by a lane and a
                    // variant for each sub-segment, so a count of 2 reads five values. A count of
                    // zero creates no array.
                    if (sub.kind == 6 || sub.kind == 7 || sub.kind == 17) {
                        sub.count = entryData.values[pos++];
                        if (sub.count > 0) {
                            sub.segments = new Segment[sub.count];
                            for (int k = 0; k < sub.count; k++) {
                                sub.segments[k] = new Segment();
                            }
                            for (int k = 0; k < sub.count; k++) {
                                int partLane = entryData.values[pos++];
                                int partVariant = entryData.values[pos++];
                                World.initSegment(1, 0, 0, 0, 0, false, partLane, partVariant, sub.segments[k]);
                            }
                        }
                    }
                    // Any part of these kinds clears the entry's ordered flag. That flag decides
                    // below whether an ordered value is present in the data.
                    if (sub.kind == 3 || sub.kind == 4 || sub.kind == 6 || sub.kind == 7 || sub.kind == 13 || sub.kind == 17 || sub.kind == 23 || sub.kind == 24 || sub.kind == 25) {
                        entry.ordered = false;
                    }
                }
                // The ordered value is present only for multi-part entries whose parts all allow
                // ordering. A single-part entry is forced unordered and reads nothing here.
                if (entry.ordered) {
                    if (entry.count > 1) {
                        entry.ordered = entryData.values[pos++] != 0;
                    } else {
                        entry.ordered = false;
                    }
                }
                // each entry record ends with one value that is skipped
                pos++;
            }
            // Once every entry is read, active entries of type 6 are switched on with true.
            for (int i = 0; i < 48; i++) {
                Entry entry = world.entries[i];
                if (entry.active && World.isEntryType(6, entry)) {
                    World.activateEntry(true, entry);
                }
            }
            // A slot of -1 means no entry is selected. Otherwise the selected entry is at index
            // group * 4 + slot, so group 2 slot 1 is entry 9. The entry is activated only if it is
            // active, but the slot is selected and refreshed either way.
            if (world.slot != -1) {
                Entry entry = world.entries[world.group * 4 + world.slot];
                if (entry.active) {
                    if (World.isEntryType(6, entry)) {
                        World.activateEntry(true, entry);
                    } else if (World.isEntryType(7, entry)) {
                        World.activateEntry(false, entry);
                    }
                }
                World.selectSlot(world.slot, world);
                World.refreshSlot(world);
            }
            // ResourceSet 23 is released and its reference dropped once the entries are parsed, so a
            // later initState will not parse it again.
            World.releasePack(23, game);
            loadedData = null;
        }
        // A pending world reset is used up here once: the warning is hidden and the HUD reset.
        if (world.resetPending) {
            world.resetPending = false;
            World.hideWarning(this);
            World.resetHud(this);
        }
        // A boost still running when the screen is set up again gets its HUD and effects shown
        // again.
        if (world.boostActive) {
            World.showBoostHud(this);
            World.startBoostEffects(this);
        }
    }

    @Override
    public final void updateState(int frameCount, int delta) {
        // Capping delta at 250 bounds how far timers and the rider advance in one call; a 900 ms
        // stall moves the game by only 250.
        if (delta > 250) {
            delta = 250;
        }
        // Startup stage 1 moves to 2 and posts signal 7, and nothing else runs that frame.
        if (world.startupStage == 1) {
            world.startupStage = 2;
            World.postSignal((byte) 7, game);
            return;
        }
        // Normal path: the rider is not resetting and the controller router is built. Input is
        // unlocked, but an open menu ends the frame here, before the rider and gauges are stepped.
        if (!player.resetPending && controller.router != null) {
            game.inputLocked = false;
            if (activeMenu != null) {
                return;
            }
            World.syncHud(this);
            // With no slot selected, pendingExit counts up by delta. From -500 at delta 250, the
            // first two frames return and the third goes on once the rider is stable. It then
            // resets the rider and opens menu 0, with the deadline as pending action.
            if (!world.levelDone) {
                if (world.slot < 0) {
                    world.entering = false;
                    World.setScreenIcon(null, this);
                    hudLayer.offset = 0;
                    if (pendingExit < 0) {
                        pendingExit += delta;
                        return;
                    }
                    if (!World.isStable(player)) {
                        return;
                    }
                    pendingExit = 0;
                    World.resetPlayer(true, true, player);
                    world.pendingAction = world.deadline;
                    World.openMenu(0, this);
                } else if (world.entering && !world.locked) {
                    world.entering = false;
                    World.openMenu(1, this);
                }
            }
        }
        // Rebuild path, run while the rider has a reset pending or no router exists. needsRefresh
        // limits the heavy rebuild to one pass per reset.
        if (player.resetPending || controller.router == null) {
            if (needsRefresh) {
                World.activate(World.app.game);
                // handleCommand clears repeatKey again when it receives command 87.
                repeatKey = 87;
                Controller ctrl = controller;
                GameState game = World.app.game;
                World stageWorld = game.world;
                // The old router and sprites are dropped first, so the controller is not ready
                // until the new router is created at the end of this block.
                ctrl.router = null;
                ctrl.frameSprite = null;
                ctrl.layoutSprite = null;
                // Pack 86 is not released here; any other previous layout pack is released
                // together with its controller.
                if (ctrl.packId != 86) {
                    World.releaseController(ctrl);
                    World.releasePack(ctrl.packId, game);
                }
                // Stage 2 gives scene pack 9 and layout pack 61, which keeps 51, so pack 50 is
                // released. Stage 0 gives 59, keeps 50 and releases 51. Layout packs above 72 map
                // to 87, which also releases 50.
                int scenePackId = stageWorld.stage + 7;
                ctrl.packId = stageWorld.stage + 59;
                int keptPack;
                switch (ctrl.packId) {
                    case 59:
                    case 60:
                    case 62:
                    case 63:
                        keptPack = 50;
                        break;
                    case 61:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                        keptPack = 51;
                        break;
                    default:
                        keptPack = 87;
                        break;
                }
                int otherPack;
                if (keptPack == 50) {
                    otherPack = 51;
                } else {
                    otherPack = 50;
                }
                World.releasePack(otherPack, game);
                ResourceSet sceneData = World.loadResources(scenePackId, false, game);
                World trackWorld = World.app.game.world;
                DataBlock config = (DataBlock) World.getResource(1, sceneData);
                // The rider's segment references are cleared before the track arrays are replaced;
                // setTrack below gives it the new current track.
                if (trackWorld.player != null) {
                    World rider = trackWorld.player;
                    rider.segments = null;
                    rider.segmentCount = 0;
                    rider.segmentIndex = 0;
                    rider.previousIndex = 0;
                    rider.segment = null;
                    rider.previousSegment = null;
                }
                if (trackWorld.tracks != null) {
                    for (int t = 0; t < trackWorld.trackCount; t++) {
                        trackWorld.tracks[t] = null;
                    }
                }
                trackWorld.tracks = null;
                trackWorld.trackLengths = null;
                // config holds the lane count, then for each lane the segment total, the count of
                // shift-only items and the start position, then its items. After all lanes come
                // the start track and the event time. Segment slots are sized by the total, so a
                // lane's non-0x400 items must match it.
                int pos = 1;
                int laneCount = config.values[0];
                trackWorld.trackCount = laneCount;
                trackWorld.trackLengths = new int[laneCount];
                trackWorld.tracks = new Segment[laneCount][];
                for (int lane = 0; lane < laneCount; lane++) {
                    int segmentTotal = config.values[pos];
                    trackWorld.trackLengths[lane] = segmentTotal;
                    trackWorld.tracks[lane] = new Segment[segmentTotal];
                    int itemCount = segmentTotal + config.values[pos + 1];
                    int segIdx = 0;
                    int start = config.values[pos + 2];
                    pos += 3;
                    // offset restarts at 744 for each lane, and only 0x400 items raise it. Every
                    // segment takes the current offset as its Y position.
                    int offset = 744;
                    for (int iter = 0; iter < itemCount; iter++) {
                        // Each item's flags decide how many span values follow it and whether
                        // fixed or derived spans replace them.
                        int flags = config.values[pos++];
                        int spanY = 0;
                        int spanX = 0;
                        // Any bit of 0xc02, 0x1180 or 0xc reads one value for both spans.
                        // Otherwise 0x40 reads two, and with none of these bits no value is read.
                        if ((flags & 0xc02) == 0 && (flags & 0x1180) == 0 && (flags & 0xc) == 0) {
                            if ((flags & 0x40) != 0) {
                                spanX = config.values[pos++];
                                spanY = config.values[pos++];
                            }
                        } else {
                            spanY = spanX = config.values[pos++];
                        }
                        // The branches below override what was read. Flags 0x4 with value 65536
                        // give spanY 23844, that is 65536 * 23844 >> 16. Flags 0x80 with the same
                        // value give 37838. The long cast keeps products like 65536 * 37838 from
                        // overflowing int.
                        if ((flags & 0x200) != 0) {
                            spanY = 26810;
                            spanX = 17873;
                        } else if ((flags & 0x30) != 0) {
                            spanY = 101283;
                            spanX = 110220;
                        } else if ((flags & 0x1000) != 0) {
                            spanY = 0;
                        } else if ((flags & 0x802) != 0) {
                            spanY = 0;
                        } else if ((flags & 0xc) != 0) {
                            spanY = (int) ((long) spanX * 23844 >> 16);
                        } else if ((flags & 0x40) == 0) {
                            if ((flags & 0x180) != 0) {
                                spanY = (int) ((long) spanX * 37838 >> 16);
                            } else if ((flags & 0x400) != 0) {
                                spanX = 0;
                            }
                        }
                        // 0x400 items only shift the following segments
                        if ((flags & 0x400) != 0) {
                            offset += spanY;
                        } else {
                            // Within a lane, each segment starts where the previous one ends,
                            // since start grows by the length of each segment created.
                            trackWorld.tracks[lane][segIdx] = new Segment();
                            World.initSegment(flags, start, offset, spanX, spanY, true, lane, -1, trackWorld.tracks[lane][segIdx]);
                            start += trackWorld.tracks[lane][segIdx].length;
                            segIdx++;
                        }
                    }
                }
                // Start track and event time are applied only on a rider reset, with 18350 added
                // to the stored time. Otherwise the current track stays as it was.
                if (trackWorld.player.resetPending) {
                    trackWorld.startTrack = config.values[pos];
                    trackWorld.eventTime = config.values[pos + 1] + 18350;
                    trackWorld.currentTrack = trackWorld.startTrack;
                    World.placePlayer(trackWorld.currentTrack, trackWorld.eventTime, trackWorld.player);
                }
                World.setTrack(trackWorld.tracks[trackWorld.currentTrack], trackWorld.trackLengths[trackWorld.currentTrack], trackWorld.player);
                // Clearing the reset flag here, together with the router set below, ends the
                // rebuild condition.
                trackWorld.player.resetPending = false;
                int theme = (Integer) World.getResource(0, sceneData);
                ctrl.scene.theme = theme;
                // Scene widgets are built once. Later rebuilds find a background already there and
                // only reset scroll and theme.
                if (ctrl.scene.background == null) {
                    Scene scene = ctrl.scene;
                    scene.pack = World.loadResources(48, false, World.app.game);
                    scene.background = (Sprite) World.getResource(0, scene.pack);
                    Widget background = scene.background;
                    World.setBounds(background.posX, background.posY, background.width, background.height, scene);
                    World.attach(scene, background);
                    scene.titleMap = (TileMap) World.getResource(8, scene.pack);
                    World.attach(scene, scene.titleMap);
                    scene.gauge = (Gauge) World.getResource(1, scene.pack);
                    // Six choosers, each over tile set resource 2 to 7, feed emitters 9 to 14. All
                    // emitters start at rate 7 with count and phase zero.
                    for (int k = 0; k < 6; k++) {
                        Bitmap tileSet = (Bitmap) World.getResource(2 + k, scene.pack);
                        scene.choosers[k] = new Chooser(scene, tileSet);
                        scene.emitters[k] = (Emitter) World.getResource(9 + k, scene.pack);
                        Emitter emitter = scene.emitters[k];
                        emitter.source = scene.choosers[k];
                        emitter.rate = 7;
                        emitter.count = 0;
                        emitter.phase = 0;
                    }
                    // Path tables are resources 15 to 55.
                    for (int k = 0; k < 41; k++) {
                        scene.paths[k] = (short[]) World.getResource(15 + k, scene.pack);
                    }
                    scene.centerX = (short) (scene.width / 2);
                    World.setScroll(0, 0, scene);
                    World.setOffset(0, 0, scene);
                }
                World.setScroll(0, 0, ctrl.scene);
                // In the layout data, values[0] is the group count and each following value is one
                // group's cell count. Kinds pack four bits per cell, so a group of 9 cells needs
                // (36 + 31) >> 5 = 2 ints. An empty group gets null arrays.
                DataBlock layout = (DataBlock) World.getResource(2, sceneData);
                int layoutPos = 1;
                short groupCount = (short) layout.values[0];
                ctrl.groupCount = groupCount;
                ctrl.groupSizes = new short[groupCount];
                ctrl.cellKinds = new int[groupCount][];
                ctrl.cells = new Widget[groupCount][];
                ctrl.cellSpans = new byte[groupCount][];
                for (int group = 0; group < ctrl.groupCount; group++) {
                    short size = (short) layout.values[layoutPos++];
                    ctrl.groupSizes[group] = size;
                    if (size > 0) {
                        ctrl.cellKinds[group] = new int[size * 4 + 31 >> 5];
                        ctrl.cells[group] = new Widget[size];
                    } else {
                        ctrl.cellKinds[group] = null;
                        ctrl.cells[group] = null;
                    }
                }
                // The scene pack is released once config and layout have been read; neither is
                // used after this point.
                World.releasePack(scenePackId, game);
                // Cells come from the children of sprite 0 of the layout pack, and the frame
                // sprite is resource 3 of pack 57.
                ResourceSet layoutPack = World.loadResources(ctrl.packId, false, game);
                Sprite layoutSprite = (Sprite) World.getResource(0, layoutPack);
                ctrl.gauge = (Gauge) World.getResource(1, layoutPack);
                ctrl.enabled = true;
                ctrl.step = 1;
                ctrl.layoutSprite = layoutSprite;
                Sprite frameSprite = (Sprite) World.getResource(3, World.loadResources(57, false, game));
                ctrl.frameSprite = frameSprite;
                // cellIndex runs across all groups, so with sizes 3 and 2, group 0 takes children
                // 0 to 2 and group 1 takes children 3 and 4.
                int cellIndex = 0;
                for (int group = 0; group < ctrl.groupCount; group++) {
                    short size = ctrl.groupSizes[group];
                    short spanCount = 0;
                    for (int cell = 0; cell < size; cell++) {
                        Widget item = World.childAt(cellIndex++, ctrl.layoutSprite);
                        int kind = 0;
                        // Layer type 2 gives kind 0. Type 3 gives 4 when both sides are whole
                        // multiples of the frame size, else 6. Type 0 gives 1 or 3 by the same
                        // test against the track image. A style-1 sprite gives 5 or 2 by its first
                        // child. Cells matched by the last three cases add to spanCount.
                        if (item instanceof TileMap && World.hasKind(((TileMap) item).layerType, (byte) 2)) {
                            kind = 0;
                        } else if (item instanceof TileMap && World.hasKind(((TileMap) item).layerType, (byte) 3)) {
                            TileMap map = (TileMap) item;
                            Bitmap tiles = map.image;
                            if (map.width % World.frameWidth(0, tiles) == 0 && map.height % World.frameHeight(0, tiles) == 0) {
                                kind = 4;
                            } else {
                                kind = 6;
                            }
                            spanCount++;
                        } else if (item instanceof TileMap && World.hasKind(((TileMap) item).layerType, (byte) 0)) {
                            TileMap map = (TileMap) item;
                            if (map.width % map.track.imageWidth == 0 && map.height % map.track.imageHeight == 0) {
                                kind = 1;
                            } else {
                                kind = 3;
                            }
                            spanCount++;
                        } else if (item instanceof Sprite && World.hasStyle(((Sprite) item).style, (byte) 1)) {
                            Widget inner = World.childAt(0, (Sprite) item);
                            if (inner instanceof TileMap && World.hasKind(((TileMap) inner).layerType, (byte) 3)) {
                                kind = 5;
                            } else if (inner instanceof TileMap && World.hasKind(((TileMap) inner).layerType, (byte) 0)) {
                                kind = 2;
                            }
                            spanCount++;
                        }
                        // cell kinds are packed as 4-bit values, eight per int
                        int[] kinds = ctrl.cellKinds[group];
                        // Cell 10 lands in word 1 at shift 8, in bits 8 to 11. The old nibble is
                        // cleared before the new kind is OR-ed in, and every kind used here fits
                        // in four bits.
                        int word = cell >> 3;
                        int shift = (cell & 7) << 2;
                        kinds[word] = ~(15 << shift) & kinds[word];
                        kinds[word] = kind << shift | kinds[word];
                        ctrl.cells[group][cell] = item;
                    }
                    if (spanCount > 0) {
                        ctrl.cellSpans[group] = new byte[spanCount];
                    } else {
                        ctrl.cellSpans[group] = null;
                    }
                    short spanIndex = 0;
                    // A second pass stores one frame count per tile map of layer type 0 or 3,
                    // unwrapping a style-1 sprite to its first child.
                    for (int cell = 0; cell < size; cell++) {
                        Widget item = ctrl.cells[group][cell];
                        if (item instanceof Sprite && World.hasStyle(((Sprite) item).style, (byte) 1)) {
                            item = World.childAt(0, (Sprite) item);
                        }
                        if (item instanceof TileMap && (World.hasKind(((TileMap) item).layerType, (byte) 0)
                                || World.hasKind(((TileMap) item).layerType, (byte) 3))) {
                            TileMap map = (TileMap) item;
                            short frameWidth;
                            if (item instanceof TileMap && World.hasKind(((TileMap) item).layerType, (byte) 3)) {
                                frameWidth = World.frameWidth(0, map.image);
                            } else {
                                frameWidth = map.track.imageWidth;
                            }
                            short mapWidth = map.width;
                            // Frame counts round up: width 100 with frame width 32 gives 3, and
                            // since 96 falls short of 100, the count becomes 4.
                            int frames = mapWidth / frameWidth;
                            if (frames * frameWidth < mapWidth) {
                                frames++;
                            }
                            byte[] spans = ctrl.cellSpans[group];
                            spans[spanIndex++] = (byte) frames;
                        }
                    }
                }
                // The router is created last. Once it is non-null, updateState's normal path and
                // handleEvent treat the controller as ready.
                ctrl.router = new Router(ctrl.scene, ctrl.frameSprite, ctrl.layoutSprite);
                World.setBounds(frameSprite.posX, frameSprite.posY, frameSprite.width, frameSprite.height, ctrl);
                // All 48 entries are applied to the rebuilt controller.
                for (int k = 0; k < 48; k++) {
                    World.applyEntry(world.entries[k], controller);
                }
                // A combo value other than -1, with no menu open, refreshes the screen and shows
                // the stage icon.
                if (world.comboValue != -1) {
                    if (activeMenu == null) {
                        repeatKey = 0;
                        world.entering = false;
                        hasFocus = false;
                        World.refreshScreen(this);
                        World.setScreenIcon(World.stageIcon(world), this);
                    }
                }
                World.markDirty(this);
                // Input stays locked while the world is latched.
                if (!game.world.latched) {
                    World.setInputLocked(false, game);
                }
                // Clearing needsRefresh stops a second rebuild until updateState sees another
                // reset.
                needsRefresh = false;
                World.syncHud(this);
            }
            // With a menu open after the level is done, the screen is refreshed every frame.
            if (activeMenu != null && world.levelDone) {
                World.refreshScreen(this);
            }
            if (activeMenu == null) {
                world.hud.held = false;
            }
        }
        // Boost state, and whether energy was at least 250, are taken before the simulation. Later
        // code uses them to detect a boost ending and energy rising past 250 within this frame.
        boolean wasBoosting = world.boostActive;
        boolean energyHalf = world.energy >= 250;
        // The rider is stepped only while the game is not over and the world is not busy.
        if (!World.isGameOver(world) && !world.busy) {
            World rider = world.player;
            int remaining = delta;
            // Each state case spends part or all of remaining and leaves the rest. A state change
            // part-way through lets the new state use the rest of the same delta. The loop stops
            // once the rider has a reset pending.
            while (remaining > 0 && !rider.resetPending) {
                switch (rider.state) {
                    case 0:
                    case 1: {
                        int step = remaining;
                        // A start delay is used up first: delay 100 with 250 left becomes -150,
                        // and the 150 overrun is moved on the next pass.
                        if (rider.delay > 0) {
                            rider.delay -= step;
                            if (rider.delay >= 0) {
                                remaining = 0;
                                break;
                            }
                            remaining = -rider.delay;
                            break;
                        }
                        // A step longer than the room left on the current segments is cut to the
                        // time needed to run exactly that room, and speed is limited.
                        int dx = World.stepX(remaining, rider);
                        int maxDx = World.maxStep(World.facing(rider), rider.direction, rider.segmentIndex, rider.segments, rider.segmentCount);
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dx > maxDx) {
                            remaining = World.timeForRun(maxDx, rider);
                            World.limitSpeed(rider);
                        }
                        // In phase 0, idle time counts down, and a jump starts at zero unless the
                        // rider was interrupted.
                        if (rider.phase == 0) {
                            rider.idleTime -= remaining;
                            if (rider.idleTime <= 0 && !rider.interrupted) {
                                World.jump(rider);
                            }
                        }
                        if (rider.effectTime != 0) {
                            World.tickEffect(remaining, rider);
                        }
                        // When a timed action expires, the overrun is taken back off remaining:
                        // remaining 200 with actionTime 50 leaves actionTime -150 and remaining
                        // 50. State 1 then goes to 6 and other states to 5. Actions 10 and 11
                        // instead end by the clock.
                        int action = rider.action;
                        if (action != 11 && action != 10) {
                            if (World.isTimedAction(rider.action)) {
                                rider.actionTime -= remaining;
                                if (rider.actionTime <= 0) {
                                    remaining -= -rider.actionTime;
                                    if (rider.state == 1) {
                                        World.enterState(6, rider);
                                    } else {
                                        World.enterState(5, rider);
                                    }
                                }
                            }
                        } else if (World.actionExpired(rider.clock, rider)) {
                            World.endAction(rider);
                        }
                        int oldX = rider.posX;
                        int oldY = rider.posY;
                        rider.posX = oldX + World.stepX(remaining, rider);
                        rider.posY = oldY + World.stepY(remaining, rider);
                        World.syncPosition(rider);
                        World.onMoved(oldX, oldY, rider.owner);
                        rider.clock += remaining;
                        if (rider.modeTimer > 0) {
                            rider.modeTimer -= remaining;
                        }
                        World.animate(remaining, rider);
                        // Here remaining holds the time used, so step minus it is what the next
                        // pass gets: 250 with 50 used leaves 200.
                        remaining = step - remaining;
                        break;
                    }
                    // Airborne: gravity acts over the time used, and gap is the ground height
                    // under the rider minus its height. A triggered rider lands higher, by its own
                    // offset in stage 1 and by 9175 otherwise.
                    case 2: {
                        int step = remaining;
                        int used = remaining;
                        int dx = World.stepX(remaining, rider);
                        int maxDx = World.maxStep(World.facing(rider), rider.direction, rider.segmentIndex, rider.segments, rider.segmentCount);
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dx > maxDx) {
                            used = World.timeForRun(maxDx, rider);
                            World.limitSpeed(rider);
                        }
                        World.applyGravity(used, rider);
                        int dy = World.stepY(used, rider);
                        int moveY = dy;
                        int gap = World.heightAt(rider.posX, rider.segment) - rider.posY;
                        int landGap = gap;
                        if (rider.triggered) {
                            if (rider.stage == 1) {
                                landGap = gap - rider.offset;
                            } else {
                                landGap = gap - 9175;
                            }
                        }
                        // Landing happens when the rider is falling and the step would pass
                        // landGap. A negative gap shortens used to the time of that drop, and
                        // moveY snaps the rider onto the landing height.
                        if (rider.velocityY < 0 && dy < landGap) {
                            if (landGap < 0) {
                                used = World.timeForRise(landGap, rider);
                            }
                            moveY = landGap;
                            rider.clock += used;
                            World.updateAirTime(rider);
                            if (rider.action == 9 || rider.action == 16) {
                                World.land(rider.segment, true, rider);
                            }
                            // A plain landing with the target reached and no power picks the next
                            // state from the segment flags. 0x30 starts a timed fall, 0x1c0 a
                            // roll, 0x1a00 state 5, and anything else state 0 in phase 2 with
                            // modeTimer 417.
                            if (rider.action == 0 && rider.slot >= rider.target) {
                                if (!World.isPowered(rider)) {
                                    if (rider.busy) {
                                        World.clearLanding(rider);
                                        rider.busy = false;
                                    }
                                    if (rider.latched) {
                                        rider.triggered = false;
                                        World.resetJump(rider);
                                    }
                                    if ((rider.segment.flags & 0x30) != 0) {
                                        if (rider.stage == 1) {
                                            // Fall time scales the fall distance by 466 or 583
                                            // over 65536, so a distance of 65536 gives 466 in
                                            // stage 1 and 583 otherwise. A zero result is raised
                                            // to 1.
                                            rider.fallTime = World.fallDistance(rider) * 466 >> 16;
                                        } else {
                                            rider.fallTime = World.fallDistance(rider) * 583 >> 16;
                                        }
                                        if (rider.fallTime == 0) {
                                            rider.fallTime = 1;
                                        }
                                        World.startFall(rider);
                                    } else if ((rider.segment.flags & 0x1c0) != 0) {
                                        if (World.isOverGap(rider)) {
                                            World.dropDown(rider);
                                        }
                                        World.playLandSound(rider.owner);
                                        World.startRoll(rider);
                                    } else if ((rider.segment.flags & 0x1a00) != 0) {
                                        World.enterState(5, rider);
                                    } else {
                                        rider.modeTimer = 417;
                                        rider.phase = 2;
                                        rider.state = 0;
                                        rider.frame = 0;
                                        if (rider.pendingAction == 1) {
                                            World.queueAction(rider.pendingAction, rider);
                                        } else {
                                            World.playLandSound(rider.owner);
                                        }
                                    }
                                    rider.pendingAction = 0;
                                    rider.hits = 0;
                                    rider.latched = false;
                                    rider.alerted = false;
                                    if (rider.state != 4 && rider.state != 3) {
                                        World.resetPose(rider);
                                    }
                                    rider.armed = false;
                                }
                            } else {
                                // Any other landing, during an action or short of the target,
                                // clears the trigger and ends in state 6 over a gap, or in state 5
                                // otherwise.
                                rider.triggered = false;
                                World.resetJump(rider);
                                if (World.isOverGap(rider)) {
                                    World.enterState(6, rider);
                                } else {
                                    World.enterState(5, rider);
                                }
                            }
                            // target and slot are cleared on every landing.
                            rider.target = 0;
                            rider.slot = 0;
                        } else {
                            rider.clock += used;
                            World.updateAirTime(rider);
                        }
                        // The rider is moved unless it is in state 3 or 4, or it is powered on a
                        // special stage code.
                        if (rider.state != 3 && rider.state != 4 && (!World.isSpecialCode(rider.owner.stage) || !World.isPowered(rider))) {
                            int oldX = rider.posX;
                            int oldY = rider.posY;
                            rider.posX = oldX + World.stepX(used, rider);
                            rider.posY = oldY + moveY;
                            World.syncPosition(rider);
                            World.onMoved(oldX, oldY, rider.owner);
                        }
                        World.animate(used, rider);
                        remaining = step - used;
                        break;
                    }
                    // The wait ends 1250 plus extraDelay after it starts: at clock 10000 with no
                    // extra delay it ends at 11250. The rider then goes to state 7 and respawn is
                    // signalled. The whole slice is used up.
                    case 3:
                        if (rider.limit == 0) {
                            rider.limit = rider.clock + rider.extraDelay + 1250;
                        }
                        rider.clock += remaining;
                        if (rider.clock >= rider.limit) {
                            rider.limit = 0;
                            rider.extraDelay = 0;
                            World.setFrame(0, rider);
                            rider.state = 7;
                            rider.frame = 0;
                            rider.latched = false;
                            World.onRespawn(rider.owner);
                        }
                        remaining = 0;
                        break;
                    // Timed fall: the deadline is set once from fallTime. When it passes, the
                    // rider climbs out if over a gap and dies otherwise.
                    case 4:
                        if (rider.deadline == 0) {
                            rider.deadline = rider.clock + rider.fallTime;
                        }
                        rider.clock += remaining;
                        if (rider.clock >= rider.deadline) {
                            rider.deadline = 0;
                            rider.fallTime = 0;
                            if (World.isOverGap(rider)) {
                                World.climbOut(rider);
                            } else {
                                World.die(rider);
                            }
                        }
                        World.animate(0, rider);
                        remaining = 0;
                        break;
                    // blocked means a 0x1c0 segment where canStand fails both ways. While the
                    // rider is above the segment base and not blocked, it slides. With a positive
                    // slope it falls under gravity and is clamped to the ground height; otherwise
                    // its pose is reset.
                    case 5:
                    case 6: {
                        int step = remaining;
                        int used = remaining;
                        boolean blocked = (rider.segment.flags & 0x1c0) != 0 && !World.canStand(false, true, rider.owner) && !World.canStand(true, true, rider.owner);
                        if (!blocked && rider.posY > World.baseHeight(rider.segment)) {
                            int slope = World.slopeSign(rider);
                            if (slope > 0) {
                                World.applyGravity(used, rider);
                            } else {
                                World.resetPose(rider);
                            }
                            int dx = World.stepX(used, rider);
                            int maxDx = World.maxStep(World.facing(rider), rider.direction, rider.segmentIndex, rider.segments, rider.segmentCount);
                            if (dx < 0) {
                                dx = -dx;
                            }
                            if (dx >= maxDx) {
                                used = World.timeForRun(maxDx, rider);
                            }
                            if (slope > 0) {
                                int dy = World.stepY(used, rider);
                                int gap = World.heightAt(rider.posX, rider.segment) - rider.posY;
                                if (dy <= gap) {
                                    dy = gap;
                                    used = World.timeForRise(gap, rider);
                                }
                                rider.posY += dy;
                            }
                            rider.posX += World.stepX(used, rider);
                            World.syncPosition(rider);
                            rider.clock += used;
                            World.animate(used, rider);
                            remaining = step - used;
                            break;
                        }
                        // Once the rider is at the base or blocked, recovery fires 1500 after it
                        // is first armed. recoverTime is zero while no recovery is armed.
                        rider.clock += used;
                        if (rider.recoverTime == 0) {
                            rider.recoverTime = rider.clock + 250 + 1250;
                        } else if (rider.clock >= rider.recoverTime) {
                            rider.recoverTime = 0;
                            // search outwards for a safe segment to put the rider back on
                            int searchOffset = 0;
                            int side = 0;
                            int attempts = 0;
                            boolean found = false;
                            int newX = rider.posX;
                            // The spot in front of the rider is tried first. Then up to 30 rounds
                            // each widen the offset by 52429 and try seven directions, which add,
                            // subtract or keep the offset according to bits 2 and 1. Round 3 uses
                            // an offset of 157287, and side grows by 32768 per round.
                            int track = World.findTrack(4, 0, rider);
                            Segment[] segments = rider.owner.tracks[track];
                            int count = rider.owner.trackLengths[track];
                            int index = World.findSegment(World.facing(rider), segments, count);
                            Segment landing = segments[index];
                            if (World.isSafe(rider, 0, landing)) {
                                found = true;
                            }
                            while (attempts < 30 && !found) {
                                attempts++;
                                searchOffset += 52429;
                                for (int d = 0; d < 7; d++) {
                                    int dirFlags = World.searchDirections[d];
                                    int baseX = rider.posX;
                                    int candidateX;
                                    if ((dirFlags & 2) != 0) {
                                        candidateX = baseX + searchOffset;
                                    } else if ((dirFlags & 1) != 0) {
                                        candidateX = baseX - searchOffset;
                                    } else {
                                        candidateX = baseX;
                                    }
                                    newX = candidateX;
                                    int candidateTrack = World.findTrack(World.searchDirections[d], attempts, rider);
                                    track = candidateTrack;
                                    if (candidateTrack != -1) {
                                        Segment[] candidates = rider.owner.tracks[candidateTrack];
                                        segments = candidates;
                                        int candidateCount = rider.owner.trackLengths[candidateTrack];
                                        count = candidateCount;
                                        index = World.findSegment(World.trackX(candidateX, rider), candidates, candidateCount);
                                        if (index != -1) {
                                            landing = candidates[index];
                                            if (World.isSafe(rider, side, landing)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                side += 32768;
                            }
                            // After 30 failed rounds, the rider goes back to its checkpoint track
                            // and X.
                            if (!found) {
                                track = rider.checkpointTrack;
                                int checkpointX = newX = World.trackX(rider.checkpointX, rider);
                                Segment[] fallback = rider.owner.tracks[track];
                                segments = fallback;
                                index = World.findSegment(checkpointX, fallback, count = rider.owner.trackLengths[track]);
                                landing = fallback[index];
                            }
                            // The previous segment and index are kept before the landing segment
                            // becomes current.
                            rider.previousIndex = rider.segmentIndex;
                            rider.segmentIndex = index;
                            rider.previousSegment = rider.segment;
                            rider.segment = landing;
                            rider.segments = segments;
                            rider.segmentCount = count;
                            rider.owner.currentTrack = track;
                            int placedX = newX;
                            // The placed X keeps a margin from the segment ends. With direction
                            // -1, 131072 is kept from the start and 32768 from the end; otherwise
                            // the margins swap. Direction 1 on a segment from 0 to 1000000, with
                            // newX 950000, sits 50000 from the end and moves to 868928.
                            if (rider.direction == -1) {
                                int toEnd = World.segmentEnd(landing) - newX;
                                if (newX - landing.start < 131072) {
                                    placedX = landing.start + 131072;
                                } else if (toEnd < 32768) {
                                    placedX = World.segmentEnd(landing) - 32768;
                                }
                            } else {
                                int fromStart = newX - landing.start;
                                if (World.segmentEnd(landing) - newX < 131072) {
                                    placedX = World.segmentEnd(landing) - 131072;
                                } else if (fromStart < 32768) {
                                    placedX = landing.start + 32768;
                                }
                            }
                            rider.posX = placedX;
                            // The rider is set on the ground height, and its motion, combo and hit
                            // state are cleared before state 7.
                            rider.posY = World.heightAt(rider.posX, rider.segment);
                            World.onRespawn(rider.owner);
                            World.setFrame(0, rider);
                            rider.state = 7;
                            rider.frame = 0;
                            rider.letterIndex = 0;
                            rider.comboValue = 0;
                            rider.comboCount = 0;
                            rider.eventTime = 0;
                            rider.streak = 0;
                            World.resetMotion(rider);
                            rider.trackCount = 0;
                            rider.action = 0;
                            rider.lastHit = -1;
                            rider.speed = 0;
                            rider.velocityY = 0;
                            rider.armed = false;
                            rider.hits = 0;
                        }
                        World.animate(used, rider);
                        remaining = 0;
                        break;
                    }
                    // State 7 only advances the clock.
                    case 7:
                        rider.clock += remaining;
                        remaining = 0;
                        break;
                    default:
                        break;
                }
                // A pending combo fires once the rider is on the ground with no action, in state 0
                // or 7, and its event time has passed.
                if (rider.comboCount > 0 && !World.isAirborne(rider) && rider.action == 0 && (rider.state == 0 || rider.state == 7) && rider.clock >= rider.eventTime) {
                    World.triggerCombo(rider);
                }
            }
            // The boost drains with real time, and energy follows it. limit and posX hold the
            // starting energy and boost time, so with a start of 500 and 7000, energy reads 250
            // after 3500. Below zero the boost ends with energy 0 and event 21.
            if (world.boostActive) {
                world.boostTime -= delta;
                if (world.boostTime < 0) {
                    world.energy = 0;
                    World.endBoost(world);
                    World.postEvent(null, 0, 0, 21, -1, world);
                } else {
                    world.energy = world.limit * world.boostTime / world.posX;
                }
            }
            // Grace time runs only in control mode 2, and at half speed during a boost: delta 250
            // takes off 125.
            if (world.graceTime > 0 && world.controlMode == 2) {
                if (world.boostActive) {
                    world.graceTime -= delta / 2;
                } else {
                    world.graceTime -= delta;
                }
            }
            // A current entry of type 25 sets triggered every 7000 ms. The flag is used up below
            // by showing the first incomplete part.
            Entry current = World.currentEntry(world);
            if (current != null && World.isEntryType(25, current)) {
                world.alertTime -= delta;
                if (world.alertTime < 0) {
                    world.triggered = true;
                    world.alertTime = 7000;
                }
            }
        }
        // HUD gauges run only while the world HUD is not stopped. A boost rewinds the alarm to 0
        // and holds it there.
        if (!World.isStopped(world.hud)) {
            if (world.boostActive) {
                if (alarmOverlay.value != 0) {
                    alarmOverlay.held = false;
                    alarmOverlay.value = 0;
                    alarmOverlay.advance(0, 0);
                    alarmOverlay.held = true;
                }
            } else if (World.isStopped(alarmOverlay)) {
                // A stopped alarm restarts from 0 when energy crossed 250 this frame or is at 500
                // or more.
                if (!energyHalf && world.energy >= 250) {
                    alarmOverlay.held = false;
                    alarmOverlay.value = 0;
                    alarmOverlay.advance(0, 0);
                } else if (world.energy >= 500) {
                    alarmOverlay.held = false;
                    alarmOverlay.value = 0;
                    alarmOverlay.advance(0, 0);
                }
            } else {
                alarmOverlay.advance(frameCount, delta);
                boolean energyFull = world.energy >= 500;
                // While energy is below 500, the alarm is pinned at 998 and held instead
                // of finishing.
                if (!energyFull && alarmOverlay.value >= 998) {
                    alarmOverlay.value = 998;
                    alarmOverlay.advance(0, 0);
                    alarmOverlay.held = true;
                }
            }
            // Energy 0 to 500 maps to a bar width of 0 to 147, so 250 gives 73. The bar is resized
            // only when the width changes.
            short barWidth = (short) (world.energy * 147 / 500);
            if (energyBar.width != barWidth) {
                World.resize(barWidth, energyBar.height, energyBar);
            }
            // modeTimer steps the boost HUD. 1 fills the meter after a boost starts and moves to 2
            // at 500. 2 runs the timer overlay. 3, set when the boost ends, drains the meter and
            // returns to 0 at or below zero.
            int hudMode = world.modeTimer;
            if (hudMode == 1) {
                meterOverlay.advance(frameCount, delta);
                if (meterOverlay.value >= 500) {
                    World.showBoostHud(this);
                    World.startBoostEffects(this);
                    world.modeTimer = 2;
                }
                World.refreshController(controller);
            } else if (hudMode == 3) {
                meterOverlay.advance(frameCount, delta);
                if (meterOverlay.value <= 0) {
                    World.restoreHud(this);
                    world.modeTimer = 0;
                }
                World.refreshController(controller);
            } else if (hudMode == 2) {
                timerOverlay.advance(frameCount, delta);
            }
        }
        // The snapshot taken before the simulation shows a boost that ended this frame. The timer
        // overlay is rewound and held, and the meter starts draining.
        if (wasBoosting && !world.boostActive) {
            timerOverlay.held = false;
            timerOverlay.advance(0, 0);
            timerOverlay.held = true;
            World.hideBoostHud(this);
            world.modeTimer = 3;
        }
        // Level checks run only with a ready controller, a selected slot, no game over and no menu
        // open.
        if (!player.resetPending && controller.router != null && world.slot >= 0 && !World.isGameOver(world)) {
            if (activeMenu == null) {
                Entry entry = World.currentEntry(world);
                // A current entry with a positive amount hides the counter on each such frame.
                if (entry.amount > 0) {
                    World.setCounterVisible(false, this);
                }
                // An interruption is handled once: motion stops, both arrow icons hide, the HUD is
                // held, sound 4 plays and the fade overlay restarts from 0.
                if (world.interrupted) {
                    world.interrupted = false;
                    World.resetMotion(world.player);
                    Controller ctrl = controller;
                    World.setVisible(false, ctrl.rightIcon);
                    World.setVisible(false, ctrl.leftIcon);
                    world.hud.held = true;
                    World.playSound(4, false, game.sound);
                    fadeOverlay.held = false;
                    fadeOverlay.value = 0;
                    fadeOverlay.advance(0, 0);
                }
                // The popup shows the item text of the first part not yet completed.
                if (world.triggered) {
                    world.triggered = false;
                    Entry active = World.currentEntry(world);
                    if (active != null) {
                        int partCount = active.count;
                        for (int p = 0; p < partCount; p++) {
                            Entry part = active.parts[p];
                            if (!part.completed) {
                                World.showPopup(2, itemTexts[part.code], null, this);
                                break;
                            }
                        }
                    }
                }
                if (!World.isGameOver(world)) {
                    // A win stops timers, freezes the rider and opens menu 5.
                    if (World.hasWon(world)) {
                        World.stopTimers(this);
                        World.freeze(player);
                        World.setStopped(true, player);
                        player.pendingMessage = -1;
                        World.openMenu(5, this);
                    } else if (World.isTimeUp(world)) {
                        // For entry types 13, 14, 17, 18, 19, 20 and 22, time-up waits unless the
                        // entry code is special. The first such frame sets exitDelayTime to
                        // frameCount plus 1200, so frame 4000 gives 5200. Other entries go ahead
                        // as soon as the rider is stable with no action.
                        boolean delayed;
                        if (World.isSpecialCode(entry.code)) {
                            delayed = false;
                        } else if (!World.isEntryType(14, entry) && !World.isEntryType(13, entry) && !World.isEntryType(22, entry) && !World.isEntryType(17, entry) && !World.isEntryType(18, entry)
                                && !World.isEntryType(19, entry) && !World.isEntryType(20, entry)) {
                            delayed = false;
                        } else {
                            delayed = true;
                        }
                        if (delayed && exitDelayTime == 0) {
                            exitDelayTime = frameCount + 1200;
                        } else if (exitDelayTime <= frameCount && (World.isSpecialCode(entry.code) || World.isStable(player) && player.action == 0)) {
                            world.attempted = true;
                            // The first time-up freezes the rider, sets retrying and interrupted,
                            // and shows the retry prompt, except in scene modes 14, 26 and 24,
                            // where that frame does nothing. The next time-up with retrying set
                            // ends the boost and opens menu 6.
                            if (world.retrying) {
                                world.retrying = false;
                                World.endBoost(world);
                                World.stopTimers(this);
                                player.pendingMessage = -1;
                                exitDelayTime = 0;
                                World.showRetry(false, this);
                                world.exited = true;
                                World.openMenu(6, this);
                            } else {
                                Scene scene = controller.scene;
                                if (scene.mode != 14 && scene.mode != 26 && scene.mode != 24) {
                                    World.freeze(player);
                                    world.retrying = true;
                                    world.interrupted = true;
                                    World.showRetry(true, this);
                                }
                            }
                        }
                    }
                }
                // A queued entry is applied once and cleared; the current entry is then applied
                // every frame.
                Entry queued = world.pendingEntry;
                if (queued != null) {
                    world.pendingEntry = null;
                    World.applyEntry(queued, controller);
                }
                if (entry != null) {
                    World.applyEntry(entry, controller);
                }
            }
        }
        if (!player.resetPending && controller.router != null && world.slot >= 0 && !World.isGameOver(world)) {
            if (activeMenu == null) {
                // A pending message sets alerted and interrupted and shows the bonus message,
                // unless a boost runs; the message number is reset either way. On a later frame
                // with no new message, alerted is cleared and the message hidden.
                if (player.pendingMessage != -1) {
                    if (!world.boostActive) {
                        world.alerted = true;
                        world.interrupted = true;
                        World.showBonusMessage(true, this);
                    }
                    player.pendingMessage = -1;
                } else if (world.alerted) {
                    world.alerted = false;
                    World.stopTimers(this);
                    World.showBonusMessage(false, this);
                }
            }
        }
        // The fade overlay runs until 250, where it is pinned and held. From 100 on, it starts the
        // fade out whenever the progress overlay is stopped.
        if (!World.isStopped(fadeOverlay)) {
            fadeOverlay.advance(frameCount, delta);
            if (fadeOverlay.value >= 100) {
                if (World.isStopped(progressOverlay)) {
                    World.startFadeOut(this);
                }
                if (fadeOverlay.value >= 250) {
                    fadeOverlay.held = false;
                    fadeOverlay.value = 250;
                    fadeOverlay.advance(0, 0);
                    fadeOverlay.held = true;
                }
            }
        }
        // Once the progress overlay reaches 2000, the level is left.
        if (!World.isStopped(progressOverlay)) {
            progressOverlay.advance(frameCount, delta);
            if (progressOverlay.value >= 2000) {
                World.leaveLevel(this);
            }
        }
        // The warning advances only while pendingIndex is not -1, and hides itself at 2100.
        if (pendingIndex != -1 && !World.isStopped(warningOverlay)) {
            warningOverlay.advance(frameCount, delta);
            if (warningOverlay.value >= 2100) {
                World.hideWarning(this);
            }
        }
        // The last move key is repeated each frame while the rider is neither moving along tracks
        // nor triggered.
        if (pendingKey != 0) {
            switch (pendingKey) {
                case 1: {
                    boolean moving = player.trackCount > 0;
                    if (!moving && !player.triggered) {
                        World.move(true, this);
                    }
                    break;
                }
                case 2: {
                    boolean moving = player.trackCount > 0;
                    if (!moving && !player.triggered) {
                        World.move(false, this);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The controller is updated after the world and rider state for this frame are settled.
        controller.update(frameCount, delta);
        // The tone plays once, on the first powered frame, when sound is on.
        if (World.isPowered(player)) {
            if (!bonusSoundPlayed && World.isSoundOn()) {
                World.playTone(1000, game.sound);
            }
            bonusSoundPlayed = true;
        } else {
            bonusSoundPlayed = false;
        }
        // Points, letter, combo and level are read before the message code below changes them.
        int points = player.points;
        int letterIndex = player.letterIndex;
        int combo = player.comboValue;
        int level = player.level;
        // A level change blinks levelIcon six times, 300 ms apart. It starts shown, so it also
        // ends shown. A further change is taken up only after the blink ends.
        if (levelBlinkCount > 0) {
            levelBlinkTimer -= delta;
            if (levelBlinkTimer <= 0) {
                World.setVisible(!levelIcon.shown, levelIcon);
                levelBlinkCount--;
                if (levelBlinkCount > 0) {
                    levelBlinkTimer = 300;
                }
            }
        } else if (level != currentLevel) {
            currentLevel = level;
            levelBlinkTimer = 300;
            levelBlinkCount = 6;
            World.setText(new Text(currentLevel), levelIcon);
            World.setVisible(true, levelIcon);
        }
        // While the rider is powered, the target text blinks five times, 300 ms apart. It starts
        // shown, so it ends hidden, then starts again if the rider is still powered. The normal
        // rotation waits meanwhile.
        if (bonusRounds > 0) {
            bonusTimer -= delta;
            if (bonusTimer <= 0) {
                World.setVisible(!messageIcon.shown, messageIcon);
                bonusRounds--;
                if (bonusRounds > 0) {
                    bonusTimer = 300;
                } else {
                    bonusActive = false;
                }
            }
        } else if (!bonusActive && World.isPowered(player)) {
            bonusActive = true;
            bonusTimer = 300;
            bonusRounds = 5;
            World.setText(targetText, messageIcon);
            World.setVisible(true, messageIcon);
            messageTimer = 500;
        } else {
            // Every 500 ms the message rotates, in priority order: scored points, then the combo
            // letter, then entry progress, then the stage title.
            messageTimer -= delta;
            if (messageTimer <= 0) {
                if (points > 0) {
                    int multiplier = player.multiplier;
                    // Points times multiplier is capped: 40000 at multiplier 30 gives 999999.
                    // Points, multiplier and letter are then reset to zero.
                    int total = points * multiplier;
                    if (total > 999999) {
                        total = 999999;
                    }
                    player.points = 0;
                    player.multiplier = 0;
                    player.letterIndex = 0;
                    Text multiplierText = new Text(multiplier);
                    World.setText(new Text(World.prepend(World.prepend(new Text(total).chars, xLabel).chars, multiplierText)), messageIcon);
                    World.setVisible(true, messageIcon);
                    messageTimer = 500;
                    if (multiplier >= scoreTable.values[0]) {
                        int rank = -1;
                        int chance;
                        // The chance of a rank popup rises from 20 at multiplier 2 to 100 at 16.
                        // Multiplier 9 gives 7 * 80 / 14 + 20 = 60.
                        if (multiplier <= 2) {
                            chance = 20;
                        } else if (multiplier >= 16) {
                            chance = 100;
                        } else {
                            chance = (multiplier - 2) * 80 / 14 + 20;
                        }
                        if (World.random((short) 1, (short) 100) <= chance) {
                            // The rank is the highest of 0 to 5 whose threshold does not exceed
                            // the multiplier. With thresholds 4, 8, 12, 16, 20 and 24, multiplier
                            // 13 gives rank 2. A failed roll leaves rank -1 and shows no popup.
                            for (rank = 5; rank >= 0 && multiplier < scoreTable.values[rank]; rank--) {}
                        }
                        if (rank >= 0) {
                            Text title = new Text(rankTexts[rank]);
                            Text detail = new Text(multiplier);
                            World.append(new Text(rankTexts[6]).chars, detail);
                            World.showPopup(0, title, detail, this);
                        }
                    }
                } else if (player.comboCount > 0 && letterIndex != 0) {
                    // The combo line joins the combo count, the multiplier label, the combo value
                    // and the letter's item text. It is shown only while the letter still has
                    // value.
                    if (World.letterValue(letterIndex, 0, player) > 0) {
                        int comboCount = player.comboCount;
                        Text letter = World.prepend(spaceLabel.chars, itemTexts[letterIndex]);
                        Text withCombo = World.prepend(new Text(combo).chars, letter);
                        Text withTimes = World.prepend(multiplierLabel.chars, withCombo);
                        World.setText(new Text(World.prepend(new Text(comboCount).chars, withTimes)), messageIcon);
                        World.setVisible(true, messageIcon);
                        messageTimer = 500;
                    }
                } else {
                    Entry entry = World.currentEntry(world);
                    // Progress is shown for entry types 3, 23 and 24, and for multi-part entries
                    // of types 6, 7, 17 and 25. Types 3 and 23 show the entry kind as target, type
                    // 24 its kind value, and the rest entryTarget.
                    if (entry != null && (World.isEntryType(3, entry) || World.isEntryType(23, entry) || World.isEntryType(24, entry)
                            || entry.count > 1 && (World.isEntryType(6, entry) || World.isEntryType(7, entry) || World.isEntryType(17, entry) || World.isEntryType(25, entry)))) {
                        Entry goal = World.currentEntry(world);
                        int value;
                        if (!World.isEntryType(3, goal) && !World.isEntryType(23, goal)) {
                            if (World.isEntryType(24, goal)) {
                                value = World.kindValue(goal.kind);
                            } else if (!World.isEntryType(6, goal) && !World.isEntryType(7, goal) && !World.isEntryType(17, goal) && !World.isEntryType(25, goal)) {
                                value = 0;
                            } else {
                                value = World.entryTarget(goal);
                            }
                        } else {
                            value = goal.kind;
                        }
                        Text valueText = new Text(value);
                        Text withLabel = World.prepend(progressLabel.chars, valueText);
                        Entry progressEntry = World.currentEntry(world);
                        int progress;
                        // Current progress is the first part's amount for types 3, 23 and 24, and
                        // the entry count for 6, 7, 17 and 25.
                        if (!World.isEntryType(3, progressEntry) && !World.isEntryType(23, progressEntry) && !World.isEntryType(24, progressEntry)) {
                            if (!World.isEntryType(6, progressEntry) && !World.isEntryType(7, progressEntry) && !World.isEntryType(17, progressEntry) && !World.isEntryType(25, progressEntry)) {
                                progress = 0;
                            } else {
                                progress = progressEntry.count;
                            }
                        } else {
                            progress = progressEntry.parts[0].amount;
                        }
                        Text text = new Text(World.prepend(new Text(progress).chars, withLabel));
                        Entry labelEntry = World.currentEntry(world);
                        // The leading label is countLabel for type 3, areaLabel for type 6 and
                        // goalLabel otherwise.
                        if (World.isEntryType(3, labelEntry)) {
                            text = World.prepend(countLabel.chars, text);
                        } else if (World.isEntryType(6, labelEntry)) {
                            text = World.prepend(areaLabel.chars, text);
                        } else {
                            text = World.prepend(goalLabel.chars, text);
                        }
                        World.setText(text, messageIcon);
                        World.setVisible(true, messageIcon);
                        messageTimer = 500;
                    } else {
                        // With nothing else to show, the stage title is displayed.
                        World.setText(stageTitles[world.stage], messageIcon);
                        World.setVisible(true, messageIcon);
                        messageTimer = 500;
                    }
                }
            }
        }
        // A pending rider reset arms the rebuild at the top of the next updateState and locks
        // input until the rebuild finishes.
        if (player.resetPending) {
            needsRefresh = true;
            World.setInputLocked(true, game);
        }
        // The screen icon follows the rider when a slot is selected and not being entered, or the
        // level is done, as long as no menu is open.
        if (game.world.slot >= 0 && !game.world.entering || game.world.levelDone) {
            if (activeMenu != null) {
                return;
            }
            // Control mode 1 gives mode 2, and airborne state 2 gives 3. State 0 or 1 without a
            // reset gives 1, or 5 during actions 10 and 11. State 7 gives 0, and anything else
            // keeps 5. The icon changes only when the mode does.
            int mode = 5;
            if (world.controlMode == 1) {
                mode = 2;
            } else {
                int riderState = player.state;
                int action = player.action;
                if (riderState == 2) {
                    mode = 3;
                } else if (riderState != 0 && riderState != 1 || player.resetPending) {
                    if (riderState == 7) {
                        mode = 0;
                    }
                } else if (action != 11 && action != 10) {
                    mode = 1;
                } else {
                    mode = 5;
                }
            }
            if (mode != viewMode) {
                viewMode = mode;
                World.setScreenIcon(iconTexts[viewMode], this);
            }
        }
    }

    @Override
    public final void handleKey(int key) {
        // Keys are ignored while a menu is open, the HUD is stopped, an effect runs on the rider,
        // or the router is not built.
        if (activeMenu != null || World.isStopped(world.hud) || player.effectTime != 0) {
            return;
        }
        Router router = controller.router;
        if (router == null) {
            return;
        }
        if (!world.levelDone) {
            if (world.slot < 0 && pendingExit < 0 && (key != 23 || key != 6)) {
                return;
            }
        }
        // While input is locked, the key is dropped.
        if (game.inputLocked) {
            return;
        }
        switch (key) {
            // Move keys act at once and are also recorded, so updateState keeps repeating the
            // move.
            case 1:
                World.move(true, this);
                pendingKey = key;
                return;
            case 2:
                World.move(false, this);
                pendingKey = key;
                return;
            case 3:
                World.scroll(-1, this);
                return;
            case 4:
                World.scroll(1, this);
                return;
            // Key 7 releases a stopped rider that is standing on the ground outside actions 10 and
            // 11.
            case 7:
                if (player.state == 0 && !World.isAirborne(player)) {
                    boolean acting = player.action == 10 || player.action == 11;
                    if (!acting) {
                        World.setStopped(false, player);
                        return;
                    }
                }
                break;
            case 8:
                return;
            // Jump keys stop any playing sound, then act by rider state. On the ground the rider
            // jumps unless in action 10 or 11. In the air it double jumps when allowed; otherwise
            // it queues action 12 if triggered or 6, unless landing. In a timed fall it jumps away
            // from gaps, and in state 7 it resumes in its current direction.
            case 24:
            case 12: {
                if (game.sound.current != null) {
                    World.stopSound(game.sound);
                }
                World runner = player;
                int riderState = runner.state;
                int action = runner.action;
                int direction = runner.direction;
                switch (riderState) {
                    case 0:
                    case 1:
                        if (action != 11 && action != 10) {
                            World.jump(runner);
                            return;
                        }
                        return;
                    case 2:
                        if (World.canDoubleJump(runner)) {
                            runner.pendingAction = 3;
                            return;
                        }
                        if (!World.isLanding(runner)) {
                            if (runner.triggered) {
                                World.queueAction(12, runner);
                                return;
                            }
                            World.queueAction(6, runner);
                            return;
                        }
                        break;
                    case 4:
                        if (!World.isOverGap(runner)) {
                            World.jump(runner);
                        }
                        break;
                    case 7:
                        World.resume(direction, runner);
                        return;
                    default:
                        break;
                }
                return;
            }
            case 14:
                return;
            case 17:
                // A boost needs energy of at least 250, no power and no running boost. Its time is
                // energy * 7000 / 500, so 250 gives 3500 and 500 gives 7000. The starting time and
                // energy go into posX and limit for the drain in updateState.
                if (!World.isPowered(player) && !world.boostActive && world.energy >= 250) {
                    World.postEvent(null, 0, 0, 20, -1, world);
                    world.boostTime = world.energy * 7000 / 500;
                    world.posX = world.boostTime;
                    world.limit = world.energy;
                    // The HUD rate is halved. Rider speed and vertical velocity are halved, and
                    // acceleration, action time and gravity are doubled. The meter restarts at
                    // rate 65536 with modeTimer 1.
                    World.setRate(World.getRate(world.hud) / 2, world.hud);
                    world.boostActive = true;
                    World rider = world.player;
                    World.resetJump(rider);
                    rider.speed /= 2;
                    rider.velocityY /= 2;
                    rider.accel *= 2;
                    rider.actionTime *= 2;
                    rider.gravity *= 2;
                    World.setVisible(false, exitBar);
                    meterOverlay.held = false;
                    meterOverlay.value = 0;
                    World.setRate(65536, meterOverlay);
                    meterOverlay.advance(0, 0);
                    world.modeTimer = 1;
                }
                break;
            case 18:
                // Key 18 stores the group as pending action, then opens menu 9 with a slot
                // selected and menu 1 otherwise. It does nothing during a boost or once the level
                // is done.
                if (!world.boostActive && !world.levelDone) {
                    world.pendingAction = world.group;
                    if (world.slot >= 0) {
                        World.openMenu(9, this);
                        return;
                    }
                    World.openMenu(1, this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void unload() {
        // The base unload runs first, then the controller is released and dropped.
        super.unload();
        World.releaseController(controller);
        controller = null;
    }

    @Override
    public final void onPause(int type) {
        // Ignored while a menu is open. Otherwise the repeated move stops, and types 24 and 12
        // clear the rider's interrupted flag, which lets the idle jump in updateState fire again.
        if (activeMenu != null) {
            return;
        }
        pendingKey = 0;
        started = true;
        dirty = true;
        if (type == 24 || type == 12) {
            player.interrupted = false;
        }
    }

    @Override
    public final void loadFrame() {
        super.loadFrame();
        // isReady waits for this scene pack to load. Entry data set 23 is loaded only while the
        // world has no entries, for initState to parse.
        controller.scene.pack = World.loadResources(48, true, World.app.game);
        if (!World.hasEntries(world)) {
            loadedData = World.loadResources(23, true, game);
        }
    }

    @Override
    public final void saveState() {
        // Entry data set 23 is released and its reference dropped, and the warning is hidden if it
        // is still in the HUD. After the base save, the controller gauge is detached, layout packs
        // below 86 are released, then pack 42.
        World.refreshScreen(this);
        World.releasePack(23, game);
        loadedData = null;
        if (world.hud.children.indexOf(warningOverlay) >= 0) {
            World.hideWarning(this);
        }
        super.saveState();
        Controller ctrl = controller;
        GameState appGame = World.app.game;
        if (ctrl.gauge != null) {
            World.detachGauge(ctrl.gauge, appGame.world.hud);
            ctrl.gauge = null;
        }
        if (ctrl.packId < 86) {
            World.releasePack(ctrl.packId, appGame);
        }
        World.releasePack(42, game);
    }

    @Override
    public final boolean isReady() {
        // Ready only when the base class is ready and the scene pack requested by loadFrame is
        // loaded.
        if (super.isReady()) {
            Scene scene = controller.scene;
            if (scene.pack != null && World.isLoaded(scene.pack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean handleCommand(int command) {
        boolean result = false;
        // Command 87 reactivates this screen and clears repeatKey. An open menu then decides the
        // result, even for 87. Only a command left unhandled reaches the base class.
        if (command == 87) {
            repeatKey = 0;
            World.activate(this);
            result = true;
        }
        if (activeMenu != null) {
            result = World.dispatchCommand(command, activeMenu);
        }
        if (!result) {
            result = super.handleCommand(command);
        }
        return result;
    }

    @Override
    public final void handleEvent(InputEvent event) {
        // Input is tracked every time, but forwarded to the controller and the base class only
        // while the router is built and no reset is pending.
        World.trackInput(event);
        if (!player.resetPending) {
            if (controller.router != null) {
                controller.handleInput(event);
                super.handleEvent(event);
                return;
            }
        }
    }

    public GameplayScreen(GameState game) {
        // needsRefresh starts true so the first updateState builds tracks and the controller.
        // pendingIndex -1 keeps the warning idle, and viewMode 5 matches the default derived mode.
        super(game, (byte) 0, 57, 10);
        world = game.world;
        player = world.player;
        needsRefresh = true;
        pendingKey = 0;
        started = true;
        viewMode = 5;
        pendingIndex = -1;
        dirty = true;
        hasFocus = true;
        spaceLabel = new Text();
        multiplierLabel = new Text();
        Text space = World.text(" ");
        // The two labels receive the characters of " " and " X" through appendRange, and
        // updateState uses them when composing messages.
        Engine.appendRange(space.chars, 0, Engine.length(space.chars), spaceLabel);
        Text times = World.text(" X");
        Engine.appendRange(times.chars, 0, Engine.length(times.chars), multiplierLabel);
        // All icon texts start null. initState fills 0 to 4, so text 5 stays null.
        for (int n = 0; n < iconTexts.length; n++) {
            iconTexts[n] = null;
        }
        // world.locked is cleared, so entering a slot can open menu 1.
        world.locked = false;
        // The new controller's router stays null until the first rebuild in updateState.
        controller = new Controller();
    }
}
