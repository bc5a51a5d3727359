/*
 * Submits a score to a server on a background thread and keeps a small publisher record that the
 * server can replace. All state sits in static fields. loadState reads the player id and the view
 * and action counters from a record store, and saveState writes them back. loadPubData fills the
 * publisher strings and byte blobs from a stored "run" record, or else from the bundled /pub.dat
 * resource. submitScore starts run, which posts the counters, stores any new publisher record,
 * resets the counters, parses a message and a ranked table, then reports a result code to
 * GameScreens.
 */
package unnamed;

import tortevik.TorteVikMidlet;

public final class ScoreSubmitter implements Runnable {
    public static String message;
    public static long score;
    public static String nick;
    public static long playerId;
    public static String url;
    public static String[][] rows;
    public static long rankSplit;
    public static long rankTail;
    public static long rankOffset;
    public static byte[] pubIcon;
    public static byte[] pubExtra;
    public static boolean loaded;
    public static ScoreSubmitter current;
    public static int requestCount;
    public static long pubId;
    public static long pubView;
    public static long pubAction;
    public static String gameName;
    public static String publisher;
    public static String storeUrl;
    public static String supportUrl;

    /**
     * A null name keeps the previous nick; each call replaces current, so only the latest thread
     * reports its result.
     */
    public static void submitScore(String n, long s) {
        if (n != null) nick = n;
        score = s;
        current = new ScoreSubmitter();
        new Thread(current).start();
    }

    private static void loadState() {
        // A non-null url means state was already read, so the record store is read only while url
        // is still null.
        if (url != null) return;
        url = TorteVikMidlet.app.getAppProperty("URL");
        try {
            byte[] data = readRecord("Code");
            // The record holds four longs in this order: playerId, pubView, pubAction, pubId;
            // saveState must write the same order.
            if (data != null && data.length > 0) {
                java.io.DataInputStream di = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
                playerId = di.readLong();
                pubView = di.readLong();
                pubAction = di.readLong();
                pubId = di.readLong();
                di.close();
            }
        } catch (Exception e) {}
    }

