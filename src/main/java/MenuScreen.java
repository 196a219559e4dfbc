/**
 * Menu-flow host for the main menu, the splash card, the pause overlay and the
 * instructions / about scroll screens. Builds a {@link GameView} whose
 * {@link VolleyMatch} drives the spinning menu carousel.
 */
public final class MenuScreen implements InputListener {
  private ButtonUtil game;
  private BitmapFont titleFont;
  private int frameCount = 0;
  private String[] items;
  private int selected;
  private int lastKey;
  private int keyDelay;
  /**
   * Width of the text panel and width passed to wrapText (minus 15); being 176, it makes panelX
   * come out as 0.
   */
  private static int screenWidth = 176;
  /**
   * Height in pixels of the scrolling text panel; visibleRows and panelY are both derived from it.
   */
  private static int listHeight = 69;
  private int panelX = (176 - screenWidth) / 2;
  /**
   * Provisional value; buildMenu recomputes it to also leave room for a title line and a 10-pixel
   * gap above the bottom edge.
   */
  private int panelY = 208 - listHeight;
  /**
   * How many wrapped lines fit in listHeight, each line taking the item font height plus one
   * pixel; set by buildMenu.
   */
  private int visibleRows;
  /**
   * True while the carousel shows the erase-saved-game warning instead of the wheel; the next
   * confirm then starts a new game and EXIT rebuilds the menu.
   */
  private boolean confirming = false;
  private VolleyMatch menu = null;
  /**
   * Which instructions page is showing in state 8: 0 for the game description, 1 for the key list.
   */
  private int subPage = 0;
  private BitmapFont labelFont = null;
  private BitmapFont itemFont = null;
  /**
   * Static, so the asset load in paintSoundPrompt happens once per run, not once per MenuScreen
   * instance.
   */
  private static boolean soundPrompt = true;
  /**
   * Number of sound-prompt paints skipped before the assets load; with 3, the load happens on the
   * fourth paint.
   */
  private static int promptTimer = 3;
  /**
   * Set when leaving for play; paint then draws LOADING and the next update calls setScreen(11),
   * so the loading card is painted before the switch.
   */
  private boolean pendingTransition = false;
  /**
   * Horizontal scroll phase of the tiled background, shared by every instance and advanced once
   * per paintBackground call.
   */
  static int shimmer;
  /**
   * Ticks left before a carousel confirm is acted on; set to 6 by the key handler, so the choice
   * runs on the seventh update once it drops below zero.
   */
  int cooldown;
  /**
   * True between a carousel confirm press and the update that acts on it; extra confirms are
   * ignored while it is set.
   */
  boolean fired = false;

  /**
   * Creates the menu host, builds the label font and loads the backdrop image
   * if it is missing. Retains the parent {@code GameScreen} for routing and
   * rendering.
   */
  public MenuScreen(ButtonUtil game) {
    this.game = game;
    this.itemFont = game.itemFont;
    this.labelFont = new BitmapFont((short) 176,
        GameScreen.fontAdvances,
        (byte) 7, GameScreen.fontGlyphs);
    // Slot 176 is loaded only if empty, so an image already loaded elsewhere is not reloaded here.
    if (game.getRenderer().images[176] == null) {
      game.getRenderer().reserve(2);
      game.getRenderer().loadImage(2, 176,
          new int[] { 13898752 }, new int[] { 3097436 });
    }
  }

