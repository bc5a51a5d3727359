/*
 * Runs the online features against a `ScoreServer` on a free local port, with a temporary players
 * file, and points the JAD's URL at it. An emulator message listener records what the phone asked
 * to open. `ScoreSubmitter` fields are changed only inside `Phone.between`, while the loop is
 * paused, and are put back afterwards, so later tests see the same server, URL and player id.
 * `GameScreens.onlineState` 3 means the ranking is shown, 2 the server's message and 1 a failure.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.between;
import static unnamed.Phone.chooseMode;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;
import static unnamed.Phone.waitMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import server.ScoreServer;

/** The online ranking and more games, against the stand-in score server on a free local port. */
public class OnlineTest {
    /**
     * Shared by all tests and stopped once in `stop`.
     */
    static ScoreServer server;
    /** What the phone was asked to show or open, as the emulator reports it. */
    static final List<String> messages = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; no promo bytes are given to this server.
        server = new ScoreServer(0, null, players());
        Message.addListener((level, title, text, cause) -> messages.add(text));
        Phone.start(url(server));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** A players file for the stand-in outside the checkout, gone when the tests end. */
    static Path players() throws IOException {
        // The file is deleted right after it is created, so the server starts from a path with no
        // file. `deleteOnExit` removes whatever the server writes there.
        Path file = Files.createTempFile("scores", ".dat");
        Files.delete(file);
        file.toFile().deleteOnExit();
        return file;
    }

    static String url(ScoreServer server) {
        return "http://localhost:" + server.port() + "/rank?game=tortevik";
    }

