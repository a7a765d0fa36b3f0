/*
 * Runs a ball-heading minigame as a state machine held in the static state field: prompt pages, a
 * countdown, the ball in play, then two game-over states. onMenuAction builds the ball, head and
 * HUD in four loading steps, onTick advances time and state from input events, and paintBackground
 * draws whatever the current state shows. A key press while the ball falls counts as a hit if the
 * ball is within tolerance of headY, which computeGroundY predicts from the ball's motion. Each
 * ball ends when it reaches height 0, and the game ends after three balls or when a home-side
 * score passes its threshold.
 */
import javax.microedition.lcdui.Graphics;

/** Renders the header game scene. */
class HeaderScene extends StadiumScene implements Difficulty {  
  
    Ball ball;
    Enemy headAnimation;
    
    Sprite promptSprite;
    
    /**
     * The pre-play states are negative so that the checks "state > STATE_COUNTDOWN && state <
     * STATE_GAME_OVER" also hold for STATE_PROMPT (-10 > -11), while the game-over checks use >=
     * STATE_GAME_OVER.
     */
    static final int STATE_PROMPT = -10;
    static final int STATE_COUNTDOWN = -11;
    static final int STATE_BALL_IN_PLAY = 1;
    static final int STATE_GAME_OVER = 2;
    static final int STATE_GAME_OVER_ANIM = 3;
   
    static final int HEAD_IDLE = 0;
    static final int HEAD_BOUNCE = 5;
    static final int HEAD_DIR = 6;
    static final int HEAD_BOUNCE_FRAME_SKIP = 1;
    

    
    /**
     * These statics are shared by every HeaderScene instance and are reset by init, which runs in
     * the constructor.
     */
    static int state;
    static int dropY;
    static int markerColor;
    
    
    
    /**
     * A key press sets bounceActive, which stops further presses from counting until the head
     * animation consumes it or the ball lands.
     */
    final int[] speeds = { 0, 10, 20, 30, 40 };

    boolean waiting;
    
    boolean bounceActive;
    
    MovingPoint bounceMarker;
    
    long bounceTimer;
    
    /**
     * headY is the predicted ball height for a hit, written by computeGroundY; a press counts only
     * when the ball is strictly within headY ± tolerance.
     */
    static int headY;
    static int tolerance;
    static int consecutiveBounces;
    
     /** Creates (initializes) a new <code>HeaderScene</code> object. */
    HeaderScene(GameCanvas2 game, boolean homeSide) 
    {
        super(game, homeSide);        
        init();
    }
    
    void init()
    {
    
        // The prompt is shown when prefs has no marked entries on either side, or when this is not
        // the home side; otherwise play goes straight to the countdown.
        score = 0;
        consecutiveBounces = 0;
        
        // Nothing stored yet, or not the home side: show the prompt
        if (game.prefs.findMarked(true) == 0 && game.prefs.findMarked(false) == 0 ||
            !isHomeSide) 
        {

            
            state = STATE_PROMPT;

        } else { 
        // Otherwise go straight to the countdown

            
            state = STATE_COUNTDOWN;
        }    

                
        scoreText = "";
        
        // 3 Balls
        ballCount = 3;    
        // bounceIndex counts the balls left: it starts at ballCount and the game ends when it is
        // decremented to 0.
        bounceIndex = ballCount;
        dropY = 140;
        
        bounceActive = false;
        bounceMarker = null;
        retryCount = 0;
        
        // The prompt has three pages, and retryCount indexes these string ids to pick the current
        // page.
        scoreLevels = new int[] { 32, 33, 34 };
     
      
        
        // A higher targetIndex narrows the hit window, for example targetIndex 2 gives tolerance
        // 4.
        tolerance = 6 - targetIndex;
        
        showHeader = true;
            
    }
    
    /**
     * Loading runs as four steps, 0 to 3, and each step ticks the loading bar. Step 3 calls
     * computeGroundY, which reads ball, so it must come after step 1 has created the ball.
     */
    void onMenuAction(int action)
    {
        switch (action) 
        {
            case 0:

                loadAssets(false, 8);
                game.tickLoading();
                
                initHud(true);
                game.tickLoading();
                
                // Loads the prompt arrows
                promptSprite = new ImageSprite("dodge_prompt_arrows");
                promptSprite.visible = true;                
                game.tickLoading();
                break;

            case 1:
                spawnBall();
                game.tickLoading();
                break;

            case 2:
                loadLevelObjects();
                spawnHead();
                game.tickLoading();
                break;

            case 3:
                computeGroundY();                
                game.endLoading();
                break;
        }
    }
    
