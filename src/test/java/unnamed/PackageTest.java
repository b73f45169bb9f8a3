/*
 * Reads src/main/pkg/strings.txt into a map keyed by section and id, starts a game, and compares
 * the canvas's package readers with that text. The string and number ids are checked one by one
 * and their counts pinned. lookupString is tested by expanding swapped item names, and a dialogue
 * script is stepped through line by line. All tests share the parsed map and the canvas g built
 * once in start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Lookups in the real /1.pkg the build packs from src/main/pkg/strings.txt, as the started game
// reads them: table strings, numbers, %n% and %% in lookupString, and a dialogue script.
public class PackageTest {

    /**
     * Later tests reach the map or change itemNames on this canvas; lookupExpandsNamesAndPercent
     * puts the names back afterwards.
     */
    static MahjongCanvas g;
    // "section id" -> the rest of the line in strings.txt
    static Map<String, String> src = new LinkedHashMap<String, String>();

    @BeforeClass
    public static void start() throws Exception {
        // Read as UTF-8 so the text matches what the canvas returns.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream("src/main/pkg/strings.txt"), "UTF-8"));
        String section = null;
        for (String line; (line = in.readLine()) != null;) {
            // Blank lines and lines starting with # are skipped.
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                // Every bracket is removed and the rest trimmed, so "[ strings ]" gives the
                // section "strings"; lines above the first header get the section "null".
                section = line.replace("[", "").replace("]", "").trim();
                continue;
            }
            // The id runs up to the first space; a line with no space gets empty text. For "4
            // Hi\nthere" under [strings], the key is "strings 4" and the literal backslash-n
            // becomes a real newline.
            int sp = line.indexOf(' ');
            // LinkedHashMap keeps file order, and a repeated id in one section replaces the
            // earlier text.
            src.put(section + " " + (sp < 0 ? line : line.substring(0, sp)),
                    sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n"));
        }
        in.close();
        g = Emu.title();
    }

    /**
     * Only the strings and numbers sections are checked here; lines and scripts are used by
     * dialogueScript.
     */
    @Test
    public void everyStringAndNumber() {
        int strings = 0;
        int numbers = 0;
        for (Map.Entry<String, String> e : src.entrySet()) {
            String[] key = e.getKey().split(" ");
            int id = Integer.parseInt(key[1]);
            if (key[0].equals("strings")) {
                // Table ids start at 4: file id 4 is readTableString(0), and lookupString(4) gives
                // the same text.
                assertEquals("string " + id, e.getValue(), g.readTableString(id - 4));
                strings++;
            } else if (key[0].equals("numbers")) {
                // A number entry whose text is not an integer fails the test with a
                // NumberFormatException.
                assertEquals("number " + id, Integer.parseInt(e.getValue()), g.readNumber(id));
                numbers++;
            }
        }
        // The counts pin the size of both sections, so adding or removing an entry means changing
        // these numbers.
        assertEquals(208, strings);
        assertEquals(64, numbers);
        assertEquals("first table string", src.get("strings 4"), g.lookupString(4));
    }

    @Test
    public void lookupExpandsNamesAndPercent() {
        // Holds g's monitor while itemNames is swapped, as the other tests do when they edit game
        // state; the finally block copies the saved names back.
        synchronized (g) {
            String[] names = g.itemNames.clone();
            try {
                g.itemNames[0] = "Lin";
                // String 121 embeds name 0, giving "Challenge Lin?".
                assertEquals("Challenge Lin?", g.lookupString(121));
                g.itemNames[3] = "100%% sure";
                // A doubled %% collapses to one %, both in lookupString(3) and where string 132
                // embeds name 3.
                assertEquals("100% sure", g.lookupString(3));
                assertEquals("name inside a string", "100% sure: +", g.lookupString(132));
                g.itemNames[3] = "50% off";
                assertEquals("a lone % stays", "50% off", g.lookupString(3));
                g.itemNames[0] = "%2% Lin";
                // Ids 0 to 3 are expanded as well, so the %2% inside name 0 becomes name 2.
                assertEquals(g.itemNames[2] + " Lin", g.lookupString(0));
            } finally {
                System.arraycopy(names, 0, g.itemNames, 0, names.length);
            }
        }
    }

    // On the map, reached with keys as a new game: script 50 (lines 2 and 38) shows each line with
    // its speaker, FIRE goes on, and then the dialogue ends.
    @Test
    public void dialogueScript() throws Exception {
        // The key code is read first because Emu.key sends raw codes.
        int fire = g.getKeyCode(Canvas.FIRE);
        Emu.newGameToMap(); // Start, new game, the prologue, the talk on arriving home
        // A script entry is a list of line ids separated by spaces, and each line entry holds a
        // speaker number, a space, then the text.
        String[] script = src.get("scripts 50").split(" ");
        synchronized (g) {
            // startScript is reached through reflection and called under g's monitor.
            Method m = MahjongCanvas.class.getDeclaredMethod("startScript", int.class);
            m.setAccessible(true);
            m.invoke(g, 50);
        }
        for (String line : script) {
            String[] s = src.get("lines " + line).split(" ", 2);
            // Polls up to 100 × 20 ms = 2 s; the panel shows the text followed by a newline.
            for (int i = 0; i < 100 && !(s[1] + "\n").equals(g.scriptPanel.text); i++) {
                Thread.sleep(20); // the next line comes on the game's next frame
            }
            assertTrue(g.scriptActive);
            assertEquals(s[1] + "\n", g.scriptPanel.text);
            assertEquals("speaker of line " + line, Short.parseShort(s[0]), g.speaker);
            Emu.key(fire);
        }
        // After the last FIRE the script has up to 2 s to end, and the game must stay on the map.
        for (int i = 0; i < 100 && g.scriptActive; i++) {
            Thread.sleep(20);
        }
        assertFalse("dialogue over", g.scriptActive);
        assertEquals(6, g.state);
    }
}
