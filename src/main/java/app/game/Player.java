/*
 * A Monster that never blocks and ignores collisions, and draws its current animation at the given
 * point. Once its animation reports frame -1 on death, it hands a drop to the stage and switches
 * to action 20.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Player extends Monster {
    public boolean attackable = true;

    public final void onInit() {
        // triggerBox takes every entry of extraData except the last one.
        if (extraData.length > 1) {
            triggerBox = new short[extraData.length - 1];
            System.arraycopy(extraData, 0, triggerBox, 0, triggerBox.length);
        }
    }

    public final void renderOverlay(Graphics g, int x, int y) {
        animFrame = animator.draw(g, animIndex, GameUtil.currentTime(), x, y, false);
    }

    public final void onCollide(BaseActor other) {}

    public final boolean isBlocking() { return false; }

    public final void onDeath() {
        if (animFrame == -1) {
            stage.awardDrop(this);
            setAction((byte) 20);
        }
    }
}
