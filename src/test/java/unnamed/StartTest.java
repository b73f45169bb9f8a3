package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import mahjong.MyMIDlet;

import org.junit.Test;

// Job 1: the host starts the MIDlet; logos and loading lead to the title screen (state 1).
public class StartTest {

    @Test
    public void reachesTitleScreen() throws Exception {
        MyMIDlet m = Emu.start();
        assertNotNull("MIDlet started", m);
        assertEquals("title screen", 1, Emu.waitState(1, 30000));
        assertSame(m.game, Display.getDisplay(m).getCurrent());
        assertNotNull("/1.pkg loaded", m.game.data);
    }
}
