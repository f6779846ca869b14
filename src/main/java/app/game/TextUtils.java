package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static text and data helpers: lowercase hex parsing, substring replacement, line wrapping for
 * plain and styled text, splitting by character or by pixel width, big-endian ints in byte arrays,
 * random numbers, byte-array streams and Bresenham line points. The wrap methods treat every
 * character as MainCanvas.textFont.lineHeight wide and pass their Font and BitmapFont arguments
 * along without reading them. splitByWidth instead sums the font's real character widths.
 */
public final class TextUtils implements FontHolder { //文本工具
    /**
     * One shared generator, created when the class loads, backs randomBelow and randomRange.
     */
    private static Random random = new Random();

    /**
     * Function:解析小写十六进制字符串
     */
    public static int parseHex(String str) {
        // Walks from the last character, weighting each digit by 16 to the power of its distance
        // from the end. Example: "1f" gives 15 × 1 + 1 × 16 = 31. Characters other than 0-9 and
        // a-f go through ch - '0', so 'A' counts as 17.
        int value = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            char ch = str.charAt(i);
            int digit;
            switch (ch) {
                case 'a':
                    digit = 10;
                    break;
                case 'b':
                    digit = 11;
                    break;
                case 'c':
                    digit = 12;
                    break;
                case 'd':
                    digit = 13;
                    break;
                case 'e':
                    digit = 14;
                    break;
                case 'f':
                    digit = 15;
                    break;
                default:
                    digit = ch - '0';
                    break;
            }
            value = value + digit * pow(16, str.length() - i - 1);
        }
        return value;
    }

    // 整数幂
    private static int pow(int base, int exp) {
        // Multiplies base by itself exp times; an exp of 0 gives 1.
        if (exp == 0) {
            return 1;
        }
        int result = base;
        for (int i = 0; i < exp - 1; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Function: 替换全部
     */
    public static String replaceText(String str, String from, String to) {
        // The search resumes after the inserted text, so a replacement that contains from is not
        // matched again. Example: ("aa", "a", "ab") gives "abab".
        int start = 0;
        while (true) {
            int index = str.indexOf(from, start);
            if (index == -1) {
                return str;
            }
            str = new StringBuffer().append(str.substring(0, index)).append(to).append(str.substring(index + from.length()))
                    .toString();
            start = index + to.length();
        }
    }

    /**
     * Function:按宽度将字符串拆分为多行
     */
    private static Vector wrapText(String str, BitmapFont bfont, Font font, int len) {
        // A line closes before the character that would push the count past len. Example: spacing
        // 12 and len 30 give lines of two characters. The tail is always added, so an empty string
        // yields one empty line.
        Vector vector = new Vector(0, 1);
        int lineStart = 0;
        int lineWidth = 0;
        for (int i = 0; i < str.length(); i++) {
            if (lineWidth + getSpacing() > len) {
                vector.addElement(str.substring(lineStart, i));
                lineWidth = getSpacing();
                lineStart = i;
            } else {
                lineWidth += getSpacing();
            }
        }
        vector.addElement(str.substring(lineStart, str.length()));
        return vector;
    }

    private static Vector wrapTextSimple(String str, Font font, int len) {
        return wrapText(str, null, font, len);
    }

    public static String[] wrapLines(String str, Font font, int len) {
        Vector vector = wrapTextSimple(str, font, len);
        // Copies the wrapped lines from the Vector into an array of the same length.
        String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    private static boolean isLetter(char ch) {
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
            return true;
        }
        return false;
    }

    /**
     * Reads MainCanvas.textFont, the font body text is drawn with, when
     * wrapping runs.
     */
    private static int getSpacing() {
        return MainCanvas.textFont.lineHeight;
    }

    /**
     * Measures like wrapText, but avoids breaking inside an English word. It tracks where a run of
     * letters (with apostrophes and hyphens) begins, and on overflow inside such a run it breaks
     * before it. Each line gets the slice of richText.charStyles that starts at its first
     * character. Any exception returns null.
     */
    private static Vector wrapRichText(BitmapFont bfont, StyledText richText, Font font, int len, int textStyle) {
        try {
            Vector vector = new Vector(0, 1);
            String strTemp = richText.text;
            int lineStart = 0;
            int lineWidth = 0;
            int wordStart = 0;
            boolean inWord = false; //英文单词
            for (int i = 0; i < strTemp.length(); i++) {
                // Word detection skips the last character because it looks ahead to i + 1.
                if (i < strTemp.length() - 1) {
                    char ch = strTemp.charAt(i);
                    // With i == 0, inWord is still false, so charAt(i - 1) is not reached.
                    if (inWord && isLetter(strTemp.charAt(i - 1))) {
                        // A word ends at the first character that is not a letter, apostrophe or
                        // hyphen.
                        if ((!isLetter(ch)) && ch != '\'' && ch != '-') {
                            inWord = false;
                        }
                    }
                    if (!inWord) { //如果检测到英文单词起始
                        if ((!isLetter(ch)) && ch != '\'' && ch != '-' && isLetter(strTemp.charAt(i + 1))) {
                            // wordStart is the separator just before the word, so a rewrap starts the
                            // next line at that separator.
                            wordStart = i;
                            inWord = true;
                        }
                    }
                }
                if (lineWidth + getSpacing() > len) {
                    if (inWord) {
                        // Rewinds i to the word start; the loop then continues from wordStart + 1 on
                        // the next line.
                        i = wordStart;
                    }
                    StyledText line = new StyledText(strTemp.substring(lineStart, i), textStyle, false);
                    // The copy holds one more style than the line has characters; if lineStart + i -
                    // lineStart + 1 exceeds charStyles, the catch returns null.
                    line.charStyles = new int[i - lineStart + 1];
                    System.arraycopy(richText.charStyles, lineStart, line.charStyles, 0, i - lineStart + 1);
                    vector.addElement(line);
                    // The new line already holds character i, so its width starts at one spacing.
                    lineWidth = getSpacing();
                    lineStart = i;
                    // Clearing inWord keeps the same word from being rewound to again on the next
                    // overflow.
                    inWord = false;
                } else {
                    lineWidth += getSpacing();
                }
            }
            // The last line uses the one-argument constructor rather than textStyle, and its
            // charStyles exactly covers its characters.
            StyledText lastLine = new StyledText(strTemp.substring(lineStart, strTemp.length()));
            lastLine.charStyles = new int[strTemp.length() - lineStart];
            System.arraycopy(richText.charStyles, lineStart, lastLine.charStyles, 0, strTemp.length() - lineStart);
            vector.addElement(lastLine);
            return vector;
        } catch (Exception e) {
            System.out.println("修剪错误:" + e.toString());
            return null;
        }
    }

    public static StyledText[] wrapRichLines(BitmapFont bfont, StyledText richText, Font font, int len, int textStyle) {
        Vector vector = wrapRichText(bfont, richText, font, len, textStyle);
        // A null from wrapRichText is passed on to the caller as null.
        if (vector != null) {
            StyledText[] lines = new StyledText[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (StyledText) vector.elementAt(i);
            }
            return lines;
        } else return null;
    }

    public static StyledText[] wrapRich(StyledText str, Font font, int len, int textStyle) {
        return wrapRichLines(null, str, font, len, textStyle);
    }

    public static String[] split(String s, char c) {
        // 将字符串拆分并放在字符串数组
        int lastIndex = 0;
        int index;
        Vector v = new Vector();

        // Every separator ends a field, so n separators give n + 1 parts and adjacent separators
        // give empty strings: "a,,b" on ',' gives {"a", "", "b"}.
        while ((index = s.indexOf(c, lastIndex)) != -1) {
            v.addElement(s.substring(lastIndex, index));
            lastIndex = index + 1;
        }
        // 将剩余的组加到 Vector
        v.addElement(s.substring(lastIndex));
        // 生成字符串数组
        String[] parts = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            parts[i] = (String) v.elementAt(i);
        }
        return parts;
    }

    // 读取字节 4位
    public static int readInt(byte[] data, int index) {
        // Big-endian: the first byte is the most significant. The masks drop the sign extension of
        // each byte, so {0, 0, 1, 0xFF} gives 511.
        return ((data[index + 0] << 24) & 0xff000000) +
                ((data[index + 1] << 16) & 0x00ff0000) +
                ((data[index + 2] << 8) & 0x0000ff00) +
                ((data[index + 3]) & 0x000000ff);
    }

    // 写入字节 4位
    public static void writeInt(byte[] data, int index, int value) {
        // Inverse of readInt, high byte first. Casting to byte keeps only the low 8 bits, so the
        // sign-extending shift on the top byte does not matter.
        data[index] = (byte) ((value & 0xff000000) >> 24);
        data[index + 1] = (byte) ((value & 0x00ff0000) >> 16);
        data[index + 2] = (byte) ((value & 0x0000ff00) >> 8);
        data[index + 3] = (byte) ((value & 0x000000ff));
    }

    public static int randomBelow(int bound) {
        // >>> 1 drops the sign bit so the remainder is never negative. bound must be positive; zero
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    public static int randomRange(int x, int y) {
        // Both ends are included: (3, 5) calls randomBelow(3) and returns 3, 4 or 5. y must be at
        // least x.
        return randomBelow(y - x + 1) + x;
    }

    private static InputStream toStream(byte[] bytes) {
        try {
            return new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DataInputStream toDataStream(byte[] bytes) {
        // Gives a reader of big-endian values over the byte array.
        return new DataInputStream(toStream(bytes));
    }

    /**
     * Function:创建一条线 <BR>
     * Description:创建一条线的功能 <BR>
     *
     * @param x0-source x坐标   x1-终点 x坐标
     *          y0-source y坐标   y1-终点 y坐标
     * @return 点坐标表
     */
    public static short[][] bresenhamLine(int x0, int y0, int x1, int y1) {
        // Returns one point per step along the major axis, max(|dx|, |dy|) + 1 points, from
        // (x0,y0) to (x1,y1) inclusive. Example: (0,0) to (4,2) gives (0,0), (1,0), (2,1), (3,1),
        // (4,2). Equal endpoints give a single point.
        short[][] points;
        int ystep, dx, dy, temp;
        boolean swapped = false;
        int x, y, f, half;
        dx = x1 - x0;
        dy = y1 - y0;

        // The axis with the larger change drives the loop, so every step advances it by exactly
        // one.
        if (Math.abs(dy) < Math.abs(dx)) { // |斜率| <1
            if (dx < 0) { // x0>x1
                // Swapping makes the loop always run in the positive direction. The points are
                // then written from the back, so the array still begins at the caller's start
                // point.
                swapped = true;
                temp = x0;
                x0 = x1;
                x1 = temp;
                temp = y0;
                y0 = y1;
                y1 = temp;
                dx = -dx;
                dy = -dy;
            }
            // x0 <x1
            ystep = dy < 0 ? -1 : 1;
            dy *= ystep; // 取斜率绝对值
            x = x0;
            y = y0;
            // The error must pass half a step before the minor coordinate moves, which rounds it
            // to the nearest pixel.
            half = dx >> 1; // 判断阈值
            f = 0; // 累计误差
            // The loop fills dx slots; the one slot it skips is filled after the loop.
            points = new short[dx + 1][2];
            for (int i = 0; i < dx; i++) {
                if (swapped) {
                    points[dx - i][0] = (short) x;
                    points[dx - i][1] = (short) y;
                } else {
                    points[i][0] = (short) x;
                    points[i][1] = (short) y;
                }
                x++;
                f += dy;
                if (f > half) {
                    f -= dx;
                    y += ystep;
                }
            }
        } else { // |斜率| >= 1
            if (dy < 0) { // y0 >y1
                swapped = true;
                temp = x0;
                x0 = x1;
                x1 = temp;
                temp = y0;
                y0 = y1;
                y1 = temp;
                dx = -dx;
                dy = -dy;
            }
            // y0 < y1
            ystep = dx < 0 ? -1 : 1;
            dx *= ystep; // 取斜率绝对值
            x = x0;
            y = y0;
            half = dy >> 1; // 判断阈值
            f = 0; // 累计误差
            points = new short[dy + 1][2];
            for (int i = 0; i < dy; i++) {
                if (swapped) {
                    points[dy - i][0] = (short) x;
                    points[dy - i][1] = (short) y;
                } else {
                    points[i][0] = (short) x;
                    points[i][1] = (short) y;
                }
                y++;
                f += dx;
                if (f > half) {
                    f -= dy;
                    x += ystep;
                }
            }
        }

        if (swapped) {
            // After a swap, x1 and y1 hold the caller's start point, which belongs in slot 0;
            // otherwise the end point goes in the last slot.
            points[0][0] = (short) x1;
            points[0][1] = (short) y1;
        } else {
            points[points.length - 1][0] = (short) x1;
            points[points.length - 1][1] = (short) y1;
        }
        return points;
    }

    /**
     * Function: 批量替换
     */
    public static final String replaceAllText(String s, String from, String to) {
        // Each search runs on the text after the previous match, so inserted text is never
        // searched again. An empty s or an empty from is returned unchanged. Example: ("a-b-c",
        // "-", "+") gives "a+b+c".
        if (s.length() == 0) {
            return s;
        }

        int index;
        String temp = s;

        if (from.length() == 0) {
            return s;
        }

        StringBuffer buffer = new StringBuffer();

        while ((index = temp.indexOf(from)) != -1) {
            if (index != 0) {
                // index - from.length() + from.length() equals index, so this appends the text
                // before the match followed by to.
                buffer.append(temp.substring(0, index - from.length() + from.length()) + to);
            } else {
                buffer.append(to);
            }
            temp = temp.substring(index + from.length());
        }
        buffer.append(temp);
        return buffer.toString();
    }

    /**
     * Function: 按宽度拆分
     */
    public static String[] splitByWidth(String s, int width) {
        // The first pass only counts lines to size the array, and the second pass fills it using
        // the same rules. A '|' or '\n' ends a line and is dropped. When the running pixel width
        // reaches width, the character that reached it starts the next line (i-- measures it
        // again). Example: width 20 with 8-pixel characters splits "abc" into "ab" and "c".
        int count = 0;
        int cwidth = 0;
        String t;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|' || s.charAt(i) == '\n') {
                count++;
                cwidth = 0;
            } else {
                cwidth += MainCanvas.textFont.charWidth(s.charAt(i));
                if (cwidth >= width) {
                    count++;
                    cwidth = 0;
                    i--;
                }
            }
        }
        count++;
        String[] lines = new String[count];
        count = 0;
        int last = 0;
        cwidth = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|' || s.charAt(i) == '\n') {
                t = s.substring(last, i);
                lines[count] = t;
                count++;
                cwidth = 0;
                last = i + 1;
            } else {
                cwidth += MainCanvas.textFont.charWidth(s.charAt(i));
                if (cwidth >= width) {
                    t = s.substring(last, i);
                    lines[count] = t;
                    count++;
                    cwidth = 0;
                    last = i;
                    i--;
                }
            }
        }
        // The last slot gets the text after the final break, which is empty when s ends with a
        // separator.
        lines[lines.length - 1] = s.substring(last);
        return lines;
    }

}
