package app.game;

/**
 * A type-25 actor with a 20x20 box, built by copying the fields of another actor.
 */
public final class Trigger2 extends Actor {
    public Trigger2(Actor actor) {
        this.copyFrom(actor);
        this.type = 25;
        this.boxW = 20;
        this.boxH = 20;
    }

    public final void trigger() {
        // This only moves the game from state 0 to state 3, so triggering it again has no effect.
        if (this.game.state == 0) {
            this.game.setState(3);
        }

    }
}
