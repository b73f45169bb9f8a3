package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import mahjong.MyMIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: starts the game in MicroEmulator's headless host, once per test JVM (MicroEmulator
// keeps static state; surefire gives each test class a fresh JVM), and sends keys the way the
// host does; after key come the helpers that several test classes share.
final class Emu {

    static MyMIDlet midlet;

    // Same as: java -Djava.awt.headless=true org.microemu.app.Headless --rms memory
    //   --resizableDevice 240 320 --appclassloader system mahjong.MyMIDlet
    // Headless.main returns once startApp has run; the game goes on in its own thread.
    static MyMIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclassloader", "system", "mahjong.MyMIDlet"});
            midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // Waits until the game reaches state s, for at most ms milliseconds; returns the state then.
    static int waitState(int s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (midlet.game.state != s && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return midlet.game.state;
    }

    // Presses and releases a key (-6 left soft key, -7 right soft key, or a game action's key
    // code from the canvas's getKeyCode), waits until the host's event thread has delivered
    // both, then lets the game run two frames.
    static void key(int keyCode) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        Thread.sleep(100);
    }

    // Starts the game (once per test JVM) and waits for the title screen.
    static MahjongCanvas title() throws InterruptedException {
        start();
        assertEquals("title screen", 1, waitState(1, 30000));
        return midlet.game;
    }

    // Starts the MIDlet again in the same host, as a player would after leaving; record stores
    // are kept.
    static MahjongCanvas restart() throws InterruptedException {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
        return title();
    }

    // Presses the key of a game action (Canvas.UP, FIRE, ...) or a soft key (-6, -7).
    static void press(int k) throws InterruptedException {
        key(k < 0 ? k : midlet.game.getKeyCode(k));
    }

    // A script, a menu or a dialog is open.
    static boolean busy() {
        MahjongCanvas g = midlet.game;
        return g.scriptActive || g.menuOpen || (g.dialog != null && g.dialog.focused);
    }

    // Advances a running dialogue script to its end.
    static void finishScript() throws InterruptedException {
        for (int i = 0; i < 50 && midlet.game.scriptActive; i++) {
            press(Canvas.FIRE);
        }
        assertFalse("script ended", midlet.game.scriptActive);
    }

    // Waits for the title menu.
    static void titleMenu() throws InterruptedException {
        for (int i = 0; i < 200 && !midlet.game.menuOpen; i++) {
            Thread.sleep(50);
        }
        assertTrue("title menu open", midlet.game.menuOpen);
    }

    // Starts the game, waits for the title menu, then picks Start, New game and runs the prologue
    // to the map (state 6) with its dialogue closed.
    static MahjongCanvas newGameToMap() throws InterruptedException {
        MahjongCanvas g = title();
        titleMenu();
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        for (int i = 0; i < 100 && (g.state != 6 || g.scriptActive); i++) {
            press(Canvas.FIRE);
        }
        assertEquals("map", 6, g.state);
        return g;
    }

    // From the map's home spot, challenges opponent 0 and plays the talk through to the player's
    // first turn (state 17).
    static void challengeToTurn() throws InterruptedException {
        press(Canvas.UP);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitTurn();
    }

    // Waits for the player's turn: talk is paged on, a claim or win offered is declined.
    static void waitTurn() throws InterruptedException {
        MahjongCanvas g = midlet.game;
        for (int i = 0; i < 150 && (g.state != 17 || g.scriptActive || g.barMode != 0); i++) {
            if (g.scriptActive) {
                press(Canvas.FIRE);
            } else if (g.barMode != 0) {
                press(-7);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("player's turn", 17, g.state);
    }

    // Calls a private method of the game, holding its lock.
    static Object call(String name, Object... args) throws Exception {
        for (Method m : MahjongCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (midlet.game) {
                    return m.invoke(midlet.game, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Reads a private field of the game.
    static Object get(String name) throws Exception {
        Field f = MahjongCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet.game);
    }

    // The track the music player started last (-1 once stopped).
    static int track() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(midlet.game.music);
    }
}
