/*
 * Answers the exit question twice on the shared MIDlet. The right soft key returns to the main
 * menu, mode 100, and the left soft key ends the MIDlet. The test then checks that the frame
 * counter stays unchanged for half a second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import tortevik.TorteVikMidlet;

/** The exit confirmation: No returns to the menu, Yes ends the MIDlet and its loop. */
public class ExitTest {

    @Test
    public void exitConfirmationEndsTheMidlet() throws Exception {
        Phone.start(null);
        Phone.chooseMode(20);
        Phone.waitMode(20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMode(100);
        Phone.chooseMode(20);
        Phone.waitMode(20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != TorteVikMidlet.app, 5000);
        // The tick is sampled after the switch, so an unchanged value shows that no further frames
        // ran.
        int tick = GameEngine.tick;
        Thread.sleep(500);
        assertEquals("the game loop has stopped", tick, GameEngine.tick);
        assertNotSame(TorteVikMidlet.app, MIDletBridge.getCurrentMIDlet());
    }
}
