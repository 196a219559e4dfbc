/*
 * Checks the menus of one running game by reading its screens by reflection: the title carousel,
 * settings, instructions, about and exit, then a fresh start answering NO. menuScreen and items
 * read whatever screen is current. carousel waits until the wheel is at rest before any read, turn
 * presses one arrow and waits for the selection to change, and open turns down to an item and
 * selects it. Sound state is read from SoundManager's static fields, and later tests rely on the
 * settings earlier ones left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs on one game, in name order: each test starts and ends on the title but the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /** Started from the class path, MicroEmulator reads the app properties from the suite's manifest as a jad. */
   @BeforeClass
   public static void startGame() {
      Emulator.start("--propertiesjad", "target/classes/META-INF/MANIFEST.MF");
      Emulator.call(Emulator.game(), "setFramePeriod", 20);
   }

   /**
    * The game's levels array is indexed by screen number; this returns the object for the screen
    * shown now.
    */
   private static Object menuScreen() {
      return ((Object[]) Emulator.get(Emulator.game(), "levels"))[Emulator.screen()];
   }

   private static String[] items() {
      return (String[]) Emulator.get(menuScreen(), "items");
   }

   private static Object carousel() {
      Object menu = Emulator.get(menuScreen(), "menu");
      // Reads are made only at rest, when wheelRadius given 88 returns 88 and the menu's timer is
      // off, within 5000 ms.
      Emulator.await("the carousel at rest", () -> (Integer) Emulator.call(menu, "wheelRadius", 88) == 88
            && !(Boolean) Emulator.get(menu, "timerActive"), 5000);
      return menu;
   }

   /** Turns the carousel with one arrow key and returns the option it lands on. */
   private static int turn(int key) {
      Object menu = carousel();
      int before = Emulator.getInt(menu, "selectedOption");
      Emulator.press(key);
      Emulator.await("the carousel to turn", () -> Emulator.getInt(menu, "selectedOption") != before, 3000);
      // Read again after carousel() so the value returned is where the wheel stopped.
      return Emulator.getInt(carousel(), "selectedOption");
   }

   /** Turns the carousel down to the item and selects it. */
   private static void open(String item, int screen) {
      assertEquals(3, Emulator.screen());
      // The item must be on the list, because indexOf gives -1 otherwise and no option would stop
      // the loop.
      int index = Arrays.asList(items()).indexOf(item);
      while (Emulator.getInt(carousel(), "selectedOption") != index) {
         turn(Emulator.DOWN);
      }
      // LEFT_SOFT selects on the title, and the caller's screen number is awaited.
      Emulator.press(Emulator.LEFT_SOFT);
      Emulator.awaitScreen(screen);
   }

   private static boolean sound() {
      return (Boolean) Emulator.call(Emulator.type("SoundManager"), "isSoundEnabled");
   }

   @Test
   public void a_yesLeadsThroughSplashToTitle() {
      Emulator.awaitScreen(0);
      Emulator.frames(5);
      // Sound is forced off first so the next assert proves YES turned it on.
      Emulator.set(Emulator.type("SoundManager"), "soundEnabled", false);
      Emulator.press(Emulator.LEFT_SOFT);
      assertTrue("YES turns the sound on", sound());
      assertTrue("the splash", Emulator.screen() == 1 || Emulator.screen() == 2);
      Emulator.awaitScreen(2);
      // KEY_3 on screen 2 goes straight to the title, which is checked without waiting.
      Emulator.press(Emulator.KEY_3);
      assertEquals(3, Emulator.screen());
      assertEquals(Arrays.asList("FREE MODE", "TOURNAMENT", "SETTINGS", "INSTRUCTIONS", "ABOUT"),
            Arrays.asList(items()));
   }

   @Test
   public void b_settingsAreAppliedAndShownAgain() {
      open("SETTINGS", 4);
      assertArrayEquals(new String[] {"SOUND ON", "VIBRATION ON", "QUALITY HIGH", "DIFFICULTY NORMAL"}, items());
      // FIRE toggles an item and DOWN moves on, so each setting changes once: HIGH quality becomes
      // LOW, stored as 0, and NORMAL difficulty becomes EASY, stored as 2.
      for (int item = 0; item < 4; item++) {
         Emulator.press(Emulator.FIRE);
         Emulator.press(Emulator.DOWN);
      }
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(3, Emulator.screen());
      Class<?> screen = Emulator.type("GameScreen");
      assertEquals(0, Emulator.getInt(screen, "quality"));
      assertEquals(2, Emulator.getInt(screen, "difficulty"));
      assertFalse(sound());
      assertFalse((Boolean) Emulator.call(Emulator.type("SoundManager"), "isVibrationEnabled"));
      // Reopened, the list shows text built from the stored settings.
      open("SETTINGS", 4);
      assertArrayEquals(new String[] {"SOUND OFF", "VIBRATION OFF", "QUALITY LOW", "DIFFICULTY EASY"}, items());
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(3, Emulator.screen());
   }

   /**
    * Headless, MicroEmulator has no audio line, so no player is made: the music is only checked
    * where the machine has one.
    */
   private static boolean audio() {
      try {
         // Any exception or Error while making or closing a player counts as no audio line.
         Manager.createPlayer(MenuTest.class.getResourceAsStream("/0.wav"), "audio/x-wav").close();
         return true;
      } catch (Exception | Error e) {
         return false;
      }
   }

   @Test
   public void c_soundSettingIsFollowed() {
      Class<?> manager = Emulator.type("SoundManager");
      // Starts from the state test b left, with sound off.
      assertFalse(sound());
      assertNull("nothing plays while the sound is off", Emulator.get(manager, "player"));
      open("SETTINGS", 4);
      // The settings list opens on its first item, SOUND, so FIRE toggles the sound.
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.RIGHT_SOFT);
      assertTrue(sound());
      Object player = Emulator.get(manager, "player");
      if (audio()) {
         assertNotNull("SOUND ON starts the title track", player);
      }
      open("SETTINGS", 4);
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.RIGHT_SOFT);
      assertFalse(sound());
      assertNull("SOUND OFF stops the music", Emulator.get(manager, "player"));
   }

   @Test
   public void d_instructionsShowTheKeypadPage() {
      open("INSTRUCTIONS", 8);
      assertTrue(items()[0].startsWith("Choose between"));
      Emulator.press(Emulator.RIGHT);
      assertEquals("2/ Up = move up ", items()[0]);
      assertEquals(1, Emulator.getInt(menuScreen(), "subPage"));
      Emulator.press(Emulator.LEFT);
      assertTrue(items()[0].startsWith("Choose between"));
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(3, Emulator.screen());
   }

   @Test
   public void e_aboutShowsTheSuiteVersion() {
      open("ABOUT", 9);
      // Lines are joined with no separator; the version is checked after leaving, on the text
      // already read.
      String text = String.join("", items());
      assertTrue(text, text.startsWith("Example Studio Hawaiian Beach Volley "));
      Emulator.press(Emulator.RIGHT_SOFT);
      assertEquals(3, Emulator.screen());
      assertTrue(text, text.contains(" V.1.0 "));
   }

   @Test
   public void f_carouselTurnsAndExitEndsTheMidlet() {
      int count = items().length;
      // From option 0, DOWN gives 1, UP gives 0, and UP again wraps to the last option, 4 with the
      // five title items.
      assertEquals(1, turn(Emulator.DOWN));
      assertEquals(0, turn(Emulator.UP));
      assertEquals(count - 1, turn(Emulator.UP));
      Object game = Emulator.game();
      Emulator.press(Emulator.RIGHT_SOFT);
      // finished is set by the exit key at once; the MIDlet's destruction is then awaited.
      assertTrue((Boolean) Emulator.get(game, "finished"));
      Emulator.await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext() == null
            || MIDletBridge.getMIDletContext().isLauncher(), 5000);
   }

   @Test
   public void g_noTurnsTheSoundOff() {
      // A fresh start without the manifest properties; RIGHT_SOFT on screen 0 answers NO and goes
      // to screen 1.
      Emulator.start();
      Emulator.awaitScreen(0);
      Emulator.frames(5);
      Emulator.press(Emulator.RIGHT_SOFT);
      assertFalse("NO turns the sound off", sound());
      assertEquals(1, Emulator.screen());
   }
}
