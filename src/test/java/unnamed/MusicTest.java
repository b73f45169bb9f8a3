package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Emu.busy;
import static unnamed.Emu.press;
import static unnamed.Emu.track;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

// Job 15: music and sounds by state, switched by the options: /3.mid on the title and the map,
// off and on again through the options' music switch, silence when a match starts, the win
// jingle /4.mid when the player wins.
public class MusicTest {

    static MahjongCanvas g;

    // Title menu row 2 (Options), the music row (2), FIRE flips it, -6 saves.
    static void switchMusic() throws InterruptedException {
        while (!g.menuOpen) {
            Thread.sleep(50);
        }
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals("options", 2, g.state);
        // The options take keys once the next frame has closed the title menu.
        while (g.menuOpen) {
            Thread.sleep(20);
        }
        while (g.optionIndex != 2) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        Emu.key(-6);
        assertEquals(1, g.state);
    }

    @Test(timeout = 120000)
    public void tracksFollowStatesAndOptions() throws Exception {
        g = Emu.title();
        while (track() != 3) {
            Thread.sleep(50);
        }
        switchMusic();
        assertFalse("music off stops it", g.music.isPlaying());
        Thread.sleep(1500);
        assertFalse("and the title does not restart it", g.music.isPlaying());
        switchMusic();
        assertEquals("music on plays the title music again", 3, track());
        g.music.playerUpdate(Manager.createPlayer(getClass().getResourceAsStream("/2.mid"), "audio/midi"),
                PlayerListener.END_OF_MEDIA, null);
        assertEquals("a late end of an earlier player", 3, track());

        // Start, New game, prologue, map.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        while (g.state != 6 || busy()) {
            press(Canvas.FIRE);
        }
        assertEquals("map music", 3, track());
        // Spot 0 -> 6 -> 1, challenge opponent 1, play until the player's turn.
        press(Canvas.LEFT);
        press(Canvas.UP);
        while (g.state != 17 || busy()) {
            if (busy() || g.state == 6) {
                press(Canvas.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        // Leaving the map fades the music out.
        for (int i = 0; i < 100 && g.music.isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertFalse("the match starts silent", g.music.isPlaying());
        // A drawn tile completes the hand: declare the self-drawn win from the action bar.
        synchronized (g) {
            short[] hand = g.players[0].hand;
            for (int i = 0; i < 14; i++) {
                hand[i] = (short) (1 + i / 2);
            }
        }
        Emu.key(-7);
        press(Canvas.FIRE);
        assertEquals("win", 23, g.state);
        assertEquals("win jingle", 4, track());
    }
}
