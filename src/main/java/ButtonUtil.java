import javax.microedition.midlet.MIDlet;

/**
 * The game's screen host: screens 0..9 are menus (a new MenuScreen each time), 11 is the match
 * (GameView). Holds the fonts, the text and character tables, the match phase and the points.
 */
public final class ButtonUtil extends GameScreen {
   public static byte[] smallAdvances;
   public static byte[] largeAdvances;
   public static char[] smallGlyphs;
   public static char[] largeGlyphs;
   public static final String[] playerNames = new String[]{"ANNA", "BELLA", "CARLA", "DORA", "EMMA", "FLORA", "GINA", "HELEN"};
   public static final String[] courtNames = new String[]{"COURT 1", "COURT 2", "COURT 3", "COURT 4", "COURT 5", "COURT 6"};
   // Two per character: the even one before the tournament (at most 6 lines at width 105), the odd
   // one after winning it (at most 4 lines).
   public static final String[] labels = new String[]{
      "Hi, I'm Anna. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Bella. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Carla. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Dora. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Emma. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Flora. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Gina. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!",
      "Hi, I'm Helen. Let's play our best and win the gold medal!", "We won the gold! Thank you, partner!"};
   // Steps 1..7, wrapped at 168. Steps 1, 2 and 5 show line 0 and then one line from index 2 on
   // (step 1: up, left, right, down as the demo walks), so line 1 is left blank.
   public static final String[] tutorialTexts = new String[]{
      "MOVING\n\n2/ Up = move up\n4/ Left = move left\n6/ Right = move right\n8/ Down = move down",
      "SERVING\n\nThe server holds the ball.\n5/ Fire = Serve",
      "PASSING\n5/ Fire = Pass the ball to your partner.",
      "SPIKING\n3 = Spike the ball over the net.",
      "BLOCKING\n\nThe ball comes at the net.\n3 = Block",
      "RECEIVING\n5/ Fire = Pass a ball that comes over the net.",
      "JUMPING\n3 = Jump. Jump at the net to block a ball that comes over."};
   public static final char[] digits = "0123456789".toCharArray();
   // Points a character needs. Four are free so the other teams can be drawn; 10 and 20 are the
   // two tiers that show NEW CHARACTERS.
   public static final int[] unlockScores = new int[]{0, 10, 0, 0, 20, 0, 10, 20};
   public static final int[] spreadTable = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
   public static final int[] speedTable = new int[]{5, 5, 5, 5, 5, 5, 5, 5};
   public static final int[] aggressionTable = new int[]{218, 218, 218, 218, 218, 218, 218, 218};
   public BitmapFont font;
   public BitmapFont itemFont;
   public BitmapFont titleFont;
   // The mode of the match: 0 free, 1 tournament.
   public int selection;
   // Set by CONTINUE: the next GameView.enter loads the saved match.
   public boolean pendingResume;
   // 0 none, 1 a match is suspended (RESUME GAME), 2 resume it on entering screen 11.
   private byte phase;
   private int points;
   private boolean changed;
   private MenuScreen menuScreen;
   private GameView gameView;

   public ButtonUtil(MIDlet midlet, byte firstScreen, short rendererSize, short soundSize) {
      super(midlet, rendererSize, soundSize);
      // 77 ms a frame is the 13 ticks a second that GameView.timeScale counts.
      this.setFramePeriod(77);
      this.font = new BitmapFont((short)2, fontAdvances, (byte)7, fontGlyphs);
      this.itemFont = this.font;
      this.titleFont = this.font;
      if (!RecordStoreUtil.storeExists(storeName)) {
         RecordStoreUtil.createStore(storeName);
         RecordStoreUtil.appendRecord(storeName, RecordStoreUtil.intToBytes(0));
         RecordStoreUtil.appendRecord(storeName, new byte[]{-1});
      }

      byte[] data = RecordStoreUtil.readRecord(storeName, 1);
      if (data.length >= 4) {
         this.points = RecordStoreUtil.bytesToInt(data[0], data[1], data[2], data[3]);
      }

      this.levels = new InputListener[12];
      this.setScreen(firstScreen);
   }

