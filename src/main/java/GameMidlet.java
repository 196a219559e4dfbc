/*
 * Starts the game once: the first startApp builds a ButtonUtil for this MIDlet and starts it, and
 * later calls do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private static boolean started = false;

   public final void startApp() {
      if (!started) {
         new ButtonUtil(this, (byte)0, (short)256, (short)10).start();
         started = true;
      }

   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
   }
}
