/**
 * Runs one menu, options, splash or credits screen, with its behaviour chosen by kind when it is
 * built. update is the per-tick entry point. It serves a pending menu toggle first, then a held
 * key that repeats through handleCommand, then updateState once root is set. Otherwise it waits
 * for the resources from loadFrame before calling startScreen and initState. handleEvent and
 * handleCommand add kind-specific input over the Engine defaults, and saveState and releaseHold
 * detach the tickers initState attached. The fields timer, distance, scrollOffset and speedFactor
 * are reused with different meanings for each kind.
 */
public class LevelScreen extends Screen {
    public GameState game;

    public ResourceSet resources;

    public Animation motionFrame;

    public Animation trailFrame;

    public boolean finished;

    public Ticker effect;

    public boolean pendingExit;

    public int timer;

    public int repeatKey;

    public int distance;

    public int repeatTimer;

    public int scrollOffset;

    public int speedFactor;

    public TileMap board;

    public Ticker splashTicker;

    public Text[] itemTexts;

    public Text[] stageTitles;

    public Widget hudLayer;

    public Control scrollView;

    public Control rightSoftKey;

    public Control leftSoftKey;

    public Control root;

    public Widget panel;

    public byte kind;

    public boolean paused;

    public byte mode;

    public int sceneId;

    /**
     * Used for timed screens. For kind 9, distance is the limit that updateState compares with the
     * accumulated timer, and finished decides whether a key release may end the screen early. For
     * kind 7, distance is the starting elapsed time. Both fields are assigned after initScreen
     * returns.
     */
    public LevelScreen(GameState game, byte mode, int id, int distance, boolean finished, int kind) {
        this.kind = (byte) kind;
        Engine.initScreen(game, mode, id, this);
        this.finished = finished;
        this.distance = distance;
    }

    /**
     * Every kind calls initScreen; only kind 2 then sets distance to -1.
     */
    public LevelScreen(GameState game, byte mode, int id, int kind) {
        this.kind = (byte) kind;
        switch (kind) {
            case 0:
            case 7:
            case 8:
                Engine.initScreen(game, mode, id, this);
                return;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                Engine.initScreen(game, mode, id, this);
                return;
            case 2:
                Engine.initScreen(game, mode, id, this);
                this.distance = -1;
                return;
            default:
                Engine.initScreen(game, mode, id, this);
                return;
        }
    }

    public void onTick() {}

    public final void update(int time, int delta) {
        // Deltas below 0 or above 1000 are dropped before any work, so an update after a 1500
        // stall neither advances timers nor handles the menu or repeat keys.
        if (delta < 0)
            return;
        if (delta > 1000)
            return;
        // A menu toggle takes precedence over everything else in this update; opening the menu
        // also sets the game's pauseRequested.
        if (this.game.engine.menuRequested) {
            if (this.game.engine.menuOpen) {
                // Closing hides the menu and clears the request; setMenuShown(false) is called
                // only when root exists.
                Engine.hideMenu(this.game);
                this.game.engine.menuRequested = false;
                if (this.root != null)
                    Engine.setMenuShown(false, this.game);
                this.game.engine.menuOpen = false;
            } else {
                Engine.app.game.pauseRequested = true;
                Engine.setMenuShown(true, this.game);
                this.game.engine.menuOpen = true;
            }
        } else if (this.repeatKey != 0) {
            // A held key fires handleCommand on every second update: repeatTimer goes 1, then 2,
            // resets to 0 and the key is handled. While repeatKey is nonzero, updateState does not
            // run.
            this.repeatTimer++;
            if (this.repeatTimer >= 2) {
                this.repeatTimer = 0;
                handleCommand(this.repeatKey);
            }
        } else if (this.root != null) {
            updateState(time, delta);
        } else if (isReady()) {
            // Nothing kind-specific happens until isReady reports the resource set from loadFrame
            // as loaded; then startScreen is followed by initState.
            Engine.startScreen(this);
            initState();
        }
    }

