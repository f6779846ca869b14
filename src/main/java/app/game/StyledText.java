/*
 * Splits a string with bracketed tags into plain text plus one style id per character, then draws
 * it one character at a time, changing colour only where the id changes. A tag is recognised when
 * it contains one of ScriptManager.tagNames and is interned through ScriptManager. Raw text
 * between style ids 7 and 8 is saved in tags. drawRange passes its start index so that a partial
 * draw keeps the colours of the full text.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StyledText implements FontHolder {

    public String text = "";
    public String[] tags;
    public int style = 0;
    public int tagCounter;
    public int[] charStyles;

    public StyledText(String s) {
        this(s, 0, false);
    }

    public StyledText(String s, int textStyle, boolean param) {
        text = "";
        int[] charTags = new int[s.length()];
        int currentTag = -1;
        int charIndex = 0;
        int tagStart = -1;
        Vector tagList = new Vector();
        tagCounter = 0;
        
        int i = 0;
        while (i < s.length()) {
            int open = s.indexOf("[", i);
            // The closing bracket is looked for after the opening one; a stray ']' before it stays text.
            int close = s.indexOf("]", open);
            // With no complete tag left, the rest of the string is appended as plain text and
            // parsing ends.
            if (open == -1 || close == -1) {
                text = text + s.substring(i, s.length());
                for (int j = 0; j < s.length() - i; j++) {
                    // Under a "head=" style only the first character of each run keeps the id and
                    // the others get -1; for "[h]abc" that gives h, -1, -1.
                    charTags[charIndex++] = isHeadTag(currentTag) && (!isHeadTag(currentTag) || j != 0) ? -1 : currentTag;
                }
                break;
            }
            
            // The tag itself never reaches text, only its style id.
            int tagId = parseTag(s.substring(open + 1, close));
            text = text + s.substring(i, open);
            for (int j = 0; j < open - i; j++) {
                charTags[charIndex++] = isHeadTag(currentTag) && (!isHeadTag(currentTag) || j != 0) ? -1 : currentTag;
            }
            if (tagId != -1) {
                // Id 7 marks where a span begins, and an id 8 that follows while 7 is current
                // saves the raw source text in between, brackets included.
                if (tagId == 7) tagStart = close + 1;
                if (tagId == 8 && currentTag == 7) {
                    tagList.addElement(s.substring(tagStart, open));
                }
                currentTag = tagId;
            }
            // An unknown tag is dropped as well and leaves the style unchanged.
            i = close + 1;
        }
        
        if (tagList.size() > 0) {
            tags = new String[tagList.size()];
            for (i = 0; i < tagList.size(); i++) {
                tags[i] = (String) tagList.elementAt(i);
            }
        }
        // charTags was sized to the whole source, which is at least as long as the stripped text,
        // so only the first text.length() entries are copied.
        charStyles = new int[text.length()];
        System.arraycopy(charTags, 0, charStyles, 0, text.length());
        tagCounter = 0;
        style = textStyle;
    }

    private static boolean isHeadTag(int tagId) {
        if (tagId == -1) return false;
        return ScriptManager.tagPool[tagId].startsWith("head=");
    }

    /**
     * The first name found anywhere in the tag text wins; for name 7 the counter is appended, so
     * repeats become "x0", "x1" and intern as separate tags.
     */
    private int parseTag(String tagText) {
        for (int i = 0; i < ScriptManager.tagNames.length; i++) {
            if (tagText.indexOf(ScriptManager.tagNames[i]) != -1) {
                if (i == 7) {
                    tagText = tagText + tagCounter;
                    tagCounter++;
                }
                return ScriptManager.internTag(tagText);
            }
        }
        return -1;
    }

    public final int length() {
        return text.length();
    }

    private void drawChars(BitmapFont font, Graphics g, String s, int offset, int x, int y, int anchor) {
        int cx = x;
        switch (anchor) {
            case 0:
            case 20:
                cx = x;
                break;
            case 17:
            case 18:
                // For anchors 17 and 18 the start moves left by half the string width in g's font,
                // plus 5.
                cx = x - g.getFont().stringWidth(s) / 2 + 5;
                break;
        }
        int drawX = cx;
        for (int i = 0; i < s.length(); i++) {
            if (i == 0) {
                if (font != null) {
                    // Colour is applied at the first character and after that only where the style
                    // id differs from the one before.
                    ScriptManager.applyColor(charStyles[i + offset], font);
                } else {
                    ScriptManager.setTagColor(charStyles[i + offset], g);
                }
            } else if (charStyles[i + offset] != charStyles[i + offset - 1]) {
                if (font != null) {
                    ScriptManager.applyColor(charStyles[i + offset], font);
                } else {
                    ScriptManager.setTagColor(charStyles[i + offset], g);
                }
            }
            drawString(g, s.substring(i, i + 1), drawX, y, anchor);
            if (font == null) {
                // Advances by the width of the character just drawn, measured with the default
                // font or with the BitmapFont.
                drawX += FontHolder.defaultFont.stringWidth(s.substring(i, i + 1));
            } else {
                drawX += font.measureChars(s.substring(i, i + 1).toCharArray());
            }
        }
    }

    public final void draw(BitmapFont font, Graphics g, int x, int y, int anchor) {
        drawChars(font, g, text, 0, x, y, anchor);
    }

    public final void drawRange(BitmapFont font, Graphics g, int startIdx, int endIdx, int x, int y, int anchor) {
        drawChars(font, g, text.substring(startIdx, endIdx), startIdx, x, y, anchor);
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Anchor 0 is replaced by TOP | LEFT before drawing.
        if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
        MainCanvas.textFont.drawText(g, s, x, y, anchor);
    }
}
