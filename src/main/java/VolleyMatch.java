/**
 * Runs the menus, match flow and tournament screens around a volleyball game as a numbered state
 * machine. keyPressed records an intent in inputCode and arms a timer; tick counts it down, then
 * either lets updateEntities act on the intent or, during a transition, enters pendingState, runs
 * that state's entry steps and often chains the next startTransition. paint draws the screen for
 * the current state, animating from the same timer fields. Set scores per round in scoreBytes feed
 * setWins via countSets and, in a tournament, pairResults, which countWins ranks. loadImages must
 * run before drawing, since its measured sizes divide and offset coordinates.
 */
public final class VolleyMatch {
    /**
     * -1 is the state whose entry sets up the ball, the server and the court music; isActive
     * reports false only for it, so keyPressed ignores keys then. Every other value picks the
     * screen in paint and the handlers in tick and updateEntities.
     */
    public int state = -1;
    /**
     * Step of the tutorial in state 14: 0 is the yes/no prompt and 1 to 7 are the lessons;
     * updateEntities moves it by one per key.
     */
    public int subState = 0;
    /**
     * Counts tutorial draw calls; each demo script restarts when it passes 20 or 50.
     */
    public int frameTimer = 999;
    /**
     * State that tick enters when the running transition timer expires; written only by
     * startTransition.
     */
    private int pendingState = -1;
    /**
     * Game mode: 1 leads from the outfit wheel to the standings and pair results, 0 leads to the
     * court wheel and a single match whose win is worth one point.
     */
    public int selection = -1;
    /**
     * Width of image 115, measured in loadImages; drawSingleDialog centres that image with it.
     */
    private static int panelOffset = 0;
    /**
     * Each row is read as source x, source y, width and height inside image 11; drawArrows uses
     * rows 5 and 6, and row 6 is also the blinking slot cursor.
     */
    public static final byte[][] spriteRects = {{0, 0, 17, 9}, {0, 9, 38, 9}, {0, 18, 25, 9}, {0, 27, 45, 9}, {0, 36, 29, 11}, {17, 1, 11, 8}, {28, 1, 11, 8}};
    /**
     * Width of each of the 8 characters in the packed figure strip; loadImages sums them into
     * tileOffsetsX, so their order must match the strip.
     */
    private static final byte[] tileWidths = {34, 32, 36, 37, 32, 36, 33, 33};
    private static final short[] tileOffsetsX = new short[8];
    /**
     * Used as widths in the label strip: drawCharacter cuts each label this wide, and loadImages
     * sums them into tileOffsetsY.
     */
    private static final byte[] tileHeights = {32, 21, 27, 28, 23, 28, 25, 26};
    /**
     * Each row holds the negative source offset at indices 0 and 1 and the width and height at 2
     * and 3 of a title cut from image 172; row 0 serves the court wheel, 1 the outfit wheel, and 2
     * and 3 the character choice.
     */
    private static final short[][] panelRects = {{0, 0, 34, 15}, {-34, 0, 75, 15}, {-109, 0, 27, 15}, {-136, 0, 72, 15}};
    private static final short[] tileOffsetsY = new short[8];
    /**
     * drawResult offsets from the board's left edge: index 1 is the opponentIndex column, 2 the
     * currentPlayer column and 3 places the result text.
     */
    private static final byte[] columnX = {9, 45, 115, 66};
    /**
     * drawResult offsets from the board's top: index 0 is the names row, 1 the first table line, 2
     * the row pitch, and 3 plus 40 the result text.
     */
    private static final byte[] rowY = {10, 29, 20, 84};
    /**
     * Sizes cached by the first loadImages call; until then they are 0, and stripeWidth and
     * gridStepX are used as modulo divisors, so drawing first throws.
     */
    private static short stripeWidth;
    private static short stripeHeight;
    /**
     * Doubles as the flag for loadImages: while it is 0 all sizes are measured again.
     */
    private static short logoHeight = 0;
    private static short logoX = 0;
    private static short logoY = 0;
    private static short shadowHeight = 0;
    private static short cellWidth = 0;
    private static short cellHeight = 0;
    private static short edgeWidth = 0;
    private static short edgeHeight = 0;
    private static short gridStepX = 0;
    private static short gridStepY = 0;
    private static short gridColumns = 0;
    private static short gridRows = 0;
    private static short boardWidth = 0;
    private static short boardHeight = 0;
    private static short extraOffset = 0;
    private static short buttonWidth = 0;
    private static short headerHeight = 0;
    /**
     * Number of teams; getPairScore covers team indices 0 to 3 only, and the computer match-ups in
     * tick assume four teams.
     */
    private final int playerCount;
    /**
     * Sets per match held in scoreBytes; countSets reads this many, and drawResult lists at most
     * 3.
     */
    private final int matchLength;
    /**
     * Two bytes per set at roundIndex * 2: the opponentIndex side first, then the currentPlayer
     * side.
     */
    private final byte[] scoreBytes;
    /**
     * Outfit of every character slot, two per team; slot 0 comes from the outfit wheel, and
     * startTournament draws the rest at random.
     */
    public final byte[] outfits;
    /**
     * Court of each team, read through currentPlayer in getCourt.
     */
    public final byte[] courts;
    /**
     * Character of each team member, two per team: lineup[2t] and lineup[2t + 1] belong to team t.
     */
    public final byte[] lineup;
    /**
     * Last intent from keyPressed: 1 and 2 turn a wheel, 5 confirms and 6 goes back.
     * updateEntities also writes it to script automatic steps on the outfit and court wheels.
     */
    public int inputCode = 0;
    /**
     * Wheel position for the slot being chosen, at index subSelection; the outfit and court wheels
     * use index 0. tick zeroes both entries on every state change.
     */
    private short[] selectorValues = new short[2];
    /**
     * 0 while the first character is chosen, 1 for the partner.
     */
    private int subSelection = 0;
    /**
     * Ticks since startTimer; it keeps counting after the timer ends and drives blinking through
     * tickCount >> 2 & 1, which flips every 4 ticks.
     */
    public int tickCount = 0;
    /**
     * Ticks since the last state change; keyPressed refuses keys until it reaches
     * gameView.timeScale, and wheelRadius grows the wheel over the same span.
     */
    private int idleTicks = 0;
    public int durationTicks = 1;
    /**
     * True from startTimer until tick sees tickCount reach durationTicks; while it is set,
     * keyPressed ignores keys outside the tutorial.
     */
    public boolean timerActive = false;
    /**
     * Set by startTransition unless the state is 12; while set, the expiring timer switches state
     * instead of calling updateEntities.
     */
    private boolean inTransition = false;
    /**
     * Set by awardPoints; drawUnlocks prints one line for each of these three flags that is true.
     */
    private boolean showNewCourts = false;
    private boolean showNewBikinis = false;
    /**
     * True while a locked outfit or court is being turned back automatically; the confirm that
     * ends the return only clears it.
     */
    private boolean holdFlag = false;
    private boolean showNewCharacters = false;
    /**
     * Team now facing team opponentIndex; in a tournament state 5 steps it through the other
     * teams.
     */
    public int currentPlayer = 0;
    /**
     * Team on score side 0; a winnerIndex equal to it is shown as YOU WIN and earns points.
     */
    public int opponentIndex = 0;
    private int winnerIndex;
    /**
     * Set now being played; selects the pair of bytes in scoreBytes.
     */
    private int roundIndex = 0;
    private int lastHit = 0;
    /**
     * Per-set copy of scoreBytes made by countSets for drawResult.
     */
    private byte[][] roundResults;
    /**
     * Sets won by side 0 and side 1, rebuilt by countSets; two set wins end a match.
     */
    private byte[] setWins;
    /**
     * Two bytes per pair of teams in the order (0,1), (0,2), (0,3), (1,2), (1,3), (2,3), with the
     * lower team's score first.
     */
    private byte[] pairResults;
    /**
     * Pair wins per team, filled by countWins when every team has played.
     */
    private byte[] playerWins;
    /**
     * True while a tiebreak is played after the standings; it keeps currentPlayer from advancing
     * and the computer results from being drawn again.
     */
    private boolean extendRound = false;
    /**
     * Toggled by keys in state 12; makes the credits rise 4 pixels a tick instead of 1.
     */
    private boolean fastScroll = false;
    /**
     * Wrapped lines of the credits in state 12 or of the current tutorial step; null otherwise.
     */
    private String[] helpText;
    /**
     * Y of the credits in state 12, falling each tick until it reaches scrollLimit.
     */
    private int textScroll = 0;
    /**
     * Left edge of the credits panel in state 12; the scene is drawn behind it while the value is
     * above 0.
     */
    private int textFade = 0;
    private int scrollLimit = -9999999;
    private BitmapFont font;
    public final GameView gameView;
    // quarter-wave sine table in 1/1024 units, one entry per degree
    public static final short[] sineTable = new short[91];
    /**
     * Sound setting saved by startTournament and restored when the tutorial or the credits end,
     * since both mute sound.
     */
    private boolean soundEnabled = false;
    /**
     * Grows by 2 each tick; the dialog screens use it as the count of letters typed so far.
     */
    private int animTimer = 0;
    /**
     * Total letters in the dialog lines, summed when state 16 or 17 is entered.
     */
    private int textLength = 0;
    private char[][] leftLines;
    private char[][] rightLines;
    /**
     * Wrap width of dialog text and inner width of each dialog box.
     */
    private int textWidth = 105;
    /**
     * Where the standings screen goes on confirm: 1 for the next match, 6 for a tiebreak, 8 for
     * the final result.
     */
    private int nextStateAfterRound;
    public int optionCount = 1;
    public int selectedOption = 0;
    /**
     * Set when the tutorial starts; the next paint resets outfit 0 and team colours once.
     */
    private boolean introDone = false;
    /**
     * Dialog layout: padding inside the border, the two box positions of drawDialog, the single
     * box of drawSingleDialog, and the line pitch.
     */
    private static int padding = 5;
    private static int box1X = 52;
    private static int box1Y = 52;
    private static int box2X = 17;
    private static int box2Y = 124;
    private static int listX = 17;
    private static int listY = 166;
    private static int lineHeight = 10;
    /**
     * Which of the four tank directions tutorial step 1 is showing.
     */
    private int cycleIndex = 0;
    /**
     * Reused buffer for one standings cell such as 2, -, 1, so drawing allocates nothing.
     */
    char[] scoreChars = new char[3];
    /**
     * Horizontal shift of the background stripes, wrapping at twice the stripe width.
     */
    private short scrollPhase;
    private final char[] digitPair = new char[2];
    int[] scorePair = new int[2];
    /**
     * Two-digit text for each side of the current set, filled by updateScoreDigits.
     */
    char[][] scoreDigits = new char[][]{{'0', '0'}, {'0', '0'}};
    /**
     * Pairs of source offset and width, indexed through GameView.kindMap of an outfit, for cutting
     * outfit icons in drawOutfitSelect.
     */
    private static final byte[] trophyRects = {0, 11, 11, 15, 26, 16, 0, 11, 0, 11, 0, 11};
    public static int previewSprite = 8;
    private int pauseTicks = 0;
    private int waveOffset = 0;
    /**
     * Height of the bars that close over the top and bottom of the screen; drawBars moves it each
     * frame, and drawCourtSelect clips the court strip inside them.
     */
    private int panelSlide = 0;
    /**
     * Track last asked for; applySound starts it only when soundDirty shows it differs from the
     * one playing.
     */
    private static int lastSoundId = -1;
    private static boolean lastSoundLoop = false;
    public static boolean soundDirty = false;

