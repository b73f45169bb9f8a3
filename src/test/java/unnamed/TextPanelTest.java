/*
 * Checks how TextPanel splits text into lines and how TextBubble and drawFormattedText treat
 * escape codes, all on one game started once at the title screen. box() gives each test a fresh
 * panel with the same layout, and line() cuts one stored line back out of the panel's text. The
 * wrapping test measures each line with the game font against the panel's textWidth. The escape
 * tests check line counts, inserted strings, per-line colours and whether anything is drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// TextPanel wrapping in a dialog box laid out as the game lays out its dialogs (setupTextBox),
// owned by the started game, with the game's font; then the escapes of a notice and of the
// formatted text of the skill screen's footer.
public class TextPanelTest {

    static MahjongCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    static TextPanel box() {
        TextPanel p = new TextPanel();
        p.init(g, 6, 0, null, null, 30, 93, 180, 134, 4, 4, 4, 4);
        return p;
    }

    static String line(TextPanel p, int i) {
        // A line is kept as a start offset and a length into text, so an empty line has length 0
        // and yields "".
        return p.text.substring(p.lineStarts[i], p.lineStarts[i] + p.lineLengths[i]);
    }

    @Test
    public void longTextWrapsToTheWidth() {
        TextPanel p = box();
        String s = "The tiles are quiet tonight and the tea house is empty, tomorrow brings new games.";
        p.append(s);
        assertTrue("lines: " + p.lineCount, p.lineCount >= 3);
        String joined = "";
        for (int i = 0; i < p.lineCount; i++) {
            int w = MahjongCanvas.font.stringWidth(line(p, i));
            assertTrue("line " + i + " is " + w + " px", w < p.textWidth);
            if (i + 1 < p.lineCount) {
                // A line may break early only if the first character of the next line would push
                // it to textWidth or past it.
                int next = MahjongCanvas.font.charWidth(p.text.charAt(p.lineStarts[i + 1]));
                assertTrue("line " + i + " breaks only when full", w + next >= p.textWidth);
            }
            joined += line(p, i);
        }
        // Rejoining the lines must give back s exactly, spaces at the breaks included.
        assertEquals("no letter lost or repeated", s, joined);
    }

    @Test
    public void lineBreaksAndAppends() {
        TextPanel p = box();
        p.append("ab\n\ncd");
        // A second append starts its own line rather than continuing "cd".
        p.append("Hi %1%");
        assertEquals(4, p.lineCount);
        assertEquals("ab", line(p, 0));
        assertEquals("empty line", "", line(p, 1));
        assertEquals("cd", line(p, 2));
        assertEquals("second append, name inserted", "Hi " + g.lookupString(1), line(p, 3));
        p.append("100%");
        assertEquals("a bare % drops the text", 4, p.lineCount);
        p.append("a\\2b\nc");
        // The colour escape stays in the line's text; its colour only applies from the following
        // line.
        assertEquals("a\\2b", line(p, 4));
        assertEquals(0, p.lineColors[4]);
        assertEquals("colour from the next line on", 2, p.lineColors[5]);
    }

    @Test
    public void noticeBreaksALineRightAfterAColourCode() {
        TextBubble b = new TextBubble();
        b.init(g, "a\\1\nb", 120, 160, 3, 0);
        assertEquals(2, b.lineCount);
    }

    // Draws text on white with drawFormattedText; true when some pixel is no longer white.
    static boolean draws(String text) throws Exception {
        Image img = Image.createImage(120, 30);
        Emu.call("drawFormattedText", img.getGraphics(), MahjongCanvas.font, text, 0, 0, 1);
        int[] px = new int[120 * 30];
        img.getRGB(px, 0, 120, 0, 0, 120, 30);
        for (int p : px) {
            // Masking off alpha compares only the RGB value with white.
            if ((p & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void formattedTextDrawsItsLastPiece() throws Exception {
        assertTrue("text before a final \\%", draws("50\\%"));
        assertTrue("after a colour code past palette2", draws("\\5ab"));
    }
}
