/*
 * Reads a binary script resource into static tables keyed by the decimal string of each id, then
 * runs one scripted task at a time over them. A task is a list of steps, and each step is a list
 * of actions: startTask fetches the steps, enterStep selects a step's actions, and runCurrentStep
 * walks them. It chains straight through actions that need nothing more, and returns with
 * actionIndex left in place at actions that hand control to other game code. stepIndex,
 * actionIndex, currentSteps and currentActions form the shared cursor, where stepIndex -1 means no
 * task is running, and endTask resets it. Static helpers turn pooled markup tags into font or
 * Graphics colours, and drawChoices renders the menu that updateChoice drives.
 */
package app.game;

import game.main.Mid;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loads and runs scripted tasks: it reads script.js into static tables of dialogues, tasks, items,
 * quests and shops, then steps one task's actions at a time and tracks an optional choice menu.
 */
public final class ScriptManager implements MapData {
    /**
     * A tag is matched by the prefix of its pooled text; the colour methods here test only indices
     * 0, 1, 4, 7 and 8.
     */
    public static final String[] tagNames = {"head=", "c=", "f=", "e=", "/c", "/f", "/e", "url", "/url"};
    /**
     * Fixed 100 slots filled in order by internTag; a tag id is an index into this array.
     */
    public static String[] tagPool = new String[100];
    /**
     * -1 means idle; startTask does nothing unless it finds -1 here.
     */
    public int stepIndex = -1;
    /**
     * Index into currentActions of the action being run; enterStep resets it to 0 or to just past
     * a choice action.
     */
    public int actionIndex = 0;
    public SaveRecord[] currentSteps;
    public SaveRecord[] currentActions;
    /**
     * The task id that retryTask restarts; -1 means nothing to retry, and endTask and a missing
     * task both reset it.
     */
    public int pendingTaskId = -1;
    /**
     * Set by a category 1 action to its arg, after which runCurrentStep returns without advancing.
     */
    public int waitTarget = -1;
    /**
     * Index in strings of the entry equal to one fixed name, set while the script loads.
     */
    public static int mainRoleIndex = 0;
    /**
     * Non-null while a choice menu is open; drawChoices draws only then.
     */
    public String choiceTitle = null;
    public Tag[] choices = null;
    public int choiceCursor = 0;
    /**
     * A url tag whose number equals this id is drawn in the highlight colour.
     */
    public static int currentTagId = 0;
    /**
     * Consulted only when a check action drives stepIndex to -1; endTask clears it.
     */
    public BattleUnit taskOwner;
    public static GameCore game;
    /**
     * One shared slot, so a second opening tag before a close overwrites the colour saved by the
     * first.
     */
    public static int savedColor = 0;
    /**
     * Non-null marks the script as loaded; clearCaches nulls it to allow a reload.
     */
    public String[] strings;
    /**
     * Like the other tables, keyed by "" + id, so lookups must also build the decimal string.
     */
    public static Hashtable tasks;
    public static Hashtable items;
    public static Hashtable quests;
    public static Hashtable shops;
    public static Hashtable dialogues;

    public ScriptManager(GameCore game) {
        // The game reference is static, so constructing another manager replaces it for every
        // instance and for the static helpers.
        ScriptManager.game = game;
    }

    /**
     * Linear search that returns the slot of an equal string, or stores a copy in the first empty
     * slot. For example, with slot 0 holding "c=" text and slot 1 empty, internTag("url1") stores
     * at 1 and returns 1, and a second call also returns 1. When all 100 slots hold other strings,
     * nothing is stored and 100 is returned.
     */
    public static int internTag(String str) {
        int i = 0;
        while (i < tagPool.length) {
            if (tagPool[i] == null) {
                tagPool[i] = new String(str);
                break;
            } else if (tagPool[i].equals(str)) {
                break;
            } else {
                i++;
            }
        }
        return i;
    }

