package app.game;

import game.main.Mid;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Central game state: the per-frame update, the sprite list, effects, notices, and the save and
 * load of one slot. saveGame and loadGame must keep exactly the same field order.
 */
public final class GameCore implements MapData, FontHolder2, MenuText {
    public int stage = 1;
    public int baseDelay = 400;
    public Vector activeQueue;
    public Vector inventoryItems;
    public Layer[] layers;
    public int cameraX;
    public int cameraY;
    public boolean paused;
    public int state;
    public int coins;
    public int lastIndex;
    public int frameCounter;
    public int selected = -1;
    public PlayerActor player;
    public int frame = 0;
    public long lastTick2 = 0L;
    public int duration = 1000;
    public int lastTick;
    public MainCanvas canvas;
    public int activeScene = -1;
    public PathAnimator mapRunner;
    public Scene[] maps;
    public DialogBox activeDialog;
    public long lastUpdateTime = 0L;
    public ScriptManager gameData;
    public byte dir = -1;
    public MapInfo mapInfo;
    public Camera audio;
    public Actor2[] sprites;
    public Actor2[] equipment;
    public TimedSprite[] effectList;
    public boolean loaded;
    public int frame2 = 0;
    public int spriteCount = 0;
    public Constants palette;
    public int bonus;
    public int hintCounter;
    public int[] equipSlots;
    public int lastDamage;
    public int lastVisible;
    public int pendingValue;
    public int pendingTarget;
    public int pendingCount;
    public int extraValue;
    public Trigger backgroundFx;
    public boolean autoFire;
    public Actor2 swapTmp;
    public int[] savedStats;
    public byte[] itemIds;
    public byte[] itemCounts;
    public byte[] enemyTypes;
    public byte[] enemyLevels;
    public byte[] enemyCounts;
    public short[][] enemyAttack;
    public short[][] enemyDefense;
    public short[][] enemyPos;
    public byte[] actorKinds;
    public byte[] actorLevels;
    public byte[] flags;
    public short[][] actorAttack;
    public short[][] actorDefense;
    public short[][] actorPos;
    public byte[] extra;
    public byte[] flagBytes;
    public byte saveVersion;

