package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test-only builder for the game's data layouts (sprite sheet, level map, scene, script.js) and a
 * game on a level made here. Files go to target/test-classes/x/ under names the shipped data does
 * not use (LEVEL_17.scene, level97.map, tileSet97_16X16.mua, wt_*.png); sheets with fixed names
 * (master, effect, ...) are only put into ResourceCache, never written, so the shipped ones stay;
 * the test script.js exists only while loadScript reads it.
 */
final class Fixture {
    static final int LEVEL = 17, MAP = 97, COLS = 60, ROWS = 60, TILE = 16;
    /** Tile (col,row) shows colour (col+row)%4: a wrong ring column (17 apart) or row (22 apart) shows another colour. */
    static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            body.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writes to a byte array do not fail, so only body's own exceptions reach here.
            throw new RuntimeException(e);
        }
    }

    static File dir() {
        try {
            // The x folder beside the compiled test classes; mkdirs leaves an existing folder as
            // it is.
            File dir = new File(new File(Fixture.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "x");
            dir.mkdirs();
            return dir;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void file(String name, byte[] data) {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(new File(dir(), name))) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A PNG of n 16x16 squares side by side in the given colours. */
    static void png(String name, int[] colours) {
        // TILE * n wide and one tile high, square i filled with colours[i].
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(TILE * colours.length, TILE, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < colours.length; i++)
            for (int x = 0; x < TILE; x++)
                for (int y = 0; y < TILE; y++)
                    image.setRGB(i * TILE + x, y, colours[i]);
        try {
            javax.imageio.ImageIO.write(image, "png", new File(dir(), name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A sheet (the layout in Animation.java's header) over one image: frames {sx,sy,w,h,ox,oy}, optional hit and
     * body boxes per frame, seqCount sequences each showing frame (seq % frames) for 100 ms.
     */
    static byte[] sheet(final String image, final short[][] frames, final short[][] hitBoxes, final int seqCount) {
        return bytes(new Body() {
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(0);
                out.writeByte(1);
                out.writeUTF(image);
                out.writeShort(frames.length);
                for (short[] f : frames) {
                    out.writeByte(0);
                    for (short v : f)
                        out.writeShort(v);
                }
                // Flag 1 is followed by each box of hitBoxes in order, one per frame.
                out.writeByte(hitBoxes == null ? 0 : 1);
                if (hitBoxes != null)
                    for (short[] b : hitBoxes)
                        for (short v : b)
                            out.writeShort(v);
                out.writeShort(seqCount);
                for (int s = 0; s < seqCount; s++) {
                    out.writeByte(0);
                    out.writeByte(1);
                    // Sequence s shows frame s % frames, so on 4 frames sequence 6 shows frame 2.
                    out.writeShort(s % frames.length);
                    out.writeShort(100);
                }
            }
        });
    }

    /** level97.map: 60x60 byte cells of 16 px, one layer on tile set 97, all cells passable. */
    static byte[] map() {
        return bytes(new Body() {
            public void write(DataOutputStream out) throws IOException {
                out.writeBoolean(true);
                out.writeShort(COLS);
                out.writeShort(ROWS);
                out.writeByte(TILE);
                out.writeByte(TILE);
                out.writeByte(1);
                out.writeByte(MAP);
                for (int row = 0; row < ROWS; row++)
                    for (int col = 0; col < COLS; col++)
                        out.writeByte(1 + (col + row) % 4);
                // Half a byte per cell rounded up: 3600 cells give 1800 zero bytes, which leave
                // every cell passable.
                out.write(new byte[(COLS * ROWS + 1) / 2]);
            }
        });
    }

    /** LEVEL_17.scene on map 97 (1x1), one actor per type at (x, y), 25 zero extra shorts each, and one cutscene moving actor 0 (an empty list gets a decoration, type 39, for the track). */
    static byte[] scene(final int[] types, final int x, final int y) {
        // The cutscene moves actor 0, so an empty list still needs an actor for its track.
        if (types.length == 0)
            return scene(new int[] {39}, x, y);
        return bytes(new Body() {
            public void write(DataOutputStream out) throws IOException {
                out.writeInt(0);
                out.writeByte(MAP);
                out.writeUTF("test");
                out.writeByte(1);
                out.writeByte(1);
                out.writeShort(types.length);
                for (int type : types) {
                    out.writeByte(0);
                    out.writeShort(type);
                    out.writeByte(0);
                    out.writeByte(0);
                    // The count of extra shorts, matching the 25 written below.
                    out.writeByte(25);
                    out.writeShort(x);
                    out.writeShort(y);
                    // View box -8,-8,8,8 around the position.
                    for (int i = 0; i < 4; i++)
                        out.writeShort(i < 2 ? -8 : 8);
                    // Collision box, the same 16x16 square.
                    for (int i = 0; i < 4; i++)
                        out.writeShort(i < 2 ? -8 : 8);
                    for (int i = 0; i < 25; i++)
                        out.writeShort(0);
                }
                // one cutscene of 10 ticks: a track for actor 0 with keyframes at ticks 0 and 5
                out.writeByte(1);
                out.writeByte(0);
                out.writeShort(10);
                out.writeByte(1);
                out.writeShort(0);
                out.writeByte(2);
                for (int k = 0; k < 2; k++) {
                    // Keyframe k at tick 5k and x + 10k: ticks 0 and 5, x and x + 10.
                    out.writeShort(5 * k);
                    out.writeByte(k);
                    out.writeShort(-1);
                    out.writeShort(x + 10 * k);
                    out.writeShort(y);
                    out.writeByte(k);
                    out.writeShort(-1);
                }
            }
        });
    }

    /** Writes the map, the tile set and the scene with the given actor types. */
    static void level(int[] types, int x, int y) {
        png("wt_tiles.png", COLOURS);
        // One frame per 16 px square of the PNG, no sequences.
        file("tileSet" + MAP + "_16X16.mua", sheet("wt_tiles.png", new short[][] {
            {0, 0, 16, 16, 0, 0}, {16, 0, 16, 16, 0, 0}, {32, 0, 16, 16, 0, 0}, {48, 0, 16, 16, 0, 0}}, null, 0));
        file("level" + MAP + ".map", map());
        file("LEVEL_" + LEVEL + ".scene", scene(types, x, y));
    }

    /** A one-colour image put into ResourceCache under name (kept until the cache is cleared). */
    static Image cachedImage(String name, int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, w, h);
        // Put in at imageCount, so it stays until the next clearCache.
        ResourceCache.images[ResourceCache.imageCount] = image;
        ResourceCache.imageNames[ResourceCache.imageCount++] = name;
        return image;
    }

    /**
     * A character sheet: 4 frames of 24x32 anchored bottom-centre, each with a hit box reaching 20 px
     * in front (right) of the anchor, and 41 sequences.
     */
    static Animation characterSheet() {
        cachedImage("wt_char.png", 24, 32);
        // Offset -12,-32 anchors the 24x32 frame at its bottom centre.
        short[] frame = {0, 0, 24, 32, -12, -32};
        // 32 wide from 12 px left of the anchor, so it reaches 20 px in front.
        short[] hit = {-12, -32, 32, 32};
        try {
            return new Animation(sheet("wt_char.png", new short[][] {frame, frame, frame, frame},
                    new short[][] {hit, hit, hit, hit}, 41), 0, -1, false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The clock before any test moved it; null means there is nothing to put back.
     */
    private static Long startTime;

    /**
     * Puts back the shared state a test on this fixture changed: the game's static sheets, caches
     * and script tables (through the game's own clearStage), the player's saved sets, the keys, the
     * game clock and the random generators.
     */
    static void reset() throws Exception {
        // Only when a game was built; clearStage empties the game's static tables.
        if (ScriptManager.game != null)
            ScriptManager.game.clearStage();
        if (PlayerActor.effectCache != null) {
            PlayerActor.firedTriggers.clear();
            PlayerActor.madeChoices.clear();
            PlayerActor.effectCache.clear();
            PlayerActor.layoutCache.clear();
        }
        MainCanvas.clearKeys();
        // Undoes the 50 ms steps frame() took off the start time.
        if (startTime != null)
            GameUtil.startTime = startTime;
        startTime = null;
        restoreRandom();
    }

    static void cacheSheet(String name, Animation sheet) {
        ResourceCache.sheets[ResourceCache.sheetCount] = sheet;
        ResourceCache.sheetNames[ResourceCache.sheetCount++] = name;
    }

    /**
     * A game on LEVEL_17 with the given actor types at (x, y), started as the canvas starts a new
     * game (startStage, then restoreSavedItems) and one frame run. The player (built first, on the
     * test character sheet put in as "master") stands at (100, 100).
     */
    static GameCore game(int[] types, int x, int y) throws IOException {
        java.io.PrintStream out = System.out;
        System.setOut(QUIET); // the game logs every file it loads
        try {
            return quietGame(types, x, y);
        } finally {
            System.setOut(out);
        }
    }

    static final java.io.PrintStream QUIET = new java.io.PrintStream(new java.io.OutputStream() {
        public void write(int b) {
        }
    });

    private static GameCore quietGame(int[] types, int x, int y) throws IOException {
        Play play = new Play();
        // Only the first value is kept, so reset returns to the real start, not one already moved.
        if (startTime == null)
            startTime = GameUtil.startTime;
        // The fonts are made once and kept across tests.
        if (MainCanvas.textFont == null)
            MainCanvas.textFont = BitmapFont.parse(BitmapFontTest.fontFile("A"));
        if (MainCanvas.uiFont == null)
            MainCanvas.uiFont = BitmapFont.parse(BitmapFontTest.fontFile("A"));
        level(types, x, y);
        // Must come before characterSheet, which adds its image to the cache.
        ResourceCache.clearCache();
        Animation character = characterSheet();
        cacheSheet("master", character);
        GameCore game = new GameCore(play.canvas);
        play.canvas.gameCore = game;
        // Only empty static sheets are filled, so sheets a test set itself stay.
        if (GameCore.effectSprites == null) GameCore.effectSprites = character;
        if (GameCore.iconSheet == null) GameCore.iconSheet = character;
        if (GameCore.fontSheet == null) GameCore.fontSheet = character;
        if (GameCore.buttonSkin == null) GameCore.buttonSkin = character;
        if (GameCore.cardSprites == null) GameCore.cardSprites = character;
        if (GameCore.headSprites == null) GameCore.headSprites = character;
        if (GameCore.boxSprite == null) GameCore.boxSprite = character;
        GameCore.effectBatch = new FrameAnimator(GameCore.effectSprites);
        GameCore.dialogSkin = new FrameAnimator(GameCore.iconSheet);
        // Built before startStage, as the canvas does for a new game.
        game.player = new PlayerActor(game);
        // the player's saved sets (collected chests, triggers, choices) start empty
        PlayerActor.firedTriggers.clear();
        PlayerActor.madeChoices.clear();
        PlayerActor.effectCache.clear();
        PlayerActor.layoutCache.clear();
        game.stage = LEVEL;
        game.startStage();
        game.restoreSavedItems();
        game.updateFrame();
        return game;
    }

    /**
     * Must match the ids and rewards written in script().
     */
    static final int QUEST = 7, QUEST_EXP = 30, QUEST_GOLD = 40, QUEST_MONSTER = 50;

    /**
     * script.js layout (ScriptManager.loadScript): strings 格斯/艾米; dialogue node 5 "女主角，跟上主角。";
     * task 1 = dialogue 5 then accept quest 7; task 2 = check quest 7 (step 0) then ends (steps 1-3);
     * task 3 = a three-way choice; item 0 (tier 3, exp 0); quest 7 (kill one of monster type 50,
     * reward 30 exp, 40 gold, item 0); no shops.
     */
    static byte[] script() {
        return bytes(new Body() {
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(2);
                out.writeUTF("格斯");
                out.writeUTF("艾米");
                out.writeByte(1);
                out.writeByte(5);
                out.writeByte(1);
                out.writeShort(0);
                out.writeShort(-1);
                out.writeUTF("女主角，跟上主角。");
                // Three tasks follow, each written as id then step count.
                out.writeShort(3);
                out.writeShort(1);
                out.writeShort(1);
                // Action pairs: (1, 5) plays dialogue 5, (9, 7) accepts quest 7.
                step(out, new int[] {1, 5, 9, QUEST});
                out.writeShort(2);
                out.writeShort(4);
                step(out, new int[] {0, QUEST});
                for (int i = 1; i < 4; i++)
                    step(out, new int[] {6, 0});
                out.writeShort(3);
                out.writeShort(1);
                out.writeShort(0);
                out.writeUTF("");
                out.writeByte(1);
                out.writeByte(2);
                out.writeShort(0);
                out.writeByte(3);
                out.writeBoolean(false);
                out.writeUTF("选择");
                for (String label : new String[] {"一", "二", "三"}) {
                    out.writeUTF(label);
                    out.writeByte(0);
                }
                out.writeShort(1);
                out.writeShort(0);
                out.writeByte(3);
                out.writeByte(0);
                out.writeByte(0);
                out.writeInt(10);
                for (int i = 0; i < 12; i++)
                    out.writeShort(1);
                out.writeUTF("药水");
                out.writeUTF("回复");
                out.writeShort(1);
                out.writeShort(QUEST);
                out.writeByte(1);
                out.writeUTF("除妖");
                out.writeUTF("打败妖怪");
                out.writeByte(0);
                out.writeShort(QUEST_MONSTER);
                out.writeShort(1);
                out.writeShort(QUEST_EXP);
                out.writeShort(QUEST_GOLD);
                out.writeByte(1);
                out.writeShort(0);
                out.writeByte(1);
                out.writeShort(0);
            }
        });
    }

    /** One step (id 0, no text, no choices) with actions given as {type, arg, ...} pairs. */
    static void step(DataOutputStream out, int[] actions) throws IOException {
        out.writeShort(0);
        out.writeUTF("");
        // Action count is half the array, one (type, arg) pair each.
        out.writeByte(actions.length / 2);
        for (int i = 0; i < actions.length; i += 2) {
            out.writeByte(actions[i]);
            out.writeShort(actions[i + 1]);
        }
        // No choices.
        out.writeByte(0);
    }

    /**
     * Loads script() as the game's script.js. The file is written under target/test-classes/x only
     * while loadScript reads it (it reads "script.js" by that fixed name), so the shipped script
     * stays in force for every other test.
     */
    static void loadScript(GameCore game) {
        // Drops what an earlier load left before the test script is read.
        game.gameData.clearCaches();
        File file = new File(dir(), "script.js");
        file(file.getName(), script());
        java.io.PrintStream out = System.out;
        System.setOut(QUIET);
        try {
            game.gameData.loadScript();
        } finally {
            // Deleted in finally so the test script never outlives the load, even when it throws.
            file.delete();
            System.setOut(out);
        }
    }

    /** A sheet of 7 one-pixel frames in the given colour (a border skin for GameCore.drawFrame). */
    static Animation pixelSheet(int colour) throws IOException {
        Image image = Image.createImage(1, 1);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 1, 1);
        ResourceCache.images[ResourceCache.imageCount] = image;
        ResourceCache.imageNames[ResourceCache.imageCount++] = "wt_pixel.png";
        short[] frame = {0, 0, 1, 1, 0, 0};
        return new Animation(sheet("wt_pixel.png", new short[][] {frame, frame, frame, frame, frame, frame, frame}, null, 1), 0, -1, false);
    }

    private static java.util.Random savedGameUtil, savedTextUtils;

    /** Gives back the generators fixRandom replaced. */
    static void restoreRandom() throws Exception {
        // Nothing saved: fixRandom has not run, or its change was already undone.
        if (savedGameUtil == null)
            return;
        GameUtil.random = savedGameUtil;
        // Read through reflection; setAccessible lets a non-public field be set.
        java.lang.reflect.Field field = TextUtils.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, savedTextUtils);
        // Null marks the originals as given back, so the next fixRandom saves them again.
        savedGameUtil = null;
    }

    /** Turns every random draw of the game into a fixed value (nextInt() is always 99). */
    static void fixRandom() throws Exception {
        java.util.Random fixed = new java.util.Random() {
            public int nextInt() {
                return 99;
            }
        };
        java.lang.reflect.Field field = TextUtils.class.getDeclaredField("random");
        field.setAccessible(true);
        // Originals are saved only on the first call, so a second call cannot save the fixed
        // generator as the original.
        if (savedGameUtil == null) {
            savedGameUtil = GameUtil.random;
            savedTextUtils = (java.util.Random) field.get(null);
        }
        GameUtil.random = fixed;
        field.set(null, fixed);
    }

    private Fixture() {
    }
}
