package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainCanvasTest {
    @Test
    public void menuCursorMovesAndFireOpensHelpThenBackReturns() {
        Play play = new Play().toMainMenu();
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertEquals(0, MainCanvas.menuId);
        assertEquals(0, play.canvas.menuCursor);

        play.press(Play.UP);
        assertEquals(5, play.canvas.menuCursor);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        assertEquals(3, play.canvas.menuCursor);

        play.press(Play.FIRE);
        assertEquals(MainCanvas.HELP, MainCanvas.screenState);
        play.press(Play.RIGHT_SOFT);
        assertEquals(MainCanvas.MENU, MainCanvas.screenState);
        assertEquals(3, play.canvas.menuCursor);
    }
}
