/*
 * Plays cup training mode 4 as a GameLevel by key taps alone, steering the player box onto the
 * target box until the score banner shows. It then checks the result screen, the team value bonus,
 * the high-score entry and the Practice unlock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLevelTest {
    /** A quick key tap, waiting until a frame has read it. */
    static void tap(int code) {
        final GameCanvas2 game = FrameWork.gameView;
        game.keyPressed(code);
        game.keyReleased(code);
        GameHarness.waitFor("the key to be read", new GameHarness.Condition() {
            public boolean holds() {
                // A zero pendingFlags marks that a frame has read the tap, since the press and the
                // release here come back to back.
                return game.pendingFlags == 0;
            }
        });
    }

    /** As a player looking at the pitch: tap UP/DOWN, then LEFT/RIGHT towards the target ellipse, FIRE on it. */
    static void playRound(GameLevel level) {
        long end = System.currentTimeMillis() + 100000;
        while (level.state == 1 && System.currentTimeMillis() < end) {
            if (level.interactPhase == 0 && level.scrollX >= level.playerOffset) {
                // The vertical gap is settled first: dy runs from the bottom edge of the player
                // box to the top of the target, e.g. target y 120 and player y 80 with height 30
                // give dy 10, so DOWN.
                int dy = level.targetBox.y - (level.playerBox.y + level.playerBox.height);
                int dx = level.targetBox.x - level.playerBox.x;
                if (Math.abs(dy) > 2) {
                    // Taps only when moveDirection is not yet the value this test pairs with the
                    // key (2 UP, 6 DOWN; 4 LEFT, 0 RIGHT below), and a gap of 2 pixels or less
                    // counts as reached.
                    if (level.moveDirection != (dy < 0 ? 2 : 6)) tap(dy < 0 ? GameHarness.UP : GameHarness.DOWN);
                } else if (Math.abs(dx) > 2) {
                    if (level.moveDirection != (dx < 0 ? 4 : 0)) tap(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT);
                } else {
                    tap(GameHarness.FIRE);
                }
            }
            GameCanvas2.sleep(5);
        }
    }

    @Test
    public void aCupRoundPlayedByKeysScoresAndGivesTheResult() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        // Read before the round: the playerTeam value at index thresholds[4][2], which the win
        // must raise by 2.
        int defence = game.playerTeam.values[Difficulty.thresholds[4][2]];
        GameLevel level = (GameLevel) GameHarness.startTraining(4);
        for (int i = 0; i < 15 && level.state != 1; i++) GameHarness.press(GameHarness.FIRE);
        assertEquals(1, level.state);

        playRound(level);
        assertEquals("the round ends with the score banner", 2, level.state);
        int score = level.score;
        // A passing score is at least thresholds[4][1] and a multiple of 25.
        assertTrue("score " + score, score >= Difficulty.thresholds[4][1] && score % 25 == 0);
        // An elapsedTime under gameDurationMs shows the round ended on the score before its time
        // ran out.
        assertTrue("ended early on reaching the +2 score", level.elapsedTime < level.gameDurationMs);

        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + score).toUpperCase(), new String(GameHarness.screen().textLines));
        assertEquals(2, GameHarness.screen().bonusType);
        assertEquals(defence + 2, game.playerTeam.values[Difficulty.thresholds[4][2]]);
        assertEquals(score, game.prefs.scoreTable3d[4][0][0]);
        assertEquals(4, game.prefs.pickedSlots[0]);
        assertTrue("now in Practice", game.practiceUnlocked && game.prefs.isSlotAvailable(4));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
    }
}
