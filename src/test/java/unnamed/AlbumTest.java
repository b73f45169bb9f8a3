package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Job 11: the album, a 2x3 grid read from record store "album" (one byte per picture, 1 =
// unlocked). A locked picture gives a notice; an unlocked one is shown full screen.
public class AlbumTest {

    @Test(timeout = 60000)
    public void lockedGivesNoticeUnlockedIsShown() throws Exception {
        MahjongCanvas g = Emu.title();
        RecordStore rs = RecordStore.openRecordStore("album", true);
        rs.addRecord(new byte[] {0, 1, 0, 0, 0, 0}, 0, 6);
        rs.closeRecordStore();
        while (!g.menuOpen) {
            Thread.sleep(50);
        }
        int fire = g.getKeyCode(Canvas.FIRE);
        // Title menu rows: Start, Help, Options, Album, About, Exit.
        for (int i = 0; i < 3; i++) {
            Emu.key(g.getKeyCode(Canvas.RIGHT));
        }
        Emu.key(fire);
        assertEquals("album", 97, Emu.waitState(97, 5000));
        assertFalse("picture 1 locked", g.buttonFlags[0]);
        assertTrue("picture 2 unlocked", g.buttonFlags[1]);

        Emu.key(fire);
        assertTrue("notice for a locked picture", g.bubble.isActive);
        assertEquals("grid stays", 0, g.subState);
        while (g.bubble.isActive) {
            Thread.sleep(50);
        }

        Emu.key(g.getKeyCode(Canvas.RIGHT));
        Emu.key(fire);
        Thread.sleep(300);
        assertEquals("picture shown", 1, g.subState);
        assertNotNull("/g2 loaded", g.banner);
        Emu.key(fire);
        Thread.sleep(300);
        assertEquals("back to the grid", 0, g.subState);
        assertNull(g.banner);

        Emu.key(-7);
        assertEquals("right soft key leaves to the title", 1, Emu.waitState(1, 2000));
    }
}
