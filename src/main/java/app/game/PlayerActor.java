/*
 * Drives the player character: it holds the stat bonuses from equipped gear, a stacking bag, a
 * gear bag, fixed slots and the quest list, and turns keys, timers and collisions into action
 * changes. Each frame, update counts down the popup texts and the timers in actionTimers, applies
 * regeneration and poison, then either reads input through handleInput or advances the ultimate
 * sequence in updateUltimate. Every action change goes through setState, which maps an action
 * number to an animation state with applyState when stageMode is 0 and with applyStateInput
 * otherwise. Combat values come from the stats array plus the bonus fields that applyItemBonus
 * keeps in step with equippedItems. onTick applies the player's hits to other sprites, takeDamage
 * applies incoming ones, and renderOverlay draws the body frame and its overlays.
 */
package app.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends BaseActor implements MapData {
    /**
     * Gear bonuses kept by applyItemBonus; the stat getters add them to the base values in stats.
     */
    public int bonusAttack;
    /**
     * Item stacks; only the first stackCount cells are in use, and each entry's own stackCount is
     * its stack size, at most 10.
     */
    public Creature[] bagItems;
    public int bonusMagic;
    /**
     * Time of the last counted press in QTE event 1; 0 before the first press.
     */
    public long holdStartTime;
    /**
     * Kept within 15 to 20 by handleInput's QTE event 1.
     */
    public int gearLevel;
    /**
     * Static, so one table is shared by every PlayerActor; the constructor creates each of these
     * four tables only while it is still null, and later instances reuse them.
     */
    public static Hashtable firedTriggers;
    public static Hashtable madeChoices;
    public static Hashtable effectCache;
    public static Hashtable layoutCache;
    /**
     * Eight cells for tier 5 items of types 13 to 20, one per type; a later item of the same type
     * replaces the earlier one.
     */
    public Creature[] fixedSlots;
    /**
     * Number of used cells in bagItems, not a stack size; countSpaceFor measures free room against
     * stackCapacity.
     */
    public int stackCount = 0;
    public int stackCapacity = 30;
    /**
     * Holds taskCount live quests; acceptTask replaces the array with one exactly taskCount + 1
     * long.
     */
    public Quest[] tasks;
    public int taskCount = 0;
    /**
     * One cell per equip slot, indexed by the item's equipSlot; null means the slot is empty.
     */
    public Creature[] equippedItems;
    public int gearCount;
    public int gearCapacity = 20;
    /**
     * Gear of tier 2 or lower, stored as copies; gearCount cells are in use and getFreeBagSlots
     * counts against gearCapacity.
     */
    public Creature[] gearBag;
    /**
     * Start times in milliseconds, 0 meaning not running: cell 0 is the attack combo (reset after
     * 800 ms), 1 the summon (ended after 1000 ms), 3 is cleared after 10000 ms, and 4 is the guard
     * (ends after 5000 ms and clears guarded).
     */
    public long[] actionTimers = new long[]{0L, 0L, 0L, 0L, 0L};
    public long lastHitTime = 0L;
    /**
     * update measures lastIdleTime against this value to end the dash pose.
     */
    public long idleTimeout = 2000L;
    public BaseActor companion;
    /**
     * -1 means nothing is selected; the isKeyDown(0) branch of handleInput passes a selection on
     * through moveAndNotify.
     */
    public int selectedIndex;
    public BaseActor target;
    /**
     * Milliseconds after lastActionTime at which update ends the hit reaction (action 3), even if
     * its animation is still running.
     */
    public int waitThreshold = 300;
    public long lastActionTime;
    /**
     * While true, takeDamage ignores all damage; update clears it when actionTimers[4] passes 5000
     * ms.
     */
    public boolean guarded;
    /**
     * Passed as the loop flag when drawing state 7 (row 25); set by actions 8, 26 and 27 and
     * cleared when the summon ends.
     */
    public boolean showAura = true;
    /**
     * Used in action 30: true while checkWaveOnScreen finds a minion still on screen;
     * updateUltimate waits for it to become false.
     */
    public boolean waveOnScreen = true;
    /**
     * Its hit rect is a second hit area that onTick checks during action 8 in state 7.
     */
    public Enemy areaSkill;
    /**
     * Cleared by update 3000 ms after lockTarget sets it and lockTime.
     */
    public BaseActor lockedTarget;
    public long lockTime;
    /**
     * 0 or 1; action 40 sets it to 1 and 41 sets it back to 0. While it is 1, the stat getters add
     * a charge bonus and updateAnimationState drains MP each second.
     */
    public int chargeState = 0;
    public long chargeStartTime = 0L;
    /**
     * Static: the time the dodge icon appeared; renderOverlay shows it for 1000 ms.
     */
    public static long hitFlashTime = 0L;
    /**
     * Each show flag belongs to the instance, but its value and frame counter are static; update
     * clears the flag once the counter passes 10, so the text lasts 11 frames.
     */
    public boolean showDamageText = false;
    public static int damageValue = 0;
    public static int damageTextTimer = 0;
    public boolean showHealText = false;
    public static int healValue = 0;
    public static int healTextTimer = 0;
    public boolean showManaText = false;
    public static int manaValue = 0;
    public static int manaTextTimer = 0;
    public static int levelTextTimer = 0;
    /**
     * Upper bound of each poison tick's random damage while poisoned.
     */
    public int dotPower = 0;
    /**
     * Effect sprite of the summon (actions 26 and 27); update and takeDamage end it by setting its
     * action to 20 and dropping the reference.
     */
    public Mover summonEffect;
    /**
     * The ultimate's wave, filled in action 29 and dropped when action 30 ends.
     */
    public Mover[] minions;
    /**
     * Sprite shown while charging; updateAnimationState keeps it on the player's position and
     * action 41 removes it.
     */
    public Mover chargeEffect;
    public int bonusDefense;
    public int bonusSpeed;
    public int bonusHp;
    public int bonusMp;
    public int bonusStrength;
    public int bonusIntellect;
    public int bonusLuck;
    /**
     * Set by setMode; a nonzero mode fixes speed at 0 and gearLevel at 15.
     */
    public int mode;
    public boolean idleFlag;

    /**
     * Builds the bag arrays, raises the player one level through levelUp, then fixes stats[24] at
     * 7, a 15 by 15 sprite and the ability to move. Skill levels are copied only when the stage
     * already has a skillBook.
     */
    public PlayerActor(GameCore gamecore) {
        if (this.firedTriggers == null) {
            this.firedTriggers = new Hashtable();
        }

        if (this.madeChoices == null) {
            this.madeChoices = new Hashtable();
        }

        if (this.effectCache == null) {
            this.effectCache = new Hashtable();
        }

        if (this.layoutCache == null) {
            this.layoutCache = new Hashtable();
        }

        this.stage = gamecore;
        this.bagItems = new Creature[50];
        this.tasks = new Quest[100];
        this.equippedItems = new Creature[6];
        this.gearBag = new Creature[20];
        this.gearCount = 0;
        this.fixedSlots = new Creature[8];
        super.kind = 0;
        // levelUp sets max HP and MP from the new level and fills current HP and MP, so the player
        // starts full.
        this.levelUp();
        this.stats[24] = 7;
        super.spriteWidth = 15;
        super.spriteHeight = 15;
        super.canMove = true;
        super.idleTimeout = 3000L;
        // skillBook may not exist yet when the player is built, and applyStatsFromGame
        // dereferences it.
        if (this.stage.skillBook != null) {
            this.applyStatsFromGame();
        }
    }

    public final void lockTarget(BaseActor actor) {
        this.lockedTarget = actor;
        this.lockTime = GameUtil.currentTime();
    }

    /**
     * Both modes load the same sheet; a nonzero mode also freezes movement speed and sets
     * gearLevel to 15, the floor that handleInput keeps it at.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (mode != 0) {
            this.animator = new FrameAnimator(ResourceCache.getSheet("master"));
            super.speed = 0;
            this.gearLevel = 15;
        } else {
            this.animator = new FrameAnimator(ResourceCache.getSheet("master"));
            super.speed = 5;
        }

    }

    /**
     * Copies the first two skill levels into stats[15] and stats[20]; stage.skillBook must be set.
     */
    private void applyStatsFromGame() {
        this.stats[15] = this.stage.skillBook.skillLevels[0];
        this.stats[20] = this.stage.skillBook.skillLevels[1];
    }

    /**
     * Base stats[13] plus bonusAttack, plus, while charging, a tenth of that sum (integer
     * division) times growthRates[8], plus a flat bonusStats[0]. Example: base 150, bonus 0 and
     * chargeState 1 give 150 + 15 * growthRates[8] + bonusStats[0]. Unlike defense and speed, no
     * part is clamped.
     */
    public final int attack() {
        return this.stats[13] + this.bonusAttack + this.chargeState * ((this.stats[13] + this.bonusAttack) / 10 * Constants.growthRates[8]) + Constants.bonusStats[0];
    }

    /**
     * The bonus part (gear, charge and flat bonus) is clamped at 0, so it never lowers base
     * stats[25]. The charge term divides by 100 first: base 3 plus bonus 40 gives 43 / 100 = 0, so
     * small totals get no charge bonus.
     */
    public final int getDefense() {
        int bonus = this.bonusDefense + this.chargeState * ((this.stats[25] + this.bonusDefense) / 100 * Constants.growthRates[8]) + Constants.bonusStats[1];
        if (bonus < 0) {
            bonus = 0;
        }

        return this.stats[25] + bonus;
    }

    /**
     * Same shape as attack, but the charge term uses a hundredth; takeDamage subtracts this value
     * from incoming damage.
     */
    private int getMagic() {
        return this.stats[16] + this.bonusMagic + this.chargeState * ((this.stats[16] + this.bonusMagic) / 100 * Constants.growthRates[8]) + Constants.bonusStats[2];
    }

    /**
     * Uses the same clamp as defense; takeDamage treats the result as a dodge percentage, so the
     * base 5 from levelUp dodges on rolls of 5 or less.
     */
    private int getSpeed() {
        int bonus = this.bonusSpeed + this.chargeState * ((this.stats[26] + this.bonusSpeed) / 100 * Constants.growthRates[8]) + Constants.bonusStats[3];
        if (bonus < 0) {
            bonus = 0;
        }

        return this.stats[26] + bonus;
    }

    /**
     * stats[1] and stats[3] are base maxima; current HP and MP live in stats[0] and stats[2].
     */
    public final int getMaxHp() {
        return this.stats[1] + this.bonusHp;
    }

    public final int getMaxMp() {
        return this.stats[3] + this.bonusMp;
    }

    /**
     * Swaps in an item at its equipSlot. The previous item goes back to the bag first and loses
     * its bonuses through unequipSlot, which must read the slot before it is overwritten; then the
     * new item's bonuses are added.
     */
    public final void equipItem(Creature creature) {
        if (this.equippedItems[creature.equipSlot] != null) {
            this.addItemToBag(this.equippedItems[creature.equipSlot]);
            this.unequipSlot(creature.equipSlot);
        }

        this.equippedItems[creature.equipSlot] = creature;
        this.applyItemBonus(creature, true);
    }

    /**
     * Removes the slot's bonuses, then empties it; the slot must hold an item, since
     * applyItemBonus reads its fields.
     */
    public final void unequipSlot(int slot) {
        this.applyItemBonus(this.equippedItems[slot], false);
        this.equippedItems[slot] = null;
    }

    // Adds (flag true) or removes an item's stat and buff bonuses.
    private void applyItemBonus(Creature creature, boolean equip) {
        // Each of the six baseStats adds its flat amount plus attributePercents of (amount + base
        // stat) taken in whole hundreds: base attack 75, amount 25 and 10 percent give 25 + 100 /
        // 100 * 10 = 35. The outer loop walks the six base stats; when j reaches 6 it is reset and
        // reused for the three affixes, and then the loop breaks.
        int amount = 0;
        if (equip) {
            int j = 0;

            while (true) {
                if (j >= 6) {
                    j = 0;

                    while (true) {
                        if (j >= 3) {
                            break;
                        }

                        amount = creature.affixes[j];
                        switch (j) {
                            case 0:
                                this.bonusStrength += amount;
                                break;
                            case 1:
                                this.bonusIntellect += amount;
                                break;
                            case 2:
                                this.bonusLuck += amount;
                        }

                        ++j;
                    }
                    break;
                }

                amount = creature.baseStats[j];
                switch (j) {
                    case 0:
                        this.bonusAttack += amount + (amount + this.stats[13]) / 100 * creature.attributePercents[j];
                        break;
                    case 1:
                        this.bonusMagic += amount + (amount + this.stats[16]) / 100 * creature.attributePercents[j];
                        break;
                    case 2:
                        this.bonusDefense += amount + (amount + this.stats[25]) / 100 * creature.attributePercents[j];
                        break;
                    case 3:
                        this.bonusHp += amount + (amount + this.stats[1]) / 100 * creature.attributePercents[j];
                        break;
                    case 4:
                        this.bonusSpeed += amount + (amount + this.stats[26]) / 100 * creature.attributePercents[j];
                        break;
                    case 5:
                        this.bonusMp += amount + (amount + this.stats[3]) / 100 * creature.attributePercents[j];
                }

                ++j;
            }
        } else {
            // Removal mirrors the equip path with negated amounts, and it recomputes the
            // percentage part from the current base stats. After each change, the stored value is
            // pulled down to the new derived total when it is larger.
            int k = 0;

            while (true) {
                if (k >= 6) {
                    k = 0;

                    while (true) {
                        if (k >= 3) {
                            break;
                        }

                        amount = -creature.affixes[k];
                        switch (k) {
                            case 0:
                                this.bonusStrength += amount;
                                break;
                            case 1:
                                this.bonusIntellect += amount;
                                break;
                            case 2:
                                this.bonusLuck += amount;
                        }

                        ++k;
                    }
                    break;
                }

                amount = -creature.baseStats[k];
                switch (k) {
                    case 0:
                        this.bonusAttack += amount - (creature.baseStats[k] + this.stats[13]) / 100 * creature.attributePercents[k];
                        if (this.stats[13] > this.attack()) {
                            this.stats[13] = this.attack();
                        }
                        break;
                    case 1:
                        this.bonusMagic += amount - (creature.baseStats[k] + this.stats[16]) / 100 * creature.attributePercents[k];
                        if (this.stats[16] > this.getMagic()) {
                            this.stats[16] = this.getMagic();
                        }
                        break;
                    case 2:
                        this.bonusDefense += amount - (creature.baseStats[k] + this.stats[25]) / 100 * creature.attributePercents[k];
                        if (this.stats[25] > this.getDefense()) {
                            this.stats[25] = this.getDefense();
                        }
                        break;
                    case 3:
                        this.bonusHp += amount - (creature.baseStats[k] + this.stats[1]) / 100 * creature.attributePercents[k];
                        // Current HP is cut to the lowered maximum: 900 against a new maximum of
                        // 800 becomes 800. Current MP in stats[2] is treated the same way below.
                        if (this.stats[0] > this.getMaxHp()) {
                            this.stats[0] = this.getMaxHp();
                        }
                        break;
                    case 4:
                        this.bonusSpeed += amount - (creature.baseStats[k] + this.stats[26]) / 100 * creature.attributePercents[k];
                        if (this.stats[26] > this.getSpeed()) {
                            this.stats[26] = this.getSpeed();
                        }
                        break;
                    case 5:
                        this.bonusMp += amount - (creature.baseStats[k] + this.stats[3]) / 100 * creature.attributePercents[k];
                        if (this.stats[2] > this.getMaxMp()) {
                            this.stats[2] = this.getMaxMp();
                        }
                }

                ++k;
            }
        }

        // Runs once per call, after all nine bonus values have changed.
        if (this.stage.skillBook != null) {
            this.stage.skillBook.refresh();
        }

    }

    /**
     * Expects index below gearCount. Example: with gearCount 3 and index 1, cell 2 moves to 1 and
     * gearCount becomes 2.
     */
    public final void removeStoredItem(int index) {
        // Shifts the later entries left over index i; the last array cell keeps its old reference
        // and only gearCount marks the end.
        for (int j = index; j < this.gearBag.length - 1; ++j) {
            this.gearBag[j] = this.gearBag[j + 1];
        }

        --this.gearCount;
    }

    /**
     * Ends the attack combo: clears its start time, the combo step kept in cooldown, the
     * waitFrames counter that onTick raises on each hit, and ammo.
     */
    private void resetAttackCombo() {
        this.actionTimers[0] = 0L;
        super.cooldown = 0;
        super.waitFrames = 0;
        super.ammo = 0;
    }

    /**
     * handleInput runs only when this is true; otherwise update advances the ultimate instead.
     */
    private boolean isIdleState() {
        // False during the states that lock out input (13 to 15, 28 to 30) and while an attack or
        // skill animation (2, 8, 10, 11, 12) is still playing; animFrame -1 means the animation
        // has ended.
        return (this.action == 13 || this.action == 15 || this.action == 14 || ((this.action == 12 || this.action == 2 || this.action == 8 || this.action == 10 || this.action == 11) && super.animFrame != -1) || this.action == 28 || this.action == 29 || this.action == 30) ? false : true;
    }

    /**
     * Runs once per frame. The four popup counters tick first, whatever the state; then timed
     * effects expire. The frame the summon ends does nothing else; on other frames regeneration,
     * poison, the idle and hit-reaction timeouts, animation follow-up and input run in that order.
     */
    public final void update() {
        if (this.showDamageText) {
            ++damageTextTimer;
            if (damageTextTimer > 10) {
                damageTextTimer = 0;
                this.showDamageText = false;
            }
        }

        if (this.showHealText) {
            ++healTextTimer;
            if (healTextTimer > 10) {
                healTextTimer = 0;
                this.showHealText = false;
            }
        }

        if (this.showManaText) {
            ++manaTextTimer;
            if (manaTextTimer > 10) {
                manaTextTimer = 0;
                this.showManaText = false;
            }
        }

        if (this.stage.showLevelUp) {
            ++levelTextTimer;
            if (levelTextTimer > 10) {
                levelTextTimer = 0;
                this.stage.showLevelUp = false;
            }
        }

        // One clock reading is shared by every timer test below.
        long now = GameUtil.currentTime();
        if (this.lockedTarget != null && now - this.lockTime > 3000L) {
            this.lockedTarget = null;
        }

        if (this.actionTimers[0] != 0L && now - this.actionTimers[0] > 800L) {
            this.resetAttackCombo();
        }

        if (this.actionTimers[3] != 0L && now - this.actionTimers[3] > 10000L) {
            this.actionTimers[3] = 0L;
        }

        if (this.actionTimers[4] != 0L && now - this.actionTimers[4] > 5000L) {
            this.actionTimers[4] = 0L;
            this.guarded = false;
        }

        // When the summon's 1000 ms are up, the effect sprite is told to end (action 20) and the
        // player returns to idle.
        if (this.actionTimers[1] != 0L && now - this.actionTimers[1] > 1000L) {
            this.actionTimers[1] = 0L;
            this.showAura = false;
            this.summonEffect.setAction((byte) 20);
            this.summonEffect = null;
            this.setState(0, -1);
        } else {
            // Every 150 frames the player regains skillLevels[2] times 2 HP and skillLevels[2] MP;
            // this runs only on frames where the summon did not just end.
            if (MainCanvas.frameIndex % 150 == 0) {
                this.stage.restoreHp(this.stage.skillBook.skillLevels[2] * 2);
                this.stage.restoreMp(this.stage.skillBook.skillLevels[2] * 1);
            }

            // Poison ticks at most every 200 ms and takes 1 to dotPower HP; once HP is 0 or less,
            // it starts the death action 16 instead of ticking.
            if (this.poisoned && this.dotPower > 0) {
                if (this.stats[0] <= 0) {
                    this.actionStart = GameUtil.currentTime();
                    this.setState(16, -1);
                } else if (now - this.lastHitTime > 200L) {
                    this.lastHitTime = now;
                    int damage = GameUtil.randomInt(1, this.dotPower);
                    this.stats[0] -= damage;
                }
            }

            // moveInDirection sets lastIdleTime; once idleTimeout has passed, the dash pose ends
            // in idle and the timer is cleared.
            if (super.lastIdleTime > 0L && now - super.lastIdleTime > this.idleTimeout) {
                this.setState(0, -1);
                super.lastIdleTime = 0L;
            }

            // Action 3 is the hit reaction from takeDamage. It ends when its animation finishes or
            // waitThreshold ms after lastActionTime; while a dash timer is still pending, it goes
            // to 35 instead of 0.
            if (this.action == 3 && (super.animFrame == -1 || now - this.lastActionTime >= this.waitThreshold)) {
                this.setState(super.lastIdleTime != 0L ? 35 : 0, -1);
            }

            this.updateAnimationState();
            // Input and the ultimate advance only while active and outside death (16, 17, 6), the
            // hit reaction, the dash pose and actions 36 to 41.
            if (super.active && this.action != 16 && this.action != 17 && this.action != 3 && this.action != 35 && (this.action < 36 || this.action > 41) && this.action != 6) {
                if (this.isIdleState()) {
                    this.handleInput(now);
                } else {
                    this.updateUltimate();
                }

            }
        }
    }

    /**
     * Follow-up for the current action each frame: it keeps the summon effect on the player,
     * spawns projectiles when skill animations 36 and 37 end, and returns 39 to 42 to idle. It
     * then handles the charge MP drain and the low-HP skill casts.
     */
    private void updateAnimationState() {
        switch (this.action) {
            case 26:
            case 27:
                // Facing 0 puts the effect 10 px below the player, but not past viewY + 320: with
                // viewY 0 and y 315, it goes to 320.
                if (this.summonEffect.action != 20) {
                    if (this.facing != 0) {
                        this.summonEffect.setPosition(this.stats[22], this.stats[23]);
                    } else if (this.stats[23] + 10 > Camera.viewY + 320) {
                        this.summonEffect.setPosition(this.stats[22], this.stats[23] + (Camera.viewY + 320 - this.stats[23]));
                    } else {
                        this.summonEffect.setPosition(this.stats[22], this.stats[23] + 10);
                    }
                }
                break;
            case 36:
                if (super.animFrame == -1) {
                    this.setState(0, -1);
                    Mover mover = new Mover("effect", 17, this.stats[24], this.stage, 2, this.stats[22], this.stats[23], 1, this.facing);
                    this.stage.addSprite(mover);
                }
                break;
            case 37:
                if (super.animFrame == -1) {
                    this.setState(0, -1);
                    // Five effects in a plus shape: 20 px right, below, left and above the player,
                    // and one on the player.
                    Mover[] effects = new Mover[5];
                    effects[0] = new Mover("effect", 17, 0, this.stage, 2, this.stats[22] + 20, this.stats[23], 2, this.facing);
                    effects[1] = new Mover("effect", 17, 0, this.stage, 2, this.stats[22], this.stats[23] + 20, 2, this.facing);
                    effects[2] = new Mover("effect", 17, 0, this.stage, 2, this.stats[22] - 20, this.stats[23], 2, this.facing);
                    effects[3] = new Mover("effect", 17, 0, this.stage, 2, this.stats[22], this.stats[23] - 20, 2, this.facing);
                    effects[4] = new Mover("effect", 17, 0, this.stage, 2, this.stats[22], this.stats[23], 2, this.facing);

                    for (int i = 0; i < effects.length; ++i) {
                        this.stage.addSprite(effects[i]);
                    }
                }
                break;
            case 39:
                if (super.animFrame == -1) {
                    this.setAction((byte) 0);
                }
                break;
            case 40:
                this.setAction((byte) 0);
                break;
            case 41:
                this.setAction((byte) 0);
                break;
            case 42:
                this.setAction((byte) 0);
        }

        // While charging, each second past chargeStartTime costs a twentieth of base max MP:
        // stats[3] of 200 costs 10. When current MP cannot cover it, action 41 ends the charge.
        if (this.chargeState == 1 && GameUtil.currentTime() - this.chargeStartTime > 1000L) {
            this.chargeStartTime = GameUtil.currentTime();
            if (this.stats[2] >= this.stats[3] / 20) {
                this.stats[2] -= this.stats[3] / 20;
            } else {
                this.setAction((byte) 41);
            }
        }

        if (this.chargeEffect != null) {
            this.chargeEffect.setPosition(this.stats[22], this.stats[23]);
        }

        // At or below 10% of max HP
        if (this.stats[0] <= this.getMaxHp() / 100 * 10) {
            // The threshold divides first: max HP 1050 gives 10 * 10 = 100, so HP 100 triggers it.
            // Skill 7 is cast on every frame spent at or below it.
            if (Constants.unlocked[7]) {
                this.stage.skillBook.cast(7);
            }

            // Skill 9 is cast only while idle, walking or in the hit reaction; the second route
            // needs unlocked[10] and also excludes action 37. Both flags are set back to true on
            // any frame above the threshold.
            if (Constants.unlockedFlagA && Constants.unlocked[9] && (this.action == 0 || this.action == 1 || this.action == 1 || this.action == 3)) {
                this.stage.skillBook.cast(9);
            } else if (Constants.unlockedFlagB && Constants.unlocked[10] && this.action != 37 && (this.action == 0 || this.action == 1 || this.action == 1 || this.action == 3)) {
                this.stage.skillBook.cast(9);
            }
        } else {
            if (!Constants.unlockedFlagA) {
                Constants.unlockedFlagA = true;
            }

            if (!Constants.unlockedFlagB) {
                Constants.unlockedFlagB = true;
            }
        }

    }

    /**
     * Runs the ultimate that action 28 starts. When 28's animation ends, the scene is reset and 29
     * plays; when 29 ends, a wave of minions spawns and 30 begins. Action 30 lasts until
     * waveOnScreen turns false; then every kind 24 sprite is ended and the player idles.
     */
    private void updateUltimate() {
        if (this.action == 28 && super.animFrame == -1) {
            this.setState(29, -1);
            this.stage.resetScene();
        } else if (this.action == 29 && super.animFrame == -1) {
            this.waveOnScreen = true;
            // Between 40 and 60 minions. The first uses the master sheet at the screen's left edge
            // with a random route from mapSpawnIds[0]. Each later one shares the previous route
            // and starts 0 to 50 px further left, all within 50 px above or below the player.
            this.minions = new Mover[GameUtil.randomInt(40, 60)];
            this.minions[0] = new Mover("master", 0, 10, this.stage, MapData.mapSpawnIds[0][GameUtil.randomInt(0, MapData.mapSpawnIds[0].length - 1)], Camera.viewX, GameUtil.randomInt(this.stats[23] - 50, this.stats[23] + 50), 0);
            this.stage.addSprite(this.minions[0]);

            for (int i = 1; i < this.minions.length; ++i) {
                this.minions[i] = new Mover("e_npc03", i, 10, this.stage, this.minions[i - 1].routeIndex, this.minions[i - 1].stats[22] - GameUtil.randomInt(0, 50), GameUtil.randomInt(this.stats[23] - 50, this.stats[23] + 50), 0);
                this.stage.addSprite(this.minions[i]);
            }

            this.setState(30, -1);
        } else if (this.action == 30 && !this.waveOnScreen) {
            this.minions = null;

            for (int j = 0; j < this.stage.spriteCount; ++j) {
                if (this.stage.sprites[j] != null && this.stage.sprites[j].kind == 24) {
                    this.stage.sprites[j].setAction((byte) 20);
                }
            }

            this.setState(0, -1);
        }

    }

    /**
     * Reads keys for one frame in priority order: an active QTE, then the four directions, then
     * attack, the isKeyDown(0) branch, the ultimate, two quick items and four skill keys. Only the
     * first matching key acts.
     */
    private void handleInput(long time) {
        if (this.stage.activeQte != null) {
            if (MainCanvas.isKeyDown(MainCanvas.getKeyMask(this.stage.activeQte.triggerKey))) {
                // When activeQte's eventId is 0, the key enters state 13 unless stageMode is 0;
                // when it is 1, gearLevel is adjusted and kept within 15 to 20.
                if (this.stage.activeQte.eventId == 0) {
                    if (this.stage.stageMode != 0) {
                        this.setState(13, 1);
                    }
                } else if (this.stage.activeQte.eventId == 1) {
                    // Event 1 is a press race: a press within 300 ms of the last one raises
                    // gearLevel, a slower press lowers it, and holdStartTime becomes the press
                    // time. Example: presses at 0 and 200 ms raise it twice.
                    this.setState(18, -1);
                    if (this.holdStartTime == 0L) {
                        this.holdStartTime = GameUtil.currentTime();
                    }

                    if (GameUtil.currentTime() - this.holdStartTime > 300L) {
                        --this.stage.player.gearLevel;
                    } else {
                        ++this.stage.player.gearLevel;
                    }

                    if (this.stage.player.gearLevel > 20) {
                        this.stage.player.gearLevel = 20;
                    }

                    if (this.stage.player.gearLevel < 15) {
                        this.stage.player.gearLevel = 15;
                    }

                    this.holdStartTime = GameUtil.currentTime();
                }

                // Clearing the key makes each press count once, rather than once for every frame
                // it is held.
                MainCanvas.clearKey(MainCanvas.getKeyMask(this.stage.activeQte.triggerKey));
                return;
            } else if (this.stage.activeQte.eventId == 1) {
                if (GameUtil.currentTime() - this.holdStartTime > 300L) {
                    this.setState(0, -1);
                    --this.stage.player.gearLevel;
                    if (this.stage.player.gearLevel < 15) {
                        this.stage.player.gearLevel = 15;
                    }

                    this.holdStartTime = GameUtil.currentTime();
                }

                return;
            }
        }

        // Each direction has two key masks; walking is blocked in stageMode 2 for up and down, and
        // in stageMode 1 for left and right.
        if (MainCanvas.isKeyDown(64) || MainCanvas.isKeyDown(1)) {
            // Masks 64 or 1 give facing 1, which moveInDirection treats as down the screen. During
            // a summon the player keeps action 27 and only turns, and action 19 blocks the walk.
            if (this.stage.stageMode != 2) {
                if (this.action == 26 || this.action == 27) {
                    this.setState(27, 1);
                    return;
                }

                if (this.action != 19) {
                    this.setState(1, 1);
                    return;
                }
            }
        } else if (!MainCanvas.isKeyDown(4096) && !MainCanvas.isKeyDown(2)) {
            if (!MainCanvas.isKeyDown(256) && !MainCanvas.isKeyDown(524288)) {
                if (!MainCanvas.isKeyDown(1024) && !MainCanvas.isKeyDown(4)) {
                    if (MainCanvas.isKeyDown(512) || MainCanvas.isKeyDown(8)) {
                        // Each attack press moves cooldown through 1, 2, 3 and back to 1,
                        // choosing states 2, 10 and 11; actionTimers[0] drives the 800 ms combo
                        // reset.
                        if (this.action != 26 && this.action != 27 && this.stage.stageMode != 2 && !this.stage.tryAutoAction() && !this.stage.gameData.retryTask()) {
                            this.actionTimers[0] = time;
                            this.actionTimers[3] = time;
                            ++super.cooldown;
                            if (super.cooldown > 3) {
                                super.cooldown = 1;
                            }

                            switch (super.cooldown) {
                                case 1:
                                    this.setState(2, -1);
                                    break;
                                case 2:
                                    this.setState(10, -1);
                                    break;
                                case 3:
                                    this.setState(11, -1);
                                    break;
                                default:
                                    this.setState(2, -1);
                            }
                        }

                        // All keys are cleared after an attack press, even one that started
                        // nothing.
                        MainCanvas.clearKeys();
                    } else if (MainCanvas.isKeyDown(0)) {
                        if (this.action == 27) {
                            this.setState(26, -1);
                        } else if (this.action != 26) {
                            if (this.action != 3) {
                                if (this.selectedIndex != -1) {
                                    this.moveAndNotify(this.stats[24], true);
                                }

                                this.selectedIndex = -1;
                                this.target = null;
                                if (this.action != 8 && this.action != 6) {
                                    this.setState(0, -1);
                                }
                            }
                        }
                    } else if (MainCanvas.isKeyDown(16) && this.stage.player.action != 27 && this.stage.player.action != 26) {
                        // The ultimate needs full rage: stats[27] must equal 100, the cap that
                        // takeDamage enforces, and it resets to 0 on use.
                        if (this.stats[27] == 100) {
                            this.setAction((byte) 28);
                            this.stats[27] = 0;
                        }

                        MainCanvas.clearKey(16);
                    } else if (MainCanvas.isKeyDown(32)) {
                        // quickItem1 and quickItem3 hold item types; useItem clears the slot once
                        // that item's stack is empty.
                        this.useItem(this.stage.quickItem1);
                        MainCanvas.clearKey(32);
                    } else if (MainCanvas.isKeyDown(128)) {
                        this.useItem(this.stage.quickItem3);
                        MainCanvas.clearKey(128);
                    } else if (MainCanvas.isKeyDown(2048) && this.stage.player.action != 27 && this.stage.player.action != 26) {
                        // skillKeys 0 to 3 are bound to masks 2048, 8192, 65536 and 131072; -1
                        // means no skill is bound.
                        if (this.stage.skillKeys[0] != -1) {
                            this.stage.skillBook.cast(this.stage.skillKeys[0]);
                        }

                        MainCanvas.clearKey(2048);
                    } else if (MainCanvas.isKeyDown(8192) && this.stage.player.action != 27 && this.stage.player.action != 26) {
                        if (this.stage.skillKeys[1] != -1) {
                            this.stage.skillBook.cast(this.stage.skillKeys[1]);
                        }

                        MainCanvas.clearKey(8192);
                    } else if (MainCanvas.isKeyDown(65536) && this.stage.player.action != 27 && this.stage.player.action != 26) {
                        if (this.stage.skillKeys[2] != -1) {
                            this.stage.skillBook.cast(this.stage.skillKeys[2]);
                        }

                        MainCanvas.clearKey(65536);
                    } else if (MainCanvas.isKeyDown(131072) && this.stage.player.action != 27 && this.stage.player.action != 26) {
                        if (this.stage.skillKeys[3] != -1) {
                            this.stage.skillBook.cast(this.stage.skillKeys[3]);
                        }

                        MainCanvas.clearKey(131072);
                    }
                } else if (this.stage.stageMode != 1) {
                    // Masks 1024 or 4 give facing 3 (left in moveInDirection); below, masks 256 or
                    // 524288 give facing 2 and 4096 or 2 give facing 0, each under the stageMode
                    // rule.
                    if (this.action == 26 || this.action == 27) {
                        this.setState(27, 3);
                        return;
                    }

                    if (this.action != 19) {
                        this.setState(1, 3);
                        return;
                    }
                }
            } else if (this.stage.stageMode != 1) {
                if (this.action == 26 || this.action == 27) {
                    this.setState(27, 2);
                    return;
                }

                if (this.action != 19) {
                    this.setState(1, 2);
                    return;
                }
            }
        } else if (this.stage.stageMode != 2) {
            if (this.action == 26 || this.action == 27) {
                this.setState(27, 0);
                return;
            }

            if (this.action != 19) {
                this.setState(1, 0);
                return;
            }
        }

    }

    /**
     * Reports an item's type to each active task once per matching entry in requiredEvents, so a
     * type listed twice counts twice.
     */
    private void refreshTaskProgress(Creature creature) {
        for (int i = 0; i < this.taskCount; ++i) {
            for (int j = 0; j < this.tasks[i].requiredEvents.length; ++j) {
                if (creature.type == this.tasks[i].requiredEvents[j]) {
                    this.tasks[i].onEvent(creature.type);
                }
            }
        }

    }

    /**
     * Credits a kill to tasks whose kind fits the actor's kind: kind 5 for task kind 2, kind 1 or
     * 17 to 22 for task kind 1, and kind 6 for task kind 0. An exception in one task is printed
     * and the loop moves on to the next task. A null actor is ignored.
     */
    public final void onActorKilled(BaseActor actor) {
        if (actor == null) {
            ;
        } else {
            for (int i = 0; i < this.taskCount; ++i) {
                try {
                    for (int j = 0; j < this.tasks[i].requiredEvents.length; ++j) {
                        if (actor.kind == 5 && this.tasks[i].kind == 2 || actor.kind == 1 && this.tasks[i].kind == 1 || actor.kind == 6 && this.tasks[i].kind == 0 || actor.kind >= 17 && actor.kind <= 22 && this.tasks[i].kind == 1) {
                            if (actor.type == this.tasks[i].requiredEvents[j]) {
                                this.tasks[i].onEvent(actor.type);
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        }
    }

    public final void addItemToBag(Creature creature) {
        // Only items with tier above 2 go into the stacking bag; tier 5 with type 13 to 20 goes
        // into fixedSlots[type - 13].
        if (creature.tier > 2) {
            if (creature.tier == 5) {
                // This matches only when type - 13 is in 0 to 7; a tier 5 item of any other type
                // falls through to the stacking bag.
                for (int i = 0; i < 8; ++i) {
                    if (creature.type - 13 == i) {
                        this.fixedSlots[i] = creature;
                        return;
                    }
                }
            }

            boolean flag = false;

            // stackCount holds the stack size, up to 10; a full stack makes a new slot holding a copy,
            // and a new item id stores the given object itself.
            for (int j = 0; j < this.stackCount; ++j) {
                // The scan does not stop at a full stack: with type 7 stacks of 10 and 4, the
                // second becomes 5.
                if (this.bagItems[j].type == creature.type) {
                    flag = true;
                    if (this.bagItems[j].stackCount + 1 <= 10) {
                        ++this.bagItems[j].stackCount;
                        return;
                    }
                }
            }

            this.bagItems[this.stackCount] = flag ? new Creature(creature, 1, this.stage) : creature;
            ++this.stackCount;
        } else {
            // Tier 2 or lower go to gearBag as a copy.
            this.gearBag[this.gearCount] = new Creature(creature, 1, this.stage);
            ++this.gearCount;
        }

    }

    /**
     * Returns the room left after amount, negative for a shortfall. Empty slots count 10 each;
     * partial stacks of the type count only when empty slots fall short. Example: capacity 30 with
     * 29 slots used gives 10, and for amount 14 a stack of 6 adds 4, so the result is 0.
     */
    public final int countSpaceFor(int itemType, int amount) {
        int space = (this.stackCapacity - this.stackCount) * 10;
        if (space >= amount) {
            return space - amount;
        } else {
            for (int slot = 0; slot < this.stackCount; ++slot) {
                if (this.bagItems[slot].type == itemType && this.bagItems[slot].stackCount + 1 <= 10) {
                    space += 10 - this.bagItems[slot].stackCount;
                }
            }

            return space - amount;
        }
    }

    /**
     * One gear slot is held back: capacity 20 with 5 stored gives 14.
     */
    public final int getFreeBagSlots() {
        return this.gearCapacity - 1 - this.gearCount;
    }

    /**
     * Finds the first stack with the same type, name and quality. A stack above 1 loses amount and
     * is removed only if it reaches 0 or less. A stack of exactly 1 is removed whatever amount is,
     * and a stack of 0 or less is skipped while the search goes on. Removal shifts later stacks
     * left and nulls the last used cell.
     */
    public final void removeItemStack(int itemType, int amount, Creature creature) {
        for (int slot = 0; slot < this.stackCount; ++slot) {
            if (this.bagItems[slot].type == itemType && this.bagItems[slot].name.equals(creature.name) && this.bagItems[slot].quality == creature.quality) {
                if (this.bagItems[slot].stackCount > 1) {
                    this.bagItems[slot].stackCount = this.bagItems[slot].stackCount - amount;
                    if (this.bagItems[slot].stackCount > 0) {
                        // Only the first matching stack is reduced.
                        return;
                    }

                    for (int i = slot; i < this.stackCount - 1; ++i) {
                        this.bagItems[i] = this.bagItems[i + 1];
                    }
                } else {
                    if (this.bagItems[slot].stackCount != 1) {
                        continue;
                    }

                    for (int i = slot; i < this.stackCount - 1; ++i) {
                        this.bagItems[i] = this.bagItems[i + 1];
                    }
                }

                this.bagItems[this.stackCount - 1] = null;
                --this.stackCount;
                return;
            }
        }

    }

    /**
     * Appends the quest in state 1 to a new array one cell longer, posts its title and description
     * to the stage text, then reports each bag stack to all active tasks so that items already
     * carried count.
     */
    public final void acceptTask(Quest quest) {
        Quest[] grown = new Quest[this.taskCount + 1];

        int i;
        for (i = 0; i < this.taskCount; ++i) {
            grown[i] = this.tasks[i];
        }

        quest.setState((byte) 1);
        grown[this.taskCount] = quest;
        this.tasks = grown;
        ++this.taskCount;
        this.stage.addText("你接到了任务" + "[c=0xff0000]" + quest.title + "[/c]" + "内容是:" + quest.description, 0);

        for (i = 0; i < this.stackCount; ++i) {
            this.refreshTaskProgress(this.bagItems[i]);
        }

    }

    /**
     * Returns -1 when no active quest has the id.
     */
    public final int findTaskIndex(int questId) {
        for (int i = 0; i < this.taskCount; ++i) {
            if (this.tasks[i].id == questId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes the first quest with that id and shifts the rest left; the array keeps its length
     * and only taskCount shrinks.
     */
    public final void removeTaskById(int questId) {
        for (int i = 0; i < this.taskCount; ++i) {
            if (this.tasks[i].id == questId) {
                for (int k = i; k < this.taskCount - 1; ++k) {
                    this.tasks[k] = this.tasks[k + 1];
                }

                this.tasks[this.taskCount - 1] = null;
                --this.taskCount;
                return;
            }
        }

    }

    /**
     * Called by Quest once its gold and experience are paid. No code shows more work for it.
     */
    public final void notifyTask(int questId) {
    }

    /**
     * Returns the held quest's state, or 0 when no active quest has the id.
     */
    public final int getTaskState(int questId) {
        for (int i = 0; i < this.taskCount; ++i) {
            if (this.tasks[i].id == questId) {
                return this.tasks[i].state;
            }
        }

        return 0;
    }

    public final void setState(int newAction, int newFacing) {
        // Any stageMode other than 0 uses applyStateInput's simpler mapping; only mode 0 also makes
        // the companion copy the idle or walk state.
        if (this.stage.stageMode != 0) {
            this.applyStateInput(newAction, newFacing);
        } else {
            this.applyState(newAction, newFacing);
            // Checked after applyState, so this.action is already the new action; the companion
            // copies only idle (0) or walk (1).
            if (this.companion != null && (this.action == 0 || this.action == 1)) {
                this.companion.setAction((byte) newAction);
            }
        }

    }

    /**
     * Maps an action to an animation state and resets per-attack fields; -1 for either argument
     * keeps the current value. Actions without a case, such as 29 and 30, keep the previous state,
     * so the ultimate stays in state 8 and renderOverlay picks its rows by action.
     */
    private void applyState(int newAction, int newFacing) {
        if (newFacing == -1) {
            newFacing = this.facing;
        }

        if (newAction == -1) {
            newAction = this.action;
        }

        switch (newAction) {
            case 0:
                this.state = 0;
                break;
            case 1:
            case 7:
            case 19:
                this.state = 1;
                break;
            case 2:
                this.state = 2;
                // phase and damage are zeroed whenever an attack starts; action 12 sets damage to
                // 1 instead.
                super.phase = 0;
                super.damage = 0;
                break;
            case 3:
            case 5:
                if (super.kind == 3) {
                    this.state = 0;
                } else {
                    this.state = 5;
                }
                break;
            case 6:
            case 17:
                this.state = 6;
                break;
            case 8:
                this.state = 7;
                this.showAura = true;
                super.phase = 0;
                super.damage = 0;
                break;
            case 9:
                this.state = 5;
                super.phase = 0;
                break;
            case 10:
                this.state = 3;
                super.phase = 0;
                super.damage = 0;
                break;
            case 11:
                this.state = 4;
                super.phase = 0;
                super.damage = 0;
                break;
            case 12:
                this.state = 7;
                super.phase = 0;
                super.damage = 1;
                break;
            case 16:
                this.state = 6;
                break;
            case 23:
                this.state = 10;
                break;
            case 26:
            case 27:
                this.state = 7;
                this.showAura = true;
                super.phase = 0;
                super.damage = 0;
                break;
            case 28:
                this.state = 8;
                super.phase = 0;
                super.damage = 0;
                break;
            case 35:
                this.state = 6;
                break;
            case 36:
                super.phase = 0;
                super.damage = 0;
                this.state = 2;
                break;
            case 37:
                super.phase = 0;
                super.damage = 0;
                this.state = 4;
                break;
            case 38:
                super.phase = 0;
                super.damage = 0;
                this.state = 0;
                break;
            case 39:
                this.state = 2;
                break;
            case 40:
                // Starts charging: chargeState 1 turns on the stat bonuses and the MP drain, and
                // an effect sprite is added that updateAnimationState keeps on the player.
                this.chargeState = 1;
                this.chargeStartTime = GameUtil.currentTime();
                this.chargeEffect = new Mover("effect", 17, 0, this.stage, 2, this.stats[22], this.stats[23], 5, this.facing);
                this.stage.addSprite(this.chargeEffect);
                break;
            case 41:
                // Ends charging; chargeEffect must exist, because it is ended and dropped here.
                this.chargeState = 0;
                this.chargeStartTime = 0L;
                this.chargeEffect.setAction((byte) 20);
                this.chargeEffect = null;
        }

        // The animation restarts unless the action moves within the summon pair 26 and 27, leaves
        // 28 for anything but 29, or leaves 29 for anything but 30. Even then, it restarts only on
        // a change of facing or action, or on re-entering a non-looping state.
        if ((this.action != 27 || newAction != 27 && newAction != 26) && (this.action != 26 || newAction != 27 && newAction != 26) && (this.action != 28 || newAction == 29) && (this.action != 29 || newAction == 30) && (this.facing != newFacing || this.action != newAction || this.action == newAction && !BaseActor.stateLoops[this.state])) {
            this.resetAnimation();
            this.resetSprite();
        }

        // lastActionTime is kept while walking continues, so it marks when the current action
        // began.
        if (this.action != 1 || newAction != 1) {
            super.lastActionTime = GameUtil.currentTime();
        }

        this.action = (byte) newAction;
        // prevFacing is only overwritten on a real turn or a forced one; copyPositionTo
        // reads it.
        if (super.forceFacing || newFacing != this.facing) {
            this.prevFacing = this.facing;
            this.facing = (byte) newFacing;
        }

    }

    /**
     * Places another actor where the player last was: history entry 0 when both its coordinates
     * are nonzero, else the current position. The actor faces the way the player faced before its
     * last turn.
     */
    public final void copyPositionTo(BaseActor actor) {
        actor.facing = this.prevFacing;
        if (this.historyX[0] != 0 && this.historyY[0] != 0) {
            actor.stats[22] = this.historyX[0];
            actor.stats[23] = this.historyY[0];
        } else {
            actor.stats[22] = this.stats[22];
            actor.stats[23] = this.stats[23];
        }

    }

    /**
     * Used outside stageMode 0: idle and walk share state 4 + facing, so facing 2 gives state 6.
     * The animation resets on every call, since the third test covers the case the first two
     * leave.
     */
    private void applyStateInput(int newAction, int newFacing) {
        if (newFacing == -1) {
            newFacing = this.facing;
        }

        if (newAction == -1) {
            newAction = this.action;
        }

        switch (newAction) {
            case 0:
            case 1:
                this.state = 4 + newFacing;
                break;
            case 6:
                if (super.kind == 3) {
                    this.state = 3;
                }
                break;
            case 9:
                this.state = 5;
                super.phase = 0;
                break;
            case 14:
                GameUtil.currentTime();
                break;
            case 18:
                if (this.stage.stageMode == 2) {
                }
        }

        if (this.facing != newFacing || this.action != newAction || this.action == newAction) {
            this.resetAnimation();
        }

        this.action = (byte) newAction;
        if (super.forceFacing || newFacing != this.facing) {
            this.prevFacing = this.facing;
            this.facing = (byte) newFacing;
        }

    }

    /**
     * A minion counts while its x is below viewX + 240. renderOverlay calls this on each frame of
     * action 30, and updateUltimate ends the wave once it leaves waveOnScreen false.
     */
    private void checkWaveOnScreen() {
        this.waveOnScreen = false;

        for (int i = 0; i < this.minions.length; ++i) {
            if (this.minions[i] != null && this.minions[i].stats[22] < Camera.viewX + 240) {
                this.waveOnScreen = true;
                return;
            }
        }

    }

    /**
     * Draws the body, then the overlays: the standing and turnAround sprites, the dodge icon, the
     * level-up text and one popup number. Each draw returns a frame index, -1 at the end of a
     * non-looping animation, which update and the stage flags rely on.
     */
    public final void renderOverlay(Graphics graphics, int x, int y) {
        if (this.animator == null) {
            ;
        } else {
            long now = GameUtil.currentTime();
            if (this.action != 6) {
                if (this.state <= 5) {
                    // States 0 to 5 have four rows each, one per facing: state 2 with facing 3
                    // uses row 11.
                    this.animFrame = this.animator.draw(graphics, this.state * 4 + this.facing, now, x, y, BaseActor.playerStateLoops[this.state]);
                } else if (this.state == 7) {
                    // State 7 uses row 25 and loops while showAura is true.
                    this.animFrame = this.animator.draw(graphics, 25, now, x, y, this.showAura);
                } else if (this.action == 28) {
                    this.animFrame = this.animator.draw(graphics, 28, now, x, y, false);
                } else if (this.action == 29) {
                    this.animFrame = this.animator.draw(graphics, 27, now, x, y, false);
                } else if (this.action == 30) {
                    this.animFrame = this.animator.draw(graphics, 29, now, x, y, this.waveOnScreen);
                    this.checkWaveOnScreen();
                } else if (this.action == 17 || this.action == 6) {
                    this.animFrame = this.animator.draw(graphics, this.state * 4, now, x, y, this.waveOnScreen);
                } else if (this.action == 35) {
                    this.animFrame = this.animator.draw(graphics, this.facing, now, x, y, true);
                }
            }

            // The standing sprite plays row 5 once and then clears stage.standing; turnAround
            // below does the same with row 25, drawn 30 px higher.
            if (this.stage.standing && this.sprite != null) {
                int frame = this.sprite.draw(graphics, 5, now, x, y, false);
                if (frame == -1) {
                    this.stage.standing = false;
                    this.resetSprite();
                }
            }

            if (super.showDodge && GameCore.iconSheet != null) {
                GameCore.iconSheet.drawSprite(graphics, 46, x - 17, y - 60, 0);
                // The dodge icon stays for 1000 ms after hitFlashTime.
                if (now - hitFlashTime > 1000L) {
                    super.showDodge = false;
                }
            }

            if (this.stage.turnAround && this.sprite != null) {
                if (this.sprite.draw(graphics, 25, now, x, y - 30, false) == -1) {
                    this.stage.turnAround = false;
                    this.resetSprite();
                }
            }

            if (this.stage.showLevelUp) {
                graphics.setColor(-1);
                graphics.drawString("升级", x, y - 60, 0);
            }

            // Only one popup shows at a time: damage before heal, heal before mana.
            if (this.showDamageText) {
                MainCanvas.textFont.drawText(graphics, "-" + damageValue, x, y - 40, 0);
            } else if (this.showHealText) {
                MainCanvas.textFont.drawText(graphics, "+生命 " + healValue, x, y - 40, 0);
            } else if (this.showManaText) {
                MainCanvas.textFont.drawText(graphics, "+魔法 " + manaValue, x, y - 40, 0);
            }

        }
    }

    /**
     * Applies the player's hits. Another sprite of kind 1, 17 to 22 or 3 is hit when it is alive,
     * not invincible and not in action 6 or 16, the player's draw rect meets its hit rect, and the
     * stage allows acting on it. Nothing is hit during the summon actions 26 and 27.
     */
    public final void onTick() {
        if (this.action != 26 && this.action != 27) {
            for (int i = 0; i < this.stage.spriteCount; ++i) {
                if (this.stage.sprites[i] != null && !this.stage.sprites[i].equals(this) && (this.stage.sprites[i].kind == 1 || this.stage.sprites[i].kind >= 17 && this.stage.sprites[i].kind <= 22 || this.stage.sprites[i].kind == 3) && this.stage.sprites[i].action != 6 && !this.stage.sprites[i].dead && !this.stage.sprites[i].invincible && this.stage.sprites[i].action != 16) {
                    int targetKind = this.stage.sprites[i].kind;
                    if (targetKind != 25 && this.getDrawRect() != null) {
                        if (this.stage.canActOn(this.stage.sprites[i]) && this.getDrawRect().intersects(this.stage.sprites[i].getHitRect())) {
                            // A kind 3 sprite is cast to Player and hit only when attackable; a
                            // target already in action 3 is skipped.
                            if (targetKind != 3 || ((Player) this.stage.sprites[i]).attackable) {
                                if (this.stage.sprites[i].action != 3) {
                                    // Action 39 does not hit directly; it spawns an effect 10 px
                                    // left of the target.
                                    if (this.action == 39) {
                                        Mover mover = new Mover("effect", 17, 0, this.stage, 2, this.stage.sprites[i].stats[22] - 10, this.stage.sprites[i].stats[23], 4, this.facing);
                                        this.stage.addSprite(mover);
                                    } else {
                                        ++super.waitFrames;
                                        this.stage.sprites[i].onCollide(this);
                                    }
                                }
                            }
                        }

                        // During action 8 in state 7, areaSkill's rect is a second hit test, so
                        // one target can be hit by both in one tick.
                        if (this.action == 8 && this.state == 7) {
                            if (this.areaSkill != null && this.stage.sprites[i].action != 3 && this.areaSkill.getHitRect().intersects(this.stage.sprites[i].getHitRect())) {
                                ++super.waitFrames;
                                this.stage.sprites[i].onCollide(this);
                            }
                        }
                    }
                }
            }

            // 520 is 512 plus 8, the two attack masks, so the attack press is used up after the
            // hit test.
            MainCanvas.clearKey(520);
        }
    }

    // The death (16, then 17) ends in action 6: the failure popup, once until it is answered.
    public final void onDeath() {
        if (!this.stage.failed) {
            this.stage.showFailure();
        }
    }

    /**
     * Ignored in the death actions 16, 17 and 6, while guarded, during 36 to 41 and during the
     * ultimate's 28 and 29. A hit first rolls for a dodge against getSpeed; a hit that lands
     * cancels a running summon.
     */
    public final void takeDamage(int damage) {
        if (this.action != 16 && this.action != 17 && this.action != 6) {
            if (this.guarded) {
                ;
            } else if ((this.action < 36 || this.action > 41) && this.action != 28 && this.action != 29) {
                if (GameUtil.randomInt(1, 100) <= this.getSpeed()) {
                    super.showDodge = true;
                    hitFlashTime = GameUtil.currentTime();
                } else {
                    if (this.action == 27 || this.action == 26) {
                        this.actionTimers[1] = 0L;
                        this.showAura = false;
                        this.summonEffect.setAction((byte) 20);
                        this.summonEffect = null;
                    }

                    // getMagic is subtracted from the damage, and a hit at or below it still costs
                    // 1 HP: damage 120 against magic 50 costs 70.
                    if (damage > this.getMagic()) {
                        this.stats[0] -= damage - this.getMagic();
                        this.showDamage(damage - this.getMagic());
                    } else {
                        this.stats[0] -= 1;
                        this.showDamage(1);
                    }

                    if (this.stats[0] <= this.getMaxHp() / 100 * 10 && Constants.unlocked[7]) {
                        this.stage.skillBook.cast(7);
                    }

                    // Rage in stats[27] rises by rageGain up to 100: at 95 with a gain of 10, it
                    // becomes 100.
                    if (this.stats[27] + this.rageGain < 100) {
                        this.stats[27] += this.rageGain;
                    } else {
                        this.stats[27] = 100;
                    }

                    this.resetAttackCombo();
                    // HP at 0 or less starts death (16); otherwise the hit reaction 3 begins,
                    // timed from lastActionTime, and actionTimers[3] restarts.
                    if (this.stats[0] <= 0) {
                        this.actionStart = GameUtil.currentTime();
                        this.setState(16, -1);
                    } else {
                        this.lastActionTime = GameUtil.currentTime();
                        this.setState(3, -1);
                        this.actionTimers[3] = GameUtil.currentTime();
                    }
                }
            }
        }
    }

    /**
     * Zero or negative amounts show nothing; the value is static, so all instances share the
     * number shown.
     */
    private void showDamage(int amount) {
        if (amount > 0) {
            this.showDamageText = true;
            damageValue = amount;
        }
    }

    private void showHeal(int amount) {
        if (amount > 0) {
            this.showHealText = true;
            healValue = amount;
        }
    }

    private void showMana(int amount) {
        if (amount > 0) {
            this.showManaText = true;
            manaValue = amount;
        }
    }

    /**
     * Dashes 50 px along facing and enters pose 35, staying 5 px inside the 240 by 320 view. With
     * viewX 0, x 210 and facing 2, x + 50 is 260, not below 240, so x becomes 235. Setting
     * lastIdleTime lets update return to idle after idleTimeout.
     */
    public final void moveInDirection() {
        this.setState(35, -1);
        switch (this.facing) {
            case 0:
                if (this.stats[23] - 50 > Camera.viewY) {
                    this.stats[23] -= 50;
                } else {
                    this.stats[23] = Camera.viewY + 5;
                }
                break;
            case 1:
                if (this.stats[23] + 50 < Camera.viewY + 320) {
                    this.stats[23] += 50;
                } else {
                    this.stats[23] = Camera.viewY + 320 - 5;
                }
                break;
            case 2:
                if (this.stats[22] + 50 < Camera.viewX + 240) {
                    this.stats[22] += 50;
                } else {
                    this.stats[22] = Camera.viewX + 240 - 5;
                }
                break;
            case 3:
                if (this.stats[22] - 50 > Camera.viewX) {
                    this.stats[22] -= 50;
                } else {
                    this.stats[22] = Camera.viewX + 5;
                }
        }

        super.lastIdleTime = GameUtil.currentTime();
    }

    public final void startDot(int power) {
        super.poisoned = true;
        this.dotPower = power;
    }

    /**
     * Clears the flag only; dotPower keeps its last value, which update skips while not poisoned.
     */
    public final void stopDot() {
        super.poisoned = false;
    }

    private void useItem(int itemType) {
        // A stack with stackCount 0 is not used; its id is cleared from whichever quick slot holds it.
        if (this.findItemIndex(itemType) != -1) {
            if (this.bagItems[this.findItemIndex(itemType)].stackCount > 0) {
                // Adds the item's baseStats[3] to HP and baseStats[5] to MP, each capped at its
                // maximum; the popup shows the full item value even when capped. The first stack
                // of that type then loses one unit.
                this.stats[0] = this.stats[0] + this.bagItems[this.findItemIndex(itemType)].baseStats[3] > this.getMaxHp() ? this.getMaxHp() : this.stats[0] + this.bagItems[this.findItemIndex(itemType)].baseStats[3];
                this.showHeal(this.bagItems[this.findItemIndex(itemType)].baseStats[3]);
                this.stats[2] = this.stats[2] + this.bagItems[this.findItemIndex(itemType)].baseStats[5] > this.getMaxMp() ? this.getMaxMp() : this.stats[2] + this.bagItems[this.findItemIndex(itemType)].baseStats[5];
                this.showMana(this.bagItems[this.findItemIndex(itemType)].baseStats[5]);
                this.removeItemStack(itemType, 1, this.bagItems[this.findItemIndex(itemType)]);
                return;
            }

            if (this.stage.quickItem1 == itemType) {
                this.stage.quickItem1 = -1;
            } else if (this.stage.quickItem3 == itemType) {
                this.stage.quickItem3 = -1;
            }
        }

    }

    /**
     * Index of the first stack of the type, or -1.
     */
    public final int findItemIndex(int itemType) {
        int index = -1;

        for (int slot = 0; slot < this.stackCount; ++slot) {
            if (this.bagItems[slot].type == itemType) {
                index = slot;
                break;
            }
        }

        return index;
    }

    /**
     * Searches bag stacks and equipped slots; gearBag and fixedSlots are not searched.
     */
    public final boolean hasItem(int itemType) {
        for (int j = 0; j < this.stackCount; ++j) {
            if (this.bagItems[j].type == itemType) {
                return true;
            }
        }

        for (int k = 0; k < this.equippedItems.length; ++k) {
            if (this.equippedItems[k] != null && this.equippedItems[k].type == itemType) {
                return true;
            }
        }

        return false;
    }

    /**
     * During actions 13 to 15 the floor probe returns 0 instead of asking BaseActor.
     */
    public final int probeFloor() {
        return this.action != 13 && this.action != 14 && this.action != 15 ? super.probeFloor() : 0;
    }

    public final void refreshUi() {
        this.stage.refreshHud();
    }

    /**
     * Carries experience over: stats[5] loses the old requirement stats[6] before stats[4] rises
     * and the next requirement is computed. Stats are set from the level, not added: level 2 gives
     * max HP 1000, MP 200, attack 150 and magic 100, with HP and MP filled, speed 5 and defense 3.
     * Constants.levelCount counts every call.
     */
    public final void levelUp() {
        this.stats[5] -= this.stats[6];
        ++this.stats[4];
        this.stats[6] = ExpFormula.expForLevel(this.stats[4]);
        this.stats[1] = this.stats[4] * 500;
        this.stats[0] = this.getMaxHp();
        this.stats[3] = this.stats[4] * 100;
        this.stats[2] = this.getMaxMp();
        this.stats[13] = this.stats[4] * 75;
        this.stats[16] = this.stats[4] * 50;
        this.stats[26] = 5;
        this.stats[25] = 3;
        ++Constants.levelCount;
    }

    public final void restoreHpMp() {
        // Restores a percentage with integer division first: max HP 1050 at 50 percent gives 10 *
        // 50 = 500; MP uses the same restorePercent.
        this.stats[0] = this.getMaxHp() / 100 * Constants.restorePercent;
        // The result replaces current HP and MP outright, so a value above the percentage is
        // lowered too.
        this.stats[2] = this.getMaxMp() / 100 * Constants.restorePercent;
    }
}
