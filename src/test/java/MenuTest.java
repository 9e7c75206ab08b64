/*
 * Plays one session through the menus in method-name order, so each test starts where the previous
 * one left the shared canvas. In turn it answers the music question yes, turns the carousel,
 * changes sound and volume in the options, exits, and starts again to check the saved settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session in the menus: the carousel, the options, Exit, and the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared across tests; d_ replaces it with the canvas of the new start.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        Phone.passTitle();
        // music on, the answer the question opens on at the first start
        assertEquals(1, GameCanvas.getSelectionIndex(canvas));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> (Integer) Phone.field("layoutMode") == 1 && !GameCanvas.inputLocked);
    }

    static int[] shownEntry() throws Exception {
        // The selection can run outside the title array, so wrapIndex brings it into range; the
        // result is the entry's text codes, compared with the menu's text fields.
        int[][] titles = (int[][]) Phone.field("carouselTitles");
        return titles[GameCanvas.wrapIndex(GameCanvas.getSelectionIndex(canvas), titles.length)];
    }

    @Test
    public void a_aCarouselTurnLandsOnTheNextEntry() throws Exception {
        Phone.press(Phone.RIGHT);
        // The key only sets the target; the selection moves when the scroll completes, so just
        // after the press it is still 0.
        assertEquals(0, GameCanvas.getSelectionIndex(canvas));
        Phone.waitUntil("the turn", () -> GameCanvas.getSelectionIndex(canvas) == GameCanvas.getTargetIndex(canvas));
        assertEquals(1, GameCanvas.getSelectionIndex(canvas));
        // scrollX is reset to 0 at the end of each completed step.
        assertEquals(0, GameCanvas.getScrollX(canvas));
        assertEquals(Phone.field("optionsText"), shownEntry());
    }

    @Test
    public void b_theSoundOptionStopsAndStartsTheMusicAndTheVolumeChanges() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the options", () -> GameCanvas.getScreenState() == 6 && !GameCanvas.inputLocked);
        // Music was answered on at the start, so the player is created and started.
        Phone.waitUntil("the music", () -> GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == Player.STARTED);
        Phone.press(Phone.UP, Phone.RIGHT);
        Phone.waitUntil("the music stops", () -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the music starts", () -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        // After LEFT turned the sound back on, these keys move to the volume row and raise it to
        // 4. The next keys lower it and turn the sound off, the values d_ reads back.
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, GameCanvas.volumeLevel);
        Phone.press(Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertEquals(false, GameCanvas.musicEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitUntil("the menu", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked);
        assertEquals(Phone.field("optionsText"), shownEntry());
    }

    @Test
    public void c_exitEndsTheMIDletAndSavesTheSettings() throws Exception {
        MIDlet midlet = Main.currentMidlet;
        Phone.press(Phone.LEFT, Phone.LEFT);
        Phone.waitUntil("the turn", () -> GameCanvas.getSelectionIndex(canvas) == GameCanvas.getTargetIndex(canvas));
        assertEquals(Phone.field("exitText"), shownEntry());
        // FIRE on Exit runs action 99, which stops the music before destroyApp; the MIDlet context
        // then goes away.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the end", () -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
        assertNotEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
    }

    @Test
    public void d_theNextStartReadsTheSettingsBack() throws Exception {
        // as a new run would have them
        GameCanvas.volumeLevel = GameCanvas.maxVolume / 2;
        GameCanvas.musicEnabled = true;
        GameCanvas.musicPlayer = null;
        // Statics keep their values within this JVM; quitRequested left set from c_ would end the
        // new start's screen loops at once.
        GameCanvas.quitRequested = false;
        canvas = Phone.start();
        Phone.passTitle();
        // 3 and false are what b_ left, read back from the record store.
        assertEquals(3, GameCanvas.volumeLevel);
        assertEquals(false, GameCanvas.musicEnabled);
        // the music question opens on the saved answer
        assertEquals(0, GameCanvas.getSelectionIndex(canvas));
        // With music off no player is created.
        assertNull(GameCanvas.musicPlayer);
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        // After the save the Settings store holds a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