  /**
   * Prepares panel geometry and rebuilds the active list/label contents for the
   * current screen state. For the carousel state it obtains the menu
   * {@link VolleyMatch} from a new {@link GameView}.
   */
  public final void buildMenu() {
    this.titleFont = game.titleFont;
    // Bottom-anchors the panel: it ends listHeight pixels above 208, and a title line plus a
    // 10-pixel gap sit above it.
    this.panelY = 208 - listHeight
        - this.titleFont.getLineHeight() - 10;
    // For example, an item font 8 pixels high gives 69 / 9 = 7 visible rows.
    this.visibleRows = listHeight
        / (this.itemFont.getLineHeight() + 1);
    GameView gameView = null;
    // A GameView is created only for the carousel state, the only case that dereferences it below.
    if (game.getScreenState() == 3) {
      gameView = new GameView(game);
    }
    switch (game.getScreenState()) {
      case 2:
        SoundManager.play(0, true);
        break;
      case 3:
        // RESUME GAME appears only while match state is 1, and CONTINUE only when a saved game
        // exists, so the carousel has 5 to 7 entries.
        if (game.getMatchState() == 1) {
          if (GameScreen.hasSavedGame()) {
            this.items = new String[] {
                "RESUME GAME", "FREE MODE",
                "TOURNAMENT", "CONTINUE", "SETTINGS",
                "INSTRUCTIONS", "ABOUT"
            };
          } else {
            this.items = new String[] {
                "RESUME GAME", "FREE MODE",
                "TOURNAMENT", "SETTINGS",
                "INSTRUCTIONS", "ABOUT"
            };
          }
        } else if (GameScreen.hasSavedGame()) {
          this.items = new String[] {
              "FREE MODE", "TOURNAMENT", "CONTINUE",
              "SETTINGS", "INSTRUCTIONS", "ABOUT"
          };
        } else {
          this.items = new String[] {
              "FREE MODE", "TOURNAMENT",
              "SETTINGS", "INSTRUCTIONS", "ABOUT"
          };
        }
        // The wheel is told how many entries it holds; paintCarousel divides 360 degrees by this
        // count.
        this.menu = gameView.getMatch();
        this.menu.optionCount = this.items.length;
        this.menu.state = 13;
        break;
      case 4:
      case 5:
        // In both settings states the item strings hold the pending values; handleOptionsKey edits
        // them and commits them only on exit.
        this.items = new String[4];
        this.items[0] = "SOUND";
        if (SoundManager.isSoundEnabled()) {
          this.items[0] = new StringBuffer().append(this.items[0]).append(" ON").toString();
        } else {
          this.items[0] = new StringBuffer().append(this.items[0]).append(" OFF").toString();
        }
        this.items[1] = "VIBRATION";
        if (SoundManager.isVibrationEnabled()) {
          this.items[1] = new StringBuffer().append(this.items[1]).append(" ON").toString();
        } else {
          this.items[1] = new StringBuffer().append(this.items[1]).append(" OFF").toString();
        }
        this.items[2] = "QUALITY";
        // A quality outside 0..2 leaves the item as plain "QUALITY", which handleOptionsKey later
        // commits as 2.
        switch (GameScreen.quality) {
          case 0:
            this.items[2] = new StringBuffer().append(this.items[2]).append(" LOW").toString();
            break;
          case 1:
            this.items[2] = new StringBuffer().append(this.items[2]).append(" MIDDLE").toString();
            break;
          case 2:
            this.items[2] = new StringBuffer().append(this.items[2]).append(" HIGH").toString();
            break;
        }
        this.items[3] = "DIFFICULTY";
        // Difficulty values run opposite to their labels: 0 is HARD and 2 is EASY.
        switch (GameScreen.difficulty) {
          case 0:
            this.items[3] = new StringBuffer().append(this.items[3]).append(" HARD").toString();
            break;
          case 1:
            this.items[3] = new StringBuffer().append(this.items[3]).append(" NORMAL").toString();
            break;
          case 2:
            this.items[3] = new StringBuffer().append(this.items[3]).append(" EASY").toString();
            break;
        }
        break;
      case 6:
        this.items = new String[] { "RESUME GAME", "SETTINGS", "BACK TO TITLE" };
        break;
      case 8:
        this.items = this.itemFont.wrapText(new StringBuffer().append(
            "Choose between two game modes, Tournament or Free-Ball. In the Tournament mode, exert your competitiveness and play your best for the gold medal. In Free-Ball mode, you will be awarded more funky outfits and different volleyball courts when you win.").append(
                "\n\nSelect two girls and your favourite outfits. Serve the ball high over the net and start the rally!").toString().toCharArray(),
            screenWidth - 15);
        break;
      case 9:
        // getVersion adds a "V." line when the version property has the expected form, and an
        // empty line otherwise.
        this.items = this.itemFont.wrapText(
            new StringBuffer().append("Example Studio").append(
                "\nHawaiian Beach Volley").append("\n").append(
                    getVersion()).append("\nProgram by Example Studio.\n").append(
                        "(c)Example Studio 2005.\n").append("All Rights Reserved.\n").append(
                            "www.studio.example\n").toString().toCharArray(),
            screenWidth - 15);
        break;
    }
  }

