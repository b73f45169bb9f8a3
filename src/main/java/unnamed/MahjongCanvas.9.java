package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas; the part here wraps a string into a box and draws it with an optional
 * scrollbar.
 */
public final class MahjongCanvas extends FullCanvas implements Runnable, LayoutTables {

    public static final int[] palette2 = {
        0x637921, 0xF0E020, 0xF00000, 0xFFFFFF
    };
    public static Font font = Font.getFont(0, 0, 16);
    public static int fontHeight = MahjongCanvas.font.getHeight();
    public int barIndex = 0;
    public int screenWidth;
    public int cellSize = 8;
    private int fieldWidth;
    public int buttonHeight = 7;
    /**
     * Both arrow limits are taken from the initial cellSize and buttonHeight, so later changes to
     * those two fields do not resize the arrows.
     */
    private int gridLastCol = cellSize - 2;
    private int gridLastRow = buttonHeight - 2;
    private String errorText = null;
    private int cursorCol;
    private int cursorRow;
    public int frameIndex;
    private int scrollOffset;
    private int maxLineWidth;
    public int height;
    private boolean hasScrollbar = false;
    private int dragStartX = 0;
    private int alignFlags = 0;
    private int dragOffsetX;
    private int dragOffsetY;
    private int dragMax;
    public int clickCount = 0;
    private int lineBounds[] = null;

    private void drawText(Graphics g) {
        g.setClip(cursorRow, frameIndex, scrollOffset, height);
        g.setFont(font);
        g.setColor(cursorCol);
        int j = frameIndex + dragStartX;
        int x = cursorRow;
        for (int k = dragOffsetY; k < dragOffsetY + clickCount && k < dragMax; k++) {
            String s = errorText.substring(lineBounds[k * 2], lineBounds[k * 2 + 1]);
            int l = font.stringWidth(s);
            int i1 = (alignFlags & 1) != 0 ? (maxLineWidth - l) / 2 : 2;
            // Anchor 20 is TOP|LEFT.
            g.drawString(s, x + i1, j, 20);
            j += fontHeight + dragOffsetX;
        }

        if (hasScrollbar && dragMax > 0) {
            // Percentages for thumb position and size, e.g. 20 lines, offset 5 and 4 rows give 26
            // and 20.
            drawScrollbar(g, cursorRow + scrollOffset + 4 + cellSize - 1, frameIndex, height, (dragOffsetY * 100) / dragMax + 1, (clickCount * 100) / dragMax);
        }
    }


    /**
     * Draws a triangle from lines two pixels longer each step, shifted one pixel left each time to
     * stay centred. Directions 0 and 1 are horizontal lines growing down or up. The steps stop at
     * length l1 or after i2+1 lines.
     */
    private static void drawArrow(Graphics g, int x, int y, int l1, int i2, int dir) {
        int dl = 1;
        int ll = 0;
        int cnt = 0;
        boolean ishor = false;
        if (dir == 1 || dir == 3) {
            dl = -dl;
        }
        if (dir == 0 || dir == 1) {
            ishor = true;
        }
        for (; ll <= l1 && cnt <= i2; ll += 2) {
            if (ishor) {
                g.drawLine(x, y, x + ll, y);
            } else {
                g.drawLine(x, y, x, y + ll);
            }
            cnt++;
            if (ishor) {
                x--;
                y += dl;               
                
            } else {
                y--;
                x += dl;
                
            }
        }
    }

    private void drawScrollbar(Graphics g,  int x, int y, int sbheight, int titleLoc, int titleSize) {
        // The caller passes the right edge, so the bar is drawn one cellSize to the left of it.
        x -= cellSize;
        fieldWidth = sbheight;
        // drawText clipped to the text box, so the clip is widened again to reach the bar.
        g.setClip(0, 0, 240, 320);
        int B = g.getColor();
        int x2 = x, y2 = y;
        g.setColor(0xFFF3DB);
        g.fillRect(x, y, cellSize, sbheight);
        g.setColor(0x524F49);
        int arX = (x + cellSize / 2);
        drawArrow(g, arX, y + 2, gridLastCol, gridLastRow, 0);
        drawArrow(g, arX, y + sbheight - 2, gridLastCol, gridLastRow, 1);
        drawThumb(g,  x2, y2, titleLoc, titleSize);
        g.setColor(0x524F49);
        int iend = x;
        g.drawRect(iend, y, cellSize, sbheight);
        int sp = y2+buttonHeight+1;
        g.drawLine(iend, sp, iend + cellSize, sp);
        sp = y + fieldWidth - buttonHeight - 1;
        g.drawLine(iend, sp, iend + cellSize, sp);

        g.setColor(B);
    }

