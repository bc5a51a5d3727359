/*
 * Runs one play session on a scrolling tile board. It sets up the board, a shared sprite vector
 * and a player, either for one of five numbered levels or for an endless mode (currentMode 6). A
 * single static state value chooses what render and onShow do each frame: 0 intro message, 1
 * in-game menu, 2 play, 3 controls dialog, 4 quit question, 5 result message and 6 splash. The
 * constructor picks the level and score and leaves the splash showing; update then builds the
 * world and moves into play or the intro. Level progress and a 24-bit score go into saveData at
 * slot saveData[1] and are persisted with saveRecord.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tortevik.TorteVikMidlet;

/**
 * Session data sits in static fields, so only one session exists at a time, and the static helpers
 * below act on it directly.
 */
public final class LevelScreen extends GameEngine
{

    public static TileMapView board;
    public static Vector sprites;
    public static Sprite player;
    /**
     * Starts at -20 and rises by one each frame while player health is negative, so the result
     * appears 20 frames after death.
     */
    public static int deathTimer;
    public static int levelIndex;
    public static int score;
    /**
     * Counts frames. Level play counts down and endless play counts up from 40. The HUD shows
     * (timeLeft - 40) / 10 as seconds, so 2400 displays 236 s, drawn as 3:56.
     */
    public static int timeLeft;
    /**
     * Initial board scroll position, x then y, for level indices 0 to 4.
     */
    public static final int levelStarts[][] =
    {
        {
            113, 1095
        }, {
        323, 1263
    }, {
        209, 1159
    }, {
        289, 1311
    }, {
        161, 1195
    }
    };
    /**
     * Selects the branch in render and onShow: 0 intro, 1 menu, 2 play, 3 controls, 4 quit
     * question, 5 result, 6 splash.
     */
    public static int state;
    public static int mode;
    /**
     * 360 unsigned 16-bit values read from data resource 0 and parsed by spawnLevel.
     */
    public static int levelData[];
    /**
     * Width of one cell in the digit strip image 116, which holds 13 cells plus 2 extra pixels.
     */
    public static int digitWidth;
    /**
     * Width of one of the 12 segments in the bar image 115.
     */
    public static int segmentWidth;
    public String textLines[];
    /**
     * Y of the first message line. updateMessage moves it up, so text scrolls through the box.
     */
    public int messageY;
    public int textHeight;
    public int messageLineHeight;



    /**
     * Current left edge of the message box. It starts off screen to the right and slides toward
     * boxX.
     */
    public int textX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int boxX;
    public int messageColor;

    public static GameWorld menu;
    /**
     * Mode 16 starts a new game and saves level 0 with score 0 at once. Mode 17 continues from the
     * saved slot, and the score is read only when the saved level is not 0. Mode 6 uses level -1,
     * which spawnLevel and the levelStarts lookup never reach.
     */
    public LevelScreen()
    {
        mode = currentMode;
        if (currentMode == 16)
        {
            levelIndex = 0;
            score = 0;
            saveProgress(levelIndex, score);
        } else
        if (currentMode == 17)
        {
            levelIndex = saveData[25 + saveData[1]];
            score = levelIndex != 0 ? readInt24(28 + saveData[1] * 3) : 0;
        } else
        if (currentMode == 6)
        {
            levelIndex = -1;
            score = 0;
        }
        setSoftKeys(-1, -1);
        // Stays on the splash until update builds the world, because onShow does nothing in state
        // 6.
        state = 6;
    }

