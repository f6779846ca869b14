/*
 * Static drawing helpers on an LCDUI Graphics: drawRegion puts its arguments in the order that
 * Graphics.drawRegion expects, and drawImage calls it with transform 0. Text goes either through
 * the shared MainCanvas.textFont or through GameCore.drawText. fillFrame fills a box with a fixed
 * colour and then outlines it with a two-colour border.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing utility: renders image regions, text and framed boxes
public final class Painter {

    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY, int anchor, int transform) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }

    public static void drawObject(Graphics g, Animation obj, int frame, int x, int y, int transform) {
        obj.drawSprite(g, frame, x, y, transform);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY, int anchor) {
        drawRegion(g, img, x, y, w, h, srcX, srcY, anchor, 0);
    }

    public static void drawText(Graphics g, int color, String text, int x, int y, int anchor, boolean imageDigits) {
        if (!imageDigits) {
            MainCanvas.textFont.setColor(color);
            MainCanvas.textFont.drawText(g, text, x, y, anchor);
            // Sets the shared font back to -1 instead of leaving the requested colour on it for
            // later callers.
            MainCanvas.textFont.setColor(-1);
        } else {
            GameCore.drawText(g, x, y, text, color);
        }
    }

    public static void fillFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(28784);
        g.fillRect(x, y, w, h);
        drawFrame(g, x, y, w, h);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrameWithColor(g, x, y, w, h, -2);
    }

    private static void drawFrameWithColor(Graphics g, int x, int y, int w, int h, int fillColor) {
        // -2 means no fill; drawFrame passes it so that only the outline is drawn.
        if (fillColor > -2) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        }
        g.setColor(242122);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        // The outer rectangle is drawn again in a second colour, so the outer line ends up in this
        // colour and the inner line keeps the first one.
        g.setColor(153968);
        g.drawRect(x, y, w, h);
    }
}
