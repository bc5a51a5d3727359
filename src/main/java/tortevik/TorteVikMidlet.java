/*
 * Runs the MIDlet lifecycle around one game canvas. The constructor builds and initialises the
 * canvas, and the first startApp shows it and starts a thread that calls canvas.update about every
 * frameDelay milliseconds until destroyApp sets the stop flag. Static helpers load bundled
 * resources by numeric ID and kind into byte arrays, and getImage decodes them.
 */
package tortevik;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

/**
 * Entry point: creates the game canvas, loads bundled resources and runs
 * the main loop on its own thread.
 */
public final class TorteVikMidlet extends MIDlet implements Runnable {

    public static TorteVikMidlet app;
    public static Display display;
    private GameCanvas canvas;
    private static volatile boolean stopped;
    public static volatile boolean paused;
    private boolean started = false;

    public TorteVikMidlet() {
        // app is assigned before canvas.init, so any getResource call made during init finds an
        // instance.
        app = this;
        stopped = false;
        canvas = new GameCanvas();
        canvas.init();
    }

    // -------------------------------------------------------------------------
    //  Resource accessors
    // -------------------------------------------------------------------------

    public static final int DATA_TYPE_IMAGE = 0;
    public static final int DATA_TYPE_SOUND = 1;
    public static final int DATA_TYPE_DATA = 2;

    /**
     * Decodes a sprite by resource ID.
     */
    public static Image getImage(int resId) {
        try {
            // Any exception, such as a missing resource, is caught below and yields null, as does
            // an empty file.
            byte[] data = getResource(resId, DATA_TYPE_IMAGE);
            if (data.length == 0) return null;
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a binary resource by ID and kind.
     */
    public static byte[] getResource(int resId, int dataType) throws Exception {
        String path = null;
        // Example: resId 12 with DATA_TYPE_IMAGE gives the path "/12.png".
        if (dataType == DATA_TYPE_IMAGE) path = "/" + resId + ".png";
        else if (dataType == DATA_TYPE_SOUND) path = "/" + resId + ".mid";
        else if (dataType == DATA_TYPE_DATA) path = "/" + resId + ".dat";

        InputStream is = app.getClass().getResourceAsStream(path);
        int n = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads 1024-byte chunks until read returns -1; a zero-length read just loops again.
        while (n >= 0) {
            n = is.read(buf, 0, buf.length);
            if (n > 0) bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }

    // -------------------------------------------------------------------------
    //  Game loop
    // -------------------------------------------------------------------------

    private static int frameDelay = 100;

    public final void run() {
        long lastTime = System.currentTimeMillis();
        while (!stopped) {
            if (!paused) {
                canvas.update();
                // Each iteration blocks until the desired frame interval has
                // elapsed, so the loop self-paces at ~frameDelay-ms per tick.
                while (lastTime + frameDelay > System.currentTimeMillis()) {
                    Thread.yield();
                }
                // The next interval counts from here, so the 10 ms sleep below falls inside it;
                // for example, with a 30 ms update the wait spins for about 60 ms.
                lastTime = System.currentTimeMillis();
            }
            // While paused, the loop only sleeps and re-checks the stop flag.
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            Thread.yield();
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        // Only the first call sets up the display and the loop thread; later calls, after
        // pauseApp, just forward showNotify.
        if (!started) {
            paused = false;
            started = true;
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            Thread t = new Thread(this);
            t.start();
        } else {
            app.canvas.showNotify();
        }
    }

    public final void pauseApp() {
        app.canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The loop thread reads this volatile flag and exits after its current pass.
        stopped = true;
    }
}
