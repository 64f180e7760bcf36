/*
 * Helpers that drive the emulated game by key presses and poll its static state. The test classes
 * share them. Most steps call settle first, so keys reach the turn menu only when no message, coin
 * effect or background worker is active. Menu items are found by their text from TextTable rather
 * than by position. Cursors are moved one key at a time until a read-back field matches, with a
 * press limit that fails the test instead of looping. waitFor wraps Emu.waitFor so that a timeout
 * also reports the snapshot from where().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Key-driven steps shared by the property, trade and rule tests. */
final class PropertyPlay {
    private PropertyPlay() {
    }

    /**
     * First string of message buffer 1; it can be null, which waitMsg checks before matching.
     */
    static String msg() {
        return ((String[]) MessageOverlay.buffers[1])[0];
    }

    /** A message or its coins are on (paint puts GameState.state back for a frame, so it can't tell). */
    static boolean messageOn() {
        // && binds tighter than ||, so this holds for a timed message in any phase but -1, or
        // while the effect timer runs whatever the phase.
        return MessageOverlay.timer >= 0 && MessageOverlay.phase != -1 || MessageOverlay.effectTimer >= 0;
    }

    static boolean messageWaits() {
        // Phase 4 with a live timer is the state in which settle and close press Fire.
        return MessageOverlay.phase == 4 && MessageOverlay.timer >= 0;
    }

