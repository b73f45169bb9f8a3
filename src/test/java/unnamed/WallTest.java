package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.call;
import static unnamed.Emu.get;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The wall and tile bookkeeping of MahjongCanvas. First a real match against opponent 0, reached
// with keys: through the deal and the turns every one of the 136 tiles stays in the wall, a hand,
// the discards or the dora indicator, four of each kind. Then the wall methods on a fresh wall.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WallTest {

    static MahjongCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    // Called with the game held still: wall + hands (a kong is kept as three tiles) + discards +
    // the dora indicator.
    static void assertFourOfEach() throws Exception {
        int[] n = new int[35];
        short[] wall = (short[]) get("wallTiles");
        short[] discards = (short[]) get("discardedTiles");
        for (int i = 0; i < g.wallCount; i++) {
            n[wall[i]]++;
        }
        for (int i = 0; i < g.discardCount; i++) {
            n[discards[i]]++;
        }
        for (MahjongPlayer p : g.players) {
            for (int i = 0; i < 14; i++) {
                n[p.hand[i] > 0 ? p.hand[i] : 0]++;
            }
            for (int m = 0; m < p.meldCount; m++) {
                n[p.meldKinds[m] >= 3 ? p.meldValues[m] : 0]++;
            }
        }
        n[g.doraIndicator > 0 ? g.doraIndicator : 0]++;
        for (int t = 1; t <= 34; t++) {
            assertEquals("tile " + t + " (wall " + g.wallCount + ", discards " + g.discardCount + ")", 4, n[t]);
        }
    }

    @Test
    public void a_dealAndTurnsKeepFourOfEachTile() throws Exception {
        int fire = g.getKeyCode(Canvas.FIRE);
        Emu.newGameToMap(); // Start, new game, the prologue, the talk on arriving home
        Emu.key(g.getKeyCode(Canvas.UP));
        Emu.key(g.getKeyCode(Canvas.LEFT));
        assertEquals("spot of opponent 0", 1, g.mapSpot);
        Emu.key(fire); // challenge?
        Emu.key(fire); // fight
        for (int i = 0; i < 10 && g.state == 10; i++) {
            Emu.key(fire); // the opponent's intro
        }
        int checks = 0;
        for (int i = 0; i < 300 && checks < 10 && (g.state >= 10 && g.state <= 22 || g.state >= 31 && g.state <= 39); i++) {
            boolean waiting;
            synchronized (g) {
                waiting = g.state == 17 || g.barMode == 2;
                if (waiting) {
                    assertFourOfEach();
                    checks++;
                }
            }
            if (waiting || g.scriptActive || g.state == 21 || g.state == 22) {
                Emu.key(g.barMode == 1 ? -7 : fire); // close the bar, discard, claim, choose, read on
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue("the deal was seen", checks >= 1); // a quick win may end the hand early
    }

    @Test
    public void b_wallMethods() throws Exception {
        synchronized (g) {
            call("resetCounts");
            call("buildWall");
            short[] wall = (short[]) get("wallTiles");
            assertEquals(136, g.wallCount);
            for (int i = 0; i < 136; i++) {
                assertEquals("ascending, four of each", i / 4 + 1, wall[i]);
            }
            for (int k = 0; k < 4; k++) {
                assertEquals((short) 5, call("takeTileByValue", 5));
            }
            assertEquals("no fifth 5", (short) -1, call("takeTileByValue", 5));
            assertEquals(132, g.wallCount);
            assertEquals(4, wall[15]);
            assertEquals("the rest closes up", 6, wall[16]);
            assertEquals("freed slots are cleared", 0, wall[132]);

            assertEquals((short) 1, g.removeTile(0));
            assertEquals(1, wall[0]);
            assertEquals(131, g.wallCount);
            assertEquals("past the end", (short) -1, g.removeTile(131));
            assertEquals(131, g.wallCount);
            g.addTile((short) 5);
            assertEquals(5, wall[131]);
            for (int left = 132; left > 0; left--) {
                short r = g.removeTile(-1);
                assertTrue("random tile " + r, r >= 1 && r <= 34);
                assertEquals(left - 1, g.wallCount);
            }
            assertEquals("empty wall", (short) -1, g.removeTile(-1));
            assertEquals(0, g.wallCount);
        }
    }

    // A fixed plan of tiles 1..14 with no 6 left: the five tiles it took go back, and no more.
    @Test
    public void c_failedFixedPlanGivesBackOnlyWhatItTook() throws Exception {
        synchronized (g) {
            call("resetCounts");
            short[] counts = (short[]) get("cardCounts");
            counts[6] = 0;
            short[] before = counts.clone();
            MahjongPlayer p = g.players[0];
            for (int j = 0; j < 14; j++) {
                p.targetHand[j] = (short) (j + 1);
                p.drawnHand[j] = 20; // left from an earlier plan
            }
            Method m = MahjongPlayer.class.getDeclaredMethod("tryTargetTiles");
            m.setAccessible(true);
            assertFalse((Boolean) m.invoke(p));
            assertArrayEquals(before, counts);
        }
    }
}
