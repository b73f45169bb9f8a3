package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
    public SoundPlayer session = null;
    public byte[] recordBytes;
    public short markerValue;
    public short[] tileTable;
    public static final String[] STORE_NAMES = {"save", "extra", "extra2"};
    public TextPanel dialog;
    public int selectedItem;
    public short optionValue;
    public boolean active;
    public TextPanel menu;
    public NoticeBox audio;
    private int cursor2;
    private boolean paused;
    public int stepValue;
    public int scrollOffset = 0;
    public boolean hasWon = false;
    public static final int[] ANCHOR_POINTS = {78, 8, 86, 5, 74, 4};
    public static int fontHeight = MahjongCanvas.font.getHeight();
    public static int largeFontHeight = MahjongCanvas.largeFont.getHeight();
    public int frameCount2 = 0;
    public int[] scores;
    public int activeIndex;
    public int colCount;
    public boolean dirty;
    public boolean locked = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int pendingAction;
    public int barMode = 0;
    public int tickCount = 0;
    private boolean dropDone = false;
    public int speed;
    public boolean exiting = false;
    private boolean loaded = false;
    private int animFrame = 0;
    private int drawY = 0;
    private int drawW = 0;
    private int dealOffset;
    private int dealCount;
    private boolean hintShown2 = false;
    private short chosenSlot;
    private short chosenItem;
    private int menuIndex;
    private Player extraPlayer = null;
    private int menuChoice;
    public Image frameImage = null;
    public Image backgroundImage = null;
    public Image overlayImage = null;
    public Image banner = null;
    public Image logoImage = null;
    private int logoIndex = 1;
    /**
     * Frame counts for each logo, indexed by logoIndex - 1.
     */
    public static final short[] LOGO_DELAYS = {20, 40, 40};
    public Image[] tileImages = null;
    public static final short[] SEGMENT_STARTS = {0, 38, 76, 163, 209, 257, 334, 424, 462};
    public static final short[] RANGE_STARTS = {201, 125, 201, 125, 25, 28, 186, 220, 192, 6, 0, 172, 91, 192, 105, 126};
    public static final short[] RANGE_ENDS = {226, 156, 226, 156, 72, 82, 214, 276, 221, 61, 45, 239, 136, 242, 130, 180};
    private int animOffset;
    private int animStep;
    /**
     * Starts at the right edge of the slide, 240, and state 13 moves it left from there.
     */
    private int columnX = 240;
    private int ticksLeft = 0;
    public short flags2 = 0;
    public short difficulty;
    public byte flagByte;
    public byte[] flagBytes;
    public String statusText;
    public short bounceIndex;
    public int mode2;
    public int chosenIndex;
    private int otherSlot = 0;
    public short delayFrames;
    public String[] names;
    public byte currentIndex;
    public int bonus;
    public int attacker;
    public int claimTimer;
    public int currentPlayer;
    public int gapX;
    public int dealtCount;
    public int tileIndex;
    private short[] costs;
    private short[][] tileGrid;
    public Player[] players = null;
    public int fadeStep = 0;
    public int subState = 0;
    public int lastAim = -1;
    public int state = 100;
    public int menuId;
    public int points;
    public int level;
    public boolean debugMode;
    public int albumIndex = 0;
    private boolean autoPlay = true;
    /**
     * The tables below hold per-subState frame waits. A step advances once animFrame exceeds the
     * entry for the current subState.
     */
    public static final short[] introDelays = {1, 1, 1};
    public static final short[] showDelays = {1, 1, 1};
    public static final short[] attackDelays = {1, 1, 1, 1, 1};
    public static final short[] swapDelays = {1, 8, 8, 1};
    public static final short[] shakeDelays = {1, 8, 20, 200, 1};
    public static final short[] resultDelays = {1, 20, 200, 200, 1};
    public boolean ready = false;
    private boolean pendingClaim = false;
    private boolean confirmed = false;
    private boolean cancelled = false;
    public boolean hintShown = false;
    private int flashTicks = 0;
    public boolean portraitLoaded = false;
    public int flags = 0;
    public boolean finished = false;
    public boolean halted = false;

    // Runs one frame of game logic for the current state.
    private void updateState() {
        // Exceptions from the sound session are swallowed here, so audio trouble never stops the
        // game logic below.
        try {
            // The session is updated only when flashTicks is a multiple of 4.
            if (this.session != null && (this.flashTicks & 3) == 0) {
                this.session.update();
            }
            // This is a two-pass check. The first eligible pass with nothing playing sets
            // pendingClaim, and the next eligible pass dispatches the event and sets fadeStep to
            // 3. While exiting, nothing is dispatched and the flag stays set.
            if ((this.state == 1 || this.state == 6) && ((this.flashTicks & 7) == 0 || this.animFrame == 1)) {
                if (this.pendingClaim && !this.exiting) {
                    this.pendingClaim = false;
                    this.dispatchEvent(3, 2, -1);
                    this.fadeStep = 3;
                } else if (!this.session.isPlaying()) {
                    this.pendingClaim = true;
                }
            }
        } catch (Exception e) {}
        // While a confirmed, uncancelled layout is pending, initLayout runs on every frame.
        if (this.confirmed && !this.cancelled) {
            this.initLayout();
        }
        // The gates below run in priority order. Each one that returns keeps the state switch from
        // running for this frame.
        if (this.active && this.menu.showNextLine()) {
            return;
        }
        // While hasWon is set, game logic is suspended and only drawY advances. The flag is
        // cleared only when the state is 2.
        if (this.hasWon) {
            if (this.state == 2) {
                this.hasWon = false;
                return;
            }
            ++this.drawY;
            return;
        }
        if (this.halted) {
            if (!this.finished) this.loadHelp();
            return;
        }
        if (this.dialog != null && this.dialog.focused && this.dialog.showNextLine()) {
            return;
        }
        if (this.audio != null && this.audio.isActive) {
            // shouldHide is read before a timed-out box is hidden. The frame is skipped only if
            // shouldHide said so.
            boolean bl = this.audio.shouldHide();
            if (this.audio.timer <= 0) this.hideTextBox();
            if (bl) return;
        }
        // Any non-zero barMode freezes the state switch.
        if (this.barMode != 0) {
            return;
        }
        switch (this.state) {
            case 0: {
                if (!this.ready) break;
                this.setState(1);
                break;
            }
            case 1: {
                ++this.animFrame;
                ++this.flags;
                // The background is loaded lazily and kept after that.
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("/bg");
                }
                this.updateDrop();
                // The menu is built only after the drop finishes and while there is no win.
                if (!this.dropDone || this.hasWon) break;
                this.initMenuItems(0);
                return;
            }
            case 3: {
                this.statusText = this.lookupString(1);
                this.setState(4);
                return;
            }
            case 4: {
                switch (this.subState) {
                    case 0: {
                        this.wrapText(this.lookupString(93));
                        this.subState = 1;
                        break;
                    }
                    case 1: {
                        // Nothing in this branch moves subState past 1. While it stays there, the
                        // text only scrolls by animStep per frame.
                        this.animOffset += this.animStep;
                        break;
                    }
                    case 2: {
                        this.clearText();
                        this.showNotice(0, this.lookupString(94), 60);
                        this.audio.setColors(MahjongCanvas.palette[25], MahjongCanvas.palette[23], MahjongCanvas.palette[24]);
                        this.subState = 3;
                        break;
                    }
                    case 3: {
                        this.beginRound(81);
                        this.setState(6);
                        break;
                    }
                }
                return;
            }
            case 5: 
            case 7: {
                // animFrame is not advanced while subState is 1, so this branch by itself does not
                // leave subState 1. All three slot names are cleared before their headers are
                // reloaded.
                if (this.subState != 1) {
                    ++this.animFrame;
                }
                if (this.animFrame > showDelays[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    switch (this.subState) {
                        case 1: {
                            this.debugMode = false;
                            for (int n = 0; n < 3; ++n) {
                                this.names[n] = "";
                                this.loadSlot(this.mode2, n, false);
                            }
                            break;
                        }
                    }
                }
                if (this.subState > 2) {
                    if (this.state == 5) {
                        // State 5 loads a slot and state 7 saves one. An empty name means the slot
                        // is unused and goes back to phase 1 without loading.
                        if (this.names[this.currentIndex].equals("")) {
                            this.setPhase(1);
                            return;
                        }
                        if (!this.loadSlot(this.mode2, this.currentIndex, true)) {
                            this.showNotice(0, this.lookupString(139), 60);
                            this.audio.setActionFlags(2, 0);
                            this.setPhase(1);
                            return;
                        }
                        this.setupLabels();
                        this.resetGame();
                        this.setState(6);
                        return;
                    }
                    if (!this.saveSlot(this.mode2, this.currentIndex)) {
                        this.showNotice(0, this.lookupString(158), 30);
                        this.audio.setActionFlags(2, 0);
                        this.setPhase(1);
                        return;
                    }
                    this.showNotice(0, this.lookupString(161), 30);
                    this.audio.setActionFlags(2, 0);
                    // Menus 29 and 30 return to the saved state instead of starting play.
                    if (this.menuId == 29 || this.menuId == 30) {
                        this.restoreState();
                        return;
                    }
                    // loaded picks state 1 over 6 once and is then cleared.
                    this.setState(this.loaded ? 1 : 6);
                    this.loaded = false;
                    return;
                }
                break;
            }
            case 6: {
                if (this.session != null && this.animFrame == 0 && !this.session.isPlaying()) {
                    this.dispatchEvent(3, 3, -1);
                }
                ++this.animFrame;
                ++this.flags;
                // While delayFrames is positive, this state does nothing but count it down.
                if (this.delayFrames > 0) {
                    --this.delayFrames;
                    return;
                }
                break;
            }
            case 9: {
                // The same timing rule as states 5 and 7 applies: animFrame stands still in
                // subState 1.
                if (this.subState != 1) {
                    ++this.animFrame;
                }
                if (this.animFrame > introDelays[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    if (this.subState == 1) {
                        this.resetStage();
                    }
                }
                if (this.subState > 2) {
                    this.dialog = this.resetTextBox(this.dialog);
                    this.setState(6);
                    return;
                }
                break;
            }
            case 10: {
                this.setupTurn();
                this.setState(11);
                return;
            }
            case 11: {
                ++this.animFrame;
                if (this.animFrame > attackDelays[this.subState]) {
                    this.animFrame = 0;
                    if (this.subState == 1) {
                        // finishDealing is called repeatedly in this frame until it reports true,
                        // so the rest of the dealing completes at once.
                        while (!this.finishDealing()) {
                        }
                    }
                    if (this.subState == 2) {
                        this.animFrame = 0;
                        // subState is not advanced while dealing, so this branch repeats every
                        // third frame until the current seat holds 14 tiles. Below 12 tiles a seat
                        // gets 4 at a time (0, 4, 8, 12), and seats alternate through toggleIndex
                        // after each deal.
                        if (this.players[this.currentPlayer].handSize >= 14) {
                            ++this.subState;
                        } else if (this.players[this.currentPlayer].handSize >= 12) {
                            // Seats at 12 tiles take single tiles from here on. The seat in bonus
                            // may reach 14 and any other seat stops at 13. Example: the bonus seat
                            // goes 12 -> 13 -> 14 while the other goes 12 -> 13 and then only has
                            // its turn passed.
                            if (this.currentPlayer == this.bonus || this.players[this.currentPlayer].handSize < 13) {
                                this.players[this.currentPlayer].setTileRisk(2, this.players[this.currentPlayer].handSize, 1);
                                ++this.players[this.currentPlayer].handSize;
                            }
                            this.currentPlayer = this.toggleIndex(this.currentPlayer);
                        } else {
                            this.players[this.currentPlayer].setTileRisk(2, this.players[this.currentPlayer].handSize, 4);
                            this.players[this.currentPlayer].handSize += 4;
                            this.currentPlayer = this.toggleIndex(this.currentPlayer);
                        }
                    } else {
                        ++this.subState;
                    }
                    if (this.subState == 3) {
                        for (int n = 0; n < 2; ++n) {
                            this.players[n].fillRange(0);
                        }
                    }
                    if (this.subState > 4) {
                        this.setState(12);
                        return;
                    }
                }
                break;
            }
            case 12: {
                switch (++this.subState) {
                    case 1: {
                        for (int n = 0; n < 2; ++n) {
                            // Only seats with a negative claimTurn have their whole hand marked
                            // with risk 2 and then reset to 0 in the next step.
                            if (this.players[n].claimTurn < 0) {
                                this.players[n].setTileRisk(2, 0, this.players[n].handSize);
                            }
                            this.players[n].syncHandSize();
                        }
                        break;
                    }
                    case 2: {
                        for (int n = 0; n < 2; ++n) {
                            if (this.players[n].claimTurn >= 0) continue;
                            this.players[n].setTileRisk(0, 0, this.players[n].handSize);
                        }
                        break;
                    }
                    case 3: {
                        this.setState(13);
                        break;
                    }
                }
                return;
            }
            case 13: {
                switch (this.subState) {
                    case 0: {
                        // The drawn tile is kept in lastAim. Its value may be -1.
                        this.lastAim = this.removeTile(-1);
                        ++this.subState;
                        break;
                    }
                    case 1: {
                        this.columnX -= 8;
                        // The column slides left 8 pixels per frame and is clamped to four ninths
                        // of the tile sheet width from the right edge. Integer division comes
                        // first. Example: width 180 gives 240 - 80 = 160, and width 100 gives 240
                        // - 44 = 196.
                        if (this.columnX <= 240 - this.tileImages[1].getWidth() / 9 * 4) {
                            this.columnX = 240 - this.tileImages[1].getWidth() / 9 * 4;
                            if (this.tryClaimDiscard()) {
                                this.setState(23);
                                break;
                            }
                            if (this.players[this.bonus].isHuman) {
                                this.setState(39);
                                break;
                            }
                            this.scores[0] = 13;
                            this.setState(17);
                            break;
                        }
                        break;
                    }
                }
                return;
            }
            case 14: {
                switch (this.subState) {
                    case 0: {
                        this.players[this.currentPlayer].discardSelected();
                        this.dirty = true;
                        ++this.subState;
                        break;
                    }
                    case 1: {
                        this.paused = this.players[this.currentPlayer].discardAndDraw();
                        this.dirty = true;
                        ++this.dealtCount;
                        ++this.subState;
                        break;
                    }
                    case 2: {
                        this.initPlayers();
                        // discardAndDraw's result chooses state 15 over state 38.
                        this.setState(this.paused ? 15 : 38);
                        break;
                    }
                }
                return;
            }
            case 15: {
                this.resolveTurn();
                return;
            }
            case 16: {
                switch (++this.subState) {
                    case 1: {
                        this.players[this.currentPlayer].justClaimed = false;
                        // A seat reaching turn 30 ends the hand as a draw before anything is
                        // drawn.
                        if (this.players[this.currentPlayer].turnNumber >= 30) {
                            this.drawEndImage();
                            this.setState(99);
                            break;
                        }
                        this.players[this.currentPlayer].drawIndex = -1;
                        short s = -1;
                        if (this.players[this.currentPlayer].answerCount > 0) {
                            int n4 = 0;
                            int n5 = (this.players[this.currentPlayer].stateFlags & 4) != 0 ? 1 : 0;
                            // The flag-8 forced draw applies only on turn 29.
                            int n3 = (this.players[this.currentPlayer].stateFlags & 8) != 0 && this.players[this.currentPlayer].turnNumber == 29 ? 1 : 0;
                            if (n5 != 0 || n3 != 0) {
                                int n6 = this.randomBelow(this.players[this.currentPlayer].answerCount);
                                int n7 = 0;
                                while (n7 < this.players[this.currentPlayer].answerCount && s == -1) {
                                    // The search starts at a random offset and wraps, so every
                                    // wait tile is tried at most once. Example: answerCount 3 with
                                    // offset 2 tries waitTiles[2], [0], [1]. It stops at the first
                                    // tile takeTileByValue can supply.
                                    s = this.takeTileByValue(this.players[this.currentPlayer].waitTiles[(n7 + n6) % this.players[this.currentPlayer].answerCount]);
                                    ++n7;
                                }
                                // The flags and their bonusCounts entries are cleared only when a
                                // forced draw actually succeeded. If no wait tile was available,
                                // both stay set for a later turn.
                                if (s != -1) {
                                    if (n5 != 0) {
                                        this.players[this.currentPlayer].stateFlags &= ~4;
                                        this.players[this.currentPlayer].bonusCounts[5] = 0;
                                    }
                                    if (n3 != 0) {
                                        this.players[this.currentPlayer].stateFlags &= ~8;
                                        this.players[this.currentPlayer].bonusCounts[1] = 0;
                                    }
                                }
                            }
                        }
                        // -1 from both the forced search and removeTile means no tile could be
                        // drawn, which ends the hand as a draw through state 99.
                        short s2 = s == -1 ? this.removeTile(-1) : s;
                        ++this.frameCount2;
                        if (s2 == -1) {
                            this.drawEndImage();
                            this.setState(99);
                            break;
                        }
                        // The drawn tile always goes into slot 13, and handSize is forced to 14
                        // whatever it was before.
                        this.players[this.currentPlayer].hand[13] = s2;
                        this.players[this.currentPlayer].handSize = 14;
                        this.players[this.currentPlayer].setTileRisk(2, 13, 1);
                        break;
                    }
                    case 2: {
                        this.players[this.currentPlayer].setTileRisk(0, 13, 1);
                        break;
                    }
                    case 3: {
                        int n8 = this.players[this.currentPlayer].isHuman ? 39 : 17;
                        if (this.tryClaimDiscard()) {
                            n8 = 23;
                        }
                        if (n8 == 17) {
                            this.scores[0] = 13;
                        }
                        this.setState(n8);
                        break;
                    }
                }
                return;
            }
            case 17: {
                ++this.flags;
                // The wait starts only when seat 0 has a claimTurn of 0 or more and bit 1 of
                // flags2 is set. It then lasts 15 frames before discarding from slot 13.
                if (this.players[0].claimTurn < 0 || (this.flags2 & 1) == 0) break;
                ++this.animFrame;
                if (this.animFrame < 15) break;
                this.setState(14);
                this.players[this.currentPlayer].drawIndex = 13;
                return;
            }
            case 18: {
                this.players[this.currentPlayer].selectDiscard();
                if (this.players[this.currentPlayer].considerWin) {
                    // With cursor2 at 1, state 37 continues to state 14 after its delay.
                    this.cursor2 = 1;
                    this.setState(37);
                    return;
                }
                this.setState(14);
                return;
            }
            case 20: {
                switch (++this.subState) {
                    case 1: {
                        // gapX must be at least 1 here. The tile at costs[gapX - 1] is placed in
                        // slot 13 before decideAction looks at the hand.
                        this.players[this.activeIndex].hand[13] = this.costs[this.gapX - 1];
                        break;
                    }
                    case 2: {
                        this.colCount = this.players[this.activeIndex].decideAction();
                        // Results 0 and 3 both take the tile off the stack. 0 keeps all 14 tiles
                        // and 3 keeps 13. Every result except 1 shows the action bubble.
                        if (this.colCount == 0 || this.colCount == 3) {
                            this.popStack();
                            this.players[this.activeIndex].handSize = this.colCount == 0 ? 14 : 13;
                        }
                        if (this.colCount != 1) {
                            this.players[this.activeIndex].showActionBubble();
                            // fanLevel 8 also starts an animation on the other seat.
                            if (this.players[this.activeIndex].fanLevel == 8) {
                                this.players[1 - this.activeIndex].setAnimation(2, 1000);
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (this.colCount) {
                            case 0: {
                                this.currentPlayer = this.activeIndex;
                                if (this.players[this.currentPlayer].isHuman) {
                                    this.setState(39);
                                    break;
                                }
                                this.scores[0] = 13;
                                this.setState(17);
                                break;
                            }
                            case 1: {
                                this.currentPlayer = this.activeIndex;
                                this.setState(22);
                                break;
                            }
                            case 2: 
                            case 3: {
                                this.currentPlayer = this.activeIndex;
                                this.setState(16);
                                break;
                            }
                            case 4: {
                                this.setState(23);
                                break;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 23: {
                // Once the swap steps are done, the claiming seat's hand is fixed at 14 tiles.
                if (this.subState > 3) {
                    this.players[this.attacker].handSize = 14;
                    this.setState(24);
                }
                ++this.animFrame;
                if (this.animFrame > swapDelays[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    switch (this.subState) {
                        case 1: {
                            if (this.attacker != this.currentPlayer) {
                                this.players[this.attacker].fillRange(1);
                                break;
                            }
                            this.players[this.attacker].handSize = 14;
                            // When a seat claims its own tile there is nothing to move. Presetting
                            // animFrame to the current delay makes the next frame advance straight
                            // to case 2.
                            this.animFrame = swapDelays[this.subState];
                            break;
                        }
                        case 2: {
                            if (this.attacker != this.currentPlayer) {
                                this.popStack();
                            }
                            this.players[this.attacker].fillRange(1);
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 24: {
                if (this.subState >= 4) {
                    this.setState(25);
                }
                if (this.subState != 3) {
                    ++this.animFrame;
                }
                // The frame wait is skipped in subState 2 unless dealOffset is 1. Case 1 sets
                // dealOffset to shakeDelays[2], so the scoring list normally grows by one line per
                // frame.
                if (this.animFrame <= shakeDelays[this.subState] && (this.subState != 2 || this.dealOffset == 1)) break;
                boolean bl = true;
                this.animFrame = 0;
                switch (++this.subState) {
                    case 1: {
                        this.players[this.attacker].tryWinCall();
                        this.dialog = this.setupTextBox(this.dialog, 0, 2, null, 20, 40, 200, 240);
                        this.dialog.setFlags(0, 9);
                        this.dialog.setLayoutFlags(0, 8);
                        this.dealOffset = shakeDelays[2];
                        this.dealCount = 0;
                        this.hintShown2 = false;
                        this.claimTimer = 0;
                        break;
                    }
                    case 2: {
                        // Adds one scoring line per step; subState is held back until the list is done.
                        this.dialog.setFocused(true);
                        while (this.dealCount < 42 && bl) {
                            if (this.players[this.attacker].fanFlags[this.dealCount] != 0) {
                                if (this.dealCount < groupD[1]) {
                                    this.hintShown2 = true;
                                }
                                String string = this.lookupString(170 + this.dealCount);
                                // Entries in the first group are listed by name only. Other
                                // entries show a tab, their value from fanFlags and the suffix
                                // string.
                                if (!this.hintShown2) {
                                    String string1 = string + '\t';
                                    String string2 = string1 + Integer.toString(this.players[this.attacker].fanFlags[this.dealCount]);
                                    string = string2 + this.lookupString(129);
                                }
                                this.dialog.appendAndScroll(string);
                                // Decrementing subState cancels the increment above, so the next
                                // frame comes back to case 2 and adds the next non-zero entry. bl
                                // stops the loop after one line per call.
                                this.subState--;
                                this.claimTimer += this.players[this.attacker].fanFlags[this.dealCount];
                                bl = false;
                            }
                            ++this.dealCount;
                            // Once an entry below groupD[1] has been seen, the scan stops at the
                            // end of that first group, and the remaining entries are never listed
                            // or added to claimTimer.
                            if (!this.hintShown2 || this.dealCount < groupD[1]) continue;
                            this.dealCount = 42;
                        }
                        // This runs only on the call where the scan ran out without adding a line.
                        // It appends one closing line: a fixed text for the first-group case,
                        // another once the total reaches readTileAt(8), otherwise the running
                        // total.
                        if (this.dealCount == 42 && bl) {
                            String string;
                            if (this.hintShown2) {
                                string = this.lookupString(169);
                            } else if (this.claimTimer >= this.readTileAt(8)) {
                                string = this.lookupString(141);
                            } else {
                                string = this.lookupString(166) + '\t' + Integer.toString(this.claimTimer) + this.lookupString(129);
                            }
                            this.dialog.appendLine("");
                            this.dialog.appendAndScroll(string);
                        }
                        break;
                    }
                }
                return;
            }
            case 25: {
                ++this.drawW;
                if (this.subState > 4) {
                    this.advanceTurn();
                }
                ++this.animFrame;
                if (this.animFrame > resultDelays[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    switch (this.subState) {
                        case 2: {
                            int n = 0;
                            if (this.hintShown2) {
                                this.players[this.attacker].pendingFlag = this.readTileAt(63);
                            } else if (this.claimTimer >= this.readTileAt(8)) {
                                this.players[this.attacker].pendingFlag = this.readTileAt(62);
                            } else {
                                // Below the threshold the amount comes from a table indexed by the
                                // total, so claimTimer must stay under readTileAt(8) for 54 +
                                // claimTimer to stay inside that range. Example: total 3 reads
                                // entry 57.
                                this.players[this.attacker].pendingFlag = this.readTileAt(54 + this.claimTimer);
                            }
                            // The amount is capped at what the other seat holds in turnsElapsed,
                            // and that seat is given the exact negative. Example: pending 8
                            // against a holding of 5 gives +5 and -5.
                            if (this.players[this.attacker].pendingFlag > this.players[1 - this.attacker].turnsElapsed) {
                                this.players[this.attacker].pendingFlag = this.players[1 - this.attacker].turnsElapsed;
                            }
                            this.players[1 - this.attacker].pendingFlag = -this.players[this.attacker].pendingFlag;
                            break;
                        }
                        case 3: {
                            int n = this.attacker;
                            for (int n2 = 0; n2 < 2; ++n2) {
                                n = this.flipIndex(n);
                                this.players[n].turnsElapsed += this.players[n].pendingFlag;
                            }
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 26: {
                if (this.subState < 3) {
                    ++this.subState;
                }
                switch (this.subState) {
                    case 1: {
                        this.startBidding();
                        break;
                    }
                    case 2: {
                        // 127 marks an entry as closed, and values are held at 9 or below. The
                        // increase is drawn from [readTileAt(12), readTileAt(11)) and then
                        // clipped. Example: value 8 with a roll of 2 is clipped to 1, ending at 9.
                        if (this.flagBytes[this.chosenIndex] != 127 && this.flagBytes[this.chosenIndex] < 9) {
                            short low = this.readTileAt(12);
                            int n = this.randomBelow(this.readTileAt(11) - low) + low;
                            if (this.flagBytes[this.chosenIndex] + n > 9) {
                                n = 9 - this.flagBytes[this.chosenIndex];
                            }
                            this.flagBytes[this.chosenIndex] = (byte)(this.flagBytes[this.chosenIndex] + n);
                            String string = null;
                            this.setMessage(3, this.lookupString(64 + this.chosenIndex));
                            if (n != 0) {
                                string = this.lookupString(132);
                                string = string + n;
                                string = string + this.lookupString(133);
                            } else {
                                string = this.lookupString(155);
                            }
                            if (this.audio != null) {
                                this.showNotice(0, string, 90);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (!this.hintShown) {
                            this.banner = this.loadImage("/g" + (this.chosenIndex + 1));
                            this.hintShown = true;
                        }
                        if (!this.portraitLoaded) {
                            this.saveAlbumFlag(this.chosenIndex, true);
                            this.portraitLoaded = true;
                        }
                        break;
                    }
                    case 4: {
                        this.portraitLoaded = false;
                        if (this.banner != null) {
                            this.banner = null;
                        }
                        System.gc();
                        // In mode 0, index 5 leads to state 28 instead of the usual claim check.
                        if (this.mode2 == 0 && this.chosenIndex == 5) {
                            this.setState(28);
                            break;
                        }
                        if (this.canClaim()) {
                            this.setState(27);
                            break;
                        }
                        this.setState(6);
                        break;
                    }
                }
                return;
            }
            case 27: {
                ++this.subState;
                switch (this.subState) {
                    case 1: {
                        ++this.flagByte;
                        this.setMessage(2, this.lookupString(36 + this.flagByte));
                        this.showNotice(0, this.lookupString(73), 90);
                        break;
                    }
                    case 2: {
                        // Rounds are started only for flagByte 1 to 5, which is rounds 82 to 86.
                        if (this.flagByte > 5) break;
                        this.beginRound(82 + this.flagByte - 1);
                        break;
                    }
                    case 3: {
                        // While canClaim stays true, subState goes back to 0 and the sequence
                        // repeats.
                        if (this.canClaim()) {
                            this.subState = 0;
                            break;
                        }
                        this.setState(6);
                        break;
                    }
                }
                return;
            }
            case 28: {
                if (this.animFrame == 0) {
                    this.ticksLeft = 0;
                    this.bounceIndex = 0;
                    // The first frame sets bit 2 of difficulty and saves options only when
                    // isComplete() is false.
                    if ((this.difficulty & 2) == 0) {
                        this.difficulty = (short)(this.difficulty | 2);
                    }
                    if (!this.isComplete()) {
                        this.saveOptions();
                    }
                }
                ++this.animFrame;
                // Every 15 frames, frame 14 starts round 44 + ticksLeft and frame 15 advances
                // ticksLeft. Example: frames 14, 29 and 44 start rounds 44, 45 and 46. The state
                // ends when ticksLeft reaches readTileAt(6).
                if (this.animFrame % 15 == 14) {
                    this.beginRound(44 + this.ticksLeft);
                }
                if (this.animFrame % 15 == 0) {
                    ++this.ticksLeft;
                    ++this.bounceIndex;
                    if (this.ticksLeft >= this.readTileAt(6)) {
                        this.setState(40);
                        return;
                    }
                }
                break;
            }
            case 29: {
                switch (++this.subState) {
                    case 1: {
                        this.beginRound(0);
                        break;
                    }
                    case 2: {
                        this.mode2 = 1;
                        this.setState(7);
                        break;
                    }
                    case 3: {
                        if (!this.debugMode) break;
                        this.openResultMenu();
                        break;
                    }
                    case 4: {
                        this.setState(this.isComplete() ? 30 : 1);
                        break;
                    }
                }
                return;
            }
            case 30: {
                switch (++this.subState) {
                    case 1: {
                        this.difficulty = (short)(this.difficulty | 4);
                        this.saveOptions();
                        this.beginRound(1);
                        break;
                    }
                    case 2: {
                        this.mode2 = 2;
                        this.flagByte = 19;
                        this.setMessage(1, this.lookupString(22));
                        this.bounceIndex = 6;
                        // Mode 2 starts with all six flagBytes set to the closed value 127.
                        for (int n = 0; n < 6; ++n) {
                            this.flagBytes[n] = 127;
                        }
                        this.setState(7);
                        break;
                    }
                    case 3: {
                        if (!this.debugMode) break;
                        this.openResultMenu();
                        break;
                    }
                    case 4: {
                        this.setState(1);
                        break;
                    }
                }
                return;
            }
            case 31: {
                switch (this.subState) {
                    case 1: {
                        // Over animFrame 0 to 3 autoPlay alternates false, true, false, true.
                        // After the fourth frame the branch moves to the check in subState 2.
                        this.autoPlay = (this.animFrame & 1) != 0;
                        ++this.animFrame;
                        if (this.animFrame < 4) return;
                        this.subState = 2;
                        return;
                    }
                    case 2: {
                        boolean bl2 = this.canConfirm();
                        if (bl2) {
                            this.dialog = this.resetTextBox(this.dialog);
                            this.setState(32);
                            return;
                        }
                        this.showNotice(0, this.lookupString(115), 60);
                        this.subState = 0;
                        return;
                    }
                }
                // Any other subState, including 0 after a failed check, resets the counter and
                // turns autoPlay back on.
                this.animFrame = 0;
                this.autoPlay = true;
                return;
            }
            case 32: {
                switch (++this.subState) {
                    case 1: {
                        // Only seat 1 starts a round here.
                        if (this.currentPlayer != 1) break;
                        this.beginRound(26 + this.chosenIndex);
                        break;
                    }
                    case 2: {
                        this.dirty = true;
                        break;
                    }
                    case 3: {
                        String string = null;
                        if (this.currentPlayer == 0) {
                            string = this.lookupString(1) + this.lookupString(167) + this.lookupString(64 + this.otherSlot);
                        } else {
                            string = this.lookupString(17 + this.chosenIndex) + this.lookupString(167) + this.lookupString(64 + this.pendingAction);
                        }
                        this.showNotice(0, string, 45);
                        this.onKeyEvent(7, 0);
                        this.fadeStep = 7;
                        break;
                    }
                    case 4: {
                        this.dirty = true;
                        // Seat 1 applies pendingAction and seat 0 applies otherSlot.
                        this.applyAction(this.currentPlayer, this.currentPlayer == 1 ? this.pendingAction : this.otherSlot);
                        break;
                    }
                }
                return;
            }
            case 34: {
                switch (this.subState) {
                    case 0: {
                        // subState 1 has no case, so this state waits there until subState is set
                        // to 2.
                        this.dealHands(3);
                        this.menuChoice = 0;
                        ++this.subState;
                        break;
                    }
                    case 2: {
                        // Failures in applyHand are ignored, and the state always moves on to 17.
                        try {
                            this.applyHand(this.menuChoice, 3);
                            this.dirty = true;
                        } catch (Exception e) {
                            // empty catch block
                        }
                        this.scores[0] = 13;
                        this.setState(17);
                        break;
                    }
                }
                return;
            }
            case 35: {
                switch (++this.subState) {
                    case 1: {
                        this.chosenSlot = (short)this.players[this.currentPlayer].pickDiscardIndex();
                        this.chosenItem = -1;
                        for (int n = 0; n < this.players[this.currentPlayer].leftCount; ++n) {
                            // The replacement is the first tile in leftTiles that containsTile
                            // still reports. If there is none, the seat's own tile is used, so the
                            // swap returns and retakes the same value.
                            if (!this.containsTile(this.players[this.currentPlayer].leftTiles[n])) continue;
                            this.chosenItem = this.players[this.currentPlayer].leftTiles[n];
                            break;
                        }
                        if (this.chosenItem != -1) break;
                        this.chosenItem = this.players[this.currentPlayer].hand[this.chosenSlot];
                        break;
                    }
                    case 2: {
                        // The tile's previous risk value is saved here and restored in case 4
                        // after the swap, so only the highlight changes in between.
                        this.menuIndex = this.players[this.currentPlayer].tileRisk[this.chosenSlot];
                        this.players[this.currentPlayer].setTileRisk(2, this.chosenSlot, 1);
                        break;
                    }
                    case 3: {
                        this.addTile(this.players[this.currentPlayer].hand[this.chosenSlot]);
                        this.players[this.currentPlayer].hand[this.chosenSlot] = this.takeTileByValue(this.chosenItem);
                        break;
                    }
                    case 4: {
                        this.players[this.currentPlayer].setTileRisk(this.menuIndex, this.chosenSlot, 1);
                        this.setState(18);
                        break;
                    }
                }
                if (this.subState <= 4) return;
                this.setState(18);
                return;
            }
            case 36: {
                switch (++this.subState) {
                    case 1: {
                        // Slot 0's risk is saved before fillRange(2) overwrites the whole hand,
                        // and it is restored over the whole hand in case 3.
                        this.menuIndex = this.players[this.currentPlayer].tileRisk[0];
                        this.players[this.currentPlayer].fillRange(2);
                        break;
                    }
                    case 2: {
                        this.dealHands(1);
                        this.applyHand(0, 1);
                        break;
                    }
                    case 3: {
                        this.players[this.currentPlayer].fillRange(this.menuIndex);
                        this.dirty = true;
                        this.setState(18);
                        break;
                    }
                }
                if (this.subState <= 3) return;
                this.setState(18);
                return;
            }
            case 37: {
                // cursor2 at 0 leads to state 17, and any other value leads to state 14.
                if (this.animFrame >= 9) {
                    if (this.cursor2 == 0) {
                        this.setState(17);
                    } else {
                        this.setState(14);
                    }
                }
                ++this.animFrame;
                return;
            }
            case 38: {
                if (this.animFrame >= 10) {
                    this.dirty = true;
                    // Menu 14 goes to state 15 without switching seats.
                    if (this.menuId == 14) {
                        this.setState(15);
                    } else {
                        this.switchSeat();
                    }
                }
                ++this.animFrame;
                return;
            }
            case 39: {
                boolean bl3 = this.players[this.currentPlayer].checkRon();
                this.pendingAction = this.players[this.currentPlayer].chooseAction(bl3);
                // A negative action means none was chosen, and play goes to state 18.
                this.setState(this.pendingAction >= 0 ? 32 : 18);
                return;
            }
            case 40: {
                switch (this.subState) {
                    case 0: {
                        this.wrapText(this.lookupString(34));
                        this.subState = 1;
                        break;
                    }
                    case 1: {
                        this.animOffset += this.animStep;
                        break;
                    }
                    case 2: {
                        this.clearText();
                        this.setState(29);
                        break;
                    }
                }
                return;
            }
            case 41: {
                this.dialog = this.setupTextBox(this.dialog, 7, 0, null, 30, 80, 180, 160);
                this.dialog.setLayoutFlags(0, 4);
                this.dialog.appendLine(this.lookupString(154));
                String s = this.lookupString(122);
                this.dialog.appendLabeled(s, s);
                String s1 = this.lookupString(114);
                this.dialog.appendLabeled(s1, s1);
                this.dialog.setLayoutFlags(1, 0);
                this.dialog.setFocused(true);
                this.restoreState();
                return;
            }
            case 97: {
                switch (this.subState) {
                    case 0: {
                        if (this.banner == null) break;
                        this.banner = null;
                        this.hintShown = false;
                        break;
                    }
                    case 1: {
                        if (this.hintShown) return;
                        // The album image is loaded once per entry into subState 1, and hintShown
                        // blocks reloading.
                        this.banner = this.loadImage("/g" + (this.albumIndex + 1));
                        this.hintShown = true;
                        break;
                    }
                }
                return;
            }
            case 99: {
                switch (++this.subState) {
                    case 1: {
                        this.players[0].setAnimation(2, 25);
                        break;
                    }
                    case 2: {
                        this.showNotice(0, this.lookupString(145), 45);
                        break;
                    }
                    case 3: {
                        // A drawn hand costs seat 0 readTileAt(34) from turnsElapsed.
                        this.players[0].turnsElapsed -= this.readTileAt(34);
                        this.advanceTurn();
                        break;
                    }
                }
                return;
            }
            case 100: {
                if (this.animFrame == 0) {
                    try {
                        this.logoImage = this.loadImage("/logo" + this.logoIndex);
                    }
                    catch (Exception e) {
                        // If a logo image fails to load, animFrame jumps to that logo's delay, so
                        // it is skipped without waiting. LOGO_DELAYS is indexed by logoIndex - 1.
                        this.animFrame = LOGO_DELAYS[this.logoIndex - 1];
                    }
                }
                ++this.animFrame;
                if (this.animFrame < LOGO_DELAYS[this.logoIndex - 1]) return;
                ++this.logoIndex;
                this.animFrame = 0;
                // logoIndex starts at 1, so logos 1 and 2 are shown before moving on to state 0.
                if (this.logoIndex <= 2) return;
                this.setState(0);
                return;
            }
        }
    }
}
