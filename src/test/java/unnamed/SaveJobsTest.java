/*
 * Checks that a saved game survives an emulator restart, and that save and load round-trip every
 * field. Before the tests, firstRun launches a second JVM that runs main("save"): saveRun plays a
 * set-up game, records a snapshot and the pending dice in saved.txt, and leaves to the main menu.
 * This JVM then starts on the same HOME record store files and compares its loaded state and
 * replayed roll with saved.txt. The second test writes every saved field through fill, saves,
 * zeroes the fields, loads, and compares snapshots before probing the "st" pending-roll record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * J4 continue a saved game after the emulator is restarted: a first emulator (its own JVM) plays,
 * saves and leaves with a roll pending; this one starts on the same record store files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest {
    /**
     * Both JVMs use this directory; firstRun empties it before the first run writes to it.
     */
    static final File HOME = new File("target/rms-restart").getAbsoluteFile();
    static String[] saved;

    /** Starts the MIDlet like Emu.start, with record stores kept in files under home. */
    static void startWithFileStores(File home, String... jadLines) throws Exception {
        // Set before Headless.main runs, so the emulator started below sees home as user.home.
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "game.jad");
        // Four fixed JAD attributes come first; any jadLines passed in are appended after them.
        List<String> lines = new ArrayList<String>(Arrays.asList("MIDlet-Name: Board Game", "MIDlet-Vendor: Game Developers",
                "MIDlet-Version: 1.0.0", "MIDlet-1: Board Game,,com.ixvovio.game.EmulatorStart"));
        lines.addAll(Arrays.asList(jadLines));
        Files.write(jad.toPath(), lines);
        // Cleared so that the assertion after startup reports only errors raised by this launch.
        Emu.errors.clear();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "com.ixvovio.game.EmulatorStart", "--propertiesjad", jad.getPath()});
        assertTrue("MIDlet failed to start: " + Emu.errors, Emu.errors.isEmpty());
        Emu.midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Every field the save holds, in the save's order. */
    static String snapshot() {
        // One space-separated string in save order, so a single string comparison checks every
        // field; a value that moves to another field changes the string.
        StringBuilder sb = new StringBuilder("rules");
        for (int i = 0; i < 8; i++) {
            sb.append(' ').append(MenuScreen.selected[i]);
        }
        sb.append(" players ").append(GameState.playerCountField).append(" current ").append(GameState.selected)
                .append(" pot ").append(GameState.money).append(" stock ").append(GameState.difficulty)
                .append(' ').append(GameState.viewStyle).append(" squares");
        // Every one of the 28 squares in Board.cellOrder contributes slots 1 and 2; only the first
        // 22 also contribute slot 5.
        for (int i = 0; i < 28; i++) {
            byte sq = Board.cellOrder[i];
            sb.append(' ').append(BuildingData.readSlot(sq, 1)).append('/').append(BuildingData.readSlot(sq, 2));
            if (i < 22) {
                sb.append('/').append(BuildingData.readSlot(sq, 5));
            }
        }
        for (int d = 0; d < 2; d++) {
            sb.append(" deck");
            // Walks the deck as a ring of 17 from bagIndex[2d] up to, not including,
            // bagIndex[2d+1]; with fill's ends, deck 1 runs 14, 15, 16, 0, 1, 2, six cards.
            for (int j = TileTable.bagIndex[d * 2]; j != TileTable.bagIndex[d * 2 + 1]; j = (j + 1) % 17) {
                sb.append(' ').append(TileTable.shuffleBag[d][j]);
            }
        }
        // Same stat ids in the same order as in fill, so both methods cover the same fields.
        int[] stats = {0, 21, 1, 2, 3, 4, 5, 6, 7, 8, 17, 19, 22, 23, 24, 25, 26, 27};
        for (int p = 0; p < GameState.playerCountField; p++) {
            sb.append(" player");
            for (int s : stats) {
                sb.append(' ').append(Emu.stat(p, s));
            }
        }
        return sb.toString();
    }

    /** The first run: two humans; owners, levels, a mortgage, a kept card, a pot; a turn; a roll; leave. */
    public static void main(String[] args) {
        try {
            // Any argument other than "save" runs DemoLimitTest.firstLaunch instead; the exit code
            // is what firstRun checks, 1 after any Throwable.
            if (args[0].equals("save")) {
                saveRun();
            } else {
                DemoLimitTest.firstLaunch();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void saveRun() throws Exception {
        startWithFileStores(HOME);
        Emu.toMainMenu();
        Emu.newGame(0, 0);
        SessionJobsTest.idle();
        BuildingData.setTarget((byte) 1, (byte) 0);
        BuildingData.setTarget((byte) 3, (byte) 0);
        BuildingData.setLevel((byte) 1, 2, 0);
        BuildingData.setLevel((byte) 3, 1, 0);
        BuildingData.setTarget((byte) 5, (byte) 1);
        BuildingData.setTarget((byte) 39, (byte) 1);
        BuildingData.adjustIncome((byte) 39, true, false);
        byte card;
        // Cards other than 9 go back into deck 1; card 9 stays out and is then given to player 1
        // as stat 25.
        while ((card = TileTable.drawFromBag((byte) 1)) != 9) {
            TileTable.addToBag((byte) 1, card);
        }
        Battle.updateStat((byte) 1, 25, 9);
        GameState.money = 123;
        MenuScreen.selected[0] = 1;
        MenuScreen.selected[2] = 3;
        MenuScreen.selected[4] = 2;
        // Player 0 walks 4 + 6 = 10 squares from square 0, which the restarted game checks as stat
        // 3 equal to 10.
        SessionJobsTest.rollFixed(4, 6);
        SessionJobsTest.endTurn();
        // Taken after endTurn has handed the turn to player 1, before that player rolls, so it
        // matches what the restarted game loads.
        String atSave = snapshot();
        SessionJobsTest.idle();
        // Player 1 throws, rolled waits until the dice are fixed, and the game is left with that
        // roll unplayed; the restarted game must replay the same values.
        Emu.key(Emu.FIRE);
        SessionJobsTest.rolled();
        String dice = GameState.dice[1] + " " + GameState.dice[3];
        SessionJobsTest.idle();
        SessionJobsTest.leave();
        // Written last, so saved.txt exists only when every earlier step succeeded.
        Files.write(new File(HOME, "saved.txt").toPath(), Arrays.asList(atSave, dice));
    }

    /** Runs main(kind) in a JVM of its own, on the record store files under home (emptied first). */
    static void firstRun(File home, String kind) throws Exception {
        if (home.exists()) {
            // Reverse order deletes files before the directories holding them, so each directory
            // is empty when it is deleted.
            try (java.util.stream.Stream<java.nio.file.Path> w = Files.walk(home.toPath())) {
                w.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        home.mkdirs();
        // Same Java runtime, headless, with the test class path from surefire when set, else
        // java.class.path; the child runs this class's main with kind.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path")), SaveJobsTest.class.getName(), kind));
        Process first = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(home, "first-run.log")).start();
        // After 300 seconds the child is killed and the setup fails rather than hanging.
        if (!first.waitFor(300, TimeUnit.SECONDS)) {
            first.destroyForcibly();
            throw new AssertionError("first run timed out");
        }
        assertEquals("first run failed, see " + home + "/first-run.log", 0, first.exitValue());
    }

    @BeforeClass
    public static void start() throws Exception {
        // Must finish before saved.txt is read and before this JVM opens the same record store
        // files.
        firstRun(HOME, "save");
        saved = Files.readAllLines(new File(HOME, "saved.txt").toPath()).toArray(new String[0]);
        startWithFileStores(HOME);
        Emu.toMainMenu();
    }

    @Test
    public void j04ContinueTheSavedGameAfterARestart() throws Exception {
        assertEquals(Arrays.asList(TextTable.getText(88), TextTable.getText(15)), DemoJobsTest.menu().subList(0, 2));
        Emu.select(0);
        Emu.state(20);
        // Compared straight after the load, before any play can change the state.
        assertEquals(saved[0], snapshot());
        // the rules are read-only
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.LEFT);
        assertEquals(1, MenuScreen.selected[0]);
        assertEquals(0, MenuScreen.selected[1]);
        Emu.key(Emu.FIRE);
        Emu.waitFor("play", new Emu.Cond() { public boolean ok() { return GameState.mode == 3; } }, 30000);
        // Player 1 is to move, as endTurn left it before the save.
        assertEquals(1, GameState.selected);
        assertEquals(10, Emu.stat(0, 3));
        assertEquals(1500 - 150, Emu.stat(0, 17));
        assertEquals(1500 + 200, Emu.stat(1, 17));
        assertEquals(0, BuildingData.readSlot((byte) 3, 2));
        assertEquals(2, BuildingData.readSlot((byte) 1, 5));
        assertEquals(2, BuildingData.readSlot((byte) 39, 1));
        assertEquals(9, Emu.stat(1, 25));
        assertEquals(123, GameState.money);
        // the roll made before leaving is replayed
        SessionJobsTest.idle();
        Emu.key(Emu.FIRE);
        SessionJobsTest.rolled();
        // The dice equal those thrown before leaving, so the pending roll was read back from the
        // store.
        assertEquals(saved[1], GameState.dice[1] + " " + GameState.dice[3]);
    }

    /** Writes every saved field with values that differ from field to field. */
    static void fill(int k) {
        // fill(1) gives the fields distinct values; fill(0) zeroes them all, so loadGame must
        // restore each one for the snapshots to match.
        byte[] rules = {1, 1, 4, 3, 2, 2, 0, 1};
        for (int i = 0; i < 8; i++) {
            MenuScreen.selected[i] = (byte) (rules[i] * k);
        }
        GameState.playerCountField = 3;
        GameState.selected = (byte) (2 * k);
        GameState.money = (short) (321 * k);
        GameState.difficulty = (byte) (17 * k);
        GameState.viewStyle = (byte) (5 * k);
        for (int i = 0; i < 28; i++) {
            byte sq = Board.cellOrder[i];
            BuildingData.writeSlot(sq, 1, (i % 3) * k);
            // Slot 2 runs -1 to 2 times k, so square index 0 gets -1 when k is 1.
            BuildingData.writeSlot(sq, 2, (i % 4 - 1) * k);
            if (i < 22) {
                BuildingData.writeSlot(sq, 5, (i % 6) * k);
            }
        }
        // Deck 0 holds positions 5 to 11; deck 1 wraps from 14 round to 2.
        byte[] ends = {5, 12, 14, 3};
        for (int d = 0; d < 2; d++) {
            TileTable.bagIndex[d * 2] = (byte) (ends[d * 2] * k);
            TileTable.bagIndex[d * 2 + 1] = (byte) (ends[d * 2 + 1] * k);
            for (int j = 0; j < 17; j++) {
                // With k = 1, j = 3 and d = 1 give (21 + 1) % 16 = 6.
                TileTable.shuffleBag[d][j] = (byte) ((j * 7 + d) % 16 * k);
            }
        }
        int[] stats = {0, 21, 1, 2, 3, 4, 5, 6, 7, 8, 17, 19, 22, 23, 24, 25, 26, 27};
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < stats.length; i++) {
                // Stats 17 and 19 are scaled by 50: player 1, stat 17 at index 10, gets (20 + 10 +
                // 2) * 50 = 1600.
                Battle.updateStat((byte) p, stats[i], (p * 20 + i + 2) * (stats[i] == 17 || stats[i] == 19 ? 50 : 1) * k);
            }
        }
    }

    @Test
    public void saveAndLoadEveryFieldAndThePendingRoll() throws Exception {
        SessionJobsTest.idle();
        // The running game is left to the main menu before its fields are written directly.
        SessionJobsTest.leave();
        fill(1);
        String before = snapshot();
        GameState.saveGame();
        fill(0);
        GameState.loadGame();
        assertEquals(before, snapshot());
        // the pending roll ("st"): replayed only for its own player and only when both dice are set
        GameState.dice[1] = 2;
        GameState.dice[3] = 5;
        GameState.saveSaveStatus(false);
        GameState.dice[1] = GameState.dice[3] = 0;
        GameState.rollDice = true;
        GameState.selected = 1;
        // Player 1 is not the record's player, so the record is ignored and rollDice stays true.
        GameState.loadSaveStatus();
        assertTrue(GameState.rollDice);
        GameState.selected = 2;
        // For player 2 the stored dice come back and rollDice turns false.
        GameState.loadSaveStatus();
        assertEquals(false, GameState.rollDice);
        assertEquals(2, GameState.dice[1]);
        assertEquals(5, GameState.dice[3]);
        // Saved with true, the record no longer restores the roll, and rollDice stays true even
        // for player 2.
        GameState.saveSaveStatus(true);
        GameState.rollDice = true;
        GameState.loadSaveStatus();
        assertTrue(GameState.rollDice);
        // no record: one with zero dice is written and a fresh roll is due
        RecordStoreUtil.deleteStore("st");
        GameState.rollDice = false;
        GameState.loadSaveStatus();
        assertTrue(GameState.rollDice);
        assertArrayEquals(new byte[] {2, 0, 0}, RecordStoreUtil.readRecord("st", 1));
    }
}
