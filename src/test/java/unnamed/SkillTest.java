package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.get;
import static unnamed.Emu.newGameToMap;
import static unnamed.Emu.press;
import static unnamed.Emu.waitTurn;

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

    // The wall (wallTiles) and the player's hand, counted per tile value.
    static int[] wallAndHand() throws Exception {
        short[] wall = (short[]) get("wallTiles");
        int[] n = new int[35];
        for (int i = 0; i < g.wallCount; i++) {
            n[wall[i]]++;
        }
        for (int i = 0; i < 14; i++) {
            n[g.players[0].hand[i]]++;
        }
        return n;
    }

    // Opens the action bar, moves to the skill button and opens the skill grid (state 31).
    static void openSkills() throws InterruptedException {
        press(-7);
        for (int i = 0; i < 6 && g.barIndex != 5; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        assertEquals("skill grid", 31, g.state);
    }

    @Test
    public void a_skillScreenFromMapMenu() throws Exception {
        g = newGameToMap();
        press(-6);
        assertTrue("map menu", g.menuOpen);
        press(Canvas.FIRE);
        assertEquals("skill screen", 9, Emu.waitState(9, 2000));
        Thread.sleep(200);
        // Two rows of three: LEFT at column 0 wraps to column 2, DOWN goes to the other row.
        press(Canvas.LEFT);
        assertEquals(Integer.valueOf(2), get("skillIndex"));
        press(Canvas.DOWN);
        assertEquals(Integer.valueOf(5), get("skillIndex"));
        press(Canvas.RIGHT);
        assertEquals(Integer.valueOf(3), get("skillIndex"));
        assertEquals("footer describes skill 3",
                MahjongCanvas.stripColorCodes(g.lookupString(57 + 3)), get("footerText"));
        press(-7);
        assertEquals("back on the map", 6, Emu.waitState(6, 2000));
    }

    @Test
    public void b_playerSkillsChangeTheHand() throws Exception {
        // Rank 5 opens spot 6, opponent 5, who has all six skills. The seed fixes the deal.
        g.random = new Random(1);
        g.playerRank = 5;
        g.flagBytes[3] = 127;
        g.flagBytes[4] = 1;
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitTurn();
        assertEquals("hand not ready, so a swap is allowed", -1, g.players[0].findReadyDiscard(false));
        int[] before = wallAndHand();
        // Skill 3 swaps a hand tile for a tile of the wall; 127 uses means unlimited.
        openSkills();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("pick a tile", 33, Emu.waitState(33, 5000));
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        int taken = g.pickedTile;
        assertTrue(taken != g.players[0].hand[12]);
        press(Canvas.FIRE);
        assertEquals(17, Emu.waitState(17, 2000));
        assertEquals("slot 12 holds the tile taken", taken, g.players[0].hand[12]);
        assertEquals("unlimited uses stay", 127, g.flagBytes[3]);
        assertTrue("no tile lost or made", Arrays.equals(before, wallAndHand()));
        // Skill 4 offers three new hands to the dealer on the first turn only.
        openSkills();
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals("hands offered", 34, Emu.waitState(34, 5000));
        Thread.sleep(200);
        press(Canvas.DOWN);
        byte[] chosen = ((byte[][]) get("hands"))[1].clone();
        press(Canvas.FIRE);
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
        for (int i = 0; i < 6 && g.players[1].skillUses == 0; i++) {
            g.random = new Random(2428);
            press(Canvas.FIRE);
            waitTurn();
        }
        assertEquals("one skill use", 1, g.players[1].skillUses);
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
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        Thread.sleep(500);
        assertEquals(31, g.state);
        assertEquals(0, g.subState);
        assertEquals(1, g.flagBytes[4]);
        assertTrue("refusal notice", g.bubble.isActive);
        press(Canvas.FIRE);
        press(Canvas.UP);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals(0, g.subState);
        press(-7);
        assertEquals(17, g.state);
    }
}
