package app.game;

import javax.microedition.lcdui.Graphics;

public final class NpcBehavior extends Actor {
   private void moveToTarget() {
      // Facings 0 and 1 pass this actor's X, facings 2 and 3 its Y. The other argument is -1.
      switch(this.stage.player.facing) {
      case 0:
      case 1:
         this.stage.player.setPosition(super.stats[22], -1);
         break;
      case 2:
      case 3:
         this.stage.player.setPosition(-1, super.stats[23]);
      }

      this.stage.player.setState(19, -1);
   }

   public final boolean isBlocking() {
      // The player's selectedIndex is set to this actor's type as a marker that update checks. Player action
      // 19 blocks a repeat trigger.
      if(this.stage.player.action != 19 && this.stage.player.getHitRect() != null && this.stage.player.getHitRect().intersects(this.getHitRect())) {
         this.stage.player.selectedIndex = super.type;
         this.moveToTarget();
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasNearbyAlly() {
      for(int index = 0; index < this.stage.spriteCount; ++index) {
         // Every other sprite is cast to BaseActor, so the stage list must hold only BaseActor
         // instances.
         if(!this.stage.sprites[index].equals(this) && this.getHitRect() != null && ((BaseActor)this.stage.sprites[index]).kind == 11 && this.getHitRect().intersects(this.stage.sprites[index].getHitRect())) {
            return true;
         }
      }

      return false;
   }

   public final void update() {
      // Only while the marker is set and the player is in action 19 does an idle actor take
      // attribute 24 and switch to state 1. Otherwise it returns to state 0.
      if(this.stage.player.selectedIndex == super.type) {
         if(this.stage.player.action == 19 && super.action == 0) {
            super.stats[24] = this.stage.player.stats[24];
            this.setState(1, this.stage.player.facing);
         }

         this.stage.player.target = this;
         return;
      }

      this.setState(0, this.stage.player.facing);
   }

   public final void renderOverlay(Graphics g, int x, int y) {
      super.renderOverlay(g, x, y);
   }
}
