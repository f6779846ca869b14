package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Patrol enemy that idles until it collides with the world, then picks between pursuing, attacking
 * and a turn-and-slide move based on damage taken and distance to the player.
 */
public final class PatrolEnemy extends Npc {
    public long lastTickTime;
    public int range = 40;
    public int moveStep = 20;
    public static boolean active = true;

    /**
     * Loop flag per animGroup, indexed by animGroup in draw; groups 0 and 1 loop, 2 to 4 play once
     * so animResult can report -1 at their end.
     */
    public static final boolean[] loopFlags2 = new boolean[]{true, true, false, false, false, false, false, false, false, false, false, true, false, true};

    public PatrolEnemy(Actor ctor) {
        super(ctor);
        super.animKind = 22;
    }

    @Override public final void update() {
        this.updateBase();
        long nowMs = GameUtil.currentTime();
        // Time since the last setStatus call, which stamps lastTickTime; idle uses it to pace
        // decisions at more than 500 ms apart.
        long elapsed = nowMs - lastTickTime;
        // dx and dy are this position minus the player's, so a positive dx means the player is to
        // the left (smaller x).
        this.dx = this.stats[22] - this.world.player.stats[22];
        this.dy = this.stats[23] - this.world.player.stats[23];
        this.absDx = Math.abs(this.dx);
        this.absDy = Math.abs(this.dy);
        switch (this.state) {
        case 0:
            if (this.engaged) {
                if (elapsed > 500L) {
                    // 1000 in 10000 gives a 10% chance to stay idle for another 500 ms window
                    // instead of acting.
                    if (TextUtils.randomBelow(10000) < 1000) {
                        this.changeState((byte) 0); // idle
                        break;
                    }
                    this.chooseNextState();
                    return;
                }
                break;
            }
            if (this.world.collidesWith(this)) {
                this.engaged = true;
                return;
            }
            break;
        case 1: // pursue
            // Strict less-than here, while chooseNextState uses less-or-equal, so at exactly range
            // the idle pick attacks but pursuit keeps chasing.
            if (this.absDx < range && this.absDy < range) {
                this.changeState((byte) 2); // attack
            }
            this.chaseTarget();
            return;
        case 2:
            this.chaseTarget();
            return;
        case 3:
            // animResult of -1 marks a finished non-looping animation; a pending waitStart sends
            // the enemy into the timed wait instead of pursuit.
            if (this.animResult == -1) {
                if (this.waitStart > 0) this.changeState((byte) 35); // wait
                else this.changeState((byte) 1); // pursue
            }
            break;
        case 33:
            if (this.animResult == -1) this.changeState((byte) 1); // pursue
            break;
        case 35: // wait
            if (GameUtil.currentTime() - this.waitStart > this.timeoutMs) {
                this.changeState((byte) 0); // idle
                // Cleared after the change so a later state-3 end goes back to pursuit rather than
                // waiting again.
                this.waitStart = 0;
            }
            break;
        default:
            break;
        }
    }

    @Override public final void runState() {
        switch (this.state) {
        case 0:
            break;
        case 1:
        case 7:
        case 8:
        case 19:
            this.move();
            break;
        case 33:
            this.slideAlongBounds();
            break;
        case 2:
        case 26:
        case 10:
        case 11:
        case 12:
            this.advanceFrame();
            if (this.animKind == 24) this.move();
            break;
        case 16:
            this.think();
            break;
        case 17:
            this.shoot();
            break;
        case 6:
            this.die();
            break;
        case 9:
            this.interact();
            break;
        case 27:
            this.advanceFrame();
            this.move();
            break;
        default:
            break;
        }
    }

    // slides in the facing direction while it stays within the visible area
    private void slideAlongBounds() {
        int backX = this.stats[22];
        int backY = this.stats[23];
        this.slide = 0;
        switch (direction) {
            case 0: if (this.stats[23] + this.stats[24] * 2 < this.camera.camY + 320) this.slide = this.stats[24] * 2; break;
            case 1: if (this.stats[23] + this.stats[24] * 2 > this.camera.camY) this.slide = this.stats[24] * 2; break;
            case 2: if (this.stats[22] + this.stats[24] * 2 > this.camera.camX) this.slide = this.stats[24] * 2; break;
            case 3: if (this.stats[22] + this.stats[24] * 2 < this.camera.camX + 240) this.slide = this.stats[24] * 2; break;
        }
        if (this.slide > 0) {
            // The pre-move position is stored before it changes.
            Actor2.storeCoord(this.savedX, this.stats[22]);
            Actor2.storeCoord(this.savedY, this.stats[23]);
            switch (direction) {
            case 0: this.stats[23] = backY + this.slide; break;
            case 1: this.stats[23] = backY - this.slide; break;
            case 2: this.stats[22] = backX - this.slide; break;
            case 3: this.stats[22] = backX + this.slide; break;
            default:
                break;
            }
        } else {
            this.stats[22] = backX;
            this.stats[23] = backY;
        }
        // Any player caught in the front area during the slide is pushed by moveStep.
        if (this.getFrontArea().intersects(this.world.player.getCenter())) {
            this.world.player.moveBy(moveStep);
        }
    }

