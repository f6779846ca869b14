/*
 * Invisible trigger: the first time the player's hit rectangle overlaps its own, it sets the
 * stage's event flag and copies its target stage and spawn point into the stage.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

// Invisible trigger: when the player's hit box touches it, hands its three values to the world
public final class ActionPanel extends Actor {

    public ActionPanel(Actor entity) {
        copyFrom(entity);
        this.kind = (9);
        // Needs at least three extraData entries copied from the source actor.
        this.targetStage = (extraData[0]);
        this.targetX = (extraData[1]);
        this.targetY = (extraData[2]);
    }

    public final void renderOverlay(Graphics g, int x, int y) {
        // empty draw
    }

    public final boolean isBlocking() {
        if (stage.player.getHitRect() == null) return false;
        // Once eventTriggered is set, no panel fires again until other code clears it.
        if (!stage.eventTriggered) {
            if (stage.player.getHitRect().intersects(this.getHitRect())) {
                stage.eventTriggered = true;
                stage.stage = targetStage;
                stage.spawnX = targetX;
                stage.spawnY = targetY;
            }
            // The panel never blocks movement.
            return false;
        }
        return false;
    }

    public int targetStage;
    public int targetX;
    public int targetY;
}
