/*
 * Checks the rule methods of MahjongPlayer directly on the live game's seat 0, without key
 * presses. Each check rebuilds the seat with seat(), sets the game fields the rules read (dealer,
 * doraIndicator, currentPlayer, attacker) and the seat's turn fields, then calls evaluateHand,
 * scoreWinningHand, evaluateClaims or decideAction. Every check holds the game's lock, so the game
 * thread cannot touch the shared seat or those fields mid-check. rest() sorts a slice of the hand,
 * so meld assertions do not depend on the order decideAction leaves tiles in.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules a match rests on, run on the player's seat of the started game (players[0]) while the
// title screen is up: win shapes, the fans of a scored hand, and claims on a discard. Tiles: 1-9
// characters, 10-18 circles, 19-27 bamboo, 28-31 winds, 32-34 dragons.
public class HandRulesTest {

    /**
     * Set once by start() and shared by all tests; its players[0] is overwritten by every check.
     */
    static MahjongCanvas g;

    /**
     * Runs before any test, so g is set before seat() reads it.
     */
    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    // Seat 0 after a reset, holding these tiles (13 leave slot 13 empty).
    static MahjongPlayer seat(int... tiles) {
        MahjongPlayer p = g.players[0];
        // The seat is reset first because each check reuses players[0] after the previous one
        // changed it.
        p.reset();
        p.fixedPattern = false;
        for (int i = 0; i < tiles.length; i++) {
            p.hand[i] = (short) tiles[i];
        }
        // handSize follows the count given, so a 13-tile seat leaves slot 13 for the claim tests
        // to fill with the discard.
        p.handSize = tiles.length;
        return p;
    }

    /**
     * Copies hand[from, to) and sorts it; after a chow on 3 with 1 and 2, rest(p, 0, 3) gives {1,
     * 2, 3} whatever their order in the hand.
     */
    static short[] rest(MahjongPlayer p, int from, int to) {
        short[] r = new short[to - from];
        System.arraycopy(p.hand, from, r, 0, r.length);
        MahjongPlayer.sortTiles(r, 0, r.length);
        return r;
    }

    @Test
    public void winShapes() {
        // Every assertion below reads 1 for four sets and a pair, 2 for seven pairs or thirteen
        // orphans, 0 for no win.
        synchronized (g) {
            assertEquals("four sets and a pair", 1, seat(1, 2, 3, 5, 5, 5, 12, 13, 14, 28, 28, 28, 33, 33).evaluateHand(0));
            // 111 is the set and 22 the pair, the other split of 11122.
            assertEquals("pair of 2s in 11122", 1, seat(1, 1, 1, 2, 2, 12, 13, 14, 20, 20, 20, 31, 31, 31).evaluateHand(0));
            MahjongPlayer p = seat(1, 1, 4, 4, 9, 9, 12, 12, 20, 20, 29, 29, 33, 33);
            assertEquals("seven pairs", 2, p.evaluateHand(0));
            // handType 27 is the same index that fanValues[27] holds for Seven Pairs.
            assertEquals(27, p.handType);
            p.scoreWinningHand();
            assertEquals("fan Seven Pairs", 2, p.fanValues[27]);
            p = seat(1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34, 34);
            assertEquals("thirteen orphans", 2, p.evaluateHand(0));
            assertEquals(6, p.handType);
            p.scoreWinningHand();
            assertEquals("fan Thirteen Orphans", 8, p.fanValues[6]);
            assertEquals("two loose tiles", 0, seat(1, 2, 3, 5, 5, 5, 12, 13, 14, 28, 28, 28, 33, 34).evaluateHand(0));
            // 28, 29 and 30 are winds, which never form a run, so three loose winds sink the hand.
            assertEquals("winds make no run", 0, seat(28, 29, 30, 1, 1, 2, 3, 4, 5, 6, 7, 11, 12, 13).evaluateHand(0));
            assertEquals("six pairs", 0, seat(1, 1, 4, 4, 9, 9, 12, 12, 20, 20, 29, 29, 33, 34).evaluateHand(0));
            assertEquals("orphans with a stranger", 0, seat(1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 5, 5).evaluateHand(0));
        }
    }

    // 234 678 characters, 123 circles, 567 bamboo, pair of 5 characters; won on the 4 (slot 13).
    // The dora indicator is the 9 of circles, so the dora wraps round to the 1 of circles.
    @Test
    public void fansOfAScoredHand() {
        synchronized (g) {
            int[] tiles = {2, 3, 5, 5, 6, 7, 8, 10, 11, 12, 23, 24, 25, 4};
            g.dealer = 1;
            // 18 is the 9 of circles; the tile after it wraps to 10, the 1 of circles, held once
            // in the hand.
            g.doraIndicator = 18;
            // Seat 0 is the current player, so the winning tile counts as self-drawn.
            g.currentPlayer = 0;
            MahjongPlayer p = seat(tiles);
            // A later turn keeps the hand clear of the dealer's first-draw fan checked at the end.
            p.turnNumber = 5;
            p.scoreWinningHand();
            assertEquals("self-drawn", 1, p.fanValues[38]);
            assertEquals("all runs", 1, p.fanValues[30]);
            assertEquals("dora", 1, p.fanValues[39]);
            assertEquals("no riichi", 0, p.fanValues[36]);
            assertEquals(0, p.fanValues[41]);

            g.currentPlayer = 1;
            p = seat(tiles);
            p.turnNumber = 5;
            p.scoreWinningHand();
            assertEquals("won on a discard", 0, p.fanValues[38]);
            assertEquals(1, p.fanValues[30]);

            p = seat(tiles);
            // Riichi on turn 4 and a win on turn 5 gives one shot; on turn 6 it is gone.
            p.riichiTurn = 4;
            p.turnNumber = 5;
            p.scoreWinningHand();
            assertEquals("riichi", 1, p.fanValues[36]);
            assertEquals("one shot", 1, p.fanValues[37]);
            p.turnNumber = 6;
            p.scoreWinningHand();
            assertEquals("one shot is gone", 0, p.fanValues[37]);

            g.currentPlayer = 0;
            g.dealer = 0;
            p = seat(tiles);
            // turnNumber is left as reset() set it, and dealer 0 makes this the dealer's first
            // draw.
            p.scoreWinningHand();
            assertEquals("dealer's first draw", 8, p.fanValues[0]);
        }
    }

    // What a discard offers seat 0 (evaluateClaims: 8 ron, 4 kong, 2 pong, 1 chow).
    @Test
    public void claimsOffered() {
        synchronized (g) {
            int[] hand = {1, 2, 5, 5, 8, 9, 9, 9, 13, 14, 28, 29, 30};
            // Pairs of tile and expected options: 3 chows with 1 and 2, 5 pongs the pair, 9 gives
            // kong plus pong (4 + 2 = 6), 12 chows with 13 and 14, 10 and 28 fit nothing.
            int[][] offers = {{3, 1}, {5, 2}, {9, 6}, {12, 1}, {10, 0}, {28, 0}};
            for (int[] o : offers) {
                MahjongPlayer p = seat(hand);
                p.evaluateClaims((short) o[0]);
                assertEquals("tile " + o[0], o[1], p.claimOptions);
            }
            int[] ready = {1, 2, 3, 5, 5, 5, 12, 13, 14, 28, 28, 28, 33};
            MahjongPlayer p = seat(ready);
            p.evaluateClaims((short) 33);
            assertEquals("ron", 8, p.claimOptions);
            p.evaluateClaims((short) 34);
            assertEquals("no ron", 0, p.claimOptions);
            // With riichi set, the three 5s no longer offer a kong, but ron on 33 is still
            // offered.
            p.riichiTurn = 2;
            p.evaluateClaims((short) 5);
            assertEquals("no kong in riichi", 0, p.claimOptions);
            p.evaluateClaims((short) 33);
            assertEquals("ron in riichi", 8, p.claimOptions);
        }
    }

    // The claim seat 0 picked (claimChoice) taken on the discard in slot 13 (decideAction).
    @Test
    public void claimsTaken() {
        synchronized (g) {
            int[] hand = {1, 2, 5, 5, 8, 9, 9, 9, 13, 14, 28, 29, 30};
            MahjongPlayer p = seat(hand);
            p.hand[13] = 3;
            p.claimChoice = 1;
            assertEquals("chow", 0, p.decideAction());
            assertEquals(1, p.meldCount);
            assertEquals(1, p.meldKinds[0]);
            assertArrayEquals(new short[] {1, 2, 3}, rest(p, 0, 3));
            assertArrayEquals(new short[] {5, 5, 8, 9, 9, 9, 13, 14, 28, 29, 30}, rest(p, 3, 14));

            p = seat(hand);
            p.hand[13] = 5;
            p.claimChoice = 2;
            assertEquals("pong", 0, p.decideAction());
            assertEquals(2, p.meldKinds[0]);
            assertArrayEquals(new short[] {5, 5, 5}, rest(p, 0, 3));
            assertArrayEquals(new short[] {1, 2, 8, 9, 9, 9, 13, 14, 28, 29, 30}, rest(p, 3, 14));

            p = seat(hand);
            p.hand[13] = 9;
            p.claimChoice = 4;
            // A kong returns 3, keeps handSize at 13 and empties slot 13 for the replacement tile.
            assertEquals("kong", 3, p.decideAction());
            assertEquals(3, p.meldKinds[0]);
            assertEquals(13, p.handSize);
            assertEquals("slot 13 waits for the replacement tile", -1, p.hand[13]);
            assertArrayEquals(new short[] {1, 2, 5, 5, 8, 13, 14, 28, 29, 30}, rest(p, 3, 13));

            // With 1, 2 and 4, the discarded 3 makes either 123 or 234, so decideAction returns 1
            // and melds nothing yet.
            p = seat(1, 2, 4, 5, 5, 8, 9, 9, 9, 13, 14, 28, 29);
            p.hand[13] = 3;
            p.claimChoice = 1;
            assertEquals("two chows: a choice", 1, p.decideAction());
            assertEquals(0, p.meldCount);

            int[] ready = {1, 2, 3, 5, 5, 5, 12, 13, 14, 28, 28, 28, 33};
            p = seat(ready);
            p.hand[13] = 33;
            p.claimChoice = 8;
            // Starting at -1 shows that the ron itself set attacker to seat 0.
            g.attacker = -1;
            assertEquals("ron", 4, p.decideAction());
            assertEquals(0, g.attacker);
            p = seat(ready);
            p.hand[13] = 34;
            p.claimChoice = 8;
            assertEquals("no ron on a tile that does not win", 2, p.decideAction());
            assertEquals(0, p.meldCount);
        }
    }
}
