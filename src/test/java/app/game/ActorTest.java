package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6: actors run through GameCore's update (updateFrame -> update -> updateSprites). */
public class ActorTest {
    @BeforeClass
    public static void host() {
        Host.start();
        screen = Image.createImage(240, 320);
    }

    @After
    public void reset() throws Exception {
        Fixture.reset();
    }

    static Image screen;

    /** One frame as the canvas runs it (update, then paint), 50 ms of game time later. */
    static void frame(GameCore game, int keys) {
        // Moving the start back 50 ms makes the game clock read 50 ms later without waiting.
        GameUtil.startTime -= 50;
        // A bit set held for this frame: in these tests 8 is the action key, 256 walks left and 32
        // uses quick item 1.
        MainCanvas.keyFlags = keys;
        game.updateFrame();
        game.paint(screen.getGraphics());
    }

    /** A monster as a Spawner makes it (mode 0), on the test character sheet, at (x, y). */
    static Monster monster(GameCore game, int x, int y, int hp, int attack) {
        Fixture.cacheSheet("wt_monster", Fixture.characterSheet());
        // The monster's 25 data values; indices not set stay 0.
        short[] data = new short[25];
        data[0] = 1;        // level
        data[2] = (short) hp;
        data[3] = (short) attack;
        data[10] = 12;      // exp
        data[11] = 20;      // gold
        data[14] = 100;     // drop chance
        Monster monster = new Monster("wt_monster", 1, 0, data);
        monster.setAiMode(0);
        monster.setState(0, 2);
        monster.stage = game;
        // Type 50 is the monster whose kills quest 7 counts in the test script.
        monster.type = Fixture.QUEST_MONSTER;
        monster.setPosition(x, y);
        game.addSprite(monster);
        return monster;
    }

    static boolean inSprites(GameCore game, BaseActor actor) {
        for (int i = 0; i < game.spriteCount; i++)
            if (game.sprites[i] == actor)
                return true;
        return false;
    }

    static int distance(BaseActor a, BaseActor b) {
        // stats[22] and stats[23] hold x and y; this is their Manhattan distance.
        return Math.abs(a.stats[22] - b.stats[22]) + Math.abs(a.stats[23] - b.stats[23]);
    }

    @Test
    public void monsterChasesAndHitsThePlayerWhoKillsItForExpGoldAndDrop() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        Fixture.fixRandom();
        GameCore.unlockFlags[0] = GameCore.unlockFlags[3] = false;
        PlayerActor player = game.player;
        Monster monster = monster(game, player.stats[22] + 100, player.stats[23], 30, 60);
        monster.stats[16] = 5; // defence
        assertTrue(inSprites(game, monster));
        int start = distance(monster, player), hp = player.stats[0];
        // Runs until the player's hp first drops, at most 400 frames (20 s of game time).
        for (int i = 0; i < 400 && player.stats[0] == hp; i++)
            frame(game, 0);
        // it came to the player and hit: 60 less the player's magic (at least 1)
        assertTrue("hit", player.stats[0] < hp);
        assertTrue("chased " + start + " -> " + distance(monster, player), distance(monster, player) < 40);
        assertTrue(hp - player.stats[0] <= 60);
        assertEquals(30, monster.stats[0]);

