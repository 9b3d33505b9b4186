import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine: static helpers that take their object last, the app, and (as an instance) the
 * game's settings and menu state.
 */
public class Engine {
    public static App app;

    /** The main menu's screen id. */
    public static int menuScreen = 1;

    /** Loaded resource sets by id. */
    public static Hashtable sets = new Hashtable();

    public boolean menuRequested;

    public boolean menuOpen;

    public byte selectedMode = 3;

    public boolean modeSupported = true;

    public int firstOption;

    public int secondOption;

    public int thirdOption;

    // ---- the game and its screens

    /** Builds the game: its state, the root node, the slot manager, and the first screen. */
    public static void start(App owner) {
        app = owner;
        owner.game = new GameState();
        new Node(3);
        resize((short) owner.getWidth(), (short) owner.getHeight(), owner.game.scene);
        SlotManager slots = new SlotManager();
        slots.stateSet = loadResources(40, true, owner.game);
        slots.fallbackSet = loadResources(42, true, owner.game);
        owner.game.scene.tasks.addElement(slots);
        keepOptions(false, owner.game.engine);
        // Screen 0 is built by the first frame's switchScreen, since leaving is set.
        owner.game.screenId = 0;
        owner.game.leaving = true;
    }

    /** Screen id to [kind, resource set, mode]; id 11 is a level. */
    public static final int[][] SCREENS = { {7, 30, 0}, {0, 31, 0}, {1, 32, 0}, {2, 33, 0}, {3, 34, 0},
            {4, 35, 0}, {5, 36, 0}, {6, 37, 0}, {8, 38, 0}, {9, 39, 0} };

    public static Screen createScreen(int id, GameState game) {
        if (id == 11)
            return new GameplayScreen(game);
        // Ids other than 11 must lie in 0 to 9, the rows of SCREENS.
        int[] s = SCREENS[id];
        // the timed screen lasts 3000 and a key release ends it sooner
        if (s[0] == 9)
            return new LevelScreen(game, (byte) s[2], s[1], 3000, true, 9);
        return new LevelScreen(game, (byte) s[2], s[1], s[0]);
    }

    /** One frame: switches screen when asked, updates the screen, then plays the scene. */
    public static void frame(int time, int delta) {
        GameState game = app.game;
        // Switching comes first, so a change asked for during input or the last frame takes effect
        // before any update.
        if (game.leaving)
            switchScreen(game);
        game.current.update(time, delta);
        game.current.onTick();
        if (game.current instanceof LevelScreen)
            tick(((LevelScreen) game.current).root);
        // A pause request is checked after the update and leads to the menu in the same frame.
        if (game.pauseRequested) {
            game.screenId = menuScreen;
            switchScreen(game);
        }
        playScene(game.scene, delta);
    }

    public static void switchScreen(GameState game) {
        Screen old = game.current;
        // Cleared before the old screen's hooks run, so a request they raise holds until the next
        // frame.
        game.leaving = false;
        game.pauseRequested = false;
        if (old != null) {
            // The old screen saves and unloads before the new one is built.
            old.saveState();
            old.releaseHold();
            old.unload();
        }
        game.current = createScreen(game.screenId, game);
        game.current.loadFrame();
    }

    /** Each frame every widget of the screen ticks (a text layer rewraps) and updates. */
    public static void tick(Widget w) {
        if (w == null)
            return;
        w.tick();
        w.update();
        for (int i = 0; w.children != null && i < w.children.length; i++)
            tick(w.children[i]);
    }

    public static void playScene(Scene scene, int delta) {
        // size() is read each pass, so a ticker added while playing is played in the same pass.
        for (int i = 0; i < scene.tickers.size(); i++) {
            Ticker ticker = (Ticker) scene.tickers.elementAt(i);
            if (!ticker.stopped)
                play(ticker, delta);
        }
        for (int i = 0; i < scene.tasks.size(); i++)
            ((Task) scene.tasks.elementAt(i)).refresh(delta, i);
    }

    /** Advances a ticker; each keyframe saves its base when it starts and applies once it ends. */
    public static void play(Ticker ticker, int delta) {
        int before = ticker.time;
        ticker.time += delta;
        for (int i = 0; ticker.keyframes != null && i < ticker.keyframes.length; i++) {
            Keyframe frame = ticker.keyframes[i];
            if (frame.target == null)
                continue;
            int end = frame.delay + frame.duration;
            // The start applies when the time crosses the delay, or on the ticker's first advance
            // from 0, which applies every keyframe's start at once. Landing exactly on the delay
            // waits an advance, when before equals the delay.
            if (before <= frame.delay && ticker.time > frame.delay || before == 0)
                frame.target.applyKeyframe(frame.property, false, frame);
            // The end applies once, on the advance that reaches it, with elapsed pinned to
            // duration so overshoot does not show: delay 100, duration 200, an advance from 280 to
            // 320 applies it.
            if (before < end && ticker.time >= end) {
                frame.elapsed = frame.duration;
                frame.target.applyKeyframe(frame.property, true, frame);
            }
        }
    }

