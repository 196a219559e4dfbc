import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on the frame's Graphics and keeps the images by id. An image loads on first use from the
 * resource "/id.png", or is a blank transparent 16x16 when there is none. Tinted and recoloured
 * copies are derived: a clear keeps them unless it runs while inactive.
 */
public final class Graphics2 {
   // The game's mirror codes: bit 0 flips left-right, bit 1 flips top-bottom.
   private static final int[] TRANSFORMS = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   public Image[] images;
   private boolean[] derived;
   private Graphics graphics;
   private boolean active = true;

   public Graphics2(int slots) {
      this.images = new Image[slots];
      this.derived = new boolean[slots];
   }

   public final void setGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public final void translate(int x, int y) {
      this.graphics.translate(x, y);
   }

   public final void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void resetClip() {
      this.graphics.setClip(0, 0, 176, 208);
   }

   public final void setColor(int rgb) {
      this.graphics.setColor(rgb);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
      this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
   }

   public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public final void drawImage(int id, int x, int y) {
      this.graphics.drawImage(this.reserve(id), x, y, Graphics.TOP | Graphics.LEFT);
   }

   // Shows the part of the image that falls in the rectangle, the image's top-left at
   // (x + offX, y + offY). The clip stays set until resetClip.
   public final void drawRegion(int id, int x, int y, int width, int height, int offX, int offY) {
      this.graphics.setClip(x, y, width, height);
      this.graphics.drawImage(this.reserve(id), x + offX, y + offY, Graphics.TOP | Graphics.LEFT);
   }

   // As above with the image mirrored; a mirrored strip shows the same slice, mirrored.
   public final void drawRegion(int id, int x, int y, int width, int height, int offX, int offY, int transform) {
      Image image = this.reserve(id);
      this.graphics.setClip(x, y, width, height);
      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform],
            (transform & 1) != 0 ? x + width - image.getWidth() - offX : x + offX,
            (transform & 2) != 0 ? y + height - image.getHeight() - offY : y + offY, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawImageFlipped(int id, int x, int y, int transform) {
      Image image = this.reserve(id);
      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform], x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final int getWidth(int id) {
      return this.reserve(id).getWidth();
   }

   public final int getHeight(int id) {
      return this.reserve(id).getHeight();
   }

   // Loads the image on first use.
   public final Image reserve(int id) {
      if (this.images[id] == null) {
         this.images[id] = load(id);
         this.derived[id] = false;
      }

      return this.images[id];
   }

   private static Image load(int id) {
      try {
         return Image.createImage("/" + id + ".png");
      } catch (Throwable missing) {
         return Image.createRGBImage(new int[256], 16, 16, true);
      }
   }

   // Frees the images that load again from a resource; while inactive, the derived ones too.
   public final void clearCache() {
      for(int id = 0; id < this.images.length; ++id) {
         if (!this.active || !this.derived[id]) {
            this.images[id] = null;
            this.derived[id] = false;
         }
      }

   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   // dst becomes src's own pixels moved amount percent toward the colour, alpha kept. The source is
   // read afresh, so tints of an image already tinted in place do not compound.
   public final void tint(int src, int dst, int amount, int red, int green, int blue) {
      Image image = load(src);
      int[] pixels = pixelsOf(image);

      for(int index = 0; index < pixels.length; ++index) {
         int pixel = pixels[index];
         int r = pixel >> 16 & 255;
         int g = pixel >> 8 & 255;
         int b = pixel & 255;
         pixels[index] = pixel & 0xFF000000 | r + (red - r) * amount / 100 << 16 | g + (green - g) * amount / 100 << 8 | b + (blue - b) * amount / 100;
      }

      this.store(dst, image, pixels);
   }

   // dst becomes src's own pixels with each colour from[i] replaced by to[i].
   public final void loadImage(int src, int dst, int[] from, int[] to) {
      Image image = load(src);
      int[] pixels = pixelsOf(image);

      for(int index = 0; index < pixels.length; ++index) {
         for(int colour = 0; colour < from.length; ++colour) {
            if ((pixels[index] & 0xFFFFFF) == from[colour]) {
               pixels[index] = pixels[index] & 0xFF000000 | to[colour];
               break;
            }
         }
      }

      this.store(dst, image, pixels);
   }

   private static int[] pixelsOf(Image image) {
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   private void store(int dst, Image image, int[] pixels) {
      this.images[dst] = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
      this.derived[dst] = true;
   }
}
