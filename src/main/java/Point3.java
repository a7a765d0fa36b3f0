// Body in 3-D fixed-point coordinates: x across, y height, z depth; one step moves by a tenth of the velocity.
class Point3 {
   static final int FAR_Z = StadiumScene.encodeAngle(144);
   static final int DECELERATION = GameCanvas2.toFixed(3) / 4;
   int x;
   int y;
   int z;
   int velX;
   int velY;
   int velZ;
   boolean active;

   /**
    * Arguments are whole units, stored after conversion with toFixed.
    */
   Point3(int x, int y, int z) {
      this.x = GameCanvas2.toFixed(x);
      this.y = GameCanvas2.toFixed(y);
      this.z = GameCanvas2.toFixed(z);
   }

   /**
    * Copies position only; velocity stays zero and active stays false, unlike copyTo.
    */
   Point3(Point3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   Point3 copy() {
      return new Point3(this);
   }

   void copyTo(Point3 other) {
      other.x = this.x;
      other.y = this.y;
      other.z = this.z;
      other.velX = this.velX;
      other.velY = this.velY;
      other.velZ = this.velZ;
      other.active = this.active;
   }

   void setVelocity(int vx, int vy, int vz) {
      this.velX = GameCanvas2.toFixed(vx);
      this.velY = GameCanvas2.toFixed(vy);
      this.velZ = GameCanvas2.toFixed(vz);
   }

   void setLift(int vy) {
      this.velY = GameCanvas2.toFixed(vy);
   }

   void moveTowards(Point3 target, int speed) {
      int dx = target.x - this.x;
      int dz = target.z - this.z;
      // When dx is zero, the angle is not computed: the body moves along z at toFixed(speed),
      // signed by dz, or stops when dz is also zero.
      if (dx == 0) {
         this.velX = 0;
         this.velZ = dz > 0 ? GameCanvas2.toFixed(speed) : (dz < 0 ? -GameCanvas2.toFixed(speed) : 0);
      } else {
         int angle = GameCanvas2.angleOf(dx, dz);
         // Speed scales the fixed cosine and sine of the horizontal angle; velY is left unchanged.
         this.velX = speed * GameCanvas2.cosFixed(angle);
         this.velZ = speed * GameCanvas2.sinFixed(angle);
      }
   }

   void moveTowards(int x, int y, int z, int speed) {
      this.moveTowards(new Point3(x, y, z), speed);
   }

   void step() {
      // Integer division truncates toward zero, so a velocity component from -9 to 9 leaves its
      // coordinate unchanged.
      this.x += this.velX / 10;
      this.y += this.velY / 10;
      this.z += this.velZ / 10;
   }

   void stop() {
      this.velX = this.velY = this.velZ = 0;
   }

   boolean isMoving() {
      return this.velX != 0 || this.velY != 0 || this.velZ != 0;
   }

   void damp() {
      // Halving truncates toward zero, so repeated calls end at exactly zero.
      this.velX /= 2;
      this.velY /= 2;
      this.velZ /= 2;
   }

   void settle() {
      // Only the horizontal components snap to zero below one unit; velY is kept.
      if (Math.abs(this.velX) < GameCanvas2.toFixed(1)) {
         this.velX = 0;
      }
      if (Math.abs(this.velZ) < GameCanvas2.toFixed(1)) {
         this.velZ = 0;
      }
   }

   void decelerate(int factor) {
      // velY is not scaled; settle then clears any horizontal component left below one unit.
      this.velX = GameCanvas2.mulFixed(this.velX, factor);
      this.velZ = GameCanvas2.mulFixed(this.velZ, factor);
      this.settle();
   }

   int speed() {
      // Components are converted back to whole units before squaring, so fractions and height are
      // ignored.
      int fx = GameCanvas2.fromFixed(this.velX);
      int fz = GameCanvas2.fromFixed(this.velZ);
      return GameCanvas2.sqrtFixed(fx * fx + fz * fz);
   }

   int distanceTo(Point3 other) {
      // Horizontal distance only: differences of 3 and 4 units give sqrtFixed(25).
      int dx = GameCanvas2.fromFixed(this.x - other.x);
      int dz = GameCanvas2.fromFixed(this.z - other.z);
      return GameCanvas2.sqrtFixed(dx * dx + dz * dz);
   }
}
