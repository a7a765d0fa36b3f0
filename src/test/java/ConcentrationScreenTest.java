/*
 * Plays a cup round of training 7 with key presses alone. It steers the runner into the lane of
 * the tiles ahead and presses FIRE on lit trick pads. Then it checks the score banner, the result
 * screen, the possession gain and the saved score. hold keeps at most one direction key down
 * through the static held field, so playRound must end with hold(0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConcentrationScreenTest {
    static int held;

    /** Holds one direction key (0 = none), releasing the one held before. */
    static void hold(int code) {
        GameCanvas2 game = FrameWork.gameView;
        if (held == code) return;
        if (held != 0) game.keyReleased(held);
        held = code;
        if (code != 0) game.keyPressed(code);
    }

    /** As a player watching the track: hold UP/DOWN towards the lane of the tiles just ahead, FIRE on a lit trick pad. */
    static void playRound(ConcentrationScreen c) {
        long end = System.currentTimeMillis() + 100000;
        // Stops at state 7 or after 100 seconds, so a stuck round fails on the asserts instead of
        // hanging.
        while (c.state < 7 && System.currentTimeMillis() < end) {
            int rx = GameCanvas2.fromFixed(c.runner.body.x), rz = GameCanvas2.fromFixed(c.runner.body.z);
            int i = 0;
            // Counts tile starts up to 60 past the runner; with tiles 100 wide from x 0 and the
            // runner at 150, starts 0, 100 and 200 give i = 3, so index 2 is the tile holding x
            // 210.
            for (int x = GameCanvas2.fromFixed(c.tileRow.x); x <= rx + 60 && i < c.tileKinds.size() - 1; x += c.tileWidth) i++;
            int kind = ((Integer) c.tileKinds.elementAt(Math.max(0, i - 1))).intValue();
            int lane = kind == 1 || kind == 3 || kind == 5 ? 380 : 245; // curve 1 and tiles 3, 5 lie in the upper lane
            // The 8-unit band around the lane lets go of both keys once the runner is close
            // enough.
            hold(rz < lane - 8 ? GameHarness.UP : rz > lane + 8 ? GameHarness.DOWN : 0);
            if (c.hitFlag && !c.pendingHit) {
                c.game.keyPressed(GameHarness.FIRE);
                c.game.keyReleased(GameHarness.FIRE);
            }
            GameCanvas2.sleep(20);
        }
        hold(0);
    }

    @Test
    public void aCupRoundPlayedByKeysReachesTheFinishAndTheResult() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        // Read before the round so the later check can see a gain of exactly 2.
        int possession = game.playerTeam.values[Difficulty.thresholds[7][2]];
        ConcentrationScreen c = (ConcentrationScreen) GameHarness.startTraining(7);
        for (int i = 0; i < 20 && c.state != 3 && c.state != 4; i++) GameHarness.press(GameHarness.FIRE);
        assertTrue("running", c.state == 3 || c.state == 4);

        playRound(c);
        assertEquals("the round ends with the score banner", 7, c.state);
        assertNotNull("the finish line came after 750", c.finishLine);
        assertTrue("attempts left " + c.attemptsLeft, c.attemptsLeft > 0);
        int score = c.score;
        assertTrue("score " + score, score >= Difficulty.thresholds[7][1]);

        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + score).toUpperCase(), new String(GameHarness.screen().textLines));
        assertEquals(2, GameHarness.screen().bonusType);
        assertEquals(possession + 2, game.playerTeam.values[Difficulty.thresholds[7][2]]);
        assertEquals(score, game.prefs.scoreTable3d[7][0][0]);
        assertEquals(7, game.prefs.pickedSlots[0]);
        assertTrue("now in Practice", game.practiceUnlocked && game.prefs.isSlotAvailable(7));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);
    }
}
