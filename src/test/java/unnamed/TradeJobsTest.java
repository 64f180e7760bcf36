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
        Emu.key(Emu.DOWN);
        assertEquals(1, BattleField.menuMode);
        Emu.key(Emu.FIRE);
        partner(1);
        assertEquals(-cash(0), NumberPicker.minValue);
        assertEquals(cash(1), NumberPicker.maxValue);
        pick(Emu.LEFT, 1);
        pick(Emu.UP, 10);
        Emu.key(Emu.FIRE);
        assertEquals(10, BattleField.scores[0]);
        assertEquals(-10, BattleField.scores[1]);
        // squares: player 0 takes square 6 (row 1, third cell), then the kept card (row 11)
        Emu.key(Emu.DOWN);
        assertEquals(2, BattleField.menuMode);
        to(0, 1, 2);
        move();
        assertEquals(7, cell(0, 1, 2));
        assertEquals(6, cell(1, 1, 2));
        Emu.key('1'); // the hint for a square that player 1 owns
        waitMsg(TextTable.getText(36).split("%U")[1]);
        settle(0, 5);
        Emu.key('*'); // its deed
        assertTrue(BattleField.targeting);
        assertDeed(6);
        Emu.key(Emu.RSK);
        assertTrue(!BattleField.targeting);
        to(0, 11, 1);
        move();
        assertEquals(7, cell(0, 11, 1));
        assertEquals(6, cell(1, 11, 1));
        // square 1 (row 0, second cell) goes to player 2, then to player 1 instead
        to(0, 0, 1);
        Emu.key(Emu.RIGHT);
        assertEquals("past the row's end to the next player", 1, BattleField.cursorSlot);
        to(2, 0, 1);
        move();
        assertEquals(7, cell(2, 0, 1));
        to(1, 0, 1);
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

    @Test
    public void j14TradeWithAComputerThatRefusesThenLeave() throws Exception {
        settle();
        own(2, 11);
        final int c0 = cash(0);
        final int c2 = cash(2);
        choose(93);
        settle();
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        partner(2);
        pick(Emu.LEFT, 3);
        pick(Emu.UP, 1000);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        to(0, 2, 2);
        move(); // player 0 takes square 11
        to(2, 1, 2);
        move(); // player 2 takes square 6
        accept(0);
        waitMsg(TextTable.getText(110));
        close();
        // the computer answers (LoadThread phase 5): it turns this deal down
        String m = waitMsg(TextTable.getText(114).substring(3));
        assertTrue(m, m.startsWith(TextTable.getText(308 + Emu.stat(2, 26))));
        assertEquals(2, BattleField.cellStates[2]);
        settle();
        Emu.key(Emu.RSK); // leave without applying?
        assertTrue(BattleField.inPrompt);
        Emu.key(Emu.FIRE);
        settle();
        assertEquals(1, MenuController.mode);
        assertEquals(2, owner(11));
        assertEquals(0, owner(6));
        assertEquals(c0, cash(0));
        assertEquals(c2, cash(2));
    }

    /** Player p, a human at the start of a turn, rolls a and b onto a square that needs nothing, then ends the turn. */
    static void rollAndEnd(int p, int a, int b) throws Exception {
        settle();
        assertEquals(p, GameState.selected);
        roll(a, b);
        endTurn();
    }

    @Test
    public void j15AnswerTheComputersDeal() throws Exception {
        // the computer lacks square 14 for its group, player 0 lacks square 19 for another
        own(2, 11, 13, 19);
        own(0, 14, 16, 18);
        rollAndEnd(0, 4, 6);
        rollAndEnd(1, 4, 6);
        waitFor("the computer's deal", new Emu.Cond() { public boolean ok() { return GameState.state == 5
                || GameState.state == 7 && GameState.savedState == 5; } }, 30000);
        assertTrue(waitMsg(TextTable.getText(535)).length() > 0);
        assertEquals(3, BattleField.cellStates[2]); // the computer has accepted its own deal
        assertEquals(7, cell(2, 2, 0)); // it asks for square 14
        assertEquals(7, cell(0, 3, 0)); // and offers square 19
        assertEquals(0, BattleField.scores[0] + BattleField.scores[2]);
        final int c0 = cash(0) + BattleField.scores[0];
        accept(0);
        waitMsg(TextTable.getText(112));
        settle(0, 5);
        waitFor("the deal to close", new Emu.Cond() { public boolean ok() { return GameState.state != 5; } }, 10000);
        assertEquals(2, owner(14));
        assertEquals(0, owner(19));
        assertEquals(c0, cash(0));
        // the computer offers one deal; a later one that it accepts is dropped, and its field reset
        own(2, 21, 23, 29);
        own(0, 24, 26, 27);
        Play.until("player 0's turn", new Emu.Cond() { public boolean ok() { return GameState.selected == 0 && rests(0); } });
        assertEquals(0, BattleField.cellStates[2]);
        assertTrue(cell(2, 4, 0) != 7);
    }
}
