/*
 * Paints a framed list of strings, recomputing scrollOffset on every paint so the selected row
 * stays near the middle. Mode 0 draws rows left-aligned with a highlight bar sized for the screen
 * width; at sub-levels a long selected row scrolls by marqueeTick and other long rows are cut to
 * six characters. Any other mode centres each row. An item ending in '0' is drawn without that
 * character unless the parent level's selected item matches a marker string. Exceptions are caught
 * and printed, so a bad item ends only the current paint.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class ListBox extends ScrollList implements MapData, FontHolder {

    /**
     * Consulted only when level is above 0, through pageAt in mode 0 and overlayAt otherwise, so
     * it must be set for sub-level lists.
     */
    public PageStack parent;

    public final void paint(Graphics screen) {
        try {
            screen.setClip(0, 0, clipWidth, clipHeight);
            if (this.cornerImage != null) {
                screen.drawImage(this.cornerImage, this.posX + 2, this.posY + 2, 0);
            }
            int i;
            int barX = 0;
            int barWidth = 0;
            int barY;

            if (mode == 0) {

                // Example: 10 items, visibleCount 4, selectedIndex 6 gives offset 6 - 2 + 1 = 5,
                // within the maximum 10 - 4 = 6, so rows 5 to 8 show and the selection is the
                // second of them. When all items fit, the offset is left unchanged.
                if (items.length > visibleCount) {
                    this.scrollOffset = selectedIndex - visibleCount / 2 + 1;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    if (this.scrollOffset > items.length - visibleCount) {
                        this.scrollOffset = items.length - visibleCount;
                    }
                }

                Painter.fillFrame(screen, this.posX, this.posY, this.width, this.height);

                // Draws at most visibleCount rows starting at scrollOffset; each row's text y is
                // posY + 10 + row × (font height + lineSpacing).
                for (i = this.scrollOffset; (i < items.length) && (i - this.scrollOffset < this.visibleCount); ++i) {
                    screen.setFont(defaultFont);
                    if (i == this.selectedIndex) {
                        // The bar starts 2 pixels above the text line and is 4 pixels taller than
                        // the font.
                        barY = this.posY + 8 + (this.selectedIndex - this.scrollOffset) * (defaultFont.getHeight() + this.lineSpacing);
                        barX = 0;
                        barWidth = 0;
                        // Bar geometry is defined only for 240- and 176-pixel-wide screens; any
                        // other width leaves barX and barWidth at 0.
                        if (this.clipWidth == 240) {
                            barWidth = (this.level == 0) ? this.width - 16 : this.width - 7;
                            barX = (this.level == 0) ? this.posX + 8 : this.posX + 4;
                        } else if (this.clipWidth == 176) {
                            barWidth = this.width - 7;
                            barX = this.posX + 4;
                        }
                        Painter.drawFrame(screen, barX, barY, barWidth, defaultFont.getHeight() + 4);
                    }
                    // The selected row is drawn in white (0xFFFFFF), the others in yellow
                    // (0xFFFF00).
                    screen.setColor(i == this.selectedIndex ? 16777215 : 16776960);
                    // Clips each row's text 5 pixels inside the frame on both sides, so truncated
                    // and scrolling text stop at the border.
                    screen.setClip(this.posX + 5, this.posY, this.width - 10, this.height);
                    // An empty item makes charAt(-1) throw, which the outer catch turns into a
                    // printed trace and ends the paint.
                    if (items[i].charAt(items[i].length() - 1) == '0' && (this.level <= 0 || !this.parent.pageAt(this.level - 1).items[this.parent
                            .pageAt(this.level - 1).selectedIndex].equals("0"))) {

                        String subStr = items[i].substring(0, items[i].length() - 1);
                        // Only sub-levels shorten long text; at level 0 any length is drawn whole.
                        if (subStr.length() > 6 && this.level > 0) {
                            if (i == this.selectedIndex) {
                                // Long selected items on sub-levels scroll horizontally with
                                // marqueeTick. Text exactly 50 pixels wide does not scroll.
                                screen.drawString(subStr, this.posX - marqueeTick % Math.max(1, Math.abs(defaultFont
                                        .stringWidth(items[i]) - 50)) + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                        .getHeight() + this.lineSpacing), 0);
                            } else {
                                screen.drawString(subStr.substring(0, 6), this.posX + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                        .getHeight() + this.lineSpacing), 0);
                            }
                        } else {
                            screen.drawString(subStr, this.posX + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                    .getHeight() + this.lineSpacing), 0);
                        }
                    } else {
                        if (items[i].length() > 6 && this.level > 0) {
                            if (i == this.selectedIndex) {
                                screen.drawString(items[i], this.posX - marqueeTick % Math.max(1, Math.abs(defaultFont
                                        .stringWidth(items[i]) - 50)) + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                        .getHeight() + this.lineSpacing), 0);
                            } else {
                                screen.drawString(items[i].substring(0, 6), this.posX + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                        .getHeight() + this.lineSpacing), 0);
                            }
                        } else {
                            screen.drawString(items[i], this.posX + 20, this.posY + 10 + (i - this.scrollOffset) * (defaultFont
                                    .getHeight() + this.lineSpacing), 0);
                        }
                    }
                    // Restores the full clip so the next row's highlight bar is not cut by this
                    // row's text clip.
                    screen.setClip(0, 0, this.clipWidth, this.clipHeight);
                }
            } else {

                // Here the frame is filled before the offset is computed, and the text clip is set
                // once for all rows, so the highlight bars are clipped too.
                Painter.fillFrame(screen, this.posX, this.posY, this.width, this.height);
                if (items.length > visibleCount) {
                    this.scrollOffset = selectedIndex - visibleCount / 2 + 1;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    if (this.scrollOffset > items.length - visibleCount) {
                        this.scrollOffset = items.length - visibleCount;
                    }
                }
                screen.setClip(this.posX + 5, this.posY, this.width - 10, this.height);
                for (i = this.scrollOffset; (i < items.length) && (i - this.scrollOffset < this.visibleCount); i++) {
                    if (i == this.selectedIndex) {
                        // This bar is a fixed 20 pixels tall, whatever the font height.
                        Painter.drawFrame(screen, this.posX + 4, this.posY + 8 + (this.selectedIndex - this.scrollOffset) * (defaultFont.getHeight() + this.lineSpacing), this.width - 7, 20);
                    }
                    screen.setColor(i == this.selectedIndex ? 16777215 : 16776960);
                    // Same suffix rule as mode 0, but it reads the parent through overlayAt and
                    // compares against its own marker string.
                    if (items[i].charAt(items[i].length() - 1) == '0' && (this.level <= 0 || !this.parent.overlayAt(this.level - 1).items[this.parent
                            .overlayAt(this.level - 1).selectedIndex].equals("\u053c\ufffd\ufffd0"))) {
                        String tmpStr = items[i].substring(0, items[i].length() - 1);
                        // Centres the text: width 100 and text width 40 put it at posX + 30.
                        screen.drawString(tmpStr, this.posX + (this.width - defaultFont.stringWidth(tmpStr)) / 2, this.posY + 10 + (i - this.scrollOffset) * (defaultFont.getHeight() + this.lineSpacing), 0);
                    } else {
                        screen.drawString(items[i], this.posX + (this.width - defaultFont.stringWidth(items[i])) / 2, this.posY + 10 + (i - this.scrollOffset) * (defaultFont.getHeight() + this.lineSpacing), 0);
                    }
                }
            }
            screen.setClip(0, 0, this.clipWidth, this.clipHeight);
            // The corner pieces are placed by the corner image, so a box without one has none.
            if (this.cornerImage != null) {
                // Skin frames 15 and 14 are drawn at the left and right ends of the corner image's
                // bottom edge, with time 0.
                GameCore.dialogSkin.draw(screen, 15, 0L, this.posX + 10, this.posY + this.cornerImage.getHeight(), false);
                GameCore.dialogSkin.draw(screen, 14, 0L, this.posX + this.cornerImage.getWidth() - 15, this.posY + this.cornerImage
                        .getHeight(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
