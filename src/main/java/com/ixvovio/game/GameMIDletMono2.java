/*
 * Reads the application's JAD properties into static settings when constructed, then runs the game
 * loop on a thread that sends each frame's input to the game state and repaints the canvas.
 * Settings and loop state are shared as static fields with GameStateManager, KeyInput, GameCanvas
 * and GameState. loadConfig runs in the constructor before startApp, because startApp reads
 * GameStateManager.paused to pick the first state (106 or 0). run works out a clamped frame delta,
 * passes keys to GameStateManager.handleKeys and forces a repaint. A cleanup requested through
 * cleanupPending runs on the loop thread at the start of a frame.
 */
package com.ixvovio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import unnamed.GameStateManager;
import unnamed.MenuController;
import unnamed.GameApp;
import unnamed.GameTables;
import unnamed.ResourceCache;
import unnamed.MenuScreen;
import unnamed.TextPainter;
import unnamed.GameState;
import unnamed.TextTable;
import unnamed.LoadThread;
import unnamed.GameCanvas;
import unnamed.KeyInput;

public class GameMIDletMono2 extends MIDlet implements Runnable {

    public static boolean enableCheats = false;
    public static boolean enableDebug = false;

    public static boolean skPlacement = false;

    public static boolean demoMode = false;
    public static boolean upSell = false;
    public static boolean upSellShown = false;
    public static boolean noVibration = false;
    public static String debugMessage = "";
    public static String appVersion = null;
    public static int demoModeValue = 0;
    public static boolean demoExpired = false;
    public static int demoTime = 0;
    public static long startTime = -1;
    public static long demoDuration = 60000;
    public static String demoUrl = null;
    public static int upSellValue = 0;
    public static String upSellUrl = null;
    public static boolean cleaned = false;
    public static boolean cleanupPending = false;
    public static int state = -1;

    public static long lastFrameTime = -1;
    public static long currentFrameTime = -1;

    public static Thread gameThread = null;

    /**
     * Updates progress only while LoadThread.phase is 0: for 3 of 10, counter becomes 3 and delay
     * 11, so the counter stays below delay until loading ends.
     */
    public final void reportProgress(int fraction, int total) {
        if (LoadThread.phase == 0) {
            LoadThread.counter = fraction;
            LoadThread.delay = total + 1;
        }
    }

    /**
     * Status 0 builds the text painter, menus and tables, then sets state 4. Any other status fetches
     * one text entry and sets state 2. Exceptions are dropped unless debug is on, in which case
     * they are recorded and state 2 is set.
     */
    public final void onResourceLoaded(int status, String name) {
        try {
            if (status == 0) {
                TextPainter.init(true);
                MenuScreen.buildMenu();
                MenuController.initResources();
                GameTables.loadTables(null);
                state = 4;
            } else {
                switch (status) {
                    case 1:
                        TextTable.getText(447);
                        break;
                    case 2:
                        TextTable.getText(446);
                        break;
                    case 3:
                    case 4:
                        TextTable.getText(445);
                        break;
                    default:
                        TextTable.getText(442);
                        break;
                }
                state = 2;
            }
        } catch (Exception e) {
            // Without debug the exception is dropped and the state stays as it was.
            if (enableDebug) {
                StringBuffer sb = new StringBuffer();
                debugMessage = sb.append("resourceDone; status=").append(status)
                        .append("\n").append(e.toString()).append("\n")
                        .append(e.getMessage()).toString();
                GameStateManager.setState(2);
            }
        }
        // Runs on success and on failure, so the counter always reaches delay and progress shows
        // as complete.
        LoadThread.counter = LoadThread.delay;
    }

