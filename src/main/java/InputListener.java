/**
 * A screen that GameScreen drives: input, updates and painting go to the current one.
 */
public interface InputListener {
   void onShow();

   void onHide();

   void paint(Graphics2 renderer);

   void update();

   void keyPressed(int keyCode);

   void keyReleased(int keyCode);
}
