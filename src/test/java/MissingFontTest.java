/*
 * Moves the compiled body font aside, starts the game, and checks that the failed load ends on
 * screen 99 with a message drawn. The font is moved back in finally, before the screenshot is
 * checked, so later tests find it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/** The game started with its body font taken off the classpath. */
public class MissingFontTest {
    @Test
    public void aFontThatFailsToLoadShowsTheErrorScreen() throws Exception {
        File font = new File("target/classes/ls_10.font");
        File hidden = new File("target/classes/ls_10.font.hidden");
        // renameTo returning false fails the test before anything starts.
        assertTrue(font.renameTo(hidden));
        try {
            GameCanvas canvas = Phone.start();
            assertEquals(99, GameCanvas.getScreenState());
            Phone.waitUntil("the logo", () -> Phone.field("logoImage") != null);
            canvas.repaint();
            Thread.sleep(300);
        } finally {
            assertTrue(hidden.renameTo(font));
        }
        // black text on white
        BufferedImage screen = Phone.screenshot();
        int black = 0;
        for (int x = 0; x < 130; ++x) {
            for (int y = 0; y < 130; ++y) {
                black += (screen.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
            }
        }
        // The bottom-left pixel shows the white background.
        assertEquals(0xffffff, screen.getRGB(0, 129) & 0xffffff);
        assertTrue("the message is drawn", black > 20);
    }
}
