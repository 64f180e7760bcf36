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
                press(Emu.FIRE);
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
            press(Emu.DOWN);
        }
        press(Emu.FIRE);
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

    /** Presses a key and waits until the game thread has had a frame with it. */
    static void press(int code) throws Exception {
        Emu.key(code);
        Emu.waitFor("the key to be read", new Emu.Cond() { public boolean ok() { return KeyInput.pendingKeys == 0; } }, 10000);
        final long f = com.ixvovio.game.GameMIDletMono2.currentFrameTime;
        Emu.waitFor("a frame", new Emu.Cond() { public boolean ok() {
            return com.ixvovio.game.GameMIDletMono2.currentFrameTime != f || com.ixvovio.game.GameMIDletMono2.gameThread == null; } }, 10000);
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

    /** In an auction, the human picks item i: 0 bid, 1 pass, 2 view deed. */
    static void auction(int i) throws Exception {
        auctionTurn();
        for (int n = 0; TextWindow.readField(TurnController.items, 27) != i; n++) {
            assertTrue(n < 4);
            press(Emu.DOWN);
        }
        press(Emu.FIRE);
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
        auction(0);
        assertEquals(1, TurnController.state);
        assertEquals(1, NumberPicker.minValue);
        assertEquals(1500, NumberPicker.maxValue);
        press(Emu.LEFT); // tens
        keys(Emu.UP, 6);
        assertEquals(61, NumberPicker.value);
        press(Emu.FIRE);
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
            auction(1);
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
        auction(1);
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
        press(Emu.FIRE);
        settle();
        assertEquals(4, MenuController.mode);
        assertEquals(0, LevelScreen.currentSide);
    }

    /** From the rows of the build screen back to its header, then confirm (83). */
    static void confirmProperties() throws Exception {
        for (int n = 0; !LevelScreen.awaitingStart; n++) {
            assertTrue(n < 12);
            press(Emu.UP);
        }
        press(Emu.FIRE);
        assertEquals(4, LevelScreen.phase);
        press(Emu.DOWN);
        press(Emu.FIRE);
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j12BuildAndSellEvenlyThenConfirmOrDiscard() throws Exception {
        own(0, 6, 8, 9);
        final int c = cash(0);
        final int houses = GameState.difficulty;
        openProperties();
        keys(Emu.DOWN, 2); // the light group: squares 9, 8, 6
        press(Emu.FIRE);
        assertEquals(1, LevelScreen.phase);
        press(Emu.FIRE); // Build
        assertEquals(2, LevelScreen.phase);
        keys(Emu.UP, 2); // two on square 9: the others are raised first
        assertEquals(2, level(9));
        assertEquals(1, level(8));
        assertEquals(1, level(6));
        assertEquals(c - 4 * 50, cash(0));
        assertEquals(houses - 4, GameState.difficulty);
        press(Emu.RIGHT);
        press(Emu.UP); // square 8 to 2
        assertEquals(2, level(8));
        assertEquals(c - 5 * 50, cash(0));
        press(Emu.DOWN); // and back: a house built on this screen is refunded in full
        assertEquals(1, level(8));
        assertEquals(c - 4 * 50, cash(0));
        press(Emu.FIRE); // keep the row
        assertEquals(0, LevelScreen.phase);
        confirmProperties();
        assertEquals(2, level(9));
        assertEquals(c - 200, cash(0));
        assertEquals(houses - 4, GameState.difficulty);

        // more than the bank's stock: message 109 blocks confirming; leaving discards
        GameState.difficulty = 1;
        openProperties();
        keys(Emu.DOWN, 2);
        press(Emu.FIRE);
        press(Emu.FIRE);
        press(Emu.UP); // squares 8 and 6 to 2, square 9 to 3
        assertEquals(3, level(9));
        assertEquals(-2, GameState.difficulty);
        assertEquals(c - 200 - 3 * 50, cash(0));
        press(Emu.FIRE);
        keys(Emu.UP, 2);
        press(Emu.FIRE);
        assertEquals(TextTable.getText(109), waitMsg("bank"));
        settle();
        assertEquals(4, MenuController.mode);
        press(Emu.RSK); // leave without saving?
        assertTrue(LevelScreen.inPopup);
        press(Emu.FIRE);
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
        press(Emu.FIRE);
        press(Emu.DOWN);
        press(Emu.FIRE); // Mortgage
        assertEquals(3, LevelScreen.phase);
        press(Emu.UP); // square 9 (price 120): its group's 4 houses go at half price first
        assertEquals(2, BuildingData.readSlot((byte) 9, 1));
        assertEquals(0, level(9) + level(8) + level(6));
        assertEquals(houses + 4, GameState.difficulty);
        assertEquals(c + 60 + 4 * 25, cash(0));
        press(Emu.RIGHT);
        press(Emu.UP); // square 8 (price 100)
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
        assertEquals(c + 160 + 50, cash(0));
        press(Emu.FIRE);
        confirmProperties();
        assertEquals(2, BuildingData.readSlot((byte) 9, 1));

        // unmortgaging a square mortgaged before the screen opened costs half plus 10 %
        openProperties();
        keys(Emu.DOWN, 2);
        press(Emu.FIRE);
        press(Emu.DOWN);
        press(Emu.FIRE);
        press(Emu.UP);
        assertEquals(1, BuildingData.readSlot((byte) 9, 1));
        assertEquals(c + 210 - 66, cash(0));
        press(Emu.FIRE);
        confirmProperties();
        assertEquals(1, BuildingData.readSlot((byte) 9, 1));
        assertEquals(2, BuildingData.readSlot((byte) 8, 1));
    }

    /** The deed texts built for the card shown last (title, rows and values). */
    static String deed() {
        return ((String[]) BuildingData.titlePanel[1])[0] + "|" + ((String[]) BuildingData.infoPanel[1])[0] + "|"
                + ((String[]) BuildingData.costPanel[1])[0] + "|" + ((String[]) BuildingData.effectPanel[1])[0];
    }

    static void assertDeed(int square) {
        String d = deed();
        String name = TextTable.getText(356 + square);
        assertTrue(d, d.startsWith((name.indexOf(',') < 0 ? name : name.substring(0, name.indexOf(','))) + "|"));
        int price = BuildingData.readSlot((byte) square, 3);
        assertTrue(d, d.contains(TextTable.getText(27) + " " + GameTables.formatNumber(price / 2, true)));
        assertTrue(d, d.contains(TextTable.getText(26).toUpperCase() + " " + GameTables.formatNumber(BuildingData.readSlot((byte) square, 6), true)));
        assertTrue(d, d.contains(TextTable.getText(31)) && d.contains(TextTable.getText(33)));
        String houses = GameTables.formatNumber((square / 10 + 1) * 50, true);
        assertTrue(d, d.contains(TextTable.getText(28).replace("%U", houses)));
    }

    static String where() {
        return "state " + GameState.state + " saved " + GameState.savedState + " sel " + GameState.selected + " menu " + MenuController.mode
                + " msg " + msg() + " phase " + MessageOverlay.phase + " timer " + MessageOverlay.timer + " auction " + TurnController.bufferLength
                + " worker " + Battle.worker + " flags " + Emu.stat(GameState.selected, 27) + " pos " + Emu.stat(GameState.selected, 3)
                + " cash " + cash(0) + "/" + cash(1) + " bid " + TurnController.state + "/" + TurnController.selected + "/"
                + TurnController.lastSelected + "/" + TurnController.score + " trade " + BattleField.menuMode + "/" + BattleField.turnPhase;
    }

    static void waitFor(String what, Emu.Cond c, long ms) throws Exception {
        try {
            Emu.waitFor(what, c, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + where());
        }
    }

    /** Ends the human's turn and waits until the computer has played and it is the human's turn again. */
    static void computerTurn() throws Exception {
        choose(87);
        Emu.waitFor("the computer's turn", new Emu.Cond() { public boolean ok() { return GameState.selected == 1; } }, 10000);
        long end = System.currentTimeMillis() + 120000;
        while (GameState.selected != 0 || !rests(0)) {
            assertTrue("the computer's turn ends: " + where(), System.currentTimeMillis() < end);
            if (GameState.state == 7 && MessageOverlay.phase == 4) {
                press(Emu.FIRE);
            } else if (GameState.selected == 1 && rests(0) && MenuController.mode == 1 && (Emu.stat(1, 27) & 0x20) != 0) {
                choose(88); // let the computer go on
            } else if (GameState.state == 5 && BattleField.turnPhase == 0 && !BattleField.inPrompt) {
                press(Emu.RSK); // a computer's deal: leave it
            } else if (GameState.state == 5 && BattleField.inPrompt) {
                press(Emu.FIRE);
            }
            Thread.sleep(100);
        }
        settle();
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
        press(Emu.RSK);
        assertEquals(1, MenuController.mode);
        choose(91);
        auction(2);
        assertEquals(2, TurnController.state);
        assertDeed(sq);
        press(Emu.RSK);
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
            press(Emu.DOWN); // along a side to the bottom row
        }
        while (BoardScreen.cursorTile() != 9) {
            press(BoardScreen.cursorTile() < 9 ? Emu.LEFT : Emu.RIGHT);
        }
        press(Emu.RIGHT);
        assertEquals(8, BoardScreen.cursorTile());
        press(Emu.LEFT);
        assertEquals(9, BoardScreen.cursorTile());
        assertEquals(0, BoardScreen.selectedIndex); // square 9 is player 0's
        press(Emu.FIRE);
        assertEquals(2, GameFlow.state);
        assertDeed(9);
        press(Emu.RSK);
        assertEquals(0, GameFlow.state);
        // the info panel: a player's token, name and cash, then their holdings, read-only
        press(Emu.DOWN);
        assertEquals(0, BoardScreen.cursorIndex);
        press(Emu.RIGHT);
        assertEquals(1, BoardScreen.selectedIndex);
        press(Emu.RIGHT);
        assertEquals(-1, BoardScreen.selectedIndex); // nobody
        press(Emu.LEFT);
        press(Emu.LEFT);
        assertEquals(0, BoardScreen.selectedIndex);
        press(Emu.FIRE);
        assertEquals(1, GameFlow.state);
        assertEquals(1, LevelScreen.mode);
        assertEquals(0, LevelScreen.currentSide);
        int c = cash(0);
        keys(Emu.DOWN, 2); // the light group
        press(Emu.FIRE); // its first square's deed
        assertEquals(2, GameFlow.state);
        assertDeed(9);
        press(Emu.RSK);
        assertEquals(1, GameFlow.state);
        press(Emu.RSK);
        assertEquals(0, GameFlow.state);
        assertEquals(c, cash(0));
        press(Emu.RSK);
        assertEquals(1, MenuController.mode);
    }

    @Test
    public void j18BoardOverview() throws Exception {
        settle();
        press('*');
        assertEquals(6, GameState.state);
        int y = Scroller.position[3];
        press(Emu.DOWN);
        assertTrue(Scroller.position[3] > y);
        int x = Scroller.position[2];
        press(Emu.LEFT);
        assertTrue(Scroller.position[2] < x);
        Emu.waitFor("each player's holdings in turn", new Emu.Cond() { public boolean ok() { return GameState.cursorSlot == 1; } }, 10000);
        press(Emu.RSK);
        settle();
        assertEquals(1, MenuController.mode);
        press('*');
        assertEquals(6, GameState.state);
        press('*');
        settle();
        assertEquals(1, MenuController.mode);
    }
}
