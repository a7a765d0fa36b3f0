/*
 * Plays mode 8 (TimingDialScreen) with keys. Every 5 ms playRound picks the leftmost active ball
 * that is flying left and still right of the dial. It taps '*' to turn the needle towards where
 * crossingY predicts the ball meets the needle's swing. It taps FIRE once the ball is within 15
 * pixels of the needle and checks the points gained. The test then checks the cup result and
 * unlock, enters Practice on the third column, and takes menu paths that reload that column before
 * reading the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimingDialTest {
    /** A quick key tap, waiting until a frame has read it. */
    static void tap(int code) {
        final GameCanvas2 game = FrameWork.gameView;
        // Press and release together; waiting for pendingFlags to reach 0 makes sure a frame
        // consumed this tap before the next one is sent.
        game.keyPressed(code);
        game.keyReleased(code);
        GameHarness.waitFor("the key to be read", new GameHarness.Condition() {
            public boolean holds() {
                return game.pendingFlags == 0;
            }
        });
    }

    static int screenX(TimingDialScreen s, Point3 p) {
        // Converts fixed-point x to pixels and subtracts the camera offset.
        return GameCanvas2.fromFixed(p.x) - GameCanvas2.fromFixed(s.camera.x);
    }

    static int screenY(TimingDialScreen s, Point3 p) {
        // reverseAngle of z gives the base row, and height (y) is subtracted so a higher ball
        // appears higher on screen.
        return StadiumScene.reverseAngle(p.z) - GameCanvas2.fromFixed(p.y) - GameCanvas2.fromFixed(s.camera.y);
    }

    /** Where the incoming ball's flight comes nearest the needle's swing (a circle of 30 around the dial's edge). */
    static int crossingY(TimingDialScreen s, Ball ball) {
        // The ball's body is copied, so stepping the estimate does not move the real ball.
        Point3 p = new Point3(0, 0, 0);
        ball.body.copyTo(p);
        // (cx, cy) is the middle of the dial's right edge, the centre of the 30-pixel circle.
        int cx = s.dialArea.x + s.dialArea.width, cy = s.dialArea.y + (s.dialArea.height >> 1);
        int best = Integer.MAX_VALUE, y = cy;
        // At most 60 steps, and only while the ball is right of the dial; each step keeps the
        // screen y whose distance from (cx, cy) is closest to 30, e.g. dx 18, dy 24 gives distance
        // 30 and off 0.
        for (int i = 0; i < 60 && screenX(s, p) > s.dialArea.x; i++) {
            int dx = screenX(s, p) - cx, dy = screenY(s, p) - cy;
            int off = Math.abs((int) Math.sqrt(dx * dx + dy * dy) - 30);
            if (off < best) {
                best = off;
                y = screenY(s, p);
            }
            // Gravity applies only above the ground and y is clamped at 0, so the path runs along
            // the floor instead of below it.
            if (p.y > 0) p.velY -= ball.gravity;
            p.step();
            p.y = Math.max(p.y, 0);
        }
        return y;
    }

    /** As a player watching the dial: '*' turns the needle towards the next ball's path, FIRE when the ball is in the ring. */
    static void playRound(TimingDialScreen s) {
        long end = System.currentTimeMillis() + 60000;
        while (s.state == 2 && System.currentTimeMillis() < end) {
            assertFalse("the intro text is gone during play", FrameWork.gameView.hud.visible);
            int next = -1;
            // A ball qualifies when its slot is hit and not paused, it moves left (velX < 0) and
            // it is right of the dial; the smallest world x wins.
            for (int i = 0; i < s.slotCount; i++) {
                Ball b = s.cannons[i];
                if (s.slots[i].hit && !s.slots[i].paused && b.body.velX < 0 && screenX(s, b.body) > s.dialArea.x
                        && (next < 0 || b.body.x < s.cannons[next].body.x)) next = i;
            }
            if (next >= 0 && s.phase == 1) {
                Ball b = s.cannons[next];
                int dx = screenX(s, b.body) - s.needle.x, dy = screenY(s, b.body) - s.needle.y;
                int target = crossingY(s, b);
                // Squared distance against 15 * 15 avoids a root; on FIRE the gain is checked,
                // e.g. zone 2 with streak 1 adds 40 + 50 = 90.
                if (dx * dx + dy * dy <= 15 * 15) {
                    int before = s.score;
                    tap(GameHarness.FIRE);
                    GameCanvas2.sleep(200);
                    // 20/40/50 for the ring zone, plus 50 per hit in a row after the first (at most 6)
                    assertEquals(new int[] {0, 20, 40, 50}[s.hitZone] + 50 * s.streak, s.score - before);
                    assertTrue(s.streak <= 6);
                } else if (s.needle.y > target + 3 && s.direction == 2 || s.needle.y < target - 3 && s.direction == 1) {
                    tap('*');
                }
            }
            GameCanvas2.sleep(5);
        }
    }

    @Test
    public void aCupRoundPlayedByKeysScoresUnlocksPracticeAndKeepsTheHighScore() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        // Reads the team value mode 8 raises before the round, so the +2 can be checked after it.
        int defence = game.playerTeam.values[Difficulty.thresholds[8][2]];
        final TimingDialScreen s = (TimingDialScreen) GameHarness.startTraining(8);
        assertTrue(s.isHomeSide);
        for (int i = 0; i < 10 && s.state != 2; i++) GameHarness.press(GameHarness.FIRE);
        assertEquals(2, s.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(91, GameHarness.DOWN);
        assertEquals(3, game.state);

        playRound(s);
        assertEquals("the round ends with the score banner", 3, s.state);
        // With the round over, pauses every slot but the last, so nearestSlot must return that
        // last one.
        for (int i = 0; i < s.slotCount; i++) s.slots[i].paused = i != s.slotCount - 1;
        assertEquals("FIRE aims at the one ball still in flight", s.slotCount - 1, s.nearestSlot());
        int score = s.score;
        // The score must reach thresholds[8][1] and be a multiple of 10, as every ring and streak
        // gain is.
        assertTrue("score " + score, score >= Difficulty.thresholds[8][1] && score % 10 == 0);
        assertTrue("ended early on reaching the +2 score", s.elapsedTime < s.timeLimit);
        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + score).toUpperCase(), new String(GameHarness.screen().textLines));
        assertEquals(2, GameHarness.screen().bonusType);
        assertEquals(defence + 2, game.playerTeam.values[Difficulty.thresholds[8][2]]);
        assertEquals(score, game.prefs.scoreTable3d[8][0][0]);
        assertEquals(8, game.prefs.pickedSlots[0]);
        assertTrue("now in Practice", game.practiceUnlocked && game.prefs.isSlotAvailable(8));
        // Up to ten FIRE presses move on from result menu 13.
        for (int i = 0; i < 10 && GameHarness.screen().menuId == 13; i++) GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);

        GameHarness.toPractice();
        GameHarness.moveTo(73, GameHarness.RIGHT);
        // Two DOWN presses pick column 2, whose ring size must be 14.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        TimingDialScreen practice = (TimingDialScreen) GameHarness.startTraining(8);
        assertFalse(practice.isHomeSide);
        assertEquals(2, practice.targetIndex);
        assertEquals("the hard column's smaller ring", 14, practice.needle.size);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        // Item 50 opens screen 10 and RIGHT_SOFT returns to the pause menu; item 49 then leaves
        // this game screen, and the screen loaded after it must keep targetIndex 2.
        GameHarness.choose(50, GameHarness.DOWN);
        GameHarness.waitForScreen(10);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(49, GameHarness.DOWN);
        for (int i = 0; i < 10 && game.gameScreen == practice; i++) GameHarness.press(GameHarness.LEFT_SOFT);
        practice = (TimingDialScreen) GameHarness.load();
        assertEquals(2, practice.targetIndex);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(92, GameHarness.DOWN);
        for (int i = 0; i < 10 && GameHarness.screen().menuId == 8; i++) GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(2);

        // The high-score list opens with the cursor on mode 8, and the top entry of the shown
        // column must be the cup score.
        MenuScreen scores = GameHarness.toHighScores(8);
        assertEquals(8, scores.cursor);
        assertEquals(score, game.prefs.scoreTable3d[8][scores.columnIndex][0]);
    }
}
