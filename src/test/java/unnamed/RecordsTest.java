/*
 * Calls the canvas's own save and load methods through Emu.call on a game started at the title,
 * then checks that the fields round trip through its record stores. Each test sets fields, saves,
 * clears or changes them, loads, and compares the result with the values it set. Options, album
 * flags, slot progress and the quick save are covered, and the progress helpers build strings so a
 * single assertion compares many fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emu.call;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

// The record stores round trip through the canvas's own save and load methods (in-memory RMS of
// the started game): "option", "album", the slot stores and "quicksave".
public class RecordsTest {

    static MahjongCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    @Test
    public void options() throws Exception {
        // With no record, loadOptions falls back to 1, 3 and 6, the same defaults OptionsTest sees
        // on its screen.
        call("loadOptions");
        assertEquals("no record: defaults", "1 3 6", g.unlockedModes + " " + g.volume + " " + g.optionFlags);
        g.unlockedModes = 7;
        g.volume = 5;
        g.optionFlags = 1;
        assertEquals(true, call("saveOptions"));
        // Zeroing the fields first makes sure every value compared afterwards came from the load.
        g.unlockedModes = g.volume = g.optionFlags = 0;
        call("loadOptions");
        assertEquals("7 5 1", g.unlockedModes + " " + g.volume + " " + g.optionFlags);
    }

    @Test
    public void album() throws Exception {
        boolean[] a = new boolean[6];
        // loadAlbum fills the array it is given; with no record all six entries stay false.
        call("loadAlbum", a);
        assertArrayEquals("no record: all locked", new boolean[6], a);
        call("saveAlbumFlag", 2, true); // adds the record
        call("saveAlbumFlag", 4, true); // sets it
        call("loadAlbum", a);
        assertArrayEquals(new boolean[] {false, false, true, false, true, false}, a);
        // Clearing flag 2 leaves flag 4 set, so one change doesn't touch the others.
        call("saveAlbumFlag", 2, false);
        call("loadAlbum", a);
        assertArrayEquals(new boolean[] {false, false, false, false, true, false}, a);
    }

    /**
     * Writes the title into itemNames[1] and copies the first six bytes of uses into flagBytes.
     */
    static void setProgress(String title, int bank, int rank, byte[] uses, int met, int spot, int streak) {
        g.itemNames[1] = title;
        g.baseScore = bank;
        g.playerRank = (byte) rank;
        System.arraycopy(uses, 0, g.flagBytes, 0, 6);
        g.visitedSpots = (short) met;
        g.mapSpot = (short) spot;
        g.bestStreak = (short) streak;
    }

    /**
     * Reads the title back from statusText, not itemNames[1], since the loads write it there; the
     * expected strings carry six flag bytes.
     */
    static String progress() {
        String s = g.statusText + " " + g.baseScore + " " + g.playerRank + " " + g.visitedSpots + " "
                + g.mapSpot + " " + g.bestStreak;
        for (byte b : g.flagBytes) {
            s += " " + b;
        }
        return s;
    }

    // The third slot of "extra": records 1 and 2 are added empty first and read as empty slots.
    @Test
    public void slots() throws Exception {
        // 127, the largest byte value, is included to check that it survives the round trip.
        byte[] uses = {1, 2, 3, 4, 5, 127};
        setProgress("Mei", 1234, 3, uses, 0x15, 4, 7);
        assertEquals(true, call("saveSlot", 1, 2));
        setProgress("", 0, 0, new byte[6], 0, 0, 0);
        // statusText is cleared so the title compared below has to come from the load.
        g.statusText = "";
        assertEquals(true, call("loadSlot", 1, 2, true));
        // The 0x15 passed in as met reads back as 21.
        assertEquals("Mei 1234 3 21 4 7 1 2 3 4 5 127", progress());
        assertEquals(true, call("loadSlot", 1, 2, false));
        // A load with false fills only the listing arrays: the name, bank and rank at index 2, and
        // the year in slotDates[12].
        assertEquals("listing", "Mei 1234 3", g.names[2] + " " + g.counters[2] + " " + g.hanValues[2]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), g.slotDates[12]);
        // Slot 0, added empty before slot 2, loads as false, and so does a slot in store 2, which
        // holds no records.
        assertEquals("empty slot", false, call("loadSlot", 1, 0, false));
        assertEquals("empty store", false, call("loadSlot", 2, 0, false));
    }

    @Test
    public void quickSave() throws Exception {
        setProgress("Mei", 900, 2, new byte[] {0, 1, 0, 0, 0, 0}, 1, 1, 0);
        g.gameMode = 1;
        g.roundCount = 3;
        g.dealer = 1;
        g.baseValue = 250;
        g.chosenIndex = 2;
        for (int i = 0; i < 2; i++) {
            g.players[i].portraitRow = 1 + i;
            g.players[i].points = 80 + i;
            g.players[i].startPoints = 100 + i;
        }
        assertEquals(true, call("saveQuickSave"));
        // readQuickSaveMode returns the mode stored at the front of the record without a full
        // load.
        assertEquals("mode first", 1, call("readQuickSaveMode"));
        setProgress("", 0, 0, new byte[6], 0, 0, 0);
        g.gameMode = g.dealer = g.baseValue = g.chosenIndex = 0;
        g.roundCount = 0;
        for (MahjongPlayer p : g.players) {
            p.portraitRow = p.points = p.startPoints = 0;
        }
        assertEquals(true, call("loadQuickSave"));
        // Traced: statusText Mei, bank 900, rank 2, visited 1, spot 1, streak 0, then the flag
        // bytes 0 1 0 0 0 0.
        assertEquals("Mei 900 2 1 1 0 0 1 0 0 0 0", progress());
        assertEquals("1 3 1 250 2", g.gameMode + " " + g.roundCount + " " + g.dealer + " " + g.baseValue + " " + g.chosenIndex);
        for (int i = 0; i < 2; i++) {
            MahjongPlayer p = g.players[i];
            assertEquals((1 + i) + " " + (80 + i) + " " + (100 + i), p.portraitRow + " " + p.points + " " + p.startPoints);
        }
        call("deleteQuickSave");
        // After deleteQuickSave, loadQuickSave returns false and readQuickSaveMode returns -1.
        assertEquals("deleted", false, call("loadQuickSave"));
        assertEquals(-1, call("readQuickSaveMode"));
    }
}
