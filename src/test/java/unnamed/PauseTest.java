package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Job 13: the host pauses the MIDlet (pauseApp -> hideNotify): the music stops, the paused text
// is shown (field hidden) and the game stands still; after the host resumes it, only the right
// soft key resumes play and the music.
public class PauseTest {

    @Test(timeout = 60000)
    public void pauseShowsPausedTextRightSoftKeyResumes() throws Exception {
        MahjongCanvas g = Emu.title();
        while (!(g.menuOpen && g.music.isPlaying())) {
            Thread.sleep(50);
        }
        MIDletAccess host = MIDletBridge.getMIDletAccess(Emu.midlet);
        host.pauseApp();
        assertTrue("paused", g.hidden);
        // The paused text sits in a black box in the middle; the title there is blank.
        Image shot = Image.createImage(240, 320);
        synchronized (g) {
            g.paint(shot.getGraphics());
        }
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 120, (320 - MahjongCanvas.fontHeight) / 2 - 1, 1, 1);
        assertEquals("paused text box", 0, px[0] & 0xffffff);
        assertFalse("music stopped", g.music.isPlaying());
        host.startApp();
        // The title would restart its music within a second if the game ran on.
        Thread.sleep(1500);
        assertTrue(g.hidden);
        assertFalse("game stands still", g.music.isPlaying());
        Emu.key(g.getKeyCode(Canvas.FIRE));
        assertTrue("other keys do not resume", g.hidden);
        assertFalse("and do nothing", g.dialog != null && g.dialog.focused);

        Emu.key(-7);
        assertFalse("resumed", g.hidden);
        assertTrue("music resumed", g.music.isPlaying());
        Emu.key(g.getKeyCode(Canvas.FIRE));
        assertTrue("title menu takes keys again", g.dialog.focused);
    }
}
