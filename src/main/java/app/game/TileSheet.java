/*
 * Draws a single cell from a sprite sheet of equal-size frames laid out in rows of columns,
 * computing the cell's source offset from the frame index before passing it to Painter.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {

	public Image image;
	public int frameWidth;
	public int frameHeight;
	public int columns;

	/**
	 * Frames are numbered row by row: with 4 columns and 32x32 frames, frame 6 reads from source x
	 * 64, y 32.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		Painter.drawImage(g, image, x, y, frameWidth, frameHeight, (frame % columns) * frameWidth, (frame / columns) * frameHeight, anchor);
	}

	/**
	 * Does the same cell lookup, but draws through drawRegion so an orientation can be applied.
	 */
	public final void drawFrameAt(Graphics g, int frame, int x, int y, int anchor, int orientation) {
		Painter.drawRegion(g, image, x, y, frameWidth, frameHeight, (frame % columns) * frameWidth, (frame / columns) * frameHeight, anchor, orientation);
	}
}
