/*
 * Runs a fixed-size game screen in which runLoop requests a repaint roughly every 80 ms, and paint
 * both draws the current screen and advances the game state through updateState, so drawing, key
 * handling and logic all happen on the paint call. Key events are queued in the static keyMap and
 * drained once per update by processKeys, which routes each action character to a handler chosen
 * by screenState. On the menu the handlers move cursors and switch menus; in the game they set
 * bits in keyFlags that game code reads. screenState picks the screen, menuId and softKeys pick
 * the menu shown inside MENU, and phase picks loading, play, pause or name entry inside GAME.
 * While loading is set, refresh forces nested repaints that draw only a progress bar.
 */
package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Screen geometry is written as literal numbers throughout: fills and clips use 240 by 320, and
 * centering uses 120 and 160 as the midpoints.
 */
public final class MainCanvas extends Canvas implements MapData, FontHolder {
    /**
     * Appended to the last line of VERSION_INFO, so the about screen shows it.
     */
    public static final String VERSION = "1.0.0";
    public GameCore gameCore;
    // screen states
    public static final byte SPLASH = 0;
    public static final byte TRANSITION = 1;
    public static final byte MENU = 2;
    public static final byte GAME = 3;
    public static final byte LOAD_SLOTS = 4;
    public static final byte SAVE_SLOTS = 5;
    public static final byte HELP = 8;
    public static final byte ABOUT = 7;
    /**
     * The constructor overwrites this with SPLASH, so MENU is only the value seen before the first
     * instance is built.
     */
    public static byte screenState = MENU;
    /**
     * While set, paint draws messageText in a framed box over the current screen, and
     * handleMenuKey swallows every key until one of the confirm keys clears it.
     */
    public boolean showMessage = false;
    public String messageText = "";
    public String nameBuffer = "";
    public String labelBuffer = "";
    public String promptText = "";
    public String hintText = "";
    public String infoText = "";
    public PaymentCodes spareHandler;
    /**
     * Rows are indexed by menuId in loadMenuItems: row 0 is the main menu and row 1 the load menu,
     * and menus 3 and 6 get no row. The strings are matched by name in executeMenuItem and the
     * cursor searches that restore the main-menu cursor, so renaming one entry means changing
     * those checks as well.
     */
    public static String[][] menuItems = {{"newGame", "continue", "sound", "help", "about", "exit"}, {"continue", "newGame"}, {"sound"}, {"yes", "no"}};
    public String[] currentItems;
    public static int selectionCount = 8;
    public int cursorX = 0, cursorY = 0;
    /**
     * Picks what drawMainMenu shows: 0 is the item list, 1 the list with the slot picker over it,
     * 3 the sound question and 6 the title screen that waits for any key.
     */
    public static byte menuId = 0;
    /**
     * Bit flags read by drawSoftKeys. Bit 0x4 also decides in setMenu whether the menu being left
     * is pushed.
     */
    public static byte softKeys = 0;
    public static Hashtable textTable;
    /**
     * One bit per key, set by addKeyFlag while screenState is GAME and cleared by releaseKeyFlag,
     * clearKeys or hideNotify.
     */
    public static int keyFlags = 0;
    public Image backgroundImage = null;
    public Image exitConfirmImage;
    public boolean showExitConfirm = false;
    /*滑动*/
    public int slideOffset = 0;
    /**
     * drawTransition advances these counters and animPhase but draws nothing with them.
     */
    public int slideX = 0;
    public int animPhase = 0;

    // soft key label flags
    public static final int SOFT_OK = 0x1;
    public static final int SOFT_CANCEL = 0x2;
    public static final int SOFT_DELETE = 0x8;

    /**
     * Sub-state of GAME. PHASE_NAMES waits for the name form, PHASE_LOAD builds the game in one
     * update, PHASE_PLAY runs it and PHASE_PAUSED holds it while the canvas is hidden.
     */
    public static byte phase = 0;
    public static final byte PHASE_LOAD = 1;
    public static final byte PHASE_PLAY = 2;
    public static final byte PHASE_PAUSED = 4;
    public static final byte PHASE_NAMES = 5;

    /**
     * drawLoading divides by loadTotal, so loadTotal must be non-zero whenever loading is true.
     * For example, loadProgress 9 of loadTotal 15 prints 9 * 100 / 15 = 60%.
     */
    public static int loadProgress = 0, loadTotal = 0;
    /**
     * While true, paint draws only the progress screen and skips updateState. drawLoading clears
     * it once loadProgress reaches loadTotal.
     */
    public static boolean loading = false;
    private Animation weaponIconSheet;
    private FrameAnimator menuRenderer;

    public int frameCount = 0;
    public boolean repaintEnabled = true;

    // menu back stack, 10 bytes per entry: menu id, soft keys, saved value at +4
    private byte[] menuStack = new byte[100];
    /**
     * -1 means the stack is empty. pushMenu stops at index 9, so at most ten 10-byte entries fill
     * the 100-byte array.
     */
    private static int menuStackTop = -1;
    /**
     * Counted in text lines. drawWrappedText recomputes scrollMax on every paint of the help or
     * about screen.
     */
    public static int helpScroll = 0;
    public static int scrollMax = 0;
    /**
     * A non-zero time marks a slot that holds a save. The load menu and handleLoadSlotKey skip
     * slots whose time is 0.
     */
    public static long[] slotTimes = {0, 0, 0};
    public static int[] slotLevels = {0, 0, 0};
    /**
     * Written into each entry pushMenu stores and read back by popMenu.
     */
    private int savedValue;
    public static int lastRecordIndex = -1;

    /**
     * Advances by a fixed 80 per update, not by the real clock, so splash timing and key repeat
     * are counted in updates.
     */
    public static long elapsedTime = 0;
    /**
     * 0 selects sound on and 1 selects off. The left and right keys on the sound question flip it
     * with (value + 1) % 2.
     */
    public static int soundSetting = 0;

    public int menuCursor = 0;

    private Image splashImage;
    private Image logoImage;
    public int frameTick = 0;
    public int progressX = 0;
    public int progressY = 0;
    public int progressHeight = 0;
    public int progressWidth = 0;

