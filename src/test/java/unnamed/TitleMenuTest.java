package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.press;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 2: the title menu (Start with New game / Load, Help, Options, Album, About, Exit, and the
// extra modes once unlocked). The tests share one started game and run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    static MahjongCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    static void waitMenu() throws Exception {
        for (int i = 0; i < 100 && !(g.state == 1 && g.menuOpen); i++) {
            Thread.sleep(50);
        }
    }

    // Waits until the title menu is open, then moves right to the row showing item and picks it.
    static void pick(int item) throws Exception {
        waitMenu();
        for (int i = 0; i < 8 && g.menuRowItems[g.menuCursor] != item; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(item, g.menuRowItems[g.menuCursor]);
        press(Canvas.FIRE);
    }

    static byte[] rows() {
        byte[] r = new byte[g.menuRowCount];
        System.arraycopy(g.menuRowItems, 0, r, 0, r.length);
        return r;
    }

    @Test
    public void a_entriesOpenTheirScreens() throws Exception {
        pick(0);
        // Locked modes are left out; the cursor wraps both ways.
        assertArrayEquals(new byte[] {0, 3, 4, 5, 6, 7}, rows());
        assertEquals("Start opens its dialog", 1, g.dialog.type);
        // No quick save yet, so no Continue entry.
        assertEquals(2, g.dialog.rangeCount);
        assertEquals(g.lookupString(91), g.dialog.labels[0]);
        assertEquals(g.lookupString(71), g.dialog.labels[1]);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("Load", 5, Emu.waitState(5, 2000));
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        Emu.key(-7);
        assertEquals("back from Load", 1, Emu.waitState(1, 2000));

        pick(3);
        assertTrue("Help", g.halted);
        Emu.key(-7);
        assertFalse(g.halted);

        pick(4);
        assertEquals("Options", 2, g.state);
        Emu.key(-7);
        assertEquals(1, g.state);

        pick(5);
        assertEquals("Album", 97, Emu.waitState(97, 2000));
        Emu.key(-7);
        assertEquals(1, Emu.waitState(1, 2000));

        pick(6);
        assertTrue("About", g.halted);
        Emu.key(-7);
        assertFalse(g.halted);
    }

    @Test
    public void b_extraModesOnceUnlocked() throws Exception {
        // The ending sets these bits (state 28 and 30); set them here to skip the whole game.
        g.unlockedModes |= 6;
        waitMenu();
        Emu.key(-7);
        pick(1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, rows());
        assertEquals("Extra opens Load in mode 1", 5, Emu.waitState(5, 2000));
        assertEquals(1, g.gameMode);
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        Emu.key(-7);
        pick(2);
        assertEquals("Extra 2 opens Load in mode 2", 5, Emu.waitState(5, 2000));
        assertEquals(2, g.gameMode);
    }

    @Test
    public void c_exitEndsTheGame() throws Exception {
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        Emu.key(-7);
        pick(7);
        for (int i = 0; i < 40 && g.gameThread != null; i++) {
            Thread.sleep(50);
        }
        assertNull("game loop ended", g.gameThread);
    }
}
