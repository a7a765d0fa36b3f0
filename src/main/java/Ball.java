/*
 * Simulates a ball in fixed-point 3D space and draws it. Each advance call with a newer time runs
 * one tick: gravity while airborne, a spin curve from pendingDx and pendingDy, a movement step, a
 * bounce or landing at y 0, then ground friction. The roll animation is then chosen from the
 * horizontal velocity. kick and aimAt set launch velocities and spin, and every bounce clears that
 * spin through reverse. Enemy drives state: 1 while held, and 2 while locked, which halts physics.
 */
import javax.microedition.lcdui.Graphics;

class Ball implements GameSounds {
   /**
    * Fixed-point scalars. FRICTION and DRAG are 0.4 of a unit, GRAVITY_DIV is a fiftieth and
    * STEP_ONE is one unit. FRICTION becomes defaultFriction, the share of vertical speed kept on
    * each bounce.
    */
   public static final int FRICTION = GameCanvas2.toFixed(2) / 5;
   public static final int GRAVITY_DIV = GameCanvas2.toFixed(1) / 50;
   public static final int DRAG = GameCanvas2.toFixed(2) / 5;
   public static final int STEP_ONE = GameCanvas2.toFixed(1);
   Point3 target;
   int gravity;
   boolean frictionOn;
   int halfWidth;
   /**
    * Spin accumulators that applySpin adds to the velocity every tick. kick adds to pendingDx;
    * reverse, stop and a clearing moveBody zero both.
    */
   int pendingDx;
   /**
    * 0 is free, 1 is held by Enemy.grab, so the animation only spins, and 2 is locked by
    * Enemy.lockTo, which makes tick do nothing.
    */
   int state;
   int defaultFriction;
   int pendingDy;
   long lastTime;
   GameCanvas2 owner;
   boolean showShadow;
   int screenX;
   /**
    * Multiplier on horizontal velocity for every tick spent at y 0. With LOW_FRICTION, 0.99, the
    * ball keeps 99% of its speed per tick.
    */
   int groundFriction;
   int screenY;
   Sprite slowSprite;
   Sprite fastSprite;
   /**
    * A direction from 0 to 7. Directions 1 to 4 play the roll frames backwards, and draw receives
    * frameDir % 4.
    */
   int frameDir;
   Sprite activeSprite;
   boolean visible;
   Point3 body;
   boolean flag;
   public static final int SPIN_RATIO = GameCanvas2.toFixed(75) / 100;
   public static final int LOW_FRICTION = GameCanvas2.toFixed(99) / 100;
   /**
    * Reference speed. applySpin and kick scale spin by velocity / FULL_ARC, and updateAnimation
    * treats a speed of FULL_ARC as 100%.
    */
   public static final int FULL_ARC = GameCanvas2.toFixed(1200) * 360 / 204;
   public static final int HIGH_FRICTION = GameCanvas2.toFixed(38) / 100;
   public static final int HIT_RATIO = GameCanvas2.toFixed(89) / 100;

   /**
    * init keeps position.copy(), not position itself.
    */
   Ball(GameCanvas2 owner, Point3 position) {
      this.init(owner, position, LOW_FRICTION, 98);
   }

   Ball(GameCanvas2 owner, int x, int y, int z) {
      this.init(owner, new Point3(x, y, z), LOW_FRICTION, 98);
   }

   Ball(GameCanvas2 owner, int x, int y, int z, int groundFriction) {
      this.init(owner, new Point3(x, y, z), groundFriction, 98);
   }

