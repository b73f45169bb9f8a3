/*
 * Lays out and paints a rounded speech-bubble box holding up to ten text lines, an optional
 * clipped image and an optional progress bar, on a 240-pixel-wide screen. init or setImage runs
 * layoutText, which fills the line start, length and colour arrays and derives width, height and
 * the top-left x, y from the anchor and alignment bits. paint reads those results each frame.
 * paint, shouldClose and shouldHide report bits of actionFlags; shouldClose and shouldHide also
 * reset or count down timer. After clear, text is null, so layoutText and paint need a fresh init
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBubble {
    public int drawFlags;
    public int fillColor;
    public int borderColor;
    public int textColor;
    public int align;
    public int x;
    public int y;
    public int anchorX;
    public int anchorY;
    public int width;
    public int height;
    public String text;
    public boolean isActive = false;
    public int margin = 1;
    public int padding = 3;
    public boolean showProgress = false;
    public boolean hasImage = false;
    public Image image;
    public int imageOffsetX = 0;
    public int imageOffsetY = 0;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int timer;
    public int progressMax = 1;
    public int progressMin = 0;
    public int progressValue = 0;
    public int lineCount;
    public int actionFlags;
    public int[] lineStarts;
    public int[] lineLengths;
    public byte[] lineColors;

    /**
     * Bits in or are set before bits in andNot are cleared, so a bit given in both ends up
     * cleared.
     */
    public final void setDrawFlags(int or, int andNot) {
        this.drawFlags = (this.drawFlags | or) & (~andNot);
    }

    /**
     * Ten entries match the ten-line cap in layoutText.
     */
    public TextBubble() {
        this.lineStarts = new int[10];
        this.lineLengths = new int[10];
        this.lineColors = new byte[10];
    }

    /**
     * actionFlags 13 sets bits 1, 4 and 8, so paint, shouldClose and shouldHide all return true,
     * shouldClose zeroes timer and shouldHide decrements it.
     */
    public final void init(MahjongCanvas owner, String text, int x, int y, int align, int delay) {
        this.drawFlags = 0;
        this.timer = delay;
        this.anchorX = x;
        this.anchorY = y;
        this.hasImage = false;
        this.showProgress = false;
        this.image = null;
        // This first layout pass still uses the previous align; the pass after the colours and
        // align are set recomputes x and y.
        setText(text);
        this.fillColor = 16777215;
        this.borderColor = 5419332;
        this.textColor = 6716448;
        this.align = align;
        layoutText();
        this.actionFlags = 13;
    }

    public final void setColors(int borderColor, int fillColor, int textColor) {
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.textColor = textColor;
    }

    /**
     * The offsets choose which part of img shows through the clip in paint; layout reruns because
     * the image size changes the bubble size.
     */
    public final void setImage(Image img, int offsetX, int offsetY, int imgWidth, int imgHeight) {
        this.image = img;
        this.hasImage = true;
        this.imageOffsetX = offsetX;
        this.imageOffsetY = offsetY;
        this.imageWidth = imgWidth;
        this.imageHeight = imgHeight;
        layoutText();
    }

    private void setText(String text) {
        this.text = text;
        layoutText();
    }

    private void layoutText() {
        int colorCode = 0;
        this.lineCount = 0;
        this.height = 0;
        this.width = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int i = 0;
        // The loop stops once ten lines have been recorded.
        while (i < this.text.length() && this.lineCount < 10) {
            boolean isNewline = false;
            int skip = 0;
            if (this.text.charAt(i) == '\n') {
                isNewline = true;
                skip = 1;
            }
            // "\n" written out breaks the line; a backslash followed by a digit sets the colour code for the following lines
            if (i < this.text.length() - 1 && this.text.charAt(i) == '\\') {
                char next = this.text.charAt(i + 1);
                if (next == 'n') {
                    isNewline = true;
                    skip = 2;
                } else if (next >= '0' && next <= '9') {
                    colorCode = next - '0';
                    // Together with the i++ below this steps over the colour code to the next character.
                    i++;
                }
            }
            if (isNewline) {
                this.lineStarts[this.lineCount] = lineStart;
                this.lineLengths[this.lineCount] = i - lineStart;
                // The colour code in force when a line closes applies to that whole line and carries over
                // to later lines until another escape appears.
                this.lineColors[this.lineCount] = (byte) colorCode;
                this.lineCount++;
                lineWidth = MahjongCanvas.measureWidth(MahjongCanvas.stripColorCodes(this.text.substring(lineStart, i)));
                if (this.width < lineWidth) {
                    this.width = lineWidth;
                }
                lineStart = i + skip;
            }
            i++;
        }
        // i ends at the end of the text; the clamp keeps the substring calls below in range.
        if (i >= this.text.length()) {
            i = this.text.length();
        }
        if (lineStart <= i - 1) {
            lineWidth = MahjongCanvas.measureWidth(this.text.substring(lineStart, i));
            if (this.width < lineWidth) {
                this.width = lineWidth;
            }
            this.lineStarts[this.lineCount] = lineStart;
            this.lineLengths[this.lineCount] = i - lineStart;
            this.lineColors[this.lineCount] = (byte) colorCode;
            this.lineCount++;
        }
        // Each line takes fontHeight + 1 pixels, less the gap after the last line; with fontHeight
        // 12 and two lines this gives 25.
        this.height = (this.lineCount * (MahjongCanvas.fontHeight + 1)) - 1;
        if (this.showProgress) {
            this.height += 7;
        }
        // The image sits in its own column, so its width plus one padding is added beside the text
        // width.
        if (this.hasImage) {
            if (this.height < this.imageHeight) {
                this.height = this.imageHeight;
            }
            if (this.width < this.imageWidth && lineWidth > 0) {
                this.width = this.imageWidth;
            }
            this.width += this.imageWidth + this.padding;
        }
        // With margin 1 and padding 3, each dimension grows by 8, for example 25 becomes 33.
        this.height += (this.margin * 2) + (this.padding * 2);
        this.width += (this.margin * 2) + (this.padding * 2);
        if (this.width > 240) {
            this.width = 240;
        }
        // align uses the Graphics anchor bits. With none of them set, the old position is kept.
        if ((this.align & Graphics.HCENTER) != 0) {
            // For example, anchorX 120 with width 100 gives x 70.
            this.x = this.anchorX - (this.width / 2);
        } else if ((this.align & Graphics.LEFT) != 0) {
            this.x = this.anchorX;
        } else if ((this.align & Graphics.RIGHT) != 0) {
            this.x = this.anchorX - this.width;
        }
        if ((this.align & Graphics.VCENTER) != 0) {
            this.y = this.anchorY - (this.height / 2);
        } else if ((this.align & Graphics.TOP) != 0) {
            this.y = this.anchorY;
        } else if ((this.align & Graphics.BOTTOM) != 0) {
            this.y = this.anchorY - this.height;
        }
    }

    public final boolean paint(Graphics g) {
        // Bit 2 skips the fill and bit 1 skips the outline. The fill is one pixel larger than the
        // outline, so the outline's right and bottom edges sit on the fill's edge.
        if ((this.drawFlags & 2) == 0) {
            g.setColor(this.fillColor);
            g.fillRoundRect(this.x - 1, this.y - 1, this.width + 2, this.height + 2, 11, 11);
        }
        if ((this.drawFlags & 1) == 0) {
            g.setColor(this.borderColor);
            g.drawRoundRect(this.x - 1, this.y - 1, this.width + 1, this.height + 1, 11, 11);
        }
        int innerLeft = this.x + this.margin;
        int textTop = this.y + this.margin + this.padding;
        g.setColor(this.textColor);
        g.setFont(MahjongCanvas.font);
        int textLeft = innerLeft;
        if (this.hasImage) {
            int imgX = innerLeft + this.padding;
            // The clip limits drawing to the image rectangle, and anchor 20 is TOP | LEFT.
            // Shifting by the offsets makes the chosen region show, and the clip is then reset to
            // the full 240 by 320 screen.
            g.setClip(imgX, textTop, this.imageWidth, this.imageHeight);
            g.drawImage(this.image, imgX - this.imageOffsetX, textTop - this.imageOffsetY, 20);
            g.setClip(0, 0, 240, 320);
            textLeft = imgX + this.imageWidth + this.padding;
        }
        // Half the spare height goes above the text block: height 33 with two 13-pixel lines gives
        // (33 - 26 + 1) / 2 = 4.
        int lineY = this.y + (((this.height - (this.lineCount * (MahjongCanvas.fontHeight + 1))) + 1) / 2);
        for (int i = 0; i < this.lineCount; i++) {
            String line = this.text.substring(this.lineStarts[i], this.lineStarts[i] + this.lineLengths[i]);
            int lineWidth = MahjongCanvas.measureWidth(line);
            // Each line is centred in the width to the right of textLeft.
            int lineX = textLeft + (((this.width - (textLeft - this.x)) - lineWidth) / 2);
            MahjongCanvas.drawColoredText(g, line, lineX, lineY, this.lineColors[i]);
            lineY += MahjongCanvas.fontHeight + 1;
        }
        if (this.showProgress) {
            g.setColor(this.borderColor);
            // The fill is the inner width scaled by progressValue over progressMax - progressMin:
            // an inner width of 92 with value 1, max 2 and min 0 fills 46 pixels. The 5-pixel bar
            // sits in the 7 pixels that layoutText added to the height.
            g.fillRect(this.x + this.margin + this.padding, ((this.y + this.height) - this.margin) - this.padding - 5, ((this.width - ((this.margin + this.padding) * 2)) * this.progressValue) / (this.progressMax - this.progressMin), 5);
            g.setColor(this.textColor);
            g.drawRect(this.x + this.margin + this.padding, ((this.y + this.height) - this.margin) - this.padding - 5, this.width - ((this.margin + this.padding) * 2), 5);
        }
        // Bit 4 of actionFlags decides the result.
        return (this.actionFlags & 4) != 0;
    }

    public final void clear() {
        this.image = null;
        this.text = null;
    }

    /**
     * Unless bit 2 is set, timer is zeroed on each call; the result is bit 1.
     */
    public final boolean shouldClose() {
        if ((this.actionFlags & 2) == 0) {
            this.timer = 0;
        }
        return (this.actionFlags & 1) != 0;
    }

    /**
     * Unless bit 16 is set, each call decrements timer by one; the result is bit 8.
     */
    public final boolean shouldHide() {
        if ((this.actionFlags & 16) == 0) {
            this.timer--;
        }
        return (this.actionFlags & 8) != 0;
    }

    /**
     * Uses the same rule as setDrawFlags: set first, then clear.
     */
    public final void setActionFlags(int or, int andNot) {
        this.actionFlags = (this.actionFlags | or) & (~andNot);
    }
}