    public final boolean handleEvent(Widget source, int event, int value) {
        // Kinds other than 5 get only the Engine dispatch; kind 5 runs its own handling only when
        // that dispatch returns false.
        if (this.kind != 5)
            return Engine.dispatchEvent(source, event, value, this);
        boolean handled = Engine.dispatchEvent(source, event, value, this);
        if (!handled)
            switch (event) {
                case -128:
                    // A control with flag 2 reporting value 1 swaps both soft-key labels to the
                    // pair for its slot, resources 5 + 2 * slot and the one after it, so slot 2
                    // uses resources 9 and 10.
                    if (source instanceof Control && Engine.hasFlag(((Control) source).flags, (byte) 2) && value == 1) {
                        int slot = Engine.lookupSlot(Engine.toIndex(((Control) source).tag), this);
                        Text leftText = (Text) Engine.getResource(5 + 2 * slot, this.resources);
                        Text rightText = (Text) Engine.getResource(5 + 2 * slot + 1, this.resources);
                        Engine.setLeftLabel(leftText, this);
                        Engine.setRightLabel(rightText, this);
                        handled = true;
                    }
                    break;
                case -125: {
                    Control sender = (Control) source;
                    // Value 0 from the control tagged 14 confirms the focused panel entry. Its tag
                    // index becomes selectedMode when it is 3, 4, 5, 7 or 8; any other index, such
                    // as 6, falls back to mode 3 with modeSupported cleared.
                    if (value == 0 && sender.tag == 14) {
                        Control panel = (Control) this.panel;
                        byte chosen = (byte) Engine.toIndex(Engine.childAt(panel.focusIndex, panel).tag);
                        Engine state = this.game.engine;
                        switch (chosen) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                state.selectedMode = chosen;
                                state.modeSupported = true;
                                break;
                            default:
                                state.selectedMode = 3;
                                state.modeSupported = false;
                                break;
                        }
                        // The choice is committed by requesting the menu and leaving this screen,
                        // and handled tells the caller the event was consumed.
                        this.game.engine.menuRequested = true;
                        Engine.leaveScreen(this.game);
                        handled = true;
                    }
                    break;
                }
                default:
                    break;
            }
        return handled;
    }

    public void initState() {
        switch (this.kind) {
            case 0:
            case 2:
                Engine.prepareLevel(this);
                return;
            case 1: {
                Engine.prepareLevel(this);
                TileMap label = (TileMap) Engine.getResource(4, this.resources);
                Text pattern = (Text) Engine.getResource(5, this.resources);
                Text source = label.text;
                // The expected version text is built by appending the pieces to version with the
                // dot text between them, then copied into built.
                Text dot = new Text(Engine.text("."));
                Text version = new Text(1);
                Engine.append(dot.chars, version);
                Engine.append(new Text(23).chars, version);
                Engine.append(dot.chars, version);
                Engine.append(new Text(79).chars, version);
                Text built = new Text(version);
                Text propertyKey = Engine.text("MIDlet-Version");
                String s = "NULL";
                // getAppProperty may return null, and a NullPointerException during the lookup is
                // swallowed; either way s ends as "NULL", so the comparison below fails instead of
                // throwing.
                try {
                    s = Engine.app.midlet.getAppProperty(Engine.toJavaString(propertyKey));
                } catch (NullPointerException e) {}
                if (s == null) {
                    s = "NULL";
                }
                Text result;
                // When the built text differs from the MIDlet-Version property, "-Error" is
                // appended, so a mismatch shows in the label.
                if (Engine.textEquals(built, new Text(Engine.text(s)))) {
                    result = built;
                } else {
                    Engine.append(Engine.text("-Error").chars, built);
                    result = built;
                }
                Text replacement = new Text(result);
                Text output = new Text();
                byte[] haystack = source.chars;
                byte[] needle = pattern.chars;
                int matched = 0;
                int found;
                // find the first occurrence of the pattern in the label text
                search: {
                    // Texts are zero-terminated byte arrays, and an empty pattern matches at
                    // position 0.
                    if (needle[0] == 0) {
                        found = 0;
                    } else {
                        for (int start = 0; haystack[start] != 0; start++) {
                            if (haystack[start] == needle[0]) {
                                int pos = start;
                                // The pattern terminator is checked before each comparison, so a
                                // full match is recognised just after its last byte. A mismatch,
                                // or the label ending first, leaves the loop and matched is reset
                                // for the next start.
                                do {
                                    if (needle[matched] == 0) {
                                        found = start;
                                        break search;
                                    }
                                } while (haystack[pos++] == needle[matched++]);
                                matched = 0;
                            }
                        }
                        // Reached when no start position produced a full match.
                        found = -1;
                    }
                }
                int prefixEnd = found;
                // Example: a label of length 10 with the pattern of length 2 at position 4 gives
                // the first 4 bytes, then the replacement, then bytes 6 onward. A match at 0
                // copies no prefix, and when suffixStart reaches the label length no suffix is
                // copied.
                if (found > 0) {
                    Text prefix = Engine.substring(0, found, source);
                    Engine.appendRange(prefix.chars, 0, Engine.length(prefix.chars), output);
                }
                Engine.append(replacement.chars, output);
                int suffixStart = prefixEnd + Engine.length(pattern.chars);
                if (suffixStart < Engine.length(source.chars)) {
                    Engine.append(Engine.substring(suffixStart, -1, source).chars, output);
                }
                Engine.setText(output, label);
                return;
            }
            case 3: {
                Engine.prepareLevel(this);
                Control panel = (Control) this.panel;
                Engine state = this.game.engine;
                Control firstRow = (Control) Engine.componentAt(1, Engine.childAt(0, panel));
                // For kind 3, timer, distance and speedFactor hold the first, second and third
                // option values. saveState compares them with the engine's stored values to decide
                // which change events to fire.
                this.timer = state.firstOption;
                Engine.setValue(this.timer, firstRow);
                Control secondRow = (Control) Engine.componentAt(1, Engine.childAt(1, panel));
                this.distance = state.secondOption;
                int total = Engine.countOptions(this);
                // Of the second row's six entries, only those below the counted number stay
                // enabled; a count of 4 enables entries 0 to 3 and disables 4 and 5.
                int enabled = Engine.countOptions(this);
                for (int k = 0; k < 6; k++) {
                    Control item = Engine.childAt(k, secondRow);
                    Engine.setEnabled(k < enabled, item);
                }
                // Mode 25 preselects the last available entry, total - 1, and cycles option 1 once
                // instead of restoring the stored second option.
                if (this.mode == 25) {
                    Engine.setValue(total - 1, secondRow);
                    Engine.cycleOption(1, this);
                } else {
                    Engine.setValue(this.distance, secondRow);
                }
                Control thirdRow = (Control) Engine.componentAt(1, Engine.childAt(2, panel));
                this.speedFactor = state.thirdOption;
                Engine.setValue(this.speedFactor, thirdRow);
                // Modes 24 and 25 show only the left label, resource 5, and differ only in the
                // left soft key's tag. Other modes show only the right label, resource 6.
                if (this.mode == 24) {
                    Engine.setRightLabel(null, this);
                    this.rightSoftKey.tag = 0;
                    Engine.setLeftLabel((Text) Engine.getResource(5, this.resources), this);
                    this.leftSoftKey.tag = 75;
                } else if (this.mode == 25) {
                    Engine.setRightLabel(null, this);
                    this.rightSoftKey.tag = 0;
                    Engine.setLeftLabel((Text) Engine.getResource(5, this.resources), this);
                    this.leftSoftKey.tag = 13;
                } else {
                    Engine.setRightLabel((Text) Engine.getResource(6, this.resources), this);
                    this.rightSoftKey.tag = 1;
                    Engine.setLeftLabel(null, this);
                    this.leftSoftKey.tag = 0;
                }
                // All three rows are refreshed after their values and the soft keys are set, and
                // the panel is laid out last.
                Engine.refreshOption(0, this);
                Engine.refreshOption(1, this);
                Engine.refreshOption(2, this);
                // The panel's value is 1 in mode 25 and 0 in every other mode.
                if (this.mode == 25) {
                    Engine.setValue(1, panel);
                } else {
                    Engine.setValue(0, panel);
                }
                Engine.layout(panel);
                return;
            }
            case 4:
                Engine.prepareLevel(this);
                Engine.initDetails(this);
                return;
            case 5:
                Engine.prepareLevel(this);
                // Selects the panel entry at the slot holding the engine's current selectedMode,
                // the value handleEvent writes when a mode is confirmed.
                Engine.selectItem(Engine.lookupSlot(this.game.engine.selectedMode, this), true, (Control) this.panel);
                return;
            case 6: {
                Engine.prepareLevel(this);
                Control panel = (Control) this.panel;
                // The player count is setting 1 plus one. Of the four panel rows, those below that
                // count are shown and the rest hidden, so a setting of 2 shows rows 0 to 2.
                int players = Engine.readSetting(1, Engine.app.game.engine) + 1;
                for (int k = 0; k < 4; k++) {
                    if (k < players) {
                        Engine.setVisible(true, Engine.componentAt(k, panel));
                        // effect is fetched for every shown row. In mode 27 both keyframes are
                        // retargeted at the current row with elapsed and delay cleared, and the
                        // ticker is attached and restarted, so after the loop they point at the
                        // last shown row.
                        this.effect = (Ticker) Engine.getResource(4, this.resources);
                        if (this.mode == 27) {
                            Keyframe first = (Keyframe) Engine.getResource(5, this.resources);
                            Keyframe second = (Keyframe) Engine.getResource(6, this.resources);
                            first.target = Engine.componentAt(k, panel);
                            first.elapsed = 0;
                            first.delay = 0;
                            second.target = Engine.componentAt(k, panel);
                            second.elapsed = 0;
                            second.delay = 0;
                            Engine.attach(this.effect, Engine.app.game.scene);
                            this.effect.time = 0;
                            this.effect.stopped = false;
                        }
                    } else {
                        Engine.setVisible(false, Engine.componentAt(k, panel));
                    }
                }
                // The grids in resources 7 and 8 are hidden whenever the player count is not
                // exactly one.
                if (players != 1) {
                    TileMap gridLeft = (TileMap) Engine.getResource(7, this.resources);
                    TileMap gridRight = (TileMap) Engine.getResource(8, this.resources);
                    Engine.setVisible(false, gridLeft);
                    Engine.setVisible(false, gridRight);
                }
                Text caption = null;
                // Modes 27 and 28 pick captions 17 and 18 and set their soft-key tags. Other modes
                // clear the left label and leave both tags unchanged.
                if (this.mode == 27) {
                    caption = (Text) Engine.getResource(17, this.resources);
                    this.leftSoftKey.tag = 13;
                    this.rightSoftKey.tag = 0;
                } else if (this.mode == 28) {
                    caption = (Text) Engine.getResource(18, this.resources);
                    this.leftSoftKey.tag = 88;
                    this.rightSoftKey.tag = 1;
                }
                Engine.setLeftLabel(caption, this);
                // The right soft key is enabled and shown only in mode 28.
                Engine.setEnabled(this.mode == 28, this.rightSoftKey);
                Engine.setVisible(this.mode == 28, this.rightSoftKey);
                return;
            }
            case 7:
                Engine.prepareOverlay(this);
                // The splash ticker is attached to the scene and started here; updateState times
                // the screen through distance, and releaseHold detaches the ticker.
                this.splashTicker = (Ticker) Engine.getResource(3, this.resources);
                Engine.attach(this.splashTicker, Engine.app.game.scene);
                this.splashTicker.stopped = false;
                return;
            case 8: {
                Engine.prepareOverlay(this);
                // The credits board and its scroll view come from resource set 56, not from this
                // screen's own resources.
                ResourceSet credits = Engine.loadResources(56, true, this.game);
                this.board = (TileMap) Engine.getResource(4, credits);
                this.scrollView = (Control) Engine.getResource(3, credits);
                // The board height is 14 per line, and excess is how far it overruns
                // scrollView's height.
                int boardHeight = this.board.lineCount * 14;
                int excess = boardHeight - this.scrollView.height;
                // Scrolling waits 2000 units, then runs over the next 6000. With distance starting
                // at 0 and excess at 300, speedFactor is 20, and after 6000 the board sits at -6000 /
                // 20 = -300.
                this.scrollOffset = -2000;
                this.timer = 6000;
                // If excess exceeds 6000, speedFactor rounds to 0 and the board never scrolls. If
                // the board fits, it is offset by half the spare room; for example, excess of -40
                // places it at 20.
                if (excess > 0) {
                    this.speedFactor = this.timer / excess;
                } else {
                    this.distance = -excess / 2;
                }
                // The board is resized to the fitted size for its full text height and placed at
                // distance, which is half the spare room when the text fits.
                short[] size = Engine.fitSize(this.board.width, (short) boardHeight);
                Engine.resize(size[0], size[1], this.board);
                Engine.moveTo(this.board.posX, (short) this.distance, this.board);
                return;
            }
            default:
                Engine.prepareOverlay(this);
                return;
        }
    }

    public void updateState(int time, int delta) {
        switch (this.kind) {
            case 7:
                // Kind 7 accumulates elapsed time in distance and leaves after 9334 or once a key
                // release sets finished. For example, starting from 0 with deltas of 50, it leaves
                // on the update where distance reaches 9350.
                this.distance += delta;
                if (this.finished || this.distance >= 9334)
                    Engine.leaveScreen(this.game);
                return;
            case 8:
                // scrollOffset starts at -2000, so the screen pauses until 0, scrolls until timer
                // (6000), holds until 10000 and then exits.
                this.scrollOffset += delta;
                // Past 10000 the screen exits in three steps. The screen id drops to 0, the current
                // screen receives event -116 once (guarded by exited), and then the main menu is
                // entered.
                if (this.scrollOffset > 10000) {
                    Engine.changeState(0);
                    GameState state = Engine.app.game;
                    if (!state.exited) {
                        Screen current = state.current;
                        if (current != null)
                            Engine.sendEvent(current, -116, -1, current);
                        state.exited = true;
                    }
                    Engine.changeState(Engine.menuScreen);
                    return;
                }
                // The speedFactor check guards the division. distance falls by each delta, so the
                // board moves up by delta / speedFactor for each unit of scroll time.
                if (this.speedFactor > 0 && this.scrollOffset > 0 && this.scrollOffset <= this.timer) {
                    this.distance -= delta;
                    Engine.moveTo(this.board.posX, (short) (this.distance / this.speedFactor), this.board);
                }
                return;
            case 9:
                // Kind 9 counts timer up to the limit held in distance.
                this.timer += delta;
                if (this.pendingExit || this.timer >= this.distance)
                    Engine.leaveScreen(this.game);
                return;
        }
    }

    public void onInputRelease(int key) {
        switch (this.kind) {
            case 7:
                // A key release ends a kind 7 screen on its next updateState.
                this.finished = true;
                return;
            case 8:
                // Setting scrollOffset to 10000 makes the next updateState with a positive delta
                // pass 10000 and exit.
                this.scrollOffset = 10000;
                return;
            case 9:
                if (this.finished)
                    this.pendingExit = true;
                return;
        }
    }

    public void saveState() {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                Engine.closeLevel(this);
                return;
            case 3: {
                Engine state = this.game.engine;
                int first = state.firstOption;
                int second = state.secondOption;
                int third = state.thirdOption;
                // Any change fires event 48 once, followed by one event per changed option; if
                // only the second option changed, events 48 and 46 are fired before the level
                // closes.
                if ((this.timer != first) || (this.distance != second) || (this.speedFactor != third))
                    Engine.fireEvent(48, this.game);
                if (this.timer != first)
                    Engine.fireEvent(45, this.game);
                if (this.distance != second)
                    Engine.fireEvent(46, this.game);
                if (this.speedFactor != third)
                    Engine.fireEvent(47, this.game);
                Engine.closeLevel(this);
                return;
            }
            case 6:
                // Kind 6 rewinds, stops and detaches the effect ticker before closing, and skips
                // this when effect was never set.
                if (this.effect != null) {
                    Ticker ticker = this.effect;
                    ticker.time = 0;
                    ticker.stopped = true;
                    Engine.detach(this.effect, Engine.app.game.scene);
                }
                Engine.closeLevel(this);
                return;
            case 7:
            case 9:
                Engine.closeOverlay(this);
                return;
            default:
                Engine.closeOverlay(this);
                return;
        }
    }

    public void onPause(int reason) {}

    public void loadFrame() {
        // isReady polls the set loaded here for sceneId before update starts the screen.
        this.resources = Engine.loadResources(this.sceneId, true, this.game);
    }

    public void releaseHold() {
        switch (this.kind) {
            case 7:
                // Detaches the splashTicker attached in initState before releasing.
                Engine.detach(this.splashTicker, Engine.app.game.scene);
                Engine.releaseLevel(this);
                return;
            case 4:
                Engine.releaseLevel(this);
                // Kind 4 requests the menu after releasing, except when the game's screenId is 11.
                if (this.game.screenId != 11)
                    this.game.engine.menuRequested = true;
                return;
            case 3:
                Engine.releaseLevel(this);
                return;
        }
        Engine.releaseLevel(this);
    }

    public boolean isReady() {
        return Engine.isLoaded(this.resources);
    }

    public boolean handleCommand(int key) {
        // Only kind 3 adds keys: 77, 78 and 79 cycle options 0, 1 and 2 and refresh that row.
        // Every other key, and every key for other kinds, goes to defaultKey. update calls this
        // for held keys, so a held option key keeps cycling.
        if (this.kind != 3)
            return Engine.defaultKey(key, this);
        switch (key) {
            case 77:
                Engine.cycleOption(0, this);
                Engine.refreshOption(0, this);
                break;
            case 78:
                Engine.cycleOption(1, this);
                Engine.refreshOption(1, this);
                break;
            case 79:
                Engine.cycleOption(2, this);
                Engine.refreshOption(2, this);
                break;
            default:
                return Engine.defaultKey(key, this);
        }
        return true;
    }
}
