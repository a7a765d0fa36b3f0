import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class ShootoutScene extends StadiumScene implements Difficulty {

    // ── Shot & aim system ─────────────────────────────────────
    final int powerLevels = 3;
    final int maxRounds = 5;
    int aimIndex = 0;                   // index into aimTable for target zone
    int powerIndex = 1;                 // index into aimTable for required power
    int bendIndex = 2;                  // index into aimTable for required bend
    final int shotDelay = 6;

    // Aim table: each row = {allowed zones bitmask, required power, required bend}
    final int[][] aimTable = new int[][]{
        {0x7E3F,  0,  0}, {0x36DB,  0,  0}, {0x6DB6,  0,  0},
        {0x7FFF,  5,  0}, {0x7FFF, -1,  0}, {0x003F,  0,  0},
        {0x7E00,  0,  0}, {0x1249,  0,  0}, {0x4924,  0,  0},
        {0x0040,  5,  0}, {0x7FFF,  0,  3}, {0x003F,  0,  3},
        {0x7E00,  0,  3}, {0x5005,  0,  0}, {0x1249,  0,  3},
        {0x1001,  0,  3}, {0x4004,  0,  3}, {0x5005,  5,  0},
        {0x0001,  0,  0}, {0x1000,  0,  0},};

    // Zone bitmasks: 15-area goal divided into 3 rows x 5 columns
    final int[][] zoneMasks = new int[][]{
        {0x0004, 0x0020, 0x0100, 0x0800, 0x4000},
        {0x0002, 0x0010, 0x0080, 0x0400, 0x2000},
        {0x0001, 0x0008, 0x0040, 0x0200, 0x1000},};

    // Named zone indices
    final int zoneTopLeft = 0;
    final int zoneTopCenter = 1;
    final int zoneTopRight = 2;
    final int zoneMidLeft = 3;
    final int zoneMidCenter = 4;
    final int zoneMidRight = 5;
    final int zoneLowLeft = 6;
    final int zoneLowCenter = 7;
    final int zoneLowRight = 8;
    final int zoneBendLeft = 9;
    final int zoneBendCenter = 10;
    final int zoneBendRight = 11;
    final int zoneFarLeft = 12;
    final int zoneFarRight = 13;

    final int bandIndexLeft = 0;
    final int bandIndexCenterLeft = 1;
    final int bandIndexCenter = 2;
    final int bandIndexCenterRight = 3;
    final int bandIndexRight = 4;
    final int bandIndexEdge = 5;

    // ── Board / goal geometry ─────────────────────────────────
    final int goalPostX;
    final int netWidthMax = 2000;
    final int netWidthMin = 1500;
    final int netColumns = 5;
    final int postRadiusBase = 200;
    final int postRadiusMax = 300;
    final int postRadiusMin = 100;
    final int penaltyWeight = 3;
    final int penaltyLimit2 = 200;

    final int hitNone = 0;
    final int hitLeft = 1;
    final int hitRight = 2;
    final int hitTop = 3;

    // ── Ball body ─────────────────────────────────────────────
    final int maxBalls = 20;
    public static final int gravity = StadiumScene.encodeAngle(-90);
    final int kickSpeed = 200;
    final int kickSpread = 20;
    final int kickHeight = 150;

    // ── Entities ──────────────────────────────────────────────
    GoalPost[] balls;                   // the three balls in the kicking rotation
    Enemy keeper;
    Enemy ballOnPitch;
    MovingPoint[] horizonPoints;
    MovingPoint horizonOrigin;

    // ── Sprites ───────────────────────────────────────────────
    Sprite meterSprite;                 // ball path indicator
    Sprite arrowSprite;                 // bend indicator arrows

    // ── Timers ───────────────────────────────────────────────
    long flashTime;
    int flashIndex;

    // ── Display ───────────────────────────────────────────────
    int screenWidth;
    int netHeight;
    int cameraX;
    int cameraTargetX;
    Point3 aimVector;                   // shot velocity being aimed

    // ── State / menu ──────────────────────────────────────────
    long resultDelayUntil;
    long powerTickUntil;
    long swayTimeout;
    boolean swayActive;
    int activeBallIndex;               // which of the 3 pool balls is in play
    int targetMask;
    int powerLevel;
    boolean postChecked;
    boolean ballInNet;
    boolean netChecked;
    boolean wrongArea;
    int resultCode;

    // ── Shot order ────────────────────────────────────────────
    int currentShot;
    int[] shotOrder;               // shuffled challenge order
    boolean[] zoneUsed;            // which shots were scored

    // ── Goal net rendering ────────────────────────────────────
    int netLeftX;
    int netPixelWidth;
    int netPixelHeight;
    int zoneStepX;                 // net width divided among zones (fixed)
    int zoneStepY;                 // net height divided among zones (fixed)

    // ── Message button ────────────────────────────────────────
    short messageCode;
    boolean shotFinished;

    ShootoutScene(GameCanvas2 canvas, boolean quickMode) {
        super(canvas, quickMode);
        shotOrder = new int[maxRounds];
        zoneUsed = new boolean[maxRounds];
        horizonPoints = new MovingPoint[20];
        balls = new GoalPost[3];
        goalPostX = canvas.fromFixed(encodeAngle(288));
        init();
    }

    void init() {
        score = 0;
        bounceIndex = 5;
        resultCode = -1;
        ballCount = maxRounds;
        messageCode = -1;
    }

    void chooseShotOrder() {
        Vector<Integer> candidates = new Vector();
        int baseZone = targetIndex * maxRounds;
        for (int i = baseZone; i < baseZone + maxRounds; i++) {
            candidates.addElement(new Integer(i));
        }
        for (int slot = 0; slot < maxRounds; slot++) {
            int pick = Math.abs(canvas.random.nextInt() % candidates.size());
            shotOrder[slot] = candidates.elementAt(pick).intValue();
            candidates.removeElementAt(pick);
        }
        currentShot = shotOrder[bounceIndex - 1];
        targetMask = aimTable[currentShot][0];
    }

    void onMenuAction(int action) {
        switch (action) {
            case 0:
                loadAssets(true, 16);
                screenWidth = 1440;
                netHeight = encodeAngle(0 + stadiumSprite.getHeight() + wallAdvertSprite.height);
                horizonOrigin = new MovingPoint(screenWidth - 480 >> 1, 0);
                buildHorizon();
                netPixelWidth = goalImage.getWidth();
                netPixelHeight = goalImage.getHeight();
                netLeftX = screenWidth - netPixelWidth >> 1;
                zoneStepX = canvas.toFixed(netPixelWidth) / netColumns;
                zoneStepY = canvas.toFixed(netPixelHeight) / 3;
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    canvas.tickLoading();
                    balls[i] = new GoalPost(canvas, (screenWidth >> 1) + BallSettings.offsetTable[i], 0, goalPostX, GoalPost.MIN_ARC);
                }
                activeBallIndex = 0;
                advanceBall();
                break;
            case 2:
                canvas.tickLoading();
                meterSprite = new ImageSprite("bend_meter");
                meterSprite.frameDelay = 200;
                meterSprite.setRowRange(0, 2);
                meterSprite.playMode = 3;
                arrowSprite = new ImageSprite("bend_arrows");
                initHud(true);
                break;
            case 3:
                loadLevelObjects();
                canvas.tickLoading();
                Point3 keeperStart = new Point3(canvas.fromFixed(balls[activeBallIndex].body.x) - 15, 0, canvas.fromFixed(balls[activeBallIndex].body.z) - 30);
                keeper = new Enemy(canvas, keeperStart, true, 1, 0, 1, 0);
                canvas.tickLoading();
                Point3 pitchStart = new Point3(screenWidth >> 1, 0, wallLimit - keeper.halfWidth);
                ballOnPitch = new Enemy(canvas, pitchStart, true, 0, 0, 6, 2);
                ballOnPitch.target = pitchStart.copy();
                break;
            case 4:
                chooseShotOrder();
                if ((canvas.prefs.getRecordCount(true) != 0 || canvas.prefs.getRecordCount(false) != 0) && isHomeSide) {
                    state = 1;
                } else {
                    state = 0;
                    scoreLevels = new int[]{270, 271, 272};
                    retryCount = 0;
                    canvas.hud.showMessage(canvas.strings[scoreLevels[retryCount]], scoreLevels[retryCount]);
                }
                break;
            case 5:
                canvas.endLoading();
        }
    }

    void startShot() {
        currentShot = shotOrder[bounceIndex - 1];
        if (messageCode != -1) {
            canvas.hud.showMessage(canvas.strings[messageCode], messageCode);
        } else {
            canvas.hud.showMessage(canvas.strings[237 + currentShot], 237 + currentShot);
        }
        shotFinished = false;
        targetMask = aimTable[currentShot][0];
        ballOnPitch.unlock(balls[activeBallIndex]);
        advanceBall();
        resetKeeper();
        resetBallOnPitch();
        ballInNet = false;
        netChecked = false;
        postChecked = false;
    }

    void advanceBall() {
        balls[activeBallIndex].body = new Point3((screenWidth >> 1) + BallSettings.offsetTable[activeBallIndex], 0, goalPostX);
        balls[activeBallIndex].updateSize();
        activeBallIndex = ++activeBallIndex % 3;
        computeCameraTarget();
        aimVector = new Point3(balls[activeBallIndex].body.copy());
        aimVector.dx = 0;
        aimVector.dy = BallSettings.rightBound + BallSettings.leftBound >> 1;
        aimVector.dz = BallSettings.lowerLine;
        balls[activeBallIndex].clearPending();
        balls[activeBallIndex].visible = true;
        powerLevel = 0;
    }

    void resetKeeper() {
        keeper.body = new Point3(canvas.fromFixed(balls[activeBallIndex].body.x) - 15, 0, canvas.fromFixed(balls[activeBallIndex].body.z) - 30);
        keeper.setState(0);
    }

    void paintBackground(Graphics g) {
        paintField(g);
        paintPitchLines(g);
        paintBallLayer(g);
        if (state >= 12) {
            paintScoreBanner(g);
        }
        paintScene(g);
        if (state == 1) {
            paintResultBanner(g);
        }
    }

    void paintBallLayer(Graphics g) {
        GoalPost shot = balls[activeBallIndex];
        boolean ballNearKeeper = shot.body.z > ballOnPitch.body.z;
        boolean ballPastLine = canvas.fromFixed(shot.body.z) > wallLimit + 20;
        int netX = (screenWidth >> 1) - canvas.fromFixed(horizonPointAt(canvas.toFixed(wallLimit)).x);
        if (!ballPastLine) {
            paintGoalImage(g, netX);
        }
        if (!ballNearKeeper) {
            ballOnPitch.draw(g, horizonPointAt(ballOnPitch.body.z));
        }
        if (state >= 4 && state <= 6) {
            paintAfterimages(g);
        }
        shot.showShadow = shot.body.z != ballOnPitch.body.z;
        shot.draw(g, horizonPointAt(shot.body.z));
        if (ballPastLine) {
            paintGoalImage(g, netX);
        }
        if (ballNearKeeper) {
            ballOnPitch.draw(g, horizonPointAt(ballOnPitch.body.z));
        }
        keeper.draw(g, horizonPointAt(keeper.body.z));
    }

    void paintHud(Graphics g) {
        for (int slot = 0; slot < ballCount; slot++) {
            int ballX = 10 + ballOutlineWidth * slot + 1 + (ballOutlineWidth >> 1);
            ImageSprite spr = (ImageSprite) hudBallSprite.getSelf();
            if (slot < bounceIndex) {
                g.drawImage(hudBallOutline, ballX, 10, 3);
            } else if (zoneUsed[slot]) {
                spr = (ImageSprite) hudBallSpriteAlt.getSelf();
            }
            if (slot == bounceIndex) {
                spr.drawFrame(g, ballX, 10, ballAnimFrame, 3);
                if (ballAnimFrame < spr.frameCount - 1) {
                    ballAnimFrame++;
                }
                continue;
            }
            if (slot > bounceIndex) {
                spr.drawFrame(g, ballX, 10, spr.frameCount - 1, 3);
            }
        }
    }

    void paintGoalImage(Graphics g, int x) {
        g.drawImage(goalImage, x, 144, 33);
        int netLeft = x - (netPixelWidth >> 1);
        int innerW = canvas.toFixed(netPixelWidth - 8);
        int innerH = canvas.toFixed(netPixelHeight - 4);
        int zW = innerW / netColumns;
        int zH = innerH / 3;
        int mask = targetMask;
        int wx = netLeft + 4;
        int wy = 144 - canvas.fromFixed(innerH);
        g.setColor(MenuScreen.flashColors[flashIndex]);
        if ((mask & 0x7FFF) == 0x7FFF) {
            drawZoneRect(g, wx, wy, wx, wy, canvas.fromFixed(innerW), canvas.fromFixed(innerH));
            mask &= 0xFFFF8000;
        }
        if ((mask & 0x003F) == 0x003F) {
            drawZoneRect(g, wx, wy, wx, wy, canvas.fromFixed(zW << 1), canvas.fromFixed(innerH));
            mask &= 0xFFFFFFC0;
        }
        if ((mask & 0x7E00) == 0x7E00) {
            drawZoneRect(g, wx, wy, wx + canvas.fromFixed(innerW - (zW << 1)), wy, canvas.fromFixed(zW << 1), canvas.fromFixed(innerH));
            mask &= 0xFFFF81FF;
        }
        if ((mask & 0x36DB) == 0x36DB) {
            drawZoneRect(g, wx, wy, wx, wy, canvas.fromFixed(innerW), canvas.fromFixed(zH << 1));
            mask &= 0xFFFFC924;
        }
        if ((mask & 0x6DB6) == 0x6DB6) {
            drawZoneRect(g, wx, wy, wx, 144 - canvas.fromFixed(zH << 1), canvas.fromFixed(innerW), canvas.fromFixed(zH << 1));
            mask &= 0xFFFF9249;
        }
        if ((mask & 0x0007) == 0x0007) {
            drawZoneRect(g, wx, wy, wx, wy, canvas.fromFixed(zW), canvas.fromFixed(innerH));
            mask &= 0xFFFFFFF8;
        }
        if ((mask & 0x01C0) == 0x01C0) {
            drawZoneRect(g, wx, wy, wx + canvas.fromFixed(zW << 1), wy, canvas.fromFixed(zW), canvas.fromFixed(innerH));
            mask &= 0xFFFFFE3F;
        }
        if ((mask & 0x7000) == 0x7000) {
            drawZoneRect(g, wx, wy, wx + canvas.fromFixed(innerW - zW), wy, canvas.fromFixed(zW), canvas.fromFixed(innerH));
            mask &= 0xFFFF8FFF;
        }
        if ((mask & 0x1249) == 0x1249) {
            drawZoneRect(g, wx, wy, wx, wy, canvas.fromFixed(innerW), canvas.fromFixed(zH));
            mask &= 0xFFFFEDB6;
        }
        if ((mask & 0x2492) == 0x2492) {
            drawZoneRect(g, wx, wy, wx, 144 - canvas.fromFixed(zH << 1), canvas.fromFixed(innerW), canvas.fromFixed(zH));
            mask &= 0xFFFFDB6D;
        }
        if ((mask & 0x4924) == 0x4924) {
            drawZoneRect(g, wx, wy, wx, 144 - canvas.fromFixed(zH), canvas.fromFixed(innerW), canvas.fromFixed(zH));
            mask &= 0xFFFFB6DB;
        }
        if (mask != 0) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < netColumns; col++) {
                    if ((mask & zoneMasks[row][col]) != 0) {
                        drawZoneRect(g, wx, wy, wx + canvas.fromFixed(col * zW), 144 - canvas.fromFixed((row + 1) * zH), canvas.fromFixed(zW), canvas.fromFixed(zH));
                    }
                }
            }
        }
        g.setClip(0, 0, 480, 360);
    }

    void drawZoneRect(Graphics g, int baseX, int baseY, int x, int y, int w, int h) {
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    MovingPoint horizonPointAt(int z) {
        MovingPoint pt = new MovingPoint(0, 0);
        pt.x = horizonPoints[0].x;
        for (int i = 0; i < 20; i++) {
            if (z <= horizonPoints[i].y) {
                pt.x = horizonPoints[i].x;
                break;
            }
        }
        return pt;
    }

    void buildHorizon() {
        for (int i = 0; i < 20; i++) {
            int y = canvas.fromFixed((i + 1) * netHeight / 20);
            horizonPoints[i] = new MovingPoint(screenWidth - 480 >> 1, y);
        }
    }

    void scrollCamera() {
        if (cameraX != cameraTargetX) {
            cameraX += (cameraTargetX - cameraX) / 4;
            if (Math.abs(cameraX - cameraTargetX) < 4) {
                cameraX = cameraTargetX;
            }
            int offset = (screenWidth >> 1) + cameraX - 240;
            horizonOrigin.x = canvas.toFixed(offset);
            for (int i = 0; i < 20; i++) {
                long ratio = canvas.mulFixedLong(canvas.toFixed(cameraX), (long) (gravity - horizonPoints[i].y));
                long normalizedRatio = canvas.divFixedLong(ratio, gravity);
                horizonPoints[i].x = horizonOrigin.x - (canvas.toFixed(cameraX) - (int) normalizedRatio);
            }
            camera.x = horizonPoints[horizonPoints.length - 1].x;
        }
    }

    void computeCameraTarget() {
        cameraTargetX = canvas.fromFixed(balls[activeBallIndex].body.x) - (screenWidth >> 1);
    }

    void paintCrowdRows(Graphics g, int phase) {
        super.paintCrowdRows(g, phase);
    }

    void paintPitchLines(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.drawLine(0, 144, 480, 144);
        int bigW = goalImage.getWidth() * 3 >> 1;
        int bigCap = bigW + (bigW >> 3);
        int bigRightX = screenWidth - bigW >> 1;
        int bigLeftX = bigRightX - canvas.fromFixed(horizonPointAt(canvas.toFixed(wallLimit)).x);
        int capRightX = screenWidth - bigCap >> 1;
        int capLeftX = capRightX - canvas.fromFixed(horizonPointAt(encodeAngle(192)).x);
        g.drawLine(bigLeftX, 144, capLeftX, 192);
        g.drawLine(capLeftX, 192, capLeftX + bigCap, 192);
        g.drawLine(bigLeftX + bigW, 144, capLeftX + bigCap, 192);
        int vpCenter = (screenWidth >> 1) - canvas.fromFixed(horizonPointAt(encodeAngle(288) + canvas.toFixed(wallLimit) >> 1).x);
        g.fillArc(vpCenter - 4, 238, 8, 4, 0, 360);
        g.fillRect(0, 288, 480, 2);
        int centerCircleLeft = (screenWidth >> 1) - canvas.fromFixed(horizonPointAt(encodeAngle(288)).x);
        g.drawArc(centerCircleLeft - 52, 278, 104, 20, 180, 180);
        g.drawArc(centerCircleLeft - 52, 278 + 1, 104, 20, 180, 180);
    }

    void paintAfterimages(Graphics g) {
        Vector<Point3> trail = new Vector();
        GoalPost ghost = new GoalPost(canvas, balls[activeBallIndex].body.copy());
        ghost.setStrength(98);
        ghost.body.setVelocity(canvas.fromFixed(aimVector.dx), canvas.fromFixed(aimVector.dy), canvas.fromFixed(aimVector.dz));
        for (int i = 0; i < 5; i++) {
            ghost.tick();
            trail.addElement(ghost.body.copy());
        }
        for (int i = 4; i >= 0; i--) {
            ghost.body = trail.elementAt(i);
            MovingPoint pt = horizonPointAt(ghost.body.z);
            boolean shouldFlash = state == 5 && i == 2;
            int flashPixel = canvas.frameCount % 8 >> 1;
            int bendX = canvas.sinFixed(25 * (i + 1));
            ghost.body.x += canvas.mulFixed(bendX, -(balls[activeBallIndex].pendingDx >> 1));
            int sx;
            if (i == 4) {
                sx = canvas.fromFixed(ghost.body.x) - canvas.fromFixed(pt.x) - 1;
            } else {
                sx = canvas.fromFixed(ghost.body.x) - canvas.fromFixed(pt.x);
            }
            int sy = reverseAngle(ghost.body.z) - canvas.fromFixed(ghost.body.y);
            if (state == 6) {
                int row = 0;
                if (i < powerLevel) {
                    row = 3;
                }
                meterSprite.drawAtWithArg(g, sx, sy, i, row, 33);
            } else {
                meterSprite.drawAtWithArg(g, sx, sy, i, meterSprite.row, 33);
            }
            if (shouldFlash) {
                arrowSprite.drawAtWithArg(g, sx - (meterSprite.width >> 1) - flashPixel, sy, 0, 0, 40);
                arrowSprite.drawAtWithArg(g, sx + (meterSprite.width >> 1) + flashPixel, sy, 1, 0, 36);
            }
        }
    }

    void onTick(int keys, int held, long now) {
        if (keys == 131072 && state != 12) {
            canvas.suspendScreen();
            return;
        }
        if (keys == 1048576 && MenuScreen.cheatActive && state < 12) {
            score = 1000;
            showGoalMessage();
            state = 12;
            return;
        }
        if (lastEventTime > 0L) {
            currentTime += now - lastEventTime;
        }
        lastEventTime = now;
        if (state >= 3 && state <= 6) {
            if (state == 4 || state == 5) {
                meterSprite.advanceRow(currentTime);
            }
            if ((keys & 4128) != 0) {
                System.out.println("Increment Aiming state: " + state);
                onKickPressed();
            } else if (keys == 131072) {
                onKickReleased();
            }
        }
        keeper.update(currentTime);
        updateKeeper();
        updateMessages(currentTime);
        if (flashTime < currentTime) {
            flashTime = currentTime + 150L;
            flashIndex = ++flashIndex % MenuScreen.flashColors.length;
        }
        scrollCamera();
        if (state >= 8) {
            for (int i = 0; i < 3; i++) {
                balls[i].advance(now);
            }
        }
        if (state > 1 && state < 12) {
            onExit();
            onReady();
        }
        switch (state) {
            case 0:
                if ((keys & 4128) != 0) {
                    nextPenaltyOption();
                    break;
                }
                break;
            case 1:
                if (checkInterrupt(keys)) {
                    state = 3;
                    canvas.hud.updateMessage(canvas.strings[237 + currentShot], 237 + currentShot);
                    break;
                }
                break;
            case 2:
                startShot();
                state = 3;
                break;
            case 4:
                adjustAim(keys, held, currentTime);
                break;
            case 5:
                adjustBend(keys, held, currentTime);
                break;
            case 6:
                cyclePower();
                break;
            case 7:
                if (keeper.sprite.frame == 1) {
                    placeKeeperBall();
                    state = 8;
                    break;
                }
                break;
            case 8:
                checkBallAtGoalLine(balls[activeBallIndex]);
                break;
            case 9:
                clampCamera(balls[activeBallIndex]);
                if (!balls[activeBallIndex].body.isMoving()) {
                    finishShot();
                    break;
                }
                break;
            case 10:
                clampCamera(balls[activeBallIndex]);
                if (resultDelayUntil < currentTime) {
                    if (bounceIndex <= 0 || isHomeSide && score >= scoreTargets[canvas.mode][1]) {
                        state = 11;
                        if (keeper.nextBody != null) {
                            keeper.body = keeper.nextBody;
                            keeper.nextBody = null;
                        }
                        boolean keeperLooksLeft = canvas.fromFixed(keeper.body.x) < 240 + canvas.fromFixed(horizonPointAt(keeper.body.z).x);
                        keeper.body.setVelocity(keeperLooksLeft ? 80 : -80, 0, 0);
                        keeper.setState(1, keeperLooksLeft ? 0 : 4);
                        break;
                    }
                    state = 2;
                    break;
                }
                break;
            case 11:
                if (!keeper.isOnScreen(horizonPointAt(keeper.body.z))) {
                    showGoalMessage();
                    state = 12;
                    break;
                }
                break;
            case 12:
                if ((keys & 4128) != 0 || (keys & 131072) != 0) {
                    state = 13;
                    break;
                }
                break;
            case 13:
                if (clipStart < 479) {
                    clipStart += 30;
                    break;
                }
                handleResultMenu();
                break;
        }
    }

    void updateKeeper() {
        if (ballOnPitch.state == 6) {
            if (!ballOnPitch.body.isMoving()) {
                ballOnPitch.body.moveTowards(ballOnPitch.target, 20);
            } else if (ballOnPitch.isNear()) {
                resetBallOnPitch();
                if (state == 9) {
                    finishShot();
                }
            }
        } else {
            ballOnPitch.body.stop();
        }
        ballOnPitch.update(currentTime);
    }

    void resetBallOnPitch() {
        ballOnPitch.body = ballOnPitch.target.copy();
        ballOnPitch.setState(0, 6);
    }

    void checkBallAtGoalLine(GoalPost shot) {
        int z = canvas.fromFixed(shot.body.z);
        int refZ = canvas.fromFixed(ballOnPitch.body.z);
        if (z + shot.halfWidth >= refZ) {
            state = 9;
            if (wrongArea) {
                findZone(shot);
                if (ballOnPitch.state != 3) {
                    ballOnPitch.lockTo(shot);
                } else {
                    shot.reverse(2, GoalPost.SAVE_BOUNCE);
                    shot.body.z = ballOnPitch.body.z - canvas.toFixed(shot.halfWidth);
                }
                return;
            }
        } else if (z > refZ + canvas.fromFixed(keeper.body.z) >> 1 && !netChecked) {
            checkZoneHit();
        } else if (shot.body.dz == 0) {
            System.out.println("lameDuck. go to next state");
            state = 9;
            ballInNet = false;
            finishShot();
        }
    }

    void checkGoalHit(GoalPost shot) {
        System.out.println("checkForGoal");
        int x = canvas.fromFixed(shot.body.x);
        int y = canvas.fromFixed(shot.body.y);
        ballInNet = true;
        if (y > netPixelHeight) {
            System.out.println("flew over the net");
            messageCode = 276;
            ballInNet = false;
            finishShot();
            return;
        }
        if (y + shot.halfWidth >= netPixelHeight - 4 && y - shot.halfWidth <= netPixelHeight) {
            canvas.playSound(6);
            System.out.println("hit top post. y: " + y + " radius: " + shot.halfWidth + " net_h: " + netPixelHeight);
            if (y >= netPixelHeight - 2) {
                System.out.println("too high");
                shot.body.dy += shot.body.dy >> 2;
                messageCode = 276;
                ballInNet = false;
                finishShot();
                return;
            }
            if (shot.body.dy < 0) {
                shot.body.dy <<= 1;
            } else {
                shot.reverse(1, GoalPost.POST_BOUNCE);
            }
        }
        if (x + shot.halfWidth >= netLeftX && x - shot.halfWidth <= netLeftX - 4) {
            System.out.println("hit left post");
            if (shot.body.dx > 0) {
                shot.body.dx <<= 1;
            } else {
                shot.reverse(0, GoalPost.POST_BOUNCE);
            }
            canvas.playSound(6);
        } else if (x + shot.halfWidth >= netLeftX + netPixelWidth - 4 && x - shot.halfWidth <= netLeftX + netPixelWidth) {
            System.out.println("hit right post");
            if (shot.body.dx < 0) {
                shot.body.dx <<= 1;
            } else {
                shot.reverse(0, GoalPost.POST_BOUNCE);
            }
            canvas.playSound(6);
        } else if (x - shot.halfWidth >= netLeftX && x + shot.halfWidth <= netLeftX + netPixelWidth) {
            System.out.println("The ball is in the net!!");
            shot.body.damp();
        } else {
            System.out.println("missed horribly");
            ballInNet = false;
            finishShot();
        }
        if (ballInNet) {
            canvas.playSound(5);
        }
    }

    void clampCamera(GoalPost shot) {
        int x = canvas.fromFixed(shot.body.x);
        int y = canvas.fromFixed(shot.body.y);
        int z = canvas.fromFixed(shot.body.z);
        if (z >= wallLimit) {
            if (!postChecked) {
                postChecked = true;
                checkGoalHit(shot);
                return;
            }
            if (ballInNet) {
                shot.body.damp();
                if (y > netPixelHeight) {
                    shot.body.damp();
                    shot.reverse(1, GoalPost.NET_BOUNCE);
                    shot.body.y = Math.min(canvas.toFixed(netPixelHeight), shot.body.y);
                }
                if (z > wallLimit + 20) {
                    shot.body.damp();
                    shot.body.dz = 0;
                    shot.body.z = Math.min(canvas.toFixed(wallLimit + 20), shot.body.z);
                }
                if (x - shot.halfWidth < netLeftX + 4 || x + shot.halfWidth > netLeftX + netPixelWidth - 4) {
                    shot.body.damp();
                    shot.reverse(0, GoalPost.NET_BOUNCE);
                    shot.body.x = canvas.clamp(shot.body.x, canvas.toFixed(netLeftX + 4 + shot.halfWidth), canvas.toFixed(netLeftX + netPixelWidth - 4 - shot.halfWidth));
                    return;
                }
                return;
            }
            if (z > canvas.fromFixed(netHeight) + (shot.halfWidth << 1)) {
                if (y > wallAdvertSprite.height) {
                    shot.visible = false;
                    return;
                }
                shot.reverse(2, GoalPost.NET_BOUNCE);
                shot.body.z = Math.min(netHeight, shot.body.z);
            }
        }
    }

    void checkZoneHit() {
        GoalPost predicted = balls[activeBallIndex].copy();
        int refZ = canvas.fromFixed(ballOnPitch.body.z);
        boolean missed = false;
        // simulate the shot forward until it reaches the goal line
        while (canvas.fromFixed(predicted.body.z) < wallLimit) {
            predicted.tick();
            if (predicted.body.dz <= 0) {
                System.out.println("ball didn't reach net?");
                missed = true;
                messageCode = 277;
                break;
            }
        }
        if (!missed) {
            int zone = findZone(predicted);
            wrongArea = false;
            if (zone != -1) {
                if ((zone & targetMask) == 0) {
                    System.out.println("not in correct area");
                    wrongArea = true;
                } else {
                    int minPower = aimTable[currentShot][powerIndex];
                    if (minPower != 0) {
                        if (minPower < 0) {
                            if (powerLevel > -minPower) {
                                System.out.println("not weak enough");
                                wrongArea = true;
                                messageCode = 275;
                            }
                        } else if (powerLevel < minPower) {
                            System.out.println("not powerful enough. our power: " + powerLevel + " target power: " + minPower);
                            wrongArea = true;
                            messageCode = 274;
                        }
                    }
                    int minBend = aimTable[currentShot][bendIndex];
                    if (minBend != 0 && Math.abs(balls[activeBallIndex].pendingDx) / BallSettings.jitter < minBend) {
                        System.out.println("wrong bend: pow: " + minBend + "bendX: " + Math.abs(balls[activeBallIndex].pendingDx) / BallSettings.jitter);
                        wrongArea = true;
                        messageCode = 273;
                    }
                }
            }
            boolean reachable = true;
            int minBendVal = aimTable[currentShot][bendIndex];
            if (!wrongArea && (minBendVal != 0 || powerLevel >= 3)) {
                reachable = false;
            }
            if ((zone & 0x3F) != 0) {
                ballOnPitch.prepareCatch(reachable ? 4 : 0);
            } else if ((zone & 0x7E00) != 0) {
                ballOnPitch.prepareCatch(reachable ? 0 : 4);
            } else if (!wrongArea) {
                if ((targetMask & 0x7000) == 0 && (targetMask & 0xE00) == 0) {
                    ballOnPitch.prepareCatch(4);
                } else {
                    ballOnPitch.prepareCatch(0);
                }
            }
        }
        netChecked = true;
    }

    int findZone(GoalPost shot) {
        int x = canvas.fromFixed(shot.body.x);
        int y = canvas.fromFixed(shot.body.y);
        int zoneBottom = zoneStepY;
        if (x <= netLeftX || x >= netLeftX + netPixelWidth) {
            System.out.println("no area found - outside of net");
            return -1;
        }
        for (int row = 0; row < 3; row++) {
            int zoneLeft = canvas.toFixed(netLeftX);
            for (int col = 0; col < netColumns; col++) {
                zoneLeft += zoneStepX;
                if (y < canvas.fromFixed(zoneBottom) && x < canvas.fromFixed(zoneLeft)) {
                    System.out.println("area found: i: " + row + " j: " + col);
                    return zoneMasks[row][col];
                }
            }
            zoneBottom += zoneStepY;
        }
        System.out.println("no area found - outside of net");
        return -1;
    }

    void placeKeeperBall() {
        int postZ = BallSettings.lowerLine - BallSettings.midLine;
        int kickZ = BallSettings.midLine + postZ / 6 * powerLevel;
        if (balls[activeBallIndex].pendingDx < 0) {
            balls[activeBallIndex].pendingDx += (5 - powerLevel) * BallSettings.jitter >> 1;
        } else if (balls[activeBallIndex].pendingDx > 0) {
            balls[activeBallIndex].pendingDx -= (5 - powerLevel) * BallSettings.jitter >> 1;
        }
        balls[activeBallIndex].body.setVelocity(canvas.fromFixed(aimVector.dx), canvas.fromFixed(aimVector.dy), canvas.fromFixed(kickZ));
    }

    void finishShot() {
        if (ballInNet) {
            zoneUsed[bounceIndex - 1] = true;
            resultCode = 0;
            int shotScore = 300 + resultCode * 100;
            score += shotScore;
            showMessageAt(canvas.strings[resultCode > 0 ? 58 : 57] + " +" + shotScore, currentTime, canvas.fromFixed(camera.x) + 240);
            keeper.startArc();
            onEnter();
            startFlash();
        } else {
            resultCode = -1;
            showHeader = false;
            keeper.onEnter();
        }
        bounceIndex--;
        resetBallAnim();
        resultDelayUntil = currentTime + 1500L;
        state = 10;
    }

    void cyclePower() {
        if (powerTickUntil < currentTime) {
            powerTickUntil = currentTime + 200L;
            powerLevel = ++powerLevel % 6;
        }
    }

    void adjustAim(int keys, int held, long now) {
        int moveLeft = inputHeld(keys, held, 2056, now);
        aimVector.dx = Math.max(BallSettings.topLeftX, aimVector.dx - canvas.toFixed(10) * moveLeft);
        int moveRight = inputHeld(keys, held, 8208, now);
        aimVector.dx = Math.min(BallSettings.topRightX, aimVector.dx + canvas.toFixed(10) * moveRight);
        int moveUp = inputHeld(keys, held, 32772, now);
        aimVector.dy = Math.max(BallSettings.leftBound, aimVector.dy - canvas.toFixed(5) * moveUp);
        int moveDown = inputHeld(keys, held, 514, now);
        aimVector.dy = Math.min(BallSettings.rightBound, aimVector.dy + canvas.toFixed(5) * moveDown);
    }

    void adjustBend(int keys, int held, long now) {
        int pullLeft = inputHeld(keys, held, 2056, now);
        balls[activeBallIndex].pendingDx = Math.min(BallSettings.rightShift, balls[activeBallIndex].pendingDx + BallSettings.jitter * pullLeft);
        int pullRight = inputHeld(keys, held, 8208, now);
        balls[activeBallIndex].pendingDx = Math.max(BallSettings.leftShift, balls[activeBallIndex].pendingDx - BallSettings.jitter * pullRight);
    }

    int inputHeld(int keys, int held, int mask, long now) {
        if ((keys & mask) != 0 || (held & mask) != 0) {
            if ((keys & mask) != 0) {
                swayActive = false;
                return 1;
            }
            if (swayTimeout < now) {
                if (swayActive) {
                    return 1;
                }
                swayTimeout = now + 200L;
                swayActive = true;
            }
        }
        return 0;
    }

    void onKickPressed() {
        switch (state) {
            case 3:
                if (messageCode != -1) {
                    canvas.hud.updateMessage(canvas.strings[237 + currentShot], 237 + currentShot);
                    messageCode = -1;
                    break;
                } else {
                    canvas.hud.hideMessage();
                    state++;
                    setDisplayState((byte) 2, (byte) 7);
                    break;
                }
            case 4:
            case 5:
                state++;
                break;
            case 6:
                setDisplayState(savedStateA, (byte) 7);
                keeper.launch(balls[activeBallIndex], -1, -1);
                state = 7;
                if (ballOnPitch.state != 0) {
                    resetBallOnPitch();
                }
                break;
        }
    }

    void onKickReleased() {
        switch (state) {
            case 3:
                break;
            case 4:
                setDisplayState(savedStateA, (byte) 7);
                canvas.hud.showMessage(canvas.strings[237 + currentShot], 237 + currentShot);
                state--;
                break;
            case 5:
                balls[activeBallIndex].pendingDx = 0;
                state--;
                break;
            case 6:
                powerLevel = 0;
                state--;
                break;
        }
    }

    void nextPenaltyOption() {
        retryCount++;
        if (retryCount >= scoreLevels.length) {
            canvas.hud.hideMessage();
            state = 1;
            return;
        }
        canvas.hud.updateMessage(canvas.strings[scoreLevels[retryCount]], scoreLevels[retryCount]);
    }

    boolean canPause() {
        return state < 12;
    }
}
