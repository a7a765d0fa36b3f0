/*
 * Runs one menu-style screen of the game. It stores which kind of screen it is (screenType), its
 * menu id and its item ids, turns key presses into selection, back, scroll and stat-adjust
 * actions, and paints the matching view onto a 480x360 Graphics. Every constructor goes through
 * init, which stores the parameters, computes the text bounds and runs a setup for the screen
 * kind. onEnter must run whenever the screen becomes current, because it resets the tutorial
 * hints, the popup slide-in, the soft keys and the music. onKey advances the timers before it
 * reads the key, and the painters read the same cursor, scroll, hint and slider fields that the
 * input handlers change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements Difficulty; the code reads that type's thresholds and pickThresholds tables through
 * the interface name.
 */
class MenuScreen implements Difficulty
{
	/**
	 * Set just before startMode is called from the selection screen, and cleared at the end of
	 * onEnter.
	 */
	boolean			busy;
	/**
	 * Eight shades that brighten and then dim. While a hint is active, flashIndex steps through
	 * them every 100 ms to pulse the outline around the hint's target.
	 */
	public static final int[] flashColors =
	{
		0x333300, 0x666600, 0x999900, 0xCCCC00, 0xFFFF00, 0xCCCC00, 0x999900, 0x666600
	};

	/**
	 * Chooses the painter and the handlers: 0 button list, 1 team/stat select, 2 scrolling text, 3
	 * score table, 4 splash image, 5 tournament bracket.
	 */
	int			screenType;
	/**
	 * A non-zero layout adds the carousel menu bar and cuts the text area's bottom to 193. Layout
	 * 2 also draws toggle icons for the allowedIds items.
	 */
	int			layout;
	int			menuId;
	/**
	 * Index into itemIds of the highlighted item. On the language menus it also indexes
	 * game.languageList.
	 */
	int			cursor;
	/**
	 * Vertical text area. computeBounds resets it to 44..341, and paintRoundList replaces it with
	 * its own values.
	 */
	int			top;
	int			bottom;
	/**
	 * Pixel height of the visible part of textLines, a whole number of lines.
	 */
	int			height;
	int			totalRows;
	/**
	 * Largest allowed scrollOffset. It is set from the wrapped text in layoutText and from the
	 * score count in paintRoundList.
	 */
	int			maxScroll;
	int			scrollOffset;
	/**
	 * Number of button slots in use; pageSize holds the same value and is used to decide whether
	 * the menu bar scrolls.
	 */
	int			visibleCount;
	int			pageSize;
	/**
	 * Bracket animation counters: sliderX grows along a bar's horizontal line, then sliderY grows
	 * along its vertical joint.
	 */
	int			sliderX;
	int			sliderY;
	/**
	 * Row of prefs.stageMatrix that this cup screen shows. The difficulty screen sets it on screen
	 * 16 before showing that screen.
	 */
	int			cupIndex;
	/**
	 * Column or option index in the range 0..3, wrapped by onScroll. It picks the score-table
	 * column and the argument passed to startMode.
	 */
	int			columnIndex;
	/**
	 * On menus 15 and 16 this is the time at which phase 0 ends. On other screens it is the time
	 * of the next flash step.
	 */
	long		flashDeadline;
	long		blinkDeadline;
	/**
	 * While true, paint overlays the hint panel for hintKeys[hintStep], and onKey only advances
	 * the hint.
	 */
	boolean		hintActive;
	int			hintStep;
	short[]		hintKeys;
	/**
	 * Width in pixels of the left-to-right reveal of the newly unlocked button. It grows by 3 per
	 * update up to just past 98.
	 */
	int			wipeOffset;
	/**
	 * Unlock animation state on menus 15 and 16: 0 waits, 1 wipes, 2 done.
	 */
	int			phase;
	/**
	 * 0 shows no bonus panel; 1 and 2 show a +1 or +2 stat message on the practice results list.
	 */
	int			bonusType;
	short[]		itemIds;
	/**
	 * Top-left positions of the button slots, built by layoutButtons and read through
	 * GameCanvas2.fromFixed when painting.
	 */
	MovingPoint[] buttons;
	GameCanvas2	game;
	ScreenManager	assets;
	/**
	 * Both soft-key values are copied to the game in onEnter. onBack pops the screen only when
	 * rightSoftKey is 5.
	 */
	byte	leftSoftKey;
	byte	rightSoftKey;
	TextLayout			textFont;
	/**
	 * Wrapped text for scrolling pages, hint banners or the score line whose last word is parsed
	 * as the highlighted score.
	 */
	char[]		textLines;
	/**
	 * When non-zero, strings[iconId] is wrapped to 85 px and drawn at the top left.
	 */
	short	iconId;
    Vector history = new Vector();
    /**
     * Light positions indexed as [side][stat row][column], 2 x 3 x 10, built by layoutTeams.
     */
    MovingPoint[][][] cellGrid;
    /**
     * Item ids that get a toggle icon when layout is 2. init fills a private copy of the array.
     */
    short[] allowedIds = null;
    int flashIndex = 0;
    /**
     * Horizontal slide offset of the bottom popup. onEnter starts it at -480 and it eases toward 0
     * while no hint is shown.
     */
    MovingPoint cursorPos;
    /**
     * Extra preview lights (0..2) blinked on the stat that the cursor's item would raise.
     */
    int	bobTick;
    /**
     * Static, so the flag outlives this screen once the sequence is entered. Nothing in this class
     * clears it.
     */
    public static boolean cheatActive = false;
    int[] cheatCode = new int[]{524288, 256, 1024, 16384, 65536, 1048576};
    /**
     * Sliding window holding the last cheatCode.length keys, oldest first.
     */
    int[] cheatInput = new int[cheatCode.length];

	/**
	 * No title icon (iconId 0) and no allowedIds.
	 */
	MenuScreen(GameCanvas2 game, int menuId, short[] itemIds, byte flagA, byte flagB, int screenType, int layout)
	{
		init(game, (short) 0, menuId, itemIds, flagA, flagB, screenType, layout, null);
	}

	/**
	 * Passes layout -1, which counts as non-zero wherever the code tests layout != 0, for example
	 * the bottom bound in computeBounds.
	 */
	MenuScreen(GameCanvas2 game, short iconId, int menuId, short[] itemIds, byte flagA, byte flagB, int screenType)
	{
		init(game, iconId, menuId, itemIds, flagA, flagB, screenType, -1, null);
	}

	MenuScreen(GameCanvas2 game, short iconId, int menuId, short[] itemIds, byte flagA, byte flagB, int screenType, int layout)
	{
		init(game, iconId, menuId, itemIds, flagA, flagB, screenType, layout, null);
	}

	MenuScreen(GameCanvas2 game, short iconId, int menuId, short[] itemIds, byte flagA, byte flagB, int screenType, int layout, short[] allowedIds)
	{
		init(game, iconId, menuId, itemIds, flagA, flagB, screenType, layout, allowedIds);
	}

	/**
	 * assets must be fetched first because computeBounds' callers and the layoutButtons run by the
	 * init methods read its images. screenType 5 has no setup case here; its painter takes its
	 * fonts from game directly.
	 */
	void init(GameCanvas2 game, short iconId, int menuId, short[] itemIds, byte flagA, byte flagB, int screenType, int layout, short[] allowedIds)
	{
		assets = ScreenManager.getExisting();
		this.game = game;
		this.iconId = iconId;
		this.screenType = screenType;
		this.layout = layout;
		this.menuId = menuId;
		this.itemIds = itemIds;
		leftSoftKey = flagA;
		rightSoftKey = flagB;

		// Copying element by element means later changes to the caller's array do not change this
		// screen's toggle set.
		if (allowedIds != null)
		{
			this.allowedIds = new short[allowedIds.length];
			for (int i = 0; i < allowedIds.length; i++)
			{
				this.allowedIds[i] = allowedIds[i];
			}
		}

		computeBounds();

		switch (this.screenType)
		{
			case 0:
				initMain();
				break;
			case 1:
				initSelect();
				break;
			case 2:
				initAbout();
				break;
			case 3:
				initRoster();
				break;
			case 4:
				initPlain();
				break;
		}
	}

	/**
	 * The image is held on the shared ScreenManager, so it is created only when no screen has
	 * loaded it yet.
	 */
	void loadBackground()
	{
		if (assets.menuBgImage == null)
		{
			assets.menuBgImage = GameCanvas2.createImage("menu_bg");
		}
	}

	void releaseBackground()
	{
		if (assets.menuBgImage != null)
		{
			assets.menuBgImage = null;
		}
	}

	/**
	 * Steps run in a fixed order: timers, cheat capture, splash, hint, then normal dispatch. The
	 * splash and hint branches return early, so while either is active no key reaches the menu
	 * handlers.
	 */
	void onKey(int key, int mappedKey, long frameStart)
	{
		updateTimers(frameStart);
		
		// Keys are fed to the cheat window only on the main button menu (type 0, menu 2), and only
		// when a key is actually down.
		if (screenType == 0 && menuId == 2)
		{
			if (key != 0)
			{
				System.out.println("key_press=" + key);
				checkCheat(key);
			}
		}
		// On the splash screen a fire key resets the stack to screen 2, drops the splash image and
		// makes sure the menu background is loaded. Every other key is ignored.
		if (screenType == 4)
		{
			if ((key & 0x1020) != 0 || key == 131072)
			{
				game.screenManager.resetToScreen(2);
				assets.splashImage = null;
				loadBackground();
			}
			return;
		}
		// Each fire key advances one hint page. Menus 15 and 16 keep the cursor because it points
		// at the newly unlocked item. After the last page a persistent pref is set so onEnter will
		// not show the hint again: true for 5, 6 and 14, or the unlock trigger cleared for 15 and
		// 16. The prefs are then saved.
		if (hintActive)
		{
			if ((key & 0x1020) != 0 || key == 131072)
			{
				hintStep++;
				if (menuId != 15 && menuId != 16)
				{
					cursor = 0;
					columnIndex = 0;
				}
				if (hintStep >= hintKeys.length)
				{
					hintActive = false;
					switch (menuId)
					{
						case 5:
							game.prefs.progressFlag = true;
							break;
						case 6:
							game.prefs.progressToggle = true;
							break;
						case 14:
							game.prefs.progressMarker = true;
							break;
						case 15:
							game.prefs.stageAdvanced = false;
							break;
						case 16:
							game.prefs.readyPerRound[cupIndex] = false;
							break;
					}
					game.prefs.savePrefs();
				}
			}
			return;
		}
		if((key & 0x1020) != 0 || key == 131072)
		{
			System.out.println("KEY_FIRE: 4128key_press:+" + key);
			onFire();
		}
		else if(key == 262144 || key == 64)
		{
			onBack();
			
		}
		else if ((key & 0xaa1e) != 0)
		{
			onScroll(key);
		}
		else
		{
			onSlider(key);
		}
	}


