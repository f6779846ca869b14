/*
 * Boss actor that each frame measures its offset from the player, steps a state machine keyed on
 * action, and draws from an animation set chosen by state and facing. update computes dx, dy,
 * absDx and absDy first, and chaseTarget and chooseNextState then read them. chooseNextState picks
 * the next action from damage taken and distance. setState maps actions to animation states,
 * spawns minions on 31 and three effects on 32. cullOutOfView later sends those effects action 20
 * once cleanupDelay has passed since lastSpawnTime.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Boss actor whose update loop is a state machine; state numbers also pick the animation set in
 * setState, so a new state needs a case there or it only logs an error.
 */
public final class BossEnemy extends Npc {
    /**
     * Indexed by state (0 to 4 in setState); true loops that set's frames. Must have
     * at least as many entries as the highest state used.
     */
    public static final boolean[] bossLoopFlags = {true, true, false, false, false, false, false, false, false, false, false, true, false, true};
    /**
     * Milliseconds after lastSpawnTime before cullOutOfView signals the effects; 2000 by default.
     */
    public long cleanupDelay;
    public int minionCount;
    /**
     * Set by spawnEffect; while firstGroup is null, a stale or zero value makes cullOutOfView do
     * nothing.
     */
    public long lastSpawnTime;
    /**
     * update's action-1 check uses strict less-than but chooseNextState uses less-or-equal, so a
     * distance of exactly 40 picks 2 in chooseNextState but leaves action 1 running in update.
     */
    public int attackRange;
    /**
     * Written by every setState call; update measures elapsed from it.
     */
    public long stateStartTime;
    /**
     * When non-null, it is sent action 20 as the 31/32 sequence ends, then cleared.
     */
    public Mover summoner;
    public String spawnName;

    public BossEnemy(Actor source) {
        super(source);
        lastSpawnTime = 0;
        summoner = null;
        super.kind = 20;
        spawnName = "e_npc01";
        minionCount = 3;
        attackRange = 40;
        cleanupDelay = 2000;
    }

    public final void update() {
        cullOutOfView();
        tickPoison();
        // Only case 0 reads this, as a 500 ms gate before the boss acts again.
        long elapsed = GameUtil.currentTime() - stateStartTime;

        // Boss position minus player position, using stats[22] and stats[23] as the coordinates
        // that spawnMonsters also offsets.
        dx = stats[22] - stage.player.stats[22];
        dy = stats[23] - stage.player.stats[23];
        absDx = Math.abs(dx);
        absDy = Math.abs(dy);

        switch (action) {
            case 35:
                // Clearing effectStart here stops case 3 from sending the boss back into 35.
                if (GameUtil.currentTime() - effectStart > timeoutMs) {
                    setAction((byte) 0);
                    effectStart = 0L;
                }
                break;

            case 31: // '\037'
                // When the set ends, this switches to 1, and in the same call the case 32 check
                // runs again on the updated animFrame.
                if (this.animFrame == -1) {
                    setAction((byte) 1);
                }
                // falls through to case 32
            case 32: // ' '
                if (this.animFrame == -1) {
                    setAction((byte) 0);
                    if (summoner != null)
                        summoner.setAction((byte) 20);
                    summoner = null;
                }
                break;

            case 0:
                if (this.alerted) {
                    // Once alerted and 500 ms into the state, randomBelow(10000) < 1000 gives
                    // about a 10% chance to re-enter action 0 instead of choosing a new action.
                    if (elapsed > 500L) {
                        if (TextUtils.randomBelow(10000) < 1000)
                            setAction((byte) 0);
                        else
                            chooseNextState();
                    }
                }
                else if (stage.canActOn(this)) {
                    // Stays idle until the stage reports it can act on this boss; alerted is never
                    // cleared here.
                    this.alerted = true;
                }
                break;

            case 1:
                // Close on both axes switches to action 2, but chaseTarget still runs this frame.
                if ((this.absDx < attackRange) && (this.absDy < attackRange)) {
                    setAction((byte) 2);
                }

                chaseTarget();
                break;

            case 2:
                chaseTarget();
                break;

            case 3: // '\003'
                // When set 3 finishes, a running effect timer sends the boss to 35, otherwise it
                // resumes chasing.
                if (animFrame == -1)
                {
                    if (effectStart > 0L)
                        setAction((byte) 35);
                    else
                        setAction((byte) 1);
                }
                break;
        }
    }