   public static int abs(int value) {
      return value < 0 ? -value : value;
   }

   public final void setScreen(byte screen) {
      if (this.menuScreen != null && this.getScreenState() != 11) {
         this.menuScreen.release();
      }

      this.currentLevel = screen;
      if (screen == 11) {
         // Only a resume keeps the suspended match; anything else starts from a new view.
         if (this.phase != 2 || this.gameView == null) {
            this.gameView = new GameView(this);
            this.phase = 0;
         } else {
            this.gameView.requestSoundUpdate();
         }

         this.levels[11] = this.gameView;
         this.gameView.enter();
      } else {
         this.menuScreen = new MenuScreen(this);
         this.levels[screen] = this.menuScreen;
         this.menuScreen.buildMenu();
      }

   }

   public final byte getMatchState() {
      return this.phase;
   }

   public final void setPhase(byte phase) {
      this.phase = phase;
   }

   public final void newGame() {
      this.pendingResume = false;
      RecordStoreUtil.writeRecord(storeName, 2, new byte[]{-1});
   }

   // Record 2: selection, currentPlayer, opponentIndex, round, then scores (6), pair results (12),
   // lineup (8), outfits (8) and courts (4).
   public final void storeState(boolean save, GameView view) {
      VolleyMatch match = view.getMatch();
      if (save) {
         byte[] data = new byte[42];
         data[0] = (byte)match.selection;
         data[1] = (byte)match.currentPlayer;
         data[2] = (byte)match.opponentIndex;
         data[3] = match.getRoundNumber();
         System.arraycopy(match.getScores(), 0, data, 4, 6);
         System.arraycopy(match.getPairResults(), 0, data, 10, 12);

         for(int index = 0; index < 8; ++index) {
            data[22 + index] = match.lineup[index];
            data[30 + index] = (byte)match.getOutfit(index);
         }

         System.arraycopy(match.courts, 0, data, 38, 4);
         RecordStoreUtil.writeRecord(storeName, 2, data);
      } else {
         byte[] data = RecordStoreUtil.readRecord(storeName, 2);
         if (data.length != 42) {
            return;
         }

         match.selection = data[0];
         this.selection = data[0];
         match.currentPlayer = data[1];
         match.opponentIndex = data[2];
         match.setRoundIndex(data[3]);
         System.arraycopy(data, 4, match.getScores(), 0, 6);
         byte[] pairResults = new byte[12];
         System.arraycopy(data, 10, pairResults, 0, 12);
         match.setPairResults(pairResults);

         for(int index = 0; index < 8; ++index) {
            match.setLineup(index, data[22 + index]);
            match.setOutfit(index, data[30 + index]);
         }

         System.arraycopy(data, 38, match.courts, 0, 4);
      }
   }

   public final int getPoints() {
      return this.points;
   }

   public final void setPoints(int points) {
      this.points = points;
   }

   public final void markChanged(boolean changed) {
      this.changed = changed;
   }

   public final void saveRecords() {
      if (this.changed) {
         RecordStoreUtil.writeRecord(storeName, 1, RecordStoreUtil.intToBytes(this.points));
         this.changed = false;
      }

   }

   static {
      // The font art is a placeholder: every printable ASCII character, one fixed advance per font.
      fontGlyphs = new char[95];
      fontAdvances = new byte[95];
      smallAdvances = new byte[95];
      largeAdvances = new byte[95];

      for(int index = 0; index < 95; ++index) {
         fontGlyphs[index] = (char)(32 + index);
         fontAdvances[index] = 6;
         smallAdvances[index] = 4;
         largeAdvances[index] = 8;
      }

      smallGlyphs = fontGlyphs;
      largeGlyphs = fontGlyphs;
   }
}