    /**
     * Shared queue between the key callbacks, which feed it, and processKeys, which drains it on
     * the paint call.
     */
    public static MultiTapInput keyMap = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    /**
     * drawSplash measures the 2500 and 5000 splash thresholds from this value.
     */
    public static long splashStartTime = 0;
    /**
     * 0 makes updateSplash load the splash images on each update, and 1 makes it release them and
     * open the menu. drawSplash sets 1 and resetSplash sets it back to 0.
     */
    public static int splashState = 0;
    /**
     * Track index passed to Engine both for loading the menu music and for playing it.
     */
    public static int currentMusic = 0;
    /**
     * -1 means a new game; 0 to 2 name a save slot. startNewGame and the PHASE_LOAD step read it
     * to choose between the name form and loading that slot.
     */
    public int recordCursor;
    /**
     * Counts title-screen frames so the prompt text blinks.
     */
    public int blinkTimer;
    public static BitmapFont textFont;
    public static BitmapFont uiFont;
    /**
     * fireHeldKey repeats moveCursor for heldKey when repeatState is 1, or when it is 0 and more
     * than 400 of elapsedTime has passed since lastKeyTime. heldKey -1 means no key repeats.
     */
    private int repeatState;
    private int heldKey;
    private long lastKeyTime;
    public String maleName;
    public String femaleName;
    /**
     * Position reached in cheatCode. checkCheatCode advances it on a matching main-menu key and
     * resets it to 0 otherwise.
     */
    public int cheatIndex;
    public boolean cheatMode;
    public char[] cheatCode;
    /**
     * Shown as the current displayable during PHASE_NAMES. Its done flag moves the game on to
     * PHASE_LOAD.
     */
    public Transition nameForm;
    /**
     * runLoop keeps going while this is true, and paint draws only black while it is false.
     */
    public static boolean running = false;
    public boolean firstRun;
    /**
     * Set by showMainMenu and cleared by unloadMenu, so menu resources load once per visit to the
     * menu.
     */
    public boolean menuReady;
    public static long totalTime = 0;
    /**
     * Timestamp of the last updateFrameTime call. refresh also moves it forward during loads.
     */
    public static long lastFrameTime = 0;
    public static int frameAccumulator = 0;
    /**
     * In menu 4 the right soft key clears this and goes straight back to GAME instead of popping
     * the menu stack.
     */
    public boolean autoAttack;
    /**
     * Computed by loadMenuItems each time menu 0 is shown. The "continue" item reads it.
     */
    public boolean noSave = false;
    /**
     * Counts frames and wraps to 0 after passing 10000.
     */
    public static int frameIndex = 0;
    public static long startTime = 0;
    public long frameStart;
    public long frameEnd;
    public Graphics currentGraphics;
    public static String[] helpLines = null;
    public static String[] aboutLines = null;

    /**
     * Loads both fonts, the text table and the slot summaries before the first paint. It also sets
     * screenState to SPLASH with splashState 0, so the first update that paint runs starts the
     * splash load.
     */
    public MainCanvas() {
        super();
        // Only created; the reference is not kept.
        new Startup();
        this.menuReady = false;
        this.firstRun = true;
        this.recordCursor = -1;
        this.blinkTimer = 0;
        this.heldKey = -1;
        this.savedValue = -1;
        this.maleName = "";
        this.femaleName = "";
        this.cheatIndex = 0;
        this.cheatMode = false;
        // Typing this sequence on the main menu toggles cheatMode. paint then shows a red notice
        // in the top right corner.
        this.cheatCode = new char[]{'*', '#', '*', '#', '0', '0', '0'};
        this.frameStart = 0;
        this.frameEnd = 0;
        this.autoAttack = false;
        setFullScreen(true); //全屏显示
        // The fonts are static, so a second canvas reuses them instead of parsing the files again.
        if (textFont == null) {
            textFont = BitmapFont.parse(ResourceLoader.getInstance().loadBytes("text.bin"));
        }
        if (uiFont == null) {
            uiFont = BitmapFont.parse(ResourceLoader.getInstance().loadBytes("ui.bin"));
        }
        startTime = System.currentTimeMillis();
        // Field initializers have already run, so progressWidth is 0 here and progressX becomes
        // 120 - 0 / 2 = 120.
        this.progressX = 120 - this.progressWidth / 2;
        this.progressY = 292;
        splashState = 0;
        screenState = SPLASH;
        menuId = 0;
        loadTextTable("mainlang.dat");
        loadRecords();
    }

    private void setFullScreen(boolean flag) {
        super.setFullScreenMode(flag);
    }

    public final void refresh() {
        // This forces a synchronous repaint so the progress bar updates during long loads, which
        // run inside paint; that nested paint draws only the loading screen. Outside loading it
        // does nothing.
        if (loading) {
            // Moving lastFrameTime forward during a load means runLoop's next delta covers only
            // the time since the last refresh.
            MainCanvas.updateFrameTime();
            this.repaint();
            // serviceRepaints blocks until the pending paint has finished, so the bar is on screen
            // before the load goes on.
            this.serviceRepaints();
        }
    }

    /**
     * Called on every update while splashState is 0. The null checks make the images load only
     * once, and the fonts are skipped when they already exist.
     */
    private void loadSplash() {
        loading = true;
        loadTotal = 2;
        loadProgress = 0;
        if (this.splashImage == null) {
            ResourceLoader.getInstance();
            this.splashImage = ResourceLoader.loadImage("zed.png");
        }
        if (this.logoImage == null) {
            ResourceLoader.getInstance();
            this.logoImage = ResourceLoader.loadImage("logo.png");
        }
        loadBitmapFonts();
        loading = false;
    }

    /**
     * Dropping the references lets the splash images be reclaimed once the menu takes over.
     */
    private void releaseSplash() {
        this.splashImage = null;
        this.logoImage = null;
    }

    /**
     * Uses the same null guards as the constructor, so the fonts are parsed at most once.
     */
    private static void loadBitmapFonts() {
        if (textFont == null) {
            textFont = BitmapFont.parse(ResourceLoader.getInstance().loadBytes("text.bin"));
        }
        if (uiFont == null) {
            uiFont = BitmapFont.parse(ResourceLoader.getInstance().loadBytes("ui.bin"));
        }
    }

    /**
     * Returns at once while menuReady is set. Otherwise it loads the music, the button sheet and
     * the background, and refreshes the bar as it goes. paint is already inside updateState, so
     * refresh redraws only the loading screen.
     */
    public final void showMainMenu() {
        if (menuReady) {
            return;
        } else {
            loading = true;
            loadTotal = 15;
            loadProgress = 0;
            Engine.getInstance().load("menu.mid", currentMusic);
            ResourceLoader.getInstance();
            if (this.firstRun) {
                this.firstRun = false;
            }
            if (this.weaponIconSheet == null) {
                // This sheet supplies every button frame and label sprite drawn by drawMenuItems
                // through menuRenderer.
                this.weaponIconSheet = ResourceCache.getSheet("weapon_icon_0");
            }
            if (this.menuRenderer == null) {
                this.menuRenderer = new FrameAnimator(this.weaponIconSheet);
            }
            if (backgroundImage == null) {
                ResourceLoader.getInstance();
                this.backgroundImage = ResourceLoader.loadImage("fengmian.png");
            }
            loadProgress = 4;
            ResourceLoader.getInstance();
            loadProgress = 7;
            refresh();
            loadProgress = 9;
            refresh();
            refresh();
            // Setting progress equal to loadTotal lets the next drawLoading show 100%.
            loadProgress = loadTotal;
            menuReady = true;
            loading = false;
            return;
        }
    }

    /**
     * Frees the menu music and images before a game starts, and clears menuReady so that
     * showMainMenu loads them again later.
     */
    public final void unloadMenu() {
        Engine.stop();
        menuReady = false;
        this.backgroundImage = null;
        this.weaponIconSheet = null;
        this.menuRenderer = null;
        exitConfirmImage = null;
        ResourceCache.clearCache();
    }

