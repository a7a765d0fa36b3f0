/*
 * Runs an on-field figure as a state and direction pair, which picks its Animation from the
 * owner's playerPalettes. Transitions can be queued with setPending. update applies them only when
 * the current animation reaches its end frame, first moving to nextBody if one was staged; this is
 * how launch and prepareCatch relocate the figure after their animation. The ball methods drive
 * Ball.state: grab sets 1, lockTo sets 2, which freezes ball physics, and release, unlock and
 * launch return it to 0. attach and orbit place the ball relative to this body while holding.
 */
import javax.microedition.lcdui.Graphics;

class Enemy implements GameSounds {
   ImageSprite lastEffect;
   boolean special;
   ImageSprite effectA;
   int type;
   int arcTimer;
   boolean showArc;
   /**
    * Position staged by launch or prepareCatch. update swaps it in as body just before applying
    * the pending state.
    */
   Point3 nextBody;
   int halfWidth;
   Animation sprite;
   int state;
   long lastTime;
   int wobble;
   int pendingDir;
   int screenY;
   boolean armed;
   boolean settled;
   int screenX;
   /**
    * -1 means nothing is queued. Any other value is the state update switches to at the
    * animation's end frame, with pendingDir as its direction.
    */
   int pendingState;
   int dir;
   Point3 body;
   boolean holding;
   int wobbleDir;
   ImageSprite effectB;
   boolean wasHit;
   GameCanvas2 owner;
   Point3 target;
   int size;
   boolean frozen;
   boolean visible;

   /**
    * Stores position itself as body, so the caller's Point3 and this figure share it.
    */
   Enemy(GameCanvas2 owner, Point3 position, boolean special, int size, int state, int dir, int type) {
      this.init(owner, position, special, size, state, dir, type);
   }

   void init(GameCanvas2 owner, Point3 position, boolean special, int size, int state, int dir, int type) {
      this.owner = owner;
      this.body = position;
      this.special = special;
      this.size = size;
      this.state = state;
      this.dir = dir;
      this.type = type;
      this.visible = true;
      this.armed = false;
      this.lastEffect = this.effectA = this.effectB = null;
      this.settled = false;
      this.clearPending();
      this.refreshSprite();
      this.updateSize();
   }

   void draw(Graphics graphics, MovingPoint camera) {
      boolean flipped = false;
      // Directions 3, 4 and 5 are drawn mirrored, because refreshSprite maps them onto the frames
      // of 1, 0 and 7.
      if (this.dir == 4 || this.dir == 3 || this.dir == 5) {
         flipped = true;
      }

      if (this.visible) {
         int anchor = 33;
         if (this.state == 2) {
            anchor = 3;
         }

         this.screenX = GameCanvas2.fromFixed(this.body.x) - GameCanvas2.fromFixed(camera.x);
         this.screenY = StadiumScene.reverseAngle(this.body.z) + 32 - GameCanvas2.fromFixed(camera.y);
         // A white ellipse whose half-width grows by 10 pixels per update after startArc. Its
         // centre offsets match where the body will move: ±46 in state 3, as in prepareCatch, and
         // scratchSlots[dir][0] in state 2, as in launch.
         if (this.showArc) {
            int arcOffset = 0;
            if (this.state == 3) {
               if (this.dir == 0) {
                  arcOffset = 46;
               } else if (this.dir == 4) {
                  arcOffset = -46;
               }
            } else if (this.state == 2) {
               arcOffset = GameSounds.scratchSlots[this.dir][0];
            }

            int arcWidth = this.arcTimer * 10;
            int arcHeight = 360 - StadiumScene.reverseAngle(GameCanvas2.toFixed(arcWidth));
            graphics.setColor(16777215);
            graphics.drawArc(this.screenX + arcOffset - arcWidth, this.screenY - 32 - arcHeight, arcWidth << 1, arcHeight << 1, 0, 360);
         }

         // The arc is drawn even when the sprite itself is culled.
         if (this.isOnScreen(camera)) {
            this.sprite.draw(graphics, this.screenX, this.screenY, anchor, flipped ? 2 : 0);
         }

      }
   }

   void update(long now) {
      if (now > this.lastTime) {
         this.lastTime = now;
         // Waiting for endFrame lets the current animation finish before the queued state replaces
         // it.
         if (this.pendingState != -1 && this.sprite.frame == this.sprite.endFrame) {
            if (this.nextBody != null) {
               this.body = this.nextBody;
               this.nextBody = null;
            }

            this.setState(this.pendingState, this.pendingDir);
            this.clearPending();
         }

         this.body.step();
         this.sprite.update(now);
         // The timer runs from 0 to 6 while the arc is drawn, and the arc is hidden on the update
         // that reaches 7.
         if (this.showArc) {
            ++this.arcTimer;
            if (this.arcTimer > 6) {
               this.showArc = false;
            }
         }

      }
   }

