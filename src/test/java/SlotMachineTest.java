import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real SlotMachine under MicroEmulator's headless host, with an
 * empty in-memory record store, and drives it as a player's keys and menu
 * choices would.
 */
public class SlotMachineTest {

    /**
     * What a line of each symbol pays, as the Instructions say: melons, bells,
     * cherries, grapes, lemons, blue and red sevens.
     */
    private static final int[] LINES = {7, 4, 8, 6, 10, 15, 20};

    /**
     * The MIDlet under test.
     */
    private SlotMachine machine;

    /**
     * Launch the MIDlet and press a key on the splash screen.
     *
     * @throws Exception on failure
     */
    @Before
    public void launch() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SlotMachine"});
        machine = toMenu();
    }

    /**
     * Wait for the splash screen of the MIDlet the host runs, then press a key on it.
     *
     * @return the MIDlet
     * @throws Exception on failure
     */
    static SlotMachine toMenu() throws Exception {
        final SlotMachine midlet = (SlotMachine) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> get(midlet, "splashScreen") != null);
        SplashScreen splash = (SplashScreen) get(midlet, "splashScreen");
        shows(midlet, splash);
        splash.keyPressed('5');
        shows(midlet, get(midlet, "mainMenu"));
        return midlet;
    }

    /**
     * Exit through the menu, then have the host launch the MIDlet again.
     *
     * @param midlet the running MIDlet
     * @return the new MIDlet, on its main menu
     * @throws Exception on failure
     */
    static SlotMachine relaunch(final SlotMachine midlet) throws Exception {
        select(midlet, "Exit");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return toMenu();
    }

    /**
     * Choose a main menu entry.
     *
     * @param midlet the MIDlet
     * @param label the entry's label
     * @throws Exception on failure
     */
    static void select(final SlotMachine midlet, final String label) throws Exception {
        List menu = (List) get(midlet, "mainMenu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /**
     * Wait until the display shows a screen.
     *
     * @param midlet the MIDlet
     * @param screen the screen
     * @throws Exception on failure or timeout
     */
    static void shows(final SlotMachine midlet, final Object screen) throws Exception {
        waitFor(() -> midlet.display.getCurrent() == screen);
    }

    /**
     * Choose New Game from the menu.
     *
     * @param midlet the MIDlet
     * @return the reel canvas, shown
     * @throws Exception on failure
     */
    static ReelCanvas newGame(final SlotMachine midlet) throws Exception {
        select(midlet, "New Game");
        ReelCanvas canvas = (ReelCanvas) get(midlet, "reelCanvas");
        shows(midlet, canvas);
        return canvas;
    }

    /**
     * Press a key on the reel canvas and wait for its animation to end.
     *
     * @param canvas the reel canvas
     * @param keyCode the key
     * @throws Exception on failure
     */
    static void press(final ReelCanvas canvas, final int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor(() -> get(canvas, "spinThread") == null);
    }

    /**
     * Read a field by reflection.
     *
     * @param owner the object
     * @param name the field's name
     * @return its value
     * @throws Exception on failure
     */
    static Object get(final Object owner, final String name) throws Exception {
        return field(owner, name).get(owner);
    }

    /**
     * Find a field and open it to reflection.
     *
     * @param owner the object
     * @param name the field's name
     * @return the field
     * @throws Exception on failure
     */
    static Field field(final Object owner, final String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Stop the reels at the first stops showing these symbols on the line.
     *
     * @param canvas the reel canvas
     * @param symbols the symbols of reels 1, 2 and 3
     * @throws Exception on failure
     */
    static void stopAt(final ReelCanvas canvas, final int... symbols) throws Exception {
        int[] positions = (int[]) get(canvas, "positions");
        for (int r = 0; r < 3; r++) {
            int[] map = (int[]) get(canvas, "reel" + (r + 1) + "Symbols");
            positions[r] = 0;
            while (map[positions[r]] != symbols[r]) {
                positions[r]++;
            }
        }
    }

    /**
     * Wait up to ten seconds for a condition.
     *
     * @param condition the condition
     * @throws Exception on failure or timeout
     */
    static void waitFor(final Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Launch: the splash leads to the main menu with its five entries.
     *
     * @throws Exception on failure
     */
    @Test
    public void launchShowsSplashThenMenu() throws Exception {
        List menu = (List) machine.display.getCurrent();
        String[] expected = {"New Game", "Instructions", "Highest Winnings", "About", "Exit"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getString(i));
        }
    }

    /**
     * Instructions: the form, and Back to the menu.
     *
     * @throws Exception on failure
     */
    @Test
    public void instructionsAndBack() throws Exception {
        select(machine, "Instructions");
        Form form = (Form) get(machine, "instructionsForm");
        shows(machine, form);
        machine.commandAction((Command) get(machine, "backCommand"), form);
        shows(machine, get(machine, "mainMenu"));
    }

    /**
     * About: the alert.
     *
     * @throws Exception on failure
     */
    @Test
    public void about() throws Exception {
        select(machine, "About");
        shows(machine, get(machine, "aboutAlert"));
    }

    /**
     * Exit: the host ends the MIDlet and shows its own launcher.
     *
     * @throws Exception on failure
     */
    @Test
    public void exit() throws Exception {
        select(machine, "Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /**
     * New Game, Back to the menu and Resume Game: the menu offers Resume Game
     * once, and New Game then asks first.
     *
     * @throws Exception on failure
     */
    @Test
    public void backToMenuResumeAndNewGame() throws Exception {
        ReelCanvas canvas = newGame(machine);
        assertEquals(100, canvas.getCredits());
        assertEquals(1, get(canvas, "betAmount"));
        press(canvas, canvas.getKeyCode(Canvas.FIRE));
        int credits = canvas.getCredits();
        List menu = (List) get(machine, "mainMenu");
        canvas.keyPressed(-7);
        shows(machine, menu);
        select(machine, "Resume Game");
        shows(machine, canvas);
        assertEquals(credits, canvas.getCredits());
        canvas.keyPressed(-6);
        shows(machine, menu);
        assertEquals("Resume Game", menu.getString(0));
        assertEquals(6, menu.size());

        select(machine, "New Game");
        shows(machine, get(machine, "newGameForm"));
        machine.commandAction((Command) get(machine, "noCommand"), machine.display.getCurrent());
        shows(machine, menu);
        assertEquals(credits, canvas.getCredits());
        select(machine, "New Game");
        shows(machine, get(machine, "newGameForm"));
        machine.commandAction((Command) get(machine, "yesCommand"), machine.display.getCurrent());
        shows(machine, canvas);
        assertEquals(100, canvas.getCredits());
        assertEquals(0, canvas.getWinnings());
    }

    /**
     * Spin: the stake is the bet, the reels stop, the line pays by the table
     * times the stake, the bet returns to 1 and progress is saved.
     *
     * @throws Exception on failure
     */
    @Test
    public void spinPaysTheLineAndSaves() throws Exception {
        ReelCanvas canvas = newGame(machine);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        press(canvas, canvas.getKeyCode(Canvas.FIRE));
        assertEquals(3, get(canvas, "stake"));
        assertEquals(1, get(canvas, "betAmount"));
        assertArrayEquals(new boolean[3], (boolean[]) get(canvas, "spinning"));
        int[] positions = (int[]) get(canvas, "positions");
        int s1 = ((int[]) get(canvas, "reel1Symbols"))[positions[0]];
        int s2 = ((int[]) get(canvas, "reel2Symbols"))[positions[1]];
        int s3 = ((int[]) get(canvas, "reel3Symbols"))[positions[2]];
        int paid = s1 == s2 && s1 == s3 ? LINES[s1] : s1 == 1 ? (s2 == 1 ? 2 : 1) : 0;
        assertEquals(3 * paid, canvas.getWinnings());
        assertEquals(100 - 3 + 3 * paid, canvas.getCredits());
        assertEquals(canvas.getCredits(), Preferences.decodeInt(Preferences.get("slotmachine_credits")));
        assertEquals(canvas.getWinnings(), Preferences.decodeInt(Preferences.get("slotmachine_winnings")));
    }

    /**
     * A spin is refused when credits are below the bet.
     *
     * @throws Exception on failure
     */
    @Test
    public void spinRefusedBelowBet() throws Exception {
        ReelCanvas canvas = newGame(machine);
        canvas.setCredits(1);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(null, get(canvas, "spinThread"));
        assertEquals(1, canvas.getCredits());
        assertEquals(2, get(canvas, "betAmount"));
        assertFalse(Preferences.has("slotmachine_credits"));
    }

    /**
     * The paytable: every line, two bells and one bell pay what the
     * Instructions say, times the stake; other lines pay nothing.
     *
     * @throws Exception on failure
     */
    @Test
    public void paytable() throws Exception {
        ReelCanvas canvas = newGame(machine);
        Method evaluate = ReelCanvas.class.getDeclaredMethod("evaluateWin");
        evaluate.setAccessible(true);
        field(canvas, "stake").setInt(canvas, 2);
        for (int s = 0; s < LINES.length; s++) {
            stopAt(canvas, s, s, s);
            checkPays(canvas, evaluate, 2 * LINES[s]);
        }
        stopAt(canvas, 1, 1, 0);
        checkPays(canvas, evaluate, 2 * 2);
        stopAt(canvas, 1, 0, 1);
        checkPays(canvas, evaluate, 2 * 1);
        stopAt(canvas, 0, 1, 1);
        checkPays(canvas, evaluate, 0);
    }

    /**
     * Evaluate the line and check what it pays to credits and winnings.
     *
     * @param canvas the reel canvas
     * @param evaluate its evaluateWin method
     * @param paid the amount expected
     * @throws Exception on failure
     */
    private static void checkPays(final ReelCanvas canvas, final Method evaluate, final int paid)
            throws Exception {
        canvas.setCredits(0);
        canvas.setWinnings(0);
        assertEquals(paid > 0, evaluate.invoke(canvas));
        assertEquals(paid, canvas.getCredits());
        assertEquals(paid, canvas.getWinnings());
    }

    /**
     * Bet up and down: the bet stays between 1 and 10.
     *
     * @throws Exception on failure
     */
    @Test
    public void betUpAndDown() throws Exception {
        ReelCanvas canvas = newGame(machine);
        for (int i = 0; i < 12; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        }
        assertEquals(10, get(canvas, "betAmount"));
        for (int i = 0; i < 12; i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        }
        assertEquals(1, get(canvas, "betAmount"));
    }

    /**
     * Hold: a held reel keeps its stop and does not spin; the hold lasts one
     * spin.
     *
     * @throws Exception on failure
     */
    @Test
    public void holdKeepsTheReel() throws Exception {
        ReelCanvas canvas = newGame(machine);
        // Holds are lit after a spin that does not win.
        field(canvas, "holdEnabled").setBoolean(canvas, true);
        canvas.keyPressed(Canvas.KEY_NUM1);
        int[] positions = (int[]) get(canvas, "positions");
        int held = positions[0];
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        boolean[] spinning = (boolean[]) get(canvas, "spinning");
        assertFalse(spinning[0]);
        assertTrue(spinning[1]);
        waitFor(() -> get(canvas, "spinThread") == null);
        assertEquals(held, positions[0]);
        assertFalse(((boolean[]) get(canvas, "held"))[0]);
    }

    /**
     * Nudge onto a bell: reel 1 steps back from its first stop to its last,
     * the line is paid again, and the nudge count ends at 0, never below.
     *
     * @throws Exception on failure
     */
    @Test
    public void nudgeThatWins() throws Exception {
        ReelCanvas canvas = newGame(machine);
        field(canvas, "stake").setInt(canvas, 1);
        field(canvas, "nudges").setInt(canvas, 1);
        int[] positions = (int[]) get(canvas, "positions");
        positions[0] = 0;
        positions[1] = 5;
        positions[2] = 5;
        press(canvas, Canvas.KEY_NUM7);
        assertEquals(20, positions[0]);
        assertEquals(101, canvas.getCredits());
        assertEquals(0, get(canvas, "nudges"));

        // The spin thread may evaluate the win before the key's thread goes on, so the same
        // winning nudge is tried many times; a long frame keeps each win blinking until notified.
        field(canvas, "frameDelay").setInt(canvas, 1000);
        for (int n = 0; n < 100; n++) {
            synchronized (canvas) {
                field(canvas, "nudges").setInt(canvas, 1);
                positions[0] = 0;
            }
            canvas.keyPressed(Canvas.KEY_NUM7);
            waitFor(() -> field(canvas, "winBlink").getBoolean(canvas));
            synchronized (canvas) {
                assertEquals(0, get(canvas, "nudges"));
                canvas.notifyAll();
            }
            waitFor(() -> get(canvas, "spinThread") == null);
        }
    }

    /**
     * Resume Game on a later launch: the credits and winnings of the last
     * spin come back from the record store.
     *
     * @throws Exception on failure
     */
    @Test
    public void resumeOnLaterLaunch() throws Exception {
        ReelCanvas canvas = newGame(machine);
        press(canvas, canvas.getKeyCode(Canvas.FIRE));
        int credits = canvas.getCredits();
        int winnings = canvas.getWinnings();
        machine = relaunch(machine);
        canvas = (ReelCanvas) get(machine, "reelCanvas");
        select(machine, "Resume Game");
        shows(machine, canvas);
        assertEquals(credits, canvas.getCredits());
        assertEquals(winnings, canvas.getWinnings());
    }

    /**
     * Highest Winnings: none before a win, raised by a winning spin, kept
     * across launches.
     *
     * @throws Exception on failure
     */
    @Test
    public void highestWinningsKept() throws Exception {
        Alert alert = (Alert) get(machine, "highestAlert");
        assertEquals("You have not yet registered any highest winnings.", alert.getString());
        ReelCanvas canvas = newGame(machine);
        stopAt(canvas, 1, 1, 1);
        boolean[] held = (boolean[]) get(canvas, "held");
        held[0] = true;
        held[1] = true;
        held[2] = true;
        press(canvas, canvas.getKeyCode(Canvas.FIRE));
        assertEquals(4, canvas.getWinnings());
        machine = relaunch(machine);
        select(machine, "Highest Winnings");
        alert = (Alert) get(machine, "highestAlert");
        shows(machine, alert);
        assertEquals("Your highest winnings are 4 credits.", alert.getString());
    }
}
