/*
 * Runs the play session's screen: the player, the y-sorted sprite array, notice queues, cutscenes,
 * dialogue, and every menu, shop and forge cursor. updateFrame handles input and logic, and paint
 * draws. Both give way first to nextScene, then dispatch on state: 6 stage entry, 0 play, 1 shop,
 * 2 game menu, 3 save slots, 4 bonus list. startStage builds a level from stage, and a stage of 0
 * or more left in place during play makes update reload it. loadGame parks saved data in pending
 * fields, which initPlayerState and restoreSavedItems apply; saveGame writes that same layout.
 */
package app.game;

import game.main.Mid;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏核心类，主画面元素全部控制
public final class GameCore implements MapData, FontHolder, MenuText {
    /**
     * Also the pending level request. openPage and loadMapId write a level number, setState(0)
     * sets it to -1, and update calls resetGame on any play frame where it is 0 or more.
     * startStage builds its ObjectList from this value before the entry step clears it.
     */
    public int stage = 1; // 当前关卡数
    /**
     * Length that resetLists gives each new sprites array, and the bound that addSprite checks
     * against.
     */
    public int spriteCapacity = 400;
    public int idleTicks = 0;
    /**
     * Queue of wrapped popup texts, one StyledText[] per entry, filled by addText. updateFrame
     * moves the head into buttons whenever no popup is showing, and resetLists replaces it with an
     * empty queue on every stage start.
     */
    public Vector pendingEvents;
    /**
     * FloatingText notices now on screen. updateObjects moves them up and drops expired ones, and
     * drawNotices paints them.
     */
    public Vector activeNotices;
    /**
     * FloatingText notices waiting to appear. addPopup fills it, and updateObjects releases
     * entries once noticeInterval ms have passed since the last release.
     */
    public Vector pendingNotices;
    /**
     * Lines of the popup now showing. While non-null, updateFrame handles only the popup keys, so
     * play, menus and the shop all stop until it is dismissed.
     */
    public StyledText[] buttons;
    /**
     * Page of the current dialogue child, pageSize lines per page. drawCardPager also writes
     * pageIndex and pageCount for the card grid, so both uses share these two fields.
     */
    public int pageIndex;
    public int pageCount;
    /**
     * True while the current dialogue page is still being typed out. resetPageState sets it,
     * updateTextReveal clears it when the page is complete, and a confirm key clears it to show
     * the page at once.
     */
    public boolean paused;
    /**
     * Milliseconds between notice releases in updateObjects.
     */
    public int noticeInterval = 1000;
    public int waitTime;
    /**
     * Screen state read by paint and updateFrame. This class writes it only through setState, so
     * the entry work for each state always runs.
     */
    public int state;
    /**
     * Movement mode of the stage. update scrolls camera and player along x by camera.scrollSpeed
     * in mode 1 and scrolls the view upward in mode 2. startStage resets it to 0 and hands it to
     * the player.
     */
    public int stageMode;
    /**
     * Index of the child of currentPanel being shown; confirm advances it after that child's last
     * page.
     */
    public int selected = -1;
    public PageStack overlay;
    public PlayerActor player; // 主角
    public int frame = 0;
    /**
     * Time the current caption page started, the zero point of its 2400 ms fade cycle in
     * drawStory.
     */
    public long pageStartTime = 0L;
    public Image barImage = null;
    /**
     * Only overlayMode % 10 is read. A value of 1 routes paint and input to the PageStack pages, 2
     * routes them to its overlays, and any other value leaves the normal screens in charge.
     */
    public int overlayMode;
    public MainCanvas canvas;
    /**
     * Spawn point used by applySpawnPoint on the next stage start, where 0 or less means none.
     * Both coordinates return to -1 once used.
     */
    public int spawnX = -1;
    public int spawnY = -1;
    /**
     * Index into scenes of the cutscene being played, or -1 for none. While it is 0 or more,
     * update drives the cutscene instead of normal play; resetAfterScene sets it back.
     */
    public int activeScene = -1;
    /**
     * Time of the last release from pendingNotices.
     */
    public long lastNoticeTime = 0L;
    /**
     * Stays 0 until updateFrame stamps the first playing frame. paint shows the level name for
     * 2000 ms after that.
     */
    public long enterTime = 0L;
    /**
     * While true, update flips the sign of frame2 on every frame.
     */
    public boolean loaded;
    public AnimData[] scenes;
    /**
     * Runner for the active cutscene. update creates it on demand and resetAfterScene drops it.
     * drawGameWorld skips effects and sprites while it exists.
     */
    public PathAnimator sceneRunner;
    /**
     * Time of the last character step of the dialogue reveal. updateTextReveal steps again only
     * after more than 10 ms.
     */
    public long lastBeatTime = 0L;
    public ScriptManager gameData; // 数据管理
    /**
     * goToNextState sets it to 6. In stage mode 2, update calls goToNextState when autoFire is set
     * and this is 0 or less.
     */
    public byte dir;
    /**
     * Countdown that drawCounter lowers by one per call until it reaches -1, and sets to 6 on some
     * frames.
     */
    public byte flashTimer = -1;
    public byte pendingKey = -1;
    /**
     * Spawner references, which clearLevel drops.
     */
    public Spawner[] enemies;
    public ObjectList mapInfo;
    public Camera camera;
    /**
     * Live sprites occupy slots 0 to spriteCount-1. They are sorted by y before each update, so
     * paint draws sprites higher up first. resetLists and removeDeadSprites both replace the
     * array, so a saved reference goes stale.
     */
    public BaseActor[] sprites;
    /**
     * Scratch array, used only inside removeDeadSprites.
     */
    public BaseActor[] keptSprites;
    /**
     * Three effect slots kept packed from slot 0. addEffect fills the first null slot, and update
     * shifts later effects down when one expires.
     */
    public TimedSprite[] effectList;
    /**
     * Only the outer array is sized here, one entry per level. The inner arrays start as
     * null.
     */
    public ActorPosition[][] savedPositions = new ActorPosition[MapData.levels.length][];
    public boolean dirty;
    public boolean successFlag;
    public boolean failed;
    public boolean hitBottom;
    public int frame2 = 0;
    /**
     * Image drawn centred over each invincible sprite by drawOverlay, when set.
     */
    public Image effectImage;
    public Image background;
    /**
     * Holds n1.png to n3.png and is rebuilt on every loadImages call.
     */
    public Image[] numberImages;
    /**
     * Stock of the open shop, built by openShop from the shop's itemIds; buyCursor indexes it.
     */
    public Creature[] items;
    public boolean standing = false;
    public boolean turnAround = false;
    /**
     * Count of used slots at the front of sprites.
     */
    public int spriteCount = 0;
    public int tickCount = 0;
    /**
     * The static sheets below are shared by every GameCore. loadImages loads each one only while
     * it is null, and clearStage sets all of them back to null.
     */
    public static Animation boxSprite;
    public static Animation effectSprites;
    public static Animation iconSheet;
    public static Animation headSprites;
    public static Animation cardSprites;
    public static Animation buttonSkin;
    public static Animation fontSheet;
    /**
     * Animators built over effectSprites and iconSheet respectively, so they are created after
     * those sheets.
     */
    public static FrameAnimator effectBatch;
    public static FrameAnimator dialogSkin;
    /**
     * True while the open menu tab, shop or list has input focus. drawFocusFrame draws nothing
     * while it is false, and several details, such as item names, appear only while it is true.
     */
    public boolean detailOpen;
    public final int[] panelOffsets;
    /**
     * Skill levels and upgrade logic. restoreSavedItems replaces it with a fresh Constants each
     * time it runs.
     */
    public Constants skillBook;
    /**
     * Reused by getViewRect, so the visibility test allocates no rectangle per sprite.
     */
    public Rect viewRect;
    /**
     * Dialogue lines per page, used both for paging and for the typing reveal.
     */
    public static int pageSize = 3;
    public boolean showLevelUp;
    /**
     * Item type bound to quick key 1, or -1. drawHud and the bag screens find the bound item by
     * type with findItemIndex, not by bag position.
     */
    public int quickItem1;
    /**
     * Item type bound to quick key 3, or -1. The bag hotkey screen will not bind one type to both
     * keys.
     */
    public int quickItem3;
    /**
     * Four skill hotkey slots, each holding a skill index from 0 to 9 or -1. A skill occupies at
     * most one slot, because assigning it clears any slot that held it before.
     */
    public int[] skillKeys;
    // tab selected in the main menu
    public byte menuTab;
    /**
     * Selected row in the task list, from 0 to taskCount - 1.
     */
    public byte listCursor;
    /**
     * Columns drawCardPager uses to turn cardList.length into a row count.
     */
    public int columnCount;
    public int blinkFrame;
    /**
     * Row of the bag cursor. drawItemGrid recomputes it and resetPage clears it.
     */
    public int rowIndex;
    /**
     * Forge phase to return to when the phase 3 message is dismissed.
     */
    public int returnPhase;
    public int scrollStep;
    // 任务列表可见区的首行与末行
    public int taskFirst;
    public int taskLast;
    public int moveBuffer;
    public int dashGauge;
    /**
     * The three forge slots. Slot 0 takes a piece of gear, and slots 1 and 2 take only material
     * items of types 62 to 64, as checked when a piece is placed.
     */
    public Creature[] cards;
    /**
     * Forge focus: 0 to 2 are the slots and 3 is the combine button.
     */
    public int cardIndex;
    /**
     * Cursor into cardList during forge phase 2; setPhase(2) resets it to 0.
     */
    public int cursorIndex;
    /**
     * Row of the shop list cursor, recomputed on each paint to place the scroll thumb.
     */
    public int thumbRow;
    public int barX;
    public int barY;
    public int barWidth;
    /**
     * Last cardList index the pager will draw, set on each paint together with drawIndex.
     */
    public int lastIndex;
    /**
     * Highlighted row of whichever option popup is open. The bag, equipment, skill and forge
     * screens all reset it to 0 when their popup opens.
     */
    public int optionRow;
    /**
     * Vertical offset shared by drawScrollText and drawScrollTextFont, lowered by one on every
     * call to either.
     */
    public int scrollOffset;
    /**
     * When true, drawScene darkens the screen outside a lit area around the player.
     */
    public boolean shadeVisible;
    public int cameraY;
    /**
     * Save slot 0 to 2 picked in state 3. Up and down wrap around.
     */
    public int saveSlotCursor;
    public int moveSpeed;
    /**
     * Text shown by drawMessage and drawTextBox, set just before a message state is entered.
     */
    public String message;
    /**
     * Equipped-slot index 0 to 5 under focus in the equipped-slot view. Entering equipState 0
     * resets it to 5.
     */
    public int cursor;
    /**
     * In the unequip popup, 0 puts the item back in the bag and 1 discards it.
     */
    public int unequipChoice;
    /**
     * Which quick-key slot the bag hotkey screen targets: 0 for key 1, 1 for key 3.
     */
    public int quickKeyCursor;
    /**
     * Full rows in the list being painted. Each grid painter recomputes it and uses it for the
     * scroll thumb step.
     */
    private int rowCount;
    /**
     * Cursor into player.bagItems on the bag tab. It can sit on cells at or beyond stackCount.
     */
    private int itemIndex;
    /**
     * Cursor into player.gearBag on the equipment tab.
     */
    public int gearCursor;
    /**
     * 1-based row of gearCursor, written by drawGearGrid.
     */
    public int currentPage;
    /**
     * Full rows of four in gearBag, written by drawGearGrid.
     */
    public int gearRows;
    public int gearColumns;
    /**
     * First gearBag index of the 12-cell window. drawGearGrid keeps it across paints, so the
     * window moves only when the cursor leaves it.
     */
    public int gearFirst;
    public int attackSpeed2;
    public int gearLast;
    /**
     * Shop state to return to after a shop message: 1 for the buy list, 2 for the sell list.
     */
    public int shopReturnState;
    /**
     * Shop tab: 0 is buy and 1 is sell.
     */
    public int shopTab;
    /**
     * Cursor into items. buyFirst and buyLast bound its 20-cell window and are rewritten on every
     * paint.
     */
    public int buyCursor;
    public int buyFirst;
    public int buyLast;
    /**
     * Cursor into cardList on the sell list. sellFirst and sellLast bound its window and are
     * rewritten on every paint.
     */
    public int itemCursor;
    public int sellFirst;
    public int sellLast;
    /**
     * Rows of the state 4 list; globalFrames marks the highlighted row.
     */
    public String[] bonusLabels;
    /**
     * Texts indexed by globalFrames on the state 4 screen. It has two entries beyond bonusLabels:
     * resetAfterScene uses index 4 and the failure popup uses index 5.
     */
    public String[] labels;
    /**
     * Selected entry of the state 4 list and of labels, not a frame count; setState(4) resets it
     * to 0.
     */
    public static int globalFrames = 0;
    /**
     * Picks which of the two layouts drawPaymentDialog shows.
     */
    public static boolean inputMode = false;
    /**
     * While non-null, this screen receives every paint and updateFrame call in place of this
     * class.
     */
    public static GameScreen nextScene;
    /**
     * Six flags saved with savedCounts in the savefee record. Flag 0 doubles the stats[5] gain in
     * awardDrop, flag 3 doubles the drop limit, and flag 4 is checked before task 10 continues
     * after a cutscene.
     */
    public static boolean[] unlockFlags = {false, false, false, false, false, false};
    /**
     * Six counters, saved and loaded together with unlockFlags.
     */
    public static int[] savedCounts = {0, 0, 0, 0, 0, 0};
    private int pendingCount;
    /**
     * Pages of the caption being shown: the caption text split on '@', with each page wrapped to
     * 220 px.
     */
    public String[][] storyPages;
    public int storyPage;
    /**
     * Indices, stored as strings, of scene objects that a type 1 trigger brought on screen. They
     * are killed when the active QTE times out.
     */
    private Vector triggeredObjects;
    /**
     * Dialogue tree being shown. While it is non-null, updatePanel takes the confirm and cancel
     * keys and update skips normal play.
     */
    public MapNode currentPanel;
    /**
     * Set by a type 1 trigger and cleared when the active QTE times out. In stage mode 2, it lets
     * update call goToNextState.
     */
    public boolean autoFire;
    /**
     * Time startTimer was called, used by stopTimer.
     */
    public long startTime;
    public long currentFrameTime;
    public static int sessionCount = 0;
    public int coinCount;
    /**
     * Pieces listed by the forge and by the sell list, rebuilt by rebuildVisibleTiles. It is empty
     * until the first rebuild.
     */
    public Creature[] cardList;
    /**
     * Quantities in the buy and sell dialogs; setShopState resets each one to 1.
     */
    public int buyCount;
    public int sellCount;
    /**
     * Temporary that sortSprites uses for swaps.
     */
    public BaseActor swapTmp;
    /**
     * loadGame fills it with 28 values, initPlayerState copies them into the player, and
     * applySpawnPoint then drops them.
     */
    public int[] savedStats; // 读档得到的主角属性
    /**
     * The arrays from here down to fixedSlotTypes hold data read by loadGame. restoreSavedItems
     * copies that data into the player and then sets every one of them to null.
     */
    public byte[] itemIds;
    public byte[] itemCounts;
    public byte[] gearTypes;
    public byte[] gearQualities;
    public byte[] gearExtraCounts;
    public short[][] gearBaseStats;
    public short[][] gearPercents;
    public short[][] gearAffixes;
    public byte[] equippedTypes; // 装备列表
    public byte[] equippedQualities;
    public byte[] equippedExtraCounts;
    public short[][] equippedBaseStats; // 装备的属性
    public short[][] equippedPercents;
    public short[][] equippedAffixes;
    public byte[] savedSkillLevels;
    public byte[] fixedSlotTypes;
    /**
     * Skill data version from the save. restoreSavedItems passes it to Constants.version.
     */
    public byte saveVersion;
    public long lastSaveTime;
    public boolean messageLock;
   /**
    * Forge phase: 0 slots, 1 slot options popup, 2 choosing from cardList, 3 message, 4 combine.
    */
   public int forgePhase;
   /**
    * Row of the system tab, 1 to 4 while the tab has focus. Cancel sets it to 0, so no row is
    * highlighted.
    */
   public int systemCursor;
   /**
    * System tab sub-screen: 0 is the option list, 3 the help screen, and 1 and 4 are text boxes
    * whose message setSystemScreen fills in.
    */
   public int systemScreen;
   /**
    * cardList index the pager is drawing, advanced through the 20 cells on each paint.
    */
   public int drawIndex;
   /**
    * Set by requestScrollReset. The next scrolling-text draw restarts from offset 0 and clears it.
    */
   public boolean scrollReset;
   /**
    * Skill grid cursor, 0 to 9. It is static, so every instance shares it.
    */
   public static int skillCursor = 0;
	// sub-state of the equipment screen
	public int equipState;
	/**
	 * Shop sub-state: 0 tab choice, 1 buy list, 2 sell list, 3 buy count, 4 sell count, 5 message.
	 */
	public int shopState;
	// Inventory grid layout
	private static final int INVENTORY_GRID_TOP = 113;
	private static final int INVENTORY_CELL_PX = 20;
    /**
     * When set, drawScene draws the minimap, provided the camera has a minimap image.
     */
    public boolean minimapVisible = false;
    /**
     * Pixels by which drawCounter moves its number left on its next call.
     */
    public int counterShift = 0;
    /**
     * Sheet whose frames, mirrored four ways, frame the lit area drawn by drawShade.
     */
    public TileSheet shadeSheet;
    /**
     * Grey text colour of the caption fade in drawStory.
     */
    private int fadeColor;
	/**
	 * Typing progress: the number of characters shown of line revealLine on the current page.
	 */
	public int revealChars;
	public int revealLine;
	/**
	 * centerOn follows an actor only while this is 0, unless the call is forced.
	 */
	public int cameraMode;
	/**
	 * QTE in progress: the first kind 7 sprite the player touched. It ends once timeLimit ms have
	 * passed since qteStartTime.
	 */
	public QteEvent activeQte;
	public long qteStartTime = 0L;
	/**
	 * drawSprites clears it on every call, and tryAutoAction acts only while it is true.
	 */
	public boolean autoBattle = false;
	/**
	 * Trigger that locked camera scrolling. When the lock is released, update revives the trigger
	 * whose id equals this trigger's ownerId.
	 */
	public Trigger scrollLockTrigger;
	/**
	 * While true, updateFrame does nothing. startTimer sets it and stopTimer clears it.
	 */
	public boolean suspended;
    /**
     * Key masks for confirm and cancel. Most handlers also accept 512 and 32768 as confirm.
     */
    private static final int confirmOneMask = 8;
    private static final int cancelMask = 16384;
    // sub-state of the bag screen
    public int bagState;
    /**
     * Skill hotkey slot 0 to 3 chosen on the skill screen.
     */
    public int skillSlot;
    /**
     * Highlighted row of the unload confirm: 0 unloads and 1 keeps.
     */
    public int confirmCursor;
    /**
     * Drop quantity for the bag and equipment screens, starting at 1.
     */
    public int dropCount;
    // sub-state of the skill screen
    public int skillState;
	public byte worldOffsetY;
    /**
     * Set by ActionPanel when it starts a teleport, so it fires once; startStage clears it.
     */
    public boolean eventTriggered = false;
    /**
     * Replaced with four zeros by clearGameState.
     */
    public static int[] tileCounts = new int[4];

    /**
     * tag must not be null. A tag containing "level:" stores the level, which update then loads
     * through resetGame; one containing "trailer" starts that cutscene. Both close all pages, and
     * any other tag is ignored.
     */
    public final void openPage(String tag, int value) {
        if (tag.indexOf("level:") != -1) {
            stage = value;
            this.overlay.clearPages();
        } else if (tag.indexOf("trailer") != -1) {
            this.activeScene = value;
            this.overlay.clearPages();
        }
    }

    /**
     * 游戏主构造函数
     */
    public GameCore(MainCanvas canvas) {
        int[] defaultSlots = {-1, -1, -1, -1, -1, -1};
        byte[] defaultIndices = {-1, -1, -1};
        this.panelOffsets = new int[] {0, -125, 80, 240};
        this.viewRect = new Rect(100, 100, 10, 10);
        this.showLevelUp = false;
        this.quickItem1 = -1;
        this.quickItem3 = -1;
        this.skillKeys = new int[] {-1, -1, -1, -1};
        this.listCursor = 0;
        this.columnCount = 5;
        this.rowIndex = 0;
        this.returnPhase = 0;
        this.scrollStep = 0;
        this.taskFirst = 0;
        this.taskLast = 0;
        this.moveBuffer = 0;
        this.dashGauge = 0;
        // The three forge slots start empty.
        this.cards = new Creature[3];
        this.cardIndex = 0;
        this.cursorIndex = 0;
        this.thumbRow = 0;
        this.barX = 0;
        this.barY = 5;
        this.barWidth = 0;
        this.lastIndex = 0;
        this.optionRow = 0;
        this.scrollOffset = 0;
        this.shadeVisible = false;
        this.cameraY = 0;
        this.saveSlotCursor = 0;
        this.moveSpeed = 1;
        this.message = "";
        this.cursor = 5;
        this.unequipChoice = 0;
        this.quickKeyCursor = 0;
        this.rowCount = 0;
        this.itemIndex = 0;
        this.gearCursor = 0;
        this.currentPage = 0;
        this.gearRows = 0;
        this.gearColumns = 4;
        this.gearFirst = 0;
        this.attackSpeed2 = 0;
        this.gearLast = 0;
        this.shopReturnState = 0;
        this.shopTab = 0;
        this.buyCursor = 0;
        this.buyFirst = 0;
        this.buyLast = 0;
        this.itemCursor = 0;
        this.sellFirst = 0;
        this.sellLast = 0;
        this.bonusLabels = new String[] {
                "双倍经验", "购买金钱",
                "购买技能点", "提高掉落倍率"
        };
        this.labels = new String[] {
                "开通双倍经验！", "即刻获得金钱99999！", "即刻获得技能点5点！", "提高装备的掉率！",
                "即刻激活正式剧情只需2元！", "主角立刻满状态原地复活！"
        };
        this.triggeredObjects = new Vector();
        this.autoFire = false;
        this.startTime = 0L;
        this.currentFrameTime = 0L;
        this.coinCount = 0;
        // Stays empty until the first rebuildVisibleTiles call.
        this.cardList = new Creature[0];
        this.buyCount = 1;
        this.sellCount = 1;
        this.gearTypes = null;
        this.gearQualities = null;
        this.gearExtraCounts = null;
        this.gearBaseStats = null;
        this.gearPercents = null;
        this.gearAffixes = null;
        // Eight empty fixed-slot types, which restoreSavedItems reads in full.
        this.fixedSlotTypes = new byte[8];
        this.saveVersion = 0;
        // canvas must be set before loadImages, which reports load progress through it. gameData
        // and overlay also keep this instance.
        this.canvas = canvas;
        this.gameData = new ScriptManager(this);
        this.overlay = new PageStack(this);
        loadImages();
    }

    /**
     * Called by startStage after clearLevel has dropped the old sprites, so a fresh sprite array
     * is made here.
     */
    private void resetLists() {
        this.pendingEvents = new Vector();
        // pendingEvents is always replaced, but once created, activeNotices and pendingNotices
        // survive stage resets.
        this.activeNotices = this.activeNotices == null ? new Vector() : this.activeNotices;
        this.pendingNotices = this.pendingNotices == null ? new Vector() : this.pendingNotices;
        // The sprite array holds spriteCapacity slots, 400 unless changed.
        this.sprites = new BaseActor[spriteCapacity];
        this.spriteCount = 0;
        // Reports fixed steps to the loading screen.
        this.canvas.setLoadProgress(1);
        this.canvas.setLoadProgress(8);
        this.canvas.setLoadProgress(10);
        this.canvas.setLoadProgress(13);
        this.canvas.setLoadProgress(14);
    }

    /**
     * Shared sheets are loaded only when missing, so a later GameCore reuses those already in
     * memory. The bar image and background follow the same rule for each instance.
     */
    private void loadImages() {
        if (this.barImage == null) {
            this.barImage = ResourceCache.getImage("weapon_icon_3.png");
        }
        // numberImages is rebuilt on every call.
        this.numberImages = new Image[3];
        for (int i = 0; i < this.numberImages.length; ++i) {
            this.numberImages[i] = ResourceCache.getImage("n" + (i + 1) + ".png");
        }
        if (this.background == null) {
            this.background = ResourceCache.getImage("back.png");
        }
        if (effectSprites == null) {
            effectSprites = ResourceCache.getSheet("effect");
        }
        if (headSprites == null) {
            headSprites = ResourceCache.loadSheet("head");
        }
        if (iconSheet == null) {
            iconSheet = ResourceCache.loadSheet("ui");
        }
        if (fontSheet == null) {
            fontSheet = ResourceCache.loadSheet("weapon_icon_4");
        }
        if (buttonSkin == null) {
            buttonSkin = ResourceCache.loadSheet("weapon_icon_2");
        }
        // Progress steps 11 and 12 bracket the second half of the loads.
        this.canvas.setLoadProgress(11);
        if (boxSprite == null) {
            boxSprite = ResourceCache.loadSheet("box");
        }
        // effectBatch and dialogSkin wrap sheets loaded above, so they must be built after those
        // sheets.
        if (effectBatch == null) {
            effectBatch = new FrameAnimator(effectSprites);
        }
        if (dialogSkin == null) {
            dialogSkin = new FrameAnimator(iconSheet);
        }
        if (cardSprites == null) {
            cardSprites = ResourceCache.getSheet("weapon_icon");
        }
        this.canvas.setLoadProgress(12);
        // A fresh set of three empty effect slots.
        this.effectList = new TimedSprite[3];
    }

    /**
     * 释放界面图片和缓存数据
     */
    public final void clearStage() {
        this.barImage = null;
        this.numberImages = null;
        this.background = null;
        effectSprites = null;
        headSprites = null;
        iconSheet = null;
        fontSheet = null;
        buttonSkin = null;
        boxSprite = null;
        effectBatch = null;
        dialogSkin = null;
        cardSprites = null;
        this.effectList = null;
        // With the static sheets nulled, the next loadImages call reloads them, and drawFrame also
        // fetches the ui sheet again if it is missing.
        ResourceCache.clearCache();
        // The script manager's caches are cleared only when one exists.
        if (gameData != null) {
            gameData.clearCaches();
        }
    }

    /**
     * 重置关卡
     */
    public final void startStage() {
        // Resetting the timer makes the level name show again for 2 s from the first frame of the
        // new stage.
        enterTime = 0L;
        // The old map, scenes and sprites go first. resetLists then makes the new sprite array,
        // and initPlayerState adds the player to it.
        clearLevel();
        this.stageMode = 0;
        this.resetLists();
        this.sceneRunner = null;
        // Objects queued by type 1 triggers in the previous stage are forgotten.
        this.triggeredObjects = new Vector();
        this.lastBeatTime = 0L;
        this.eventTriggered = false;
        this.initPlayerState();
        this.canvas.setLoadProgress(15);
        this.canvas.refresh();
        // The map is built once the player exists. applySpawnPoint then places the player, and the
        // camera is centred on it regardless of cameraMode.
        mapInfo = new ObjectList(this, stage);
        this.applySpawnPoint();
        this.centerOn(this.player, true);
        // State 6 makes the next updateFrame call enterScene. The direct updateFrame call below
        // normally does that at once, entering state 0, which sets stage to -1 and writes the
        // savefee record.
        this.setState(6);
        this.canvas.setLoadProgress(20);
        this.canvas.refresh();
        this.updateFrame();
    }