	void clearPending() {
      this.pendingState = this.pendingDir = -1;
   }

	void setPending(int nextState, int nextDir) {
      this.pendingState = nextState;
      this.pendingDir = nextDir;
   }

	/**
	 * Puts the ball on the ground and marks it held. Its horizontal velocity is left as it is, and
	 * Ball.updateAnimation then only spins its frames.
	 */
	void grab(Ball ball) {
      this.holding = true;
      ball.state = 1;
      ball.body.velY = 0;
      ball.body.y = 0;
   }

	void release(Ball ball) {
      this.holding = false;
      ball.state = 0;
      ball.visible = true;
   }

	/**
	 * holding is set first because attach does nothing otherwise. Ball state 2 makes Ball.tick
	 * skip all physics while the ball is locked.
	 */
	void lockTo(Ball ball) {
      this.holding = true;
      ball.state = 2;
      this.attach(ball);
      this.setState(7);
      this.sprite.playMode = 1;
   }

	void unlock(Ball ball) {
      if (this.holding) {
         this.holding = false;
         ball.state = 0;
         this.setState(0, 6);
      }

   }

	/**
	 * Replaces the ball's body with a copy of this body, raised 24 units and moved back in z by
	 * the ball's halfWidth. The old body is stopped first.
	 */
	void attach(Ball ball) {
      if (this.holding) {
         ball.body.stop();
         ball.body = this.body.copy();
         ball.body.y += GameCanvas2.toFixed(24);
         ball.body.z -= GameCanvas2.toFixed(ball.halfWidth);
      }

   }

	/**
	 * wobble runs 0, 4, 8, 6, 4, 2, 0, 4 and on. dir * 32 gives eight directions on the same
	 * 256-unit circle as Ball.frameDir. The ball's frame delay is set to three quarters of this
	 * sprite's.
	 */
	void orbit(Ball ball) {
      if (this.holding) {
         if (this.wobbleDir == 1) {
            this.wobble += 4;
            if (this.wobble >= 8) {
               this.wobbleDir = -1;
               this.wobble = 8;
            }
         } else {
            this.wobble -= 2;
            if (this.wobble <= 0) {
               this.wobbleDir = 1;
               this.wobble = 0;
            }
         }

         int angle = this.dir * 32;
         int distance = this.halfWidth + ball.halfWidth + this.wobble;
         ball.body.x = this.body.x + distance * GameCanvas2.cosFixed(angle);
         ball.body.z = this.body.z + distance * GameCanvas2.sinFixed(angle);
         ball.frameDir = this.dir;
         ball.activeSprite.frameDelay = (this.sprite.frameDelay >> 2) * 3;
      }

   }

   /**
    * Releases the ball, throws in state 15 and queues a return to state 1 in the current
    * direction. Facing 0, 1 or 7 throws with direction 1, or 7 for size 0; any other facing uses
    * 3, or 5 for size 0.
    */
   void throwAt(Point3 goal, Ball ball, int speed) {
      this.release(ball);
      this.setPending(1, this.dir);
      int throwDir;
      if (this.dir != 0 && this.dir != 1 && this.dir != 7) {
         throwDir = this.size == 0 ? 5 : 3;
      } else {
         throwDir = this.size == 0 ? 7 : 1;
      }

      this.setState(15, throwDir);
      ball.body.moveTowards(goal, speed);
   }

	void launch(Ball ball, int nextState, int nextDir) {
      this.holding = false;
      this.body = ball.body.copy();
      // Built in whole units. x is shifted by scratchSlots[dir][0], and z by encodeAngle(360 +
      // scratchSlots[dir][1]), added in fixed point before conversion.
      this.nextBody = new Point3(GameCanvas2.fromFixed(this.body.x) + GameSounds.scratchSlots[this.dir][0], GameCanvas2.fromFixed(this.body.y), GameCanvas2.fromFixed(this.body.z + StadiumScene.encodeAngle(360 + GameSounds.scratchSlots[this.dir][1])));
      ball.state = 0;
      ball.visible = true;
      this.setState(2);
      this.setPending(nextState, nextDir);
      this.sprite.playMode = 1;
   }

   void hideAndSet(Ball ball, int newState, int newDir) {
      this.setState(newState, newDir);
      this.sprite.playMode = 1;
      ball.visible = false;
   }

