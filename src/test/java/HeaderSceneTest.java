/*
 * Plays the header mini-game (training mode 6) of the first cup with FIRE alone. A ball is left to
 * drop, one header is fired too early, and then headers are timed on the ball's height until the
 * game is over. It then checks the result screen, the high score, a +2 team value and the Practice
 * unlock. HeaderScene.state is read as a static, while the ball, score and animations belong to
 * the instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeaderSceneTest {
    /** Headers in the first cup's training, played by FIRE: a dropped ball, a mistimed header, then good headers to the result. */
    @Test
    public void headersInTheCupScoreFiftyPerGoodHeaderToTheResultScreen() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        final HeaderScene s = (HeaderScene) GameHarness.startTraining(6);
        int possession = game.playerTeam.values[2];
        toBallInPlay();
        // When the first ball is left alone the countdown returns, and bounceIndex 2 with score 0
        // is what that leaves.
        GameHarness.waitFor("the first ball to drop", () -> HeaderScene.state == HeaderScene.STATE_COUNTDOWN);
        assertEquals(2, s.bounceIndex);
        assertEquals(0, s.score);

        toBallInPlay();
        // Firing while the ball still falls more than 20 above headY gives the mistimed header:
        // the ball goes back up (velY > 0) but scores nothing and sets markerColor to 2.
        GameHarness.waitFor("the ball falling high above the ring",
            () -> s.ball.body.velY < 0 && height(s) > HeaderScene.headY + 20);
        for (int i = 0; i < 5 && !s.bounceActive; i++) {
            fire(game);
            GameCanvas2.sleep(100);
        }
        GameHarness.waitFor("the header", () -> s.ball.body.velY > 0);
        assertEquals(0, s.score);
        assertEquals(2, HeaderScene.markerColor);

        while (HeaderScene.state < HeaderScene.STATE_GAME_OVER) {
            if (HeaderScene.state == HeaderScene.STATE_COUNTDOWN) toBallInPlay();
            // Fires only on a falling ball, with no bounce and no head bounce animation already
            // running, and within tolerance of headY. toBallInPlay restarts play after each
            // countdown.
            if (s.ball.body.velY < 0 && !s.bounceActive && s.headAnimation.state != HeaderScene.HEAD_BOUNCE
                    && Math.abs(height(s) - HeaderScene.headY) < HeaderScene.tolerance) fire(game);
            GameCanvas2.sleep(5);
        }
        // the cup ends the game at thresholds[6][1] = 1000: +2 possession
        assertEquals(HeaderScene.STATE_GAME_OVER, HeaderScene.state);
        // At 50 per good header, the 1000 that ends the cup game takes twenty of them.
        assertEquals(1000, s.score);
        pressFireUntil("the result screen", () -> game.state == 2 && GameHarness.screen().menuId == 13);
        assertEquals((GameCanvas2.strings[82] + 1000).toUpperCase(), new String(GameHarness.screen().textLines).trim());
        assertEquals(1000, game.prefs.scoreTable3d[6][0][0]);
        assertEquals(possession + 2, game.playerTeam.values[2]);
        assertTrue(game.practiceUnlocked);
        assertTrue(game.prefs.isSlotAvailable(6));
        assertEquals(6, game.prefs.pickedSlots[0]);
        pressFireUntil("the match screen", () -> GameHarness.screen() == game.screenManager.screens[12]);
    }

    static void toBallInPlay() {
        for (int i = 0; i < 10 && HeaderScene.state != HeaderScene.STATE_BALL_IN_PLAY; i++) GameHarness.press(GameHarness.FIRE);
        assertEquals(HeaderScene.STATE_BALL_IN_PLAY, HeaderScene.state);
    }

    /** Presses FIRE again if a press is lost (the game clears its pending key after each frame). */
    static void pressFireUntil(String what, GameHarness.Condition c) {
        // Makes up to three presses, each followed by up to 3 seconds of polling; after that,
        // waitFor's own time limit decides.
        for (int i = 0; i < 3 && !c.holds(); i++) {
            GameHarness.press(GameHarness.FIRE);
            long end = System.currentTimeMillis() + 3000;
            while (!c.holds() && System.currentTimeMillis() < end) GameCanvas2.sleep(20);
        }
        GameHarness.waitFor(what, c);
    }

    static int height(HeaderScene s) {
        // The ball's y is fixed-point, and fromFixed gives the integer height that is compared
        // with headY.
        return GameCanvas2.fromFixed(s.ball.body.y);
    }

    static void fire(GameCanvas2 game) {
        game.keyPressed(GameHarness.FIRE);
        GameCanvas2.sleep(20);
        game.keyReleased(GameHarness.FIRE);
    }
}
