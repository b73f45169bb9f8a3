/*
 * Runs a two-seat tile game on a 240x320 full-screen canvas. run() loops about every 50 ms,
 * repainting and then calling updateState, and the integer state decides what both paint and
 * updateState do; setState releases images held for some states and does the entry work of the new
 * one. Keys pass through keyPressed, where a hidden canvas, an open menu, a focused dialog, a
 * running script, the help screen or the tile action bar each take the key before the per-state
 * handling. The tile pool lives in wallTiles/wallCount and cardCounts and is shared with the two
 * MahjongPlayer seats, which the dealing, discard and claim states drive in turn. Text, numbers
 * and scripts come from the packed resource read by loadResources, and options, album flags, a
 * quick save and three save-slot stores are kept in record stores.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import mahjong.MyMIDlet;

/**
 * The canvas is its own Runnable: startThread runs run() on gameThread, while startGameThread runs
 * loadResources on a separate short-lived thread.
 */
public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
    /**
     * Colours are 0xRRGGBB ints picked by position; for example drawCell frames use palette[15],
     * palette[42] and palette[16] as their three rings.
     */
    public static final int[] palette = {30651, 10361, 4883398, 48085, 61183, 16744448, 12969201, 5016319, 15790320, 8421504, 5279920, 0, 2105376, 16777215, 16776960, 14085283, 15592421, 16777215, 0, 12566463, 15724288, 16776960, 6716448, 0, 16777215, 0, 15400760, 13496821, 16777215, 6716448, 10671594, 16777215, 14676901, 16777215, 13230465, 4210752, 12632256, 30651, 19575, 14737632, 16776960, 6716448, 13229454, 9357789};
    /**
     * Indexed by the digit after a backslash escape in drawn text; drawFormattedText and
     * drawColoredTextWithFont fall back to entry 0 for any digit past the last entry.
     */
    public static final int[] textPalette = {6519073,15786016, 15728640, 16777215};
    /**
     * Created first in loadResources, because loadOptions calls music.setVolume right after the
     * package is read.
     */
    public MusicPlayer music = null;
    /**
     * The package bytes that follow the header, the index tables and the string block; readShortAt
     * and readStringAt read into it at offsets taken from entryOffsets.
     */
    public byte[] data;
    /**
     * The first three shorts of the package: dataOffset sizes data, dataLength is the number of
     * sections (the length of entryIndex) and headerLength the number of entries (the length of
     * entryOffsets).
     */
    public short dataOffset, dataLength, headerLength;
    /**
     * The first entry number of each section, so section n holds entries entryIndex[n] up to
     * entryIndex[n + 1] - 1. Section 0 holds the preloaded names, 1 plain strings, 2 lines that
     * start with a short, 3 scripts and 4 the shorts read by readNumber.
     */
    public short[] entryIndex;
    /**
     * One byte offset per entry; section 0 offsets point into the string block read during
     * loading, and all other sections point into data.
     */
    public short[] entryOffsets;
    /**
     * Section 0 strings loaded at start-up. Indexes 0 to 3 are also rewritten by setMessage, and
     * since lookupString serves low indexes from here, %0% to %3% in a formatted string expand to
     * those runtime values.
     */
    public String[] itemNames;
    /**
     * Record store names chosen by gameMode in saveSlot and loadSlot; each store holds one record
     * per save slot, record id slot + 1.
     */
    public static final String[] slotNames = { "save", "extra", "extra2" };
    /**
     * The question panel; its type tells onOkSelect which question was answered, and setupTextBox
     * and resetTextBox prepare and release it.
     */
    public TextPanel dialog;
    /**
     * onOkSelect copies the answered panel's type, chosen option index and option count into these
     * three fields before dispatching on the type.
     */
    public int mode;
    public int frameCount;
    public int elapsed;
    /**
     * scriptLineCount comes from the script entry via locateEntry; scriptLine is the line on show,
     * scriptOffset the byte offset in data of the first line id, and speaker the leading value of
     * the current line.
     */
    public short scriptLineCount;
    public short scriptLine, scriptOffset, speaker;
    /**
     * While set, updateState and keyPressed give the script panel priority and paint draws it over
     * the scene.
     */
    public boolean scriptActive;
    public TextPanel scriptPanel;
    public TextBubble bubble;
    /**
     * One x,y pair per seat; drawTokenSlot reads pair slot * 2.
     */
    public static final short[] tokenSlotPositions = {195, 268, 195, 30};
    /**
     * Set just before entering state 37: 0 when seat input declares through bar button 3, 1 from
     * state 18. State 37 moves on to 17 for 0 and to 14 otherwise.
     */
    private int riichiSeat;
    /**
     * Result of discardAndDraw in state 14; true leads to claim resolution in state 15 and false
     * to state 38.
     */
    private boolean discardAccepted;
    /**
     * Per-item flags indexed by item: bit 0x1 makes layoutMenu list the item and bit 0x2 selects
     * palette[35] in drawMenu instead of palette[36] with codes stripped. openMenu sets both bits
     * for every item.
     */
    public byte[] menuItemFlags = new byte[8];
    /**
     * Maps each visible row to its item index, so menuRowItems[menuCursor] is the chosen item in
     * handleMenuSelect.
     */
    public byte[] menuRowItems = new byte[8];
    public byte menuRowCount = 0;
    public String[] itemLabels;
    public int menuTop;
    public int menuWidth;
    public int menuLeft;
    public int menuCursor = 0;
    public int currentMenu = -1;
    public boolean menuOpen = false;
    public static final int[] menuItemRanges = { 78, 8, 86, 5, 74, 4 };
    /**
     * font and largeFont are built with the same face, style and size, so fontHeight and
     * smallFontHeight come out equal.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int fontHeight = font.getHeight();
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int smallFontHeight = largeFont.getHeight();
    public int drawAttempts = 0;
    /**
     * Only scores[0] is used here, as the hand slot under the cursor; it runs from meldCount * 3
     * up to 13 and is set to 13 when a turn starts.
     */
    public int[] scores;
    /**
     * Seats in claim order starting at the discarding seat, filled by checkClaims and walked by
     * resolveTurn through pairIndex.
     */
    public int[] seatOrder;
    public int activeIndex;
    /**
     * Return value of decideAction in state 20: 0 and 3 take the last discard off the pile, 1
     * leads to chow selection in 22, 2 and 3 to the draw state 16, and 4 to the win state 23.
     */
    public int claimResult;
    /**
     * Set to force a full scene repaint. The play-state branch of paint replaces it with
     * dirtyNextFrame at the end of each frame, so one set lasts one frame unless dirtyNextFrame
     * was set as well.
     */
    public boolean dirty;
    public boolean dirtyNextFrame = false;
    public int tileShiftX = 0;
    public int tileShiftY = 0;
    /**
     * The skill picked by chooseSkill in state 39; state 32 announces it and applyAction uses it
     * when currentPlayer is 1.
     */
    public int pendingAction;
    /**
     * 0 hides the action bar, 1 shows turn actions from setActionsForTurn and 2 claim actions from
     * setAvailableActions. While it is non-zero, updateState returns early and keys go to
     * handleTileBarKey, so play waits on the bar.
     */
    public int barMode = 0;
    /**
     * Which of the six bar buttons can be chosen; paintTileBar draws enabled ones with frame 2 and
     * handleTileBarKey skips disabled ones.
     */
    public boolean[] actionEnabled;
    /**
     * The highlighted bar button, or -1 when none is enabled or the bar was cancelled.
     */
    public int barIndex = 0;
    /**
     * dropDone lets state 1 build the title menu; dropY and dropSpeed drive the bounce in
     * updateDrop.
     */
    private boolean dropDone = false;
    public int dropY;
    public int dropSpeed;
    public boolean exiting = false;
    /**
     * Set by showNotify so the next paint draws the scene once even while an overlay would
     * otherwise hide it.
     */
    public boolean clearScreen = false;
    /**
     * run() leaves its loop once this is set, then stops the music and ends the MIDlet;
     * requestExit sets it.
     */
    private boolean exitRequested = false;
    private boolean loaded = false;
    /**
     * Frame counter of the current state or phase; setState and setPhase reset it to 0, and
     * several states compare it with their delay tables.
     */
    private int animFrame = 0;
    private int menuTick = 0;
    private int resultTick = 0;
    /**
     * In state 24 a value of 1 makes the scoring list wait SHAKE_DELAYS[2] frames per line; any
     * other value lets it add a line every frame.
     */
    private int dealOffset;
    /**
     * fanIndex walks the 42 scoring entries of the winning seat; limitHand records that an entry
     * below fanThresholds[1] was found.
     */
    private int fanIndex;
    private boolean limitHand = false;
    /**
     * State 35 stores the hand slot to replace, the wall tile to put there and that slot's tile
     * style, which is restored after the highlight.
     */
    private short swapSlot;
    private short swapTile;
    private int savedTileStyle;
    /**
     * A temporary seat used by dealHands and buildHand to plan candidate hands; applyHand drops
     * it.
     */
    private MahjongPlayer scratchPlayer = null;
    private int menuChoice;
    /**
     * Candidate hands built by dealHands: 14 tiles each, five planned meld tiles and kinds, and
     * the pattern. applyHand copies one into the current seat and releases all of them.
     */
    private byte[][] hands;
    private byte[][] candidateMeldTiles;
    private byte[][] candidateMeldTypes;
    private int[] candidatePatterns;
    /**
     * Images stay null when their resource fails to load, because loadImage returns null instead
     * of throwing.
     */
    public Image cursorImage = null, menuImage = null, backgroundImage = null, bgImage = null, leftDoorImage = null, pointerImage = null, titleImage = null, digitHighlight = null, digitImage = null, boardImage = null, albumImage = null, buttonSheet = null, banner = null, menuLabelImage = null, cellsImage = null, cancelImage = null, logoImage = null, footerFrameImage = null, arrowImage = null, endImage = null;
    private int logoIndex = 1;
    /**
     * Frames each logo stays up in state 100, indexed by logoIndex - 1; logos 1 and 2 are shown
     * before state 0.
     */
    public static final short[] LOGO_DELAYS = {20, 40, 40};
    public Image defaultBackground = null;
    public Image[] tileImages = null;
    public Image actionBarImage = null;
    /**
     * Read by drawCellGrid: [0] is the width of the ten-digit run in digitHighlight (one digit is
     * [0] / 10), [1] the width of the fixed label before it, and [2] and [3] the source x and
     * width of the mark drawn for value 127.
     */
    public static final short[] digitSheetLayout = {140, 16, 156, 20};
    /**
     * Portrait x,y per seat, copied into the players by resetGame.
     */
    public static final short[] dialogBounds = {189, 196, 189, 62};
    /**
     * Eight 6-byte records (source x, source y, width, height, x offset, y offset) for
     * drawBorderedImage: 0 to 3 are corners, 4 and 5 the top and bottom edges, 6 and 7 the left
     * and right edges. Bytes 26 and 27, the width and height of record 4, double as the edge
     * tiling steps.
     */
    public static final byte[] dialogLayout = {0, 0, 4, 4, 3, 3, 4, 4, 4, 4, 0, 0, 4, 0, 4, 4, 0, 3, 0, 4, 4, 3, 3, 0, 0, 8, 36, 4, 0, 3, 0, 12, 36, 4, 0, 0, 36, 0, 4, 16, 3, 0, 40, 0, 4, 16, 0, 0};
    public static final short[] pageOffsets = {0, 40, 80, 120, 160, 234, 310};
    /**
     * Four entries per map spot, indexed by the direction keyPressed computes (0 up, 1 down, 2
     * left, 3 right); a negative entry means no link. The 28 entries cover seven spots.
     */
    public static final byte[] mapLinks = { 3, 2, 6, -1, -1, 4, -1, 3, 0, -1, 5, -1, -1, 0, 1, -1, 1, -1, -1, 5, 6, 2, 4, 2, 1, 5, 4, 0 };
    /**
     * x ranges in leftDoorImage, frame n spanning doorBounds[n] to doorBounds[n + 1]; drawScene
     * uses frame 0 in gameMode 1 and frame 1 otherwise.
     */
    public static final short[] doorBounds = {0, 38, 76};
    /**
     * x ranges of eight frames in bgImage, frame n spanning LEVEL_OFFSETS[n] to LEVEL_OFFSETS[n +
     * 1].
     */
    public static final short[] LEVEL_OFFSETS = {0, 38, 76, 163, 209, 257, 334, 424, 462};
    /**
     * x,y pairs per frame: drawScene places the door and highlight frames at SPRITE_X pairs and
     * the bobbing pointer's tip at SPRITE_Y pairs.
     */
    public static final short[] SPRITE_X = {201, 125, 201, 125, 25, 28, 186, 220, 192, 6, 0, 172, 91, 192, 105, 126};
    public static final short[] SPRITE_Y = {226, 156, 226, 156, 72, 82, 214, 276, 221, 61, 45, 239, 136, 242, 130, 180};
    /**
     * Scroll position and step of the text page in states 4 and 40; drawTextPage reads animOffset
     * and the fire key raises animStep to 10.
     */
    private int animOffset;
    private int animStep;
    /**
     * Text wrapped by wrapText: line i is message.substring(textLineStarts[i], textLineStarts[i] +
     * lineLengths[i]) for i below lineTotal.
     */
    private String message = null;
    private int[] textLineStarts;
    private int[] lineLengths;
    private int lineTotal;
    /**
     * Left x of the four-tile row drawn by drawCounters; resetGame puts it at the right edge and
     * state 13 slides it left.
     */
    private int columnX = 240;
    public Random random;
    public MyMIDlet midlet;
    private int creditScene = 0;
    public static final byte[] actionFlags = {1, 2, 4, 8, 16, 63};
    public static final byte[] tileGroups = {1, 1, 2, 1, 1, 1};
    public static final byte[] tileSuits = {1, 2, 2, 1, 1, 3};
    /**
     * optionIndex is the highlighted row of the options screen, which edits editVolume and
     * editFlags; volume and optionFlags are the live settings. Bit 0x1 makes state 17 lock the
     * cursor and discard by itself for seat 0 once its riichiTurn is 0 or more; with bit 0x2
     * cleared, confirming the screen stops the player.
     */
    public short optionIndex = 0, volume = 0, optionFlags = 0, editFlags = 0, editVolume = 0;
    /**
     * Bits 0x2 and 0x4 add title menu items 1 and 2; loadOptions defaults to 1, and states 28 and
     * 30 set the bits.
     */
    public short unlockedModes;
    /**
     * Score carried between matches; setupTurn caps the stake by it and canRankUp compares it with
     * the rank thresholds.
     */
    public int baseScore;
    /**
     * Rank 0 to 19; its label is string 36 + playerRank and in gameMode 0 it limits which map
     * spots open.
     */
    public byte playerRank;
    /**
     * One counter per skill cell: applyAction decrements it for seat 0, state 26 raises it up to
     * 9, and 127 marks an entry that is never decremented and is drawn with a special mark.
     */
    public byte[] flagBytes;
    public String statusText;
    /**
     * Bit n is set once opponent n has been played, which switches the script bases used by
     * chooseOption, startBidding and scoreRound.
     */
    public short visitedSpots;
    /**
     * Current map spot, or -1 when none is marked; it also selects the hint text in resetStatus.
     */
    public short mapSpot;
    /**
     * roundCount counts straight wins over opponent 5 in gameMode 0 and bestStreak keeps the
     * highest; streakComplete checks bestStreak >= 8.
     */
    public short bestStreak;
    /**
     * 0, 1 or 2; selects the save-slot store, script bases, portrait rows and map limits.
     */
    public int gameMode;
    /**
     * Mode stored at the head of the quick save record, or -1 when there is none.
     */
    public int quickSaveMode;
    /**
     * The part of baseScore not staked on the match; a finished match puts back baseValue plus
     * whatever seat 0 still holds.
     */
    public int baseValue;
    public short roundCount;
    /**
     * The opponent index, 0 to 5, usually mapSpot - 1; it indexes numbers, scripts, album flags
     * and skill counters.
     */
    public int chosenIndex;
    /**
     * Scroll position and width of the skill footer text; drawFooterMessage moves it 2 px per
     * paint.
     */
    private short footerScroll = 0;
    private short footerTextWidth = 0;
    private int skillIndex = 0;
	private String footerText;
    /**
     * Frames left on the map hint box; drawScene shows the box only while this is above 0.
     */
    public short delayFrames;
    public String hintText;
    /**
     * Per save slot: names[i] is the title, empty for an unused slot; slotDates holds six date and
     * time values per slot, hanValues the rank and counters the score, all filled by readSlot.
     */
    public String[] names;
    public short[] slotDates;
    public byte[] hanValues;
	public int[] counters;
    /**
     * currentIndex is the save slot on show; slidePhase 0 is idle, 2 flashes an arrow and 1
     * slides; slideDirection is -1 or +1 and slideTick counts frames within a phase.
     */
    public byte currentIndex;
    public byte slidePhase;
    public byte slideDirection;
    public byte slideTick;
    /**
     * dealer deals and draws first; attacker is the winning seat, -1 while no hand has been won.
     */
    public int dealer;
    public int attacker;
    /**
     * Sum of the scoring values listed in state 24; state 25 turns it into the point change.
     */
    public int fanSum;
    public int currentPlayer;
    /**
     * paint sets these before drawing the seats: meldCount to the seat and eventCount to 1, 4 or 2
     * in states 17, 21 and 22 (and 1 in 33), both 0 in the other play states.
     */
    public int meldCount;
    public int eventCount;
    /**
     * Number of tiles in wallTiles; removeTile and addTile keep entries 0 to wallCount - 1 packed.
     */
    public int wallCount;
    public int discardCount;
    public int dealtCount;
    public int cursor;
    /**
     * Tile counts by kind 1 to 34, index 0 unused; takeMeld, restoreMeld and buildWall work on it
     * while plans are built.
     */
    private short[] cardCounts;
    /**
     * 136 slots, room for four copies of each of the 34 kinds.
     */
    private short[] wallTiles;
    /**
     * discardedTiles and discardSeats record every discard in order, up to discardCount;
     * seatDiscards holds each seat's own discards, counted by seatDiscardCounts.
     */
    private short[] discardedTiles;
    private short[][] seatDiscards;
    private short[] seatDiscardCounts;
    private short[] discardSeats;
    /**
     * run() keeps looping only while the running thread is this one, so assigning another thread
     * or null stops an older loop after its frame.
     */
    public volatile Thread gameThread = null;
    public MahjongPlayer[] players = null;
    /**
     * Set by hideNotify; updateState is skipped and paint shows only a message until the right
     * soft key clears it.
     */
    public boolean hidden = false;
    /**
     * Forces one scene repaint under the action bar after resuming.
     */
    public boolean pendingDraw = false;
    /**
     * The last track started; the resume key restarts tracks 2 to 6.
     */
    public int musicTrack = 0;
    /**
     * Tile kind chosen in state 33; it starts at the hand tile and moves only over kinds still in
     * the wall.
     */
    public int pickedTile = 0;
    /**
     * Step within the current state, reset to 0 by setState.
     */
    public int subState = 0;
    /**
     * Kind drawn face up in the counter row, or -1 before state 13 draws it.
     */
    public int doraIndicator = -1;
    /**
     * 100 is the logo state, so the game opens on the logos.
     */
    public int state = 100;
    /**
     * Copied by saveState and read by restoreState; setState(38) and openMenu also set savedState
     * on its own.
     */
    public int savedState;
    public int savedPhase;
    public int savedPhaseTick;
    /**
     * Next script offset for spot 0, cycled by selectMapItem.
     */
    public short spotZeroScript = 0;
    /**
     * Set when the save screen is cancelled; states 29 and 30 then ask again through
     * openResultMenu.
     */
    public boolean saveDeclined;
    /**
     * Selected album cell, 0 to 5 in row-major order of the 3 by 2 grid.
     */
    public int gridIndex = 0;
    /**
     * Toggled every frame while a skill is being confirmed in state 31, so drawCellGrid blinks the
     * highlighted cell; true at other times.
     */
    private boolean autoPlay = true;
    /**
     * Per-subState frame waits for states 9, 5/7, 11, 23, 24 and 25; a key in 24 and 25 jumps
     * animFrame to the current entry to end the wait.
     */
    public static final short[] INTRO_DELAYS = {1, 1, 1};
    public static final short[] SHOW_DELAYS = {1, 1, 1};
    public static final short[] ATTACK_DELAYS = {1, 1, 1, 1, 1};
    public static final short[] swapDelays = {1, 8, 8, 1};
    public static final short[] SHAKE_DELAYS = {1, 8, 20, 200, 1};
    public static final short[] RESULT_DELAYS = {1, 20, 200, 200, 1};
    /**
     * Set at the end of loadResources; state 0 waits for it before moving to the title.
     */
    public boolean ready = false;
    /**
     * Index into seatOrder of the seat whose claim is being asked.
     */
    public int pairIndex;
    /**
     * musicRestartPending delays a music restart by one check, inputLocked mutes playIfEnabled,
     * and albumRequested with albumLaidOut makes updateState lay out the album once.
     */
    private boolean musicRestartPending = false;
    private boolean inputLocked = false;
    private boolean albumRequested = false;
    private boolean albumLaidOut = false;
    /**
     * Album button metrics: cardWidth and cardHeight are one buttonSheet frame, padded and
     * bordered on each side; buttonPos holds x,y for six buttons in a gridColumns by gridRows
     * grid.
     */
    private int cardWidth;
    private int cardHeight;
    private int cardPadX = 3;
    private int cardPadY = 8;
    private int columnGap = 6;
    private int rowGap = 13;
    private int borderX = 3;
    private int[] buttonPos = new int[12];
    private int gridRows = 2;
    private int gridColumns = 3;
    public int areaWidth;
    public int areaHeight;
    public int gridWidth, gridHeight;
    public boolean bannerLoaded = false;
    /**
     * Unlock flag per album entry, read from the "album" store by loadAlbum.
     */
    public boolean[] buttonFlags = new boolean[6];
    /**
     * Incremented once per run-loop pass; updateState gates music updates on its low bits.
     */
    private int flashTicks=0;
    /**
     * y of each options screen row, indexed by optionIndex.
     */
    public static final int[] menuY = { 80, 135, 190, 245 };
    /**
     * Colours for the loading bar blocks, walked back and forth by colorIndex.
     */
    public final int[] loadingColors = {2260790, 4101698, 5745229, 7783771, 8572768};
    public int loadingOffset = 0, colorIndex = 0;
    public boolean colorAscending = true;public boolean albumFlagSaved=false;
    /**
     * Rows of menuLabelImage shown for each menu row; mainMenu leaves out items 1 and 2, which
     * initMenuItems inserts when unlocked.
     */
    public static final int[] mainMenu = {0, 5, 3, 4, 6, 7};
    public static final int[] optionsMenu = {8, 9, 5, 3, 10};
    public static final int[] pauseMenu = {11, 5, 3, 12};
    /**
     * The label image row for each visible menu row, filled by initMenuItems.
     */
    public int[] menuRowFrames = new int[8];
    /**
     * y of the title menu selector, set to 280 by drawSelector.
     */
    public int selectorY;
    /**
     * paintBackground's fallback draws one diamond per entry, with these half-sizes, around the
     * screen centre.
     */
    public static final byte[] aiSkill = {80, 66};
    /**
     * Padding drawMenu leaves around the rows and the pointer.
     */
    public int padX = 3;
    public int padY = 4;
    public int innerPadX = 6;
    /**
     * Row height, set by layoutMenu to the larger of 18 and the pointer image height.
     */
    public int itemHeight = 0;
    /**
     * Incremented each frame in states 1, 6 and 17; drawCornerMarker switches colour on its 0x2
     * bit.
     */
    public int blinkTick = 0;
    /**
     * Width of the help scrollbar; setText keeps scrollbarWidth + 4 px free for it.
     */
    public int scrollbarWidth = 8;
    private int scrollbarHeight;
    public int scrollButtonHeight = 7;
    /**
     * Computed once from the initial scrollbarWidth and scrollButtonHeight. Changing those later does not
     * update these values.
     */
    private int arrowMaxLength = scrollbarWidth - 2;
    private int arrowMaxSteps = scrollButtonHeight - 2;
    /**
     * Layout of the help text box, written by layoutText and read by drawTextBox: text, colour,
     * position, size, widest line, alignment, line gap and vertical offset.
     */
    private String textBoxText = null;
    private int textBoxColor;
    private int textBoxX;
    public int textBoxY;
    private int textBoxWidth;
    private int maxLineWidth;
    public int textBoxHeight;
    private boolean hasScrollbar = false;
    private int textOffsetY = 0;
    private int alignFlags = 0;
    private int textLineGap;
    /**
     * firstVisibleLine is the first wrapped line drawn; scrollHelp keeps it between 0 and
     * wrappedLineCount - visibleLineCount.
     */
    private int firstVisibleLine;
    private int wrappedLineCount;
    public int visibleLineCount = 0;
    /**
     * Start and end character indexes of the wrapped lines, two ints per line.
     */
    private int[] lineBounds = null;
    /**
     * Help texts read from /help.bin; isFirstRun picks which one loadHelp lays out.
     */
    public String helpTextPrimary;
    public String helpTextSecondary;
    private boolean isFirstRun = true;
    /**
     * halted asks for the help screen and finished says it is loaded; with both set, paint and
     * keys go to help.
     */
    public boolean finished = false;
    public boolean halted = false;

    /**
     * Calls adjustRanges on both seats; resetGame runs it at the start of each hand.
     */
    private void updateAnimations() {
        for (int index = 0;
             index < 2;
             index++) {
            players[index].adjustRanges();
        }
    }

/**
 * Draws a frame around x,y,width,height from pieces of image laid out as 6-byte records in border
 * (see dialogLayout). Each piece is placed by clipping to its target and drawing the whole image
 * shifted by the piece's source position, so only that piece shows. Edges are drawn first and
 * corners over them.
 */
