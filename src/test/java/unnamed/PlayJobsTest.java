/*
 * Plays one game of a human (player 0) and a computer (player 1) through the turn jobs. These are
 * rolling, rent, buying, cards, prison, ending the turn with a save, and the computer's own turn.
 * Tests run in name order on one shared game, so each starts from the board, cash and current
 * player the previous one left. Tests that change owners or buildings for a single check put them
 * back before returning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5 roll, J6 land, J7 buy, J10 cards, J11 prison, J19 end turn, J20 computer turn: a human and a computer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    /**
     * Runs once for the class, so no test gets a fresh game and the fixed method order matters.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Emu.newGame(0, 2);
        Play.record();
        Play.settle();
    }

    @Test
    public void j05RollWalkPassStartAndRollAgainOnDoubles() throws Exception {
        // Player 0 owns 5 and 11 and stands on 35, so a 5+5 roll walks to (35+10)%40 = 5 and
        // passes the start; message 57 is formatted with the 200 it reports.
        Play.own(5, 0);
        Play.own(11, 0);
        Play.place(0, 35);
        Play.roll(5, 5);
        assertEquals(5, Play.stat(0, 3));
        assertEquals(1700, Play.stat(0, 17));
        assertTrue(Play.saw("rolls 10 (5 + 5)"));
        assertTrue(Play.saw(TextTable.getFormattedText(57, new String[] {GameTables.formatNumber(200, true)})));
        // One doubles roll leaves stat 8 at 1, and MessageOverlay's win flag and dot count are
        // checked along with item 0.
        assertEquals(1, Play.stat(0, 8));
        assertTrue(MessageOverlay.isWin);
        assertEquals(2, MessageOverlay.dotCount);
        assertEquals(0, Play.item(0));
    }

    @Test
    public void j06RentGoesToTheOwner() throws Exception {
        // Square 3 belongs to player 1 with slot 5 set to 2, so a 1+2 roll from 0 lands there and
        // exactly 60 moves from player 0's cash to player 1's.
        Play.myTurn(0);
        Play.own(1, 1);
        Play.own(3, 1);
        BuildingData.writeSlot((byte) 3, 5, 2);
        int mine = Play.stat(0, 17), theirs = Play.stat(1, 17);
        Play.place(0, 0);
        Play.roll(1, 2);
        assertEquals(3, Play.stat(0, 3));
        assertEquals(mine - 60, Play.stat(0, 17));
        assertEquals(theirs + 60, Play.stat(1, 17));
        assertTrue(Play.saw(TextTable.getText(356 + 3) + " and pays "));
        assertFalse(MessageOverlay.isWin);
        // Slot 5 and both owners are reset because later tests in the same game expect squares 1
        // and 3 free.
        BuildingData.writeSlot((byte) 3, 5, 0);
        Play.own(1, -1);
        Play.own(3, -1);
    }

    @Test
    public void j07BuyTheSquare() throws Exception {
        // From 3, a 1+2 roll reaches the free square 6; item 3 reads 1 while the buy is offered
        // and 0 after choice 6 buys it for 100.
        Play.myTurn(0);
        int mine = Play.stat(0, 17);
        Play.place(0, 3);
        Play.roll(1, 2);
        assertEquals(1, Play.item(3));
        Play.choose(6);
        Play.settle();
        assertEquals(0, Play.owner(6));
        assertEquals(mine - 100, Play.stat(0, 17));
        assertEquals(0, Play.item(3));
    }

    @Test
    public void j10CardsOfBothDecks() throws Exception {
        Play.myTurn(0);
        // The next entry of bag 0 is overwritten with card 2 before the 1+1 roll from 5, which
        // leaves stat 24 at 2.
        TileTable.shuffleBag[0][TileTable.bagIndex[0]] = 2;
        Play.place(0, 5);
        Play.roll(1, 1);
        assertEquals(2, Play.stat(0, 24));
        int mine = Play.stat(0, 17), theirs = Play.stat(1, 17);
        // Bag 1 is forced to card 8 for the landing on 17 (14+3), after which 50 has moved from
        // player 1 to player 0.
        TileTable.shuffleBag[1][TileTable.bagIndex[2]] = 8;
        Play.place(0, 14);
        Play.roll(1, 2);
        assertEquals(mine + 50, Play.stat(0, 17));
        assertEquals(theirs - 50, Play.stat(1, 17));
    }

    @Test
    public void j11LeavePrisonWithTheKeptCard() throws Exception {
        // From 27 a 1+2 roll reaches 30, which leaves player 0 on square 10 with stat 1 at 1; on
        // the next turn choice 2 clears stat 1 and sets stat 24 to -1.
        Play.myTurn(0);
        Play.place(0, 27);
        Play.roll(1, 2);
        assertEquals(10, Play.stat(0, 3));
        assertEquals(1, Play.stat(0, 1));
        Play.myTurn(0);
        assertEquals(0, Play.item(2));
        Play.choose(2);
        Play.settle();
        assertEquals(0, Play.stat(0, 1));
        assertEquals(-1, Play.stat(0, 24));
        // (i+16)%17 is the bag entry just before bagIndex[1], wrapping over 17 entries (index 0
        // gives 16), where card 2 is expected to have gone back.
        assertEquals(2, TileTable.shuffleBag[0][(TileTable.bagIndex[1] + 16) % 17]);
        assertTrue(Play.saw(TextTable.getText(80)));
    }

    @Test
    public void j19EndTheTurnAndSave() throws Exception {
        // After a 4+6 roll, choice 3 ends the turn; record 1 of store "s" is polled for up to 5 s
        // until its byte 9 reads 1, then byte 8 and the new current player are checked.
        Play.roll(4, 6);
        Play.choose(3);
        Emu.waitFor("saved", new Emu.Cond() { public boolean ok() { return RecordStoreUtil.readRecord("s", 1)[9] == 1; } }, 5000);
        assertEquals(1, GameState.selected);
        assertEquals(2, RecordStoreUtil.readRecord("s", 1)[8]);
    }

    @Test
    public void j20TheComputerTakesItsTurn() throws Exception {
        // Waits up to 20 s for item 4 to read 0 and bit 0x20 of player 1's stat 27 to be set, then
        // checks the menu items and LoadThread's phase.
        Emu.waitFor("continue", new Emu.Cond() { public boolean ok() { return Play.item(4) == 0 && (Play.stat(1, 27) & 0x20) != 0; } }, 20000);
        assertEquals(2, Play.item(0));
        assertEquals(2, Play.item(3));
        assertEquals(0, Play.item(9));
        assertEquals(4, LoadThread.phase);
        // The computer's dice are forced to 1+2 from 11, so Fire makes it land on 14; the wait
        // needs both the owner change and a cash change before the 160 is checked.
        int theirs = Play.stat(1, 17);
        Play.place(1, 11);
        Play.dice(1, 2);
        Emu.key(Emu.FIRE);
        Play.until("bought", new Emu.Cond() { public boolean ok() { return Play.owner(14) == 1 && Play.stat(1, 17) != theirs; } });
        assertEquals(theirs - 160, Play.stat(1, 17));
        Play.myTurn(0);
        // in debt, the computer mortgages its cheapest square (1) before its station (5)
        Play.own(1, 1);
        Play.own(5, 1);
        // Play.cash(1, -20) is applied before player 0 ends the turn with a 4+6 roll, and the test
        // then waits for player 1's cash to reach 0 or more.
        Play.cash(1, -20);
        Play.place(0, 0);
        Play.roll(4, 6);
        Play.choose(3);
        Play.until("cash raised", new Emu.Cond() { public boolean ok() { return Play.stat(1, 17) >= 0; } });
        assertEquals(2, BuildingData.readSlot((byte) 1, 1));
        assertEquals(1, BuildingData.readSlot((byte) 5, 1));
    }
}
