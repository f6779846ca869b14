/*
 * Runs an Npc of kind 19 through a timed state machine. update first expires the shield and burst
 * effects, then measures the offset to the player. Depending on the action, it idles, pursues,
 * waits for an animation to end or waits out a timeout, and it passes each decision to
 * chooseNextState. setState maps each action to an animation group in state; entering actions 31,
 * 32 and 33 spawns minions around the player, a shield effect or a burst effect. renderOverlay
 * draws the frame for state and facing and stores animFrame, and update treats -1 there as the end
 * of a one-shot animation.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class NpcEnemy extends Npc {
    /**
     * Resource name given to every Monster built in spawnMonsters each time action 31 is entered.
     */
    public String spriteName = "e_npc07";
    /**
     * Stamped by every setState call; idle compares the current time against it so that decisions
     * come more than 500 ms apart.
     */
    public long lastStatusTime;
    /**
     * Number of minions placed per spawnMonsters call; fewer are placed if placement runs out of
     * retries.
     */
    public int minionCount = 3;
    /**
     * Per-axis distance: pursuit stops when the player is strictly closer than this, while
     * chooseNextState attacks at this distance or closer.
     */
    public int attackRange = 40;
    public long shieldDuration = 2000L;
    /**
     * Start time of shieldEffect, compared against shieldDuration in cullOutOfView.
     */
    public long shieldStartTime = 0L;
    public Mover shieldEffect = null; // from spawnEffect
    public Mover burstEffect = null; // from spawnEffectGroup
    public long burstStartTime = 0L;
    /**
     * The shield ends after shieldDuration (2000 ms), the burst after this value.
     */
    public long burstDuration = 6000L; // burst lifetime in ms

    /**
     * Loop flag per animation group, indexed by state in renderOverlay; setState assigns states 0
     * to 4, of which only 0 and 1 loop, so states 2 to 4 play once and end with animFrame -1.
     */
    public static final boolean[] npcEnemyLoopFlags = new boolean[]{true, true, false, false, false, false, false, false, false, false, false, true, false, true};

    public NpcEnemy(Actor source) {
        super(source);
        // The kind value 19 is what kind-based checks see, such as the kind != 0 test in
        // canReachTarget.
        super.kind = 19;
    }

    public final void update() {
        // Runs before the state switch so that an expired shield or burst is gone before this
        // frame's decisions; the cast branch of chooseNextState needs burstEffect to be null.
        this.cullOutOfView();
        this.tickPoison();
        long nowMs = GameUtil.currentTime();
        long elapsed = nowMs - lastStatusTime;
        // Offset from the player in stats[22] and stats[23]; it is positive when this enemy has
        // the larger coordinate.
        this.dx = this.stats[22] - this.stage.player.stats[22];
        this.dy = this.stats[23] - this.stage.player.stats[23];
        this.absDx = Math.abs(this.dx);
        this.absDy = Math.abs(this.dy);
        switch (this.action) {
        case 0:
            if (this.alerted) {
                if (elapsed > 500L) {
                    // One roll in ten (randomBelow(10000) < 1000) re-enters idle, which restamps
                    // lastStatusTime and delays the next decision by another 500 ms.
                    if (TextUtils.randomBelow(10000) < 1000) this.setAction(((byte) 0)); // idle
                    else this.chooseNextState();
                }
            } else if (this.stage.canActOn(this)) {
                // Alerting only sets the flag; the first decision comes on a later frame, once
                // more than 500 ms have passed since the last setState.
                this.alerted = true;
            }
            return;
        case 1:
            if (this.absDx < attackRange && this.absDy < attackRange) {
                // The enemy goes idle inside range, but chaseTarget below still runs on this
                // frame.
                this.setAction(((byte) 0)); // idle
            }
            this.chaseTarget();
            return;
        case 31:
            if (this.animFrame != -1) return;
            this.setAction(((byte) 1)); // pursue
            break;
        case 32:
            break;
        case 33:
            // The burst outlives this animation; cullOutOfView removes it once burstDuration has
            // passed.
            if (this.animFrame == -1) this.setAction(((byte) 0)); // idle
            return;
        case 3:
            if (this.animFrame == -1) {
                // A nonzero effectStart sends the enemy into the timed wait of action 35 instead
                // of pursuit.
                if (this.effectStart > 0) this.setAction(((byte) 35)); // wait
                else this.setAction(((byte) 1)); // pursue
            }
            return;
        case 35:
            // wait
            if (GameUtil.currentTime() - this.effectStart > this.timeoutMs) {
                this.setAction(((byte) 0)); // idle
                // Clearing effectStart keeps the next pass through action 3 from entering the wait
                // again.
                this.effectStart = 0;
            }
            return;
        default:
            return;
        }
        // states 31 and 32 end by going idle and removing the shield effect
        if (this.animFrame == -1) {
            this.setAction(((byte) 0));
            // Puts the effect into action 20, the value this file uses to end effects, and drops
            // the reference so that cullOutOfView stops tracking it.
            if (this.shieldEffect != null) this.shieldEffect.setAction(((byte) 20));
            this.shieldEffect = null;
        }
    }

    public final void cullOutOfView() {
        // end shield when expired or no longer active
        if (this.shieldEffect != null && (GameUtil.currentTime() - shieldStartTime > shieldDuration || !this.shieldEffect.active)) {
            this.shieldEffect.setAction(((byte) 20));
            this.shieldEffect = null;
        }

        // end burst when expired
        if (this.burstEffect != null
            && GameUtil.currentTime() - burstStartTime > burstDuration) {
            this.burstEffect.setAction(((byte) 20));
            this.burstEffect = null;
            // Only this timed expiry calls stopDot on the player.
            this.stage.player.stopDot();
        }
    }

    public final void spawnMonsters(String resource) {
        int spawned = 0;
        // Places minionCount minions, each 50 to 100 away from the player on both axes in a random
        // direction.
        while (spawned < minionCount) {
            // Each minion is built from the given resource, attached to this stage and given AI
            // mode 0, plus an idle state with a random facing from randomBelow(4).
            Monster monster = new Monster(resource, 1, 0);
            monster.stage = this.stage;
            monster.setAiMode(0);
            monster.setState(0, TextUtils.randomBelow(4));
            monster.stats[13] = 10;
            monster.stats[4] = 15;

            // A coin flip chooses the side; with the player at 200 and a drawn offset of 70, the
            // minion lands at 130 or 270.
            if (GameUtil.randomInt(0, 100) >= 50) {
                monster.stats[22] = this.stage.player.stats[22] - GameUtil.randomInt(50, 100);
            } else {
                monster.stats[22] = this.stage.player.stats[22] + GameUtil.randomInt(50, 100);
            }

            if (GameUtil.randomInt(0, 100) >= 50) {
                monster.stats[23] = this.stage.player.stats[23] - GameUtil.randomInt(50, 100);
            } else {
            	monster.stats[23] = this.stage.player.stats[23] + GameUtil.randomInt(50, 100);
            }

            // both checks run on every pass; retry until the spot is free
            int tries = 0;
            // Non-short-circuit | so both checks are evaluated every pass; after 100 retries with
            // no free spot, this and the remaining minions are not spawned.
            while (BaseActor.probeFloorOf(monster) > 0 | BaseActor.isOverlappingTarget(monster)) {
                // Minions added on earlier passes stay on the stage when this return fires.
                if (++tries > 100) return;
                if (GameUtil.randomInt(0, 100) >= 50) {
                    monster.stats[22] = this.stage.player.stats[22] - GameUtil.randomInt(50, 100);
                } else {
                    monster.stats[22] = this.stage.player.stats[22] + GameUtil.randomInt(50, 100);
                }
                if (GameUtil.randomInt(0, 100) >= 50) {
                    monster.stats[23] = this.stage.player.stats[23] - GameUtil.randomInt(50, 100);
                } else {
                    monster.stats[23] = this.stage.player.stats[23] + GameUtil.randomInt(50, 100);
                }
            }

            TextUtils.randomBelow(20);
            // Minions share this enemy's spawnGroup value.
            monster.spawnGroup = this.spawnGroup;
            this.stage.addSprite(monster);
            spawned++;
        }
    }

    public final void chooseNextState() {
        // The division happens first: with stats[1] = 250 the bar is 250 / 100 * 30 = 60, and the
        // 10 percent bar is 20. With stats[1] below 100 both bars are 0, so any non-negative
        // totalDamage takes this branch.
        if (this.totalDamage >= this.stats[1] / 100 * 30) {
            // Resetting totalDamage means the next summon or cast needs fresh damage.
            this.totalDamage = 0;
            this.setAction((byte) 31); // spawn minions
            return;
        }
        // Casting needs the 10 percent bar, a random roll above 60 and no burst still active.
        if (this.totalDamage >= this.stats[1] / 100 * 10 && GameUtil.randomInt(0, 100) > 60 && this.burstEffect == null) {
            this.totalDamage = 0;
            this.setAction((byte) 33); // cast
            return;
        }
        if (this.absDx <= attackRange && this.absDy <= attackRange) {
            // The attack is entered facing the direction returned by facingDirection().
            this.setState(2, this.facingDirection()); // attack
            return;
        }
        this.setAction((byte) 1); // pursue
    }

    public final void onCollide(BaseActor attacker) {
        int rand = GameUtil.randomInt(1, 100);
        // Hits get through only in idle, pursuit and wait, and only when the roll from 1 to 100 is
        // above 70; in any other action super.onCollide is not called.
        if ((this.action == 0 || this.action == 1 || this.action == 35) && rand > 70) {
            super.onCollide(attacker);
        }
    }

    public final void setState(int newAction, int newFacing) {
        this.lastStatusTime = GameUtil.currentTime();
        // An argument of -1 keeps the current facing or action.
        if (newFacing == -1) newFacing = this.facing;
        if (newAction == -1) newAction = this.action;

        switch (newAction) {
        case 0:
            this.state = 0; // idle
            break;
        case 1:
            this.state = 1; // pursue
            break;
        case 2:
            this.state = 2; // attack
            break;
        case 3:
        case 5:
            this.state = 3;
            break;
        case 6:
        case 8:
        case 12:
        case 21:
        case 22:
        case 16:
        case 17:
        case 20:
            break;
        case 31:
            this.state = 4;
            // Every entry into action 31 spawns a full set of minions, so repeated entries add
            // more.
            this.spawnMonsters(this.spriteName);
            break;
        case 32:
            this.spawnEffect();
            this.state = 4;
            break;
        case 33:
            // chooseNextState picks action 33 only while burstEffect is null.
            this.spawnEffectGroup(newAction);
            this.state = 4;
            break;
        case 35:
            this.state = 0;
            break;
        default:
            try {
                // An unknown action is reported with a stack trace but is still stored below, with
                // state left as it was.
                throw new Exception("Unhandled status : " + newAction);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Facings 0 and 1 put homeY into stats[24]; facings 2 and 3 put homeX there.
        this.stats[24] = newFacing < 2 ? this.homeY : this.homeX;

        // The second clause is true whenever newAction is not -1, so the exit and enter hooks run on
        // every call.
        if (this.facing != newFacing || (newAction != -1 && (this.action != newAction || this.action == newAction))) {
            this.resetAnimation();
            this.resetSprite();
        }

        this.action = (byte) newAction;
        // prevFacing takes the old facing only when the facing changes or forceFacing is set.
        if (this.forceFacing || newFacing != this.facing) {
            this.prevFacing = this.facing;
            this.facing = ((byte) newFacing);
        }
    }

    public final void renderOverlay(Graphics graphics, int x, int y) {
        if (this.action == 6 && this.action != 20) {
            // Action 6 draws image 20 without looping.
            this.animFrame = this.animator.draw(graphics, 20, GameUtil.currentTime(), x, y, false);
            return;
        }
        if (this.action == 20) return;
        // The image id packs state and facing in groups of four: state 2 with facing 3 gives 11.
        int imgId = this.state * 4 + this.facing;
        this.animFrame = this.animator.draw(graphics, imgId, GameUtil.currentTime(), x, y, npcEnemyLoopFlags[this.state]);
    }

    public final void spawnEffect() {
        this.shieldStartTime = GameUtil.currentTime();
        // Placed at this enemy's stats[22] and stats[23] and added to the stage; shieldStartTime,
        // set above, starts the 2000 ms expiry clock.
        this.shieldEffect = new GameEffect("effect", 17, this.stage.player.stats[24] + 2, this.stage, 2, this.stats[22], this.stats[23], 9);
        this.stage.addSprite(this.shieldEffect);
    }

    public final void spawnEffectGroup(int group) {
        this.burstStartTime = GameUtil.currentTime();
        // Unlike the shield, the burst takes half of the player's stats[24] and this enemy's
        // current facing.
        this.burstEffect = new GameEffect("effect", 18, this.stage.player.stats[24] / 2, this.stage, 2, this.stats[22], this.stats[23], 10, this.facing);
        this.stage.addSprite(this.burstEffect);
    }

    public final boolean canReachTarget() {
        // True on overlap with the player or with any targetable, live, not-dying actor of nonzero
        // kind.
        if (this.getHitRect().intersects(this.stage.player.getHitRect())) return true;
        int i = 0;
        while (i < this.stage.spriteCount) {
            // Slots up to spriteCount may be null; sprites in action 6 are excluded as well.
            if (this.stage.sprites[i] != null && this.stage.sprites[i].kind != 0
                && this.stage.sprites[i].active && !this.stage.sprites[i].dying
                && this.stage.sprites[i].action != 6
                && this.stage.sprites[i].getHitRect().intersects(this.getHitRect())) {
                // targetSince records when overlap with a sprite began; overlap with the player
                // returns early without touching it, and a pass with no overlap clears it.
                if (this.targetSince == 0L) this.targetSince = GameUtil.currentTime();
                return true;
            }
            i++;
        }
        this.targetSince = 0L;
        return false;
    }
}
