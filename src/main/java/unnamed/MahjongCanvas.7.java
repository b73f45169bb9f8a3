package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {

    // Text colours selected with the \0..\9 escapes in drawFormattedText
    public static final int[] palette2 = {0x637921, 0xF0E020, 0xF00000, 0xFFFFFF};

    public static final String[] SAVE_NAMES = {"save", "extra", "extra2"};

    public int delay2 = 0;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static int fontHeight = font.getHeight();
    public static int smallFontHeight = largeFont.getHeight();

    public int frameCount2 = 0;
    public int activeIndex;
    public int colCount;
    public int animTick = 0;
    private boolean dropDone = false;
    public int dropY;
    public int dropSpeed;
    private int animFrame = 0;
    public Image menuImage = null;
    public Image bgImage = null;
    public Image leftDoorImage = null;
    public Image pointerImage = null;
    public Image discardImage = null;
    public Image digitHighlight = null;
    public Image digitImage = null;
    public Image albumImage = null;
    public Image buttonSheet = null;
    public Image banner = null;
    public Image arrowBarImage = null;
    public Image footerFrameImage = null;
    public Image backgroundImage2 = null;
    public static final short[] bounds2 = {140, 16, 156, 20};
    public static final short[] doorBounds = {0, 38, 76};
    public static final short[] LEVEL_OFFSETS = {0, 38, 76, 163, 209, 257, 334, 424, 462};
    public static final short[] SPRITE_X = {201, 125, 201, 125, 25, 28, 186, 220, 192, 6, 0, 172, 91, 192, 105, 126};
    public static final short[] SPRITE_Y = {226, 156, 226, 156, 72, 82, 214, 276, 221, 61, 45, 239, 136, 242, 130, 180};
    public Random random;
    public int baseScore;
    public byte flagByte;
    public byte[] flagBytes;
    public String statusText;
    public short bounceIndex;
    public int mode2;
    public int baseValue;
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
    public int gapX;
    public int dealtCount;
    public int cursor;
    private short[] discardTiles;
    public MahjongPlayer[] players = null;
    public int state = 100;
    public int selectedItem = 0;
    private boolean autoPlay = true;
    private int cardWidth;
    private int cardHeight;
    private int cardPadX = 3;
    private int cardPadY = 8;
    private int borderX = 3;
    private int[] buttonPos = new int[12];
    public int areaWidth;
    public int areaHeight;
    public boolean[] buttonFlags = new boolean[6];
    public int[] meldLengths = new int[8];
    public int headerY;
    public static final byte[] aiSkill = {80, 66};

    private void setupLabels() {
        setMessage(1, this.statusText);
        setMessage(2, lookupString(36 + this.flagByte));
    }

    private void resetDrop() {
        // The logo rests 60 px above the bottom of the 320 px screen; updateDrop clamps to the
        // same value.
        this.dropY = 320 - discardImage.getHeight() - 60;
        this.dropSpeed = 0;
        // A negative bounceIndex hides both the blinking highlight and the pointer in drawScene,
        // and a zero delayFrames hides the hint box.
        bounceIndex = -1;
        delayFrames = 0;
        dropDone = true;
    }

    private void updateDrop() {
        // Speed grows by 2 per frame, capped at 24 px per frame.
        dropSpeed += 2;
        if (dropSpeed > 24) dropSpeed = 24;
        dropY += dropSpeed;
        if (dropY > 320 - discardImage.getHeight() - 60) {
            dropY = 320 - discardImage.getHeight() - 60;
            // Each landing bounces back up at half the landing speed, truncated toward zero. For
            // example, 24 becomes -12. Only a landing speed below 2 gives 0, which ends the drop.
            dropSpeed = -dropSpeed / 2;
            if (dropSpeed == 0) dropDone = true;
        }
    }

    private void drawLogo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT. This centres the image horizontally on the 240 px screen.
        g.drawImage(discardImage, (240 - discardImage.getWidth()) / 2, dropY, 20);
    }

    private void drawSelector(Graphics g) {
        int i = 0;
        int slotW = this.arrowBarImage.getWidth() + 40;

        headerY = 280;

        g.setClip((240 - slotW) / 2 - 3, headerY - 3, slotW + 6, 26);
        g.setColor(0xC9E181);
        g.fillRoundRect((240 - slotW) / 2 - 3, headerY - 3, slotW + 6, 26, 18, 18);
        g.setColor(0xFFFFFF);
        g.fillRoundRect((240 - slotW) / 2, headerY, slotW, 20, 15, 15);
        // arrowBarImage is a vertical strip of 18 px frames. This window shows one of them, and
        // meldLengths[delay2] picks it: a value of 2 draws the strip at 245 so the third frame
        // shows.
        g.setClip((240 - slotW) / 2, 281, slotW, 18);
        g.drawImage(this.arrowBarImage, 120, 281 - meldLengths[delay2] * 18, 17);

        g.setClip(0, 285, 240, 10);
        g.setColor(0x6B7921);
        drawThumb(g, (240 - this.arrowBarImage.getWidth()) / 2 - 5 - 10, 290, 10, 10, 2);
        drawThumb(g, (240 + this.arrowBarImage.getWidth()) / 2 + 5 + 10, 290, 10, 10, 3);
    }

    private void resetCounters() {
        this.keyRight = 0;
        this.currentIndex = 0;
        this.keyCounter = 0;
        this.doraIndex = 1;
    }

    // direction -1 highlights the left arrow, 1 the right one
    private static void drawSideBars(Graphics g, int direction) {
        g.setClip(0, 0, 240, 320);

        g.setColor(palette[12]);
        for (int i = 0; i < 8; i++) {
            // The shadow triangles sit at y 162, with tips at x 2 and x 239.
            g.drawLine(2 + i, 162 - i, 2 + i, 162 + i);
            g.drawLine(239 - i, 162 - i, 239 - i, 162 + i);
        }

        for (int i = 0; i < 8; i++) {
            // The highlighted arrow lands exactly on its shadow. The other one is drawn 2 px up
            // and to the left of its shadow, so the chosen side looks pressed.
            int xOffset = (direction == -1 ? 2 : 0);
            g.setColor(direction == -1 ? palette[13] : palette[14]);
            g.drawLine(i + xOffset, 160 - i + xOffset, i + xOffset, 160 + i + xOffset);

            xOffset = (direction == 1 ? 2 : 0);
            g.setColor(direction == 1 ? palette[13] : palette[14]);
            g.drawLine(239 - i - (2 - xOffset), 160 - i + xOffset, 239 - i - (2 - xOffset), 160 + i + xOffset);
        }


    }

    private void drawRecord(Graphics g, int difficulty, int recordIdx, int recordX, int recordY) {
        int rectW = 200;
        int rectH = 214;

        g.setClip(recordX - 2, recordY - 2, rectW * 2 + 2, 416);
        int offsetX = recordX;
        int offsetY = recordY;
        g.setColor(0xA2D5EA);
        g.fillRoundRect(offsetX - 3, offsetY - 3, rectW + 6, rectH + 6, 18, 18);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(offsetX, offsetY, rectW, rectH, 15, 15);
        String difficultyLabel = "";
        g.setFont(font);

        if (difficulty == 1) difficultyLabel = lookupString(127);
        else if (difficulty == 2) difficultyLabel = lookupString(128);
        int recordNumber = recordIdx + 1;
        String recordLabel = difficultyLabel + lookupString(156) + recordNumber;
        int textWidth = font.stringWidth(recordLabel);
        g.setColor(palette[11]);
        // The title is centred in a 30 px band at the top of the 200x214 box. 0x14 is TOP|LEFT.
        g.drawString(recordLabel, offsetX + (rectW - textWidth) / 2, offsetY + (30 - fontHeight) / 2, 0x14);

        offsetX += 2;
        offsetY += 30;

        try {
            String recordText2;
            if (this.names[recordIdx] == "") {
                recordText2 = lookupString(126);
                g.drawString(recordText2, offsetX + (rectW - font.stringWidth(recordText2)) / 2, offsetY + (rectH - 32 - fontHeight) / 2, 0x14);
            } else {
                g.setClip(recordX - 2, recordY - 2, rectW * 2 + 2, 416);
                int lineHeight = 36;
                int totalWidth = 0;
                // Five 36 px rows follow the title band, with text centred as in a 38 px row.
                offsetY += (38 - fontHeight) / 2;
                g.drawString(lookupString(142) + this.names[recordIdx], offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(138) + lookupString(36 + this.hanValues[recordIdx]), offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(134) + this.counters[recordIdx], offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                // buffer holds six values per record. The first three are joined by "/" (the first
                // padded to 4 digits), and the last three by ":".
                g.drawString(lookupString(157) + padNumber(this.buffer[recordIdx * 6], 4) + "/" + padNumber(this.buffer[recordIdx * 6 + 1], 2) + "/" + padNumber(this.buffer[recordIdx * 6 + 2], 2), offsetX + 2, offsetY, 0x14);
                offsetY += lineHeight;
                g.drawString(lookupString(162) + padNumber(this.buffer[recordIdx * 6 + 3], 2) + ":" + padNumber(this.buffer[recordIdx * 6 + 4], 2) + ":" + padNumber(this.buffer[recordIdx * 6 + 5], 2), offsetX + 2, offsetY, 0x14);
            }
            return;
        } catch (Exception exc) {
            System.out.println("caught in DrawRecord: " + exc);
            return;
        }
    }

    private static String padNumber(int value, int digits) {
        String repeated = "";
        for (int t = 0; t < digits; t++) repeated = repeated + "0";
        // The value is left-padded with zeros, then only the last digits characters are kept.
        // padNumber(7, 2) gives "07", and padNumber(12345, 4) gives "2345". Digits of 0 gives "".
        repeated = repeated + value;
        repeated = repeated.substring(repeated.length() - digits, repeated.length());
        return repeated;
    }

    private void drawCellGrid(Graphics g, int centerX, int gridY) {
        int cellW = 71;
        int cellH = 56;
        // The extra pixel makes room for the closing grid line. Three 71x56 cells give a 214x113
        // grid centred on centerX.
        int gridW = cellW * 3 + 1;
        int gridH = cellH * 2 + 1;
        int offsetX = centerX - gridW / 2;

        g.setClip(offsetX, gridY, gridW, gridH);
        g.setColor(palette[37]);
        g.fillRect(offsetX, gridY, gridW, gridH);

        g.setColor(palette[39]);

        for (int col = 0; col <= 3; col++) {
            g.drawLine(offsetX + col * cellW, gridY, offsetX + col * cellW, gridY + gridH);
        }

        for (int row = 0; row <= 2; row++) {
            g.drawLine(offsetX, gridY + row * cellH, offsetX + gridW, gridY + row * cellH);
        }

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // Cells are numbered 0..5 row by row, that is row * 3 + col.
                int frameIdx = row * 6 / 2 + col;

                // Highlight selected cell
                if (frameIdx == otherSlot && autoPlay) {
                    g.setClip(offsetX, gridY, gridW, gridH);
                    g.setColor(palette[38]);
                    g.fillRect(offsetX + 1 + col * cellW, gridY + 1 + row * cellH, cellW - 1, cellH - 1);
                    g.setColor(palette[40]);
                    g.drawRect(offsetX + 1 + col * cellW, gridY + 1 + row * cellH, cellW - 2, cellH - 2);
                }

                // digitImage is a strip of six equal frames, one per cell.
                int digit1 = digitImage.getWidth() / 6;
                int spriteWidth = digit1 + bounds2[1];
                int digitHeight = digitImage.getHeight();
                int maxHeight = digitHeight < digitHighlight.getHeight() ? digitHighlight.getHeight() : digitHeight;
                // 127 marks a cell without a numeric value
                byte digit2 = this.flagBytes[row * 6 / 2 + col];
                int offsetX1;
                int offsetX2;
                if (digit2 == 127) {
                    // digitHighlight holds ten 14 px glyphs from x 0 to 140, a 16 px label at x
                    // 140 and a 20 px mark at x 156. The value 127 selects the mark.
                    offsetX1 = bounds2[3];
                    offsetX2 = bounds2[2];
                } else {
                    offsetX1 = bounds2[0] / 10;
                    // For example, value 3 takes the glyph at x 42, 14 px wide.
                    offsetX2 = offsetX1 * digit2;
                }

                // Cell frame, 1 px gap, label, 1 px gap, value: the whole run is centred on the
                // cell.
                int digitsWidth = spriteWidth + (2 + offsetX1);
                int tileX = offsetX + 1 + col * cellW + cellW / 2;
                int tileY = gridY + 1 + row * cellH + (cellH - 1) / 2;
                int digitsLeft = tileX - digitsWidth / 2;
                int digitsTop = tileY - digitImage.getHeight() / 2;

                // Draw digit sprite
                g.setClip(digitsLeft, digitsTop, digit1, digitImage.getHeight());
                g.drawImage(digitImage, digitsLeft - digit1 * frameIdx, digitsTop, 20);

                // Draw the fixed label part
                int leftRegionX = digitsLeft + (digit1 + 1);
                int leftRegionY = tileY - digitHighlight.getHeight() / 2;
                g.setClip(leftRegionX, leftRegionY, bounds2[1], digitHighlight.getHeight());
                g.drawImage(digitHighlight, leftRegionX - bounds2[0], leftRegionY, 20);

                // Draw the value part
                int rightRegionX = leftRegionX + (bounds2[1] + 1);
                g.setClip(rightRegionX, leftRegionY, offsetX1, digitHighlight.getHeight());
                g.drawImage(digitHighlight, rightRegionX - offsetX2, leftRegionY, 20);
            }
        }
    }

    public final void paintBackground(Graphics g, boolean useClip) {
        if (useClip)
            g.setClip(0, 0, 240, 320);

        if (this.backgroundImage2 != null) {
            g.drawImage(this.backgroundImage2, 0, 0, 20);
        } else {
            g.setColor(0x318ACE);
            // The fill is one pixel larger than the screen on each axis, so the edges are covered.
            g.fillRect(0, 0, 241, 321);
            g.setColor(0x63AAC6);

            for (int i = 0; i < aiSkill.length; i++) {
                // The aiSkill entries act as half-diagonals, drawing diamonds of 80 and 66 px.
                // Each side is split over the 2x2 centre pixels at 120..121 and 160..161, because
                // the screen has an even size.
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

    private void drawHeader(Graphics g) {
        int kind = this.mode2 == 2 ? 7 : 1; // Kind depends on game mode, default is 1

        drawCell(g, kind, 0, 5, 10, palette[15], palette[42], palette[16]);
        g.setClip(0, 0, 240, 320);
        g.setColor(palette[28]);
        g.setFont(font);

        g.drawString(lookupString(142) + lookupString(1), 60, 10, 20);
        g.drawString(lookupString(138) + lookupString(2), 60, 10 + 24, 20);

        // In state 9 the stored baseScore is shown. Otherwise the value is baseValue plus the
        // turns elapsed by players[0].
        int score = this.state == 9
                ? this.baseScore
                : this.baseValue + this.players[0].turnsElapsed;

        g.drawString(lookupString(134) + score, 60, 10 + 24 * 2, 20);
        drawFooterMessage(g);
        // The grid spans y 100 to 213, above the footer box that starts at 240.
        drawCellGrid(g, 120, 100);
    }

    private void drawFooterMessage(Graphics g) {
        if (this.message2 != null) {
            int footerY = 320 - 80;

            g.setClip(0, footerY, 240, 320);
            g.setColor(0xA2D5EA);
            g.fillRoundRect(0, footerY + 5, 240, 75, 18, 18);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(5, footerY + 10, 240 - 10, 65, 15, 15);

            // Setting bit 24 makes drawFormattedText treat the value as an RGB colour rather than
            // a palette2 index.
            drawText(g, this.message2, 240 - this.nextPos, footerY + 10 + (65 - fontHeight) / 2, palette[41] | 0x01000000);

            this.nextPos += 2; // Scroll the message to the left
            // The text enters at the right edge. previousPos must be at least the text width for
            // the text to leave fully before restarting.
            if (this.nextPos > this.previousPos + 240)
                this.nextPos = 0; // Restart once it has scrolled out of view

            if (footerFrameImage != null) {
                drawBorderedImage(g, footerFrameImage, 5, footerY + 10, 240 - 10, 65, dialogLayout);
                return;
            }
            g.setColor(0xA2D5EA);
            // These 5 px strips are centred on the text line and hide text scrolled past the white
            // box onto its rim.
            g.fillRect(0, 320 - 38 - fontHeight, 5, fontHeight * 2); // Fill left and right edges
            g.fillRect(240 - 5, 320 - 38 - fontHeight, 5, fontHeight * 2);
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int defaultColorIdx) {
        drawFormattedText(g, font, text, x, y, defaultColorIdx); // Draw text with default font
    }

    // "\%" draws a percent sign, "\0".."\9" switch to a colour of palette2;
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
                // A backslash followed by anything other than % or a digit stays in the text
                // literally, and the search resumes after it.
                escapePos = text.indexOf('\\', searchStart); // Find backslash
                if (escapePos >= 0) {
                    if (escapePos < text.length() - 1) {
                        if (text.charAt(escapePos + 1) == '%') {
                            // Text before \% is only collected. It is drawn with the next colour
                            // change or at the end.
                            segmentBuffer = segmentBuffer + text.substring(textPos, escapePos) + "%";
                            textPos = escapePos + 2;
                            collectingSegment = false;
                        } else if (text.charAt(escapePos + 1) >= '0' && text.charAt(escapePos + 1) <= '9') {
                            String accumulatedText = segmentBuffer + text.substring(textPos, escapePos);
                            // Before a mid-string draw, any index outside palette2, including an
                            // RGB default, falls back to palette2[0].
                            if (currentColorIdx >= palette2.length || currentColorIdx < 0) {
                                currentColorIdx = 0; // Validate color index
                            }
                            g.setColor(currentColorIdx <= 16777215 ? palette2[currentColorIdx] : (currentColorIdx & 16777215)); // Set color
                            // The colour applies to the text before the escape, and the new digit
                            // takes effect for what follows. For example, "A\2B" draws "A" in the
                            // current colour and "B" in palette2[2].
                            g.drawString(accumulatedText, x, y, 20);
                            x += f.stringWidth(accumulatedText); // Update x position
                            segmentBuffer = "";
                            textPos = escapePos + 2;
                            currentColorIdx = (byte) (text.charAt(escapePos + 1) - '0'); // Get new color
                            collectingSegment = false;
                        } else {
                            searchStart = escapePos + 1;
                        }
                    } else {
                        // A lone trailing backslash ends scanning, and it is drawn with the
                        // remaining text.
                        escapePos = -1;
                    }
                }
            }
        }

        if (textPos < text.length()) {
            g.setColor(currentColorIdx <= 16777215 ? palette2[currentColorIdx] : (currentColorIdx & 16777215)); // Set color
            g.drawString(segmentBuffer + text.substring(textPos), x, y, 20); // Draw remaining text
        }
    }

    private void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xD6ECA3);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(5, 5, 230, 320 - 10 - 18, 50, 50);

        g.drawImage(albumImage, 120, 10 + albumImage.getHeight() / 2, 17);

        // buttonPos holds x,y pairs, so entry i belongs to button i / 2, as do its flag and
        // selection.
        for (int i = 0; i < buttonPos.length; i += 2) {
            boolean isSelected = false;
            if (selectedItem == i / 2) {
                isSelected = true;
            }

            drawButton(g, buttonPos[i], buttonPos[i + 1], buttonFlags[i / 2], isSelected);
        }
    }

    private void drawButton(Graphics g, int offsetX, int offsetY, boolean flag, boolean isSelected) {
        g.setColor(isSelected ? 0xA2D5EA : 0xDFF3A5);
        g.setClip(offsetX + 10, offsetY + 10, areaWidth, areaHeight);
        // Three nested fills make an outer rim, a 1 px border and a white body; the outer one is
        // cardWidth + 12 px wide.
        g.fillRect(offsetX + 10, offsetY + 10, cardWidth + (cardPadX + borderX) * 2, cardHeight + (cardPadY + borderX) * 2);
        g.setColor(isSelected ? 0x8EC9DD : 0xC9E181);
        g.fillRect(offsetX + 10 + borderX - 1, offsetY + 10 + borderX - 1, cardWidth + (cardPadX + 1) * 2, cardHeight + (cardPadY + 1) * 2);
        g.setColor(0xFFFFFF);
        g.fillRect(offsetX + 10 + borderX, offsetY + 10 + borderX, cardWidth + cardPadX * 2, cardHeight + cardPadY * 2);

        g.setClip(offsetX + 10 + (areaWidth - cardWidth) / 2, offsetY + 10 + (areaHeight - cardHeight) / 2, cardWidth, cardHeight);

        // buttonSheet holds two frames side by side. A true flag shows the left frame and false
        // shows the right one.
        g.drawImage(buttonSheet, offsetX + 10 + (areaWidth - cardWidth) / 2 - (flag ? 0 : cardWidth), offsetY + 10 + (areaHeight - cardHeight) / 2, 20);
    }

    private void drawIntroScreen(Graphics g) {
        // Without a banner, nothing is drawn and the previous frame stays on screen.
        if (banner == null) return;

        g.setClip(0, 0, 240, 320);
        g.setColor(0xD6ECA3);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(5, 5, 230, 320 - 10 - 18, 50, 50);

        // Anchor 3 is HCENTER|VCENTER, so the banner is centred on the screen.
        g.drawImage(banner, 120, 160, 3);
    }


    private void drawScene(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(palette[7]);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuImage, x, y, 20);
        int offs = mode2 == 1 ? 0 : 1;
        int x0 = x + SPRITE_X[offs * 2];
        int y0 = y + SPRITE_X[offs * 2 + 1];
        g.setClip(x0, y0, doorBounds[offs + 1] - doorBounds[offs], leftDoorImage.getHeight());
        g.drawImage(leftDoorImage, x0 - doorBounds[offs], y0, 20);

        if (bounceIndex >= 0 && bounceIndex < LEVEL_OFFSETS.length - 1) {
            if (bounceIndex != 0) {
                // A bounceIndex of 0 keeps the mode's frame. Higher values map to frame
                // bounceIndex + 1; for example, 3 uses LEVEL_OFFSETS 209..257.
                offs = (bounceIndex - 1 + 2);
            }
            // The highlight is drawn on even animFrame values only, so it blinks.
            if ((animFrame & 1) == 0) {
                x0 = x + SPRITE_X[offs * 2];
                y0 = y + SPRITE_X[offs * 2 + 1];
                g.setClip(x0, y0, LEVEL_OFFSETS[offs + 1] - LEVEL_OFFSETS[offs], bgImage.getHeight());
                g.drawImage(bgImage, x0 - LEVEL_OFFSETS[offs], y0, 20);
            }
        }


        if (bounceIndex >= 0 && bounceIndex < LEVEL_OFFSETS.length - 1) {
            x0 = x + SPRITE_Y[offs * 2] - pointerImage.getWidth() / 4 / 2;
            y0 = y + SPRITE_Y[offs * 2 + 1] - pointerImage.getHeight();

            // The pointer sheet holds four frames across its width. Each frame lasts two animFrame
            // ticks, and the frames bob the pointer by -1, 0, +1, 0 px.
            int value2 = (animFrame / 2) % 4;
            switch (value2) {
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
            g.drawImage(pointerImage, x0 - value2 * pointerImage.getWidth() / 4, y0, 20);
        }

        if (delayFrames > 0) {

            // One wide character's width of padding is added on each side of the hint text.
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
            // 0x11 is TOP|HCENTER, centring the hint on the screen.
            g.drawString(hintText, 120, boxY, 0x11);
        }

    }


}
