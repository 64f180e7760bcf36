package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.ixvovio.game.GameMIDletMono2;

/** J23 pause and interruptions, J24 leave the game. Two humans. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.toMainMenu();
        Emu.newGame(0, 0);
    }

    private static void resume() throws Exception {
        Emu.state(11);
        Emu.key(Emu.FIRE);
        Emu.state(5);
    }

    /** Waits for the turn menu of a human (for 300 ms on end), closing messages with RSK. */
    static void idle() throws Exception {
        Emu.waitFor("turn menu", new Emu.Cond() { long since = -1; public boolean ok() throws Exception {
            if (GameState.state == 7 && MessageOverlay.phase == 4) {
                Emu.key(Emu.RSK);
            }
            if (GameState.state != 0 || MenuController.mode != 1) {
                since = -1;
            } else if (since < 0) {
                since = System.currentTimeMillis();
            }
            return since > 0 && System.currentTimeMillis() - since > 300; } }, 60000);
    }

    /** The current player rolls a and b (the game's pending-roll path) and walks. */
    static void rollFixed(final int a, final int b) throws Exception {
        idle();
        final int p = GameState.selected;
        final int to = (Emu.stat(p, 3) + a + b) % 40;
        Play.dice(a, b);
        Emu.key(Emu.FIRE);
        Emu.waitFor("walk", new Emu.Cond() { public boolean ok() {
            return Emu.stat(p, 3) == to && GameState.state == 0 && (Emu.stat(p, 27) & 1) == 0; } }, 60000);
    }

    /** Waits until the dice are thrown (their values are fixed from then on). */
    static void rolled() throws Exception {
        Emu.waitFor("roll", new Emu.Cond() { public boolean ok() {
            return GameState.state >= 2 && GameState.state <= 4 || GameState.state == 7 && GameState.savedState == 3; } }, 30000);
    }

    /** Ends a human's turn after the roll (the focused item) and waits for the save. */
    static void endTurn() throws Exception {
        idle();
        final int p = GameState.selected;
        Emu.key(Emu.FIRE);
        Emu.waitFor("next player", new Emu.Cond() { public boolean ok() {
            return GameState.selected != p && GameState.state != 0; } }, 10000);
    }

    /** Pause menu, "main menu", yes. */
    static void leave() throws Exception {
        Emu.key(Emu.LSK);
        Emu.state(11);
        DemoJobsTest.shows(TextTable.getText(480));
        Emu.select(3);
        Emu.state(8);
        DemoJobsTest.shows(TextTable.getText(10));
        Emu.select(0);
        Emu.state(6);
    }

    @Test
    public void j23PauseMenuAndInterruptions() throws Exception {
        Emu.key(Emu.LSK);
        Emu.state(11);
        DemoJobsTest.shows(TextTable.getText(480));
        assertEquals(Arrays.asList(TextTable.getText(18), TextTable.getText(475), TextTable.getText(478),
                TextTable.getText(480)), Emu.items());
        Emu.select(1);
        Emu.state(12);
        Emu.key(Emu.RSK);
        resume();
        // the platform pauses the MIDlet, then starts it again: the pause menu is up
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameState.pause && GameState.listenPause);
        MIDletBridge.getMIDletAccess().startApp();
        resume();
        // another screen covers the game (a call), then the game is shown again
        Display display = Display.getDisplay(Emu.midlet);
        display.setCurrent(new Form("call"));
        Emu.sync();
        display.setCurrent(GameApp.gameScreen);
        Emu.waitFor("black screen", new Emu.Cond() { public boolean ok() { return GameMIDletMono2.cleaned; } }, 5000);
        Thread.sleep(500);
        assertEquals(5, GameStateManager.state);
        assertEquals(0, Emu.screen().getRGB(5, 5) & 0xFFFFFF);
        Emu.key(Emu.LEFT); // other keys reach the game (its pause menu) under the black screen
        assertTrue(GameMIDletMono2.cleaned);
        Emu.key('*');
        assertFalse(GameMIDletMono2.cleaned);
        Emu.state(11);
        assertTrue((Emu.screen().getRGB(5, 5) & 0xFFFFFF) != 0);
        resume();
    }

    @Test
    public void j24LeaveTheGame() throws Exception {
        rollFixed(4, 6);
        endTurn();
        leave();
        assertEquals(-1, GameState.mode);
        assertEquals(Arrays.asList(TextTable.getText(88), TextTable.getText(15)), DemoJobsTest.menu().subList(0, 2));
    }
}
