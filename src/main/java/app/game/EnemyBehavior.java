/*
 * Drives an enemy of kind 21 through an action state machine. Each update measures the enemy's
 * offset from the player, then acts on the current action: wait until the stage allows acting,
 * then after 500 ms choose the next action; chase in actions 1 and 2; return to action 1 when
 * actions 3 or 33 end; and leave action 35 after its timeout. setState maps actions to states,
 * stamps lastActionTime and resets animation, and action 33 also spawns five effects.
 */
package app.game;

public final class EnemyBehavior extends Npc {
   public long lastActionTime;
   /**
    * Offset on each axis within which the enemy switches from action 1 to 2.
    */
   public int moveThreshold = 40;

   public EnemyBehavior(Actor template) {
      super(template);
      super.kind = 21;
   }

   /**
    * dx and dy are this actor's position minus the player's, from stats 22 and 23.
    */
   public final void update() {
      this.cullOutOfView();
      this.tickPoison();
      long elapsed = GameUtil.currentTime() - this.lastActionTime;
      this.dx = this.stats[22] - this.stage.player.stats[22];
      this.dy = this.stats[23] - this.stage.player.stats[23];
      this.absDx = Math.abs(this.dx);
      this.absDy = Math.abs(this.dy);
      switch(super.action) {
      case 0:
         if(super.alerted) {
            // elapsed counts from lastActionTime, which setState stamps. After 500 ms, 1000 in
            // 10000 (10%) of ticks re-enter action 0 instead of choosing a new action.
            if(elapsed > 500L) {
               if(TextUtils.randomBelow(10000) < 1000) {
                  this.setAction((byte)0);
                  return;
               }

               this.chooseNextState();
               return;
            }

            return;
         } else {
            // Becoming alerted takes one tick; the choice of a next action waits for a later one.
            if(this.stage.canActOn(this)) {
               super.alerted = true;
               return;
            }
            break;
         }
      case 1:
         // Both axes must be strictly under the threshold; the enemy still chases on the tick of
         // the switch.
         if(this.absDx < this.moveThreshold && this.absDy < this.moveThreshold) {
            this.setAction((byte)2);
         }

         super.chaseTarget();
         return;
      case 2:
         super.chaseTarget();
         return;
      case 3:
         // When animFrame is -1, a set effectStart sends the enemy into action 35, otherwise back
         // to 1.
         if(super.animFrame == -1) {
            if(super.effectStart > 0L) {
               this.setAction((byte)35);
               return;
            }

            this.setAction((byte)1);
            return;
         }
         break;
      case 33:
         if(super.animFrame == -1) {
            this.setAction((byte)1);
            return;
         }
         break;
      case 35:
         // Action 35 lasts timeoutMs after effectStart; effectStart is cleared on leaving.
         if(GameUtil.currentTime() - super.effectStart > super.timeoutMs) {
            this.setAction((byte)0);
            super.effectStart = 0L;
            return;
         }
      }

   }

   public final void cullOutOfView() {}

   public final void chooseNextState() {
      byte next;
      // Integer division: stats[1] = 250 gives 2 * 10 = 20. Values below 100 give 0, so
      // action 33 is always chosen.
      if(super.totalDamage >= this.stats[1] / 100 * 10) {
         super.totalDamage = 0;
         next = 33;
      } else if(this.absDx <= this.moveThreshold && this.absDy <= this.moveThreshold) {
         next = 2;
      } else {
         next = 1;
      }

      this.setAction(next);
   }

   /**
    * Passing -1 for either argument keeps the current action or facing. Actions not listed leave
    * state unchanged.
    */
   public final void setState(int newAction, int newFacing) {
      this.lastActionTime = GameUtil.currentTime();
      if(newFacing == -1) {
         newFacing = super.facing;
      }

      if(newAction == -1) {
         newAction = super.action;
      }

      switch(newAction) {
      case 0:
         this.state = 0;
         break;
      case 1:
         this.state = 1;
         break;
      case 2:
         this.state = 2;
         break;
      case 3:
      case 5:
         this.state = 3;
         break;
      case 16:
      case 17:
         this.state = 3;
         break;
      case 33:
         super.state = 4;
         this.spawnEffectGroup(newAction);
         break;
      case 35:
         this.state = 0;
         break;
      default:
         break;
      }

      // Facings 0 and 1 store homeY in stats[24], others store homeX.
      if(newFacing < 2) {
         this.stats[24] = super.homeY;
      } else {
         this.stats[24] = super.homeX;
      }

      if(super.facing != newFacing || newAction != -1 && (super.action != newAction || super.action == newAction)) {
         super.resetAnimation();
         super.resetSprite();
      }

      super.action = (byte)newAction;
      // prevFacing keeps the old facing whenever the facing changes, or on every call while
      // forceFacing is set.
      if(super.forceFacing || newFacing != super.facing) {
         super.prevFacing = super.facing;
         super.facing = (byte)newFacing;
      }

   }

   /**
    * Places effects at the enemy's position and 20 units left, right, below and above it,
    * replacing any previous firstGroup array and adding each to the stage.
    */
   public final void spawnEffectGroup(int actionId) {
      super.firstGroup = new GameEffect[5];
      super.firstGroup[0] = new GameEffect("effect", 17, 0, super.stage, 2, super.stats[22], super.stats[23], 12);
      super.stage.addSprite(super.firstGroup[0]);
      super.firstGroup[1] = new GameEffect("effect", 17, 0, super.stage, 2, super.stats[22] + 20, super.stats[23], 12);
      super.stage.addSprite(super.firstGroup[1]);
      super.firstGroup[2] = new GameEffect("effect", 17, 0, super.stage, 2, super.stats[22] - 20, super.stats[23], 12);
      super.stage.addSprite(super.firstGroup[2]);
      super.firstGroup[3] = new GameEffect("effect", 17, 0, super.stage, 2, super.stats[22], super.stats[23] + 20, 12);
      super.stage.addSprite(super.firstGroup[3]);
      super.firstGroup[4] = new GameEffect("effect", 17, 0, super.stage, 2, super.stats[22], super.stats[23] - 20, 12);
      super.stage.addSprite(super.firstGroup[4]);
   }
}
