/*
 * Plays one story session in method-name order on a shared canvas, so each test continues from the
 * last. a_ checks how the twelve loaded frames were parsed, and b_ plays from Start through a
 * missed and a hit aim to the finish. c_ takes the Arcade entry, and d_ goes back to the main menu
 * and plays the other branch. Progress is checked through the current frame's id, the phase and
 * private fields read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's session: the story from Start to the finish, the Arcade entry, then the other branch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        Phone.passTitle();
        Phone.press(Phone.FIRE);
        // Waits only for the menu field to start opening, not for input to come back.
        Phone.waitUntil("the main menu", () -> (Integer) Phone.field("layoutMode") == 1 && GameCanvas.getAnimHeight(canvas) > 0);
    }

    static ScenarioFrame frame() throws Exception {
        // The frame on show, read from a private field.
        return (ScenarioFrame) Phone.field("currentFrame");
    }

    static ScenarioFrame frame(int id) {
        // A frame by its id, which is its place in the frame list.
        return (ScenarioFrame) GameCanvas.getFrames(canvas).elementAt(id);
    }

    static void fire(int times) throws Exception {
        for (int index = 0; index < times; ++index) {
            Phone.press(Phone.FIRE);
        }
    }

    /** stops the moving marker near the middle or far from it */
    static void stopMarker(boolean inside) throws Exception {
        // Inside waits for the marker to be exactly at 0, outside for it to be at least 8 away on
        // either side; FIRE then stops it there.
        Phone.waitUntil("the marker", () -> inside ? GameCanvas.getDragOffset(canvas) == 0 : Math.abs(GameCanvas.getDragOffset(canvas)) >= 8);
        Phone.press(Phone.FIRE);
    }

    /** from the aiming prompt: across, then up and down */
    static void aim(boolean inside) throws Exception {
        assertEquals(5, GameCanvas.getPhase(canvas));
        Phone.press(Phone.FIRE);
        // With pendingHint at 3, one more FIRE is needed before the marker moves.
        if ((Integer) Phone.field("pendingHint") == 3) {
            Phone.press(Phone.FIRE);
        }
        stopMarker(inside);
        assertEquals(3, GameCanvas.getPhase(canvas));
        stopMarker(inside);
        assertEquals(4, GameCanvas.getPhase(canvas));
        // winning follows whether both stops were made in the middle.
        assertEquals(inside, Phone.field("winning"));
    }

    @Test
    public void a_eachKindsHeaderGivesItsCountsFlagsAndTargets() {
        Vector frames = GameCanvas.getFrames(canvas);
        assertEquals(12, frames.size());
        ScenarioFrame intro = frame(0);
        assertEquals('I', intro.kind);
        assertEquals('a', intro.imageId);
        assertEquals(1, intro.count);
        assertArrayEquals(new int[] {1}, intro.targets);
        // Flags have two entries per option: 2 here, 6 for the gate with 3 options and 8 for the
        // tower with 4.
        assertArrayEquals(new int[] {-1, -1}, intro.flags);
        assertNull(intro.bodies);
        assertEquals(1, intro.labels.length);

        ScenarioFrame gate = frame(4);
        assertEquals(3, gate.count);
        assertArrayEquals(new int[] {0, 0, 0, -1, -1, -1}, gate.flags);
        assertArrayEquals(new int[] {5, 6, 6}, gate.targets);
        assertEquals(3, gate.bodies.length);
        // C: targets[count] is the mask of parts
        assertArrayEquals(new int[] {7, 8, 3}, frame(6).targets);
        // A: two options, then the aiming prompt and the hit text
        ScenarioFrame tower = frame(7);
        assertEquals(4, tower.count);
        assertArrayEquals(new int[] {9, 4, 10, 8, 10}, tower.targets);
        assertArrayEquals(new int[] {1, 1, 1, 1, -1, -1, -1, -1}, tower.flags);
        // J: a text for each state of the frame it follows
        assertEquals(3, frame(10).count);
        assertArrayEquals(new int[] {1, 11, 11, 11}, frame(10).targets);
        assertEquals(2, frame(5).count);
        assertEquals('@', frame(9).imageId);
        // The target 999 is the return to the aiming frame that b_ uses.
        assertArrayEquals(new int[] {999}, frame(9).targets);
        assertEquals('E', frame(11).kind);
    }

    @Test
    public void b_aPlaythroughFromStartMissesThenHitsAndReachesTheFinish() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game", () -> GameCanvas.getScreenState() == 10);
        // Start opens on frame 0.
        assertEquals(0, frame().id);
        // an arrow on a frame with one option is ignored: no hint
        Phone.press(Phone.RIGHT);
        assertEquals(-1, (int) (Integer) Phone.field("pendingHint"));
        // Two presses take most frames on to the next one in this run.
        fire(2);
        assertEquals(1, frame().id);
        fire(2);
        assertEquals(2, frame().id);
        fire(2);
        // Frame 3 is skipped on this branch; d_ reaches it with LEFT.
        assertEquals(4, frame().id);
        // the map option's body is "(-)": fire goes straight on to the V frame, whose text changes each visit
        fire(1);
        assertEquals(5, frame().id);
        assertEquals(0, (int) (Integer) Phone.field("currentOption"));
        fire(2);
        fire(1);
        assertEquals(5, frame().id);
        assertEquals(1, (int) (Integer) Phone.field("currentOption"));
        fire(2);
        assertEquals(4, frame().id);
        // RIGHT picks the gate's other option, which leads to frame 6.
        Phone.press(Phone.RIGHT);
        fire(2);
        assertEquals(6, frame().id);
        fire(2);
        assertEquals(7, frame().id);
        fire(2);
        // After the miss, one press leads to frame 9.
        aim(false);
        fire(1);
        assertEquals(9, frame().id);
        // 999 returns to the aiming frame, at its prompt
        fire(2);
        assertEquals(7, frame().id);
        aim(true);
        // After the hit, three presses lead to the J frame, which shows option 1 on this branch
        // and option 2 after d_'s branch.
        fire(3);
        assertEquals(10, frame().id);
        assertEquals(1, (int) (Integer) Phone.field("currentOption"));
        fire(2);
        assertEquals(11, frame().id);
        fire(1);
        Phone.waitUntil("the finish", () -> GameCanvas.getScreenState() == 89);
    }

    @Test
    public void c_theMenuAfterTheFinishOffersArcadeWhichPlaysTheAimingLevel() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the menu", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked);
        // After the finish the menu opens at index 0, the Arcade entry.
        assertEquals(GameCanvas.getSelectionIndex(canvas), 0);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game", () -> GameCanvas.getScreenState() == 10);
        assertEquals(7, frame().id);
        // Arcade starts straight at the aiming frame, in phase 1.
        assertEquals(1, GameCanvas.getPhase(canvas));
    }

    @Test
    public void d_theRiverChoiceTakesTheOtherBranchAndTheJFrameFollowsIt() throws Exception {
        // SOFT2 during the game opens the pause menu; its last entry returns to a main menu that
        // no longer offers Arcade.
        Phone.press(Phone.SOFT2);
        Phone.waitUntil("the pause menu", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked);
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the last entry", () -> GameCanvas.getSelectionIndex(canvas) == GameCanvas.getTargetIndex(canvas));
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> GameCanvas.getScreenState() == 3 && !GameCanvas.inputLocked && !GameCanvas.arcadeOffered);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game", () -> GameCanvas.getScreenState() == 10);
        fire(2);
        // LEFT on frame 1 picks the option that leads to frame 3.
        Phone.press(Phone.LEFT);
        fire(2);
        assertEquals(3, frame().id);
        fire(2);
        Phone.press(Phone.LEFT);
        fire(2);
        assertEquals(6, frame().id);
        // RIGHT on frame 6 picks the part leading to frame 8, which then goes on to 7.
        Phone.press(Phone.RIGHT);
        fire(2);
        assertEquals(8, frame().id);
        fire(2);
        assertEquals(7, frame().id);
        // On the aiming frame RIGHT takes the other option before the prompt.
        Phone.press(Phone.RIGHT);
        fire(2);
        // the hook unlocks its own part
        assertEquals(8, (int) (Integer) Phone.field("unlockedMask"));
        aim(true);
        fire(3);
        assertEquals(10, frame().id);
        assertEquals(2, (int) (Integer) Phone.field("currentOption"));
    }
}
