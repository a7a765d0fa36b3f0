/*
 * Runs a stadium mini-game scene: it loads sprites and HUD images, paints the tiled stadium
 * backdrop, wall adverts and striped grass, draws a HUD with either a score or a row of bouncing
 * balls plus the score at the right, and keeps a list of text banners. Mode 9 is treated as field
 * mode, where banners are built from fan-sign sprites that drift with the focus point and are
 * painted with the pitch instead of over the HUD. Fixed-point helpers on GameCanvas2 convert
 * between pixels and world coordinates, and encodeAngle and reverseAngle map a screen depth to a z
 * coordinate and back. At the end of a round, showGoalMessage applies the team bonus,
 * paintScoreBanner slides in the result panel, and handleResultMenu records the score, saves
 * preferences and opens the result menu. Several methods have empty bodies and can be overridden.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class StadiumScene implements Difficulty {
    /**
     * 20 is the MIDP anchor Graphics.TOP | Graphics.LEFT, the value paintScene passes literally to
     * drawImage.
     */
    final int layerAnchor = 20;
    final int neutralState = 0;
    final int activeState = 1;
    final int maxLevel = 5;
    final int bonusStep = 3;
    final int penaltyLimit = 6;
    final int tickInterval = 1000;
    final int warmupCount = 5;
    final int timeoutMillis = 5000;
    /**
     * Whole-unit depth of screen position 0; wallLimit encodes 144, the goal-line offset used by
     * paintPitchLines and paintGoalImage, and bounds the ball in clampCamera.
     */
    public static final int homeAngle = GameCanvas2.fromFixed(encodeAngle(0));
    final int wallLimit = GameCanvas2.fromFixed(encodeAngle(144));
    GameCanvas2 game;
    /**
     * Its y is fixed-point: paintPitch and paintPitchLines start drawing at the negated
     * whole-pixel value.
     */
    MovingPoint camera;
    int state;
    int score;
    /**
     * In ball HUD mode, ballCount balls are drawn: those before bounceIndex as outlines, the one
     * at bounceIndex animating, later ones on their last frame.
     */
    int bounceIndex;
    int ballCount;
    int ballDelay;
    byte savedLeftSoftKey;
    byte savedRightSoftKey;
    /**
     * Scene clock read by the blink, flash and message timers; it starts at 0 and is compared
     * against the deadline fields below.
     */
    long currentTime;
    long elapsedTime;
    long lastEventTime;
    /**
     * Zero or less means no deadline yet; the first checkInterrupt call sets it 3500 after
     * currentTime.
     */
    long nextAdvertTime;
    boolean highlighted;
    /**
     * While flashUntil is later than currentTime, paintTimer flips flashOn every frame.
     */
    long flashUntil;
    boolean flashOn;
    boolean isHomeSide;
    boolean useBallHud;
    boolean showHeader;
    boolean wasTriggered;
    boolean restoreNeeded;
    /**
     * HUD lines and state stashed by pauseGame when the HUD was visible; restoreNeeded tells
     * resumeGame to put them back.
     */
    char[] savedText;
    int savedTextState;
    /**
     * 0, 1 or 2 team points earned this round, set by computeBonus and shown by paintScoreBanner.
     */
    int bonusLevel;
    /**
     * Left edge and growing right edge of the score banner's clip while it slides in.
     */
    int clipStart;
    int slideOffset;
    Image goalImage;
    ImageSprite stadiumSprite;
    ImageSprite wallAdvertSprite;
    ImageSprite fanSignSprite;
    Image hudImage;
    Image hudImageActive;
    Image hudBallOutline;
    ImageSprite hudBallSprite;
    ImageSprite hudBallSpriteAlt;
    int ballAnimFrame;
    String scoreText;
    int hudHeight;
    int ballOutlineWidth;
    int targetIndex;
    /**
     * updateScroll recomputes lane velocities only when scrollTarget differs from scrollCurrent,
     * then copies it across.
     */
    int scrollTarget;
    int scrollCurrent;
    Vector spriteList = new Vector();
    Point3 focusPoint;
    Point3[] lanePoints = new Point3[5];
    /**
     * TextBanner objects, oldest first; updateMessages removes inactive ones.
     */
    Vector messages = new Vector();
    TextLayout scoreFont;
    TextLayout flashFont;
    TextLayout activeFont;
    boolean introShown;
    int[] scoreLevels;
    int retryCount;

    /**
     * Inverse of encodeAngle in whole units: it scales a fixed-point depth by sinFixed(16),
     * converts to an integer and subtracts from 360, so reverseAngle(encodeAngle(a)) gives back
     * about a.
     */
    public static int reverseAngle(int angle) {
        return 360 - GameCanvas2.fromFixed(GameCanvas2.mulFixed(GameCanvas2.sinFixed(16), angle));
    }

    // Converts a screen depth into the fixed-point depth coordinate
    public static int encodeAngle(int angle) {
        // A larger screen value gives a smaller depth because 360 minus the value is divided by
        // sinFixed(16).
        return GameCanvas2.divFixed(GameCanvas2.toFixed(360 - angle), GameCanvas2.sinFixed(16));
    }

    /**
     * encodeAngle subtracts from 360 again, so this divides the angle itself by sinFixed(16).
     */
    public static int encodeInverseAngle(int angle) {
        return encodeAngle(360 - angle);
    }

    /**
     * Soft-key codes 2 and 7 are saved as defaults, lastEventTime -1 marks that no event has
     * happened, and the game's practiceUnlocked flag and banner position are cleared so nothing
     * carries over from the previous round.
     */
    StadiumScene(GameCanvas2 game, boolean isHome) {
        this.game = game;
        isHomeSide = isHome;
        currentTime = 0;
        lastEventTime = -1;
        camera = new MovingPoint(0, 0);
        savedLeftSoftKey = 2;
        savedRightSoftKey = 7;
        resetClip();
        useBallHud = false;
        showHeader = true;
        game.practiceUnlocked = false;
        wasTriggered = false;
        highlighted = false;
        game.bannerPosition = null;
    }

    void paintBackground(Graphics g) {
    }

    void onTick(int i, int j, long l) {
    }

    /**
     * By operator precedence the second branch runs when the deadline has passed and wasTriggered
     * is already set, or whenever bit 0x1000 or 0x20 is set in the input mask.
     */
    boolean checkInterrupt(int i) {
        // The first call only schedules the next check 3500 later and shows a random message, so
        // it never returns true.
        if (nextAdvertTime <= 0) {
            nextAdvertTime = currentTime + 3500L;
            showRandomMessage();
        } else if (nextAdvertTime < currentTime
                && wasTriggered || (i & 0x1020) != 0) {
            // The first qualifying call only raises the HUD slide target to 479; a later one, with
            // the target already there, sets wasTriggered and returns true.
            if (game.hud.slideTarget < 479) {
                game.hud.slideTarget = 479;
            } else {
                wasTriggered = true;
                return true;
            }
        }
        return false;
    }

    void pauseGame() {
        if (canPause()) {
            game.resumeNeeded = true;
            // The state saved here is put back by resumeGame, which then sets prevState to -1.
            game.prevState = game.state;
            if (game.prefs.soundEnabled)
                game.stop();
            // HUD text is stashed only when the HUD is visible, so resumeGame shows the HUD again
            // only in that case.
            if (game.hud.visible) {
                restoreNeeded = true;
                savedText = game.hud.lines;
                savedTextState = game.hud.state;
                game.hud.hide();
            }
            // The current screen's background is loaded before screen 8 is shown; resumeGame
            // releases it after going back.
            game.screenManager.currentScreen.loadBackground();
            game.screenManager.showScreenIndex(8);
        }
    }

    void resumeGame() {
        game.resumeNeeded = false;
        game.screenManager.goBack();
        game.state = game.prevState;
        game.prevState = -1;
        // The HUD is shown before its saved lines and state are written back, and restoreNeeded is
        // cleared so a second resume leaves the HUD alone.
        if (restoreNeeded) {
            game.hud.show();
            game.hud.lines = savedText;
            game.hud.state = savedTextState;
            restoreNeeded = false;
        }
        game.screenManager.currentScreen.releaseBackground();
    }

    void handleResultMenu() {
        game.hud.hide();
        game.stop();
        // Field mode (9) records and saves nothing; only the current screen's background is
        // loaded.
        if (game.mode != 9) {
            if (isHomeSide) {
                game.prefs.pickedSlots[game.prefs.pickIndex] = game.mode;
                game.prefs.pickIndex = game.prefs.pickIndex
                        + 1;
                // Message 81 is the default; 82 is used when insertSortedScore returns anything
                // other than -1.
                int msg = 81;
                if (game.prefs.insertSortedScore(score, game.mode, targetIndex) != -1)
                    msg = 82;
                // Reaching the mode's first threshold lets tryClaimSlot decide practiceUnlocked;
                // below it the flag keeps the false set in the constructor.
                if (score >= Difficulty.thresholds[game.mode][0]) {
                    game.practiceUnlocked = game.prefs.tryClaimSlot(game.mode);
                }
                short btns[] = new short[1];
                btns[0] = 44;
                // One-button menu whose text is the chosen message followed by the score, wrapped
                // to 455 pixels; it carries the round's bonus level.
                MenuScreen menuscreen = new MenuScreen(game, (short) 48,
                        13, btns, (byte) 1, (byte) 7, 3, 0);
                menuscreen.textLines = menuscreen.textFont
                        .wrapText((new StringBuffer())
                                .append(GameCanvas2.strings[msg]).append(score)
                                .toString(), 455);
                menuscreen.bonusType = bonusLevel;
                game.screenManager.showScreen(menuscreen, true);
                game.screenManager.currentScreen.columnIndex = targetIndex;
            } else {
                int msg = 81;
                if (game.prefs.insertSortedScore(score, game.mode, targetIndex) != -1)
                    msg = 82;
                game.screenManager.goBack();
                game.screenManager.showScreenIndex(6);
                game.screenManager.currentScreen.cursor = game.mode;
                game.screenManager.currentScreen.columnIndex = targetIndex;
                short buttons[] = new short[1];
                buttons[0] = 44;
                MenuScreen menuscreen1 = new MenuScreen(game, (short) 48,
                        13, buttons, (byte) 1, (byte) 7, 3, 0);
                menuscreen1.textLines = menuscreen1.textFont
                        .wrapText((new StringBuffer())
                                .append(GameCanvas2.strings[msg]).append(score)
                                .toString(), 455);
                menuscreen1.bonusType = 0;
                game.screenManager.showScreen(menuscreen1, true);
                game.screenManager.currentScreen.columnIndex = targetIndex;
            }
            // Preferences are saved on both sides, after the score table and picked slots have
            // changed.
            game.prefs.savePrefs();
        }
        game.screenManager.currentScreen.loadBackground();
    }

    void showRandomMessage() {
        // Math.abs turns a negative remainder positive, so s is 0 to 2 and one of strings 263 to
        // 265 is shown with its index as the type.
        int s = Math.abs(game.random.nextInt() % 3);
        game.hud.showTextWithType(GameCanvas2.strings[s + 263], s + 263);
    }

    void showGoalMessage() {
        int s = Math.abs(game.random.nextInt() % 3);
        // Strings 257 to 259 are used at or above the mode's first threshold, 260 to 262 below it;
        // the bonus is then applied and soft keys 1 and 7 set.
        if (score >= Difficulty.thresholds[game.mode][0])
            game.hud.showTextWithType(GameCanvas2.strings[s + 257], s + 257);
        else
            game.hud.showTextWithType(GameCanvas2.strings[s + 260], s + 260);
        computeBonus();
        setDisplayState((byte) 1, (byte) 7);
    }

    void computeBonus() {
        // Each thresholds row holds the first and second score thresholds and, at index 2, the
        // team value the bonus goes to.
        int type = Difficulty.thresholds[game.mode][2];
        bonusLevel = 0;
        if (isHomeSide) {
            if (score >= Difficulty.thresholds[game.mode][1])
                bonusLevel = 2;
            else if (score >= Difficulty.thresholds[game.mode][0])
                bonusLevel = 1;
            // Caps the bonus so the team value does not pass 10: a value of 9 with 2 earned gives
            // 1, a value of 10 gives 0. The away side keeps bonusLevel 0.
            bonusLevel = Math.min(bonusLevel, 10 - game.playerTeam.values[type]);
            game.playerTeam.addValue(type, bonusLevel);
        }
    }

    void resetClip() {
        // Both edges start at 1; paintScoreBanner widens the clip from there.
        slideOffset = 1;
        clipStart = 1;
    }

    void paintScoreBanner(Graphics g) {
        // Left soft key 8 is forced on every banner frame.
        game.leftSoftKey = 8;
        // The right edge grows 30 pixels per frame up to 479: from 1 it reaches 451 after 15
        // frames and is clamped to 479 on the 16th, revealing the banner left to right.
        if (slideOffset < 479) {
            slideOffset = slideOffset + 30;
            slideOffset = Math.min(slideOffset, 479);
        }
        int w = slideOffset - clipStart;
        g.setClip(clipStart, 0, w, 360);
        // The header line from string 61 is added only when showHeader is set.
        String s1 = (new StringBuffer())
                .append(GameCanvas2.strings[83]).append("|").toString();
        if (showHeader)
            s1 = (new StringBuffer()).append(s1)
                    .append(GameCanvas2.strings[61]).append("|").toString();
        String s2 = "";
        // A bonus adds a '+1' or '+2' line naming the team value from strings 78 onward.
        if (bonusLevel == 2)
            s2 = (new StringBuffer())
                    .append("|+2 ")
                    .append(GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]])
                    .append("!").toString();
        else if (bonusLevel == 1)
            s2 = (new StringBuffer())
                    .append("|+1 ")
                    .append(GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]])
                    .append("!").toString();
        char text[] = game.smallFont.wrapText((new StringBuffer())
                .append(s1).append(GameCanvas2.strings[85]).append(": ").append(score).append(s2).toString(), 470);
        // Panel height is the text block plus 4 pixels of padding above and below; the text starts
        // 4 pixels below the panel top.
        int panelH = game.smallFont.blockHeight(text) + 4 + 4;
        // Vertical centre between the HUD image and the bottom bar: with barHeight 40 and
        // hudHeight 30 it is (343 - 40 + 30) >> 1 = 166.
        int baseY = (343 - game.hud.barHeight + hudHeight) >> 1;
        game.drawRoundedPanel(g, clipStart, baseY - (panelH >> 1), w, panelH);
        game.smallFont.drawChars(g, text, 240, (baseY - (panelH >> 1)) + 2 + 2, 17);
        // Clip is reset to the full 480 by 360 screen so later painting is not cut to the banner.
        g.setClip(0, 0, 480, 360);
        // Cue 7 plays once per scene, on the first banner frame.
        if (!introShown) {
            game.playCue(7);
            introShown = true;
        }
    }

    void onMenuAction(int menuId) {
        game.endLoading();
    }

    /**
     * The goal image is only created when flag is set; paintPitchLines, paintGoalImage and
     * clampCamera read its size.
     */
    void loadAssets(boolean flag, int i) {
        if (flag)
            goalImage = GameCanvas2.createImage("goal");
        game.tickLoading();
        game.tickLoading();
        stadiumSprite = new ImageSprite("stadium", 1, 1);
        stadiumSprite.playMode = 3;
        stadiumSprite.frameDelay = 750;
        game.tickLoading();
        wallAdvertSprite = new ImageSprite("wallAdverts", 1, 1);
        game.tickLoading();
        // The fan-sign sprite exists only in field mode; showMessageAt reads its width only there.
        if (isFieldMode()) {
            fanSignSprite = new ImageSprite("fan_sign");
            fanSignSprite.frameDelay = 30;
            fanSignSprite.playMode = 3;
            fanSignSprite.repeatCount = 2;
            game.tickLoading();
        }
        loadExtra(i);
        // Runs last so focusPoint and lanePoints exist before painting, scrolling or message
        // placement reads them.
        initCameraPoints();
    }

    void loadExtra(int i) {
    }

    void loadLevelObjects() {
        // Each placement row gives t, ch, row, col, pal and bat; the image cache is indexed by
        // team, then row * 8 + col, then pal.
        int n = Difficulty.placements[game.mode].length;
        for (int i = 0; i < n; i++) {
            int t = Difficulty.placements[game.mode][i][0];
            int ch = Difficulty.placements[game.mode][i][1];
            int row = Difficulty.placements[game.mode][i][2];
            int col = Difficulty.placements[game.mode][i][3];
            int pal = Difficulty.placements[game.mode][i][4];
            int bat = Difficulty.placements[game.mode][i][5];
            // Only images not yet cached are loaded, so each missing one ticks loading progress
            // once.
            if (game.playerPalettes[t][row * 8 + col][pal] == null) {
                game.loadPlayerImage(t, ch, row, col, bat, pal);
                game.tickLoading();
            }
        }
        loadHook();
        int lvl = 0;
        // Maps the mode to a HUD player sprite: 0 and 5 to 0, 3 to 1, 4 and 6 to 2, 1, 2 and 8 to
        // 3, 7 to 4; any other mode keeps 0.
        switch (game.mode) {
            case 0:
            case 5:
                lvl = 0;
                break;

            case 1:
            case 2:
            case 8:
                lvl = 3;
                break;

            case 3:
                lvl = 1;
                break;

            case 4:
            case 6:
                lvl = 2;
                break;

            case 7:
                lvl = 4;
                break;
        }
        game.hud.loadPlayerSprite(lvl);
    }

    void loadHook() {
    }

    void initHud(boolean useBalls) {
        hudBallSprite = new ImageSprite("hudballbounce");
        // Second copy of the bouncing-ball sprite using palette 0.
        hudBallSpriteAlt = new ImageSprite("hudballbounce", game.loadPalette(0));
        hudBallOutline = GameCanvas2.createImage("hud_ball_outline");
        ballOutlineWidth = hudBallOutline.getWidth();
        game.tickLoading();
        scoreFont = game.smallFont;
        game.tickLoading();
        hudImage = GameCanvas2.createImage("hud");
        // The active image and all three fonts alias the same objects, so highlight, blink and
        // flash states draw with the same image and font.
        hudImageActive = hudImage;
        hudHeight = hudImage.getHeight();
        activeFont = scoreFont;
        flashFont = activeFont;
        useBallHud = useBalls;
    }

    void paintScene(Graphics graphics) {
        // highlighted is checked before paintHud updates it, so the red double border reflects the
        // previous frame's blink phase.
        if (highlighted) {
            graphics.drawImage(hudImageActive, 0, 0, 20);
            graphics.setColor(0xb50801);
            // Two nested rectangles make a 2-pixel border around the 480 by 343 play area.
            graphics.drawRect(0, 0, 479, 342);
            graphics.drawRect(1, 1, 477, 340);
        } else {
            graphics.drawImage(hudImage, 0, 0, 20);
        }
        paintHud(graphics);
        paintTimer(graphics);
        if (!isFieldMode())
            paintMessages(graphics);
    }

    void paintHud(Graphics g) {
        // Digit advance is the width of '0' plus 1 pixel.
        int charW = scoreFont.maxLineWidth("0") + 1;
        final int y = 10;
        if (useBallHud) {
            for (int i = 0; i < ballCount; i++) {
                // Ball centres step by the outline width from x 10: with width 20, ball 0 is at 10
                // + 0 + 1 + 10 = 21 and ball 1 at 41.
                int bx = y + ballOutlineWidth * i + 1 + (ballOutlineWidth >> 1);
                ImageSprite s = (ImageSprite) hudBallSprite.getSelf();
                if (i < bounceIndex)
                    g.drawImage(hudBallOutline, bx, y, 3);
                if (i == bounceIndex) {
                    s.drawAtWithArg(g, bx, y, ballAnimFrame, 3);
                    // The current ball advances one frame per paint and holds on its last frame
                    // until resetBallAnim sets it back to 0.
                    if (ballAnimFrame < s.frameCount - 1)
                        ballAnimFrame++;
                } else if (i > bounceIndex) {
                    s.drawAtWithArg(g, bx, y, s.frameCount - 1, 3);
                }
            }
            return;
        } else {
            // Pads a single digit with a leading zero, e.g. '7' becomes '07'; scoreText must be
            // set and hold only digits, or parseInt below throws.
            if (scoreText.length() < 2)
                scoreText = (new StringBuffer()).append("0").append(scoreText)
                        .toString();
            int i = y;
            int j = 9;
            scoreFont.drawString(g, GameCanvas2.strings[84], i, j, 6);
            i += scoreFont.maxLineWidth(GameCanvas2.strings[84]) + charW;
            char sc[] = scoreText.toCharArray();
            int f = 0;
            highlighted = false;
            // Low values blink every 250 ms
            if (Integer.parseInt(scoreText) != 0
                    && Integer.parseInt(scoreText) <= 5) {
                // The cast applies to currentTime before the remainder; f is 0 during 0-249 and
                // 500-749 of each second and 1 otherwise, while a value of 0 keeps f at 0 and
                // stays visible.
                f = (int) currentTime % 1000 / 250 % 2;
                if (f != 0)
                    highlighted = true;
            }
            for (int m = 0; m < sc.length; m++)
                if (Integer.parseInt(scoreText) <= 5) {
                    // For values of 5 or less the digits are skipped while f is 1, which is what
                    // makes them blink.
                    if (f == 0)
                        activeFont.drawChar(g, sc[m], i + (m + 1) * charW, j, 10);
                } else {
                    scoreFont.drawChar(g, sc[m], i + (m + 1) * charW, j, 10);
                }

            return;
        }
    }

    void paintTimer(Graphics g) {
        // Draws the score right-aligned so the last digit sits at x 460: score 42 with a digit
        // width of 10 places digits at 450 and 460.
        int charW = scoreFont.maxLineWidth("0");
        int i = 460;
        int j = 9;
        char timeStr[] = Integer.toString(score).toCharArray();
        int n = timeStr.length;
        for (int m = 0; m < n; m++)
            if (flashUntil > currentTime && flashOn)
                flashFont.drawChar(g, timeStr[m], (i - n * charW) + (m + 1) * charW, j, 10);
            else
                scoreFont.drawChar(g, timeStr[m], (i - n * charW) + (m + 1) * charW, j, 10);

        // flashOn flips once per paint only inside the window startFlash opens for 1000 after
        // currentTime.
        if (flashUntil > currentTime)
            flashOn = !flashOn;
    }

    void startFlash() {
        flashUntil = currentTime + 1000L;
    }

    void resetBallAnim() {
        ballAnimFrame = 0;
    }

    void paintField(Graphics g) {
        int startY = paintPitch(g);
        paintCrowdRows(g, startY);
    }

    int paintPitch(Graphics graphics) {
        // Tiles the stadium across the screen, then the wall adverts directly below it; the
        // returned y is where the grass stripes start.
        int y = -GameCanvas2.fromFixed(camera.y);
        // focusPoint.x minus camera.x is passed on as a fixed-point offset; paintTiledSprite
        // converts it to pixels.
        int x = focusPoint.x - camera.x;
        paintTiledSpriteDefault(graphics, stadiumSprite, x, y);
        y += stadiumSprite.getHeight();
        paintExtras(graphics);
        // In field mode banners are drawn here, before the wall adverts; otherwise paintScene
        // draws them over the HUD.
        if (isFieldMode())
            paintMessages(graphics);
        paintScoreboard(graphics, x, y);
        y += wallAdvertSprite.height;
        return y;
    }

    void paintExtras(Graphics graphics) {
    }

    void onEnter() {
    }

    void onExit() {
    }

    // Fills the rest of the screen with alternating grass stripes
    void paintCrowdRows(Graphics g, int y) {
        // Stripe i is layerCounts[i] bands of 4 pixels, and indexes past the table reuse its last
        // entry: with counts {1, 2} stripes are 4, 8, 8 pixels high and so on until y reaches 360.
        for (int i = 0; y < 360; i++) {
            g.setColor(((i & 1) == 0 ? 0x658f4b : 0x71954b));
            int n = GameSounds.layerCounts[Math.min(
                    GameSounds.layerCounts.length - 1, i)];
            for (int j = 0; j < n; j++) {
                g.fillRect(0, y, 480, 4);
                y += 4;
            }
        }

    }

    void paintPitchLines(Graphics g) {
        g.setColor(0xffffff);
        int y = -GameCanvas2.fromFixed(camera.y);
        // Goal line at 144 below the pitch top; a trapezoid widens from 1.5 times the goal image
        // width to an eighth more at 192, e.g. width 60 gives 90 and 101 pixels.
        int l = y + 144;
        g.drawLine(0, l, 480, l);
        int goalW = (goalImage.getWidth() * 3) >> 1;
        int goalW2 = goalW + (goalW >> 3);
        int centreBottom = y + 192;
        // Horizontally centred on 240 minus the camera's whole-pixel x.
        int cx = 240 - GameCanvas2.fromFixed(camera.x);
        int left = cx - (goalW >> 1);
        int left2 = cx - (goalW2 >> 1);
        g.drawLine(left, l, left2, centreBottom);
        g.drawLine(left2, centreBottom, left2 + goalW2, centreBottom);
        g.drawLine(left + goalW, l, left2 + goalW2, centreBottom);
        final int r = 4;
        final int yr = 2;
        encodeAngle(288);
        // Filled 8 by 4 spot at 240, then a 2-pixel line at 288 and a lower half-ellipse 104 by 20
        // drawn twice one pixel apart for thickness.
        g.fillArc(cx - r, y + 240 - yr, r + r, yr + yr, 0, 360);
        g.fillRect(0, y + 288, 480, 2);
        int aw = 52;
        int ah = 10;
        g.drawArc(cx - aw, y + 288 - ah, aw + aw, ah + ah, 180, 180);
        g.drawArc(cx - aw, (y + 288 - ah) + 1, aw + aw, ah + ah, 180, 180);
    }

    void paintGoalImage(Graphics g, int x) {
        // Anchor 33 is HCENTER | BOTTOM, so the goal stands on the goal line at x.
        g.drawImage(goalImage, x, 144 - GameCanvas2.fromFixed(camera.y), 33);
    }

    void paintTiledSprite(Graphics g, Sprite s, int px, int py, int frame,
                          int palette, int flags) {
        int w = s.width;
        // Java's % keeps the sign, so a positive remainder is shifted left by one tile to start at
        // or before 0: width 100 and offset 130 give tiles at -70, 30, 130, 230, 330 and 430.
        int start = GameCanvas2.fromFixed(px) % w;
        if (start > 0)
            start -= w;
        for (int x = start; x <= 480; x += w)
            s.drawAtWithArgs(g, x, py, frame, palette, flags);

    }

    void paintTiledSpriteDefault(Graphics g, Sprite s, int px, int py) {
        // Passes 20 as the last drawAt argument of every tile.
        paintTiledSpriteRow(g, s, px, py, 20);
    }

    void paintTiledSpriteRow(Graphics g, Sprite s, int px, int py, int frame) {
        int w = s.width;
        int start = GameCanvas2.fromFixed(px) % w;
        if (start > 0)
            start -= w;
        for (int x = start; x <= 480; x += w)
            s.drawAt(g, x, py, frame);

    }

    void initCameraPoints() {
        // Must run before resetPoints, updateScroll, paintPitch or field-mode showMessageAt, which
        // all dereference these points.
        focusPoint = new Point3(0, 0, 0);
        for (int i = lanePoints.length - 1; i >= 0; i--)
            lanePoints[i] = new Point3(0, 0, 0);

    }

    void resetPoints() {
        // Steps the focus point, every sprite position in spriteList, which must hold ImageSprite
        // objects, and each lane point once.
        focusPoint.step();
        for (int i = 0; i < spriteList.size(); i++)
            ((ImageSprite) spriteList.elementAt(i)).position.step();

        int j = lanePoints.length;
        for (int k = 0; k < j; k++)
            lanePoints[k].step();

    }

    void updateScroll() {
        if (scrollTarget != scrollCurrent) {
            scrollCurrent = scrollTarget;
            int i = lanePoints.length;
            // Lanes get staggered speeds: target 100 gives j = 75 / 5 = 15 and velocities -40,
            // -55, -70, -85 and -100 from lane 0 to 4, so the last lane moves at the full target.
            int j = (scrollTarget * 3 >> 2) / i;
            for (int k = 0; k < i; k++) {
                int offset = scrollTarget - ((i - k - 1) * j);
                lanePoints[k].setVelocity(-offset, 0, 0);
            }
            // The focus point follows lane 0, the slowest, and field-mode banners then take the
            // focus point's x velocity.
            focusPoint.setVelocity(GameCanvas2.fromFixed(lanePoints[0].velX), 0, 0);
            if (isFieldMode() && !messages.isEmpty()) {
                int size = messages.size();
                for (int l = 0; l < size; l++) {
                    TextBanner tb = (TextBanner) messages.elementAt(l);
                    tb.cursor.setVelocity(GameCanvas2.fromFixed(focusPoint.velX), 0, 0);
                }

            }
        }
    }


    void setDisplayState(byte left, byte right) {
        game.leftSoftKey = left;
        // Saved copies keep the last soft keys set through this method.
        savedLeftSoftKey = left;
        game.rightSoftKey = right;
        savedRightSoftKey = right;
    }

    boolean canPause() {
        return true;
    }

    void showMessage(String text, long time) {
        showMessageAt(text, time, 240);
    }

    void showMessageAt(String text, long time, int x) {
        if (isFieldMode()) {
            if (!messages.isEmpty()) {
                TextBanner m = (TextBanner) messages.firstElement();
                // A new field-mode message is dropped while the first banner is still moving and
                // its right end, x plus totalWidth, is past screen centre.
                if (m.cursor.isMoving()) {
                    int mx = GameCanvas2.fromFixed(m.cursor.x);
                    if (mx + m.totalWidth > 240)
                        return;
                }
            }
            final int charW = fanSignSprite.width;
            int len = text.length();
            ImageSprite chars[] = new ImageSprite[len];
            for (int i = 0; i < len; i++) {
                chars[i] = (ImageSprite) fanSignSprite.getSelf();
                // Each character gets its own fan-sign copy, started 30 later than the one before:
                // four characters start at time, +30, +60 and +90.
                chars[i].lastTime = time + i * 30;
            }

            TextBanner m = new TextBanner(this, game, text, chars);
            int y = 0;
            // Banners sit at the bottom of the stadium strip, the same y as the wall adverts.
            y += stadiumSprite.getHeight();
            // While the focus point moves, the banner starts at x and drifts with it; otherwise it
            // is centred on x, e.g. 6 characters 16 wide at 240 start at 192.
            if (focusPoint.isMoving()) {
                m.cursor = new Point3(x, y, 0);
                m.cursor.setVelocity(GameCanvas2.fromFixed(focusPoint.velX), 0, 0);
            } else {
                m.cursor = new Point3(x - ((len * charW) >> 1), y, 0);
            }
            messages.addElement(m);
        } else {
            // Outside field mode the banner has no sprites.
            TextBanner m = new TextBanner(this, game, text, null);
            messages.addElement(m);
        }
    }

    void dismissMessage() {
        if (!messages.isEmpty()) {
            TextBanner m = (TextBanner) messages.firstElement();
            // Only flags the oldest banner; updateMessages removes it once it reports inactive.
            m.done = true;
        }
    }

    void updateMessages(long currentTime) {
        if (!messages.isEmpty()) {
            int size = messages.size();
            // Walks backwards so removeElementAt does not shift banners not yet updated; the
            // parameter shadows the field currentTime.
            for (int l = size - 1; l >= 0; l--) {
                TextBanner tb = (TextBanner) messages.elementAt(l);
                tb.update(currentTime);
                if (!tb.active)
                    messages.removeElementAt(l);
            }

        }
    }

    void paintMessages(Graphics g) {
        if (!messages.isEmpty()) {
            int size = messages.size();
            for (int l = 0; l < size; l++) {
                TextBanner tb = (TextBanner) messages.elementAt(l);
                tb.draw(g);
            }

        }
    }

    boolean isFieldMode() {
        // Mode 9 is the only field mode; it changes asset loading, message style and banner
        // layering, and skips score recording.
        return game.mode == 9;
    }

    void onReady() {
    }

    void paintScoreboard(Graphics g, int px, int py) {
        // Uses the advert sprite's own row and flags as palette and flags, at frame 0.
        paintTiledSprite(g, wallAdvertSprite, px, py, 0, wallAdvertSprite.row, wallAdvertSprite.flags);
    }

    void clampCamera(final Ball ball) {
        int bx = GameCanvas2.fromFixed(ball.body.x);
        int by = GameCanvas2.fromFixed(ball.body.y);
        int bz = GameCanvas2.fromFixed(ball.body.z);
        int w = goalImage.getWidth();
        int h = goalImage.getHeight();
        // Subtraction binds before the shift, so this centres the goal: width 200 gives 140.
        int leftEdge = 480 - w >> 1;
        // Only a ball past the wall depth is constrained, and every rule that applies damps it
        // again.
        if (bz + ball.halfWidth > wallLimit) {
            ball.body.damp();
            // Above the goal height the ball bounces on y and is capped at h.
            if (by > h) {
                ball.body.damp();
                ball.reverse(1, Ball.GRAVITY_DIV);
                ball.body.y = Math.min(GameCanvas2.toFixed(h), ball.body.y);
            }
            // More than 20 units beyond the wall, z motion stops and z is capped.
            if (bz > wallLimit + 20) {
                ball.body.damp();
                ball.body.velZ = 0;
                ball.body.z = Math.min(GameCanvas2.toFixed(wallLimit + 20), ball.body.z);
            }
            // Outside the goal opening, inset by 4 pixels, x bounces and is clamped: width 200
            // keeps ball edges between 144 and 336.
            if (bx - ball.halfWidth < leftEdge + 4
                    || bx + ball.halfWidth > leftEdge + w - 4) {
                ball.body.damp();
                ball.reverse(0, Ball.GRAVITY_DIV);
                ball.body.x = GameCanvas2.clamp(ball.body.x, GameCanvas2.toFixed(leftEdge + 4 + ball.halfWidth), GameCanvas2.toFixed(leftEdge + w - 4 - ball.halfWidth));
            }
        }
    }

    public void setupPlayer(final Ball ball, final Enemy enemy, int endX, int endZ, int enemyState, int nextState, int dir, int nextDir, int lift, int startHeight, int speed, boolean fast) {
        ball.stop();
        enemy.release(ball);
        // Enemy z is turned back into a screen value and re-encoded, which rounds the ball's depth
        // to whole units.
        int adjustedZ = reverseAngle(enemy.body.z);
        int rawX = GameCanvas2.fromFixed(enemy.body.x);
        // startHeight 1, 2 and 3 give heights 50, 38 and 0; other values leave the ball's y and z
        // as they were.
        switch (startHeight) {
            case 1:
                ball.body.z = encodeAngle(adjustedZ);
                ball.body.y = GameCanvas2.toFixed(50);
                break;
            case 2:
                ball.body.z = encodeAngle(adjustedZ);
                ball.body.y = GameCanvas2.toFixed(38);
                break;
            case 3:
                ball.body.z = encodeAngle(adjustedZ);
                ball.body.y = 0;
                break;
        }
        ball.body.x = GameCanvas2.toFixed(rawX);
        enemy.setDirection(dir);
        enemy.setState(enemyState);
        enemy.setPending(nextState, nextDir);
        enemy.sprite.playMode = 1;
        // Target z is encoded from endZ and kept in whole units, while x is endX as given.
        Point3 target = new Point3(endX, 0, GameCanvas2.fromFixed(encodeAngle(endZ)));
        // Fast shots move straight at speed with an upward y velocity of lift * 10; others let
        // aimAt use lift.
        if (fast) {
            ball.body.moveTowards(target, speed);
            ball.body.velY = GameCanvas2.toFixed(lift * 10);
        } else {
            ball.aimAt(target, lift);
        }
        ball.target = target;
    }

    void paintResultBanner(Graphics g) {
        // Shown only on the home side until checkInterrupt sets wasTriggered.
        if (!wasTriggered && isHomeSide) {
            TextLayout f = game.smallFont;
            int maxW = 480 - 12;
            char[] line1 = f.wrapText(GameCanvas2.strings[188 + game.mode], maxW);
            int panelH = f.blockHeight(line1) + 12;
            // String 198 has two tokens, each replaced by the name of the team value this mode's
            // bonus goes to.
            char[] line2 = f.wrapText(GameCanvas2.replaceTokens(GameCanvas2.replaceTokens(GameCanvas2.strings[198], GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]]), GameCanvas2.strings[78 + Difficulty.thresholds[game.mode][2]]), maxW);
            panelH += f.blockHeight(line2);
            int baseY = (343 - game.hud.barHeight + hudHeight) >> 1;
            // The panel is full width minus 2, centred on the same baseY as the score banner;
            // line1 hangs 6 below its top (anchor 17) and line2 rests 6 above its bottom (anchor
            // 33).
            game.drawRoundedPanel(g, 1, baseY - (panelH >> 1), 480 - 2, panelH);
            f.drawChars(g, line1, 240, (baseY - (panelH >> 1)) + 6, 17);
            f.drawChars(g, line2, 240, (baseY + (panelH >> 1)) - 6, 33);
        }
    }
}
