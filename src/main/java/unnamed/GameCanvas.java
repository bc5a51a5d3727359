/*
 * Runs the game one frame at a time and turns key events into the engine's shared key fields. The
 * key callbacks only queue events. Each `update` applies the queued events, lets the current
 * screen step through `onShow`, swaps in a new screen when `GameEngine.nextMode` is set, and then
 * repaints synchronously. `paint` draws the screen and then a black soft-key bar at `maxY`. The
 * visibility callbacks set the MIDlet's paused flag and stop or restart MIDI, and the end of a
 * MIDI track advances to the next one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import tortevik.TorteVikMidlet;

/**
 * The full-screen canvas: runs the current screen each frame, makes the
 * screen of the mode that {@link GameEngine#nextMode} asks for, paints it
 * with the soft-key bar and turns key events into the key state the screens
 * read.
 */
public final class GameCanvas extends Canvas implements PlayerListener {

    /**
     * Null until the first mode change: `update` skips the step and `paint` draws nothing while it
     * is null.
     */
    private GameEngine screen;
    // key events in the order they came: { key code, 1 pressed or 0 released }
    private final Vector keys = new Vector();
    /**
     * Set by `hideNotify` and consumed by the next `update`, which turns it into `pendingKey` -1
     * for exactly one frame.
     */
    private boolean interrupted;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void init() {
        // Passes the full-screen size set in the constructor, so the constructor must run before
        // this call.
        GameEngine.init(getWidth(), getHeight(), this);
    }

    /** One frame: the key of this frame, the screen's step, a new screen if asked for, the paint. */
    public void update() {
        // Both fields are reset every frame, so `lastKey` reports only a press applied in this
        // frame.
        GameEngine.lastKey = 0;
        GameEngine.pendingKey = interrupted ? -1 : 0;
        interrupted = false;
        // one press a frame; a release waits for the frame after its press
        synchronized (keys) {
            while (!keys.isEmpty()) {
                int[] key = (int[]) keys.firstElement();
                keys.removeElementAt(0);
                applyKey(key[0], key[1] == 1);
                if (key[1] == 1) {
                    break;
                }
            }
        }
        // Counts frames, and is reset to 0 on each mode change so a new screen can time itself
        // from its start.
        GameEngine.tick++;
        if (screen != null) {
            screen.onShow();
        }
        // -1 means no change was asked for; the request is cleared before it is acted on, so it is
        // taken once.
        if (GameEngine.nextMode >= 0) {
            int mode = GameEngine.nextMode;
            GameEngine.nextMode = -1;
            GameEngine.currentMode = mode;
            // Mode 5 stops the music and destroys the MIDlet; the return skips the repaint.
            if (mode == 5) {
                GameEngine.stopMidi();
                TorteVikMidlet.app.notifyDestroyed();
                return;
            }
            // Only these three modes get a `LevelScreen`, which is painted once before its first
            // `update`. Every other mode gets a `GameScreens`.
            if (mode == 6 || mode == 16 || mode == 17) {
                screen = new LevelScreen();
                repaint();
                serviceRepaints();
            } else {
                screen = new GameScreens();
            }
            GameEngine.tick = 0;
            // Runs once on the new screen, after `tick` is reset; from then on the screen steps
            // through `onShow`.
            screen.update();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Left soft key (-6) becomes action 8, which the menus read as select. Right soft key (-7)
     * becomes -4, the back action. '*' (42) keeps its code, -8 becomes 12345, and other keys go
     * through `getGameAction`; if that throws, the action stays 0. Digit keys also set their held
     * flag, so '2' (50) sets `keyPressed[2]`. Any release clears `scrollDirection`.
     */
    private void applyKey(int keyCode, boolean down) {
        int action = 0;
        if (keyCode == -6) {
            action = 8;
        } else if (keyCode == -7) {
            action = -4;
        } else if (keyCode == 42) {
            action = 42;
        } else if (keyCode == -8) {
            action = 12345;
        } else {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        if (keyCode >= 48 && keyCode <= 57) {
            GameEngine.keyPressed[keyCode - 48] = down;
        }
        if (down) {
            GameEngine.lastKey = action;
            GameEngine.pendingKey = keyCode;
            GameEngine.scrollDirection = action;
        } else {
            GameEngine.scrollDirection = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Only queues the event; `update` applies it on the next frame.
        keys.addElement(new int[] { keyCode, 1 });
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] { keyCode, 0 });
    }

    protected void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        screen.render(g);
        // Resets the clip to the whole screen so the bar is drawn whatever clip `render` left set.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(0);
        g.fillRect(0, GameEngine.maxY, GameEngine.screenWidth, GameEngine.rowHeight);
        g.setFont(GameEngine.font);
        if (GameEngine.softKeys != null) {
            drawLabel(g, GameEngine.softKeys[0], 2, Graphics.LEFT);
            drawLabel(g, GameEngine.softKeys[1], GameEngine.screenWidth - 2, Graphics.RIGHT);
        }
    }

    private static void drawLabel(Graphics g, int label, int x, int anchor) {
        if (label >= 0) {
            // A negative label draws nothing. `LABEL_STORE` shows string 12, and any other label
            // is used directly as the index into `strings`.
            String text = GameEngine.strings[label == GameEngine.LABEL_STORE ? 12 : label];
            GameEngine.drawOutlinedText(g, text, x, GameEngine.maxY + 2, Graphics.TOP | anchor, 16707599, 0);
        }
    }

    public void hideNotify() {
        TorteVikMidlet.paused = true;
        // Drops queued events, so a release that arrives after this point is never paired with its
        // press.
        keys.removeAllElements();
        interrupted = true;
        GameEngine.stopMidi();
    }

    public void showNotify() {
        TorteVikMidlet.paused = false;
        // Music resumes only for modes above 2, not during the start-up modes 0 to 2.
        if (GameEngine.currentMode > 2) {
            GameEngine.playMidi(GameEngine.midiTrack);
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Only the end of the engine's MIDI player counts; `currentMidi` is cleared before
        // `nextTrack` picks the next tune.
        if (PlayerListener.END_OF_MEDIA.equals(event) && player == GameEngine.midiPlayer) {
            GameEngine.currentMidi = -1;
            GameEngine.nextTrack();
        }
    }
}
