package app.game;

import game.main.Mid;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as the MIDlet joins it, one frame per call: the canvas's paint advances its state
 * (as it does on the phone) and draws onto a 240x320 image. Keys go through keyPressed/keyReleased.
 */
final class Play {
    /**
     * Key codes passed to keyPressed for the arrows, fire and soft keys. Digit keys use their
     * character codes instead, as KEY_7 does in SkillCastTest.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final MainCanvas canvas;
    final Image screen;
    final Graphics g;

    Play() {
        Host.start();
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        Mid mid = new Mid();
        Mid.instance = mid;
        Mid.display = Display.getDisplay(mid);
        canvas = new MainCanvas();
        Mid.gameCanvas = canvas;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            canvas.paint(g);
    }

    /**
     * One frame while the key is down and one after release, so state that is polled each frame
     * sees both the press and the release.
     */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** From the splash through the sound question ("on": no track ships, so nothing plays) to the main menu. */
    Play toMainMenu() {
        // At most 300 frames. If MENU is never reached, the FIRE below still goes to whatever
        // screen is up.
        for (int i = 0; i < 300 && MainCanvas.screenState != MainCanvas.MENU; i++)
            frames(1);
        press(FIRE);
        return this;
    }

    /** New game: the name form is answered with its OK command, then level 1 loads. */
    Play newGame() throws Exception {
        toMainMenu();
        // Set directly instead of by key presses: entry 0 starts a new game.
        canvas.menuCursor = 0;
        press(FIRE);
        return newGameFormOk();
    }

    /** Answers the name form with its OK command (as the phone's soft key does); level 1 loads. */
    Play newGameFormOk() throws Exception {
        Transition form = canvas.nameForm;
        // okCommand is private, so it is read by reflection. Renaming the field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field ok = Transition.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        form.commandAction((Command) ok.get(form), form);
        // Three frames let level 1 load.
        frames(3);
        return this;
    }

    GameCore game() {
        return canvas.gameCore;
    }

    /**
     * Before a new game: statics that other tests leave behind and a new game keeps. The UI sheets
     * are loaded only when null (and ResourceCache keeps sheets by name); runLoop sets running on
     * the phone, and paint draws nothing without it. The game's own log is switched off.
     */
    static void resetStatics() {
        GameUtil.debugLog = false;
        MainCanvas.running = true;
        MainCanvas.keyFlags = 0;
        GameCore.nextScene = null;
        GameCore.effectSprites = null;
        GameCore.headSprites = null;
        GameCore.iconSheet = null;
        GameCore.fontSheet = null;
        GameCore.buttonSkin = null;
        GameCore.boxSprite = null;
        GameCore.effectBatch = null;
        GameCore.dialogSkin = null;
        GameCore.cardSprites = null;
        ResourceCache.clearCache();
    }

    /** Dismisses what level 1 opens first (popups, script dialogue) until the game runs in state 0. */
    Play toPlay() {
        GameCore game = game();
        // At most 60 presses. The caller asserts on whatever state this ends in.
        for (int i = 0; i < 60 && (game.state != 0 || game.buttons != null || game.pendingEvents.size() > 0
                || game.currentPanel != null || game.gameData.waitTarget != -1); i++)
            press(FIRE);
        return this;
    }
}
