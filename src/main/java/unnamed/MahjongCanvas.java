package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
    public static final int[] palette = {30651, 10361, 4883398, 48085, 61183, 16744448, 12969201, 5016319, 15790320, 8421504, 5279920, 0, 2105376, 16777215, 16776960, 14085283, 15592421, 16777215, 0, 12566463, 15724288, 16776960, 6716448, 0, 16777215, 0, 15400760, 13496821, 16777215, 6716448, 10671594, 16777215, 14676901, 16777215, 13230465, 4210752, 12632256, 30651, 19575, 14737632, 16776960, 6716448, 13229454, 9357789};
    public static final int[] palette2 = {6519073,15786016, 15728640, 16777215};
    public MusicPlayer session = null;
    public byte[] data;
    public short dataOffset, dataLength, headerLength;
    public short[] entryIndex;
    public short[] entryOffsets;
    public String[] itemNames;
    public static final String[] slotNames = { "save", "extra", "extra2" };
    public TextPanel dialog;
    public int mode;
    public int frameCount;
    public int elapsed;
    public short stringCount;
    public short cursorX, cursorY, delay;
    public boolean active;
    public TextPanel menu;
    public TextBubble audio;
    public static final short[] panelBounds = {195, 268, 195, 30};
    private int pauseTimer;
    private boolean paused;
    public byte[] seatData = new byte[8];
    public byte[] meldTiles = new byte[8];
    public byte turnIndex = 0;
    public String[] labels;
    public int turnCount;
    public int discardCount;
    public int flashCount;
    public int stepDelay = 0;
    public int actionIndex = -1;
    public boolean hasWon = false;
    public static final int[] buttonPositions = { 78, 8, 86, 5, 74, 4 };
    /**
     * Face 0, style 0 and size 16 are the system face, plain style and large size.
     */
    public static Font font = Font.getFont(0, 0, 16);
    public static int fontHeight = font.getHeight();
    /**
     * This is the same font as above, so smallFontHeight equals fontHeight.
     */
    public static Font largeFont = Font.getFont(0, 0, 16);
    public static int smallFontHeight = largeFont.getHeight();
    public int frameCount2 = 0;
    public int[] scores;
    public int[] counts;
    public int activeIndex;
    public int colCount;
    public boolean dirty;
    public boolean dirty2 = false;
    public int animTick = 0;
    public int cursor3 = 0;
    public int pendingAction;
    public int barMode = 0;
    public boolean[] actionEnabled;
    public int barIndex = 0;
    private boolean dropDone = false;
    public int dropY;
    public int dropSpeed;
    public boolean exiting = false;
    public boolean clearScreen = false;
    private boolean exitRequested = false;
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
    private MahjongPlayer currentSeat = null;
    private int menuChoice;
    private byte[][] hands;
    private byte[][] faceData;
    private byte[][] backData;
    private int[] uValues;
    public Image cursorImage = null, menuImage = null, backgroundImage = null, bgImage = null, leftDoorImage = null, pointerImage = null, discardImage = null, logo = null, digitImage = null, boardImage = null, albumImage = null, buttonSheet = null, banner = null, arrowBarImage = null, cellsImage = null, cancelImage = null, logoImage = null, digitHighlight = null, arrowImage = null, endImage = null;
    private int logoIndex = 1;
    public static final short[] LOGO_DELAYS = {20, 40, 40};
    public Image backgroundImage2 = null;
    public Image[] tileImages = null;
    public Image bgImage2 = null;
    public static final short[] bounds2 = {140, 16, 156, 20};
    public static final short[] dialogBounds = {189, 196, 189, 62};
    public static final byte[] dialogLayout = {0, 0, 4, 4, 3, 3, 4, 4, 4, 4, 0, 0, 4, 0, 4, 4, 0, 3, 0, 4, 4, 3, 3, 0, 0, 8, 36, 4, 0, 3, 0, 12, 36, 4, 0, 0, 36, 0, 4, 16, 3, 0, 40, 0, 4, 16, 0, 0};
    public static final short[] pageOffsets = {0, 40, 80, 120, 160, 234, 310};
    public static final byte[] tileKinds = { 3, 2, 6, -1, -1, 4, -1, 3, 0, -1, 5, -1, -1, 0, 1, -1, 1, -1, -1, 5, 6, 2, 4, 2, 1, 5, 4, 0 };
    public static final short[] doorBounds = {0, 38, 76};
    public static final short[] LEVEL_OFFSETS = {0, 38, 76, 163, 209, 257, 334, 424, 462};
    public static final short[] SPRITE_X = {201, 125, 201, 125, 25, 28, 186, 220, 192, 6, 0, 172, 91, 192, 105, 126};
    public static final short[] SPRITE_Y = {226, 156, 226, 156, 72, 82, 214, 276, 221, 61, 45, 239, 136, 242, 130, 180};
    private int animOffset;
    private int animStep;
    private String message = null;
    private int[] handIndices;
    private int[] lineLengths;
    private int lineTotal;
    private int columnX = 240;
    public Random random;
    public MyMIDlet midlet;
    private int ticksLeft = 0;
    public static final byte[] tileValues = {1, 2, 4, 8, 16, 63};
    public static final byte[] tileGroups = {1, 1, 2, 1, 1, 1};
    public static final byte[] tileSuits = {1, 2, 2, 1, 1, 3};
    public short actionIndex2 = 0, bonusPoints = 0, flags2 = 0, doraCount = 0, chosenCount = 0;
    public short difficulty;
    public int baseScore;
    public byte flagByte;
    public byte[] flagBytes;
    public String statusText;
    public short bestScore;
    public short bounceIndex;
    public short bestStreak;
    public int mode2;
    public int cursorTarget;
    public int baseValue;
    public short roundCount;
    public int chosenIndex;
    private short nextPos = 0;
    private short previousPos = 0;
    private int otherSlot = 0;
	private String message2;
    public short delayFrames;
    public String hintText;
    public String[] names;
    public short[] buffer;
    public byte[] hanValues;
	public int[] counters;
    public byte currentIndex;
    public byte keyRight;
    public byte doraIndex;
    public byte keyCounter;
    public int bonus;
    public int attacker;
    public int claimTimer;
    public int currentPlayer;
    public int meldCount;
    public int eventCount;
    public int handCount;
    public int gapX;
    public int dealtCount;
    public int cursor;
    private short[] cardCounts;
    private short[] handTiles;
    private short[] spareTiles;
    private short[][] tileSets;
    private short[] sortedTiles;
    private short[] tempTiles;
    public volatile Thread gameThread = null;
    public MahjongPlayer[] players = null;
    public boolean hidden = false;
    public boolean pendingDraw = false;
    public int fadeStep = 0;
    public int extraFlag = 0;
    public int subState = 0;
    public int lastAim = -1;
    public int state = 100;
    public int menuId;
    public int lastMessage;
    public int maxX;
    public short animTick2 = 0;
    public boolean debugMode;
    public int flipCount = 0;
    private boolean autoPlay = true;
    public static final short[] INTRO_DELAYS = {1, 1, 1};
    public static final short[] SHOW_DELAYS = {1, 1, 1};
    public static final short[] ATTACK_DELAYS = {1, 1, 1, 1, 1};
    public static final short[] SWAP_DELAYS = {1, 8, 8, 1};
    public static final short[] SHAKE_DELAYS = {1, 8, 20, 200, 1};
    public static final short[] RESULT_DELAYS = {1, 20, 200, 200, 1};
    public boolean ready = false;
    public int pairIndex;
    private boolean pendingClaim = false;
    private boolean inputLocked = false;
    private boolean confirmed = false;
    private boolean cancelled = false;
    private int cardWidth;
    private int cardHeight;
    private int cardPadX = 3;
    private int cardPadY = 8;
    private int columnGap = 6;
    private int gapY = 13;
    private int borderX = 3;
    private int[] buttonPos = new int[12];
    private int gridCols = 2;
    private int colsCount = 3;
    public int areaWidth;
    public int areaHeight;
    public int gridW, gridH;
    public boolean hintShown = false;
    public boolean[] buttonFlags = new boolean[6];
    private int flashTicks=0;
    public static final int[] menuY = { 80, 135, 190, 245 };
    public final int[] colorPalette = {2260790, 4101698, 5745229, 7783771, 8572768};
    public int deltaX = 0, deltaY = 0;
    public boolean loadingForward = true;public boolean portraitLoaded=false;
    public static final int[] mainMenu = {0, 5, 3, 4, 6, 7};
    public static final int[] optionsMenu = {8, 9, 5, 3, 10};
    public static final int[] pauseMenu = {11, 5, 3, 12};
    public int[] slotValues = new int[8];
    public int selection;
    public static final byte[] headerBytes = {80, 66};
    public int levelRows = 3;
    public int levelCols = 4;
    public int pairCount = 6;
    public int offsetX = 0;
    public int offsetY = 0;
    public int boardCols = 8;
    private int boardIndex;
    public int boardRows = 7;
    /**
     * Computed once from the initial boardCols and boardRows. Changing those later does not update
     * these values.
     */
    private int innerCols = boardCols - 2;
    private int innerRows = boardRows - 2;
    private String pendingText = null;
    private int textX;
    private int textY;
    public int textWidth;
    private int scrollX;
    private int scrollY;
    public int scrollMax;
    private boolean scrolling = false;
    private int scrollPos = 0;
    private int scrollStep = 0;
    private int markX;
    private int markY;
    private int markTime;
    public int resultCode = 0;
    private int[] resultValues = null;
    public String title;
    public String subtitle;
    private boolean firstRun = true;
    public boolean finished = false;
    public boolean restarting = false;

    private void updateAnimations() {
        // Only the first two entries of players are updated, so the array needs at least two.
        for (int index = 0;
             index < 2;
             index++) {
            players[index].adjustRanges();
        }
    }

