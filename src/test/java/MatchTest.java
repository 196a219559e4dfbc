/*
 * Drives one free-mode match in the emulator through six tests that JUnit runs in name order on
 * the same game, so each starts from the screen and match state the previous one left. The helpers
 * read the game's live objects by reflection through Emulator. key and awaitState pace input to
 * the match's timer and state number, and playPoint plays whole rallies for the scoring checks.
 * Test a must run first, because every later test expects a match already on screen 11.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A free-mode match played with the keys, one job a method, each going on from where the previous
 * one left the game: the selection screens, the pause list, back to the title, the phone
 * interruption, and a point and a set played through.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
   /**
    * Looked up through the game on each call and not cached, so every helper follows the gameView
    * and match the game holds at that moment.
    */
   private static Object view() {
      return Emulator.get(Emulator.game(), "gameView");
   }

   private static Object match() {
      return Emulator.call(view(), "getMatch");
   }

   private static int state() {
      return Emulator.getInt(match(), "state");
   }

   /**
    * Cloned because the match returns its live array: playPoint compares a copy taken before the
    * rally with a fresh one, while b_pointAndSet writes into the uncloned array on purpose.
    */
   private static byte[] scores() {
      return ((byte[]) Emulator.call(match(), "getScores")).clone();
   }

   /** Presses a key once the match screen takes keys (no timer, no transition, idle long enough). */
   private static void key(int key) {
      Emulator.awaitIdle(match(), 20000);
      Emulator.press(key);
      // Done when the match's timer has stopped or a transition has begun, so the next call to key
      // cannot press before this key is handled.
      Emulator.await("the key to be acted on", () -> !(Boolean) Emulator.get(match(), "timerActive")
            || (Boolean) Emulator.get(match(), "inTransition"), 20000);
   }

   private static void awaitState(int state) {
      Emulator.await("match state " + state, () -> state() == state, 30000);
   }

   @Test
   public void a_freeModeThroughTheSelectionScreensToAMatch() {
      Emulator.call(Emulator.game(), "setFramePeriod", 20);
      Emulator.toTitle(Emulator.RIGHT_SOFT);
      Emulator.press(Emulator.FIRE); // FREE MODE, the first item
      Emulator.awaitScreen(11);
      awaitState(14);
      key(Emulator.RIGHT_SOFT); // NO to the tutorial
      awaitState(0);
      // Kept as the live array: the asserts below read the picks the match writes into it.
      byte[] lineup = (byte[]) Emulator.get(match(), "lineup");
      key(Emulator.UP); // BELLA, locked at 0 points
      key(Emulator.FIRE);
      assertEquals("a locked character is refused", 0, Emulator.getInt(match(), "subSelection"));
      assertFalse((Boolean) Emulator.get(match(), "inTransition"));
      key(Emulator.UP); // CARLA
      key(Emulator.FIRE);
      assertEquals(2, lineup[0]);
      assertEquals("the first pick taken, the partner is chosen next", 1, Emulator.getInt(match(), "subSelection"));
      // Read live as well; UP is pressed until slot 1 shows 2, CARLA's index already in lineup[0],
      // to offer the first pick again as partner.
      short[] wheel = (short[]) Emulator.get(match(), "selectorValues");
      while (wheel[1] != 2) {
         key(Emulator.UP);
      }
      key(Emulator.FIRE);
      assertFalse("the first pick again is refused as partner", (Boolean) Emulator.get(match(), "inTransition"));
      assertEquals(0, state());
      assertEquals(1, Emulator.getInt(match(), "subSelection"));
      key(Emulator.UP); // DORA, next to CARLA and unlocked
      key(Emulator.FIRE);
      awaitState(4);
      assertEquals(3, lineup[1]);
      key(Emulator.FIRE); // the first outfit
      awaitState(9);
      key(Emulator.FIRE); // the first court
      awaitState(1);
      awaitState(-1);
      assertEquals(11, Emulator.screen());
      assertEquals("waiting for the serve", 0, Emulator.call(view(), "getMode"));
   }

   /**
    * Plays one rally as a user would: # to our server, fire held to toss and hit the serve, then
    * the rally runs, until the point is counted and the next serve (or the set's end) comes.
    */
   private static void playPoint() {
      Object view = view();
      Object ball = Emulator.call(view, "getBall");
      byte[] before = scores();
      long end = System.currentTimeMillis() + 60000;
      while (java.util.Arrays.equals(before, scores())) {
         assertTrue("a point within a minute", System.currentTimeMillis() < end);
         Object server = Emulator.get(ball, "player");
         // Only a serve held by a player on goal side 0, our side, is played by keys; other
         // rallies run on their own, one frame per pass.
         if ((Integer) Emulator.call(view, "getMode") == 0 && server != null
               && (Integer) Emulator.call(server, "getGoalSide") == 0) {
            if (server != Emulator.get(view, "activeTank")) {
               Emulator.press(Emulator.POUND);
            }
            Emulator.await("the server ready", () -> (Boolean) Emulator.call(server, "isReady")
                  && Emulator.getInt(server, "curX") == Emulator.getInt(server, "targetX")
                  && Emulator.getInt(server, "curY") == Emulator.getInt(server, "targetY"), 20000);
            // Fire is pressed and released through the display by hand, so it stays held from the
            // toss until the mode passes 1, the test's sign that the serve is away.
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(Emulator.FIRE);
            Emulator.await("the serve", () -> (Integer) Emulator.call(view, "getMode") > 1, 20000);
            display.keyReleased(Emulator.FIRE);
         }
         Emulator.frames(1);
      }
      // Waiting for the mode to leave 3 puts the next call at the next serve or the set's end.
      Emulator.await("the next serve", () -> (Integer) Emulator.call(view, "getMode") != 3, 20000);
   }

   @Test
   public void b_pointAndSet() {
      Object view = view();
      Object ball = Emulator.call(view, "getBall");
      playPoint();
      byte[] score = scores();
      assertEquals("one point", 1, score[0] + score[1]);
      if ((Boolean) Emulator.call(ball, "hasBouncedOnBoard")) {
         // A bounce below x 5000 counts as side 0: a ball landing at 3000 gives landed 0, so
         // score[1] must be 1.
         int landed = Emulator.getInt(ball, "bounceX") < 5000 ? 0 : 1;
         assertEquals("the point goes to the side the ball did not land on", 1, score[1 - landed]);
      }
      char[][] digits = (char[][]) Emulator.get(match(), "scoreDigits");
      assertEquals(score[0], digits[0][1] - '0');
      assertEquals(score[1], digits[1][1] - '0');
      // The uncloned array: writing 4-3 into it sets the live score, so one point won by side 0
      // can end the set at 5-3, while one lost makes it 4-4.
      byte[] set = (byte[]) Emulator.call(match(), "getScores");
      set[0] = 4;
      set[1] = 3;
      do {
         playPoint();
      } while ((Integer) Emulator.call(match(), "getSetWinner") == -1);
      score = scores();
      int winner = score[0] > score[1] ? 0 : 1;
      assertTrue("won at 5 with a lead of 2", score[winner] >= 5 && score[winner] - score[1 - winner] == 2);
      awaitState(3);
      assertEquals("the set counted", 1, Emulator.call(match(), "getSetWins", winner));
      awaitState(-1);
   }

   @Test
   public void c_pauseListAndResumeGame() {
      leaveAndResume(Emulator.RIGHT_SOFT, 6);
   }

   @Test
   public void d_backToTitleKeepsTheMatch() {
      leaveAndResume(Emulator.LEFT_SOFT, 3);
   }

   /** Leaves the match by a soft key for a list whose first item, RESUME GAME, continues the same match. */
   private static void leaveAndResume(int key, int screen) {
      Object view = view();
      byte[] score = scores();
      Emulator.press(key);
      Emulator.awaitScreen(screen);
      Object list = ((Object[]) Emulator.get(Emulator.game(), "levels"))[screen];
      assertEquals("RESUME GAME", ((String[]) Emulator.get(list, "items"))[0]);
      Emulator.press(Emulator.FIRE);
      Emulator.awaitScreen(11);
      // The same GameView object and unchanged scores show the match was kept, not rebuilt.
      assertSame(view, view());
      assertArrayEquals(score, scores());
      assertEquals(-1, state());
   }

   @Test
   public void e_phoneInterruptionOpensThePauseList() {
      // Called directly, as the platform does when the screen is hidden; the game must be on the
      // pause list at once, since nothing is awaited before the assert.
      Emulator.call(Emulator.game(), "hideNotify");
      assertEquals(6, Emulator.screen());
      Emulator.call(Emulator.game(), "showNotify");
      Emulator.press(Emulator.FIRE);
      Emulator.awaitScreen(11);
      assertEquals(-1, state());
   }

   @Test
   public void f_targetLabelSitsOnTheDrawnSprite() {
      Object view = view();
      Object tank = ((Object[]) Emulator.get(view, "tanks"))[0];
      Class<?> type = Emulator.type("GameView");
      // Holding the game object's monitor keeps any game code synchronized on it from running
      // between setting the tank and reading the drawn result.
      synchronized (Emulator.game()) {
         Emulator.set(tank, "mode", 3); // frames {7, 8}: tick 0 draws sprite 7
         Emulator.set(tank, "tick", 0);
         Emulator.set(tank, "pendingTarget", 0);
         Emulator.call(view, "drawScene", Emulator.get(Emulator.game(), "renderer"));
         int[] at = new int[2];
         Emulator.call(type, "project", at, Emulator.call(tank, "getCurX"), Emulator.call(tank, "getCurY"),
               Emulator.call(tank, "getHeight"));
         byte[] order = (byte[]) Emulator.get(view, "drawOrder");
         // The tank's label index is 2 if drawOrder puts tank 0 in slot 2, otherwise 3.
         int drawn = order[2] == 0 ? 2 : 3;
         int anchor = ((short[]) Emulator.get(type, "anchorY"))[7];
         assertEquals("the label above sprite 7's anchor", at[1] - anchor - Emulator.getInt(type, "markerHeight"),
               ((int[]) Emulator.get(view, "labelY"))[drawn]);
         // Set back to -1 so no target label stays on the match.
         Emulator.set(tank, "pendingTarget", -1);
      }
   }
}
