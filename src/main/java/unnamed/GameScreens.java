/*
 * Drives every non-gameplay screen. For the current mode, update() does that screen's setup,
 * onShow() runs its per-tick logic and render() paints it. Screens move on by setting nextMode,
 * usually when lastKey or scrollDirection is 8 or -4. The screens share a few static fields: the
 * logo or title image, the menu world, and the online and score-entry sub-states. Two five-entry
 * high-score tables are serialised with DataOutputStream into saveData at offsets 37 and 147, and
 * name entry, score insertion and the table screens all read and write them there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All non-gameplay screens. The instance methods dispatch on
 * {@link GameEngine#currentMode} to each screen's static
 * init/update/paint method.
 */
public final class GameScreens extends GameEngine {

    public static String playerName;
    /**
     * Holds the logo bitmap, then the title bitmap; updateTitle clears it on leaving the title.
     */
    public static Image image;
    /**
     * Built anew each time mode 100 is entered.
     */
    public static GameWorld menu;

    /**
     * Top of the name-entry field area; the header image is drawn so that its bottom edge sits
     * here.
     */
    public static int menuTop;
    /**
     * 0 waits for a result, 1 shows strings[94], 2 shows the server message, 3 shows the ranking
     * list.
     */
    public static int onlineState;
    /**
     * Set through setOnlineResult; 0 means no answer yet, and 1, 3 and 4 pick the screen that
     * updateOnline shows.
     */
    public static int onlineResult;
    /**
     * 0 while the name is being typed, 1 while the online-submit question is shown.
     */
    public static int scoreEntryState;

    /** Called when entering a new mode - configures the scene + cursor. */
    public final void update() {
        stopVibrate();
        switch (currentMode) {
        case 0:
            initLogo();
            return;
        case 1:
            initTitle();
            return;
        case 2:
            initSoundQuestion();
            return;
        case 3:
        case 4:
        case 10:
            initInfo();
            return;
        case 7:
            initMoreGames();
            return;
        case 11:
        case 12:
            initScoreTable();
            return;
        case 13:
            initNameEntry();
            return;
        case 14:
        case 15:
            initOnline();
            return;
        case 19:
            initScoreEntry();
            return;
        case 20:
            initExitQuestion();
            return;
        case 100:
            initMenu();
            return;
        default:
            return;
        }
    }

    public final void onShow() {
        // Starts a track when none is playing, except in modes 0 to 2 and in modes 7, 14, 15 and
        // 19, whose setup stops or plays music itself.
        if (currentMidi == -1 && currentMode > 2 && currentMode != 14 && currentMode != 15 && currentMode != 19 && currentMode != 7) {
            nextTrack();
        }
        switch (currentMode) {
        case 0:
            updateLogo();
            return;
        case 1:
            updateTitle();
            return;
        case 2:
            updateSoundQuestion();
            return;
        case 3:
        case 4:
        case 10:
            updateInfo();
            return;
        case 7:
            updateMoreGames();
            return;
        case 11:
        case 12:
            updateScoreTable();
            return;
        case 13:
            updateNameEntry();
            return;
        case 14:
        case 15:
            updateOnline();
            return;
        case 19:
            updateScoreEntry();
            return;
        case 20:
            updateExitQuestion();
            return;
        case 100:
            updateMenu();
            return;
        default:
            return;
        }
    }

    public final void render(Graphics g) {
        switch (currentMode) {
        case 0:
            paintLogo(g);
            return;
        case 1:
            paintTitle(g);
            return;
        case 2:
            paintSoundQuestion(g);
            return;
        case 3:
        case 4:
        case 10:
            paintInfo(g);
            return;
        case 7:
            paintMoreGames(g);
            return;
        case 11:
        case 12:
            paintScoreTable(g);
            return;
        case 13:
            paintNameEntry(g);
            return;
        case 14:
        case 15:
            paintOnline(g);
            return;
        case 19:
            paintScoreEntry(g);
            return;
        case 20:
            paintExitQuestion(g);
            return;
        case 100:
            paintMenu(g);
            return;
        default:
            return;
        }
    }

    private static void initLogo() {
        setSoftKeys(LABEL_EXIT, LABEL_SKIP);
        try {
            image = Image.createImage("/logo0.png");
        } catch (Throwable e) {
        }
    }

