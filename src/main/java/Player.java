/**
 * Simulates one team member in a three-touch ball rally. Each update() call moves the player
 * toward its target, advances the tick of its current mode, lets decide() react to the ball and
 * the world mode, and then ends timed modes in checkTimeout(). Modes 0 and 2 are the standing and
 * walking rest states; modes 1, 3, 4, 5 and 6 are timed actions started through setMode. Ball
 * contact goes through passTo, kickTo, dribble, tackle and shootBall, which pick a landing cell on
 * the shared Ball and launch it. The ball's rallyCount and each player's phase record which touch
 * of the rally a player owns. The teammate links must be set before decide, setRole,
 * setupFormation or moveOffBall run, because all of them dereference those links.
 */
public final class Player {
   private Player mateFront;
   private Player mateSide;
   private Player mateBack;
   /**
    * Touch this player last took in the rally: 1 after a pass, 2 after a kick or second touch, 3
    * after shooting. decide returns early while the ball's rallyCount equals phase and is nonzero,
    * so a player does not take the same touch twice.
    */
   public int phase = 0;
   /**
    * Set by setRole. Role 1 places the whole team in serving cells, role 2 clears phase, and roles
    * 1 and 5 make moveOffBall leave this player where it is.
    */
   private int role = 5;
   /**
    * When still true as shootBall runs for an airborne player, the third touch becomes a dribble
    * instead of a kick toward mateFront.
    */
   boolean holdBall;
   /**
    * Set by moveToPosition when it sends the player to column 4 to wait. The opposite-side branch
    * of decide clears it once a kick starts.
    */
   boolean callingPass;
   /**
    * Input direction copied in setSide; -1 until set. For the active player, 1 selects charge
    * passes and kicks, and it is passed through as the dribble and tackle type.
    */
   private byte side = -1;
   public int mode = 0;
   public int tick;
   /**
    * Kind 1 pins targetX to the back line; kind 2 makes setTargetOffset ignore input and allows
    * tackling in world mode 1.
    */
   private int kind = 0;
   private int curX;
   private int curY;
   /**
    * Height above the ground; any nonzero value counts as airborne.
    */
   private int height;
   private int targetX;
   private int targetY;
   /**
    * Set to 0 or 2 when some kicks start. Every timed mode that ends in checkTimeout sets it back
    * to -1.
    */
   private int pendingTarget = -1;
   private int maxSpeed;
   private int halfSpeed;
   private int aggression = 50;
   /**
    * Upper bound of the random part of the moveOffBall delay. (300 + r) * 10 / 1000 turns it into
    * update ticks, so with 444 the delay is between 3 and 7 ticks.
    */
   public int reactionBase = 444;
   /**
    * Percent threshold for AI mistakes, compared as randomUpTo(100) > skill - 8 * difficulty.
    * Skill 100 at difficulty 2 errs on rolls above 84.
    */
   public int skill = 100;
   /**
    * Side 0 measures X from 0; any other side mirrors it as 10000 - x in placeInCell and
    * getColumn.
    */
   private int goalSide;
   private final GameView world;
   private int index;
   private boolean isStriker = false;
   /**
    * The update loop calls moveOffBall once actionTimer reaches nextActionDelay; both count update
    * ticks.
    */
   private short nextActionDelay = 0;
   private short actionTimer = 0;
   /**
    * isReady compares actionElapsed with actionDelay. startActionDelay sets the delay in ticks and
    * restarts the count.
    */
   private int actionDelay = 0;
   private int actionElapsed = 0;
   /**
    * Landing scatter passed to chooseLanding. moveToPosition also uses spread / 10 as its random
    * placement range.
    */
   private int spread = 100;
   public int verticalSpeed = 0;
   private int offsetX;
   private int offsetY;
   /**
    * Set by randomizeAim. Lob players wait near the landing row when the ball is away; the others
    * fall back away from mateFront.
    */
   private boolean lobShot = false;
   /**
    * Set when this player claims a spot by the ball's landing point. A teammate whose mateFront is
    * settled stays put.
    */
   private boolean settled = false;
   public boolean fastKick;
   public boolean isFrozen;
   public static boolean isPaused = false;
   public boolean isDashing = false;
   /**
    * Walking state (0 or 2) that checkTimeout returns to. Only setMode writes it, when asked for
    * mode 0 or 2.
    */
   private int restMode;
   private int tickLimit = 1;
   public boolean facingRight;
   public boolean isMarking = false;
   /**
    * Counts decide calls in world mode 0. After 35 calls the ball holder serves without input.
    */
   private short waitTicks = 0;

   public Player(int index, GameView world) {
      this.world = world;
      this.index = index;
   }

   /**
    * Movement runs first, so reaching the target can request rest mode 0 before the tick rules and
    * checkTimeout run in the same frame. checkTimeout runs last, so a mode started by decide or
    * moveOffBall in this frame is already counted.
    */
   public final void update() {
      this.moveTowardTarget();
      this.actionElapsed++;
      this.actionTimer++;
      if(this.mode == 1) {

         // With tickLimit 4 for mode 1, holding tick at 1 keeps checkTimeout from ending marking
         // until isMarking clears.
         if(this.isMarking) {
            this.tick = 1;
         } else {

            ++this.tick;
         }
      } else if(this.mode == 5) {
         // While dashing in world mode 2, tick stops at 1. The dash then ends only through the
         // landing branch of checkTimeout.
         if(this.isDashing && this.world.getMode() == 2) {
            if(this.tick == 0) {
               ++this.tick;
            }
         } else {
            ++this.tick;
         }
      } else if(this.mode != 4) {
         ++this.tick;
      }

      // Mode 4 is skipped by the branch above, so it only advances, and ends, while the world mode
      // is 2.
      if(this.mode == 4 && this.world.getMode() == 2) {
         ++this.tick;
      }

      // Decisions here run only for players the world does not mark active; the active player's
      // decide runs from setSide.
      if(!this.world.isActive(this)) {
         this.decide();
         if(this.actionTimer >= this.nextActionDelay && this.isReady()) {
            if(!this.isAirborne() && this.mode != 6) {
               this.moveOffBall();
            }

            // For example, a roll of 200 gives (300 + 200) * 10 / 1000 = 5 ticks before the next
            // repositioning.
            this.nextActionDelay = (short)((300 + ButtonUtil.randomUpTo(this.reactionBase)) * 10 / 1000);
            this.actionTimer = 0;
            if(this.world.getMode() == 3) {
               // Shifting left by two multiplies the delay by four, so 5 ticks becomes 20.
               this.nextActionDelay <<= 2;
            }
         }
      }

      this.checkTimeout();
   }