    /**
     * Builds or rebuilds the whole session for levelIndex. It is called at start, after a failed
     * attempt (same level) and after a cleared level (levelIndex already raised). It creates a new
     * board, sprite vector and player each time.
     */
    public final void update()
    {
        preloadImages();
        digitWidth = (getImage(116).getWidth() - 2) / 13;
        segmentWidth = getImage(115).getWidth() / 12;
        if (currentMode == 6)
            timeLeft = 40;
        else
        {
            // Level countdown: 2400 frames, or 3600 on the last level (index 4). At 40 the final
            // phase starts.
            timeLeft = 2400;
            if (levelIndex == 4)
                timeLeft = 3600;
            // Rereads the score saved at the start of this level. A retry after death therefore
            // drops points earned in the failed attempt, and level 0 always starts at 0.
            score = levelIndex != 0 ? readInt24(28 + saveData[1] * 3) : 0;
        }
        deathTimer = -20;
        board = new TileMapView();
        board.loadLevel(levelIndex);
        sprites = new Vector();
        player = new Sprite(currentMode == 6 ? 200 : 105, currentMode == 6 ? 200 : 1367, 1, 0, null, 10, board, sprites);
        sprites.addElement(player);
        if (currentMode != 6)
        {
            board.scrollX = levelStarts[levelIndex][0];
            board.scrollY = levelStarts[levelIndex][1];
        }
        // The conditional binds looser than the subtraction, so endless mode targets (200,200) as
        // it is. Level mode centres the player: x = 105 - (screenWidth - player.width) / 2.
        board.setTarget(currentMode == 6 ? 200 : 105 - (screenWidth - player.width) / 2, currentMode == 6 ? 200 : 1367 - (maxY - player.height) / 2);
        if (currentMode == 6)
        {
            // exitIndex -1 means the board has no exit. Otherwise a type-12 pair of sprites is
            // placed on that tile row.
            if (board.exitIndex != -1)
                spawnSprite(board.tileWidth + 10, board.exitIndex * board.tileHeight + 19, 12);
        } else
        {
            spawnLevel(levelIndex);
        }
        initMenu();
        if (currentMode == 6)
        {
            // Endless mode goes straight to play. Levels first show the intro text for strings[13
            // + levelIndex].
            state = 2;
            setSoftKeys(LABEL_MENU, -1);
        } else
        {
            initIntro();
        }
    }

    /**
     * Calls getImageWidth for image indices 0 to 142 and ignores the results. Its only effect is
     * whatever loading getImageWidth does.
     */
    private static void preloadImages()
    {
        for (int i = 0; i < 143; i++)
            getImageWidth(i);

    }
    public final void render(Graphics g)
    {
        switch (state)
        {
        default:
            break;

        case 0: // '\0'
            renderWorld(g);
            renderHud(g);
            renderMessage(g);
            break;

        case 1: // '\001'
            renderMenu(g);
            break;

        case 2: // '\002'
            renderWorld(g);
            renderHud(g);
            break;

        case 3: // '\003'
            renderControls(g);
            break;

        case 4: // '\004'
            renderQuitQuestion(g);
            break;

        case 5: // '\005'
            renderWorld(g);
            renderHud(g);
            renderResult(g);
            break;

        case 6: // '\006'
            renderSplash(g);
            break;
        }
    }

    /**
     * Shifts drawing down 17 pixels, below the HUD strip. The three sprite passes set the layers:
     * type 16 first, then every type outside 12 to 16, then types 12 to 15. Board layer 1 and the
     * minimap go on top. Each pass walks the vector from the end, so earlier elements are drawn
     * over later ones. Sprites are skipped unless their rectangle overlaps the screenWidth by maxY
     * view.
     */
    private static void renderWorld(Graphics g)
    {
        g.translate(0, 17);
        try
        {
            board.drawLayer(g, 0);
            for (int i = sprites.size() - 1; i >= 0; i--)
            {
                Sprite s;
                if ((s = (Sprite) sprites.elementAt(i)).type == 16 && rectOverlap(s.posX - board.scrollX, s.posY - board.scrollY, s.width, s.height, 0, 0, screenWidth, maxY))
                    s.render(g);
            }

            for (int i = sprites.size() - 1; i >= 0; i--)
            {
                Sprite s;
                if ((s = (Sprite) sprites.elementAt(i)).type != 14 && s.type != 13 && s.type != 12 && s.type != 15 && s.type != 16 && rectOverlap(s.posX - board.scrollX, s.posY - board.scrollY, s.width, s.height, 0, 0, screenWidth, maxY))
                    s.render(g);
            }

            for (int i = sprites.size() - 1; i >= 0; i--)
            {
                Sprite s;
                if (((s = (Sprite) sprites.elementAt(i)).type == 14 || s.type == 13 || s.type == 12 || s.type == 15) && rectOverlap(s.posX - board.scrollX, s.posY - board.scrollY, s.width, s.height, 0, 0, screenWidth, maxY))
                    s.render(g);
            }
            board.drawLayer(g, 1);
            board.drawMinimap(g, 0, (maxY - 17 - TileMapView.minimapHeight) / 2);
        }
        catch (Throwable T)
        {
            // Undoes the translation before returning so that HUD and message drawing are not
            // offset.
            g.translate(0, -17);
            return;
        }
        g.translate(0, -17);
    }

