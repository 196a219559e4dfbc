import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Plays one music track at a time, the resource "/id.wav", and keeps the sound and vibration
 * settings. All state is static; a device without sound plays nothing and nothing fails.
 */
public final class SoundManager {
   private static int slots;
   private static Display display;
   private static javax.microedition.media.Player player;
   private static boolean soundEnabled = true;
   private static boolean vibrationEnabled = true;

   public SoundManager(int slots, Display display) {
      SoundManager.slots = slots;
      SoundManager.display = display;
   }

   // Ids outside the slots and any play while the sound is off do nothing.
   public static synchronized void play(int id, boolean loop) {
      if (id >= 0 && id < slots && soundEnabled) {
         stop();

         try {
            InputStream stream = SoundManager.class.getResourceAsStream("/" + id + ".wav");
            if (stream != null) {
               player = Manager.createPlayer(stream, "audio/x-wav");
               player.setLoopCount(loop ? -1 : 1);
               player.start();
            }
         } catch (Throwable failed) {
            player = null;
         }
      }
   }

   public static synchronized void stop() {
      if (player != null) {
         try {
            player.close();
         } catch (Throwable ignored) {
         }

         player = null;
      }

   }

   public static void update() {
   }

   public static void setEnabled(boolean enabled) {
      soundEnabled = enabled;
      if (!enabled) {
         stop();
      }

   }

   public static boolean isSoundEnabled() {
      return soundEnabled;
   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   // Vibrates whatever the setting: SETTINGS calls it as the label turns to VIBRATION ON, before
   // the setting is applied.
   public static void vibrate() {
      try {
         display.vibrate(100);
      } catch (Throwable ignored) {
      }

   }

   // The ball hits the net or a block, the human player touches it, or it lands: a short vibration
   // when vibration is on.
   public static void playHit() {
      if (vibrationEnabled) {
         vibrate();
      }

   }
}