  /** Flushes the renderer's loaded resources. */
  public final void release() {
    game.getRenderer().clearCache();
  }

  /** Stops the sound when the screen is hidden. */
  public final void onHide() {
    SoundManager.stop();
  }

  /** Restarts the menu music where needed and reloads the backdrop image. */
  public final void onShow() {
    // Music is not restarted when returning to the pause list or its settings page.
    if (game.getScreenState() != 6
        && game.getScreenState() != 5) {
      SoundManager.play(0, true);
    }
    // Unlike the constructor, this reloads slot 176 unconditionally, in case release cleared the
    // cache while hidden.
    game.getRenderer().loadImage(2, 176,
        new int[] { 13898752 }, new int[] { 3097436 });
  }

  /** Advances the MenuScreen animation, timers, or transition state. */
  public final void update() {
    // Checked before the state switch so the LOADING card drawn by paint is followed by exactly
    // one screen change.
    if (this.pendingTransition) {
      this.pendingTransition = false;
      game.setScreen((byte) 11);
      return;
    }
    switch (game.getScreenState()) {
      // Splash runs 21 updates; over the first ten the third tint argument falls from 90 at frame
      // 1 to 0 at frame 10, and it returns early so frameCount is not wrapped.
      case 1:
        this.frameCount++;
        if (this.frameCount > 20) {
          game.setScreen((byte) 2);
        } else if (this.frameCount <= 10) {
          game.getRenderer().tint(0, 0, (10
              - this.frameCount) * 100 / 10, 255,
              255, 255);
        }
        return;
      case 2:
        break;
      case 3:
        // The wheel animates every update; selected was copied from it during the last carousel
        // paint, so items[selected] is the front entry.
        this.menu.tick();
        if (this.fired) {
          this.cooldown--;
          if (this.cooldown < 0) {
            this.fired = false;
            String item;
            if (matches((item = items[selected]), "RESUME GAME")) {
              // Resuming sets phase 2 and zeroes the wheel's duration before the deferred switch
              // to screen 11.
              game.setPhase((byte) 2);
              SoundManager.stop();
              this.menu.durationTicks = 0;
              this.pendingTransition = true;
              return;
            }
            // While confirming, items holds the wrapped warning text, which matches no name. The
            // confirming flag alone routes the second confirm here, and it reuses the selection
            // stored on the first pass.
            if (matches(item, "FREE MODE") || matches(item, "TOURNAMENT")
                || this.confirming) {
              if (!this.confirming) {
                // Free mode stores 0 and tournament stores 1; on the confirm pass the earlier
                // value is kept.
                game.selection = matches(item, "FREE MODE") ? 0
                    : 1;
              }
              // Only when a saved game exists is the warning shown first; with none, a new game
              // starts at once.
              if (!this.confirming
                  && GameScreen.hasSavedGame()) {
                this.confirming = true;
                this.items = this.itemFont.wrapText(
                    "THIS WILL ERASE SAVED GAME. ARE YOU SURE?".toCharArray(),
                    screenWidth - 15);
                // Resets scrolling so the warning text is shown from its first line.
                this.selected = 0;
                return;
              }
              this.confirming = false;
              // Starts a fresh game in phase 0; the actual screen change waits for the
              // pendingTransition path.
              game.newGame();
              game.setPhase((byte) 0);
              SoundManager.stop();
              this.pendingTransition = true;
              return;
            }
            if (matches(item, "CONTINUE")) {
              SoundManager.stop();
              // Tells the parent to resume the saved game when the deferred switch happens.
              game.pendingResume = true;
              this.pendingTransition = true;
              return;
            }
            if (matches(item, "SETTINGS")) {
              game.setScreen((byte) 4);
              return;
            }
            if (matches(item, "INSTRUCTIONS")) {
              game.setScreen((byte) 8);
              return;
            }
            if (matches(item, "ABOUT")) {
              game.setScreen((byte) 9);
            }
          }
        }
        return;
      case 7:
      case 8:
      case 9:
        // Auto-repeat the held key after a short delay
        if (this.lastKey != -9999
            && this.keyDelay > 0) {
          this.keyDelay--;
          if (this.keyDelay == 0) {
            keyPressed(this.lastKey);
          }
        }
        break;
      default:
        return;
    }
    // Settings, instructions and the press-any-key state fall through here; frameCount cycles 0..9
    // and drives the blinks that show for values up to 6.
    this.frameCount++;
    this.frameCount %= 10;
  }

