/*
 * Keeps two stacks of ListBox menus, pages and overlays, each held in a Vector whose last element
 * is the top. The key handlers read MainCanvas key bits, move the top list's selection, pop or
 * clear a stack, and pass the selected item (with its marker character removed) to owner.openPage.
 * Each handler ends with MainCanvas.clearKeys, so a press is handled once. Painting runs from
 * bottom to top, so the top list is drawn last, and emptying a stack resets owner.overlayMode to
 * 0.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PageStack implements MapData, FontHolder {
    public GameCore owner;
    public Vector pages = new Vector(0, 1);
    public Vector overlays = new Vector(0, 1);

    public PageStack(GameCore owner) {
        this.owner = owner;
    }

    private ListBox topPage() {
        // On an empty stack, Vector.elementAt(-1) throws ArrayIndexOutOfBoundsException;
        // topOverlay, popPage and popOverlay behave the same way.
        return pageAt(pages.size() - 1);
    }

    public final ListBox pageAt(int index) {
        return (ListBox)pages.elementAt(index);
    }

    /**
     * Emptying either stack sets owner.overlayMode to 0; the other stack is not checked.
     */
    private void popPage() {
        pages.removeElementAt(pages.size() - 1);
        if (pages.size() == 0) {
            owner.overlayMode = 0;
        }
    }

    private void popOverlay() {
        overlays.removeElementAt(overlays.size() - 1);
        if (overlays.size() == 0) {
            owner.overlayMode = 0;
        }
    }

    private ListBox topOverlay() {
        return overlayAt(overlays.size() - 1);
    }

    public final ListBox overlayAt(int index) {
        return (ListBox)overlays.elementAt(index);
    }

    public final void clearPages() {
        pages.removeAllElements();
        owner.overlayMode = 0;
    }

    private void clearOverlays() {
        overlays.removeAllElements();
        owner.overlayMode = 0;
    }

    private int countPages() {
        return pages.size();
    }

    private int countOverlays() {
        return overlays.size();
    }

    public final void handleOverlayKeys() {
        // When the selected item contains "0" and key 4 or 1024 is down, keyFlags becomes 8, the
        // same mask that opens the selected item further down.
        if (topOverlay().items[topOverlay().selectedIndex].indexOf("0") != -1
            && (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024))) {
            MainCanvas.keyFlags = 8;
        }
        // The back keys pop only while more than one overlay remains, so they never empty the
        // stack.
        if (countOverlays() > 1 && (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256))) {
            popOverlay();
        }
        // For overlays, keys 32768 and 512 only set keyFlags to 8, whereas in handlePageKeys they
        // open the item directly.
        if (MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(512)) {
            MainCanvas.keyFlags = 8;
        } else if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
            topOverlay().moveUp();
        } else if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
            topOverlay().moveDown();
        }
        if (MainCanvas.isKeyDown(16384)) {
            clearOverlays();
        }
        if (MainCanvas.isKeyDown(8)) {
            String item = topOverlay().items[topOverlay().selectedIndex];
            // Here a '0' anywhere in the item strips its last character, while handlePageKeys
            // strips only a trailing '0'; for example "a0" becomes "a".
            if (item.indexOf('0') != -1) {
                item = item.substring(0, item.length() - 1);
            }
            topOverlay();
            openPage(item, topOverlay().selectedIndex);
        }
        MainCanvas.clearKeys();
    }

    public final void handlePageKeys() {
        if (topPage().items[topPage().selectedIndex].indexOf("0") != -1
            && (MainCanvas.isKeyDown(4) || MainCanvas.isKeyDown(1024))) {
            MainCanvas.keyFlags = 8;
        }
        if (countPages() > 1 && (MainCanvas.isKeyDown(524288) || MainCanvas.isKeyDown(256))) {
            popPage();
        }
        if (MainCanvas.isKeyDown(1) || MainCanvas.isKeyDown(64)) {
            topPage().moveUp();
        } else if (MainCanvas.isKeyDown(2) || MainCanvas.isKeyDown(4096)) {
            topPage().moveDown();
        }
        if (MainCanvas.isKeyDown(16384)) {
            clearPages();
        }
        if (MainCanvas.isKeyDown(8) || MainCanvas.isKeyDown(32768) || MainCanvas.isKeyDown(512)) {
            String item = topPage().items[topPage().selectedIndex];
            if (item.endsWith("0")) {
                item = item.substring(0, item.length() - 1);
            }
            openPage(item, topPage().selectedIndex);
        }
        MainCanvas.clearKeys();
    }

    public final void paintPages(Graphics g) {
        for (int i = 0; i < pages.size(); i++) {
            pageAt(i).paint(g);
        }
    }

    public final void paintOverlays(Graphics g) {
        for (int i = 0; i < overlays.size(); i++) {
            overlayAt(i).paint(g);
        }
    }

    private void openPage(String key, int sel) {
        owner.openPage(key, sel);
    }
}
