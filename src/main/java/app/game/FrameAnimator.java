package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an {@link Animation} forward through time. The animator remembers
 * when the animation started so that each draw call can pass the elapsed
 * time to the animation.
 */
public final class FrameAnimator {

    /** Sentinel meaning "no start time yet". */
    public static int NO_TIME = -1;

    private long startTime;
    public Animation anim;

    public int frame;    // current animation frame
    public int index;    // index passed to the last draw call
    public int result;   // result of the last draw call

    public FrameAnimator(Animation anim) {
        this.anim = anim;
        this.startTime = NO_TIME;
    }

    /** Draws the given animation index; returns -1 when the index is -1. */
    public final int draw(Graphics g, int seq, long now, int x, int y, boolean loop) {
        // Only -1 is filtered here; other negative indices pass through and drawFrame returns 0
        // for them without touching the start time.
        if (seq != -1)
            return drawFrame(g, seq, now, x, y, 0, loop);

        return -1;
    }

    /** Draws the current frame of the animator onto the given graphics
        (used internally by {@code draw}). */
    public final int drawFrame(Graphics g, int seq, long now, int x, int y,
                               int flags, boolean loop) {

        if (seq < 0)
            return 0;

        // anchor the animation start time on the first use
        if (startTime == NO_TIME)
            startTime = now;

        index = seq;

        // Mode 5 lets the animation pick and draw its own frame from the index and elapsed time;
        // other modes resolve the frame here and XOR the per-index flip flags into the caller's
        // flags.
        if (anim.mode == 5) {
            frame = anim.loopFrameAt(seq, now - startTime, loop);
            result = anim.drawFrame(g, seq, now - startTime, x, y, flags, loop);
        } else {
            frame = anim.frameAt(seq, now - startTime, loop);
            flags ^= Animation.flagMask(anim.frameFlags[seq]);
            result = anim.drawSprite(g, frame, x, y, flags);
        }

        // reset so the animation can be played again later
        if (result == -1 && loop)
            reset();

        return result;
    }

    /**
     * Resets the start time so the animation can be played again later, and the frame, which a
     * finished sequence leaves at -1 (BaseActor indexes its boxes by it until the next draw).
     */
    public final void reset() {
        startTime = NO_TIME;
        frame = 0;
    }

    public final int stepCount(int seq) {
        return anim.stepCount(seq);
    }
}