    /** A key press: soft keys (-6 left, -7 right) choose their soft-key control. */
    public static void keyPressed(int key) {
        Screen screen = app.game.current;
        if (screen instanceof LevelScreen) {
            LevelScreen s = (LevelScreen) screen;
            // A level's open menu gets the soft keys (left 13 choose, right 1 back), fire and up and
            // down as commands.
            if (s instanceof GameplayScreen && ((GameplayScreen) s).activeMenu != null) {
                // With a level menu open only the soft keys, up, down and fire get through, as
                // commands; every other key is dropped.
                if (key < 0 || key == 3 || key == 4 || key == 12)
                    s.handleCommand(key == -6 ? 13 : key == -7 ? 1 : key);
                return;
            }
            // A held key repeats every second frame after a first wait of ten frames; a menu
            // screen hears only the releases of the keys pressed on it.
            if (!(s instanceof GameplayScreen)) {
                s.repeatKey = key;
                s.repeatTimer = -8;
            }
            Control softKey = key == -6 ? s.leftSoftKey : key == -7 ? s.rightSoftKey : null;
            if (softKey != null) {
                // A soft key acts only when shown, enabled and tagged, and its press never reaches
                // handleKey either way.
                if (softKey.shown && softKey.enabled && softKey.tag != 0)
                    s.handleEvent(softKey, -125, 0);
                return;
            }
        }
        screen.handleKey(key);
    }

    public static void keyReleased(int key) {
        Screen screen = app.game.current;
        // a track change key repeats only while held
        if (screen instanceof GameplayScreen) {
            // The release still goes on to onInputRelease below.
            if (key == 1 || key == 2)
                ((GameplayScreen) screen).pendingKey = 0;
        } else if (screen instanceof LevelScreen) {
            // repeatKey holds only the latest press, so releasing an earlier key after a second
            // press is dropped.
            if (((LevelScreen) screen).repeatKey != key)
                return;
            ((LevelScreen) screen).repeatKey = 0;
        }
        screen.onInputRelease(key);
    }

    public static void pointer(int type, int x, int y) {
        InputEvent event = new InputEvent();
        event.type = type;
        event.x = x;
        event.y = y;
        app.game.current.handleEvent(event);
    }

    /** Draws the scene, then the current screen's widgets. */
    public static void paint(Graphics g, int width, int height) {
        // The clip is reset to the whole canvas because draw saves and restores the surface's
        // clip, starting from this one.
        g.setClip(0, 0, width, height);
        g.setColor(0x102040);
        g.fillRect(0, 0, width, height);
        PaintSurface out = new PaintSurface();
        out.graphics = g;
        out.clipWidth = (short) width;
        out.clipHeight = (short) height;
        GameState game = app.game;
        draw(game.scene, out);
        // The controller's scene comes after the game scene and under the screen's widgets.
        if (game.current instanceof GameplayScreen && ((GameplayScreen) game.current).controller != null) {
            draw(((GameplayScreen) game.current).controller.scene, out);
            drawEmitters(((GameplayScreen) game.current).controller.scene, out);
            drawRide(game.world, ((GameplayScreen) game.current).controller.scene, out);
        }
        if (game.current instanceof LevelScreen) {
            LevelScreen s = (LevelScreen) game.current;
            draw(s.root, out);
            // the credits board scrolls inside its viewport
            if (s.scrollView != null) {
                // Drawn last, so the viewport clip is left as it is.
                g.setClip(s.scrollView.posX, s.scrollView.posY, s.scrollView.width, s.scrollView.height);
                draw(s.scrollView, out);
            }
        }
    }

    /**
     * Draws a widget, then its children clipped to its box. A control with flag 1 draws only its
     * focused child, and the focused entry of the screen's panel gets a frame.
     */
    public static void draw(Widget w, Surface out) {
        if (w == null || !w.shown)
            return;
        w.paint(out);
        if (w.children == null)
            return;
        Graphics g = out.graphics;
        // Children are clipped to this widget's box within the parent's clip and placed relative
        // to it; clip and offsets are put back after.
        short[] clip = {out.clipX, out.clipY, out.clipWidth, out.clipHeight};
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.clipRect(out.offsetX + w.posX, out.offsetY + w.posY, w.width, w.height);
        out.clipX = (short) g.getClipX();
        out.clipY = (short) g.getClipY();
        out.clipWidth = (short) g.getClipWidth();
        out.clipHeight = (short) g.getClipHeight();
        out.offsetX += w.posX;
        out.offsetY += w.posY;
        Control control = w instanceof Control ? (Control) w : null;
        for (int i = 0; i < w.children.length; i++) {
            if (control == null || (control.flags & 1) == 0 || control.focusIndex == i)
                draw(w.children[i], out);
        }
        out.offsetX -= w.posX;
        out.offsetY -= w.posY;
        out.clipX = clip[0];
        out.clipY = clip[1];
        out.clipWidth = clip[2];
        out.clipHeight = clip[3];
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        Screen screen = app.game.current;
        // The focus frame is drawn after the clip is restored, so it can lie just outside the
        // panel: a child at x 10, 20 wide, gets a rectangle whose sides are at x 9 and 30.
        if (control != null && screen instanceof LevelScreen && ((LevelScreen) screen).panel == w
                && control.focusIndex < w.children.length) {
            Widget focused = w.children[control.focusIndex];
            out.graphics.setColor(0xFFCC00);
            out.graphics.drawRect(out.offsetX + w.posX + focused.posX - 1, out.offsetY + w.posY + focused.posY - 1, focused.width + 1, focused.height + 1);
        }
    }