    /** Removes the spawned effects once the cleanup delay has passed. */
    public final void cullOutOfView() {
        if (GameUtil.currentTime() - lastSpawnTime > cleanupDelay) {
            // firstGroup is nulled afterwards, so each spawned group is signalled only once.
            if (this.firstGroup != null) {
                for (int i = 0; i < this.firstGroup.length; i++) {
                    this.firstGroup[i].setAction((byte) 20);
                }
                this.firstGroup = null;
            }
        }
    }

    public final void spawnMonsters(String resource) {
        // Spawns minionCount monsters, each placed 50 to 100 units away from the player on both
        // axes, on a randomly chosen side.
        for (int step = 0; step < this.minionCount; step++) {
            Monster m = new Monster(resource, 1, 0);
            m.stage = this.stage;
            m.setAiMode(0);

            // Random facing among the four directions 0 to 3.
            m.setState(0, TextUtils.randomBelow(4));
            m.stats[13] = 10;
            m.stats[4] = 20;

            // Each axis picks a side at random; for a player x of 200 the monster lands between
            // 100 and 150 or between 250 and 300.
            if (GameUtil.randomInt(0, 100) >= 50) {
                m.stats[22] = this.stage.player.stats[22] - GameUtil.randomInt(50, 100);
            } else {
                m.stats[22] = this.stage.player.stats[22] + GameUtil.randomInt(50, 100);
            }
            if (GameUtil.randomInt(0, 100) >= 50) {
                m.stats[23] = this.stage.player.stats[23] - GameUtil.randomInt(50, 100);
            } else {
                m.stats[23] = this.stage.player.stats[23] + GameUtil.randomInt(50, 100);
            }
            // pick new positions around the player until the spot is free; after 100 tries with no
            // free spot, this and the remaining monsters are not spawned
            int tries = 0;
            // Retries while the floor probe is positive or the monster overlaps its target.
            while (BaseActor.probeFloorOf(m) > 0 || BaseActor.isOverlappingTarget(m))
            {
                if (++tries > 100) return;
                if (GameUtil.randomInt(0, 100) >= 50) {
                    m.stats[22] = this.stage.player.stats[22] - GameUtil.randomInt(50, 100);
                } else {
                    m.stats[22] = this.stage.player.stats[22] + GameUtil.randomInt(50, 100);
                }
                if (GameUtil.randomInt(0, 100) >= 50) {
                    m.stats[23] = this.stage.player.stats[23] - GameUtil.randomInt(50, 100);
                } else {
                    m.stats[23] = this.stage.player.stats[23] + GameUtil.randomInt(50, 100);
                }
            }
            TextUtils.randomBelow(20);
            // Minions share the boss's spawnGroup.
            m.spawnGroup = this.spawnGroup;
            this.stage.addSprite(m);
        }
    }

    public final void chooseNextState() {
        byte newState;
        // Integer division happens first; with stats[1] = 250 the threshold is 2 * 30 = 60, and
        // any stats[1] below 100 gives 0, so the boss summons at its next decision.
        if (this.totalDamage >= this.stats[1] / 100 * 30) {
            // Reset so the next summon needs fresh damage.
            this.totalDamage = 0;
            newState = 31;
        }
        else if (this.absDx <= this.attackRange && this.absDy <= this.attackRange) {
            newState = 2;
        } else {
            newState = 1;
        }

        setAction(newState);
    }

