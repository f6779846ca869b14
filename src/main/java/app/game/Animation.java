package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: frames cut from images, and timed sequences of those frames. Sprites, tile sets,
 * icon sheets and effects are all drawn with it. ResourceCache builds it from NAME.mua, NAME.dam
 * or NAME.ajo; the three use the same layout.
 *
 * File layout (big-endian, read with DataInputStream; counts are unsigned):
 * <pre>
 * byte   mode                       -&gt; mode (0 normal; 5 = FrameAnimator lets the sheet pick and draw its frame)
 * byte   imageCount
 * UTF    imageName[imageCount]      -&gt; ResourceCache.getImage(imageName), e.g. "master.png" = /x/master.png
 * short  frameCount
 * frameCount x { byte image; short sx, sy, w, h; short ox, oy }
 *                                   // region (sx,sy,w,h) inside image number 'image', and the offset
 *                                   // (ox,oy) of its top-left corner from the anchor
 * byte   boxFlags                   // bit0: hitBoxes follow, bit1: frameBoxes follow
 * [bit0] frameCount x { short x, y, w, h }   -&gt; hitBoxes   (relative to the anchor; else null)
 * [bit1] frameCount x { short x, y, w, h }   -&gt; frameBoxes (relative to the anchor; else null)
 * short  seqCount
 * seqCount x { byte flip; byte stepCount; stepCount x { short frame; short durationMs } }
 *                                   // flip -&gt; frameFlags: 0 as authored, 1 mirrored horizontally
 * </pre>
 * A frame is drawn with g.drawRegion(image, sx, sy, w, h, transform, x + ox, y + oy, TOP | LEFT), so
 * the transform (MIDP 0-7) turns the picture in place inside its box.
 * The .dam flag of the constructor is kept but changes nothing in the layout.
 */
public final class Animation {

    public int mode;
    public byte[] frameFlags;      // per sequence: 0 as authored, 1 mirrored
    public short[][] hitBoxes;     // per frame {x, y, w, h}, or null
    public short[][] frameBoxes;   // per frame {x, y, w, h}, or null

    private final boolean dam;
    private Image[] images;
    private short[][] frames;      // per frame {image, sx, sy, w, h, ox, oy}
    private short[][] steps;       // per sequence {frame, durationMs, frame, durationMs, ...}

    /** Parses data[off..off+len); len -1 means to the end. Throws on bad or short data. */
    public Animation(byte[] data, int off, int len, boolean dam) throws IOException {
        this.dam = dam;
        // A negative len reads from off to the end of data. The stream never reads past that
        // window, so short data throws EOFException.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, off, len < 0 ? data.length - off : len));

        // readByte is signed, so a stored mode above 127 reads as negative.
        mode = in.readByte();

        images = new Image[in.readUnsignedByte()];
        for (int i = 0; i < images.length; i++)
            images[i] = ResourceCache.getImage(in.readUTF());

        int frameCount = in.readUnsignedShort();
        frames = new short[frameCount][7];
        for (int i = 0; i < frameCount; i++) {
            // The image index is read unsigned, so indices up to 255 stay positive in the short.
            // Each index must be below images.length or drawSprite throws.
            frames[i][0] = (short) in.readUnsignedByte();
            for (int j = 1; j < 7; j++)
                frames[i][j] = in.readShort();
        }

        // Only bits 0 and 1 are tested. Any other bits are ignored.
        int boxFlags = in.readByte();
        if ((boxFlags & 1) != 0)
            hitBoxes = readBoxes(in, frameCount);
        if ((boxFlags & 2) != 0)
            frameBoxes = readBoxes(in, frameCount);

        int seqCount = in.readUnsignedShort();
        frameFlags = new byte[seqCount];
        steps = new short[seqCount][];
        for (int i = 0; i < seqCount; i++) {
            frameFlags[i] = in.readByte();
            // Each step is a frame/duration pair, so 3 steps fill 6 shorts: frame, ms, frame, ms,
            // frame, ms.
            steps[i] = new short[in.readUnsignedByte() * 2];
            for (int j = 0; j < steps[i].length; j++)
                steps[i][j] = in.readShort();
        }
        in.close();
    }

    private static short[][] readBoxes(DataInputStream in, int count) throws IOException {
        short[][] boxes = new short[count][4];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 4; j++)
                boxes[i][j] = in.readShort();
        return boxes;
    }

    /** The MIDP transform for a frameFlags value: 1 (mirrored) gives TRANS_MIRROR (2), others 0. */
    public static int flagMask(int flag) {
        return flag == 1 ? Sprite.TRANS_MIRROR : 0;
    }

    /**
     * The frame id shown at time t (ms, t &lt; 0 counts as 0) of sequence seq. With loop the time
     * wraps around the sequence's total duration; without it the result is -1 once t reaches the
     * total. An empty sequence (or one whose durations add up to 0) gives -1.
     */
    public int frameAt(int seq, long t, boolean loop) {
        short[] s = steps[seq];
        // Durations are signed shorts, so a negative one lowers the total.
        long total = 0;
        for (int i = 1; i < s.length; i += 2)
            total += s[i];
        if (total <= 0)
            return -1;

        if (t < 0)
            t = 0;
        // With durations 100 and 200 the total is 300, so a looping t of 450 becomes 150.
        if (loop)
            t %= total;
        else if (t >= total)
            return -1;

        // For t = 150, subtracting 100 leaves 50 and subtracting 200 goes below 0, so the second
        // step's frame is returned.
        for (int i = 0; i < s.length; i += 2) {
            t -= s[i + 1];
            if (t < 0)
                return s[i];
        }
        return -1;
    }

    /** The number of steps in sequence seq. */
    public int stepCount(int seq) {
        // Steps are stored as frame/duration pairs, hence the halving.
        return steps[seq].length / 2;
    }

    /** Used by FrameAnimator in mode 5; the same frame as frameAt. */
    public int loopFrameAt(int seq, long t, boolean loop) {
        return frameAt(seq, t, loop);
    }

    /**
     * Draws one frame with its top-left corner at (x + ox, y + oy) and the MIDP transform 0-7.
     * Returns 0 when drawn, and -1 (drawing nothing) when the frame is -1 or out of range, which is
     * how a finished non-looping sequence shows through FrameAnimator.
     */
    public int drawSprite(Graphics g, int frame, int x, int y, int transform) {
        if (frame < 0 || frame >= frames.length)
            return -1;
        short[] f = frames[frame];
        // The region is drawn with the transform first and then placed at the offset corner, so
        // mirroring keeps the frame's box where it is.
        g.drawRegion(images[f[0]], f[1], f[2], f[3], f[4], transform,
                x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    /** Draws the frame of sequence seq at time t, mirrored when the sequence's flag says so. */
    public int drawFrame(Graphics g, int seq, long t, int x, int y, int transform, boolean loop) {
        // XOR lets a mirrored sequence cancel a mirror requested by the caller: transform 2 with
        // flag 1 gives 0.
        return drawSprite(g, frameAt(seq, t, loop), x, y, transform ^ flagMask(frameFlags[seq]));
    }

    /** The untransformed width of a frame; 0 out of range. */
    public int getFrameWidth(int frame) {
        if (frame < 0 || frame >= frames.length)
            return 0;
        return frames[frame][3];
    }

    /** The untransformed height of a frame; 0 out of range. */
    public int getFrameHeight(int frame) {
        if (frame < 0 || frame >= frames.length)
            return 0;
        return frames[frame][4];
    }
}
