/*
 * Shows a line of text in one of two ways. In field mode each character has its own sprite, laid
 * out left to right from cursor relative to the camera. A glyph from titleFont appears once its
 * sprite reaches maxFrame, and the banner ends when the last sprite is hidden. Otherwise the text
 * goes to the owner's banner drawing, and the banner ends when the owner reports it gone. The
 * constructor does not set cursor, so it must be assigned before field-mode draw or update.
 */
import javax.microedition.lcdui.Graphics;

class TextBanner {
   char[] chars;
   Sprite[] sprites;
   GameCanvas2 owner;
   Point3 cursor;
   int totalWidth;
   boolean done;
   boolean active;
   final StadiumScene parent;

   TextBanner(final StadiumScene parent, GameCanvas2 owner, String text, Sprite[] sprites) {
      this.parent = parent;
      this.owner = owner;
      this.chars = text.toCharArray();
      this.active = true;
      if (owner.gameScreen.isFieldMode()) {
         this.sprites = sprites;
         // Assumes every sprite is as wide as the first.
         this.totalWidth = this.sprites[0].width * this.sprites.length;
      } else {
         owner.showBannerAt(327);
      }

   }

   void draw(Graphics graphics) {
      if (this.active) {
         if (this.owner.gameScreen.isFieldMode()) {
            int drawX = GameCanvas2.fromFixed(this.cursor.x) - GameCanvas2.fromFixed(this.owner.gameScreen.camera.x);
            int drawY = GameCanvas2.fromFixed(this.cursor.y) - GameCanvas2.fromFixed(this.owner.gameScreen.camera.y);
            int count = this.sprites.length;
            int step = this.sprites[0].width;
            // The loop runs over the sprites but reads chars[i], so the text needs at least as
            // many characters. Spaces draw nothing but still advance drawX.
            for (int i = 0; i < count; ++i) {
               if (this.chars[i] != ' ') {
                  this.sprites[i].drawAt(graphics, drawX, drawY, 33);
                  if (this.sprites[i].visible && this.sprites[i].frame > this.sprites[i].maxFrame - 1) {
                     this.owner.titleFont.drawChar(graphics, this.chars[i], drawX, drawY - 8, 33);
                  }
               }

               drawX += step;
            }

         } else {
            this.owner.drawBanner(graphics, new String(this.chars));
         }
      }
   }

   void update(long now) {
      if (this.active) {
         if (this.owner.gameScreen.isFieldMode()) {
            this.cursor.step();
            int count = this.sprites.length;
            if (!this.done || this.sprites[count - 1].frame <= this.sprites[count - 1].maxFrame - 1) {
               for (int i = 0; i < count; ++i) {
                  this.sprites[i].advanceFrame(now);
                  // A sprite that first reaches maxFrame is paused with its lastTime pushed 2000
                  // past now. On other updates, any sprite whose playMode is 0 is hidden.
                  if (!this.sprites[i].paused && this.sprites[i].frame == this.sprites[i].maxFrame) {
                     this.sprites[i].lastTime = now + 2000L;
                     this.sprites[i].paused = true;
                  } else if (this.sprites[i].playMode == 0) {
                     this.sprites[i].visible = false;
                  }
               }
            }

            if (!this.sprites[count - 1].visible) {
               this.active = false;
            }
         } else {
            if (this.owner.isBannerGone()) {
               this.active = false;
            }

            // Still runs on the update that deactivates the banner.
            this.owner.updateBanner(now, 5);
         }
      }

   }
}
