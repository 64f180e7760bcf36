package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ixvovio.game.GameMIDletMono2;

/** J28 demo with a buy link (variant 2) and up-sell information (variant 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoJobsTest {
    static final List<String> requests = new CopyOnWriteArrayList<String>();

    /** MicroEmulator Headless answers platformRequest with an info message only; this records it. */
    static void recordPlatformRequests() {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.add(text);
            }
        });
    }

    /** Presses a key that closes the MIDlet (no release: the display is gone by then). */
    static void pressToClose(int code) throws Exception {
        Emu.pressToClose(code);
        Emu.waitFor("request", new Emu.Cond() { public boolean ok() { return !requests.isEmpty(); } }, 5000);
    }

    /** The main menu items, once all are there (Exit comes last). */
    static List<String> menu() throws Exception {
        Emu.state(6);
        Emu.waitFor("menu", new Emu.Cond() { public boolean ok() {
            List<String> items = Emu.items();
            return !items.isEmpty() && items.get(items.size() - 1).equals(TextTable.getText(13)); } }, 5000);
        return Emu.items();
    }

    /** Waits for the message window to show a text. */
    static void shows(final String text) throws Exception {
        Emu.waitFor("\"" + text + "\" shown", new Emu.Cond() { public boolean ok() { return shown().contains(text); } }, 5000);
    }

    /** The title and text lines of the global message window. */
    static String shown() {
        StringBuilder sb = new StringBuilder();
        for (Object[] w : new Object[][] {MessageBox.screenState, MessageBox.textState}) {
            for (String line : Arrays.asList((String[]) w[1]).subList(0, TextWindow.readField(w, 11))) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        recordPlatformRequests();
        Emu.start("ms-demoMode: 2", "ms-demoTime: 3", "ms-demoDuration: 4", "ms-demoUrl: http://example.invalid/buy",
                "ms-upSell: 1", "ms-upSellUrl: http://example.invalid/full");
        Emu.toMainMenu();
    }

    @Test
    public void j28DemoIntroTimeLimitBuyAndUpSell() throws Exception {
        assertEquals(1, RecordStoreUtil.readRecord("MONO2_DEMO", 1)[0]);
        assertEquals(Arrays.asList(TextTable.getText(489), TextTable.getText(491), TextTable.getText(478),
                TextTable.getText(475), TextTable.getText(16), TextTable.getText(485), TextTable.getText(13)), menu());
        assertTrue(shown().startsWith(TextTable.getText(488) + "\n"));
        // up-sell information with its URL
        Emu.select(5);
        Emu.state(104);
        shows("http://example.invalid/full");
        Emu.key(Emu.RSK);
        menu();
        // the demo intro, then a game
        Emu.select(1);
        Emu.state(108);
        Emu.key(Emu.FIRE);
        Emu.state(17);
        Emu.key(Emu.FIRE);
        Emu.state(18);
        while (GameStateManager.state == 18) {
            Emu.key(Emu.FIRE);
        }
        Emu.state(19);
        Emu.key(Emu.FIRE);
        Emu.waitFor("play", new Emu.Cond() { public boolean ok() { return GameState.mode == 3; } }, 30000);
        long playing = System.currentTimeMillis();
        // the play time runs out: the game ends and the buy screen shows
        Emu.state(109);
        assertTrue(System.currentTimeMillis() - playing >= 3000);
        assertTrue(GameMIDletMono2.demoExpired);
        assertEquals(-1, GameState.mode);
        Emu.key(Emu.RSK);
        Emu.state(6);
        assertEquals(Arrays.asList(TextTable.getText(489), TextTable.getText(478), TextTable.getText(475),
                TextTable.getText(16), TextTable.getText(485), TextTable.getText(13)), menu());
        // buy: the URL goes to the platform and the MIDlet closes
        pressToClose(Emu.FIRE);
        assertTrue(requests.get(0).endsWith("http://example.invalid/buy"));
    }
}
