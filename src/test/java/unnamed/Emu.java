package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the MIDlet in-process under MicroEmulator's Headless mode and drives it by keys. */
public final class Emu {
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    static {
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent e) {
                if (e.getLevel() == org.microemu.log.LoggingEvent.ERROR) {
                    errors.add(e.getMessage() + (e.getThrowable() != null ? " " + e.getThrowable() : ""));
                }
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                errors.add("uncaught in " + t.getName() + ": " + e);
            }
        });
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Starts the game with the JAD keys given as "key: value" lines. */
    public static MIDlet start(String... jadLines) throws Exception {
        java.io.File jad = java.io.File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        StringBuilder sb = new StringBuilder("MIDlet-Name: Board Game\nMIDlet-Vendor: Game Developers\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-1: Board Game,,com.ixvovio.game.EmulatorStart\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.0\n");
        for (String line : jadLines) {
            sb.append(line).append('\n');
        }
        java.nio.file.Files.write(jad.toPath(), sb.toString().getBytes("UTF-8"));
        List<String> a = new ArrayList<String>(Arrays.asList("--logCallLocation", "false",
                "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "com.ixvovio.game.EmulatorStart", "--propertiesjad", jad.getPath()));
        errors.clear();
        Headless.main(a.toArray(new String[0]));
        if (!errors.isEmpty()) {
            throw new AssertionError("MIDlet failed to start: " + errors);
        }
        return midlet = MIDletBridge.getCurrentMIDlet();
    }

    public static MIDlet midlet;

    /** True once the MIDlet has called notifyDestroyed. */
    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key; returns once the game thread has read it. */
    public static void key(int code) throws Exception {
        // A press is dropped while KeyInput.ignoreUntil lies ahead of the game thread's clock; a
        // release runs one frame, which moves that clock on.
        while (KeyInput.ignoreUntil > com.ixvovio.game.GameMIDletMono2.currentFrameTime) {
            display().keyReleased(code);
            sync();
            Thread.sleep(20);
        }
        display().keyPressed(code);
        sync();
        Thread.sleep(100);
        display().keyReleased(code);
        sync();
        // Waits for the frame that reads the press and for the next one to begin, so a slow frame
        // cannot leave the press to whatever the game shows next.
        waitFor("the key to be read", new Cond() { public boolean ok() { return KeyInput.pendingKeys == 0; } }, 10000);
        final long f = com.ixvovio.game.GameMIDletMono2.currentFrameTime;
        waitFor("a frame", new Cond() { public boolean ok() {
            return com.ixvovio.game.GameMIDletMono2.currentFrameTime != f || com.ixvovio.game.GameMIDletMono2.gameThread == null; } }, 10000);
    }

    /**
     * Moves the focus of the global list to item n key by key (a slow frame can merge quick
     * presses), then selects it.
     */
    public static void select(final int n) throws Exception {
        waitFor("list", new Cond() { public boolean ok() { return TextWindow.readField(MessageBox.textState, 11) > n; } }, 5000);
        while (TextWindow.readField(MessageBox.textState, 27) != n) {
            final int at = TextWindow.readField(MessageBox.textState, 27);
            key(at < n ? DOWN : UP);
            waitFor("focus", new Cond() { public boolean ok() { return TextWindow.readField(MessageBox.textState, 27) != at; } }, 5000);
        }
        key(FIRE);
    }

    /** Presses a key that ends the MIDlet (there is no display left for its release). */
    public static void pressToClose(int code) throws Exception {
        while (KeyInput.ignoreUntil > com.ixvovio.game.GameMIDletMono2.currentFrameTime) {
            display().keyReleased(code);
            sync();
            Thread.sleep(20);
        }
        display().keyPressed(code);
        waitFor("destroyed", new Cond() { public boolean ok() { return destroyed(); } }, 5000);
    }

    public static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event queue stuck; errors: " + errors);
        }
        if (!errors.isEmpty()) {
            throw new AssertionError("errors: " + errors);
        }
    }

    public interface Cond {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (!errors.isEmpty()) {
                throw new AssertionError("errors while waiting for " + what + ": " + errors);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; state " + GameStateManager.state
                        + ", debug: " + com.ixvovio.game.GameMIDletMono2.debugMessage);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a top-level state. */
    public static void state(final int s) throws Exception {
        waitFor("state " + s, new Cond() { public boolean ok() { return GameStateManager.state == s; } }, 15000);
    }

    /** From the sound question to the main menu, sound off. */
    public static void toMainMenu() throws Exception {
        state(0);
        key(RSK);
        state(6);
    }

    /**
     * From the main menu with no save: the player count, each player's controller (0 human, 1..3
     * computer 25/50/100) with the first free token, the default rules; waits for play.
     */
    public static void newGame(int... controllers) throws Exception {
        select(0);
        state(17);
        while (GameState.playerCountField != controllers.length) {
            key(RIGHT);
        }
        key(FIRE);
        state(18);
        for (int i = 0; i < controllers.length; i++) {
            final int player = i;
            if (SettingsScreen.valueFocus == 0) {
                key(DOWN);
            }
            while (SettingsScreen.valueIndex != controllers[i]) {
                key(RIGHT);
            }
            key(FIRE);
            waitFor("player " + i, new Cond() { public boolean ok() { return SettingsScreen.level > player; } }, 3000);
        }
        state(19);
        key(FIRE);
        waitFor("play", new Cond() { public boolean ok() { return GameState.mode == 3; } }, 20000);
    }

    /** Stat s of player p (Battle): 0 controller, 1 status, 3 square, 17 cash, 26 token... */
    public static int stat(int p, int s) {
        return Battle.getStat((byte) p, s);
    }

    /** The texts of the items in the global menu window (MessageBox). */
    public static List<String> items() {
        String[] all = (String[]) MessageBox.textState[1];
        return Arrays.asList(all).subList(0, TextWindow.readField(MessageBox.textState, 11));
    }

    public static BufferedImage screen() throws Exception {
        display().repaint();
        display().serviceRepaints();
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext ctx = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) ctx.getDisplayComponent().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }
}
