/*
 * Checks the match rules by building a fresh GameView in the running game and driving its match
 * and ball objects by reflection, through Emulator's call, get and set. Rules are read from the
 * results: a round's scores are written straight into the match's score array and the set winner
 * is asked for, standings are reached by starting transition 5 and ticking it out, and the ball is
 * placed, launched and stepped one update at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a match rests on: set and match winners, the pair table, and the ball's flight. */
public class MatchRulesTest {
   /** A GameView of the running game, made as the title screen makes its own. */
   private static Object newView() throws ReflectiveOperationException {
      Class<?> host = Emulator.type("ButtonUtil");
      // The constructor is looked up with ButtonUtil as the MIDlet class loader holds it, since a
      // ButtonUtil loaded by the test's own loader would be a different class and match no
      // constructor.
      return Emulator.type("GameView").getConstructor(host).newInstance(Emulator.game());
   }

   private static int setWinner(Object match, int round, int first, int second) {
      // Scores hold two bytes per round, side 0 at round * 2 and side 1 next to it: round 1 with 5
      // and 7 writes scores[2] = 5 and scores[3] = 7. This only reaches the match because
      // getScores returns the match's own array.
      Emulator.call(match, "setRoundIndex", round);
      byte[] scores = (byte[]) Emulator.call(match, "getScores");
      scores[round * 2] = (byte) first;
      scores[round * 2 + 1] = (byte) second;
      return (Integer) Emulator.call(match, "getSetWinner");
   }

   @Test
   public void setsMatchesAndThePairTable() throws ReflectiveOperationException {
      Object match = Emulator.call(newView(), "getMatch");
      // Asserted: 5-3 and 7-5 win for side 0, 5-4 has no two-point lead and 4-2 stays under 5, so
      // both give -1.
      assertEquals(0, setWinner(match, 0, 5, 3));
      assertEquals(-1, setWinner(match, 0, 5, 4));
      assertEquals(0, setWinner(match, 0, 7, 5));
      assertEquals(-1, setWinner(match, 0, 4, 2));
      assertEquals("the round's own scores, side 1", 1, setWinner(match, 1, 5, 7));

      byte[] scores = (byte[]) Emulator.call(match, "getScores");
      // Three rounds: 5-3 for side 0, 4-6 for side 1, and 0-0 unplayed. countSets(1) counts only
      // the first.
      System.arraycopy(new byte[] {5, 3, 4, 6, 0, 0}, 0, scores, 0, 6);
      Emulator.call(match, "countSets", 1);
      assertEquals(1, Emulator.call(match, "getSetWins", 0));
      assertEquals(0, Emulator.call(match, "getSetWins", 1));
      Emulator.call(match, "countSets", 3);
      assertEquals("an unplayed 0-0 set counts for nobody", 1, Emulator.call(match, "getSetWins", 0));
      assertEquals(1, Emulator.call(match, "getSetWins", 1));
      // Making round 2 a 5-1 gives side 0 its second set.
      scores[4] = 5;
      scores[5] = 1;
      Emulator.call(match, "countSets", 3);
      Emulator.set(match, "currentPlayer", 2);
      assertEquals("two sets win the match for side 0", 0, Emulator.call(match, "matchWinner"));

      // as the tournament records team 0 against team 2 (2 sets to 1) and team 3 against team 1
      Emulator.call(match, "setPairScore", 0, 2, 0, 2);
      Emulator.call(match, "setPairScore", 0, 2, 1, 1);
      // Given as (3,1), the values land swapped: team 3's 2 goes to byte 9 and team 1's 0 to byte
      // 8.
      Emulator.call(match, "setPairScore", 3, 1, 0, 2);
      Emulator.call(match, "setPairScore", 3, 1, 1, 0);
      byte[] pairs = (byte[]) Emulator.call(match, "getPairResults");
      assertEquals(2, pairs[2]);
      assertEquals(1, pairs[3]);
      assertEquals("the pair (1,3) keeps team 1 first", 0, pairs[8]);
      assertEquals(2, pairs[9]);
      assertEquals((byte) 1, Emulator.call(match, "getPairScore", 2, 0, 0));
      assertEquals(1, Emulator.call(match, "countWins", 0));
      assertEquals(0, Emulator.call(match, "countWins", 2));
      assertEquals(1, Emulator.call(match, "countWins", 3));
   }

