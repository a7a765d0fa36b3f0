/*
 * Runs a timed batting mini-game inside a stadium scene. A cursor sweeps along a meter while the
 * batter walks, and a first press grades how close the cursor is to the batter's swing circle. A
 * second press stops a swinging pendulum, and its position decides the hit. onTick drives the
 * top-level state (-10 message pages, 2 waiting, 3 playing, 4 results), and updateFrame runs an
 * innerState machine that chains the pitch, the batted ball, the goalkeeper and scoring before
 * resetRound starts the next round. The timing grade narrows the pendulum's target band through
 * computeAccuracy and layoutMeterSegments, while evaluateHit and awardPoints share hitResult,
 * lastHitResult and bonusStreak.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class SwingMiniGame extends StadiumScene implements Difficulty {

    final int hitGradeNone = 0;
    final int hitGradeWeak = 1;
    final int hitGradeGood = 2;
    final int hitGradePerfect = 3;
    final int fieldWidth = 288;
    final int initialOffset = 0;
    final int LEFT = 1;
    final int RIGHT = 2;
    final int startDelay = 0;
    final int timeoutMs = 1000;
    final int pitchTypeFastball = 1;
    final int pitchTypeSlider = 2;
    final int pitchTypeCurve = 3;
    final int pitchTypeChange = 4;
    final int pitchTypeSinker = 5;
    final int pitchTypeKnuckle = 6;
    final int pitchTypeCutter = 7;
    final int pitchTypeSplit = 8;
    final int pitchTypeScrew = 9;
    final int pitchTypeFork = 10;
    final int pitchTypeSweeper = 11;
    final int pitchTypeRise = 12;
    final int resultNone = 0;
    final int resultFoul = 1;
    final int resultSingle = 2;
    final int resultHomer = 3;
    final int batterCount = 61;
    final int swingNone = 0;
    final int swingWeak = 1;
    final int swingMedium = 2;
    final int swingStrong = 3;
    final int swingMax = 4;
    final int swingFactor = 2;
    final String msgHomeRun = "UP UP and AWAY!!";
    final String msgPerfectPass = "WOAH PERFECT PASS!!";
    final String msgCanDoBetter = "Hmm..You can Do better";
    final String msgSissyPlay = "Yuck you play like a sissy";
    final int batterLeftX = 50;
    final int batterRange = 150;
    final int bonusPerStep = 5;
    final int meterWidth = 240;
    final int meterHighPercent = 10;
    final int meterLowPercent = 5;
    final int meterZeroPercent = 0;
    final int speedFactor = 1;
    final int timeLimit = 1000;
    final int ballRadius = 28;
    /**
     * Shared by the pitch, the batted shot and both miss throws; setupPlayer relaunches it each
     * time, and paintBall draws it only in innerStates 3, 4, 5, 7 and 12.
     */
    Ball ball;
    Enemy catcherSprite;
    Enemy batterSprite;
    Enemy goalkeeper;
    /**
     * Pendulum tip: updateSwing moves it from (centerX, centerY) by pendulumOffset, left on x and
     * down on y.
     */
    MovingPoint centerAnchor;
    MovingPoint hitAnchor;
    MovingPoint swingTip;
    /**
     * Bounds of the arcs paintMeterArc fills for the lower and upper edges of the target band;
     * layoutMeterSegments sizes them from poorIdx and perfectIdx.
     */
    Rect innerRing;
    MovingPoint upSwingTip;
    Rect outerRing;
    /**
     * Pixels per updateFrame that the batter walks in innerState 1; init sets it per level, from 3
     * to 6.
     */
    int batterSpeed;
    /**
     * Pixels per updateFrame that the cursor slides along the meter; init sets it per level, from
     * 5 to 8.
     */
    int cursorSpeed;
    /**
     * Size passed to setShape for the swing circle and the cursor; init sets it from 30 at level 0
     * down to 20.
     */
    int targetRadius;
    /**
     * Accuracy bands for computeAccuracy: the top is 100 and each lower bound sits cursorSize/2
     * below the one above, so level 0 (cursorSize 35) gives 83 and 66.
     */
    int goodZoneTop;
    int goodZoneMid;
    int goodZoneLow;
    /**
     * LEFT or RIGHT, the way the batter walks; resetRound also derives it from where the swing
     * circle stands.
     */
    int pitchDirection;
    /**
     * Strip along the goal where the batted ball is aimed; updateFrame rebuilds its x each frame
     * from baseBatterX and scrollOffset.
     */
    Rect hitTargetBox;
    /**
     * Unscrolled left edge of hitTargetBox, kept so the strip can be rebuilt after scrolling or
     * random offsets.
     */
    int baseBatterX;
    Rect pitchZone;
    Rect batterBox;
    Rect catcherBox;
    Hitbox cursor;
    Hitbox swingCircle;
    Rect meterBar;
    Hitbox flashCircle;
    /**
     * Set once a first press lands inside the cursor; it freezes moveBatter and makes
     * paintBackground draw the filled ring instead of the cursor outline.
     */
    boolean swingPending;
    int cursorDirection;
    Hitbox ringCircle;
    /**
     * Percents of the pendulum range that evaluateHit grades against: perfectThreshold stays 90,
     * and the other two step down by half of cursorSize less the timing penalty.
     */
    int poorThreshold;
    int goodThreshold;
    int perfectThreshold;
    /**
     * One Hitbox per index 0..61, coloured and sized by layoutMeterSegments; the count of 62
     * matches the divisor used in evaluateHit and in the index scaling.
     */
    Hitbox[] meterSegments;
    /**
     * Round phase for the switch in updateFrame; init starts it at 9, so play waits for the camera
     * scroll.
     */
    int innerState;
    /**
     * Pendulum offset captured at the second press.
     */
    int meterValue;
    boolean swingRequested;
    /**
     * Pendulum position, kept between 0 and 62 by updateSwing.
     */
    int pendulumOffset;
    /**
     * Swing grade: 1 past the band, 2 in the good zone, 3 in the poor zone, 4 below it; 0 before
     * any swing.
     */
    int hitResult;
    int cursorSize;
    int difficultyLevel;
    boolean ballInPlay;
    int pendulumSpeed;
    Rect scoreBox;
    /**
     * Copy of hitResult taken by computeAccuracy before the next evaluateHit overwrites it, so
     * awardPoints sees the previous swing's grade here.
     */
    int lastHitResult;
    /**
     * Count of consecutive scoring swings, capped at 5 by awardPoints and cleared by evaluateHit
     * on a miss.
     */
    int bonusStreak;
    /**
     * Length of play, compared with elapsedTime; scoreText shows the remainder divided by 1000.
     */
    int targetTimeUnits;
    /**
     * currentTime when the pendulum phase began; innerState 2 gives up once timeLimitTicks have
     * passed since then.
     */
    long swingStartTime;
    int timeLimitTicks;
    boolean resultShown;
    int pendulumDelay;
    /**
     * Camera x reached after the opening scroll; many layout x values are offset by it, and
     * elapsedTime only accrues once scrollOffset reaches it.
     */
    int originScreenX;
    /**
     * Camera x in pixels, refreshed after each camera.update and subtracted from world x when
     * drawing.
     */
    int scrollOffset;
    int levelIndex;
    /**
     * 0, 5 or 10, set by computeAccuracy and subtracted from cursorSize when the thresholds are
     * rebuilt.
     */
    int penaltyScore;
    /**
     * Meter centre, copied from batterOffsetX and horizonY in layoutMeterSegments.
     */
    int centerX;
    int centerY;
    boolean pendulumReverse = false;
    int goalX;
    /**
     * Index of the message page shown in state -10 (strings[220 + flashCount]); it runs from 0 to
     * 2.
     */
    int flashCount;
    /**
     * When true, the first confirm in state 2 leads through the message pages in state -10 instead
     * of straight to play.
     */
    boolean readyFlag;
    int batterOffsetX;
    int horizonY;
    boolean bonusPending;
    /**
     * How long innerState 12 follows the batted ball before scoring.
     */
    long resultDelayMs;
    long resultStartTime;
    long readyDelayMs;
    boolean gameOver;

    /**
     * Allocates every shape once, so init and resetRound only change them. The sprites and ball
     * come from createUnits, which must run before init reads their bodies, as onMenuAction case 2
     * does.
     */
    SwingMiniGame(GameCanvas2 g, boolean isHome) {
        super(g, isHome);
        pitchZone = new Rect();
        hitTargetBox = new Rect();
        batterBox = new Rect();
        catcherBox = new Rect();
        cursor = new Hitbox();
        swingCircle = new Hitbox();
        meterBar = new Rect();
        flashCircle = new Hitbox();
        ringCircle = new Hitbox();
        // One segment for each index 0..61 that layoutMeterSegments walks.
        meterSegments = new Hitbox[62];
        scoreBox = new Rect();
        difficultyLevel = 0;
        for (int i = 0; i < 62; i++) {
            meterSegments[i] = new Hitbox();
        }
        centerAnchor = new MovingPoint(0, 0);
        swingTip = new MovingPoint(0, 0);
        upSwingTip = new MovingPoint(0, 0);
        hitAnchor = new MovingPoint(0, 0);
        innerRing = new Rect();
        outerRing = new Rect();

    }

    /**
     * Sets up a fresh game for the current level: lays out the zones around originScreenX, takes
     * level tuning from targetIndex, computes the starting thresholds and places the sprites. It
     * leaves state 2 and innerState 9, so nothing moves until checkInterrupt in onTick and the
     * camera scroll.
     */
    void init() {
        gameOver = false;
        readyFlag = false;
        originScreenX = 80;
        scrollOffset = 0;
        state = 2;
        flashCount = 0;
        score = 0;
        // The pitch zone sits at x 550 with its bottom on the horizon line y 144.
        pitchZone.x = originScreenX + 470;
        pitchZone.width = 23;
        pitchZone.height = 48;
        pitchZone.y = 144 - pitchZone.height;
        cursorDirection = RIGHT;
        // Batter starts centred at (80 + 480) / 2 = 280, with its feet on y 288.
        batterBox.x = (originScreenX + 480) >> 1;
        batterBox.width = 24;
        batterBox.height = 48;
        batterBox.y = 288 - batterBox.height;
        difficultyLevel = targetIndex;
        // A targetIndex outside 0..3 leaves the tuning fields as they were; lower levels get a
        // bigger cursor, slower movers and a longer clock.
        switch (difficultyLevel) {
            case 0:
                cursorSize = 35;
                levelIndex = 0;
                targetRadius = 30;
                timeLimitTicks = 6000;
                batterSpeed = 3;
                cursorSpeed = 5;
                targetTimeUnits = 45000;
                break;

            case 1:
                cursorSize = 30;
                levelIndex = 1;
                targetRadius = 25;
                timeLimitTicks = 6000;
                batterSpeed = 4;
                cursorSpeed = 6;
                targetTimeUnits = 40000;
                break;

            case 2:
                cursorSize = 25;
                levelIndex = 2;
                targetRadius = 20;
                timeLimitTicks = 6000; 
                batterSpeed = 5;
                cursorSpeed = 7;
                targetTimeUnits = 35000;
                break;

            case 3:
                cursorSize = 20;
                levelIndex = 3;
                targetRadius = 20;
                timeLimitTicks = 6000; 
                batterSpeed = 6;
                cursorSpeed = 8;
                targetTimeUnits = 30000;
                break;
        }
        scoreText = new StringBuffer().append((elapsedTime - targetTimeUnits) / 1000L).toString();
        pitchDirection = RIGHT;
        // The goal image is centred on a 480-wide screen, and the hit strip skips its left
        // quarter: a 200 px image gives goalX 140, strip x 190 and width 150.
        goalX = (480 - goalImage.getWidth()) >> 1;
        hitTargetBox.x = goalX + ((goalImage.getWidth() * 25) / 100);
        hitTargetBox.width = goalImage.getWidth() - ((goalImage.getWidth() * 25) / 100);
        baseBatterX = hitTargetBox.x;
        hitTargetBox.height = 4;
        hitTargetBox.y = 144 - ((goalImage.getHeight() * 15) / 100);
        catcherBox.x = 19 + originScreenX;
        catcherBox.width = 23;
        catcherBox.height = 48;
        catcherBox.y = 144 - catcherBox.height;
        swingCircle.setShape(batterBox.x, batterBox.y + batterBox.height, targetRadius, true);
        // The meter runs from x 176 to 416 along y 288, and the cursor starts at its left end.
        meterBar.x = 96 + originScreenX;
        meterBar.y = 288;
        meterBar.width = meterWidth;
        meterBar.height = 2;
        cursor.setShape(meterBar.x, meterBar.y, targetRadius, true);
        // The flash waits off-screen until the first press.
        flashCircle.setShapeSized(-100, -100, 5, 2, true);
        flashCircle.color = 16777215;
        swingPending = false;
        innerState = 9;
        swingRequested = false;
        meterValue = 0;
        pendulumOffset = 0;
        hitResult = hitGradeNone;
        goodZoneTop = 100;
        goodZoneMid = goodZoneTop - (cursorSize >> 1);
        goodZoneLow = goodZoneMid - (cursorSize >> 1);
        // With cursorSize 35 this gives good 90 - 17 = 73 and poor 73 - 17 = 56.
        perfectThreshold = 90;
        goodThreshold = perfectThreshold - (cursorSize >> 1);
        poorThreshold = goodThreshold - (cursorSize >> 1);
        layoutMeterSegments();
        ringCircle.setShape(swingCircle.x, swingCircle.x, swingCircle.size, true);
        scoreBox.x = 240;
        scoreBox.y = 180;
        scoreBox.width = 10;
        scoreBox.height = 10;
        pendulumSpeed = 2;
        lastHitResult = hitGradeNone;
        bonusStreak = 0;
        swingStartTime = 0L;
        batterSprite.frozen = true;
        // The goalkeeper starts at catcherBox.x + 145 = 244, and its target takes this spot, which
        // resetGoalkeeper restores after each shot.
        goalkeeper.body.x = GameCanvas2.toFixed(catcherBox.x + 145);
        goalkeeper.body.z = StadiumScene.encodeAngle(catcherBox.y + catcherBox.height);
        goalkeeper.target.x = goalkeeper.body.x;
        goalkeeper.target.z = goalkeeper.body.z;
        resultShown = false;

        catcherSprite.body.x = GameCanvas2.toFixed(pitchZone.x);
        catcherSprite.body.z = StadiumScene.encodeAngle(pitchZone.y + pitchZone.height);
        batterSprite.body.x = GameCanvas2.toFixed(batterBox.x);
        batterSprite.body.z = StadiumScene.encodeAngle(batterBox.y + batterBox.height);
        batterOffsetX = GameCanvas2.fromFixed(catcherSprite.body.x) - originScreenX;
        horizonY = 144;
        resultDelayMs = 2000L;
        readyDelayMs = 400L;
    }

    /**
     * Prepares a new round: clears swing and pendulum state, hides the flash and ring, mirrors the
     * cursor across the meter from the swing circle and sets both walking directions.
     */
    public void resetRound() {
        flashCircle.color = 16777215;
        swingPending = false;
        innerState = 1;
        swingRequested = false;
        meterValue = 0;
        pendulumOffset = 0;
        swingCircle.color = 0;
        flashCircle.visible = false;
        swingPending = false;
        ringCircle.visible = false;
        ballInPlay = false;
        ringCircle.setShape(swingCircle.x, swingCircle.x, swingCircle.size, true);
        swingStartTime = 0L;
        int distance = Math.abs(swingCircle.x - meterBar.x);
        // place the cursor on the opposite side of the meter from the swing circle
        cursor.x = meterBar.x + meterBar.width - distance;
        // Only when the swing circle lies in the middle half of the meter (236..356 with the init
        // layout) is the batter turned: RIGHT past the centre at 296, otherwise LEFT. Outside that
        // band the previous pitchDirection stays.
        if (swingCircle.x > meterBar.x + (meterBar.width >> 2) && swingCircle.x < meterBar.x + meterBar.width - (meterBar.width >> 2)) {
            if (swingCircle.x > meterBar.x + (meterBar.width >> 1)) {
                pitchDirection = RIGHT;
                batterSprite.setState(1, 1);
                batterSprite.setDirection(1);
            } else {
                pitchDirection = LEFT;
                batterSprite.setState(1, 3);
                batterSprite.setDirection(3);
            }
        }
        // The cursor always starts opposite to the batter. With the swing circle at 280 the cursor
        // starts at 416 - 104 = 312; 280 is left of 296, so the batter walks LEFT and the cursor
        // RIGHT.
        if (pitchDirection == LEFT) {
            cursorDirection = RIGHT; 
        } else {
            cursorDirection = LEFT;
        }
        bonusPending = false;
    }

    /**
     * Staged loading stepped by the caller: 0 loads assets and the HUD, 1 only ticks progress, 2
     * builds level objects, sprites and a fresh game, and 3 ends loading.
     */
    void onMenuAction(int action) {
        switch (action) {
            case 0:
                loadAssets(true, 16);
                initHud(false);
                game.tickLoading();
                game.tickLoading();
                return;

            case 1:
                game.tickLoading();
                return;

            case 2:
                loadLevelObjects();
                game.tickLoading();
                createUnits();
                init();
                game.tickLoading();
                // readyFlag goes true when neither prefs search finds a mark or the scene is not
                // the home side.
                if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHomeSide) {
                    readyFlag = true;
                    return;
                }
                break;

            case 3:
                game.endLoading();
                break;
        }
    }

    /**
     * Draws back to front: field, goal and lines, then the pendulum meter only while innerState is
     * 2, then the ring or cursor outline, then the sprites with the batter last, then an overlay
     * chosen by state.
     */
    void paintBackground(Graphics g) {
        paintField(g);
        paintGoalArea(g);
        paintFieldLines(g, true);
        if (innerState == 2) {
            paintMeterArc(g);
        }
        if (swingPending) {
            paintRingCircle(g);
        } else {
            paintCursorOutline(g);
        }
        paintCatcher(g);
        paintBall(g);
        paintGoalkeeper(g);
        paintBatter(g);
        if (state > 2) {
            paintScene(g);    
        }
        switch (state) {
            case -10:
                // Message pages appear only once the camera scroll has reached originScreenX.
                if (scrollOffset >= originScreenX) {
                    drawMessage(g, flashCount);
                }
                return;

            case 2:
                paintResultBanner(g);
                return;

            case 3:
				if (flashCircle.visible) {
                    paintFlashCircle(g);
                }
                return;

            case 4:
                // Both branches draw the banner; below the mode's pass threshold, showHeader is
                // cleared first.
                if (score >= Difficulty.thresholds[game.mode][1]) {
                    paintScoreBanner(g);
                } else {
                    showHeader = false;
                    paintScoreBanner(g);
                }
                return;
        }
    }

    /**
     * Draws the white field markings in camera space, offsetting every line by the fixed-point
     * camera position so they scroll with the scene. With drawPitchLine the horizon stops at the
     * pitch zone, and the lines and arc around it are added; otherwise the horizon spans the full
     * 480 width.
     */
    void paintFieldLines(Graphics g, boolean drawPitchLine) {
        g.setColor(16777215);
        int cameraTop = -GameCanvas2.fromFixed(camera.y);
        int horizonLine = cameraTop + 144;
        if (drawPitchLine) {
            g.drawLine(0, horizonLine, pitchZone.x - scrollOffset, horizonLine);
        } else { 
            g.drawLine(0, horizonLine, 480, horizonLine);
        }    
        // The goal box is a trapezoid from y 144 to 192; its bottom is 1.5 times the goal image
        // width and its top a further eighth wider, so a 200 px image gives 300 and 337.
        int goalW = (goalImage.getWidth() * 3) >> 1;
        int goalTopW = goalW + (goalW >> 3);
        int baseLine = cameraTop + 192;
        int centerScreenX = 240 - GameCanvas2.fromFixed(camera.x); 
        int leftBottomX = centerScreenX - (goalW >> 1);
        int leftTopX = centerScreenX - (goalTopW >> 1);
        g.drawLine(leftBottomX, horizonLine, leftTopX, baseLine);
        g.drawLine(leftTopX, baseLine, leftTopX + goalTopW, baseLine);
        g.drawLine(leftBottomX + goalW, horizonLine, leftTopX + goalTopW, baseLine);
        if (drawPitchLine) {
            int rightBottomX = leftBottomX + goalW;
			int unusedY = 144;
            int pitchX = pitchZone.x - scrollOffset;
			int unusedY2 = 144;
            int spanW = leftTopX + goalTopW - rightBottomX;
            int pitchX2 = pitchX;    
			int unusedY3 = 144;
            int spanRight = pitchX + spanW;
            int spanBottom = baseLine;
            g.setColor(16777215);
            g.drawLine(rightBottomX, 144, pitchX, 144);
            g.drawLine(pitchX, 144, spanRight, baseLine);
            int arcW = 20;
            g.drawArc(pitchX - (arcW >> 1), 139, arcW, arcW / 2, 180, 100);
        }
        // Centre dot at y 240, then the bottom line and an arc under it, drawn twice one pixel
        // apart for a two-pixel stroke.
        int dotR = 4;
        int dotSkip = 2;
        StadiumScene.encodeAngle(288);
        g.fillArc(centerScreenX - dotR, cameraTop + 240 - dotSkip, dotR << 1, dotR, 0, 360);
        g.fillRect(0, cameraTop + 288, 480, 2);
        int halfW = 52;
        int arcDrop = 10;
        g.drawArc(centerScreenX - halfW, cameraTop + 288 - arcDrop, halfW << 1, arcDrop << 1, 180, 180);
        g.drawArc(centerScreenX - halfW, cameraTop + 288 - arcDrop + 1, halfW << 1, arcDrop << 1, 180, 180);

    }

    /**
     * Builds the catcher, batter, goalkeeper and ball; goalkeeper.target is the rest point that
     * resetGoalkeeper later restores.
     */
    void createUnits() {
        catcherSprite = new Enemy(game, new Point3(0, 0, 0), true, 0, 0, 5, 0);
        batterSprite = new Enemy(game, new Point3(0, 0, 0), true, 1, 0, 2, 0);
        Point3 launchPoint = new Point3(0, 0, 0);
        goalkeeper = new Enemy(game, launchPoint, true, 0, 0, 6, 2);
        goalkeeper.target = launchPoint.copy();
        ball = new Ball(game, 0, 0, 0, Ball.HIGH_FRICTION);
        ball.target = ball.body.copy();
    }

    /**
     * Per-frame entry: handles suspend and the cheat key, advances the scene clock, then
     * dispatches on state. this.currentTime grows by the gap between successive currentTime
     * arguments, while elapsedTime, the play clock, grows only in play states after the opening
     * scroll.
     */
    void onTick(int keys, int pressKeys, long currentTime) {
        // Key value 131072 suspends the screen in every state but 4, where the same bit reaches
        // handleResultMenu instead.
        if (keys == 131072 && state != 4) {
            game.suspendScreen();
            return;
        }
        // Forces a score of 1000 and jumps to results; works only before state 4.
        if (keys == 1048576 && MenuScreen.cheatActive && state < 4) {
            score = 1000;
            showGoalMessage();
            state = 4;
            return;
        }
        // The first call only records lastEventTime; after that, calls at 5000 and 5033 add 33.
        if (lastEventTime > 0L) {
            this.currentTime += currentTime - lastEventTime;
            if (state > 2 && scrollOffset >= originScreenX) {
                this.elapsedTime += currentTime - lastEventTime;
            }
        }
        lastEventTime = currentTime;
        updateMessages(this.currentTime);
        switch (state) {
            case -10:
                camera.update(this.currentTime);
                scrollOffset = GameCanvas2.fromFixed(camera.x);
                if (scrollOffset >= originScreenX) {
                    // Each confirm after the scroll shows the next page; the third press resets
                    // flashCount and starts play in state 3.
                    if ((keys & 0x1020) != 0
							|| keys == 131072) {
                        flashCount++;
                        if (flashCount >= 3) {
                            flashCount = 0;
                            state = 3;
                            return;
                        }
                        
                    }
                }
                break;

            case 2:
                if (checkInterrupt(keys)) {
                    // Scrolls the camera to originScreenX over 1000 units; innerState 9 then waits
                    // for it to arrive.
                    camera.startTimed(originScreenX, 0, 1000L, this.currentTime);
                    game.hud.hide();
                    if (readyFlag == true) {
                        state = -10;
                    } else {
                        state = 3;
                    }
                }
                break;

            case 3:
                handleSwingInput(keys);
				updateFrame();
                break;

            case 4:
                if (((keys & 0x1020) != 0) || ((keys & 0x20000) != 0)) {
                    handleResultMenu();  
                }
                break;
        }
    }

    boolean canPause() {
        if (state < 4) {
            return true;
        }
        return false;
    }

    /**
     * One step of play in state 3: refreshes the countdown, forces the end phase when time runs
     * out or the home side reaches the threshold, advances innerState, then re-pins the sprites,
     * updates the camera and moves everything. The usual cycle is 9 → 6 → 1 → 2, then on a hit 3 →
     * 4 → 5 → 12 → 11 → 6, and on a miss 7 → 1.
     */
    public void updateFrame() {
		onExit();
		onReady();
		resetPoints();
		
        if (elapsedTime <= targetTimeUnits) {
            // Shows whole seconds left: target 45000 and elapsed 12000 give 33.
            scoreText = new StringBuffer().append(Math.abs((elapsedTime - targetTimeUnits) / 1000L)).toString();
        }
        if (elapsedTime > targetTimeUnits || isHomeSide && score >= Difficulty.thresholds[game.mode][1]) {
            innerState = 8;
        }
        switch (innerState) {

            case 1:
                moveTargetX();
                moveBatter();
                if (flashCircle.visible) {
                    animateFlash(cursor);
                }
                break;

            case 2:
                // The timeout sets 6, but the rest of this case still runs this tick, so a press
                // evaluated in the same call replaces it.
                if ((currentTime - swingStartTime) > timeLimitTicks) {
                    innerState = 6;
                }
                updateSwing();
                if (swingRequested) {
                    // Good or poor hit: the ball is thrown from the catcher toward the batter's
                    // feet and the batter starts its arc; innerState 3 waits for the ball to
                    // finish.
                    if (evaluateHit() != false) {
                        ballInPlay = true;
                        ball.setGravity(98);
                        setupPlayer(ball, catcherSprite, batterBox.x, batterBox.y + batterBox.height, 2, 0, 5, 5, 8, 3, 200, true);
                        innerState = 3;
                        batterSprite.startArc();
                        break;
                    } else {
                        // Miss: hitResult 1 (past the band) and 4 (below it) throw the ball to
                        // different spots left of the batter; innerState 7 waits for it and then
                        // starts a new round.
                        innerState = 7;
                        batterSprite.onEnter();                   
                        if (hitResult == 1) {
                            ball.setGravity(98);
                            setupPlayer(ball, catcherSprite, batterBox.x - 148, batterBox.y + 76, 2, 0, 5, 5, 15, 3, 150, true);
                        } else if (hitResult == 4) {
                            ball.setGravity(98);
                            setupPlayer(ball, catcherSprite, batterBox.x - 28, batterBox.y + 28, 2, 0, 5, 5, 8, 3, 30, true);
                        }
                        ballInPlay = true;
                        break;
                    } 
                }
                break;

            case 3:
                if (isPitchFinished()) {
                    innerState = 4;
                } 
                break;

            case 4:
                // Scrolls the camera to 0 and fires the shot at a random x across the hit strip;
                // Math.abs keeps the signed remainder within 0..width-1.
                innerState = 5;
                camera.startTimed(0, 0, 1000L, currentTime);
                Random goalShotRandom = new Random();
                final int offset = Math.abs(goalShotRandom.nextInt() % hitTargetBox.width);
                hitTargetBox.x = baseBatterX + offset;
                Point3 ballLaunchPoint = null;
                ball.setGravity(98);
                setupPlayer(ball, batterSprite, hitTargetBox.x, hitTargetBox.y, 2, 0, 2, 1, 8, 3, 200, true);
                resultStartTime = currentTime;
                break;

            case 5:
                // markResultShown triggers the goalkeeper's prepareCatch only once per shot.
                markResultShown();
                this.innerState = 12;
                break;


            case 6: 
                resetRound();
                innerState = 1;
                break;

            case 7:
                if(isPitchFinished()) {
                    this.bonusPending = true;
                    resetRound();
                    innerState = 1;
                }
                break;
            
            case 8:
                state = 4;
                showGoalMessage();
                break;
            case 9:
                // Play starts only after the opening scroll reaches originScreenX.
                if (scrollOffset >= originScreenX) {
                    innerState = 6;
                }
                break;
            case 10:
                if (elapsedTime > 1000L) {
                    innerState = 8;
                }
                break;
            case 11:
                // Scores the shot, shows strings[58] with the bonus or strings[57] without one,
                // returns the goalkeeper and scrolls back before the next round.
                int points = awardPoints();
                if (points > 0) {
                    showMessage(new StringBuffer(String.valueOf(GameCanvas2.strings[58])).append(" +").append(points).toString(), this.currentTime);
                } else {
                    showMessage(GameCanvas2.strings[57], this.currentTime);
                } 
                resultShown = false;
                innerState = 6;
                resetGoalkeeper();
                camera.startTimed(originScreenX, 0, 1000L, this.currentTime);
                break;
            case 12:
                clampCamera(ball);
                // Follows the ball with the camera for resultDelayMs (2000) after the shot, then
                // moves on to scoring.
                if (currentTime > resultStartTime + resultDelayMs) {
                    innerState = 11;
                    System.out.println("CALCULATE_SCORE_MODE");
                    System.out.println("mInnerGameState" + innerState);
                }
                break;
        }
        boolean bonusWasReady = this.bonusPending;
        updateGoalkeeper(this.currentTime);
        updateMessages(this.currentTime);
        // Sprites are re-pinned to their boxes every frame, because moveBatter only moves
        // batterBox.
        catcherSprite.body.x = GameCanvas2.toFixed(pitchZone.x);
        catcherSprite.body.z = StadiumScene.encodeAngle(pitchZone.y + pitchZone.height);
        batterSprite.body.x = GameCanvas2.toFixed(batterBox.x);
        batterSprite.body.z = StadiumScene.encodeAngle(batterBox.y + batterBox.height);
        camera.update(this.currentTime);
        scrollOffset = GameCanvas2.fromFixed(camera.x);
        // Rebuilt in screen space each frame, which also drops the random offset set in innerState
        // 4 once setupPlayer has used it.
        hitTargetBox.x = baseBatterX - scrollOffset;        
        catcherSprite.update(this.currentTime);
        batterSprite.update(this.currentTime);
        ball.advance(this.currentTime);
    }

    /**
     * Puts the goalkeeper back on its target point with sprite state (0, 6).
     */
    void resetGoalkeeper() {
        goalkeeper.body = goalkeeper.target.copy();
        goalkeeper.setState(0, 6);
    }

    public void paintGoalkeeper(Graphics g) {
        goalkeeper.draw(g, camera);
    }

    /**
     * Fills the ring centred on the cursor, not on ringCircle's own position, using ringCircle's
     * size and its grade colour.
     */
    public void paintRingCircle(Graphics g) {
        int i = cursor.x - (cursor.width >> 1) - scrollOffset;
        int i1 = cursor.y - (cursor.height >> 1);
        g.setColor(ringCircle.color);
        g.fillArc(i, i1, ringCircle.width, ringCircle.height, 0, 360);
    }

    public void paintGoalArea(Graphics g) {
        paintGoalImage(g, 240 - scrollOffset);
    }

    /**
     * Green disc at the batter's feet, shifted by the scroll.
     */
    public void paintSwingCircle(Graphics g) {
        int x = swingCircle.x - (swingCircle.width >> 1) - scrollOffset;
        int y = swingCircle.y - (swingCircle.height >> 1);
        g.setColor(65280);
        g.fillArc(x, y, swingCircle.width, swingCircle.height, 0, 360);
    }

    /**
     * Red outline around the cursor, shifted by the scroll; drawn while no swing is pending.
     */
    public void paintCursorOutline(Graphics g) {

        int i = cursor.x - (cursor.width >> 1) - scrollOffset;
        int i1 = cursor.y - (cursor.height >> 1);
        g.setColor(16711680);
        g.drawArc(i, i1, cursor.width, cursor.height, 0, 360);
    }

    public void paintCatcher(Graphics g) {
        catcherSprite.draw(g, camera);
    }

    public void paintBatter(Graphics g) {
        paintSwingCircle(g);
        batterSprite.draw(g, camera);
    }

    public void paintFlashCircle(Graphics g) {
        int i = flashCircle.x - (flashCircle.width >> 1) - scrollOffset;
        int i1 = flashCircle.y - (flashCircle.height >> 1);
        g.setColor(flashCircle.color);
        g.drawArc(i, i1, flashCircle.width, flashCircle.height, 0, 360);
    }

    /**
     * Draws the ball only in the phases where a throw or shot is in flight or being followed.
     */
    public void paintBall(Graphics g) {
        if (innerState == 3
                || innerState == 5
                || innerState == 4
                || innerState == 7
				|| innerState == 12) {
            ball.draw(g, camera);
        }
    }

    /**
     * Draws the pendulum meter as four wedges of the same sector, 200 to 245 degrees around
     * (centerX, centerY): a white 124x96 base, green out to perfectIdx, white up to poorIdx, and a
     * red wedge twice pendulumOffset wide. Later fills paint over earlier ones, so green shows
     * only between the two ring radii. Each height is 78% of its width, so offset 40 gives an
     * 80x62 wedge.
     */
    public void paintMeterArc(Graphics g) {
        int startAngle = 200;
        int sweepAngle = 45;
        int arcWidth = pendulumOffset << 1;
        int arcHeight = ((arcWidth * 78) / 100);
        int centerPx = centerX;
        int centerPy = centerY;
        int arcLeft = centerPx - (arcWidth >> 1);
        int arcTop = centerPy - (arcHeight >> 1);
        int baseW = 124;
        int baseH = 96;
        int ringCenterX = centerX;
        int ringCenterY = centerY;
        int ringLeft = ringCenterX - 62;
        int ringTop = ringCenterY - 48;
        g.setColor(16777215);
        g.fillArc(ringLeft, ringTop, baseW, baseH, startAngle, sweepAngle);
        g.setColor(65280);
        g.fillArc(outerRing.x, outerRing.y, outerRing.width, outerRing.height, startAngle, sweepAngle);
        g.setColor(16777215);
        g.fillArc(innerRing.x, innerRing.y, innerRing.width, innerRing.height, startAngle, sweepAngle);
        g.setColor(16711680);
        g.fillArc(arcLeft, arcTop, arcWidth, arcHeight, startAngle, sweepAngle);
    }

    /**
     * Bounces the cursor between the meter's ends. It clamps and flips first, then steps, so it
     * can pass an edge by up to cursorSpeed - 1 for one frame: at 415 with speed 5 it reaches 420,
     * then is clamped to 416 and sent left.
     */
    public void moveTargetX() {
        if (cursor.x <= meterBar.x) {
            cursorDirection = RIGHT;
            cursor.x = meterBar.x;
        } else if (cursor.x >= meterBar.x + meterBar.width) {
            cursorDirection = LEFT;
            cursor.x = meterBar.x + meterBar.width;
        }
        if (cursorDirection == LEFT) {
            cursor.x -= cursorSpeed;
        } else if (cursorDirection == RIGHT) {
            cursor.x += cursorSpeed;
        }
    }

    /**
     * Walks the batter between the meter ends unless a swing is pending, resetting the sprite only
     * when its direction or state differs, and keeps swingCircle at the batter's feet.
     */
    public void moveBatter() {
        if (!swingPending) {
            if (batterBox.x >= meterBar.x + meterBar.width) {
                pitchDirection = LEFT;
            } else if (batterBox.x <= meterBar.x) {
                pitchDirection = RIGHT;
            }
            if (pitchDirection == LEFT) {
                if (batterSprite.dir != 3 || batterSprite.state != 1) {
                    batterSprite.setState(1, 3);
                    batterSprite.setDirection(3);
                }
                batterBox.x -= batterSpeed;
            } else {
                if (batterSprite.dir != 1 || batterSprite.state != 1) {
                    batterSprite.setState(1, 1);
                    batterSprite.setDirection(1);
                }
                batterBox.x += batterSpeed;
            }
            swingCircle.x = batterBox.x;
            swingCircle.y = batterBox.y + batterBox.height;
        }
    }

    /**
     * Grows the flash by 5 per call around target and drags ringCircle with it. At 30 it moves
     * off-screen, shrinks back to 5, hides and turns white again, so from 5 it takes five calls.
     */
    public void animateFlash(Hitbox target) {
        int step = 5;
        if (flashCircle.size < 30) {
            flashCircle.size += step;
            flashCircle.setShape(target.x, target.y, flashCircle.size, true);
            ringCircle.setShape(flashCircle.x, flashCircle.y, ringCircle.size, true);
        }
        if (flashCircle.size >= 30) {
            flashCircle.setShape(-100, -100, step, true);
            flashCircle.visible = false;
            flashCircle.color = 16777215;
        }
    }

    /**
     * First press: succeeds only when the gap between cursor and swing circle is strictly less
     * than cursor.size. A success freezes the batter, starts the pendulum phase and grades the
     * timing; an exact tie changes nothing, and the result is true in every case.
     */
    public boolean checkSwingTiming() {
        final int offset = Math.abs(cursor.x - swingCircle.x);
        final int tolerance = cursor.size;
        if (offset > tolerance) {
            swingPending = false;
        } else if (offset < tolerance) {
            swingPending = true;
            batterSprite.setState(0, 2);
            innerState = 2;
            swingStartTime = this.currentTime;
            computeAccuracy();
        }
        return true;
    }

    /**
     * Turns the gap into a percent of cursor.size; the caller only gets here when the gap is below
     * the size, so the divisor is positive and the percent lies in 1..100, matching one branch. A
     * gap of 6 with size 30 gives 80, which with cursorSize 35 (mid 83, low 66) is yellow with
     * penalty 5.
     */
    public int computeAccuracy() {
        int accuracyPercent = 100 - ((Math.abs(cursor.x - swingCircle.x) * 100) / (cursor.size + 0));
        if (accuracyPercent < goodZoneLow) {
            flashCircle.color = 16711680;
            penaltyScore = 10;
        } else if (accuracyPercent >= goodZoneLow && accuracyPercent < goodZoneMid) {
            flashCircle.color = 16776960;
            penaltyScore = 5;
        } else if (accuracyPercent >= goodZoneMid && accuracyPercent <= goodZoneTop) {
            flashCircle.color = 65280;
            penaltyScore = 0;
        }
        ringCircle.color = flashCircle.color;
        lastHitResult = hitResult;
        // a less accurate timing shrinks the meter's target zone
        int adjustedSize = cursorSize - penaltyScore;
        // With cursorSize 35 and penalty 10 the size becomes 25, giving good 78 and poor 66, so
        // the band below perfect shrinks from 34 points to 24.
        goodThreshold = perfectThreshold - (adjustedSize >> 1);
        poorThreshold = goodThreshold - (adjustedSize >> 1);
        layoutMeterSegments();
        return accuracyPercent;
    }

    /**
     * Grades the pendulum at the second press as a percent of 62: at or above perfectThreshold is
     * 1, good to perfect is 2, poor to good is 3, below poor is 4. Only 2 and 3 count as hits.
     * With thresholds 73 and 56, offset 50 gives 80% (2), offset 40 gives 64% (3) and offset 62
     * gives 100% (1).
     */
    public boolean evaluateHit() {
        boolean hit = false;
        meterValue = pendulumOffset;
        final int percent = (meterValue * 100) / 62;
        if (percent >= perfectThreshold ) {
            hitResult = 1;
            hit = false;
            bonusStreak = 0;
        }
        if (percent >= goodThreshold && percent < perfectThreshold) {
            hitResult = 2;
            hit = true;
        } else if (percent >= poorThreshold && percent < goodThreshold) {
            hitResult = 3;
            hit = true;
        } else if (percent < poorThreshold) {
            hitResult = 4;
            hit = false;
            bonusStreak = 0;
        }
        if (!hit) {
            showHeader = false; 
        }
        return hit;
    }

    /**
     * Rebuilds meter geometry from the thresholds, mapping each percent to an index out of 62: 56,
     * 73 and 90 give 34, 45 and 55. Segments below poorIdx and from perfectIdx up are white, the
     * rest green; all share one centre and grow by 2 from 10 to 132. The rings get widths of twice
     * poorIdx and perfectIdx (68 and 110) at 78% height.
     */
    public void layoutMeterSegments() {
        final int pillSize = 10;
        final int startX = pitchZone.x - originScreenX;
        final int topY = pitchZone.y + pitchZone.height;
        int segSize = pillSize;
        final int poorIdx = (62 * poorThreshold) / 100;
        final int goodIdx = (62 * goodThreshold) / 100;
        final int perfectIdx = (62 * perfectThreshold) / 100;
        for (int i = 0; i < 62; i++) {
            if (i < poorIdx) {
                meterSegments[i].color = 16777215;
            } else if (i >= poorIdx && i < goodIdx) {
                meterSegments[i].color = 65280;
            } else if (i >= goodIdx && i < perfectIdx) {
                meterSegments[i].color = 65280;
            } else if (i >= perfectIdx) {
                meterSegments[i].color = 16777215;
            }
            meterSegments[i].setShape(startX - (segSize >> 1), topY - (segSize >> 1), segSize, false);
            segSize += 2;
        }
        centerX = batterOffsetX;
        centerY = horizonY;
        hitAnchor.x = centerX;
        hitAnchor.y = centerY;
        outerRing.width = perfectIdx << 1;
        outerRing.height = (outerRing.width * 78) / 100;
        outerRing.x = centerX - (outerRing.width >> 1);
        outerRing.y = centerY - (outerRing.height >> 1);
        innerRing.width = poorIdx << 1;
        innerRing.height = (innerRing.width * 78) / 100;
        innerRing.x = centerX - (innerRing.width >> 1);
        innerRing.y = centerY - (innerRing.height >> 1);
        centerAnchor.x = centerX;
        centerAnchor.y = centerY;
    }

    /**
     * Until the second press, moves pendulumOffset by pendulumSpeed and flips at the ends: with
     * speed 2 it climbs 0, 2, ..., 62, turns back once at 61 or more, and turns up again at 0.
     * Offsets therefore span 0..62, and evaluateHit's percent can reach 100.
     */
    public void updateSwing() {
        if (!swingRequested) {
            if (pendulumOffset >= 61) {
                pendulumReverse = true;
            } else if (pendulumOffset <= 0) {
                pendulumReverse = false;
            }
            if (pendulumDelay <= 0) {
                pendulumDelay = 0;
            } else {
                --pendulumDelay;
            }
            if (pendulumDelay >= 0) {
                if (pendulumReverse) {
                    pendulumOffset -= pendulumSpeed;
                } else {
                    pendulumOffset += pendulumSpeed;
                }
            }
        }
        centerAnchor.x = centerX - pendulumOffset;
        centerAnchor.y = centerY + pendulumOffset;
    }

    /**
     * Adds 150 for a good or poor hit, then a streak bonus when the previous swing also scored:
     * the streak rises to at most 5 and pays 50 per step. Three scoring swings in a row add 150,
     * 200 and 250.
     */
    public int awardPoints() {
        switch (this.hitResult) {
            case 2:
                this.score += 150;
                break;
            case 3:
                this.score += 150;
                break;
        }
        int bonusPts = 0;
        if (this.lastHitResult == 3 || this.lastHitResult == 2) {
            if (this.bonusStreak < 5) {
                ++this.bonusStreak;
            }
            bonusPts = this.bonusStreak * 50;
            this.score += bonusPts;
        }
        resetGoalkeeper();
        return bonusPts;
    }

    /**
     * Starts the goalkeeper's catch only on the first call after a reset of resultShown.
     */
    public boolean markResultShown() {
        if (!resultShown) {
            goalkeeper.prepareCatch(0);
        }
        resultShown = true;
        return resultShown;
    }


    void updateGoalkeeper(long currentTime) {
        goalkeeper.update(this.currentTime);
    }

    /**
     * Reports the throw done when the ball has left state 0 (it is then stopped), has stopped
     * moving, or is still moving but near its target.
     */
    boolean isPitchFinished() {
        boolean done = false;
        if (ball.state == 0) {
            if (ball.body.isMoving()) {
                if (ball.isNearTarget()) {
                    done = true;
                }
            } else {
                done = true;
            }
        } else {
            ball.body.stop();
            done = true; 
        }
        return done;
    }

    /**
     * Draws page strings[220 + messageNum], wrapped to 424 px, in a full-width panel centred on y
     * 180 with 56 px of extra height.
     */
    void drawMessage(Graphics g, int messageNum) {
        final TextLayout smallFont = game.smallFont;
        final char[] msg = smallFont.wrapText(GameCanvas2.strings[220 + messageNum], 424);
        final int boxH = smallFont.blockHeight(msg) + (7 << 3);
        final int unusedI = 0;
        final int boxW = 480;
        final int boxY = 180 - (boxH >> 1);
        game.drawRoundedPanel(g, 0, boxY, boxW, boxH);
        smallFont.drawChars(g, msg, 240, boxY + (boxH >> 1), 3);
    }

    /**
     * Routes a press by phase: in 1 it plays cue 6 and checks timing, in 2 it marks the pendulum
     * as stopped for the next updateFrame. The innerState 2 test comes first, so the press that
     * moves 1 to 2 does not also stop the pendulum; any press shows the flash.
     */
    public void handleSwingInput(int keys) {
        if ((keys & 0x1020) != 0
                || (keys & 0x1000) != 0) {
            if (innerState == 2) {
                swingRequested = true;
            }
            if (innerState == 1) {
                game.playCue(6);
                checkSwingTiming();
            }
            flashCircle.visible = true;
        }
    }
}
