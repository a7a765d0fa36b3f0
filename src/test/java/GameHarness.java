import static org.junit.Assert.assertTrue;

/** Starts FrameWork in MicroEmulator (headless, 480x360, in-memory RMS) inside the test JVM and drives it by key codes. */
class GameHarness {
    /**
     * Key codes are the keypad characters; the soft keys are bound to 'Q' and 'P'.
     */
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', LEFT_SOFT = 'Q', RIGHT_SOFT = 'P';

    interface Condition {
        boolean holds();
    }

    /** The running game, started once per JVM. */
    static GameCanvas2 game() {
        // Started once per JVM; every call still waits until the screen manager exists.
        if (FrameWork.gameView == null) start("480", "360");
        waitFor("the game to start", new Condition() {
            public boolean holds() {
                return FrameWork.gameView != null && FrameWork.gameView.screenManager != null;
            }
        });
        return FrameWork.gameView;
    }

    /** Starts FrameWork in a headless MicroEmulator whose screen is width x height. */
    static void start(String width, String height) {
        // With the system class loader the game shares the test's classes, so FrameWork.gameView
        // read here is the game's own static field.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", width, height,
            "--propertiesjad", "FrameWork.jad", "FrameWork"});
    }

    static void waitFor(String what, Condition c) {
        // Polls every 20 ms for up to 60 s, failing the test with the name of what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            GameCanvas2.sleep(20);
        }
    }

    /** Presses and releases a key, leaving the game a few frames to act on it. */
    static void press(int... codes) {
        for (int code : codes) {
            FrameWork.gameView.keyPressed(code);
            // 150 ms after the press and after the release leave the game frames to read each.
            GameCanvas2.sleep(150);
            FrameWork.gameView.keyReleased(code);
            GameCanvas2.sleep(150);
        }
    }

    static void waitForScreen(int index) {
        waitFor("menu screen " + index, onScreen(index));
    }

    static MenuScreen screen() {
        return FrameWork.gameView.screenManager.currentScreen;
    }

    /** Dismisses the hint panels a screen shows on its first visit. */
    static void dismissHints() {
        for (int i = 0; i < 10 && screen().hintActive; i++) press(FIRE);
    }

    /** Moves the cursor of the current menu onto the item with nextKey (DOWN in lists, RIGHT in carousels) and picks it. */
    static void choose(int itemId, int nextKey) {
        moveTo(itemId, nextKey);
        press(FIRE);
    }

    static void moveTo(int itemId, int nextKey) {
        dismissHints();
        // At most 20 presses; if the item never comes up the cursor stays where it ended and the
        // caller's next wait fails.
        for (int i = 0; i < 20 && screen().itemIds[screen().cursor] != itemId; i++) press(nextKey);
    }

    /** Presses the key again while the game has not reacted (a key pressed in the frame that builds a screen is lost). */
    static void pressUntil(int key, String what, Condition c) {
        // Up to 10 presses, each followed by up to 1 s (10 x 100 ms) of checks, then a final 60 s
        // wait.
        for (int i = 0; i < 10 && !c.holds(); i++) {
            press(key);
            for (int t = 0; t < 10 && !c.holds(); t++) GameCanvas2.sleep(100);
        }
        waitFor(what, c);
    }

    static Condition onScreen(final int index) {
        return new Condition() {
            public boolean holds() {
                ScreenManager sm = FrameWork.gameView.screenManager;
                // Compared by identity with the screen at this index.
                return sm.currentScreen != null && sm.currentScreen == sm.screens[index];
            }
        };
    }

    /** Language English, sound off, through the logos and the title to the main menu. */
    static GameCanvas2 toMainMenu() {
        final GameCanvas2 game = game();
        waitFor("the language list", new Condition() {
            public boolean holds() {
                // menuStage 0 is the language list, whose first item FIRE picks as English.
                return game.softKeys != null && game.state == 1 && game.lastState == 1 && game.menuStage == 0;
            }
        });
        press(FIRE);
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return game.menuStage == 1;
            }
        });
        // The right soft key answers the sound question with off.
        press(RIGHT_SOFT);
        waitForScreen(1);
        // FIRE is repeated because a press in the frame that builds the title screen is lost.
        pressUntil(FIRE, "the main menu", onScreen(2));
        return game;
    }

    /** From the main menu: Play, Cup, first difficulty, first cup, the bracket, to the training screen. */
    static void toTraining() {
        moveTo(43, DOWN);
        pressUntil(FIRE, "the play menu", onScreen(3));
        moveTo(177, DOWN);
        pressUntil(FIRE, "the difficulty menu", onScreen(15));
        moveTo(175, DOWN);
        pressUntil(FIRE, "the cup menu", onScreen(16));
        moveTo(178, DOWN);
        pressUntil(FIRE, "the bracket", onScreen(14));
        dismissHints();
        pressUntil(FIRE, "the training screen", onScreen(5));
        dismissHints();
    }

    /** From the training screen: the mini-game of this mode, through its loading screen into play. */
    static StadiumScene startTraining(int mode) {
        // Mini-game items are numbered 65 + mode, for example 68 for mode 3.
        choose(65 + mode, RIGHT);
        return load();
    }

    /** Through the loading screen into play. */
    static StadiumScene load() {
        waitFor("the loading screen", new Condition() {
            public boolean holds() {
                GameCanvas2 g = FrameWork.gameView;
                // The loading screen is recognised by its text equal to strings[13].
                return g.state == 0 && g.loadText != null && g.loadText.equals(GameCanvas2.strings[13]);
            }
        });
        // FIRE until the state leaves the loading screen (0), at most 10 presses.
        for (int i = 0; i < 10 && FrameWork.gameView.state == 0; i++) press(FIRE);
        waitFor("play", new Condition() {
            public boolean holds() {
                return FrameWork.gameView.state == 3 && FrameWork.gameView.lastState == 3;
            }
        });
        return FrameWork.gameView.gameScreen;
    }

    /** Back (right soft key) to the Play menu, then into Practice, its hints dismissed. */
    static void toPractice() {
        // At most 5 back presses to reach the Play menu (3).
        for (int i = 0; i < 5 && !onScreen(3).holds(); i++) press(RIGHT_SOFT);
        waitForScreen(3);
        choose(46, DOWN);
        waitForScreen(6);
        dismissHints();
    }

    /** From the score banner, FIRE: the result screen (menu 13), once the frame that built it is over. */
    static MenuScreen toResult() {
        press(FIRE);
        waitFor("the result screen", new Condition() {
            public boolean holds() {
                GameCanvas2 g = FrameWork.gameView;
                return g.state == 2 && g.lastState == 2 && screen().menuId == 13;
            }
        });
        return screen();
    }

    /** From the main menu: Play, High scores, the table of the mini-game of this mode. */
    static MenuScreen toHighScores(int mode) {
        choose(43, DOWN);
        waitForScreen(3);
        choose(48, DOWN);
        waitForScreen(11);
        dismissHints();
        // At most 9 RIGHT presses to move the cursor onto the mode.
        for (int i = 0; i < 9 && screen().cursor != mode; i++) press(RIGHT);
        return screen();
    }
}
