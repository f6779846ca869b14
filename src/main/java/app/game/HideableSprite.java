package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Actor whose drawing can be suppressed without removing it.
 */
public final class HideableSprite extends Actor {
    public HideableSprite() {
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (!this.hidden) {
            super.draw(g, offsetX, offsetY);
        }
    }

    public boolean hidden;
}