    /** Each emitter's latest item: its chooser's tile at the next point of its path. */
    public static void drawEmitters(Scene scene, Surface out) {
        for (int k = 0; k < scene.emitters.length; k++) {
            Emitter emitter = scene.emitters[k];
            short[] path = scene.paths[k];
            if (emitter == null || emitter.source == null || path == null)
                continue;
            // The path holds x, y pairs and needs at least one; items cycle through its points: 6
            // shorts make 3 points, and count 4 draws at point 1 (shorts 2 and 3).
            int point = emitter.count % (path.length / 2) * 2;
            Bitmap tile = emitter.source.tiles;
            drawImage(tile, (short) (scene.posX + path[point]), (short) (scene.posY + path[point + 1]), (short) 0, (short) 0, tile.imageWidth, tile.imageHeight, false, false, out);
        }
    }

    /**
     * The tracks and the rider, 16 pixels a unit, upward from the scene's bottom, following the
     * rider across and scrolled by the scene.
     */
    public static void drawRide(World world, Scene scene, Surface out) {
        World rider = world.player;
        if (world.tracks == null || rider.segments == null)
            return;
        Graphics g = out.graphics;
        // Positions shift right 12 to pixels, and the rider stays 40 pixels in from the scene's
        // left with the tracks moving under it: posX 409600 is 100, so left is scene.posX - 60.
        int left = scene.posX + 40 - (rider.posX >> 12);
        // The ground line is 70 pixels above the scene's bottom and y counts upward, so heights
        // are subtracted.
        int bottom = scene.posY + scene.height - 70 - scene.scrollY;
        for (int t = 0; t < world.trackCount; t++) {
            g.setColor(t == world.currentTrack ? 0xFFFFFF : 0x808080);
            for (int i = 0; i < world.trackLengths[t]; i++) {
                Segment s = world.tracks[t][i];
                // Segments with either bit of 0x30 set are not drawn; the shifts below apply to
                // the sums, since + binds tighter than >>.
                if ((s.flags & 0x30) == 0)
                    g.drawLine(left + (s.start >> 12), bottom - (s.top >> 12), left + (s.start + s.length >> 12), bottom - (s.top + s.spanY >> 12));
            }
        }
        g.setColor(0xFFCC00);
        // A 7 by 7 square centred on the rider's x, its bottom row one pixel above the rider's y.
        g.fillRect(left + (rider.posX >> 12) - 3, bottom - (rider.posY >> 12) - 7, 7, 7);
    }

    // ---- screens

    public static void initScreen(GameState game, byte mode, int id, LevelScreen s) {
        s.game = game;
        s.mode = mode;
        s.sceneId = id;
        s.itemTexts = new Text[17];
        s.stageTitles = new Text[14];
    }

    public static void startScreen(Screen s) {
        // Only the next screen id changes; the switch waits until something sets leaving.
        app.game.screenId = menuScreen;
    }

    /** Entry 0 of the screen's set is its root, 1 its panel, 2 and 3 its soft keys. */
    public static void prepareLevel(LevelScreen s) {
        prepareOverlay(s);
        s.panel = (Widget) getResource(1, s.resources);
        s.leftSoftKey = (Control) getResource(2, s.resources);
        s.rightSoftKey = (Control) getResource(3, s.resources);
    }

    public static void prepareOverlay(LevelScreen s) {
        s.root = (Control) getResource(0, s.resources);
        // The HUD layer is the root itself.
        s.hudLayer = s.root;
    }

    public static void closeLevel(LevelScreen s) {
        closeOverlay(s);
        s.panel = null;
        s.leftSoftKey = null;
        s.rightSoftKey = null;
    }

    public static void closeOverlay(LevelScreen s) {
        s.root = null;
        s.hudLayer = null;
    }

    public static void releaseLevel(LevelScreen s) {
        // The set leaves the cache, so opening the screen again rereads its file.
        releasePack(s.sceneId, s.game);
        s.resources = null;
    }

    public static void leaveScreen(GameState game) {
        game.leaving = true;
    }

    public static void changeState(int screenId) {
        app.game.screenId = screenId;
        app.game.leaving = true;
    }

    public static void sendEvent(Screen source, int event, int value, Screen target) {
        if (target instanceof LevelScreen)
            ((LevelScreen) target).handleEvent(null, event, value);
    }

    public static void hideMenu(GameState game) {
        game.pauseRequested = false;
    }

    public static void setMenuShown(boolean shown, GameState game) {
        if (game.current instanceof LevelScreen && ((LevelScreen) game.current).root != null)
            setVisible(!shown, ((LevelScreen) game.current).root);
    }

