/*
 * Loads a bitmap font from bytes and draws text on an LCDUI Graphics, either as one anchored line
 * or wrapped into a box. Loading reads a header, a glyph count, the character codes and a 24-byte
 * bitmap per glyph, then sorts codes and bitmaps together, so PixelIcon frame i is the glyph for
 * glyphChars[i]. Wrapped drawing first runs wrapLines to get one {start, inclusive end, pixel
 * width} entry per line, then drawLines places those lines by the anchor. Measuring, wrapping and
 * drawing all take each character's advance from charWidth.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    // Glyph data
    private char[] glyphChars;
    public byte[][] glyphBitmaps;
    public PixelIcon glyphs;

    // Font metrics
    public int lineHeight;
    public int baseline;
    public int letterSpacing;
    public int spaceWidth;

    /**
     * Sets the glyph fill colour.
     */
    public final void setColor(int color) {
        this.glyphs.fillColor = color;
    }

    // ========== 1. 加载字库 ==========
    public static BitmapFont parse(byte[] fontData) {
        return load(fontData);
    }

    private static BitmapFont load(byte[] fontData) {
        if (fontData == null) {
            System.out.println("\u5b57\u5e93\u4e3a\u7a7a");
        }
        BitmapFont font = new BitmapFont();
        // Any exception, including one from null or too-short data, is printed, and the font is
        // returned filled only as far as reading got.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(fontData);
            DataInputStream dis = new DataInputStream(bais);
            dis.readByte();
            font.lineHeight = (dis.readByte());
            // The header byte is still read so the stream stays aligned, but the fixed value
            // replaces it; letterSpacing and spaceWidth below are handled the same way.
            font.lineHeight = 14;
            font.baseline = (dis.readByte());
            font.letterSpacing = (dis.readByte());
            font.letterSpacing = 0;
            font.spaceWidth = dis.readByte();           // spaceSize
            // With spaceWidth 14, full-width glyphs advance 14 px and half-width ones 7, the same
            // 14 that wrapLines reserves for one glyph.
            font.spaceWidth = 14;
            System.out.println("spaceSize" + font.spaceWidth);
            // After the five header bytes comes a 4-byte count, then that many 2-byte character
            // codes, then count × 24 bitmap bytes, with all codes before any bitmap.
            int charCount = dis.readInt();               // charCount
            font.glyphChars = new char[charCount];
            font.glyphBitmaps = new byte[charCount][24];
            for (int i = 0; i < charCount; i++) {
                font.glyphChars[i] = dis.readChar();     // charCode
            }
            for (int i = 0; i < charCount; i++) {
                for (int j = 0; j < 24; j++) {
                    font.glyphBitmaps[i][j] = dis.readByte(); // bitmap data
                }
            }
            // Sorting must happen before PixelIcon is built so that frame indices follow the
            // sorted order.
            font.sortGlyphs();
            font.glyphs = new PixelIcon(font.glyphBitmaps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    // ========== 2. 排序字符列表 ==========
    private void sortGlyphs() {
        quickSort(0, glyphChars.length - 1);
    }

    // ========== 3. 快速排序（字符+位图同步交换） ==========
    private void quickSort(int left, int right) {
        int i = left, j = right;
        // Partitions around the middle code, moving i right and j left and swapping out-of-place
        // pairs until they cross, then recurses into each side that still has more than one
        // element.
        char pivot = glyphChars[(left + right) / 2];
        while (true) {
            while (glyphChars[i] < pivot && i < right) i++;
            while (pivot < glyphChars[j] && j > left) j--;
            if (i <= j) {
                // swap char
                char tmpChar = glyphChars[i];
                // The bitmap row moves with its code, so glyphBitmaps[k] stays the bitmap of
                // glyphChars[k].
                byte[] tmpData = glyphBitmaps[i];
                glyphChars[i] = glyphChars[j];
                glyphBitmaps[i] = glyphBitmaps[j];
                glyphChars[j] = tmpChar;
                glyphBitmaps[j] = tmpData;
                i++; j--;
            }
            if (i > j) break;
        }
        if (left < j) quickSort(left, j);
        if (i < right) quickSort(i, right);
    }

    // ========== 4. 绘制带自动换行的文本 ==========
    public final short[][] drawWrapped(Graphics g, String text, int x, int y, int lineWidth, int totalHeight, int anchor) {
        return drawWrappedChars(g, text.toCharArray(), x, y, lineWidth, totalHeight, anchor);
    }

    // ========== 5. 绘制带自动换行的字符数组 ==========
    private short[][] drawWrappedChars(Graphics g, char[] chars, int x, int y, int lineWidth, int totalHeight, int anchor) {
        short[][] lines = wrapLines(chars, lineWidth);
        drawLines(g, chars, x, y, lineWidth, totalHeight, anchor, lines);
        return lines;
    }

    // ========== 6. 绘制单行文本 ==========
    public final int drawText(Graphics g, String text, int x, int y, int anchor) {
        return drawChars(g, text.toCharArray(), x, y, anchor);
    }

    // ========== 7. 绘制单行字符数组 ==========
    private int drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        // Y-axis anchor correction
        if ((anchor & Graphics.TOP) != 0) {        // TOP
            // TOP moves y down one line height, BOTTOM moves it up by baseline, and VCENTER moves
            // it down half a line.
            y += lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {  // BOTTOM
            y -= baseline;
        } else if ((anchor & Graphics.VCENTER) != 0) {   // VCENTER
            y += lineHeight / 2;
        }
        // X-axis anchor correction
        int textWidth = 0;
        if ((anchor & Graphics.RIGHT) != 0) {          // RIGHT
            textWidth = measureChars(chars);
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {   // HCENTER
            textWidth = measureChars(chars);
            x -= textWidth / 2;
        }
        // Draw
        if (textWidth == 0) {
            for (int i = 0; i < chars.length; i++) {
                // For left alignment, textWidth sums each advance plus letterSpacing, so the
                // returned width includes the spacing after the last glyph; for RIGHT or HCENTER
                // the measured width is returned.
                textWidth += drawChar(g, chars[i], x + textWidth, y) + letterSpacing;
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                x += drawChar(g, chars[i], x, y) + letterSpacing;
            }
        }
        return textWidth;
    }

    // ========== 8. 子绘制：按行绘制（含 anchor 对齐） ==========
    private void drawLines(Graphics g, char[] chars, int x, int y, int lineWidth, int totalHeight, int anchor, short[][] lines) {
        // Example: totalHeight 50 with lineHeight 14 gives 3 lines, but the remainder of 8 drops
        // that to 2; the result is then capped at the number of wrapped lines.
        int maxLines = totalHeight / lineHeight;
        if (maxLines > 1 && totalHeight % lineHeight != 0) maxLines--;
        if (lines.length < maxLines) maxLines = lines.length;

        // One line needs only lineHeight; more lines take baseline + lineHeight each, the same
        // step the loop below uses, so 2 lines with baseline 2 need 32 px.
        int totalBlockH = (maxLines == 1)
            ? maxLines * lineHeight
            : maxLines * (baseline + lineHeight);
        // Y-axis
        if ((anchor & Graphics.BOTTOM) != 0) {         // BOTTOM
            y -= totalBlockH;
        } else if ((anchor & Graphics.VCENTER) != 0) {    // VCENTER
            // Centres the block inside totalHeight, after the same one-line-height drop used for
            // top alignment.
            y += lineHeight + ((totalHeight - totalBlockH) >> 1);
        } else {
            y += lineHeight;
        }
        // X-axis
        if ((anchor & Graphics.RIGHT) != 0) {          // RIGHT
            // x becomes the right edge or the centre of the box, and drawLineRange then pulls each
            // line back by its own full or half width.
            x += lineWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {    // HCENTER
            x += lineWidth / 2;
        }

        for (int i = 0; i < maxLines; i++) {
            // A zero-width line draws nothing but still uses a row, so blank lines keep their
            // spacing.
            if (lines[i][2] != 0) {
                drawLineRange(g, chars, x, y, anchor, lines[i]);
            }
            y += baseline + lineHeight;
        }
    }

    // ========== 9. 子绘制：单行子串绘制 ==========
    private void drawLineRange(Graphics g, char[] chars, int x, int y, int anchor, short[] lineInfo) {
        // anchor correction
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineInfo[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineInfo[2] / 2;
        }
        // draw each char in range
        for (int i = lineInfo[0]; i < lineInfo[1] + 1; i++) {
            x += drawChar(g, chars[i], x, y) + letterSpacing;
        }
    }

    // ========== 10. 绘制单个字符 ==========
    private int drawChar(Graphics g, char ch, int x, int y) {
        // A space gets its width without any glyph lookup; a character with no glyph draws nothing
        // and advances 0.
        if (ch == ' ') return spaceWidth;
        int idx = indexOfGlyph(ch, 0, glyphChars.length - 1);
        if (idx == -1) return 0;
        this.glyphs.drawFrame(idx, g, x, y);
        return charWidth(ch);
    }

    // ========== 11. 自动换行断行算法 ==========
    private short[][] wrapLines(char[] chars, int lineWidth) {
        // Raises a narrow width so the limit below is at least 1, which ensures every line takes
        // at least one character and the loop always moves forward.
        if (lineWidth <= 14 + letterSpacing) {
            lineWidth = (14 + letterSpacing) + 1;
        }
        Vector vec = new Vector();
        short[] lineInfo = new short[3];
        int breakPos = 0;
        int breakWidth = 0;
        int i = 0;
        int lineW = 0;

        while (i < chars.length) {
            breakWidth = 0;
            // accumulate characters until lineWidth reached or end
            while (i < chars.length && lineW < (lineWidth - 14 - letterSpacing)) {
                // The newline is consumed, so the range recorded below ends on the newline's own
                // index.
                if (chars[i] == '\n') {   // newline
                    i++;
                    breakWidth = 0;       // the line ends here, not at an earlier space
                    break;
                } else if (chars[i] == ' ') {  // space → potential break point
                    breakPos = i;
                    // A space at the very start of a line leaves breakWidth at 0, which the code
                    // below treats as having no break point.
                    breakWidth = lineW;   // must be BEFORE adding charWidth
                }
                lineW += charWidth(chars[i]) + letterSpacing;
                i++;
            }
            // handle break position
            if (breakWidth != 0 && i < chars.length && chars[i] != '\n') {
                i = breakPos;
                lineW = breakWidth;
            }
            // record line
            lineInfo[1] = (short) (i - 1);
            lineInfo[2] = (short) lineW;
            vec.addElement(lineInfo);
            // start new line
            if (breakWidth == 0 || i >= chars.length || chars[i] == '\n') {
                // no break point, continue from here
            } else {
                // Skips the space at which the line was cut, so the next line does not start with
                // it.
                i++; // skip the space
            }
            lineInfo = new short[3];
            lineInfo[0] = (short) i;
            lineInfo[1] = (short) i;
            lineInfo[2] = 0;
            lineW = 0;
        }
        // convert vector to array
        short[][] result = new short[vec.size()][];
        for (int j = 0; j < vec.size(); j++) {
            short[] src = (short[]) vec.elementAt(j);
            result[j] = new short[3];
            result[j][0] = src[0];
            result[j][1] = src[1];
            result[j][2] = src[2];
        }
        return result;
    }

    // ========== 12. 计算字符数组像素宽度 ==========
    public final int measureChars(char[] chars) {
        // Spacing is counted only between characters: with spaceWidth 14, "ab" measures 7 + 0 + 7
        // = 14.
        if (chars.length < 1) return 0;
        int w = charWidth(chars[0]);
        for (int i = 1; i < chars.length; i++) {
            w += charWidth(chars[i]) + letterSpacing;
        }
        return w;
    }

    // ========== 13. 获取单个字符宽度 ==========
    public final int charWidth(char ch) {
        if (ch == ' ') return spaceWidth;
        int idx = indexOfGlyph(ch, 0, glyphChars.length - 1);
        if (idx < 0) return 0;
        // Base width = spaceWidth
        // Override for specific character ranges:
        // ASCII digits (0-9): spaceWidth/2
        // a-z, A-Z: spaceWidth/2
        // Punctuation: spaceWidth/2
        if (ch >= '0' && ch <= '9') return spaceWidth / 2;
        if (ch >= 'a' && ch <= 'z') return spaceWidth / 2;
        if (ch >= 'A' && ch <= 'Z') return spaceWidth / 2;
        switch (ch) {
            case '!': case '#': case '$': case '%': case '&':
            case '(': case ')': case '*': case '+':
            case ',': case '-': case '.': case '/':
            case ';': case '<': case '=': case '>': case '?': case '@':
            case '[': case '\\': case ']': case '^': case '_':
            case '{': case '|': case '}': case '~':
                return spaceWidth / 2;
        }
        return spaceWidth;
    }

    // ========== 14. 线性查找字符索引 ==========
    private int indexOfGlyph(char ch, int left, int right) {
        if (right < left) return -1;
        int idx = -1;
        // Scans the whole range and keeps the last match, so with duplicate codes the highest
        // index wins; the result is -1 when the range is empty or nothing matches.
        for (int i = left; i <= right; i++) {
            if (glyphChars[i] == ch) {
                idx = i;
            }
        }
        return idx;
    }

}
