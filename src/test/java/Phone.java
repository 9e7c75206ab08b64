/*
 * Runs the real MIDlet inside MicroEmulator's headless mode and gives the tests a player's
 * controls. start writes a JAD with overridden properties and launches Main. press delivers keys
 * and waits until the game has handled them, and waitUntil polls a condition. field reads private
 * canvas fields by reflection, and screenshot grabs the display image. The static canvas field is
 * replaced on every start, and field always reads from it.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test harness: the real MIDlet in MicroEmulator's headless mode, played by key presses as a player does. */
final class Phone {
    /**
     * press hands these codes unchanged to the emulator's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** the URLs that the game handed to MicroEmulator's platformRequest */
    static final List<String> requests = new ArrayList<String>();
    static GameCanvas canvas;

    static {
        // each test JVM starts as a new phone, with no record stores
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        for (File suite : stores.exists() ? stores.listFiles() : new File[0]) {
            for (File store : suite.listFiles()) {
                store.delete();
            }
        }
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.contains("http://")) {
                requests.add(text.substring(text.indexOf("http://")));
            }
        });
    }

    /**
     * Lets the conditions given to waitUntil throw, such as the reflection calls in field.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** starts Main with the JAD of src/main/jad, each "Name: value" replacing or adding that property */
    static GameCanvas start(String... properties) throws Exception {
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/game.jad"), StandardCharsets.UTF_8)) {
            boolean replaced = false;
            for (String property : properties) {
                // The name is the part up to and including the colon, so GMG-Menu-Mode: Link drops
                // any line starting GMG-Menu-Mode:, and the overrides are then appended at the
                // end.
                replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.append(line).append('\n');
            }
        }
        for (String property : properties) {
            jad.append(property).append('\n');
        }
        // A new temp file in target for each start, so every start reads its own JAD.
        File file = File.createTempFile("game", ".jad", new File("target"));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(jad.toString());
        }
        // Cleared so the wait below sees the MIDlet of this start, not the previous one.
        Main.currentMidlet = null;
        // Record stores are kept as files, the ones the static block deletes, and the display is
        // 130 by 130, the size the screenshot checks use.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "130", "130",
                "--propertiesjad", file.getPath(), "Main"});
        waitUntil("the canvas is shown", () -> Main.currentMidlet != null && Display.getDisplay(Main.currentMidlet).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(Main.currentMidlet).getCurrent();
        return canvas;
    }

    /** waits for the title's "press" text, then presses a key */
    static void passTitle() throws Exception {
        waitUntil("the title", () -> GameCanvas.getLoadProgress(canvas) == 100 && GameCanvas.logoReady);
        press(FIRE);
    }

    /** each key as the emulator delivers it, then waits until the game takes keys again */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            DisplayAccess access = MIDletBridge.getMIDletAccess(Main.currentMidlet).getDisplayAccess();
            access.keyPressed(key);
            access.keyReleased(key);
            // a key that ends the MIDlet leaves no display to wait for
            waitUntil("the key is handled", () -> {
                // callSerially runs its task on the event thread after events already queued, so
                // ran turning true shows the key events were handled; once the MIDlet is gone the
                // check passes directly.
                final boolean[] ran = new boolean[1];
                if (MIDletBridge.getMIDletContext(Main.currentMidlet) != null) {
                    Display.getDisplay(Main.currentMidlet).callSerially(() -> ran[0] = true);
                    Thread.sleep(20);
                }
                return ran[0] || MIDletBridge.getMIDletContext(Main.currentMidlet) == null;
            });
            // Then waits until input is unlocked and no transition runs, or until the game is
            // quitting.
            waitUntil("the screen is painted", () -> GameCanvas.quitRequested || !GameCanvas.inputLocked && !(Boolean) field("transitioning"));
        }
    }

    static void waitUntil(String what, Check check) throws Exception {
        // Polls every 10 ms and fails with an AssertionError naming what after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameCanvas itself; setAccessible opens
        // the private ones.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** what the display shows */
    static BufferedImage screenshot() throws Exception {
        // Reaches the emulator display's private context field to get its component and the image
        // it paints into.
        Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object component = ((org.microemu.EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
        J2SEMutableImage image = (J2SEMutableImage) component.getClass().getMethod("getDisplayImage").invoke(component);
        return (BufferedImage) image.getImage();
    }
}