    /**
     * Keys 3 and 4 move the panel's focus (event -128), 12 and 13 choose the focused entry
     * (event -125); commands 20 to 29 open screen command - 20 and 31 the level, 1 goes back to
     * the menu; 100 to 147 choose goal command - 100 (group * 4 + slot, the group also being the
     * stage; the rider starts afresh) and open its details.
     */
    public static boolean defaultKey(int key, LevelScreen s) {
        Control panel = s.panel instanceof Control ? (Control) s.panel : null;
        // Up steps n - 1, one back modulo n: focus 0 of 5 goes to 4. Hidden entries and disabled
        // controls are passed over; if none qualifies, the n steps end where they began, and the
        // move event is still sent.
        if ((key == 3 || key == 4) && panel != null && panel.children != null) {
            int n = panel.children.length;
            int i = panel.focusIndex;
            for (int k = 0; k < n; k++) {
                i = (i + (key == 3 ? n - 1 : 1)) % n;
                Widget w = panel.children[i];
                if (w.shown && (!(w instanceof Control) || ((Control) w).enabled))
                    break;
            }
            panel.focusIndex = i;
            s.handleEvent(panel.children[i], -128, 1);
            return true;
        }
        if ((key == 12 || key == 13) && panel != null && panel.children != null)
            return s.handleEvent(panel.children[panel.focusIndex], -125, 0);
        // a key held on the screen (repeatKey) is no command: 5 (24) opens no screen
        if (key >= 20 && key - 20 < SCREENS.length && key != s.repeatKey || key == 31 || key == 1) {
            changeState(key == 1 ? menuScreen : key - 20);
            return true;
        }
        if (key >= 100 && key < 148) {
            World world = s.game.world;
            // The index 0 to 47 splits into group index / 4 and slot index % 4: tag 137 is index
            // 37, group 9, slot 1, shown on the details screen as level 10, goal 2.
            world.group = toIndex(key) / 4;
            // the goal is put in play, for a new try, and the level starts afresh
            World.selectSlot(toIndex(key) % 4, world);
            World.activateEntry(true, World.currentEntry(world));
            World.refreshSlot(world);
            world.stage = world.group;
            // Both the world and the rider are marked for a reset.
            world.resetPending = world.player.resetPending = true;
            changeState(5);
            return true;
        }
        return false;
    }

    /** A chosen control (event -125) sends its tag as a command. */
    public static boolean dispatchEvent(Widget source, int event, int value, LevelScreen s) {
        // Tag 0 means no command.
        if (event == -125 && source instanceof Control && ((Control) source).tag != 0)
            return s.handleCommand(((Control) source).tag);
        return false;
    }

    public static void setLeftLabel(Text label, LevelScreen s) {
        setLabel(label, s.leftSoftKey);
    }

    public static void setRightLabel(Text label, LevelScreen s) {
        setLabel(label, s.rightSoftKey);
    }

    /** A soft key shows its label in its first child; a null label hides it. */
    public static void setLabel(Text label, Control softKey) {
        if (softKey == null)
            return;
        // A null label hides the key but leaves its old text in place.
        if (label != null)
            setText(label, (TileMap) softKey.children[0]);
        setVisible(label != null, softKey);
    }

    public static boolean hasFlag(int flags, byte flag) {
        return (flags & flag) != 0;
    }

    /** A list entry's tag is 100 times its list plus its index: goals are 100 + i, modes 200 + mode. */
    public static int toIndex(int tag) {
        // Tag 137 gives 37, tag 205 gives 5.
        return tag % 100;
    }

    /** The position in the screen's list of the entry for index id (the first entry if none). */
    public static int lookupSlot(int id, LevelScreen s) {
        Widget[] entries = s.panel.children;
        for (int i = 0; i < entries.length; i++)
            if (toIndex(((Control) entries[i]).tag) == id)
                return i;
        // A miss gives 0, the same as a match on the first entry.
        return 0;
    }

    /** Focuses entry slot of the list; with notify set the screen hears it as a focus move (-128). */
    public static void selectItem(int slot, boolean notify, Control list) {
        setValue(slot, list);
        // With notify set the current screen must be a LevelScreen.
        if (notify)
            ((LevelScreen) app.game.current).handleEvent(list.children[slot], -128, 1);
    }

    /** Option row 1 is the player count: one to four players, of the row's six entries. */
    public static int countOptions(LevelScreen s) {
        return 4;
    }

    /**
     * Moves option row to its next value, back to the first after the last (row 1 after
     * countOptions), and keeps it as the state's option.
     */
    public static void cycleOption(int row, LevelScreen s) {
        Control values = (Control) componentAt(1, childAt(row, (Control) s.panel));
        // Row 1 wraps after 4 values, so 3 goes to 0 though the row has six entries; other rows
        // wrap at their entry count.
        int v = (values.focusIndex + 1) % (row == 1 ? countOptions(s) : values.children.length);
        setValue(v, values);
        Engine state = s.game.engine;
        if (row == 0)
            state.firstOption = v;
        else if (row == 1)
            state.secondOption = v;
        else
            state.thirdOption = v;
    }

    public static void refreshOption(int row, LevelScreen s) {
        invalidate(childAt(row, (Control) s.panel));
    }

