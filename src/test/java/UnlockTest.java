/*
 * Checks that points survive an emulator restart in the file-backed record store and gate which
 * characters, outfits and courts can be picked. It also checks which unlock flags and next state
 * awardPoints sets, and that computer teams are drawn only among characters needing no points. All
 * tests share one emulator and run in name order, and a_ restarts it.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Points kept in the record store and what they unlock; the rules of awardPoints and the draw. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockTest {
   @BeforeClass
   public static void start() throws Exception {
      // Points user.home at a fresh temporary directory under target before the emulator starts
      // with file storage, so saved records go to a new directory on each run.
      System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "rms").toAbsolutePath().toString());
      Emulator.start("--rms", "file");
   }

   /**
    * Sends one key, waits up to 20 s for the match to go idle, then reads the array field by
    * reflection through Number, so byte and short arrays both work.
    */
   static void step(Object m, int key, String field, int index, int expected) {
      SaveTest.send(m, key);
      Emulator.awaitIdle(m, 20000);
      assertEquals(field + "[" + index + "]", expected, ((Number) java.lang.reflect.Array.get(Emulator.get(m, field), index)).intValue());
   }

   @Test
   public void a_pointsKeptAfterRestartUnlock() {
      SaveTest.toTitle();
      // With 9 points, winning the match awards 1 point, which reaches the 10 that character 1
      // needs.
      Emulator.call(Emulator.game(), "setPoints", 9);
      SaveTest.startFreeMatch();
      Object m = SaveTest.match();
      // The round and the score bytes are set while holding the game's monitor, so code that
      // synchronizes on the game sees both changes together.
      synchronized (Emulator.game()) { // first set won, second at 5-0: the next point wins the match
         Emulator.call(m, "setRoundIndex", 1);
         System.arraycopy(new byte[] {5, 0, 5, 0}, 0, Emulator.call(m, "getScores"), 0, 4);
      }
      // Presses FIRE on each poll until state leaves -1, for up to 60 s.
      Emulator.await("the match's end", () -> { // serve and play until the ball lands
         Emulator.press(Emulator.FIRE);
         return Emulator.getInt(m, "state") != -1;
      }, 60000);
      // State 10 is the one awardPoints picks when something new is unlocked, as b_ checks.
      SaveTest.awaitState(10);
      assertTrue((Boolean) Emulator.get(m, "showNewCharacters"));
      Class<?> rms = Emulator.type("RecordStoreUtil");
      byte[] record = (byte[]) Emulator.call(rms, "readRecord", "save", 1);
      // The first four bytes of record 1 in "save" hold the point total.
      assertEquals(10, Emulator.call(rms, "bytesToInt", record[0], record[1], record[2], record[3]));
      Emulator.awaitScreen(3);

      // The restart keeps the same user.home, so the points saved above are read back.
      Emulator.start("--rms", "file");
      SaveTest.toTitle();
      assertEquals(10, Emulator.call(Emulator.game(), "getPoints"));
      SaveTest.toCharacterSelect();
      select(SaveTest.match());
   }

   /**
    * With 10 points, UP stops at character 3 because character 4 needs 20. Outfits stop at 3
    * because 3×3=9 fits but 12 does not. Courts stop at 2 because 5×2=10 fits but 15 does not.
    */
   static void select(Object m) {
      step(m, Emulator.UP, "lineup", 0, 1); // character 1 needs 10 points
      step(m, Emulator.UP, "lineup", 0, 2);
      step(m, Emulator.UP, "lineup", 0, 3);
      step(m, Emulator.UP, "lineup", 0, 3); // character 4 needs 20: not taken
      step(m, Emulator.FIRE, "lineup", 0, 3);
      assertEquals(0, Emulator.getInt(m, "subSelection")); // and refused
      step(m, Emulator.DOWN, "lineup", 0, 3);
      step(m, Emulator.FIRE, "lineup", 0, 3);
      // This FIRE confirms the partner, and the match then moves to state 4, the outfit step.
      SaveTest.send(m, Emulator.FIRE);
      SaveTest.awaitState(4);
      step(m, Emulator.UP, "outfits", 0, 1);
      step(m, Emulator.UP, "outfits", 0, 2);
      step(m, Emulator.UP, "outfits", 0, 3); // outfit k at 3k points
      step(m, Emulator.UP, "outfits", 0, 3);
      step(m, Emulator.DOWN, "outfits", 0, 3);
      SaveTest.send(m, Emulator.FIRE);
      SaveTest.awaitState(9);
      step(m, Emulator.UP, "courts", 0, 1);
      step(m, Emulator.UP, "courts", 0, 2); // court k at 5k points
      step(m, Emulator.UP, "courts", 0, 2);
   }

   /**
    * Builds a new GameView on the current game and returns its match, so the tests can drive it by
    * direct calls instead of keys.
    */
   static Object freshMatch() throws Exception {
      Object game = Emulator.game();
      synchronized (game) {
         Object view = Emulator.type("GameView").getConstructor(game.getClass()).newInstance(game);
         return Emulator.call(view, "getMatch");
      }
   }

   @Test
   public void b_awardPointsFlagsWhatIsNew() throws Exception {
      Object m = freshMatch();
      Object game = Emulator.game();
      // before, award, then NEW CHARACTERS, NEW COURTS, NEW BIKINIS (unlockScores[1] 10, [4] 20)
      int[][] cases = {{9, 1, 1, 1, 0}, {10, 1, 0, 0, 0}, {19, 2, 1, 1, 1}, {8, 1, 0, 0, 1}, {0, 30, 1, 1, 1},
            {29, 1, 0, 1, 1}, {30, 3, 0, 0, 0}, {34, 1, 0, 0, 0}};
      // Each row holds the points before, the award, and the expected flags. For example, 19+2
      // gives 21, which passes 20 for character 4 and court 4 and 21 for outfit 7, so all three
      // flags are set.
      for (int[] c : cases) {
         String name = c[0] + "+" + c[1];
         Emulator.call(game, "setPoints", c[0]);
         Emulator.call(m, "awardPoints", c[1]);
         assertEquals(name, c[0] + c[1], Emulator.call(game, "getPoints"));
         assertEquals(name, c[2] == 1, Emulator.get(m, "showNewCharacters"));
         assertEquals(name, c[3] == 1, Emulator.get(m, "showNewCourts"));
         assertEquals(name, c[4] == 1, Emulator.get(m, "showNewBikinis"));
         // The next state is 10 if any flag is set, otherwise 7.
         assertEquals(name, c[2] + c[3] + c[4] > 0 ? 10 : 7, Emulator.getInt(m, "pendingState"));
      }
      Emulator.call(game, "markChanged", false);
   }

   @Test
   public void c_opponentsDrawnAmongUnlockedNeverThePlayers() throws Exception {
      Object m = freshMatch();
      Emulator.call(Emulator.game(), "setPoints", 0);
      int[] unlock = (int[]) Emulator.get(Emulator.type("ButtonUtil"), "unlockScores");
      byte[] lineup = (byte[]) Emulator.get(m, "lineup");
      short[] wheel = (short[]) Emulator.get(m, "selectorValues");
      Set<Integer> drawn = new HashSet<>();
      for (int i = 0; i < 400; i++) {
         // The player's own pick cycles through characters 0, 2, 3 and 5.
         int first = new int[] {0, 2, 3, 5}[i % 4];
         Emulator.set(m, "state", 0);
         Emulator.set(m, "subSelection", 0);
         wheel[0] = (short) first;
         lineup[0] = (byte) first;
         Emulator.set(m, "inputCode", 5);
         Emulator.call(m, "updateEntities"); // the first pick: a partner is offered
         Emulator.call(m, "updateEntities"); // the partner: the other teams are drawn
         assertEquals(4, Emulator.getInt(m, "pendingState"));
         // Slot 0 is the player and slot 1 the partner. Slots 2 and 3 must differ from both, and
         // neighbouring slots must differ.
         assertNotEquals(lineup[0], lineup[1]);
         for (int slot = 1; slot < 8; slot++) {
            assertEquals("slot " + slot, 0, unlock[lineup[slot]]);
            drawn.add((int) lineup[slot]);
            if (slot >= 2) {
               assertNotEquals("slot " + slot, lineup[slot - 1], lineup[slot]);
            }
         }
         for (int slot = 2; slot < 4; slot++) {
            assertNotEquals(lineup[0], lineup[slot]);
            assertNotEquals(lineup[1], lineup[slot]);
         }
      }
      // Across 400 draws, exactly four distinct characters filled slots 1 to 7.
      assertEquals(4, drawn.size());
   }
}
