package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import tortevik.TorteVikMidlet;

/**
 * The MIDlet in headless MicroEmulator, started once per test JVM with the
 * built JAD, and the keys a player presses, given to its canvas.
 */
final class Phone {
    /**
     * The soft-key codes are the ones GameCanvas.applyKey turns into select and back.
     */
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;
    /** The modes the game went through while starting, in order. */
    static final List<Integer> startModes = new ArrayList<Integer>();

    /** Starts the game with the JAD's URL pointing at {@code url} (null keeps it) and answers the sound question with yes. */
    static void start(String url) throws Exception {
        // Only the first call in a JVM starts the MIDlet; later calls return at once, whatever
        // their url.
        if (canvas != null) {
            return;
        }
        String jad = new String(Files.readAllBytes(Paths.get("target/tortevik.jad")), StandardCharsets.UTF_8);
        if (url != null) {
            // Multiline mode lets ^ and $ match the single URL line of the JAD.
            jad = jad.replaceAll("(?m)^URL: .*$", "URL: " + url);
        }
        File file = File.createTempFile("tortevik", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // Loading the MIDlet with the system class loader lets the tests read and set the same
        // static fields that the game uses.
        Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--propertiesjad", file.getPath(), "tortevik.TorteVikMidlet" });
        // A single 20 s deadline covers both showing the canvas and reaching the sound question.
        long end = System.currentTimeMillis() + 20000;
        while (TorteVikMidlet.display == null || TorteVikMidlet.display.getCurrent() == null) {
            assertTrue("the MIDlet shows its canvas", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        canvas = (GameCanvas) TorteVikMidlet.display.getCurrent();
        while (GameEngine.currentMode != 2 && System.currentTimeMillis() < end) {
            // Each mode is recorded once, in the order they come, up to the sound question (2).
            if (startModes.isEmpty() || startModes.get(startModes.size() - 1) != GameEngine.currentMode) {
                startModes.add(GameEngine.currentMode);
            }
            Thread.sleep(5);
        }
        startModes.add(GameEngine.currentMode);
        press(LEFT_SOFT);
        waitMode(100);
    }

    /** Presses and releases each key; each takes two frames. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // GameCanvas applies a press in one frame and its release in the next, so both are
            // queued and two frames are waited.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            frames(2);
        }
    }

    /** Holds a key for some frames. */
    static void hold(int key, int count) throws InterruptedException {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        // One frame more, so the release is applied before the caller looks.
        frames(1);
    }

    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            int tick = GameEngine.tick;
            long end = System.currentTimeMillis() + 5000;
            // After 5 s without a frame this stops waiting without failing.
            while (GameEngine.tick == tick && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void waitMode(int mode) throws InterruptedException {
        // Also waits until no further mode is pending, then one frame so the new screen has run a
        // step.
        waitFor("mode " + mode + " (now " + GameEngine.currentMode + ")", () -> GameEngine.currentMode == mode && GameEngine.nextMode == -1, 10000);
        frames(1);
    }

    /** Moves the main menu's cursor to the item at {@code index} and selects it. */
    static void choose(int index) throws InterruptedException {
        for (int i = 0; GameWorld.selectedIndex != index; i++) {
            // Fails after 20 moves, so a menu without the item cannot loop forever.
            assertTrue("menu item " + index + " in mode " + GameEngine.currentMode + ", at " + GameWorld.selectedIndex, i < 20);
            press(GameWorld.selectedIndex < index ? DOWN : UP);
        }
        press(LEFT_SOFT);
    }

    /** Selects the main-menu item that opens {@code mode} (-1 the difficulty), as a player finds it on screen. */
    static void chooseMode(int mode) throws InterruptedException {
        int index = 0;
        // GameWorld's main-menu list. Continue is counted only with a level saved for the current
        // difficulty. The online item is always counted.
        for (int item : new int[] { 17, 16, 6, -1, 11, 12, 15, 13, 2, 4, 10, 3, 7, 20 }) {
            if (item == mode) {
                break;
            }
            if (item != 17 || GameEngine.saveData[25 + GameEngine.saveData[1]] != 0) {
                index++;
            }
        }
        choose(index);
    }

    /** Runs {@code change} while the game loop is paused between two frames. */
    static void between(Runnable change) throws InterruptedException {
        TorteVikMidlet.paused = true;
        // The sleep gives a frame under way time to end before change runs.
        Thread.sleep(150);
        change.run();
        TorteVikMidlet.paused = false;
    }
}
