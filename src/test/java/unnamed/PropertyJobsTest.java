package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    // ---- helpers shared with the other property/trade test classes ----

    /** The text of the message overlay, or null. */
    static String msg() {
        return ((String[]) MessageOverlay.buffers[1])[0];
    }

    static boolean rests(int... states) {
        if (GameState.state == 7) {
            return true;
        }
        if (MessageOverlay.timer >= 0 && MessageOverlay.phase != -1 || Battle.worker != null) {
            return false;
        }
        for (int s : states) {
            if (GameState.state == s) {
                return true;
            }
        }
        return false;
    }

    /** Closes messages (Fire) until the game rests, without a message, in one of the sub-states (0 by default). */
    static void settle(int... states) throws Exception {
        final int[] sts = states.length == 0 ? new int[] {0} : states;
        for (int n = 0; ; n++) {
            assertTrue("too many messages", n < 12);
            Emu.waitFor("the game to rest", new Emu.Cond() { public boolean ok() throws Exception {
                if (!rests(sts)) {
                    return false;
                }
                Thread.sleep(150);
                return rests(sts);
            } }, 30000);
            if (GameState.state != 7) {
                return;
            }
            Emu.waitFor("a message to wait for a key", new Emu.Cond() { public boolean ok() {
                return GameState.state != 7 || MessageOverlay.phase == 4; } }, 15000);
            if (GameState.state == 7) {
                Emu.key(Emu.FIRE);
            }
            Emu.waitFor("the message to close", new Emu.Cond() { public boolean ok() {
                return GameState.state != 7 || MessageOverlay.phase != 4; } }, 5000);
        }
    }

    /** Waits for a message containing the text and returns it. */
    static String waitMsg(final String part) throws Exception {
        Emu.waitFor("message '" + part + "'", new Emu.Cond() { public boolean ok() {
            return GameState.state == 7 && msg() != null && msg().contains(part); } }, 30000);
        return msg();
    }

    /** Selects the item with text id t in the turn menu (settles first). */
    static void choose(int t) throws Exception {
        settle();
        String text = TextTable.getText(t);
        Object[] list = MenuController.mainItems;
        String[] all = (String[]) list[1];
        int idx = -1;
        for (int i = 0; i < TextWindow.readField(list, 11); i++) {
            if (text.equals(all[i]) && ListPanel.getItemValue(list, i, 4) != 2) {
                idx = i;
            }
        }
        assertTrue("menu item " + t + " shown", idx >= 0);
        assertEquals("menu item " + t + " enabled", 0, ListPanel.getItemValue(list, idx, 4));
        for (int n = 0; TextWindow.readField(list, 27) != idx; n++) {
            assertTrue(n < 15);
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    /** Rolls the given dice with the game's pending-roll path and waits for the walk to end. */
    static void roll(int a, int b) throws Exception {
        settle();
        final int p = GameState.selected;
        final int to = (Emu.stat(p, 3) + a + b) % 40;
        GameState.dice[1] = (byte) a;
        GameState.dice[3] = (byte) b;
        GameState.rollDice = false;
        choose(84);
        Emu.waitFor("the walk to square " + to, new Emu.Cond() { public boolean ok() {
            return Emu.stat(p, 3) == to && Emu.stat(p, 5) == 0 && GameState.state != 2 && GameState.state != 3
                    && GameState.state != 4; } }, 30000);
    }

    static void own(int player, int... squares) {
        for (int s : squares) {
            BuildingData.setTarget((byte) s, (byte) player);
        }
    }

    static int owner(int square) {
        return BuildingData.readSlot((byte) square, 2);
    }

    static int level(int square) {
        return BuildingData.readSlot((byte) square, 5);
    }

    static int cash(int player) {
        return Emu.stat(player, 17);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.key(code);
        }
    }

    /** In an auction, waits for the human's turn to act (menu shown, no message, no computer thinking). */
    static void auctionTurn() throws Exception {
        for (int n = 0; n < 12; n++) {
            settle();
            if (TurnController.bufferLength == 0 || Battle.getStat(TurnController.selected, 0) == 0
                    && TurnController.lastSelected != TurnController.selected) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no human turn in the auction");
    }

    // ---- jobs ----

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
        auctionTurn();
        Emu.key(Emu.FIRE); // bid
        assertEquals(1, TurnController.state);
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
        boolean computerBid = TurnController.score == 68;
        int winner = 0;
        int price = 61;
        if (computerBid) {
            assertEquals(75, TurnController.threshold);
            auctionTurn();
            Emu.key(Emu.DOWN);
            Emu.key(Emu.FIRE); // pass
            winner = 1;
            price = 68;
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
        auctionTurn();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // pass
        assertTrue(waitMsg("Nobody bought").contains(TextTable.getText(356 + 39)));
        Battle.updateStat((byte) 1, 17, computerCash);
        settle();
        Emu.waitFor("the queue to empty", new Emu.Cond() { public boolean ok() { return TurnController.bufferLength == 0; } }, 5000);
        assertEquals(-1, owner(39));
        assertEquals(1, MenuController.mode);
    }

    /** Opens player 0's build/mortgage screen from the turn menu. */
    static void openProperties() throws Exception {
        choose(81);
        assertEquals(2, MenuController.mode);
        Emu.key(Emu.FIRE);
        settle();
        assertEquals(4, MenuController.mode);
        assertEquals(0, LevelScreen.currentSide);
    }

    /** From the rows of the build screen back to its header, then confirm (83). */
    static void confirmProperties() throws Exception {
        for (int n = 0; !LevelScreen.awaitingStart; n++) {
            assertTrue(n < 12);
            Emu.key(Emu.UP);
        }
        Emu.key(Emu.FIRE);
        assertEquals(4, LevelScreen.phase);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j12BuildAndSellEvenlyThenConfirmOrDiscard() throws Exception {
        own(0, 6, 8, 9);
        final int c = cash(0);
        final int houses = GameState.difficulty;
        openProperties();
        keys(Emu.DOWN, 2); // the light group: squares 9, 8, 6
        Emu.key(Emu.FIRE);
        assertEquals(1, LevelScreen.phase);
        Emu.key(Emu.FIRE); // Build
        assertEquals(2, LevelScreen.phase);
        keys(Emu.UP, 2); // two on square 9: the others are raised first
        assertEquals(2, level(9));
        assertEquals(1, level(8));
        assertEquals(1, level(6));
        assertEquals(c - 4 * 50, cash(0));
        assertEquals(houses - 4, GameState.difficulty);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.UP); // square 8 to 2
        assertEquals(2, level(8));
        assertEquals(c - 5 * 50, cash(0));
        Emu.key(Emu.DOWN); // and back: a house built on this screen is refunded in full
        assertEquals(1, level(8));
        assertEquals(c - 4 * 50, cash(0));
        Emu.key(Emu.FIRE); // keep the row
        assertEquals(0, LevelScreen.phase);
        confirmProperties();
        assertEquals(2, level(9));
        assertEquals(c - 200, cash(0));
        assertEquals(houses - 4, GameState.difficulty);

        // more than the bank's stock: message 109 blocks confirming; leaving discards
        GameState.difficulty = 1;
        openProperties();
        keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.UP); // squares 8 and 6 to 2, square 9 to 3
        assertEquals(3, level(9));
        assertEquals(-2, GameState.difficulty);
        assertEquals(c - 200 - 3 * 50, cash(0));
        Emu.key(Emu.FIRE);
        keys(Emu.UP, 2);
        Emu.key(Emu.FIRE);
        assertEquals(TextTable.getText(109), waitMsg("bank"));
        settle();
        assertEquals(4, MenuController.mode);
        Emu.key(Emu.RSK); // leave without saving?
        assertTrue(LevelScreen.inPopup);
        Emu.key(Emu.FIRE);
        assertEquals(1, MenuController.mode);
        assertEquals(2, level(9));
        assertEquals(1, level(8));
        assertEquals(1, GameState.difficulty);
        assertEquals(c - 200, cash(0));
        GameState.difficulty = (byte) (houses - 4);
    }

    @Test
    public void j13MortgageSellsBuildingsFirstThenUnmortgage() throws Exception {
        final int c = cash(0);
        final int houses = GameState.difficulty;
        openProperties();
        keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // Mortgage
        assertEquals(3, LevelScreen.phase);
        Emu.key(Emu.UP); // square 9 (price 120): its group's 4 houses go at half price first
        assertEquals(2, BuildingData.readSlot((byte) 9, 1));
        assertEquals(0, level(9) + level(8) + level(6));
        assertEquals(houses + 4, GameState.difficulty);
        assertEquals(c + 60 + 4 * 25, cash(0));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.UP); // square 8 (price 100)
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
        assertEquals(c + 160 + 50, cash(0));
        Emu.key(Emu.FIRE);
        confirmProperties();
        assertEquals(2, BuildingData.readSlot((byte) 9, 1));

        // unmortgaging a square mortgaged before the screen opened costs half plus 10 %
        openProperties();
        keys(Emu.DOWN, 2);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.UP);
        assertEquals(1, BuildingData.readSlot((byte) 9, 1));
        assertEquals(c + 210 - 66, cash(0));
        Emu.key(Emu.FIRE);
        confirmProperties();
        assertEquals(1, BuildingData.readSlot((byte) 9, 1));
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
    }
}
