package app.game;

/**
 * The skill book and the global bonus tables. One instance (GameCore.skillBook, made in
 * restoreSavedItems) holds the skill levels, which are saved with the game; the statics hold the
 * tables and the bonuses bought over SMS.
 */
public final class Constants {
    // 技能个数（技能页 3x3+1 格）与最高等级
    private static final int SKILL_COUNT = 10;
    /**
     * Each row of skillDescriptions has MAX_LEVEL + 1 entries, one for level 0 and one per level,
     * so 6 entries with the value 5.
     */
    private static final int MAX_LEVEL = 5;

    public static String[] skillNames = {
            "技能一", "技能二", "技能三", "技能四", "技能五",
            "技能六", "技能七", "技能八", "技能九", "技能十"
    };
    /**
     * One row per skill, one entry per level 0..MAX_LEVEL; the skills tab shows the entry of the
     * current level.
     */
    public static String[][] skillDescriptions = buildDescriptions();
    // 未使用的技能点，短信购买加 5 点
    public static int skillPoints = 0;
    // A skill can be set on a hotkey only when collected and not locked.
    public static boolean[] collected = {true, true, true, true, true, true, true, true, true, true};
    public static boolean[] locked = {false, false, false, false, false, false, false, false, false, false};
    // 全局属性加成：攻击、防御、魔法、速度
    public static int[] bonusStats = {0, 0, 0, 0};
    // Index 8 is the bonus per charge level.
    public static int[] growthRates = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    // Skill damage values of the flying effects (Mover modes take entries 0, 3, 5 and 6).
    public static int[] skillDamage = {100, 100, 100, 100, 100, 100, 100};
    // Percentages; entry 2 scales the dash damage.
    public static int[] ratios = {100, 100, 100};
    // The player action each skill starts: 36 one flying effect, 37 five in a plus, 38 the dash,
    // 39 the marking strike, 40 the charge (a second cast ends it with 41).
    public static int[] skillActions = {36, 37, 38, 39, 40, 36, 37, 38, 39, 37};
    // MP (stats[2]) each skill costs; a cast without it starts nothing.
    public static int[] skillCosts = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    // Low-HP auto skills 7, 9 and 10.
    public static boolean[] unlocked = new boolean[11];
    public static boolean unlockedFlagA = true;
    public static boolean unlockedFlagB = true;
    public static int levelCount = 0;
    // restoreHpMp refills this percentage of HP and MP.
    public static int restorePercent = 100;
    // Saved and loaded with each slot; values are written and read in full.
    public static byte version = 0;
    public static int[] values = new int[0];

    /**
     * Saved as bytes with the game, so each level must stay below 128.
     */
    public byte[] skillLevels = new byte[SKILL_COUNT];
    // true once the skill has reached the top level
    public boolean[] maxed = new boolean[SKILL_COUNT];

    // cast starts the skills on the player of this game
    private final GameCore stage;

    /**
     * The game must be given here, because cast reaches the player through it.
     */
    public Constants(GameCore game) {
        this.stage = game;
    }

    private static String[][] buildDescriptions() {
        String[][] rows = new String[SKILL_COUNT][MAX_LEVEL + 1];
        for (int i = 0; i < SKILL_COUNT; i++) {
            rows[i][0] = "尚未升级";
            for (int lv = 1; lv <= MAX_LEVEL; lv++) {
                rows[i][lv] = "效果随等级提升";
            }
        }
        return rows;
    }

    /**
     * 技能升级：花一点技能点把技能升一级。没有技能点或已到最高级时返回 false。
     */
    public final boolean upgrade(int skill) {
        // skill must be 0 to 9, since skillLevels and maxed have SKILL_COUNT entries. skillPoints
        // is static, so every instance draws from the same pool.
        if (skillPoints <= 0 || this.skillLevels[skill] >= MAX_LEVEL) {
            return false;
        }
        --skillPoints;
        ++this.skillLevels[skill];
        // This is recomputed from the new level on every upgrade, so reaching level 5 marks the
        // skill as maxed.
        this.maxed[skill] = this.skillLevels[skill] >= MAX_LEVEL;
        return true;
    }

    /**
     * Fires a skill from a hotkey or an auto skill: pays its MP and starts its action on the
     * player. Casting the charge while it runs ends it (action 41) at no cost.
     */
    public final void cast(int skill) {
        PlayerActor player = this.stage.player;
        // This check comes before the MP check, so ending the charge works even with no MP left.
        if (skillActions[skill] == 40 && player.chargeState == 1) {
            player.setAction((byte) 41);
        } else if (player.stats[2] >= skillCosts[skill]) {
            player.stats[2] -= skillCosts[skill];
            player.setAction((byte) skillActions[skill]);
        }
    }

    /**
     * Called after equipping or unequipping; the tables need no update.
     */
    public final void refresh() {
    }
}
