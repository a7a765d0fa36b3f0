/*
 * Plays the crossing mini-game with keys. cross waits until innerState 1 has the cursor within 10
 * pixels of swingCircle, then presses FIRE, repeating until innerState reaches 2. It then waits
 * for pendulumOffset to reach the requested power and presses FIRE again. The tests run in name
 * order on the same game, so the practice test relies on the cup test's unlock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mini-game mode 2, "Crossing" (SwingMiniGame, menu item 67), played by keys; the second test uses the Practice unlock of the first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingMiniGameTest {

    static SwingMiniGame scene() {
        return (SwingMiniGame) FrameWork.gameView.gameScreen;
    }

    /** FIRE through the pre-game panel, the "get ready" banner and the tutorial pages until the clock runs. */
    static SwingMiniGame toPlay() {
        // Gives up after ten presses, and the assertion then reports the state it stopped in.
        for (int i = 0; i < 10 && scene().state != 3; i++) GameHarness.press(GameHarness.FIRE);
        assertEquals(3, scene().state);
        return scene();
    }

    /** One cross by keys: FIRE when the red ring is over the striker's green circle, then FIRE once the power reaches the given offset. */
    static void cross(final int power) {
        final SwingMiniGame s = scene();
        // A press that misses the window can leave innerState at 1, so the wait and the press
        // repeat until the swing is caught.
        while (s.innerState != 2) {
            GameHarness.waitFor("the ring over the striker", new GameHarness.Condition() {
                public boolean holds() {
                    return s.innerState == 1 && Math.abs(s.cursor.x - s.swingCircle.x) < 10;
                }
            });
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor("the power", new GameHarness.Condition() {
            public boolean holds() {
                return s.pendulumOffset >= power;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        // Waits for the next cross or for state 4, the end of the round.
        GameHarness.waitFor("the next cross", new GameHarness.Condition() {
            public boolean holds() {
                return s.innerState == 1 || s.state == 4;
            }
        });
    }

    @Test
    public void cupRoundOfGoodCrossesEndsEarlyOnTheResultScreen() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        GameHarness.startTraining(2);
        SwingMiniGame s = toPlay();
        // Running totals for five good crosses: the gains are 150, 200, 250, 300 and 350, so each
        // goal in a row adds 50 more than the last.
        int[] scores = {150, 350, 600, 900, 1250};
        for (int i = 0; i < scores.length; i++) {
            cross(50);
            assertEquals("goal " + (i + 1), scores[i], s.score);
        }
        // Five goals put the round in state 4 well before the 45 s mark.
        assertEquals(4, s.state);
        assertTrue(s.elapsedTime < 45000);
        GameHarness.press(GameHarness.FIRE);
        MenuScreen result = GameHarness.screen();
        assertEquals(13, result.menuId);
        assertEquals((GameCanvas2.strings[82] + "1250").toUpperCase(), new String(result.textLines).trim());
        assertEquals(2, result.bonusType);
        // The mode's team value is expected at 3 after the bonus.
        assertEquals(3, game.playerTeam.values[Difficulty.thresholds[2][2]]);
        assertTrue(game.practiceUnlocked && game.prefs.isSlotAvailable(2));
        assertEquals(2, game.prefs.pickedSlots[0]);
        assertEquals(1250, game.prefs.scoreTable3d[2][0][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
    }

    @Test
    public void practicePauseAMissAndTheClockOfTheChosenColumn() {
        final GameCanvas2 game = GameHarness.game();
        GameHarness.toPractice();
        // Three DOWN presses pick the fourth column, so targetIndex must be 3.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        GameHarness.startTraining(2);
        final SwingMiniGame s = toPlay();
        assertEquals(3, s.targetIndex);
        // scoreText must read 28 to 30 here, just after a 30 s clock starts.
        assertTrue(s.scoreText, Integer.parseInt(s.scoreText) > 27 && Integer.parseInt(s.scoreText) <= 30);

        long before = s.elapsedTime;
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(8, GameHarness.screen().menuId);
        // The 1.5 s spent on the pause menu must not count: elapsedTime may grow by less than 1 s
        // across the pause.
        GameCanvas2.sleep(1500);
        GameHarness.choose(91, GameHarness.DOWN);
        assertEquals(3, game.state);
        assertTrue(s.elapsedTime - before < 1000);

        cross(50);
        assertEquals(150, s.score);
        // Power 0 gives a miss (hitResult 4) that adds nothing and breaks the run, so the next
        // goal scores 150 again, for 300.
        cross(0);
        assertEquals(4, s.hitResult);
        assertEquals(150, s.score);
        cross(50);
        assertEquals("no combo after a miss", 300, s.score);
        GameHarness.waitFor("the end of the clock", new GameHarness.Condition() {
            public boolean holds() {
                return s.state == 4;
            }
        });
        assertTrue(s.elapsedTime >= 30000);
        assertEquals(300, s.score);
        GameHarness.press(GameHarness.FIRE);
        assertEquals((GameCanvas2.strings[82] + "300").toUpperCase(), new String(GameHarness.screen().textLines).trim());
        // Practice scores go to column 3 of mode 2's table.
        assertEquals(300, game.prefs.scoreTable3d[2][3][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(6);
    }
}