	/**
	 * Dispatches on screenType, then menuId, then usually itemIds[cursor]. Each branch navigates
	 * through the screen manager, toggles and saves a pref, or shows a hud message with a numeric
	 * code.
	 */
	void onFire()
	{
				switch (screenType)
				{
					case 0:
						switch (menuId)
						{
							case 0:
							{
								// The language code is the first two letters of the list entry in
								// lower case, so an entry beginning "EN" gives "en". Strings
								// reload only when the code differs from the saved one.
								String lang = ((String) game.languageList.elementAt(cursor)).substring(0, 2).toLowerCase();
								if (!game.prefs.language.equals(lang))
								{
									game.loadStrings(lang);
									game.prefs.language = lang;
									game.prefs.savePrefs();
								}
								assets.goBack();
								return;
							}
							case 2:
								switch (itemIds[cursor])
								{
									// Main menu items map straight to screen indices; items 52 and
									// 285 show a hud message instead.
									case 43:
										game.screenManager.showScreenIndex(3);
										return;
									case 47:
										game.screenManager.showScreenIndex(4);
										return;
									case 48:
										game.screenManager.showScreenIndex(11);
										return;
									case 50:
										game.screenManager.showScreenIndex(10);
										return;
									case 51:
										game.screenManager.showScreenIndex(7);
										return;
									case 52:
										game.hud.showMessage(GameCanvas2.strings[227], 0);
										return;
									case 285:
										game.hud.showMessage(GameCanvas2.strings[284], 9);
										break;
								}
								return;
							case 3:
								switch (itemIds[cursor])
								{
									case 46:
										game.screenManager.showScreenIndex(6);
										return;
									// Besides opening screen 11, this item also clears
									// game.practiceUnlocked.
									case 48:
										game.screenManager.showScreenIndex(11);
										game.practiceUnlocked = false;
										break;
									// When a cup is already in progress, screen 17 is shown
									// through showScreenByIndex(17, true); otherwise the
									// difficulty list, screen 15, is shown.
									case 177:
									if (game.prefs.cupInProgress)
									{
										game.screenManager.showScreenByIndex(17, true);
										return;
									} 
									else
									{
										game.screenManager.showScreenIndex(15);
										return;
									}
								}
								return;
							case 4:
								switch (itemIds[cursor])
								{
									case 3:
										assets.showScreenIndex(0);
										break;
									// Toggles sound, saves it and restarts track 0 at once. The
									// menu-8 variant below plays a sound only when sound has just
									// been turned on.
									case 9:
										game.prefs.soundEnabled = !game.prefs.soundEnabled;
										game.prefs.savePrefs();
										game.startSound(0, true);
										return;
									// Vibration toggles are followed by playEffect(150), which
									// gives feedback with the new setting.
									case 10:
										game.prefs.vibrationEnabled = !game.prefs.vibrationEnabled;
										game.prefs.savePrefs();
										game.playEffect(150);
										return;
									case 11:
										if (!game.resourcesLoaded)
										{
											game.hud.showMessage(GameCanvas2.strings[226], 3);
											return;
										}
										break;
								}
								return;
							case 8:
								switch (itemIds[cursor])
								{
									case 9:
										game.prefs.soundEnabled = !game.prefs.soundEnabled;
										game.prefs.savePrefs();
										if (game.prefs.soundEnabled)
										{
											game.startSound(6, false);
										}
										return;
									case 10:
										game.prefs.vibrationEnabled = !game.prefs.vibrationEnabled;
										game.prefs.savePrefs();
										game.playEffect(150);
										return;
									case 47:
										assets.showScreenIndex(20);
										return;
									case 49:
										if (game.mode != 9)
										{
											game.hud.showMessage(GameCanvas2.strings[230], 2);
											return;
										}
										break;
									case 50:
										game.screenManager.showScreenIndex(10);
										return;
									case 91:
										game.resumeScreen();
										game.stop();
										return;
									case 92:
										game.hud.showMessage(GameCanvas2.strings[228], 1);
										return;
								}
								return;
							case 15:
								// Items from id 175 up map to difficulty 0, 1, 2. For example item
								// 177 gives 2, which is allowed only when findFirstRowWithOne()
								// returns at least 2. The chosen difficulty is written to screen
								// 16's cupIndex before that screen is shown.
								int difficulty = itemIds[cursor] - 175;
								if (game.prefs.findFirstRowWithOne() >= difficulty)
								{
									game.screenManager.screens[16].cupIndex = difficulty;
									game.screenManager.showScreenIndex(16);
								} 
								else
								{
									game.hud.showMessage(GameCanvas2.strings[233], 8);
								}
								return; 
							case 16:
								// Items from id 178 up map to stage columns. Only an entry in
								// state 1 can start; it becomes 2, the cup is marked in progress,
								// the cup teams are reset, and the prefs are saved before screen
								// 14 opens.
								int entryIndex = itemIds[cursor] - 178;
								if (game.prefs.stageMatrix[cupIndex][entryIndex] == 1)
								{
									game.prefs.stageMatrix[cupIndex][entryIndex] = 2;
									game.prefs.cupInProgress = true;
									game.prefs.resetCupTeams();
									game.prefs.savePrefs();
									game.screenManager.showScreenIndex(14);
								} 
								else
								{
									game.hud.showMessage(GameCanvas2.strings[234], 8);
								}
								return;
							case 17:
								switch (itemIds[cursor])
								{
									case 186:
										game.screenManager.showScreenIndex(14);
										return;
									case 187:
										game.hud.showMessage(GameCanvas2.strings[232], 6);
										return;
								}
								return;
							case 19:
							{
								// Same language switch as menu 0. It also re-wraps the hud's
								// current message in the new language and stores the lines in
								// gameScreen.savedText, so the text on screen changes too.
								String lang = ((String) game.languageList.elementAt(cursor)).substring(0, 2).toLowerCase();
								if (!game.prefs.language.equals(lang))
								{
									game.loadStrings(lang);
									game.prefs.language = lang;
									game.prefs.savePrefs();
									String s = new String(GameCanvas2.strings[game.hud.textId]);
									game.hud.layoutText(s);
									game.gameScreen.savedText = game.hud.lines;
								}
								assets.goBack();
								return;
							}
							case 20:
								switch (itemIds[cursor])
								{
									case 3:
										assets.showScreenIndex(19);
										break;
									case 9:
										game.prefs.soundEnabled = !game.prefs.soundEnabled;
										game.prefs.savePrefs();
										if (game.prefs.soundEnabled)
										{
											game.startSound(6, false);
										}
										return;
									case 10:
										game.prefs.vibrationEnabled = !game.prefs.vibrationEnabled;
										game.prefs.savePrefs();
										game.playEffect(150);
										return;
								}
								return;
						}
						return;
					case 1:
						switch (menuId)
						{
							case 5:
								// Item 74 only shows a message. For any other item that is not
								// already picked, the stat it raises (thresholds[cursor][2]) must
								// be below 10, or a message naming strings[78 + stat] is shown
								// instead of starting the mode.
								if (itemIds[cursor] == 74)
								{
									game.hud.showMessage(GameCanvas2.strings[229], 4);
									return;
								}
								if (!game.isItemSelected(itemIds[cursor]))
								{
									int levelIndex = Difficulty.thresholds[cursor][2];
									if (game.playerTeam.values[levelIndex] >= 10)
									{
										String msg = GameCanvas2.replaceTokens(GameCanvas2.strings[236], GameCanvas2.strings[78 + levelIndex]);
										msg = GameCanvas2.replaceTokens(msg, GameCanvas2.strings[78 + levelIndex]);
										game.hud.showMessage(msg, 7);
										return;
									}
									busy = true;
									game.startMode(itemIds[cursor], true, game.getLevel());
								}
								break;
							case 12:
								switch (itemIds[cursor])
								{
									case 93:
										game.startMatch(game.playerTeam, game.opponentTeam);
										return; 
								}
								return; 
						}
						return;
					case 3:
						switch (menuId)
						{
							case 6:
								// Starts the chosen slot with the current columnIndex as the third
								// argument when the slot is available; otherwise message 235 is
								// shown.
								if (game.prefs.isSlotAvailable(cursor))
								{
									game.startMode(itemIds[cursor], false, columnIndex);
								} 
								else
								{
									game.hud.showMessage(GameCanvas2.strings[235], 8);
								}
								return;
							case 11:
								game.hud.showMessage(GameCanvas2.strings[231], 5);
								return;
							case 13:
								// Always pops once. In practice mode it pops a second time and
								// then shows screen 12 when the player has enough points, or
								// reopens screen 5 with its cursor on the current mode.
								game.screenManager.goBack();
								if (game.practiceMode)
								{
									game.screenManager.goBack();
									if (game.hasEnoughPoints())
									{
										game.screenManager.showScreenIndex(12);
										return; 
									}
									else
									{
										game.screenManager.showScreenIndex(5);
										game.screenManager.currentScreen.cursor = game.mode;
									}
								} 
								else
								{
									cursor = game.mode;
								}
								return; 
						}
						return;
					case 5:
						if (game.hasEnoughPoints())
						{
							game.screenManager.showScreenIndex(12);
							return; 
						}
						else
						{
							game.screenManager.showScreenIndex(5);
						}
						return;
				}
	}

	/**
	 * On the bracket screen, menu 14 rebuilds the stack as screens 2, 3, 17 and returns without a
	 * plain goBack. Every other screen pops only when its right soft key is 5.
	 */
	void onBack()
	{

		switch (screenType)
		{
			case 5:
				switch (menuId)
				{
					case 14:
						game.screenManager.resetToScreen(2);
						game.screenManager.showScreenIndex(3);
						game.screenManager.showScreenIndex(17);
						return;
				}
				break;
			default:
				break;
		}
		if (rightSoftKey == 5)
		{
			game.screenManager.goBack();
		}
	}

