/*
 * Checks that a match survives a restart in MicroEmulator's file record store, that starting a new
 * mode over a saved match asks first, and that storeState writes and reads each saved field.
 * saved() snapshots nine match values and restore() writes such a snapshot back in the same order.
 * The synchronized blocks hold the game object's monitor while fields are changed. start points
 * user.home at a new folder before the first start, so test a begins with no CONTINUE on the
 * title.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saved match: CONTINUE after a restart, the erase prompt, and storeState's save and load.
 * The tests run in name order on one game and go on from where the previous one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   @BeforeClass
   public static void start() throws Exception {
      // MicroEmulator's file record store lives in ${user.home}/.microemulator/suite-*/ (a new folder under target/).
      System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "rms").toAbsolutePath().toString());
      // The file record store keeps records across the second Emulator.start in test a.
      Emulator.start("--rms", "file");
   }

   static Object match() {
      return Emulator.call(Emulator.get(Emulator.game(), "gameView"), "getMatch");
   }

   static void awaitState(int state) {
      Emulator.await("state " + state, () -> Emulator.getInt(match(), "state") == state, 20000);
   }

   /** Waits until a VolleyMatch takes keys again, then presses the key. */
   static void send(Object match, int key) {
      Emulator.awaitIdle(match, 20000);
      Emulator.press(key);
   }

   static void toTitle() {
      Emulator.call(Emulator.game(), "setFramePeriod", 20);
      Emulator.toTitle(Emulator.RIGHT_SOFT);
   }

   static Object menuScreen() {
      // The title screen is read from the game's menuScreen field.
      return Emulator.get(Emulator.game(), "menuScreen");
   }

   static List<String> items() {
      return Arrays.asList((String[]) Emulator.get(menuScreen(), "items"));
   }

   /** Turns the title carousel to the item and confirms it. */
   static void choose(String item) {
      Object carousel = Emulator.get(menuScreen(), "menu");
      int target = items().indexOf(item);
      assertTrue(item + " in " + items(), target >= 0);
      // Each poll waits for the carousel to idle, then presses DOWN once unless the target is
      // selected, with 20 s in all.
      Emulator.await("the carousel at " + item, () -> {
         Emulator.awaitIdle(carousel, 20000);
         if (Emulator.getInt(carousel, "selectedOption") == target) {
            return true;
         }
         Emulator.press(Emulator.DOWN);
         return false;
      }, 20000);
      send(carousel, Emulator.FIRE);
   }

   /** FREE MODE from the title, no tutorial. */
   static void toCharacterSelect() {
      choose("FREE MODE");
      Emulator.awaitScreen(11);
      awaitState(14);
      send(match(), Emulator.RIGHT_SOFT);
      awaitState(0);
   }

   /** Then the characters, outfit and court first offered, to the rally. */
   static void startFreeMatch() {
      toCharacterSelect();
      send(match(), Emulator.FIRE);
      send(match(), Emulator.FIRE);
      awaitState(4);
      send(match(), Emulator.FIRE);
      awaitState(9);
      send(match(), Emulator.FIRE);
      awaitState(-1);
   }

   static Object[] saved(Object m) {
      // Nine values in the order restore() takes them. Arrays are cloned so later changes to the
      // match leave the snapshot as it was, and the eight outfits, read one at a time, become a
      // byte array.
      byte[] outfits = new byte[8];
      for (int i = 0; i < 8; i++) {
         outfits[i] = (byte) (int) (Integer) Emulator.call(m, "getOutfit", i);
      }
      return new Object[] {Emulator.get(m, "selection"), Emulator.get(m, "currentPlayer"),
            Emulator.get(m, "opponentIndex"), Emulator.call(m, "getRoundIndex"),
            ((byte[]) Emulator.call(m, "getScores")).clone(), ((byte[]) Emulator.call(m, "getPairResults")).clone(),
            ((byte[]) Emulator.get(m, "lineup")).clone(), outfits, ((byte[]) Emulator.get(m, "courts")).clone()};
   }

   @Test
   public void a_continueAfterRestartRestoresTheMatch() {
      toTitle();
      assertFalse(items().contains("CONTINUE"));
      startFreeMatch();
      Object m = match();
      synchronized (Emulator.game()) { // second set, first won 5-3; outfits and courts not the defaults
         // Scores 5-3 in slots 0 and 1 and 2-1 in slots 2 and 3, with round index 1, make a first
         // set won by side 0, which getSetWins checks after the reload.
         Emulator.call(m, "setRoundIndex", 1);
         byte[] scores = (byte[]) Emulator.call(m, "getScores");
         scores[0] = 5;
         scores[1] = 3;
         scores[2] = 2;
         scores[3] = 1;
         for (int i = 0; i < 8; i++) {
            Emulator.call(m, "setOutfit", i, (byte) (i + 1));
         }
         System.arraycopy(new byte[] {2, 2, 3, 4}, 0, Emulator.get(m, "courts"), 0, 4);
      }
      Emulator.press(Emulator.LEFT_SOFT); // back to title, the match is saved
      Emulator.awaitScreen(3);
      // Taken from the old match after the title key has saved it.
      Object[] expected = saved(m);

      // A restart on the same record store and user.home, so the title must now offer CONTINUE.
      Emulator.start("--rms", "file");
      toTitle();
      choose("CONTINUE");
      Emulator.awaitScreen(11);
      awaitState(-1);
      // The rebuilt match is a different object but must hold every saved value.
      assertArrayEquals(expected, saved(match()));
      assertEquals(1, Emulator.call(match(), "getSetWins", 0));
   }

   @Test
   public void b_newModeOverSavedGameAsksFirst() {
      Emulator.press(Emulator.LEFT_SOFT);
      Emulator.awaitScreen(3);
      choose("FREE MODE");
      Emulator.await("prompt", () -> (Boolean) Emulator.get(menuScreen(), "confirming"), 5000);
      // Lines are joined with spaces and runs of spaces collapsed before comparing.
      assertEquals("THIS WILL ERASE SAVED GAME. ARE YOU SURE?", String.join(" ", items()).replaceAll(" +", " ").trim());
      Emulator.press(Emulator.RIGHT_SOFT); // NO
      assertFalse((Boolean) Emulator.get(menuScreen(), "confirming"));
      assertEquals(3, Emulator.screen());
      assertTrue((Boolean) Emulator.call(Emulator.game(), "hasSavedGame"));
      choose("TOURNAMENT");
      Emulator.await("prompt", () -> (Boolean) Emulator.get(menuScreen(), "confirming"), 5000);
      Emulator.press(Emulator.LEFT_SOFT); // YES
      Emulator.awaitScreen(11);
      assertFalse((Boolean) Emulator.call(Emulator.game(), "hasSavedGame"));
      awaitState(14);
      // Selection 1 is the tournament, chosen after YES erased the save.
      assertEquals(1, Emulator.getInt(match(), "selection"));
   }

   @Test
   public void c_storeStateSavesAndLoadsEachFieldAndIgnoresBadRecords() {
      Object game = Emulator.game();
      Object view = Emulator.get(game, "gameView");
      Object m = match();
      Class<?> rms = Emulator.type("RecordStoreUtil");
      synchronized (game) {
         Object[] before = saved(m);
         byte[] pairs = new byte[12];
         Arrays.fill(pairs, 6, 12, (byte) 2);
         // Every stored value differs from the current one, which the loop below checks, so a load
         // that skipped any field would fail.
         Object[] stored = {0, 2, 3, 2, new byte[] {5, 2, 3, 5, 1, 0}, pairs, new byte[] {7, 6, 5, 4, 3, 2, 1, 0},
               new byte[] {9, 8, 7, 6, 5, 4, 3, 2}, new byte[] {1, 5, 4, 3}};
         restore(m, stored);
         // true writes the match to the store; false, below, reads it back into the match.
         Emulator.call(game, "storeState", true, view);
         restore(m, before);
         for (int i = 0; i < stored.length; i++) {
            // Each value is wrapped in an array so deepEquals compares boxed numbers and byte
            // arrays alike.
            assertFalse("field " + i, Arrays.deepEquals(new Object[] {stored[i]}, new Object[] {before[i]}));
         }
         Emulator.call(game, "storeState", false, view);
         assertArrayEquals(stored, saved(m));
         // Loading also sets the game's own selection, here 0.
         assertEquals(0, Emulator.getInt(game, "selection"));

         // An erased record ({-1}) and a short one are ignored.
         Emulator.call(game, "newGame");
         restore(m, before);
         // After newGame the load leaves the match as restore() set it.
         Emulator.call(game, "storeState", false, view);
         assertArrayEquals(before, saved(m));
         // A 20-byte record written over the save is also ignored.
         Emulator.call(rms, "writeRecord", "save", 2, new byte[20]);
         Emulator.call(game, "storeState", false, view);
         assertArrayEquals(before, saved(m));
      }
   }

   static void restore(Object m, Object[] s) {
      Emulator.set(m, "selection", s[0]);
      Emulator.set(m, "currentPlayer", s[1]);
      Emulator.set(m, "opponentIndex", s[2]);
      Emulator.call(m, "setRoundIndex", s[3]);
      // Six score bytes are copied into the live array; pair results go through the setter as a
      // copy so the snapshot is not shared.
      System.arraycopy(s[4], 0, Emulator.call(m, "getScores"), 0, 6);
      Emulator.call(m, "setPairResults", ((byte[]) s[5]).clone());
      for (int i = 0; i < 8; i++) {
         // Lineup and outfit are set for each index 0 to 7 from the snapshot bytes.
         Emulator.call(m, "setLineup", i, ((byte[]) s[6])[i]);
         Emulator.call(m, "setOutfit", i, ((byte[]) s[7])[i]);
      }
      System.arraycopy(s[8], 0, Emulator.get(m, "courts"), 0, 4);
   }
}
