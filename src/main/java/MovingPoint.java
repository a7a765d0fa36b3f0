// Point in fixed-point coordinates that can slide, ease or move on a timer toward a target.
class MovingPoint implements GameSounds {
   /**
    * Destination in fixed point, shared by all three motion modes; each mode snaps x and y to it
    * when it finishes.
    */
   int targetX;
   int targetY;
   int velocityX;
   int velocityY;
   boolean moving;
   int stepX;
   int easeFactor;
   /**
    * Set by startTimed, then reused by update as the time of the previous update.
    */
   long startTimeMs;
   long endTimeMs;
   int stepY;
   int y;
   int remainingFrames;
   int x;

	/**
	 * Position and target start equal, so no motion happens until a mode is started.
	 */
	MovingPoint(int startX, int startY) {
      this.x = this.targetX = GameCanvas2.toFixed(startX);
      this.y = this.targetY = GameCanvas2.toFixed(startY);
   }

	/**
	 * Copies only the position, truncated to whole units; target and motion settings start fresh.
	 */
	MovingPoint copy() {
      return new MovingPoint(GameCanvas2.fromFixed(this.x), GameCanvas2.fromFixed(this.y));
   }

	void moveTo(MovingPoint other, int frames) {
      this.slideTo(GameCanvas2.fromFixed(other.x), GameCanvas2.fromFixed(other.y), frames);
   }

	/**
	 * frames 0 jumps straight to the destination.
	 */
	void slideTo(int destX, int destY, int frames) {
      this.targetX = GameCanvas2.toFixed(destX);
      this.targetY = GameCanvas2.toFixed(destY);
      this.remainingFrames = frames;
      this.moving = true;
      if (frames == 0) {
         this.x = this.targetX;
         this.y = this.targetY;
         this.moving = false;
      }

   }

	void easeTo(int destX, int destY, int factor) {
      this.targetX = GameCanvas2.toFixed(destX);
      this.targetY = GameCanvas2.toFixed(destY);
      this.easeFactor = factor;
      this.moving = true;
      if (this.easeFactor == 0) {
         this.x = this.targetX;
         this.y = this.targetY;
         this.moving = false;
      }

   }

	/**
	 * Moves 1/easeFactor of the remaining gap per call; a gap of 100 with factor 4 moves 25. Once
	 * both steps round to 0, the point snaps to the target and stops.
	 */
	void easeStep() {
      if (this.easeFactor > 0) {
         int dx = (this.targetX - this.x) / this.easeFactor;
         int dy = (this.targetY - this.y) / this.easeFactor;
         if (dx == 0 && dy == 0) {
            this.x = this.targetX;
            this.y = this.targetY;
            this.easeFactor = 0;
            this.moving = false;
         } else {
            this.x += dx;
            this.y += dy;
         }

         // Within one unit on both axes the factor halves, so the last stretch closes faster.
         if (Math.abs(GameCanvas2.fromFixed(this.targetX) - GameCanvas2.fromFixed(this.x)) <= 1 && Math.abs(GameCanvas2.fromFixed(this.targetY) - GameCanvas2.fromFixed(this.y)) <= 1) {
            this.easeFactor >>= 1;
         }
      } else {
         this.moving = false;
      }

   }

	/**
	 * Divides the gap by the frames left, so the steps are even. With 3 frames and a gap of 30,
	 * the point moves 15 and 15, and the third call only clears moving.
	 */
	void stepLinear() {
      if (this.remainingFrames > 0) {
         --this.remainingFrames;
         if (this.remainingFrames > 0) {
            this.x += (this.targetX - this.x) / this.remainingFrames;
            this.y += (this.targetY - this.y) / this.remainingFrames;
         } else {
            this.x = this.targetX;
            this.y = this.targetY;
            this.moving = false;
         }
      } else {
         this.moving = false;
      }

   }

	/**
	 * The per-time-unit step is truncated, so the point can fall short before the end time; update
	 * then snaps it to the target.
	 */
	void startTimed(int destX, int destY, long duration, long now) {
      this.targetX = GameCanvas2.toFixed(destX);
      this.targetY = GameCanvas2.toFixed(destY);
      if (duration > 0L) {
         this.stepX = (int)((long)(this.targetX - this.x) / duration);
         this.stepY = (int)((long)(this.targetY - this.y) / duration);
         this.moving = true;
      } else {
         this.x = this.targetX;
         this.y = this.targetY;
         this.moving = false;
      }

      this.startTimeMs = now;
      this.endTimeMs = now + duration;
   }

   /**
    * Moves by step times the time since the previous call, then records now as that time; at or
    * after endTimeMs it snaps to the target.
    */
   void update(long now) {
      int elapsed = (int)(now - this.startTimeMs);
      if(now < this.endTimeMs) {
         this.x += this.stepX * elapsed;
         this.y += this.stepY * elapsed;
      } else {
         this.x = this.targetX;
         this.y = this.targetY;
         this.moving = false;
      }
      this.startTimeMs = now;
   }

   void setVelocity(int vx, int vy) {
      this.velocityX = GameCanvas2.toFixed(vx);
      this.velocityY = GameCanvas2.toFixed(vy);
   }

	/**
	 * Adds a tenth of the velocity per call, so setVelocity(10, 0) moves one unit per call.
	 */
	void applyVelocity() {
      this.x += this.velocityX / 10;
      this.y += this.velocityY / 10;
   }
}
