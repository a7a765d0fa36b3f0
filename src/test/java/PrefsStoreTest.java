/*
 * Checks PrefsStore persistence and bracket reading against a running game from GameHarness. The
 * first test gives every saved field a distinct value and saves it. It then loads into a fresh
 * PrefsStore built on the same game and compares field by field, including values that loading
 * copies into the player and opponent teams. The second test marks only bracket row 0 as still in
 * and checks what populateTourneyVector leaves in pendingMatches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrefsStoreTest {
    /** Every field written by savePrefs comes back from the RMS record in a new PrefsStore, as after a restart. */
    @Test
    public void savedRecordBringsEveryFieldBack() {
        GameCanvas2 game = GameHarness.game();
        PrefsStore p = game.prefs;
        // The test fills scoreTable3d below, so it requires the split high-score layout to be on.
        assertTrue(GameCanvas2.splitHiScores);
        p.language = "it";
        p.soundEnabled = true;
        p.vibrationEnabled = true;
        p.progressFlag = true;
        p.progressToggle = false;
        p.progressMarker = true;
        p.roundCounter = 2;
        p.pickIndex = 3;
        p.cupInProgress = true;
        p.stageAdvanced = true;
        p.readyPerRound = new boolean[] {false, true};
        p.pickedSlots = new int[] {4, 0, 8, -1};
        game.playerTeam.values = new int[] {7, 2, 10};
        game.playerTeam.restoreSource = new int[] {5, 2, 9};
        p.nextOppStats = new int[] {3, 6, 4};
        // Each entry 1000*i + 100*j + 10 - k is distinct (i=2, j=1, k=0 gives 2110), so any
        // mixed-up index on load shows as a wrong value.
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < GameCanvas2.maxHiScores; k++)
                    p.scoreTable3d[i][j][k] = 1000 * i + 100 * j + 10 - k;
        for (int i = 0; i < 16; i++) p.teamTable[i] = new int[] {(i * 7) % 32, i % 2};
        p.stageMatrix = new int[][] {{0, 1, 2, 0}, {2, 1, 0, 1}};
        p.claimedSlots = new boolean[] {true, false, true, false, false, true, false, false, true};
        // savePrefs is expected to clear resourcesLoaded, and loadPrefs to set it again, which the
        // last assertion checks.
        game.resourcesLoaded = true;
        assertTrue(p.savePrefs());
        assertFalse(game.resourcesLoaded);

        PrefsStore r = new PrefsStore(game);
        assertTrue(r.loadPrefs());
        assertEquals("it", r.language);
        assertTrue(r.soundEnabled && r.vibrationEnabled && r.progressFlag && !r.progressToggle && r.progressMarker);
        assertEquals(2, r.roundCounter);
        assertEquals(3, r.pickIndex);
        assertTrue(r.cupInProgress && r.stageAdvanced);
        assertTrue(!r.readyPerRound[0] && r.readyPerRound[1]);
        assertArrayEquals(new int[] {4, 0, 8, -1}, r.pickedSlots);
        assertArrayEquals(new int[] {7, 2, 10}, game.playerTeam.values);
        // Loading fills both values and savedValues of the player team from the single saved array
        // {7, 2, 10}.
        assertArrayEquals(new int[] {7, 2, 10}, game.playerTeam.savedValues);
        assertArrayEquals(new int[] {5, 2, 9}, game.playerTeam.restoreSource);
        assertArrayEquals(new int[] {3, 6, 4}, r.nextOppStats);
        // The loaded nextOppStats also become the opponent team's values.
        assertArrayEquals(new int[] {3, 6, 4}, game.opponentTeam.values);
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 4; j++)
                assertArrayEquals(p.scoreTable3d[i][j], r.scoreTable3d[i][j]);
        for (int i = 0; i < 16; i++) assertArrayEquals(p.teamTable[i], r.teamTable[i]);
        assertArrayEquals(p.stageMatrix[0], r.stageMatrix[0]);
        assertArrayEquals(p.stageMatrix[1], r.stageMatrix[1]);
        assertArrayEquals(p.claimedSlots, r.claimedSlots);
        assertTrue(game.resourcesLoaded);
    }

    /** A bracket with one team left (the player's) has no next opponent to read. */
    @Test
    public void aBracketWithOneTeamLeftHasNoNextOpponent() {
        GameCanvas2 game = GameHarness.game();
        // Column 1 of every teamTable row is 0 except row 0, which gets 1.
        for (int i = 0; i < 16; i++) game.prefs.teamTable[i][1] = i == 0 ? 1 : 0;
        game.prefs.populateTourneyVector();
        assertEquals(1, game.pendingMatches.size());
    }
}
