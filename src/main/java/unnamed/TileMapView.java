/*
 * Holds the current level as a shared static grid of tile bytes and drives everything done with
 * it: filling the grid from a data resource or a random room, drawing the visible part of the grid
 * with animated tiles, caching and sliding a minimap, easing the scroll toward a clamped target,
 * and testing sprites against tiles. The constructor must run first, because it sets the tile and
 * minimap cell sizes from images. loadLevel must then run before any drawing or collision, since
 * it sets the map dimensions and clears the cached minimap. Each frame, setTarget picks where the
 * view should go and onShow moves scrollX and scrollY part of the way there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tortevik.TorteVikMidlet;

public final class TileMapView extends GameEngine {


    /**
     * Indexed as [row][col]. Loaded levels are 30 rows by 24 columns and random rooms are 6 by 7.
     */
    public static byte[][] tileMap;
    /**
     * Two more than the tiles that fit on screen, so columns that are only partly visible at both
     * edges are still drawn when the scroll isn't tile-aligned.
     */
    public static int viewCols;
    public static int viewRows;
    public static int scrollX;
    public static int scrollY;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean touchedGoal;
    public boolean panelOpen;
    public static Image mapImage;
    /**
     * Starting sizes for a 24 by 30 map, used only until the constructor and drawMinimap set the
     * real values.
     */
    public static int cellWidth = 3;
    public static int cellHeight = 4;
    public static int minimapWidth = 24 * TileMapView.cellWidth;
    public static int minimapHeight = 30 * TileMapView.cellHeight;
    /**
     * Ranges from -minimapWidth, with the panel hidden off the left edge, to 0, with the panel
     * fully shown.
     */
    public static int mapOffsetX = -TileMapView.minimapWidth;
    /**
     * Already shifted by the visible minimap width and clamped to the map by setTarget.
     */
    public int targetX;
    public int targetY2;
    public int easeX;
    public int easeY;
    /**
     * Tick of the last setTarget call whose Y target was unchanged; onShow uses it to speed up
     * horizontal easing.
     */
    public int lastTargetYTick;
    /**
     * Tick of the last setTarget call whose X target was unchanged; onShow uses it to speed up
     * vertical easing.
     */
    public int lastTargetXTick;
    public static int exitIndex;

    public TileMapView() {
        // Tile size comes from image 0, so every tile image is drawn on the same grid.
        tileWidth = GameEngine.getImageWidth(0);
        tileHeight = GameEngine.getImageHeight(0);
        viewCols = GameEngine.screenWidth / tileWidth + 2;
        viewRows = GameEngine.maxY / tileHeight + 2;
        // Image 113 is treated as a horizontal strip of 47 equal cells; for example, a 141-pixel
        // strip gives 3-pixel cells.
        cellWidth = GameEngine.getImageWidth(113) / 47;
        cellHeight = GameEngine.getImageHeight(113);
    }

    /**
     * Map dimensions come from the row count and the first row's length. If the resource can't be
     * opened, the previous grid is kept; if reading stops partway, the remaining cells stay 0.
     */
    public final void loadLevel(int id) {
        scrollX = 0;
        scrollY = 0;
        loadMapData(id);
        mapCols = tileMap[0].length;
        mapRows = tileMap.length;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        // Clearing the cached image makes drawMinimap rebuild it for the new grid.
        mapImage = null;
        touchedGoal = false;
    }

    public final void drawLayer(Graphics g, int mode) {


        drawLayerTiles(g, mode);
    }

    private void drawLayerTiles(Graphics g,
                                int mode) {
        try {

            // For example, with scrollX 50 and tileWidth 16, the first column is 3 and is drawn at
            // x = 48 - 50 = -2. The upper bounds are cut at the map edge.
            int currentTileX = scrollX / tileWidth;
            int currentTileY = scrollY / tileHeight;
            int xTileMax = Math.min(currentTileX + viewCols, mapCols);
            int yTileMax = Math.min(currentTileY + viewRows, mapRows);
            // Mode 0 draws every tile, while mode 1 draws only markers over tiles of value 45, so
            // the two passes can be layered with other drawing in between.
            if (mode == 0) {
                for (int col = currentTileX; col < xTileMax; col++) {
                    for (int row = currentTileY; row < yTileMax; row++) {
                        drawTile(g, col * tileWidth - scrollX, row * tileHeight - scrollY, tileMap[row][col]);
                    }
                }


            } else if (mode == 1) {
                for (int col = currentTileX; col < xTileMax; col++) {
                    for (int row = currentTileY; row < yTileMax; row++) {
                        if (tileMap[row][col] == 45) {
                            drawMarker(g, col * tileWidth - scrollX, row * tileHeight - scrollY);
                        }

                    }
                }
            }
        } catch (Throwable t) {
        }
    }


    private static void drawMarker(Graphics g, int x, int y) {
        GameEngine.drawImageAt(g, 129, x, y, 20);
        // The second image steps 0, 5 or 10 pixels right, changing every 5 ticks; at tick 12,
        // 12/5%3 = 2 gives x+23.
        GameEngine.drawImageAt(g, 130, x + 13 + 5 * (GameEngine.tick / 5 % 3), y + 29, 20);

    }

    private static void drawTile(Graphics g, int x, int y, int tileIndex) {
        // animated tiles cycle through three consecutive frames
        if (tileIndex == 20) {
            // The grid stores only the base frame; base+1 and base+2 are the next images. Tile 20
            // changes every tick, 7 and 10 every 4 ticks, and the rest every 2 ticks. For example,
            // tile 7 at tick 9 draws image 9.
            tileIndex += GameEngine.tick % 3;
        } else if (tileIndex == 7) {
            tileIndex += GameEngine.tick / 4 % 3;
        } else if (tileIndex == 10) {
            tileIndex += GameEngine.tick / 4 % 3;
        } else if (tileIndex == 23) {
            tileIndex += GameEngine.tick / 2 % 3;
        } else if (tileIndex == 26) {
            tileIndex += GameEngine.tick / 2 % 3;
        } else if (tileIndex == 30) {
            tileIndex += GameEngine.tick / 2 % 3;
        } else if (tileIndex == 33) {
            tileIndex += GameEngine.tick / 2 % 3;

        }
        // Anchor 20 is Graphics.TOP | LEFT.
        GameEngine.drawImageAt(g, tileIndex, x, y, 20);
    }

    private static void drawCell(Graphics g, int posX, int posY, int index) {
        // The clip limits drawing to one cell. Shifting the strip left by index cells then exposes
        // only cell index; for example, index 5 with 3-pixel cells draws the strip at posX - 15.
        g.setClip(posX, posY, cellWidth, cellHeight);
        g.drawImage(GameEngine.getImage(113), posX - index * cellWidth, posY, 20);
    }

    public final void drawMinimap(Graphics g, int offX, int offY) {
        // In mode 6 no minimap is drawn, and isBlocked skips the goal check.
        if (GameEngine.currentMode == 6) {
            return;
        }
        // Built once per level with one cell per tile, then reused every frame until loadLevel
        // clears it.
        if (mapImage == null) {
            minimapWidth = tileMap[0].length * cellWidth;
            minimapHeight = tileMap.length * cellHeight;
            mapOffsetX = -minimapWidth;
            mapImage = Image.createImage(minimapWidth, minimapHeight);
            Graphics gM = mapImage.getGraphics();
            for (int cX = 0; cX < tileMap[0].length; cX++) {
                for (int cY = 0; cY < tileMap.length; cY++) {
                    drawCell(gM, cX * cellWidth, cY * cellHeight, tileMap[cY][cX]);

                }
            }
        }
        // Resets the clip to the whole play area before drawing.
        g.setClip(0, 0, GameEngine.screenWidth, GameEngine.maxY);
        g.drawImage(mapImage, offX + mapOffsetX, offY, 20);
        g.setColor(16711680);
        // The player's centre pixel is converted to a tile and then to a minimap cell; a centre x
        // of 40 with 16-pixel tiles gives tile 2, so the cell is drawn at 2*3 = 6 plus the
        // offsets.
        g.fillRect(offX + (LevelScreen.player.posX + LevelScreen.player.width / 2) / tileWidth * cellWidth + mapOffsetX, offY + (LevelScreen.player.posY + LevelScreen.player.height / 2) / tileHeight * cellHeight, cellWidth, cellHeight);

        GameEngine.drawFrame(g, offX - 1 + mapOffsetX, offY, cellWidth * tileMap[0].length + 1, cellHeight * tileMap.length);

    }

    public final void onShow() {
        // If setTarget saw an unchanged target on the previous tick, the divisor drops by one per
        // tick down to 2, so the view catches up faster. Otherwise it resets to 10.
        if (GameEngine.tick - lastTargetYTick == 1) {
            easeX = Math.max(2, easeX - 1);


        } else {
            easeX = 10;
        }
        if (GameEngine.tick - lastTargetXTick == 1) {
            easeY = Math.max(2, easeY - 1);

        } else {
            easeY = 10;
        }

        int scrollDiff;
        if (scrollX != targetX) {
            // Moves 1/ease of the remaining distance, with at least 1 pixel per tick. For example,
            // 35 px with ease 10 moves 3 px, while 7 px gives 0 and so moves 1 px toward the
            // target.
            if ((scrollDiff = (targetX - scrollX) / easeX) != 0) {
                scrollX += scrollDiff;

            } else {
                if ((scrollDiff == 0) && targetX != scrollX) {
                    scrollX += GameEngine.sign(targetX - scrollX);

                } else {
                    scrollX = targetX;
                }
            }
        }


        if (scrollY != targetY2) {
            if ((scrollDiff = (targetY2 - scrollY) / easeY) != 0) {
                scrollY += scrollDiff;

            } else {
                if ((scrollDiff == 0) && targetY2 != scrollY) {
                    scrollY += GameEngine.sign(targetY2 - scrollY);

                } else {
                    scrollY = targetY2;
                }
            }
        }
        if (panelOpen) {
            // Opening halves the offset toward 0 (-72, -36, -18, and so on). Closing moves it
            // halfway toward -minimapWidth (0, -36, -54, -63 for a width of 72).
            mapOffsetX = Math.min(mapOffsetX / 2, 0);
        }else {
            mapOffsetX = Math.max((mapOffsetX - minimapWidth) / 2, -minimapWidth);
        }
    }
    public final void setTarget(int targetX, int targetY) {
        // Each check runs before the assignment, so it compares the old target with the newly
        // computed one.
        if (this.targetX == targetX - minimapWidth - mapOffsetX) {
            lastTargetXTick = GameEngine.tick;
        }
        if (targetY2 == targetY) {
            lastTargetYTick = GameEngine.tick;
        }
        // Shifted left by the visible part of the minimap: a full width when the panel is shown,
        // none when it is hidden.
        this.targetX = targetX - minimapWidth - mapOffsetX;
        targetY2 = targetY;
        if (this.targetX < 0) {
            this.targetX = 0;
        }
        if (targetY2 < 0) {
            targetY2 = 0;
        }
        // The upper clamp runs after the lower one, so a map smaller than the screen ends with a
        // negative target.
        if (this.targetX + GameEngine.screenWidth > mapPixelWidth) {
            this.targetX = mapPixelWidth - GameEngine.screenWidth;
        }
        if (targetY2 + GameEngine.screenHeight > mapPixelHeight) {
            targetY2 = mapPixelHeight - GameEngine.screenHeight;
        }

    }

    private static void loadMapData(int id) {
        if (id == -1){
         buildRandomRoom();
        } else {
            try {
                // Level id maps to resource id+1, read as 720 bytes in row-major order.
                DataInputStream dataInstance = new DataInputStream(new ByteArrayInputStream(TorteVikMidlet.getResource(id + 1, TorteVikMidlet.DATA_TYPE_DATA)));
                tileMap = new byte[30][24];
                for (int yTiles = 0; yTiles < tileMap.length; yTiles++) {
                    for (int xTiles = 0; xTiles < tileMap[0].length; xTiles++) {
                        tileMap[yTiles][xTiles] = dataInstance.readByte();
                    }
                }
            } catch (Throwable t) {
            }
        }

    }

    // builds a random 6x7 room with walls on its border and an optional crossing row
    private static void buildRandomRoom() {
        tileMap = new byte[6][7];
        boolean xRight = GameEngine.randomInt(2) == 0;
        boolean xLeft = GameEngine.randomInt(2) == 0;
        boolean hasExit = GameEngine.randomInt(2) == 0;
        boolean altT = GameEngine.randomInt(2) == 0;
        exitIndex = -1;
        // The crossing row is 2 or 3, filled with tile 4 in columns 1 to 5. Its end columns are
        // then overwritten by the side walls.
        if (hasExit) {
            exitIndex = 2 + GameEngine.randomInt(2);
            for (int i = 1; i < 6; i++) {
                tileMap[exitIndex][i] = 4;
            }
        }

        for (int row = 0; row < 6; row++) {
            // Side walls use tile 33 or 30 when their flag is set. Otherwise they take a random
            // tile from the family chosen once by altT.
            tileMap[row][0] = xLeft ? (byte) 33 : altT ? (byte) (37 + GameEngine.randomInt(7)) : (byte) (13 + GameEngine.randomInt(8));
            tileMap[row][6] = xRight ? (byte) 30 : altT ? (byte) (37 + GameEngine.randomInt(7)) : (byte) (13 + GameEngine.randomInt(8));
        }
        for (int col = 1; col < 6; col++) {
            // Only columns 1 to 5 are set here, because the corners are already set by the side
            // loop.
            tileMap[0][col] = altT ? (byte) (37 + GameEngine.randomInt(7)) : (byte) (13 + GameEngine.randomInt(8));
            tileMap[5][col] = altT ? (byte) (37 + GameEngine.randomInt(7)) : (byte) (13 + GameEngine.randomInt(8));
        }

    }

    // returns true when the sprite overlaps a blocking tile
    public final boolean isBlocked(Sprite sprite) {
        if (sprite.type == 10) {
            // Type 10 uses four corner points per direction from Sprite.hitPoints, so the box can
            // be rotated.
            int p1x = sprite.posX + Sprite.hitPoints[sprite.direction][0];
            int p1y = sprite.posY + Sprite.hitPoints[sprite.direction][1];
            int p2x = sprite.posX + Sprite.hitPoints[sprite.direction][2];
            int p2y = sprite.posY + Sprite.hitPoints[sprite.direction][3];
            int p3x = sprite.posX + Sprite.hitPoints[sprite.direction][4];
            int p3y = sprite.posY + Sprite.hitPoints[sprite.direction][5];
            int p4x = sprite.posX + Sprite.hitPoints[sprite.direction][6];
            int p4y = sprite.posY + Sprite.hitPoints[sprite.direction][7];
            int p1xTile = p1x / tileWidth;
            int p1yTile = p1y / tileHeight;
            int p2xTile = p2x / tileWidth;
            int p2yTile = p2y / tileHeight;
            int p3xTile = p3x / tileWidth;
            int p3yTile = p3y / tileHeight;
            int p4xTile = p4x / tileWidth;
            int p4yTile = p4y / tileHeight;

            if (GameEngine.currentMode != 6) {
                // The goal counts only when all four corners sit in the same tile and that tile is
                // 45.
                if (tileMap[p1yTile][p1xTile] == 45) {
                    if (p1xTile == p2xTile && p1xTile == p3xTile && p1xTile == p4xTile) {
                        if (p1yTile == p2yTile && p1yTile == p3yTile && p1yTile == p4yTile) {
                            touchedGoal = true;
                        }
                    }

                }
            }

            // Only non-walkable tiles under a corner get the exact rotated overlap test. A corner
            // outside the grid throws, and the exception is not caught here.
            if (!TileMapView.isWalkable(tileMap[p1yTile][p1xTile]) &&
                GameEngine.rotatedRectsOverlap(p1xTile * tileWidth, p1yTile * tileHeight, tileWidth, tileHeight, p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y)) {
                return true;
            }

            if (!TileMapView.isWalkable(tileMap[p2yTile][p2xTile]) &&
                GameEngine.rotatedRectsOverlap(p2xTile * tileWidth, p2yTile * tileHeight, tileWidth, tileHeight, p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y)) {
                return true;
            }

            if (!TileMapView.isWalkable(tileMap[p3yTile][p3xTile]) &&
                GameEngine.rotatedRectsOverlap(p3xTile * tileWidth, p3yTile * tileHeight, tileWidth, tileHeight, p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y)) {
                return true;
            }

            return !TileMapView.isWalkable(tileMap[p4yTile][p4xTile]) &&
                GameEngine.rotatedRectsOverlap(p4xTile * tileWidth, p4yTile * tileHeight, tileWidth, tileHeight, p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y);
        } else if (sprite.type == 11) {
            // A single point one pixel inside the sprite is tested. An out-of-range point is
            // caught and falls through to return false.
            int px = (sprite.posX + 1) / tileWidth;
            int py = (sprite.posY + 1) / tileHeight;
            try {
                if (TileMapView.isSafeTile(tileMap[py][px])) {
                    return false;
                }
                return true;
            } catch (Throwable t) {

            }
        } else {
            int xTile = sprite.posX / tileWidth;
            // The right and bottom edges are checked one pixel past the sprite; for example, posX
            // 30 with width 16 and 16-pixel tiles checks columns 1 and 2.
            int xTileRight = (sprite.posX + sprite.width) / tileWidth;
            int yTile = sprite.posY / tileHeight;
            int yTileBottom = (sprite.posY + sprite.height) / tileHeight;
            if (isWalkable(tileMap[yTile][xTile]) &&
                isWalkable(tileMap[yTileBottom][xTile]) &&
                isWalkable(tileMap[yTile][xTileRight]) &&
                isWalkable(tileMap[yTileBottom][xTileRight])) {
                return false;
            }
            return true;
        }
        return false;
    }


    private static boolean isWalkable(int tile) {
        // Walkable tiles are values up to 12, plus 36 and 45.
        if (tile > 12 && tile != 36 && tile != 45) {
            return false;
        }
        return true;
    }

    private static boolean isSafeTile(int tile) {
        // Safe tiles are values up to 12, plus 19, 23 to 28, and 30 to 36.
        if (tile > 12 && tile != 19 && (tile < 23 || tile > 28) &&
            (tile < 30 || tile > 36)) {
            return false;
        }
        return true;
    }
}
