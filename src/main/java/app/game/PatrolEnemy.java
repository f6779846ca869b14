/*
 * Runs an Npc of kind 22 that pursues the player and attacks when close. After enough damage it
 * may turn toward the player and slide in a straight line. update reads the offset to the player
 * and picks transitions, and chooseNextState chooses among the slide, an attack and pursuit.
 * setState maps each action to an animation group and adjusts facing on entry to action 33.
 * updateByState does the per-frame movement for the current action, and renderOverlay draws the
 * group for state and facing, storing animFrame, which update reads as -1 when a one-shot
 * animation ends.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class PatrolEnemy extends Npc {
    public long stateStartTime;
    /**
     * Per-axis distance: pursuit switches to attack when the player is strictly closer than this,
     * while chooseNextState attacks at this distance or closer.
     */
    public int range = 40;
    /**
     * Distance the player is pushed through moveAndNotify when the slide touches it.
     */
    public int moveStep = 20;

    /**
     * Loop flag per animation group, indexed by state in draw; groups 0 and 1 loop, 2 to 4 play
     * once so animFrame can report -1 at their end.
     */
    public static final boolean[] patrolLoopFlags = new boolean[]{true, true, false, false, false, false, false, false, false, false, false, true, false, true};

    public PatrolEnemy(Actor source) {
        super(source);
        super.kind = 22;
    }

    @Override public final void update() {
        // Unlike NpcEnemy, no effect expiry runs before the switch.
        this.tickPoison();
        long nowMs = GameUtil.currentTime();
        // Time since the last setState call, which stamps stateStartTime; idle uses it to pace
        // decisions at more than 500 ms apart.
        long elapsed = nowMs - stateStartTime;
        // Offset from the player; it is positive when this enemy has the larger coordinate.
        this.dx = this.stats[22] - this.stage.player.stats[22];
        this.dy = this.stats[23] - this.stage.player.stats[23];
        this.absDx = Math.abs(this.dx);
        this.absDy = Math.abs(this.dy);
        switch (this.action) {
        case 0:
            if (this.alerted) {
                if (elapsed > 500L) {
                    // One roll in ten restarts idle, which restamps stateStartTime and delays the
                    // next decision by another 500 ms.
                    if (TextUtils.randomBelow(10000) < 1000) {
                        this.setAction((byte) 0); // idle
                        break;
                    }
                    this.chooseNextState();
                    return;
                }
                break;
            }
            if (this.stage.canActOn(this)) {
                // An enemy that has just been alerted makes its first decision on a later frame.
                this.alerted = true;
                return;
            }
            break;
        case 1: // pursue
            if (this.absDx < range && this.absDy < range) {
                this.setAction((byte) 2); // attack
            }
            this.chaseTarget();
            return;
        case 2:
            // update itself never leaves action 2; it only keeps calling chaseTarget.
            this.chaseTarget();
            return;
        case 3:
            // animFrame of -1 marks a finished non-looping animation; a pending effectStart sends
            // the enemy into the timed wait instead of pursuit.
            if (this.animFrame == -1) {
                if (this.effectStart > 0) this.setAction((byte) 35); // wait
                else this.setAction((byte) 1); // pursue
            }
            break;
        case 33:
            // Pursuit resumes once the slide animation has finished.
            if (this.animFrame == -1) this.setAction((byte) 1); // pursue
            break;
        case 35: // wait
            if (GameUtil.currentTime() - this.effectStart > this.timeoutMs) {
                this.setAction((byte) 0); // idle
                // Clearing effectStart keeps the next pass through action 3 from entering the wait
                // again.
                this.effectStart = 0;
            }
            break;
        default:
            break;
        }
    }

    @Override public final void updateByState() {
        // Does the per-frame movement for the current action, separate from the transitions chosen
        // in update.
        switch (this.action) {
        case 0:
            break;
        case 1:
        case 7:
        case 8:
        case 19:
            this.walk();
            break;
        case 33:
            this.slideAlongBounds();
            break;
        case 2:
        case 26:
        case 10:
        case 11:
        case 12:
            this.updateAction();
            // Only kind 24 also walks while attacking; the constructor of this class sets kind 22.
            if (this.kind == 24) this.walk();
            break;
        case 16:
            this.updateKnockback();
            break;
        case 17:
            this.updateDying();
            break;
        case 6:
            this.onDeath();
            break;
        case 9:
            this.spawnArrow();
            break;
        case 27:
            this.updateAction();
            this.walk();
            break;
        default:
            break;
        }
    }

    // slides in the facing direction while it stays within the visible area
    private void slideAlongBounds() {
        int backX = this.stats[22];
        int backY = this.stats[23];
        // Direction mapping: facing 0 adds to stats[23], 1 subtracts from it, 2 subtracts from
        // stats[22] and 3 adds to it; the step is twice stats[24].
        this.moveSteps = 0;
        switch (facing) {
            // The view is a 240 by 320 area starting at Camera.viewX and Camera.viewY; for facing
            // 0 with viewY 100 and a step of 16, y 400 moves because 416 < 420, but y 410 stays
            // because 426 is not below 420.
            case 0: if (this.stats[23] + this.stats[24] * 2 < Camera.viewY + 320) this.moveSteps = this.stats[24] * 2; break;
            case 1: if (this.stats[23] + this.stats[24] * 2 > Camera.viewY) this.moveSteps = this.stats[24] * 2; break;
            case 2: if (this.stats[22] + this.stats[24] * 2 > Camera.viewX) this.moveSteps = this.stats[24] * 2; break;
            case 3: if (this.stats[22] + this.stats[24] * 2 < Camera.viewX + 240) this.moveSteps = this.stats[24] * 2; break;
        }
        if (this.moveSteps > 0) {
            // The old position goes into the history buffers before the move.
            BaseActor.pushHistory(this.historyX, this.stats[22]);
            BaseActor.pushHistory(this.historyY, this.stats[23]);
            switch (facing) {
            case 0: this.stats[23] = backY + this.moveSteps; break;
            case 1: this.stats[23] = backY - this.moveSteps; break;
            case 2: this.stats[22] = backX - this.moveSteps; break;
            case 3: this.stats[22] = backX + this.moveSteps; break;
            default:
                break;
            }
        } else {
            this.stats[22] = backX;
            this.stats[23] = backY;
        }
        // Contact pushes the player by moveStep whether or not the enemy moved this frame.
        if (this.getDrawRect().intersects(this.stage.player.getHitRect())) {
            this.stage.player.moveAndNotify(moveStep, false);
        }
    }

    public final void chooseNextState() {
        byte nextState = 1;
        // With stats[1] = 500 the bar is 500 / 100 * 10 = 50; below 100 it is 0, so any
        // non-negative totalDamage chooses action 33.
        if (this.totalDamage >= this.stats[1] / 100 * 10) {
            this.totalDamage = 0;
            nextState = 33;
        } else if (this.absDx <= range && this.absDy <= range) {
            nextState = 2;
        }
        this.setAction(nextState);
    }

    public final void setState(int newAction, int newFacing) {
        this.stateStartTime = GameUtil.currentTime();
        if (newFacing == -1) newFacing = this.facing;
        if (newAction == -1) newAction = this.action;

        switch (newAction) {
        case 0: this.state = 0; break;
        case 1: this.state = 1; break;
        case 2: this.state = 2; break;
        case 3: case 5: this.state = 3; break;
        case 33:
            this.state = 4;
            // spawnEffectGroup only changes facing; when the player lies behind the current
            // facing, it turns toward the player along the larger gap, and otherwise facing stays
            // the same.
            this.spawnEffectGroup(newAction);
            // the turn spawnEffectGroup made is the direction written below
            newFacing = this.facing;
            break;
        case 35: this.state = 0; break;
        case 16: case 17: this.state = 3; break;
        default: break;
        }
        // Directions 0 and 1 are vertical and take homeY; 2 and 3 take homeX.
        if (newFacing < 2) this.stats[24] = this.homeY; else this.stats[24] = this.homeX;
        // The second clause is true whenever newAction is not -1, so resetAnimation and resetSprite
        // run on every call, even for the same state.
        if (this.facing != newFacing || (newAction != -1 && (this.action != newAction || this.action == newAction))) {
            this.resetAnimation();
            this.resetSprite();
        }
        this.action = (byte) newAction;
        if (this.forceFacing || newFacing != this.facing) {
            this.prevFacing = this.facing;
            this.facing = (byte) newFacing;
        }
    }

    /**
     * dx and dy are this enemy's position minus the player's, as computed in update. Example:
     * facing 0 with dx -30 and dy 10 means the player has the smaller y, which is behind. Since
     * absDx 30 exceeds absDy 10 and dx is below 0, facing becomes 3, which moves toward the
     * player; with dy of 0 or less, facing 0 is kept.
     */
    public final void spawnEffectGroup(int group) {
        switch (this.facing) {
        case 0:
            if (this.dy <= 0) return;
            if (this.absDx > this.absDy) this.facing = (byte)(this.dx > 0 ? 2 : 3);
            else this.facing = 1;
            return;
        case 1:
            if (this.dy >= 0) return;
            if (this.absDx > this.absDy) this.facing = (byte)(this.dx > 0 ? 2 : 3);
            else this.facing = 0;
            return;
        case 2:
            if (this.dx >= 0) return;
            if (this.absDy > this.absDx) this.facing = (byte)(this.dy > 0 ? 1 : 0);
            else this.facing = 3;
            return;
        case 3:
            if (this.dx <= 0) return;
            if (this.absDy > this.absDx) this.facing = (byte)(this.dy > 0 ? 1 : 0);
            else this.facing = 2;
            return;
        default:
            return;
        }
    }

    public final void renderOverlay(Graphics graphics, int x, int y) {
        int imgId;
        if (this.action == 6 && this.action != 20) { // dead render
            // Action 6 draws image 33 once.
            this.animFrame = this.animator.draw(graphics, 33, GameUtil.currentTime(), x, y, false);
            return;
        }
        if (this.action == 33) {
            // Action 33 has state 4, which the formula below would map to ids 33 to 36; this
            // branch draws 29 to 32 instead, the same ids state 3 gets, with state 4's non-looping
            // flag.
            this.animFrame = this.animator.draw(graphics, 29 + this.facing, GameUtil.currentTime(), x, y, patrolLoopFlags[this.state]);
            return;
        }
        if (this.action == 20) return;
        // Ids start at 17: state 0 with facing 0 gives 17, and state 2 with facing 1 gives 26.
        imgId = this.state * 4 + 17 + this.facing;
        this.animFrame = this.animator.draw(graphics, imgId, GameUtil.currentTime(), x, y, patrolLoopFlags[this.state]);
    }

    public final void onDeath() {
        // Removal runs only when attackFrame is -1.
        if (this.attackFrame != -1) return;
        // After this the enemy is inactive, the stage awards its drop, the player is notified of
        // the kill, and action 20 stops all drawing.
        active = false;
        this.stage.awardDrop(this);
        this.stage.player.onActorKilled(this);
        this.setAction((byte) 20);
    }
}
