package app.game;

import game.main.Mid;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏核心类，主画面元素全部控制
public final class GameCore implements Labels, FontHolder2, MenuText {
    public int stage = 1; // 当前关卡数
    public int baseDelay = 400;
    public int idleTicks = 0;
    public Vector pendingEvents;
    public Vector activeQueue;
    public Vector inventoryItems;
    public Button[] buttons;
    public int scrollOffset;
    public int scrollLimit;
    public boolean paused;
    public int duration;
    public int waitTime;
    public int state;
    public int frameCounter;
    public int selected = -1;
    public PageStack overlay;
    public PlayerActor player; // 主角
    public int frame = 0;
    public long lastInputTime = 0L;
    public int tickInterval = 1000;
    public Image barImage = null;
    public int counter;
    public MainCanvas canvas;
    public int savedLimitB = -1;
    public int pendingScreen = -1;
    public int activeScene = -1;
    public Cutscene cutscene;
    public long lastTick2 = 0L;
    public long enterTime = 0L;
    public boolean loaded;
    public Backdrop backdrop;
    public AnimData[] maps;
    public PathAnimator mapRunner;
    public long lastBeatTime = 0L;
    public ScriptManager gameData; // 数据管理
    public byte dir;
    public byte flashFrame = -1;
    public byte pendingKey = -1;
    public Spawner[] enemies;
    public ObjectList mapInfo;
    public Shop shop;
    public Actor2[] sprites;
    public Actor2[] equipment;
    public TimedSprite[] effectList;
    /**
     * Only the outer array is sized here, one entry per animation group. The inner arrays start as
     * null.
     */
    public Animation2[][] animations = new Animation2[Labels.animationGroups.length][];
    public boolean dirty;
    public boolean successFlag;
    public boolean failed;
    public boolean hitBottom;
    public int groundY = 0;
    public Image effectImage;
    public Image background;
    public Image[] numberImages;
    public Creature[] cardList;
    public boolean standing = false;
    public boolean turnAround = false;
    public int spriteCount = 0;
    public int tickCount = 0;
    public Dialog dialog;
    public static Animation boxSprite;
    public static Animation effectSprites;
    public static Animation iconSheet;
    public static Animation headSprites;
    public static Animation cardSprites;
    public static Animation buttonSkin;
    public static Animation fontSheet;
    public static FrameAnimator effectBatch;
    public static FrameAnimator dialogSkin;
    public boolean detailOpen;
    public final int[] panelOffsets;
    public Constants palette;
    public Rect rect;
    public static int maxSlots = 3;
    public boolean hudVisible;
    public int bagState;
    public int equipState;
    public int[] equipSlots;
    public byte borderStyle;
    public byte listCursor;
    public int columnCount;
    public int rowIndex;
    public int pageIndex;
    public int cooldown;
    public int scrollStep;
    // 任务列表可见区的首行与末行
    public int maxCount;
    public int column;
    public int moveBuffer;
    public int dashGauge;
    public int flashTimer;
    public Creature[] cards;
    public int cardIndex;
    public int cursorIndex;
    public int bonusTicks;
    public int barX;
    public int barY;
    public int barWidth;
    public int lastIndex;
    public int lastDamage;
    public int cameraX;
    public boolean showPanel;
    public int cameraY;
    public int lastTick;
    public int moveSpeed;
    public String message;
    public int cursor;
    public int confirmChoice;
    public int rageLevel;
    private int holdA;
    private int holdB;
    private int holdC;
    public int cursor2;
    public int currentPage;
    public int attackPower;
    public int attackSpeed;
    public int defense;
    public int attackSpeed2;
    public int lastVisible;
    public int critRate;
    public int menuSel;
    public int jumpCount;
    public int fallTimer;
    public int climbTimer;
    public int itemCursor;
    public int airTimer;
    public int unitEnd;
    public String[] bonusLabels;
    public String[] labels;
    public static int globalFrames = 0;
    public static boolean muted = false;
    public static int sessionTimer = 0;
    public static Scene nextScene;
    public static boolean[] unlockFlags = {false, false, false, false, false, false};
    public static int[] savedCounts = {0, 0, 0, 0, 0, 0};
    private int pendingCount;
    public String[][] pageTexts;
    public int pageCount;
    private Vector messageQueue;
    public MapNode currentPanel;
    public boolean autoFire;
    public long startTime;
    public long currentFrameTime;
    public static int sessionCount = 0;
    public int coinCount;
    public Creature[] itemBag;
    public int buyCount;
    public int dropMultiplier;
    public Actor2 swapTmp;
    public int[] savedStats; // 读档得到的主角属性
    public byte[] itemIds;
    public byte[] itemCounts;
    public byte[] enemyTypes;
    public byte[] enemyLevels;
    public byte[] enemyCounts;
    public short[][] enemyAttack;
    public short[][] enemyDefense;
    public short[][] enemyPos;
    public byte[] actorKinds; // 装备列表
    public byte[] actorLevels;
    public byte[] flags;
    public short[][] actorAttack; // 装备的属性
    public short[][] actorDefense;
    public short[][] actorPos;
    public byte[] extra;
    public byte[] flagBytes;
    public byte saveVersion;
    public long lastSaveTime;
    public boolean messageLock;

