package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 15: music and sounds by state, switched by the options: /3.mid on the title and the map,
// off and on again through the options' music switch, silence when a match starts, the win
// jingle /4.mid when the player wins.
public class MusicTest {

    static MahjongCanvas g;

    static boolean busy() {
        return g.active || g.hasWon || (g.dialog != null && g.dialog.focused);
    }

    static int track() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(g.session);
    }

    static void key(int action) throws InterruptedException {
        Emu.key(g.getKeyCode(action));
    }

    // Title menu row 2 (Options), the music row (2), FIRE flips it, -6 saves.
    static void switchMusic() throws InterruptedException {
        while (!g.hasWon) {
            Thread.sleep(50);
        }
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertEquals("options", 2, g.state);
        // The options take keys once the next frame has closed the title menu.
        while (g.hasWon) {
            Thread.sleep(20);
        }
        while (g.actionIndex2 != 2) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        Emu.key(-6);
        assertEquals(1, g.state);
    }

    @Test(timeout = 120000)
    public void tracksFollowStatesAndOptions() throws Exception {
        g = Emu.start().game;
        assertEquals(1, Emu.waitState(1, 30000));
        while (track() != 3) {
            Thread.sleep(50);
        }
        switchMusic();
        assertFalse("music off stops it", g.session.isPlaying());
        Thread.sleep(1500);
        assertFalse("and the title does not restart it", g.session.isPlaying());
        switchMusic();
        assertEquals("music on plays the title music again", 3, track());

        // Start, New game, prologue, map.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        while (g.state != 6 || busy()) {
            key(Canvas.FIRE);
        }
        assertEquals("map music", 3, track());
        // Spot 0 -> 6 -> 1, challenge opponent 1, play until the player's turn.
        key(Canvas.LEFT);
        key(Canvas.UP);
        while (g.state != 17 || busy()) {
            if (busy() || g.state == 6) {
                key(Canvas.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        // Leaving the map fades the music out.
        for (int i = 0; i < 100 && g.session.isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the match starts silent", g.session.isPlaying());
        // A drawn tile completes the hand: declare the self-drawn win from the action bar.
        synchronized (g) {
            short[] hand = g.players[0].hand;
            for (int i = 0; i < 14; i++) {
                hand[i] = (short) (1 + i / 2);
            }
        }
        Emu.key(-7);
        key(Canvas.FIRE);
        assertEquals("win", 23, g.state);
        assertEquals("win jingle", 4, track());
    }
}