    private void drawThumb(Graphics g, int x, int y, int titleLoc, int titleSize) {
        int color = g.getColor();
        // The track is the bar length minus both buttons, e.g. 60 - 2*7 = 46.
        int l2 = fieldWidth - buttonHeight * 2;
        int k2 = y + buttonHeight + Math.max(1, (titleLoc * l2) / 100);
        int j2 = (titleSize * l2) / 100;
        // The thumb stays visible and within the track.
        if (j2 == 0) {
            j2 = 2;
        } else if (j2 > l2) {
            j2 = l2;
        }
        g.setColor(0xFFCC94);
        g.fillRect(x + 1, k2, cellSize - 1, j2);
        g.setColor(0xAD8449);
        g.drawLine(x + 1, k2, x + 1 + (cellSize - 1), k2);
        g.drawLine(x + 1, k2 + j2, x + 1 + (cellSize - 1), k2 + j2);
        g.setColor(color);
    }

    private void setText(String s, int x, int y, int w, int h,
            int skipLines, int color, int align, boolean canScroll) {
        hasScrollbar = false;
        layoutText(s, x, y, w, h, skipLines, color, align);
        if (canScroll && clickCount < dragMax) {
            hasScrollbar = true;
            // Text overflows the box, so it is wrapped again with cellSize + 4 pixels kept free on
            // the right for the scrollbar.
            layoutText(s, x, y, w - cellSize - 4, h, skipLines, color, align);
        }

    }

    private void layoutText(String text, int x, int y, int maxWidth, int h,
            int skipLines, int color, int lineCorrection) {
        errorText = text;
        cursorCol = color;
        cursorRow = x;
        frameIndex = y;
        scrollOffset = maxWidth;
        maxLineWidth = 0;
        dragOffsetY = 0;
        height = h;
        alignFlags = lineCorrection;
        dragMax = 0;
        dragOffsetY = 0;
        dragOffsetX = skipLines;
        // Number of visible rows, e.g. h=60, fontHeight 14, gap 1 gives 4.
        clickCount = h / (fontHeight + skipLines);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(b);
        int currLineWidth = 0;
        int start = 0;
        int i = 0;
        try {
            while (i < text.length()) {
                int cw = font.charWidth(text.charAt(i));
                char c = text.charAt(i);
                // A "\r\n" or "\n\r" pair counts as one break, but "\n\n" gives an empty line.
                boolean flushLine = c == '\n' || c == '\r';
                currLineWidth += cw;
                if (currLineWidth > scrollOffset || flushLine) {
                    s.writeInt(start);
                    if (flushLine) { // find line boundaries
                        s.writeInt(i);
                        i++;
                        if (i < text.length()) {
                            char nextC = text.charAt(i);
                            if (c != nextC && (nextC == '\r' || nextC == '\n')) {
                                i++;
                            }
                        }
                    } else {
                        // On overflow the character's width is taken back and the next line starts
                        // at the stepped-back index.
                        currLineWidth -= cw;
                        i--;
                        s.writeInt(i);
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
                s.writeInt(start);
                s.writeInt(text.length());
            }
        } catch (Exception _ex) {
        }
        // The stream holds start/end pairs, start inclusive and end exclusive, so dragMax is half
        // the int count.
        byte data[] = b.toByteArray();
        lineBounds = new int[data.length / 4];
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (i = 0; i < data.length / 4; i++) {
                lineBounds[i] = d.readInt();
            }
            dragMax = lineBounds.length / 2;
        } catch (Exception _ex) {
            lineBounds = null;
        }
        int maxLines = clickCount;
        // Align bit 2 centres only the lines that exist, not the full box.
        if ((lineCorrection & 2) != 0 && maxLines > dragMax) {
            maxLines = dragMax;
        }
        // Vertical centring, e.g. h=60, 2 lines of 15 and a gap of 1 give (60-30+1)/2 = 15.
        dragStartX = (h - maxLines * (fontHeight + skipLines) + skipLines) / 2;
        // Centring uses the widest line, and falls back to the box width if nothing was measured.
        if (maxLineWidth == 0 || maxLineWidth > scrollOffset) {
            maxLineWidth = scrollOffset;
        }
    }

    public static void refresh(MahjongCanvas m) {
        m.loadResources();
    }
}
