package app.game;

/**
 * A kind-25 actor with a 20x20 box, built by copying the fields of another actor.
 */
public final class SavePoint extends Actor {
    public SavePoint(Actor actor) {
        // Copies first, so the kind and box size set below replace the copied values.
        this.copyFrom(actor);
        this.kind = 25;
        this.spriteWidth = 20;
        this.spriteHeight = 20;
    }

    public final void trigger() {
        // This only moves the game from state 0 to state 3, so triggering it again has no effect.
        if (this.stage.state == 0) {
            this.stage.setState(3);
        }

    }
}
