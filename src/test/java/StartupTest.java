/*
 * Walks the first-run flow through the language list, the sound question and the title screen to
 * the main menu. Before any key is pressed, each stage is awaited through game.state, lastState
 * and menuStage. The test ends by checking that the main menu's first item id is 43.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void languageSoundQuestionAndTitleLeadToTheMainMenu() {
        final GameCanvas2 game = GameHarness.game();
        GameHarness.waitFor("the language list", new GameHarness.Condition() {
            public boolean holds() {
                return game.softKeys != null && game.state == 1 && game.lastState == 1 && game.menuStage == 0;
            }
        });
        assertEquals(5, game.languageList.size());
        // UP must set selectedLanguage to 5; DOWN then FIRE picks the entry that sets the language
        // to "en" and loads English strings.
        GameHarness.press(GameHarness.UP);
        assertEquals(5, game.selectedLanguage);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        GameHarness.waitFor("the sound question", new GameHarness.Condition() {
            public boolean holds() {
                return game.menuStage == 1;
            }
        });
        assertEquals("en", game.prefs.language);
        assertEquals("Sound", GameCanvas2.strings[9]);
        // LEFT_SOFT answers the sound question, which must leave soundEnabled set.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(game.prefs.soundEnabled);
        GameHarness.waitForScreen(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(2);
        assertEquals(43, game.screenManager.currentScreen.itemIds[0]);
    }
}