	/**
	 * Called at the start of every onKey.
	 */
	void updateTimers(long frameStart)
	{
		switch (screenType)
		{
			case 1:
				// The stat-preview blink runs on team screens except menu 12.
				if (menuId != 12)
				{
					updateRepeat(frameStart);
				}
				break;
		}
		// Unlock animation: phase 0 waits until flashDeadline, which onEnter sets 1000 ms ahead.
		// Phase 1 widens the wipe by 3 per call; from 0 it takes 33 calls to reach 99, which fails
		// the < 98 test. Reaching phase 2 clears both unlock flags and saves.
		if (menuId == 15 || menuId == 16)
		{
			if (phase == 0)
			{
				if (flashDeadline < GameCanvas2.frameStart)
				{
					phase++;
				}
			} else
			{
				if (phase == 1)
				{
					if (wipeOffset < 98)
					{
						wipeOffset += 3;
					} else
					{
						phase++;
						game.prefs.readyPerRound[cupIndex] = false;
						game.prefs.stageAdvanced = false;
						game.prefs.savePrefs();
					}
				}
			}
		} else
		{
			// Every 100 ms the flash colour advances. Each time it wraps to 0, once per 8 steps or
			// about 800 ms, the hint demonstrates its control by injecting a scroll: 8208 (0x2010)
			// for hints 30 and 212, 32772 (0x8004) for hint 213.
			if (flashDeadline < GameCanvas2.frameStart && hintActive)
			{
				flashDeadline = GameCanvas2.frameStart + 100L;
				flashIndex++;
				if (flashIndex >= flashColors.length)
				{
					flashIndex = 0;
				}
				if (flashIndex == 0)
				{
					if (hintKeys[hintStep] == 30 || hintKeys[hintStep] == 212)
					{
						onScroll(8208);
					} else
					{
						if (hintKeys[hintStep] == 213)
						{
							onScroll(32772);
						}
					}
				}
			}
		}
		// The popup slide-in is frozen while a hint is shown.
		if (!hintActive && cursorPos != null)
		{
			cursorPos.easeStep();
		}
	}

	/**
	 * bobTick cycles 0, 1, 2. It holds 0 for 1500 ms and each other value for 750 ms. It stays 0
	 * when the cursor's team is already selected or the item is 229.
	 */
	void updateRepeat(long frameStart)
	{
		if (game.isTeamSelected(cursor) || itemIds[cursor] == 229)
		{
			bobTick = 0;
			return;
		}
		if (blinkDeadline < GameCanvas2.frameStart)
		{
			bobTick++;
			if (bobTick > 2)
			{
				bobTick = 0;
			}
			blinkDeadline = GameCanvas2.frameStart + 750 * (bobTick == 0 ? 2 : 1);
		}
	}

	/**
	 * Sets every light to its last frame with no playback, then starts a looping animation
	 * (repeatCount -1, mode 2) on one light, but only when the index lies within the thresholds
	 * table.
	 */
	void setupSelection(int playerIndex)
	{
		for (int i = 0; i < assets.statusLights.length; i++)
		{
			assets.statusLights[i].reset();
			assets.statusLights[i].frame = assets.statusLights[i].frameCount - 1;
			assets.statusLights[i].playMode = 0;
		}
		if (playerIndex < Difficulty.thresholds.length && playerIndex >= 0)
		{
			assets.statusLights[playerIndex].reset();
			assets.statusLights[playerIndex].frame = 0;
			assets.statusLights[playerIndex].row = 0;
			assets.statusLights[playerIndex].frameDelay = 60;
			assets.statusLights[playerIndex].repeatCount = -1;
			assets.statusLights[playerIndex].playMode = 2;
		}
	}

	/**
	 * Like setupSelection, but the chosen light plays once (repeatCount 1, mode 1). paintTeams
	 * uses this to animate a single gained point.
	 */
	void selectPlayer(int playerIndex)
	{
		resetPlayers();
		assets.statusLights[playerIndex].reset();
		assets.statusLights[playerIndex].frame = 0;
		assets.statusLights[playerIndex].frameDelay = 60;
		assets.statusLights[playerIndex].repeatCount = 1;
		assets.statusLights[playerIndex].playMode = 1;
	}

	void resetPlayers()
	{
		for (int i = 0; i < assets.statusLights.length; i++)
		{
			assets.statusLights[i].reset();
			assets.statusLights[i].frame = assets.statusLights[i].frameCount - 1;
			assets.statusLights[i].playMode = 0;
		}
	}


	/**
	 * Runs each time the screen is shown. Trophy and bounds come first, then per-type state and
	 * hints, then the text layout, the popup slide, the soft keys and the music.
	 */
	void onEnter()
	{
		loadTrophy();
		computeBounds();
		switch (screenType)
		{
			case 0:
				layoutButtons();
				// When a difficulty or cup stage has just been unlocked, the cursor jumps to it
				// and the phase 0/1/2 unlock animation starts, with hint 40 naming the item.
				if ((menuId == 15 && game.prefs.stageAdvanced) || (menuId == 16 && game.prefs.readyPerRound[cupIndex]))
				{
					if ((menuId == 15) && game.prefs.stageAdvanced)
					{
						cursor = game.prefs.findFirstRowWithOne();
						System.out.println("set difficulty highlight: " + cursor);
					} else if ((menuId == 16) && game.prefs.readyPerRound[cupIndex])
					{
						cursor = game.prefs.findLastInRow(cupIndex);
						System.out.println("set cup highlight: " + cursor);
					}
					phase = 0;
					flashDeadline = GameCanvas2.frameStart + 1000L;
					hintActive = true;
					hintStep = 0;
					wipeOffset = 0;
					hintKeys = new short[]{40};
				}
				if (screenType == 0 && menuId == 3)
				{
					loadHint();
				}
				break;
			case 1:
				if (menuId == 5 && !game.prefs.progressFlag)
				{
					hintActive = true;
					hintStep = 0;
					hintKeys = new short[]{28, 29, 30, 31};
				}
				layoutTeams();
				resetPlayers();
				// With layout 0 the team screen stops here. Otherwise it falls through into the
				// case 3 block, whose hint only applies to menu 6.
				if (layout == 0)
				{
					break;
				}
			case 3:
				if (menuId == 6 && !game.prefs.progressToggle)
				{
					hintActive = true;
					hintStep = 0;
					hintKeys = new short[]{211, 212, 213};
				}
				break;
			case 2:
				if (layout == 1)
				{
					cursor = 0;
					loadItemText();
				}
				break;
			case 5:
				// The bracket animation restarts from zero each time the screen is entered.
				sliderX = 0;
				sliderY = 0;
				if (!game.prefs.progressMarker)
				{
					hintActive = true;
					hintStep = 0;
					hintKeys = new short[]{214};
				}
				break;
		}
		layoutText();
		// The popup starts a full screen width to the left and eases in over 7 steps.
		cursorPos = new MovingPoint(-480, 0);
		cursorPos.easeTo(0, 0, 7);
		game.leftSoftKey = leftSoftKey;
		game.rightSoftKey = rightSoftKey;
		// Music is left alone when the previous state was 3. Menus 5, 12, 13 and 14 use track 1
		// and the rest use track 0, and a track restarts only when it is not already playing.
		if (game.prefs.soundEnabled && game.prevState != 3)
		{
			if (!(menuId == 5 || menuId == 14 || menuId == 12 || menuId == 13))
			{
				if (game.currentSound != 0)
				{
					game.startSound(0, true);
				}
			} else
			{
				if (game.currentSound != 1)
				{
					game.startSound(1, true);
				}
			}
		}
		busy = false;
	}

	void releaseImages()
	{
		clearTrophy();
	}

	/**
	 * Type 0 stacks buttons vertically 15 px apart from y 195, at x = 8 + select-arrow width
	 * rounded up to a multiple of 3; a 20 px arrow gives 28, then 30. Other types lay out a row of
	 * five slots centred on x 240.
	 */
	void layoutButtons()
	{
		if (screenType == 0)
		{
			buttons = new MovingPoint[itemIds.length];
			int startX = 8 + assets.selectImage.getWidth();
			int startY = 195;
			while (startX % 3 > 0)
				startX++;
			for (int i = 0; i < itemIds.length; i++)
			{
				buttons[i] = new MovingPoint(startX, startY);
				startY += 15;
			}
			visibleCount = pageSize = itemIds.length;
		} else
		{
			buttons = new MovingPoint[5];
			visibleCount = pageSize = Math.min(5, (itemIds.length));
			int startX = 240;
			// Worked example with 60 px buttons and 5 items: the odd count gives 240 - 30 = 210,
			// two steps of 63 give 84, so the slots sit at 84, 147, 210, 273 and 336, and the
			// middle one is centred on 240.
			if ((visibleCount & 1) != 0)
			{
				startX = 240 - (assets.menuButtons.width >> 1);
			}
			while (startX % 3 != 0)
				startX++;
			int totalWidth = startX;
			for (int i = visibleCount >> 1; i > 0; i--)
			{
				totalWidth -= assets.menuButtons.width + 3;
			}
			startX = totalWidth;
			int startY = 195;
			while (startX % 3 != 0)
				startX--;
			// Five positions are always created, even when fewer items are shown.
			for (int i = 0; i < 5; i++)
			{
				buttons[i] = new MovingPoint(startX + i * (assets.menuButtons.width + 3), 195);
			}
		}
	}

	void loadTrophy()
	{
		// Only the bracket screen has a trophy. Its palette index is 8 plus findMarked(false), so
		// cup 1 uses palette 9.
		if (screenType == 5)
		{
			game.prefs.findMarked(true);
			int index = 8 + game.prefs.findMarked(false);
			assets.trophyImage = GameCanvas2.loadImage("tourneytrophy", game.loadPalette(index));
		}
	}

	void clearTrophy()
	{
		assets.trophyImage = null;
	}

	void initMain()
	{
		textFont = game.smallFont;
		layoutButtons();
	}

	void initSelect()
	{
		textFont = game.smallFont;
		layoutButtons();
	}

	void initRoster()
	{
		textFont = game.smallFont;
		layoutButtons();
	}

	/**
	 * Menu 7 prefixes a title line and the MIDlet-Version application property, ended by '|', to
	 * the body text strings[itemIds[0]]. The result is wrapped to 455 px.
	 */
	void initAbout()
	{
		textFont = game.labelFont;
		String text = "";
		if (menuId == 7)
		{
			String strName = "Sensible Soccer|";
            String strVersionV = strName + "V ";
            String strFullVersion = strVersionV + game.midlet.getAppProperty("MIDlet-Version");
            text = strFullVersion;
		}
		text += GameCanvas2.strings[itemIds[0]];
		textLines = textFont.wrapText(text, 455);
		if (layout == 1)
		{
			layoutButtons();
		}
	}

	void initPlain()
	{
		textFont = game.smallFont;
	}