    /**
     * Per-frame logic for the current state. Input is reset unless a key is pending.
     */
    public final void onShow()
    {
        if (pendingKey == -1)
            resetInputState();
        switch (state)
        {
        default:
            break;

        case 0: // '\0'
            updateIntro();
            updateBoard();
            break;

        case 1: // '\001'
            updateMenu();
            break;

        case 2: // '\002'
            if (currentMode == 6)
            {
                timeLeft++;
                // In endless mode, every 50 frames and while fewer than 50 sprites exist, each of
                // the four corner spots one tile in from the map edge is probed with a temporary
                // sprite. An enemy spawns only if findCollision returns -1 for that spot. The type
                // is 8 when randomInt(30) returns 0, otherwise 10 when randomInt(50) returns 0,
                // else 0.
                if (sprites.size() < 50 && timeLeft % 50 == 0)
                {
                    Sprite s;
                    if (Sprite.findCollision(s = new Sprite(board.tileWidth + 1, board.tileHeight + 1, 4, 0, null, 5, board, sprites), sprites) == -1)
                        spawnSprite(board.tileWidth + 1, board.tileHeight + 1, randomInt(30) != 0 ? randomInt(50) != 0 ? 0 : 10 : 8);
                    if (Sprite.findCollision(s = new Sprite(board.mapPixelWidth - 2 * board.tileWidth, board.tileHeight + 1, 4, 0, null, 5, board, sprites), sprites) == -1)
                        spawnSprite(board.mapPixelWidth - 2 * board.tileWidth, board.tileHeight + 1, randomInt(30) != 0 ? randomInt(50) != 0 ? 0 : 10 : 8);
                    if (Sprite.findCollision(s = new Sprite(board.mapPixelWidth - 2 * board.tileWidth, board.mapPixelHeight - 2 * board.tileHeight, 4, 0, null, 5, board, sprites), sprites) == -1)
                        spawnSprite(board.mapPixelWidth - 2 * board.tileWidth, board.mapPixelHeight - 2 * board.tileHeight, randomInt(30) != 0 ? randomInt(50) != 0 ? 0 : 10 : 8);
                    if (Sprite.findCollision(s = new Sprite(board.tileWidth + 1, board.mapPixelHeight - 2 * board.tileHeight, 4, 0, null, 5, board, sprites), sprites) == -1)
                        spawnSprite(board.tileWidth + 1, board.mapPixelHeight - 2 * board.tileHeight, randomInt(30) != 0 ? randomInt(50) != 0 ? 0 : 10 : 8);
                }
                if (player.health < 0 && deathTimer < 0)
                    deathTimer++;
                if (player.health < 0 && deathTimer >= 0)
                    showResult();
                // Key -4 opens the menu, but updateAll still runs once more this frame.
                if (lastKey == -4)
                    state = 1;
            } else
            {
                timeLeft--;
                // Checks for exactly 40, which the countdown passes only once, so the final phase
                // starts a single time.
                if (timeLeft == 40)
                    startFinalPhase();
                if (player.health < 0 && deathTimer < 0)
                    deathTimer++;
                // && binds tighter than ||. The level ends when time runs out (41 frames after the
                // final phase starts), when the goal is touched, or when the player is dead and
                // the death delay has passed.
                if (timeLeft < 0 || board.touchedGoal || player.health < 0 && deathTimer >= 0)
                    showResult();
                if (lastKey == -4)
                    state = 1;
            }
            updateAll();
            break;

        case 3: // '\003'
            updateControls();
            break;

        case 4: // '\004'
            updateQuitQuestion();
            break;

        case 5: // '\005'
        {
            // The result box reads input first. The world then keeps simulating with all keys,
            // lastKey and scrollDirection cleared, so sprites get no input. Those values are
            // restored afterwards for the next frame.
            updateResult();

            // Key code 42 is dropped before the backup, so it is not restored.
            if (lastKey == 42)
                lastKey = 0;
            boolean keyBackup[] = new boolean[keyPressed.length];
            int lastKeyBackup = lastKey;
            lastKey = 0;
            int scrollDirBackup = scrollDirection;
            scrollDirection = 0;

            for (int i = 0; i < keyBackup.length; i++)
                keyBackup[i] = keyPressed[i];
            for (int i = 0; i < keyBackup.length; i++)
                keyPressed[i] = false;

            updateAll();
            for (int i = 0; i < keyBackup.length; i++)
                keyPressed[i] = keyBackup[i];
            lastKey = lastKeyBackup;
            scrollDirection = scrollDirBackup;
            break;
        }

        case 6: // '\006'
            break;
        }
    }

