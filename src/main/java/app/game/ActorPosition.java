package app.game;

/** A plain x/y pair; GameCore keeps one per scene object, ObjectList reads it. */
public final class ActorPosition {

    public int x, y;

    /**
     * Both coordinates start at 0 until the owner assigns them.
     */
    public ActorPosition() {
    }
}