    private static void saveState() {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(bo);
            dos.writeLong(playerId);
            dos.writeLong(pubView);
            dos.writeLong(pubAction);
            dos.writeLong(pubId);
            writeRecord(bo.toByteArray(), "Code");
        } catch (Exception e) {}
    }

    /**
     * Each store holds one record, whose id is taken as getNextRecordID() minus one. After a
     * single addRecord that got id 1, the next id is 2, so id 1 is read. Any failure yields null.
     */
    private static byte[] readRecord(String name) {
        try {
            javax.microedition.rms.RecordStore rs =
                javax.microedition.rms.RecordStore.openRecordStore(name, true);
            byte[] data = null;
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(rs.getNextRecordID() - 1);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(byte[] data, String name) {
        try {
            javax.microedition.rms.RecordStore rs =
                javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // The single record is overwritten in place rather than a second one added, which
            // keeps readRecord's id arithmetic valid.
            if (rs.getNumRecords() > 0) {
                int id = rs.getNextRecordID() - 1;
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Counts one view of the publisher data and persists it at once.
     */
    public static void recordView() {
        loadPubData();
        pubView++;
        saveState();
    }

    public static void loadPubData() {
        // loaded is set only after a full parse, so a failed parse is retried on the next call;
        // run clears it after storing a new record.
        if (loaded) return;
        loadState();
        java.io.DataInputStream runDis = null;
        try {
            byte[] data = readRecord("run");
            if (data != null && data.length > 0)
                runDis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        } catch (Exception e) {}
        // A downloaded "run" record takes priority; the bundled resource is only the fallback.
        try {
            if (runDis == null) {
                java.io.InputStream is = TorteVikMidlet.app.getClass()
                    .getResourceAsStream("/pub.dat");
                if (is != null) runDis = new java.io.DataInputStream(is);
            }
        } catch (Exception e) {}
        try {
            pubId = runDis.readLong();
            gameName = runDis.readUTF();
            publisher = runDis.readUTF();
            // Unread UTF fields are still consumed to keep the stream aligned with the record
            // layout.
            runDis.readUTF();
            runDis.readUTF();
            storeUrl = runDis.readUTF();
            runDis.readUTF();
            runDis.readUTF();
            supportUrl = runDis.readUTF();
            // Each blob is preceded by a short length; zero leaves an empty array.
            pubIcon = new byte[runDis.readShort()];
            if (pubIcon.length > 0) runDis.readFully(pubIcon);
            pubExtra = new byte[runDis.readShort()];
            if (pubExtra.length > 0) runDis.readFully(pubExtra);
            runDis.close();
            loaded = true;
        } catch (Exception e) {}
    }

    /**
     * Returns true only when the platform accepts the request, and then the app exits. The action
     * count is saved before the request so it survives that exit. An empty storeUrl returns false
     * without counting.
     */
    public static boolean openStore() {
        try {
            if (storeUrl.length() <= 0) return false;
            pubAction++;
            saveState();
            if (!TorteVikMidlet.app.platformRequest(storeUrl))
                return false;
            TorteVikMidlet.app.notifyDestroyed();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        loadState();
        // Result codes: 3 success with no message, 2 non-empty message, 0 server returned id -1, 1
        // any exception.
        int result = 3;
        try {
            javax.microedition.io.HttpConnection hc = null;
            StringBuffer sb = new StringBuffer();
            StringBuffer req = null;
            sb.append(url);
            sb.append("&scr=");
            // The counter makes each request URL in a session distinct.
            sb.append(requestCount++);

            hc = (javax.microedition.io.HttpConnection)
                javax.microedition.io.Connector.open(sb.toString(),
                    javax.microedition.io.Connector.READ_WRITE, true);
            hc.setRequestMethod("POST");

            java.io.DataOutputStream dos = hc.openDataOutputStream();
            StringBuffer body = new StringBuffer();
            body.append("ID=").append(playerId).append('\n');
            body.append("score=").append(score).append('\n');
            if (nick != null) body.append("nick=").append(nick).append('\n');
            body.append("pubId=").append(pubId).append('\n');
            body.append("pubView=").append(pubView).append('\n');
            body.append("pubAction=").append(pubAction).append('\n');
            body.append("пока");
            // writeUTF prefixes the body with a two-byte length, so the server gets a
            // length-prefixed modified UTF-8 string.
            dos.writeUTF(body.toString());

            java.io.DataInputStream dis = hc.openDataInputStream();

            // on an interim 100 response, skip header lines up to the empty line
            if (hc.getResponseCode() == 100) {
                req = new StringBuffer();
                int e;
                while ((e = dis.read()) >= 0) {
                    req.append((char) e);
                    if (e == '\n') {
                        // A line of length 2 is a bare CR LF, which ends the headers.
                        if (req.length() == 2) break;
                        req = new StringBuffer();
                    }
                }
            }

            // The server has now taken the counters, so they restart at zero. A positive length
            // brings a new publisher record: it replaces "run", and clearing pubId and loaded
            // makes loadPubData parse it on its next call.
            int pubRecordLen = dis.readShort();
            pubView = 0;
            pubAction = 0;
            if (pubRecordLen > 0) {
                byte[] pubData = new byte[pubRecordLen];
                dis.readFully(pubData);
                writeRecord(pubData, "run");
                pubId = 0;
                loaded = false;
            }

            message = dis.readUTF();
            if (message.length() > 0) result = 2;

            long id = dis.readLong();
            // An id of -1 means no table follows.
            if (id == -1) {
                result = 0;
            } else {
                playerId = id;
                rankSplit = dis.readLong();
                long n = dis.readLong();
                rankTail = dis.readLong();
                rankOffset = dis.readLong();
                // The count arrives as a long, so its range is checked before it drives the loop.
                if (n < 0 || n > Integer.MAX_VALUE)
                    throw new java.io.IOException("row count " + n);
                java.util.Vector list = new java.util.Vector();
                for (int i = 0; i < n; i++) {
                    String[] row = new String[3];
                    list.addElement(row);
                    // The first rankSplit rows are numbered from 1, and later rows continue from
                    // rankTail - rankOffset. For example, with rankSplit 3, rankTail 50 and
                    // rankOffset 3, row i=3 gets 50-3+3+1 = 51.
                    row[0] = "" + (i < rankSplit ? i + 1 : rankTail - rankOffset + i + 1);
                    row[1] = dis.readUTF();
                    row[2] = dis.readUTF();
                }
                String[][] table = new String[list.size()][];
                list.copyInto(table);
                // The table is filled completely before it is assigned to rows, so readers never
                // see a partly built array.
                rows = table;
            }
            hc.close();
        } catch (Exception ex) {
            message = ex.toString();
            result = 1;
        }
        // State is saved even after a failure, keeping any new player id and the current counters.
        saveState();
        // A newer submission replaces current, so a stale thread still saves state but does not
        // report.
        if (current == this) GameScreens.setOnlineResult(result);
    }
}