   /** After the last opponent the standings decide: a tie with team 0 replays it, a team ahead wins. */
   @Test
   public void standingsExtendTheRoundOnATie() throws ReflectiveOperationException {
      Object match = Emulator.call(newView(), "getMatch");
      Emulator.set(match, "selection", 1);
      // team 0 beat 1 and 3, team 2 beat 0 and 1, team 1 beat 3: teams 0 and 2 tie on two wins
      int[][] results = {{0, 1, 2, 0}, {0, 2, 0, 2}, {0, 3, 2, 1}, {1, 2, 0, 2}, {1, 3, 2, 0}};
      for (int[] r : results) {
         Emulator.call(match, "setPairScore", r[0], r[1], 0, r[2]);
         Emulator.call(match, "setPairScore", r[0], r[1], 1, r[3]);
      }
      // A tie with team 0 gives next state 6, sets extendRound and makes the tied team the
      // opponent. Ending the replayed round, against team 2, gives 8 with no further extension.
      assertEquals(6, enterStandings(match, 3));
      assertTrue((Boolean) Emulator.get(match, "extendRound"));
      assertEquals("the tied team is the next opponent", 2, Emulator.getInt(match, "currentPlayer"));
      assertEquals(8, enterStandings(match, 2));
      assertFalse((Boolean) Emulator.get(match, "extendRound"));

      // Team 2 beats 3 two sets to none, so it leads alone and ends the round as winner.
      Emulator.call(match, "setPairScore", 2, 3, 0, 2); // team 2 now has three wins
      Emulator.call(match, "setPairScore", 2, 3, 1, 0);
      assertEquals(8, enterStandings(match, 3));
      assertEquals("the team ahead wins", 2, Emulator.getInt(match, "winnerIndex"));
   }

   private static int enterStandings(Object match, int lastOpponent) {
      Emulator.set(match, "currentPlayer", lastOpponent);
      // Transition 5 is asserted to finish within three ticks.
      Emulator.call(match, "startTransition", 5, -1);
      for (int tick = 0; tick < 3 && (Boolean) Emulator.get(match, "inTransition"); tick++) {
         Emulator.call(match, "tick");
      }
      assertFalse((Boolean) Emulator.get(match, "inTransition"));
      return Emulator.getInt(match, "nextStateAfterRound");
   }

   @Test
   public void ballFlightBounceAndNet() throws ReflectiveOperationException {
      Object ball = Emulator.call(newView(), "getBall");
      // Tables are built for a gravity of -200 before any launch.
      Emulator.call(ball, "initTables", -200); // the gravity a match uses
      Emulator.set(ball, "trackHits", true);
      Emulator.call(ball, "setPosX", 1000);
      Emulator.call(ball, "setPosY", 2500);
      Emulator.call(ball, "setHeight", 1500);
      Emulator.set(ball, "landX", 3000);
      Emulator.set(ball, "landY", 1500);
      Emulator.call(ball, "launch", 18, 1);
      int peak = 0;
      int steps = 0;
      int last = 1500;
      boolean falling = false;
      // The height may only rise and then fall until the bounce, which must come within 99
      // updates.
      while (!(Boolean) Emulator.get(ball, "bounced")) {
         Emulator.call(ball, "update");
         int height = (Integer) Emulator.call(ball, "getHeight");
         assertFalse("it rises, then only falls", falling && height > last);
         falling |= height < last;
         peak = Math.max(peak, height);
         last = height;
         assertTrue(++steps < 100);
      }
      assertTrue("it rose under gravity: " + peak, peak > 5000);
      assertEquals(0, (int) (Integer) Emulator.call(ball, "getHeight"));
      assertEquals("lands near the landing point", 3000, Emulator.getInt(ball, "bounceX"), 500);
      assertEquals(1500, Emulator.getInt(ball, "bounceY"), 500);
      assertTrue((Boolean) Emulator.call(ball, "hasBouncedOnBoard"));
      assertFalse((Boolean) Emulator.call(ball, "isOutside"));
      int rebound = (Integer) Emulator.call(ball, "getVerticalSpeed");
      assertTrue("it bounces up, slower: " + rebound, rebound > 0 && rebound < 2000);

      // Asserted: landX 10000 is out at the far line, and landY 5000 is out at the side line even
      // with landX 9999.
      Emulator.set(ball, "landX", 10000);
      assertTrue("beyond the far line is out", (Boolean) Emulator.call(ball, "isOutside"));
      Emulator.set(ball, "landX", 9999);
      Emulator.set(ball, "landY", 5000);
      assertTrue("beyond the side line is out", (Boolean) Emulator.call(ball, "isOutside"));

      // a low ball meets the net and comes back, a high one crosses
      Emulator.set(ball, "bounced", false);
      Emulator.call(ball, "setSide", 0);
      // From x 4800 with velX 400 the next x would be 5200. At height 3000 the net stops it: x
      // stays 4800, velX turns to -300 and the side stays 0. At 9000 it moves to 5200 and the side
      // becomes 1.
      Emulator.call(ball, "setPosX", 4800);
      Emulator.call(ball, "setHeight", 3000);
      Emulator.set(ball, "velX", 400);
      Emulator.set(ball, "verticalSpeed", 0);
      Emulator.call(ball, "update");
      assertEquals(4800, (int) (Integer) Emulator.call(ball, "getPosX"));
      assertEquals(-300, Emulator.getInt(ball, "velX"));
      assertEquals(0, (int) (Integer) Emulator.call(ball, "getSide"));
      Emulator.call(ball, "setHeight", 9000);
      Emulator.set(ball, "velX", 400);
      Emulator.call(ball, "update");
      assertEquals(5200, (int) (Integer) Emulator.call(ball, "getPosX"));
      assertEquals(1, (int) (Integer) Emulator.call(ball, "getSide"));
   }
}
