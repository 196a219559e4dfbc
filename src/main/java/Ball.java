/**
 * Simulates one ball on a court 10000 units long and 5000 deep, split by a net at x = 5000, with a
 * separate height above the ground. The static speed and threshold tables are shared by every ball
 * and are filled by initTables, which has to run before launch or reset can read nonzero speeds. A
 * shot is set up in two steps: chooseLanding picks landX and landY, then launch turns that target
 * into velocities. update runs once a frame. In state 0 it keeps the ball beside its player;
 * otherwise step applies gravity, ground bounces, net rebounds, side changes and interception by
 * the players in board.tanks.
 */
public final class Ball {
   /**
    * 0 while the ball is held beside its player (setPlayer sets it), 1 after launch; update pins
    * the ball to the player only when this is 0 and a player is set.
    */
   private int state = 1;
   private int gravity = -4;
   private static final short[] speedTable = new short[26];
   private static final int[] thresholdTable = new int[26];
   private int posX;
   private int posY;
   private int height;
   private int prevX;
   private int velX;
   private int velY;
   private int verticalSpeed;
   public int landX;
   public int landY;
   /**
    * The half the ball counts for: step sets 1 when it crosses into x >= 5000 and 0 when it
    * crosses back, and chooseLanding and getLandCol mirror x when this is not 0.
    */
   private int side;
   public int bounceX;
   private int bounceY;
   private int rallyCount = 0;
   public int maxHeight = 0;
   public Player player = null;
   public boolean bounced = false;
   public boolean ready = false;
   /**
    * Set by setRallyPending and turned into a single rallyCount increment at the end of the next
    * update, after step may already have zeroed the count on a net crossing.
    */
   private boolean rallyPending = false;
   public boolean trackHits = false;
   /**
    * Set on an interception in step and never cleared in this class, so step allows no further
    * interception while it stays true.
    */
   public boolean collided = false;
   private final GameView board;
   public boolean serving = false;
   public int tick = 1;
   public int phase = 0;
   public int aimX;
   public int aimY;

   public Ball(GameView board) {
      this.board = board;
   }

   // Fills the launch speed table and the matching peak heights for the given gravity.
   public final void initTables(int gravity) {
      this.gravity = gravity;
      int speed = 0;
      int distance = 0;
      int count = speedTable.length;

      for(int index = 0; index < count; ++index) {
         // With gravity -4 the loop stores speeds 0, 4, 8, 12, ... and thresholds 0, -4, -12, -24,
         // ...; thresholdTable[i] is minus the sum of speedTable[1..i].
         thresholdTable[index] = -distance;
         speedTable[index] = (short)speed;
         speed -= gravity;
         distance += speed;
      }

   }

   public final int getGravity() {
      return this.gravity;
   }

   public final void setPlayer(Player player) {
      if (player != null) {
         this.side = player.getGoalSide();
         this.bounced = false;
         this.player = player;
         this.state = 0;
      }

   }

   public final void reset() {
      // speedAt(20) reads speedTable[10], which is 40 after initTables(-4).
      this.verticalSpeed = speedAt(20);
      this.velX = 0;
      this.velY = 0;
      this.bounced = false;
      this.tick = 1;
   }

   public final void update() {
      if (this.state == 0 && this.player != null) {
         // Holds the ball 500 units toward larger x when the player's goal side is 0 and 500 units
         // the other way otherwise, one unit deeper and 1500 up.
         this.posX = this.player.getCurX() + (this.player.getGoalSide() == 0 ? 500 : -500);
         this.posY = this.player.getCurY() + 1;
         this.height = 1500;
      } else {
         this.step();
         if (this.height != 0) {
            // The phase only advances while the ball is off the ground and wraps at 24: tick 1
            // from phase 23 gives 0.
            this.phase = (this.tick + this.phase) % 24;
         }
      }

      if (this.rallyPending) {
         this.rallyPending = false;
         ++this.rallyCount;
      }

   }

