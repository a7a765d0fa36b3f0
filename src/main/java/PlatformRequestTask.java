/*
 * Runnable that asks the MIDlet to open GameCanvas2.catalogUrl, printing the stack trace when no
 * handler for it exists.
 */
import javax.microedition.io.ConnectionNotFoundException;

class PlatformRequestTask implements Runnable {
    final PlayerBanner host;

    PlatformRequestTask(PlayerBanner banner) {
        host = banner;
    }

    public void run() {

        try {
            host.canvas.midlet.platformRequest( GameCanvas2.catalogUrl);
        } catch (ConnectionNotFoundException er) {
            er.printStackTrace();
        }
    }
}
