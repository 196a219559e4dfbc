import static org.junit.Assert.*;

import org.junit.Test;

/** TOURNAMENT from the title: standings, the dialog, a match, the final result and the ending. */
public class TournamentTest {
   private Object match;

   private int state() {
      return Emulator.getInt(match, "state");
   }

   private void awaitState(int state, long millis) {
      Emulator.await("match state " + state, () -> state() == state, millis);
   }

   /** Presses a key once the match screen takes keys. */
   private void press(int key) {
      Emulator.awaitIdle(match, 10000);
      Emulator.press(key);
   }

   /** Lets the game finish the match from 5-0, 4-0: each point lost is taken back. */
   private void winMatch() {
      byte[] scores = (byte[]) Emulator.call(match, "getScores");
      scores[0] = 5;
      scores[2] = 4;
      Emulator.call(match, "setRoundIndex", 1);
      Object view = Emulator.get(match, "gameView");
      Emulator.await("the match end", () -> {
         Emulator.set(view, "activeTank", null);
         scores[3] = 0;
         return state() != -1;
      }, 120000);
   }

   @Test
   public void tournamentToTheEnding() {
      Object game = Emulator.game();
      Emulator.call(game, "setFramePeriod", 20);
      Emulator.toTitle(Emulator.LEFT_SOFT);
      Emulator.frames(2);
      match = Emulator.get(Emulator.get(game, "menuScreen"), "menu"); // the title carousel
      for (int i = 0; i < 5 && Emulator.getInt(match, "selectedOption") != 1; i++) {
         press(Emulator.DOWN);
         Emulator.frames(6);
      }
      assertEquals("TOURNAMENT", 1, Emulator.getInt(match, "selectedOption"));
      press(Emulator.FIRE);
      Emulator.awaitScreen(11);
      match = Emulator.call(Emulator.get(game, "gameView"), "getMatch");
      assertEquals(1, Emulator.getInt(match, "selection"));
      awaitState(14, 5000);
      press(Emulator.RIGHT_SOFT); // NO tutorial
      awaitState(0, 5000);
      press(Emulator.FIRE);
      press(Emulator.FIRE);
      awaitState(4, 5000);
      press(Emulator.FIRE);
      awaitState(5, 5000);
      Emulator.await("the first opponent", () -> Emulator.getInt(match, "currentPlayer") == 1, 2000);
      press(Emulator.FIRE);
      awaitState(16, 10000); // the dialog before the first match
      press(Emulator.FIRE);
      awaitState(-1, 10000);
      winMatch();
      awaitState(2, 20000); // the match result fills the pair table
      byte[] pairs = (byte[]) Emulator.call(match, "getPairResults");
      Emulator.await("the pair table", () -> pairs[0] == 2, 2000);
      assertEquals(0, pairs[1]);
      assertTrue("teams 2 and 3 played", pairs[10] + pairs[11] > 0);
      // team 0 has already beaten team 2: the next opponent is team 3
      pairs[2] = 2;
      Emulator.set(match, "currentPlayer", 2);
      awaitState(5, 10000);
      Emulator.await("the last opponent", () -> Emulator.getInt(match, "currentPlayer") == 3, 2000);
      press(Emulator.FIRE);
      awaitState(-1, 20000);
      winMatch();
      awaitState(5, 30000);
      assertEquals(0, Emulator.getInt(match, "winnerIndex"));
      press(Emulator.FIRE);
      awaitState(8, 10000); // the tournament result
      awaitState(17, 30000); // the victory dialog
      press(Emulator.FIRE);
      awaitState(12, 10000); // the ending credits
      Class<?> sound = Emulator.type("SoundManager");
      Emulator.await("muted credits", () -> Emulator.call(sound, "isSoundEnabled").equals(false), 2000);
      press(Emulator.FIRE); // speeds the scroll up
      Emulator.await("the end of the credits",
            () -> Emulator.getInt(match, "textScroll") <= Emulator.getInt(match, "scrollLimit"), 60000);
      press(Emulator.FIRE);
      Emulator.awaitScreen(3);
      assertEquals(true, Emulator.call(sound, "isSoundEnabled"));
   }
}
