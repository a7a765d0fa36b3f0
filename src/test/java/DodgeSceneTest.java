/*
 * Plays a cup round of training 5 by pressing the key for each arrow DodgeScene shows. It checks
 * the score, the result screen, the Practice unlock and the picked slot, then opens the same event
 * in Practice at column 2 and quits it, and finds the cup score still in High scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DodgeSceneTest {
    /** The key a user presses for the arrow DodgeScene shows (UP, RIGHT, LEFT, DOWN). */
    static int keyFor(int arrow) {
        // Any value other than the three named ones falls to DOWN.
        return arrow == 514 ? GameHarness.UP : arrow == 8208 ? GameHarness.RIGHT : arrow == 2056 ? GameHarness.LEFT : GameHarness.DOWN;
    }

    @Test
    public void aCupRoundBeatenByTheArrowsScoresUnlocksPracticeAndKeepsTheHighScore() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        final DodgeScene scene = (DodgeScene) GameHarness.startTraining(5);
        assertTrue(scene.isHomeSide);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        // Pausing and choosing item 91 must leave the game in state 3, playing again.
        GameHarness.choose(91, GameHarness.DOWN);
        assertEquals(3, game.state);
        for (int i = 0; i < 10 && scene.state <= 0; i++) GameHarness.press(GameHarness.FIRE);
        int hits = 0;
        // Presses only while the prompt shows with an expected arrow, else sleeps 20 ms, so each
        // press is one hit.
        while (scene.state == 1) {
            if (scene.dodgePrompt.visible && scene.expectedKey != -1) {
                GameHarness.press(keyFor(scene.expectedKey));
                hits++;
            } else {
                GameCanvas2.sleep(20);
            }
        }
        GameHarness.waitFor("the score banner", new GameHarness.Condition() {
            public boolean holds() {
                return scene.state == 3;
            }
        });
        // 16 defenders in a row: 4 x 50, 5 x 60, 5 x 70, 2 x 80 reach the +2 score (1000) and end the round early
        assertEquals(16, hits);
        assertEquals(1010, scene.score);
        assertTrue(scene.elapsedTime < 45000L);
        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + "1010").toUpperCase(), new String(GameHarness.screen().textLines));
        assertTrue(game.practiceUnlocked);
        assertEquals(3, game.playerTeam.values[Difficulty.thresholds[5][2]]);
        // FIRE is repeated up to 10 times while the result screen, menu 13, stays up.
        for (int i = 0; i < 10 && GameHarness.screen().menuId == 13; i++) GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
        assertEquals(5, game.prefs.pickedSlots[0]);

        GameHarness.toPractice();
        GameHarness.moveTo(70, GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        final DodgeScene practice = (DodgeScene) GameHarness.startTraining(5);
        assertFalse(practice.isHomeSide);
        assertEquals(2, practice.targetIndex);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(92, GameHarness.DOWN);
        // LEFT_SOFT answers the confirmation after item 92, the same key DodgeScreenTest's confirm
        // uses.
        for (int i = 0; i < 10 && GameHarness.screen().menuId == 8; i++) GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(2);

        MenuScreen scores = GameHarness.toHighScores(5);
        assertEquals(5, scores.cursor);
        // After the practice round is quit, the top entry for event 5 in the shown column is still
        // the cup's 1010.
        assertEquals(1010, game.prefs.scoreTable3d[5][scores.columnIndex][0]);
    }
}