    /**
     * False while a message or effect is on or a worker thread exists. Otherwise true only if
     * GameState.state is one of the given values, so an empty list never rests.
     */
    static boolean rests(int... states) {
        if (messageOn() || Battle.worker != null) {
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
        // An empty argument list means sub-state 0.
        final int[] sts = states.length == 0 ? new int[] {0} : states;
        // Each round either returns at rest or dismisses one waiting message; more than 12 rounds
        // fails the test.
        for (int n = 0; ; n++) {
            assertTrue("too many messages", n < 12);
            waitFor("the game to rest", new Emu.Cond() { public boolean ok() throws Exception {
                // A message waiting for a key ends the wait at once so that it can be dismissed
                // below.
                if (messageWaits()) {
                    return true;
                }
                if (!rests(sts)) {
                    return false;
                }
                // The second check after 150 ms makes sure the rest lasts, not just one frame
                // between two messages.
                Thread.sleep(150);
                return rests(sts);
            } }, 30000);
            if (!messageWaits()) {
                return;
            }
            Emu.key(Emu.FIRE);
            waitFor("the message to close", new Emu.Cond() { public boolean ok() { return !messageWaits(); } }, 5000);
        }
    }

    /** Waits for a message containing the text. */
    static String waitMsg(final String part) throws Exception {
        // Matches any substring and returns the message as read after the wait.
        waitFor("message '" + part + "'", new Emu.Cond() { public boolean ok() {
            return msg() != null && msg().contains(part); } }, 30000);
        return msg();
    }

    static void close() throws Exception {
        // Unlike settle, presses Fire once and does not wait for the message to close.
        waitFor("a message to wait for a key", new Emu.Cond() { public boolean ok() { return messageWaits(); } }, 15000);
        Emu.key(Emu.FIRE);
    }

    /** Selects the item with text t in the turn menu. */
    static void choose(int t) throws Exception {
        // Items whose field 4 is 2 are passed over and the last other match wins. The item found
        // must then have field 4 at 0, and the cursor in field 27 is moved only downward, at most
        // 15 presses.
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

    static void endTurn() throws Exception {
        // Item 87 ends the turn; the wait is for GameState.selected to change, up to 10 s.
        final int p = GameState.selected;
        choose(87);
        waitFor("the next player's turn", new Emu.Cond() { public boolean ok() { return GameState.selected != p; } }, 10000);
    }

    /** Rolls the given dice through the game's pending-roll path; waits for the walk to end. */
    static void roll(int a, int b) throws Exception {
        // The target is taken before the roll, e.g. 38 with 1+2 gives (38+3)%40 = 1. The wait also
        // needs stat 5 at 0 and GameState.state outside 2–4, so the walk has fully stopped.
        settle();
        final int p = GameState.selected;
        final int to = (Emu.stat(p, 3) + a + b) % 40;
        Play.dice(a, b);
        choose(84);
        Emu.waitFor("the walk to square " + to, new Emu.Cond() { public boolean ok() {
            return Emu.stat(p, 3) == to && Emu.stat(p, 5) == 0 && GameState.state != 2 && GameState.state != 3
                    && GameState.state != 4; } }, 30000);
    }

    /**
     * Ownership is written directly through BuildingData.setTarget, with no purchase or cash
     * change.
     */
    static void own(int player, int... squares) {
        for (int s : squares) {
            BuildingData.setTarget((byte) s, (byte) player);
        }
    }

    /**
     * Slot 2 holds the owner, which the tests expect to be -1 for an unowned square.
     */
    static int owner(int square) {
        return BuildingData.readSlot((byte) square, 2);
    }

    static int level(int square) {
        return BuildingData.readSlot((byte) square, 5);
    }

    static int cash(int player) {
        return Emu.stat(player, 17);
    }

    /** Presses the key until the condition holds. */
    static void pressUntil(int code, Emu.Cond c, int max) throws Exception {
        // The condition is checked before each press, so no key is sent if it already holds;
        // reaching max presses fails with where().
        for (int n = 0; !c.ok(); n++) {
            assertTrue("no more than " + max + " presses: " + where(), n < max);
            Emu.key(code);
        }
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.key(code);
        }
    }

    /** In an auction, waits for a human's turn. */
    static void auctionTurn() throws Exception {
        // Tries 12 rounds of settle in sub-state 0 or 1 plus 200 ms. It returns once the auction
        // queue is empty, or once the selected player's stat 0 is 0 and the turn has just changed
        // from lastSelected.
        for (int n = 0; n < 12; n++) {
            settle(0, 1); // a turn change leaves sub-state 1 while an auction runs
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
        // Field 27 of TurnController.items is the cursor; at most 4 Down presses may reach item i.
        auctionTurn();
        for (int n = 0; TextWindow.readField(TurnController.items, 27) != i; n++) {
            assertTrue(n < 4);
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    static void openProperties() throws Exception {
        // Item 81 leads to mode 2, and Fire then opens the editor in mode 4 on side 0.
        choose(81);
        assertEquals(2, MenuController.mode);
        Emu.key(Emu.FIRE);
        settle();
        assertEquals(4, MenuController.mode);
        assertEquals(0, LevelScreen.currentSide);
    }

    /** Keeps the row being edited and confirms (83) from the header. */
    static void confirmProperties() throws Exception {
        // Fire leaves the row and Up climbs to the header (awaitingStart). Fire there opens phase
        // 4, where Down then Fire confirm and return to mode 1.
        Emu.key(Emu.FIRE);
        pressUntil(Emu.UP, new Emu.Cond() { public boolean ok() { return LevelScreen.awaitingStart; } }, 12);
        Emu.key(Emu.FIRE);
        assertEquals(4, LevelScreen.phase);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(1, MenuController.mode);
    }

    static void row(final int r) throws Exception {
        // The direction is chosen once: Down from the header or from a lower row number, else Up;
        // r is reached only outside the header.
        pressUntil(LevelScreen.awaitingStart || LevelScreen.state[2] < r ? Emu.DOWN : Emu.UP, new Emu.Cond() { public boolean ok() {
            return !LevelScreen.awaitingStart && LevelScreen.state[2] == r; } }, 12);
    }

    /** Opens row r for building (phase 2) or mortgaging (phase 3). */
    static void editRow(int r, boolean mortgage) throws Exception {
        // Fire, Fire enters building; a Down between the two presses picks mortgaging instead.
        row(r);
        Emu.key(Emu.FIRE);
        if (mortgage) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        assertEquals(mortgage ? 3 : 2, LevelScreen.phase);
    }

    /**
     * Joins the first line of the title, info, cost and effect panels with '|', so assertDeed can
     * test the title as a prefix.
     */
    static String deed() {
        return ((String[]) BuildingData.titlePanel[1])[0] + "|" + ((String[]) BuildingData.infoPanel[1])[0] + "|"
                + ((String[]) BuildingData.costPanel[1])[0] + "|" + ((String[]) BuildingData.effectPanel[1])[0];
    }

    /**
     * The name is cut at its first comma. The house cost is (square/10 + 1)*50, e.g. 50 for square
     * 9 and 200 for 39. Text 27 is followed by half the price from slot 3, and text 26 in upper
     * case by slot 6.
     */
    static void assertDeed(int square) {
        String d = deed();
        String name = TextTable.getText(356 + square);
        assertTrue(d, d.startsWith(name.split(",")[0] + "|"));
        int price = BuildingData.readSlot((byte) square, 3);
        assertTrue(d, d.contains(TextTable.getText(27) + " " + GameTables.formatNumber(price / 2, true)));
        assertTrue(d, d.contains(TextTable.getText(26).toUpperCase() + " " + GameTables.formatNumber(BuildingData.readSlot((byte) square, 6), true)));
        assertTrue(d, d.contains(TextTable.getText(31)) && d.contains(TextTable.getText(33)));
        String houses = GameTables.formatNumber((square / 10 + 1) * 50, true);
        assertTrue(d, d.contains(TextTable.getText(28).replace("%U", houses)));
    }

    /**
     * A one-line snapshot of game, menu, message, auction and trade state, added to failure
     * messages.
     */
    static String where() {
        return "state " + GameState.state + " sel " + GameState.selected + " menu " + MenuController.mode + " msg " + msg()
                + " phase " + MessageOverlay.phase + " worker " + Battle.worker + " flags " + Emu.stat(GameState.selected, 27)
                + " auction " + TurnController.bufferLength + "/" + TurnController.selected + " trade " + BattleField.menuMode + "/"
                + BattleField.turnPhase + java.util.Arrays.toString(BattleField.cellStates);
    }

    /**
     * Keeps Emu.waitFor's message and appends where() when the wait times out.
     */
    static void waitFor(String what, Emu.Cond c, long ms) throws Exception {
        try {
            Emu.waitFor(what, c, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + where());
        }
    }

    /** Ends player 0's turn; the computer (player 1) plays; player 0's turn again. */
    static void computerTurn() throws Exception {
        // Loops for up to 120 s in 100 ms steps. Each step dismisses waiting messages, chooses 88
        // while the computer rests in menu mode 1 with bit 0x20 of its stat 27 set, and in state 5
        // leaves a deal with RSK or answers a prompt with Fire. It stops once player 0's turn
        // rests in state 0.
        endTurn();
        Emu.waitFor("the computer's turn", new Emu.Cond() { public boolean ok() { return GameState.selected == 1; } }, 10000);
        long end = System.currentTimeMillis() + 120000;
        while (GameState.selected != 0 || !rests(0)) {
            assertTrue("the computer's turn ends: " + where(), System.currentTimeMillis() < end);
            if (messageWaits()) {
                Emu.key(Emu.FIRE);
            } else if (GameState.selected == 1 && rests(0) && MenuController.mode == 1 && (Emu.stat(1, 27) & 0x20) != 0) {
                choose(88); // let the computer go on
            } else if (GameState.state == 5 && BattleField.turnPhase == 0 && !BattleField.inPrompt) {
                Emu.key(Emu.RSK); // a computer's deal: leave it
            } else if (GameState.state == 5 && BattleField.inPrompt) {
                Emu.key(Emu.FIRE);
            }
            Thread.sleep(100);
        }
        settle();
    }

    /**
     * Reads one cell of player p's trade board, using Board.packCell to turn row and column into
     * the key.
     */
    static int cell(int p, int row, int col) {
        return Board.getCellValue(BattleField.playerBoards[p], Board.packCell(row, col));
    }

    /**
     * Entries 2 and 3 of the board at cursorSlot hold the trade cursor's row and column.
     */
    static int tradeRow() {
        return BattleField.playerBoards[BattleField.cursorSlot][2];
    }

    static int tradeCol() {
        return BattleField.playerBoards[BattleField.cursorSlot][3];
    }

    /** Picker keys (each after the trade's money panel has slid, which reads no keys up to timer 0) until the picker's cursor or value is v. */
    static void pick(int code, final int v) throws Exception {
        // Left and Right move the picker's digit, so their goal is the cursor position; other keys
        // change the value. Each check first waits for the slide to end (timer below 0) or for
        // mode 5 to close.
        final boolean digit = code == Emu.LEFT || code == Emu.RIGHT;
        pressUntil(code, new Emu.Cond() { public boolean ok() throws Exception {
            waitFor("the slide", new Emu.Cond() { public boolean ok() { return MenuController.mode != 5 || ScorePanel.slideTimer < 0; } }, 5000);
            return (digit ? NumberPicker.cursor : NumberPicker.value) == v; } }, 12);
    }

    static void partner(final int p) throws Exception {
        // Stage 1 picks the partner: Down until field 27 of boardData is p, then Fire must lead to
        // stage 2.
        assertEquals(1, BattleField.stage);
        pressUntil(Emu.DOWN, new Emu.Cond() { public boolean ok() { return TextWindow.readField(BattleField.boardData, 27) == p; } }, 4);
        Emu.key(Emu.FIRE);
        assertEquals(2, BattleField.stage);
    }

    /** In the trade's squares, to player p's column, row r, cell c. */
    static void to(final int p, final int r, final int c) throws Exception {
        // Rows first, then sideways. Right is pressed when the cursor is in an earlier player's
        // column or left of c in p's, else Left; menuMode must still be 2 after the row move.
        assertEquals(2, BattleField.menuMode);
        pressUntil(tradeRow() < r ? Emu.DOWN : Emu.UP, new Emu.Cond() { public boolean ok() { return tradeRow() == r; } }, 12);
        assertEquals(2, BattleField.menuMode);
        final boolean right = BattleField.cursorSlot < p || BattleField.cursorSlot == p && tradeCol() < c;
        pressUntil(right ? Emu.RIGHT : Emu.LEFT, new Emu.Cond() { public boolean ok() {
            return BattleField.cursorSlot == p && tradeCol() == c; } }, 12);
    }

    /** Fire on a trade cell; waits for the marker. */
    static void move() throws Exception {
        // The marker counts as placed once animTimer is 0 or less, up to 5 s.
        Emu.key(Emu.FIRE);
        waitFor("the marker", new Emu.Cond() { public boolean ok() { return BattleField.animTimer <= 0; } }, 5000);
    }

    /** Player p accepts the deal. */
    static void accept(final int p) throws Exception {
        // Up (up to 14 presses) reaches menuMode 0 and Right reaches p's slot, then Fire. After
        // the tip settles, turnPhase must be 1 before Down and Fire.
        settle(0, 5);
        pressUntil(Emu.UP, new Emu.Cond() { public boolean ok() { return BattleField.menuMode == 0; } }, 14);
        pressUntil(Emu.RIGHT, new Emu.Cond() { public boolean ok() { return BattleField.cursorSlot == p; } }, 4);
        Emu.key(Emu.FIRE);
        settle(0, 5); // tip 55
        assertEquals(1, BattleField.turnPhase);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE); // confirm
    }
}