	/**
	 * State 14 shows state 0's frames, as refreshSprite maps it, until the queued state takes
	 * over.
	 */
	void startPhase(int newDir, int nextState, int nextDir) {
      this.setState(14, newDir);
      this.setPending(nextState, nextDir);
      this.sprite.playMode = 1;
   }

	void enterRecover(int newDir) {
      this.setState(4, newDir);
      this.sprite.loopCount = 1;
      this.sprite.playMode = 1;
   }

	void setDirection(int newDir) {
      if (this.dir != newDir) {
         this.dir = newDir;
         this.refreshSprite();
      }

   }

   /**
    * dir is read after setState, so it is newDir. Direction 0 stages a spot 46 units right, and
    * any other direction 46 units left.
    */
   void prepareCatch(int newDir) {
      this.setState(3, newDir);
      this.sprite.loopCount = 1;
      this.sprite.playMode = 1;
      this.nextBody = this.body.copy();
      this.nextBody.x += GameCanvas2.toFixed(this.dir == 0 ? 46 : -46);
   }

   /**
    * Frames are chosen by spriteState * 8 + spriteDir. For example, state 1 facing 4 uses index 8,
    * drawn mirrored. The last index is 7 for special, 1 for type 2, and otherwise the game
    * screen's ballDelay.
    */
   void refreshSprite() {
      int spriteDir = this.dir;
      switch(spriteDir) {
      case 3:
         spriteDir = 1;
         break;
      case 4:
         spriteDir = 0;
         break;
      case 5:
         spriteDir = 7;
      }

      int spriteState = this.state;
      switch(this.state) {
      // State 6 keeps the current sprite and halfWidth unchanged.
      case 6:
         return;
      case 14:
         spriteState = 0;
         break;
      case 16:
         spriteState = 1;
      }

      // Direction 3 has already become 1 here, so this turns both into direction 2 for state 2.
      if (this.state == 2 && (spriteDir == 1 || spriteDir == 3)) {
         spriteDir = 2;
      }

      if (this.special) {
         this.sprite = new Animation(this.owner.playerPalettes[this.size][spriteState * 8 + spriteDir][7]);
      } else if (this.type == 2) {
         this.sprite = new Animation(this.owner.playerPalettes[this.size][spriteState * 8 + spriteDir][1]);
      } else {
         this.sprite = new Animation(this.owner.playerPalettes[this.size][spriteState * 8 + spriteDir][this.owner.gameScreen.ballDelay]);
      }

      this.updateSize();
   }

   /**
    * Does nothing when both state and direction are unchanged, so an ongoing animation is not
    * restarted.
    */
   void setState(int newState, int newDir) {
      if (this.state != newState || this.dir != newDir) {
         this.dir = newDir;
         this.state = newState;
         this.refreshSprite();
      }

   }

	void setState(int newState) {
      this.setState(newState, this.dir);
   }

	void updateSize() {
      // Both sizes give 15.
      this.halfWidth = this.size == 0 ? 15 : 15;
   }

   /**
    * Unlike Ball.isNearTarget, the window is exclusive, so with velX 0 this is never true.
    */
   boolean isNear() {
      if (this.target != null) {
         int ownX = GameCanvas2.fromFixed(this.body.x);
         int targetX = GameCanvas2.fromFixed(this.target.x);
         int margin = GameCanvas2.fromFixed(Math.abs(this.body.velX) / 10);
         if (ownX > targetX - margin && ownX < targetX + margin) {
            return true;
         }
      }

      return false;
   }

	boolean inBounce() {
      if (this.state >= 8 && this.state <= 11) {
         return true;
      }

      return false;
   }

	void startArc() {
      this.showArc = true;
      this.arcTimer = 0;
   }

	void onEnter() {
   }

	void onExit() {
   }

	void resetPending() {
      this.setState(this.pendingState, this.pendingDir);
      this.clearPending();
   }

   /**
    * Treats sx as the horizontal centre and sy as the bottom edge. The figure counts as on screen
    * when its box, 23 by 48 for size 0 and 30 by 50 otherwise, overlaps the 480 by 360 area.
    */
   boolean isOnScreen(MovingPoint camera) {
      boolean onScreen = false;
      int sx = GameCanvas2.fromFixed(this.body.x) - GameCanvas2.fromFixed(camera.x);
      int sy = StadiumScene.reverseAngle(this.body.z) - GameCanvas2.fromFixed(camera.y);
      int spriteHeight = this.size == 0 ? 48 : 50;
      int spriteWidth = this.size == 0 ? 23 : 30;
      if (sx + (spriteWidth >> 1) > 0 && sx - (spriteWidth >> 1) < 480 && sy > 0 && sy - spriteHeight < 360) {
         onScreen = true;
      }

      return onScreen;
   }
}
