import static org.junit.Assert.assertTrue;

/** Starts FrameWork in MicroEmulator (headless, 480x360, in-memory RMS) inside the test JVM and drives it by key codes. */
class GameHarness {
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', LEFT_SOFT = 'Q', RIGHT_SOFT = 'P';

    interface Condition {
        boolean holds();
    }

    /** The running game, started once per JVM. */
    static GameCanvas2 game() {
        if (FrameWork.gameView == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "480", "360",
                "--propertiesjad", "FrameWork.jad", "FrameWork"});
        }
        waitFor("the game to start", new Condition() {
            public boolean holds() {
                return FrameWork.gameView != null && FrameWork.gameView.screenManager != null;
            }
        });
        return FrameWork.gameView;
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            GameCanvas2.sleep(20);
        }
    }

    /** Presses and releases a key, leaving the game a few frames to act on it. */
    static void press(int... codes) {
        for (int code : codes) {
            FrameWork.gameView.keyPressed(code);
            GameCanvas2.sleep(150);
            FrameWork.gameView.keyReleased(code);
            GameCanvas2.sleep(150);
        }
    }

    static void waitForScreen(final int index) {
        waitFor("menu screen " + index, new Condition() {
            public boolean holds() {
                ScreenManager sm = FrameWork.gameView.screenManager;
                return sm.currentScreen != null && sm.currentScreen == sm.screens[index];
            }
        });
    }
}