    /**
     * Sizes every array from the team and set counts; scoreBytes, outfits and lineup hold two
     * entries per set or team.
     */
    public VolleyMatch(int playerCount, int matchLength, GameView gameView) {
        this.playerCount = playerCount;
        this.matchLength = matchLength;
        this.scoreBytes = new byte[matchLength << 1];
        this.outfits = new byte[playerCount << 1];
        this.courts = new byte[playerCount];
        this.lineup = new byte[playerCount << 1];
        this.gameView = gameView;
        this.font = gameView.mainSprite;
        this.roundResults = new byte[this.matchLength][2];
        this.setWins = new byte[2];
        this.playerWins = new byte[playerCount];
        // one pair of scores for every match-up between two players
        int remaining;
        // remaining counts down to 0, adding each value: (n - 1) + (n - 2) + ... + 1 = n(n - 1) / 2
        // pairs for n players. Example: 4 teams give 6 pairs and 12 bytes, matching the six slots
        // used by getPairScore.
        int pairCount = remaining = playerCount - 1;
        while (remaining > 0) {
            remaining--;
            pairCount += remaining;
        }
        this.pairResults = new byte[pairCount << 1];
    }

    /**
     * Court of the team in play; values up to 2 and from 3 pick different backgrounds and music.
     */
    public final int getCourt() {
        return this.courts[this.currentPlayer];
    }

    public final int getSetWins(int n) {
        return this.setWins[n];
    }

