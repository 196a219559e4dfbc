import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode, through the emulator's own
 * MIDlet class loader (which rewrites the classes as it does for a suite), sends it keys and reads
 * the game's state by reflection, since its classes live in that loader.
 */
final class Emulator {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final int KEY_3 = 51, POUND = 35;

   private static Object game;

   private Emulator() {
   }

   /** The running game's screen (a ButtonUtil); the first call starts the MIDlet. */
   static synchronized Object game() {
      if (game == null) {
         start();
      }
      return game;
   }

   /**
    * Starts the MIDlet in a new MIDlet class loader (so with fresh statics), with MicroEmulator's
    * extra arguments, such as "--rms", "file" for a record store that outlives the start.
    */
   static synchronized Object start(String... options) {
      System.setProperty("java.awt.headless", "true");
      Object previous = game;
      String[] args = java.util.Arrays.copyOf(options, options.length + 1);
      args[options.length] = "GameMidlet";
      Headless.main(args);
      await("the game's canvas", () -> display() != null && display().getCurrent() != null
            && display().getCurrent() != previous, 20000);
      game = display().getCurrent();
      return game;
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Presses and releases a key as the device does, then lets two frames pass. */
   static void press(int key) {
      game();
      display().keyPressed(key);
      display().keyReleased(key);
      frames(2);
   }

   static void frames(int count) {
      try {
         Thread.sleep(80L * count);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   static void await(String what, BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static int screen() {
      return (Integer) call(game(), "getScreenState");
   }

   static void awaitScreen(int screen) {
      await("screen " + screen, () -> screen() == screen, 20000);
   }

   /** Waits until a match or title carousel takes keys: no timer, no transition, 13 idle ticks. */
   static void awaitIdle(Object level, long millis) {
      await("keys taken", () -> !(Boolean) get(level, "timerActive") && !(Boolean) get(level, "inTransition")
            && getInt(level, "idleTicks") >= 13, millis);
   }

   /** Answers ENABLE SOUND? (LEFT_SOFT yes, RIGHT_SOFT no), then passes PRESS ANY KEY to the title. */
   static void toTitle(int soundAnswer) {
      awaitScreen(0);
      press(soundAnswer);
      awaitScreen(2);
      press(FIRE);
      awaitScreen(3);
   }

   /** The game's class of this name, as the MIDlet class loader holds it. */
   static Class<?> type(String name) {
      try {
         return Class.forName(name, true, game().getClass().getClassLoader());
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   /** Calls the method of this name and argument count on a game object (or a Class, for statics). */
   static Object call(Object target, String name, Object... args) {
      Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         for (Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
               try {
                  method.setAccessible(true);
                  synchronized (game()) {
                     return method.invoke(target instanceof Class ? null : target, args);
                  }
               } catch (ReflectiveOperationException e) {
                  throw new AssertionError(e);
               }
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   private static Field field(Object target, String name) {
      Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
         try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new AssertionError("no field " + name);
   }

   /** Reads a field of a game object (or a static field, given a Class). */
   static Object get(Object target, String name) {
      try {
         return field(target, name).get(target instanceof Class ? null : target);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         synchronized (game()) {
            field(target, name).set(target instanceof Class ? null : target, value);
         }
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static int getInt(Object target, String name) {
      return ((Number) get(target, name)).intValue();
   }
}
