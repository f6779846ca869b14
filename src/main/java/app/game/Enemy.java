package app.game;

import javax.microedition.lcdui.Graphics;

public final class Enemy
extends Actor2 {
 private long stateStartTime;
 private int frameCount;
 public byte state;
 private int turnLimitY;

 public Enemy(String string, int n, int n2, GameCore gameCore) {
  super(string, n);
  this.game = gameCore;
  this.frameRate = 4;
  this.stats[24] = n2;
  this.width = 30;
  this.height = 30;
  this.stats[13] = 20;
  this.timeoutMs = 6000;
 }

 public final void update() {
  switch (this.mode) {
   case 2: {
    return;
   }
   case 17: {
    // In mode 17 the enemy holds only while state is 2 and timeoutMs (6000 ms from the
    // constructor) has not elapsed since beginDeath stamped stateStartTime; otherwise it moves to
    // state 6.
    if (this.state == 2 && GameUtil.currentTime() - this.stateStartTime <= this.timeoutMs) return;
    this.setState((byte)6);
    return;
   }
   case 1: {
    if (this.state == 2) {
     ++this.frameCount;
     return;
    }
    if (this.state == 3) {
     this.move();
     if (!this.game.isClear(this)) {
      this.setStateFor(6, -1);
      return;
     }
    } else {
     if (this.findTarget() == null) return;
     if (!this.game.isClear(this)) {
      this.setStateFor(6, -1);
      return;
     }
     // findTarget is called again rather than reused from the null check above, so this relies on
     // it returning the same non-null value on both calls.
     if (!this.findTarget().intersects(this.game.camera.findTarget())) return;
     // Snaps the enemy's centre onto the camera position: with width 30, x becomes stats[22] minus
     // 15.
     this.moveTo(this.game.camera.stats[22] - this.width / 2, this.game.camera.stats[23] - this.height / 2);
     this.setStateFor(2, -1);
     return;
    }
   }
  }
 }

 public final void render(Graphics graphics, int n, int n2) {
  if (this.state == 1) {
   this.animator.draw(graphics, 17, GameUtil.currentTime(), n, n2, true);
   return;
  }
  if (this.state == 2) {
   if (this.mode == 1) {
    this.drawResult = this.animator.draw(graphics, 17, GameUtil.currentTime(), n, n2, false);
    return;
   }
   if (this.mode != 2) {
    this.animator.draw(graphics, 19, GameUtil.currentTime(), n, n2, true);
    return;
   }
   this.drawResult = this.animator.draw(graphics, 18, GameUtil.currentTime(), n, n2, false);
   return;
  }
  if (this.state == 3) {
   this.animator.draw(graphics, 4 + this.direction, GameUtil.currentTime(), n, n2, true);
   return;
  }
  if (this.mode == 1) {
   this.animator.draw(graphics, this.direction, GameUtil.currentTime(), n, n2, true);
   return;
  }
  if (this.mode != 2) return;
  this.drawResult = this.animator.draw(graphics, 4, GameUtil.currentTime(), n, n2, false);
 }

 public final void attack() {
  if (this.state == 2) {
   if (this.findHitTarget() == null) {
    return;
   }
   // Only a drawResult of 0 from render lets the hit go through; any other value skips the shake.
   if (this.drawResult != 0) return;
   if (!this.findHitTarget().intersects(this.game.camera.findTarget())) return;
  } else {
   this.setStateFor(16, -1);
  }
  // Shake strength is stats[13], which the constructor sets to 20.
  this.game.camera.shakeBy(this.stats[13]);
 }

 public final void move() {
  // stats[24] is the step size, stats[22]/stats[23] the position
  switch (this.direction) {
   case 0: {
    int[] arrn = this.stats;
    arrn[23] = arrn[23] + this.stats[24];
    break;
   }
   case 1: {
    int[] arrn = this.stats;
    arrn[23] = arrn[23] - this.stats[24];
    break;
   }
   case 2: {
    int[] arrn = stats;
    arrn[22] = arrn[22] - this.stats[24];
    break;
   }
   case 3: {
    int[] arrn = this.stats;
    arrn[22] = arrn[22] + this.stats[24];
    break;
   }
  }
  if (this.state != 2) return;
  // Only positions with stats[23] above turnLimitY re-enter state 2.
  if (this.stats[23] <= this.turnLimitY) return;
  this.setState((byte)2);
 }

 public final boolean beginDeath() {
  if (this.state == 2) {
   // Death is accepted in state 2 only once the last draw returned -1; otherwise it is refused and
   // false is returned.
   if (this.drawResult != -1) return false;
   this.setState((byte)17);
   this.stateStartTime = GameUtil.currentTime();
   return true;
  }
  return super.beginDeath();
 }

 public final void explode() {
  this.setState((byte)20);
 }
}
