package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drives turns of a running game: fixed dice, the in-game list, messages, board set-up. */
final class Play {
    /** Every message text shown, in order. */
    static final List<String> said = Collections.synchronizedList(new ArrayList<String>());
    static boolean workerSeen;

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
                    workerSeen |= Battle.worker != null && LoadThread.phase == 4;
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

    /** Dismisses messages until the game stands still with its list up. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000, still = 0;
        while (true) {
            if (!Emu.errors.isEmpty()) {
                throw new AssertionError("errors: " + Emu.errors);
            }
            if (GameState.state == 7 && MessageOverlay.phase == 4 && MessageOverlay.timer >= 0) {
                Emu.key(Emu.FIRE);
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
     * Plays on until human p may roll: ends p's turn if needed and lets the computers take theirs,
     * each placed on square 7 and rolling 1 + 2 to square 10, where nothing happens.
     */
    static void myTurn(int p) throws Exception {
        settle();
        if (GameState.selected == p && (stat(p, 27) & 1) != 0) {
            return;
        }
        if (GameState.selected == p) {
            choose(3);
        }
        long end = System.currentTimeMillis() + 60000;
        while (!(GameState.selected == p && quiet())) {
            computerStep();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never got back to player " + p);
            }
        }
        settle();
    }

    /** One step of a computer's turn: messages are dismissed, and continue is pressed for its roll. */
    static void computerStep() throws Exception {
        int p = GameState.selected;
        if (GameState.state == 7 && MessageOverlay.phase == 4 && MessageOverlay.timer >= 0) {
            Emu.key(Emu.FIRE);
        } else if (quiet() && stat(p, 0) == 1 && (stat(p, 27) & 0x20) != 0 && item(4) == 0) {
            place(p, 7);
            dice(1, 2);
            Emu.key(Emu.FIRE);
        }
        Thread.sleep(20);
    }

    /** Dismisses messages until the condition holds. */
    static void until(String what, Emu.Cond c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (GameState.state == 7 && MessageOverlay.phase == 4 && MessageOverlay.timer >= 0) {
                Emu.key(Emu.FIRE);
            }
            if (!Emu.errors.isEmpty() || System.currentTimeMillis() > end) {
                throw new AssertionError(what + "; state " + GameState.state + ", errors " + Emu.errors);
            }
            Thread.sleep(20);
        }
    }

    /** Board set-up: player p stands on the cell. */
    static void place(int p, int cell) {
        Battle.setTargetTile((byte) p, (byte) cell);
    }

    static void own(int cell, int p) {
        BuildingData.setTarget((byte) cell, (byte) p);
    }

    static void cash(int p, int amount) {
        Battle.updateStat((byte) p, 17, amount);
    }
}
