/*
 * Runs a shot-by-shot mini-game. An arrow Enemy throws the Ball toward one of three lateral spots,
 * and the player presses left or right to send the target Enemy to that side before the Ball
 * reaches the target's depth. onMenuAction loads everything in four steps that must run in order:
 * step 2 reads wallLimit only after loadLevelObjects, and throwTarget depends on iconWidth from
 * step 0. onTick then drives a state machine through prompt, aim, throw, steering, scoring and
 * results. paintBackground and paintHud read the same state, bounceIndex and hitFlags to draw each
 * phase, and the static state, pattern and choice fields are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class DodgeScreen extends StadiumScene
  implements Difficulty
{

  /**
   * A quarter of homeAngle. It is the Ball's starting depth, and it sizes the steering window in
   * state 4 and steerOpponent.
   */
  public static final int laneWidth = StadiumScene.homeAngle >> 2;
  /**
   * Spawn x for the left arrow. The right arrow spawns at the mirror point 480 - centerX, so both
   * sit laneWidth away from the 240 screen centre.
   */
  public static final int centerX = 240 - laneWidth;
  final int arrowWidth = 60;
  final int arrowHeight = 25;

  /**
   * maxShots + maxHits + 3 = 8, which sizes hitFlags to match the eight shots that init puts in
   * bounceIndex.
   */
  final int maxHits = 2;
  final int maxShots = 3;

  final int modeNone = 0;
  final int modeLeft = 1;
  final int modeRight = 2;
  final int modeCenter = 3;

  int iconX; 
  int iconWidth; 

  long lastTickTime;

  /**
   * -10 is the prompt, 0 waits for input, 1 to 5 play a shot, 6 shows the result and 7 slides out.
   * pattern and choice use 0, 1 and 2 in order of increasing x, and choice 1 also means the player
   * has not picked yet.
   */
  static int state; 
  static int pattern; 
  static int choice; 

  int lastHit;  
  int blinkPhase;
  /**
   * hitFlags[i] marks shot slot i as scored. paintHud reads it to pick the sprite, and state 5
   * reads it to decide on the hint.
   */
  boolean[] hitFlags;

  Ball dodger;  
  Enemy target; 
  Enemy[] arrows; 

  /**
   * Selects which of the two arrows is active; advanceTurn alternates it each shot.
   */
  int arrowIndex;  
  int throwRange; 
  boolean randomizeOrder; 

  ImageSprite promptSprite; 

  DodgeScreen(GameCanvas2 game, boolean homeSide)
  {
    super(game, homeSide);
    hitFlags = new boolean[maxShots + maxHits + 3];
    arrows = new Enemy[2];

    init();
  }

  /**
   * Starts at the prompt (-10) unless this is the home side and prefs has a marked entry in either
   * list. It also restores eight shots and a zero score.
   */
  void init()
  {
    if (game.prefs.findMarked(true) != 0 || game.prefs.findMarked(false) != 0)
    {
      if (isHomeSide)
        state = 0;
      else
        state = -10;
      
    } else
      state = -10;

    score = 0;
    lastHit = -1;
    pattern = 1;
    lastTickTime = 0;

    // bounceIndex counts the remaining shots down from 8, while ballCount keeps the total.
    bounceIndex = 8;
    ballCount = bounceIndex;

    randomizeOrder = true;
  }

  void onMenuAction(int step)
  {
    Point3 start;

    switch (step)
    {
      case 0: 

        loadAssets(true, 16);
        
        iconWidth = goalImage.getWidth();
        // Centres the goal image on the 480-pixel-wide screen.
        iconX = (480 - iconWidth) >> 1;

        initHud(true);
        game.tickLoading();

        promptSprite = new ImageSprite("dodge_prompt_arrows");
        promptSprite.visible = true; 
        game.tickLoading();
        break;

      case 1: 

        dodger = new Ball(game, 240, 0, laneWidth, Ball.HIGH_FRICTION);

        
        // Integer division: targetIndex 0 gives 15 + 5/4 = 16, and targetIndex 3 gives 15 + 20/4 =
        // 20.
        throwRange = 15 + 5 * (targetIndex + 1) / 4;
        game.tickLoading();
        break;

      case 2: 

        loadLevelObjects();

        // The target stands 20 units in front of wallLimit at centre. Its target copy is the home
        // point that updateOpponent walks it back to.
        start = new Point3(240, 0, wallLimit - 20);
        target = new Enemy(game, start, true, 0, 0, 6, 2);
        target.target = start.copy();
        game.tickLoading();

        // Both arrows start off-field at depth -100 until advanceTurn places one of them.
        start = new Point3(centerX, 0, -100);
        arrows[0] = new Enemy(game, start, false, 1, 1, 1, 0);
        arrows[1] = new Enemy(game, start, false, 1, 1, 1, 0);
        arrowIndex = 0;

        game.tickLoading();
        break;

      case 3: 

        game.tickLoading();
        game.endLoading();

        break;
    }
  }

  /**
   * Puts the Ball back at x 240, depth laneWidth, with its motion and any pending action cleared,
   * ready for the next shot.
   */
  void resetPlayer()
  {
    dodger.body.stop();
    dodger.body = new Point3(240, 0, laneWidth);
    dodger.updateSize();
    dodger.clearPending();
  }

  void advanceTurn()
  {
    // Toggles between 0 and 1, so the two arrows take turns.
    arrowIndex = (++arrowIndex) % 2;

    // A coin flip places the arrow on the left or the mirrored right spawn point.
    if (Math.abs(game.random.nextInt()) % 2 == 0)
    {
      Point3 start = new Point3(centerX, 0, 0);
      arrows[arrowIndex].body = start.copy();
      arrows[arrowIndex].setState(1, modeLeft);
    } else
    {
      Point3 start = new Point3(480 - centerX, 0, 0);
      arrows[arrowIndex].body = start.copy();
      arrows[arrowIndex].setState(1, 3);
    }

    // Releases any hold on the Ball from the last shot and returns a target left in state 3 to
    // state 0.
    target.unlock(dodger);
    if (target.state == 3)
      target.setState(0, 6);

    // Resets choice to 1 so state 4 accepts exactly one steering key for this shot.
    choice = 1;
    target.sprite.delayOffset = 0; 
  }

  void paintBackground(Graphics g)
  {
    paintField(g);
    paintPitchLines(g);
    paintGoalImage(g, 240);

    paintScene(g);

    // Whichever of Ball and target has the larger z is drawn first, so the nearer one overlaps it.
    if (dodger.body.z > target.body.z)
    {
      dodger.draw(g, camera);
      target.draw(g, camera);
    } else
    {
      target.draw(g, camera);
      dodger.draw(g, camera);
    }

    for (int i = 0; i < 2; i++)
      arrows[i].draw(g, camera);

    // Shows the current shot number: ballCount - bounceIndex + 1 is 1 at the start and 4 once
    // bounceIndex is 5.
    String label = new StringBuffer(String.valueOf(GameCanvas2.strings[86])).append(" ").append(ballCount - bounceIndex + 1).toString();
    game.drawBanner(g, label);

    if (state == -10)
      renderPrompt(g);
    
    if (state >= 6)
      paintScoreBanner(g);

    if (state == 0)
      paintResultBanner(g);
  }

  void paintHud(Graphics g)
  {
    // With bounceIndex 6, slots 0 to 5 draw an outline, slot 6 animates and slot 7 shows its final
    // frame. A scored slot uses the alternate sprite.
    for (int i = 0; i < ballCount; i++)
    {
      int x = 10 + ballOutlineWidth * i + 1;
      // x is the slot's centre, since the image is drawn with anchor 3.
      x += (ballOutlineWidth >> 1);
      ImageSprite ball = (ImageSprite) hudBallSprite.getSelf();
      if (i < bounceIndex)
        g.drawImage(hudBallOutline, x, 10, 3);
      else if (hitFlags[i])
        ball = (ImageSprite) hudBallSpriteAlt.getSelf();

      if (i == bounceIndex)
      {
        ball.drawAtWithArg(g, x, 10, ballAnimFrame, 3);
        // Advances one frame per paint until the last frame, so the newest slot plays its
        // animation once.
        if (ballAnimFrame < ball.frameCount - 1)
          ballAnimFrame++;
      } else if (i > bounceIndex)
      {
        ball.drawAtWithArg(g, x, 10, ball.frameCount - 1, 3);
      }
    }
  }

  void renderPrompt(Graphics g)
  {
    TextLayout text = game.smallFont;
    int width = 478;
    int pad = 4;
    // The 478-wide panel at x 1 with 4 pixels of padding on each side leaves 470 pixels for the
    // text.
    char[] lines = text.wrapText(GameCanvas2.strings[26], width - pad - pad);
    int height = text.blockHeight(lines) + (pad << 1);
    // The panel sits 6 pixels below the target's screen position.
    int y = 6 + StadiumScene.reverseAngle(target.body.z);
    game.drawRoundedPanel(g, 1, y, width, height);

    text.drawChars(g, lines, 240, y + (height >> 1), 3);

    y -= 2;
    // Two arrow frames mirrored around x 240 move outward by blinkPhase, which cycles 0 to 3 and
    // then snaps back each paint.
    promptSprite.drawAtWithArg(g, 251 + blinkPhase, y - arrowHeight + 1, 1, 6);
    promptSprite.drawAtWithArg(g, 229 - blinkPhase, y - arrowHeight + 1, 2, 10);
    if (blinkPhase < 3)
      blinkPhase++;
    else
      blinkPhase = 0;
  }

  void onTick(int keys, int touchCode, long millis)
  {
    int dx, dy;
    int pivotX, targetX, anchor;
    int messageId;

    // Bit 0x20000 suspends the screen in every state except 6, where the same bit advances to
    // state 7.
    if (keys == 131072 && state != 6)
    {
      game.suspendScreen();
      return;
    }

    if (keys == 1048576 && MenuScreen.cheatActive && state < 6)
    {
      score = 1000;
      showGoalMessage();
      state = 6;
      return;
    }

    // Game time grows by the gap between calls. The first call only records millis, and
    // elapsedTime counts only once a shot is under way.
    if (lastEventTime > 0)
    {
      currentTime += (millis - lastEventTime);
      if (state > 0)
        elapsedTime += (millis - lastEventTime);
    }
    lastEventTime = millis;

    // The simulation runs only before the result, so everything stays frozen from state 6 on.
    if (state < 6)
    {
      dodger.advance(currentTime);
      updateOpponent(currentTime);
      updateArrows();
      updateMessages(currentTime);

      for (int i = 0; i < 2; i++)
        arrows[i].update(currentTime);
    }

    game.updateBanner(millis, 5);

    if (state > 0 && state < 6)
    {
      onExit();
      onReady();
    }

    switch (state)
    {
      case -10: 

        // Key mask 0x1020 dismisses the prompt, and its sprite is then released.
        if ((keys & 0x1020) != 0)
        {
          state = 0;
          promptSprite = null; 
        }
        break;

      case 0: 

        // Each tick holds the target at home and returns early, skipping the shared checks below.
        if (checkInterrupt(keys))
        {
          state = 1;
          game.hud.hide();
          game.showBanner();
        }
        target.unlock(dodger);
        target.setState(0, 6);
        return;

      case 1: 

        if (game.isBannerGone())
        {
          resetPlayer();
          advanceTurn();
          arrows[arrowIndex].setState(1);

          // The active arrow heads at speed 90 toward the Ball's x and toward its z converted
          // through reverseAngle and encodeAngle.
          dx = GameCanvas2.fromFixed(dodger.body.x);
          anchor = 0;
          if (arrows[arrowIndex].dir == modeLeft)
            anchor = -anchor;

          dx += anchor;

          dy = GameCanvas2.fromFixed(StadiumScene.encodeAngle(StadiumScene.reverseAngle(dodger.body.z)));
          arrows[arrowIndex].target = new Point3(dx, 0, dy);
          arrows[arrowIndex].body.moveTowards(arrows[arrowIndex].target, 90);

          state = 2;
        }
        return;

      case 2: 

        // Once the arrow arrives, it stops and throws from a side-dependent frame, with the last
        // two frames trimmed off its animation.
        if (arrows[arrowIndex].isNear())
        {
            
          arrows[arrowIndex].body.stop();
          arrows[arrowIndex].launch(dodger, 1, (arrows[arrowIndex].dir == 1) ? 4 : 0);
          arrows[arrowIndex].sprite.endFrame = arrows[arrowIndex].sprite.endFrame - 2;

          state = 3;
        }
        break;

      case 3: 

        // The Ball is kicked only when the throw animation reaches frame 1, so the kick lines up
        // with the throw.
        if (arrows[arrowIndex].sprite.frame == 1)
        {
          throwTarget();
          state = 4;
        }
        break;

      case 4: 

        if (choice == 1)
        {
          // Steering is allowed only while the Ball is short of the target by more than pivotX /
          // 16. For example, target z 300 with laneWidth 40 gives pivotX 260, so the cutoff is 300
          // - 16 = 284.
          pivotX = GameCanvas2.fromFixed(target.body.z) - laneWidth;
          targetX = pivotX + laneWidth;

          if (GameCanvas2.fromFixed(dodger.body.z) < (targetX - (pivotX >> 4)))
            if ((keys & 0x808) != 0 || (keys & 0x2010) != 0)
              steerOpponent(keys);
        }

        // The shot resolves once the Ball's depth passes the target's.
        if (dodger.body.z > target.body.z)
        {
          // scores only when the chosen side matches the throw
          if (pattern != choice)
          {
            lastHit = -1;
            showHeader = false;

          } else 
          {
            hitFlags[bounceIndex - 1] = true;
            target.startArc();
            onEnter();
            startFlash();
            score += 200;

            // Places the Ball half its width in front of the target. A centre throw then stays
            // held by the target, while a side throw bounces back.
            dodger.body.z = target.body.z - GameCanvas2.toFixed(dodger.halfWidth);
            if (pattern == 1) 
              target.lockTo(dodger);
            else 
              dodger.reverse(2, Ball.GRAVITY_DIV);
          }

          // Uses up the shot and waits 2000 ms in state 5 before deciding what comes next.
          bounceIndex--;
          resetBallAnim();

          state = 5;
          lastTickTime = currentTime + 2000;
        }
        break;

      case 5: 

        clampCamera(dodger);

        if (lastTickTime < currentTime)
        {
          // Play continues while shots remain. The home side also stops early once score reaches
          // thresholds[game.mode][1].
          if (bounceIndex > 0 && (!isHomeSide || score < thresholds[game.mode][1]))
          {
            // bounceIndex was already decremented, so hitFlags[bounceIndex] is the shot just
            // played. On the first level a miss shows hint 279 for a centre throw or 278
            // otherwise, then waits in state 0.
            if (targetIndex == 0 && !hitFlags[bounceIndex])
            {
              nextAdvertTime = currentTime + 3500;
              messageId = (pattern == 1) ? 279 : 278;
              game.hud.showTextWithType(GameCanvas2.strings[messageId], messageId);
              state = 0;
            } else
            {
              state = 1;
              game.showBanner();
            }
            lastTickTime = currentTime;
          } else
          {
            // The game ends only once the target has settled in state 0, 3 or 7.
            if (target.state == 0 || target.state == 3 || target.state == 7)
            {
              arrows[arrowIndex].body.stop();
              state = 6;
              showGoalMessage();
            }
          }
        }
        break;

      case 6: 

        if ((keys & 0x1020) != 0 || (keys & 0x20000) != 0)
          
          state = 7;
        break;

      case 7: 

        // Slides clipStart 30 pixels per tick until it reaches 479, then opens the result menu.
        if (clipStart < 479)
        {
          clipStart += 30;
        } else
        {
          handleResultMenu();
        }
        break;
    }
  }

  /**
   * A target in state 6 walks back to its home point at speed 25, then snaps onto it and returns
   * to state 0. In any other state it is held still.
   */
  void updateOpponent(long millis)
  {
    if (target.state == 6)
    {
      if (!target.body.isMoving())
        target.body.moveTowards(target.target, 25);
      else if (target.isNear())
      {
        target.body = target.target.copy();
        target.setState(0, 6);
      }
    } else
      target.body.stop();

    target.update(millis);
  }

  void updateArrows()
  {
    // Gives the active arrow a constant sideways speed of -60 or 60 while it is in state 1 and not
    // yet moving.
    if (arrows[arrowIndex].state == 1 && arrows[arrowIndex].dir == 4)
      {
      if (!arrows[arrowIndex].body.isMoving())
        {
              arrows[arrowIndex].body.setVelocity(-60, 0, 0);
      }
    } else if (arrows[arrowIndex].state == 1 && arrows[arrowIndex].dir == 0)
    {
      if (!arrows[arrowIndex].body.isMoving())
        arrows[arrowIndex].body.setVelocity(60, 0, 0);
    }
  }

  void throwTarget()
  {
    Vector patterns = new Vector();
    // Centre (1) is offered only after the first level and never twice in a row. On targetIndex 0
    // the throw is always 0 or 2.
    for (int i = 0; i < 3; i++)
    {
      if (i != 1 || (targetIndex != 0 && pattern != 1))
        patterns.addElement(new Integer(i));
    }
    pattern = ((Integer) patterns.elementAt(Math.abs(game.random.nextInt() % patterns.size()))).intValue();

    int spread = 0;
    // Curved throws are possible only when randomizeOrder is set and targetIndex is above 1, with
    // a 50% chance.
    if (randomizeOrder)
      spread = (targetIndex <= 1) ? 0 : (Math.abs(game.random.nextInt() % 2));

    int dy = 0;
    int limit = wallLimit;
    int pivotX = 240;
    int halfWidth = (iconWidth * 3) >> 3;
    // With iconWidth 160, halfWidth is 60, so patterns 0, 1 and 2 aim at x 180, 240 and 300.
    int targetX = pivotX + halfWidth * (pattern - 1);

    // A curve bends the throw back toward the centre. A centre throw curves a random way and aims
    // at the target's depth instead of wallLimit.
    if (spread == 1)
    {
      switch (pattern)
      {
        case 0: 
          dy = throwRange;
          break;
        case 2: 
          dy = -throwRange;
          break;
        default: 
          dy = Math.abs(game.random.nextInt() % 2) == 0 ? -throwRange : throwRange;
          limit = GameCanvas2.fromFixed(target.body.z);
          break;
      }
    }
      
    // Kick speed rises by 44 per level, from 405 on level 0.
    dodger.kick(new Point3(targetX, 0, limit), 405 + targetIndex * 44, dy);
    dodger.body.setLift(80);
  }

  /**
   * Records the picked side (0 for the 0x808 mask, 2 otherwise) and starts the target's catch
   * toward that side.
   */
  void steerOpponent(int keys)
  {
    if ((keys & 0x808) != 0)
    {
      choice = 0; 
      target.prepareCatch(4);
    } else
    {
      choice = 2; 
      target.prepareCatch(0);
    }

    int pivotX = target.body.z - GameCanvas2.toFixed(laneWidth);
    // divFixed of the gap by pivotX, times 100, gives the gap as a percentage. A gap a quarter of
    // pivotX gives 25, so delay is 75 and delayOffset is -75.
    int delay = 100 - GameCanvas2.fromFixed(GameCanvas2.divFixed(target.body.z - dodger.body.z, pivotX) * 100);
    target.sprite.delayOffset = -delay;
  }

  boolean canPause()
  {
    // Pausing is allowed only before the result screens.
    if (state < 6)
      return true;
    return false;
  }
}
