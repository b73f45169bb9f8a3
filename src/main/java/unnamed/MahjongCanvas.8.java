package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mahjong.MyMIDlet;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {
    public static final int[] palette2 = {
            6519073, 15786016, 15728640, 16777215
    };

    public static final String[] slotNames = {"save", "extra", "extra2"};

    ////////////////////////////////////////////////////
    public volatile Thread gameThread = null;
    public MahjongPlayer[] players = null;
    public boolean hidden = false;

    public String statusText;

    public int state = 100;
    public int menuId, lastMessage;

    public int dropY, dropSpeed;
    public short bounceIndex;
    public int fadeStep = 0, extraFlag = 0, subState = 0, cursorTarget;
    public int lastAim = -1;
    public int currentPlayer;

    public short pendingNext;
    public short delay;
    public short pendingType;
    public int maxX;

    public int lastArrow;

    public static final short[] SHAKE_DELAYS = {1, 8, 20, 200, 1};
    public int pendingCount = 0;
    public int pairIndex;

    /**
     * Stops music and records that the canvas was hidden.
     */
    public final void hideNotify() {
        if (session != null) {
            session.stopPlayer(true);
        }
        hidden = true;

    }

    /**
     * Sets every redraw flag so the whole screen is repainted after returning.
     */
    public final void showNotify() {
        dirty2 = true;
        dirty = true;
        clearScreen = true;
    }

    private boolean paused;

    private void openResultMenu() {
        dialog = setupTextBox(dialog, 10, 0, null, 30, 123, 180, 74);
        dialog.setLayoutFlags(0, 12);
        // bounceIndex is 1-based here: 1 selects string 17.
        setMessage(0, lookupString(17 + bounceIndex - 1));
        dialog.append2(lookupString(120));
        String btnText = lookupString(143);
        dialog.appendLabeled(btnText, btnText);

        String btnText2 = lookupString(168);
        dialog.appendLabeled(btnText2, btnText2);

        dialog.setLayoutFlags(1, 0);
        dialog.setFocused(true);
    }

    private void drawEndImage() {
        if (endImage != null) {
            showImageNotice(0, endImage, 0, 0, endImage.getWidth(), endImage.getHeight(), 45);
            audio.setDrawFlags(3, 0);
        } else {
            // Falls back to a text notice when there is no end image.
            showNotice(0, lookupString(144), 45);
        }
    }

    ///////////////////////////
    public MusicPlayer session = null;
    public byte[] data;
    public TextBubble audio;

    public boolean clearScreen = false;

    //////////////////////
    public byte currentPlayer2 = 0;
    public byte[] handTiles = new byte[8];
    public byte[] meldTiles = new byte[8];
    public String[] itemLabels;
    public int[] meldLengths = new int[8];
    public int counts[];
    public static final int buttonPositions2[] = {
            78, 8, 86, 5, 74, 4
    };
    public int delay2 = 0;
    public int padX = 3, padY = 4;
    public int innerPadX = 6;
    public int itemHeight = 0;
    public int blinkTick = 0;
    public int activeIndex;
    public int actionIndex = -1;

    public boolean hasWon = false;
    /////////////////////////
    public int frameCount = 0;
    /**
     * Both fonts are system, plain, large (size flag 0x10), so they have the same height.
     */
    public static Font font = Font.getFont(0x00000000, 0x00000000, 0x00000010);
    public static int fontHeight = font.getHeight();
    public static Font largeFont = Font.getFont(0x00000000, 0x00000000, 0x00000010);
    public static int smallFontHeight = largeFont.getHeight();
    public int scores[];
    public int elapsed;
    public int savedState;

    public boolean dirty;
    public boolean dirty2 = false;

    public int animTick = 0;
    public int cursor3 = 0;
    public int discardCount;
    public int flashCount;
    public int handCount;
    public TextPanel dialog;

    private int cursor2;
    private int drawY = 0;

    /**
     * Draws the bottom-left popup menu sized by layoutMenu. Any exception, such as a missing
     * image, abandons the rest of this frame's menu drawing.
     */
    private void drawMenu(Graphics g) {
        int y;

        g.setClip(0, 0, 240, 320);

        try {
            int itemH = 18;
            // Row height is the larger of 18 and the pointer image height, so the pointer never
            // spills into the next row.
            int h = itemH > pointerImage.getHeight()
                    ? itemH : pointerImage.getHeight();

            y = 0;

            // Draw menu background
            g.setColor(16777215);
            g.fillRoundRect(flashCount - padX - innerPadX, handCount - padY,
                    (discardCount + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4, currentPlayer2 * h + padY * 2, 18, 18);

            // Draw menu border
            g.setColor(14676901);
            g.drawRoundRect(flashCount - padX - innerPadX, handCount - padY,
                    (discardCount + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4 - 1, currentPlayer2 * h + padY * 2 - 1, 18, 18);
            g.setColor(13230465);
            g.drawRoundRect(flashCount - padX - innerPadX + 2, handCount - padY + 2,
                    (discardCount + padX * 3) + innerPadX * 2 + pointerImage.getWidth() / 4 - 5, currentPlayer2 * h + padY * 2 - 5, 15, 15);
            if (delay2 >= 0) {// 光标
                g.setClip(flashCount - padX - innerPadX, handCount + delay2 * h, (discardCount + pointerImage.getWidth() / 4) + padX * 3 + innerPadX * 2, h);
                g.setColor(palette[34]);
                g.fillRoundRect(flashCount - padX, handCount + delay2 * h + 1, (discardCount + pointerImage.getWidth() / 4) + padX * 3, h - 2, 3, 3);
                // pointerImage is a horizontal strip of 4 frames. The clip shows one frame width,
                // and the image is shifted left by (drawY / 2) % 4 frames.
                int val2 = (drawY / 2) % 4;
                g.setClip(flashCount + padX, handCount + delay2 * h,
                        pointerImage.getWidth() / 4, pointerImage.getHeight());
                g.drawImage(pointerImage, flashCount + padX - val2 * pointerImage.getWidth() / 4, handCount + delay2 * h, Graphics.LEFT | Graphics.TOP);
            }

            g.setFont(largeFont);
            for (int i = 0; i < currentPlayer2; i++) {
                String s = itemLabels[meldTiles[i]];
                // Bit 2 of an item's flag picks the palette[35] colour; items without it use
                // palette[36].
                if ((handTiles[meldTiles[i]] & 2) != 0) {
                    g.setColor(palette[35]);
                } else {
                    g.setColor(palette[36]);
                    s = stripColorCodes(s);
                }

                measureText(largeFont, s);
                g.setClip(flashCount + padX * 2 + pointerImage.getWidth() / 4, handCount + i * h + (h - 18) / 2, arrowBarImage.getWidth(), 18);
                // arrowBarImage is a vertical strip of 18-pixel rows. meldLengths[i] picks the row
                // shown through the 18-pixel clip.
                g.drawImage(arrowBarImage, flashCount + padX * 2 + pointerImage.getWidth() / 4, handCount + i * h + (h - 18) / 2 - meldLengths[i] * 18, Graphics.LEFT | Graphics.TOP);

            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * buttonPositions2 holds (first string index, item count) pairs, so only menus 0..2 exist. For
     * example, menu 1 uses strings 86..90. Counts must not exceed the 8 entries of handTiles.
     */
    private void openMenu(int i) {
        if (i < buttonPositions2.length / 2) {
            menuId = state;
            actionIndex = i;
            delay2 = 0;
            for (int j = 0; j < buttonPositions2[actionIndex * 2 + 1]; j++) {
                // Flag 3 sets bit 1, which layoutMenu treats as visible, and bit 2, which drawMenu
                // uses for the highlighted colour.
                handTiles[j] = 0x000000003;
                itemLabels[j] = lookupString(buttonPositions2[actionIndex * 2] + j);
            }
        }
    }

    /**
     * Collects the original indices of items with bit 1 set into meldTiles. A row position
     * therefore maps back to its item even when earlier items are hidden.
     */
    private void layoutMenu() {
        currentPlayer2 = 0;
        discardCount = 0;
        for (int i = 0; i < buttonPositions2[actionIndex * 2 + 1]; i++) {
            int l = 0;
            if ((handTiles[i] & 1) != 0) {
                l = measureText(largeFont, itemLabels[i]);
                meldTiles[currentPlayer2] = (byte) i;
                currentPlayer2++;
            }
            if (discardCount < l) {
                discardCount = l;
            }
        }
        itemHeight = smallFontHeight;

        itemHeight = 18;

        itemHeight = itemHeight > pointerImage.getHeight()
                ? itemHeight : pointerImage.getHeight();
        // The menu is anchored to the bottom edge with an 8-pixel margin. For example, 5 rows of
        // 18 give a top of 320 - 90 - 8 = 222.
        handCount = 320 - currentPlayer2 * itemHeight - 8;
        discardCount += 2;
        // The width from the labels is overwritten; the box is sized to the arrow bar image.
        discardCount = arrowBarImage.getWidth();
        pointerImage.getWidth();
        flashCount = 10;
        // Marks the menu as open; closeMenu clears it.
        hasWon = true;
    }

    private void setItemFlag(int i, int flag) {
        if (actionIndex >= 0) {
            if (i < buttonPositions2[actionIndex * 2 + 1]) {
                handTiles[i] = (byte) flag;
            }
        }
    }

    private void closeMenu() {//关闭菜单
        hasWon = false;
        dirty2 = true;
        dirty = true;
    }

    ///////////////////////////////////////
    public Image pointerImage = null;
    public String[] itemLabels4;
    public Image boardImage = null;
    public Image arrowBarImage = null;
    public Image endImage = null;

    public MyMIDlet midlet;
    private int loadStep = 0;
    private short[][] shortTable;
    private short[] shortList;
    private int dragOffsetY;
    private int dragMax;
    public int clickCount = 0;
    public String helpTextPrimary;
    public String helpTextSecondary;
    private boolean isFirstRun = true;
    public boolean finished = false;
    public boolean halted = false;
    private boolean confirmed = false;

    /**
     * Closes the menu first, so every branch, including cancel, leaves it closed and forces a
     * redraw.
     */
    private void handleMenuSelect(boolean flag) {
        closeMenu();
        if (flag) {
            // Item meaning comes from the original index, not from the visible row.
            byte byte0 = meldTiles[delay2];
            switch (actionIndex) {
                case 0: // '\0'
                    switch (byte0) {
                        case 0: // '\0'
                        {
                            cursorTarget = readQuickSaveVersion();
                            dialog = setupTextBox(dialog, 1, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append2(lookupString(92));
                            if (cursorTarget == 0) {
                                String s = lookupString(29);
                                dialog.appendLabeled(s, s);
                            }
                            String s2 = lookupString(91);
                            dialog.appendLabeled(s2, s2);
                            String s3 = lookupString(71);
                            dialog.appendLabeled(s3, s3);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);
                            break;
                        }

                        case 1: // '\001'
                        case 2: // '\002'
                        {
                            cursorTarget = readQuickSaveVersion();
                            // Only when the stored quick-save version equals the chosen row is a
                            // confirmation dialog (id 9) shown; otherwise the game starts at once.
                            if (cursorTarget != 1 || delay2 != 1) {
                                if (cursorTarget != 2 || delay2 != 2) {
                                    initPlayer(delay2 != 1 ? 2 : 1);
                                    setState(5);
                                    break;
                                }
                            }
                            dialog = setupTextBox(dialog, 9, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append2(lookupString(92));
                            String s4 = lookupString(29);
                            dialog.appendLabeled(s4, s4);

                            String s3 = lookupString(71);
                            dialog.appendLabeled(s3, s3);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);

                            break;
                        }
                        case 5: // '\005'
                            confirmed = true;
                            break;

                        case 3: // '\003'
                            halted = true;
                            isFirstRun = true;
                            break;
                        case 4: // '\004'
                            openOptionsScreen();
                            break;

                        case 6: // '\006'
                            halted = true;
                            isFirstRun = false;
                            break;

                        case 7: // '\007'
                            requestExit();
                            break;
                        default:
                            break;
                    }
                    break;

                case 1: // '\001'
                    switch (byte0) {
                        case 0: // '\0'
                            setState(9);
                            break;
                        case 1: // '\001'
                            setState(7);
                            break;
                        case 4: // '\004'
                        {
                            dialog = setupTextBox(dialog, 11, 0, null, 30, 123, 180, 74);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append2(lookupString(92));
                            String s6 = lookupString(160);
                            dialog.appendLabeled(s6, s6);
                            String s7 = lookupString(125);
                            dialog.appendLabeled(s7, s7);
                            String s3 = lookupString(114);
                            dialog.appendLabeled(s3, s3);
                            dialog.setFocused(true);
                            dialog.setLayoutFlags(1, 0);
                            break;
                        }
                        case 3: // '\003'
                            openOptionsScreen();
                            break;
                        case 2:
                            halted = true;
                            isFirstRun = true;
                            fadeStep = 3;
                            break;
                        default:
                    }
                    break;

                case 2: // '\002'
                    switch (byte0) {
                        case 0: // '\0'
                        {
                            dialog = setupTextBox(dialog, 5, 0, null, 30, 80, 180, 160);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append2(lookupString(137));
                            String s8 = lookupString(122);
                            dialog.appendLabeled(s8, s8);
                            String s3 = lookupString(114);
                            dialog.appendLabeled(s3, s3);
                            dialog.setLayoutFlags(1, 0);
                            dialog.setFocused(true);
                            break;
                        }
                        case 1: // '\001'
                            halted = true;
                            isFirstRun = true;
                            break;
                        case 2: // '\002'
                            openOptionsScreen();
                            break;
                        case 3: // '\003'
                        {
                            dialog = setupTextBox(dialog, 8, 0, null, 30, 80, 180, 160);
                            dialog.setLayoutFlags(0, 4);
                            dialog.append2(lookupString(124));
                            String s9 = lookupString(122);
                            dialog.appendLabeled(s9, s9);
                            String s3 = lookupString(114);
                            dialog.appendLabeled(s3, s3);
                            dialog.setLayoutFlags(1, 0);
                            dialog.setFocused(true);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Replacing the hand tile at slot scores[0] requires that extraFlag is still available. If it
     * is not, dirty stays false, so the state does not advance and the notice is shown instead.
     */
    private void confirmTile(boolean on) {
        if (on) {
            dirty = true;
            if (extraFlag != players[currentPlayer].hand[scores[0]]) {
                if (!containsTile(extraFlag)) {
                    dirty = false;
                    showNotice(0, lookupString(165), 45);
                } else {
                    // The old tile value is passed on before the slot is overwritten with the
                    // taken one.
                    beginRound(players[currentPlayer].hand[scores[0]]);
                    short tile = takeTileByValue(extraFlag);
                    players[currentPlayer].hand[scores[0]] = tile;
                }
            }
            if (dirty) {
                setState(17);
            }
        } else {
            // Cancelling steps back one sub-state.
            subState--;
        }
    }

    private void handleCommit(boolean flag) {
        if (flag) {
            popStack();
            players[activeIndex].claimPong(players[activeIndex].candidates[players[activeIndex].discardIndex]);
            // After the claim the hand holds 14 tiles, and scores[0] = 13 points at its last slot.
            players[activeIndex].handSize = 14;
            players[activeIndex].syncHandSize();
            scores[0] = 13;
            setState(17);
            players[activeIndex].showMessage(0, 25);
        } else {
            setState(16);
        }
    }

    private void handleClaim(boolean flag) {
        if (flag) {
            if (players[currentPlayer].claimKong(players[currentPlayer]
                    .candidates[players[currentPlayer].discardIndex])) {
                onKeyEvent(7, 0);
                fadeStep = 7;
            }
            setState(16);
            players[currentPlayer].showMessage(2, 25);
        } else {
            scores[0] = 13;
            setState(17);
        }
    }

    private void resetStage() {
        loadStep = 0;
        loadSlot();
    }

    public int barMode = 0;
    public int barIndex = 0;

    /**
     * Cancelling in fan mode (barMode 2) resets the chosen player's fanLevel to 0. barIndex -1
     * records that the choice was cancelled.
     */
    private void handleSubMenu(boolean flag) {
        if (!flag) {
            if (2 == barMode) {
                players[counts[pairIndex]].fanLevel = 0;
            }
            barIndex = -1;// 由用户取消
        } else {
            players[currentPlayer].discardIndex = 0;

            switch (barMode) {
                case 1: // '\001'
                    switch (barIndex) {
                        case 2: // '\002'
                            if (players[currentPlayer].candidateCount == 1) {
                                players[currentPlayer].claimKong(players[currentPlayer]
                                        .candidates[0]);
                                setState(16);
                                players[currentPlayer].showMessage(2, 25);
                            } else {
                                players[currentPlayer].setPongOptions(0);
                                setState(21);
                            }
                            break;

                        case 3: // '\003'
                            if (players[currentPlayer].claimTurn < 0) {
                                players[currentPlayer].considerWin = true;
                                cursor2 = 0;
                                setState(37);
                            } else {
                                scores[0] = 13;
                                setState(17);
                            }
                            break;

                        case 4: // '\004'
                            if ((players[currentPlayer].stateFlags & 2) == 0
                                    && players[currentPlayer].pickTile(0) != 0) {
                                if (players[currentPlayer].considerWin) {
                                    players[currentPlayer].considerWin = false;
                                    setState(38);
                                } else {
                                    switchSeat();
                                }
                            }
                            break;

                        case 5: // '\005'
                            resetStage();
                            setState(31);
                            break;

                        default:
                            break;
                    }
                    break;

                case 2: // '\002'
                    switch (barIndex) {
                        case 0: // '\0'
                            // Fan choices map to levels 1, 2, 4 and 8 for options 0, 1, 2 and 4;
                            // any other option gives 0.
                            players[counts[pairIndex]].fanLevel = 1;
                            break;

                        case 1: // '\001'
                            players[counts[pairIndex]].fanLevel = 2;
                            break;

                        case 2: // '\002'
                            players[counts[pairIndex]].fanLevel = 4;
                            break;

                        case 4: // '\004'
                            players[counts[pairIndex]].fanLevel = 8;
                            break;

                        default:
                            players[counts[pairIndex]].fanLevel = 0;
                            break;
                    }
                    break;
            }
        }
        // Always runs, so the bar closes whether the choice was confirmed or cancelled.
        setBarMode(0);// 关闭菜单
    }

    // 检测按键

    private void handleKey(int i) {
        // Soft keys -6 and -7 bypass getGameAction and count as no direction.
        int arrow = (i != -6 && i != -7) ? getGameAction(i) : 0;

        // The menu moves left/right in state 1 and up/down in other states; the other axis is
        // ignored. Game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
        if (state == 1) {
            if (arrow == 1 || arrow == 6) {
                return;
            }
        } else if (arrow == 2 || arrow == 5) {
            return;
        }

        switch (arrow) {
            case 1: // '\001'

            case 2: // '\002'
                // Movement wraps: above the first row goes to the last row, and past the last row
                // goes back to row 0.
                delay2--;
                if (delay2 < 0) {
                    delay2 = currentPlayer2 - 1;
                }
                break;

            case 5: // '\005'

            case 6: // '\006'
                delay2++;
                if (delay2 >= currentPlayer2) {
                    delay2 = 0;
                }
                break;

            default:
                break;
        }

        // -7 cancels and -6 or FIRE confirms, after any cursor move has already been applied.
        if (i == -7) {
            handleMenuSelect(false);
            return;
        }
        if (arrow == 8 || i == -6) {
            handleMenuSelect(true);
            return;
        }
    }

    /**
     * Removes every two-character colour code, a backslash followed by a digit, so widths match
     * what is drawn. For example "ab\2cd" becomes "abcd". A backslash that is last, or that is
     * followed by a non-digit, is kept.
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

    public static int measureWidth(String s) {
        return measureText(font, s);
    }

    public static void drawColoredText(Graphics g, String s, int x, int y, byte i1) {
        drawColoredTextWithFont(g, font, s, x, y, i1);
    }

    /**
     * Splits the string at each "\digit" code and draws each run in the palette2 colour in force
     * before that code, so i1 is the colour of the first run. A code outside 0..3 falls back to
     * colour 0 for the next run that is cut by a later code. Anchor 20 is LEFT | TOP.
     */
    private static void drawColoredTextWithFont(Graphics g, Font f, String s, int x, int y, byte i1) {
        int posy = 0;
        int i2 = 0;
        int lastPos = 0;
        boolean bool;
        for (; posy < s.length() && lastPos >= 0; posy = i2) {
            bool = true;
            lastPos = 0;
            int k = posy;
            while ((bool) && lastPos >= 0) {
                // 92 is '\\'; 48..57 below are '0'..'9'.
                lastPos = s.indexOf(92, k);
                if (lastPos >= 0) {
                    if (lastPos < s.length() - 1) {
                        if (s.charAt(lastPos + 1) >= 48 && s.charAt(lastPos + 1) <= 57) {
                            i2 = lastPos + 2;
                            String s1 = s.substring(posy, lastPos);
                            if (i1 >= palette2.length || i1 < 0) {
                                i1 = 0;
                            }
                            g.setColor(palette2[i1]);
                            g.drawString(s1, x, y, 20);
                            x += f.stringWidth(s1);
                            i1 = (byte) (s.charAt(lastPos + 1) - 48);
                            bool = false;
                        } else {
                            k = lastPos + 1;
                        }
                    } else {
                        // A trailing backslash ends the scan; the rest of the string, including
                        // the backslash, is drawn after the loop.
                        lastPos = -1;
                    }
                }
            }
        }
        if (posy < s.length()) {
            g.setColor(palette2[i1]);
            g.drawString(s.substring(posy), x, y, 20);
        }
    }

    private static int measureText(Font font1, String s) {
        return font1.stringWidth(stripColorCodes(s));
    }

    private void clearText() {
        message = null;
        handIndices = null;
        lineLengths = null;
    }

    /**
     * Breaks the text into lines stored as start offsets and lengths in the 100-entry arrays. A
     * line ends at a real '\n' (1 char skipped), at the two characters "\\n" (2 skipped), or when
     * the running width reaches 240. In the width case nothing is skipped, so the character that
     * overflowed opens the next line.
     */
    private void wrapText(String s) {
        int posy = 0;

        int maxW = 240;
        message = s;
        handIndices = new int[100];
        lineLengths = new int[100];
        int lineWidth = 0;
        int lineCount = 0;
        int c = 0;
        int lineIndex = 0;
        while (lineIndex < message.length()) {
            boolean bool1 = false;
            c = 0;
            if (s.charAt(lineIndex) == '\n') {
                bool1 = true;
                c = 1;
            }
            if (lineIndex < s.length() - 1) {
                if (s.charAt(lineIndex) == '\\') {
                    if (s.charAt(lineIndex + 1) == 'n') {
                        bool1 = true;
                        c = 2;
                    }
                }
            }
            int i3 = font.charWidth(s.charAt(lineIndex));
            lineWidth += i3;
            if (lineWidth >= maxW) {
                bool1 = true;
                c = 0;
            }

            if (bool1) {
                handIndices[lineCount] = posy;
                lineLengths[lineCount] = lineIndex - posy;
                // posy and lineIndex move together past the break characters, so they never appear
                // in a stored line.
                posy = lineIndex += c;
                lineCount++;
                lineWidth = 0;
            } else {
                lineIndex++;
            }
        }
        if (posy < s.length()) {
            handIndices[lineCount] = posy;
            lineLengths[lineCount] = s.length() - posy;
            lineCount++;
        }

        lineTotal = lineCount;
        Image.createImage(240, 280);
        // A negative offset places the first line below the 280-pixel window, so the text scrolls
        // in from the bottom. With -279 only the top pixel row of line 0 is inside.
        animOffset = -280 + 1;
        animStep = 1;
    }

    private int animOffset;
    private int animStep;
    private String message = null;
    private int[] handIndices;
    private int[] lineLengths;
    private int lineTotal;

    /**
     * Draws the lines visible in the 280-pixel window at y 20..300 for the current animOffset.
     * Returns false once no line is left, which is when scrolling has passed the end.
     */
    private boolean drawTextPage(Graphics g) {
        g.setFont(font);
        g.setClip(0, 20, 240, 280);
        g.setColor(palette[18]);
        g.fillRect(0, 20, 240, 280);
        int lineH = fontHeight + 5;
        int startL = 0;
        int y = 0;
        int lineNum = 0;
        if (animOffset < 0) {
            startL = 0;
            y = -animOffset;
            lineNum = (280 - y + lineH - 1) / lineH;
        } else {
            // For example, with lineH 20 and offset 45: startL = 2, the first line starts at y =
            // -5 (partly hidden), and lineNum = 303 / 20 = 15.
            startL = animOffset / lineH;
            y = -(animOffset % lineH);
            lineNum = (280 + animOffset % lineH - 1 + lineH - 1) / lineH;
        }
        // Clamps the count to the lines that exist, so no index goes past lineTotal.
        if (lineNum + startL > lineTotal) {
            lineNum = lineTotal - startL;
        }
        g.setColor(palette[17]);
        for (int i = 0; i < lineNum; i++) {
            String s1 = message.substring(handIndices[i + startL],
                    handIndices[i + startL] + lineLengths[i + startL]);
            g.drawString(s1, (240 - font.stringWidth(s1)) / 2,
                    y + 20, Graphics.LEFT | Graphics.TOP);
            y += lineH;
        }
        // Repaints the 20-pixel bands above and below the window in the background colour.
        g.setColor(palette[18]);
        g.fillRect(0, 0, 240, 20);
        g.fillRect(0, 300, 240, 20);
        return lineNum > 0;
    }

    // Small blinking triangle in the bottom-left corner
    private void drawCornerMarker(Graphics g) {
        g.setClip(0, 316, 8, 4);
        // Colours swap every 2 ticks, following bit 1 of blinkTick.
        g.setColor((blinkTick & 2) == 0 ? 16776960 : 16711680);
        for (int i = 0; i < 4; i++) {
            // Row i at y 319 - i spans 8 - 2i pixels (8, 6, 4, 2), which forms the triangle.
            g.drawLine(0 + i, 319 - i, 0 + i + (4 - i) * 2 - 1, 319 - i);
        }
    }

    /**
     * Reads two UTF strings in order, primary then secondary. On a read failure both stay as they
     * were. isFirstRun, set by the menu, picks which one is shown.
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

    private void scrollHelp(boolean flag) {
        if (flag) {
            if (dragOffsetY > 0) {
                dragOffsetY -= 1;
                return;
            }
        } else if (dragOffsetY + clickCount < dragMax) {
            dragOffsetY += 1;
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
            case 1: // '\001'
                scrollHelp(true);
                break;

            case 6: // '\006'
                scrollHelp(false);
                break;

            default:
                break;
        }
        // The right soft key leaves help and releases its text and image.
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
        drawText(g);
        g.setClip(0, 0, 240, 320);
        // The board image is anchored to the bottom-right, 1 pixel in from the right edge.
        g.drawImage(this.boardImage, 240 - boardImage.getWidth() - 1, 320 - this.boardImage.getHeight(), 20);
    }
}