    /**
     * Applies the colour of tag tagId to the font. A negative id means there is no tag. Opening
     * tags first save the font's colour in savedColor, and closing tags restore it.
     */
    public static void applyColor(int tagId, BitmapFont font) {
        if (tagId < 0) {
            return;
        }
        String text = tagPool[tagId];
        if (text.startsWith(tagNames[1])) {
            savedColor = font.glyphs.fillColor;
            // Hex digits are read from index 4 onward, so the two characters after "c=" are
            // skipped. OR-ing 0xFF000000 sets the alpha byte, so a parsed 0x00FF00 becomes
            // 0xFF00FF00.
            font.setColor(TextUtils.parseHex(text.substring(4, text.length())) | 0xFF000000);
        } else if (text.startsWith(tagNames[4])) {
            font.setColor(savedColor);
        } else if (text.startsWith(tagNames[0])) {
            Integer.parseInt(text.substring(5));
        } else if (text.startsWith(tagNames[7])) {
            // links to the current tag are drawn green, others red
            savedColor = font.glyphs.fillColor;
            // substring(3) drops the "url" prefix; for example, "url5" is highlighted while
            // currentTagId is 5.
            if (Integer.parseInt(text.substring(3)) == currentTagId) {
                font.setColor(65280);
            } else {
                font.setColor(16711680);
            }
        } else if (text.startsWith(tagNames[8])) {
            font.setColor(savedColor);
        }
    }

    /**
     * Same tag handling as applyColor, but for a MIDP Graphics, whose setColor takes plain RGB, so
     * no alpha is added and the colour is saved from g.getColor().
     */
    public static void setTagColor(int tagId, Graphics g) {
        if (tagId < 0) {
            return;
        }
        String text = tagPool[tagId];
        if (text.startsWith(tagNames[1])) {
            savedColor = g.getColor();
            g.setColor(TextUtils.parseHex(text.substring(4, text.length())));
        } else if (text.startsWith(tagNames[4])) {
            g.setColor(savedColor);
        } else if (text.startsWith(tagNames[0])) {
            Integer.parseInt(text.substring(5));
        } else if (text.startsWith(tagNames[7])) {
            // Here the link number is parsed before the colour is saved, so a bad number throws
            // and leaves savedColor unchanged.
            int linkId = Integer.parseInt(text.substring(3));
            savedColor = g.getColor();
            if (linkId == currentTagId) {
                g.setColor(65280);
            } else {
                g.setColor(16711680);
            }
        } else if (text.startsWith(tagNames[8])) {
            g.setColor(savedColor);
        }
    }

