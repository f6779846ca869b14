package app.game;

/**
 * Sprite-sheet name for each scene object type (the type id read from LEVEL_<n>.scene, 0..85).
 * ObjectList loads one sheet per type through ResourceCache.getSheet; "" means the type has no
 * sheet. Type 0 is the player's stand-in in scenes and uses the player's sheet, and type 70 is the
 * camera track of a scene, which is never drawn.
 */
public final class SpriteData {
    /**
     * Indexed by type id, so order is the mapping: 86 entries for ids 0..85, entry n is "npc<n>"
     * except 0 and the blank 70.
     */
    public static final String[] names = {
        "master", "npc1", "npc2", "npc3", "npc4", "npc5", "npc6", "npc7", "npc8", "npc9",
        "npc10", "npc11", "npc12", "npc13", "npc14", "npc15", "npc16", "npc17", "npc18", "npc19",
        "npc20", "npc21", "npc22", "npc23", "npc24", "npc25", "npc26", "npc27", "npc28", "npc29",
        "npc30", "npc31", "npc32", "npc33", "npc34", "npc35", "npc36", "npc37", "npc38", "npc39",
        "npc40", "npc41", "npc42", "npc43", "npc44", "npc45", "npc46", "npc47", "npc48", "npc49",
        "npc50", "npc51", "npc52", "npc53", "npc54", "npc55", "npc56", "npc57", "npc58", "npc59",
        "npc60", "npc61", "npc62", "npc63", "npc64", "npc65", "npc66", "npc67", "npc68", "npc69",
        "", "npc71", "npc72", "npc73", "npc74", "npc75", "npc76", "npc77", "npc78", "npc79",
        "npc80", "npc81", "npc82", "npc83", "npc84", "npc85",
    };
}
