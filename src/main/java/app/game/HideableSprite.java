/*
 * An actor copied from a source actor that draws its overlay through Actor's renderOverlay only
 * while hidden is false.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class HideableSprite extends Actor {
    public HideableSprite(Actor source) {
        copyFrom(source);
    }

    public final void renderOverlay(Graphics g, int offsetX, int offsetY) {
        if (!this.hidden) {
            super.renderOverlay(g, offsetX, offsetY);
        }
    }
}