    void spawnBall()
    {
        ball = new Ball(game, 240, 70, 
                            180, Ball.HIT_RATIO);
                
        // Gravity grows with targetIndex: 0 gives 49 and 4 gives 49 + 196/4 = 98.
        ball.setGravity(49 + (targetIndex * 49 / 4));
        ball.aimAt(new Point3(240, 
                                    70, 
                                    180), dropY);
        ball.showShadow = false;    
    }
    
    void spawnHead()
    {        
        headAnimation = new Enemy(game, new Point3(240, 0, 180), true, 2, 0, 6, 0);        
    }
     
    void paintBackground(Graphics g)
    {
        
        paintField(g);       
        headAnimation.draw(g, camera);
        
        // This range covers STATE_PROMPT and STATE_BALL_IN_PLAY, so the ball is drawn under the
        // prompt text as well as during play.
        if (state > STATE_COUNTDOWN && state < STATE_GAME_OVER)
            drawBall(g);
            
        if (state > STATE_COUNTDOWN || bounceIndex < ballCount || state == STATE_PROMPT)
        {           
            paintScene(g);        
            
            g.setColor(0xffffff);            
            // A white ring marks the predicted hit height headY, measured up from the head's
            // screen y.
            GameCanvas2.drawCircle(g, 240, StadiumScene.reverseAngle(headAnimation.body.z) - headY, ball.halfWidth + 1);

            // The coloured hit marker shows only until bounceTimer runs out: green for a hit, red
            // for a miss, and yellow for any code of 1.
            if (bounceMarker != null && bounceTimer > currentTime)
            {				
                switch (markerColor)
                {
                    case 0:
                        g.setColor(0x00ff00);    
                        break;
                        
                    case 1:
                        g.setColor(0xffff00);
                        break;
                        
                    default:
                        g.setColor(0xff0000);
                        break;
                }
                
                GameCanvas2.drawCircle(g, GameCanvas2.fromFixed(bounceMarker.x), StadiumScene.reverseAngle(headAnimation.body.z) - GameCanvas2.fromFixed(bounceMarker.y), ball.halfWidth + 1);
            }    
        }

        if (state == STATE_PROMPT)
            drawMessage(g);
          
        else if (state == STATE_COUNTDOWN)
            paintResultBanner(g);

        else if (state >= STATE_GAME_OVER)
            paintScoreBanner(g);
        
        
                
    }

    void drawBall(Graphics g)
    {
        ball.draw(g, camera);
    }
    
    void drawMessage(Graphics g)
    {      
        // Prompt page 1 flashes a green marker at the hit height for 500 ms during the second half
        // of each second. Page 2 cycles the ball counter to show balls running out.
        switch (retryCount)
        {
            case 1:
                if (bounceMarker == null)
                    bounceMarker = new MovingPoint(240, headY);
                
                if (Math.abs(currentTime % 1000) > 500)
                {
                    if (bounceTimer < currentTime)
                    {
                        bounceTimer = currentTime + 500;
                        markerColor = 0;
                    }
                }
                break;
                
            case 2:
                // With ballCount 3 the 2000 ms cycle splits into 500 ms slots, so bounceIndex
                // steps through 3, 2, 1 and 0.
                bounceIndex = ballCount - (Math.abs((int)currentTime % 2000) / (2000 / (ballCount + 1)));
                break;
        }      
        
        TextLayout layout = game.smallFont;
        char[] text = layout.wrapText(GameCanvas2.strings[scoreLevels[retryCount]], 468);
        int h = layout.blockHeight(text);
        
        // The panel is 12 pixels taller than the wrapped text, and the text is drawn centred 6
        // pixels below its top.
        game.drawRoundedPanel(g, 0, hudHeight, 480, h + 12);
        layout.drawChars(g, text, 240, hudHeight + 6 + (h >> 1), 3);
        

    }
    