    /**
     * One frame of play. A pending choice, a running scene, or a true result from updateSelection
     * each end the frame early, so later steps are skipped.
     */
    private void update() {
        int i;
        String s;
        // Only the first matching trigger of kind 8 is revived. After that, the scroll bounds are
        // reset and the camera returns to the player.
        if (this.audio.clipActive && this.audio.cache != null && this.audio.cache.isEmpty()) {
            for (i = 0; i < this.spriteCount; ++i) {
                if ((this.sprites[i]) != null && this.sprites[i].kind == 8 && (s = ((Trigger) this.sprites[i]).triggerId) != null && s.equals(this.backgroundFx.ownerId)) {
                	this.sprites[i].dying = false;
                    break;
                }
            }
            this.audio.setScrollBounds(false, 0, 0, 0, 0);
            this.followCamera(this.player, true);
        }
        if (this.gameData.pendingChoice != null) {
            this.gameData.updateChoice();
            return;
        }
        // The player's timers, cooldown and ammo are zeroed every frame of a scene, so no player
        // action can start while it runs.
        if (this.activeScene >= 0) {
            this.player.actionTimers[0] = 0L;
            ((Actor2) this.player).cooldown = 0;
            this.player.waitFrames = 0;
            ((Actor2) this.player).ammo = 0;
            // The key is cleared after use so a single press acts only once.
            if (MainCanvas.isKeyDown(16384)) {
                this.resetAfterScene();
                MainCanvas.clearKey(16384);
                return;
            }
            // One runner is made per scene. When advance() returns false, the scene ends.
            if (this.mapRunner == null) {
                this.mapRunner = new PathAnimator(this.maps[this.activeScene], this);
            }
            if (!this.mapRunner.advance()) {
                this.resetAfterScene();
            }
            if (this.paused) {
                this.updateCursorAnimation();
            }
            this.updateSelection();
            return;
        }
        if (this.frameCounter == 1) {
            this.audio.dirty = true;
            Camera.viewX += this.audio.viewZoom;
            this.player.attributes[22] += this.audio.viewZoom;
        } else if (this.frameCounter == 2) {
            if (this.activeDialog == null) {
                // While no dialog is open, viewZoom drops by 1 per frame down to 15. Only then
                // does gearLevel drop toward 15.
                if (this.audio.viewZoom > 15) {
                    --this.audio.viewZoom;
                }
                if (this.audio.viewZoom == 15 && this.player.gearLevel > 15) {
                    --this.player.gearLevel;
                }
            }
            this.audio.dirty = true;
            Camera.viewY -= this.audio.viewZoom;
            if (Camera.viewY < 0) {
                Camera.viewY = 0;
            }
            // The move is made facing 1, and the player's own facing is restored afterwards.
            byte savedFacing = this.player.facing;
            this.player.facing = 1;
            this.player.moveAndNotify(this.player.gearLevel, false);
            this.player.facing = savedFacing;
            if (Camera.viewY < 0) {
                Camera.viewY = 850;
                this.player.attributes[23] = Camera.viewY + 250;
            }
            if (this.autoFire && this.dir <= 0) {
                this.goToNextState();
            }
        }
        if (this.paused) {
            this.updateCursorAnimation();
        }
        if (this.updateSelection()) {
            return;
        }
        this.gameData.currentAction = null;
        if (MainCanvas.isKeyDown(16384)) {
            this.setState(2);
            MainCanvas.clearKey(16384);
            return;
        }
        if (MainCanvas.isKeyDown(32768)) {
            MainCanvas.clearKey(32768);
            this.setState(4);
        }
        this.removeDeadSprites();
        this.sortSprites(this.spriteCount);
        // Expired effects are dropped and the later ones shift down
        int i2 = 0;
        // After a shift, i2 still advances, so the effect moved into i2 is checked on the next
        // frame. Example: [expired, B, C] becomes [B, C, null], and this frame checks only C.
        while (i2 < 3 && (this.effectList[i2] != null)) {
            if (this.effectList[i2].isExpired()) {
                for (int j = i2; j < 2; ++j) {
                    this.effectList[j] = this.effectList[j + 1];
                }
                this.effectList[2] = null;
            }
            ++i2;
        }
        this.updateSprites();
        this.updateObjects();
        if (this.loaded) {
            // Flips the sign every frame while loaded.
            this.frame2 *= -1;
        }
        if (this.stage > -1) {
            resetGame();
        }
    }

    /**
     * Keeps null slots and every sprite whose action is not 20, in their original order, in a new
     * array of the same length.
     */
    private void removeDeadSprites() {
        this.equipment = new Actor2[this.sprites.length];
        int i = 0;
        int k = 0;
        while (i < this.spriteCount) {
            if (this.sprites[i] == null || this.sprites[i].action != 20) {
                this.equipment[k] = this.sprites[i];
                ++k;
            }
            ++i;
        }
        this.sprites = null;
        this.sprites = this.equipment;
        this.equipment = null;
        this.spriteCount = k;
    }

    /**
     * Up to 3 effects can exist at a time. When all slots are full, the new one is dropped. It is
     * placed at the player's attributes 22 and 23.
     */
    public final void addEffect(int type) {
        for (int i = 0; i < 3; ++i) {
            if (this.effectList[i] == null) {
                this.effectList[i] = new TimedSprite((byte) type, this.player.attributes[22], this.player.attributes[23]);
                break;
            }
        }
    }

    private void updateObjects() {
        for (int i = 0; i < this.activeQueue.size(); ++i) {
            if (((FloatingText) this.activeQueue.elementAt(i)).isExpired()) {
                // Stepping i back keeps the element that shifted into slot i from being skipped.
                this.removeNotice(i);
                --i;
            } else {
                ((FloatingText) this.activeQueue.elementAt(i)).moveUp();
            }
        }
        // At most two pending notices are shown per interval
        if (this.inventoryItems.size() > 0 && GameUtil.currentTime() - this.lastTick2 >= this.duration) {
            // The interval restarts from this moment, not from the previous tick.
            this.lastTick2 = GameUtil.currentTime();
            this.addNotice((FloatingText) this.inventoryItems.elementAt(0));
            ((FloatingText) this.inventoryItems.elementAt(0)).start();
            this.removePopup(0);
            if (this.inventoryItems.size() > 0) {
                this.addNotice((FloatingText) this.inventoryItems.elementAt(0));
                ((FloatingText) this.inventoryItems.elementAt(0)).start();
                this.removePopup(0);
            }
        }
    }

