/*
 * Plays one game with a human and two computers (controller 2) and checks the end of the game. The
 * human declares bankruptcy, the computers play on without the human, and then one computer cannot
 * pay, so the other wins. The tests run in name order on the same game, so each one starts where
 * the one before it stopped. Play.record runs before any turn, so Play.saw and Play.said can see
 * every message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J21 bankruptcy and J22 the winner: a human and two computers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Emu.newGame(0, 2, 2);
        Play.record();
        Play.settle();
    }

    @Test
    public void j21TheHumanDeclaresBankruptcyToTheBank() throws Exception {
        // Cells 6 and 8 go to the human, with level 1 on cell 6, so the test can check that all of
        // it goes back to the bank.
        Play.own(6, 0);
        Play.own(8, 0);
        BuildingData.writeSlot((byte) 6, 5, 1);
        Play.cash(0, 50);
        // From 35 a roll of 1 + 2 lands on 38. There the 50 in cash drops to -25, and item 3 of
        // the list is greyed.
        Play.place(0, 35);
        Play.roll(1, 2);
        assertEquals(-25, Play.stat(0, 17));
        assertEquals(1, Play.item(3));
        Play.choose(5);
        Play.until("next turn and auction", new Emu.Cond() { public boolean ok() {
            return GameState.selected == 1 && TurnController.bufferLength == 2; } });
        // Status 2 marks the human as out. The two cells have no owner and no level again, and
        // they wait in TurnController.buffer to be auctioned.
        assertEquals(2, Play.stat(0, 1));
        assertEquals(0, Play.stat(0, 17));
        assertEquals(-1, Play.owner(6));
        assertEquals(-1, Play.owner(8));
        assertEquals(0, BuildingData.readSlot((byte) 6, 5));
        assertEquals(6, TurnController.buffer[0]);
        assertEquals(8, TurnController.buffer[1]);
        // The token name is text 308 plus the player's token stat (26).
        assertTrue(Play.saw(TextTable.getTextWithArg(72, TextTable.getText(308 + Play.stat(0, 26)))));
        Play.until("auction over", new Emu.Cond() { public boolean ok() { return TurnController.bufferLength == 0; } });
    }

    @Test
    public void j21zTheComputersPlayOnAfterTheLastHuman() throws Exception {
        // Player 2 and then player 1 must each get a turn, so a full round passes without the
        // human.
        Play.until("turns", new Emu.Cond() { public boolean ok() { return GameState.selected == 2; } });
        Play.until("turns", new Emu.Cond() { public boolean ok() { return GameState.selected == 1; } });
        assertEquals(-1, GameState.remaining);
        int shown = 0;
        for (String m : Play.said.toArray(new String[0])) {
            // Text 74 must have been shown exactly once.
            shown += m.equals(TextTable.getText(74)) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void j22AComputerCannotPayAndTheOtherWins() throws Exception {
        Play.own(37, 2);
        Play.own(39, 2);
        Play.own(1, 1);
        // Player 2 is deep in debt and lands on cell 1, which belongs to player 1. Player 2 is
        // then out, and its cells 37 and 39 pass to player 1.
        Play.cash(2, -2000);
        Play.place(2, 1);
        Play.until("winner and trophy", new Emu.Cond() { public boolean ok() {
            return Play.stat(1, 1) == 3 && Battle.units[4].source == Battle.frameSets[8][0]; } });
        assertEquals(2, Play.stat(2, 1));
        assertEquals(1, Play.owner(37));
        assertEquals(1, Play.owner(39));
        String name = TextTable.getText(308 + Play.stat(1, 26));
        Play.until("main menu", new Emu.Cond() { public boolean ok() { return GameStateManager.state == 6; } });
        assertTrue(Play.saw(TextTable.getFormattedText(73, new String[] {name, name, name})));
        // When the game ends, the save record is emptied, so the main menu no longer offers item
        // 88.
        assertTrue(RecordStoreUtil.getRecordSize2("s", 1) <= 0);
        assertFalse(Emu.items().contains(TextTable.getText(88)));
    }
}