    /**
     * 清除关卡所有元素
     */
    public final void clearLevel() {
        if (this.mapInfo != null) {
            mapInfo.release();
        }
        this.mapInfo = null;
        // Each scene is cleared before its slot is nulled.
        if (this.scenes != null) {
            for (int i = 0; i < this.scenes.length; ++i) {
                if ((this.scenes[i]) == null) continue;
                this.scenes[i].clear();
                this.scenes[i] = null;
            }
            this.scenes = null;
        }
        if (this.sprites != null) {
            // Slots are nulled one by one before the array itself is dropped.
            for (int i = 0; i < this.sprites.length; this.sprites[i++] = null) {}
            this.sprites = null;
        }
        // Monster.registry is static, so clearing it here empties it for every user.
        if (Monster.registry != null) {
            Monster.registry.removeAllElements();
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; this.enemies[i++] = null) {}
            this.enemies = null;
        }
        this.swapTmp = null;
        // Cached images and sheets are released as well.
        ResourceCache.clearCache();
    }

    /**
     * 把读档数据放回背包和装备栏，然后释放这些数据
     */
    public final void restoreSavedItems() {
        // Each saved bag entry becomes itemCounts[i] separate single-count items. For example, an
        // id with count 3 gives three addItemToBag calls.
        if (this.itemIds != null) {
            for (int i = 0; i < this.itemIds.length; ++i) {
                for (int j = 0; j < this.itemCounts[i]; ++j) {
                    player.addItemToBag(new Creature(ScriptManager.getItem(itemIds[i]), 1, this));
                }
            }
        }
        // The gear arrays run in parallel, indexed by position in gearTypes, and each entry
        // becomes one item added to the bag. gearPercents[i] must be at least as long as
        // gearBaseStats[i], whose length drives the copy.
        if (this.gearTypes != null) {
            for (int i = 0; i < this.gearTypes.length; ++i) {
                // ScriptManager.getItem supplies the template. The saved quality, extra count,
                // stats and affixes then overwrite the fields of this new copy.
                Creature item = new Creature(ScriptManager.getItem(gearTypes[i]), 1, this);
                item.quality = this.gearQualities[i];
                item.extraCount = this.gearExtraCounts[i];
                for (int j = 0; j < this.gearBaseStats[i].length; ++j) {
                    item.baseStats[j] = this.gearBaseStats[i][j];
                    item.attributePercents[j] = this.gearPercents[i][j];
                }
                for (int j = 0; j < this.gearAffixes[i].length; ++j) {
                    item.affixes[j] = this.gearAffixes[i][j];
                }
                player.addItemToBag(item);
            }
        }
        // equippedTypes has one entry per equipment slot. A value of -1 marks an empty slot, which is
        // skipped.
        if (this.equippedTypes != null) {
            for (int i = 0; i < this.equippedTypes.length; ++i) {
                if (this.equippedTypes[i] == -1) continue;
                // Equipped items go through equipItem rather than into the bag.
                Creature data = new Creature(ScriptManager.getItem(equippedTypes[i]), 1, this);
                data.quality = this.equippedQualities[i];
                data.extraCount = this.equippedExtraCounts[i];
                for (int j = 0; j < this.equippedBaseStats[i].length; ++j) {
                    data.baseStats[j] = this.equippedBaseStats[i][j];
                    data.attributePercents[j] = this.equippedPercents[i][j];
                }
                for (int j = 0; j < this.equippedAffixes[i].length; ++j) {
                    data.affixes[j] = equippedAffixes[i][j];
                }
                this.player.equipItem(data);
            }
        }
        // fixedSlotTypes is always read as 8 entries, and a 0 entry counts as empty. The null check
        // sits inside the loop, so a call made after the array is dropped below adds nothing.
        for (int i = 0; i < 8; ++i) {
            if (this.fixedSlotTypes == null || this.fixedSlotTypes[i] == 0) continue;
            this.player.addItemToBag(new Creature(ScriptManager.getItem(fixedSlotTypes[i]), 1, this));
        }
        // A fresh Constants replaces any earlier skill book. When saved levels are present, they
        // replace its skillLevels array by reference.
        this.skillBook = new Constants(this);
        if (this.savedSkillLevels != null) {
            this.skillBook.skillLevels = this.savedSkillLevels;
        }
        // The version is handed to the static field and then reset here, so a second call would
        // write 0.
        Constants.version = this.saveVersion;
        this.saveVersion = 0;
        // Every pending array is dropped afterwards, so the loaded data is applied only once.
        this.savedSkillLevels = null;
        this.itemIds = null;
        this.itemCounts = null;
        this.gearTypes = null;
        this.gearQualities = null;
        this.gearExtraCounts = null;
        this.gearBaseStats = null;
        this.gearPercents = null;
        this.gearAffixes = null;
        this.equippedTypes = null;
        this.equippedQualities = null;
        this.equippedExtraCounts = null;
        this.equippedBaseStats = null;
        this.equippedPercents = null;
        this.equippedAffixes = null;
        this.fixedSlotTypes = null;
    }

    /**
     * This runs only while savedStats is null; after a load the saved position stands and the
     * loaded stats are dropped here. A spawn value of 0 or below falls back to 100, so
     * spawnY 0 gives stats[23] = 100. Both sources are then reset to -1, so each value
     * applies once.
     */
    private void applySpawnPoint() {
        if (this.savedStats == null) {
            this.player.stats[22] = spawnX <= 0 ? 100 : spawnX;
            this.player.stats[23] = this.spawnY <= 0 ? 100 : this.spawnY;
            this.spawnY = -1;
            this.spawnX = -1;
        } else
            this.savedStats = null;
    }

    /**
     * Reuses the existing player across stages, so its bag, equipment and levels carry over; a
     * player is created only when none exists.
     */
    public final void initPlayerState() {
        if (this.player == null) {
            this.player = new PlayerActor(this);
        }
        // The mode is applied before any loaded stats are copied in.
        this.player.setMode(this.stageMode);
        this.player.refreshUi();
        // Loaded stats are copied; applySpawnPoint drops them. savedStats must not be longer than
        // player.stats.
        if (savedStats != null) {
            for (int i = 0; i < savedStats.length; i++) {
                this.player.stats[i] = savedStats[i];
            }
        }
        // Mode 1 starts the player in action 41; every other mode starts it in state 1.
        if (this.player.mode == 1) {
            this.player.setAction((byte) 41);
        } else {
            this.player.setState(1, -1);
        }
        // The player takes the first free sprite slot, so sprites must already exist.
        this.addSprite(this.player);
    }

    /**
     * 切换游戏状态
     *
     * @param newState 状态id
     */
    public final void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 6: {
                this.frame = TextUtils.randomBelow(5);
                break;
            }
            case 0: {
                // Entering play clears the pending level request, so update does not reload the
                // stage, and it writes the unlock data.
                this.stage = -1;
                this.saveProgress();
                break;
            }
            case 1: {
                // Opening the shop starts on the buy tab with focus. cardList is built from every
                // gear piece and every bag item, which is what the sell list lists.
                this.buyCursor = 0;
                this.itemCursor = 0;
                this.shopTab = 0;
                this.detailOpen = true;
                this.rebuildVisibleTiles(true);
                this.setShopState(0);
                break;
            }
            case 2: {
                // Opening the game menu empties the three forge slots and rebuilds cardList with
                // gear and materials only.
                for (int i = 0; i < this.cards.length; this.cards[i++] = null) {}
                this.rebuildVisibleTiles(false);
                break;
            }
            case 3: {
                // Keys held when the save screen opens are discarded, so they cannot pick a slot.
                MainCanvas.clearKeys();
                break;
            }
            case 4: {
                // The bonus list starts on its first row and reloads the saved counts and flags.
                GameCore.globalFrames = 0;
                GameCore.loadSave();
                break;
            }
        }
    }

    /**
     * 游戏主画面
     *
     * @param graphics 画笔
     */
    public final void paint(Graphics graphics) {
        // A separate screen replaces all drawing here, including the popups and the level name.
        if (GameCore.nextScene != null) {
            GameCore.nextScene.paint(graphics);
            return;
        }
        switch (this.state) {
            // State 6 draws only the world, with no HUD or dialogue.
            case 6: {
                this.drawGameWorld(graphics);
                break;
            }
            case 0: {
                this.drawScene(graphics);
                // The counter shows only while the player's waitFrames is non-zero.
                if (this.player != null && this.player.waitFrames != 0) {
                    this.drawCounter(graphics);
                }
                break;
            }
            case 1: {
                this.drawGameWorld(graphics);
                // The shop is drawn over the bare world rather than over drawScene, so no HUD or
                // notices show beneath it.
                this.paintShop(graphics);
                break;
            }
            case 2: {
                this.drawScene(graphics);
                this.paintSubMenu(graphics);
                break;
            }
            case 3: {
                this.drawScene(graphics);
                // drawStorageScreen is static and takes the slot to highlight; mode 0 gives it the
                // save title.
                this.drawStorageScreen(graphics, saveSlotCursor, 0);
                break;
            }
            case 4: {
                this.drawPaymentDialog(graphics);
                break;
            }
        }
        // Pages are drawn only on frames where overlayMode % 10 is 1, and overlays only where it is 2,
        // so the two never share a frame.
        if (overlayMode % 10 == 1) {
            overlay.paintPages(graphics);
        }
        if (overlayMode % 10 == 2) {
            overlay.paintOverlays(graphics);
        }
        // The popup is drawn after everything else, so it sits above menus and pages.
        if (buttons != null) {
            if (this.failed) {
                // On failure the whole 240x320 screen is blacked out, and the two labels are drawn
                // in the bottom corners with anchors 36, BOTTOM|LEFT, and 40, BOTTOM|RIGHT.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("原地复活", 0, 320, 36);
                graphics.drawString("回主菜单", 240, 320, 40);
                // blinkFrame flips between 0 and 1 on every painted frame while failed is set.
                this.blinkFrame = this.blinkFrame == 0 ? 1 : 0;
            }
            this.drawPopup(graphics);
        }
        // 进入关卡后两秒内显示关卡名
        if (GameUtil.currentTime() - this.enterTime <= 2000L) {
            // mapInfo must be set during those 2 s. Anchor 17 is HCENTER|TOP.
            MainCanvas.textFont.drawText(graphics, MapData.mapNames[this.mapInfo.levelIndex], 120 - MapData.mapNames[this.mapInfo.levelIndex].length() * MainCanvas.textFont.lineHeight / 17, 50, 17);
        }
    }

    private void paintSubMenu(Graphics graphics) {
        // Soft-key labels come first, then the panel of the current tab, 0 to 6.
        graphics.setFont(FontHolder.defaultFont);
        MainCanvas.uiFont.drawText(graphics, MenuText.confirmLabels[0], 0, 320, 0);
        MainCanvas.uiFont.drawText(graphics, MenuText.confirmLabels[1], 240 - MainCanvas.uiFont.lineHeight * MenuText.confirmLabels[1].length(), 320, 0);
        switch (this.menuTab) {
            case 0:
                this.drawStatusPanel(graphics);
                break;
            case 1:
                this.paintSkillScreen(graphics);
                break;
            case 2:
                this.paintBagScreen(graphics);
                break;
            case 3:
                this.paintEquipScreen(graphics);
                break;
            case 4:
                this.paintTaskList(graphics);
                break;
            case 5:
                this.paintForgeScreen(graphics);
                break;
            case 6:
                this.paintSystemScreen(graphics);
                break;
        }
    }

    private void paintTaskList(Graphics graphics) {
        drawPanel(graphics, 30, 57, 180, 220, this.menuTab);
        MainCanvas.uiFont.drawText(graphics, MenuText.taskLabels[0] + player.taskCount + "个", 45, 114, 0);
        drawRaisedPanel(graphics, 38, 198, 165, 61);
        // Three raised rows, 25 px apart, hold the visible task titles.
        for (int i = 0; i < 3; ++i) {
            drawRaisedPanel(graphics, 45, 118 + i * 25, 149, 23);
        }
        // 让光标所在行留在三行可见区内
        if (this.listCursor < 3 && this.listCursor < this.taskFirst || this.taskLast == 0) {
            // When the cursor is in the first three rows and above the window, or no window exists
            // yet, the window resets to rows 0 to 2.
            this.taskLast = (this.taskFirst = this.taskLast = 0) + 2;
        } else if (this.listCursor < this.taskFirst) {
            // Otherwise a cursor above the window becomes its first row: cursor 4 with window 5..7
            // gives 4..6.
            this.taskLast = (this.taskFirst = this.listCursor) + 2;
        } else if (this.listCursor > this.taskLast) {
            // A cursor below the window becomes its last row: cursor 5 with window 0..2 gives
            // 3..5.
            this.taskFirst = (this.taskLast = this.listCursor) - 2;
        }
        // Draws up to three titles from taskFirst and stops after taskLast. The cursor row is
        // tinted only while the tab has focus.
        for (int i = 0, j = this.taskFirst; i < 3; ++i, ++j) {
            if (j < player.taskCount) {
                if (this.listCursor == j && this.detailOpen) {
                    MainCanvas.uiFont.setColor(-65536);
                }
                MainCanvas.uiFont.drawText(graphics, player.tasks[j].title, 50, 136 + i * 25, 0);
                MainCanvas.uiFont.setColor(-1);
            }
            if (j == this.taskLast) {
                break;
            }
        }
        graphics.setColor(0xFF0000);
        // With no task there is no entry to describe.
        if (this.listCursor < player.taskCount && player.tasks[this.listCursor].description != null) {
            this.drawScrollText(graphics, TextUtils.splitByWidth(
                    player.tasks[this.listCursor].description, 160), 40, 198, 165, 61);
        }
    }

    // 人物详情大画面
    private void drawStatusPanel(Graphics graphics) {
        drawPanel(graphics, 30, 57, 180, 220, this.menuTab);
        drawRaisedPanel(graphics, 37, 80, 165, 23);
        drawLitFrame(graphics, 101, 109, 100, 70);
        drawLitFrame(graphics, 101, 180, 100, 80);
        drawLitFrame(graphics, 38, 180, 55, 80);
        // Four stat rows 19 px apart, each with its own icon frame, 40 to 43.
        for (int i = 0; i < 4; ++i) {
            drawDimFrame(graphics, 103, 183 + i * 19, 50, 16);
            GameCore.iconSheet.drawSprite(graphics, 40 + i, 105, 184 + i * 19, 0);
        }
        player.animator.draw(graphics, 30, GameUtil.currentTime(), 68, 167, true);

        GameCore.iconSheet.drawSprite(graphics, 35, 103, 111, 0);
        // stats 0, 2 and 5 are printed beside the bars drawn below for the same values.
        drawText(graphics, 130, 114, player.stats[0] + "", 3);
        GameCore.iconSheet.drawSprite(graphics, 36, 103, 134, 0);
        drawText(graphics, 130, 136, player.stats[2] + "", 3);
        GameCore.iconSheet.drawSprite(graphics, 37, 103, 158, 0);
        drawText(graphics, 130, 159, player.stats[5] + "", 3);
        graphics.drawString(Mid.gameCanvas.maleName, 48, 190, 0);
        GameCore.iconSheet.drawSprite(graphics, 38, 51, 182, 0);
        GameCore.iconSheet.drawSprite(graphics, 39, 51, 202, 0);
        drawText(graphics, 55, 216, "" + player.stats[4], 3);
        GameCore.iconSheet.drawSprite(graphics, 44, 51, 230, 0);
        // Money is shifted left 3.5 px per extra digit to stay centred near x 55. For example,
        // 1234 starts at 55 - 3*7/2 = 45.
        drawText(graphics, 55 - (("" + player.stats[7]).length() - 1) * 7 / 2, 243, "" + player.stats[7], 3);
        // Each stat shows its base value plus the matching Constants.bonusStats entry, then the
        // player's bonus as +n. The defence and speed bonuses are printed as absolute values.
        drawText(graphics, 120, 185, "" + (player.stats[13] + Constants.bonusStats[0]), 3);
        drawText(graphics, 160, 185, "+" + player.bonusAttack, 3);
        drawText(graphics, 120, 204, "" + (player.stats[16] + Constants.bonusStats[2]), 3);
        drawText(graphics, 160, 204, "+" + player.bonusMagic, 3);
        drawText(graphics, 120, 223, "" + (player.stats[25] + Constants.bonusStats[1]), 3);
        drawText(graphics, 160, 223, "+" + Math.abs(player.bonusDefense), 3);
        drawText(graphics, 120, 242, "" + (player.stats[26] + Constants.bonusStats[3]), 3);
        drawText(graphics, 160, 242, "+" + Math.abs(player.bonusSpeed), 3);

        // Each bar is two draws of barImage through a clip. The first is a full-width slice that
        // forms the empty track, and the second is a slice whose width is the value's share of the
        // image width.
        graphics.setClip(128, 171, barImage.getWidth(), 7);
        graphics.drawImage(barImage, 128, 154, 0);
        graphics.setClip(0, 0, 240, 320);
        // stats[6] must not be 0. With stats[5] at 30, stats[6] at 120 and a 60 px image, the fill
        // is 15 px.
        graphics.setClip(128, 172, player.stats[5] * barImage.getWidth() / player.stats[6], 5);
        graphics.drawImage(barImage, 128, 160, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(128, 125, barImage.getWidth(), 7);
        graphics.drawImage(barImage, 128, 108, 0);
        graphics.setClip(0, 0, 240, 320);
        // getMaxHp and getMaxMp must not return 0, since they divide the fill widths here.
        graphics.setClip(128, 125, player.stats[0] * barImage.getWidth() / player.getMaxHp(), 6);
        graphics.drawImage(barImage, 128, 125, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(128, 147, barImage.getWidth(), 7);
        graphics.drawImage(barImage, 128, 130, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(128, 147, player.stats[2] * barImage.getWidth() / player.getMaxMp(), 6);
        graphics.drawImage(barImage, 128, 141, 0);
        graphics.setClip(0, 0, 240, 320);
    }

   /**
    * systemScreen picks the overlay drawn over the main menu: 1 and 4 share the text box whose
    * message setSystemScreen fills in.
    */
   private void paintSystemScreen(Graphics graphics) {
      this.drawMainMenu(graphics);
      switch(this.systemScreen) {
      case 0:
         return;
      case 1:
      case 4:
         this.drawTextBox(graphics);
         return;
      case 2:
      default:
         break;
      case 3:
         this.canvas.drawHelpScreen(graphics);
      }

   }


   private void drawMainMenu(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.menuTab);

      // One 88x25 raised button per menu label, 35 px apart, starting at y 105.
      for(int row = 0; row < MenuText.menuLabels.length; ++row) {
         drawRaisedPanel(graphics, 74, 105 + 35 * row, 88, 25);
         // systemCursor is 1-based, so cursor 1 marks row 0.
         if (this.systemCursor - 1 == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         // Row 1 shows the sound setting by appending the on or off label chosen from
         // GameUtil.soundOn.
         if (row == 1) {
            if (GameUtil.soundOn) {
               // The x term centres the text in the 88 px button, whose middle is at 74 + 44.
               MainCanvas.textFont.drawText(graphics, MenuText.menuLabels[row] + MenuText.onOffLabels[0], 74 + (44 - MainCanvas.textFont.lineHeight * (MenuText.menuLabels[row] + MenuText.onOffLabels[0]).length() / 2), 124 + 35 * row, 0);
            } else {
               MainCanvas.textFont.drawText(graphics, MenuText.menuLabels[row] + MenuText.onOffLabels[1], 74 + (44 - MainCanvas.textFont.lineHeight * (MenuText.menuLabels[row] + MenuText.onOffLabels[1]).length() / 2), 124 + 35 * row, 0);
            }
         } else {
            MainCanvas.textFont.drawText(graphics, MenuText.menuLabels[row], 74 + (44 - MainCanvas.textFont.lineHeight * MenuText.menuLabels[row].length() / 2), 124 + 35 * row, 0);
         }

         MainCanvas.textFont.setColor(-1);
      }

   }


   private void setSystemScreen(int screen) {
      this.systemScreen = screen;
      switch(this.systemScreen) {
      // Back on the list, the slot cursor is reset and the first row is highlighted; case 0 then
      // falls through to the break.
      case 0:
         this.saveSlotCursor = 0;
         this.systemCursor = 1;
      case 2:
      default:
         break;
      case 1:
         this.message = "退出游戏？";
         break;
      case 3:
         if (MainCanvas.helpLines.length % MainCanvas.selectionCount == 0) {
         }
         break;
      case 4:
         this.message = "回到主菜单？";
      }

   }


   private void paintSkillScreen(Graphics graphics) {
      // The grid is drawn first, then the overlay of the current skill state. State 6 draws no
      // overlay, since it resolves on the next update.
      this.drawSkillGrid(graphics);
      switch(this.skillState) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.upgradeLabels);
         return;
      case 2:
         this.drawSlotPicker(graphics);
         return;
      case 3:
         this.drawSlotDetail(graphics);
         return;
      case 4:
         this.drawUnloadConfirm(graphics);
      default:
         return;
      case 5:
         this.drawMessage(graphics);
      }
   }


   private void drawSkillGrid(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.menuTab);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      graphics.setColor(0);
      if (this.detailOpen) {
         MainCanvas.textFont.drawText(graphics, Constants.skillNames[skillCursor], 120 - MainCanvas.textFont.lineHeight * Constants.skillNames[skillCursor].length() / 17, 86, 17);
      }

      int slot;
      // 3x3 grid of the first nine entries, the tenth sits below it
      for(slot = 0; slot < 9; ++slot) {
         // Cell position comes from slot % 3 and slot / 3. For example, slot 5 sits in column 2,
         // row 1, at x 113 + 54 = 167 and y 122 + 22 = 144.
         drawTitleBar(graphics, 113 + slot % 3 * 27, 122 + slot / 3 * 22, 20);
         // Skill icons start at cardSprites frame 39, so skill n uses frame n + 39, as the hotkey
         // slots do.
         cardSprites.drawSprite(graphics, slot + 39, 114 + slot % 3 * 27, 123 + slot / 3 * 22, 0);
         // The focus frame marks the cursor only in skillState 0.
         if (slot == skillCursor && this.skillState == 0) {
            drawFocusFrame(graphics, 113 + slot % 3 * 27, 122 + slot / 3 * 22, 18, 18);
         }
      }

      drawTitleBar(graphics, 139, 190, 20);
      cardSprites.drawSprite(graphics, 48, 140, 191, 0);
      if (skillCursor == 9 && this.skillState == 0) {
         drawFocusFrame(graphics, 139, 190, 18, 18);
      }

      iconSheet.drawSprite(graphics, 55, 54, 112, 0);

      // Four hotkey slots form a 2x2 block, 26 px across and 38 px down, each with a label icon,
      // frames 61 to 64, underneath.
      for(slot = 0; slot < 4; ++slot) {
         drawTitleBar(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 20);
         if (this.skillKeys[slot] != -1) {
            cardSprites.drawSprite(graphics, this.skillKeys[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         iconSheet.drawSprite(graphics, slot + 61, 51 + slot % 2 * 26, 150 + slot / 2 * 38, 0);
      }

      drawRaisedPanel(graphics, 38, 212, 165, 46);
      // The description is chosen by the skill's current level, so skillDescriptions[s] needs an
      // entry for every level the skill can reach.
      String levelText = "等级" + this.skillBook.skillLevels[skillCursor] + "|" + Constants.skillDescriptions[skillCursor][this.skillBook.skillLevels[skillCursor]];
      String[] lines = TextUtils.splitByWidth(levelText, 160);
      if (this.detailOpen) {
         this.drawScrollTextFont(graphics, lines, 40, 211, 165, 46);
      }

      // Skill points are printed beside an icon centred on x 120.
      iconSheet.drawSprite(graphics, 69, 120 - iconSheet.getFrameWidth(46) / 2, 259, 0);
      this.drawText(graphics, 120 - iconSheet.getFrameWidth(46) / 2 + 40, 259, "" + Constants.skillPoints, 3);
   }


   private void drawSlotPicker(Graphics graphics) {
      for(int slot = 0; slot < 4; ++slot) {
         if (this.skillKeys[slot] != -1) {
            cardSprites.drawSprite(graphics, this.skillKeys[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         // In state 2 the chosen skill is previewed in the slot under the cursor, drawn over any
         // icon that slot already shows.
         if (this.skillSlot == slot && this.skillState == 2) {
            cardSprites.drawSprite(graphics, skillCursor + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
            drawFocusFrame(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 18, 18);
         }
      }

   }


   private void drawSlotDetail(Graphics graphics) {
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 212, 165, 46);
      // skillSlot must be 0 to 3; an empty slot shows no name or description.
      if (this.skillKeys[this.skillSlot] != -1) {
         MainCanvas.textFont.drawText(graphics, Constants.skillNames[this.skillKeys[this.skillSlot]], 120 - graphics.getFont().stringWidth(Constants.skillNames[this.skillKeys[this.skillSlot]]) / 2, 99, 0);
         String levelText = "等级" + this.skillBook.skillLevels[this.skillKeys[this.skillSlot]] + "|" + Constants.skillDescriptions[this.skillKeys[this.skillSlot]][this.skillBook.skillLevels[this.skillKeys[this.skillSlot]]];
         String[] lines = TextUtils.splitByWidth(levelText, 160);
         this.drawScrollTextFont(graphics, lines, 40, 211, 165, 46);
      }

      for(int slot = 0; slot < 4; ++slot) {
         if (this.skillKeys[slot] != -1) {
            cardSprites.drawSprite(graphics, this.skillKeys[slot] + 39, 52 + slot % 2 * 26, 131 + slot / 2 * 38, 0);
         }

         if (this.skillSlot == slot) {
            drawFocusFrame(graphics, 51 + slot % 2 * 26, 130 + slot / 2 * 38, 18, 18);
         }
      }

   }


   /**
    * Four nested fills: a dark outline, a rim, the body and an inset highlight. Each level is two
    * overlapping rectangles, which cuts its corners by a pixel.
    */
   private static void drawRaisedPanel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(394761);
      graphics.fillRect(x + 1, y, width - 2, height + 1);
      graphics.fillRect(x, y + 1, width, height - 1);
      graphics.setColor(6970974);
      graphics.fillRect(x + 1, y, width - 2, height);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.setColor(14593660);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(16707534);
      graphics.fillRect(x + 4, y + 3, width - 8, height - 6);
      graphics.fillRect(x + 3, y + 4, width - 6, height - 8);
   }


   /**
    * Two overlapping rectangles give a box with its corner pixels cut.
    */
   private static void drawLitFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(13408627);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.fillRect(x + 1, y, width - 2, height);
   }


   /**
    * Same shape as drawLitFrame, in a lighter colour.
    */
   private static void drawDimFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(15783050);
      graphics.fillRect(x, y + 1, width, height - 2);
      graphics.fillRect(x + 1, y, width - 2, height);
   }


   private void paintForgeScreen(Graphics graphics) {
      // The forge panel is drawn first. Phase 1 adds the slot option popup, 2 the piece list and 3
      // a message; phase 4 draws nothing extra, since it resolves on the next update.
      this.drawCardPagerFrame(graphics);
      switch(this.forgePhase) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.equipSlotLabels);
         return;
      case 2:
         this.drawCardList(graphics);
         return;
      case 3:
         this.drawMessage(graphics);
      default:
         return;
      }
   }


   private void drawCardPagerFrame(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.menuTab);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 198, 165, 61);
      // Name and description show only while a slot, not the combine button, has focus and holds a
      // piece.
      if (this.cardIndex < 3 && this.cards[this.cardIndex] != null) {
         String title = "";

         // Prefixes are added in a fixed order, one for each non-zero affix.
         for(int affix = 0; affix < 3; ++affix) {
            if (this.cards[this.cardIndex].affixes[affix] != 0) {
               switch(affix) {
               case 0:
                  title = title + "富有的";
                  break;
               case 1:
                  title = title + "老练的";
                  break;
               case 2:
                  title = title + "幸运的";
               }
            }
         }

         title = title + this.cards[this.cardIndex].name;
         // A tier above 2 draws the name in the font's current colour; lower tiers are tinted with
         // colors[extraCount].
         if (this.cards[this.cardIndex].tier > 2) {
            MainCanvas.textFont.drawText(graphics, title, 120 - MainCanvas.textFont.lineHeight * title.length() / 2, 99, 0);
         } else {
            drawCenteredText(graphics, title, MenuText.colors[this.cards[this.cardIndex].extraCount], 120 - MainCanvas.textFont.lineHeight * title.length() / 2, 99);
         }

         if (this.cards[this.cardIndex].description != null) {
            // The description is the attribute summary, then '|', then the item's own text, all
            // wrapped to 160 px.
            String attributes = this.cards[this.cardIndex].describeAttributes();
            String description = attributes + "|" + this.cards[this.cardIndex].description;
            String[] lines = TextUtils.splitByWidth(description, 160);
            this.drawScrollText(graphics, lines, 40, 198, 165, 61);
         }
      }

      int cell;
      // Twenty empty cells, five across at 19 px and four down at 20 px, which the pager then
      // fills.
      for(cell = 0; cell < 20; ++cell) {
         drawTitleBar(graphics, 98 + 19 * (cell % 5), 112 + 20 * (cell / 5), 20);
      }

      graphics.setColor(-1);
      iconSheet.drawSprite(graphics, 45, 45, 114, 0);
      drawTitleBar(graphics, 50, 175, 47);
      graphics.setColor(-1);
      iconSheet.drawSprite(graphics, 50, 58, 177, 0);
      // Focus frames on this panel are drawn only while no submenu is open, that is forgePhase 0.
      if (this.cardIndex == 3 && this.forgePhase == 0) {
         drawFocusFrame(graphics, 50, 175, 40, 18);
      }

      // Slot 0 sits alone at (62,130); slots 1 and 2 sit side by side at y 152.
      drawTitleBar(graphics, 62, 130, 20);
      if (this.cards[0] != null) {
         cardSprites.drawSprite(graphics, this.cards[0].state, 62, 130, 0);
      }

      if (this.cardIndex == 0 && this.forgePhase == 0) {
         drawFocusFrame(graphics, 62, 130, 18, 18);
      }

      for(cell = 0; cell < 2; ++cell) {
         drawTitleBar(graphics, 48 + 25 * (cell % 2), 152, 20);
         if (this.cards[cell + 1] != null) {
            cardSprites.drawSprite(graphics, this.cards[cell + 1].state, 48 + 25 * (cell % 2), 152, 0);
         }

         if (this.cardIndex == cell + 1 && this.forgePhase == 0) {
            drawFocusFrame(graphics, 48 + 25 * (cell % 2), 152, 18, 18);
         }
      }

      this.drawCardPager(graphics);
   }


   private void drawCardList(Graphics graphics) {
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      drawRaisedPanel(graphics, 38, 198, 165, 61);
      // The length is checked first, so an empty list is never indexed. cursorIndex must be below
      // the length.
      if (this.cardList.length > 0 && this.cardList[this.cursorIndex] != null) {
         String title = "";

         for(int affix = 0; affix < 3; ++affix) {
            if (this.cardList[this.cursorIndex].affixes[affix] != 0) {
               switch(affix) {
               case 0:
                  title = title + "富有的";
                  break;
               case 1:
                  title = title + "老练的";
                  break;
               case 2:
                  title = title + "幸运的";
               }
            }
         }

         title = title + this.cardList[this.cursorIndex].name;
         if (this.cardList[this.cursorIndex].tier > 2) {
            MainCanvas.textFont.drawText(graphics, title, 120 - MainCanvas.textFont.lineHeight * title.length() / 2, 99, 0);
         } else {
            drawCenteredText(graphics, title, MenuText.colors[this.cardList[this.cursorIndex].extraCount], 120 - MainCanvas.textFont.lineHeight * title.length() / 2, 99);
         }

         graphics.setColor(-65536);
         if (this.cardList[this.cursorIndex].description != null) {
            String attributes = this.cardList[this.cursorIndex].describeAttributes();
            String description = attributes + "|" + this.cardList[this.cursorIndex].description;
            String[] lines = TextUtils.splitByWidth(description, 160);
            this.drawScrollText(graphics, lines, 40, 198, 165, 61);
         }
      }

      for(int cell = 0; cell < 20; ++cell) {
         drawTitleBar(graphics, 98 + 19 * (cell % 5), 112 + 20 * (cell / 5), 20);
      }

      graphics.setColor(-1);
      iconSheet.drawSprite(graphics, 45, 45, 114, 0);
      this.drawCardPager(graphics);
   }


   // Scroll bar on the right, then the 5x4 grid of the visible rows
   private void drawCardPager(Graphics graphics) {
      // Full rows of five. Fewer than five pieces give 0, which puts the thumb at the top.
      this.pageCount = this.cardList.length / this.columnCount;
      // pageIndex here is the cursor's row.
      this.pageIndex = this.cursorIndex / 5;
      graphics.setColor(13421772);
      graphics.fillRect(194, 116, 5, 70);
      iconSheet.drawSprite(graphics, 5, 194, 109, 0);
      iconSheet.drawSprite(graphics, 5, 194, 185, 1);
      graphics.setColor(0);
      if (this.pageCount != 0) {
         // Each row moves the thumb 70 / pageCount px. For example, 12 pieces give 2 rows and a 35
         // px step, so row 1 puts the thumb at y 151.
         iconSheet.drawSprite(graphics, 66, 194, 116 + this.pageIndex * (70 / this.pageCount), 0);
      } else {
         iconSheet.drawSprite(graphics, 66, 194, 116, 0);
      }

      this.drawIndex = 0;
      this.lastIndex = 0;
      // Window: a cursor below 20 shows 0..19. Past that, the window ends on the cursor's row, so
      // cursor 23 shows entries 5 to 24.
      if (this.cursorIndex < 20) {
         this.drawIndex = 0;
         this.lastIndex = 19;
      } else {
         this.drawIndex = 5 * (this.cursorIndex / 5 + 1) - 20;
         this.lastIndex = 5 * (this.cursorIndex / 5 + 1);
      }

      for(int cell = 0; cell < 20; ++cell) {
         // Cells past the end of the list stay empty.
         if (this.drawIndex < this.cardList.length) {
            cardSprites.drawSprite(graphics, this.cardList[this.drawIndex].state, 98 + 19 * (cell % 5), 114 + 20 * (cell / 5), 0);
            if (this.cursorIndex == this.drawIndex && this.forgePhase == 2) {
               drawFocusFrame(graphics, 98 + 19 * (cell % 5) - 1, 112 + 20 * (cell / 5), 18, 18);
            }

            // Only material types 62 to 64 show a stack count.
            if (this.cardList[this.drawIndex].type == 62 || this.cardList[this.drawIndex].type == 63 || this.cardList[this.drawIndex].type == 64) {
               this.drawText(graphics, 98 + 19 * (cell % 5) + 6, 112 + 20 * (cell / 5) + 8, "" + this.cardList[this.drawIndex].stackCount, 2);
            }
         }

         if (this.drawIndex == this.lastIndex) {
            break;
         }

         ++this.drawIndex;
      }

   }


   private void paintBagScreen(Graphics graphics) {
      // The bag panel comes first. State 1 adds the option popup, 2 the drop count, 3 a message
      // and 4 the hotkey screen, which draws its own panel over it.
      this.drawItemPanel(graphics);
      switch(this.bagState) {
      case 0:
         return;
      case 1:
         this.drawOptionList(graphics, MenuText.settingsLabels);
         return;
      case 2:
         this.drawDropCount(graphics);
         return;
      case 3:
         this.drawMessage(graphics);
         return;
      case 4:
         this.drawHotkeys(graphics);
      default:
      }
   }


   private void drawItemPanel(Graphics graphics) {
      drawPanel(graphics, 30, 57, 180, 220, this.menuTab);
      drawRaisedPanel(graphics, 37, 80, 165, 23);
      iconSheet.drawSprite(graphics, 55, 47, 126, 0);
      drawTitleBar(graphics, 40, 143, 18);
      drawTitleBar(graphics, 75, 143, 18);
      // Checking itemIndex against stackCount first keeps an empty inventory from indexing items.
      if (this.itemIndex < this.player.stackCount && this.detailOpen) {
         drawCenteredText(graphics, this.player.bagItems[this.itemIndex].name, MenuText.colors[0], 120 - MainCanvas.textFont.lineHeight * this.player.bagItems[this.itemIndex].name.length() / 2, 99);
      }

      // A quick slot shows its item only when the type is bound, is still found in the bag, and
      // its stack is not empty.
      if (this.player.findItemIndex(this.quickItem1) != -1 && this.quickItem1 != -1 && this.player.bagItems[this.player.findItemIndex(this.quickItem1)].stackCount > 0) {
         cardSprites.drawSprite(graphics, this.player.bagItems[this.player.findItemIndex(this.quickItem1)].state, 40, 143, 0);
      }

      if (this.player.findItemIndex(this.quickItem3) != -1 && this.quickItem3 != -1 && this.player.bagItems[this.player.findItemIndex(this.quickItem3)].stackCount > 0) {
         cardSprites.drawSprite(graphics, this.player.bagItems[this.player.findItemIndex(this.quickItem3)].state, 75, 143, 0);
      }

      iconSheet.drawSprite(graphics, 59, 41, 168, 0);
      iconSheet.drawSprite(graphics, 60, 73, 168, 0);
      this.drawItemGrid(graphics, this.itemIndex, this.player.bagItems);
   }


   private void drawOptionList(Graphics graphics, String[] options) {
      // A 120x70 popup. Rows sit 20 px apart from y 168, centred on x 120, and the optionRow row
      // is highlighted.
      drawFrame(graphics, 60, 148, 120, 70);

      for(int row = 0; row < options.length; ++row) {
         if (this.optionRow == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawText(graphics, options[row], 120 - MainCanvas.textFont.lineHeight * options[row].length() / 2, 148 + row * 20 + 20, 0);
         MainCanvas.textFont.setColor(-1);
      }

   }


   /**
    * Draws at x exactly as given, since callers compute the centred x themselves. The font colour
    * is set back to -1 afterwards, the value the other draws here assume.
    */
   private static void drawCenteredText(Graphics graphics, String text, int color, int x, int y) {
      MainCanvas.textFont.setColor(color);
      MainCanvas.textFont.drawText(graphics, text, x, y, 0);
      MainCanvas.textFont.setColor(-1);
   }


   private void requestScrollReset() {
      // Only sets the flag; the next scroll draw resets scrollOffset to 0 and clears it.
      this.scrollReset = true;
   }


   // Scrolls the lines upward inside the clip, starting over once they have left it
   private void drawScrollText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
      int textHeight = lines.length * 14;
      // The clip keeps the rising lines inside the box, trimmed by 4 px at the top and 2 px at the
      // bottom.
      graphics.setClip(x, y + 4, width, height - 6);
      // The lines start at the bottom of the box and rise one pixel per paint, so they have left
      // it after textHeight plus height pixels, e.g. 3 lines in a 61-high box restart after 103
      // paints; scrollReset forces an immediate restart.
      if (this.scrollOffset <= -(textHeight + height) || this.scrollReset) {
         this.scrollOffset = 0;
         this.scrollReset = false;
      }

      for(int line = 0; line < lines.length; ++line) {
         // Line n starts 3 px above the bottom of the box, plus 15n, and rises with scrollOffset.
         MainCanvas.textFont.drawText(graphics, lines[line], x + 1, y + height + this.scrollOffset - 3 + line * 15, 0);
      }

      // scrollOffset is shared with drawScrollTextFont, so only one scrolling text should be drawn per
      // frame or both advance twice as fast.
      --this.scrollOffset;
      graphics.setClip(0, 0, 240, 320);
   }


   /**
    * Works like drawScrollText, except that the line spacing and the restart distance come from
    * the current Graphics font height instead of fixed values.
    */
   private void drawScrollTextFont(Graphics graphics, String[] lines, int x, int y, int width, int height) {
      int textHeight = lines.length * graphics.getFont().getHeight();
      graphics.setClip(x, y + 4, width, height - 6);
      if (this.scrollOffset <= -(textHeight + height) || this.scrollReset) {
         this.scrollOffset = 0;
         this.scrollReset = false;
      }

      for(int line = 0; line < lines.length; ++line) {
         MainCanvas.textFont.drawText(graphics, lines[line], x + 1, y + height + this.scrollOffset - 3 + line * (graphics.getFont().getHeight() + 1), 0);
      }

      --this.scrollOffset;
      graphics.setClip(0, 0, 240, 320);
   }


   private void drawUnloadConfirm(Graphics graphics) {
      drawFrame(graphics, 60, 148, 120, 70);

      // Rows sit 20 px apart from y 183.
      for(int row = 0; row < MenuText.unloadLabels.length; ++row) {
         // confirmCursor marks the highlighted row here.
         if (this.confirmCursor == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawText(graphics, MenuText.unloadLabels[row], 120 - MainCanvas.textFont.lineHeight * MenuText.unloadLabels[row].length() / 2, 163 + row * 20 + 20, 0);
         MainCanvas.textFont.setColor(-1);
      }

   }


   /**
    * Static, and reads only MainCanvas slot data, so it needs no GameCore state. mode 0 gives it
    * the saving title and 1 the loading title.
    */
   public static void drawStorageScreen(Graphics graphics, int selectedSlot, int mode) {
      String[] titles = new String[]{"存储进度", "读取进度"};
      String[] slotTexts = new String[]{"无", "无", "无"};

      // slotTexts has three entries, so slotTimes must hold at most three slots. A time of 0 or
      // less shows a level-0 placeholder.
      for(int slot = 0; slot < MainCanvas.slotTimes.length; ++slot) {
         if (MainCanvas.slotTimes[slot] > 0L) {
            // A used slot shows the saved level followed by the formatted play time.
            slotTexts[slot] = "等级" + MainCanvas.slotLevels[slot] + " " + formatTime(MainCanvas.slotTimes[slot]);
         } else {
            slotTexts[slot] = "等级0 00时00分";
         }

         if (slotTexts[slot].charAt(slotTexts[slot].length() - 1) != '分') {
            slotTexts[slot] = slotTexts[slot] + "分";
         }
      }

      drawFrame(graphics, 40, 97, 160, 150);
      MainCanvas.textFont.drawText(graphics, titles[mode], 120 - MainCanvas.textFont.lineHeight * titles[mode].length() / 17, 112, 17);

      for(int row = 0; row < slotTexts.length; ++row) {
         // Slot rows sit 35 px apart, starting at y 137.
         drawRaisedPanel(graphics, 61, 102 + 35 * (row + 1), 118, 25);
         if (selectedSlot == row) {
            MainCanvas.textFont.setColor(-65536);
         }

         MainCanvas.textFont.drawText(graphics, slotTexts[row], 64, 109 + 35 * (row + 1), 16);
         MainCanvas.textFont.setColor(-1);
      }

   }

	// This part draws the item detail, hotkey, bag grid and dialog screens, and formats elapsed time as text.
	// 将毫秒转换为 "时/分" 文本
	private static String formatTime(long millis) {
		String text = "";
		// Example: 3725000 ms is 3725 s, or 62 minutes, which gives 1时02分. Hours are not
		// zero-padded, while minutes are.
		long seconds = (millis / 1000);
		long minutes = seconds / 60;
		if (minutes / 60 > 0) {
			text = (new StringBuffer()).append(text).append(minutes / 60).append("时").toString();
			if (minutes % 60 > 9) {
				text = (new StringBuffer()).append(text).append(minutes % 60).append("分").toString();
			} else {
				text = (new StringBuffer()).append(text).append("0").append(minutes % 60).append("分").toString();
			}
		} else {
			text = (new StringBuffer()).append(text).append("00时").toString();
			if (minutes % 60 > 9) {
				text = (new StringBuffer()).append(text).append(minutes % 60).append("分").toString();
			} else {
				text = (new StringBuffer()).append(text).append("0").append(minutes % 60).append("分").toString();
			}
		}
		// Any time under one minute is shown as one minute, so 45000 ms gives 00时01分.
		if (minutes / 60 <= 0 && (minutes % 60) == 0) {
			text = "00时01分";
		}

		return text;
	}


	/**
	 * Static prompt used before dropping gear: a fixed prefix joined to settingsLabels[1], the
	 * drop row of the bag option list, centred on x 120.
	 */
	private static void drawConfirm(Graphics g) {
		drawFrame(g, 60, 125, 120, 70);
		g.setColor(0xffffff);
		MainCanvas.textFont.drawText(g, "是否" + settingsLabels[1], 120 - (MainCanvas.textFont.lineHeight * (settingsLabels[1].length() + "是否".length()) / 2), 160 - MainCanvas.textFont.lineHeight / 2 + 13, 0);

	}


	private void drawMessage(Graphics g) {
		// Centres message using character count times the font's lineHeight as its width.
		drawFrame(g, 50, 130, 140, 70);
		MainCanvas.textFont.drawText(g, message, 120 - ((MainCanvas.textFont.lineHeight * message.length()) / 2), 160 - MainCanvas.textFont.lineHeight / 2 + 20, 0);
	}


	private void drawEquippedSlots(Graphics g) {

		drawTitleBar(g, 36, 110, 18);
		drawTitleBar(g, 36, 131, 18);
		drawTitleBar(g, 36, 152, 18);
		drawTitleBar(g, 92, 118, 18);
		drawTitleBar(g, 92, 137, 18);
		drawTitleBar(g, 92, 118, 18);
		// Each item's sprite position is chosen by its equipSlot, but the focus frame is chosen by
		// the slot index i. The two must agree for the frame to surround the icon.
		for (int i = 0; i < player.equippedItems.length; i++) {
			if (player.equippedItems[i] != null) {

				// Position by equipSlot: 0 at (93,138), 1 and 3 at (93,119), 2 at (37,132), 4 at
				// (37,153) and 5 at (37,111).
				switch (player.equippedItems[i].equipSlot) {
					case 0:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 138, 0);
					}
					break;
					case 1:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 119, 0);
					}
					break;
					case 2:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 132, 0);
					}
					break;
					case 3:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 119, 0);
					}
					break;
					case 4:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 153, 0);
					}
					break;
					case 5:
					if (player.equippedItems[i] != null) {

						cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 111, 0);
					}
					break;
					default:
				}

			}
			// Focus frames follow the same layout by slot index. Navigation in updateEquipScreen
			// cycles only through slots 5, 0, 1, 4 and 2.
			switch (i) {
				case 0:

				if (cursor == i) {
					drawFocusFrame(g, 91, 137, 18, 18);

				}
				break;
				case 2:
				if (cursor == i) {

					drawFocusFrame(g, 35, 131, 18, 18);
				}
				break;
				case 4:
				if (cursor == i) {

					drawFocusFrame(g, 35, 152, 18, 18);
				}
				break;
				case 5:
				if (cursor == i) {

					drawFocusFrame(g, 35, 110, 18, 18);
				}
				break;
				case 1:
				if (cursor == i) {

					drawFocusFrame(g, 91, 118, 18, 18);
				}
				break;
				case 3:
				if (cursor == i) {

					drawFocusFrame(g, 91, 118, 18, 18);
				}
				break;
				default:
			}

		}

		drawRaisedPanel(g, 37, 80, 165, 23);
		drawRaisedPanel(g, 38, 212, 165, 46);
		// Six stat boxes in two rows of three, 55 px across and 18 px down.
		for (int cell = 0; cell < 6; cell++) {
			drawLitFrame(g, 38 + 1 + ((cell % 3) * 55), 175 + 1 + ((cell / 3) * (17 + 1)), 53, 16);
		}
		if (player.equippedItems[cursor] != null) {
			String title = "";
			for (int j = 0; j < 3; j++) {
				if (player.equippedItems[cursor].affixes[j]!= 0) {
					switch (j) {
						case 0:
						title += "富有的";
						break;
						case 2:
						title += "幸运的";
						break;
						case 1:
						title += "老练的";
						break;
					}
				}
			}
			title += player.equippedItems[cursor].name;

			drawCenteredText(g, title, MenuText.colors[player.equippedItems[cursor].extraCount], 120 - MainCanvas.textFont.lineHeight * title.length() / 2, 99);
			// Copies the six base stats; only values of 0 or more are printed, as +n.
			int itemStats[] = new int[6];
			itemStats[0] = player.equippedItems[cursor].baseStats[0];
			itemStats[1] = player.equippedItems[cursor].baseStats[1];
			itemStats[2] = player.equippedItems[cursor].baseStats[2];
			itemStats[3] = player.equippedItems[cursor].baseStats[3];
			itemStats[4] = player.equippedItems[cursor].baseStats[4];
			itemStats[5] = player.equippedItems[cursor].baseStats[5];

			g.setColor(0xff0000);
			for (int i = 0; i < 6; i++) {
				if (itemStats[i] >= 0) {
					// x is 55, 111 and 167 for the three columns, because the (1 - i % 3) * 4 term
					// nudges both outer columns toward the middle.
					drawText(g, 38 + 13 + ((i % 3) * 60) + (1 - i % 3) * 4, 175 + 3 + (i / 3) * 20, "+" + itemStats[i], 3);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				// With nothing in the slot, each box shows -- instead.
				int textX = i % 3 != 0 ? 38 + 13 : 38 + 20;
				drawText(g, textX + ((i % 3) * 60), 175 - 1 + (i / 3) * (18 + 4), "--", 3);
			}
		}

		iconSheet.drawSprite(g, 67, 41, 177, 0);
		iconSheet.drawSprite(g, 58, 95, 177, 0);
		iconSheet.drawSprite(g, 53, 150, 177, 0);
		iconSheet.drawSprite(g, 54, 41, 195, 0);
		iconSheet.drawSprite(g, 56, 95, 195, 0);
		iconSheet.drawSprite(g, 57, 150, 195, 0);
		g.setColor(0xff0000);
		String str = null;

		// The scrolling description needs both an item and a description.
		if ((player.equippedItems[cursor] != null) && (player.equippedItems[cursor].description != null)) {

			str = player.equippedItems[cursor].describeAttributes();

			str = (new StringBuffer()).append(str).append("|").append(player.equippedItems[cursor].description).toString();

			drawScrollText(g, TextUtils.splitByWidth(str, 160), 40, 211, 165, 46);
		}

	}


	private void drawUnloadChoice(Graphics g) {
		drawFrame(g, 60, 130, 120, 70);
		// Two choices 25 px apart from y 160; unequipChoice marks the highlighted one.
		for (int i = 0; i < MenuText.unloadDestroyLabels.length; i++) {
			if (unequipChoice == i) {
				MainCanvas.textFont.setColor(-65536);
			}
			MainCanvas.textFont.drawText(g, MenuText.unloadDestroyLabels[i], 120 - (MenuText.unloadDestroyLabels[i].length() * MainCanvas.textFont.lineHeight / 2),

			160 + i * 25, 0);
			MainCanvas.textFont.setColor(-1);
		}
	}


	private void drawTextBox(Graphics g) {
		drawFrame(g, 60, 130, 120, 70);
		// Vertical centring uses the Graphics font height, while horizontal centring uses the
		// bitmap font's lineHeight per character.
		MainCanvas.textFont.drawText(g, message, 120 - (message.length() * MainCanvas.textFont.lineHeight / 2) + 6, 160 - g.getFont().getHeight() / 2 + 20, 0);
	}


	private void drawHotkeys(Graphics g) {
// Replaces the bag panel with its own panel, the two quick slots and the bag grid.
drawPanel(g, 30, 57, 180, 220, menuTab);

		drawRaisedPanel(g, 37, 80, 165, 23);
		g.setColor(0xffffff);
				g.drawString("快捷键", 37 + 10, 123 + 3, Graphics.TOP | Graphics.LEFT);
		iconSheet.drawSprite(g, 55, 47, 123 + 3, 0);
		// quickKeyCursor picks which of the two slots has focus. The item at itemIndex is drawn in the
		// focused slot, and the stored one (quickItem3 or quickItem1) in the other slot. The stored
		// one is drawn only if findItemIndex finds it and its stackCount is above zero.
		if (quickKeyCursor == 0) {
						drawTitleBar(g, 40, 143, 18);
			drawTitleBar(g, 74 + 1, 143, 18);
			if (player.findItemIndex(quickItem3) != -1 && quickItem3 != -1 && player.bagItems[player.findItemIndex(quickItem3)].stackCount > 0) {

				cardSprites.drawSprite(g, this.player.bagItems[this.player.findItemIndex(quickItem3)].state , 74 + 1, 143, 0);
			}
			// bagItems[itemIndex] is the item being bound, shown in the focused slot.
			if (this.player.bagItems[this.itemIndex] != null) {

				cardSprites.drawSprite(g, this.player.bagItems[this.itemIndex].state , 40, 143, 0);
			}

			drawFocusFrame(g, 40 - 1, 143, 18, 18);

		} else {
			drawTitleBar(g, 40, 143, 18);
			drawTitleBar(g, 74 + 1, 143, 18);
			if (player.findItemIndex(quickItem1) != -1 && quickItem1 != -1 && player.bagItems[player.findItemIndex(quickItem1)].stackCount > 0) {

				cardSprites.drawSprite(g, this.player.bagItems[this.player.findItemIndex(quickItem1)].state , 40, 143, 0);

			}
			if (this.player.bagItems[this.itemIndex] != null) {

				cardSprites.drawSprite(g, this.player.bagItems[this.itemIndex].state , 74 + 1, 143, 0);

			}

			drawFocusFrame(g, 74, 143, 18, 18);
		}
		g.setColor(16777215);
		g.drawString("1", 41, 168, Graphics.TOP | Graphics.LEFT);
		g.drawString("3", 41 + 31 + 1, 168, Graphics.TOP | Graphics.LEFT);
		iconSheet.drawSprite(g, 59, 41, 168, 0);
		iconSheet.drawSprite(g, 60, 41 + 31 + 1, 168, 0);

		drawItemGrid(g, this.itemIndex, this.player.bagItems);
	}


	public static void drawText(final Graphics g, final int x, final int y, final String text, final int color) {
		// The pen starts at x and moves right by each drawn frame's width. For example, color 3
		// and the text "12" draw frames 31 then 32.
		int xoffset = 0;

		// Each colour owns a block of ten digit frames starting at 10*color, with '0' at the block's
		// first frame. Symbols use fixed frames whatever color is. Any other character draws nothing
		// and does not move the pen.
		final int index = 10 * color;
		for (int i = 0; i < text.length(); i++) {
			switch (text.charAt(i)) {
				case '1':
				fontSheet.drawSprite(g, index + 1, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 1);
				break;
				case '2':
				fontSheet.drawSprite(g, index + 2, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 2);
				break;
				case '3':
				fontSheet.drawSprite(g, index + 3, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 3);
				break;
				case '4':
				fontSheet.drawSprite(g, index + 4, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 4);
				break;
				case '5':
				fontSheet.drawSprite(g, index + 5, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 5);
				break;
				case '6':
				fontSheet.drawSprite(g, index + 6, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 6);
				break;
				case '7':
				fontSheet.drawSprite(g, index + 7, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 7);
				break;
				case '8':
				fontSheet.drawSprite(g, index + 8, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 8);
				break;
				case '9':
				fontSheet.drawSprite(g, index + 9, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index + 9);
				break;
				case '0':
				fontSheet.drawSprite(g, index, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(index);
				break;
				case '?':
				// '?' and '-' are drawn 4 px lower than the other glyphs.
				fontSheet.drawSprite(g, 45, x + xoffset, y + 4, 0);
				xoffset += fontSheet.getFrameWidth(45);
				break;
				case '/':
				fontSheet.drawSprite(g, 42, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(42);
				break;
				case '+':
				fontSheet.drawSprite(g, 43, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(43);
				break;
				case '-':
				fontSheet.drawSprite(g, 44, x + xoffset, y + 4, 0);
				xoffset += fontSheet.getFrameWidth(44);
				break;
				case '#':
				fontSheet.drawSprite(g, 41, x + xoffset, y, 0);
				// '#' and '*' are drawn from frames 41 and 40, but the pen advances by the widths
				// of frames 31 and 30.
				xoffset += fontSheet.getFrameWidth(31);
				break;
				case '*':
				fontSheet.drawSprite(g, 40, x + xoffset, y, 0);
				xoffset += fontSheet.getFrameWidth(30);
				break;
				default:
				break;
			}
		}
	}


	/**
	 * State 0 also clears the grid row fields, 1 starts the popup on its first row, and 2 starts
	 * the drop count at 1. States 3 and 4 need no reset.
	 */
	private void setBagState(int nextState) {
		bagState = nextState;
		switch (nextState) {
			case 0:
			resetPage();
			break;
			case 1:
			optionRow = 0;
			break;
			case 2:
			dropCount = 1;
			break;
		}
	}


	private void setEquipState(int nextState) {
		equipState = nextState;
		switch (nextState) {
			case 0:
			// Entering state 0 puts the cursor on slot 5, which drawEquippedSlots shows at the top of the
			// left column (35,110).
			cursor = 5;
			gearCursor = 0;
			break;
			case 1:
			optionRow = 0;
			break;
			case 2:
			dropCount = 1;
			break;
			case 3:
			break;
			case 4:
			break;
			case 5: // 选项重置
			unequipChoice = 0;
			break;
		}
	}


	private void drawItemGrid(Graphics g, int index, Creature[] items) {
		// rowCount counts full rows of five in the array; the thumb step 70 / rowCount needs at
		// least five entries.
		rowCount = items.length / 5;
		rowIndex = index / 5;

		g.setColor(0xcccccc);
		g.fillRect(194, 116, 5, 70);

		iconSheet.drawSprite(g, 5, 194, 109, 0);
		iconSheet.drawSprite(g, 5, 194, 185, 1);

		// 滚动条滑块，最后一行时下移
		if (rowCount-1 == rowIndex) {
			// On the last row the thumb is drawn 3 px lower; on other rows it moves 70 / rowCount
			// px per row.
			iconSheet.drawSprite(g, 66, 194, 119 + (( 70 / rowCount) * (rowIndex)), 0);
		} else {
			iconSheet.drawSprite(g, 66, 194, 116 + (( 70 / rowCount) * (rowIndex)), 0);
		}

		for (int i = 0; i < 20; i++) {
			drawTitleBar(g, 95 + ((i % 5) * (18 + 1)) , 115 + ((i / 5) * (19 + 1)) , 18);
		}

		int raw = 0, start = 0, end = 19;
		// A window of 20 cells: below index 20 it covers 0..19, otherwise it ends on the cursor's
		// row, so index 27 gives start 10 and draws 10 to 29.
		if (index < 20) {
			start = 0;
			end = 19;
		} else {
			raw = index / 5;
			raw += 1;
			start = raw * 5 - 20;
			end = raw * 5;
		}
		int i = start;
		for (int cell = 0; cell < 20; cell++) {
			// Only filled stacks, those below stackCount, draw an icon and their count in digit
			// colour 2.
			if (i < player.stackCount) {
				cardSprites.drawSprite(g, player.bagItems[i].state, 96 + ((cell % 5) * 18) + (cell % 5) * 1, 116 + ((cell / 5) * 20), 0);

				drawText(g, 96 + ((cell % 5) * 18) + (cell % 5) * 1 + 18 - 13, 116 + ((cell / 5) * 20) + 18 - 10,
						(new StringBuffer()).append("").append(player.bagItems[i].stackCount).toString(), 2);
			}
			// The focus frame follows index even onto empty cells.
			if (index == i) {
				drawFocusFrame(g, 96 - 1 + ((cell % 5) * 18) + (cell % 5) - 1, 115 + ((cell / 5) * 20), 18, 18);

			}
			if (i == end) {
				break;
			}
			i++;
		}

		drawRaisedPanel(g, 38, 198, 165, 60 + 1);
		g.setColor(0xff0000);
		g.setClip(42, 224, 157, 62);
		if (detailOpen) {

			// bagItems[index] must be non-null for the description, which is drawn only while the
			// tab has focus.
			if (player.bagItems[index] != null) {

				drawScrollText(g, TextUtils.splitByWidth(player.bagItems[index].description, 160), 40, 198, 165, 61);
			}
		}
		g.setClip(0, 0, 240, 320);
	}


	private void resetPage() {
		rowCount = 0;
		rowIndex = 0;
	}


	private void paintEquipScreen(Graphics g) {
		// State 4 draws nothing extra, because updateEquipScreen equips and leaves that state in
		// the same call. State 5 draws the equipped slots over the grid panel.
		drawGearPanel(g);
		switch (equipState) {
		case 0:
		break;
		case 1:
			drawOptionList(g, MenuText.equipOptionLabels);
		break;
		case 2:
			drawConfirm(g);
		break;
		case 3:
			drawMessage(g);
		break;
		case 4:
		break;
		case 5:
			drawEquippedSlots(g);
		break;
		case 6:
			drawUnloadChoice(g);
		break;
		case 7:
			drawMessage(g);
		break;
		}
	}

	/*
	 * Public fields carry menu state between paints. Several, such as rowCount, thumbRow, buyFirst
	 * and sellFirst, are recomputed on every paint.
	 */
	private void drawGearPanel(Graphics g){
		drawPanel(g,30, 57, 180, 220,menuTab);
		drawRaisedPanel(g,37, 80, 165, 23);

		player.animator.draw(g,30, GameUtil.currentTime(), 73, 162, true);
		// The length check must come first. gearCursor must be a valid index, and a null entry shows
		// no name.
		if(player.gearBag.length>0&&player.gearBag[gearCursor]!=null&&detailOpen)
		{
			String title="";
			for(int i=0;i<3;i++){
				if(player.gearBag[gearCursor].affixes[i]!=0)
				{
					if(i==0){
						title+="富有的";
					}
					else if(i==1){
						title+="老练的";
					}
					else if(i==2){
						title+="幸运的";
					}
				}
			}
			title=title+player.gearBag[gearCursor].name;
			// y is 66/2*3 = 99, the same title row the other panels use.
			drawCenteredText(g, title, MenuText.colors[player.gearBag[gearCursor].extraCount], 120-MainCanvas.textFont.lineHeight*title.length()/2, 66/2*3);
		}

		g.setColor(0x00FFFFFF);
		drawTitleBar(g,36, 110,18+0);
		drawTitleBar(g,36, 131,18+0);
		drawTitleBar(g,36, 152,18+0);
		drawTitleBar(g,92, 118,18+0);
		drawTitleBar(g,92, 137,18+0);
		g.setColor(0x0000FF00);
		// equipSlot picks the slot position. Slots 1 and 3 share one spot, and any other equipSlot
		// is not drawn. Equipped items must be BaseActor.
		for(int i=0; i<player.equippedItems.length; i++){
			if(player.equippedItems[i]==null)continue;
			
			switch(player.equippedItems[i].equipSlot)
			{
				case 0:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 138, 0);
				}break;
				case 1:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 119, 0);
				}break;
				case 2:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 132, 0);
				}break;
				case 3:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 93, 119, 0);
				}break;
				case 4:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 153, 0);
				}break;
				case 5:
				{
					cardSprites.drawSprite(g, player.equippedItems[i].state, 37, 111, 0);
				}break;
			}
		}

		drawGearGrid(g, gearCursor,player.gearBag);
	}

	
	private void drawGearGrid(Graphics g,int selectedIndex, Creature[] itemsArray){
		// gearColumns is the column count of the 12-cell grid and must be nonzero. gearRows
		// counts full rows in itemsArray, so it is 0 when itemsArray holds fewer than gearColumns
		// entries, and the 61/gearRows thumb step below then throws.
		gearRows = itemsArray.length / gearColumns;
		
		
		// 1-based row of the cursor: index 9 with 4 columns is row 3.
		currentPage = selectedIndex/gearColumns + 1;
		for(int i = 0; i < 12; i++)
		{
			drawTitleBar(g, 118 + i % gearColumns * INVENTORY_CELL_PX, INVENTORY_GRID_TOP + i / gearColumns * INVENTORY_CELL_PX, 18);
		}
		g.setColor(0xCCCCCC);
		g.fillRect(198, 116, 5, 52);
		iconSheet.drawSprite(g, 5, 198, 109, 0);
		iconSheet.drawSprite(g, 5, 198, 167, 1);
		g.setColor(0);
		// The thumb moves 61 / gearRows px per row. For example, 24 pieces give 6 rows and a 10 px
		// step.
		iconSheet.drawSprite(g, 66, 198,  116 +  (currentPage - 1) * (61/gearRows), 0);
		g.setColor(0);
		//画物品列表
		if(selectedIndex/gearColumns < 3&&gearFirst<gearColumns)
		{
			// While the window still starts on row 0, cursor rows 0 to 2 keep showing the first 12
			// cells.
			gearFirst=0;
			gearLast=11;
		}
		else if(currentPage<gearFirst/gearColumns+1)
		{
			// A cursor above the window makes its row the first: cursor 3 with window 4..15 gives
			// 0..11.
			gearFirst= (selectedIndex/gearColumns)*gearColumns;
			
			gearLast=gearFirst+11;
		}
		else if(currentPage>=gearLast/gearColumns+1)
		{
			// A cursor on or below the window's last row makes its row the bottom one: cursor 13
			// with window 0..11 gives gearFirst 4, so 4 to 15 are drawn.
			gearFirst=(selectedIndex/gearColumns+1)*gearColumns-12;
			gearLast=(selectedIndex/gearColumns+1)*gearColumns;
		}
		
		int j = gearFirst;
		for(int i = 0; i < 12; i++){
			// Cells are filled up to player.gearCount, not the array length, so itemsArray must
			// hold at least gearCount entries.
			if(j < player.gearCount) {
				cardSprites.drawSprite(g, itemsArray[j].state, INVENTORY_CELL_PX * (i % gearColumns) + 119, INVENTORY_GRID_TOP + 1 + INVENTORY_CELL_PX * (i / gearColumns), 0);
			}

			// The focus frame can land on an empty cell past gearCount, and it is hidden while
			// equipState is nonzero.
			if(selectedIndex == j && equipState == 0) {
				//提示现在选中的格子框
				drawFocusFrame(g, INVENTORY_CELL_PX * (i % gearColumns) + 117, INVENTORY_GRID_TOP + INVENTORY_CELL_PX * (i / gearColumns), 18, 18);
			}
			j++;
		}
		
		for(int i = 0; i < 6; i++){
			drawLitFrame(g, 39 + i % 3 * 55, 176 + i / 3 * 18, 53, 16);
		}
		drawRaisedPanel(g, 38, 212, 165, 46);
		iconSheet.drawSprite(g, 67, 41, 177, 0);
		iconSheet.drawSprite(g, 58, 95, 177, 0);
		iconSheet.drawSprite(g, 53, 150, 177, 0);
		iconSheet.drawSprite(g, 54, 41, 195, 0);
		iconSheet.drawSprite(g, 56, 95, 195, 0);
		iconSheet.drawSprite(g, 57, 150, 195, 0);
		// Stats and description show only for a real piece under the cursor while the tab has
		// focus; otherwise every box shows --.
		if(selectedIndex < player.gearCount && detailOpen) {


			int[] itemStats = new int[6];
			itemStats[0] = player.gearBag[selectedIndex].baseStats[0];
			itemStats[1] = player.gearBag[selectedIndex].baseStats[1];
			itemStats[2] = player.gearBag[selectedIndex].baseStats[2];
			itemStats[3] = player.gearBag[selectedIndex].baseStats[3];
			itemStats[4] = player.gearBag[selectedIndex].baseStats[4];
			itemStats[5] = player.gearBag[selectedIndex].baseStats[5];
			g.setColor(0x00FF0000);
			for(int i = 0; i < 6; i++){

				if(itemStats[i] >= 0)
				{
					// Same column positions as the equipped view: 55, 111 and 167.
					drawText(g, 51 + i % 3 * 60 +(1-i%3)*2*2, 178 + i / 3 * 20, "+" + itemStats[i], 0x03);
				}
			}

			String[] description = null;
			if(player.gearBag[selectedIndex].description != null){
				String itemDesc = player.gearBag[selectedIndex].describeAttributes();
				itemDesc = itemDesc + "|" + player.gearBag[selectedIndex].description;
				description = TextUtils.splitByWidth(itemDesc, 160);
				drawScrollText(g, description, 40, 211, 165, 46);		// 物品描述
			}
		}else{
			for(int i = 0; i < 6; i++)
				drawText(g, (i % 3 != 0 ? 51 : 58) + i % 3 * 60, 174 + i / 3 * 22, "--", 0x03);

		}


		iconSheet.drawSprite(g, 68, 120 - iconSheet.getFrameWidth(46)/2 , 259, 0);
		iconSheet.drawSprite(g, 70, 120 +iconSheet.getFrameWidth(68)/2-15 , 259, 0);
	}

	private void paintShop(Graphics g) {
		MainCanvas.uiFont.setColor(-1);

		// The soft-key labels sit in the bottom corners, with the right one placed by its length.
		MainCanvas.uiFont.drawText(g, MenuText.confirmLabels[0], 0, 320, 0);
		MainCanvas.uiFont.drawText(g, MenuText.confirmLabels[1], 240 - MainCanvas.uiFont.lineHeight * MenuText.confirmLabels[1].length(), 320, 0);
		paintShopFrame(g);

		// shopState selects the active panel. In shopState 0 shopTab picks the tab (0 for items,
		// otherwise units), and in shopState 5 shopReturnState 1 picks items.
		switch (shopState) {
		case 0:
			if(shopTab+1 == 1)
			{
				paintBuyList(g);
			} else {
				paintSellList(g);
			}
			break;

		case 1:
		{
			paintBuyList(g);
		} break;
		case 2:{

			paintSellList(g);
		} break;
		case 3:{

			paintBuyList(g);
			paintBuyDialog(g);
		} break;
		case 4:{

			paintSellList(g);
			paintSellDialog(g);
		} break;
		case 5:{
			if(shopReturnState==1)
			{
				paintBuyList(g);
			} else {
				paintSellList(g);
			}

			drawMessage(g);
		} break;
		}
	}


	private void paintShopFrame(Graphics g) {
		// 画左侧菜单
		drawFrame(g, 30, 57, 180, 220);
		drawRaisedPanel(g, 37, 80, 165, 23);

		drawRaisedPanel(g, 38, 198, 165, 61);

		// Two tab icons 70 px apart; the focus frame marks shopTab.
		for(int i = 0; i < 2; i++) {
			iconSheet.drawSprite(g, 46 + i, 60 + 35 * 2 * i, 62, 0);
			if(shopTab == i){
				drawFocusFrame(g, 55 + i * 70, 60, 57, 18);
			}
		}
		
		
		// 画物品列表框
		for(int i = 0; i < 20; i++){
			drawTitleBar(g, 94 + 20 * (i % 5), 114 + 20 * (i / 5),20);
		}

		g.setColor(0xffffffff);
		iconSheet.drawSprite(g, 65, 120 - iconSheet.getFrameWidth(46)/2 , 130*2, 0);

		// Money is printed beside an icon near the bottom, at y 260.
		drawText(g, 120 - iconSheet.getFrameWidth(46)/2+20 , 130*2, ""+player.stats[7], 0x03);
	}

	

	private void paintBuyList(Graphics g) {
		final int TOOLTIP_Y = 99;
		final int ITEM_NAME_Y = 86;

		// Clamping to at least 4 rows keeps the thumb step 70/rowCount at 17 or less and avoids
		// dividing by zero on an empty list. Example: 30 items give 6 rows and an 11px step, so
		// cursor 17 (row 3) puts the thumb at y 149.
		rowCount = items.length / 5;
		if(rowCount < 4) rowCount = 4;
		thumbRow = buyCursor / 5;
		
		g.setColor(0xCCCCCC);
		g.fillRect(194, 116, 5, 70);
		iconSheet.drawSprite(g, 5, 194, 109, 0);
		iconSheet.drawSprite(g, 5, 194, 185, 1);
		iconSheet.drawSprite(g, 66, 194,  116 + thumbRow * (70 / rowCount), 0);
		
		// buyCursor must be below items.length. The name and description appear only while shopState
		// 1 has focus.
		if(items.length > 0) {
			if(items[buyCursor] != null && shopState == 1){
				g.setColor(MenuText.colors[items[buyCursor].extraCount]);
				
				
				String title="";
				for(int i=0;i<3;i++)
				{
					if(items[buyCursor].affixes[i]!=0)
					{
						if(i==0){
							title+="富有的";
						}
						else if(i==1){
							title+="老练的";
						}
						else if(i==2){
							title+="幸运的";
						}
					}
				}
				title=title+items[buyCursor].name;
				if(items[buyCursor].tier > 2)
				{
					// Items above tier 2 are centred with anchor 0x11, HCENTER|TOP, at y 86;
					// others show the tinted name at y 99.
					MainCanvas.textFont.drawText(g, title, 120 - MainCanvas.textFont.lineHeight * title.length() / 17, ITEM_NAME_Y, 0x11);
				} else {
					drawCenteredText(g, title, MenuText.colors[items[buyCursor].extraCount], 120 - g.getFont().stringWidth(title) / 2, TOOLTIP_Y);
				}
				
				g.setColor(0xFFFF0000);
				String[] description = null;
				if(items[buyCursor].description != null){
					String itemDesc;
					// Tier 2 and below list each non-zero base stat, with its short label, ahead
					// of the attribute text.
					if(items[buyCursor].tier <= 2)
					{
						itemDesc = title+"|";
						if(items[buyCursor].baseStats[0]!=0){
							itemDesc += "攻："+items[buyCursor].baseStats[0];
						}
						if(items[buyCursor].baseStats[1]!=0){
							itemDesc += " 防："+items[buyCursor].baseStats[1];
						}
						if(items[buyCursor].baseStats[2]!=0){
							itemDesc += " 爆："+items[buyCursor].baseStats[2];
						}
						if(items[buyCursor].baseStats[3]!=0){
							itemDesc += " 体："+items[buyCursor].baseStats[3];
						}
						if(items[buyCursor].baseStats[4]!=0){
							itemDesc += " 闪："+items[buyCursor].baseStats[4];
						}
						if(items[buyCursor].baseStats[5]!=0){
							itemDesc += " 魔："+items[buyCursor].baseStats[5];
						}
						itemDesc += "|";
					} else {
						itemDesc = title;
					}
					itemDesc = itemDesc + items[buyCursor].describeAttributes();
					itemDesc = itemDesc + "|"+items[buyCursor].description;
					description = TextUtils.splitByWidth(itemDesc, 160);
					drawScrollText(g, description, 40, 198, 165, 61);		// 物品描述
				}

				g.setColor(0xffffffff);
				// Unit price at (50,145).
				drawText(g, 50, 145, ""+items[buyCursor].price, 0x03);

			}
		}

		
		// With 20 or more items, a dark rectangle is drawn over the scroll bar area.
		if(items.length >= 20) {
			g.setColor(0x4A3D39);
			g.fillRect(194, 114, 7, 78);
		}

		// The item window is 20 cells (4 rows of 5) and ends on the cursor's row once the cursor
		// passes the first 20. Example: buyCursor 23 gives buyFirst 5 and buyLast 25, so
		// entries 5..24 are drawn.
		if(buyCursor < 20){
			buyFirst = 0;
			buyLast = 19;
		}else{
			buyFirst = (buyCursor / 5 + 1) * 5 - 20;
			buyLast = (buyCursor / 5 + 1) * 5;
		}
		g.setColor(0xffffffff);
		iconSheet.drawSprite(g, 48, 40, 122, 0);
		
		//物品框
		for(int i=0;i<20;i++)
		{
			if(buyFirst < items.length)
			{//画物品
				cardSprites.drawSprite(g, items[buyFirst].state, 94 + 20 * (i % 5), 114 + 20 * (i / 5), 0);
				
				if(buyFirst == buyCursor && shopState == 1)
				{//选中物品
					drawFocusFrame(g, 93 + 20 * (i % 5), 114 + 20 * (i / 5), 18, 18);
				}
				
			}
			
			// The loop ends after buyLast or after the last item, and buyFirst has advanced along
			// with it.
			if(buyFirst >= buyLast)
			{
				return;
			}
			
			if(buyFirst >= items.length)
			{
				return;
			}
			buyFirst ++;
		}
		
		
		
	}

	private void paintBuyDialog(Graphics g){
		drawFrame(g, 60, 125, 120, 70);
		MainCanvas.textFont.drawText(g, "数量", 85, 155, 0);
		MainCanvas.textFont.drawText(g, "金额", 85, 180, 0);
		// The total is count times unit price, so 3 at 50 gives 150.
		int total=buyCount * items[buyCursor].price;
		drawText(g,125, 168, ""+total, 0x03);

		drawTitleBar(g,125 , 140,20);
		// Only items above tier 2 get the two markers, matching updateShopInput, which changes the
		// count only for them.
		if(items[buyCursor].tier > 2)
		{
			dialogSkin.drawFrame(g,0, GameUtil.currentTime(),138 ,142, 4, true);
			dialogSkin.drawFrame(g,0, GameUtil.currentTime(),132,157, 7, true);
		}
		// The count is zero-padded to two digits, so 7 prints as 07.
		drawText(g, 127, 143, (buyCount < 10 ? "0" : "") + buyCount, 0x03);
	}

	private void paintSellDialog(Graphics g){
		drawFrame(g, 60, 125, 120, 70);
		g.setColor(0xffffffff);
		// Payout is count times price over 4, with integer division: 3 at 200 gives 150, the
		// amount updateShopInput credits for stacks.
		int total=sellCount*cardList[itemCursor].price/4;
		MainCanvas.textFont.drawText(g, "数量", 85, 155, 0);
		MainCanvas.textFont.drawText(g, "金额", 85, 180, 0);
		drawText(g,125, 168, ""+total, 0x03);
		drawTitleBar(g,125 , 140,20);
		if(cardList[itemCursor].tier > 2)
		{
			dialogSkin.drawFrame(g,0, GameUtil.currentTime(),138 , 141, 4, true);
			dialogSkin.drawFrame(g,0, GameUtil.currentTime(),132,157, 7, true);
		}
		drawText(g, 127, 145,  (sellCount < 10 ? "0" : "") + sellCount, 0x03);
	}


	//Cards
	private void paintSellList(Graphics g) {
		final int TOOLTIP_Y = 99;

		rowCount = cardList.length / 5;
		if(rowCount < 4) rowCount = 4;
		thumbRow = itemCursor / 5;
		
		g.setColor(0xCCCCCC);
		g.fillRect(194, 116, 5, 70);
		iconSheet.drawSprite(g, 5, 194, 109, 0);
		iconSheet.drawSprite(g, 5, 194, 185, 1);
		iconSheet.drawSprite(g, 66, 194,  116 + thumbRow * (70 / rowCount), 0);
		
		if(cardList.length > 0) {
			// Details show only while the sell list has focus, shopState 2.
			if(cardList[itemCursor] != null && shopState == 2){
				g.setColor(MenuText.colors[cardList[itemCursor].extraCount]);
				
				
				String title="";
				for(int i=0;i<3;i++)
				{
					if(cardList[itemCursor].affixes[i]!=0)
					{
						if(i==0){
							title+="富有的";
						}
						else if(i==1){
							title+="老练的";
						}
						else if(i==2){
							title+="幸运的";
						}
					}
				}
				title=title+cardList[itemCursor].name;
				if(cardList[itemCursor].tier > 2)
				{
					MainCanvas.textFont.drawText(g, title, 120 - MainCanvas.textFont.lineHeight * title.length() / 2, TOOLTIP_Y, 0x00);
				} else {
					drawCenteredText(g, title, MenuText.colors[cardList[itemCursor].extraCount], 120 - MainCanvas.textFont.lineHeight * title.length() / 2, TOOLTIP_Y);
				}
				
				g.setColor(0xFFFF0000);
				String[] description = null;
				if(cardList[itemCursor].description != null){
					String itemDesc;
					if(cardList[itemCursor].tier <= 2)
					{
						itemDesc = title+"|";
						if(cardList[itemCursor].baseStats[0]!=0){
							itemDesc += "攻："+cardList[itemCursor].baseStats[0];
						}
						if(cardList[itemCursor].baseStats[1]!=0){
							itemDesc += " 防："+cardList[itemCursor].baseStats[1];
						}
						if(cardList[itemCursor].baseStats[2]!=0){
							itemDesc += " 爆："+cardList[itemCursor].baseStats[2];
						}
						if(cardList[itemCursor].baseStats[3]!=0){
							itemDesc += " 体："+cardList[itemCursor].baseStats[3];
						}
						if(cardList[itemCursor].baseStats[4]!=0){
							itemDesc += " 闪："+cardList[itemCursor].baseStats[4];
						}
						if(cardList[itemCursor].baseStats[5]!=0){
							itemDesc += " 气："+cardList[itemCursor].baseStats[5];
						}
						itemDesc += "|";
					} else {
						itemDesc = title;
					}
					itemDesc = itemDesc + cardList[itemCursor].describeAttributes();
					itemDesc = itemDesc + "|"+cardList[itemCursor].description;
					description = TextUtils.splitByWidth(itemDesc, 160);
					drawScrollText(g, description, 40, 198, 165, 61);		// 物品描述
					
				}

				// Shows the sell price, a quarter of the list price, and below it the stack size.
				drawText(g, 50, 145, ""+(cardList[itemCursor].price/4), 0x03);
				drawText(g, 50, 185, ""+(cardList[itemCursor].stackCount), 0x03);
			}
		}

		
		if(cardList.length >= 20) {
			g.setColor(0x4A3D39);
			g.fillRect(194, 114, 7, 78);
		}

		// Same 20-cell window rule as the item list. sellFirst and sellLast are fields overwritten
		// on every paint.
		if(itemCursor < 20){
			sellFirst = 0;
			sellLast = 19;
		}else{
			sellFirst = (itemCursor / 5 + 1) * 5 - 20;
			sellLast = (itemCursor / 5 + 1) * 5;
		}
		g.setColor(0xffffffff);
		iconSheet.drawSprite(g, 49, 40, 122, 0);
		iconSheet.drawSprite(g, 51, 40, 165, 0);
		
		//物品框
		for(int i=0;i<20;i++)
		{
			if(sellFirst < cardList.length)
			{//画物品
				cardSprites.drawSprite(g, cardList[sellFirst].state, 94 + 20 * (i % 5), 114 + 20 * (i / 5), 0);
				// Cells above tier 2 also print their stack count.
				if(cardList[sellFirst].tier > 2)
				{
					drawText(g, 94 + 20 * (i % 5)+18-13, 114 + 20 * (i / 5)+18-10, ""+cardList[sellFirst].stackCount, 0x02);
				}
				if(itemCursor == sellFirst && shopState == 2)
				{//选中物品
					drawFocusFrame(g, 93 + 20 * (i % 5), 114 + 20 * (i / 5), 18, 18);
				}
				
			}
			
			if(sellFirst == sellLast)
			{
				return;
			}
			
			if(sellFirst >= cardList.length)
			{
				return;
			}
			sellFirst ++;
		}
		
		
		
	}


    private static void drawPanel(Graphics g, int x, int y, int w, int h, int tab) {
        g.setColor(16769965);
        g.fillRect(x + 1, y - 1, w - 2, h - 2);
        Painter.drawObject(g, iconSheet, 6, 39, 62, 0);
        // The header strip is frame 6, then headerTiles copies of frame 9, then a closing frame 8.
        int headerTiles = ((166 - iconSheet.getFrameWidth(6) * 2) / iconSheet.getFrameWidth(6)) + 3;
        for (int i = 0; i < headerTiles; i++) {
            Painter.drawObject(g, iconSheet, 9, (iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * i), 62, 0);
        }
        Painter.drawObject(g, iconSheet, 8, (iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * headerTiles), 62, 2);
        int offsetX = 37;
        int tabX = 37;
        // The seven tab segments are frames 19 to 25, laid left to right from x 76, each advancing
        // by its own width.
        for (int j = 0; j < 7; j++) {
            Painter.drawObject(g, iconSheet, j + 19, offsetX + 39, 63, 0);
            offsetX += iconSheet.getFrameWidth(j + 19);
            // tabX keeps the right edge of the segments before index tab, so the tab marker sits
            // after them. With tab 0, tabX stays 37 and the marker lands at x 76.
            if (j < tab) {
                tabX = offsetX;
            }
        }
        // The tab picks frame tab + 12 for the header title and frame tab + 26 for the marker over
        // its segment.
        Painter.drawObject(g, iconSheet, tab + 12, 49, 64, 0);
        Painter.drawObject(g, iconSheet, tab + 26, tabX + 39, 63, 0);
        iconSheet.drawFrame(g, 2, GameUtil.currentTime(), 37, 65, 0, true);
        iconSheet.drawFrame(g, 3, GameUtil.currentTime(), ((iconSheet.getFrameWidth(8) + 39) + (iconSheet.getFrameWidth(9) * headerTiles)) - 2, 65, 0, true);
        // The same outward adjustment and border tiling as drawFrame follow.
        y -= 3;
        x -= 1;
        w += 2;
        h += 3;
        int acrossTiles = (((w - (iconSheet.getFrameWidth(4) * 2)) - (iconSheet.getFrameWidth(4) * 2)) / iconSheet.getFrameWidth(4)) + 1;
        int across = 0;
        while (across < acrossTiles) {
            Painter.drawObject(g, iconSheet, 6, ((x + iconSheet.getFrameWidth(3)) + (across * iconSheet.getFrameWidth(3))) + iconSheet.getFrameWidth(6), y + 2, 0);
            Painter.drawObject(g, iconSheet, 6, ((x + iconSheet.getFrameWidth(3)) + (across * iconSheet.getFrameWidth(3))) + iconSheet.getFrameWidth(6), (y + h) - 2 - iconSheet.getFrameHeight(6), 0);
            across = across + 1;
        }
        int downTiles = (((h - (iconSheet.getFrameHeight(3) * 2)) - (iconSheet.getFrameWidth(4) * 2)) / iconSheet.getFrameWidth(6)) + 1;
        int down = 0;
        while (down < downTiles) {
            Painter.drawObject(g, iconSheet, 6, x + 2, (y + (iconSheet.getFrameHeight(3) * 2)) + (down * iconSheet.getFrameWidth(6)), 5);
            Painter.drawObject(g, iconSheet, 6, (x + w) - 2 - iconSheet.getFrameHeight(6), (y + (iconSheet.getFrameHeight(3) * 2)) + (down * iconSheet.getFrameWidth(6)), 5);
            down = down + 1;
        }
        Painter.drawObject(g, iconSheet, 3, x, y, 0);
        Painter.drawObject(g, iconSheet, 4, iconSheet.getFrameWidth(3) + x, y + 2, 0);
        Painter.drawObject(g, iconSheet, 4, x + 2, iconSheet.getFrameHeight(3) + y, 5);
        Painter.drawObject(g, iconSheet, 3, x, (y + h) - iconSheet.getFrameHeight(3), 6);
        Painter.drawObject(g, iconSheet, 4, iconSheet.getFrameWidth(3) + x, ((y + h) - 2) - iconSheet.getFrameHeight(4), 0);
        Painter.drawObject(g, iconSheet, 4, x + 2, (y + h) - (iconSheet.getFrameHeight(3) * 2), 5);
        Painter.drawObject(g, iconSheet, 3, (x + w) - iconSheet.getFrameWidth(3), (y + h) - iconSheet.getFrameHeight(3), 3);
        Painter.drawObject(g, iconSheet, 4, (x + w) - (iconSheet.getFrameWidth(3) * 2), ((y + h) - 2) - iconSheet.getFrameHeight(4), 0);
        Painter.drawObject(g, iconSheet, 4, ((x + w) - 2) - iconSheet.getFrameHeight(4), (y + h) - (iconSheet.getFrameHeight(3) * 2), 5);
        Painter.drawObject(g, iconSheet, 3, (x + w) - iconSheet.getFrameWidth(3), y, 5);
        Painter.drawObject(g, iconSheet, 4, (x + w) - (iconSheet.getFrameWidth(3) * 2), y + 2, 0);
        Painter.drawObject(g, iconSheet, 4, ((x + w) - 2) - iconSheet.getFrameHeight(4), y + iconSheet.getFrameWidth(3), 5);
    }


    private void drawFocusFrame(Graphics g, int x, int y, int w, int h) {
        // Draws only while detailOpen is set, so no highlight shows until a tab or list has focus.
        if (this.detailOpen) {
            g.setColor(0);
            g.fillRect(x, y + 2, 4, h - 4);
            g.fillRect(x + 1, y + 1, 3, h - 2);
            g.fillRect(x + 2, y - 0, 2, h);
            g.fillRect((x + w) - 2, y - 0, 2, h);
            g.fillRect((x + w) - 2, y + 1, 3, h - 2);
            g.fillRect((x + w) - 2, y + 2, 4, h - 4);
            g.fillRect(x + 2, y - 0, w - 4, 3);
            g.fillRect(x + 2, (y + h) - 3, w - 4, 3);
            g.setColor(16709385);
            g.fillRect(x + 1, y + 2, 2, h - 4);
            g.fillRect((x + w) - 1, y + 2, 2, h - 4);
            g.fillRect(x + 2, y + 1, w - 2, 1);
            g.fillRect(x + 2, (y + h) - 2, w - 2, 1);
            // Animated markers from dialogSkin sit on the left and right edges, centred
            // vertically.
            dialogSkin.drawFrame(g, 0, GameUtil.currentTime(), x - 3, (y + (h / 2)) - 3, 0, true);
            dialogSkin.drawFrame(g, 1, GameUtil.currentTime(), (x + w) - 3, (y + (h / 2)) - 3, 0, true);
        }
    }


    private static void drawTitleBar(Graphics g, int x, int y, int w) {
        // Left cap frame 0, then as many frame 1 tiles as fit, then right cap frame 2. If the caps
        // were 4 px and the middle 2 px, width 20 would give 6 middle tiles.
        int middleTiles = ((w - iconSheet.getFrameWidth(0)) - iconSheet.getFrameWidth(2)) / iconSheet.getFrameWidth(1);
        Painter.drawObject(g, iconSheet, 0, x, y, 0);
        int i = 0;
        while (i < middleTiles) {
            Painter.drawObject(g, iconSheet, 1, x + iconSheet.getFrameWidth(0) + (iconSheet.getFrameWidth(1) * i), y, 0);
            i = i + 1;
        }
        Painter.drawObject(g, iconSheet, 2, x + iconSheet.getFrameWidth(0) + (middleTiles * iconSheet.getFrameWidth(1)), y, 0);
    }


    private void drawCounter(Graphics g) {
        // flashTimer drops by one per call and stops at -1.
        if (flashTimer >= 0 && (flashTimer -= 1) < 0) {
            flashTimer = (byte) -1;
        }
        // The '?' glyph, in digit colour 0, sits at (220,60).
        drawText(g, 220, 60, "?", 0);
        // Any multiple of 10 is also a multiple of 5, so the waitFrames test here comes down to
        // whether it is a multiple of 5.
        if (player.ammo != 0 && player.ammo % 5 != 0 && player.ammo % 10 != 0 && (player.waitFrames % 5 == 0 || player.waitFrames % 10 == 0)) {
            flashTimer = (byte) 6;
        }
        int digitScale = 1;
        // On those frames the number is drawn in colour 0 at y 45, on other frames in colour 1 at
        // y 58.
        if (player.waitFrames % 5 == 0 || player.waitFrames % 10 == 0) {
            // The x position uses counterShift from the previous call.
            drawText(g, 240 - counterShift, 45, new StringBuffer().append("").append(player.ammo).toString(), 0);
            digitScale = 2;
        } else {
            drawText(g, 240 - counterShift, 58, new StringBuffer().append("").append(player.ammo).toString(), 1);
        }
        if (player.ammo < 10) {
            // The drawn value is replaced by waitFrames, so the next call shows this frame's
            // waitFrames. counterShift shifts the next call's x left by digit count.
            counterShift = 40;
            player.ammo = player.waitFrames;
            return;
        }
        if (player.ammo >= 10 && player.ammo < 100) {
            player.ammo = player.waitFrames;
            // Here digitScale is 2 when waitFrames is a multiple of 5, so two digits shift by 56 instead
            // of 48.
            counterShift = 40 + (digitScale * 8);
            return;
        }
        if (player.ammo >= 100) {
            player.ammo = player.waitFrames;
            counterShift = 40 + (digitScale * 16);
        }
    }


    private void drawScene(Graphics g) {
        if (state == 6) {
            drawGameWorld(g);
            return;
        }
        // A running cutscene replaces the normal layers.
        if (activeScene >= 0) {
            drawStory(g);
            return;
        }
        // Layer order: world, minimap, shade, notices, dialogue, choices, then the HUD.
        drawGameWorld(g);
        if (minimapVisible) {
            drawMinimap(g);
        }
        if (shadeVisible) {
            drawShade(g);
        }
        drawNotices(g);
        if (currentPanel != null) {
            drawPageItems(MainCanvas.textFont, g);
        }
        gameData.drawChoices(g);
        // The HUD shows only in play, with no script wait pending.
        if (gameData.waitTarget == -1 && state == 0) {
            drawHud(g);
        }
    }


    private void drawNotices(Graphics g) {
        if (activeNotices.size() == 0) {
            return;
        }
        int i = 0;
        int size = 0;
        while (i < activeNotices.size()) {
            // Fixed notices are restacked every frame at y 240, 260 and so on, in list order;
            // other notices keep their own y.
            if (((FloatingText) activeNotices.elementAt(i)).fixed) {
                ((FloatingText) activeNotices.elementAt(i)).y = 240 + (size * 20);
                size++;
            }
            ((FloatingText) activeNotices.elementAt(i)).draw(g);
            i++;
        }
    }


    private void drawStory(Graphics g) {
        drawGameWorld(g);
        if (sceneRunner != null) {
            // A dialogue step. On its first frame the runner is paused and a one-child MapNode is
            // built from the level's text.
            if (sceneRunner.dialogTextId >= 0) {
                if (!sceneRunner.paused) {
                    sceneRunner.pause();
                    currentPanel = new MapNode((short) 0);
                    currentPanel.children = new MapNode[1];
                    int headFrame = sceneRunner.frameParam;
                    // The first placeholder's escapes end with those of the second, so the longer
                    // one is replaced first, keeping the shorter pass from splitting it.
                    StyledText text = new StyledText(TextUtils.replaceText(TextUtils.replaceText(mapInfo.langTexts[sceneRunner.dialogTextId], "\u5973\u4e3b\u89d2", Mid.gameCanvas.femaleName), "\u4e3b\u89d2", Mid.gameCanvas.maleName));
                    // Wrapped to 210 px with the small system font.
                    currentPanel.children[0] = new MapNode(sceneRunner.actorId, headFrame, TextUtils.wrapRich(text, Font.getFont(0, 0, 8), 210, 0));
                    selected = 0;
                    pageIndex = 0;
                    // Example: 7 lines with pageSize 3 give (6 / 3) + 1 = 3 pages.
                    pageCount = (((currentPanel.children[selected].items.length - 1) / pageSize) + 1);
                    resetPageState();
                }
                // Each frame draws the paused runner, blacks out the bottom 60 px, and draws the
                // dialogue into that band.
                sceneRunner.draw(g);
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                g.setColor(-1);
                if (currentPanel != null) {
                    drawPageItems(MainCanvas.textFont, g);
                }
            } else if (sceneRunner.captionTextId >= 0) {
                if (!sceneRunner.paused) {
                    pageStartTime = GameUtil.currentTime();
                    // fadeColor holds the text colour here, and it starts at the fade-in value
                    // for 0 ms.
                    fadeColor = 0x222222;
                    sceneRunner.pause();
                    // The caption text is split into pages on '@'.
                    String[] text = TextUtils.split(mapInfo.langTexts[sceneRunner.captionTextId], '@');
                    storyPages = new String[text.length][];
                    int i = 0;
                    while (i < text.length) {
                        storyPages[i] = TextUtils.wrapLines(text[i], defaultFont, 220);
                        i++;
                    }
                    storyPage = 0;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(fadeColor);
                int i = 0;
                while (i < storyPages[storyPage].length) {
                    MainCanvas.textFont.drawText(g, storyPages[storyPage][i], 120, 106 + (i * 20), 17);
                    i++;
                }
                // each page fades in for 1.2 s, fades out for 1.2 s, then the next page follows
                int elapsed = (int) (GameUtil.currentTime() - pageStartTime);
                // After 2400 ms, the overlay moves to the next page with a fresh timer and colour.
                // After the last page, captionTextId = -1 ends the overlay, and the next frame falls
                // through to the resume branch.
                if (elapsed > 2400) {
                    if (storyPage >= storyPages.length - 1) {
                        sceneRunner.captionTextId = -1;
                    } else {
                        storyPage++;
                        pageStartTime = GameUtil.currentTime();
                        fadeColor = 0x222222;
                    }
                } else {
                    if (elapsed < 1200) {
                        int fadeIn = ((elapsed * 10000) / 1200);
                        // Fade-in: fadeIn scales 0..1200 ms to 0..10000, and each grey channel runs
                        // from 34 (0x22) to 255. At 600 ms, fadeIn = 5000 and the channel is 34 + 110
                        // = 144, giving 0x909090.
                        fadeColor = (((34 + (((221 * fadeIn) / 10000))) << 16) | ((34 + (((221 * fadeIn) / 10000))) << 8) | (34 + (((fadeIn * 221) / 10000))));
                    } else {
                        int fadeOut = ((((elapsed - 1200) * 10000) / 1200));
                        // Fade-out mirrors the fade-in, from 255 down to 34. At 1800 ms, fadeOut = 5000
                        // and -221*5000/10000 truncates to -110, so the channel is 145.
                        fadeColor = (((0xff + (((-221 * fadeOut) / 10000))) << 16) | ((0xff + (((-221 * fadeOut) / 10000))) << 8) | (0xff + (((fadeOut * -221) / 10000))));
                    }
                }
            } else {
                // With no text pending, the runner resumes and is drawn with the bottom band
                // blacked out.
                if (sceneRunner.paused) {
                    sceneRunner.resume();
                }
                sceneRunner.draw(g);
                g.setColor(0);
                g.fillRect(23, 0, 0, 290);
                g.setColor(0);
                g.fillRect(0, 260, 240, 60);
                g.setColor(-1);
            }
        }
        // A black strip covers the top 35 px in every cutscene frame.
        g.setColor(0);
        g.fillRect(0, 0, 240, 35);
    }


    private void drawPaymentDialog(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // inputMode shows the selected entry's text with details from the canvas fields. When
        // cursorY is 1 the count shown is cursorX + 1; otherwise it is cursorX.
        if (inputMode) {
            if (this.canvas.cursorY == 1) {
                MainCanvas.drawWrappedText(g, new StringBuffer().append(labels[globalFrames]).append("\n").append("需支付信息费2元，发送").append(this.canvas.cursorX + 1).append("条短信，").append(this.canvas.cursorY).append("元/条（不含通信费）.").append("\n").append(this.canvas.infoText).toString(), 5, 10, 230, 300, sessionCount);
            } else {
                MainCanvas.drawWrappedText(g, new StringBuffer().append(labels[globalFrames]).append("\n").append("需支付信息费2元，发送").append(this.canvas.cursorX).append("条短信，").append(this.canvas.cursorY).append("元/条（不含通信费）.").append("\n").append(this.canvas.infoText).toString(), 5, 10, 230, 300, sessionCount);
            }
        } else {
            g.setColor(16711680);
            // The highlight row follows globalFrames, one secondaryFont line per row from y = 10.
            g.fillRect(0, 10 + (globalFrames * secondaryFont.getHeight()), 240, secondaryFont.getHeight());
            g.setFont(secondaryFont);
            g.setColor(-1);
            // bonusLabels are centred on x 120, one row per secondaryFont line.
            for (int i = 0; i < bonusLabels.length; i++) {
                g.drawString(bonusLabels[i], 120, 10 + (i * secondaryFont.getHeight()), 17);
            }
        }
        // Soft keys in the bottom corners: anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
        g.drawString("确定", 0, 320, 36);
        g.drawString("返回", 240, 320, 40);
    }


    private void drawHud(Graphics g) {
        buttonSkin.drawSprite(g, 1, 40, 289, 0);
        // Quick item 1 is drawn at x 45 and quick item 3 at x 25.
        if (player.findItemIndex(this.quickItem1) != -1) {
            cardSprites.drawSprite(g, player.bagItems[player.findItemIndex(this.quickItem1)].state, 45, 293, 0);
        }
        if (player.findItemIndex(this.quickItem3) != -1) {
            cardSprites.drawSprite(g, player.bagItems[player.findItemIndex(this.quickItem3)].state, 25, 293, 0);
        }
        int i = 0;
        // Skill hotkeys follow at 20 px spacing from x 85.
        while (i < skillKeys.length) {
            if (skillKeys[i] != -1) {
                cardSprites.drawSprite(g, 39 + skillKeys[i], 85 + (i * 20), 293, 0);
            }
            i++;
        }
        // The clip width is proportional to stats[5] out of stats[6], which must be
        // non-zero: 50 of 200 gives 31 of 124 px.
        g.setClip(42, 316, (player.stats[5] * 124) / player.stats[6], 3);
        g.drawImage(barImage, 42, 276, 0);
        g.drawImage(barImage, 97, 276, 0);
        g.drawImage(barImage, 153, 276, 0);
        g.setClip(0, 0, 240, 320);
        buttonSkin.drawSprite(g, 10, 38, 5, 0);
        buttonSkin.drawSprite(g, 10, 38, 16, 0);
        buttonSkin.drawSprite(g, 11, 38, 27, 0);
        buttonSkin.drawSprite(g, 0, 2, 5, 0);
        // The HP and MP fills are 66 px when full: stats[0] at 40 of getMaxHp 80 gives 33 px.
        g.setClip(39, 6, (player.stats[0] * 66) / player.getMaxHp(), 6);
        g.drawImage(barImage, 39, -18, 0);
        g.setClip(0, 0, 240, 320);
        g.setClip(39, 17, (player.stats[2] * 66) / player.getMaxMp(), 6);
        g.drawImage(barImage, 39, -13, 0);
        g.setClip(0, 0, 240, 320);
        // The stats[27] gauge fills 60 px at 100, so 50 gives 30 px. At exactly 100 an animated
        // frame replaces the bar.
        if (player.stats[27] != 100) {
            g.setClip(38, 28, (player.stats[27] * 60) / 100, 4);
            g.drawImage(barImage, 38, -8, 0);
            g.setClip(0, 0, 240, 320);
        } else {
            buttonSkin.drawFrame(g, 0, GameUtil.currentTime(), 38, 26, 0, true);
        }
        g.setColor(-1);
        // stats[4], the value saved as the slot level, is printed beside its icon.
        drawText(g, 2 + iconSheet.getFrameWidth(39), 39, new StringBuffer().append("").append(player.stats[4]).toString(), 3);
        iconSheet.drawSprite(g, 39, 2, 37, 0);
        g.drawString(Mid.gameCanvas.maleName, 4, 15, 0);
        // A locked target shows its name, its stats[4] and a 49 px bar of stats[0] over stats[1]
        // at the top right.
        if (player.lockedTarget != null) {
            g.setColor(-1);
            if (player.lockedTarget.name != null) {
                g.drawString(player.lockedTarget.name, 171, 6, 0);
            }
            buttonSkin.drawSprite(g, 11, 183, 27, 0);
            iconSheet.drawSprite(g, 39, 191, 27 - iconSheet.getFrameHeight(39), 0);
            drawText(g, 191 + iconSheet.getFrameWidth(39), 29 - iconSheet.getFrameHeight(39), new StringBuffer().append("").append(player.lockedTarget.stats[4]).toString(), 3);
            // stats[1] of the locked target must be non-zero.
            g.setClip(184, 27, (player.lockedTarget.stats[0] * 49) / player.lockedTarget.stats[1], 6);
            g.drawImage(barImage, 184, 27, 0);
            g.setClip(0, 0, 240, 320);
        }
        // Key labels for the hotkey row, in digit colour 2.
        drawText(g, 55, 302, "1", 2);
        drawText(g, 76, 302, "3", 2);
        drawText(g, 96, 302, "7", 2);
        drawText(g, 115, 302, "9", 2);
        drawText(g, 135, 302, "*", 2);
        drawText(g, 154, 302, "#", 2);
        MainCanvas.uiFont.setColor(0xFFFFFFFF);
        MainCanvas.uiFont.drawText(g, confirmLabels[2], 240 - (MainCanvas.uiFont.lineHeight * confirmLabels[2].length()), 320, 0);
        MainCanvas.uiFont.setColor(0xFFFFFFFF);
        MainCanvas.uiFont.drawText(g, "商城", 0, 320, 0);
    }


    private void drawShade(Graphics g) {
        // holeX puts the player's x at the middle of the lit area, which is two frames wide; holeY
        // lifts the area 70 px plus half a frame above the player's y.
        int holeX = (player.stats[22] - this.shadeSheet.frameWidth) - Camera.viewX;
        int holeY = ((player.stats[23] - (this.shadeSheet.frameHeight / 2)) - 70) - Camera.viewY;
        g.setColor(0);
        // Four black fills cover everything outside the lit area, reaching 5 px into it at the top
        // and bottom.
        g.fillRect(0, 0, holeX, 320);
        g.fillRect(holeX + (2 * this.shadeSheet.frameWidth), 0, 240, 320);
        g.fillRect(0, 0, 240, holeY + 5);
        g.fillRect(0, (holeY + (2 * this.shadeSheet.frameHeight)) - 5, 240, 320);
        // One sheet frame is mirrored into four quadrants, and frameIndex % 2 alternates between
        // two frames.
        this.shadeSheet.drawFrame(g, MainCanvas.frameIndex % 2, holeX, holeY, 0);
        this.shadeSheet.drawFrameAt(g, MainCanvas.frameIndex % 2, holeX + this.shadeSheet.frameWidth, holeY, 0, 2);
        this.shadeSheet.drawFrameAt(g, MainCanvas.frameIndex % 2, holeX, holeY + this.shadeSheet.frameHeight, 0, 1);
        this.shadeSheet.drawFrameAt(g, MainCanvas.frameIndex % 2, holeX + this.shadeSheet.frameWidth, holeY + this.shadeSheet.frameHeight, 0, 3);
    }


    private void resetAfterScene() {
        camera.firstDraw = true;
        if (sceneRunner != null) {
            // The camera is restored from the runner before sceneRunner is cleared, because the
            // runner supplies the origin.
            Camera.viewX = sceneRunner.originX;
            Camera.viewY = sceneRunner.originY;
        }
        activeScene = -1;
        paused = false;
        sceneRunner = null;
        if (gameData.pendingTaskId > -1) {
            // Task 10 waits on flag 4. Until the flag is set, a SmsPaymentScreen built from entry
            // 4 opens instead of the script continuing.
            if (gameData.pendingTaskId == 10 && !unlockFlags[4]) {
                globalFrames = 4;
                // The built codes are copied into canvas fields, some of which drawPaymentDialog
                // reads.
                this.canvas.spareHandler = PaymentCodes.build("143", "001", new StringBuffer().append("0").append(globalFrames).toString(), "000", "2");
                this.canvas.labelBuffer = this.canvas.spareHandler.primaryCode;
                this.canvas.nameBuffer = this.canvas.spareHandler.backupCode;
                this.canvas.infoText = this.canvas.spareHandler.sendCode;
                this.canvas.hintText = this.canvas.spareHandler.countryCode;
                this.canvas.promptText = this.canvas.spareHandler.operatorCode;
                this.canvas.cursorY = this.canvas.spareHandler.shortCode;
                this.canvas.cursorX = this.canvas.spareHandler.serviceCode;
                nextScene = new SmsPaymentScreen(this.canvas);
            } else {
                // Other tasks close any dialogue and run the next script action.
                currentPanel = null;
                gameData.waitTarget = -1;
                gameData.actionIndex += 1;
                gameData.runCurrentStep();
            }
        }
        // The player is returned to mode 0 whichever branch ran.
        player.setMode((byte) 0);
    }


    public final void addText(String s, int w) {
        // Wraps s to 156 px with the default font and queues it; updateFrame shows the queued
        // texts one at a time.
        StyledText[] text = TextUtils.wrapRich(new StyledText(s), defaultFont, 156, w);
        pendingEvents.addElement(text);
    }


	private void drawPopup(Graphics g) {
		// Frame height is 20 px per line plus two lines of margin, so three lines give 100 px.
		drawFrame(g, 10, 37, 220, (buttons.length + 2) * 20);
		g.setColor(-1);
		int itemX = 10;
		// Every line starts at the x that centres the first line.
		if (buttons.length > 0) itemX = 120 - buttons[0].text.length() * MainCanvas.textFont.lineHeight / 2;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].draw(MainCanvas.textFont, g, itemX, 37 + (i + 1) * 20, 0);
		}
		// Style 1 popups add two dialogSkin marks on the bottom edge of the frame.
		if (buttons[0].style == 1 && dialogSkin != null) {
			dialogSkin.draw(g, 6, 0L, 10, 37 + (buttons.length + 2) * 20, false);
			dialogSkin.draw(g, 6, 0L, 165, 37 + (buttons.length + 2) * 20, false);
		}
	}


	private void drawMinimap(Graphics g) {
		if (camera.minimapImage == null) {
			return;
		}
		// The minimap is placed 10 px from the top right corner.
		int ox = 240 - camera.minimapImage.getWidth() - 10;
		g.drawImage(camera.minimapImage, ox, 10, 0);
		// The player's dot is scaled from world to map size, so x 600 in a 1200 px world on a 60
		// px map gives 30. The world size must not be 0.
		int px = player.stats[22] * camera.minimapImage.getWidth() / camera.worldWidth;
		int py = player.stats[23] * camera.minimapImage.getHeight() / camera.worldHeight;
		g.setColor(0x00FF00);
		g.fillRect(ox + px, 10 + py, 4, 4);
		g.setColor(0x000000);
		g.drawRect(ox, 10, camera.minimapImage.getWidth(), camera.minimapImage.getHeight());
	}


	// Fills the box and surrounds it with border pieces taken from the "ui" sheet.
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.setColor(0xFFE3AD);
		// The background fills first. The rectangle is then grown 1 px on each side horizontally
		// and 3 px upward, so the border tiles sit outside it.
		g.fillRect(x + 1, y - 1, width - 2, height - 2);
		y -= 3;
		x -= 1;
		width += 2;
		height += 3;
		// Loads the ui sheet again if clearStage has released it, so the static callers still
		// draw.
		if (iconSheet == null) iconSheet = ResourceCache.getSheet("ui");
		// Top and bottom edges tile frame 6 between the corner pieces; the left and right edges
		// tile it with transform 5.
		int count = (width - iconSheet.getFrameWidth(3) * 2 - iconSheet.getFrameWidth(4) * 2) / iconSheet.getFrameWidth(6) + 1;
		for (int i = 0; i < count; i++) {
			Painter.drawObject(g, iconSheet, 6, x + iconSheet.getFrameWidth(3) + i * iconSheet.getFrameWidth(6) + iconSheet.getFrameWidth(4), y + 2, 0);
			Painter.drawObject(g, iconSheet, 6, x + iconSheet.getFrameWidth(3) + i * iconSheet.getFrameWidth(6) + iconSheet.getFrameWidth(4), y + height - 2 - iconSheet.getFrameHeight(6), 0);
		}
		count = (height - iconSheet.getFrameHeight(3) * 2 - iconSheet.getFrameWidth(4) * 2) / iconSheet.getFrameWidth(6) + 1;
		for (int i = 0; i < count; i++) {
			Painter.drawObject(g, iconSheet, 6, x + 2, y + iconSheet.getFrameHeight(3) * 2 + i * iconSheet.getFrameWidth(6), 5);
			Painter.drawObject(g, iconSheet, 6, x + width - 2 - iconSheet.getFrameHeight(6), y + iconSheet.getFrameHeight(3) * 2 + i * iconSheet.getFrameWidth(6), 5);
		}
		// The corners are frame 3 in four transforms, each with two frame 4 pieces beside it.
		Painter.drawObject(g, iconSheet, 3, x, y, 0);
		Painter.drawObject(g, iconSheet, 4, x + iconSheet.getFrameWidth(3), y + 2, 0);
		Painter.drawObject(g, iconSheet, 4, x + 2, y + iconSheet.getFrameHeight(3), 5);
		Painter.drawObject(g, iconSheet, 3, x, y + height - iconSheet.getFrameHeight(3), 6);
		Painter.drawObject(g, iconSheet, 4, x + iconSheet.getFrameWidth(3), y + height - 2 - iconSheet.getFrameHeight(4), 0);
		Painter.drawObject(g, iconSheet, 4, x + 2, y + height - iconSheet.getFrameHeight(3) * 2, 5);
		Painter.drawObject(g, iconSheet, 3, x + width - iconSheet.getFrameWidth(3), y + height - iconSheet.getFrameHeight(3), 3);
		Painter.drawObject(g, iconSheet, 4, x + width - iconSheet.getFrameWidth(3) * 2, y + height - 2 - iconSheet.getFrameHeight(4), 0);
		Painter.drawObject(g, iconSheet, 4, x + width - 2 - iconSheet.getFrameHeight(4), y + height - iconSheet.getFrameHeight(3) * 2, 5);
		Painter.drawObject(g, iconSheet, 3, x + width - iconSheet.getFrameWidth(3), y, 5);
		Painter.drawObject(g, iconSheet, 4, x + width - iconSheet.getFrameWidth(3) * 2, y + 2, 0);
		Painter.drawObject(g, iconSheet, 4, x + width - 2 - iconSheet.getFrameHeight(4), y + iconSheet.getFrameWidth(3), 5);
	}


	private void drawPageItems(BitmapFont font, Graphics g) {
		if (currentPanel == null) return;
		g.setFont(FontHolder.defaultFont);
		// A dialogue box across the bottom 60 px of the screen.
		drawFrame(g, 0, 260, 240, 60);
		g.setColor(-1);
		if (!paused) {
			// When not typing, draws up to pageSize lines of this page, from index pageIndex *
			// pageSize.
			for (int i = 0; i < pageSize; i++) {
				int index = pageIndex * pageSize + i;
				if (currentPanel != null && currentPanel.children != null && currentPanel.children[selected].items != null && index < currentPanel.children[selected].items.length) {
					// Line spacing is the font's lineHeight, or 18 px when font is null.
					currentPanel.children[selected].items[index].draw(MainCanvas.textFont, g, 10, 269 + i * (font == null ? 18 : font.lineHeight), 0);
				}
			}
		} else {
			// During the reveal, lines before revealLine are drawn whole and the line at
			// revealLine only up to revealChars characters.
			for (int i = 0; i < revealLine + 1; i++) {
				// Lines of the page up to revealLine, with pageSize lines per page.
				int index = pageIndex * pageSize + i;
				if (index < currentPanel.children[selected].items.length) {
					if (i == revealLine) {
						currentPanel.children[selected].items[index].drawRange(MainCanvas.textFont, g, 0, revealChars, 10, 269 + i * (font == null ? 18 : font.lineHeight), 0);
					} else {
						currentPanel.children[selected].items[index].draw(MainCanvas.textFont, g, 10, 269 + i * (font == null ? 18 : font.lineHeight), 0);
					}
				}
			}
		}
		// A portrait, when set, is right-aligned at y 158, above the box.
		if (currentPanel.children[selected].portraitFrame != -1 && headSprites != null) {
			headSprites.drawSprite(g, currentPanel.children[selected].portraitFrame, 240 - headSprites.getFrameWidth(currentPanel.children[selected].portraitFrame), 158, 0);
		}
		// A speaker index opens a name box above the dialogue, with the name taken from
		// gameData.strings.
		if (currentPanel.children[selected].speakerIndex != -1) {
			drawFrame(g, 0, 220, 100, 40);
			MainCanvas.textFont.setColor(-256);
			MainCanvas.textFont.drawText(g, gameData.strings[currentPanel.children[selected].speakerIndex], 50, 240 - MainCanvas.textFont.lineHeight / 2, 17);
			MainCanvas.textFont.setColor(-1);
		}
	}


	private void drawGameWorld(Graphics g) {
		// The camera paints the map first, and the clip is then reset to the full screen.
		camera.paint(g);
		g.setClip(0, 0, 240, 320);
		// Effects and sprites are skipped while a cutscene runner exists. Effects draw only in
		// state 0, and sprites in every state except 6.
		if (sceneRunner == null) {
			if (state == 0) {
				for (int i = 0; i < 3; i++) {
					if (effectList[i] != null && effectList[i].kind != -1) effectList[i].draw(g);
				}
			}
			if (state != 6) {
				drawSprites(g);
				if (activeQte != null) {
					activeQte.animator.draw(g, activeQte.triggerKey, GameUtil.currentTime(), 120, 110, true);
				}
			}
		}
	}


	private void drawOverlay(Graphics g, BaseActor sprite, int x, int y) {
		// Only invincible sprites get the overlay, centred on their screen position.
		if (sprite.invincible && effectImage != null) g.drawImage(effectImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}


	private int getScreenX(BaseActor sprite) {
		// World x minus the camera's view x gives the screen x.
		return sprite.stats[22] - Camera.viewX;
	}


	private int getScreenY(BaseActor sprite) {
		return sprite.stats[23] - Camera.viewY;
	}


	private void drawSprites(Graphics g) {
		// autoBattle is cleared on every call.
		autoBattle = false;
		for (int i = 0; i < spriteCount; i++) {
			try {
				// Sprites draw when alive and inside the extended view; kinds 12 and 24 draw even
				// when dying or out of view.
				if (sprites[i] != null && ((!sprites[i].dying && canActOn(sprites[i])) || sprites[i].kind == 12 || sprites[i].kind == 24)) {
					int x = getScreenX(sprites[i]);
					int y = getScreenY(sprites[i]);
					drawOverlay(g, sprites[i], x, y);
					sprites[i].render(g, x, y);
				}
			} catch (Exception e) {
				// An exception from one sprite is printed, and the remaining sprites still draw.
				e.printStackTrace();
			}
		}
	}


	private void resetPageState() {
		// Typing of the page starts from its first line and first character.
		paused = true;
		revealLine = 0;
		revealChars = 0;
	}


	private void updateQteAndTriggers() {
		// Scans the whole sprites array. Slots past spriteCount are null after removeDeadSprites.
		for (int i = 0; i < sprites.length; i++) {
			if (activeQte == null) {
				// With no QTE active, the first kind 7 sprite touching the player becomes the QTE,
				// and its clock starts.
				if (sprites[i] != null && sprites[i].kind == 7 && player.getCollisionRect().intersects(sprites[i].getCollisionRect())) {
					activeQte = (QteEvent) sprites[i];
					qteStartTime = GameUtil.currentTime();
				}
			} else if (GameUtil.currentTime() - qteStartTime > activeQte.timeLimit) {
				// Once timeLimit ms have passed, every object raised by type 1 triggers is killed
				// and the QTE ends.
				for (int j = 0; j < triggeredObjects.size(); j++) {
					((Actor) ObjectList.sceneObjects.elementAt(Integer.parseInt((String) triggeredObjects.elementAt(j)))).dying = true;
					autoFire = false;
				}
				triggeredObjects.removeAllElements();
				activeQte = null;
			}
			if (sprites[i] != null && sprites[i].kind == 8) {
				// An idle trigger runs for the player, or for the player's target when one is
				// selected, as soon as that actor's hit box touches it.
				if (!((Trigger) sprites[i]).active) {
					if (player.getHitRect().intersects(sprites[i].getCollisionRect())) {
						runTrigger((Trigger) sprites[i], player);
					}
					if (player.selectedIndex >= 0 && player.target != null && player.target.getHitRect().intersects(sprites[i].getCollisionRect())) {
						runTrigger((Trigger) sprites[i], player.target);
					}
				} else {
					// An active trigger is cleared when the actor that set it leaves; clearTrigger
					// ignores any other actor.
					if (!player.getHitRect().intersects(sprites[i].getCollisionRect())) {
						clearTrigger((Trigger) sprites[i], player);
					}
					if (player.selectedIndex >= 0 && player.target != null && player.target.getHitRect() != null && !player.target.getHitRect().intersects(sprites[i].getCollisionRect())) {
						clearTrigger((Trigger) sprites[i], player.target);
					}
				}
			}
		}
	}


	public final void restoreTriggers() {
		// Revives triggers whose id is recorded in PlayerActor.effectCache.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].kind == 8
					&& PlayerActor.effectCache.containsKey("" + ((Trigger) sprites[i]).triggerId)) {
				sprites[i].dying = false;
			}
		}
	}


	public final void updatePickups() {
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].kind == 14) {
				((ItemPickup) sprites[i]).checkCollected();
			}
		}
	}


	private static void clearTrigger(Trigger trigger, BaseActor actor) {
		// region holds the actor that activated the trigger, so only that actor's exit clears it.
		if (trigger.region.equals(actor)) {
			// Type 6 shows again the objects it hid on activation.
			if (trigger.type == 6) {
				for (int i = 0; i < trigger.shortParams.length; i++) {
					if (trigger.shortParams[i] >= 0) ((HideableSprite) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).hidden = false;
				}
			}
			trigger.active = false;
		}
	}


	private void runTrigger(Trigger trigger, BaseActor actor) {
		// A dead trigger does nothing and is not marked active.
		if (trigger.dying) return;
		// A locked trigger applies its effect only once per triggerId, recorded in firedTriggers
		// below. An unlocked one applies it on every activation.
		if (!trigger.locked || !PlayerActor.firedTriggers.containsKey(trigger.triggerId)) {
			switch (trigger.type) {
				// Type 1 brings the listed objects alive at the bottom of the view, viewY + 320,
				// on layer 1, sets the camera scroll speed to 20 and turns autoFire on.
				case 1: {
					for (int i = 0; i < trigger.shortParams.length; i++) {
						// Target indices are queued as strings. updateQteAndTriggers parses them back to
						// kill these objects when the dialog times out.
						triggeredObjects.addElement("" + trigger.shortParams[i]);
						((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).stats[23] = Camera.viewY + 320;
						((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).stats[24] = 20;
						((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).dying = false;
						((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).layer = 1;
						camera.scrollSpeed = 20;
					}
					autoFire = true;
					break;
				}
				// Type 2 restarts the listed object's animation at frame 0.
				case 2: {
					((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[0])).animFrame = 0;
					ObjectList.sceneObjects.elementAt(trigger.shortParams[0]);
					break;
				}
				// Type 3 starts the cutscene numbered by delay, and update picks it up.
				case 3: {
					activeScene = trigger.delay;
					break;
				}
				// Type 4 sets the pending task to delay and retries it.
				case 4: {
					gameData.pendingTaskId = trigger.delay;
					gameData.retryTask();
					break;
				}
				// Type 5 locks camera scrolling and records the listed spawners by index in
				// camera.lockSpawners; update releases the lock once that table is empty.
				case 5: {
					camera.lockSpawners = new Hashtable();
					for (int i = 0; i < trigger.shortParams.length; i++) {
						((Spawner) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).dying = false;
						camera.lockSpawners.put("" + ((Spawner) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).index, "");
					}
					camera.setScrollBounds(true, 0, 0, 0, 0);
					scrollLockTrigger = trigger;
					break;
				}
				// Type 6 hides, type 7 kills and type 8 revives the listed objects; negative
				// indices are skipped.
				case 6: {
					for (int i = 0; i < trigger.shortParams.length; i++) {
						if (trigger.shortParams[i] >= 0) ((HideableSprite) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).hidden = true;
					}
					break;
				}
				case 7: {
					if (trigger.shortParams != null) {
						for (int i = 0; i < trigger.shortParams.length; i++) {
							if (trigger.shortParams[i] >= 0) ((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).dying = true;
						}
					}
					break;
				}
				case 8: {
					for (int i = 0; i < trigger.shortParams.length; i++) {
						if (trigger.shortParams[i] >= 0) ((Actor) ObjectList.sceneObjects.elementAt(trigger.shortParams[i])).dying = false;
					}
					break;
				}
				// Type 10 acts only while the confirm key is down: it refills HP and MP and opens
				// the save screen. Because it returns early, it is never marked active or fired,
				// and it is checked again on every frame.
				case 10: {
					if (MainCanvas.isKeyDown(confirmOneMask)) {
						player.stats[0] = player.getMaxHp();
						player.stats[2] = player.getMaxMp();
						canvas.openSaveScreen();
						MainCanvas.clearKey(confirmOneMask);
					}
					return;
				}
				default:
					break;
			}
			if (trigger.locked) PlayerActor.firedTriggers.put(trigger.triggerId, "");
		}
		// Marks the trigger active and records who set it, for clearTrigger.
		trigger.active = true;
		trigger.region = actor;
	}


	private boolean updatePanel() {
		// QTEs and triggers are checked first, on every frame, even while a dialogue is open.
		updateQteAndTriggers();
		if (currentPanel == null) {
			if (gameData.waitTarget != -1) {
				// A pending script wait opens its dialogue from ScriptManager.dialogues, keyed by
				// the wait id as a string, and consumes the confirm key. This frame still returns
				// false.
				currentPanel = (MapNode) ScriptManager.dialogues.get(String.valueOf(gameData.waitTarget));
				selected = 0;
				pageIndex = 0;
				pageCount = (currentPanel.children[selected].items.length - 1) / pageSize + 1;
				resetPageState();
				MainCanvas.clearKey(confirmOneMask);
			}
			return false;
		}
		// With neither confirm key down, only cancel acts, and it skips the whole dialogue.
		if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512)) {
			if (MainCanvas.isKeyDown(cancelMask)) {
				paused = false;
				if (sceneRunner != null) {
					currentPanel = null;
					sceneRunner.dialogTextId = -1;
				} else {
					currentPanel = null;
					gameData.waitTarget = -1;
					gameData.actionIndex++;
					gameData.runCurrentStep();
				}
				MainCanvas.clearKeys();
			}
		} else {
			// Confirm first finishes the typing, then turns pages, then moves to the next child,
			// and finally closes the dialogue.
			if (paused) {
				paused = false;
			} else if (pageIndex < pageCount - 1) {
				pageIndex++;
				resetPageState();
			} else if (selected < currentPanel.children.length - 1) {
				selected++;
				pageIndex = 0;
				pageCount = (currentPanel.children[selected].items.length - 1) / pageSize + 1;
				resetPageState();
			} else if (sceneRunner != null) {
				// A cutscene dialogue only clears the runner's text id; a script dialogue also
				// advances the script.
				currentPanel = null;
				sceneRunner.dialogTextId = -1;
			} else {
				currentPanel = null;
				gameData.waitTarget = -1;
				gameData.actionIndex++;
				gameData.runCurrentStep();
			}
			MainCanvas.clearKeys();
		}
		return true;
	}


	private void updateTextReveal() {
		try {
			currentFrameTime = GameUtil.currentTime();
			// One character per step, at most one step per frame, and only after more than 10 ms.
			if (currentFrameTime - lastBeatTime > 10L) {
				revealChars++;
				// At the end of a line, typing moves to the next line on this page, or stops when
				// the page or the list ends.
				if (revealChars == currentPanel.children[selected].items[pageIndex * pageSize + revealLine].length()) {
					if (revealLine < pageSize - 1 && pageIndex * pageSize + revealLine + 1 < currentPanel.children[selected].items.length) {
						revealLine++;
					} else {
						paused = false;
					}
					revealChars = 0;
				}
				lastBeatTime = currentFrameTime;
			}
		} catch (Exception e) {
			// An exception, such as an index past the list, is printed and typing stays where it
			// was.
			e.printStackTrace();
		}
	}


	public final void centerOn(BaseActor actor) {
		centerOn(actor, false);
	}


	public final void centerOn(BaseActor actor, boolean force) {
		// Places the camera's top-left 120 px left of and 160 px above the actor, centring it on
		// the 240x320 screen. Unforced calls act only in cameraMode 0, for a movable actor whose
		// stats[0] is above 0.
		if (force || cameraMode == 0 && actor.canMove && actor.stats[0] > 0) {
			camera.scrollTo(actor.stats[22] - 120, actor.stats[23] - 160);
		}
	}


	private void enterScene() {
		// Leaves the state 6 entry frame for play.
		setState(0);
	}


	public final void showFailure() {
		// The popup is queued, and updateFrame then waits for one of the failure keys.
		failed = true;
		addText("游戏失败", 1);
	}


	/**
	 * Checked in priority order: payment screen, message box, suspended, state 6, then overlay
	 * modes picked by overlayMode % 10.
	 */
	public final void updateFrame() {
		if (nextScene != null) {
			nextScene.update();
			return;
		}
		if (canvas.showMessage) {
			// Any confirm key dismisses the canvas message, and every key is cleared while it
			// shows.
			if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512)) {
				canvas.showMessage = false;
			}
			MainCanvas.clearKeys();
			return;
		}
		if (suspended) {
			return;
		}
		if (state == 6) {
			enterScene();
			return;
		}
		// The first playing frame stamps enterTime for the level name.
		if (enterTime == 0L) enterTime = GameUtil.currentTime();
		// State -1, set by resetGame, halts updates.
		if (state == -1) return;
		if (overlayMode % 10 == 1) {
			overlay.handlePageKeys();
			return;
		}
		if (overlayMode % 10 == 2) {
			overlay.handleOverlayKeys();
			return;
		}
		// Shows the next queued popup when none is showing.
		if (buttons == null && pendingEvents.size() > 0) {
			buttons = (StyledText[]) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
		}
		if (buttons != null) {
			if (failed) {
				// Key 32768 on the failure popup opens the payment screen for entry 5.
				if (MainCanvas.isKeyDown(32768)) {
					buttons = null;
					failed = false;
					globalFrames = 5;
					canvas.spareHandler = PaymentCodes.build("143", "001", "0" + globalFrames, "000", "2");
					canvas.labelBuffer = canvas.spareHandler.primaryCode;
					canvas.nameBuffer = canvas.spareHandler.backupCode;
					canvas.infoText = canvas.spareHandler.sendCode;
					canvas.hintText = canvas.spareHandler.countryCode;
					canvas.promptText = canvas.spareHandler.operatorCode;
					canvas.cursorY = canvas.spareHandler.shortCode;
					canvas.cursorX = canvas.spareHandler.serviceCode;
					nextScene = new SmsPaymentScreen(canvas);
					MainCanvas.clearKeys();
				}
				// Cancel on the failure popup tears down the session and returns to the main menu.
				if (MainCanvas.isKeyDown(16384)) {
					buttons = null;
					canvas.showMainMenu();
					canvas.setMenu((byte) 0, (byte) 5);
					canvas.recordCursor = -1;
					canvas.setScreen((byte) 2);
					clearStage();
					clearGameState();
					releaseResources();
					failed = false;
					MainCanvas.clearKeys();
				}
			}
			// Confirm closes a popup, except on failure. Once the queue is empty and a script step
			// is running, the script moves on.
			if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512)) {
				if (failed) return;
				if ((!failed || buttons[0].style == 0)) {
					buttons = null;
					if (pendingEvents.size() == 0 && gameData.stepIndex != -1) {
						gameData.actionIndex++;
						gameData.runCurrentStep();
					}
				}
				MainCanvas.clearKeys();
			}
			return;
		}
		// With no popup showing, the handler for the state runs.
		switch (state) {
			case 0: {
				update();
				return;
			}
			case 1: {
				updateShopInput();
				return;
			}
			case 2: {
				updateGameMenu();
				return;
			}
			case 3: {
				updateSaveSlots();
				return;
			}
			case 4: {
				updateListInput();
				break;
			}
			default:
				break;
		}
	}


	private void updateSaveSlots() {
		// Down moves to the next slot, wrapping from 2 to 0; up wraps from 0 to 2.
		if (!MainCanvas.isKeyDown(2) && !MainCanvas.isKeyDown(4096)) {
			if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
				saveSlotCursor = (saveSlotCursor > 0) ? (saveSlotCursor - 1) : 2;
			}
		} else {
			saveSlotCursor = (saveSlotCursor < 2) ? (saveSlotCursor + 1) : 0;
		}
		// Confirm saves into the slot and returns to play; cancel returns to play without saving.
		if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
			saveGame(saveSlotCursor);
			setState(0);
		}
		if (MainCanvas.isKeyDown(cancelMask)) {
			setState(0);
		}
		MainCanvas.clearKeys();
	}


	private void updateListInput() {
		// Cancel returns to play.
		if (MainCanvas.isKeyDown(16384)) {
			setState(0);
			MainCanvas.clearKeys();
		}
		// Confirm builds the codes for the highlighted entry, copies them into the canvas and
		// hands control to a SmsPaymentScreen.
		if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
			canvas.spareHandler = PaymentCodes.build("143", "001", "0" + globalFrames, "000", "2");
			canvas.labelBuffer = canvas.spareHandler.primaryCode;
			canvas.nameBuffer = canvas.spareHandler.backupCode;
			canvas.infoText = canvas.spareHandler.sendCode;
			canvas.hintText = canvas.spareHandler.countryCode;
			canvas.promptText = canvas.spareHandler.operatorCode;
			canvas.cursorY = canvas.spareHandler.shortCode;
			canvas.cursorX = canvas.spareHandler.serviceCode;
			nextScene = new SmsPaymentScreen(canvas);
			MainCanvas.clearKeys();
		}
		// Up and down cycle through the bonusLabels rows, wrapping at both ends.
		if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
			if (--globalFrames < 0) globalFrames = bonusLabels.length - 1;
			MainCanvas.clearKeys();
		}
		if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
			if (++globalFrames > bonusLabels.length - 1) globalFrames = 0;
			MainCanvas.clearKeys();
		}
	}


	/**
	 * Writes six ints, then six booleans; loadSave must read them back in the same order.
	 */
	private static void saveProgress() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		try {
			for (int i = 0; i < savedCounts.length; i++) {
				dos.writeInt(savedCounts[i]);
			}
			for (int i = 0; i < unlockFlags.length; i++) {
				dos.writeBoolean(unlockFlags[i]);
			}
			GameUtil.saveRecord("savefee", byteStream);
			dos.close();
			byteStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

    // Key handling of the game menu: the card, bag, equipment and task screens with their
    // sub-states, and the loading of the saved counters and flags.
    private static void loadSave()
    {
        // Reads the counts, then the flags, in the order saveProgress writes them. An IOException
        // part way through leaves the remaining values as they were.
        DataInputStream dataInputStream = GameUtil.readRecord("savefee");
        try
        {
            for(int i = 0; i < savedCounts.length; i++)
                savedCounts[i] = dataInputStream.readInt();

            for(int j = 0; j < unlockFlags.length; j++)
                unlockFlags[j] = dataInputStream.readBoolean();

            dataInputStream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }


    private void updateGameMenu() {
        // Without focus, cancel leaves the menu, left and right cycle the seven tabs, and confirm
        // gives a tab focus.
        if (!detailOpen) {
            if (MainCanvas.isKeyDown(cancelMask)) {
                setState(0);
                detailOpen = false;
                // Clearing keyFlags drops held keys, so they do not act in play.
                MainCanvas.keyFlags = 0;
                menuTab = 0;
                listCursor = 0;
                resetPage();
                return;
            }
            // Left wraps from tab 0 to 6, and right wraps from 6 to 0.
            if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                if (menuTab > 0) {
                    menuTab--;
                } else {
                    menuTab = 6;
                }
            } else if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                if (menuTab < 6) {
                    menuTab++;
                } else {
                    menuTab = 0;
                }
            } else if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                // Tab 0, the status panel, never takes focus, and tab 4 needs at least one task.
                if (menuTab == 4 && player.taskCount != 0
                        || menuTab == 2
                        || menuTab == 3
                        || menuTab == 5
                        || menuTab == 1
                        || menuTab == 6) {
                    // The bag takes focus only when it holds a stack.
                    if (menuTab == 2 && player.stackCount > 0) {
                        detailOpen = true;
                        itemIndex = 0;
                        setBagState(0);
                    }
                    if (menuTab == 5) {
                        detailOpen = true;
                        setPhase(0);
                    }
                    if (menuTab == 1) {
                        detailOpen = true;
                        skillCursor = 0;
                        setSkillState(0);
                    }
                    if (menuTab == 4) {
                        detailOpen = true;
                        resetTaskCursor();
                    }
                    if (menuTab == 3) {
                        detailOpen = true;
                        setEquipState(0);
                    }
                    if (menuTab == 6) {
                        detailOpen = true;
                        setSystemScreen(0);
                    }
                }
                // Keys are cleared here, so a tab that has just taken focus gets no keys this
                // frame.
                MainCanvas.clearKeys();
            }
        }

        // A focused tab handles the keys itself, and its handler clears detailOpen to hand focus
        // back.
        if (detailOpen) {
            switch (menuTab) {
                case 1:
                    updateSkillScreen();
                    break;

                case 2:
                    updateBagScreen();
                    break;

                case 3:
                    updateEquipScreen();
                    break;

                case 4:
                    updateTaskList();
                    break;

                case 5:
                    updateForgeScreen();
                    break;

                case 6:
                    updateSystemScreen();
                    break;

                default:
                    break;
            }
        }

        MainCanvas.clearKeys();
    }


    private void updateSkillScreen() {
        switch (skillState) {
            case 0:
                // Left and right step through skills 0 to 9 in order.
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (skillCursor > 0) {
                        skillCursor--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (skillCursor < 9) {
                        skillCursor++;
                    }
                    requestScrollReset();
                }
                // Up moves one grid row, so from the tenth skill 9 - 3 gives 6.
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (skillCursor - 3 >= 0) {
                        skillCursor -= 3;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // Down moves one row; from 7 or 8 it lands on the tenth skill, 9.
                    if (skillCursor + 3 <= 9) {
                        skillCursor += 3;
                    } else if (skillCursor != 9) {
                        skillCursor = 9;
                    }
                    requestScrollReset();
                }
                // Cancel drops focus and returns to tab selection.
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setSkillState(1);
                }
                // Key 16 opens the hotkey slots for unloading.
                if (MainCanvas.isKeyDown(16)) {
                    setSkillState(3);
                }
                return;

            case 1:
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && optionRow > 0) {
                    optionRow--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && optionRow < 2) {
                    optionRow++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // Rows: 0 upgrade, 1 assign to a hotkey slot, 2 back.
                if (optionRow == 2) {
                    setSkillState(0);
                    return;
                }
                if (optionRow == 1) {
                    // Assigning needs the skill to be collected and not locked; otherwise a
                    // message says which check failed.
                    if (!Constants.collected[skillCursor]) {
                        message = MenuText.skillMessages[0];
                        setSkillState(5);
                        return;
                    }
                    if (Constants.locked[skillCursor]) {
                        message = MenuText.skillMessages[1];
                        setSkillState(5);
                        return;
                    }
                    setSkillState(2);
                    return;
                }
                if (optionRow == 0) {
                    setSkillState(6);
                }
                return;

            case 2:
                if ((MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) && skillSlot > 0) {
                    skillSlot--;
                }
                if ((MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) && skillSlot < 3) {
                    skillSlot++;
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    // a card sits in one slot only
                    for (int i = 0; i < skillKeys.length; i++) {
                        if (skillKeys[i] == skillCursor) {
                            skillKeys[i] = -1;
                            break;
                        }
                    }
                    // Example: skill 4 in slot 0, assigned to slot 2, leaves slot 0 empty and slot
                    // 2 holding 4.
                    skillKeys[skillSlot] = skillCursor;
                    setSkillState(0);
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setSkillState(0);
                }
                return;

            case 3:
                if ((MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) && skillSlot > 0) {
                    skillSlot--;
                }
                if ((MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) && skillSlot < 3) {
                    skillSlot++;
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                }
                if (MainCanvas.isKeyDown(16)) {
                    setSkillState(0);
                }
                if ((MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768))
                        && skillKeys[skillSlot] != -1) {
                    // Only a filled slot opens the unload confirm.
                    setSkillState(4);
                }
                return;

            case 4:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setSkillState(3);
                }
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && confirmCursor > 0) {
                    confirmCursor--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && confirmCursor < 1) {
                    confirmCursor++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // Row 0 unloads the slot and row 1 keeps it; both return to the slot view.
                if (confirmCursor != 1) {
                    skillKeys[skillSlot] = -1;
                }
                setSkillState(3);
                return;

            case 5:
                // Cancel, up, down or confirm all dismiss the message.
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setSkillState(0);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setSkillState(0);
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setSkillState(0);
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setSkillState(0);
                }
                return;

            case 6:
                // State 6 runs on the next call without waiting for a key. A card that is already
                // maxed is reported before upgrade() is tried, and the result of upgrade() picks the
                // success or failure message.
                if (skillBook.maxed[skillCursor]) {
                    message = MenuText.skillMessages[2];
                } else if (skillBook.upgrade(skillCursor)) {
                    message = MenuText.skillMessages[4];
                } else {
                    message = MenuText.skillMessages[3];
                }
                setSkillState(5);
                return;

            default:
                return;
        }
    }


    /**
     * Entering a state resets the cursor that state uses. State 0 keeps skillCursor, so the grid
     * reopens where it was left.
     */
    private void setSkillState(int nextState) {
        this.skillState = nextState;
        switch (nextState) {
            case 0:
                break;

            case 1:
                optionRow = 0;
                break;

            case 2:
                skillSlot = 0;
                break;

            case 3:
                skillSlot = 0;
                break;

            case 4:
                confirmCursor = 0;
                break;

            default:
                break;
        }
    }


    private void updateBagScreen() {
        switch (bagState) {
            case 0:
                // Up moves one row of five when a row exists above.
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (itemIndex - 5 >= 0) {
                        itemIndex -= 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // The grid has five items per row over the whole bagItems array. The cursor
                    // can rest on empty cells, but confirm opens only indexes below stackCount.
                    if (itemIndex + 5 <= player.bagItems.length - 1) {
                        itemIndex += 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (itemIndex > 0) {
                        itemIndex--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (itemIndex < player.bagItems.length - 1) {
                        itemIndex++;
                    }
                    requestScrollReset();
                }
                if ((MainCanvas.isKeyDown(confirmOneMask) ||
                		MainCanvas.isKeyDown(512) ||
                		MainCanvas.isKeyDown(32768)) && itemIndex < player.stackCount) {
                    setBagState(1);
                }

                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    itemIndex = 0;
                }
                return;

            case 1:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setBagState(0);
                }

                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    // Options wrap: up from 0 goes to 2, and down from 2 goes to 0.
                    if (optionRow > 0) {
                        optionRow--;
                    } else {
                        optionRow = 2;
                    }
                    optionRow %= 3;
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    optionRow++;
                    optionRow %= 3;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // Rows: 0 use, 1 drop, 2 back.
                if (optionRow == 2) {
                    setBagState(0);
                }
                if (optionRow == 1) {
                    setBagState(2);
                }
                if (optionRow == 0) {
                    // Using a tier 3 item opens the quick-key screen; any other item only shows a
                    // message.
                    if (player.bagItems[itemIndex].tier == 3) {
                        setBagState(4);
                        return;
                    }
                    message = MenuText.returnLabels[2];
                    setBagState(3);
                }
                return;

            case 2:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setBagState(1);
                }

                // The drop count stays between 1 and the item's stackCount; its starting value
                // comes from setBagState.
                if ((MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) && dropCount > 1) {
                    dropCount--;
                }
                if ((MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) && dropCount < player.bagItems[itemIndex].stackCount) {
                    dropCount++;
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // Removes dropCount units from the stack under the cursor, matched by type.
                player.removeItemStack(player.bagItems[itemIndex].type, dropCount, player.bagItems[itemIndex]);
                message = MenuText.returnLabels[0];
                setBagState(3);
                return;

            case 3:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setBagState(0);
                }

                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setBagState(0);
                }

                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setBagState(0);
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setBagState(0);
                }
                return;

            case 4:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setBagState(1);
                }

                // Left and right both just flip quickKeyCursor between 0 and 1.
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (quickKeyCursor == 0) {
                        quickKeyCursor = 1;
                    } else {
                        quickKeyCursor = 0;
                    }
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (quickKeyCursor == 1) {
                        quickKeyCursor = 0;
                    } else {
                        quickKeyCursor = 1;
                    }
                }

                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    return;
                }
                // the same item is not put on both shortcuts
                if (quickKeyCursor == 0 && quickItem3 != player.bagItems[itemIndex].type) {
                    quickItem1 = player.bagItems[itemIndex].type;
                } else if (quickKeyCursor == 1 && quickItem1 != player.bagItems[itemIndex].type) {
                    quickItem3 = player.bagItems[itemIndex].type;
                }
                setBagState(0);
                return;

            default:
                return;
        }
    }


    private void updateEquipScreen() {

        switch (equipState) {
            case 0:
                // Up and down move by four, the row width of the gear grid.
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (gearCursor - 4 >= 0) {
                        gearCursor -= 4;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // The grid has four items per row over gearBag; confirm works only on
                    // indexes below gearCount.
                    if (gearCursor + 4 <= player.gearBag.length - 1) {
                        gearCursor += 4;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256)) {
                    if (gearCursor > 0) {
                        gearCursor--;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024)) {
                    if (gearCursor < player.gearBag.length - 1) {
                        gearCursor++;
                    }
                    requestScrollReset();
                }
                if ((MainCanvas.isKeyDown(confirmOneMask) ||
                		MainCanvas.isKeyDown(512) ||
                		MainCanvas.isKeyDown(32768)) && gearCursor < player.gearCount) {
                    setEquipState(1);
                }
                // Cancel drops focus and puts the cursor back at 0.
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    gearCursor = 0;
                }
                // Key 16 switches to the equipped-slot view.
                if (MainCanvas.isKeyDown(16)) {
                    setEquipState(5);
                }
                break;

            case 1:
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    if (optionRow > 0) {
                        optionRow--;
                    } else {
                        optionRow = 2;
                    }
                    optionRow %= 3;
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    optionRow++;
                    optionRow %= 3;
                }
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    // Rows: 0 equip, 1 drop, 2 back.
                    if (optionRow == 2) {
                        setEquipState(0);
                    }
                    if (optionRow == 1) {
                        setEquipState(2);
                    }
                    if (optionRow == 0) {
                        setEquipState(4);
                    }
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setEquipState(0);
                }
                break;

            case 2:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setEquipState(1);
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }
                // drop the first item that matches the selected one
                for (int i = 0; i < player.gearCount && player.gearBag[i] != null; i++) {
                    // Items match on type, quality and name, so an earlier identical item may be
                    // removed instead of the one under the cursor. The scan stops at gearCount or
                    // at the first null entry.
                    if (player.gearBag[i].type == player.gearBag[gearCursor].type
                            && player.gearBag[i].quality == player.gearBag[gearCursor].quality
                            && player.gearBag[i].name.equals(player.gearBag[gearCursor].name)) {
                        player.removeStoredItem(i);
                        updateEquipment(false);
                        break;
                    }
                }
                message = MenuText.returnLabels[0];
                setEquipState(3);
                break;

            case 3:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setEquipState(0);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    setEquipState(0);
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    setEquipState(0);
                }
                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }
                setEquipState(0);
                break;

            case 4: {
                // State 4 runs without waiting for a key. The piece leaves the gear bag, the
                // cursor is pulled back into range, and the piece is equipped.
                Creature item = player.gearBag[gearCursor];
                player.removeStoredItem(gearCursor);
                updateEquipment(false);
                player.equipItem(item);
                // With the bag now empty the equipped slots open instead of the grid.
                if (player.gearCount > 0) {
                    setEquipState(0);
                    break;
                }
                setEquipState(5);
                break;
            }

            case 5:
                // Key 16 goes back to the grid, or shows a message when the gear bag is empty.
                if (MainCanvas.isKeyDown(16)) {
                    if (player.gearCount > 0) {
                        setEquipState(0);
                    } else {
                        setEquipState(7);
                        message = "\u80cc\u5305\u5185\u65e0\u88c5\u5907";
                    }
                }
                // Cancel drops focus and resets both the grid cursor and the slot cursor.
                if (MainCanvas.isKeyDown(cancelMask)) {
                    detailOpen = false;
                    gearCursor = 0;
                    setEquipState(0);
                }

                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
                    // Up cycles through 5, 0, 1, 4, 2 and back to 5, and down goes the other way;
                    // slot 3 is not in the cycle.
                    if (cursor == 5) {
                        cursor = 0;
                    } else if (cursor == 0) {
                        cursor = 1;
                    } else if (cursor == 1) {
                        cursor = 4;
                    } else if (cursor == 4) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 5;
                    }
                    requestScrollReset();
                }
                if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    if (cursor == 5) {
                        cursor = 2;
                    } else if (cursor == 2) {
                        cursor = 4;
                    } else if (cursor == 4) {
                        cursor = 1;
                    } else if (cursor == 1) {
                        cursor = 0;
                    } else if (cursor == 0) {
                        cursor = 5;
                    }
                    requestScrollReset();
                }

                // Confirm on a filled slot asks whether to keep or discard the item.
                if ((MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) && player.equippedItems[cursor] != null) {
                    setEquipState(6);
                }
                break;

            case 6:
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setEquipState(5);
                }
                if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)
                        || MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
                    // Up or down toggles between the two choices.
                    unequipChoice = unequipChoice == 0 ? 1 : 0;
                }

                if (!MainCanvas.isKeyDown(confirmOneMask) && !MainCanvas.isKeyDown(512) && !MainCanvas.isKeyDown(32768)) {
                    break;
                }

                // unequipChoice 0 puts the item back in the bag when there is room and otherwise shows
                // the full message. The item is added to the bag before its slot is cleared.
                if (unequipChoice == 0) {
                    if (player.gearCount < player.gearCapacity) {
                        player.addItemToBag(player.equippedItems[cursor]);
                        player.unequipSlot(cursor);
                        updateEquipment(false);
                        setEquipState(5);
                    } else {
                        setEquipState(7);
                        message = MenuText.moneyMessages[1];
                    }
                }

                // unequipChoice 1 clears the slot without keeping the item.
                if (unequipChoice == 1) {
                    player.unequipSlot(cursor);
                    setEquipState(7);
                    updateEquipment(false);
                    message = "\u9500\u6bc1\u6210\u529f";
                }
                break;

            case 7:
                // Confirm or cancel returns to the equipped slots.
                if (MainCanvas.isKeyDown(confirmOneMask) || MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(32768)) {
                    setEquipState(5);
                }
                if (MainCanvas.isKeyDown(cancelMask)) {
                    setEquipState(5);
                }
                break;

            default:
                break;
        }
        MainCanvas.clearKeys();
    }


    private void updateTaskList() {
        if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
            // The cursor stays within 0 to taskCount - 1, and paintTaskList moves the window to
            // follow it.
            if (listCursor < player.taskCount - 1) {
                listCursor++;
            }
            requestScrollReset();
        }

        if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
            if (listCursor > 0) {
                listCursor--;
            }
            requestScrollReset();
        }

        if (MainCanvas.isKeyDown(cancelMask)) {
            detailOpen = false;
        }
    }


    private void resetTaskCursor() {
        listCursor = 0;
    }

	private void updateForgeScreen()
	  {
	    // 按键掩码: 1/64 上, 2/4096 下, 524288/256 左, 4/1024 右, 8/512/32768 确认, 16384 返回
	    switch ( forgePhase )
	    {
	      case 0:
	    	//  * 0 - 初始状态
			  //  * 1 - 弹出选择 Mount / Bag
			  //  * 2 - Bag列表选择
			  //  * 3 - 确认提示
			  //  * 4 - 融合确认
	        // ===== 左右切换 位置0-3 =====
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) || MainCanvas.isKeyDown( 1 ) )
	        {
	          // Up and left move back, down and right move forward, through slots 0 to 2 and the
	          // combine button, 3.
	          if ( cardIndex > 0 ) cardIndex--;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) || MainCanvas.isKeyDown( 2 ) )
	        {
	          if ( cardIndex < 3 ) cardIndex++;
              requestScrollReset();
	        }

	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          if ( cardIndex == 3 ) setPhase( 4 );  //是 combination
	          else { setPhase( 1 ); } // 上下选择
	        }

	        // ===== 清除所有 =====
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          // Cancel returns every slotted piece to the bag, rebuilds the list and drops focus.
	          for ( int i = 0; i < cards.length; i++ )
	          {
	            if ( cards[i] != null ) player.addItemToBag( cards[i] );
							cards[i] = null;
	          }
						rebuildVisibleTiles( false );
						detailOpen = false;
	        }
	        break;
	      case 1: //选择 Mount / Bag
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // optionRow is the row in this popup: 0 mounts from the bag, 1 unmounts the slot, 2
	          // goes back.
	          if ( optionRow == 2 ) setPhase( 0 );
	          else if ( optionRow == 0 )
	          {
	            // Mounting needs at least one piece in cardList.
	            if ( cardList.length > 0 ) setPhase( 2 );
	          }
	          else
	          {
	            // Unmount - 将装备之拼图返回Bag
	            if ( cards[cardIndex] != null )
	            {
	              player.addItemToBag( cards[cardIndex] );
	              cards[cardIndex] = null;
	              setPhase( 0 );
	            }
	          }
	        }
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          if ( optionRow > 0 ) optionRow--;
	        }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( optionRow < 2 ) optionRow++;
	        }
	        break;
	      case 2: //组合 Bag列表
	        // ===== 上下左右移动 =====
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          if ( cursorIndex - 5 >= 0 ) cursorIndex -= 5;
              requestScrollReset();
	        }
	          if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          // A grid of five per row over cardList.
	          if ( cursorIndex + 5 <= cardList.length - 1 ) cursorIndex += 5;
              requestScrollReset();
	        }

	          if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	        {
	          if ( cursorIndex > 0 ) cursorIndex--;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          if ( cursorIndex < cardList.length - 1 ) cursorIndex++;
              requestScrollReset();
	        }

	          if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setPhase( 0 );
	        }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Slot 0 rejects materials 62 to 64, and slots 1 and 2 accept only those; a mismatch
	          // shows a message.
	          if ( ( cardIndex == 0 && ( cardList[cursorIndex].type == 62 || cardList[cursorIndex].type == 63 || cardList[cursorIndex].type == 64 ) ) || ( cardIndex != 0 && ( cardList[cursorIndex].type != 62 && cardList[cursorIndex].type != 63 && cardList[cursorIndex].type != 64 ) ) )
	          {
	            message = craftMessages[0];
	            // The returnPhase field holds the phase to return to when the message in phase 3 is
	            // dismissed. Here it is 2, so dismissing goes back to the bag list.
	            setPhase( 3 );returnPhase = 2;// 3确认提示
	            return;
	          }
	          // A piece already in the slot goes back to the bag before the new one is placed.
	          if ( cards[cardIndex] != null ) player.addItemToBag( cards[cardIndex] );
	          // The slot holds a new single-count copy, and one unit is then taken from the
	          // inventory.
	          cards[cardIndex] = new Creature( cardList[cursorIndex], 1, this );
	          // Types other than 62 to 64 are removed from gearBag, taking only the first
	          // entry of a matching type. Types 62 to 64 are taken as one unit from the stack.
	          if ( cardList[cursorIndex].type != 62 && cardList[cursorIndex].type != 63 && cardList[cursorIndex].type != 64 )
	          {
	            for ( int i = 0; i < player.gearCount; i++ )
	            {
	              if ( player.gearBag[i] != null && player.gearBag[i].type == cardList[cursorIndex].type )
	              {
	                player.removeStoredItem( i );
	                break;
	              }
	            }
	          }
	          else player.removeItemStack( cardList[cursorIndex].type, 1, cardList[cursorIndex] );
	          setPhase( 0 );
	          return;
	        }
	        break;
	      case 3: //确认提示
	        // Confirm or cancel closes the message.
	        if ( MainCanvas.isKeyDown( cancelMask ) || MainCanvas.isKeyDown( confirmOneMask ) )
	        {
	          setPhase( returnPhase );
	        }
	        break;
	      case 4: // 确认三拼图组合
	        checkTileCombination();
	        break;
	    }
	  }


	  private void checkTileCombination()
	  {
	    // With no base piece, only a message is shown.
	    if ( cards[0] == null )
	    {
	      message = craftMessages[1];
	      setPhase( 3 );returnPhase = 0;
	      return;
	    }
	    // A base whose extraCount is 3 is refused with a message.
	    if ( cards[0].extraCount == 3 )
	    {
	      message = craftMessages[2];
	      setPhase( 3 );returnPhase = 0;
	      return;
	    }
	    // With no materials, only a message is shown.
	    if ( cards[1] == null && cards[2] == null )
	    {
	      message = craftMessages[4];
	      setPhase( 3 );returnPhase = 0;
	      return;
	    }
	    // Two materials, checked in order: two of ids[0], or ids[1] with ids[2], leave everything
	    // in place with a message; any ids[1] boosts a random stat; neither ids[1] nor ids[2] uses
	    // up the pieces with no effect; otherwise an ids[2] ages the base.
	    if ( cards[1] != null && cards[2] != null )
	    {
	      if ( cards[1].type == ids[0] && cards[2].type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      if ( ( cards[1].type == ids[1] && cards[2].type == ids[2] ) ||
	           ( cards[2].type == ids[1] && cards[1].type == ids[2] ) )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      if ( cards[1].type == ids[1] || cards[2].type == ids[1] )
	      {
	        cards[0].boostRandomStat();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      if ( cards[1].type != ids[2] && cards[2].type != ids[2] )
	      {
	        message = craftMessages[6];
	        removeSelectedTiles();
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      // Ageing is allowed only while quality is below 3, so this path never pushes it past 3.
	      // At the cap, all three tiles go back to the bag unchanged.
	      if ( cards[0].quality < 3 )
	      {
	        ageTile( cards[0] );
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      message = craftMessages[7];
	      player.addItemToBag( cards[0] );
	      player.addItemToBag( cards[1] );
	      player.addItemToBag( cards[2] );
	      cards[0] = null;
	      cards[1] = null;cards[2] = null;
	      setPhase( 3 );returnPhase = 0;
	      return;
	    }
	    // One material, in slot 2: ids[0] leaves everything with a message, ids[1] rerolls the
	    // base stats, ids[2] randomizes growth, and anything else is used up with no effect.
	    if ( cards[1] == null )
	    {
	      if ( cards[2].type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );returnPhase = 0;
	      }
	      else if ( cards[2].type == ids[1] )
	      {
	        cards[0].rerollBaseStats();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	      }
	      else if ( cards[2].type == ids[2] )
	      {
	        cards[0].randomizeGrowth();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	      }
	      else
	      {
	        message = craftMessages[6];
	        removeSelectedTiles();
	        setPhase( 3 );
	        returnPhase = 0;
	      }
	      return;
	    }
	    // One material, in slot 1: the same outcomes as for slot 2.
	    if ( cards[2] == null )
	    {
	      if ( cards[1].type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      if ( cards[1].type == ids[1] )
	      {
	        cards[0].rerollBaseStats();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      if ( cards[1].type == ids[2] )
	      {
	        cards[0].randomizeGrowth();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );returnPhase = 0;
	        return;
	      }
	      message = craftMessages[6];
	      removeSelectedTiles();
	      setPhase( 3 );
	      returnPhase = 0;
	    }
	  }


	  private void removeSelectedTiles()
	  {
	    // The base returns to the bag and the material slots are emptied, so the materials are
	    // used up.
	    player.addItemToBag( cards[0] );
	    cards[0] = null;
	    cards[1] = null;
	    cards[2] = null;
	  }


	  /**
	   * Raises quality by one and grows each of the six base stats by a random amount up to a
	   * tenth of its value. For example, 47 gives mod 4 and adds GameUtil.randomInt(0, 4). Stats
	   * below 10 give mod 0 and stay unchanged.
	   */
	  private static void ageTile( Creature tile )
	  {
	    tile.quality++;
	    for ( int i = 0; i < 6; i++ )
	    {
	      int mod;
	      if ( ( mod = tile.baseStats[i] / 10 ) != 0 ) tile.baseStats[i] += GameUtil.randomInt( 0, mod );
	    }
	  }


	  private void setPhase( int nextPhase )
	  {
	    forgePhase = nextPhase;
	    switch ( forgePhase )
	    {
	      // Phase 0 rebuilds the list, so pieces taken or returned show up.
	      case 0: rebuildVisibleTiles( false );
	        break;
	      case 1: optionRow = 0;
	        break;
	      case 2: cursorIndex = 0;
	    }
	  }


	  /**
	   * With false, the list holds every gearBag entry plus only the stack items of type 62
	   * to 64. With true, it includes every stack item. Any cursor into cardList must be reset or
	   * bounds-checked after this runs.
	   */
	  private void rebuildVisibleTiles( boolean allBagTiles )
	  {
	    cardList = new Creature[0];
	    // Gear comes first, in gearBag order, then the chosen bag stacks.
	    for ( int i = 0; i < player.gearCount; i++ ) cardList = Creature.appendCreature( cardList, player.gearBag[i] );
	    for ( int i = 0; i < player.stackCount; i++ )
	    {
	      if ( allBagTiles || player.bagItems[i].type == 62 || player.bagItems[i].type == 63 || player.bagItems[i].type == 64 ) cardList = Creature.appendCreature( cardList, player.bagItems[i] );
	    }
	  }


	  private void updateSystemScreen()
	  {
	    switch ( systemScreen )
	    {
	      case 0:
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          // Rows 1 to 4 wrap in both directions.
	          systemCursor = systemCursor < 4 ? systemCursor + 1 : 1;
	        }
	        else if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          systemCursor = systemCursor > 1 ? systemCursor - 1 : 4;
	        }
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          detailOpen = false;
	          systemCursor = 0;
	        }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Option 2 toggles GameUtil.soundOn. Turning it off stops the Engine, and
	          // turning it on replays MainCanvas.currentMusic.
	          if ( systemCursor == 2 )
	          {
	            if ( GameUtil.soundOn )
	            {
	              GameUtil.soundOn = false;
	              Engine.getInstance();Engine.stop();
	            }
	            else
	            {
	              GameUtil.soundOn = true;
	              MainCanvas.playMusic( MainCanvas.currentMusic );
	            }
	          }
	          else if ( systemCursor == 1 )
	          {
	            // Row 1 closes the menu and returns to play.
	            setState( 0 );
	            detailOpen = false;
	            MainCanvas.keyFlags = 0;
	            menuTab = 0;
	            listCursor = 0;
	            resetPage();
	          }
	          else setSystemScreen( systemCursor ); // 查看选项
	        }
	        break;
	      case 1: //查看操作详情
	        // Cancel goes back to the list, and confirm drops focus.
	        if ( MainCanvas.isKeyDown( cancelMask ) ) setSystemScreen( 0 );
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          detailOpen = false;
	          systemCursor = 0;
	        }
	        break;
	      case 2:
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	            detailOpen = false;
	          setSystemScreen( 0 );
	        }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          if ( GameUtil.soundOn )
	          {
	            GameUtil.soundOn = false;
	            Engine.getInstance();Engine.stop();
	          }
	          else
	          {
	            GameUtil.soundOn = true;
	            MainCanvas.playMusic( MainCanvas.currentMusic );
	          }
	        }
	        break;
	      case 3: //帮助说明
	       if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setSystemScreen( 0 );
	        }
	        // Up and down scroll the help text between 0 and MainCanvas.scrollMax.
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	            if ( MainCanvas.helpScroll > 0 ) MainCanvas.helpScroll--;
	        }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	            if ( MainCanvas.helpScroll < MainCanvas.scrollMax ) MainCanvas.helpScroll++;
	        }
	        break;
	      case 4: // 返回主菜单
	       if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setSystemScreen( 0 );
	        }
	        // Confirm ends the session: level objects, images and static state are released, and
	        // the canvas shows the main menu.
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          releaseResources();
	          clearStage();
	          clearGameState();
	          canvas.showMainMenu();
	          canvas.setMenu( (byte) 0, (byte) 5 );
	          canvas.recordCursor = -1;
	          canvas.setScreen( (byte) 2 );
	        }
	    }
	  }


	  public final void clearGameState()
	  {
	    // The static PlayerActor tables are cleared only when a player exists.
	    if ( player != null )
	    {
	      PlayerActor.firedTriggers = null;
	      PlayerActor.madeChoices = null;
	      PlayerActor.effectCache = null;
	    }
	    if ( player != null ) PlayerActor.layoutCache = null;
	    // The notice vectors become null, and resetLists makes new ones at the next stage start.
	    player = null;pendingNotices = null;
	    activeNotices = null;
	    tileCounts = new int[4];
	    // lastRecordIndex -1 makes the next save count play time from MainCanvas.startTime alone.
	    MainCanvas.lastRecordIndex = -1;
	    MainCanvas.phase = 0;
	    nextScene = null;
	    ResourceCache.clearCache();
	  }


	  /**
	   * Example: HP 80 with delta 30 and a maximum of 100 gives 100. A negative delta lowers HP
	   * with no lower bound.
	   */
	  public final void restoreHp( int delta )
	  {
	    if ( delta == 0 ) return;
	    // Adds delta to stats[0], capped at getMaxHp(). A zero delta returns early.
	    player.stats[0] = ( player.stats[0] + delta < player.getMaxHp() ) ?
	                                     player.stats[0] + delta : player.getMaxHp();
	  }


	  /**
	   * Same rule as restoreHp: MP 10 plus 5 with a maximum of 40 gives 15.
	   */
	  public final void restoreMp( int delta )
	  {
	    if ( delta == 0 ) return;
	    // Adds delta to stats[2], capped at getMaxMp().
	    player.stats[2] = ( player.stats[2] + delta < player.getMaxMp() ) ?
	                                     player.stats[2] + delta : player.getMaxMp();
	  }


	  private void updateShopInput()
	  {
	    switch ( shopState )
	    {
	      case 0: // 买/卖选择
	        // Left or right switches tabs.
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) ||
	             MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          shopTab = shopTab == 0 ? 1 : 0;
	        }
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setState( 0 );
	          detailOpen = false;
	        }
	        // Confirm or down enters the tab; the sell tab needs something to sell.
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) || MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( shopTab + 1 == 1 )
	          {
	            setShopState( shopTab + 1 );
	          }
	          else if ( cardList.length > 0 ) setShopState( shopTab + 1 );
	        }
	        break;
	      case 1: // 购买列表
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          // The buy grid moves five per row, within items.
	          if ( buyCursor - 5 >= 0 ) buyCursor -= 5;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( buyCursor + 5 <= items.length - 1 ) buyCursor += 5;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	        {
	          if ( buyCursor > 0 ) buyCursor--;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          if ( buyCursor < items.length - 1 ) buyCursor++;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setShopState( 0 );
	        }
	        // Confirm opens the quantity dialog.
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          setShopState( 3 );
	        }
	        break;
	      case 2: // 卖出列表
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setShopState( 0 );
	        }
	          if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	          {
	            if ( itemCursor - 5 >= 0 ) itemCursor -= 5;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	          {
	            if ( itemCursor + 5 <= cardList.length - 1 ) itemCursor += 5;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	          {
	            if ( itemCursor > 0 ) itemCursor--;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	          {
	            if ( itemCursor < cardList.length - 1 ) itemCursor++;
	            requestScrollReset();
	          }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Tier 4 items cannot be sold. shopReturnState is the sub-state to return to after message
	          // state 5: 1 is the buy list, 2 is the sell list.
	          if ( cardList[itemCursor].tier == 4 )
	          {
	            shopReturnState = 2;
	            message = moneyMessages[2];
	            setShopState( 5 );
	          }
	          else setShopState( 4 );
	        }
	        break;
	      case 3: // 购买数量
	        if ( ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) ) &&
	             items[buyCursor].tier > 2 )
	        {
	          // Counts wrap between 1 and 99, and only for items above tier 2; other items stay at
	          // 1.
	          buyCount = ( buyCount > 1 ) ? buyCount - 1 : 99;
	        }
	        if ( ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) ) &&
	             items[buyCursor].tier > 2 )
	        {
	          buyCount = ( buyCount < 99 ) ? buyCount + 1 : 1;
	        }
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setShopState( 1 );
	        }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // The total cost is count times unit price, for example 5 × 120 = 600 against
	          // stats[7].
	          if ( player.stats[7] < buyCount * items[buyCursor].price )
	          {
	            shopReturnState = 1; // 购买返回
	            message = moneyMessages[0];
	            setShopState( 5 );
	          }
	          else if ( items[buyCursor].tier > 2 && player.countSpaceFor( items[buyCursor].type, buyCount ) < 0 )
	          {
	            shopReturnState = 1; // 购买返回
	            message = moneyMessages[1];
	            setShopState( 5 );
	          }
	          else if ( items[buyCursor].tier <= 2 && player.getFreeBagSlots() < 0 )
	          {
	            shopReturnState = 1; // 购买返回
	            message = moneyMessages[3];
	            setShopState( 5 );
	          }
	          else
	          {
	            // Each unit is added as its own single-count copy, then the total is deducted
	            // once.
	            for ( int i = 0; i < buyCount; i++ ) player.addItemToBag( new Creature( items[buyCursor], 1, this ) );
	            player.stats[7] -= buyCount * items[buyCursor].price;
	            setShopState( 1 );
	            // Success is shown by the canvas message, which updateFrame dismisses before
	            // anything else.
	            canvas.showMessage = true;
	            canvas.messageText = "购买成功 \n按5键或确认键返回";
	          }
	        }
	        break;
	      case 4: // 卖出数量
	        if ( ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) ) &&
	             cardList[itemCursor].tier > 2 )
	        {
	          // The sell count wraps between 1 and the stack size.
	          sellCount = ( sellCount > 1 ) ? sellCount - 1 : cardList[itemCursor].stackCount;
	        }
	        if ( ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) ) &&
	             cardList[itemCursor].tier > 2 )
	        {
	          sellCount = ( sellCount < cardList[itemCursor].stackCount ) ?
	                                    sellCount + 1 : 1;
	        }
	        if ( MainCanvas.isKeyDown( cancelMask ) )
	        {
	          setShopState( 2 );
	        }
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // This check adds price × count / 2 to current money. For example, 200 × 3 / 2 =
	          // 300 is compared against 99999999.
	          if ( player.stats[7] +
	               cardList[itemCursor].price * sellCount / 2 > 99999999 ) // 超过上限
	          {
	            shopReturnState = 2; // 卖出返回
	            message = moneyMessages[4];
	            setShopState( 5 );
	          }
	          else
	          {
	            // Tier 2 and below sells exactly one matching item, matched by type, quality and
	            // nameTag. It credits price / 4 once, using integer division, so 150 gives 37.
	            if ( cardList[itemCursor].tier <= 2 )
	            {
	              for ( int i = 0; i < player.gearCount; i++ )
	              {
	                if ( player.gearBag[i] != null &&
	                     player.gearBag[i].type == cardList[itemCursor].type &&
	                     player.gearBag[i].quality == cardList[itemCursor].quality &&
	                     player.gearBag[i].name.equals( cardList[itemCursor].name ) )
	                {
	                  player.stats[7] += cardList[itemCursor].price / 4;
	                  player.removeStoredItem( i );
	                  break;
	                }
	              }
	            }
	            else
	            {
	              // Stackable items credit price × count / 4. For example, 200 × 3 / 4 = 150.
	              player.stats[7] += cardList[itemCursor].price * sellCount / 4;
	              player.removeItemStack( cardList[itemCursor].type,
	sellCount, cardList[itemCursor] );
	            }
	            // After a sale the list is rebuilt with every bag item, and the sell list reopens
	            // at index 0, or falls back to tab choice when it is empty.
	            rebuildVisibleTiles( true );
	            setShopState( 2 );
	          }
	        }
	        break;
	      case 5:
	        if ( MainCanvas.isKeyDown( confirmOneMask ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) ||
	             MainCanvas.isKeyDown( cancelMask ) )
	        {
	          // Any confirm or cancel returns to the stored list state.
	          setShopState( shopReturnState );
	        }
	        break;
	    }
	    MainCanvas.clearKeys();
	  }


	  private void setShopState( int nextPhase )
	  {
	    shopState = nextPhase;
	    switch ( shopState )
	    {
	      // Tab choice resets the buy cursor and drops held keys.
	      case 0: buyCursor = 0;MainCanvas.clearKeys();
	        break;
	      case 1:
	        break;
	      case 2:
	        // Entering the sell list with nothing to sell goes straight back to state 0.
	        if ( cardList.length > 0 )
	        {
	          itemCursor = 0;
	          break;
	        }
	        setShopState( 0 );
	        break;
	      case 3: // 购买数量
	        buyCount = 1;
	        break;
	      case 4: // 卖出
	        sellCount = 1;
	    }
	  }

    private void update() {
        int i;
        String s;
        // Scroll-lock release: once camera.lockSpawners is empty, the trigger tied to the lock is
        // revived, scrolling is unlocked, and the camera jumps back to the player.
        if (this.camera.clipActive && this.camera.lockSpawners != null && this.camera.lockSpawners.isEmpty()) {
            for (i = 0; i < this.spriteCount; ++i) {
                if ((this.sprites[i]) != null && this.sprites[i].kind == 8 && (s = ((Trigger) this.sprites[i]).triggerId) != null && s.equals(this.scrollLockTrigger.ownerId)) {
                	this.sprites[i].dying = false;
                    break;
                }
            }
            this.camera.setScrollBounds(false, 0, 0, 0, 0);
            this.centerOn(this.player, true);
        }
        // An open choice menu takes the whole frame.
        if (this.gameData.choices != null) {
            this.gameData.updateChoice();
            return;
        }
        // Cutscene frames zero the player's timers, and cancel skips the scene. The runner is
        // created on the first frame and ends the scene when advance returns false.
        if (this.activeScene >= 0) {
            this.player.actionTimers[0] = 0L;
            this.player.cooldown = 0;
            this.player.waitFrames = 0;
            this.player.ammo = 0;
            if (MainCanvas.isKeyDown(cancelMask)) {
                this.resetAfterScene();
                MainCanvas.clearKey(cancelMask);
                return;
            }
            if (this.sceneRunner == null) {
                this.sceneRunner = new PathAnimator(this.scenes[this.activeScene], this);
            }
            if (!this.sceneRunner.advance()) {
                this.resetAfterScene();
            }
            if (this.paused) {
                this.updateTextReveal();
            }
            this.updatePanel();
            return;
        }
        // Mode 1 moves the camera and the player together along x by scrollSpeed.
        if (this.stageMode == 1) {
            this.camera.dirty = true;
            Camera.viewX += this.camera.scrollSpeed;
            this.player.stats[22] += this.camera.scrollSpeed;
        } else if (this.stageMode == 2) {
            if (this.activeQte == null) {
                // While no dialog is open, scrollSpeed drops by 1 per frame down to 15. Only then
                // does gearLevel drop toward 15.
                if (this.camera.scrollSpeed > 15) {
                    --this.camera.scrollSpeed;
                }
                if (this.camera.scrollSpeed == 15 && this.player.gearLevel > 15) {
                    --this.player.gearLevel;
                }
            }
            this.camera.dirty = true;
            // Mode 2 scrolls the view up by scrollSpeed, clamped at 0.
            Camera.viewY -= this.camera.scrollSpeed;
            if (Camera.viewY < 0) {
                Camera.viewY = 0;
            }
            // The player is moved with facing forced to 1, then facing is restored.
            byte savedFacing = this.player.facing;
            this.player.facing = 1;
            this.player.moveAndNotify(this.player.gearLevel, false);
            this.player.facing = savedFacing;
            if (Camera.viewY < 0) {
                Camera.viewY = 850;
                this.player.stats[23] = Camera.viewY + 250;
            }
            if (this.autoFire && this.dir <= 0) {
                this.goToNextState();
            }
        }
        // Typing and dialogue come next, and an open dialogue ends the frame.
        if (this.paused) {
            this.updateTextReveal();
        }
        if (this.updatePanel()) {
            return;
        }
        // Cancel opens the game menu.
        if (MainCanvas.isKeyDown(cancelMask)) {
            this.setState(2);
            MainCanvas.clearKey(cancelMask);
            return;
        }
        // Key 32768 opens the bonus list, but the rest of this frame still runs.
        if (MainCanvas.isKeyDown(32768)) {
            MainCanvas.clearKey(32768);
            this.setState(4);
        }
        // Dead sprites are dropped and the rest are sorted by y before they update.
        this.removeDeadSprites();
        this.sortSprites(this.spriteCount);
        // Expired effects are dropped and the later ones shift down
        int slot = 0;
        // After a shift, slot still advances, so the effect moved into slot is checked on the next
        // frame. Example: [expired, B, C] becomes [B, C, null], and this frame checks only C.
        while (slot < 3 && (this.effectList[slot] != null)) {
            if (this.effectList[slot].isExpired()) {
                for (int j = slot; j < 2; ++j) {
                    this.effectList[j] = this.effectList[j + 1];
                }
                this.effectList[2] = null;
            }
            ++slot;
        }
        this.updateSprites();
        this.updateObjects();
        if (this.loaded) {
            this.frame2 *= -1;
        }
        // A level request that is still pending reloads the stage now.
        if (this.stage > -1) {
            resetGame();
        }
    }


    private void removeDeadSprites() {
        // Copies every entry except sprites in action 20 into a fresh array of the same length.
        // For example, [A, B in action 20, C] becomes [A, C] with spriteCount 2.
        this.keptSprites = new BaseActor[this.sprites.length];
        int i = 0;
        int k = 0;
        while (i < this.spriteCount) {
            if (this.sprites[i] == null || this.sprites[i].action != 20) {
                this.keptSprites[k] = this.sprites[i];
                ++k;
            }
            ++i;
        }
        this.sprites = null;
        this.sprites = this.keptSprites;
        this.keptSprites = null;
        this.spriteCount = k;
    }


    /**
     * Up to 3 effects can exist at a time. When all slots are full, the new one is dropped. It is
     * placed at the player's stats 22 and 23.
     */
    public final void addEffect(int type) {
        for (int i = 0; i < 3; ++i) {
            if (this.effectList[i] == null) {
                this.effectList[i] = new TimedSprite((byte) type, this.player.stats[22], this.player.stats[23]);
                break;
            }
        }
    }


    private void updateObjects() {
        for (int i = 0; i < this.activeNotices.size(); ++i) {
            // Stepping i back after a removal keeps the next notice from being skipped.
            if (((FloatingText) this.activeNotices.elementAt(i)).isExpired()) {
                this.removeNotice(i);
                --i;
            } else {
                ((FloatingText) this.activeNotices.elementAt(i)).moveUp();
            }
        }
        // At most two pending notices are shown per interval
        if (this.pendingNotices.size() > 0 && GameUtil.currentTime() - this.lastNoticeTime >= this.noticeInterval) {
            this.lastNoticeTime = GameUtil.currentTime();
            // start is called on each notice as it moves from pending to active.
            this.addNotice((FloatingText) this.pendingNotices.elementAt(0));
            ((FloatingText) this.pendingNotices.elementAt(0)).start();
            this.removePopup(0);
            if (this.pendingNotices.size() > 0) {
                this.addNotice((FloatingText) this.pendingNotices.elementAt(0));
                ((FloatingText) this.pendingNotices.elementAt(0)).start();
                this.removePopup(0);
            }
        }
    }


    /**
     * At most spriteCapacity - 1 sprites are held (399 by default), and further adds are dropped. Kind
     * 6 is forced to a 20 by 20 size.
     */
    public final void addSprite(BaseActor sprite) {
        try {
            if (this.spriteCount < this.spriteCapacity - 1) {
                if (sprite.kind == 6) {
                    sprite.spriteWidth = 20;
                    sprite.spriteHeight = 20;
                }
                this.sprites[this.spriteCount] = sprite;
                ++this.spriteCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Recursive bubble sort by y position (attribute 23), for draw order
    private void sortSprites(int count) {
        // Each pass moves the largest y among the first count entries to the end, and the
        // recursion then sorts one fewer, so recursion depth grows with spriteCount.
        if (count == 1) {
            return;
        }
        if (this.spriteCount > 1) {
            for (int i = 0; i < count - 1; ++i) {
                // A null on either side stops that swap, so nulls split the order.
                if ((this.sprites[i]) != null && (this.sprites[i + 1]) != null && this.sprites[i].stats[23] > this.sprites[i + 1].stats[23]) {
                    this.swapTmp = this.sprites[i];
                    this.sprites[i] = this.sprites[i + 1];
                    this.sprites[i + 1] = this.swapTmp;
                }
            }
            this.sortSprites(count - 1);
        }
    }


    /**
     * Writes three records for the slot, "game"+slot, "mapId"+slot and "recordname"+slot (slot 2
     * gives "game2"). Any change to the write order of the "game" record must be matched in
     * loadGame. An exception, or a record that could not be written, is printed and ends the save,
     * so records already written stay, later ones are not written, and the loading flag is still
     * cleared.
     */
    public final void saveGame(int slot) {
        DataOutputStream out;
        DataOutputStream mapOut;
        Enumeration layoutKeys;
        int layoutCount;
        Enumeration spriteKeys;
        int spriteKeyCount;
        Enumeration effectKeys;
        int effectKeyCount;
        ByteArrayOutputStream mapBytes;
        // Music stops, and the loading screen shows progress out of 20 while saving.
        MainCanvas.loading = true;
        Engine.getInstance();
        Engine.stop();
        MainCanvas.loadTotal = 20;
        this.canvas.setLoadProgress(0);
        this.canvas.refresh();
        try {
            ByteArrayOutputStream gameBytes = new ByteArrayOutputStream();
            out = new DataOutputStream(gameBytes);
            // The record starts with the view position, as two shorts.
            out.writeShort(Camera.viewX);
            out.writeShort(Camera.viewY);
            // cheatMode sets money before the stats are written, so the saved value includes it.
            if (this.canvas.cheatMode) {
                this.player.stats[7] = 9999999;
            }
            // Every stat is written, but loadGame reads back exactly 28, so the stats array must
            // hold 28 for the rest of the record to line up.
            for (int i = 0; i < this.player.stats.length; ++i) {
                out.writeInt(this.player.stats[i]);
            }
            this.canvas.setLoadProgress(1);
            out.writeUTF(Mid.gameCanvas.maleName);
            out.writeUTF(Mid.gameCanvas.femaleName);
            // Each key table is counted with one enumeration and written with another, as a short
            // count followed by UTF keys.
            layoutKeys = PlayerActor.firedTriggers.keys();
            layoutCount = 0;
            while (layoutKeys.hasMoreElements()) {
                layoutKeys.nextElement();
                ++layoutCount;
            }
            out.writeShort(layoutCount);
            for (Enumeration e = PlayerActor.firedTriggers.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(2);
            effectKeys = PlayerActor.effectCache.keys();
            effectKeyCount = 0;
            while (effectKeys.hasMoreElements()) {
                effectKeys.nextElement();
                ++effectKeyCount;
            }
            this.canvas.setLoadProgress(3);
            out.writeShort(effectKeyCount);
            for (Enumeration e = PlayerActor.effectCache.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(4);
            layoutKeys = PlayerActor.layoutCache.keys();
            layoutCount = 0;
            while (layoutKeys.hasMoreElements()) {
                layoutKeys.nextElement();
                ++layoutCount;
            }
            this.canvas.setLoadProgress(5);
            out.writeShort(layoutCount);
            this.canvas.setLoadProgress(6);
            for (Enumeration e = PlayerActor.layoutCache.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(7);
            spriteKeys = PlayerActor.madeChoices.keys();
            spriteKeyCount = 0;
            while (spriteKeys.hasMoreElements()) {
                spriteKeys.nextElement();
                ++spriteKeyCount;
            }
            this.canvas.setLoadProgress(8);
            out.writeShort(spriteKeyCount);
            for (Enumeration e = PlayerActor.madeChoices.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(9);
            out.writeInt(this.gameData.actionIndex);
            // Bag stacks: a count byte, then all the types, then all the stack sizes, one byte
            // each.
            out.writeByte(this.player.stackCount);
            if (this.player.stackCount != 0) {
                for (int i = 0; i < this.player.stackCount; ++i) {
                    out.writeByte((byte) this.player.bagItems[i].type);
                }
                for (int i = 0; i < this.player.stackCount; ++i) {
                    out.writeByte((byte) this.player.bagItems[i].stackCount);
                }
            }
            this.canvas.setLoadProgress(10);
            // The extra item is put in place before gearCount is written, so it is saved with the
            // bag.
            if (this.canvas.cheatMode && this.player.gearCount == 0) {
                this.player.gearCount = 1;
                this.player.gearBag[0] = new Creature(1, 1);
                this.player.gearBag[0].name = "狂霸爷们拽之剑";
                this.player.gearBag[0].type = 0;
                this.player.gearBag[0].quality = 3;
                this.player.gearBag[0].extraCount = 1;
                this.player.gearBag[0].description = "传说中拥有强大的力量和一个神秘的特质,说它神秘其实是因为   它其实是一顶帽子";
                for (int i = 0; i < 6; ++i) {
                    this.player.gearBag[0].baseStats[i] = 10000;
                }
                for (int i = 0; i < 1; ++i) {
                    this.player.gearBag[0].affixes[i] = 2;
                }
                for (int i = 0; i < 1; ++i) {
                    this.player.gearBag[0].attributePercents[i] = 1;
                }
            }
            out.writeByte(this.player.gearCount);
            // Each record holds type, quality and extraCount bytes, then 6 pairs of (baseStats,
            // attributePercents) shorts, then 3 affixes shorts. loadGame reads the same layout
            // into its gear arrays.
            for (int i = 0; i < this.player.gearCount; ++i) {
                out.writeByte((byte) this.player.gearBag[i].type);
                out.writeByte(this.player.gearBag[i].quality);
                out.writeByte(this.player.gearBag[i].extraCount);
                for (int j = 0; j < 6; ++j) {
                    out.writeShort(this.player.gearBag[i].baseStats[j]);
                    out.writeShort(this.player.gearBag[i].attributePercents[j]);
                }
                for (int j = 0; j < 3; ++j) {
                    out.writeShort(this.player.gearBag[i].affixes[j]);
                }
            }
            this.canvas.setLoadProgress(11);
            // Empty equipment slots are stored as -1
            for (int i = 0; i < this.player.equippedItems.length; ++i) {
                if (this.player.equippedItems[i] != null) {
                    out.writeByte((byte) this.player.equippedItems[i].type);
                    out.writeByte(this.player.equippedItems[i].quality);
                    out.writeByte(this.player.equippedItems[i].extraCount);
                    for (int j = 0; j < 6; ++j) {
                        out.writeShort(this.player.equippedItems[i].baseStats[j]);
                        out.writeShort(this.player.equippedItems[i].attributePercents[j]);
                    }
                    for (int j = 0; j < 3; ++j) {
                        out.writeShort(this.player.equippedItems[i].affixes[j]);
                    }
                    continue;
                }
                out.writeByte(-1);
            }
            this.canvas.setLoadProgress(14);
            // The length byte lets loadGame size the savedSkillLevels array from the stream.
            out.writeByte(this.skillBook.skillLevels.length);
            for (int i = 0; i < this.skillBook.skillLevels.length; i++) {
                out.writeByte(this.skillBook.skillLevels[i]);
            }
            // A skill version byte, then every Constants.values int.
            out.writeByte(Constants.version);
            for (int i = 0; i < Constants.values.length; i++) {
                out.writeInt(Constants.values[i]);
            }
            // Eight fixed-slot type bytes, with 0 for an empty slot.
            for (int i = 0; i < 8; i++) {
                out.writeByte(this.player.fixedSlots[i] != null ? this.player.fixedSlots[i].type : 0);
            }
            this.canvas.setLoadProgress(16);
            // The position again, y before x, which loadGame reads back in the same order after
            // the fixed slots.
            out.writeInt(this.player.stats[23]);
            out.writeInt(this.player.stats[22]);
            out.writeByte(this.player.taskCount);
            for (int i = 0; i < this.player.taskCount; i++) {
                // Each task writes its own data, which Quest.load must read back.
                this.player.tasks[i].save(out);
            }
            out.writeInt(this.quickItem1);
            out.writeInt(this.quickItem3);
            for (int i = 0; i < this.skillKeys.length; i++) {
                out.writeInt(this.skillKeys[i]);
            }
            this.canvas.setLoadProgress(18);
            if (!GameUtil.saveRecord(new StringBuffer().append("game").append(slot).toString(), gameBytes)) {
                throw new IOException("game" + slot);
            }
            out.close();
            gameBytes.close();
            mapBytes = new ByteArrayOutputStream();
            mapOut = new DataOutputStream(mapBytes);
            // The mapId record holds only the level index, which loadMapId reads.
            mapOut.writeByte(this.mapInfo.levelIndex);
            if (!GameUtil.saveRecord(new StringBuffer().append("mapId").append(slot).toString(), mapBytes)) {
                throw new IOException("mapId" + slot);
            }
            mapOut.close();
            mapBytes.close();

            ByteArrayOutputStream recordOut = new ByteArrayOutputStream();
            DataOutputStream recordData = new DataOutputStream(recordOut);
            // Play time accumulates on top of the slot the game was loaded from
            if (MainCanvas.lastRecordIndex == -1) {
                MainCanvas.slotTimes[slot] = System.currentTimeMillis() - MainCanvas.startTime;
            } else {
                // Example: a game loaded from a slot holding 3600000 ms and played 600000 ms more
                // saves 4200000.
                MainCanvas.slotTimes[slot] = MainCanvas.slotTimes[MainCanvas.lastRecordIndex]
                        + (System.currentTimeMillis() - MainCanvas.startTime);
            }
            recordData.writeLong(MainCanvas.slotTimes[slot]);
            // The slot's level is what drawStorageScreen shows.
            MainCanvas.slotLevels[slot] = this.player.stats[4];
            recordData.writeInt(this.player.stats[4]);
            if (!GameUtil.saveRecord(new StringBuffer().append("recordname").append(slot).toString(), recordOut)) {
                throw new IOException("recordname" + slot);
            }
            this.canvas.setLoadProgress(19);
            recordData.close();
            recordOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Progress completes and the loading flag clears even after a failure.
        this.canvas.setLoadProgress(20);
        MainCanvas.loading = false;
        if (GameUtil.soundOn) {
            MainCanvas.playMusic(MainCanvas.currentMusic);
        }
    }


    /**
     * Sets stage from the mapId record, which requests that level; a missing record leaves stage
     * unchanged.
     */
    public final void loadMapId(int id) {
        try {
            DataInputStream in;
            if ((in = GameUtil.readRecord(new StringBuffer().append("mapId").append(id).toString())) != null) {
                this.stage = in.readByte();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void loadGame(int id) {
        DataInputStream in;
        // Music stops, and the loading screen runs while the record is read.
        MainCanvas.loading = true;
        this.canvas.repaint();
        Engine.getInstance();
        Engine.stop();
        MainCanvas.loadTotal = 20;
        this.canvas.setLoadProgress(0);
        try {
            in = GameUtil.readRecord(new StringBuffer().append("game").append(id).toString());
            this.canvas.setLoadProgress(1);
            // A missing record loads nothing, but progress still completes.
            if (in != null) {
                Camera.viewX = in.readShort();
                Camera.viewY = in.readShort();
                // Exactly 28 stats, matching what saveGame writes for a 28-entry stats array.
                this.savedStats = new int[28];
                for (int i = 0; i < 28; i++) {
                	this.savedStats[i] = in.readInt();
                }
                this.canvas.setLoadProgress(2);
                Mid.gameCanvas.maleName = in.readUTF();
                Mid.gameCanvas.femaleName = in.readUTF();
                int imageCount = in.readShort();
                // Each table is emptied before it is refilled from the record, so the tables must
                // exist at this point.
                PlayerActor.firedTriggers.clear();
                this.canvas.setLoadProgress(3);
                for (int i = 0; i < imageCount; i++) {
                    String imgName = in.readUTF();
                    PlayerActor.firedTriggers.put(imgName, "");
                }
                this.canvas.setLoadProgress(6);
                int effectCount = in.readShort();
                PlayerActor.effectCache.clear();
                for (int i = 0; i < effectCount; i++) {
                    String s = in.readUTF();
                    PlayerActor.effectCache.put(s, "");
                }
                this.canvas.setLoadProgress(7);
                PlayerActor.layoutCache.clear();
                int layoutCount = in.readShort();
                for (int i = 0; i < layoutCount; i++) {
                    String s = in.readUTF();
                    PlayerActor.layoutCache.put(s, "");
                }
                this.canvas.setLoadProgress(9);
                int spriteKeyCount = in.readShort();
                PlayerActor.madeChoices.clear();
                for (int i = 0; i < spriteKeyCount; i++) {
                    String s = in.readUTF();
                    PlayerActor.madeChoices.put(s, "");
                }
                this.gameData.actionIndex = in.readInt();
                this.canvas.setLoadProgress(10);
                int itemCount;
                // A count of zero leaves itemIds null, which restoreSavedItems skips.
                if ((itemCount = in.readByte()) != 0) {
                	this.itemIds = new byte[itemCount];
                	this.itemCounts = new byte[itemCount];
                    for (int i = 0; i < this.itemIds.length; i++) {
                    	this.itemIds[i] = in.readByte();
                    }
                    for (int i = 0; i < this.itemCounts.length; i++) {
                    	this.itemCounts[i] = in.readByte();
                    }
                }
                // enemyCount is the number of gear records that follow.
                int enemyCount = in.readByte();
                this.canvas.setLoadProgress(12);
                if (enemyCount != 0) {
                	this.gearTypes = new byte[enemyCount];
                	this.gearQualities = new byte[enemyCount];
                	this.gearExtraCounts = new byte[enemyCount];
                    this.gearBaseStats = new short[enemyCount][6];
                    this.gearPercents = new short[enemyCount][6];
                    this.gearAffixes = new short[enemyCount][3];
                    for (int i = 0; i < this.gearTypes.length; i++) {
                    	this.gearTypes[i] = in.readByte();
                    	this.gearQualities[i] = in.readByte();
                    	this.gearExtraCounts[i] = in.readByte();

                        for (int k = 0; k < this.gearBaseStats[i].length; k++) {
                        	this.gearBaseStats[i][k] = in.readShort();
                        	this.gearPercents[i][k] = in.readShort();
                        }
                        for (int k = 0; k < this.gearAffixes[i].length; k++) {
                        	this.gearAffixes[i][k] = in.readShort();
                        }
                    }
                }
                this.canvas.setLoadProgress(15);
                // The equipment arrays are sized by the player's slot count, so a player must
                // exist.
                this.equippedTypes = new byte[this.player.equippedItems.length];
                this.equippedQualities = new byte[this.player.equippedItems.length];
                this.equippedExtraCounts = new byte[this.player.equippedItems.length];
                this.equippedBaseStats = new short[this.player.equippedItems.length][6];
                this.equippedPercents = new short[this.player.equippedItems.length][6];
                this.equippedAffixes = new short[this.player.equippedItems.length][3];
                for (int i = 0; i < this.player.equippedItems.length; i++) {
                	this.equippedTypes[i] = in.readByte();
                    // A type byte of -1 marks an empty slot with no further data.
                    if (this.equippedTypes[i] != -1) {
                    	this.equippedQualities[i] = in.readByte();
                    	this.equippedExtraCounts[i] = in.readByte();

                        for (int k = 0; k < 6; k++) {
                        	this.equippedBaseStats[i][k] = in.readShort();
                        	this.equippedPercents[i][k] = in.readShort();
                        }
                        for (int k = 0; k < 3; k++) {
                        	this.equippedAffixes[i][k] = in.readShort();
                        }
                    }
                }
                this.canvas.setLoadProgress(16);
                // The stored length sizes the skill level array.
                this.savedSkillLevels = new byte[in.readByte()];
                for (int i = 0; i < this.savedSkillLevels.length; i++) {
                	this.savedSkillLevels[i] = in.readByte();
                }
                this.saveVersion = in.readByte();
                for (int i = 0; i < Constants.values.length; i++) {
                    Constants.values[i] = in.readInt();
                }
                this.canvas.setLoadProgress(18);
                this.fixedSlotTypes = new byte[8];
                for (int i = 0; i < 8; i++) {
                	this.fixedSlotTypes[i] = in.readByte();
                }
                // The position is applied to the player at once, y then x.
                this.player.stats[23] = in.readInt();
                this.player.stats[22] = in.readInt();
                Quest[] tasks = new Quest[in.readByte()];
                for (int i = 0; i < tasks.length; i++) {
                    tasks[i] = new Quest(this);
                    tasks[i].load(in);
                }
                this.canvas.setLoadProgress(19);
                this.quickItem1 = in.readInt();
                this.quickItem3 = in.readInt();
                for (int i = 0; i < this.skillKeys.length; i++) {
                	this.skillKeys[i] = in.readInt();
                }
                // Tasks replace the player's list only after the whole record has been read.
                this.player.tasks = tasks;
                this.player.taskCount = tasks.length;

                in.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Progress completes and the loading flag clears even if reading failed.
        this.canvas.setLoadProgress(20);
        MainCanvas.loading = false;
    }


    private void updateSprites() {
        Monster.sortByDirection(this);
        for (int i = 0; i < this.spriteCount; ++i) {
            // Living sprites other than kind 0 update, then run their state logic.
            if (this.sprites[i] != null && this.sprites[i] != null
                    && !this.sprites[i].dying && this.sprites[i].kind != 0) {
                this.sprites[i].update();
                // A grounded sprite receives the player's position through copyPositionTo.
                if (this.sprites[i] != null && this.sprites[i].grounded && this.player != null) {
                    this.player.copyPositionTo(this.sprites[i]);
                }
                if (this.sprites[i] != null) {
                    this.sprites[i].updateByState();
                }
            }
        }
        // The player is updated last.
        if (this.player != null) {
            this.player.update();
            this.player.updateByState();
        }
    }


    public final void awardDrop(Monster monster) {
        if (monster == null) {
            return;
        }
        // A monster whose stats[4] is more than 4 below the player's gives nothing: 12 against 7
        // is a gap of 5, so the method returns.
        if (player.stats[4] - monster.stats[4] > 4) {
            return;
        }
        int[] stats;
        int statIndex;
        int current;
        int increase;
        // The gain is the monster's stats[5], doubled while flag 0 is set.
        if (unlockFlags[0]) {
            stats = player.stats;
            statIndex = 5;
            current = stats[statIndex];
            increase = monster.stats[5] * 2;
        } else {
            stats = player.stats;
            statIndex = 5;
            current = stats[statIndex];
            increase = monster.stats[5];
        }
        stats[statIndex] = current + increase;
        // levelUp runs at most once per kill.
        if (player.stats[5] >= player.stats[6]) {
            player.levelUp();
            showLevelUp = true;
        }
        int roll = GameUtil.randomInt(1, 100);
        // Gold is a random amount from stats[7] to stats[7] + 2. It is granted only when it is
        // positive and the second roll is over 10.
        monster.goldDrop = GameUtil.randomInt(monster.stats[7], monster.stats[7] + 2);
        int goldRoll = GameUtil.randomInt(0, 100);
        if (monster.goldDrop > 0 && goldRoll > 10) {
            FloatingText popup;
            // Money is capped at 99999999, with a different popup once the cap is reached.
            if (player.stats[7] < 99999999 && player.stats[7] + monster.goldDrop < 99999999) {
                player.stats[7] += monster.goldDrop;
                popup = new FloatingText(new StringBuffer().append("获得金钱").append(monster.goldDrop).toString(), 2000L, 2, 280,
                        0, -1, true, -1);
            } else {
                player.stats[7] = 99999999;
                popup = new FloatingText("金钱已到最大值", 2000L, 2, 280, 0, -1, true, -1);
            }
            addPopup(popup);
        }
        // Drop chance: the earlier roll must be at or below stats[10], which is doubled while flag
        // 3 is set, so 15 becomes 30 and a roll of 25 drops.
        int dropLimit = monster.stats[10];
        if (unlockFlags[3]) {
            dropLimit *= 2;
        }
        if (roll <= dropLimit) {
            Creature drop = null;
            // A further roll of 60 or more draws from pool 0; otherwise the draw is from the pool
            // in the monster's stats[9].
            if (GameUtil.randomInt(1, 100) >= 60) {
                Creature found;
                if ((found = ScriptManager.pickRandomItem(0)) != null) {
                    drop = new Creature(found, 1, this);
                }
            } else {
                Creature found;
                if ((found = ScriptManager.pickRandomItem(monster.stats[9])) != null) {
                    drop = new Creature(found, 1, this);
                }
            }
            FloatingText popup;
            // Stackable items need room for the stack and warn when 50 or less remains; gear needs
            // a free slot and warns when fewer than 5 remain.
            if (drop != null && drop.tier > 2) {
                if (player.countSpaceFor(drop.type, drop.stackCount) < 0) {
                    addPopup(new FloatingText("您的物品背包已满", 2000L, 2, 270, 0, -1, true, -65536));
                    return;
                }
                if (player.countSpaceFor(drop.type, drop.stackCount) <= 50) {
                    popup = new FloatingText(new StringBuffer().append("物品背包还有")
                            .append(player.countSpaceFor(drop.type, drop.stackCount)).append("空间").toString(), 2000L, 2, 270, 0, -1,
                            true, -65536);
                    addPopup(popup);
                }
            } else if (drop != null) {
                if (player.getFreeBagSlots() < 0) {
                    addPopup(new FloatingText("您的装备背包已满", 1000L, 2, 270, 0, -1, true, -65536));
                    return;
                }
                if (player.getFreeBagSlots() < 5) {
                    popup = new FloatingText(new StringBuffer().append("装备背包还有").append(player.getFreeBagSlots())
                            .append("空间").toString(), 2000L, 2, 270, 0, -1, true, -65536);
                    addPopup(popup);
                }
            }
            // The name prefix is built from affixes only after rollSpecialEffects, so this call
            // has to stay ahead of the loop below.
            if (drop != null) {
                drop.rollSpecialEffects();
                player.addItemToBag(drop);
                String prefix = "";
                // Every nonzero affixes entry from 0 to 2 adds its label in that order. With
                // all three set, the prefix holds all three labels.
                for (int bit = 0; bit < 3; bit++) {
                    if (drop.affixes[bit] != 0) {
                        StringBuffer sb;
                        String label;
                        switch (bit) {
                            case 0:
                                sb = new StringBuffer().append(prefix);
                                label = "富有的";
                                break;
                            case 1:
                                sb = new StringBuffer().append(prefix);
                                label = "老练的";
                                break;
                            case 2:
                                sb = new StringBuffer().append(prefix);
                                label = "幸运的";
                                break;
                            default:
                                continue;
                        }
                        prefix = sb.append(label).toString();
                    }
                }
                // The pickup popup is tinted with the colour for the item's extraCount.
                addPopup(new FloatingText(new StringBuffer().append("获得").append(prefix).append(drop.name).toString(), 2000L, 2, 290,
                        0, -1, true, MenuText.colors[drop.extraCount]));
            }
        }
    }


    // While auto battle is on, collects a touched pickup or activates a touched trigger.
    public final boolean tryAutoAction() {
        if (autoBattle) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null) {
                    // Kind 14 pickups count only until collected, while kind 25 save points fire
                    // whenever touched.
                    if (sprites[i].kind == 14 && !((ItemPickup) sprites[i]).collected && player.getCollisionRect().intersects(sprites[i].getCollisionRect())) {
                        ((ItemPickup) sprites[i]).grantReward();
                        return (true);
                    }
                    if (sprites[i].kind == 25 && player.getCollisionRect().intersects(sprites[i].getCollisionRect())) {
                        ((SavePoint) sprites[i]).trigger();
                        return (true);
                    }
                }
            }
        }
        return (false);
    }


    private void addPopup(FloatingText popup) {
        pendingNotices.addElement(popup);
    }


    private void removePopup(int index) {
        pendingNotices.removeElementAt(index);
    }


    public final void addNotice(FloatingText notice) {
        activeNotices.addElement(notice);
    }


    private void removeNotice(int index) {
        activeNotices.removeElementAt(index);
    }


    private Rect getViewRect() {
        // 340x420 is the 240x320 screen plus 50 px on every side.
        viewRect.set(Camera.viewX - 50, Camera.viewY - 50, 340, 420);
        return (viewRect);
    }


    public final boolean canActOn(BaseActor actor) {
        // An actor counts when its collision box meets the extended view; any exception counts as
        // outside.
        if (actor != null && actor.getCollisionRect() != null && getViewRect() != null) {
            try {
                if (!actor.getCollisionRect().intersects(getViewRect())) {
                    return (false);
                }
                return (true);
            } catch (Exception e) {
                return (false);
            }
        }
        return (false);
    }


    public final void goToNextState() {
        dir = 6;
    }


    public final void openShop(int shopId) {
        // Opens only from play. setState(1) runs before items is filled, and each entry is the
        // ScriptManager item for the matching id in the shop's list.
        if (state == 0) {
            currentPanel = null;
            setState(1);
            items = null;
            items = new Creature[ScriptManager.getShop(shopId).itemIds.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = ScriptManager.getItem(ScriptManager.getShop(shopId).itemIds[i]);
            }
        }
    }


    // Stores the scene objects' offsets for the current level and restarts the stage.
    private void resetGame() {
        MainCanvas.loading = true;
        MainCanvas.loadTotal = 20;
        canvas.setLoadProgress(0);
        canvas.refresh();
        // One position per scene object, indexed as in sceneObjects; kind 10 objects leave their
        // entry null.
        savedPositions[mapInfo.levelIndex] = new ActorPosition[ObjectList.sceneObjects.size()];
        for (int i = 0; i < ObjectList.sceneObjects.size(); i++) {
            BaseActor actor;
            if ((actor = (BaseActor) ObjectList.sceneObjects.elementAt(i)).kind != 10) {
                savedPositions[mapInfo.levelIndex][i] = new ActorPosition();
                savedPositions[mapInfo.levelIndex][i].x = actor.stats[22];
                savedPositions[mapInfo.levelIndex][i].y = actor.stats[23];
            }
        }
        // State -1 halts updateFrame while the stage is rebuilt.
        setState(-1);
        startStage();
        gameData.endTask();
    }


    // Draws text wrapped to maxWidth and returns the number of line breaks made.
    public static int drawWrappedText(Graphics graphics, String text, int maxWidth, int x, int y, int lineHeight) {
        int lines = 0;
        graphics.setFont(FontHolder.defaultFont);
        while (true) {
            int lineEnd;
            // measureLine returns 0 when the rest fits, or when its first character alone is too
            // wide; in both cases the rest is drawn whole.
            if ((lineEnd = measureLine(text, graphics.getFont(), maxWidth)) == 0) {
                graphics.drawString(text, x, y, 0);
                return lines;
            }
            int end;
            // A trailing newline or '|' is left off the drawn text.
            if (text.charAt(lineEnd - 1) != '\n' && text.charAt(lineEnd - 1) != '|') {
                end = lineEnd;
            } else {
                end = lineEnd - 1;
            }
            graphics.drawString(text.substring(0, end), x, y, 0);
            // Example: "ab\ncd" draws "ab", then "cd" one lineHeight lower, and returns 1.
            text = text.substring(lineEnd, text.length());
            y += lineHeight;
            lines++;
        }
    }


    // Returns where the first line ends, or 0 if the whole text fits.
    private static int measureLine(String text, Font font, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch;
            // A newline ends the line just after itself; otherwise the break falls at the first
            // character that pushes the width past maxWidth.
            if ((ch = text.charAt(i)) == '\n') {
                return (i + 1);
            }
            if ((width += font.charWidth(ch)) > maxWidth) {
                return (i);
            }
        }
        return (0);
    }


    public final void startTimer() {
        // Pauses updates and records when the pause began.
        suspended = true;
        startTime = System.currentTimeMillis();
    }


    // Adds the time passed since startTimer() to GameUtil.startTime.
    public final void stopTimer() {
        // Shifts GameUtil.startTime forward by the length of the pause, so a 5000 ms pause adds
        // 5000.
        suspended = false;
        GameUtil.startTime += System.currentTimeMillis() - startTime;
    }

    // 背包丢弃数量框，数量 dropCount 在 1 到该物品的 stackCount 之间
    private void drawDropCount(Graphics g) {
        // Same layout as the buy dialog, with both markers always shown.
        drawFrame(g, 60, 125, 120, 70);
        MainCanvas.textFont.drawText(g, "数量", 85, 155, 0);
        drawTitleBar(g, 125, 140, 20);
        dialogSkin.drawFrame(g, 0, GameUtil.currentTime(), 138, 142, 4, true);
        dialogSkin.drawFrame(g, 0, GameUtil.currentTime(), 132, 157, 7, true);
        drawText(g, 127, 143, (dropCount < 10 ? "0" : "") + dropCount, 0x03);
    }

    /**
     * Called after the equipment bag changes: the grid cursor moves back onto the last item, and
     * the tile list is rebuilt as rebuildVisibleTiles does.
     */
    private void updateEquipment(boolean allBagTiles) {
        // Example: cursor 7 with 7 pieces left moves to 6, and an empty bag puts it at 0.
        if (gearCursor >= player.gearCount) {
            gearCursor = player.gearCount > 0 ? player.gearCount - 1 : 0;
        }
        rebuildVisibleTiles(allBagTiles);
    }

    /**
     * 回主菜单时的第三步（在 clearStage、clearGameState 之后）：释放关卡对象
     */
    public final void releaseResources() {
        // Clears the level, then forgets the cutscene runner, the open dialogue and the QTE.
        clearLevel();
        this.sceneRunner = null;
        this.currentPanel = null;
        this.activeQte = null;
    }

    /**
     * Called by PlayerActor.refreshUi after a load or an equipment change. The HUD is drawn from
     * the player's fields on every frame, so there is nothing to rebuild.
     */
    public final void refreshHud() {
    }

    /**
     * Called by PlayerActor when the ultimate skill moves from action 28 to 29. Nothing in the
     * scene needs resetting.
     */
    public final void resetScene() {
    }
}
