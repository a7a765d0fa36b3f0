/*
 * Runs a side-scrolling lane minigame: a row of tile kinds scrolls left at scrollTarget while the
 * runner steers in z between leftBound and rightBound, and score is earned only while blinkOn says
 * the runner is on the highlighted part of its tile. onMenuAction builds the scene in steps 0 to
 * 6, and onTick then drives a state machine: -10 tutorial, 0 waiting, 2 camera return, 3
 * accelerating, 4 cruising, 5 finishing, 6 crash braking, 7 and 8 results. In states 3 to 6 it
 * calls checkTileAhead, checkTrickHit, updateRunner and handleHit in that order. updateScroll
 * recycles tiles through pickNextTile or addTile, which also spawn cones and trick pads, and
 * applyScrollSpeed keeps them all moving at -scrollTarget.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ConcentrationScreen extends StadiumScene implements Difficulty {
	/**
	 * A quarter of homeAngle, reused as the starting z of the ball created in loading step 2.
	 */
	public static final int laneWidth  = StadiumScene.homeAngle >> 2;
	public static final int startLane  = ConcentrationScreen.laneWidth;
	/**
	 * Fixed-point z step per tick when scrollTarget equals speedLimit; handleHit scales it down
	 * below that speed and up toward maxSlideSpeed, which it reaches at cruiseSpeed.
	 */
	public static final int slideSpeed = GameCanvas2.toFixed(12);
	public static final int maxSlideSpeed = GameCanvas2.toFixed(18);

	/**
	 * Tile kinds stored in tileKinds. Kinds 0 and 4 draw flat tiles bottom-anchored, 3 and 5
	 * top-anchored, and 1 and 2 the curve image. Kinds 1 and 2 spawn three cones, and 4 and 5
	 * spawn two cones plus a trick pad.
	 */
	final int cardBlank    = 0;
	final int cardOne      = 1;
	final int cardTwo      = 2;
	final int cardThree    = 3;
	final int cardFour     = 4;
	final int cardFive     = 5;
	final int cardSix      = 6;

	final int iconZero     = 0;
	final int iconOne      = 1;
	final int iconTwo      = 2;
	final int iconThree    = 3;
	final int iconFour     = 4;
	final int iconFive     = 5;
	final int iconSix      = 6;

	final int minPairs     = 2;
	final int bottomMargin = 12;

	/**
	 * Speed at which the state 3 ramp stops; also the reference for slide speed and runner
	 * animation delay.
	 */
	int speedLimit;
	/**
	 * Sum of scrollTarget over every advanceScroll call; drives the speed-up schedule and the
	 * trick cooldown.
	 */
	int travelled;
	int nextSpeedUp;
	/**
	 * Cap for the gradual speed-ups, 130 + targetIndex * 10, set in loading step 4.
	 */
	int cruiseSpeed;

	Image[] tileImages = new Image[2];
	Image[] glowImages = new Image[2];

	Sprite coneSprites;
	Sprite trickPadSprites;
	ImageSprite dodgePrompt;

	int tileWidth;
	int tileHeight;
	/**
	 * Fixed-point z limits for steering, computed in loading step 4; addTile converts them to
	 * pixels for cone placement.
	 */
	int leftBound;
	int rightBound;
	int attemptsLeft;
	/**
	 * Fixed-point score; score holds its fromFixed value.
	 */
	int scoreAccum;
	Enemy runner;
	Ball shadowSprite;
	/**
	 * Set each running tick by checkTileAhead. It controls glow drawing, scoring, trick pad
	 * activation and whether locked cones can hit. During tutorial step 266 it blinks instead.
	 */
	boolean blinkOn;
	/**
	 * True while the runner overlaps a trick pad and blinkOn holds, as found by checkTrickHit.
	 */
	boolean hitFlag;
	/**
	 * A trick animation is playing; steering and cone hits are skipped until runner.sprite reaches
	 * endFrame.
	 */
	boolean pendingHit;
	/**
	 * Set when a crash happens at or above the midpoint of speedLimit and cruiseSpeed.
	 */
	boolean finishFlag;
	/**
	 * -1 lets pickNextTile choose new tiles. Any other value makes updateScroll append that kind
	 * forever.
	 */
	int lastTileKind;
	/**
	 * scrollTarget at the moment the finish line was crossed; in state 5 the runner moves at stopX
	 * - scrollTarget so it keeps going right while the world slows.
	 */
	int stopX;
	int brakeStep;
	/**
	 * Value of travelled at the last trick, used as a cooldown of tileWidth * 10.
	 */
	int lastHitTime;
	/**
	 * Integer kinds; element 0 is the tile whose left edge is at tileRow.x, and each later element
	 * is one tileWidth further right.
	 */
	Vector tileKinds = new Vector();
	Vector coneList = new Vector();
	Vector trickList = new Vector();
	Point3 tileRow;
	/**
	 * Null until the score threshold in updateScroll spawns it.
	 */
	Point3 finishLine;
	int lastCheck = -1;
	/**
	 * currentTime at which the tutorial blink toggles next.
	 */
	long blinkTime;

	ConcentrationScreen(GameCanvas2 canvas, boolean homeSide) {
		super(canvas, homeSide);
		init();
	}

	void init() {
		score = 0;
		// For example, targetIndex 2 gives speedLimit 86.
		speedLimit = 50 + targetIndex * 18;
		scrollTarget = 0;
		attemptsLeft = 3;
		ballCount = 3;
		bounceIndex = 3;
		lastTileKind = -1; // -1 = random new tile

		showHeader = true;
	}

	/**
	 * Loading steps that must run in order. Step 0 picks state -10, which step 3 checks. Step 3
	 * sets tileHeight and coneSprites, which step 4 needs for the bounds and for fillTiles. Step 5
	 * needs the ball from step 2 and the bounds from step 4.
	 */
	void onMenuAction(int menuFlag) {
		switch (menuFlag) {
			case 0:
				game.tickLoading();
				// The tutorial starts when both findMarked calls return 0, or on the non-home
				// side; scoreLevels then lists its message ids, walked by retryCount.
				if (game.prefs.findMarked(true) == 0
						&& game.prefs.findMarked(false) == 0
						|| !isHomeSide) {
					state = -10;
					scoreLevels = new int[] { 266, 267, 268, 269 }; // Tutorial
					retryCount = 0;
				} else {
					state = 0;
				}
				game.tickLoading();
				break;
			case 1:
				game.tickLoading();
				beginRound();
				game.tickLoading();
				initHud(true);
				game.tickLoading();
				break;
			case 2:
				shadowSprite = new Ball(game, 135, 0, ConcentrationScreen.startLane);
				game.tickLoading();
				break;
			case 3:
				// Row spacing and height come from the curve image; flat kinds draw tileImages[0]
				// twice, the second copy offset by its own width.
				tileImages[0] = GameCanvas2.createImage("concentration_tile");
				tileImages[1] = GameCanvas2.createImage("concentration_tile_curve");
				tileWidth = tileImages[1].getWidth();
				tileHeight = tileImages[1].getHeight();
				game.tickLoading();
				glowImages[0] = GameCanvas2.createImage("concentration_tile_glow");
				glowImages[1] = GameCanvas2.createImage("concentration_tile_curve_glow");
				game.tickLoading();
				coneSprites = new ImageSprite("cones",1,1);
				coneSprites.setFrameRange(0, 0);
				coneSprites.frameDelay = 100;
				game.tickLoading();

				if (state == -10) {
					dodgePrompt = new ImageSprite("dodge_prompt_arrows");
					game.tickLoading();
				}
				trickPadSprites = new ImageSprite("trick_pad",2,1);
				game.tickLoading();
				break;
			case 4:
				int startY = 240;
				tileRow = new Point3(0, startY, 0);

				// The bounds sit symmetrically around encodeAngle(240), offset by encodeAngle(360
				// - tileHeight / 2).
				int maxAngle = StadiumScene.encodeAngle(startY);
				int minAngle = StadiumScene.encodeAngle(360 - (tileHeight >> 1));
				leftBound = maxAngle - minAngle;
				rightBound = maxAngle + minAngle;

				fillTiles();

				// Runs after fillTiles so tileRow gets its velocity; the runner is not touched
				// because state is not 5 yet.
				applyScrollSpeed();

				cruiseSpeed = 130 + targetIndex * 10;
				break;
			case 5:
				loadLevelObjects();

				// Places the runner at x 120 and at z leftBound plus half of GameSounds.centerX,
				// then attaches the ball to it.
				runner = new Enemy(game, new Point3(120, 0, GameCanvas2.fromFixed(leftBound) + GameCanvas2.fromFixed(GameSounds.centerX >> 1)), true, 1, 0, 0, 0);
				runner.grab(shadowSprite);
				runner.orbit(shadowSprite);
				blinkOn = true;
				break;
			case 6:
				game.endLoading();
				break;
		}
	}

	void beginRound() {
		loadAssets(false, 8);
	}

	/**
	 * Drawn back to front: field, tiles, then finish line, cones, pads and runner, then the
	 * overlay for the current state.
	 */
	void paintBackground(Graphics g) {
		paintField(g);
		drawTileRow(g);
		paintScene(g);
		drawEffects(g);

		if (state == -10) {
			drawOverlay(g);
		} else if (state == 0) {
			paintResultBanner(g);
		} else if (state >= 7) {
			paintScoreBanner(g);
		}
	}

	/**
	 * Walks tiles left to right from the camera-relative row origin and stops once tileX passes
	 * 480. Anchor 36 is BOTTOM|LEFT and 20 is TOP|LEFT.
	 */
	void drawTileRow(Graphics g) {
		int tileX = GameCanvas2.fromFixed(tileRow.x) - GameCanvas2.fromFixed(camera.x);
		int tileY = GameCanvas2.fromFixed(tileRow.y) - GameCanvas2.fromFixed(camera.y);
		int row = tileKinds.size();

		int centerYOffset = tileHeight >> 1;
		for (int i = 0; i < row && tileX < 480; i++, tileX += tileWidth) {
			int kind = (int) (Integer) tileKinds.elementAt(i);

			switch (kind) {
				case cardBlank:
				case cardFour:
					g.drawImage(tileImages[0], tileX, tileY + centerYOffset, 36);
					g.drawImage(tileImages[0], tileX + tileImages[0].getWidth(), tileY + centerYOffset, 36);
					break;
				case cardOne:
					g.drawImage(tileImages[1], tileX, tileY - centerYOffset, 20);
					break;
				case cardTwo:
					FrameWork.drawSprite(g,tileImages[1],0,0,tileX,tileY - centerYOffset,tileWidth,tileHeight,2);
					break;
				case cardThree:
				case cardFive:
					g.drawImage(tileImages[0], tileX, tileY - centerYOffset, 20);
					g.drawImage(tileImages[0], tileX + tileImages[0].getWidth(), tileY - centerYOffset, 20);
					break;
			}

			// The glow repeats the exact placement of the base tile, so it lines up with the tile
			// kind's shape.
			if (blinkOn) {
				switch (kind) {
					case cardBlank:
					case cardFour:
						g.drawImage(glowImages[0], tileX, tileY + centerYOffset, 36);
						g.drawImage(glowImages[0], tileX + tileImages[0].getWidth(), tileY + centerYOffset, 36);
						break;
					case cardOne:
						g.drawImage(glowImages[1], tileX, tileY - centerYOffset, 20);
						break;
					case cardTwo:
						FrameWork.drawSprite(g,glowImages[1],0,0,tileX,tileY - centerYOffset,tileWidth,tileHeight,2);
						break;
					case cardThree:
					case cardFive:
						g.drawImage(glowImages[0], tileX, tileY - centerYOffset, 20);
						g.drawImage(glowImages[0], tileX + tileImages[0].getWidth(), tileY - centerYOffset, 20);
						break;
				}
			}
		}
	}

	void drawEffects(Graphics g) {
		if (finishLine != null) {
			int x = GameCanvas2.fromFixed(finishLine.x) - GameCanvas2.fromFixed(camera.x);
			// Draws a wider bar in one colour behind a narrower one, spanning the tile height, at
			// the finish line's screen x.
			int y = GameCanvas2.fromFixed(tileRow.y) - (tileHeight >> 1) - GameCanvas2.fromFixed(camera.y);
			int a = 8;

			g.setColor(11162880);
			g.fillRect(x - 1, y, a + 2, tileHeight);
			g.setColor(16746752);
			g.fillRect(x, y, a, tileHeight);
		}

		int size = coneList.size();
		Vector trace = new Vector();

		// Cones in front of the runner are drawn after it
		for (int i = 0; i < size; i++) {
			Sprite cone = (Sprite) coneList.elementAt(i);
			int x = GameCanvas2.fromFixed(cone.position.x);
			int y = GameCanvas2.fromFixed(cone.position.z);
			// The x compared with column 120 is not camera-relative. Cones in that column with
			// smaller z than the runner are deferred until after the runner is drawn.
			if (x < 120 + runner.halfWidth && x > 120 - runner.halfWidth && y < GameCanvas2.fromFixed(runner.body.z)) {
				trace.addElement(cone);
			} else {
				drawCone(g, cone);
			}
		}

		drawTricks(g);
		drawRunner(g);

		size = trace.size();

		for (int i = 0; i < size; ++i) {
			Sprite cone = (Sprite)trace.elementAt(i);
			drawCone(g, cone);
		}
	}

	/**
	 * Culls cones too far right. A nonzero priority, set to 5 when a cone is hit, switches to
	 * FrameWork.drawSprite with that value. Otherwise the cone is drawn with anchor 33,
	 * BOTTOM|HCENTER.
	 */
	void drawCone(Graphics g, Sprite cone) {
		int w = cone.width;
		int h = cone.height;
		int x = (GameCanvas2.fromFixed(cone.position.x) - GameCanvas2.fromFixed(camera.x));
		if (x - cone.width > 480) {
			return;
		}

		int y = StadiumScene.reverseAngle(cone.position.z) + (h >> 2) - GameCanvas2.fromFixed(camera.y);

		if (cone.priority != 0) {
			FrameWork.drawSprite(g,cone.image,0,0,x - (w >> 1),y - h,w,h, cone.priority);
		} else {
			cone.drawAt(g, x, y, 33);
		}
	}

	/**
	 * Pads use frame 1 while active. In the tutorial an arrow and strings[12] are stacked above
	 * each pad, bobbing 0 to 3 pixels with frameCount.
	 */
	void drawTricks(Graphics g) {
		int w = trickPadSprites.width;

		for (int i = trickList.size() - 1; i >= 0; --i) {
			Point3 trick = (Point3)trickList.elementAt(i);
			int x = (GameCanvas2.fromFixed(trick.x) - GameCanvas2.fromFixed(camera.x));
			if (x <= 480) {
				int y = StadiumScene.reverseAngle(trick.z) - GameCanvas2.fromFixed(camera.y);
				int frame = trick.active ? 1 : 0;
				trickPadSprites.drawAtWithArg(g, x, y, frame, 6);

				x += (w >> 1);
				if (state == -10) {
					y -= 4;
					dodgePrompt.drawAtWithArg(g, x, y - ((game.frameCount % 8) >> 1), 3, 33);
					y -= dodgePrompt.height + 4 + 2;
					game.smallFont.drawString(g, GameCanvas2.strings[12], x, y, 33);
				}
			}
		}

	}

	void paintField(Graphics g) {
		super.paintField(g);
	}

	/**
	 * Drawing order depends on runner.dir, so the ball is drawn under the runner when dir is 1 and
	 * over it otherwise.
	 */
	void drawRunner(Graphics g) {
		if (runner.dir == 1) {
			shadowSprite.draw(g, camera);
			runner.draw(g, camera);
		} else {
			runner.draw(g, camera);
			shadowSprite.draw(g, camera);
		}

		// Tutorial step 267 draws arrows above and below the runner to show steering.
		if (state == -10 && scoreLevels[retryCount] == 267) {
			int h = StadiumScene.reverseAngle(runner.body.z);
			int delay = (game.frameCount % 8) >> 1;

			dodgePrompt.drawAtWithArg(g, GameCanvas2.fromFixed(runner.body.x), h - 50 - 2 - delay, 0, 33);
			dodgePrompt.drawAtWithArg(g, GameCanvas2.fromFixed(runner.body.x), h + 2 + delay, 3, 17);
		}
	}

	void onTick(int keysPressed, int keysHeld, long now) {
		// A keysPressed of 131072 suspends the game outside state 7. The cheat key jumps straight
		// to results with score 1000.
		if (keysPressed == 131072 && state != 7) {
			game.suspendScreen();
		} else if (keysPressed == 1048576 && MenuScreen.cheatActive && state < 7) {
			score = 1000;
			showGoalMessage();
			state = 7;
			return;
		}

		// currentTime advances by real elapsed time once a previous timestamp exists. elapsedTime
		// counts only in states 3 to 6 and is shown in whole seconds.
		if (super.lastEventTime > 0L) {
			currentTime += now - this.lastEventTime;
			if (state >= 3 && state <= 6) {
				elapsedTime += now - this.lastEventTime;
				scoreText = Long.toString(elapsedTime / 1000);
			}
		}

		super.lastEventTime = now;
		if (state >= 3 && state <= 6) {
			// Order matters here. checkTileAhead must refresh blinkOn before checkTrickHit and
			// advanceScroll read it, and handleHit relies on the hitFlag just computed.
			checkTileAhead();
			checkTrickHit();
			updateRunner();
			handleHit(keysHeld, keysPressed);
			updateMessages(currentTime);

			// Crossing the finish line enters state 5 and raises score to at least the mode's
			// second threshold.
			if (state != 5 && finishLine != null && GameCanvas2.fromFixed(runner.body.x) >= GameCanvas2.fromFixed(finishLine.x)) {
				state = 5;
				stopX = scrollTarget;
				score = Math.max(Difficulty.thresholds[game.mode][1], score);
			} else if (checkConeHit() && state != 6) {
				attemptsLeft--;
				bounceIndex--;
				resetBallAnim();
				state = 6;
				runner.release(shadowSprite);
				runner.enterRecover(0);
				showHeader = false;
				pendingHit = false;
				brakeStep = Math.min(12, GameCanvas2.fromFixed(Math.abs(GameCanvas2.toFixed(scrollTarget)) / 10));
				// For example, with targetIndex 0 the midpoint is (50 + 130) >> 1 = 90.
				if (scrollTarget >= (speedLimit + cruiseSpeed) >> 1) {
					finishFlag = true;
				}
			}

			// Ends a trick once its animation reaches the last frame, showing the ball again.
			if (pendingHit && runner.sprite.frame == runner.sprite.endFrame) {
				runner.setState(1, 0);
				shadowSprite.visible = true;
				pendingHit = false;
			}
		}

		switch (state) {
			case -10:
				handleTimed(keysPressed, currentTime);
				break;
			case 0:
				if (checkInterrupt(keysPressed)) {
					state = 3;
					runner.setState(1);
					game.hud.reset();
				}
				break;
			case 2:
				if (!camera.moving) {
					state = 0;
				}
				break;
			case 3:
				// Ramps up from at least 35 by 2 per tick; with speedLimit 50 this goes 35, 37, …
				// 49, then 51 is clamped to 50 and state 4 begins.
				scrollTarget = Math.max(35, scrollTarget + 2);
				applyScrollSpeed();

				if (scrollTarget >= speedLimit) {
					scrollTarget = speedLimit;
					state = 4;
				}
				break;
			case 5:
				// Halving the world speed while stopX stays fixed makes the runner speed up to the
				// right until it passes x 495.
				scrollTarget >>= 1;
				applyScrollSpeed();

				if (GameCanvas2.fromFixed(runner.body.x) > 495) {
					finishRound();
				}
				break;
			case 6:
				// Brakes by brakeStep per tick and pushes the ball back. Once the recover
				// animation ends at speed 0, play resumes at state 3 if attempts remain, otherwise
				// the round ends.
				scrollTarget = Math.max(0, scrollTarget - brakeStep);
				shadowSprite.body.x -= (GameCanvas2.toFixed(scrollTarget) / 10);
				applyScrollSpeed();

				runner.sprite.delayOffset /= 3;

				if (runner.sprite.frame == runner.sprite.endFrame && scrollTarget == 0) {
					if (attemptsLeft > 0) {
						state = 3;
						runner.grab(shadowSprite);
						runner.setState(1, 0);
						runner.onEnter();
					} else {
						finishRound();
					}
				}
				break;
			case 7:
				// Results wait for a confirm or back key, then state 8 widens clipStart by 30 per
				// tick before handing off to the result menu.
				if ((keysPressed & 0x1020) != 0 || (keysPressed & 0x20000) != 0) {
					state = 8;
				}
				break;
			case 8:
				if (clipStart < 479) {
					clipStart += 30;
				} else {
					handleResultMenu();
				}
		}
		// Camera easing runs every tick so tutorial pans continue in states -10 and 2.
		camera.easeStep();
	}

	void finishRound() {
		state = 7;
		setDisplayState((byte)1, (byte)7);
		showGoalMessage();
	}

	/**
	 * A key with bits 0x1020 advances the tutorial; step 266 toggles the tile glow every 400 ms.
	 */
	void handleTimed(int keysPressed, long time) {
		if ((keysPressed & 0x1020) != 0) {
			handlePhase(time);
		}

		switch (scoreLevels[retryCount]) {
			case 266:
				if (blinkTime < currentTime) {
					blinkTime = currentTime + 400L;
					blinkOn = !blinkOn;
				}
				break;
		}
	}

	/**
	 * Steps 267 and 268 pan to the first cone or pad, so coneList and trickList must be non-empty
	 * here; firstElement throws on an empty Vector. fillTiles' tutorial tiles supply them. Step
	 * 269 pans back and enters state 2, which waits for the camera before state 0.
	 */
	void handlePhase(long time) {
		switch (scoreLevels[retryCount]) {
			case 266:
				blinkOn = true;
				advancePhase();
				break;
			case 267:
				Sprite cone = (Sprite) coneList.firstElement();
				camera.easeTo(GameCanvas2.fromFixed(cone.position.x) - 240, 0, 10);
				advancePhase();
				break;
			case 268:
				Point3 trick = (Point3) trickList.firstElement();
				camera.easeTo(GameCanvas2.fromFixed(trick.x) - 240, 0, 5);
				advancePhase();
				break;
			case 269:
				camera.easeTo(0, 0, 5);
				state = 2;
		}
	}

	void advancePhase() {
		retryCount++;
	}

	void drawOverlay(Graphics g) {
		int id = scoreLevels[retryCount];
		TextLayout font = game.labelFont;
		char[] cs;
		int x, y, w, h;
		switch (id) {
			case 266:
			case 267:
				x = 240;
				w = 238;
				cs = font.wrapText(GameCanvas2.strings[id], w - 6);
				y = font.blockHeight(cs);
				h = 8 + y;
				// Shift binds looser than minus, so this centres the box in 360: (360 - h) >> 1.
				y = 360 - h >> 1;
				break;
			case 268:
				x = 2;
				w = 476;
				cs = font.wrapText(GameCanvas2.strings[id], w - 6);
				y = font.blockHeight(cs);
				h = 8 + y;
				y = super.hudHeight;
				break;
			default:
				x = 2;
				w = 476;
				cs = font.wrapText(GameCanvas2.strings[id], w - 6);
				y = font.blockHeight(cs);
				h = 8 + y;
				// Bottom-aligned box ending at y 341.
				y = 343 - h - 2;
		}

		game.drawRoundedPanel(g, x, y, w, h);
		font.drawChars(g, cs, x + (w >> 1), y + (h >> 1), 0x3);
	}

	/**
	 * In state 5 advanceScroll is skipped, so no scoring or speed-ups. Animation delay grows with
	 * the gap to speedLimit: speedLimit 50 and scrollTarget 35 give d 15 and offset 30. Above the
	 * limit, d stays negative.
	 */
	void updateRunner() {
		if (state != 5) {
			advanceScroll();
		}

		updateScroll();

		int d = speedLimit - scrollTarget;
		if (state == 5) {
			d = speedLimit - GameCanvas2.fromFixed(runner.body.velX);
		}
		runner.sprite.delayOffset = d > 0 ? d << 1 : d;
		runner.update(currentTime);
		runner.orbit(shadowSprite);

		shadowSprite.advance(currentTime);
	}

	/**
	 * Counts tile edges left of the runner to find the tile under it. tileRow.x -10, tileWidth 60
	 * and runnerX 120 step through -10, 50 and 110, giving index 2. The runner must be right of
	 * tileRow.x or index -1 throws.
	 */
	void checkTileAhead() {
		blinkOn = false;

		int i = -1;
		int x = GameCanvas2.fromFixed(tileRow.x);
		int runnerX = GameCanvas2.fromFixed(runner.body.x);
		int runnerZ = StadiumScene.reverseAngle(runner.body.z);
		for (; x < runnerX; x += tileWidth) {
			i++;
		}

		int kind = (int) (Integer) tileKinds.elementAt(i);

		// Kinds 0 and 4 glow only near one bound and kinds 3 and 5 only near the other, with a
		// 14-unit margin; curve kinds glow everywhere.
		switch (kind) {
			case cardBlank:
			case cardFour:
				if (runnerZ > StadiumScene.reverseAngle(leftBound) - 14) {
					blinkOn = true;
				}
				break;
			case cardOne:
			case cardTwo:
				blinkOn = true;
				break;
			case cardThree:
			case cardFive:
				if (runnerZ < StadiumScene.reverseAngle(rightBound) + 14) {
					blinkOn = true;
				}
				break;
		}
	}

	/**
	 * Scans from the end. The first colliding pad while blinkOn becomes active and returns early,
	 * so pads at lower indices keep their previous flag.
	 */
	void checkTrickHit() {
		for (int i = trickList.size() - 1; i >= 0; i--) {
			Point3 trick = (Point3) trickList.elementAt(i);

			if (blinkOn && GameCanvas2.collide(runner.body, trick, 6, trickPadSprites.width >> 1, false)) {
				hitFlag = true;
				trick.active = true;
				return;
			}
			trick.active = false;
		}
		hitFlag = false;
	}

	void advanceScroll() {
		travelled += scrollTarget;
		if (blinkOn) {
			// Scores only on the glow: scrollTarget 50 with targetIndex 0 adds toFixed(1) per
			// tick, one point.
			scoreAccum += GameCanvas2.toFixed(scrollTarget) / (targetIndex == 0 ? 50 : 100);
			startFlash();
		}
		score = GameCanvas2.fromFixed(scoreAccum);

		if (travelled > nextSpeedUp && scrollTarget < cruiseSpeed) {
			// The next speed-up waits longer at higher speed: scrollTarget 130 with speedLimit 50
			// schedules it 2000 units later.
			nextSpeedUp = travelled + 1000 * Math.max(1, scrollTarget / speedLimit);
			scrollTarget += 3;
			scrollTarget = Math.min(scrollTarget, cruiseSpeed);
			applyScrollSpeed();
		}
	}

	/**
	 * Steering is frozen during a trick, a crash or the finish.
	 */
	void handleHit(int keysHeld, int keysPressed) {
		if (state == 6 || state == 5) {
			return;
		}

		if (!pendingHit) {
			int d = slideSpeed;
			if (scrollTarget < speedLimit) {
				// Below speedLimit the step is proportional: half speedLimit gives half
				// slideSpeed.
				d = (slideSpeed * scrollTarget) / speedLimit;
			} else if (scrollTarget > speedLimit) {
				d = ConcentrationScreen.slideSpeed + (ConcentrationScreen.maxSlideSpeed - ConcentrationScreen.slideSpeed) * scrollTarget / cruiseSpeed;
			}

			// Bits 0x202 move toward rightBound and win over 0x8004, which moves toward leftBound.
			// Direction 0 is also set when a bound is reached.
			if ((keysHeld & 0x202) == 0 && (keysPressed & 0x202) == 0) {
				if ((keysHeld & 0x8004) == 0 && (keysPressed & 0x8004) == 0) {
					runner.setDirection(0);
				} else {
					runner.body.z -= d;
					if (runner.body.z <= leftBound) {
						runner.body.z = leftBound;
						runner.setDirection(0);
					} else {
						runner.setDirection(7);
					}
				}
			} else {
				runner.body.z += d;
				if (runner.body.z >= rightBound) {
					runner.body.z = rightBound;
					runner.setDirection(0);
				} else {
					runner.setDirection(1);
				}
			}
		}

		// A trick needs the fire bits, an active pad and tileWidth * 10 travelled since the last
		// one. It picks pose 8 to 11, adds 40 points and pauses the nearby locked cones.
		if ((keysPressed & 0x1020) != 0 && hitFlag && lastHitTime + tileWidth * 10 < travelled) {
			pendingHit = true;
			lastHitTime = travelled;

			int trickPose = Math.abs(game.random.nextInt()) % 4;
			runner.hideAndSet(shadowSprite, 8 + trickPose, 0);
			runner.sprite.frame = 0;
			scoreAccum += GameCanvas2.toFixed(40);
			runner.startArc();
			if (scrollTarget > ((cruiseSpeed << 1) / 3)) {
				runner.onExit();
			}

			markConesPassed(GameCanvas2.fromFixed(runner.body.x));
		}
	}

	/**
	 * Pauses every locked cone whose x is less than x + halfWidth + tileWidth + cone width ahead
	 * of the runner, so the trick carries the runner past that pad's cones.
	 */
	void markConesPassed(int x) {
		int y = GameCanvas2.fromFixed(runner.body.z);
		int size = coneList.size();

		for (int i = 0; i < size; i++) {
			Sprite cone = (Sprite) coneList.elementAt(i);
			if (cone.locked && !cone.paused) {
				y = GameCanvas2.fromFixed(cone.position.z);

				if (x + runner.halfWidth + tileWidth + coneSprites.width > GameCanvas2.fromFixed(cone.position.x)) {
					cone.paused = true;
				}
			}
		}
	}

	/**
	 * No hits while ramping, braking or mid-trick. Paused cones never hit, and locked ones only
	 * while blinkOn. The first hit cone gets priority 5, which changes how drawCone draws it.
	 */
	boolean checkConeHit() {
		if (state == 3 || state == 6 || pendingHit) {
			return false;
		}
		boolean hit = false;
		int size = coneList.size();
		for (int i = 0; i < size; i++) {
			Sprite cone = (Sprite) coneList.elementAt(i);
			if (cone.paused || cone.locked && !blinkOn) {
				continue;
			}

			int w = coneSprites.width >> 1;
			if (GameCanvas2.collide(runner.body, cone.position, 6, w, false)) {
				hit = true;
				cone.paused = true;
				cone.priority = 5;
				return hit;
			}
		}
		return hit;
	}

	/**
	 * Fills one tile past the 480-pixel screen with blank tiles. The tutorial then appends a
	 * curve, two 3s, a 5 with its pad, and 240 pixels plus one tile of 3s.
	 */
	void fillTiles() {
		int x;
		for (x = GameCanvas2.fromFixed(tileRow.x); x < 480 + tileWidth; x += tileWidth) {
			tileKinds.addElement(new Integer(cardBlank));
		}

		if (state == -10) {
			addTile(cardOne);
			x += tileWidth;
			addTile(cardThree);
			x += tileWidth;
			addTile(cardThree);
			x += tileWidth;
			addTile(cardFive);

			for (int start = x; x < start + 240 + tileWidth; x += tileWidth) {
				addTile(cardThree);
			}
		}
	}

	void updateScroll() {
		super.resetPoints();
		tileRow.step();

		// Once the first tile is fully off the left edge, shifting the origin by one tile while
		// removing element 0 keeps indices aligned with positions.
		if (GameCanvas2.fromFixed(tileRow.x) <= -tileWidth) {
			tileRow.x += GameCanvas2.toFixed(tileWidth);
			tileKinds.removeElementAt(0);

			if (lastTileKind != -1) {
				addTile(lastTileKind);
			} else if (super.isHomeSide && super.score >= 750) {
				int lastKind = (int) (Integer) tileKinds.lastElement();

				lastTileKind = lastKind;

				switch (lastKind) {
					case cardOne:
					case cardFive:
						addTile(cardThree);
						lastTileKind = cardThree;
						break;
					case cardTwo:
					case cardFour:
						addTile(cardBlank);
						lastTileKind = cardBlank;
						break;
					default:
						addTile(lastTileKind);
						break;
				}

				int finishX = GameCanvas2.fromFixed(tileRow.x) + tileWidth * tileKinds.size();
				finishLine = new Point3(finishX, 0, 0);
				finishLine.setVelocity(-scrollTarget, 0, 0);
			} else {
				pickNextTile();
			}
		}

		// Cones step and animate, and are removed once fully off the left edge; pads get twice
		// their width of margin.
		for (int i = coneList.size() - 1; i >= 0; --i) {
			Sprite cone = (Sprite)coneList.elementAt(i);
			cone.position.step();

			cone.advanceFrame(currentTime);
			if (GameCanvas2.fromFixed(cone.position.x) < -coneSprites.width) {
				coneList.removeElementAt(i);
			}
		}

		for (int i = trickList.size() - 1; i >= 0; --i) {
			Point3 trick = (Point3)trickList.elementAt(i);
			trick.step();
			if (GameCanvas2.fromFixed(trick.x) < -(trickPadSprites.width << 1)) {
				trickList.removeElementAt(i);
			}
		}

		if (finishLine != null) {
			finishLine.step();
		}
	}

	/**
	 * Needs at least two tiles. The modulus is 6 at targetIndex 0, 5 at 1 and 4 from 2. At
	 * cruiseSpeed the roll drops by one, favouring the roll <= 0 branches. Kind 1 leads from the
	 * 0/4 family to the 3/5 family and kind 2 leads back, so the glow side only changes on a
	 * curve.
	 */
	void pickNextTile() {
		int size = tileKinds.size();
		int last = (int)(Integer)tileKinds.elementAt(size - 1);
		int previous = (int)(Integer)tileKinds.elementAt(size - 2);
		int roll = Math.abs(game.random.nextInt() % Math.max(4, 4 - targetIndex + 2));


		if (scrollTarget >= cruiseSpeed) {
			--roll;
		}

		int next = 0;
		switch(last) {
		case cardBlank:
			if (targetIndex > 0) {
				if (roll <= 0) {
					next = 4;
				} else if (roll == 1 && previous != 4) {
					next = 1;
				} else {
					next = 0;
				}
			} else if (roll <= 1) {
				next = 1;
			} else {
				next = 0;
			}
			break;
		case cardOne:
			if (targetIndex > 2) {
				if (roll <= 0) {
					next = 5;
				} else if (roll == 1) {
					next = 2;
				} else {
					next = 3;
				}
			} else {
				next = 3;
			}
			break;
		case cardTwo:
			if (targetIndex > 2) {
				if (roll <= 0) {
					next = 4;
				} else if (roll == 1) {
					next = 1;
				} else {
					next = 0;
				}
			} else {
				next = 0;
			}
			break;
		case cardThree:
			if (targetIndex > 0) {
				if (roll <= 0) {
					if (targetIndex > 0) {
						next = 5;
					}
				} else if (roll == 1 && previous != 5) {
					next = 2;
				} else {
					next = 3;
				}
			} else if (roll <= 1) {
				next = 2;
			} else {
				next = 3;
			}
			break;
		case cardFour:
			next = 0;
			break;
		case cardFive:
			next = 3;
			break;
		}

		addTile(next);
	}

	/**
	 * Spawns obstacles at the current scrollTarget velocity; applyScrollSpeed updates them later.
	 */
	void addTile(int kind) {
		tileKinds.addElement(new Integer(kind));
		if (kind == cardTwo || kind == cardOne) {
			// Curve tiles get a diagonal line of three cones
			int a = GameCanvas2.fromFixed(StadiumScene.encodeAngle(360 - coneSprites.height)) << 1;
			// The three cones step diagonally. For kind 1 they go from leftBound + 2 * step down
			// to leftBound. For kind 2 they go from rightBound down by two steps. They start at
			// the new tile's right edge.
			int step = a / 3;
			int spacing = coneSprites.width >> 2;
			int coneX = GameCanvas2.fromFixed(tileRow.x) + tileWidth * tileKinds.size() + (kind == cardOne ? spacing : 0);
			int coneZ = kind == cardTwo ? GameCanvas2.fromFixed(rightBound) : GameCanvas2.fromFixed(leftBound) + 2 * step;

			for (int n = 0; n < 3; ++n) {
				Sprite cone = coneSprites.getSelf();
				cone.position = new Point3(coneX, 0, coneZ);
				cone.position.setVelocity(-scrollTarget, 0, 0);
				coneList.addElement(cone);
				coneX += spacing;
				coneZ -= step;
			}
		} else if (kind == cardFive || kind == cardFour) {
			// Two cones next to a trick pad
			int a = (GameCanvas2.fromFixed(GameSounds.centerX));
			int w = coneSprites.width >> 1;
			int b = a;
			// The cones sit half a tile plus half a cone past the new tile's left edge. The pad
			// sits half its width before that edge, midway in z between the cones.
			int offset = w + (tileWidth >> 1);

			int tileX = GameCanvas2.fromFixed(tileRow.x) + tileWidth * (tileKinds.size() - 1);
			int coneX = tileX + offset;
			int coneZ = kind == cardFive ? GameCanvas2.fromFixed(rightBound) : GameCanvas2.fromFixed(leftBound) + a;
			Sprite cone = coneSprites.getSelf();
			cone.position = new Point3(coneX, 0, coneZ - w);
			cone.position.setVelocity(-scrollTarget, 0, 0);
			cone.locked = true;
			coneList.addElement(cone);
			cone = coneSprites.getSelf();
			cone.position = new Point3(coneX + w, 0, coneZ - b + w);
			cone.position.setVelocity(-scrollTarget, 0, 0);
			cone.locked = true;
			coneList.addElement(cone);
			int trickZ = coneZ - (b >> 1);
			int trickX = tileX - (trickPadSprites.width >> 1);
			StadiumScene.reverseAngle(GameCanvas2.toFixed(trickZ));
			Point3 trick = new Point3(trickX, 0, trickZ);
			trick.setVelocity(-scrollTarget, 0, 0);
			trickList.addElement(trick);
		}

	}

	/**
	 * Must be called after every change to scrollTarget so the row, cones, pads, finish line and,
	 * in state 5, the runner share one speed.
	 */
	void applyScrollSpeed() {
		super.updateScroll();
		tileRow.setVelocity(-scrollTarget, 0, 0);

		for (int i = coneList.size() - 1; i >= 0; i--) {
			((Sprite) coneList.elementAt(i)).position.setVelocity(-scrollTarget, 0, 0);
		}

		for (int i = trickList.size() - 1; i >= 0; i--) {
			((Point3) trickList.elementAt(i)).setVelocity(-scrollTarget, 0, 0);
		}

		if (finishLine != null) {
			finishLine.setVelocity(-scrollTarget, 0, 0);
		}

		if (state == 5) {
			runner.body.setVelocity(stopX - scrollTarget, 0, 0);
		}
	}

	/**
	 * Pausing is allowed until the results screen.
	 */
	boolean canPause() {
		return state < 7;
	}
}