    public final void addText(String tag, int value) {
        // Tags match by substring, and "level:" is tested first, so a tag containing both sets
        // stage. Either match clears all overlay pages, and any other tag changes nothing. tag
        // must not be null.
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
        this.rect = new Rect(100, 100, 10, 10);
        this.hudVisible = false;
        this.bagState = -1;
        this.equipState = -1;
        this.equipSlots = new int[] {-1, -1, -1, -1};
        this.listCursor = 0;
        this.columnCount = 0;
        this.rowIndex = 0;
        this.pageIndex = 0;
        this.cooldown = 0;
        this.scrollStep = 0;
        this.maxCount = 0;
        this.column = 0;
        this.moveBuffer = 0;
        this.dashGauge = 0;
        this.flashTimer = 0;
        this.cards = new Creature[3];
        this.cardIndex = 0;
        this.cursorIndex = 0;
        this.bonusTicks = 0;
        this.barX = 0;
        this.barY = 5;
        this.barWidth = 0;
        this.lastIndex = 0;
        this.lastDamage = 0;
        this.cameraX = 0;
        this.showPanel = false;
        this.cameraY = 0;
        this.lastTick = 0;
        this.moveSpeed = 1;
        this.message = "";
        this.cursor = 5;
        this.confirmChoice = 0;
        this.rageLevel = 0;
        this.holdA = 0;
        this.holdB = 0;
        this.holdC = 0;
        this.cursor2 = 0;
        this.currentPage = 0;
        this.attackPower = 0;
        this.attackSpeed = 4;
        this.defense = 0;
        this.attackSpeed2 = 0;
        this.lastVisible = 0;
        this.critRate = 0;
        this.menuSel = 0;
        this.jumpCount = 0;
        this.fallTimer = 0;
        this.climbTimer = 0;
        this.itemCursor = 0;
        this.airTimer = 0;
        this.unitEnd = 0;
        this.bonusLabels = new String[] {
                "双倍经验", "购买金钱",
                "购买技能点", "提高掉落倍率"
        };
        this.labels = new String[] {
                "开通双倍经验！", "即刻获得金钱99999！", "即刻获得技能点5点！", "提高装备的掉率！",
                "即刻激活正式剧情只需2元！", "主角立刻满状态原地复活！"
        };
        this.messageQueue = new Vector();
        this.autoFire = false;
        this.startTime = 0L;
        this.currentFrameTime = 0L;
        this.coinCount = 0;
        this.itemBag = new Creature[0];
        this.buyCount = 1;
        this.dropMultiplier = 1;
        this.enemyTypes = null;
        this.enemyLevels = null;
        this.enemyCounts = null;
        this.enemyAttack = (short[][]) null;
        this.enemyDefense = (short[][]) null;
        this.enemyPos = (short[][]) null;
        this.flagBytes = new byte[8];
        this.saveVersion = 0;
        // canvas must be set before loadImages, which reports load progress through it.
        this.canvas = canvas;
        this.gameData = new ScriptManager(this);
        this.overlay = new PageStack(this);
        loadImages();
    }

