/*
 * Saves a running game into slot 2, then picks continue on the title in a fresh Play, moves to
 * slot 2 and loads it. It checks that the player's position and stats[7] come back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void continueFindsASaveInTheLastSlotAndLoadsThePlayerWhereItWasSaved() throws Exception {
        // Deletes the three record stores of slots 0 to 2 so that only the save made below exists.
        // A store that is absent throws, and that is ignored.
        for (int i = 0; i < 3; i++) {
            for (String name : new String[] {"game", "recordname", "mapId"}) {
                try {
                    RecordStore.deleteRecordStore(name + i);
                } catch (Exception none) {
                }
            }
        }
        Play.resetStatics();
        Play play = new Play().newGame().toPlay();
        GameCore game = play.game();
        game.player.stats[22] = 210;
        game.player.stats[23] = 260;
        game.player.stats[7] = 1234;
        // Twenty frames run before x and y are read, so the saved values are where the player
        // really stands.
        play.frames(20);
        int x = game.player.stats[22], y = game.player.stats[23];
        game.saveGame(2);                 // only the last slot holds a save

        Play.resetStatics();
        Play again = new Play().toMainMenu();
        again.canvas.menuCursor = 1;
        again.press(Play.FIRE);
        assertEquals(1, MainCanvas.menuId);
        again.press(Play.UP);             // the cursor wraps to the last slot
        assertEquals(2, again.canvas.recordCursor);
        again.press(Play.FIRE);
        again.frames(3);
        GameCore loaded = again.game();
        // The stage's first frame may take one walking step (stats[24] pixels) from there.
        assertTrue(Math.abs(loaded.player.stats[22] - x) + Math.abs(loaded.player.stats[23] - y) <= loaded.player.stats[24]);
        assertEquals(1234, loaded.player.stats[7]);
    }
}
