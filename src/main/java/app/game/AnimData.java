/*
 * Holds an animation's tracks, animators and total frame count; clear drops both arrays.
 */
package app.game;

public final class AnimData {
    public ShopData[] tracks;
    public FrameAnimator[] animators;

    public short totalFrames;

    public final void clear() { //释放资源
        animators = null;
        tracks = null;
    }
}
