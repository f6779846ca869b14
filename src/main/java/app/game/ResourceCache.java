package app.game;

import javax.microedition.lcdui.Image;

public final class ResourceCache
{
  public static Animation[] scripts = new Animation[100];
  public static Image[] images = new Image[50];
  public static String[] scriptNames = new String[100];
  public static String[] imageNames = new String[50];

  public static int scriptCount = 0;
  public static int imageCount = 0;

  private static int findScript(String name)
  {
    for (int i = 0; i < scriptNames.length; i++) {
      if (name.equals(scriptNames[i]))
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
    scripts = null;
    scriptNames = null;
    scripts = new Animation[100];
    scriptNames = new String[100];
    images = new Image[50];
    imageNames = new String[50];
    scriptCount = 0;
    imageCount = 0;
  }

  // Tries the .mua, .dam and .ajo variants of the resource in turn.
  public static Animation loadScript(String name)
  {
    if ((name == null) || (name.equals(""))) {
      return null;
    }
    // First found wins: .mua, then .dam (loaded with the true flag), then .ajo; a parse failure
    // returns null and tries no later format.
    byte[] muaData = ResourceLoader.getInstance().loadBytes(name + ".mua");
    Animation script = null;
    try {
      if (muaData != null) {
        script = new Animation(muaData, 0, -1, false);
        GameUtil.log(name + ":mua已创建");
      } else {
        byte[] damData = ResourceLoader.getInstance().loadBytes(name + ".dam");
        try {
          if (damData != null) {
            script = new Animation(damData, 0, -1, true);
            GameUtil.log(name + ":dam已创建");
          } else {
            byte[] ajoData = ResourceLoader.getInstance()
              .loadBytes(name + ".ajo");
            try {
              if (ajoData != null) {
                script = new Animation(ajoData, 0, -1, false);
                GameUtil.log(name + ":ajo已创建");
              } else {
                GameUtil.log(name + ":创建出错");
                script = null;
              }
            } catch (Exception ajoError) {
              GameUtil.log(name + ":创建ajo出错    " + ajoError.toString());
              script = null;
            }
          }
        } catch (Exception damError) {
          GameUtil.log(name + ":创建dam出错    " + damError.toString());
          script = null;
        }
      }
    } catch (Exception muaError) {
      GameUtil.log(name + ":创建mua出错");
      script = null;
    }

    return script;
  }

  public static Animation getScript(String name)
  {
    // The extension is stripped, so "a.mua" and "a" share one cache entry.
    if (name.indexOf(".") != -1) {
      name = name.substring(0, name.indexOf("."));
    }
    int i;
    if ((i = findScript(name)) != -1) {
      return scripts[i];
    }
    Animation script = loadScript(name);
    if (script != null) {
      // The cache is fixed at 100 scripts and 50 images; the counters are not bounded here.
      scripts[scriptCount] = script;
      scriptNames[scriptCount] = name;
      scriptCount += 1;
    }
    return script;
  }

  private static Image loadImageFile(String name) {
    Image image = null;
    image = ResourceLoader.getInstance().loadImage(name);
    GameUtil.log(name + ".png 已创建");
    return image;
  }

  /**
   * Any load failure is logged and returns null; a null image is not cached, so it is retried next
   * time.
   */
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