    /** Another player's best score on the server; returns the id it gave. */
    static long seed(String nick, long score) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("ID", "0");
        fields.put("score", Long.toString(score));
        fields.put("nick", nick);
        fields.put("pubId", "0");
        fields.put("pubView", "0");
        fields.put("pubAction", "0");
        DataInputStream answer = new DataInputStream(new ByteArrayInputStream(server.answer(fields)));
        answer.readShort();
        answer.readUTF();
        return answer.readLong();
    }

    /** Opens the online ranking from the menu and waits for the online state the answer leads to. */
    static void viewRanking(int onlineState) throws InterruptedException {
        chooseMode(15);
        waitMode(14);
        // Mode 14 is the online screen; the wait then covers the server's answer.
        waitFor("online state " + onlineState, () -> GameScreens.onlineState == onlineState, 10000);
    }

    static String selectedRow() {
        return GameEngine.lines[GameEngine.selectedLine];
    }

    @Test
    public void viewRankingSelectsThePlayersRow() throws Exception {
        seed("Olga", 4000);
        seed("Ivan", 2000);
        // The phone takes the seeded player's id, so the ranking highlights that row. The original
        // id is restored at the end.
        long adi = seed("Adi", 3100);
        long mine = ScoreSubmitter.playerId;
        between(() -> ScoreSubmitter.playerId = adi); // this phone is Adi's
        viewRanking(3);
        // The rank number is matched loosely because earlier tests may have added players.
        assertTrue(selectedRow(), selectedRow().matches("\\d+ Adi 3100"));
        assertEquals("1 Olga 4000", GameEngine.lines[0]);
        press(RIGHT_SOFT);
        waitMode(100);
        between(() -> ScoreSubmitter.playerId = mine);
    }

    /** Plays survival to a destroyed tank with {@code score}, enters the name and accepts the online offer. */
    static void submitSurvivalScore(int score) throws InterruptedException {
        chooseMode(6);
        waitMode(6);
        // State 2 is play; endSurvival takes the game on to the online offer.
        waitFor("play", () -> LevelScreen.state == 2, 3000);
        PlayTest.endSurvival(score);
        press(LEFT_SOFT);
        // Accepting the offer opens the online screen, mode 14.
        waitMode(14);
    }

    @Test
    public void submitAfterSurvivalShowsTheServersMessageThenTheRankingAndKeepsTheId() throws Exception {
        submitSurvivalScore(2500);
        waitFor("the server's message", () -> GameScreens.onlineState == 2, 10000);
        assertTrue(GameEngine.lines[0], GameEngine.lines[0].startsWith("New best score 2500"));
        // `softKeys` holds string indices, so the left label is looked up through `strings`.
        assertEquals("OK", GameEngine.strings[GameEngine.softKeys[0]]);
        press(LEFT_SOFT);
        waitFor("the ranking", () -> GameScreens.onlineState == 3, 3000);
        assertTrue(selectedRow(), selectedRow().matches("\\d+ Player 2500"));
        // The id the first submit stored is kept for the second submit.
        long id = ScoreSubmitter.playerId;
        int players = server.players.size();
        press(RIGHT_SOFT);
        waitMode(100);

        submitSurvivalScore(2600);
        waitFor("the server's message", () -> GameScreens.onlineState == 2, 10000);
        press(LEFT_SOFT);
        waitFor("the ranking", () -> GameScreens.onlineState == 3, 3000);
        // The second submit reuses the stored id, so the server updates that player's best instead
        // of adding a new player.
        assertEquals("the same id", id, ScoreSubmitter.playerId);
        assertEquals("no new player", players, server.players.size());
        assertEquals(2600, server.players.get(id).best);
        assertEquals("Player", server.players.get(id).nick);
        press(RIGHT_SOFT);
        waitMode(100);
    }

    @Test
    public void refusedIdShowsTheFailure() throws Exception {
        long mine = ScoreSubmitter.playerId;
        // The server doesn't know this id: the phone shows string 94 and keeps the id.
        between(() -> ScoreSubmitter.playerId = 987654);
        viewRanking(1);
        assertEquals(GameEngine.strings[94], GameEngine.lines[0]);
        assertEquals(987654, ScoreSubmitter.playerId);
        press(RIGHT_SOFT);
        waitMode(100);
        between(() -> ScoreSubmitter.playerId = mine);
    }

    @Test
    public void unreachableServerShowsTheFailure() throws Exception {
        int closed;
        // The socket is opened only to get a port and then closed, leaving nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        between(() -> ScoreSubmitter.url = "http://localhost:" + closed + "/rank?game=tortevik");
        viewRanking(1);
        assertEquals(GameEngine.strings[94], GameEngine.lines[0]);
        press(RIGHT_SOFT);
        waitMode(100);
        between(() -> ScoreSubmitter.url = url(server));
    }

    @Test
    public void promoRecordFromTheServerReplacesTheBundledOne() throws Exception {
        ByteArrayOutputStream promo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(promo);
        // The record built here is a long id (2), eight UTF strings, an icon given as a short
        // length followed by its bytes, and a trailing short 0.
        out.writeLong(2);
        for (String text : new String[] { "Tank Duel", "Vik Games", "", "", "http://localhost/duel", "", "", "http://localhost/help" }) {
            out.writeUTF(text);
        }
        byte[] icon = Files.readAllBytes(Paths.get("src/main/resources/logo0.png"));
        out.writeShort(icon.length);
        out.write(icon);
        out.writeShort(0);
        ScoreServer promoting = new ScoreServer(0, promo.toByteArray(), players());
        long mine = ScoreSubmitter.playerId;
        between(() -> {
            ScoreSubmitter.url = url(promoting);
            // Id 0 makes the promoting server register the phone as a new player.
            ScoreSubmitter.playerId = 0; // new to that server
        });
        try {
            viewRanking(3);
            press(RIGHT_SOFT);
            waitMode(100);
            // After the ranking exchange, the phone holds the id of the record this server sent.
            assertEquals("the new record's id", 2, ScoreSubmitter.pubId);
            chooseMode(7);
            waitMode(7);
            // The first two strings come back as the more-games title and first line.
            assertEquals("Tank Duel", GameEngine.title);
            assertEquals("Vik Games", GameEngine.lines[0]);
            press(RIGHT_SOFT);
            waitMode(100);
        } finally {
            promoting.stop();
            // Puts back the URL and the id, deletes the "run" record store and reloads the pub
            // data, so later tests see the bundled promo again. The checked exception is wrapped
            // because a `Runnable` cannot throw it.
            between(() -> {
                ScoreSubmitter.url = url(server);
                ScoreSubmitter.playerId = mine;
                try {
                    RecordStore.deleteRecordStore("run");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                ScoreSubmitter.loaded = false;
                ScoreSubmitter.loadPubData();
            });
        }
    }

    @Test
    public void moreGamesShowsTheBundledPromoAndOpensTheStoreLink() throws Exception {
        // Counts store openings; one left-key press adds exactly one.
        long actions = ScoreSubmitter.pubAction;
        chooseMode(7);
        waitMode(7);
        assertEquals("TorteVik", GameEngine.title);
        assertNotNull("the icon", GameEngine.dialogIcon);
        assertEquals("store label", GameEngine.LABEL_STORE, GameEngine.softKeys[0]);
        assertEquals("back label", GameEngine.LABEL_BACK, GameEngine.softKeys[1]);
        // The promo tune plays while the more-games screen is open with sound on, and `bgmPlayer`
        // is null again after leaving.
        assertNotNull("the promo tune with sound on", GameEngine.bgmPlayer);
        press(LEFT_SOFT);
        // Opening the store link shows up as an emulator message that contains the store URL.
        waitFor("the store link opened", () -> messages.toString().contains(ScoreSubmitter.storeUrl), 3000);
        assertEquals(actions + 1, ScoreSubmitter.pubAction);
        press(RIGHT_SOFT);
        waitMode(100);
        assertNull("the tune stopped", GameEngine.bgmPlayer);
    }

    @Test
    public void viewAndStoreCountersTravelWithTheNextSubmit() throws Exception {
        chooseMode(7);
        waitMode(7);
        // Counts one view and one store opening before the next submit.
        press(LEFT_SOFT, RIGHT_SOFT);
        waitMode(100);
        long[] sent = new long[2];
        long mine = ScoreSubmitter.playerId;
        // An id of 0 means the server has no player for this phone yet, so the base counts are 0.
        long views = mine == 0 ? 0 : server.players.get(mine).views;
        long actions = mine == 0 ? 0 : server.players.get(mine).actions;
        // Both counters are read while the loop is paused, so they belong to the same frame.
        between(() -> {
            sent[0] = ScoreSubmitter.pubView;
            sent[1] = ScoreSubmitter.pubAction;
        });
        assertTrue("menu views counted", sent[0] > 0);
        assertTrue("store openings counted", sent[1] > 0);
        viewRanking(3);
        assertEquals(views + sent[0], server.players.get(ScoreSubmitter.playerId).views);
        assertEquals(actions + sent[1], server.players.get(ScoreSubmitter.playerId).actions);
        // The submit carries both counters, and they restart from 0.
        assertEquals("sent, so counted afresh", 0, ScoreSubmitter.pubView + ScoreSubmitter.pubAction);
        press(RIGHT_SOFT);
        waitMode(100);
    }
}
