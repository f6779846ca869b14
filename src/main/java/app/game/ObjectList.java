/*
 * Builds one level from the "LEVEL_<n>.scene" resource, in a fixed order: the header sets up a new
 * Camera and its world size, each actor record becomes a game object chosen by its objectType,
 * then cutscene tracks and the lines of "lang.dat" are read. Every object goes both to
 * game.addSprite and to the static sceneObjects list, and those with kind 10 are also gathered
 * into game.enemies. The sprite cache and scene list are static, so a new ObjectList replaces what
 * an earlier one loaded, and release() clears them for every instance.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ObjectList implements MapData {
    /**
     * Read from the scene header and passed to the Camera constructor.
     */
    private int sceneType;

    /**
     * Kept in file order, so an object's index here equals its actor index i, which the cutscene
     * tracks rely on through actorIndex.
     */
    public static Vector sceneObjects;
    public GameCore game;
    public int levelIndex = 0;
    /**
     * Holds the objects whose kind is 10; loadLevel copies them into game.enemies in the same
     * order.
     */
    public Vector spawnerSprites;
    public static Animation[] spriteCache;
    public String[] langTexts;
    /**
     * Turns the low bit of a flip byte from the scene file into a flip flag: 0 gives false, 1
     * gives true.
     */
    public boolean[] flipTable = {false, true};

    public ObjectList(GameCore game, int levelIndex) {
        this.game = game;
        this.levelIndex = levelIndex;
        // Loading runs inside the constructor, so game.gameData, game.canvas and
        // game.savedPositions must already be set up.
        loadLevel();
    }

    /**
     * Releases and drops the camera, then clears the static cache and scene list, which are shared
     * with any other ObjectList.
     */
    public final void release() {
        game.camera.release();
        game.camera = null;
        langTexts = null;
        if (spriteCache != null) {
            for (int i = 0; i < spriteCache.length; i++) {
                spriteCache[i] = null;
            }
            spriteCache = null;
        }
        sceneObjects.removeAllElements();
        sceneObjects = null;
        spawnerSprites = null;
    }

    // ===== Level Loading =====
    private void loadLevel() {
        try {
            spawnerSprites = new Vector();
            sceneObjects = new Vector();
            // For example, levelIndex 3 reads "LEVEL_3.scene".
            String filename = "LEVEL_" + levelIndex + ".scene";
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(filename)));
            // Header layout: an int that is skipped, a sceneType byte, a UTF string that is
            // skipped, then the map width and height as bytes.
            dis.readInt();
            sceneType = dis.readByte();
            dis.readUTF();
            byte mapWidth = dis.readByte();
            byte mapHeight = dis.readByte();
            game.gameData.loadScript();
            game.camera = new Camera(game, sceneType);
            // World size is map cells times camera cell size; a mapWidth of 4 with a pixelWidth of
            // 240 would give 960.
            game.camera.worldWidth = mapWidth * game.camera.pixelWidth;
            game.camera.worldHeight = mapHeight * game.camera.pixelHeight;
            game.camera.clipCols = (short) (mapWidth * game.camera.cols);
            game.camera.clipRows = (short) (mapHeight * game.camera.rows);
            game.camera.setScrollBounds(false, 0, 0, 0, 0);
            short spriteCount = dis.readShort();
            // Indexed by actor.objectType, so every type must lie in 0..85.
            spriteCache = new Animation[86];
            Actor obj = null;
            // Load progress is reported as 16 before the actors, 17 before the cutscene data and
            // 18 after it.
            game.canvas.setLoadProgress(16);
            // A failure while reading actors ends only this loop; the objects already added stay,
            // and loading goes on to the cutscene data.
            try {
                for (int i = 0; i < spriteCount; i++) {
                    Actor actor = Actor.readFrom(dis);
                    // Positions stored in game.savedPositions override stats 22 and 23 read from
                    // the file.
                    if (game.savedPositions[levelIndex] != null && game.savedPositions[levelIndex][i] != null) {
                        actor.stats[22] = game.savedPositions[levelIndex][i].x;
                        actor.stats[23] = game.savedPositions[levelIndex][i].y;
                    }
                    actor.decodeFlags();
                    actor.stage = game;
                    short spriteIdx = actor.objectType;
                    // Types 74, 83 and 81 start inactive; only the default branch below copies the
                    // flag onto the new object explicitly.
                    if (actor.objectType == 74 || actor.objectType == 83 || actor.objectType == 81) {
                        actor.active = false;
                    }
                    // Each sheet is fetched once per type; if ResourceCache returns null the
                    // animator stays unset and the fetch is tried again for the next actor of that
                    // type.
                    if (spriteCache[spriteIdx] == null) {
                        spriteCache[spriteIdx] = ResourceCache.getSheet(SpriteData.names[spriteIdx]);
                    }
                    if (spriteCache[spriteIdx] != null) {
                        actor.animator = new FrameAnimator(spriteCache[spriteIdx]);
                        actor.spriteWidth = 20;
                        actor.spriteHeight = 20;
                    }
                    // Types 41..65 become BattleUnit (the flag is true only for 41), 7..36 become
                    // Spawner, and unlisted types become a HideableSprite.
                    if (actor.objectType >= 41 && actor.objectType <= 65) {
                        obj = new BattleUnit(game, actor, actor.objectType == 41);
                    } else if (actor.objectType >= 7 && actor.objectType <= 36) {
                        obj = new Spawner(actor, i);
                    } else {
                        switch (actor.objectType) {
                            case 1:  obj = new PatrolEnemy(actor); break;
                            case 2:  obj = new NpcEnemy(actor); break;
                            case 3:  obj = new BossEnemy(actor); break;
                            case 4:  obj = new NpcEnemy(actor); break;
                            case 5:  obj = new EnemyBehavior(actor); break;
                            case 6:  obj = new Npc(actor); break;
                            case 66: obj = new QteEvent(actor); break;
                            case 67: obj = new Trigger(actor, 0); break;
                            case 71: obj = new ActionPanel(actor); break;
                            case 68: obj = new Trigger(actor, 5); break;
                            case 40: obj = new StageFrame(actor); break;
                            // The pickup id joins level and actor index, e.g. level 3, actor 12
                            // gives "3-12".
                            case 38: obj = new ItemPickup(actor, new StringBuffer().append(levelIndex).append("-").append(i).toString()); break;
                            case 85: obj = new SavePoint(actor); break;
                            case 37: obj = new Creature(actor); break;
                            default: obj = new HideableSprite(actor); obj.active = actor.active; break;
                        }
                    }
                    addSprite(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            game.canvas.setLoadProgress(17);
            loadSpriteData(dis);
            game.canvas.setLoadProgress(18);
            dis.close();
            // Sized from the spawners collected above; if the actor loop stopped early, only those
            // read so far are included.
            game.enemies = new Spawner[spawnerSprites.size()];
            for (int i = 0; i < spawnerSprites.size(); i++) {
                game.enemies[i] = (Spawner) spawnerSprites.elementAt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===== Sprite & Asset Loading =====
    private void loadSpriteData(DataInputStream dis) {
        try {
            // Layout: a scene count byte, a skipped byte, then per scene a frame total and part
            // count, per part an actor index and frame count, and per frame seven fields read in
            // the order below.
            game.scenes = new AnimData[dis.readByte()];
            dis.readByte();
            // The language lines are read only inside this branch, so a level with no scenes
            // leaves langTexts null.
            if (game.scenes.length > 0) {
                for (int i = 0; i < game.scenes.length; i++) {
                    game.scenes[i] = new AnimData();
                    game.scenes[i].totalFrames = dis.readShort();
                    byte partCount;
                    if ((partCount = dis.readByte()) > 0) {
                        game.scenes[i].tracks = new ShopData[partCount];
                        game.scenes[i].animators = new FrameAnimator[partCount];
                        for (int j = 0; j < partCount; j++) {
                            game.scenes[i].tracks[j] = new ShopData();
                            game.scenes[i].tracks[j].actorIndex = dis.readShort();
                            // actorIndex is an index into sceneObjects, and that actor's type picks
                            // the cached animation. This needs all actors loaded first.
                            game.scenes[i].tracks[j].actorType = ((Actor) sceneObjects
                                    .elementAt(game.scenes[i].tracks[j].actorIndex)).objectType;
                            // A type with no cached sheet leaves this track's animator null.
                            if (spriteCache[game.scenes[i].tracks[j].actorType] != null) {
                                game.scenes[i].animators[j] = new FrameAnimator(
                                        spriteCache[game.scenes[i].tracks[j].actorType]);
                            }
                            byte frameCount;
                            if ((frameCount = dis.readByte()) > 0) {
                                game.scenes[i].tracks[j].items = new ShopItem[frameCount];
                                for (int k = 0; k < frameCount; k++) {
                                    game.scenes[i].tracks[j].items[k] = new ShopItem();
                                    game.scenes[i].tracks[j].items[k].startFrame = dis.readShort();
                                    game.scenes[i].tracks[j].items[k].kind = dis.readByte();
                                    game.scenes[i].tracks[j].items[k].textId = dis.readShort();
                                    game.scenes[i].tracks[j].items[k].sourceX = dis.readShort();
                                    game.scenes[i].tracks[j].items[k].sourceY = dis.readShort();
                                    byte flipIdx = dis.readByte();
                                    // Masking with 1 keeps every byte, negative ones too, inside
                                    // the two-entry table; -1 & 1 is 1, which gives true.
                                    game.scenes[i].tracks[j].items[k].flipped = flipTable[flipIdx & 1];
                                    game.scenes[i].tracks[j].items[k].portraitFrame = dis.readShort();
                                }
                            }
                        }
                    }
                }
                byte[] langBytes = ResourceLoader.getInstance().loadBytes("lang.dat");
                int lineStart = 0;
                Vector linesVec = new Vector();
                for (int i = 0; i < langBytes.length; i++) {
                    // Byte 10 is the newline that ends each line.
                    if (langBytes[i] == 10) {
                        linesVec.addElement(
                                new String(langBytes, lineStart, i - lineStart - 1, "UTF-8"));
                        lineStart = i + 1;
                    }
                }
                langTexts = new String[linesVec.size()];
                for (int i = 0; i < linesVec.size(); i++) {
                    langTexts[i] = (String) linesVec.elementAt(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSprite(BaseActor sprite) {
        // Kind 10 is the value the Spawner constructor sets, so this collects the spawners.
        if (sprite.kind == 10) {
            spawnerSprites.addElement(sprite);
        }
        game.addSprite(sprite);
        sceneObjects.addElement(sprite);
    }
}
