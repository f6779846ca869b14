package app.game;

/**
 * textId and portraitFrame default to -1 until scene data overwrites them.
 */
public final class ShopItem {
    public int startFrame;
    public int kind = 0;
    public int textId = -1;
    public int sourceX = 0;
    public int sourceY = 0;
    public boolean flipped = false;
    public int portraitFrame = -1;
}
