package app.game;

/**
 * A non-interactive actor copied from another and given a fixed height of 15.
 */
public final class StageFrame extends Actor {
    public StageFrame(Actor source) {
        copyFrom(source);
        this.height = 15;
    }

    public final boolean canInteract() {
        return false;
    }
}
