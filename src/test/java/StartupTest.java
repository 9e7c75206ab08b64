/*
 * Starts the game with the default JAD and follows the loading from the logo to the title. It
 * checks by screenshot that the press text is drawn, then presses FIRE and waits for the music
 * question to open fully.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartupTest {
    @Test
    public void theLoadingReachesThePressTitleAndAKeyLeadsToTheMusicQuestion() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.waitUntil("the logo", () -> GameCanvas.getScreenState() == 1 && Phone.field("logoImage") != null);
        Phone.waitUntil("the title", () -> GameCanvas.getLoadProgress(canvas) == 100 && GameCanvas.logoReady);
        // Forces a fresh paint and gives it time before the screenshot.
        canvas.repaint();
        Thread.sleep(200);
        // the outlined "press" text: white and black pixels on the row across the middle of the title
        BufferedImage screen = Phone.screenshot();
        int white = 0;
        for (int x = 0; x < 130; ++x) {
            for (int y = 60; y < 70; ++y) {
                white += (screen.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue("the press text is drawn", white > 20);

        Phone.press(Phone.FIRE);
        Phone.waitUntil("the music question", () -> GameCanvas.getScreenState() == 3 && GameCanvas.getAnimHeight(canvas) == GameCanvas.getMenuFieldHeight());
        // The music question offers two entries.
        assertEquals(2, GameCanvas.getMenuItems(canvas).length);
    }
}
