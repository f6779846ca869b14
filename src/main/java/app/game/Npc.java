/*
 * An enemy that summons minions and fires effects, driven by a per-tick state machine. update
 * first culls its spawned effects and ticks poison, measures its offset to the player, then
 * advances the current action when its timer or one-shot animation ends. setState maps each action
 * to an animation row and fires the action's spawns: minions for 31, a single push effect for 32
 * and rings of twelve effects for 33 and 34. It then restarts the animation. renderOverlay draws
 * that row and stores the returned frame in animFrame, which update reads as -1 once a one-shot
 * animation has finished.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Npc extends Monster {
    /**
     * Indexed by state, 0 to 13; groups 0, 1, 11 and 13 loop, the rest play once.
     */
    public static final boolean[] loopFlags = new boolean[]{true, true, false, false, false, false, false, false, false,
            false, false, true, false, true};
    /**
     * Set by every setState call; update measures idle time from it.
     */
    public long startTime;
    public String resourceName = "e_npc03";
    public int spawnCount = 3;
    /**
     * Distance on each axis: the NPC chases when the player is farther than this on either axis
     * and stops once it is closer on both.
     */
    public int chaseRange = 40;
    /**
     * The player position is sampled at most every 2000 ms, so spawnEffect aims at where the
     * player stood up to two seconds earlier.
     */
    public long lastSnapTime = 0L;
    public int lastPlayerX = 0;
    public int lastPlayerY = 0;
    /**
     * Rings of twelve effects from actions 33 and 34; cullOutOfView nulls slots as effects leave
     * the view.
     */
    public Mover[] firstGroup = null;
    public Mover[] secondGroup = null;
    /**
     * How long action 35 waits after effectStart before going idle.
     */
    public long timeoutMs = 2000L;
    public Mover spawnedEffect = null;
    public boolean collidable;

    public Npc(Actor source) {
        copyFrom(source);
        kind = 17;
        sprite = new FrameAnimator(GameCore.effectSprites);
        collidable = true;
        loadStats(source.extraData);
        // homeY and homeX are copied into stats[24] by setState, by facing direction.
        homeX = 6;
        homeY = 6;
        spriteWidth = 50;
        spriteHeight = 80;
    }

    public void update() {
        cullOutOfView();
        tickPoison();
        // Milliseconds since the last setState call.
        long elapsed = GameUtil.currentTime() - startTime;
        // Positive dx and dy mean the NPC lies right of and below the player in stats[22] and
        // stats[23].
        dx = stats[22] - stage.player.stats[22];
        dy = stats[23] - stage.player.stats[23];
        absDx = Math.abs(dx);
        absDy = Math.abs(dy);
        switch (action) {
            case 0: {
                // Once alerted, idle lasts 500 ms. Then 1000 in 10000, a 10% chance, re-enters
                // idle and restarts the timer; otherwise chooseNextState picks the next action.
                if (alerted) {
                    if (elapsed > 500L) {
                        if (TextUtils.randomBelow(10000) < 1000) {
                            setAction((byte) 0);
                        } else {
                            chooseNextState();
                        }
                    }
                } else if (stage.canActOn(this)) {
                    alerted = true;
                }
                break;
            }
            case 1: {
                // chaseTarget still runs on the tick the NPC stops chasing.
                if (absDx < chaseRange && absDy < chaseRange) {
                    setAction((byte) 0);
                }
                chaseTarget();
                break;
            }
            case 3: {
                if (animFrame == -1) {
                    // A pending effectStart sends the NPC into the timed wait of action 35 instead
                    // of chasing.
                    if (effectStart > 0L) {
                        setAction((byte) 35);
                    } else {
                        setAction((byte) 1);
                    }
                }
                break;
            }
            case 31: {
                if (animFrame == -1) {
                    setAction((byte) 1);
                }
                break;
            }
            case 32: {
                if (animFrame == -1) {
                    setAction((byte) 0);
                    if (spawnedEffect != null)
                        spawnedEffect.setAction((byte) 20);
                    // Ending the cast removes the push effect by giving it action 20.
                    spawnedEffect = null;
                }
                break;
            }
            case 33: {
                // 33 chains into 34, so both rings fire one after the other before idle.
                if (animFrame == -1) setAction((byte) 34);
                break;
            }
            case 34: {
                if (animFrame == -1) setAction((byte) 0);
                break;
            }
            case 35: {
                if (GameUtil.currentTime() - effectStart > timeoutMs) {
                    setAction((byte) 0);
                    // Clearing effectStart stops action 3 from re-entering this wait.
                    effectStart = 0L;
                }
                break;
            }
            case 2: {
                break;
            }
            default: {
                break;
            }
        }
    }

    public void cullOutOfView() {
        if (GameUtil.currentTime() - lastSnapTime > 2000L) {
            lastPlayerX = stage.player.stats[22];
            lastPlayerY = stage.player.stats[23];
            lastSnapTime = GameUtil.currentTime();
        }
        // effects that leave the 240x320 view are removed
        if (firstGroup != null) {
            // A group is dropped only on a pass that finds every slot already null, so the pass
            // that clears the last effect keeps the array until the next call.
            int noneAlive = 1;
            for (int index = 0; index < firstGroup.length; index++) {
                if (firstGroup[index] != null) {
                    noneAlive = 0;
                    // Bounds are inclusive: an effect at exactly viewX + 240 stays.
                    if ((firstGroup[index].stats[22] < Camera.viewX || firstGroup[index].stats[22] > Camera.viewX + 240) || (firstGroup[index].stats[23] < Camera.viewY || firstGroup[index].stats[23] > Camera.viewY + 320)) {
                        firstGroup[index].setAction((byte) 20);
                        firstGroup[index] = null;
                    }
                }
            }
            if (noneAlive != 0) firstGroup = null;
        }
        if (secondGroup != null) {
            int noneAlive = 1;
            for (int index = 0; index < secondGroup.length; index++) {
                if (secondGroup[index] != null) {
                    noneAlive = 0;
                    if ((secondGroup[index].stats[22] < Camera.viewX || secondGroup[index].stats[22] > Camera.viewX + 240) || (secondGroup[index].stats[23] < Camera.viewY || secondGroup[index].stats[23] > Camera.viewY + 320)) {
                        secondGroup[index].setAction((byte) 20);
                        secondGroup[index] = null;
                    }
                }
            }
            if (noneAlive != 0) secondGroup = null;
        }
    }

    public void spawnMonsters(String resource) {
        int spawned = 0;
        // Each minion lands 50 to 100 pixels from the player on both axes, on a random side of
        // each, so never within 50 on either axis; the retry count restarts for each minion.
        while (spawned < spawnCount) {
            Monster monster = new Monster(resource, 1, 0);
            monster.stage = stage;
            monster.setAiMode(0);
            // Random facing from 0 to 3.
            monster.setState(0, TextUtils.randomBelow(4));
            monster.stats[4] = 5;
            monster.stats[13] = 10;
            if (GameUtil.randomInt(0, 100) >= 50) {
                monster.stats[22] = stage.player.stats[22] - GameUtil.randomInt(50, 100);
            } else {
                monster.stats[22] = stage.player.stats[22] + GameUtil.randomInt(50, 100);
            }
            if (GameUtil.randomInt(0, 100) >= 50) {
                monster.stats[23] = stage.player.stats[23] - GameUtil.randomInt(50, 100);
            } else {
                monster.stats[23] = stage.player.stats[23] + GameUtil.randomInt(50, 100);
            }
            // reroll the position until the spot is free, at most 100 times
            int tries = 0;
            while (true) {
                int overlap = BaseActor.probeFloorOf(monster);
                // Commits only when the spot is unblocked and overlaps nothing. With no free spot
                // near the player, this and the remaining minions are not spawned.
                if (!BaseActor.isOverlappingTarget(monster) && overlap <= 0) {
                    TextUtils.randomBelow(20);
                    // Minions share the NPC's spawnGroup.
                    monster.spawnGroup = spawnGroup;
                    stage.addSprite(monster);
                    spawned++;
                    break;
                }
                if (++tries > 100) return;
                if (GameUtil.randomInt(0, 100) >= 50) {
                    monster.stats[22] = stage.player.stats[22] - GameUtil.randomInt(50, 100);
                } else {
                    monster.stats[22] = stage.player.stats[22] + GameUtil.randomInt(50, 100);
                }
                if (GameUtil.randomInt(0, 100) >= 50) {
                    monster.stats[23] = stage.player.stats[23] - GameUtil.randomInt(50, 100);
                } else {
                    monster.stats[23] = stage.player.stats[23] + GameUtil.randomInt(50, 100);
                }
            }
        }
    }

    public void chooseNextState() {
        byte next;
        // Integer division comes first: with 1000 in stats[1], the threshold is 1000/100*30 =
        // 300. Reaching it resets the counter and summons minions through state 31.
        if (totalDamage >= stats[1] / 100 * 30) {
            totalDamage = 0;
            next = 31;
        } else if (absDx > chaseRange || absDy > chaseRange) {
            next = 1;
        } else {
            next = 2;
        }
        setAction(next);
    }

    public void setState(int newAction, int newFacing) {
        // Reset on every call, including the facing-only calls from chaseTarget.
        startTime = GameUtil.currentTime();
        // -1 for either argument keeps the current value.
        if (newFacing == -1) newFacing = facing;
        if (newAction == -1) newAction = action;
        switch (newAction) {
            case 0: state = 0; break;
            case 1: state = 1; break;
            case 2: state = 2; break;
            case 16: case 17: case 3: case 5: state = 3; break;
            // Minions are spawned as soon as the action is entered, not when its animation ends.
            case 31: {
                state = 4;
                spawnMonsters(resourceName);
                break;
            }
            case 32: {
                spawnEffect();
                state = 4;
                break;
            }
            case 33: {
                spawnEffectGroup(newAction);
                state = 4;
                break;
            }
            case 34: {
                spawnEffectGroup(newAction);
                state = 4;
                break;
            }
            case 35: state = 0; break;
            // These actions keep the previous animation row.
            case 20: case 21: case 22: case 6: {
                break;
            }
            default: {
                // An unknown action is only logged; it is still stored below.
                try {
                    throw new Exception(new StringBuffer().append("Unhandled status : ").append(newAction).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Facings 0 and 1 store homeY and the others homeX.
        if (newFacing < 2) {
            this.stats[24] = homeY;
        } else {
            this.stats[24] = homeX;
        }
        // newAction is never -1 here, so this test always passes and every call restarts the
        // animation and sprite, even with no change.
        if (facing != newFacing || (newAction != -1 && (action != newAction || action == newAction))) {
            resetAnimation();
            resetSprite();
        }
        action = (byte) newAction;
        // When forceFacing is set, prevFacing is rewritten even if the facing does not change.
        if (forceFacing || newFacing != facing) {
            prevFacing = facing;
            facing = (byte) newFacing;
        }
    }

    /**
     * Hits register only while idle, chasing or waiting in action 35; attack and summon animations
     * ignore them.
     */
    public void onCollide(BaseActor attacker) {
        if (action == 0 || action == 1 || action == 35) super.onCollide(attacker);
    }

    /**
     * Only changes facing, and only for one sign of the offset per facing: dy positive for 0, dy
     * negative for 1, dx negative for 2, dx positive for 3. The larger axis then picks the new
     * facing. Example: facing 0 with dx 30 and dy 10 has absDx above absDy and dx positive, so the
     * new facing is 2; with dy 0 or less it keeps facing 0.
     */
    public void chaseTarget() {
        int newFacing;
        switch (facing) {
            case 0:
                if (dy > 0) {
                    if (absDx > absDy) {
                        if (dx > 0) {
                            newFacing = 2;
                        } else {
                            newFacing = 3;
                        }
                    } else {
                        newFacing = 1;
                    }
                } else {
                    return;
                }
                break;
            case 1:
                if (dy < 0) {
                    if (absDx > absDy) {
                        if (dx > 0) {
                            newFacing = 2;
                        } else {
                            newFacing = 3;
                        }
                    } else {
                        newFacing = 0;
                    }
                } else {
                    return;
                }
                break;
            case 2:
                if (dx < 0) {
                    if (absDy > absDx) {
                        if (dy > 0) {
                            newFacing = 1;
                        } else {
                            newFacing = 0;
                        }
                    } else {
                        newFacing = 3;
                    }
                } else {
                    return;
                }
                break;
            case 3:
                if (dx > 0) {
                    if (absDy > absDx) {
                        if (dy > 0) {
                            newFacing = 1;
                        } else {
                            newFacing = 0;
                        }
                    } else {
                        newFacing = 2;
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        setState(-1, newFacing);
    }

    public void renderOverlay(Graphics graphics, int x, int y) {
        int frame;
        boolean loop;
        if (action == 6 && action != 20) {
            frame = 20;
            loop = false;
        } else {
            if (action == 20) return;
            // For example state 3 with facing 2 draws frame 14; action 6 draws frame 20 once and
            // action 20 draws nothing.
            frame = state * 4 + facing;
            loop = loopFlags[state];
        }
        // animFrame is what update tests against -1 to detect the end of a one-shot group.
        animFrame = animator.draw(graphics, frame, GameUtil.currentTime(), x, y, loop);
    }

    public void spawnEffect() {
        int x = lastPlayerX;
        int y = lastPlayerY;
        // A mode 6 effect, which pushes the player while overlapping, placed at the sampled player
        // position.
        spawnedEffect = new GameEffect("effect", 17, 0, stage, 2, x, y, 6);
        stage.addSprite(spawnedEffect);
    }

    public void spawnEffectGroup(int group) {
        if (group == 33) {
            firstGroup = new GameEffect[12];
            for (int index = 0; index < 12; index++) {
                // Each of the twelve mode 7 effects gets its index as step, so the ring starts at
                // the NPC position with twelve different steps; group 33 uses type 17 and group 34
                // type 18.
                firstGroup[index] = new GameEffect("effect", 17, 5, stage, 2, stats[22], stats[23], 7, index);
                stage.addSprite(firstGroup[index]);
            }
        } else if (group == 34) {
            secondGroup = new GameEffect[12];
            for (int index = 0; index < 12; index++) {
                secondGroup[index] = new GameEffect("effect", 18, 5, stage, 2, stats[22], stats[23], 7, index);
                stage.addSprite(secondGroup[index]);
            }
        }
    }

    public void onDeath() {
        // Waits for the death animation to finish, then grants the drop, credits the kill and
        // hides the NPC with action 20.
        if (animFrame == -1) {
            stage.awardDrop(this);
            stage.player.onActorKilled(this);
            setAction((byte) 20);
            // A task id in stats[11] is queued only when no task is already pending.
            if (stats[11] != -1 && stage.gameData.pendingTaskId == -1) {
                stage.gameData.pendingTaskId = stats[11];
                stage.gameData.retryTask();
            }
        }
    }
}
