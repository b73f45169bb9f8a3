package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.busy;
import static unnamed.Emu.track;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 14: beating opponent 6 in mode 0 runs the ending: the credit scenes (state 28, music 2),
// the epilogue (40), saving into "extra" (29 -> 7), and unlocks mode 1 in record store "option".
// Only after a streak of 8 wins does the streak reward (30) save into "extra2" and unlock mode 2.
// The title menu then lists the unlocked modes. Name order matters: the first test expects mode 2
// still locked.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    static MahjongCanvas g;

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] r = rs.getNumRecords() > 0 ? rs.getRecord(1) : new byte[0];
        rs.closeRecordStore();
        return r;
    }

    // New game from the title, then the state just after the last hand won against opponent 6
    // with the given streak; FIRE runs the ending back to the title menu. Returns the states seen.
    static String ending(int streak) throws Exception {
        g = Emu.title();
        int fire = g.getKeyCode(Canvas.FIRE);
        while (!g.menuOpen) {
            Thread.sleep(50);
        }
        Emu.key(fire);
        Emu.key(fire);
        while (g.state != 6 || busy()) {
            Emu.key(fire);
        }
        assertEquals("mode 0", 0, g.gameMode);
        synchronized (g) {
            g.chosenIndex = 5;
            g.roundCount = g.bestStreak = (short) streak;
            g.state = 26;
            g.subState = 0;
        }
        String seen = "";
        boolean creditMusic = false;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int s = g.state;
            if (!seen.endsWith(" " + s)) {
                seen += " " + s;
            }
            if (s == 1 && g.menuOpen) {
                break;
            }
            creditMusic |= s == 28 && track() == 2;
            // FIRE closes scripts, leaves the picture (26), speeds the epilogue (40) and picks
            // the first save slot (7).
            if (busy() || s == 26 || s == 40 || s == 7) {
                Emu.key(fire);
            } else {
                Thread.sleep(20);
            }
        }
        assertTrue("credit music /2.mid", creditMusic);
        assertEquals("picture 6 unlocked", 1, record("album")[5]);
        return seen;
    }

    @Test(timeout = 120000)
    public void a_endingUnlocksModeOne() throws Exception {
        assertEquals(" 26 28 40 29 7 29 1", ending(0));
        assertTrue("saved into extra", record("extra").length > 0);
        assertEquals("mode 1 unlocked, not mode 2", 2, record("option")[1] & 6);
        assertEquals("title menu lists mode 1", 7, g.menuRowCount);
    }

    @Test(timeout = 120000)
    public void b_endingAfterStreakOfEightUnlocksModeTwo() throws Exception {
        assertEquals(" 26 28 40 29 7 29 30 7 30 1", ending(8));
        assertTrue("saved into extra2", record("extra2").length > 0);
        assertEquals("modes 1 and 2 unlocked", 6, record("option")[1] & 6);
        assertEquals("title menu lists both modes", 8, g.menuRowCount);
    }
}
