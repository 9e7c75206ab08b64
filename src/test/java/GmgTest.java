/*
 * Drives the more-games feature through key presses on the emulated phone. Each test starts the
 * MIDlet with its own JAD properties through Phone.start, then watches screen states, carousel
 * indexes and the URLs the game hands to the platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** More games, set up from the JAD; each test starts the MIDlet with its own JAD. */
public class GmgTest {
    @Before
    public void forget() {
        // Phone.requests is static, so without clearing, a request from an earlier test could
        // satisfy a later wait.
        Phone.requests.clear();
    }

    /**
     * Answers the music question with FIRE and waits for the main menu layout. It then turns the
     * carousel two entries left and waits for the turn to finish.
     */
    static GameCanvas toMainMenu(String... properties) throws Exception {
        GameCanvas canvas = Phone.start(properties);
        Phone.passTitle();
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> (Integer) Phone.field("layoutMode") == 1 && !GameCanvas.inputLocked);
        // More games stands before Exit, the last entry
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitUntil("the turn", () -> GameCanvas.getSelectionIndex(canvas) == GameCanvas.getTargetIndex(canvas));
        return canvas;
    }

    @Test
    public void moreGamesPagesThroughTheItemsAndRequestsTheShownOnesUrl() throws Exception {
        GameCanvas canvas = toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitUntil("more games", () -> GameCanvas.getScreenState() == 12 && !GameCanvas.inputLocked);
        // With two items, RIGHT from item 0 goes to 1, and a second RIGHT wraps back to 0.
        assertEquals(2, GameCanvas.getItemUrls(canvas).length);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.getItemIndex(canvas));
        // SOFT2 requests the URL of the item shown, here the second.
        Phone.press(Phone.SOFT2);
        Phone.waitUntil("the request", () -> Phone.requests.contains("http://localhost/games/2"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.getItemIndex(canvas));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the menu", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked);
        // animateGmg lets the images go once the state leaves 12, so this waits for that thread.
        Phone.waitUntil("the images let go", () -> GameCanvas.getGmgImages(canvas) == null);
    }

    @Test
    public void moreGamesAtStartupLeadOnToTheMusicQuestion() throws Exception {
        GameCanvas canvas = Phone.start("GMG-Show-At-Startup: true");
        Phone.passTitle();
        // No key answers a music question here: more games come first, and the question follows.
        Phone.waitUntil("more games", () -> GameCanvas.getScreenState() == 12 && !GameCanvas.inputLocked);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the music question", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked);
        // layoutMode 3 is the music question's layout, against 1 for the main menu.
        assertEquals(3, (int) (Integer) Phone.field("layoutMode"));
    }

    @Test
    public void linkModeRequestsTheLinkUrl() throws Exception {
        toMainMenu("GMG-Menu-Mode: Link");
        // In Link mode FIRE on More games only sends a request; the state stays 3.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the request", () -> Phone.requests.contains("http://localhost/games"));
        assertEquals(3, GameCanvas.getScreenState());
    }

    @Test
    public void aWrongModeOrLinkShowsItsError() throws Exception {
        // Each wrong value stops the start on screen 99 with a message naming its property; the
        // second start uses a link value the game rejects.
        Phone.start("GMG-Menu-Mode: Slideshow");
        Phone.waitUntil("the error", () -> GameCanvas.getScreenState() == 99);
        assertTrue(((String) Phone.field("errorMessage")).startsWith("GMG-Menu-Mode error."));

        Phone.start("GMG-Menu-Mode: Link", "GMG-Link-URL: localhost/games");
        Phone.waitUntil("the error", () -> GameCanvas.getScreenState() == 99);
        assertTrue(((String) Phone.field("errorMessage")).startsWith("GMG-Link-URL error."));
    }
}
