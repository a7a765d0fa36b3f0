/*
 * Runs a timed dodge mini-game in which the player character carries a ball at a fixed screen x
 * while opponents scroll in from the right, and the player must press the key shown by a prompt
 * before each opponent reaches the ball. The onMenuAction stages load assets, balls and opponents
 * in order. After that, onTick drives a state machine: -10 shows instructions, 0 waits, 1 is play,
 * 2 runs the player off screen, 3 shows the score banner and 4 closes. During play,
 * updateOpponents spawns and removes opponents and checks ball contact. refreshPromptKeys keeps
 * promptKeys index-aligned with enemies and points expectedKey at the first pending key; the paint
 * methods read the same state and animFrame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class DodgeScene extends StadiumScene implements Difficulty {

	/**
	 * Key mask the player must press next, or -1 when no key is pending.
	 */
	int expectedKey;
	/**
	 * Random amount taken off the 360-pixel opponent spacing, set on each spawn and also used to
	 * shift the spawn and prompt thresholds.
	 */
	int gapOffset;
	/**
	 * Base scroll speed, 95 + 5 * targetIndex (for example 105 at targetIndex 2).
	 */
	int scrollStep;
	int comboKeyType;
	/**
	 * Pulse offset cycling 0..3, added to the arrow positions so the prompt bobs.
	 */
	int animFrame;
	int comboCount;
	/**
	 * Bonus per hit, indexed by comboCount / 5, so bonuses rise every fifth consecutive hit and
	 * reach 40 from 20 hits on.
	 */
	final int[] comboBonuses;
	Enemy player;
	/**
	 * Kept index-aligned with promptKeys: removal and appending always touch both at the same
	 * index.
	 */
	Vector enemies;
	// One key per opponent; -1 marks an opponent that needs no key
	Vector promptKeys;
	Ball playerBall;
	/**
	 * Ball an opponent takes after a failed dodge; once it drifts left of x = 120, updateBalls
	 * relaunches playerBall.
	 */
	Ball lostBall;
	ImageSprite dodgePrompt;

	DodgeScene(final GameCanvas2 game, final boolean homeSide) {
		super(game, homeSide);
		comboBonuses = new int[]{
			0, 10, 20, 30, 40
		};
		init();
	}

	void init() {
		// Instructions (state -10) are shown on the away side, or when findMarked finds no marked
		// entry for either argument.
		if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 || !isHomeSide) {
			state = -10;
		} else {
			state = 0;
		}
		expectedKey = -1;
		scoreText = "";
		score = 0;
		comboCount = 0;
		animFrame = 0;
		gapOffset = 0;
	}

	/**
	 * Loading runs in four stages, 0 to 3, each ticking the loading bar; stage 2 needs the balls
	 * from stage 1, and stage 3 needs the opponents from stage 2.
	 */
	void onMenuAction(final int animationId) {
		switch (animationId) {
            default:
                break;

            case 0:
                loadAssets(false, 8);
                initHud(false);
                scrollStep = 95 + 5 * targetIndex;
                scrollTarget = scrollStep;
                updateScroll();
                game.tickLoading();
                promptKeys = new Vector();
                game.tickLoading();
                break;

            case 1:
                createBalls();
                game.tickLoading();
                break;

            case 2:
                loadLevelObjects();
                createOpponents();
                game.tickLoading();
                dodgePrompt = new ImageSprite("dodge_prompt_arrows");
                if (state == -10) {
                    dodgePrompt.visible = true;
                } else {
                    dodgePrompt.visible = false;
                }
                game.tickLoading();
                break;

            case 3:
                game.tickLoading();
                refreshPromptKeys();
                game.endLoading();
                break;
        }
	}

	void createBalls() {
		playerBall = new Ball(game, 135, 0, sceneEdge, Ball.LOW_FRICTION);
		lostBall = new Ball(game, -135, 0, -sceneEdge, Ball.LOW_FRICTION);
	}

	void createOpponents() {
		player = new Enemy(game, new Point3(120, 0, sceneWidth), true, 1, 1, 0, 0);
		player.grab(playerBall);
		enemies = new Vector();
		final Enemy opp = new Enemy(game, new Point3(600, 0, sceneWidth), false, 1, 1, 4, 1);
		// The first opponent moves left at twice the scroll speed, towards the player.
		opp.body.setVelocity(-(scrollTarget << 1), 0, 0);
		enemies.addElement(opp);
	}

	void paintBackground(final Graphics g) {
		paintField(g);
		paintBalls(g);
		// In player states 1, 11 and 16 the player is drawn before the opponents so they overlap
		// it; otherwise the player is drawn on top.
		if (player.state != 1 && player.state != 11 && player.state != 16) {
			for (int i = 0; i < enemies.size(); i++) {
				((Enemy)enemies.elementAt(i)).draw(g, camera);
			}

			player.draw(g, camera);
		} else {
			player.draw(g, camera);
			for (int j = 0; j < enemies.size(); j++) {
				((Enemy)enemies.elementAt(j)).draw(g, camera);
			}

		}
		if (state == -10) {
			paintCountdown(g);
		} else if (state == 0) {
			paintResultBanner(g);
		} else if (state > 0) {
			paintScene(g);
		}
		if (state == 1) {
			paintPrompt(g);
		} else if (state >= 3) {
			paintScoreBanner(g);
		}
	}

	void paintBalls(final Graphics g) {
		playerBall.draw(g, camera);
		lostBall.draw(g, camera);
	}

	void paintCrowdRows(final Graphics g, final int i) {
		super.paintCrowdRows(g, i);
	}

	/**
	 * Draws the instruction panel centred at y = 180, with the text wrapped to 228 pixels, and
	 * then all four arrow frames around the player, each pushed outward by animFrame.
	 */
	void paintCountdown(final Graphics g) {
		final TextLayout f = game.smallFont;
		final int tw = 240;
		final char[] ts = f.wrapText(GameCanvas2.strings[27], 228);
		final int th = f.blockHeight(ts);
		game.drawRoundedPanel(g, 240, 180 - (th >> 1) - 6, 240, th + 12);
		f.drawChars(g, ts, 360, 180, 3);
		for (dodgePrompt.frame = 0; dodgePrompt.frame < 4; dodgePrompt.frame++) {
			int x = 120;
			int y = reverseAngle(GameCanvas2.toFixed(sceneWidth));
			int as = 0;
			switch (dodgePrompt.frame) {
                default:
                    break;

                case 0:
                    y -= 52 + animFrame;
                    as = 33;
                    break;

                case 1:
                    y -= 25;
                    x += 17 + animFrame;
                    as = 6;
                    break;

                case 2:
                    y -= 25;
                    x -= 17 + animFrame;
                    as = 10;
                    break;

                case 3:
                    y += 2 + animFrame;
                    as = 17;
                    break;
		    
			}
			dodgePrompt.drawAt(g, x, y, as);
		}

		if (animFrame < 3) {
			animFrame++;
		} else {
			animFrame = 0;
		}
	}

	/**
	 * Draws only the arrow whose frame matches expectedKey; the four case values equal the four
	 * masks tested in onTick (514 == 0x202, 8208 == 0x2010, 2056 == 0x808, 32772 == 0x8004).
	 */
	void paintPrompt(final Graphics g) {
		int x = 120;
		int y = reverseAngle(GameCanvas2.toFixed(sceneWidth));
		int as = 0;
		switch (expectedKey) {
            default:
                break;

            case 514:
                dodgePrompt.frame = 0;
                y -= 52 + animFrame;
                as = 33;
                break;

            case 8208:
                dodgePrompt.frame = 1;
                y -= 25;
                x += 17 + animFrame;
                as = 6;
                break;

            case 2056: 
                dodgePrompt.frame = 2;
                y -= 25;
                x -= 17 + animFrame;
                as = 10;
                break;

            case 32772:
                dodgePrompt.frame = 3;
                y += 2 + animFrame;
                as = 17;
                break;
		}
		if (expectedKey != -1) {
			if (animFrame < 3) {
				animFrame++;
			} else {
				animFrame = 0;
			}
			dodgePrompt.drawAt(g, x, y, as);
		}
	}

	void onTick(final int keys, final int touchCode, final long millis) {
		// A key value of exactly 0x20000 suspends the game unless the score banner is showing; in
		// state 3 the same key instead advances to state 4.
		if (keys == 131072 && state != 3) {
			game.suspendScreen();
			return;
		}
		if (keys == 1048576 && MenuScreen.cheatActive && state < 3) {
			score = 1000;
			showGoalMessage();
			state = 3;
			return;
		}
		
		// lastEventTime is 0 before the first tick, so no time is added then. The countdown only
		// advances in state 1: with 12300 ms elapsed, scoreText shows (45000 - 12300) / 1000 = 32.
		if (lastEventTime > 0L) {
			currentTime += millis - lastEventTime;
			if (state > 0 && state < 3) {
				if (state == 1) {
					elapsedTime += millis - lastEventTime;
				}
				scoreText = Long.toString((45000L - elapsedTime) / 1000L);
				checkTimeout();
			}
		}
        
		lastEventTime = millis;
		if (state > 0 && state < 3) {
			onExit();
			onReady();
		}
		switch (state) {
            default:
                return;

            case 4: 
                // State 4 widens the clip by 30 pixels per tick until it reaches 479, then opens
                // the result menu.
                if (clipStart < 479) {
                    clipStart += 30;
                } else {
                    handleResultMenu();
                }
                return;

            case 3: 
                if ((keys & 0x1020) != 0 || (keys & 0x20000) != 0) {
                    state = 4;
                }
                return;

            case -10: 
                if ((keys & 0x1020) != 0) {
                	state = 0;
                	dodgePrompt.visible = false;
                }
                return;

            case 0: 
                if (checkInterrupt(keys)) {
                	state = 1;
                	game.hud.hide();
                }
                return;

            case 1: 
                break;

            // Once play has ended by score, scrollTarget falls by 5 per tick, and the player's
            // speed scrollStep - scrollTarget rises from 0 to scrollStep. The scene finishes when
            // the player has fully passed x = 480.
            case 2: 
                if (GameCanvas2.fromFixed(player.body.x) > 480 + player.halfWidth) {
                    state = 3;
                    showGoalMessage();
                    return;
                }
                scrollTarget = Math.max(0, scrollTarget - 5);
                updateScroll();
                player.body.setVelocity(scrollStep - scrollTarget, 0, 0);
                for (int i = 0; i < enemies.size(); i++) {
                    final Enemy ex = (Enemy)enemies.elementAt(i);
                    if (ex.dir != 5) {
                        ex.setState(1, 5);
                        ex.settled = true;
                        ex.body.setVelocity(-scrollStep - scrollTarget, 0, -scrollStep - scrollTarget);
                    }
                }

                break;
		}
        // Only the four direction masks are handled here. When expectedKey is -1, keys & -1 is
        // nonzero, so neither branch runs and the press is ignored.
        if ((keys & 0x808) != 0|| (keys & 0x2010) != 0 || (keys & 0x202) != 0|| (keys & 0x8004) != 0) {
            if (state == 1) {
                // A correct key counts only while an opponent's prompt is visible; a correct key
                // with no visible prompt does nothing.
                if ((keys & expectedKey) != 0 && expectedKey != -1 && dodgePrompt.visible) {
                    classifyKey(keys);
                    expectedKey = -1;
                    int index;
                    // Finds the first entry still holding a key (stopping at the last index) and
                    // marks it -1, so that opponent is treated as dodged.
                    for (score += 50, index = 0; ((Integer)promptKeys.elementAt(index)).intValue() == -1
                            && index < promptKeys.size() - 1; index++) {
                    }
                    promptKeys.setElementAt(new Integer(-1), index);
                    // comboCount stops at 20 (20 / 5 == 4 == length - 1). On every fifth hit the
                    // message shows bonus + 50: at comboCount 5 it reads COMBO +60.
                    if (comboCount / 5 < comboBonuses.length - 1) {
                        comboCount++;
                        if (comboCount % 5 == 0) {
                            showMessageAt(new StringBuffer().append("COMBO +").append(comboBonuses[comboCount / 5] + 50)
                                    .toString(), currentTime, 120);
                            onEnter();
                        }
                    }
                    if (comboCount > 10) {
                        player.onExit();
                    }
                    // A hit that raises comboCount to 7 scores 50 + comboBonuses[1] = 60.
                    score += comboBonuses[comboCount / 5];
                    startFlash();
                    System.out.println(new StringBuffer().append("COMBO +").append(comboBonuses[comboCount / 5])
                            .toString());
                    player.startArc();
                    refreshPromptKeys();
                } else if ((keys & expectedKey) == 0) {
                    comboCount = 0;
                    showHeader = false;
                    player.onEnter();
                    System.out.println("COMBO BROKEN");
                    refreshPromptKeys();
                }
            }
        }
        resetPoints();
        updatePlayer();
        updateBalls();
        updateOpponents();
        updateMessages(currentTime);
        if (player.inBounce()) {
            playerBall.visible = false;
        } else {
            playerBall.visible = true;
        }
	}

	/**
	 * Ends the round after 45 s of play. On the home side, reaching the mode's score threshold
	 * first switches to the run-off state 2.
	 */
	void checkTimeout() {
		if (state == 1) {
			if (elapsedTime > 45000L) {
				state = 3;
				showGoalMessage();
				return;
			}
			if (isHomeSide && score >= Difficulty.thresholds[game.mode][1]) {
				state = 2;
				player.setState(16);
			}
		}
	}

	void updatePlayer() {
		player.update(currentTime);
		player.orbit(playerBall);
	}

	void updateBalls() {
		playerBall.advance(currentTime);
		lostBall.advance(currentTime);
		// Once the lost ball has passed left of the player's x = 120, the player's ball is sent
		// forward at twice scrollStep and shown again.
		if (GameCanvas2.fromFixed(lostBall.body.x) < 120) {
			playerBall.body.setVelocity(scrollStep << 1, 0, 0);
			playerBall.visible = true;
		}
	}

	void updateOpponents() {
		// Prompt visibility is recomputed from scratch each tick: it is cleared here and set again
		// if any opponent is near with a pending key.
		dodgePrompt.visible = false;
		if (!enemies.isEmpty()) {
			final Enemy lem = (Enemy)enemies.elementAt(0);
			// When the leading opponent has fully left the screen, the player takes the ball back
			// and the opponent's key entry is removed with it, keeping the two vectors aligned.
			if (GameCanvas2.fromFixed(lem.body.x) < -(lem.sprite.width >> 1)) {
				player.grab(playerBall);
				enemies.removeElementAt(0);
				promptKeys.removeElementAt(0);
			}
			// Spawns when the last opponent's x is below 150 + gapOffset; with gapOffset 0 that is
			// x < 150.
			if (480 - GameCanvas2.fromFixed(((Enemy)enemies.elementAt(enemies.size() - 1)).body.x) + 30 > 360 - gapOffset) {
				spawnOpponent();
			}
		} else {
			spawnOpponent();
		}
		for (int j = 0; j < enemies.size(); j++) {
			final Enemy k = (Enemy)enemies.elementAt(j);
			// An opponent the player has passed while still in state 1 starts its reaction phase
			// once; settled stops it being reprocessed.
			if (GameCanvas2.fromFixed(player.body.x) > GameCanvas2.fromFixed(k.body.x) && k.state == 1
				&& !k.settled) {
				System.out.println("react");
				k.startPhase(4, 0, 0);
				k.sprite.delayOffset = -81 - targetIndex * 32;
				k.settled = true;
			}
			// Shows the prompt once an opponent with a pending key comes within x < 495 -
			// gapOffset.
			if (GameCanvas2.fromFixed(k.body.x) < 495 - gapOffset && ((Integer)promptKeys.elementAt(j)).intValue() != -1) {
				dodgePrompt.visible = true;
			}
			if (k.state != 1 && k.state != 17) {
				k.body.setVelocity(-scrollTarget, 0, 0);
			}
			// Contact with the wide box (twice halfWidth) while the opponent's key is still
			// pending is a failed dodge; otherwise contact with the narrower box counts as a
			// dodge.
			if (!k.wasHit && !k.holding && !k.settled && !player.inBounce() && state == 1 && playerBall.moveBody(k.body, k.halfWidth << 1, false)) {
				if (((Integer)promptKeys.elementAt(j)).intValue() != -1) {
					System.out.println("bad");
					player.release(playerBall);
					player.onEnter();
					// The lost ball takes over the player's ball position and is held by this
					// opponent, and the player's ball is parked just off the left edge until
					// updateBalls relaunches it.
					lostBall.body = new Point3(playerBall.body);
					playerBall.body = new Point3(-playerBall.halfWidth, 0, sceneWidth);
					k.grab(lostBall);
					System.out.println(new StringBuffer().append("opp.size = ").append(enemies.size()).toString());
					for (int l = 0; l < enemies.size(); l++) {
						final Enemy opp1 = (Enemy)enemies.elementAt(l);
						// After a failure every opponent still in state 1 is settled: a holder
						// switches to state 17 with a pending move, and the others peel away along
						// z.
						if (opp1.state == 1) {
							if (opp1.holding) {
								opp1.setState(17);
								opp1.setPending(1, 4);
								opp1.settled = true;
							} else {
								opp1.setState(1, 5);
								opp1.body.setVelocity(GameCanvas2.fromFixed(opp1.body.velX), 0, -(scrollTarget << 1));
								opp1.settled = true;
							}
						}
					}

					if (promptKeys != null) {
						for (int i1 = 0; i1 < promptKeys.size(); i1++) {
							promptKeys.setElementAt(new Integer(-1), i1);
						}

					}
					expectedKey = -1;
					comboCount = 0;
					showHeader = false;
					System.out.println("COMBO BROKEN");
				} else if (playerBall.moveBody(k.body, k.halfWidth, false)) {
					System.out.println("good");
					k.wasHit = true;
					// comboKeyType is set by classifyKey on the most recent correct press and
					// selects the player's dodge animation.
					player.hideAndSet(playerBall, comboKeyType, 0);
					player.sprite.delayOffset = -81 - targetIndex * 32;
					player.setPending(1, 0);
				}
			}
			k.update(currentTime);
			k.orbit(lostBall);
		}

	}

	void spawnOpponent() {
		final Enemy lastOpp = (Enemy)enemies.elementAt(enemies.size() - 1);
		if (targetIndex > 0) {
			// gapOffset is 0..71 divided by 4 - targetIndex, giving at most 23 at index 1, 35 at
			// index 2 and 71 at index 3.
			gapOffset = Math.abs(game.random.nextInt()) % 72 / (4 - targetIndex);
		} else {
			gapOffset = 0;
		}
		final int x = GameCanvas2.fromFixed(lastOpp.body.x) + 360 - gapOffset;
		int y = 0;
		// From targetIndex 2 up, opponents are also offset in depth by up to a quarter of
		// sceneWidth.
		if (targetIndex > 1) {
			y = Math.abs(game.random.nextInt() % (sceneWidth >> 2));
		}
		final int z = sceneWidth - y;
		final Enemy enemy = new Enemy(game, new Point3(x, 0, z), false, 1, 1, 4, 1);
		enemy.visible = true;
		enemy.body.moveTowards(120, 0, sceneWidth, scrollTarget << 1);
		enemy.sprite.delayOffset = -81 - targetIndex * 32;
		enemy.settled = false;
		enemies.addElement(enemy);
		refreshPromptKeys();
	}

	/**
	 * Appends one key for each opponent that does not yet have one, with -1 for an invisible
	 * opponent, so earlier entries keep their keys.
	 */
	void refreshPromptKeys() {
		for (int i = 0; i < enemies.size(); i++) {
			if (i >= promptKeys.size()) {
				if (!((Enemy)enemies.elementAt(i)).visible) {
					promptKeys.addElement(new Integer(-1));
					continue;
				}

				int rand = Math.abs(game.random.nextInt() % 4);
				// At targetIndex 0 the value maps to 1 or 3 only: rand 0 or 2 gives 1, and rand 1
				// or 3 gives 3, so only two keys ever appear.
				if (targetIndex == 0) {
					rand = (rand % 2 << 1) + 1;
				}
				switch (rand) {
                    default:
                        break;

                    case 0:
                        promptKeys.addElement(new Integer(514));
                        break;

                    case 1:
                        promptKeys.addElement(new Integer(8208));
                        break;

                    case 2:
                        promptKeys.addElement(new Integer(2056));
                        break;

                    case 3:
                        promptKeys.addElement(new Integer(32772));
                        break;
				}
			}
		}

		// expectedKey becomes the first entry that is not -1, or the last entry (which may itself
		// be -1) when all earlier ones are cleared.
		if (!promptKeys.isEmpty()) {
			int j;
			for (j = 0; j < promptKeys.size() - 1 && ((Integer)promptKeys.elementAt(j)).intValue() == -1; j++) {
			}
			expectedKey = ((Integer)promptKeys.elementAt(j)).intValue();
		}
	}

	void classifyKey(final int k) {
		// Checked in this order, so a press matching several masks takes the first match.
		if ((k & 0x808) != 0) {
			comboKeyType = 8;
		} else if ((k & 0x2010) != 0) {
			comboKeyType = 9;
		} else if ((k & 0x202) != 0) {
			comboKeyType = 10;
		} else if ((k & 0x8004) != 0) {
			comboKeyType = 11;
		}
	}

	/**
	 * Pausing is allowed only before the score banner, in states below 3.
	 */
	boolean canPause() {
		if (state < 3) {
			return true;
		}
		return false;
	}

    // Define camera constants
    public static final int sceneWidth = GameCanvas2.fromFixed(StadiumScene.encodeAngle(240));
    public static final int sceneEdge = sceneWidth;
    /**
     * Sits 52 pixels above the projected player position that the prompts are drawn around.
     */
    public static final int hudY = StadiumScene.reverseAngle(GameCanvas2.toFixed(sceneWidth)) - 50 - 2;

}
