/*
 * Starts one game at the title and drives it only with key presses, checking the state, map spot,
 * hint text and script flags after each step. A new game runs through the prologue onto the map,
 * where the arrival script is finished before the spots are tried. The shared canvas g is set once
 * in start, and the name-ordered runner makes the second test begin where the first ended: on the
 * map at spot 0 with no script running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.finishScript;
import static unnamed.Emu.press;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 3 and 4: a new game shows the prologue and then the map; on the map the player moves
// between spots, talks at spot 0 and challenges an opponent. One started game, tests in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameMapTest {

    static MahjongCanvas g;

    @BeforeClass
    public static void start() throws Exception {
        g = Emu.title();
    }

    @Test
    public void a_newGameShowsPrologueThenMap() throws Exception {
        // Waits up to 100 × 50 ms = 5 s for the title menu; the two FIRE presses that follow pick
        // Start and then New game.
        for (int i = 0; i < 100 && !g.menuOpen; i++) {
            Thread.sleep(50);
        }
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals("New game: prologue", 4, Emu.waitState(4, 2000));
        // lookupString(1) returns the new game's title, which has to match table string 30.
        assertEquals(g.lookupString(30), g.lookupString(1));
        assertEquals(0, g.gameMode);
        // FIRE speeds the scroll up; the text then runs out and the map follows.
        for (int i = 0; i < 40 && g.subState != 1; i++) {
            Thread.sleep(50);
        }
        // Pressed only once subState is 1 (waited for up to 2 s); the map may still take up to 20
        // s while the text runs out.
        press(Canvas.FIRE);
        assertEquals("map", 6, Emu.waitState(6, 20000));
        assertTrue("the map opens with a script", g.scriptActive);
        finishScript();
        assertEquals(0, g.mapSpot);
        // Each spot shows its own hint: spot 0 gives string 10, spot 3 string 13 and spot 1 string
        // 11.
        assertEquals(g.lookupString(10), g.hintText);
    }

    @Test
    public void b_mapMovesTalksAndChallenges() throws Exception {
        press(Canvas.RIGHT);
        assertEquals("no spot to the right of spot 0", 0, g.mapSpot);
        press(Canvas.UP);
        assertEquals(3, g.mapSpot);
        assertEquals(g.lookupString(13), g.hintText);
        press(Canvas.DOWN);
        assertEquals(0, g.mapSpot);
        assertEquals(g.lookupString(10), g.hintText);

        press(Canvas.FIRE);
        assertTrue("talk at spot 0", g.scriptActive);
        finishScript();
        assertEquals(6, g.state);

        // Opponent 2 is locked until opponent 1 is beaten: a notice, no dialog.
        press(Canvas.DOWN);
        // Locked opponent: FIRE raises the bubble with string 72 and leaves the dialog unfocused.
        assertEquals(2, g.mapSpot);
        press(Canvas.FIRE);
        assertTrue(g.bubble.isActive);
        assertEquals(g.lookupString(72), g.bubble.text);
        assertFalse(g.dialog.focused);
        // Waits up to 5 s for the notice to close so the following presses move the cursor on the
        // map.
        for (int i = 0; i < 100 && g.bubble.isActive; i++) {
            Thread.sleep(50);
        }

        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.LEFT);
        // The three presses from spot 2 end on spot 1, the first opponent's spot.
        assertEquals(1, g.mapSpot);
        assertEquals(g.lookupString(11), g.hintText);
        press(Canvas.FIRE);
        assertEquals("confirm dialog", 3, g.dialog.type);
        assertTrue(g.dialog.focused);
        // DOWN moves to the second choice, so this FIRE declines and the game stays on the map.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse("declined", g.dialog.focused);
        assertEquals(6, g.state);

        // The first FIRE reopens the question and the second takes its first choice, accepting the
        // challenge.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals("challenge accepted", 10, g.state);
        assertEquals(0, g.chosenIndex);
        assertTrue("opponent's intro", g.scriptActive);
        finishScript();
        // After the intro script, dealing may take up to 5 s to begin.
        assertEquals("the match deals", 11, Emu.waitState(11, 5000));
    }
}
