package app.game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 26: the script's tasks as the game steps them. */
public class ScriptTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void reset() throws Exception {
        Fixture.reset();
    }

    @Test
    public void choosingAStepThatHoldsAChoiceShowsItsMenu() throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        Fixture.loadScript(game);
        ScriptManager script = game.gameData;
        // task 3's step 0 is a choice whose entries lead to step 0, a step with a choice action
        script.pendingTaskId = 3;
        assertTrue(script.retryTask());
        MainCanvas.keyFlags = 2;
        game.updateFrame();
        assertEquals(1, script.choiceCursor);
        MainCanvas.keyFlags = 8;
        game.updateFrame();
        assertEquals(0, script.stepIndex);
        assertNotNull(script.choices);
        assertEquals("选择", script.choiceTitle);
        assertEquals(0, script.choiceCursor);
    }
}
