/*
 * Shared static state and helpers for a MIDP game. init restores the persisted 263-byte saveData
 * record, chooses and loads a language string table, and sets first-run defaults. Images are built
 * or loaded on demand into a cache whose least-used entries are dropped when free memory runs low.
 * A scrolling dialog (showDialog, then drawDialog and updateScroll each frame) and a keypad
 * multi-tap text field (startInput, then updateInput and drawInput each frame) keep their state in
 * static fields, so only one of each is active at a time. The remaining helpers cover MIDI
 * playback, vibration, save-record packing and 2D intersection tests.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import tortevik.TorteVikMidlet;

public class GameEngine {
	public static int screenWidth, screenHeight;
	public static Font smallFont;
	public static Font font;
	public static Font titleFont;
	public static int fontHeight;
	public static Random random;
	public static int rowHeight;
	public static int maxY;
	public static int currentMode;
	public static int nextMode;
	/**
	 * Persisted settings: byte 2 gates sound and vibration, byte 3 can suppress vibration, byte 4
	 * is the language index, byte 6 is nonzero once first-run setup has been done, and the player
	 * name starts at byte 7.
	 */
	public static byte[] saveData;
	public static int tick;
	public static int scrollDirection;
	public static int lastKey;
	public static int pendingKey;
	public static boolean[] keyPressed;
	
	public static int LABEL_BACK, LABEL_EXIT, STATE_TWO, LABEL_OK;
	public static int LABEL_NO, LABEL_DELETE, LABEL_MENU, LABEL_SKIP, LABEL_YES, KEY_TEN;
	
	public static int LABEL_STORE;
	/**
	 * Two soft-key labels: index 0 holds setSoftKeys' leftLabel and index 1 its rightLabel; -1 is
	 * used for an empty slot.
	 */
	public static int[] softKeys;
	public int tag;
	public static boolean[] langAvailable;
	public static boolean onlineEnabled;
	public static String[] strings;
	public static int availableLangCount;
	public static int[][] imageSpec;
	private static Image[] imageCache;
	/**
	 * Per-image access counts, capped at 65000, used to pick eviction victims in getImage.
	 */
	private static int[] imageUsage;
	/**
	 * Cached sizes survive image eviction, so measuring an evicted image does not reload it; -1
	 * means not yet measured.
	 */
	private static int[] imageWidths;
	private static int[] imageHeights;
	public static Player midiPlayer;
	public static GameCanvas playerListener;
	public static Player bgmPlayer;
	public static int currentMidi;
	public static int midiTrack;
	public static String[] lines;
	public static String title;
	public static int scrollOffset;
	/**
	 * textY is the current y of the first dialog line and targetY the y it eases toward;
	 * scrollOffset counts the lines scrolled past.
	 */
	public static int dialogX, dialogY;
	public static int dialogWidth, dialogHeight;
	public static int lineHeight;
	public static int headerHeight;
	public static int visibleLines;
	public static int selectedLine;
	public static int textY;
	public static int targetY;
	public static int arrowHeight;
	public static int arrowWidth;
	public static boolean columnMode;
	public static int[] columnWidths;
	public static Image dialogIcon;
	public static int dialogIconRows;
	public static boolean capsLock;
	public static boolean capsTouched;
	// characters cycled through by keypad keys 0-9; '#' uses the last entry
	public static final char[][] keyChars = { { '0' }, { '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' },
			{ 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' },
			{ 'w', 'x', 'y', 'z', '9' }, { '_' } };
	public static String inputText;
	public static int cursorIndex;
	public static int inputMode;
	public static int maxLength;
	/**
	 * Tick at which a multi-tap character being composed is committed automatically.
	 */
	public static int composeExpiry;
	public static int inputX;
	public static int inputY;
	public static int confirmLabel;
	public static boolean composing;
	public static int textColor;
	public static int cursorColor;
	
	/**
	 * Order matters: loadRecord must fill saveData before loadLanguage reads byte 6, and strings
	 * must be loaded before initScoreTables reads names from them. rowHeight depends on
	 * fontHeight, which the static initializer sets before this runs.
	 */
	public static void init(int width, int height, GameCanvas canvas) {
		screenWidth = width;
		screenHeight = height;
		playerListener = canvas;
		imageWidths = new int[143];
		imageHeights = new int[143];
		for (int i = 0; i < 143; i++) {
			imageWidths[i] = -1;
			imageHeights[i] = -1;
		}
		rowHeight = Math.max(fontHeight, 15) + 4;
		maxY = screenHeight - rowHeight;
		saveData = new byte[263];
		loadRecord();
		ScoreSubmitter.loadPubData();
		loadLanguage();
		// getAppProperty returns " " when the property is missing, so an absent property leaves
		// online mode enabled; only an explicit "0" disables it.
		onlineEnabled = getAppProperty("G4RT-Net").compareTo("0") != 0;
		GameScreens.playerName = new String(saveData, 7, 18).trim();
		// A zero byte 6 also covers the case where no record exists yet, because loadRecord then
		// leaves saveData all zero.
		if (saveData[6] == 0) {
			saveData[5] = 1;
			saveData[6] = 1;
			GameScreens.playerName = "Player";
			GameEngine.initScoreTables();
			writeString(GameScreens.playerName, 7);
			saveRecord();
		}
	}
	
	/**
	 * The resource holds two UTF strings: the first is every entry concatenated, and in the second
	 * each char is the length of one entry. For example, lengths 3 and 5 give strings[0] = chars 0
	 * to 2 and strings[1] = chars 3 to 7. Any failure is swallowed, and entries not yet reached
	 * keep their previous values.
	 */
	public static void loadStrings(String path) {
		try {
			if (strings == null) {
				strings = new String[114];
			}
			InputStream stream = TorteVikMidlet.app.getClass().getResourceAsStream(path);
			DataInputStream reader = new DataInputStream(stream);
			String allStrings = reader.readUTF();
			String lengthsStr = reader.readUTF();
			reader.close();
			int offset = 0;
			for (int i = 0; i < 114; i++) {
				char len = lengthsStr.charAt(i);
				int lenInt = len & 65535;
				strings[i] = allStrings.substring(offset, offset + lenInt);
				offset += lenInt;
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Seeds both score tables with five default names taken from strings 97 to 101, scored 5000,
	 * 4000, 3000, 2000 and 1000.
	 */
	public static void initScoreTables() {
		Vector scores = new Vector();
		for (int i = 0; i < 5; i++) {
			scores.addElement(strings[97 + i]);
			scores.addElement(new Integer(5000 - i * 1000));
		}
		GameScreens.saveScores(scores, true);
		GameScreens.saveScores(scores, false);
	}
	
	/**
	 * Probes each language resource only on the first call. The language is chosen only on first
	 * run: the "Lang" property, then the device locale, then "en". Index 0 is used when the chosen
	 * code has no resource.
	 */
	public static void loadLanguage() {
		availableLangCount = 0;
		if (langAvailable == null) {
			langAvailable = new boolean["enfrdeitesnlplroskru".length() / 2];
			for (int i = 0; i < langAvailable.length; i++) {
				InputStream stream = TorteVikMidlet.app.getClass().getResourceAsStream("/" + getLangCode(i) + ".lng");
				if (stream != null) {
					langAvailable[i] = true;
					availableLangCount++;
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		if (saveData[6] == 0) {
			String lang = getAppProperty("Lang");
			// The length check also rejects the single-space placeholder that getAppProperty
			// returns for a missing property.
			if (lang == null || lang.length() < 2) {
				lang = System.getProperty("microedition.locale");
			}
			if (lang == null || lang.length() < 2) {
				lang = "en";
			}
			String langCode = lang.substring(0, 2).toLowerCase();
			saveData[4] = 0;
			for (int i = 0; i < langAvailable.length; i++) {
				if (langCode.compareTo(getLangCode(i)) == 0 && langAvailable[i]) {
					saveData[4] = (byte) i;
					break;
				}
			}
		}
		loadStrings("/" + getLangCode(saveData[4]) + ".lng");
	}
	
	/**
	 * Codes are two-letter slices of a fixed string, so index 3 gives "it".
	 */
	public static String getLangCode(int index) {
		return "enfrdeitesnlplroskru".substring(index * 2, index * 2 + 2);
	}
	
	/**
	 * Never returns null: a missing property or any exception yields a single space.
	 */
	public static String getAppProperty(String key) {
		String value;
		try {
			value = TorteVikMidlet.app.getAppProperty(key);
		} catch (Throwable t) {
			value = null;
		}
		if (value == null) {
			value = " ";
		}
		return value;
	}
	
	/**
	 * Expects a 2-byte length prefix as written by writeString, and returns "" if decoding fails.
	 */
	public static String readString(int offset, int length) {
		String result = "";
		DataInputStream reader = new DataInputStream(new ByteArrayInputStream(saveData, offset, length));
		try {
			result = reader.readUTF();
			reader.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Writes the 2-byte length prefix plus modified UTF-8 bytes, so the field uses two bytes more
	 * than the encoded text.
	 */
	public static void writeString(String value, int offset) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(baos);
		try {
			writer.writeUTF(value);
			writer.close();
		} catch (Exception e) {
		}
		byte[] arr = baos.toByteArray();
		System.arraycopy(arr, 0, saveData, offset, arr.length);
	}
	
	public static void resetInputState() {
		for (int i = 0; i < keyPressed.length; i++) {
			keyPressed[i] = false;
		}
		scrollDirection = 0;
	}
	
	public static void setSoftKeys(int rightLabel, int leftLabel) {
		// Skips the update when both labels are already set.
		if (softKeys != null && softKeys[0] == leftLabel && softKeys[1] == rightLabel) {
			return;
		}
		if (softKeys == null) {
			softKeys = new int[2];
		}
		softKeys[0] = leftLabel;
		softKeys[1] = rightLabel;
	}
	
	/**
	 * Cache slots are allocated lazily on the first request.
	 */
	public static Image getImage(int index) {
		if (imageCache == null) {
			imageCache = new Image[143];
			imageUsage = new int[143];
		}
		if (imageUsage[index] < 65000) {
			imageUsage[index]++;
		}
		// Under 20000 bytes free, after a gc, the cached image with the lowest usage is dropped
		// repeatedly until memory recovers or the cache is empty. On ties the lowest index wins,
		// and the requested image itself can be evicted and then rebuilt below.
		if (Runtime.getRuntime().freeMemory() < 20000L) {
			System.gc();
			Thread.yield();
			boolean gcDone = false;
			while (Runtime.getRuntime().freeMemory() < 20000L && !gcDone) {
				int minIndex = 0;
				for (int i = 0; i < 143; i++) {
					if (imageCache[i] != null) {
						minIndex = i;
						break;
					}
				}
				for (int i = minIndex; i < 143; i++) {
					if (imageCache[i] != null && imageUsage[i] < imageUsage[minIndex]) {
						minIndex = i;
					}
				}
				if (imageCache[minIndex] != null) {
					// Resetting the count means a reloaded image starts cold again.
					imageUsage[minIndex] = 0;
					imageCache[minIndex] = null;
				} else {
					gcDone = true;
				}
			}
		}
		if (imageCache[index] == null) {
			// Indices covered by imageSpec are composed; higher indices are loaded directly.
			if (index < imageSpec.length) {
				imageCache[index] = buildImage(index);
			} else {
				imageCache[index] = TorteVikMidlet.getImage(index);
			}
		}
		return imageCache[index];
	}
	
	/**
	 * Spec forms: {n} copies base n; {-n} mirrors base n; {base, o} draws overlay o at 0,0;
	 * otherwise each following triple is an overlay index, x and y. For example, {0,10,0,0,32,1,1}
	 * has (7-1)/3 = 2 overlays: 10 at (0,0) and 32 at (1,1).
	 */
	public static Image buildImage(int index) {
		Image base = TorteVikMidlet.getImage(Math.abs(imageSpec[index][0]));
		Image result = Image.createImage(base.getWidth(), base.getHeight());
		if (imageSpec[index][0] < 0) {
			drawMirrored(result.getGraphics(), base, 0, 0);
			return result;
		}
		result.getGraphics().drawImage(base, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (imageSpec[index].length == 2) {
			Image overlay = TorteVikMidlet.getImage(imageSpec[index][1]);
			result.getGraphics().drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int s = 0; s < (imageSpec[index].length - 1) / 3; s++) {
				Image overlay = TorteVikMidlet.getImage(imageSpec[index][1 + s * 3]);
				result.getGraphics().drawImage(overlay, imageSpec[index][2 + s * 3], imageSpec[index][3 + s * 3], Graphics.TOP | Graphics.LEFT);
			}
		}
		return result;
	}
	
	/**
	 * Draws one column at a time through a 1-pixel clip, shifting the image so that source column
	 * w-1-i lands on destination column x+i. The clip is reset to the full screen afterwards, not
	 * to the previous clip.
	 */
	public static void drawMirrored(Graphics g, Image img, int x, int y) {
		int w = img.getWidth();
		int h = img.getHeight();
		for (int i = w - 1; i >= 0; i--) {
			g.setClip(x + i, y, 1, h);
			g.drawImage(img, x - w + 1 + 2 * i, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * update, render and onShow are empty hooks for instances to override.
	 */
	public void update() {
	}
	
	public void render(Graphics g) {
	}
	
	public void onShow() {
	}
	
	/**
	 * Any failure, such as an index that cannot be loaded, just skips the draw.
	 */
	public static void drawImageAt(Graphics g, int index, int x, int y, int anchor) {
		try {
			g.drawImage(getImage(index), x, y, anchor);
		} catch (Throwable t) {
		}
	}
	
	public static void drawImageGuarded(Graphics g, int index, int x, int y, int anchor) {
		try {
			g.drawImage(getImage(index), x, y, anchor);
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Returns 0 if the image cannot be loaded, instead of throwing.
	 */
	public static int getImageWidth(int index) {
		try {
			if (imageWidths[index] == -1) {
				Image img = getImage(index);
				imageWidths[index] = img.getWidth();
			}
			return imageWidths[index];
		} catch (Throwable t) {
			return 0;
		}
	}
	
	public static int getImageHeight(int index) {
		try {
			if (imageHeights[index] == -1) {
				Image img = getImage(index);
				imageHeights[index] = img.getHeight();
			}
			return imageHeights[index];
		} catch (Throwable t) {
			return 0;
		}
	}
	
	/**
	 * Tiles edge images 137 (above), 138 (below), 135 (left) and 136 (right) around the rectangle,
	 * then places corners 131 to 134 offset outward by the side-edge width. The clip is widened on
	 * every side by the top-edge height so the border can lie outside the rectangle, and the last
	 * tile of each edge is cut off. The caller's clip is restored at the end.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int hWidth = getImageWidth(137);
		int hHeight = getImageHeight(137);
		g.setClip(x - hHeight, y - hHeight, width + 2 * hHeight, height + 2 * hHeight);
		for (int xi = 0; xi < width; xi += hWidth) {
			drawImageAt(g, 137, x + xi, y, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int xi = 0; xi < width; xi += hWidth) {
			drawImageAt(g, 138, x + xi, y + height, Graphics.TOP | Graphics.LEFT);
		}
		int vWidth = getImageWidth(135);
		int vHeight = getImageHeight(135);
		for (int yi = 0; yi < height; yi += vHeight) {
			drawImageAt(g, 135, x, y + yi, Graphics.TOP | Graphics.RIGHT);
		}
		for (int yi = 0; yi < height; yi += vHeight) {
			drawImageAt(g, 136, x + width, y + yi, Graphics.TOP | Graphics.LEFT);
		}
		drawImageAt(g, 131, x - vWidth, y - vWidth, Graphics.TOP | Graphics.LEFT);
		drawImageAt(g, 132, x + width + vWidth, y - vWidth, Graphics.TOP | Graphics.RIGHT);
		drawImageAt(g, 133, x - vWidth, y + height + vWidth, Graphics.BOTTOM | Graphics.LEFT);
		drawImageAt(g, 134, x + width + vWidth, y + height + vWidth, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * An outlineColor of -1 disables the outline; otherwise four copies offset by one pixel form
	 * it before the main text is drawn.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		if (text == null) {
			return;
		}
		if (outlineColor != -1) {
			g.setColor(outlineColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Fills the screen with tiles of image 118.
	 */
	public static void drawBackground(Graphics g) {
		for (int y = 0; y < screenHeight; y += getImageHeight(118)) {
			for (int x = 0; x < screenWidth; x += getImageWidth(118)) {
				drawImageAt(g, 118, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Returns 0 for a max of zero or less instead of throwing.
	 */
	public static int randomInt(int max) {
		if (max <= 0) {
			return 0;
		}
		return Math.abs(random.nextInt()) % max;
	}
	
	/**
	 * Replaces only the first occurrence and returns an unchanged copy when find is absent.
	 */
	public static String replaceFirst(String value, String find, String replace) {
		int index = value.indexOf(find);
		String result = new String(value);
		if (index >= 0) {
			result = value.substring(0, index) + replace + value.substring(index + find.length());
		}
		return result;
	}
	
	/**
	 * Returns text unchanged if it fits, else the longest prefix that still fits with "..."
	 * appended. Returns "" if not even one character plus "..." fits.
	 */
	public static String fitText(String text, Font font, int width) {
		for (int i = text.length(); i > 0; i--) {
			String candidate = i == text.length() ? text : text.substring(0, i) + "...";
			if (font.stringWidth(candidate) <= width) {
				return candidate;
			}
		}
		return "";
	}
	
	/**
	 * Little-endian, three bytes, so only values 0 to 16777215 survive; for example, 70000
	 * (0x011170) is stored as 0x70, 0x11, 0x01.
	 */
	public static void writeInt24(int value, int offset) {
		for (int i = 0; i < 3; i++) {
			saveData[offset + i] = (byte) (value >> 8 * i & 255);
		}
	}
	
	public static int readInt24(int offset) {
		int result = 0;
		for (int i = 0; i < 3; i++) {
			result += (saveData[offset + i] & 255) << 8 * i;
		}
		return result;
	}
	
	/**
	 * Keeps one record in the "survwar" store and overwrites the record with the highest id if any
	 * exist. Errors are swallowed, so a failed save leaves only the in-memory copy.
	 */
	public static void saveRecord() {
		byte[] data = saveData;
		try {
			RecordStore store = RecordStore.openRecordStore("survwar", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies only min(saveData.length, record length) bytes, so a shorter stored record leaves the
	 * remaining bytes at zero.
	 */
	private static void loadRecord() {
		try {
			RecordStore store = null;
			store = RecordStore.openRecordStore("survwar", false);
			byte[] data = store.getRecord(store.getNextRecordID() - 1);
			store.closeRecordStore();
			for (int i = Math.min(saveData.length, data.length) - 1; i >= 0; i--) {
				saveData[i] = data[i];
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping.
	 */
	public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}
	
	/**
	 * Builds both shapes as closed outlines (first point repeated) for polygonsOverlap. The second
	 * shape is any quadrilateral given by its four corners in order.
	 */
	public static boolean rotatedRectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int ix1, int iy1, int ix2, int iy2, int ix3, int iy3) {
		int[][] points1 = new int[5][2];
		points1[0][0] = x1;
		points1[0][1] = y1;
		points1[1][0] = x1 + w1;
		points1[1][1] = y1;
		points1[2][0] = x1 + w1;
		points1[2][1] = y1 + h1;
		points1[3][0] = x1;
		points1[3][1] = y1 + h1;
		points1[4][0] = x1;
		points1[4][1] = y1;
		int[][] points2 = new int[5][2];
		points2[0][0] = x2;
		points2[0][1] = y2;
		points2[1][0] = ix1;
		points2[1][1] = iy1;
		points2[2][0] = ix2;
		points2[2][1] = iy2;
		points2[3][0] = ix3;
		points2[3][1] = iy3;
		points2[4][0] = x2;
		points2[4][1] = y2;
		return polygonsOverlap(points1, points2);
	}
	
	/**
	 * Reports overlap only when some edge of one outline crosses some edge of the other, so a
	 * shape lying wholly inside the other with no crossing gives false.
	 */
	public static boolean polygonsOverlap(int[][] poly1, int[][] poly2) {
		for (int i = 0; i < poly1.length - 1; i++) {
			for (int j = 0; j < poly2.length - 1; j++) {
				if (segmentsIntersect(poly1[i][0], poly1[i][1], poly1[i + 1][0], poly1[i + 1][1], poly2[j][0], poly2[j][1], poly2[j + 1][0], poly2[j + 1][1])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Parametric test with ua and ub scaled to percent by integer division. Parallel or collinear
	 * segments (denom 0) return false. For example, (0,0)-(10,10) against (0,10)-(10,0) gives
	 * denom -200 and ua = ub = 50, so the result is true.
	 */
	public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		if (denom == 0) {
			return false;
		}
		int ua = 100 * ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denom;
		if (ua < 0 || ua > 100) {
			return false;
		}
		int ub = 100 * ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / denom;
		if (ub < 0 || ub > 100) {
			return false;
		}
		return true;
	}
	
	public static int sign(int value) {
		if (value > 0) {
			return 1;
		}
		if (value == 0) {
			return 0;
		}
		return -1;
	}
	
	/**
	 * Starts only when byte 2 is zero and no track is marked playing (currentMidi -1). Each track
	 * plays once, and the canvas receives player events. A failure resets currentMidi so a later
	 * call can try again.
	 */
	public static void playMidi(int track) {
		try {
			if (saveData[2] == 0 && currentMidi == -1) {
				stopMidi();
				midiPlayer = Manager.createPlayer(new ByteArrayInputStream(TorteVikMidlet.getResource(track, TorteVikMidlet.DATA_TYPE_SOUND)), "audio/midi");
				midiPlayer.setLoopCount(1);
				midiPlayer.prefetch();
				midiPlayer.addPlayerListener(playerListener);
				midiPlayer.start();
				currentMidi = track;
			}
		} catch (Throwable t) {
			currentMidi = -1;
		}
	}
	
	/**
	 * Cycles through tracks 0 to 3, so 3 wraps to 0. The new track starts only if currentMidi is
	 * already -1.
	 */
	public static void nextTrack() {
		midiTrack++;
		midiTrack %= 4;
		playMidi(midiTrack);
	}
	
	/**
	 * Clearing currentMidi here is what lets playMidi start another track.
	 */
	public static void stopMidi() {
		try {
			if (midiPlayer != null) {
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
				midiPlayer = null;
				currentMidi = -1;
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Vibrates for 100 ms only when byte 3 is zero and byte 2 is nonzero.
	 */
	public static void vibrate() {
		try {
			if (saveData[3] != 0) {
				return;
			}
			if (saveData[2] != 0) {
				TorteVikMidlet.display.vibrate(100);
			}
		} catch (Exception e) {
		}
	}
	
	public static void stopVibrate() {
		try {
			TorteVikMidlet.display.vibrate(0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Plays the bytes in ScoreSubmitter.pubExtra as MIDI after stopping both players. It does
	 * nothing when no such data was loaded by init.
	 */
	public static void playBgm() {
		if (ScoreSubmitter.pubExtra == null) {
			return;
		}
		try {
			if (saveData[2] == 0) {
				stopMidi();
				stopBgm();
				bgmPlayer = Manager.createPlayer(new ByteArrayInputStream(ScoreSubmitter.pubExtra), "audio/midi");
				bgmPlayer.setLoopCount(1);
				bgmPlayer.prefetch();
				bgmPlayer.start();
			}
		} catch (Throwable t) {
		}
	}
	
	public static void stopBgm() {
		if (ScoreSubmitter.pubExtra == null) {
			return;
		}
		try {
			if (bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer.deallocate();
				bgmPlayer.close();
				bgmPlayer = null;
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * columnMode is read by showDialog, so it must be set after this call and before showDialog.
	 */
	public static void resetDialog() {
		columnMode = false;
		selectedLine = 0;
		dialogIcon = null;
		dialogIconRows = 0;
	}
	
	public static void showDialog(String titleText, String bodyText, Image iconImage, int x, int y, int width, int height) {
		dialogX = x;
		dialogY = y;
		dialogWidth = width;
		dialogHeight = height;
		title = titleText;
		arrowHeight = getImageHeight(139);
		arrowWidth = getImageWidth(139);
		dialogIcon = iconImage;
		// In column mode the text is wrapped at width 10000, so each line keeps its three fields.
		if (columnMode) {
			lines = GameScreens.wrapText(bodyText, 10000);
			layoutColumns();
		} else {
			setDialogText(bodyText);
		}
		scrollOffset = 0;
		lineHeight = font.getHeight() + 2;
		// The header is the taller of the two stacked arrows plus 4 or the title font plus 6.
		headerHeight = Math.max(arrowHeight * 2 + 4, titleFont.getHeight() + 4 + 2);
		visibleLines = (dialogHeight - headerHeight) / lineHeight;
		if (dialogIcon != null) {
			dialogIconRows = dialogIcon.getHeight() / lineHeight + 1;
		}
		// Content that fits is centred vertically. For example, dialogHeight 200, header 30,
		// lineHeight 16 and 5 lines give textY = dialogY + 30 + (170 - 80) / 2 = dialogY + 75.
		if (lines == null || visibleLines <= lines.length + dialogIconRows) {
			textY = dialogY + headerHeight;
		} else {
			textY = dialogY + headerHeight + (dialogHeight - headerHeight - (lines.length + dialogIconRows) * lineHeight) / 2;
		}
		targetY = textY;
	}
	
	public static void setDialogText(String text) {
		lines = GameScreens.wrapText(text, dialogWidth);
		layoutColumns();
	}
	
	/**
	 * Recentres using visibleLines from the last showDialog and ignores any icon rows.
	 */
	public static void setLines(String[] linesArray) {
		lines = linesArray;
		layoutColumns();
		if (visibleLines <= lines.length) {
			textY = dialogY + headerHeight;
		} else {
			textY = dialogY + headerHeight + (dialogHeight - headerHeight - lines.length * lineHeight) / 2;
		}
		targetY = textY;
	}
	
	/**
	 * Splits each line at its first and last space. Columns 0 and 2 get the widest left and right
	 * parts plus 2, and the middle column gets the rest of dialogWidth. Lines with no space throw
	 * on substring(0, -1) and are skipped.
	 */
	public static void layoutColumns() {
		if (columnMode) {
			columnWidths = new int[3];
			for (int i = 0; i < lines.length; i++) {
				try {
					String line = lines[i];
					int firstSpace = line.indexOf(' ');
					int lastSpace = line.lastIndexOf(' ');
					columnWidths[0] = Math.max(font.stringWidth(line.substring(0, firstSpace)), columnWidths[0]);
					columnWidths[2] = Math.max(font.stringWidth(line.substring(lastSpace)), columnWidths[2]);
				} catch (Throwable t) {
				}
			}
			columnWidths[0] += 2;
			columnWidths[2] += 2;
			columnWidths[1] = dialogWidth - columnWidths[0] - columnWidths[2];
		}
	}
	
	public static void drawDialog(Graphics g) {
		g.setFont(font);
		int lineY = textY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16707599);
		if (dialogIcon != null) {
			if (lineY == textY) {
				g.drawImage(dialogIcon, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
			}
			lineY += dialogIcon.getHeight();
			lineY += 4;
		}
		for (int i = 0; i < lines.length; i++) {
			// Lines above the screen are skipped without drawing, but they still advance lineY.
			if (lineY + lineHeight < 0) {
				lineY += lineHeight;
			} else {
				if (columnMode) {
					try {
						int firstSpace = lines[i].indexOf(' ');
						int lastSpace = lines[i].lastIndexOf(' ');
						drawOutlinedText(g, lines[i].substring(0, firstSpace), dialogX + columnWidths[0] - 2, lineY, Graphics.TOP | Graphics.RIGHT, selectedLine == i ? 16753451 : 16707599, 0);
						drawOutlinedText(g, fitText(lines[i].substring(firstSpace, lastSpace), g.getFont(), columnWidths[1]), dialogX + columnWidths[0], lineY, Graphics.TOP | Graphics.LEFT, selectedLine == i ? 16753451 : 16707599, 0);
						drawOutlinedText(g, lines[i].substring(lastSpace), dialogX + dialogWidth - 2, lineY, Graphics.TOP | Graphics.RIGHT, selectedLine == i ? 16753451 : 16707599, 0);
					} catch (Throwable t) {
						drawOutlinedText(g, lines[i], dialogX + dialogWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER, 16707599, 0);
					}
				} else {
					drawOutlinedText(g, lines[i], dialogX + dialogWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER, 16707599, 0);
				}
				lineY += lineHeight;
				// Stops drawing once past the bottom of the screen.
				if (lineY > screenHeight) {
					break;
				}
			}
		}
		// Drawn after the text, so the header image covers lines scrolled up into the header; its
		// bottom edge sits at dialogY + headerHeight.
		drawImageAt(g, 114, 0, dialogY - getImageHeight(114) + headerHeight, Graphics.TOP | Graphics.LEFT);
		g.setFont(titleFont);
		int pad = 3;
		int x = pad + arrowWidth + pad;
		int y = 0;
		drawOutlinedText(g, title, x, dialogY + y, Graphics.TOP | Graphics.LEFT, 16753451, 0);
		if (visibleLines > lines.length + dialogIconRows) {
			return;
		}
		// Each arrow uses its first image while scrolling that way is possible and the next image
		// otherwise. Arrows are drawn only when the content overflows.
		drawImageAt(g, 139 + (scrollOffset > 0 ? 0 : 1), 1, dialogY + 1, Graphics.TOP | Graphics.LEFT);
		drawImageAt(g, 141 + (scrollOffset + visibleLines < lines.length + dialogIconRows ? 0 : 1), 1, dialogY + arrowHeight + 1, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Moves textY half the remaining distance each call, then by single pixels. For example, from
	 * 100 toward 80 it goes 90, 85, 83, 82, 81, 80. Any held key snaps it straight to the target.
	 */
	public static void updateScroll() {
		if (textY != targetY) {
			int step = (targetY - textY) / 2;
			if (step != 0) {
				textY += step;
			} else if (step == 0 && targetY != textY) {
				textY += sign(targetY - textY);
			} else {
				textY = targetY;
			}
			if (lastKey != 0) {
				textY = targetY;
			}
		}
		// lastKey or scrollDirection 1 scrolls up and 6 scrolls down, each within the content
		// bounds; lastKey -4 sets nextMode to 100.
		if (scrollDirection == 1 || lastKey == 1) {
			if (scrollOffset > 0) {
				targetY += lineHeight;
				scrollOffset--;
			}
		} else if (scrollDirection == 6 || lastKey == 6) {
			if (scrollOffset + visibleLines < lines.length + dialogIconRows) {
				targetY -= lineHeight;
				scrollOffset++;
			}
		} else if (lastKey == -4) {
			nextMode = 100;
		}
	}
	
	/**
	 * Places the cursor at the end of the text; a null text becomes empty.
	 */
	public static void startInput(String text, int maxLen, int okLabel) {
		capsLock = false;
		capsTouched = false;
		composeExpiry = 0;
		confirmLabel = okLabel;
		maxLength = maxLen;
		inputText = text;
		if (inputText == null) {
			inputText = "";
		}
		composing = false;
		cursorIndex = inputText.length();
	}
	
	public static void drawInput(Graphics g) {
		try {
			int x = inputX;
			int y = inputY;
			drawOutlinedText(g, inputText, x, y, Graphics.TOP | Graphics.LEFT, textColor, 0);
			// While composing, the pending character is shown on a box filled with the current
			// colour (textColor from the draw above) and redrawn in cursorColor.
			if (composing && cursorIndex < inputText.length()) {
				x = x + g.getFont().stringWidth(inputText.substring(0, cursorIndex));
				int rawWidth = g.getFont().charWidth(inputText.charAt(cursorIndex));
				int widthAdjust = rawWidth - 1;
				g.fillRect(x - 1, y, widthAdjust + 2, g.getFont().getHeight());
				g.setColor(cursorColor);
				g.drawChar(inputText.charAt(cursorIndex), x + (widthAdjust - rawWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
			} else if (tick / 4 % 2 == 0) {
				if (inputText != null) {
					x = x + g.getFont().stringWidth(inputText.substring(0, cursorIndex));
				}
				g.fillRect(x - 1, y, 1, g.getFont().getHeight() - 1);
			}
		} catch (Throwable t) {
			cursorIndex = maxLength;
		}
	}
	
	/**
	 * Handles one pendingKey per call: 42 toggles caps, 48 to 57 and 35 are keypad keys, and
	 * lastKey -4 or 12345 deletes. A composed character is committed once composeExpiry has
	 * passed.
	 */
	public static void updateInput() {
		try {
			if (composing && composeExpiry < tick) {
				composing = false;
				cursorIndex++;
				clampInput();
			}
			if (pendingKey == 0) {
				return;
			}
			int key = pendingKey;
			pendingKey = 0;
			if (key == 42) {
				capsTouched = true;
				capsLock = !capsLock;
				return;
			}
			// Deletes the character before the cursor; any pending character is committed first so
			// it is the one removed.
			if (cursorIndex > 0 && (lastKey == -4 || lastKey == 12345)) {
				commitCompose();
				inputText = inputText.substring(0, cursorIndex - 1) + inputText.substring(cursorIndex);
				cursorIndex--;
				clampInput();
			} else if (key >= 48 && key <= 57 || key == 35) {
				if (cursorIndex < maxLength) {
					if (inputMode != 2) {
						int keyIdx;
						if (key == 35) {
							keyIdx = 10;
						} else {
							keyIdx = key - 48;
						}
						int charIdx = 0;
						// Pressing the same key while composing cycles that key's characters: key
						// 2 gives a, b, c, 2 and then a again. If the pending character is not on
						// this key, it is committed and a new one starts at index 0.
						if (composing) {
							char current = inputText.charAt(cursorIndex);
							while (charIdx < keyChars[keyIdx].length && keyChars[keyIdx][charIdx] != Character.toLowerCase(current)) {
								charIdx++;
							}
							if (charIdx < keyChars[keyIdx].length) {
								charIdx = (charIdx + 1) % keyChars[keyIdx].length;
							} else {
								commitCompose();
								charIdx = 0;
							}
						} else {
							commitCompose();
						}
						char newChar = keyChars[keyIdx][charIdx];
						char finalChar;
						// Once caps has been toggled it decides the case for every character;
						// otherwise only the first character of the text is upper case.
						if (capsTouched) {
							if (capsLock) {
								finalChar = Character.toUpperCase(newChar);
							} else {
								finalChar = Character.toLowerCase(newChar);
							}
						} else if (cursorIndex == 0) {
							finalChar = Character.toUpperCase(newChar);
						} else {
							finalChar = Character.toLowerCase(newChar);
						}
						// A composing character replaces the one under the cursor; a new one is
						// inserted there.
						if (composing) {
							inputText = inputText.substring(0, cursorIndex) + finalChar + inputText.substring(cursorIndex + 1);
						} else {
							inputText = inputText.substring(0, cursorIndex) + finalChar + inputText.substring(cursorIndex);
						}
						startCompose();
					} else if (key != 35) {
						inputText = inputText.substring(0, cursorIndex) + (key - 48) + inputText.substring(cursorIndex);
						cursorIndex++;
					}
					clampInput();
				}
			} else if (lastKey == 2 && cursorIndex > 0) {
				commitCompose();
				cursorIndex--;
				clampInput();
			} else if (lastKey == 5 && cursorIndex < inputText.length()) {
				commitCompose();
				cursorIndex++;
				clampInput();
			}
		} catch (Throwable t) {
			cursorIndex = maxLength;
		}
	}
	
	public static void startCompose() {
		composing = true;
		composeExpiry = tick + 7;
	}
	
	/**
	 * Committing moves the cursor past the composed character.
	 */
	public static void commitCompose() {
		if (composing) {
			composing = false;
			cursorIndex++;
		}
	}
	
	/**
	 * Trims the text to maxLength, keeps the cursor inside it, and refreshes the soft keys. Slot 1
	 * gets delete when there is text before the cursor and back otherwise. Slot 0 gets
	 * confirmLabel, or -1 while the text is empty.
	 */
	public static void clampInput() {
		try {
			if (inputText.length() > maxLength) {
				inputText = inputText.substring(0, maxLength);
			}
			if (cursorIndex > inputText.length()) {
				cursorIndex = inputText.length();
			}
			if (cursorIndex > 0) {
				setSoftKeys(LABEL_DELETE, inputText.length() == 0 ? -1 : confirmLabel);
			} else {
				setSoftKeys(LABEL_BACK, inputText.length() == 0 ? -1 : confirmLabel);
			}
		} catch (Throwable t) {
			cursorIndex = maxLength;
		}
	}
	
	static {
		// MIDP constants: system face, bold style, and small (8) or medium (0) size.
		smallFont = Font.getFont(0, 1, 8);
		font = Font.getFont(0, 1, 0);
		titleFont = Font.getFont(0, 1, 0);
		fontHeight = font.getHeight();
		random = new Random();
		dialogIconRows = 0;
		LABEL_STORE = 9999;
		keyPressed = new boolean[10];
		LABEL_BACK = 0;
		LABEL_EXIT = 1;
		STATE_TWO = 2;
		LABEL_OK = 3;
		LABEL_MENU = 5;
		LABEL_SKIP = 6;
		LABEL_YES = 7;
		LABEL_NO = 8;
		LABEL_DELETE = 11;
		KEY_TEN = 10;
		currentMidi = -1;
		textColor = 16707599;
		cursorColor = 0;
		// Recipes for the first 46 image indices, in the format read by buildImage; index 3
		// mirrors base image 9.
		imageSpec = new int[][] { { 0 }, { 0, 1 }, { 9 }, { -9 }, { 0, 17 }, { 0, 21 }, { 0, 28 }, { 29, 26 }, { 30, 26 }, { 31, 26 }, { 29, 27 }, { 30, 27 }, { 31, 27 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 0, 8 }, { 0, 10, 0, 0, 32, 1, 1 }, { 0, 10, 0, 0, 33, 1, 1 }, { 0, 10, 0, 0, 34, 1, 1 }, { 29, 22 }, { 30, 22 }, { 31, 22 }, { 29, 23 }, { 30, 23 }, { 31, 23 }, { 0, 11 }, { 29, 24 }, { 30, 24 }, { 31, 24 }, { 29, 25 }, { 30, 25 },
				{ 31, 25 }, { 0, 12 }, { 0, 13 }, { 0, 14 }, { 0, 15 }, { 0, 16 }, { 0, 18 }, { 0, 19 }, { 0, 20 }, { 0, 28, 0, 0, 20, 0, 0 }, { 0, 35, 2, 35 } };
	}
}
