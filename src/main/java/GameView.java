/*
 * Runs the match screen. Input, ticks and painting go to the VolleyMatch menu layer while it is
 * active, and otherwise to the rally itself, which is made of one Ball and four Player objects.
 * Each advance call moves the rally on by one tick: it applies the held-key actions to activeTank,
 * updates the players and the ball, and then lets a bounce end the rally through setMode(3),
 * chooseSide and a delayed addPoint. Each paint call draws the scene, the panels, the mini-map and
 * the scoreboard, and then acts on a restart or menu request that keyPressed only flagged. Image
 * sizes and the sprite part tables read from the "/r" resource are loaded once into static fields
 * that every instance shares, and applyTeamColors tints the shirt image slots for each team.
 */
import java.io.DataInputStream;

public final class GameView
implements InputListener {
    /**
     * Pairs of accessory (x, y) offsets, read at index (look - 1) * 2: look 1 reads entries 0 and
     * 1, look 2 reads entries 2 and 3.
     */
    private static final byte[] pairOffsets = new byte[]{1, 8, 0, 5};
    /**
     * Maps an outfit index 0 to 9 to a look 0 to 5. The look picks the base image range for
     * tinting and the row in kindOffsetX and kindOffsetY. Outfits 6 to 9 reuse looks 0, 1, 2 and
     * 0.
     */
    public static final byte[] kindMap = new byte[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 0};
    /**
     * One packed colour per outfit index. The top byte is scaled to a tint amount of 0 to 100, and
     * the lower three bytes are used as red, green and blue.
     */
    public static final int[] colorTable = new int[]{0, 0, 0, 0, 0, 0, -869059585, -1157627853, -1593857536, -1604976811};
    /**
     * Pairs of (source x offset, width) into image 41 for the label icons. drawLabel reads entries
     * 2v and 2v + 1 for value v, so values 0 to 3 are covered.
     */
    private static final byte[] badgeOffsets = new byte[]{0, 28, 28, 27, 55, 22, 77, 17};
    /**
     * Rally mode. Modes 0 and 1 count as the serve in advance. Mode 2 updates the ball before the
     * players, mode 3 follows a bounce and mode 4 follows a decided set. Only setMode writes it.
     */
    private int mode = 0;
    public final Player[] tanks;
    /**
     * The player that the keys steer. Key 35 switches it between tanks[0] and tanks[1].
     */
    public Player activeTank = null;
    /**
     * Copied from menu.getLastHit() in spawnTank and compared with the active player's goal side
     * to decide who serves.
     */
    private int lastHit = 0;
    /**
     * The four direction flags are set by keyPressed and cleared by keyReleased. advance turns
     * them into a target offset of -1, 0 or 1 on each axis.
     */
    private boolean pressedUp;
    private boolean pressedDown;
    private boolean pressedLeft;
    private boolean pressedRight;
    /**
     * With 0 the camera follows the projected ball. Any other value makes it follow tanks[side *
     * 2], where side is the ball's side.
     */
    public int cameraMode = 0;
    /**
     * Set when a rally ends: true if the bounce came in mode 0 or 1. chooseSide reads it.
     */
    private boolean duringServe;
    /**
     * The side that takes the point, 0 or 1, chosen in chooseSide. It is passed to addPoint, picks
     * which pair of tanks serves in spawnTank, and picks which score blinks on the scoreboard.
     */
    public int sideIndex;
    /**
     * Tick timer. advance counts elapsedTicks up to limitTicks, and setTimer converts milliseconds
     * into limitTicks.
     */
    private int limitTicks = 0;
    private int elapsedTicks = 0;
    /**
     * Set by chooseSide for a point decided without a board bounce outside the serve. While it is
     * true, drawScene shows label 3 at a fixed screen point. setMode clears it.
     */
    public boolean scrolling = false;
    /**
     * Image sizes from here on are measured once in loadAssets, which uses ballWidth == 0 as the
     * test for "not yet measured". The static fields are shared by all instances.
     */
    private static int ballWidth;
    private static int ballHeight;
    public static int pointerWidth;
    public static int pointerHeight;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int hudHeight;
    private static int hudWidth;
    private static int barHeight;
    private static int barWidth;
    private static int badgeHeight;
    private static int badgeWidth;
    private static int panelWidth;
    private static int cloudWidth;
    private static int panelHeight;
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    private static int tileCount = 0;
    private static int stripeWidth = 0;
    private static int postHeight = 0;
    private static int fenceSpacing = 0;
    private static int fenceHeight = 0;
    private static int stripeHeight = 0;
    private static int stripeCount;
    private static int markerWidth;
    private static int markerHeight;
    private static int iconHeight;
    /**
     * Heights and widths of images 33 to 36, indexed 0 to 3.
     */
    private static int[] digitHeights = new int[4];
    private static int[] digitWidths = new int[4];
    /**
     * Sequence of pieces (image 33 + piece) that drawTerrain lays left to right, each overlapping
     * the one before by 3 px.
     */
    private static int[] digitOrder = new int[]{0, 1, 2, 3, 2, 0, 3, 1};
    /**
     * Extra x shift for frame 1 of each of the three animated groups in drawPanels.
     */
    private static int[] reelStep = new int[]{1, 2, 0};
    private static int spriteCount;
    /**
     * Per animation (a Player mode), the list of sprite ids into spriteFrames, one per frame.
     */
    public static byte[][] animFrames;
    /**
     * Per sprite, a list of parts given as {image slot, x, y}. The x and y values are stored with
     * a +100 bias on the signed byte read. buildOffsetTables sets every entry from index 15 up to
     * null.
     */
    private static short[][][] spriteFrames;
    /**
     * Per-sprite extents and anchors, read with the same +100 bias. drawFigure uses anchorX for
     * width, culling and mirroring, and drawScene uses anchorY to place marks above a figure's
     * head.
     */
    private static short[] extentX;
    private static short[] extentY;
    private static short[] anchorX;
    private static short[] anchorY;
    /**
     * Image width and height per image id 0 to 255, stored as signed bytes. drawFigure and
     * drawPanels read them instead of querying the canvas on each draw.
     */
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    /**
     * Shared scratch output for the projection in computeCamera.
     */
    private static final int[] tmpScreen = new int[2];
    /**
     * Projection output for the player currently being drawn.
     */
    public final int[] screenPos = new int[2];
    /**
     * Screen position of the ball, recomputed at the start of every drawScene and also read by
     * drawCourt and drawCursor.
     */
    public final int[] targetPos = new int[2];
    /**
     * Screen position of the ball's landing point, drawn as a cursor in mode 2.
     */
    private final int[] ballScreen = new int[2];
    /**
     * Painter's order for the four players: tanks 2 and 3 first, then tanks 0 and 1, each pair
     * with the smaller court y first.
     */
    private final byte[] drawOrder = new byte[4];
    /**
     * Angle that advances by 5 on each drawTerrain call and drives waveOffset.
     */
    private int wavePhase;
    /**
     * The camera eases from cameraX and cameraY toward the target values in computeCamera.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    public int cameraX;
    public int cameraY;
    public final Graphics2 canvas;
    /**
     * Label position and value for each draw-order slot. They are filled during the figure pass so
     * that the labels can be painted over all four figures afterwards.
     */
    private final int[] labelX = new int[4];
    private final int[] labelY = new int[4];
    private final int[] labelValues = new int[4];
    /**
     * The two most recent ball draw positions, with [0] the newest. drawCursor draws circles at
     * them as a trail.
     */
    private final int[] shadowX = new int[2];
    private final int[] shadowY = new int[2];
    /**
     * Per-look and per-sprite x and y offsets for shirt parts. poseOffsetX and poseOffsetY hold
     * arm-part offsets indexed by side + pose * 2.
     */
    private static byte[][] kindOffsetX;
    private static byte[][] kindOffsetY;
    private static byte[] poseOffsetX;
    private static byte[] poseOffsetY;
    /**
     * Outfit indices of the opponent team (tanks 0 and 1, the top) and of the current player's
     * team (tanks 2 and 3, the bottom).
     */
    private byte topKind;
    private byte bottomKind;
    public final ButtonUtil game;
    private final VolleyMatch menu;
    public final BitmapFont mainSprite;
    public final BitmapFont nameSprite;
    public final BitmapFont bannerSprite;
    private final Ball ball;
    /**
     * Ticks per second used by setTimer: 1000 ms gives 13 ticks.
     */
    public final int timeScale;
    /**
     * Score blink state: flashing counts flashTicks up in advance until the point is added, and
     * flashDone then keeps the blink going in drawScoreboard for a while.
     */
    private boolean flashing = false;
    private boolean flashDone = false;
    private int flashTicks = 0;
    /**
     * Requests set by keyPressed and handled at the end of the next paint, after that frame has
     * been drawn.
     */
    private boolean restartPending = false;
    private boolean menuPending = false;
    /**
     * Outfit indices last tinted. applyTeamColors returns early when they match, unless
     * paletteDirty is set.
     */
    private int cachedTopKind = -1;
    private int cachedBottomKind = -1;
    /**
     * Set by buildPreviewPalette so that the next applyTeamColors tints again even when the
     * outfits are unchanged.
     */
    private boolean paletteDirty = false;
    /**
     * Incremented once per paint, even while the menu is shown. It drives the flicker and the
     * alternating frames in drawPanels, drawCourt and drawTerrain.
     */
    int frameCounter;
    /**
     * Vertical slide of the scoreboard: 0 is fully shown, and it moves by 4 px per paint toward
     * -panelHeight to hide.
     */
    private short boardOffset = 0;
    private int animTick = 0;
    /**
     * Set in drawTerrain to court % 3. It selects which scenery drawCourt and drawPanels add.
     */
    int phase = 0;
    /**
     * x positions of two moving figures in drawCourt. Each one creeps toward the ball's screen x
     * whenever it is more than 20 px away.
     */
    private int slideX;
    private int slideY;
    /**
     * Cloud positions, a paint counter and the wave offset. They are static, so they carry over
     * between instances.
     */
    private static int cloudX1;
    private static int cloudX2;
    private static int cloudTick;
    private static int waveOffset;
    /**
     * Action-key state. pressed marks a held action, pauseTimer counts the action ticks still to
     * run, tickCount counts the action ticks since the press, direction records whether key 51 or
     * another action key started it, and cooldown throttles the held-ball action.
     */
    public boolean pressed = false;
    public int tickCount = 0;
    private int cooldown = 0;
    public int pauseTimer;
    private byte direction;

    /**
     * Prepares the match screen for display. It calls SoundManager.play(4, true), restarts the
     * court music when the match state is 2, drops the cached images, starts a new match if
     * menu.selection is -1, loads assets for either the menu or the rally, and resumes a saved
     * game if one was requested.
     */
    public final void enter() {
        SoundManager.play(4, true);
        if (this.game.getMatchState() == 2) {
            this.game.setPhase((byte)0);
            this.menu.playCourtMusic();
            VolleyMatch.applySound();
        }
        // clearCache is called between setActive(false) and setActive(true). exitToMenu and
        // loadAssets use the same sequence.
        this.canvas.setActive(false);
        this.canvas.clearCache();
        this.canvas.setActive(true);
        // A selection of -1 leads to restartMatch, which copies game.selection into menu.selection
        // and starts a tournament before reset.
        if (this.menu.selection == -1) {
            this.restartMatch();
        }
        // The menu path loads assets with forMenu true, which skips the court tint of image 51,
        // and restarts the current transition unless the state is 5. The rally path tints the team
        // colours instead.
        if (this.menu.isActive()) {
            this.loadAssets(true);
            this.menu.loadImages();
            if (this.menu.state != 5) {
                this.menu.startTransition(this.menu.state, -1);
            }
        } else {
            this.loadAssets(false);
            this.applyTeamColors();
        }
        // pendingResume is cleared before hasSavedGame is checked, so a resume that cannot proceed is
        // not attempted again.
        if (this.game.pendingResume) {
            this.game.pendingResume = false;
            if (ButtonUtil.hasSavedGame()) {
                this.game.storeState(false, this);
                // The stored state is applied first, and the set count and score digits are
                // rebuilt from it before transition 1 starts.
                this.menu.countSets(this.menu.getRoundIndex());
                this.menu.updateScoreDigits();
                this.menu.startTransition(1, -1);
            }
        }
    }

    /**
     * Loads three groups of data, each only on first use: image sizes (guarded by ballWidth), the
     * tinted copies of image 51 for courts (guarded by images[174]), and the sprite and animation
     * tables from the "/r" resource (guarded by spriteFrames). Calling it again only resets
     * boardOffset and the cache.
     */
    public final void loadAssets(boolean forMenu) {
        Graphics2 g = this.canvas;
        if (ballWidth == 0) {
            markerWidth = g.getWidth(43);
            markerHeight = g.getHeight(43);
            ballWidth = g.getWidth(4);
            ballHeight = g.getHeight(4);
            pointerWidth = g.getWidth(76);
            pointerHeight = g.getHeight(76);
            hudWidth = g.getWidth(46);
            hudHeight = g.getHeight(46);
            barWidth = g.getWidth(47);
            barHeight = g.getHeight(47);
            badgeWidth = g.getWidth(48);
            badgeHeight = g.getHeight(48);
            cursorWidth = g.getWidth(77);
            cursorHeight = g.getHeight(77);
            iconHeight = g.getHeight(41);
            g.clearCache();
            digitWidths[0] = g.getWidth(33);
            digitWidths[1] = g.getWidth(34);
            digitWidths[2] = g.getWidth(35);
            digitWidths[3] = g.getWidth(36);
            digitHeights[0] = g.getHeight(33);
            digitHeights[1] = g.getHeight(34);
            digitHeights[2] = g.getHeight(35);
            digitHeights[3] = g.getHeight(36);
            cloudWidth = g.getWidth(44);
            panelWidth = g.getWidth(50);
            panelHeight = g.getHeight(50);
            tileWidth = g.getWidth(56);
            tileHeight = g.getHeight(56);
            // Number of tiles needed to span the 176-px view width: for example, a tileWidth of 16
            // gives 176 / 16 + 1 = 12.
            tileCount = 176 / tileWidth + 1;
            stripeWidth = g.getWidth(51);
            stripeHeight = g.getHeight(51);
            fenceSpacing = g.getWidth(167);
            fenceHeight = g.getHeight(167);
            postHeight = g.getHeight(29);
            stripeCount = 176 / stripeWidth;
            // Indexed directly by image id. Only the ranges measured below and the slots filled by
            // tinting hold sizes; the rest stay 0.
            spriteWidths = new byte[256];
            spriteHeights = new byte[256];
            g.clearCache();
            // The measured ranges are images 13 to 27, 98 to 113 (the arm images chosen by pose),
            // 63 to 93 (the shirt slots of both teams and the accessories) and 155 to 160 (the
            // animated groups in drawPanels).
            for (int id = 13; id <= 27; ++id) {
                spriteWidths[id] = (byte)g.getWidth(id);
                spriteHeights[id] = (byte)g.getHeight(id);
            }
            for (int id = 98; id <= 113; ++id) {
                spriteWidths[id] = (byte)g.getWidth(id);
                spriteHeights[id] = (byte)g.getHeight(id);
            }
            for (int id = 63; id <= 93; ++id) {
                spriteWidths[id] = (byte)g.getWidth(id);
                spriteHeights[id] = (byte)g.getHeight(id);
            }
            for (int id = 155; id <= 160; ++id) {
                spriteWidths[id] = (byte)g.getWidth(id);
                spriteHeights[id] = (byte)g.getHeight(id);
            }
        }
        // A fresh boardOffset of 0 shows the scoreboard fully on the next paint.
        this.boardOffset = 0;
        g.clearCache();
        // Image 174 acts as the marker for "court tints present". Slot 51 is tinted into itself at
        // amount 0, and slots 174 and 175 are derived from it at amounts 25 and 50 toward (255,
        // 255, 255). drawTerrain draws these three as its stripe rows.
        if (!forMenu && g.images[174] == null) {
            g.setActive(false);
            g.clearCache();
            g.setActive(true);
            g.tint(51, 51, 0, 255, 255, 255);
            g.tint(51, 174, 25, 255, 255, 255);
            g.tint(51, 175, 50, 255, 255, 255);
        }
        if (spriteFrames == null) {
            // The resource layout is: a short sprite count; for each sprite a byte part count, the
            // biased anchorX, anchorY, extentX and extentY bytes, then three bytes per part
            // (image, biased x, biased y); a short animation count; for each animation a byte
            // frame count followed by that many frame bytes; and finally the sine table.
            DataInputStream stream = RecordStoreUtil.openResource("/r");
            try {
                spriteCount = stream.readShort();
                spriteFrames = new short[spriteCount][][];
                extentX = new short[spriteCount];
                extentY = new short[spriteCount];
                anchorX = new short[spriteCount];
                anchorY = new short[spriteCount];
                for (int sprite = 0; sprite < spriteCount; ++sprite) {
                    byte partCount = stream.readByte();
                    spriteFrames[sprite] = new short[partCount][3];
                    // readByte is signed, so adding 100 maps the stored range -128..127 to
                    // -28..227. For example, a stored byte of -20 becomes 80.
                    anchorX[sprite] = (short)(stream.readByte() + 100);
                    anchorY[sprite] = (short)(stream.readByte() + 100);
                    extentX[sprite] = (short)(stream.readByte() + 100);
                    extentY[sprite] = (short)(stream.readByte() + 100);
                    short[][] parts = spriteFrames[sprite];
                    for (int part = 0; part < partCount; ++part) {
                        parts[part][0] = stream.readByte();
                        parts[part][1] = (short)(stream.readByte() + 100);
                        parts[part][2] = (short)(stream.readByte() + 100);
                    }
                }
                short animCount = stream.readShort();
                animFrames = new byte[animCount][];
                for (int anim = 0; anim < animCount; ++anim) {
                    byte frameCount = stream.readByte();
                    animFrames[anim] = new byte[frameCount];
                    byte[] frames = animFrames[anim];
                    for (int frame = 0; frame < frameCount; ++frame) {
                        frames[frame] = stream.readByte();
                    }
                }
                // After the sprites and animations, the stream has to hold exactly
                // VolleyMatch.sineTable.length shorts.
                for (int i = 0; i < VolleyMatch.sineTable.length; ++i) {
                    VolleyMatch.sineTable[i] = stream.readShort();
                }
                stream.close();
            } catch (Exception e) {
                // a missing or short resource leaves the tables as far as they were read
            }
            // Runs once, right after the first load attempt, and needs sprites 15 and 16 and
            // everything from 17 onward before it releases them.
            buildOffsetTables();
        }
    }

    /**
     * Builds the offset tables that drawFigure needs and then frees all sprites from index 15 up.
     * Arm offsets come from sprites 15 and 16, measured against each one's part 1. Row 1 of
     * kindOffsetX and kindOffsetY comes from sprites 17 and later. Rows 3 to 5 are fixed tables,
     * and rows 0 and 2 stay all zero.
     */
    private static void buildOffsetTables() {
        short[][] frames = spriteFrames[15];
        int length = frames.length;
        // The arm offsets are stored interleaved in reverse: part i of sprite 15 goes to index
        // size - 2 - 2i, and the same part of sprite 16 goes to the next index. With 3 parts, size
        // is 6, part 0 fills indices 4 and 5, and part 2 fills indices 0 and 1. Indices size to
        // size + 3 stay 0.
        int size = length << 1;
        poseOffsetX = new byte[size + 4];
        poseOffsetY = new byte[size + 4];
        short[] origin = frames[1];
        for (int i = 0; i < length; ++i) {
            short[] part = frames[i];
            poseOffsetX[size - 2 - i * 2] = (byte)(part[1] - origin[1]);
            poseOffsetY[size - 2 - i * 2] = (byte)(part[2] - origin[2]);
        }
        short[][] otherFrames = spriteFrames[16];
        short[] otherOrigin = otherFrames[1];
        for (int i = 0; i < length; ++i) {
            short[] part = otherFrames[i];
            poseOffsetX[size - 2 - i * 2 + 1] = (byte)(part[1] - otherOrigin[1]);
            poseOffsetY[size - 2 - i * 2 + 1] = (byte)(part[2] - otherOrigin[2]);
        }
        // Row 1 gets one entry per sprite from 17 on: the offset of part 0 from part 1 in that
        // sprite.
        int count = spriteFrames.length - 17;
        kindOffsetX = new byte[6][count];
        kindOffsetY = new byte[6][count];
        int total = spriteFrames.length;
        for (int sprite = 17; sprite < total; ++sprite) {
            kindOffsetX[1][sprite - 17] = (byte)(spriteFrames[sprite][0][1] - spriteFrames[sprite][1][1]);
            kindOffsetY[1][sprite - 17] = (byte)(spriteFrames[sprite][0][2] - spriteFrames[sprite][1][2]);
        }
        kindOffsetY[3] = new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 4, 0, 0};
        kindOffsetY[4] = new byte[]{0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 1, 1, 0, 0};
        kindOffsetY[5] = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0};
        kindOffsetX[3] = new byte[]{0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0, 0};
        kindOffsetX[4] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        kindOffsetX[5] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int frameTotal = spriteFrames.length;
        // From here on, only sprites 0 to 14 keep their part lists. drawFigure reads spriteFrames
        // for every frame it draws.
        for (int sprite = 15; sprite < frameTotal; ++sprite) {
            spriteFrames[sprite] = null;
        }
    }

    /**
     * Tints shirt slots 63 to 75 for the top team (the outfit at opponentIndex) and slots 81 to 93
     * for the bottom team (the outfit at currentPlayer). The source of each is the 13-image range
     * that starts at the look's base. The accessory goes into slot 78 for the top team and slot 79
     * for the bottom team. The sizes of every tinted slot are cached in spriteWidths and
     * spriteHeights.
     */
    public final void applyTeamColors() {
        byte topIndex = this.menu.outfits[this.menu.opponentIndex];
        byte bottomIndex = this.menu.outfits[this.menu.currentPlayer];
        if (!this.paletteDirty && this.cachedTopKind == topIndex && this.cachedBottomKind == bottomIndex) {
            return;
        }
        this.topKind = topIndex;
        this.bottomKind = bottomIndex;
        int accessory = 0;
        Graphics2 g = this.canvas;
        int base = 0;
        this.cachedTopKind = topIndex;
        // The base is the first of a 13-image source range. Looks 0 and 2 share 63, so for those
        // looks slots 63 to 75 are tinted from themselves.
        switch (kindMap[this.topKind]) {
            case 0:
            case 2:
                base = 63;
                break;
            case 1:
                base = 81;
                break;
            case 3:
                base = 116;
                break;
            case 4:
                base = 129;
                break;
            case 5:
                base = 142;
                break;
            default:
                break;
        }
        int topColor = colorTable[topIndex];
        // Tint strength as a percentage of the top byte: a top byte of 255 gives 100, and 128
        // gives 128 * 100 / 255 = 50.
        int topAmount = (topColor >> 24 & 0xff) * 100 / 255;
        int topRed = topColor >> 16 & 0xff;
        int topGreen = topColor >> 8 & 0xff;
        int topBlue = topColor & 0xff;
        // Look 2 always tints the shirt at 80, while its accessory below still uses the colour's
        // own amount.
        int topShirtAmount = kindMap[topIndex] == 2 ? 80 : topAmount;
        // The top team is tinted before slots 81 to 93 are overwritten for the bottom team, so a
        // top team with look 1 reads images 81 onward in the state they are in before this call
        // rewrites them.
        for (int slot = 63; slot <= 75; ++slot) {
            g.tint(base + slot - 63, slot, topShirtAmount, topRed, topGreen, topBlue);
            spriteWidths[slot] = (byte)g.getWidth(slot);
            spriteHeights[slot] = (byte)g.getHeight(slot);
        }
        // Looks 1 and 2 use accessory images 79 and 78. All other looks leave slot 78 untouched.
        switch (kindMap[topIndex]) {
            case 0:
            case 3:
            case 4:
            case 5:
                accessory = -1;
                break;
            case 1:
                accessory = 79;
                break;
            case 2:
                accessory = 78;
                break;
            default:
                break;
        }
        if (accessory != -1) {
            g.tint(accessory, 78, topAmount, topRed, topGreen, topBlue);
            spriteWidths[78] = (byte)g.getWidth(78);
            spriteHeights[78] = (byte)g.getHeight(78);
        }
        int bottomColor = colorTable[bottomIndex];
        int bottomAmount = (bottomColor >> 24 & 0xff) * 100 / 255;
        int bottomRed = bottomColor >> 16 & 0xff;
        int bottomGreen = bottomColor >> 8 & 0xff;
        int bottomBlue = bottomColor & 0xff;
        switch (kindMap[bottomIndex]) {
            case 0:
            case 2:
                base = 63;
                break;
            case 1:
                base = 81;
                break;
            case 3:
                base = 116;
                break;
            case 4:
                base = 129;
                break;
            case 5:
                base = 142;
                break;
            default:
                break;
        }
        int bottomShirtAmount = kindMap[bottomIndex] == 2 ? 80 : bottomAmount;
        // Slot k in 81 to 93 is tinted from image base + (k - 81). With look 1 the base is 81, so
        // each slot is tinted from itself.
        for (int slot = 81; slot <= 93; ++slot) {
            g.tint(base + slot - 81, slot, bottomShirtAmount, bottomRed, bottomGreen, bottomBlue);
            spriteWidths[slot] = (byte)g.getWidth(slot);
            spriteHeights[slot] = (byte)g.getHeight(slot);
        }
        switch (kindMap[bottomIndex]) {
            case 0:
            case 3:
            case 4:
            case 5:
                accessory = -1;
                break;
            case 1:
                accessory = 79;
                break;
            case 2:
                accessory = 78;
                break;
            default:
                break;
        }
        if (accessory != -1) {
            // The bottom team's accessory always lands in slot 79, whichever source image its look
            // uses.
            g.tint(accessory, 79, bottomAmount, bottomRed, bottomGreen, bottomBlue);
            spriteWidths[79] = (byte)g.getWidth(79);
            spriteHeights[79] = (byte)g.getHeight(79);
        }
        this.paletteDirty = false;
    }

    /**
     * Fills three slots for each of the 10 outfits, starting at 177 + 3 * outfit: the shirt tinted
     * from the look's base shifted by VolleyMatch.previewSprite, the accessory for looks 1 and 2,
     * and image 80 tinted. Outfit 9 uses slots 204 to 206, inside the 256-entry size arrays.
     */
    public final void buildPreviewPalette() {
        Graphics2 g = this.canvas;
        int base = 0;
        int accessory = 0;
        spriteWidths[63] = (byte)g.getWidth(63);
        spriteHeights[63] = (byte)g.getHeight(63);
        for (int kind = 0; kind < 10; ++kind) {
            int slot = 177 + kind * 3;
            switch (kindMap[kind]) {
                case 0:
                    base = 63 + VolleyMatch.previewSprite;
                    break;
                case 1:
                    base = 81 + VolleyMatch.previewSprite;
                    break;
                case 2:
                    base = 63 + VolleyMatch.previewSprite;
                    break;
                case 3:
                    base = 116 + VolleyMatch.previewSprite;
                    break;
                case 4:
                    base = 129 + VolleyMatch.previewSprite;
                    break;
                case 5:
                    base = 142 + VolleyMatch.previewSprite;
                    break;
                default:
                    break;
            }
            int color = colorTable[kind];
            int amount = (color >> 24 & 0xff) * 100 / 255;
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            // As in applyTeamColors, look 2 tints its shirt at a fixed amount of 80.
            g.tint(base, slot, kindMap[kind] == 2 ? 80 : amount, red, green, blue);
            spriteWidths[slot] = (byte)g.getWidth(slot);
            spriteHeights[slot] = (byte)g.getHeight(slot);
            switch (kindMap[kind]) {
                case 0:
                case 3:
                case 4:
                case 5:
                    accessory = -1;
                    break;
                case 1:
                    accessory = 79;
                    break;
                case 2:
                    accessory = 78;
                    break;
                default:
                    break;
            }
            // The middle slot is left untinted for looks 0, 3, 4 and 5, and drawFigure only draws
            // it for looks 1 and 2.
            ++slot;
            if (accessory != -1) {
                g.tint(accessory, slot, amount, red, green, blue);
                spriteWidths[slot] = (byte)g.getWidth(slot);
                spriteHeights[slot] = (byte)g.getHeight(slot);
            }
            ++slot;
            // Looks 3, 4 and 5 tint image 80 with fixed colours of their own. All other looks
            // reuse the outfit's colour and amount from above.
            switch (kindMap[kind]) {
                case 3:
                    amount = 50;
                    red = 255;
                    green = 84;
                    blue = 0;
                    break;
                case 4:
                    amount = 90;
                    red = 0;
                    green = 0;
                    blue = 0;
                    break;
                case 5:
                    amount = 75;
                    red = 0;
                    green = 132;
                    blue = 255;
                    break;
                default:
                    break;
            }
            g.tint(80, slot, amount, red, green, blue);
            spriteWidths[slot] = (byte)g.getWidth(slot);
            spriteHeights[slot] = (byte)g.getHeight(slot);
        }
        // This marks the team palette as stale for the next applyTeamColors call, which then tints
        // again even when the outfits have not changed.
        this.paletteDirty = true;
    }

    // draws a multi-part figure; shirt parts take the team's colours and the arm parts their accessory
    public final void drawFigure(int sprite, int pose, int x, int y, boolean flipped, int kind, boolean preview, boolean top) {
        short[][] parts = spriteFrames[sprite];
        // A flipped figure first moves x by anchorX - (anchorY - extentY). Each part is then
        // mirrored within the anchorX width further down.
        if (flipped) {
            x -= anchorX[sprite] - (anchorY[sprite] - extentY[sprite]);
        }
        // The whole figure is skipped when its left edge is past 176 px in view space, or when its
        // right edge (x + anchorX + 10) is left of 0.
        if (x - this.cameraX <= 176 && x - this.cameraX + anchorX[sprite] + 10 >= 0) {
            for (short[] part : parts) {
                int slot = part[0];
                boolean attached = false;
                byte offsetX;
                byte offsetY;
                // Shirt parts use a different slot depending on the figure. A preview uses its
                // outfit's slot 177 + 3 * kind, a top-team figure keeps the slot as it is, and a
                // bottom-team figure moves to the matching slot from 81 on, so 65 becomes 83.
                if (slot >= 63 && slot <= 75) {
                    if (preview) {
                        slot = 177 + kind * 3;
                        byte look = kindMap[kind];
                        offsetX = kindOffsetX[look][sprite];
                        offsetY = kindOffsetY[look][sprite];
                    } else if (top) {
                        byte look = kindMap[this.topKind];
                        offsetX = kindOffsetX[look][sprite];
                        offsetY = kindOffsetY[look][sprite];
                    } else {
                        byte look = kindMap[this.bottomKind];
                        offsetX = kindOffsetX[look][sprite];
                        offsetY = kindOffsetY[look][sprite];
                        slot = part[0] - 63 + 81;
                    }
                } else if (slot != 29 && slot != 30) {
                    offsetX = 0;
                    offsetY = 0;
                } else {
                    attached = true;
                    int side = slot - 29;
                    int index = side + (pose << 1);
                    offsetX = poseOffsetX[index];
                    offsetY = poseOffsetY[index];
                    slot = 98 + index;
                }
                int drawX;
                // Part offsets are subtracted from the figure's point. When flipped, they are
                // added instead and the part's own width is removed, which mirrors the part about
                // x + anchorX.
                if (flipped) {
                    drawX = x + part[1] + offsetX - spriteWidths[slot] + anchorX[sprite];
                } else {
                    drawX = x - part[1] - offsetX;
                }
                int drawY = y - part[2] - offsetY;
                this.drawAt(slot, drawX, drawY, flipped, spriteWidths[slot], spriteHeights[slot]);
                // Looks 1 and 2 draw an accessory over each arm, shifted by their pairOffsets.
                // Adding offsetY back to drawY places the accessory relative to the part position
                // without the pose offset. A preview culls with a fixed 100 by 100 size.
                if (attached) {
                    if (preview) {
                        int extra = 177 + kind * 3 + 1;
                        byte look = kindMap[kind];
                        if (look > 0 && look < 3) {
                            // Look 1 gives pair index 0 and look 2 gives pair index 2.
                            int pair = look - 1 << 1;
                            int extraX;
                            if (flipped) {
                                extraX = x + part[1] + pairOffsets[pair] - spriteWidths[extra] + anchorX[sprite];
                            } else {
                                extraX = x - part[1] - pairOffsets[pair];
                            }
                            this.drawAt(extra, extraX, drawY - pairOffsets[pair + 1] + offsetY, flipped, 100, 100);
                        }
                    } else {
                        byte look;
                        int extra;
                        if (top) {
                            look = kindMap[this.topKind];
                            extra = 78;
                        } else {
                            look = kindMap[this.bottomKind];
                            extra = 79;
                        }
                        if (look > 0 && look < 3) {
                            int pair = look - 1 << 1;
                            int extraX;
                            if (flipped) {
                                extraX = x + part[1] + pairOffsets[pair] - spriteWidths[extra] + anchorX[sprite];
                            } else {
                                extraX = x - part[1] - pairOffsets[pair];
                            }
                            this.drawAt(extra, extraX, drawY - pairOffsets[pair + 1] + offsetY, flipped, spriteWidths[extra], spriteHeights[extra]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the lineup stats, puts all four players back in their start cells, and then calls
     * setMode(0), which sets the serve timer and chooses the server.
     */
    public final void reset() {
        this.applyLineup();
        this.resetTanks();
        this.setMode(0);
    }

    /**
     * Stops all sound, sets phase 1 and screen 6, and marks the sound as needing an update.
     */
    public final void onHide() {
        SoundManager.stop();
        this.game.setPhase((byte)1);
        this.game.setScreen((byte)6);
        VolleyMatch.soundDirty = true;
    }

    /**
     * Applies the sound state and restarts the current transition. It ticks the menu once only
     * when the state is not -1 afterwards.
     */
    public final void onShow() {
        VolleyMatch.applySound();
        this.menu.startTransition(this.menu.state, -1);
        if (this.menu.state == -1) return;
        this.menu.tick();
    }

    /**
     * One game tick: the menu takes it while active, otherwise the rally advances.
     */
    public final void update() {
        if (this.menu.isActive()) {
            this.menu.tick();
            return;
        }
        this.advance();
    }

    /**
     * Loads assets in menu form before the tournament starts, then resets the rally state.
     */
    public final void restartMatch() {
        this.loadAssets(true);
        this.menu.selection = this.game.selection;
        this.menu.startTournament();
        this.reset();
    }

    /**
     * Drops the cached images, calls SoundManager.play(0, true) and switches to screen 3.
     */
    final void exitToMenu() {
        Graphics2 g = this.canvas;
        g.setActive(false);
        g.clearCache();
        g.setActive(true);
        SoundManager.play(0, true);
        this.game.setScreen((byte)3);
    }

    /**
     * frameCounter goes up before anything is drawn. The pending requests are handled after
     * drawing, so a request made by a key press takes effect at the end of the next painted frame.
     * A restart stores the state and leaves through exitToMenu, while a menu request stores the
     * state and switches to screen 6.
     */
    public final void paint(Graphics2 g) {
        ++this.frameCounter;
        if (this.menu.isActive()) {
            this.menu.paint(g);
        } else {
            this.drawScene(g);
            this.drawPanels(g);
            this.drawHudMarks();
            this.drawScoreboard(g);
        }
        if (this.restartPending) {
            this.restartPending = false;
            this.game.storeState(true, this);
            SoundManager.stop();
            this.game.setPhase((byte)1);
            this.exitToMenu();
        }
        if (!this.menuPending) return;
        this.menuPending = false;
        this.game.storeState(true, this);
        SoundManager.stop();
        this.game.setPhase((byte)1);
        this.game.setScreen((byte)6);
    }

    /**
     * Draws fixed extras along the bottom. For courts below 3 with phase 0 or 1 these are two
     * copies of image 166. When game.selection is 1 there are three animated groups whose frames
     * alternate at different rates, each aligned so that its bottom sits at 220 + tileHeight.
     */
    private void drawPanels(Graphics2 g) {
        int court = this.menu.getCourt();
        if (court < 3) {
            if (this.phase <= 1) {
                g.resetClip();
                this.drawAt(166, 45, 210, false, 24, 22);
                this.drawAt(166, 170, 210, false, 24, 22);
            } else {
                g.resetClip();
            }
        }
        if (this.game.selection != 1) return;
        g.resetClip();
        // frameCounter >> 4 & 1 changes every 16 paints: frameCounter 40 gives frame 0 and 50
        // gives frame 1. The next two groups change every 7 and every 10 paints.
        int firstFrame = this.frameCounter >> 4 & 1;
        int firstImage = 155 + firstFrame;
        int firstShift = firstFrame * reelStep[0];
        int firstY = 220 + tileHeight - spriteHeights[firstImage];
        int secondFrame = this.frameCounter / 7 & 1;
        this.drawAt(firstImage, 50 + firstShift, firstY, false, spriteWidths[firstImage], spriteHeights[firstImage]);
        this.drawAt(firstImage, 175 + firstShift, firstY, false, spriteWidths[firstImage], spriteHeights[firstImage]);
        int secondImage = 157 + secondFrame;
        int secondShift = secondFrame * reelStep[1];
        int secondY = 220 + tileHeight - spriteHeights[secondImage];
        this.drawAt(secondImage, 90 + secondShift, secondY, false, spriteWidths[secondImage], spriteHeights[secondImage]);
        this.drawAt(secondImage, 150 + secondShift, secondY, false, spriteWidths[secondImage], spriteHeights[secondImage]);
        this.drawAt(secondImage, 10 + secondShift, secondY, false, spriteWidths[secondImage], spriteHeights[secondImage]);
        int thirdFrame = this.frameCounter / 10 & 1;
        int thirdImage = 159 + thirdFrame;
        this.drawAt(thirdImage, 130 + thirdFrame * reelStep[2], 220 + tileHeight - spriteHeights[thirdImage], false, spriteWidths[thirdImage], spriteHeights[thirdImage]);
    }

    /**
     * The scoreboard hides in modes other than 0 and 3 and comes back in those two, moving 4 px
     * per paint. Once fully hidden it is not drawn at all. For example, with a panelHeight of 30
     * it stops at -32 and returns early from then on.
     */
    public final void drawScoreboard(Graphics2 g) {
        int current = this.getMode();
        if (current != 3 && current != 0) {
            if (this.boardOffset <= -panelHeight) return;
            this.boardOffset -= 4;
        } else if (this.boardOffset < 0) {
            this.boardOffset += 4;
        }
        int top = this.boardOffset;
        g.resetClip();
        g.drawImage(50, 176 - panelWidth >> 1, top);
        g.drawImage(4, 176 - ballWidth >> 1, top);
        ++top;
        int lineHeight = this.nameSprite.getLineHeight() + 1;
        // Each team's two player names sit at lineup[2 * team] and lineup[2 * team + 1]. The
        // opponent's names are left-aligned at x 13 and the player's are right-aligned at x 164.
        int opponentSlot = this.menu.opponentIndex << 1;
        int playerSlot = this.menu.currentPlayer << 1;
        this.nameSprite.draw(g, 13, top, ButtonUtil.playerNames[this.menu.lineup[opponentSlot]]);
        this.nameSprite.draw(g, 13, top + lineHeight, ButtonUtil.playerNames[this.menu.lineup[opponentSlot + 1]]);
        this.nameSprite.drawAligned(g, 164, top, ButtonUtil.playerNames[this.menu.lineup[playerSlot]], (byte)2);
        this.nameSprite.drawAligned(g, 164, top + lineHeight, ButtonUtil.playerNames[this.menu.lineup[playerSlot + 1]], (byte)2);
        // The left score is right-aligned just left of centre, and the right score mirrors its
        // position at 176 - scoreX + 1.
        int scoreX = (176 - ballWidth >> 1) - 1;
        int scoreY = this.boardOffset + 1;
        ++this.animTick;
        // The blink starts 6 flash ticks after the bounce and skips the winning side's score on
        // alternate 4-frame spans of animTick. Once flashDone is set (flashTicks at 16), this
        // method keeps counting flashTicks on each paint until it passes 30, about 15 paints
        // later, and then ends the blink.
        if (this.flashing && this.flashTicks > 5 || this.flashDone) {
            if (this.flashDone) {
                if (this.flashTicks > 15) {
                    ++this.flashTicks;
                }
                if (this.flashTicks > 30) {
                    this.flashDone = false;
                }
            }
            if (this.sideIndex == 0) {
                if ((this.animTick >> 2 & 1) == 0) {
                    this.bannerSprite.drawAligned(g, scoreX - 1, scoreY, this.menu.scoreDigits[0], (byte)2);
                }
                this.bannerSprite.draw(g, 176 - scoreX + 1, scoreY, this.menu.scoreDigits[1]);
            } else {
                this.bannerSprite.drawAligned(g, scoreX - 1, scoreY, this.menu.scoreDigits[0], (byte)2);
                if ((this.animTick >> 2 & 1) == 0) {
                    this.bannerSprite.draw(g, 176 - scoreX + 1, scoreY, this.menu.scoreDigits[1]);
                }
            }
        } else {
            this.bannerSprite.drawAligned(g, scoreX - 1, scoreY, this.menu.scoreDigits[0], (byte)2);
            this.bannerSprite.draw(g, 176 - scoreX + 1, scoreY, this.menu.scoreDigits[1]);
        }
        int setX = scoreX - this.bannerSprite.getLineHeight();
        int setY = scoreY + (this.bannerSprite.getLineHeight() + 1);
        // Each set marker is a 4 by 5 window of image 39, shifted 4 px per set won: with 2 wins
        // the window starts at x 8 of the image.
        g.drawRegion(39, setX - 2, setY, 4, 5, - this.menu.getSetWins(0) * 4, 0);
        g.drawRegion(39, 176 - setX - 2, setY, 4, 5, - this.menu.getSetWins(1) * 4, 0);
    }

    /**
     * Draws the court layer between the terrain and the players. For courts 3 and up it adds a
     * tiled strip (when menu.selection is 0) that moves with waveOffset, and for phase 1 or more
     * it adds a fence and fixed props. It then draws two figures that follow the ball, the net,
     * the ball's ground mark and the court-specific scenery.
     */
    public final void drawCourt(boolean showShadow) {
        int court = this.menu.getCourt();
        if (court >= 3) {
            int tileStart = this.cameraX % tileWidth;
            if (tileStart < 0) {
                tileStart += tileWidth;
            }
            if (this.menu.selection == 0) {
                for (int tileX = -tileStart; tileX < 176; tileX += tileWidth) {
                    this.drawAt(170, tileX + this.cameraX, 225 + waveOffset, false, tileWidth, tileWidth);
                }
            }
            if (this.phase >= 1) {
                int fenceStart = this.cameraX % 35;
                if (fenceStart < 0) {
                    fenceStart += 35;
                }
                for (int fenceX = -fenceStart; fenceX < 176; fenceX += 35) {
                    this.drawAt(32, fenceX + this.cameraX, 91, false, 40, 26);
                }
                this.drawAt(28, 27, 43, false, 72, 87);
                this.drawAt(27, -25, 70, false, 66, 58);
                this.drawAt(27, 185, 67, false, 66, 58);
            }
        }
        if (this.phase <= 2) {
            int movingX = 0;
            int movingY = 0;
            int targetX = this.targetPos[0];
            // A figure that is more than 20 px from the ball's x moves 1 px per paint (slideX) or
            // 2 px per paint (slideY). While moving, its frame alternates on every paint; while
            // idle, it alternates every 8 or 6 paints.
            if (targetX - this.slideX > 20) {
                movingX = 1;
                ++this.slideX;
            } else if (this.slideX - targetX > 20) {
                movingX = 1;
                --this.slideX;
            }
            if (targetX - this.slideY > 20) {
                movingY = 1;
                this.slideY += 2;
            } else if (this.slideY - targetX > 20) {
                movingY = 1;
                this.slideY -= 2;
            }
            int flicker = this.frameCounter & 1;
            if (court < 3) {
                this.drawAt(164 + (movingX != 0 ? flicker : this.frameCounter >> 3 & 1), this.slideX, 105 + (this.phase == 2 ? 10 : 0), false, 15, 11);
            }
            this.drawAt(164 + (movingY != 0 ? flicker : this.frameCounter / 6 & 1), this.slideY, 230, false, 15, 11);
            if (this.phase == 2) {
                this.drawAt(38, 22, 120, false, 49, 17);
                this.drawAt(163, this.slideY, 224 + (movingY != 0 ? 0 : 2), false, 15, 11);
                this.drawAt(38, 130, 225, false, 49, 17);
            }
        }
        // The net is made of two copies of image 46 between end pieces of image 47 at y 135, with
        // the left end drawn flipped, plus a second row of 46 aligned to the bottom of 47.
        this.drawAt(46, barWidth, 135, false, hudWidth, hudHeight);
        this.drawAt(46, barWidth + hudWidth, 135, false, hudWidth, hudHeight);
        this.drawAt(47, 0, 135, true, barWidth, barHeight);
        this.drawAt(47, barWidth + (hudWidth << 1), 135, false, barWidth, barHeight);
        this.drawAt(46, barWidth, 135 + barHeight - hudHeight, false, hudWidth, hudHeight);
        this.drawAt(46, barWidth + hudWidth, 135 + barHeight - hudHeight, false, hudWidth, hudHeight);
        if (showShadow) {
            // project lifts a point by height / 222 px, so adding that back puts the mark under
            // the ball at ground level: a height of 2220 moves it down 10 px.
            this.drawAt(76, this.targetPos[0] - (pointerWidth >> 1), this.targetPos[1] - (pointerHeight >> 1) + this.ball.getHeight() / 222, false, pointerWidth, pointerHeight);
        }
        this.drawAt(48, barWidth + hudWidth - badgeWidth + 2, 135 + barHeight - badgeHeight - hudHeight, false, badgeWidth, badgeHeight);
        if (court < 3) {
            if (this.phase <= 1) {
                if (this.phase == 0) {
                    this.drawAt(161, 150, 70, false, 58, 32);
                    this.drawAt(161, -15, 60, false, 58, 32);
                } else {
                    this.drawAt(37, 0, 10, false, 235, 99);
                }
                this.drawAt(163, 10, 115, false, 15, 11);
                this.drawAt(163, 120, 135, false, 15, 11);
                this.drawAt(163, -5, 220, false, 15, 11);
                this.drawAt(163, 190, 220, false, 15, 11);
                this.drawAt(162, 65, 210, false, 31, 23);
            }
        } else {
            this.drawAt(38, 22, 120, false, 49, 17);
            this.drawAt(38, 160, 116, false, 49, 17);
            this.drawAt(38, 44, 225, false, 49, 17);
        }
    }

    /**
     * Projects the ball and eases the camera toward it, then draws the terrain, the court and, in
     * mode 2, the landing cursor. After that it draws the four players back to front with the ball
     * slotted in among them, and finally the labels, so that they sit over every figure.
     */
    public final void drawScene(Graphics2 g) {
        boolean ballPending = true;
        // The court's x runs 0 to 10000, and the net is at 5000. Side 1 is the half of tanks 2 and
        // 3.
        int ballSide = this.ball.getPosX() > 5000 ? 1 : 0;
        project(this.targetPos, ball.getPosX(), ball.getPosY(), ball.getHeight());
        this.computeCamera(this.targetPos);
        this.drawTerrain(g);
        g.resetClip();
        this.drawCourt(true);
        if (this.getMode() == 2) {
            project(this.ballScreen, ball.landX, ball.landY, 0);
            this.drawAt(77, this.ballScreen[0] - (cursorWidth >> 1), this.ballScreen[1] - (cursorHeight >> 1), false, cursorWidth, cursorHeight);
        }
        Player[] team = this.tanks;
        // Within each pair, the player with the smaller court y is drawn first, so the one nearer
        // the bottom of the screen overlaps the other.
        if (team[3].getCurY() > team[2].getCurY()) {
            this.drawOrder[0] = 2;
            this.drawOrder[1] = 3;
        } else {
            this.drawOrder[0] = 3;
            this.drawOrder[1] = 2;
        }
        if (team[1].getCurY() > team[0].getCurY()) {
            this.drawOrder[2] = 0;
            this.drawOrder[3] = 1;
        } else {
            this.drawOrder[2] = 1;
            this.drawOrder[3] = 0;
        }
        // In mode 0 the ball bobs in its holder's hand, lifted by 1 or 2 px in turns every 4 of
        // the holder's ticks.
        if (ball.player != null && this.getMode() == 0) {
            this.targetPos[1] -= (ball.player.tick >> 2 & 1) + 1;
        }
        for (int order = 0; order < 4; ++order) {
            byte index = this.drawOrder[order];
            Player tank = team[index];
            // The ball is drawn just before the first player on its own half who is further down
            // the court than the ball. If there is none, it is drawn after all four.
            if (ballPending && (index >= 2 ? 1 : 0) == ballSide && tank.getCurY() > ball.getPosY()) {
                this.drawCursor(g);
                ballPending = false;
            }
            project(this.screenPos, tank.getCurX(), tank.getCurY(), tank.getHeight());
            int animMode = tank.mode;
            byte[] frames = animFrames[animMode];
            boolean clamp = animMode != 2 && animMode != 0;
            // Animation 0 advances one frame every 4 ticks. Animations 0 and 2 loop, and all
            // others hold their last frame. For example, tick 9 in animation 0 with 3 frames gives
            // 9 >> 2 = 2, then 2 % 3 = 2.
            int frame = tank.tick;
            if (animMode == 0) {
                frame >>= 2;
            }
            if (clamp) {
                if (frame >= frames.length) {
                    frame = frames.length - 1;
                }
            } else {
                frame %= frames.length;
            }
            boolean flipped;
            // Animations 1 and 6 face by facingRight. All others face by goal side, with side 0
            // drawn flipped.
            if (animMode != 1 && animMode != 6) {
                flipped = tank.getGoalSide() == 0;
            } else {
                flipped = tank.facingRight;
            }
            if (animMode == 5 || animMode == 3) {
                this.drawAt(76, this.screenPos[0] - (pointerWidth >> 1), this.screenPos[1] - (pointerHeight >> 1) + tank.getHeight() / 222, false, pointerWidth, pointerHeight);
            }
            // The pose comes from the menu's team member for this index. Players 0 and 1 take the
            // top outfit, and 2 and 3 the bottom outfit.
            this.drawFigure(frames[frame], this.menu.getTeamMember(index), this.screenPos[0], this.screenPos[1], flipped, index <= 1 ? this.topKind : this.bottomKind, false, index <= 1);
            if (this.isActive(tank)) {
                byte[] rect = VolleyMatch.spriteRects[6];
                // The active player's marker is cut from image 11 using spriteRects[6] as {source
                // x, source y, width, height} and centred 5 px above the frame's anchorY.
                this.drawRegionAt(11, this.screenPos[0] - (rect[2] >> 1) + 4, this.screenPos[1] - anchorY[frames[frame]] - 5, rect[2], rect[3], - rect[0], - rect[1], false);
                g.resetClip();
            }
            // A pending target of 0 or more gets a label above the head, drawn in the second loop.
            // A negative value draws nothing.
            int target = tank.getPendingTarget();
            this.labelValues[order] = target;
            if (target >= 0) {
                this.labelX[order] = this.screenPos[0];
                this.labelY[order] = this.screenPos[1] - anchorY[frames[frame]] - markerHeight;
            }
        }
        if (ballPending) {
            this.drawCursor(g);
        }
        for (int order = 0; order < 4; ++order) {
            if (this.labelValues[order] >= 0) {
                this.drawLabel(g, this.labelX[order], this.labelY[order], this.labelValues[order]);
            }
        }
        if (this.scrolling) {
            // Adding the camera offset cancels out the subtraction in drawAt, so the label stays
            // at screen point (88, 52).
            this.drawLabel(g, 88 + this.cameraX, 52 + this.cameraY, 3);
        }
    }

    /**
     * Draws the ball. When ball.ready is set, two fading circles are drawn first at the previous
     * two positions. The history then shifts, and the ball frame is picked from its spin: the
     * absolute value of ball.phase divided by 8 selects a 14-px cell, so a phase of -40 gives cell
     * 5 at source x -70.
     */
    public final void drawCursor(Graphics2 g) {
        if (this.ball.ready) {
            int size = ballWidth - 4;
            g.setColor(16777215);
            // drawArc works in screen space, so the camera is subtracted here by hand instead of
            // through drawAt.
            g.drawArc(this.shadowX[1] - this.cameraX + 2, this.shadowY[1] - this.cameraY + 2, size, size, 0, 360);
            size += 2;
            g.setColor(14540287);
            g.drawArc(this.shadowX[0] - this.cameraX + 1, this.shadowY[0] - this.cameraY + 1, size, size, 0, 360);
        }
        this.shadowX[1] = this.shadowX[0];
        this.shadowY[1] = this.shadowY[0];
        this.shadowX[0] = this.targetPos[0] - (ballWidth >> 1);
        this.shadowY[0] = this.targetPos[1] - ballHeight;
        int spin = ButtonUtil.abs(this.ball.phase) / 8;
        this.drawRegionAt(173, this.shadowX[0], this.shadowY[0], 14, 14, - spin * 14, 0, false);
        g.resetClip();
    }

    /**
     * Sets phase to court % 3 and fills the background behind the court: the sky colour, then the
     * sky image, the clouds and court-specific bands, with image 61 tiled from rowY down to the
     * bottom. At quality 0 only a flat fill is drawn.
     */
    public final void drawTerrain(Graphics2 g) {
        int court = this.menu.getCourt();
        this.phase = court % 3;
        int skyColor;
        switch (court % 3) {
            case 1: {
                skyColor = 16555148;
                break;
            }
            case 2: {
                skyColor = 10734068;
                break;
            }
            default: {
                skyColor = 2220542;
                break;
            }
        }
        g.setColor(skyColor);
        if (ButtonUtil.quality == 0) {
            g.resetClip();
            g.fillRect(0, 0, 176, 208);
            return;
        }
        int cameraY = this.cameraY;
        int cameraX = this.cameraX;
        g.resetClip();
        // The sky image is drawn only while the camera is high enough to show it. The limit is 50
        // for courts 0 to 2, and 50 + 2 * tileHeight for higher courts.
        if (cameraY < 50 + (court <= 2 ? 0 : tileHeight << 1)) {
            int skyY = - cameraY;
            int skyImage = 0;
            switch (court % 3) {
                case 0:
                case 2: {
                    skyImage = 169;
                    break;
                }
                case 1: {
                    skyImage = 168;
                    break;
                }
                default: {
                    break;
                }
            }
            if (court == 5) {
                skyImage = 168;
            }
            g.drawImage(skyImage, 0, skyY);
        }
        ++cloudTick;
        // Cloud 1 moves 1 px per paint and cloud 2 moves on every second paint. Each wraps to x
        // 320 once it is more than cloudWidth + 100 px left of 0.
        --cloudX1;
        if (cloudX1 < - cloudWidth - 100) {
            cloudX1 = 320;
        }
        if ((cloudTick & 1) == 0) {
            --cloudX2;
            if (cloudX2 < - cloudWidth - 100) {
                cloudX2 = 320;
            }
        }
        this.drawAt(44, cloudX1, 12, false, 50, 20);
        this.drawAt(44, cloudX2, 28, false, 50, 20);
        int rowY = 50;
        this.wavePhase += 5;
        // The wave swings up to about 0.4 * tileWidth. Negative values are folded up and scaled by
        // 2/3, so -6 becomes 4 and the offset is never negative.
        waveOffset = VolleyMatch.sin(this.wavePhase) * (tileWidth * 4 / 10) >> 10;
        if (waveOffset < 0) {
            waveOffset = - waveOffset * 2 / 3;
        }
        int tileStart;
        // Courts 3 and 4 draw bands here (a checker band for phase 0, fences for the rest). Courts
        // 0 to 2 and 5 take the else branch, where phase 0 and 1 draw tile rows and phase 2 draws
        // pieces and posts.
        if (court > 2 && court != 5) {
            tileStart = cameraX % tileWidth;
            if (tileStart < 0) {
                tileStart += tileWidth;
            }
            if (this.phase == 0) {
                int stripeStart = cameraX % stripeWidth;
                if (stripeStart < 0) {
                    stripeStart += stripeWidth;
                }
                int wrapped;
                // Adds 2 * tileWidth until the value is non-negative, which keeps the checker
                // parity: with cameraX -5 and tileWidth 16, wrapped is 27, 27 / 16 = 1, and parity
                // is 1.
                for (wrapped = cameraX; wrapped < 0; wrapped += tileWidth << 1) {
                }
                int parity = wrapped / tileWidth & 1;
                int bandY = 50 + (tileHeight << 1);
                if (cameraY < bandY + stripeHeight && bandY <= cameraY + 208) {
                    int screenY = bandY - cameraY;
                    int startX = - tileStart;
                    int tile = parity & 1;
                    // Images 56 and 57 alternate along the row, with the same tile in both stacked
                    // rows.
                    for (int tileX = startX; tileX < 176; tileX += tileWidth) {
                        g.drawImage(56 + tile, tileX, screenY - tileHeight);
                        g.drawImage(56 + tile, tileX, screenY);
                        tile = 1 - tile;
                    }
                }
                rowY = bandY - tileHeight * 2;
                // Three stripe rows use the tinted images 175, 174 and 51 in that order, with the
                // middle row shifted by half a stripe.
                for (int row = 0; row < 3; ++row) {
                    int screenY = rowY - cameraY;
                    int stripeY;
                    switch (row) {
                        case 0: {
                            stripeY = screenY - stripeHeight + (tileHeight * 18 >> 3);
                            break;
                        }
                        case 1: {
                            stripeY = screenY - stripeHeight + (tileHeight * 3 >> 1);
                            break;
                        }
                        case 2: {
                            stripeY = screenY - stripeHeight + (tileHeight * 7 >> 3);
                            break;
                        }
                        default: {
                            stripeY = 0;
                            break;
                        }
                    }
                    if (stripeY + stripeHeight > 0 && stripeY < 208) {
                        int image;
                        if (row == 0) {
                            image = 175;
                        } else if (row == 1) {
                            image = 174;
                        } else {
                            image = 51;
                        }
                        int shift = stripeStart + (row & 1) * (stripeWidth >> 1);
                        for (int stripeX = - shift; stripeX < 176; stripeX += stripeWidth) {
                            g.drawImage(image, stripeX, stripeY);
                        }
                    }
                    rowY += tileHeight;
                }
            } else {
                int fenceStart = cameraX % 35;
                if (fenceStart < 0) {
                    fenceStart += 35;
                }
                int fenceY = 50 - cameraY + tileHeight - 12;
                for (int fenceX = - fenceStart; fenceX < 176; fenceX += 35) {
                    g.drawImage(32, fenceX, fenceY);
                }
                int backY = fenceY + tileHeight * 2 / 3;
                int backStart = fenceStart + 17;
                // The two props bob together, switching frame every 8 paints and moving 1 px up
                // and left on frame 1.
                int bob = this.frameCounter >> 3 & 1;
                this.drawAt(30 + bob, 80 - bob, 35 - bob, false, 30, 34);
                for (int fenceX = - backStart; fenceX < 176; fenceX += 35) {
                    g.drawImage(32, fenceX, backY);
                }
                this.drawAt(30 + bob, 150 - bob, 40 - bob + 20, false, 30, 34);
                rowY = 50 + tileHeight * 3;
            }
        } else {
            tileStart = cameraX % tileWidth;
            if (tileStart < 0) {
                tileStart += tileWidth;
            }
            if (this.phase <= 1) {
                this.drawAt(42, 92, 36, false, 118, 19);
                for (int row = 0; row < 3; ++row) {
                    int image;
                    if (row == 0) {
                        image = 58;
                    } else if (row == 1) {
                        image = 59;
                    } else {
                        image = 60;
                    }
                    // A row is drawn only if some part of it falls inside the 208-px view height.
                    if (cameraY < rowY + tileHeight && rowY <= cameraY + 208) {
                        int screenY = rowY - cameraY;
                        for (int tileX = - tileStart; tileX < 176; tileX += tileWidth) {
                            g.drawImage(image, tileX, screenY);
                        }
                    }
                    rowY += tileHeight;
                    if (row == 1) {
                        int screenY = rowY - cameraY;
                        if (screenY > 0 && waveOffset != 0) {
                            for (int tileX = - tileStart; tileX < 176; tileX += tileWidth) {
                                g.drawImage(60, tileX, screenY);
                            }
                        }
                        // With a non-zero wave, an extra row of image 60 fills the gap and the
                        // following rows move down by waveOffset. After the loop, rowY ends at 50
                        // + 4·tileHeight whatever the wave; with no wave it ends at 50 +
                        // 3·tileHeight.
                        rowY += waveOffset;
                    }
                }
                // Image 61 is drawn cut at the top by waveOffset, so the ground edge follows the
                // wave. The clip is reset afterwards for the draws that follow.
                if (waveOffset != 0) {
                    int screenY = rowY - cameraY;
                    int remaining = tileHeight - waveOffset;
                    if (screenY > 0) {
                        for (int tileX = - tileStart; tileX < 176; tileX += tileWidth) {
                            g.drawRegion(61, tileX, screenY, tileWidth, remaining, 0, - waveOffset);
                        }
                    }
                    g.resetClip();
                    rowY += tileHeight - waveOffset;
                }
            } else {
                rowY = 50 + tileHeight * 3;
                int length = digitOrder.length;
                g.resetClip();
                int pieceX = -50;
                int baseY = rowY - 15;
                // The pieces start at world x -50 with their bottoms on rowY - 15, each advancing
                // by its width minus 3.
                for (int i = 0; i < length; ++i) {
                    int piece = digitOrder[i];
                    this.drawAt(33 + piece, pieceX, baseY - digitHeights[piece], false, digitWidths[piece], digitHeights[piece]);
                    pieceX += digitWidths[piece] - 3;
                }
                int postStart = cameraX % 55;
                // Court 5 shares this branch but skips the posts and the fence.
                if (court < 5) {
                    if (postStart < 0) {
                        postStart += 55;
                    }
                    int postY = rowY - cameraY - postHeight - 7;
                    for (int postX = - postStart; postX < 176; postX += 55) {
                        g.drawImage(29, postX, postY);
                    }
                    int fenceStart = cameraX % fenceSpacing;
                    if (fenceStart < 0) {
                        fenceStart += fenceSpacing;
                    }
                    int fenceY = rowY - cameraY - fenceHeight;
                    for (int fenceX = - fenceStart; fenceX < 176; fenceX += fenceSpacing) {
                        g.drawImage(167, fenceX, fenceY);
                    }
                }
            }
        }
        // tileStart is set on every path above, so the fill lines up with the tile columns.
        int fillY = rowY - cameraY;
        int fillX = tileStart * -1;
        for (int y = fillY; y < 208; y += tileHeight) {
            for (int x = fillX; x < 176; x += tileWidth) {
                g.drawImage(61, x, y);
            }
        }
    }

    final void drawAt(int image, int x, int y, boolean flipped, int width, int height) {
        // Converts world coordinates to the view by subtracting the camera. width and height are
        // used only for culling, so they must be at least the image's size or a partly visible
        // image is skipped.
        int screenX = x - this.cameraX;
        int screenY = y - this.cameraY;
        if (screenX >= 176 || screenX + width < 0) return;
        if (screenY > 208) return;
        if (screenY + height < 0) return;
        if (flipped) {
            this.canvas.drawImageFlipped(image, screenX, screenY, 1);
            return;
        }
        this.canvas.drawImage(image, screenX, screenY);
    }

    /**
     * Draws a width by height window of the image, shifted by offX and offY so that a cell of a
     * strip shows, and culled in the same way as drawAt.
     */
    private void drawRegionAt(int image, int x, int y, int width, int height, int offX, int offY, boolean flipped) {
        int screenX = x - this.cameraX;
        int screenY = y - this.cameraY;
        if (screenX >= 176 || screenX + width < 0) return;
        if (screenY > 208) return;
        if (screenY + height < 0) return;
        if (flipped) {
            this.canvas.drawRegion(image, screenX, screenY, width, height, offX, offY, 1);
            return;
        }
        this.canvas.drawRegion(image, screenX, screenY, width, height, offX, offY);
    }

    /**
     * Draws a mini-map at (117, 173), 54 by 27 px, with a centre line at x 144. Court positions
     * are divided by 185, so x 5000 lands on 144 and y 5000 on 200. The active player is a blue
     * square with a white dot, the others are small red squares, and the ball is grey.
     */
    private void drawHudMarks() {
        Graphics2 g = this.canvas;
        g.resetClip();
        g.setColor(16711816);
        g.drawRect(117, 173, 54, 27);
        g.drawLine(144, 173, 144, 200);
        g.setColor(12255232);
        for (int i = 0; i < 4; ++i) {
            Player tank = this.tanks[i];
            int x = tank.getCurX() / 185 + 117;
            int y = tank.getCurY() / 185 + 173;
            if (this.isActive(tank)) {
                g.setColor(255);
                g.drawRect(x - 1, y - 1, 2, 2);
                g.setColor(16777215);
                g.drawLine(x, y, x, y);
                g.setColor(12255232);
            } else {
                g.drawRect(x, y, 1, 1);
            }
        }
        g.setColor(8947848);
        int ballX = this.ball.getPosX() / 185 + 117;
        int ballY = this.ball.getPosY() / 185 + 173;
        g.drawRect(ballX - 1, ballY - 1, 2, 2);
        g.setColor(16777215);
        g.drawLine(ballX, ballY, ballX, ballY);
    }

    /**
     * Draws marker image 43 centred on x, with an icon cut from image 41 over it, using the offset
     * and width that badgeOffsets gives for the value.
     */
    private void drawLabel(Graphics2 g, int x, int y, int value) {
        g.resetClip();
        this.drawAt(43, x - (markerWidth >> 1), y - markerHeight * 5 / 12, false, markerWidth, markerHeight);
        int offset = value << 1;
        this.drawRegionAt(41, x - (badgeOffsets[offset + 1] >> 1), y - (iconHeight >> 1), badgeOffsets[offset + 1], iconHeight, - badgeOffsets[offset], 0, false);
    }

    /**
     * In mode 0 the target follows the ball, pushed 104 or 52 px down by ball side and, unless the
     * rally count is 2, 26 px toward that side. The target is then clamped to x -20..34 and y
     * 0..33. Otherwise it follows the first player of the ball's side.
     */
    private void computeCamera(int[] focus) {
        if (this.cameraMode == 0) {
            int x = focus[0];
            int y = focus[1];
            int side = this.ball.getSide();
            if (side == 0) {
                y += 104;
            } else {
                y += 52;
            }
            if (this.ball.getRallyCount() != 2) {
                if (side == 0) {
                    x -= 26;
                } else {
                    x += 26;
                }
            }
            if (x < 68) {
                this.cameraTargetX = -20;
            } else if (x >= 122) {
                this.cameraTargetX = 34;
            } else {
                this.cameraTargetX = x - 88;
            }
            if (y <= 104) {
                this.cameraTargetY = 0;
            } else if (y > 116) {
                this.cameraTargetY = 33;
            } else {
                this.cameraTargetY = y - 104;
            }
        } else {
            Player tank = this.tanks[this.getBall().getSide() << 1];
            project(tmpScreen, tank.getCurX(), tank.getCurY(), tank.getHeight());
            this.cameraTargetX = tmpScreen[0] + 5;
            this.cameraTargetY = tmpScreen[1] - 187;
        }
        // Eases a quarter of the way per call: (target + 3 * old) >> 2. With old 0 and target 34
        // this gives 8, then (34 + 24) >> 2 = 14.
        this.cameraX = this.cameraTargetX + this.cameraX * 3 >> 2;
        this.cameraY = this.cameraTargetY + this.cameraY * 3 >> 2;
    }

    /**
     * While the menu is active, every key goes to it. Otherwise the digit keys '4', '6', '2' and
     * '8' (and four negative codes) set the direction flags, and '3', '5' and code -5 act. Code -7
     * asks for the menu and -6 for a restart, and '#' switches between tanks[0] and tanks[1].
     */
    public final void keyPressed(int keyCode) {
        if (this.menu.isActive()) {
            this.menu.keyPressed(keyCode);
            return;
        }
        switch (keyCode) {
            case - 7: {
                this.menuPending = true;
                break;
            }
            case - 6: {
                this.restartPending = true;
                return;
            }
            case - 5: 
            case 51: 
            case 53: {
                // Action keys do nothing in mode 3. A ready player starts an action of four ticks
                // in advance, and key '3' sets direction 1.
                if (this.mode == 3) return;
                this.pressed = false;
                if (this.activeTank != null) {
                    if (this.activeTank.isReady()) {
                        this.pressed = true;
                        this.pauseTimer = 4;
                        this.tickCount = 0;
                        this.direction = keyCode == 51 ? (byte)1 : (byte)0;
                    }
                    // cooldown counts presses, not ticks, so a held-ball airborne action fires on
                    // at most one press in ten.
                    if (this.cooldown > 0) {
                        --this.cooldown;
                    }
                    if (this.activeTank.holdBall && this.activeTank.isAirborne() && this.cooldown <= 0) {
                        // Mode 5 with a target at its own position makes the player stop where it
                        // is.
                        this.activeTank.setMode(5, -1);
                        this.activeTank.setTarget(this.activeTank.getCurX(), this.activeTank.getCurY());
                        this.activeTank.isDashing = false;
                        this.cooldown = 10;
                        return;
                    }
                }
                break;
            }
            case - 4: 
            case 54: {
                this.pressedRight = true;
                return;
            }
            case - 3: 
            case 52: {
                this.pressedLeft = true;
                return;
            }
            case - 2: 
            case 56: {
                this.pressedDown = true;
                return;
            }
            case - 1: 
            case 50: {
                this.pressedUp = true;
                return;
            }
            case 35: {
                // A null or tanks[1] active player switches to tanks[0], and any other switches to
                // tanks[1].
                if (this.activeTank != null && this.activeTank != this.tanks[1]) {
                    this.activeTank = this.tanks[1];
                    return;
                }
                this.activeTank = this.tanks[0];
                return;
            }
            default: {
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case - 5: 
            case 51: 
            case 53: {
                // Only a release that matches an accepted press counts. In mode 2, a player on the
                // ground then gets startActionDelay(700).
                if (!this.pressed) return;
                if (this.activeTank != null && !this.activeTank.isAirborne() && this.mode == 2) {
                    this.activeTank.startActionDelay(700);
                }
                this.pressed = false;
                return;
            }
            case - 4: 
            case 54: {
                this.pressedRight = false;
                return;
            }
            case - 3: 
            case 52: {
                this.pressedLeft = false;
                return;
            }
            case - 2: 
            case 56: {
                this.pressedDown = false;
                return;
            }
            case - 1: 
            case 50: {
                this.pressedUp = false;
                return;
            }
            default: {
                break;
            }
        }
    }

    public final VolleyMatch getMatch() {
        return this.menu;
    }

    public final void requestSoundUpdate() {
        VolleyMatch.soundDirty = true;
    }

    // maps court coordinates to screen coordinates with a simple perspective
    public static final void project(int[] out, int x, int y, int height) {
        // Rows run from y 135 (court y 0) to y 220 (court y 5000). The x scale widens from 180 px
        // at the far edge to 190 px at the near one: x 10000 maps to 185 at y 0 and to 190 at y
        // 5000, while x 5000 maps to 95 on every row. A height of 2220 lifts the point by 10 px.
        int baseY = 135 + 85 * y / 5000;
        out[0] = ((5 + 180 * x / 10000) * (5000 - y) + (0 + 190 * x / 10000) * y) / 5000;
        out[1] = baseY - height / 222;
    }

    /**
     * Sets up the two teams: tanks 0 and 1 on goal side 0 and tanks 2 and 3 on side 1. Each player
     * gets a partner and links to the two opponents. Tanks 0 and 2 are made strikers, the ball
     * starts with tanks[0], and tanks[0] is the first active player. All links are set before
     * resetTanks places the players.
     */
    public GameView(ButtonUtil game) {
        this.mainSprite = game.font;
        this.nameSprite = new BitmapFont((short)40, ButtonUtil.smallAdvances, (byte)5, ButtonUtil.smallGlyphs);
        this.bannerSprite = new BitmapFont((short)53, ButtonUtil.largeAdvances, (byte)10, ButtonUtil.largeGlyphs);
        this.game = game;
        this.menu = new VolleyMatch(4, 3, this);
        this.timeScale = 13;
        this.canvas = game.getRenderer();
        this.ball = new Ball(this);
        this.tanks = new Player[4];
        this.tanks[0] = new Player(0, this);
        this.tanks[1] = new Player(1, this);
        this.tanks[2] = new Player(2, this);
        this.tanks[3] = new Player(3, this);
        this.tanks[0].setGoalSide(0);
        this.tanks[1].setGoalSide(0);
        this.tanks[2].setGoalSide(1);
        this.tanks[3].setGoalSide(1);
        this.ball.setPlayer(this.tanks[0]);
        this.tanks[0].setMateFront(this.tanks[1]);
        this.tanks[1].setMateFront(this.tanks[0]);
        this.tanks[2].setMateFront(this.tanks[3]);
        this.tanks[3].setMateFront(this.tanks[2]);
        this.tanks[0].setMateSide(this.tanks[2]);
        this.tanks[0].setMateBack(this.tanks[3]);
        this.tanks[1].setMateSide(this.tanks[2]);
        this.tanks[1].setMateBack(this.tanks[3]);
        this.tanks[2].setMateSide(this.tanks[0]);
        this.tanks[2].setMateBack(this.tanks[1]);
        this.tanks[3].setMateSide(this.tanks[0]);
        this.tanks[3].setMateBack(this.tanks[1]);
        this.tanks[0].setStriker(true);
        this.tanks[2].setStriker(true);
        this.tanks[0].clampTarget();
        this.tanks[1].clampTarget();
        this.tanks[2].clampTarget();
        this.tanks[3].clampTarget();
        this.resetTanks();
        this.activeTank = this.tanks[0];
    }

    public final void advance() {
        // While the action key is held, pauseTimer is pinned at 4, so setSide runs every
        // tick. After release, four more ticks of actions follow.
        if (this.pressed) {
            this.pauseTimer = 4;
        }
        boolean playing = this.mode != 3;
        // Hit tracking is on in every mode except 3, where the rally is over.
        this.ball.trackHits = playing;
        // In mode 2 the ball moves before the players; in every other mode it moves after them
        // (below). Each path updates the ball once per tick.
        if (this.mode == 2) {
            this.ball.update();
        }
        if (this.activeTank != null) {
            if (this.pauseTimer > 0) {
                // An airborne player's timer is driven to -11 by this action, so no trailing actions
                // follow once the key is no longer held.
                if (this.activeTank.isAirborne()) {
                    this.pauseTimer = -10;
                }
                --this.pauseTimer;
                ++this.tickCount;
                this.activeTank.setSide(this.direction);
            } else if (this.activeTank.isReady()) {
                this.activeTank.setTargetOffset(this.pressedLeft ? - 1 : (this.pressedRight ? 1 : 0), this.pressedUp ? - 1 : (this.pressedDown ? 1 : 0));
            }
        }
        this.tanks[0].update();
        this.tanks[1].update();
        this.tanks[2].update();
        this.tanks[3].update();
        // A press on the ground by a player who does not hold the ball puts it straight into
        // animation 1 at tick 1, facing right, after its own update.
        if (this.pressed && this.activeTank != null && !this.activeTank.isAirborne() && this.activeTank != this.ball.player) {
            this.activeTank.facingRight = true;
            this.activeTank.mode = 1;
            this.activeTank.tick = 1;
        }
        if (this.mode != 2) {
            this.ball.update();
        }
        // A bounce during play ends the rally. duringServe records whether it came in mode 0 or 1,
        // the serve, before setMode(3) overwrites the mode.
        if (playing && this.ball.bounced) {
            this.duringServe = this.mode == 0 || this.mode == 1;
            this.setMode(3);
            this.chooseSide();
            this.flashing = true;
            this.flashDone = false;
            this.flashTicks = 0;
            SoundManager.playHit();
        }
        // addPoint is called once per rally, 16 ticks after the bounce, because flashing is
        // cleared in the same step.
        if (this.flashing) {
            ++this.flashTicks;
            if (this.flashTicks > 15) {
                this.flashing = false;
                this.flashDone = true;
                this.menu.addPoint(this.sideIndex);
            }
        }
        // When the timer expires in mode 3 or 4 and the set has a winner (and the menu state is
        // not 12), the round resumes in mode 4. Otherwise a new serve starts in mode 0, with the
        // court music unless the state is 12. While the timer is still running, only elapsedTicks
        // advances.
        if (this.elapsedTicks > this.limitTicks) {
            if (playing) return;
            if (this.menu.getSetWinner() != -1 && this.menu.state != 12) {
                this.menu.resumeRound();
                this.setMode(4);
                return;
            }
            this.setMode(0);
            if (this.menu.state != 12) {
                this.menu.playCourtMusic();
                VolleyMatch.applySound();
            }
        } else {
            ++this.elapsedTicks;
        }
    }

    /**
     * Decides sideIndex from which half the ball bounced in. After a board bounce or during the
     * serve, the point goes to the other half. Otherwise scrolling is set, and the point goes to
     * the other half once the rally has hits, or to the bounce half when it has none. Outside menu
     * state 12 it queues sound 4 or 5 for the side.
     */
    private void chooseSide() {
        int ballSide = this.ball.bounceX < 5000 ? 0 : 1;
        if (!this.ball.hasBouncedOnBoard() && !this.duringServe) {
            this.scrolling = true;
            if (this.ball.getRallyCount() > 0) {
                this.sideIndex = 1 - ballSide;
            } else {
                this.sideIndex = ballSide;
            }
        } else {
            this.sideIndex = 1 - ballSide;
            this.scrolling = false;
        }
        if (this.menu.state == 12) return;
        VolleyMatch.queueSound(this.sideIndex == 0 ? 4 : 5, true);
        VolleyMatch.applySound();
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Mode 0 sets a 13-tick timer and chooses the server. Mode 4 clears the bounce and sets 13
     * ticks. Mode 3 falls out of the switch, clears ball.ready, resets all players and sets 13 *
     * 4400 / 1000 = 57 ticks. Any other mode only stores the value and clears scrolling.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        this.scrolling = false;
        switch (mode) {
            default: {
                return;
            }
            case 0: {
                this.setTimer(1000);
                this.spawnTank();
                return;
            }
            case 4: {
                this.ball.bounced = false;
                this.setTimer(1000);
                return;
            }
            case 3: 
        }
        this.ball.ready = false;
        this.tanks[0].reset();
        this.tanks[1].reset();
        this.tanks[2].reset();
        this.tanks[3].reset();
        this.ball.bounced = false;
        this.setTimer(4400);
    }

    private void setTimer(int millis) {
        // Integer ticks from milliseconds at timeScale ticks per second: 1000 ms gives 13 ticks
        // and 500 ms gives 6.
        this.limitTicks = this.timeScale * millis / 1000;
        this.elapsedTicks = 0;
    }

    private void spawnTank() {
        // Resets all four players and starts the ball at rally count 0 in the chosen server's
        // hands, and that server is switched to kind 1.
        this.lastHit = this.menu.getLastHit();
        int firstTank = this.sideIndex << 1;
        this.tanks[0].reset();
        this.tanks[1].reset();
        this.tanks[2].reset();
        this.tanks[3].reset();
        // The active player keeps the serve if the last hit matches its goal side. Otherwise the
        // server is tank sideIndex·2 plus ButtonUtil.randomUpTo(2).
        int server = this.activeTank != null && this.lastHit == this.activeTank.getGoalSide() ? this.activeTank.getIndex() : firstTank + ButtonUtil.randomUpTo(2);
        this.ball.setRallyCount(0);
        this.ball.setPlayer(this.tanks[server]);
        this.tanks[server].setKind(1);
    }

    public final boolean isActive(Player tank) {
        // Identity comparison with activeTank, so it returns false for everyone when activeTank is
        // null.
        if (this.activeTank != tank) return false;
        return true;
    }

    private void resetTanks() {
        // Every player is placed at cell (-2, 0), snapped there and reset, and the ball is set to
        // side 1.
        for (int i = 0; i < 4; ++i) {
            this.tanks[i].placeInCell(-2, 0);
            this.tanks[i].snapToTarget();
            this.tanks[i].reset();
        }
        this.ball.setSide(1);
    }

    public final Ball getBall() {
        return this.ball;
    }

    public static int manhattan(int cell, int otherCell) {
        // Treats both as cells in a five-wide grid, with column cell % 5 and row cell / 5. Cells 7
        // and 13 are 2 apart.
        return ButtonUtil.abs(cell % 5 - otherCell % 5) + ButtonUtil.abs(cell / 5 - otherCell / 5);
    }

    /**
     * Copies each player's stats from its character and outfit. Tanks 0 and 1 come from the
     * opponent's pair and tanks 2 and 3 from the player's pair, with i & 1 picking the member.
     * Look 1 sets fastKick and look 2 sets isFrozen, which also raises speed by 23/20: a speed
     * value of 5 gives 160, or 184 when frozen.
     */
    public final void applyLineup() {
        this.ball.initTables(-200);
        for (int i = 0; i < 4; ++i) {
            int team = i < 2 ? this.menu.opponentIndex : this.menu.currentPlayer;
            byte character = this.menu.lineup[(team << 1) + (i & 1)];
            byte look = kindMap[this.menu.outfits[(team << 1) + (i & 1)]];
            Player player = this.tanks[i];
            player.fastKick = look == 1;
            player.isFrozen = look == 2;
            player.setSpread(ButtonUtil.spreadTable[character] * 100);
            int speed = 320 * ButtonUtil.speedTable[character] / 10;
            if (player.isFrozen) {
                speed = speed * 23 / 20;
            }
            player.setSpeed(speed);
            player.setAggression(23 * ButtonUtil.aggressionTable[character] / 100);
        }
    }

    public final void startRound() {
        // Clears the timer and chooses a server, then enters mode 0 through setMode.
        this.elapsedTicks = 0;
        this.limitTicks = 20;
        this.spawnTank();
        this.setMode(0);
    }
}