    /**
     * Advances one frame. transitionDone is read before tickCount grows, so a timer of n ticks
     * fires on call n + 1 after startTimer: with durationTicks 8 it fires when tickCount is
     * already 8.
     */
    public final void tick() {
        boolean transitionDone = this.timerActive && this.tickCount >= this.durationTicks;
        this.tickCount++;
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
        }
        this.animTimer += 2;
        // Capped so the counter cannot overflow; it is only compared against timeScale.
        if (this.idleTicks < 10000) {
            this.idleTicks++;
        }
        if (this.inTransition) {
            if (transitionDone) {
                this.timerActive = false;
                this.selectorValues[0] = 0;
                this.selectorValues[1] = 0;
                // The new state is entered first; the first switch prepares resources for it, and
                // the second, run after sound and idle time are reset, decides what follows.
                this.state = this.pendingState;
                Graphics2 canvas = this.gameView.canvas;
                switch (this.state) {
                    case -1:
                    case 12: {
                        // States -1 and 12 reload the game assets: the cache is dropped and the
                        // canvas toggled before loadAssets, then team colours and lineup are
                        // reapplied.
                        canvas.clearCache();
                        canvas.setActive(false);
                        canvas.setActive(true);
                        this.gameView.loadAssets(false);
                        this.gameView.applyTeamColors();
                        this.gameView.applyLineup();
                        Player.isPaused = false;
                        if (this.state == 12) {
                            this.currentPlayer = 1;
                            this.roundIndex = 0;
                            this.gameView.reset();
                            // The credits start two line pitches below the 208-pixel screen.
                            // drawEnding puts line i at textScroll + (i + 1) * 2 * lineHeight, so
                            // at scrollLimit the last line sits at y 104, mid-screen.
                            this.textScroll = 208 + this.font.getLineHeight() * 2;
                            this.textFade = 176;
                            this.fastScroll = false;
                            this.gameView.activeTank = null;
                            this.gameView.cameraMode = 1;
                            this.helpText = this.font.wrapText("HERE COMES THE MOST CRITICAL MOMENT EVER! THE BALL COMES AND THE GIRLS DEFTLY VOLLEYS IT OVER THE NET, IT SLIPS PASS THE OPPONENT'S FINGERTIPS AND LANDS IN A THUD. HIGH FIVES IN THE AIR, THE GIRLS ARE READY TO COMPETE IN OLYMPICS.\n\n\n\n\n\n\n\nACME GAMES 2005".toCharArray(), 117);
                            this.scrollLimit = -(this.font.getLineHeight() << 1) * this.helpText.length + 104;
                            SoundManager.setEnabled(false);
                            break;
                        }
                        this.helpText = null;
                        this.gameView.activeTank = this.gameView.tanks[0];
                        // Puts the first tank on the ground, marks the ball not ready, and moves
                        // the ball's player to row 3 of its column with current and target Y equal
                        // before queueing the court music.
                        this.gameView.activeTank.setHeight(0);
                        this.gameView.activeTank.verticalSpeed = 0;
                        this.gameView.getBall().ready = false;
                        this.gameView.cameraMode = 0;
                        Player server = this.gameView.getBall().player;
                        server.placeInCell(server.getColumn(), 3);
                        server.setCurY(server.getTargetY());
                        server.clampTarget();
                        this.playCourtMusic();
                        break;
                    }
                    case 0:
                    case 14: {
                        this.gameView.cameraX = 0;
                        this.gameView.cameraY = 0;
                        canvas.setActive(false);
                        canvas.clearCache();
                        canvas.setActive(true);
                        break;
                    }
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9: {
                        if (this.state == 9) {
                            this.courts[1] = (byte) this.selectorValues[0];
                        }
                        break;
                    }
                    case 4: {
                        this.gameView.buildPreviewPalette();
                        break;
                    }
                    default:
                        break;
                }
                // Entering state 13 leaves the queued track unplayed, so the current music
                // continues.
                if (this.state != 13) {
                    applySound();
                }
                this.subSelection = 0;
                this.inTransition = false;
                // Restarting idleTicks makes keys wait another timeScale ticks while the wheel
                // grows in.
                this.idleTicks = 0;
                switch (this.state) {
                    case 1:
                    case 6: {
                        // The first tournament match (currentPlayer 1 with selection 1) goes
                        // through dialog state 16; every other match starts play after 4 seconds.
                        if (this.currentPlayer == 1 && this.state == 1 && this.selection == 1) {
                            this.startTransition(16, 4000);
                            break;
                        }
                        this.startTransition(-1, 4000);
                        this.gameView.reset();
                        break;
                    }
                    case 2: {
                        // Single match: a win adds one point, and awardPoints then picks state 10
                        // or 7; a loss goes to 7. Records are saved either way.
                        if (this.selection == 0) {
                            if (this.winnerIndex == this.opponentIndex) {
                                this.awardPoints(1);
                            } else {
                                this.startTransition(7, 4000);
                            }
                            this.gameView.game.saveRecords();
                            break;
                        }
                        if (this.selection == 1) {
                            if (!this.extendRound) {
                                // scores for the match-ups between the computer players
                                byte firstScore = (byte) ButtonUtil.randomUpTo(3);
                                // One of the two computer teams ends on 2 sets: if firstScore is
                                // not 2 the second side gets 2, otherwise the second side is
                                // random.
                                byte secondScore = firstScore != 2 ? 2 : (byte) ButtonUtil.randomUpTo(2);
                                // The two teams among 1 to 3 other than currentPlayer play each
                                // other, so this switch assumes four teams.
                                switch (this.currentPlayer) {
                                    case 1:
                                        this.setPairScore(2, 3, 0, firstScore);
                                        this.setPairScore(2, 3, 1, secondScore);
                                        break;
                                    case 2:
                                        this.setPairScore(1, 3, 0, firstScore);
                                        this.setPairScore(1, 3, 1, secondScore);
                                        break;
                                    case 3:
                                        this.setPairScore(1, 2, 0, firstScore);
                                        this.setPairScore(1, 2, 1, secondScore);
                                        break;
                                    default:
                                        break;
                                }
                                // Team 0's set count from this match goes into its pair with
                                // currentPlayer, with setWins[0] as team 0's side.
                                this.setPairScore(0, this.currentPlayer, 0, this.setWins[0]);
                                this.setPairScore(0, this.currentPlayer, 1, this.setWins[1]);
                            }
                            this.startTransition(5, 4000);
                        }
                        break;
                    }
                    case 3: {
                        // A set has ended: while neither side has 2 set wins the next set starts,
                        // otherwise the match winner is shown in state 2.
                        this.roundIndex++;
                        if (this.setWins[0] < 2 && this.setWins[1] < 2) {
                            this.gameView.startRound();
                            this.startTransition(-1, 3500);
                            this.updateScoreDigits();
                            break;
                        }
                        this.winnerIndex = this.matchWinner();
                        this.startTransition(2, 3500);
                        break;
                    }
                    case 5: {
                        // Standings confirmed. After a tiebreak the tiebreak winner decides;
                        // otherwise the next team becomes currentPlayer.
                        if (!this.extendRound) {
                            this.currentPlayer++;
                        }
                        if (this.extendRound) {
                            this.winnerIndex = this.matchWinner();
                            this.nextStateAfterRound = 8;
                            this.extendRound = false;
                            break;
                        }
                        if (this.currentPlayer >= this.playerCount) {
                            // Every team has played: each team's pair wins are counted and
                            // compared with team 0's.
                            for (int n = 0; n < this.playerCount; n++) {
                                this.playerWins[n] = (byte) this.countWins(n);
                            }
                            byte playerScore = this.playerWins[0];
                            boolean tied = false;
                            boolean beaten = false;
                            int leader = 0;
                            // leader ends as the last team whose count equals or passes team 0's;
                            // tied means some team matched team 0, beaten that some team passed
                            // it. Example: wins 2, 1, 2, 0 give tied, not beaten, leader 2.
                            for (int n = 1; n < this.playerCount; n++) {
                                if (this.playerWins[n] == playerScore) {
                                    tied = true;
                                    leader = n;
                                } else if (this.playerWins[n] > playerScore) {
                                    beaten = true;
                                    leader = n;
                                }
                            }
                            // Only a tie with nobody ahead sends team 0 into a tiebreak against
                            // leader, through state 6 and a fresh score sheet; any other outcome
                            // ends the tournament in state 8 with leader as winner, which is team
                            // 0 when no team reached its count.
                            if (tied && !beaten) {
                                this.extendRound = true;
                                this.roundIndex = 0;
                                this.clearScores();
                                this.currentPlayer = leader;
                                this.nextStateAfterRound = 6;
                                this.updateScoreDigits();
                                break;
                            }
                            this.winnerIndex = leader;
                            this.currentPlayer = this.winnerIndex;
                            this.nextStateAfterRound = 8;
                            break;
                        }
                        // More teams to play: the next match starts after the versus screen with
                        // cleared set scores.
                        this.nextStateAfterRound = 1;
                        this.roundIndex = 0;
                        this.gameView.startRound();
                        this.clearScores();
                        this.updateScoreDigits();
                        break;
                    }
                    case 7: {
                        // A tournament won by team 0 shows the closing dialog in state 17, then
                        // the credits; anything else returns to the menu.
                        if (this.selection == 1 && this.winnerIndex == 0) {
                            this.startTransition(17, 10);
                            break;
                        }
                        this.gameView.exitToMenu();
                        break;
                    }
                    case 8: {
                        // Tournament reward: team 0's pair wins, doubled when winnerIndex is
                        // opponentIndex, so 3 wins and a title give 6 points.
                        int points = this.playerWins[0];
                        if (this.winnerIndex == this.opponentIndex) {
                            points <<= 1;
                        }
                        this.awardPoints(points);
                        this.gameView.game.saveRecords();
                        break;
                    }
                    case 10: {
                        this.startTransition(7, 4000);
                        break;
                    }
                    case 11: {
                        this.gameView.canvas.clearCache();
                        this.gameView.exitToMenu();
                        break;
                    }
                    case 16: {
                        this.animTimer = 0;
                        this.textLength = 0;
                        // Each character has two texts in ButtonUtil.labels: entry 2c here and 2c
                        // + 1 in state 17. Both are wrapped to textWidth and their letters summed
                        // into textLength for the typing.
                        String[] leftText = this.gameView.game.font.wrapText(ButtonUtil.labels[this.lineup[0] * 2].toCharArray(), this.textWidth);
                        this.leftLines = new char[leftText.length][];
                        for (int line = 0; line < leftText.length; line++) {
                            this.leftLines[line] = leftText[line].toCharArray();
                            this.textLength += this.leftLines[line].length;
                        }
                        String[] rightText = this.gameView.game.font.wrapText(ButtonUtil.labels[this.lineup[1] * 2].toCharArray(), this.textWidth);
                        this.rightLines = new char[rightText.length][];
                        for (int line = 0; line < rightText.length; line++) {
                            this.rightLines[line] = rightText[line].toCharArray();
                            this.textLength += this.rightLines[line].length;
                        }
                        break;
                    }
                    case 17: {
                        this.animTimer = 0;
                        this.textLength = 0;
                        String[] leftText = this.gameView.game.font.wrapText(ButtonUtil.labels[this.lineup[0] * 2 + 1].toCharArray(), this.textWidth);
                        this.leftLines = new char[leftText.length][];
                        for (int line = 0; line < leftText.length; line++) {
                            this.leftLines[line] = leftText[line].toCharArray();
                            this.textLength += this.leftLines[line].length;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (transitionDone) {
            // Outside a transition, an expired timer hands the recorded intent to updateEntities.
            this.timerActive = false;
            this.updateEntities();
        }
        // Credits: the text rises 1 pixel a tick, or 4 with fastScroll, then textFade shrinks by
        // 2; gameView advances only while either value moves.
        if (this.state == 12) {
            if (this.textScroll > this.scrollLimit) {
                this.textScroll -= this.fastScroll ? 4 : 1;
                this.gameView.advance();
            } else if (this.textFade > 0) {
                this.textFade -= 2;
                this.gameView.advance();
            }
            // Above 58 textFade also drops by 5 each tick, so the panel opens from 176 to 56 in 24
            // ticks and holds there until the scroll ends.
            if (this.textFade > 58) {
                this.textFade -= 5;
            }
        }
    }

    /**
     * Adds to the saved total and flags the unlocks crossed: a bikini every 3 points and a court
     * every 5, both only from totals below 30, plus characters at unlockScores[1] and [4].
     * Example: 5 to 7 crosses 6, giving only NEW BIKINIS; 8 to 10 crosses 9 and 10, giving both.
     */
    private void awardPoints(int points) {
        ButtonUtil game = this.gameView.game;
        int before = game.getPoints();
        int after = before + points;
        game.setPoints(after);
        game.markChanged(true);
        this.showNewBikinis = before / 3 != after / 3 && before < 30;
        this.showNewCourts = before / 5 != after / 5 && before < 30;
        this.showNewCharacters = before < ButtonUtil.unlockScores[1] && after >= ButtonUtil.unlockScores[1]
                || before < ButtonUtil.unlockScores[4] && after >= ButtonUtil.unlockScores[4];
        // Nothing new leads straight to state 7; otherwise state 10 shows the unlocks and then
        // goes on to 7.
        if (!this.showNewBikinis && !this.showNewCourts && !this.showNewCharacters) {
            this.startTransition(7, 4000);
            return;
        }
        this.startTransition(10, 4000);
    }

    /**
     * Side 0 on 2 sets means team opponentIndex won; anything else credits currentPlayer, so the
     * result only means something once a side has 2 sets.
     */
    private int matchWinner() {
        if (this.setWins[0] >= 2) {
            return this.opponentIndex;
        }
        return this.currentPlayer;
    }

    /**
     * Resets the canvas, rebuilds setWins from all matchLength sets and switches to state 3 at
     * once. The -1 delay leaves a 1-tick timer, so state 3's follow-up steps (roundIndex++ and the
     * next set or the result) run on the tick after the one made here.
     */
    public final void resumeRound() {
        Graphics2 canvas = this.gameView.canvas;
        canvas.setActive(false);
        canvas.clearCache();
        canvas.setActive(true);
        this.countSets(this.matchLength);
        this.startTransition(3, -1);
        this.tick();
    }

    /**
     * Acts on inputCode once its timer has run out; each screen state reads it its own way, and
     * most leave through startTransition.
     */
    private void updateEntities() {
        int points = this.gameView.game.getPoints();
        switch (this.state) {
            case 0:
                switch (this.inputCode) {
                    case 1:
                    case 2:
                        // Adding 8 keeps the modulo non-negative: from 0, inputCode 2 gives (0 - 1
                        // + 8) % 8 = 7.
                        this.selectorValues[this.subSelection] = (short) ((this.selectorValues[this.subSelection] + (this.inputCode == 1 ? 1 : -1) + 8) % 8);
                        // The wheel may rest on a locked or duplicate character, but lineup takes
                        // only unlocked ones, and the partner must differ from lineup[0].
                        if (points >= ButtonUtil.unlockScores[this.selectorValues[this.subSelection]]
                                && (this.subSelection == 0 || this.subSelection == 1 && this.selectorValues[this.subSelection] != this.lineup[0])) {
                            this.lineup[this.subSelection] = (byte) this.selectorValues[this.subSelection];
                        }
                        break;
                    case 5:
                        if (points >= ButtonUtil.unlockScores[this.selectorValues[this.subSelection]]) {
                            if (this.subSelection == 1) {
                                // Confirming the partner is refused while it equals the first
                                // character.
                                if (this.selectorValues[1] == this.lineup[0]) {
                                    return;
                                }
                                // the other teams get random unlocked characters
                                for (int slot = 2; slot < this.lineup.length; slot++) {
                                    // Redrawn until unlocked and unlike the slot before; slots 2
                                    // and 3, the next team, must also differ from team 0's pair
                                    // and from slot - 2, while later slots avoid only their
                                    // neighbour.
                                    do {
                                        this.lineup[slot] = (byte) ButtonUtil.randomUpTo(8);
                                    } while (points < ButtonUtil.unlockScores[this.lineup[slot]] || this.lineup[slot] == this.lineup[slot - 1] || slot <= 3
                                            && (this.lineup[slot] == this.lineup[0] || this.lineup[slot] == this.lineup[1] || this.lineup[slot] == this.lineup[slot - 2]));
                                }
                                this.startTransition(4, 500);
                                break;
                            }
                            // Confirming the first character moves to the partner slot and
                            // proposes a random unlocked partner unlike lineup[0].
                            this.subSelection = 1;
                            do {
                                this.lineup[1] = (byte) ButtonUtil.randomUpTo(8);
                            } while (points < ButtonUtil.unlockScores[this.lineup[1]] || this.lineup[1] == this.lineup[0]);
                            this.selectorValues[1] = this.lineup[1];
                        }
                        break;
                    case 6:
                        // Back from the partner returns to the first slot; back from the first
                        // slot leaves after 0.5 s for state 11, which exits to the menu.
                        if (this.subSelection == 1) {
                            this.subSelection = 0;
                            this.selectorValues[0] = this.selectorValues[1];
                            break;
                        }
                        this.startTransition(11, 500);
                        break;
                    default:
                        break;
                }
                return;
            case 4: {
                // Outfit n is unlocked once points / 3 reaches n, so 7 points unlock outfits 0 to
                // 2.
                int unlocked = this.gameView.game.getPoints() / 3;
                switch (this.inputCode) {
                    case 1:
                    case 2: {
                        int step = this.inputCode == 1 ? 1 : -1;
                        this.selectorValues[0] = (short) ((this.selectorValues[0] + step + 10) % 10);
                        // During the automatic return the wheel steps every 300 ms; reaching the
                        // saved outfit swaps the intent to 5, whose next run only clears holdFlag.
                        if (this.holdFlag) {
                            if (this.selectorValues[0] == this.outfits[0]) {
                                this.inputCode = 5;
                            }
                            this.startTimer(300);
                            return;
                        }
                        if (this.selectorValues[0] <= unlocked) {
                            this.outfits[0] = (byte) this.selectorValues[0];
                            return;
                        }
                        return;
                    }
                    case 5:
                        // a locked choice scrolls back to the current one
                        if (this.selectorValues[0] > unlocked) {
                            this.inputCode = 2;
                            this.holdFlag = true;
                            this.startTimer(300);
                            return;
                        }
                        if (this.holdFlag) {
                            this.holdFlag = false;
                            return;
                        }
                        // An unlocked outfit confirmed: single matches choose a court next,
                        // tournaments show the standings.
                        if (this.selection == 0) {
                            this.startTransition(9, 500);
                            return;
                        }
                        if (this.selection == 1) {
                            this.startTransition(5, 500);
                            return;
                        }
                        return;
                    case 6:
                        this.startTransition(0, 500);
                        return;
                    default:
                        return;
                }
            }
            case 5:
                this.startTransition(this.nextStateAfterRound, 10);
                return;
            case 9: {
                // Court n is unlocked once points / 5 reaches n.
                int unlocked = this.gameView.game.getPoints() / 5;
                switch (this.inputCode) {
                    case 1:
                    case 2:
                        // An unlocked court goes to both teams; the holdFlag return works as on
                        // the outfit wheel, aiming at courts[0].
                        this.selectorValues[0] = (short) ((this.selectorValues[this.subSelection] + (this.inputCode == 1 ? 1 : -1) + 6) % 6);
                        if (this.holdFlag) {
                            if (this.selectorValues[0] == this.courts[0]) {
                                this.inputCode = 5;
                            }
                            this.startTimer(300);
                            break;
                        }
                        if (this.selectorValues[0] <= unlocked) {
                            this.courts[0] = (byte) this.selectorValues[0];
                            this.courts[1] = (byte) this.selectorValues[0];
                        }
                        break;
                    case 5:
                        if (this.selectorValues[0] > unlocked) {
                            this.inputCode = 2;
                            this.holdFlag = true;
                            this.startTimer(300);
                            return;
                        }
                        if (this.holdFlag) {
                            this.holdFlag = false;
                            return;
                        }
                        this.startTransition(1, 500);
                        break;
                    case 6:
                        this.startTransition(4, 500);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 13:
                switch (this.inputCode) {
                    case 1:
                    case 2:
                        // Up (1) moves to the previous option and down to the next, wrapping
                        // through optionCount.
                        this.selectedOption = (this.selectedOption + (this.inputCode == 1 ? -1 : 1) + this.optionCount) % this.optionCount;
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                // At step 0, back returns to character select and confirm mutes sound, pauses
                // players and opens step 1. Steps 1 to 7 go back or forward by one, and confirming
                // step 7 returns to state 0.
                switch (this.subState) {
                    case 0:
                        if (this.inputCode == 6) {
                            SoundManager.setEnabled(this.soundEnabled);
                            this.startTransition(0, 0);
                            Player.isPaused = false;
                            break;
                        }
                        Player.isPaused = true;
                        SoundManager.setEnabled(false);
                        this.introDone = true;
                        this.subState++;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (this.inputCode == 6) {
                            this.subState--;
                            break;
                        }
                        if (this.subState == 7) {
                            SoundManager.setEnabled(this.soundEnabled);
                            this.startTransition(0, 0);
                            break;
                        }
                        this.subState++;
                        break;
                    default:
                        break;
                }
                // Step 1 places the first tank in cell (1, 1) and restarts its four-direction
                // cycle.
                if (this.subState == 1) {
                    this.gameView.tanks[0].placeInCell(1, 1);
                    this.gameView.tanks[0].snapToTarget();
                    this.cycleIndex = 0;
                }
                if (this.subState == 0) {
                    this.helpText = null;
                } else {
                    this.helpText = this.font.wrapText(ButtonUtil.tutorialTexts[this.subState - 1].toCharArray(), 168);
                }
                // Forces each step's demo script to start on the next draw, since the scripts wait
                // for frameTimer to pass 20 or 50.
                this.frameTimer = 999999;
                return;
            case 16:
                // After the pre-match dialog, play starts 2 seconds later.
                this.startTransition(-1, 2000);
                this.gameView.reset();
                return;
            case 17:
                this.startTransition(12, 1000);
                return;
            default:
                break;
        }
    }

    /**
     * Schedules pendingState after delay ms and queues its music now; tick applies the sound when
     * the state is entered. In state 12 inTransition stays false, so the expiring timer calls
     * updateEntities instead of switching.
     */
    public final void startTransition(int nextState, int delay) {
        if (this.state != 12) {
            this.inTransition = true;
        }
        this.pendingState = nextState;
        switch (this.pendingState) {
            case 0:
            case 4:
            case 9:
                queueSound(1, true);
                break;
            case 1:
            case 6:
                queueSound(3, true);
                break;
            case 2:
                queueSound(this.winnerIndex == this.opponentIndex ? 4 : 5, true);
                break;
            case 3:
            case 5:
                queueSound(2, true);
                break;
            case 10:
                queueSound(4, true);
                break;
            case 11:
                queueSound(0, true);
                break;
            case 12:
            case 17:
                queueSound(0, true);
                break;
            default:
                break;
        }
        this.startTimer(delay);
        // a delay of -1 switches the state at once
        if (delay == -1) {
            this.state = this.pendingState;
            this.durationTicks = 1;
        }
        // Zeroed after startTimer set it to 4, so transitions do not pull the wheel arrows in.
        this.pauseTicks = 0;
    }

    /**
     * Lists only the flagged unlocks from y 104 down, each line one font height plus 2 below the
     * last.
     */
    private void drawUnlocks(Graphics2 lk) {
        this.drawWaves(lk, true);
        int y = 104;
        if (this.showNewCharacters) {
            this.font.drawAligned(lk, 88, 104, "NEW CHARACTERS", (byte) 1);
            y = 104 + (this.font.getLineHeight() + 2);
        }
        if (this.showNewCourts) {
            this.font.drawAligned(lk, 88, y, "NEW COURTS", (byte) 1);
            y += this.font.getLineHeight() + 2;
        }
        if (this.showNewBikinis) {
            this.font.drawAligned(lk, 88, y, "NEW BIKINIS", (byte) 1);
        }
    }

    /**
     * A state without a case, such as -1, 7, 11 or 13, draws nothing here.
     */
    public final void paint(Graphics2 lk) {
        switch (this.state) {
            case 0:
                this.drawCharacterSelect(lk);
                ButtonUtil.drawSoftKeys(lk, this.font, "SELECT", "BACK");
                return;
            case 1:
                this.drawVersus(lk, false);
                return;
            case 2:
                this.drawResult(lk, true, false);
                return;
            case 3:
                this.drawResult(lk, false, false);
                return;
            case 4:
                this.drawOutfitSelect(lk);
                ButtonUtil.drawSoftKeys(lk, this.font, "SELECT", "BACK");
                return;
            case 5:
                this.drawStandings(lk);
                ButtonUtil.drawSoftKeys(lk, this.font, "CONTINUE", null);
                return;
            case 6:
                this.drawVersus(lk, true);
                return;
            case 8:
                this.drawResult(lk, true, true);
                return;
            case 9:
                this.drawCourtSelect(lk);
                ButtonUtil.drawSoftKeys(lk, this.font, "SELECT", "BACK");
                return;
            case 10:
                this.drawUnlocks(lk);
                return;
            case 12:
                this.drawEnding(lk);
                return;
            case 14:
                // introDone from the first tutorial step resets outfit 0 and team colours on the
                // first paint after it.
                if (this.introDone) {
                    this.outfits[0] = 0;
                    this.gameView.applyTeamColors();
                    this.introDone = false;
                }
                this.drawTutorial(lk);
                return;
            case 16:
                this.drawDialog(lk);
                // The soft key appears only once the transition into this state is over.
                if (!this.inTransition) {
                    ButtonUtil.drawSoftKeys(lk, this.font, "CONTINUE", null);
                    return;
                }
                break;
            case 17:
                this.drawSingleDialog(lk);
                if (!this.inTransition) {
                    ButtonUtil.drawSoftKeys(lk, this.font, "CONTINUE", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Types the closing text of lineup[0] two letters a tick while image 115 is revealed from the
     * top. The clip reaches full height at 2 * textLength, after the text: with textLength 50 the
     * text is done after 25 ticks, when the clip covers 50 * 208 / 100 = 104 pixels.
     */
    private void drawSingleDialog(Graphics2 lk) {
        // textLength 0 would make the clip height divide by zero.
        if (this.textLength == 0) {
            return;
        }
        this.drawBackground(lk);
        // The same value serves as x and y, so the image lands at (pos, pos).
        int pos = 176 - panelOffset >> 1;
        int shown;
        if ((shown = this.animTimer) > this.textLength * 2) {
            shown = this.textLength * 2;
        }
        lk.setClip(0, 0, 176, shown * 208 / (this.textLength * 2));
        lk.drawImage(115, pos, pos);
        lk.resetClip();
        drawCharacter(lk, 156, 190, this.lineup[0], false, true, true);
        if (this.leftLines == null) {
            return;
        }
        int length = this.leftLines.length;
        lk.resetClip();
        lk.setColor(16777215);
        int border = padding << 1;
        int top = listY;
        // Three or more lines move the box up by lineHeight; with 4 lines its bottom is at 156 + 4
        // * 10 + 10 = 206 instead of 216.
        if (this.leftLines.length >= 3) {
            top -= lineHeight;
        }
        lk.fillRoundRect(listX, top, this.textWidth + border, length * lineHeight + border, border, border);
        lk.setColor(6710886);
        lk.drawRoundRect(listX, top, this.textWidth + border, length * lineHeight + border, border, border);
        int x = listX + padding;
        int y = top + padding;
        int remaining = shown;
        BitmapFont textFont = this.gameView.game.font;
        // the text is typed out letter by letter
        for (int line = 0; line < this.leftLines.length; line++) {
            char[] chars = this.leftLines[line];
            if (remaining <= chars.length) {
                textFont.drawChars(lk, x, y + line * lineHeight, chars, 0, remaining);
                return;
            }
            textFont.draw(lk, x, y + line * lineHeight, chars);
            remaining -= chars.length;
        }
    }

    /**
     * Shows both team characters with one box each. A single letter count types the left box
     * first; remaining carries over and is set to 0 while the left box is still typing, so the
     * right box starts only after the left is complete.
     */
    private void drawDialog(Graphics2 lk) {
        BitmapFont textFont = this.gameView.game.font;
        this.drawBackground(lk);
        this.gameView.drawScoreboard(lk);
        lk.resetClip();
        drawCharacter(lk, 29, 104, this.lineup[0], false, true, true);
        drawCharacter(lk, 156, 156, this.lineup[1], false, true, true);
        lk.resetClip();
        int length = this.leftLines.length;
        int length1 = this.rightLines.length;
        lk.setColor(16777215);
        int border = padding << 1;
        lk.fillRoundRect(box1X, box1Y, this.textWidth + border, length * lineHeight + border, border, border);
        lk.fillRoundRect(box2X, box2Y, this.textWidth + border, length1 * lineHeight + border, border, border);
        lk.setColor(6710886);
        lk.drawRoundRect(box1X, box1Y, this.textWidth + border, length * lineHeight + border, border, border);
        lk.drawRoundRect(box2X, box2Y, this.textWidth + border, length1 * lineHeight + border, border, border);
        int x = box1X + padding;
        int y = box1Y + padding;
        int remaining = this.animTimer;
        for (int line = 0; line < this.leftLines.length; line++) {
            char[] chars = this.leftLines[line];
            if (remaining <= chars.length) {
                textFont.drawChars(lk, x, y + line * lineHeight, chars, 0, remaining);
                remaining = 0;
                break;
            }
            textFont.draw(lk, x, y + line * lineHeight, chars);
            remaining -= chars.length;
        }
        int x2 = box2X + padding;
        int y2 = box2Y + padding;
        for (int line = 0; line < this.rightLines.length; line++) {
            char[] chars = this.rightLines[line];
            if (remaining <= chars.length) {
                textFont.drawChars(lk, x2, y2 + line * lineHeight, chars, 0, remaining);
                return;
            }
            textFont.draw(lk, x2, y2 + line * lineHeight, chars);
            remaining -= chars.length;
        }
    }

    /**
     * Draws one tutorial frame: the camera per step, the first tank animating, the ball updated
     * from step 2, and each step's demo restarted when frameTimer passes its threshold. It also
     * runs the tank and ball updates, so each call advances the demo.
     */
    private void drawTutorial(Graphics2 lk) {
        this.frameTimer++;
        Ball player = this.gameView.getBall();
        if (this.subState == 2) {
            this.gameView.cameraX = -83;
        } else if (this.subState != 5 && this.subState != 6 && this.subState != 7) {
            this.gameView.cameraX = -53;
        } else {
            this.gameView.cameraX = 5;
        }
        this.gameView.cameraY = 31;
        boolean showNext = true;
        boolean showEnd = false;
        Player tank = this.gameView.tanks[0];
        this.gameView.activeTank = tank;
        // Mode 0 steps one frame per 4 ticks and wraps, mode 2 wraps, and any other mode holds on
        // its last frame.
        int mode = tank.mode;
        byte[] frames = GameView.animFrames[mode];
        boolean clampFrame = mode != 2 && mode != 0;
        this.gameView.drawTerrain(lk);
        this.drawBars(lk);
        if (this.subState > 0) {
            tank.update();
            this.gameView.drawCourt(this.subState > 1);
        }
        if (this.subState > 1) {
            player.update();
        }
        int frame = tank.tick;
        if (mode == 0) {
            frame >>= 2;
        }
        if (clampFrame) {
            if (frame >= frames.length) {
                frame = frames.length - 1;
            }
        } else {
            frame %= frames.length;
        }
        // targetPos receives the ball's screen position for drawCursor.
        GameView.project(this.gameView.targetPos, player.getPosX(), player.getPosY(), player.getHeight());
        switch (this.subState) {
            case 0:
                this.font.drawAligned(lk, 88, 208 - this.font.getLineHeight() >> 1, "TUTORIAL?", (byte) 1);
                showNext = false;
                break;
            case 1:
                player.player = null;
                tank.startActionDelay(-999);
                if (this.frameTimer > 20) {
                    tank.mode = 0;
                    // Every 21 frames the tank moves to the next of four target offsets, (0, -5),
                    // (-5, 0), (5, 0) and (0, 5); helpText[cycleIndex + 2] is the matching line.
                    this.cycleIndex = (this.cycleIndex + 1) % 4;
                    this.gameView.setMode(2);
                    switch (this.cycleIndex) {
                        case 0:
                            tank.setTargetOffset(0, -5);
                            break;
                        case 1:
                            tank.setTargetOffset(-5, 0);
                            break;
                        case 2:
                            tank.setTargetOffset(5, 0);
                            break;
                        case 3:
                            tank.setTargetOffset(0, 5);
                            break;
                        default:
                            break;
                    }
                    tank.setKind(0);
                    this.frameTimer = 0;
                }
                break;
            case 2:
                // Every 51 frames the ball is handed back to the tank in state 0, and the tank
                // aims at (0, 3000) with marking off.
                if (this.frameTimer > 50) {
                    tank.mode = 0;
                    this.gameView.setMode(0);
                    tank.reset();
                    player.setState(0);
                    player.setPlayer(tank);
                    tank.setKind(1);
                    player.setRallyCount(0);
                    this.frameTimer = 0;
                    tank.setTarget(0, 3000);
                    tank.isMarking = false;
                }
                this.gameView.activeTank.decide();
                if (player.player != null) {
                    this.gameView.targetPos[1] -= (player.player.tick >> 2 & 1) + 1;
                }
                break;
            case 3:
            case 4:
                // Steps 3 and 4 relaunch the ball from (6000, 2000) at height 10000 toward (2000,
                // 3000) and place the tank just off that landing point with marking on; step minus
                // 3 picks the side.
                if (this.frameTimer > 50) {
                    player.setState(0);
                    this.gameView.tanks[1].setCurY(4000);
                    this.gameView.tanks[1].setCurX(0);
                    tank.setHeight(0);
                    tank.verticalSpeed = 0;
                    tank.setKind(0);
                    tank.mode = 0;
                    player.player = null;
                    player.setRallyCount(1);
                    this.gameView.setMode(2);
                    player.setSide(1);
                    player.trackHits = false;
                    player.setPosX(6000);
                    player.setPosY(2000);
                    player.setHeight(10000);
                    player.setSide(1);
                    tank.phase = 0;
                    player.reset();
                    player.landX = 2000;
                    player.landY = 3000;
                    player.trackHits = false;
                    player.launch(8, 1);
                    player.serving = true;
                    player.update();
                    this.frameTimer = 0;
                    tank.setTarget(player.landX + 300, player.landY - 300);
                    tank.snapToTarget();
                    tank.setMode(1, -1);
                    tank.tick = 1;
                    tank.isMarking = true;
                }
                this.gameView.activeTank.setSide((byte) (this.subState - 3));
                break;
            case 5:
            case 6:
                // Steps 5 and 6 launch the ball from (4000, 3000) and send the tank to its landing
                // point; only step 5 sets callingPass, and it shows side 1 where step 6 shows side
                // 0.
                if (this.frameTimer > 50) {
                    tank.setHeight(0);
                    tank.verticalSpeed = 0;
                    tank.isMarking = false;
                    tank.mode = 0;
                    player.bounced = false;
                    player.ready = false;
                    player.player = null;
                    player.setRallyCount(1);
                    this.gameView.setMode(2);
                    player.setSide(0);
                    player.setPosX(4000);
                    player.setPosY(3000);
                    player.setHeight(7000);
                    player.landX = 4000;
                    player.landY = 3000;
                    player.trackHits = false;
                    player.launch(20, 1);
                    tank.phase = 0;
                    tank.setHeight(0);
                    player.setState(2);
                    tank.setTarget(player.landX, player.landY);
                    tank.callingPass = this.subState == 5;
                    this.frameTimer = 0;
                }
                this.gameView.activeTank = null;
                tank.setSide((byte) (this.subState == 5 ? 1 : 0));
                this.gameView.activeTank = tank;
                break;
            case 7:
                // Step 7 drops the ball from height 11000 toward (1500, 2500) and starts a kick
                // from (3500, 2500); as the last step its soft key reads END.
                if (this.frameTimer > 50) {
                    player.player = null;
                    player.setRallyCount(1);
                    this.gameView.setMode(2);
                    player.setSide(0);
                    tank.setHeight(0);
                    tank.phase = 0;
                    player.collided = false;
                    player.landX = 1500;
                    player.landY = 2500;
                    player.setPosX(6000);
                    player.setPosY(2000);
                    player.setHeight(11000);
                    player.launch(1, 1);
                    player.bounced = false;
                    player.ready = true;
                    tank.setTarget(3500, 2500);
                    tank.snapToTarget();
                    tank.startKick();
                    this.frameTimer = 0;
                }
                showNext = false;
                showEnd = true;
                break;
            default:
                break;
        }
        if (this.subState != 0) {
            // the ball is drawn behind or in front of the player depending on depth
            if (this.subState > 1 && player.getPosY() < tank.getCurY()) {
                this.gameView.drawCursor(lk);
            }
            GameView.project(this.gameView.screenPos, tank.getCurX(), tank.getCurY(), tank.getHeight());
            // Modes 3 and 5 also get a pointer, raised by the tank's height / 222.
            if (mode == 5 || mode == 3) {
                this.gameView.drawAt(76, this.gameView.screenPos[0] - (GameView.pointerWidth >> 1), this.gameView.screenPos[1] - (GameView.pointerHeight >> 1) + tank.getHeight() / 222, false, GameView.pointerWidth, GameView.pointerHeight);
            }
            this.gameView.drawFigure(frames[frame], 0, this.gameView.screenPos[0], this.gameView.screenPos[1], true, 0, false, true);
            if (this.subState > 1 && player.getPosY() >= tank.getCurY()) {
                this.gameView.drawCursor(lk);
            }
        }
        tank.clampTarget();
        if (this.helpText != null) {
            lk.drawImage(10, 0, 0);
            this.font.draw(lk, 5, 4, this.helpText[0]);
            if (this.subState == 1) {
                this.font.draw(lk, 5, 4 + (this.font.getLineHeight() + 1) * 2, this.helpText[this.cycleIndex + 2]);
            } else if (this.subState == 2) {
                this.font.draw(lk, 5, 4 + (this.font.getLineHeight() + 1) * 2, this.helpText[(this.frameTimer < 20 ? 0 : 1) + 2]);
            } else if (this.subState == 5) {
                this.font.draw(lk, 5, 4 + (this.font.getLineHeight() + 1) * 2, this.helpText[(this.frameTimer < 13 ? 0 : 1) + 2]);
            } else {
                for (int line = 1; line < this.helpText.length; line++) {
                    if (line != -1) {
                        this.font.draw(lk, 5, 4 + (this.font.getLineHeight() + 1) * line, this.helpText[line]);
                    }
                }
            }
        }
        // Step 0 asks a question and reads YES/NO; step 7 reads END.
        if (showNext) {
            ButtonUtil.drawSoftKeys(lk, this.font, "NEXT", "BACK");
            return;
        }
        if (showEnd) {
            ButtonUtil.drawSoftKeys(lk, this.font, "END", "BACK");
            return;
        }
        ButtonUtil.drawSoftKeys(lk, this.font, "YES", "NO");
    }

    /**
     * The part right of textFade is clipped, filled with waves and holds the credits centred in
     * it; with textFade 56 the centre is (176 - 56) / 2 + 56 = 116.
     */
    private void drawEnding(Graphics2 lk) {
        if (this.textFade > 0) {
            this.gameView.drawScene(lk);
        }
        int fade = this.textFade;
        lk.setClip(fade, 0, 176 - fade, 208);
        this.drawWaves(lk, false);
        int lineStep = this.font.getLineHeight() << 1;
        if (this.helpText == null) {
            return;
        }
        int x = (176 - fade >> 1) + fade;
        int y = this.textScroll;
        int length = this.helpText.length;
        // y grows by the pitch before each line, so line i sits at textScroll + (i + 1) *
        // lineStep; lines above -lineStep are skipped, and drawing stops at the first one below
        // 208.
        for (int line = 0; line < length; line++) {
            if ((y += lineStep) >= -lineStep) {
                if (y > 208) {
                    return;
                }
                this.font.drawAligned(lk, x, y, this.helpText[line], (byte) 1);
            }
        }
    }

    /**
     * The court strip moves 83 pixels per court while the wheel turns 60 degrees: slide = offset *
     * 83 / 60, so a full turn moves the strip by exactly one court.
     */
    private void drawCourtSelect(Graphics2 lk) {
        int offset = this.scrollOffset(60);
        short selected = this.selectorValues[0];
        int slide = offset * 83 / 60;
        this.drawBars(lk);
        lk.setClip(0, this.panelSlide, 176, 208 - this.panelSlide * 2);
        lk.drawImage(171, 0, 61 - selected * 83 + slide);
        // The strip is six courts, 498 pixels, long; at either end a copy 498 pixels away fills
        // the gap: 61 - 6 * 83 = -437 above court 0, and -354 + 498 = 144 below court 5.
        if (selected == 0) {
            lk.drawImage(171, 0, -437 + slide);
        } else if (selected == 5) {
            lk.drawImage(171, 0, 144 + slide);
        }
        lk.resetClip();
        int edgeY = 208 - (edgeHeight << 1) >> 1;
        lk.drawImage(8, 176 - edgeWidth, edgeY);
        lk.drawImageFlipped(8, 176 - edgeWidth, edgeHeight + edgeY, 2);
        short[] rect = panelRects[0];
        lk.drawRegion(172, 2, 2, rect[2], rect[3], rect[0], rect[1]);
        int radius = this.wheelRadius(83);
        int unlocked = this.gameView.game.getPoints() / 5;
        int labelOffset = this.font.getLineHeight() + 10;
        lk.resetClip();
        // The wheel centre (208, 110) lies right of the 176-pixel screen; at angle 270 sin is
        // -1024 in table units, so with radius 83 the selected court sits at (125, 110). Slots
        // whose left edge is beyond x 176 are skipped.
        int base = 270 + offset;
        for (int slot = 0; slot < 6; slot++) {
            int court = (selected + slot) % 6;
            int angle = base + 60 * slot;
            int cx = (radius * sin(angle) >> 10) + 208;
            if (cx - cellWidth <= 176) {
                int cy = (radius * cos(angle) >> 10) + 110;
                lk.drawImage(7, cx - (cellWidth >> 1), cy - cellHeight);
                if (court <= unlocked) {
                    this.font.drawAligned(lk, cx, cy - labelOffset, ButtonUtil.courtNames[court], (byte) 1);
                } else {
                    this.gameView.nameSprite.drawAligned(lk, cx, cy - cellHeight / 2, "LOCKED", (byte) 1);
                }
                lk.resetClip();
            }
        }
        this.drawArrows(lk, GameView.spriteHeights[179] * 3 / 2);
    }

    /**
     * A grid of 36 by 25 cells: portraits head columns 1 to 3 and rows 1 to 3, and the cell at
     * column c, row r + 1 holds team r's sets against team c, row team first.
     */
    private void drawStandings(Graphics2 lk) {
        this.drawBackground(lk);
        int left = 176 - boardWidth >> 1;
        // The board sits 5/7 of the way down the free space: with 80 pixels free it starts at y
        // 57.
        int top = (208 - boardHeight) * 5 / 7;
        lk.resetClip();
        lk.drawImage(49, left, top);
        int gridX = 6 + left;
        int gridY = 16 + top;
        int gridRight = gridX + 146;
        int gridBottom = gridY + 100;
        int innerX = gridX + 36;
        int innerY = gridY + 25;
        boolean pending = false;
        // team portraits along the top row and left column
        for (int team = 1; team < 4; team++) {
            int slot = team << 1;
            int columnLeft = 36 * team + gridX;
            lk.drawImage(98 + (this.lineup[slot] << 1), columnLeft + 1, gridY + 8);
            lk.drawImage(98 + (this.lineup[slot + 1] << 1), columnLeft + 8, gridY + 8);
            int rowTop = 25 * team + gridY;
            if (team == 1) {
                lk.drawRegion(10, gridX, rowTop, 36, 25, 0, 0);
                lk.resetClip();
            }
            lk.drawImage(98 + (this.lineup[slot - 2] << 1), gridX + 1, rowTop);
            lk.drawImage(98 + (this.lineup[slot - 1] << 1), gridX + 8, rowTop);
        }
        int textTop = 25 - this.font.getLineHeight() >> 1;
        lk.setColor(12816728);
        for (int row = 0; row < this.playerCount - 1; row++) {
            int y = 25 * (row + 1) + gridY + textTop;
            for (int col = row + 1; col < this.playerCount; col++) {
                int x = 36 * col + gridX + 18;
                byte first = this.getPairScore(row, col, 0);
                byte second = this.getPairScore(row, col, 1);
                boolean current = false;
                // 0-0 means unplayed: team 0's current match shows @@@ and blinks, other unplayed
                // pairs show ---.
                if (first == 0 && second == 0) {
                    if (row == 0 && col == this.currentPlayer) {
                        this.scoreChars[0] = '@';
                        this.scoreChars[1] = '@';
                        this.scoreChars[2] = '@';
                        pending = true;
                        current = true;
                    } else {
                        this.scoreChars[0] = '-';
                        this.scoreChars[1] = '-';
                        this.scoreChars[2] = '-';
                    }
                } else {
                    this.scoreChars[0] = ButtonUtil.digits[first];
                    this.scoreChars[1] = '-';
                    this.scoreChars[2] = ButtonUtil.digits[second];
                }
                if (current && (this.tickCount >> 2 & 1) == 0) {
                    lk.resetClip();
                    lk.fillRect(gridX + 36 * col, gridY + 25 * (row + 1), 36, 25);
                }
                this.font.drawAligned(lk, x, y, this.scoreChars, (byte) 1);
            }
        }
        // These three cells hold no pair score: the diagonal cells of teams 1 and 2 and the cell
        // of team 2 against team 1.
        lk.setColor(8947967);
        lk.fillRect(gridX + 36, gridY + 50, 36, 25);
        lk.fillRect(gridX + 36, gridY + 75, 36, 25);
        lk.fillRect(gridX + 72, gridY + 75, 36, 25);
        lk.resetClip();
        lk.setColor(6917290);
        for (int line = 1; line <= 4; line++) {
            int lineY = 25 * line + gridY;
            int lineX = 36 * line + gridX;
            lk.drawLine(innerX, lineY, gridRight, lineY);
            lk.drawLine(lineX, innerY, lineX, gridBottom);
        }
        // The logo is drawn only when no match is pending on the grid.
        if (!pending) {
            lk.resetClip();
            lk.drawImage(114, 176 - logoX >> 1, top - logoY >> 1);
        }
    }

    /**
     * Rebuilds setWins from the first count sets; a 0-0 set counts for neither side, and a drawn
     * nonzero set counts for side 1, since side 0 needs a strictly higher score.
     */
    public final void countSets(int count) {
        this.setWins[0] = 0;
        this.setWins[1] = 0;
        for (int set = 0; set < count; set++) {
            int index = set << 1;
            this.roundResults[set][0] = this.scoreBytes[index];
            this.roundResults[set][1] = this.scoreBytes[index + 1];
            if (this.scoreBytes[index] != 0 || this.scoreBytes[index + 1] != 0) {
                if (this.roundResults[set][0] > this.roundResults[set][1]) {
                    this.setWins[0]++;
                } else {
                    this.setWins[1]++;
                }
            }
        }
    }

    /**
     * The phase wraps at twice the stripe width, so images 56 and 57, which alternate by column in
     * the first row, keep their parity as the stripes slide; courts up to 2 use image 60 there
     * instead, and every later row uses 61.
     */
    private void drawBackground(Graphics2 lk) {
        this.scrollPhase = (short) ((this.scrollPhase + 1) % (stripeWidth << 1));
        int image;
        if (this.getCourt() <= 2) {
            image = 60;
        } else {
            image = 56;
        }
        lk.resetClip();
        for (int y = 0; y < 208; y += stripeHeight) {
            if (y == stripeHeight) {
                image = 61;
            }
            int x;
            for (int col = 0; (x = col * stripeWidth - this.scrollPhase) <= 176; col++) {
                if (image == 56) {
                    lk.drawImage(image + (col & 1), x, y);
                } else {
                    lk.drawImage(image, x, y);
                }
            }
        }
        this.drawBars(lk);
    }

    /**
     * finished draws the winner's pair and YOU WIN or YOU LOSE; otherwise the team names and a
     * table of up to three sets are drawn.
     */
    private void drawResult(Graphics2 lk, boolean finished, boolean tournament) {
        this.drawBackground(lk);
        lk.resetClip();
        int left = 176 - boardWidth >> 1;
        int top = (208 - boardHeight) * 5 / 7;
        lk.drawImage(49, left, top);
        if (finished) {
            int winner = this.winnerIndex;
            lk.drawImage(45, left + 12, top + 79);
            lk.drawImage(52, left + 62, top + 32);
            if (tournament) {
                this.font.draw(lk, left + 62, top + 32 - this.font.getLineHeight() - 1, "TOURNAMENT");
            }
            this.font.drawAligned(lk, left + columnX[3] + 20, top + rowY[3] + 40, winner == this.opponentIndex ? "YOU WIN" : "YOU LOSE", (byte) 1);
            drawCharacter(lk, left + 59, top + 105, this.lineup[winner << 1], false, false, true);
            drawCharacter(lk, left + 117, top + 105, this.lineup[(winner << 1) + 1], false, false, true);
        }
        lk.resetClip();
        lk.drawImage(114, 176 - logoX >> 1, top - logoY >> 1);
        if (finished) {
            return;
        }
        BitmapFont nameFont = this.gameView.mainSprite;
        nameFont.drawAligned(lk, left + columnX[1], top + rowY[0], ButtonUtil.playerNames[this.lineup[this.opponentIndex * 2]], (byte) 1);
        nameFont.drawAligned(lk, left + columnX[1], top + rowY[0] + nameFont.getLineHeight() + 1, ButtonUtil.playerNames[this.lineup[this.opponentIndex * 2 + 1]], (byte) 1);
        nameFont.drawAligned(lk, left + columnX[2], top + rowY[0], ButtonUtil.playerNames[this.lineup[this.currentPlayer * 2]], (byte) 1);
        nameFont.drawAligned(lk, left + columnX[2], top + rowY[0] + nameFont.getLineHeight() + 1, ButtonUtil.playerNames[this.lineup[this.currentPlayer * 2 + 1]], (byte) 1);
        lk.setColor(6917290);
        int rowX = left + 6;
        int rowEnd = 176 - rowX - 2;
        int rowTop = top + rowY[1];
        BitmapFont digitFont = this.gameView.bannerSprite;
        for (int set = 0; set < 4; set++) {
            lk.drawLine(rowX, rowTop, rowEnd, rowTop);
            int labelOffset = rowY[2] - this.font.getLineHeight() >> 1;
            int digitOffset = rowY[2] - digitFont.getLineHeight() >> 1;
            byte first;
            // Only sets 0 to 2 with a score are listed; each score prints as two digits, so 7
            // shows as 07.
            if (set <= 2 && ((first = this.roundResults[set][0]) != 0 || this.roundResults[set][1] != 0)) {
                this.font.draw(lk, rowX + 3, rowTop + labelOffset, String.valueOf(set + 1));
                this.digitPair[0] = ButtonUtil.digits[first / 10 % 10];
                this.digitPair[1] = ButtonUtil.digits[first % 10];
                digitFont.drawAligned(lk, left + columnX[1], rowTop + digitOffset, this.digitPair, (byte) 1);
                byte second = this.roundResults[set][1];
                this.digitPair[0] = ButtonUtil.digits[second / 10 % 10];
                this.digitPair[1] = ButtonUtil.digits[second % 10];
                digitFont.drawAligned(lk, left + columnX[2], rowTop + digitOffset, this.digitPair, (byte) 1);
            }
            rowTop += rowY[2];
        }
        lk.drawLine(left + 20, top + rowY[1], left + 20, rowTop - rowY[2]);
    }

    /**
     * Copies the current set's score into the scoreboard buffers; callers run it after roundIndex
     * or a score changes.
     */
    public final void updateScoreDigits() {
        byte first = this.scoreBytes[this.roundIndex << 1];
        byte second = this.scoreBytes[(this.roundIndex << 1) + 1];
        this.scorePair[0] = first;
        this.scorePair[1] = second;
        this.scoreDigits[0][0] = ButtonUtil.digits[first / 10 % 10];
        this.scoreDigits[0][1] = ButtonUtil.digits[first % 10];
        this.scoreDigits[1][0] = ButtonUtil.digits[second / 10 % 10];
        this.scoreDigits[1][1] = ButtonUtil.digits[second % 10];
    }

    private void clearScores() {
        for (int i = 0; i < this.scoreBytes.length; i++) {
            this.scoreBytes[i] = 0;
        }
        this.countSets(this.matchLength);
    }

    private void drawVersus(Graphics2 lk, boolean extended) {
        // On the last tick before the switch a LOADING band replaces the screen; entering state -1
        // reloads assets inside tick.
        if (this.inTransition && this.tickCount >= this.durationTicks - 1) {
            lk.setColor(2898227);
            lk.fillRect(0, 52, 176, 104);
            this.font.drawAligned(lk, 88, 104, "LOADING", (byte) 1);
            return;
        }
        this.drawBackground(lk);
        int headerY = 208 - headerHeight + extraOffset >> 1;
        lk.resetClip();
        lk.drawImage(62, 0, headerY);
        lk.drawImage(3, 176 - buttonWidth >> 1, 104);
        int opponentSlot = this.opponentIndex << 1;
        drawCharacter(lk, 22, 117, this.lineup[opponentSlot], false, false, true);
        drawCharacter(lk, 37, 147, this.lineup[opponentSlot + 1], false, false, true);
        int playerSlot = this.currentPlayer << 1;
        drawCharacter(lk, 139, 117, this.lineup[playerSlot], false, false, true);
        drawCharacter(lk, 154, 147, this.lineup[playerSlot + 1], false, false, true);
        lk.resetClip();
        if (extended) {
            this.font.drawAligned(lk, 88, 104 + extraOffset - this.font.getLineHeight() + 1, "EXTEND ROUND", (byte) 1);
        }
        this.gameView.drawScoreboard(lk);
    }

    /**
     * Ten outfits 36 degrees apart on the same wheel; indices above points / 3 show LOCKED, the
     * others an icon cut through trophyRects for their kind.
     */
    private void drawOutfitSelect(Graphics2 lk) {
        this.drawWaves(lk, true);
        lk.resetClip();
        short[] rect = panelRects[1];
        lk.drawRegion(172, 2, 2, rect[2], rect[3], rect[0], rect[1]);
        this.gameView.drawFigure(previewSprite, this.lineup[0], 22, 130, true, this.outfits[0], true, true);
        short selected = this.selectorValues[0];
        int offset = this.scrollOffset(36);
        int radius = this.wheelRadius(83);
        int unlocked = this.gameView.game.getPoints() / 3;
        lk.resetClip();
        for (int slot = 0; slot < 10; slot++) {
            int outfit = (selected + slot) % 10;
            byte type = GameView.kindMap[outfit];
            int image = 177 + outfit * 3 + 2;
            int angle = 270 + offset + 36 * slot;
            int cx = (radius * sin(angle) >> 10) + 208;
            if (cx - cellWidth <= 176) {
                int cy = (radius * cos(angle) >> 10) + 110;
                lk.drawImage(7, cx - (cellWidth >> 1), cy - cellHeight);
                if (outfit > unlocked) {
                    this.gameView.nameSprite.drawAligned(lk, cx, cy - cellHeight / 2, "LOCKED", (byte) 1);
                } else {
                    lk.drawRegion(image, cx - (trophyRects[type * 2 + 1] >> 1), cy - GameView.spriteHeights[image] - 3, trophyRects[type * 2 + 1], GameView.spriteHeights[image], -trophyRects[type * 2], 0);
                }
                lk.resetClip();
            }
        }
        this.drawArrows(lk, GameView.spriteHeights[179] * 3 / 2);
    }

    /**
     * Eight characters 45 degrees apart; besides characters below their unlock score, the partner
     * slot shows lineup[0] as locked.
     */
    private void drawCharacterSelect(Graphics2 lk) {
        this.drawWaves(lk, true);
        lk.drawImage(12, 89, 37);
        byte first = this.lineup[0];
        lk.resetClip();
        short[] topRect = panelRects[2];
        lk.drawRegion(172, 2, 2, topRect[2], topRect[3], topRect[0], topRect[1]);
        short[] bottomRect = panelRects[3];
        lk.drawRegion(172, 2, 106, bottomRect[2], bottomRect[3], bottomRect[0], bottomRect[1]);
        lk.resetClip();
        lk.drawImage(95, 3, 22);
        lk.drawImage(95, 3, 126);
        drawCharacter(lk, 35, 78, first, false, true, true);
        if (this.subSelection > 0) {
            drawCharacter(lk, 35, 182, this.lineup[1], false, true, true);
        }
        if ((this.tickCount >> 2 & 1) == 0) {
            byte[] rect = spriteRects[6];
            lk.drawRegion(11, 35 - (rect[2] >> 1), this.subSelection == 0 ? 22 : 126, rect[2], rect[3], -rect[0], -rect[1]);
            lk.resetClip();
        }
        short selected = this.selectorValues[this.subSelection];
        int offset = this.scrollOffset(45);
        int radius = this.wheelRadius(83);
        int points = this.gameView.game.getPoints();
        for (int slot = 0; slot < 8; slot++) {
            int angle = 270 + offset + 45 * slot;
            int dx = radius * sin(angle) >> 10;
            int dy = radius * cos(angle) >> 10;
            int character = (selected + slot) % 8;
            if (dx + 208 - (tileWidths[character] >> 1) <= 176) {
                if (this.subSelection > 0 && character == this.lineup[0] || points < ButtonUtil.unlockScores[character]) {
                    drawCharacter(lk, dx + 208, dy + 110, character, true, false, false);
                    this.gameView.nameSprite.drawAligned(lk, dx + 208, dy + 110 - cellHeight / 2, "LOCKED", (byte) 1);
                } else {
                    drawCharacter(lk, dx + 208, dy + 110, character, true, true, true);
                }
            }
        }
        this.drawArrows(lk, logoHeight);
    }

    /**
     * Angle the wheel has turned during an up/down timer, span * tickCount / durationTicks,
     * negative for inputCode 1. Example: span 45, durationTicks 8 and tickCount 4 give 22 or -22;
     * when the timer ends updateEntities moves the selection one slot and the offset drops back to
     * 0.
     */
    public final int scrollOffset(int span) {
        int offset = 0;
        if (this.timerActive && this.durationTicks > 0 && (this.inputCode == 1 || this.inputCode == 2)) {
            offset = span * this.tickCount / this.durationTicks;
            if (this.inputCode == 1) {
                offset *= -1;
            }
        }
        return offset;
    }

    /**
     * Example: radius 83, durationTicks 10 and tickCount 4 give 49 while leaving. After a
     * transition the radius grows back over timeScale idle ticks. A tick count past the duration
     * would give a negative radius, which is clamped to 0.
     */
    public final int wheelRadius(int radius) {
        // the wheel shrinks while leaving and grows while entering
        if (this.inTransition) {
            radius = radius * (this.durationTicks - this.tickCount) / this.durationTicks;
        } else if (this.idleTicks < this.gameView.timeScale) {
            radius = radius * this.idleTicks / this.gameView.timeScale;
        }
        if (radius < 0) {
            radius = 0;
        }
        return radius;
    }

    /**
     * Arrows sit above and below the selected slot at (125, 110). pauseTicks from startTimer
     * shortens the spread, so both arrows move toward the centre after a key and move back out as
     * it counts down.
     */
    private final void drawArrows(Graphics2 lk, int gap) {
        int spread = gap - this.pauseTicks;
        int x = 83 * sin(270) >> 10;
        int y = 83 * cos(270) >> 10;
        int shift = spread / 5;
        byte[] up = spriteRects[5];
        lk.drawRegion(11, x + 208 - (up[2] >> 1), y + 110 - spread - shift, up[2], up[3], -up[0], -up[1]);
        byte[] down = spriteRects[6];
        lk.drawRegion(11, x + 208 - (down[2] >> 1), y + 110 - this.pauseTicks + shift, down[2], down[3], -down[0], -down[1]);
    }

    /**
     * Cuts a character from the packed strips: the figure is tileWidths[index] wide at
     * tileOffsetsX[index] in image 5, the label tileHeights[index] wide at tileOffsetsY[index] in
     * image 6, each centred on x.
     */
    private static void drawCharacter(Graphics2 lk, int x, int y, int index, boolean withFrame, boolean withLabel, boolean withFigure) {
        if (withFrame) {
            lk.resetClip();
            lk.drawImage(7, x - (cellWidth >> 1), y - cellHeight);
        }
        if (withFigure) {
            lk.drawRegion(5, x - (tileWidths[index] >> 1), y - logoHeight, tileWidths[index], logoHeight, -tileOffsetsX[index], 0);
        }
        if (withLabel) {
            lk.drawRegion(6, x - (tileHeights[index] >> 1), y - (shadowHeight >> 1), tileHeights[index], shadowHeight, -tileOffsetsY[index], 0);
        }
    }

    /**
     * The tile grid drifts right and up one pixel a frame, wrapping at gridStepX; the extra column
     * at -1 and the extra row cover the edges the drift uncovers.
     */
    private void drawWaves(Graphics2 lk, boolean withEdge) {
        this.waveOffset = (this.waveOffset + 1) % gridStepX;
        if (withEdge) {
            lk.resetClip();
        }
        int waveOffset = this.waveOffset;
        for (int row = 0; row < gridRows + 1; row++) {
            int y = row * gridStepY - waveOffset;
            for (int col = -1; col < gridColumns; col++) {
                lk.drawImage(9, col * gridStepX + waveOffset, y);
            }
        }
        if (withEdge) {
            int edgeY = 208 - (edgeHeight << 1) >> 1;
            lk.drawImage(8, 176 - edgeWidth, edgeY);
            lk.drawImageFlipped(8, 176 - edgeWidth, edgeHeight + edgeY, 2);
        }
        this.drawBars(lk);
    }

    /**
     * Bars close 3 pixels a frame, stopping once they reach 65, on the court wheel, the tutorial
     * prompt and in transitions out of states other than 1, 3, 5 and 6; otherwise they open 5 a
     * frame. Opening can end a few pixels below 0, which the > 0 checks ignore.
     */
    private void drawBars(Graphics2 lk) {
        if (this.state != 9 && (this.state != 14 || this.subState != 0)
                && (!this.inTransition || this.state == 1 || this.state == 6 || this.state == 3 || this.state == 5)) {
            if (this.panelSlide > 0) {
                this.panelSlide -= 5;
            }
        } else if (this.panelSlide < 65) {
            this.panelSlide += 3;
        }
        if (this.panelSlide > 0) {
            lk.setColor(2898227);
            lk.fillRect(0, 0, 176, this.panelSlide);
            lk.fillRect(0, 208 - this.panelSlide, 176, this.panelSlide);
        }
    }

    /**
     * A key only records an intent in inputCode and starts a timer; updateEntities acts on the
     * intent once that timer runs out. Keys are taken only while no timer or transition runs and
     * after timeScale idle ticks. The tutorial is the exception and takes keys at any time.
     */
    public final void keyPressed(int key) {
        if (!this.isActive()) {
            return;
        }
        if (!this.timerActive && !this.inTransition && this.idleTicks >= this.gameView.timeScale || this.state == 14) {
            boolean up = key == -1 || key == 50;
            boolean down = key == -2 || key == 56;
            boolean fire = key == -5 || key == 53 || key == -6;
            boolean back = key == -7;
            if (up) {
                this.inputCode = 1;
            }
            if (down) {
                this.inputCode = 2;
            }
            if (fire) {
                this.inputCode = 5;
            }
            if (back) {
                this.inputCode = 6;
            }
            if (this.state == 5 && this.tickCount > this.durationTicks / 3 && (key == -5 || key == 53)) {
                this.tickCount = this.durationTicks - 2;
            }
            switch (this.state) {
                case 0:
                    if (!up && !down) {
                        if (back) {
                            this.startTimer(10);
                            return;
                        }
                        if (fire) {
                            // On the first slot this is a 0 ms timer, acted on at the next tick;
                            // on the partner slot it is 250 ms.
                            this.startTimer(this.subSelection * 250);
                            return;
                        }
                        break;
                    }
                    // 400 ms is the span over which scrollOffset turns the wheel by one slot.
                    this.startTimer(400);
                    return;
                case 4:
                case 9:
                    if (!up && !down) {
                        if (fire) {
                            this.startTimer(400);
                            return;
                        }
                        if (back) {
                            this.startTimer(10);
                            return;
                        }
                        break;
                    }
                    this.startTimer(400);
                    return;
                case 5:
                    if (fire) {
                        this.startTimer(10);
                    }
                    break;
                case 12:
                    // Any key toggles fast scrolling; once the credits have scrolled out, a key
                    // restores sound and leaves.
                    this.fastScroll = !this.fastScroll;
                    if (this.textScroll <= this.scrollLimit) {
                        SoundManager.setEnabled(this.soundEnabled);
                        this.gameView.exitToMenu();
                        return;
                    }
                    break;
                case 13:
                    if (!up && !down) {
                        break;
                    }
                    this.startTimer(400);
                    return;
                case 14:
                    if (!fire && !back) {
                        break;
                    }
                    this.startTimer(10);
                    return;
                case 16:
                case 17:
                    if (fire) {
                        this.startTimer(10);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Converts milliseconds to ticks with integer division. Example: timeScale 20 and 400 ms give
     * 8 ticks; anything shorter than one tick gives 0. Setting pauseTicks to 4 pulls the wheel
     * arrows in for the next 4 ticks.
     */
    private void startTimer(int millis) {
        this.pauseTicks = 4;
        this.timerActive = true;
        this.durationTicks = this.gameView.timeScale * millis / 1000;
        this.tickCount = 0;
    }

    public final boolean isActive() {
        if (this.state != -1) {
            return true;
        }
        return false;
    }

    /**
     * Prepares a new game and opens the tutorial prompt in state 14. It saves the sound setting,
     * gives every outfit slot but 0 a random value with limit points / 3 + 1 (at most 10) and
     * every court one with limit points / 5 + 1 (at most 6), clears pair results and gives
     * currentPlayer court 0. Example: 7 points give limits 3 and 2.
     */
    public final void startTournament() {
        this.extendRound = false;
        this.soundEnabled = SoundManager.isSoundEnabled();
        if (this.selection == 0) {
            // Selection 1 starts from team 0, and the first standings confirm advances it to team
            // 1.
            this.currentPlayer = 1;
        } else {
            this.currentPlayer = 0;
        }
        this.gameView.applyLineup();
        this.gameView.cameraX = 0;
        this.gameView.cameraY = 0;
        this.state = 14;
        this.subState = 0;
        queueSound(1, true);
        applySound();
        this.subSelection = 0;
        int points = this.gameView.game.getPoints();
        int length = this.outfits.length;
        int outfitLimit;
        if ((outfitLimit = points / 3 + 1) > 10) {
            outfitLimit = 10;
        }
        for (int i = 1; i < length; i++) {
            this.outfits[i] = (byte) ButtonUtil.randomUpTo(outfitLimit);
        }
        int length1 = this.pairResults.length;
        for (int i = 0; i < length1; i++) {
            this.pairResults[i] = 0;
        }
        int courtLimit;
        if ((courtLimit = points / 5 + 1) > 6) {
            courtLimit = 6;
        }
        int length2 = this.courts.length;
        for (int i = 0; i < length2; i++) {
            this.courts[i] = (byte) ButtonUtil.randomUpTo(courtLimit);
        }
        this.extendRound = false;
        this.loadImages();
        this.courts[this.currentPlayer] = 0;
    }

    /**
     * Measures image sizes once per run, clearing the cache between groups. Tile offsets are
     * prefix sums: tileOffsetsX[2] = 34 + 32 = 66 and tileOffsetsY[1] = 32.
     */
    public final void loadImages() {
        Graphics2 canvas = this.gameView.canvas;
        canvas.clearCache();
        if (logoHeight == 0) {
            logoHeight = (short) canvas.getHeight(5);
            shadowHeight = (short) canvas.getHeight(6);
            logoX = (short) canvas.getWidth(114);
            logoY = (short) canvas.getHeight(114);
            canvas.getWidth(52);
            canvas.clearCache();
            cellWidth = (short) canvas.getWidth(7);
            cellHeight = (short) canvas.getHeight(7);
            gridStepX = (short) canvas.getWidth(9);
            gridStepY = (short) canvas.getHeight(9);
            // One more column and row than fit, so the drifting grid covers the screen: 30-pixel
            // tiles give 176 / 30 + 1 = 6 columns.
            gridColumns = (short) (176 / gridStepX + 1);
            gridRows = (short) (208 / gridStepY + 1);
            edgeWidth = (short) canvas.getWidth(8);
            edgeHeight = (short) canvas.getHeight(8);
            canvas.getWidth(10);
            canvas.clearCache();
            stripeWidth = (short) canvas.getWidth(56);
            stripeHeight = (short) canvas.getHeight(56);
            canvas.getWidth(62);
            headerHeight = (short) canvas.getHeight(62);
            canvas.clearCache();
            canvas.getWidth(10);
            boardWidth = (short) canvas.getWidth(49);
            boardHeight = (short) canvas.getHeight(49);
            extraOffset = (short) canvas.getHeight(3);
            buttonWidth = (short) canvas.getWidth(3);
            panelOffset = canvas.getWidth(115);
            canvas.getHeight(115);
            // offsets of each character inside the packed strips
            int length = tileOffsetsX.length;
            for (int i = 1; i < length; i++) {
                tileOffsetsX[i] = (short) (tileOffsetsX[i - 1] + tileWidths[i - 1]);
                tileOffsetsY[i] = (short) (tileOffsetsY[i - 1] + tileHeights[i - 1]);
            }
            canvas.clearCache();
        }
    }

    public final int getRoundIndex() {
        return this.roundIndex;
    }

    public final void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    /**
     * side 0 is team opponentIndex and side 1 currentPlayer.
     */
    public final void addPoint(int side) {
        this.scoreBytes[(this.roundIndex << 1) + side]++;
        this.lastHit = side;
        this.updateScoreDigits();
    }

    /**
     * Returns the side that has won the current set, or -1 while it is still open. Example: 5-3
     * returns 0, while 6-5 and 4-2 return -1.
     */
    public final int getSetWinner() {
        byte first = this.scoreBytes[this.roundIndex << 1];
        byte second = this.scoreBytes[(this.roundIndex << 1) + 1];
        int diff;
        if ((diff = first - second) < 0) {
            diff *= -1;
        }
        // a set is won with at least 5 points and a lead of 2
        if (diff >= 2 && (first >= 5 || second >= 5)) {
            if (first > second) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    public final int getLastHit() {
        return this.lastHit;
    }

    public final int getOutfit(int n) {
        return this.outfits[n];
    }

    public final byte getRoundNumber() {
        return (byte) this.roundIndex;
    }

    /**
     * Returns team first's score against team second in either order; results are stored lower
     * index first, so a reversed pair reads the other byte. Example: (3, 1, 0) has key 31 and
     * reads slot 8 + 1, team 3's score. The same team twice, or an index above 3, gives 0.
     */
    private byte getPairScore(int first, int second, int side) {
        if (first == second) {
            return 0;
        }
        if (first > second) {
            side = 1 - side;
        }
        switch (first * 10 + second) {
            case 1:
            case 10:
                return this.pairResults[side];
            case 2:
            case 20:
                return this.pairResults[2 + side];
            case 3:
            case 30:
                return this.pairResults[4 + side];
            case 12:
            case 21:
                return this.pairResults[6 + side];
            case 13:
            case 31:
                return this.pairResults[8 + side];
            case 23:
            case 32:
                return this.pairResults[10 + side];
            default:
                return 0;
        }
    }

    /**
     * Writes with the same mapping as getPairScore; the same team twice or an index above 3 is
     * ignored.
     */
    private void setPairScore(int first, int second, int side, int score) {
        if (first == second) {
            return;
        }
        if (first > second) {
            side = 1 - side;
        }
        switch (first * 10 + second) {
            case 1:
            case 10:
                this.pairResults[side] = (byte) score;
                return;
            case 2:
            case 20:
                this.pairResults[2 + side] = (byte) score;
                return;
            case 3:
            case 30:
                this.pairResults[4 + side] = (byte) score;
                return;
            case 12:
            case 21:
                this.pairResults[6 + side] = (byte) score;
                return;
            case 13:
            case 31:
                this.pairResults[8 + side] = (byte) score;
                return;
            case 23:
            case 32:
                this.pairResults[10 + side] = (byte) score;
                break;
            default:
                break;
        }
    }

    /**
     * Counts the pairs in which player won more sets; unplayed 0-0 pairs count for nobody.
     */
    private int countWins(int player) {
        int wins = 0;
        for (int other = 0; other < this.playerCount; other++) {
            if (other != player && this.getPairScore(player, other, 0) > this.getPairScore(player, other, 1)) {
                wins++;
            }
        }
        return wins;
    }

    public final byte[] getScores() {
        return this.scoreBytes;
    }

    public final byte[] getPairResults() {
        return this.pairResults;
    }

    public final void setPairResults(byte[] pairResults) {
        this.pairResults = pairResults;
    }

    public final void setLineup(int n, byte b) {
        this.lineup[n] = b;
    }

    public final void setOutfit(int n, byte b) {
        this.outfits[n] = b;
    }

    /**
     * Slots 0 and 1 are team opponentIndex, 2 and 3 team currentPlayer; slot 3 reads
     * lineup[currentPlayer * 2 + 1].
     */
    public final int getTeamMember(int slot) {
        return this.lineup[((slot <= 1 ? this.opponentIndex : this.currentPlayer) << 1) + (slot & 1)];
    }

    /**
     * Only a change of track marks soundDirty; asking for the same track again, even with another
     * loop flag, leaves it playing.
     */
    public static void queueSound(int soundId, boolean loop) {
        if (lastSoundId != soundId) {
            soundDirty = true;
        }
        lastSoundId = soundId;
        lastSoundLoop = loop;
    }

    /**
     * Restarts playback only when the queued track changed since the last call.
     */
    public static void applySound() {
        if (soundDirty) {
            SoundManager.stop();
            SoundManager.play(lastSoundId, lastSoundLoop);
            soundDirty = false;
        }
    }

    /**
     * Courts from 3 up get track 7, the others track 6.
     */
    public final void playCourtMusic() {
        queueSound(this.getCourt() >= 3 ? 7 : 6, true);
    }

    /**
     * Reduces the angle to 0..359 and mirrors it into the quarter table. Examples: 120 reads
     * sineTable[60], 200 gives -sineTable[20], and -30 becomes 330 and gives -sineTable[30].
     */
    public static final int sin(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        switch (angle / 90) {
            case 1:
                return sineTable[180 - angle];
            case 2:
                return -sineTable[angle - 180];
            case 3:
                return -sineTable[360 - angle];
            default:
                return sineTable[angle];
        }
    }

    /**
     * cos(a) = sin(a + 90), so cos(270) reads sin(360), which is sineTable[0].
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }
}
