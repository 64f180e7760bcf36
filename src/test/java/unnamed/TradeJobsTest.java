package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PropertyPlay.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J14 J15 with two humans (players 0 and 1) and a computer (player 2, level 100). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TradeJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Thread.sleep(500);
        Emu.newGame(0, 0, 3);
    }

    /** The value of the trade screen's cell for square or kept card c on player p's column. */
    static int cell(int p, int row, int col) {
        return Board.getCellValue(BattleField.playerBoards[p], Board.packCell(row, col));
    }

    static int row() {
        return BattleField.playerBoards[BattleField.cursorSlot][2];
    }

    static int col() {
        return BattleField.playerBoards[BattleField.cursorSlot][3];
    }

    /** A picker key in the money panel, then the end of its 500 ms slide. */
    static void pick(int code) throws Exception {
        press(code);
        waitFor("the slide", new Emu.Cond() { public boolean ok() { return ScorePanel.slideTimer < 0; } }, 5000);
    }

    /** Fire on a square or card in the trade screen, then the end of the marker's move. */
    static void move() throws Exception {
        press(Emu.FIRE);
        waitFor("the marker", new Emu.Cond() { public boolean ok() { return BattleField.animTimer <= 0; } }, 5000);
    }

    /** In the header row, player p accepts the deal. */
    static void accept(int p) throws Exception {
        settle();
        while (BattleField.menuMode != 0) {
            press(Emu.UP);
        }
        while (BattleField.cursorSlot != p) {
            press(Emu.RIGHT);
        }
        press(Emu.FIRE);
        settle(); // tip 55
        assertEquals(1, BattleField.turnPhase);
        press(Emu.DOWN);
        press(Emu.FIRE); // confirm
    }

    @Test
    public void j14TradeSquaresMoneyAndACardBetweenHumans() throws Exception {
        settle();
        own(0, 1);
        own(1, 6);
        Battle.setSlot((byte) 1, (byte) 1, (byte) 9); // player 1 holds the kept card of deck 1
        choose(93);
        settle(); // tip 34
        assertEquals(5, MenuController.mode);
        assertEquals(0, BattleField.cursorSlot);
        // money: player 1 gives player 0 10
        press(Emu.DOWN);
        assertEquals(1, BattleField.menuMode);
        press(Emu.FIRE);
        press(Emu.DOWN);
        press(Emu.FIRE); // partner: player 1
        assertEquals(2, BattleField.stage);
        assertEquals(-cash(0), NumberPicker.minValue);
        assertEquals(cash(1), NumberPicker.maxValue);
        pick(Emu.LEFT);
        pick(Emu.UP);
        assertEquals(10, NumberPicker.value);
        press(Emu.FIRE);
        assertEquals(10, BattleField.scores[0]);
        assertEquals(-10, BattleField.scores[1]);
        // squares: player 0 takes square 6 (row 1, third cell), then the kept card (row 11)
        press(Emu.DOWN);
        assertEquals(2, BattleField.menuMode);
        press(Emu.DOWN);
        keys(Emu.RIGHT, 2);
        assertEquals(1, row());
        assertEquals(2, col());
        move();
        assertEquals(7, cell(0, 1, 2));
        assertEquals(6, cell(1, 1, 2));
        keys(Emu.DOWN, 10);
        assertEquals("the kept cards' row, board mode " + BattleField.playerBoards[0][0], 11, row());
        move();
        assertEquals(7, cell(0, 11, 1));
        assertEquals(6, cell(1, 11, 1));
        // square 1 (row 0, second cell) goes to player 2, then to player 1 instead
        keys(Emu.UP, 11);
        assertEquals(0, row());
        press(Emu.RIGHT);
        assertEquals("past the row's end to the next player", 1, BattleField.cursorSlot);
        keys(Emu.RIGHT, 3);
        assertEquals(2, BattleField.cursorSlot);
        assertEquals(1, col());
        move();
        assertEquals(7, cell(2, 0, 1));
        keys(Emu.LEFT, 2);
        assertEquals(1, BattleField.cursorSlot);
        move();
        assertEquals(7, cell(1, 0, 1));
        assertEquals(6, cell(0, 0, 1));
        assertEquals(1, cell(2, 0, 1));
        // each party accepts; the deal is applied and the screen closes
        accept(1);
        waitMsg(TextTable.getText(110));
        assertEquals(3, BattleField.cellStates[1]);
        accept(0);
        waitMsg(TextTable.getText(112));
        settle();
        assertEquals(1, MenuController.mode);
        assertEquals(0, owner(6));
        assertEquals(1, owner(1));
        assertEquals(9, Emu.stat(0, 25));
        assertEquals(-1, Emu.stat(1, 25));
        assertEquals(1510, cash(0));
        assertEquals(1490, cash(1));
    }
}
