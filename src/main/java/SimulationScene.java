/*
 * Plays out a football match automatically, in one of two modes chosen by type. In type 0 ten
 * path-following mini players carry the ball through prebuilt path sets on a top-down view, and
 * each set ends in a close-up scene with attacker, defender and keeper actors. In type 1, reached
 * from endMatch after a winning final, players walk on, camera flashes pop and a cup title panel
 * slides in. onMenuAction loads assets in steps 0 to 2, and setInitialPaths then builds every path
 * set and its close-up parameters before kick-off. Each tick onTick advances the shared clock and
 * actors, then runs updateMatchState or updateMatchMode, whose integer state fields pick what
 * paintBackground draws.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * clipStart, slideOffset, currentTime, elapsedTime, lastEventTime and restoreNeeded are assigned
 * here but not declared, so they are StadiumScene fields this class shares with its superclass.
 */
class SimulationScene extends StadiumScene implements Difficulty {

    final int noTarget = -1;

    final int speedBase = 1;
    /**
     * Sets the size of miniPlayers and bounds every loop over them; loadPathData fills the slots
     * as path plus five times the group, so two groups of five fill all ten.
     */
    final int maxPlayersOnPitch = 10;
    final int maxRounds = 2;
    final int roundFrames = 120;
    final int maxQueue = 10;
    final int queueFrames = 120;
    /**
     * Ninety minutes in milliseconds: setInitialPaths divides it across the path sets, and
     * skipping to full time forces the clock to at least this value.
     */
    final int matchTimeMs = 5400000;
    final int pitchRowsMax = 12;
    final int ballRadius = 3;
    final int kickRange = 40;
    final int restTicks = 6;
    final int startCount = 2;

    /**
     * Top-level phase in type 0: 0 and 1 set up, 2 runs the opening camera wipe, 3 plays path sets
     * and close-ups, 4 shows the referee, 5 closes the wipe, 6 shows the score and end cards.
     */
    int matchState;
    /**
     * Phase of the type 1 sequence: 0 walk-on, 1 camera slide, 2 wait on ballTarget, 3 cup title
     * panel, 4 looping banner.
     */
    int halfState;
    /**
     * Step inside the active close-up. Each update method starts at 0 and finishPlay puts it back
     * to 0.
     */
    int passState;
    /**
     * Slide step shared by the cup panel and the end cards: 0 slides in, 1 waits for a key, 2
     * slides out.
     */
    int endingState;
    /**
     * Absolute time on the currentTime clock. Timed steps compare it with now and move on only
     * once it has passed.
     */
    long stateDeadline;
    int type;
    /**
     * Clock share of one path set, used by finishPlay to jump elapsedTime forward after each
     * close-up.
     */
    int timePerPathSet;
    int pathIndexInSet;
    int pathSetIndex;
    /**
     * Row index into GameSounds.actionTable for the path the mini players are running now.
     */
    int currentPath;
    /**
     * Next path in the current set, or -1 when the current path is the set's last, which tells
     * advancePathSet to start the close-up.
     */
    int nextPath;
    /**
     * Stops a shot from being kicked more than once. The kick in updatePlayers fires only while
     * this is false.
     */
    boolean ballInPlay;
    /**
     * Index 0 counts for teamA and index 1 for teamB. endMatchPlay overwrites both with the teams'
     * bonusA totals.
     */
    int[] goalsScored;
    int[] shotsTaken;
    /**
     * Holds one Vector of Integer actionTable rows per path set, all built in setInitialPaths
     * before play starts.
     */
    Vector pathSets;
    Vector currentPathSet;
    MovingPoint ball;
    PlayerPath[] miniPlayers;
    int pathType;
    /**
     * Close-up parameters for the current set. [0] is the close-up type and [1] is 0 for a goal or
     * 1 for a miss. [2] is the team that ends the set, and [3] is a flag that turns on the tackle
     * in the pass play and picks the commentary set.
     */
    int[] pathParams;
    /**
     * Runs parallel to pathSets: entry n holds the four Integer parameters for set n.
     */
    Vector pathSetList;
    String cupName;
    /**
     * String index shown on the type 1 banner. It cycles 167 to 173 and then wraps, so seven lines
     * take turns.
     */
    int trophyFrame;
    /**
     * Stage of the opening and closing wipe over the stadium view: 0 closed, 1 dot, 2 line, 3
     * growing band, 4 full white, 5 open.
     */
    int cameraPhase;
    int cameraDir;
    /**
     * Height in pixels of the white band in wipe stage 3. It grows or shrinks by 40 per tick,
     * depending on cameraDir.
     */
    int cameraOffset;
    /**
     * stadiumX centres the stadium image across 480 pixels, and stadiumY reuses the same margin
     * from the top.
     */
    int stadiumX;
    int stadiumY;
    /**
     * Height of the band above the pitch in type 1. The camera slides up by this much to show it.
     */
    int pitchBottom;
    long cameraTimer;
    boolean paused;
    boolean hasSound;
    /**
     * Set after the scoreboard card has slid away once, so the second pass of the ending draws the
     * end card instead.
     */
    boolean endingShown;
    Image refereeImage;
    Image stadiumImage;
    ImageSprite antsSprite;
    Sprite flashEffect;
    /**
     * Ball in the close-up scenes. The top-down view uses the plain MovingPoint ball instead.
     */
    Ball ballActor;
    Point3 cameraPoint;
    Skills teamA;
    Skills teamB;
    Vector players;
    Vector effects;

    /**
     * Created at (240, 343) in the type 1 sequence. halfState 2 steps it and waits until it
     * reports not moving.
     */
    MovingPoint ballTarget;
    /**
     * Camera base offset from screen centre. updateCamera eases it towards the focus point.
     */
    MovingPoint cameraPan;
    /**
     * Lead offset added to the pan. It swings up to 120 pixels in the direction the focus moves
     * and decays when the focus stops.
     */
    MovingPoint cameraShake;
    /**
     * Kept by reference, so the camera tracks a live body such as an attacker's. Null leaves the
     * pan where it is.
     */
    Point3 cameraFocus;

    /**
     * Builds empty containers only. Images, players and paths come later through onMenuAction.
     */
    SimulationScene(GameCanvas2 game, Skills teamA, Skills teamB, int type){
        super(game, false);
        this.pathSets = new Vector();
        this.currentPathSet = new Vector();
        this.miniPlayers = new PlayerPath[maxPlayersOnPitch];
        this.pathSetList = new Vector();
        this.trophyFrame = 167;
        this.players = new Vector();
        this.effects = new Vector();

        this.type = type;
        setupTeams(teamA, teamB);
    }

    /**
     * Registers both teams with the game, clears goals and shots, and sets pathType to -1 so play
     * starts on the top-down view.
     */
    void setupTeams(Skills teamA, Skills teamB){
        this.teamA = teamA;
        this.teamB = teamB;
        this.game.assignHome(this.teamA, this.teamB);
        this.game.setupMatchStats(this.teamA, this.teamB);
        this.goalsScored = new int[2];
        this.shotsTaken = new int[2];
        this.pathType = -1;
        this.setDisplayState((byte) 1, (byte) 7);
    }

    /**
     * Does nothing unless canPause agrees. Stores the game state so resumeGame can put it back,
     * stops sound when it is on, and hides the HUD after saving its text.
     */
    void pauseGame(){
        System.out.println("SIMULATION PAUSE");
        if(canPause()){
            this.game.resumeNeeded = true;
            this.paused = true;
            this.game.prevState = this.game.state;
            if(this.game.prefs.soundEnabled){
                this.game.stop();
            }
            // The HUD lines and state are saved only if it was visible; restoreNeeded tells
            // resumeGame to bring them back.
            if(this.game.hud.visible){
                this.restoreNeeded = true;
                this.savedText = this.game.hud.lines;
                this.savedTextState = this.game.hud.state;
                this.game.hud.hide();
            }
            this.setDisplayState((byte) 1, (byte) 7);
        }
    }

    void resumeGame(){
        this.game.resumeNeeded = false;
        this.paused = false;
        // Setting -1 makes the next onTick treat its call as a first frame, so the time spent
        // paused never reaches currentTime or the match clock.
        this.lastEventTime = -1;
        this.game.state = this.game.prevState;
        this.game.prevState = -1;
        // Only the type 1 sequence restarts its looping sound 8. Type 0 stays silent after a
        // resume.
        if(this.type == 1){
            System.out.println("to activate sound neeeeeeeeeeeeeeeeeeeeee");
            this.game.startSound(8, true);
            this.game.pausedSound = -1;
        }
        
        if(this.restoreNeeded){
            this.game.hud.show();
            this.game.hud.lines = this.savedText;
            this.game.hud.state = this.savedTextState;
            this.restoreNeeded = false;
        }
        this.setDisplayState((byte) 2, (byte) 1);
    }

    /**
     * Draws the frame for the current mode, then the pause panel on top when paused.
     */
    void paintBackground(Graphics graphics){
        switch(this.type){
            case 0:
                this.drawSimulationFrame(graphics);
                break;
            case 1:
                this.drawMiniFrame(graphics);
                break;
        }
        if(this.paused){
            String str = GameCanvas2.strings[42];
            int width = this.game.smallFont.maxLineWidth(str) + 8;
            int height = this.game.smallFont.lineHeight + 8;
            // The shift binds after the subtraction, so a 100 pixel wide panel lands at x (480 -
            // 100) / 2 = 190.
            this.game.drawRoundedPanel(graphics, 480 - width >> 1, 360 - height >> 1, width, height);
            this.game.smallFont.drawString(graphics, str, 240, 180, 3);
        }
    }

    /**
     * Draws the pitch lines and the goal at the cameraPoint x less the camera x, so the goal
     * scrolls with the camera.
     */
    void drawLaunchMarker(Graphics graphics){
        this.paintPitchLines(graphics);
        this.paintGoalImage(graphics, 
            GameCanvas2.fromFixed(this.cameraPoint.x) - GameCanvas2.fromFixed(this.camera.x)
        );
    }

