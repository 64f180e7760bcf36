/*
 * Starts a game of a human and a computer at controller level 2 from the main menu. It checks the
 * first stats of both players: controller, cash, token and the computer's stat 21.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3 a new game is set up and play starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.toMainMenu();
    }

    @Test
    public void j03NewGameWithAHumanAndAComputer() throws Exception {
        Emu.newGame(0, 2);
        assertEquals(5, GameStateManager.state);
        assertEquals(2, GameState.playerCountField);
        assertEquals(0, GameState.selected);
        assertEquals(0, Emu.stat(0, 0));
        assertEquals(1, Emu.stat(1, 0));
        // Stat 21 is 50, which matches controller 2 as computer 50 in Emu.newGame.
        assertEquals(50, Emu.stat(1, 21));
        assertEquals(1500, Emu.stat(0, 17));
        assertEquals(1500, Emu.stat(1, 17));
        // Each player took the first free token, so the tokens are 0 and 1.
        assertEquals(0, Emu.stat(0, 26));
        assertEquals(1, Emu.stat(1, 26));
        // The test waits until the first player's in-game list (mode 1) is up.
        Emu.waitFor("the first player's list", new Emu.Cond() { public boolean ok() { return MenuController.mode == 1; } }, 10000);
    }
}
