/*
 * Hazard sprites that act on the player by overlap. Each tick, onTick tests the draw rectangle
 * against the player's hit rectangle and acts by mode: mode 10 starts or stops damage over time,
 * modes 6 and 12 push the player, and other modes deal the damage in stats[13] once. The
 * constructors place the effect, put it in action 2 with facing 3 and fill stats[13] from the
 * mode.
 */
package app.game;

public final class GameEffect extends Mover {
    private GameEffect(String name, int typeId, int speed, GameCore world) {
        super(name, typeId, speed, world);
    }

    public GameEffect(String name, int typeId, int speed, GameCore world, int routeIndex, int x, int y, int mode) {
        this(name, typeId, speed, world);
        setPosition(x, y);
        this.routeIndex = routeIndex;
        setState(2, 3);
        this.mode = mode;
        if (this.mode == 6 || this.mode == 7) {
            stats[13] = 1;
        }
        // Overwrites the value set just above, so the damage stored in slot 13 always comes from
        // modeDamage indexed by mode; the mode must be a valid index into that table.
        stats[13] = modeDamage[this.mode];
    }

    public GameEffect(String name, int typeId, int speed, GameCore world, int routeIndex, int x, int y, int mode, int extra) {
        this(name, typeId, speed, world, routeIndex, x, y, mode);
        // The extra argument is the step for mode 7 and a new facing for modes 10 and 11; other
        // modes ignore it.
        if (this.mode != 7) {
            if (this.mode == 11 || mode == 10) {
                setState(2, extra);
            }
        } else {
            step = extra;
        }
    }

    public final void onTick() {
        if (getDrawRect() == null) {
            return;
        }
        if (mode == 10) {
            if (getDrawRect().intersects(stage.player.getHitRect()) && active) {
                stage.player.startDot(50);
                return;
            } else {
                stage.player.stopDot();
            }
        }
        if (mode == 12 || mode == 6) {
            if (getDrawRect().intersects(stage.player.getHitRect()) && active) {
                stage.player.moveInDirection();
                active = true;
            }
        } else if (getDrawRect().intersects(stage.player.getHitRect()) && active) {
            stage.player.takeDamage(stats[13]);
            active = false;
        }
    }
}
