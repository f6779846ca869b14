package app.game;

import javax.microedition.lcdui.Graphics;

public class Mover extends BaseActor{
    public boolean active = true;
    public int routeIndex = 0;
    public int[] modeDamage = {0,0,0,0,0,150/15,150/15,150/15,150/15,150/15,150/15,150/15,150/15};
    public int mode =0;
    public int step = 0;

    // stats[22] and stats[23] hold the position, stats[24] the speed
    public Mover(String name, int typeId, int speed, GameCore game){
        super(name, typeId);
        this.stage = game;
        kind = 24;
        stats[24] = speed;
        spriteWidth = 30;
        spriteHeight = 30;
        idleTimeout = 6000;
    }

    /**
     * This constructor places the mover, starts action 2 facing 3 and takes stats[13] from the
     * mode. Mode 0 copies the player's attack() value, and modes 1 to 4 take fixed entries 0, 3, 6
     * and 5 of Constants.skillDamage. Every other mode keeps the value that BaseActor set.
     */
    public Mover(String name, int typeId, int speed, GameCore game, int routeIndex, int x, int y, int mode){
        this(name, typeId, speed,game);
        this.setPosition(x, y);
        this.routeIndex = routeIndex;
        this.setState(2, 3);
        this.mode = mode;
        // setState runs before mode is assigned, so at that point mode is still 0. Nothing in
        // setState reads mode, so the order does not matter there.
        switch(this.mode){
            case 0:
                stats[13]=game.player.attack();
                break;
                
            case 1:
                stats[13]=Constants.skillDamage[0];
                break;
            case 2:
                stats[13]=Constants.skillDamage[3];
                break;
            case 3:
                stats[13]=Constants.skillDamage[6];
                break;
            case 4:
                stats[13]=Constants.skillDamage[5];
                break;
        }
        
    }
    /**
     * The explicit direction is written after the chained constructor, so it replaces the
     * direction 3 set there.
     */
    public Mover(String name, int typeId, int speed, GameCore game, int routeIndex, int x, int y, int mode, int dir){
        this(name, typeId, speed,game, routeIndex, x, y, mode);
        
        this.facing = (byte)dir;
    }
    
    /**
     * Returns the axis with the larger gap to the player, and a tie goes to the vertical axis. If
     * the mover is right of the player the result is 2, if left it is 3. If the mover is below the
     * player it is 1, if above it is 0. For example dx=10, dy=-4 gives 2, and dx=3, dy=3 gives 0.
     */
    public final byte directionToTarget(){
        int dx =this.stats[22] - stage.player.stats[22];
        int dy =this.stats[23] - stage.player.stats[23];
        byte dir;
        if(Math.abs(dx)>Math.abs(dy)){
            dir=(byte)(dx>0?2:3);
        }else{
            dir=(byte)(dy>0?1:0);
        }
        return dir;
    }
    /**
     * Passing -1 for either argument keeps the current action or direction. Action 2 clears
     * phase and damage and sets state 2. Action 17 switches the state to 6, and the action is
     * still recorded afterwards.
     */
    public final void setState(int act, int dir){
        if(dir==-1){
            dir=this.facing;
        }
        if(act==-1){
            act=this.action;
        }
        switch(act){
            case 2:
                state =2;
                phase = 0;
                damage = 0;
                break;
            case 17:
                this.setAction((byte)6);
                break;
        };
        this.action = (byte)act;
        this.facing = (byte)dir;
    }
    