   /**
    * The constructors pass 98, which setGravity turns into 9.8 units. slowSprite and fastSprite
    * are the same sprite here, and both must be assigned before setSize, which reads them to set
    * activeSprite and halfWidth.
    */
   void init(GameCanvas2 owner, Point3 position, int groundFriction, int gravity) {
      this.owner = owner;
      this.body = position.copy();
      this.frictionOn = true;
      this.setGravity(gravity);
      this.defaultFriction = FRICTION;
      this.groundFriction = groundFriction;
      this.state = 0;
      this.pendingDx = this.pendingDy = 0;
      owner.initBallSprites();
      this.slowSprite = (ImageSprite)owner.ballSprites[0].getSelf();
      this.slowSprite.setFrameRange(0, this.slowSprite.frameCount - 1);
      this.fastSprite = this.slowSprite;
      this.setSize(1);
      this.halfWidth = this.activeSprite.width >> 1;
      this.showShadow = true;
      this.visible = true;
      this.flag = false;
   }

   /**
    * Carries over position, motion settings, spin, state and visibility. frameDir, target, flag,
    * the sprites and lastTime come fresh from init, so the copy's first advance runs for any time
    * after zero.
    */
   Ball copy() {
      Ball result = new Ball(this.owner, this.body.copy());
      this.body.copyTo(result.body);
      result.groundFriction = this.groundFriction;
      result.frictionOn = this.frictionOn;
      result.pendingDx = this.pendingDx;
      result.pendingDy = this.pendingDy;
      result.gravity = this.gravity;
      result.defaultFriction = this.defaultFriction;
      result.state = this.state;
      result.showShadow = this.showShadow;
      result.visible = this.visible;
      return result;
   }

	/**
	 * Gravity is given in tenths, so 98 gives toFixed(98) / 10, and 9.8 units are taken from velY
	 * on each airborne tick.
	 */
	void setGravity(int value) {
      this.gravity = GameCanvas2.toFixed(value) / 10;
   }

   public void tick() {
      if (this.state != 2) {
         this.applyGravity();
         this.applySpin();
         this.body.step();
         // This must follow step, because step is what carries y below 0. Friction comes after it
         // so that it sees the clamped y of 0 on the landing tick.
         this.handleBounce();
         this.applyGroundFriction();
         this.updateSize();
      }
   }

   /**
    * Ticks at most once per increasing timestamp and ignores an equal or older now. Physics speed
    * therefore follows the call rate, not the elapsed time.
    */
   public void advance(long now) {
      if (now > this.lastTime) {
         this.lastTime = now;
         this.tick();
         this.updateAnimation(now);
      }
   }

   public void updateSize() {
      // Beyond FAR_Z the ball uses the far sprite (size 0); otherwise it uses the near one.
      if(this.body.z > Point3.FAR_Z) {
         this.setSize(0);
      } else {
        this.setSize(1);
      }
   }

   /**
    * frameDir rounds to the nearest 32-unit sector of a 256-unit angle. For example, angle 100
    * gives 116 >> 5 = 3, and angle 250 wraps to 10 and gives 0. In state 1 the frames advance
    * without the speed-based delay.
    */
   void updateAnimation(long now) {
      if (this.state == 1) {
         this.updateSprite();
         this.activeSprite.advanceFrame(now);
      } else if (this.body.isMoving()) {
         // one of eight directions from the horizontal velocity angle
         this.frameDir = (0xff & GameCanvas2.angleOf(this.body.velX, this.body.velZ) + 16) >> 5;
         this.updateSprite();
         // Speed is taken as a percentage of FULL_ARC, capped at 100, and maps to a delay of 900
         // down to 0. Half of FULL_ARC gives 900 - 50 * 9 = 450.
         int targetDelay = 900 - Math.min(100, this.body.speed() * 100 / FULL_ARC) * 9;
         if (this.activeSprite.frameDelay != targetDelay) {
            // Moves about a hundredth of the gap per call, so the frame rate eases toward its
            // target.
            this.activeSprite.frameDelay += GameCanvas2.fromFixed(GameCanvas2.toFixed(targetDelay - this.activeSprite.frameDelay) / 100);
         }

         // Speeds above roughly 78% of FULL_ARC would call for less than 200, so this floor caps
         // the roll rate.
         this.activeSprite.frameDelay = Math.max(this.activeSprite.frameDelay, 200);
         this.activeSprite.advanceFrame(now);
      }

   }