	/**
	 * Left-side cells start just left of centre and run leftward; right-side cells start just
	 * right of centre and run rightward. Each start is moved to a multiple of 3, away from centre.
	 * With 10 px lights, halfOffset is 22, so the left start 208 becomes 207 and the right start
	 * 262 becomes 264. Rows are 18 px apart from y 138.
	 */
	void layoutTeams()
	{
		int centerX = 240;
		int halfOffset = 17 + (assets.statusLights[0].width >> 1);
		int iconWidth = assets.statusLights[0].width;
		cellGrid = new MovingPoint[2][][];
		for (int side = 0; side < 2; side++)
		{
			int startY = 138;
			cellGrid[side] = new MovingPoint[3][];
			for (int row = 0; row < 3; row++)
			{
				int startX = side == 0 ? centerX - halfOffset - assets.statusLights[0].width : centerX + halfOffset;
				cellGrid[side][row] = new MovingPoint[10];
				int direction = side == 0 ? -1 : 1;
				while (startX % 3 != 0)
					startX += direction;
				for (int col = 0; col < 10; col++)
				{
					cellGrid[side][row][col] = new MovingPoint(startX, startY);
					startX = side == 0 ? startX - iconWidth : startX + iconWidth;
				}
				startY += 18;
			}
		}
	}

	/**
	 * The defaults are 44..341. Only types 1 and 3, and type 2 with layout 1, continue on; they
	 * get bottom 193 when the layout is non-zero. Every other case returns with the defaults.
	 */
	void computeBounds()
	{
		top = 44;
		bottom = 341;
		switch (screenType)
		{
			case 1:
			case 3:
				break;
			case 2:
				if (layout != 1)
				{
					return;
				}
				break;
			default:
				return;
		}
		if (layout != 0)
			bottom = 193;
	}

	/**
	 * Example: a 297 px area (44..341) with 15 px lines fits 19 lines. 25 wrapped rows give height
	 * 285 and maxScroll 6. Menu 7 always allows 50 steps, and every relayout returns to the top.
	 */
	void layoutText()
	{
		computeBounds();
		if (textLines != null)
		{
			int availableHeight = bottom - top;
			int visibleLines;
			totalRows = visibleLines = textFont.blockHeight(textLines) / textFont.lineHeight;
			height = totalRows * textFont.lineHeight;
			if (height > availableHeight)
			{
				visibleLines = availableHeight / textFont.lineHeight;
				height = visibleLines * textFont.lineHeight;
			}
			maxScroll = totalRows - visibleLines;
			if (menuId == 7)
				maxScroll = 50;
			scrollOffset = 0;
		}
	}

	/**
	 * The first two masks scroll, or move the type 0 cursor; the last two move the cursor on types
	 * 1 and 3 and on type 2 with layout 1.
	 */
	void onScroll(int direction)
	{
		if ((direction & 0x202) != 0)
		{
			switch (screenType)
			{
				case 0:
					moveUp();
					if (menuId == 3)
					{
						loadHint();
					}
					return;
				// With a layout, type 3 rotates columnIndex 3, 2, 1, 0, 3 and then falls through
				// into the shared scroll decrement.
				case 3:
					if (layout != 0)
					{
						columnIndex--;
						if (columnIndex < 0)
						{
							columnIndex = 3;
						}
					}
				case 1:
				case 2:
					if (scrollOffset > 0)
					{
					 scrollOffset--;
					 System.out.println("scrollCounter" + scrollOffset);
					}
			}
			return;
		}
		if ((direction & 0x8004) != 0)
		{
			switch (screenType)
			{
				case 0:
					moveDown();
					if (menuId == 3)
					{
						loadHint();
					}
					return;
				// Rotates columnIndex forward 0..3 and then falls through into the scroll
				// increment, which stops at maxScroll.
				case 3:
					if (layout != 0)
					{
						columnIndex++;
						if (columnIndex >= 4)
						{
							columnIndex = 0;
						}
					}
				case 1:
				case 2:
					if (scrollOffset < maxScroll)
					{
					 scrollOffset++;
					 System.out.println("scrollCounter" + scrollOffset);
					}
				}
		}
		else if ((direction & 0x808) != 0)
		{
			switch (screenType)
			{
				case 2:
					if (layout == 1)
					{
						moveUp();
					}
					break;
				case 3:
				case 1:
					moveUp();
					break;
			}
			// Text pages with a menu bar reload the description of the newly selected item, which
			// also recomputes the scroll limits.
			if ((screenType == 2) && (layout == 1))
			{
				loadItemText();
			}
		}
		else if ((direction & 0x2010) != 0)
		{
			switch (screenType)
			{
				case 2:
					if (layout == 1)
					{
						moveDown();
					}
					break;
				case 3:
				case 1:
					moveDown();
					break;
			}
			if ((screenType == 2) && (layout == 1))
			{
				loadItemText();
			}
		}
	}

	/**
	 * Works only on team screens once game.isCheatUnlocked() is true. Each of three keys adds one
	 * point to stat 0, 1 or 2 and saves. The lights are reset so paintTeams animates the new
	 * point.
	 */
	void onSlider(int direction)
	{
		if (screenType == 1 && game.isCheatUnlocked())
		{
			if (direction == 524288)
			{
				game.playerTeam.addValue(0, 1);
				resetPlayers();
				game.prefs.savePrefs();
			} else if (direction == 128)
			{
				game.playerTeam.addValue(1, 1);
				resetPlayers();
				game.prefs.savePrefs();
			} else if (direction == 1048576)
			{
				game.playerTeam.addValue(2, 1);
				resetPlayers();
				game.prefs.savePrefs();
			}
		}
	}

	/**
	 * On menu 4 with resources loaded the last item is skipped: from index length-2 the cursor
	 * wraps to 0. Otherwise it wraps only on type 0 or when more items exist than slots; a 3-item,
	 * 3-slot bar stops at the end.
	 */
	void moveDown()
	{
		if (menuId == 4 && game.resourcesLoaded)
		{
			if (cursor == itemIds.length - 2)
			{
				cursor = 0;
				return;
			}
		}
		if (cursor < itemIds.length - 1)
		{
			cursor++;
		} else if (screenType == 0 || itemIds.length > visibleCount)
		{
			cursor = 0;
		}
	}

	/**
	 * Mirrors moveDown: on menu 4 with resources loaded, moving up from 0 lands on length-2, which
	 * skips the last item.
	 */
	void moveUp()
	{
		if (menuId == 4 && game.resourcesLoaded)
		{
			if (cursor == 0)
			{
				cursor = itemIds.length - 2;
				return;
			}
		}
		if (cursor > 0)
		{
			cursor--;
		} else if (screenType == 0 || itemIds.length > visibleCount)
		{
			cursor = itemIds.length - 1;
		}
	}

	void paint(Graphics g)
	{
		// The splash draws its own full-screen image, so the tiled background is skipped for it.
		if (screenType != 4)
		{
			paintBackground(g);
		}
		if (iconId != 0)
		{
			TextLayout iconFont = game.smallFont;
			char[] iconText = (iconFont.wrapText(GameCanvas2.strings[iconId], 85));
			iconFont.drawChars(g, iconText, 18, 50, 20);
		}
		switch (screenType)
		{
			case 0:
				paintPrompt(g);
				break;
			case 1:
				paintTeam(g);
				break;
			case 2:
				paintStatus(g);
				break;
			case 3:
				paintSquad(g);
				break;
			case 4:
				// Anchor 3 (HCENTER|VCENTER) centres the splash on the middle of the 480x360
				// screen.
				g.drawImage(assets.splashImage, 240, 180, 3);
				game.drawPromptText(g, game.smallFont);
				break;
			case 5:
				paintTrophy(g);
				break;
		}
		// The hint is painted last so its panel and outline sit on top of the screen.
		if (hintActive)
		{
			paintHint(g);
		}
	}

	void paintHint(Graphics g)
	{
		// Build text lines for the hint, splitting on '|' into up to two lines
		int bodyHeight;
        int hintY = 0;
		// A '|' at a position after the first character splits the hint into two panels. The first
		// goes at a position set by the hint key, and the second is anchored above y 343.
		int splitIndex = GameCanvas2.strings[hintKeys[hintStep]].indexOf('|');
		char[][] lines = new char[splitIndex > 0 ? 2 : 1][];

		if (lines.length > 1)
		{
			lines[0] = game.bodyFont.wrapText(GameCanvas2.strings[hintKeys[hintStep]].substring(0, splitIndex), 470);
			lines[1] = game.bodyFont.wrapText(GameCanvas2.strings[hintKeys[hintStep]].substring(splitIndex + 1), 470);
			// bodyHeight is the wrapped block height plus 8 px of padding inside the panel.
			bodyHeight = (game.bodyFont.blockHeight(lines[0])) + 8;
		} else
		{
			lines[0] = game.bodyFont.wrapText(GameCanvas2.strings[hintKeys[hintStep]], 470);
			bodyHeight = (game.bodyFont.blockHeight(lines[0])) + 8;
		}

		// Determine panel Y based on which hint is shown
		switch (hintKeys[hintStep])
		{
			case 28:
			case 31:
			case 211:
			case 214:
				// These hints have no target, so their panel is centred vertically: (360 - height)
				// / 2.
				hintY = (360 - bodyHeight) >> 1;
				break;
			case 29:
				hintY = 57 - bodyHeight - 2 + 40;
				g.setColor(flashColors[flashIndex]);
				g.drawRoundRect(2, 156, 476, 78, 10, 10);
				break;
			case 30:
			case 212:
				g.setColor(flashColors[flashIndex]);
				// The panel ends 4 px above the first button row, and the flashing outline wraps
				// the button row and the arrows under it.
				hintY = GameCanvas2.fromFixed(buttons[0].y) - 4 - bodyHeight;
				g.drawRoundRect(2, (GameCanvas2.fromFixed(buttons[0].y) - 2) + 37, 476, assets.menuButtons.height + assets.menuArrows.height + 8, 10, 10);
				break;
			case 40:
				hintY = 57 - bodyHeight - 2 + 80;
				// Hint 40 is rebuilt with the name of the item just unlocked: difficulty strings
				// start at 175 and cup stage strings at 178.
				int difficultyIndex = menuId == 15 ? 175 + game.prefs.findFirstRowWithOne() : 178 + game.prefs.findLastInRow(cupIndex);
				String body = GameCanvas2.replaceTokens(GameCanvas2.strings[hintKeys[hintStep]], GameCanvas2.strings[difficultyIndex]);
				lines[0] = game.bodyFont.wrapText(body, 470);
				bodyHeight = (game.bodyFont.blockHeight(lines[0])) + 8;
				break;
			case 213:
				hintY = 189;
				g.setColor(flashColors[flashIndex]);
				g.drawRoundRect(202, 117, 86, 68, 10, 10);
				break;
		}

		// Draw the primary hint panel
		game.drawRoundedPanel(g, 1, hintY, 478, bodyHeight);
		// Anchor 17 (TOP|HCENTER) centres each line on x 240, 4 px under the panel top.
		game.bodyFont.drawChars(g, lines[0], 240, hintY + 2 + 2, 17);

		// If there are two lines, draw a second panel just above the bottom margin
		if (lines.length > 1)
		{
			bodyHeight = (game.bodyFont.blockHeight(lines[1])) + 8;
			hintY = 343 - bodyHeight;
			game.drawRoundedPanel(g, 1, hintY, 478, bodyHeight);
			game.bodyFont.drawChars(g, lines[1], 240, hintY + 2 + 2, 17);
		}
	}


