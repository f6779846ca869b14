package app.game;

/**
 * Node holding either an id alone or a speaker, a portrait and text items; fields left unset by a
 * constructor stay 0 or null.
 */
public final class MapNode {
    public short id;
    public int speakerIndex;
    public int portraitFrame;
    public StyledText[] items;
    public MapNode[] children;

    /**
     * speakerIndex and portraitFrame stay 0 and items and children stay null.
     */
    public MapNode(short id) {
        this.id = 0;
        this.speakerIndex = 0;
        this.portraitFrame = 0;
        this.id = id;
    }

    /**
     * The id stays 0 for nodes built this way.
     */
    public MapNode(int speakerIndex, int portraitFrame, StyledText[] items) {
        this.id = 0;
        this.speakerIndex = 0;
        this.portraitFrame = 0;
        this.speakerIndex = speakerIndex;
        this.portraitFrame = portraitFrame;
        this.items = items;
    }
}