    void onTick(int events, int tapCode, long millis)
    {            
        // This event pauses the game unless it is over
        if (events == 131072 && state < STATE_GAME_OVER)
        {
            game.suspendScreen();
            return;
        }           
        
        // A cheat event ends the game at once with a score of 1000.
        if (events == 1048576 && state < STATE_GAME_OVER && MenuScreen.cheatActive)
        {
            score = 1000;
            showGoalMessage();              
            state = STATE_GAME_OVER;
                
            return;    
        }
        
        // lastEventTime is 0 before the first tick, so the first tick only records the time and
        // adds no delta.
        if (lastEventTime > 0)
        {
		//		 Update the frames and state
            this.currentTime += (millis - lastEventTime);
            // The displayed clock counts whole seconds of elapsedTime, both while the ball is in
            // play and while the page 2 prompt is counting down balls.
            if ((state > STATE_COUNTDOWN || bounceIndex < ballCount) && state < STATE_GAME_OVER) 
            {
                // Update the header clock
                elapsedTime += (millis - lastEventTime);
                scoreText = Long.toString(elapsedTime / 1000L);
                if (bounceIndex < ballCount)
                    headAnimation.update(this.currentTime);
            }
        }

        lastEventTime = millis;
            
        if (state > STATE_COUNTDOWN && state < STATE_GAME_OVER)
        {
            onExit();
            onReady();
        }
        
        switch (state)
        {
            case STATE_PROMPT:
                // Mask 0x1020 selects the key events that advance or trigger; after the third page
                // the scene moves to the countdown with three balls again.
                if ((events & 0x1020) != 0)
                {
                    // User pressed key on screen
                    if (++retryCount >= scoreLevels.length)
                    {
                        state = STATE_COUNTDOWN;
                        retryCount = 0;
                        
                        ballCount = 3;
                        bounceIndex = ballCount;
                        
                        return;
                    }
                
                }
                
                break;
            
            case STATE_COUNTDOWN:
                if ((events & 0x1020) != 0)
                {
                    
                    
                    if (checkInterrupt(events))
                    {
                        state = STATE_BALL_IN_PLAY;
                        game.hud.hide();                        
                        return;
                    }
                }
                
                break;
            
            case STATE_BALL_IN_PLAY:
                // A press counts only while the ball's y velocity is negative, and only once per
                // drop.
                if ((events & 0x1020) != 0 && ball.body.velY < 0 && !bounceActive)
                {   
                    System.out.println("bounce key pressed");
                    bounceActive = true;
                    bounceTimer = this.currentTime + 1000;
                    
                    // A hit puts the green marker at headY and adds 50 to the score. A miss puts a
                    // red marker at the ball and lowers dropY by 17, so the next aim drops lower,
                    // for example from 140 to 123.
                    if (GameCanvas2.fromFixed(ball.body.y) < headY + tolerance && GameCanvas2.fromFixed(ball.body.y) > headY - tolerance)
                    {
                        bounceMarker = new MovingPoint(GameCanvas2.fromFixed(ball.body.x), headY);
                        markerColor = 0;
                        if (consecutiveBounces < 20)
                            ++consecutiveBounces;
                     
                        startFlash();
                        score += 50;
                        
                    } else {
						
						bounceMarker = new MovingPoint(GameCanvas2.fromFixed(ball.body.x), GameCanvas2.fromFixed(ball.body.y));
												                        
                        dropY -= 17;
                        
                        markerColor = 2;
                        consecutiveBounces = 0;
                    }
                    
                    
					
                }
                
                // The bounce animation starts only when a press is pending and the ball is
                // strictly between height 70 and headY. It then queues idle to follow, and skips
                // to frame 1 when the marker sits below height 86.
                if (headAnimation.state  != HEAD_BOUNCE)
                {   
                    if (GameCanvas2.fromFixed(ball.body.y) < headY
                        && GameCanvas2.fromFixed(ball.body.y) > 70)
                    if (bounceActive)
                    {
						System.out.println("bounce animation playing");
						headAnimation.setState(HEAD_BOUNCE, HEAD_DIR);
                        headAnimation.setPending(HEAD_IDLE, HEAD_DIR);
                        
                        bounceActive = false;
                  
						if (GameCanvas2.fromFixed(bounceMarker.y) < 86)
                        {
                            System.out.println("Frame set to HEAD_BOUNCE_FRAME_SKIP");
                            headAnimation.sprite.frame = HEAD_BOUNCE_FRAME_SKIP;
                        }
						
                    }
                }
                
				
                // Detect ball hit and play animation
                if (headAnimation.state == HEAD_BOUNCE
                    && GameCanvas2.fromFixed(ball.body.velY) < 0)
                {
                    // When at top frame, finally, bounce the ball
                    if (headAnimation.sprite.frame >= 3)
                    {
                        System.out.println("bounce ball");
						if (isHomeSide && score >= Difficulty.thresholds[game.mode][1])
                            ball.aimAt(new Point3(240, 
                                70, 
                                180), 360);
                        else
                        {
                            ball.aimAt(new Point3(240, 
                                70, 
                                180), dropY);
                            
                        }
                      
                    
                        computeGroundY();
                        
                    }                   
                     
                }
                
                ball.tick();   
                headAnimation.update(this.currentTime);
                
                updateMessages(this.currentTime);
                
                // On the home side, once the threshold is reached, the game ends as soon as the
                // ball rises above the head's screen height.
                if (isHomeSide 
                    && score >= Difficulty.thresholds[game.mode][1]
                    && (StadiumScene.reverseAngle(headAnimation.body.z) - GameCanvas2.fromFixed(ball.body.y)) < 0)                    
                {
                    state = STATE_GAME_OVER;
                    showGoalMessage();
                
                }                
                
                // A ball at height 0 has landed: it uses up one ball and clears any pending press
                // and marker.
                if (GameCanvas2.fromFixed(ball.body.y) == 0)
                {
                    resetBallAnim();                    
                    
                    bounceActive = false;
                    bounceMarker = null;
                    
                    showHeader = false;
                    
                    if (--bounceIndex == 0)
                    {
                        state = STATE_GAME_OVER;
                        showGoalMessage();
                        
						headAnimation.onEnter();
                        
                        return;
                    }
					
                    // Each new ball restarts from the default drop height and the countdown,
                    // undoing the lowering caused by earlier misses.
                    dropY = 140;
                    
                    spawnBall();
                    state = STATE_COUNTDOWN;              
                    nextAdvertTime = this.currentTime + 1750;
                    
                    
                    showRandomMessage();
                    
                    
					headAnimation.onEnter();
                    waiting = false;

                    computeGroundY();
                    
                    return;
                }
            break;  
            
            case STATE_GAME_OVER:       
                headAnimation.update(this.currentTime);
                if ((events & 0x1020) != 0
                    || (events & 0x20000) != 0)
                {                  
                    state = STATE_GAME_OVER_ANIM;
                    return;
                }
                
                break;
                
            case STATE_GAME_OVER_ANIM:
             
                 // Keep animation playing
                headAnimation.update(this.currentTime);
                
                // The clip grows by 30 per tick, for example 16 ticks from 0 to 480, and then the
                // result menu takes over.
                if (clipStart < 479)
                {
                    clipStart += 30;
                
                } else {
                    
                handleResultMenu();    
                
                }
                
                break;
        }        
        
    }        
      
    
    /**
     * Pausing is allowed in every state before game over.
     */
    boolean canPause()
    {
        if (state < STATE_GAME_OVER)
            return true;
        
        return false;
    }
    
