package app.game;

/** A plain x/y pair; GameCore keeps one per scene object, ObjectList reads it. */
public final class Animation2 {

    public int x, y;

    public Animation2() {
    }
}
