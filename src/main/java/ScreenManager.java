/*
 * Owns the game's menu screens, loads the images they share, and tracks the shown screen along
 * with a back-navigation history. Only one instance is kept: getInstance creates it on first call,
 * getExisting returns it or null, and destroy drops it so the next getInstance builds a new one.
 * The screens array stays empty until loadImages, which ends by building the screens through
 * initLanguages. showScreen pushes onto screenHistory and goBack pops from it, and both release
 * the old screen's images before entering the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

class ScreenManager
    implements Difficulty
{

    MenuScreen currentScreen;
    GameCanvas2 game;
    Vector screenHistory;
    MenuScreen screens[];
    /**
     * Set by the constructor itself, so getInstance and getExisting hand out the same object.
     */
    private static ScreenManager instance = null;
    Sprite menuButtons;
    Sprite menuButtonsAlt;
    Sprite statusLights[];
    Sprite menuArrows;
    Image selectImage;
    Sprite menuOption;
    int selectedIndex;
    Image minigameSelectImage;
    Sprite lockableCheck;
    Image lockableLockImage;
    Image lockImageAlt;
    Image trophyImage;
    Image menuBgImage;
    Image bgTileImage;
    Image splashImage;
    Image player1Image;

    private ScreenManager(GameCanvas2 gc)
    {
        selectedIndex = 0;
        statusLights = new Sprite[3];
        game = gc;
        screenHistory = new Vector();
        // Fixed 21 slots indexed by screen id, filled by initLanguages and addLanguageOption.
        screens = new MenuScreen[21];
        instance = this;
    }

    static void destroy()
    {
        instance = null;
    }

    static ScreenManager getInstance(GameCanvas2 gc)
    {
        if(instance == null)
            instance = new ScreenManager(gc);
        return instance;
    }

    static ScreenManager getExisting()
    {
        return instance;
    }

    /**
     * Loads assets in groups and calls game.tickLoading after each group, seven calls in all, and
     * runs Assets.releaseTemp after the palette-based buttons and after the lights.
     */
    void loadImages()
    {
        menuButtonsAlt = new ImageSprite("menu_buttons", game.loadPalette(12));
        // menuButtons and menuButtonsAlt end up as the same sprite.
        menuButtons = menuButtonsAlt;
        Assets.releaseTemp();
        game.tickLoading();
        statusLights[0] = new ImageSprite("red_light");
        // Each light starts on its last frame.
        statusLights[0].frame = statusLights[0].maxFrame;
        statusLights[1] = new ImageSprite("yellow_light");
        statusLights[1].frame = statusLights[1].maxFrame;
        statusLights[2] = new ImageSprite("green_light");
        statusLights[2].frame = statusLights[2].maxFrame;
        Assets.releaseTemp();
        game.tickLoading();
        selectImage = GameCanvas2.createImage("menu_select");
        menuArrows = new ImageSprite("menu_arrows", 2, 2);
        menuOption = new ImageSprite("menu_option", 2, 1);
        game.tickLoading();
        bgTileImage = GameCanvas2.createImage("bg_tile");
        player1Image = GameCanvas2.createImage("menu_player1");
        game.tickLoading();
        minigameSelectImage = GameCanvas2.createImage("minigame_select");
        lockableCheck = new ImageSprite("lockable_check");
        game.tickLoading();
        lockableLockImage = GameCanvas2.createImage("lockable_lock");
        lockImageAlt = GameCanvas2.loadImage("lockable_lock", game.loadPalette(13));
        game.tickLoading();
        initLanguages();
        game.tickLoading();
    }

    /**
     * Maps each entry of game.languageList to a text id for screens 0 and 19; a locale outside the
     * five listed keeps 0, the array's default.
     */
    void initLanguages()
    {
        short languageIconIds[] = new short[game.languageList.size()];
        for(int i = 0; i < languageIconIds.length; i++)
        {
            String locale = (String)game.languageList.elementAt(i);
            if(locale.equals("en-GB"))
                languageIconIds[i] = 4;
            else
            if(locale.equals("fr-FR"))
                languageIconIds[i] = 5;
            else
            if(locale.equals("it-IT"))
                languageIconIds[i] = 6;
            else
            if(locale.equals("de-DE"))
                languageIconIds[i] = 7;
            else
            if(locale.equals("es-ES"))
                languageIconIds[i] = 8;
        }

        screens[0] = new MenuScreen(game, (short)3, 0, languageIconIds, (byte)1, (byte)5, 0);
        screens[19] = new MenuScreen(game, (short)3, 19, languageIconIds, (byte)1, (byte)5, 0);
        // With no game.locale, screen 8 offers 47 where the other branch offers 9, and screen 20
        // is built; with a locale set, slot 20 stays null.
        if(game.locale == null)
        {
            screens[8] = new MenuScreen(game, (short)42, 8, new short[] {
                91, 49, 47, 50, 92
            }, (byte)1, (byte)7, 0, 2, new short[] {
                9
            });
            screens[20] = new MenuScreen(game, (short)47, 20, new short[] {
                9, 3
            }, (byte)1, (byte)5, 0, 2, new short[] {
                9
            });
        } else
        {
            screens[8] = new MenuScreen(game, (short)42, 8, new short[] {
                91, 49, 9, 50, 92
            }, (byte)1, (byte)7, 0, 2, new short[] {
                9
            });
        }
        screens[1] = new MenuScreen(game, 1, new short[0], (byte)7, (byte)7, 4, 0);
        // hasCatalog adds 285 before the last option of screen 2.
        if(!GameCanvas2.hasCatalog)
            screens[2] = new MenuScreen(game, (short)53, 2, new short[] {
                43, 47, 50, 51, 52
            }, (byte)1, (byte)7, 0);
        else
            screens[2] = new MenuScreen(game, (short)53, 2, new short[] {
                43, 47, 50, 51, 285, 52
            }, (byte)1, (byte)7, 0);
        screens[3] = new MenuScreen(game, (short)43, 3, new short[] {
            177, 46, 48
        }, (byte)1, (byte)5, 0);
        screens[7] = new MenuScreen(game, (short)51, 7, new short[] {
            15
        }, (byte)7, (byte)5, 2);
        screens[10] = new MenuScreen(game, (short)50, 10, new short[] {
            54, 65, 66, 67, 68, 69, 70, 71, 72, 73
        }, (byte)7, (byte)5, 2, 1);
        // Screen 4 comes from addLanguageOption, which makes the same locale check.
        addLanguageOption();
        screens[11] = new MenuScreen(game, (short)48, 11, new short[] {
            65, 66, 67, 68, 69, 70, 71, 72, 73
        }, (byte)6, (byte)5, 3);
        screens[5] = new MenuScreen(game, (short)44, 5, new short[] {
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74
        }, (byte)1, (byte)5, 1);
        screens[6] = new MenuScreen(game, (short)46, 6, new short[] {
            65, 66, 67, 68, 69, 70, 71, 72, 73
        }, (byte)1, (byte)5, 3);
        screens[12] = new MenuScreen(game, 12, new short[] {
            93
        }, (byte)1, (byte)5, 1, 0);
        screens[14] = new MenuScreen(game, (short)56, 14, new short[1], (byte)1, (byte)5, 5);
        screens[16] = new MenuScreen(game, (short)177, 16, new short[] {
            178, 179, 180, 181
        }, (byte)1, (byte)5, 0);
        screens[15] = new MenuScreen(game, (short)174, 15, new short[] {
            175, 176
        }, (byte)1, (byte)5, 0);
        screens[17] = new MenuScreen(game, (short)91, 17, new short[] {
            186, 187
        }, (byte)1, (byte)5, 0);
    }

    /**
     * game.state is set to 2 before the same-screen check, so showing the current screen again
     * changes nothing else, keeping its cursor and the history. Otherwise the old screen's images
     * are released first, the new one is pushed unless rebuilding is true, its cursor is reset to
     * 0 and onEnter runs.
     */
    void showScreen(MenuScreen scr, boolean rebuilding)
    {
        onNavigate();
        game.state = 2;
        if(scr == currentScreen)
            return;
        if(currentScreen != null)
            currentScreen.releaseImages();
        currentScreen = scr;
        if(!rebuilding)
            screenHistory.addElement(currentScreen);
        scr.cursor = 0;
        currentScreen.onEnter();
    }

    void showScreenByIndex(int idx, boolean rebuilding)
    {
        showScreen(screens[idx], rebuilding);
    }

    void showScreenIndex(int idx)
    {
        showScreenByIndex(idx, false);
    }

    /**
     * Clearing first leaves the shown screen as the only history entry, so goBack from it does
     * nothing; if scrIdx is already current, showScreen returns early and the history stays empty.
     */
    void resetToScreen(int scrIdx)
    {
        screenHistory.removeAllElements();
        showScreenIndex(scrIdx);
    }

    /**
     * With two or more entries, the top is dropped only when it is the current screen, so after a
     * screen shown with rebuilding true the manager goes back to the top entry instead; history
     * [A,B] with B shown ends at A with history [A]. With one entry it moves there only if another
     * screen is shown. Unlike showScreen it keeps the target's cursor and leaves game.state alone.
     */
    void goBack()
    {
        onNavigate();
        if(screenHistory.size() > 1)
        {
            if(currentScreen.equals(screenHistory.lastElement()))
                screenHistory.removeElementAt(screenHistory.size() - 1);
            currentScreen.releaseImages();
            MenuScreen scr = (MenuScreen)screenHistory.lastElement();
            currentScreen = scr;
            scr.onEnter();
        } else
        if(screenHistory.size() == 1 && !currentScreen.equals(screenHistory.lastElement()))
        {
            currentScreen.releaseImages();
            currentScreen = (MenuScreen)screenHistory.lastElement();
            currentScreen.onEnter();
        }
    }

    /**
     * Empty hook run at the start of showScreen and goBack.
     */
    void onNavigate()
    {
    }

    /**
     * Builds screen 4's options as 9, then 3 only when game.locale is null, then 11, and copies
     * the Vector into the short array the screen constructor takes.
     */
    void addLanguageOption()
    {
        Vector tmpOptions = new Vector();
        tmpOptions.addElement(new Short((short)9));
        if(game.locale == null)
        {
            System.out.println((new StringBuffer()).append("add language option. language: ").append((String)null).append(" locale: ").append(game.locale).toString());
            tmpOptions.addElement(new Short((short)3));
        }
        tmpOptions.addElement(new Short((short)11));
        short options[] = new short[tmpOptions.size()];
        for(int i = 0; i < tmpOptions.size(); i++)
            options[i] = ((Short)tmpOptions.elementAt(i)).shortValue();

        screens[4] = new MenuScreen(game, (short)47, 4, options, (byte)1, (byte)5, 0, 2, new short[] {
            9
        });
    }
}
