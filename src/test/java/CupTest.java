import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cup: a round from training through the simulated match to the next round, and the close-up timing it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
    static final int FIRE = GameHarness.FIRE, PAUSE = GameHarness.LEFT_SOFT, SKIP = GameHarness.RIGHT_SOFT;

    /** Presses the key (once a frame has taken the last one) until the condition holds. */
    static void pressUntil(String what, int key, GameHarness.Condition c) {
        final GameCanvas2 game = FrameWork.gameView;
        // Each press waits for a settled frame (state equals lastState, no pending flags), since a
        // key taken during a state change is lost; at most 40 presses.
        for (int i = 0; i < 40 && !c.holds(); i++) {
            GameHarness.waitFor("a settled frame", new GameHarness.Condition() {
                public boolean holds() {
                    return game.state == game.lastState && game.pendingFlags == 0;
                }
            });
            GameHarness.press(key);
        }
        assertTrue(what, c.holds());
    }

    static GameHarness.Condition onScreen(final int menuId) {
        return new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView.state == 2 && GameHarness.screen().menuId == menuId;
            }
        };
    }

    /** Training game won by the cheat, the match played to full time by itself (Q pauses it), the bracket moves on. */
    @Test
    public void a_roundFromTrainingThroughTheMatchToTheNextRound() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        // This key sequence at the main menu enables the cheat that the '#' press later uses to
        // win the training game.
        GameHarness.press('*', '1', '3', '7', '9', '#');
        GameHarness.toTraining();
        // The first-round opponent is read before playing; after the round it must be out of the
        // cup.
        int opponent = ((Integer) game.pendingMatches.elementAt(1)).intValue();
        int skill = Difficulty.thresholds[0][2];

        GameHarness.startTraining(0);
        GameHarness.press('#');
        pressUntil("the result screen", FIRE, onScreen(13));
        // The starting value 1 plus the +2 bonus for the won training game.
        assertEquals(1 + 2, game.playerTeam.values[skill]);
        assertEquals(1, game.prefs.pickIndex);
        pressUntil("the match screen", FIRE, onScreen(12));

        pressUntil("the match", FIRE, new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 3 && game.lastState == 3 && game.mode == 9;
            }
        });
        final SimulationScene match = (SimulationScene) game.gameScreen;
        GameHarness.waitFor("kick-off", new GameHarness.Condition() {
            public boolean holds() {
                return match.matchState == 3;
            }
        });
        // The winner is already fixed at kick-off.
        assertTrue(match.teamA.winner);
        // Pause only toggles paused; the game stays in state 3.
        GameHarness.press(PAUSE);
        assertTrue(match.paused);
        assertEquals(3, game.state);
        GameHarness.press(PAUSE);
        assertFalse(match.paused);

        // The match gets 150 s of real time to reach full time with no key pressed.
        long end = System.currentTimeMillis() + 150000;
        while (match.matchState < 4) {
            assertTrue("the match to reach full time by itself", System.currentTimeMillis() < end);
            GameCanvas2.sleep(100);
        }
        assertTrue(match.elapsedTime >= match.matchTimeMs);
        pressUntil("the manager's comment", SKIP, new GameHarness.Condition() {
            public boolean holds() {
                return match.matchState >= 5;
            }
        });
        pressUntil("the bracket", FIRE, onScreen(14));

        assertEquals(1, game.prefs.roundCounter);
        assertEquals(0, game.prefs.teamTable[opponent][1]);
        int left = 0;
        // Column 1 summed over all 16 teams: 8 left after the first round, matching 8 pending
        // matches.
        for (int i = 0; i < 16; i++) left += game.prefs.teamTable[i][1];
        assertEquals(8, left);
        assertEquals(8, game.pendingMatches.size());
        assertEquals(0, game.prefs.pickIndex);
        // A fresh PrefsStore reads the stored record, showing the round was saved and not just
        // kept in memory.
        PrefsStore saved = new PrefsStore(game);
        assertTrue(saved.loadPrefs());
        assertEquals(1, saved.roundCounter);
        assertEquals(0, saved.teamTable[opponent][1]);
    }

    /**
     * The close-up where the defender is beaten (SimulationScene.updateTrickB) shoots on the first frame past its 300 ms
     * wait only while the defender still trips (state 4); the trip's last frame puts him back to idle, so it must come later.
     */
    @Test
    public void b_defendersTripOutlastsTheCloseUpsWait() {
        GameHarness.game();
        Animation trip = new Animation(new Animation("player_trip_east"));
        trip.loopCount = 1;
        trip.playMode = 1;
        // With 62 ms frames the shot comes at (300 / 62 + 1) * 62 = 5 * 62 = 310 ms, the first
        // frame past the 300 ms wait.
        int frame = 62, shot = (300 / frame + 1) * frame, lastFrame = 0;
        for (int now = frame; lastFrame == 0 && now < 5000; now += frame) {
            trip.update(now);
            if (trip.frame == trip.endFrame) lastFrame = now;
        }
        assertTrue("trip ends at " + lastFrame + " ms, the shot comes at " + shot + " ms", lastFrame > shot);
    }

    /** Winning the cup in progress (marked 2) opens the next one; the last of the first row opens the second row. */
    @Test
    public void c_winningACupOpensTheNextCupThenTheNextRow() {
        final GameCanvas2 game = GameHarness.game();
        // The record is read while the game starts, so stageMatrix may still be null.
        GameHarness.waitFor("the saved record", new GameHarness.Condition() {
            public boolean holds() {
                return game.prefs != null && game.prefs.stageMatrix != null;
            }
        });
        PrefsStore prefs = game.prefs;
        prefs.stageMatrix = new int[][] {{2, 0, 0, 0}, {0, 0, 0, 0}};
        // Marker 2 at cup 0 moves on to cup 1 in row 0, and row 0 is still the first row holding a
        // 1.
        prefs.advanceMarker();
        assertEquals(1, prefs.findLastInRow(0));
        assertEquals(0, prefs.findFirstRowWithOne());
        prefs.stageMatrix = new int[][] {{1, 1, 1, 2}, {0, 0, 0, 0}};
        // Cleared first so the assertion below shows this call set it.
        prefs.stageAdvanced = false;
        // The last cup of row 0 in progress opens the first cup of row 1.
        prefs.advanceMarker();
        assertEquals(1, prefs.stageMatrix[1][0]);
        assertTrue(prefs.stageAdvanced);
        assertEquals(1, prefs.findFirstRowWithOne());
    }
}