private static void drawBorderedImage(Graphics graphics, Image image, int x, int y, int width, int height, byte[] border) {
    int cornerX = 0;
    int cornerY = 0;
    // Top and bottom edges repeat their piece every border[26] pixels across the width.
    byte step = border[26];
    int edge = 4;
    while (edge <= 5) {
        switch (edge) {
        case 4:
            cornerY = y;
            break;

        case 5:
            cornerY = y + height - 1;
            break;
        }

        // Each piece's y offset lets it overhang the line it sits on.
        cornerY -= border[6 * edge + 5];
        int pos = 0;
        while (pos < width) {
            // The last tile is clipped to what remains: width 230 with step 12 leaves 2 px for the
            // tile at pos 228.
            graphics.setClip(x + pos, cornerY, pos + step >= width ? width - pos : step, border[6 * edge + 3]);
            graphics.drawImage(image, x + pos - border[6 * edge + 0], cornerY - border[6 * edge + 1], 20);
            pos += step;
        }

        edge++;
    }

    // Left and right edges repeat every border[27] pixels down the height.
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

    // Corners go last, over the edge ends, in the order top-left, bottom-right, top-right,
    // bottom-left.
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

    /**
     * Starts the shared bubble with text at x,y using align and duration; an image, when given, is
     * shown from its source rectangle. The unused argument is ignored.
     */
    public final void showMessage(int x, int y, int unused, String text, int duration, int align, Image image, int imageX, int imageY, int imageW, int imageH) {
        bubble.init(this, text, x, y, align, duration);
        if (image != null) {
            bubble.setImage(image, imageX, imageY, imageW, imageH);
        }

        // The bubble is set active only after init and setImage have prepared it.
        bubble.isActive = true;
    }

    /**
     * A notice centred on the screen at 120,160 with anchor 3.
     */
    private void showNotice(int unused, String message, int duration) {
        showMessage(120, 160, unused, message, duration, 3, null, 0, 0, 0, 0);
    }

    /**
     * The same centred notice with an image and empty text.
     */
    private void showImageNotice(int unused, Image image, int imageX, int imageY, int imageW, int imageH, int duration) {
        showMessage(120, 160, unused, "", duration, 3, image, imageX, imageY, imageW, imageH);
    }

    /**
     * Ends the bubble and forces a repaint of the scene it covered.
     */
    private void hideTextBox() {
        if (bubble != null) {
            bubble.isActive = false;
            bubble.clear();
            dirty = true;
        }
    }

    /**
     * Sets the script panel to a fixed box at 5,221 of 230x140, loads script entry index and shows
     * its first line. scriptLine starts at -1 because showNextLine increments before reading.
     */
    private void startScript(int index) {
        scriptPanel.init(this, 0, 1, null, dialogLayout, 5, 221, 230, 140, 1, 1, 1, 1);
        scriptPanel.setFlags(0, 4);
        scriptPanel.setInsets(4, 46, 10, 10);
        scriptPanel.setTheme(2);
        scriptPanel.setInsets(4, 46, 10, 75);
        // locateEntry must run before showNextLine, which reads line ids at scriptOffset.
        locateEntry(index);
        scriptLine = -1;
        showNextLine();
        scriptActive = true;
    }
    /**
     * Advances to the next line of the script, or ends the script after its last line.
     */
    public final void showNextLine() {
        String string;
        scriptPanel.setFlags(0, 4);
        scriptLine++;
        if (scriptLine >= scriptLineCount) {
            endDialog();
            return;
        }
        // Line ids are shorts stored after the entry's count, read as scriptOffset plus 2 bytes per
        // line.
        short lineId = readShortAt(data, scriptOffset + scriptLine * 2);
        // The first value of the line entry is kept in speaker, which drawScript maps to a cell
        // through speakerRow.
        speaker = readFirstValue(lineId);
        // The text after the leading short is expanded by formatMessage, so %n% references resolve
        // to the current names.
        string = readFormattedString(lineId);
        scriptPanel.reset();
        scriptPanel.append(string);
    }
    /**
     * scriptActive is cleared first so updateState, keyPressed and paint stop routing to the
     * panel, then the panel is released.
     */
    private void endDialog() {
        scriptActive = false;
        scriptPanel.reset();
        scriptPanel.setFocused(false);
        scriptPanel.release();
    }

    /**
     * Options are saved before run() sees the flag and ends the MIDlet.
     */
    private void requestExit() {
        exitRequested = true;
        saveOptions();
    }

    /**
     * Maps a speaker id to a row of the cell sheet: 35 and unknown ids use row 0, 1 uses row 1,
     * and 17 to 22 use rows 2 to 7, so 19 gives row 4.
     */
    private static int speakerRow(int id) {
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

    /**
     * Paints the script panel, then the speaker's portrait cell in its right part, clipped to x
     * 235 to 300.
     */
    private void drawScript(Graphics graphics) {
        int id = speakerRow(speaker);
        scriptPanel.paint(graphics);
        graphics.setClip(235, 221, 65, 140);
        drawCell(graphics, id, 0, 170 + ((65 - cellWidth()) / 2) - 5, 225 + (89 - cellHeight()) / 2, palette[15],palette[42], palette[16]);
        scriptPanel.setFlags(4, 0);
    }

    /**
     * Initialises the box at x,y,boxWidth,boxHeight with theme 1 and returns it, so callers write
     * dialog = setupTextBox(dialog, ...); type is what onOkSelect later dispatches on.
     */
    private TextPanel setupTextBox(TextPanel textBox, int type, int panelMode, Image unused, int x, int y, int boxWidth, int boxHeight) {
        Image borderImage = this.footerFrameImage;
        // Without footerFrameImage the box gets no border layout. With it, dialogLayout is used
        // and the last margin drops from 4 to 2.
        if (borderImage == null){
            textBox.init(this, type, panelMode, null, null, x, y, boxWidth, boxHeight, 4, 4, 4, 4);
        } else {
            textBox.init(this, type, panelMode, borderImage, dialogLayout, x, y, boxWidth, boxHeight, 4, 4, 4, 2);
            
        }

        textBox.setTheme(1);
        return textBox;
    }

    /**
     * Unfocuses and releases the panel and returns the same object for reuse.
     */
    private static TextPanel resetTextBox(TextPanel textBox) {
        textBox.setFocused(false);
        textBox.release();
        return textBox;
    }
    /**
     * With two seats, (index + 2 - 1) % 2 turns 0 into 1 and 1 into 0; flipIndex computes the
     * same.
     */
    private static int toggleIndex(int index) {
        return (index + 2 - 1) % 2;
    }

    private static int flipIndex(int index) {
        return (index + 2 - 1) % 2;
    }

    /**
     * Removes the first wall tile of kind card and returns it, or -1 when none remains; the wall
     * order is kept.
     */
    private short takeTileByValue(int card) {
        short kind = -1;
        int index = 0;
        while (index < wallCount) {
            if (wallTiles[index] == card) {
                kind = removeTile(index);
                break;
            }
            index++;
        }
        return kind;
    }

    /**
     * Linear search of the first wallCount entries.
     */
    private boolean containsTile(int card) {
        boolean found = false;
        for (int index = 0 ; index < wallCount ; index++) {
            if (wallTiles[index] == card) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the tile at cardIndex, shifting later tiles down one place and zeroing the freed
     * slot, or -1 when the wall is empty or cardIndex is wallCount or more. Example: wall 5, 9, 2
     * with index 1 returns 9 and leaves 5, 2, 0.
     */
    public final short removeTile(int cardIndex) {
        short card = -1;
        int index;
        // a negative index picks a random tile
        if (wallCount > 0 && 
            (index = (cardIndex < 0) ? (Math.abs(random.nextInt()) % wallCount) : cardIndex)
            < wallCount) {                
                card = wallTiles[index];                  
                for (int i = index ; i < (wallCount - 1); i++){
                    wallTiles[i] = wallTiles[i+1];
                }
                wallTiles[wallCount-1] = 0;  
                wallCount--;  
        }
        return card;
    }

    /**
     * Shuffles cards[first] to cards[first + count - 1] with count * 3 random swaps; count must be
     * above zero for the modulo.
     */
    public final void shuffleTiles(short[] cards, int first, int count) {
        for (int index = 0, limit = count * 3; index < limit; index++) {
            int firstIndex = Math.abs(random.nextInt()) % count + first;
            int secondIndex = Math.abs(random.nextInt()) % count + first;
            short temp = cards[firstIndex];
            cards[firstIndex] = cards[secondIndex];
            cards[secondIndex] = temp;
        }
    }

    /**
     * There is no bounds check; wallTiles must have room for one more tile. The result is always
     * true.
     */
    public final boolean addTile(short card) {
        wallTiles[wallCount++] = card;
        return true;
    }

    /**
     * counts needs at least 35 entries; index 0 is left as it was.
     */
    private void countTiles(int[] counts) {
        for (int rank = 1; rank <= 34; rank++) {
            counts[rank] = 0;
        }
        for (int index = 0; index < wallCount; index++) {
            counts[wallTiles[index]]++;
        }
    }

    /**
     * Refills wallTiles in ascending rank order, with cardCounts[rank] copies of each. wallCount
     * ends as the sum of cardCounts[1..34].
     */
    private void buildWall() {
        wallCount = 0;
        for (int rank = 1; rank <= 34; rank++) {
            for (int copy = 0; copy < this.cardCounts[rank]; copy++) {
                wallTiles[wallCount++] = (short) rank;
            }
        }
    }

    /**
     * Section 4 is read as one run of shorts from its first entry's offset, so index n lies 2 * n
     * bytes in; readNumber(33) reads the short 66 bytes past that offset.
     */
    public final short readNumber(int index) {
        short section = entryIndex[4];
        int n = entryOffsets[section] + index * 2;
        return readShortAt(data, n);
    }

    /**
     * An entry in section 3 is a short line count followed by that many shorts. scriptOffset points
     * just past the count.
     */
    private void locateEntry(int index) {
        int n = entryIndex[3] + index;
        short offset = entryOffsets[n];
        scriptLineCount = readShortAt(data, offset);
        scriptLine = 0;
        scriptOffset = (short) (offset + 2);
    }

    /**
     * Indexes 0 to 3 are the runtime slots that %0% to %3% expand to; selectMapItem, for one, puts
     * the opponent's name in slot 0 before building its dialog.
     */
    private void setMessage(int index, String text) {
        itemNames[index] = text;
    }

    /**
     * Reads the short at the start of a section 2 entry; readFormattedString reads the string
     * after it.
     */
    private short readFirstValue(int index) {
        int n = entryIndex[2] + index;
        short offset = entryOffsets[n];
        return readShortAt(data, offset);
    }

    /**
     * Skips the 2-byte leading value of the section 2 entry and expands the string stored after
     * it.
     */
    private String readFormattedString(int index) {
        String text;
        int n = entryIndex[2] + index;
        n = entryOffsets[n] + 2;

        String raw;
        raw = readStringAt(data, n);
        text = formatMessage(raw);
        return text;
    }

    // Replaces %n% with string n and %% with a single percent sign
    private String formatMessage(String text) {
        // Example: "A%1%B" gives "A" + lookupString(1) + "B". An unpaired % ends the scan and the
        // rest, % included, is copied as is. Text between two % signs must parse as an int or
        // Integer.parseInt throws, and since lookupString formats its result too, references nest.
        String result = "";
        int length = text.length();
        int index = 0;
        int start = 0;
        while (index < length && start >= 0) {
            if ((start = text.indexOf('%', index)) >= 0) {
                result = result + text.substring(index, start);
                int end;
                if ((end = text.indexOf('%', start + 1)) < 0) {
                    index = start;
                    start = -1;
                    continue;
                }
                if (end == start + 1) {
                    result = result + "%";
                    index = end + 1;
                    continue;
                }
                result = result + lookupString(Integer.parseInt(text.substring(start + 1, end)));
                index = end + 1;
            }
        }
        if (index < length) {
            result = result + text.substring(index, length);
        }
        return result;
    }

     /**
      * Reads entry index of section 1 as a length-prefixed string, with no % expansion.
      */
     public final String readTableString(int index) {
        int n = entryIndex[1] + index;
        short offset = this.entryOffsets[n];
        return readStringAt(data, offset);
    }

    /**
     * Indexes below itemNames.length come from the preloaded names; the rest go to section 1 with
     * the name count subtracted, so with 40 names index 45 reads section 1 entry 5. Either way the
     * text passes through formatMessage.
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

    /**
     * Entry count of a section; index + 1 must be a valid section, as in getSectionSize(0) =
     * entryIndex[1] - entryIndex[0].
     */
    private int getSectionSize(int index) {
        return entryIndex[index + 1] - entryIndex[index];
    }

    /**
     * Resets progress for a new run in playerMode: map spot, hint, rank, streaks, skill counters
     * and the runtime name slots, with the score starting at readNumber(33).
     */
    private void initPlayer(int playerMode) {
        spotZeroScript = 0;
        this.gameMode = playerMode;
        // Mode 0 starts at spot 0 and any other mode at spot 6.
        mapSpot = (short) ((this.gameMode == 0) ? 0 : 6);
        hintText = "";
        delayFrames = 0;
        visitedSpots = 0;
        playerRank = 0;
        baseScore = readNumber(33);
        roundCount = 0;
        bestStreak = 0;
        for (int index = 0;
             index < 6;
             index++) {
            flagBytes[index] = 0;
        }
        // Slot 1 gets the default name (string 30) and slot 2 the rank-0 label (string 36),
        // matching playerRank 0.
        setMessage(1, lookupString(30));
        setMessage(2, lookupString(36));
        setMessage(0, "");
        setMessage(3, "");
    }

    /**
     * Runs loadResources on a new thread so the frame loop keeps painting the loading bar;
     * setState(0) starts it and state 0 waits for ready. Exceptions end the thread quietly.
     */
    private void startGameThread() {
        Thread thread = new Thread() {

            public final void run() {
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


    /**
     * Allocates the tile, discard and seat arrays, reads the packed resource, loads options and
     * images, and sets ready last. Failures in the reading and image blocks are swallowed, leaving
     * the fields they would fill null.
     */
    private void loadResources() {
        this.music = new MusicPlayer();
        this.actionEnabled = new boolean[6];
        this.wallTiles = new short[136];
        this.discardedTiles = new short[136];
        this.seatDiscards = new short[2][];

        // Each seat keeps up to 31 discards.
        for (int i = 0; i < 2; ++i) {
            this.seatDiscards[i] = new short[31];
        }

        this.seatDiscardCounts = new short[2];
        this.discardSeats = new short[136];
        this.cardCounts = new short[35];
        this.flagBytes = new byte[6];

        for (int i = 0; i < 6; ++i) {
            this.flagBytes[i] = 0;
        }

        this.cursor = 0;

        // cursor is the sum of every second entry of patternWeights, taken from index 1.
        for (int i = 1; i < patternWeights.length; i += 2) {
            this.cursor += patternWeights[i];
        }

        this.random = new Random();
        this.seatOrder = new int[2];
        this.scores = new int[4];
        this.players = new MahjongPlayer[2];

        for (int i = 0; i < 2; ++i) {
            // Seat 0 is built with false and seat 1 with true as the third argument.
            this.players[i] = new MahjongPlayer(this, i, i != 0);
        }

        try {
            // The package starts with three shorts, then dataLength pairs of section start and
            // length, then headerLength entry offsets, the string block and the data. Only the
            // first pair's length is kept; it sizes the string block.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/1.pkg"));
            this.dataOffset = dataInputStream.readShort();
            this.dataLength = dataInputStream.readShort();
            this.headerLength = dataInputStream.readShort();
            this.entryOffsets = new short[this.headerLength];
            this.entryIndex = new short[this.dataLength];
            short stringBlockSize = 0;

            int i;
            for (i = 0; i < this.dataLength; ++i) {
                this.entryIndex[i] = dataInputStream.readShort();
                short fileLength = dataInputStream.readShort();
                if (i == 0) {
                    stringBlockSize = fileLength;
                }
            }

            // Section 0's size is known only once all of entryIndex is read, so itemNames is sized
            // here.
            this.itemNames = new String[getSectionSize(0)];

            for (i = 0; i < this.headerLength; ++i) {
                this.entryOffsets[i] = dataInputStream.readShort();
            }

            byte[] strBytes = new byte[stringBlockSize];
            dataInputStream.readFully(strBytes);

            // Section 0 offsets are relative to the string block, not to data.
            for (i = 0; i < getSectionSize(0); ++i) {
                this.itemNames[i] = readStringAt(strBytes, this.entryOffsets[this.entryIndex[0] + i]);
            }

            // data takes what is left: dataOffset minus the offset table, the index pairs, the
            // string block and 4 bytes. Example: dataOffset 1000, headerLength 100, dataLength 5
            // and a 300-byte block give 1000 - 220 - 300 - 4 = 476 bytes.
            this.data = new byte[this.dataOffset - 2 * (this.headerLength + this.dataLength * 2) - stringBlockSize - 4];
            dataInputStream.readFully(this.data);
            dataInputStream.close();
        } catch (Exception exception) {

        }

        // Runs after music exists, since loadOptions applies the stored volume to it.
        this.loadOptions();

        try {
            this.itemLabels = new String[8];
            this.names = new String[3];
            this.slotDates = new short[18];
            this.hanValues = new byte[3];
            this.counters = new int[3];
            this.dialog = new TextPanel();
            this.scriptPanel = new TextPanel();
            this.bubble = new TextBubble();
            this.digitHighlight = loadImage("/n");
            this.digitImage = loadImage("/eq");
            this.menuImage = loadImage("/m");
            this.bgImage = loadImage("/pl");
            this.leftDoorImage = loadImage("/s");
            this.pointerImage = loadImage("/pt");
            this.buttonSheet = loadImage("/cvr");
            this.albumImage = loadImage("/alb");
            this.tileImages = new Image[3];

            // Three tile sheets from "/0", "/1" and "/2"; drawCardBack picks one by side.
            for (int i = 0; i < 3; ++i) {
                this.tileImages[i] = loadImage("/" + i);
            }

            this.titleImage = loadImage("/ti");
            this.cellsImage = loadImage("/e");
            this.defaultBackground = loadImage("/t");
            this.actionBarImage = loadImage("/cm");
            this.cancelImage = loadImage("/tp");
            this.cursorImage = loadImage("/c");
            this.menuLabelImage = loadImage("/mts");
            this.arrowImage = loadImage("/aw");
            this.endImage = loadImage("/nw");
        } catch (Exception exception) {

        }

        // Set after every load step, so state 0 moves on even when some resource failed.
        this.ready = true;
    }


    /**
     * Returns null on any failure instead of throwing.
     */
    private static Image loadImage(String path) {
        Image result;
        try {
            result = Image.createImage(path);
        } catch (Exception exception) {
            result = null;
        }

        return result;
    }


    /**
     * bound must be above zero; callers test randomBelow(100) < readNumber(10) for a chance of
     * that many percent.
     */
    public final int randomBelow(int bound) {
        return Math.abs(this.random.nextInt()) % bound;
    }


    /**
     * cellsImage is a 3-column by 8-row sheet, and cellHeight divides by the row count; both
     * return 0 without the image.
     */
    public final int cellWidth() {
        if (this.cellsImage != null) {
            return this.cellsImage.getWidth() / 3;
        } else {
            return 0;
        }
    }


    public final int cellHeight() {
        if (this.cellsImage != null) {
            return this.cellsImage.getHeight() / 8;
        } else {
            return 0;
        }
    }


    /**
     * cursorImage holds four frames side by side; frame picks one and x,y is its centre.
     */
    private void drawCursor(Graphics graphics, int frame, int x, int y) {
        int tileW = this.cursorImage.getWidth() / 4;
        int left = x - tileW / 2;
        int top = y - this.cursorImage.getHeight() / 2;
        graphics.setClip(left, top, tileW, this.cursorImage.getHeight());
        graphics.drawImage(this.cursorImage, left - tileW * frame, top, 20);
    }


    /**
     * Draws cell row, column of the sheet at x,y over three optional rings: outer around it,
     * middle one pixel out and inner under the cell. A colour above 0xFFFFFF skips its ring, so
     * 0x1000000 as outer leaves only middle and inner.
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
        // The clip shows one cell and the sheet is shifted so cell row, column lands at x,y.
        graphics.drawImage(this.cellsImage, x - column * cellW, y - row * cellH, 20);
    }


    /**
     * tokenSlotPositions holds an x,y pair per slot. The token sheet has 5 frames. An index outside
     * 0..4 repaints the background inside the slot's clip instead.
     */
    private void drawTokenSlot(Graphics graphics, int slot, int index) {
        int tileW = this.cancelImage.getWidth() / 5;
        int tileH = this.cancelImage.getHeight();
        graphics.setClip(tokenSlotPositions[slot * 2], tokenSlotPositions[slot * 2 + 1], tileW, tileH);
        if (index >= 0 && index < 5) {
            graphics.drawImage(this.cancelImage, tokenSlotPositions[slot * 2] - index * tileW, tokenSlotPositions[slot * 2 + 1], 20);
        } else {
            this.paintBackground(graphics, false);
        }
    }


    /**
     * Paints both portraits and, for a seat with riichiTurn 0 or more or declaringRiichi set,
     * token frame 4 in that seat's slot.
     */
    private void drawSeats(Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            this.players[i].paintPortrait(graphics);
            if (this.players[i].riichiTurn >= 0 || this.players[i].declaringRiichi) {
                this.drawTokenSlot(graphics, i, 4);
            }
        }
    }


    /**
     * Four face-down tiles are drawn in a row starting at columnX. The second shows doraIndicator face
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
            // Each position first draws a face-down base (kind 2), then the tile above it shifted
            // by deltasY[1]: the doraIndicator kind face up at position 1 once set, another back
            // otherwise.
            this.drawCardBack(graphics, x, 177 - tileH, 1, 0, 2);
            if (this.doraIndicator != -1 && i == 1) {
                value = this.doraIndicator;
                col = 1;
            } else {
                value = 1;
                col = 2;
            }

            this.drawCardBack(graphics, x, 177 - tileH + deltasY[1], value, 0, col);
            x += tileW;
        }
    }


    /**
     * With dirty clear the hand areas are cleared first, since the background was not repainted;
     * an exception while painting the hands ends the method quietly.
     */
    private void drawSeatOverlay(Graphics graphics) {
        int i;
        if (!this.dirty) {
            for (i = 0; i < 2; ++i) {
                this.players[i].clearHandArea(graphics);
            }
        }

        try {
            this.players[0].paintHand(graphics);
            this.players[1].paintHand(graphics);
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Draws one tile at x,y from a 9-column by 4-row sheet. side picks the sheet, with side 0 and
     * kind 1 using sheet 2, and kind picks the cell: 3 draws nothing, 2 the cell at column 8 row
     * 3, 0 on a side other than 0 the cell at column 7 row 3, and anything else the face of card.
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
                // Face rows follow the group start from groupBase: 1, 10 and 19 give rows 0 to 2,
                // and starts of 28 or more use row 3 with column card - 28. Example: if
                // groupBase(14) is 10, card 14 is column 4 of row 1.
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
            // Side 1 counts cells from the bottom-right corner of its sheet, so the same cell
            // index finds the image at the opposite position.
            switch (side) {
                case 0:
                case 2:
                    offsetX = srcX;
                    offsetY = srcY;
                    break;
                case 1:
                    offsetX = this.tileImages[col].getWidth() - srcX - tileW;
                    offsetY = this.tileImages[col].getHeight() - srcY - tileH;
            }

            // tileShiftX and tileShiftY shift every tile by the current animation offset.
            graphics.setClip(x - this.tileShiftX, y - this.tileShiftY, tileW, tileH);
            graphics.drawImage(this.tileImages[col], x - offsetX - this.tileShiftX, y - offsetY - this.tileShiftY, 20);
        }
    }


    /**
     * setupTurn uses it to give the opponent portrait row chosenIndex + 2.
     */
    private static int shift(int index, boolean dir) {
        return dir ? index + 2 : index - 2;
    }


    /**
     * Sets stakes and portraits for a match against chosenIndex: seat 0 stakes readNumber(35 +
     * chosenIndex) capped at baseScore, seat 1 gets readNumber(chosenIndex), and baseValue keeps
     * the rest, so baseScore 500 with a stake of 300 leaves 200.
     */
    private void setupTurn() {
        this.players[0].portraitRow = this.gameMode == 2 ? 7 : 1;
        this.players[0].points = this.readNumber(35 + this.chosenIndex);
        if (this.players[0].points > this.baseScore) {
            this.players[0].points = this.baseScore;
        }

        this.players[0].startPoints = this.players[0].points;
        this.players[1].points = this.readNumber(0 + this.chosenIndex);
        this.players[1].startPoints = this.players[1].points;
        this.players[1].portraitRow = shift(this.chosenIndex, true);
        this.baseValue = this.baseScore - this.players[0].points;
        this.roundCount = 0;
        this.dealer = 0;
    }


    /**
     * Turns off all six bar buttons.
     */
    private void clearFlags() {
        for (int i = 0; i < 6; ++i) {
            this.actionEnabled[i] = false;
        }
    }


    private void resetCounts() {
        // There are 34 tile kinds with 4 copies each, so wallCount starts at 136, the full tile
        // count.
        for (int i = 1; i <= 34; ++i) {
            this.cardCounts[i] = 4;
        }

        this.wallCount = 136;
    }


    /**
     * Plays script 80 and returns to the title; scoreRound calls it when the score is used up.
     */
    private void endRound() {
        this.startScript(80);
        this.setState(1);
    }


    /**
     * Makes the current seat the winner and starts the reveal in state 23; the winner gets
     * animation 3 after a claim and 4 otherwise, and the other seat expression 2.
     */
    private void switchSeat() {
        this.attacker = this.currentPlayer;
        this.setState(23);
        this.players[this.currentPlayer].setAnimation(this.players[this.currentPlayer].justClaimed ? 3 : 4, 1000);
        this.players[1 - this.currentPlayer].setExpression(2, 1000);
    }


    private void startBidding() {
        int voice = 0;
        switch (this.gameMode) {
            case 0:
                // A bit per chosenIndex in visitedSpots records a visit. It is tested before it is
                // set, so the first visit picks a different voice offset than later ones.
                if ((this.visitedSpots & 1 << this.chosenIndex) != 0) {
                    voice = 14;
                } else {
                    voice = 20;
                }

                this.visitedSpots |= 1 << this.chosenIndex;
                break;
            case 1:
                voice = 68;
                break;
            case 2:
                voice = 50;
        }

        // Example: gameMode 1 with chosenIndex 2 starts script 70.
        this.startScript(voice + this.chosenIndex);
    }


    /**
     * Picks the script for a lost match like startBidding, but from bases 32/38, 74 and 50. With
     * no score left the run ends through endRound; otherwise the script plays and the map (state
     * 6) returns.
     */
    private void scoreRound() {
        int voice = 0;
        switch (this.gameMode) {
            case 0:
                if ((this.visitedSpots & 1 << this.chosenIndex) != 0) {
                    voice = 32;
                } else {
                    voice = 38;
                }

                this.visitedSpots |= 1 << this.chosenIndex;
                break;
            case 1:
                voice = 74;
                break;
            case 2:
                voice = 50;
        }

        voice += this.chosenIndex;
        if (this.baseScore <= 0) {
            this.endRound();
        } else {
            this.startScript(voice);
            this.setState(6);
        }

    }


    /**
     * Runs after each hand: updates the streak against opponent 5 in gameMode 0, then ends the
     * match when either seat has no points, or starts the next hand in state 11.
     */
    private void advanceTurn() {
        if (this.gameMode == 0 && this.chosenIndex == 5) {
            if (this.attacker == 0) {
                ++this.roundCount;
                if (this.bestStreak < this.roundCount) {
                    this.bestStreak = this.roundCount;
                }
            } else if (this.attacker == 1) {
                this.roundCount = 0;
            }
        }

        // Seat 0 out: only baseValue remains. Seat 1 out: seat 0's points are banked and state 26
        // handles the win.
        if (this.players[0].points <= 0) {
            this.baseScore = this.baseValue;
            this.scoreRound();
        } else if (this.players[1].points <= 0) {
            this.baseScore = this.baseValue + this.players[0].points;
            this.setState(26);
        } else {
            // The dealer seat flips only when someone other than it won.
            if (this.attacker != this.dealer) {
                this.dealer = flipIndex(this.dealer);
            }

            this.setState(11);
        }
    }


    /**
     * Prepares a new hand: bar closed, seats reset and placed, full tile counts, empty discard
     * rows, no winner, the counter row back at the right edge and no dora. setState(11) runs it on
     * entry.
     */
    private void resetGame() {
        try {
            this.setBarMode(0);
            this.updateAnimations();

            for (int i = 0; i < 2; ++i) {
                this.players[i].reset();
            }

            this.players[0].portraitX = dialogBounds[0];
            this.players[0].portraitY = dialogBounds[1];
            this.players[1].portraitX = dialogBounds[2];
            this.players[1].portraitY = dialogBounds[3];
            this.resetCounts();
            this.discardCount = 0;

            for (int i = 0; i < 2; ++i) {
                this.seatDiscardCounts[i] = 0;
            }

            this.attacker = -1;
            this.fanSum = 0;
            this.columnX = 240;
            this.doraIndicator = -1;
            this.eventCount = 0;
            this.meldCount = 0;
        } catch (Exception exception) {

        }

    }


    /**
     * Discards are laid in rows of 10 and only the last three rows of a seat stay visible. A tile
     * in a hidden earlier row is not drawn.
     */
    private void drawDiscard(Graphics graphics, int discardIndex) {
        int decks = 0;
        int extra = 0;
        if (discardIndex < this.discardCount && discardIndex >= 0) {
            short seat = this.discardSeats[discardIndex];
            int index = 0;
            int count = 0;

            for (int i = 0; i < this.discardCount; ++i) {
                if (this.discardSeats[i] == seat) {
                    ++count;
                    if (i < discardIndex) {
                        ++index;
                    }
                }
            }

            // Row count is rounded up. For example, 25 tiles of one seat make 3 rows, and 45 tiles
            // make 5 rows, of which 2 are hidden.
            count = ((count + 10 - 1) / 10);
            decks = count > 3 ? count - 3 : 0;
            extra = decks * 10;
            // Tiles in hidden rows are skipped. For a seat whose rows step upward (negative y step
            // in pathTable), the new row sits above the older ones, so each earlier tile in the
            // same column is redrawn one row lower.
            if (index >= extra) {
                int deckX;
                int deckY;
                deckX = pathTable[seat * 4];
                deckY = pathTable[seat * 4 + 1];
                deckX += (index - extra) % 10 * offsetsX[4] * pathTable[seat * 4 + 2];
                deckY += (index - extra) / 10 * (offsetsY[5] + 1) * pathTable[seat * 4 + 3];
                this.drawCardBack(graphics, deckX, deckY, this.discardedTiles[discardIndex], 2, 1);
                if (pathTable[seat * 4 + 3] < 0) {
                    while (index >= 10) {
                        deckY += offsetsY[5] + 1;
                        index -= 10;
                        this.drawCardBack(graphics, deckX, deckY, this.seatDiscards[seat][index], 2, 1);
                    }
                }

            }
        }
    }


    /**
     * Redraws each seat's visible discard rows. With a positive y step the first visible row is
     * drawn at the base and later rows below it; with a negative step drawing starts at the
     * newest, possibly partial, row on top and moves down through older rows. Example: 23 discards
     * with a negative step start at tile 20 two rows above the base, then rows 10 to 19 and 0 to
     * 9.
     */
    private void drawDiscards(Graphics graphics) {
        try {
            for (int seat = 0; seat < 2; ++seat) {
                int slot = (this.seatDiscardCounts[seat] + 10 - 1) / 10;
                int skipped = slot > 3 ? slot - 3 : 0;
                int deckCount = slot - skipped;
                int deckX = 0;
                int deckY = 0;
                int deckOffset = 0;
                int deckTileOffset;
                if (pathTable[seat * 4 + 3] < 0) {
                    deckTileOffset = -10;
                    if (this.seatDiscardCounts[seat] % 10 == 0) {
                        deckOffset = this.seatDiscardCounts[seat] - 10;
                    } else {
                        deckOffset = this.seatDiscardCounts[seat] - this.seatDiscardCounts[seat] % 10;
                    }

                    deckX = pathTable[seat * 4];
                    deckY = pathTable[seat * 4 + 1] - (slot - skipped - 1) * (offsetsY[5] + 1);
                } else {
                    deckTileOffset = 10;
                    deckOffset = (short)(skipped * 10);
                    deckX = pathTable[seat * 4];
                    deckY = pathTable[seat * 4 + 1];
                }

                for (int i = 0; i < deckCount; ++i) {
                    int j = 0;

                    while (j < 10 && deckOffset + j < this.seatDiscardCounts[seat]) {
                        this.drawCardBack(graphics, deckX, deckY, this.seatDiscards[seat][deckOffset + j], 2, 1);
                        deckX += offsetsX[4] * pathTable[seat * 4 + 2];
                        ++j;
                    }

                    deckX = pathTable[seat * 4];
                    deckY += offsetsY[5] + 1;
                    deckOffset += deckTileOffset;
                }
            }

        } catch (Exception exception) {
        }
    }


    /**
     * Returns 3 or 5 to 14: randomBelow(11) + 4 gives 4 to 14 and 4 becomes 3, so 3 comes up with
     * chance 1 in 11.
     */
    private int randomStrength() {
        int value = this.randomBelow(11) + 4;
        if (value == 4) {
            value = 3;
        }

        return value;
    }


    /**
     * available is copied into the live tile counts before generating, so the generated hand draws
     * only from the tiles still available.
     */
    private void buildHand(int[] available, int candidate) {
        int guard = 0;

        int i;
        for (i = 0; i <= 34; ++i) {
            this.cardCounts[i] = (short)available[i];
        }

        this.scratchPlayer.setHandPattern(this.randomStrength());

        // After every 4 failed plans a new pattern strength is drawn before trying again.
        while (!this.scratchPlayer.buildPlan()) {
            ++guard;
            if (guard > 3) {
                guard = 0;
                this.scratchPlayer.setHandPattern(this.randomStrength());
            }
        }

        // The wall is rebuilt from the counts as the plan left them.
        this.buildWall();
        // randomBelow(1) is always 0, so three tiles are exchanged.
        i = this.randomBelow(1) + 3;

        int k;
        // Each exchange puts a random hand slot's tile back in the wall and takes a random wall
        // tile in its place, so the stored hand is the plan with three slots changed.
        for (int j = 0; j < i; ++j) {
            k = this.randomBelow(14);
            short result = this.removeTile(-1);
            this.addTile(this.scratchPlayer.drawnHand[k]);
            this.scratchPlayer.drawnHand[k] = result;
        }

        // Sorting before storing lets dealHands compare candidates slot by slot.
        MahjongPlayer.sortTiles(this.scratchPlayer.drawnHand, 0, 14);
        this.candidatePatterns[candidate] = this.scratchPlayer.handPattern;

        for (k = 0; k < 14; ++k) {
            this.hands[candidate][k] = (byte)this.scratchPlayer.drawnHand[k];
        }

        for (k = 0; k < 5; ++k) {
            this.candidateMeldTiles[candidate][k] = (byte)this.scratchPlayer.planTiles[k];
            this.candidateMeldTypes[candidate][k] = (byte)this.scratchPlayer.planKinds[k];
        }

    }


    /**
     * The chosen stored hand is moved to the current player and its tiles are removed from the
     * counts. candidate must be below candidateCount, and candidateCount must not exceed the
     * count used in dealHands. All the temporary arrays are then released.
     */
    private void applyHand(int candidate, int candidateCount) {
        this.players[this.currentPlayer].handPattern = this.candidatePatterns[candidate];
        this.players[this.currentPlayer].fixedPattern = MahjongPlayer.isSpecialType(this.candidatePatterns[candidate]);

        int i;
        for (i = 0; i < 14; ++i) {
            this.players[this.currentPlayer].drawnHand[i] = this.hands[candidate][i];
            this.cardCounts[this.hands[candidate][i]]--;
        }

        for (i = 0; i < 5; ++i) {
            this.players[this.currentPlayer].planTiles[i] = this.candidateMeldTiles[candidate][i];
            this.players[this.currentPlayer].planKinds[i] = this.candidateMeldTypes[candidate][i];
        }

        // After subtracting the chosen hand, the wall is rebuilt from what is left.
        this.buildWall();
        this.players[this.currentPlayer].shuffleCount = 0;
        this.players[this.currentPlayer].dealPlannedHand();
        this.players[this.currentPlayer].sortLooseTiles();
        this.players[this.currentPlayer].updateWaits(14, true);
        this.scratchPlayer = null;

        for (i = 0; i < candidateCount; ++i) {
            this.hands[i] = null;
            this.candidateMeldTiles[i] = null;
            this.candidateMeldTypes[i] = null;
        }

        this.hands = null;
        this.candidatePatterns = null;
        this.candidateMeldTiles = null;
        this.candidateMeldTypes = null;
    }


    /**
     * Builds candidateCount different 14-tile hands for the current player. The pool is the wall
     * plus that player's current 14 tiles, and cardCounts is reset to that pool at the end, so
     * applyHand can subtract the chosen hand from it.
     */
    private void dealHands(int candidateCount) {
        this.hands = new byte[candidateCount][];
        this.candidateMeldTiles = new byte[candidateCount][];
        this.candidateMeldTypes = new byte[candidateCount][];

        int i;
        for (i = 0; i < candidateCount; ++i) {
            this.hands[i] = new byte[14];
            this.candidateMeldTiles[i] = new byte[5];
            this.candidateMeldTypes[i] = new byte[5];
        }

        this.candidatePatterns = new int[candidateCount];
        this.scratchPlayer = new MahjongPlayer(this, this.dealer, this.players[this.dealer].isHuman);
        this.scratchPlayer.adjustRanges();
        int[] buffer = new int[35];
        this.countTiles(buffer);

        // Putting the hand's tiles back in the pool lets candidates reuse them.
        for (i = 0; i < 14; ++i) {
            ++buffer[this.players[this.currentPlayer].hand[i]];
        }

        int index = 0;

        // A hand equal slot for slot to an earlier one is rebuilt at the same index, so the loop
        // ends only with all candidates different.
        while (index < candidateCount) {
            boolean duplicate = false;
            this.buildHand(buffer, index);

            for (int other = 0; other < index; ++other) {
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

            if (!duplicate) {
                ++index;
            }
        }

        for (i = 0; i <= 34; ++i) {
            this.cardCounts[i] = (short)buffer[i];
        }

    }


    /**
     * Plans both seats' hands from cardCounts and deals them. Seats are ordered by ascending
     * handPattern, so the lower pattern plans first and takes from the full counts. It always
     * returns true, so the while loop in state 11 runs it once.
     */
    private boolean finishDealing() {
        int[] order = new int[2];

        int i;
        for (i = 0; i < 2; ++i) {
            this.players[i].setHandPattern(-1);
            order[i] = i;
        }

        boolean changed;
        do {
            changed = false;

            // With two seats this single comparison is the whole sort.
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

            while (!this.players[order[i]].buildPlan()) {
                ++guard;
                if (guard > 3) {
                    guard = 0;
                    this.players[order[i]].setHandPattern(-1);
                }
            }
        }

        // The wall is what both plans left.
        this.buildWall();

        for (i = 0; i < 2; ++i) {
            this.players[i].dealPlannedHand();
            // Waits are computed over 14 tiles for the current seat and 13 for the other.
            this.players[i].updateWaits(i == this.currentPlayer ? 14 : 13, true);
        }

        // The counts are cleared once dealing is done; from here on the wall is the tile pool.
        for (i = 1; i <= 34; ++i) {
            this.cardCounts[i] = 0;
        }

        this.currentPlayer = this.dealer;
        return true;
    }


    /**
     * Takes back the newest discard, returning its kind, or -1 when there is none. The seat's row
     * count drops too, and dirty forces a full redraw.
     */
    private int popDiscard() {
        if (this.discardCount == 0) {
            return -1;
        } else {
            short value = this.discardedTiles[this.discardCount - 1];
            this.seatDiscardCounts[this.discardSeats[this.discardCount - 1]]--;
            --this.discardCount;
            this.dirty = true;
            return value;
        }
    }


    /**
     * Discards beyond 60 in total are ignored. The order of discards is kept in discardedTiles and
     * discardSeats, and the per-seat rows are kept in seatDiscards.
     */
    public final void pushDiscard(int tileIndex, int seat) {
        if (this.discardCount < 60) {
            this.discardedTiles[this.discardCount] = (short)tileIndex;
            this.discardSeats[this.discardCount] = (short)seat;
            this.seatDiscards[seat][this.seatDiscardCounts[seat]] = (short)tileIndex;
            ++this.seatDiscardCounts[seat];
            ++this.discardCount;
            // Once a seat reaches 30 or more tiles, each new full row scrolls the visible three
            // rows, so a redraw is flagged.
            if (this.seatDiscardCounts[seat] % 10 == 0 && this.seatDiscardCounts[seat] >= 30) {
                this.dirty = true;
            }

        }
    }


	// take a single meld (chow/pung/pair/single) from the tile pool
	// returns false if no such meld can be formed
	public final boolean takeMeld(int kind, int tile, short[] meld, int pos, boolean apply) {
		// Example: kind 1 at tile 5 with one each of 5, 6 and 7 writes 5, 6, 7 to meld[pos] onward
		// and lowers each count. A kind other than 1, 2, 5 or 6 changes nothing and returns true.
		switch (kind)
		{
			case 1: // chow
				if ((cardCounts[tile] < 1) || (cardCounts[tile + 1] < 1) || (cardCounts[tile + 2] < 1))
				{
					return false;
				}
				if (apply) {
					cardCounts[tile]--;
					cardCounts[tile + 1]--;
					cardCounts[tile + 2]--;
					meld[pos] = (short)tile;
					meld[pos + 1] = (short)(tile + 1);
					meld[pos + 2] = (short)(tile + 2);
				}
				break;
			case 2: // pung
				if (cardCounts[tile] < 3) {
					return false;
				}
				if (apply) {
					cardCounts[tile] -= 3;
					meld[pos + 2] = (short)tile;
					meld[pos + 1] = (short)tile;
					meld[pos] = (short)tile;
				}
				break;
			case 5: // pair
				if (cardCounts[tile] < 2) {
					return false;
				}
				if (apply) {
					cardCounts[tile] -= 2;
					meld[pos + 1] = (short)tile;
					meld[pos] = (short)tile;
				}
				break;
			case 6: // single
				if (cardCounts[tile] < 1) {
					return false;
				}
				cardCounts[tile]--;
				meld[pos] = (short)tile;
				break;
		}
		return true;
	}


	// (inverse of takeMeld) restore the meld's tiles back into the tile pool.
	public final void restoreMeld(int kind, int tile) {
		// Returns to the pool the tiles takeMeld removed; a tile outside 1 to 34 is ignored.
		if ((tile < 1) || (tile >= 35)) {
			return;
		}
		switch (kind)
		{
			case 1: // chow
				cardCounts[tile]++;
				cardCounts[tile + 1]++;
				cardCounts[tile + 2]++;
				break;
			case 2: // pung
				cardCounts[tile] += 3;
				break;
			case 5: // pair
				cardCounts[tile] += 2;
				break;
			case 6: // single
				cardCounts[tile]++;
				break;
		}
	}


	/**
	 * Only records the MIDlet and goes full screen; resources load later through state 0.
	 */
	public MahjongCanvas(MyMIDlet midlet) {
	  this.midlet = midlet;
	  setFullScreenMode(true);
	}


	/**
	 * Synchronized like the frame body in run(); a new call replaces gameThread, which makes any
	 * running loop leave after its frame.
	 */
	public final synchronized void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}


	/**
	 * Draws the six-button bar at y 258 from actionBarImage, four frames stacked vertically: frame
	 * 0 for the whole bar, frame 1 for disabled buttons, frame 2 for enabled ones and frame 3 for
	 * the selected one.
	 */
	private void paintTileBar(Graphics g)
	{

		int w = actionBarImage.getWidth();
		int h = actionBarImage.getHeight();

		// The strip holds 4 frames, each a quarter of the image height.
		h = h / 4;
		// The bar area is repainted with background first.
		g.setClip(0, 258, w, h);
		paintBackground(g, false);
		// Draw the default frame.
		g.drawImage(actionBarImage, 0, 258, Graphics.LEFT|Graphics.TOP);

		// Draw each button's state frame.
		for(int i = 0; i < 6; ++i)
		{
			// The selected button is skipped here and drawn last.
			if(i != barIndex)
			{
				// The left border is 7 wide and each frame 23; the last button runs to the end.
				g.setClip(7+i*23, 258, i==5?w-i*23:23, h);
				g.drawImage(actionBarImage, 0, 258 - h*(actionEnabled[i]?2:1), Graphics.LEFT|Graphics.TOP);
			}
		}

		if(barIndex >= 0)
		{
			// The selected button uses the fourth frame.
			g.setClip(7+barIndex*23, 258, barIndex==5?w-115-14:23, h);
			g.drawImage(actionBarImage, 0, 258-h*3, Graphics.LEFT|Graphics.TOP);
		}

	}


	/**
	 * LEFT and RIGHT step barIndex round the six buttons to the next enabled one, stopping after
	 * six steps, which lands back at the start when none is enabled. The left soft key or FIRE
	 * selects, the right soft key cancels.
	 */
	private void handleTileBarKey(int keycode)
	{
		int gameAction = 0, select = 0;
		if((keycode != -6) && (keycode != -7))
		{
			gameAction = getGameAction(keycode);
		}
		// Soft keys first.
		System.out.println("keycode=" + keycode);
		switch(keycode)
		{
			case -6:// left softbutton
				// Select the highlighted action.
				select = 1;
				break;
			case -7:// right softbutton, cancel.
				handleSubMenu(false);
				break;
			default:
				break;
		}

		// Then the game actions.
		switch(gameAction)
		{
			case Canvas.LEFT:
				if(barIndex >= 0)
				{
					for(int i = 0; i < 6; ++i)
					{
						// Adding 6 keeps the index non-negative, so from 0 it moves to 5.
						barIndex = (barIndex + 6 - 1)%6;
						if(actionEnabled[barIndex])
						{
							break;
						}
					}
				}
				break;
			case Canvas.RIGHT:
				if(barIndex >= 0)
				{
					for(int i = 0; i < 6; ++i)
					{
						barIndex = (barIndex + 1)%6;
						if(actionEnabled[barIndex])
						{
							break;
						}
					}
				}
				break;
			case Canvas.FIRE:
				select = 1;
				break;
			default:
				break;
		}

		if(select != 0)
		{
			handleSubMenu(true);
		}

	}


	/**
	 * barIndex defaults to button 5 when enabled, else -1. A shown bar prefers the highest enabled
	 * of buttons 0 to 4; hiding it (mode 0) forces a full repaint instead.
	 */
	private void setBarMode(int mode)
	{
		barMode = mode;
		barIndex = actionEnabled[5]?5 : -1;
		if(barMode != 0)
		{
			for(int i = 5 - 1; i >= 0; --i)
			{
				if(actionEnabled[i])
				{
					barIndex = i;
					return;
				}
			}
		}
		else
		{
			dirty = true;
		}
	}


	// Enable the actions that mode offers.
	private void setAvailableActions(int mode)
	{
		// Clear the previous setting.
		clearFlags();

		// Enable the actions that mode offers.
		if((mode & 8) != 0)
		{
			// Claim bits map to buttons 8 to 4, 4 to 2, 2 to 1 and 1 to 0; handleSubMenu turns
			// buttons 0, 1, 2 and 4 back into claimChoice 1, 2, 4 and 8, the same bits.
			actionEnabled[4] = true;
		}
		if((mode & 4) != 0)
		{
			actionEnabled[2] = true;
		}

		if((mode & 2) != 0)
		{
			actionEnabled[1] = true;
		}

		if((mode & 1) != 0)
		{
			actionEnabled[0] = true;
		}

		// The last button is off.
		actionEnabled[5] = false;

		// Set the bar's mode.
		setBarMode(2);
	}


	// Buttons enabled at the start of a turn.
	private void setActionsForTurn()
	{
		// Clear the previous setting.
		clearFlags();

		// Button 4 needs stateFlags bit 0x2 clear and a hand that evaluateHand(0) scores;
		// tryClaimDiscard uses the same test.
		if(((players[currentPlayer].stateFlags&2) == 0) && (players[currentPlayer].evaluateHand(0) != 0))
		{
			actionEnabled[4] = true;
		}

		// Riichi and kong only while no riichi is declared or pending.
		if((players[currentPlayer].riichiTurn < 0) && !(players[currentPlayer].declaringRiichi))
		{
			// Button 3 needs isConcealed, and button 2 needs at least one kong from findKongs.
			if(players[currentPlayer].isConcealed())
			{
				actionEnabled[3] = true;
			}

			if(players[currentPlayer].findKongs() > 0)
			{
				actionEnabled[2] = true;
			}
		}

		// The last button is always on.
		actionEnabled[5] = true;

		// Set the bar's mode.
		setBarMode(1);
	}


	/**
	 * Footer text for the highlighted skill is string 57 + skillIndex, with colour codes removed
	 * so the measured width matches what drawFooterMessage scrolls; scrolling restarts at 0.
	 */
	private void loadSkillText() {

		footerText = lookupString(57 + skillIndex);

		footerText = stripColorCodes(footerText);
		footerTextWidth = (short) measureWidth(footerText);
		footerScroll = 0;
	}


	private void chooseOption(int index)
	{
		chosenIndex = index;

		// In gameMode 0 the offset is 2 for an opponent already played and 8 for a new one; modes
		// 1 and 2 use the fixed bases 62 and 50.
		int characterOffset = 0;

		switch (gameMode)
		{
		case 0:
			if ((visitedSpots & 1 << chosenIndex) != 0) {
				characterOffset = 2;
			}
			else {
				characterOffset = 8;
			}
			break;
		case 1:
			characterOffset = 62;
			break;
		case 2:
			characterOffset = 50;
			break;
		}


		// Example: with gameMode 1 and index 3 the title string is 62 + 3 = 65.
		int titleStringIndex = characterOffset + chosenIndex;

		// The script plays while state 10 runs setupTurn on the next frame and moves on to
		// dealing.
		startScript(titleStringIndex);

		scriptPanel.setFlags(0, 4);

		setState(10);
	}



	/**
	 * When the current seat's hand scores, a seat with isHuman set is made the winner at once and
	 * true is returned; otherwise the turn buttons are offered and false is returned. Callers go
	 * to state 23 only on true.
	 */
	private boolean tryClaimDiscard()
	{
		boolean prompted = false;

		if(((players[currentPlayer].stateFlags&2) == 0) && (players[currentPlayer].evaluateHand(0) != 0))
		{
			// A human player acts through the bar.
			if(players[currentPlayer].isHuman)
			{
				attacker = currentPlayer;

				players[currentPlayer].setAnimation(4, 1000);
				players[1 - currentPlayer].setExpression(2, 1000);

				prompted = true;
			}
			else
			{
				setActionsForTurn();
			}
		}

		return prompted;
	}


	private boolean canRankUp()
	{
		// Thresholds are readNumber(14 + playerRank), so rank 3 needs baseScore at least
		// readNumber(17), plus bit 3 of visitedSpots in gameMode 0. gameMode 2 never ranks up.
		if(playerRank < 19)
		{
			// The mask reads the entry as unsigned. playerRank below 19 keeps the index at 33 or
			// less.
			int val = (readNumber(13 + playerRank + 1) & 0xffff);
			if(baseScore >= val)
			{
				if(gameMode == 1)
				{
					return true;
				}
				if(gameMode == 0)
				{
					// In mode 0 entries past 5 need only the score. Lower ones also need their
					// visitedSpots bit.
					if(playerRank > 5)
					{
						return true;
					}
					if((visitedSpots & (1 << playerRank)) != 0)
					{
						return true;
					}
				}
			}
		}

		return false;
	}


	private boolean canUseSkill()
	{
		// Skill 3 is blocked while riichiTurn is set or when findReadyDiscard(false) finds a
		// discard; skill 4 is only for the dealer on turn 0 with no melds; other skills are always
		// allowed.
		boolean enabled = true;
		switch(skillIndex)
		{
			case 3:
				enabled = true;
				if(players[currentPlayer].riichiTurn >= 0)
				{
					enabled = false;
				}
				else
				{
					if(players[currentPlayer].findReadyDiscard(false) != -1)
					{
						enabled = false;
					}
				}
				break;
			case 4:
				if((dealer != currentPlayer) || ((players[currentPlayer].turnNumber != 0) || (players[currentPlayer].meldCount != 0)))
				{
					enabled = false;
				}
				break;
		}

		return enabled;
	}


	public final void keyPressed(int keyCode)
	{
		// While hidden only the right soft key does anything: it resumes painting and restarts
		// tracks 2 and 3 looping (-1) or tracks 4 to 6 once.
		if(hidden)
		{
			if(keyCode == -7)
			{
				pendingDraw = true;
				hidden = false;
				dirty = true;
				if(music != null)
				{
					switch(musicTrack)
					{
						case 2:
						case 3:
							playIfEnabled(musicTrack, 3, -1);
							return;
						case 4:
						case 5:
						case 6:
							playIfEnabled(musicTrack, 3, 1);
							break;
					}
				}
			}
			return;
		}

		// A key press ends an active bubble's timer; with action bit 1 the bubble also takes the key.
		if((bubble != null) && (bubble.isActive && bubble.shouldClose()))
		{
			return;
		}

		// With a menu open the menu takes every key, except in state 2 where keys are dropped.
		if(menuOpen)
		{
			if(state == 2)
			{
				return;
			}
			handleMenuKey(keyCode);
			return;
		}

		// A focused dialog takes the key first.
		if((dialog != null) && (dialog.focused) && (dialog.handleKey(keyCode)))
		{
			return;
		}

		// Then a running script.
		if(scriptActive)
		{
			scriptPanel.handleKey(keyCode);
			return;
		}

		// The help screen takes keys only once it is loaded.
		if(halted && finished)
		{
			handleHelpKey(keyCode);
			return;
		}

		if(barMode != 0)
		{
			handleTileBarKey(keyCode);
			return;
		}

		// Soft keys get no game action, so they never count as a direction or FIRE.
		int gameAction = 0;

		if((keyCode != -6) && (keyCode != -7))
		{
			gameAction = getGameAction(keyCode);
		}

		switch(state)
		{
		case 2:
			// The options screen.
			switch(keyCode)
			{
				// Right soft leaves the options screen without copying the edits.
				case -7:
					restoreState();
					break;
				case -6:
					// Edits go to editVolume and editFlags. Only this key copies them into the
					// live settings, so the right soft key drops them.
					volume = editVolume;
					optionFlags = editFlags;
					if((optionFlags & 2) == 0)
					{
						music.stopPlayer(true);
					}
					else if((musicTrack == 3) || (musicTrack == 2))
					{
						playIfEnabled(musicTrack, 3, -1);
					}
					music.setVolume(volume, false);
					saveOptions();
					restoreState();
					break;
			}
			switch(gameAction)
			{
				// UP wraps from row 0 to row 3 and DOWN from row 3 to row 0.
				case Canvas.UP:
					optionIndex--;
					if(optionIndex < 0)
					{
						optionIndex = 3;
					}
					break;
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.FIRE:
					{
						// Rows 0, 2 and 3 toggle bits 0x1, 0x2 and 0x4 of editFlags; row 1 moves
						// editVolume within 0 to 5 with LEFT and RIGHT only.
						int bit = 0;
						switch(optionIndex)
						{
							case 0:
								bit = 1;
								break;
							case 1:
								if((gameAction == Canvas.LEFT) && (editVolume > 0))
								{
									editVolume--;
								}
								if((gameAction == Canvas.RIGHT) && (editVolume < 5))
								{
									editVolume++;
								}
								break;
							case 2:
								bit = 2;
								break;
							case 3:
								bit = 4;
								break;
						}
						if(bit != 0)
						{
							if((editFlags & bit) == 0)
							{
								editFlags |= bit;
							}
							else
							{
								editFlags &= ~bit;
							}
						}
						break;
					}
				case Canvas.DOWN:
					optionIndex++;
					if(optionIndex >= 4)
					{
						optionIndex = 0;
					}
					break;
			}
			return;
		case 4:
		case 40:
			// FIRE or the left soft key speeds the scrolling text to 10 px per frame.
			if((gameAction != Canvas.FIRE) && (keyCode != -6))
			{
				break;
			}
			animStep = 10;
			return;
		case 5:
		case 7:
			// Keys act only while a slot is being chosen (subState 1).
			if(subState == 1)
			{
				int select = 0;
				switch(keyCode)
				{
					case -7:
						confirmChoice(false);
						break;
					case -6:
						select = 1;
						break;
				}
				switch(gameAction)
				{
					case Canvas.LEFT:
					case Canvas.RIGHT:
						// A new repeat starts only when none is running. slidePhase 2 arms it, with
						// direction -1 or +1.
						if(slidePhase == 0)
						{
							slidePhase = 2;
							slideDirection = (byte)(gameAction == Canvas.LEFT ? -1 : 1);
							slideTick = 0;
						}
						break;
					case Canvas.FIRE:
						select = 1;
						break;
				}
				if(select != 0)
				{
					confirmChoice(true);
					return;
				}
			}
			break;
		case 6:
			{
				// dir indexes mapLinks: 0 up, 1 down, 2 left, 3 right.
				int dir = -1;
				switch(keyCode)
				{
					case -6:
						// The left soft key opens menu 1 over the map.
						initMenuItems(1);
						break;
				}
				switch(gameAction)
				{
					case Canvas.UP:
						dir = 0;
						break;
					case Canvas.LEFT:
						dir = 2;
						break;
					case Canvas.RIGHT:
						dir = 3;
						break;
					case Canvas.DOWN:
						dir = 1;
						break;
					case Canvas.FIRE:
						selectMapItem();
						break;
				}
				short next;
				if((dir >= 0) && ((next = mapLinks[mapSpot * 4 + dir]) >= 0))
				{
					mapSpot = next;
					resetStatus();
					return;
				}
				break;
			}
		case 9:
		case 31:
			{
				// State 31 takes keys only in subState 0, while the grid waits for a choice.
				if((state != 9) && ((state != 31) || (subState != 0)))
				{
					break;
				}

				int step = 0;
				int select = 0;

				// The grid is 3 by 2. UP and DOWN jump 3 between rows; LEFT and RIGHT wrap within
				// a row, so LEFT from 3 goes to 5 and RIGHT from 2 goes to 0.
				switch(gameAction)
				{
					case Canvas.UP:
					case Canvas.DOWN:
						step = 3;
						if(skillIndex >= 3)
						{
							step = -3;
						}
						break;
					case Canvas.LEFT:
						if((skillIndex % 3) > 0)
						{
							step = -1;
							break;
						}
						step = 2;
						break;
					case Canvas.RIGHT:
						if((skillIndex % 3) < 2)
						{
							step = 1;
							break;
						}
						step = -2;
						break;
					case Canvas.FIRE:
						select = 1;
						break;
				}

				switch(keyCode)
				{
					// Right soft leaves state 31 back to the hand in state 17; in state 9 it
					// advances subState, which ends the grid intro.
					case -7:
						if(state == 31)
						{
							dialog = resetTextBox(dialog);
							setState(17);
							break;
						}
						subState++;
						break;
					case -6:
						select = 1;
						break;
				}

				// A skill is confirmed only when its counter is above 0, 127 included.
				if((select != 0) && (state == 31) && (flagBytes[skillIndex] > 0))
				{
					subState = 1;
				}

				if(step != 0)
				{
					skillIndex += step;
					loadSkillText();
					return;
				}
				break;
			}
		case 17:
			if(subState == 0)
			{
				// Right soft shows the turn buttons and left soft opens menu 2.
				switch(keyCode)
				{
					case -7:
						setActionsForTurn();
						break;
					case -6:
						initMenuItems(2);
						break;
				}
				// The hand cursor is locked while the player holds a claim turn and optionFlags bit 1
				// is set.
				if((players[0].riichiTurn >= 0) && ((optionFlags&1) != 0))
				{
					break;
				}
				switch(gameAction)
				{
					case Canvas.LEFT:
						if(players[currentPlayer].riichiTurn < 0)
						{
							// The cursor wraps between meldCount * 3 and 13; with 2 melds it runs
							// 6 to 13.
							scores[0]--;
							if(scores[0] < (players[currentPlayer].meldCount * 3))
							{
								scores[0] = 13;
							}
						}
						break;
					case Canvas.RIGHT:
						if(players[currentPlayer].riichiTurn < 0)
						{
							scores[0]++;
							if(scores[0] >= 14)
							{
								scores[0] = (players[currentPlayer].meldCount * 3);
							}
						}
						break;
					case Canvas.FIRE:
						discardAtCursor();
						break;
				}
			}
			break;
		case 21:
			switch(gameAction)
			{
				case Canvas.LEFT:
					// Adding candidateCount before subtracting keeps the remainder non-negative
					// when the cursor is 0.
					players[currentPlayer].selectKongOption((players[currentPlayer].candidateIndex + players[currentPlayer].candidateCount - 1) % players[currentPlayer].candidateCount);
					break;
				case Canvas.RIGHT:
					players[currentPlayer].selectKongOption((players[currentPlayer].candidateIndex + 1) % players[currentPlayer].candidateCount);
					break;
				case Canvas.FIRE:
					handleClaim(true);
					break;
			}
			if(keyCode == -7)
			{
				handleClaim(false);
				return;
			}
			break;
		case 22:
			switch(gameAction)
			{
				case Canvas.LEFT:
					players[activeIndex].selectChowOption((players[activeIndex].candidateIndex + players[activeIndex].candidateCount - 1) % players[activeIndex].candidateCount);
					break;
				case Canvas.RIGHT:
					players[activeIndex].selectChowOption((players[activeIndex].candidateIndex + 1) % players[activeIndex].candidateCount);
					break;
				case Canvas.FIRE:
					handleCommit(true);
					break;
			}
			if(keyCode == -7)
			{
				handleCommit(false);
				return;
			}
			break;
		case 24:
			if((gameAction != Canvas.FIRE) && (keyCode != -6))
			{
				break;
			}
			// In subState 2 the key sets dealOffset to 1, in 3 it moves past the wait for a key,
			// and in the other steps it jumps animFrame to the current delay so the wait ends next
			// frame.
			if(subState == 2)
			{
				dealOffset = 1;
			}
			else if(subState == 3)
			{
				subState++;
			}
			else if(subState <= 4)
			{
				animFrame = SHAKE_DELAYS[subState];
			}
			return;
		case 25:
			// Skips the current wait the same way as state 24.
			if(subState <= 4)
			{
				animFrame = RESULT_DELAYS[subState];
				return;
			}
			break;
		case 26:
			// The banner waits in subState 3 for FIRE or either soft key; bannerLoaded is cleared
			// for the next banner.
			if(subState == 3)
			{
				if((gameAction == Canvas.FIRE) || ((keyCode == -6) || (keyCode == -7)))
				{
					subState++;
					bannerLoaded = false;
					return;
				}
			}
			break;
		case 33:
			switch(subState)
			{
				case 0:
					switch(gameAction)
					{
					case Canvas.LEFT:
						scores[0]--;
						if(scores[0] < (players[currentPlayer].meldCount * 3))
						{
							scores[0] = 13;
						}
						break;
					case Canvas.RIGHT:
						scores[0]++;
						if(scores[0] >= 14)
						{
							scores[0] = (players[currentPlayer].meldCount * 3);
						}
						break;
					case Canvas.FIRE:
						// pickedTile starts on the tile under the hand cursor, which the search
						// loops below always accept.
						pickedTile = players[currentPlayer].hand[scores[0]];
						dirty = true;
						subState++;
						break;
					default:
						break;
					}
					break;
				case 1:
					switch(keyCode)
					{
					case -7:
						confirmTile(false);
						break;
					default:
						break;
					}
					// Keys handled inside this state.
					switch(gameAction)
					{
					case Canvas.UP:
					case Canvas.LEFT:
						// Moves down one kind at a time, wrapping from 1 to 34, until a kind still
						// in the wall or the hand tile itself is reached; the hand tile makes sure
						// the loop ends.
						do
						{
							pickedTile--;
							if(pickedTile < 1)
							{
								pickedTile = 34;
							}
						}
						while(((!containsTile(pickedTile)) && (pickedTile != players[currentPlayer].hand[scores[0]])));
						break;

					case Canvas.DOWN:
					case Canvas.RIGHT:
						do
						{
							pickedTile++;
							if(pickedTile >= 35)
							{
								pickedTile = 1;
							}
						}
						while(((!containsTile(pickedTile)) && (pickedTile != players[currentPlayer].hand[scores[0]])));
						break;

					case Canvas.FIRE:
						confirmTile(true);
						break;
					default:
						break;
					}
					break;
				default:
					break;
			}
			if(pickedTile >= 35)
			{
				// Going past the last tile stops at tile 34.
				pickedTile = 34;
				return;
			}
			break;
		case 34:
			if(subState == 1)
			{
				switch(gameAction)
				{
					// menuChoice wraps over the three candidate hands, and FIRE lets state 34
					// apply the choice.
					case Canvas.UP:
						menuChoice--;
						if(menuChoice < 0)
						{
							menuChoice = 2;
						}
						break;
					case Canvas.DOWN:
						menuChoice++;
						if(menuChoice >= 3)
						{
							menuChoice = 0;
						}
						break;
					case Canvas.FIRE:
						// Confirm.
						subState = 2;
						break;
				}
				return;
			}
			break;
		case 97:
			switch(subState)
			{
				case 0:
					switch(keyCode)
					{
						case -7:
							albumRequested = false;
							albumLaidOut = false;
							setState(1);
							break;
					}

					// grid of two rows with three items each
					switch(gameAction)
					{
					case Canvas.UP:
					case Canvas.DOWN:
						// UP and DOWN switch rows, so 1 becomes 4 and 4 becomes 1.
						gridIndex += gridIndex < 3 ? 3 : -3;
						break;
					case Canvas.LEFT:
						if(gridIndex % 3 == 0)
						{
							// LEFT from the first column wraps to the row's last, so 3 becomes 5;
							// RIGHT from 5 wraps to 3.
							gridIndex = (gridIndex / 3 + 1) * 3 - 1;
						}
						else
						{
							gridIndex--;
						}
						break;
					case Canvas.RIGHT:
						gridIndex = gridIndex / 3 * 3 + (gridIndex + 1) % 3;
						break;
					case Canvas.FIRE:
						// A locked entry shows notice 31 instead of opening.
						if(!buttonFlags[gridIndex])
						{
							showNotice(0, lookupString(31), 30);
							return;
						}
						setPhase(1);
						break;
					default:
						break;
					}
					break;
				case 1:
					// In subState 1 any key returns to the grid.
					setPhase(0);
					break;
			}
			return;
		case 100:
			// A key ends the current logo's wait by jumping animFrame to its delay.
			if(logoIndex < LOGO_DELAYS.length)
			{
				animFrame = LOGO_DELAYS[logoIndex - 1];
				return;
			}
			break;
		}
	}


	public final void keyReleased(int keyCode)
	{
		if(halted && finished)
		{
			return;
		}
	}


	/**
	 * State 14 discards from discardSlot on its next frame; setState does not touch discardSlot,
	 * so setting it afterwards is enough.
	 */
	private void discardAtCursor()
	{
		setState(14);

		players[currentPlayer].discardSlot = scores[0];
	}


	// shift the elements after k one place to the right and put val at k
	private static void insertIntoArray(int[] arr,int k,int val)
	{
		int i;
		for(i = arr.length - 1; i >  k; --i)
		{
			arr[i] = arr[(i - 1)];
		}
		arr[i] = val;
	}


	// Sets up the menu items.
	private void initMenuItems(int type)
	{
		// Type 0 is the title menu, 1 the menu opened from the map (state 6) and 2 the one opened
		// from the hand (state 17); each loads its frame list into menuRowFrames before layoutMenu
		// lists the visible rows.
		switch(type)
		{
			case 0:
				// The title menu.
				if(dropDone)
				{
					openMenu(0);

					// menuRowFrames holds 8 entries and mainMenu fills 6, so both optional
					// inserts below push out only trailing entries.
					System.arraycopy(mainMenu, 0, menuRowFrames, 0, mainMenu.length);
					// Each cleared unlockedModes bit flags its item off. A set bit inserts that item
					// into the layout.
					if((unlockedModes&2) == 0)
					{
						// For a locked item the flag hides the row and its frame is never
						// inserted, so menuRowFrames stays aligned with the visible rows.
						setItemFlag(1, 0);
					}
					else
					{
						insertIntoArray(menuRowFrames, 1, 1);
					}

					if((unlockedModes&4) == 0)
					{
						setItemFlag(2, 0);
					}
					else
					{
						insertIntoArray(menuRowFrames, 2, 2);
					}

					// Lay out the menu.
					layoutMenu();

				}
				break;
			case 1:
				openMenu(1);
				System.arraycopy(optionsMenu, 0, menuRowFrames, 0, optionsMenu.length);
				layoutMenu();
				break;
			case 2:
				openMenu(2);
				System.arraycopy(pauseMenu, 0, menuRowFrames, 0, pauseMenu.length);
				layoutMenu();
				break;
			default:
				break;
		}
	}


    private void selectMapItem() {
        if (mapSpot == 0) {
            // Index 0 starts a script whose base depends on gameMode. spotZeroScript cycles modulo
            // readNumber(41), which must not be zero.
            startScript(spotZeroScript + (gameMode == 1 ? 87 : 95));
            spotZeroScript = (short) ((spotZeroScript + 1) % readNumber(41));
        }
        // Entries run 1..6 when gameMode is 0 and 1..5 otherwise. In gameMode 0 an entry beyond playerRank
        // + 1 is locked and only shows a notice.
        if (mapSpot >= 1 && mapSpot <= (gameMode == 0 ? 6 : 5)) {
            if (playerRank < mapSpot - 1 && gameMode == 0) {
                showNotice(0, lookupString(72), 60);
                return;
            }
            // Dialog type 3 is answered in onOkSelect, where option 0 starts the match against
            // mapSpot - 1.
            dialog = setupTextBox(dialog, 3, 0, null, 30, 123, 180, 74);
            dialog.setLayoutFlags(0, 4);
            setMessage(0, lookupString(17 + mapSpot - 1));
            dialog.append(lookupString(0x79));
            String option = lookupString(0x75);
            dialog.appendLabeled(option, option);
            option = lookupString(0x74);
            dialog.appendLabeled(option, option);
            dialog.setLayoutFlags(1, 0);
            dialog.setFocused(true);
        }
    }


    public final void paint(final Graphics g) {
        // While hidden only a centred message (string 0x98) in a box is drawn; state 4 draws the
        // box border in black.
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
            g.drawRect(x - 2, y - 2, w + 3, fontHeight + 3);
            g.drawString(msg, x, y, 20);
            return;
        }
        // The loaded help screen replaces all other painting.
        if (halted && finished) {
            drawHelp(g);
            return;
        }
        // keepPainting false stops the later overlays; the shown flags decide what is drawn over
        // the scene.
        boolean keepPainting = true;
        boolean dialogShown = false;
        boolean bubbleShown = false;
        boolean sceneVisible = true;
        boolean barShown = false;
        // sceneVisible says whether the scene under the overlays is painted. Any focused dialog,
        // bubble or menu with bit 4 set covers the screen and suppresses it.
        if (dialog != null && dialog.focused) {
            dialogShown = true;
            if ((dialog.flags & 4) != 0) {
                sceneVisible = false;
            }
        }
        if (bubble != null && bubble.isActive) {
            bubbleShown = true;
            if ((bubble.actionFlags & 4) != 0) {
                sceneVisible = false;
            }
        }
        if (scriptActive && (scriptPanel.flags & 4) != 0) {
            sceneVisible = false;
        }
        if (barMode != 0) {
            barShown = true;
            // While the bar is up the scene and overlays are repainted only after dirty or
            // pendingDraw, so an unchanged frame repaints just the bar.
            keepPainting = dirty | pendingDraw;
            pendingDraw = false;
        }
        if (!sceneVisible && clearScreen) {
            sceneVisible = true;
            clearScreen = false;
            // In state 4 the screen is also cleared to black, with the clip and colour restored
            // afterwards.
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
        g.setClip(0, 0, 240, 320);
        if (sceneVisible && keepPainting) {

            switch (state) {
                case 25: {
                    // Result screen: one row per seat at y 100 and 220 with portrait, points and a
                    // cursor; the winner's portrait uses column 1.
                    g.setColor(0xA2D5EA);
                    g.fillRoundRect(0, 35, 240, 250, 49, 50);
                    g.setColor(0xffffff);
                    g.fillRoundRect(5, 40, 234 - 5, 280 - 40, 50 - 4, 46);
                    g.setColor(0x8EC9DD);
                    g.drawRoundRect(5, 40, 234 - 6, 279 - 40, 50 - 4, 46);
                    g.setColor(palette[22]);
                    g.setFont(font);
                    int rowY, cellH;
                    String text;
                    for (int i = 0; i < 2; ++i) {
                        rowY = 100 + i * 60 * 2;
                        cellH = cellsImage.getHeight() / 8;
                        int cellX = 8;
                        if (footerFrameImage == null) {
                            cellX += 3;

                        }
                        drawCell(g, players[i].portraitRow, (attacker == i) ? 1 : 2, cellX, rowY - cellH / 2, palette[15], palette[42], palette[16]);
                        text = Integer.toString(players[i].points);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(palette[22]);
                        g.drawString(text, 127 - font.stringWidth(text), rowY - fontHeight / 2, 20);
                        int cursorFrame = resultTick % 4;
                        drawCursor(g, cursorFrame, 134, rowY - 1);
                        // From subState 2 the pending change is shown with its sign beside each
                        // non-zero row.
                        if (subState == 2 && players[i].pointsChange != 0) {
                            int adj = fontHeight / 2;
                            text = ((players[i].pointsChange > 0) ? "+" : "") + Integer.toString(players[i].pointsChange);
                            g.setClip(0, 0, 240, 320);
                            g.drawString(text, 240 - 25 - font.stringWidth(text), rowY - adj, 20);
                            drawCursor(g, cursorFrame, 222, rowY - 1);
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
                    // During a script in state 1 the map scene is drawn behind it.
                    if (scriptActive) {
                        drawScene(g, 0, 0);
                        break;
                    }
                    // Title screen: background, bouncing logo and selector.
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
                    // Record carousel: from subState 1 the title (string 159 when saving, 140 when
                    // loading) and the slot record are shown.
                    if (subState >= 1) {
                        String text = lookupString((state == 7) ? 159 : 140);
                        int textWidth = font.stringWidth(text);
                        g.setColor(0xffffff);
                        g.setFont(font);
                        g.drawString(text, (240 - textWidth) / 2, 5, 20);
                        switch (slidePhase) {
                            case 0: {
                                drawRecord(g, gameMode, currentIndex, 20, 53);
                                drawSideBars(g, 0);
                                break;
                            }
                            case 1: {
                                // slide the current record out and the next one in
                                ++slideTick;
                                // 30 px per frame, so a slide reaches 240 in 8 frames.
                                int d = slideTick * 30;
                                // Adding 3 keeps the slot index non-negative: from 0 with
                                // direction -1 the next slot is 2.
                                int nextSlot = (currentIndex + slideDirection + 3) % 3;
                                if (d > 240) {
                                    d = 240;
                                }
                                drawRecord(g, gameMode, currentIndex, 20 - d * slideDirection, 53);
                                drawRecord(g, gameMode, nextSlot, 20 + (240 - d) * slideDirection, 53);
                                if (d == 240) {
                                    slidePhase = 0;
                                    currentIndex = (byte) nextSlot;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // For frames 1 and 2 the side bar in the slideDirection direction is
                                // flashed. After frame 4 the counter is reset and the slide
                                // starts.
                                ++slideTick;
                                drawRecord(g, gameMode, currentIndex, 20, 53);
                                if (slideTick > 4) {
                                    slideTick = 0;
                                    slidePhase = 1;
                                    break;
                                }
                                if (slideTick <= 2) {
                                    drawSideBars(g, slideDirection);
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
                        drawCornerMarker(g);
                    }
                    break;
                }
                case 9:
                case 31: {
                    // State 9 draws nothing before its grid phase.
                    if (state == 9 && subState < 1) {
                        return;
                    }
                    // Without dirty only the grid is redrawn, enough for cursor moves.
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
                    // A full redraw happens when dirty; otherwise only the newest discard is
                    // drawn, on the frame it lands.
                    if (dirty) {
                        paintBackground(g, true);
                        drawDiscards(g);
                    } else {
                        if (state == 14 && subState == 1 && animFrame == 0) {
                            drawDiscard(g, discardCount - 1);
                        }
                    }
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
                        drawCornerMarker(g);
                    }
                    // A redraw requested through dirtyNextFrame during this frame carries over as dirty
                    // for the next one.
                    dirty = dirtyNextFrame;
                    dirtyNextFrame = false;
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
                    drawDiscards(g);
                    meldCount = currentPlayer;
                    eventCount = 1;
                    drawSeatOverlay(g);
                    drawCounters(g);
                    drawSeats(g);
                    int tileWidth = tileImages[1].getWidth() / 9;
                    int tileHeight = tileImages[1].getHeight() / 4;
                    String msg = lookupString((subState == 0) ? 163 : 164);
                    int textWidth = font.stringWidth(msg);
                    int textGap = 2, tileGap = 2;
                    // The prompt box is the text plus 6 px of margins, widened by the tile when
                    // subState 1 shows the picked kind.
                    int dw = textWidth + textGap + 4;
                    if (subState == 1) {
                        dw += tileGap + tileWidth;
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
                        drawCardBack(g, dx += textGap + textWidth, 252 + (34 - tileHeight) / 2, pickedTile, 2, 1);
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
                            // Each candidate hand is a row of 14 tiles, 96 px apart, with a
                            // rounded rectangle round the chosen one.
                            for (int i = 0; i < 3; ++i, hy += 96) {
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
                // Token animation: state 37 draws frames 0 to 4 as animFrame grows; state 38
                // counts down and reaches -1 at animFrame 10, where drawTokenSlot repaints
                // background over the slot.
                case 37: {
                    if (animFrame == 0 && currentPlayer == 0) {
                        paintBackground(g, true);
                        drawDiscards(g);
                        drawSeatOverlay(g);
                        drawCounters(g);
                        drawSeats(g);
                    }
                    drawTokenSlot(g, riichiSeat, animFrame / 2);
                    break;
                }
                case 38: {
                    drawTokenSlot(g, riichiSeat, 4 - animFrame / 2);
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
                            // When the page is marked dirty the screen is cleared to black first.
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
                            // When no line is left on screen the page ends, and subState 2 makes
                            // updateState clear the text.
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
                    // The board image sits in the bottom-right corner, anchor 40 being RIGHT |
                    // BOTTOM.
                    if (boardImage != null) {
                        g.setClip(240 - boardImage.getWidth(), 320 - boardImage.getHeight(), boardImage.getWidth(), boardImage.getHeight());
                        g.drawImage(boardImage, 240, 320, 40);
                    }
                    break;
                }
                case 99: {
                    paintBackground(g, true);
                    drawDiscards(g);
                    drawSeatOverlay(g);
                    drawCounters(g);
                    drawSeats(g);
                    break;
                }
            }
        }
        // Overlays go bar, bubble, dialog, script, menu; a bubble or dialog whose paint returns
        // true stops the ones after it.
        if (barShown) {
            paintTileBar(g);
        }
        if (bubbleShown) {
            if (keepPainting && bubble.paint(g)) {
                keepPainting = false;
            }
        }
        if (dialogShown) {
            if (keepPainting && dialog.paint(g)) {
                keepPainting = false;
            }
        }
        if (scriptActive && keepPainting) {
            drawScript(g);
        }
        // The popup menu is drawn only in states 6 and 17.
        if (menuOpen && keepPainting && (state == 6 || state == 17)) {
            drawMenu(g);
        }
        g.setColor(0xff0000);
    }


    private boolean resolveTurn() {
        // The loop continues from the current pairIndex rather than from 0. When it returns false,
        // pairIndex still points at the pending entry, so the next call checks that same entry
        // again. An entry with claimChoice < 0 and no claimOptions is settled to 0 and skipped.
        for (; this.pairIndex < 2; ++this.pairIndex) {
            if (this.players[this.seatOrder[this.pairIndex]].claimChoice < 0) {
                if (this.players[this.seatOrder[this.pairIndex]].claimOptions != 0) {
                    this.setAvailableActions(this.players[this.seatOrder[this.pairIndex]].claimOptions);
                    return false;
                }
                this.players[this.seatOrder[this.pairIndex]].claimChoice = 0;
            }
        }
        // Only the second seat in seatOrder decides the outcome. A positive claimChoice makes it the
        // active seat in state 20; otherwise the turn passes and play goes to state 16.
        this.pairIndex = 1;
        if (this.players[this.seatOrder[this.pairIndex]].claimChoice > 0) {
            this.activeIndex = this.seatOrder[this.pairIndex];
            this.setState(20);
        } else {
            this.currentPlayer = flipIndex(this.currentPlayer);
            this.setState(16);
        }
        return true;
    }


    private void checkClaims() {
        // seatOrder holds the seat order starting from the current player. claimChoice -1 marks a seat
        // as undecided for resolveTurn. discardedTiles[discardCount - 1] requires discardCount >= 1.
        this.seatOrder[0] = this.currentPlayer;
        for (int i = 1; i < 2; ++i) {

            this.seatOrder[i] = flipIndex(this.seatOrder[i - 1]);
            this.players[this.seatOrder[i]].claimChoice = -1;
            this.players[this.seatOrder[i]].evaluateClaims(this.discardedTiles[this.discardCount - 1]);
            if (i >= 2) {
                this.players[this.seatOrder[i]].claimOptions &= 0xFFFFFFFE;
            }
        }
        this.pairIndex = 1;
        // Only seats with isHuman set compute their choice here; for the others resolveTurn offers
        // the claim buttons.
        for (int j = 1; j < 2; ++j) {
            if (this.players[this.seatOrder[j]].isHuman) {
                this.players[this.seatOrder[j]].computeClaimChoice();
            }
        }
    }


    public final void onOkSelect(final TextPanel textPanel) {
        this.mode = textPanel.type;
        this.frameCount = textPanel.currentRange;
        this.elapsed = textPanel.rangeCount;
        // Answers arrive by panel type, with frameCount as the chosen option's index.
        switch (this.mode) {
            case 5: {
                // Type 5, option 0: the match ends, seat 0's points, capped at its stake, go back
                // into baseScore and the map (state 6) resumes.
                if (this.frameCount == 0) {
                    // points is capped at startPoints before it feeds baseScore.
                    if (this.players[0].points > this.players[0].startPoints) {
                        this.players[0].points = this.players[0].startPoints;
                    }
                    this.baseScore = this.baseValue + this.players[0].points;
                    this.setState(6);
                    break;
                }
                this.dirty = true;
                break;
            }
            case 10: {
                switch (this.frameCount) {
                    // Type 10, option 0: subState 1 makes states 29 and 30 step to 2 next, which
                    // reopens the save screen.
                    case 0: {
                        this.subState = 1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                switch (this.frameCount) {
                    // Type 2, option 1 or the value 28672: the save screen goes back to choosing a
                    // slot.
                    case 1:
                    case 28672: {
                        this.setPhase(1);
                        return;
                    }
                }
                break;
            }
            case 6: {
                // Type 6: option 0 plays against chosenIndex, any other option against opponent 5.
                this.chooseOption((this.frameCount == 0) ? this.chosenIndex : 5);
                break;
            }
            case 8: {
                // Type 8, option 0: quick save and exit; if saving fails the state is remembered
                // and state 41 shows the type 7 question.
                if (this.frameCount != 0) {
                    this.dirty = true;
                    break;
                }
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
                // Type 11: option 1 goes to the title; option 0 opens the save screen with loaded
                // set, so saving then returns to the title.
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
                // Type 9: option 0 resumes the quick save in its stored mode, option 1 opens the
                // load screen for that mode.
                switch (this.frameCount) {
                    case 0: {
                        this.gameMode = this.quickSaveMode;
                        this.resumeOrStart();
                        return;
                    }
                    case 1: {
                        this.initPlayer(this.quickSaveMode);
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
                // Type 1 options are counted from the end because the first option is added only
                // when quickSaveMode is 0: the last loads a slot, the second to last starts a new
                // run with the intro (state 3), the third to last resumes the quick save.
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
                // Type 3, option 0: start the match against the spot's opponent.
                this.chosenIndex = this.mapSpot - 1;
                int option = this.chosenIndex;
                // In gameMode 1 the choice becomes option 5 with a chance of readNumber(10) percent.
                // In that case a confirmation dialog of type 6 is shown instead, and its answer
                // comes back through case 6.
                if (this.gameMode == 1 && this.randomBelow(100) < readNumber(10)) {
                    option = 5;
                }
                if (option == this.chosenIndex) {
                    this.chooseOption(option);
                    break;
                }
                this.dialog = setupTextBox(this.dialog, 6, 0, null, 30, 93, 180, 134);
                this.dialog.setLayoutFlags(0, 6 + 6);
                setMessage(0, this.lookupString(17 + this.chosenIndex));
                this.dialog.append(this.lookupString(130));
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
     * seat is a seat index (0 or 1) and 1 - seat is the opponent. Actions 1 and 2 cancel each
     * other. Action 2 by seat sets bit 0x2 on the opponent and skillActive[2] on seat. Action 1 by
     * the opponent then clears both instead of setting its own 0x8 bit, and the same holds the
     * other way round. Action 5 also cancels a pending 0x2, but still sets its own 0x4.
     */
    private void applyAction(final int seat, final int action) {
        // Seat 0 uses up one of the skill's counters unless it is 127.
        if (seat == 0) {
            if (this.flagBytes[action] != 127) {
                --this.flagBytes[action];
            }
        }
        // Most actions return to the seat's turn state, 17 or 18; actions 3 and 4 go to the tile
        // swap and redeal states instead.
        int nextState = (seat == 0) ? 17 : 18;
        switch (action) {
            case 3: {
                nextState = ((seat == 0) ? 33 : 35);
                this.pickedTile = 1;
                break;
            }
            case 4: {
                nextState = ((seat == 0) ? 34 : 36);
                break;
            }
            case 5: {
                if ((this.players[seat].stateFlags & 0x2) != 0) {
                    // 0xFFFFFFFD is ~0x2, so only the 0x2 bit is cleared.
                    this.players[seat].stateFlags &= 0xFFFFFFFD;
                    this.players[1 - seat].skillActive[2] = 0;
                }
                this.players[seat].stateFlags |= 4;
                this.players[seat].skillActive[5] = 1;
                break;
            }
            case 0: {
                this.players[1 - seat].stateFlags |= 1;
                this.players[seat].skillActive[0] = 1;
                break;
            }
            case 1: {
                if ((this.players[seat].stateFlags & 0x2) != 0) {
                    this.players[seat].stateFlags &= 0xFFFFFFFD;
                    this.players[1 - seat].skillActive[2] = 0;
                } else {
                    this.players[seat].stateFlags |= 8;
                    this.players[seat].skillActive[1] = 1;
                }
                break;
            }
            case 2: {
                if ((this.players[1 - seat].stateFlags & 0x8) != 0) {
                    this.players[1 - seat].stateFlags &= 0xFFFFFFF7;
                    this.players[1 - seat].skillActive[1] = 0;
                } else {
                    this.players[1 - seat].stateFlags |= 2;
                    this.players[seat].skillActive[2] = 1;
                }
                break;
            }
        }
        // skillUses counts every action taken.
        ++this.players[seat].skillUses;
        this.setState(nextState);
    }


    /**
     * True after 8 or more straight wins over opponent 5.
     */
    private boolean streakComplete() {
        return this.bestStreak >= 8;
    }


    public final void playOnce(final int track, final int trackFlags) {
        playIfEnabled(track, trackFlags, 1);
    }


    // plays the sound only when its bit is set in the enabled-sounds mask
    private void playIfEnabled(final int track, final int trackFlags, final int repeatCount) {
        int enabled = 0;
        // An index outside trackOptionBits throws, and that counts as disabled. Sounds are also muted
        // while input is locked.
        try {
            if ((this.optionFlags & MusicPlayer.trackOptionBits[track]) != 0) {
                enabled = 1;
            }
        } catch (Exception ex) {
        }
        if (enabled != 0 && !this.inputLocked) {
            music.play(track, trackFlags, repeatCount);
        }
    }


    // lays out the grid of buttons centred in the screen area
    private void layoutButtonGrid() {
        // Enters the album screen, sizes each button to one buttonSheet frame with
        // cardPadX/cardPadY and borderX on each side, and centres the grid in a 220 by 282 area.
        // Example: a 40 px frame gives areaWidth 52 and gridWidth 3 * 52 + 2 * 6 = 168, so left is
        // 26.
        setState(97);
        setPhase(0);
        cardWidth = buttonSheet.getWidth() / 2;
        cardHeight = buttonSheet.getHeight();
        areaWidth = cardWidth + (cardPadX + borderX) * 2;
        areaHeight = cardHeight + (cardPadY + borderX) * 2;
        gridWidth = gridColumns * areaWidth + (gridColumns - 1) * columnGap;
        gridHeight = gridRows * areaHeight + (gridRows - 1) * rowGap;
        int left = (220 - gridWidth) / 2;
        int top = (282 - gridHeight) / 2;
        // Positions are filled row-major. gridRows * gridColumns must equal buttonPos.length / 2,
        // which is 6; otherwise extra entries spill onto further rows.
        for (int i = 0; i < buttonPos.length; i += 2) {
            int index = i / 2;
            int column = index % gridColumns;
            int row = index / gridColumns;
            buttonPos[i] = left + column * (areaWidth + columnGap);
            buttonPos[i + 1] = top + row * (areaHeight + rowGap);
        }
        albumLaidOut = true;
        gridIndex = 0;
        // Unlock flags are read after layout; drawButton picks each button's frame from them.
        loadAlbum(buttonFlags);
    }


    // Runs one frame of game logic for the current state.
    private void updateState() {
        // Exceptions from the music player are swallowed here, so audio trouble never stops the
        // game logic below.
        try {
            // The music player is updated only when flashTicks is a multiple of 4.
            if (this.music != null && (this.flashTicks & 3) == 0) {
                this.music.fadeStep();
            }
            // This is a two-pass check. The first eligible pass with nothing playing sets
            // musicRestartPending, and the next eligible pass dispatches the event and sets fadeStep to
            // 3. While exiting, nothing is dispatched and the flag stays set.
            if ((this.state == 1 || this.state == 6) && ((this.flashTicks & 7) == 0 || this.animFrame == 1)) {
                if (this.musicRestartPending && !this.exiting) {
                    this.musicRestartPending = false;
                    this.playIfEnabled(3, 2, -1);
                    this.musicTrack = 3;
                } else if (!this.music.isPlaying()) {
                    this.musicRestartPending = true;
                }
            }
        } catch (Exception e) {}
        // Once albumRequested is set, layoutButtonGrid runs on every frame until it sets albumLaidOut.
        if (this.albumRequested && !this.albumLaidOut) {
            this.layoutButtonGrid();
        }
        // A running script whose update returns true holds the rest of the frame.
        if (this.scriptActive && this.scriptPanel.update()) {
            return;
        }
        // While menuOpen is set, game logic is suspended and only menuTick advances. The flag is
        // cleared only when the state is 2.
        if (this.menuOpen) {
            if (this.state == 2) {
                this.menuOpen = false;
                return;
            }
            ++this.menuTick;
            return;
        }
        // The help screen loads once and then holds the game; finished stops it loading again.
        if (this.halted) {
            if (!this.finished) this.loadHelp();
            return;
        }
        // A focused dialog, or a bubble that asks to hold the frame, stops game logic; a bubble
        // whose timer ran out is hidden.
        if (this.dialog != null && this.dialog.focused && this.dialog.update()) {
            return;
        }
        if (this.bubble != null && this.bubble.isActive) {
            boolean skipFrame = this.bubble.shouldHide();
            if (this.bubble.timer <= 0) this.hideTextBox();
            if (skipFrame) return;
        }
        if (this.barMode != 0) {
            return;
        }
        switch (this.state) {
            case 0: {
                // Waits for loadResources to set ready.
                if (!this.ready) break;
                this.setState(1);
                break;
            }
            case 1: {
                ++this.animFrame;
                ++this.blinkTick;
                if (this.backgroundImage == null) {
                    this.backgroundImage = this.loadImage("/bg");
                }
                this.updateDrop();
                // The menu is built only after the drop finishes and while no menu is open.
                if (!this.dropDone || this.menuOpen) break;
                this.initMenuItems(0);
                return;
            }
            case 3: {
                // A new run takes the default name (string 1) as its status text before the intro.
                this.statusText = this.lookupString(1);
                this.setState(4);
                return;
            }
            // Intro: wrap text 93, scroll until paint finds the page empty, then show notice 94
            // and start script 81 on the map.
            case 4: {
                switch (this.subState) {
                    case 0: {
                        this.wrapText(this.lookupString(93));
                        this.subState = 1;
                        break;
                    }
                    case 1: {
                        this.animOffset += this.animStep;
                        break;
                    }
                    case 2: {
                        this.clearText();
                        this.showNotice(0, this.lookupString(94), 60);
                        this.bubble.setColors(MahjongCanvas.palette[25], MahjongCanvas.palette[23], MahjongCanvas.palette[24]);
                        this.subState = 3;
                        break;
                    }
                    case 3: {
                        this.startScript(81);
                        this.setState(6);
                        break;
                    }
                }
                return;
            }
            case 5: 
            case 7: {
                if (this.subState != 1) {
                    ++this.animFrame;
                }
                // subState 1 holds, since animFrame does not grow while a slot is chosen and
                // confirmChoice advances it.
                if (this.animFrame > SHOW_DELAYS[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    switch (this.subState) {
                        case 1: {
                            // Entering the chooser reads each slot's record into names, slotDates,
                            // counters and hanValues for display.
                            this.saveDeclined = false;
                            for (int slot = 0; slot < 3; ++slot) {
                                this.names[slot] = "";
                                this.loadSlot(this.gameMode, slot, false);
                            }
                            break;
                        }
                    }
                }
                // Loading (5): an empty slot or a failed read goes back to choosing, success
                // restores labels, prepares a hand and opens the map. Saving (7): writes the slot,
                // reports, then returns to state 29 or 30 when that was saved on entry, to the
                // title when loaded is set, or to the map.
                if (this.subState > 2) {
                    if (this.state == 5) {
                        if (this.names[this.currentIndex].equals("")) {
                            this.setPhase(1);
                            return;
                        }
                        if (!this.loadSlot(this.gameMode, this.currentIndex, true)) {
                            this.showNotice(0, this.lookupString(139), 60);
                            this.bubble.setActionFlags(2, 0);
                            this.setPhase(1);
                            return;
                        }
                        this.setupLabels();
                        this.resetGame();
                        this.setState(6);
                        return;
                    }
                    if (!this.saveSlot(this.gameMode, this.currentIndex)) {
                        this.showNotice(0, this.lookupString(158), 30);
                        this.bubble.setActionFlags(2, 0);
                        this.setPhase(1);
                        return;
                    }
                    this.showNotice(0, this.lookupString(161), 30);
                    this.bubble.setActionFlags(2, 0);
                    // A saved state (savedState) of 29 or 30 is returned to instead of starting play.
                    if (this.savedState == 29 || this.savedState == 30) {
                        this.restoreState();
                        return;
                    }
                    this.setState(this.loaded ? 1 : 6);
                    this.loaded = false;
                    return;
                }
                break;
            }
            case 6: {
                // The map music restarts on the first frame when nothing is playing.
                if (this.music != null && this.animFrame == 0 && !this.music.isPlaying()) {
                    this.playIfEnabled(3, 3, -1);
                }
                ++this.animFrame;
                ++this.blinkTick;
                // While the hint box counts down the rest of the frame is skipped.
                if (this.delayFrames > 0) {
                    --this.delayFrames;
                    return;
                }
                break;
            }
            case 9: {
                if (this.subState != 1) {
                    ++this.animFrame;
                }
                // Skill grid intro: entering subState 1 resets the cursor, and after subState 2
                // the map resumes.
                if (this.animFrame > INTRO_DELAYS[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    if (this.subState == 1) {
                        this.resetGridCursor();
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
                // Dealing: subState 1 plans and deals both hands at once and subState 2 reveals
                // them four then one at a time, alternating seats. Example from 0: the dealer
                // shows 4, 8, 12, 13, 14 and the other seat 4, 8, 12, 13.
                if (this.animFrame > ATTACK_DELAYS[this.subState]) {
                    this.animFrame = 0;
                    if (this.subState == 1) {
                        while (!this.finishDealing()) {
                        }
                    }
                    if (this.subState == 2) {
                        this.animFrame = 0;
                        if (this.players[this.currentPlayer].handSize >= 14) {
                            ++this.subState;
                        } else if (this.players[this.currentPlayer].handSize >= 12) {
                            // Seats at 12 tiles take single tiles from here on. The dealer seat
                            // may reach 14 and any other seat stops at 13. Example: the dealer seat
                            // goes 12 -> 13 -> 14 while the other goes 12 -> 13 and then only has
                            // its turn passed.
                            if (this.currentPlayer == this.dealer || this.players[this.currentPlayer].handSize < 13) {
                                this.players[this.currentPlayer].setTileStyle(2, this.players[this.currentPlayer].handSize, 1);
                                ++this.players[this.currentPlayer].handSize;
                            }
                            this.currentPlayer = this.toggleIndex(this.currentPlayer);
                        } else {
                            this.players[this.currentPlayer].setTileStyle(2, this.players[this.currentPlayer].handSize, 4);
                            this.players[this.currentPlayer].handSize += 4;
                            this.currentPlayer = this.toggleIndex(this.currentPlayer);
                        }
                    } else {
                        ++this.subState;
                    }
                    // On reaching subState 3 both seats run fillRange(0) before subState 4 ends
                    // the dealing.
                    if (this.subState == 3) {
                        for (int seat = 0; seat < 2; ++seat) {
                            this.players[seat].fillRange(0);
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
                // Reveal: hands of seats with negative riichiTurn are styled 2, then 0, with every
                // hand sorted; then state 13.
                switch (++this.subState) {
                    case 1: {
                        for (int seat = 0; seat < 2; ++seat) {
                            // Only seats with a negative riichiTurn have their whole hand marked
                            // with risk 2 and then reset to 0 in the next step.
                            if (this.players[seat].riichiTurn < 0) {
                                this.players[seat].setTileStyle(2, 0, this.players[seat].handSize);
                            }
                            this.players[seat].sortLooseTiles();
                        }
                        break;
                    }
                    case 2: {
                        for (int seat = 0; seat < 2; ++seat) {
                            if (this.players[seat].riichiTurn >= 0) continue;
                            this.players[seat].setTileStyle(0, 0, this.players[seat].handSize);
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
                // Draws doraIndicator, then slides the counter row left 8 px a frame until its
                // four tiles fit at the right edge; then the dealer wins at once, goes to 39, or
                // gets the cursor at slot 13.
                switch (this.subState) {
                    case 0: {
                        // The drawn tile is kept in doraIndicator. Its value may be -1.
                        this.doraIndicator = this.removeTile(-1);
                        ++this.subState;
                        break;
                    }
                    case 1: {
                        // Example: with 20 px tiles the row stops at 240 - 80 = 160.
                        this.columnX -= 8;
                        if (this.columnX <= 240 - this.tileImages[1].getWidth() / 9 * 4) {
                            this.columnX = 240 - this.tileImages[1].getWidth() / 9 * 4;
                            if (this.tryClaimDiscard()) {
                                this.setState(23);
                                break;
                            }
                            if (this.players[this.dealer].isHuman) {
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
                // Discard: the seat discards its chosen slot, then discardAndDraw runs, then
                // claims are checked, and discardAccepted picks state 15 or 38.
                switch (this.subState) {
                    case 0: {
                        this.players[this.currentPlayer].discardSelected();
                        this.dirty = true;
                        ++this.subState;
                        break;
                    }
                    case 1: {
                        this.discardAccepted = this.players[this.currentPlayer].discardAndDraw();
                        this.dirty = true;
                        ++this.dealtCount;
                        ++this.subState;
                        break;
                    }
                    case 2: {
                        this.checkClaims();
                        this.setState(this.discardAccepted ? 15 : 38);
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
                        // A seat's 30th turn ends the hand drawn without drawing a tile.
                        if (this.players[this.currentPlayer].turnNumber >= 30) {
                            this.drawEndImage();
                            this.setState(99);
                            break;
                        }
                        this.players[this.currentPlayer].discardSlot = -1;
                        short forcedTile = -1;
                        if (this.players[this.currentPlayer].waitCount > 0) {
                            int forcedByAction5 = (this.players[this.currentPlayer].stateFlags & 4) != 0 ? 1 : 0;
                            int forcedByAction1 = (this.players[this.currentPlayer].stateFlags & 8) != 0 && this.players[this.currentPlayer].turnNumber == 29 ? 1 : 0;
                            if (forcedByAction5 != 0 || forcedByAction1 != 0) {
                                int startOffset = this.randomBelow(this.players[this.currentPlayer].waitCount);
                                int tried = 0;
                                while (tried < this.players[this.currentPlayer].waitCount && forcedTile == -1) {
                                    // The search starts at a random offset and wraps, so every
                                    // wait tile is tried at most once. Example: waitCount 3 with
                                    // offset 2 tries waitTiles[2], [0], [1]. It stops at the first
                                    // tile takeTileByValue can supply.
                                    forcedTile = this.takeTileByValue(this.players[this.currentPlayer].waitTiles[(tried + startOffset) % this.players[this.currentPlayer].waitCount]);
                                    ++tried;
                                }
                                // The flags and their skillActive entries are cleared only when a
                                // forced draw actually succeeded. If no wait tile was available,
                                // both stay set for a later turn.
                                if (forcedTile != -1) {
                                    if (forcedByAction5 != 0) {
                                        this.players[this.currentPlayer].stateFlags &= ~4;
                                        this.players[this.currentPlayer].skillActive[5] = 0;
                                    }
                                    if (forcedByAction1 != 0) {
                                        this.players[this.currentPlayer].stateFlags &= ~8;
                                        this.players[this.currentPlayer].skillActive[1] = 0;
                                    }
                                }
                            }
                        }
                        // Without a forced tile a random wall tile is drawn; an empty wall (-1)
                        // also ends the hand drawn.
                        short drawnTile = forcedTile == -1 ? this.removeTile(-1) : forcedTile;
                        ++this.drawAttempts;
                        if (drawnTile == -1) {
                            this.drawEndImage();
                            this.setState(99);
                            break;
                        }
                        // The drawn tile goes into slot 13 and is highlighted for one step (style
                        // 2, then 0).
                        this.players[this.currentPlayer].hand[13] = drawnTile;
                        this.players[this.currentPlayer].handSize = 14;
                        this.players[this.currentPlayer].setTileStyle(2, 13, 1);
                        break;
                    }
                    case 2: {
                        this.players[this.currentPlayer].setTileStyle(0, 13, 1);
                        break;
                    }
                    case 3: {
                        // After drawing, a win goes to 23; otherwise a seat with isHuman set goes
                        // to 39 and the other to 17 with the cursor on the new tile.
                        int nextState = this.players[this.currentPlayer].isHuman ? 39 : 17;
                        if (this.tryClaimDiscard()) {
                            nextState = 23;
                        }
                        if (nextState == 17) {
                            this.scores[0] = 13;
                        }
                        this.setState(nextState);
                        break;
                    }
                }
                return;
            }
            case 17: {
                ++this.blinkTick;
                // The wait starts only when seat 0 has a riichiTurn of 0 or more and bit 1 of
                // optionFlags is set. It then lasts 15 frames before discarding from slot 13.
                if (this.players[0].riichiTurn < 0 || (this.optionFlags & 1) == 0) break;
                ++this.animFrame;
                if (this.animFrame < 15) break;
                this.setState(14);
                this.players[this.currentPlayer].discardSlot = 13;
                return;
            }
            case 18: {
                // selectDiscard chooses the tile; a seat with declaringRiichi set passes through
                // the token animation in 37 first.
                this.players[this.currentPlayer].selectDiscard();
                if (this.players[this.currentPlayer].declaringRiichi) {
                    // With riichiSeat at 1, state 37 continues to state 14 after its delay.
                    this.riichiSeat = 1;
                    this.setState(37);
                    return;
                }
                this.setState(14);
                return;
            }
            case 20: {
                switch (++this.subState) {
                    case 1: {
                        // discardCount must be at least 1 here. The tile at discardedTiles[discardCount - 1] is placed in
                        // slot 13 before decideAction looks at the hand.
                        this.players[this.activeIndex].hand[13] = this.discardedTiles[this.discardCount - 1];
                        break;
                    }
                    case 2: {
                        // decideAction sets claimResult; for 0 and 3 the discard leaves the pile
                        // and the hand size becomes 14 or 13.
                        this.claimResult = this.players[this.activeIndex].decideAction();
                        if (this.claimResult == 0 || this.claimResult == 3) {
                            this.popDiscard();
                            this.players[this.activeIndex].handSize = this.claimResult == 0 ? 14 : 13;
                        }
                        if (this.claimResult != 1) {
                            this.players[this.activeIndex].showActionBubble();
                            // claimChoice 8 also starts an animation on the other seat.
                            if (this.players[this.activeIndex].claimChoice == 8) {
                                this.players[1 - this.activeIndex].setExpression(2, 1000);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // 0 gives the claiming seat the turn with 14 tiles, 1 chooses a chow in
                        // 22, 2 and 3 draw in 16, and 4 wins in 23.
                        switch (this.claimResult) {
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
                // After subState 3 the winner's hand is set to 14 tiles and scoring (24) starts.
                if (this.subState > 3) {
                    this.players[this.attacker].handSize = 14;
                    this.setState(24);
                }
                ++this.animFrame;
                if (this.animFrame > swapDelays[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    // When the winner drew its own tile subState 1 skips its wait; after a claim
                    // the last discard is taken back in subState 2.
                    switch (this.subState) {
                        case 1: {
                            if (this.attacker != this.currentPlayer) {
                                this.players[this.attacker].fillRange(1);
                                break;
                            }
                            this.players[this.attacker].handSize = 14;
                            this.animFrame = swapDelays[this.subState];
                            break;
                        }
                        case 2: {
                            if (this.attacker != this.currentPlayer) {
                                this.popDiscard();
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
                // dealOffset to SHAKE_DELAYS[2], so the scoring list normally grows by one line per
                // frame.
                if (this.animFrame <= SHAKE_DELAYS[this.subState] && (this.subState != 2 || this.dealOffset == 1)) break;
                boolean searching = true;
                this.animFrame = 0;
                switch (++this.subState) {
                    case 1: {
                        this.players[this.attacker].scoreWinningHand();
                        this.dialog = this.setupTextBox(this.dialog, 0, 2, null, 20, 40, 200, 240);
                        this.dialog.setFlags(0, 9);
                        this.dialog.setLayoutFlags(0, 8);
                        this.dealOffset = SHAKE_DELAYS[2];
                        this.fanIndex = 0;
                        this.limitHand = false;
                        this.fanSum = 0;
                        break;
                    }
                    case 2: {
                        // Adds one scoring line per step; subState is held back until the list is done.
                        this.dialog.setFocused(true);
                        while (this.fanIndex < 42 && searching) {
                            if (this.players[this.attacker].fanValues[this.fanIndex] != 0) {
                                if (this.fanIndex < fanThresholds[1]) {
                                    this.limitHand = true;
                                }
                                String string = this.lookupString(170 + this.fanIndex);
                                // Entries in the first group are listed by name only. Other
                                // entries show a tab, their value from fanValues and the suffix
                                // string.
                                if (!this.limitHand) {
                                    string = string + '\t' + Integer.toString(this.players[this.attacker].fanValues[this.fanIndex]) + this.lookupString(129);
                                }
                                this.dialog.appendAndScroll(string);
                                // Decrementing subState cancels the increment above, so the next
                                // frame comes back to case 2 and adds the next non-zero entry.
                                // searching stops the loop after one line per call.
                                this.subState--;
                                this.fanSum += this.players[this.attacker].fanValues[this.fanIndex];
                                searching = false;
                            }
                            ++this.fanIndex;
                            // Once an entry below fanThresholds[1] has been seen, the scan stops at the
                            // end of that first group, and the remaining entries are never listed
                            // or added to fanSum.
                            if (!this.limitHand || this.fanIndex < fanThresholds[1]) continue;
                            this.fanIndex = 42;
                        }
                        // This runs only on the call where the scan ran out without adding a line.
                        // It appends one closing line: a fixed text for the first-group case,
                        // another once the total reaches readNumber(8), otherwise the running
                        // total.
                        if (this.fanIndex == 42 && searching) {
                            String string;
                            if (this.limitHand) {
                                string = this.lookupString(169);
                            } else if (this.fanSum >= this.readNumber(8)) {
                                string = this.lookupString(141);
                            } else {
                                string = this.lookupString(166) + '\t' + Integer.toString(this.fanSum) + this.lookupString(129);
                            }
                            this.dialog.append("");
                            this.dialog.appendAndScroll(string);
                        }
                        break;
                    }
                }
                return;
            }
            case 25: {
                ++this.resultTick;
                // After subState 4, advanceTurn decides the next hand or the end of the match.
                if (this.subState > 4) {
                    this.advanceTurn();
                }
                ++this.animFrame;
                if (this.animFrame > RESULT_DELAYS[this.subState]) {
                    this.animFrame = 0;
                    ++this.subState;
                    switch (this.subState) {
                        case 2: {
                            if (this.limitHand) {
                                this.players[this.attacker].pointsChange = this.readNumber(63);
                            } else if (this.fanSum >= this.readNumber(8)) {
                                this.players[this.attacker].pointsChange = this.readNumber(62);
                            } else {
                                // Below the threshold the amount comes from a table indexed by the
                                // total, so fanSum must stay under readNumber(8) for 54 +
                                // fanSum to stay inside that range. Example: total 3 reads
                                // entry 57.
                                this.players[this.attacker].pointsChange = this.readNumber(54 + this.fanSum);
                            }
                            // The amount is capped at what the other seat holds in points,
                            // and that seat is given the exact negative. Example: pending 8
                            // against a holding of 5 gives +5 and -5.
                            if (this.players[this.attacker].pointsChange > this.players[1 - this.attacker].points) {
                                this.players[this.attacker].pointsChange = this.players[1 - this.attacker].points;
                            }
                            this.players[1 - this.attacker].pointsChange = -this.players[this.attacker].pointsChange;
                            break;
                        }
                        case 3: {
                            // Both seats apply their change, the loser first.
                            int seat = this.attacker;
                            for (int i = 0; i < 2; ++i) {
                                seat = this.flipIndex(seat);
                                this.players[seat].points += this.players[seat].pointsChange;
                            }
                            break;
                        }
                    }
                    return;
                }
                break;
            }
            case 26: {
                // A match won: script, a raise of that opponent's skill counter, the opponent's
                // banner image and album flag, then the map, a rank-up, or the credits (28) for
                // opponent 5 in gameMode 0.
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
                        // increase is drawn from [readNumber(12), readNumber(11)) and then
                        // clipped. Example: value 8 with a roll of 2 is clipped to 1, ending at 9.
                        if (this.flagBytes[this.chosenIndex] != 127 && this.flagBytes[this.chosenIndex] < 9) {
                            short low = this.readNumber(12);
                            int increase = this.randomBelow(this.readNumber(11) - low) + low;
                            if (this.flagBytes[this.chosenIndex] + increase > 9) {
                                increase = 9 - this.flagBytes[this.chosenIndex];
                            }
                            this.flagBytes[this.chosenIndex] = (byte)(this.flagBytes[this.chosenIndex] + increase);
                            String string = null;
                            this.setMessage(3, this.lookupString(64 + this.chosenIndex));
                            if (increase != 0) {
                                string = this.lookupString(132);
                                string = string + increase;
                                string = string + this.lookupString(133);
                            } else {
                                string = this.lookupString(155);
                            }
                            if (this.bubble != null) {
                                this.showNotice(0, string, 90);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (!this.bannerLoaded) {
                            this.banner = this.loadImage("/g" + (this.chosenIndex + 1));
                            this.bannerLoaded = true;
                        }
                        if (!this.albumFlagSaved) {
                            this.saveAlbumFlag(this.chosenIndex, true);
                            this.albumFlagSaved = true;
                        }
                        break;
                    }
                    case 4: {
                        this.albumFlagSaved = false;
                        if (this.banner != null) {
                            this.banner = null;
                        }
                        System.gc();
                        if (this.gameMode == 0 && this.chosenIndex == 5) {
                            this.setState(28);
                            break;
                        }
                        if (this.canRankUp()) {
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
                        // Each rank-up shows notice 73 with the new rank's label in slot 2.
                        ++this.playerRank;
                        this.setMessage(2, this.lookupString(36 + this.playerRank));
                        this.showNotice(0, this.lookupString(73), 90);
                        break;
                    }
                    case 2: {
                        // Scripts are started only for playerRank 1 to 5, which is scripts 82 to 86.
                        if (this.playerRank > 5) break;
                        this.startScript(82 + this.playerRank - 1);
                        break;
                    }
                    case 3: {
                        // While canRankUp stays true, subState goes back to 0 and the sequence
                        // repeats.
                        if (this.canRankUp()) {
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
                    this.creditScene = 0;
                    this.mapSpot = 0;
                    // The first frame sets bit 2 of unlockedModes and saves options only when
                    // streakComplete() is false.
                    if ((this.unlockedModes & 2) == 0) {
                        this.unlockedModes = (short)(this.unlockedModes | 2);
                    }
                    if (!this.streakComplete()) {
                        this.saveOptions();
                    }
                }
                ++this.animFrame;
                // Every 15 frames, frame 14 starts script 44 + creditScene and frame 15 advances
                // creditScene. Example: frames 14, 29 and 44 start scripts 44, 45 and 46. The state
                // ends when creditScene reaches readNumber(6).
                if (this.animFrame % 15 == 14) {
                    this.startScript(44 + this.creditScene);
                }
                if (this.animFrame % 15 == 0) {
                    ++this.creditScene;
                    ++this.mapSpot;
                    if (this.creditScene >= this.readNumber(6)) {
                        this.setState(40);
                        return;
                    }
                }
                break;
            }
            case 29: {
                // After the credits: script 0, then the save screen in gameMode 1; a declined save
                // asks through openResultMenu, then a full streak leads to 30 and anything else to
                // the title.
                switch (++this.subState) {
                    case 1: {
                        this.startScript(0);
                        break;
                    }
                    case 2: {
                        this.gameMode = 1;
                        this.setState(7);
                        break;
                    }
                    case 3: {
                        if (!this.saveDeclined) break;
                        this.openResultMenu();
                        break;
                    }
                    case 4: {
                        this.setState(this.streakComplete() ? 30 : 1);
                        break;
                    }
                }
                return;
            }
            case 30: {
                // Sets bit 0x4, plays script 1, then sets up gameMode 2 at rank 19 with every
                // skill counter at 127, and offers saving.
                switch (++this.subState) {
                    case 1: {
                        this.unlockedModes = (short)(this.unlockedModes | 4);
                        this.saveOptions();
                        this.startScript(1);
                        break;
                    }
                    case 2: {
                        this.gameMode = 2;
                        this.playerRank = 19;
                        this.setMessage(1, this.lookupString(22));
                        this.mapSpot = 6;
                        for (int i = 0; i < 6; ++i) {
                            this.flagBytes[i] = 127;
                        }
                        this.setState(7);
                        break;
                    }
                    case 3: {
                        if (!this.saveDeclined) break;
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
                        // Blinks the chosen cell for four frames, then uses the skill if
                        // canUseSkill allows it, else shows notice 115 and returns to the grid.
                        this.autoPlay = (this.animFrame & 1) != 0;
                        ++this.animFrame;
                        if (this.animFrame < 4) return;
                        this.subState = 2;
                        return;
                    }
                    case 2: {
                        if (this.canUseSkill()) {
                            this.dialog = this.resetTextBox(this.dialog);
                            this.setState(32);
                            return;
                        }
                        this.showNotice(0, this.lookupString(115), 60);
                        this.subState = 0;
                        return;
                    }
                }
                // Outside the confirm steps the blink is reset so the cell shows steadily.
                this.animFrame = 0;
                this.autoPlay = true;
                return;
            }
            case 32: {
                // Announces a skill: seat 1 gets its script, then a notice names the user and
                // skill with a sound, then applyAction runs.
                switch (++this.subState) {
                    case 1: {
                        // Only seat 1 starts a script here.
                        if (this.currentPlayer != 1) break;
                        this.startScript(26 + this.chosenIndex);
                        break;
                    }
                    case 2: {
                        this.dirty = true;
                        break;
                    }
                    case 3: {
                        String string = null;
                        if (this.currentPlayer == 0) {
                            string = this.lookupString(1) + this.lookupString(167) + this.lookupString(64 + this.skillIndex);
                        } else {
                            string = this.lookupString(17 + this.chosenIndex) + this.lookupString(167) + this.lookupString(64 + this.pendingAction);
                        }
                        this.showNotice(0, string, 45);
                        this.playOnce(7, 0);
                        this.musicTrack = 7;
                        break;
                    }
                    case 4: {
                        this.dirty = true;
                        // Seat 1 applies pendingAction and seat 0 applies skillIndex.
                        this.applyAction(this.currentPlayer, this.currentPlayer == 1 ? this.pendingAction : this.skillIndex);
                        break;
                    }
                }
                return;
            }
            case 34: {
                switch (this.subState) {
                    case 0: {
                        // Builds three candidate hands to choose among in subState 1; subState 2
                        // applies the choice.
                        this.dealHands(3);
                        this.menuChoice = 0;
                        ++this.subState;
                        break;
                    }
                    case 2: {
                        // An exception while applying the choice still returns to the hand.
                        try {
                            this.applyHand(this.menuChoice, 3);
                            this.dirty = true;
                        } catch (Exception e) {
                        }
                        this.scores[0] = 13;
                        this.setState(17);
                        break;
                    }
                }
                return;
            }
            case 35: {
                // Automated tile swap: takes the slot pickDiscardIndex returns and prefers the
                // first leftTiles kind still in the wall, else the slot's own kind. In that
                // fallback the slot's tile is added to the wall in step 3 and takeTileByValue
                // finds a tile of the same kind, so the hand is unchanged.
                switch (++this.subState) {
                    case 1: {
                        this.swapSlot = (short)this.players[this.currentPlayer].pickDiscardIndex();
                        this.swapTile = -1;
                        for (int i = 0; i < this.players[this.currentPlayer].leftCount; ++i) {
                            if (!this.containsTile(this.players[this.currentPlayer].leftTiles[i])) continue;
                            this.swapTile = this.players[this.currentPlayer].leftTiles[i];
                            break;
                        }
                        if (this.swapTile != -1) break;
                        this.swapTile = this.players[this.currentPlayer].hand[this.swapSlot];
                        break;
                    }
                    case 2: {
                        this.savedTileStyle = this.players[this.currentPlayer].tileStyles[this.swapSlot];
                        this.players[this.currentPlayer].setTileStyle(2, this.swapSlot, 1);
                        break;
                    }
                    case 3: {
                        this.addTile(this.players[this.currentPlayer].hand[this.swapSlot]);
                        this.players[this.currentPlayer].hand[this.swapSlot] = this.takeTileByValue(this.swapTile);
                        break;
                    }
                    case 4: {
                        this.players[this.currentPlayer].setTileStyle(this.savedTileStyle, this.swapSlot, 1);
                        this.setState(18);
                        break;
                    }
                }
                if (this.subState <= 4) return;
                this.setState(18);
                return;
            }
            case 36: {
                // Automated redeal: one candidate hand is built and applied at once, with the tile
                // style set aside and restored.
                switch (++this.subState) {
                    case 1: {
                        this.savedTileStyle = this.players[this.currentPlayer].tileStyles[0];
                        this.players[this.currentPlayer].fillRange(2);
                        break;
                    }
                    case 2: {
                        this.dealHands(1);
                        this.applyHand(0, 1);
                        break;
                    }
                    case 3: {
                        this.players[this.currentPlayer].fillRange(this.savedTileStyle);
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
                // riichiSeat at 0 leads to state 17, and any other value leads to state 14.
                if (this.animFrame >= 9) {
                    if (this.riichiSeat == 0) {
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
                    // A saved state (savedState) of 14 goes to state 15 without switching seats.
                    if (this.savedState == 14) {
                        this.setState(15);
                    } else {
                        this.switchSeat();
                    }
                }
                ++this.animFrame;
                return;
            }
            case 39: {
                // chooseSkill may pick a skill, announced in 32, or -1 to go straight to the
                // discard in 18.
                boolean riichiPossible = this.players[this.currentPlayer].checkRiichi();
                this.pendingAction = this.players[this.currentPlayer].chooseSkill(riichiPossible);
                this.setState(this.pendingAction >= 0 ? 32 : 18);
                return;
            }
            case 40: {
                // Ending text 34 scrolls like the intro, then state 29.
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
                // Shows dialog type 7 after a failed quick save, over the state saveState
                // recorded, which restoreState resumes beneath it.
                this.dialog = this.setupTextBox(this.dialog, 7, 0, null, 30, 80, 180, 160);
                this.dialog.setLayoutFlags(0, 4);
                this.dialog.append(this.lookupString(154));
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
                // Album: leaving the image frees it, and opening loads "/g" + (gridIndex + 1)
                // once.
                switch (this.subState) {
                    case 0: {
                        if (this.banner == null) break;
                        this.banner = null;
                        this.bannerLoaded = false;
                        break;
                    }
                    case 1: {
                        if (this.bannerLoaded) return;
                        // The album image is loaded once per entry into subState 1, and bannerLoaded
                        // blocks reloading.
                        this.banner = this.loadImage("/g" + (this.gridIndex + 1));
                        this.bannerLoaded = true;
                        break;
                    }
                }
                return;
            }
            case 99: {
                // Drawn hand: expression, notice 145, then seat 0 pays readNumber(34) and
                // advanceTurn continues.
                switch (++this.subState) {
                    case 1: {
                        this.players[0].setExpression(2, 25);
                        break;
                    }
                    case 2: {
                        this.showNotice(0, this.lookupString(145), 45);
                        break;
                    }
                    case 3: {
                        // A drawn hand discardedTiles seat 0 readNumber(34) from points.
                        this.players[0].points -= this.readNumber(34);
                        this.advanceTurn();
                        break;
                    }
                }
                return;
            }
            case 100: {
                // Each logo loads on its first frame and stays for its LOGO_DELAYS entry; after
                // logo 2 the loading state (0) starts.
                if (this.animFrame == 0) {
                    try {
                        this.logoImage = this.loadImage("/logo" + this.logoIndex);
                    }
                    catch (Exception e) {
                        this.animFrame = LOGO_DELAYS[this.logoIndex - 1];
                    }
                }
                ++this.animFrame;
                if (this.animFrame < LOGO_DELAYS[this.logoIndex - 1]) return;
                ++this.logoIndex;
                this.animFrame = 0;
                if (this.logoIndex <= 2) return;
                this.setState(0);
                return;
            }
        }
    }


	public final void run() {
		Thread thread = Thread.currentThread();
		long tickTime = 0;
		// Loops until another thread replaces gameThread or an exit is requested.
		while (thread == gameThread && !exitRequested) {
			try {
				tickTime = System.currentTimeMillis();
				// Painting and the state update run together under the canvas lock.
				synchronized (this) {
					try {
						repaint();
						serviceRepaints();
					} catch (Exception e) {
					}

					// While hidden the screen still repaints, but the state does not advance.
					if (!hidden) {
						updateState();
					}
				}
				tickTime = System.currentTimeMillis() - tickTime;
				// change 50 to control FPS (frame/sec)
				if (tickTime < 50) {
					// Each pass sleeps what is left of 50 ms but at least 5 ms: a 30 ms frame
					// sleeps 20 ms and a 48 ms frame 5 ms.
					int sleep = 50 - (int) tickTime;
					if (sleep < 5) {
						sleep = 5;
					}
					Thread.sleep(sleep);
				}
			} catch (Exception e) {
				// A failing pass waits a second before the next one.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e0) {
				}
			}

			++flashTicks;
		}

		// Only an exit request, not a replaced thread, stops the music and destroys the MIDlet.
		if (exitRequested) {
			music.stopPlayer(true);
			gameThread = null;
			midlet.notifyDestroyed();
		}
	}


	/**
	 * Starts a phase of the current state without setState's cleanup or entry work.
	 */
	private void setPhase(int newPhase) {
		animFrame = 0;
		subState = newPhase;
	}


	/**
	 * The status text id is 10 plus mapSpot; the timer restarts at 60.
	 */
	private void resetStatus() {
		hintText = lookupString(10 + mapSpot);
		delayFrames = 60;
	}


	/**
	 * Remembers where to come back to; restoreState returns there.
	 */
	private void saveState() {
		savedState = state;
		savedPhase = subState;
		savedPhaseTick = animFrame;
	}


	/**
	 * setState resets subState and animFrame, so both are restored after it. If savedState equals the
	 * current state, setState returns without any release or entry work.
	 */
	private void restoreState() {
		setState(savedState);
		subState = savedPhase;
		animFrame = savedPhaseTick;
	}


	private void setState(int newState) {
		// A same-state call does nothing, so subState and animFrame are kept as well.
		if (state == newState) {
			return;
		}

		// release resources of the state being left
		switch (state) {
		case 100:
			if (logoImage != null) {
				logoImage = null;
			}
			break;
		case 1:
			backgroundImage = null;
			break;
		case 97:
			boardImage = null;
			break;
		case 24:
			dialog = resetTextBox(dialog);
			break;
		}

		System.gc();

		try {
			// Entry work runs while state still holds the old value, so entering 1 can tell it
			// came from 29 or 30, and entering 38 stores the old state in savedState.
			switch (newState) {
			case 0:
				startGameThread();
				break;
			case 1:
				if (backgroundImage == null) {
					backgroundImage = loadImage("/bg");
				}

				if (state == 29 || state == 30) {
					music.stopPlayer(false);
					musicTrack = 7;
				}

				resetDrop();
				break;
			case 25:
				resultTick = 0;
				if (cursorImage == null) {
					cursorImage = loadImage("/c");
				}
				break;
			case 27:
			case 6:
				loaded = false;
				resetStatus();
				break;
			case 28:
				playIfEnabled(2, 3, -1);
				musicTrack = 2;
				break;
			case 10:
				music.stopPlayer(false);
				musicTrack = 7;
				break;
			case 38:
				savedState = state;
				break;
			case 11:
				resetGame();
				break;
			
			case 5:
			case 7:
				// The save and load screens remember the state they were opened from.
				saveState();
				resetCounters();
				break;
			case 97:
				if (boardImage == null) {
					boardImage = loadImage("/bk");
				}
				break;
			case 99:
				playOnce(6, 0);
				musicTrack = 6;
				break;
			
			case 37:
				playOnce(7, 0);
				musicTrack = 7;
				break;
			case 23:
				playOnce(attacker == 0 ? 4 : 5, 0);
				musicTrack = 7;
				break;
			}
		} catch (Exception ex) {
		}

		// state, subState and animFrame change last, after the entry work.
		state = newState;
		subState = 0;
		animFrame = 0;
	}


	/**
	 * The menu edits copies of volume and optionFlags, so the stored options stay unchanged until copied
	 * back.
	 */
	private void openOptionsScreen() {
		saveState();
		editVolume = volume;
		editFlags = optionFlags;
		setState(2);
	}


	/**
	 * Black screen with a bar of 12 px blocks inside x 30 to 210 and a caption above.
	 * loadingOffset grows by 1 per paint and wraps from 31 to 19, so the blocks march right;
	 * colorIndex bounces between the ends of loadingColors across blocks and frames.
	 */
	private void drawLoadingBar(Graphics g) {
		g.setColor(0x0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setClip(30, 160, 180, 15);

		if (loadingOffset > 30) {
			loadingOffset = 18;
		}
		loadingOffset++;
		for (int x = loadingOffset; x < 222; x += 12) {
			g.setColor(loadingColors[colorIndex]);
			g.fillRect(x, 160, 12, 15);

			if (colorIndex == loadingColors.length - 1) {
				colorAscending = false;
			}

			if (colorIndex == 0) {
				colorAscending = true;
			}

			colorIndex += colorAscending ? 1 : -1;
		}

		g.setClip(28, 158, 184, 19);
		g.setColor(0xffffff);
		g.drawRect(28, 158, 183, 18);
		g.setClip(0, 158 - fontHeight - 10, 240, fontHeight + 10);
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString("\u8f7d\u5165\u6570\u636e\u2026\u2026", 120, 158 - fontHeight - 10, Graphics.TOP | Graphics.HCENTER);
	}


	/**
	 * Title, soft key labels and four rows read from the edit copies; the highlighted row uses
	 * palette[26] and the rest palette[27].
	 */
	private void drawOptionMenu(Graphics g) {
		paintBackground(g, true);
		g.setColor(palette[26]);
		String str;
		int width = measureWidth(str = lookupString(82));
		g.setFont(font);
		g.drawString(str, (240 - width) / 2, 10, 20);

		String leftSoftLabel = lookupString(119);
		String rightSoftLabel = lookupString(113);
		int i = 320 - fontHeight;

		g.drawString(leftSoftLabel, 0, i, 20);
		g.drawString(rightSoftLabel, 239, i, 24);

		g.setColor(optionIndex == 0 ? palette[26] : palette[27]);
		i = measureWidth(str = lookupString(148)
				+ ((editFlags & 1) != 0 ? lookupString(168) : lookupString(143)));
		g.drawString(str, (240 - i) / 2, menuY[0], 20);

		g.setColor(optionIndex == 1 ? palette[26] : palette[27]);
		i = measureWidth(str = lookupString(151) + editVolume);
		g.drawString(str, (240 - i) / 2, menuY[1], 20);

		g.setColor(optionIndex == 2 ? palette[26] : palette[27]);
		i = measureWidth(str = lookupString(149)
				+ ((editFlags & 2) != 0 ? lookupString(147) : lookupString(146)));
		g.drawString(str, (240 - i) / 2, menuY[2], 20);

		g.setColor(optionIndex == 3 ? palette[26] : palette[27]);
		i = measureWidth(str = lookupString(150)
				+ ((editFlags & 4) != 0 ? lookupString(147) : lookupString(146)));
		g.drawString(str, (240 - i) / 2, menuY[3], 20);
	}


	/**
	 * Big-endian, high byte first; writeInt and writeShort advance offset[0] by 4 and 2.
	 */
	private static void writeIntAt(int value, byte[] buf, int pos) {
		buf[pos] = (byte) (value >>> 24);
		buf[pos + 1] = (byte) (value >> 16 & 255);
		buf[pos + 2] = (byte) (value >> 8 & 255);
		buf[pos + 3] = (byte) (value & 255);
	}


	private static void writeInt(int value, byte[] buf, int[] offset) {
		writeIntAt(value, buf, offset[0]);
		offset[0] += 4;
	}


	private static void writeShortAt(short value, byte[] buf, int pos) {
		buf[pos] = (byte) (value >> 8 & 255);
		buf[pos + 1] = (byte) (value & 255);
	}


	private static void writeShort(short value, byte[] buf, int[] offset) {
		writeShortAt(value, buf, offset[0]);
		offset[0] += 2;
	}


	private static void writeByte(byte value, byte[] buf, int[] offset) {
		buf[offset[0]++] = value;
	}


	/**
	 * Reads the matching big-endian values, advancing offset[0] like the writers.
	 */
	private static int readInt(byte[] buf, int[] offset) {
		int value = readIntAt(buf, offset[0]);
		offset[0] += 4;
		return value;
	}


	private static int readIntAt(byte[] buf, int pos) {
		return (buf[pos] & 255) << 24 | (buf[pos + 1] & 255) << 16 | (buf[pos + 2] & 255) << 8 | buf[pos + 3] & 255;
	}


	private static short readShort(byte[] buf, int[] offset) {
		short value = readShortAt(buf, offset[0]);
		offset[0] += 2;
		return value;
	}


	private static short readShortAt(byte[] buf, int pos) {
		return (short) ((buf[pos] & 255) << 8 | buf[pos + 1] & 255);
	}


	private static byte readByte(byte[] buf, int[] offset) {
		return buf[offset[0]++];
	}


	/**
	 * Advances past the 2-byte length and two bytes per char, so "AB" moves 6 bytes.
	 */
	private static String readString(byte[] buf, int[] offset) {
		String value = readStringAt(buf, offset[0]);
		offset[0] += (value.length() + 1) * 2;
		return value;
	}


	// big-endian length followed by the characters, low byte first
	private static String readStringAt(byte[] buf, int pos) {
		short length;
		String value = "";

		// A length of 0 or less gives the empty string.
		if ((length = readShortAt(buf, pos)) > 0) {
			char[] chars = new char[length];

			for (int index = 0; index < length; ++index) {
				chars[index] = (char) (buf[pos + 2 + index * 2] & 255 | (buf[pos + 2 + index * 2 + 1] & 255) << 8);
			}

			value = String.valueOf(chars);
		}

		return value;
	}

	/**
	 * Writes the layout readStringAt reads: big-endian length, then each char low byte first.
	 */
	private static void writeStringAt(String value, byte[] buf, int pos) {
			writeShortAt((short) value.length(), buf, pos);
			char[] chars = new char[value.length()];
			value.getChars(0, value.length(), chars, 0);

		for (int index = 0; index < chars.length; ++index) {
			buf[pos + 2 + index * 2] = (byte) (chars[index] & 255);
			buf[pos + 2 + index * 2 + 1] = (byte) (chars[index] >>> 8);
		}
	}


	private static void writeString(String value, byte[] buf, int[] offset) {
		writeStringAt(value, buf, offset[0]);
		offset[0] += (value.length() + 1) * 2;
	}


	/**
	 * Accepting in the save screen on a used slot first asks to overwrite (type 2, whose option 1
	 * goes back to choosing); accepting always advances subState so updateState acts after its
	 * delay. Cancelling a load returns to the title, and cancelling a save to state 29 or 30 or
	 * the map.
	 */
	private void confirmChoice(boolean fwd) {
		if (subState == 1) {
		if (fwd) {
			if (names[currentIndex] != "" && state == 7) {
				dialog = setupTextBox(dialog, 2, 0, null, 30, 123, 180, 74);
				dialog.setLayoutFlags(0, 4);
				dialog.append(lookupString(123));

				String label = lookupString(168);
				dialog.appendLabeled(label, label);
				label = lookupString(143);
				dialog.appendLabeled(label, label);
				dialog.setLayoutFlags(1, 0);
				dialog.setFocused(true);
			}

				++subState;
			} else {
				if (state == 7) {
					saveDeclined = true;
				}

				if (state == 5) {
					setState(1);
				} else {
					if (savedState == 29 || savedState == 30) {
						restoreState();
					} else {
						setState(6);
						loaded = false;
					}
				}
			}
		}

	}


	/**
	 * The "option" record is three shorts (6 bytes): unlockedModes, volume, optionFlags. Record 1 is
	 * added when it cannot be set.
	 */
	private boolean saveOptions() {
		byte[] buf = new byte[50];
		boolean ok = true;
		RecordStore store = null;
		int[] offset = new int[1];
		writeShort(unlockedModes, buf, offset);
		writeShort(volume, buf, offset);
		writeShort(optionFlags, buf, offset);

		try {
			store = RecordStore.openRecordStore("option", true);
		} catch (Exception e) {
			ok = false;
		}

		if (ok) {
			try {
				try {
					// setRecord throws while record 1 does not exist, so the first save adds it.
					store.setRecord(1, buf, 0, offset[0]);
				} catch (Exception e) {
					store.addRecord(buf, 0, offset[0]);
				}
				store.closeRecordStore();
			} catch (Exception e) {
				ok = false;
			}
		}

		return ok;
	}


	/**
	 * Reads six bytes, 1 meaning unlocked; any failure, a missing store included, clears all six.
	 */
	private static void loadAlbum(boolean[] album) {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("album", false)).getRecord(1);
			int[] offset = new int[1];

			for (int index = 0; index < 6; ++index) {
				album[index] = readByte(record, offset) == 1;
			}

			store.closeRecordStore();
			return;
		} catch (Exception e) {
			for (int index = 0; index < 6; ++index) {
				album[index] = false;
			}

			return;
		}
	}


	/**
	 * Reads all flags, changes one and writes all six back; when the store cannot be opened for
	 * setRecord it is created and the record added.
	 */
	private void saveAlbumFlag(int entry, boolean unlocked) {
		boolean[] album = new boolean[6];
		int[] offset = new int[1];
		byte[] buf = new byte[6];
		loadAlbum(album);
		album[entry] = unlocked;

		for (int index = 0; index < 6; ++index) {
			writeByte(album[index] ? (byte) 1 : (byte) 0, buf, offset);
		}

		try {
			RecordStore store;
			(store = RecordStore.openRecordStore("album", false)).setRecord(1, buf, 0, offset[0]);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			try {
				RecordStore newStore;
				(newStore = RecordStore.openRecordStore("album", true)).addRecord(buf, 0, 6);
				newStore.closeRecordStore();
			} catch (Exception e2) {
				;
			}
		}

	}


	/**
	 * Reads record 1 of "option"; any failure uses unlockedModes 1, volume 3 and optionFlags 6,
	 * and the volume is applied to the player either way.
	 */
	private void loadOptions() {
		boolean ok = true;
		RecordStore store = null;

		try {
			byte[] record = (store = RecordStore.openRecordStore("option", true)).getRecord(1);
			int[] offset = new int[1];
			unlockedModes = readShort(record, offset);
			volume = readShort(record, offset);
			optionFlags = readShort(record, offset);
		} catch (Exception e) {
			ok = false;
		}
		try {
			// When opening failed, store is null and the close throws, which is caught.
			store.closeRecordStore();
		} catch (Exception e) {
		}

		if (!ok) {
			unlockedModes = 1;
			volume = 3;
			optionFlags = 6;
		}

		music.setVolume(volume, true);
	}


	/**
	 * Record 1 of "quicksave" holds: gameMode int, the writeHeader block, roundCount short, then
	 * dealer, baseValue and chosenIndex ints, then portraitRow, points and startPoints for two
	 * players. The header takes 30 + 2 * title length bytes, so the record is 72 + 2 * title
	 * length and fits the 200-byte buffer only while the title is at most 64 chars.
	 */
	private boolean saveQuickSave() {
		byte[] buf = new byte[200];
		int[] offset = new int[1];
		writeInt(gameMode, buf, offset);
		writeHeader(buf, offset);
		writeShort(roundCount, buf, offset);
		writeInt(dealer, buf, offset);
		writeInt(baseValue, buf, offset);
		writeInt(chosenIndex, buf, offset);

		for (int index = 0; index < 2; ++index) {
			writeInt(players[index].portraitRow, buf, offset);
			writeInt(players[index].points, buf, offset);
			writeInt(players[index].startPoints, buf, offset);
		}

		boolean ok = true;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("quicksave", true);
		} catch (Exception e) {
			ok = false;
		}

		if (ok) {
			try {
				// A missing record 1 is added empty first so setRecord has a target.
				store.getRecordSize(1);
			} catch (Exception e) {
				try {
					store.addRecord((byte[]) null, 0, 0);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}

		if (ok) {
			try {
				store.setRecord(1, buf, 0, offset[0]);
			} catch (Exception e) {
				ok = false;
			}
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		return ok;
	}


	/**
	 * Returns the mode int at the head of the quick save, or -1 when there is none; opening with
	 * create true leaves an empty store behind when none existed.
	 */
	private static int readQuickSaveMode() {
		int savedMode = -1;
		RecordStore store = null;
		byte[] record = null;
		int found = 1;

		try {
			record = (store = RecordStore.openRecordStore("quicksave", true)).getRecord(1);
		} catch (Exception e) {
			found = 0;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		if (found != 0) {
			int[] offset = new int[1];
			savedMode = readInt(record, offset);
		}

		return savedMode;
	}


	/**
	 * Sets default stakes and a fresh hand, then overwrites them from the quick save. The save is
	 * deleted whether or not it loaded, so it resumes once; on failure notice 153 shows and the
	 * title returns.
	 */
	private void resumeOrStart() {
		setupTurn();
		resetGame();
		if (loadQuickSave()) {
			deleteQuickSave();
			setupLabels();
			setState(11);
			music.stopPlayer(false);
			musicTrack = 7;
		} else {
			deleteQuickSave();
			showNotice(0, lookupString(153), 45);
			setState(1);
		}
	}


	/**
	 * Reads the fields in the order saveQuickSave writes them.
	 */
	private boolean loadQuickSave() {
		boolean ok = true;
		RecordStore store = null;
		byte[] record = null;

		try {
			store = RecordStore.openRecordStore("quicksave", true);
			record = store.getRecord(1);
		} catch (Exception e) {
			ok = false;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		if (ok) {
			int[] offset = new int[1];
			gameMode = readInt(record, offset);
			readHeader(record, offset);
			roundCount = readShort(record, offset);
			dealer = readInt(record, offset);
			baseValue = readInt(record, offset);
			chosenIndex = readInt(record, offset);

			for (int index = 0; index < 2; ++index) {
				players[index].portraitRow = readInt(record, offset);
				players[index].points = readInt(record, offset);
				players[index].startPoints = readInt(record, offset);
			}
		}

		return ok;
	}


	private static void deleteQuickSave() {
		try {
			RecordStore.deleteRecordStore("quicksave");
		} catch (Exception e) {
			;
		}
	}


	// header: version 256, title, save time and progress
	private void writeHeader(byte[] buf, int[] offset) {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The 256 marker lets readHeader and readSlot reject other records.
		writeInt(256, buf, offset);

		writeString(lookupString(1), buf, offset);
		short year = (short) calendar.get(Calendar.YEAR);
		writeShort(year, buf, offset);
		// MONTH is zero-based, hence the +1.
		byte part = (byte) (calendar.get(Calendar.MONTH) + 1);
		writeByte(part, buf, offset);
		part = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		writeByte(part, buf, offset);
		part = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		writeByte(part, buf, offset);
		part = (byte) calendar.get(Calendar.MINUTE);
		writeByte(part, buf, offset);
		part = (byte) calendar.get(Calendar.SECOND);
		writeByte(part, buf, offset);
		writeInt(baseScore, buf, offset);
		writeByte(playerRank, buf, offset);

		for (byte index = 0; index < 6; ++index) {
			writeByte(flagBytes[index], buf, offset);
		}

		writeShort(visitedSpots, buf, offset);
		writeShort(mapSpot, buf, offset);
		writeShort(bestStreak, buf, offset);
	}


	/**
	 * Writes the header to record entry + 1 of the store for slot, adding empty records first so
	 * every id up to it exists; saving entry 2 into a new store adds records 1 to 3 and fills 3.
	 */
	private boolean saveSlot(int slot, int entry) {
		byte[] buf = new byte[200];
		int[] offset = new int[1];
		writeHeader(buf, offset);
		boolean ok = true;
		RecordStore store = null;

		try {
			String name = slotNames[slot];
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			ok = false;
		}

		// make sure the records up to the target one exist
		for (int recordId = 1; recordId <= entry + 1 && ok; ++recordId) {
			try {
				store.getRecordSize(recordId);
			} catch (Exception e) {
				try {
					store.addRecord((byte[]) null, 0, 0);
				} catch (Exception e2) {
					ok = false;
				}
			}
		}

		if (ok) {
			try {
				store.setRecord(entry + 1, buf, 0, offset[0]);
			} catch (Exception e) {
				ok = false;
			}
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		return ok;
	}


	/**
	 * headerOnly true restores the run's progress; false reads only the display fields for the
	 * slot chooser.
	 */
	private boolean loadSlot(int slot, int entry, boolean headerOnly) {
		boolean ok = true;
		RecordStore store = null;
		byte[] record = null;

		try {
			String name = slotNames[slot];
			record = (store = RecordStore.openRecordStore(name, true)).getRecord(entry + 1);
		} catch (Exception e) {
			ok = false;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				;
			}
		}

		if (ok) {
			int[] offset = new int[1];
			ok = headerOnly
					? readHeader(record, offset)
					: readSlot(record, offset, entry);
		}

		return ok;
	}


	/**
	 * Restores progress from a header and skips the stored date; a record without the 256 marker
	 * is left unread and still reports true.
	 */
	private boolean readHeader(byte[] buf, int[] offset) {
		boolean ok = true;

		try {
			if (readInt(buf, offset) == 256) {
				statusText = readString(buf, offset);
				readShort(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				baseScore = readInt(buf, offset);
				playerRank = readByte(buf, offset);

				for (int index = 0; index < 6; ++index) {
					flagBytes[index] = readByte(buf, offset);
				}

				visitedSpots = readShort(buf, offset);
				mapSpot = readShort(buf, offset);
				bestStreak = readShort(buf, offset);
			}
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}


	/**
	 * Unlike readHeader, the date is kept: year, month, day, hour, minute and second go to
	 * slotDates[6 * entry] onward.
	 */
	private boolean readSlot(byte[] buf, int[] offset, int entry) {
		boolean ok = true;

		try {
			if (readInt(buf, offset) != 256) {
				ok = false;
			} else {
				names[entry] = readString(buf, offset);
				slotDates[6 * entry] = readShort(buf, offset);
				slotDates[6 * entry + 1] = readByte(buf, offset);
				slotDates[6 * entry + 2] = readByte(buf, offset);
				slotDates[6 * entry + 3] = readByte(buf, offset);
				slotDates[6 * entry + 4] = readByte(buf, offset);
				slotDates[6 * entry + 5] = readByte(buf, offset);
				counters[entry] = readInt(buf, offset);
				hanValues[entry] = readByte(buf, offset);
			}
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}


    /**
     * After loading, slot 1 gets the saved name and slot 2 the label of the saved rank.
     */
    private void setupLabels() {
        setMessage(1, this.statusText);
        setMessage(2, lookupString(36 + this.playerRank));
    }


    private void resetDrop() {
        this.dropY = 320 - titleImage.getHeight() - 60;
        this.dropSpeed = 0;
        // A negative mapSpot hides both the blinking highlight and the pointer in drawScene,
        // and a zero delayFrames hides the hint box.
        mapSpot = -1;
        delayFrames = 0;
        dropDone = true;
    }


    /**
     * Adds 2 a frame to the speed, up to 24; on passing the resting line the logo is clamped there
     * and bounces back at half speed rounded toward zero, so hitting at 24 bounces at -12, until a
     * bounce speed of 0 ends the drop.
     */
    private void updateDrop() {
        dropSpeed += 2;
        if (dropSpeed > 24) dropSpeed = 24;
        dropY += dropSpeed;
        if (dropY > 320 - titleImage.getHeight() - 60) {
            dropY = 320 - titleImage.getHeight() - 60;
            dropSpeed = -dropSpeed / 2;
            if (dropSpeed == 0) dropDone = true;
        }
    }


    private void drawLogo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, dropY, 20);
    }


    private void drawSelector(Graphics g) {
        int slotW = this.menuLabelImage.getWidth() + 40;

        selectorY = 280;

        g.setClip((240 - slotW) / 2 - 3, selectorY - 3, slotW + 6, 26);
        g.setColor(0xC9E181);
        g.fillRoundRect((240 - slotW) / 2 - 3, selectorY - 3, slotW + 6, 26, 18, 18);
        g.setColor(0xFFFFFF);
        g.fillRoundRect((240 - slotW) / 2, selectorY, slotW, 20, 15, 15);
        // menuLabelImage is a vertical strip of 18 px frames. This window shows one of them, and
        // menuRowFrames[menuCursor] picks it: a value of 2 draws the strip at 245 so the third frame
        // shows.
        g.setClip((240 - slotW) / 2, 281, slotW, 18);
        g.drawImage(this.menuLabelImage, 120, 281 - menuRowFrames[menuCursor] * 18, 17);

        g.setClip(0, 285, 240, 10);
        g.setColor(0x6B7921);
        // Arrows either side of the label: direction 2 points left and 3 right.
        drawArrow(g, (240 - this.menuLabelImage.getWidth()) / 2 - 5 - 10, 290, 10, 10, 2);
        drawArrow(g, (240 + this.menuLabelImage.getWidth()) / 2 + 5 + 10, 290, 10, 10, 3);
    }


    /**
     * Carousel back to slot 0, idle, with the next slide to the right.
     */
    private void resetCounters() {
        this.slidePhase = 0;
        this.currentIndex = 0;
        this.slideTick = 0;
        this.slideDirection = 1;
    }


    // direction -1 highlights the left arrow, 1 the right one
    private static void drawSideBars(Graphics g, int direction) {
        g.setClip(0, 0, 240, 320);

        g.setColor(palette[12]);
        for (int i = 0; i < 8; i++) {
            g.drawLine(2 + i, 162 - i, 2 + i, 162 + i);
            g.drawLine(239 - i, 162 - i, 239 - i, 162 + i);
        }

        for (int i = 0; i < 8; i++) {
            int xOffset = (direction == -1 ? 2 : 0);
            g.setColor(direction == -1 ? palette[13] : palette[14]);
            g.drawLine(i + xOffset, 160 - i + xOffset, i + xOffset, 160 + i + xOffset);

            xOffset = (direction == 1 ? 2 : 0);
            g.setColor(direction == 1 ? palette[13] : palette[14]);
            g.drawLine(239 - i - (2 - xOffset), 160 - i + xOffset, 239 - i - (2 - xOffset), 160 + i + xOffset);
        }


    }


    /**
     * Draws a 200 by 214 card for slot recordIdx at recordX,recordY: a title with mode label and
     * slot number, then either the empty text or name, rank label, score, date and time, 36 px
     * apart. Exceptions are printed and the card left partly drawn.
     */
    private void drawRecord(Graphics g, int recordMode, int recordIdx, int recordX, int recordY) {
        int rectW = 200;
        int rectH = 214;

        g.setClip(recordX - 2, recordY - 2, rectW * 2 + 2, 416);
        int offsetX = recordX;
        int offsetY = recordY;
        g.setColor(0xA2D5EA);
        g.fillRoundRect(offsetX - 3, offsetY - 3, rectW + 6, rectH + 6, 18, 18);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(offsetX, offsetY, rectW, rectH, 15, 15);
        String modeLabel = "";
        g.setFont(font);

        // Mode 0 has no label prefix.
        if (recordMode == 1) modeLabel = lookupString(127);
        else if (recordMode == 2) modeLabel = lookupString(128);
        int recordNumber = recordIdx + 1;
        String recordLabel = modeLabel + lookupString(156) + recordNumber;
        int textWidth = font.stringWidth(recordLabel);
        g.setColor(palette[11]);
        g.drawString(recordLabel, offsetX + (rectW - textWidth) / 2, offsetY + (30 - fontHeight) / 2, 0x14);

        offsetX += 2;
        offsetY += 30;

        try {
            String emptyLabel;
            if (this.names[recordIdx] == "") {
                emptyLabel = lookupString(126);
                g.drawString(emptyLabel, offsetX + (rectW - font.stringWidth(emptyLabel)) / 2, offsetY + (rectH - 32 - fontHeight) / 2, 0x14);
            } else {
                g.setClip(recordX - 2, recordY - 2, rectW * 2 + 2, 416);
                int lineHeight = 36;
                offsetY += (38 - fontHeight) / 2;
                g.drawString(lookupString(142) + this.names[recordIdx], offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(138) + lookupString(36 + this.hanValues[recordIdx]), offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(134) + this.counters[recordIdx], offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                // slotDates holds six values per record. The first three are joined by "/" (the
                // first padded to 4 digits), and the last three by ":".
                g.drawString(lookupString(157) + padNumber(this.slotDates[recordIdx * 6], 4) + "/" + padNumber(this.slotDates[recordIdx * 6 + 1], 2) + "/" + padNumber(this.slotDates[recordIdx * 6 + 2], 2), offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(162) + padNumber(this.slotDates[recordIdx * 6 + 3], 2) + ":" + padNumber(this.slotDates[recordIdx * 6 + 4], 2) + ":" + padNumber(this.slotDates[recordIdx * 6 + 5], 2), offsetX + 2, offsetY, 0x14);
            }
            return;
        } catch (Exception exc) {
            System.out.println("caught in DrawRecord: " + exc);
            return;
        }
    }


    /**
     * Left-pads with zeros and keeps the last digits: 7 with 2 digits gives "07", and 123 with 2
     * digits gives "23".
     */
    private static String padNumber(int value, int digits) {
        String repeated = "";
        for (int t = 0; t < digits; t++) repeated = repeated + "0";
        repeated = repeated + value;
        repeated = repeated.substring(repeated.length() - digits, repeated.length());
        return repeated;
    }


    /**
     * Draws the 3 by 2 skill grid of 71 by 56 px cells centred on centerX. Cell i = row * 3 + col
     * shows skill sprite i, a fixed label and its counter digit or the 127 mark; the cell at
     * skillIndex is highlighted while autoPlay is true.
     */
    private void drawCellGrid(Graphics g, int centerX, int gridY) {
        int cellW = 71;
        int cellH = 56;
        int gridW = cellW * 3 + 1;
        int gridH = cellH * 2 + 1;
        int gridX = centerX - gridW / 2;

        g.setClip(gridX, gridY, gridW, gridH);
        g.setColor(palette[37]);
        g.fillRect(gridX, gridY, gridW, gridH);

        g.setColor(palette[39]);

        for (int col = 0; col <= 3; col++) {
            g.drawLine(gridX + col * cellW, gridY, gridX + col * cellW, gridY + gridH);
        }

        for (int row = 0; row <= 2; row++) {
            g.drawLine(gridX, gridY + row * cellH, gridX + gridW, gridY + row * cellH);
        }

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // row * 6 / 2 is row * 3.
                int frameIdx = row * 6 / 2 + col;

                // Highlight selected cell
                if (frameIdx == skillIndex && autoPlay) {
                    g.setClip(gridX, gridY, gridW, gridH);
                    g.setColor(palette[38]);
                    g.fillRect(gridX + 1 + col * cellW, gridY + 1 + row * cellH, cellW - 1, cellH - 1);
                    g.setColor(palette[40]);
                    g.drawRect(gridX + 1 + col * cellW, gridY + 1 + row * cellH, cellW - 2, cellH - 2);
                }

                int frameWidth = digitImage.getWidth() / 6;
                int spriteWidth = frameWidth + digitSheetLayout[1];
                // 127 marks a cell without a numeric value
                byte cellValue = this.flagBytes[frameIdx];
                int valueWidth;
                int valueSrcX;
                if (cellValue == 127) {
                    valueWidth = digitSheetLayout[3];
                    valueSrcX = digitSheetLayout[2];
                } else {
                    valueWidth = digitSheetLayout[0] / 10;
                    // Each digit is a tenth of digitSheetLayout[0] wide, so value 4 starts four
                    // digit widths in.
                    valueSrcX = valueWidth * cellValue;
                }

                int digitsWidth = spriteWidth + (2 + valueWidth);
                int cellCenterX = gridX + 1 + col * cellW + cellW / 2;
                int cellCenterY = gridY + 1 + row * cellH + (cellH - 1) / 2;
                int digitsLeft = cellCenterX - digitsWidth / 2;
                int digitsTop = cellCenterY - digitImage.getHeight() / 2;

                // Draw digit sprite
                g.setClip(digitsLeft, digitsTop, frameWidth, digitImage.getHeight());
                g.drawImage(digitImage, digitsLeft - frameWidth * frameIdx, digitsTop, 20);

                // Draw the fixed label part
                int leftRegionX = digitsLeft + (frameWidth + 1);
                int leftRegionY = cellCenterY - digitHighlight.getHeight() / 2;
                g.setClip(leftRegionX, leftRegionY, digitSheetLayout[1], digitHighlight.getHeight());
                g.drawImage(digitHighlight, leftRegionX - digitSheetLayout[0], leftRegionY, 20);

                // Draw the value part
                int rightRegionX = leftRegionX + (digitSheetLayout[1] + 1);
                g.setClip(rightRegionX, leftRegionY, valueWidth, digitHighlight.getHeight());
                g.drawImage(digitHighlight, rightRegionX - valueSrcX, leftRegionY, 20);
            }
        }
    }


    /**
     * Draws the background image, or without it a blue fill with diamonds and corner squares.
     * useClip true resets the clip to the screen; false keeps the caller's clip so only that part
     * is repainted.
     */
    public final void paintBackground(Graphics g, boolean useClip) {
        if (useClip)
            g.setClip(0, 0, 240, 320);

        if (this.defaultBackground != null) {
            g.drawImage(this.defaultBackground, 0, 0, 20);
        } else {
            g.setColor(0x318ACE);
            g.fillRect(0, 0, 241, 321);
            g.setColor(0x63AAC6);

            for (int i = 0; i < aiSkill.length; i++) {
                g.drawLine(120, 160 - aiSkill[i], 120 - aiSkill[i], 160);
                g.drawLine(120 - aiSkill[i], 161, 120, 161 + aiSkill[i]);
                g.drawLine(120 + 1, 161 + aiSkill[i], 120 + 1 + aiSkill[i], 161);
                g.drawLine(120 + 1 + aiSkill[i], 160, 120 + 1, 160 - aiSkill[i]);
            }

            g.drawRect(5, 5, 21, 21);
            g.drawRect(240 - 5 - 21, 5, 21, 21);
            g.drawRect(240 - 5 - 21, 320 - 5 - 21, 21, 21);
            g.drawRect(5, 320 - 5 - 21, 21, 21);
        }
    }


    /**
     * Header above the skill grid: player cell, name (slot 1), rank (slot 2) and score, which is
     * baseScore in state 9 and baseValue plus seat 0's points otherwise; then the footer and grid.
     */
    private void drawHeader(Graphics g) {
        int kind = this.gameMode == 2 ? 7 : 1; // Kind depends on game mode, default is 1

        drawCell(g, kind, 0, 5, 10, palette[15], palette[42], palette[16]);
        g.setClip(0, 0, 240, 320);
        g.setColor(palette[28]);
        g.setFont(font);

        g.drawString(lookupString(142) + lookupString(1), 60, 10, 20);
        g.drawString(lookupString(138) + lookupString(2), 60, 10 + 24, 20);

        int score = this.state == 9
                ? this.baseScore
                : this.baseValue + this.players[0].points;

        g.drawString(lookupString(134) + score, 60, 10 + 24 * 2, 20);
        drawFooterMessage(g);
        drawCellGrid(g, 120, 100);
    }


    private void drawFooterMessage(Graphics g) {
        if (this.footerText != null) {
            int footerY = 320 - 80;

            g.setClip(0, footerY, 240, 320);
            g.setColor(0xA2D5EA);
            g.fillRoundRect(0, footerY + 5, 240, 75, 18, 18);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(5, footerY + 10, 240 - 10, 65, 15, 15);

            // Setting bit 24 makes drawFormattedText treat the value as an RGB colour rather than
            // a textPalette index.
            drawText(g, this.footerText, 240 - this.footerScroll, footerY + 10 + (65 - fontHeight) / 2, palette[41] | 0x01000000);

            this.footerScroll += 2; // Scroll the message to the left
            // The text enters at the right edge. footerTextWidth must be at least the text width for
            // the text to leave fully before restarting.
            if (this.footerScroll > this.footerTextWidth + 240)
                this.footerScroll = 0; // Restart once it has scrolled out of view

            if (footerFrameImage != null) {
                drawBorderedImage(g, footerFrameImage, 5, footerY + 10, 240 - 10, 65, dialogLayout);
                return;
            }
            g.setColor(0xA2D5EA);
            g.fillRect(0, 320 - 38 - fontHeight, 5, fontHeight * 2); // Fill left and right edges
            g.fillRect(240 - 5, 320 - 38 - fontHeight, 5, fontHeight * 2);
        }
    }


    private static void drawText(Graphics g, String text, int x, int y, int defaultColorIdx) {
        drawFormattedText(g, font, text, x, y, defaultColorIdx); // Draw text with default font
    }


    // "\%" draws a percent sign, "\0".."\9" switch to a colour of textPalette;
    // a colour above 0xFFFFFF is used as an RGB value
    private static void drawFormattedText(Graphics g, Font f, String text, int x, int y, int defaultColorIdx) {
        String segmentBuffer = "";
        int textPos = 0;
        int escapePos = 0;
        int currentColorIdx = defaultColorIdx;

        g.setFont(f); // Set font

        while (textPos < text.length() && escapePos >= 0) {
            boolean collectingSegment = true;
            int searchStart = textPos;
            escapePos = 0;

            while (collectingSegment && escapePos >= 0) {
                escapePos = text.indexOf('\\', searchStart); // Find backslash
                if (escapePos >= 0) {
                    if (escapePos < text.length() - 1) {
                        if (text.charAt(escapePos + 1) == '%') {
                            segmentBuffer = segmentBuffer + text.substring(textPos, escapePos) + "%";
                            textPos = escapePos + 2;
                            collectingSegment = false;
                        } else if (text.charAt(escapePos + 1) >= '0' && text.charAt(escapePos + 1) <= '9') {
                            String accumulatedText = segmentBuffer + text.substring(textPos, escapePos);
                            // Before a mid-string draw, any index outside textPalette, including an
                            // RGB default, falls back to textPalette[0].
                            if (currentColorIdx >= textPalette.length || currentColorIdx < 0) {
                                currentColorIdx = 0; // Validate color index
                            }
                            g.setColor(currentColorIdx <= 16777215 ? textPalette[currentColorIdx] : (currentColorIdx & 16777215)); // Set color
                            // The colour applies to the text before the escape, and the new digit
                            // takes effect for what follows. For example, "A\2B" draws "A" in the
                            // current colour and "B" in textPalette[2].
                            g.drawString(accumulatedText, x, y, 20);
                            x += f.stringWidth(accumulatedText); // Update x position
                            segmentBuffer = "";
                            textPos = escapePos + 2;
                            currentColorIdx = text.charAt(escapePos + 1) - '0'; // Get new color
                            collectingSegment = false;
                        } else {
                            searchStart = escapePos + 1;
                        }
                    } else {
                        escapePos = -1;
                    }
                }
            }
        }

        // Text collected before a final "\%" is drawn too, and a digit outside textPalette falls back
        // to textPalette[0] as it does before a mid-string draw.
        if (textPos < text.length() || segmentBuffer.length() > 0) {
            if (currentColorIdx < 0 || currentColorIdx >= textPalette.length && currentColorIdx <= 16777215) {
                currentColorIdx = 0;
            }
            g.setColor(currentColorIdx <= 16777215 ? textPalette[currentColorIdx] : (currentColorIdx & 16777215)); // Set color
            g.drawString(segmentBuffer + text.substring(textPos), x, y, 20); // Draw remaining text
        }
    }


    /**
     * Album grid: background, title image and one button per entry.
     */
    private void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xD6ECA3);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(5, 5, 230, 320 - 10 - 18, 50, 50);

        g.drawImage(albumImage, 120, 10 + albumImage.getHeight() / 2, 17);

        for (int i = 0; i < buttonPos.length; i += 2) {
            boolean isSelected = false;
            if (gridIndex == i / 2) {
                isSelected = true;
            }

            drawButton(g, buttonPos[i], buttonPos[i + 1], buttonFlags[i / 2], isSelected);
        }
    }


    /**
     * One album button: outer and inner frames, blue when selected and green otherwise, around a
     * white card, all shifted 10 px right and down from the given position.
     */
    private void drawButton(Graphics g, int offsetX, int offsetY, boolean unlocked, boolean isSelected) {
        g.setColor(isSelected ? 0xA2D5EA : 0xDFF3A5);
        g.setClip(offsetX + 10, offsetY + 10, areaWidth, areaHeight);
        g.fillRect(offsetX + 10, offsetY + 10, cardWidth + (cardPadX + borderX) * 2, cardHeight + (cardPadY + borderX) * 2);
        g.setColor(isSelected ? 0x8EC9DD : 0xC9E181);
        g.fillRect(offsetX + 10 + borderX - 1, offsetY + 10 + borderX - 1, cardWidth + (cardPadX + 1) * 2, cardHeight + (cardPadY + 1) * 2);
        g.setColor(0xFFFFFF);
        g.fillRect(offsetX + 10 + borderX, offsetY + 10 + borderX, cardWidth + cardPadX * 2, cardHeight + cardPadY * 2);

        g.setClip(offsetX + 10 + (areaWidth - cardWidth) / 2, offsetY + 10 + (areaHeight - cardHeight) / 2, cardWidth, cardHeight);

        // buttonSheet holds two frames side by side. An unlocked button shows the left frame and a
        // locked one shows the right one.
        g.drawImage(buttonSheet, offsetX + 10 + (areaWidth - cardWidth) / 2 - (unlocked ? 0 : cardWidth), offsetY + 10 + (areaHeight - cardHeight) / 2, 20);
    }


    /**
     * Shows the loaded album image centred, or nothing until it has loaded.
     */
    private void drawIntroScreen(Graphics g) {
        if (banner == null) return;

        g.setClip(0, 0, 240, 320);
        g.setColor(0xD6ECA3);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(5, 5, 230, 320 - 10 - 18, 50, 50);

        g.drawImage(banner, 120, 160, 3);
    }



    /**
     * Map scene: background, base image, a door frame chosen by mode, the blinking highlight and
     * bobbing pointer for mapSpot, and the hint box while delayFrames runs.
     */
    private void drawScene(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(palette[7]);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuImage, x, y, 20);
        int offs = gameMode == 1 ? 0 : 1;
        int x0 = x + SPRITE_X[offs * 2];
        int y0 = y + SPRITE_X[offs * 2 + 1];
        g.setClip(x0, y0, doorBounds[offs + 1] - doorBounds[offs], leftDoorImage.getHeight());
        g.drawImage(leftDoorImage, x0 - doorBounds[offs], y0, 20);

        if (mapSpot >= 0 && mapSpot < LEVEL_OFFSETS.length - 1) {
            if (mapSpot != 0) {
                // A mapSpot of 0 keeps the mode's frame. Higher values map to frame
                // mapSpot + 1; for example, 3 uses LEVEL_OFFSETS 209..257.
                offs = (mapSpot - 1 + 2);
            }
            // The highlight shows on even frames only, so it blinks.
            if ((animFrame & 1) == 0) {
                x0 = x + SPRITE_X[offs * 2];
                y0 = y + SPRITE_X[offs * 2 + 1];
                g.setClip(x0, y0, LEVEL_OFFSETS[offs + 1] - LEVEL_OFFSETS[offs], bgImage.getHeight());
                g.drawImage(bgImage, x0 - LEVEL_OFFSETS[offs], y0, 20);
            }
        }


        if (mapSpot >= 0 && mapSpot < LEVEL_OFFSETS.length - 1) {
            x0 = x + SPRITE_Y[offs * 2] - pointerImage.getWidth() / 4 / 2;
            y0 = y + SPRITE_Y[offs * 2 + 1] - pointerImage.getHeight();

            // The pointer changes frame every 2 frames, moving up a pixel in frame 0 and down in
            // frame 2.
            int pointerFrame = (animFrame / 2) % 4;
            switch (pointerFrame) {
                case 0:
                    y0--;
                    break;
                case 1:
                    break;
                case 2:
                    y0++;
                    break;
                case 3:
                    break;
            }
            g.setClip(x0, y0, pointerImage.getWidth() / 4, pointerImage.getHeight());
            g.drawImage(pointerImage, x0 - pointerFrame * pointerImage.getWidth() / 4, y0, 20);
        }

        if (delayFrames > 0) {

            // The box is the hint text plus twice the width of the quoted character as padding.
            int boxW = font.charWidth('宽') * 2 + font.stringWidth(this.hintText);
            int boxH = fontHeight;
            int boxX = (240 - boxW) / 2;
            int boxY = 320 - boxH - 6;

            g.setClip(boxX - 3, boxY - 1 - 3, boxW + 6, boxH + 2 + 6);

            g.setColor(palette[30]);
            g.fillRoundRect(boxX - 3, boxY - 1 - 3, boxW + 6, boxH + 2 + 6, 25, 25);
            g.setColor(palette[43]);
            g.fillRoundRect(boxX - 1, boxY - 2, boxW + 2, boxH + 4, 24, 24);
            g.setColor(palette[31]);
            g.fillRoundRect(boxX, boxY - 1, boxW, boxH + 2, 22, 22);

            g.setFont(font);
            g.setColor(palette[29]);
            g.drawString(hintText, 120, boxY, 0x11);
        }

    }


    /**
     * Stops music and marks the canvas hidden; run keeps looping but skips updateState while
     * hidden.
     */
    public final void hideNotify() {
        if (music != null) {
            music.stopPlayer(true);
        }
        hidden = true;

    }


    /**
     * Forces full repaints and a scene clear; hidden stays set until the right soft key.
     */
    public final void showNotify() {
        dirtyNextFrame = true;
        dirty = true;
        clearScreen = true;
    }


    private void openResultMenu() {
        dialog = setupTextBox(dialog, 10, 0, null, 30, 123, 180, 74);
        dialog.setLayoutFlags(0, 12);
        // mapSpot is 1-based here: 1 selects string 17.
        setMessage(0, lookupString(17 + mapSpot - 1));
        dialog.append(lookupString(120));
        String noLabel = lookupString(143);
        dialog.appendLabeled(noLabel, noLabel);

        String yesLabel = lookupString(168);
        dialog.appendLabeled(yesLabel, yesLabel);

        dialog.setLayoutFlags(1, 0);
        dialog.setFocused(true);
    }


    /**
     * Shows endImage as the drawn-hand notice, or string 144 when the image is missing.
     */
    private void drawEndImage() {
        if (endImage != null) {
            showImageNotice(0, endImage, 0, 0, endImage.getWidth(), endImage.getHeight(), 45);
            bubble.setDrawFlags(3, 0);
        } else {
            showNotice(0, lookupString(144), 45);
        }
    }


    /**
     * Popup menu at menuLeft,menuTop: a white rounded box with two border rings, a highlight and
     * the animated pointer on the cursor row, and each row's label strip. Exceptions are
     * swallowed.
     */
    private void drawMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);

        try {
            int itemH = 18;
            int h = itemH > pointerImage.getHeight()
                    ? itemH : pointerImage.getHeight();

            // Draw menu background
            g.setColor(16777215);
            g.fillRoundRect(menuLeft - padX - innerPadX, menuTop - padY,
                    (menuWidth + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4, menuRowCount * h + padY * 2, 18, 18);

            // Draw menu border
            g.setColor(14676901);
            g.drawRoundRect(menuLeft - padX - innerPadX, menuTop - padY,
                    (menuWidth + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4 - 1, menuRowCount * h + padY * 2 - 1, 18, 18);
            g.setColor(13230465);
            g.drawRoundRect(menuLeft - padX - innerPadX + 2, menuTop - padY + 2,
                    (menuWidth + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4 - 5, menuRowCount * h + padY * 2 - 5, 15, 15);
            if (menuCursor >= 0) {// cursor
                g.setClip(menuLeft - padX - innerPadX, menuTop + menuCursor * h, (menuWidth + pointerImage.getWidth() / 4) + padX * 3 + innerPadX * 2, h);
                g.setColor(palette[34]);
                g.fillRoundRect(menuLeft - padX, menuTop + menuCursor * h + 1, (menuWidth + pointerImage.getWidth() / 4) + padX * 3, h - 2, 3, 3);
                // pointerImage is a horizontal strip of 4 frames. The clip shows one frame width,
                // and the image is shifted left by (menuTick / 2) % 4 frames.
                int pointerFrame = (menuTick / 2) % 4;
                g.setClip(menuLeft + padX, menuTop + menuCursor * h,
                        pointerImage.getWidth() / 4, pointerImage.getHeight());
                g.drawImage(pointerImage, menuLeft + padX - pointerFrame * pointerImage.getWidth() / 4, menuTop + menuCursor * h, Graphics.LEFT | Graphics.TOP);
            }

            g.setFont(largeFont);
            for (int i = 0; i < menuRowCount; i++) {
                String s = itemLabels[menuRowItems[i]];
                // Only the colour and the measurement depend on the flags; the label itself comes
                // from menuLabelImage.
                if ((menuItemFlags[menuRowItems[i]] & 2) != 0) {
                    g.setColor(palette[35]);
                } else {
                    g.setColor(palette[36]);
                    s = stripColorCodes(s);
                }

                measureText(largeFont, s);
                g.setClip(menuLeft + padX * 2 + pointerImage.getWidth() / 4, menuTop + i * h + (h - 18) / 2, menuLabelImage.getWidth(), 18);
                // menuLabelImage is a vertical strip of 18-pixel rows. menuRowFrames[i] picks the row
                // shown through the 18-pixel clip.
                g.drawImage(menuLabelImage, menuLeft + padX * 2 + pointerImage.getWidth() / 4, menuTop + i * h + (h - 18) / 2 - menuRowFrames[i] * 18, Graphics.LEFT | Graphics.TOP);

            }
        } catch (Exception e) {
            ;
        }
    }


    /**
     * menuItemRanges holds (first string index, item count) pairs, so only menus 0..2 exist. For
     * example, menu 1 uses strings 86..90. Counts must not exceed the 8 entries of menuItemFlags and
     * itemLabels.
     */
    private void openMenu(int i) {
        if (i < menuItemRanges.length / 2) {
            savedState = state;
            currentMenu = i;
            menuCursor = 0;
            for (int j = 0; j < menuItemRanges[currentMenu * 2 + 1]; j++) {
                menuItemFlags[j] = 3;
                itemLabels[j] = lookupString(menuItemRanges[currentMenu * 2] + j);
            }
        }
    }


    /**
     * Collects the original indices of items with bit 1 set into menuRowItems. A row position
     * therefore maps back to its item even when earlier items are hidden.
     */
    private void layoutMenu() {
        menuRowCount = 0;
        menuWidth = 0;
        for (int i = 0; i < menuItemRanges[currentMenu * 2 + 1]; i++) {
            int labelWidth = 0;
            if ((menuItemFlags[i] & 1) != 0) {
                labelWidth = measureText(largeFont, itemLabels[i]);
                menuRowItems[menuRowCount] = (byte) i;
                menuRowCount++;
            }
            if (menuWidth < labelWidth) {
                menuWidth = labelWidth;
            }
        }
        itemHeight = 18;

        itemHeight = itemHeight > pointerImage.getHeight()
                ? itemHeight : pointerImage.getHeight();
        // The menu sits 8 px above the bottom edge.
        menuTop = 320 - menuRowCount * itemHeight - 8;
        menuWidth += 2;
        // The final width is the label image's width, replacing the measured one.
        menuWidth = menuLabelImage.getWidth();
        menuLeft = 10;
        menuOpen = true;
    }


    /**
     * Ignored without an open menu or for an item past the menu's count.
     */
    private void setItemFlag(int i, int flag) {
        if (currentMenu >= 0) {
            if (i < menuItemRanges[currentMenu * 2 + 1]) {
                menuItemFlags[i] = (byte) flag;
            }
        }
    }


    /**
     * dirtyNextFrame keeps the scene redrawn for a second frame after the menu goes.
     */
    private void closeMenu() {// close the menu
        menuOpen = false;
        dirtyNextFrame = true;
        dirty = true;
    }


    /**
     * Closes the menu last, so every branch, including cancel, leaves it closed and forces a
     * redraw, and the game loop never sees the title menu closed before the next screen is set.
     */
    private void handleMenuSelect(boolean accepted) {
        // Title menu (0): item 0 opens start dialog type 1, rows 1 and 2 start the unlocked modes,
        // 3 and 6 open help, 4 options, 5 the album and 7 exit.
        if (accepted) {
            byte item = menuRowItems[menuCursor];
            switch (currentMenu) {
                case 0:
                    switch (item) {
                        case 0:
                        {
                            quickSaveMode = readQuickSaveMode();
                            dialog = setupTextBox(dialog, 1, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append(lookupString(92));
                            // The continue option is listed only when the quick save is in mode 0;
                            // onOkSelect counts options from the end to allow for it.
                            if (quickSaveMode == 0) {
                                String continueLabel = lookupString(29);
                                dialog.appendLabeled(continueLabel, continueLabel);
                            }
                            String newGameLabel = lookupString(91);
                            dialog.appendLabeled(newGameLabel, newGameLabel);
                            String loadLabel = lookupString(71);
                            dialog.appendLabeled(loadLabel, loadLabel);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);
                            break;
                        }

                        case 1:
                        case 2:
                        {
                            quickSaveMode = readQuickSaveMode();
                            // Only when the stored quick-save mode equals the chosen row is a
                            // confirmation dialog (id 9) shown; otherwise the game starts at once.
                            if (quickSaveMode != 1 || menuCursor != 1) {
                                if (quickSaveMode != 2 || menuCursor != 2) {
                                    initPlayer(menuCursor != 1 ? 2 : 1);
                                    setState(5);
                                    break;
                                }
                            }
                            dialog = setupTextBox(dialog, 9, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append(lookupString(92));
                            String continueLabel = lookupString(29);
                            dialog.appendLabeled(continueLabel, continueLabel);

                            String loadLabel = lookupString(71);
                            dialog.appendLabeled(loadLabel, loadLabel);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);

                            break;
                        }
                        case 5:
                            albumRequested = true;
                            break;

                        case 3:
                            halted = true;
                            isFirstRun = true;
                            break;
                        case 4:
                            openOptionsScreen();
                            break;

                        case 6:
                            halted = true;
                            isFirstRun = false;
                            break;

                        case 7:
                            requestExit();
                            break;
                        default:
                            break;
                    }
                    break;

                case 1:
                    // Menu 1: item 0 opens the skill grid, 1 the save screen, 2 help, 3 options
                    // and 4 the leave dialog (type 11).
                    switch (item) {
                        case 0:
                            setState(9);
                            break;
                        case 1:
                            setState(7);
                            break;
                        case 4:
                        {
                            dialog = setupTextBox(dialog, 11, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append(lookupString(92));
                            String saveAndQuitLabel = lookupString(160);
                            dialog.appendLabeled(saveAndQuitLabel, saveAndQuitLabel);
                            String quitLabel = lookupString(125);
                            dialog.appendLabeled(quitLabel, quitLabel);
                            String cancelLabel = lookupString(114);
                            dialog.appendLabeled(cancelLabel, cancelLabel);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);
                            break;
                        }
                        case 3:
                            openOptionsScreen();
                            break;
                        case 2:
                            halted = true;
                            isFirstRun = true;
                            musicTrack = 3;
                            break;
                        default:
                    }
                    break;

                case 2:
                    // Menu 2: item 0 asks type 5, 1 opens help, 2 options and 3 asks type 8.
                    switch (item) {
                        case 0:
                        {
                            dialog = setupTextBox(dialog, 5, 0, null, 30, 80, 180, 160);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append(lookupString(137));
                            String yesLabel = lookupString(122);
                            dialog.appendLabeled(yesLabel, yesLabel);
                            String cancelLabel = lookupString(114);
                            dialog.appendLabeled(cancelLabel, cancelLabel);
                            dialog.setLayoutFlags(1, 0);
                            dialog.setFocused(true);
                            break;
                        }
                        case 1:
                            halted = true;
                            isFirstRun = true;
                            break;
                        case 2:
                            openOptionsScreen();
                            break;
                        case 3:
                        {
                            dialog = setupTextBox(dialog, 8, 0, null, 30, 80, 180, 160);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append(lookupString(124));
                            String yesLabel = lookupString(122);
                            dialog.appendLabeled(yesLabel, yesLabel);
                            String cancelLabel = lookupString(114);
                            dialog.appendLabeled(cancelLabel, cancelLabel);
                            dialog.setLayoutFlags(1, 0);
                            dialog.setFocused(true);
                            break;
                        }
                    }
                    break;
            }
        }
        closeMenu();
    }


    /**
     * Replacing the hand tile at slot scores[0] requires that pickedTile is still available. If it
     * is not, dirty stays false, so the state does not advance and the notice is shown instead.
     */
    private void confirmTile(boolean accepted) {
        if (accepted) {
            dirty = true;
            if (pickedTile != players[currentPlayer].hand[scores[0]]) {
                if (!containsTile(pickedTile)) {
                    dirty = false;
                    showNotice(0, lookupString(165), 45);
                } else {
                    // The hand tile goes back to the wall before the chosen kind is taken out.
                    addTile(players[currentPlayer].hand[scores[0]]);
                    short tile = takeTileByValue(pickedTile);
                    players[currentPlayer].hand[scores[0]] = tile;
                }
            }
            if (dirty) {
                setState(17);
            }
        } else {
            subState--;
        }
    }


    /**
     * Accepting takes the discard back, makes the chosen chow and leaves the seat with 14 tiles
     * and the cursor on slot 13; cancelling goes on to the draw state.
     */
    private void handleCommit(boolean accepted) {
        if (accepted) {
            popDiscard();
            players[activeIndex].claimChow(players[activeIndex].candidates[players[activeIndex].candidateIndex]);
            players[activeIndex].handSize = 14;
            players[activeIndex].sortLooseTiles();
            scores[0] = 13;
            setState(17);
            players[activeIndex].setAnimation(0, 25);
        } else {
            setState(16);
        }
    }


    /**
     * Accepting makes the chosen kong, with a sound on success, and draws again in 16; cancelling
     * returns to the hand cursor.
     */
    private void handleClaim(boolean accepted) {
        if (accepted) {
            if (players[currentPlayer].claimKong(players[currentPlayer]
                    .candidates[players[currentPlayer].candidateIndex])) {
                playOnce(7, 0);
                musicTrack = 7;
            }
            setState(16);
            players[currentPlayer].setAnimation(2, 25);
        } else {
            scores[0] = 13;
            setState(17);
        }
    }


    /**
     * Puts the grid cursor on skill 0 and loads its footer text.
     */
    private void resetGridCursor() {
        skillIndex = 0;
        loadSkillText();
    }


    /**
     * Cancelling in fan mode (barMode 2) resets the chosen player's claimChoice to 0. barIndex -1
     * records that the choice was cancelled.
     */
    private void handleSubMenu(boolean accepted) {
        if (!accepted) {
            if (2 == barMode) {
                players[seatOrder[pairIndex]].claimChoice = 0;
            }
            barIndex = -1;// cancelled by the user
        } else {
            // candidateIndex is reset before any selection state reads it.
            players[currentPlayer].candidateIndex = 0;

            switch (barMode) {
                case 1:
                    switch (barIndex) {
                        // A single kong is made at once; several go to state 21 to choose.
                        case 2:
                            if (players[currentPlayer].candidateCount == 1) {
                                players[currentPlayer].claimKong(players[currentPlayer]
                                        .candidates[0]);
                                setState(16);
                                players[currentPlayer].setAnimation(2, 25);
                            } else {
                                players[currentPlayer].selectKongOption(0);
                                setState(21);
                            }
                            break;

                        case 3:
                            // Declaring starts the token animation with riichiSeat 0; a seat that
                            // already has riichiTurn just returns to the cursor.
                            if (players[currentPlayer].riichiTurn < 0) {
                                players[currentPlayer].declaringRiichi = true;
                                riichiSeat = 0;
                                setState(37);
                            } else {
                                scores[0] = 13;
                                setState(17);
                            }
                            break;

                        case 4:
                            // The win button repeats the check; a seat still declaring first
                            // cancels the declaration through state 38.
                            if ((players[currentPlayer].stateFlags & 2) == 0
                                    && players[currentPlayer].evaluateHand(0) != 0) {
                                if (players[currentPlayer].declaringRiichi) {
                                    players[currentPlayer].declaringRiichi = false;
                                    setState(38);
                                } else {
                                    switchSeat();
                                }
                            }
                            break;

                        case 5:
                            // Button 5 opens the skill grid in state 31.
                            resetGridCursor();
                            setState(31);
                            break;

                        default:
                            break;
                    }
                    break;

                case 2:
                    switch (barIndex) {
                        case 0:
                            players[seatOrder[pairIndex]].claimChoice = 1;
                            break;

                        case 1:
                            players[seatOrder[pairIndex]].claimChoice = 2;
                            break;

                        case 2:
                            players[seatOrder[pairIndex]].claimChoice = 4;
                            break;

                        case 4:
                            players[seatOrder[pairIndex]].claimChoice = 8;
                            break;

                        default:
                            players[seatOrder[pairIndex]].claimChoice = 0;
                            break;
                    }
                    break;
            }
        }
        // Every path closes the bar.
        setBarMode(0);// close the menu
    }


    // Keys of the popup menu.

    private void handleMenuKey(int keyCode) {
        int action = (keyCode != -6 && keyCode != -7) ? getGameAction(keyCode) : 0;

        // The menu moves left/right in state 1 and up/down in other states; the other axis is
        // ignored.
        if (state == 1) {
            if (action == Canvas.UP || action == Canvas.DOWN) {
                return;
            }
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            return;
        }

        switch (action) {
            case Canvas.UP:

            case Canvas.LEFT:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuRowCount - 1;
                }
                break;

            case Canvas.RIGHT:

            case Canvas.DOWN:
                menuCursor++;
                if (menuCursor >= menuRowCount) {
                    menuCursor = 0;
                }
                break;

            default:
                break;
        }

        // The right soft key cancels and the left soft key or FIRE selects, after any cursor move.
        if (keyCode == -7) {
            handleMenuSelect(false);
            return;
        }
        if (action == Canvas.FIRE || keyCode == -6) {
            handleMenuSelect(true);
            return;
        }
    }


    /**
     * Removes each backslash-digit pair and keeps other escapes: "a\2b" becomes "ab" while "\%"
     * stays.
     */
    public static String stripColorCodes(String s) {
        String stripped = "";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                if (i < s.length() - 1) {
                    if (s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
                        i++;
                        continue;
                    }
                }
            }
            stripped = stripped + s.charAt(i);
        }
        return stripped;
    }


    /**
     * Width in the main font with colour codes left out.
     */
    public static int measureWidth(String s) {
        return measureText(font, s);
    }


    public static void drawColoredText(Graphics g, String s, int x, int y, byte colorIdx) {
        drawColoredTextWithFont(g, font, s, x, y, colorIdx);
    }


    /**
     * Splits the string at each "\digit" code and draws each run in the textPalette colour in force
     * before that code, so colorIdx is the colour of the first run. A code outside 0..3 falls back
     * to colour 0. Anchor 20 is LEFT | TOP.
     */
    private static void drawColoredTextWithFont(Graphics g, Font f, String s, int x, int y, byte colorIdx) {
        int textPos = 0;
        int nextTextPos = 0;
        int escapePos = 0;
        boolean collectingSegment;
        for (; textPos < s.length() && escapePos >= 0; textPos = nextTextPos) {
            collectingSegment = true;
            escapePos = 0;
            int searchStart = textPos;
            while ((collectingSegment) && escapePos >= 0) {
                escapePos = s.indexOf('\\', searchStart);
                if (escapePos >= 0) {
                    if (escapePos < s.length() - 1) {
                        if (s.charAt(escapePos + 1) >= '0' && s.charAt(escapePos + 1) <= '9') {
                            nextTextPos = escapePos + 2;
                            String segment = s.substring(textPos, escapePos);
                            if (colorIdx >= textPalette.length || colorIdx < 0) {
                                colorIdx = 0;
                            }
                            g.setColor(textPalette[colorIdx]);
                            g.drawString(segment, x, y, 20);
                            x += f.stringWidth(segment);
                            colorIdx = (byte) (s.charAt(escapePos + 1) - '0');
                            collectingSegment = false;
                        } else {
                            searchStart = escapePos + 1;
                        }
                    } else {
                        escapePos = -1;
                    }
                }
            }
        }
        if (textPos < s.length()) {
            if (colorIdx >= textPalette.length || colorIdx < 0) {
                colorIdx = 0;
            }
            g.setColor(textPalette[colorIdx]);
            g.drawString(s.substring(textPos), x, y, 20);
        }
    }


    /**
     * Width of the text as drawn, with codes removed.
     */
    private static int measureText(Font f, String s) {
        return f.stringWidth(stripColorCodes(s));
    }


    /**
     * Frees the wrapped text once a page is done.
     */
    private void clearText() {
        message = null;
        textLineStarts = null;
        lineLengths = null;
    }


    /**
     * Splits s into lines for the scrolling page: a newline, the two chars backslash n, or
     * reaching 240 px ends a line. Break chars are skipped, and on overflow the char that
     * overflowed starts the next line. The tables hold at most 100 lines, and animOffset starts at
     * -279 so the text enters from the bottom of the 280 px area.
     */
    private void wrapText(String s) {
        int lineStart = 0;

        int maxW = 240;
        message = s;
        textLineStarts = new int[100];
        lineLengths = new int[100];
        int lineWidth = 0;
        int lineCount = 0;
        int skip = 0;
        int pos = 0;
        while (pos < message.length()) {
            boolean lineBreak = false;
            skip = 0;
            if (s.charAt(pos) == '\n') {
                lineBreak = true;
                skip = 1;
            }
            if (pos < s.length() - 1) {
                if (s.charAt(pos) == '\\') {
                    if (s.charAt(pos + 1) == 'n') {
                        lineBreak = true;
                        skip = 2;
                    }
                }
            }
            int charW = font.charWidth(s.charAt(pos));
            lineWidth += charW;
            if (lineWidth >= maxW) {
                lineBreak = true;
                skip = 0;
            }

            if (lineBreak) {
                textLineStarts[lineCount] = lineStart;
                lineLengths[lineCount] = pos - lineStart;
                // lineStart and pos move together past the break characters, so they never appear
                // in a stored line.
                lineStart = pos += skip;
                lineCount++;
                lineWidth = 0;
            } else {
                pos++;
            }
        }
        if (lineStart < s.length()) {
            textLineStarts[lineCount] = lineStart;
            lineLengths[lineCount] = s.length() - lineStart;
            lineCount++;
        }

        lineTotal = lineCount;
        Image.createImage(240, 280);
        animOffset = -280 + 1;
        animStep = 1;
    }


    /**
     * Draws the visible lines of the scrolling page and returns false once none remain. A negative
     * offset pushes the first line down from the top; a positive one skips whole lines.
     */
    private boolean drawTextPage(Graphics g) {
        g.setFont(font);
        g.setClip(0, 20, 240, 280);
        g.setColor(palette[18]);
        g.fillRect(0, 20, 240, 280);
        int lineH = fontHeight + 5;
        int firstLine = 0;
        int y = 0;
        int lineNum = 0;
        if (animOffset < 0) {
            firstLine = 0;
            y = -animOffset;
            lineNum = (280 - y + lineH - 1) / lineH;
        } else {
            // For example, with lineH 20 and offset 45: firstLine = 2, the first line starts at y =
            // -5 (partly hidden), and lineNum = 303 / 20 = 15.
            firstLine = animOffset / lineH;
            y = -(animOffset % lineH);
            lineNum = (280 + animOffset % lineH - 1 + lineH - 1) / lineH;
        }
        if (lineNum + firstLine > lineTotal) {
            lineNum = lineTotal - firstLine;
        }
        g.setColor(palette[17]);
        for (int i = 0; i < lineNum; i++) {
            String line = message.substring(textLineStarts[i + firstLine],
                    textLineStarts[i + firstLine] + lineLengths[i + firstLine]);
            g.drawString(line, (240 - font.stringWidth(line)) / 2,
                    y + 20, Graphics.LEFT | Graphics.TOP);
            y += lineH;
        }
        // The bands above y 20 and below y 300 are repainted so lines leaving the area are hidden.
        g.setColor(palette[18]);
        g.fillRect(0, 0, 240, 20);
        g.fillRect(0, 300, 240, 20);
        return lineNum > 0;
    }


    // Small blinking triangle in the bottom-left corner
    private void drawCornerMarker(Graphics g) {
        g.setClip(0, 316, 8, 4);
        // The colour switches every 2 counts of blinkTick.
        g.setColor((blinkTick & 2) == 0 ? 16776960 : 16711680);
        for (int i = 0; i < 4; i++) {
            g.drawLine(i, 319 - i, i + (4 - i) * 2 - 1, 319 - i);
        }
    }


    /**
     * Reads both help texts from /help.bin with readUTF and lays out the one isFirstRun picks in
     * the area above the board image, with a scrollbar when it overflows; finished is set even
     * when reading failed.
     */
    private void loadHelp() {
        try {
            if (boardImage == null) {
                boardImage = loadImage("/bk");
            }
            InputStream in = getClass().getResourceAsStream("/help.bin");
            DataInputStream ds = new DataInputStream(in);
            this.helpTextPrimary = ds.readUTF();
            this.helpTextSecondary = ds.readUTF();
            ds.close();
        } catch (Exception e) {
        }

        if (isFirstRun) {
            setText(this.helpTextPrimary, 0, 2, 239, 315 - boardImage.getHeight(), 1, 5394249, 6, true);
        } else {
            setText(this.helpTextSecondary, 0, 2, 239,
                    315 - boardImage.getHeight(), 1, 5394249, 6, true);
        }
        finished = true;
    }


    private void scrollHelp(boolean up) {
        if (up) {
            if (firstVisibleLine > 0) {
                firstVisibleLine -= 1;
                return;
            }
        } else if (firstVisibleLine + visibleLineCount < wrappedLineCount) {
            firstVisibleLine += 1;
        }
    }


    private void clearHelpText() {
        helpTextPrimary = null;
        helpTextSecondary = null;
        halted = false;
        finished = false;
        boardImage = null;
    }


    private void handleHelpKey(int key) {
        int action = (key != -6 && key != -7) ? getGameAction(key) : 0;

        switch (action) {
            case Canvas.UP:
                scrollHelp(true);
                break;

            case Canvas.DOWN:
                scrollHelp(false);
                break;

            default:
                break;
        }
        if (key == -7) {
            clearHelpText();
            return;
        }
    }


    private void drawHelp(Graphics g) {
        g.setClip(0, 0, 241, 321);
        int orange = 16768160;
        int white = 0x00FFFFFF;
        g.setColor(orange);
        g.fillRect(0, 0, 240, 320);
        g.setColor(white);
        g.drawRect(0, 0, 239, 319);
        drawTextBox(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.boardImage, 240 - boardImage.getWidth() - 1, 320 - this.boardImage.getHeight(), 20);
    }


    private void drawTextBox(Graphics g) {
        g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
        g.setFont(font);
        g.setColor(textBoxColor);
        int lineY = textBoxY + textOffsetY;
        int x = textBoxX;
        for (int line = firstVisibleLine; line < firstVisibleLine + visibleLineCount && line < wrappedLineCount; line++) {
            String lineText = textBoxText.substring(lineBounds[line * 2], lineBounds[line * 2 + 1]);
            int lineWidth = font.stringWidth(lineText);
            int indent = (alignFlags & 1) != 0 ? (maxLineWidth - lineWidth) / 2 : 2;
            g.drawString(lineText, x + indent, lineY, 20);
            lineY += fontHeight + textLineGap;
        }

        if (hasScrollbar && wrappedLineCount > 0) {
            drawScrollbar(g, textBoxX + textBoxWidth + 4 + scrollbarWidth - 1, textBoxY, textBoxHeight, (firstVisibleLine * 100) / wrappedLineCount + 1, (visibleLineCount * 100) / wrappedLineCount);
        }
    }



    /**
     * Draws a triangle from lines two pixels longer each step, shifted one pixel left each time to
     * stay centred. Directions 0 and 1 are horizontal lines growing down or up. The steps stop at
     * length maxLength or after maxSteps+1 lines.
     */
    private static void drawArrow(Graphics g, int x, int y, int maxLength, int maxSteps, int dir) {
        int step = 1;
        int length = 0;
        int count = 0;
        boolean horizontal = false;
        if (dir == 1 || dir == 3) {
            step = -step;
        }
        if (dir == 0 || dir == 1) {
            horizontal = true;
        }
        for (; length <= maxLength && count <= maxSteps; length += 2) {
            if (horizontal) {
                g.drawLine(x, y, x + length, y);
            } else {
                g.drawLine(x, y, x, y + length);
            }
            count++;
            if (horizontal) {
                x--;
                y += step;               
                
            } else {
                y--;
                x += step;
                
            }
        }
    }


    private void drawScrollbar(Graphics g,  int x, int y, int barHeight, int thumbPos, int thumbSize) {
        // The caller passes the right edge, so the bar is drawn one scrollbarWidth to the left of it.
        x -= scrollbarWidth;
        scrollbarHeight = barHeight;
        // drawTextBox clipped to the text box, so the clip is widened again to reach the bar.
        g.setClip(0, 0, 240, 320);
        int savedColor = g.getColor();
        g.setColor(0xFFF3DB);
        g.fillRect(x, y, scrollbarWidth, barHeight);
        g.setColor(0x524F49);
        int arrowX = (x + scrollbarWidth / 2);
        drawArrow(g, arrowX, y + 2, arrowMaxLength, arrowMaxSteps, 0);
        drawArrow(g, arrowX, y + barHeight - 2, arrowMaxLength, arrowMaxSteps, 1);
        drawThumb(g, x, y, thumbPos, thumbSize);
        g.setColor(0x524F49);
        g.drawRect(x, y, scrollbarWidth, barHeight);
        int lineY = y + scrollButtonHeight + 1;
        g.drawLine(x, lineY, x + scrollbarWidth, lineY);
        lineY = y + scrollbarHeight - scrollButtonHeight - 1;
        g.drawLine(x, lineY, x + scrollbarWidth, lineY);

        g.setColor(savedColor);
    }


    private void drawThumb(Graphics g, int x, int y, int thumbPos, int thumbSize) {
        int color = g.getColor();
        int trackLength = scrollbarHeight - scrollButtonHeight * 2;
        int thumbY = y + scrollButtonHeight + Math.max(1, (thumbPos * trackLength) / 100);
        int thumbLength = (thumbSize * trackLength) / 100;
        if (thumbLength == 0) {
            thumbLength = 2;
        } else if (thumbLength > trackLength) {
            thumbLength = trackLength;
        }
        g.setColor(0xFFCC94);
        g.fillRect(x + 1, thumbY, scrollbarWidth - 1, thumbLength);
        g.setColor(0xAD8449);
        g.drawLine(x + 1, thumbY, x + 1 + (scrollbarWidth - 1), thumbY);
        g.drawLine(x + 1, thumbY + thumbLength, x + 1 + (scrollbarWidth - 1), thumbY + thumbLength);
        g.setColor(color);
    }


    private void setText(String s, int x, int y, int w, int h,
            int lineGap, int color, int align, boolean canScroll) {
        hasScrollbar = false;
        layoutText(s, x, y, w, h, lineGap, color, align);
        if (canScroll && visibleLineCount < wrappedLineCount) {
            hasScrollbar = true;
            // Text overflows the box, so it is wrapped again with scrollbarWidth + 4 pixels kept free on
            // the right for the scrollbar.
            layoutText(s, x, y, w - scrollbarWidth - 4, h, lineGap, color, align);
        }

    }


    private void layoutText(String text, int x, int y, int maxWidth, int h,
            int lineGap, int color, int align) {
        textBoxText = text;
        textBoxColor = color;
        textBoxX = x;
        textBoxY = y;
        textBoxWidth = maxWidth;
        maxLineWidth = 0;
        firstVisibleLine = 0;
        textBoxHeight = h;
        alignFlags = align;
        wrappedLineCount = 0;
        textLineGap = lineGap;
        visibleLineCount = h / (fontHeight + lineGap);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int currLineWidth = 0;
        int start = 0;
        int i = 0;
        try {
            while (i < text.length()) {
                int cw = font.charWidth(text.charAt(i));
                char c = text.charAt(i);
                boolean flushLine = c == '\n' || c == '\r';
                currLineWidth += cw;
                if (currLineWidth > textBoxWidth || flushLine) {
                    out.writeInt(start);
                    if (flushLine) { // find line boundaries
                        out.writeInt(i);
                        i++;
                        if (i < text.length()) {
                            char nextC = text.charAt(i);
                            if (c != nextC && (nextC == '\r' || nextC == '\n')) {
                                i++;
                            }
                        }
                    } else {
                        // On overflow the character's width is taken back and the next line starts
                        // with it; a character wider than the box gets a line of its own.
                        if (i > start) {
                            currLineWidth -= cw;
                        } else {
                            i++;
                        }
                        out.writeInt(i);
                    }
                    if (currLineWidth > maxLineWidth) {
                        maxLineWidth = currLineWidth;
                    }
                    start = i;
                    currLineWidth = 0;
                } else {
                    i++;
                }
            }
            if (currLineWidth > 0) {
                out.writeInt(start);
                out.writeInt(text.length());
            }
        } catch (Exception _ex) {
        }
        // The stream holds start/end pairs, start inclusive and end exclusive, so wrappedLineCount is half
        // the int count.
        byte[] boundsBytes = b.toByteArray();
        lineBounds = new int[boundsBytes.length / 4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(boundsBytes));
        try {
            for (i = 0; i < boundsBytes.length / 4; i++) {
                lineBounds[i] = in.readInt();
            }
            wrappedLineCount = lineBounds.length / 2;
        } catch (Exception _ex) {
            lineBounds = null;
        }
        int maxLines = visibleLineCount;
        if ((align & 2) != 0 && maxLines > wrappedLineCount) {
            maxLines = wrappedLineCount;
        }
        textOffsetY = (h - maxLines * (fontHeight + lineGap) + lineGap) / 2;
        if (maxLineWidth == 0 || maxLineWidth > textBoxWidth) {
            maxLineWidth = textBoxWidth;
        }
    }


    public static void refresh(MahjongCanvas m) {
        m.loadResources();
    }
}
