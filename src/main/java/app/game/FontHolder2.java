package app.game;

import javax.microedition.lcdui.Font;

public interface FontHolder2 {
    Font smallFont = Font.getFont(0, 0, 8);
    Font boldFont = createBoldFont();
    boolean ready = initFlags();

    /**
     * Each getFont call is made at interface initialisation; only the last result is kept, and it
     * equals smallFont.
     */
    static Font createBoldFont() {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        Font.getFont(0, 1, 8);
        Font.getFont(0, 1, 0);
        Font.getFont(0, 1, 16);
        return Font.getFont(0, 0, 8);
    }

    /**
     * Runs alongside the font fields at initialisation and always yields true.
     */
    static boolean initFlags() {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        Font.getFont(0, 4, 8);
        Font.getFont(0, 4, 0);
        Font.getFont(0, 4, 16);
        return true;
    }
}
