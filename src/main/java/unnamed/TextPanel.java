/*
 * A scrolling text box drawn for the owning MahjongCanvas, holding wrapped lines, optional
 * selectable ranges of lines and a right-aligned column split off at a tab. init sets position,
 * size and mode. append, appendAndScroll and appendLabeled then expand %n% markers, wrap the text
 * through wrapText and merge the new lines and ranges into the line arrays, which paint reads to
 * draw the frame, highlight, text and scroll bar. handleKey moves the selected range or pages the
 * text, and losing focus calls owner.onOkSelect. In mode 1, paging past the end sets finished,
 * which the next update turns into owner.showNextLine.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel implements LayoutTables {
    public MahjongCanvas owner;
    public int type;
    /**
     * Mode 1 is paged text with no labeled ranges and no scroll bar. Other modes allow labeled
     * ranges, the scroll bar and leaving with key code -7.
     */
    public int mode;
    /**
     * Bit 1 is returned by handleKey, bit 4 by paint and bit 8 by update, while bit 2 blocks key
     * handling.
     */
    public int flags = 0;
    /**
     * Bit 1 fits the height to the text, 2 centres lines inside ranges, 4 shows a scroll bar, 8
     * lets key code -7 leave, and 32 skips the frame.
     */
    public int layoutFlags = 0;
    public boolean focused = false;
    public int originX = 0;
    public int originY = 0;
    public int width = 0;
    public int height = 0;
    public int paddingX;
    public int paddingY;
    public int gapTop;
    public int gapBottom;
    public int marginLeft;
    public int marginRight;
    public int textWidth = 0;
    public int textAreaHeight = 0;
    /**
     * Each wrapped line is an offset and a length into text. lineColors holds the colour code that
     * wrapText recorded for that line.
     */
    public short[] lineStarts;
    public short[] lineLengths;
    public byte[] lineColors;
    /**
     * Range i covers lines rangeStart[i] to rangeEnd[i] inclusive, one range for each
     * newline-ended piece of labeled text.
     */
    public short[] rangeStart;
    public short[] rangeEnd;
    public int lineCount;
    public int rangeCount;
    /**
     * Set by wrapText to the number of newline-ended pieces; addText takes it as the number of
     * ranges added.
     */
    public int newLineCount = 0;
    public int visibleLines;
    /**
     * Index of the first line on screen.
     */
    public int scrollOffset = 0;
    public int scrollBarWidth;
    public int scrollThumbHeight;
    public int scrollThumbY;
    public int extraLineSpacing;
    /**
     * Index of the highlighted range, or -1 for none.
     */
    public int currentRange;
    public String[] labels;
    /**
     * Copied from the owner palette. paint uses entry 3 for the scroll track, 4 for the thumb
     * outline, 5 for the thumb fill and 6 for the highlight.
     */
    public int[] colors;
    public String text;
    private int shadowColor = 0;
    private int borderColor = 0;
    private int fillColor = 0;
    private int shadowOffset = 0;
    private int shadowArc = 0;
    private int panelArc = 0;
    public boolean finished;

    public final void setFlags(int set, int clr)
    {
        // Sets bits first, then clears them, so a bit given in both ends up cleared.
        this.flags = (this.flags | set) & (~clr);
    }

    public final void setFocused(boolean f)
    {
        // Only a change from focused to unfocused calls onOkSelect, and the call comes before
        // focused is updated.
        if(f == false && focused == true){
            owner.onOkSelect(this);
        }
        focused = f;
    }

    // Moves the selection to the previous or next range, scrolling a line when no range change is possible
    private void moveCursor(boolean up)
    {
        // Stays 1 when scrollOffset should take newOffset. It becomes 0 when the neighbouring
        // range is already in view, and then only the selection changes.
        int scrollAdjusted = 1;
        int newOffset;
        if(up)
        {
            newOffset = scrollOffset;
            // newOffset starts one line higher, clamped at 0, for the case where no range step is
            // made.
            if(scrollOffset > 0)newOffset--;
            if(rangeCount > 0)
            {
                if(currentRange > 0)
                {
                    // A range step is tried only while the current range starts on screen;
                    // otherwise the view just scrolls up a line.
                    if((rangeStart[currentRange] >= scrollOffset) && (rangeStart[currentRange] < (visibleLines + scrollOffset)))
                    {
                        // The previous range starts and ends at or below the top line, so it is
                        // selected without scrolling.
                        if((rangeEnd[(currentRange - 1)] >= scrollOffset) && (rangeStart[(currentRange - 1)] >= scrollOffset))
                        {
                            currentRange--;
                            newOffset++;
                            scrollAdjusted = 0;
                        }
                        else if(rangeEnd[(currentRange - 1)] >= newOffset)
                        {
                            currentRange--;
                            // The previous range still ends in view after the scroll, so it is
                            // selected, and the view keeps scrolling up while the range starts
                            // above the top and its end still fits.
                            for(; (rangeEnd[currentRange] <= (newOffset + visibleLines)) && (rangeStart[currentRange] < newOffset) && (newOffset > 0); newOffset--){}
                        }
                    }
                }
                else
                {
                    // From range 0, or with no selection, up wraps to the last range. The view
                    // scrolls down while that range starts below the top line, ends at or past the
                    // bottom edge and lines remain below.
                    currentRange = rangeCount - 1;
                    for(; (rangeStart[currentRange] > newOffset) && (rangeEnd[currentRange] >= (newOffset + visibleLines)) && ((visibleLines + newOffset) < lineCount); newOffset++){}
                }
            }
        }
        else
        {
            newOffset = scrollOffset;
            // newOffset starts one line lower when lines remain below the view.
            if((visibleLines + scrollOffset) < lineCount)newOffset++;
            if(rangeCount > 0)
            {
                if(currentRange < rangeCount - 1)
                {
                    // A range step is tried only while the current range ends on screen.
                    if((rangeEnd[currentRange] >= scrollOffset) && (rangeEnd[currentRange] < (visibleLines + scrollOffset)))
                    {
                        // The next range starts and ends inside the view, so it is selected
                        // without scrolling.
                        if((rangeStart[(currentRange + 1)] < (visibleLines + scrollOffset)) && (rangeEnd[(currentRange + 1)] < (visibleLines + scrollOffset)))
                        {
                            currentRange++;
                            newOffset--;
                            scrollAdjusted = 0;
                        }
                        else if(rangeStart[(currentRange + 1)] < (visibleLines + newOffset))
                        {
                            currentRange++;
                            // The next range starts in view after the scroll, so it is selected,
                            // and the view keeps scrolling down toward it.
                            for(; (rangeStart[currentRange] > newOffset) && (rangeEnd[currentRange] >= (newOffset + visibleLines)) && ((visibleLines + newOffset) < lineCount); newOffset++){}
                        }
                    }
                }
                else
                {
                    // From the last range, down wraps to range 0 and scrolls up toward it.
                    currentRange = 0;
                    for(; (rangeEnd[currentRange] <= (newOffset + visibleLines)) && (rangeStart[currentRange] < newOffset) && (newOffset > 0); newOffset--){}
                }
            }
        }
        if(scrollAdjusted != 0)scrollOffset = newOffset;
    }

    public final boolean handleKey(int keyCode)
    {
        // With bit 2 clear, keys -6 and FIRE page the text, and UP and DOWN move the selection.
        // The return value always reflects flag bit 1.
        if((this.flags & 2) == 0)
        {
            boolean scrollPageRequest = false;
            if((keyCode == -7) && ((this.layoutFlags & 8) != 0))
            {
                    // Set before unfocusing because setFocused calls owner.onOkSelect, which then
                    // sees 28672 rather than a range index.
                    this.currentRange = 28672;
                    setFocused(false);
            }
            if(keyCode==-6){
                scrollPageRequest = true;
            }
            int gameAction = 0;
            // The two soft key codes skip getGameAction, so they never also act as a direction or
            // FIRE.
            if((keyCode != -6) && (keyCode != -7))
            {
                gameAction = this.owner.getGameAction(keyCode);
            }
            switch(gameAction)
            {
            case Canvas.UP:
                moveCursor(true);
                break;

            case Canvas.DOWN:
                moveCursor(false);
                break;

            case Canvas.FIRE:
                scrollPageRequest = true;
                break;
            default:
                    break;
            }
            if(scrollPageRequest)
            {
                this.scrollPage();
            }
        }
        if((this.flags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Mode 0 gives up focus. Mode 1 pages forward by visibleLines and sets finished once the last
     * page is on screen. For example, with 10 lines and 4 visible the offsets go 0, 4, 8, and the
     * next call sets finished because 8 + 4 is not below 10.
     */
    private void scrollPage()
    {
        switch(this.mode)
        {
        case 0:
            setFocused(false);
            break;

        case 1:
            if((this.scrollOffset + this.visibleLines) < this.lineCount)
            {
                this.scrollOffset += this.visibleLines;
            }
            else
            {
                this.finished = true;
            }
            break;

        default:
            break;
        }
    }

    public final void setLayoutFlags(int set, int clr)
    {
        this.layoutFlags = (this.layoutFlags | set) & (~clr);
        // Bit 1 sizes the box for every line plus padding and the top gap, both counted twice. The
        // height is capped at 320 with the box moved to y 0; otherwise the box keeps its vertical
        // centre. For example, 6 lines with fontHeight 12, spacing 0, paddingY 1 and gapTop 4 give
        // h = 72 + 2 + 8 = 82, so a box of height 100 moves down by 9.
        if((this.layoutFlags & 1) != 0)
        {
            int h = (this.lineCount * (MahjongCanvas.fontHeight + this.extraLineSpacing)) + (this.paddingY * 2) + (this.gapTop * 2);
            if(h > 320)
            {
                this.originY = 0;
                this.height = 320;
            }
            else
            {
                this.originY -= (h - this.height) / 2;
                this.height = h;
            }
            updateMetrics();
        }
        if((this.layoutFlags & 4) != 0)
        {
            this.scrollBarWidth = 3;
            return;
        }
        this.scrollBarWidth = 0;
    }

    public final boolean paint(Graphics g)
    {
		// This first clip takes in the shadow margin on every side; the text is later clipped to
		// the box itself.
		g.setClip(originX - shadowOffset, originY - shadowOffset, width + shadowOffset * 2, height + shadowOffset * 2);
        // Layout flag 32 skips the frame.
        if((this.layoutFlags & 32) == 0)
        {
            g.setColor(this.shadowColor);
            g.fillRoundRect(this.originX - this.shadowOffset, this.originY - this.shadowOffset, this.width + (this.shadowOffset * 2), this.height + (this.shadowOffset * 2), this.shadowArc, this.shadowArc);
            g.setColor(this.fillColor);
            g.fillRoundRect(this.originX, this.originY, this.width, this.height, this.panelArc, this.panelArc);
            g.setColor(this.borderColor);
            g.drawRoundRect(this.originX, this.originY, this.width, this.height, this.panelArc, this.panelArc);
        }
		g.setFont(MahjongCanvas.font);
		g.setClip(this.originX, this.originY, this.width, this.height);
		String rightText;
        int linesHeight = (MahjongCanvas.fontHeight + this.extraLineSpacing) * this.visibleLines;
        // Spare height in the text area is split evenly above and below the lines. For example,
        // textAreaHeight 50 with four 12-pixel lines gives a yOffset of 1.
        int yOffset = (this.textAreaHeight - linesHeight) / 2;
        // Any exception ends the line drawing, but the scroll bar below is still drawn.
        try
        {
            int currRangeIdx = 0;
            // With bit 2, this finds the first range that contains the top line, so the centring
            // loop starts there. If range 0 starts below the top line, the search starts at 0.
            if((this.layoutFlags & 2) != 0 && this.rangeCount > 0)
            {
                if(rangeStart[0] <= scrollOffset)
                {
                    for(; currRangeIdx < this.rangeCount; currRangeIdx++){
                        if(this.rangeStart[currRangeIdx] <= this.scrollOffset && this.scrollOffset <= this.rangeEnd[currRangeIdx]){
                            break;
                        }
                    }
                }
            }
            // Draws at most visibleLines lines from scrollOffset and stops after the last line.
            for(int currLineIdx = 0 ; (currLineIdx < this.visibleLines) && (currLineIdx + this.scrollOffset < this.lineCount); currLineIdx++)
            {
                rightText = "";
                String line = this.text.substring(this.lineStarts[currLineIdx + this.scrollOffset], this.lineStarts[currLineIdx + this.scrollOffset] + this.lineLengths[currLineIdx + this.scrollOffset]);
                // Each line of the selected range gets a highlight bar one line high, spanning the
                // text area less the margins and the scroll bar.
                if((this.currentRange >= 0) && (currLineIdx + scrollOffset) >= this.rangeStart[this.currentRange] && (currLineIdx + scrollOffset) <= this.rangeEnd[this.currentRange])
                {
                    g.setColor(this.colors[6]);
                    g.fillRect(this.originX + this.paddingX + this.marginLeft, this.originY + yOffset + this.paddingY + this.gapTop + (currLineIdx * (MahjongCanvas.fontHeight + this.extraLineSpacing)), this.width - (this.paddingX * 2) - this.marginLeft - this.marginRight - this.scrollBarWidth, MahjongCanvas.fontHeight + this.extraLineSpacing);
                }
                boolean noTab = true;
                String leftText = line;
                // A tab splits the line into a left part and a right-aligned part
                for(int i = 0; i < line.length(); i++)
                {
                    if(line.charAt(i) == '\t')
                    {
                        leftText = line.substring(0, i);
                        rightText = line.substring(i + 1, line.length());
                        noTab = false;
                        break;
                    }
                }

                int absX = this.originX + this.paddingX + this.marginLeft;
                // Moves past ranges that start at or before this line. A line inside a range is
                // centred in textWidth, so a 60-pixel line in a width of 100 shifts right by 20.
                if(((this.layoutFlags & 2) != 0) && ((currRangeIdx < this.rangeCount) && ((this.rangeCount > 0)))){
                    for(; currRangeIdx < this.rangeCount && (currLineIdx + scrollOffset) >= this.rangeStart[currRangeIdx]; currRangeIdx++)
                    {
                        if(((currLineIdx + this.scrollOffset) >= this.rangeStart[currRangeIdx]) && (currLineIdx + scrollOffset) <= this.rangeEnd[currRangeIdx])
                        {
                            absX += (this.textWidth - MahjongCanvas.measureWidth(leftText)) / 2;
                            break;
                        }
                    }
                }
				// Text sits half of extraLineSpacing below the top of its line slot, drawn with
				// that line's recorded colour code.
				MahjongCanvas.drawColoredText(g,leftText,absX,this.originY + yOffset + this.paddingY + this.gapTop + (currLineIdx * (MahjongCanvas.fontHeight + this.extraLineSpacing)) + (this.extraLineSpacing / 2),this.lineColors[currLineIdx + scrollOffset]);

                if(noTab == false)
                {
                    int rightWidth = MahjongCanvas.measureWidth(rightText);
                    // When the scroll bar shows, the right text is moved left by its width.
                    if(this.lineCount > this.visibleLines && (this.layoutFlags & 4) != 0)rightWidth += this.scrollBarWidth;
                    MahjongCanvas.drawColoredText(g,rightText, this.originX + this.width - this.paddingX - this.marginRight - rightWidth - this.marginLeft, this.originY + yOffset + this.paddingY + this.gapTop + (currLineIdx * (MahjongCanvas.fontHeight + this.extraLineSpacing)) + (this.extraLineSpacing / 2),this.lineColors[currLineIdx + scrollOffset]);
                }
            }
        }
        catch (Exception ex){}
        // The scroll bar shows only when the lines overflow the view. The thumb size and position
        // scale by lineCount, so a 60-pixel track with 5 of 20 lines visible at offset 10 gets a
        // thumb 15 high, placed 30 below the track top.
        if(this.lineCount > this.visibleLines && (this.layoutFlags & 4) != 0)
        {
            int sb_x = this.originX + this.width - this.paddingX - this.scrollBarWidth - this.marginLeft;
            int sb_y = this.originY + this.paddingY + this.gapTop;
            int sb_h = this.height - (this.paddingY * 2) - (this.gapTop * 2);
            g.setColor(this.colors[3]);
            g.fillRect(sb_x, sb_y, this.scrollBarWidth, sb_h);
            this.scrollThumbHeight = (sb_h * this.visibleLines) / this.lineCount;
            this.scrollThumbY = sb_y + ((sb_h * this.scrollOffset) / this.lineCount);
            if(sb_h >= 0)
            {
                g.setColor(this.colors[5]);
                g.fillRect(sb_x - 1, this.scrollThumbY, this.scrollBarWidth + 1, this.scrollThumbHeight);
                g.setColor(this.colors[4]);
                g.drawRect(sb_x - 1, this.scrollThumbY, this.scrollBarWidth + 1, this.scrollThumbHeight);
            }
        }
        if((this.flags & 4)!=0)return true;
        return false;
    }

    public final boolean update()
    {
        // finished is used up here, and the owner is asked once for its next line.
        if(this.finished)
        {
            this.finished = false;
            this.owner.showNextLine();
        }
        if((this.flags & 8) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Empties the text and ranges, with currentRange at -1 for no selection. Colours and geometry
     * are kept.
     */
    public final void reset()
    {
        this.scrollOffset = 0;
        this.lineCount = 0;
        this.rangeCount = 0;
        this.lineStarts = null;
        this.lineLengths = null;
        this.lineColors = null;
        this.rangeStart = null;
        this.rangeEnd = null;
        this.labels = null;
        this.text = "";
        this.currentRange = -1;
    }

    /**
     * Sets geometry and mode, copies seven palette colours and clears the content. mode, the
     * layout flags and scrollBarWidth are set before updateMetrics, which reads them.
     */
    public final void init(MahjongCanvas owner, int type, int mode, Image frameImage, byte[] frameLayout, int x, int y, int width, int height, int gapTop, int gapBottom, int marginLeft, int marginRight)
    {
        this.type = type;
        this.owner = owner;
        finished=false;
        this.mode = mode;
        this.originX = x;
        this.originY = y;
        this.extraLineSpacing = 0;

        this.colors = new int[7];
        System.arraycopy(MahjongCanvas.palette, 0, this.colors, 0, 7);
		// 13 sets flag bits 1, 4 and 8, so handleKey, paint and update all return true until the
		// flags change.
		this.flags = 13;


        this.layoutFlags = 2;
        if(this.mode != 1){
            this.layoutFlags |= 8;
            this.layoutFlags |= 4;
            this.scrollBarWidth = 3;
        }
        else this.scrollBarWidth = 0;
        this.reset();
        this.width = width;
        this.height = height;
        this.paddingY = 1;
        this.paddingX = 0;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.gapTop = gapTop;
        this.gapBottom = gapBottom;
        updateMetrics();
    }

    private void updateMetrics()
    {
        // Counts the whole lines that fit in the height less padding and both gaps. For example,
        // height 100, paddingY 1 and gaps of 4 and 4 with a 12-pixel font give 90 / 12 = 7 lines.
        // Outside mode 1, textWidth also loses the scroll bar plus 2.
        this.visibleLines = (this.height - (this.paddingY * 2) - this.gapTop - this.gapBottom) / (MahjongCanvas.fontHeight + this.extraLineSpacing);
        this.textWidth = this.width - (this.paddingX * 2) - this.marginLeft - this.marginRight;
        if(this.mode != 1)this.textWidth -= (this.scrollBarWidth + 2);
        this.textAreaHeight = this.height - (this.paddingY * 2) - this.gapTop - this.gapBottom;
    }

    /**
     * Replaces geometry and recomputes metrics; lines already wrapped keep their old breaks.
     */
    private void setBounds(int x, int y, int width, int height, int gapTop, int gapBottom, int marginLeft, int marginRight)
    {
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.gapTop = gapTop;
        this.gapBottom = gapBottom;
        updateMetrics();
    }

    public final void setInsets(int gapTop, int gapBottom, int marginLeft, int marginRight)
    {
        setBounds(this.originX, this.originY, this.width, this.height, gapTop, gapBottom, marginLeft, marginRight);
    }

    public final void appendLabeled(String text, String label)
    {
        // Ignored in mode 1. Each newline-ended piece of the text becomes one range carrying this
        // label.
        if(this.mode == 1)return;
        int oldRangeCount = this.rangeCount;
        addText(text, true);
        int newRangeCount = this.rangeCount;
        // Every range added by this call gets the same label, which keeps labels as long as
        // rangeCount.
        if(oldRangeCount != newRangeCount)
        {
			String newLabels[] = new String[newRangeCount];
            for(int k = 0; k < oldRangeCount; k++)
            {
                newLabels[k] = this.labels[k];
            }

            for(int l = oldRangeCount; l < newRangeCount; l++)
            {
                newLabels[l] = label;
            }

            this.labels = newLabels;
        }
        // The first labeled text selects range 0 when nothing is selected.
        if(rangeCount > 0 && this.currentRange < 0){
            this.currentRange = 0;
        }
    }

    public final void append(String s)
    {
        addText(s, false);
    }

    // Appends text and scrolls so that the new lines come into view
    public final void appendAndScroll(String s)
    {
        int oldLineCount = this.lineCount;
        addText(s, false);
        // Scrolls a line at a time until the first new line is at the top or the last line is in
        // view. With 10 old lines and 4 visible, adding 2 lines stops at offset 8 and adding 6
        // stops at offset 10.
        while(this.scrollOffset < oldLineCount && (this.scrollOffset + this.visibleLines) < this.lineCount)
        {
            this.scrollOffset++;
        }
    }

    private void setStyle(int shadowColor, int borderColor, int fillColor, int shadowOffset, int shadowArc, int panelArc)
    {
        this.shadowColor = shadowColor;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.shadowOffset  = shadowOffset;
        this.shadowArc = shadowArc;
        this.panelArc = panelArc;
    }

    public final void setTheme(int style)
    {
        // Styles 0 and 2 use a 5-pixel shadow with wide arcs, 1 and 3 a 3-pixel shadow with
        // smaller arcs. 0 and 1 share one shadow and border colour pair, 2 and 3 another, and all
        // four use the same fill. Other values keep the current style.
        switch(style)
        {
        case 0:
            setStyle(10671594, 9357789, 16777215, 5, 50, 46);
            return;
        case 1:
            setStyle(10671594, 9357789, 16777215, 3, 18, 15);
            return;
        case 2:
            setStyle(14676901, 13230465, 16777215, 5, 50, 46);
            return;
        case 3:
            setStyle(14676901, 13230465, 16777215, 3, 18, 15);
            break;
        default:
            break;
        }
    }

    // Replaces every %n% marker with string n of the owner
    private String expandPlaceholders(String template)
    {
        String out = "";
        int start = 0;
        int end = 0;
        String strMarker;
        // Copies text up to each '%', then reads the digits up to the next '%' as a number for
        // lookupString, so "A%3%B" gives "A", then string 3, then "B". A marker that is not a
        // number throws, and addText then drops the whole append.
        while(end < template.length())
        {
            while(end < template.length() && template.charAt(end) != '%')end++;
            out = out + template.substring(start, end);
            start = end;
            if(end < template.length())
            {
                end++;
                start = end;
                while(end < template.length() && template.charAt(end) != '%')end++;
				strMarker = template.substring(start, end);
                int strNo = Integer.parseInt(strMarker);
                out =  out + owner.lookupString(strNo);
                end++;
                start = end;
            }
        }
        if(start < template.length())
        {
            out = out + template.substring(start, template.length());
        }
        return out;
    }

    /**
     * Wraps in two passes: null arrays first, to count lines and ranges, then arrays of exactly
     * those sizes to be filled. New lines and ranges go after the old ones with shifted offsets.
     * Text that expands to nothing adds nothing.
     */
    private void addText(String text, boolean isLabeled)
    {
        try
        {
            String expanded = expandPlaceholders(text);
            int len = expanded.length();
            if(len == 0)
            {
                return;
            }
            // A trailing newline makes the last piece a complete range.
            if(expanded.charAt(len - 1) != '\n')
            {
                expanded = expanded + "\n";
            }
			this.newLineCount = 0;
            int lines = wrapText(expanded, isLabeled, null, null, null, null, null);
            if(lines > 0)
            {
                 short addedLineStarts[] = new short[lines];
                 short addedLineLengths[] = new short[lines];
                 byte addedLineColors[] = new byte[lines];
                 short addedRangeStarts[] = new short[newLineCount];
                 short addedRangeEnds[] = new short[newLineCount];
                wrapText(expanded, isLabeled, addedLineStarts, addedLineLengths, addedLineColors, addedRangeStarts, addedRangeEnds);
                int oldTextLength = this.text.length();
                lines += this.lineCount;
                short mergedLineStarts[] = new short[lines];
                short mergedLineLengths[] = new short[lines];
                byte mergedLineColors[] = new byte[lines];
                int index;
                for(index = 0; index < this.lineCount; index++)
                {
                    mergedLineStarts[index] = this.lineStarts[index];
                    mergedLineLengths[index] = this.lineLengths[index];
                    mergedLineColors[index] = this.lineColors[index];
                }
                for(index = 0; index < lines - this.lineCount; index++)
                {
                    // Line starts are offsets into the combined text, so each new start is shifted
                    // by oldTextLength. For example, oldTextLength = 40 turns a start of 3 into 43.
                    mergedLineStarts[index + this.lineCount] = (short)(addedLineStarts[index] + oldTextLength);
                    mergedLineLengths[index + this.lineCount] = addedLineLengths[index];
                    mergedLineColors[index + this.lineCount] = addedLineColors[index];
                }

                int oldRangeCount = rangeCount;
				if(isLabeled)
                {
				    short mergedRangeStarts[] = new short[this.lineCount + this.newLineCount];
				    short mergedRangeEnds[] = new short[this.lineCount + this.newLineCount];
                    for(index = 0; index < rangeCount; index++)
                    {
                        mergedRangeStarts[index] = this.rangeStart[index];
                        mergedRangeEnds[index] = this.rangeEnd[index];
                    }
                    for(index = 0; index < newLineCount; index++)
                    {
                        // Range line indices shift by the old lineCount, which still holds its old
                        // value because it is updated last.
                        mergedRangeStarts[index + oldRangeCount] = (short)(addedRangeStarts[index] + lineCount);
                        mergedRangeEnds[index + oldRangeCount] = (short)(addedRangeEnds[index] + lineCount);
                    }
                    this.rangeStart = mergedRangeStarts;
                    this.rangeEnd = mergedRangeEnds;
                    this.rangeCount += newLineCount;
                }
                this.lineStarts = null;
                this.lineLengths = null;
                this.lineColors = null;
                this.lineStarts = mergedLineStarts;
                this.lineLengths = mergedLineLengths;
                this.lineColors = mergedLineColors;
                // The text grows by the expanded string, which matches the line starts shifted by
                // oldTextLength.
                this.text = this.text + expanded;
                this.lineCount = lines;
            }
        }
        catch(Exception _ex) { return; }
    }

    // Splits the text into lines that fit the text width; the arrays are filled when given.
    // A backslash followed by a digit sets the colour of the following lines.
    private int wrapText(String text, boolean isLabeled, short outLineStarts[], short outLineLengths[], byte outLineColors[], short outRangeStarts[], short outRangeEnds[])
    {
        // With no visible line nothing is wrapped, so addText adds nothing until the box has
        // height.
        if(this.visibleLines <= 0)
        {
            return 0;
        }
        short srcLength = (short)text.length();
        short dstIndex = 0;
        short rangeIndex = 0;
        byte colorCode = 0;
	    short srcIndex = 0;
	    int isFirstOfRange = 1;
	    while(srcIndex < srcLength)
        {
            int lineWidth = 0;
            // Colour codes are recorded at the start of each line, so a digit escape takes effect from
            // the next line on, even when it stands at a line start.
            if(outLineColors != null){
                outLineColors[dstIndex] = colorCode;
            }
            if(outLineStarts != null){
                outLineStarts[dstIndex] = srcIndex;
            }
            // Only the first line of each newline-ended piece opens a range; wrapped continuation
            // lines belong to it.
            if(isLabeled && isFirstOfRange != 0 && (outRangeStarts != null))
            {
                outRangeStarts[rangeIndex] = dstIndex;
                isFirstOfRange = 0;
            }
            int start = srcIndex;
            char c;
            while(srcIndex < srcLength && (c = text.charAt(srcIndex)) != '\n')
            {
                // Escapes stay in the line's text and length but add no width. A backslash-digit
                // pair sets colorCode and is skipped, and a doubled backslash counts width for one
                // character only.
                if(c == '\\' && srcIndex < (srcLength - 1))
                {
                    char c2;
                    if((c2 = text.charAt(srcIndex + 1)) == '\\')
                    {
                        srcIndex++;
                    }
                    else if(c2 >= '0' && c2 <= '9')
                    {
                        colorCode = (byte)(c2 - 48);
                        srcIndex += 2;
                        continue;
                    }
                }

            int currCharWidth = MahjongCanvas.font.charWidth(text.charAt(srcIndex));

			// A character that reports zero width is counted as 12.
			if(currCharWidth == 0){
		            currCharWidth = 12;
            }
            // A character that would reach or pass textWidth moves to the next line unconsumed.
            // With textWidth 50 and 10-pixel characters, four fit, since the fifth would make 50.
            if(currCharWidth + lineWidth >= textWidth){
                    break;
            }
			lineWidth += currCharWidth;
            srcIndex++;
            }
            short lengthAtLine = (short)(srcIndex - start);
            // A newline ends the piece and is consumed, is left out of the line length, and closes
            // the current range at this line.
            if(srcIndex < srcLength && text.charAt(srcIndex) == '\n')
            {
                srcIndex++;
                if(outRangeEnds != null){
                    outRangeEnds[rangeIndex] = dstIndex; 
                    isFirstOfRange = 1;
                }
                rangeIndex++;
            }
            if(outLineLengths != null)outLineLengths[dstIndex] = lengthAtLine;
            dstIndex++;
        }
        newLineCount = rangeIndex;
        return dstIndex;
    }

    public final void release()
    {
        // Drops the colours as well as the content; init copies them again.
        colors = null;
        reset();
    }

}
