package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drives turns of a running game: fixed dice, the in-game list, messages, board set-up. */
final class Play {
    /** Every message text shown, in order. */
    static final List<String> said = Collections.synchronizedList(new ArrayList<String>());

    private Play() {
    }

    static void record() {
        Thread t = new Thread() {
            public void run() {
                String last = null;
                while (true) {
                    String m = MessageOverlay.buffers == null ? null : ((String[]) MessageOverlay.buffers[1])[0];
                    if (m != null && !m.equals(last)) {
                        said.add(m);
                    }
                    last = m;
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Fails on errors of the emulator or on the game's "Exception" box (ENABLE_DEBUG). */
    static void check() {
        if (!Emu.errors.isEmpty() || GameStateManager.state == 2) {
            throw new AssertionError("errors " + Emu.errors + ", debug: " + com.ixvovio.game.GameMIDletMono2.debugMessage);
        }
    }

    /** True if a message containing the text was shown since the last clear. */
    static boolean saw(String text) {
        synchronized (said) {
            for (String m : said) {
                if (m.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static int stat(int p, int s) {
        return Emu.stat(p, s);
    }

    static int owner(int cell) {
        return BuildingData.readSlot((byte) cell, 2);
    }

    /** The flags of main-list item i: 0 shown, 1 greyed, 2 hidden. */
    static int item(int i) {
        return ListPanel.getItemValue(MenuController.mainItems, i, 4);
    }

    private static boolean quiet() {
        int p = GameState.selected;
        return GameState.mode == 3 && GameState.state == 0 && !GameState.overlayHidden
                && MessageOverlay.effectTimer < 0 && Battle.worker == null && TurnController.bufferLength == 0
                && stat(p, 5) == 0 && stat(p, 3) == stat(p, 4) && GameState.state == 0;
    }

    /** Closes a message that waits for a key, or leaves a computer's deal; false if neither is up. */
    private static boolean answer() throws Exception {
        if (GameState.state == 7 && MessageOverlay.phase == 4 && MessageOverlay.timer >= 0) {
            Emu.key(Emu.FIRE);
        } else if (GameState.state == 5) {
            Emu.key(BattleField.inPrompt ? Emu.FIRE : Emu.RSK);
        } else {
            return false;
        }
        return true;
    }

    /** Dismisses messages and leaves a computer's deal until the game stands still with its list up. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000, still = 0;
        while (true) {
            check();
            if (answer()) {
                still = 0;
            } else if (quiet()) {
                if (still == 0) {
                    still = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - still > 400) {
                    return;
                }
            } else {
                still = 0;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game never settled: state " + GameState.state + " mode " + GameState.mode);
            }
            Thread.sleep(20);
        }
    }

    /** Focuses main-list item i and selects it. */
    static void choose(int i) throws Exception {
        assertEquals("item " + i + " is offered", 0, item(i));
        for (int n = 0; n < 16 && TextWindow.readField(MenuController.mainItems, 27) != i; n++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    /** The next roll gives these dice. */
    static void dice(int a, int b) {
        GameState.dice[1] = (byte) a;
        GameState.dice[3] = (byte) b;
        GameState.rollDice = false;
    }

    /** The human to move rolls a and b, and the game settles after the walk and the landing. */
    static void roll(int a, int b) throws Exception {
        dice(a, b);
        choose(0);
        Emu.waitFor("dice", new Emu.Cond() { public boolean ok() { return GameState.state != 0; } }, 5000);
        settle();
    }

    /**
     * Plays on until human p may roll: ends p's turn if needed and lets the computers take theirs.
     */
    static void myTurn(final int p) throws Exception {
        settle();
        if (GameState.selected == p && (stat(p, 27) & 1) != 0) {
            return;
        }
        if (GameState.selected == p) {
            choose(3);
        }
        until("player " + p + "'s turn", new Emu.Cond() { public boolean ok() { return GameState.selected == p && quiet(); } });
        settle();
    }

    /**
     * Plays on until the condition holds: messages are dismissed, and a computer waiting for its
     * roll is placed on square 7 and rolls 1 + 2 to square 10, where nothing happens.
     */
    static void until(String what, Emu.Cond c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.ok()) {
            int p = GameState.selected;
            if (!answer() && quiet() && stat(p, 0) == 1 && (stat(p, 27) & 0x20) != 0 && item(4) == 0) {
                if (stat(p, 1) == 0) {
                    place(p, 7);
                }
                dice(1, 2);
                Emu.key(Emu.FIRE);
            }
            check();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + "; state " + GameState.state);
            }
            Thread.sleep(20);
        }
    }

    /** Ends the turn of the player to move unless that player may still roll; returns who moves. */
    static int next() throws Exception {
        settle();
        final int p = GameState.selected;
        if ((stat(p, 27) & 1) == 0) {
            choose(3);
            until("the next turn", new Emu.Cond() { public boolean ok() { return GameState.selected != p && quiet(); } });
            settle();
        }
        return GameState.selected;
    }

    /** The player to move stands on the cell and rolls a and b; returns that player's change of cash. */
    static int land(int from, int a, int b) throws Exception {
        int p = GameState.selected, before = stat(p, 17);
        place(p, from);
        roll(a, b);
        return stat(p, 17) - before;
    }

    /** Board set-up: player p is in prison after n failed rolls. */
    static void jail(int p, int n) {
        place(p, 10);
        Battle.setMode((byte) p, (byte) 1);
        Battle.updateStat((byte) p, 6, n);
    }

    /** Deck set-up: the card is drawn next from the deck. */
    static void deal(int deck, int card) {
        byte[] bag = TileTable.shuffleBag[deck];
        int head = TileTable.bagIndex[deck * 2];
        for (int i = head; i != TileTable.bagIndex[deck * 2 + 1]; i = (i + 1) % 17) {
            if (bag[i] == card) {
                bag[i] = bag[head];
            }
        }
        bag[head] = (byte) card;
    }

    /** Board set-up: every square back to the bank. */
    static void clear() {
        for (int c = 0; c < 40; c++) {
            if (BuildingData.categoryOf((byte) c) >= 2 && BuildingData.categoryOf((byte) c) != 3 && c % 10 != 0) {
                own(c, -1);
            }
        }
    }

    /** Board set-up: player p stands on the cell. */
    static void place(int p, int cell) {
        Battle.setTargetTile((byte) p, (byte) cell);
    }

    /** Board set-up: the cell belongs to player p (-1 the bank) at the level. */
    static void own(int cell, int p, int level) {
        BuildingData.setTarget((byte) cell, (byte) p);
        if (BuildingData.categoryOf((byte) cell) == 5) {
            BuildingData.writeSlot((byte) cell, 5, level);
        }
    }

    static void own(int cell, int p) {
        own(cell, p, 0);
    }

    static void cash(int p, int amount) {
        Battle.updateStat((byte) p, 17, amount);
    }
}
