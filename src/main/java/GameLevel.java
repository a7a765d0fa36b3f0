/*
 * Runs one timed aiming round in a stadium scene. The player walks a marker over a field and
 * confirms over a randomly placed ring. A shot is then launched whose outcome depends on how much
 * the marker's footprint overlaps the ring. onMenuAction builds the level in loading steps, and
 * paintBackground draws it. onTick runs a state machine: 0 waits for a key, -10 shows two text
 * pages, 1 is play, 2 is results. During play updateGame drives the keys, a shrinking-ring timer,
 * the launch and the scoring. restartRound resets per-shot state while score, streak and time
 * carry over.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GameLevel extends StadiumScene implements Difficulty {

    final int stageNone = 0;
    final int stageOne = 1;
    final int stageTwo = 2;
    final int stageThree = 3;

    final int scoreHigh = 75;
    final int scoreMid = 50;
    final int scoreLow = 50;
    final int scoreMin = 25;

    final int kindNone = 0;
    final int kindOne = 1;
    final int kindTwo = 2;


    final int typeZero = 0;
    final int typeOne = 1;
    final int typeTwo = 2;
    final int typeThree = 3;

    final int phaseOne = 1;
    final int phaseTwo = 2;
    final int phaseThree = 3;
    final int phaseFour = 4;

    final int tickMs = 1000;
    /**
     * Length of play in milliseconds; checkGameEnd compares elapsedTime with it and updateGame
     * shows the remaining whole seconds from it.
     */
    final int gameDurationMs = 60000;
    final int secondMs = 1000;
    final int stepSize = 1;
    final int maxStreak = 5;
    final int ringAngle = 297;
    final int rightAngle = 90;


    Enemy ballSprite;
    Enemy endSprite;
    Enemy targetSprite;
    Ball launcher;

    Rect playField;
    Rect gapLeft;
    Rect gapRight;
    Rect finishRect;
    Hitbox targetBox;
    Rect playerBox;
    Rect shadowBox;
    Rect exitBox;

    int difficulty;
    /**
     * 0 while the player can move and aim, 1 after a confirmed hit while the launcher is on its
     * way, 2 once the shot has been released; restartRound puts it back to 0.
     */
    int interactPhase;
    /**
     * Written by checkOverlap when the confirm key finds a hit and read later by judgeAim at
     * release; it keeps its last value between shots.
     */
    int hitPercent = 0;
    int perfectPercent;
    int goodPercent;
    int okPercent;
    /**
     * 3, 2 or 1 for perfectPercent, goodPercent or okPercent and above, 4 below okPercent, 0
     * before any judgement this round; restartRound copies it to lastHitRating.
     */
    int hitRating;
    int lastHitRating;
    int bonusStep2;
    /**
     * Horizontal scroll distance: the camera pans to it before play, the timers wait until scrollX
     * reaches it, and several layout x positions are shifted by it.
     */
    int playerOffset = 80;
    int scrollX = 0;
    long waitStart;

    boolean gameOverPending;
    boolean waitingFlag;
    boolean launched = false;
    boolean aimLeft;
    boolean holdFlag = false;
    boolean turnedAway = false;
    boolean hidden = false;

    /**
     * -1 idle, otherwise 2 up, 6 down, 4 left or 0 right as handled in moveAim; it persists across
     * ticks until the confirm key sets it back to -1.
     */
    int moveDirection = -1;
    int moveStep;
    int chargeMax;
    /**
     * Timer step from 0 to 6 that picks the glow colour and ring size; reaching 6 restarts the
     * round.
     */
    int slotIndex;

    /**
     * Candidate ring positions relative to playField's origin. randomizeTarget draws an x from
     * here and a y from yOffsets with separate random indexes, so entries at the same position are
     * not used as pairs.
     */
    int[] xOffsets = {2, 8, 14, 20,
            32, 95, 95, 98, 98, 100,
            198, 196, 193, 193,
            270, 291, 294, 294, 297,
            124, 38, 112, 17,
            222, 231, 297, 20,
            237, 267, 190
    };

    int[] yOffsets = {32,
            51, 38, 60, 79,
            32, 52, 37, 56, 80,
            32, 49, 42, 62,
            32, 50, 40, 59, 81,
            80, 78, 77,
            48, 59, 68, 49,
            73, 68, 46, 63
    };

    boolean pendingBonus = false;
    boolean enabled = true;
    int comboCount;
    int counter;
    int streak;
    int tickCounter;
    int threshold = 1;
    int anchorX;
    int cycleCount;
    boolean finished;
    Random random;

    /**
     * Indexed by slotIndex, whose drawn values are 0 to 5 because step 6 restarts the round first;
     * borderColors is used the same way for the outline.
     */
    int[] glowColors = {0x68fe00, 0xa7fe00,
            0xecfe00, 0xfed000,
            0xfe8700, 0xfe3600};

    int[] borderColors = {0x68ff00, 0xa8ff00,
            0xedff00, 0xffd000,
            0xff8700, 0xff3700};

    int startOffset;
    int groundY;
    long idleTimeout;
    long lastShotTime;
    long lastReleaseTime;
    long hitGraceMs;

    GameLevel(GameCanvas2 canvas, boolean status) {
        super(canvas, status);
    }

    void initLevel() {
        finished = false;

        hitRating = 0;
        comboCount = 0;
        tickCounter = 0;
        slotIndex = 0;
        interactPhase = 0;
        aimLeft = false;
        holdFlag = false;
        turnedAway = false;
        hidden = false;
        pendingBonus = false;
        threshold = GameCanvas2.divFixed(chargeMax, 6);

        state = 0;
        cycleCount = 0;
        score = 0;

        streak = 0;

        counter = 0;
        launched = false;
        scoreText = "60";

        // The ring is 72 by 14 and its x,y act as its centre: drawTarget draws it at x - 36, y -
        // 7, and checkHitTarget shifts it by half its size.
        targetBox = new Hitbox();
        targetBox.setShapeSized(0, 0, 72, 14, true);

        playerBox = new Rect();
        playerBox.setBounds(240 + playerOffset, 180, 24, 48);

        shadowBox = new Rect();
        // A 72 by 14 footprint centred under the bottom edge of playerBox; syncSprites keeps it
        // there after each move.
        shadowBox.setBounds(playerBox.x - 36, (playerBox.y + playerBox.height) - 7, 72, 14);

        playField = new Rect();
        playField.setBounds(38 + playerOffset, 216, 297, 90);

        exitBox = new Rect();
        exitBox.setBounds(240, wallLimit - 48, 23, 48);

        gapLeft = new Rect();

        int goalOffset = 15;
        // Centres the goal image on the 480-wide screen. gapLeft spans the goal minus 15% of its
        // width at each side: a 200-wide image gives goalX 140, gapLeft.x 170 and width 140.
        int goalX = (480 - goalImage.getWidth()) >> 1;

        gapLeft.x = goalX + (goalImage.getWidth() * goalOffset / 100);
        gapLeft.width = (goalImage.getWidth() - (goalImage.getWidth() * (goalOffset << 1) / 100));
        anchorX = gapLeft.x;
        gapLeft.height = 4;
        gapLeft.y = 144 - (goalImage.getHeight() * goalOffset / 100);

        gapRight = new Rect();
        // gapRight starts 15% of the goal width past the goal's right edge and is half the goal
        // wide; a 200-wide image gives x 370 and width 100.
        gapRight.x = goalX + (goalImage.getWidth()) + (goalImage.getWidth() * goalOffset / 100);
        gapRight.y = gapLeft.y;
        gapRight.width = goalImage.getWidth() >> 1;
        gapRight.height = gapLeft.height;

        finishRect = new Rect();
        finishRect.x = playerOffset + 470;
        finishRect.width = 23;
        finishRect.height = 48;
        finishRect.y = 144 - finishRect.height;

        moveStep = 4;
        // Higher percentages make each rating harder, and case 3 also moves the marker 6 pixels
        // per tick instead of 4. Any other targetIndex leaves these fields unchanged.
        difficulty = targetIndex;

        switch (difficulty) {

            case 0:
                chargeMax = 5;
                perfectPercent = 75;
                goodPercent = 50;
                okPercent = 25;
                break;
            case 1:
                chargeMax = 4;
                perfectPercent = 85;
                goodPercent = 60;
                okPercent = 35;
                break;
            case 2:
                chargeMax = 3;
                perfectPercent = 85;
                goodPercent = 60;
                okPercent = 35;
                break;
            case 3:
                chargeMax = 3;
                perfectPercent = 90;
                goodPercent = 70;
                okPercent = 50;
                moveStep = 6;
                break;
        }

        // Recomputed because chargeMax has only just been chosen by the switch; the earlier
        // assignment used its previous value.
        threshold = GameCanvas2.divFixed(chargeMax, 6);

        random = new Random();
        randomizeTarget();

        // A well-judged shot waits this long after release before updateGame pans back and starts
        // the next round.
        idleTimeout = 2000L;

        lastReleaseTime = 0L;
        hitGraceMs = 400L;
        bonusStep2 = 50;
    }

    /**
     * Each action is one loading step. In step 2 the order matters: initLevel creates the
     * rectangles that buildSprites and syncSprites read, and restartRound needs the launcher that
     * buildSprites creates.
     */
    void onMenuAction(int action) {
        switch (action) {
            case 0:
                loadAssets(true, 0x10);
                initHud(false);
                game.tickLoading();
                game.tickLoading();
                break;
            case 1:
                game.tickLoading();
                break;
            case 2:
                initLevel();
                loadLevelObjects();
                buildSprites();
                syncSprites();
                game.tickLoading();
                restartRound();
                game.tickLoading();
                // finished is set when both findMarked calls return 0 or the scene is not the home
                // side; onTick then shows the two text pages of state -10 before play.
                if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHomeSide) {
                    finished = true;
                    break;
                }
                break;
            case 3:
                game.endLoading();
                break;
        }
    }

    void buildSprites() {
        // The marker sprite starts at the player's horizontal centre minus playerOffset, with a
        // depth taken from the player's foot line; syncSprites later overwrites it from playerBox.
        ballSprite = new Enemy(game, new Point3(playerBox.x - playerOffset + (playerBox.width >> 1), 0, GameCanvas2.fromFixed(StadiumScene.encodeAngle(playerBox.y + playerBox.height))), true, 1, 0, 2, 0);
        endSprite = new Enemy(game, new Point3(finishRect.x, 0, GameCanvas2.fromFixed(StadiumScene.encodeAngle(finishRect.y + finishRect.height))), true, 0, 0, 5, 0);

        launcher = new Ball(game, 0, 0, 0);
        placeLauncher();

        Point3 catchPoint = new Point3(exitBox.x, 0, (exitBox.y + exitBox.height));
        // targetSprite keeps its start point in target so that resetTarget can put it back after
        // each shot.
        targetSprite = new Enemy(game, catchPoint, true, 0, 0, 6, 0x02);
        targetSprite.target = catchPoint.copy();

        startOffset = GameCanvas2.fromFixed(ballSprite.body.x) - playerOffset;

        groundY = 144;
    }

    void placeLauncher() {
        // Puts the launcher at the foot of finishRect and stops it; used at build time and by
        // every restartRound.
        launcher.body.x = finishRect.x;
        launcher.body.y = 0;
        launcher.body.z = GameCanvas2.fromFixed(finishRect.y + finishRect.height);
        launcher.stop();
    }

    /**
     * Resets per-shot state only; score, streak, elapsed time and the player's position carry
     * over. The rating is saved first because scoreHit's streak bonus depends on the previous
     * shot.
     */
    public void restartRound() {
        lastHitRating = hitRating;
        hitRating = 0;

        comboCount = 0;
        tickCounter = 0;
        slotIndex = 0;
        interactPhase = 0;
        aimLeft = false;
        holdFlag = false;
        turnedAway = false;
        hidden = false;
        pendingBonus = false;
        threshold = GameCanvas2.divFixed(chargeMax, 6);

        gameOverPending = false;

        placeLauncher();

        randomizeTarget();
    }

    public void randomizeTarget() {
        Random randomGenerator = new Random();

        // The remainder of nextInt lies strictly between -length and length, so its absolute value
        // is always a valid index; for example -47 % 30 is -17, giving index 17.
        int xIndex = Math.abs((randomGenerator.nextInt() % xOffsets.length));
        targetBox.x = xOffsets[xIndex] + playField.x;
        int yIndex = Math.abs(randomGenerator.nextInt() % yOffsets.length);
        targetBox.y = yOffsets[yIndex] + playField.y;
        randomGenerator = null;
    }

    void paintBackground(Graphics graphics) {
        paintField(graphics);

        if (state > 0) {
            paintScene(graphics);
        }

        // The goal image and later sprites are drawn shifted by scrollX, so they move with the
        // camera pan.
        paintGoalImage(graphics, 240 - scrollX);
        drawGround(graphics, true);

        drawTarget(graphics);

        endSprite.draw(graphics, camera);
        launcher.draw(graphics, camera);
        targetSprite.draw(graphics, camera);

        drawPlayerAim(graphics);

        // Overlays are drawn last so they sit above the field. State 0 returns after its banner,
        // -10 shows a text page only after the pan ends, and 2 hides the header when the score is
        // below the mode's threshold.
        switch (state) {
            case -10:
                if (scrollX >= playerOffset) {
                    drawFinishMessage(graphics, cycleCount);
                }
                break;

            case 0:
                paintResultBanner(graphics);
                return;

            case 2:
                if (score < thresholds[game.mode][1]) {
                    showHeader = false;
                }
                paintScoreBanner(graphics);
                break;
        }
    }

    void drawGround(Graphics g, boolean flag) {
        g.setColor(0xffffff);
        // All y positions are offset by the camera's vertical position; 144 is the same ground
        // height used for gapLeft, finishRect and groundY.
        int originY = -GameCanvas2.fromFixed(camera.y);
        int lineY = originY + 144;
        if (flag) {
            g.drawLine(0, lineY, finishRect.x - scrollX, lineY);
        } else {
            g.drawLine(0, lineY, 480, lineY);
        }

        // The goal box is a trapezoid running from y 144 to 192. Its top is 1.5 times the goal
        // image width and its bottom an eighth wider, so a 200-wide image gives 300 and 337.
        int boxTopWidth = goalImage.getWidth() * 3 >> 1;

        int boxBottomWidth = boxTopWidth + (boxTopWidth >> 3);
        int boxBottomY = originY + 192;
        int centerX = 240 - GameCanvas2.fromFixed(camera.x);
        int boxTopX = centerX - (boxTopWidth >> 1);
        int boxBottomX = centerX - (boxBottomWidth >> 1);
        g.drawLine(boxTopX, lineY, boxBottomX, boxBottomY);
        g.drawLine(boxBottomX, boxBottomY, boxBottomX + boxBottomWidth, boxBottomY);
        g.drawLine(boxTopX + boxTopWidth, lineY, boxBottomX + boxBottomWidth, boxBottomY);

        if (flag) {
            // With flag set, the ground line stops at the finish spot, and from there a slant as
            // wide as the box's right edge runs down, with a small arc at its top.
            int boxRightX = boxTopX + boxTopWidth;
            int finishX = finishRect.x - scrollX;
            int finishLineY = 144;
            int slantWidth = boxBottomX + boxBottomWidth - boxRightX;
            int finishBottomX = (finishX + slantWidth);

            g.setColor(0xffffff);
            g.drawLine(boxRightX, finishLineY, finishX, finishLineY);
            g.drawLine(finishX, finishLineY, finishBottomX, boxBottomY);
            g.drawArc(finishX - 10, 139, 20, 10, 180, 100);
        }

        int spotRadiusX = 4;
        int spotRadiusY = 2;
        int k4 = StadiumScene.encodeAngle(288);



        g.fillArc(centerX - spotRadiusX, originY + 240 - spotRadiusY, spotRadiusX * 2, spotRadiusY << 1, 0, 360);
        g.fillRect(0, originY + 288, 480, 2);

        int arcRadiusX = 52;

        int arcRadiusY = 10;
        g.drawArc(centerX - arcRadiusX, originY + 288 - arcRadiusY, arcRadiusX << 1, arcRadiusY << 1, 180, 180);
        g.drawArc(centerX - arcRadiusX, (originY + 288 - arcRadiusY) + 1, arcRadiusX << 1, arcRadiusY << 1, 180, 180);
    }

    void drawFinishMessage(Graphics g, int page) {
        TextLayout font = game.smallFont;
        // page is cycleCount, 0 or 1, selecting one of two consecutive strings. The height is
        // padded by half and the panel sits above y 350, so a 20-pixel block gives a 30-pixel
        // panel starting at y 305.
        char text[] = font.wrapText(GameCanvas2.strings[223 + page], 468);
        int textHeight = font.blockHeight(text);
        int bottomY = 350;
        textHeight += textHeight >> 1;

        game.drawRoundedPanel(g, 1, bottomY - (textHeight + (textHeight >> 1)), 480, textHeight);
        font.drawChars(g, text, (480 >> 1) + 1, bottomY - textHeight, 3);

    }

    public void drawTarget(Graphics g) {
        int x = targetBox.x - scrollX;
        int y = targetBox.y;

        // Skipped once a hit is confirmed. The glow width is 72 + 18 × (6 − slotIndex), from 180
        // at slot 0 down to 90 at slot 5. Its height comes from that width and the ring's 72:14
        // ratio through GameCanvas2's helpers.
        if (!hidden) {
            // the glow ring shrinks as the slot index grows
            int glowWidth = (72 + (18 * ((phaseFour + kindTwo) - slotIndex)));
            int aspect = (GameCanvas2.divFixed(72, 14));
            int fixedHeight = GameCanvas2.toFixed(glowWidth);
            fixedHeight = GameCanvas2.divFixed(fixedHeight, aspect);
            int glowHeight = GameCanvas2.fromFixed(fixedHeight);
            g.setColor(glowColors[slotIndex]);
            g.fillArc(x - (glowWidth >> 1), y - (glowHeight >> 1), glowWidth, glowHeight, 0, 360);
            g.setColor(borderColors[slotIndex]);
            g.drawArc(x - (glowWidth >> 1), y - (glowHeight >> 1), glowWidth, glowHeight, 0, 360);

        }

        g.setColor(0xffffff);
        g.drawArc(x - 36, y - 7, 72, 14, 0, 360);

    }

    public void drawPlayerAim(Graphics g) {
        int i = 0;
        int j = 0;

        // The green footprint ring is drawn only during play.
        if (state == 1) {
            int l = playerBox.x - scrollX;
            int j1 = playerBox.y + playerBox.height;
            g.setColor(0xff00);
            g.drawArc(l - 36, j1 - 7, 72, 14, 0, 360);
        }

        ballSprite.draw(g, camera);
    }

    void onTick(int key, int keyState, long time) {
        // 0x20000 suspends the screen in every state except results, where the same key goes to
        // the result menu instead.
        if (key == 131072 && state != 2) {
            game.suspendScreen();
            return;
        }

        // shortcut straight to the result screen with a winning score
        if (key == 1048576 && MenuScreen.cheatActive && state < 2) {
            score = 1000;
            showGoalMessage();
            state = 2;

            return;
        }


        // currentTime advances by the gap between calls, skipping the first call. elapsedTime,
        // which drives the sixty-second limit, only grows while state is positive and the camera
        // has reached playerOffset.
        if (lastEventTime > 0L) {
            currentTime += time - lastEventTime;
            if (state > 0 && scrollX >= playerOffset) {
                elapsedTime += time - lastEventTime;
            }
        }
        lastEventTime = time;
        updateMessages(currentTime);

        if (state != 0 && state != -10 && state != 2) {
            onExit();
            onReady();
        }

        switch (state) {

            case 0:
                if (checkInterrupt(key)) {
                    // The camera pans to playerOffset over one second; states 1 and -10 both call
                    // camera.update, so scrollX follows the pan.
                    camera.startTimed(playerOffset, 0, 1000L, currentTime);
                    game.hud.hide();
                    if (finished) {
                        state = -10;
                    } else {
                        state = 1;
                    }
                }
                break;

            case 1:
                checkGameEnd();
                camera.update(currentTime);
                scrollX = GameCanvas2.fromFixed(camera.x);
                updateGame(key);
                break;

            case 2://result screen
                // 4128 is 0x1020, the same confirm mask that handleDirectionKeys uses.
                if ((key & 4128) != 0 || (key & 0x20000) != 0) {
                    handleResultMenu();
                }
                break;
            case -10:
                camera.update(currentTime);
                scrollX = GameCanvas2.fromFixed(camera.x);
                // Confirm presses count only after the pan has ended, and the second one starts
                // play.
                if (scrollX >= playerOffset) {
                    if ((key & 4128) != 0) {
                        cycleCount++;
                        if (cycleCount >= 2) {
                            cycleCount = 0;
                            state = 1;
                        }
                    }
                }
                break;
        }
    }

    boolean checkGameEnd() {
        boolean result = false;

        // When time is up the round ends at once, unless gameOverPending is set (from a confirmed
        // hit until restartRound); then this tick does nothing. Before that, on the home side
        // only, reaching the mode's score threshold ends the round, 1000 ms of play time later if
        // a shot is pending.
        if (elapsedTime > gameDurationMs) {

            if (!gameOverPending) {
                state = 2;
                showGoalMessage();
                result = true;
                System.out.println("Game End without wait");
            }
        } else if (isHomeSide) {

            if (score >= thresholds[game.mode][1]) {

                if (gameOverPending) {
                    if (!waitingFlag) {
                        // Recorded once, guarded by waitingFlag, so the one-second wait counts
                        // from the first tick the threshold was met.
                        waitStart = Math.abs(elapsedTime);
                        waitingFlag = true;
                    }
                    if (elapsedTime > waitStart + 1000L) {
                        state = 2;
                        showGoalMessage();
                        result = true;
                        System.out.println("With Wait Game End");
                    }
                } else {
                    System.out.println("Game End without waiting and mDelayedGameOver=" + gameOverPending);
                    state = 2;
                    showGoalMessage();
                    result = true;
                }
            }

        }

        return result;
    }

    void updateGame(int key) {

        // Remaining whole seconds; 12500 ms elapsed shows 47.
        scoreText = (gameDurationMs - elapsedTime) / secondMs + "";

        // Keys come first so that a confirmed hit sets interactPhase before updateCharge checks
        // it; moveAim then applies the direction chosen this tick.
        handleDirectionKeys(key);
        updateCharge(key);

        moveAim();

        launcher.advance(currentTime);
        endSprite.update(currentTime);
        updateTarget(currentTime);

        // Runs once per shot, when the launcher is ready after a confirmed hit. side is a random
        // point across gapLeft, and aimLeft is set when it lies past the middle, e.g. side 80 of
        // width 140.
        if (interactPhase == phaseOne && isPlayerReady()) {

            interactPhase = phaseTwo;

            int side = Math.abs(random.nextInt() % gapLeft.width);
            if (side > (gapLeft.width >> 1)) {
                aimLeft = true;
            } else {
                aimLeft = false;
            }

            // judgeAim reads the hitPercent stored when the hit was confirmed. At or above
            // okPercent the catch is prepared and the shot goes into gapLeft; below it the shot
            // goes to a random point of gapRight.
            judgeAim(hitPercent);

            if (holdFlag) {
                activateBonus();
            }

            launcher.setGravity(0x62);

            int targetX;
            int targetY;
            if (turnedAway) {
                int randomOffset = Math.abs(random.nextInt() % gapRight.width);
                targetX = gapRight.x + randomOffset;
                targetY = gapRight.y;
            } else {
                targetX = gapLeft.x + side;
                targetY = gapLeft.y;
            }

            setupPlayer(launcher, ballSprite, targetX, targetY, 0x02, 0, phaseThree - stageOne, 1, 30, stageThree, 0, false);
            // Stays set until restartRound, which holds off the round end in checkGameEnd while
            // the shot plays out.
            gameOverPending = true;
            lastReleaseTime = currentTime;
            lastShotTime = currentTime;

            launched = false;

            if (holdFlag) {
                pendingBonus = true;
                ballSprite.startArc();
            }

            if (turnedAway) {
                ballSprite.onEnter();
            }

        }

        if (holdFlag) {
            clampCamera(launcher);
        }

        // Scored once per shot: scoreHit clears pendingBonus, and it only runs after ballSprite is
        // back in state 0.
        if (pendingBonus && ballSprite.state == 0) {
            int i2 = scoreHit();
            if (i2 > 0) {
                showMessage(GameCanvas2.strings[58] + " +" + i2, currentTime);
            } else {
                showMessage(GameCanvas2.strings[57], currentTime);
            }
        }

        // A shot below okPercent restarts as soon as the launcher is ready again; a good shot
        // waits idleTimeout after release, then pans back and resets the target.
        if (turnedAway && isPlayerReady()) {
            restartRound();
        }

        if (holdFlag && currentTime > lastShotTime + idleTimeout) {
            camera.startTimed(playerOffset, 0, secondMs, currentTime);
            resetTarget();
            restartRound();
        }

        boolean flag = turnedAway;
    }

    public void updateCharge(int key) {

        if (scrollX < playerOffset || state <= 0) {
            return;
        }

        // tickCounter grows every tick once play has scrolled in, but slotIndex only advances
        // while interactPhase is 0. Each time it reaches threshold it resets and the ring steps
        // down; step 6 replaces a ring left unconfirmed.
        tickCounter += GameCanvas2.divFixed(stepSize, 10);

        if (interactPhase != 0) {
            return;
        } else {

            if (slotIndex < 6 && tickCounter >= threshold) {

                tickCounter = 0;
                slotIndex++;

            }
        }

        if (slotIndex == 6) {
            restartRound();
        }
    }

    public void moveAim() {

        // The value passed to ballSprite.setState, 1 while moving and 0 otherwise; it hides the
        // field of the same name.
        int state = 0;
        int direction = 0x02;

        switch (moveDirection) {
            case 2:
                // Each bound is tested before the step, so the marker can pass a field edge by up
                // to one step. With its foot at y 218 and step 4 it moves to 214, above
                // playField.y 216, and then stops.
                if (playerBox.y + playerBox.height >= playField.y) {
                    playerBox.y -= moveStep;
                    state = 1;
                    direction = 0x02;
                }
                break;

            case 6:
                if (playerBox.y + playerBox.height <= playField.y + playField.height) {
                    playerBox.y += moveStep;
                    state = 1;
                    direction = 0x06;
                }
                break;

            case 4:
                if (playerBox.x >= playField.x) {
                    playerBox.x -= moveStep;
                    state = 1;
                    direction = 0x04;
                }
                break;

            case 0:
                if (playerBox.x <= playField.x + playField.width) {
                    playerBox.x += moveStep;
                    state = 1;
                    direction = 0;
                }
                break;
        }

        ballSprite.setState(state, direction);
        ballSprite.setDirection(direction);

        syncSprites();
    }

    /**
     * Copies playerBox into the sprite's x and depth, then recentres shadowBox under the foot
     * line, so checkHitTarget tests the position that is drawn.
     */
    void syncSprites() {
        ballSprite.body.x = GameCanvas2.toFixed(playerBox.x);
        ballSprite.body.z = StadiumScene.encodeAngle(playerBox.y + playerBox.height);
        shadowBox.x = playerBox.x - 36;
        shadowBox.y = (playerBox.y + playerBox.height) - 7;
        ballSprite.update(currentTime);
    }

    void updateTarget(long time) {
        targetSprite.update(currentTime);
    }


    /**
     * prepareCatch gets 0 when aimLeft is set and 4 otherwise.
     */
    public boolean activateBonus() {
        if (!launched) {
            if (aimLeft) {
                targetSprite.prepareCatch(0);
            } else {
                targetSprite.prepareCatch(4);
            }
        }
        launched = true;

        return launched;
    }


    /**
     * Moves targetSprite back to the start point saved in buildSprites and resets its state.
     */
    void resetTarget() {
        targetSprite.body = targetSprite.target.copy();
        targetSprite.setState(0, 6);

    }

    /**
     * Adds 25 for rating 1, 50 for ratings 2 and 3, and nothing for 4. If the previous shot was
     * rated 1 to 3, the streak grows to at most 5 and adds streak × 50: at streak 2 it becomes 3
     * and adds 150. Only that bonus is returned for updateGame's message.
     */
    public int scoreHit() {
        pendingBonus = false;

        int points = 0;
        int streakBonus = 0;

        switch (hitRating) {
            case 1:
                points = 25;
                break;
            case 2:
                points = 0x32;
                break;
            case 3:
                points = 0x32;
                break;
        }

        score += points;

        if (lastHitRating == kindOne || lastHitRating == 2 || lastHitRating == 3) {
            if (streak < 5) {
                streak++;
            }
            streakBonus = streak * bonusStep2;
            score += streakBonus;
        }

        resetTarget();
        return streakBonus;
    }




    /**
     * targetBox holds a centre point, so it is shifted by half its size into a top-left rectangle
     * before being compared with shadowBox.
     */
    boolean checkHitTarget() {
        boolean result = false;

        Rect shadow = new Rect();
        shadow.x = targetBox.x - (targetBox.width >> 1);
        shadow.y = targetBox.y - (targetBox.height >> 1);
        shadow.width = targetBox.width;
        shadow.height = targetBox.height;

        if (checkOverlap(shadowBox, shadow)) {
            result = true;
        }

        shadow = null;

        return result;
    }

    /**
     * Returns whether the rectangles intersect and, as a side effect, sets hitPercent and
     * hitRating. For equal boxes the ratio is (w − |dx|) × (h − |dy|) over o1's area: two 72×14
     * boxes 18 apart give 54 × 14 × 100 / 1008 = 75, a perfect rating at difficulty 0.
     */
    public boolean checkOverlap(Rect o1, Rect o2) {

        int overlapRatio = 0;
        int p1Area = 0;
        int widthFactor = 0;
        int heightFactor = 0;

        boolean result;

        //bounds
        if (o1.x + o1.width > o2.x && o1.x < o2.x + o2.width && o1.y + o1.height >= o2.y && o1.y < o2.y + o2.height) {
            result = true;
            p1Area = o1.width * o1.height;

            widthFactor = Math.abs(o2.x - o1.x) - o1.width;
            heightFactor = Math.abs(o2.y - o1.y) - o1.height;
            hitPercent = (Math.abs(widthFactor) * Math.abs(heightFactor) * 100) / p1Area;

            // A vertically touching edge gives 0, which is raised to 1 so that a hit never reports
            // 0 percent.
            if (hitPercent == 0) {
                hitPercent = 1;
            }

            if (hitPercent >= perfectPercent) {
                hitRating = 3;
            } else if (hitPercent >= goodPercent && hitPercent < perfectPercent) {
                hitRating = 2;
            } else if (hitPercent >= okPercent && hitPercent < goodPercent) {
                hitRating = 1;
            } else if (hitPercent < okPercent) {
                hitRating = 4;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * At or above okPercent the camera moves to x −20, a quarter of playerOffset, over one second.
     * Below it the shot is marked turned away, the header is hidden and the streak resets.
     */
    public void judgeAim(int hitPercent) {
        if (hitPercent >= okPercent) {
            holdFlag = true;
            camera.startTimed(-(playerOffset >> 2), 0, secondMs, currentTime);
        } else {
            if (hitPercent < okPercent) {
                turnedAway = true;
                showHeader = false;
                streak = 0;
            }
        }
    }

    /**
     * True when the launcher is in a non-zero state (its body is then stopped), when it is not
     * moving, or when it is moving but near its target.
     */
    boolean isPlayerReady() {
        boolean result = false;

        if (launcher.state != 0) {
            launcher.body.stop();
            result = true;
        } else {
            if (launcher.body.isMoving()) {
                if (launcher.isNearTarget()) {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        System.out.println("Reached=" + result);

        return result;
    }

    boolean canPause() {
        if (state < 2) {
            return true;
        }

        return false;
    }

    /**
     * Ignored once a hit is confirmed. The masks are checked in order and a later match overwrites
     * moveDirection, so with several keys held the 0x2010 mask wins.
     */
    public void handleDirectionKeys(int key) {
        if (interactPhase != 0) {
            return;
        }

        if ((key & 0x202) != 0) {
            moveDirection = 2;
        }

        if ((key & 0x8004) != 0) {
            moveDirection = 6;
        }

        if ((key & 0x808) != 0) {
            moveDirection = 4;
        }

        if ((key & 0x2010) != 0) {
            moveDirection = 0;
        }

        // Confirm stops the marker and tests the footprint against the ring. On a hit the glow is
        // hidden, interactPhase becomes 1, and the launcher is set up with the player's foot point
        // as its target.
        if ((key & 0x1020) != 0) {
            ballSprite.setState(0, 2);

            moveDirection = -1;
            if (checkHitTarget()) {
                interactPhase = 1;
                hidden = true;
                int curX = playerBox.x;
                int curY = playerBox.y + playerBox.height;

                launcher.setGravity(0x62);

                setupPlayer(launcher, endSprite, curX, curY, 0x02, 0, phaseFour + stageOne, 5, 40, stageThree, 0, false);
                gameOverPending = true;
            }
        }
    }
}
