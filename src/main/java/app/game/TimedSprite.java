/*
 * A short-lived effect at a world position, drawn by a FrameAnimator over the shared box sprite,
 * which reports itself expired once more than ten seconds have passed since it was made.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TimedSprite {
    public TimedSprite(byte type, int posX, int posY) {
        this.kind = 0;
        this.x = posX;
        this.y = posY;
        this.sprite = new FrameAnimator(GameCore.boxSprite);
        // Type 1 maps to kind 22, 5 to 21 and 6 to 20, and every other type maps to -1; each case
        // breaks, so the position of default does not matter.
        switch (type) {
            case 1:
                this.kind = 22;
                break;
            default:
                this.kind = -1;
                break;
            case 5:
                this.kind = 21;
                break;
            case 6:
                this.kind = 20;
                break;
        }
        this.resetTimer();
    }

    private void resetTimer() {
        this.spawnTime = GameUtil.currentTime();
    }

    public final boolean isExpired() {
        if (GameUtil.currentTime() - this.spawnTime > 10000L) {
            // Once set, expired stays true.
            this.expired = true;
        }
        return this.expired;
    }

    public final void draw(Graphics g) {
        // Subtracting the camera view turns the world position into screen coordinates.
        this.sprite.draw(g, this.kind, GameUtil.currentTime(), this.x - Camera.viewX, this.y - Camera.viewY, false);
    }

    public byte kind;
    public int x;
    public int y;
    public FrameAnimator sprite;
    public long spawnTime;
    public boolean expired;
}
