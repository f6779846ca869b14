package app.game;

import javax.microedition.lcdui.Graphics;

public final class Enemy
extends BaseActor {
 private long stateStartTime;
 private int frameCount;
 private int turnLimitY;

 public Enemy(String name, int typeId, int speed, GameCore game) {
  super(name, typeId);
  this.stage = game;
  this.kind = 4;
  this.stats[24] = speed;
  this.spriteWidth = 30;
  this.spriteHeight = 30;
  this.stats[13] = 20;
  this.idleTimeout = 6000;
 }

 public final void update() {
  switch (this.action) {
   case 2: {
    return;
   }
   case 17: {
    // In mode 17 the enemy holds only while state is 2 and idleTimeout (6000 ms from the
    // constructor) has not elapsed since isActionDone stamped stateStartTime; otherwise it moves to
    // state 6.
    if (this.state == 2 && GameUtil.currentTime() - this.stateStartTime <= this.idleTimeout) return;
    this.setAction((byte)6);
    return;
   }
   case 1: {
    if (this.state == 2) {
     ++this.frameCount;
     return;
    }
    if (this.state == 3) {
     this.walk();
     if (!this.stage.canActOn(this)) {
      this.setState(6, -1);
      return;
     }
    } else {
     if (this.getHitRect() == null) return;
     if (!this.stage.canActOn(this)) {
      this.setState(6, -1);
      return;
     }
     // getHitRect is called again rather than reused from the null check above, so this relies on
     // it returning the same non-null value on both calls.
     if (!this.getHitRect().intersects(this.stage.player.getHitRect())) return;
     // Snaps the enemy's centre onto the player's position: with width 30, x becomes the player's
     // stats[22] minus 15.
     this.setPosition(this.stage.player.stats[22] - this.spriteWidth / 2, this.stage.player.stats[23] - this.spriteHeight / 2);
     this.setState(2, -1);
     return;
    }
   }
  }
 }

 public final void renderOverlay(Graphics graphics, int x, int y) {
  if (this.state == 1) {
   this.animator.draw(graphics, 17, GameUtil.currentTime(), x, y, true);
   return;
  }
  if (this.state == 2) {
   if (this.action == 1) {
    this.animFrame = this.animator.draw(graphics, 17, GameUtil.currentTime(), x, y, false);
    return;
   }
   if (this.action != 2) {
    this.animator.draw(graphics, 19, GameUtil.currentTime(), x, y, true);
    return;
   }
   this.animFrame = this.animator.draw(graphics, 18, GameUtil.currentTime(), x, y, false);
   return;
  }
  if (this.state == 3) {
   this.animator.draw(graphics, 4 + this.facing, GameUtil.currentTime(), x, y, true);
   return;
  }
  if (this.action == 1) {
   this.animator.draw(graphics, this.facing, GameUtil.currentTime(), x, y, true);
   return;
  }
  if (this.action != 2) return;
  this.animFrame = this.animator.draw(graphics, 4, GameUtil.currentTime(), x, y, false);
 }

 public final void onTick() {
  if (this.state == 2) {
   if (this.getDrawRect() == null) {
    return;
   }
   // Only an animFrame of 0 from renderOverlay lets the hit go through; any other value skips the shake.
   if (this.animFrame != 0) return;
   if (!this.getDrawRect().intersects(this.stage.player.getHitRect())) return;
  } else {
   this.setState(16, -1);
  }
  // The damage is stats[13], which the constructor sets to 20.
  this.stage.player.takeDamage(this.stats[13]);
 }

 public final void walk() {
  // stats[24] is the step size, stats[22]/stats[23] the position
  switch (this.facing) {
   case 0: {
    this.stats[23] = this.stats[23] + this.stats[24];
    break;
   }
   case 1: {
    this.stats[23] = this.stats[23] - this.stats[24];
    break;
   }
   case 2: {
    this.stats[22] = this.stats[22] - this.stats[24];
    break;
   }
   case 3: {
    this.stats[22] = this.stats[22] + this.stats[24];
    break;
   }
  }
  if (this.state != 2) return;
  // Only positions with stats[23] above turnLimitY re-enter state 2.
  if (this.stats[23] <= this.turnLimitY) return;
  this.setAction((byte)2);
 }

 public final boolean isActionDone() {
  if (this.state == 2) {
   // Death is accepted in state 2 only once the last draw returned -1; otherwise it is refused and
   // false is returned.
   if (this.animFrame != -1) return false;
   this.setAction((byte)17);
   this.stateStartTime = GameUtil.currentTime();
   return true;
  }
  return super.isActionDone();
 }

 public final void onDeath() {
  this.setAction((byte)20);
 }
}