   private void step() {
      this.prevX = this.posX;
      // Falling uses 1.2 times gravity with integer division truncating toward zero, so gravity
      // -10 gives -12 but -4 gives -48 / 10 = -4.
      if (this.verticalSpeed > 0) {
         this.verticalSpeed += this.gravity;
      } else {
         this.verticalSpeed += this.gravity * 12 / 10;
      }

      this.height += this.verticalSpeed;
      this.posX += this.velX;
      this.posY += this.velY;
      if (this.height > this.maxHeight) {
         this.maxHeight = this.height;
      }

      // On ground contact the first touch is recorded when trackHits is set, horizontal speed is
      // quartered by an arithmetic shift (-3 becomes -1) and the vertical speed flips to a third
      // of its size.
      if (this.height < 0) {
         if (this.trackHits && !this.bounced) {
            this.bounced = true;
            this.bounceX = this.posX;
            this.bounceY = this.posY;
         }

         this.height = 0;
         this.velX >>= 2;
         this.velY >>= 2;
         this.verticalSpeed = -(this.verticalSpeed / 3);
         // With gravity -4 the ball stops once its rebound speed is below 8: a fall at -21
         // rebounds at 7 and stops, while a fall at -60 rebounds at 20 and keeps bouncing.
         if (this.verticalSpeed < -this.gravity * 2) {
            this.velX = 0;
            this.velY = 0;
            this.verticalSpeed = 0;
         }
      }

      // Below this height the ball bounces back from the middle line.
      boolean lowFlight = false;
      // A ball below 6500 that crosses x = 5000 is stepped back by one velX, reversed at three
      // quarters (velX 40 becomes -30) and kept on the side it came from; the return skips the
      // crossing and interception checks below.
      if (this.height < 6500) {
         lowFlight = true;
         boolean wasRight = this.prevX >= 5000;
         boolean isRight = this.posX >= 5000;
         if (wasRight != isRight) {
            this.posX -= this.velX;
            this.velX = -(this.velX * 3) >> 2;
            this.velY = this.velY * 3 >> 2;
            this.predictLanding();
            SoundManager.playHit();
            this.side = this.prevX < 5000 ? 0 : 1;
            if (wasRight) {
               this.side = 1;
               return;
            }

            this.side = 0;
            return;
         }
      }

      boolean wasLeft = this.prevX < 5000;
      boolean isLeft = this.posX < 5000;
      // A real crossing restarts the rally count and hands the ball to the half it entered.
      if (wasLeft != isLeft) {
         this.rallyCount = 0;
         if (wasLeft) {
            this.side = 1;
         } else {
            this.side = 0;
         }
      }

      // Interception is only checked at 6500 and above: the first of the four players that guards
      // the current side, is airborne, has phase 0 and passes canIntercept sends the ball back at
      // 80 percent of velX (50 becomes -40) and flips the side.
      if (!lowFlight && !this.collided) {
         for(int index = 0; index < 4; ++index) {
            Player candidate;
            if ((candidate = this.board.tanks[index]).getGoalSide() == this.side
                    && candidate.isAirborne()
                    && candidate.phase == 0
                    && candidate.canIntercept(10, 1150, 8)) {
               this.serving = false;
               this.collided = true;
               this.velX = -(this.velX * 8 / 10);
               this.velY = this.velY * 3 >> 2;
               this.predictLanding();
               SoundManager.playHit();
               this.flipSide();
               candidate.resetTeam();
               return;
            }
         }
      }

   }

   private void predictLanding() {
      this.landX = this.posX + this.velX * 0;
      this.landY = this.posY + this.velY * 0;
   }

