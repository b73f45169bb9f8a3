package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.call;
import static unnamed.Emu.get;
import static unnamed.Emu.press;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 10: Help and About from the title menu show the two texts of /help.bin; UP/DOWN scroll, the
// right soft key goes back. Tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAboutTest {

    static MahjongCanvas g;

    // Picks title menu row n and waits until its text is laid out; returns the text shown.
    static String open(int n) throws Exception {
        Emu.titleMenu();
        for (int i = 0; i < n; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        for (int i = 0; i < 40 && !g.finished; i++) {
            Thread.sleep(50);
        }
        assertTrue("text box shown", g.halted && g.finished);
        return (String) get("textBoxText");
    }

    // Text n (0 Help, 1 About) of /help.bin.
    static String text(int n) throws Exception {
        DataInputStream in = new DataInputStream(HelpAboutTest.class.getResourceAsStream("/help.bin"));
        String help = in.readUTF();
        String about = in.readUTF();
        in.close();
        return n == 0 ? help : about;
    }

    static int offset() throws Exception {
        return ((Integer) get("firstVisibleLine")).intValue();
    }

    @Test
    public void a_helpScrollsAndGoesBack() throws Exception {
        g = Emu.title();
        assertEquals(text(0), open(1));
        int lines = ((Integer) get("wrappedLineCount")).intValue();
        assertTrue("longer than the box", lines > g.visibleLineCount);
        press(Canvas.UP);
        assertEquals("top stays", 0, offset());
        press(Canvas.DOWN);
        assertEquals(1, offset());
        for (int i = 0; i < lines; i++) {
            press(Canvas.DOWN);
        }
        assertEquals("stops at the last page", lines - g.visibleLineCount, offset());
        press(-7);
        assertFalse("help closed", g.halted);
        assertEquals(1, g.state);
    }

    @Test
    public void b_aboutShowsSecondText() throws Exception {
        assertEquals(text(1), open(4));
        press(-7);
        assertFalse("about closed", g.halted);
        Emu.titleMenu();
    }

    // A box as wide as one "i": the wider "W" gets a line of its own, and each "i" fills a line.
    @Test(timeout = 30000)
    public void c_narrowBoxBreaksAfterTheLastLetterThatFits() throws Exception {
        int w = MahjongCanvas.font.charWidth('i');
        assertTrue(MahjongCanvas.font.charWidth('W') > w);
        call("layoutText", "Wii", 0, 0, w, 100, 1, 0, 0);
        assertArrayEquals(new int[] {0, 1, 1, 2, 2, 3}, (int[]) get("lineBounds"));
    }
}
