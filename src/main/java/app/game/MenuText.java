package app.game;

/**
 * Shared label tables for menus and messages; screens index these arrays by position, so
 * reordering entries changes what each screen shows.
 */
public interface MenuText {
    // Task list labels
    // "现有任务", "已完成任务", "(完成)", "空"
    String[] taskLabels = initTaskLabels();

    // "开|关" boolean toggle
    String[] onOffLabels = initOnOffLabels();

    // Menu labels
    // "继续游戏", "声音:", "游戏帮助", "回主菜单"
    String[] menuLabels = {"继续游戏","声音:","游戏帮助","回主菜单"};

    // Settings labels
    // "设置", "销毁", "取消"
    String[] settingsLabels = initSettingsLabels();

    // Upgrade labels
    String[] upgradeLabels = {"升级","设置","取消"};

    // Unload labels
    String[] unloadLabels = {"卸载","取消"};

    // Equipment slot labels
    String[] equipSlotLabels = {"放入","卸下","取消"};

    // Equipment option labels
    String[] equipOptionLabels = {"装备","销毁","取消"};

    // Unload/Destroy labels
    String[] unloadDestroyLabels = {"卸载","销毁"};

    // Return labels
    String[] returnLabels = {"成功请返回","失败请返回","无法装备"};

    // Confirm labels
    String[] confirmLabels = initConfirmLabels();

    // Main menu labels
    String[] mainMenuLabels = {"开始游戏","继续游戏","音频设置","帮助","关于","退出游戏"};

    // Quality labels
    String[] qualityLabels = {"下品","中品","上品","极品"};

    // Craft result messages
    String[] craftMessages = {
        "类型不匹配", "请放入装备", "装备已满级",
        "材料不匹配", "请放入宝石", "锻造成功",
        "锻造失败", "已到达顶级"
    };

    // Color palette
    int[] colors = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFF00};

    int[] ids = {62, 63, 64};

    // Money messages
    String[] moneyMessages = {
        "金钱不够", "物空间不足", "不可出售",
        "背包空间不足", "金钱上限"
    };

    // Skill messages
    String[] skillMessages = {
        "技能未开启", "不可设置", "已最高级",
        "条件不足", "升级成功"
    };

    /**
     * Only the returned array reaches taskLabels; the local arrays built here are discarded when
     * the method returns.
     */
    static String[] initTaskLabels() {
        String[] categoryLabels = {"人物", "技能", "物品", "装备", "任务", "锻造", "系统"};
        String[] actionLabels = {"返回", "升级", "装备"};
        return new String[]{"现有任务", "已完成任务", "(完成)", "空"};
    }

    /**
     * Index 0 is the "on" label and index 1 the "off" label; the local stat array is not kept.
     */
    static String[] initOnOffLabels() {
        String[] statLabels = {"攻", "防", "暴", "体", "闪", "魔"};
        return new String[]{"开", "关"};
    }

    /**
     * Returns the three settings labels; the shop array built here is not stored anywhere.
     */
    static String[] initSettingsLabels() {
        String[] shopLabels = {"买一个", "买多个", "返回"};
        return new String[]{"设置", "销毁", "取消"};
    }

    /**
     * Returns the confirm labels; the key-name array is local and dropped on return.
     */
    static String[] initConfirmLabels() {
        String[] keyLabels = {"7键", "8键", "*键", "#键"};
        return new String[]{"确认", "返回", "菜单"};
    }
}
