package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.finishScript;
import static unnamed.Emu.press;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 5: a match against opponent 1, reached by keys from the title: the deal, the player's
// discard, the computer's turns, claims through the action bar, a won hand with its fan list and
// payment, then the next hand.
public class MatchTest {

    static MahjongCanvas g;

    // Waits up to 20 s until the state is one of states.
    static int waitFor(int... states) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (int s : states) {
                if (g.state == s) {
                    return s;
                }
            }
            Thread.sleep(50);
        }
        return g.state;
    }

    static int count(short[] hand, int n, int tile) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            c += hand[i] == tile ? 1 : 0;
        }
        return c;
    }

    // The clip of every tile a seat's hand paints (drawCardBack clips to the tile, then draws).
    static List<int[]> tileClips(MahjongPlayer p) {
        final List<int[]> clips = new ArrayList<int[]>();
        final int[] clip = new int[4];
        p.paintHand(new Graphics() {
            public void setClip(int x, int y, int w, int h) {
                clip[0] = x;
                clip[1] = y;
                clip[2] = w;
                clip[3] = h;
            }

            public void drawImage(Image img, int x, int y, int anchor) {
                clips.add(clip.clone());
            }
        });
        return clips;
    }

    @Test
    public void matchPlaysHandsThroughToPayment() throws Exception {
        g = Emu.title();
        for (int i = 0; i < 100 && !g.menuOpen; i++) {
            Thread.sleep(50);
        }
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        Emu.waitState(4, 2000);
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        press(Canvas.FIRE);
        assertEquals(6, Emu.waitState(6, 20000));
        finishScript();
        // With this seed the first hand has a claim passed and one taken and ends drawn; the
        // second is won. About a minute of play.
        g.random = new Random(2);
        press(Canvas.UP);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        finishScript();
        assertEquals("first turn: the player deals", 17, Emu.waitState(17, 20000));
        MahjongPlayer me = g.players[0];
        MahjongPlayer cpu = g.players[1];
        assertEquals(14, me.handSize);
        assertEquals(13, cpu.handSize);

        // Issue 5: both hands lie on the 240x320 screen.
        for (int s = 0; s < 2; s++) {
            List<int[]> clips = tileClips(g.players[s]);
            assertEquals(14 - s, clips.size());
            for (int[] c : clips) {
                assertTrue("seat " + s + " tile at " + c[0] + "," + c[1],
                        c[0] >= 0 && c[0] + c[2] <= 240 && c[1] >= 0 && c[1] + c[3] <= 320);
            }
        }
        // Issue 5: the kong choice (paint sets eventCount 4) raises the four tiles in scores.
        synchronized (g) {
            int[] kept = g.scores.clone();
            g.meldCount = 0;
            g.eventCount = 4;
            g.scores = new int[] {2, 5, 6, 9};
            List<int[]> clips = tileClips(me);
            g.scores = kept;
            String raised = "";
            for (int i = 0; i < 14; i++) {
                raised += clips.get(i)[1] < clips.get(13)[1] ? i + " " : "";
            }
            assertEquals("2 5 6 9 ", raised);
        }

        // The cursor starts on the drawn tile (13) and wraps over the loose tiles.
        assertEquals(13, g.scores[0]);
        press(Canvas.RIGHT);
        assertEquals(0, g.scores[0]);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(12, g.scores[0]);
        short tile = me.hand[12];
        int had = count(me.hand, 14, tile);
        press(Canvas.FIRE);
        for (int i = 0; i < 100 && me.hand[13] != -1; i++) {
            Thread.sleep(20);
        }
        assertEquals(13, me.handSize);
        assertEquals("discard logged", 1, g.discardCount);
        assertEquals("the tile under the cursor went", had - 1, count(me.hand, 13, tile));

        // The computer draws and discards in its turn.
        for (int i = 0; i < 200 && cpu.turnNumber == 0; i++) {
            if (g.scriptActive) {
                press(Canvas.FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(1, cpu.turnNumber);
        assertEquals(13, cpu.handSize);

        // Play on (FIRE discards the drawn tile, FIRE takes the action bar's choice) until a claim
        // was passed and one taken, and a won hand was paid. Drawn hands on the way are checked.
        boolean passed = false;
        boolean claimed = false;
        boolean paid = false;
        long end = System.currentTimeMillis() + 360000;
        while (!(passed && claimed && paid)) {
            assertTrue("time out in state " + g.state, System.currentTimeMillis() < end);
            if (g.scriptActive) {
                press(Canvas.FIRE);
            } else if (g.barMode == 2 && !passed) {
                // A claim bar on the computer's discard: the right soft key passes, the player draws.
                int melds = me.meldCount;
                Emu.key(-7);
                assertEquals(0, g.barMode);
                if (waitFor(17, 99) == 17) {
                    assertEquals(melds, me.meldCount);
                    assertEquals(14, me.handSize);
                }
                passed = true;
            } else if (g.barMode == 2 && !claimed) {
                int melds = me.meldCount;
                int choice = g.barIndex;
                press(Canvas.FIRE);
                if (waitFor(16, 17, 22, 23) == 22) {
                    press(Canvas.FIRE);
                    waitFor(17);
                }
                if (choice == 4) {
                    assertEquals("ron", 23, g.state);
                    assertEquals(0, g.attacker);
                } else {
                    assertEquals("claimed meld", melds + 1, me.meldCount);
                }
                claimed = true;
            } else if (g.barMode != 0) {
                Emu.key(g.barIndex == 5 ? -7 : g.getKeyCode(Canvas.FIRE));
            } else if (g.state == 17) {
                press(Canvas.FIRE);
            } else if (g.state == 21 || g.state == 22) {
                press(Canvas.FIRE);
            } else if (g.state == 23 || g.state == 24) {
                // A won hand: the fan list, then the payment.
                assertEquals(24, waitFor(24));
                int w = g.attacker;
                assertEquals("loser's sad face", 2, g.players[1 - w].expression);
                assertEquals("winner's bubble", 1, g.players[w].expression);
                int[] pts = {me.points, cpu.points};
                for (int i = 0; i < 100 && (g.state == 24 || g.state == 25); i++) {
                    press(Canvas.FIRE);
                }
                assertTrue("winner paid", g.players[w].points > pts[w]);
                assertEquals(pts[0] + pts[1], me.points + cpu.points);
                // The next hand, or the end of the match when the loser has nothing left.
                assertEquals(g.players[1 - w].points > 0 ? 11 : w == 0 ? 26 : 6, g.state);
                paid = true;
            } else if (g.state == 99) {
                // A drawn hand (the wall ran out) costs the player, then the next hand is dealt.
                int pts = me.points;
                assertEquals(11, waitFor(11));
                assertEquals(pts - g.readNumber(34), me.points);
            } else {
                assertTrue("match over before a claim was passed and one taken", g.state != 1 && g.state != 6 && g.state != 26);
                Thread.sleep(50);
            }
        }
    }
}
