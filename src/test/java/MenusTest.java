/*
 * Runs the menus against one emulator started from a copy of the JAD. The tests are sorted by
 * name, so each begins from what the last left: a's cup win gives the score b reads and clears,
 * c's Practice win is what d's reset removes, d leaves sound on for e, and z exits. The helpers
 * wait on the info panel or on a frame taking a key instead of sleeping, so each press lands on
 * the screen it is meant for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as one user session: the cup unlocks a game that Practice and High scores then use, Reset data
 * clears what they left, Exit ends the MIDlet last. The JAD is FrameWork.jad plus UNITYGAMECATALOG (a local file).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
        RIGHT = GameHarness.RIGHT, YES = GameHarness.LEFT_SOFT, NO = GameHarness.RIGHT_SOFT, BACK = GameHarness.RIGHT_SOFT;
    /**
     * Shared by every test and set once in start, never restarted.
     */
    static GameCanvas2 game;
    /**
     * The temporary JAD's file URI, which is written as UNITYGAMECATALOG and later expected at the
     * end of the More games request.
     */
    static String catalogUrl;

    @BeforeClass
    public static void start() throws IOException {
        File jad = File.createTempFile("FrameWork", ".jad");
        jad.deleteOnExit();
        catalogUrl = jad.toURI().toString();
        FileWriter w = new FileWriter(jad);
        // Copies FrameWork.jad as UTF-8 text and appends the catalog line, so the emulator reads
        // both from one descriptor.
        w.write(new String(Files.readAllBytes(new File("FrameWork.jad").toPath()), "UTF-8"));
        w.write("UNITYGAMECATALOG: " + catalogUrl + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "480", "360",
            "--propertiesjad", jad.getPath(), "FrameWork"});
        game = GameHarness.toMainMenu();
    }

    /** The text a panel shows, as the string it was made from (wrapping turns spaces into '|', fonts upper-case). */
    static String shown(char[] lines) {
        return new String(lines).replace('|', ' ');
    }

    static String string(int id) {
        // Normalised the way shown is, upper-cased with '|' turned back into spaces, so both sides
        // of a comparison have the same form.
        return GameCanvas2.strings[id].toUpperCase().replace('|', ' ');
    }

    /** The yes/no (or info) panel is up with this text; waits until it has slid in, so that a key answers it. */
    static void assertAsked(int stringId) {
        GameHarness.waitFor("the question " + stringId, new GameHarness.Condition() {
            public boolean holds() {
                // On the 480-pixel-wide screen, a slideTarget of 479 or more is what this test
                // treats as slid in; visible together with state 1 marks the open panel.
                return game.hud.visible && game.hud.state == 1 && game.hud.slideTarget >= 479;
            }
        });
        assertEquals(string(stringId), shown(game.hud.lines));
    }

    static void answer(int key) {
        GameHarness.press(key);
        // The panel counts as answered only once it is hidden, so the next step looks at the
        // screen behind it.
        GameHarness.waitFor("the panel to close", new GameHarness.Condition() {
            public boolean holds() {
                return !game.hud.visible;
            }
        });
    }

    static void back(int screen) {
        GameHarness.press(BACK);
        GameHarness.waitForScreen(screen);
    }

    /** Presses a key and waits until a frame has taken it (so that a loop never presses past the screen it waits for). */
    static void take(int code) {
        // Unlike GameHarness.press, this holds the key down until a frame has cleared pendingFlags
        // and only then releases it, so the key is never released before a frame has seen it.
        game.keyPressed(code);
        GameHarness.waitFor("the key to be taken", new GameHarness.Condition() {
            public boolean holds() {
                return game.pendingFlags == 0;
            }
        });
        game.keyReleased(code);
        GameCanvas2.sleep(100);
    }

    /** With the cheat typed on the main menu, '#' ends the mini-game with 1000 points; FIRE through to the result. */
    static void winWithCheat() {
        GameHarness.press('#');
        // Makes up to 40 FIRE presses, each taken by a frame, until game.state reaches 2, and
        // stops there so that no press carries into the result screen.
        for (int i = 0; i < 40 && game.state != 2; i++) take(FIRE);
        GameHarness.waitFor("the result screen", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.screen().menuId == 13;
            }
        });
    }

    @Test
    public void a_cupDifficultyCupDrawTrainingMatchScreenAndCupInProgress() {
        // Typed once on the main menu; winWithCheat relies on it both here and in the Practice
        // test.
        GameHarness.press('*', '1', '3', '7', '9', '#');
        GameHarness.choose(43, DOWN);
        GameHarness.waitForScreen(3);
        GameHarness.choose(177, DOWN);
        GameHarness.waitForScreen(15);
        GameHarness.choose(176, DOWN);
        // Item 176 of the difficulty menu asks question 233; FIRE closes it and the menu stays
        // put.
        assertAsked(233);
        answer(FIRE);
        assertSame(game.screenManager.screens[15], GameHarness.screen());
        GameHarness.choose(175, DOWN);
        GameHarness.waitForScreen(16);
        // In the same way, item 179 on the cup menu brings question 234 before item 178 opens the
        // bracket.
        GameHarness.choose(179, DOWN);
        assertAsked(234);
        answer(FIRE);
        GameHarness.choose(178, DOWN);
        GameHarness.waitForScreen(14);
        assertTrue(game.prefs.cupInProgress);
        // Starting a cup sets cupInProgress and sets stageMatrix[0][0] to 2; cancelling the cup
        // below puts it back to 1.
        assertEquals(2, game.prefs.stageMatrix[0][0]);
        boolean[] drawn = new boolean[32];
        // The draw fills 16 rows with distinct team numbers below 32, each row with column 1 set
        // to 1. The player is row 0's team 0, and row 1's team is the opponent.
        for (int i = 0; i < 16; i++) {
            assertEquals(1, game.prefs.teamTable[i][1]);
            assertFalse(drawn[game.prefs.teamTable[i][0]]);
            drawn[game.prefs.teamTable[i][0]] = true;
        }
        assertEquals(0, game.prefs.teamTable[0][0]);
        assertEquals(game.prefs.teamTable[1][0], game.opponentTeam.level);
        GameHarness.dismissHints();
        GameHarness.press(FIRE);
        GameHarness.waitForScreen(5);
        // Entering training gives the player team the values 1, 1, 1 and gives the opponent the
        // stats stored in nextOppStats.
        assertArrayEquals(new int[] {1, 1, 1}, game.playerTeam.values);
        assertArrayEquals(game.prefs.nextOppStats, game.opponentTeam.values);
        assertEquals(10, GameHarness.screen().itemIds.length);
        GameHarness.dismissHints();
        GameHarness.startTraining(0);
        winWithCheat();
        // Winning training game 0 claims slot 0, which the reset in d later clears.
        assertTrue(game.prefs.claimedSlots[0]);
        // From the result screen FIRE leads to screen 12, and back returns to the bracket; this is
        // done twice to check that the bracket reopens it.
        GameHarness.press(FIRE);
        GameHarness.waitForScreen(12);
        back(14);
        GameHarness.press(FIRE);
        GameHarness.waitForScreen(12);
        back(14);
        back(17);
        GameHarness.choose(186, DOWN);
        GameHarness.waitForScreen(14);
        back(17);
        back(3);
        // With a cup in progress, the same Play item 177 now opens screen 17 instead of the
        // difficulty menu.
        GameHarness.choose(177, DOWN);
        GameHarness.waitForScreen(17);
        GameHarness.choose(187, DOWN);
        assertAsked(232);
        // NO keeps the cup and stays on screen 17; the YES after it cancels the cup and returns to
        // the difficulty menu.
        answer(NO);
        assertSame(game.screenManager.screens[17], GameHarness.screen());
        GameHarness.press(FIRE);
        assertAsked(232);
        answer(YES);
        GameHarness.waitForScreen(15);
        assertFalse(game.prefs.cupInProgress);
        assertEquals(1, game.prefs.stageMatrix[0][0]);
        back(3);
        back(2);
    }

    @Test
    public void b_highScoresGameAndColumnThenClearAsksFirst() {
        MenuScreen s = GameHarness.toHighScores(0);
        // The table is 4 by 5 for each game, and entry [0][0][0] holds the 1000 scored in a's cup
        // training.
        assertEquals(4, game.prefs.scoreTable3d[0].length);
        assertEquals(5, game.prefs.scoreTable3d[0][0].length);
        assertEquals(1000, game.prefs.scoreTable3d[0][0][0]);
        // RIGHT and LEFT step the game between items 65 and 66, while DOWN and UP step
        // columnIndex.
        GameHarness.press(RIGHT);
        assertEquals(66, s.itemIds[s.cursor]);
        GameHarness.press(LEFT);
        assertEquals(65, s.itemIds[s.cursor]);
        GameHarness.press(DOWN);
        assertEquals(1, s.columnIndex);
        GameHarness.press(UP);
        assertEquals(0, s.columnIndex);
        // The left soft key asks question 231 before clearing; NO leaves the score and YES zeroes
        // it.
        GameHarness.press(YES);
        assertAsked(231);
        answer(NO);
        assertEquals(1000, game.prefs.scoreTable3d[0][0][0]);
        GameHarness.press(YES);
        assertAsked(231);
        answer(YES);
        assertEquals(0, game.prefs.scoreTable3d[0][0][0]);
        back(3);
        back(2);
    }

    @Test
    public void c_practiceGameAndDifficultyLockedGameRefused() {
        GameHarness.choose(43, DOWN);
        GameHarness.waitForScreen(3);
        GameHarness.toPractice();
        MenuScreen s = GameHarness.screen();
        GameHarness.press(RIGHT);
        assertEquals(66, s.itemIds[s.cursor]);
        // Item 66 brings question 235 instead of loading; FIRE closes it and Practice stays on
        // screen.
        GameHarness.press(FIRE);
        assertAsked(235);
        answer(FIRE);
        assertSame(game.screenManager.screens[6], GameHarness.screen());
        // LEFT returns to item 65, then two DOWNs move columnIndex to 2, the column the win is
        // stored under below.
        GameHarness.press(LEFT, DOWN, DOWN);
        assertEquals(65, s.itemIds[s.cursor]);
        assertEquals(2, s.columnIndex);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the loading screen", new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 0 && game.loadText != null && game.loadText.equals(GameCanvas2.strings[13]);
            }
        });
        for (int i = 0; i < 10 && game.state == 0; i++) GameHarness.press(FIRE);
        GameHarness.waitFor("play", new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 3 && game.lastState == 3;
            }
        });
        winWithCheat();
        // A Practice win lands in column 2 of game 0's table, and FIRE then returns to Practice
        // (screen 6) rather than to the match screen.
        assertEquals(1000, game.prefs.scoreTable3d[0][2][0]);
        GameHarness.press(FIRE);
        GameHarness.waitForScreen(6);
        back(3);
        back(2);
    }

    @Test
    public void d_optionsSoundLanguageAndResetData() {
        GameHarness.choose(47, DOWN);
        GameHarness.waitForScreen(4);
        // Sound is off because toMainMenu answered the sound question with the right soft key.
        // Item 9 toggles it, and currentSound reads 0 when sound is on and -1 when it is off.
        assertFalse(game.prefs.soundEnabled);
        GameHarness.choose(9, DOWN);
        assertTrue(game.prefs.soundEnabled);
        assertEquals(0, game.currentSound);
        GameHarness.press(FIRE);
        assertFalse(game.prefs.soundEnabled);
        assertEquals(-1, game.currentSound);
        GameHarness.press(FIRE);
        assertTrue(game.prefs.soundEnabled);
        assertEquals(0, game.currentSound);
        GameHarness.choose(3, DOWN);
        GameHarness.waitForScreen(0);
        GameHarness.choose(5, DOWN);
        GameHarness.waitForScreen(4);
        // Item 5 of the language list switches the strings to French at once; item 4 later
        // switches back to English.
        assertEquals("Jouer", GameCanvas2.strings[43]);
        // A fresh PrefsStore loading from the in-memory RMS shows that the language and sound
        // choices were stored, not just held in the running game.
        PrefsStore restarted = new PrefsStore(game);
        assertTrue(restarted.loadPrefs());
        assertEquals("fr", restarted.language);
        assertTrue(restarted.soundEnabled);
        GameHarness.choose(3, DOWN);
        GameHarness.waitForScreen(0);
        GameHarness.choose(4, DOWN);
        GameHarness.waitForScreen(4);
        assertEquals("Play", GameCanvas2.strings[43]);

        assertTrue(game.prefs.claimedSlots[0] && game.prefs.progressFlag);
        assertEquals(1000, game.prefs.scoreTable3d[0][2][0]);
        GameHarness.choose(11, DOWN);
        assertAsked(226);
        answer(NO);
        assertTrue(game.prefs.claimedSlots[0]);
        GameHarness.press(FIRE);
        assertAsked(226);
        answer(YES);
        // After YES the game returns to the main menu with the claimed slot, progressFlag and the
        // Practice score cleared, while the language and sound settings remain.
        GameHarness.waitForScreen(2);
        assertFalse(game.prefs.claimedSlots[0] || game.prefs.progressFlag);
        assertEquals(0, game.prefs.scoreTable3d[0][2][0]);
        assertEquals("en", game.prefs.language);
        assertTrue(game.prefs.soundEnabled);
        GameHarness.choose(47, DOWN);
        GameHarness.waitForScreen(4);
        MenuScreen s = GameHarness.screen();
        GameHarness.press(DOWN, DOWN);
        assertEquals(0, s.cursor);
        GameHarness.press(FIRE, FIRE);
        GameHarness.press(DOWN, DOWN);
        assertEquals(11, s.itemIds[s.cursor]);
        back(2);
    }

    @Test
    public void e_backgroundPausesGameAndMusic() throws Exception {
        assertEquals(0, game.currentSound);
        int cursor = GameHarness.screen().cursor;
        // pauseApp through MicroEmulator's bridge sets paused and stops the music (currentSound
        // -1), and a DOWN pressed while paused runs no frame.
        org.microemu.MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertTrue(game.paused);
        assertEquals(-1, game.currentSound);
        int frames = game.frameCount;
        GameHarness.press(DOWN);
        assertEquals(frames, game.frameCount);
        org.microemu.MIDletBridge.getMIDletAccess(game.midlet).startApp();
        assertFalse(game.paused);
        assertEquals(0, game.currentSound);
        GameHarness.press(DOWN);
        // After startApp, frames run again and the cursor has moved by one only, so the key
        // pressed while paused was not acted on.
        assertTrue(game.frameCount > frames);
        assertEquals(cursor + 1, GameHarness.screen().cursor);
    }

    @Test
    public void f_moreGamesAsksThenOpensTheCatalogUrl() {
        final String[] request = new String[1];
        // Captures the text of the messages MicroEmulator raises, where the platform request for
        // the URL shows up.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request[0] = text;
            }
        });
        GameHarness.choose(285, DOWN);
        assertAsked(284);
        answer(NO);
        GameHarness.press(FIRE);
        assertAsked(284);
        answer(YES);
        GameHarness.waitFor("the platform request", new GameHarness.Condition() {
            public boolean holds() {
                return request[0] != null;
            }
        });
        // The URL requested is the one written as UNITYGAMECATALOG in start.
        assertTrue(request[0], request[0].endsWith(catalogUrl));
    }

    @Test
    public void g_helpTopicsAndScrollingAboutVersionAndBack() {
        GameHarness.choose(50, DOWN);
        GameHarness.waitForScreen(10);
        MenuScreen s = GameHarness.screen();
        // Help starts on topic string 0x23; RIGHT goes to 0x10, and two LEFTs from there go to
        // 0x18.
        assertEquals(string(0x23), shown(s.textLines));
        GameHarness.press(RIGHT);
        assertEquals(string(0x10), shown(s.textLines));
        GameHarness.press(LEFT, LEFT);
        assertEquals(string(0x18), shown(s.textLines));
        GameHarness.press(DOWN);
        assertEquals(73, s.itemIds[s.cursor]);
        // DOWN moves to item 73 and scrolls one line, or does not scroll at all when maxScroll is
        // 0.
        assertEquals(Math.min(1, s.maxScroll), s.scrollOffset);
        back(2);
        GameHarness.choose(51, DOWN);
        GameHarness.waitForScreen(7);
        s = GameHarness.screen();
        // About shows the version line followed by string 15, and DOWN, DOWN, UP leaves
        // scrollOffset at 1.
        assertEquals("SENSIBLE SOCCER V 1.0.0" + string(15), shown(s.textLines));
        GameHarness.press(DOWN, DOWN, UP);
        assertEquals(1, s.scrollOffset);
        back(2);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() {
        GameHarness.choose(52, DOWN);
        assertAsked(227);
        answer(NO);
        GameHarness.press(FIRE);
        assertAsked(227);
        answer(YES);
        GameHarness.waitFor("the MIDlet to be destroyed", new GameHarness.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
        // Once the MIDlet context is gone, ScreenManager.getExisting returns null, and a
        // frameCount that holds still over 500 ms shows the loop has stopped.
        assertNull(ScreenManager.getExisting());
        int frames = game.frameCount;
        GameCanvas2.sleep(500);
        assertEquals(frames, game.frameCount);
    }
}