    void fillMarker(Graphics graphics, int x, int y){
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x,y,2,2);
    }

    /**
     * Draws the type 0 view: top-down stadium or close-up, then the score bar, scoreboard or end
     * card, depending on matchState.
     */
    void drawSimulationFrame(Graphics graphics){
        // The top-down view shows only while a path set runs, pathType -1 in state 3. Every other
        // combination draws the close-up field.
        if((this.matchState == 3) && (this.pathType == -1)){
            graphics.drawImage(this.stadiumImage, this.stadiumX, this.stadiumY, 20);
            for(int i = 0; i < this.maxPlayersOnPitch; i++){
                this.miniPlayers[i].draw(graphics);
            }
            // The ball marker shows only while the ball is moving, offset by the stadium origin
            // because path coordinates are relative to the image.
            if(this.ball.moving){
                this.fillMarker(graphics, 
                    GameCanvas2.fromFixed(this.ball.x) + this.stadiumX,
                    GameCanvas2.fromFixed(this.ball.y) + this.stadiumY
                );
            }
        } else {
            this.paintField(graphics);
            if(this.matchState == 3){
                    if(this.pathType == 1 || this.pathType == 0 || this.pathType == 2){
                        this.drawLaunchMarker(graphics);
                    }
            }
            if(this.matchState == 4){
                // In state 4 the referee replaces the players, anchored HCENTER|BOTTOM (33) just
                // below the stadium image.
                int refereeY = this.stadiumY + this.stadiumImage.getHeight();
                graphics.drawImage(this.refereeImage, 240, refereeY, 33);
            } else {
                this.drawPlayers(graphics);
            }
        }

        // The score bar, with its wipe and frame, covers states 0 to 5. State 6 shows the
        // scoreboard card, then the end card on its second pass.
        if(this.matchState < 6){
            this.drawScoreBar(graphics);
        } else if(this.matchState == 6){
            if(this.endingShown){
                this.drawEndCard(graphics);
            }
            else{
                this.drawScoreboard(graphics);
            }
        }
    }

    /**
     * Draws the type 1 view: field, players, flash effects, crowd band, and then whichever panel
     * halfState calls for.
     */
    void drawMiniFrame(Graphics graphics){
        this.paintField(graphics);
        this.drawPlayers(graphics);
        // Flash effects are drawn at their owner point shifted by the camera's vertical offset, so
        // they scroll with the band.
        for(int i = this.effects.size() - 1; i >= 0; i--){
            Sprite effect = (Sprite) this.effects.elementAt(i);
            effect.drawAt(graphics, 
                GameCanvas2.fromFixed(effect.owner.x), 
                GameCanvas2.fromFixed(effect.owner.y) - GameCanvas2.fromFixed(this.camera.y), 
                Graphics.VCENTER | Graphics.HCENTER
            );
        }
        
        if(this.halfState == 0){
            this.drawScoreboard(graphics);
        }
        this.drawCrowdBand(graphics);
        // The cup title is clipped to the clipStart to slideOffset window, so moving either edge
        // 30 pixels per tick slides it in or out.
        if(this.halfState == 3){
            int padding = 4;
            char[] lines = this.game.smallFont.wrapText(this.cupName, 470);
            int height = this.game.smallFont.blockHeight(lines) + (padding * 2);
            // The clip is reset to the full 480 by 360 screen after the panel, so later drawing is
            // not cut.
            graphics.setClip(this.clipStart, 0, this.slideOffset - this.clipStart, 360);
            this.game.drawRoundedPanel(graphics, this.clipStart, 62, this.slideOffset - this.clipStart, height);
            this.game.smallFont.drawChars(graphics, lines, 240, 60 + (padding >> 1) + (height >> 1), 3);
            graphics.setClip(0, 0, 480, 360);
        } else if(this.halfState == 4){
            System.out.println("Draw endgame credits here");
            this.game.drawBanner(graphics, GameCanvas2.strings[this.trophyFrame]);
        }
    }

    /**
     * Fills a band pitchBottom tall that ends at world y 0. It comes into view only when the
     * camera y has been moved up by pitchBottom.
     */
    void drawCrowdBand(Graphics graphics){
        GameCanvas2.fillGradientRect(graphics, 0, -GameCanvas2.fromFixed(this.camera.y) - this.pitchBottom, 480, this.pitchBottom, 0x3344C9, 0x2233AA);
    }

    /**
     * Advances the scene one frame. The first call only records time, and each later call adds the
     * delta since the last call to currentTime.
     */
    void onTick(int key, int keyFlags, long time){
        // While paused, keys 131072, 4096 and 32 resume and all else is ignored, so neither clock
        // moves.
        if(this.paused){
            if((key == 131072) || (key == 4096) || (key == 32)){
                this.game.resumeScreen();
            }
        } else {
            if(key == 131072){
                this.game.suspendScreen();
            }
            if(this.lastEventTime > 0){
                this.currentTime += (time - this.lastEventTime);
                // The match clock runs only in type 0 during state 3, covering both top-down play
                // and close-ups.
                if(this.type == 0 && this.matchState == 3){
                    this.elapsedTime += time - this.lastEventTime;
                }
                this.lastEventTime = time;
                // Close-up actors are updated in type 1 and in type 0 close-ups only. During
                // top-down play advancePathSet moves the mini players instead.
                if((this.type != 0) || (this.pathType != -1)){
                    this.ballActor.advance(this.currentTime);
                    this.clampCamera(this.ballActor);
                    this.updatePlayers(this.currentTime);
                    this.onExit();
                }
                if(this.type == 0){
                    this.updateMatchState(key, this.currentTime);
                } else {
                    this.updateMatchMode(key, this.currentTime);
                }
            } else {
                this.lastEventTime = time;
            }
        }
    }

    /**
     * Runs each close-up player's own update, keeps the held ball beside it, then applies
     * per-state rules before re-sorting by depth.
     */
    void updatePlayers(long now){
        Enemy player;
        int size = this.players.size();
        for(int i = 0; i < size; i++){
            player = (Enemy) this.players.elementAt(i);
            player.update(now);
            player.orbit(this.ballActor);
            switch (player.state){
                case 0:
                    player.body.setVelocity(0, 0, 0);
                    // A keeper (type 2) standing still in a type 0 close-up checks each frame
                    // whether an incoming shot needs a dive.
                    if(this.type == 0 && player.type == 2){
                        applyLameDuck(player);
                    }
                    break;
                case 1:
                    if(player.holding){
                        this.ballActor.visible = true;
                    }
                    break;
                case 2:
                    // The kick fires on sprite frame 1 of state 2. ballInPlay keeps it to one kick
                    // even if the frame lasts several ticks.
                    if((player.sprite.frame == 1) && (this.ballInPlay == false)){
                        this.ballInPlay = true;
                        int targetX = GameCanvas2.fromFixed(this.cameraPoint.x);
                        // The shot aims a quarter of the goal width to one side of the goal
                        // centre. With a 120 pixel goal the target x is the centre plus or minus
                        // 30.
                        int quarter = this.goalImage.getWidth() >> 2;
                        // nextInt can be negative, so Math.abs is needed to keep the side 0 or 1.
                        // Close-up type 2 picks the side from the kicker's direction instead of at
                        // random.
                        int side = Math.abs(this.game.random.nextInt() % 2);
                        if(this.pathType == 2){
                            side = player.dir == 1 ? 0 : 1;
                        }
                        if(side == 0){
                            targetX += quarter;
                        } else {
                            targetX -= quarter;
                        }
                        int targetY = 240;
                        // Close-up type 2 lifts the ball at 64, every other kick at 80.
                        int vz = this.pathType == 2 ? 64 : 80;
                        this.ballActor.body.moveTowards(targetX, 0, wallLimit, 240);
                        this.ballActor.body.setLift(vz);
                        System.out.println(new StringBuffer("kicking ball!!!!!!!!!!!!!! dx: ").append(
                            GameCanvas2.fromFixed(this.ballActor.body.velX))
                                .append(" dy: ").append(GameCanvas2.fromFixed(this.ballActor.body.velY))
                                .append(" dz: ").append(GameCanvas2.fromFixed(this.ballActor.body.velZ)).toString());
                        this.game.playCue(3);
                    }
                    break;
                case 4:
                    player.body.decelerate(Point3.DECELERATION);
                    // Players in state 4 slow down until their animation ends. Type 1 players then
                    // return to state 0 facing a frame chosen from their direction, and every
                    // player is stopped.
                    if(player.sprite.frame == player.sprite.endFrame){
                        if(player.type == 1){
                            player.setState(0, player.dir == 0 ? 1 : 3);
                        }
                        player.body.stop();
                    }
                    break;
                case 6:
                    if(player.type == 2){
                        applyLameDuck(player);
                    }
                    // State 6 walks the player towards its target at 30. Once it is near, the body
                    // snaps to a copy of the target and the player returns to state 0.
                    if(player.body.isMoving() == false){
                        player.body.moveTowards(player.target, 30);
                    } else {
                        if(player.isNear()){
                            player.body = player.target.copy();
                            player.setState(0, 6);
                        }
                    }
                    break;
                // When a lunge in state 17 finishes with pending state 1, the player runs on at
                // 120 in the direction of its pending direction.
                case 17:
                    player.body.decelerate(Point3.DECELERATION);
                    if(player.sprite.frame == player.sprite.endFrame){
                        if(player.pendingState == 1){
                            player.body.setVelocity(player.pendingDir == 0 ? 120 : -120, 0, 0);
                        }
                    }
                    break;
            }
        }
        // Bodies have moved, so depth order is restored before drawPlayers uses it.
        this.sortPlayersByDepth();
    }

    /**
     * Keeps players in descending z (far to near), restarting from the front after each swap.
     * Example: z 5, 9, 3 swaps to 9, 5, 3, then one more pass confirms the order. With ten players
     * the restarts cost little.
     */
    void sortPlayersByDepth(){
        int size = this.players.size();
        if(size > 0){
            Enemy player;
            int i = 1;
            int zbest = ((Enemy) this.players.firstElement()).body.z;
            while (i < size) {
                player = (Enemy) this.players.elementAt(i);
                // zbest holds the previous element's z. A larger z here is out of order, so the
                // player moves one slot forward.
                if(player.body.z > zbest){
                    this.players.removeElementAt(i);
                    this.players.insertElementAt(player, i - 1);
                    i = 1;
                    zbest = ((Enemy) this.players.firstElement()).body.z;
                } else {
                    zbest = player.body.z;
                    i++;
                }
            }
        }
    }

    /**
     * Runs the type 0 match. The wipe animation, messages and camera are updated every tick before
     * the state switch.
     */
    void updateMatchState(int key, long now){
        this.updateAnimPhase(now);
        this.updateMessages(now);
        this.updateCamera();
        switch (this.matchState) {
            case 0:
                this.game.hud.compact = true;
                this.matchState = 1;
                break;
            case 1:
                this.matchState = 2;
                this.startCameraPan(now);
                this.game.hud.show();
                this.setDisplayState((byte) 2, (byte) 1);
                break;
            case 2:
                // The opening waits for the wipe to reach stage 5. Key 131072 forces stage 5 at
                // once, then kick-off shows one of two opening lines.
                if((key == 131072) || (this.cameraPhase == 5)){
                    this.cameraPhase = 5;
                    this.matchState = 3;
                    this.game.hud.showText(GameCanvas2.strings[337 + Math.abs(this.game.random.nextInt() % 2)]);
                }
                break;
            case 3:
                // Keys 262144 and 64 skip the rest of the match: full time is called, and the
                // clock shows at least 90 minutes plus up to 59,999 ms.
                if((key == 262144) || (key == 64)){
                    this.endMatchPlay();
                    this.elapsedTime = Math.max(this.elapsedTime, matchTimeMs + Math.abs(this.game.random.nextInt() % 60000));
                } else {
                    // pathType -1 steps the top-down path set. Values 0 to 4 run the matching
                    // close-up until finishPlay hands back.
                    switch (this.pathType) {
                        case -1:
                            this.advancePathSet(now);
                            break;
                        case 0:
                            this.updateTrickB(now);
                            break;
                        case 1:
                            this.updatePassPlay(now);
                            break;
                        case 2:
                            this.updateTrickC(now);
                            break;
                        case 3:
                            this.updateTrickD(now);
                            break;
                        case 4:
                            this.updateTrickE(now);
                            break;
                    }
                }
                break;
            case 4:
                // State 4 holds the referee until key 262144 or 64 is pressed. Then the full-time
                // text shows and the wipe starts closing.
                if((key == 262144) || (key == 64)){
                    this.matchState = 5;
                    this.updateHalfTimeText();
                    this.startCameraReturn(this.currentTime);
                    this.setDisplayState((byte) 1, (byte) 7);
                }
                break;
            case 5:
                // Key bits 0x1020, key 131072 or a fully closed wipe (stage 0) move on to the end
                // cards.
                if(((key & 0x1020) != 0) || (key == 131072) || (this.cameraPhase == 0)){
                    this.matchState = 6;
                }
                break;
            case 6:
                this.updateEndingCard(key, now);
                break;
        }
    }

    /**
     * Runs the type 1 sequence. Key 262144 jumps straight to finishPeriod.
     */
    void updateMatchMode(int key, long now){
        if(key == 262144){
            this.finishPeriod();
        } else {
            Sprite effect;
            // Effects are walked backwards so removing one whose playMode has dropped to 0 does
            // not skip the next.
            for(int i = this.effects.size() - 1; i >= 0; i--){
                effect = (Sprite) this.effects.elementAt(i);
                effect.advanceFrame(this.currentTime);
                if(effect.playMode == 0){
                    this.effects.removeElementAt(i);
                }
            }
            // The remainder can be -1, 0 or 1, so roughly half the ticks spawn a flash. Because %
            // keeps the sign, x lands in -489 to 469 and y can be negative too.
            if((this.game.random.nextInt() % 2) == 0){
                int x = this.game.random.nextInt() % 480 - 20 + 10;
                int y = 0 + this.game.random.nextInt() % this.stadiumSprite.getHeight();
                effect = this.flashEffect.getSelf();
                effect.owner = new MovingPoint(x,y);
                this.effects.addElement(effect);
            }
            switch (this.halfState) {
                case 0:
                    // Moving clipStart 30 pixels per tick to 479 wipes the scoreboard away from
                    // the left while players walk on.
                    if (this.clipStart < 479) {
                        this.clipStart += 30;
                        this.clipStart = Math.min(this.clipStart, 479);
                    }
                    int size = this.players.size();
                    if (size < 10) {
                        // A new player enters every 300 ms until there are ten. The tenth sets a
                        // 1500 ms pause before the camera moves.
                        if (this.stateDeadline < now) {
                            Enemy player;
                            boolean fromLeft = (this.game.random.nextInt() & 1) == 0;
                            player = new Enemy(
                                this.game, 
                                new Point3(
                                    fromLeft ? -15 : 495,
                                    0,
                                    (StadiumScene.homeAngle >> 2) + (this.game.random.nextInt() % 10)
                                ),
                                true, 
                                1, 
                                16, 
                                fromLeft ? 0 : 4, 
                                0
                            );
                            // Entrants walk at 30 towards a slot 8 pixels per player already on,
                            // on their own side of 240. Example: the fourth player from the right
                            // aims at 240 - 3 * 8 = 216.
                            int speed = 30;
                            player.body.setVelocity(fromLeft ? speed : -speed,0,0);

                            // line the players up next to each other at the same depth
                            int targetX = 240 + size * 8 * (fromLeft ? 1 : -1);
                            int targetZ = GameCanvas2.fromFixed(player.body.z);
                            player.target = new Point3(targetX, 0, targetZ);
                            
                            this.insertPlayer(player);
                            if (this.players.size() == 10) {
                                this.stateDeadline = now + 1500L;
                            } else {
                                this.stateDeadline = now + 300L;
                            }
                        }
                    } else if (this.stateDeadline < now) {
                        // After the pause the camera slides up by pitchBottom over 100 steps to
                        // show the crowd band.
                        this.halfState = 1;
                        this.camera.slideTo(0, -this.pitchBottom, 100);
                    }
                    break;
                // Steps the camera slide. When it stops, ballTarget is created at (240, 343) for
                // the next wait.
                case 1:
                    this.camera.stepLinear();
                    if(this.camera.moving == false){
                        this.halfState = 2;
                        int targetY = 343;
                        this.ballTarget = new MovingPoint(240, targetY);
                    }
                    break;
                // When ballTarget stops, a 2000 ms pause starts, the clip is reset and the cup
                // title panel begins with endingState 0.
                case 2:
                    this.ballTarget.stepLinear();
                    if(this.ballTarget.moving == false){
                        this.stateDeadline = now + 2000L;
                        this.halfState = 3;
                        this.resetClip();
                        this.endingState = 0;
                    }
                    break;
                // After the pause the title slides in at 30 pixels per tick, waits for key 131072,
                // then slides out and calls finishPeriod.
                case 3:
                    if (this.stateDeadline < now) {
                        switch (this.endingState) {
                            case 0:
                                if(this.slideOffset < 479){
                                    this.slideOffset += 30;
                                    if(this.slideOffset >= 479){
                                        this.slideOffset = 479;
                                        this.endingState = 1;
                                    }
                                }
                                break;
                            case 1:
                                if(key == 131072){
                                    this.endingState = 2;
                                }
                                break;
                            case 2:
                                if(this.clipStart < 479){
                                    this.clipStart += 30;
                                    if(this.clipStart >= 479){
                                        this.finishPeriod();
                                    }
                                }
                                break;
                        }
                    }
                    break;
                // Each time the banner finishes, it is shown again with the next trophyFrame
                // string.
                case 4:
                    if(this.game.isBannerGone()){
                        this.game.showBanner();
                        // Below 173 the index steps up, otherwise it wraps to 167.
                        if(this.trophyFrame < 173){
                            this.trophyFrame++;
                        } else {
                            this.trophyFrame = 167;
                        }
                    }
                    this.game.updateBanner(now, 10);
                    break;
            }
        }
    }

    /**
     * Either moves to the looping banner, with the camera held on the crowd band, or leaves
     * through the result menu.
     */
    void finishPeriod(){
        this.resetClip();
        // The banner is reached only once, when hasSound (a winning final) is set and halfState is
        // 3 or less. A second call from halfState 4 leaves.
        if(this.hasSound && (this.halfState <= 3)){
            this.halfState = 4;
            this.game.showBanner();
            this.camera.y = -GameCanvas2.toFixed(this.pitchBottom);
            this.ballTarget = new MovingPoint(240, 343);
        } else {
            this.handleResultMenu();
        }
    }

    /**
     * Steps the top-down ball and every mini player, then moves on once every player reports its
     * path done.
     */
    void advancePathSet(long now){
        this.ball.stepLinear();
        int allDone = 1;
        int i;
        for(i = 0; i < maxPlayersOnPitch; i++){
            // Any player still on its path keeps the step going, so the next path waits for the
            // slowest runner.
            if(this.miniPlayers[i].advance() == false){
                allDone = 0;
            }
        }
        if(allDone == 0){
            return;
        }
        int possessionType = GameSounds.actionTable[this.currentPath][1];
        // With no next path the set is over: its parameters are unpacked, its close-up starts for
        // team pathParams[2], and the next set is preloaded if there is one.
        if(this.nextPath == -1){
            // path set finished: play out its close-up scene
            Integer[] paramList = (Integer[]) this.pathSetList.elementAt(this.pathSetIndex);
            this.pathParams = new int[paramList.length];
            for(i = 0; i < paramList.length; i++){
                this.pathParams[i] = paramList[i].intValue();
            }
            this.pathType = this.pathParams[0];
            this.resetAnimation(this.pathType, this.pathParams[2]);
            // pathSetIndex now points past the finished set, which finishPlay uses both to end the
            // match and to set the clock.
            this.pathSetIndex++;
            if(this.pathSetIndex <= this.pathSets.size() - 1){
                this.currentPathSet = (Vector) this.pathSets.elementAt(this.pathSetIndex);
            }
        }else {
            // Moves to the next path in the set, looks up the one after it or -1, then recomputes
            // each player's weights and shows new commentary.
            this.currentPath = this.nextPath;
            this.pathIndexInSet++;
            if(this.pathIndexInSet <= this.currentPathSet.size() - 1){
                this.nextPath = ((Integer) this.currentPathSet.elementAt(this.pathIndexInSet)).intValue();   
            } else {
                this.nextPath = -1;
            }
            for(i = 0; i < maxPlayersOnPitch; i++){
                this.miniPlayers[i].computeWeights(false);
            }
            this.updatePathText();
        }
    }

    /**
     * Close-up type 0: the attacker and defender meet, the attacker turns back with the ball and
     * shoots, then the result is shown.
     */
    void updateTrickB(long now){
        Enemy attacker;
        Enemy defender;
        switch (this.passState) {
            case 0:
                this.updatePreGoalText();
                this.passState = 1;
                break;
            case 1:
                attacker = this.findPlayerByType(0);
                defender = this.findPlayerByType(1);
                // Until the defender reaches state 4, an attacker that arrives or whose ball
                // touches the defender reverses at half its speed. The defender enters recovery
                // and a 300 ms wait starts.
                if(defender.state != 4){
                    if((attacker.isNear()) || 
                        ((this.ballActor.tryMove(defender.body, defender.halfWidth)))){
                        int newDir = attacker.dir == 0 ? 4 : 0;
                        attacker.body.setVelocity(-GameCanvas2.fromFixed(attacker.body.velX >> 1), 0, 0);
                        attacker.setDirection(newDir);
                        defender.enterRecover(newDir);
                        this.stateDeadline = now + 300L;
                        return;
                    }
                } else {
                    // Once the defender is in state 4 and the wait is over, the attacker faces a
                    // shooting frame (0 becomes 1, otherwise 3), shoots, and the camera turns to
                    // the goal centre.
                    if(this.stateDeadline < now){
                        attacker.dir = attacker.dir == 0 ? 1 : 3;
                        attacker.launch(this.ballActor, -1, -1);
                        this.setCameraTarget(new Point3(240, 0, 0));
                        this.passState = 2;
                    }
                }
                break;
            case 2:
                Enemy keeper = this.findPlayerByType(2);
                // The shot resolves when the ball's depth passes the keeper's. The shot and any
                // goal are counted under index 1 when keeper.special is set, else 0.
                if(GameCanvas2.fromFixed(this.ballActor.body.z) > GameCanvas2.fromFixed(keeper.body.z)){
                    this.shotsTaken[keeper.special ? 1 : 0]++;
                    // pathParams[1] of 1 rebounds the ball. Otherwise the goal is counted with
                    // commentary and cue 4 or 5 by keeper.special.
                    if(this.pathParams[1] == 1){
                        this.ballActor.reverse(2, Ball.DRAG);
                    } else {
                        this.goalsScored[keeper.special ? 1 : 0]++;
                        this.showKickText();
                        this.game.playCue(keeper.special ? 4 : 5);
                    }
                    // After 1600 ms state 3 calls finishPlay.
                    this.stateDeadline = now + 1600L;
                    this.passState = 3;
                } 
                break;
            case 3:
                if(this.stateDeadline < now){
                    this.finishPlay();
                }
                break;
        }
    }

    /**
     * Close-up type 1: the attacker runs in and shoots, and the defender may tackle, be beaten by
     * a trick, or be passed.
     */
    void updatePassPlay(long now){
        Enemy attacker;
        Enemy defender;
        switch (this.passState) {
            case 0:
                this.passState = 1;
                this.updatePreGoalText();
                break;
            case 1:
                attacker = this.findPlayerByType(0);
                defender = this.findPlayerByType(1);
                // An attacker in state 2 stops and shoots, and the camera turns to the goal
                // centre.
                if(attacker.state == 2){
                    attacker.body.stop();
                    attacker.launch(this.ballActor, -1, -1);
                    this.setCameraTarget(new Point3(240, 0, 0));
                    this.passState = 2;
                }
                // defender closes in and tries a tackle
                if(defender.state != 17
                        && Math.abs(GameCanvas2.fromFixed(defender.body.x) - GameCanvas2.fromFixed(this.ballActor.body.x)) < 100
                        && this.pathParams[3] == 1){
                    // The tackle needs pathParams[3] set and the defender within 100 pixels of the
                    // ball. The defender lunges into state 17 at double its speed, with pending
                    // state 1 so it runs on afterwards.
                    defender.setState(17);
                    defender.setPending(1, defender.dir);
                    defender.body.velX <<= 1;
                }
                // Contact counts only when the attacker is not in a bounce. A lunging defender
                // steals the ball, the camera follows it, and finishPlay comes 1600 ms later
                // without a shot.
                if(!attacker.inBounce() && this.ballActor.tryMove(defender.body, defender.halfWidth)){
                    if(defender.state == 17){
                        attacker.release(this.ballActor);
                        attacker.enterRecover(attacker.dir);
                        defender.grab(this.ballActor);
                        this.setCameraTarget(defender.body);
                        this.stateDeadline = now + 1600L;
                        this.passState = 3;
                        return;
                    }
                    // Without a lunge the attacker plays trick 8, held back 60 ms, with pending
                    // state 2, so the shot comes after the trick.
                    attacker.hideAndSet(this.ballActor, 8, attacker.dir);
                    attacker.setPending(2, attacker.dir == 0 ? 1 : 3);
                    attacker.sprite.delayOffset = -60;
                    return;
                }
                // A defender in state 1 that the attacker has passed (facing 4 with the attacker
                // to its right, or facing 0 with the attacker to its left) turns through
                // startPhase and stops.
                if(defender.state == 1 && (defender.dir == 4 && GameCanvas2.fromFixed(attacker.body.x) > GameCanvas2.fromFixed(defender.body.x)
                        || defender.dir == 0 && GameCanvas2.fromFixed(attacker.body.x) < GameCanvas2.fromFixed(defender.body.x))){
                    defender.startPhase(defender.dir, 0, defender.dir == 4 ? 1 : 3);
                    defender.body.stop();
                    return;
                }
                break;
            case 2:
                // Shot resolution here matches close-up type 0.
                Enemy keeper = this.findPlayerByType(2);
                if(GameCanvas2.fromFixed(this.ballActor.body.z) > GameCanvas2.fromFixed(keeper.body.z)){
                    this.shotsTaken[keeper.special ? 1 : 0]++;
                    if(this.pathParams[1] == 1){
                        this.ballActor.reverse(2, Ball.DRAG);
                    } else {
                        this.goalsScored[keeper.special ? 1 : 0]++;
                        this.showKickText();
                        this.game.playCue(keeper.special ? 4 : 5);
                    }
                    this.stateDeadline = now + 1600L;
                    this.passState = 3;
                }
                break;
            case 3:
                if(this.stateDeadline < now){
                    this.finishPlay();
                }
                break;
        }
    }

    /**
     * Close-up type 2: a lone attacker shoots, and if the first shot is saved it follows up on the
     * rebound for a second shot.
     */
    void updateTrickC(long now){
        Enemy attacker = this.findPlayerByType(0);
        Enemy keeper = this.findPlayerByType(2);
        
        switch (this.passState){
            case 0:
                this.passState = 1;
                this.updatePreGoalText();
                break;
            case 1:
                // The attacker shoots once it reaches its target.
                if(attacker.isNear() == true){                  
                    attacker.body.stop();
                    attacker.launch(this.ballActor, 0, attacker.dir);
                    attacker.sprite.frame += 0;
                    this.passState = 2;
                }
                break;
            case 2:
                // Uses the ball's front edge (depth plus halfWidth) against the keeper's depth, so
                // it resolves slightly earlier than the other close-ups.
                if((GameCanvas2.fromFixed(this.ballActor.body.z) + this.ballActor.halfWidth) > GameCanvas2.fromFixed(keeper.body.z)){
                    this.ballInPlay = false;
                    this.shotsTaken[keeper.special ? 1 : 0]++;
                    // A planned goal still needs a coin flip to go in first time. Otherwise the
                    // ball rebounds, so a goal can come from the follow-up. Example: pathParams[1]
                    // 0 with a failed flip rebounds, and state 4 then scores.
                    if((this.pathParams[1] == 0) && (Math.abs(this.game.random.nextInt() % 2) == 0)){
                        this.goalsScored[keeper.special ? 1 : 0]++;
                        this.game.playCue(keeper.special ? 4 : 5);
                        this.showKickText();
                        this.stateDeadline = now + 1600L;
                        this.passState = 5;
                    } else {
                        this.ballActor.reverse(2, Ball.DRAG);
                        this.stateDeadline = now + 300L;
                        this.passState = 3;
                    }
                } 
                break;
            case 3:
                // After 300 ms the keeper and attacker snap to any stored nextBody. The attacker
                // chases a copy of the ball at 180 and shoots again as soon as the ball touches
                // it.
                if(this.stateDeadline < now){
                    if(keeper.nextBody != null){
                        keeper.body = keeper.nextBody.copy();
                        keeper.nextBody = null;
                        keeper.setState(0, 6);
                    }
                    if(attacker.nextBody != null){
                        attacker.body = attacker.nextBody.copy();
                        attacker.nextBody = null;
                    }
                    attacker.setState(1);
                    attacker.target = this.ballActor.body.copy();
                    attacker.body.moveTowards(attacker.target, 180);
                    if(this.ballActor.tryMove(attacker.body, attacker.halfWidth)){
                        attacker.body.stop();
                        attacker.launch(this.ballActor, -1,-1);
                        this.passState = 4;
                    }
                }
                break;
            case 4:
                // The second shot follows pathParams[1] alone. Both attempts add to shotsTaken, so
                // this close-up can log two shots.
                if((GameCanvas2.fromFixed(this.ballActor.body.z) > GameCanvas2.fromFixed(keeper.body.z))){
                    if(this.pathParams[1] == 1){
                        this.ballActor.reverse(2, Ball.DRAG);
                    } else {
                        this.goalsScored[keeper.special ? 1 : 0]++;
                        this.game.playCue(keeper.special ? 4 : 5);
                        showKickText();
                    }
                    this.ballInPlay = false;
                    this.shotsTaken[keeper.special ? 1 : 0]++;
                    this.stateDeadline = now + 1600L;
                    this.passState = 5;
                }
                break;
            case 5:
                if(this.stateDeadline < now){
                    this.finishPlay();
                }
                break;
        }
    }

    /**
     * Close-up type 3: the type 1 player closes on the ball carrier, which either beats it with a
     * trick or loses the ball, as pathParams[1] sets.
     */
    void updateTrickD(long now){
        Enemy defender;
        Enemy attacker;
        switch (this.passState) {
            case 0:
                this.game.hud.hide();
                this.passState = 1;
                break;
            case 1:
                attacker = this.findPlayerByType(0);
                defender = this.findPlayerByType(1);
                // Once the challenger is within 100 pixels of the ball it lunges at double speed.
                // With pathParams[1] 0 the carrier starts trick 8 at the same moment, otherwise
                // the camera follows the challenger.
                if (Math.abs(GameCanvas2.fromFixed(defender.body.x) - GameCanvas2.fromFixed(this.ballActor.body.x)) < 100) {
                    defender.setState(17);
                    defender.setPending(1, defender.dir);
                    defender.body.velX <<= 1;
                    if(this.pathParams[1] == 0){
                        attacker.hideAndSet(this.ballActor, 8, attacker.dir);
                        attacker.setPending(1, attacker.dir);
                    }
                    else{
                        this.setCameraTarget(defender.body);
                    }
                    this.passState = 2;
                }
                break;
            case 2:
                attacker = this.findPlayerByType(0);
                defender = this.findPlayerByType(1);
                // With pathParams[1] 1, contact hands the ball to the challenger and finishPlay
                // follows after 1400 ms.
                if(this.ballActor.tryMove(defender.body, defender.halfWidth)){
                    if(this.pathParams[1] == 1){
                        System.out.println("steal that ball!");
                        attacker.release(this.ballActor);
                        attacker.enterRecover(attacker.dir);
                        defender.grab(this.ballActor);
                        this.passState = 3;
                        this.stateDeadline = now + 1400L;
                    }
                } else {
                    // Otherwise the step ends when the carrier's bounce animation reaches its last
                    // frame, with finishPlay 800 ms later.
                    if(attacker.inBounce()){
                        if(attacker.sprite.frame == attacker.sprite.endFrame){
                            System.out.println("attacker is done with trick");
                            this.passState = 3;
                            this.stateDeadline = now + 800L;
                        }
                    }
                }
                break;
            case 3:
                if(this.stateDeadline < now){
                    this.finishPlay();
                }
                break;
        }
    }

    /**
     * Close-up type 4: after the 2000 ms set in resetAnimation, string 316 shows 480 pixels right
     * of the camera focus. finishPlay follows 2000 ms later; passState skips 2.
     */
    void updateTrickE(long now){
        switch (this.passState) {
            case 0:
                if(this.stateDeadline < now){
                    this.showMessageAt(GameCanvas2.strings[316], now, GameCanvas2.fromFixed(this.cameraFocus.x) + 480);
                    this.passState = 1;
                    this.stateDeadline = now + 2000;
                }
                break;
            case 1:
                if(this.stateDeadline < now){
                    this.passState = 3;
                }
                break;
            case 3:
                this.finishPlay();
                break;
        }
    }

    /**
     * Advances the wipe. Opening (cameraDir +1) goes 1, 2 at 200 ms steps, grows the band in 3,
     * holds white in 4 for 600 ms, then 5. Closing (cameraDir -1) runs from 4 down to 0.
     */
    void updateAnimPhase(long now){
        switch (this.cameraPhase) {
            case 0:
            case 5:
                break;
            case 1:
            case 2:
            case 4:
                if(this.cameraTimer < now){
                    this.cameraPhase += this.cameraDir;
                    this.cameraTimer = now + 200;
                }
                break;
            // Stage 3 changes the band by 40 pixels a tick. It is clamped to the image height
            // going up, or to 0 going down, before the stage changes.
            case 3:
                this.cameraOffset += this.cameraDir * 40;
                if(this.cameraDir > 0){
                    if(this.cameraOffset > this.stadiumImage.getHeight()){
                        this.cameraOffset = this.stadiumImage.getHeight();
                        this.cameraPhase += this.cameraDir;
                        this.cameraTimer = now + 600;
                    }
                } else if(this.cameraOffset < 0){
                    this.cameraOffset = 0;
                    this.cameraPhase += this.cameraDir;
                    this.cameraTimer = now + 200;
                }
                break;
        }
    }

    /**
     * Ends a close-up. It may chain a type 4 close-up, ends the match after the last set, or jumps
     * the clock and starts the next set.
     */
    void finishPlay(){
        this.passState = 0;
        // A goal in close-up type 0, 1 or 2 against a keeper without special is followed by
        // close-up type 4. Type 4 is not in this list, so its own finish falls through.
        if(((this.pathType == 0) || (this.pathType == 1) ||
             (this.pathType == 2)) && 
             !this.findPlayerByType(2).special){
            if(this.pathParams[1] == 0){
                this.resetAnimation(4, 0);
                this.pathType = 4;
                return;
            }
        }
        // pathSetIndex was advanced when this close-up began, so passing the last index means
        // every set has been played.
        if(this.pathSetIndex > this.pathSets.size() - 1){
            this.endMatchPlay();
        } else {
            // The clock jumps to at least the end of the next set's share plus up to 59,999 ms.
            // Example: 9 sets give 600,000 ms each, so with pathSetIndex 1 the clock shows at
            // least 20:00.
            this.elapsedTime = Math.max(this.elapsedTime, ((this.pathSetIndex + 1) * this.timePerPathSet) + Math.abs(this.game.random.nextInt()) % 60000);
            System.out.println(new StringBuffer("we arent done yet! pathSetCounter: ").append(this.pathSetIndex).toString());
            this.updatePostCloseUpText();
            this.resetAnimation(5, 0);
            this.pathType = -1;
            this.startPathSet();
        }
    }

    /**
     * Full time: the close-up is cleared, the referee state starts, cue 7 plays and the full-time
     * line shows.
     */
    void endMatchPlay(){
        System.out.println("endMatchPlay()");
        this.passState = 0;
        this.resetAnimation(5, 0);
        this.matchState = 4;
        this.stateDeadline = this.currentTime + 4000L;
        this.game.playCue(7);
        this.game.hud.showText(GameCanvas2.strings[339]);
        // The shown score is set to the teams' bonusA totals, whatever goals the close-ups
        // counted.
        this.goalsScored[0] = this.teamA.bonusA;
        this.goalsScored[1] = this.teamB.bonusA;
    }

    /**
     * Makes a standing keeper dive towards where an incoming shot will arrive.
     */
    void applyLameDuck(Enemy keeper){
        int endX = StadiumScene.reverseAngle(this.ballActor.body.z);
        // Reacts only when the ball moves forward (velZ above 0) and the value reverseAngle gives
        // for its depth lies between 144 and 240, exclusive.
        if((endX < 240) 
            && (endX > 144)
            && (this.ballActor.body.velZ > 0)){
            // The keeper's current position becomes its target, so the state 6 walk can bring it
            // back after the dive.
            keeper.target = keeper.body.copy();
            // step a copy of the ball forward until it reaches the keeper's depth
            Ball attackShot = this.ballActor.copy();
            int keeperMouth = GameCanvas2.fromFixed(keeper.body.z);
            // Ticks a copy of the ball until its front edge reaches the keeper's depth, or until
            // it stops short. The live ball is untouched.
            while((GameCanvas2.fromFixed(attackShot.body.z) + attackShot.halfWidth) < keeperMouth){
                attackShot.tick();
                if(!attackShot.body.isMoving()){
                    System.out.println("LAME DUCK!!!!!");
                    break;
                }
            }
            // Dives with direction 4 if the predicted x is left of the keeper, otherwise 0.
            // Close-up type 2 holds the dive back 60 ms.
            keeper.prepareCatch(GameCanvas2.fromFixed(attackShot.body.x) < GameCanvas2.fromFixed(keeper.body.x) ? 4 : 0);
            if(this.pathType == 2){
                keeper.sprite.delayOffset = -60;
            }
        }
    }

    /**
     * Rolls 0 to 99. It adds 25 when the attacker's values[0] is at least the other side's
     * values[1], and 20 for a winner, then succeeds above 55. Example: roll 20 with both bonuses
     * gives 65, a success; with no bonus the chance is 44 in 100.
     */
    boolean rollGoodChance(int attackerIndex){
        int chanceOfGoal = Math.abs(this.game.random.nextInt() % 100);
        if(((attackerIndex == 0) && (this.teamA.values[0] >= this.teamB.values[1])) || 
            ((attackerIndex == 1) && (this.teamB.values[0] >= this.teamA.values[1]))){
            chanceOfGoal += 25;
        }
        if(((attackerIndex == 0) && this.teamA.winner) || ((attackerIndex == 1) && this.teamB.winner)){
            chanceOfGoal += 20;
        }
        if(chanceOfGoal > 55){
            return true;
        }
        return false;
    }

    /**
     * Allows a goal only while the team has fewer planned goals than its bonusA, so the planned
     * goals never exceed that total.
     */
    boolean shouldScore(int team, int workingGoals, int scorePref){
        boolean shouldScore = false;
        Skills testTeam = team == 0 ? this.teamA : this.teamB;
        if(workingGoals < testTeam.bonusA){
            shouldScore = rollBonusChance(team, scorePref);
        }
        return shouldScore;
    }

    /**
     * The preference rises by 40 when attack beats defence by more than 2, by 20 for a lead of 1
     * or 2, and by 10 otherwise. The goal comes when the preference beats a 0 to 99 roll. Example:
     * a preference of 40 with a lead of 3 gives 80, an 80 in 100 chance.
     */
    boolean rollBonusChance(int teamKey, int scorePreference){
        int roll = Math.abs(this.game.random.nextInt()) % 100;
        int diff;
        if(teamKey == 0){
            diff = this.teamA.values[0] - this.teamB.values[1];
        } else {
            diff = this.teamB.values[0] - this.teamA.values[1];
        }
        if(diff > 0){
            if(diff > 2){
                scorePreference += 40;
            } else {
                scorePreference += 20;
            }
        } else {
            scorePreference += 10;
        }
        if(scorePreference > roll){
            return true;
        }
        return false;
    }

    /**
     * Stores the reference, not a copy, so later moves of that body keep steering the camera.
     */
    void setCameraTarget(Point3 point){
        this.cameraFocus = point;
    }

    /**
     * Recomputes camera x from the eased pan plus the lead offset each tick. All values are fixed
     * point.
     */
    void updateCamera(){
        // lean the camera ahead of a moving focus, ease back when it stops
        if((this.cameraFocus != null) && this.cameraFocus.isMoving()){
            // The lead closes a quarter of its gap to plus or minus 120 pixels per tick. Example:
            // from 0, a focus moving left gives -30, then -52.5.
            if(this.cameraFocus.velX > 0){
                if(GameCanvas2.fromFixed(this.cameraShake.x) < 120){
                    this.cameraShake.x += (GameCanvas2.toFixed(120) - this.cameraShake.x)/4;
                }
            } else if(this.cameraFocus.velX < 0 && GameCanvas2.fromFixed(this.cameraShake.x) > -120){
                this.cameraShake.x = this.cameraShake.x - ((GameCanvas2.toFixed(120) + this.cameraShake.x)/4);
            }
        } else if(this.cameraShake.x != 0){
            // With the focus stopped or missing, the lead loses a quarter of itself per tick and
            // decays towards 0.
            this.cameraShake.x = this.cameraShake.x - (this.cameraShake.x/4);
        }
        // The pan is stored relative to screen centre, so 240 is added before comparing with the
        // focus. The pan then closes a quarter of the gap each tick: 100 pixels off becomes 75.
        int cameraX = this.cameraPan.x + GameCanvas2.toFixed(240);
        if(this.cameraFocus != null){
            if(cameraX != this.cameraFocus.x){
                this.cameraPan.x = this.cameraPan.x + (this.cameraFocus.x - cameraX)/4;
            }
        }
        this.camera.x = this.cameraPan.x + this.cameraShake.x;
    }

    /**
     * Picks the commentary shown after a close-up from pathParams and the score, and puts a team
     * name into the line.
     */
    void updatePostCloseUpText(){
        String os;
        int team = this.pathParams[2];
        int spotType = this.pathParams[3];
        int messageIndex = 325 + Math.abs(this.game.random.nextInt() % 2);
        // winningTeam picks the name put into the line: 0 uses strings[129], anything else the
        // teamB name at 97 plus its level.
        int winningTeam = team;
        int roll = Math.abs(this.game.random.nextInt() % 2);
        if(spotType == 1){
            if(roll == 0){
                if(this.pathParams[1] == 0 && team == 0){
                    messageIndex = 322;
                }else if(this.pathParams[1] == 1){
                    messageIndex = team == 1 ? 323 : 324;
                } else if(Math.abs(this.game.random.nextInt() % 2) == 0 && this.goalsScored[team] == 0 && this.pathParams[1] == 1){
                    winningTeam = this.otherSide(team);
                    messageIndex = 333;
                }
            } else {
                 if(Math.abs(this.game.random.nextInt() % 2) == 0 && this.goalsScored[team] == 0 && this.pathParams[1] == 1){
                    winningTeam = this.otherSide(team);
                    messageIndex = 333;
                }
            }
        } else if(roll == 0){
            if((team == 0) && (this.pathParams[1] == 0)){
                messageIndex = 318;
            } else if((team == 1) && (this.pathParams[1] == 1)){
                messageIndex = 321;
            } else if(this.pathParams[1] == 0){
                if(this.goalsScored[team] == this.goalsScored[this.otherSide(team)] + 1){
                    messageIndex = 304 + Math.abs(this.game.random.nextInt() % 3);
                } else if(this.goalsScored[team] > this.goalsScored[this.otherSide(team)] + 1){
                    winningTeam = this.otherSide(team);
                    messageIndex = 307;
                }
            } else if((this.goalsScored[1] == 0) && (this.goalsScored[0] == 0)){
                messageIndex = 327 + Math.abs(this.game.random.nextInt() % 2);
            } else{
                messageIndex = 319;
            }
        } else if(this.pathParams[1] == 0){
            if(this.goalsScored[team] == this.goalsScored[this.otherSide(team)] + 1){
                messageIndex = 304 + Math.abs(this.game.random.nextInt() % 3);
            } else if(this.goalsScored[team] > this.goalsScored[this.otherSide(team)] + 1){
                winningTeam = this.otherSide(team);
                messageIndex = 307;
            }
        } else if((this.goalsScored[1] == 0) && (this.goalsScored[0] == 0)){
            messageIndex = 327 + Math.abs(this.game.random.nextInt() % 2);
        } else{
            messageIndex = 319;
        }
        String other = winningTeam == 0 ? GameCanvas2.strings[129] : GameCanvas2.strings[97 + this.teamB.level];
        os = GameCanvas2.replaceTokens(GameCanvas2.strings[messageIndex], other);
        System.out.println(new StringBuffer("updatePostCloseUp - ").append(os).toString());
        this.game.hud.showText(os);
    }

    /**
     * Picks commentary for a new top-down path from the score of the team holding the ball and the
     * path's group.
     */
    void updatePathText(){
        int messageIndex = 329 + Math.abs(this.game.random.nextInt() % 2);
        int team = GameSounds.actionTable[this.currentPath][1];
        int pathGroup = GameSounds.actionTable[this.currentPath][2];
        int diff = this.goalsScored[team] - this.goalsScored[this.otherSide(team)];
        int focusTeam = team;
        if(Math.abs(this.game.random.nextInt() % 2) == 0){
            if(diff > 0){
                messageIndex = diff > 1 ? 303 : 301 + Math.abs(this.game.random.nextInt() % 2);
            } else if((this.goalsScored[team] == 0) && (this.goalsScored[this.otherSide(team)] == 0)){
                messageIndex = 327 + Math.abs(this.game.random.nextInt() % 2);
            } else if(diff == 0){
                messageIndex = 332;
            } else {
                focusTeam = diff > 0 ? team : this.otherSide(team);
                messageIndex = 331;
            }
        } else {
            if(Math.abs(this.game.random.nextInt() % 2) == 0){
                if(pathGroup == 2){
                    messageIndex = 336;
                } else if(pathGroup == 4){
                    messageIndex = 334;
                } else {
                    messageIndex = 335;
                }
            } else {
                messageIndex = 329 + Math.abs(this.game.random.nextInt() % 2);
            }
        }
        String other = focusTeam == 0 ? GameCanvas2.strings[129] : GameCanvas2.strings[97 + this.teamB.level];
        String os = GameCanvas2.replaceTokens(GameCanvas2.strings[messageIndex], other);
        System.out.println(new StringBuffer("updatePathText - ").append(os).toString());
        this.game.hud.showText(os);
    }

    void updateHalfTimeText(){
        this.game.hud.compact = false;
        int message;
            if(this.game.isFinalRound() && this.teamA.winner){
                this.game.hud.showText(GameCanvas2.strings[300]);
            } else {
                if(this.teamA.winner){
                    message = ((this.teamA.bonusA - this.teamB.bonusA) >= 2 ? 293 : 295);
                } else {
                    message = 297;
                }
                String other = GameCanvas2.strings[161 + Math.abs(this.game.random.nextInt() % 2)];
                String os = GameCanvas2.replaceTokens(GameCanvas2.strings[(short)(message + Math.abs(this.game.random.nextInt() % 2))], other);
                this.game.hud.showText(os);
            }
        // HUD frame 1 marks a teamA win, and handleResultMenu sets it back to 0.
        if(this.teamA.winner){
            this.game.hud.frame = 1;
        }
    }

    /**
     * Picks the line shown as a close-up starts. Team 0 has a 50% chance of a line from 309 to
     * 311, else it follows the same rules as team 1.
     */
    void updatePreGoalText(){
        int messageIndex = 312;
        int team = this.pathParams[2];
        int winningTeam = team;
        int roll = Math.abs(this.game.random.nextInt() % 2);
        if(team == 0){
            if(roll == 0){
                messageIndex = 309 + Math.abs(this.game.random.nextInt() % 3);
            } else {
                if(this.goalsScored[team] < this.goalsScored[this.otherSide(team)]){
                    messageIndex = 315;
                } else if(this.pathType == 2){
                    messageIndex = 308;
                } else{
                    int msgVar = Math.abs(this.game.random.nextInt() % 3);
                    messageIndex = 312 + msgVar;
                    if(msgVar == 2){
                        winningTeam = this.otherSide(team);
                    }
                }
            }
        } else {
            if(this.goalsScored[team] < this.goalsScored[this.otherSide(team)]){
                messageIndex = 315;
            } else if(this.pathType == 2){
                messageIndex = 308;
            } else{
                int msgVar = Math.abs(this.game.random.nextInt() % 3);
                messageIndex = 312 +msgVar;
                if(msgVar == 2){
                    winningTeam = this.otherSide(team);
                }
            }
        }
        String other = winningTeam == 0 ? GameCanvas2.strings[129] : GameCanvas2.strings[97 + this.teamB.level];
        String os = GameCanvas2.replaceTokens(GameCanvas2.strings[messageIndex], other);
        System.out.println(new StringBuffer("updatePreGoal - ").append(os).toString());
        this.game.hud.showText(os);
    }

    void showKickText(){
        int messageIndex = Math.abs(this.game.random.nextInt() % 2);
        this.game.hud.showText(GameCanvas2.strings[316 + messageIndex]);
    }
    
    /**
     * Swaps side 0 and side 1.
     */
    int otherSide(int side){
        return (side + 1) % 2;
    }

    /**
     * Starts the opening wipe at stage 1 going up, first step 200 ms away.
     */
    void startCameraPan(long now){
        this.cameraPhase = 1;
        this.cameraTimer = now + 200;
        this.cameraDir = 1;
    }

    /**
     * Starts the closing wipe from full white going down, held 600 ms. It also stops the game
     * sound.
     */
    void startCameraReturn(long now){
        this.cameraPhase = 4;
        this.cameraTimer = now + 600;
        this.cameraDir = -1;
        this.game.stop();
    }

    /**
     * Inserts at the first slot whose z is not above the new player's. Equal z goes in front of
     * the existing player. Example: z 9, 5, 3 with a new 5 gives 9, 5(new), 5, 3.
     */
    void insertPlayer(Enemy aPlayer){
        // players are kept ordered from far to near
        int size = this.players.size();
        int newPlayerZ = GameCanvas2.fromFixed(aPlayer.body.z);
        int insertIndex = 0;
        while ((insertIndex < size) && (newPlayerZ < GameCanvas2.fromFixed(((Enemy) this.players.elementAt(insertIndex)).body.z))) {
            insertIndex++;
        }
        this.players.insertElementAt(aPlayer, insertIndex);
    }

    /**
     * Searches from the end, so the latest-inserted match wins. It returns null when no player has
     * the type, and the close-up methods use the result without checking, so each close-up must
     * create the types it asks for.
     */
    Enemy findPlayerByType(int type){
        for(int i = this.players.size() - 1; i >= 0; i--){
            Enemy p = (Enemy) this.players.elementAt(i);
            if(p.type == type){
                return p;
            }
        }
        return null;
    }

    void updateEndingCard(int key, long now){
        if(this.endingState < 2){
            if(this.messages.isEmpty() == true){
                this.showMessage(GameCanvas2.strings[this.teamA.winner ? 94 : 95], this.currentTime);
                this.dismissMessage();
            }
        }
        switch (this.endingState) {
            case 0:
                // The card slides in at 30 pixels per tick. Key bits 0x1020 or key 131072 snap it
                // fully open.
                if(this.slideOffset < 479){
                    this.slideOffset += 30;
                    if((this.slideOffset >= 479) || 
                        (key & 0x1020) != 0 || key == 131072){
                        this.slideOffset = 479;
                        this.endingState = 1;
                    }
                }
                break;
            case 1:
                // Key 131072 always moves on. Key 32 moves on only when the game is not a winning
                // final.
                if((key == 131072) || ((key == 32) && (this.game.isWinningFinal() == false))){
                    this.endingState = 2;
                }
                break;
            case 2:
                if(this.clipStart < 479){
                    this.clipStart += 30;
                    if((this.clipStart >= 479) || 
                        (key & 0x1020) != 0 || key == 131072){
                        this.clipStart = 479;
                        this.resetClip();
                        // A winner, or a second pass, ends the match. A loser's first pass
                        // restarts the slide with endingShown set, so the end card follows the
                        // scoreboard.
                        if(this.teamA.winner || this.endingShown){
                            this.endMatch();
                        } else {
                            this.endingShown = true;
                            this.endingState = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Finishes the type 0 match and either switches this scene to the type 1 sequence or leaves
     * through the result menu.
     */
    void endMatch(){
        System.out.println(new StringBuffer("endMatch() match: ").append(this.game.prefs.roundCounter).toString());
        // A winning final turns this scene into type 1 with an empty close-up and looping sound 8.
        // updateMatchMode later leaves through finishPeriod.
        if(this.teamA.winner && this.game.isFinalRound()){
            this.cupName = this.game.buildMatchTitle();
            this.type = 1;
            this.pathType = 5;
            this.resetAnimation(5, 0);
            System.out.println("done with this cup! start ending");
            this.game.startSound(8,true);
            this.game.hud.show();
            this.setDisplayState((byte) 2, (byte) 1);
        }
        this.game.endManchesterSimulation2();
        // Type 1 defers the result menu to finishPeriod.
        if(this.type != 1){
            this.handleResultMenu();
        }
    }

    /**
     * After the base handling and unloading players, type 1 opens screens 2, 3 and 15, plus screen
     * 16 when the first cup found is ready. Type 0 goes back and opens screen 14.
     */
    void handleResultMenu(){
        super.handleResultMenu();
        this.game.unloadPlayers();
        System.out.println("endMiniGame()");
        // cupIdx from findFirstRowWithOne indexes readyPerRound directly, so it must be a valid
        // row.
        if(this.type == 1){
            this.game.screenManager.showScreenIndex(2);
            this.game.screenManager.showScreenIndex(3);
            this.game.screenManager.showScreenIndex(15);
            int cupIdx = this.game.prefs.findFirstRowWithOne();
            if(this.game.prefs.readyPerRound[cupIdx] == true){
                this.game.screenManager.screens[16].cupIndex = cupIdx;
                this.game.screenManager.showScreenIndex(16);
            }
        } else {
            // Type 0 returns to the previous screen, then opens screen 14.
            this.game.screenManager.goBack();
            this.game.screenManager.showScreenIndex(14);
        }
        this.game.hud.frame = 0;
    }

    /**
     * Loading runs in three calls, 0, 1, then 2. Step 1 needs the geometry and cameraPoint from
     * step 0, and step 2 closes loading.
     */
    void onMenuAction(int action){
        switch(action){
            case 0:
                this.loadAssets(true, 8);
                this.stadiumImage = GameCanvas2.createImage("simulation_stadium");
                this.game.tickLoading();
                this.refereeImage = GameCanvas2.createImage("referee");
                this.game.tickLoading();
                // Centres the stadium image across 480, e.g. a 400 wide image gives stadiumX 40,
                // which stadiumY reuses.
                this.stadiumX = 480 - this.stadiumImage.getWidth() >> 1;
                this.stadiumY = this.stadiumX;
                // The band above the pitch is the 360 pixel screen less the stadium sprite and
                // wall advert heights.
                this.pitchBottom = 360 - this.stadiumSprite.getHeight() - this.wallAdvertSprite.getHeight();
                this.cameraPoint = new Point3(240, 0, wallLimit);
                // The flash sprite exists only for a winning final, the only case that reaches
                // type 1 and spawns flashes.
                if((this.game.isFinalRound()) && (this.teamA.winner)){
                    this.flashEffect = new ImageSprite("camera_flash");
                    this.flashEffect.frameDelay = 60;
                    this.flashEffect.playMode = 1;
                    this.flashEffect.repeatCount = 1;
                    this.setupExtras();
                }
                this.hasSound = this.game.isWinningFinal();
                this.game.tickLoading();
                break;
            // createPlayers must run before setInitialPaths, because placing the mini players
            // reads the node lists loadPathData fills.
            case 1:
                this.loadLevelObjects();
                this.resetAnimation(5, 0);
                this.createPlayers();
                this.setInitialPaths();
                this.antsSprite = new ImageSprite("simulation_ants", 6, 1);
                this.game.tickLoading();
                break;
            case 2:
                System.out.println("done loading");
                game.endLoading();
                break;
        }
    }

    /**
     * Left empty here, so the winning-final call does nothing.
     */
    void setupExtras() {
    }

    /**
     * Creates all ten path players before loadPathData, which writes their node lists by slot.
     */
    void createPlayers(){
        for(int i = 0; i < this.maxPlayersOnPitch; i++){
            this.miniPlayers[i] = new PlayerPath(this, this);
            this.miniPlayers[i].miniIndex = i;
        }
        this.loadPathData();
    }

    /**
     * Builds path sets until there are at least six and both teams have at least their bonusA
     * planned goals. It then sets the clock share per set and starts the first set.
     */
    void setInitialPaths(){
        System.out.println("setInitialPaths");
        int goodGoals = 0;
        int badGoals = 0;
        // The first set starts with side 1 in possession when teamA's values[2] is higher,
        // otherwise side 0. The group mask starts at 6.
        int slotPossession = (this.teamA.values[2] - this.teamB.values[2]) <= 0 ? 0 : 1;
        int slotLastPathGroup = 6;
        while((this.pathSets.size() < 6) || (goodGoals < this.teamA.bonusA) || (badGoals < this.teamB.bonusA)) {
            System.out.println(new StringBuffer("tempGoodGoals: ").append(goodGoals).append(" tempBadGoals: ").append(badGoals).toString());
            Vector curPathSet = this.buildPathSet(slotPossession, slotLastPathGroup);
            this.pathSets.addElement(curPathSet);
            int last = ((Integer) curPathSet.lastElement()).intValue();
            int scoringTeam = GameSounds.actionTable[last][1];
            slotLastPathGroup = GameSounds.actionTable[last][2];
            int[] arr = new int[4];
            arr[2] = scoringTeam;
            // The set's last path decides the close-up. Rows 1 to 3 and 9 to 11 end in a shot
            // (types 0 to 2), and every other row ends in close-up type 3.
            switch (last){
                case 1:
                case 2:
                case 3: {
                    // The score preference starts at 40 and grows by 10 for each set past six.
                    // Example: the eighth set uses 60, which makes a slow team more likely to
                    // reach its total.
                    int unfinishedBusiness = 40 + Math.max(0, (this.pathSets.size() - 6) * 10);
                    arr[0] = 0 + Math.abs(this.game.random.nextInt() % 3);
                    arr[1] = shouldScore(scoringTeam, goodGoals, unfinishedBusiness) ? 0 : 1;
                    arr[3] = 0;
                    // A missed close-up type 1 gets the tackle flag one time in three.
                    if(arr[0] == 1 && arr[1] == 1 && Math.abs(this.game.random.nextInt()) % 3 == 0){
                        arr[3] = 1;
                    }
                    slotLastPathGroup = 2;
                    // After a shot from rows 1 to 3, side 1 takes possession in group 2. Rows 9 to
                    // 11 below hand it to side 0.
                    slotPossession = 1;
                    if(arr[1] == 0){
                        goodGoals += 1;
                    }
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    int unfinishedBusiness = 40 + Math.max(0, (this.pathSets.size() - 6) * 10);
                    arr[0] = 0 + Math.abs(this.game.random.nextInt() % 3);
                    arr[1] = shouldScore(scoringTeam, badGoals, unfinishedBusiness) ? 0 : 1;
                    arr[3] = 0;
                    if(arr[0] == 1 && arr[1] == 1 && Math.abs(this.game.random.nextInt()) % 3 == 0){
                        arr[3] = 1;
                    }
                    slotLastPathGroup = 2;
                    slotPossession = 0;
                    if(arr[1] == 0){
                        badGoals += 1;
                    }
                    break;
                }
                // Other endings use close-up type 3, decided by rollGoodChance, always with flag
                // [3] set.
                default: {
                    boolean curShotOutcome = rollGoodChance(scoringTeam);
                    arr[0] = 3;
                    arr[1] = curShotOutcome ? 0 : 1;
                    arr[3] = 1;
                    if (arr[1] == 1) {
                        // A failed type 3 play swaps the next group between 2 and 8. Other groups
                        // stay as they are.
                        if(slotLastPathGroup == 2){
                            slotLastPathGroup = 8;
                        } else if(slotLastPathGroup == 8){
                            slotLastPathGroup = 2;
                        }
                    }
                    // Possession stays with the carrier on success and passes to the other side on
                    // failure.
                    slotPossession = curShotOutcome ? scoringTeam : this.otherSide(scoringTeam);
                    break;
                }
            }
            Integer[] paramList = new Integer[arr.length];
            for(int i = 0; i < arr.length; i++){
                paramList[i] = new Integer(arr[i]);
            }
            this.pathSetList.addElement(paramList);
            System.out.println(new StringBuffer("end of loop goodgoals: ").append(goodGoals).append(" badGoals: ").append(badGoals).toString());
        }
        // Integer division spreads 90 minutes over the sets: 8 sets give 675,000 ms each, or
        // 11:15.
        this.timePerPathSet = matchTimeMs / this.pathSets.size();
        System.out.println(new StringBuffer("timePerPathSet: ").append(this.timePerPathSet).toString());
        
        this.pathSetIndex = 0;
        this.startPathSet();
    }

    /**
     * Loads set pathSetIndex and makes its first path current. pathIndexInSet is left on the next
     * path, or nextPath is -1 for a single-path set.
     */
    void startPathSet(){
        this.pathIndexInSet = 0;
        this.currentPathSet = (Vector) this.pathSets.elementAt(this.pathSetIndex);
        this.currentPath = ((Integer) this.currentPathSet.firstElement()).intValue();
        if(this.pathIndexInSet >= this.currentPathSet.size() - 1){
            this.nextPath = -1;
        }else {
            this.nextPath = ((Integer) this.currentPathSet.elementAt(++this.pathIndexInSet)).intValue();
        }
        for(int i = 0; i < this.currentPathSet.size(); i++){
            int path = ((Integer) this.currentPathSet.elementAt(i)).intValue();
            System.out.println(new StringBuffer("path: ").append(i).append(" is: ").append(describePath(path)).toString());
        }
        this.placeMiniPlayers();
    }

    /**
     * Builds one set of up to three paths for the side in possession, starting from a path whose
     * group shares a bit with the mask.
     */
    Vector buildPathSet(int possession, int pathGroups){
        Vector set = new Vector();
        Vector actions = new Vector();
        // Candidate first paths are the 19 actionTable rows with column 1 equal to possession and
        // column 2 sharing a bit with pathGroups. An empty list makes the % by zero throw.
        for(int curAction = 0; curAction < 19; curAction++){
            if((GameSounds.actionTable[curAction][1] == possession) && ((GameSounds.actionTable[curAction][2] & pathGroups) != 0)){
                actions.addElement(new Integer(curAction));
            }
        }
        do {
            Integer action = (Integer) actions.elementAt(Math.abs(this.game.random.nextInt() % actions.size()));
            set.addElement(action);
            actions.removeAllElements();
            // A path whose column 0 is 1 ends the set. Any other path also ends it one time in
            // twelve.
            boolean needFinish = GameSounds.actionTable[action.intValue()][0] != 1;
            // From the second pick on only ending paths qualify, so a set never exceeds three
            // paths.
            boolean reqLast = set.size() > 1;
            // The remainder lies in -11 to 11, so Math.abs leaves 0 only for a remainder of zero.
            if(Math.abs(this.game.random.nextInt() % 12) == 0){
                needFinish = false;
            }
            if(needFinish == false){
                return set;
            }
            // follow-up paths start in the group the chosen path ends in
            for(int i = 0; i < 19; i++){
                if(i != action.intValue()
                        && (GameSounds.actionTable[i][1] == possession)
                        && (GameSounds.actionTable[i][2] == GameSounds.actionTable[action.intValue()][3])
                        && (!reqLast || GameSounds.actionTable[i][0] == 1)){
                    actions.addElement(new Integer(i));
                }
            }
        } while (actions.size() != 0);
        // Reached only when no follow-up exists, so the set ends on a path without column 0 of 1.
        System.out.println("couldn't find an applicable path");
        return set;
    }

    /**
     * Resets the top-down ball and puts every mini player on the first node of the current path.
     * The player whose first node has action 3 starts with the ball.
     */
    void placeMiniPlayers(){
         this.ball = new MovingPoint(0, 0);
         for(int i = 0; i <this.maxPlayersOnPitch; i++){
             this.miniPlayers[i].receiving = false;
             this.miniPlayers[i].computeWeights(true);
             //if player has ball
             MoveState startNode = (MoveState) this.miniPlayers[i].nodeLists[this.currentPath].firstElement();
             if(startNode.action == 3){
                 System.out.println(
                     new StringBuffer("mini: ").append(i)
                     .append(" starts with ball").toString());
                 this.ball = startNode.position.copy();
                 this.miniPlayers[i].receiving = true;
             }
        }
        // runNode is run in a second pass, after every receiving flag and the ball position are
        // set.
        for(int i = 0; i <this.maxPlayersOnPitch; i++){
            MoveState startNode = ((MoveState) this.miniPlayers[i].nodeLists[this.currentPath].firstElement());
            this.miniPlayers[i].runNode(startNode);
        }
    }

    /**
     * Loads the player images for level 1, and also level 0 for a winning final, skipping any
     * already loaded.
     */
    void loadLevelObjects(){
        Vector levels = new Vector();
        levels.addElement(new Integer(1));
        if((this.game.isFinalRound()) && (this.teamA.winner)){
            levels.addElement(new Integer(0));
        }
        // Walked backwards, so level 0, when present, loads before level 1.
        for(int i = levels.size() - 1; i >= 0; i--){
            int lidx = ((Integer) levels.elementAt(i)).intValue();
            int objsep = levelData[lidx].length;
            int palIdx;
            for(int j = 0; j < objsep; j++){
                palIdx = levelData[lidx][j][0];
               int sprIdx = levelData[lidx][j][1];
               int numRows = levelData[lidx][j][2];
               int numCols = levelData[lidx][j][3];
               int pzIdx = levelData[lidx][j][4];
               int pngndx = levelData[lidx][j][5];
               // Zone index 0 in the table is replaced by levelMap for teamB's level.
               if(pzIdx == 0){
                    pzIdx = levelMap[this.teamB.level];
               }
               // The palette slot is indexed by rows times 8 plus columns. A non-null entry means
               // the image is already loaded.
               if(this.game.playerPalettes[palIdx][numRows * 8 + numCols][pzIdx] == null){
                   this.game.loadPlayerImage(palIdx, sprIdx, numRows, numCols, pngndx, pzIdx);
                    this.game.tickLoading();
               }
            }
        }
    }

    /**
     * Clears the close-up and sets up actors for playType, with curPossession 0 giving the
     * attacker to the home flag. Types 0 to 4 build close-ups; any other value leaves an empty
     * field.
     */
    void resetAnimation(int playType, int curPossession){
        System.out.println(new StringBuffer("resetAnimation match mode: ").append(playType).append(" curPossession: ").append(curPossession).toString());
        this.players.removeAllElements();
        this.initCameraPoints();
        this.cameraShake = new MovingPoint(0, 0);
        this.cameraPan = new MovingPoint(0, 0);
        // A fresh ball, with ballInPlay cleared, lets the next kick in updatePlayers fire.
        this.ballActor = new Ball(this.game, 0, 0, 0, Ball.HIGH_FRICTION);
        this.ballInPlay = false;
        boolean homePossession = curPossession == 0;
        switch (playType) {
            case 0: {
                boolean fromLeft = Math.abs(this.game.random.nextInt() % 2) == 0;
                int offY = GameCanvas2.fromFixed(StadiumScene.encodeAngle(240));
                // The keeper stands at x 240, 20 short of wallLimit in depth. The attacker starts
                // 480 pixels off one side and the defender 480 off the other, both heading for the
                // centre at 120.
                insertPlayer(new Enemy(this.game, new Point3(240, 0, wallLimit - 20), !homePossession, 0, 0, 6, 2));
                Enemy attacker = new Enemy(
                     this.game, 
                     new Point3(240 + (fromLeft ? -480 : 480), 0, offY), 
                     homePossession, 
                     1, 
                     1, 
                     fromLeft ? 0 : 4, 
                     0
                 );
                attacker.target = new Point3(240, 0, GameCanvas2.fromFixed(attacker.body.z));
                attacker.body.moveTowards(attacker.target, 120);
                attacker.grab(this.ballActor);
                attacker.orbit(this.ballActor);
                this.insertPlayer(attacker);
                Enemy defend = new Enemy(
                     this.game, 
                     new Point3(240 + (fromLeft ? 480 : -480), 0, offY), 
                     !homePossession, 
                     1, 
                     1, 
                     fromLeft ? 4 : 0, 
                     1
                 );
                defend.body.moveTowards(attacker.target, 120);
                this.insertPlayer(defend);
                // The pan starts at the attacker's x less 240. updateCamera adds 240 back, so the
                // camera opens on the attacker.
                this.cameraPan = new MovingPoint(GameCanvas2.fromFixed(attacker.body.x) - 240, 0);
                this.setCameraTarget(attacker.body);
                this.updateCamera();
                break;
            }
            // Same actors as type 0, but the keeper is inserted last.
            case 1: {
                boolean fromLeft = Math.abs(this.game.random.nextInt() % 2) == 0;
                int offY = GameCanvas2.fromFixed(StadiumScene.encodeAngle(240));
                Enemy attacker2 = new Enemy(
                     this.game, 
                     new Point3(240 + (fromLeft ? -480 : 480), 0, offY), 
                     homePossession, 
                     1, 
                     1, 
                     fromLeft ? 0 : 4, 
                     0
                 );
                attacker2.target = new Point3(240, 0, GameCanvas2.fromFixed(attacker2.body.z));
                attacker2.body.moveTowards(attacker2.target, 120);
                attacker2.grab(this.ballActor);
                attacker2.orbit(this.ballActor);
                this.insertPlayer(attacker2);
                Enemy defend2 = new Enemy(
                     this.game, 
                     new Point3(240 + (fromLeft ? 480 : -480), 0, offY), 
                     !homePossession, 
                     1, 
                     1, 
                     fromLeft ? 4 : 0, 
                     1
                 );
                defend2.body.moveTowards(attacker2.target, 120);
                this.insertPlayer(defend2);
                insertPlayer(new Enemy(this.game, new Point3(240, 0, wallLimit - 20), !homePossession, 0, 0, 6, 2));
                this.cameraPan = new MovingPoint(GameCanvas2.fromFixed(attacker2.body.x) - 240, 0);
                this.setCameraTarget(attacker2.body);
                this.updateCamera();
                break;
            }
            // One attacker enters from x 0 or 480 and runs to the goal x. Its target depth is a
            // quarter of the way from homeZ to wallLimit.
            case 2: {
                boolean fromLeft = Math.abs(this.game.random.nextInt() % 2) == 0;
                GameCanvas2.fromFixed(StadiumScene.encodeInverseAngle(50));
                int homeZ = StadiumScene.homeAngle >> 2;
                Enemy novice2 = new Enemy(
                     this.game, 
                     new Point3(fromLeft ? 0 : 480, 0, homeZ), 
                     homePossession, 
                     1, 
                     1, 
                     fromLeft ? 1 : 3, 
                     0
                 );
                novice2.target = new Point3(GameCanvas2.fromFixed(this.cameraPoint.x), 0, homeZ + (wallLimit - homeZ >> 2));
                novice2.body.moveTowards(novice2.target, 120);
                novice2.grab(this.ballActor);
                novice2.orbit(this.ballActor);
                this.insertPlayer(novice2);
                insertPlayer(new Enemy(this.game, new Point3(240, 0, wallLimit - 20), !homePossession, 0, 0, 6, 2));
                this.cameraPan = new MovingPoint(GameCanvas2.fromFixed(novice2.body.x) - 240, 0);
                this.setCameraTarget(novice2.body);
                this.updateCamera();
                break;
            }
            // The ball carrier (type 0) starts at x 0 moving at 120. The challenger (type 1)
            // starts 720 pixels away on the side given by fromLeft, closing at 60.
            case 3: {
                boolean fromLeft = Math.abs(this.game.random.nextInt() % 2) == 0;
                int startY = GameCanvas2.fromFixed(StadiumScene.encodeAngle(240));
                Enemy defend1 = new Enemy(
                     this.game, 
                     new Point3(0, 0, startY), 
                     homePossession, 
                     1, 
                     1, 
                     fromLeft ? 0 : 4, 
                     0
                 );
                defend1.body.setVelocity(fromLeft ? 120 : -120, 0, 0);
                defend1.grab(this.ballActor);
                defend1.orbit(this.ballActor);
                this.insertPlayer(defend1);
                this.cameraPan = new MovingPoint(GameCanvas2.fromFixed(defend1.body.x) - 240, 0);
                this.setCameraTarget(defend1.body);
                this.updateCamera();
                Enemy attack1 = new Enemy(
                     this.game, 
                     new Point3(fromLeft ? 720 : -720, 0, startY), 
                     !homePossession, 
                     1, 
                     1, 
                     fromLeft ? 4 : 0, 
                     1
                 );
                attack1.body.setVelocity(fromLeft ? -60 : 60, 0, 0);
                this.insertPlayer(attack1);
                break;
            }
            // Close-up type 4 has a single runner crossing at 120 with the ball hidden.
            // stateDeadline gives updateTrickE its first 2000 ms.
            case 4: {
                this.ballActor.visible = false;
                int startY = GameCanvas2.fromFixed(StadiumScene.encodeAngle(240));
                Enemy punt = new Enemy(
                     this.game, 
                     new Point3(0, 0, startY), 
                     true, 
                     1, 
                     16, 
                     0, 
                     0
                 );
                punt.body.setVelocity(120, 0, 0);
                this.insertPlayer(punt);
                this.cameraPan = new MovingPoint(GameCanvas2.fromFixed(punt.body.x) - 240, 0);
                this.setCameraTarget(punt.body);
                this.stateDeadline = this.currentTime + 2000L;
                break;
            }
            // Types 5 and -1 land here: no players, hidden ball and no camera focus.
            default:
                System.out.println("do the match default");
                this.ballActor.visible = false;
                this.cameraFocus = null;
                break;
        }
        System.out.println("<--resetAnimations");
    }

    /**
     * Players at or beyond the ball's depth are drawn first, then the ball, then the rest, so the
     * ball appears between far and near players.
     */
    void drawPlayers(Graphics graphics){
        int size = this.players.size();
        Enemy player;
        Vector behindPlayers = new Vector();
        for(int i = 0; i < size; i++){
            player = (Enemy) this.players.elementAt(i);
            if(player.body.z >= this.ballActor.body.z){
                player.draw(graphics, this.camera);
            } else {
                behindPlayers.addElement(player);
            }
        }
        this.ballActor.draw(graphics, this.camera);
        int behindSize = behindPlayers.size();
        for(int i = 0; i < behindSize; i++){
            player = (Enemy) behindPlayers.elementAt(i);
            player.draw(graphics, this.camera);
        }
    }

    /**
     * Draws the score bar over the stadium once the wipe is open, then the wipe overlay and the
     * dark frame around the view.
     */
    void drawScoreBar(Graphics graphics){
        // Until the wipe reaches stage 5 the whole screen is black and only the wipe shape shows.
        if(this.cameraPhase < 5){
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, 360);
        } else {
            int teamNamesWidth = this.game.labelFont.maxLineWidth("TTT");
            int goalWidth = this.game.labelFont.maxLineWidth("0");
            int barX = this.stadiumX;
            int barY = this.stadiumY;
            int barHeight = this.game.labelFont.height + 2;
            int aY = barY + 1;
            int nameBoxColor = 11145504;
            int scoreBoxColor = 10066329;
            int drawCount = teamNamesWidth + 4;
            graphics.setColor(nameBoxColor);
            graphics.fillRect(barX, barY, drawCount, barHeight);
            this.game.labelFont.drawString(
                graphics, 
                GameCanvas2.strings[129], 
                barX + 2, 
                aY, 
                20
            );
            barX += drawCount;
            drawCount = goalWidth + 2;
            graphics.setColor(scoreBoxColor);
            graphics.fillRect(barX, barY, drawCount, barHeight);
            // Anchor 24 is TOP|RIGHT, so teamA's score is right-aligned against the 2 pixel
            // divider, and teamB's starts just after it.
            this.game.labelFont.drawString(
                graphics, 
                Integer.toString(this.goalsScored[0]), 
                barX + drawCount - 1, 
                aY, 
                24
            );
            barX += drawCount;
            graphics.setColor(0);
            graphics.fillRect(barX, barY, 2, barHeight);
            barX += 2;
            graphics.setColor(scoreBoxColor);
            graphics.fillRect(barX, barY, drawCount, barHeight);
            this.game.labelFont.drawString(
                graphics, 
                Integer.toString(this.goalsScored[1]), 
                barX + 1, 
                aY, 
                20
            );
            barX += drawCount;
            drawCount = teamNamesWidth + 4;
            graphics.setColor(nameBoxColor);
            graphics.fillRect(barX, barY, drawCount, barHeight);
            this.game.labelFont.drawString(
                graphics, 
                GameCanvas2.strings[129 + this.teamB.level],
                barX + 2, 
                aY, 
                20
            );
            barX += drawCount;
            barX += 2;
            graphics.setColor(0);
            drawCount = this.game.labelFont.maxLineWidth("00:00") + 4;
            graphics.fillRect(barX, barY, drawCount, barHeight);
            barX += 2;
            // The clock shows minutes and seconds with zero padding. Example: 2,745,000 ms is 2745
            // s, shown as 45:45.
            long sec = this.elapsedTime / 1000L;
            long min = sec / 60L;
            String mins = Long.toString(min);
            if(min < 10){
                mins = new StringBuffer("0").append(mins).toString();
            }
            sec = sec % 60L;
            String secs = Long.toString(sec);
            if(sec < 10){
                secs = new StringBuffer("0").append(secs).toString();
            }
            this.game.labelFont.drawString(
                graphics, 
                mins + ":" + secs, 
                barX, 
                aY, 
                20
            );
            this.game.labelFont.drawString(
                graphics, 
                GameCanvas2.strings[292], 
                480 - this.stadiumX - 2, 
                aY, 24
            );
        }
        graphics.setColor(0xFFFFFF);
        int lineY = this.stadiumY + (this.stadiumImage.getHeight()>>1);
        // The wipe is drawn in white at the vertical centre of the stadium view: a dot, a 2 pixel
        // line, a band cameraOffset tall centred on the line, or a full screen.
        switch (this.cameraPhase) {
            case 1:
                GameCanvas2.fillCircle(graphics, 240, lineY, 2);
                break;
            case 2:
                graphics.fillRect(0, lineY - 1, 480, 2);
                break;
            case 3:
                graphics.fillRect(0, lineY - (this.cameraOffset >> 1), 480, this.cameraOffset);
                break;
            case 4:
                graphics.fillRect(0, 0, 480, 360);
                break;
        }
        int sideRectHeight = this.stadiumImage.getHeight();
        // dark frame around the stadium view
        graphics.setColor(0x111111);
        graphics.fillRect(0, 0, 480, this.stadiumY);
        int panelY = 0 + this.stadiumY;
        graphics.fillRect(0, panelY, this.stadiumX, sideRectHeight);
        graphics.fillRect(480 - this.stadiumX, panelY, this.stadiumX, sideRectHeight);
        // A grey outline marks the stadium image inside the dark frame.
        graphics.setColor(0x666666);
        graphics.drawRect(
            this.stadiumX,
            panelY,
            480 - (this.stadiumX << 1) - 1,
            sideRectHeight - 1
        );
        graphics.setColor(0x111111);
        int bottomY = panelY + sideRectHeight;
        graphics.fillRect(0, bottomY, 480, 360 - bottomY);
    }

    /**
     * Reads node lists for every one of the 19 paths with a non-zero code in typeCodes, filling
     * them into the ten path players.
     */
    void loadPathData(){
        int len;
        for(int i = 0; i < 19; i++){
            // len is passed to Assets.openStream as the stream to read. 0 means the path has no
            // data.
            len = GameSounds.typeCodes[i];
            if(len != 0){
                try{
                    System.out.println(new StringBuffer("load path: ").append(len).toString());
                    this.game.tickLoading();
                    DataInputStream dis = Assets.openStream(len);
                    // Stream layout: a group count byte; per group an unsigned path count byte;
                    // per path a node count byte, then per node a short x, a short z and an
                    // unsigned frame byte.
                    byte teamGroup = dis.readByte();
                    for(int team = 0; team < teamGroup; team++){
                        // counts are stored as unsigned bytes
                        short pathCount = (short)dis.readByte();
                        // Adding 256 turns a negative signed byte back into 128 to 255.
                        if(pathCount < 0){
                            pathCount = (short) (256 + pathCount);
                        }
                        for(int path = 0; path < pathCount; path++){
                            byte nodeCount = dis.readByte();
                            Vector curPath = new Vector();
                            for(int n = 0; n < nodeCount; n++){
                               this.game.tickLoading();
                               short x = dis.readShort();
                               short z = dis.readShort();
                               byte tempFrame = dis.readByte();
                               short af;
                               if(tempFrame < 0){
                                   af = (short) (256 + tempFrame);
                               } else {
                                   af = (short) tempFrame;
                               }
                               // Nodes are scaled into stadium image space: x doubled plus 75, z
                               // plus 75. Example: (10, 20) becomes (95, 95).
                               MovingPoint temp = new MovingPoint(x * 2 + 75, z * 1 + 75);
                               MoveState wk = new MoveState(this, temp, af);
                               curPath.addElement(wk);
                            }
                            // Path p of group t goes to player p + 5t. Group 1 players are also
                            // flagged to skip animation.
                            int nodex = path + team * 5;
                            this.miniPlayers[nodex].nodeLists[i] = curPath;
                            this.miniPlayers[nodex].skipAnim = team == 1;
                        }
                    }
                } catch(Exception ex){
                    // Any read error is printed, and the rest of that path's data is skipped.
                    System.out.println(new StringBuffer("loadpath: ").append(len).append(" ").append(ex).toString());
                }
            }
        }
    }
    /**
     * Gives a readable name for each of the 19 path rows, used only in startPathSet's printout.
     */
    String describePath(int pathType){
        switch (pathType){
                case 0: return new String("SIM_PATH_MU_BALL_STOLEN_END");
                case 1: return new String("SIM_PATH_MU_DRIVE_GOAL1_END");
                case 2: return new String("SIM_PATH_MU_DRIVE_GOAL2_END");
                case 3: return new String("SIM_PATH_MU_DRIVE_GOAL3_END");
                case 4: return new String("SIM_PATH_MU_OFFENSIVE_PASSING");
                case 5: return new String("SIM_PATH_MU_DRIVE_FROM_MID");
                case 6: return new String("SIM_PATH_MU_DRIVE_TO_MID");
                case 7: return new String("SIM_PATH_MU_PASS_TO_MIDFIELD");
                case 8: return new String("SIM_PATH_MU_PASS_MIDFIELD");
                case 9: return new String("SIM_PATH_OPP_DRIVE_GOAL1_END");
                case 10: return new String("SIM_PATH_OPP_DRIVE_GOAL2_END");
                case 11: return new String("SIM_PATH_OPP_DRIVE_GOAL3_END");
                case 12: return new String("SIM_PATH_OPP_DRIVE_MIDFIELD");
                case 13: return new String("SIM_PATH_OPP_PASS_BACKFIELD");
                case 14: return new String("SIM_PATH_OPP_DRIVE_FROM_MID");
                case 15: return new String("SIM_PATH_OPP_DRIVE_FROM_MID_2");
                case 16: return new String("SIM_PATH_OPP_DRIVE_FROM_MID_3");
                case 17: return new String("SIM_PATH_OPP_DRIVE_TO_MID");
                case 18: return new String("SIM_PATH_OPP_PASS_TO_MID");
                default: return new String("could not find path");
        }
    }

    void paintCrowdRows(Graphics graphics, int crowdY){
        super.paintCrowdRows(graphics, crowdY);
    }

    /**
     * Draws the stats card through the clipStart to slideOffset window: team names, then five stat
     * rows with teamA values at the left edge and teamB values at the right.
     */
    void drawScoreboard(Graphics graphics){
        int scoreHeight;
        int moveWidth = this.slideOffset - this.clipStart;
        if(moveWidth > 0){
            graphics.setClip(this.clipStart, 0, moveWidth, 360);
            scoreHeight = this.game.smallFont.lineHeight * 6;
            int padding = 4;
            scoreHeight += padding << 1;
            // The card sits at y 142 unless that would overlap the HUD bar. Example: 16 pixel
            // lines give 104 tall, and with a 40 pixel bar 343 - 40 - 104 = 199, so 142 stands.
            int boardY = Math.min(142, 343 - this.game.hud.barHeight - scoreHeight);
            this.game.drawRoundedPanel(graphics, this.clipStart, boardY - (padding >> 1), moveWidth, scoreHeight);

            this.game.smallFont.drawString(graphics, GameCanvas2.strings[97], 4, boardY, 20);
            String other = GameCanvas2.strings[97 + this.teamB.level];
            this.game.smallFont.drawString(graphics, other, 476, boardY, 24);
            
            boardY += this.game.smallFont.lineHeight;
            this.game.smallFont.drawString(graphics, GameCanvas2.strings[85], 240, boardY, 17);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamA.bonusA).toString(),4,boardY,20);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamB.bonusA).toString(),476, boardY, 24);
            
            boardY += this.game.smallFont.lineHeight;
            this.game.smallFont.drawString(graphics, GameCanvas2.strings[87], 240, boardY, 17);
            // Shots show the larger of the shots counted in close-ups and the team's bonusB.
            this.game.smallFont.drawString(graphics, new StringBuffer().append(Math.max(this.shotsTaken[0], this.teamA.bonusB)).toString(),4,boardY,20);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(Math.max(this.shotsTaken[1], this.teamB.bonusB)).toString(),476, boardY, 24);
            
            boardY += this.game.smallFont.lineHeight;
            this.game.smallFont.drawString(graphics, GameCanvas2.strings[88], 240, boardY, 17);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamA.bonusC).toString(),4,boardY,20);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamB.bonusC).toString(),476, boardY, 24);
            
            boardY += this.game.smallFont.lineHeight;
            this.game.smallFont.drawString(graphics, GameCanvas2.strings[89], 240, boardY, 17);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamA.bonusE).toString(),4,boardY,20);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamB.bonusE).toString(),476, boardY, 24);
            
            boardY += this.game.smallFont.lineHeight;
            this.game.smallFont.drawString(graphics, GameCanvas2.strings[90], 240, boardY, 17);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamA.bonusD).toString(),4,boardY,20);
            this.game.smallFont.drawString(graphics, new StringBuffer().append(this.teamB.bonusD).toString(),476, boardY, 24);
            
            graphics.setClip(0, 0, 480, 360);
        }
    }

    void drawEndCard(Graphics graphics){
        int centerY;
        int height;
        int moveWidth = this.slideOffset - this.clipStart;
        if(moveWidth > 0){
            graphics.setClip(this.clipStart, 0, moveWidth, 360);
            char[] lines = this.game.labelFont.wrapText(GameCanvas2.strings[96], 470);
            centerY = 154;
            height = this.game.labelFont.blockHeight(lines);
            int bgMarginY = 4;
            height += bgMarginY << 1;
            this.game.drawRoundedPanel(graphics, this.clipStart, centerY - (height >> 1), moveWidth, height);
            this.game.labelFont.drawChars(graphics, lines, 240, centerY - (height >> 1) + 2 + 2, 17);
            graphics.setClip(0, 0, 480, 360);
        }
    }

    /**
     * Type 1 can always pause. Type 0 can pause only in states 2 to 4, from the opening wipe
     * through the referee.
     */
    boolean canPause(){
        switch(this.type){
            case 1:
                return true;
            default:
                if((this.matchState > 1) && (this.matchState < 5)){
                    return true;
                }
        }
        return false;
    }
}
