package app.game;

/**
 * Lookup tables indexed by map number.
 */
public interface MapData {
    // Per-map value pairs
    int[][] mapSizes = {
        {488, 865},
        {1200, 342},
        {117, 209},
        {107, 227},
        {120, 240},
        {844, 612},
        {123, 4304},
        {130, 230},
        {650, 500},
        {246, 297},
        {200, 300},
        {108, 232},
        {114, 223},
        {124, 233},
        {127, 228},
        {120, 232},
        {65, 258},
        {240, 722},
        {150, 1100},
        {224, 700},
        {370, 328},
        {123, 1214},
        {236, 400},
        {236, 400},
        {120, 535},
        {114, 1066},
        {372, 400},
        {280, 598},
        {300, 260},
        {300, 260},
        {300, 260},
        {300, 260},
        {300, 260},
    };

    // Map names for display
    String[] mapNames = {
        "城堡管理员办公室",
        "脆脆罗城",
        "脆脆罗城郊外",
        "悠久之路",
        "查己村外",
        "查己村",
        "查己村村长家",
        "查己村村民家",
        "圣山",
        "莫奇郡郊外",
        "莫奇城",
        "莫奇大酒店",
        "莫奇山",
        "边境之地",
        "晨曦关",
        "晨曦关研究所",
        "第一人造人主控室",
        "莫碎空间",
    };

    /**
     * One entry per level, indexed like mapNames by the level index n of LEVEL_<n>.scene. GameCore
     * sizes its per-level tables by levels.length.
     */
    String[] levels = mapNames;

    /**
     * Each row holds four ids; the three rows are identical.
     */
    int[][] mapSpawnIds = {
        {25, 16, 17, 18},
        {25, 16, 17, 18},
        {25, 16, 17, 18},
    };
}
