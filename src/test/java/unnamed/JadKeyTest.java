package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixvovio.game.GameMIDletMono2;

/** A malformed numeric JAD key: loadConfig stops there; the keys before it hold, the rest keep defaults. */
public class JadKeyTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("ms-demoMode: 1", "ms-demoTime: 2", "ms-demoDuration: 3s", "ms-upSell: 1");
    }

    @Test
    public void malformedDemoDurationKeepsTheLimits() throws Exception {
        Emu.state(0);
        assertTrue(GameMIDletMono2.demoMode);
        assertEquals(2, GameMIDletMono2.demoTime);
        assertEquals(60000, GameMIDletMono2.demoDuration);
        assertEquals(false, GameMIDletMono2.upSell);
        // ms-multiLang and multi.dat come last: no text table is loaded, so nothing can be played
        assertEquals(null, GameStateManager.pageFiles);
        assertEquals(null, TextTable.texts);
    }
}