    public final void update(){
        // In these modes the animation is not drawn looping, so an animFrame of -1 from renderOverlay ends
        // the mover.
        if((this.mode==12 || this.mode==2||this.mode==4||this.mode==9||this.mode==6)&&this.animFrame==-1){
                this.setAction((byte)20);
            
        }
        // Because && binds tighter than ||, the mode==1 test applies only to the left-edge check.
        // In every mode the mover is removed once it is past the right, top or bottom of the
        // 240x320 view.
        if(this.mode==1&& this.stats[22]<Camera.viewX || this.stats[22]> Camera.viewX+240 || 
                this.stats[23]< Camera.viewY|| this.stats[23]> Camera.viewY+320){
            this.setAction((byte)20);
        }
        // Mode 0 is held in action 2 facing 3.
        if(this.mode==0 &&this.action!=2){
            this.setState(2, 3);
        }
        // out of screen
        if(this.mode==0 &&this.stats[22]>(Camera.viewX +240)){
            this.setAction((byte)20);
        }
        switch(this.action){
            case 2:
                // Modes 8, 9 and 10 turn to face the player on every tick. Other modes keep their
                // direction.
                if(this.mode==8|| this.mode==9||this.mode==10){
                    this.facing = this.directionToTarget();
                }
                break;
            case 17:
                this.setAction((byte)6);
                
                break;
        };
        
        
    }
    /**
     * Each mode picks an animation index and whether it loops. Where active is false the mover is
     * not drawn and animFrame keeps its last value.
     */
    public final void renderOverlay(Graphics g, int cx, int cy){
        
        switch(this.mode){
            case 0:
                if(active)
                    this.animFrame = this.animator.draw(g, 7, GameUtil.currentTime(), cx, cy, true);
                break;
            case 1:
                this.animFrame = this.animator.draw(g, 0, GameUtil.currentTime(), cx, cy, true);
                break;
            case 2:
                this.animFrame = this.animator.draw(g, 1, GameUtil.currentTime(), cx, cy, false);
                break;
            case 3:
                this.animFrame = this.animator.draw(g, 4, GameUtil.currentTime(), cx, cy, true);
                break;
            case 4:
                this.animFrame = this.animator.draw(g, 1, GameUtil.currentTime(), cx, cy, false);
                break;
            case 5:
                this.animFrame = this.animator.draw(g, 2, GameUtil.currentTime(), cx, cy, true);
                break;
            case 6:
                if(active){
                    this.animFrame = this.animator.draw(g, 3, GameUtil.currentTime(), cx, cy, false);
                }
                break;
            case 7:
                this.animFrame = this.animator.draw(g, 5, GameUtil.currentTime(), cx, cy, true);
                break;
            case 8:
                if(active){
                    this.animFrame = this.animator.draw(g, 5, GameUtil.currentTime(), cx, cy, true);
                }
                break;
            case 9:
                if(active){
                    this.animFrame = this.animator.draw(g, 6, GameUtil.currentTime(), cx, cy, false);
                }
                break;
            case 10:
                this.animFrame = this.animator.drawFrame(g, 10, GameUtil.currentTime(), cx, cy, 7, true);
                break;
            case 11:
                if(active){
                    // Directions 0 to 3 map to frames 0, 1, 4 and 7 of animation 21, and any other
                    // direction draws nothing.
                    if(this.facing ==0){
                        this.animFrame = this.animator.drawFrame(g, 21, GameUtil.currentTime(), cx, cy, 0, true);
                    }else if(facing == 1){
                        this.animFrame = this.animator.drawFrame(g, 21, GameUtil.currentTime(), cx, cy, 1, true);
                    }
                    else if(this.facing ==2){
                        this.animFrame = this.animator.drawFrame(g, 21, GameUtil.currentTime(), cx, cy, 4, true);
                    }
                    else if(facing == 3){
                        this.animFrame = this.animator.drawFrame(g, 21, GameUtil.currentTime(), cx, cy, 7, true);
                    }
                }
                break;
            case 12:
                if(active){
                    this.animFrame = this.animator.drawFrame(g, 8, GameUtil.currentTime(), cx, cy, 7, false);
                }
                break;
        }
        
        
    }
    /**
     * Mode 5 never hits anything. Other modes skip a slot if any of these holds: the slot is
     * empty; its kind is not 1, 3 or 17 to 22; its action is 3, 6 or 16; it is dead or invincible;
     * it cannot be seen or the trigger does not accept its tag; or it is a type-3 player that is
     * not ready. The checks run left to right, so otherKind is assigned before it is compared.
     */
    public void onTick(){
        int otherKind;
        if(this.mode!=5){
            for(int i=0; i< this.stage.spriteCount; ++i){
                if(this.stage.sprites[i]==null ||this.stage.sprites[i].kind ==0 ||!active ||
                        (otherKind = this.stage.sprites[i].kind )!=1 &&!(otherKind >=17 &&otherKind <=22) && otherKind !=3 ||  
                        this.stage.sprites[i].action == 6 || this.stage.sprites[i].dead  
                        || this.stage.sprites[i].invincible
                        ||this.stage.sprites[i].action == 16|| (otherKind ==24 || otherKind==25) ||
                        this.stage.sprites[i].action == 3 || this.getDrawRect() ==null|| !this.stage.canActOn(this.stage.sprites[i]) ||!this.getDrawRect().intersects(this.stage.sprites[i].getHitRect())||otherKind ==3  &&!((Player)this.stage.sprites[i]).attackable){
                } else {
                    // Mode 2 calls onTouched and mode 4 calls startPoison before onCollide. All other
                    // modes use onCollide alone.
                    if(this.mode !=2){
                        if(this.mode ==4){
                            this.stage.sprites[i].startPoison();
                        }
                        this.stage.sprites[i].onCollide(this);
                    } else {
                        this.stage.sprites[i].onTouched(this);
                    }
                    // Modes 0 and 2 switch themselves off after the first hit, so the later slots
                    // in this same loop are then skipped by the !active test.
                    if(this.mode ==0 || this.mode ==2){
                        active = false;
                    }
                }
            }
        }
        
    }
    /**
     * Modes other than 7 move stats[24] per call along their direction: 0 is +y, 1 is -y, 2 is -x
     * and 3 is +x. Any other direction value leaves the mover still.
     */
    public final void walk(){
        switch(this.mode){
            case 7:
                // zigzag path, step selects the quadrant and the segment
                switch(this.step/3){
                    default:
                        break;
                    case 0:
                        switch(this.step%3){
                            default:
                                break;
                            case 0:
                                this.stats[22] +=this.stats[24] +GameUtil.randomInt(1, 3);;
                                this.stats[23] -=GameUtil.randomInt(1, 3);
                                break;
                            case 1:
                                this.stats[22] +=this.stats[24];
                                this.stats[23] -=this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                break;
                            case 2:
                                this.stats[22] +=this.stats[24];
                                this.stats[23] -=this.stats[24] +this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                break;
                                
                        }
                        break;
                    case 1:
                        switch(this.step%3){
                            default:
                                break;
                            case 0:
                                this.stats[23] -=this.stats[24] +GameUtil.randomInt(1, 3);
                                this.stats[22] -=GameUtil.randomInt(1, 3);
                                break;
                            case 1:
                                this.stats[22] -=this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                this.stats[23] -=this.stats[24];
                                break;
                            case 2:
                                this.stats[22] -=this.stats[24]/2 +this.stats[24] -GameUtil.randomInt(1, 3);;
                                this.stats[23] -=this.stats[24];
                                break;
                                
                        }
                        break;
                    case 2:
                        switch(this.step%3){
                            default:
                                break;
                            case 0:
                                this.stats[22] -=this.stats[24] +GameUtil.randomInt(1, 3);;
                                this.stats[23] +=GameUtil.randomInt(1, 3);
                                break;
                            case 1:
                                this.stats[22] -=this.stats[24];
                                this.stats[23] +=this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                break;
                            case 2:
                                this.stats[22] -=this.stats[24];
                                this.stats[23] +=this.stats[24] +this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                break;
                                
                        }
                        break;
                    case 3:
                        switch(this.step%3){
                            default:
                                break;
                            case 0:
                                this.stats[23] +=this.stats[24];
                                this.stats[23] +=GameUtil.randomInt(1, 3);
                                break;
                            case 1:
                                this.stats[22] +=this.stats[24]/2 +GameUtil.randomInt(1, 3);;
                                this.stats[23] +=this.stats[24];
                                break;
                            case 2:
                                this.stats[22] +=this.stats[24]/2 +this.stats[24] +GameUtil.randomInt(1, 3);;
                                this.stats[23] +=this.stats[24];
                                break;
                                
                        }
                        break;
                        
                }
                
                
                
                break;
            default:
                switch(this.facing){
                    default:
                        break;
                    case 0:
                        this.stats[23] +=this.stats[24];
                        break;
                    case 1:
                        this.stats[23] -=this.stats[24];
                        break;
                    case 2:
                        this.stats[22] -=this.stats[24];
                        break;
                    case 3:
                        this.stats[22] +=this.stats[24];
                        break;
                        
                }
                break;
                
        }
        
    }
    /**
     * This defers entirely to the superclass.
     */
    public final boolean isActionDone(){
        return super.isActionDone();
        
        
    }
    /**
     * Dying uses the same state 20 as leaving the screen.
     */
    public final void onDeath(){
        this.setAction((byte)20);
    }
    
}
