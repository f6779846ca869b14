/*
 * Caches animation sheets and images by name in parallel fixed arrays, with sheetCount and
 * imageCount giving the next free slot. A lookup scans the name array. On a miss the resource is
 * loaded through ResourceLoader and appended only when the load returns non-null, so failed names
 * are retried on each request. clearCache swaps in fresh empty arrays and resets both counters.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class ResourceCache
{
  public static Animation[] sheets = new Animation[100];
  public static Image[] images = new Image[50];
  public static String[] sheetNames = new String[100];
  public static String[] imageNames = new String[50];

  public static int sheetCount = 0;
  public static int imageCount = 0;

  private static int findSheet(String name)
  {
    // Empty slots hold null, and equals(null) is false, so they never match; a null name throws.
    for (int i = 0; i < sheetNames.length; i++) {
      if (name.equals(sheetNames[i]))
        return i;
    }
    return -1;
  }

  private static int findImage(String name)
  {
    for (int i = 0; i < imageNames.length; i++) {
      if (name.equals(imageNames[i]))
        return i;
    }
    return -1;
  }

  public static void clearCache()
  {
    // Fresh arrays are assigned, so objects already handed out stay usable by whoever holds them.
    sheets = null;
    sheetNames = null;
    sheets = new Animation[100];
    sheetNames = new String[100];
    images = new Image[50];
    imageNames = new String[50];
    sheetCount = 0;
    imageCount = 0;
  }

  // Tries the .mua, .dam and .ajo variants of the resource in turn.
  public static Animation loadSheet(String name)
  {
    // Null or empty names return null without touching ResourceLoader.
    if ((name == null) || (name.equals(""))) {
      return null;
    }
    byte[] muaData = ResourceLoader.getInstance().loadBytes(name + ".mua");
    Animation sheet = null;
    try {
      if (muaData != null) {
        // The mua and ajo formats are built with false as the last argument, and dam with true.
        sheet = new Animation(muaData, 0, -1, false);
        GameUtil.log(name + ":mua已创建");
      } else {
        byte[] damData = ResourceLoader.getInstance().loadBytes(name + ".dam");
        try {
          if (damData != null) {
            sheet = new Animation(damData, 0, -1, true);
            GameUtil.log(name + ":dam已创建");
          } else {
            byte[] ajoData = ResourceLoader.getInstance()
              .loadBytes(name + ".ajo");
            try {
              if (ajoData != null) {
                sheet = new Animation(ajoData, 0, -1, false);
                GameUtil.log(name + ":ajo已创建");
              } else {
                GameUtil.log(name + ":创建出错");
                sheet = null;
              }
            } catch (Exception ajoError) {
              GameUtil.log(name + ":创建ajo出错    " + ajoError.toString());
              sheet = null;
            }
          }
        } catch (Exception damError) {
          GameUtil.log(name + ":创建dam出错    " + damError.toString());
          sheet = null;
        }
      }
    } catch (Exception muaError) {
      GameUtil.log(name + ":创建mua出错");
      sheet = null;
    }

    return sheet;
  }

  public static Animation getSheet(String name)
  {
    // Strips from the first dot, so "hero.mua" is cached and loaded as "hero".
    if (name.indexOf(".") != -1) {
      name = name.substring(0, name.indexOf("."));
    }
    int i;
    if ((i = findSheet(name)) != -1) {
      return sheets[i];
    }
    Animation sheet = loadSheet(name);
    if (sheet != null) {
      // The cache is fixed at 100 sheets and 50 images; the counters are not bounded here.
      sheets[sheetCount] = sheet;
      sheetNames[sheetCount] = name;
      sheetCount += 1;
    }
    return sheet;
  }

  private static Image loadImageFile(String name) {
    Image image = null;
    // No extension stripping here: the name is passed through as given, and the log line is
    // written even if loading returned null.
    image = ResourceLoader.getInstance().loadImage(name);
    GameUtil.log(name + ".png 已创建");
    return image;
  }

  public static Image getImage(String name) {
    try {
      int i;
      if ((i = findImage(name)) != -1) {
        return images[i];
      }
      Image image = null;
      if ((image = loadImageFile(name)) != null) {
        images[imageCount] = image;
        imageNames[imageCount] = name;
        imageCount += 1;
      }
      return image;
    } catch (Exception e) {
      GameUtil.log("载入图片:" + name + ":出错");
    }return null;
  }
}
