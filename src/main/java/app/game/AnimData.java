package app.game;

/**
 * clear drops both arrays so they can be collected.
 */
public final class AnimData {
    public ShopData[] parts;
    public FrameAnimator[] blocks;

    public short type;

    public final void clear() { //释放资源
        blocks = null;
        parts = null;
    }
}