   /**
    * Calls reverse only when step points the wrong way, so repeated calls do not keep flipping it.
    */
   void updateSprite() {
      if (this.frameDir > 0 && this.frameDir <= 4) {
         if (this.activeSprite.step != -1) {
            this.activeSprite.reverse();
         }
      } else if (this.activeSprite.step != 1) {
         this.activeSprite.reverse();
      }

   }

   /**
    * Carries the current frame index into the sprite being switched to, so the roll animation
    * continues without a jump.
    */
   void setSize(int size) {
      if (size == 1) {
         if (this.activeSprite != this.fastSprite) {
            this.fastSprite.frame = this.slowSprite.frame;
         }
      } else if (this.activeSprite != this.slowSprite) {
         this.slowSprite.frame = this.fastSprite.frame;
      }

      this.activeSprite = size == 1 ? this.fastSprite : this.slowSprite;
      this.halfWidth = this.activeSprite.width >> 1;
   }

   void draw(Graphics graphics, MovingPoint camera) {
      if (this.visible) {
         this.screenY = StadiumScene.reverseAngle(this.body.z) - GameCanvas2.fromFixed(camera.y);
         this.screenX = GameCanvas2.fromFixed(this.body.x) - GameCanvas2.fromFixed(camera.x);
         int shadowSize = GameCanvas2.fromFixed(this.body.y);
         // Shadow diameter shrinks by one pixel per 8 pixels of height, with a minimum of 3.
         // halfWidth 6 at height 40 gives 12 - 5 = 7.
         shadowSize = Math.max(3, (this.halfWidth << 1) - (shadowSize >> 3));
         if (this.showShadow) {
            graphics.setColor(0);
            graphics.fillArc(this.screenX - (shadowSize >> 1), this.screenY - shadowSize + (shadowSize >> 2), shadowSize, shadowSize, 0, 360);
         }

         // The shadow stays at ground level while the ball is lifted by its height, so it appears
         // to float above its shadow.
         this.screenY -= GameCanvas2.fromFixed(this.body.y);
         this.activeSprite.drawAtWithArgs(graphics, this.screenX, this.screenY, this.activeSprite.frame, this.frameDir % 4, 33);
      }

   }

   void handleBounce() {
      if (this.body.velY != 0 && this.body.y < 0) {
         // Compares whole units. If vertical speed still exceeds one tick of gravity, the ball
         // bounces and keeps defaultFriction (0.4) of it; otherwise it lands with y and velY set
         // to 0.
         if (Math.abs(GameCanvas2.fromFixed(this.body.velY)) > Math.abs(GameCanvas2.fromFixed(this.gravity))) {
            this.reverse(1, this.defaultFriction);
         } else {
            Point3 landed = this.body;
            this.body.y = 0;
            landed.velY = 0;
         }
      }

      // Every tick ends with y at 0 or above, even when velY was already 0.
      this.body.y = Math.max(this.body.y, 0);
   }

   boolean tryMove(Point3 other, int range) {
      return this.moveBody(other, range, false);
   }

   /**
    * On a hit with clear set, the spin is dropped as well; the result only reports whether
    * GameCanvas2.collide found contact.
    */
   boolean moveBody(Point3 other, int range, boolean clear) {
      boolean hit = false;
      if (GameCanvas2.collide(this.body, other, this.halfWidth, range, clear)) {
         if (clear) {
            this.clearPending();
         }

         hit = true;
      }

      return hit;
   }

   /**
    * Axis 0 is x, 1 is y and 2 is z; any other value only clears spin. Every reversal cancels the
    * pending curve.
    */
   void reverse(int axis, int factor) {
      switch(axis) {
      case 0:
         this.body.velX = GameCanvas2.mulFixed(-this.body.velX, factor);
         break;
      case 1:
         this.body.velY = GameCanvas2.mulFixed(-this.body.velY, factor);
         break;
      case 2:
         this.body.velZ = GameCanvas2.mulFixed(-this.body.velZ, factor);
      }

      this.clearPending();
   }

