package app.game;

/**
 * A non-interactive actor copied from another and given kind 15.
 */
public final class StageFrame extends Actor {
    public StageFrame(Actor source) {
        copyFrom(source);
        this.kind = 15;
    }

    public final boolean isBlocking() {
        return false;
    }
}
