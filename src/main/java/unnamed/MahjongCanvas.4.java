package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {

    public static final int[] palette2 = {6519073, 15786016, 15728640, 16777215};

    public MusicPlayer session = null;
    public short dataLength;
    public short[] entryIndex;
    public static final String[] slotNames = {"save", "extra", "extra2"};

    public TextPanel dialog;
    public int mode;
    public int frameCount;
    public int elapsed;
    public short cursorY;
    public short delay;
    public boolean active;
    public TextPanel menu;
    public TextBubble audio;
    private int cursor2;
    private boolean paused;

    public byte[] meldTiles = new byte[8];
    public int flashCount;
    public int actionIndex = -1;
    public boolean hasWon = false;
    public static Font font = Font.getFont(0, 0, 16);
    /**
     * Static initialisers run in textual order, so font must stay declared before the heights read
     * from it.
     */
    public static int fontHeight = font.getHeight();
    public static int smallFontHeight = MahjongCanvas.largeFont.getHeight();
    public int frameCount2 = 0;
    public int[] counts;
    public int activeIndex;
    public int colCount;
    public boolean dirty;
    public boolean dirty2 = false;
    public int animTick = 0;
    public int cursor3 = 0;
    public int barMode = 0;
    public int dropY;
    public boolean clearScreen = false;

    private boolean loaded = false;
    private int animFrame = 0;
    private int drawW = 0;
    private int menuChoice;
    private byte[][] hands;

    public Image backgroundImage = null;
    public Image logo = null;
    public Image boardImage = null;
    public Image buttonSheet = null;
    public Image banner = null;
    public Image cellsImage = null;
    public Image logoImage = null;
    public Image digitHighlight = null;
    public Image[] tileImages = null;
    public Image extraImage = null;

    public static final short[] LEVEL_OFFSETS = {0, 38, 76, 0xa3, 0xd1, 0x101, 0x14e, 0x1a8, 462};
    public static final short[] SPRITE_X = {0xc9, 0x7d, 0xc9, 0x7d, 0x19, 0x1c, 0xba, 0xdc, 0xc0, 0x06, 0x00, 0xac, 0x5b, 0xc0, 0x69, 0x7e};
    public short flags2 = 0;

    public int baseScore;
    public byte flagByte;
    public byte[] flagBytes;
    public String statusText;
    public short bounceIndex;
    public short bestStreak;
    public int mode2;
    public int cursorTarget;
    public int baseValue;
    public int chosenIndex;
    public byte currentIndex;
    public byte keyRight;
    public byte doraIndex;
    public byte keyCounter;
    public int attacker;
    public int currentPlayer;
    public int meldCount;
    public int eventCount;
    public int gapX;

    private short[] costs;
    public volatile Thread gameThread = null;
    public MahjongPlayer[] players = null;
    public boolean hidden = false;
    public boolean pendingDraw = false;
    public int extraFlag = 0;
    public int subState = 0;
    /**
     * Start-up state 100 paints a white screen with the logo centred.
     */
    public int state = 100;
    public short animTick2 = 0;
    public int selectedButton = 0;
    public int pairIndex;
    private boolean inputLocked = false;
    private boolean gridReady = false;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonPadX = 3;
    private int buttonPadY = 8;
    private int columnGap = 6;
    private int rowGap = 13;
    private int buttonBorder = 3;
    // x/y pairs of the top-left corner of each grid button
    private int[] buttonPositions = new int[12];
    private int gridRows = 2;
    private int gridColumns = 3;
    public int cellWidth;
    public int cellHeight;
    public int gridWidth;
    public int gridHeight;
    public boolean[] buttonFlags = new boolean[6];
    public boolean finished = false;
    public boolean halted = false;

    private void showStartMenu() {
        if (bounceIndex == 0) {
            // Index 0 starts a round whose base depends on mode2. animTick2 cycles modulo
            // readTileAt(41), which must not be zero.
            beginRound(animTick2 + (mode2 == 1 ? 87 : 95));
            animTick2 = (short) ((animTick2 + 1) % readTileAt(41));
        }
        // Entries run 1..6 when mode2 is 0 and 1..5 otherwise. In mode2 0 an entry beyond flagByte
        // + 1 is locked and only shows a notice.
        if (bounceIndex >= 1 && bounceIndex <= (mode2 == 0 ? 6 : 5)) {
            if (flagByte < bounceIndex - 1 && mode2 == 0) {
                showNotice(0, lookupString(72), 60);
                return;
            }
            dialog = setupTextBox(dialog, 3, 0, null, 30, 123, 180, 74);
            dialog.setLayoutFlags(0, 4);
            setMessage(0, lookupString(17 + bounceIndex - 1));
            dialog.append2(lookupString(0x79));
            String notice = lookupString(0x75);
            dialog.appendLabeled(notice, notice);
            notice = lookupString(0x74);
            dialog.appendLabeled(notice, notice);
            dialog.setLayoutFlags(1, 0);
            dialog.setFocused(true);
        }
    }

    public final void paint(final Graphics g) {
        if (hidden) {
            g.setClip(0, 0, 240, 320);
            g.setFont(font);
            String msg = lookupString(0x98);
            int w = measureWidth(msg);
            int x = (240 - w) / 2;
            int y = (320 - fontHeight) / 2;
            g.setColor(0);
            g.fillRect(x - 2, y - 2, w + 4, fontHeight + 4);
            g.setColor(0xffffff);
            if (state == 4) {
                g.setColor(0);
            }
            // drawRect spans width + 1 pixels, so w + 3 outlines the same w + 4 box the fill
            // covered. In state 4 the outline uses the fill colour and shows no frame.
            g.drawRect(x - 2, y - 2, w + 3, fontHeight + 3);
            g.drawString(msg, x, y, 20);
            return;
        }
        if (halted && finished) {
            drawHelp(g);
            return;
        }
        boolean flag = true;
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = true;
        boolean barFlag = false;
        // flag4 says whether the scene under the overlays is painted. Any focused dialog, bubble
        // or menu with bit 4 set covers the screen and suppresses it.
        if (dialog != null && dialog.focused) {
            flag2 = true;
            if ((dialog.flags & 4) != 0) {
                flag4 = false;
            }
        }
        if (audio != null && audio.isActive) {
            flag3 = true;
            if ((audio.actionFlags & 4) != 0) {
                flag4 = false;
            }
        }
        if (active && (menu.flags & 4) != 0) {
            flag4 = false;
        }
        // With a bar shown, the scene is repainted only when dirty or when a draw was requested.
        // pendingDraw is consumed here, so one request gives exactly one repaint.
        if (barMode != 0) {
            barFlag = true;
            flag = dirty | pendingDraw;
            pendingDraw = false;
        }
        // clearScreen is one-shot: it forces the scene to paint even under a covering overlay. In
        // state 4 it first blacks out the whole screen, then restores the caller's clip and
        // colour.
        if (!flag4 && clearScreen) {
            flag4 = true;
            clearScreen = false;
            if (state == 4) {
                int oldColor = g.getColor(),
                        oldClipX = g.getClipX(),
                        oldClipY = g.getClipY(),
                        oldClipW = g.getClipWidth(),
                        oldClipH = g.getClipHeight();

                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                g.setColor(oldColor);
            }
        }
        // The clip is reset because earlier branches may have narrowed it.
        g.setClip(0, 0, 240, 320);
        if (flag4 && flag) {

            switch (state) {
                case 25: {
                    g.setColor(0xA2D5EA);
                    g.fillRoundRect(0, 35, 240, 250, 49, 50);
                    g.setColor(0xffffff);
                    g.fillRoundRect(5, 40, 234 - 5, 280 - 40, 50 - 4, 46);
                    g.setColor(0x8EC9DD);
                    g.drawRoundRect(5, 40, 234 - 6, 279 - 40, 50 - 4, 46);
                    g.setColor(palette[22]);
                    g.setFont(font);
                    int rowHeight, cursorX;
                    String text;
                    for (int i = 0; i < 2; ++i) {
                        // The two rows sit 120 px apart, at y 100 and 220.
                        rowHeight = 100 + i * 60 * 2;
                        cursorX = cellsImage.getHeight() / 8;
                        int n = 8;
                        if (digitHighlight == null) {
                            n += 3;

                        }
                        drawCell(g, players[i].position, (attacker == i) ? 1 : 2, n, rowHeight - cursorX / 2, palette[15], palette[42], palette[16]);
                        text = Integer.toString(players[i].turnsElapsed);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(palette[22]);
                        g.drawString(text, 127 - font.stringWidth(text), rowHeight - fontHeight / 2, 20);
                        int cursorThickness = drawW % 4;
                        drawCursor(g, cursorThickness, 134, rowHeight - 1);
                        if (subState == 2 && players[i].pendingFlag != 0) {
                            int adj = fontHeight / 2;
                            // Positive values get an explicit "+", negative ones already carry
                            // "-", and zero is not drawn.
                            text = ((players[i].pendingFlag > 0) ? "+" : "") + Integer.toString(players[i].pendingFlag);
                            g.setClip(0, 0, 240, 320);
                            g.drawString(text, 240 - 25 - font.stringWidth(text), rowHeight - adj, 20);
                            drawCursor(g, cursorThickness, 222, rowHeight - 1);
                        }
                    }
                    break;
                }
                case 11:
                case 12: {
                    paintBackground(g, true);
                    drawSeatOverlay(g);
                    break;
                }
                case 0: {
                    drawLoadingBar(g);
                    break;
                }
                case 1: {
                    if (active) {
                        drawScene(g, 0, 0);
                        break;
                    }
                    if (backgroundImage != null) {
                        g.drawImage(backgroundImage, 0, 0, 20);
                        drawLogo(g);
                        drawSelector(g);
                    }
                    break;
                }
                case 2: {
                    drawOptionMenu(g);
                    break;
                }
                case 5:
                case 7: {
                    paintBackground(g, true);
                    if (subState >= 1) {
                        String text = lookupString((state == 7) ? 159 : 140);
                        int textWidth = font.stringWidth(text);
                        g.setColor(0xffffff);
                        g.setFont(font);
                        g.drawString(text, (240 - textWidth) / 2, 5, 20);
                        switch (keyRight) {
                            case 0: {
                                drawRecord(g, mode2, currentIndex, 20, 53);
                                drawSideBars(g, 0);
                                break;
                            }
                            case 1: {
                                // slide the current record out and the next one in
                                ++keyCounter;
                                int d = keyCounter * 30;
                                int nextPlayer = (currentIndex + doraIndex + 3) % 3;
                                if (d > 240) {
                                    d = 240;
                                }
                                drawRecord(g, mode2, currentIndex, 20 - d * doraIndex, 53);
                                drawRecord(g, mode2, nextPlayer, 20 + (240 - d) * doraIndex, 53);
                                if (d == 240) {
                                    keyRight = 0;
                                    currentIndex = (byte) nextPlayer;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // For frames 1 and 2 the side bar in the doraIndex direction is
                                // flashed. After frame 4 the counter is reset and the slide
                                // starts.
                                ++keyCounter;
                                drawRecord(g, mode2, currentIndex, 20, 53);
                                if (keyCounter > 4) {
                                    keyCounter = 0;
                                    keyRight = 1;
                                    break;
                                }
                                if (keyCounter <= 2) {
                                    drawSideBars(g, doraIndex);
                                    break;
                                }
                                drawSideBars(g, 0);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 6:
                case 10:
                case 27:

                case 28: {
                    drawScene(g, 0, 0);
                    if (state == 6) {
                        drawTurnMarker(g);
                    }
                    break;
                }
                case 9:
                case 31: {
                    // This return skips everything below, including the bar, bubble, dialog and
                    // menu overlays.
                    if (state == 9 && subState < 1) {
                        return;
                    }
                    if (!dirty) {
                        drawCellGrid(g, 120, 100);
                        break;
                    }
                    paintBackground(g, true);
                    drawHeader(g);
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 32:
                case 35:
                case 36: {
                    if (dirty) {
                        paintBackground(g, true);
                        drawStacks(g);
                    } else {
                        if (state == 14 && subState == 1 && animFrame == 0) {
                            drawStack(g, gapX - 1);
                        }
                    }
                    // These are reset every frame, so states other than 17, 21, 22 and 33 paint
                    // with both at zero.
                    meldCount = 0;
                    eventCount = 0;
                    switch (state) {
                        case 17: {
                            meldCount = currentPlayer;
                            eventCount = 1;
                            break;
                        }
                        case 21: {
                            meldCount = currentPlayer;
                            eventCount = 4;
                            break;
                        }
                        case 22: {
                            meldCount = activeIndex;
                            eventCount = 2;
                            break;
                        }
                    }
                    drawSeatOverlay(g);
                    drawCounters(g);
                    drawSeats(g);
                    if (state == 17) {
                        drawTurnMarker(g);
                    }
                    // A redraw requested through dirty2 during this frame carries over as dirty
                    // for the next one.
                    dirty = dirty2;
                    dirty2 = false;
                    break;
                }
                case 26: {
                    paintBackground(g, true);
                    if (subState == 3) {
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(banner, 240 / 2, 320 / 2, 3);
                    }
                    break;
                }
                case 29:
                case 30: {
                    paintBackground(g, true);
                    break;
                }
                case 33: {
                    paintBackground(g, true);
                    drawStacks(g);
                    meldCount = currentPlayer;
                    eventCount = 1;
                    drawSeatOverlay(g);
                    drawCounters(g);
                    drawSeats(g);
                    // The tile sheet is a grid of 9 columns by 4 rows.
                    int tileWidth = tileImages[1].getWidth() / 9;
                    int tileHeight = tileImages[1].getHeight() / 4;
                    String msg = lookupString((subState == 0) ? 163 : 164);
                    int textWidth = font.stringWidth(msg);
                    int n8 = 2, n9 = 2;
                    // The box width is the text plus a 3 px left inset and spare pixels. In
                    // subState 1 it also holds a 2 px gap and one tile. The background is
                    // repainted only inside the clipped 34 px high box at y 252, and the frame is
                    // drawn one pixel in so it stays inside the clip.
                    int dw = textWidth + n8 + 4;
                    if (subState == 1) {
                        dw += n9 + tileWidth;
                    }
                    int dx = (240 - dw) / 2;
                    g.setClip(dx, 252, dw, 34);
                    paintBackground(g, false);
                    g.setColor(palette[19]);
                    g.drawRect(dx, 252, dw - 1, 33);
                    g.setColor(palette[20]);
                    g.setFont(font);
                    g.drawString(msg, dx += 3, 252 + (34 - fontHeight) / 2, 20);
                    if (subState == 1) {
                        drawCardBack(g, dx += n8 + textWidth, 252 + (34 - tileHeight) / 2, extraFlag, 2, 1);
                    }
                    break;
                }
                case 34: {
                    switch (subState) {
                        case 1: {
                            paintBackground(g, true);
                            int tileWidth = tileImages[1].getWidth() / 9;
                            int tileHeight = tileImages[1].getHeight() / 4;
                            int hy = 50;
                            for (int i = 0; i < 3; ++i, hy += 96) {
                                // Each hand is 14 tiles centred across 240 px, and rows are 96 px
                                // apart starting at y 50. Every hands[i] needs at least 14
                                // entries.
                                int dx = (240 - tileWidth * 14) / 2;
                                if (i == menuChoice) {
                                    g.setClip(0, 0, 240, 320);
                                    g.setColor(palette[21]);
                                    g.drawRoundRect(0, hy - 4, 239, tileHeight + 7, 6 / 2, 6 / 2);
                                }
                                for (int j = 0; j < 14; ++j) {
                                    drawCardBack(g, dx, hy, hands[i][j], 2, 1);
                                    dx += tileWidth;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 37: {
                    if (animFrame == 0 && currentPlayer == 0) {
                        paintBackground(g, true);
                        drawStacks(g);
                        drawSeatOverlay(g);
                        drawCounters(g);
                        drawSeats(g);
                    }
                    drawTokenSlot(g, cursor2, animFrame / 2);
                    break;
                }
                case 38: {
                    // The slot frame counts down from 4 as animFrame grows, mirroring state 37.
                    drawTokenSlot(g, cursor2, 4 - animFrame / 2);
                    break;
                }
                case 100: {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    if (logoImage != null) {
                        g.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, 20);
                    }
                    break;
                }
                case 40:
                case 4: {
                    switch (subState) {
                        case 0: {
                            g.setColor(0);
                            g.fillRect(0, 0, 240, 320);
                            break;
                        }
                        case 1: {
                            if (dirty) {
                                int oldColor = g.getColor(),
                                        oldClipX = g.getClipX(),
                                        oldClipY = g.getClipY(),
                                        oldClipW = g.getClipWidth(),
                                        oldClipH = g.getClipHeight();

                                g.setClip(0, 0, 240, 320);
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);
                                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                                g.setColor(oldColor);

                            }
                            // subState advances once drawTextPage returns false.
                            if (!drawTextPage(g)) {
                                ++subState;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 97: {
                    switch (subState) {
                        case 0: {
                            drawMenuScreen(g);
                            break;
                        }
                        case 1: {
                            drawIntroScreen(g);
                            break;
                        }
                    }
                    if (boardImage != null) {
                        g.setClip(240 - boardImage.getWidth(), 320 - boardImage.getHeight(), boardImage.getWidth(), boardImage.getHeight());
                        // Anchor 40 is BOTTOM | RIGHT, pinning the image to the lower right
                        // corner.
                        g.drawImage(boardImage, 240, 320, 40);
                    }
                    break;
                }
                case 99: {
                    paintBackground(g, true);
                    drawStacks(g);
                    drawSeatOverlay(g);
                    drawCounters(g);
                    drawSeats(g);
                    break;
                }
            }
        }
        // Overlays stack in this order. Once one of them reports true from paint, the layers after
        // it are skipped.
        if (barFlag) {
            paintTileBar(g);
        }
        if (flag3) {
            if (flag && audio.paint(g)) {
                flag = false;
            }
        }
        if (flag2) {
            if (flag && dialog.paint(g)) {
                flag = false;
            }
        }
        if (active && flag) {
            drawActiveMenu(g);
        }
        if (hasWon && flag && (state == 6 || state == 17)) {
            drawMenu(g);
        }
        g.setColor(0xff0000);
    }

    private boolean resolveTurn() {
        // The loop continues from the current pairIndex rather than from 0. When it returns false,
        // pairIndex still points at the pending entry, so the next call checks that same entry
        // again. An entry with fanLevel < 0 and no fanTotal is settled to 0 and skipped.
        for (; this.pairIndex < 2; ++this.pairIndex) {
            if (this.players[this.counts[this.pairIndex]].fanLevel < 0) {
                if (this.players[this.counts[this.pairIndex]].fanTotal != 0) {
                    this.setAvailableActions(this.players[this.counts[this.pairIndex]].fanTotal);
                    return false;
                }
                this.players[this.counts[this.pairIndex]].fanLevel = 0;
            }
        }
        // Only the second seat in counts decides the outcome. A positive fan level makes it the
        // active seat in state 20; otherwise the turn passes and play goes to state 16.
        this.pairIndex = 1;
        if (this.players[this.counts[this.pairIndex]].fanLevel > 0) {
            this.activeIndex = this.counts[this.pairIndex];
            this.setState(20);
        } else {
            this.currentPlayer = flipIndex(this.currentPlayer);
            this.setState(16);
        }
        return true;
    }

    private void initPlayers() {
        // counts holds the seat order starting from the current player. fanLevel -1 marks a seat
        // as undecided for resolveTurn. costs[gapX - 1] requires gapX >= 1.
        this.counts[0] = this.currentPlayer;
        for (int i = 1; i < 2; ++i) {

            this.counts[i] = flipIndex(this.counts[i - 1]);
            this.players[this.counts[i]].fanLevel = -1;
            this.players[this.counts[i]].evaluateWinTile(this.costs[this.gapX - 1]);
            if (i >= 2) {
                final MahjongPlayer[] players = this.players;
                final int n = this.counts[i];
                players[n].fanTotal &= 0xFFFFFFFE;
            }
        }
        // resolveTurn starts from index 1, the only seat after the current one.
        this.pairIndex = 1;
        for (int j = 1; j < 2; ++j) {
            if (this.players[this.counts[j]].isHuman) {
                this.players[this.counts[j]].computeFanLevel();
            }
        }
    }

    public final void onOkSelect(final TextPanel textPanel) {
        this.mode = textPanel.type;
        this.frameCount = textPanel.currentRange;
        this.elapsed = textPanel.rangeCount;
        switch (this.mode) {
            case 5: {
                if (this.frameCount == 0) {
                    // turnsElapsed is capped at turnLimit before it feeds baseScore.
                    if (this.players[0].turnsElapsed > this.players[0].turnLimit) {
                        this.players[0].turnsElapsed = this.players[0].turnLimit;
                    }
                    this.baseScore = this.baseValue + this.players[0].turnsElapsed;
                    this.setState(6);
                    break;
                }
                this.dirty = true;
                break;
            }
            case 10: {
                switch (this.frameCount) {
                    case 0: {
                        this.subState = 1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                switch (this.frameCount) {
                    case 1:
                    case 28672: {
                        this.setPhase(1);
                        return;
                    }
                }
                break;
            }
            case 6: {
                // Entry 0 keeps the originally chosen option; any other entry takes option 5.
                this.chooseOption((this.frameCount == 0) ? this.chosenIndex : 5);
                break;
            }
            case 8: {
                if (this.frameCount != 0) {
                    this.dirty = true;
                    break;
                }
                // A successful quick save exits right away. Otherwise the state is saved and play
                // moves to state 41.
                if (this.saveQuickSave()) {
                    this.requestExit();
                    return;
                }
                this.saveState();
                this.setState(41);
                this.dirty = true;
                break;
            }
            case 11: {
                switch (this.frameCount) {
                    case 1: {
                        this.setState(1);
                        return;
                    }
                    case 0: {
                        this.loaded = true;
                        this.setState(7);
                        return;
                    }
                }
                break;
            }
            case 9: {
                switch (this.frameCount) {
                    case 0: {
                        this.mode2 = this.cursorTarget;
                        this.resumeOrStart();
                        return;
                    }
                    case 1: {
                        this.initPlayer(this.cursorTarget);
                        this.setState(5);
                        return;
                    }
                }
                break;
            }
            case 7: {
                switch (this.frameCount) {
                    case 1: {
                        return;
                    }
                    case 0: {
                        this.requestExit();
                        return;
                    }
                }
                break;
            }
            case 1: {
                // The last three entries are matched by their distance from the end of the list,
                // so their actions hold however many entries precede them.
                if (this.frameCount == this.elapsed - 1) {
                    this.initPlayer(0);
                    this.setState(5);
                } else if (this.frameCount == this.elapsed - 2) {
                    this.initPlayer(0);
                    this.setState(3);
                } else if (this.frameCount == this.elapsed - 3) {
                    this.resumeOrStart();
                }
                return;
            }
            case 3: {
                if (this.frameCount != 0) {
                    return;
                }
                final int n = this.bounceIndex - 1;
                this.chosenIndex = n;
                int n2 = n;
                // In mode2 1 the choice becomes option 5 with a chance of readTileAt(10) percent.
                // In that case a confirmation dialog of type 6 is shown instead, and its answer
                // comes back through case 6.
                if (this.mode2 == 1 && this.randomBelow(100) < readTileAt(10)) {
                    n2 = 5;
                }
                if (n2 == this.chosenIndex) {
                    this.chooseOption(n2);
                    break;
                }
                final TextPanel dialog = setupTextBox(this.dialog, 6, 0, null, 30, 93, 180, 134);
                this.dialog = dialog;
                dialog.setLayoutFlags(0, 6 + 6);
                setMessage(0, this.lookupString(17 + this.chosenIndex));
                this.dialog.append2(this.lookupString(130));
                final String s = this.lookupString(17 + this.chosenIndex);
                this.dialog.appendLabeled(s, s);
                final String s2 = this.lookupString(22);
                this.dialog.appendLabeled(s2, s2);
                this.dialog.setLayoutFlags(1, 0);
                this.dialog.setFocused(true);
            }
        }
    }

    /**
     * n is a seat index (0 or 1) and 1 - n is the opponent. Actions 1 and 2 cancel each other.
     * Action 2 by n sets bit 0x2 on the opponent and bonusCounts[2] on n. Action 1 by the opponent
     * then clears both instead of setting its own 0x8 bit, and the same holds the other way round.
     * Action 5 also cancels a pending 0x2, but still sets its own 0x4.
     */
    private void applyAction(final int n, final int n2) {
        if (n == 0) {
            // Only seat 0 uses up its per-action count, and an entry holding 127 is never
            // decremented.
            if (this.flagBytes[n2] != 127) {
                final byte[] flagBytes = this.flagBytes;
                --flagBytes[n2];
            }
        }
        int state = (n == 0) ? 17 : 18;
        switch (n2) {
            case 3: {
                state = ((n == 0) ? 33 : 35);
                this.extraFlag = 1;
                break;
            }
            case 4: {
                state = ((n == 0) ? 34 : 36);
                break;
            }
            case 5: {
                if ((this.players[n].stateFlags & 0x2) != 0x0) {
                    final MahjongPlayer[] players = this.players;
                    final int n3 = n;
                    // stateFlags is a long, so the int mask sign-extends to ...FFFD and clears
                    // only the 0x2 bit, keeping the upper bits.
                    players[n3].stateFlags &= 0xFFFFFFFD;
                    final MahjongPlayer[] players2 = this.players;
                    final int n4 = 1 - n;
                    players2[n4].bonusCounts[2] = 0;
                }
                final MahjongPlayer[] players3 = this.players;
                final int n5 = n;
                players3[n5].stateFlags |= 4L;
                this.players[n].bonusCounts[5] = 1;
                break;
            }
            case 0: {
                final MahjongPlayer[] players4 = this.players;
                final int n6 = 1 - n;
                players4[n6].stateFlags |= 1L;
                this.players[n].bonusCounts[0] = 1;
                break;
            }
            case 1: {
                if ((this.players[n].stateFlags & 0x2) != 0x0) {
                    final MahjongPlayer[] players5 = this.players;
                    final int n7 = n;
                    players5[n7].stateFlags &= 0xFFFFFFFD;
                    final MahjongPlayer[] players6 = this.players;
                    final int n8 = 1 - n;
                    players6[n8].bonusCounts[2] = 0;
                } else {
                    final MahjongPlayer[] players7 = this.players;
                    final int n9 = n;
                    players7[n9].stateFlags |= 8L;
                    this.players[n].bonusCounts[1] = 1;
                }
                break;
            }
            case 2: {
                if ((this.players[1 - n].stateFlags & 0x8) != 0x0) {
                    final MahjongPlayer[] players8 = this.players;
                    final int n10 = 1 - n;
                    players8[n10].stateFlags &= 0xFFFFFFF7;
                    final MahjongPlayer[] players9 = this.players;
                    final int n11 = 1 - n;
                    players9[n11].bonusCounts[1] = 0;
                } else {
                    final MahjongPlayer[] players10 = this.players;
                    final int n12 = 1 - n;
                    players10[n12].stateFlags |= 2L;
                    this.players[n].bonusCounts[2] = 1;
                }
                break;
            }
        }
        final MahjongPlayer[] players11 = this.players;
        final int n13 = n;
        // Counted on every call, whatever the action.
        ++players11[n13].threshold;
        this.setState(state);
    }

    private boolean isComplete() {
        // Reaching 8 counts as complete.
        return this.bestStreak >= 8;
    }

    public final void onKeyEvent(final int n, final int n2) {
        playIfEnabled(n, n2, 1);
    }

    // plays the sound only when its bit is set in the enabled-sounds mask
    private void playIfEnabled(final int n, final int n2, final int n3) {
        int enabled = 0;
        // An index outside fadeSteps throws, and that counts as disabled. Sounds are also muted
        // while input is locked.
        try {
            if ((this.flags2 & MusicPlayer.fadeSteps[n]) != 0x0) {
                enabled = 1;
            }
        } catch (Exception ex) {
        }
        if (enabled != 0 && !this.inputLocked) {
            session.play(n, n2, n3);
        }
    }

    // lays out the grid of buttons centred in the screen area
    private void layoutButtonGrid() {
        setState(97);
        setPhase(0);
        // The sheet holds two button frames side by side. Each cell adds padding and border on
        // both sides: 2 * (3 + 3) = 12 px in width and 2 * (8 + 3) = 22 px in height.
        buttonWidth = buttonSheet.getWidth() / 2;
        buttonHeight = buttonSheet.getHeight();
        cellWidth = buttonWidth + (buttonPadX + buttonBorder) * 2;
        cellHeight = buttonHeight + (buttonPadY + buttonBorder) * 2;
        gridWidth = gridColumns * cellWidth + (gridColumns - 1) * columnGap;
        gridHeight = gridRows * cellHeight + (gridRows - 1) * rowGap;
        // The grid is centred in a 220 by 282 area. For example, a 50 px button gives cells 62 px
        // wide, a grid 3 * 62 + 2 * 6 = 198 px wide and left = 11.
        int left = (220 - gridWidth) / 2;
        int top = (282 - gridHeight) / 2;
        // Positions are filled row-major. gridRows * gridColumns must equal buttonPositions.length
        // / 2, which is 6; otherwise extra entries spill onto further rows.
        for (int i = 0; i < buttonPositions.length; i += 2) {
            int index = i / 2;
            int column = index % gridColumns;
            int row = index / gridColumns;
            buttonPositions[i] = left + column * (cellWidth + columnGap);
            buttonPositions[i + 1] = top + row * (cellHeight + rowGap);
        }
        // This is set only after every position is filled.
        gridReady = true;
        selectedButton = 0;
        loadAlbum(buttonFlags);
    }
}