        int exp = player.stats[5], gold = player.stats[7], level = player.stats[4], bag = player.stackCount;
        // The blow the monster takes: the player's attack less the defence 5 set above.
        int attack = player.attack() - 5;
        for (int i = 0; i < 100 && !monster.dead; i++)
            frame(game, i % 4 == 0 ? 8 : 0);
        assertTrue("killed", monster.dead);
        // one blow: attack less defence, doubled on a critical (the fixed roll 49 <= the player's defence)
        assertEquals(30 - (49 <= player.getDefense() ? 2 * attack : attack), monster.stats[0]);
        for (int i = 0; i < 100 && inSprites(game, monster); i++)
            frame(game, 0);
        // dying ran its course (action 20) and the update dropped it from the sprites
        assertEquals(20, monster.action);
        assertFalse(inSprites(game, monster));
        // Either the monster's 12 exp were added or they brought a level-up.
        assertTrue(player.stats[5] == exp + 12 || player.stats[4] > level);
        assertEquals(gold + 20, player.stats[7]);
        assertEquals(20, monster.goldDrop);
        // the drop (fixed rolls: chance 100 of 100, pool 0 -> item 0) is in the bag
        assertEquals(bag + 1, player.stackCount);
        assertEquals(0, player.bagItems[bag].type);
    }

    @Test
    public void deathByAMonstersHitsReachesTheFailurePopupWhoseBackKeyReturnsToTheTitle() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        PlayerActor player = game.player;
        // Attack 500 from 30 px away, so the player dies within the frame limit.
        monster(game, player.stats[22] + 30, player.stats[23], 30, 500);
        for (int i = 0; i < 400 && !game.failed; i++)
            frame(game, 0);
        assertEquals(6, player.action);
        assertTrue(game.failed);
        // Exactly one failure prompt, either still queued as an event or already shown as buttons.
        assertEquals(1, game.pendingEvents.size() + (game.buttons != null ? 1 : 0));
        MainCanvas.keyFlags = 16384;      // 回主菜单
        game.updateFrame();
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        // Going back to the title drops the player.
        assertNull(game.player);
    }

    @Test
    public void chestWalkedUpToOpensWithTheActionKeyOnce() throws Exception {
        GameCore game = Fixture.game(new int[] {38}, 100, 100);
        Fixture.loadScript(game);
        PlayerActor player = game.player;
        ItemPickup chest = (ItemPickup) ObjectList.sceneObjects.elementAt(0);
        chest.animator = new FrameAnimator(Fixture.characterSheet());
        assertEquals(14, chest.kind);
        assertFalse(chest.collected);
        int bag = player.stackCount;
        // walked into from the right, it stops the player at its edge; then the action key opens it
        player.setPosition(140, 100);
        // Twenty frames walking left from x 140 towards the chest at 100.
        for (int i = 0; i < 20; i++)
            frame(game, 256);
        // Between 100 and 120: the chest's box stopped the player instead of letting it pass.
        assertTrue(player.stats[22] > 100 && player.stats[22] < 120);
        frame(game, 0);
        // One idle frame beside the chest sets autoBattle before any key.
        assertTrue(game.autoBattle);
        frame(game, 8);
        assertTrue(chest.collected);
        assertEquals(bag + 1, player.stackCount);
        assertEquals(0, player.bagItems[bag].type);
        // The open chest is remembered under the key "17-0".
        assertTrue(PlayerActor.effectCache.containsKey(Fixture.LEVEL + "-0"));
        // an open chest gives nothing more; the key then swings the sword
        assertFalse(game.tryAutoAction());
        frame(game, 8);
        assertEquals(bag + 1, player.stackCount);
    }

    @Test
    public void playerHitsAnNpcOfKind17() throws Exception {
        GameCore game = Fixture.game(new int[] {6}, 110, 100);
        Fixture.fixRandom();
        Npc npc = (Npc) ObjectList.sceneObjects.elementAt(0);
        npc.animator = new FrameAnimator(Fixture.characterSheet());
        // Enough hp that a single hit cannot kill it, so its hp can be compared.
        npc.stats[0] = npc.stats[1] = 1000;
        assertEquals(17, npc.kind);
        // hp is read after one frame so that only the hits that follow count.
        frame(game, 0);
        int hp = npc.stats[0];
        for (int i = 0; i < 40 && npc.stats[0] == hp; i++)
            frame(game, i % 4 == 0 ? 8 : 0);
        assertTrue(npc.stats[0] < hp);
    }

    @Test
    public void aHitThatDoesNotKillPushesTheMonsterBackAndTurnsItToThePlayer() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.fixRandom();
        PlayerActor player = game.player;
        Monster monster = monster(game, 200, 200, 1000, 1);
        monster.stats[16] = 5;
        player.facing = 3; // right
        int attack = player.attack() - 5;
        // Called directly, so the player's hit lands without running a frame.
        monster.onCollide(player);
        assertEquals(1000 - (49 <= player.getDefense() ? 2 * attack : attack), monster.stats[0]);
        assertFalse(monster.dead);
        assertEquals(3, monster.action);
        // Pushed 10 px along the player's facing (right): 200 to 210, y unchanged.
        assertEquals(210, monster.stats[22]);
        assertEquals(200, monster.stats[23]);
        // Facing 2 is left, towards the player who faces 3, right.
        assertEquals(2, monster.facing);
    }

    /** The canvas's frames (Play), 50 ms of game time each. */
    static void run(Play play, int frames) {
        for (int i = 0; i < frames; i++) {
            // Same 50 ms clock step as frame().
            GameUtil.startTime -= 50;
            play.frames(1);
        }
    }

    /**
     * Set by leftOfLevelOnesMonster and read by the tests that call it.
     */
    static BaseActor monster;

    /**
     * A new game in play, the player facing right dx px left of level 1's PatrolEnemy, which fixed
     * rolls keep idle.
     */
    static Play leftOfLevelOnesMonster(int dx) throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        Fixture.fixRandom();
        // If there are several, the last PatrolEnemy in the sprites is taken.
        for (int i = 0; i < game.spriteCount; i++)
            if (game.sprites[i] instanceof PatrolEnemy)
                monster = game.sprites[i];
        // dx px to the left on the same row.
        game.player.setPosition(monster.stats[22] - dx, monster.stats[23]);
        game.player.facing = 3;
        return play;
    }

    @Test
    public void theComboFromBesideAMonsterTakesItsHp() throws Exception {
        // 32 px: between the 28 px slot a Monster walks to and the 40 px range the others attack from
        Play play = leftOfLevelOnesMonster(32);
        int hp = monster.stats[0];
        // Three presses of fire, each held one frame and then released for three.
        for (int i = 0; i < 3; i++) {
            play.canvas.keyPressed(Play.FIRE);
            run(play, 1);
            play.canvas.keyReleased(Play.FIRE);
            run(play, 3);
        }
        assertTrue(monster.stats[0] < hp);
    }

    @Test
    public void theDashOnAHotKeyTakesHpOffAMonster() throws Exception {
        Play play = leftOfLevelOnesMonster(40);
        PlayerActor player = play.game().player;
        play.game().skillKeys[0] = 2;          // skill 2, the dash (action 38), on key 7
        int hp = monster.stats[0];
        // 55 is the character code of '7'.
        play.press(55);
        assertEquals(38, player.action);
        // Until the dash ends, at most 40 frames.
        for (int i = 0; i < 40 && player.action == 38; i++)
            run(play, 1);
        assertTrue(monster.stats[0] < hp);
    }

    @Test
    public void anAttackStartedAfterAFinishedSequenceFindsItsHitBox() throws Exception {
        leftOfLevelOnesMonster(100);
        long now = GameUtil.currentTime();
        // Drawing at now and 10 s later plays the sequence through to its end.
        monster.animator.draw(screen.getGraphics(), 17, now, 0, 0, false);
        monster.animator.draw(screen.getGraphics(), 17, now + 10000, 0, 0, false);
        assertEquals(-1, monster.animator.frame);   // played to its end
        monster.setState(2, 3);     // resets the animation; the update tests the box before a draw
        monster.updateByState();
        // The attack's 80 px box is found though the animator last stood at frame -1.
        assertEquals(80, monster.getDrawRect().width);
    }

    /**
     * The 5 s timeout fails the test instead of letting it hang if the spot search never gives up.
     */
    @Test(timeout = 5000)
    public void minionsWithNoFreeSpotBesideThePlayerAreNotSpawned() throws Exception {
        GameCore game = Fixture.game(new int[] {6, 2, 39, 3}, 110, 100);
        // a decoration whose box covers the level takes every spot beside the player
        ((Actor) ObjectList.sceneObjects.elementAt(2)).collisionBox = new short[] {-2000, -2000, 2000, 2000};
        // Action 31 is set on the npc, the NpcEnemy and the BossEnemy; the sprite count must not
        // change.
        int sprites = game.spriteCount;
        ((Npc) ObjectList.sceneObjects.elementAt(0)).setAction((byte) 31);
        ((NpcEnemy) ObjectList.sceneObjects.elementAt(1)).setAction((byte) 31);
        ((BossEnemy) ObjectList.sceneObjects.elementAt(3)).setAction((byte) 31);
        assertEquals(sprites, game.spriteCount);
    }

    @Test
    public void aChestWhoseItemTheScriptLacksOpensEmpty() throws Exception {
        GameCore game = Fixture.game(new int[] {38}, 100, 100);
        Fixture.loadScript(game);
        ItemPickup chest = (ItemPickup) ObjectList.sceneObjects.elementAt(0);
        chest.animator = new FrameAnimator(Fixture.characterSheet());
        // The test script has only item 0, so 99 is absent.
        chest.itemId = 99;
        int bag = game.player.stackCount;
        // 18 px right of the chest at 100, near enough to open it without walking.
        game.player.setPosition(118, 100);
        frame(game, 0);
        frame(game, 8);
        assertTrue(chest.collected);
        assertEquals(bag, game.player.stackCount);
    }

    @Test
    public void aQuickItemUsesOneFromTheFirstOfTwoStacks() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        PlayerActor player = game.player;
        int bag = player.stackCount;
        // Twelve single items stack as 10 then 2; using one takes it from the first (10 to 9).
        for (int i = 0; i < 12; i++)
            player.addItemToBag(new Creature(ScriptManager.getItem(0), 1, game));
        game.quickItem1 = 0;                     // item 0 on quick key 1
        frame(game, 32);
        assertEquals(9, player.bagItems[bag].stackCount);
        assertEquals(2, player.bagItems[bag + 1].stackCount);
    }

    @Test
    public void anActorWhoseStreamEndsInTheCollisionBoxKeepsTheDefaultBounds() throws Exception {
        Actor actor = Actor.readFrom(new java.io.DataInputStream(new java.io.ByteArrayInputStream(Fixture.bytes(new Fixture.Body() {
            public void write(java.io.DataOutputStream out) throws java.io.IOException {
                // The header Fixture.scene writes: byte 0, short type 38, two zero bytes, then 0
                // extra values.
                out.write(new byte[] {0, 0, 38, 0, 0, 0});      // type 38, no extra values
                for (int v : new int[] {100, 100, -8, -8, 8, 8, -8})  // position, view box, 1 of 4 box values
                    out.writeShort(v);
            }
        }))));
        actor.spriteWidth = 20;
        // Width 20 comes from spriteWidth because the cut-off collision box is not used.
        assertEquals(20, actor.getHitRect().width);
    }

    @Test
    public void aPatrolEnemysSlideTurnsItToThePlayerBehindIt() throws Exception {
        GameCore game = Fixture.game(new int[] {1}, 130, 100);
        PatrolEnemy enemy = (PatrolEnemy) ObjectList.sceneObjects.elementAt(0);
        enemy.animator = new FrameAnimator(Fixture.characterSheet());
        enemy.alerted = true;
        enemy.setState(0, 3);               // facing right, the player on its left
        // Until the slide (action 33) starts, at most 100 frames.
        for (int i = 0; i < 100 && enemy.action != 33; i++)
            frame(game, 0);
        assertEquals(33, enemy.action);     // stats[1] below 100: the damage threshold is 0
        assertEquals(2, enemy.facing);
    }
}
