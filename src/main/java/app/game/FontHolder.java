/*
 * Interface constants hold shared fonts, and their initialisers run in textual order when the
 * interface is first initialised, calling Font.getFont for several system sizes and styles.
 * defaultFont and secondaryFont are both plain small system fonts, and fontsLoaded is always true.
 */
package app.game;

import javax.microedition.lcdui.Font;

public interface FontHolder
{
  static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static final Font secondaryFont = createSecondaryFont();
  static final boolean fontsLoaded = loadFonts();


  /**
   * Each getFont call is made at interface initialisation; only the last result is kept, and it
   * equals defaultFont.
   */
  static Font createSecondaryFont()
  {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Requests medium and large plain fonts and three underlined sizes, discards them, and returns
   * true so that fontsLoaded can hold the call.
   */
  static boolean loadFonts()
  {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
    return true;
  }
}