    private void updateAll()
    {
        updateBoard();
        updateSprites();
    }

    private static void updateBoard()
    {
        board.onShow();
    }

    /**
     * Walks backwards so that removeElementAt(i) does not skip the next element. Endless mode
     * updates every sprite, type 16 is always updated, and other sprites only while on screen.
     */
    private static void updateSprites()
    {
        for (int i = sprites.size() - 1; i >= 0; i--)
        {
            Sprite s = (Sprite) sprites.elementAt(i);
            if (currentMode == 6)
                s.onShow();
            else
            if (s.type == 16)
                s.onShow();
            else
            if (rectOverlap(s.posX - board.scrollX, s.posY - board.scrollY, s.width, s.height, 0, 0, screenWidth, maxY))
                s.onShow();
            // A tag of 0 removes the sprite. A positive tag counts down one per pass and a
            // negative tag is left alone. With tag 3 and no change from onShow, the sprite is
            // removed on the fourth pass.
            if (s.tag == 0)
                sprites.removeElementAt(i);
            else
            if (s.tag > 0)
                s.tag--;
        }

    }

    // levelData holds, per level, 12 groups of a count followed by that many x/y pairs
    private void spawnLevel(int levelNum)
    {
        // -1 is the endless level, which has no placed sprites.
        if (levelNum == -1)
            return;
        if (levelData == null)
            loadLevelData();
        if (sprites == null)
            sprites = new Vector();
        int data;
        int level = data = 0;
        // i is the group index 0 to 11, and it is also the spawn type passed to spawnSprite. After
        // group 11 the level counter advances. Groups of earlier levels are skipped by jumping 2n
        // values, and the loop returns once it passes levelNum.
        for (int i = 0; data < levelData.length;)
        {
            if (level > levelNum)
                return;
            if (i > 11)
            {
                i = 0;
                level++;
            }
            int n = levelData[data++];
            if (level == levelNum)
            {
                for (int j = 0; j < n; j++)
                    spawnSprite(levelData[data++], levelData[data++], i);

            } else
            {
                data += n * 2;
            }
            i++;
        }

    }

