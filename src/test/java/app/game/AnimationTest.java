/*
 * Builds a tiny sprite sheet as bytes in Animation's file layout, backed by a 2x1 red/blue image
 * put into ResourceCache, then checks sequence timing, frame sizes and FrameAnimator's mirrored
 * drawing. Sequence 0 gives the timing cases, sequence 1 the mirrored draw and its end, and
 * sequence 2 the empty case.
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

public class AnimationTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /**
     * A sheet over a 2x1 image (red, blue): frame 0 is both pixels, frame 1 the blue one;
     * sequence 0 shows frame 0 then 1 for 100 ms each, sequence 1 frame 0 mirrored, sequence 2 is empty.
     */
    static Animation sheet() throws IOException {
        Image image = Image.createImage(2, 1);
        Graphics g = image.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 1, 1);
        g.setColor(BLUE);
        g.fillRect(1, 0, 1, 1);
        // The cache is cleared and slot 0 is named "test.png" so that the image name written into
        // the sheet below leads to this in-memory image.
        ResourceCache.clearCache();
        ResourceCache.images[0] = image;
        ResourceCache.imageNames[0] = "test.png";
        ResourceCache.imageCount = 1;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1);
        out.writeUTF("test.png");
        out.writeShort(2);
        // Each row is sx, sy, w, h, ox, oy; the image index byte is written on its own just
        // before. Frame 0 covers both pixels, frame 1 only the blue one at x 1.
        short[][] frames = {{0, 0, 2, 1, 0, 0}, {1, 0, 1, 1, 0, 0}};
        for (short[] f : frames) {
            out.writeByte(0);
            for (short v : f)
                out.writeShort(v);
        }
        // boxFlags 0 writes no hit or frame boxes, so both fields stay null.
        out.writeByte(0);
        out.writeShort(3);
        out.writeByte(0);
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(100);
        out.writeShort(1);
        out.writeShort(100);
        // Flip byte 1 marks sequence 1 as mirrored, so drawFrame XORs TRANS_MIRROR into the
        // transform.
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(100);
        // Sequence 2 has zero steps, so its total duration is 0.
        out.writeByte(0);
        out.writeByte(0);
        return new Animation(bytes.toByteArray(), 0, -1, false);
    }

    @Test
    public void sequenceTimingLoopsOrEndsWithMinusOne() throws IOException {
        Animation anim = sheet();
        assertEquals(2, anim.stepCount(0));
        // -5 is clamped to 0, which falls in frame 0's first 100 ms.
        assertEquals(0, anim.frameAt(0, -5L, false));
        assertEquals(1, anim.frameAt(0, 150L, false));
        // 200 equals the 200 ms total, so an unlooped sequence is over.
        assertEquals(-1, anim.frameAt(0, 200L, false));
        assertEquals(0, anim.frameAt(0, 250L, true));
        // 399 % 200 = 199, past frame 0's 100 ms.
        assertEquals(1, anim.frameAt(0, 399L, true));
        assertEquals(-1, anim.frameAt(2, 0L, true));
        assertEquals(2, anim.getFrameWidth(0));
        assertEquals(0, anim.getFrameWidth(2));
    }

    @Test
    public void animatorDrawsMirroredSequenceAndReportsItsEnd() throws IOException {
        FrameAnimator animator = new FrameAnimator(sheet());
        Image screen = Image.createImage(4, 2);
        Graphics g = screen.getGraphics();
        g.setColor(BLACK);
        g.fillRect(0, 0, 4, 2);

        // Mirroring frame 0 at (1,1) swaps its pixels, putting blue at x 1 and red at x 2; row 0
        // stays black.
        assertEquals(0, animator.draw(g, 1, 1000L, 1, 1, false));
        assertEquals(BLUE, Host.pixel(screen, 1, 1));
        assertEquals(RED, Host.pixel(screen, 2, 1));
        assertEquals(BLACK, Host.pixel(screen, 1, 0));

        // 100 ms on, the one-step sequence 1 has ended, so nothing is drawn and -1 comes back.
        assertEquals(-1, animator.draw(g, 1, 1100L, 1, 1, false));
        assertEquals(-1, animator.draw(g, -1, 1100L, 1, 1, false));
    }
}
