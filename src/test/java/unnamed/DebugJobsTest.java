/*
 * Checks, with debug and cheats on and ms-multiLang naming one table file, that only that file is
 * loaded and the game goes straight to the sound question. It also checks that the '#' cheat
 * changes the cash of the player to move, and that an exception while loading a damaged save is
 * caught and shown. The tests run in name order in one emulator, so j29 starts from the sound
 * question that j01 leaves.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 with ms-multiLang naming one text table; J29 debug screen and cheat key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        // xx.dat must be written before the MIDlet starts, because the game reads it at start-up.
        LanguageJobsTest.writeTestTable();
        Emu.start("ENABLE_DEBUG: true", "ENABLE_CHEATS: true", "ms-multiLang: xx.dat");
    }

    @Test
    public void j01OnlyTheTextTableNamedInTheJad() throws Exception {
        Emu.state(0);
        assertArrayEquals(new String[] {"xx.dat"}, GameStateManager.pageFiles);
        assertEquals(-1, GameStateManager.previousState);
        // The "T-" prefix is added only by writeTestTable, so this proves that xx.dat was read and
        // en.dat was not.
        assertEquals("T-Enable sound?", TextTable.getText(479));
        assertEquals("T-Yes", SoftKeys.leftCommand().getLabel());
    }

    @Test
    public void j29CheatKeyAndExceptionScreen() throws Exception {
        Emu.toMainMenu();
        Emu.newGame(0, 1);
        Emu.key('#');
        assertEquals(3392, Emu.stat(0, 17));
        SessionJobsTest.rollFixed(4, 6);
        SessionJobsTest.endTurn();
        // The save is copied after the turn ends so that it can be damaged and written back once
        // the game has been left.
        byte[] save = RecordStoreUtil.readRecord("s", 1);
        Emu.key('#');
        // The second press acts for player 1, who is now to move, and that player's cash becomes
        // -3392.
        assertEquals(-3392, Emu.stat(1, 17));
        SessionJobsTest.leave();
        // a save whose current player is out of range: the exception is caught and shown
        save[9] = 7;
        // The damaged copy replaces record 1 of "s", so the next load reads it.
        RecordStoreUtil.writeRecord("s", 1, save);
        DemoJobsTest.menu();
        Emu.select(0);
        // State 2 is the debug exception box that Play.check also treats as a failure.
        Emu.state(2);
        DemoJobsTest.shows("ArrayIndexOutOfBoundsException");
        assertTrue(DemoJobsTest.shown().startsWith("Exception\nmidlet.run()\n"));
        // The right soft key closes the box and goes back to the main menu.
        Emu.key(Emu.RSK);
        Emu.state(6);
    }
}