    /**
     * Reads 360 big-endian 16-bit values. After the array is allocated, a read failure prints the
     * stack trace and leaves the remaining entries at 0.
     */
    private static void loadLevelData()
    {
        try
        {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(TorteVikMidlet.getResource(0, TorteVikMidlet.DATA_TYPE_DATA)));
            if (levelData == null)
                levelData = new int[360];
            for (int i = 0; i < 360; i++)
            {
                int data1 = data.readByte();
                int data2 = data.readByte();
                // readByte is signed, so 256 is added to bring each byte into 0 to 255. Bytes 1
                // and -100 give 1 * 256 + 156 = 412.
                if (data1 < 0)
                    data1 += 256;
                if (data2 < 0)
                    data2 += 256;
                levelData[i] = data1 * 256 + data2;
            }

            return;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return;
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
            return;
        }
    }

    /**
     * Maps a spawn type (a group index from levelData, or a type chosen in endless mode) to Sprite
     * constructor arguments. It adds the result to sprites.
     */
    private static void spawnSprite(int baseX, int baseY, int spawnType)
    {
        Sprite sprite = null;
        switch (spawnType)
        {
        case 0: // '\0'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 7, board, sprites);
            break;

        // A multi-part sprite: a head (argument 8) followed by four parts (argument 9). The first
        // part sits at the head width of image 93 plus 1, and each further part adds the width of
        // image 94 plus 1. With widths 20 and 10, parts land at baseX + 21, 32, 43 and 54. Only
        // the head gets update(). This case adds its own sprites and returns.
        case 1: // '\001'
        {
            Sprite sprite2 = new Sprite(baseX, baseY, 4, 0, null, 8, board, sprites);
            sprite2.update();
            sprites.addElement(sprite2);

            int gap1 = getImageWidth(93) + 1;
            int gap2 = getImageWidth(94) + 1;

            for (int i = 0; i < 4; i++)
            {
                Sprite part = new Sprite(baseX + gap1 + i * gap2, baseY, 4, 0, null, 9, board, sprites);
                sprites.addElement(part);
            }

            return;
        }

        case 2: // '\002'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 1, board, sprites);
            break;

        case 3: // '\003'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 4, board, sprites);
            break;

        case 4: // '\004'
            sprite = new Sprite(baseX, baseY, 4, 0, null, 2, board, sprites);
            break;

        case 5: // '\005'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 2, board, sprites);
            break;

        case 6: // '\006'
            sprite = new Sprite(baseX, baseY, 4, 0, null, 3, board, sprites);
            break;

        case 7: // '\007'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 3, board, sprites);
            break;

        case 8: // '\b'
            sprite = new Sprite(baseX, baseY, 4, 0, null, 6, board, sprites);
            break;

        case 9: // '\t'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 6, board, sprites);
            break;

        case 10: // '\n'
            sprite = new Sprite(baseX, baseY, 4, 0, null, 5, board, sprites);
            break;

        case 11: // '\013'
            sprite = new Sprite(baseX, baseY, 2, 0, null, 5, board, sprites);
            break;

        // A two-part form of case 1: a head and one part, with the part placed just past image 93.
        case 12: // '\f'
        {
            Sprite sprite1 = new Sprite(baseX, baseY, 4, 0, null, 8, board, sprites);
            sprite1.update();
            sprites.addElement(sprite1);
            sprite = new Sprite(baseX + getImageWidth(93) + 1, baseY, 4, 0, null, 9, board, sprites);
            break;
        }
        }
        sprite.update();
        if (sprite != null)
            sprites.addElement(sprite);
    }

    private void renderHud(Graphics g)
    {
        // Image 114 is drawn with its bottom edge at y = 17, filling the HUD strip. Anchor 20 is
        // TOP|LEFT.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageGuarded(g, 114, 0, -getImageHeight(114) + 17, 20);
        if (state != 2)
            return;
        // Layout from the left: a 6-digit score at x = 2, the health bar after 7 digit cells, and
        // the clock after 8 digit cells plus the 12 bar segments. The clock separator is blank for
        // 5 ticks, then shown for 5.
        drawNumber(g, score, 6, false, 2, 1);
        drawBar(g, player.health, Sprite.healthValues[10], 7 * digitWidth, 1);
        drawTime(g, (timeLeft - 40) / 10, tick / 5 % 2 == 0, 8 * digitWidth + 12 * segmentWidth, 1);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one cell of the strip by clipping to one cell and shifting the image left by
     * digitWidth * cell. Cell 0 is used for blank padded positions, cells 1 to 10 for digits 0 to
     * 9, and cells 11 and 12 for the separator with space set or not. Digit 7 shown normally uses
     * cell 8. The clip starts 1 pixel further right for cells 11 and 12.
     */
    private static void drawDigit(Graphics g, int digit, boolean space, int x, int y)
    {
        Image number = getImage(116);
        if (digit == -1)
            digit = space ? 11 : 12;
        else
        if (digit >= 0 && !space)
            digit++;
        g.setClip(x + (digit != 11 && digit != 12 ? 0 : 1), y, digitWidth + 1, number.getHeight());
        g.drawImage(number, x - digitWidth * digit, y, 20);
    }

    /**
     * Pads with zeros to the given width. Padded leading positions are drawn as cell 0 unless
     * forceShowDigits is set. Score 345 over 6 digits becomes "000345", and its first three cells
     * are blank.
     */
    private void drawNumber(Graphics g, int number, int digits, boolean forceShowDigits, int x, int y)
    {
        String s = Integer.toString(number);
        int emptyDigits = digits - s.length();
        while (s.length() < digits)
            s = "0" + s;
        for (int i = 0; i < digits; i++)
            drawDigit(g, s.charAt(i) - 48, forceShowDigits ? false : i < emptyDigits, x + i * digitWidth, y);

    }

    private void drawZeroPair(Graphics g, int x, int y)
    {
        for (int i = 0; i < 2; i++)
            drawDigit(g, 0, true, x + i * digitWidth, y);

    }

    /**
     * Splits seconds into minutes and remainder: 236 gives 3 and 56. Minutes are a single cell,
     * and a zero minute is drawn blank.
     */
    private void drawTime(Graphics g, int seconds, boolean forceBlank, int x, int y)
    {
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        // In endless mode from 10 minutes on, the clock alternates every 5 ticks between a shown
        // 9:59 and blank cells.
        if (currentMode == 6 && minutes >= 10)
        {
            drawDigit(g, tick % 10 < 5 ? 9 : 0, tick % 10 >= 5, x, y);
            drawDigit(g, -1, tick % 10 >= 5, x + digitWidth + 1, y);
            if (tick % 10 < 5)
                drawNumber(g, 59, 2, true, x + 2 * digitWidth - 1, y);
            else
                drawZeroPair(g, x + 2 * digitWidth - 1, y);
        } else
        {
            drawDigit(g, minutes, minutes == 0, x, y);
            drawDigit(g, -1, forceBlank, x + digitWidth + 1, y);
            drawNumber(g, seconds, 2, true, x + 2 * digitWidth - 1, y);
        }
    }

    /**
     * Draws the full bar image, then darkens segments from 11 down to just above filledSegments. A
     * value of half of max gives 6, so segments 7 to 11 are darkened. A full value darkens none.
     * Integer division truncates toward zero, so a small negative health with a max above 12 still
     * gives 0 and leaves segment 0 lit.
     */
    private static void drawBar(Graphics g, int value, int max, int x, int y)
    {
        Image fill = getImage(115);
        g.setClip(0, 0, screenWidth, 17);
        g.drawImage(fill, x, y, 20);
        g.setColor(0x645F10);
        int filledSegments = 12 * value / max;
        for (int i = 11; i > filledSegments; i--)
            g.fillRect(x + segmentWidth * i + 1, y + 1, segmentWidth - 1, fill.getHeight() - 2);

    }


    /**
     * The box is inset by 1/20 of the width and of maxY below the 17-pixel HUD. It takes 9/10 of
     * the width and 9/10 of the play height, less 5.
     */
    private void initIntro()
    {
        showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, strings[13 + levelIndex]);
        messageColor = 0xffffff;
        state = 0;
    }

    private void renderMessage(Graphics g)
    {
        renderMessageBox(g);
    }

    private void updateIntro()
    {
        updateMessage();
        // The intro ends once all text has scrolled above the top (messageY + textHeight < 0) or
        // on key 8. Input is then cleared so the skipping key does not act in play.
        if (messageY + textHeight < 0 || lastKey == 8)
        {
            state = 2;
            textLines = null;
            scrollDirection = 0;
            lastKey = 0;
            keyPressed[5] = false;
            setSoftKeys(LABEL_MENU, -1);
        }
    }



    /**
     * Starts the box 10 pixels beyond the right screen edge and the text at 2/3 of maxY. Lines are
     * wrapped to the box width minus 2.
     */
    private void showMessage(int x, int y, int w, int h, String text)
    {
        textX = screenWidth + 10;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxX = x;
        textLines = GameScreens.wrapText(text, boxWidth - 2);
        messageLineHeight = font.getHeight() + 2;
        messageY = (2 * maxY) / 3;
        textHeight = textLines.length * messageLineHeight;
        setSoftKeys(-1, LABEL_SKIP);
    }

    /**
     * Tiles image 117 over the box, with one extra tile per axis to cover the remainder, and clips
     * to the box. Text is clipped one pixel shorter than the fill and drawn centred (anchor 17,
     * TOP|HCENTER).
     */
    private void renderMessageBox(Graphics g)
    {
        int sw = getImageWidth(117);
        int sh = getImageHeight(117);
        int n1 = boxWidth / sw + 1;
        int n2 = boxHeight / sh + 1;
        g.setClip(textX, boxY, boxWidth + 1, boxHeight + 1);
        for (int i = 0; i < n1; i++)
        {
            for (int j = 0; j < n2; j++)
                drawImageGuarded(g, 117, textX + i * sw, boxY + j * sh, 20);

        }

        drawFrame(g, textX, boxY, boxWidth, boxHeight);
        g.setClip(textX, boxY, boxWidth + 1, boxHeight);
        g.setColor(messageColor);
        for (int i = 0; i < textLines.length; i++)
            g.drawString(textLines[i], textX + boxWidth / 2, messageY + i * messageLineHeight, 17);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void updateMessage()
    {
        // Moves a quarter of the remaining distance, at least 1, so it reaches boxX exactly. From
        // 186 to 8 the first step is 44.
        if (textX > boxX)
            textX -= Math.max(1, (textX - boxX) / 4);
        // With the unconditional decrement below, direction 1 moves the text down a net 5 (capped
        // at boxHeight - 1), direction 6 moves it up 6, and otherwise it moves up 1 per frame.
        if (scrollDirection == 1)
            messageY = Math.min(boxHeight, messageY + 5 + 1);
        else
        if (scrollDirection == 6)
            messageY -= 5;
        messageY--;
    }


    /**
     * A new menu each session, with the selection reset to the first entry.
     */
    private static void initMenu()
    {
        menu = new GameWorld();
        GameWorld.selectedIndex = 0;
        menu.setup(0, 0, screenWidth, screenHeight, 1);
    }

    private static void renderMenu(Graphics g)
    {
        drawBackground(g);
        menu.render(g);
    }

    /**
     * After menu.update, a nextMode of 17 resumes play, 10 opens controls and 18 asks about
     * quitting. Each is consumed to -1 and the menu is rebuilt. lastKey is cleared every frame so
     * menu keys do not carry over.
     */
    private void updateMenu()
    {
        menu.update();
        if (nextMode == 17)
        {
            nextMode = -1;
            state = 2;
            menu.setup(0, 0, screenWidth, screenHeight, 1);
            setSoftKeys(LABEL_MENU, -1);
        } else
        if (nextMode == 10)
        {
            nextMode = -1;
            menu.setup(0, 0, screenWidth, screenHeight, 1);
            showControls();
        } else
        if (nextMode == 18)
        {
            nextMode = -1;
            menu.setup(0, 0, screenWidth, screenHeight, 1);
            showQuitQuestion();
        }
        lastKey = 0;
    }


    private static void showControls()
    {
        state = 3;
        resetDialog();
        showDialog(strings[78], GameScreens.buildKeyHelp(), null, 0, 0, screenWidth, maxY);
        setSoftKeys(LABEL_BACK, -1);
    }

    private static void renderControls(Graphics g)
    {
        drawBackground(g);
        drawDialog(g);
    }

    private static void updateControls()
    {
        if (lastKey == -4)
        {
            state = 1;
            return;
        } else
        {
            updateScroll();
            lastKey = 0;
            return;
        }
    }

    private static void showQuitQuestion()
    {
        state = 4;
        resetDialog();
        showDialog(strings[88], strings[89], null, 0, 0, screenWidth, maxY);
        setSoftKeys(LABEL_NO, LABEL_YES);
    }

    private static void renderQuitQuestion(Graphics g)
    {
        drawBackground(g);
        drawDialog(g);
    }

    /**
     * Key 8 confirms, resetting the menu selection and requesting mode 100. Key -4 returns to the
     * menu, and anything else scrolls the dialog.
     */
    private static void updateQuitQuestion()
    {
        if (lastKey == 8)
        {
            GameWorld.selectedIndex = 0;
            nextMode = 100;
            return;
        }
        if (lastKey == -4)
        {
            state = 1;
            return;
        } else
        {
            updateScroll();
            lastKey = 0;
            return;
        }
    }

    /**
     * Chooses the result text. Endless mode stores its score 24-bit at offset 260. Reaching the
     * goal when saveData[5] is 0 shows strings[113] and saves nothing. Any other goal adds the
     * remaining frames as bonus and saves the next level. Time-out or death shows strings[20]
     * without saving.
     */
    private void showResult()
    {
        state = 5;
        if (currentMode == 6)
        {
            writeInt24(score, 260);
            saveRecord();
            String message = null;
            if (GameScreens.isScoreQualified(score, false))
                message = strings[22] + "\n" + strings[23] + ": " + score + "$!";
            else
                message = strings[22] + "\n" + strings[21] + ": " + score + "$!";
            showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, message);
            messageColor = 0xffffff;
            return;
        }
        if (board.touchedGoal)
        {
            if (saveData[5] == 0)
            {
                showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, strings[18] + "\n" + strings[21] + ": " + score + "$!\n" + strings[113]);
                messageColor = 0xffffff;
                return;
            }
            // A bonus of the frames left: score 1200 with timeLeft 900 saves 2100 for the next
            // level.
            score += timeLeft;
            saveProgress(levelIndex + 1, score);
            if (levelIndex == 4)
            {
                showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, strings[19] + "\n" + strings[21] + ": " + score + "$!");
                messageColor = 0xffffff;
            } else
            {
                showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, strings[18] + "\n" + strings[21] + ": " + score + "$!");
                messageColor = 0xffffff;
            }
        } else
        {
            showMessage(screenWidth / 20, 17 + maxY / 20, (9 * screenWidth) / 10, (9 * (maxY - 17)) / 10 - 5, strings[20]);
            messageColor = 0xffffff;
        }
    }

    private void renderResult(Graphics g)
    {
        renderMessageBox(g);
    }

    /**
     * Follows the same branches as showResult once the text has scrolled off or key 8 is pressed.
     * Endless mode goes to mode 19 when online and the score qualifies, else to 100. The last
     * level resets the saved level to 0 and goes to 19 or 100 by qualification. Other goals
     * advance the level and rebuild, and failure rebuilds the same level.
     */
    private void updateResult()
    {
        if (currentMode == 6)
        {
            updateMessage();
            if (messageY + textHeight < 0 || lastKey == 8)
            {
                textLines = null;
                if (onlineEnabled && GameScreens.isScoreQualified(readInt24(260), false))
                    nextMode = 19;
                else
                    nextMode = 100;
            }
            return;
        }
        if (board.touchedGoal)
        {
            if (saveData[5] == 0)
            {
                updateMessage();
                if (messageY + textHeight < 0 || lastKey == 8)
                {
                    textLines = null;
                    nextMode = 100;
                }
            } else
            if (levelIndex == 4)
            {
                updateMessage();
                if (messageY + textHeight < 0 || lastKey == 8)
                {
                    levelIndex = 0;
                    saveData[25 + saveData[1]] = (byte) levelIndex;
                    saveRecord();
                    textLines = null;
                    if (GameScreens.isScoreQualified(score, true))
                        nextMode = 19;
                    else
                        nextMode = 100;
                }
            } else
            {
                updateMessage();
                if (messageY + textHeight < 0 || lastKey == 8)
                {
                    levelIndex++;
                    update();
                }
            }
            return;
        } else
        {
            updateMessage();
            if (messageY + textHeight < 0 || lastKey == 8)
                update();
            return;
        }
    }

    /**
     * The slot is saveData[1]. The level byte goes at 25 + slot and the score at 28 + 3 * slot, so
     * slot 1 uses 26 and 31.
     */
    private static void saveProgress(int level, int score)
    {
        saveData[25 + saveData[1]] = (byte) level;
        writeInt24(score, 28 + saveData[1] * 3);
        saveRecord();
    }

    /**
     * Clears touchedGoal. Two extra sprites (argument 0) are placed at the bottom-left and
     * bottom-right of the current view, using the width of image 92 to keep the right one inside.
     * The player then gets action 5. The phase lasts 41 frames, until timeLeft drops below 0.
     */
    private static void startFinalPhase()
    {
        board.touchedGoal = false;
        Sprite s1 = new Sprite(board.scrollX + 10, board.scrollY + maxY - 10, 2, 0, null, 0, board, sprites);
        sprites.addElement(s1);
        Sprite s2 = new Sprite((board.scrollX + screenWidth - 10) - getImageWidth(92), board.scrollY + maxY - 1, 2, 0, null, 0, board, sprites);
        sprites.addElement(s2);
        player.performAction(5);
    }

    private static void renderSplash(Graphics g)
    {
        drawBackground(g);
        g.setColor(0xffffff);
        // Anchor 17 centres the text horizontally at mid-width, with its top at half of maxY.
        g.drawString(strings[96], screenWidth / 2, maxY / 2, 17);
    }
}