/**
 * Border pieces are 6 bytes each: source x, source y, clip width, clip height, anchor x offset and
 * anchor y offset. Pieces 0 to 3 are corners, 4 and 5 the top and bottom edges, 6 and 7 the left
 * and right edges, so the table needs 48 bytes. Edges are drawn first and corners last, so corners
 * overlay the edge tiles. The clip is left set to the last corner, so callers must reset it before
 * drawing further.
 */
private static void drawBorderedImage(Graphics graphics, Image image, int x, int y, int width, int height, byte[] border) {
    int cornerX = 0;
    int cornerY = 0;
    // Byte 26 doubles as the clip width field of piece 4. It is the repeat step for the top and
    // bottom edges.
    byte step = border[26];
    int edge = 4;
    while (edge <= 5) {
        switch (edge) {
        case 4:
            cornerY = y;
            break;

        case 5:
            // Bottom and right pieces are anchored on the last pixel row or column, then shifted
            // back by the piece's anchor offset.
            cornerY = y + height - 1;
            break;
        }

        cornerY -= border[6 * edge + 5];
        int pos = 0;
        while (pos < width) {
            // The last segment is clipped to the remainder: width 10 with step 4 draws segments of
            // 4, 4 and 2.
            graphics.setClip(x + pos, cornerY, pos + step >= width ? width - pos : step, border[6 * edge + 3]);
            // Anchor 20 is TOP|LEFT. Subtracting the source x and y lets the clip window show just
            // that piece of the sheet.
            graphics.drawImage(image, x + pos - border[6 * edge + 0], cornerY - border[6 * edge + 1], 20);
            pos += step;
        }

        edge++;
    }

    // Byte 27 is the clip height field of piece 4. It is the repeat step for the left and right
    // edges.
    step = border[27];
    edge = 6;
    while (edge <= 7) {
        switch (edge) {
        case 6:
            cornerX = x;
            break;

        case 7:
            cornerX = x + width - 1;
            break;
        }

        cornerX -= border[6 * edge + 4];
        int pos = 0;
        while (pos < height) {
            int segment = pos + step >= height ? height - pos : step;
            graphics.setClip(cornerX, y + pos, border[6 * edge + 2], segment);
            graphics.drawImage(image, cornerX - border[6 * edge + 0], y + pos - border[6 * edge + 1], 20);
            pos += step;
        }

        edge++;
    }

    edge = 0;
    while (edge <= 3) {
        switch (edge) {
        case 0:
            cornerX = x;
            cornerY = y;
            break;

        case 1:
            cornerX = x + width - 1;
            cornerY = y + height - 1;
            break;

        case 2:
            cornerX = x + width - 1;
            cornerY = y;
            break;

        case 3:
            cornerX = x;
            cornerY = y + height - 1;
            break;
        }

        cornerX -= border[6 * edge + 4];
        cornerY -= border[6 * edge + 5];
        graphics.setClip(cornerX, cornerY, border[6 * edge + 2], border[6 * edge + 3]);
        graphics.drawImage(image, cornerX - border[6 * edge + 0], cornerY - border[6 * edge + 1], 20);
        edge++;
    }
}

    public final void showMessage(int kind, int arg1, int cmd, String text, int align, int delayShort, Image image, int width0, int width1, int width2, int width3) {
        audio.init(this, text, kind, arg1, delayShort, align);
        if (image != null) {
            audio.setImage(image, width0, width1, width2, width3);
        }

        // The bubble shows only after init and the optional image are set.
        audio.isActive = true;
    }

    private void showNotice(int width, String message, int cmd) {
        showMessage(120, 160, width, message, cmd, 3, null, 0, 0, 0, 0);
    }

    private void showImageNotice(int width, Image image, int imageX, int imageY, int imageW, int imageH, int align) {
        showMessage(120, 160, width, "", align, 3, image, imageX, imageY, imageW, imageH);
    }

    /**
     * A missing bubble is a no-op. Setting dirty makes the next paint redraw the area the bubble
     * covered.
     */
    private void hideTextBox() {
        if (audio != null) {
            audio.isActive = false;
            audio.clear();
            dirty = true;
        }
    }

    private void beginRound(int index) {
        menu.init(this, 0, 1, null, dialogLayout, 5, 221, 230, 140, 1, 1, 1, 1);
        menu.setFlags(0, 4);
        menu.setSize(4, 46, 10, 10);
        menu.setTheme(2);
        menu.setSize(4, 46, 10, 75);
        locateEntry(index);
        // Set to -1 because showNextLine pre-increments, so the first call shows line 0.
        cursorX = -1;
        showNextLine();
        active = true;
    }
    public final void showNextLine() {
        String string;
        menu.setFlags(0, 4);
        cursorX++;
        if (cursorX >= stringCount) {
            endDialog();
            return;
        }
        // Line ids are shorts stored after the entry's count, read as cursorY plus 2 bytes per
        // line.
        short lineId = readShortAt(data, cursorY + cursorX * 2);
        // The first value of the line entry is kept in delay, which drawScene maps to a cell
        // through tileKindValue.
        delay = readFirstValue(lineId);
        string = readFormattedString(lineId);
        menu.reset();
        menu.append2(string);
    }
    private void endDialog() {
        active = false;
        menu.reset();
        menu.setFocused(false);
        menu.release();
    }

    /**
     * Options are saved at the moment the exit is requested.
     */
    private void requestExit() {
        exitRequested = true;
        saveOptions();
    }

    /**
     * Maps 35 to 0, 1 to 1 and 17..22 to 2..7, so 19 gives 4. Any other id falls back to 0.
     */
    private static int tileKindValue(int id) {
        switch(id) {
			case 35:  return 0;
			case 1:   return 1;
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:  return 2 + (id - 17);
			default:  return 0;
        }
    }   

    private void drawScene(Graphics graphics) {
        int id = tileKindValue(delay);
        menu.paint(graphics);
        graphics.setClip(235, 221, 65, 140);
        drawCell(graphics, id, 0, 170 + ((65 - cellWidth()) / 2) - 5, 225 + (89 - cellHeight()) / 2, palette[15],palette[42], palette[16]);
        menu.setFlags(4, 0);
    }

    private TextPanel setupTextBox(TextPanel textBox, int dx, int dy, Image image, int way, int right, int up, int down) {
        Image borderImage = this.digitHighlight;
        // Without the highlight image the box gets no border layout. With it, dialogLayout is used
        // and the last margin drops from 4 to 2.
        if (borderImage == null){
            textBox.init(this, dx, dy, null, null, way, right, up, down, 4, 4, 4, 4);
        } else {
            textBox.init(this, dx, dy, borderImage, dialogLayout, way, right, up, down, 4, 4, 4, 2);
            
        }

        textBox.setTheme(1);
        return textBox;
    }

    private static TextPanel resetTextBox(TextPanel textBox) {
        textBox.setFocused(false);
        textBox.release();
        return textBox;
    }
    /**
     * For 0 and 1 this returns the other index: (i + 1) % 2.
     */
    private static int toggleIndex(int index) {
        return (index + 2 - 1) % 2;
    }

    private static int flipIndex(int index) {
        return (index + 2 - 1) % 2;
    }

    /**
     * Removes only the first matching tile and returns -1 when none matches.
     */
    private short takeTileByValue(int card) {
        short kind = -1;
        int index = 0;
        while (index < handCount) {
            if (handTiles[index] == card) {
                kind = removeTile(index);
                break;
            }
            index++;
        }
        return kind;
    }

    private boolean containsTile(int card) {
        boolean found = false;
        for (int index = 0 ; index < handCount ; index++) {
            if (handTiles[index] == card) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final short removeTile(int cardIndex) {
        short card = -1;
        int index;
        // a negative index picks a random tile
        if (handCount > 0 && 
            (index = (cardIndex < 0) ? (Math.abs(random.nextInt()) % handCount) : cardIndex)
            < handCount) {                
                card = handTiles[index];                  
                // Later tiles shift left to keep their order, and the freed last slot is zeroed.
                for (int i = index ; i < (handCount - 1); i++){
                    handTiles[i] = handTiles[i+1];
                }
                handTiles[handCount-1] = 0;  
                handCount--;  
        }
        return card;
    }

    public final void shuffleTiles(short[] cards, int first, int count) {
        // Makes count*3 random swaps inside [first, first+count). With count 0 the loop never
        // runs, so no modulo by zero occurs.
        for (int index = 0, limit = count * 3; index < limit; index++) {
            int firstIndex = Math.abs(random.nextInt()) % count + first;
            int secondIndex = Math.abs(random.nextInt()) % count + first;
            short temp = cards[firstIndex];
            cards[firstIndex] = cards[secondIndex];
            cards[secondIndex] = temp;
        }
    }

    /**
     * There is no bounds check; handTiles must have room for one more tile. The result is always
     * true.
     */
    public final boolean addTile(short card) {
        handTiles[handCount++] = card;
        return true;
    }

    /**
     * Tile values run 1 to 34 and slot 0 is never reset. The array needs at least 35 entries, and
     * every tile in the hand must lie in 1..34.
     */
    private void countTiles(int[] counts) {
        for (int rank = 1; rank <= 34; rank++) {
            counts[rank] = 0;
        }
        for (int index = 0; index < handCount; index++) {
            counts[handTiles[index]]++;
        }
    }

    /**
     * Refills handTiles in ascending rank order, with cardCounts[rank] copies of each. handCount
     * ends as the sum of cardCounts[1..34].
     */
    private void buildWall() {
        handCount = 0;
        for (int rank = 1; rank <= 34; rank++) {
            for (int copy = 0; copy < this.cardCounts[rank]; copy++) {
                handTiles[handCount++] = (short) rank;
            }
        }
    }

    public final short readTileAt(int index) {
        // Section 4 holds a run of shorts, two bytes per index.
        short section = entryIndex[4];
        int n = entryOffsets[section] + index * 2;
        return readShortAt(data, n);
    }

    /**
     * An entry in section 3 is a short line count followed by that many shorts. cursorY points
     * just past the count.
     */
    private void locateEntry(int index) {
        int n = entryIndex[3] + index;
        short offset = entryOffsets[n];
        stringCount = readShortAt(data, offset);
        cursorX = 0;
        cursorY = (short) (offset + 2);
    }

    private void setMessage(int index, String text) {
        itemNames[index] = text;
    }

    private short readFirstValue(int index) {
        int n = entryIndex[2] + index;
        short offset = entryOffsets[n];
        return readShortAt(data, offset);
    }

    /**
     * An entry in section 2 starts with a short value and is followed by its string, hence the
     * offset of 2.
     */
    private String readFormattedString(int index) {
        String text;
        int n = entryIndex[2] + index;
        n = entryOffsets[n] + 2;

        String raw;
        raw = readString(data, n);
        text = formatMessage(raw);
        return text;
    }

    // Replaces %n% with string n and %% with a single percent sign
    private String formatMessage(String text) {
        String result = "";
        int length = text.length();
        int index = 0;
        int start = 0;
        // Text with no '%' ends the loop with start at -1. The tail is then appended below, so
        // plain text comes back unchanged.
        while (index < length && start >= 0) {
            if ((start = text.indexOf('%', index)) >= 0) {
                result = new StringBuffer().append(result).append(text.substring(index, start)).toString();
                int end;
                // A lone '%' with no closing partner stops scanning, and everything from index
                // onward is copied literally after the loop.
                if ((end = text.indexOf('%', start + 1)) < 0) {
                    start = -1;
                    continue;
                }
                if (end == start + 1) {
                    result = new StringBuffer().append(result).append("%").toString();
                    index = end + 1;
                    continue;
                }
                // Example: "x%3%y" becomes "x" plus string 3 plus "y", and "a%%b" becomes "a%b".
                // The text between the signs must parse as an int, or Integer.parseInt throws
                // NumberFormatException.
                result = new StringBuffer().append(result).append(lookupString(Integer.parseInt(text.substring(start + 1, end)))).toString();
                index = end + 1;
            }
        }
        if (index < length) {
            result = new StringBuffer().append(result).append(text.substring(index, length)).toString();
        }
        return result;
    }

     public final String readTableString(int index) {
        int n = entryIndex[1] + index;
        short offset = this.entryOffsets[n];
        return readString(data, offset);
    }

    /**
     * Indexes below itemNames.length come from the runtime names set by setMessage. Higher ones
     * map into table section 1: with 4 names, index 6 reads table string 2. The result is
     * formatted again, so %n% inside a name or table string expands as well.
     */
    public final String lookupString(int index) {
        String text;
        if (index < itemNames.length) {
            text = itemNames[index];
        } else {
            text = readTableString(index - itemNames.length);
        }
        return formatMessage(text);
    }

    private int getSectionSize(int index) {
        // Sections lie back to back in entryIndex, so index + 1 must also be a valid entry.
        return entryIndex[index + 1] - entryIndex[index];
    }

    private void initPlayer(int playerMode) {
        animTick2 = 0;
        this.mode2 = playerMode;
        // Mode 0 starts bouncing at index 0 and any other mode at index 6.
        bounceIndex = (short) ((this.mode2 == 0) ? 0 : 6);
        hintText = "";
        delayFrames = 0;
        bestScore = 0;
        flagByte = 0;
        baseScore = readTileAt(33);
        roundCount = 0;
        bestStreak = 0;
        // flagBytes must hold at least 6 entries.
        for (int index = 0;
             index < 6;
             index++) {
            flagBytes[index] = 0;
        }
        // These slots are what %0% to %3% expand to through lookupString. Slots 1 and 2 take
        // strings 30 and 36, and slots 0 and 3 start blank.
        setMessage(1, lookupString(30));
        setMessage(2, lookupString(36));
        setMessage(0, "");
        setMessage(3, "");
    }

    private void startGameThread() {
        Thread thread = new Thread() {

            public final void run() {
                // Any Exception ends the thread quietly; Errors still propagate.
                try {
                    MahjongCanvas.refresh(MahjongCanvas.this);
                    return;
                } catch (Exception exception) {
                    return;
                }
            }
        };
        thread.start();
    }
}
