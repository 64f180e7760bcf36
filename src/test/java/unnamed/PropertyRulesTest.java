package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PropertyPlay.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under auction, building, mortgage and trade, with three humans. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertyRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Thread.sleep(500);
        Emu.newGame(0, 0, 0);
    }

    static void levels(int a, int b, int c) {
        assertEquals(a + "," + b + "," + c, a + "," + b + "," + c, level(14) + "," + level(13) + "," + level(11));
    }

    @Test
    public void r1AuctionMinimumRisesByATenthWithinCash() throws Exception {
        roll(1, 2);
        Battle.updateStat((byte) 2, 17, 100); // player 2 cannot follow a minimum above 100
        choose(91);
        auction(0);
        assertEquals(1, NumberPicker.value);
        Emu.key(Emu.DOWN);
        assertEquals("not below the minimum", 1, NumberPicker.value);
        pick(Emu.LEFT, 3);
        pick(Emu.UP, 1500); // 1001, then 2001 is held at the cash
        assertEquals(1500, NumberPicker.maxValue);
        pick(Emu.DOWN, 500);
        pick(Emu.RIGHT, 2);
        pick(Emu.DOWN, 100);
        pick(Emu.RIGHT, 0);
        pick(Emu.UP, 101);
        Emu.key(Emu.FIRE);
        assertEquals(112, TurnController.threshold); // 101 + 10 %, rounded up
        assertEquals(1, TurnController.selected);
        auction(0);
        assertEquals(112, NumberPicker.minValue);
        assertEquals(112, NumberPicker.value);
        Emu.key(Emu.FIRE);
        assertEquals(124, TurnController.threshold);
        assertEquals("player 2 is skipped below the minimum", 0, TurnController.selected);
        auction(1);
        waitMsg(" wins ");
        assertEquals(1, owner(3));
        assertEquals(1500 - 112, cash(1));
        assertEquals(1500, cash(0));
        assertEquals(100, cash(2));
        Battle.updateStat((byte) 2, 17, 1500);
        settle();
    }

    @Test
    public void r2EvenBuildingAndTheBanksStock() throws Exception {
        own(0, 11, 13, 14, 16, 18);
        own(1, 19);
        Battle.updateStat((byte) 0, 17, 3000);
        final int houses = GameState.difficulty;
        final int hotels = GameState.viewStyle;
        openProperties();
        row(3); // squares 19, 18, 16: not the whole group
        assertEquals("no building on a split group", 1, ListPanel.getItemValue(LevelScreen.menuItems, 0, 4));
        editRow(2, false); // squares 14, 13, 11
        keys(Emu.UP, 5);
        levels(5, 4, 4); // a hotel on 14 hands its 4 houses back
        assertEquals(houses - 8, GameState.difficulty);
        assertEquals(hotels - 1, GameState.viewStyle);
        assertEquals(3000 - 13 * 100, cash(0));
        keys(Emu.UP, 2);
        levels(5, 5, 5); // no higher than the hotel
        assertEquals(houses, GameState.difficulty);
        assertEquals(hotels - 3, GameState.viewStyle);
        assertEquals(3000 - 15 * 100, cash(0));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        levels(5, 4, 5);
        Emu.key(Emu.DOWN); // lowering caps the higher squares first
        levels(4, 3, 4);
        assertEquals(houses - 11, GameState.difficulty);
        assertEquals(hotels, GameState.viewStyle);
        assertEquals(3000 - 11 * 100, cash(0));
        keys(Emu.DOWN, 3);
        levels(1, 0, 1);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.UP);
        levels(2, 1, 1);
        confirmProperties();
        // houses that stood when the screen opened are sold at half price
        openProperties();
        editRow(2, false);
        Emu.key(Emu.DOWN);
        levels(1, 1, 1);
        assertEquals(3000 - 400 + 50, cash(0));
        confirmProperties();
        assertEquals(houses - 3, GameState.difficulty);
    }

    @Test
    public void r3MortgageAmountsAndNoRent() throws Exception {
        own(0, 6, 8, 9);
        final int c = cash(0);
        openProperties();
        editRow(1, true); // squares 9, 8, 6
        keys(Emu.RIGHT, 2); // square 6, price 100
        Emu.key(Emu.UP);
        assertEquals(c + 50, cash(0));
        Emu.key(Emu.UP); // unmortgaged on the same screen: half, no interest
        assertEquals(c, cash(0));
        Emu.key(Emu.UP);
        assertEquals(2, BuildingData.readSlot((byte) 6, 1));
        confirmProperties();
        assertEquals(c + 50, cash(0));
        endTurn();
        // player 1 lands on the mortgaged square 6: no rent
        roll(1, 5);
        settle();
        assertEquals(1500 - 112, cash(1));
        assertEquals(c + 50, cash(0));
        endTurn();
        // player 2 lands on square 8 of the same group: the unbuilt group's rent is doubled
        roll(3, 5);
        assertTrue(waitMsg(TextTable.getText(356 + 8)).startsWith(TextTable.getText(308 + Emu.stat(2, 26))));
        settle();
        assertEquals(1500 - 12, cash(2));
        assertEquals(c + 50 + 12, cash(0));
        endTurn();
        // later, unmortgaging costs half plus 10 %
        openProperties();
        editRow(1, true);
        keys(Emu.RIGHT, 2);
        Emu.key(Emu.UP);
        assertEquals(c + 50 + 12 - 55, cash(0));
        confirmProperties();
        assertEquals(1, BuildingData.readSlot((byte) 6, 1));
    }

    @Test
    public void r4TradeBalance() throws Exception {
        settle();
        final int c0 = cash(0);
        final int c1 = cash(1);
        choose(93);
        settle();
        Emu.key(Emu.UP);
        to(0, 3, 0);
        move(); // player 0 takes square 19 from player 1
        assertEquals(7, cell(0, 3, 0));
        // a player who only gets cannot confirm
        pressUntil(Emu.UP, new Emu.Cond() { public boolean ok() { return BattleField.menuMode == 0; } }, 14);
        assertEquals(0, BattleField.cursorSlot);
        Emu.key(Emu.FIRE);
        waitMsg(TextTable.getText(111));
        settle();
        assertEquals(1, BattleField.cellStates[0]);
        // a group with buildings cannot be traded
        Emu.key(Emu.UP);
        to(1, 2, 0);
        move();
        assertEquals(1, cell(1, 2, 0));
        assertEquals(2, cell(0, 2, 0));
        to(1, 3, 1);
        move(); // player 1 takes square 18
        assertEquals("[4, 4, 0, 0]", java.util.Arrays.toString(BattleField.cellStates));
        // a square taken back by its owner leaves the deal
        to(0, 3, 0);
        move();
        assertEquals(1, cell(0, 3, 0));
        assertEquals(2, cell(1, 3, 0));
        assertEquals(1, BattleField.cellStates[0]);
        move();
        assertEquals(7, cell(0, 3, 0));
        // a change after a confirmation withdraws it
        accept(0);
        settle();
        assertEquals(3, BattleField.cellStates[0]);
        Emu.key(Emu.DOWN);
        assertEquals(1, BattleField.menuMode);
        Emu.key(Emu.FIRE);
        partner(1);
        pick(Emu.UP, 5);
        Emu.key(Emu.FIRE);
        waitMsg(TextTable.getText(115));
        assertEquals(4, BattleField.cellStates[0]);
        assertEquals("[5, -5, 0, 0]", java.util.Arrays.toString(BattleField.scores));
        settle();
        Emu.key(Emu.RSK);
        Emu.key(Emu.FIRE); // leave without applying
        settle();
        assertEquals(1, MenuController.mode);
        assertEquals(1, owner(19));
        assertEquals(0, owner(18));
        assertEquals(c0, cash(0));
        assertEquals(c1, cash(1));
    }

    @Test
    public void r5BankruptcyAuctionsTheSquaresWithTheirDeeds() throws Exception {
        settle();
        final int houses = GameState.difficulty;
        for (int s = 3; s < 5; s++) { // square and destination
            Battle.updateStat((byte) 0, s, 35);
            Battle.updateStat((byte) 1, s, 0);
        }
        Battle.updateStat((byte) 0, 17, 10);
        roll(1, 2); // square 38: tax 75
        settle();
        assertEquals(-65, cash(0));
        choose(89); // go bankrupt: the land goes to the bank
        waitMsg(TextTable.getText(72).replace("%U", TextTable.getText(308 + Emu.stat(0, 26))));
        assertEquals(2, Emu.stat(0, 1));
        int[] squares = {6, 8, 9, 11, 13, 14, 16, 18};
        assertEquals(squares.length, TurnController.bufferLength);
        for (int i = 0; i < squares.length; i++) {
            assertEquals(squares[i], TurnController.buffer[i]);
            assertEquals(-1, owner(squares[i]));
            assertEquals(0, level(squares[i]));
        }
        assertEquals(houses + 3, GameState.difficulty);
        // the auction of the first square, by player 1, who stands on square 0: its deed
        auction(2);
        assertEquals(2, TurnController.state);
        assertDeed(6);
        Thread.sleep(300);
        int left = GameCanvas.width - 168 >> 1;
        int top = GameCanvas.height - 194 - (TextPainter.getFontHeight(SoftKeys.fontId) + 4);
        assertEquals("the deed's colour bar", Integer.toHexString(GameTables.colors[BuildingData.queryState((byte) 6, (byte) 2)]),
                Integer.toHexString(Emu.screen().getRGB(left + 150, top + 14) & 0xFFFFFF));
        Emu.key(Emu.RSK);
        assertEquals(0, TurnController.state);
    }
}