    private void resetLists() {
        this.pendingEvents = new Vector();
        // pendingEvents is always replaced, but once created, activeQueue and inventoryItems
        // survive stage resets.
        this.activeQueue = this.activeQueue == null ? new Vector() : this.activeQueue;
        this.inventoryItems = this.inventoryItems == null ? new Vector() : this.inventoryItems;
        // The sprite array holds baseDelay slots, 400 unless changed.
        this.sprites = new Actor2[baseDelay];
        this.spriteCount = 0;
        this.canvas.setLoadProgress(1);
        this.canvas.setLoadProgress(8);
        this.canvas.setLoadProgress(10);
        this.canvas.setLoadProgress(13);
        this.canvas.setLoadProgress(14);
    }

    private void loadImages() {
        if (this.barImage == null) {
            this.barImage = ResourceCache.getImage("weapon_icon_3.png");
        }
        this.numberImages = new Image[3];
        for (int i = 0; i < this.numberImages.length; ++i) {
            // Loads n1.png through n3.png.
            this.numberImages[i] = ResourceCache.getImage("n" + (i + 1) + ".png");
        }
        if (this.background == null) {
            this.background = ResourceCache.getImage("back.png");
        }
        // These sheets are static, shared by every GameCore, and loaded only when null. They
        // persist across stages until clearStage.
        if (effectSprites == null) {
            effectSprites = ResourceCache.getScript("effect");
        }
        if (headSprites == null) {
            headSprites = ResourceCache.loadScript("head");
        }
        if (iconSheet == null) {
            iconSheet = ResourceCache.loadScript("ui");
        }
        if (fontSheet == null) {
            fontSheet = ResourceCache.loadScript("weapon_icon_4");
        }
        if (buttonSkin == null) {
            buttonSkin = ResourceCache.loadScript("weapon_icon_2");
        }
        this.canvas.setLoadProgress(11);
        if (boxSprite == null) {
            boxSprite = ResourceCache.loadScript("box");
        }
        // effectBatch and dialogSkin wrap effectSprites and iconSheet, so those two must be loaded
        // first.
        if (effectBatch == null) {
            effectBatch = new FrameAnimator(effectSprites);
        }
        if (dialogSkin == null) {
            dialogSkin = new FrameAnimator(iconSheet);
        }
        if (cardSprites == null) {
            cardSprites = ResourceCache.getScript("weapon_icon");
        }
        this.canvas.setLoadProgress(12);
        this.effectList = new TimedSprite[3];
    }

    /**
     * 释放界面图片和缓存数据
     */
    public final void clearStage() {
        // Nulling the static sheets makes the next loadImages load them again through
        // ResourceCache.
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
        ResourceCache.clearCache();
        if (gameData != null) {
            gameData.clearCaches();
        }
    }

