/*
 * Runs a timing minigame in which balls are launched one after another from five spawn slots
 * toward the dial area, while a needle swings back and forth on an arc beside that area, and a tap
 * scores when the needle's ring covers the nearest ball. During loading, onMenuAction builds the
 * units and calls init. After that, onTick drives a state machine from the intro banner (-11) and
 * the hint (-10) into play (stateHit), where onKeyEvent queues taps and update advances the
 * needle, the balls, the scoring and the end check each tick. A successful tap pauses its slot and
 * moves phase through 3 (score and animate the cannon unit) and 2 (reset) back to 1 (needle
 * moving), while resolveActive relaunches the caught ball once the cannon unit's animation reaches
 * a set frame. Play ends in stateMissed when timeLimit runs out or, on the home side, when score
 * reaches thresholds[game.mode][1].
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class TimingDialScreen extends StadiumScene implements Difficulty {

    // --- State machine constants ---
    final int stateIdle = 0;
    final int stateMoving = 1;
    final int stateHit = 2;
    final int stateMissed = 3;

    // --- Difficulty levels ---
    final int difficultyEasy = 0;
    final int difficultyNormal = 1;
    final int difficultyHard = 2;
    final int difficultyExpert = 3;

    // --- Game phases ---
    final int phaseWait = 1;
    final int phaseRun = 0;

    // --- Cannon slots and hit zones ---
    final int slotCount = 5;
    final int zoneMiss = 0;
    final int zoneHit = 1;

    // --- Directions ---
    final int LEFT = 1;
    final int RIGHT = 2;
    final int rank1 = 1;
    final int rank2 = 2;
    final int rank3 = 3;
    final int rank4 = 4;
    final int rank5 = 5;

    // --- Display ---
    final int barHeight = 64;
    final int barPadding = 16;
    final int dirNone = 0, dirLeft = 1, dirRight = 2, dirDown = 3;

    // --- Needle ---
    final int needleRadius = 12;
    final int fireDelay = 6;
    final int markerBaseSize = 50;
    final int maxMisses = 3;
    final int fieldWidth = 200;
    final int stepOne = 1;
    final int timeUnit = 1000;
    final int stepTwo = 1;

    // --- Objects ---
    int timeLimit = 45000;
    /**
     * init sets this to x 30, y 180, 24 wide and 48 high; the needle pivots on its right edge, and
     * zoneOf splits its height into catch zones.
     */
    Rect dialArea = new Rect();
    Hitbox[] slots = new Hitbox[slotCount];
    Ball[] cannons = new Ball[slotCount];
    Hitbox needle;
    Hitbox hitMarker;
    Hitbox flash;
    Enemy cannonUnit;
    Enemy[] targetUnits;
    /**
     * A narrow band at x 530 with the same y and height as dialArea, where landed slots respawn.
     */
    Rect spawnArea = new Rect();

    // --- Game state ---
    Random rng = new Random();
    Rect scratchRect = new Rect();
    int speed;
    /**
     * Index of the most recently respawned slot; its time is the base for the next respawn, so
     * launches are spaced one timeStep apart.
     */
    int lastSlot;
    int needleY;
    /**
     * Needle angle in degrees, kept by moveNeedle on the arc from 280 through 0 to 60.
     */
    int angle;
    /**
     * True after a tap that hit; updateCombo reads it and resetHitMarker clears it.
     */
    boolean fired;
    boolean flashing;
    long flashEnd;
    int flashTicks;
    int phase;          // current phase
    /**
     * 0 after a miss, otherwise the ring 1, 2 or 3 chosen by computeZone; scoreHit pays according
     * to it.
     */
    int hitZone;
    /**
     * Percentage bounds used by computeZone: below zoneLowLimit is zone 1, below zoneMidLimit is
     * zone 2, and up to zoneTopLimit is zone 3.
     */
    int zoneTopLimit;
    int zoneMidLimit;
    int zoneLowLimit;
    /**
     * Degrees the needle moves per tick; it is 6 at start and after a miss, and rises by one per
     * hit up to 13.
     */
    int angleStep;
    int combo;
    int direction;
    /**
     * -1 when no ball is being handled; tryFire sets it and resolveActive clears it once the ball
     * is relaunched.
     */
    int activeSlot;      // slot being thrown at
    int difficulty;
    int targetSize;
    /**
     * hitZone as it was before the latest computeZone; a nonzero value means the previous tap also
     * hit, which earns the streak bonus.
     */
    int prevZone;
    int streak;
    /**
     * updateTargets sets this each tick when a ball is inside the lower quarter of dialArea; it
     * swaps the draw order in paintBackground.
     */
    boolean anyInDanger;
    int sweetSize;
    int lastPick;
    /**
     * True from a scored hit until phase 1 runs again; it decides whether time-up waits in phase 5
     * before ending.
     */
    boolean resolved;
    long resolveTime;
    boolean resolvedFlag;
    int flashLength;
    int markerSize;
    int introTicks;      // intro dialog tick counter
    boolean endedEarly;
    int cannonHit;
    /**
     * Pixels the cannon unit still has to slide left; resolveActive uses up 2 per tick.
     */
    int tether;
    /**
     * Set by onKeyEvent and consumed by the tryFire call in the same tick's update.
     */
    boolean pendingTap;
    int difficultyIndex;

    Hitbox scratchPoint;

    int needleOffset;
    long lastTapTime;
    long lastHitTime;

    /**
     * Each Ball's target starts as a copy of its body, so zoneOf has a target to read before the
     * first launch.
     */
    TimingDialScreen(GameCanvas2 canvas, boolean flag) {
        super(canvas, flag);
        for (int i = 0; i < slotCount; i++) {
            this.slots[i] = new Hitbox();
            this.cannons[i] = new Ball(canvas, 0, 0, 0, Ball.HIGH_FRICTION);
            this.cannons[i].target = this.cannons[i].body.copy();
        }
        this.needle = new Hitbox();
        this.hitMarker = new Hitbox();
        this.flash = new Hitbox();
        this.scratchPoint = new Hitbox();
    }

    /**
     * Needs createUnits to have run first, because it writes into cannonUnit and targetUnits. A
     * difficulty outside 0 to 3 keeps the speed set just before the switch and leaves targetSize
     * and sweetSize at their previous values.
     */
    void init() {
        score = 0;
        state = -11;
        scoreText = "";
        difficulty = targetIndex;
        endedEarly = false;
        activeSlot = -1;
        angle = 0;
        needleY = 180;
        dialArea.setBounds(30, needleY, 24, 48);
        int gap = 50;
        spawnArea.setBounds(530, dialArea.y, 10, dialArea.height);
        for (int i = 0; i < slotCount; i++) {
            // Slots start with hit true, so the first updateTargets that finds a cannon at rest
            // marks them landed and respawns them with chained launch times.
            slots[i].setShape(spawnArea.x + 50, 0, 8, false);
            slots[i].hit = true;
            targetUnits[i].body.x = GameCanvas2.toFixed(slots[i].x);
            targetUnits[i].body.y = 0;
            targetUnits[i].body.z = StadiumScene.encodeAngle(slots[i].y);
        }
        angleStep = 6;
        speed = 1;
        direction = 2;
        phase = 1;
        lastSlot = slotCount - 1;
        switch (difficulty) {
            case 0:
                targetSize = 50;
                speed = 1;
                sweetSize = 18;  // Easy: 18px radius
                difficultyIndex = 0;
                flashLength = 4;
                break;
            case 1:
                targetSize = 40;
                speed = 4;
                sweetSize = 16;  // Normal: 16px radius
                difficultyIndex = 1;
                flashLength = 4;
                break;
            case 2:
                targetSize = 30;
                speed = 7;
                sweetSize = 14;  // Hard: 14px radius
                difficultyIndex = 2;
                flashLength = 3;
                break;
            case 3:
                targetSize = 20;
                speed = 10;
                sweetSize = 12;  // Expert: 12px radius
                difficultyIndex = 3;
                flashLength = 3;
                break;
        }
        markerSize = sweetSize;
        flash.setShape(0, 0, sweetSize, false);
        zoneTopLimit = 100;
        // With Easy's targetSize 50 this gives zoneMidLimit 75 and zoneLowLimit 50; with Expert's
        // 20 it gives 90 and 80, so the green band narrows as difficulty rises.
        zoneMidLimit = zoneTopLimit - (targetSize >> 1);
        zoneLowLimit = zoneMidLimit - (targetSize >> 1);
        cannonUnit.body.x = GameCanvas2.toFixed(dialArea.x);
        cannonUnit.body.z = StadiumScene.encodeAngle(dialArea.y + dialArea.height);
        needleOffset = 96;
        // The start x works out to 150 (30 + 24 + 96); moveNeedle repositions the needle on the
        // first tick in phase 1.
        int startX = dialArea.x + dialArea.width + needleOffset;
        needle.setShape(startX, needleY, sweetSize, false);
        lastPick = 0;
        hitMarker.color = 16777215;
        cannonHit = 0;
        pendingTap = false;
        lastTapTime = 500L;
    }

    /**
     * Loading steps selected by key 0 to 3. Step 2 must build the units before init. It sets
     * endedEarly when neither findMarked call finds anything or this is not the home side, so that
     * onTick later routes through the hint state.
     */
    void onMenuAction(int key) {
        switch (key) {
            case 0:
                loadAssets(false, 8);
                game.tickLoading();
                initHud(false);
                scrollTarget = 64;
                updateScroll();
                game.tickLoading();
                game.tickLoading();
                return;
            case 1:
                game.tickLoading();
                return;
            case 2:
                loadLevelObjects();
                createUnits();
                game.tickLoading();
                init();
                game.tickLoading();
                if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHomeSide) {
                    endedEarly = true;
                    return;
                }
                break;
            case 3:
                game.endLoading();
                break;
            default:
                break;
        }
    }

    void createUnits() {
        cannonUnit = new Enemy(game, new Point3(0, 0, 0), true, 1, 1, 0, 0);
        targetUnits = new Enemy[slotCount];
        for (int i = 0; i < slotCount; i++) {
            targetUnits[i] = new Enemy(game, new Point3(0, 0, 0), true, 1, 0, 4, 0);
        }
    }

    /**
     * Draw order matters here: when a ball is low in the dial area, the cannon unit is painted
     * first so the targets and balls appear over it.
     */
    void paintBackground(Graphics graphics) {
        paintField(graphics);
        if (state > -11) {
            paintScene(graphics);
        }
        if (flashing) {
            drawFlash(graphics);
        }
        drawNeedle(graphics);
        if (anyInDanger) {
            drawCannonUnit(graphics);
            drawTargets(graphics);
        } else {
            drawTargets(graphics);
            drawCannonUnit(graphics);
        }
        switch (state) {
            // Case -11 falls through into stateHit, so the hit marker is also drawn over the intro
            // banner.
            case -11:
                paintResultBanner(graphics);
            case stateHit:
                if (hitMarker.visible) {
                    drawHitMarker(graphics);
                    return;
                }
                break;
            case -10:
                paintHint(graphics, introTicks);
                return;
            case stateMissed:
                // Below this mode's second threshold, the header is hidden before the score banner
                // is drawn.
                if (score < thresholds[game.mode][1]) {
                    showHeader = false;
                }
                paintScoreBanner(graphics);
                break;
        }
    }

    /**
     * currentTime advances by the real delta between calls, but elapsedTime, which drives the
     * countdown and launch times, only advances once the intro banner (-11) is left. A call made
     * while lastEventTime is still 0 only records the time.
     */
    void onTick(int key, int extra, long now) {
        // 0x20000 suspends the screen in any state except the end state, where the same bit opens
        // the result menu instead.
        if (key == 131072 && state != stateMissed) {
            game.suspendScreen();
            return;
        }
        // With the cheat flag on, 0x100000 sets score to 1000 and ends play at once.
        if (key == 1048576 && MenuScreen.cheatActive && state < stateMissed) {
            score = 1000;
            showGoalMessage();
            state = stateMissed;
            return;
        }
        if (this.lastEventTime > 0L) {
            currentTime += now - this.lastEventTime;
            if (state > -11) {
                elapsedTime += now - this.lastEventTime;
            }
        }
        this.lastEventTime = now;
        updateMessages(currentTime);
        switch (state) {
            case -11:
                if (checkInterrupt(key)) {
                    if (endedEarly) {
                        state = -10;
                    } else {
                        state = stateHit;
                    }
                    game.hud.hide();
                    return;
                }
                break;
            case -10:
                // Only the 0x1020 bits or 0x20000 advance the hint; starting from 0, introTicks
                // reaches 1 on the first such key, so a single press leaves the hint.
                if ((key & 0x1020) == 0 && key != 131072) {
                    break;
                }
                introTicks++;
                if (introTicks > 0) {
                    introTicks = 0;
                    state = stateHit;
                    return;
                }
                break;
            // Key handling runs before update, so a tap queued here is fired in the same tick.
            case stateHit:
                onKeyEvent(key);
                update();
                return;
            case stateMissed:
                if ((key & 0x1020) == 0 && (key & 0x20000) == 0) {
                    break;
                }
                handleResultMenu();
                break;
        }
    }

    /**
     * Pausing is allowed in every state before the end state, including the negative intro states.
     */
    boolean canPause() {
        if (state < stateMissed) {
            return true;
        }
        return false;
    }

    /**
     * Called from phase 2 so that the next tap starts with a white marker and no hit recorded.
     */
    public void resetHitMarker() {
        hitMarker.color = 16777215;
        fired = false;
    }

    /**
     * Each tick runs in this order: countdown text, end check, ball movement, relaunch of a caught
     * ball, flash expiry, queued tap, then the phase step, marker growth and animation.
     */
    public void update() {
        if (elapsedTime <= timeLimit && !resolved) {
            // Integer division truncates, so elapsedTime 12500 gives (12500 - 45000) / 1000 = -32,
            // which is shown as 32.
            scoreText = new StringBuffer().append(Math.abs((elapsedTime - timeLimit) / 1000L)).toString();
        }
        // After a scored hit, ending is delayed: the resolved branch records resolveTime once and
        // sets phase 5, and phase 4 follows a second of elapsedTime later; without a pending hit,
        // phase 4 ends play at once.
        if (elapsedTime > timeLimit || isHomeSide && score >= thresholds[game.mode][1]) {
            if (resolved) {
                if (!resolvedFlag) {
                    resolveTime = Math.abs(elapsedTime);
                    resolvedFlag = true;
                    phase = 5;
                }
            } else {
                phase = 4;
            }
        }
        onExit();
        resetPoints();
        updateTargets();
        if (activeSlot >= 0) {
            resolveActive();
        }
        // The flash stops at whichever comes first, 200 ms after the hit or flashLength ticks, and
        // ticks are counted only while the flash is on.
        if (currentTime > flashEnd) {
            flashing = false;
        }
        if (flashing) {
            flashTicks++;
            if (flashTicks >= flashLength) {
                flashing = false;
                flashTicks = 0;
            }
        }
        if (pendingTap) {
            tryFire();
            pendingTap = false;
        }
        switch (phase) {
            case 1:
                resolved = false;
                moveNeedle();
                break;
            case 2:
                resetHitMarker();
                phase = 1;
                break;
            // Phase 3 runs once per hit: it starts the cannon unit's animation for the ball's
            // zone, adds points, shows the bonus message when a streak bonus was paid, and updates
            // the combo before phase 2 clears the marker.
            case 3:
                if (activeSlot >= 0) {
                    cannonUnit.sprite.delayOffset = -150000;
                    selectZone(cannons[activeSlot], cannonUnit, activeSlot, dialArea);
                    int gained = scoreHit();
                    resolved = true;
                    if (gained > 0) {
                        showMessage(new StringBuffer(String.valueOf(GameCanvas2.strings[58])).append(" +").append(gained).toString(), currentTime);
                    }
                    updateCombo();
                }
                phase = 2;
                break;
            case 4:
                state = stateMissed;
                showGoalMessage();
                break;
            case 5:
                // Reached only while resolved is true; play ends one second of elapsedTime after
                // resolveTime.
                if (elapsedTime > resolveTime + 1000L) {
                    phase = 4;
                }
                break;
            default:
                break;
        }
        if (hitMarker.visible) {
            moveMarker(needle);
        }
        camera.update(currentTime);
        cannonUnit.update(currentTime);
        for (int i = 0; i < slotCount; i++) {
            cannons[i].advance(currentTime);
        }
    }

    /**
     * Places the ball 24 px right of the unit at the unit's depth and sets its height from the
     * zone in cannonHit: zone 1 at the full area height, zone 2 lowered by the slot lane's
     * GameSounds.limits entry, and zone 3 on the ground. For any other value only x is moved and
     * the height is 0.
     */
    public void attachCannon(Ball cannon, Enemy unit, int index, Rect area) {
        int offsetX = 24;
        unit.release(cannon);
        int px = GameCanvas2.fromFixed(unit.body.x) + offsetX;
        int py = StadiumScene.reverseAngle(unit.body.z);
        cannon.body.x = GameCanvas2.toFixed(px);
        cannon.body.y = 0;
        switch (cannonHit) {
            case 1:
                cannon.body.z = StadiumScene.encodeAngle(py);
                cannon.body.y = GameCanvas2.toFixed(area.height);
                return;
            case 2:
                cannon.body.z = StadiumScene.encodeAngle(py);
                cannon.body.y = GameCanvas2.toFixed(area.height - GameSounds.limits[slots[activeSlot].frameCount]);
                return;
            case 3:
                cannon.body.z = StadiumScene.encodeAngle(py);
                cannon.body.y = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the zone of the ball's target in cannonHit for attachCannon, and starts the cannon
     * unit's animation at 5, 18 or 15 for zones 1, 2 and 3; zone 0 starts it at 0, 0.
     */
    public void selectZone(Ball cannon, Enemy unit, int index, Rect area) {
        cannonHit = zoneOf(index, dialArea);
        int startFrame = 0;
        int startRow = 0;
        switch (cannonHit) {
            case 1:
                startFrame = 5;
                startRow = 0;
                break;
            case 2:
                startFrame = 18;
                startRow = 0;
                break;
            case 3:
                startFrame = 15;
                startRow = 1;
                break;
            default:
                break;
        }
        cannonUnit.setState(startFrame, startRow);
        cannonUnit.setPending(1, 0);
        cannonUnit.sprite.playMode = 1;
        return;
    }

    /**
     * Runs each tick while a ball is active. Once the cannon unit is in the state selectZone
     * started for the zone (5, 18 or 15) and its sprite reaches the catch frame, the ball is moved
     * onto the unit and launched. activeSlot is then cleared, so the catch happens once per hit.
     */
    public void resolveActive() {
        int zone = zoneOf(activeSlot, dialArea);
        int speedVal = 0;
        int landX = 0;
        int landY = 0;
        int caught = 0;
        // Zone 1 sends the ball 288 px past dialArea.x with aim value 160, zone 2 sends it 144 px
        // with 130, and zone 3 sends it 480 px with 30; all land 54 px below dialArea.y, and zone
        // 0 leaves every value at 0.
        switch (zone) {
            case 1:
                speedVal = 160;
                landX = dialArea.x + 288;
                landY = dialArea.y + 54;
                break;
            case 2:
                speedVal = 130;
                landX = dialArea.x + 144;
                landY = dialArea.y + 54;
                break;
            case 3:
                int speedBase = 30;
                speedVal = 30;
                landX = dialArea.x + 480;
                landY = dialArea.y + 54;
                break;
            default:
                break;
        }
        int unusedX = 0;
        int unusedY = 0;
        if (cannonUnit.state == 5 && cannonUnit.sprite.frame == 3 && activeSlot >= 0) {
            cannonUnit.nextBody = new Point3(GameCanvas2.fromFixed(cannonUnit.body.x) + 0, GameCanvas2.fromFixed(cannonUnit.body.y), GameCanvas2.fromFixed(cannonUnit.body.z));
            caught = 1;
        }
        if (cannonUnit.state == 18 && cannonUnit.sprite.frame == 3 && activeSlot >= 0) {
            cannonUnit.nextBody = new Point3(GameCanvas2.fromFixed(cannonUnit.body.x) + 0, GameCanvas2.fromFixed(cannonUnit.body.y), GameCanvas2.fromFixed(cannonUnit.body.z));
            caught = 1;
        }
        if (cannonUnit.state == 15 && cannonUnit.sprite.frame == 2 && activeSlot >= 0) {
            caught = 1;
        }
        if (caught != 0) {
            attachCannon(cannons[activeSlot], cannonUnit, activeSlot, dialArea);
            cannons[activeSlot].setGravity(98);
            launchCannon(cannons[activeSlot], landX, landY, speedVal);
            activeSlot = -1;
        }
        // When the unit's animation ends after a catch that set nextBody, tether becomes the
        // distance back to dialArea.x, and the unit then slides left 2 px per tick until that
        // distance is used up.
        if (cannonUnit.nextBody != null && cannonUnit.sprite.frame == cannonUnit.sprite.endFrame) {
            tether = Math.abs(GameCanvas2.fromFixed(cannonUnit.nextBody.x)
                    - dialArea.x);
        }
        if (tether > 0) {
            cannonUnit.body.x -= GameCanvas2.toFixed(2);
            tether -= 2;
        }
    }

    /**
     * Stops the ball, aims it at a ground point at targetX on the depth row of rowY using aimStep,
     * and stores that point as target so that zoneOf reads the new landing row.
     */
    public void launchCannon(Ball cannon, int targetX, int rowY, int aimStep) {
        cannon.stop();
        cannon.setGravity(98);
        Point3 landing = new Point3(targetX, 0, GameCanvas2.fromFixed(StadiumScene.encodeAngle(rowY)));
        cannon.aimAt(landing, aimStep);
        cannon.target = landing;
        cannon.body.isMoving();
    }

    /**
     * After a hit, the needle speeds up by one degree per tick and the scroll target moves 16
     * further per combo until angleStep passes 12, after which hits change neither. A miss resets
     * combo, scroll and angleStep. Example: starting from 6, seven hits in a row take angleStep to
     * 13, combo to 7 and scrollTarget to 176.
     */
    public void updateCombo() {
        if (fired) {
            if (angleStep <= 12) {
                angleStep++;
                combo++;
                scrollTarget = 64 + combo * 16;
                updateScroll();
                return;
            }
        } else {
            combo = 0;
            scrollTarget = 64;
            updateScroll();
            angleStep = 6;
        }
    }

    /**
     * Grows hitMarker by 5 per tick, centred on target, and keeps flash on the same centre; once
     * it reaches markerSize it is parked at -100, -100 with stepOne as size and hidden. With
     * markerSize 18 and a start size of 1, it shows at 6, 11 and 16 and is hidden on the fourth
     * call.
     */
    public void moveMarker(Hitbox target) {
        if (hitMarker.size < markerSize) {
            hitMarker.size += 5;
            hitMarker.setShape(target.x, target.y, hitMarker.size, false);
            flash.setShape(hitMarker.x, hitMarker.y, flash.size, false);
        }
        if (hitMarker.size >= markerSize) {
            hitMarker.setShape(-100, -100, stepOne, false);
            hitMarker.visible = false;
            hitMarker.color = 16777215;
        }
    }

    /**
     * Every hitZone value takes the same branch: a filled circle in the zone colour, drawn only on
     * even flashTicks so that it blinks.
     */
    public void drawFlash(Graphics graphics) {
        int centerX = needle.x;
        int centerY = needle.y;
        switch (hitZone) {
            case zoneMiss:
            case rank2:
            default:
                graphics.setColor(flash.color);
                if (flashTicks % 2 == 0) {
                    graphics.fillArc(centerX - (flash.width >> 1), centerY - (flash.height >> 1), flash.width, flash.height, 0, 360);
                }
                return;
        }
    }

    public void drawHitMarker(Graphics graphics) {
        int left = hitMarker.x - (hitMarker.width >> 1);
        int top = hitMarker.y - (hitMarker.height >> 1);
        graphics.setColor(hitMarker.color);
        graphics.drawArc(left, top, hitMarker.width, hitMarker.height, 0, 360);
    }

    public void drawCannonUnit(Graphics graphics) {
        cannonUnit.draw(graphics, camera);
    }

    /**
     * Two red outlines around the needle centre, the second 2 px larger on each side.
     */
    public void drawNeedle(Graphics graphics) {
        int zeroX = 0;
        int zeroY = 0;
        int left = needle.x - (needle.width >> 1);
        int top = needle.y - (needle.height >> 1);
        graphics.setColor(0xff0000);
        int startAngle = 0;
        int sweep = 360;
        int ringWidth = 2;
        graphics.drawArc(left, top, needle.width, needle.height, 0, 360);
        graphics.drawArc(left - 2, top - 2, needle.width + 4, needle.height + 4, 0, 360);
        return;
    }

    /**
     * Target units are always drawn, but each ball is drawn only while its slot x is within 0 to
     * 479, the same 480 width that paintHint uses.
     */
    public void drawTargets(Graphics graphics) {
        for (int i = 0; i < slotCount; i++) {
            targetUnits[i].draw(graphics, camera);
            if (slots[i].x >= 0 && slots[i].x < 480) {
                cannons[i].showShadow = false;
                cannons[i].draw(graphics, camera);
            }
        }
    }

    /**
     * For each slot in order: a hit ball at rest is marked landed; a landed slot respawns at
     * spawnArea with a new lane and a launch time one timeStep after the previous respawn; a slot
     * whose time has passed launches its ball toward the dial's right edge; a launched slot
     * follows its ball; and the ball's position may set anyInDanger.
     */
    public void updateTargets() {
        int baseRow = 25;
        // Launch spacing in elapsedTime: Easy (speed 1) gives 2400 and Expert (speed 10) gives
        // 1500.
        int timeStep = (25 - speed) * 100;
        int zeroOffset = 0;
        int spanHeight = 40;
        anyInDanger = false;
        for (int index = 0; index < slotCount; index++) {
            if (cannons[index].body.speed() == 0 && slots[index].hit) {
                slots[index].landed = true;
                slots[index].paused = false;
                cannons[index].stop();
            }
            if (slots[index].landed) {
                slots[index].x = spawnArea.x;
                cannons[index].body.x = GameCanvas2.toFixed(spawnArea.x);
                slots[index].time = slots[lastSlot].time + timeStep;
                slots[index].landed = false;
                slots[index].hit = false;
                int alt = 0;
                int unusedAlt = 0;
                // The lane is 0 to 2 and never repeats: a repeat of 0 becomes 1, and a repeat of 1
                // or 2 becomes 0, because the pick > 0 test runs last and overrides the pick == 2
                // case.
                int pick = Math.abs(rng.nextInt() % rank3);
                if (lastPick == pick) {
                    if (pick == 0) {
                        alt = pick + 1;
                    }
                    if (pick == rank3 - 1) {
                        alt = pick - 1;
                    }
                    if (pick > 0) {
                        alt = 0;
                    }
                    pick = alt;
                }
                lastPick = pick;
                slots[index].frameCount = pick;
                // The lane selects a third of spawnArea's height; with height 48, lane 2 gives an
                // offset of 32 to 47.
                int offset = randomOffset(spawnArea.height, slots[index].frameCount);
                int unusedH = spawnArea.height;
                slots[index].y = spawnArea.y + offset;
                lastSlot = index;
            }
            // launchY uses the lane's GameSounds.limits entry, and the ninth setupPlayer argument
            // is 40, plus 0 to 9, plus 10 per lane.
            if (elapsedTime > slots[index].time && !slots[index].hit) {
                int offset = randomOffset(30, slots[index].frameCount);
                int unusedH = randomOffset(dialArea.height, slots[index].frameCount);
                cannons[index].stop();
                targetUnits[index].body.x = GameCanvas2.toFixed(slots[index].x);
                targetUnits[index].body.y = 0;
                targetUnits[index].body.z = StadiumScene.encodeAngle(slots[index].y);
                int launchX = dialArea.x + dialArea.width;
                int launchY = dialArea.y + GameSounds.limits[slots[index].frameCount];
                cannons[index].setGravity(73);
                setupPlayer(cannons[index], targetUnits[index], launchX, launchY, 0, 0, 4, 4, 40 + offset, rank3, 0, false);
                slots[index].hit = true;
            }
            if (slots[index].hit) {
                slots[index].x = GameCanvas2.fromFixed(cannons[index].body.x);
                slots[index].y = StadiumScene.reverseAngle(cannons[index].body.z);
            }
            int handY = StadiumScene.reverseAngle(cannons[index].body.z);
            int handX = GameCanvas2.fromFixed(cannons[index].body.x);
            // The danger band is the lower quarter of dialArea in y (216 to 228 with init's
            // layout), exclusive at both ends, and within dialArea's x span.
            int zoneTop = dialArea.y + (dialArea.height - (dialArea.height >> 2));
            int zoneBottom = dialArea.y + dialArea.height;
            if (handY > zoneTop && handY < zoneBottom && handX > dialArea.x && handX < dialArea.x + dialArea.width) {
                anyInDanger = true;
            }
        }
        return;
    }

    /**
     * Returns a random value in the slot-th third of range, from third * slot up to third * slot +
     * third - 1. range must be at least 3, since third is the divisor. Example: range 30 and slot
     * 1 give 10 to 19.
     */
    public int randomOffset(int range, int slot) {
        int third = range / 3;
        return Math.abs(rng.nextInt() % third) + third * slot;
    }

    /**
     * Classifies the ball's target row by where it falls in area: top quarter is zone 1, second
     * quarter zone 2, lower half zone 3, and anything outside is zone 0; shared bounds go to the
     * lower zone number. With y 180 and height 48 the bounds are 192, 204 and 228, so a target at
     * 200 is zone 2.
     */
    public int zoneOf(int index, Rect area) {
        int top = area.y;
        int upperBound = area.y + (area.height >> 2);
        int midBound = area.y + (area.height >> 1);
        int bottom = area.y + area.height;
        int zone = 0;
        int targetY = StadiumScene.reverseAngle(cannons[index].target.z);
        if (targetY >= top && targetY <= upperBound) {
            zone = 1;
        } else if (targetY >= upperBound && targetY <= midBound) {
            zone = rank2;
        } else if (targetY >= midBound && targetY <= bottom) {
            zone = rank3;
        }
        return zone;
    }

    /**
     * Sweeps angle between 60 and 280 through 0, reversing at each end, and places the needle 30
     * px from the pivot on dialArea's right edge at mid height. Rising to 360 wraps to the low
     * side on the next tick, and falling to 0 or below jumps to 359. Example going down with step
     * 6: 6 becomes 0, then 359, then 353.
     */
    public void moveNeedle() {
        int arcStart = 280;
        int arcEnd = 60;
        int fullTurn = 360;
        if (angle >= 360) {
            if (direction == 1) {
                angle = angle - 360 - angleStep;
            } else {
                angle = angle - 360 + angleStep;
            }
        } else {
            if (direction == 1) {
                if (angle > 0 && angle <= 60) {
                    angle -= angleStep;
                }
                if (angle >= 280 && angle < 360) {
                    angle -= angleStep;
                    if (angle <= 280) {
                        direction = rank2;
                        angle = 280;
                    }
                }
            } else {
                if (angle >= 280 && angle < 360) {
                    angle += angleStep;
                }
                if (angle >= 0 && angle <= 60) {
                    angle += angleStep;
                    if (angle >= 60) {
                        direction = 1;
                        angle = 60;
                    }
                }
            }
            if (angle <= 0) {
                angle = 359;
            }
        }
        int centerX = dialArea.x + dialArea.width;
        int centerY = dialArea.y + (dialArea.height >> 1);
        int offsetX = 0;
        int offsetY = 0;
        // Scales degrees to the 0 to 255 index that cosFixed and sinFixed take: 90 degrees gives
        // 64 and 300 gives 213.
        int idx = (angle << 8) / 360;
        int dx = GameCanvas2.fromFixed(GameCanvas2.mulFixed(GameCanvas2.toFixed(30), GameCanvas2.cosFixed(idx)));
        int dy = GameCanvas2.fromFixed(GameCanvas2.mulFixed(GameCanvas2.toFixed(30), GameCanvas2.sinFixed(idx)));
        needle.x = centerX + dx;
        needle.y = centerY + dy;
        return;
    }

    /**
     * Pays 20, 40 or 50 for zones 1 to 3. If the previous tap also landed in a zone, streak rises
     * by one up to 6, and streak * 50 is added and returned; otherwise 0 is returned. Example: the
     * third hit in a row brings streak to 2 and a bonus of 100, and every hit at streak 6 calls
     * cannonUnit.onExit.
     */
    public int scoreHit() {
        switch (hitZone) {
            case zoneHit:
                score += rank1 * 20;
                break;
            case rank2:
                score += rank2 * 20;
                break;
            case rank3:
                score += 50;
                break;
        }
        int gained = 0;
        if (prevZone == rank2 || prevZone == rank3 || prevZone == 1) {
            if (streak < 6) {
                streak++;
            }
            if (streak == 6) {
                cannonUnit.onExit();
            }
            gained = streak * 50;
            score += gained;
        }
        startFlash();
        return gained;
    }

    /**
     * Considers only slots that are not paused, meaning balls not already hit, and compares each
     * neighbouring pair of them by screen distance to the needle, keeping the smallest. Every free
     * slot takes part in some pair, so the closest one wins. With one free slot it is returned
     * without measuring, and with none, slot 0 is returned.
     */
    public int nearestSlot() {
        int first = 0;
        int bestDist = 99999;
        int second = 0;
        int bestSlot = 0;
        int third = -1;
        int fourth = -1;
        int[] freeSlots = new int[slotCount];
        int freeCount = 0;
        for (int idx = 0; idx < slotCount; idx++) {
            if (!slots[idx].paused) {
                freeSlots[freeCount] = idx;
                freeCount++;
            }
        }
        if (freeCount > 0) bestSlot = freeSlots[0];
        for (int idx = 0; idx < freeCount - 1; idx++) {
            int slotA = freeSlots[idx];
            int slotB = freeSlots[idx + 1];
            // Screen position: world x minus camera x, and the depth row minus the ball's height
            // minus camera y.
            scratchPoint.x = GameCanvas2.fromFixed(cannons[slotA].body.x)
                    - GameCanvas2.fromFixed(camera.x);
            scratchPoint.y = StadiumScene.reverseAngle(cannons[slotA].body.z)
                    - GameCanvas2.fromFixed(cannons[slotA].body.y)
                    - GameCanvas2.fromFixed(camera.y);
            int distA = distance(needle, scratchPoint);
            scratchPoint.x = GameCanvas2.fromFixed(cannons[slotB].body.x)
                    - GameCanvas2.fromFixed(camera.x);
            scratchPoint.y = StadiumScene.reverseAngle(cannons[slotB].body.z)
                    - GameCanvas2.fromFixed(cannons[slotB].body.y)
                    - GameCanvas2.fromFixed(camera.y);
            int distB = distance(needle, scratchPoint);
            int minDist;
            int minSlot;
            if (distA < distB) {
                minDist = distA;
                minSlot = slotA;
            } else {
                minDist = distB;
                minSlot = slotB;
            }
            if (minDist < bestDist) {
                bestDist = minDist;
                bestSlot = minSlot;
            }
        }
        return bestSlot;
    }

    /**
     * Straight-line distance between the two centres: dx*dx + dy*dy goes through
     * GameCanvas2.sqrtFixed and back through fromFixed.
     */
    int distance(Hitbox from, Hitbox to) {
        int fromX = from.x;
        int fromY = from.y;
        int toX = to.x;
        int toY = to.y;
        int dx = toX - fromX;
        int dy = toY - fromY;
        return GameCanvas2.fromFixed(GameCanvas2.sqrtFixed(dx * dx + dy * dy));
    }

    /**
     * Measures the nearest free ball against needle.size. If it is farther away, the tap is a
     * miss: streak and combo reset, the marker is shown and hitZone becomes 0. Otherwise the hit
     * pauses that slot so it cannot be picked again, starts the 200 ms flash, makes it activeSlot,
     * grades it with computeZone and moves phase to 3.
     */
    public void tryFire() {
        int placeholder = 0;
        int placeholderSlot = -1;
        int slot = nearestSlot();
        scratchPoint.x = GameCanvas2.fromFixed(cannons[slot].body.x)
                - GameCanvas2.fromFixed(camera.x);
        scratchPoint.y = StadiumScene.reverseAngle(cannons[slot].body.z)
                - GameCanvas2.fromFixed(cannons[slot].body.y)
                - GameCanvas2.fromFixed(camera.y);
        int dist = distance(needle, scratchPoint);
        int radius = needle.size;
        if (dist > radius) {
            fired = false;
            showHeader = false;
            streak = 0;
            cannonUnit.onEnter();
            hitMarker.visible = true;
            hitZone = 0;
            updateCombo();
            return;
        }
        if (dist <= radius) {
            fired = true;
            cannonUnit.startArc();
            flashEnd = currentTime + 200L;
            flashTicks = 0;
            flashing = true;
            phase = 3;
            hitMarker.visible = false;
            slots[slot].paused = true;
            activeSlot = slot;
            computeZone(slot);
            lastHitTime = currentTime;
        }
        return;
    }

    /**
     * Grades closeness as pct = 100 - dist * 100 / (needle.size + 8). With needle.size 18 and Easy
     * limits of 50 and 75, dist 6 gives 100 - 23 = 77 (green, zone 3) and dist 15 gives 100 - 57 =
     * 43 (red, zone 1). The old hitZone is saved first for scoreHit's streak check, and a pct
     * outside all ranges keeps the old zone and colour.
     */
    public int computeZone(int index) {
        scratchPoint.x = GameCanvas2.fromFixed(cannons[index].body.x)
                - GameCanvas2.fromFixed(camera.x);
        scratchPoint.y = StadiumScene.reverseAngle(cannons[index].body.z)
                - GameCanvas2.fromFixed(cannons[index].body.y)
                - GameCanvas2.fromFixed(camera.y);
        int pct = 100 - distance(needle, scratchPoint) * 100 / (needle.size + 8 + 0);
        prevZone = hitZone;
        if (pct >= 0 && pct < zoneLowLimit) {
            hitMarker.color = 16711680;
            hitZone = 1;
        } else if (pct >= zoneLowLimit && pct < zoneMidLimit) {
            hitMarker.color = 16776960;
            hitZone = rank2;
        } else if (pct >= zoneMidLimit && pct <= zoneTopLimit) {
            hitZone = rank3;
            hitMarker.color = 65280;
        }
        flash.color = hitMarker.color;
        return pct;
    }

    void paintCrowdRows(Graphics graphics, int row) {
        super.paintCrowdRows(graphics, row);
    }

    /**
     * Draws hint string 225 + line, wrapped to 468 px, in a full-width panel 12 px taller than the
     * text, with the text placed at x 240 and the panel's vertical middle.
     */
    void paintHint(Graphics graphics, int line) {
        TextLayout smallFont = game.smallFont;
        char[] lines = smallFont.wrapText(GameCanvas2.strings[225 + line], 480 - 12);
        int blockH = smallFont.blockHeight(lines);
        int unusedA = 0;
        int panelH = blockH + 12;
        int unusedW = 480;
        int unusedB = 0;
        game.drawRoundedPanel(graphics, 0, 0, 480, panelH);
        smallFont.drawChars(graphics, lines, 240, 0 + (panelH >> 1), 3);
    }

    /**
     * The 0x1020 or 0x1000 bits queue a tap only while the needle is moving (phase 1), so presses
     * during a hit's scoring are dropped; 0x80000 reverses the needle's direction.
     */
    public void onKeyEvent(int keys) {
        if ((keys & 0x1020) != 0 || (keys & 0x1000) != 0) {
            if (phase == rank1) {
                pendingTap = true;
            }
        }
        if ((keys & 0x80000) != 0) {
            if (direction == 1) {
                direction = rank2;
                return;
            }
            direction = 1;
            return;
        } else {
            return;
        }
    }
}
