package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The in-game menu (right soft key in play) driven tab by tab through GameCore's key handling:
 * tabs 1 skills, 2 bag, 3 equipment, 4 tasks, 5 forge, 6 system.
 */
public class GameCoreMenuTest {
    private static final int KEY_0 = 48, KEY_1 = 49;

    private Play play;
    private GameCore game;
    private PlayerActor player;

    @Before
    public void newGameInPlay() throws Exception {
        // Play, Constants and GameUtil keep static state across tests, so it is reset before every
        // new game; otherwise a point or lock set in one test would leak into the next.
        Play.resetStatics();
        Constants.skillPoints = 0;
        play = new Play().newGame().toPlay();
        game = play.game();
        player = game.player;
        // State 0 is play; the menu is state 2 and a shop is state 1.
        assertEquals(0, game.state);
    }

    /** Opens the menu and the given tab with the arrow keys (left wraps from tab 0 to 6). */
    private void openTab(int tab) {
        play.press(Play.RIGHT_SOFT);
        assertEquals(2, game.state);
        if (tab <= 3) {
            for (int i = 0; i < tab; i++)
                play.press(Play.RIGHT);
        } else {
            for (int i = 7; i > tab; i--)
                play.press(Play.LEFT);
        }
        assertEquals(tab, game.menuTab);
        // FIRE enters the chosen tab. Whether detailOpen turns true depends on the tab having
        // content.
        play.press(Play.FIRE);
    }

    /**
     * This makes a bare item of the given type and tier. Its description is the name, so lists and
     * detail text have something to draw.
     */
    private static Creature item(int type, int tier, String name) {
        Creature c = new Creature(type, 1);
        c.tier = tier;
        c.name = name;
        c.description = name;
        return c;
    }

    /**
     * Each list is cleared together with its own count, because the menu reads the counts.
     * bagItems goes with player.stackCount, the number of occupied stacks, and gearBag goes with
     * gearCount.
     */
    private void emptyBags() {
        Arrays.fill(player.bagItems, null);
        player.stackCount = 0;
        Arrays.fill(player.gearBag, null);
        player.gearCount = 0;
    }

    @Test
    public void skillsTabSpendsAPointToUpgradeAndRefusesWithoutOne() {
        // Exactly one point, so the first upgrade succeeds and the second is refused.
        Constants.skillPoints = 1;
        openTab(1);
        assertTrue(game.detailOpen);
        play.press(Play.FIRE);            // skill 0 -> options; option 0 is "升级"
        play.press(Play.FIRE);
        assertEquals(1, game.skillBook.skillLevels[0]);
        assertEquals(0, Constants.skillPoints);
        assertEquals(MenuText.skillMessages[4], game.message);

        // The three presses dismiss the message, reopen the options and try "升级" again.
        play.press(Play.FIRE);            // dismiss, then try again with no point left
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(1, game.skillBook.skillLevels[0]);
        assertEquals(0, Constants.skillPoints);
        assertEquals(MenuText.skillMessages[3], game.message);
    }

    @Test
    public void skillsTabSetsASkillOnAHotkeySlotUnloadsItAndRefusesALockedSkill() {
        openTab(1);
        play.press(Play.RIGHT);           // skill 1
        play.press(Play.FIRE);
        play.press(Play.DOWN);            // "设置"
        play.press(Play.FIRE);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);           // slot 2
        play.press(Play.FIRE);
        // skillKeys holds one skill id per hotkey slot; -1 marks an empty slot.
        assertEquals(Arrays.toString(new int[] {-1, -1, 1, -1}), Arrays.toString(game.skillKeys));

        // locked is static, so the finally block restores it even when an assertion fails.
        Constants.locked[2] = true;
        try {
            play.press(Play.RIGHT);       // skill 2 is locked
            play.press(Play.FIRE);
            play.press(Play.DOWN);
            play.press(Play.FIRE);
            assertEquals(MenuText.skillMessages[1], game.message);
            assertEquals(Arrays.toString(new int[] {-1, -1, 1, -1}), Arrays.toString(game.skillKeys));
        } finally {
            Constants.locked[2] = false;
        }

