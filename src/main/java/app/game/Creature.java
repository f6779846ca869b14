/*
 * Models an item stack of kind 6, with a template id in type, a count, six base stats, six
 * attribute percentages and three affixes. Each constructor calls assignAttributeSlot to set state
 * from the template id. Only the actor constructor also reads description and imageY from
 * ScriptManager. rollSpecialEffects drives the random rolls: randomizeGrowth scales baseStats and
 * sets quality, then attributePercents and one affix may be set. describeAttributes turns the
 * percents and quality into a label. rollSpecialEffects reads stage.player, which the copy
 * constructor sets from its core argument.
 */
package app.game;

public final class Creature extends Actor
{
  public int price = 0;
  public int equipSlot = 0;
  public int stackCount = 1;
  public int roll = 0;
  /**
   * rerollBaseStats and the per-entry loops of boostRandomStat skip index 0; only randomizeGrowth
   * and boostRandomStat's all-zero case touch it.
   */
  public short[] baseStats = new short[6];
  public short[] attributePercents = new short[6];
  public short[] extraStats;
  public String name;
  public String description;
  public int imageY;
  public int dropTier = 0;
  public int tier;
  public byte quality = 0;
  public byte extraCount = 0;
  public short[] affixes = new short[3];

  /**
   * kind is set after copyFrom, and type comes from extraData[0]; stackCount is forced to 1
   * whatever the source held.
   */
  public Creature(Actor source) {
    copyFrom(source);
    kind = 6;
    this.type = extraData[0];
    stackCount = 1;
    copyTemplate(this.type);
    assignAttributeSlot(this.type);
  }

  private void copyTemplate(int id) {
    description = ScriptManager.getItem(id).description;
    imageY = ScriptManager.getItem(id).imageY;
  }

  /**
   * Unlike the actor constructor, this one skips copyTemplate, so description stays null and
   * imageY stays 0 here.
   */
  public Creature(int id, int count)
  {
    type = id;
    stackCount = count;
    assignAttributeSlot(type);

  }

  public Creature(int id)
  {
    type = id;

    assignAttributeSlot(type);

  }

  /**
   * Copies a stack with a new count; baseStats, attributePercents and affixes are copied per
   * element, but extraStats is the same array.
   */
  public Creature(Creature source, int count, GameCore core)
  {
    stackCount = count;
    type = source.type;
    tier = source.tier;
    name = source.name;
    description = source.description;
    imageY = source.imageY;
    price = source.price;
    quality = source.quality;
    equipSlot = source.equipSlot;
    extraCount = source.extraCount;
    assignAttributeSlot(type);
    for (int i = 0; i < baseStats.length; i++) baseStats[i] = source.baseStats[i];
    for (int i = 0; i < attributePercents.length; i++) attributePercents[i] = source.attributePercents[i];
    for (int i = 0; i < 3; i++) affixes[i] = source.affixes[i];
    extraStats = source.extraStats;
    // rollSpecialEffects reads stage.player.bonusLuck, so a copy made here can roll effects.
    stage = core;
  }

  public final void refresh()
  {
  }

  /**
   * Maps template id to state (the item icon); ids 52, 69, 71-73, 76-78 and any unlisted id leave
   * state unchanged.
   */
  private void assignAttributeSlot(int id)
  {
    switch (id)
    {
    case 0:
    case 1:
    case 2:
      state = 22;
      break;
    case 4:
    case 5:
    case 3:
      state = 23;
      break;
    case 6:
    case 7:
      state = 24;
      break;
    case 8:
    case 9:
    case 10:
      state = 28;
      break;
    case 11:
    case 12:
    case 13:
      state = 29;
      break;
    case 14:
    case 15:
      state = 30;
      break;
    case 16:
    case 17:
    case 18:
      state = 34;
      break;
    case 19:
    case 20:
    case 21:
      state = 35;
      break;
    case 22:
    case 23:
      state = 36;
      break;
    case 24:
    case 25:
    case 26:
      state = 25;
      break;
    case 27:
    case 28:
    case 29:
      state = 26;
      break;
    case 30:
    case 31:
      state = 27;
      break;
    case 32:
    case 33:
    case 34:
      state = 31;
      break;
    case 35:
    case 36:
    case 37:
      state = 32;
      break;
    case 38:
    case 39:
      state = 33;
      break;
    case 40:
      state = 4;
      break;
    case 41:
      state = 5;
      break;
    case 42:
    case 43:
      state = 6;
      break;
    case 44:
      state = 8;
      break;
    case 45:
      state = 8;
      break;
    case 46:
    case 47:
      state = 9;
      break;
    case 48:
      state = 10;
      break;
    case 49:
      state = 11;
      break;
    case 50:
    case 51:
      state = 12;
      break;
    case 53:
      state = 20;
      break;
    case 54:
      state = 18;
      break;
    case 55:
      state = 19;
      break;
    case 56:
      state = 21;
      break;
    case 57:
    case 58:
      state = 3;
      break;
    case 59:
    case 60:
      state = 0;
      break;
    case 61:
      state = 13;
      break;
    case 62:
    case 63:
    case 64:
      state = 1;
      break;
    case 65:
    case 66:
      state = 17;
      break;
    case 67:
      state = 14;
      break;
    case 68:
    case 70:
      state = 2;
      break;
    case 74:
      state = 15;
      break;
    case 75:
      state = 16;
      break;
    case 69:
    case 71:
    case 72:
    case 73:
    case 76:
    case 77:
    case 78:
    case 52:
    default:
      return;
    // Case order does not matter in a switch; 79 shares state 1 with 62 to 64.
    case 79:
      state = 1;
    }
  }