    /**
     * At most baseDelay - 1 sprites are held (399 by default), and further adds are dropped. Kind
     * 6 is forced to a 20 by 20 size.
     */
    public final void addSprite(Actor2 sprite) {
        try {
            if (this.spriteCount < this.baseDelay - 1) {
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
        // Each pass carries the largest y to position count - 1, and the recursion goes count - 1
        // calls deep. Pairs with a null on either side are never swapped.
        if (count == 1) {
            return;
        }
        if (this.spriteCount > 1) {
            for (int i = 0; i < count - 1; ++i) {
                if ((this.sprites[i]) != null && (this.sprites[i + 1]) != null && this.sprites[i].attributes[23] > this.sprites[i + 1].attributes[23]) {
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
     * loadGame. An exception is printed and swallowed, so records already written stay, and the
     * loading flag is still cleared.
     */
    public final void saveGame(int slot) {
        DataOutputStream out;
        DataOutputStream mapOut;
        Enumeration layoutKeys;
        int layoutCount;
        Enumeration spriteKeys;
        int spriteCount2;
        Enumeration effectKeys;
        int effectCount2;
        ByteArrayOutputStream outputStreamCache2;
        MainCanvas.loading = true;
        Engine.getInstance();
        Engine.stop();
        MainCanvas.loadTotal = 20;
        this.canvas.setLoadProgress(0);
        this.canvas.refresh();
        try {
            ByteArrayOutputStream outputStreamCache1 = new ByteArrayOutputStream();
            out = new DataOutputStream(outputStreamCache1);
            out.writeShort(Camera.viewX);
            out.writeShort(Camera.viewY);
            // This runs before the attribute loop, so the saved attributes include the value set
            // here.
            if (this.canvas.cheatMode) {
                this.player.attributes[7] = 9999999;
            }
            // loadGame reads a fixed 28 ints back into savedStats, so the attribute array length
            // and that count must agree.
            for (int i = 0; i < this.player.attributes.length; ++i) {
                out.writeInt(this.player.attributes[i]);
            }
            this.canvas.setLoadProgress(1);
            out.writeUTF(Mid.gameCanvas.inputBuffer);
            out.writeUTF(Mid.gameCanvas.lastInput);
            // Each cache is walked twice, once to count and once to write, because the count goes
            // first. The cache must not change between the two passes. Only keys are stored;
            // loadGame restores each with an empty string value.
            layoutKeys = PlayerActor.imageCache.keys();
            layoutCount = 0;
            while (layoutKeys.hasMoreElements()) {
                layoutKeys.nextElement();
                ++layoutCount;
            }
            out.writeShort(layoutCount);
            for (Enumeration e = PlayerActor.imageCache.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(2);
            effectKeys = PlayerActor.effectCache.keys();
            effectCount2 = 0;
            while (effectKeys.hasMoreElements()) {
                effectKeys.nextElement();
                ++effectCount2;
            }
            this.canvas.setLoadProgress(3);
            out.writeShort(effectCount2);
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
            spriteKeys = PlayerActor.spriteCache.keys();
            spriteCount2 = 0;
            while (spriteKeys.hasMoreElements()) {
                spriteKeys.nextElement();
                ++spriteCount2;
            }
            this.canvas.setLoadProgress(8);
            out.writeShort(spriteCount2);
            for (Enumeration e = PlayerActor.spriteCache.keys(); e.hasMoreElements();) {
                out.writeUTF((String) e.nextElement());
            }
            this.canvas.setLoadProgress(9);
            out.writeInt(this.gameData.actionIndex);
            // Counts written with writeByte are read back with readByte, so they must stay within
            // 0..127.
            out.writeByte(this.player.stackCount);
            // All types come first, then all counts. loadGame reads them into itemIds and then
            // itemCounts in the same two runs.
            if (this.player.stackCount != 0) {
                for (int i = 0; i < this.player.stackCount; ++i) {
                    out.writeByte((byte) ((Actor2) this.player.bagItems[i]).type);
                }
                for (int i = 0; i < this.player.stackCount; ++i) {
                    out.writeByte((byte) this.player.bagItems[i].stackCount);
                }
            }
            this.canvas.setLoadProgress(10);
            // The extra item is put in place before bagCount is written, so it is saved with the
            // bag.
            if (this.canvas.cheatMode && this.player.bagCount == 0) {
                this.player.bagCount = 1;
                this.player.bagItemsBackup[0] = new Creature(1, 1);
                this.player.bagItemsBackup[0].displayName = "狂霸爷们拽之剑";
                ((Actor2) this.player.bagItemsBackup[0]).type = 0;
                this.player.bagItemsBackup[0].tagIndex = 3;
                this.player.bagItemsBackup[0].extraCount = 1;
                this.player.bagItemsBackup[0].description = "传说中拥有强大的力量和一个神秘的特质,说它神秘其实是因为   它其实是一顶帽子";
                for (int i = 0; i < 6; ++i) {
                    this.player.bagItemsBackup[0].baseStats[i] = 10000;
                }
                for (int i = 0; i < 1; ++i) {
                    this.player.bagItemsBackup[0].buffTimers[i] = 2;
                }
                for (int i = 0; i < 1; ++i) {
                    this.player.bagItemsBackup[0].attributePercents[i] = 1;
                }
            }
            out.writeByte(this.player.bagCount);
            // Each record holds type, tagIndex and extraCount bytes, then 6 pairs of (baseStats,
            // attributePercents) shorts, then 3 buffTimers shorts. loadGame reads the same layout
            // into its enemy arrays.
            for (int i = 0; i < this.player.bagCount; ++i) {
                out.writeByte((byte) ((Actor2) this.player.bagItemsBackup[i]).type);
                out.writeByte(this.player.bagItemsBackup[i].tagIndex);
                out.writeByte(this.player.bagItemsBackup[i].extraCount);
                for (int j = 0; j < 6; ++j) {
                    out.writeShort(this.player.bagItemsBackup[i].baseStats[j]);
                    out.writeShort(this.player.bagItemsBackup[i].attributePercents[j]);
                }
                for (int j = 0; j < 3; ++j) {
                    out.writeShort(this.player.bagItemsBackup[i].buffTimers[j]);
                }
            }
            this.canvas.setLoadProgress(11);
            // Empty equipment slots are stored as -1
            for (int i = 0; i < this.player.equippedItems.length; ++i) {
                // The slot count is not stored. loadGame sizes its arrays from the current
                // equippedItems length and reads the rest of a record only when the first byte is
                // not -1.
                if (this.player.equippedItems[i] != null) {
                    out.writeByte((byte) ((Actor2) this.player.equippedItems[i]).type);
                    out.writeByte(this.player.equippedItems[i].tagIndex);
                    out.writeByte(this.player.equippedItems[i].extraCount);
                    for (int j = 0; j < 6; ++j) {
                        out.writeShort(this.player.equippedItems[i].baseStats[j]);
                        out.writeShort(this.player.equippedItems[i].attributePercents[j]);
                    }
                    for (int j = 0; j < 3; ++j) {
                        out.writeShort(this.player.equippedItems[i].buffTimers[j]);
                    }
                    continue;
                }
                out.writeByte(-1);
            }
            this.canvas.setLoadProgress(14);
            // The length byte lets loadGame size the extra array from the stream.
            out.writeByte(this.palette.colors.length);
            for (int i = 0; i < this.palette.colors.length; i++) {
                out.writeByte(this.palette.colors[i]);
            }
            out.writeByte(Constants.version);
            // No count is written. loadGame reads as many ints as Constants.values currently
            // holds.
            for (int i = 0; i < Constants.values.length; i++) {
                out.writeInt(Constants.values[i]);
            }
            for (int i = 0; i < 8; i++) {
                // Exactly 8 bytes, with 0 for an empty slot.
                out.writeByte(this.player.fixedSlots[i] != null ? ((Actor2) this.player.fixedSlots[i]).type : 0);
            }
            this.canvas.setLoadProgress(16);
            // Attribute 23 is written before 22, and loadGame reads them in that order.
            out.writeInt(this.player.attributes[23]);
            out.writeInt(this.player.attributes[22]);
            out.writeByte(this.player.taskCount);
            for (int i = 0; i < this.player.taskCount; i++) {
                this.player.tasks[i].save(out);
            }
            out.writeInt(this.bonus);
            out.writeInt(this.hintCounter);
            for (int i = 0; i < this.equipSlots.length; i++) {
                out.writeInt(this.equipSlots[i]);
            }
            this.canvas.setLoadProgress(18);
            // DataOutputStream writes straight through to the byte array, so the record is
            // complete before the stream is closed.
            GameUtil.saveRecord(new StringBuffer().append("game").append(slot).toString(), outputStreamCache1);
            out.close();
            outputStreamCache1.close();
            outputStreamCache2 = new ByteArrayOutputStream();
            mapOut = new DataOutputStream(outputStreamCache2);
            mapOut.writeByte(this.mapInfo.levelIndex);
            GameUtil.saveRecord(new StringBuffer().append("mapId").append(slot).toString(), outputStreamCache2);
            mapOut.close();
            outputStreamCache2.close();

            ByteArrayOutputStream recordOut = new ByteArrayOutputStream();
            DataOutputStream recordData = new DataOutputStream(recordOut);
            // Play time accumulates on top of the slot the game was loaded from
            if (MainCanvas.lastRecordIndex == -1) {
                MainCanvas.recordTimes[slot] = System.currentTimeMillis() - MainCanvas.startTime;
            } else {
                MainCanvas.recordTimes[slot] = MainCanvas.recordTimes[MainCanvas.lastRecordIndex]
                        + (System.currentTimeMillis() - MainCanvas.startTime);
            }
            recordData.writeLong(MainCanvas.recordTimes[slot]);
            MainCanvas.recordScores[slot] = this.player.attributes[4];
            recordData.writeInt(this.player.attributes[4]);
            GameUtil.saveRecord(new StringBuffer().append("recordname").append(slot).toString(), recordOut);
            this.canvas.setLoadProgress(19);
            recordData.close();
            recordOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canvas.setLoadProgress(20);
        MainCanvas.loading = false;
        if (GameUtil.initialized) {
            MainCanvas.setScreen(MainCanvas.currentMusic);
        }
    }

    /**
     * If the record is missing, stage keeps its current value.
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

    /**
     * Reads the "game" record back in saveGame's order. When the record is missing, nothing is
     * changed. If a read fails partway, fields read earlier keep their new values. The tasks are
     * assigned to the player only after every read has succeeded.
     */
    public final void loadGame(int id) {
        DataInputStream in;
        MainCanvas.loading = true;
        ((Canvas) this.canvas).repaint();
        Engine.getInstance();
        Engine.stop();
        MainCanvas.loadTotal = 20;
        this.canvas.setLoadProgress(0);
        try {
            in = GameUtil.readRecord(new StringBuffer().append("game").append(id).toString());
            this.canvas.setLoadProgress(1);
            if (in != null) {
                Camera.viewX = in.readShort();
                Camera.viewY = in.readShort();
                this.savedStats = new int[28];
                for (int i = 0; i < 28; i++) {
                	this.savedStats[i] = in.readInt();
                }
                this.canvas.setLoadProgress(2);
                Mid.gameCanvas.inputBuffer = in.readUTF();
                Mid.gameCanvas.lastInput = in.readUTF();
                int imageCount = in.readShort();
                // Each cache is cleared before refilling, so keys from the current session do not
                // survive a load.
                PlayerActor.imageCache.clear();
                this.canvas.setLoadProgress(3);
                for (int i = 0; i < imageCount; i++) {
                    String imgName = in.readUTF();
                    PlayerActor.imageCache.put(imgName, "");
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
                PlayerActor.spriteCache.clear();
                for (int i = 0; i < spriteKeyCount; i++) {
                    String s1 = in.readUTF();
                    PlayerActor.spriteCache.put(s1, "");
                }
                this.gameData.actionIndex = in.readInt();
                this.canvas.setLoadProgress(10);
                int itemCount;
                // When the count is 0, itemIds and itemCounts keep whatever they held before.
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
                int enemyCount = in.readByte();
                this.canvas.setLoadProgress(12);
                if (enemyCount != 0) {
                	this.enemyTypes = new byte[enemyCount];
                	this.enemyLevels = new byte[enemyCount];
                	this.enemyCounts = new byte[enemyCount];
                    this.enemyAttack = new short[enemyCount][6];
                    this.enemyDefense = new short[enemyCount][6];
                    this.enemyPos = new short[enemyCount][3];
                    for (int i = 0; i < this.enemyTypes.length; i++) {
                    	this.enemyTypes[i] = in.readByte();
                    	this.enemyLevels[i] = in.readByte();
                    	this.enemyCounts[i] = in.readByte();

                        for (int k = 0; k < this.enemyAttack[i].length; k++) {
                        	this.enemyAttack[i][k] = in.readShort();
                        	this.enemyDefense[i][k] = in.readShort();
                        }
                        for (int k = 0; k < this.enemyPos[i].length; k++) {
                        	this.enemyPos[i][k] = in.readShort();
                        }
                    }
                }
                this.canvas.setLoadProgress(15);
                this.actorKinds = new byte[this.player.equippedItems.length];
                this.actorLevels = new byte[this.player.equippedItems.length];
                this.flags = new byte[this.player.equippedItems.length];
                this.actorAttack = new short[this.player.equippedItems.length][6];
                this.actorDefense = new short[this.player.equippedItems.length][6];
                this.actorPos = new short[this.player.equippedItems.length][3];
                for (int i = 0; i < this.player.equippedItems.length; i++) {
                	this.actorKinds[i] = in.readByte();
                    if (this.actorKinds[i] != -1) {
                    	this.actorLevels[i] = in.readByte();
                    	this.flags[i] = in.readByte();

                        for (int k = 0; k < 6; k++) {
                        	this.actorAttack[i][k] = in.readShort();
                        	this.actorDefense[i][k] = in.readShort();
                        }
                        for (int k = 0; k < 3; k++) {
                        	this.actorPos[i][k] = in.readShort();
                        }
                    }
                }
                this.canvas.setLoadProgress(16);
                this.extra = new byte[in.readByte()];
                for (int i = 0; i < this.extra.length; i++) {
                	this.extra[i] = in.readByte();
                }
                this.saveVersion = in.readByte();
                for (int i = 0; i < Constants.values.length; i++) {
                    Constants.values[i] = in.readInt();
                }
                this.canvas.setLoadProgress(18);
                this.flagBytes = new byte[8];
                for (int i = 0; i < 8; i++) {
                	this.flagBytes[i] = in.readByte();
                }
                this.player.attributes[23] = in.readInt();
                this.player.attributes[22] = in.readInt();
                Quest[] tasks = new Quest[in.readByte()];
                for (int i = 0; i < tasks.length; i++) {
                    tasks[i] = new Quest(this);
                    tasks[i].load(in);
                }
                this.canvas.setLoadProgress(19);
                this.bonus = in.readInt();
                this.hintCounter = in.readInt();
                for (int i = 0; i < this.equipSlots.length; i++) {
                	this.equipSlots[i] = in.readInt();
                }
                this.player.tasks = tasks;
                this.player.taskCount = tasks.length;

                in.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        this.canvas.setLoadProgress(20);
        MainCanvas.loading = false;
    }

    /**
     * Dying sprites and those of kind 0 are skipped. The slot is re-read after each call. The
     * player is updated last, after every other sprite.
     */
    private void updateSprites() {
        Monster.sortByDirection(this);
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null && this.sprites[i] != null
                    && !this.sprites[i].dying && this.sprites[i].kind != 0) {
                this.sprites[i].update();
                // For grounded sprites, copyPositionTo is called on the player with that sprite.
                if (this.sprites[i] != null && this.sprites[i].grounded && this.player != null) {
                    this.player.copyPositionTo(this.sprites[i]);
                }
                if (this.sprites[i] != null) {
                    this.sprites[i].updateByState();
                }
            }
        }
        if (this.player != null) {
            this.player.update();
            this.player.updateByState();
        }
    }
}
