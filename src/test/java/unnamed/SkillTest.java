package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 6: the skill screen from the map menu, the player's skills in a match, the computer's skills.
// The tests run in name order on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

    static MahjongCanvas g;

    // Presses the key of a game action (Canvas.UP, FIRE, ...) or a soft key (-6, -7).
    static void key(int k) throws InterruptedException {
        Emu.key(k < 0 ? k : g.getKeyCode(k));
    }

    // Starts the game, waits for the title menu, then picks Start, New game and runs the prologue
    // to the map (state 6) with its dialogue closed.
    static MahjongCanvas newGameToMap() throws InterruptedException {
        start();
        titleMenu();
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        for (int i = 0; i < 100 && (g.state != 6 || g.active); i++) {
            key(Canvas.FIRE);
        }
        assertEquals("map", 6, g.state);
        return g;
    }

    // Starts the game (once per test JVM) and waits for the title screen.
    static MahjongCanvas start() throws InterruptedException {
        Emu.start();
        g = Emu.midlet.game;
        assertEquals("title screen", 1, Emu.waitState(1, 30000));
        return g;
    }

    // Waits until no notice is shown (a notice takes the next key).
    static void quiet() throws InterruptedException {
        for (int i = 0; i < 100 && g.audio != null && g.audio.isActive; i++) {
            Thread.sleep(50);
        }
    }

    static void titleMenu() throws InterruptedException {
        for (int i = 0; i < 200 && !g.hasWon; i++) {
            Thread.sleep(50);
        }
        assertTrue("title menu open", g.hasWon);
    }

    // From the map's home spot, challenges opponent 0 and plays the talk through to the player's
    // first turn (state 17).
    static void challengeToTurn() throws InterruptedException {
        key(Canvas.UP);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitTurn();
    }

    // Waits for the player's turn: talk is paged on, a claim or win offered is declined.
    static void waitTurn() throws InterruptedException {
        for (int i = 0; i < 150 && (g.state != 17 || g.active || g.barMode != 0); i++) {
            if (g.active) {
                key(Canvas.FIRE);
            } else if (g.barMode != 0) {
                key(-7);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("player's turn", 17, g.state);
    }

    // Reads a private field of the game.
    static Object get(String name) throws Exception {
        Field f = MahjongCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    // The wall (handTiles) and the player's hand, counted per tile value.
    static int[] wallAndHand() throws Exception {
        short[] wall = (short[]) get("handTiles");
        int[] n = new int[35];
        for (int i = 0; i < g.handCount; i++) {
            n[wall[i]]++;
        }
        for (int i = 0; i < 14; i++) {
            n[g.players[0].hand[i]]++;
        }
        return n;
    }

    // Opens the action bar, moves to the skill button and opens the skill grid (state 31).
    static void openSkills() throws InterruptedException {
        key(-7);
        for (int i = 0; i < 6 && g.barIndex != 5; i++) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
        assertEquals("skill grid", 31, g.state);
    }

    @Test
    public void a_skillScreenFromMapMenu() throws Exception {
        newGameToMap();
        key(-6);
        assertTrue("map menu", g.hasWon);
        key(Canvas.FIRE);
        assertEquals("skill screen", 9, Emu.waitState(9, 2000));
        Thread.sleep(200);
        // Two rows of three: LEFT at column 0 wraps to column 2, DOWN goes to the other row.
        key(Canvas.LEFT);
        assertEquals(Integer.valueOf(2), get("otherSlot"));
        key(Canvas.DOWN);
        assertEquals(Integer.valueOf(5), get("otherSlot"));
        key(Canvas.RIGHT);
        assertEquals(Integer.valueOf(3), get("otherSlot"));
        assertEquals("footer describes skill 3",
                MahjongCanvas.stripColorCodes(g.lookupString(57 + 3)), get("message2"));
        key(-7);
        assertEquals("back on the map", 6, Emu.waitState(6, 2000));
    }

    @Test
    public void b_playerSkillsChangeTheHand() throws Exception {
        // Rank 5 opens spot 6, opponent 5, who has all six skills. The seed fixes the deal.
        g.random = new Random(1);
        g.flagByte = 5;
        g.flagBytes[3] = 127;
        g.flagBytes[4] = 1;
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitTurn();
        assertEquals("hand not ready, so a swap is allowed", -1, g.players[0].chooseDiscard(false));
        int[] before = wallAndHand();
        // Skill 3 swaps a hand tile for a tile of the wall; 127 uses means unlimited.
        openSkills();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("pick a tile", 33, Emu.waitState(33, 5000));
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        int taken = g.extraFlag;
        assertTrue(taken != g.players[0].hand[12]);
        key(Canvas.FIRE);
        assertEquals(17, Emu.waitState(17, 2000));
        assertEquals("slot 12 holds the tile taken", taken, g.players[0].hand[12]);
        assertEquals("unlimited uses stay", 127, g.flagBytes[3]);
        assertTrue("no tile lost or made", Arrays.equals(before, wallAndHand()));
        // Skill 4 offers three new hands to the dealer on the first turn only.
        openSkills();
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertEquals("hands offered", 34, Emu.waitState(34, 5000));
        Thread.sleep(200);
        key(Canvas.DOWN);
        byte[] chosen = ((byte[][]) get("hands"))[1].clone();
        key(Canvas.FIRE);
        assertEquals(17, Emu.waitState(17, 2000));
        short[] hand = g.players[0].hand.clone();
        Arrays.sort(hand);
        for (int i = 0; i < 14; i++) {
            assertEquals("new hand is the second offer", chosen[i], hand[i]);
        }
        assertEquals("one use spent", 0, g.flagBytes[4]);
        assertTrue("no tile lost or made", Arrays.equals(before, wallAndHand()));
    }

    @Test
    public void c_computerUsesItsSkill() throws Exception {
        // Opponent 5 tries skill 2 on its first turn and skill 3 from its fourth, each with a
        // roll below 10 at full points. Seed 2428's first four rolls are below 10.
        for (int i = 0; i < 6 && g.players[1].threshold == 0; i++) {
            g.random = new Random(2428);
            key(Canvas.FIRE);
            waitTurn();
        }
        assertEquals("one skill use", 1, g.players[1].threshold);
        if (g.pendingAction == 2) {
            assertTrue("player's self-drawn win blocked", (g.players[0].stateFlags & 2) != 0);
        } else {
            assertEquals("tile swapped", 3, g.pendingAction);
        }
    }

    @Test
    public void d_refusedSkillKeepsItsUse() throws Exception {
        // After a discard a new hand is refused with a notice; a skill with no uses cannot be
        // picked.
        g.flagBytes[4] = 1;
        openSkills();
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        Thread.sleep(500);
        assertEquals(31, g.state);
        assertEquals(0, g.subState);
        assertEquals(1, g.flagBytes[4]);
        assertTrue("refusal notice", g.audio.isActive);
        key(Canvas.FIRE);
        key(Canvas.UP);
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals(0, g.subState);
        key(-7);
        assertEquals(17, g.state);
    }
}
