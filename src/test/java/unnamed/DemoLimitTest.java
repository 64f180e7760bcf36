package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ixvovio.game.GameMIDletMono2;

/**
 * J28 demo without a buy link (variant 1), one launch allowed, and up-sell with a URL (variant 2).
 * The first launch runs in a JVM of its own and plays until the time is up; this is the second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoLimitTest {
    static final File HOME = new File("target/rms-demo").getAbsoluteFile();
    static final String[] JAD = {"ms-demoMode: 1", "ms-demoTime: 1", "ms-demoDuration: 3",
            "ms-demoUrl: http://example.invalid/buy", "ms-upSell: 2", "ms-upSellUrl: http://example.invalid/full"};

    /** The first launch: a game until the time is up, then the demo-over screen. */
    static void firstLaunch() throws Exception {
        SaveJobsTest.startWithFileStores(HOME, JAD);
        Emu.toMainMenu();
        String menu = DemoJobsTest.menu().toString();
        Emu.newGame(0, 0);
        Emu.state(107);
        DemoJobsTest.shows("http://example.invalid/buy");
        String over = DemoJobsTest.shown();
        Emu.key(Emu.RSK);
        Emu.state(7);
        Files.write(new File(HOME, "first.txt").toPath(), Arrays.asList(menu, over.replace('\n', '|')));
    }

    static String[] first;

    @BeforeClass
    public static void start() throws Exception {
        SaveJobsTest.firstRun(HOME, "demo");
        first = Files.readAllLines(new File(HOME, "first.txt").toPath()).toArray(new String[0]);
        DemoJobsTest.recordPlatformRequests();
        SaveJobsTest.startWithFileStores(HOME, JAD);
        Emu.toMainMenu();
    }

    @Test
    public void j28LaunchLimitDemoOverAndUpSellLink() throws Exception {
        // first launch: a new game, and when the play time ran out the demo-over text with the URL
        assertEquals(Arrays.asList(TextTable.getText(15), TextTable.getText(478), TextTable.getText(475),
                TextTable.getText(16), TextTable.getText(485), TextTable.getText(13)).toString(), first[0]);
        assertTrue(first[1].contains("http://example.invalid/buy"));
        // second launch: over the limit, no new game
        assertEquals(2, RecordStoreUtil.readRecord("MONO2_DEMO", 1)[0]);
        assertTrue(GameMIDletMono2.demoExpired);
        assertEquals(Arrays.asList(TextTable.getText(478), TextTable.getText(475), TextTable.getText(16),
                TextTable.getText(485), TextTable.getText(13)), DemoJobsTest.menu());
        Emu.select(3);
        Emu.state(104);
        DemoJobsTest.shows("http://example.invalid/full");
        DemoJobsTest.pressToClose(Emu.FIRE);
        assertTrue(DemoJobsTest.requests.get(0).endsWith("http://example.invalid/full"));
    }
}
