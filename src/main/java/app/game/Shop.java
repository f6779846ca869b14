package app.game;

/**
 * A shop read from script.js: its id and the ids of the items it sells (ScriptManager.getItem keys).
 */
public final class Shop {
    public byte id;
    /**
     * The constructor leaves this null until it is assigned.
     */
    public short[] itemIds;

    public Shop(byte id) {
        this.id = id;
    }
}
