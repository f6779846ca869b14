/*
 * Holds the shared state and behaviour of every stage actor: its anchor position and move distance
 * in stats, cached rectangles built from the current animation frame, and the action code that
 * drives animation and per-frame behaviour. setState maps an action code to an animation state and
 * restarts animations when needed. updateByState dispatches on the action, mostly into walk, which
 * runs moveAndNotify, then moveBy, which checks isBlocked and probeFloor each pixel before
 * stage.centerOn runs. All actors read the same GameCore through stage, including its sprites
 * array, player and camera. The empty methods are hooks that subclasses may override.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base stage actor. stats[22] and stats[23] hold the world x and y of its anchor point,
 * and stats[24] is the distance walk() passes to each move. Facing 0 moves +y, 1 moves -y, 2
 * moves -x and 3 moves +x. Facing 4 is skipped by walk().
 */
public class BaseActor
  implements MapData
{
  public long idleTimeout;
  public boolean paused;
  public boolean active;
  public boolean dead;
  public boolean flying;
  public boolean invincible;
  public boolean busy;
  public boolean dying;
  public boolean knockedBack;
  public boolean facingLocked;
  public boolean alerted;
  public boolean poisoned;
  public boolean showDodge;
  public boolean canMove;
  public int spawnerIndex;
  public int cooldown;
  public int waitFrames;
  public int spawnTime;
  public long effectStart;
  public int jumpCount;
  public int jumpTicks;
  public int maxJumps;
  public int hitsTaken;
  public long lastHitTime;
  public int rageGain;
  /**
   * Corner pairs (left, top, right, bottom) relative to the anchor, read by getCollisionRect.
   */
  public short[] collisionBox;
  public short[] viewBox;
  public short[] triggerBox;
  public byte layer;
  public boolean visible;
  /**
   * The last three anchor positions, with the newest at index 2, pushed by moveBy after a move of
   * at least one pixel.
   */
  public int[] historyX;
  public int[] historyY;
  public int hitRadius;
  /**
   * 28 entries. Besides the anchor and move distance, render fills its bar by stats[0] over
   * stats[1], and updateKnockback treats stats[0] <= 0 as fatal.
   */
  public int[] stats;
  public Rect bodyRect;
  public Rect hitRect;
  public Rect drawRect;
  public Rect collisionRect;
  /**
   * Indexed by state, not by action. A true entry lets setState keep the running animation when
   * the same action is set again. Only states 0, 1, 11 and 13 loop.
   */
  public static final boolean stateLoops[] = { true, true, false, false, false, false, false, false, false, false, false, true, false, true, false, false, false, false, false, false, false };
  public static final boolean playerStateLoops[] = { true, true, false, false, false, false, true, false, false, false, false, true, false, false };
  public int type;
  public long targetSince;
  /**
   * The action code given to setState. The state field below holds the animation state derived
   * from it.
   */
  public byte action;
  public byte facing;
  public int ammo;
  public int speed;
  /**
   * Pixels actually moved by the last moveBy call. In action 19 the player's value is copied from
   * its target's.
   */
  public int moveSteps;
  public FrameAnimator sprite;
  public int state;
  public long actionStart;
  /**
   * Sub-step counter. spawnArrow waits in 0, fires in 2 and stays in 3 until setState resets it.
   */
  public int phase;
  /**
   * The value -1 marks a finished animation: isActionDone treats it as done, and the rect getters
   * stop refreshing their cached rects.
   */
  public int animFrame;
  public int attackFrame;
  public FrameAnimator animator;
  public int spriteWidth;
  public int spriteHeight;
  public int kind;
  public byte prevFacing;
  public boolean forceFacing;
  public int spawnGroup;
  public GameCore stage;
  public boolean grounded;
  public boolean onScreen;
  public int damage;
  public long lastIdleTime;
  public long lastActionTime;
  public String name;
  public String title;

  static
  {
    // Actor type labels; built but never stored
    String[] typeNames = { "\u73A9\u5BB6", "\u654C\u4EBA", "\u88C5\u9970\u6027Actor", "\u53EF\u7834\u574F\u7684Actor", "\u98DE\u884C\u7269", "NPC", "\u7269\u54C1", "QTE", "\u89E6\u53D1\u5668", "\u4F20\u9001\u70B9", "\u5237\u65B0\u70B9", "\u53EF\u63A8\u7684\u7269\u4F53", "Boss", "\u5B9D\u7BB1", "xx", "xx", "xx" };
  }

  /**
   * Leaves animator null. Only the script constructor loads a sheet into it.
   */
  public BaseActor()
  {
    this.stats = new int[28];
    this.idleTimeout = 5000L;
    this.paused = false;
    this.active = true;
    this.dead = false;
    this.lastHitTime = 0L;
    this.rageGain = 0xc;
    this.historyX = new int[] { 0, 0, 0 };
    this.historyY = new int[] { 0, 0, 0 };
    this.invincible = false;
    this.speed = 5;
    this.targetSince = 0L;
    this.lastIdleTime = 0L;
    this.jumpTicks = 0;
    this.hitRadius = 5;
    this.lastActionTime = 0L;
    // sprite plays the effect animations that render draws, kept apart from animator, which plays
    // the actor's own sheet.
    if (this.sprite == null)
      this.sprite = new FrameAnimator(GameCore.effectSprites);
  }

  public void startPoison()
  {
  }

  public void update()
  {
  }

  public final void setAction(byte act)
  {
    this.setState(act, this.facing);
  }

  /**
   * Passing -1 for either argument keeps the current action or facing. Action codes not listed
   * leave state unchanged. For example act 7 gives state 1, and act 6 changes state only for kinds
   * 1 and 3.
   */
  public void setState(int act, int dir)
  {
    if (dir == -1)
      dir = this.facing;

    if (act == -1)
      act = this.action;

    switch (act)
    {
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
      this.phase = 0;
      this.damage = 0;
      break;
    case 3:
    case 5:
      if (this.kind == 3)
        this.state = 0;
      else
        this.state = 3;

      break;
    case 6:
      if (this.kind != 3 && this.kind != 1)
        break;

      this.state = 3;
      break;
    case 8:
      this.phase = 0;
      this.damage = 0;
      break;
    case 9:
      this.state = 5;
      this.phase = 0;
      break;
    case 10:
      this.state = 8;
      this.phase = 0;
      this.damage = 0;
      break;
    case 11:
      this.state = 6;
      this.phase = 0;
      this.damage = 0;
      break;
    case 12:
      this.state = 7;
      this.phase = 0;
      this.damage = 1;
      break;
    case 16:
      this.state = 4;
      break;
    case 17:
      this.state = 4;
      break;
    case 35:
      this.state = 0;
      break;
    }

    // For kind 1, the distance walk uses comes from the Monster's home coordinate, homeY for
    // facings 0 and 1 and homeX for 2 and 3.
    if (this.kind == 1)
    {
      if (dir < 2)
        this.stats[24] = ((Monster)this).homeY;
      else
        this.stats[24] = ((Monster)this).homeX;
    }

    // This runs after state has been updated. Action 2 (state 2, not looping) restarts both
    // animators on every call, while reissuing action 1 (state 1, looping) lets the animation keep
    // running.
    if ((this.facing != dir) || (this.action != act) || ((this.action == act) && (!stateLoops[this.state])))
    {
      this.resetAnimation();
      this.resetSprite();
    }

    // Refreshed on every call except when the actor stays in action 1.
    if ((this.action != 1) || (act != 1))
      this.lastActionTime = GameUtil.currentTime();

    this.action = (byte)act;

    // prevFacing changes only when the facing really changes, unless forceFacing is set.
    if (this.forceFacing || dir != this.facing)
    {
      this.prevFacing = this.facing;
      this.facing = (byte)dir;
    }
  }

  /**
   * Zeroing animFrame also clears a -1 "finished" marker left by the previous action.
   */
  public final void resetAnimation()
  {
    if (this.animator != null)
    {
      this.animator.reset();
      this.animFrame = 0;
    }
  }

  public final void resetSprite()
  {
    if (this.sprite != null)
    {
      this.sprite.reset();
      this.attackFrame = 0;
    }
  }

  /**
   * A value of -1 means "leave unchanged", so -1 itself can never be set as a coordinate.
   */
  public final void setPosition(int x, int y)
  {
    if (x != -1)
      this.stats[22] = x;

    if (y != -1)
      this.stats[23] = y;
  }

  /**
   * Shifts the entries left and drops the oldest: {a, b, c} with d pushed becomes {b, c, d}.
   */
  public static void pushHistory(int[] history, int value)
  {
    for (int i = 0; i < 2; ++i)
      history[i] = history[(i + 1)];

    history[2] = value;
  }

  /**
   * The script names a sheet in ResourceCache. When getSheet returns null, animator stays null.
   */
  public BaseActor(String script, int typeId)
  {
    this.stats = new int[28];
    this.idleTimeout = 5000L;
    this.paused = false;
    this.active = true;
    this.dead = false;
    this.lastHitTime = 0L;
    this.rageGain = 0xc;
    this.historyX = new int[] { 0, 0, 0 };
    this.historyY = new int[] { 0, 0, 0 };
    this.invincible = false;
    this.speed = 5;
    this.targetSince = 0L;
    this.lastIdleTime = 0L;
    this.jumpTicks = 0;
    this.hitRadius = 5;
    this.lastActionTime = 0L;
    this.type = typeId;
    if (this.sprite == null)
      this.sprite = new FrameAnimator(GameCore.effectSprites);

    Animation animation;
    if ((animation = ResourceCache.getSheet(script)) != null)
      this.animator = new FrameAnimator(animation);
  }

  /**
   * Uses the current frame's hitBoxes entry (x offset, y offset, width, height) relative to the
   * anchor. Frame flag 1 mirrors it horizontally: with x = -5, width 20 and anchor x 100, left is
   * 95 normally and 100 + 5 - 20 = 85 when mirrored. Without hitBoxes it copies the body rect.
   * Once created, the rect is refreshed only while animFrame != -1.
   */
  public final Rect getDrawRect()
  {
    if (this.drawRect == null)
    {
      if (this.animator.anim.hitBoxes == null)
      {
        this.drawRect = new Rect(this.getBodyRect().x, this.getBodyRect().y, this.getBodyRect().width, this.getBodyRect().height);
      }
      else
      {
        switch (this.animator.anim.frameFlags[this.animator.index])
        {
        case 0:
          this.drawRect = new Rect(this.animator.anim.hitBoxes[this.animator.frame][0] + this.stats[22], this.animator.anim.hitBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.hitBoxes[this.animator.frame][2], this.animator.anim.hitBoxes[this.animator.frame][3]);
          break;
        case 1:
          this.drawRect = new Rect(-this.animator.anim.hitBoxes[this.animator.frame][0] - this.animator.anim.hitBoxes[this.animator.frame][2] + this.stats[22], this.animator.anim.hitBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.hitBoxes[this.animator.frame][2], this.animator.anim.hitBoxes[this.animator.frame][3]);
        }
      }
    }
    else if (this.animFrame != -1)
    {
      if (this.animator.anim.hitBoxes == null)
      {
        this.drawRect.set(this.getBodyRect().x, this.getBodyRect().y, this.getBodyRect().width, this.getBodyRect().height);
      }
      else
      {
        switch (this.animator.anim.frameFlags[this.animator.index])
        {
        case 0:
          this.drawRect.set(this.animator.anim.hitBoxes[this.animator.frame][0] + this.stats[22], this.animator.anim.hitBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.hitBoxes[this.animator.frame][2], this.animator.anim.hitBoxes[this.animator.frame][3]);
          break;
        case 1:
          this.drawRect.set(-this.animator.anim.hitBoxes[this.animator.frame][0] - this.animator.anim.hitBoxes[this.animator.frame][2] + this.stats[22], this.animator.anim.hitBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.hitBoxes[this.animator.frame][2], this.animator.anim.hitBoxes[this.animator.frame][3]);
        }
      }
    }

    return this.drawRect;
  }

  /**
   * A strip 10 pixels tall across the sprite's width, centred on the anchor and ending at it.
   * Anchor (100, 200) with spriteWidth 30 gives (85, 190, 30, 10). Any exception is printed and
   * null is returned, which canReachTarget checks for.
   */
  public Rect getHitRect()
  {
    try
    {
      if (this.hitRect == null)
      {
        this.hitRect = new Rect(this.stats[22] - this.spriteWidth / 2, this.stats[23] - 10, this.spriteWidth, 10);
      }
      else if (this.animFrame != -1)
      {
        this.hitRect.set(this.stats[22] - this.spriteWidth / 2, this.stats[23] - 10, this.spriteWidth, 10);
      }

      return this.hitRect;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Without frameBoxes, the frame's size is centred above the anchor: a 24 by 40 frame at anchor
   * (100, 200) gives (88, 160, 24, 40). With frameBoxes it uses the same offsets and flag-1
   * mirroring as getDrawRect. On refresh, an unknown flag returns the previous rect unchanged.
   */
  public final Rect getBodyRect()
  {
    if (this.animator.anim.frameBoxes == null)
    {
      int w = this.animator.anim.getFrameWidth(this.animator.frame);
      int h = this.animator.anim.getFrameHeight(this.animator.frame);
      if (this.bodyRect == null)
        this.bodyRect = new Rect(this.stats[22] - w / 2, this.stats[23] - h, w, h);
      else
        this.bodyRect.set(this.stats[22] - w / 2, this.stats[23] - h, w, h);
    }
    else if (this.bodyRect == null)
    {
      switch (this.animator.anim.frameFlags[this.animator.index])
      {
      case 0:
        this.bodyRect = new Rect(this.animator.anim.frameBoxes[this.animator.frame][0] + this.stats[22], this.animator.anim.frameBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.frameBoxes[this.animator.frame][2], this.animator.anim.frameBoxes[this.animator.frame][3]);
        break;
      case 1:
        this.bodyRect = new Rect(-this.animator.anim.frameBoxes[this.animator.frame][0] - this.animator.anim.frameBoxes[this.animator.frame][2] + this.stats[22], this.animator.anim.frameBoxes[this.animator.frame][1] + this.stats[23], this.animator.anim.frameBoxes[this.animator.frame][2], this.animator.anim.frameBoxes[this.animator.frame][3]);
      }
    }
    else if (this.animFrame != -1)
    {
      int left;
      switch (this.animator.anim.frameFlags[this.animator.index])
      {
      case 0:
        left = this.animator.anim.frameBoxes[this.animator.frame][0];
        break;
      case 1:
        left = -this.animator.anim.frameBoxes[this.animator.frame][0] - this.animator.anim.frameBoxes[this.animator.frame][2];
        break;
      default:
        return this.bodyRect;
      }
      left += this.stats[22];
      int top = this.animator.anim.frameBoxes[this.animator.frame][1] + this.stats[23];
      this.bodyRect.set(left, top, this.animator.anim.frameBoxes[this.animator.frame][2], this.animator.anim.frameBoxes[this.animator.frame][3]);
    }

    return this.bodyRect;
  }

  /**
   * These sizes feed getHitRect and the arrow offsets in spawnArrow.
   */
  public final void setSize(int w, int h)
  {
    this.spriteWidth = w;
    this.spriteHeight = h;
  }

  /**
   * Width and height come from the corner differences: box {-8, -4, 8, 0} at anchor (50, 60) gives
   * (42, 56, 16, 4). Without a box it returns the body rect object itself.
   */
  public final Rect getCollisionRect()
  {
    if (this.collisionBox == null)
    {
      return this.getBodyRect();
    }
    else
    {
      if (this.collisionRect == null)
        this.collisionRect = new Rect(this.collisionBox[0] + this.stats[22], this.collisionBox[1] + this.stats[23], this.collisionBox[2] - this.collisionBox[0], this.collisionBox[3] - this.collisionBox[1]);
      else
        this.collisionRect.set(this.collisionBox[0] + this.stats[22], this.collisionBox[1] + this.stats[23], this.collisionBox[2] - this.collisionBox[0], this.collisionBox[3] - this.collisionBox[1]);

      return this.collisionRect;
    }
  }

  /**
   * The overlay is drawn first, with y shifted by stage.worldOffsetY. Effects are drawn only for
   * actions 3, 5 and 35, half a frame height above y, measured on frame 0 + facing.
   */
  public final void render(Graphics g, int x, int y)
  {
    this.renderOverlay(g, x, y + this.stage.worldOffsetY);
    if (this.action == 3)
    {
      if (this.kind == 17 || this.kind == 19 || this.kind == 18 || this.kind == 1 || this.kind == 20 || this.kind == 21 || this.kind == 22 && ((Monster)this).mode != 4)
      {
        // Red fill under a white outline, drawn only for the listed kinds.
        g.setColor(16711680);
        // The bar is 20 pixels at full ratio: stats[0] = 6 of stats[1] = 12 fills 10.
        // stats[1] must be non-zero.
        g.fillRect(x - 10, y - this.animator.anim.getFrameHeight(0 + this.facing), this.stats[0] * 20 / this.stats[1], 5);
        g.setColor(-1);
        g.drawRect(x - 10, y - this.animator.anim.getFrameHeight(0 + this.facing), 20, 5);
      }

      // Kind 3 stores the effect's frame in animFrame instead of attackFrame, so its end (-1) is
      // what isActionDone sees for these actors.
      if (this.kind == 3)
        this.animFrame = this.sprite.draw(g, 2, GameUtil.currentTime(), x, y - this.animator.anim.getFrameHeight(0 + this.facing) / 2, false);
      else
        this.attackFrame = this.sprite.draw(g, 12, GameUtil.currentTime(), x, y - this.animator.anim.getFrameHeight(0 + this.facing) / 2, false);
    }
    else if (this.action == 5)
    {
      if (this.kind == 3)
        this.animFrame = this.sprite.draw(g, 0, GameUtil.currentTime(), x, y - this.animator.anim.getFrameHeight(0 + this.facing) / 2, false);
      else
        this.attackFrame = this.sprite.draw(g, 0, GameUtil.currentTime(), x, y - this.animator.anim.getFrameHeight(0 + this.facing) / 2, false);
    }
    else if ((this.action != 6) && (this.action != 20))
    {
      if (this.action == 42)
        return;

      if (this.action != 35)
        return;

      // Action 35 draws effect 11, 30 pixels lower than the others, and passes true as the last
      // argument where the others pass false.
      this.attackFrame = this.sprite.draw(g, 11, GameUtil.currentTime(), x, y - this.animator.anim.getFrameHeight(0 + this.facing) / 2 + 30, true);
    }
    else if ((this.kind == 1) || ((this.kind >= 17) && (this.kind <= 22)))
    {
      this.attackFrame = -1;
    }
  }

  public void renderOverlay(Graphics g, int x, int y)
  {
  }

  public void onTick()
  {
  }

  public void onCollide(BaseActor other)
  {
  }

  public void onTouched(BaseActor other)
  {
  }

  /**
   * Actions 26 and 27 never finish here. Any other action finishes when animFrame is -1. It then
   * returns to action 0 with the current facing, and a player leaving action 8 first adds the
   * effect for its spawnGroup.
   */
  public boolean isActionDone()
  {
    if ((this.action != 26) && (this.action != 27))
    {
      if (this.animFrame == -1)
      {
        if ((this.kind == 1) || (this.kind == 18) || (this.kind == 17) || (this.kind == 20) || (this.kind == 19) || (this.kind == 21) || (this.kind == 22))
        {
          TextUtils.randomBelow(100);
        }

        if ((this.action == 8) && (this.kind == 0))
          this.stage.addEffect(this.spawnGroup);

        this.setState(0, -1);
        return true;
      }
      else
        return false;
    }
    else
      return false;
  }

  public boolean isBlocking()
  {
    return false;
  }

  /**
   * True when the own hit rect overlaps the player's, or overlaps any active, non-dying kind 2
   * sprite that is not in action 6. Only the kind 2 case records targetSince, the first time it
   * overlaps. A scan with no overlap clears targetSince, while a kind 2 sprite with a null hit
   * rect ends the scan with false and leaves it unchanged.
   */
  public boolean canReachTarget()
  {
    int i;
    if ((this.getHitRect() != null) && (this.stage.player.getHitRect() != null))
    {
      if (this.getHitRect().intersects(this.stage.player.getHitRect()))
        return true;

      for (i = 0; i < this.stage.spriteCount; ++i)
      {
        if ((this.stage.sprites[i] != null) && (this.stage.sprites[i].kind != 0))
        {
          if (this.stage.sprites[i].kind == 2)
          {
            if ((!this.stage.sprites[i].active) || (this.stage.sprites[i].dying) || (this.stage.sprites[i].action == 6))
              continue;

            if (this.stage.sprites[i].getHitRect() == null)
            {
              return false;
            }

            if (this.stage.sprites[i].getHitRect().intersects(this.getHitRect()))
            {
              if (this.targetSince == 0L)
                this.targetSince = GameUtil.currentTime();

              return true;
            }
          }
        }
      }

      this.targetSince = 0L;
      return false;
    }
    else
      return false;
  }

  /**
   * When camera clipping is on and a player's anchor is outside the 240 by 320 view at
   * Camera.viewX/viewY, it returns 100. moveBy treats that as a stop without deflection. Otherwise
   * it returns the first positive cell code found along the hit rect's leading edge, or -1 if none
   * is found or the facing is 4.
   */
  public int probeFloor()
  {
    int pos;
    if (!this.stage.camera.clipActive || this.kind != 0 || this.stats[22] >= Camera.viewX && this.stats[22] <= Camera.viewX + 240 && this.stats[23] >= Camera.viewY && this.stats[23] <= Camera.viewY + 320)
    {
      Rect rectHit;
      if ((rectHit = this.getHitRect()) == null)
        rectHit = this.getHitRect();

      switch(this.facing)
      {
      // Facing 0 scans the row just below the rect and facing 1 its top row. Facings 2 and 3 scan
      // the left column and the column just past the right edge.
      case 0:
        for(pos = rectHit.x; pos < rectHit.x + rectHit.width; ++pos)
          if(this.stage.camera.cellAt(pos, rectHit.y + rectHit.height) > 0)
            return this.stage.camera.cellAt(pos, rectHit.y + rectHit.height);

        break;
      case 1:
        for(pos = rectHit.x; pos < rectHit.x + rectHit.width; ++pos)
        {
          if(this.stage.camera.cellAt(pos, rectHit.y) > 0)
            return this.stage.camera.cellAt(pos, rectHit.y);
        }
        break;
      case 2:
        for(pos = rectHit.y; pos < rectHit.y + rectHit.height; ++pos)
          if(this.stage.camera.cellAt(rectHit.x, pos) > 0)
            return this.stage.camera.cellAt(rectHit.x, pos);

        break;
      case 3:
        for(pos = rectHit.y; pos < rectHit.y + rectHit.height; ++pos)
          if(this.stage.camera.cellAt(rectHit.x + rectHit.width, pos) > 0)
            return this.stage.camera.cellAt(rectHit.x + rectHit.width, pos);
        break;
      }
    }
    else
      return 100;

    return -1;
  }

  public void onDeath()
  {
  }

  /**
   * The player in action 38 moves four times stats[24].
   */
  public void walk()
  {
    // For example, stats[24] = 3 gives 3 pixels, or 12 for a player in action 38. moveAndNotify
    // also recentres the stage on this actor.
    if (this.facing != 4)
      this.moveAndNotify(this.kind != 0 || this.action != 38 ? this.stats[24] : this.stats[24] * 4, true);
  }

  /**
   * Advances one pixel at a time up to distance, stopping before the first position that is
   * blocked by isBlocked or by a positive probe code. Position history is pushed only when at
   * least one step was taken.
   */
  public final void moveBy(int distance, boolean notify)
  {
    int startX = this.stats[22];
    int startY = this.stats[23];
    int step = 0;
    int probe = 0;
    BaseActor mover;
    int steps;

    // A player in action 19 runs no stepping loop: its step count is taken from
    // stage.player.target.moveSteps and stored on stage.player, and probe stays 0.
    if (kind == 0 && action == 19)
    {
      mover = stage.player;
      steps = stage.player.target.moveSteps;
    }
    else
    {
      // Each loop is capped at the world edge. With facing 0, startY 95, worldHeight 100 and
      // distance 10, steps 1 to 4 are tried, so y never passes 99. Facings 1 and 2 stop at 0.
      switch (facing)
      {
          case 0:
              for (step = 1; step <= Math.min(stage.camera.worldHeight - startY - 1, distance); ++step)
              {
                  stats[23] = startY + step;
                  if (this.isBlocked(this) || (probe = BaseActor.probeFloorOf(this)) > 0)
                      break;
              }
              break;
          case 1:
              for (step = 1; step <= Math.min(startY, distance); ++step)
              {
                  stats[23] = startY - step;
                  if (this.isBlocked(this) || (probe = BaseActor.probeFloorOf(this)) > 0)
                      break;
              }
              break;
          case 2:
              for (step = 1; step <= Math.min(startX, distance); ++step)
              {
                  stats[22] = startX - step;
                  if (this.isBlocked(this) || (probe = BaseActor.probeFloorOf(this)) > 0)
                      break;
              }
              break;
          case 3:
              for (step = 1; step <= Math.min(stage.camera.worldWidth - 1 - startX, distance); ++step)
              {
                  stats[22] = startX + step;
                  if (this.isBlocked(this) || (probe = BaseActor.probeFloorOf(this)) > 0)
                      break;
              }
              break;
          default:
      }
      mover = this;
      // step is the first blocked position, or one past the cap. Blocked at step 3 gives 2 steps,
      // free for distance 5 gives 5, and facing 4 leaves step 0, so steps is -1.
      steps = step - 1;
    }

    mover.moveSteps = steps;

    // The history entries take the coordinates held at this point, before the anchor is set to
    // start plus moveSteps.
    if (moveSteps > 0)
    {
      BaseActor.pushHistory(historyX, stats[22]);
      BaseActor.pushHistory(historyY, stats[23]);
      switch (facing)
      {
          case 0:
              this.stats[23] = startY + this.moveSteps;
              break;
          case 1:
              this.stats[23] = startY - this.moveSteps;
              break;
          case 2:
              this.stats[22] = startX - this.moveSteps;
              break;
          case 3:
              this.stats[22] = startX + this.moveSteps;
      }

      // Action 38 accumulates moved pixels and ends at 100. At 12 pixels per call, the ninth call
      // reaches 108 and returns the actor to action 0.
      if (action == 38)
      {
          jumpTicks += moveSteps;
          if (jumpTicks >= 100)
          {
              setAction((byte) 0);
              jumpTicks = 0;
          }
      }
    }
    else
    {
      // Restores the start position, since the loop left the anchor on a position that was tested.
      stats[22] = startX;
      stats[23] = startY;
      if (action == 38)
      {
          setAction((byte) 0);
          jumpTicks = 0;
      }
    }
    // The half-distance retry repeats the whole method, including history and jump logic. Halving
    // ends at distance 0, where no step is tried and probe stays 0, so the recursion stops.
    byte savedFacing = facing;
    // Blocked tiles deflect the move sideways at half distance
    switch (probe)
    {
        // Code 1 stops the move and reports a failure to the stage.
        case 1:
            stage.showFailure();
            break;
        case 2:
            // Codes 2, 3, 4 and 5 turn to facings 1, 0, 2 and 3. Each retries only if the actor is
            // not already facing that way, so 10 pixels becomes 5.
            if (facing != 1)
            {
                facing = 1;
                moveBy(distance >> 1, notify);
                facing = savedFacing;
                break;
            }
            break;
        case 3:
            if (facing != 0)
            {
                facing = 0;
                moveBy(distance >> 1, notify);
                facing = savedFacing;
                break;
            }
            break;
        case 4:
            if (facing != 2)
            {
                facing = 2;
                moveBy(distance >> 1, notify);
                facing = savedFacing;
                break;
            }
            break;
        case 5:
            if (facing != 3)
            {
                facing = 3;
                moveBy(distance >> 1, notify);
                facing = savedFacing;
            }
    }
  }

  public final void moveAndNotify(int steps, boolean notify)
  {
  	moveBy(steps, notify);
    // Runs for every actor that moves this way, not only the player.
    stage.centerOn(this);
  }

  /**
   * Per-frame dispatch on action. 1, 7, 8 and 19 walk, and 9 fires an arrow. 2, 10, 11, 12 and 26
   * advance the action, with kind 24 also walking, and 27 and 38 advance and walk. 6, 16 and 17
   * run death, knockback and dying, and all others do nothing.
   */
  public void updateByState()
  {
    switch (this.action)
    {
    case 0:
      return;
    case 1:
    case 7:
    case 8:
    case 19:
      this.walk();
      return;
    case 9:
      this.spawnArrow();
      return;
    case 2:
    case 10:
    case 11:
    case 12:
    case 26:
      this.updateAction();
      if (this.kind == 24)
        this.walk();

      return;
    case 3:
    case 4:
    case 5:
    case 13:
    case 14:
    case 15:
      return;
    case 6:
      this.onDeath();
      return;
    case 16:
      this.updateKnockback();
      return;
    case 17:
      this.updateDying();
      return;
    case 18:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 40:
    case 41:
    default:
      return;
    case 27:
    case 38:
      this.updateAction();
      this.walk();
      return;
    case 39:
      this.updateAction();
      return;
    case 42:
    }
  }

  public final void updateDying()
  {
    // Timed from actionStart, which setState leaves unchanged. It is cleared after switching to
    // action 6.
    if (GameUtil.currentTime() - this.actionStart > 900L)
    {
      this.setAction((byte)6);
      this.actionStart = 0L;
    }
  }

  /**
   * For 500 ms after actionStart, non-player actors take the player's facing and are pushed at
   * twice the player's speed. Afterwards stats[0] <= 0 leads to action 17, otherwise to
   * action 0.
   */
  public final void updateKnockback()
  {
    if (GameUtil.currentTime() - this.actionStart > 500L)
    {
      if (this.stats[0] <= 0)
        this.setAction((byte)17);
      else
        this.setAction((byte)0);
    }
    else
    {
      // Copying the player's facing makes moveBy push in the player's direction; -1 keeps action
      // 16. Action 16 is state 4, which does not loop, so every frame of knockback restarts both
      // animators.
      if (this.kind != 0)
      {
        switch(this.stage.player.facing)
        {
          case 0:
            this.setState(-1, 0);
            break;
          case 1:
            this.setState(-1, 1);
            break;
          case 2:
            this.setState(-1, 2);
            break;
          case 3:
            this.setState(-1, 3);
            break;
        }

        // Player speed 5 gives a 10-pixel push, still stopped by blocking and probe codes.
        this.moveAndNotify(stage.player.speed * 2, false);
      }
    }
  }

  public final void spawnArrow()
  {
    // Fires once the current animation has finished or reached its last step.
    if (this.phase == 0)
      if ((this.animFrame == -1) || (this.animFrame == this.animator.stepCount(GameUtil.keyOf(this)) - 1))
        this.phase = 2;

    if (this.phase == 2)
    {
      this.phase = 3;
      // Phase 3 prevents a second arrow until setState resets phase; action 9 sets it to 0.
      BaseActor arrow = new Enemy("arrow", 8, 10, this.stage);
      switch(this.facing)
      {
        case 0:
          arrow.setPosition(this.stats[22], this.stats[23] + 20);
          break;
        case 1:
          arrow.setPosition(this.stats[22], this.stats[23] - this.spriteHeight - 10);
          break;
        case 2:
          // Offsets are relative to the shooter's anchor and size: facing 3 at (100, 200) with a
          // 20 by 40 sprite places the arrow at (120, 180).
          arrow.setPosition(this.stats[22] - this.spriteWidth, this.stats[23] - this.spriteHeight / 2);
          break;
        case 3:
          arrow.setPosition(this.stats[22] + this.spriteWidth, this.stats[23] - this.spriteHeight / 2);
          break;
      }

      arrow.setState(1, this.facing);
      this.stage.addSprite(arrow);
      // The arrow starts in action 1 (walking) with the shooter's facing, and the shooter returns
      // to action 0.
      this.setState(0, this.facing);
    }
  }

  public final void updateAction()
  {
    // When finished, isActionDone has already reset the actor to action 0, so only busy is cleared
    // here. Otherwise onTick runs for this frame.
    if (this.isActionDone())
      this.busy = false;
    else
      this.onTick();
  }

  public final boolean hasBlockingSprite()
  {
    for(int i = 0; i < this.stage.spriteCount; ++i) {
      // Kinds 0, 1 and 17 to 22 are skipped. The base isBlocking returns false, so only sprites
      // that override it can block. The test does not look at positions.
      if(this.stage.sprites[i] != null && this.stage.sprites[i].kind != 0 && this.stage.sprites[i].kind != 1 && (this.stage.sprites[i].kind < 17 || this.stage.sprites[i].kind > 22) && (this.stage.sprites[i].active) && (!this.stage.sprites[i].dying) && (this.stage.sprites[i].action != 6) && (this.stage.sprites[i].isBlocking())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isOverlappingTarget(BaseActor actor)
  {
    return actor.canReachTarget();
  }

  public static int probeFloorOf(BaseActor actor)
  {
    return actor.probeFloor();
  }

  /**
   * moveBy passes the actor itself. A player is blocked by hasBlockingSprite, kinds 1 and 5 when
   * canReachTarget is true, and every other kind only by probe codes in moveBy.
   */
  public final boolean isBlocked(BaseActor actor)
  {
    if (actor.kind == 0)
      return this.hasBlockingSprite();
    else if (actor.kind == 1 || actor.kind == 5)
      return (actor != null ? isOverlappingTarget(actor) : false);
    else
      return false;
  }
}
