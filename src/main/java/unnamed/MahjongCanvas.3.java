package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

// This file is part of the MahjongCanvas class. It covers the tile bar, the key handling and
// the helpers that drive them. The other members are declared in the other parts.
public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables
{

	public static final int[] palette2 = {6519073, 15786016, 15728640, 16777215};

	public MusicPlayer session = null;

	public short dataLength;

	public static final String[] slotNames = {"save", "extra", "extra2"};

	public TextPanel dialog;

	public int frameCount;

	public short cursorX;

	public short delay;

	public boolean active;

	public TextPanel menu;

	public TextBubble audio;

	public int delay2 = 0;

	public int actionIndex = -1;

	public boolean hasWon = false;

	public static final int[] buttonPositions2 = {78, 8, 86, 5, 74, 4};

	public static int fontHeight = font.getHeight();
	public static int largeFontHeight = largeFont.getHeight();

	public int frameCount2 = 0;

	public int scores[];

	public int activeIndex;

	public int colCount;

	public boolean dirty;
	
	public int animTick = 0;
	
	// 0: tile bar hidden, 1: own-turn actions, 2: claim actions
	public int barMode = 0;

	public boolean[] actionEnabled;

	public int barIndex = 0;

	private boolean dropDone = false;

	public int dropY;

	public int dropSpeed;

	private int animFrame = 0;

	private int dealOffset;

	private short chosenItem;

	private int menuChoice;

	public Image bgImage = null;

	private int logoIndex = 1;

	public static final short[] LOGO_DELAYS = {20, 40, 40};

	public Image bgImage2 = null;

	// Menu navigation table: four neighbours (up, down, left, right) per item, -1 where there is none.
	public static final byte[] tileKinds = {
			3, 2, 6,-1, -1,
			4,-1, 3, 0,-1,
			5,-1,-1, 0, 1,
			-1,1,-1,-1, 5,
			6,2, 4, 2,	1,
			5,4, 0
	};

	private int animStep;

	public MyMIDlet midlet;

	public short actionIndex2 = 0;

	public short bonusPoints = 0;

	public short flags2 = 0;

	public short doraCount = 0;

	public short chosenCount = 0;

	public short difficulty;

	public int baseScore;

	public byte flagByte;

	public byte[] flagBytes;

	public String statusText;
	
	public short bestScore;

	public short bounceIndex;

	public int mode2;

	public int chosenIndex;

	private short nextPos = 0;

	private short previousPos = 0;

	private int otherSlot = 0;

	private String message2;

	public short[] buffer;

	public byte keyRight;

	public byte doraIndex;

	public byte keyCounter;

	public int bonus;

	public int attacker;

	public int claimTimer;

	public int currentPlayer;

	private short[] cardCounts;

	private short[] meldBuffer;

	public volatile Thread gameThread = null;

	public MahjongPlayer[] players = null;

	public boolean hidden = false;

	public boolean pendingDraw = false;

	public int fadeStep = 0;

	public int extraFlag = 0;

	public int subState = 0;

	public int state = 100;

	public int gridIndex = 0;

	public static final short[] SHAKE_DELAYS = {1, 8, 20, 200, 1};

	public static final short[] RESULT_DELAYS = {1, 20, 200, 200, 1};

	private boolean confirmed = false;

	private boolean cancelled = false;

	public boolean hintShown = false;

	public boolean[] buttonFlags = new boolean[6];

	public static final int[] menuLayoutA = {0, 5, 3, 4, 6, 7};

	public static final int[] menuLayoutB = {8, 9, 5, 3, 10};

	public static final int[] meldKinds = {11, 5, 3, 12};

	public int[] meldLengths = new int[8];

	public boolean finished = false;

	public boolean halted = false;

	// take a single meld (chow/pung/pair/single) from the tile pool
	// returns false if no such meld can be formed
	public final boolean takeMeld(int kind, int tile, short[] meld, int pos, boolean apply) {
		switch (kind)
		{
			case 1: // chow
				// Precondition: tile + 2 must index cardCounts. An unknown kind falls through and
				// returns true without touching the pool.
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
				// This branch removes the tile and writes the meld whatever apply is.
				cardCounts[tile]--;
				meld[pos] = (short)tile;
				break;
		}
		return true;
	}

	// (inverse of takeMeld) restore the meld's tiles back into the tile pool.
	public final void restoreMeld(int kind, int tile) {
		// Only tiles 1 to 34 are restored. Anything else leaves the pool unchanged.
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

	public MahjongCanvas(MyMIDlet klass) {
	  this.midlet = klass;
	  ((FullCn)this).setFullScreenMode(true);
	}

	public final synchronized void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	private void paintTileBar(Graphics g)
	{

		int w = bgImage2.getWidth();
		int h = bgImage2.getHeight();

		// 共4帧，一帧的高度等于图片总高度除以4。
		h = h / 4;
		g.setClip(0, 258, w, h);
		paintBackground(g, false);
		// 画默认帧。
		g.drawImage(bgImage2, 0, 0 + 258, Graphics.LEFT|Graphics.TOP);

		// 画各按钮的状态帧。
		for(int i = 0; i < 6; ++i)
		{
			if(i != barIndex)
			{
				//7為左邊框寬度，帧寬度23，而確定按鈕到末尾。
				g.setClip(7+i*23, 258, i==5?w-i*23:23, h);
				g.drawImage(bgImage2, 0, 0+ 258 - h*(actionEnabled[i]?2:1), Graphics.LEFT|Graphics.TOP);
			}
		}

		if(barIndex >= 0)
		{
			// 选中的按钮用第四帧。
			g.setClip(7+barIndex*23, 258, barIndex==5?w-115-14:23, h);
			g.drawImage(bgImage2, 0, 0+258-h*3, Graphics.LEFT|Graphics.TOP);
		}

	}

	private void handleTileBarKey(int keycode)
	{
		int g = 0, s = 0;
		// Soft keys are kept out of getGameAction so they cannot also be read as a game action.
		if((keycode != -6) && (keycode != -7))
		{
			g = ((FullCn)this).getGameAction(keycode);
		}
		// 以下是硬件按键处理。
		System.out.println("keycode=" + keycode);
		switch(keycode)
		{
			case -6:// left softbutton
				// 进行功能选择。
				s = 1;
				break;
			case -7:// right softbutton, cancel.
				handleSubMenu(false);
				break;
			default:
				break;
		}

		// 以下是游戏动作键处理。
		switch(g)
		{
			case Canvas.LEFT:
				if(barIndex >= 0)
				{
					for(int i = 0; i < 6; ++i)
					{
						// Adding 6 before taking the remainder keeps the index non-negative. If no
						// button is enabled, six steps bring it back to where it started.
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
				s = 1;
				break;
			default:
				break;
		}

		if(s != 0)
		{
			handleSubMenu(true);
		}

	}

	private void setBarMode(int mode)
	{
		barMode = mode;
		// Button 5 is the fallback. A nonzero mode then prefers the highest enabled button among 0
		// to 4, and -1 means nothing is selectable.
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
			// Hiding the bar needs a repaint to clear its band.
			dirty = true;
		}
	}

	// 根据外来开放选项设置。
	private void setAvailableActions(int mode)
	{
		// 清除上一次设置。
		clearFlags();

		// 根据外来开放选项设置。
		if((mode & 8) != 0)
		{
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

		// 最后一个按钮关闭。
		actionEnabled[5] = false;

		// 设置方栏操作模式。
		setBarMode(2);
	}

	// 回合开始时按钮开放设置。
	private void setActionsForTurn()
	{
		// 清除上一次设置。
		clearFlags();

		if(((players[currentPlayer].stateFlags&2) == 0) && (players[currentPlayer].pickTile(0) != 0))
		{
			actionEnabled[4] = true;
		}

		// 如果当前可以摸牌或弃牌。
		if((players[currentPlayer].claimTurn < 0) && !(players[currentPlayer].considerWin))
		{
			if(players[currentPlayer].allMeldsComplete())
			{
				actionEnabled[3] = true;
			}

			if(players[currentPlayer].findKongs() > 0)
			{
				actionEnabled[2] = true;
			}
		}

		// 最后一个按钮常开。
		actionEnabled[5] = true;

		// 设置方栏操作模式。
		setBarMode(1);
	}

	private void loadSlot() {

		message2 = null;
		message2 = lookupString(57 + otherSlot);

		message2 = stripColorCodes(message2);
		previousPos = (short) measureWidth(message2);
		nextPos = 0;
	}

	private void chooseOption(int index)
	{
		chosenIndex = index;

		int characterOffset = 0;

		switch (mode2)
		{
		case 0:
			if ((bestScore & 1 << chosenIndex) != 0) {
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


		// Example: with mode2 1 and index 3 the title string is 62 + 3 = 65.
		int titleStringIndex = characterOffset + chosenIndex;

		beginRound(titleStringIndex);

		menu.setFlags(0, 4);

		setState(10);
	}


	private boolean tryClaimDiscard()
	{
		boolean prompted = false;

		if(((players[currentPlayer].stateFlags&2) == 0) && (players[currentPlayer].pickTile(0) != 0))
		{
			// 玩家操作。
			if(players[currentPlayer].isHuman)
			{
				attacker = currentPlayer;

				players[currentPlayer].showMessage(4, 1000);
				players[1 - currentPlayer].setAnimation(2, 1000);

				prompted = true;
			}
			else
			{
				setActionsForTurn();
			}
		}

		return prompted;
	}

	private boolean canClaim()
	{
		if(flagByte < 19)
		{
			// The mask reads the entry as unsigned. flagByte below 19 keeps the index at 33 or
			// less.
			int val = (readTileAt(13 + flagByte + 1) & 0xffff);
			if(baseScore >= val)
			{
				if(mode2 == 1)
				{
					return true;
				}
				if(mode2 == 0)
				{
					// In mode 0 entries past 5 need only the score. Lower ones also need their
					// bestScore bit.
					if(flagByte > 5)
					{
						return true;
					}
					if((bestScore & (1 << flagByte)) != 0)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private boolean canConfirm()
	{
		boolean enabled = true;
		// Slots other than 3 and 4 are always confirmable.
		switch(otherSlot)
		{
			case 3:
				enabled = true;
				if(players[currentPlayer].claimTurn >= 0)
				{
					enabled = false;
				}
				else
				{
					if(players[currentPlayer].chooseDiscard(false) != -1)
					{
						enabled = false;
					}
				}
				break;
			case 4:
				if((bonus != currentPlayer) || ((players[currentPlayer].turnNumber != 0) || (players[currentPlayer].meldCount != 0)))
				{
					enabled = false;
				}
				break;
		}

		return enabled;
	}

	public final void KEYPRESSED(int keyCode)
	{
		// While hidden only the right soft key resumes. Every other key is swallowed.
		if(hidden)
		{
			if(keyCode == -7)
			{
				pendingDraw = true;
				hidden = false;
				dirty = true;
				if(session != null)
				{
					switch(fadeStep)
					{
						case 2:
						case 3:
							dispatchEvent(fadeStep, 3, -1);
							return;
						case 4:
						case 5:
						case 6:
							dispatchEvent(fadeStep, 3, 1);
							break;
					}
				}
			}
			return;
		}

		// 弹窗？
		if((audio != null) && (audio.isActive && audio.shouldClose()))
		{
			return;
		}

		if(hasWon)
		{
			if(state == 2)
			{
				return;
			}
			handleKey(keyCode);
			return;
		}

		// 名字输入框？
		if((dialog != null) && (dialog.focused) && (dialog.handleKey(keyCode)))
		{
			return;
		}

		// 菜单？
		if(active)
		{
			menu.handleKey(keyCode);
			return;
		}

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

		int g = 0;

		if((keyCode != -6) && (keyCode != -7))
		{
			g = ((FullCn)this).getGameAction(keyCode);
		}

		switch(state)
		{
		case 2:
			// 设置菜单。
			switch(keyCode)
			{
				case -7:
					closeOptions();
					break;
				case -6:
					// Edits go to chosenCount and doraCount. Only this key copies them into the
					// live settings, so the right soft key drops them.
					bonusPoints = chosenCount;
					flags2 = doraCount;
					if((flags2 & 2) == 0)
					{
						session.setActive(true);
					}
					else if((fadeStep == 3) || (fadeStep == 2))
					{
						dispatchEvent(fadeStep, 3, -1);
					}
					session.setVolume(bonusPoints, false);
					saveOptions();
					closeOptions();
					break;
			}
			switch(g)
			{
				case Canvas.UP:
					actionIndex2--;
					if(actionIndex2 < 0)
					{
						actionIndex2 = 3;
					}
					break;
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.FIRE:
					{
						int bit = 0;
						switch(actionIndex2)
						{
							case 0:
								bit = 1;
								break;
							case 1:
								if((g == Canvas.LEFT) && (chosenCount > 0))
								{
									chosenCount--;
								}
								// Volume is kept within 0 to 5.
								if((g == Canvas.RIGHT) && (chosenCount < 5))
								{
									chosenCount++;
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
							if((doraCount & bit) == 0)
							{
								doraCount |= bit;
							}
							else
							{
								doraCount &= ~bit;
							}
						}
						break;
					}
				case Canvas.DOWN:
					actionIndex2++;
					if(actionIndex2 >= 4)
					{
						actionIndex2 = 0;
					}
					break;
			}
			return;
		case 4:
		case 40:
			if((g != Canvas.FIRE) && (keyCode != -6))
			{
				break;
			}
			animStep = 10;
			return;
		case 5:
		case 7:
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
				switch(g)
				{
					case Canvas.LEFT:
					case Canvas.RIGHT:
						// A new repeat starts only when none is running. keyRight 2 arms it, with
						// direction -1 or +1.
						if(keyRight == 0)
						{
							keyRight = 2;
							doraIndex = (byte)(g == Canvas.LEFT ? -1 : 1);
							keyCounter = 0;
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
				int dir = -1;
				switch(keyCode)
				{
					case -6:
						initMenuItems(1);
						break;
				}
				switch(g)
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
						selectCurrentItem();
						break;
				}
				short next;
				// The table is indexed item*4 + dir, with dir 0 up, 1 down, 2 left, 3 right. A -1
				// entry leaves the selection where it is.
				if((dir >= 0) && ((next = (short)tileKinds[bounceIndex * 4 + dir]) >= 0))
				{
					bounceIndex = next;
					updateSelection();
					return;
				}
				break;
			}
		case 9:
		case 31:
			{
				// State 31 takes keys here only in sub-state 0. State 9 always does.
				if((state != 9) && ((state != 31) || (subState != 0)))
				{
					break;
				}

				int step = 0;
				int select = 0;

				switch(g)
				{
					case Canvas.UP:
					case Canvas.DOWN:
						step = 3;
						if(otherSlot >= 3)
						{
							step = -3;
						}
						break;
					case Canvas.LEFT:
						// Slots form two rows of three. Left at column 0 wraps to column 2, so
						// slot 3 goes to 5.
						if((otherSlot % 3) > 0)
						{
							step = -1;
							break;
						}
						step = 2;
						break;
					case Canvas.RIGHT:
						if((otherSlot % 3) < 2)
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

				// In state 31 a pick only counts for a slot whose flag byte is positive.
				if((select != 0) && (state == 31) && (flagBytes[otherSlot] > 0))
				{
					subState = 1;
				}

				if(step != 0)
				{
					otherSlot += step;
					loadSlot();
					return;
				}
				break;
			}
		case 17:
			if(subState == 0)
			{
				switch(keyCode)
				{
					case -7:
						setActionsForTurn();
						break;
					case -6:
						initMenuItems(2);
						break;
				}
				// The hand cursor is locked while the player holds a claim turn and flags2 bit 1
				// is set.
				if((players[0].claimTurn >= 0) && ((flags2&1) != 0))
				{
					break;
				}
				switch(g)
				{
					case Canvas.LEFT:
						if(players[currentPlayer].claimTurn < 0)
						{
							scores[0]--;
							// The cursor cycles over the loose tiles, from meldCount*3 to 13. With
							// 2 melds that is 6 to 13.
							if(scores[0] < (players[currentPlayer].meldCount * 3))
							{
								scores[0] = 13;
							}
						}
						break;
					case Canvas.RIGHT:
						if(players[currentPlayer].claimTurn < 0)
						{
							scores[0]++;
							if(scores[0] >= 14)
							{
								scores[0] = (players[currentPlayer].meldCount * 3);
							}
						}
						break;
					case Canvas.FIRE:
						setPlayerSelection();
						break;
				}
			}
			break;
		case 21:
			switch(g)
			{
				case Canvas.LEFT:
					// Adding choiceCount before subtracting keeps the remainder non-negative when
					// the cursor is 0.
					players[currentPlayer].selectClaim((players[currentPlayer].cursor + players[currentPlayer].choiceCount - 1) % players[currentPlayer].choiceCount);
					break;
				case Canvas.RIGHT:
					players[currentPlayer].selectClaim((players[currentPlayer].cursor + 1) % players[currentPlayer].choiceCount);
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
			switch(g)
			{
				case Canvas.LEFT:
					players[activeIndex].selectCommit((players[activeIndex].cursor + players[activeIndex].choiceCount - 1) % players[activeIndex].choiceCount);
					break;
				case Canvas.RIGHT:
					players[activeIndex].selectCommit((players[activeIndex].cursor + 1) % players[activeIndex].choiceCount);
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
			if((g != Canvas.FIRE) && (keyCode != -6))
			{
				break;
			}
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
				// subState is at most 4 here, which is within the five delays.
				animFrame = (int)SHAKE_DELAYS[subState];
			}
			return;
		case 25:
			if(subState <= 4)
			{
				// Any key skips the current result delay while subState is 4 or below.
				animFrame = (int)RESULT_DELAYS[subState];
				return;
			}
			break;
		case 26:
			// 第三个之后才可跳过。
			if(subState == 3)
			{
				// Skipping is allowed only in sub-state 3.
				if((g == Canvas.FIRE) || ((keyCode == -6) || (keyCode == -7)))
				{
					subState++;
					hintShown = false;
					return;
				}
			}
			break;
		case 33:
			switch(subState)
			{
				case 0:
					switch(g)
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
						// extraFlag starts on the tile under the hand cursor, which the search
						// loops below always accept.
						extraFlag = players[currentPlayer].hand[scores[0]];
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
					// 内部处理按键。
					switch(g)
					{
					case Canvas.UP:
					case Canvas.LEFT:
						do
						{
							extraFlag--;
							if(extraFlag < 1)
							{
								extraFlag = 34;
							}
						}
						while(((!containsTile(extraFlag)) && (extraFlag != players[currentPlayer].hand[scores[0]])));
						break;

					case Canvas.DOWN:
					case Canvas.RIGHT:
						do
						{
							extraFlag++;
							if(extraFlag >= 35)
							{
								extraFlag = 1;
							}
						}
						while(((!containsTile(extraFlag)) && (extraFlag != players[currentPlayer].hand[scores[0]])));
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
			if(extraFlag >= 35)
			{
				// 遍历超过底线就设置最末一张牌。
				extraFlag = 34;
				return;
			}
			break;
		case 34:
			if(subState == 1)
			{
				switch(g)
				{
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
						// 确认设置。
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
							confirmed = false;
							cancelled = false;
							setState(1);
							break;
					}

					// grid of two rows with three items each
					switch(g)
					{
					case Canvas.UP:
					case Canvas.DOWN:
						// Up and down toggle between the rows, adding or subtracting 3 in the
						// range 0 to 5.
						gridIndex += gridIndex < 3 ? 3 : -3;
						break;
					case Canvas.LEFT:
						if(gridIndex % 3 == 0)
						{
							// Left from column 0 jumps to the row's last item. Example: 3 gives (1
							// + 1)*3 - 1 = 5.
							gridIndex = (gridIndex / 3 + 1) * 3 - 1;
						}
						else
						{
							gridIndex--;
						}
						break;
					case Canvas.RIGHT:
						// Right wraps within the row. Example: 5 gives 3 + 0 = 3.
						gridIndex = gridIndex / 3 * 3 + (gridIndex + 1) % 3;
						break;
					case Canvas.FIRE:
						// A disabled item shows string 31 and stays in the current phase.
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
					setPhase(0);
					break;
			}
			return;
		case 100:
			if(logoIndex < LOGO_DELAYS.length)
			{
				// Delays are read one behind logoIndex, so only the first two are taken by a key
				// press.
				animFrame = LOGO_DELAYS[logoIndex - 1];
				return;
			}
			break;
		}
	}

	public final void KEYRELEASED(int keyCode)
	{
		if(halted && finished)
		{
			return;
		}
	}

	private void setPlayerSelection()
	{
		setState(14);

		players[currentPlayer].drawIndex = scores[0];
	}

	// shift the elements after k one place to the right and put val at k
	private static void insertIntoArray(int[] arr,int k,int val)
	{
		int i;
		// The last element falls off the end, and k must be below arr.length. Example: inserting 1
		// at index 1 of {0,5,3,4,6,7,0,0} gives {0,1,5,3,4,6,7,0}.
		for(i = arr.length - 1; i >  k; --i)
		{
			arr[i] = arr[(i - 1)];
		}
		arr[i] = val;
	}

	// 菜单选项初始化。
	private void initMenuItems(int type)
	{
		switch(type)
		{
			case 0:
				// 第一个菜单。
				if(dropDone)
				{
					openMenu(0);

					// meldLengths holds 8 entries and menuLayoutA fills 6, so both optional
					// inserts below push out only trailing entries.
					System.arraycopy(menuLayoutA, 0, meldLengths, 0, menuLayoutA.length);
					// Each cleared difficulty bit flags its item off. A set bit inserts that item
					// into the layout.
					if((difficulty&2) == 0)
					{
						setItemFlag(1, 0);
					}
					else
					{
						insertIntoArray(meldLengths, 1, 1);
					}

					if((difficulty&4) == 0)
					{
						setItemFlag(2, 0);
					}
					else
					{
						insertIntoArray(meldLengths, 2, 2);
					}

					// 设置菜单模式。
					layoutMenu();

				}
				break;
			case 1:
				openMenu(1);
				System.arraycopy(menuLayoutB, 0, meldLengths, 0, menuLayoutB.length);
				layoutMenu();
				break;
			case 2:
				openMenu(2);
				System.arraycopy(meldKinds, 0, meldLengths, 0, meldKinds.length);
				layoutMenu();
				break;
			default:
				break;
		}
	}

}
