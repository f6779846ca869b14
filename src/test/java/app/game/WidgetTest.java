/*
 * Checks how GameCore.addText splits popup text into StyledText lines with the [tag] markup taken
 * out. It also checks that a ListBox without a corner image paints without printing to System.err.
 * Fixture.reset clears what each test built.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 23: the popup text's [tag] markup and the list box. */
public class WidgetTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void reset() throws Exception {
        Fixture.reset();
    }

    /** The popup's lines (addText wraps at 11 characters of 14 px). */
    private static String[] popup(String s) throws Exception {
        GameCore game = Fixture.game(new int[0], 0, 0);
        game.addText(s, 0);
        // addText queues its lines as one StyledText array, which is the last element of
        // pendingEvents.
        StyledText[] lines = (StyledText[]) game.pendingEvents.lastElement();
        String[] texts = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            texts[i] = lines[i].text;
        return texts;
    }

    @Test
    public void popupKeepsTheCharacterAfterTheLastTagAndAOneCharacterLine() throws Exception {
        assertEquals("ab", popup("a[c=1]b")[0]);
        // Twelve characters with a wrap at 11 leave exactly one, 乙, on the second line.
        String[] lines = popup("一二三四五六七八九十甲乙");
        assertEquals("乙", lines[1]);
    }

    @Test
    public void popupKeepsAClosingBracketBeforeTheFirstTagAsText() throws Exception {
        // A ] with no [ before it is plain text; only the [c=1] tag is removed.
        assertEquals("x]yz", popup("x]y[c=1]z")[0]);
    }

    @Test
    public void listBoxWithoutCornerImagePaintsWithoutError() {
        ListBox box = new ListBox();
        box.items = new String[] {"A", "B"};
        box.width = 100;
        box.height = 60;
        box.clipWidth = 240;
        box.clipHeight = 320;
        box.visibleCount = 2;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer and restored in finally, so any error that paint
        // prints shows up as a non-empty log.
        System.setErr(new PrintStream(log));
        try {
            box.paint(Image.createImage(240, 320).getGraphics());
        } finally {
            System.setErr(err);
        }
        assertEquals("", log.toString());
    }
}
