/*
 * Full-screen canvas whose worker thread checks orientation, repaints, waits for the paint, runs
 * the sound player and sleeps 15 ms, until event 3 clears the flag. showNotify starts the thread
 * on first display and otherwise sends events 2 and 5; hideNotify sends event 1 only once the
 * thread exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** Full-screen canvas that drives the game: the frame loop, painting, sound and the host events. */
abstract class GameCanvasBase extends Canvas implements Runnable {
    MIDlet midlet;
    boolean soundOn;
    SoundPlayer soundPlayer;
    private Thread loop;
    /**
     * Volatile because the event thread clears it while the loop thread reads it on each pass.
     */
    private volatile boolean alive;

    GameCanvasBase(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);
    }

    public abstract void checkOrientation();

    public abstract void paintOrientation(Graphics g);

    /** Sound settings hook; the game keeps its own sound preference. */
    void syncSettings(boolean store) {
    }

    /** Host events: 0 start, 1 pause, 2 resume, 3 exit, 5 resume music. */
    public void handleEvent(int e) {
        // The loop field is never cleared, so a repeated start event cannot spawn a second thread.
        if (e == 0 && loop == null) {
            alive = true;
            loop = new Thread(this);
            loop.start();
        } else if (e == 3) {
            alive = false;
            if (soundPlayer != null) soundPlayer.shutdown();
            midlet.notifyDestroyed();
        }
    }

    protected void showNotify() {
        if (loop == null) {
            handleEvent(0);
        } else {
            handleEvent(2);
            handleEvent(5);
        }
    }

    protected void hideNotify() {
        if (loop != null) handleEvent(1);
    }

    protected void paint(Graphics g) {
        paintOrientation(g);
    }

    public void run() {
        while (alive) {
            checkOrientation();
            repaint();
            // serviceRepaints blocks until paint has run, so each pass draws at most one frame.
            serviceRepaints();
            // Any throwable from the sound player is swallowed so that it cannot end the frame
            // loop.
            try {
                if (soundPlayer != null) soundPlayer.run();
            } catch (Throwable t) {
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
            }
        }
    }
}
