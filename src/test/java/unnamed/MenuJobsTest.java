/*
 * Goes from the sound question through loading and the intro to the main menu, then checks the
 * options, help, about and exit screens. The tests run in name order in one emulator, and each one
 * ends back on the main menu (state 6), where the next one starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J2 start-up to the main menu, J25 options, J26 help and about, J27 exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void j02SoundQuestionLoadingIntroAndMainMenu() throws Exception {
        Emu.state(0);
        // The right soft key answers no to sound, so option 0 is 0.
        Emu.key(Emu.RSK);
        assertEquals(0, GameApp.options[0]);
        // Any state from 4 up counts, because the intro states can go by before a poll sees them.
        Emu.waitFor("intro", new Emu.Cond() { public boolean ok() { return GameStateManager.state >= 4; } }, 15000);
        Emu.state(6);
        // Without any demo or up-sell keys, the main menu has exactly these five items.
        assertEquals(Arrays.asList(TextTable.getText(15), TextTable.getText(478), TextTable.getText(475),
                TextTable.getText(16), TextTable.getText(13)), Emu.items());
        assertEquals("New game", Emu.items().get(0));
    }

    @Test
    public void j25OptionsRelabelAndAreStored() throws Exception {
        Emu.select(1);
        Emu.state(9);
        assertEquals("Sound: Off", Emu.items().get(0));
        // FIRE toggles the focused option and its label changes at once.
        Emu.key(Emu.FIRE);
        Emu.waitFor("sound on", new Emu.Cond() { public boolean ok() { return GameApp.options[0] == 1; } }, 3000);
        assertEquals("Sound: On", Emu.items().get(0));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor("vibration off", new Emu.Cond() { public boolean ok() { return GameApp.options[1] == 0; } }, 3000);
        assertEquals("Vibration: Off", Emu.items().get(1));
        // Record 1 of store "c" holds the options as ints: sound first, then vibration.
        DataInputStream in = RecordStoreUtil.openInputRecord("c", 1);
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        // Setting sound back to 0 in memory and then loading shows that the stored 1 is read back.
        GameApp.options[0] = 0;
        GameApp.loadOptions();
        assertEquals(1, GameApp.options[0]);
        Emu.key(Emu.RSK);
        Emu.state(6);
    }

    @Test
    public void j26HelpPagesAndAbout() throws Exception {
        Emu.select(2);
        Emu.state(12);
        // Help page one is state 121 and page two is state 122; the right soft key returns to the
        // help list (state 12) from either.
        Emu.key(Emu.FIRE);
        Emu.state(121);
        assertTrue(TextTable.getText(20).startsWith("Up: 2\nLeft: 4"));
        Emu.key(Emu.RSK);
        Emu.state(12);
        Emu.select(1);
        Emu.state(122);
        Emu.key(Emu.RSK);
        Emu.state(12);
        Emu.key(Emu.RSK);
        Emu.state(6);
        Emu.select(3);
        Emu.state(10);
        assertTrue(TextTable.getText(0).startsWith("Landlord Dice\nVersion 1.0.0"));
        Emu.key(Emu.RSK);
        Emu.state(6);
    }

    @Test
    public void j27ExitAsksAndNoGoesBack() throws Exception {
        Emu.select(4);
        Emu.state(7);
        assertEquals(Arrays.asList("Yes", "No"), Emu.items());
        // The focus starts on No, so FIRE returns to the main menu.
        Emu.key(Emu.FIRE);
        Emu.state(6);
        // The right soft key on the main menu also opens the exit question.
        Emu.key(Emu.RSK);
        Emu.state(7);
        // UP moves the focus to Yes, and FIRE on Yes ends the MIDlet.
        Emu.key(Emu.UP);
        Emu.pressToClose(Emu.FIRE);
    }
}
