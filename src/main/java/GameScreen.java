/*
 * Runs the game as a full-screen Canvas driven by its own thread: start launches run, and each
 * loop pass repaints, waits for the paint, services sound and sleeps out the rest of the frame.
 * paint first runs the level updates and then draws the current level through the Graphics2
 * wrapper, translated into a centred 176x208 area with its borders filled. Key events, updates and
 * painting are synchronized on the screen and routed to the listener at levels[currentLevel].
 * hideNotify pauses the loop and calls onHide at once, while onShow waits for the loop thread.
 * finish ends the loop and signals the MIDlet destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable {
   protected byte currentLevel;
   /**
    * One listener per screen state; currentLevel picks the one that gets keys, updates, paint and
    * hide or show calls.
    */
   protected InputListener[] levels;
   private Graphics2 renderer;
   private static Random random;
   private int framePeriod = 100;
   private MIDlet midlet;
   protected boolean finished;
   protected boolean paused;
   protected boolean needsResume;
   private boolean fullScreen = true;
   /**
    * Updates to run per paint; run multiplies the frame time by this plus one.
    */
   private int extraUpdates;
   protected static final Font font;
   private int offsetX;
   private int offsetY;
   private int borderColor;
   // Settings: quality 0 LOW, 1 MIDDLE, 2 HIGH; difficulty 0 HARD, 1 NORMAL, 2 EASY.
   public static int quality = 2;
   public static int difficulty = 1;
   // Advances and characters of the menu font strip (image 2).
   public static byte[] fontAdvances;
   public static char[] fontGlyphs;
   // Record 1 holds the points, record 2 the saved match ({-1} when there is none).
   protected static final String storeName = "save";

   public GameScreen(MIDlet midlet, short rendererSize, short soundSize) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.renderer = new Graphics2(rendererSize);
      new SoundManager(soundSize, Display.getDisplay(midlet));
   }

   public final void start() {
      (new Thread(this)).start();
      Display.getDisplay(this.midlet).setCurrent(this);
   }

   private synchronized void pauseLevel() {
      this.levels[this.currentLevel].onHide();
   }

   private synchronized void resumeLevel() {
      this.levels[this.currentLevel].onShow();
   }

   protected final synchronized void paint(Graphics graphics) {
      // Each paint runs extraUpdates + 1 updates, and run stretches the frame time by the same
      // factor: framePeriod 100 with one extra update paints every 200 ms.
      for(int index = 0; index <= this.extraUpdates; ++index) {
         this.updateLevel();
      }

      graphics.setFont(font);
      this.renderer.setGraphics(graphics);
      this.renderer.translate(this.offsetX, this.offsetY);
      this.levels[this.currentLevel].paint(this.renderer);
      // Fill the borders around the centered 176x208 play area.
      if (this.offsetY > 0 || this.offsetX > 0) {
         this.renderer.translate(-this.offsetX, -this.offsetY);
         this.renderer.setClip(0, 0, this.getWidth(), this.getHeight());
         this.renderer.setColor(this.borderColor);
      }

      if (this.offsetY > 0) {
         this.renderer.fillRect(0, 0, this.getWidth(), this.offsetY);
         // The bottom strip is one row taller than offsetY so an odd leftover height is still
         // covered; the right strip likewise takes the odd column.
         this.renderer.fillRect(0, 208 + this.offsetY, this.getWidth(), this.offsetY + 1);
      }

      if (this.offsetX > 0) {
         this.renderer.fillRect(0, this.offsetY, this.offsetX, 208);
         this.renderer.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
      }

   }

   protected final synchronized void keyReleased(int keyCode) {
      this.levels[this.currentLevel].keyReleased(keyCode);
   }

   protected final synchronized void keyPressed(int keyCode) {
      this.levels[this.currentLevel].keyPressed(keyCode);
   }

   private synchronized void updateLevel() {
      this.levels[this.currentLevel].update();
   }

   public final void setFramePeriod(int framePeriod) {
      this.framePeriod = framePeriod;
   }

   public final void run() {
      while(!this.finished) {
         // Sleeps out the rest of the frame: period 100 and a 30 ms pass sleep 70 ms, while a
         // longer pass goes straight on.
         int frameTime = this.framePeriod * (this.extraUpdates + 1);
         long startTime = System.currentTimeMillis();
         if (!this.paused) {
            // onShow runs here on the loop thread, after showNotify flagged it and before the next
            // repaint.
            if (this.needsResume) {
               this.resumeLevel();
               this.needsResume = false;
            }

            this.repaint();
            // serviceRepaints blocks until the pending paint is done, so this frame's updates and
            // drawing finish before sound is serviced and the time is measured.
            this.serviceRepaints();
            SoundManager.update();
         }

         long elapsed;
         if ((elapsed = System.currentTimeMillis() - startTime) < (long)frameTime) {
            try {
               Thread.sleep((long)frameTime - elapsed);
            } catch (Exception ignored) {
            }
         }
      }

      // Reached only after finish sets the flag.
      this.midlet.notifyDestroyed();
   }

   public final Graphics2 getRenderer() {
      return this.renderer;
   }

   public final int getScreenState() {
      return this.currentLevel;
   }

   // Returns a random value from 0 to max - 1.
   public static int randomUpTo(int max) {
      if (random == null) {
         random = new Random(System.currentTimeMillis());
      }

      int value;
      // Draws from 0 to max and retries on 0, then subtracts one: max 3 draws 1, 2 or 3 and
      // returns 0, 1 or 2.
      while((value = Math.abs(random.nextInt()) % (max + 1)) == 0) {
      }

      return value - 1;
   }

   public static boolean hasSavedGame() {
      // readRecord returns the one-byte array {-1} on any failure, so only a record of two or more
      // bytes counts as a saved game.
      return RecordStoreUtil.readRecord(storeName, 2).length > 1;
   }

   // Labels the left and right soft keys at the bottom corners of the play area; null draws none.
   public static void drawSoftKeys(Graphics2 renderer, BitmapFont textFont, String left, String right) {
      int y = 206 - textFont.getLineHeight();
      if (left != null) {
         textFont.draw(renderer, 2, y, left);
      }

      if (right != null) {
         textFont.drawAligned(renderer, 174, y, right, (byte)2);
      }

   }

   public final void finish() {
      this.finished = true;
   }

   protected final void hideNotify() {
      this.paused = true;
      this.pauseLevel();
   }

   protected final void showNotify() {
      // Returning from a pause only flags the resume for the loop thread; any other show
      // recomputes the centring offsets.
      if (this.paused) {
         this.paused = false;
         this.needsResume = true;
      } else {
         this.layout(this.fullScreen, this.borderColor);
      }

   }

   private void layout(boolean fullScreen, int borderColor) {
      this.fullScreen = fullScreen;
      if (this.fullScreen) {
         // Subtraction binds before the shift, so a 240x320 screen gives offsets 32 and 56.
         this.offsetX = this.getWidth() - 176 >> 1;
         this.offsetY = this.getHeight() - 208 >> 1;
         this.borderColor = borderColor;
      } else {
         this.offsetX = 0;
         this.offsetY = 0;
      }
   }

   public final String readAppProperty(String key) {
      try {
         // Any exception from the lookup gives null, the same as a missing key.
         return this.midlet.getAppProperty(key);
      } catch (Exception exception) {
         return null;
      }
   }

   static {
      // Proportional face, plain style, small size, set on the Graphics before every paint.
      font = Font.getFont(64, 0, 8);
   }
}
