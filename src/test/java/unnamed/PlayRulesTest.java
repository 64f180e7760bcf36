/*
 * Checks rent, doubles, prison exits, cards, taxes with the pot, and bankruptcy in one game of two
 * humans. Tests run in name order on shared state. Each check forces owners, levels, cash, dice or
 * the next card through Play helpers, lands the mover with Play.land, and compares the cash change
 * it returns with what the other player received. Play.next's result is used as the player about
 * to move, and the other player is taken as 1 minus it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under J5, J6, J10, J11 and J21, played by two humans taking turns. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    /**
     * One game serves all six tests, so positions and prison states carry from one test to the
     * next.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ENABLE_DEBUG: true");
        Emu.toMainMenu();
        Emu.newGame(0, 0);
        Play.record();
        Play.settle();
    }

    /** The mover lands on the cell from, rolling a and b; checks what the mover paid and the other got. */
    private static void rent(int from, int a, int b, int rent) throws Exception {
        // Play.land returns the mover's own change, so a rent of 6 must come back as -6 while the
        // other player, 1 - GameState.selected, gains exactly 6; a rent of 0 checks that nothing
        // moves either way.
        int q = 1 - GameState.selected, before = Play.stat(q, 17);
        assertEquals(-rent, Play.land(from, a, b));
        assertEquals(rent, Play.stat(q, 17) - before);
    }

    @Test
    public void r1RentOfStreetsStationsAndUtilities() throws Exception {
        // Square 6 alone gives 6 on a landing from 4 with 1+1; holding 8 and 9 as well doubles it
        // to 12, and own(6, q, 3) raises it to 270 on a landing from 3.
        int q = 1 - Play.next();
        Play.own(6, q);
        rent(4, 1, 1, 6);
        Play.own(8, q);
        Play.own(9, q);
        rent(4, 1, 1, 12);
        Play.own(6, q, 3);
        rent(3, 1, 2, 270);
        q = 1 - Play.next();
        Play.own(6, q);
        Play.own(8, q);
        Play.own(9, q);
        // With slot 1 of square 6 set to 2, landing on it yields no rent even though its owner
        // holds 8 and 9 too.
        BuildingData.writeSlot((byte) 6, 1, 2);
        rent(4, 1, 1, 0);
        Play.clear();
        // Squares 5 and 15 held together charge 50 on a landing at 15 from 12.
        Play.own(5, q);
        Play.own(15, q);
        rent(12, 1, 2, 50);
        q = 1 - Play.next();
        // Here rent follows the dice: square 12 alone charges 8 on a roll of 2 (4 times), and with
        // 28 also held a roll of 3 costs 30 (10 times).
        Play.own(12, q);
        rent(10, 1, 1, 8);
        Play.own(28, q);
        rent(25, 1, 2, 30);
        Play.clear();
    }

    @Test
    public void r2DoublesCountToPrisonOnTheThird() throws Exception {
        // The first two doubles move the player 10 squares each and leave stat 8 at 1 after the
        // first. A third double of 4+4 from 20 ends on square 10 with stat 1 at 1 instead of on
        // 28, and shows message 77.
        int p = Play.next();
        Play.land(0, 5, 5);
        assertEquals(1, Play.stat(p, 8));
        Play.land(10, 5, 5);
        assertEquals(20, Play.stat(p, 3));
        assertEquals(0, Play.item(0));
        Play.roll(4, 4);
        assertEquals(10, Play.stat(p, 3));
        assertEquals(1, Play.stat(p, 1));
        assertEquals(2, Play.item(0));
        assertTrue(Play.saw(TextTable.getText(77)));
    }

    @Test
    public void r3PrisonExits() throws Exception {
        // p begins this test in prison from r2; choice 1 releases p for 50 and stat 1 returns to
        // 0.
        int p = GameState.selected, q = 1 - p;
        Play.next();
        Play.own(13, q);
        Play.land(10, 1, 2);
        assertEquals(p, Play.next());
        assertEquals(0, Play.stat(p, 8));
        int before = Play.stat(p, 17);
        Play.choose(1);
        Play.settle();
        assertEquals(0, Play.stat(p, 1));
        assertEquals(before - 50, Play.stat(p, 17));
        Play.own(13, p);
        Play.land(10, 1, 2);
        assertEquals(13, Play.stat(p, 3));
        // With q put in prison, a 2+2 double takes q out to 14 without any choice, and item 0
        // reads 2 afterwards.
        Play.jail(q, 0);
        assertEquals(q, Play.next());
        Play.own(14, q);
        Play.roll(2, 2);
        assertEquals(14, Play.stat(q, 3));
        assertEquals(0, Play.stat(q, 1));
        assertEquals(2, Play.item(0));
        Play.jail(p, 0);
        assertEquals(p, Play.next());
        before = Play.stat(p, 17);
        // A non-double 1+2 keeps p on square 10 and stat 6 counts the try at 1.
        Play.roll(1, 2);
        assertEquals(10, Play.stat(p, 3));
        assertEquals(1, Play.stat(p, 6));
        // Setting stat 6 to 2 makes p's next failing roll the last one, so that 1+2 moves p to 13
        // and costs 50 from the cash held before.
        Battle.updateStat((byte) p, 6, 2);
        assertEquals(q, Play.next());
        Play.land(7, 1, 2);
        assertEquals(p, Play.next());
        Play.roll(1, 2);
        assertEquals(13, Play.stat(p, 3));
        assertEquals(0, Play.stat(p, 1));
        assertEquals(before - 50, Play.stat(p, 17));
        Play.clear();
    }

    @Test
    public void r4CardEffects() throws Exception {
        // Each Play.deal call comes before a landing whose cash change and new square show the
        // card's effect.
        int p = Play.next(), q = 1 - p;
        Play.deal(1, 0);
        assertEquals(200, Play.land(0, 1, 1));
        int pot = GameState.money;
        // Card 14 of deck 0 costs 15, and the pot in GameState.money grows by the same 15; card 15
        // instead passes 50 to the other player.
        Play.deal(0, 14);
        assertEquals(-15, Play.land(5, 1, 1));
        assertEquals(pot + 15, GameState.money);
        int other = Play.stat(q, 17);
        Play.deal(0, 15);
        assertEquals(-50, Play.land(19, 1, 2));
        assertEquals(other + 50, Play.stat(q, 17));
        assertEquals(q, Play.next());
        Play.deal(1, 10);
        Play.land(15, 1, 1);
        assertEquals(10, Play.stat(q, 3));
        assertEquals(1, Play.stat(q, 1));
        assertEquals(2, Play.item(0));
        assertEquals(p, Play.next());
        Play.own(24, p);
        // Card 5 moves p from 7 to p's own square 24 at no cost; card 4, drawn on 36, moves p to 0
        // with 200.
        Play.deal(0, 5);
        assertEquals(0, Play.land(5, 1, 1));
        assertEquals(24, Play.stat(p, 3));
        Play.deal(0, 4);
        assertEquals(200, Play.land(33, 1, 2));
        assertEquals(0, Play.stat(p, 3));
        assertEquals(q, Play.next());
        Play.choose(1);
        Play.settle();
        Play.own(19, q);
        Play.deal(0, 9);
        Play.land(20, 1, 1);
        assertEquals(19, Play.stat(q, 3));
        Play.own(5, p);
        Play.deal(0, 10);
        other = Play.stat(p, 17);
        // From 36, card 10 sends q to 5, owned by p: 200 passing the start less 50 rent nets 150,
        // and p gains the 50.
        assertEquals(200 - 50, Play.land(34, 1, 1));
        assertEquals(5, Play.stat(q, 3));
        assertEquals(other + 50, Play.stat(p, 17));
        Play.own(12, p);
        Play.deal(0, 11);
        // Card 11 sends q from 7 to 12, owned by p, and q pays 12, which is four times the roll of
        // 3.
        assertEquals(-12, Play.land(4, 1, 2));
        assertEquals(12, Play.stat(q, 3));
        assertEquals(p, Play.next());
        Play.own(6, p, 2);
        Play.own(8, p, 5);
        Play.deal(0, 13);
        assertEquals(-150, Play.land(19, 1, 2));
        Play.clear();
    }

    @Test
    public void r5TaxesThePotSalaryAndGoToPrison() throws Exception {
        // MenuScreen.selected entries 2 and 6 are changed for this test only and set back to 0 at
        // its end, since later tests share the game.
        MenuScreen.selected[2] = 2;
        MenuScreen.selected[6] = 1;
        int p = Play.next(), q = 1 - p;
        Play.cash(p, 1000);
        int pot = GameState.money;
        // Landings on 4 and 38 cost 100 and 75 and both go to the pot. Landing on 20 pays out the
        // whole pot (pot + 175) and leaves GameState.money at 250.
        assertEquals(-100, Play.land(2, 1, 1));
        assertEquals(-75, Play.land(36, 1, 1));
        assertEquals(pot + 175, GameState.money);
        assertEquals(pot + 175, Play.land(17, 1, 2));
        assertEquals(250, GameState.money);
        assertEquals(q, Play.next());
        // q lands exactly on 0 (37+3) and gains 400, twice the 200 seen when only passing it.
        assertEquals(400, Play.land(37, 1, 2));
        assertEquals(p, Play.next());
        // p lands on 30 from 27 and is moved to 10 with stat 1 at 1 and message 78.
        Play.land(27, 1, 2);
        assertEquals(10, Play.stat(p, 3));
        assertEquals(1, Play.stat(p, 1));
        assertTrue(Play.saw(TextTable.getText(78)));
        MenuScreen.selected[2] = 0;
        MenuScreen.selected[6] = 0;
    }

    @Test
    public void r6BankruptcyHandsEverythingToTheCreditor() throws Exception {
        // q holds only 100 and must pay 450 on landing at 3, where p has level 5; choice 5 is
        // taken and the test waits until p's stat 1 reads 3.
        int q = Play.next(), p = 1 - q;
        Play.own(1, p);
        Play.own(3, p, 5);
        Play.own(37, q);
        Play.own(39, q, 2);
        Play.cash(q, 100);
        int before = Play.stat(p, 17);
        assertEquals(-450, Play.land(0, 1, 2));
        Play.choose(5);
        Play.until("winner", new Emu.Cond() { public boolean ok() { return Play.stat(p, 1) == 3; } });
        // Afterwards q's stat 1 is 2 and cash 0, p has gained 300, and q's squares 37 and 39
        // belong to p with 39's level back at 0.
        assertEquals(2, Play.stat(q, 1));
        assertEquals(0, Play.stat(q, 17));
        assertEquals(before + 300, Play.stat(p, 17));
        assertEquals(p, Play.owner(37));
        assertEquals(p, Play.owner(39));
        assertEquals(0, BuildingData.readSlot((byte) 39, 5));
    }
}