    /**
     * 重置关卡
     */
    public final void startStage() {
        // With enterTime at 0 the level-name banner in paint stays hidden, because it shows only
        // within 2000 ms of enterTime.
        enterTime = 0L;
        // The old level is cleared before resetLists allocates the new sprite array.
        // initPlayerState must run before followCamera, which takes the player.
        clearLevel();
        this.frameCounter = 0;
        this.resetLists();
        this.mapRunner = null;
        this.messageQueue = new Vector();
        this.lastBeatTime = 0L;
        ScriptManager.lastStageId = -1;
        this.initPlayerState();
        this.canvas.setLoadProgress(15);
        this.canvas.refresh();
        mapInfo = new ObjectList(this, stage);
        this.applyLimits();
        this.followCamera(this.player, true);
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
        if (this.maps != null) {
            for (int i = 0; i < this.maps.length; ++i) {
                if ((this.maps[i]) == null) continue;
                this.maps[i].clear();
                this.maps[i] = null;
            }
            this.maps = null;
        }
        if (this.sprites != null) {
            // Each slot is nulled before the array itself is dropped.
            for (int i = 0; i < this.sprites.length; this.sprites[i++] = null) {}
            this.sprites = null;
        }
        if (Monster.registry != null) {
            Monster.registry.removeAllElements();
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; this.enemies[i++] = null) {}
            this.enemies = null;
        }
        this.swapTmp = null;
        ResourceCache.clearCache();
    }

    /**
     * 把读档数据放回背包和装备栏，然后释放这些数据
     */
    public final void restoreSavedItems() {
        // Each saved id becomes itemCounts[i] separate items of count 1, so itemCounts must be at
        // least as long as itemIds.
        if (this.itemIds != null) {
            for (int i = 0; i < this.itemIds.length; ++i) {
                for (int j = 0; j < this.itemCounts[i]; ++j) {
                    player.addItemToBag(new Creature(ScriptManager.getItem(itemIds[i]), 1, this));
                }
            }
        }
        // The enemy arrays run in parallel, indexed by position in enemyTypes, and each entry
        // becomes one item added to the bag. enemyDefense[i] must be at least as long as
        // enemyAttack[i], whose length drives the copy.
        if (this.enemyTypes != null) {
            for (int i = 0; i < this.enemyTypes.length; ++i) {
                Creature item = new Creature(ScriptManager.getItem(enemyTypes[i]), 1, this);
                item.tagIndex = this.enemyLevels[i];
                item.extraCount = this.enemyCounts[i];
                for (int j = 0; j < this.enemyAttack[i].length; ++j) {
                    item.baseStats[j] = this.enemyAttack[i][j];
                    item.attributePercents[j] = this.enemyDefense[i][j];
                }
                for (int j = 0; j < this.enemyPos[i].length; ++j) {
                    item.buffTimers[j] = this.enemyPos[i][j];
                }
                player.addItemToBag(item);
            }
        }
        // actorKinds has one entry per equipment slot. A value of -1 marks an empty slot, which is
        // skipped.
        if (this.actorKinds != null) {
            for (int i = 0; i < this.actorKinds.length; ++i) {
                if (this.actorKinds[i] == -1) continue;
                Creature data = new Creature(ScriptManager.getItem(actorKinds[i]), 1, this);
                data.tagIndex = this.actorLevels[i];
                data.extraCount = this.flags[i];
                for (int j = 0; j < this.actorAttack[i].length; ++j) {
                    data.baseStats[j] = this.actorAttack[i][j];
                    data.attributePercents[j] = this.actorDefense[i][j];
                }
                for (int j = 0; j < this.actorPos[i].length; ++j) {
                    data.buffTimers[j] = actorPos[i][j];
                }
                this.player.equipItem(data);
            }
        }
        // flagBytes is always read as 8 entries, and a 0 entry counts as empty. The null check
        // sits inside the loop, so a call made after the array is dropped below adds nothing.
        for (int i = 0; i < 8; ++i) {
            if (this.flagBytes == null || this.flagBytes[i] == 0) continue;
            this.player.addItemToBag(new Creature(ScriptManager.getItem(flagBytes[i]), 1, this));
        }
        this.palette = new Constants(this);
        if (this.extra != null) {
            this.palette.extraBytes = this.extra;
        }
        // The version is handed to Constants and cleared here, and every save buffer is dropped
        // below, so a second call adds no items again.
        Constants.saveVersion = this.saveVersion;
        this.saveVersion = 0;
        this.extra = null;
        this.itemIds = null;
        this.itemCounts = null;
        this.enemyTypes = null;
        this.enemyLevels = null;
        this.enemyCounts = null;
        this.enemyAttack = (short[][]) null;
        this.enemyDefense = (short[][]) null;
        this.enemyPos = (short[][]) null;
        this.actorKinds = null;
        this.actorLevels = null;
        this.flags = null;
        this.actorAttack = (short[][]) null;
        this.actorDefense = (short[][]) null;
        this.actorPos = (short[][]) null;
        this.flagBytes = null;
    }

    /**
     * This runs only while savedStats is null. A limit of 0 or below falls back to 100, so
     * pendingScreen 0 gives stats[23] = 100. Both sources are then reset to -1, so each value
     * applies once.
     */
    private void applyLimits() {
        if (this.savedStats == null) {
            this.player.stats[22] = savedLimitB <= 0 ? 100 : savedLimitB;
            this.player.stats[23] = this.pendingScreen <= 0 ? 100 : this.pendingScreen;
            this.pendingScreen = -1;
            this.savedLimitB = -1;
        }
    }

    public final void initPlayerState() {
        // The player object is kept across stages and is created only the first time.
        if (this.player == null) {
            this.player = new PlayerActor(this);
        }
        this.player.setMode(this.frameCounter);
        this.player.uiDirty = true;
        // Loaded stats are copied once and then dropped. savedStats must not be longer than
        // player.stats.
        if (savedStats != null) {
            for (int i = 0; i < savedStats.length; i++) {
                this.player.stats[i] = savedStats[i];
            }
            this.savedStats = null;
        }
        if (this.player.mode == 1) {
            this.player.setState((byte) 41);
        } else {
            this.player.setState(1, -1);
        }
        // From startStage this runs right after resetLists, so the player goes into a freshly
        // emptied sprite array.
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
                // stage is set to -1 before saveProgress runs.
                this.stage = -1;
                this.saveProgress();
                break;
            }
            case 1: {
                this.jumpCount = 0;
                this.itemCursor = 0;
                this.menuSel = 0;
                this.detailOpen = true;
                this.rebuildVisibleTiles(true);
                this.setSubState2(0);
                break;
            }
            case 2: {
                // Entering state 2 empties every card slot.
                for (int i = 0; i < this.cards.length; this.cards[i++] = null) {}
                this.rebuildVisibleTiles(false);
                break;
            }
            case 3: {
                MainCanvas.clearKeys();
                break;
            }
            case 4: {
                // globalFrames is reset before loadSave runs.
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
        // A pending nextScene takes over the whole frame. No game screen, overlay, list or banner
        // is drawn.
        if (GameCore.nextScene != null) {
            GameCore.nextScene.paint(graphics);
            return;
        }
        switch (this.state) {
            case 6: {
                this.drawGameWorld(graphics);
                break;
            }
            case 0: {
                this.drawScene(graphics);
                if (this.player != null && this.player.actionFrames != 0) {
                    this.drawCounter(graphics);
                }
                break;
            }
            case 1: {
                this.drawGameWorld(graphics);
                this.paintScreen2(graphics);
                break;
            }
            case 2: {
                this.drawScene(graphics);
                this.paintSubMenu(graphics);
                break;
            }
            case 3: {
                this.drawScene(graphics);
                this.drawStorageScreen(graphics, lastTick, 0);
                break;
            }
            case 4: {
                this.drawPaymentDialog(graphics);
                break;
            }
        }
        // Pages are drawn only on frames where counter % 10 is 1, and overlays only where it is 2,
        // so the two never share a frame.
        if (counter % 10 == 1) {
            overlay.paintPages(graphics);
        }
        if (counter % 10 == 2) {
            overlay.paintOverlays(graphics);
        }
        if (buttons != null) {
            // The failure screen fills the whole 240x320 display. Anchors 36 and 40 are
            // BOTTOM|LEFT and BOTTOM|RIGHT, which puts the two choices in the bottom corners.
            if (this.failed) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("原地复活", 0, 320, 36);
                graphics.drawString("回主菜单", 240, 320, 40);
                // columnCount flips between 0 and 1 on every painted frame while failed is set.
                this.columnCount = this.columnCount == 0 ? 1 : 0;
            }
            this.drawItemList(graphics);
        }
        // 进入关卡后两秒内显示关卡名
        if (GameUtil.currentTime() - this.enterTime <= 2000L) {
            // mapInfo must be set whenever enterTime lies within the last two seconds.
            MainCanvas.textStyle.drawString(graphics, Labels.messages[this.mapInfo.levelIndex], 120 - Labels.messages[this.mapInfo.levelIndex].length() * MainCanvas.textStyle.charStyles / 17, 50, 17);
        }
    }

    private void paintSubMenu(Graphics graphics) {
        graphics.setFont(FontHolder2.smallFont);
        MainCanvas.softKeys.drawString(graphics, MenuText.confirmLabels[0], 0, 320, 0);
        // The right soft key starts at 240 minus its length times charStyles, so its text ends at
        // the right edge of the screen.
        MainCanvas.softKeys.drawString(graphics, MenuText.confirmLabels[1], 240 - MainCanvas.textStyle.charStyles * MenuText.confirmLabels[1].length(), 320, 0);
        switch (this.borderStyle) {
            case 0:
                this.drawStatusPanel(graphics);
                break;
            case 1:
                this.paintSubScreen(graphics);
                break;
            case 2:
                this.paintStatusScreen(graphics);
                break;
            case 3:
                this.drawState(graphics);
                break;
            case 4:
                this.paintItemList2(graphics);
                break;
            case 5:
                this.paintCardScreen(graphics);
                break;
            case 6:
                this.paintScreen(graphics);
                break;
        }
    }

    private void paintItemList2(Graphics graphics) {
        drawPanel(graphics, 30, 57, 180, 220, this.borderStyle);
        MainCanvas.textStyle.drawString(graphics, MenuText.taskLabels[0] + player.taskCount + "个", 45, 114, 0);
        drawRaisedPanel(graphics, 38, 198, 165, 61);
        for (int i = 0; i < 3; ++i) {
            drawRaisedPanel(graphics, 45, 118 + i * 25, 149, 23);
        }
        // 让光标所在行留在三行可见区内
        if (this.listCursor < 3 && this.listCursor < this.maxCount || this.column == 0) {
            this.column = (this.maxCount = this.column = 0) + 2;
        } else if (this.listCursor < this.maxCount) {
            this.column = (this.maxCount = this.listCursor) + 2;
        } else if (this.listCursor > this.column) {
            this.maxCount = (this.column = this.listCursor) - 2;
        }
        // j walks the visible rows. Rows past taskCount are skipped, and the loop stops after the
        // last visible row.
        for (int i = 0, j = this.maxCount; i < 3; ++i, ++j) {
            if (j < player.taskCount) {
                // The selected row is red only while detailOpen is set. The colour goes back to
                // white after every row.
                if (this.listCursor == j && this.detailOpen) {
                    MainCanvas.textStyle.setColor(-65536);
                }
                MainCanvas.textStyle.drawString(graphics, player.tasks[j].label, 50, 136 + i * 25, 0);
                MainCanvas.textStyle.setColor(-1);
            }
            if (j == this.column) {
                break;
            }
        }
        Object taskInfo = null;
        graphics.setColor(0xFF0000);
        // listCursor must index an existing entry of player.tasks.
        if (player.tasks[this.listCursor].description != null) {
            this.drawWrappedText(graphics, TextUtils.wrapTextSimple(
                    player.tasks[this.listCursor].description, 160), 40, 198, 165, 61);
        }
    }

    // 人物详情大画面
    private void drawStatusPanel(Graphics graphics) {
        drawPanel(graphics, 30, 57, 180, 220, this.borderStyle);
        drawRaisedPanel(graphics, 37, 80, 165, 23);
        drawLitFrame(graphics, 101, 109, 100, 70);
        drawLitFrame(graphics, 101, 180, 100, 80);
        drawLitFrame(graphics, 38, 180, 55, 80);
        for (int i = 0; i < 4; ++i) {
            drawDimFrame(graphics, 103, 183 + i * 19, 50, 16);
            GameCore.iconSheet.drawFrame(graphics, 40 + i, 105, 184 + i * 19, 0);
        }
        player.animator.draw(graphics, 30, GameUtil.currentTime(), 68, 167, true);

        GameCore.iconSheet.drawFrame(graphics, 35, 103, 111, 0);
        drawText(graphics, 130, 114, player.stats[0] + "", 3);
        GameCore.iconSheet.drawFrame(graphics, 36, 103, 134, 0);
        drawText(graphics, 130, 136, player.stats[2] + "", 3);
        GameCore.iconSheet.drawFrame(graphics, 37, 103, 158, 0);
        drawText(graphics, 130, 159, player.stats[5] + "", 3);
        graphics.drawString(Mid.gameCanvas.inputBuffer, 48, 190, 0);
        GameCore.iconSheet.drawFrame(graphics, 38, 51, 182, 0);
        GameCore.iconSheet.drawFrame(graphics, 39, 51, 202, 0);
        drawText(graphics, 55, 216, "" + player.stats[4], 3);
        GameCore.iconSheet.drawFrame(graphics, 44, 51, 230, 0);
        // This centres the number on x = 55 at 7 pixels per digit, so "123" starts at 48.
        drawText(graphics, 55 - (("" + player.stats[7]).length() - 1) * 7 / 2, 243, "" + player.stats[7], 3);
        drawText(graphics, 120, 185, "" + (player.stats[13] + Constants.statBonus[0]), 3);
        drawText(graphics, 160, 185, "+" + player.bonusAttack, 3);
        drawText(graphics, 120, 204, "" + (player.stats[16] + Constants.statBonus[2]), 3);
        drawText(graphics, 160, 204, "+" + player.bonusMagic, 3);
        drawText(graphics, 120, 223, "" + (player.stats[25] + Constants.statBonus[1]), 3);
        // Defense and speed bonuses are shown as "+" with their absolute value, so a negative
        // bonus also reads as positive.
        drawText(graphics, 160, 223, "+" + Math.abs(player.bonusDefense), 3);
        drawText(graphics, 120, 242, "" + (player.stats[26] + Constants.statBonus[3]), 3);
        drawText(graphics, 160, 242, "+" + Math.abs(player.bonusSpeed), 3);

        // Each bar is drawn in two passes over one strip image. First a full-width band 7 pixels
        // high is clipped, and the image is drawn shifted up so a background row shows through.
        // Then a width proportional to the value is clipped and a fill row is drawn. With the
        // image at y = 154 and the clip at y = 171, image rows 17 to 23 appear.
        graphics.setClip(128, 171, barImage.getWidth(), 7);
        graphics.drawImage(barImage, 128, 154, 0);
        // setClip replaces the clip rather than narrowing it, so each band resets to the full
        // 240x320 screen before setting its own area.
        graphics.setClip(0, 0, 240, 320);
        // The fill width is value times image width divided by the maximum. Multiplying first
        // keeps integer division from rounding small values down to zero: 30 of 60 on a 100-pixel
        // image gives 50. The maximum must not be zero.
        graphics.setClip(128, 172, player.stats[5] * barImage.getWidth() / player.stats[6], 5);
        graphics.drawImage(barImage, 128, 160, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(128, 125, barImage.getWidth(), 7);
        graphics.drawImage(barImage, 128, 108, 0);
        graphics.setClip(0, 0, 240, 320);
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
}