  /** Draws the current screen state to the MIDP graphics surface. */
  public final void paint(Graphics2 graphics) {
    // Overrides every state while a transition is pending.
    if (this.pendingTransition) {
      graphics.setColor(2898227);
      graphics.fillRect(0, 52, 176, 104);
      this.titleFont.drawAligned(graphics, 88, 104, "LOADING",
          (byte) 1);
      return;
    }
    switch (game.getScreenState()) {
      case 0:
        paintSoundPrompt(graphics);
        return;
      case 1:
        paintSplash(graphics);
        return;
      case 2:
        paintPressAnyKey(graphics);
        return;
      case 3:
        paintCarousel(graphics);
        return;
      case 4:
      case 5:
        paintList(graphics, false);
        return;
      case 6:
        paintList(graphics, true);
        return;
      case 8:
        paintInfo(graphics);
        return;
      case 9:
        paintAbout(graphics);
        return;
    }
  }

  private void paintSoundPrompt(Graphics2 graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 176, 208);
    // Centres the prompt vertically using the title font height even though it is drawn with the
    // label font.
    this.labelFont.drawAligned(graphics, 88,
        208 - this.titleFont.getLineHeight() >> 1,
        "ENABLE SOUND?", (byte) 1);
    GameScreen.drawSoftKeys(graphics,
        this.labelFont, "YES", "NO");
    // Load the game assets once, a few frames after the prompt appears
    if (soundPrompt) {
      if (promptTimer > 0) {
        promptTimer--;
      } else {
        soundPrompt = false;
        new GameView(game).loadAssets(false);
        game.getRenderer().loadImage(2, 176,
            new int[] { 13898752 },
            new int[] { 3097436 });
      }
    }
  }

  private static void paintSplash(Graphics2 graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(0, 49, 88);
  }

  private void paintPressAnyKey(Graphics2 graphics) {
    clearScreen(graphics);
    // Visible for 7 of every 10 frames, giving a blink.
    if (this.frameCount <= 6) {
      this.labelFont.drawAligned(graphics, 88, 130,
          "PRESS ANY KEY",
          (byte) 1);
    }
  }

  private void paintCarousel(Graphics2 graphics) {
    // Counted here as well because state 3 returns from update before frameCount is wrapped.
    this.frameCount++;
    clearScreen(graphics);
    // During confirmation the wheel is hidden and the wrapped warning is drawn in the text panel
    // with YES/NO soft keys.
    if (this.confirming) {
      if (this.items != null) {
        paintFrame(graphics, this.panelX, this.panelY,
            screenWidth, listHeight);
        paintItems(graphics, this.panelX, this.panelY,
            screenWidth, listHeight);
        GameScreen.drawSoftKeys(graphics,
            this.labelFont, "YES", "NO");
      }
      return;
    }
    if (this.menu == null) {
      return;
    }
    int optionCount = this.menu.optionCount;
    int selectedOption = this.menu.selectedOption;
    // Radius grows while the wheel opens; under 10 pixels only the soft keys are drawn.
    int scaledRadius = this.menu.wheelRadius(88);
    GameScreen.drawSoftKeys(graphics, this.labelFont,
        "SELECT", "EXIT");
    if (scaledRadius < 10) {
      return;
    }
    // Integer division, so with 7 entries the step is 51 degrees and the spacing leaves 3 degrees
    // spare.
    int spacing = 360 / optionCount;
    // Non-zero while the wheel turns; it shifts every entry's angle together.
    int offset = -this.menu.scrollOffset(spacing);
    this.selected = selectedOption;
    graphics.getWidth(10);
    graphics.getHeight(10);
    // At rest the front entry uses the label font; while turning every entry uses the game view's
    // name font.
    BitmapFont nameSprite = offset == 0 ? this.labelFont
        : this.menu.gameView.nameSprite;
    // Items are laid out on a flattened ellipse around the centre
    for (int i = 0; i < optionCount; i++) {
      // Starts from the front entry so index 0 sits at the 90-degree front position.
      int optionIndex = (selectedOption + i)
          % optionCount;
      int angle = offset + spacing * i + 90;
      // The radius times the sine is shifted right by 10, which divides the product by 1024.
      int itemX = scaledRadius
          * VolleyMatch.sin(angle) >> 10;
      // Vertical radius is a fifth of the horizontal one; the result is centred on y 124.
      int itemY = scaledRadius * 2 / 10
          * VolleyMatch.cos(angle) >> 10;
      itemY += 124;
      // Entries whose x falls below -22 are skipped.
      if (itemX >= -22) {
        if (i == 1) {
          // After the front entry the name font is used for the rest.
          nameSprite = this.menu.gameView.nameSprite;
        }
        nameSprite.drawAligned(graphics, itemX, itemY,
            this.items[optionIndex],
            (byte) 1);
      }
    }
    int lineHalf = this.titleFont.getLineHeight();
    if (offset != 0) {
      lineHalf++;
    }
    // Up and down arrows appear only when the wheel is at its full radius of 88, one line above
    // and below the centre.
    if (scaledRadius == 88) {
      this.labelFont.draw(graphics, 88, 124 - lineHalf,
          "^");
      this.labelFont.draw(graphics, 88, 124 + lineHalf,
          "@");
    }
  }

  private static void clearScreen(Graphics2 graphics) {
    graphics.drawImage(1, 0, 0);
  }

  private void paintList(Graphics2 graphics,
      boolean pause) {
    // Only the title settings page redraws the backdrop; the pause list and its settings page draw
    // over the existing frame.
    if (game.getScreenState() == 4 && !pause) {
      clearScreen(graphics);
    }
    paintBackground(graphics);
    if (pause) {
      this.labelFont.drawAligned(graphics, 88, 69,
          "PAUSED",
          (byte) 1);
    }
    // Only the selected entry is drawn, at y 156, with arrows shown only where another entry
    // exists above or below.
    this.labelFont.drawAligned(graphics, 88, 156,
        this.items[this.selected],
        (byte) 1);
    if (this.selected != 0) {
      this.labelFont.draw(graphics, 86, 144, "^");
    }
    if (this.selected != this.items.length - 1) {
      this.labelFont.draw(graphics, 86, 168, "@");
    }
    // The pause list has no right soft-key label.
    GameScreen.drawSoftKeys(graphics, this.labelFont,
        "SELECT", pause ? null : "CONFIRM");
  }

  private static void paintBackground(Graphics2 graphics) {
    int tileWidth = graphics.getWidth(9);
    int tileHeight = graphics.getHeight(9);
    graphics.resetClip();
    // Advancing by one pixel per paint and wrapping at the tile width makes the tiles slide left
    // seamlessly.
    shimmer = (shimmer + 1) % tileWidth;
    // Tiles cover rows from y 138 to the bottom; x starts at minus the phase so the left edge
    // stays covered.
    for (int y = 138; y < 208; y += tileHeight) {
      for (int x = -shimmer; x < 176; x += tileWidth) {
        graphics.drawImage(9, x, y);
      }
    }
  }

  private void paintInfo(Graphics2 graphics) {
    clearScreen(graphics);
    // Tabs sit one title line above the text panel.
    int drawY = this.panelY - this.titleFont.getLineHeight();
    if (game.getScreenState() == 8) {
      // Each chip returns its text width; adding 5 leaves a gap, so the next chip starts after it.
      int keypadOffset = drawLabelChip(graphics,
          "INSTRUCTIONS", this.panelX + 2,
          drawY, this.subPage == 0, this.itemFont) + 5;
      int cursorOffset = keypadOffset + drawLabelChip(graphics, "KEYPAD",
          this.panelX + keypadOffset,
          drawY, this.subPage == 1, this.itemFont) + 5;
      // A blinking chip after the tabs shows which way the page-switch key leads: "_" on page 0,
      // "*" on page 1.
      if (this.frameCount <= 6) {
        drawLabelChip(graphics, this.subPage == 0 ? "_" : "*",
            this.panelX + cursorOffset, drawY, true, this.labelFont);
      }
    } else {
      drawLabelChip(graphics, "ABOUT", this.panelX + 2,
          drawY, true, this.itemFont);
    }
    paintFrame(graphics, this.panelX, this.panelY,
        screenWidth, listHeight);
    paintItems(graphics, this.panelX, this.panelY,
        screenWidth, listHeight);
    GameScreen.drawSoftKeys(graphics, this.labelFont, null,
        "BACK");
  }

  private int drawLabelChip(Graphics2 graphics,
      String label, int x, int y, boolean active,
      BitmapFont font) {
    // Active chips get the bevelled frame; inactive ones get a flat fill, both padded 2 pixels
    // around the text.
    int textWidth = font.measureString(label);
    if (!active) {
      graphics.setColor(8947933);
      graphics.fillRect(x - 2, y - 2, textWidth + 4,
          font.getLineHeight() + 4);
    } else {
      paintFrame(graphics, x - 2, y - 2, textWidth + 4,
          font.getLineHeight() + 4);
    }
    font.draw(graphics, x, y, label);
    // Returns the text width without the padding; callers add their own spacing.
    return textWidth;
  }

  private void paintAbout(Graphics2 graphics) {
    paintInfo(graphics);
  }

  private void paintItems(Graphics2 graphics, int panelX,
      int panelY, int panelW, int panelH) {
    int lineHeight = this.itemFont.getLineHeight();
    // One pixel of spacing between lines, matching the visibleRows calculation in buildMenu.
    int advance = lineHeight + 1;
    panelX += 4;
    panelY += 4;
    // Shows at most visibleRows lines starting at selected, stopping early at the end of the text.
    for (int i = this.selected; i < this.selected
        + this.visibleRows && i < this.items.length;
        i++) {
      this.itemFont.draw(graphics, panelX,
          panelY + (i - this.selected) * advance,
          this.items[i]);
    }
    // Restores the panel origin after the 4-pixel inset so the scroll bar uses the panel's own
    // edges.
    panelX -= 4;
    panelY -= 4;
    // Scroll bar with arrows when the text does not fit
    if (this.visibleRows < this.items.length) {
      this.labelFont.draw(graphics,
          panelX + panelW - 10, panelY, "^");
      // Thumb position scales selected over the scrollable range: with line height 8, 12 lines and
      // 7 visible, selected 5 gives 5 * 45 / 5 + 8 = 53 pixels down.
      paintFrame(graphics, panelX + panelW - 10,
          panelY
              + (this.selected * (panelH - lineHeight * 3)
                  / (this.items.length - this.visibleRows)
                  + lineHeight),
          this.labelFont.getLineHeight(),
          this.labelFont.getLineHeight());
      this.labelFont.draw(graphics,
          panelX + panelW - 10,
          panelY + panelH - lineHeight, "@");
    }
  }

  private static void paintFrame(Graphics2 graphics,
      int panelX,
      int panelY, int panelW, int panelH) {
    // Three fills, each inset one pixel, leave a two-pixel bevelled border around the inner
    // colour.
    graphics.setColor(9290968);
    graphics.fillRect(panelX, panelY, panelW, panelH);
    graphics.setColor(12317397);
    graphics.fillRect(panelX + 1, panelY + 1, panelW - 2,
        panelH - 2);
    graphics.setColor(14675422);
    graphics.fillRect(panelX + 2, panelY + 2, panelW - 4,
        panelH - 4);
  }

  /** Marks the MenuScreen key press as handled or clears it. */
  public final void keyReleased(int keyCode) {
    // -9999 is the no-key value that stops auto-repeat in update.
    this.lastKey = -9999;
  }

  /** Handles a pressed key while this MenuScreen is active. */
  public final void keyPressed(int key) {
    // Stored for auto-repeat; every press, including a repeated one, restarts the 3-tick delay.
    this.lastKey = key;
    this.keyDelay = 3;
    switch (game.getScreenState()) {
      case 0:
        handleSplashKey(key);
        return;
      case 2:
        game.setScreen((byte) 3);
        return;
      case 3:
        handleCarouselKey(key);
        return;
      case 4:
      case 5:
        handleOptionsKey(key);
        return;
      case 6:
        handleListKey(key);
        return;
      case 8:
        // Key -3 or 52 on page 1 returns to page 0; key -4 or 54 on page 0 goes to page 1; any
        // other combination scrolls the current page.
        if (key != -3 && key != 52 || this.subPage != 1) {
          if (key != -4 && key != 54 || this.subPage != 0) {
            handleScrollKey(key);
            return;
          }
          // Switching page resets scrolling and rewraps the new text.
          this.subPage = 1;
          this.selected = 0;
          this.items = this.itemFont.wrapText(
              new StringBuffer().append("2/ Up = move up").append(
                  "\n").append("8/ Down = move down").append(
                      "\n").append("4/ Left = move left").append(
                          "\n").append("6/ Right = move right").append(
                              "\n").append("5/ Fire = Pass/ Serve").append(
                                  "\n").append("3 = Jump/ Spike/ Block").append(
                                      "\n").append("# = Switch the active player").append(
                                          "\n").append(
                                              "Left Softkey: Back to Title").append(
                                                  "\n").append("Right Softkey: Pause Menu").toString().toCharArray(),
              screenWidth - 15);
          return;
        }
        this.subPage = 0;
        this.selected = 0;
        this.items = this.itemFont.wrapText(new StringBuffer().append(
            "Choose between two game modes, Tournament or Free-Ball. In the Tournament mode, exert your competitiveness and play your best for the gold medal. In Free-Ball mode, you will be awarded more funky outfits and different volleyball courts when you win.").append(
                "\n\nSelect two girls and your favourite outfits. Serve the ball high over the net and start the rally!").toString().toCharArray(),
            screenWidth - 15);
        return;
      case 7:
      case 9:
        handleScrollKey(key);
        return;
    }
  }

  private void handleSplashKey(int key) {
    switch (key) {
      case -7:
      case -6:
        // Key -6 turns sound on and -7 turns it off; both leave for state 1, and other keys are
        // ignored.
        SoundManager.setEnabled(key == -6);
        game.setScreen((byte) 1);
        return;
      default:
    }
  }

  private static boolean matches(String a,
      String b) {
    return a.equals(b);
  }

  private void handleCarouselKey(int key) {
    // The wheel sees every key first, so its rotation and selection update before the confirm or
    // exit handling below.
    this.menu.keyPressed(key);
    switch (key) {
      case -7:
        // While the warning is up, EXIT cancels it by rebuilding the normal menu list instead of
        // leaving.
        if (this.confirming) {
          this.confirming = false;
          buildMenu();
          return;
        }
        game.finish();
        return;
      case -6:
      case -5:
      case 53:
        // Ignored while a previous confirm is pending; otherwise the wheel starts its transition
        // and update acts after the cooldown.
        if (!this.fired && this.cooldown <= 0) {
          this.cooldown = 6;
          this.fired = true;
          this.menu.startTransition(13, 500);
          return;
        }
      default:
    }
    return;
  }

  private void handleOptionsKey(int key) {
    switch (key) {
      case -7: {
        // Read before the settings are applied so an OFF-to-ON change can be detected below.
        boolean wasOn = SoundManager.isSoundEnabled();
        if (this.items[0].endsWith(" ON")) {
          SoundManager.setEnabled(true);
        } else {
          SoundManager.setEnabled(false);
        }
        if (this.items[1].endsWith(" ON")) {
          SoundManager.setVibrationEnabled(true);
        } else {
          SoundManager.setVibrationEnabled(false);
        }
        // Only LOW and MIDDLE are matched; any other text is committed as quality 2.
        if (this.items[2].endsWith(" LOW")) {
          GameScreen.quality = 0;
        } else if (this.items[2].endsWith(" MIDDLE")) {
          GameScreen.quality = 1;
        } else {
          GameScreen.quality = 2;
        }
        // HARD and any unrecognised text are committed as difficulty 0.
        if (this.items[3].endsWith(" NORMAL")) {
          GameScreen.difficulty = 1;
        } else if (this.items[3].endsWith(" EASY")) {
          GameScreen.difficulty = 2;
        } else {
          GameScreen.difficulty = 0;
        }
        switch (game.getScreenState()) {
          case 4:
            // From the title settings page, music restarts only if sound was just switched on.
            if (!wasOn && this.items[0].endsWith(" ON")) {
              SoundManager.play(0, true);
            }
            game.setScreen((byte) 3);
            break;
          case 5:
            // The pause settings page returns to the pause list.
            game.setScreen((byte) 6);
            break;
        }
        return;
      }
      case -6:
      case -5:
      case 53:
        if (this.selected == 0) {
          if (this.items[0].endsWith(" OFF")) {
            // Toggles only the displayed value; nothing is applied until the exit key is pressed.
            this.items[0] = "SOUND ON";
          } else {
            this.items[0] = "SOUND OFF";
          }
          return;
        }
        if (this.selected == 1) {
          if (this.items[1].endsWith(" OFF")) {
            this.items[1] = "VIBRATION ON";
            // Vibrates once as feedback when vibration is switched on.
            SoundManager.vibrate();
          } else {
            this.items[1] = "VIBRATION OFF";
          }
          return;
        }
        if (this.selected == 2) {
          // Cycles LOW, MIDDLE, HIGH and back to LOW.
          if (this.items[2].endsWith(" LOW")) {
            this.items[2] = "QUALITY MIDDLE";
          } else if (this.items[2].endsWith(" MIDDLE")) {
            this.items[2] = "QUALITY HIGH";
          } else {
            this.items[2] = "QUALITY LOW";
          }
          return;
        }
        if (this.selected == 3) {
          // Cycles NORMAL, EASY, HARD and back to NORMAL.
          if (this.items[3].endsWith(" NORMAL")) {
            this.items[3] = "DIFFICULTY EASY";
          } else if (this.items[3].endsWith(" EASY")) {
            this.items[3] = "DIFFICULTY HARD";
          } else {
            this.items[3] = "DIFFICULTY NORMAL";
          }
          return;
        }
        break;
      case -2:
      case 56:
        // Selection stops at the last entry and at 0; it does not wrap.
        if (this.selected < this.items.length - 1) {
          this.selected++;
        }
        break;
      case -1:
      case 50:
        if (this.selected > 0) {
          this.selected--;
        }
      default:
    }
    return;
  }

  private void handleListKey(int key) {
    switch (key) {
      case -6:
      case -5:
      case 53: {
        String item;
        if (matches((item = this.items[this.selected]),
            "RESUME GAME")) {
          game.setPhase((byte) 2);
          SoundManager.stop();
          // From pause, resume switches at once to screen 11 with no loading card.
          game.setScreen((byte) 11);
          return;
        }
        if (matches(item, "SETTINGS")) {
          game.setScreen((byte) 5);
          return;
        }
        if (matches(item, "BACK TO TITLE")) {
          game.setPhase((byte) 1);
          Graphics2 graphics = game.getRenderer();
          // The cache is cleared while the renderer is inactive, then the menu music and carousel
          // are restored.
          graphics.setActive(false);
          graphics.clearCache();
          graphics.setActive(true);
          SoundManager.play(0, true);
          game.setScreen((byte) 3);
          return;
        }
        break;
      }
      case -2:
      case 56:
        if (this.selected < this.items.length - 1) {
          this.selected++;
        }
        break;
      case -1:
      case 50:
        if (this.selected > 0) {
          this.selected--;
        }
      default:
    }
    return;
  }

  private void handleScrollKey(int key) {
    switch (key) {
      case -7:
        game.setScreen((byte) 3);
        return;
      case -2:
      case 56:
        // Scrolling stops when the last line reaches the bottom of the panel; text that already
        // fits cannot scroll.
        if (this.selected < this.items.length
            - this.visibleRows) {
          this.selected++;
        }
        break;
      case -1:
      case 50:
        if (this.selected > 0) {
          this.selected--;
        }
      default:
    }
    return;
  }

  private String getVersion() {
    String version;
    // Accepts only a non-blank version whose second character is a dot: "1.0" gives "V.1.0", while
    // "10.2" or a missing property gives "".
    if ((version = this.game.readAppProperty(
        "MIDlet-Version")) != null
        && !version.trim().equals("")
        && version.length() >= 2
        && version.charAt(1) == '.') {
      return new StringBuffer().append("V.").append(
          version).toString();
    }
    return "";
  }
}
