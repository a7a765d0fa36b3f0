import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrientationTest {
    /** A phone held upright at start: the game pauses on its "rotate" screen before the saved settings are read, and does not crash. */
    @Test
    public void startingUprightPausesWithoutCrashing() {
        // Default handler, so an exception thrown on any thread, including the game loop, is
        // recorded instead of lost.
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash[0] = e;
            }
        });
        // A 360 wide, 480 high device, the opposite of the 480 by 360 the other tests use.
        GameHarness.start("360", "480");
        GameHarness.waitFor("the game to be shown", new GameHarness.Condition() {
            public boolean holds() {
                return FrameWork.gameView != null && FrameWork.gameView.paused;
            }
        });
        // Gives a late crash time to happen and checks that the game stays paused.
        GameCanvas2.sleep(1000);
        assertNull(crash[0]);
        assertTrue(FrameWork.gameView.paused);
    }
}