   public final int getState() {
      return this.state;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final void setPosX(int posX) {
      this.posX = posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final void setPosY(int posY) {
      this.posY = posY;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final void launch(int power, int direction) {
      // Flight length in frames is about eight ninths of power plus a random share: power 18 gives
      // (144 + r) / 9, at least 16.
      int frames = (power * 8 + ButtonUtil.randomUpTo(power * 3)) / 9;
      int startIndex = 0;
      int startHeight;
      // A low ball hit with a non-negative direction uses frames / 2, clamped to 1..25, as the
      // speed index and reaches the target in frames steps; 20 frames picks speedTable[10].
      if ((startHeight = this.getHeight()) < 3450 && direction >= 0) {
         int speedIndex;
         if ((speedIndex = frames >> 1) > 25) {
            speedIndex = 25;
         }

         if (speedIndex <= 0) {
            speedIndex = 1;
         }

         this.verticalSpeed = speedTable[speedIndex];
         this.velX = (this.landX - this.posX) / frames;
         this.velY = (this.landY - this.posY) / frames;
         this.aimX = this.landX;
         this.aimY = this.landY;
      } else {
         // startIndex counts up while the start height stays below the threshold entry; the speed
         // index is then frames / 2 minus twice startIndex, so 20 frames and startIndex 2 give 6.
         for(int index = 0; index < 26 && startHeight < thresholdTable[index]; ++index) {
            startIndex = index;
         }

         int speedIndex;
         if ((speedIndex = Math.min((frames >> 1) - (startIndex << 1), 25)) <= 0) {
            speedIndex = 1;
         }

         // A negative direction sends the ball downward at the same table speed.
         this.verticalSpeed = speedTable[speedIndex] * direction;
         // Simulate the flight to count the steps until landing and when it drops below 2300.
         int steps = 0;
         int speed = this.verticalSpeed;
         int simHeight = startHeight;
         int aimStep = 0;

         do {
            speed += this.gravity;
            if (simHeight > 2300 && simHeight + speed < 2300) {
               aimStep = steps;
            }

            simHeight += speed;
            ++steps;
         } while(simHeight > 0);

         // If the simulated flight never drops through 2300 from above, the aim point is the
         // landing point, apart from the rounding in velX and velY.
         if (aimStep == 0) {
            aimStep = steps;
         }

         this.velX = (this.landX - this.posX) / steps;
         this.velY = (this.landY - this.posY) / steps;
         this.aimX = this.posX + this.velX * aimStep;
         this.aimY = this.posY + this.velY * aimStep;
      }

      // The peak height restarts here, and chooseLanding later scales its spread by it.
      this.setState(1);
      this.maxHeight = 0;
   }

   public final void chooseLanding(int col, int row, int spreadPercent) {
      int spread;
      // Spread grows with the last peak: maxHeight 4500 and 50 percent give 50 * 30 / 100 = 15,
      // and subtracting spread / 2 = 7 centres the random offset on the cell; it never drops below
      // 2.
      if ((spread = spreadPercent * (this.maxHeight / 150) / 100) < 2) {
         spread = 2;
      }

      this.landX = col * 1000 + 500 + ButtonUtil.randomUpTo(spread) - (spread >> 1);
      // Columns count from x = 0 for side 0 and from x = 10000 otherwise; a target within 900 of
      // the net at 5000 is pushed out to 4000 or 6000.
      if (this.side != 0) {
         this.landX = 10000 - this.landX;
      }

      if (this.landX >= 4100 && this.landX <= 5900) {
         if (this.landX < 5000) {
            this.landX = 4000;
         } else {
            this.landX = 6000;
         }
      }

      this.landY = row * 1000 + 500 + ButtonUtil.randomUpTo(spread) - (spread >> 1);
   }

   public final int getRow() {
      return this.posY / 1000;
   }

   public final int getLandCol() {
      // Mirrors landX for side 1 so column 0 is always the far end of that side: landX 9300 on
      // side 1 gives 0.
      return this.side == 0 ? this.landX / 1000 : (10000 - this.landX) / 1000;
   }

   public final int getLandRow() {
      return this.landY / 1000;
   }

   public final int getCellIndex() {
      // Five columns per row, so column 2 in row 3 is cell 17.
      return this.getLandCol() + this.getLandRow() * 5;
   }

   public final int getRallyCount() {
      return this.rallyCount;
   }

   public final void setRallyCount(int rallyCount) {
      this.rallyCount = rallyCount;
   }

   public final void setRallyPending() {
      this.rallyPending = true;
   }

   public final int getSide() {
      return this.side;
   }

   public final void flipSide() {
      this.side = 1 - this.side;
   }

   public final void clearRallyPending() {
      this.rallyPending = false;
   }

   public static int speedAt(int value) {
      // The index is value / 2, so value must stay below 52 for the 26-entry table.
      return speedTable[value >> 1];
   }

   public final int getVerticalSpeed() {
      return this.verticalSpeed;
   }

   public final void setSide(int side) {
      this.side = side;
   }

   public final boolean hasBouncedOnBoard() {
      // Reads the first ground touch, which step records only while trackHits is set.
      return this.bounceX >= 0 && this.bounceX < 10000 && this.bounceY >= 0 && this.bounceY < 5000;
   }

   public final boolean isOutside() {
      return this.landX < 0 || this.landX >= 10000 || this.landY < 0 || this.landY >= 5000;
   }

   public final boolean isFarFromSide() {
      // True when the ball is at least 3000 units from its side's end line: posX 7200 on side 1
      // gives 2800 / 1000 = 2, so false.
      return this.side == 0 ? this.posX / 1000 >= 3 : (10000 - this.posX) / 1000 >= 3;
   }
}
