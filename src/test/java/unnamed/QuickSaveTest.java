/*
 * Covers the in-game Save and quit and a later Continue, with three tests sharing one game in name
 * order. Cancelling the question writes no quick save. Confirming it stores chosen points and the
 * bank, then the MIDlet exits. After a restart, Continue from Start restores those values and
 * removes the store. The third test replaces the static g with the restarted game's canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.press;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import mahjong.MyMIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Job 8: quick save and exit from the in-game menu, then Continue from title -> Start after the
// MIDlet is started again. Tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickSaveTest {

    static MahjongCanvas g;

    // In-game menu (left soft key in the player's turn), last row: Save & quit; then Yes (0) or
    // Cancel (1).
    static void saveAndQuit(int choice) throws InterruptedException {
        // With the menu open, one UP from the first row reaches the last row, Save and quit.
        press(-6);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertTrue("question", g.dialog.focused);
        if (choice > 0) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    @Test
    public void a_cancelWritesNothing() throws Exception {
        g = Emu.newGameToMap();
        Emu.challengeToTurn();
        saveAndQuit(1);
        assertEquals("still playing", 17, g.state);
        // Opening with create set to true makes a missing store count as zero records instead of
        // throwing.
        RecordStore rs = RecordStore.openRecordStore("quicksave", true);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void b_quickSaveAndExit() throws Exception {
        // Distinct values are set so the record offsets and the values restored later can both be
        // checked.
        g.players[0].points = 70;
        g.players[1].points = 45;
        g.baseValue = 230;
        MyMIDlet m = Emu.midlet;
        saveAndQuit(0);
        // Waits up to 40 × 50 ms = 2 s for the host to switch away from this MIDlet.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == m; i++) {
            Thread.sleep(50);
        }
        assertNotSame("MIDlet left", m, MIDletBridge.getCurrentMIDlet());
        RecordStore rs = RecordStore.openRecordStore("quicksave", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("mode", 0, in.readInt());
        assertEquals("header version", 256, in.readInt());
        // With n title characters, the bank sits at byte 40 + 2n, the opponent at 44 + 2n, the
        // player's points at 52 + 2n and the opponent's at 64 + 2n.
        in.skipBytes(in.readShort() * 2 + 30);
        assertEquals("unstaked bank", 230, in.readInt());
        assertEquals("opponent", 0, in.readInt());
        in.skipBytes(4);
        assertEquals("player's points", 70, in.readInt());
        in.skipBytes(8);
        assertEquals("opponent's points", 45, in.readInt());
    }

    @Test
    public void c_continueResumesOnce() throws Exception {
        g = Emu.restart();
        Emu.titleMenu();
        press(Canvas.FIRE);
        // With a quick save present, Start lists three rows; the first FIRE below takes Continue.
        assertEquals("Continue, New game, Load", 3, g.dialog.rangeCount);
        press(Canvas.FIRE);
        Emu.waitTurn();
        assertEquals(70, g.players[0].points);
        assertEquals(45, g.players[1].points);
        assertEquals(230, g.baseValue);
        // Continue removes the store after loading, so a save resumes only once.
        assertTrue("quick save deleted",
                !Arrays.asList(RecordStore.listRecordStores()).contains("quicksave"));
    }
}
