package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static unnamed.Emu.busy;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 12: give up a match from the in-game menu (back to the map), quit to the title from the map
// menu, and Exit from the title menu, which ends the game loop and destroys the MIDlet.
public class LeaveExitTest {

    static MahjongCanvas g;

    // Presses FIRE while the prologue, a script, menu or dialog waits for it (on the map it
    // challenges the opponent at the spot), until state s is reached with nothing open.
    static void fireUntil(int s) throws InterruptedException {
        for (int i = 0; i < 300 && !(g.state == s && !busy()); i++) {
            if (busy() || g.state == 4 || g.state == 6) {
                Emu.key(g.getKeyCode(Canvas.FIRE));
            } else {
                Thread.sleep(100);
            }
        }
    }

    @Test(timeout = 120000)
    public void leaveMatchQuitToTitleAndExit() throws Exception {
        g = Emu.title();
        while (!g.menuOpen) {
            Thread.sleep(50);
        }
        // Start, New game, prologue and the map's first script.
        Emu.key(g.getKeyCode(Canvas.FIRE));
        Emu.key(g.getKeyCode(Canvas.FIRE));
        fireUntil(6);
        // Spot 0 -> 6 -> 1, then challenge opponent 1 and play until the player's turn.
        Emu.key(g.getKeyCode(Canvas.LEFT));
        Emu.key(g.getKeyCode(Canvas.UP));
        fireUntil(17);
        assertEquals("player's turn", 17, g.state);

        // In-game menu row 0 (give up), then Yes.
        Emu.key(-6);
        Emu.key(g.getKeyCode(Canvas.FIRE));
        Emu.key(g.getKeyCode(Canvas.FIRE));
        assertEquals("left the match for the map", 6, Emu.waitState(6, 3000));
        while (busy()) {
            Emu.key(g.getKeyCode(Canvas.FIRE));
        }

        // Map menu: UP wraps to the last row (quit); the dialog's second choice quits unsaved.
        Emu.key(-6);
        Emu.key(g.getKeyCode(Canvas.UP));
        Emu.key(g.getKeyCode(Canvas.FIRE));
        Emu.key(g.getKeyCode(Canvas.DOWN));
        Emu.key(g.getKeyCode(Canvas.FIRE));
        assertEquals("quit to the title", 1, Emu.waitState(1, 3000));

        // Title menu: LEFT wraps to Exit.
        while (!g.menuOpen) {
            Thread.sleep(50);
        }
        Emu.key(g.getKeyCode(Canvas.LEFT));
        Emu.key(g.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 50 && g.gameThread != null; i++) {
            Thread.sleep(100);
        }
        assertNull("game loop ended", g.gameThread);
        assertNotSame("MIDlet destroyed", Emu.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
