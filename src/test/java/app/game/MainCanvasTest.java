/*
 * Drives MainCanvas through Play, where each frame is one paint call on an off-screen image that
 * also advances the game. The tests cover the title menu, the help screen, the run loop's timing
 * and the way into level 1 through the name form. Tests that start a new game call
 * Play.resetStatics first, because the state they read is held in static fields.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainCanvasTest {
    @Test
    public void menuCursorMovesAndFireOpensHelpThenBackReturns() {
        Play play = new Play().toMainMenu();
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertEquals(0, MainCanvas.menuId);
        assertEquals(0, play.canvas.menuCursor);

        // UP at entry 0 wraps to 5. The four DOWN presses then step 5, 0, 1, 2, 3, so DOWN also
        // wraps from 5 back to 0.
        play.press(Play.UP);
        assertEquals(5, play.canvas.menuCursor);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        assertEquals(3, play.canvas.menuCursor);

        play.press(Play.FIRE);
        assertEquals(MainCanvas.HELP, MainCanvas.screenState);
        // The right soft key leaves help for the menu, and the cursor still points at entry 3.
        play.press(Play.RIGHT_SOFT);
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertEquals(3, play.canvas.menuCursor);
    }

    @Test
    public void theLoopOnlyRepaintsSoEachFrameAdvancesGameTimeOnce() throws Exception {
        Play play = new Play().toMainMenu();
        long time = MainCanvas.elapsedTime;
        int pass = MainCanvas.frameIndex;
        // runLoop gets its own thread here. The checks below show that its passes move frameIndex
        // but never the game clock, which only paint advances.
        Thread loop = new Thread(play.canvas::runLoop);   // as Mid's thread runs it
        loop.start();
        while (MainCanvas.frameIndex == pass)
            Thread.sleep(5);
        Thread.sleep(400);                // about five passes; nothing paints off screen
        // Clearing running ends runLoop, so join returns. It is set back afterwards because paint
        // draws nothing while it is false.
        MainCanvas.running = false;
        loop.join();
        MainCanvas.running = true;
        assertEquals(time, MainCanvas.elapsedTime);
        // One paint call adds exactly 80 to elapsedTime, the game time of one frame.
        play.frames(1);
        assertEquals(time + 80, MainCanvas.elapsedTime);
    }

    @Test
    public void newGameAsksForTheNamesThenLevelOnePlaysWithTheKeys() throws Exception {
        Play.resetStatics();
        Play play = new Play().toMainMenu();
        play.canvas.menuCursor = 0;
        play.press(Play.FIRE);
        assertTrue(play.canvas.nameForm != null);
        assertEquals(MainCanvas.PHASE_NAMES, MainCanvas.phase);

        // Fires the form's OK command as the soft key would, with the names left at the defaults
        // checked below.
        play.newGameFormOk();
        assertEquals("陆凌轩", play.canvas.maleName);
        assertEquals("西施", play.canvas.femaleName);
        GameCore game = play.toPlay().game();
        assertEquals(1, game.mapInfo.levelIndex);

        int x = game.player.stats[22];
        play.canvas.keyPressed(Play.RIGHT);
        play.frames(6);
        play.canvas.keyReleased(Play.RIGHT);
        // Holding RIGHT for six frames must raise stats[22], the player's x.
        assertTrue(game.player.stats[22] > x);

        play.canvas.keyPressed(Play.FIRE);
        play.frames(1);
        assertEquals(2, game.player.action);
        play.canvas.keyReleased(Play.FIRE);
    }

    @Test
    public void aSecondNewGameAfterReturningToTheTitleReachesLevelOne() throws Exception {
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        play.press(Play.RIGHT_SOFT);      // menu, system tab, "回主菜单", yes
        play.press(Play.LEFT);
        play.press(Play.FIRE);
        play.press(Play.UP);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);

        play.canvas.menuCursor = 0;
        play.press(Play.FIRE);
        play.canvas.hideNotify();         // as the host does when the name form replaces the canvas
        assertEquals(MainCanvas.PHASE_NAMES, MainCanvas.phase);
        play.newGameFormOk();
        assertEquals(1, play.toPlay().game().mapInfo.levelIndex);
        assertEquals(0, play.game().state);
    }
}
