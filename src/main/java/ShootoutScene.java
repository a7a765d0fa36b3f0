/*
 * Runs a shootout round over the stadium scene. Five challenges are shuffled and taken one per
 * shot; each is an aimTable row giving allowed goal cells as a 15-bit mask, a power rule and a
 * bend rule. onMenuAction builds assets and geometry in six ordered steps. onTick then drives a
 * state machine through aiming (direction, bend, power), the kick, the flight and a result pause,
 * repeating until bounceIndex counts down to 0 or the home score reaches its threshold. Three
 * balls rotate through activeBallIndex. Mid-flight, checkZoneHit predicts the landing and sets
 * wrongArea, which lets the keeper stop the ball; checkGoalHit and clampCamera handle posts, net
 * and wall, and finishShot scores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class ShootoutScene extends StadiumScene implements Difficulty {

    // ── Shot & aim system ─────────────────────────────────────
    final int powerLevels = 3;
    /**
     * Shots per shootout. It is also the length of shotOrder and zoneUsed and the size of the
     * block of aimTable rows picked by targetIndex, so with 20 rows only targetIndex 0 to 3 has a
     * full block.
     */
    final int maxRounds = 5;
    /**
     * Column positions inside an aimTable row: checkZoneHit reads the power rule from column
     * powerIndex and the bend rule from column bendIndex, while the zone mask in column 0 is read
     * directly.
     */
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

    final int hitNone = 0;
    final int hitLeft = 1;
    final int hitRight = 2;
    final int hitTop = 3;

    // ── Ball body ─────────────────────────────────────────────
    final int maxBalls = 20;
    /**
     * Reference depth for the parallax in scrollCamera: each horizon row is shifted by cameraX
     * scaled by (horizonDepth - row y) / horizonDepth.
     */
    public static final int horizonDepth = StadiumScene.encodeAngle(-90);
    final int kickSpeed = 200;
    final int kickSpread = 20;
    final int kickHeight = 150;

    // ── Entities ──────────────────────────────────────────────
    Ball[] balls;                   // the three balls in the kicking rotation
    Enemy kicker;
    Enemy goalkeeper;
    MovingPoint[] horizonPoints;
    MovingPoint horizonOrigin;

    // ── Sprites ───────────────────────────────────────────────
    Sprite meterSprite;                 // ball path indicator
    Sprite arrowSprite;                 // bend indicator arrows

    // ── Timers ───────────────────────────────────────────────
    long flashTime;
    /**
     * Index into MenuScreen.flashColors for the target-zone outline; onTick steps it every 150 ms
     * and wraps at the table length.
     */
    int flashIndex;

    // ── Display ───────────────────────────────────────────────
    int screenWidth;
    /**
     * Back-wall depth in fixed point, from the stadium and advert sprite heights; buildHorizon
     * spreads its 20 rows up to it, and clampCamera bounces or hides balls that go past it.
     */
    int wallDepth;
    /**
     * Horizontal camera offset in world pixels; scrollCamera eases it toward cameraTargetX.
     */
    int cameraX;
    int cameraTargetX;
    Point3 aimVector;                   // shot velocity being aimed

    // ── State / menu ──────────────────────────────────────────
    long resultDelayUntil;
    /**
     * Time after which cyclePower may step powerLevel again.
     */
    long powerTickUntil;
    /**
     * Auto-repeat timer and flag for inputHeld. One pair serves every direction mask, so a fresh
     * press of any key restarts the repeat delay for all of them.
     */
    long swayTimeout;
    boolean swayActive;
    int activeBallIndex;               // which of the 3 pool balls is in play
    /**
     * Zone mask of the current challenge, copied from column 0 of its aimTable row; each set bit
     * is one grid cell the shot may land in (see zoneMasks).
     */
    int targetMask;
    /**
     * Shot power 0 to 5, cycled in state 6. It sets the kick's forward speed and the bend loss in
     * placeKeeperBall, and it is checked against the power rule in checkZoneHit.
     */
    int powerLevel;
    /**
     * Guards so checkGoalHit runs once, when the ball first reaches the goal line, and
     * checkZoneHit runs once per shot (netChecked); startShot clears both.
     */
    boolean postChecked;
    /**
     * Set by checkGoalHit when the ball enters the goal mouth, and left set after post or bar
     * contacts that don't end the shot; finishShot scores only when it is true.
     */
    boolean ballInNet;
    boolean netChecked;
    /**
     * Set by checkZoneHit when the predicted cell, the power or the bend breaks the challenge;
     * checkBallAtGoalLine then lets the keeper stop the ball.
     */
    boolean wrongArea;
    /**
     * -1 before any shot and after a miss, 0 after a scored shot; as finishShot sets it to 0
     * before use, shotScore is always 300.
     */
    int resultCode;

    // ── Shot order ────────────────────────────────────────────
    int currentShot;
    int[] shotOrder;               // shuffled challenge order
    /**
     * Indexed by shot slot (bounceIndex - 1 when the shot finishes); true marks a scored shot, and
     * paintHud then uses the alternate ball icon.
     */
    boolean[] zoneUsed;            // which shots were scored

    // ── Goal net rendering ────────────────────────────────────
    int netLeftX;
    /**
     * Goal image size in pixels, used as the net box in the hit tests; netLeftX centres that box
     * in the 1440-pixel world.
     */
    int netPixelWidth;
    int netPixelHeight;
    int zoneStepX;                 // net width divided among zones (fixed)
    int zoneStepY;                 // net height divided among zones (fixed)

    // ── Message button ────────────────────────────────────────
    short messageCode;
    boolean shotFinished;

    /**
     * Sizes shotOrder and zoneUsed by maxRounds before init runs. goalPostX converts the fixed
     * depth from encodeAngle(288) to pixels, and every ball is placed at that third coordinate.
     */
    ShootoutScene(GameCanvas2 canvas, boolean isHome) {
        super(canvas, isHome);
        shotOrder = new int[maxRounds];
        zoneUsed = new boolean[maxRounds];
        horizonPoints = new MovingPoint[20];
        balls = new Ball[3];
        goalPostX = game.fromFixed(encodeAngle(288));
        init();
    }

    /**
     * bounceIndex counts shots left, from 5 down as shots finish, and indexes shotOrder as
     * bounceIndex - 1; messageCode -1 means no pending message.
     */
    void init() {
        score = 0;
        bounceIndex = 5;
        resultCode = -1;
        ballCount = maxRounds;
        messageCode = -1;
    }

    /**
     * Builds a random permutation of aimTable rows targetIndex*5 to targetIndex*5+4 by drawing
     * without replacement; Math.abs of the remainder keeps pick in 0..size-1. Example: targetIndex
     * 1 gives some order of rows 5 to 9. The first shot comes from the last slot, since
     * bounceIndex starts at 5.
     */
    void chooseShotOrder() {
        Vector<Integer> candidates = new Vector();
        int baseZone = targetIndex * maxRounds;
        for (int i = baseZone; i < baseZone + maxRounds; i++) {
            candidates.addElement(new Integer(i));
        }
        for (int slot = 0; slot < maxRounds; slot++) {
            int pick = Math.abs(game.random.nextInt() % candidates.size());
            shotOrder[slot] = candidates.elementAt(pick).intValue();
            candidates.removeElementAt(pick);
        }
        currentShot = shotOrder[bounceIndex - 1];
        targetMask = aimTable[currentShot][0];
    }

    /**
     * Staged loading: each action 0 to 5 does one step, with the loading display ticked in
     * between. The steps depend on their order: 1 needs screenWidth from 0, 3 places the kicker
     * behind the ball created in 1, and 4 reads the keeper set up in 3 on later shots.
     */
    void onMenuAction(int action) {
        switch (action) {
            case 0:
                loadAssets(true, 16);
                // The world is 1440 pixels wide against a 480-pixel screen; horizonOrigin starts
                // at (1440 - 480) / 2 = 480, so the view opens centred.
                screenWidth = 1440;
                wallDepth = encodeAngle(0 + stadiumSprite.getHeight() + wallAdvertSprite.height);
                horizonOrigin = new MovingPoint(screenWidth - 480 >> 1, 0);
                buildHorizon();
                netPixelWidth = goalImage.getWidth();
                netPixelHeight = goalImage.getHeight();
                netLeftX = screenWidth - netPixelWidth >> 1;
                // Cell size in fixed point, one fifth of the net width and one third of its
                // height; findZone steps through the grid by these.
                zoneStepX = game.toFixed(netPixelWidth) / netColumns;
                zoneStepY = game.toFixed(netPixelHeight) / 3;
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    game.tickLoading();
                    // Three balls sit side by side at the kick depth, each shifted from the centre
                    // by its entry in GameSounds.offsetTable.
                    balls[i] = new Ball(game, (screenWidth >> 1) + GameSounds.offsetTable[i], 0, goalPostX, Ball.HIGH_FRICTION);
                }
                activeBallIndex = 0;
                // With activeBallIndex 0, this resets ball 0 and makes ball 1 the first one in
                // play.
                advanceBall();
                break;
            case 2:
                game.tickLoading();
                meterSprite = new ImageSprite("bend_meter");
                meterSprite.frameDelay = 200;
                meterSprite.setRowRange(0, 2);
                meterSprite.playMode = 3;
                arrowSprite = new ImageSprite("bend_arrows");
                initHud(true);
                break;
            case 3:
                loadLevelObjects();
                game.tickLoading();
                // The kicker starts 15 pixels left of and 30 behind the active ball, the same
                // placement resetKicker uses.
                Point3 kickerStart = new Point3(game.fromFixed(balls[activeBallIndex].body.x) - 15, 0, game.fromFixed(balls[activeBallIndex].body.z) - 30);
                kicker = new Enemy(game, kickerStart, true, 1, 0, 1, 0);
                game.tickLoading();
                // The keeper stands centred, in front of the goal line by the kicker's half width;
                // a copy is kept as the spot resetGoalkeeper returns it to.
                Point3 keeperStart = new Point3(screenWidth >> 1, 0, wallLimit - kicker.halfWidth);
                goalkeeper = new Enemy(game, keeperStart, true, 0, 0, 6, 2);
                goalkeeper.target = keeperStart.copy();
                break;
            case 4:
                chooseShotOrder();
                // On the home side, when either findMarked call returns non-zero, the intro texts
                // are skipped. Otherwise state 0 shows strings 270 to 272, one per press, via
                // nextPenaltyOption.
                if ((game.prefs.findMarked(true) != 0 || game.prefs.findMarked(false) != 0) && isHomeSide) {
                    state = 1;
                } else {
                    state = 0;
                    scoreLevels = new int[]{270, 271, 272};
                    retryCount = 0;
                    game.hud.showTextWithType(game.strings[scoreLevels[retryCount]], scoreLevels[retryCount]);
                }
                break;
            case 5:
                game.endLoading();
        }
    }

    /**
     * Takes the challenge for slot bounceIndex - 1 and shows the pending result message from the
     * last shot if there is one, else the challenge text. The keeper is released from the old ball
     * before advanceBall rotates activeBallIndex, and the kicker is placed after the rotation, so
     * it stands behind the new ball.
     */
    void startShot() {
        currentShot = shotOrder[bounceIndex - 1];
        if (messageCode != -1) {
            game.hud.showTextWithType(game.strings[messageCode], messageCode);
        } else {
            game.hud.showTextWithType(game.strings[237 + currentShot], 237 + currentShot);
        }
        shotFinished = false;
        targetMask = aimTable[currentShot][0];
        goalkeeper.unlock(balls[activeBallIndex]);
        advanceBall();
        resetKicker();
        resetGoalkeeper();
        ballInNet = false;
        netChecked = false;
        postChecked = false;
    }

    /**
     * Puts the ball just used back on its spot, then switches to the next ball. The aim vector
     * starts at the new ball with no sideways speed and GameSounds.lowerLine as forward speed;
     * bend and power start at zero.
     */
    void advanceBall() {
        balls[activeBallIndex].body = new Point3((screenWidth >> 1) + GameSounds.offsetTable[activeBallIndex], 0, goalPostX);
        balls[activeBallIndex].updateSize();
        // Pre-increment and then % 3 cycles the index 0, 1, 2, 0.
        activeBallIndex = ++activeBallIndex % 3;
        computeCameraTarget();
        aimVector = new Point3(balls[activeBallIndex].body.copy());
        aimVector.velX = 0;
        // + binds before >>, so velY starts midway between leftBound and rightBound.
        aimVector.velY = GameSounds.rightBound + GameSounds.leftBound >> 1;
        aimVector.velZ = GameSounds.lowerLine;
        balls[activeBallIndex].clearPending();
        balls[activeBallIndex].visible = true;
        powerLevel = 0;
    }

    void resetKicker() {
        kicker.body = new Point3(game.fromFixed(balls[activeBallIndex].body.x) - 15, 0, game.fromFixed(balls[activeBallIndex].body.z) - 30);
        kicker.setState(0);
    }

    /**
     * Draw order sets the layering: field, pitch lines, then goal, keeper, ball and kicker. The
     * score banner (state 12 on) is drawn before paintScene, and the result banner (state 1) after
     * it.
     */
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

    /**
     * Depth-sorts by hand. The goal is drawn under the ball until the ball is more than 20 pixels
     * past the goal line, then over it, so the ball looks inside the net. The keeper goes under
     * the ball unless the ball is deeper than the keeper. The kicker is always drawn last.
     */
    void paintBallLayer(Graphics g) {
        Ball shot = balls[activeBallIndex];
        boolean ballNearKeeper = shot.body.z > goalkeeper.body.z;
        boolean ballPastLine = game.fromFixed(shot.body.z) > wallLimit + 20;
        // Goal x is the world centre minus the horizon offset at the goal-line depth, so the goal
        // scrolls with the camera.
        int netX = (screenWidth >> 1) - game.fromFixed(horizonPointAt(game.toFixed(wallLimit)).x);
        if (!ballPastLine) {
            paintGoalImage(g, netX);
        }
        if (!ballNearKeeper) {
            goalkeeper.draw(g, horizonPointAt(goalkeeper.body.z));
        }
        if (state >= 4 && state <= 6) {
            paintAfterimages(g);
        }
        // The shadow is dropped while ball and keeper share a depth.
        shot.showShadow = shot.body.z != goalkeeper.body.z;
        shot.draw(g, horizonPointAt(shot.body.z));
        if (ballPastLine) {
            paintGoalImage(g, netX);
        }
        if (ballNearKeeper) {
            goalkeeper.draw(g, horizonPointAt(goalkeeper.body.z));
        }
        kicker.draw(g, horizonPointAt(kicker.body.z));
    }

    /**
     * One icon per shot slot. Slots below bounceIndex are shots still to take and show only the
     * outline. The slot equal to bounceIndex, the shot just taken, advances ballAnimFrame once per
     * paint until its last frame, and higher slots show the final frame. At the start bounceIndex
     * is 5, so all five slots are outlines.
     */
    void paintHud(Graphics g) {
        for (int slot = 0; slot < ballCount; slot++) {
            // Icon centre: a 10-pixel margin, one outline width per slot, plus 1, plus half a
            // width; anchor 3 centres the image on that point.
            int ballX = 10 + ballOutlineWidth * slot + 1 + (ballOutlineWidth >> 1);
            ImageSprite spr = (ImageSprite) hudBallSprite.getSelf();
            if (slot < bounceIndex) {
                g.drawImage(hudBallOutline, ballX, 10, 3);
            } else if (zoneUsed[slot]) {
                spr = (ImageSprite) hudBallSpriteAlt.getSelf();
            }
            if (slot == bounceIndex) {
                spr.drawAtWithArg(g, ballX, 10, ballAnimFrame, 3);
                if (ballAnimFrame < spr.frameCount - 1) {
                    ballAnimFrame++;
                }
                continue;
            }
            if (slot > bounceIndex) {
                spr.drawAtWithArg(g, ballX, 10, spr.frameCount - 1, 3);
            }
        }
    }

    /**
     * Draws the goal bottom-centred on the goal line y 144, then outlines the target cells in the
     * flashing colour inside an area inset 4 pixels at each side and the top. Known groups are
     * each drawn as one frame and their bits cleared: the whole net, the left or right two
     * columns, the upper or lower two bands, single columns 0, 2 and 4, and single bands. Leftover
     * bits are drawn cell by cell.
     */
    void paintGoalImage(Graphics g, int x) {
        g.drawImage(goalImage, x, 144, 33);
        int netLeft = x - (netPixelWidth >> 1);
        int innerW = game.toFixed(netPixelWidth - 8);
        int innerH = game.toFixed(netPixelHeight - 4);
        int zW = innerW / netColumns;
        int zH = innerH / 3;
        int mask = targetMask;
        int wx = netLeft + 4;
        int wy = 144 - game.fromFixed(innerH);
        g.setColor(MenuScreen.flashColors[flashIndex]);
        // Example: 0x7E3F is not the full net, but its left two columns (0x003F) and right two
        // columns (0x7E00) each match, giving two frames and no leftover. 0x5005 matches no group
        // and falls to the per-cell loop, which outlines the four corner cells.
        if ((mask & 0x7FFF) == 0x7FFF) {
            drawZoneRect(g, wx, wy, wx, wy, game.fromFixed(innerW), game.fromFixed(innerH));
            mask &= 0xFFFF8000;
        }
        if ((mask & 0x003F) == 0x003F) {
            drawZoneRect(g, wx, wy, wx, wy, game.fromFixed(zW << 1), game.fromFixed(innerH));
            mask &= 0xFFFFFFC0;
        }
        if ((mask & 0x7E00) == 0x7E00) {
            drawZoneRect(g, wx, wy, wx + game.fromFixed(innerW - (zW << 1)), wy, game.fromFixed(zW << 1), game.fromFixed(innerH));
            mask &= 0xFFFF81FF;
        }
        // 0x36DB holds zoneMasks rows 1 and 2 in every column, drawn as the upper two bands;
        // 0x6DB6 holds rows 0 and 1, the lower two.
        if ((mask & 0x36DB) == 0x36DB) {
            drawZoneRect(g, wx, wy, wx, wy, game.fromFixed(innerW), game.fromFixed(zH << 1));
            mask &= 0xFFFFC924;
        }
        if ((mask & 0x6DB6) == 0x6DB6) {
            drawZoneRect(g, wx, wy, wx, 144 - game.fromFixed(zH << 1), game.fromFixed(innerW), game.fromFixed(zH << 1));
            mask &= 0xFFFF9249;
        }
        if ((mask & 0x0007) == 0x0007) {
            drawZoneRect(g, wx, wy, wx, wy, game.fromFixed(zW), game.fromFixed(innerH));
            mask &= 0xFFFFFFF8;
        }
        if ((mask & 0x01C0) == 0x01C0) {
            drawZoneRect(g, wx, wy, wx + game.fromFixed(zW << 1), wy, game.fromFixed(zW), game.fromFixed(innerH));
            mask &= 0xFFFFFE3F;
        }
        if ((mask & 0x7000) == 0x7000) {
            drawZoneRect(g, wx, wy, wx + game.fromFixed(innerW - zW), wy, game.fromFixed(zW), game.fromFixed(innerH));
            mask &= 0xFFFF8FFF;
        }
        // Single bands: 0x1249 is zoneMasks row 2 (top), 0x2492 row 1 and 0x4924 row 0 (bottom).
        // This matches findZone, where row 0 is the lowest height.
        if ((mask & 0x1249) == 0x1249) {
            drawZoneRect(g, wx, wy, wx, wy, game.fromFixed(innerW), game.fromFixed(zH));
            mask &= 0xFFFFEDB6;
        }
        if ((mask & 0x2492) == 0x2492) {
            drawZoneRect(g, wx, wy, wx, 144 - game.fromFixed(zH << 1), game.fromFixed(innerW), game.fromFixed(zH));
            mask &= 0xFFFFDB6D;
        }
        if ((mask & 0x4924) == 0x4924) {
            drawZoneRect(g, wx, wy, wx, 144 - game.fromFixed(zH), game.fromFixed(innerW), game.fromFixed(zH));
            mask &= 0xFFFFB6DB;
        }
        if (mask != 0) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < netColumns; col++) {
                    if ((mask & zoneMasks[row][col]) != 0) {
                        // Cell (row, col) starts col widths from the left edge and (row + 1)
                        // heights above the goal line, so row 0 is the bottom band.
                        drawZoneRect(g, wx, wy, wx + game.fromFixed(col * zW), 144 - game.fromFixed((row + 1) * zH), game.fromFixed(zW), game.fromFixed(zH));
                    }
                }
            }
        }
        // Resets the clip to the full 480 by 360 screen.
        g.setClip(0, 0, 480, 360);
    }

    /**
     * Draws a 2-pixel frame: a w by h outline plus a second one inset by one pixel.
     */
    void drawZoneRect(Graphics g, int baseX, int baseY, int x, int y, int w, int h) {
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Horizontal shift for depth z: the x of the first horizon row whose y is at least z, or of
     * row 0 when z lies beyond every row. Returns a new point with y left at 0.
     */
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

    /**
     * Splits the depth up to wallDepth into 20 even rows, row i ending at (i + 1) / 20 of it, all
     * starting at x offset (1440 - 480) / 2 = 480.
     */
    void buildHorizon() {
        for (int i = 0; i < 20; i++) {
            int y = game.fromFixed((i + 1) * wallDepth / 20);
            horizonPoints[i] = new MovingPoint(screenWidth - 480 >> 1, y);
        }
    }

    /**
     * Moves cameraX a quarter of the gap per tick and snaps when it is under 4 pixels, because a
     * quarter of a smaller gap rounds to 0. Example: from 0 toward 100 it goes 25, 43, 57, 67.
     * Each row then gets x = origin - cameraX * row y / horizonDepth in fixed point, so rows shift
     * in proportion to depth, and the camera follows the deepest row. Nothing changes once the
     * target is reached.
     */
    void scrollCamera() {
        if (cameraX != cameraTargetX) {
            cameraX += (cameraTargetX - cameraX) / 4;
            if (Math.abs(cameraX - cameraTargetX) < 4) {
                cameraX = cameraTargetX;
            }
            int offset = (screenWidth >> 1) + cameraX - 240;
            horizonOrigin.x = game.toFixed(offset);
            for (int i = 0; i < 20; i++) {
                long ratio = game.mulFixedLong(game.toFixed(cameraX), (long) (horizonDepth - horizonPoints[i].y));
                long normalizedRatio = game.divFixedLong(ratio, horizonDepth);
                horizonPoints[i].x = horizonOrigin.x - (game.toFixed(cameraX) - (int) normalizedRatio);
            }
            camera.x = horizonPoints[horizonPoints.length - 1].x;
        }
    }

    /**
     * The target offset is the active ball's x measured from the world centre line.
     */
    void computeCameraTarget() {
        cameraTargetX = game.fromFixed(balls[activeBallIndex].body.x) - (screenWidth >> 1);
    }

    void paintCrowdRows(Graphics g, int phase) {
        super.paintCrowdRows(g, phase);
    }

    /**
     * Draws the goal line at y 144 and a box whose front edge on the goal line is 1.5 goal widths
     * and whose back edge at y 192 is an eighth wider. Each edge is shifted by the horizon offset
     * at its own depth, giving perspective. Example: a 100-pixel goal gives edges of 150 and 168.
     */
    void paintPitchLines(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.drawLine(0, 144, 480, 144);
        int bigW = goalImage.getWidth() * 3 >> 1;
        int bigCap = bigW + (bigW >> 3);
        int bigRightX = screenWidth - bigW >> 1;
        int bigLeftX = bigRightX - game.fromFixed(horizonPointAt(game.toFixed(wallLimit)).x);
        int capRightX = screenWidth - bigCap >> 1;
        int capLeftX = capRightX - game.fromFixed(horizonPointAt(encodeAngle(192)).x);
        g.drawLine(bigLeftX, 144, capLeftX, 192);
        g.drawLine(capLeftX, 192, capLeftX + bigCap, 192);
        g.drawLine(bigLeftX + bigW, 144, capLeftX + bigCap, 192);
        // + binds before >>, so the depth looked up is the mean of the kick-spot depth and the
        // goal-line depth; a small 8 by 4 ellipse is filled there.
        int vpCenter = (screenWidth >> 1) - game.fromFixed(horizonPointAt(encodeAngle(288) + game.toFixed(wallLimit) >> 1).x);
        g.fillArc(vpCenter - 4, 238, 8, 4, 0, 360);
        g.fillRect(0, 288, 480, 2);
        int centerCircleLeft = (screenWidth >> 1) - game.fromFixed(horizonPointAt(encodeAngle(288)).x);
        // Two arcs one pixel apart, sweeping 180 to 360 degrees, draw a thick lower half-ellipse
        // under the line at y 288.
        g.drawArc(centerCircleLeft - 52, 278, 104, 20, 180, 180);
        g.drawArc(centerCircleLeft - 52, 278 + 1, 104, 20, 180, 180);
    }

    /**
     * Previews the aimed shot. A copy of the active ball with gravity 98 takes the aim velocity
     * and is ticked five times. The five positions are drawn far to near, so nearer markers
     * overlap, each pushed sideways by sin(25 * (i + 1)) times minus half the pending bend.
     */
    void paintAfterimages(Graphics g) {
        Vector<Point3> trail = new Vector();
        Ball ghost = new Ball(game, balls[activeBallIndex].body.copy());
        ghost.setGravity(98);
        ghost.body.setVelocity(game.fromFixed(aimVector.velX), game.fromFixed(aimVector.velY), game.fromFixed(aimVector.velZ));
        for (int i = 0; i < 5; i++) {
            ghost.tick();
            trail.addElement(ghost.body.copy());
        }
        for (int i = 4; i >= 0; i--) {
            ghost.body = trail.elementAt(i);
            MovingPoint pt = horizonPointAt(ghost.body.z);
            // In state 5 the middle marker gets arrows on both sides that bob outward; (frameCount
            // % 8) >> 1 runs 0, 0, 1, 1, 2, 2, 3, 3 pixels.
            boolean shouldFlash = state == 5 && i == 2;
            int flashPixel = game.frameCount % 8 >> 1;
            int bendX = game.sinFixed(25 * (i + 1));
            ghost.body.x += game.mulFixed(bendX, -(balls[activeBallIndex].pendingDx >> 1));
            int sx;
            if (i == 4) {
                sx = game.fromFixed(ghost.body.x) - game.fromFixed(pt.x) - 1;
            } else {
                sx = game.fromFixed(ghost.body.x) - game.fromFixed(pt.x);
            }
            int sy = reverseAngle(ghost.body.z) - game.fromFixed(ghost.body.y);
            // In state 6 the first powerLevel markers use sprite row 3, so power 3 lights markers
            // 0 to 2 and power 5 lights all five; in other states the meter's animated row is
            // used.
            if (state == 6) {
                int row = 0;
                if (i < powerLevel) {
                    row = 3;
                }
                meterSprite.drawAtWithArgs(g, sx, sy, i, row, 33);
            } else {
                meterSprite.drawAtWithArgs(g, sx, sy, i, meterSprite.row, 33);
            }
            if (shouldFlash) {
                arrowSprite.drawAtWithArgs(g, sx - (meterSprite.width >> 1) - flashPixel, sy, 0, 0, 40);
                arrowSprite.drawAtWithArgs(g, sx + (meterSprite.width >> 1) + flashPixel, sy, 1, 0, 36);
            }
        }
    }

    /**
     * Per-frame driver. Key 131072 suspends the screen except on the score screen, where state 12
     * takes it as a continue. currentTime grows by wall-clock deltas, skipping the first call so
     * any gap before it is not counted. The kicker, keeper, messages, flash colour and camera
     * update every frame before the state switch.
     */
    void onTick(int keys, int held, long now) {
        if (keys == 131072 && state != 12) {
            game.suspendScreen();
            return;
        }
        // Cheat key: sets 1000 points and jumps straight to the score screen.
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
        // Aiming states 3 to 6: key mask 4128 moves to the next stage through onKickPressed, and
        // the meter row animates only while aiming or bending.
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
        kicker.update(currentTime);
        updateKeeper();
        updateMessages(currentTime);
        if (flashTime < currentTime) {
            flashTime = currentTime + 150L;
            flashIndex = ++flashIndex % MenuScreen.flashColors.length;
        }
        scrollCamera();
        // Balls are simulated only once a kick is under way (state 8 on).
        if (state >= 8) {
            for (int i = 0; i < 3; i++) {
                balls[i].advance(now);
            }
        }
        if (state > 1 && state < 12) {
            onExit();
            onReady();
        }
        // States: 0 intro texts, 1 until checkInterrupt, 2 set up a shot, 3 ready, 4 aim, 5 bend,
        // 6 power, 7 kick animation, 8 flight, 9 at the goal, 10 result pause, 11 kicker leaving,
        // 12 score screen, 13 wipe to the result menu.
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
                    game.hud.setHint(game.strings[237 + currentShot], 237 + currentShot);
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
                // The ball gets its velocity only when the kicker's sprite reaches frame 1, so the
                // launch lines up with the kick animation.
                if (kicker.sprite.frame == 1) {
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
                    // The round ends when no shots remain or, on the home side, when the score
                    // reaches the mode's second threshold; otherwise state 2 sets up the next
                    // shot.
                    if (bounceIndex <= 0 || isHomeSide && score >= thresholds[game.mode][1]) {
                        state = 11;
                        if (kicker.nextBody != null) {
                            kicker.body = kicker.nextBody;
                            kicker.nextBody = null;
                        }
                        // Compares the kicker with screen centre 240 shifted by the horizon offset
                        // at its depth; the result picks the sign of its speed of 80 and its
                        // facing as it walks off.
                        boolean kickerLooksLeft = game.fromFixed(kicker.body.x) < 240 + game.fromFixed(horizonPointAt(kicker.body.z).x);
                        kicker.body.setVelocity(kickerLooksLeft ? 80 : -80, 0, 0);
                        kicker.setState(1, kickerLooksLeft ? 0 : 4);
                        break;
                    }
                    state = 2;
                    break;
                }
                break;
            case 11:
                if (!kicker.isOnScreen(horizonPointAt(kicker.body.z))) {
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
                // Widens clipStart by 30 pixels per tick until it passes 479, then opens the
                // result menu.
                if (clipStart < 479) {
                    clipStart += 30;
                    break;
                }
                handleResultMenu();
                break;
        }
    }

    /**
     * While the keeper is in state 6 it walks back to its start spot at speed 20. Once near, it is
     * snapped there, and if the ball is still in state 9 the shot is finished. The state check
     * stops finishShot from running twice, because finishShot moves to state 10. In any other
     * keeper state the body is held still.
     */
    void updateKeeper() {
        if (goalkeeper.state == 6) {
            if (!goalkeeper.body.isMoving()) {
                goalkeeper.body.moveTowards(goalkeeper.target, 20);
            } else if (goalkeeper.isNear()) {
                resetGoalkeeper();
                if (state == 9) {
                    finishShot();
                }
            }
        } else {
            goalkeeper.body.stop();
        }
        goalkeeper.update(currentTime);
    }

    void resetGoalkeeper() {
        goalkeeper.body = goalkeeper.target.copy();
        goalkeeper.setState(0, 6);
    }

    /**
     * Runs each tick of state 8. When the ball's front edge reaches the keeper's depth, the shot
     * enters state 9. For a rule-breaking shot the keeper then locks onto the ball, or, in keeper
     * state 3, the ball bounces back along depth and is set just in front of the keeper. Earlier,
     * once past the midpoint, checkZoneHit runs once. A ball whose forward speed reaches 0 first
     * is finished as a miss.
     */
    void checkBallAtGoalLine(Ball shot) {
        int z = game.fromFixed(shot.body.z);
        int refZ = game.fromFixed(goalkeeper.body.z);
        if (z + shot.halfWidth >= refZ) {
            state = 9;
            if (wrongArea) {
                findZone(shot);
                if (goalkeeper.state != 3) {
                    goalkeeper.lockTo(shot);
                } else {
                    shot.reverse(2, Ball.DRAG);
                    shot.body.z = goalkeeper.body.z - game.toFixed(shot.halfWidth);
                }
                return;
            }
        } else if (z > refZ + game.fromFixed(kicker.body.z) >> 1 && !netChecked) {
            checkZoneHit();
        } else if (shot.body.velZ == 0) {
            System.out.println("lameDuck. go to next state");
            state = 9;
            ballInNet = false;
            finishShot();
        }
    }

    /**
     * Judges the ball in pixel heights, with y growing upward. Above the net height it is a miss
     * with message 276. On the 4-pixel crossbar band, a ball within 2 pixels of the top is knocked
     * up and missed; otherwise downward speed is doubled or upward speed reversed. On a 4-pixel
     * post, speed toward the goal doubles or is reversed. Fully between the posts the ball is
     * damped; anything else is a miss.
     */
    void checkGoalHit(Ball shot) {
        System.out.println("checkForGoal");
        int x = game.fromFixed(shot.body.x);
        int y = game.fromFixed(shot.body.y);
        ballInNet = true;
        if (y > netPixelHeight) {
            System.out.println("flew over the net");
            messageCode = 276;
            ballInNet = false;
            finishShot();
            return;
        }
        // Example: net height 60 and half width 5 give contact for y 51 to 60 (above 60 already
        // missed), and y 58 to 60 counts as too high.
        if (y + shot.halfWidth >= netPixelHeight - 4 && y - shot.halfWidth <= netPixelHeight) {
            game.playCue(6);
            System.out.println("hit top post. y: " + y + " radius: " + shot.halfWidth + " net_h: " + netPixelHeight);
            if (y >= netPixelHeight - 2) {
                System.out.println("too high");
                shot.body.velY += shot.body.velY >> 2;
                messageCode = 276;
                ballInNet = false;
                finishShot();
                return;
            }
            if (shot.body.velY < 0) {
                shot.body.velY <<= 1;
            } else {
                shot.reverse(1, Ball.SPIN_RATIO);
            }
        }
        if (x + shot.halfWidth >= netLeftX && x - shot.halfWidth <= netLeftX + 4) {
            System.out.println("hit left post");
            if (shot.body.velX > 0) {
                shot.body.velX <<= 1;
            } else {
                shot.reverse(0, Ball.SPIN_RATIO);
            }
            game.playCue(6);
        } else if (x + shot.halfWidth >= netLeftX + netPixelWidth - 4 && x - shot.halfWidth <= netLeftX + netPixelWidth) {
            System.out.println("hit right post");
            if (shot.body.velX < 0) {
                shot.body.velX <<= 1;
            } else {
                shot.reverse(0, Ball.SPIN_RATIO);
            }
            game.playCue(6);
        } else if (x - shot.halfWidth >= netLeftX && x + shot.halfWidth <= netLeftX + netPixelWidth) {
            System.out.println("The ball is in the net!!");
            shot.body.damp();
        } else {
            System.out.println("missed horribly");
            ballInNet = false;
            finishShot();
        }
        if (ballInNet) {
            game.playCue(5);
        }
    }

    /**
     * Runs from state 9 once the ball reaches the goal line; the first call only runs
     * checkGoalHit. A ball in the net is kept in a box: below the net height, at most 20 pixels
     * behind the line, and 4 pixels inside each post, bouncing off each face it hits. A ball
     * outside the net that goes more than its diameter past the back wall vanishes if it is above
     * the advert height; otherwise it bounces back and is held at wallDepth.
     */
    void clampCamera(Ball shot) {
        int x = game.fromFixed(shot.body.x);
        int y = game.fromFixed(shot.body.y);
        int z = game.fromFixed(shot.body.z);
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
                    shot.reverse(1, Ball.GRAVITY_DIV);
                    shot.body.y = Math.min(game.toFixed(netPixelHeight), shot.body.y);
                }
                if (z > wallLimit + 20) {
                    shot.body.damp();
                    shot.body.velZ = 0;
                    shot.body.z = Math.min(game.toFixed(wallLimit + 20), shot.body.z);
                }
                if (x - shot.halfWidth < netLeftX + 4 || x + shot.halfWidth > netLeftX + netPixelWidth - 4) {
                    shot.body.damp();
                    shot.reverse(0, Ball.GRAVITY_DIV);
                    shot.body.x = game.clamp(shot.body.x, game.toFixed(netLeftX + 4 + shot.halfWidth), game.toFixed(netLeftX + netPixelWidth - 4 - shot.halfWidth));
                    return;
                }
                return;
            }
            if (z > game.fromFixed(wallDepth) + (shot.halfWidth << 1)) {
                if (y > wallAdvertSprite.height) {
                    shot.visible = false;
                    return;
                }
                shot.reverse(2, Ball.GRAVITY_DIV);
                shot.body.z = Math.min(wallDepth, shot.body.z);
            }
        }
    }

    /**
     * Predicts the shot by ticking a copy of the active ball until it reaches the goal line; if
     * its forward speed drops to 0 first, it is marked short with message 277. Otherwise findZone
     * gives the landing cell, and wrongArea is set when that cell is outside targetMask or the
     * power or bend rule fails. The keeper then gets 4 or 0, mirrored between the left and right
     * two columns and flipped by reachable.
     */
    void checkZoneHit() {
        Ball predicted = balls[activeBallIndex].copy();
        int refZ = game.fromFixed(goalkeeper.body.z);
        boolean missed = false;
        // simulate the shot forward until it reaches the goal line
        while (game.fromFixed(predicted.body.z) < wallLimit) {
            predicted.tick();
            if (predicted.body.velZ <= 0) {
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
                    // Power rule: a positive value is a minimum (5 needs powerLevel 5), a negative
                    // one caps power at its magnitude (-1 allows only 0 or 1), and 0 means no
                    // rule.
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
                    // Bend rule: the bend measured in jitter steps must reach the value, so 3
                    // needs |pendingDx| of at least 3 * jitter.
                    if (minBend != 0 && Math.abs(balls[activeBallIndex].pendingDx) / GameSounds.jitter < minBend) {
                        System.out.println("wrong bend: pow: " + minBend + "bendX: " + Math.abs(balls[activeBallIndex].pendingDx) / GameSounds.jitter);
                        wrongArea = true;
                        messageCode = 273;
                    }
                }
            }
            // The shot is unreachable only when it met every rule and either needed bend or was
            // struck at power 3 or more.
            boolean reachable = true;
            int minBendVal = aimTable[currentShot][bendIndex];
            if (!wrongArea && (minBendVal != 0 || powerLevel >= 3)) {
                reachable = false;
            }
            // findZone returns -1 outside the net, and -1 has every bit set, so such a shot takes
            // this first branch.
            if ((zone & 0x3F) != 0) {
                goalkeeper.prepareCatch(reachable ? 4 : 0);
            } else if ((zone & 0x7E00) != 0) {
                goalkeeper.prepareCatch(reachable ? 0 : 4);
            } else if (!wrongArea) {
                if ((targetMask & 0x7000) == 0 && (targetMask & 0xE00) == 0) {
                    goalkeeper.prepareCatch(4);
                } else {
                    goalkeeper.prepareCatch(0);
                }
            }
        }
        netChecked = true;
    }

    /**
     * Maps the ball's pixel position to one zoneMasks bit, scanning bands from the ground up and
     * columns left to right, and returns the first cell whose top is above y and whose right edge
     * is beyond x. Example: net left 100 and width 200 give 40-pixel columns, so x 150 lands in
     * column 1 (right edges 140, 180). Outside the posts or above the third band it returns -1.
     */
    int findZone(Ball shot) {
        int x = game.fromFixed(shot.body.x);
        int y = game.fromFixed(shot.body.y);
        int zoneBottom = zoneStepY;
        if (x <= netLeftX || x >= netLeftX + netPixelWidth) {
            System.out.println("no area found - outside of net");
            return -1;
        }
        for (int row = 0; row < 3; row++) {
            int zoneLeft = game.toFixed(netLeftX);
            for (int col = 0; col < netColumns; col++) {
                zoneLeft += zoneStepX;
                if (y < game.fromFixed(zoneBottom) && x < game.fromFixed(zoneLeft)) {
                    System.out.println("area found: i: " + row + " j: " + col);
                    return zoneMasks[row][col];
                }
            }
            zoneBottom += zoneStepY;
        }
        System.out.println("no area found - outside of net");
        return -1;
    }

    /**
     * Launches the active ball. Forward speed rises from GameSounds.midLine by a sixth of
     * (lowerLine - midLine) per power level. Bend is cut toward zero by (5 - powerLevel) * jitter
     * / 2, so power 5 keeps all of it and power 1 loses 2 jitter steps. Sideways and vertical
     * speed come from the aim vector.
     */
    void placeKeeperBall() {
        int postZ = GameSounds.lowerLine - GameSounds.midLine;
        int kickZ = GameSounds.midLine + postZ / 6 * powerLevel;
        if (balls[activeBallIndex].pendingDx < 0) {
            balls[activeBallIndex].pendingDx += (5 - powerLevel) * GameSounds.jitter >> 1;
        } else if (balls[activeBallIndex].pendingDx > 0) {
            balls[activeBallIndex].pendingDx -= (5 - powerLevel) * GameSounds.jitter >> 1;
        }
        balls[activeBallIndex].body.setVelocity(game.fromFixed(aimVector.velX), game.fromFixed(aimVector.velY), game.fromFixed(kickZ));
    }

    /**
     * A ball in the net marks its slot in zoneUsed, adds 300 points, shows the message at the
     * camera's screen centre and calls kicker.startArc, onEnter and startFlash; a miss clears
     * showHeader. Either way one shot is used up, resetBallAnim runs, and state 10 waits 1500 ms
     * before the next step.
     */
    void finishShot() {
        if (ballInNet) {
            zoneUsed[bounceIndex - 1] = true;
            resultCode = 0;
            int shotScore = 300 + resultCode * 100;
            score += shotScore;
            showMessageAt(game.strings[resultCode > 0 ? 58 : 57] + " +" + shotScore, currentTime, game.fromFixed(camera.x) + 240);
            kicker.startArc();
            onEnter();
            startFlash();
        } else {
            resultCode = -1;
            showHeader = false;
            kicker.onEnter();
        }
        bounceIndex--;
        resetBallAnim();
        resultDelayUntil = currentTime + 1500L;
        state = 10;
    }

    /**
     * Every 200 ms powerLevel steps through 0 to 5 and wraps to 0, so a full cycle takes 1.2
     * seconds.
     */
    void cyclePower() {
        if (powerTickUntil < currentTime) {
            powerTickUntil = currentTime + 200L;
            powerLevel = ++powerLevel % 6;
        }
    }

    /**
     * Each step moves the sideways speed by 10 fixed units within GameSounds.topLeftX to
     * topRightX, and the vertical speed by 5 within leftBound to rightBound; moveUp lowers velY
     * and moveDown raises it.
     */
    void adjustAim(int keys, int held, long now) {
        int moveLeft = inputHeld(keys, held, 2056, now);
        aimVector.velX = Math.max(GameSounds.topLeftX, aimVector.velX - game.toFixed(10) * moveLeft);
        int moveRight = inputHeld(keys, held, 8208, now);
        aimVector.velX = Math.min(GameSounds.topRightX, aimVector.velX + game.toFixed(10) * moveRight);
        int moveUp = inputHeld(keys, held, 32772, now);
        aimVector.velY = Math.max(GameSounds.leftBound, aimVector.velY - game.toFixed(5) * moveUp);
        int moveDown = inputHeld(keys, held, 514, now);
        aimVector.velY = Math.min(GameSounds.rightBound, aimVector.velY + game.toFixed(5) * moveDown);
    }

    /**
     * pullLeft raises pendingDx one jitter step at a time up to GameSounds.rightShift, and
     * pullRight lowers it down to leftShift; paintAfterimages, placeKeeperBall and checkZoneHit
     * all read this value.
     */
    void adjustBend(int keys, int held, long now) {
        int pullLeft = inputHeld(keys, held, 2056, now);
        balls[activeBallIndex].pendingDx = Math.min(GameSounds.rightShift, balls[activeBallIndex].pendingDx + GameSounds.jitter * pullLeft);
        int pullRight = inputHeld(keys, held, 8208, now);
        balls[activeBallIndex].pendingDx = Math.max(GameSounds.leftShift, balls[activeBallIndex].pendingDx - GameSounds.jitter * pullRight);
    }

    /**
     * Returns 1 for a step. A fresh press steps at once and cancels repeat. While a key is only
     * held, the first call arms a 200 ms delay and returns 0; after the delay every call returns
     * 1. Example: press at 0 ms steps; held at 16 ms arms until 216 ms; calls up to 216 ms return
     * 0, and each later call returns 1.
     */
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

    /**
     * In state 3, a pending result message is first replaced by the challenge hint, which uses up
     * that press; the next press hides the HUD and starts aiming. States 4 and 5 move on. State 6
     * launches the kick, resets a keeper whose state is not 0, and waits in state 7 for the kick
     * frame.
     */
    void onKickPressed() {
        switch (state) {
            case 3:
                if (messageCode != -1) {
                    game.hud.setHint(game.strings[237 + currentShot], 237 + currentShot);
                    messageCode = -1;
                    break;
                } else {
                    game.hud.hide();
                    state++;
                    setDisplayState((byte) 2, (byte) 7);
                    break;
                }
            case 4:
            case 5:
                state++;
                break;
            case 6:
                setDisplayState(savedLeftSoftKey, (byte) 7);
                kicker.launch(balls[activeBallIndex], -1, -1);
                state = 7;
                if (goalkeeper.state != 0) {
                    resetGoalkeeper();
                }
                break;
        }
    }

    /**
     * Steps back one stage and undoes it: leaving aim restores the challenge text, leaving bend
     * clears the bend, and leaving power sets it to 0.
     */
    void onKickReleased() {
        switch (state) {
            case 3:
                break;
            case 4:
                setDisplayState(savedLeftSoftKey, (byte) 7);
                game.hud.showMessage(game.strings[237 + currentShot], 237 + currentShot);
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

    /**
     * Shows the next intro string from scoreLevels; after the last one the HUD is hidden and state
     * 1 follows.
     */
    void nextPenaltyOption() {
        retryCount++;
        if (retryCount >= scoreLevels.length) {
            game.hud.hide();
            state = 1;
            return;
        }
        game.hud.setHint(game.strings[scoreLevels[retryCount]], scoreLevels[retryCount]);
    }

    /**
     * Pausing is allowed only before the score screen.
     */
    boolean canPause() {
        return state < 12;
    }
}
