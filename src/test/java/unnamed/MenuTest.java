/*
 * Works the main menu of one MIDlet started once per JVM. Tests share its state, so each one ends
 * in mode 100 and puts back the save bytes and the difficulty it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.choose;
import static unnamed.Phone.chooseMode;
import static unnamed.Phone.press;
import static unnamed.Phone.waitMode;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, and every main-menu item outside play, through the keys of the running MIDlet. */
public class MenuTest {
    // main-menu items in screen order with no level saved: the mode each opens (-1 the difficulty)
    static final int DIFFICULTY = 2;
    /**
     * Index 2 is the difficulty entry. Modes 16 and 6 at indices 0 and 1 open play, so the item
     * loop starts after the difficulty.
     */
    static final int[] ITEM_MODES = { 16, 6, -1, 11, 12, 15, 13, 2, 4, 10, 3, 7, 20 };

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void startUpPassesLogoTitleAndSoundQuestionToTheMenu() {
        // Start-up went through modes 0, 1 and 2 in that order before the menu.
        assertEquals(Arrays.asList(0, 1, 2), Phone.startModes);
        assertEquals(100, GameEngine.currentMode);
        // 0 means sound on, which `Phone.start` chose with the left soft key.
        assertEquals("sound on after yes", 0, GameEngine.saveData[2]);
        assertEquals("Player", GameEngine.readString(7, 18));
    }

    @Test
    public void eachItemOpensItsScreenAndBackReturns() throws Exception {
        for (int i = DIFFICULTY + 1; i < ITEM_MODES.length; i++) {
            int mode = ITEM_MODES[i];
            if (mode == 13) {
                continue; // its right key deletes letters first: see the name test
            }
            choose(i);
            // The ranking entry (15) shows up as mode 14.
            waitMode(mode == 15 ? 14 : mode);
            assertNotNull("dialog title of mode " + mode, GameEngine.title);
            assertFalse("dialog text of mode " + mode, GameEngine.lines == null);
            // Modes 2 and 20 ask a yes/no question, so their right key reads No.
            int back = mode == 2 || mode == 20 ? GameEngine.LABEL_NO : GameEngine.LABEL_BACK;
            assertEquals("right soft-key label in mode " + mode, back, GameEngine.softKeys[1]);
            press(RIGHT_SOFT);
            waitMode(100);
        }
        // The right key answered the sound question (mode 2) with No, turning sound off; this sets
        // it back on.
        GameEngine.saveData[2] = 0;
    }

    @Test
    public void soundAnswerSetsTheSoundFlag() throws Exception {
        chooseMode(2);
        waitMode(2);
        press(RIGHT_SOFT);
        waitMode(100);
        assertEquals(1, GameEngine.saveData[2]);
        chooseMode(2);
        waitMode(2);
        press(LEFT_SOFT);
        waitMode(100);
        assertEquals(0, GameEngine.saveData[2]);
    }

    @Test
    public void difficultyCyclesAndContinueFollowsItsSavedLevel() throws Exception {
        // `saveData[26]` is the saved level for difficulty 1, so continue appears once the
        // difficulty becomes 1. The difficulty entry then moves from index 2 to 3, and the cursor
        // follows it.
        GameEngine.saveData[25 + 1] = 3; // a level saved on normal only
        choose(DIFFICULTY);
        assertEquals(1, GameEngine.saveData[1]);
        assertEquals("continue shows first, the cursor stays on the difficulty", DIFFICULTY + 1, GameWorld.selectedIndex);
        choose(DIFFICULTY + 1);
        assertEquals(2, GameEngine.saveData[1]);
        assertEquals(DIFFICULTY, GameWorld.selectedIndex);
        choose(DIFFICULTY);
        assertEquals(0, GameEngine.saveData[1]);
        GameEngine.saveData[25 + 1] = 0;
    }

    @Test
    public void playerNameTypedOnTheKeypadIsStored() throws Exception {
        chooseMode(13);
        waitMode(13);
        for (int i = 0; i < "Player".length(); i++) {
            // Each right-key press deletes one letter of the six-letter default name.
            press(RIGHT_SOFT);
        }
        assertEquals("back once the name is empty", GameEngine.LABEL_BACK, GameEngine.softKeys[1]);
        // Multi-tap input: '2' gives "A", '3' gives "d" and three taps of '4' give "i".
        press('2', '3', '4', '4', '4');
        assertEquals("Adi", GameEngine.inputText);
        press(LEFT_SOFT);
        waitMode(100);
        // The name is stored in the save at offset 7, read with a length of 18.
        assertEquals("Adi", GameEngine.readString(7, 18));
    }
}
