/*
 * Describes one frame cut from a shared sprite-sheet image and draws it. readFields fills the
 * geometry from a ten-entry array, loadImages gives a batch of frames one newly created image, and
 * draw copies the frame's region with drawRegion.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends BaseObject {
   public short frameIndex;
   public short offsetY;
   short srcX;
   public short width;
   public byte flipBits;
   Image image;
   public short offsetX;
   short srcY;
   public short advanceWidth;
   public short height;
   public short frameCount;
   public short bonusWord;
   private static int seedValue = 55524;

   public void draw(Graphics graphics, int x, int y, int transform) {
      // Bit 2 (Sprite.TRANS_MIRROR) reflects the offset around x: offsetX 3 and width 10 at x 100
      // start at 103 normally and at 87 mirrored. Bit 1 does the same vertically, and anchor 20
      // makes drawX, drawY the top-left corner.
      int drawX = x + ((transform & 2) == 0 ? this.offsetX : -(this.offsetX + this.width));
      int drawY = y + ((transform & 1) == 0 ? this.offsetY : -(this.offsetY + this.height));
      short w = this.width;
      short h = this.height;
      short sx = this.srcX;
      short sy = this.srcY;
      if (w > 0 && h > 0) {
         graphics.drawRegion(this.image, sx, sy, w, h, transform, drawX, drawY, 20);
      }

   }

   static void loadImages(SpriteFrame[] frames, int resourceId, byte[] data, DataInputStream stream) {
      Image image = Assets.createImage(resourceId, data);

      for(int i = 0; i < frames.length; ++i) {
         frames[i].image = image;
      }

   }

   void readFields(short[] fields) {
      this.offsetX = fields[0];
      this.offsetY = fields[1];
      this.srcX = fields[2];
      this.srcY = fields[3];
      this.width = fields[4];
      this.height = fields[5];
      this.frameIndex = fields[6];
      this.frameCount = fields[7];
      // fields[8] packs advanceWidth in its low 15 bits and flipBits in the top bit. Masking with
      // 0xFFFF undoes sign extension, so the shift yields only 0 or 1.
      this.advanceWidth = (short)(fields[8] & 32767);
      this.bonusWord = fields[9];
      this.flipBits = (byte)((fields[8] & 0xFFFF) >>> 15);
   }

   SpriteFrame() {
   }
}
