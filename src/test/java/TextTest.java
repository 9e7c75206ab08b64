import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the test starting with "zA" run last, since it removes a key from the shared
 * texts and leaves the error screen up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {
    static GameCanvas canvas;
    static TextLoader loader;
    static VectorFont body;
    static int space;
    static int lineBreak;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        Phone.waitUntil("the texts", () -> GameCanvas.getLoadProgress(canvas) == 100);
        loader = (TextLoader) Phone.field("textLoader");
        body = (VectorFont) Phone.field("bodyFont");
        space = (Integer) Phone.field("spaceCode");
        lineBreak = (Integer) Phone.field("breakCode");
    }

    @Test
    public void encodePacksFourCodesToAnIntFirstInTheLowestByte() throws Exception {
        // In the Java literal, backslash is the break code and star the bold code.
        int[] codes = loader.encode(" \\*");
        assertEquals(1, codes.length);
        assertEquals(space, codes[0] & 255);
        assertEquals(lineBreak, codes[0] >> 8 & 255);
        assertEquals(Phone.field("boldCode"), codes[0] >> 16 & 255);
        // Three codes fill only three bytes, so the top byte stays zero.
        assertEquals(0, codes[0] >>> 24);
        assertTrue(space != lineBreak && space != 0 && lineBreak != 0);

        int[] story = loader.encode("Story");
        // Five codes need two ints, and the second holds only the 'y'.
        assertEquals(2, story.length);
        assertEquals(loader.encode("y")[0], story[1]);
        assertEquals(loader.encode("S")[0] | loader.encode("t")[0] << 8 | loader.encode("o")[0] << 16 | loader.encode("r")[0] << 24, story[0]);
        // a character outside the charset is left out
        assertArrayEquals(loader.encode("ab"), loader.encode("a\u00e9b"));
    }

    @Test
    public void wrapBreaksAtSpacesToFitTheWidthAndAtEveryBreakCode() throws Exception {
        int width = body.textWidth(loader.encode("one two"));
        int[][] lines = body.wrap(loader.encode("one two three"), width, space, lineBreak);
        assertEquals(2, lines.length);
        assertArrayEquals(loader.encode("one two"), lines[0]);
        assertArrayEquals(loader.encode("three"), lines[1]);

        // The doubled backslash gives two break codes in a row, which yields an empty middle line.
        lines = body.wrap(loader.encode("one\\\\two three"), 130, space, lineBreak);
        assertEquals(3, lines.length);
        assertArrayEquals(loader.encode("one"), lines[0]);
        assertEquals(0, lines[1].length);
        assertArrayEquals(loader.encode("two three"), lines[2]);

        // a word wider than the line stands alone
        lines = body.wrap(loader.encode("a unbreakable b"), 10, space, lineBreak);
        assertEquals(3, lines.length);
        assertArrayEquals(loader.encode("unbreakable"), lines[1]);
    }

    @Test
    public void loadStringsReadsEachFileToItsEndAndClosesIt() throws Exception {
        // Counts this process's open descriptors on Linux; thirty leaked files would raise it by
        // at least thirty.
        int open = new File("/proc/self/fd").list().length;
        for (int index = 0; index < 30; ++index) {
            assertEquals(canvas.texts, canvas.loadStrings());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 30);
    }

    @Test
    public void theBoldMarkerStartsAHeadingThatSkipCodesLeavesOut() throws Exception {
        int[][] help = (int[][]) Phone.field("helpLines");
        assertEquals(Phone.field("boldCode"), help[0][0] & 255);
        // Skipping one code drops the leading bold marker.
        assertArrayEquals(loader.encode("How to play"), VectorFont.skipCodes(help[0], 1));
        assertTrue(help[1][0] != help[0][0]);
    }

    @Test
    public void zAMissingKeyShowsTheErrorScreenOnSeveralLines() throws Exception {
        canvas.texts.remove("MENU_ICONS_WIDTH");
        canvas.loadMenuTexts();
        assertEquals(99, GameCanvas.getScreenState());
        canvas.repaint();
        Thread.sleep(300);
        // black text on white, in two bands of rows
        BufferedImage screen = Phone.screenshot();
        int bands = 0;
        boolean inBand = false;
        for (int y = 0; y < 130; ++y) {
            boolean dark = false;
            for (int x = 0; x < 130; ++x) {
                // The mask ignores alpha, so only pure black counts as dark.
                dark |= (screen.getRGB(x, y) & 0xffffff) == 0;
            }
            // A band is counted where a dark row follows a light one.
            bands += dark && !inBand ? 1 : 0;
            inBand = dark;
        }
        assertEquals(2, bands);
    }
}
