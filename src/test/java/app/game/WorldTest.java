/*
 * Builds small levels with Fixture to check the scene factory, the camera's tile drawing, script
 * dialogue, quests, quest saving and the choice menu. It also starts real new games through Play
 * to check level 1's border, its QTE zone and the village chief's page. Fixture-built tests get
 * Fixture.reset after each run, and Play-based ones call Play.resetStatics first. Host starts the
 * emulator once for the class.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 7: a level map and a scene made here, the camera, script, dialogue, quest and save. */
public class WorldTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void reset() throws Exception {
        Fixture.reset();
    }

    @Test
    public void sceneFactoryMakesEachObjectTypeAsItsClass() throws Exception {
        // types[i] and classes[i] are pairs: object type types[i] must be made as exactly
        // classes[i]. So types 2 and 4 both give NpcEnemy, 41 and 42 BattleUnit, 67 and 68
        // Trigger, and 74 and 39 HideableSprite.
        int[] types = {1, 2, 3, 4, 5, 6, 7, 37, 38, 40, 41, 42, 66, 67, 68, 71, 85, 74, 39};
        Class<?>[] classes = {PatrolEnemy.class, NpcEnemy.class, BossEnemy.class, NpcEnemy.class, EnemyBehavior.class,
            Npc.class, Spawner.class, Creature.class, ItemPickup.class, StageFrame.class, BattleUnit.class, BattleUnit.class,
            QteEvent.class, Trigger.class, Trigger.class, ActionPanel.class, SavePoint.class, HideableSprite.class, HideableSprite.class};
        GameCore game = Fixture.game(types, 150, 150);
        assertEquals(types.length, ObjectList.sceneObjects.size());
        for (int i = 0; i < types.length; i++) {
            Object made = ObjectList.sceneObjects.elementAt(i);
            assertEquals("type " + types[i], classes[i], made.getClass());
            // Each made object must also point back at the game that built it.
            assertSame(game, ((BaseActor) made).stage);
        }
        // each object is in the game's sprite list (and the player too); type 74 starts inactive
        assertEquals(types.length + 1, game.spriteCount);
        // Index 17 is type 74, the object created inactive.
        assertFalse(((BaseActor) ObjectList.sceneObjects.elementAt(17)).active);
        assertEquals(1, game.enemies.length);
        // Index 8 is type 38, the ItemPickup.
        assertEquals(14, ((BaseActor) ObjectList.sceneObjects.elementAt(8)).kind);
        assertEquals(Fixture.LEVEL + "-8", ((ItemPickup) ObjectList.sceneObjects.elementAt(8)).itemKey);
        // the cutscene: one track on actor 0 (type 1) with two keyframes
        assertEquals(1, game.scenes.length);
        assertEquals(10, game.scenes[0].totalFrames);
        assertEquals(0, game.scenes[0].tracks[0].actorIndex);
        assertEquals(1, game.scenes[0].tracks[0].actorType);
        // The second keyframe starts at frame 5, halfway through the 10-frame scene.
        ShopItem key = game.scenes[0].tracks[0].items[1];
        assertEquals(5, key.startFrame);
        assertEquals(1, key.kind);
        assertEquals(160, key.sourceX);
        assertEquals(150, key.sourceY);
        assertTrue(key.flipped);
        assertEquals(-1, key.portraitFrame);
    }

    @Test
    public void levelOnesBorderStopsThePlayerWithoutEndingTheGame() throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        // Thirty frames walking left must end against the map border. x stays at least one tile
        // from the left edge and below 100, and the game is not marked failed.
        play.canvas.keyPressed(Play.LEFT);
        play.frames(30);
        play.canvas.keyReleased(Play.LEFT);
        assertFalse(game.failed);
        assertTrue(game.player.stats[22] >= Fixture.TILE && game.player.stats[22] < 100);
    }

    @Test
    public void levelOnesQteZoneWalkedUpToShowsItsPromptForAMappedKey() throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        QteEvent qte = null;
        // The last QteEvent among the sprites is used, and the test needs level 1 to hold at least
        // one.
        for (int i = 0; i < game.spriteCount; i++)
            if (game.sprites[i] instanceof QteEvent)
                qte = (QteEvent) game.sprites[i];
        // The player starts 40 px right of the QTE and walks left for 20 frames into its zone,
        // which must make it the active QTE.
        game.player.setPosition(qte.stats[22] + 40, qte.stats[23]);
        play.canvas.keyPressed(Play.LEFT);
        play.frames(20);
        play.canvas.keyReleased(Play.LEFT);
        assertSame(qte, game.activeQte);
        // A non-zero key mask shows that the QTE's trigger key maps to a key the canvas handles.
        assertTrue(MainCanvas.getKeyMask(qte.triggerKey) != 0);
    }

    /** Every 8th screen pixel shows the colour of the tile under it: (col + row) % 4. */
    static void assertTilesUnderView(Camera camera) {
        Image screen = Image.createImage(240, 320);
        camera.paint(screen.getGraphics());
        // Samples start 4 px in and step by 8. With the view at (100, 37), the first sample reads
        // world point (104, 41).
        for (int sx = 4; sx < 240; sx += 8)
            for (int sy = 4; sy < 320; sy += 8) {
                // Because the colour index is (col + row) % 4, a tile drawn one column or row off
                // reads a different COLOURS entry.
                int col = (Camera.viewX + sx) / Fixture.TILE, row = (Camera.viewY + sy) / Fixture.TILE;
                assertEquals("view " + Camera.viewX + "," + Camera.viewY + " screen " + sx + "," + sy,
                        Fixture.COLOURS[(col + row) % 4], Host.pixel(screen, sx, sy));
            }
    }

    @Test
    public void cameraDrawsTheTilesWhereItLooksAlsoAfterJumpsWiderThanItsBuffer() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Camera camera = game.camera;
        assertEquals(Fixture.COLS, camera.cols);
        assertEquals(Fixture.COLS * Fixture.TILE, camera.worldWidth);
        assertEquals(Fixture.ROWS * Fixture.TILE, camera.worldHeight);
        // A first view, then a small step of 4 px right and 8 px down, then the jumps.
        camera.scrollTo(100, 37);
        assertTilesUnderView(camera);
        camera.scrollTo(104, 45);
        assertTilesUnderView(camera);
        // jumps right/down and back left/up by more than the ring (272 x 352 px)
        assertTrue(600 - 104 > camera.bufferWidth && 600 - 45 > camera.bufferHeight);
        camera.scrollTo(600, 600);
        assertTilesUnderView(camera);
        camera.scrollTo(3, 7);
        assertTilesUnderView(camera);
        // The last two jumps move mostly along one axis: far right with y kept, then back left and
        // far down.
        camera.scrollTo(500, 7);
        assertTilesUnderView(camera);
        camera.scrollTo(20, 500);
        assertTilesUnderView(camera);
    }

    static String text(MapNode line) {
        // Joins the text of a line's StyledText pieces so that a whole line compares as one
        // string.
        StringBuffer s = new StringBuffer();
        for (StyledText t : line.items)
            s.append(t.text);
        return s.toString();
    }

    @Test
    public void dialoguePutsInTheHeroinesAndTheHerosNames() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        // The names are set before the script loads, and dialogue 5's first line must come out
        // with 小美 and 阿强 in it.
        game.canvas.maleName = "阿强";
        game.canvas.femaleName = "小美";
        Fixture.loadScript(game);
        MapNode node = (MapNode) ScriptManager.dialogues.get("5");
        assertEquals("小美，跟上阿强。", text(node.children[0]));
    }

    @Test
    public void theChiefsPageFillsInByItselfAsFramesPassWithNoKey() throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        game.player.stats[22] = 160;      // by the village chief
        game.player.stats[23] = 70;
        play.press(Play.FIRE);            // his first page opens, still empty
        assertNotNull(game.currentPanel);
        assertTrue(game.paused);
        // Captures a 220x14 strip at (10, 269) of the drawn screen before and after three frames.
        // A change there, with revealChars at least 2, shows that text appears without any key.
        int[] empty = new int[220 * 14], shown = new int[220 * 14];
        play.screen.getRGB(empty, 0, 220, 10, 269, 220, 14);
        for (int i = 0; i < 3; i++) {     // no key, 20 ms between frames
            Thread.sleep(20);
            play.frames(1);
        }
        assertTrue(game.revealChars >= 2);
        play.screen.getRGB(shown, 0, 220, 10, 269, 220, 14);
        assertFalse(java.util.Arrays.equals(empty, shown));
    }

    @Test
    public void scriptOpensDialogueGivesQuestAndTheQuestPaysOnceThoughNpcSharesIt() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        PlayerActor player = game.player;
        ScriptManager script = game.gameData;
        Quest quest = ScriptManager.getQuest(Fixture.QUEST);
        // an NPC (hostile BattleUnit, no slot) that holds the same quest, next to the player
        Actor source = new Actor();
        // extraData holds Fixture.QUEST, the quest this hostile unit shares with the script, and
        // the unit stands 200 px right of the player.
        source.extraData = new short[] {1, 0, -1, Fixture.QUEST, 100};
        source.stage = game;
        source.animator = new FrameAnimator(Fixture.characterSheet());
        source.stats[22] = player.stats[22] + 200;
        source.stats[23] = player.stats[23];
        BattleUnit npc = new BattleUnit(game, source, false);
        game.addSprite(npc);

        script.pendingTaskId = 1;
        // Task 1 runs and waits on target 5 before any quest is taken.
        assertTrue(script.retryTask());
        assertEquals(5, script.waitTarget);
        assertEquals(0, player.taskCount);
        // the game opens the panel, then the close key moves the script on: quest 7 is accepted
        game.updateFrame();
        MainCanvas.keyFlags = 16384;
        game.updateFrame();
        assertEquals(-1, script.waitTarget);
        assertEquals(1, player.taskCount);
        assertSame(quest, player.tasks[0]);
        assertEquals(1, quest.state);

        // killing the monster the quest asks for completes it (state 2)
        Monster monster = new Monster();
        monster.kind = 1;
        monster.type = Fixture.QUEST_MONSTER;
        // Killing a monster of kind 1 and type QUEST_MONSTER completes the quest.
        player.onActorKilled(monster);
        assertEquals(2, quest.state);

        int gold = player.stats[7], exp = player.stats[5], level = player.stats[4];
        script.pendingTaskId = 2;
        assertTrue(script.retryTask());
        assertEquals(3, quest.state);
        assertEquals(gold + Fixture.QUEST_GOLD, player.stats[7]);
        // Exp may not equal the old value plus the reward if the player gained a level, so a
        // higher level is also accepted.
        assertTrue(player.stats[5] == exp + Fixture.QUEST_EXP || player.stats[4] > level);
        int paidExp = player.stats[5];
        // the NPC's check sees the shared quest done; frames later nothing is paid again
        assertEquals(1, npc.tasks.length);
        for (int i = 0; i < 6; i++) {
            // keyFlags is set again before each frame. Six frames give the NPC time to check the
            // shared quest and drop it.
            MainCanvas.keyFlags = 8; // dismisses the message popups first
            game.updateFrame();
        }
        assertEquals(0, npc.tasks.length);
        // Setting state 3 again must pay neither gold nor exp a second time.
        quest.setState((byte) 3);
        assertEquals(gold + Fixture.QUEST_GOLD, player.stats[7]);
        assertEquals(paidExp, player.stats[5]);
    }

    @Test
    public void questWithRewardsSavesAgainAfterItWasLoaded() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        Quest quest = ScriptManager.getQuest(Fixture.QUEST);
        quest.setState((byte) 1);
        byte[] saved = save(quest);
        Quest loaded = new Quest(game);
        // The quest, saved in state 1, is loaded into a new Quest and saved again; equal bytes
        // show that the reward item round-trips.
        loaded.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(Fixture.QUEST, loaded.id);
        assertEquals(1, loaded.rewardItems.length);
        assertEquals(0, loaded.rewardItems[0].type);
        assertArrayEquals(saved, save(loaded));
    }

    static byte[] save(Quest quest) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        quest.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void choiceMenuBoxStaysInsideTheScreen() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        ScriptManager script = game.gameData;
        script.pendingTaskId = 3;
        assertTrue(script.retryTask());
        assertEquals(3, script.choices.length);
        // An icon sheet in blue 0x0000FF makes the box border easy to find, and the black
        // background makes the fill colour stand out.
        GameCore.iconSheet = Fixture.pixelSheet(0x0000FF);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        script.drawChoices(g);
        int fill = 0xFFFFE3AD;
        // The box fill must reach x 12 and x 226 on row 60. The blue border must then be found
        // between x 226 and 239, inside the 240 px screen.
        assertEquals(fill, Host.pixel(screen, 12, 60));
        assertEquals(fill, Host.pixel(screen, 226, 60));
        // the right border (one blue pixel) is on screen
        boolean border = false;
        for (int x = 226; x < 240; x++)
            border |= Host.pixel(screen, x, 60) == 0xFF0000FF;
        assertTrue(border);
    }

    @Test
    public void choosingAStepThatHoldsAChoiceShowsItsMenu() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        ScriptManager script = game.gameData;
        // task 3's step 0 is a choice whose entries lead to step 0, a step with a choice action
        script.pendingTaskId = 3;
        assertTrue(script.retryTask());
        // keyFlags 2 moves the choice cursor down from 0 to 1, and keyFlags 8 then picks that
        // entry.
        MainCanvas.keyFlags = 2;
        game.updateFrame();
        assertEquals(1, script.choiceCursor);
        MainCanvas.keyFlags = 8;
        game.updateFrame();
        // The chosen entry leads to step 0, which is itself a choice, so the menu opens again with
        // its title and the cursor back at 0.
        assertEquals(0, script.stepIndex);
        assertNotNull(script.choices);
        assertEquals("选择", script.choiceTitle);
        assertEquals(0, script.choiceCursor);
    }
}
