/*
 * Drives mode 1 (RoadLevel) end to end with GameHarness key presses. play reads the level every 20
 * ms and picks a key. In state 1 it presses FIRE. In state 2 it presses FIRE when a side-lane
 * enemy of the carrier's size is in state 17 and the carrier is not bouncing, and otherwise UP or
 * DOWN to pass to a free mate that canBlock accepts. checkSpawnRules uses a separate level to test
 * collisionFlags and spawnVehicles. The test plays a cup round to 1000, checks the result and the
 * unlock, then replays in Practice on the second column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoadLevelTest {
    /** The team-mate holding the ball, or null while it flies. */
    static Enemy carrier(RoadLevel road) {
        // Returns the first mainLane enemy with holding set; the scan stops there.
        for (int i = 0; i < road.mainLane.size(); i++) {
            Enemy e = (Enemy) road.mainLane.elementAt(i);
            if (e.holding) return e;
        }
        return null;
    }

    /** As a player watching the pitch: FIRE on "get ready", FIRE when a defender slides in, UP/DOWN to a free mate on the other row. */
    static void play(RoadLevel road, int passes) {
        long end = System.currentTimeMillis() + 60000;
        // Stops on state 3 (round over), after the given number of passes, or after 60 s so a
        // stuck round cannot hang the test.
        while (road.state < 3 && road.passedCount < passes && System.currentTimeMillis() < end) {
            Enemy a = carrier(road);
            int key = road.state == 1 ? GameHarness.FIRE : 0;
            // A FIRE chosen here takes priority: the pass loop below only runs while key is still
            // 0.
            for (int i = 0; road.state == 2 && a != null && i < road.sideLane.size(); i++) {
                Enemy e = (Enemy) road.sideLane.elementAt(i);
                if (e.size == a.size && e.state == 17 && !a.inBounce()) key = GameHarness.FIRE;
            }
            for (int i = 0; key == 0 && road.state == 2 && a != null && i < road.mainLane.size(); i++) {
                Enemy c = (Enemy) road.mainLane.elementAt(i);
                // The mate must be on the other row (a different size); a size-1 carrier gets UP,
                // any other size gets DOWN.
                if (!c.holding && c.size != a.size && road.canBlock(c, a)) key = a.size == 1 ? GameHarness.UP : GameHarness.DOWN;
            }
            if (key != 0) GameHarness.press(key);
            GameCanvas2.sleep(20);
        }
    }

    /** On a level of its own (not the one being played): the flags that block a spawn, and what the hardest level spawns. */
    static void checkSpawnRules(GameCanvas2 game) {
        RoadLevel level = new RoadLevel(game, false);
        // A holding carrier at x 120 and two armed mates at x 300 that differ only in the last two
        // constructor arguments.
        Enemy carrier = new Enemy(game, new Point3(120, 0, 0), true, 1, 1, 0, -1);
        carrier.holding = true;
        Enemy with = new Enemy(game, new Point3(300, 0, 0), true, 0, 1, 0, 3), against = new Enemy(game, new Point3(300, 0, 0), true, 0, 1, 4, 4);
        with.armed = against.armed = true;
        level.mainLane = new java.util.Vector();
        level.sideLane = new java.util.Vector();
        level.mainLane.addElement(carrier);
        level.mainLane.addElement(with);
        level.mainLane.addElement(against);
        // collisionFlags must return both bits, 128 | 256 = 384.
        assertEquals("armed team-mates, one each way", 128 | 256, level.collisionFlags());

        // targetIndex 3 with spawnCount 2 is the hardest setting; each of up to 100 tries resets
        // the lanes and nextSpawnTime so spawnVehicles spawns again, as one call need not produce
        // type 7 or 8.
        level.targetIndex = 3;
        level.spawnCount = 2;
        boolean pairs = false;
        for (int i = 0; i < 100 && !pairs; i++) {
            level.mainLane.removeAllElements();
            level.sideLane.removeAllElements();
            level.mainLane.addElement(carrier);
            level.nextSpawnTime = 0;
            level.spawnVehicles(carrier);
            for (int j = 0; j < level.sideLane.size(); j++) pairs |= ((Enemy) level.sideLane.elementAt(j)).type >= 7;
        }
        assertTrue("the hardest level sends armed pairs (types 7 and 8)", pairs);
    }

    @Test
    public void aCupRoundOfPassesScoresUnlocksPracticeWhichPlaysAtTheChosenDifficulty() {
        final GameCanvas2 game = GameHarness.toMainMenu();
        GameHarness.toTraining();
        RoadLevel road = (RoadLevel) GameHarness.startTraining(1);
        checkSpawnRules(game);
        // Up to ten FIRE presses take the level from its start states to state 2.
        for (int i = 0; i < 10 && road.state != 2; i++) GameHarness.press(GameHarness.FIRE);
        assertEquals(2, road.state);
        assertTrue("the carrier stands on the pitch", carrier(road).isOnScreen(road.camera));

        // Pauses to menu screen 8, and item 91 must bring the game back to state 3.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(8);
        GameHarness.choose(91, GameHarness.DOWN);
        assertEquals(3, game.state);

        // 99 passes is more than the round allows, so play runs until state 3.
        play(road, 99);
        assertEquals(3, road.state);
        assertEquals(1000, road.score);
        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + 1000).toUpperCase(), new String(GameHarness.screen().textLines));
        assertEquals(2, GameHarness.screen().bonusType);
        // Difficulty.thresholds[1][2] selects the player team value this mode raises; it must read
        // 3 after the round.
        assertEquals(3, game.playerTeam.values[Difficulty.thresholds[1][2]]);
        assertTrue(game.practiceUnlocked);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(12);

        GameHarness.toPractice();
        GameHarness.moveTo(66, GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.screen().columnIndex);
        GameHarness.press(GameHarness.FIRE);
        road = (RoadLevel) GameHarness.load();
        assertEquals(1, road.targetIndex);
        for (int i = 0; i < 10 && road.state == -10; i++) GameHarness.press(GameHarness.FIRE);
        play(road, 3);
        // After three passes this loop presses the opposite row key to the one play uses, until
        // the round ends with bounceIndex 0.
        for (long end = System.currentTimeMillis() + 60000; road.state < 3 && System.currentTimeMillis() < end; GameCanvas2.sleep(20)) {
            Enemy a = carrier(road);
            if (road.state == 1) GameHarness.press(GameHarness.FIRE);
            else if (a != null) GameHarness.press(a.size == 1 ? GameHarness.DOWN : GameHarness.UP);
        }
        assertEquals(3, road.state);
        assertEquals(0, road.bounceIndex);
        // Three passes at 1000 / 15 = 66 each (integer division) make 198, the number shown on the
        // result screen.
        assertEquals(3 * (1000 / 15), road.score);
        GameHarness.toResult();
        assertEquals((GameCanvas2.strings[82] + 198).toUpperCase(), new String(GameHarness.screen().textLines));
        // The cup score stays in column 0 of mode 1's table, and the practice score goes to column
        // 1, the column picked with DOWN.
        assertEquals(1000, game.prefs.scoreTable3d[1][0][0]);
        assertEquals(198, game.prefs.scoreTable3d[1][1][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(6);
    }
}
