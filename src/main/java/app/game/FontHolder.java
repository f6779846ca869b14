package app.game;

import javax.microedition.lcdui.Font;

public interface FontHolder
{
  /**
   * Static fields run at interface initialisation, so every font below is created on first use of
   * FontHolder.
   */
  static final Font defaultFont = Font.getFont(0, 0, 8);
  static final Font secondaryFont = createSecondaryFont();
  static final boolean fontsLoaded = loadFonts();


  static Font createSecondaryFont()
  {
    Font.getFont(0, 0, 0);
    Font.getFont(0, 0, 16);
    Font.getFont(0, 1, 8);
    Font.getFont(0, 1, 0);
    Font.getFont(0, 1, 16);
    return Font.getFont(0, 0, 8);
  }

  static boolean loadFonts()
  {
    Font.getFont(0, 0, 0);
    Font.getFont(0, 0, 16);
    Font.getFont(0, 4, 8);
    Font.getFont(0, 4, 0);
    Font.getFont(0, 4, 16);
    return true;
  }
}