    /**
     * Called from the constructor. An exception here, such as a non-numeric value for an integer
     * property, goes to the constructor's catch, and the settings after it keep their static
     * defaults.
     */
    public final void loadConfig() {
        appVersion = getAppProperty("MIDlet-Version");
        String temp;
        // A flag is true only when its value is "true" in any letter case; a missing property or
        // any other value leaves it false.
        enableCheats = (temp = getTrimmedProperty("ENABLE_CHEATS")) == null ? false
                : temp.toLowerCase().equals("true");
        enableDebug = (temp = getTrimmedProperty("ENABLE_DEBUG")) == null ? false
                : temp.toLowerCase().equals("true");
        String rawVal;
        if ((rawVal = getTrimmedProperty("JAD_SK_PLACEMENT")) != null) {
            if (Integer.parseInt(rawVal) == 1) {
                skPlacement = true;
            }
        }
        if ((rawVal = getTrimmedProperty("ms-demoMode")) != null) {
            demoModeValue = Integer.valueOf(rawVal).intValue();
            demoMode = demoModeValue != 0;
        } else {
            demoModeValue = 0;
        }
        if (demoMode) {
            if ((rawVal = getTrimmedProperty("ms-demoTime")) != null) {
                demoTime = Integer.valueOf(rawVal).intValue();
            } else {
                demoTime = 0;
            }
            if ((rawVal = getTrimmedProperty("ms-demoDuration")) != null) {
                // The property is given in seconds: 90 becomes 90000 ms, and the default is 60000,
                // which is 60 seconds.
                demoDuration = Integer.valueOf(rawVal).intValue() * 1000;
            } else {
                demoDuration = 60000;
            }
            if ((rawVal = getTrimmedProperty("ms-demoUrl")) != null) {
                demoUrl = rawVal.trim();
            }
        }
        if ((rawVal = getTrimmedProperty("ms-upSell")) != null) {
            upSellValue = Integer.parseInt(rawVal);
            upSell = upSellValue != 0;
        } else {
            upSellValue = 0;
        }
        if (upSell) {
            if ((rawVal = getTrimmedProperty("ms-upSellUrl")) != null) {
                upSellUrl = rawVal.trim();
            } else {
                // An upsell value of 2 with no URL turns upsell off; any other nonzero value keeps
                // upsell on with an empty URL.
                upSellUrl = "";
                if (upSellValue == 2) {
                    upSellValue = 0;
                    upSell = false;
                }
            }
        }
        // Defaults for language selection, which the ms-multiLang branches below may change.
        GameStateManager.active = true;
        GameStateManager.paused = false;
        GameStateManager.pageIndex = 0;
        if ((rawVal = getTrimmedProperty("ms-multiLang")) != null) {
            loadMultiLangStrings();
            // A value of "1" keeps the whole list from multi.dat and sets paused, which makes
            // startApp enter state 106 instead of 0.
            if (rawVal.equals("1")) {
                GameStateManager.paused = true;
            } else {
                // a single fixed language given by the property value
                GameStateManager.pageNames = new String[1];
                // Replaces the arrays just loaded; pageNames gets one null entry and pageFiles
                // holds the property value.
                GameStateManager.pageFiles = new String[1];
                GameStateManager.pageFiles[0] = rawVal;
                GameStateManager.active = false;
            }
        } else {
            loadMultiLangStrings();
            GameStateManager.active = false;
        }
    }