    /**
     * Game events. 48 (an option changed) keeps the options; 45, 46 and 47 (option 0, 1 or 2
     * changed) take effect where each option is read: option 0 by World.isSoundOn (0 is on),
     * option 1 by the players screen (readSetting 1); option 2 is read nowhere else.
     */
    public static void fireEvent(int event, GameState game) {
        if (event == 48)
            keepOptions(true, game.engine);
    }

    /**
     * The options last in the phone's record store "options", one record of three bytes: a save
     * writes them, a load reads them (the first load writes the defaults).
     */
    public static void keepOptions(boolean save, Engine state) {
        try {
            // The store is made if missing; on the first load it has no record, so the in-memory
            // values are written as record 1, then read back.
            RecordStore store = RecordStore.openRecordStore("options", true);
            byte[] b = {(byte) state.firstOption, (byte) state.secondOption, (byte) state.thirdOption};
            if (store.getNumRecords() == 0)
                store.addRecord(b, 0, 3);
            else if (save)
                store.setRecord(1, b, 0, 3);
            // Each option passes through a byte, so values above 127 come back negative.
            b = store.getRecord(1);
            state.firstOption = b[0];
            state.secondOption = b[1];
            state.thirdOption = b[2];
            // On a record-store failure the options stay as they are in memory.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /** The details screen names the chosen goal: label 4 gets text 5, the level, text 6, the goal. */
    public static void initDetails(LevelScreen s) {
        Text t = new Text((Text) getResource(5, s.resources));
        // Group and slot count from 0 and are shown from 1.
        append(new Text(s.game.world.group + 1).chars, t);
        append(((Text) getResource(6, s.resources)).chars, t);
        append(new Text(s.game.world.slot + 1).chars, t);
        setText(t, (TileMap) getResource(4, s.resources));
    }

    /** Settings 0 to 2 are the three options as stored, counting from zero. */
    public static int readSetting(int id, Engine state) {
        return id == 0 ? state.firstOption : id == 1 ? state.secondOption : state.thirdOption;
    }

    // ---- widgets

    public static Control childAt(int index, Control parent) {
        return (Control) parent.children[index];
    }

    public static Widget childAt(int index, Sprite parent) {
        return parent.children[index];
    }

    public static Widget componentAt(int index, Control container) {
        return container.children[index];
    }

    public static void setValue(int value, Control c) {
        c.focusIndex = value;
        invalidate(c);
    }

    public static void setEnabled(boolean on, Control c) {
        c.enabled = on;
        invalidate(c);
    }

    public static void setVisible(boolean visible, Widget w) {
        w.shown = visible;
        invalidate(w);
    }

    public static void layout(Control panel) {
        invalidate(panel);
    }

    public static void moveTo(short x, short y, Widget w) {
        w.posX = x;
        w.posY = y;
        invalidate(w);
    }

    public static void resize(short width, short height, Widget w) {
        w.width = width;
        w.height = height;
        invalidate(w);
    }

    public static short[] fitSize(short width, short height) {
        return new short[] {width, height};
    }

    public static void invalidate(Widget w) {
        w.dirty = true;
        // Before Engine.start sets app, only the flag is set.
        if (app != null)
            app.repaint();
    }

    public static void attach(Ticker ticker, Scene scene) {
        if (scene.tickers.indexOf(ticker) < 0)
            scene.tickers.addElement(ticker);
    }

    public static void detach(Ticker ticker, Scene scene) {
        scene.tickers.removeElement(ticker);
    }

    public static void attach(Scene scene, Widget child) {
        // The array grows by one per child; its order is drawing order.
        Widget[] old = scene.children == null ? new Widget[0] : scene.children;
        Widget[] grown = new Widget[old.length + 1];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = child;
        scene.children = grown;
    }

    /**
     * The scene takes the seven slot nodes under the root, once: a node whose flag is set is
     * active, and its body, if any, is drawn with the scene.
     */
    public static void attachSlots(SlotManager mgr, Scene scene) {
        // The manager leaves the task list, so it hands over its slots only once.
        scene.tasks.removeElement(mgr);
        scene.slots = mgr.slots;
        scene.slotFlags = mgr.slotFlags;
        for (int i = 0; i < mgr.slots.length; i++) {
            Node node = mgr.slots[i];
            // the seventh slot stays empty when the manager has no fallback set
            if (node == null)
                continue;
            node.parent = getRoot();
            // A slot's body is shown exactly when its flag is non-zero.
            node.active = mgr.slotFlags[i] != 0;
            if (node.body != null) {
                node.body.shown = node.active;
                attach(scene, node.body);
            }
        }
    }

    public static Node getRoot() {
        return app.root;
    }

    // ---- text layers

    public static void setText(Text text, TileMap map) {
        map.text = new Text(text);
        wrapText(map);
        invalidate(map);
    }

    /**
     * Breaks the text into lines of at most the box width (when the layer wraps): colorBuffer
     * gets the line starts plus the end, lineWidths the width of each line.
     */
    public static void wrapText(TileMap map) {
        byte[] chars = map.text.chars;
        int length = length(chars);
        String text = new String(chars, 0, length);
        Font font = Font.getDefaultFont();
        // A line takes at least one byte, so length lines, the empty-text line and the end mark
        // fit.
        short[] starts = new short[length + 2];
        short[] widths = new short[length + 1];
        int lines = 0;
        int start = 0;
        // lines == 0 gives empty text one empty line.
        while (start < length || lines == 0) {
            int end = length;
            // A layer that does not wrap is one line, not split even at newlines.
            if (map.visible) {
                int lastSpace = -1;
                for (end = start; end < length && chars[end] != '\n'; end++) {
                    if (chars[end] == ' ')
                        lastSpace = end;
                    // end > start keeps at least one byte a line even if wider than the box. The
                    // break goes at the last space after the line start, else before the byte that
                    // overflowed: "ab cdef" with room for four overflows at d and breaks at the
                    // space, giving ab then cdef.
                    if (font.substringWidth(text, start, end + 1 - start) > map.width && end > start) {
                        if (lastSpace > start)
                            end = lastSpace;
                        break;
                    }
                }
            }
            starts[lines] = (short) start;
            widths[lines] = (short) font.substringWidth(text, start, end - start);
            lines++;
            // The space or newline that ended a line is skipped; a mid-word break keeps the next
            // byte.
            start = end < length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
        }
        // The end mark lets line i run up to starts[i + 1].
        starts[lines] = (short) length;
        map.colorBuffer = starts;
        map.lineWidths = widths;
        map.lineCount = (short) lines;
        // The width used is kept so a change of box width can be told.
        map.wrapWidth = map.width;
    }

    public static int alignOffset(byte align, short boxWidth, short lineWidth) {
        return align == 1 ? (boxWidth - lineWidth) / 2 : align == 2 ? boxWidth - lineWidth : 0;
    }

    public static int fontHeight(Animation font) {
        // The height is frame 0, the first number of the font entry.
        return font.frames[0];
    }

    public static void markActive(boolean active, TileMap map) {
        map.dirty = active;
    }

    public static void applyTileCount(int count, TileMap map) {
        map.tileCount = count;
        invalidate(map);
    }

    public static void copyShorts(short[] src, short[] dest) {
        System.arraycopy(src, 0, dest, 0, src.length);
    }

    // ---- drawing

    /** Draws in the surface's clip, unless the text is known to lie inside it. */
    public static void drawText(Surface out, Text text, short x, short y, int start, int count, Animation font) {
        Graphics g = out.graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // With unclipped set the caller's clip is kept; either way it is restored after.
        if (!out.unclipped)
            g.setClip(out.clipX, out.clipY, out.clipWidth, out.clipHeight);
        g.setColor(0xFFFFFF);
        // Trimming drops the spaces a wrapped line keeps; text is always white.
        g.drawString(new String(text.chars, start, count).trim(), x + out.offsetX, y + out.offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static Image image(Bitmap bitmap) {
        if (bitmap.image == null)
            bitmap.image = Image.createImage(Math.max(1, bitmap.imageWidth), Math.max(1, bitmap.imageHeight));
        return bitmap.image;
    }

    public static void drawImage(Bitmap img, short x, short y, short srcX, short srcY, short w, short h, boolean flipped, boolean solid, Surface out) {
        // The source is cut to what remains past srcX and srcY, and nothing is drawn when that is
        // empty; transform 2 is Sprite.TRANS_MIRROR.
        int width = Math.min(w, img.imageWidth - srcX);
        int height = Math.min(h, img.imageHeight - srcY);
        if (width > 0 && height > 0)
            out.graphics.drawRegion(image(img), srcX, srcY, width, height, flipped ? 2 : 0, x + out.offsetX, y + out.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /** The whole image repeated over the box. */
    public static void drawRegion(Bitmap img, short imgW, short imgH, short a, short b, short c, short d, short srcW, short srcH, short x, short y, short w, short h, Surface out) {
        Graphics g = out.graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + out.offsetX, y + out.offsetY, w, h);
        // The image steps by srcW and srcH, not its own size, inside the clipped box; a zero step
        // draws nothing instead of looping forever.
        for (int ty = 0; ty < h && srcH > 0; ty += srcH)
            for (int tx = 0; tx < w && srcW > 0; tx += srcW)
                g.drawImage(image(img), x + out.offsetX + tx, y + out.offsetY + ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** tileCount copies of the image side by side, from the box's left edge, kept inside it. */
    public static void drawTiled(int tileCount, Surface out, short x, short y, short w, short h, boolean flipped, boolean solid, boolean visible, boolean looping, Bitmap image) {
        // Only whole copies that fit are drawn: box 50, image 16 wide, tileCount 5 draws 3.
        for (int i = 0; i < tileCount && (i + 1) * image.imageWidth <= w; i++)
            drawImage(image, (short) (x + i * image.imageWidth), y, (short) 0, (short) 0, image.imageWidth, h, flipped, solid, out);
    }

    public static void fillRect(short x, short y, short w, short h, short r, short g, short b, PaintSurface out) {
        out.graphics.setColor(r, g, b);
        out.graphics.fillRect(x + out.offsetX, y + out.offsetY, w, h);
    }

    // ---- text

    public static Text text(String s) {
        byte[] bytes = s.getBytes();
        Text t = new Text();
        // The spare byte stays 0 and ends the text; getBytes uses the platform's default encoding.
        t.chars = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, t.chars, 0, bytes.length);
        return t;
    }

    public static int length(byte[] chars) {
        int n = 0;
        // chars must hold a zero byte, or the scan runs past the end.
        while (chars[n] != 0)
            n++;
        return n;
    }

    public static void append(byte[] src, Text dest) {
        appendRange(src, 0, length(src), dest);
    }

    public static void appendRange(byte[] src, int start, int count, Text dest) {
        int n = length(dest.chars);
        // One spare byte keeps the result zero-terminated.
        byte[] grown = new byte[n + count + 1];
        System.arraycopy(dest.chars, 0, grown, 0, n);
        System.arraycopy(src, start, grown, n, count);
        dest.chars = grown;
    }

    /** The bytes from start to end (-1: to the end). */
    public static Text substring(int start, int end, Text src) {
        Text t = new Text();
        // end is exclusive; -1 runs to the zero byte.
        appendRange(src.chars, start, (end < 0 ? length(src.chars) : end) - start, t);
        return t;
    }

    public static boolean textEquals(Text a, Text b) {
        return toJavaString(a).equals(toJavaString(b));
    }

    public static String toJavaString(Text t) {
        return new String(t.chars, 0, length(t.chars));
    }

    // ---- resource sets

    /** Loads set id (at once, whatever the flag) unless it is loaded already. */
    public static ResourceSet loadResources(int id, boolean flag, GameState game) {
        // A set stays cached until releasePack drops it; later loads return the same object.
        ResourceSet set = (ResourceSet) sets.get(new Integer(id));
        if (set == null) {
            set = read(id);
            sets.put(new Integer(id), set);
        }
        return set;
    }

    public static boolean isLoaded(ResourceSet set) {
        // read clears lines after building every entry, so lines still set means the set is
        // mid-read.
        return set != null && set.lines == null;
    }

    public static void releasePack(int id, GameState game) {
        sets.remove(new Integer(id));
    }

    public static Object getResource(int index, ResourceSet set) {
        return set.entries[index];
    }

    /**
     * Reads /res/ID.txt: a line per entry (blank lines and lines starting with # are skipped),
     * tokens split at spaces, "quoted text" one token, @N the set's entry N (built on first use).
     */
    public static ResourceSet read(int id) {
        ResourceSet set = new ResourceSet();
        set.id = id;
        Vector lines = new Vector();
        try {
            InputStream in = Engine.class.getResourceAsStream("/res/" + id + ".txt");
            StringBuffer buffer = new StringBuffer();
            // Bytes become chars one to one; trim also removes a carriage return, so CRLF files
            // read the same.
            for (int c = in.read(); ; c = in.read()) {
                if (c >= 0 && c != '\n') {
                    buffer.append((char) c);
                    continue;
                }
                String line = buffer.toString().trim();
                if (line.length() > 0 && line.charAt(0) != '#')
                    lines.addElement(line);
                buffer.setLength(0);
                // A last line without a newline is kept.
                if (c < 0)
                    break;
            }
            in.close();
        } catch (Exception e) {
            // A missing file, which gives a null stream, or any read failure becomes one error
            // naming the set.
            throw new RuntimeException("resource set " + id + ": " + e);
        }
        set.lines = new String[lines.size()];
        lines.copyInto(set.lines);
        set.entries = new Object[set.lines.length];
        // Entries are built in order; an @N to a later entry builds it early, and build's null
        // check keeps it from being built twice. References must not form a loop.
        for (int i = 0; i < set.entries.length; i++)
            build(i, set);
        set.lines = null;
        return set;
    }

    public static Object build(int index, ResourceSet set) {
        if (set.entries[index] == null) {
            // The cursor is saved so a nested @N build resumes the outer line where it stopped.
            String[] tokens = set.tokens;
            int pos = set.pos;
            set.tokens = split(set.lines[index]);
            set.pos = 0;
            set.entries[index] = readEntry(set);
            set.tokens = tokens;
            set.pos = pos;
        }
        return set.entries[index];
    }

    public static String[] split(String line) {
        Vector tokens = new Vector();
        int i = 0;
        while (i < line.length()) {
            if (line.charAt(i) == ' ') {
                i++;
                continue;
            }
            int end;
            if (line.charAt(i) == '"') {
                // A quoted token keeps its opening quote, which readObject looks for, and drops
                // the closing one, which must be there: the line text "Hi there" gives the tokens
                // text and a quote followed by Hi there.
                end = line.indexOf('"', i + 1);
                tokens.addElement(line.substring(i, end));
                i = end + 1;
            } else {
                end = line.indexOf(' ', i);
                end = end < 0 ? line.length() : end;
                tokens.addElement(line.substring(i, end));
                i = end;
            }
        }
        String[] out = new String[tokens.size()];
        tokens.copyInto(out);
        return out;
    }

    /**
     * Entry kinds: text "T"; int N; data N...; shorts N...; bitmap W H; font HEIGHT SPACING;
     * map TYPE X Y W H then per type (0: BITMAP BITS, 1: TEXT FONT ALIGN 0 WRAP, 2: RGB565,
     * other: BITMAP TILECOUNT); control X Y W H TAG FLAGS CHILD...; sprite X Y W H STYLE CHILD...;
     * gauge END RATE CHILD...; ticker KEYFRAME...; key PROPERTY DELAY DURATION RELATIVE TARGET
     * V0 V1 V2; node TYPE; emitter.
     */
    public static Object readEntry(ResourceSet in) {
        String kind = in.tokens[in.pos++];
        if (kind.equals("text"))
            return readObject((byte) 1, false, false, in);
        if (kind.equals("int"))
            return new Integer(readInt(in));
        if (kind.equals("data") || kind.equals("shorts")) {
            // Every token after the kind is a number; shorts keep only the low 16 bits.
            int[] values = new int[in.tokens.length - 1];
            short[] shorts = new short[values.length];
            for (int i = 0; i < values.length; i++)
                shorts[i] = (short) (values[i] = readInt(in));
            if (kind.equals("shorts"))
                return shorts;
            DataBlock block = new DataBlock();
            block.values = values;
            return block;
        }
        if (kind.equals("bitmap")) {
            Bitmap bitmap = new Bitmap();
            bitmap.imageWidth = readShort(in);
            bitmap.imageHeight = readShort(in);
            return bitmap;
        }
        if (kind.equals("font")) {
            Animation font = new Animation(5);
            font.frames = new short[] {readShort(in)};
            font.kind = readByte(in);
            return font;
        }
        if (kind.equals("map")) {
            TileMap map = new TileMap(readInt(in));
            if (map.layerType == 0) {
                map.readFlags(in);
            } else if (map.layerType == 1) {
                map.readState(in);
            } else if (map.layerType == 2) {
                map.readColor(in);
            } else {
                readBase(in, map);
                map.image = (Bitmap) readObject((byte) -21, true, false, in);
                map.tileCount = readInt(in);
            }
            return map;
        }
        if (kind.equals("control") || kind.equals("sprite")) {
            Widget w;
            if (kind.equals("control")) {
                Control c = new Control();
                readBase(in, c);
                c.tag = readInt(in);
                c.flags = readByte(in);
                w = c;
            } else {
                Sprite sprite = new Sprite();
                readBase(in, sprite);
                sprite.style = readByte(in);
                w = sprite;
            }
            // Each remaining token is a child and must be @N, or - for none.
            w.children = new Widget[in.tokens.length - in.pos];
            for (int i = 0; i < w.children.length; i++)
                w.children[i] = (Widget) readObject((byte) 0, false, false, in);
            return w;
        }
        if (kind.equals("gauge")) {
            Gauge gauge = new Gauge();
            gauge.end = readInt(in);
            gauge.rate = readInt(in);
            while (in.pos < in.tokens.length)
                gauge.children.addElement(readObject((byte) 0, false, false, in));
            return gauge;
        }
        if (kind.equals("ticker")) {
            Ticker ticker = new Ticker();
            ticker.keyframes = new Keyframe[in.tokens.length - 1];
            for (int i = 0; i < ticker.keyframes.length; i++)
                ticker.keyframes[i] = (Keyframe) readObject((byte) 0, false, false, in);
            return ticker;
        }
        if (kind.equals("key")) {
            Keyframe frame = new Keyframe();
            frame.property = readInt(in);
            frame.delay = readInt(in);
            frame.duration = readInt(in);
            frame.relative = readByte(in);
            // A - target stays null, and play skips the keyframe.
            frame.target = (Widget) readObject((byte) 0, false, false, in);
            for (int i = 0; i < 3; i++)
                frame.values[i] = readInt(in);
            return frame;
        }
        if (kind.equals("node"))
            return new Node(readInt(in));
        if (kind.equals("emitter"))
            return new Emitter();
        throw new RuntimeException("resource set " + in.id + ": unknown entry " + kind);
    }

    /** x, y, width and height. */
    public static void readBase(ResourceSet in, Widget w) {
        w.posX = readShort(in);
        w.posY = readShort(in);
        w.width = readShort(in);
        w.height = readShort(in);
    }

    /** "text" is a Text, @N entry N of the set, - null. */
    public static Object readObject(byte typeCode, boolean flagA, boolean flagB, ResourceSet in) {
        String token = in.tokens[in.pos++];
        // Any token other than quoted text or @N, such as -, gives null.
        if (token.charAt(0) == '"')
            return text(token.substring(1));
        if (token.charAt(0) == '@')
            return build(Integer.parseInt(token.substring(1)), in);
        return null;
    }

    public static int readInt(ResourceSet in) {
        String token = in.tokens[in.pos++];
        // Only a lowercase 0x prefix reads as hex; 0xFFFFFFFF is past int range and fails.
        if (token.startsWith("0x"))
            return Integer.parseInt(token.substring(2), 16);
        return Integer.parseInt(token);
    }

    public static short readShort(ResourceSet in) {
        // Out-of-range values wrap: 40000 reads as -25536.
        return (short) readInt(in);
    }

    public static byte readByte(ResourceSet in) {
        return (byte) readInt(in);
    }

    public static boolean readBoolean(ResourceSet in) {
        return in.tokens[in.pos++].equals("true");
    }
}