    public final void chooseNextState() {
        byte nextState = 1;
        // Integer division runs first, so with stats[1] = 250 the threshold is 2 * 10 = 20, and
        // below 100 it is 0 and always met.
        if (this.totalDamage >= this.stats[1] / 100 * 10) {
            this.totalDamage = 0;
            nextState = 33;
        } else if (this.absDx <= range && this.absDy <= range) {
            nextState = 2;
        }
        this.changeState(nextState);
    }

    public final void setStatus(int state, int dir) {
        // Every status change restarts the idle decision timer.
        this.lastTickTime = GameUtil.currentTime();
        if (dir == -1) dir = this.direction;
        if (state == -1) state = this.state;

        switch (state) {
        case 0: this.animGroup = 0; break;
        case 1: this.animGroup = 1; break;
        case 2: this.animGroup = 2; break;
        case 3: case 5: this.animGroup = 3; break;
        case 33:
            this.animGroup = 4;
            this.spawnEffectGroup(state);
            break;
        case 35: this.animGroup = 0; break;
        case 16: case 17: this.animGroup = 3; break;
        default: break;
        }
        // Directions 0 and 1 are vertical and take vertSpeed; 2 and 3 take horizSpeed.
        if (dir < 2) this.stats[24] = this.vertSpeed; else this.stats[24] = this.horizSpeed;
        // The second clause is true whenever state is not -1, so exitState and enterState run on
        // every call, even for the same state.
        if (this.direction != dir || (state != -1 && (this.state != state || this.state == state))) {
            this.exitState();
            this.enterState();
        }
        // The state is written only after exit/enter hooks, so those hooks still see the previous
        // state.
        this.state = (byte) state;
        if (this.forceTurn || dir != this.direction) {
            this.prevDirection = this.direction;
            this.direction = (byte) dir;
        }
    }

    /**
     * Turns to face the player when they are behind the current facing: the larger axis offset
     * wins, and a tie keeps the same axis but reversed.
     */
    public final void spawnEffectGroup(int state) {
        switch (this.direction) {
        case 0:
            if (this.dy <= 0) return;
            if (this.absDx > this.absDy) this.direction = (byte)(this.dx > 0 ? 2 : 3);
            else this.direction = (byte)1;
            return;
        case 1:
            if (this.dy >= 0) return;
            if (this.absDx > this.absDy) this.direction = (byte)(this.dx > 0 ? 2 : 3);
            else this.direction = (byte)0;
            return;
        case 2:
            if (this.dx >= 0) return;
            if (this.absDy > this.absDx) this.direction = (byte)(this.dy > 0 ? 1 : 0);
            else this.direction = (byte)3;
            return;
        case 3:
            if (this.dx <= 0) return;
            if (this.absDy > this.absDx) this.direction = (byte)(this.dy > 0 ? 1 : 0);
            else this.direction = (byte)2;
            return;
        default:
            return;
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        int imgId;
        // The second test is always true when the first is; state 6 alone selects the death image
        // 33.
        if (this.state == 6 && this.state != 20) { // dead render
            this.animResult = this.animator.draw(graphics, 33, GameUtil.currentTime(), x, y, false);
            return;
        }
        if (this.state == 33) {
            // State 33 uses images 29 to 32 by direction.
            this.animResult = this.animator.draw(graphics, 29 + this.direction, GameUtil.currentTime(), x, y, loopFlags2[this.animGroup]);
            return;
        }
        if (this.state == 20) return;
        // Four images per group, one per direction, starting at 17; group 2 facing 3 gives 2 * 4 +
        // 17 + 3 = 28.
        imgId = this.animGroup * 4 + 17 + this.direction;
        this.animResult = this.animator.draw(graphics, imgId, GameUtil.currentTime(), x, y, loopFlags2[this.animGroup]);
    }

    public final void die() {
        // Removal runs only when timeoutMs is -1.
        if (((Actor2)this).timeoutMs != -1) return;
        // active is static, so this clears it for all PatrolEnemy instances.
        active = false;
        this.world.removeActor(this);
        this.world.player.removeTarget(this);
        this.changeState((byte) 20);
    }
}