	void applyGravity() {
      if (this.body.y > 0) {
         this.body.velY -= this.gravity;
      }

   }

	/**
	 * Each spin is scaled by the perpendicular speed relative to FULL_ARC, so it has no effect
	 * when that component is 0.
	 */
	void applySpin() {
      int factor;
      if (this.pendingDx != 0) {
         factor = GameCanvas2.divFixed(this.body.velZ, FULL_ARC);
         this.body.velX += GameCanvas2.mulFixed(this.pendingDx, factor);
      }

      if (this.pendingDy != 0) {
         factor = GameCanvas2.divFixed(this.body.velX, FULL_ARC);
         this.body.velZ += GameCanvas2.mulFixed(this.pendingDy, factor);
      }

   }

	/**
	 * Applies only on the ground and only while frictionOn is set; in the air, horizontal speed is
	 * kept.
	 */
	void applyGroundFriction() {
      if (this.frictionOn && this.body.y == 0) {
         this.body.velX = GameCanvas2.mulFixed(this.body.velX, this.groundFriction);
         this.body.velZ = GameCanvas2.mulFixed(this.body.velZ, this.groundFriction);
         this.body.settle();
      }

   }

	void stop() {
      this.body.stop();
      this.clearPending();
   }

	void clearPending() {
      this.pendingDy = this.pendingDx = 0;
   }

	/**
	 * Only acts when the ball is below height. gravity * 3 * 10 >> 1 is gravity * 15, and the
	 * square root of the rise over that gives the frame count, with velY set to gravity * frames.
	 */
	void aimAt(Point3 goal, int height) {
      if (GameCanvas2.fromFixed(this.body.y) < height) {
         int scaled = GameCanvas2.divFixed(GameCanvas2.toFixed(height) - this.body.y, this.gravity * 3 * 10 >> 1);
         scaled = GameCanvas2.sqrtFixed(scaled);
         int frames = GameCanvas2.fromFixed(scaled);
         int lift = this.gravity * frames;
         this.body.velY = lift;
         // When frames is 0, velY is left at 0 and the horizontal velocity is untouched, which
         // also avoids dividing by zero.
         if (frames <= 0) {
            return;
         }

         int dx = goal.x - this.body.x;
         int dz = goal.z - this.body.z;
         // Covers the distance over 2 * frames steps, with velocity kept at ten times the per-step
         // distance, the same /10 that kick uses.
         this.body.velX = dx * 10 / (frames << 1);
         this.body.velZ = dz * 10 / (frames << 1);
      }

   }

	void kick(Point3 goal, int speed, int curve) {
      this.body.moveTowards(goal, speed);
      int stepZ = this.body.velZ / 10;
      // Steps needed to reach goal.z at velZ / 10 per step, halved to give the midpoint of the
      // flight.
      int halfFrames = (goal.z - this.body.z) / stepZ;
      halfFrames >>= 1;
      int spin = -GameCanvas2.toFixed(curve * 10) / halfFrames;
      int drift = GameCanvas2.mulFixed(spin, GameCanvas2.divFixed(this.body.velZ, FULL_ARC));
      this.pendingDx += spin;
      // The initial sideways push is drift * halfFrames against the spin. applySpin adds drift
      // back each tick while velZ holds, so sideways speed crosses zero near the midpoint and the
      // ball bends out and back.
      this.body.velX += -drift * halfFrames;
   }

   /**
    * The window is inclusive and is one step of horizontal travel, |velX| / 10, wide on each side.
    * With velX 0 the x positions must match exactly, and with no target the result is false.
    */
   boolean isNearTarget() {
      if (this.target != null) {
         int ballX = GameCanvas2.fromFixed(this.body.x);
         int targetX = GameCanvas2.fromFixed(this.target.x);
         int margin = GameCanvas2.fromFixed(Math.abs(this.body.velX) / 10);
         if (ballX >= targetX - margin && ballX <= targetX + margin) {
            return true;
         }
      }

      return false;
   }
}