    /**
     * Passing -1 for newAction or newFacing keeps the current state or direction. Entering 31
     * spawns monsters and 32 spawns effects, so calling this again with the same status repeats
     * the spawn.
     */
    public final void setState(int newAction, int newFacing) {
        // The timestamp restarts even when neither action nor facing changes, which restarts
        // update's 500 ms idle gate.
        this.stateStartTime = GameUtil.currentTime();
        if (newFacing == -1) {
            newFacing = this.facing;
        }
        if (newAction == -1) {
            newAction = this.action;
        }
        switch (newAction)
        {
            case 35:
                this.state = 0;
                break;
            case 1:
                this.state = 1;
                break;
            case 2:
                this.state = 2;
                break;
            case 16:
            case 17:
            case 3:
            case 5:
                this.state = 3;
                break;
            case 31:
                this.state = 4;
                spawnMonsters(spawnName);
                break;
            case 32:
                spawnEffect();
                this.state = 4;
                break;
            // Actions 20, 6, 8, 21, 12 and 22 keep the previous state, so renderOverlay keeps
            // drawing from the current set.
            case 20:
                break;
            case 0:
                this.state = 0;
                break;
            case 6:
            case 8:
            case 21:
            case 12:
            case 22:
                break;
            default:
                // An unmapped action is only logged; the method still stores it as the action
                // below.
                try {
                    throw new Exception("Unhandled status : " + newAction);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
        }
        // Facings 0 and 1 copy homeY into stats[24]; facings 2 and 3 copy homeX.
        if (newFacing < 2) {
            this.stats[24] = this.homeY;
        } else {
            this.stats[24] = this.homeX;
        }
        // newAction has already replaced -1, so this test holds on every call and each setState
        // restarts the animation and sprite.
        if (this.facing != newFacing || (newAction != -1 && ((this.action != newAction && this.action != newAction) || this.action == newAction))) {
            resetAnimation();
            resetSprite();
        }
        this.action = (byte) newAction;
        // forceFacing makes prevFacing update even when the direction does not change.
        if (forceFacing || newFacing != this.facing) {
            this.prevFacing = this.facing;
            this.facing = (byte) newFacing;
        }
    }

    public final void onCollide(BaseActor attacker) {
        // Only the idle and chase actions pass hits on to Npc handling; other actions ignore
        // collisions.
        if (action == 0 || action == 1)
            super.onCollide(attacker);
    }

    /**
     * Turns only when the player lies behind the current facing, choosing the axis with the larger
     * gap; for example, facing 0 with dy = 30, absDx = 50 and dx > 0 gives facing 2.
     */
    public final void chaseTarget() {
        int newDir;
        switch (this.facing) {
            case 0:
                if (this.dy > 0) {
                    if (this.absDx > this.absDy) {
                        newDir = (this.dx > 0) ? 2 : 3;
                    } else {
                        newDir = 1;
                    }
                    // Passing -1 keeps the action, but setState still restarts the animation and
                    // timer.
                    setState(-1, newDir);
                }
                break;

            case 1:
                if (this.dy < 0) {
                    if (this.absDx > this.absDy) {
                        newDir = (this.dx > 0) ? 2 : 3;
                    } else {
                        newDir = 0;
                    }
                    setState(-1, newDir);
                }
                break;

            case 3:
                if (this.dx > 0) {
                    if (this.absDy > this.absDx) {
                        newDir = (this.dy > 0) ? 1 : 0;
                    } else {
                        newDir = 2;
                    }
                    setState(-1, newDir);
                }
                break;

            case 2:
                if (this.dx < 0) {
                    if (absDy > absDx) {
                        newDir = (this.dy > 0) ? 1 : 0;
                    } else {
                        newDir = 3;
                    }
                    setState(-1, newDir);
                }
                break;
        }
    }

    /**
     * Action 20 returns without drawing, so animFrame keeps its last value.
     */
    public final void renderOverlay(Graphics g, int baseX, int baseY) {
        // Index 20 is drawn for state 6 directly; other visible states use state * 4 +
        // direction, so each set holds four directional frames.
        if (action == 6 && action != 20)
            animFrame = animator.draw(g, 20, GameUtil.currentTime(), baseX, baseY, false);
        else if (action == 20)
            return;
        else
            animFrame = animator.draw(g, state * 4 + facing, GameUtil.currentTime(), baseX, baseY, bossLoopFlags[state]);
    }

    public final void spawnEffect() {
        // Restarts the countdown that cullOutOfView checks.
        lastSpawnTime = GameUtil.currentTime();
        this.firstGroup = new GameEffect[3];
        for (int i = 0; i < this.firstGroup.length; i++) {
            if (facing <= 1) {
                // Facings 0 and 1 line the three effects along x, 20 units apart, starting at the
                // player's x at the boss's y; other facings line them along y at the boss's x.
                this.firstGroup[i] = new GameEffect("boss3", 17, 2 + stage.player.stats[24], stage, 2, stage.player.stats[22] + i * 20, stats[23], 11, facing);
            } else {
                this.firstGroup[i] = new GameEffect("boss3", 17, 2 + stage.player.stats[24], stage, 2, stats[22], stage.player.stats[23] + i * 20, 11, facing);
            }
            stage.addSprite(this.firstGroup[i]);
        }
    }
}