    /** Predicts the height at which the ball should be headed. */
    void computeGroundY()
    {                                                                  
        
        // The first pass steps the motion until the ball is at or below height 70 and no longer
        // rising. Each step subtracts gravity from the velocity and adds a tenth of the velocity,
        // truncated, to the height.
        int targetVelocityY = GameCanvas2.fromFixed(ball.body.velY);
        int ballY = GameCanvas2.fromFixed(ball.body.y);
        int yDest = 70;
        
        int cnt = 0;
       
        while (ballY > yDest || targetVelocityY > 0) {
            targetVelocityY -= GameCanvas2.fromFixed(ball.gravity);
            ballY += targetVelocityY / 10;
            cnt++;
        }
       
        // The second pass replays cnt - 1 - 4 steps, so headY is the height five steps before the
        // ball falls to 70. For example, with y 140, velocity 0 and gravity 49, the heights are
        // 136, 127, 113, 94 and 70, so cnt is 5, no steps are replayed and headY is 140.
        cnt--;
        
        targetVelocityY = GameCanvas2.fromFixed(ball.body.velY);
        ballY = GameCanvas2.fromFixed(ball.body.y);
        
        for (int x = 0; x < cnt - 4; ++x)
        {
            targetVelocityY -= GameCanvas2.fromFixed(ball.gravity);
            ballY += targetVelocityY / 10;
        }
        
        headY = ballY;
    }
    
    
}
