/*
 * Drives one enemy's behaviour on each frame. update measures the monster's offset from the
 * player, and updateState keeps the shared registry of nearby monsters current. When a delay has
 * run out, or an animation has ended, updateState calls chooseAction, which either routes toward a
 * side of the player through planRoute or attacks through decideMove. Walking runs through
 * moveToward and avoidObstacle, which pick a facing on one axis at a time and give up after two
 * turns. The static registry and the four direction buckets are shared by all monsters:
 * sortByDirection refills the buckets from the registry, and planRoute reads them to spread
 * targets around the player.
 */
package app.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Monster extends Actor implements MapData {       // a running, moving monster object
    /**
     * Sum of the damage applied in onCollide; poison ticks and onTouched lower stats[0] without
     * adding to it.
     */
    public int totalDamage = 0;

    /**
     * AI mode set by setAiMode; it picks the range and cooldown entry and, in decideMove, the
     * attack routine (mode 1 uses aimAtPlayerFast, mode 3 uses neither).
     */
    public int mode;

    public int rangeX;          // half the rectangle the monster actively processes around the player
    public int rangeY;
    public int alertRange;     // distance from the player within which the monster is sorted into the direction buckets
    public int spare;

    /**
     * Both constructors set these to stats[24] * 2, which is 6 with the stats[24] of 3 they
     * assign.
     */
    public int homeX;
    public int homeY;

    /**
     * Monster position minus player position on each axis, refreshed by update before any
     * decision; a positive dx means the monster has the larger x.
     */
    public int dx;
    public int dy;
    public int absDx;
    public int absDy;

    /**
     * Milliseconds since lastActionTime, recomputed at the start of updateState and compared
     * against nextDelay.
     */
    public int elapsed;
    public int nextDelay = 300;      // time between decision making
    public int stuckCount = 0;

    /**
     * Destination written by planRoute and resolveCollisions; sortByDirection buckets monsters by
     * where this point lies relative to the player, not by where the monster stands.
     */
    public int targetX;
    public int targetY;

    // whether following X or Y to the target
    public boolean turning;

    public int turnCount;    // how many turns done since the monster picked a target
                             // after 2 turns the monster stops and the count starts again

    public int rageFlag = 0;

    /**
     * Hit points removed per poison tick, computed by startPoison from the player's attack.
     */
    public int tickDamage = 0;

    public int knockback;       // distance a hit pushes the monster back
    /**
     * Minimum milliseconds after attackTime before a new attack; isCooldownDone needs strictly
     * more, while aimAtPlayer also accepts an equal gap.
     */
    public int cooldownMs;
    /**
     * Set by markAttackTime when an attack or hit animation finishes, so cooldowns count from the
     * end of that animation.
     */
    public long attackTime;
    /**
     * Read by moveToward: while it is 0 or under a second old, a rerouted monster keeps its
     * facing; moveToward only ever sets it back to 0.
     */
    public long lastTurnTime;
    /**
     * Poison ticks left; startPoison sets 5 and each timed tick takes one.
     */
    public int poisonTicks;
    /**
     * Time of the last poison tick; a new tick needs more than 1000 ms since this.
     */
    public long tickTime;
    public int goldDrop;        // set and paid out by GameCore.awardDrop

    public static Vector<Monster> registry = new Vector<Monster>();     // monsters close enough to the player to act on it

    public static Vector<Monster>[] buckets;    // sorted list of all monsters group by direction they need to go

    static {
        // Bucket index by the side of the player a monster's target lies on, as sortByDirection
        // fills them: 0 larger y, 1 equal or smaller y, 2 equal or smaller x, 3 larger x.
        buckets = new Vector[4];
        for (int i = 0; i < 4; i++) {
            buckets[i] = new Vector<Monster>();
        }
    }

    public Monster() {
    }

    /**
     * Builds a monster with fixed default stats; the names "enemy" and "object1" choose the sprite
     * size, and the stat writes for "object1" repeat the defaults.
     */
    public Monster(String name, int level, int id) {
        super(name, level);

        this.type = id;
        kind = 1;
        mode = 0;
        stats[24] = 3;
        stats[0] = 100;
        stats[1] = 100;
        stats[5] = 10;

        if (name.equals("enemy")) {
            spriteWidth = 32;
            spriteHeight = 44;
        } else {
            if (name.equals("object1")) {
                stats[0] = 100;
                stats[1] = 100;
                spriteWidth = 20;
                spriteHeight = 40;
            }
        }

        homeX = stats[24] * 2;
        homeY = stats[24] * 2;

        active = true;
    }

    /**
     * Builds a monster from a stat row; loadStats then replaces type with the row's first entry,
     * so the id passed in does not last.
     */
    public Monster(String name, int level, int id, short[] statData) {
        super(name, level);

        this.type = id;
        kind = 1;
        mode = 0;
        spriteWidth = 20;
        spriteHeight = 20;
        loadStats(statData);

        homeX = stats[24] * 2;
        homeY = stats[24] * 2;

        active = true;
    }

    /**
     * Modes 5 and 6 share the same values; an unknown mode leaves rangeX, rangeY and cooldownMs as
     * they were, while alertRange and knockback are reset for every mode.
     */
    public final void setAiMode(int aiMode) {
        mode = aiMode;
        switch (mode) {
            case 0:
                rangeX = 120;
                rangeY = 180;
                cooldownMs = 800;
                break;

            case 1:
                rangeX = 200;
                rangeY = 300;
                cooldownMs = 4000;
                break;

            case 2:
                rangeX = 120;
                rangeY = 240;
                cooldownMs = 15000;
                break;

            case 3:
                rangeX = 120;
                rangeY = 240;
                cooldownMs = 500;
                break;

            case 4:
                rangeX = 120;
                rangeY = 200;
                cooldownMs = 400;
                break;

            case 5:
                rangeX = 100;
                rangeY = 200;
                cooldownMs = 1200;
                break;

            case 6:
                rangeX = 100;
                rangeY = 200;
                cooldownMs = 1200;
                break;

            default:
                break;
        }

        alertRange = 150;
        knockback = 3;
    }

    public void update() {
        // The offsets must be fresh before tickPoison and updateState, because the range checks
        // and facing choices read dx, dy and their absolute values.
        dx = stats[22] - stage.player.stats[22];
        dy = stats[23] - stage.player.stats[23];
        absDx = Math.abs(dx);
        absDy = Math.abs(dy);

        tickPoison();
        updateState();
    }

    public final void updateState() {
        elapsed = (int) (GameUtil.currentTime() - lastActionTime);

        // Both tests use strict less-than: with rangeX 120, an absDx of exactly 120 is out of
        // range here, while chooseAction's greater-than test still treats it as in range.
        boolean inAlertRange = (absDx < alertRange && absDy < alertRange);

        boolean inRange = false;
        if (absDx < rangeX && absDy < rangeY)
            inRange = true;

        // Registry membership follows the range rectangle on every update, and sortByDirection
        // later sorts that registry.
        if (inRange)
            registerActor(this);
        else
            unregisterActor(this);

        boolean mustDecide = false;
        boolean canDecide = true;
        switch (action) {
            // Moving states keep walking to the target while in range, and force a fresh decision
            // once the player is out of range.
            case 1:
            case 7:
                if (inRange) {
                    moveToward(targetX, targetY);
                } else
                    mustDecide = true;
                break;

            case 2:
            case 3:
            case 5:
            case 9:
                // animFrame holds what renderOverlay got back from the animator; -1 marks the end
                // of these animations, which restarts the cooldown and forces a decision. Until
                // then canDecide stays false, so the delay timer alone cannot interrupt them.
                if (animFrame == -1) {
                    mustDecide = true;
                    markAttackTime();
                }

                canDecide = false;
                break;

            case 16:
                if (mode == 4 && elapsed > 1000) {
                }
                break;

            case 35:
                // Action 35 lasts idleTimeout ms from effectStart, then returns to action 0 and
                // clears effectStart, so chooseAction's case 3 no longer sends the monster back to
                // it.
                if ((GameUtil.currentTime() - effectStart) > idleTimeout) {
                    setAction((byte) 0);
                    effectStart = 0L;
                }
                break;

            default:
                break;
        }

        // Actions 16, 17, 6 and 35 never reach chooseAction from here.
        if (action != 16 && action != 17 && action != 6 && action != 35) {

            // the monster should decide on his action only if
            // time is allowed and if the monster is in a choosing state (not moving, or attacking etc.)

            if ((elapsed > nextDelay && canDecide) || mustDecide == true) {
                chooseAction(inAlertRange);
            }
        }
    }

    /**
     * Copies a stat row into stats by fixed positions; stats[1] gets the same value as stats[0],
     * and stats[24] is reset to 3.
     */
    public final void loadStats(short[] eData) {
        stats[0] = eData[2];
        stats[1] = stats[0];
        stats[13] = eData[3];
        stats[16] = eData[4];

        stats[24] = 3;

        stats[5] = eData[10];
        stats[8] = eData[12];
        stats[7] = eData[11];
        stats[9] = eData[13];
        stats[10] = eData[14];
        stats[11] = eData[18];
        stats[12] = eData[15];

        stats[4] = eData[0];
        type = eData[0];
    }

    public final void markAttackTime() {
        attackTime = GameUtil.currentTime();
    }

    public final boolean isCooldownDone() {
        return ((GameUtil.currentTime() - attackTime) > cooldownMs);
    }

    public final void chooseAction(boolean inAlertRange) {                                    // the AI for regular monsters
        // Facing is computed before any state change, so the idle and route branches below share
        // it.
        byte direction = facingDirection();
        boolean outOfRange = (absDx > rangeX || absDy > rangeY);
        int newAction = 2;

        if (outOfRange) {
            newAction = 0;
        } else {
            int roll = TextUtils.randomBelow(5000);
            switch (action)// what are we doing now?
            {
                case 0:
                case 23:
                    if (inAlertRange && isCooldownDone()) {
                        newAction = roll < 6000 ? 2 : 1;
                        break;
                    }
                    newAction = 1;
                    break;

                case 1:
                    // roll is below 5000, so with stuckCount up to 10 the threshold stays at or above
                    // 5000 and the monster keeps wandering while out of alert range; from
                    // stuckCount 11 on the threshold drops and moving on to a move decision
                    // becomes possible.
                    if (!inAlertRange && roll < (10000 - (stuckCount * 500))) {
                        newAction = 1;
                        break;
                    }
                    newAction = 2;
                    break;

                // After a hit, a monster below a third of stats[1] switches to action 7 and sets
                // rageFlag to 1, which keeps choosing 7 on later decisions; with stats[1] 300 the
                // threshold is 100. Otherwise a pending effectStart sends it to action 35.
                case 3:
                    if (rageFlag == 1) {
                        newAction = 7;
                        break;
                    }
                    if (stats[0] < (stats[1] / 3) && rageFlag == 0) {
                        newAction = 7;
                        rageFlag = 1;
                        break;
                    }
                    if (effectStart > 0L) {
                        setAction((byte) 35);
                        break;
                    }
                    newAction = 1;
                    break;

                // Action 7 repeats while stuckCount is below 10. After that, rageFlag becomes -1,
                // which blocks the below-a-third test above, and newAction stays 2, so the monster
                // attacks.
                case 7:
                    if (stuckCount < 10) {
                        newAction = 7;
                        break;
                    }
                    rageFlag = -1;
                    break;

                default:
                    break;
            }
        }

        nextDelay = TextUtils.randomRange(300, 700);                // a small delay between actions
        int oldAction = action;

        // Action 1 gets a longer pause. Action 7 also calls planRoute, but planRoute only builds a
        // route for action 1, so rage reuses the previous target.
        if (newAction == 1) {
            setAction((byte) 1);
            planRoute((byte) newAction, direction);

            nextDelay = TextUtils.randomRange(600, 1400);    // wait a bit more
        } else if (newAction == 7) {
            setAction((byte) 7);
            planRoute((byte) newAction, direction);
        } else if (newAction == 2) {
            decideMove();
        } else {
            // newAction reaches this branch only as 0 from the out-of-range case, so the monster
            // goes to state 0 facing the side computed above.
            setState((newAction == 0 || mode != 0) ? 0 : 23, direction);
        }

        // stuckCount counts consecutive decisions that leave action unchanged; it feeds the
        // wander chance and the rage cut-off above.
        if (oldAction == action) {
            stuckCount++;
        } else {
            stuckCount = 0;
        }
    }

    /**
     * Mode 3 and unknown modes make no state change here, so the action chosen earlier stays.
     */
    public final void decideMove() {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
                aimAtPlayer();
                break;

            case 1:
                aimAtPlayerFast();
                break;

            default:
                break;
        }
    }

    /**
     * Faces along the axis with the larger offset and enters state 2 once the cooldown has passed;
     * a tie goes to the x axis, unlike facingDirection. For example, dx -40 and dy 10 give facing
     * 3. Before the cooldown ends, it drops to state 1.
     */
    public final void aimAtPlayer() {
        if ((GameUtil.currentTime() - attackTime) >= cooldownMs) {
            if (absDy > absDx) {
                if (dy > 0)
                    setState(2, 1);
                else
                    setState(2, 0);
            } else {
                if (dx < 0)
                    setState(2, 3);
                else
                    setState(2, 2);
            }
        } else
            setState(1, -1);
    }

    /**
     * Makes the same facing choice with state 9, but changes nothing while the cooldown is still
     * running.
     */
    public final void aimAtPlayerFast() {
        if ((GameUtil.currentTime() - attackTime) >= cooldownMs) {
            if (absDy > absDx) {
                if (dy > 0)
                    setState(9, 1);
                else
                    setState(9, 0);
            } else {
                if (dx < 0)
                    setState(9, 3);
                else
                    setState(9, 2);
            }
        }
    }

    /**
     * Called by moveToward with monster-minus-target offsets. When turning is set it picks an x
     * facing (2 for positive dx, else 3), otherwise a y facing (1 for positive dy, else 0).
     * turnCount climbs 0, 1, 2, and the call after that makes the monster stand and resets the
     * count.
     */
    public final void avoidObstacle(int dx, int dy) {
        if (turnCount == 2) {                      // gives up turning and stands
            setState(mode == 0 ? 23 : 0, facingDirection());
            turnCount = 0;
        } else {
            if (turning) {
                if (dx > 0) {
                    setState(-1, 2);
                } else {
                    setState(-1, 3);
                }
            } else {
                if (dy > 0) {
                    setState(-1, 1);
                } else {
                    setState(-1, 0);
                }
            }

            turnCount++;
        }
    }

    /**
     * Get the direction from the player towards the monster along the dominant axis.
     */
    public final byte facingDirection() {
        // Ties go to the y axis, so dx and dy both 0 give direction 0.
        byte direction = 0;

        if (absDx > absDy) {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else {
            if (dy > 0) {
                direction = 1;
            } else {
                direction = 0;
            }
        }

        return direction;
    }

    /**
     * Turns the target point into monster-minus-target offsets, hiding the dx and dy fields inside
     * this method. With turnCount 0 it goes straight to avoidObstacle.
     */
    public final void moveToward(int dx, int dy) {
        dx = stats[22] - dx;
        dy = stats[23] - dy;

        if (turnCount != 0) {
            // After a reroute, the monster keeps its facing until the offset on that facing's axis
            // takes the sign that avoidObstacle maps to the opposite facing, meaning it has passed
            // the target on that axis. turning then flips and a new facing is picked. For example,
            // avoidObstacle gives facing 0 for dy <= 0, so a dy above 0 triggers the switch.
            if (turnCount == 1 || turnCount == 2) {    // was already rerouted
            	switch (facing) {
                    case 0:
					if (dy > 0) {
						turning = !turning;
					}
					else
					if (lastTurnTime == 0 || (GameUtil.currentTime() - lastTurnTime) <= 1000) {
						return;
					}
					else
					{
						turning = !turning;
						lastTurnTime = 0;
					}
                    break;
                	
                    case 1:
					if (dy < 0) {
						turning = !turning;
					}
					else
					if (lastTurnTime == 0 || (GameUtil.currentTime() - lastTurnTime) <= 1000) {
						return;
					}
					else
					{
						turning = !turning;
						lastTurnTime = 0;
					}
					break;
					
                    case 2:
					if (dx < 0) {
						turning = !turning;
					}
					else
					if (lastTurnTime == 0 || (GameUtil.currentTime() - lastTurnTime) <= 1000) {
						return;
					}
					else
					{
						turning = !turning;
						lastTurnTime = 0;
					}
					break;
					
                    case 3:
					if (dx > 0) {
						turning = !turning;
					}
					else
					if (lastTurnTime == 0 || (GameUtil.currentTime() - lastTurnTime) <= 1000) {
						return;
					}
					else
					{
						turning = !turning;
						lastTurnTime = 0;
					}
					break;
				default:
					return;
                }
            } else {
                return;
            }
        }

        avoidObstacle(dx, dy);
    }

    /**
     * Only action 1 builds a route: it picks one of the four sides of the player, places the
     * target there, and decides which axis to walk first.
     */
    public final void planRoute(byte act, byte dir) {

        if (act == 1)
        {
            int newDir = 0;

            // near the player: pick one of the two sides across the current axis,
            // favouring the side whose first bucket is more crowded
            if (absDx < alertRange && absDy < alertRange) {
                // Example: when facing along y with bucket 2 holding 3 monsters and bucket 3
                // holding 1, half is 4, and randomBelow(4) below 3 yields 1, then 3 after the +2,
                // so side 3 is the likelier choice.
                int half;
                if (dir < 2)
                    half = buckets[2].size() + buckets[3].size();
                else
                    half = buckets[0].size() + buckets[1].size();

                if (half == 0)
                    newDir = TextUtils.randomBelow(2);
                else
                    newDir = TextUtils.randomBelow(half) < buckets[dir < 2 ? 2 : 0].size() ? 1 : 0;
                // Adding 2 moves the pick onto the x sides when the monster currently faces along
                // y.
                newDir += (dir < 2 ? 2 : 0);
            } else {
                // otherwise take the opposite direction on the same axis
                if (dir % 2 == 0) {
                    // For example, direction 2 becomes 3 and direction 1 becomes 0.
                    newDir = dir + 1;
                } else {
                    newDir = dir - 1;
                }
            }

            targetX = stage.player.stats[22];
            targetY = stage.player.stats[23];

            // Sides 1 and 2 use negative offsets. With sortByDirection's layout, each side's
            // target falls in the bucket of the same index, so resolveCollisions compares against
            // monsters already aiming at that side.
            int offsetX = 28;
            int offsetY = 15;

            boolean alongY = (newDir < 2 ? true : false);

            if (newDir == 2 || newDir == 1) {
                offsetX = -28;
                offsetY = -15;
            }

            resolveCollisions(buckets[newDir], offsetX, offsetY, alongY);

            // Picks the axis to walk first. A target off the player only in y (closeX) means
            // walking along y first, and one off only in x means x first; otherwise the longer
            // remaining distance from the monster decides.
            boolean closeX = Math.abs(targetX - stage.player.stats[22]) < 28;
            boolean closeY = Math.abs(targetY - stage.player.stats[23]) < 15;
            if (closeX) {
                turning = false;
            } else if (closeY) {
                turning = true;
            } else {
                turning = Math.abs(targetX - stats[22]) > Math.abs(targetY - stats[23]);
            }

            // A fresh route starts with no turns, so moveToward calls avoidObstacle directly.
            turnCount = 0;
        }
    }

    /**
     * Moves the target by the side offset, then nudges it again whenever it lies within 4 units on
     * both axes of another group member's target.
     */
    private void resolveCollisions(Vector v, int destOffsetX, int destOffsetY, boolean alongY) {
    	// shift the target away from targets already taken by other monsters in the same group
    	int offsetX = destOffsetX;
    	int offsetY = destOffsetY;
    	
    	if (alongY)
    	{
    		targetY += offsetY;
    	}
    	else
    	{
    		targetX += offsetX;
    	}
    	
    	int count = v.size();
    	
    	if (count == 0)
    		return;
    	
    	int clashes = 0;
    	
    	Monster other;
    	int distX, distY;
    	for (int i = 0; i < count; i++)
    	{
    		other = (Monster)(v.elementAt(i));
    		
    		if (other == this)
    			continue;
    		
    		distX = Math.abs(other.targetX - targetX);
    		distY = Math.abs(other.targetY - targetY);

    		if ((distX < 5 && distY < 5))
    		{
    			clashes++;
    			
    			// try a different move - up/down or left/right
    	    	if (alongY)
    	    	{
    	    		// Along y, the first two clashes swing the target sideways by
    	    		// sign-alternating, growing steps: +28, then -56, which puts it +28 and then
    	    		// -28 from the start. From the third clash on, it steps further out along y.
    	    		if (clashes >= 3)
    	    		{
    	    			targetY += offsetY;
    	    		}
    	    		else
    	    		{
    	    			targetX += (offsetX * clashes);
    	    		}
    	    		// move left or right by this offset
    	    		offsetX = -offsetX;
    	    	}
    	    	else
    	    	{
    	    		// This mirrors the branch above for x-side targets, with offsetY sideways
    	    		// steps and offsetX outward steps.
    	    		if (clashes >= 3)
    	    		{
    	    			targetX += offsetX;
    	    		}
    	    		else
    	    		{
    	    			targetY += (offsetY * clashes);
    	    		}
    	    		
    	    		offsetY = -offsetY;
    	    	}
    	    	
    	    	// Resetting i restarts the scan after each move, so the moved target is checked
    	    	// against the list again.
    	    	i = 0;
            }
        }
    }

    /**
     * Stores the animator's return value in animFrame, which updateState reads to detect a
     * finished animation.
     */
    public void renderOverlay(Graphics g, int x, int y) {
        switch (action) {

            case 17:
            case 16:
                // Death states use one frame set per animSet block: each animSet owns 17 indices
                // and 16 is its death slot.
                animFrame = animator.draw(g, (animSet * 17) + 16, GameUtil.currentTime(), x, y, stateLoops[state]);
                break;

            // Action 20, which onDeath sets, draws nothing.
            case 20:
            	return;
            default:
            	// Index layout is animSet*17 + state*4 + facing. Example: animSet 1, state 2,
            	// facing 3 gives 17 + 8 + 3 = 28.
            	animFrame = animator.draw(g, (animSet * 17) + (state * 4) + facing, GameUtil.currentTime(), x, y, stateLoops[state]);
            	break;
        }
    }

    /**
     * Tries to hit the player.
     */
    public final void onTick() {
        // A hit lands only while the draw rectangle overlaps the player's collision rectangle and
        // the player is in none of actions 3, 28, 29 or 30; the damage is stats[13] with no
        // reduction here.
        if (getDrawRect() == null)
            return;

        if (getDrawRect().intersects(stage.player.getCollisionRect())                // only if they still intersect
                && stage.player.action != 3
                && stage.player.action != 28
                && stage.player.action != 29
                && stage.player.action != 30) {

            stage.player.takeDamage(stats[13]);
        }
    }

    public void onCollide(BaseActor source) // sets the monster's action to a hit animation
    {
        FloatingText popup;

        int critical = 0;
        int roll = 0;
        int dealt = 0;

        stage.player.lockTarget(this);

        // Sources of kind 24 deal their own stats[13], with no subtraction of stats[16] and no
        // critical roll.
        if (source.kind == 24) {
            roll = TextUtils.randomBelow(100);

            int damage = source.stats[13];

            totalDamage += damage;
            stats[0] -= damage;

            popup = new FloatingText("" + damage, 800, stats[22], stats[23] - spriteHeight - 10, Graphics.BOTTOM | Graphics.HCENTER, 1, true);
        } else {
            roll = TextUtils.randomBelow(100);


            // When the player's attack does not exceed stats[16], a plain hit deals 1. In both
            // branches, player action 38 uses the scaled formula and sets effectStart, which later
            // sends the monster to action 35.
            if (!(stage.player.attack() > stats[16]) || source.action == 38)
            {
            	if (stage.player.action == 38)
            	{
            		dealt = stage.player.attack() * Constants.ratios[2] / 100 - stats[16];
            		effectStart = GameUtil.currentTime();
            	}
            	else
            	{
            		dealt = 1;
            	}
            }
            else
            {
            	// Example: attack 50 against stats[16] 20 deals 30, or 60 when the roll is at or
            	// below the player's getDefense value; a critical also passes 0 instead of 1 to
            	// the popup.
            	if (stage.player.action == 38)
            	{
            		dealt = stage.player.attack() * Constants.ratios[2] / 100 - stats[16];
            		effectStart = GameUtil.currentTime();
            	}
            	else
                if (roll <= stage.player.getDefense())       // critical hit: double damage
                {
                    critical = 1;
                    dealt = (2 * (stage.player.attack() - stats[16]));
                } else {
                    dealt = stage.player.attack() - stats[16];
                }
            }

            totalDamage += dealt;
            stats[0] -= dealt;

            popup = new FloatingText("" + dealt, 800, stats[22], stats[23] - spriteHeight - 10, Graphics.BOTTOM | Graphics.HCENTER, 1 - critical, true);
        }

        popup.start();
        stage.addNotice(popup);

        // The dead flag lets only the first lethal hit start the death action and record
        // actionStart.
        if (stats[0] <= 0 && !dead) {
            dead = true;
            actionStart = GameUtil.currentTime();

            setState(16, -1);
        } else if (source.damage == 0 && stats[0] > 0) {
            setState(3, -1);
        }

        // Facing is set to the player's before moveAndNotify runs with a fixed knockback of 10,
        // which overwrites the 3 from setAiMode. It is then flipped, so the monster ends up facing
        // opposite to the player.
        if (!dead)
        {
            switch (stage.player.facing) {
                case 0:
                    setState(-1, 0);
                    break;

                case 1:
                    setState(-1, 1);
                    break;

                case 2:
                    setState(-1, 2);
                    break;

                case 3:
                    setState(-1, 3);
                    break;
            }

			knockback = 10;

            moveAndNotify(knockback, false);

            switch (stage.player.facing) // turn to the opposite side
            {
                case 0:
                    setState(-1, 1);
                    break;

                case 1:
                    setState(-1, 0);
                    break;

                case 2:
                    setState(-1, 3);
                    break;

                case 3:
                    setState(-1, 2);
                    break;
            }
        }
    }

    /**
     * stopPoison only clears the flag, so the timed tick below can still run in the same call;
     * later calls then skip all of it.
     */
    public final void tickPoison()
    {
    	if (poisoned)
    	{
    		if (stats[0]-tickDamage < 0 || poisonTicks == 0)
    		{
    			stopPoison();
    		}
    		
    		if ((GameUtil.currentTime() - tickTime) > 1000)
    		{
    			tickTime = GameUtil.currentTime();
    			poisonTicks--;
    			stats[0] -= tickDamage;
    			
    			FloatingText popup = new FloatingText("" + tickDamage, 800, stats[22], stats[23] - spriteHeight - 5, Graphics.BOTTOM | Graphics.HCENTER, 1, true);
    			
    			popup.start();
    	        stage.addNotice(popup);
    		}
    	}
    }
    
    public final void startPoison()
    {
    	poisoned = true;
    	// Integer division runs first: attack 250 gives 2 * 20 + 30 = 70 per tick, and any attack
    	// below 100 gives 30.
    	tickDamage = stage.player.attack() / 100 * 20 + 30;
    	tickTime = GameUtil.currentTime();
    	poisonTicks = 5;
    }
    
    public final void stopPoison()
    {
    	poisoned = false;
    }
    
    /**
     * Deals the source's stats[13] and switches to action 16 whatever hit points remain, without
     * setting dead or adding to totalDamage.
     */
    public final void onTouched(BaseActor source)
    {
        int dealt = source.stats[13];
        stats[0] -= dealt;
        FloatingText popup = new FloatingText("" + dealt, 800, stats[22], stats[23] - spriteHeight - 5, Graphics.BOTTOM | Graphics.HCENTER, 1, true);


        popup.start();
        stage.addNotice(popup);

        setAction((byte) 16);
        actionStart = GameUtil.currentTime();
    }

    /**
     * @return true if the player's bounds touch this monster; while the game's pause flag is set and the
     * hit boxes overlap, the monster blocks instead and false is returned.
     */
    public boolean isBlocking() {
        if (stage.player.getCollisionRect() == null)
            return false;

        if (stage.state != 0 && stage.player.getCollisionRect().intersects(getCollisionRect())) {
            setState(6, -1);
            return false;
        }

        if (stage.player.getHitRect().intersects(getHitRect())) {
            return true;
        }

        return false;
    }

    /**
     * Once it is dead, pays out exp, gold and drop and re-arms the spawner it came from.
     */
    public void onDeath() {
        // The payout runs only once attackFrame is -1; action 20 afterwards stops renderOverlay
        // from drawing.
        if (attackFrame == -1) {

            // Exceptions from the reward calls are printed and swallowed, so the spawner
            // bookkeeping below still runs.
            try {
                stage.awardDrop(this);

                stage.player.onActorKilled(this);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // While the screen is locked, the spawner's entry leaves the lock list; the lock lifts
            // once the list is empty.
            if (stage.camera.clipActive && stage.camera.lockSpawners.containsKey(""+spawnerIndex))
            {
                stage.camera.lockSpawners.remove(""+spawnerIndex);
            }

            // Every spawner whose index equals spawnerIndex is asked to respawn this type.
            for (int i = 0; i < stage.enemies.length; i++)
            {
                if (stage.enemies[i].index == spawnerIndex)
                {
                    stage.enemies[i].respawn(type);
                }
            }

            setAction((byte) 20);
        }
    }

    /**
     * The contains check keeps each monster in the registry once, even though updateState
     * registers it on every in-range update.
     */
    public static void registerActor(Monster m) {
        if (!registry.contains(m))
            registry.addElement(m);
    }

    public static void unregisterActor(Monster m) {
        registry.removeElement(m);
    }

    /**
     * Rebuilds all four buckets from the registry, skipping monsters whose target is alertRange or
     * more from the player on either axis; planRoute reads them, so routes see the result of the
     * last sort.
     */
    public static void sortByDirection(GameCore game) {
        buckets[0].removeAllElements();
        buckets[1].removeAllElements();
        buckets[2].removeAllElements();
        buckets[3].removeAllElements();

        Enumeration e = registry.elements();

        while (e.hasMoreElements()) {
            Monster n = (Monster) (e.nextElement());

            int offX = 0;
            int offY = 0;
            int distX = 0;
            int distY = 0;

            offX = n.targetX - game.player.stats[22];
            offY = n.targetY - game.player.stats[23];

            distX = Math.abs(offX);
            distY = Math.abs(offY);

            if ((distX < n.alertRange && distY < n.alertRange) == false) continue;

            // Ties go to the y buckets. For example, offX 30 with offY -10 goes to bucket 3, while
            // offX 10 with offY 10 goes to bucket 0.
            if (distX > distY) {
                if (offX > 0)
                    buckets[3].addElement(n);
                else
                    buckets[2].addElement(n);
            } else {
                if (offY > 0)
                    buckets[0].addElement(n);
                else
                    buckets[1].addElement(n);
            }
        }
    }

}