    /**
     * Splits the file on byte 10 and decodes each line as UTF-8, then turns '^' into a newline.
     * Only lines that end in CR are kept, each split at its first '*'. For example
     * "OK*Confirm\r\n" stores key "OK" with value "Confirm". A last line with no byte 10 is never
     * added. A kept line with no '*' makes substring throw, and the catch then ends the loop, so
     * later lines are lost.
     */
    private static void loadTextTable(String fileName) {
        textTable = new Hashtable();
        byte[] data = null;
        try {
            data = ResourceLoader.getInstance().loadBytes(fileName);
            //组装
            Vector lines = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c = 0;
            while ((c = bais.read()) != -1) {
                if (c != 10) {
                    baos.write(c);
                }
                if (c == 10) {
                    lines.addElement(baos.toString("UTF-8"));
                    baos.reset();
                }
            }
            String strArray[] = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                strArray[i] = (String) lines.elementAt(i);
                strArray[i] = TextUtils.replaceAllText(strArray[i], "^", "\n");
                // only lines ending in CR hold a key*value entry
                if (strArray[i].endsWith("\r")) {
                    strArray[i] = strArray[i].substring(0, strArray[i].length() - 1);
                    int loc = strArray[i].indexOf('*');
                    String key = strArray[i].substring(0, loc);
                    String value = strArray[i].substring(loc + 1, strArray[i].length());
                    textTable.put(key, value);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each of the three slots it reads a long time and then an int level from record
     * "recordname" + i. A missing record zeroes that slot. On an IOException the slot keeps its
     * previous values and the loop goes on to the next slot.
     */
    private static void loadRecords() {
        for (int i = 0; i < 3; i++) {
            DataInputStream dis = GameUtil.readRecord("recordname" + i);
            try {
                if (dis != null) {
                    slotTimes[i] = dis.readLong();
                    slotLevels[i] = dis.readInt();
                    dis.close();
                } else {
                    slotTimes[i] = 0;
                    slotLevels[i] = 0;
                }
            }
            catch (IOException ex) {
                GameUtil.log("读入数据有错");
                ex.printStackTrace();
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            currentGraphics = g;
            // The clip is reset at the start of each frame, so a clip left by the previous frame's
            // drawing cannot hide this one.
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.setColor(0x000000);
            currentGraphics.fillRect(0, 0, 240, 320);
            // No update runs while running is false, so nothing advances until runLoop starts.
            if (!running) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                return;
            }
            // The exit prompt replaces the whole screen. Its text wraps character by character
            // from x 15, starting a new line once x passes 210.
            if (showExitConfirm) {
                g.drawImage(exitConfirmImage, 120 - exitConfirmImage.getWidth() / 2, 160 - exitConfirmImage.getHeight() / 2, 0);
                g.setColor(0xFFFFFF);
                g.setFont(FontHolder.secondaryFont);
                String str = "你确定要访问游戏频道并退出游戏吗?";
                int strX = 15;
                int strY = 160;
                for (int i = 0; i < str.length(); i++) {
                    g.drawChar(str.charAt(i), strX, strY, 0);
                    strX += FontHolder.secondaryFont.charWidth(str.charAt(i));
                    if (strX > 210) {
                        strX = 15;
                        strY += FontHolder.secondaryFont.getHeight();
                    }
                }
                g.drawString("确定", 0, 320 - FontHolder.secondaryFont.getHeight(), 0);
                g.drawString("取消", 240 - FontHolder.secondaryFont.stringWidth("取消"), 320 - FontHolder.secondaryFont.getHeight(), 0);
                // The prompt's soft keys are read by updateState, which runs only from paint.
                this.updateState();
                return;
            }
            // The frame returns before updateState, so no game logic runs while a load is showing.
            if (loading) {
                this.drawLoading(currentGraphics);
                return;
            }
            // Both texts are split once at width 220 and kept in static fields for later paints.
            if (aboutLines == null) {
                aboutLines = TextUtils.splitByWidth(VERSION_INFO, 220);
            }
            if (helpLines == null) {
                helpLines = TextUtils.splitByWidth(GAME_HELPINFO, 220);
            }
            switch (screenState) {
                case SPLASH:
                    this.drawSplash(currentGraphics);
                    break;
                case TRANSITION:
                    this.drawTransition(currentGraphics);
                    break;
                case MENU:
                    this.drawMainMenu(currentGraphics);
                    break;
                case GAME:
                    // Only PHASE_PLAY draws the game. During loading and name entry the frame
                    // stays black apart from any overlay.
                    switch (phase) {
                        case PHASE_PLAY:
                            gameCore.paint(currentGraphics);
                            break;
                    }
                    break;
                case SAVE_SLOTS:
                    // The save-slot picker is drawn over the game.
                    gameCore.paint(currentGraphics);
                    GameCore.drawStorageScreen(currentGraphics, recordCursor, 0);
                    break;
                case ABOUT:
                    drawAboutScreen(currentGraphics);
                    break;
                case HELP:
                    drawHelpScreen(currentGraphics);
                    break;
            }
            // The state advances from paint (only) whenever the game is not loading.
            if (!loading) {
                this.updateState();
            }
            // The message box is drawn after the update, so it covers whatever that update drew.
            if (showMessage) {
                GameCore.drawFrame(g, 40, 97, 160, 150);
                g.setColor(0x000000);
                textFont.drawWrapped(g, messageText, 50, 122, 140, 150, Graphics.TOP | Graphics.HCENTER);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Drawn outside the try, so the notice still appears when the screen drawing throws.
        if (cheatMode) {
            g.setColor(0xFF0000);
            g.drawString("作弊模式开启", 240, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Steps the counters once per paint. Phase 1 raises slideOffset by 2 until it reaches 0. In
     * phase 2 frameTick is always 1 on entry, so slideX grows by 6 per frame until it reaches 160.
     * Phase 3 jitters slideX between 159 and 161 while frameTick counts up to 9, and phases 4 and
     * 5 just settle. Only a key press leaves TRANSITION.
     */
    private void drawTransition(Graphics g) {
        g.setColor(0xFFFFFF);
        if (animPhase == 0) {
            animPhase = 1;
            this.frameTick = 5;
        } else if (animPhase == 1) {
            if (slideOffset < 0) {
                slideOffset += 2;
            }
            if (slideOffset >= 0) {
                slideOffset = 0;
                frameTick = 0;
                animPhase = 2;
            }
        } else if (animPhase == 2) {
            if (slideX < 160) {
                slideX += (5 + frameTick);
            } else {
                animPhase = 3;
            }
            this.frameTick = 0;
        } else if (animPhase == 3) {
            // The jitter value is frameTick % 3 - 1. For example frameTick 4 gives 160 + (1 - 1) =
            // 160, and 5 gives 161.
            slideX = 160 + ((frameTick % 3) - 1);
            if (this.frameTick <= 8) {
                frameTick++;
                return;
            } else {
                animPhase = 4;
            }
            this.frameTick = 0;
        } else if (animPhase == 4) {
            animPhase = 5;
            this.frameTick = 0;
        }
        frameTick++;
    }

    /**
     * The logo shows for the first 2500 of elapsedTime and the splash image after that. Past 5000,
     * which takes 63 updates at 80 each, splashState becomes 1 and the next updateSplash moves on
     * to the menu.
     */
    private void drawSplash(Graphics g) {
        try {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 320);
            if (MainCanvas.elapsedTime - MainCanvas.splashStartTime < 2500) {
                if (logoImage != null) {
                    g.drawImage(this.logoImage, 120 - this.logoImage.getWidth() / 2, 160 - this.logoImage.getHeight() / 2, 20);
                }
            } else {
                if (this.splashImage != null) {
                    g.drawImage(this.splashImage, 120 - this.splashImage.getWidth() / 2, 160 - this.splashImage.getHeight() / 2, 20);
                }
            }
            if (MainCanvas.elapsedTime - MainCanvas.splashStartTime > 5000) {
                splashState = 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each branch tests menuId on its own, but only one id is current, so at most one of them
     * draws per frame.
     */
    private void drawMainMenu(Graphics g) {
        try {
            if (menuId == 0) {
                drawMenuItems(g);
            }
            if (menuId == 6) {
                g.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 0, 0);
                // The counter goes up before the test, so values 1 to 9 show the prompt, 10 to 15
                // hide it, and 16 resets it to 0. That gives a 16-frame cycle with the prompt
                // visible for 9 frames.
                this.blinkTimer++;
                if (this.blinkTimer < 10) {
                    String str = "按任意键开始";
                    uiFont.drawText(g, str, 120 - str.length() * uiFont.lineHeight / 17, 210, Graphics.TOP | Graphics.HCENTER);
                } else if (this.blinkTimer > 15) {
                    this.blinkTimer = 0;
                }
            }
            if (menuId == 3) {
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, 240, 320);
                // The red square sits at x 80 while soundSetting is 0 and at x 150 while it is 1,
                // next to the on and off labels.
                uiFont.drawText(g, textTable.get("soundQuestion").toString(), 122, 160 - uiFont.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                String[] strArr = {"开", "关"};
                g.setColor(0xFF0000);
                if (soundSetting == 0) {
                    g.fillRect(80, 178, 14, 14);
                } else {
                    g.fillRect(150, 178, 14, 14);
                }
                uiFont.drawText(g, strArr[0], 80, 192, 0);
                uiFont.drawText(g, strArr[1], 150, 192, 0);
            }
            // The main list is drawn first so the slot picker covers it.
            if (menuId == 1) {
                drawMenuItems(g);
                GameCore.drawStorageScreen(g, recordCursor, 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows are spaced 23 pixels apart starting at y 120, with one row per entry in
     * MenuText.mainMenuLabels. Label sprites skip one index after the second row: unselected
     * labels use 5, 6, 8, 9 and so on, and selected ones use 12, 13, 15, 16. For example row 2
     * uses sprite 8, or 15 when the cursor is on it. The selected row also gets frame 1 drawn at x
     * 63 and x 165.
     */
    private void drawMenuItems(Graphics g) {
        g.drawImage(backgroundImage, 120 - backgroundImage.getWidth() / 2, 0, 0);
        for (int i = 0; i < MenuText.mainMenuLabels.length; i++) {
            this.menuRenderer.draw(g, 0, GameUtil.currentTime(), 78, 120 + i * 23, true);
            if (i == this.menuCursor) {
                this.menuRenderer.draw(g, 1, GameUtil.currentTime(), 63, 116 + i * 23, true);
                if (i < 2) {
                    this.menuRenderer.anim.drawSprite(g, 12 + i, 86, 120 + i * 23 + 2, 0);
                } else {
                    this.menuRenderer.anim.drawSprite(g, 13 + i, 86, 120 + i * 23 + 2, 0);
                }
                this.menuRenderer.draw(g, 1, GameUtil.currentTime(), 165, 116 + i * 23, true);
            } else {
                if (i < 2) {
                    this.menuRenderer.anim.drawSprite(g, 5 + i, 86, 120 + i * 23 + 2, 0);
                } else {
                    this.menuRenderer.anim.drawSprite(g, 6 + i, 86, 120 + i * 23 + 2, 0);
                }
            }
        }
    }

    /**
     * The left label comes from OK, falling back to yes; the right one is chosen in the order
     * cancel, back, delete, no. For example flags 48 (0x10 | 0x20) give yes and no, and flags 5
     * give OK and back.
     */
    private static void drawSoftKeys(Graphics g, int flags) {
        if ((flags & SOFT_OK) == SOFT_OK) {
            uiFont.drawText(g, textTable.get("OK").toString(), 8, 306, Graphics.TOP | Graphics.HCENTER);
        } else if ((flags & 0x10) == 0x10) {
            uiFont.drawText(g, textTable.get("yes").toString(), 8, 306, Graphics.TOP | Graphics.HCENTER);
        }
        if ((flags & SOFT_CANCEL) == SOFT_CANCEL) {
            uiFont.drawText(g, textTable.get("cancel").toString(), 224, 306, Graphics.TOP | Graphics.HCENTER);
        } else if ((flags & 0x4) == 0x4) {
            uiFont.drawText(g, textTable.get("back").toString(), 224, 306, Graphics.TOP | Graphics.HCENTER);
        } else if ((flags & SOFT_DELETE) == SOFT_DELETE) {
            uiFont.drawText(g, textTable.get("delete").toString(), 224, 306, Graphics.TOP | Graphics.HCENTER);
        } else if ((flags & 0x20) == 0x20) {
            uiFont.drawText(g, textTable.get("no").toString(), 224, 306, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the bar at loadProgress * progressWidth / loadTotal and the percentage. When progress
     * equals loadTotal it clears loading, so the frame after a finished load still shows the full
     * bar before the screens resume.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0x61CF00);
        g.fillRect(this.progressX, this.progressY, loadProgress * this.progressWidth / loadTotal, this.progressHeight);
        g.drawRect(2, 2, 236, 316);
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(loadProgress * 100 / loadTotal).append("%").toString(), 120, 270, Graphics.TOP | Graphics.HCENTER);
        if (loadProgress != loadTotal) {
            return;
        }
        loading = false;
        return;
    }

    /**
     * The request goes to the fixed address through the platform. handleMenuKey calls exitGame
     * right after it, even when this throws.
     */
    private static void openHomepage() throws Exception {
        Mid.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
    }

    /**
     * Does nothing while heldKey is -1, which keyPressed on the menu and every key release set.
     */
    private void fireHeldKey() {
        if (this.heldKey == -1) {
            return;
        }
        if ((this.repeatState == 1) || ((this.repeatState == 0) && (MainCanvas.elapsedTime - this.lastKeyTime > 400))) {
            moveCursor(this.heldKey);
            return;
        }
    }

    /**
     * Action 1 moves back and any other value moves forward, wrapping at both ends. For example,
     * with six items, moving back from 0 gives 5. In menu 1 the moves apply to recordCursor over
     * the three slots instead of menuCursor.
     */
    private void moveCursor(int action) {
        if (menuId != 1) {
            if (action == 1) {
                this.menuCursor--;
                if (this.menuCursor < 0) {
                    this.menuCursor = this.currentItems.length - 1;
                }
            } else {
                this.menuCursor++;
                if (this.menuCursor == this.currentItems.length) {
                    this.menuCursor = 0;
                }
            }
        } else {
            if (action == 1) {
                recordCursor--;
                if (recordCursor < 0) {
                    recordCursor = slotTimes.length - 1;
                } else {
                    return;
                }
            } else {
                recordCursor++;
                if (recordCursor == slotTimes.length) {
                    recordCursor = 0;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Each call counts as one 80-unit step of elapsedTime. Queued keys are handled before the
     * screen logic, so a press takes effect in the same frame it is read.
     */
    private void updateState() {
        MainCanvas.elapsedTime += 0x50;
        processKeys();
        switch (screenState) {
            case SPLASH:
                updateSplash();
                break;
            case TRANSITION:
                break;
            case MENU:
                this.fireHeldKey();
                break;
            case GAME:
                switch (phase) {
                    // The order matters here. The slot is selected before initPlayerState(), and the
                    // save is read after initPlayerState() has built the player, so loaded values
                    // overwrite the defaults. Then the world, actors, NPCs and scripts are set up
                    // in that order.
                    case PHASE_LOAD:
                        // loading stays true after this case. The next paint shows the full bar,
                        // drawLoading clears the flag, and that frame's update is skipped.
                        loading = true;
                        loadTotal = 20;
                        setLoadProgress(0);
                        refresh();
                        Engine.stop();
                        setLoadProgress(1);
                        refresh();
                        this.gameCore = new GameCore(this);
                        if (this.recordCursor >= 0) {
                            this.gameCore.loadMapId(this.recordCursor);
                        }
                        this.gameCore.initPlayerState();
                        /*读档才用*/
                        if (this.recordCursor >= 0) {
                            this.gameCore.loadGame(this.recordCursor);
                        }
                        // Remembers which slot the running game came from.
                        if (this.recordCursor != -1) {
                            MainCanvas.lastRecordIndex = this.recordCursor;
                        }
                        this.gameCore.startStage();
                        this.gameCore.restoreSavedItems();
                        this.gameCore.player.refreshUi();
                        if (GameUtil.soundOn) {
                            playMusic(currentMusic);
                        }
                        loadProgress = loadTotal;
                        MainCanvas.setPhase(PHASE_PLAY);
                        break;
                    case PHASE_PLAY:
                        if (this.gameCore != null) {
                            this.gameCore.updateFrame();
                        }
                        break;
                    case PHASE_NAMES:
                        // With no break, this falls into default, which only breaks.
                        if (this.nameForm.done) {
                            MainCanvas.setPhase(PHASE_LOAD);
                            this.nameForm = null;
                        }
                    default:
                        break;
                }
        }
    }

    /**
     * Case 0 runs on every update until drawSplash sets splashState to 1. Case 1 then runs once,
     * because screenState changes to MENU.
     */
    private void updateSplash() {
        switch (splashState) {
            case 0:
                loadSplash();
                break;
            case 1:
                releaseSplash();
                showMainMenu();
                // Soft key flags 48 are 0x10 and 0x20, which give the "yes" and "no" soft key labels
                // for the sound question.
                this.setMenu((byte) 3, (byte) 48);
                screenState = MENU;
                break;
        }
    }

    /**
     * A keys value of -1 leaves the current softKeys as they are, which is how setScreen changes
     * screens without touching the labels.
     */
    private static void applyScreen(byte screen, byte keys) {
        screenState = screen;
        if (keys != -1) {
            softKeys = keys;
        }
    }

    public final void setScreen(byte screen) {
        applyScreen(screen, (byte) -1);
    }

    private static void setPhase(byte newPhase) {
        phase = newPhase;
    }

    /**
     * Menu 0 empties the stack, so returning to the main menu never leaves stale entries.
     * menuCursor is always reset to 0, so callers that want another item must set it afterwards.
     */
    public final void setMenu(byte menu, byte keys) {
        if (menu == 0) {
            menuStackTop = -1;
        }
        // The current menu is pushed only when actually changing menus and only if the new soft
        // key flags include 0x4, the "back" soft key bit. Menus shown with other flags cannot be
        // returned from through popMenu().
        if (menu != MainCanvas.menuId) {
            if ((keys & 0x4) == 4) {
                pushMenu();
            }
        }
        MainCanvas.menuId = menu;
        MainCanvas.softKeys = keys;
        loadMenuItems();
        this.menuCursor = 0;
    }

    private void popMenu() {
        // The caller must ensure menuStackTop is at least 0, because at -1 the offset becomes -10 and
        // the read throws. This call pops the top entry and clears the record cursor.
        int offset = menuStackTop * 10;
        MainCanvas.menuId = menuStack[offset];
        offset++;
        MainCanvas.softKeys = menuStack[offset];
        offset++;
        // offset is 2 at this point, so savedValue is read from byte 6 of the entry. That matches
        // where pushMenu() writes it.
        this.savedValue = TextUtils.readInt(menuStack, offset + 4);
        menuStackTop--;
        this.recordCursor = -1;
        // The cursor is not part of the stack entry, so each caller of popMenu sets menuCursor
        // again itself.
        loadMenuItems();
    }

    /**
     * Menus 3 and 6 have no list, so currentItems is set to null there. An id with no row in
     * menuItems throws inside the try, and the catch prints it and leaves currentItems as it was.
     */
    private void loadMenuItems() {
        try {
            if ((menuId == 3) || (menuId == 6)) {
                this.currentItems = null;
                return;
            }
            if (menuId == 0) {
                // "Continue" checks noSave, which is true when none of the three slots' "game"
                // records can be read.
                this.noSave = GameUtil.readRecord("game" + 0) == null && GameUtil.readRecord("game" + 1) == null && GameUtil.readRecord("game" + 2) == null;
            }
            this.currentItems = menuItems[menuId];
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the stack already holds ten entries the push is dropped, and that menu cannot be
     * returned to. Each entry starts at menuStackTop * 10, with the id at +0, the soft keys at +1
     * and savedValue at +6.
     */
    private void pushMenu() {
        if (menuStackTop >= 9) {
            return;
        }
        menuStackTop++;
        int offset = menuStackTop * 10;
        menuStack[offset] = MainCanvas.menuId;
        offset++;
        menuStack[offset] = MainCanvas.softKeys;
        offset++;
        TextUtils.writeInt(menuStack, offset + 4, this.savedValue);
    }

    /**
     * The second argument is not read. Nothing plays while GameUtil.soundOn is false.
     */
    private static void startMusic(int track, int unused) {
        if (GameUtil.soundOn) {
            Engine.getInstance().play(track);
        }
    }

    /**
     * If playing fails, the exception text is shown in a form that replaces the canvas.
     */
    public static void playMusic(int track) {
        try {
            startMusic(track, 1000);
        } catch (Exception ex) {
            Form form = new Form("");
            form.append(ex.toString());
            Mid.display.setCurrent(form);
        }
    }

    /**
     * The menu resources are released before the game screen is set, so the music and images are
     * gone once GAME starts.
     */
    private void startNewGame() {
        unloadMenu();
        applyScreen(GAME, (byte) -1);
        // A new game asks for the hero names first; a load takes them from the save.
        if (this.recordCursor < 0) {
            this.nameForm = new Transition();
            // setCurrentItem alone does not show the form on every host (MicroEmulator ignores it).
            Mid.display.setCurrent(this.nameForm);
            setPhase(PHASE_NAMES);
        } else {
            setPhase(PHASE_LOAD);
        }
    }

    /**
     * Each press drops the game key bits of earlier presses. The new key's bit is added only when
     * processKeys handles it during the next update.
     */
    public final void keyPressed(int keyCode) {
        clearKeys();
        keyMap.onKeyPress(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyMap.onKeyRelease(keyCode);
    }

    /**
     * keyCode 1 marks a release and 0 a press. After handling, it is set to -100 so the same event
     * is not dispatched twice. The loop keeps reading while keyMap reports a queued key.
     */
    private void processKeys() {
        if (keyMap == null) {
            return;
        }
        while (keyMap.hasKey) {
            char readKey = keyMap.readKey();
            switch (keyMap.keyCode) {
                case 1:
                    this.handleKeyRelease(readKey);
                    keyMap.keyCode = -100;
                    break;
                case 0:
                    this.handleKeyPress(readKey);
                    keyMap.keyCode = -100;
                    break;
                default:
            }
        }
    }

    /**
     * Releases matter only in the game, where they clear key bits, and on the menu, where they
     * stop key repeat.
     */
    private void handleKeyRelease(char c) {
        switch (screenState) {
            case GAME:
                releaseKeyFlag(c);
                break;
            case MENU:
                clearHeldKey();
                break;
        }
    }

    private void clearHeldKey() {
        this.heldKey = -1;
    }

    /**
     * Uses the same character-to-bit table as addKeyFlag, so the two must change together.
     * clearKey clears only when keyFlags equals the mask exactly. For example, with 64 | 512 set,
     * releasing '2' leaves both bits set.
     */
    private static void releaseKeyFlag(char c) {
        int mask;
        switch (c) {
            case '\0':
                mask = 32768;
                break;
            case '\1':
                mask = 16384;
                break;
            case '\2':
                mask = 8;
                break;
            case '\3':
                mask = 524288;
                break;
            case '\4':
                mask = 4;
                break;
            case '\5':
                mask = 1;
                break;
            case '\6':
                mask = 2;
                break;
            case '#':
                mask = 131072;
                break;
            case '*':
                mask = 65536;
                break;
            case '0':
                mask = 16;
                break;
            case '1':
                mask = 32;
                break;
            case '2':
                mask = 64;
                break;
            case '3':
                mask = 128;
                break;
            case '4':
                mask = 256;
                break;
            case '5':
                mask = 512;
                break;
            case '6':
                mask = 1024;
                break;
            case '7':
                mask = 2048;
                break;
            case '8':
                mask = 4096;
                break;
            case '9':
                mask = 8192;
                break;
            default:
                return;
        }
        clearKey(mask);
    }

    /**
     * On the menu the key also feeds the cheat check after the menu handles it, so every key of
     * the sequence acts on the menu as well. Any key on the transition screen jumps to the menu,
     * and any key on the splash sets splashState back to 0.
     */
    private void handleKeyPress(char key) {
        switch (screenState) {
            case MENU:
                this.heldKey = -1;
                handleMenuKey(key);
                checkCheatCode(key);
                break;
            case LOAD_SLOTS:
                this.handleLoadSlotKey(key);
                break;
            case SAVE_SLOTS:
                this.handleSaveSlotKey(key);
                break;
            case TRANSITION:
                screenState = MENU;
                break;
            case SPLASH:
                resetSplash();
                break;
            case ABOUT:
                // The right soft key goes back to the main menu with the cursor on the about
                // entry. Scrolling is checked afterwards, but helpScroll is already 0 by then.
                if (key == '\1') {
                    helpScroll = 0;
                    this.setScreen(MENU);
                    this.setMenu((byte) 0, (byte) 1);
                    for (int i = 0; i < menuItems[0].length; i++) {
                        if (menuItems[0][i].equals("about")) {
                            this.menuCursor = i;
                            break;
                        }
                    }
                }
                if ((key == '\5' || key == '2') && helpScroll > 0) {
                    helpScroll--;
                }
                if ((key == '\6' || key == '8') && helpScroll < scrollMax) {
                    helpScroll++;
                }
                break;
            case HELP:
                if ((key == '\5' || key == '2') && helpScroll > 0) {
                    helpScroll--;
                }
                if ((key == '\6' || key == '8') && helpScroll < scrollMax) {
                    helpScroll++;
                }
                if (key == '\1') {
                    helpScroll = 0;
                    // The help screen is opened with applyScreen, which pushes nothing. The stack
                    // is therefore non-empty only if earlier menus were pushed, and otherwise the
                    // main menu is rebuilt with the cursor on help.
                    if (menuStackTop >= 0) {
                        popMenu();
                    } else {
                        this.setMenu((byte) 0, (byte) 1);
                        screenState = MENU;
                        for (int i = 0; i < menuItems[0].length; i++) {
                            if (menuItems[0][i].equals("help")) {
                                this.menuCursor = i;
                                break;
                            }
                        }
                        System.currentTimeMillis();
                    }
                }
                break;

            case GAME:
                addKeyFlag(key);
                break;
        }
    }

    /**
     * Saves to the slot under recordCursor and returns to the game without changing the soft keys.
     */
    private void saveToSlot() {
        this.gameCore.saveGame(this.recordCursor);
        MainCanvas.applyScreen(GAME, (byte) -1);
    }

    private static void resetSplash() {
        splashState = 0;
    }

    /**
     * The confirm keys save and the right soft key returns to the game. Up and down wrap over
     * slots 0 to 2. For example, up from 0 gives 2.
     */
    private void handleSaveSlotKey(char key) {
        switch (key) {
            case '\0':
            case '\2':
            case '5':
                saveToSlot();
                break;
            case '\1':
                applyScreen(GAME, (byte) -1);
                break;
            case '\5':
            case '2':
                this.recordCursor--;
                if (this.recordCursor < 0) {
                    this.recordCursor = 2;
                }
                break;
            case '\6':
            case '8':
                this.recordCursor++;
                if (this.recordCursor == 3) {
                    this.recordCursor = 0;
                }
                break;
        }
    }

    /**
     * Up and down jump to the nearest slot that holds a save in that direction. If there is none,
     * the cursor stays where it is. Confirm loads the slot through startNewGame, and the right
     * soft key pops the menu stack without a check that it is non-empty.
     */
    private void handleLoadSlotKey(char key) {
        switch (key) {
            case '\5':
            case '2':
                for (int i = this.recordCursor - 1; i >= 0; i--) {
                    if (slotTimes[i] != 0) {
                        this.recordCursor = i;
                        return;
                    }
                }
                break;
            case '\6':
            case '8':
                for (int i = this.recordCursor + 1; i < slotTimes.length; i++) {
                    if (slotTimes[i] != 0) {
                        this.recordCursor = i;
                        return;
                    }
                }
                break;
            case '\0':
            case '\2':
            case '5':
                startNewGame();
                break;
            case '\1':
                popMenu();
                break;
        }
    }

    /**
     * Keys are checked against the exit prompt first, then the message box, then the current menu,
     * and the first one that applies consumes the key.
     */
    private void handleMenuKey(char key) {
        if (showExitConfirm) {
            if (key == '\0') {
                try {
                    openHomepage();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                exitGame();
                showExitConfirm = false;
            }
            if (key == '\1') {
                showExitConfirm = false;
            }
            return;
        }
        if (showMessage) {
            if ((key == '\0') || (key == '5') || (key == '\2')) {
                showMessage = false;
            }
            clearKeys();
            return;
        }
        // The sound question applies soundSetting on confirm and then returns to whichever menu is
        // below it on the stack, or to the main menu when the stack is empty.
        if (menuId == 3) {
            switch (key) {
                case '\0':
                case '\2':
                case '5':
                    if (soundSetting == 0) {
                        GameUtil.soundOn = true;
                        if (screenState != GAME) {
                            playMusic(currentMusic);
                        }
                        System.currentTimeMillis();
                    } else {
                        GameUtil.soundOn = false;
                        Engine.stop();
                    }
                    if (menuStackTop >= 0) {
                        popMenu();
                        for (int i = 0; i < menuItems[0].length; i++) {
                            if (menuItems[0][i].equals("sound")) {
                                this.menuCursor = i;
                                return;
                            }
                        }
                    } else {
                        // Menu 6 is entered first and then menu 0. Soft key flag 1 has no 0x4 bit, so
                        // nothing is pushed, and menu 0 then empties the stack.
                        this.setMenu((byte) 6, (byte) 1);
                        this.setMenu((byte) 0, (byte) 1);
                        screenState = MENU;
                        System.currentTimeMillis();
                    }
                    break;
                case '\3':
                case '\4':
                case '4':
                case '6':
                    MainCanvas.soundSetting = (MainCanvas.soundSetting + 1) % 2;
                    break;
                case '\1':
                    if (menuStackTop >= 0) {
                        popMenu();
                        for (int i = 0; i < menuItems[0].length; i++) {
                            if (menuItems[0][i].equals("sound")) {
                                this.menuCursor = i;
                                return;
                            }
                        }
                    } else {
                        this.setMenu((byte) 6, (byte) 1);
                        screenState = MENU;
                        for (int i = 0; i < menuItems[0].length; i++) {
                            if (menuItems[0][i].equals("sound")) {
                                this.menuCursor = i;
                                break;
                            }
                        }
                        System.currentTimeMillis();
                    }
                    break;
            }
        } else if (menuId == 6) {
            this.setMenu((byte) 0, (byte) 1);
        } else {
            switch (key) {
                default:
                    break;
                case '\0':
                case '\2':
                case '5':
                    // In menu 1 the cursor keys move recordCursor, so menuCursor stays 0 and the
                    // item passed here is the row's first entry.
                    executeMenuItem(this.currentItems[this.menuCursor]);
                    break;
                case '\1':
                    switch (screenState) {
                        case MENU:
                            // Menu 4 with autoAttack set goes straight back to the game. Otherwise
                            // the right soft key pops one menu when the stack has one.
                            if (menuId == 4) {
                                if (autoAttack) {
                                    autoAttack = false;
                                    screenState = GAME;
                                    break;
                                }
                            }
                            if (menuStackTop >= 0) {
                                popMenu();
                            }
                    }
                    break;
                case '\3':
                case '4':
                    this.moveCursor(1);
                    break;
                case '\4':
                case '6':
                    this.moveCursor(0);
                    break;
                case '\5':
                case '2':
                    this.moveCursor(1);
                    break;
                case '\6':
                case '8':
                    this.moveCursor(0);
                    break;
            }
        }
    }

    /**
     * A wrong key resets the index to 0 without being counted as a new first key. For example
     * "*#**" leaves the index at 0 after the second '*'. A full match toggles cheatMode and also
     * resets the index.
     */
    private void checkCheatCode(char key) {
        if (key == this.cheatCode[this.cheatIndex]) {
            this.cheatIndex++;
            if (this.cheatIndex != this.cheatCode.length) {
                return;
            }
            this.cheatMode = !this.cheatMode;
        }
        this.cheatIndex = 0;
    }

    /**
     * In menu 1 the first item is "continue", but the menuId test comes before the "continue"
     * test. Confirm there therefore loads the selected slot, and only when its saved time is
     * positive.
     */
    private void executeMenuItem(String item) {
        if (item.equals("option")) { //选项
            this.setMenu((byte) 2, (byte) 5);
        } else if (item.equals("help")) { //帮助
            applyScreen(HELP, (byte) 4);
            helpScroll = 0;
        } else if (item.equals("about")) { //关于
            applyScreen(ABOUT, (byte) 4);
            helpScroll = 0;
        } else if (item.equals("sound")) { //声音
            this.setMenu((byte) 3, (byte) 5);
        } else if (item.equals("newGame")) { //新游戏
            startNewGame();
        } else if (menuId == 1) { //读档页面
            if (recordCursor > -1) {
                if (slotTimes[recordCursor] > 0) {
                    startNewGame();
                }
            }
        } else if (item.equals("moregame")) {
            this.showExitConfirm = true;
        } else if (item.equals("continue")) {
            if (this.noSave) {
                this.showMessage = true;
                this.messageText = "您没有存档 \n按5键或确认键返回 ";
            } else {
                // Flags 5 include the back bit, so setMenu pushes the main menu and the right soft
                // key can return to it.
                this.setMenu((byte) 1, (byte) 0x5);
                this.recordCursor = 0;
            }
        } else if (item.equals("exit")) {
            exitGame();
        }

    }

    /**
     * Shown by drawAboutScreen. Each '\n' starts a new line before wrapping.
     */
    public static final String VERSION_INFO = ("业务名称：魔王超嚣张\n"
            + "公司名称：示例游戏工作室\n"
            + "版权声明：示例游戏工作室开发，拥有本业务所涉及的所有内容的使用权。由于内容的准确性、安全性与合法性产生的一切争议与赔偿责任，与中国联通公司无关。\n"
            + "监制：某甲\n"
            + "策划：某乙\n"
            + "程序：某丙  某丁\n"
            + "美术：某戊  某己\n"
            + "客服电话：000-0000000或00000000000\n"
            + "客服邮箱：service@studio.example\n"
            + "公司网址：www.studio.example\n"
            + "版  本:" + VERSION);
    /**
     * Shown by drawHelpScreen, which scrolls it one line per up or down key.
     */
    public static final String GAME_HELPINFO = (""
            + "欢迎您踏上魔王的成长征途，下面将由我诱拐您进入这个不是很真实的世界，请看下面的游戏说明。\n"
            + "\n" + "导航键：四方向移动。\n" + "2/4/6/8键：四方向移动。\n" + "5键和确认键：攻击，与村民对话。\n" + "右软键：呼出游戏菜单,跳过动画\n" + "左软键：确认。\n"
            + "0键：发动必杀技（怒值满）/装备栏中切换操作。\n" + "\n" + "　　游戏中的装备可以使用宝石来进行升级。\n"
            + "　　具体方法是进入菜单中的锻造，在第一格放入要锻造的装备，在其余两格放入宝石。根据放入的宝石不同效果也不同。\n"
            + "\n" + "宝石说明：\n" + "灵魂石一颗随机变动附加属性；\n" + "灵魂石两颗提升装备附加属性；\n" + "精炼石一颗随机变动装备品级；\n"
            + "精炼石两颗提升装备品级。\n" + "强化石可以和其他宝石配合使用以达到两颗宝石的效果，强化石不可单独使用。\n"
            + "如 灵魂石 +强化石 =提升装备的附加属性；\n" + "精炼石 +强化石 = 提升装备品级；\n" + "强化石 +强化石 =无法锻造。"
            + "装备说明:\n" + "白色：普通装备，没有附属属性；\n" + "蓝色：精良装备，一种附属属性；\n"
            + "紫色：稀有装备，两种附属属性；\n" + "橙色：稀有装备，三种附属属性；\n" + "每种装备还分有下、中、上、极四个品级，每个品级的基本属性都有差异\n"
            + "（当然是越高越好啦，嘿嘿！！）");

    /**
     * The up marker appears once the text has scrolled, and the down marker until helpScroll
     * reaches scrollMax. The sheet is loaded on first use and shared through GameCore. The soft
     * key label is always back (flag 4).
     */
    public final void drawHelpScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xFFFFFF);
        textFont.drawText(g, "游戏帮助", 120, 0, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(g, GAME_HELPINFO, 5, 20, 230, 260, helpScroll);
        if (GameCore.iconSheet == null) {
            GameCore.iconSheet = ResourceCache.loadSheet("ui");
        }
        if (GameCore.iconSheet != null) {
            if (helpScroll != 0) {
                GameCore.iconSheet.drawSprite(g, 2, 240, 0, 5);
            }
            if (helpScroll != scrollMax) {
                GameCore.iconSheet.drawSprite(g, 3, 227, 300, 6);
            }
        }
        drawSoftKeys(g, 4);
    }

    /**
     * Works like drawHelpScreen but draws the current softKeys, which executeMenuItem sets to 4
     * when it opens this screen.
     */
    private void drawAboutScreen(Graphics g) {
        clearScreen(g);
        g.setColor(0xFFFFFF);
        textFont.drawText(g, "游戏关于", 120, 0, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(g, VERSION_INFO, 5, 20, 230, 260, helpScroll);
        if (GameCore.iconSheet == null) {
            GameCore.iconSheet = ResourceCache.loadSheet("ui");
        }
        if (GameCore.iconSheet != null) {
            if (helpScroll != 0) {
                GameCore.iconSheet.drawSprite(g, 2, 240, 0, 5);
            }
            if (helpScroll != scrollMax) {
                GameCore.iconSheet.drawSprite(g, 3, 227, 300, 6);
            }
        }
        drawSoftKeys(g, MainCanvas.softKeys);
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Scrolls by starting the text offset font heights above y inside a clip. scrollMax is the
     * line count minus one less than the rows that fit. For example, height 260 with a 20-pixel
     * font fits 13 rows, so 30 lines give scrollMax 30 - 12 = 18.
     */
    public static void drawWrappedText(Graphics g, String s, int x, int y, int width, int height, int offset) {
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        int lines = GameCore.drawWrappedText(g, s.toString(), width, x, y - offset * FontHolder.secondaryFont.getHeight(), FontHolder.secondaryFont.getHeight());
        MainCanvas.scrollMax = lines - (height / FontHolder.secondaryFont.getHeight() - 1);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Starts the slot picker on slot 0 and keeps the current soft keys. paint then draws it over
     * the game.
     */
    public final void openSaveScreen() {
        this.recordCursor = 0;
        applyScreen(SAVE_SLOTS, (byte) -1);
    }

    /**
     * Maps the action characters and the digit, '*' and '#' keys to single bits. Any other
     * character adds nothing. The table must stay identical to the one in releaseKeyFlag.
     */
    private static void addKeyFlag(char key) {
        int mask;
        switch (key) {
            case '\0':
                mask = 32768;
                break;
            case '\1':
                mask = 16384;
                break;
            case '\2':
                mask = 8;
                break;
            case '\3':
                mask = 524288;
                break;
            case '\4':
                mask = 4;
                break;
            case '\5':
                mask = 1;
                break;
            case '\6':
                mask = 2;
                break;
            case '#':
                mask = 131072;
                break;
            case '*':
                mask = 65536;
                break;
            case '0':
                mask = 16;
                break;
            case '1':
                mask = 32;
                break;
            case '2':
                mask = 64;
                break;
            case '3':
                mask = 128;
                break;
            case '4':
                mask = 256;
                break;
            case '5':
                mask = 512;
                break;
            case '6':
                mask = 1024;
                break;
            case '7':
                mask = 2048;
                break;
            case '8':
                mask = 4096;
                break;
            case '9':
                mask = 8192;
                break;
            default:
                return;
        }
        MainCanvas.keyFlags |= mask;
    }

    /**
     * Returns true only when mask is the sole bit set. For example, with keyFlags 64 | 512,
     * isKeyDown(64) is false.
     */
    public static boolean isKeyDown(int mask) {
        if (MainCanvas.keyFlags == mask) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears keyFlags only when it equals mask exactly, the same rule isKeyDown uses.
     */
    public static void clearKey(int mask) {
        if (MainCanvas.keyFlags == mask) {
            MainCanvas.keyFlags = 0;
        }
    }

    public static void clearKeys() {
        MainCanvas.keyFlags = 0;
    }

    /**
     * Paces frames at 80 ms by sleeping for whatever the frame did not use. For example, a frame
     * that took 30 ms sleeps 50. repaint only queues a paint, so the update for a frame runs
     * whenever the system delivers that paint.
     */
    public final void runLoop() {
        keyMap.reset();
        /*通用时间计时*/
        MainCanvas.lastFrameTime = System.currentTimeMillis();
        MainCanvas.frameAccumulator = 0;
        MainCanvas.running = true;
        while (MainCanvas.running) {
            this.frameCount++;
            MainCanvas.frameIndex++;
            if (MainCanvas.frameIndex > 10000) {
                MainCanvas.frameIndex = 0;
            }
            this.frameStart = System.currentTimeMillis();
            MainCanvas.frameAccumulator += updateFrameTime();
            // The state advances in paint, on the thread that also delivers the keys, so each
            // frame is one update.
            if (this.repaintEnabled) {
                repaint();
            }
            // frameAccumulator gains the capped frame time and loses 80 each frame.
            MainCanvas.frameAccumulator -= 0x50;
            try {
                this.frameEnd = System.currentTimeMillis();
                if (this.frameEnd - this.frameStart < 0x50) {
                    Thread.sleep(0x50 - (this.frameEnd - this.frameStart));
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

        }
        // Keys still queued when the loop stops are dropped.
        keyMap.reset();
    }

    /**
     * totalTime always gets the full delta, while the returned value is capped at 160. For
     * example, a 500 ms gap adds 500 to totalTime but returns 160.
     */
    private static long updateFrameTime() {
        long nowTime = System.currentTimeMillis();
        long delta = nowTime - MainCanvas.lastFrameTime;
        MainCanvas.lastFrameTime = nowTime;
        MainCanvas.totalTime += delta;
        if (delta < 0xA0) {
            return delta;
        }
        return 0xA0;
    }

    /**
     * Gives the same bits addKeyFlag sets for the '2' and '5' keys, and 0 for any other value.
     */
    public static int getKeyMask(int key) {
        switch (key) {
            case 2:
                return 64;
            case 5:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Clearing running ends runLoop after its current frame, and then the application is
     * destroyed.
     */
    private static void exitGame() {
        running = false;
        try {
            Mid.instance.destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Coming back while the game is suspended (PHASE_PAUSED) returns it to the running phase and
     * resumes it. This mirrors hideNotify.
     */
    public final void showNotify() { //activate
        // Main-menu music restarts only when the main list is showing. The resume branch also
        // stops the game timer that hideNotify started.
        if (screenState == MENU && menuId == 0) {
            startMusic(currentMusic, 1);
        }
        if (screenState == GAME && phase == PHASE_PAUSED) {
            phase = PHASE_PLAY;
            playMusic(currentMusic);
            this.gameCore.stopTimer();
        }
    }

    /**
     * The queued keys and the music are dropped on every hide, whatever screen is showing.
     */
    public final void hideNotify() { //deactivate
        keyMap.reset();
        Engine.stop();
        // Only a running game (PHASE_PLAY) is suspended. The phase goes to PHASE_PAUSED so that showNotify
        // knows to resume it.
        if (MainCanvas.screenState == GAME && MainCanvas.phase == PHASE_PLAY) {
            MainCanvas.phase = PHASE_PAUSED;
            this.gameCore.startTimer();
            this.gameCore.setState(2);
            this.gameCore.menuTab = 6;
            // This bit is the one addKeyFlag sets for the right soft key. It is cleared only if it
            // is the sole bit set.
            clearKey(16384);
        }
    }

    /**
     * Sets the progress and forces a redraw of the loading screen when loading is set.
     */
    public final void setLoadProgress(int v) {
        loadProgress = v;
        refresh();
    }

    /**
     * Maps the device's soft and navigation key codes to the action characters
     * used by the key handlers ('\0' left soft, '\1' right soft, '\2' fire,
     * '\3' left, '\4' right, '\5' up, '\6' down).
     */
    public static char toActionChar(int keyCode) {
        // Codes -8 and any unlisted code return '\t' and '\b'. Neither is in the key-bit tables,
        // so they set no bit in the game.
        switch (keyCode) {
            case -8:
                return '\t';
            case -7:
                return '\1';
            case -6:
                return '\0';
            case -5:
                return '\2';
            case -4:
                return '\4';
            case -3:
                return '\3';
            case -2:
                return '\6';
            case -1:
                return '\5';
            default:
                return '\b';
        }
    }
}