	void paintTeam(Graphics g)
	{
		paintFixtures(g);
		paintTeams(g);
		if (layout != 0)
		{
			paintMenuBar(g);
		}
		if (menuId == 12)
		{
			// Top of the soft-key bar, less 4 px. The cup name and round name sit above it, and
			// the highlighted item text is bottom-anchored (33) 6 px above it.
			int softKeyTop = 360 - game.softKeys.height - 2 - 2;
			int panelHeight = textFont.fontHeight * 4;
			int panelTop = softKeyTop - panelHeight - 12;
			game.drawRoundedPanel(g, 0, panelTop, 480, panelHeight + 12);
			String cupName = GameCanvas2.strings[178 + game.prefs.findMarked(false)] + "|";
			cupName += GameCanvas2.strings[182 + game.prefs.roundCounter];
			textFont.drawString(g, cupName, 240, softKeyTop - panelHeight - 6, 17);
			String highlightText = (GameCanvas2.strings[itemIds[cursor]]);
			game.highlightFont.drawString(g, highlightText, 240, softKeyTop - 6, 33);
		}
	}


	void paintSquad(Graphics g)
	{
		if(menuId != 6)
		{
			paintRoundList(g);
		}
		// The option column shows on menu 6, or with split high scores on menu 11 and on
		// non-practice menu 13.
		if (menuId == 6 || GameCanvas2.splitHiScores && (menuId == 11 || menuId == 13 && !game.practiceMode))
		{
			paintOptions(g);
		}
		if (layout != 0)
		{
			paintMenuBar(g);
		}
	}

	void paintPrompt(Graphics g)
	{
		paintButtons(g);
		if ((menuId == 3))
		{
			paintBanner(g, textLines);
		}
	}

	void paintStatus(Graphics g)
	{
		paintText(g);
	}

	void paintTrophy(Graphics g)
	{
		paintLeague(g);
	}

	/**
	 * Fills the screen grey, tiles bgTileImage over all 480x360 pixels, then draws menuBgImage at
	 * the origin (anchor 20, TOP|LEFT).
	 */
	void paintBackground(Graphics g)
	{
		g.setColor(0x363636);
		g.fillRect(0, 0, 480, 360);
		int tileHeight = assets.bgTileImage.getHeight();
		int tileWidth = assets.bgTileImage.getWidth();
		for (int y = 0; y < 360; y += tileHeight)
		{
			for (int x = 0; x < 480; x += tileWidth)
			{
				g.drawImage(assets.bgTileImage, x, y, 20);
			}
		}
		g.drawImage(assets.menuBgImage, 0, 0, 20);
	}

