/*
 * Holds the state that ListBox paints: the items, the selection, the box geometry, the scroll
 * offset, the marquee counter and the clip size. moveUp and moveDown change the selection with
 * wrap-around and restart the marquee.
 */
package app.game;

import javax.microedition.lcdui.Image;

public class ScrollList implements FontHolder {
    public String[] items;
    public int selectedIndex;
    public int posX;
    public int posY;
    public Image cornerImage;
    public int width;
    public int height;
    public int lineSpacing;
    public int mode;
    public int level;
    public int scrollOffset;
    public int marqueeTick;
    public int clipWidth;
    public int clipHeight;
    public int visibleCount;

 
    /**
     * Wraps from the first item to the last and resets marqueeTick so scrolling text restarts.
     */
    public final void moveUp() {
        this.marqueeTick = 1;
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0) {
            this.selectedIndex = (this.items.length - 1);
        }
    }

 
    /**
     * Wraps from the last item to the first. With an empty items array moveDown leaves
     * selectedIndex at 0, while moveUp leaves it at -1.
     */
    public final void moveDown() {
        this.marqueeTick = 1;
        this.selectedIndex += 1;
        if (this.selectedIndex > this.items.length - 1) {
            this.selectedIndex = 0;
        }
    }
}
