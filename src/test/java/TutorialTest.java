import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** FREE MODE's tutorial: the question, the seven steps with NEXT and BACK, and each demo. */
public class TutorialTest {
   private Object match;
   private Object view;

   private int subState() {
      return Emulator.getInt(match, "subState");
   }

   private void next(int step) {
      Emulator.press(Emulator.LEFT_SOFT);
      Emulator.await("step " + step, () -> subState() == step, 5000);
   }

   private Object tank() {
      return ((Object[]) Emulator.get(view, "tanks"))[0];
   }

   private Object ball() {
      return Emulator.call(view, "getBall");
   }

   private int ballSide() {
      return (Integer) Emulator.call(ball(), "getSide");
   }

   private int tankPhase() {
      return Emulator.getInt(tank(), "phase");
   }

   /** Waits for the demo to restart (touched turns false), then for the player's touch in that cycle. */
   private void touchInCycle(String what, BooleanSupplier touched) {
      Emulator.await("the restart before " + what, () -> !touched.getAsBoolean(), 5000);
      Emulator.await(what, touched, 5000);
   }

   @Test
   public void tutorialSteps() {
      Object game = Emulator.game();
      Class<?> sound = Emulator.type("SoundManager");
      Emulator.call(game, "setFramePeriod", 20);
      Emulator.toTitle(Emulator.LEFT_SOFT);
      Emulator.frames(5);
      Emulator.press(Emulator.FIRE); // FREE MODE
      Emulator.awaitScreen(11);
      view = Emulator.get(game, "gameView");
      match = Emulator.call(view, "getMatch");
      Emulator.await("the tutorial question", () -> Emulator.getInt(match, "state") == 14
            && !(Boolean) Emulator.get(match, "inTransition"), 5000);
      assertEquals(0, subState());
      assertEquals(true, Emulator.call(sound, "isSoundEnabled"));

      next(1); // YES: step 1, the player walks, muted
      Emulator.await("muted", () -> Emulator.call(sound, "isSoundEnabled").equals(false), 2000);
      int x = (Integer) Emulator.call(tank(), "getCurX"), y = (Integer) Emulator.call(tank(), "getCurY");
      Emulator.await("the walk", () -> !Emulator.call(tank(), "getCurX").equals(x)
            || !Emulator.call(tank(), "getCurY").equals(y), 5000);

      next(2); // the serve: the server holds the ball, then it flies over the net
      Emulator.await("the ball held", () -> Emulator.get(ball(), "player") == tank(), 5000);
      Emulator.await("the serve", () -> Emulator.get(ball(), "player") == null && ballSide() == 1, 5000);

      next(3); // the pass: the player plays the ball, which stays on its side
      Emulator.await("the pass", () -> tankPhase() == 1, 5000);
      Emulator.frames(4);
      assertEquals(0, ballSide());

      Emulator.press(Emulator.RIGHT_SOFT); // BACK
      Emulator.await("step 2 again", () -> subState() == 2, 5000);
      next(3);
      next(4); // the spike: the ball played goes over the net
      touchInCycle("the touch", () -> tankPhase() == 1);
      Emulator.await("the spike over the net", () -> ballSide() == 1, 5000);
      next(5); // the ball dropped at the net is played: the player's second touch
      touchInCycle("the touch at the net", () -> tankPhase() == 2);
      next(6);
      touchInCycle("the receive", () -> tankPhase() == 2);

      next(7); // the jump at the net blocks the ball back, on every cycle
      BooleanSupplier block = () -> Emulator.getInt(tank(), "mode") == 3
            && (Boolean) Emulator.get(ball(), "collided") && ballSide() == 1;
      touchInCycle("the block", block);
      touchInCycle("the block on the next cycle", block);

      Emulator.press(Emulator.LEFT_SOFT); // END
      Emulator.await("character select", () -> Emulator.getInt(match, "state") == 0, 5000);
      assertEquals(true, Emulator.call(sound, "isSoundEnabled"));
   }
}
