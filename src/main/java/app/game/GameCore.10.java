package app.game;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCore implements MapData , FontHolder2 , MenuText{
    public int phase = 1;
    public Vector pendingQueue;
    public Vector activeQueue;
    public Vector inventoryItems;
    public MapLayer[] layers;
    public int index;
    public boolean active;
    public int cursor;
    public int state;
    public int focusIndex = -1;
    public Overlay overlay;
    public Player player;
    public int ticks = 0;
    public int interval = 1000;
    public int frameCount;
    public MainCanvas canvas;
    public int pendingState = -1;
    public InfoPanel currentPanel;
    public ScriptManager gameData;
    public byte dir = -1;
    public ObjectList mapInfo;
    public Actor2[] sprites;
    public Animation2[][] animations = new Animation2[MapData.levels.length][];
    public boolean menuOpen;
    public int scroll = 0;
    public Creature[] items;
    public boolean autoBattle = false;
    public int spriteCount = 0;
    public Rect panel;
    public boolean hudVisible;
    public int originX;
    public int originY;
    public int limit;
    public int elapsed;
    private int tickCount;
    public int comboCount;
    public static boolean[] unlockFlags = {false, false, false, false, false, false};
    public byte[] saveData;
    public long startTime;
    public boolean autoPlay;

    public final void awardDrop(Monster monster) {
        if (monster == null) {
            return;
        }
        // There is no reward at all when the player's stats[4] exceeds the monster's by more than
        // 4. For example, 12 against 7 returns here, while 12 against 8 continues.
        if (player.stats[4] - monster.stats[4] > 4) {
            return;
        }
        int[] stats;
        int statIndex;
        int current;
        int increase;
        // unlockFlags[0] doubles the gain added to stats[5]. Both branches write the same slot.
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
        // This check runs once per kill, so levelUp() is called at most once here even for a large
        // gain.
        if (player.stats[5] >= player.stats[6]) {
            player.levelUp();
            hudVisible = true;
        }
        // roll is compared against dropLimit below, so dropLimit works as a chance out of 100.
        int roll = GameUtil.randomInt(1, 100);
        monster.goldDrop = GameUtil.randomInt(monster.stats[7], monster.stats[7] + 2);
        int goldRoll = GameUtil.randomInt(0, 100);
        // Gold is skipped when goldRoll is 10 or less, even when goldDrop is positive.
        if (monster.goldDrop > 0 && goldRoll > 10) {
            GameCore core;
            FloatingText popup;
            // Gold is capped at 99999999. When the sum would reach the cap, gold is clamped to the
            // cap and the limit message is shown instead of the amount.
            if (player.stats[7] < 99999999 && player.stats[7] + monster.goldDrop < 99999999) {
                player.stats[7] += monster.goldDrop;
                core = this;
                popup = new FloatingText(new StringBuffer().append("获得金钱").append(monster.goldDrop).toString(), 2000L, 2, 280,
                        0, -1, true, -1);
            } else {
                player.stats[7] = 99999999;
                core = this;
                popup = new FloatingText("金钱已到最大值", 2000L, 2, 280, 0, -1, true, -1);
            }
            core.addPopup(popup);
        }
        int dropLimit = monster.stats[10];
        // unlockFlags[3] doubles the drop chance. For example, a stats[10] of 30 becomes 60, and
        // any limit of 100 or more lets every roll through.
        if (unlockFlags[3]) {
            dropLimit *= 2;
        }
        if (roll <= dropLimit) {
            Creature drop = null;
            // Rolls of 60 and up pick from pool 0. Lower rolls pick from the pool given by the
            // monster's stats[9].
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
            GameCore core;
            FloatingText popup;
            // Items with tier above 2 are checked with countSpaceFor and all others with
            // getFreeBagSlots. When the bag is full the method returns before addItemToBag, so
            // that drop is not kept.
            if (drop != null && drop.tier > 2) {
                if (player.countSpaceFor(drop.category, drop.stackCount) < 0) {
                    addPopup(new FloatingText("您的物品背包已满", 2000L, 2, 270, 0, -1, true, -65536));
                    return;
                }
                // The space warning is shown at 50 or fewer, and the item is still added.
                if (player.countSpaceFor(drop.category, drop.stackCount) <= 50) {
                    core = this;
                    popup = new FloatingText(new StringBuffer().append("物品背包还有")
                            .append(player.countSpaceFor(drop.category, drop.stackCount)).append("空间").toString(), 2000L, 2, 270, 0, -1,
                            true, -65536);
                    core.addPopup(popup);
                }
            } else if (drop != null) {
                if (player.getFreeBagSlots() < 0) {
                    addPopup(new FloatingText("您的装备背包已满", 1000L, 2, 270, 0, -1, true, -65536));
                    return;
                }
                if (player.getFreeBagSlots() < 5) {
                    core = this;
                    popup = new FloatingText(new StringBuffer().append("装备背包还有").append(player.getFreeBagSlots())
                            .append("空间").toString(), 2000L, 2, 270, 0, -1, true, -65536);
                    core.addPopup(popup);
                }
            }
            // The name prefix is built from buffTimers only after rollSpecialEffects, so this call
            // has to stay ahead of the loop below.
            if (drop != null) {
                drop.rollSpecialEffects();
                player.addItemToBag(drop);
                String prefix = "";
                // Every nonzero buffTimers entry from 0 to 2 adds its label in that order. With
                // all three set, the prefix holds all three labels.
                for (int bit = 0; bit < 3; bit++) {
                    if (drop.buffTimers[bit] != 0) {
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
                    // The loop returns after the first action, so one call handles at most one
                    // sprite. Kind 14 sprites that are already collected are skipped.
                    if (((Actor2) sprites[i]).kind == 14 && !((ItemPickup) sprites[i]).collected && player.getHitArea().intersects(sprites[i].getCollisionRect())) {
                        ((ItemPickup) sprites[i]).grantReward();
                        return (true);
                    }
                    if (((Actor2) sprites[i]).kind == 25 && player.getHitArea().intersects(sprites[i].getCollisionRect())) {
                        ((Trigger2) sprites[i]).activate();
                        return (true);
                    }
                }
            }
        }
        return (false);
    }

    private void addPopup(FloatingText popup) {
        inventoryItems.addElement(popup);
    }

    private void removePopup(int index) {
        inventoryItems.removeElementAt(index);
    }

    public final void addNotice(FloatingText notice) {
        activeQueue.addElement(notice);
    }

    private void removeNotice(int index) {
        activeQueue.removeElementAt(index);
    }

    private Rect getPanel() {
        // The same Rect is reset on every call. It covers the view origin shifted up and left by
        // 50, with a size of 340 by 420.
        panel.setBounds(Camera.viewX - 50, Camera.viewY - 50, 340, 420);
        return (panel);
    }

    public final boolean canActOn(Actor2 actor) {
        // An exception from the collision check counts as out of range.
        if (actor != null && actor.getCollisionRect() != null && getPanel() != null) {
            try {
                if (!actor.getCollisionRect().intersects(getPanel())) {
                    return (false);
                }
                return (true);
            } catch (Exception e1) {
                return (false);
            }
        }
        return (false);
    }

    public final void goToNextState() {
        dir = 6;
    }

    public final void loadStage(int stageIndex) {
        // The shop list is rebuilt only from state 0. A call in any other state does nothing.
        if (state == 0) {
            currentPanel = null;
            setState(1);
            items = null;
            items = new Creature[ScriptManager.getShop(stageIndex).items.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = ScriptManager.getItem(ScriptManager.getShop(stageIndex).items[i]);
            }
        }
    }

    // Stores the scene objects' offsets for the current level and restarts the stage.
    private void resetGame() {
        MainCanvas.loading = true;
        MainCanvas.loadTotal = 20;
        canvas.setLoadProgress(0);
        canvas.refresh();
        // Entries for kind 10 objects are left null in this array.
        animations[mapInfo.levelIndex] = new Animation2[ObjectList.sceneObjects.size()];
        for (int i = 0; i < ObjectList.sceneObjects.size(); i++) {
            Actor2 actor;
            if (((Actor2) (actor = (SceneActor) ObjectList.sceneObjects.elementAt(i))).kind != 10) {
                animations[mapInfo.levelIndex][i] = new Animation2();
                animations[mapInfo.levelIndex][i].offsetX = actor.attributes[22];
                animations[mapInfo.levelIndex][i].offsetY = actor.attributes[23];
            }
        }
        setState(-1);
        startStage();
        gameData.endTask();
    }

    // Draws text wrapped to maxWidth and returns the number of line breaks made.
    public static int drawWrappedText(Graphics graphics, String text, int maxWidth, int x, int y, int lineHeight) {
        int lines = 0;
        graphics.setFont(FontHolder2.smallFont);
        while (true) {
            int lineEnd;
            if ((lineEnd = measureLine(text, graphics.getFont(), maxWidth)) == 0) {
                graphics.drawString(text, x, y, 0);
                return lines;
            }
            String line;
            int start;
            int end;
            // A trailing '\n' or '|' is left out of the drawn line but is still removed from text
            // by the substring below.
            if (text.charAt(lineEnd - 1) != '\n' && text.charAt(lineEnd - 1) != '|') {
                line = text;
                start = 0;
                end = lineEnd;
            } else {
                line = text;
                start = 0;
                end = lineEnd - 1;
            }
            graphics.drawString(line.substring(start, end), x, y, 0);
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
            if ((ch = text.charAt(i)) == '\n') {
                return (i + 1);
            }
            // When the first character alone is wider than maxWidth, this returns 0, so the caller
            // draws the whole remaining text on one line instead of cutting at index 0.
            if ((width += font.charWidth(ch)) > maxWidth) {
                return (i);
            }
        }
        return (0);
    }

    public final void startTimer() {
        autoPlay = true;
        startTime = System.currentTimeMillis();
    }

    // Adds the time passed since startTimer() to GameUtil.startTime.
    public final void stopTimer() {
        autoPlay = false;
        // The span since startTimer() is added, which moves GameUtil.startTime forward by the
        // elapsed milliseconds.
        GameUtil.startTime += System.currentTimeMillis() - startTime;
    }
}
