package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.press;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 7: save to a slot from the map menu, load it from title -> Start -> Load. Tests run in name
// order on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    static MahjongCanvas g;

    // Waits until no notice is shown (a notice takes the next key).
    static void quiet() throws InterruptedException {
        for (int i = 0; i < 100 && g.bubble != null && g.bubble.isActive; i++) {
            Thread.sleep(50);
        }
    }

    // Opens the map menu and picks row n (0 Status, 1 Save, 2 Help, 3 Options, 4 Quit).
    static void mapMenu(int n) throws InterruptedException {
        quiet();
        press(-6);
        for (int i = 0; i < n; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    // Waits for the slot list of the save (7) or load (5) screen, then slides to slot n.
    static void slot(int state, int n) throws InterruptedException {
        assertEquals(state, Emu.waitState(state, 2000));
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        while (g.currentIndex != n) {
            press(Canvas.RIGHT);
            for (int i = 0; i < 40 && g.slidePhase != 0; i++) {
                Thread.sleep(50);
            }
        }
    }

    // Record n of a store, read as a header: version, title, date, then bank and rank.
    static DataInputStream header(String store, int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(n)));
        rs.closeRecordStore();
        assertEquals("header version", 256, in.readInt());
        in.skipBytes(in.readShort() * 2 + 7);
        return in;
    }

    // From the map, quits to the title menu (map menu Quit, "Back to title").
    static void toTitle() throws InterruptedException {
        mapMenu(4);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("title", 1, g.state);
        Emu.titleMenu();
    }

    // Title menu Start, then Load (below New game; there is no quick save).
    static void load() throws InterruptedException {
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    @Test
    public void a_savedSlotLoadsBack() throws Exception {
        g = Emu.newGameToMap();
        press(Canvas.UP);
        g.baseScore = 1234;
        g.playerRank = 3;
        g.flagBytes[2] = 5;
        g.visitedSpots = 9;
        g.bestStreak = 4;
        mapMenu(1);
        slot(7, 1);
        press(Canvas.FIRE);
        assertEquals("saved, back on the map", 6, Emu.waitState(6, 3000));
        RecordStore rs = RecordStore.openRecordStore("save", false);
        assertEquals("record 1 added empty before slot 2's", 0, rs.getRecordSize(1));
        rs.closeRecordStore();
        assertEquals("bank in record 2", 1234, header("save", 2).readInt());

        toTitle();
        load();
        slot(5, 1);
        assertEquals("slot 2 lists its title", g.lookupString(1), g.names[1]);
        assertEquals("new game's bank before loading", g.readNumber(33), g.baseScore);
        press(Canvas.FIRE);
        assertEquals("loaded onto the map", 6, Emu.waitState(6, 3000));
        assertEquals(1234, g.baseScore);
        assertEquals(3, g.playerRank);
        assertEquals(5, g.flagBytes[2]);
        assertEquals(9, g.visitedSpots);
        assertEquals(4, g.bestStreak);
        assertEquals("map spot", 3, g.mapSpot);
        assertEquals("rank title", g.lookupString(36 + 3), g.lookupString(2));
    }

    @Test
    public void b_overwriteAsksFirst() throws Exception {
        g.baseScore = 777;
        mapMenu(1);
        slot(7, 1);
        press(Canvas.FIRE);
        assertTrue("overwrite question", g.dialog.focused);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals("No keeps the save screen", 7, g.state);
        assertEquals(1234, header("save", 2).readInt());
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(6, Emu.waitState(6, 3000));
        assertEquals("Yes overwrites", 777, header("save", 2).readInt());
    }

    @Test
    public void c_loadRefusesEmptyOrBrokenSlot() throws Exception {
        // Slot 3 holds a header cut short after its title.
        RecordStore rs = RecordStore.openRecordStore("save", false);
        rs.addRecord(new byte[] {0, 0, 1, 0, 0, 1, 65, 0}, 0, 8);
        rs.closeRecordStore();
        toTitle();
        load();
        slot(5, 0);
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals("empty slot: still choosing", 1, g.subState);
        slot(5, 2);
        assertEquals("A", g.names[2]);
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals("broken slot: still choosing", 1, g.subState);
        assertEquals(5, g.state);
        assertTrue("load failed notice", g.bubble.isActive);
        quiet();
        press(-7);
        assertEquals("back to the title", 1, g.state);
    }

    @Test
    public void d_extraModeHasItsOwnStore() throws Exception {
        // The ending puts the game in mode 1 and unlocks the title's Extra entry (bit 2).
        Emu.titleMenu();
        load();
        slot(5, 1);
        press(Canvas.FIRE);
        assertEquals(6, Emu.waitState(6, 3000));
        g.gameMode = 1;
        g.unlockedModes |= 2;
        g.baseScore = 555;
        mapMenu(1);
        slot(7, 0);
        press(Canvas.FIRE);
        assertEquals(6, Emu.waitState(6, 3000));
        assertEquals("mode 1 saves into \"extra\"", 555, header("extra", 1).readInt());
        RecordStore rs = RecordStore.openRecordStore("save", false);
        assertEquals("\"save\" slot 1 still empty", 0, rs.getRecordSize(1));
        rs.closeRecordStore();
        toTitle();
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        slot(5, 0);
        assertEquals("Extra lists mode 1's slots", 1, g.gameMode);
        assertEquals(g.lookupString(1), g.names[0]);
        press(Canvas.FIRE);
        assertEquals(6, Emu.waitState(6, 3000));
        assertEquals(555, g.baseScore);
    }
}