   private void checkTimeout() {
      // Kick (3) and dash (5) may only end after landing, when height is 0. Other modes end on
      // tick alone.
      if(this.mode != 3 && this.mode != 5) {
         // The restMode comparison keeps a player already at rest from being reset on every tick.
         if(this.tick > this.tickLimit && this.mode != this.restMode) {
            this.tick = 0;
            this.mode = this.restMode;
            this.pendingTarget = -1;
         }
      }else {

         // The dash flag clears only once the player is down and no longer rising, even if the
         // tick limit has not passed yet.
         if(this.height == 0 && this.verticalSpeed <= 0 && this.isDashing){
            isDashing=false;
         }

         if(this.height == 0 && this.tick > this.tickLimit) {

            this.tick = 0;
            this.mode = this.restMode;
            this.pendingTarget = -1;
            // The 500 ms delay keeps isReady false after landing, so decide cannot start a new
            // action at once.
            this.startActionDelay(500);
            return;
         }
      }

   }

   /**
    * Slides curX and curY toward the target in modes 0, 2, 4 and 6; in modes 1, 3 and 5 only the
    * vertical arc changes. dx and dy are taken before the height update. For example, with
    * maxSpeed 100 and halfSpeed 50, dx 120 and dy 30 use step 50: curX gains 50 and curY snaps to
    * targetY.
    */
   private void moveTowardTarget() {

      int dx = this.targetX - this.curX;
      int dy = this.targetY - this.curY;

      if(this.height > 0 || this.verticalSpeed != 0) {
         // height is the height off the ground. verticalSpeed is added to it each tick and changed
         // by getGravity(). Dropping below zero ends the arc, and both are cleared so
         // isAirborne() turns false.
         this.height += this.verticalSpeed;

         this.verticalSpeed +=this.world.getBall().getGravity();
         if(this.height < 0) {
            this.verticalSpeed = 0;
            this.height = 0;
         }
      }

      if(this.mode == 0 || this.mode == 2 || this.mode == 4 || this.mode == 6){
         if(dx == 0 && dy == 0) {
            if(this.mode != 0) {

               // setMode with 0 only records restMode 0. checkTimeout performs the actual switch
               // once tick passes tickLimit.
               this.setMode(0, -1);

            }

            return;
         }

         // diagonal movement uses half the step
         int step;
         if(dx != 0 && dy != 0) {
            step = this.halfSpeed;
         } else {
            step = this.maxSpeed;
         }

         if(this.mode != 2) {
            // This only records restMode 2 and, from mode 0, sets tickLimit 1. checkTimeout moves
            // mode 0 to 2 on a later tick. From modes 4 or 6 the timed action runs to its limit
            // first.
            this.setMode(2, -1);
         }

         if(dx > step) {
            this.curX += step;
         } else if(dx < -step) {
            this.curX -= step;
         } else {
            this.curX = this.targetX;
         }

         if(dy > step) {
            this.curY += step;
         } else if(dy < -step) {
            this.curY -= step;
         } else {
            this.curY = this.targetY;
         }

      }
   }

   public final void setGoalSide(int side) {
      this.goalSide = side;
   }

   /**
    * Turns input into a target a whole number of steps away. It does nothing in mode 6 or while
    * the action delay runs. Kind 1 only moves along Y and stays on its back line. Kind 2 ignores
    * input. Other kinds ignore a zero offset, which leaves the current target in place.
    */
   public final void setTargetOffset(int xOffsetTiles, int yOffsetTiles) {
      if(this.mode != 6 && this.isReady()) {
         switch(this.kind) {
         case 1:
            this.targetY = this.curY + yOffsetTiles * this.maxSpeed;
            if(this.getGoalSide() == 0) {
               this.targetX = -500;
            } else {
               this.targetX = 10500;
            }

            this.clampTarget();
            break;
         case 2:
            break;
         default:
            if(xOffsetTiles == 0 && yOffsetTiles == 0) {
               return;
            }

            this.targetY = this.curY + yOffsetTiles * this.maxSpeed;
            this.targetX = this.curX + xOffsetTiles * this.maxSpeed;
            this.clampTarget();
         }

      }
   }

   /**
    * Kind 1 is pinned to X -500 or 10500 for its side. Other kinds stay in their own half: side 0
    * in X -500 to 4100, other sides in 5900 to 10500. Y is kept between -500 and 5500 for every
    * kind.
    */
   public final void clampTarget() {
      if(this.kind == 1) {
         if(this.getGoalSide() == 0) {
            this.targetX = -500;
         } else {
            this.targetX = 10500;
         }

         if(this.targetY > 5500) {
            this.targetY = 5500;
         } else if(this.targetY < -500) {
            this.targetY = -500;
         }
      } else {
         if(this.goalSide == 0) {
            if(this.targetX > 4100) {
               this.targetX = 4100;
            } else if(this.targetX < -500) {
               this.targetX = -500;
            }
         } else if(this.targetX > 10500) {
            this.targetX = 10500;
         } else if(this.targetX < 5900) {
            this.targetX = 5900;
         }

         if(this.targetY > 5500) {
            this.targetY = 5500;
         } else if(this.targetY < -500) {
            this.targetY = -500;
         }

      }
   }