  public static Creature[] appendCreature(Creature[] creatures, Creature creature)
  {
    // Returns a new array one longer with creature last; the input array is not changed, and a
    // null array throws.
    Creature[] result = new Creature[creatures.length + 1];

    for (int i = 0; i < creatures.length; i++) {
      result[i] = creatures[i];
    }
    result[creatures.length] = creature;
    return result;
  }

  public final void randomizeGrowth()
  {
    // Example: a base stat of 47 gives j = 4. Roll 1-5 makes it 32 plus 0..4, roll 6-10 makes it
    // 36 plus 0..4, roll 11-15 keeps 47, and roll 16-20 adds 0..4. Stats below 10 give j = 0 and
    // never change.
    roll = GameUtil.randomInt(1, 20);
    int i;
    if (roll <= 5) {
      for (i = 0; i < 6; i++) {
        int j = baseStats[i] / 10;
        if (j != 0) baseStats[i] = (short)(j * 8 + GameUtil.randomInt(0, j));
      }
      quality = 0;
    } else if (roll <= 10) {
      for (i = 0; i < 6; i++) {
        int j = baseStats[i] / 10;
        if (j != 0) baseStats[i] = (short)(j * 9 + GameUtil.randomInt(0, j));
      }
      quality = 1;
    } else if (roll <= 15) {
      quality = 2;
    } else if (roll <= 20)
    {
      for (i = 0; i < 6; i++) {
        int j = baseStats[i] / 10;
        if (j != 0) baseStats[i] = (short)(baseStats[i] + GameUtil.randomInt(0, j));
      }
      quality = 3;
    }
  }

  /**
   * Example: percents {5,0,0,0,3,0} with tier 1 and quality 2 give the label for index 0 and "5%
   * ", then the label for index 4 and "3% ", then '|' and qualityLabels[2]. Only labels 0 and 1
   * carry a trailing space.
   */
  public final String describeAttributes()
  {
    String str = "";
    for (int i = 0; i < 6; i++) {
      if (attributePercents[i] != 0) {
        switch (i)
        {
        case 0:
          str = str + "攻 ";
          break;
        case 1:
          str = str + "防 ";
          break;
        case 2:
          str = str + "闪";
          break;
        case 3:
          str = str + "体";
          break;
        case 4:
          str = str + "爆";
          break;
        case 5:
          str = str + "魔";
        }str = str + attributePercents[i] + "% ";
      }
    }
    if (tier <= 2)
    {
      // quality indexes qualityLabels; randomizeGrowth sets it only to 0 through 3.
      str = str + '|' + MenuText.qualityLabels[quality];
    }
    return str;
  }

  public final void rerollBaseStats()
  {
    // Starts at 1, so baseStats[0] keeps its value, and zero entries stay zero.
    for (int i = 1; i < baseStats.length; i++)
      if (baseStats[i] != 0)
        baseStats[i] = (short)GameUtil.randomInt(2, 10);
  }

  public final void boostRandomStat()
  {
    // Set to 1 only when the scan of entries 1 to 5 reaches the last index, meaning all five are
    // zero; a nonzero entry ends the scan early. Example: {12,0,0,0,0,0} takes the all-zero path,
    // where any index 0 to 5, including 0, gains 1 to 3.
    int allZero = 0;
    for (int j = 1; (j < baseStats.length) && 
      (baseStats[j] == 0); j++)
    {
      if (j == baseStats.length - 1) {
        allZero = 1;
      }
    }
    if (allZero != 0) {
      int j = GameUtil.randomInt(0, baseStats.length - 1);
      baseStats[j] =  (short)(baseStats[j] + GameUtil.randomInt(1, 3));
      return;
    }
    // Otherwise each nonzero entry from index 1 up gains 0 to 3.
    for (int j = 1; j < baseStats.length; j++) {
      if (baseStats[j] != 0) {
         baseStats[j] = (short)(baseStats[j] + GameUtil.randomInt(0, 3));
      }
    }
  }

  public final void rollSpecialEffects()
  {
    // Items above tier 2 get no rolls at all.
    if (tier <= 2) {
      randomizeGrowth();

      roll = GameUtil.randomInt(1, 100);
      // Luck lowers the threshold: with bonusLuck 10, a roll of 70 or more adds attributes.
      if (roll >= 80 - stage.player.bonusLuck) {
        int count = GameUtil.randomInt(1, 4);
        // With count 1 the loops below do nothing, but extraCount is still 1.
        extraCount = (byte)count;
        int[] slots = new int[count];
        slots[0] = (short) GameUtil.randomInt(2, 10);
        // Draw attribute slots for entries 1..count-1 until each differs from the earlier ones.
        for (int j = 1; j < count;) {
          int unique = 1;
          slots[j] = GameUtil.randomInt(0, 5);
          for (int l = j - 1; l > 0; l--) {
            if (slots[j] == slots[l]) {
              unique = 0;
              break;
            }
          }
          if (unique != 0) j++;
        }
        // Example: count 3 gives two distinct indices in slots[1] and slots[2], and each of those
        // attributes gets 2 to 10 percent.
        for (int j = 1; j < count; j++) {
          attributePercents[slots[j]] =  (short)GameUtil.randomInt(2, 10);
        }
      }
      roll = GameUtil.randomInt(1, 100);
      // 10% chance to set one affix: 6 for affixes 0 and 1, 3 for affix 2.
      if (roll >= 90) {
        int affix = GameUtil.randomInt(0, 2);
        switch (affix) {
        case 0:
          affixes[affix] =  6;
          break;
        case 1:
          affixes[affix] =  6;
          break;
        case 2:
          affixes[affix] =  3;
        }
      }
    }
  }
}
