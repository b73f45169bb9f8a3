package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
    public static final int[] palette2 = {6519073, 15786016, 15728640, 16777215};
    public MusicPlayer session = null;
    // --- package data read from /1.pkg ---
    public byte[] data;
    public short dataOffset;
    public short dataLength;
    public short headerLength;
    public short[] entryIndex;
    public short[] entryOffsets;
    public String[] itemNames;
    public TextPanel dialog;
    public short delay;
    public TextPanel menu;
    public TextBubble audio;
    public static final short[] buttonPositions = {
        195, 268, 195, 30
    };
    private boolean paused;
    public String[] itemLabels;
    // --- drawing helpers / fonts / frames ---
    public static int largeFontHeight = MahjongCanvas.font.getHeight();
    public static int barGlyphHeight = MahjongCanvas.largeFont.getHeight();
    public int serviceCounter = 0;
    public int[] scores;
    public int[] counts;
    public int activeIndex;
    public int colCount;
    public boolean dirty;
    public boolean dirty2 = false;
    public int animTick = 0;
    public int cursor3 = 0;
    public int barMode = 0;
    public boolean[] actionEnabled;
    public int barIndex = 0;
    public int dropY;
    private MahjongPlayer currentSeat = null;
    private byte[][] hands;
    private byte[][] faceData;
    private byte[][] backData;
    private int[] uValues;
    public Image cursorImage = null;
    public Image menuImage = null;
    public Image bgImage = null;
    public Image leftDoorImage = null;
    public Image pointerImage = null;
    public Image discardImage = null;
    public Image logo = null;
    public Image digitImage = null;
    public Image albumImage = null;
    public Image buttonSheet = null;
    public Image arrowBarImage = null;
    public Image cellsImage = null;
    public Image cancelImage = null;
    public Image arrowImage = null;
    public Image endImage = null;
    public Image backgroundImage2 = null;
    public Image[] tileImages = null;
    public Image bgImage2 = null;
    public static final short[] dialogBounds = {
        189, 196, 189, 62
    };
    private int columnX = 240;
    public Random random;
    public int baseScore;
    public byte[] flagBytes;
    public short bestScore;
    public short bestStreak;
    public int mode2;
    public int baseValue;
    public short roundCount;
    public int chosenIndex;
    public String[] names;
    public short[] buffer;
    public byte[] hanValues;
    public int[] counters;
    public int bonus;
    public int attacker;
    public int claimTimer;
    public int currentPlayer;
    public int meldCount;
    public int eventCount;
    public int dealer;
    public int gapX;
    public int cursor;
    private short[] cardCounts;
    private short[] values;
    private short[] costs;
    private short[][] handTable;
    private short[] discardTiles;
    private short[] meldBuffer;
    public MahjongPlayer[] players = null;
    public int lastAim = -1;
    public boolean ready = false;

    private void loadResources() {
        this.session = new MusicPlayer();
        this.actionEnabled = new boolean[6];
        this.values = new short[136];
        this.costs = new short[136];
        this.handTable = new short[2][];

        for (int i = 0; i < 2; ++i) {
            this.handTable[i] = new short[31];
        }

        this.discardTiles = new short[2];
        this.meldBuffer = new short[136];
        this.cardCounts = new short[35];
        this.flagBytes = new byte[6];

        for (int i = 0; i < 6; ++i) {
            this.flagBytes[i] = 0;
        }

        this.cursor = 0;

        // cursor is the sum of every second entry of tileMapPairs, taken from index 1.
        for (int i = 1; i < tileMapPairs.length; i += 2) {
            this.cursor += tileMapPairs[i];
        }

        this.random = new Random();
        this.counts = new int[2];
        this.scores = new int[4];
        this.players = new MahjongPlayer[2];

        for (int i = 0; i < 2; ++i) {
            this.players[i] = new MahjongPlayer(this, i, i != 0);
        }

        try {
            // The package starts with three shorts: the total size, the count of index pairs and
            // the count of offsets.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/1.pkg"));
            this.dataOffset = dataInputStream.readShort();
            this.dataLength = dataInputStream.readShort();
            this.headerLength = dataInputStream.readShort();
            this.entryOffsets = new short[this.headerLength];
            this.entryIndex = new short[this.dataLength];
            short itemNamesLengthIndex = 0;

            int i;
            // Each pair is an entry index followed by a length. Only the first pair's length is
            // kept, as the byte size of the string block read below.
            for (i = 0; i < this.dataLength; ++i) {
                this.entryIndex[i] = dataInputStream.readShort();
                short fileLength = dataInputStream.readShort();
                if (i == 0) {
                    itemNamesLengthIndex = fileLength;
                }
            }

            // Section 0 holds the item names. Its size sets how many strings the string block must
            // supply.
            this.itemNames = new String[getSectionSize(0)];

            for (i = 0; i < this.headerLength; ++i) {
                this.entryOffsets[i] = dataInputStream.readShort();
            }

            byte[] strBytes = new byte[itemNamesLengthIndex];
            dataInputStream.readFully(strBytes);

            for (i = 0; i < getSectionSize(0); ++i) {
                // The offsets of section 0 start at entryIndex[0], so name i is read at
                // entryOffsets[entryIndex[0] + i] inside strBytes.
                this.itemNames[i] = readString(strBytes, this.entryOffsets[this.entryIndex[0] + i]);
            }

            // The rest of the file is raw data: the total minus the shorts and the string block
            // already read, minus 4 more. For example, 1000 - 2*(10 + 3*2) - 100 - 4 = 864 bytes.
            this.data = new byte[this.dataOffset - 2 * (this.headerLength + this.dataLength * 2) - itemNamesLengthIndex - 4];
            dataInputStream.readFully(this.data);
            dataInputStream.close();
        } catch (Exception exception) {

        }

        // Options load after the package is read. This happens even if the read failed.
        this.loadOptions();

        try {
            this.itemLabels = new String[8];
            this.names = new String[3];
            this.buffer = new short[18];
            this.hanValues = new byte[3];
            this.counters = new int[3];
            this.dialog = new TextPanel();
            this.menu = new TextPanel();
            this.audio = new TextBubble();
            this.logo = loadImage("/n");
            this.digitImage = loadImage("/eq");
            this.menuImage = loadImage("/m");
            this.bgImage = loadImage("/pl");
            this.leftDoorImage = loadImage("/s");
            this.pointerImage = loadImage("/pt");
            this.buttonSheet = loadImage("/cvr");
            this.albumImage = loadImage("/alb");
            this.tileImages = new Image[3];

            for (int i = 0; i < 3; ++i) {
                this.tileImages[i] = loadImage(new StringBuffer().append("/").append(i).toString());
            }

            this.discardImage = loadImage("/ti");
            this.cellsImage = loadImage("/e");
            this.backgroundImage2 = loadImage("/t");
            this.bgImage2 = loadImage("/cm");
            this.cancelImage = loadImage("/tp");
            this.cursorImage = loadImage("/c");
            this.arrowBarImage = loadImage("/mts");
            this.arrowImage = loadImage("/aw");
            this.endImage = loadImage("/nw");
        } catch (Exception exception) {

        }

        // ready is set whether or not every resource loaded.
        this.ready = true;
    }

    private static Image loadImage(String path) {
        Object image = null;

        Image result;
        try {
            // A missing or unreadable image yields null rather than an exception. Drawing code
            // that uses the image directly needs it to be present.
            result = Image.createImage(path);
        } catch (Exception exception) {
            result = null;
        }

        return result;
    }

    /**
     * bound must be positive. A bound of 1 always returns 0.
     */
    public final int randomBelow(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * The cell sheet is 3 columns wide and 8 rows high. Both sizes are 0 when the sheet is
     * missing.
     */
    public final int cellWidth() {
        if (this.cellsImage != null) {
            int i = this.cellsImage.getWidth() / 3;
            return i;
        } else {
            return 0;
        }
    }

    public final int cellHeight() {
        if (this.cellsImage != null) {
            int i = this.cellsImage.getHeight() / 8;
            return i;
        } else {
            return 0;
        }
    }

    /**
     * The cursor sheet holds 4 frames side by side. The clip shows one frame centred on (x, y),
     * and the sheet is shifted left by frame widths. Anchor 20 is TOP|LEFT.
     */
    private void drawCursor(Graphics graphics, int frame, int x, int y) {
        int tileW = this.cursorImage.getWidth() / 4;
        int i2 = x - tileW / 2;
        int i3 = y - this.cursorImage.getHeight() / 2;
        graphics.setClip(i2, i3, tileW, this.cursorImage.getHeight());
        graphics.drawImage(this.cursorImage, i2 - tileW * frame, i3, 20);
    }

    /**
     * Three border layers are drawn, from the outside in. Passing a colour above 0xFFFFFF skips
     * that layer. The cell image (row, column) is then clipped over the inner area.
     */
    public final void drawCell(Graphics graphics, int row, int column, int x, int y, int outer, int middle, int inner) {
        int cellW = this.cellsImage.getWidth() / 3;
        int cellH = this.cellsImage.getHeight() / 8;
        graphics.setClip(x - 3, y - 3, cellW + 6, cellH + 6);
        if (outer <= 16777215) {
            graphics.setColor(outer);
            graphics.fillRect(x - 2, y - 3, cellW + 4, cellH + 6);
            graphics.drawRect(x - 3, y - 2, cellW + 5, cellH + 3);
        }

        if (middle <= 16777215) {
            graphics.setColor(middle);
            graphics.fillRect(x - 1, y - 1, cellW + 2, cellH + 2);
        }

        if (inner <= 16777215) {
            graphics.setColor(inner);
            graphics.fillRect(x, y, cellW, cellH);
        }

        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(this.cellsImage, x - column * cellW, y - row * cellH, 20);
    }

    /**
     * buttonPositions holds an x,y pair per slot. The token sheet has 5 frames. An index outside
     * 0..4 repaints the background inside the slot's clip instead.
     */
    private void drawTokenSlot(Graphics graphics, int slot, int index) {
        int tileW = this.cancelImage.getWidth() / 5;
        int tileH = this.cancelImage.getHeight();
        graphics.setClip(buttonPositions[slot * 2], buttonPositions[slot * 2 + 1], tileW, tileH);
        if (index >= 0 && index < 5) {
            graphics.drawImage(this.cancelImage, buttonPositions[slot * 2] - index * tileW, buttonPositions[slot * 2 + 1], 20);
        } else {
            this.paintBackground(graphics, false);
        }
    }

    private void drawSeats(Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            this.players[i].paintAnimation(graphics);
            // The token frame 4 marks a seat that has a pending claim or is considering a win.
            if (this.players[i].claimTurn >= 0 || this.players[i].considerWin) {
                this.drawTokenSlot(graphics, i, 4);
            }
        }
    }

    /**
     * Four face-down tiles are drawn in a row starting at columnX. The second shows lastAim face
     * up once it is set (it is not -1).
     */
    private void drawCounters(Graphics graphics) {
        int x = this.columnX;
        int tileW = this.tileImages[1].getWidth() / 9;
        int tileH = this.tileImages[1].getHeight() / 4;
        graphics.setClip(x, 177 - tileH + deltasY[1], tileW * 4, tileH - deltasY[5]);

        for (int i = 0; i < 4; ++i) {
            int value;
            int col;
            this.drawCardBack(graphics, x, 177 - tileH, 1, 0, 2);
            if (this.lastAim != -1 && i == 1) {
                value = this.lastAim;
                col = 1;
            } else {
                value = 1;
                col = 2;
            }

            this.drawCardBack(graphics, x, 177 - tileH + deltasY[1], value, 0, col);
            x += tileW;
        }
    }

    private void drawSeatOverlay(Graphics graphics) {
        int i;
        if (!this.dirty) {
            for (i = 0; i < 2; ++i) {
                this.players[i].paintDiscards(graphics);
            }
        }

        // A failure while painting either hand ends this frame's drawing without an error.
        try {
            this.players[0].paintHand(graphics);
            this.players[1].paintHand(graphics);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Tile sheets are 9 columns by 4 rows. kind 3 draws nothing. kind 2 uses cell (8,3), and kind
     * 0 on a non-zero side uses cell (7,3). Otherwise the suit base 1, 10 or 19 picks rows 0 to 2,
     * and cards from 28 go to row 3. For example, card 14 with base 10 is row 1, column 4.
     */
    public final void drawCardBack(Graphics graphics, int x, int y, int card, int side, int kind) {
        int groupStart = MahjongPlayer.groupBase(card);
        int col = side;
        if (kind == 3) {
        } else {
            if (side == 0 && kind == 1) {
                col = 2;
            }

            int tileW = this.tileImages[col].getWidth() / 9;
            int tileH = this.tileImages[col].getHeight() / 4;
            int row = 0;
            int column = 0;
            if (kind == 2) {
                column = 8;
                row = 3;
            } else if (kind == 0 && side != 0) {
                column = 7;
                row = 3;
            } else {
                switch (groupStart) {
                    case 1:
                        row = 0;
                        break;
                    case 10:
                        row = 1;
                        break;
                    case 19:
                        row = 2;
                        break;
                }

                if (groupStart >= 28) {
                    column = card - 28;
                    row = 3;
                } else {
                    column = card - groupStart;
                }
            }

            int srcX = column * tileW;
            int srcY = row * tileH;
            int offsetX = 0;
            int offsetY = 0;
            switch (side) {
                case 0:
                case 2:
                    offsetX = srcX;
                    offsetY = srcY;
                    break;
                // Side 1 reads the cell mirrored from the bottom-right of the sheet, so its sheet
                // is expected to be stored rotated.
                case 1:
                    offsetX = this.tileImages[col].getWidth() - srcX - tileW;
                    offsetY = this.tileImages[col].getHeight() - srcY - tileH;
            }

            // animTick and cursor3 shift every tile by the current animation offset.
            graphics.setClip(x - this.animTick, y - this.cursor3, tileW, tileH);
            graphics.drawImage(this.tileImages[col], x - offsetX - this.animTick, y - offsetY - this.cursor3, 20);
        }
    }

    /**
     * Moves an index two places forward or back.
     */
    private static int shift(int index, boolean dir) {
        return dir ? index + 2 : index - 2;
    }

    private void setupTurn() {
        this.players[0].position = this.mode2 == 2 ? 7 : 1;
        // The human seat's allowance comes from the tile table at 35 + chosenIndex and is capped
        // at baseScore. baseValue keeps what remains of baseScore.
        this.players[0].turnsElapsed = this.readTileAt(35 + this.chosenIndex);
        if (this.players[0].turnsElapsed > this.baseScore) {
            this.players[0].turnsElapsed = this.baseScore;
        }

        this.players[0].turnLimit = this.players[0].turnsElapsed;
        this.players[1].turnsElapsed = this.readTileAt(0 + this.chosenIndex);
        this.players[1].turnLimit = this.players[1].turnsElapsed;
        this.players[1].position = shift(this.chosenIndex, true);
        this.baseValue = this.baseScore - this.players[0].turnsElapsed;
        this.roundCount = 0;
        this.bonus = 0;
    }

    private void clearFlags() {
        for (int i = 0; i < 6; ++i) {
            this.actionEnabled[i] = false;
        }
    }

    private void resetCounts() {
        // There are 34 tile kinds with 4 copies each, so dealer starts at 136, the full tile
        // count.
        for (int i = 1; i <= 34; ++i) {
            this.cardCounts[i] = 4;
        }

        this.dealer = 136;
    }

    private void endRound() {
        this.beginRound(80);
        this.setState(1);
    }

    private void switchSeat() {
        this.attacker = this.currentPlayer;
        this.setState(23);
        this.players[this.currentPlayer].showMessage(this.players[this.currentPlayer].justClaimed ? 3 : 4, 1000);
        this.players[1 - this.currentPlayer].setAnimation(2, 1000);
    }

    private void startBidding() {
        int voice = 0;
        switch (this.mode2) {
            case 0:
                // A bit per chosenIndex in bestScore records a visit. It is tested before it is
                // set, so the first visit picks a different voice offset than later ones.
                if ((this.bestScore & 1 << this.chosenIndex) != 0) {
                    voice = 14;
                } else {
                    voice = 20;
                }

                this.bestScore |= 1 << this.chosenIndex;
                break;
            case 1:
                voice = 68;
                break;
            case 2:
                voice = 50;
        }

        this.beginRound(voice + this.chosenIndex);
    }

    private void scoreRound() {
        int voice = 0;
        switch (this.mode2) {
            case 0:
                if ((this.bestScore & 1 << this.chosenIndex) != 0) {
                    voice = 32;
                } else {
                    voice = 38;
                }

                this.bestScore |= 1 << this.chosenIndex;
                break;
            case 1:
                voice = 74;
                break;
            case 2:
                voice = 50;
        }

        voice += this.chosenIndex;
        // With no score left, the round ends instead of showing the result state.
        if (this.baseScore <= 0) {
            this.endRound();
        } else {
            this.beginRound(voice);
            this.setState(6);
        }

    }

    private void advanceTurn() {
        // The streak is tracked only for mode 0, index 5. A win by seat 0 extends it and a win by
        // seat 1 resets it.
        if (this.mode2 == 0 && this.chosenIndex == 5) {
            if (this.attacker == 0) {
                ++this.roundCount;
                if (this.bestStreak < this.roundCount) {
                    this.bestStreak = this.roundCount;
                }
            } else if (this.attacker == 1) {
                this.roundCount = 0;
            }
        }

        if (this.players[0].turnsElapsed <= 0) {
            this.baseScore = this.baseValue;
            this.scoreRound();
        } else if (this.players[1].turnsElapsed <= 0) {
            this.baseScore = this.baseValue + this.players[0].turnsElapsed;
            this.setState(26);
        } else {
            // The bonus seat flips only when someone other than it won.
            if (this.attacker != this.bonus) {
                this.bonus = flipIndex(this.bonus);
            }

            this.setState(11);
        }
    }

    private void resetGame() {
        try {
            int flag = 0;
            this.setBarMode(0);
            this.updateAnimations();

            for (int i = 0; i < 2; ++i) {
                this.players[i].reset();
            }

            // dialogBounds holds an x,y clip origin per seat, two seats in a row.
            this.players[0].clipX = dialogBounds[0];
            this.players[0].clipY = dialogBounds[1];
            this.players[1].clipX = dialogBounds[2];
            this.players[1].clipY = dialogBounds[3];
            this.resetCounts();
            this.gapX = 0;

            for (int i = 0; i < 2; ++i) {
                this.discardTiles[i] = 0;
            }

            this.attacker = -1;
            this.claimTimer = 0;
            this.columnX = 240;
            this.lastAim = -1;
            this.eventCount = 0;
            this.meldCount = 0;
        } catch (Exception exception) {

        }

    }

    /**
     * Discards are laid in rows of 10 and only the last three rows of a type stay visible. A tile
     * in a hidden earlier row is not drawn.
     */
    private void drawStack(Graphics graphics, int stackIndex) {
        int decks = 0;
        int extra = 0;
        if (stackIndex < this.gapX && stackIndex >= 0) {
            short type = this.meldBuffer[stackIndex];
            int index = 0;
            int count = 0;

            for (int i = 0; i < this.gapX; ++i) {
                if (this.meldBuffer[i] == type) {
                    ++count;
                    if (i < stackIndex) {
                        ++index;
                    }
                }
            }

            // Row count is rounded up. For example, 25 tiles of one type make 3 rows, and 45 tiles
            // make 5 rows, of which 2 are hidden.
            count = ((count + 10 - 1) / 10);
            decks = count > 3 ? count - 3 : 0;
            extra = decks * 10;
            if (index >= extra) {
                int deckX;
                int deckY;
                deckX = pathTable[type * 4];
                deckY = pathTable[type * 4 + 1];
                deckX += (index - extra) % 10 * offsetsX[4] * pathTable[type * 4 + 2];
                deckY += (index - extra) / 10 * (offsetsY[5] + 1) * pathTable[type * 4 + 3];
                this.drawCardBack(graphics, deckX, deckY, this.costs[stackIndex], 2, 1);
                // On a side whose rows grow upward, the tiles in the rows below are redrawn so
                // they overlap correctly.
                if (pathTable[type * 4 + 3] < 0) {
                    while (index >= 10) {
                        deckY += offsetsY[5] + 1;
                        index -= 10;
                        this.drawCardBack(graphics, deckX, deckY, this.handTable[type][index], 2, 1);
                    }
                }

            }
        }
    }

    private void drawStacks(Graphics graphics) {
        try {
            for (int type = 0; type < 2; ++type) {
                // slot is the number of rows, rounded up, and at most three of them are drawn.
                int slot = (this.discardTiles[type] + 10 - 1) / 10;
                int skipped = slot > 3 ? slot - 3 : 0;
                int deckCount = slot - skipped;
                int deckX = 0;
                int deckY = 0;
                int deckOffset = 0;
                int deckTileOffset;
                // Rows that grow upward are drawn from the newest row down. For example, 25 tiles
                // start at offset 20, then 10, then 0, with the top row raised by two row heights.
                if (pathTable[type * 4 + 3] < 0) {
                    deckTileOffset = -10;
                    if (this.discardTiles[type] % 10 == 0) {
                        deckOffset = this.discardTiles[type] - 10;
                    } else {
                        deckOffset = this.discardTiles[type] - this.discardTiles[type] % 10;
                    }

                    deckX = pathTable[type * 4];
                    deckY = pathTable[type * 4 + 1] - (slot - skipped - 1) * (offsetsY[5] + 1);
                } else {
                    deckTileOffset = 10;
                    // Rows that grow downward skip the hidden oldest rows. For example, 45 tiles
                    // start at offset 20.
                    deckOffset = (short)(skipped * 10);
                    deckX = pathTable[type * 4] + 0;
                    deckY = pathTable[type * 4 + 1] + 0;
                }

                for (int i = 0; i < deckCount; ++i) {
                    int j = 0;

                    while (j < 10 && deckOffset + j < this.discardTiles[type]) {
                        this.drawCardBack(graphics, deckX + 0, deckY + 0, this.handTable[type][deckOffset + j], 2, 1);
                        deckX += offsetsX[4] * pathTable[type * 4 + 2];
                        ++j;
                    }

                    deckX = pathTable[type * 4] + 0;
                    deckY += offsetsY[5] + 1;
                    deckOffset += deckTileOffset;
                }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Returns 3 or a value from 5 to 14. A roll of 4 is turned into 3.
     */
    private int randomStrength() {
        int value = this.randomBelow(11) + 4;
        if (value == 4) {
            value = 3;
        }

        return value;
    }

    /**
     * counters are copied into the live tile counts before generating, so the generated hand draws
     * only from the tiles still available.
     */
    private void buildHand(int[] counters, int playerIndex) {
        int guard = 0;

        int i;
        for (i = 0; i <= 34; ++i) {
            this.cardCounts[i] = (short)counters[i];
        }

        this.currentSeat.setHandType(this.randomStrength());

        // After more than 3 failed attempts, the hand type is rolled again to avoid retrying a
        // shape that cannot be built.
        while (!this.currentSeat.generateHand()) {
            ++guard;
            if (guard > 3) {
                guard = 0;
                this.currentSeat.setHandType(this.randomStrength());
            }
        }

        this.buildWall();
        // randomBelow(1) is always 0, so exactly 3 random positions are swapped for tiles taken
        // from the wall.
        i = this.randomBelow(1) + 3;

        int k;
        for (int j = 0; j < i; ++j) {
            k = this.randomBelow(14);
            short result = this.removeTile(-1);
            this.beginRound(this.currentSeat.drawnHand[k]);
            this.currentSeat.drawnHand[k] = result;
        }

        // The hand is sorted before being stored, so equal hands compare equal byte by byte.
        MahjongPlayer.sortTiles(this.currentSeat.drawnHand, 0, 14);
        this.uValues[playerIndex] = this.currentSeat.handPattern;

        for (k = 0; k < 14; ++k) {
            this.hands[playerIndex][k] = (byte)this.currentSeat.drawnHand[k];
        }

        for (k = 0; k < 5; ++k) {
            this.faceData[playerIndex][k] = (byte)this.currentSeat.meldTiles[k];
            this.backData[playerIndex][k] = (byte)this.currentSeat.meldTypes[k];
        }

    }

    /**
     * The chosen stored hand is moved to the current player and its tiles are removed from the
     * counts. playerIndex must be below handCount, and handCount must not exceed the count used in
     * dealHands. All the temporary arrays are then released.
     */
    private void applyHand(int playerIndex, int handCount) {
        this.players[this.currentPlayer].handPattern = this.uValues[playerIndex];
        this.players[this.currentPlayer].fixedPattern = MahjongPlayer.isSpecialType(this.uValues[playerIndex]);

        int i;
        for (i = 0; i < 14; ++i) {
            this.players[this.currentPlayer].drawnHand[i] = (short)this.hands[playerIndex][i];
            this.cardCounts[this.hands[playerIndex][i]]--;
        }

        for (i = 0; i < 5; ++i) {
            this.players[this.currentPlayer].meldTiles[i] = (short)this.faceData[playerIndex][i];
            this.players[this.currentPlayer].meldTypes[i] = (short)this.backData[playerIndex][i];
        }

        this.buildWall();
        this.players[this.currentPlayer].shuffleCount = 0;
        this.players[this.currentPlayer].restoreHand();
        this.players[this.currentPlayer].syncHandSize();
        this.players[this.currentPlayer].updateWaits(14, true);
        this.currentSeat = null;

        for (i = 0; i < handCount; ++i) {
            this.hands[i] = null;
            this.faceData[i] = null;
            this.backData[i] = null;
        }

        this.hands = (byte[][])null;
        this.uValues = null;
        this.faceData = (byte[][])null;
        this.backData = (byte[][])null;
    }

    /**
     * Candidate hands are built from a count of the unseen tiles plus the current player's own 14.
     * The live counts are restored from that buffer afterwards.
     */
    private void dealHands(int playerCount) {
        this.hands = new byte[playerCount][];
        this.faceData = new byte[playerCount][];
        this.backData = new byte[playerCount][];

        int i;
        for (i = 0; i < playerCount; ++i) {
            this.hands[i] = new byte[14];
            this.faceData[i] = new byte[5];
            this.backData[i] = new byte[5];
        }

        this.uValues = new int[playerCount];
        this.currentSeat = new MahjongPlayer(this, this.bonus, this.players[this.bonus].isHuman);
        this.currentSeat.adjustRanges();
        int[] buffer = new int[35];
        this.countTiles(buffer);

        for (i = 0; i < 14; ++i) {
            ++buffer[this.players[this.currentPlayer].hand[i]];
        }

        int index = 0;

        while (index < playerCount) {
            boolean duplicate = false;
            this.buildHand(buffer, index);

            for (int other = 0; other < index - 1; ++other) {
                duplicate = true;

                for (int j = 0; j < 14; ++j) {
                    if (this.hands[index][j] != this.hands[other][j]) {
                        duplicate = false;
                        break;
                    }
                }

                if (duplicate) {
                    break;
                }
            }

            // A slot found equal to an earlier hand is built again instead of advancing.
            if (!duplicate) {
                ++index;
            }
        }

        for (i = 0; i <= 34; ++i) {
            this.cardCounts[i] = (short)buffer[i];
        }

    }

    private boolean finishDealing() {
        int[] order = new int[2];

        int i;
        for (i = 0; i < 2; ++i) {
            this.players[i].setHandType(-1);
            order[i] = i;
        }

        // With two seats, one comparison per pass sorts them by ascending handPattern. The lower
        // pattern generates its hand first.
        boolean changed;
        do {
            changed = false;

            for (i = 0; i < 1; ++i) {
                if (this.players[order[i]].handPattern > this.players[order[i + 1]].handPattern) {
                    int temp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = temp;
                    changed = true;
                }
            }
        } while(changed);

        for (i = 0; i < 2; ++i) {
            int guard = 0;
            int[] backup = new int[35];

            for (int j = 1; j <= 34; ++j) {
                backup[j] = this.cardCounts[j];
            }

            while (!this.players[order[i]].generateHand()) {
                ++guard;
                if (guard > 3) {
                    guard = 0;
                    this.players[order[i]].setHandType(-1);
                }
            }
        }

        this.buildWall();

        for (i = 0; i < 2; ++i) {
            this.players[i].restoreHand();
            // The current player holds 14 tiles and the other holds 13.
            this.players[i].updateWaits(i == this.currentPlayer ? 14 : 13, true);
        }

        for (i = 1; i < 34; ++i) {
            this.cardCounts[i] = 0;
        }

        this.currentPlayer = this.bonus;
        return true;
    }

    /**
     * Returns -1 when nothing has been discarded. Otherwise it removes the newest discard and
     * returns its tile.
     */
    private int popStack() {
        if (this.gapX == 0) {
            return -1;
        } else {
            short value = this.costs[this.gapX - 1];
            this.discardTiles[this.meldBuffer[this.gapX - 1]]--;
            --this.gapX;
            this.dirty = true;
            return value;
        }
    }

    /**
     * Discards beyond 60 in total are ignored. The order of discards is kept in costs and
     * meldBuffer, and the per-type rows are kept in handTable.
     */
    public final void pushStack(int tileIndex, int meldType) {
        if (this.gapX < 60) {
            this.costs[this.gapX] = (short)tileIndex;
            this.meldBuffer[this.gapX] = (short)meldType;
            this.handTable[meldType][this.discardTiles[meldType]] = (short)tileIndex;
            ++this.discardTiles[meldType];
            ++this.gapX;
            // Once a type reaches 30 or more tiles, each new full row scrolls the visible three
            // rows, so a redraw is flagged.
            if (this.discardTiles[meldType] % 10 == 0 && this.discardTiles[meldType] >= 30) {
                this.dirty = true;
            }

        }
    }

}
