/*
 * Runs a side-scrolling passing round in which a ball rides with whichever main-lane enemy holds
 * it, while side-lane enemies moving the other way threaten that holder. onTick drives a state
 * machine: -10 for scripted message steps, 1 for waiting, 2 for play, 3 for the goal, and 4 for a
 * wipe into the result menu. In play it scrolls the camera after the holder, turns pass keys into
 * a receiver through handleHit, adds enemies with spawnVehicles, and lets resolveBlocker,
 * updateMainLanes and updateSideLanes settle catches, turns and collisions. mainLane, sideLane,
 * blocker, danger and the score counters are shared by all these methods, and a run ends when the
 * lanes drain. Loading is split over onMenuAction steps that run in order, since step 2's
 * resetLanes hands the first enemy the ball built in step 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class RoadLevel extends StadiumScene implements Difficulty {

    final int kindLeft = 0;
    final int kindRight = 1;
    final int kindUp = 2;
    final int kindDown = 3;
    /**
     * Spawn odds: the row is the spawn type minus 3 (types 3 to 8) and the column is targetIndex.
     * spawnVehicles sums one column from the top against a roll of 0 to 99, so column 0, which
     * totals 85, leaves rolls of 85 and above to no type.
     */
    public static final int[][] SPAWN_WEIGHTS;
    /**
     * Screen-pixel x range in which an enemy may be picked to receive a pass; row 0 applies to
     * enemies with dir 0 and row 1 to dir 4, as canBlock reads it.
     */
    int[][] laneBounds = { { 0, 480 }, { 0, 480 } };
    final int pivotX = 120;
    final int startX = 0;
    final int rightBound = encodeAngle(270);
    final int arcRange = 360;
    final int zeroOffset = 0;
    final int leftBound = encodeAngle(180);
    /**
     * Starting strike count; init copies it into ballCount and bounceIndex, and each onMiss takes
     * one from bounceIndex.
     */
    final int maxStrikes = 3;
    final int minOffset = -40;
    final int spawnGap = 250;
    final int slowSpeed = GameCanvas2.toFixed(30);
    final int fastSpeed = GameCanvas2.toFixed(25);
    final int farSpeed = GameCanvas2.toFixed(29) + 16;
    final int nearSpeed = GameCanvas2.toFixed(24) + 16;
    /**
     * Base gap between spawns, indexed by targetIndex, before spawnJitter is applied.
     */
    final int[] spawnDelays = { 1300, 800, 500, 300 };
    final int spawnJitter = 150;
    final int startPhase = 1;
    final int endPhase = 3;
    /**
     * Passes needed per targetIndex; once the home side reaches this, findFrontVehicle stops
     * returning a holder and the round winds down.
     */
    final int[] targetCounts = { 10, 15, 20, 25 };
    /**
     * Score for meeting the target; dividing it by the target count gives the points for each
     * pass.
     */
    final int scoreStep = 1000;
    final int maxMisses = 3;
    Ball player;
    Vector mainLane;
    Vector sideLane;

    int focusIndex;
    /**
     * frameStart time after which spawnVehicles may add the next enemies.
     */
    long nextSpawnTime;
    /**
     * Spawns made since resetLanes; the first two use fixed types, 4 and then 6.
     */
    int spawnCount;
    /**
     * Set while a side-lane enemy is closing on the holder; updateSideLanes recomputes it every
     * tick, and drawWarnings uses it to pick the ring colour.
     */
    boolean danger;
    /**
     * Main-lane enemy picked by handleHit to catch the ball while it is in the air; it is null
     * when no pass is pending, and handleHit ignores input until resolveBlocker clears it.
     */
    Enemy blocker;
    /**
     * Time at which the message-step highlight colour advances next.
     */
    long blinkTime;
    int colorIndex;
    /**
     * Successful passes this run; score is derived from it, not added up separately.
     */
    int passedCount;
    /**
     * Points per pass, set by resetLanes to scoreStep / targetCounts[targetIndex], e.g. 1000 / 15
     * = 66 at index 1.
     */
    int spawnInterval;

    static {
        SPAWN_WEIGHTS = new int[][] { { 25, 20, 15, 15 }, { 25, 20, 15, 15 }, { 25, 20, 15, 15 }, { 10, 20, 15, 20 }, { 0, 0, 15, 20 }, { 0, 0, 15, 15 } };
    }

    RoadLevel (GameCanvas2 canvas, boolean homeSide) {
        super(canvas, homeSide);
        this.init();
    }

    /**
     * Picks the opening state: if findMarked reports anything for either argument and this is the
     * home side, play opens at state 1; otherwise the scripted message steps (-10) run first. It
     * then clears the counters and restores the strikes.
     */
    void init() {
        if (this.game.prefs.findMarked(true) != 0 || this.game.prefs.findMarked(false) != 0) {
            if (this.isHomeSide) {
                this.state = 1;
            } else {
                this.state = -10;
            }
        } else {
            this.state = -10;
        }

        this.score = 0;
        this.passedCount = 0;
        this.focusIndex = -1;
        this.ballCount = maxStrikes;
        this.bounceIndex = maxStrikes;
    }

    /**
     * Runs one loading stage per index, called from 0 to 3, with tickLoading after each chunk of
     * work so progress advances. Stage 2 needs the ball from stage 1, and in state -10 it also
     * lays out the first message step, 280.
     */
    void onMenuAction(int index) {
        switch(index) {
        case 0:
            this.loadAssets(false, 8);
            this.game.tickLoading();
            this.initHud(true);
            this.game.tickLoading();
            this.game.tickLoading();
            return;
        case 1:
            this.createPlayer();
            this.game.tickLoading();
            return;
        case 2:
            this.loadLevelObjects();
            this.game.tickLoading();
            this.resetLanes();
            this.game.tickLoading();
            this.resetSideLane();
            this.game.tickLoading();
            if (this.state == -10) {
                this.retryCount = 280;
                this.setupPhase(this.retryCount);
                return;
            }
            break;
        case 3:
            this.game.endLoading();
        }

    }

    /**
     * Builds the ball; it has to exist before resetLanes hands it to the first enemy.
     */
    void createPlayer() {
        this.player = new Ball(this.game, 0, 0, 0, Ball.LOW_FRICTION);
    }

    /**
     * Restarts a run: the camera scrolls at slowSpeed from x 120, and the main lane is rebuilt
     * with one size-1 enemy moving in dir 0 at fastSpeed that grabs the ball and so becomes the
     * holder. The spawn count is zeroed so the fixed first spawns repeat, and the points per pass
     * are recomputed, e.g. 1000 / 10 = 100 at targetIndex 0.
     */
    void resetLanes() {
        this.camera.setVelocity(GameCanvas2.fromFixed(slowSpeed), 0);
        this.camera.x = 120;
        this.updateScroll();
        this.mainLane = new Vector();
        Enemy first = new Enemy(this.game, new Point3(120, 0, GameCanvas2.fromFixed(rightBound)), true, 1, 1, 0, -1);
        first.body.velX = fastSpeed;
        first.grab(this.player);
        this.mainLane.addElement(first);
        this.danger = false;
        this.spawnCount = 0;
        this.spawnInterval = scoreStep / targetCounts[this.targetIndex];
    }

    void resetSideLane() {
        this.sideLane = new Vector();
    }

    /**
     * Draw order gives depth: size-0 enemies of both lanes go before the ball and size-1 enemies
     * after, so the ball sits between them, with the state overlays on top.
     */
    void paintBackground(Graphics g) {
        this.paintField(g);
        this.drawWarnings(g);
        this.drawSideLane(g, 0);
        this.drawLane(g, 0);
        this.player.draw(g, this.camera);
        this.drawLane(g, 1);
        this.drawSideLane(g, 1);
        if (this.isHomeSide) {
            // Home-side pass counter drawn as passed/target, e.g. "7/15".
            this.game.drawBanner(g, (new StringBuffer(String.valueOf(this.passedCount))).append("/").append(targetCounts[this.targetIndex]).toString());
        }

        if (this.state == -10) {
            this.drawMessage(g, this.retryCount);
        }

        if (this.state > 1) {
            this.paintScene(g);
        }

        if (this.state >= 3) {
            this.paintScoreBanner(g);
        }

        if (this.state == 1) {
            this.paintResultBanner(g);
        }

    }

    /**
     * Draws only main-lane enemies of the given size, so paintBackground can layer the ball
     * between the two sizes.
     */
    void drawLane(Graphics g, int size) {
        for(int i = 0; i < this.mainLane.size(); ++i) {
            Enemy enemy = (Enemy)this.mainLane.elementAt(i);
            if (enemy.size == size) {
                enemy.draw(g, this.camera);
            }
        }

    }

    /**
     * Draws an ellipse under each holding enemy, centred at its screen position; the horizontal
     * radius is the enemy's half width plus 6, and the colour changes while danger is set.
     */
    void drawWarnings(Graphics g) {
        for(int i = 0; i < this.mainLane.size(); ++i) {
            Enemy enemy = (Enemy)this.mainLane.elementAt(i);
            if (enemy.holding) {
                int screenX = GameCanvas2.fromFixed(enemy.body.x - this.camera.x);
                int screenY = reverseAngle(enemy.body.z);
                int radiusX = enemy.halfWidth + 6;
                int radiusY = 360 - reverseAngle(GameCanvas2.toFixed(radiusX));
                g.setColor(this.danger ? 16659968 : 6880768);
                g.fillArc(screenX - radiusX, screenY - radiusY, radiusX << 1, radiusY << 1, 0, 360);
            }
        }

    }

    void drawSideLane(Graphics g, int size) {
        for(int i = 0; i < this.sideLane.size(); ++i) {
            Enemy enemy = (Enemy)this.sideLane.elementAt(i);
            if (enemy.size == size) {
                enemy.draw(g, this.camera);
            }
        }

    }

    void paintCrowdRows(Graphics g, int row) {
        super.paintCrowdRows(g, row);
    }

    /**
     * Per-frame update. Time deltas are measured from lastEventTime, so the first call only
     * records the time; elapsedTime grows only while state is above 1.
     */
    void onTick(int keys, int keyState, long now) {
        if (this.lastEventTime > 0L) {
            this.currentTime += now - this.lastEventTime;
            if (this.state > 1) {
                this.elapsedTime += now - this.lastEventTime;
            }
        }

        // With cheatActive, key mask 1048576 before state 3 sets the goal score and jumps straight
        // to the goal state.
        if (keys == 1048576 && MenuScreen.cheatActive && this.state < 3) {
            this.score = 1000;
            this.showGoalMessage();
            this.state = 3;
        } else {
            this.lastEventTime = now;
            // Key 131072 suspends the screen in every state except 3, where the same key moves on
            // to state 4.
            if (keys == 131072 && this.state != 3) {
                this.game.suspendScreen();
            }

            Enemy active;
            switch(this.state) {
            // Scripted steps: 4128 advances retryCount from 280 towards 283, and going past 283
            // resets the lanes and enters state 1. Step 281 has no case in setupPhase, so the
            // lanes stay as they were for it.
            case -10:
                if ((keys & 4128) != 0) {
                    ++this.retryCount;
                    if (this.retryCount > 283) {
                        this.resetLanes();
                        this.resetSideLane();
                        this.state = 1;
                    } else {
                        this.setupPhase(this.retryCount);
                    }
                }

                // The highlight colour moves through flashColors once every 100 time units and
                // wraps back to 0.
                if (now > this.blinkTime) {
                    ++this.colorIndex;
                    if (this.colorIndex >= MenuScreen.flashColors.length) {
                        this.colorIndex = 0;
                    }

                    this.blinkTime = now + 100L;
                    return;
                }
                break;
            case 1:
                // Stays in state 1 until checkInterrupt accepts the keys, then hides the HUD and
                // starts play.
                if (this.checkInterrupt(keys)) {
                    this.state = 2;
                    this.game.hud.hide();
                    return;
                }
                break;
            case 2:
                // The camera follows the holder, or the pending catcher while the ball is in the
                // air, aiming to keep it near screen x 120 when it moves in dir 0 and near 360
                // otherwise.
                this.scrollTarget = 0;
                active = this.findFrontVehicle();
                Enemy focus = active != null ? active : this.blocker;
                if (focus != null) {
                    int anchorX = focus.dir == 0 ? 120 : 360;
                    int screenX = GameCanvas2.fromFixed(focus.body.x - this.camera.x);
                    int delta = screenX - anchorX;
                    // Both corrections add up: a screen offset of 300 moves the camera by 5 and
                    // then 3, 8 in all; an offset of 200 moves it 3, 60 moves it 2, and 30 or less
                    // leaves it still.
                    if (Math.abs(delta) > 240) {
                        this.camera.x += GameCanvas2.toFixed(delta < 0 ? -5 : 5);
                    }

                    if (Math.abs(delta) > 120) {
                        this.camera.x += GameCanvas2.toFixed(delta < 0 ? -3 : 3);
                    } else if (Math.abs(delta) > 30) {
                        this.camera.x += GameCanvas2.toFixed(delta < 0 ? -2 : 2);
                    }

                    // Keeps the camera drifting at the slow speed in the focus enemy's direction.
                    this.camera.setVelocity(focus.dir == 0 ? GameCanvas2.fromFixed(slowSpeed) : -GameCanvas2.fromFixed(slowSpeed), 0);
                }

                if (active != null) {
                    // Only one key group is handled per tick, in this order of priority; 4128
                    // makes the holder hide the ball instead of passing it.
                    if ((keys & 4128) != 0) {
                        active.setPending(1, active.dir);
                        active.hideAndSet(this.player, 8, active.dir);
                    } else if ((keys & 514) != 0) {
                        this.handleHit(active, 514);
                    } else if ((keys & 32772) != 0) {
                        this.handleHit(active, 32772);
                    } else if ((keys & 2056) != 0) {
                        this.handleHit(active, 2056);
                    } else if ((keys & 8208) != 0) {
                        this.handleHit(active, 8208);
                    }

                    // Scrolling and spawning happen only while some enemy holds the ball.
                    this.scrollTarget = GameCanvas2.fromFixed(this.camera.velocityX);
                    this.updateScroll();
                    this.resetPoints();
                    this.camera.applyVelocity();
                    this.spawnVehicles(active);
                }

                this.onExit();
                this.onReady();
                this.updateMessages(this.currentTime);
                this.resolveBlocker();
                this.updateMainLanes(active);
                this.updateSideLanes(active);
                this.game.updateBanner(now, 5);
                // The run ends when both lanes are empty, or when a single stopped main-lane enemy
                // remains. With strikes left, and either the away side or the target not yet met,
                // play restarts at state 1 with fresh lanes; otherwise the goal state follows.
                if (this.mainLane.size() == 0 && this.sideLane.size() == 0 || this.mainLane.size() == 1 && this.sideLane.size() == 0 && ((Enemy)this.mainLane.elementAt(0)).body.velX == 0) {
                    if (this.bounceIndex != 0 && (!this.isHomeSide || this.passedCount < targetCounts[this.targetIndex])) {
                        this.nextAdvertTime = 0L;
                        this.state = 1;
                        this.resetLanes();
                        this.resetSideLane();
                        return;
                    }

                    this.state = 3;
                    this.showGoalMessage();
                    return;
                }
                break;
            case 3:
                this.game.updateBanner(now, 5);
                // Either 4128 or 131072 leaves the goal screen.
                if ((keys & 4128) != 0 || (keys & 131072) != 0) {
                    this.state = 4;
                    return;
                }
                break;
            case 4:
                // Widens clipStart by 30 each tick; once it reaches 479, the result menu takes
                // over.
                if (this.clipStart < 479) {
                    this.clipStart += 30;
                    return;
                }

                this.handleResultMenu();
            }

            return;
        }
    }

    /**
     * Completes a pass in the air. After the ball advances, the catch counts once the ball's depth
     * has passed the blocker's (greater for size 0, smaller for size 1), or once the ball is no
     * longer short of the blocker along its horizontal travel. While the ball is still short, the
     * method returns and waits for a later tick.
     */
    void resolveBlocker() {
        this.player.advance(this.currentTime);
        boolean reached = false;
        if (this.blocker != null) {
            if (this.blocker.size == 0 && this.player.body.z > this.blocker.body.z || this.blocker.size == 1 && this.player.body.z < this.blocker.body.z) {
                reached = true;
            } else if (this.player.body.velX < 0 && this.player.body.x > this.blocker.body.x) {
                return;
            } else if (this.player.body.velX > 0 && this.player.body.x < this.blocker.body.x) {
                return;
            }

            reached = true;
        }

        if (this.blocker != null && reached) {
            this.blocker.grab(this.player);
            this.blocker.setState(1);
            // Home side with the target met: the header shows only if no strike was lost
            // (bounceIndex still 3), and every enemy speeds up fourfold so the lanes empty and the
            // end test in onTick fires.
            if (this.isHomeSide && this.passedCount >= targetCounts[this.targetIndex]) {
                this.showHeader = this.bounceIndex == 3;

                int i;
                for(i = 0; i < this.mainLane.size(); ++i) {
                    ((Enemy)this.mainLane.elementAt(i)).body.velX <<= 2;
                }

                for(i = 0; i < this.sideLane.size(); ++i) {
                    ((Enemy)this.sideLane.elementAt(i)).body.velX <<= 2;
                }

                this.blocker = null;
                return;
            }

            // If an approaching side-lane enemy of the same size and opposite direction is within
            // pitchRange of the catcher, the catcher hides the ball at once.
            for(int i = 0; i < this.sideLane.size(); ++i) {
                Enemy other = (Enemy)this.sideLane.elementAt(i);
                if (other.size == this.blocker.size && other.dir != this.blocker.dir && other.state != 17 && Math.abs(other.body.x - this.blocker.body.x) <= GameSounds.pitchRange[this.blocker.size] && (other.dir == 0 && other.body.x < this.blocker.body.x || other.dir == 4 && other.body.x > this.blocker.body.x)) {
                    this.blocker.setPending(1, this.blocker.dir);
                    this.blocker.hideAndSet(this.player, 8, this.blocker.dir);
                }
            }

            this.blocker = null;
            return;
        }

    }

    /**
     * Drops main-lane enemies more than 120 pixels past either screen edge, with i-- revisiting
     * the slot the next enemy shifted into. It then updates each enemy and keeps it orbiting the
     * ball. Idle enemies that canBlock accepts go to state 16 and return to state 1 once they stop
     * qualifying.
     */
    void updateMainLanes(Enemy active) {
        for(int i = 0; i < this.mainLane.size(); ++i) {
            int screenX = GameCanvas2.fromFixed(((Enemy)this.mainLane.elementAt(i)).body.x - this.camera.x);
            if (screenX < -120 || screenX > 600) {
                this.mainLane.removeElementAt(i--);
            }
        }

        // The ball is hidden while the holder is in its bounce.
        this.player.visible = active == null || !active.inBounce();
        if (active != null && active.state == 16) {
            active.setState(1);
        }

        Enemy enemy;


        for(int i = 0; i < this.mainLane.size(); ++i) {
            enemy = (Enemy)this.mainLane.elementAt(i);
            enemy.update(this.currentTime);
            enemy.orbit(this.player);
            if (!enemy.holding && !enemy.armed && active != null) {
                if (enemy.state == 1 && this.canBlock(enemy, active)) {
                    enemy.setState(16, enemy.dir);
                } else if (active == null && this.blocker == null || enemy.state == 16 && !this.canBlock(enemy, active)) {
                    enemy.setState(1, enemy.dir);
                }
            } else if (active != null && !enemy.holding && enemy.armed && enemy.dir == active.dir && (enemy.dir == 0 && Math.abs(GameCanvas2.fromFixed(enemy.body.x - this.camera.x)) > 360 || enemy.dir == 4 && Math.abs(GameCanvas2.fromFixed(enemy.body.x - this.camera.x)) < 120) && this.targetIndex == 3 && (this.collisionFlags() & 8) == 0 && enemy.armed) {
                System.out.println("FLIP!");

                for(int j = 0; j < this.sideLane.size(); ++j) {
                    Enemy partner = (Enemy)this.sideLane.elementAt(j);
                    if (partner.size == enemy.size && partner.dir == enemy.dir && partner.armed) {
                        partner.body.velX <<= 1;
                        break;
                    }
                }

                enemy.setState(1, enemy.dir == 0 ? 4 : 0);
                enemy.armed = false;
                enemy.body.velX = -enemy.body.velX;
                enemy.dir = enemy.dir == 0 ? 4 : 0;
            }
        }

    }

    /**
     * Clears danger, then removes side-lane enemies once they are 120 pixels past the edge they
     * move toward; one still entering from the far side is kept.
     */
    void updateSideLanes(Enemy active) {
        this.danger = false;

        for(int i = 0; i < this.sideLane.size(); ++i) {
            int screenX = GameCanvas2.fromFixed(((Enemy)this.sideLane.elementAt(i)).body.x - this.camera.x);
            if (((Enemy)this.sideLane.elementAt(i)).dir == 4 && screenX < -120 || ((Enemy)this.sideLane.elementAt(i)).dir == 0 && screenX > 600) {
                this.sideLane.removeElementAt(i--);
            }
        }

        for(int i = 0; i < this.sideLane.size(); ++i) {
            Enemy enemy = (Enemy)this.sideLane.elementAt(i);
            enemy.update(this.currentTime);
            if (active != null) {
                // Closing test: the enemy has the holder's size, moves the opposite way, comes
                // from the side it approaches, and is within 1.5 × pitchRange in x. With a range
                // of 40, for example, the warning starts at 60, and at 40 or nearer the enemy
                // enters state 17 with doubled speed, which happens only once.
                if (enemy.size == active.size && enemy.dir != active.dir && Math.abs(enemy.body.x - active.body.x) <= GameSounds.pitchRange[active.size] + (GameSounds.pitchRange[active.size] >> 1) && (enemy.dir == 0 && enemy.body.x < active.body.x || enemy.dir == 4 && enemy.body.x > active.body.x)) {
                    this.danger = true;
                    if (enemy.state != 17 && Math.abs(enemy.body.x - active.body.x) <= GameSounds.pitchRange[active.size]) {
                        enemy.setPending(1, enemy.dir);
                        enemy.setState(17);
                        enemy.body.velX <<= 1;
                    }
                }

                // A state-17 enemy that comes within twice the ball's half width, while the holder
                // still has the ball and is not bouncing, stops the holder and counts as a miss in
                // the direction the enemy came from.
                if (enemy.state == 17 && active.holding && active.size == enemy.size && Math.abs(GameCanvas2.fromFixed(this.player.body.x) - GameCanvas2.fromFixed(enemy.body.x)) < this.player.halfWidth << 1 && !active.inBounce()) {
                    this.resetVehicle(active);
                    this.onMiss(active, enemy.dir == 0 ? 8208 : 2056);
                }
            }
        }

    }

    /**
     * Handles one pass key. 514 and 32772 switch to an enemy of the other size; they keep the last
     * suitable one found but stop at the first that faces opposite to the holder, so an
     * opposite-facing target wins when one exists. 2056 and 8208 take the first same-size,
     * opposite-facing enemy with smaller or larger x than the holder.
     */
    void handleHit(Enemy active, int keys) {
        // Input is ignored while a thrown ball has not yet been caught.
        if (this.blocker != null) {
            return;
        }

        this.blocker = null;
        int facing = active.dir;
        int size = active.size;
        int opposite = facing == 0 ? 4 : 0;
        int i;
        Enemy candidate;
        switch(keys) {
        case 514:
            if (size == 1) {
                for(i = 0; i < this.mainLane.size(); ++i) {
                    candidate = (Enemy)this.mainLane.elementAt(i);
                    if (!candidate.holding && candidate.size == 0 && !candidate.armed && this.canBlock(candidate, active)) {
                        this.blocker = candidate;
                        if (candidate.dir == opposite) {
                            break;
                        }
                    }
                }
            }
            break;
        case 2056:
            for(i = 0; i < this.mainLane.size(); ++i) {
                candidate = (Enemy)this.mainLane.elementAt(i);
                if (!candidate.holding && candidate.dir == opposite && candidate.body.x < active.body.x && candidate.size == size && this.canBlock(candidate, active)) {
                    this.blocker = candidate;
                    break;
                }
            }
            break;
        case 8208:
            for(i = 0; i < this.mainLane.size(); ++i) {
                candidate = (Enemy)this.mainLane.elementAt(i);
                if (!candidate.holding && candidate.dir == opposite && candidate.body.x > active.body.x && candidate.size == size && this.canBlock(candidate, active)) {
                    this.blocker = candidate;
                    break;
                }
            }
            break;
        case 32772:
            if (size == 0) {
                System.out.println(this.mainLane.size());

                for(i = 0; i < this.mainLane.size(); ++i) {
                    candidate = (Enemy)this.mainLane.elementAt(i);
                    if (!candidate.holding && candidate.size == 1 && !candidate.armed && this.canBlock(candidate, active)) {
                        this.blocker = candidate;
                        if (candidate.dir == opposite) {
                            break;
                        }
                    }
                }
            }
        }

        int sound = this.game.currentSound;
        if (this.blocker != null) {
            active.startArc();
            // Score is recomputed from the pass count: at 15 targets, 15 passes give 990, and
            // since 990 + 66 passes 1000, the home side is raised to exactly 1000.
            ++this.passedCount;
            this.score = this.passedCount * this.spawnInterval;
            if (this.isHomeSide && this.score < 1000 && this.score + this.spawnInterval > 1000) {
                this.score = 1000;
            }

            this.startFlash();
            this.game.showBannerAt(90);
            // The catcher moves at fastSpeed in its own direction, and the thrower speeds up
            // fourfold to leave.
            this.blocker.body.velX = this.blocker.dir == 0 ? fastSpeed : -fastSpeed;
            active.body.velX <<= 2;

            for(i = 0; i < this.mainLane.size(); ++i) {
                Enemy other = (Enemy)this.mainLane.elementAt(i);
                if (!other.equals(this.blocker) && !other.equals(active)) {
                    if (other.state == 15) {
                        other.resetPending();
                    }

                    // Main-lane enemies that share the catcher's size and direction speed up
                    // fourfold and turn around. After a size-changing pass the rest get new
                    // speeds, fast if they match the catcher's size and slow otherwise; armed ones
                    // turn and disarm first, so the speed follows their new direction.
                    if (other.size == this.blocker.size && other.dir == this.blocker.dir) {
                        other.body.velX <<= 2;
                        other.body.velX = -other.body.velX;
                        other.dir = other.dir == 0 ? 4 : 0;
                    } else if (active.size != this.blocker.size) {
                        if (other.armed) {
                            other.dir = other.dir == 0 ? 4 : 0;
                            other.armed = false;
                        }

                        if (other.size != this.blocker.size) {
                            other.body.velX = other.dir == 0 ? slowSpeed : -slowSpeed;
                        } else {
                            other.body.velX = other.dir == 0 ? fastSpeed : -fastSpeed;
                        }
                    }
                }
            }



            // Side-lane enemies that match the catcher's size and direction speed up fourfold, and
            // they turn around if they are behind it. After a size change, other moving side-lane
            // enemies double their speed; enemies in state 17 are left alone.
            for(i = 0; i < this.sideLane.size(); ++i) {
                Enemy other = (Enemy)this.sideLane.elementAt(i);
                if (other.size == this.blocker.size && other.dir == this.blocker.dir && other.state != 17) {
                    other.body.velX <<= 2;
                    if (other.dir == 0 && other.body.x < this.blocker.body.x || other.dir == 4 && other.body.x > this.blocker.body.x) {
                        other.body.velX = -other.body.velX;
                        other.dir = other.dir == 0 ? 4 : 0;
                    }
                } else if (active.size != this.blocker.size && other.body.velX != 0 && other.state != 17) {
                    other.body.velX <<= 1;
                }
            }

            // If a same-size catcher is already within pitchRange, the ball changes hands at once
            // without a throw, and the thrower enters state 15 with a pose picked from its size
            // and direction.
            if (this.blocker.size == active.size && this.blocker.body.distanceTo(active.body) < GameSounds.pitchRange[active.size]) {
                int pose;
                if (active.size == 0) {
                    pose = active.dir == 0 ? 7 : 5;
                } else {
                    pose = active.dir == 0 ? 1 : 3;
                }

                active.release(this.player);
                active.setPending(1, active.dir);
                active.setState(15, pose);
                this.blocker.grab(this.player);
                this.blocker.setState(1);
                this.blocker = null;
                return;
            }

            // Otherwise the ball is thrown to a point ahead of the catcher in its travel
            // direction, 1.5 × its half width away (12 for a half width of 8), and resolveBlocker
            // completes the catch when it arrives.
            int gap = this.blocker.halfWidth + (this.blocker.halfWidth >> 1);
            Point3 landing = new Point3(GameCanvas2.fromFixed(this.blocker.body.x) + (this.blocker.dir == 0 ? gap : -gap), GameCanvas2.fromFixed(this.blocker.body.y), GameCanvas2.fromFixed(this.blocker.body.z));
            this.player.target = landing;
            active.throwAt(landing, this.player, 250);
        } else {
            // When no receiver qualifies, the pass counts as a miss.
            this.onMiss(active, keys);
        }

    }

    /**
     * Pausing is allowed only before the goal state.
     */
    boolean canPause() {
        if (this.state < 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only once nextSpawnTime has passed. The next time is the base delay plus a jitter of
     * -149 to 149, minus 75, so a delay of 1300 lands 1076 to 1374 after frameStart. From the
     * third spawn on, the type comes from SPAWN_WEIGHTS: at targetIndex 1, a roll of 45 passes the
     * totals 20 and 40 and stops at 60, giving type 5.
     */
    void spawnVehicles(Enemy active) {
        if (this.nextSpawnTime < GameCanvas2.frameStart) {
            this.nextSpawnTime = GameCanvas2.frameStart + spawnDelays[this.targetIndex] + this.game.random.nextInt() % spawnJitter - 75L;
            int type = 3;
            int tries = 0;
            int flags = this.collisionFlags();
            if (this.spawnCount > 1) {
                while(true) {
                    int total = 0;
                    int roll = Math.abs(this.game.random.nextInt() % 100);

                    // a retry continues from the type picked last
                    for(; type < 9; ++type) {
                        // A roll at or above the column total leaves type at 9, which no case
                        // handles, so nothing is added even though spawnCount still goes up.
                        total += SPAWN_WEIGHTS[type - 3][this.targetIndex];
                        if (roll < total) {
                            break;
                        }
                    }

                    // Bit 1 << type in collisionFlags is set when an enemy of that type's kind
                    // already exists (bits 8 to 256 for types 3 to 8), so the pick is redrawn up
                    // to eight times. A ninth clash skips the spawn, and the new delay still
                    // stands.
                    if ((flags & 1 << type) != 0 && ++tries < 9) {
                        continue;
                    }

                    if ((flags & 1 << type) != 0) {
                        return;
                    }
                    break;
                }
            } else {
                // The first spawn is type 4 and the second is type 6.
                type = this.spawnCount == 0 ? 4 : 6;
            }

            ++this.spawnCount;
            int facing = active.dir;
            int size = active.size;
            int opposite = facing == 0 ? 4 : 0;
            // Types 3, 4, 7 and 8 take the size the holder lacks. Their side-lane partners start
            // 10 pixels further into the view, at a depth shifted by 15 for size 1 or by -10 for
            // size 0.
            int otherSize = size == 1 ? 0 : 1;
            int offset = 10;
            int depthShift = otherSize == 1 ? 15 : -10;
            Enemy mainEnemy = null;
            Enemy sideEnemy = null;
            System.out.println((new StringBuffer("spawnType : ")).append(type).toString());
            // Type 7 (the holder's direction) and type 8 (the opposite one) add an armed side-lane
            // enemy and fall into types 3 and 4, which add a main-lane enemy of the other size,
            // armed when it has a partner. Type 5 adds a same-size main-lane enemy and type 6 a
            // same-size side-lane enemy, both moving opposite. Each flag test returns before
            // anything is added.
            switch(type) {
            case 7:
                if ((flags & 8) != 0 || (flags & 256) != 0) {
                    return;
                }

                sideEnemy = new Enemy(this.game, new Point3(this.spawnX(facing) + (facing == 0 ? offset : -offset), 0, this.spawnY(otherSize) + depthShift), false, otherSize, 1, facing, type);
                sideEnemy.armed = true;
                // falls through: a main-lane enemy comes along on the same side
            case 3:
                if ((flags & 128) != 0) {
                    return;
                }

                mainEnemy = new Enemy(this.game, new Point3(this.spawnX(facing), 0, this.spawnY(otherSize)), true, otherSize, 1, facing, type);
                if (sideEnemy != null) {
                    mainEnemy.armed = true;
                }
                break;
            case 8:
                if ((flags & 16) != 0 || (flags & 128) != 0) {
                    return;
                }

                sideEnemy = new Enemy(this.game, new Point3(this.spawnX(opposite) + (opposite == 0 ? offset : -offset), 0, this.spawnY(otherSize) + depthShift), false, otherSize, 1, opposite, type);
                sideEnemy.armed = true;
                // falls through: a main-lane enemy comes along on the opposite side
            case 4:
                if ((flags & 256) != 0) {
                    return;
                }

                mainEnemy = new Enemy(this.game, new Point3(this.spawnX(opposite), 0, this.spawnY(otherSize)), true, otherSize, 1, opposite, type);
                if (sideEnemy != null) {
                    mainEnemy.armed = true;
                }
                break;
            case 5:
                mainEnemy = new Enemy(this.game, new Point3(this.spawnX(opposite), 0, this.spawnY(size)), true, size, 1, opposite, type);
                break;
            case 6:
                sideEnemy = new Enemy(this.game, new Point3(this.spawnX(opposite), 0, this.spawnY(size)), false, size, 1, opposite, type);
                break;
            }

            if (mainEnemy != null) {
                // A new enemy gets the slow speed when its size differs from the holder's and the
                // fast one when it matches; dir 4 moves toward smaller x, so its speed is negated.
                // The side lane does the same with farSpeed and nearSpeed.
                mainEnemy.body.velX = mainEnemy.size != size ? slowSpeed : fastSpeed;
                if (mainEnemy.dir == 4) {
                    mainEnemy.body.velX = -mainEnemy.body.velX;
                }

                this.mainLane.addElement(mainEnemy);
            }

            if (sideEnemy != null) {
                sideEnemy.body.velX = sideEnemy.size != size ? farSpeed : nearSpeed;
                if (sideEnemy.dir == 4) {
                    sideEnemy.body.velX = -sideEnemy.body.velX;
                }

                this.sideLane.addElement(sideEnemy);
            }
        }

    }

    /**
     * dir-0 enemies enter at the left edge of the view, and the others at the right edge, 480 to
     * the right of camera x.
     */
    int spawnX(int facing) {
        if (facing == 0) {
            return GameCanvas2.fromFixed(this.camera.x);
        }
        return 480 + GameCanvas2.fromFixed(this.camera.x);
    }

    /**
     * Gives the depth for each size from the two bounds: rightBound for size 1 and leftBound for
     * size 0.
     */
    int spawnY(int size) {
        return GameCanvas2.fromFixed(size == 1 ? rightBound : leftBound);
    }

    /**
     * Returns the first main-lane enemy holding the ball. On the home side it returns null once
     * the target is met, which stops input, scrolling and spawning in onTick.
     */
    Enemy findFrontVehicle() {
        if (!this.isHomeSide || this.passedCount < targetCounts[this.targetIndex]) {
            for(int i = 0; i < this.mainLane.size(); ++i) {
                Enemy enemy = (Enemy)this.mainLane.elementAt(i);
                if (enemy.holding) {
                    return enemy;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * An enemy can take a pass only when it is unarmed and its screen x lies within laneBounds for
     * its direction. A same-size enemy facing opposite to the holder is also refused when a
     * same-size side-lane enemy lies strictly between them in x.
     */
    boolean canBlock(Enemy candidate, Enemy active) {
        int screenX = GameCanvas2.fromFixed(candidate.body.x - this.camera.x);
        if (candidate.armed) {
            return false;
        } else {
            boolean inLane = candidate.dir == 0 && screenX >= this.laneBounds[0][0] && screenX <= this.laneBounds[0][1] || candidate.dir == 4 && screenX >= this.laneBounds[1][0] && screenX <= this.laneBounds[1][1];
            if (inLane && active != null) {
                if (candidate.size == active.size && candidate.dir != active.dir) {
                    int minX = Math.min(candidate.body.x, active.body.x);
                    int maxX = Math.max(candidate.body.x, active.body.x);

                    for(int i = 0; i < this.sideLane.size(); ++i) {
                        Enemy other = (Enemy)this.sideLane.elementAt(i);
                        int otherX = other.body.x;
                        if (other.size == active.size && minX < otherX && otherX < maxX) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    return true;
                }
            } else {
                return inLane;
            }
        }
    }

    /**
     * Records a miss: the holder recovers and lets go, one strike is used, and the ball is sent
     * off by key. 514 aims it 480 beyond the screen edge in the holder's direction, 32772 heads
     * for x 240 past camera x, and the other two move it in depth. All lane speeds then quadruple
     * so the lanes drain and onTick can end the run.
     */
    void onMiss(Enemy active, int keys) {
        System.out.println("BAD");
        active.enterRecover(active.dir);
        this.focusIndex = -1;
        this.showHeader = false;
        active.release(this.player);
        --this.bounceIndex;
        int cameraX = GameCanvas2.fromFixed(this.camera.x);
        switch(keys) {
        case 514:
            this.player.aimAt(new Point3(active.dir == 0 ? 960 + cameraX : -480 + cameraX, 0, GameCanvas2.fromFixed(active.body.z)), active.size == 0 ? 48 : 50);
            break;
        case 2056:
            this.player.body.moveTowards(new Point3(0, 0, GameCanvas2.fromFixed(cameraX + leftBound + (rightBound - leftBound >> 1))), 500);
            break;
        case 8208:
            this.player.body.moveTowards(new Point3(0, 0, GameCanvas2.fromFixed(cameraX + leftBound + (rightBound - leftBound >> 1))), 500);
            break;
        case 32772:
            this.player.body.moveTowards(new Point3(240 + cameraX, 0, 64), 500);
        }

        for(int i = 0; i < this.mainLane.size(); ++i) {
            ((Enemy)this.mainLane.elementAt(i)).body.velX <<= 2;
        }

        for(int i = 0; i < this.sideLane.size(); ++i) {
            ((Enemy)this.sideLane.elementAt(i)).body.velX <<= 2;
        }

    }

    /**
     * Stops an enemy in place after putting it into recovery; a lone stopped enemy meets the
     * round-end test in onTick.
     */
    void resetVehicle(Enemy enemy) {
        enemy.enterRecover(enemy.dir);
        enemy.body.velX = 0;
    }

    /**
     * Returns bits for what shares the lanes with the holder. 32 marks another main-lane enemy of
     * the same size. For the other size, 8 or 128 (unarmed or armed) mark one moving the same way,
     * and 16 or 256 one moving the opposite way. 64 marks a same-size side-lane enemy. With no
     * holder the result is -1, which has every bit set.
     */
    int collisionFlags() {
        Enemy front = this.findFrontVehicle();
        int flags = 0;
        if (front == null) {
            return -1;
        } else {
            for(int i = 0; i < this.mainLane.size(); ++i) {
                Enemy other = (Enemy)this.mainLane.elementAt(i);
                if (!other.equals(front)) {
                    if (other.size == front.size) {
                        flags |= 32;
                    } else if (other.dir == front.dir) {
                        flags |= other.armed ? 128 : 8;
                    } else {
                        flags |= other.armed ? 256 : 16;
                    }
                }
            }

            for(int i = 0; i < this.sideLane.size(); ++i) {
                if (((Enemy)this.sideLane.elementAt(i)).size == front.size) {
                    flags |= 64;
                }
            }

            return flags;
        }
    }

    /**
     * Shows the text for the current message step in a panel along the bottom, wrapped to 476
     * pixels and centred at x 240. After step 280 it also rings the first type -1 enemy in each
     * lane, counting main-lane ones only when they are not holding.
     */
    void drawMessage(Graphics g, int messageIndex) {
        g.setColor(MenuScreen.flashColors[this.colorIndex]);
        if (messageIndex != 280) {
            for(int i = 0; i < this.mainLane.size(); ++i) {
                Enemy enemy = (Enemy)this.mainLane.elementAt(i);
                if (enemy.type == -1 && !enemy.holding) {
                    this.drawHighlight(g, enemy);
                    break;
                }
            }

            for(int i = 0; i < this.sideLane.size(); ++i) {
                Enemy enemy = (Enemy)this.sideLane.elementAt(i);
                if (enemy.type == -1) {
                    this.drawHighlight(g, enemy);
                    break;
                }
            }
        }

        char[] text = this.game.labelFont.wrapText(GameCanvas2.strings[messageIndex], 476);
        int textHeight = this.game.labelFont.blockHeight(text);
        this.game.drawRoundedPanel(g, 0, 360 - (textHeight + 4 + 17), 480, textHeight + 4);
        this.game.labelFont.drawChars(g, text, 240, 360 - (2 + (textHeight >> 1) + 17), 3);
    }

    /**
     * Rings an enemy with an ellipse 1.5 times its box, so size 0 at 23 × 48 gives 34 × 72. A
     * state-17 enemy swaps the box to give 72 × 34, and the ring's centre sits half the box height
     * above the enemy's ground point.
     */
    void drawHighlight(Graphics g, Enemy enemy) {
        int width = enemy.size == 0 ? 23 : 30;
        int height = enemy.size == 0 ? 48 : 50;
        if (enemy.state == 17) {
            int swap = width;
            width = height;
            height = swap;
        }

        int ringWidth = width * 3 >> 1;
        int ringHeight = height * 3 >> 1;
        int centerY = reverseAngle(enemy.body.z) - (height >> 1);
        g.drawArc(GameCanvas2.fromFixed(enemy.body.x) - (ringWidth >> 1), centerY - (ringHeight >> 1), ringWidth, ringHeight, 0, 360);
    }

    /**
     * Lays out each scripted step from fresh lanes. 280 adds a size-0 main-lane enemy in state 16
     * and a side-lane enemy, and 282 adds a size-1 main-lane enemy in state 16. 283 places a
     * state-17 side-lane enemy one pitchRange from the holder, puts the holder in state 8 and
     * hides the ball. The final line keeps the ball orbiting the first main-lane enemy.
     */
    void setupPhase(int phase) {
        switch(phase) {
        case 280:
            this.resetLanes();
            this.resetSideLane();
            this.mainLane.addElement(new Enemy(this.game, new Point3(240, 0, GameCanvas2.fromFixed(leftBound)), true, 0, 16, 4, -1));
            this.sideLane.addElement(new Enemy(this.game, new Point3(360, 0, GameCanvas2.fromFixed(rightBound)), false, 1, 1, 4, 0));
            break;
        case 282:
            this.resetLanes();
            this.resetSideLane();
            this.mainLane.addElement(new Enemy(this.game, new Point3(360, 0, GameCanvas2.fromFixed(rightBound)), true, 1, 16, 4, -1));
            break;
        case 283:
            this.resetLanes();
            this.resetSideLane();
            this.danger = true;
            this.sideLane.addElement(new Enemy(this.game, new Point3(120 + GameCanvas2.fromFixed(GameSounds.pitchRange[1]), 0, GameCanvas2.fromFixed(rightBound)), false, 1, 17, 4, -1));
            Enemy carrier = (Enemy)this.mainLane.elementAt(0);
            carrier.setState(8);
            // Fixes the animation frames for the pose, capped at the last frame when a sprite has
            // fewer frames.
            carrier.sprite.frame = Math.min(carrier.sprite.endFrame - 1, 3);
            this.player.visible = false;
            Enemy chaser = (Enemy)this.sideLane.elementAt(0);
            chaser.sprite.frame = Math.min(chaser.sprite.endFrame - 1, 5);
        }

        ((Enemy)this.mainLane.elementAt(0)).orbit(this.player);
    }
}
