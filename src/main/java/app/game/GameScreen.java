package app.game;

import javax.microedition.lcdui.Graphics;

// A full-screen page that GameCore.nextScene runs in place of the game.
public interface GameScreen {
    void paint(Graphics g);

    /**
     * Advances the page's state; drawing belongs in paint.
     */
    void update();
}
