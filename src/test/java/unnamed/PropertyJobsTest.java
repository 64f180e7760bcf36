package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PropertyPlay.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J8 J9 J12 J13 J16 J17 J18 with a human (player 0) and a computer (player 1, level 100). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertyJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Thread.sleep(500); // the menu's input reset follows the state change
        Emu.newGame(0, 3);
    }

    @Test
    public void j08DeclineStartsAnAuction() throws Exception {
        roll(1, 2);
        settle();
        assertEquals(-1, owner(3));
        choose(91);
        String m = msg();
        assertTrue(m, m.startsWith("Rocket does not buy Cobble Row.") && m.contains(TextTable.getText(66)));
        assertTrue("declined mark", (Emu.stat(0, 27) & 0x80) != 0);
        assertEquals(1, TurnController.bufferLength);
        assertEquals(3, TurnController.buffer[0]);
        assertEquals(0, TurnController.selected);
    }

    @Test
    public void j09AuctionBidPassComputerAndNextSquare() throws Exception {
        TurnController.pushByte((byte) 39); // a second square waits in the queue
        auction(0);
        assertEquals(1, NumberPicker.minValue);
        assertEquals(1500, NumberPicker.maxValue);
        Emu.key(Emu.LEFT); // tens
        keys(Emu.UP, 6);
        assertEquals(61, NumberPicker.value);
        Emu.key(Emu.FIRE);
        assertTrue(waitMsg("bids").contains("Rocket bids"));
        assertEquals(61, TurnController.score);
        assertEquals(68, TurnController.threshold);
        // the computer answers with a bid of the minimum or a pass
        Emu.waitFor("the computer", new Emu.Cond() { public boolean ok() {
            return TurnController.selected == 0 && Battle.worker == null; } }, 30000);
        int winner = 0;
        int price = TurnController.score;
        if (price == 68) { // the computer bid: the human passes
            assertEquals(75, TurnController.threshold);
            auction(1);
            winner = 1;
        }
        waitMsg(" wins ");
        assertEquals(winner, owner(3));
        assertEquals(1500 - price, cash(winner));
        assertEquals(1500, cash(1 - winner));
        // the next queued square follows; nobody buys it (the computer has no cash to bid)
        final int computerCash = cash(1);
        Battle.updateStat((byte) 1, 17, 0);
        Emu.waitFor("the next square", new Emu.Cond() { public boolean ok() {
            return TurnController.buffer[0] == 39 && TurnController.bufferLength == 1; } }, 30000);
        auction(1);
        assertTrue(waitMsg("Nobody bought").contains(TextTable.getText(356 + 39)));
        Battle.updateStat((byte) 1, 17, computerCash);
        settle();
        Emu.waitFor("the queue to empty", new Emu.Cond() { public boolean ok() { return TurnController.bufferLength == 0; } }, 5000);
        assertEquals(-1, owner(39));
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j12BuildAndSellEvenlyThenConfirmOrDiscard() throws Exception {
        own(0, 6, 8, 9);
        final int c = cash(0);
        final int houses = GameState.difficulty;
        openProperties();
        editRow(1, false); // the light group: squares 9, 8, 6
        keys(Emu.UP, 2); // two on square 9: the others are raised first
        assertEquals("2,1,1", level(9) + "," + level(8) + "," + level(6));
        assertEquals(c - 4 * 50, cash(0));
        assertEquals(houses - 4, GameState.difficulty);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.UP); // square 8 to 2
        assertEquals(2, level(8));
        assertEquals(c - 5 * 50, cash(0));
        Emu.key(Emu.DOWN); // and back: a house built on this screen is refunded in full
        assertEquals(c - 4 * 50, cash(0));
        confirmProperties();
        assertEquals("2,1,1", level(9) + "," + level(8) + "," + level(6));
        assertEquals(c - 200, cash(0));
        // more than the bank's stock: message 109 blocks confirming; leaving discards
        GameState.difficulty = 1;
        openProperties();
        editRow(1, false);
        Emu.key(Emu.UP); // squares 8 and 6 to 2, square 9 to 3
        assertEquals(-2, GameState.difficulty);
        assertEquals(c - 200 - 3 * 50, cash(0));
        Emu.key(Emu.FIRE);
        pressUntil(Emu.UP, new Emu.Cond() { public boolean ok() { return LevelScreen.awaitingStart; } }, 4);
        Emu.key(Emu.FIRE);
        assertEquals(TextTable.getText(109), waitMsg("bank"));
        settle();
        assertEquals(4, MenuController.mode);
        Emu.key(Emu.RSK); // leave without saving?
        assertTrue(LevelScreen.inPopup);
        Emu.key(Emu.FIRE);
        assertEquals(1, MenuController.mode);
        assertEquals("2,1,1", level(9) + "," + level(8) + "," + level(6));
        assertEquals(1, GameState.difficulty);
        assertEquals(c - 200, cash(0));
        GameState.difficulty = (byte) (houses - 4);
    }

    @Test
    public void j13MortgageSellsBuildingsFirstThenUnmortgage() throws Exception {
        final int c = cash(0);
        final int houses = GameState.difficulty;
        openProperties();
        editRow(1, true);
        Emu.key(Emu.UP); // square 9 (price 120): its group's 4 houses go at half price first
        assertEquals(2, BuildingData.readSlot((byte) 9, 1));
        assertEquals(0, level(9) + level(8) + level(6));
        assertEquals(houses + 4, GameState.difficulty);
        assertEquals(c + 60 + 4 * 25, cash(0));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.UP); // square 8 (price 100)
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
        assertEquals(c + 160 + 50, cash(0));
        confirmProperties();
        // unmortgaging a square mortgaged before the screen opened costs half plus 10 %
        openProperties();
        editRow(1, true);
        Emu.key(Emu.UP);
        assertEquals(1, BuildingData.readSlot((byte) 9, 1));
        assertEquals(c + 210 - 66, cash(0));
        confirmProperties();
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
    }

    @Test
    public void j16DeedFromTheTurnMenuAndTheAuction() throws Exception {
        computerTurn();
        int from = Emu.stat(0, 3);
        int d = 3;
        while (BuildingData.categoryOf((byte) ((from + d) % 40)) != 5 || owner((from + d) % 40) != -1) {
            d++;
            assertTrue(d <= 11);
        }
        final int sq = (from + d) % 40;
        roll(1, d - 1);
        settle();
        choose(92);
        assertEquals(6, MenuController.mode);
        assertDeed(sq);
        Emu.key(Emu.RSK);
        assertEquals(1, MenuController.mode);
        choose(91);
        auction(2);
        assertEquals(2, TurnController.state);
        assertDeed(sq);
        Emu.key(Emu.RSK);
        assertEquals(0, TurnController.state);
        while (TurnController.bufferLength > 0) {
            auction(1); // the human passes until the auction ends
            auctionTurn();
        }
        settle();
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j17BoardBrowserDeedsAndHoldings() throws Exception {
        choose(94);
        assertEquals(3, MenuController.mode);
        settle(); // tip 116
        assertEquals(Emu.stat(0, 3), BoardScreen.cursorTile());
        while (BoardScreen.cursorRow != 0) {
            Emu.key(Emu.DOWN); // along a side to the bottom row
        }
        while (BoardScreen.cursorTile() != 9) {
            Emu.key(BoardScreen.cursorTile() < 9 ? Emu.LEFT : Emu.RIGHT);
        }
        Emu.key(Emu.RIGHT);
        assertEquals(8, BoardScreen.cursorTile());
        Emu.key(Emu.LEFT);
        assertEquals(0, BoardScreen.selectedIndex); // square 9 is player 0's
        Emu.key(Emu.FIRE);
        assertEquals(2, GameFlow.state);
        assertDeed(9);
        Emu.key(Emu.RSK);
        assertEquals(0, GameFlow.state);
        // the info panel: a player's token, name and cash, then their holdings, read-only
        Emu.key(Emu.DOWN);
        assertEquals(0, BoardScreen.cursorIndex);
        Emu.key(Emu.RIGHT);
        assertEquals(1, BoardScreen.selectedIndex);
        Emu.key(Emu.RIGHT);
        assertEquals(-1, BoardScreen.selectedIndex); // nobody
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(0, BoardScreen.selectedIndex);
        Emu.key(Emu.FIRE);
        assertEquals(1, GameFlow.state);
        assertEquals("1,0", LevelScreen.mode + "," + LevelScreen.currentSide);
        keys(Emu.DOWN, 2); // the light group
        Emu.key(Emu.FIRE); // its first square's deed
        assertEquals(2, GameFlow.state);
        assertDeed(9);
        Emu.key(Emu.RSK);
        assertEquals(1, GameFlow.state);
        Emu.key(Emu.RSK);
        assertEquals(0, GameFlow.state);
        Emu.key(Emu.RSK);
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j18BoardOverview() throws Exception {
        settle();
        Emu.key('*');
        assertEquals(6, GameState.state);
        // a frame pans by whole pixels rounded down, so up and left move on the quickest frames too;
        // the pan stops at the board's edges, 208 and 416 px from the centre
        final int y = Scroller.position[3];
        pressUntil(y >> 10 > -208 ? Emu.UP : Emu.DOWN, new Emu.Cond() { public boolean ok() { return Scroller.position[3] != y; } }, 3);
        final int x = Scroller.position[2];
        pressUntil(x >> 10 > -416 ? Emu.LEFT : Emu.RIGHT, new Emu.Cond() { public boolean ok() { return Scroller.position[2] != x; } }, 3);
        Emu.waitFor("each player's holdings in turn", new Emu.Cond() { public boolean ok() { return GameState.cursorSlot == 1; } }, 10000);
        Emu.key(Emu.RSK);
        settle();
        assertEquals(1, MenuController.mode);
        Emu.key('*');
        assertEquals(6, GameState.state);
        Emu.key('*');
        settle();
        assertEquals(1, MenuController.mode);
    }
}
