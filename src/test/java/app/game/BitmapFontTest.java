/*
 * Builds a font file in memory in which every glyph is a solid 12x12 block, then checks that
 * BitmapFont draws known glyphs, skips unknown ones and wraps lines at a newline rather than a
 * space.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** A font file with one full 12x12 block glyph for each given character. */
    static byte[] fontFile(String chars) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fixed header bytes come first, then the glyph count as an int and the characters as
        // UTF-16 chars.
        out.write(new byte[] {0, 14, 2, 0, 14});
        out.writeInt(chars.length());
        out.writeChars(chars);
        for (int i = 0; i < chars.length(); i++) {
            for (int r = 0; r < 12; r++) {
                // Two bytes per row, 0xFF then 0xF0, set the first 12 bits, so each of the 12 rows
                // is fully lit.
                out.write(0xFF);
                out.write(0xF0);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void drawsKnownGlyphsAndSkipsUnknownOnes() throws IOException {
        BitmapFont font = BitmapFont.parse(fontFile("字A"));
        font.setColor(0xFFFF0000);
        Image image = Image.createImage(60, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 30);
        int width = font.drawText(g, "A?字", 0, 20, Graphics.LEFT | Graphics.BASELINE);
        // A advances 7, the unknown '?' adds 0 and 字 advances 14, so the total width is 21.
        assertEquals(7 + 0 + 14, width);
        assertEquals(0xFFFF0000, Host.pixel(image, 1, 7));
        assertEquals(0xFFFF0000, Host.pixel(image, 8, 7));
        // 字 starts at x 7, so x 19 still lies inside its 12-pixel block.
        assertEquals(0xFFFF0000, Host.pixel(image, 7 + 12, 7));
        assertEquals(0xFF000000, Host.pixel(image, 1, 25));
    }

    @Test
    public void wrapEndsALineThatFitsAtItsNewlineNotAtItsSpace() throws IOException {
        BitmapFont font = BitmapFont.parse(fontFile("A"));
        short[][] lines = font.drawWrapped(Image.createImage(140, 150).getGraphics(), "A A\nAA", 0, 0, 140, 150, Graphics.TOP | Graphics.LEFT);
        assertEquals(2, lines.length);
        assertEquals(0, lines[0][0]);
        assertEquals(3, lines[0][1]);
        assertEquals(4, lines[1][0]);
    }
}
