package unnamed;

import javax.microedition.lcdui.Display;

import mahjong.MyMIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game in MicroEmulator's headless host, once per test JVM (MicroEmulator
// keeps static state; surefire gives each test class a fresh JVM), and sends keys the way the
// host does.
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
}