    /**
     * Parses script.js once. Later calls return early until clearCaches nulls strings. Sections
     * must be read in file order: strings, dialogues, tasks, items, quests, shops. Any exception is
     * only printed, which leaves the tables partly filled.
     */
    public final void loadScript() {
        try {
            if (this.strings != null) {
                return;
            }
            DataInputStream in = TextUtils.toDataStream(ResourceLoader.getInstance().loadBytes("script.js"));
            // Counts read as bytes are signed, so at most 127 strings fit; a negative count throws
            // and is caught below.
            int count = in.readByte();
            this.strings = new String[count];
            int i = 0;
            while (i < count) {
                this.strings[i] = in.readUTF();
                if (this.strings[i].equals("格斯")) {
                    mainRoleIndex = i;
                }
                i++;
            }
            dialogues = new Hashtable();
            int dialogueCount = in.readByte();
            MapNode node = null;
            int j = 0;
            while (j < dialogueCount) {
                // Each dialogue node carries a byte id and a byte count of lines, each line read
                // as speaker, portrait frame and text.
                node = new MapNode(in.readByte());
                node.children = new MapNode[in.readByte()];
                int k = 0;
                while (k < node.children.length) {
                    short speakerIndex = in.readShort();
                    short portraitFrame = in.readShort();
                    String message = in.readUTF();
                    // "女主角" is replaced before "主角". The longer name contains the shorter one, so
                    // it must go first, or the male lead's name would be put inside it.
                    message = TextUtils.replaceText(message, "女主角", Mid.gameCanvas.femaleName);
                    message = TextUtils.replaceText(message, "主角", Mid.gameCanvas.maleName);
                    // Names are substituted and lines wrapped once here at load time, so a changed
                    // player name shows only after clearCaches and a reload.
                    StyledText styled = new StyledText(message);
                    // Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
                    StyledText[] lines = TextUtils.wrapRichLines(MainCanvas.textFont, styled, Font.getFont(0, 0, 8), 228, 0);
                    node.children[k] = new MapNode(speakerIndex, portraitFrame, lines);
                    k++;
                }
                // A later dialogue with the same id replaces the earlier one in the table.
                dialogues.put("" + node.id, node);
                j++;
            }
            tasks = new Hashtable();
            short taskCount = in.readShort();
            for (int taskIdx = 0; taskIdx < taskCount; taskIdx++) {
                short taskId = in.readShort();
                SaveRecord task = new SaveRecord(taskId, (byte) 0);
                task.steps = new SaveRecord[in.readShort()];
                for (int stepIdx = 0; stepIdx < task.steps.length; stepIdx++) {
                    short stepId = in.readShort();
                    SaveRecord step = new SaveRecord(stepId, (byte) 1);
                    // A string is read and not kept, only to move past it in the stream.
                    in.readUTF();
                    step.actions = new SaveRecord[in.readByte()];
                    for (int actionIdx = 0; actionIdx < step.actions.length; actionIdx++) {
                        byte actionType = in.readByte();
                        short arg = in.readShort();
                        SaveRecord action = new SaveRecord(0, actionType);
                        action.arg = arg;
                        // Extra fields depend on the action type. Type 10 always has a subtype
                        // byte, plus two coordinates when the subtype is 4, and type 3 always has
                        // two coordinates. These reads must stay in this order to keep the stream
                        // aligned.
                        if (actionType == 10) {
                            action.subType = in.readByte();
                            if (action.subType == 4) {
                                action.spawnX = in.readShort();
                                action.spawnY = in.readShort();
                            }
                        }
                        if (actionType == 3) {
                            action.spawnX = in.readShort();
                            action.spawnY = in.readShort();
                        }
                        step.actions[actionIdx] = action;
                    }
                    // Steps without choices keep a null label, which the one-shot test in
                    // enterStep relies on.
                    byte choiceCount = in.readByte();
                    if (choiceCount > 0) {
                        // The key "taskId-stepId" is what marks a one-shot choice as already made
                        // in PlayerActor.madeChoices.
                        step.label = taskId + "-" + step.id;
                        step.oneShot = in.readBoolean();
                        step.description = in.readUTF();
                        step.choices = new Tag[choiceCount];
                        for (int choiceIdx = 0; choiceIdx < choiceCount; choiceIdx++) {
                            String label = in.readUTF();
                            byte kind = in.readByte();
                            // The byte kind is used by updateChoice as the absolute step index to
                            // jump to.
                            step.choices[choiceIdx] = new Tag(label, kind);
                        }
                    }
                    task.steps[stepIdx] = step;
                }
                putTask(task);
            }
            short itemCount = in.readShort();
            for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                short itemId = in.readShort();
                Creature item = new Creature(itemId);
                item.tier = in.readByte();
                item.equipSlot = in.readByte();
                item.dropTier = in.readByte();
                item.price = in.readInt();
                // Tier 3 items hold a second set of six stats, read interleaved with the base
                // ones: base 0, extra 0, base 1, extra 1, and so on.
                if (item.tier == 3) {
                    item.extraStats = new short[6];
                }
                int s = 0;
                while (s < 6) {
                    item.baseStats[s] = in.readShort();
                    if (item.tier == 3) {
                        item.extraStats[s] = in.readShort();
                    }
                    s++;
                }
                item.name = in.readUTF();
                item.description = in.readUTF();
                putItem(item);
            }
            short questCount = in.readShort();
            GameUtil.log("任务的数量为:" + questCount);
            for (int questIdx = 0; questIdx < questCount; questIdx++) {
                Quest quest = new Quest(game);
                quest.id = in.readShort();
                quest.kind = in.readByte();
                quest.title = in.readUTF();
                quest.description = in.readUTF();
                quest.minLevel = in.readByte();
                // Each quest stores exactly one required id and one count.
                short itemId = in.readShort();
                short qty = in.readShort();
                quest.setRequirements(new int[]{itemId}, new int[]{qty});
                quest.rewardExp = in.readShort();
                quest.rewardGold = in.readShort();
                quest.rewardItems = new Creature[in.readByte()];
                for (int rewardIdx = 0; rewardIdx < quest.rewardItems.length; rewardIdx++) {
                    short rewardId = in.readShort();
                    byte rewardQty = in.readByte();
                    Creature reward = null;
                    int tries = 0;
                    // The loop runs at most once, since containsKey does not depend on tries. When
                    // items is empty or lacks the id, a placeholder Creature is built from the raw
                    // id instead.
                    while (true) {
                        if (tries >= items.size()) {
                            break;
                        } else if (items.containsKey("" + rewardId)) {
                            // The table entry is copied into a new Creature with the reward
                            // quantity.
                            reward = new Creature(getItem(rewardId), rewardQty, game);
                            break;
                        } else {
                            tries++;
                        }
                    }
                    if (reward == null) {
                        // Unknown reward ids still give a reward, built from the raw id and
                        // quantity.
                        reward = new Creature(rewardId, rewardQty);
                    }
                    quest.rewardItems[rewardIdx] = reward;
                }
                putQuest(quest);
            }
            GameUtil.log("载入任务结束");
            GameUtil.log("开始载入商店");
            short shopCount = in.readShort();
            for (int shopIdx = 0; shopIdx < shopCount; shopIdx++) {
                // The shop id is a byte; the string after it is read only to skip it.
                Shop shop = new Shop(in.readByte());
                in.readUTF();
                shop.itemIds = new short[in.readByte()];
                for (int itemIdx = 0; itemIdx < shop.itemIds.length; itemIdx++) {
                    shop.itemIds[itemIdx] = in.readShort();
                }
                putShop(shop);
            }
            // The stream is closed only when every section was read without error.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the task's steps or null for an unknown id; it throws NullPointerException while
     * tasks is null, that is, before loading or after clearCaches.
     */
    private static SaveRecord[] getTasks(int taskId) {
        if (tasks.containsKey("" + taskId)) {
            return ((SaveRecord) tasks.get("" + taskId)).steps;
        }
        return null;
    }

    /**
     * Creates the table on first use; a task with an id already present replaces the stored one.
     */
    private static void putTask(SaveRecord task) {
        try {
            if (tasks == null) {
                tasks = new Hashtable();
            }
            tasks.put("" + task.id, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items are keyed by their type, the id passed to the Creature constructor at load.
     */
    private static void putItem(Creature item) {
        try {
            if (items == null) {
                items = new Hashtable();
            }
            items.put("" + item.type, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void putQuest(Quest quest) {
        try {
            if (quests == null) {
                quests = new Hashtable();
            }
            quests.put("" + quest.id, quest);
        } catch (Exception e) {
            GameUtil.log("添加物品配置信息出错:" + e.toString());
        }
    }

    private static void putShop(Shop shop) {
        try {
            if (shops == null) {
                shops = new Hashtable();
            }
            shops.put("" + shop.id, shop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id gives null, and so does a null table, since its NullPointerException is caught
     * here.
     */
    public static Shop getShop(int shopId) {
        try {
            return (Shop) shops.get("" + shopId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Quest getQuest(int questId) {
        try {
            return (Quest) quests.get("" + questId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Creature getItem(int itemId) {
        try {
            return (Creature) items.get("" + itemId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks a random item whose dropTier equals itemTier. For tier 0, only items whose tier is above 2
     * qualify. It returns null when nothing matches.
     */
    public static Creature pickRandomItem(int itemTier) {
        Creature result = null;
        try {
            int count = 0;
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                Creature item = (Creature) e.nextElement();
                // For example, itemTier 2 accepts any item with dropTier 2, and itemTier 0 needs
                // dropTier 0 with tier 3 or above. A negative itemTier matches nothing, since
                // neither side of the OR holds.
                if (item.dropTier == itemTier && ((itemTier == 0 && item.tier > 2) || itemTier > 0)) {
                    count++;
                }
            }
            // Two passes, the first counting and the second filling, so validIds is sized exactly
            // to the matches.
            int[] validIds = new int[count];
            int idx = 0;
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                Creature item = (Creature) e.nextElement();
                if (item.dropTier == itemTier && ((itemTier == 0 && item.tier > 2) || itemTier > 0)) {
                    validIds[idx] = item.type;
                    idx++;
                }
            }
            int index = GameUtil.randomInt(0, validIds.length - 1);
            // An index below 0 is raised to 0, and an index not below the length leaves result
            // null, as happens when no item matched.
            if (index < 0) {
                index = 0;
            }
            if (index < validIds.length) {
                result = (Creature) items.get("" + validIds[index]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ignored while a task runs. An unknown id resets the cursor and pendingTaskId so the task is
     * not retried.
     */
    private void startTask(int taskId) {
        if (this.stepIndex == -1) {
            this.stepIndex = 0;
            this.currentSteps = getTasks(taskId);
            if (this.currentSteps == null) {
                this.stepIndex = -1;
                this.pendingTaskId = -1;
                return;
            }
            enterStep();
        }
    }

    private void enterStep() {
        this.actionIndex = 0;
        this.currentActions = this.currentSteps[this.stepIndex].actions;
        // a one-shot choice already made skips straight past its choice action
        if (this.currentSteps[this.stepIndex].label != null && this.currentSteps[this.stepIndex].oneShot && PlayerActor.madeChoices.containsKey(this.currentSteps[this.stepIndex].label)) {
            int i = 0;
            while (true) {
                if (i >= this.currentActions.length) {
                    break;
                } else if (this.currentActions[i].category == 2) {
                    // Execution resumes at the action after the first category 2 action; without
                    // one, it starts at 0.
                    this.actionIndex = i + 1;
                    break;
                } else {
                    i++;
                }
            }
        }
        // Entering a step runs it at once, so its leading non-waiting actions run inside this
        // call.
        runCurrentStep();
    }

    public final void runCurrentStep() {
        // Running past the last action of a step ends the whole task; steps never flow into the
        // next one on their own.
        if (this.actionIndex >= this.currentActions.length) {
            endTask();
            return;
        }
        switch (this.currentActions[this.actionIndex].category) {
            case 0:
                GameUtil.log("jiancha de id" + this.currentActions[this.actionIndex].arg);
                GameUtil.log("检查任务的结果是:" + game.player.getTaskState(this.currentActions[this.actionIndex].arg));
                // The player's state for the task named by arg selects which step follows.
                int branch = game.player.getTaskState(this.currentActions[this.actionIndex].arg);
                // Task 3 counts as branch 2 until the full story is unlocked (unlockFlags[4]).
                if (this.currentActions[this.actionIndex].arg == 3 && !GameCore.unlockFlags[4]) {
                    branch = 2;
                }
                try {
                    // Finds the accepted quest with this id. For kind 0, it takes the required
                    // count from the first bag stack of the required type, then stops looking.
                    for (int i = 0; i < game.player.taskCount; i++) {
                        if (game.player.tasks[i].id == this.currentActions[this.actionIndex].arg) {
                            Quest task = game.player.tasks[i];
                            if (task.kind == 0) {
                                for (int j = 0; j < game.player.stackCount; j++) {
                                    if (game.player.bagItems[j].type == task.requiredEvents[0]) {
                                        game.player.removeItemStack(task.requiredEvents[0], task.requiredCounts[0], game.player.bagItems[j]);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // Branch 2 also sets the player's copy of the task to state 3.
                    if (branch == 2) {
                        game.player.tasks[game.player.findTaskIndex(this.currentActions[this.actionIndex].arg)].setState((byte) 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The next step is relative. From step 2, branch 0 goes to step 3 and branch 1 to
                // step 4; from step 0, branch -2 gives -1.
                this.stepIndex += 1 + branch;
                // taskOwner is checked before the steps are re-entered, and when no progress is
                // saved the task stays stopped.
                if (this.stepIndex == -1 && this.taskOwner != null) {
                    this.stepIndex = this.taskOwner.getTaskState(this.currentActions[this.actionIndex].arg);
                }
                // When stepIndex stays -1, endTask is not called, so pendingTaskId and taskOwner
                // keep their values.
                if (this.stepIndex != -1) {
                    enterStep();
                    return;
                }
                return;
            case 1:
                // The cursor is left on this action; nothing here advances it.
                this.waitTarget = this.currentActions[this.actionIndex].arg;
                return;
            case 2:
                // Opens the menu for this step; drawChoices and updateChoice then take over until
                // a choice is confirmed.
                this.choiceCursor = 0;
                this.choiceTitle = this.currentSteps[this.stepIndex].description;
                this.choices = this.currentSteps[this.stepIndex].choices;
                return;
            case 3:
                // Only records the target stage and spawn point in game; the action is not
                // advanced.
                game.stage = this.currentActions[this.actionIndex].arg;
                game.spawnX = this.currentActions[this.actionIndex].spawnX;
                game.spawnY = this.currentActions[this.actionIndex].spawnY;
                return;
            case 4:
                // The shop is skipped in player mode 2, but the task continues either way.
                if (game.player.mode != 2) {
                    Mid.gameCanvas.gameCore.openShop(this.currentActions[this.actionIndex].arg);
                }
                this.actionIndex++;
                runCurrentStep();
                return;
            case 5:
            // Types 5, 6 and any unknown type all end the task.
            case 6:
            default:
                endTask();
                return;
            case 7:
                // Starts the scene at index arg and advances it once; the task cursor stays on
                // this action.
                game.camera.dirty = true;
                game.activeScene = this.currentActions[this.actionIndex].arg;
                GameUtil.log("要执行的TrailerID是：" + game.activeScene);
                game.sceneRunner = new PathAnimator(game.scenes[game.activeScene], game);
                game.sceneRunner.advance();
                return;
            case 8:
                // getItem(arg) is copied as a stack of 1 and added to the bag with a message; the
                // cursor stays here.
                Creature item = new Creature(getItem(this.currentActions[this.actionIndex].arg), 1, game);
                game.addText("获得物品" + item.name, 0);
                game.player.addItemToBag(item);
                return;
            case 9:
                // Accepts the quest and then continues to the next action at once.
                game.player.acceptTask(getQuest(this.currentActions[this.actionIndex].arg));
                this.actionIndex++;
                runCurrentStep();
                return;
            case 10:
                runStateAction(this.currentActions[this.actionIndex]);
                return;
            case 11:
                // Removes the task from the player and then continues to the next action at once.
                game.player.removeTaskById(this.currentActions[this.actionIndex].arg);
                this.actionIndex++;
                runCurrentStep();
                return;
        }
    }

    /**
     * Subtypes 5 and 6 jump to another step and return, since enterStep resets actionIndex. Every
     * other subtype, including unknown ones, falls to the end and continues with the next action.
     */
    private void runStateAction(SaveRecord action) {
        switch (action.subType) {
            case 0:
                // Subtypes 0 and 7 are opposites: 0 adds arg to effectCache and drops it from
                // layoutCache, 7 does the reverse, and both then call restoreTriggers.
                PlayerActor.effectCache.put("" + action.arg, "");
                PlayerActor.layoutCache.remove("" + action.arg);
                PlayerActor.layoutCache.remove("" + action.arg);
                game.restoreTriggers();
                break;
            case 1:
                game.camera.setScrollBounds(true, 0, 0, 0, 0);
                break;
            case 2:
                for (int i = 0; i < game.spriteCount; i++) {
                    // Only the first kind 5 sprite with type arg is changed.
                    if (game.sprites[i] != null && game.sprites[i].kind == 5 && game.sprites[i].type == action.arg) {
                        game.sprites[i].grounded = true;
                        break;
                    }
                }
                game.player.idleFlag = true;
                break;
            case 3:
                for (int j = 0; j < game.spriteCount; j++) {
                    if (game.sprites[j] != null && game.sprites[j].kind == 5 && game.sprites[j].type == action.arg) {
                        game.sprites[j].grounded = false;
                        break;
                    }
                }
                game.player.idleFlag = false;
                break;
            case 4:
                // currentActions[actionIndex] is the same action that runCurrentStep passed in, so
                // this copies its two coordinates into player stats 22 and 23.
                game.player.stats[22] = this.currentActions[this.actionIndex].spawnX;
                game.player.stats[23] = this.currentActions[this.actionIndex].spawnY;
                game.centerOn(game.player, true);
                break;
            case 5:
                // A random skip is added to the usual step advance; for example, at step 2 a skip
                // of 1 goes to step 4.
                int skip = TextUtils.randomBelow(action.arg);
                this.stepIndex = this.stepIndex + 1 + skip;
                enterStep();
                return;
            case 6:
                if (game.player.hasItem(action.arg)) {
                    // Owning item arg skips one step, going to stepIndex + 2; otherwise it goes to
                    // the next step.
                    this.stepIndex += 2;
                } else {
                    this.stepIndex++;
                }
                enterStep();
                return;
            case 7:
                PlayerActor.effectCache.remove("" + action.arg);
                PlayerActor.layoutCache.put("" + action.arg, "");
                game.restoreTriggers();
                break;
        }
        this.actionIndex++;
        runCurrentStep();
    }

    /**
     * The menu is cleared first, and then enterStep runs, so a choice action reached inside the
     * new step sets up its own menu.
     */
    private void resetChoice() {
        this.choiceTitle = null;
        this.choices = null;
        enterStep();
    }

    /**
     * Marks the step's label as chosen on every call, before any key is read. Key 1 lowers the
     * cursor and key 2 raises it, both clamped to the list, and key 8 confirms.
     */
    public final void updateChoice() {
        PlayerActor.madeChoices.put(this.currentSteps[this.stepIndex].label, "");
        if (MainCanvas.isKeyDown(1)) {
            if (this.choiceCursor > 0) {
                this.choiceCursor--;
            }
        } else if (MainCanvas.isKeyDown(2)) {
            if (this.choiceCursor < this.choices.length - 1) {
                this.choiceCursor++;
            }
        } else if (MainCanvas.isKeyDown(8)) {
            // The choice's kind is an absolute step index; a kind of 4 resumes the task at step 4.
            this.stepIndex = this.choices[this.choiceCursor].kind;
            resetChoice();
        }
        // Keys are cleared on every call, so one press acts once.
        MainCanvas.clearKeys();
    }

    public final void endTask() {
        this.pendingTaskId = -1;
        this.stepIndex = -1;
        this.taskOwner = null;
        // The camera is flagged dirty so that the view refreshes after the task stops.
        game.camera.dirty = true;
    }

    public final boolean retryTask() {
        if (this.pendingTaskId == -1) {
            return false;
        }
        // stepIndex is forced to -1 so that startTask's idle guard lets the restart through.
        this.stepIndex = -1;
        startTask(this.pendingTaskId);
        return true;
    }

    /**
     * Until loadScript runs again, the get methods return null and getTasks throws, since every
     * table is null.
     */
    public final void clearCaches() {
        dialogues = null;
        tasks = null;
        items = null;
        quests = null;
        shops = null;
        this.strings = null;
    }

    public final void drawChoices(Graphics g) {
        if (this.choiceTitle != null) {
            // The frame is 20 pixels per row, with two extra rows; 3 choices give a height of 100.
            GameCore.drawFrame(g, 10, 37, 220, (this.choices.length + 2) * 20);
            g.setColor(-1);
            g.drawString(this.choiceTitle, 20, 57, 0);
            for (int i = 0; i < this.choices.length; i++) {
                if (i == this.choiceCursor) {
                    // 16776960 is 0xFFFF00, yellow for the selected row; -1 sets white. Choice i
                    // is drawn at y = 37 + (i + 2) * 20, so the first one is at 77, below the
                    // title at 57.
                    g.setColor(16776960);
                } else {
                    g.setColor(-1);
                }
                g.drawString((i + 1) + ":" + this.choices[i].label, 20, 37 + ((i + 2) * 20), 0);
            }
        }
    }
}
