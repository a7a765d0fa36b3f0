import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free kicks (mode 0, ShootoutScene) played by keys through GameCanvas2. */
public class ShootoutTest {
    static final int FIRE = GameHarness.FIRE;

    static ShootoutScene scene() {
        return (ShootoutScene) FrameWork.gameView.gameScreen;
    }

    static void waitState(final int... states) {
        GameHarness.waitFor("shootout state " + java.util.Arrays.toString(states), new GameHarness.Condition() {
            public boolean holds() {
                for (int s : states) if (scene().state == s) return true;
                return false;
            }
        });
        settle();
    }

    static void onScreen(int index) {
        GameHarness.waitForScreen(index);
        settle();
    }

    /** Lets the game finish the frame that changed its state: a key pressed during it would be cleared at its end. */
    static void settle() {
        // Waiting two frames guarantees that the frame that changed the state has ended, so the
        // next key is not cleared at its end.
        final int frame = FrameWork.gameView.frameCount;
        GameHarness.waitFor("two frames", new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView.frameCount >= frame + 2;
            }
        });
    }

    /** The text panel shows string id (a tutorial page, a challenge or the reason of a miss). */
    static void assertPanel(int id) {
        assertTrue("panel visible", FrameWork.gameView.hud.visible);
        assertEquals(id, FrameWork.gameView.hud.textId);
    }

    /** A fresh cup on the training screen: from the start, or from the main menu through Cup, New cup. */
    static GameCanvas2 toCupTraining() {
        // Before state 2 the game has not reached the main menu, so the cup starts from a fresh
        // start.
        if (FrameWork.gameView == null || FrameWork.gameView.state < 2) {
            GameHarness.toMainMenu();
            GameHarness.toTraining();
            return FrameWork.gameView;
        }
        GameHarness.choose(43, GameHarness.DOWN);
        onScreen(3);
        GameHarness.choose(177, GameHarness.DOWN);
        // Cup goes to screen 17 here because an earlier test left a cup in progress; 187 starts a
        // new one after a yes.
        onScreen(17);
        GameHarness.choose(187, GameHarness.DOWN);
        confirm();
        onScreen(15);
        GameHarness.choose(175, GameHarness.DOWN);
        onScreen(16);
        GameHarness.choose(178, GameHarness.DOWN);
        onScreen(14);
        GameHarness.dismissHints();
        GameHarness.press(FIRE);
        onScreen(5);
        GameHarness.dismissHints();
        return FrameWork.gameView;
    }

    /** Yes (Q) on the yes/no box, once it has slid in (a key while it slides only completes the slide). */
    static void confirm() {
        GameHarness.waitFor("the yes/no box", new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView.hud.visible && FrameWork.gameView.hud.slideTarget >= 479;
            }
        });
        settle();
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    static void backToMainMenu() {
        // At most 6 backs, so a screen that ignores back fails at the wait below.
        for (int i = 0; i < 6 && GameHarness.screen() != FrameWork.gameView.screenManager.screens[2]; i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
        }
        onScreen(2);
    }

    /** Through the three tutorial pages (first cup, Practice) and the get-ready banner, to the first challenge. */
    static void toFirstChallenge() {
        // The first cup or Practice shows tutorial pages 270 to 272 before the get-ready banner.
        for (int page = 270; page <= 272; page++) {
            waitState(0);
            assertPanel(page);
            GameHarness.press(FIRE);
        }
        waitState(1);
        while (scene().state == 1) GameHarness.press(FIRE);
        waitState(3);
    }

    /** From the shown challenge: FIRE, aim, FIRE, bend (none), FIRE, FIRE at the given power; waits for the result. */
    static void kick(int aimKey, int aims, final int power) {
        GameHarness.press(FIRE);
        waitState(4);
        for (int i = 0; i < aims; i++) GameHarness.press(aimKey);
        GameHarness.press(FIRE);
        waitState(5);
        GameHarness.press(FIRE);
        // The power meter keeps moving: wait until it shows the wanted level, then press, and
        // press again if the state has not left 6.
        while (scene().state == 6) {
            GameHarness.waitFor("power " + power, new GameHarness.Condition() {
                public boolean holds() {
                    return scene().powerLevel == power;
                }
            });
            GameHarness.press(FIRE);
        }
        // State 10 comes after every kick; then 3 brings the next challenge and 12 the score
        // banner.
        waitState(10);
        waitState(3, 11, 12);
    }

    /** Aim, power that meet each challenge of the first column (the ball sits left, centre or right of the goal). */
    static void scoringKick(int challenge) {
        // The ball position is fixed-point; converted to pixels, it is compared with the middle of
        // the screen.
        boolean ballRightOfCentre = GameCanvas2.fromFixed(scene().balls[scene().activeBallIndex].body.x) > scene().screenWidth >> 1;
        switch (challenge) {
            case 0: kick(ballRightOfCentre ? GameHarness.RIGHT : GameHarness.LEFT, 2, 4); break; // left or right
            case 1: kick(GameHarness.UP, 4, 5); break;                                          // top two-thirds
            case 2: kick(GameHarness.UP, 0, 4); break;                                          // bottom two-thirds
            case 3: kick(GameHarness.UP, 0, 5); break;                                          // full power
            default: kick(GameHarness.UP, 4, 1); break;                                         // gently
        }
    }

    /** The score banner, then FIRE: the result screen with text msg (81 score, 82 new high score) and the score. */
    static void toResultScreen(int score, int msg) {
        waitState(12);
        assertEquals(score, scene().score);
        GameHarness.toResult();
        settle();
        assertEquals((GameCanvas2.strings[msg] + score).toUpperCase(), new String(GameHarness.screen().textLines));
    }

    @Test
    public void cupRoundScoresGoalsToTheResultUnlocksPracticeAndKeepsTheHighScore() {
        GameCanvas2 game = toCupTraining();
        int attack = game.playerTeam.values[0];
        assertFalse(game.isTeamSelected(0));
        GameHarness.startTraining(0);
        toFirstChallenge();
        int kicks = 0;
        while (scene().state == 3) {
            int challenge = scene().currentShot;
            assertPanel(237 + challenge);
            scoringKick(challenge);
            kicks++;
            // Each goal adds 300.
            assertEquals(300 * kicks, scene().score);
        }
        // After 4 goals the score is 1200, which passes 1000 and ends the round before its fifth
        // kick.
        assertEquals("the cup round ends early at 1000", 4, kicks);
        toResultScreen(1200, 82);
        // Winning the cup round raises the first team value by 2.
        assertEquals(attack + 2, game.playerTeam.values[0]);
        assertTrue(game.practiceUnlocked);
        assertTrue(game.isTeamSelected(0));
        GameHarness.press(FIRE);
        onScreen(12);

        backToMainMenu();
        GameHarness.choose(43, GameHarness.DOWN);
        onScreen(3);
        GameHarness.choose(46, GameHarness.DOWN);
        onScreen(6);
        GameHarness.dismissHints();
        // DOWN picks difficulty column 1, which plays challenges 5 to 9 instead of 0 to 4.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.startTraining(0);
        assertEquals(1, scene().targetIndex);
        toFirstChallenge();
        assertTrue(scene().currentShot >= 5 && scene().currentShot < 10);

        GameHarness.press(GameHarness.LEFT_SOFT);
        onScreen(8);
        GameHarness.choose(91, GameHarness.DOWN);
        // Item 91 on the pause menu restarts the round; both state and lastState at 3 mean it is
        // playing again.
        GameHarness.waitFor("play again", new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView.state == 3 && FrameWork.gameView.lastState == 3;
            }
        });
        settle();
        assertEquals(3, scene().state);
        assertPanel(237 + scene().currentShot);
        GameHarness.press(GameHarness.LEFT_SOFT);
        onScreen(8);
        // Item 92 quits after a yes and returns to the main menu.
        GameHarness.choose(92, GameHarness.DOWN);
        confirm();
        onScreen(2);

        GameHarness.choose(43, GameHarness.DOWN);
        onScreen(3);
        GameHarness.choose(48, GameHarness.DOWN);
        onScreen(11);
        MenuScreen scores = GameHarness.screen();
        assertEquals(65, scores.itemIds[scores.cursor]);
        // The high score is kept in whichever table splitHiScores selects.
        assertEquals(1200, GameCanvas2.splitHiScores ? game.prefs.scoreTable3d[0][0][0] : game.prefs.scoreTableFlat[0][0]);
        backToMainMenu();
    }

    @Test
    public void missedChallengesScoreNothingShowWhyAndTheRoundEndsAfterFiveKicks() {
        toCupTraining();
        GameHarness.startTraining(0);
        toFirstChallenge();
        int kicks = 0;
        while (scene().state == 3) {
            if (kicks > 0) {
                // After a miss, panel 277 shows why, and FIRE dismisses it without leaving state
                // 3.
                assertPanel(277);
                GameHarness.press(FIRE);
                assertEquals(3, scene().state);
            }
            assertPanel(237 + scene().currentShot);
            // No aim and power 1 meets no challenge, so every kick misses.
            kick(GameHarness.UP, 0, 1);
            kicks++;
            assertEquals(0, scene().score);
        }
        // With no early end, a round is five kicks.
        assertEquals(5, kicks);
        toResultScreen(0, 81);
        GameHarness.press(FIRE);
        onScreen(12);
        backToMainMenu();
    }
}
