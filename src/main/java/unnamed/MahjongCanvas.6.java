package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
	public MusicPlayer session = null;
	public final static String[] slotNames = {"save", "extra", "extra2"};
	public TextPanel textPanel;
	public short mode;
	public boolean enabled;
	public TextBubble textBubble;
	public byte subState = 0;
	public int counter = 0;
	public int selectedIndex = -1;
	public static Font font = Font.getFont(0, 0, 16);
	public static int fontHeight = MahjongCanvas.font.getHeight();
	public static int largeFontHeight = MahjongCanvas.largeFont.getHeight();
	public int scrollOffset = 0;
	public int[] values;
	public boolean[] flags;
	public int rowIndex = 0;
	public int size;
	private boolean exitRequested = false;
	private boolean statusShown = false;
	private int phaseTick = 0;
	private int cursorFrame = 0;
	private MahjongPlayer currentPlayer = null;
	private byte[][] buffers;
	public Image cursorImage = null;
	public Image logo_bg = null;
	public Image logo = null;
	public Image client_ico = null;
	public Image client_bg = null;
	public Image splashImage = null;
	public Image[] grids_client_ico_x16 = null;
	public static final short[] coordinates = {226, 156, 226, 156, 72, 82, 214, 276, 221, 61, 45, 239, 136, 242, 130, 180};
	public MyMIDlet midlet;
	public short optionIndex = 0;
	public short volume = 0;
	public short optionFlags = 0;
	public short editFlags = 0;
	public short editVolume = 0;
	public short optionMode;
	public int totalScore;
	public byte level;
	public byte[] unlocks;
	public String saveTitle;
	public short roundNumber;
	public short statusId;
	public short turnNumber;
	public int gameMode;
	public int dealerSeat;
	public short roundIndex;
	public int handNumber;
	public short statusTimer;
	public String statusText;
	public String[] slotTitles;
	public short[] slotDates;
	public byte[] slotLevels;
	public int[] slotScores;
	public byte selectedSlot;
	public int winnerIndex;
	public int resultSide;
	public int layoutX;
	public int layoutY;
	public int layoutWidth;
	public int layoutHeight;
	public int scrollX;
	public int scrollY;
	public int limit;
	private short[] sequence;
	public volatile Thread gameThread = null;
	public MahjongPlayer[] players = null;
	public boolean paused = false;
	public int soundId = 0;
	public int phase = 0;
	public int state = 100;
	public int savedState;
	public int savedPhase;
	public int savedPhaseTick;
	public boolean returnRequested;
	private int frameCount = 0;
	public static final int[] menuY = {80, 135, 190, 245};
	public final int[] loadingColors = {2260790, 4101698, 5745229, 7783771, 8572768};
	public int loadingOffset = 0;
	public int colorIndex = 0;
	public boolean colorAscending = true;

	public final void run() {
		Thread thread = Thread.currentThread();
		long tickTime = 0;
		// The loop runs only while this thread is still gameThread; replacing or clearing
		// gameThread ends the old loop.
		while (thread == gameThread && !exitRequested) {
			try {
				tickTime = System.currentTimeMillis();
				synchronized (this) {
					try {
						((FullCn) this).repaint();
						((FullCn) this).serviceRepaints();
					} catch (Exception e) {
					}

					// While paused the screen still repaints, but the state does not advance.
					if (!paused) {
						updateState();
					}
				}
				tickTime = System.currentTimeMillis() - tickTime;
				// change 50 to control FPS (frame/sec)
				if (tickTime < 50) {
					// A frame aims at 50 ms, about 20 per second. A 47 ms tick would sleep 3 ms,
					// which is raised to 5; ticks of 50 ms or more do not sleep.
					int sleep = 50 - (int) tickTime;
					if (sleep < 5) {
						sleep = 5;
					}
					Thread.sleep(sleep);
				}
			} catch (Exception e) {
				// Any failure in a frame waits 1 s before the next frame instead of ending the
				// loop.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e0) {
				}
			}

			++frameCount;
		}

		// Only an exit request stops the music and destroys the MIDlet; losing thread ownership
		// just ends the loop.
		if (exitRequested) {
			session.stopPlayer(true);
			gameThread = null;
			((MIDlet) midlet).notifyDestroyed();
		}
	}

	private void setPhase(int newPhase) {
		phaseTick = 0;
		phase = newPhase;
	}

	/**
	 * The status text id is 10 plus statusId; the timer restarts at 60.
	 */
	private void resetStatus() {
		statusText = lookupString(10 + statusId);
		statusTimer = 60;
	}

	private void saveState() {
		savedState = state;
		savedPhase = phase;
		savedPhaseTick = phaseTick;
	}

	/**
	 * setState resets phase and phaseTick, so both are restored after it. If savedState equals the
	 * current state, setState returns without any release or entry work.
	 */
	private void restoreState() {
		setState(savedState);
		phase = savedPhase;
		phaseTick = savedPhaseTick;
	}

	/**
	 * Setting the current state again does nothing. Images of the state being left are dropped
	 * first, then the new state's entry work runs; failures there are swallowed, so the switch
	 * still happens.
	 */
	private void setState(int newState) {
		if (state == newState) {
			return;
		}

		// release resources of the state being left
		switch (state) {
		case 100:
			if (splashImage != null) {
				splashImage = null;
			}
			break;
		case 1:
			logo_bg = null;
			break;
		case 97:
			client_bg = null;
			break;
		case 24:
			textPanel = resetTextBox(textPanel);
			break;
		}

		// Runs after the images are released so that memory is reclaimed before the next state
		// loads its own.
		System.gc();

		try {
			switch (newState) {
			case 0:
				startGameThread();
				break;
			case 1:
				if (logo_bg == null) {
					logo_bg = loadImage("/bg");
				}

				if (state == 29 || state == 30) {
					session.stopPlayer(false);
					soundId = 7;
				}

				resetDrop();
				break;
			case 25:
				cursorFrame = 0;
				if (cursorImage == null) {
					cursorImage = loadImage("/c");
				}
				break;
			case 27:
			case 6:
				statusShown = false;
				resetStatus();
				break;
			case 28:
				dispatchEvent(2, 3, -1);
				soundId = 2;
				break;
			case 10:
				session.stopPlayer(false);
				soundId = 7;
				break;
			case 38:
				savedState = state;
				break;
			case 11:
				resetGame();
				break;
			
			case 5:
			case 7:
				saveState();
				resetCounters();
				break;
			case 97:
				if (client_bg == null) {
					client_bg = loadImage("/bk");
				}
				break;
			case 99:
				onKeyEvent(6, 0);
				soundId = 6;
				break;
			
			case 37:
				onKeyEvent(7, 0);
				soundId = 7;
				break;
			case 23:
				onKeyEvent(resultSide == 0 ? 4 : 5, 0);
				soundId = 7;
				break;
			}
		} catch (Exception ex) {
		}

		// The assignment comes last so that the cases above still see the old state, e.g. the
		// 29/30 check and savedState = state.
		state = newState;
		phase = 0;
		phaseTick = 0;
	}

	/**
	 * The menu edits copies of volume and flags, so the stored options stay unchanged until copied
	 * back.
	 */
	private void saveStateAndSetTwo() {
		saveState();
		editVolume = volume;
		editFlags = optionFlags;
		setState(2);
	}

	private void drawLoadingBar(Graphics g) {
		g.setColor(0x0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		// The clip keeps blocks that start left of 30 or reach past 210 inside the bar.
		g.setClip(30, 160, 180, 15);

		// The start offset cycles 19 to 31; shifting by one block width of 12 makes the blocks
		// seem to scroll.
		if (loadingOffset > 30) {
			loadingOffset = 18;
		}
		loadingOffset++;
		for (int x = loadingOffset; x < 222; x += 12) {
			g.setColor(loadingColors[colorIndex]);
			g.fillRect(x, 160, 12, 15);

			// colorIndex bounces between 0 and 4 across blocks and frames.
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

	private void drawOptionMenu(Graphics g) {
		paintBackground(g, true);
		g.setColor(palette[26]);
		String str;
		int width = measureWidth(str = lookupString(82));
		g.setFont(font);
		g.drawString(str, (240 - width) / 2, 10, 20);

		String str1 = lookupString(119);
		String str2 = lookupString(113);
		int i = 320 - fontHeight;

		g.drawString(str1, 0, i, 20);
		g.drawString(str2, 239, i, 24);

		// Bit 1 of editFlags picks between texts 168 and 143; bits 2 and 4 pick between 147 and
		// 146.
		g.setColor(optionIndex == 0 ? palette[26] : palette[27]);
		i = measureWidth(str = new StringBuffer()
				.append(lookupString(148))
				.append((editFlags & 1) != 0 ? lookupString(168) : lookupString(143)).toString());
		g.drawString(str, (240 - i) / 2, menuY[0], 20);

		g.setColor(optionIndex == 1 ? palette[26] : palette[27]);
		i = measureWidth(str = new StringBuffer().append(lookupString(151)).append(editVolume).toString());
		g.drawString(str, (240 - i) / 2, menuY[1], 20);

		g.setColor(optionIndex == 2 ? palette[26] : palette[27]);
		i = measureWidth(str = new StringBuffer().append(lookupString(149))
				.append((editFlags & 2) != 0 ? lookupString(147) : lookupString(146)).toString());
		g.drawString(str, (240 - i) / 2, menuY[2], 20);

		g.setColor(optionIndex == 3 ? palette[26] : palette[27]);
		i = measureWidth(str = new StringBuffer().append(lookupString(150))
				.append((editFlags & 4) != 0 ? lookupString(147) : lookupString(146)).toString());
		g.drawString(str, (240 - i) / 2, menuY[3], 20);
	}

	/**
	 * Big-endian: 0x01020304 is stored as 01 02 03 04.
	 */
	private static void writeIntAt(int value, byte[] buf, int pos) {
		buf[pos] = (byte) (value >>> 24);
		buf[pos + 1] = (byte) (value >> 16 & 255);
		buf[pos + 2] = (byte) (value >> 8 & 255);
		buf[pos + 3] = (byte) (value & 255);
	}

	/**
	 * The offset is a one-element array so that each write advances a cursor shared with the
	 * caller.
	 */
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

	private static int readInt(byte[] buf, int[] offset) {
		int value = readIntAt(buf, offset[0]);
		offset[0] += 4;
		return value;
	}

	private static int readIntAt(byte[] buf, int pos) {
		// Masking with 255 stops negative bytes from sign-extending over the higher bits.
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

	private static String readString(byte[] buf, int[] offset) {
		String value = readStringAt(buf, offset[0]);
		// Each string takes a 2-byte length plus 2 bytes per char, so the cursor moves (length +
		// 1) * 2 bytes; "ab" takes 6 bytes.
		offset[0] += (value.length() + 1) * 2;
		return value;
	}

	// big-endian length followed by the characters, low byte first
	private static String readStringAt(byte[] buf, int pos) {
		short length;
		String value = "";

		// A zero or negative length gives an empty string.
		if ((length = readShortAt(buf, pos)) > 0) {
			char[] chars = new char[length];

			for (int index = 0; index < length; ++index) {
				chars[index] = (char) (buf[pos + 2 + index * 2] & 255 | (buf[pos + 2 + index * 2 + 1] & 255) << 8);
			}

			value = String.valueOf(chars);
		}

		return value;
	}
	private static void writeStringAt(String value, byte[] buf, int pos) {
			// The length is cast to short, so it only round-trips for strings up to 32767 chars.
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
	 * Acts only in phase 1. Forward in state 7 with a titled slot opens a two-choice confirmation
	 * box, then the phase advances. Back leaves state 5 for 1, otherwise returns to a saved 29/30
	 * or goes to 6.
	 */
	private void handleMenuAction(boolean fwd) {
		if (phase == 1) {
		if (fwd) {
			if (slotTitles[selectedSlot] != "" && state == 7) {
				textPanel = setupTextBox(textPanel, 2, 0, null, 30, 123, 180, 74);
				textPanel.setLayoutFlags(0, 4);
				TextPanel panel = textPanel;
				panel.append2(lookupString(123));
				panel = textPanel;

				String label = lookupString(168);
				panel.appendLabeled(label, label);
				label = lookupString(143);
				panel.appendLabeled(label, label);
				panel = textPanel;
				panel.setLayoutFlags(1, 0);
				textPanel.setFocused(true);
			}

				++phase;
			} else {
				if (state == 7) {
					returnRequested = true;
				}

				if (state == 5) {
					setState(1);
				} else {
					if (savedState == 29 || savedState == 30) {
						restoreState();
					} else {
						setState(6);
						statusShown = false;
					}
				}
			}
		}

	}

	/**
	 * The "option" record is three shorts (6 bytes): optionMode, volume, optionFlags. Record 1 is
	 * added when it cannot be set.
	 */
	private boolean saveOptions() {
		byte[] buf;
		boolean ok = true;
		RecordStore store = null;
		int[] offset;
		(offset = new int[1])[0] = 0;
		writeShort(optionMode, buf = new byte[50], offset);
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
					store.setRecord(1, buf, 0, offset[0]);
				} catch (Exception e) {
					store.addRecord(buf, 0, offset[0]);
				}
			} catch (Exception e) {
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Six bytes, one per entry, where 1 means set. Any read failure clears all six.
	 */
	private static void loadAlbum(boolean[] album) {
		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("album", false)).getRecord(1);
			int[] offset;
			(offset = new int[1])[0] = 0;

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
	 * entry must be 0 to 5. All six flags are read, one is changed, and all are rewritten; when
	 * the store is missing it is created and the record added.
	 */
	private void saveAlbumFlag(int entry, boolean unlocked) {
		boolean[] album = new boolean[6];
		int[] offset;
		(offset = new int[1])[0] = 0;
		byte[] buf = new byte[6];
		loadAlbum(album);
		album[entry] = unlocked;

		int index;
		for (index = 0; index < 6; ++index) {
			writeByte(album[index] ? (byte) 1 : (byte) 0, buf, offset);
		}

		try {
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
		} catch (Throwable t) {
			throw t;
		}

	}

	private void loadOptions() {
		boolean ok = true;

		try {
			RecordStore store;
			byte[] record = (store = RecordStore.openRecordStore("option", true)).getRecord(1);
			int[] offset;
			(offset = new int[1])[0] = 0;
			optionMode = readShort(record, offset);
			volume = readShort(record, offset);
			optionFlags = readShort(record, offset);
		} catch (Exception e) {
			ok = false;
		}

		// When the record is missing or short, the defaults are mode 1, volume 3, flags 6; the
		// volume is applied either way.
		if (!ok) {
			optionMode = 1;
			volume = 3;
			optionFlags = (short) 6;
		}

		session.setVolume(volume, true);
	}

	/**
	 * Record 1 of "quicksave" holds: gameMode int, the writeHeader block, roundIndex short, then
	 * winnerIndex, dealerSeat and handNumber ints, then score, points and winCount for two
	 * players. The header takes 30 + 2 * title length bytes, so the record is 72 + 2 * title
	 * length and fits the 200-byte buffer only while the title is at most 64 chars.
	 */
	private boolean saveQuickSave() {
		byte[] buf = new byte[200];
		int[] offset;
		(offset = new int[1])[0] = 0;
		writeInt(gameMode, buf, offset);
		writeHeader(buf, offset);
		writeShort(roundIndex, buf, offset);
		writeInt(winnerIndex, buf, offset);
		writeInt(dealerSeat, buf, offset);
		writeInt(handNumber, buf, offset);

		for (int index = 0; index < 2; ++index) {
			writeInt(players[index].score, buf, offset);
			writeInt(players[index].points, buf, offset);
			writeInt(players[index].winCount, buf, offset);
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
				// Record 1 must exist before setRecord, so an empty one is added when absent.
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
	 * Returns the first int of record 1, which saveQuickSave writes as gameMode, or -1 when the
	 * record cannot be read.
	 */
	private static int readQuickSaveVersion() {
		int version = -1;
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
			int[] offset;
			(offset = new int[1])[0] = 0;
			version = readInt(record, offset);
		}

		return version;
	}

	/**
	 * The quick save is deleted on both paths, so it can be resumed at most once.
	 */
	private void resumeOrStart() {
		setupTurn();
		resetGame();
		if (loadQuickSave()) {
			deleteQuickSave();
			setupLabels();
			setState(11);
			session.stopPlayer(false);
			soundId = 7;
		} else {
			deleteQuickSave();
			showNotice(0, lookupString(153), 45);
			setState(1);
		}
	}

	/**
	 * Fields are read in exactly the order saveQuickSave writes them, and players[0] and
	 * players[1] must already exist.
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
			int[] offset;
			(offset = new int[1])[0] = 0;
			gameMode = readInt(record, offset);
			readHeader(record, offset);
			roundIndex = readShort(record, offset);
			winnerIndex = readInt(record, offset);
			dealerSeat = readInt(record, offset);
			handNumber = readInt(record, offset);

			for (int index = 0; index < 2; ++index) {
				players[index].score = readInt(record, offset);
				players[index].points = readInt(record, offset);
				players[index].winCount = readInt(record, offset);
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
		Date date;
		long time = (date = new Date()).getTime() + (long) 0;
		date.setTime(time);
		Calendar calendar = null;
		(calendar = Calendar.getInstance()).setTime(date);
		writeInt(256, buf, offset);

		String title;
		writeString(title = lookupString(1), buf, offset);
		short year = 0;
		// Calendar fields: 1 is YEAR, 2 is the zero-based MONTH (hence the +1), 5 is DAY_OF_MONTH,
		// 11 is HOUR_OF_DAY, 12 is MINUTE and 13 is SECOND.
		year = (short) calendar.get(1);
		writeShort(year, buf, offset);
		byte part = 0;
		part = (byte) (calendar.get(2) + 1);
		writeByte(part, buf, offset);
		part = 0;
		part = (byte) calendar.get(5);
		writeByte(part, buf, offset);
		part = 0;
		part = (byte) calendar.get(11);
		writeByte(part, buf, offset);
		part = 0;
		part = (byte) calendar.get(12);
		writeByte(part, buf, offset);
		part = 0;
		part = (byte) calendar.get(13);
		writeByte(part, buf, offset);
		writeInt(totalScore, buf, offset);
		writeByte(level, buf, offset);

		for (byte index = 0; index < 6; ++index) {
			writeByte(unlocks[index], buf, offset);
		}

		writeShort(roundNumber, buf, offset);
		writeShort(statusId, buf, offset);
		writeShort(turnNumber, buf, offset);
	}

	/**
	 * Slot entry n is stored as record id n + 1. addRecord only appends, so missing lower ids get
	 * empty records first; entry 2 needs ids 1, 2 and 3.
	 */
	private boolean saveSlot(int slot, int entry) {
		byte[] buf = new byte[200];
		int[] offset;
		(offset = new int[1])[0] = 0;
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
			int[] offset;
			(offset = new int[1])[0] = 0;
			ok = headerOnly
					? readHeader(record, offset)
					: readSlot(record, offset, entry);
		}

		return ok;
	}

	/**
	 * Loads the header into the game fields, skipping the stored date. Only version 256 is parsed;
	 * any other version leaves the fields as they were and still returns true. A short or missing
	 * buffer returns false.
	 */
	private boolean readHeader(byte[] buf, int[] offset) {
		boolean ok = true;

		try {
			int version;
			if ((version = readInt(buf, offset)) == 256) {
				saveTitle = readString(buf, offset);
				readShort(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				readByte(buf, offset);
				totalScore = readInt(buf, offset);
				level = readByte(buf, offset);

				for (int index = 0; index < 6; ++index) {
					unlocks[index] = readByte(buf, offset);
				}

				roundNumber = readShort(buf, offset);
				statusId = readShort(buf, offset);
				turnNumber = readShort(buf, offset);
			}
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Fills the listing arrays for one entry from a header. slotDates keeps six shorts per entry
	 * (year, month from 1, day, hour, minute, second), so entry 1 uses indexes 6 to 11. The unlock
	 * bytes and the three trailing shorts are not read.
	 */
	private boolean readSlot(byte[] buf, int[] offset, int entry) {
		boolean ok = true;

		try {
			int version;
			if ((version = readInt(buf, offset)) != 256) {
				ok = false;
			} else {
				slotTitles[entry] = readString(buf, offset);
				slotDates[6 * entry] = readShort(buf, offset);
				slotDates[6 * entry + 1] = (short) readByte(buf, offset);
				slotDates[6 * entry + 2] = (short) readByte(buf, offset);
				slotDates[6 * entry + 3] = (short) readByte(buf, offset);
				slotDates[6 * entry + 4] = (short) readByte(buf, offset);
				slotDates[6 * entry + 5] = (short) readByte(buf, offset);
				slotScores[entry] = readInt(buf, offset);
				slotLevels[entry] = readByte(buf, offset);
			}
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}
}