        play.press(Play.FIRE);            // dismiss; key 0 shows the slots
        play.press(KEY_0);
        play.press(Play.FIRE);            // slot 0 is empty: nothing to unload
        // Choosing an empty slot opens nothing, and skillState stays at 3.
        assertEquals(3, game.skillState);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);            // slot 2 -> "卸载"
        play.press(Play.FIRE);
        assertEquals(Arrays.toString(new int[] {-1, -1, -1, -1}), Arrays.toString(game.skillKeys));
    }

    @Test
    public void bagTabSetsTheShippedPotionOnKey1WhichHealsAndRefusesTheMaterial() {
        emptyBags();
        player.addItemToBag(new Creature(ScriptManager.getItem(0), 1, game));   // 小还丹
        player.addItemToBag(new Creature(ScriptManager.getItem(4), 1, game));   // 狼牙
        // Both shortcuts start empty, so the assertions only see what the menu assigns.
        game.quickItem1 = -1;
        game.quickItem3 = -1;
        openTab(2);
        assertTrue(game.detailOpen);
        play.press(Play.FIRE);            // item 0 -> options; option 0 "使用" -> shortcut choice
        play.press(Play.FIRE);
        play.press(Play.FIRE);            // first shortcut (key 1)
        assertEquals(0, game.quickItem1);

        play.press(Play.FIRE);            // the same item on the second shortcut is refused
        play.press(Play.FIRE);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(0, game.quickItem1);
        assertEquals(-1, game.quickItem3);

        play.press(Play.RIGHT);           // the tier 4 material cannot be set
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(MenuText.returnLabels[2], game.message);
        assertEquals(0, game.quickItem1);
        assertEquals(-1, game.quickItem3);

        play.press(Play.FIRE);            // back to play; key 1 drinks the potion
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, game.state);
        // HP is set 150 below the maximum. The potion then restores 100, leaving max - 50.
        player.stats[0] = player.getMaxHp() - 150;
        play.press(KEY_1);
        assertEquals(player.getMaxHp() - 50, player.stats[0]);
        // The potion stack was one deep and is gone; only the material's stack remains.
        assertEquals(1, player.stackCount);
    }

    @Test
    public void bagTabOpensOnlyWithItemsAndDropsTheChosenCount() {
        emptyBags();
        openTab(2);
        assertFalse(game.detailOpen);     // an empty bag does not open

        // A stack of 5 in one slot. Dropping 3 leaves 2, and dropping 2 more empties the slot.
        Creature potion = item(30, 3, "药水");
        potion.stackCount = 5;
        player.addItemToBag(potion);
        play.press(Play.FIRE);
        assertTrue(game.detailOpen);
        play.press(Play.FIRE);
        play.press(Play.DOWN);            // "丢弃"
        play.press(Play.FIRE);
        // The drop count starts at 1, so two DOWN presses make it 3.
        play.press(Play.DOWN);
        play.press(Play.DOWN);            // count 3
        play.press(Play.FIRE);
        assertEquals(1, player.stackCount);
        assertEquals(2, player.bagItems[0].stackCount);
        assertEquals(MenuText.returnLabels[0], game.message);

        play.press(Play.FIRE);            // the count stops at the stack size, and all of it goes
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        // Four DOWN presses from 1 would pass 2, but the count stays at the stack size.
        for (int i = 0; i < 4; i++)
            play.press(Play.DOWN);
        assertEquals(2, game.dropCount);
        play.press(Play.FIRE);
        assertEquals(0, player.stackCount);
        assertNull(player.bagItems[0]);
        // the message box's left border is drawn, in the skin of the panel's own border
        assertEquals(Host.pixel(play.screen, 34, 160), Host.pixel(play.screen, 55, 160));
    }

    @Test
    public void equipmentTabEquipsFromTheBagAndPutsItBackOnUnequip() {
        emptyBags();
        Arrays.fill(player.equippedItems, null);
        Creature sword = item(0, 1, "剑");
        sword.equipSlot = 0;
        sword.baseStats[0] = 10;
        player.addItemToBag(sword);
        // This baseline lets the test check that equipping adds exactly baseStats[0] and
        // unequipping removes it again.
        int attack = player.bonusAttack;

        openTab(3);
        play.press(Play.FIRE);            // item 0 -> options; option 0 "装备"
        play.press(Play.FIRE);
        assertEquals("剑", player.equippedItems[0].name);
        assertEquals(0, player.gearCount);
        assertEquals(attack + 10, player.bonusAttack);

        assertEquals(5, game.equipState); // the bag is empty: the equipped slots open, on slot 5
        play.press(Play.FIRE);            // slot 5 is empty: nothing opens
        assertEquals(5, game.equipState);
        play.press(Play.UP);              // slot 0
        play.press(Play.FIRE);
        play.press(Play.FIRE);            // "卸载": back into the bag
        assertNull(player.equippedItems[0]);
        assertEquals(1, player.gearCount);
        assertEquals("剑", player.gearBag[0].name);
        assertEquals(attack, player.bonusAttack);
    }

    @Test
    public void equipmentTabDiscardsTheChosenItem() {
        emptyBags();
        player.addItemToBag(item(0, 1, "剑"));
        player.addItemToBag(item(3, 1, "甲"));
        openTab(3);
        play.press(Play.RIGHT);           // item 1
        play.press(Play.FIRE);
        play.press(Play.DOWN);            // "销毁"
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(1, player.gearCount);
        assertEquals("剑", player.gearBag[0].name);
        assertEquals(MenuText.returnLabels[0], game.message);
    }

    @Test
    public void framedBoxLaysItsEdgeTilesByTheTileWidth() throws Exception {
        // iconSheet is static. The test's skin is swapped in here and put back in finally.
        Animation skin = GameCore.iconSheet;
        Fixture.cachedImage("wt_frame.png", 8, 2);    // grey; corners and edges 2x2, tile (frame 6) 8x2
        short[] small = {0, 0, 2, 2, 0, 0}, tile = {0, 0, 8, 2, 0, 0};
        GameCore.iconSheet = new Animation(Fixture.sheet("wt_frame.png",
                new short[][] {small, small, small, small, small, small, tile}, null, 1), 0, -1, false);
        try {
            // Black background, so any pixel the frame does not touch reads 0xFF000000.
            play.g.setColor(0);
            play.g.fillRect(0, 0, 240, 320);
            GameCore.drawFrame(play.g, 20, 20, 100, 50);   // top tiles on row 19, from x 23 to 118
            // x 100 lies inside the run of 8-wide top tiles and takes the grey skin.
            assertEquals(0xFF808080, Host.pixel(play.screen, 100, 19));
            // x 122 lies past the last tile, so the black background shows.
            assertEquals(0xFF000000, Host.pixel(play.screen, 122, 19));
        } finally {
            GameCore.iconSheet = skin;
        }
    }

    @Test
    public void tasksTabOpensOnlyWithTasksAndScrollsWithinTheList() {
        Quest[] tasks = new Quest[4];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Quest(game);
            tasks[i].title = "任务" + i;
            tasks[i].description = "说明" + i;
        }
        // With no tasks the tab draws but does not open.
        openTab(4);                       // no task yet: the tab draws and does not open
        assertFalse(game.detailOpen);

        player.tasks = tasks;
        player.taskCount = tasks.length;
        play.press(Play.FIRE);
        assertTrue(game.detailOpen);
        // Five DOWN presses over four tasks stop at index 3; the list does not wrap.
        for (int i = 0; i < 5; i++)
            play.press(Play.DOWN);
        assertEquals(3, game.listCursor);
        play.press(Play.UP);
        assertEquals(2, game.listCursor);
        play.press(Play.RIGHT_SOFT);      // back closes the list, then the menu
        assertFalse(game.detailOpen);
        assertEquals(2, game.state);
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, game.state);
        // Leaving the menu resets the list cursor to 0.
        assertEquals(0, game.listCursor);
    }

    @Test
    public void forgeTabKeepsTheSlotRulesAndFusesGearWithAGem() {
        emptyBags();
        player.addItemToBag(ScriptManager.getItem(2));                       // 铁剑
        player.addItemToBag(new Creature(ScriptManager.getItem(64), 2, game)); // 宝石

        openTab(5);
        assertTrue(game.detailOpen);
        // Three RIGHT presses move from slot 0 to "锻造".
        for (int i = 0; i < 3; i++)
            play.press(Play.RIGHT);       // "锻造" with no gear
        play.press(Play.FIRE);
        assertEquals(MenuText.craftMessages[1], game.message);
        play.press(Play.FIRE);
        for (int i = 0; i < 3; i++)
            play.press(Play.LEFT);        // slot 0 takes gear only

        play.press(Play.FIRE);
        play.press(Play.FIRE);            // "放入" -> the bag list: gear, gem
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(MenuText.craftMessages[0], game.message);
        assertNull(game.cards[0]);
        // The refused gem stays in the bag, its stack still 2.
        assertEquals(2, player.bagItems[0].stackCount);
        play.press(Play.FIRE);            // back to the list, on the gear
        play.press(Play.FIRE);
        assertEquals("铁剑", game.cards[0].name);
        assertEquals(0, player.gearCount);

        for (int i = 0; i < 3; i++)
            play.press(Play.RIGHT);       // a gear alone is refused
        play.press(Play.FIRE);
        assertEquals(MenuText.craftMessages[4], game.message);
        assertEquals("铁剑", game.cards[0].name);
        play.press(Play.FIRE);

        play.press(Play.LEFT);
        play.press(Play.LEFT);            // slot 1: the gem
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(64, game.cards[1].type);
        // Placing the gem takes one from its stack of 2.
        assertEquals(1, player.bagItems[0].stackCount);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        // Both cards are consumed. The gear returns to gearBag and the placed gem is gone, leaving
        // the one gem still in the bag.
        play.press(Play.FIRE);            // gear + 64 rolls its growth, uses up the gem
        assertEquals(MenuText.craftMessages[5], game.message);
        assertNull(game.cards[0]);
        assertNull(game.cards[1]);
        assertEquals(1, player.gearCount);
        assertEquals("铁剑", player.gearBag[0].name);
        assertEquals(1, player.stackCount);
        assertEquals(1, player.bagItems[0].stackCount);
    }

    @Test
    public void shopZeroSellsThePotionAndTheGemForTheQuestsPayAndBuysTheRewardSword() {
        emptyBags();
        Quest quest = ScriptManager.getQuest(1);
        player.stats[7] = quest.rewardGold;           // 200
        player.addItemToBag(quest.rewardItems[0]);    // 铁剑
        game.openShop(0);                            // the chief's "买东西" (task 1, action 4 0)
        assertNotNull(ScriptManager.pickRandomItem(0));  // a drop roll passes the ids' gap before the gem
        assertEquals(1, game.state);
        play.press(Play.FIRE);                        // buy: 小还丹, one, dismiss "购买成功"
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        for (int i = 0; i < 4; i++)
            play.press(Play.RIGHT);                   // 宝石
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        // 200 gold, less 50 for the potion and 100 for the gem, leaves 50.
        assertEquals(200 - 50 - 100, player.stats[7]);
        assertEquals(64, player.bagItems[1].type);
        play.press(Play.RIGHT_SOFT);                  // sell: the sword for a quarter of its price
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        // The sword sells for 200 / 4 = 50, on top of the 50 left.
        assertEquals(50 + 200 / 4, player.stats[7]);
        assertEquals(0, player.gearCount);
    }

    @Test
    public void shopGivesThePotionBoughtAfterTheWholeStackWasSold() {
        emptyBags();
        player.stats[7] = 1000;
        game.openShop(0);
        play.press(Play.FIRE);                        // buy two 小还丹, dismiss "购买成功"
        play.press(Play.FIRE);
        // DOWN raises the count to two before buying.
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.RIGHT_SOFT);                  // leave, come back, sell both
        play.press(Play.RIGHT_SOFT);
        game.openShop(0);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(0, player.stackCount);
        // Selling the last stack empties the sell list, and the shop falls back to the buy / sell
        // choice where LEFT picks buy.
        play.press(Play.LEFT);                        // the empty sell list went back to buy / sell: buy one
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        // Two potions cost 100, both sell for 25 in total, and the potion bought after costs 50.
        assertEquals(1000 - 100 + 25 - 50, player.stats[7]);
        // The potion lands as a new stack of one in the first bag slot.
        assertEquals(1, player.bagItems[0].stackCount);
    }

    @Test
    public void questPopupShowsTheTextAfterItsRedTitle() {
        player.acceptTask(ScriptManager.getQuest(1)); // "你接到了任务[c=0xff0000]驱赶野狼[/c]内容是:打倒两只野狼"
        play.frames(2);
        boolean white = false;                        // its second line, "容是:打倒两只野狼", is drawn white
        // Any white pixel in this region counts as the second line having been drawn.
        for (int x = 43; x < 163; x++)
            for (int y = 77; y < 91; y++)
                white |= Host.pixel(play.screen, x, y) == 0xFFFFFFFF;
        assertTrue(white);
    }

    @Test
    public void hudStaysWholeByTheChiefDownToTheLastTwoSkillKeysStarAndHash() {
        player.stats[22] = 160;           // by the village chief, who locks as the HUD's target
        player.stats[23] = 70;
        play.frames(2);
        assertTrue(player.lockedTarget instanceof BattleUnit);
        assertEquals(0xFFFFFFFF, Host.pixel(play.screen, 139, 306));   // the centre of '*' (frame 40)
        assertEquals(0xFFFFFFFF, Host.pixel(play.screen, 157, 303));   // the top of '#' (frame 41)
    }

    @Test
    public void systemTabTogglesSoundAndContinuesTheGame() {
        // Sound is toggled twice, so the static flag ends as it was found.
        boolean sound = GameUtil.soundOn;
        openTab(6);
        assertTrue(game.detailOpen);
        play.press(Play.DOWN);            // "声音"
        play.press(Play.FIRE);
        assertEquals(!sound, GameUtil.soundOn);
        play.press(Play.FIRE);
        assertEquals(sound, GameUtil.soundOn);
        play.press(Play.UP);              // "继续游戏"
        play.press(Play.FIRE);
        assertEquals(0, game.state);
        assertFalse(game.detailOpen);
        assertEquals(0, game.menuTab);
    }

    @Test
    public void systemTabShowsHelpAndReturnsToTheTitle() {
        openTab(6);
        play.press(Play.DOWN);
        play.press(Play.DOWN);            // "游戏帮助"
        play.press(Play.FIRE);
        assertEquals(3, game.systemScreen);
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, game.systemScreen);
        // UP from the first entry wraps to the last.
        play.press(Play.UP);              // wraps to "回主菜单"
        play.press(Play.FIRE);
        assertEquals(4, game.systemScreen);
        play.press(Play.FIRE);
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertNull(game.player);
    }
}