    private static void paintLogo(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (image != null) {
            // Anchor 20 is TOP|LEFT, so the offsets centre the image on the white screen.
            g.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, 20);
        }
    }

    private static void updateLogo() {
        // Moves to the title after more than 20 ticks or at once on 8; -4 goes to mode 5, the same
        // target as confirming the exit question.
        if (tick > 20 || scrollDirection == 8) {
            nextMode = 1;
        }
        if (scrollDirection == -4) {
            nextMode = 5;
        }
    }

    private static void initTitle() {
        setSoftKeys(LABEL_EXIT, LABEL_SKIP);
        try {
            image = Image.createImage("/title0.png");
        } catch (Throwable e) {
        }
    }

    private static void paintTitle(Graphics g) {
        if (image != null) {
            g.drawImage(image, 0, 0, 20);
        }
    }

    private static void updateTitle() {
        if (tick > 20 || scrollDirection == 8) {
            nextMode = 2;
            // Drops the title bitmap, since no later screen draws image.
            image = null;
        }
        if (scrollDirection == -4) {
            nextMode = 5;
        }
    }

    private static void initSoundQuestion() {
        resetDialog();
        showDialog(strings[80], strings[81], null, 0, 0, screenWidth, maxY);
        setSoftKeys(LABEL_NO, LABEL_YES);
    }

    private static void paintSoundQuestion(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateSoundQuestion() {
        // Key 8 stores 0 in saveData[2] and calls nextTrack at once; key -4 stores 1 without
        // starting a track.
        if (lastKey == 8) {
            saveData[2] = 0;
            nextMode = 100;
            nextTrack();
        } else if (lastKey == -4) {
            saveData[2] = 1;
            nextMode = 100;
        }
    }

    private static void initMenu() {
        menu = new GameWorld();
        menu.setup(0, 0, screenWidth, screenHeight, 0);
        ScoreSubmitter.recordView();
    }

    private static void paintMenu(Graphics g) {
        drawBackground(g);
        menu.render(g);
    }

    private static void updateMenu() {
        menu.update();
    }

    private static void initInfo() {
        resetDialog();
        String title = "";
        String body = "";
        switch (currentMode) {
        case 3:
            title = strings[71];
            // Mode 3 builds its body from the app's MIDlet-Version property, placed between two
            // strings.
            body = strings[72] + getAppProperty("MIDlet-Version") + "\n" + strings[73];
            break;
        case 4:
            title = strings[74];
            body = strings[75];
            break;
        case 10:
            title = strings[78];
            body = buildKeyHelp();
            break;
        }
        showDialog(title, body, null, 0, 0, screenWidth, maxY);
        setSoftKeys(LABEL_BACK, -1);
    }

    private static void paintInfo(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateInfo() {
        updateScroll();
    }

    /** Builds the long key-help paragraph with placeholders replaced. */
    public static String buildKeyHelp() {
        // Each placeholder is replaced once, with fixed key lists.
        String s = replaceFirst(strings[79], "%navkeys", "1, 2, 3, 4, 6, 7, 8, 9");
        s = replaceFirst(s, "%firekeys", "5");
        s = replaceFirst(s, "%mapkeys", "*");
        return s;
    }

    /**
     * Wraps text into lines that fit within maxWidth using
     * {@link GameEngine#font}.
     */
    public static String[] wrapText(String text, int maxWidth) {
        String[] lines = null;
        Font f = font;
        int i = 0;
        // Each pass emits one line starting at i. It ends at the next newline, or, if that is too
        // wide, at the last space before the first space where the text gets too wide. Example,
        // with 6 px per character, maxWidth 30 and "aaa bbb ccc": "aaa bbb ccc" is 66 px wide, the
        // scan stops at the space at index 7 (48 px), end becomes 3 and the line is "aaa"; the
        // next pass gives "bbb", and then "ccc" fits whole.
        while (i < text.length()) {
            int end = text.indexOf(10, i);
            if (end < 0) end = text.length() - 1;
            if (f.stringWidth(text.substring(i, end + 1)) > maxWidth) {
                int j = i;
                while (f.stringWidth(text.substring(i, j + 1)) <= maxWidth) {
                    j = text.indexOf(32, j + 1);
                    if (j < 0) break;
                }
                if (j < 0) {
                    end = text.lastIndexOf(32);
                } else {
                    end = text.lastIndexOf(32, j - 1);
                }
                // No usable space, as in a single long word: the line grows one character at a
                // time while the next wider substring stays under maxWidth.
                if (end <= i) {
                    end = i + 1;
                    while (f.stringWidth(text.substring(i, end + 1 + 1)) < maxWidth) {
                        end++;
                    }
                }
            }
            // The array grows by one slot per line; empty text leaves it null.
            if (lines == null) {
                lines = new String[1];
            } else {
                String[] tmp = lines;
                lines = new String[lines.length + 1];
                for (int k = 0; k < tmp.length; k++) {
                    lines[k] = tmp[k];
                }
            }
            // A closing newline is left off the line, and the trim below drops its trailing space.
            if (text.charAt(end) == '\n') {
                lines[lines.length - 1] = text.substring(i, end);
            } else {
                lines[lines.length - 1] = text.substring(i, end + 1);
            }
            lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();
            i = end + 1;
        }
        return lines;
    }

    private static void initMoreGames() {
        ScoreSubmitter.loadPubData();
        if (ScoreSubmitter.gameName == null || ScoreSubmitter.gameName.compareTo("") == 0) {
            ScoreSubmitter.gameName = " ";
        }
        if (ScoreSubmitter.publisher == null || ScoreSubmitter.publisher.compareTo("") == 0) {
            ScoreSubmitter.publisher = " ";
        }
        Image icon = null;
        if (ScoreSubmitter.pubIcon != null && ScoreSubmitter.pubIcon.length != 0) {
            icon = Image.createImage(ScoreSubmitter.pubIcon, 0, ScoreSubmitter.pubIcon.length);
        }
        resetDialog();
        showDialog(ScoreSubmitter.gameName, ScoreSubmitter.publisher, icon, 0, 0, screenWidth, maxY);
        int storeLabel;
        if (ScoreSubmitter.supportUrl == null) {
            storeLabel = -1;
        } else {
            storeLabel = LABEL_STORE;
        }
        setSoftKeys(LABEL_BACK, storeLabel);
        playBgm();
    }

    private static void paintMoreGames(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateMoreGames() {
        if (lastKey == 8) {
            ScoreSubmitter.openStore();
        }
        if (lastKey == -4) {
            stopBgm();
        }
        updateScroll();
    }

    private static void initScoreTable() {
        setSoftKeys(LABEL_BACK, -1);
        resetDialog();
        // Score tables are shown as columns; the row of the first name equal to the stored player
        // name is selected.
        columnMode = true;
        selectedLine = -1;
        // This local hides the static playerName field.
        String playerName = readString(7, 18);
        // Mode 11 shows the table at offset 37, and mode 12 the one at offset 147.
        Vector scores = loadScores(currentMode == 11);
        String body = "";
        // The ten vector entries alternate name and score; for example, i = 4 is the third name
        // and gives the line "3. name ", and i = 5 ends it with the score and a newline.
        for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                String name = (String) scores.elementAt(i);
                if (name.compareTo(playerName) == 0 && selectedLine == -1) {
                    selectedLine = i / 2;
                }
                body = body + (i / 2 + 1) + ". " + name + " ";
            } else {
                body = body + scores.elementAt(i) + "\n";
            }
        }
        showDialog(strings[84], body, null, 4, 0, screenWidth - 8, maxY);
    }

    private static void paintScoreTable(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateScoreTable() {
        updateScroll();
    }

    /**
     * True if {@code score} is high enough to be ranked. {@code alt}
     * selects the score table stored at offset 37 instead of 147.
     */
    public static boolean isScoreQualified(int score, boolean alt) {
        Vector scores = loadScores(alt);
        // Compares against the last, fifth score; a tie counts as qualified.
        if (((Integer) scores.elementAt(scores.size() - 1)).intValue() <= score) {
            return true;
        }
        return false;
    }

    /** Inserts {@code name}/{@code score} into the top-5 if qualified. */
    private static boolean insertScore(String name, int score, boolean alt) {
        Vector scores = loadScores(alt);
        // Needs strictly more than the last score; the last name and score pair is dropped to make
        // room.
        if (((Integer) scores.elementAt(scores.size() - 1)).intValue() < score) {
            scores.removeElementAt(scores.size() - 1);
            scores.removeElementAt(scores.size() - 1);
            int insertIdx = scores.size();
            // Scans from the bottom, so insertIdx ends at the highest-ranked entry the score
            // beats. Example: with [A,50,B,40,C,30,D,20] and score 35, the scan hits 20 and then
            // 30, gives insertIdx 4, and the new pair becomes rank 3.
            for (int i = scores.size() - 1; i >= 0; i--) {
                if (i % 2 == 1) {
                    int s = ((Integer) scores.elementAt(i)).intValue();
                    if (s < score) insertIdx = i - 1;
                }
            }
            scores.insertElementAt(new String(name), insertIdx);
            scores.insertElementAt(new Integer(score), insertIdx + 1);
            saveScores(scores, alt);
            return true;
        }
        return false;
    }

    private static Vector loadScores(boolean alt) {
        try {
            // Five entries, each a writeUTF string (2-byte length plus bytes) and a 4-byte int,
            // are read from a fixed 110-byte window; any read error returns null.
            byte[] buf = new byte[110];
            System.arraycopy(saveData, alt ? 37 : 147, buf, 0, 110);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            Vector scores = new Vector();
            for (int i = 0; i < 5; i++) {
                scores.addElement(new String(dis.readUTF()));
                scores.addElement(new Integer(dis.readInt()));
            }
            return scores;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void saveScores(Vector scores, boolean alt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int i = 0;
            while (i < 10) {
                dos.writeUTF((String) scores.elementAt(i++));
                dos.writeInt(((Integer) scores.elementAt(i++)).intValue());
            }
            byte[] raw = baos.toByteArray();
            // Writes only as many bytes as were produced, then persists the whole record.
            System.arraycopy(raw, 0, saveData, alt ? 37 : 147, raw.length);
            saveRecord();
        } catch (Throwable e) {
        }
    }

    // -------------------------------------------------------------------------
    //  Player name entry
    // -------------------------------------------------------------------------

    private static void initNameEntry() {
        // Places the field area just below one line of the regular font.
        menuTop = fontHeight + 6;
        startInput(readString(7, 18), 8, LABEL_OK);
        clampInput();
    }

    private static void paintNameEntry(Graphics g) {
        drawBackground(g);
        g.setFont(titleFont);
        int h = titleFont.getHeight();
        int y = 0;
        drawImageAt(g, 114, 0, -getImageHeight(114) + menuTop, 20);
        drawOutlinedText(g, strings[82], 8, 0, 20, 0xFFA32B, 0x000000);
        // Centres two title-font lines plus a 5 px gap between menuTop and maxY; for example,
        // menuTop 20, maxY 200 and h 16 give fieldY 91 and inputY 112.
        int fieldY = menuTop + (maxY - menuTop - h - h - 5) / 2;
        drawOutlinedText(g, strings[83], screenWidth / 2, fieldY, 17, 0xFFA32B, 0x000000);
        inputY = fieldY + (h + 5);
        inputX = (screenWidth - titleFont.stringWidth(inputText)) / 2;
        drawInput(g);
    }

    private static void updateNameEntry() {
        // -4 leaves only when the cursor is at index 0.
        if (lastKey == -4 && cursorIndex == 0) {
            nextMode = 100;
        }
        // Confirming needs a non-empty name and no pending key code 53 (KEY_NUM5); the name is
        // written at offset 7 and saved.
        if (lastKey == 8 && pendingKey != 53 && inputText.compareTo("") != 0) {
            writeString(inputText, 7);
            saveRecord();
            nextMode = 100;
        }
        updateInput();
    }

    // -------------------------------------------------------------------------
    //  Score submission and ranking list
    // -------------------------------------------------------------------------

    private static void initOnline() {
        onlineResult = 0;
        stopMidi();
        resetDialog();
        showDialog(strings[86], strings[93], null, 4, 0, screenWidth - 8, maxY);
        onlineState = 0;
        setSoftKeys(LABEL_BACK, -1);
        String name = readString(7, 18);
        int score = readInt24(260);
        // Mode 15 calls submitScore with a null name and 0; mode 14 sends the stored name and the
        // 24-bit score read at offset 260. Both then go on as mode 14.
        if (currentMode == 15) {
            ScoreSubmitter.submitScore(null, 0L);
        } else {
            ScoreSubmitter.submitScore(name, score);
        }
        currentMode = 14;
    }

    private static void paintOnline(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    public static void setOnlineResult(int v) {
        // Maps 0 to 1, 2 to 3, 3 to 4 and any other value to 1.
        if (v == 0) {
            onlineResult = 1;
        } else if (v == 2) {
            onlineResult = 3;
        } else if (v == 3) {
            onlineResult = 4;
        } else {
            onlineResult = 1;
        }
    }

    private static void initScoreList() {
        resetDialog();
        showDialog(strings[86], " ", null, 4, 0, screenWidth - 8, maxY);
        columnMode = true;
        // When rankSplit is not 10, a "***" row is inserted at rankSplit and later rows shift down
        // by one. Example: 11 rows with rankSplit 5 give 12 items, with rows 5 to 10 at items 6 to
        // 11; the selection index is shifted by the same one.
        String[] items = new String[ScoreSubmitter.rows.length + (ScoreSubmitter.rankSplit == 10 ? 0 : 1)];
        for (int i = 0; i < items.length; i++) {
            if (i < ScoreSubmitter.rankSplit) {
                items[i] = ScoreSubmitter.rows[i][0] + " " + ScoreSubmitter.rows[i][1] + " " + ScoreSubmitter.rows[i][2];
            } else if (i == ScoreSubmitter.rankSplit) {
                items[i] = "***";
            } else if (i > ScoreSubmitter.rankSplit) {
                items[i] = ScoreSubmitter.rows[i - 1][0] + " " + ScoreSubmitter.rows[i - 1][1] + " " + ScoreSubmitter.rows[i - 1][2];
            }
        }
        setLines(items);
        selectedLine = (int) ScoreSubmitter.rankOffset + (ScoreSubmitter.rankSplit == 10 ? 0 : 1);
        onlineState = 3;
    }

    private static void updateOnline() {
        switch (onlineState) {
        case 0:
            // Polls each tick until onlineResult is set; -4 goes back to the menu while waiting.
            if (onlineResult == 4) {
                initScoreList();
            } else if (onlineResult == 3) {
                resetDialog();
                showDialog(strings[86], ScoreSubmitter.message, null, 4, 0, screenWidth - 8, maxY);
                onlineState = 2;
                setSoftKeys(-1, LABEL_OK);
            } else if (onlineResult == 1) {
                resetDialog();
                showDialog(strings[86], strings[94], null, 4, 0, screenWidth - 8, maxY);
                onlineState = 1;
            }
            if (lastKey == -4) {
                nextMode = 100;
                return;
            }
            return;
        case 1:
            updateScroll();
            return;
        case 2:
            // Key 8 swaps the server message for the ranking list; -4 is ignored and skips the
            // scroll for that tick.
            if (lastKey == 8) {
                initScoreList();
                setSoftKeys(LABEL_BACK, -1);
            }
            if (lastKey == -4) {
                return;
            }
            updateScroll();
            return;
        case 3:
            updateScroll();
            return;
        default:
            return;
        }
    }

    // -------------------------------------------------------------------------
    //  Name entry followed by high-score insertion
    // -------------------------------------------------------------------------

    private static void initScoreEntry() {
        stopMidi();
        initNameEntry();
        scoreEntryState = 0;
    }

    private static void paintScoreEntry(Graphics g) {
        drawBackground(g);
        switch (scoreEntryState) {
        case 0:
            paintNameEntry(g);
            return;
        case 1:
            drawDialog(g);
            return;
        default:
            return;
        }
    }

    private static void updateScoreEntry() {
        switch (scoreEntryState) {
        case 0:
            if (lastKey == -4 && cursorIndex == 0) {
                nextMode = 100;
            }
            if (lastKey == 8 && pendingKey != 53 && inputText.compareTo("") != 0) {
                writeString(inputText, 7);
                saveRecord();
                // Unless LevelScreen.mode is 6, LevelScreen.score goes into the table at offset 37
                // and that table is shown as mode 11. Otherwise the stored score at offset 260
                // goes into the table at offset 147.
                if (LevelScreen.mode != 6) {
                    insertScore(inputText, LevelScreen.score, true);
                    nextMode = 11;
                    return;
                }
                int score = readInt24(260);
                insertScore(inputText, score, false);
                // With online submission enabled, asks whether to submit, and key 8 then leads to
                // mode 14; otherwise the table is shown as mode 12.
                if (onlineEnabled) {
                    resetDialog();
                    showDialog(strings[86], strings[95], null, 0, 0, screenWidth, maxY);
                    setSoftKeys(LABEL_NO, LABEL_YES);
                    scoreEntryState = 1;
                } else {
                    nextMode = 12;
                }
            }
            updateInput();
            return;
        case 1:
            if (lastKey == 8) {
                nextMode = 14;
            } else if (lastKey == -4) {
                nextMode = 100;
            }
            return;
        default:
            return;
        }
    }

    private static void initExitQuestion() {
        resetDialog();
        showDialog(strings[90], strings[91], null, 0, 0, screenWidth, maxY);
        setSoftKeys(LABEL_NO, LABEL_YES);
    }

    private static void paintExitQuestion(Graphics g) {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateExitQuestion() {
        if (lastKey == 8) {
            // Confirming goes to mode 5, the same mode the logo and title reach on -4.
            nextMode = 5;
            return;
        }
        if (lastKey == -4) {
            nextMode = 100;
            return;
        }
        updateScroll();
        // Reset after the scroll step, so no key stays set.
        lastKey = 0;
    }
}
