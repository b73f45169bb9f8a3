package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emu.press;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 9: the options screen from the title menu; save keeps the edits in record store "option",
// cancel drops them; a new start reads them; auto-discard in riichi. Tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static MahjongCanvas g;

    // Title menu row 2: Options (Extra and Extra 2 are hidden on a first start).
    static void openOptions() throws InterruptedException {
        Emu.titleMenu();
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals("options screen", 2, g.state);
    }

    // The "option" record: unlocked modes, volume, flags.
    static String record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("option", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        return in.readShort() + " " + in.readShort() + " " + in.readShort();
    }

    @Test
    public void a_saveKeepsOptions() throws Exception {
        g = Emu.title();
        openOptions();
        assertEquals("default volume", 3, g.editVolume);
        assertEquals("default: music and effects", 6, g.editFlags);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("not applied before saving", 3, g.volume);
        press(-6);
        assertEquals("back to the title", 1, g.state);
        assertEquals(4, g.volume);
        assertEquals("auto-discard on, music and effects off", 1, g.optionFlags);
        assertEquals("1 4 1", record());
    }

    @Test
    public void b_cancelDropsEdits() throws Exception {
        openOptions();
        // The screen opens on the row last used, row 3 (sound effects).
        press(Canvas.FIRE);
        assertEquals("effects on", 5, g.editFlags);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.LEFT);
        assertEquals(3, g.editVolume);
        press(-7);
        assertEquals("back to the title", 1, g.state);
        assertEquals(4, g.volume);
        assertEquals(1, g.optionFlags);
        assertEquals("1 4 1", record());
    }

    @Test
    public void c_newStartReadsOptions() throws Exception {
        g = Emu.restart();
        assertEquals(4, g.volume);
        assertEquals(1, g.optionFlags);
    }

    @Test
    public void d_autoDiscardInRiichi() throws Exception {
        Emu.newGameToMap();
        Emu.challengeToTurn();
        // Riichi declared this turn (riichiTurn set): the cursor is locked and slot 13 goes by
        // itself.
        g.players[0].riichiTurn = 0;
        int cursor = g.scores[0];
        press(Canvas.LEFT);
        assertEquals("cursor locked", cursor, g.scores[0]);
        assertEquals("discarding", 14, Emu.waitState(14, 2000));
        assertEquals(13, g.players[0].discardSlot);
    }
}
