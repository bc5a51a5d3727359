/*
 * Plays campaign and survival through `Phone` key presses on the one shared MIDlet. Helpers place
 * the tank, spawn sprites or set values inside `Phone.between`, while the loop is paused. Each
 * test ends in the main menu, mode 100, so the next one starts from there. The `LevelScreen.state`
 * values these tests wait for are 0 intro, 1 in-game menu, 2 play, 3 controls, 4 quit question and
 * 5 level end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.between;
import static unnamed.Phone.choose;
import static unnamed.Phone.chooseMode;
import static unnamed.Phone.frames;
import static unnamed.Phone.hold;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Campaign, survival and the in-game menu, played through the keys of the running MIDlet. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    /** Opens a level from the menu (new game, continue) and skips its intro. */
    static void startLevel(int mode) throws InterruptedException {
        chooseMode(mode);
        waitMode(mode);
        waitFor("the intro", () -> LevelScreen.state == 0, 5000);
        assertEquals("skip label", GameEngine.LABEL_SKIP, GameEngine.softKeys[0]);
        press(LEFT_SOFT);
        waitFor("play", () -> LevelScreen.state == 2, 5000);
    }

    static void quitToMenu() throws InterruptedException {
        // The menu key works only in play, so an intro is skipped first.
        if (LevelScreen.state == 0) {
            press(LEFT_SOFT); // the menu key works once the intro is skipped
            waitFor("play", () -> LevelScreen.state == 2, 5000);
        }
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> LevelScreen.state == 1, 5000);
        // The in-game menu's item 2 asks to quit, and the left key answers yes.
        choose(2);
        waitFor("the quit question", () -> LevelScreen.state == 4, 5000);
        press(LEFT_SOFT);
        waitMode(100);
    }

    /** Puts the player's tank on a tile, facing {@code direction}. */
    static void placePlayer(int col, int row, int direction) throws InterruptedException {
        between(() -> {
            LevelScreen.player.posX = col * TileMapView.tileWidth + 9;
            LevelScreen.player.posY = row * TileMapView.tileHeight + 20;
            LevelScreen.player.direction = direction;
            LevelScreen.board.setTarget(LevelScreen.player.posX - 73, LevelScreen.player.posY - 85);
            TileMapView.scrollX = LevelScreen.board.targetX;
            TileMapView.scrollY = LevelScreen.board.targetY2;
        });
    }

    /** Puts an enemy tank in front of the player's tank, turned to face it. */
    static Sprite placeEnemy() throws InterruptedException {
        Sprite player = LevelScreen.player;
        Sprite[] enemy = new Sprite[1];
        between(() -> {
            player.direction = 6;
            // A type-7 enemy 70 px to the right of the player, facing left (4) toward it.
            enemy[0] = new Sprite(player.posX + 70, player.posY, 4, 0, null, 7, LevelScreen.board, LevelScreen.sprites);
            enemy[0].shotCooldown = -1000; // holds its fire: a shot of its own could meet the player's and cancel it
            LevelScreen.sprites.addElement(enemy[0]);
        });
        return enemy[0];
    }

    /** Fires an enemy shot down onto the player's tank, which has {@code health} left. */
    static void shootPlayer(int health) throws InterruptedException {
        between(() -> {
            Sprite player = LevelScreen.player;
            player.health = health;
            // A type-11 shot 14 px above the player heading down (8); with health 5, the hit
            // leaves the health below 0.
            LevelScreen.sprites.addElement(new Sprite(player.posX + 12, player.posY - 14, 8, 10, null, 11, LevelScreen.board, LevelScreen.sprites));
        });
    }

    /**
     * Finds tiles with value 45, which these tests treat as the goal. If there are several, the
     * last one scanned wins. The tank is placed facing up and driven up for two frames.
     */
    static void reachGoal() throws InterruptedException {
        for (int row = 0; row < TileMapView.mapRows; row++) {
            for (int col = 0; col < TileMapView.mapCols; col++) {
                if (TileMapView.tileMap[row][col] == 45) {
                    placePlayer(col, row, 2);
                }
            }
        }
        hold('2', 2);
        waitFor("the level's end", () -> LevelScreen.state == 5, 5000);
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < LevelScreen.sprites.size(); i++) {
            // Tag 0 marks a destroyed sprite, so only live sprites of the type are counted.
            if (((Sprite) LevelScreen.sprites.elementAt(i)).type == type && ((Sprite) LevelScreen.sprites.elementAt(i)).tag != 0) {
                n++;
            }
        }
        return n;
    }

    /** The names of a top-5 table in the save, best first. */
    static List<String> table(int offset) throws IOException {
        // 110 bytes hold five rows of a UTF name and an int. The campaign table is at offset 37
        // and the survival table at 147.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameEngine.saveData, offset, 110));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            rows.add(in.readUTF() + " " + in.readInt());
        }
        return rows;
    }

    @Test
    public void newGameTankTurnsMovesStopsAtWallsFiresAndShowsTheMap() throws Exception {
        startLevel(16);
        assertEquals(0, LevelScreen.levelIndex);
        DataInputStream spawns = new DataInputStream(PlayTest.class.getResourceAsStream("/0.dat"));
        for (int value : LevelScreen.levelData) {
            // Every spawn value must match an unsigned 16-bit read of the level file.
            assertEquals("spawn lists hold 16-bit values", spawns.readUnsignedShort(), value);
        }
        assertEquals("menu label", GameEngine.LABEL_MENU, GameEngine.softKeys[1]);
        int time = LevelScreen.timeLeft;
        Sprite player = LevelScreen.player;
        // The tank turns toward a new direction before it moves, so four frames of '2' end facing
        // up.
        hold('2', 4);
        assertEquals("turned up the short way", 2, player.direction);
        assertTrue("time runs", LevelScreen.timeLeft < time);
        int y = player.posY;
        hold('2', 3);
        assertTrue("moved up", player.posY < y);
        hold('4', 25);
        assertEquals(4, player.direction);
        int x = player.posX;
        // The tank's leading hit point stops at or past the border wall's edge, one tile width in,
        // while x stays within the second tile.
        assertTrue("stopped at the border wall, at " + x, x + Sprite.hitPoints[4][0] >= TileMapView.tileWidth && x < 2 * TileMapView.tileWidth);
        hold('4', 3);
        assertEquals("stays at the wall", x, player.posX);

        int score = LevelScreen.score;
        Sprite enemy = placeEnemy();
        // '5' fires, and a kill adds 100 at this difficulty.
        hold('5', 6);
        waitFor("the enemy destroyed", () -> enemy.tag == 0, 3000);
        assertEquals("score for the kill", score + 100, LevelScreen.score);

        // '*' toggles the map, which slides in to offset 0 and out to 1 - `minimapWidth` or below.
        press('*');
        waitFor("the map in", () -> LevelScreen.board.panelOpen && TileMapView.mapOffsetX == 0, 3000);
        press('*');
        waitFor("the map out", () -> TileMapView.mapOffsetX <= 1 - TileMapView.minimapWidth, 3000);
        quitToMenu();
    }

    @Test
    public void blockedTrainStepsBackAndReverses() throws Exception {
        startLevel(16);
        Sprite player = LevelScreen.player;
        // The engine goes one pixel right of the player's tank and the wagon one pixel right of
        // the engine, both facing left. Their positions are copied out of the lambda through
        // `after`.
        int x = player.posX + player.width + 1;
        int[] after = new int[3];
        between(() -> {
            Sprite engine = new Sprite(x, player.posY, 4, 0, null, 8, LevelScreen.board, LevelScreen.sprites);
            Sprite wagon = new Sprite(x + engine.width + 1, player.posY, 4, 0, null, 9, LevelScreen.board, LevelScreen.sprites);
            LevelScreen.sprites.addElement(engine);
            LevelScreen.sprites.addElement(wagon);
            engine.onShow(); // one step left, into the player's tank
            after[0] = engine.posX;
            after[1] = wagon.posX - engine.width - 1;
            after[2] = engine.direction;
        });
        assertEquals("the engine stepped back", x, after[0]);
        assertEquals("the wagon stepped back", x, after[1]);
        assertEquals("reversed", 6, after[2]);
        quitToMenu();
    }

    @Test
    public void reachingTheGoalSavesProgressAndStartsTheNextLevel() throws Exception {
        startLevel(16);
        reachGoal();
        assertTrue(TileMapView.touchedGoal);
        // `saveData[25]` is the saved level for difficulty 0: 1 means level 2. The score is a
        // 24-bit value at offset 28.
        assertEquals("level 2 saved", 1, GameEngine.saveData[25]);
        assertEquals("score with the time left", LevelScreen.score, GameEngine.readInt24(28));
        assertTrue(LevelScreen.score >= LevelScreen.timeLeft);
        press(LEFT_SOFT);
        waitFor("level 2's intro", () -> LevelScreen.levelIndex == 1 && LevelScreen.state == 0, 5000);
        quitToMenu();
    }

    @Test
    public void continueOnTheLastLevelEndsInNameEntryAndTheCampaignTable() throws Exception {
        // Mode 3 is opened only so the menu is set up again on return, now with continue shown for
        // the saved level 4 set below.
        chooseMode(3); // the menu shows continue once it is opened again with a level saved
        waitMode(3);
        between(() -> {
            GameEngine.saveData[25] = 4;
            GameEngine.writeInt24(4500, 28);
        });
        press(RIGHT_SOFT);
        waitMode(100);
        startLevel(17);
        assertEquals("the saved level", 4, LevelScreen.levelIndex);
        assertEquals("the saved score", 4500, LevelScreen.score);
        reachGoal();
        int score = LevelScreen.score;
        press(LEFT_SOFT);
        // Mode 19 is name entry; its left key leads to mode 11, the campaign table.
        waitMode(19);
        press(LEFT_SOFT);
        waitMode(11);
        assertEquals("Player " + score, table(37).get(0));
        assertEquals("Ivan 5000", table(37).get(1));
        // Finishing the last level clears the saved level.
        assertEquals("no level left to continue", 0, GameEngine.saveData[25]);
        press(RIGHT_SOFT);
        waitMode(100);
    }

    @Test
    public void lastLevelWithAScoreOutOfTheTableLeavesNoLevelToContinue() throws Exception {
        // Copies the campaign table so the test can put it back at the end.
        byte[] table = Arrays.copyOfRange(GameEngine.saveData, 37, 147);
        chooseMode(3);
        waitMode(3);
        between(() -> {
            GameEngine.saveData[25] = 4;
            // Fills all five places with 999999 so the final score cannot enter the table.
            Vector best = new Vector();
            for (int i = 0; i < 5; i++) {
                best.addElement("Best");
                best.addElement(Integer.valueOf(999999));
            }
            GameScreens.saveScores(best, true);
        });
        press(RIGHT_SOFT);
        waitMode(100);
        startLevel(17);
        reachGoal();
        press(LEFT_SOFT);
        // With no place in the table, the game returns straight to the menu without name entry.
        waitMode(100);
        RecordStore store = RecordStore.openRecordStore("survwar", false);
        // `getNextRecordID() - 1` is the store's most recently added record, which is checked as
        // the save written.
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("the stored save has no level to continue", 0, saved[25]);
        System.arraycopy(table, 0, GameEngine.saveData, 37, table.length);
    }

    @Test
    public void destroyedTankShowsTheFailureAndRestartsTheLevel() throws Exception {
        startLevel(16);
        shootPlayer(5);
        waitFor("the failure", () -> LevelScreen.state == 5, 5000);
        assertTrue("lost, not won", !TileMapView.touchedGoal && LevelScreen.player.health < 0);
        press(LEFT_SOFT);
        // A restart brings back level 0 with full health, `Sprite.healthValues[10]`.
        waitFor("the level again", () -> LevelScreen.state == 0 && LevelScreen.player.health == Sprite.healthValues[10], 5000);
        assertEquals(0, LevelScreen.levelIndex);
        quitToMenu();
    }

    @Test
    public void timeRunningOutSendsTheBombersAndRestartsTheLevel() throws Exception {
        startLevel(16);
        // At 45 time left two type-0 sprites appear, and the level ends in failure.
        between(() -> LevelScreen.timeLeft = 45);
        waitFor("the bombers", () -> count(0) == 2, 3000);
        waitFor("the failure", () -> LevelScreen.state == 5, 5000);
        press(LEFT_SOFT);
        // The restarted level's time is 2400 again.
        waitFor("the level again", () -> LevelScreen.state == 0 && LevelScreen.timeLeft == 2400, 5000);
        quitToMenu();
    }

    @Test
    public void inGameMenuResumesShowsControlsAndAsksBeforeQuitting() throws Exception {
        startLevel(16);
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> LevelScreen.state == 1, 3000);
        // In-game menu: item 1 shows the controls, titled with string 78; item 2 asks to quit;
        // item 0 resumes.
        choose(1);
        waitFor("the controls", () -> LevelScreen.state == 3 && GameEngine.strings[78].equals(GameEngine.title), 3000);
        press(RIGHT_SOFT);
        waitFor("back in the menu", () -> LevelScreen.state == 1, 3000);
        choose(2);
        waitFor("the quit question", () -> LevelScreen.state == 4, 3000);
        press(RIGHT_SOFT);
        waitFor("no: back in the menu", () -> LevelScreen.state == 1, 3000);
        choose(0);
        waitFor("resumed", () -> LevelScreen.state == 2, 3000);
        int time = LevelScreen.timeLeft;
        frames(2);
        assertTrue(LevelScreen.timeLeft < time);
        quitToMenu();
    }

    @Test
    public void hidingTheScreenPausesAndClearsTheHeldKeys() throws Exception {
        startLevel(16);
        Phone.canvas.keyPressed('2');
        frames(2);
        assertTrue(GameEngine.keyPressed[2]);
        Phone.canvas.hideNotify(); // the key's release is lost while hidden
        // The sleep lets the loop reach the paused flag before the tick is sampled.
        Thread.sleep(150);
        int tick = GameEngine.tick;
        Thread.sleep(300);
        assertEquals("paused", tick, GameEngine.tick);
        Phone.canvas.showNotify();
        frames(2);
        // After `showNotify`, the digit's held flag is false although its release was never sent,
        // and the tank stays still.
        assertFalse("held keys cleared", GameEngine.keyPressed[2]);
        int y = LevelScreen.player.posY;
        frames(3);
        assertEquals("the tank stands", y, LevelScreen.player.posY);
        quitToMenu();
    }

    /** Ends a survival game with {@code score}: the tank destroyed, game over skipped, the name entered, up to the online offer. */
    static void endSurvival(int score) throws InterruptedException {
        // The score is set directly; game over's left key opens name entry, mode 19, and the next
        // left key leads to the online offer.
        between(() -> LevelScreen.score = score);
        shootPlayer(5);
        waitFor("game over", () -> LevelScreen.state == 5, 5000);
        press(LEFT_SOFT);
        waitMode(19);
        press(LEFT_SOFT);
        waitFor("the online offer", () -> GameScreens.scoreEntryState == 1, 3000);
    }

    @Test
    public void survivalCountsUpSpawnsEnemiesAndEndsInTheSurvivalTable() throws Exception {
        chooseMode(6);
        waitMode(6);
        waitFor("play", () -> LevelScreen.state == 2, 3000);
        // A train is present exactly when the map has an exit index other than -1.
        assertEquals("the train on its crossing", TileMapView.exitIndex != -1, count(8) == 1);
        int time = LevelScreen.timeLeft;
        waitFor("enemies from the corners", () -> count(7) + count(5) + count(6) > 0, 5000);
        // In survival the time counts up.
        assertTrue("time counts up", LevelScreen.timeLeft > time);
        endSurvival(3500);
        // The best survival score is a 24-bit value at offset 260.
        assertEquals(3500, GameEngine.readInt24(260));
        assertEquals(GameEngine.strings[86], GameEngine.title);
        assertEquals("Ivan 5000, Olga 4000, Player 3500, Petr 3000, Nina 2000", String.join(", ", table(147)));
        press(RIGHT_SOFT);
        waitMode(100);
    }

    @Test
    public void hardDifficultyScalesHealthAndScoreAndKeepsItsOwnSavedLevel() throws Exception {
        // From difficulty 0, two presses of the difficulty entry give 2.
        chooseMode(-1);
        chooseMode(-1);
        assertEquals(2, GameEngine.saveData[1]);
        int easyLevel = GameEngine.saveData[25];
        startLevel(16);
        Sprite enemy = placeEnemy();
        // Hard gives enemies three times the base health and three times the kill score, 300
        // instead of 100, so the fire key is held twice as long.
        assertEquals("three times the health", 3 * Sprite.healthValues[7], enemy.health);
        int score = LevelScreen.score;
        hold('5', 12);
        waitFor("the enemy destroyed", () -> enemy.tag == 0, 3000);
        assertEquals("three times the score", score + 300, LevelScreen.score);
        reachGoal();
        // Hard keeps its own saved level at `saveData[27]`.
        assertEquals(1, GameEngine.saveData[25 + 2]);
        assertEquals("easy's saved level untouched", easyLevel, GameEngine.saveData[25]);
        press(LEFT_SOFT);
        waitFor("level 2", () -> LevelScreen.levelIndex == 1, 5000);
        quitToMenu();
        // One more press cycles the difficulty back to 0 for the tests that follow.
        chooseMode(-1);
        assertEquals(0, GameEngine.saveData[1]);
    }
}
