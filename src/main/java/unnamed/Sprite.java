/*
 * Simulates and draws on-map objects of types 0 to 16. The integer type selects behaviour through
 * switches and indexes the per-type stat tables. Every sprite holds the shared sprites Vector and
 * the TileMapView, so its actions can append new sprites (shots, splashes, score labels, flashes)
 * and test tile and sprite collisions. Each frame a caller runs onShow, which picks or reads an
 * action code and hands it to performAction, and then render, which turns world coordinates into
 * screen ones by subtracting the map scroll. Directions follow the numeric keypad (2 up, 8 down, 4
 * left, 6 right, and 1, 3, 7, 9 the diagonals), and action codes are 0 idle, 1 advance, 2 fire, 3
 * and 4 turn, 5 destroy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Sprite extends GameEngine
{
    
    /**
     * Unique per instance, taken from the static counter; findCollision compares ids so that a
     * sprite never collides with itself.
     */
    public int id = nextId ();
    /**
     * World pixel coordinates of the top-left corner; render subtracts TileMapView.scrollX and
     * scrollY to get screen positions.
     */
    public int posX;
    public int posY;
    /**
     * Collision box size, taken from the image of spriteFrame, except for type 11, which is a
     * square of 2 or 3 pixels.
     */
    public int width;
    public int height;
    /**
     * Pixels covered by one advance action, from stepValues; types 11 and 10 split it into 4- and
     * 2-pixel substeps so they can test collisions along the way.
     */
    public int stepSize;
    /**
     * Keypad direction 1 to 9; it indexes the turn, spawn-offset and hitPoints tables, so it must
     * stay within 0 to 9.
     */
    public int direction;
    /**
     * Direction the type 10 sprite wants to face, set from the pressed digit; performAction(1)
     * turns toward it one step per call before it moves at all.
     */
    public int keyIndex;
    /**
     * Lowered by splash sprites in update; once it drops below zero, onShow triggers action 5.
     */
    public int health;
    public int damage;
    public int rateFactor;
    /**
     * Goes up by one on every onShow; firing needs it at zero or above and then resets it to
     * cooldownFor(rateFactor).
     */
    public int shotCooldown;
    /**
     * Base image index; render adds a direction or animation offset to it.
     */
    public int spriteFrame;
    /**
     * Offset added to spriteFrame when drawing. Walking sprites toggle it between 0 and 1, types
     * 12 to 16 use it as a lifetime counter, and type 15 starts it at -4 to delay appearing.
     */
    public int animFrame;
    /**
     * Shared list of sprites; new sprites are appended to it, and collisions are searched in it.
     */
    public Vector sprites;
    public TileMapView board;

    /**
     * For type 11 it is 1 for a 3-pixel shot and 0 for a 2-pixel one; for type 16 it holds the
     * GameEngine.tick at creation, which paces its frames.
     */
    public int baseTick;
    /**
     * Counts constructions to hand out ids.
     */
    public static int instanceCount = 0;

    /**
     * Gives the next direction around the cycle 2, 1, 4, 7, 8, 9, 6, 3 and back to 2, so 2 (up)
     * maps to 1 (up-left); indices 0 and 5 map to 0.
     */
    public static final int[] turnClockwise = {
        0,  
        4,   
        1, 
        2,  
        7,
        0,
        3,
        8,
        9,
        6
    };

    /**
     * Walks the reverse cycle 2, 3, 6, 9, 8, 7, 4, 1, so 2 maps to 3 and 3 maps to 6; indices 0
     * and 5 map to 0.
     */
    public static final int[] turnCounterClockwise = {
        0, 
        2,
        3,
        6,
        1,
        0,
        9,
        4,
        7,
        8
    };

    /**
     * Quarter turn among the four axis directions, 2 to 4 to 8 to 6 to 2, with every diagonal
     * mapping to 0; applying it twice reverses a heading, so 2 becomes 8.
     */
    public static final int[] turnAcrossA = {
        0, 
        0,
        4,
        0,
        8,
        0,
        2,
        0,
        6,
        0
    };
    /**
     * Quarter turn the other way, 2 to 6 to 8 to 4 to 2, again with diagonals mapping to 0.
     */
    public static final int[] turnAcrossB = {
        0,  
        0,
        6,
        0,
        2,
        0,
        8,
        0,
        4,
        0
    };

    /**
     * Indexed by type; a destroyed sprite adds (saveData[1] + 1) * 10 * its value to the score, so
     * type 7 at saveData[1] 0 yields 100.
     */
    public static final int[] scoreValues = {
        0,   
        20,
        60,
        50,
        40,
        150,
        70,
        10,
        30,
        30,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    };

    /**
     * Starting health before the constructor multiplies it by saveData[1] + 1; type 10 is left
     * unscaled.
     */
    public static final int[] healthValues = {
          100,    
           100,
           30,
           50,
          100,
          200,
           100,
           10,
           50,
           50,
          300,
            0,
            0,
            0,
            0,
        10000,
            0
    };

    /**
     * Pixels per advance action; 0 for types that never advance this way, such as 1 and 4.
     */
    public static final int[] stepValues = {
        10,
         0,
         2,
         1,
         0,
         1,
         1,
         2,
         1,
         1,
         10,
         20,
         0,
         0,
         0,
         0,
         0
    };

    /**
     * Damage carried by each type's shots or splash; types 11 to 14 instead take the damage passed
     * to the constructor.
     */
    public static final int[] damageValues = {
        10,  
        0, 
         2,  
         1,  
         0,
        50, 
        25,  
        10, 
         0,  
         0,
        25,  
         0,   
        10, 
        25,   
        50,
         0,
         0
    };

    /**
     * Divisor for cooldownFor, so a larger value means faster fire: 90 gives a 6-frame gap and 20
     * gives a 30-frame gap.
     */
    public static final int[] rateValues = {
        1, 
        1,
        1,
        1,
        1,
        10,
        15,
        20,
        1,
        1,
        90,
        1,
        1,
        1,
        1,
        1,
        1
    };

    /**
     * Offset from a type 5 sprite's top-left where its shot spawns, indexed by direction; only the
     * rows for 2, 4, 6 and 8 are non-zero, which matches the axis directions chooseAction gives
     * types 5 and 6.
     */
    public static final byte[][] spawnOffsetsType5 = {
        { 0,  0}, 
        { 0,  0},
        { 7, -4},
        { 0,  0},
        {-4,  7},
        { 0,  0},
        {29,  8},
        { 0,  0},
        { 7, 33},
        { 0,  0}
    };
    /**
     * Same layout as spawnOffsetsType5, used by type 6.
     */
    public static final byte[][] spawnOffsetsType6 = {
        { 0,  0},
        { 0,  0},
        { 6, -4},
        { 0,  0},
        {-4,  6},
        { 0,  0},
        {29,  6},
        { 0,  0},
        { 6, 29},
        { 0,  0}
    };
    /**
     * Shot spawn offsets for type 7, filled in for all eight directions.
     */
    public static final byte[][] spawnOffsetsType7 = {
        { 0,  0},
        {-3, -3},
        {11, -3},
        {25, -3},
        {-4, 11},
        { 0,  0},
        {25, 11},
        {-4, 25},
        {11, 25},
        {25, 25}
    };

    /**
     * Shot spawn offsets for the type 10 sprite, one row per direction.
     */
    public static final byte[][] spawnOffsetsType10 = {
        { 0,  0},
        { 0, -4},
        {10, -4},
        {28, -4},
        {-4, 10},
        { 0,  0},
        {34, 10},
        {-4, 28},
        {10, 34},
        {33, 29}
    };
    
    /**
     * For each direction, four x,y points relative to the type 10 sprite's top-left that outline
     * it when rotated; performAction(1) tests this outline against a type 7 sprite's rectangle to
     * decide whether to destroy it. Rows 0 and 5 are all zeros.
     */
    public static final byte[][] hitPoints = {
        {0,  0, 0,  0, 0,  0, 0,  0},
        {8, 11, 14, 5, 24, 15, 18, 21},
        {7,  7, 18, 7, 18, 20, 7,  20},
        {15, 5, 21, 11, 11, 21, 4,  15},
        {6,  7, 20, 7, 20, 18, 6,  18},
        {0,  0, 0,  0, 0,  0, 0,  0},
        {9,  7, 21, 7, 21, 17, 9,  17},
        {14, 5, 20, 11, 12, 20, 5,  15},
        {7,  8, 18, 8, 18, 21, 7,  21},
        {6, 11, 14, 5, 23, 13, 16, 21}
    };
    /**
     * The type 10 sprite's previous action code; action 0 recentres the camera only when this is
     * not already 0, which means only on the first idle call after moving.
     */
    public int lastAction;
    public int type;
    /**
     * Text drawn by a type 15 sprite.
     */
    public String label;
    
    public Sprite (int x, int y, int startDir, int projectileDamage, String labelText, int typeId, TileMapView boardRef, Vector spritesRef)
    {
        // Starts active. A tag of -1 lets onShow update the sprite, 4 marks it as exploded (still
        // drawn but no longer updated), and 0 stops both drawing and actions.
        this.tag = -1;
        this.posX = x;
        this.posY = y;
        this.direction = startDir;
        this.board = boardRef;
        this.sprites = spritesRef;
        this.type = typeId;
        // Example: type 2 at saveData[1] 1 starts with 30 * 2 = 60 health.
        this.health = healthValues[this.type] * (GameEngine.saveData[1] + 1);
        this.stepSize = stepValues[this.type];
        this.rateFactor = rateValues[this.type];
        this.damage = damageValues[this.type];
        switch (this.type)
        {
            // projectile: a plain rectangle whose size depends on its damage
            case 11: this.damage = projectileDamage;
            // baseTick doubles as the size offset: 0 gives a 2x2 box for shots carrying type 7's
            // damage of 10, and 1 gives 3x3 for any other damage, such as 25.
            this.baseTick = 1;
            if (this.damage == damageValues[7])
                this.baseTick = 0;
            this.width = (this.height = this.baseTick + 2); break; 
            // Types 12 to 14 share one image base and carry the creator's damage, which update
            // applies as splash.
            case 12: 
            case 13:
            case 14:
            this.damage = projectileDamage;
            this.spriteFrame = 0x53;
            break;
            case 1: this.spriteFrame = 0x5f; break;                                                
            case 0: this.spriteFrame = 0x5c; break;                                                
            case 4: this.spriteFrame = 0x60; break;                                                
            case 10: this.spriteFrame = 0x2f;
            // Type 10 keeps its unscaled health of 300 whatever saveData[1] is.
            this.health = healthValues[this.type]; break;                               
            case 7: this.spriteFrame = 0x41;
            break;
            // Types 2 and 3 pick one of two image bases by axis; a diagonal start direction leaves
            // spriteFrame at 0.
            case 2: if (startDir == 2 || startDir == 8)
            this.spriteFrame = 0x61;
            else if (startDir == 4 || startDir == 6)
            this.spriteFrame = 0x62;
            break;
            case 3: if (startDir == 2 || startDir == 8)
            this.spriteFrame = 0x65;
            else if (startDir == 4 || startDir == 6)
            this.spriteFrame = 0x66;
            break;
            // Types 8 and 9 always start facing left (4), whatever startDir is.
            case 8: this.direction = 4;
            this.spriteFrame = 0x5d; break;                                               
            case 9: this.direction = 4;
            this.spriteFrame = 0x5e; break;                                               
            case 5: this.spriteFrame = 0x69; break;                                                 
            case 6: this.spriteFrame = 0x6d; break;          
            // Clamps the position so the text, measured in smallFont, lands inside the visible
            // area around the current scroll.
            case 15: int w = GameEngine.smallFont.stringWidth (labelText);
            int h = GameEngine.smallFont.getHeight ();
            if (x > TileMapView.scrollX + GameEngine.screenWidth - w)
                this.posX = TileMapView.scrollX + GameEngine.screenWidth - w - 2;
            if (x < TileMapView.scrollX)
                this.posX = TileMapView.scrollX + 4;
            if (y > TileMapView.scrollY + GameEngine.maxY + h - 17)
                this.posY = TileMapView.scrollY + GameEngine.maxY - h - 2;
            if (y < TileMapView.scrollY)
                this.posY = TileMapView.scrollY + 2;
            this.label = labelText;
            // Four onShow calls pass before the label draws or rises.
            this.animFrame = -4;
            break;
            case 16: this.spriteFrame = 0x7d;
            // Frames advance every 20 ticks counted from this tick.
            this.baseTick = GameEngine.tick;
            break;
        }
        // Every other type sizes its box from its image; type 15 leaves spriteFrame at 0, so it
        // takes image 0's size.
        if (this.type != 11)
        {
        this.width = GameEngine.getImageWidth (this.spriteFrame);
        this.height = GameEngine.getImageHeight (this.spriteFrame);
        }
    }

    /**
     * Applies a one-off adjustment right after construction; performAction calls it on splash
     * sprites before adding them to the list. For types 12 to 14 it shrinks the box to a sixth
     * (type 12) or half of the image and moves the corner up-left. For example, a 40-pixel-wide
     * type 14 frame becomes 20 wide and shifts left by 10. It then subtracts damage from each
     * overlapping sprite.
     */
    public final void update ()
    {
        switch (this.type)
        {
            case 8: 
            this.posY -= 2;
            break;
            case 12:
            case 13:
            case 14:
            this.width /= this.type == 12 ? 6 : 2;
            this.height /= this.type == 12 ? 6 : 2;
            this.posX -= this.width / (this.type == 12 ? 6 : 2); 
            this.posY -= this.height / (this.type == 12 ? 6 : 2); 
            // The splash is not yet in the list here, so it never hits itself. Each overlapping
            // sprite, effects included, loses damage health and is destroyed on its next onShow
            // once it is below zero.
            for (int o = 0; o < this.sprites.size (); o++)
                if (((Sprite)this.sprites.elementAt (o)).collidesWith (this))
                    ((Sprite)this.sprites.elementAt (o)).health -= this.damage;
            GameEngine.vibrate ();
            break;
            case 3: 
            this.spriteFrame = 0x65;
            break;
            case 2: 
            this.spriteFrame = 0x61;
            break;
        }
    }
    
    /**
     * Maps 2, 4, 6 and 8 to image offsets 0 to 3; diagonals and any other value fall back to 0.
     */
    private int directionIndex ()
    {
        if (this.direction == 2) return 0;
        else if (this.direction == 4) return 1;
        else if (this.direction == 6) return 2;
        else if (this.direction == 8) return 3;
        return 0;
    }
    
    /**
     * Skips sprites with tag 0; anchor 20 is Graphics.TOP | Graphics.LEFT, so every position given
     * is a top-left corner.
     */
    public final void render (Graphics g)
    {
        if (this.tag == 0) return;
        switch (this.type)
        {
            case 0: 
            case 1: 
            case 8: 
            case 9: 
            case 4: GameEngine.drawImageAt (g, this.spriteFrame + this.animFrame, this.posX - TileMapView.scrollX + 0, this.posY - TileMapView.scrollY + 0, 20);
            break;
            case 12: 
            case 13:
            case 14:
            // Type 12 is drawn 13 pixels left and 24 pixels up from its shrunken box; the other
            // types draw at the box corner.
            case 16: GameEngine.drawImageAt (g, this.spriteFrame + this.animFrame, this.posX - TileMapView.scrollX + (this.type == 12 ? -13 : 0), this.posY - TileMapView.scrollY + (this.type == 12 ? -24 : 0), 20);
            break;
            case 5:
            case 6: 
            case 2: 
            case 3:
            {
                int dir = directionIndex ();
                GameEngine.drawImageAt (g, this.spriteFrame + dir, this.posX - TileMapView.scrollX, this.posY - TileMapView.scrollY, 20);
                break;
            }
            case 10:
            case 7: 
            // Two frames per direction: direction 1 uses spriteFrame + 0 or + 1 according to
            // animFrame, and direction 9 uses + 16 or + 17.
            GameEngine.drawImageAt (g, this.spriteFrame + ((this.direction - 1) * 2) + this.animFrame, this.posX - TileMapView.scrollX, this.posY - TileMapView.scrollY, 20);
            break;
            // Hidden during the negative delay. The clip is set to the play area above maxY, and
            // the previous font is restored afterwards so later drawing keeps the caller's font.
            case 15: if (this.animFrame < 0)
                return;
            g.setClip (0, 0, GameEngine.screenWidth, GameEngine.maxY);
            Font font = g.getFont ();
            g.setFont (GameEngine.smallFont);
            GameEngine.drawOutlinedText (g, this.label, this.posX - TileMapView.scrollX, this.posY - TileMapView.scrollY, 20, 0xff0000, 0);
            g.setFont (font);
            break;
            // Shots are plain filled rectangles in colour 0.
            case 11: g.setColor (0);
            g.fillRect (this.posX - TileMapView.scrollX, this.posY - TileMapView.scrollY, this.width, this.height);
            break;
        }
    }
    
    /**
     * Runs one frame of logic, but only while tag is negative. AI types take their action from
     * chooseAction, type 10 reads keys, types 8 and 11 always advance, and effects count out their
     * lifetime. Afterwards a sprite whose health is below zero gets action 5.
     */
    public final void onShow ()
    {
        if (this.tag >= 0) return;
        // Example: a rate of 20 sets the cooldown to -30, so after 30 calls it is back at 0 and
        // the sprite may fire again.
        this.shotCooldown++;
        switch (this.type)
        {
            case 2: 
            case 3: 
            case 7: 
            case 6: 
            case 5: 
            case 0: performAction (chooseAction ());
            break;
            // Each pressed digit other than 0 and 5 sets scrollDirection to its character code,
            // where '0' is 48, and later digits overwrite earlier ones. The checks below override
            // this with a diagonal when two axis keys are held, so 2 and 4 together give 49, the
            // code for '1'.
            case 10: for (int k = 0; k < GameEngine.keyPressed.length; k++)
                if (GameEngine.keyPressed[k] && k != 0 && k != 5)
                    GameEngine.scrollDirection = 48 + k;
            if (GameEngine.keyPressed[2] && GameEngine.keyPressed[4])
                GameEngine.scrollDirection = 49;
            if (GameEngine.keyPressed[2] && GameEngine.keyPressed[6])
                GameEngine.scrollDirection = 51;
            if (GameEngine.keyPressed[8] && GameEngine.keyPressed[4])
                GameEngine.scrollDirection = 55;
            if (GameEngine.keyPressed[6] && GameEngine.keyPressed[8])
                GameEngine.scrollDirection = 57;
            // Key 5 sets the fire code 8, overriding any direction.
            if (GameEngine.keyPressed[5])
                GameEngine.scrollDirection = 8;
            // Key code 42 ('*') toggles the side panel outside mode 6 and retargets the camera for
            // the new visible width.
            if (GameEngine.lastKey == 42 && GameEngine.currentMode != 6)
            {
                this.board.panelOpen = !this.board.panelOpen; 
                this.board.setTarget (this.posX - (GameEngine.screenWidth + (this.board.panelOpen ? TileMapView.minimapWidth : -2 * TileMapView.minimapWidth) - this.width) / 2, 
                this.posY - (GameEngine.maxY - this.height) / 2);
            }
            else if ((GameEngine.lastKey == 8 || GameEngine.scrollDirection == 8) && GameEngine.pendingKey != -1)
                performAction (2);
            else if (GameEngine.scrollDirection > 48 && GameEngine.scrollDirection <= 57)
            {
                // Turns the character code back into a keypad direction 1 to 9 for
                // performAction(1).
                this.keyIndex = GameEngine.scrollDirection - 48;
                performAction (1);
            }
            else performAction (0);
            break;
            case 8: performAction (1);
            break;
            case 11: performAction (1);
            break;
            case 12: 
            case 13:
            case 14:
            // While animFrame is negative it only counts up. After that, types 13, 14 and 15
            // advance to 8 and are removed there, while type 12 is removed once animFrame reaches
            // 1, so it lives two frames.
            case 15: if (this.animFrame < 0)
            {
                this.animFrame++; 
                return;
            }
            if (this.animFrame < 8 && (!(this.type == 12 && this.animFrame == 1)))
                performAction (1);
            else
                performAction (5);
            break;
            // Advances a frame whenever tick - baseTick is a multiple of 20, and is removed once
            // animFrame reaches 4.
            case 16: if ((GameEngine.tick - this.baseTick) % 20 == 0)
                performAction (1);
            if (this.animFrame >= 4)
                performAction (5);
            break;
        }
        // Health of exactly 0 does not trigger destruction; only a value below zero does.
        if (this.health < 0) performAction (5);
    }
    
    /**
     * Applies action code type to this sprite; the parameter shadows the field, so this.type
     * selects the behaviour and type selects the action. Nothing happens once tag is 0, and codes
     * a type does not handle are ignored.
     */
    public final void performAction (int type)
    {
        if (this.tag == 0) return;
        switch (this.type)
        {
            case 16:
            case 14: 
            case 13: 
            case 12: 
            if (type == 1)
                this.animFrame++;
            else if (type == 5)
                this.tag = 0;
            break;
            case 15:
            if (type == 1)
            {
                this.animFrame++;
                this.posY--;
            }
            else if (type == 5)
                this.tag = 0;
            break;
            case 11: 
            switch (type)
            {
                // Advances in stepSize / 4 substeps of 4 pixels (5 substeps for stepValues 20) and
                // checks tiles and sprites after each one; a hit becomes action 5.
                case 1: int i = 0;
                for (i = 0; i < this.stepSize / 4; i++)
                {
                    move (4);
                    if (this.board.isBlocked (this) || Sprite.findCollision (this, this.sprites) != -1)
                    {
                        performAction (5);
                        return;
                    }
                }
                // A shot that has left the screen rectangle is removed without any splash.
                if (!GameEngine.rectOverlap (this.posX - TileMapView.scrollX, this.posY - TileMapView.scrollY, this.width, this.height, 0, 0, GameEngine.screenWidth, GameEngine.maxY))
                    this.tag = 0;
                break;
                // The impact spawns a type 12 splash at the shot's corner carrying the shot's
                // damage; update deals that damage before the splash joins the list.
                case 5: Sprite sprite = new Sprite (this.posX, this.posY, 1, this.damage, null, 12, this.board, this.sprites);
                sprite.update ();
                this.sprites.addElement (sprite);
                this.tag = 0;
                break;
            }
            break;
            case 10: switch (type)
            {
                case 2:
                {
                    // Same cooldown gate as the other shooters; with rateValues[10] at 90, type 10
                    // can fire every 6 frames.
                    if (this.shotCooldown < 0)
                        break;
                    this.shotCooldown = cooldownFor (this.rateFactor);
                    Sprite sprite = new Sprite (this.posX + Sprite.spawnOffsetsType10[this.direction][0], this.posY + Sprite.spawnOffsetsType10[this.direction][1], this.direction, this.damage, null, 11, this.board, this.sprites);
                    this.sprites.addElement (sprite);
                    break;
                }
                case 5:
                {
                    this.health = 0;
                    this.tag = 4;
                    // Centres a type 14 splash on the sprite, dealing its damage to anything
                    // overlapping; tag 4 keeps the wreck drawn but stops updates.
                    Sprite flash = new Sprite (this.posX + this.width / 2, this.posY + this.height / 2, 1, this.damage, null, 14, this.board, this.sprites);
                    flash.update ();
                    this.sprites.addElement (flash);
                    break;
                }
                case 1:
                {
                    this.lastAction = type;
                    int i = 0;
                    int l = 0;
                    int x1;
                    int x2;
                    int y1;
                    int y2;
                    int x3;
                    int y3;
                    int x4;
                    int y4;
                    int direction;
                    if (this.direction != this.keyIndex)
                    {
                        // turn one step the shorter way towards the pressed direction
                        this.animFrame = 0;
                        // Counts the steps to keyIndex through each table, restoring direction
                        // after each count, and then takes one step with the table that needed
                        // fewer, using turnCounterClockwise on a tie. Example: from 2 to 6,
                        // turnClockwise needs 6 steps and turnCounterClockwise 2, so the sprite
                        // turns to 3.
                        direction = this.direction;
                        while (this.direction != this.keyIndex)
                        {
                            this.direction = Sprite.turnClockwise[this.direction];
                            i++;
                        }
                        this.direction = direction;
                        while (this.direction != this.keyIndex)
                        {
                            this.direction = Sprite.turnCounterClockwise[this.direction];
                            l++;
                        }
                        this.direction = direction;
                        if (i < l) this.direction = Sprite.turnClockwise[this.direction];
                        else this.direction = Sprite.turnCounterClockwise[this.direction];
                    }
                    else
                    {
                        // Walking toggles between two frames and moves up to stepSize / 2 substeps
                        // of 2 pixels, which is 5 substeps for a stepSize of 10.
                        this.animFrame++;
                        this.animFrame %= 2;
                        for (int k = 0; k < this.stepSize / 2; k++)
                        {
                            move (2);
                            // Touching a type 7 sprite destroys it only if the rotated hitPoints
                            // outline overlaps its rectangle; either way i is reset, so a type 7
                            // sprite never stops the walk.
                            if ((i = Sprite.findCollision (this, this.sprites)) != -1 && ((Sprite)this.sprites.elementAt (i)).type == 7)
                            {
                                x1 = this.posX + Sprite.hitPoints[this.direction][0];
                                y1 = this.posY + Sprite.hitPoints[this.direction][1];
                                x2 = this.posX + Sprite.hitPoints[this.direction][2];
                                y2 = this.posY + Sprite.hitPoints[this.direction][3];
                                x3 = this.posX + Sprite.hitPoints[this.direction][4];
                                y3 = this.posY + Sprite.hitPoints[this.direction][5];
                                x4 = this.posX + Sprite.hitPoints[this.direction][6];
                                y4 = this.posY + Sprite.hitPoints[this.direction][7];
                                if (GameEngine.rotatedRectsOverlap (((Sprite)this.sprites.elementAt (i)).posX, ((Sprite)this.sprites.elementAt (i)).posY, ((Sprite)this.sprites.elementAt (i)).width, ((Sprite)this.sprites.elementAt (i)).height, x1, y1, x2, y2, x3, y3, x4, y4))
                                {
                                    ((Sprite)this.sprites.elementAt (i)).performAction (5);
                                    ((Sprite)this.sprites.elementAt (i)).tag = 0;
                                }
                                i = -1;
                            }
                            // A tile or any other sprite blocks the walk: the last 2 pixels are
                            // undone and walking stops.
                            if (this.board.isBlocked (this) || i != -1)
                            {
                                move (-2);
                                break;
                            }
                        }
                        // Places the camera target so the sprite sits toward the edge opposite its
                        // heading, with the usable width reduced by the minimap and map offset.
                        // Facing 6 puts it at the left edge and facing 2 near the bottom, leaving
                        // more view ahead.
                        if (this.direction == 2)
                            this.board.setTarget (this.posX - (GameEngine.screenWidth - TileMapView.minimapWidth - TileMapView.mapOffsetX - this.width) / 2, this.posY - GameEngine.maxY + 17 + this.height);
                        else if (this.direction == 4)
                            this.board.setTarget (this.posX - GameEngine.screenWidth + TileMapView.minimapWidth + TileMapView.mapOffsetX + this.width, this.posY - (GameEngine.maxY + 17 - this.height) / 2);
                        else if (this.direction == 6)
                            this.board.setTarget (this.posX, this.posY - (GameEngine.maxY + 17 - this.height) / 2);
                        else if (this.direction == 8)
                            this.board.setTarget (this.posX - (GameEngine.screenWidth - TileMapView.minimapWidth - TileMapView.mapOffsetX - this.width) / 2, this.posY);
                        else if (this.direction == 1)
                            this.board.setTarget (this.posX - GameEngine.screenWidth + TileMapView.minimapWidth + TileMapView.mapOffsetX + this.width, this.posY - GameEngine.maxY + 17 + this.height);
                        else if (this.direction == 3)
                            this.board.setTarget (this.posX, this.posY - GameEngine.maxY + 17 + this.height);
                        else if (this.direction == 7)
                            this.board.setTarget (this.posX - GameEngine.screenWidth + TileMapView.minimapWidth + TileMapView.mapOffsetX + this.width, this.posY);
                        else if (this.direction == 9)
                            this.board.setTarget (this.posX, this.posY);
                    }
                    break;
                }
                // On the first idle call after another action, centres the camera on the sprite
                // with easing 10 on both axes and updates the board once; lastAction then stays 0,
                // so this runs only once per pause.
                case 0: if (this.lastAction != 0)
                {
                    this.board.setTarget (this.posX - (GameEngine.screenWidth - TileMapView.minimapWidth - TileMapView.mapOffsetX - this.width) / 2, this.posY - (GameEngine.maxY + 17 - this.height) / 2);
                    this.board.easeX = 10;
                    this.board.easeY = 10;
                    this.board.onShow ();
                }
                this.lastAction = type;
                break;
            }
            break;
            case 9: switch (type)
            {
                case 5: explode ();
                break;
                // Type 9 reacts only to destruction; it moves only when a type 8 sprite pushes it.
                case 0: case 1: return;
            }
            break;
            case 8: 
            switch (type)
            {
                case 1:
                {
                    // Gathers every type 8 sprite in the list, not only this one. It also gathers
                    // any type 9 whose posX lies before the right edge of the last gathered sprite
                    // plus 2, in list order, so a chain of type 9 sprites behind a type 8 moves
                    // with it.
                    Vector pushed = new Vector ();
                    int i = 0;
                    Sprite sprite;
                    for (i = 0; i < this.sprites.size (); i++)
                    {
                        if ((sprite = (Sprite)this.sprites.elementAt (i)).type == 8)
                            pushed.addElement (sprite);
                        if (sprite.type == 9)
                            if (pushed.size () != 0 && ((Sprite)pushed.lastElement ()).posX + ((Sprite)pushed.lastElement ()).width + 2 > sprite.posX)
                                pushed.addElement (sprite);
                    }
                    for (i = 0; i < pushed.size (); i++)
                    {
                        sprite = (Sprite)pushed.elementAt (i);
                        // The whole group shifts by stepSize, left when this sprite faces 4 and
                        // right otherwise.
                        sprite.posX += (this.direction == 4 ? -this.stepSize : this.stepSize);
                    }
                    for (i = 0; i < pushed.size (); i++)
                    {
                        sprite = (Sprite)pushed.elementAt (i);
                        if (this.board.isBlocked (sprite) || Sprite.findCollision (sprite, this.sprites) != -1)
                        {
                            // blocked: the whole group steps back, then reverses once
                            for (int j = 0; j < pushed.size (); j++)
                                ((Sprite)pushed.elementAt (j)).posX -= (this.direction == 4 ? -this.stepSize : this.stepSize);
                            // Only this sprite reverses; the other sprites in the group keep their
                            // directions.
                            if (this.direction == 4)
                                this.direction = 6;
                            else if (this.direction == 6)
                                this.direction = 4;
                            break;
                        }
                    }
                    break;
                }
                case 5: explode ();
                break;
                case 0: return;
            }
            break;
            case 7: switch (type)
            {
                // Actions 4 and 3 step through the two turn tables and reset the walk frame;
                // chooseAction calls them to count turns.
                case 4: this.animFrame = 0;
                this.direction = Sprite.turnCounterClockwise[this.direction];
                break;
                case 3: this.animFrame = 0;
                this.direction = Sprite.turnClockwise[this.direction];
                break;
                case 2:
                {
                    if (this.shotCooldown < 0) return;
                    this.shotCooldown = cooldownFor (this.rateFactor);
                    Sprite sprite = new Sprite (this.posX + Sprite.spawnOffsetsType7[this.direction][0], this.posY + Sprite.spawnOffsetsType7[this.direction][1], this.direction, this.damage, null, 11, this.board, this.sprites);
                    this.sprites.addElement (sprite);
                    break;
                }
                case 5:
                {
                    this.health = 0;
                    // Unlike explode, tag 0 removes the sprite at once, and its flash is a type 16
                    // that deals no splash damage.
                    this.tag = 0;
                    // Example: type 7 at saveData[1] 0 adds 1 * 10 * 10 = 100, and the label reads
                    // "$100".
                    LevelScreen.score += ((GameEngine.saveData[1] + 1) * 10 * (Sprite.scoreValues[this.type]));
                    Sprite points = new Sprite (this.posX, this.posY, 1, 0, "$" + ((GameEngine.saveData[1] + 1) * 10 * (Sprite.scoreValues[this.type])), 15, this.board, this.sprites);
                    this.sprites.addElement (points);
                    Sprite flash = new Sprite (this.posX, this.posY, 1, 0, null, 16, this.board, this.sprites);
                    this.sprites.addElement (flash);
                    break;
                }
                // Moves stepSize with no collision check; chooseAction returns 1 for type 7 only
                // after tryStep has found the step free.
                case 1: this.animFrame++;
                this.animFrame %= 2;
                move (this.stepSize);
                break;
                case 0: return;
            }
            break;
            case 6:
            case 5: if (type == 2)
            {
                if (this.shotCooldown < 0) return;
                this.shotCooldown = cooldownFor (this.rateFactor);
                // The spawn offset comes from spawnOffsetsType5 or spawnOffsetsType6, chosen by
                // type and indexed by direction.
                Sprite sprite = new Sprite (this.posX + (this.type == 5 ? Sprite.spawnOffsetsType5[this.direction][0] : Sprite.spawnOffsetsType6[this.direction][0]), this.posY + (this.type == 5 ? Sprite.spawnOffsetsType5[this.direction][1] : Sprite.spawnOffsetsType6[this.direction][1]), this.direction, this.damage, null, 11, this.board, this.sprites);
                this.sprites.addElement (sprite);
            }
            else if (type == 1)
            {
                // Moves one pixel at a time up to stepSize, undoing the pixel that first hits a
                // tile or a sprite.
                for (int k = 0; k < this.stepSize; k++)
                {
                    move (1);
                    if (this.board.isBlocked (this) || Sprite.findCollision (this, this.sprites) != -1)
                    {
                        move (-1);
                        break;
                    }
                }
            }
            else if (type == 3)
            {
                this.animFrame = 0;
                // A diagonal direction becomes 0 here, and move treats 0 as standing still.
                this.direction = Sprite.turnAcrossA[this.direction];
            }
            else if (type == 4)
            {
                this.animFrame = 0;
                this.direction = Sprite.turnAcrossB[this.direction];
            }
            else if (type == 5)
                explode ();
            break;
            case 3:
            case 2: if (type == 1)
            {
                for (int k = 0; k < this.stepSize; k++)
                {
                    move (1);
                    if (this.board.isBlocked (this) || Sprite.findCollision (this, this.sprites) != -1)
                    {
                        // blocked: step back and reverse
                        move (-1);
                        // Example: 4 becomes 8 and then 6, the opposite heading.
                        this.direction = Sprite.turnAcrossA[this.direction];
                        this.direction = Sprite.turnAcrossA[this.direction];
                        break;
                    }
                }
            }
            else if (type == 5)
                explode ();
            break;
            // Types 1 and 4 never move or fire; they only explode.
            case 1: case 4: if (type == 5)
                explode ();
            else if (type == 0) return;
            break;
            case 0: switch (type)
            {
                case 0: return;
                // Rises stepSize pixels per advance and drops a type 14 puff below itself; the x
                // jitter random.nextInt() % 10 lies in -9 to 9 by Java's remainder rule. The puff
                // is never passed to update, so it deals no damage. The sprite is removed once
                // posY goes below 0.
                case 1: for (int k = 0; k < this.stepSize; k++)
                this.posY--;
                Sprite sprite = new Sprite (this.posX + this.width / 2 + GameEngine.random.nextInt () % 10, this.posY + this.height + 10 + GameEngine.randomInt (10), 0, this.damage, null, 14, this.board, this.sprites);
                this.sprites.addElement (sprite);
                if (this.posY < 0) this.tag = 0;
                break;
                // Removed without adding any score.
                case 5: this.tag = 0;
                break;
            }
            break;
        }
    }
    
    /**
     * Shared destruction for most types: health goes to zero, and tag 4 keeps the sprite drawn but
     * stops its updates. The score is added and shown as a rising "$" label. A type 14 splash
     * carries this sprite's damage, which update applies to every overlapping sprite; any of those
     * pushed below zero explode on their next onShow, so explosions can chain.
     */
    private void explode ()
    {
        this.health = 0;
        this.tag = 4;
        LevelScreen.score += ((GameEngine.saveData[1] + 1) * 10 * (Sprite.scoreValues[this.type]));
        Sprite points = new Sprite (this.posX, this.posY, 1, 0, "$" + ((GameEngine.saveData[1] + 1) * 10 * (Sprite.scoreValues[this.type])), 15, this.board, this.sprites);
        this.sprites.addElement (points);
        Sprite flash = new Sprite (this.posX, this.posY, 1, this.damage, null, 14, this.board, this.sprites);
        flash.update ();
        this.sprites.addElement (flash);
    }

    /**
     * Steps count pixels along direction, so a negative count steps back. Diagonals change both
     * axes by count, and direction 0 or 5 changes neither.
     */
    private void move (int count)
    {
        if (this.direction == 3 || this.direction == 6 || this.direction == 9) this.posX += count;
        if (this.direction == 1 || this.direction == 4 || this.direction == 7) this.posX += -count;
        if (this.direction == 1 || this.direction == 2 || this.direction == 3) this.posY += -count;
        if (this.direction == 7 || this.direction == 8 || this.direction == 9) this.posY += count;
    }
    
    /**
     * Returns the action code for AI types. Types 0, 2, 3, 8 and 9 always advance, types 1 and 4
     * stay idle, and types 5, 6 and 7 react to LevelScreen.player.
     */
    private int chooseAction ()
    {
        switch (this.type)
        {
            case 0: case 2: case 3: case 8: case 9: return 1;
            case 1: case 4: return 0;
            case 5: 
            case 6: 
            case 7:
            {
                // Each offset to the player counts as 0 inside a 10-pixel dead zone and is then
                // reduced to its sign, so dx 25 and dy -4 give i 1 and j 0, which is direction 6.
                int dx = LevelScreen.player.posX - this.posX;
                int dy = LevelScreen.player.posY - this.posY;
                int i = GameEngine.sign (Math.abs (dx) < 10 ? 0 : dx);
                int j = GameEngine.sign (Math.abs (dy) < 10 ? 0 : dy);
                // Near means within three player widths horizontally and three player heights
                // vertically.
                boolean near = Math.abs (dx) < 3 * LevelScreen.player.width && Math.abs (dy) < 3 * LevelScreen.player.height;
                if (this.type != 5 && this.type != 6)
                {
                    // Type 7 also fires at random whenever randomInt(50) returns 0.
                    if (GameEngine.randomInt (50) == 0) return 2;
                    boolean aligned = Sprite.directionFromDelta (i, j) == this.direction;
                    // Fires when near, facing the player and with the two offsets differing by
                    // under 20; for example, dx 15 and dy -12 face 3 and differ by 3. A player
                    // with negative health draws fire only in 10 of every 30 ticks. A type 7 that
                    // is near and facing the player but outside that band falls through to the
                    // final tryStep.
                    if (near && aligned && Math.abs (Math.abs (dx) - Math.abs (dy)) < 20)
                    {
                        if (LevelScreen.player.health >= 0) return 2;
                        else if (GameEngine.tick % 30 < 10) return 2;
                        else return 0;
                    }
                    else if (!near && aligned) return tryStep ();
                    else if ((near && !aligned) || (!near && !aligned))
                    {
                        // count turns each way and pick the shorter one
                        int direction = this.direction;
                        // The counting loops call performAction(3) and performAction(4) for real,
                        // restoring direction after each count, which also resets animFrame to 0.
                        // The method returns 3 when that count is smaller and 4 otherwise,
                        // including ties.
                        int e2 = Sprite.directionFromDelta (i, j);
                        int clock = 0;
                        int ccw = 0;
                        while (this.direction != e2)
                        {
                            performAction (3);
                            clock++;
                        }
                        this.direction = direction;
                        while (this.direction != e2)
                        {
                            performAction (4);
                            ccw++;
                        }
                        this.direction = direction;
                        if (clock < ccw) return 3;
                        else return 4;
                    }
                    else return tryStep ();
                }
                // Types 5 and 6 snap straight to an axis direction toward the player and advance.
                // They fire only when near, facing the player and level with it on one axis, and
                // idle in that position if the player's health is negative.
                int toward = Sprite.turnTowardDelta (i, j);
                boolean aligned = toward == this.direction;
                if (near && aligned && (i == 0 || j == 0))
                {
                    if (LevelScreen.player.health >= 0) return 2;
                    return 0;
                }
                this.direction = toward;
                return 1;
            }
            default: return 0;
        }
    }

    /**
     * Probes a full step and always undoes it, leaving the position unchanged; returns 1 if the
     * spot was free and 0 otherwise.
     */
    private int tryStep ()
    {
        move (this.stepSize);
        if (this.board.isBlocked (this) || Sprite.findCollision (this, this.sprites) != -1)
        {
            move (-this.stepSize);
            return 0;
        }
        move (-this.stepSize);
        return 1;
    }
    
    /**
     * Maps a sign pair to a keypad direction, for example (-1, 1) to 7; (0, 0) falls back to 2.
     */
    private static int directionFromDelta (int dx, int dy)
    {
        if (dx == 0 && dy == -1) return 2;
        else if (dx == 0 && dy == 1) return 8;
        else if (dx == 1 && dy == 0) return 6;
        else if (dx == -1 && dy == 0) return 4;
        else if (dx == -1 && dy == -1) return 1;
        else if (dx == 1 && dy == -1) return 3;
        else if (dx == -1 && dy == 1) return 7;
        else if (dx == 1 && dy == 1) return 9;
        return 2;
    }

    /**
     * Same mapping, but diagonals fold onto one axis: up-left to 2, up-right to 6, down-left to 4
     * and down-right to 8.
     */
    private static int turnTowardDelta (int dx, int dy)
    {
        if (dx == 0 && dy == -1) return 2;
        else if (dx == 0 && dy == 1) return 8;
        else if (dx == 1 && dy == 0) return 6;
        else if (dx == -1 && dy == 0) return 4;
        else if (dx == -1 && dy == -1) return 2;
        else if (dx == 1 && dy == -1) return 6;
        else if (dx == -1 && dy == 1) return 4;
        else if (dx == 1 && dy == 1) return 8;
        return 2;
    }
    
    /**
     * Axis-aligned box overlap through GameEngine.rectOverlap.
     */
    private boolean collidesWith (Sprite other)
    {
        if (GameEngine.rectOverlap (this.posX, this.posY, this.width, this.height, other.posX, other.posY, other.width, other.height)) return true;
        return false;
    }

    /**
     * Returns the list index of the first sprite overlapping other, or -1. Types 12 to 16 never
     * block, and the id test skips other itself, so a sprite can test its own position while it is
     * in the list.
     */
    public static int findCollision (Sprite other, Vector sprites)
    {
        for (int i = 0; i < sprites.size (); i++)
        {
            Sprite s = (Sprite)sprites.elementAt (i);
            if (s.type == 14 || s.type == 13 || s.type == 12)
                continue;
            if (s.type == 15 || s.type == 16)
                continue;
            if (s.id != other.id && s.collidesWith (other))
                return i;
        }
        return -1;
    }
    
    /**
     * Post-increment, so the first id is 0.
     */
    private static int nextId ()
    {
        return instanceCount++;
    }
    
    // negative cooldown that onShow counts back up to zero before the next shot
    private static int cooldownFor (int rateValue)
    {
        // Example: rateValue 10 gives -60, so a type 5 sprite waits 60 onShow calls between shots;
        // every rateValues entry is non-zero, so the division never fails.
        return -600 / rateValue;
    }
}
