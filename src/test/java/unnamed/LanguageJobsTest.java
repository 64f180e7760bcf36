/*
 * With ms-multiLang: 1, the game first shows a language page (state 106) that lists the names read
 * from multi.dat. The test pages through these names with RIGHT and LEFT, choosing Test loads
 * xx.dat, and going on to the main menu must not print any exception. writeTestTable is also used
 * by DebugJobsTest, which names xx.dat directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1 the language menu (ms-multiLang: 1). The test multi.dat lists English (en.dat) and Test
 * (xx.dat); xx.dat is en.dat with a few texts marked, written next to the test multi.dat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageJobsTest {
    /**
     * Arrays.binarySearch in writeTestTable needs this list kept in ascending order.
     */
    static final int[] MARKED = {9, 10, 13, 479, 480};

    static void writeTestTable() throws Exception {
        // Turning the resource URL into a File only works when the test resources are a directory
        // and not a jar.
        File dir = new File(LanguageJobsTest.class.getResource("/multi.dat").toURI()).getParentFile();
        DataInputStream in = new DataInputStream(LanguageJobsTest.class.getResourceAsStream("/en.dat"));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "xx.dat")));
        // A table is an int count followed by that many modified-UTF strings. The copy keeps the
        // same layout and adds "T-" to the indexes in MARKED.
        String[] texts = new String[in.readInt()];
        out.writeInt(texts.length);
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
            out.writeUTF(java.util.Arrays.binarySearch(MARKED, i) >= 0 ? "T-" + texts[i] : texts[i]);
        }
        in.close();
        out.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        writeTestTable();
        Emu.start("ms-multiLang: 1");
    }

    /** The band of the screen where the page name is drawn (once the first frame is painted). */
    static int[] row() throws Exception {
        // A one-element array lets the anonymous condition hand the image back.
        final BufferedImage[] img = new BufferedImage[1];
        Emu.waitFor("painted", new Emu.Cond() { public boolean ok() throws Exception {
            try {
                img[0] = Emu.screen();
                return true;
            } catch (NullPointerException e) {
                return false;
            } } }, 5000);
        // The test compares 20 rows of pixels from mid-height across the full width, so it checks
        // the drawn page name, not a field.
        return img[0].getRGB(0, img[0].getHeight() / 2, img[0].getWidth(), 20, null, 0, img[0].getWidth());
    }

    @Test
    public void j01LanguageMenu() throws Exception {
        Emu.state(106);
        assertArrayEquals(new String[] {"English", "Test"}, GameStateManager.pageNames);
        // No text table is loaded until a language is chosen.
        assertEquals(null, TextTable.texts);
        int[] english = row();
        // There are two pages, so RIGHT goes from 0 to 1, RIGHT again wraps back to 0, and LEFT
        // from 0 wraps to 1.
        Emu.key(Emu.RIGHT);
        assertEquals(1, GameStateManager.pageIndex);
        int[] test = row();
        assertFalse(java.util.Arrays.equals(english, test));
        Emu.key(Emu.RIGHT);
        assertEquals(0, GameStateManager.pageIndex);
        assertArrayEquals(english, row());
        Emu.key(Emu.LEFT);
        assertEquals(1, GameStateManager.pageIndex);
        Emu.key(Emu.FIRE);
        Emu.state(0);
        assertEquals("T-Enable sound?", TextTable.getText(479));
        assertEquals("T-Yes", SoftKeys.leftCommand().getLabel());
        assertEquals("T-No", SoftKeys.rightCommand().getLabel());
        // the intro's title screen (state 15) has no banner for this page; painting it must not throw
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        // A painting error shows up only as a trace on stderr, so stderr is captured here and
        // restored in the finally block.
        System.setErr(new java.io.PrintStream(err, true));
        try {
            Emu.toMainMenu();
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