   public final void setMateFront(Player p) {
      this.mateFront = p;
   }

   public final void setMateSide(Player p) {
      this.mateSide = p;
   }

   public final void setStriker(boolean striker) {
      this.isStriker = striker;
   }

   public final void setSpeed(int speed) {
      this.maxSpeed = speed;
      // The shift halves the speed rounding down, so speed 7 gives a diagonal step of 3.
      this.halfSpeed = speed >> 1;
   }

   public final void setCurX(int x) {
      this.curX = x;
   }

   public final void setCurY(int y) {
      this.curY = y;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   public final int getCurX() {
      return this.curX;
   }

   public final int getCurY() {
      return this.curY;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Kinds 0 and 3 go to role 2, which clears phase. Kind 1 goes to role 1, which lays out the
    * whole team; case 1 falls into the empty default. Other kinds leave the role unchanged.
    */
   public final void setKind(int kind) {
      this.kind = kind;
      switch(kind) {
      case 0:
      case 3:
         this.setRole(2);
         return;
      case 1:
         this.setRole(1);
      default:
      }
   }

   public final void setMateBack(Player p) {
      this.mateBack = p;
   }

   /**
    * Cells are 1000 units square, counted from the player's own back line, with a random offset
    * inside the cell. For side 0, column 2 and row 3 give X 2000 plus a roll and Y 3000 plus a
    * roll; other sides give X 8000 plus a roll. Callers clamp afterwards.
    */
   public final void placeInCell(int col, int row) {
      if(this.goalSide == 0) {
         this.targetX = col * 1000 + ButtonUtil.randomUpTo(1000);
      } else {
         this.targetX = 10000 - col * 1000 + ButtonUtil.randomUpTo(1000);
      }

      this.targetY = row * 1000 + ButtonUtil.randomUpTo(1000);
   }

   public final int getGoalSide() {
      return this.goalSide;
   }

   public final int getColumn() {
      // Mirrored for non-zero sides: X 7500 on side 1 gives (10000 - 7500) / 1000 = 2. Division
      // truncates toward zero, so X -500 on side 0 still gives column 0.
      return this.goalSide == 0?this.curX / 1000:(10000 - this.curX) / 1000;
   }

   private int getRow() {
      return this.curY / 1000;
   }

   private int getCell() {
      // Rows hold five columns each, so column 2 in row 3 is cell 17.
      return this.getColumn() + this.getRow() * 5;
   }

   public final void startActionDelay(int ms) {
      // Converts milliseconds to update ticks through the world's timeScale; at a timeScale of 40,
      // 250 ms gives 10 ticks.
      this.actionDelay = this.world.timeScale * ms / 1000;
      this.actionElapsed = 0;
   }

   public final boolean isReady() {
      // The comparison is strict, so a zero delay still takes one update.
      return this.actionElapsed > this.actionDelay;
   }

   public final void setSpread(int spread) {
      this.spread = spread;
   }

   public final void setTarget(int x, int y) {
      this.targetX = x;
      this.targetY = y;
      this.clampTarget();
   }

   public final int getIndex() {
      return this.index;
   }

   /**
    * setMode(3, 3) is allowed while airborne. The kick then ends only after landing and once tick
    * passes 3; the extra tick counts this frame.
    */
   public final void startKick() {
      this.verticalSpeed = Ball.speedAt(this.fastKick?20:17);
      this.setMode(3, 3);
      ++this.tick;
   }

   public final boolean isAirborne() {
      return this.height != 0;
   }

   public final void snapToTarget() {
      this.curX = this.targetX;
      this.curY = this.targetY;
   }

   private boolean isMoving() {
      return this.curX != this.targetX || this.curY != this.targetY;
   }

   public final void reset() {
      this.pendingTarget = -1;
      this.phase = 0;
      this.setKind(0);
      // A kick or dash in progress keeps its mode so the arc can finish and checkTimeout can end
      // it.
      if(this.mode != 3 && this.mode != 5) {
         this.mode = 0;
      }

      this.settled = false;
      this.startActionDelay(500);
      this.holdBall = false;
      this.callingPass = false;
   }

   /**
    * offsetX becomes a small roll, shifted by 2 for strikers. offsetY is +2 or -2 on a coin-style
    * roll. lobShot holds when the roll of 100 exceeds 35.
    */
   private void randomizeAim() {
      this.offsetX = ButtonUtil.randomUpTo(2);
      if(this.isStriker) {
         this.offsetX += 2;
      }

      this.offsetY = ButtonUtil.randomUpTo(10) > 5?2:-2;
      this.lobShot = ButtonUtil.randomUpTo(100) > 35;
   }

   public final void setAggression(int aggression) {
      this.aggression = aggression;
   }

   private void clearActionTimers() {
      this.actionTimer = this.nextActionDelay = 0;
   }

   /**
    * Three branches. While airborne, only modes 3 and 5 are accepted; other requests are dropped.
    * Modes 0 and 2 only set restMode, and maxTicks is ignored. Any other mode starts at once with
    * tick 0 and a tick limit. With maxTicks -1 the limit defaults to 4 for modes 1 and 5, 8 for
    * mode 3, 5 for mode 4 and 2 otherwise.
    */
   public final void setMode(int mode, int maxTicks) {

      if(this.isAirborne() && mode != 5 && mode != 3) {
         // while airborne only the kick and dash modes can be entered
      } else if(mode == 0 || mode == 2 ) {
         if(this.mode == 0 || this.mode == 2) {
            this.tickLimit = 1;
         }

         this.restMode = mode;
      } else {

         this.mode = mode;
         this.tick = 0;

         switch(this.mode) {
         case 1:
            this.facingRight = this.world.getBall().getPosX()>this.curX;
            break;

            case 6:
                Ball ball = world.getBall();
             // Mode 6 is a short hop toward the ball: always one step in X, and one step in Y only
             // when the ball is more than 1100 away vertically.
             if(ball.getPosY() - curY > 1100) {
                 targetY = curY + maxSpeed;
             } else if(ball.getPosY() - curY < -1100) {
                 targetY = curY - maxSpeed;
             }
             if(ball.getPosX() > curX) {
                 facingRight = true;
                 targetX = curX + maxSpeed;
             } else {
                 facingRight = false;
                 targetX = curX - maxSpeed;
             }
             verticalSpeed = Ball.speedAt(6);
             clampTarget();
             // After the normal clamp, the hop is limited to X 3000 or 7000 by side, and the
             // player then jumps to that target at once.
             if(goalSide == 0) {
                 if(targetX > 3000) {
                     targetX = 3000;
                     snapToTarget();
                 }
             } else if(targetX < 7000) {
                 targetX = 7000;
                 snapToTarget();
             }
             break;
         }

         if(maxTicks == -1) {
            switch(this.mode) {
            case 1:
               this.tickLimit = 4;
               break;
            case 3:
               this.tickLimit = 8;
               break;
            case 4:
               this.tickLimit = 5;
               break;
            case 5:
               this.tickLimit = 4;
               break;
            default:
               this.tickLimit = 2;
            }
         } else {
            this.tickLimit = maxTicks;
         }
      }
   }

   public final int getTargetY() {
      return this.targetY;
   }

   public final void advanceTick() {
      ++this.tick;
   }

   public final int getPendingTarget() {
      return this.pendingTarget;
   }

   void decide() {
      // Acting while airborne bypasses the action delay, so touches in mid-air can still happen.
      if(this.isReady() || this.isAirborne()) {
         Ball ball = this.world.getBall();
         boolean active = this.world.isActive(this);
         int worldMode = this.world.getMode();
         boolean sameSide = ball.getSide() == this.getGoalSide() ;
         boolean inPlay = worldMode == 2;
         // AI players on the non-zero side sometimes skip a whole decision: at skill 100 and
         // difficulty 1, any roll above 92 skips.
         if(this.getGoalSide() != 0 && ButtonUtil.randomUpTo(100) > this.skill - 8 * ButtonUtil.difficulty) {
            return;
         }

         if(worldMode == 0) {
            ++this.waitTicks;
            // The holder serves once it has stopped moving, after 35 waiting calls for the AI or
            // at once for the active player.
            if(ball.player == this && !this.isMoving() && (this.waitTicks > 35 || active)) {
               this.setMode(4, -1);
               this.releaseBall();
               return;
            }
         } else if(worldMode == 1) {

            // After releaseBall the server has kind 2, so only that player can return the serve in
            // world mode 1. The AI picks its tackle type at random.
            if(this.kind == 2 && this.canIntercept(15, 2300, 10)) {
               ball.serving = false;
               this.tackle(active?this.side:(ButtonUtil.randomUpTo(100) > 50?0:1));
               ++this.tick;
               if(active) {
                  SoundManager.playHit();
                  this.world.pauseTimer = -100;
                  this.world.pressed = false;
                  return;
               }
            }
         } else if(inPlay && sameSide) {
            int rallyCount;
            if((rallyCount = ball.getRallyCount()) == this.phase && rallyCount != 0) {
               return;
            }

            // Counts above 2, including 999 after a shot, end the rally's touch logic.
            if(rallyCount > 2) {
               return;
            }

            // Later touches expect the ball higher: touch 1 adds 2300 to the reach top and touch 2
            // adds 1150.
            int heightOffset = 0;
            switch(rallyCount) {
            case 1:
               heightOffset = 2300;
               break;
            case 2:
               heightOffset = 1150;
            }

            // When the user-controlled mateFront stands within 1000 of the landing point, this AI
            // moves out of the way instead of contesting the ball.
            if(rallyCount == 0 && this.world.activeTank == this.mateFront && ButtonUtil.abs(this.mateFront.getCurX() - ball.landX) <= 1000 && ButtonUtil.abs(this.mateFront.getCurY() - ball.landY) <= 1000) {
               int mateCol = this.mateFront.getColumn();
               int mateRow = this.mateFront.getRow();
               // A mate in column 1 with a roll of 0 gives 0 + 1 < 3, so this player goes to
               // column 3; a mate in column 3 sends it to column 0. Rows use the same rule.
               this.placeInCell((ButtonUtil.randomUpTo(2) + mateCol >= 3?0:3), (ButtonUtil.randomUpTo(2) + mateRow >= 3?0:3));
               this.clampTarget();
               this.nextActionDelay = (short)((300 + ButtonUtil.randomUpTo(this.reactionBase * 2)) * 10 / 1000);
               this.actionTimer = 0;
               this.isMarking = false;
               return;
            }

            boolean earlyTicks = this.world.tickCount <=4;
            // The active player reaches 16 during the first 4 world ticks and 11 after; the AI
            // always uses 12. Height tolerance scales 15 for the active player and 10 for the AI.
            if(this.canIntercept(active?(earlyTicks?16:11):12, heightOffset, active?15:10)) {
               this.isMarking = false;
               this.mateFront.isMarking = false;
               switch(rallyCount) {
               case 0:
                  if(this.isAirborne()) {
                     return;
                  }

                  if(ball.isOutside() && !active && ButtonUtil.randomUpTo(100) > 5) {
                     return;
                  }

                  // The AI on side 1 returns a serve only on a roll at or below passChance: 80, 35
                  // or 20 for difficulty 0, 1 or 2. Any other difficulty leaves it at 0.
                  if(this.getGoalSide() == 1 && ball.serving && !active) {
                     int passChance = 0;
                     switch(ButtonUtil.difficulty) {
                     case 0:
                        passChance = 80;
                        break;
                     case 1:
                        passChance = 35;
                        break;
                     case 2:
                        passChance = 20;
                     }

                     if(ButtonUtil.randomUpTo(100) > passChance) {
                        return;
                     }
                  }

                  // Clearing the teammates' phase lets them take the later touches of this new
                  // rally.
                  this.mateSide.phase = 0;
                  this.mateBack.phase = 0;
                  int tryKick = ButtonUtil.randomUpTo(100) > 90?1:0;
                  ball.collided = false;
                  ball.ready = false;
                  boolean charge;
                  // Side 1 of the active player forces the pass branch. Otherwise a roll above 90
                  // skips a touch: the rally count jumps to 1 and mateFront is primed to take the
                  // next touch itself.
                  if(tryKick == 0 || this.side == 1) {
                     ball.collided = false;
                     charge = active?(this.side == 1):(ButtonUtil.randomUpTo(100) > 80);
                     this.passTo(this.mateFront, charge);
                     this.startActionDelay(250);
                     this.phase = 1;
                     ball.setRallyPending();
                     this.settled = false;
                     // Rolls above 25 prepare this player to dribble if it gets the third touch in
                     // the air.
                     this.holdBall = ButtonUtil.randomUpTo(100) > 25;
                  } else {
                     this.mateFront.phase = 1;
                     this.mateFront.holdBall = true;
                     ball.setRallyCount(1);
                     charge = active?(this.side == 1):false;
                     this.kickTo(this.mateFront, charge);
                     this.startActionDelay(250);
                     this.phase = 2;
                     ball.setRallyPending();
                     this.settled = false;
                     ball.collided = false;
                  }

                  if(active) {
                     SoundManager.playHit();
                     this.world.pauseTimer = -100;
                     this.world.pressed = false;
                     return;
                  }
                  break;

               case 1:
                  if(this.isAirborne()) {
                     return;
                  }

                  // A failed skill roll gives the weaker pass on the second touch; success kicks
                  // toward mateFront.
                  if(ButtonUtil.randomUpTo(100) > this.skill - 8 * ButtonUtil.difficulty) {
                     this.passTo(this.mateFront, active?(this.side == 1):(ButtonUtil.randomUpTo(100) > 80));
                  } else {
                     this.kickTo(this.mateFront, active?(this.side == 1):(ButtonUtil.randomUpTo(100) > 90));
                  }

                  this.startActionDelay(250);
                  this.phase = 2;
                  ball.setRallyPending();
                  this.settled = false;
                  if(active) {
                     SoundManager.playHit();
                     this.world.pauseTimer = -100;
                     this.world.pressed = false;
                     return;
                  }
                  break;

               case 2:
                  this.phase = 3;
                  this.shootBall();
                  this.settled = false;
                  return;
               }

               return;
            }

            // A player already in the air on the third touch can shoot with the wider reach of
            // canFinish.
            if(this.canFinish(rallyCount)) {
               this.phase = 3;
               this.shootBall();
               this.settled = false;
               return;
            }

            if(active) {
               // The active player on side 1 jumps into a dash for the third touch. On other
               // sides, a bounced ball triggers the mode-6 hop.
               if(rallyCount == 2 && this.side == 1) {
                  if(!this.isAirborne()) {
                     this.holdBall = true;
                     if(this.holdBall) {
                        this.startKick();
                        this.startActionDelay(10);
                        this.setMode(5, -1);
                        this.isDashing = true;
                        this.world.pauseTimer = -1;
                        return;
                     }
                  }
               }else {
                     if(this.world.getBall().bounced){
                        this.setMode(6,10);
                        return;
                     }

               }
            } else if(this.holdBall && rallyCount == 2 && !this.isAirborne() && ball.hasBouncedOnBoard() && this.canIntercept(17, 2300, 120)) {
               this.holdBall = ball.getHeight() > 11500;
               // Side 1 holds X from 5000 upward and side 0 holds X below 5000. A ball on the
               // other half cancels the jump.
               if(ball.getPosX() < 5000 && this.getGoalSide() == 1 || ball.getPosX() >= 5000 && this.getGoalSide() == 0) {
                  this.holdBall = false;
               }

               if(this.holdBall) {
                  this.startKick();
                  this.startActionDelay(50);
                  this.setMode(5, -1);
                  this.isDashing = true;
                  return;
               }
            }
         } else if(inPlay && !sameSide) {
            // The active player on side 1 can force a jump while the ball is in the far half,
            // unless the game is paused.
            boolean forceKick = active && this.side == 1 && ball.getPosX() > 5000 && !isPaused;
            if((this.callingPass || forceKick) && !this.isAirborne() && (this.getColumn() >= 3 || forceKick)) {
               boolean inLane = ButtonUtil.abs(this.getRow() - ball.getLandRow()) <= 2 || forceKick;
               boolean lucky = ButtonUtil.randomUpTo(100) > 95;
               // A kick starts when the row is within 2 of the landing row, or on a lucky roll,
               // and an airborne teammate is holding. A forced kick skips both checks.
               if((inLane || lucky) && (this.mateSide.isAirborne() && this.mateSide.holdBall || this.mateBack.isAirborne() && this.mateBack.holdBall || forceKick)) {
                  this.startKick();
                  this.pendingTarget = 0;
                  this.callingPass = false;
               }
            }
         }

      }
   }

   /**
    * Takes the third touch: an airborne holder dribbles, and every other player kicks a charge
    * ball toward mateFront. A ball that has already collided is left alone. Afterwards the rally
    * count goes to 999, the team re-forms and the ball is marked ready.
    */
   private void shootBall() {
      Ball ball = this.world.getBall();
      ball.serving = false;
      if(ball.collided) {
         return;
      }

      // A landing column below 4 rules out the dribble.
      if(ball.getLandCol() < 4) {
         this.holdBall = false;
      }

      boolean active;
      // && binds before ||, so the hold is dropped for the active player on side 0 and for anyone
      // on the ground.
      if((active = this.world.isActive(this)) && this.side == 0 || !this.isAirborne()) {
         this.holdBall = false;
      }

      if(this.holdBall) {
         this.dribble(active?this.side:ButtonUtil.randomUpTo(2));
         if(this.mode != 5) {
            this.setMode(5, -1);
         }

         this.isDashing = false;
      } else {
         this.kickTo(this.mateFront, true);
         this.setMode(3, -1);
         ++this.tick;
      }

      if(active) {
         SoundManager.playHit();
         this.world.pauseTimer = -100;
         this.world.pressed = false;
      }

      ball.setRallyCount(999);
      this.setupFormation();
      this.settled = false;
      ball.ready = true;
      // The ball's tick starts at +8 or -8, chosen by roll.
      ball.tick = ButtonUtil.randomUpTo(10) > 5?8:-8;
      this.holdBall = false;
   }

   private boolean canFinish(int rallyCount) {
      if(rallyCount != 2) {
         return false;
      } else if(!this.isAirborne()) {
         return false;
      } else {
         return this.canIntercept(16, 2300, 10);
      }
   }

   /**
    * This player and mateFront become kind 0. The other two become kind 3, draw new aim offsets
    * and reposition. On a roll above 60 the back mate takes the side mate's opposite vertical
    * offset, so they split up and down.
    */
   private void setupFormation() {
      Player sideMate = this.mateSide;
      Player backMate = this.mateBack;
      this.setKind(0);
      this.mateFront.setKind(0);
      sideMate.setKind(3);
      backMate.setKind(3);
      sideMate.randomizeAim();
      backMate.randomizeAim();
      sideMate.moveOffBall();
      backMate.moveOffBall();
      if(ButtonUtil.randomUpTo(100) > 60) {
         this.mateBack.offsetY = -this.mateSide.offsetY;
      } else {
         this.mateBack.offsetY = 0;
      }

   }

   private void setRole(int role) {
      this.role = role;
      switch(this.role) {
      case 1:
         this.waitTicks = 0;
         int row;
         // The row is clamped to 1 through 3. For row 2, mateFront targets cell (2, 3), mateSide
         // (1, 2), mateBack (3, 2) and this player (0, 2).
         if((row = ButtonUtil.randomUpTo(5)) < 1) {
            row = 1;
         }

         if(row > 3) {
            row = 3;
         }

         this.mateFront.placeInCell(2, 5 - row);
         this.mateSide.placeInCell(1, row);
         this.mateBack.placeInCell(3, 4 - row);
         // Role 5 makes moveOffBall skip the teammates, so they keep these serve positions.
         this.mateFront.setRole(5);
         this.mateSide.setRole(5);
         this.mateBack.setRole(5);
         this.placeInCell(0, row);
         this.clampTarget();
         break;
      case 2:
         this.phase = 0;
      }

   }

   /**
    * AI repositioning. It does nothing in mode 6, for the active player, in world mode 3 or for
    * roles 1 and 5. Otherwise it may start marking near the landing point, dodge a marking
    * mateFront, misplace on a failed skill roll, or hand off to moveToPosition or moveSupport.
    */
   private void moveOffBall() {
      if(this.mode == 6){
         return;
      }
      if(this.world.isActive(this)) {
         return;
      }

      if (this.world.getMode() == 3)
      {
         return;
      }
      switch(this.role) {
      case 1:
      case 5:
         break;
      default:
         Ball ball = this.world.getBall();

         if(!this.mateFront.isMarking && !this.isMarking){
            // && binds before ||, so marking applies to a ball on its own side at rally 0, or to
            // any ball at rally count 999. It needs the player within 750 of the landing point on
            // both axes.
            if(ball.getSide() == this.getGoalSide() && ball.getRallyCount() == 0 || ball.getRallyCount() == 999){
               if(ButtonUtil.abs(this.getCurX() - ball.landX) < 750){
                  if(ButtonUtil.abs(this.getCurY() - ball.landY) < 750){
                     this.setMode(1, -1);
                     this.isMarking = true;
                  }
               }

            }

            if(this.isMarking){
               return;
            }
         }

         // When mateFront is marking, this player uses the same opposite-corner placement as in
         // decide and waits a longer random delay.
         if(this.mateFront.isMarking){
            int mateCol = this.mateFront.getColumn();
            int mateRow = this.mateFront.getRow();
            this.placeInCell((ButtonUtil.randomUpTo(2) + mateCol >= 3?0:3), (ButtonUtil.randomUpTo(2) + mateRow >= 3?0:3));
            this.clampTarget();
            this.nextActionDelay = (short)((300 + ButtonUtil.randomUpTo(this.reactionBase * 2)) * 10 / 1000);
            this.actionTimer = 0;
            return;
         }

         // A failed skill roll sends the player to a random cell in the first rows.
         if(ButtonUtil.randomUpTo(100) > this.skill - 8 * ButtonUtil.difficulty) {
            this.placeInCell(ButtonUtil.randomUpTo(5), ButtonUtil.randomUpTo(3));
            this.clampTarget();
            return;
         }

         if(this.phase == 0 || this.world.getBall().getSide() != this.getGoalSide()) {
            this.moveToPosition();
            return;
         }

         this.moveSupport();
      }

   }

   /**
    * When the ball's rally count equals this player's phase, the player spreads out for the next
    * touch. After touch 2 it takes column 3 on the row half away from mateFront; after touch 1 it
    * takes column 4 in rows from 1 up. Otherwise it repositions only when the rally is one touch
    * ahead of its phase.
    */
   private void moveSupport() {
      Ball ball;
      int rallyCount;
      if((rallyCount = (ball = this.world.getBall()).getRallyCount()) == this.phase) {
         switch(rallyCount) {
         case 2:
            int mateRow = this.mateFront.getRow();
            int row = ButtonUtil.randomUpTo(2);
            if(mateRow < 2) {
               row += 2;
            }

            this.placeInCell(3 + ButtonUtil.randomUpTo(1), row);
            this.clampTarget();
            return;
         case 1:
            // result unused; keeps the random sequence in step
            ButtonUtil.randomUpTo(3);

            this.placeInCell(4, ButtonUtil.randomUpTo(3) + 1);
            this.clampTarget();
            return;
         default:
            this.moveToPosition();
            return;
         }
      } else {
         if(this.phase + 1 == rallyCount) {
            this.moveToPosition();
         }

      }
   }

   private void moveToPosition() {
      Ball ball;
      int ballCell = (ball = this.world.getBall()).getCellIndex();
      int myCell = this.getCell();
      int cellDist = GameView.manhattan(ballCell, this.getCell());
      ballCell = GameView.manhattan(ballCell, myCell);
      // With the ball on the other side, non-lob players back off to the column and row halves
      // away from mateFront. For example, a mate in column 3 sends this player below column 3.
      if(ball.getSide() != this.getGoalSide()) {
         if(!this.lobShot) {
            int col = this.mateFront.getColumn();
            int row = this.mateFront.getRow();
            if(col >= 3) {
               col = ButtonUtil.randomUpTo(3);
            } else {
               col = 3 + ButtonUtil.randomUpTo(2);
            }

            if(row >= 2) {
               row = ButtonUtil.randomUpTo(2);
            } else {
               row = 2 + ButtonUtil.randomUpTo(3);
            }

            this.placeInCell(col, row);
            this.clampTarget();
            return;
         }

         // Once calling, the player keeps going to column 4 on the landing row shifted by offsetY.
         // decide clears the flag when it kicks.
         if(ButtonUtil.randomUpTo(100) >= 95 || this.callingPass) {
            this.callingPass = true;
            this.placeInCell(4, ball.getLandRow() + this.offsetY);
            this.clampTarget();
            return;
         }

         int rows = ball.getRow();
         // The column can fall below 0 after subtracting 5; clampTarget then limits the X
         // position.
         this.placeInCell(this.offsetX + ButtonUtil.randomUpTo(10) - 5, rows + this.offsetY);
         this.clampTarget();
         return;
      }

      if(ballCell > cellDist) {
         return;
      }

      // With spread 100, range is 10 and negHalf is -5, so subtracting it adds 5: X becomes landX
      // plus a roll of 10 plus 5.
      if(!this.mateFront.settled) {
         int range = this.spread / 10;
         int negHalf = -(range >> 1);
         this.setTarget(ball.landX + ButtonUtil.randomUpTo(range) - negHalf, ball.landY + ButtonUtil.randomUpTo(range) - negHalf);
         this.settled = true;
         this.clampTarget();
      }

   }

   /**
    * Detaches the ball and starts the serve. kind 2 is set before world mode 1, so the next decide
    * recognises this player as the one allowed to tackle.
    */
   private void releaseBall() {
      Ball ball;
      (ball = this.world.getBall()).setPlayer(null);
      ++this.tick;
      ball.reset();
      this.setKind(2);
      ball.setState(1);
      this.world.setMode(1);
   }

   /**
    * Aims within one cell of the target. A charge pass aims at column 7 or beyond, in the
    * opponent's half, and rows from 1 up. Other passes stay within 2 columns of this player, and
    * every pass stays within 2 rows.
    */
   private void passTo(Player target, boolean charge) {
      Ball ball = this.world.getBall();
      int aimCol = target.getColumn() + ButtonUtil.randomUpTo(3) - 1;
      int aimRow = target.getRow() + ButtonUtil.randomUpTo(3) - 1;
      if(charge) {
         if(aimCol <= 1) {
            aimCol = 1;
         }

         aimCol += 6;
         aimRow = 1 + ButtonUtil.randomUpTo(3);
      }

      int col = this.getColumn();
      int row = this.getRow();
      if(!charge) {
         if(aimCol - col > 2) {
            // For example, from column 1 an aim at column 5 is cut back to 3.
            aimCol = col + 2;
         } else if(aimCol - col < -2) {
            aimCol = col - 2;
         }
      }

      if(aimRow - row > 2) {
         aimRow = row + 2;
      } else if(aimRow - row < -2) {
         aimRow = row - 2;
      }

      ball.chooseLanding(aimCol, aimRow, this.spread);
      ball.bounced = false;
      // Power is seven eighths of aggression: 50 * 7 >> 3 = 43.
      ball.launch(this.aggression * 7 >> 3, 1);
      if(ball.getRallyCount() >= 5) {
         ball.flipSide();
      }

      // Out of reach means more than 1100 from the ball on either axis. The player then hops
      // toward it in mode 6 instead of marking.
      if(this.isBallOutOfReach()) {
         this.setMode(6, 10);
      }else {
         if(this.mode != 1) {
            this.setMode(1, -1);
         }

         this.isMarking = false;

      }

      ball.tick = ButtonUtil.randomUpTo(16) - 8;
   }

   private boolean isBallOutOfReach() {
      if(ButtonUtil.abs(this.world.getBall().getPosX() - this.getCurX()) <= 1100 && ButtonUtil.abs(this.world.getBall().getPosY() - this.getCurY()) <= 1100) {
         return false;

      }

      return true;
   }

   private void kickTo(Player target, boolean charge) {
      Ball ball = this.world.getBall();
      int landRow = target.getRow();
      int landCol = 4;
      // A plain kick lands in column 4 on the target's row. A charge kick lands from column 5 on,
      // in rows from 1 up.
      if(charge) {
         landCol = 4 + (ButtonUtil.randomUpTo(4) + 1);
         landRow = 1 + ButtonUtil.randomUpTo(3);
      }

      ball.chooseLanding(landCol, landRow, this.spread);
      ball.bounced = false;
      // An airborne kick launches at 3/10 of aggression and a grounded one at 11/10: 15 or 55 for
      // aggression 50.
      if(this.isAirborne()) {
         ball.launch(this.aggression * 3 / 10, 1);
      } else {
         ball.launch(this.aggression * 11 / 10, 1);
      }

      if(ball.getRallyCount() >= 5) {
         ball.flipSide();
         this.setMode(3, -1);
      } else {
         // Below 5 touches the kick holds 6 ticks and sets pendingTarget 2. setMode(6) below is
         // ignored while airborne, so the kick mode stays in that case.
         this.setMode(3, 6);
         this.pendingTarget = 2;
         ++this.tick;
      }
      if(this.isBallOutOfReach()) {
         this.setMode(6, 10);
      }

      ball.tick = ButtonUtil.randomUpTo(16) - 8;
   }

   /**
    * Sends the ball short over to the other side, at column 2 or less with tighter scatter (spread
    * * 9 / 10). flipSide runs before the landing is chosen. An airborne dribble sets serving and
    * launches at -2 * power in direction -1 whatever str is; a grounded one uses 5/12 or 4/12 of
    * power.
    */
   private void dribble(int str) {
      Ball ball;
      int landCol = ButtonUtil.randomUpTo(2) + 1;
      if(str == 1) {
         landCol += ButtonUtil.randomUpTo(2);
      }

      if(ButtonUtil.randomUpTo(100) < 90) {
         if(landCol == 0) {
            landCol = 1;
         } else if(landCol == 4) {
            landCol = 3;
         }
      }

      int landRow = 1 + ButtonUtil.randomUpTo(3);
      (ball = this.world.getBall()).flipSide();
      if(landCol >= 3) {
         landCol = 2;
      }

      ball.chooseLanding(landCol, landRow, this.spread * 9 / 10);
      ball.bounced = false;
      int power = this.aggression;
      if(this.isAirborne()) {
         ball.serving = true;
         ball.launch(str == 0?-power * 20 / 10:-power * 20 / 10, -1);
      } else {
         ball.launch(str == 0?power * 5 / 12:power * 4 / 12, 1);
      }

      ball.trackHits = true;
      ball.update();
   }

   /**
    * Returns the serve. It switches the world to mode 2, flips the ball's side and sets the rally
    * count to 999. Type 0 launches at 12/10 of aggression and type 1 at 11/10. The teammates'
    * action timers are cleared, so their next update repositions them at once.
    */
   private void tackle(int type) {
      this.setKind(6);
      Ball ball = this.world.getBall();
      this.world.setMode(2);
      int landCol = ButtonUtil.randomUpTo(2) + 1;
      if(type == 1) {
         landCol += ButtonUtil.randomUpTo(2);
      }

      int landRow;
      // A roll above 88 allows any row; otherwise rows from 1 up.
      if(ButtonUtil.randomUpTo(100) > 88) {
         landRow = ButtonUtil.randomUpTo(5);
      } else {
         landRow = 1 + ButtonUtil.randomUpTo(3);
      }

      ball.flipSide();
      ball.chooseLanding(landCol, landRow, this.spread);
      ball.bounced = false;
      ball.setRallyCount(999);
      int power = this.aggression;
      ball.launch(type == 0?power * 12 / 10:power * 11 / 10, 1);
      ball.update();
      ball.player = null;
      this.setupFormation();
      this.mateSide.clearActionTimers();
      this.mateBack.clearActionTimers();
      this.startActionDelay(250);
      ball.tick = ButtonUtil.randomUpTo(2) >= 1?3:-3;
   }

   /**
    * Fails for a rising ball in state 1 and for a ball on the other side. Otherwise the ball must
    * lie inside a square box of 1400 * reach / 10 on each axis, for example 1680 at reach 12,
    * before the height test.
    */
   public final boolean canIntercept(int reach, int heightOffset, int heightScale) {
      Ball ball;
      if((ball = this.world.getBall()).getState() == 1 && ball.getVerticalSpeed() > 0) {
         return false;
      } else if(this.getGoalSide() != ball.getSide()) {
         return false;
      } else {
         int range;
         if(ButtonUtil.abs(this.getCurX() - ball.getPosX()) > (range = 1400 * reach / 10)) {
            return false;
         } else if(ButtonUtil.abs(this.getCurY() - ball.getPosY()) > range) {
            return false;
         } else {
            // The player's reach top is its height plus 2300 plus heightOffset. Height
            // tolerance is range*heightScale/10: reach 12 gives range 1680, and with scale 10 the
            // tolerance is 1680.
            return ButtonUtil.abs(this.getHeight() + 2300 + heightOffset - ball.getHeight()) <= range * heightScale / 10;
         }
      }
   }

   /**
    * Restarts the rally count and sends both support mates to reposition now, with their delay
    * timers cleared.
    */
   public final void resetTeam() {
      this.world.getBall().setRallyCount(0);
      this.world.getBall().clearRallyPending();
      this.mateSide.clearActionTimers();
      this.mateBack.clearActionTimers();
      this.mateSide.moveOffBall();
      this.mateBack.moveOffBall();
   }

   /**
    * update never calls decide for the active player. Here it runs as soon as the input side
    * changes.
    */
   public final void setSide(byte side) {
      this.side = side;
      this.decide();
   }
}