	void paintRoundList(Graphics g)
	{
		// The score to highlight is the last space-separated word of textLines, so a line ending
		// in " 120" highlights 120.
		int highlightScore = -1;
		if (textLines != null)
		{
			String label = new String(textLines);
			highlightScore = Integer.parseInt(label.substring(label.lastIndexOf(' ') + 1));
		}
		boolean columnAscending = false;
		// Chooses which of two box positions to use: x 210 with scores right-aligned at 480 - 210
		// = 270, or x 93 with scores right-aligned at 147.
		if (GameCanvas2.splitHiScores)
		{
			if (game.practiceMode && menuId == 13 && bonusType == 0)
			{
				columnAscending = true;
			}
		} else
		{
			if ((menuId != 13) || (bonusType == 0))
			{
				columnAscending = true;
			}
		}
		int itemHeight = GameCanvas2.splitHiScores ? 15 : textFont.lineHeight;
		int boxHeight = (itemHeight * 4) + 6;
		top = 121;
		bottom = 360;
		// Without a menu bar the list starts 45 px lower. top is then moved down to a multiple of
		// 3, for example 166 becomes 165.
		if (layout == 0)
		{
			top += 45;
		}
		while (top % 3 != 0)
			top--;
		int startX = columnAscending ? 210 : 93;
		g.setColor(0x555555);
		g.drawRect(startX, top, 60, boxHeight - 6);
		int y = top;
		// The results screen (menu 13) lists the scores of the mode just played; other screens
		// list the cursor's mode.
		int index = menuId == 13 ? game.mode : cursor;
		if (textLines != null)
		{
			String label = new String(textLines);
			highlightScore = Integer.parseInt(label.substring(label.lastIndexOf(' ') + 1));
			textFont.drawChars(g, textLines, 240, y - (textFont.lineHeight << 1), 17);
		}
		if (GameCanvas2.splitHiScores && y - textFont.fontHeight - 2 > top)
		{
			textFont.drawString(g, GameCanvas2.strings[48], startX + 30, y - textFont.lineHeight, 17);
		}
		while (startX % 3 != 0)
			startX++;

		// A scroll bar appears only when more than maxVisible entries exist, and the clip hides
		// rows below the fitted lines.
		int maxVisible = (bottom - y) / textFont.lineHeight;
		int totalEntries = GameCanvas2.maxHiScores;
		maxScroll = totalEntries - maxVisible;
		if (maxScroll > 0)
		{
			paintScrollbar(g, y, (totalEntries - maxScroll) * textFont.lineHeight);
		}
		g.setClip(0, top, 480, maxVisible * textFont.lineHeight);
		int scoreX = columnAscending ? 480 - startX : startX + 60 - 6;
		int xPlusOffset = startX + 2;
		for (int i = 0; i < GameCanvas2.maxHiScores; i++)
		{
			// With split scores each mode has four column tables selected by columnIndex;
			// otherwise each mode has one flat table.
			int entryScore = GameCanvas2.splitHiScores ? game.prefs.scoreTable3d[index][columnIndex][i] : game.prefs.scoreTableFlat[index][i];
			TextLayout selectedFont;
			if(highlightScore == entryScore && highlightScore > 0)
			{
				selectedFont = game.highlightFont;
				// Negating the target after the first match means later rows fail the > 0 test, so
				// only one equal score is highlighted.
				highlightScore = -highlightScore;
			}
			else
			{
				selectedFont = textFont;
			}
			int lineY = y + 6;
			selectedFont.drawString(g, (i + 1) + ".", xPlusOffset, lineY, 6);
			selectedFont.drawString(g, Integer.toString(entryScore), scoreX, lineY, 10);
			y += itemHeight;
		}

		g.setClip(0, 0, 480, 360);
		// The practice bonus panel reports +2 or +1 on the stat that the mode raises, at the right
		// half of the list.
		if (game.practiceMode && menuId == 13 && bonusType > 0)
		{
			String message;
			int bonusY = top;
			if (bonusType == 2)
			{
				message = GameCanvas2.strings[60] + GameCanvas2.strings[209] + "+2 " + GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]] + "!";
			} else
			{
				message = GameCanvas2.strings[59] + GameCanvas2.strings[209] + "+1 " + GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]] + "!";
			}
			g.setColor(0x555555);
			g.fillRoundRect(240, bonusY, 256, 72, 16, 16);
			g.setColor(0);
			g.fillRoundRect(242, bonusY + 2, 256, 68, 16, 16);
			game.smallFont.drawString(g, message, 359, bonusY + 36 + 1, 3);
		}

		if (game.practiceUnlocked)
		{
			paintPopup(g, game.mode, true);
		}
	}

	void paintFixtures(Graphics g)
	{
		int lineY = 127;
		Skills opponent = game.opponentTeam;

		textFont.drawString(g, GameCanvas2.strings[97], 159, lineY, 20);
		textFont.drawString(g, GameCanvas2.strings[97 + opponent.level], 321, lineY, 24);
	}

	void paintTeams(Graphics g)
	{
		// The whole stat block is drawn 25 px lower and translated back afterwards.
		g.translate(0, 25);
		int y = 138 + (assets.statusLights[0].height >> 1);
		// Item 74 keeps every light static by resetting them on each paint.
		if (itemIds[cursor] == 74)
		{
			resetPlayers();
		}
		for (int i = 0; i < 3; i++)
		{
			game.smallFont.drawString(g, GameCanvas2.strings[75 + i], 240, y, 3);
			g.setColor(0x555555);
			assets.statusLights[i].advanceFrame(GameCanvas2.frameStart);
			// When a stored value is behind the real value and its light is idle, one point is
			// added and played once. A gain of several points is shown one light at a time, with
			// no animation starting during a hint.
			if (game.playerTeam.savedValues[i] != game.playerTeam.values[i] && assets.statusLights[i].playMode == 0 && !hintActive)
			{
				game.playerTeam.savedValues[i]++;
				resetPlayers();
				selectPlayer(i);
			} else if (menuId != 12 && cursor < Difficulty.thresholds.length && i == Difficulty.thresholds[cursor][2] && assets.statusLights[i].playMode == 0 && !hintActive)
			{
				setupSelection(i);
			}
			int visibleValue = game.playerTeam.savedValues[i];
			// The preview adds bobTick lights to the stat the cursor's item raises, once the
			// animation has caught up, and is capped at 10 cells.
			if (!hintActive && game.playerTeam.savedValues[i] == game.playerTeam.values[i] && cursor < Difficulty.thresholds.length && i == Difficulty.thresholds[cursor][2])
			{
				visibleValue += bobTick;
			}
			if (visibleValue > 10)
			{
				visibleValue = 10;
			}

			for (int j = 0; j < visibleValue; j++)
			{
				assets.statusLights[i].drawAtWithArg(g, GameCanvas2.fromFixed(cellGrid[0][i][j].x), GameCanvas2.fromFixed(cellGrid[0][i][j].y), assets.statusLights[i].frame, 20);
			}
			// Left-side cells run leftward from cell 0, so the box starts 9 light widths left of
			// cell 0 and spans 10 widths plus a 1 px margin.
			g.drawRect(GameCanvas2.fromFixed(cellGrid[0][i][0].x) - (assets.statusLights[i].width * 9) - 1, GameCanvas2.fromFixed(cellGrid[0][i][0].y) - 1, (assets.statusLights[i].width * 10) + 2, assets.statusLights[i].height + 2);
			// The opponent's stats fill the right-side cells, always drawn with the last animation
			// frame.
			for (int j = 0; j < game.prefs.nextOppStats[i]; j++)
			{
				assets.statusLights[i].drawAtWithArg(g, GameCanvas2.fromFixed(cellGrid[1][i][j].x), GameCanvas2.fromFixed(cellGrid[1][i][j].y), assets.statusLights[0].frameCount - 1, 20);
			}
			g.drawRect(GameCanvas2.fromFixed(cellGrid[1][i][0].x) - 1, GameCanvas2.fromFixed(cellGrid[1][i][0].y) - 1, (assets.statusLights[i].width * 10) + 2, assets.statusLights[i].height + 2);
			y += 18;
		}

		g.translate(0, -25);
		if (menuId == 5)
		{
			g.translate(0, 50);
			// Menu 5 shows how many picks are made against the limit for the marked cup, as
			// "pickIndex/limit".
			String appendedText = GameCanvas2.strings[45] + game.prefs.pickIndex + '/' + Difficulty.pickThresholds[game.prefs.findMarked(false)];
			game.smallFont.drawString(g, appendedText, 240, top, 17);
			g.translate(0, -50);
		}
	}

	void paintButtons(Graphics g)
	{
		boolean emphasis;
        boolean isLocked;
		g.drawImage(assets.player1Image, 480 - assets.player1Image.getWidth(), 161, 20);
		for (int i = 0; i < visibleCount; i++)
		{
            emphasis = false;
            isLocked = false;
			switch (menuId)
			{
				// On the difficulty list every row after the first unlocked one is locked, and the
				// newly unlocked row is emphasised during the hint.
				case 15:
					if (hintActive && game.prefs.stageAdvanced && i == game.prefs.findFirstRowWithOne())
					{
						emphasis = true;
					}
					if (i > game.prefs.findFirstRowWithOne())
					{
						isLocked = true;
					}
					break;
				case 16:
					if (hintActive && game.prefs.readyPerRound[cupIndex] && i == game.prefs.findLastInRow(cupIndex))
					{
						emphasis = true;
					}
					if (game.prefs.stageMatrix[cupIndex][i] == 0)
					{
						isLocked = true;
					}
					break;
			}
			// During the wait phase the emphasised row alternates between two lock images on every
			// frame.
			if (emphasis && phase == 0)
			{
				g.drawImage((game.frameCount & 1) == 0 ? assets.lockImageAlt : assets.lockableLockImage, GameCanvas2.fromFixed(buttons[i].x) - 3, GameCanvas2.fromFixed(buttons[i].y) + 3, 24);
			} else if ((i == cursor))
			{
				if (isLocked)
				{
					g.drawImage(assets.lockableLockImage, GameCanvas2.fromFixed(buttons[i].x) - 3, GameCanvas2.fromFixed(buttons[i].y) + 3, 24);
				} else
					g.drawImage(assets.selectImage, GameCanvas2.fromFixed(buttons[i].x) - 9, GameCanvas2.fromFixed(buttons[i].y) + 3, 20);
			} else if (isLocked)
			{
				g.drawImage(assets.lockImageAlt, GameCanvas2.fromFixed(buttons[i].x) - 3, GameCanvas2.fromFixed(buttons[i].y) + 3, 24);
			}
			g.setColor((i == cursor) ? 0xFFFF00 : 0x555555);
			// With layout 2, only items listed in allowedIds get a toggle icon: frame 1 when the
			// sound or vibration pref is on, else frame 0.
			if (layout == 2)
			{
				for (int j = 0; j < allowedIds.length; j++)
				{
					if (itemIds[i] == allowedIds[j])
					{
						assets.menuOption.drawAtWithArg(g, GameCanvas2.fromFixed(buttons[i].x) + 3 + 83, GameCanvas2.fromFixed(buttons[i].y), isToggleOn(itemIds[i]) ? 1 : 0, 20);
						if (menuId == 4 && game.resourcesLoaded)
						{
							// On menu 4 with resources loaded, a grey box as wide as strings[11]
							// plus 5 px is filled at the last button's position.
							int labelWidth = game.smallFont.maxLineWidth(GameCanvas2.strings[11]);
							g.setColor(0xaaaaaa);
							g.fillRect(GameCanvas2.fromFixed(buttons[itemIds.length - 1].x), GameCanvas2.fromFixed(buttons[itemIds.length - 1].y), labelWidth + 5, 12);
						}
						break;
					}
				}
			}
			TextLayout font = game.smallFont;
			if (isLocked || (emphasis && phase == 0))
			{
				font = game.altFont;
			} else if ((i == cursor))
			{
				font = game.highlightFont;
			}
			int x = GameCanvas2.fromFixed(buttons[i].x) + 3 + 1;
			int y = GameCanvas2.fromFixed(buttons[i].y) + 6;
			// Phase 1 draws the label in the normal font clipped to the first wipeOffset pixels,
			// then in the alternate font over the rest of a 98 px span, which reveals the label
			// from left to right.
			if (hintActive && emphasis && (phase == 1))
			{
				g.setClip(x, 0, wipeOffset, 360);
			}
			font.drawString(g, GameCanvas2.strings[itemIds[i]], x, y, 6);
			if (hintActive && emphasis && (phase == 1))
			{
				g.setClip((x + wipeOffset), 0, 98 - wipeOffset, 360);
				game.altFont.drawString(g, GameCanvas2.strings[itemIds[i]], x, y, 6);
			}
			g.setClip(0, 0, 480, 360);
		}
	}

	/**
	 * Draws the horizontal carousel 35 px lower than the button positions, with its label strip
	 * snapped to a multiple of 3 below the buttons.
	 */
	void paintMenuBar(Graphics g)
	{
		g.translate(0, 35);
		int y = 195 + assets.menuButtons.height + 6;
		while (y % 3 != 0)
			y++;
		g.setColor(0x555555);
		g.drawRect(29, y - 1, 422, assets.menuArrows.height + 3 - 1);
		int textY = y + ((assets.menuArrows.height - game.smallFont.fontHeight) >> 1);
		// With an odd slot count the middle slot is the centre; with an even count the centre slot
		// is the cursor itself.
		int centerIndex = ((visibleCount & 1) != 0) ? (pageSize >> 1) : cursor;
		for (int i = 0; i < visibleCount; i++)
		{
			// When items outnumber slots the strip rotates around the cursor. With 8 items, 5
			// slots and cursor 0, slot 0 shows item (8 + 0 + 0 - 2) % 8 = 6 and slot 2 shows item
			// 0.
			int index = (itemIds.length <= pageSize) ? i : ((itemIds.length + i + cursor - (visibleCount >> 1)) % itemIds.length);
            boolean picked = (menuId == 5) && game.isItemSelected(itemIds[index]);
            boolean highlighted = false;
            int yOffset = 6;
			if (i == centerIndex)
			{
                boolean locked = (menuId == 6) && !game.prefs.isSlotAvailable(cursor);
                // The centre slot draws its label in the normal font only when it is neither
                // picked nor locked, and it sits 6 px higher than the other slots.
                highlighted = !picked && !locked;
                (!highlighted ? game.altFont : game.smallFont).drawString(g, GameCanvas2.strings[itemIds[cursor]], 240, textY, 17);
				g.drawImage(assets.minigameSelectImage, GameCanvas2.fromFixed(buttons[i].x) + 1, GameCanvas2.fromFixed(buttons[i].y) + 1, 20);
				yOffset = 0;
				if (locked)
				{
					g.drawImage(assets.lockableLockImage, GameCanvas2.fromFixed(buttons[i].x), GameCanvas2.fromFixed(buttons[i].y), 20);
				}
			}
			if (highlighted)
			{
				assets.menuButtonsAlt.drawAtWithArg(g, GameCanvas2.fromFixed(buttons[i].x), GameCanvas2.fromFixed(buttons[i].y) + yOffset, toIndex(itemIds[index]), 20);
			} else
			{
				assets.menuButtons.drawAtWithArg(g, GameCanvas2.fromFixed(buttons[i].x), GameCanvas2.fromFixed(buttons[i].y) + yOffset, toIndex(itemIds[index]), 20);
			}
			if (picked)
			{
				assets.lockableCheck.drawAt(g, GameCanvas2.fromFixed(buttons[i].x), GameCanvas2.fromFixed(buttons[i].y) + yOffset, 20);
			}
		}
		if (itemIds.length > pageSize)
		{
			int blockWidth = game.softKeys.width + 2;
			while (blockWidth % 3 != 0)
				blockWidth++;
			int leftState = 0;
			int rightState = 0;
			// An arrow is drawn in its pressed state while its direction bit is set in game.flags;
			// during a hint both arrows stay idle.
			if (!hintActive)
			{
				if ((game.flags & 0x800) != 0 || (game.flags & 8) != 0)
				{
					leftState = 1;
				}
				if ((game.flags & 0x2000) != 0 || (game.flags & 0x10) != 0)
				{
					rightState = 1;
				}
			}
			assets.menuArrows.drawAtWithArgs(g, blockWidth, y, 0, leftState, 20);
			assets.menuArrows.drawAtWithArgs(g, 480 - blockWidth - assets.menuArrows.width, y, 1, rightState, 20);
		}
		if (layout != 1)
		{
			paintPopup(g, cursor, false);
		}
		g.translate(0, -35);
	}

	void paintText(Graphics g)
	{
		// The text block is drawn 52 px lower. When it scrolls, it is clipped to [top, top +
		// height] and shifted up by scrollOffset whole lines.
		g.translate(0, 52);
		if (maxScroll > 0)
		{
			g.setClip(0, top, 480, height);
			textFont.drawChars(g, textLines, 240, top - (scrollOffset * textFont.lineHeight), 17);
			g.setClip(0, 0, 480, 360);
			paintScrollbar(g, 44, height);
		} else
		{
			if (layout == 1)
			{
				textFont.drawChars(g, textLines, 240, top, 17);
			} else
			{
				// Text that fits and has no menu bar is centred vertically around y 180.
				textFont.drawChars(g, textLines, 240, 180 - (height >> 1), 17);
			}
		}
		g.translate(0, -52);
		// Adds 25 px for the bar; paintMenuBar then adds its own 35 px.
		g.translate(0, 25);
		if (layout == 1)
		{
			paintMenuBar(g);
		}
		g.translate(0, -25);
	}

	/**
	 * Draws the four column labels, strings 163 to 166, 15 px apart. The selected one uses the
	 * highlight font and, except on menu 13, gets the select arrow.
	 */
	void paintOptions(Graphics g)
	{
		int startY = 121;
		int x = 330;
		if (menuId == 6)
		{
			x = 210;
		}
		if (layout == 0)
		{
			startY += 45;
		}
		int y = startY;
		while (y % 3 != 0)
			y--;
		g.setColor(0x555555);

		for (int i = 0; i < 4; i++)
		{
			if (i == columnIndex)
			{
				g.setColor(0xFFFF00);
				g.setColor(0x555555);
			}
			if (i == columnIndex && menuId != 13)
			{
				g.drawImage(assets.selectImage, x - 9, y + 3, 20);
			}
			(i == columnIndex ? game.highlightFont : game.smallFont).drawString(g, GameCanvas2.strings[163 + i], x + 3 + 1, y + 6, 6);
			y += 15;
		}
	}

	/**
	 * Draws a 16-team knockout bracket: slots 0..7 on the left and 8..15 on the right, three
	 * columns of connector bars per side meeting at the trophy. A team is still in while
	 * teamTable[slot][1] is 1.
	 */
	void paintLeague(Graphics g)
	{
		int _rowHeight = (game.smallFont.height);
		game.smallFont.padding = 8;
		int _gap = (game.smallFont.padding + game.smallFont.charSpacing) * 3 + 4;
		// Shift binds looser than +, so this is (480 - trophy width - 2 * (3 + gap)) / 8. A 100 px
		// trophy and a 40 px gap give 294 / 8 = 36.
		int barWidth = (480 - assets.trophyImage.getWidth() - (3 + _gap << 1)) / 8;
		int centerY = bottom + top >> 1;
		int listHeight = 8 * _rowHeight;
		int startY = centerY - (listHeight >> 1);
		int y = startY;
		for (int i = 0; i < 8; i++)
		{
			g.setColor(0x333333);
			g.drawRect(3, y, _gap, _rowHeight);
			g.drawRect(477 - _gap, y, _gap, _rowHeight);
			g.setColor(0);
			g.fillRect(4, y + 1, _gap - 1, _rowHeight - 1);
			g.fillRect(477 - _gap + 1, y + 1, _gap - 1, _rowHeight - 1);
			int textY = y + (_rowHeight >> 1);
			int leftX = 3 + (_gap >> 1);

			int teamSlot = i;
			if (game.prefs.teamTable[teamSlot][1] == 1)
			{
				// The player's slot 0 blinks its name during the first round.
				boolean isHighlightedRound = (teamSlot == 0) && (game.prefs.roundCounter == 0);
				paintStripe(g, leftX, textY, game.prefs.teamTable[teamSlot][0], isHighlightedRound);
			}
			int rightX = 480 - leftX;
			teamSlot += 8;
			if (game.prefs.teamTable[teamSlot][1] == 1)
			{
				paintStripe(g, rightX, textY, game.prefs.teamTable[teamSlot][0], false);
			}
			y += _rowHeight;
		}
		g.setColor(0xB50801);
		g.drawRect(3, startY, _gap, _rowHeight);
		int currentX = 3 + _gap;
		int step = 2;
		int elementWidth = 1;
		int elementHeight = 1;
		int connectorHeight = (_rowHeight << game.prefs.roundCounter) >> 1;
		boolean animateRound = false;
		// Each paint advances the animation one pixel: first along the bar, then down the joint,
		// up to (row height << round) / 2, except in the final round.
		if(sliderX < barWidth)
		{
			sliderX++;
			animateRound = true;
		}
		else if (sliderY < connectorHeight && !game.isFinalRound())
		{
			sliderY++;
			animateRound = true;            
		}
		MovingPoint[] roundPoints = new MovingPoint[16];
		// Three columns, step 2, 1, 0. Each bar spans 2, 4 or 8 rows and 1, 2 or 4 team slots per
		// half, giving 4, 2 and 1 bars per side.
		while (step >= 0)
		{
			int blockHeight = _rowHeight << elementHeight;
			int blockY = startY + (blockHeight >> 2);
			for (int blockIndex = 0; blockIndex < 8; blockIndex += 8 >> step)
			{
				for (int side = 0; side < 2; side++)
				{
					int topColor = 0xffffff;
					int bottomColor = 0xffffff;
					// Only columns the tournament has reached are coloured; the player's own path
					// is red and other survivors are gold.
					if (game.prefs.roundCounter >= elementHeight - 1)
					{
						int slotIndex = blockIndex + side * 8;
						for (int slot = 0; slot < 2; slot++)
						{
							for (int j = slotIndex; j < slotIndex + elementWidth; j++)
							{
								if (game.prefs.teamTable[j][1] == 1)
								{
									boolean isHighlightedRound = (blockIndex == 0)
											&& (side == 0)
											&& (j == 0);

									if (slot == 0)
									{
										topColor = isHighlightedRound ? 0xB50801 : 0xFFB713;
									} else
									{
										bottomColor = 0xFFB713;
									}
									// Records where each surviving team's marker stands in the
									// current round; slot 0 is also recorded at the bracket start
									// in round 0.
									if (game.prefs.roundCounter == elementHeight)
									{
										int pointX = j < 8 ? currentX + barWidth : 480 - (currentX + barWidth);
										roundPoints[j] = new MovingPoint(pointX, (blockY + (blockHeight >> 2)));
									} else if (isHighlightedRound && game.prefs.roundCounter == 0)
									{
										roundPoints[0] = new MovingPoint(currentX, blockY);
									}
								}
							}
							slotIndex += elementWidth;
						}
					}

					boolean animate = (game.prefs.roundCounter == elementHeight - 1) && animateRound;
					if (side == 0)
					{
						paintBar(g, currentX, blockY, barWidth, blockHeight >> 1, topColor, bottomColor, animate);
					} else
					{
						paintBarMirrored(g, 480 - currentX, blockY, barWidth, blockHeight >> 1, topColor, bottomColor, animate);
					}
				}
				blockY += blockHeight;
			}
			step--;
			elementHeight++;
			elementWidth = elementWidth << 1;
			currentX += barWidth;
		}
		g.setColor(0x2F2F2F);
		g.fillRect(currentX, centerY - 1, barWidth, 1);
		g.fillRect(480 - currentX - barWidth, centerY - 1, barWidth, 1);
		g.setColor(0x202020);
		g.fillRect(currentX, centerY + 2, barWidth, 2);
		g.fillRect(480 - currentX - barWidth, centerY + 2, barWidth, 2);
		Integer nextOpponent = (Integer) game.pendingMatches.elementAt(1);
		// After the last column the final segment fills red from the left and gold from the right,
		// meeting the next opponent taken from pendingMatches element 1.
		if (game.prefs.roundCounter >= elementHeight - 1)
		{
			g.setColor(0xB50801);
			g.fillRect(currentX, centerY, sliderX, 2);
			roundPoints[0] = new MovingPoint(currentX, centerY);
			roundPoints[nextOpponent.intValue()] = new MovingPoint(480 - currentX, centerY);
			if (animateRound)
			{
				g.setColor(0xffffff);
				g.fillRect(currentX + sliderX, centerY, barWidth - sliderX, 2);
				g.setColor(0xffffff);
				g.fillRect(480 - currentX - barWidth, centerY, barWidth - sliderX, 2);
			}
			g.setColor(0xFFB713);
			g.fillRect(480 - currentX - sliderX, centerY, sliderX, 2);
		} else
		{
			g.setColor(0xffffff);
			g.fillRect(currentX, centerY, barWidth, 2);
			g.fillRect(480 - currentX - barWidth, centerY, barWidth, 2);
		}
		// While animating, a red dot moves from the player's recorded point by the slider offsets.
		if ((animateRound) && roundPoints[0] != null)
		{
			int sy = GameCanvas2.fromFixed(roundPoints[0].y) + sliderY;
			int sx = GameCanvas2.fromFixed(roundPoints[0].x) + sliderX;
			g.setColor(0xB50801);
			GameCanvas2.fillCircle(g, sx, sy, 4);
		}
		g.drawImage(assets.trophyImage, 240, centerY, 3);
		int availableWidth = 480 - ((3 + _gap + barWidth * 2) << 1);
		char[] titleWrap = game.smallFont.wrapText(GameCanvas2.strings[178 + game.prefs.findMarked(false)], availableWidth);
		// The cup title is bottom-aligned above the list, at least as low as top plus its height.
		// The round name goes below the list, but no lower than its height allows above y 343.
		int titleBottom = Math.max(top + game.smallFont.blockHeight(titleWrap), startY);
		game.smallFont.drawChars(g, (titleWrap), 240, titleBottom, 33);
		String phaseText = GameCanvas2.strings[182 + game.prefs.roundCounter];
		char[] phaseWrap = game.smallFont.wrapText(phaseText, availableWidth);
		int phaseTop = Math.min(343 - game.smallFont.blockHeight(phaseWrap), startY + listHeight);
		game.smallFont.drawChars(g, phaseWrap, 240, phaseTop, 17);
	}

	void paintStripe(Graphics g, int x, int y, int teamId, boolean blink)
	{
		// A blinking name shows only when frameStart % 1600 > 700, so it is visible for 899 ms of
		// every 1600 ms.
		if (!blink || GameCanvas2.frameStart % 1600L > 700L)
		{
			String name = (GameCanvas2.strings[129 + teamId]);
			game.smallFont.drawString(g, name, x, y, 3);
		}
	}

	/**
	 * Draws one left-side connector: a line at y and another at y + height, joined by a vertical
	 * line at the right edge, with dark shadows. midHeight = (height + 2) / 2 splits the joint
	 * into a top and a bottom half.
	 */
	void paintBar(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, boolean animateRound)
	{
		int fullHeight = height + 2;
		int midHeight = fullHeight >> 1;
		g.setColor(0x2F2F2F);
		g.fillRect(x, y - 1, width + 1, 2);
		g.fillRect(x, y + height - 1, width + 1, 2);
		g.fillRect(x + width - 2, y - 1, 3, fullHeight + 1);
		g.setColor(0x202020);
		g.fillRect(x, y + 2, width, 2);
		g.fillRect(x, y + height + 2, width, 2);
		// While animating, colour runs along both lines up to sliderX with the rest white. Once
		// sliderX reaches the width, the joint colours sliderY pixels from each end toward the
		// middle.
		if(animateRound)
		{
			g.setColor(topColor);
			g.fillRect(x, y, sliderX, 2);
			if(sliderX < width)
			{
			g.setColor(0xffffff);
			g.fillRect(x + (sliderX), y, (width - sliderX), 2);
			g.fillRect(x + width - 2, y, 2, midHeight);
			}
			else
			{
				g.fillRect(x + width - 2, y, 2, sliderY);
				g.setColor(0xffffff);
				g.fillRect(x + width - 2, y + sliderY, 2, midHeight - sliderY);
			}
			g.setColor(bottomColor);
			g.fillRect(x, y + height, sliderX, 2);
			if(sliderX < width)
			{
			g.setColor(0xffffff);
			g.fillRect(x + (sliderX), y + height, (width - sliderX), 2);
			g.fillRect(x + width - 2, y + midHeight, 2, midHeight);
			}
			else
			{
				g.setColor(0xffffff);
				g.fillRect(x + width - 2, y + (midHeight), 2, midHeight - sliderY);
				g.setColor(bottomColor);
				g.fillRect(x + width - 2, y + fullHeight - sliderY, 2, sliderY);
			}
		}
		else
		{
			g.setColor(topColor);
			g.fillRect(x, y, width, 2);
			g.fillRect(x + width - 2, y, 2, midHeight);
			g.setColor(bottomColor);
			g.fillRect(x, y + height, width, 2);
			g.fillRect(x + width - 2, y + midHeight, 2, midHeight);
		}
	}

	/**
	 * Right-side mirror of paintBar: the box ends at initialX, the joint is on its left edge, and
	 * the colour grows from the right end leftward.
	 */
	void paintBarMirrored(Graphics g, int initialX, int y, int width, int height, int topColor, int bottomColor, boolean animateRound)
	{
		int x = (initialX - width);
		int height1 = height + 2;
		int midHeight = height1 >> 1;
		g.setColor(0x2F2F2F);
		g.fillRect(x, y - 1, width, 2);
		g.fillRect(x, y + height - 1, width, 2);
		g.fillRect(x + 2, y, 1, height);
		g.setColor(0x202020);
		g.fillRect(x, y + 2, width, 2);
		g.fillRect(x, y + height1, width, 2);
		if(animateRound)
		{
			g.setColor(topColor);
			g.fillRect(x + width - sliderX, y, sliderX, 2);
			if(sliderX < width)
			{
				g.setColor(0xffffff);
				g.fillRect(x, y, (width - sliderX), 2);
				g.fillRect(x, y, 2, midHeight);
			}
			else
			{
				g.fillRect(x, y, 2, sliderY);
				g.setColor(0xffffff);
				g.fillRect(x, y + sliderY, 2, midHeight - sliderY);
			}

			g.setColor(bottomColor);
			g.fillRect(x + width - sliderX, y + height, sliderX, 2);
			if(sliderX < width)
			{
				g.setColor(0xffffff);
				g.fillRect(x, y + height, (width - sliderX), 2);
				g.fillRect(x, y + midHeight, 2, midHeight);
			}
			else
			{
				g.fillRect(x, y + (height1 - sliderY), 2, sliderY);
				g.setColor(0xffffff);
				g.fillRect(x, y + midHeight, 2, midHeight - sliderY);
			}
		}
		else
		{
			g.setColor(topColor);
			g.fillRect(x, y, width, 2);
			g.fillRect(x, y, 2, midHeight);
			g.setColor(bottomColor);
			g.fillRect(x, y + height, width, 2);
			g.fillRect(x, y + midHeight, 2, midHeight);
		}
	}

	/**
	 * The track is cut to a multiple of maxScroll + 1 and centred on the leftover. Example: 285 px
	 * with maxScroll 6 gives 40 px steps, a 280 px track starting 2 px lower, and the thumb at
	 * barY + 40 * scrollOffset. Callers only reach this with maxScroll > 0.
	 */
	void paintScrollbar(Graphics g, int contentY, int visibleHeight)
	{
		if (menuId == 7)
			visibleHeight = 200;
		int x = 470;
		int barHeight = visibleHeight;
		int itemHeight = barHeight / (maxScroll + 1);
		int remainder = barHeight - itemHeight * (maxScroll + 1);
		barHeight -= remainder;
		int barY = contentY + (remainder >> 1);
		g.setColor(0xffffff);
		g.fillRect(x, barY, 8, barHeight);
		g.setColor(0);
		g.fillRect(x + 1, barY + 1, 6, barHeight - 2);
		g.setColor(0xffffff);
		g.fillRect(x, barY + itemHeight * scrollOffset, 8, itemHeight);
	}

	/**
	 * Maps an item id to its menuButtons frame: 65..73 give 0..8, 54 and 74 give 9, 55 gives 10,
	 * and any other id gives 0.
	 */
	int toIndex(int key)
	{
		switch (key)
		{
			case 65:
				return 0;
			case 66:
				return 1;
			case 67:
				return 2;
			case 68:
				return 3;
			case 69:
				return 4;
			case 70:
				return 5;
			case 71:
				return 6;
			case 72:
				return 7;
			case 73:
				return 8;
			case 54:
			case 74:
				return 9;
			case 55:
				return 10;
		}
		return 0;
	}

	/**
	 * Ids 65..73 use description strings 16..24, 54 uses 35 and 55 uses 36; other items use their
	 * own string. The text is then laid out again so the scroll limits match.
	 */
	void loadItemText()
	{
		String title = "";
		switch (itemIds[cursor])
		{
			case 65:
				title = (GameCanvas2.strings[0x10]);
				break;
			case 66:
				title = (GameCanvas2.strings[0x11]);
				break;
			case 67:
				title = (GameCanvas2.strings[0x12]);
				break;
			case 68:
				title = (GameCanvas2.strings[0x13]);
				break;
			case 69:
				title = (GameCanvas2.strings[0x14]);
				break;
			case 70:
				title = (GameCanvas2.strings[0x15]);
				break;
			case 71:
				title = (GameCanvas2.strings[0x16]);
				break;
			case 72:
				title = (GameCanvas2.strings[0x17]);
				break;
			case 73:
				title = (GameCanvas2.strings[0x18]);
				break;
			case 54:
				title = (GameCanvas2.strings[0x23]);
				break;
			case 55:
				title = (GameCanvas2.strings[0x24]);
				break;
			default:
				title = (GameCanvas2.strings[itemIds[cursor]]);
				break;
		}
		textLines = textFont.wrapText(title, 455);
		layoutText();
	}

	/**
	 * Items 177, 46 and 48 use banner strings 37, 38 and 39; any other item gets an empty banner.
	 * paintBanner wraps and draws these lines directly.
	 */
	void loadHint()
	{
		String hint = "";
		switch (itemIds[cursor])
		{
			case 177:
				hint = (GameCanvas2.strings[0x25]);
				break;
			case 46:
				hint = (GameCanvas2.strings[0x26]);
				break;
			case 48:
				hint = (GameCanvas2.strings[0x27]);
				break;
		}
		textLines = textFont.wrapText(hint, 455);
	}

	boolean isToggleOn(short itemId)
	{
		switch (itemId)
		{
			case 9:
				return game.prefs.soundEnabled;
			case 10:
				return game.prefs.vibrationEnabled;
			default:
				return false;
		}
	}

	/**
	 * The panel sits above the player image's bottom edge at 343 and starts at x -16, so its left
	 * corners are off-screen. A 2 px grey rim surrounds the black fill.
	 */
	void paintBanner(Graphics g, char[] chars)
	{
		TextLayout smallFont = game.smallFont;
		int textHeight = (smallFont.blockHeight(chars)) + 4;
		int panelBottom = 343 - assets.player1Image.getHeight();
		g.setColor(0x555555);
		g.fillRoundRect(-16, panelBottom - textHeight - 4, 473, textHeight + 4, 16, 16);
		g.setColor(0);
		g.fillRoundRect(-16, panelBottom - textHeight - 2, 471, textHeight, 16, 16);
		smallFont.drawChars(g, chars, 227, panelBottom - (textHeight >> 1) - 2, 3);
	}

	/**
	 * Nothing is drawn during a hint. The text is the level template, an already-selected notice,
	 * a locked notice or the item's description strings[199 + index]. The panel is bottom-anchored
	 * at 343 and shifted by cursorPos.x for the slide-in.
	 */
	void paintPopup(Graphics g, int index, boolean showLevels)
	{
		if (hintActive)
		{
			return;
		}
		TextLayout smallFont = game.smallFont;
		char[] menuPopupChars;
		if (showLevels)
		{
			String text = GameCanvas2.replaceTokens(GameCanvas2.strings[41], GameCanvas2.strings[65 + index]);
			menuPopupChars = smallFont.wrapText(text, 479);
		} else if ((menuId == 5) && game.isTeamSelected(index))
		{
			String alreadySelectedText = GameCanvas2.strings[216];
			menuPopupChars = smallFont.wrapText(alreadySelectedText, 479);
		} else if ((menuId == 6) && !game.prefs.isSlotAvailable(index))
		{
			String locked = GameCanvas2.replaceTokens(GameCanvas2.strings[215], GameCanvas2.strings[65 + index]);
			menuPopupChars = smallFont.wrapText(locked, 479);
		} else
		{
			menuPopupChars = smallFont.wrapText(GameCanvas2.strings[199 + index], 479);
		}
		int panelHeight = smallFont.blockHeight(menuPopupChars) + 2;
		int panelY = 343 - panelHeight;
		g.setColor(0x555555);
		g.fillRoundRect(-16 + GameCanvas2.fromFixed(cursorPos.x), panelY, 496, panelHeight, 16, 16);
		g.setColor(0);
		g.fillRoundRect(-18 + GameCanvas2.fromFixed(cursorPos.x), panelY + 2, 496, panelHeight - 4, 16, 16);
		smallFont.drawChars(g, menuPopupChars, 239 + GameCanvas2.fromFixed(cursorPos.x), panelY + (panelHeight >> 1), 3);
	}

	public void checkCheat(int key)
	{
		// Shifts the window left by one and appends the new key. The flag is set only when all six
		// stored keys equal cheatCode in order, so the sequence can start at any time.
		for (int i = 0; i < cheatCode.length - 1; i++)
		{
			cheatInput[i] = cheatInput[i + 1];
		}
		cheatInput[cheatCode.length - 1] = key;
		boolean keyMatched = true;
		// determine if the current cheat sequence matches the secret code
		for (int i = 0; i < cheatCode.length; i++)
			if (cheatCode[i] != cheatInput[i])
				keyMatched = false;
		if (keyMatched)
		{
			System.out.println("cheat activated");
			cheatActive = true;
		}
	}
}
