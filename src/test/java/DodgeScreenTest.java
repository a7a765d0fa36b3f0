/*
 * Plays the goalkeeper event, training 3, through a cup round and then through Practice, driven by
 * key presses and DodgeScreen's static state, choice and pattern fields. The cup part saves or
 * misses each shot on purpose, passes the tutorial that follows the miss, and checks the result
 * and the saved slot. The Practice part runs each pause menu item in turn, and the end reads the
 * high score back from a fresh PrefsStore. pause and confirm wrap the key press and the wait that
 * opening the pause menu and accepting a confirmation need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DodgeScreenTest {
    static final GameHarness.Condition PLAYING = new GameHarness.Condition() {
        public boolean holds() {
            return FrameWork.gameView.state == 3 && FrameWork.gameView.lastState == 3;
        }
    };

    /** Goalkeeper in the cup: a miss, then saves; the tutorial after the miss gives way to FIRE; the round ends
     *  early at thresholds[3][1]; the result, the Practice unlock, the pause menu there, and High scores. */
    @Test
    public void goalkeeperRoundFromTrainingToHighScores() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        final DodgeScreen scene = (DodgeScreen) GameHarness.startTraining(3);
        boolean tutorialSeen = false;
        // DodgeScreen's state, choice and pattern are static, so the loop reads them through the
        // class and bounceIndex and score through the scene.
        while (DodgeScreen.state < 6) {
            GameHarness.waitFor("a shot or a prompt", new GameHarness.Condition() {
                public boolean holds() {
                    return DodgeScreen.state <= 0 || DodgeScreen.state >= 6
                        || DodgeScreen.state == 4 && DodgeScreen.choice == 1;
                }
            });
            if (DodgeScreen.state == 4) {
                // Only the shot at bounceIndex 8 is missed; for it the keys are swapped, so the
                // press goes to the wrong side.
                boolean miss = scene.bounceIndex == 8;
                int left = miss ? GameHarness.RIGHT : GameHarness.LEFT, right = miss ? GameHarness.LEFT : GameHarness.RIGHT;
                GameHarness.press(DodgeScreen.pattern == 0 ? left : right);
                GameHarness.waitFor("the shot's end", new GameHarness.Condition() {
                    public boolean holds() {
                        return DodgeScreen.state != 4;
                    }
                });
                // The score after a shot is 0 for the miss, else 200 * (7 - bounceIndex); at
                // bounceIndex 2 that is 200 * 5 = 1000, the final score checked below.
                assertEquals(miss ? 0 : 200 * (7 - scene.bounceIndex), scene.score);
            } else if (DodgeScreen.state == 0 && scene.bounceIndex == 7) {
                // the tutorial after the miss: Fire goes on at once, the pause soft key stays
                GameHarness.waitFor("the tutorial", new GameHarness.Condition() {
                    public boolean holds() {
                        return game.hud.slideTarget == 479;
                    }
                });
                assertTrue(game.hud.visible);
                GameHarness.press(GameHarness.FIRE);
                assertEquals(1, DodgeScreen.state);
                assertEquals(2, game.leftSoftKey);
                tutorialSeen = true;
            } else if (DodgeScreen.state <= 0) {
                GameHarness.press(GameHarness.FIRE);
            }
        }
        assertTrue(tutorialSeen);
        assertEquals(1000, scene.score);
        assertEquals(2, scene.bounceIndex);
        GameHarness.toResult();
        // The text is trimmed before comparing, unlike the other events' result checks.
        assertEquals((GameCanvas2.strings[82] + 1000).toUpperCase(), new String(GameHarness.screen().textLines).trim().toUpperCase());
        assertEquals(2, GameHarness.screen().bonusType);
        assertTrue(game.practiceUnlocked);
        assertEquals(3, game.playerTeam.values[1]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
        assertEquals(3, game.prefs.pickedSlots[0]);
        assertEquals(1, game.prefs.pickIndex);

        // Practice: unlocked, plays at the chosen difficulty column; each pause menu item works
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(14);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(17);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.toPractice();
        assertTrue(game.prefs.isSlotAvailable(3));
        // Three steps right and two down land on item 68 in column 2, the column whose round must
        // start with targetIndex 2.
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(68, GameHarness.screen().itemIds[GameHarness.screen().cursor]);
        assertEquals(2, GameHarness.screen().columnIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.load();
        DodgeScreen practice = (DodgeScreen) game.gameScreen;
        assertFalse(practice.isHomeSide);
        assertEquals(2, practice.targetIndex);
        pause();
        GameHarness.choose(47, GameHarness.DOWN);
        // Items 47 and 50 each open a screen, 20 and 10, that RIGHT_SOFT closes back to the pause
        // menu.
        GameHarness.waitForScreen(20);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(50, GameHarness.DOWN);
        GameHarness.waitForScreen(10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(91, GameHarness.DOWN);
        GameHarness.waitFor("play again", PLAYING);
        // Item 91 resumes the same scene object, while item 49 after the confirmation loads a new
        // one that keeps targetIndex 2.
        assertEquals(practice, game.gameScreen);
        pause();
        GameHarness.choose(49, GameHarness.DOWN);
        confirm();
        GameHarness.load();
        assertTrue(practice != game.gameScreen);
        assertEquals(2, game.gameScreen.targetIndex);
        pause();
        GameHarness.choose(92, GameHarness.DOWN);
        confirm();
        GameHarness.waitForScreen(2);

        // High scores show the cup score, also as a restart reads them back
        MenuScreen scores = GameHarness.toHighScores(3);
        assertEquals(3, scores.cursor);
        assertEquals(1000, game.prefs.scoreTable3d[3][scores.columnIndex][0]);
        PrefsStore stored = new PrefsStore(game);
        assertTrue(stored.loadPrefs());
        // A fresh PrefsStore reads the record back, so the score and the unlock must have been
        // saved, not only held in memory.
        assertEquals(1000, stored.scoreTable3d[3][0][0]);
        assertTrue(stored.isSlotAvailable(3));
    }

    /** The loading screen with its tip, then "press to continue". */
    /** Yes in the confirmation box, once it has slid in. */
    static void confirm() {
        // The press waits for the box to be visible with slideTarget 479, the same check the
        // tutorial wait uses.
        GameHarness.waitFor("the confirmation", new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView.hud.visible && FrameWork.gameView.hud.slideTarget == 479;
            }
        });
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    /**
     * Opens the pause menu and waits for screen 8, so the next choose acts on it.
     */
    static void pause() {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
    }
}