    /**
     * Reads multi.dat as an int count, then count UTF names, then count UTF file names. Any
     * failure is dropped, so a missing resource or short data leaves the arrays unchanged or only
     * partly filled.
     */
    private void loadMultiLangStrings() {
        try {
            InputStream input = getClass().getResourceAsStream("/multi.dat");
            DataInputStream stream = new DataInputStream(input);
            int count;
            GameStateManager.pageNames = new String[count = stream.readInt()];
            GameStateManager.pageFiles = new String[count];
            int index = 0;
            while (index < count) {
                GameStateManager.pageNames[index++] = stream.readUTF();
            }
            index = 0;
            while (index < count) {
                GameStateManager.pageFiles[index++] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a missing property so callers can fall back to defaults; a value of only
     * whitespace becomes an empty string.
     */
    public final String getTrimmedProperty(String key) {
        String value;
        if ((value = getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * Each pass clears threadStarted under the lock, so the loop runs again only if the flag is
     * set again during the frame, either by the code this frame calls or by the -1 branch below.
     */
    public final void run() {
        while (GameStateManager.threadStarted) {
            try {
                synchronized (GameStateManager.lock) {
                    GameStateManager.threadStarted = false;
                }
                lastFrameTime = currentFrameTime;
                currentFrameTime = System.currentTimeMillis();
                int deltaTime;
                // A delta of -1 means there is no earlier timestamp; handleKeys is skipped for
                // that pass and the flag is set so the next pass has a real delta.
                if (lastFrameTime < 0) {
                    deltaTime = -1;
                } else {
                    deltaTime = (int) (currentFrameTime - lastFrameTime);
                    // wait until the clock advances so the frame delta is never zero
                    while (deltaTime == 0) {
                        currentFrameTime = System.currentTimeMillis();

                        deltaTime = (int) (currentFrameTime - lastFrameTime);
                    }
                }

                if (cleanupPending) {
                    processPendingCleanup();
                }
                KeyInput.flushKeys();
                // Clamps long stalls so that a 2000 ms gap moves the game by only 500 ms.
                if (deltaTime > 500) {
                    deltaTime = 500;
                }
                if (deltaTime > -1) {
                    GameStateManager.handleKeys(deltaTime, KeyInput.heldKeys, KeyInput.lastKeys);
                } else {
                    GameStateManager.threadStarted = true;
                }
                // serviceRepaints waits for the paint to finish, so the frame is drawn before the
                // next pass begins.
                if (GameCanvas.needsRedraw || GameCanvas.fadeCounter > 0) {
                    GameCanvas.paintIdle = false;
                    GameCanvas.canPaint = false;
                    ((Canvas) GameApp.gameScreen).repaint();
                    ((Canvas) GameApp.gameScreen).serviceRepaints();
                }
            } catch (Throwable e) {
                // Catching Throwable keeps a single failed frame from ending the thread; the loop
                // still goes on only if threadStarted is set.
                if (enableDebug) {
                    StringBuffer sb = new StringBuffer();
                    debugMessage = sb.append("midlet.run()\n").append(e.toString())
                            .append("\n").append(e.getMessage()).toString();
                    GameStateManager.setState(2);
                }
            }
        }
        // After the loop ends, gameThread is cleared under the same lock that guards
        // threadStarted.
        synchronized (GameStateManager.lock) {
            gameThread = null;
        }
    }

    /**
     * Reads the properties before startApp can run; a failure is dropped, and the settings not yet
     * read keep their defaults.
     */
    public GameMIDletMono2() {
        try {
            loadConfig();
        } catch (Throwable ex) {
        }
    }

    /**
     * The setup block runs only while GameApp.display is null, so resuming after pauseApp skips
     * it.
     */
    public final void startApp() {
        try {
            if (GameApp.display == null) {
                GameApp.start(this);
                if (GameStateManager.paused) {
                    GameStateManager.setState(106);
                } else {
                    GameStateManager.setState(0);
                }
            }
            // Resetting the timestamp makes the first delta after a resume start from now rather
            // than include the time spent paused.
            currentFrameTime = System.currentTimeMillis();
            GameStateManager.startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all key masks so that keys held when the pause began don't stay pressed after
     * resuming.
     */
    public final void pauseApp() {
        KeyInput.heldKeys = 0;
        KeyInput.lastKeys = 0;
        KeyInput.pendingKeys = 0;
        if (GameState.mode == 3 && GameStateManager.state == 5) {
            GameState.queuePause();
        }
        GameState.pause = true;
    }

    /**
     * Runs on the loop thread at the start of a frame. The flag is cleared first, so each request
     * runs once.
     */
    private static void processPendingCleanup() {
        cleanupPending = false;
        KeyInput.flushKeys();
        GameApp.stopSound();
        cleaned = true;
        if (GameState.mode == 3 && GameStateManager.state == 5) {
            GameState.queuePause();
        }
    }

    /**
     * Unloads cached resources and ends the MIDlet, whatever the value of unconditional.
     */
    public final void destroyApp(boolean unconditional) {
        ResourceCache.unloadAll();
        notifyDestroyed();
    }
}
