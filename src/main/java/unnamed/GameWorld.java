/*
 * Drives both menus from two parallel tables, one row per menu kind. `setup` keeps the row indices
 * of the entries to show in `items`. `update` moves the cursor and asks for a mode through
 * `nextMode`. `render` draws a window of the shown entries centred on the cursor. `selectedIndex`
 * counts positions in `items`, not table columns, and being static it keeps its value across
 * `setup` calls and instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menus: the main menu (kind 0) and the in-game menu (kind 1). Up and
 * down move {@link #selectedIndex}; select asks for the chosen item's mode
 * through {@link GameEngine#nextMode}.
 */
public final class GameWorld extends GameEngine {

    /**
     * A position among the shown items; `setup` clamps it to `count - 1` after the list shrinks.
     */
    public static int selectedIndex;

    // the mode each item asks for (-1 changes the difficulty) and the text it shows
    private static final int[][] MODES = { { 17, 16, 6, -1, 11, 12, 15, 13, 2, 4, 10, 3, 7, 20 }, { 17, 10, 18 } };
    /**
     * Parallel to `MODES`: the same column gives an entry's text index.
     */
    private static final int[][] TEXTS = { { 24, 25, 26, 27, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40 }, { 41, 37, 42 } };

    private int kind;
    private int x, y, width, height;
    /**
     * Example: main menu with no level saved: mode 17 is skipped, so `items[0]` is 1 (mode 16) and
     * `count` is 13.
     */
    private int[] items;
    private int count;

    /** Lays the menu out in the given area; continue only with a saved level, online ranking only when online. */
    public void setup(int x, int y, int width, int height, int kind) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.kind = kind;
        items = new int[MODES[kind].length];
        count = 0;
        for (int i = 0; i < items.length; i++) {
            int mode = MODES[kind][i];
            // Only the main menu filters. Continue needs a nonzero saved level for the current
            // difficulty, `saveData[25 + saveData[1]]`, and the ranking needs `onlineEnabled`.
            if (kind == 0 && (mode == 17 && saveData[25 + saveData[1]] == 0 || mode == 15 && !onlineEnabled)) {
                continue;
            }
            items[count++] = i;
        }
        selectedIndex = Math.min(selectedIndex, count - 1);
    }

    public void update() {
        setSoftKeys(kind == 0 ? LABEL_EXIT : LABEL_BACK, LABEL_OK);
        if (lastKey == 1) {
            // Wraps both ways. Example: with `count` 13, pressing up at 0 gives (0 + 12) % 13 =
            // 12.
            selectedIndex = (selectedIndex + count - 1) % count;
        } else if (lastKey == 6) {
            selectedIndex = (selectedIndex + 1) % count;
        } else if (lastKey == 8) {
            if (MODES[kind][items[selectedIndex]] != -1) {
                nextMode = MODES[kind][items[selectedIndex]];
                return;
            }
            // Cycles the difficulty 0, 1, 2, 0 and stores it at once. `setup` then runs again
            // because continue's visibility depends on the difficulty.
            saveData[1] = (byte) ((saveData[1] + 1) % 3);
            saveRecord();
            setup(x, y, width, height, kind);
            // The difficulty entry can shift by one position when continue appears or goes, so the
            // cursor is put back on it.
            for (int i = 0; i < count; i++) {
                if (MODES[kind][items[i]] == -1) {
                    selectedIndex = i;
                }
            }
        } else if (lastKey == -4) {
            // Back asks for mode 20 from the main menu and mode 17 from the in-game menu.
            nextMode = kind == 0 ? 20 : 17;
        }
    }

    public void render(Graphics g) {
        int top = y + titleFont.getHeight() + 6;
        int bottom = Math.min(y + height, maxY);
        int lineHeight = font.getHeight() + 4;
        drawImageAt(g, 114, x, top - getImageHeight(114), Graphics.TOP | Graphics.LEFT);
        g.setFont(titleFont);
        drawOutlinedText(g, strings[5], x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER, 16753451, 0);
        g.setFont(font);
        int rows = Math.min(count, (bottom - top) / lineHeight);
        // Centres the cursor, clamped to the list's ends. Example: `count` 13 and `rows` 5:
        // selected 2 gives `first` 0, and selected 10 gives min(8, 8) = 8, showing 8 to 12.
        int first = Math.max(0, Math.min(selectedIndex - rows / 2, count - rows));
        // Centres the block of rows vertically in the space between the title and `bottom`.
        int itemY = top + (bottom - top - rows * lineHeight) / 2;
        for (int i = first; i < first + rows; i++) {
            String text = strings[TEXTS[kind][items[i]]];
            if (MODES[kind][items[i]] == -1) {
                // Appends the current difficulty's name, strings 28 to 30.
                text += strings[28 + saveData[1]];
            }
            drawOutlinedText(g, text, x + width / 2, itemY, Graphics.TOP | Graphics.HCENTER, i == selectedIndex ? 16753451 : 16707599, 0);
            itemY += lineHeight;
        }
    }
}
