/*
 * Drives the game's screens as a numbered state machine. setState runs leaveState for the old
 * state and then enterState for the new one, which builds the message box, loads images and binds
 * the back and centre soft-key commands. handleKeys takes the elapsed milliseconds and key
 * bitmasks and passes them to the current state's case. That case gives either a state id below
 * 1000 or a one-off command id of 1000 and up, such as quitting, starting or loading a game.
 * render paints whatever the current state shows, and all shared data lives in static fields.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Central state machine and overlay manager.
 *
 * State transitions go through {@link #setState(int)}. The {@link #handleKeys} method processes
 * user input for the current state. Each state is rendered by the {@link #render} method.
 */
public final class GameStateManager {

    /**
     * Set once, under lock, by startThread so that at most one caller goes on to create the game
     * thread; nothing in this class sets it back to false.
     */
    public static boolean threadStarted = false;

    /**
     * Monitor guarding the check and set of threadStarted in startThread.
     */
    public static Object lock = new Object();

    /**
     * Banner for the current page. It is loaded on entering states 13 to 15 only when null, and
     * cleared on leaving any of them. It stays null when the image can't be loaded, and render
     * then skips it.
     */
    public static Image bannerImage;

    /**
     * Current screen id. It is -1 until the first setState, and the key switch in handleKeys and
     * the switch in render both do nothing for -1.
     */
    public static int state = -1;

    /**
     * Id that was current before the last change; enterState passes it on to the message screens
     * of states 2, 7, 8 and 10.
     */
    public static int previousState = -1;

    /**
     * Milliseconds spent in the current state: enterState zeroes it and handleKeys adds each
     * delta. States 13 to 15 each move on once it passes 2000.
     */
    public static long elapsedTime;

    public static boolean active = true;

    public static boolean paused = false;

    /**
     * Index into pageFiles and pageNames chosen on screen 106; the left and right keys step it and
     * it wraps at both ends.
     */
    public static int pageIndex = 0;

    /**
     * Resource names of the per-page text files. Entry pageIndex is read by loadPageData, and for
     * indexes above 0 the name minus its last four characters also names the banner image.
     */
    public static String[] pageFiles;

    /**
     * Labels shown on screen 106. Their count sets where pageIndex wraps, so pageFiles needs at
     * least as many entries.
     */
    public static String[] pageNames;

    /**
     * Creates and starts a thread on GameApp.midlet the first time through, and only if
     * GameMIDletMono2.gameThread is still null. The flag check and the creation sit in one
     * synchronized block, so two callers can't both start it. The pause flag is cleared on every
     * call, outside the lock.
     */
    public static final void startThread() {
        synchronized (lock) {
            if (!threadStarted) {
                threadStarted = true;
                if (GameMIDletMono2.gameThread == null) {
                    Thread t = new Thread(GameApp.midlet);
                    GameMIDletMono2.gameThread = t;
                    t.start();
                }
            }
        }
        GameState.pause = false;
    }

    /**
     * Does nothing when newState is already current. Otherwise previousState is recorded and
     * leaveState runs while state still holds the old id, so it releases the old screen's
     * resources; only then is state switched and enterState builds the new screen. It can be
     * re-entered from enterState itself, as case 107 does.
     */
    public static final void setState(int newState) {
        if (state != newState) {
            SoftKeys.slideOffset = 0;
            previousState = state;
            leaveState();
            state = newState;
            enterState();
            GameCanvas.needsRedraw = true;
            GameCanvas.fadeCounter = 2;
            KeyInput.resetInput(200);
            startThread();
        }
    }

    /**
     * Builds the screen for the current state and ends by binding the two soft-key commands its
     * case chose. backId defaults to -1 and centerId to 8 unless the case changes them. Case 104
     * does its own binding and returns early; every other case reaches the shared binding at the
     * end.
     */
    private static void enterState() {
        // The message box keeps a 3-pixel margin and stops above the soft-key text line. For
        // example, on a 240x320 screen with a 14-pixel soft-key font it spans from 3,3 to 237,299
        // (320 - 14 - 4 - 3 = 299).
        MessageBox.setBounds(3, 3, GameCanvas.width - 3,
                GameCanvas.height - TextPainter.getFontHeight(SoftKeys.fontId) - 4 - 3);
        // Target handed to several message screens: 6 normally, 11 whenever GameState.mode is not
        // -1.
        int msgBack = 6;
        if (GameState.mode != -1) {
            msgBack = 11;
        }
        elapsedTime = 0L;
        int backId = -1;
        int centerId = 8;
        GameCanvas g = GameApp.gameScreen;
        switch (state) {
            case 0:
                backId = 3;
                centerId = 9;
                break;
            case 1:
                // Starts the resource cache and the loader thread; handleKeys stays in state 1
                // until LoadThread reports it has finished.
                ResourceCache.start(GameApp.midlet);
                centerId = -1;
                LoadThread.start(0, 0, 0);
                break;
            case 2:
                MessageBox.drawText("Exception", GameMIDletMono2.debugMessage, previousState,
                        -1, 10);
                break;
            case 3:
                MessageBox.drawText(null, TextTable.getText(440), 6, -1, 10);
                break;
            case 4:
                ScrollBanner.initBanner();
                // 3250 is the same offset handleKeys waits for before moving on to state 13.
                ScrollBanner.setLimit(3250);
                GameApp.startAt(131073, 0);
                centerId = -1;
                break;
            case 5:
                centerId = -1;
                backId = -1;
                // -2 in leftSoftKey or rightSoftKey leaves that soft key at -1. Any other value is used
                // directly as the command id.
                if (GameState.leftSoftKey != -2) {
                    backId = GameState.leftSoftKey;
                }
                if (GameState.rightSoftKey != -2) {
                    centerId = GameState.rightSoftKey;
                }
                break;
            case 6:
                if (GameMIDletMono2.demoMode) {
                    MessageBox.showMessage(TextTable.getText(488), false, 7);
                } else {
                    MessageBox.showMessage(TextTable.getText(480), false, 7);
                }
                // The menu items below depend on demo mode, demoExpired, demoModeValue and
                // whether record store "s" has a non-empty record 1. The last five items are added
                // in every case.
                GameMIDletMono2.startTime = -1L;
                // An expired demo gets only the 1014 item, and only when demoModeValue is 2.
                // Otherwise, with a saved record, the full game adds 1013 and 21 while the demo
                // adds 1014 and 108, or 17. With no saved record, the demo value alone picks 1014
                // and 108, or 17.
                if (GameMIDletMono2.demoMode && GameMIDletMono2.demoExpired) {
                    if (GameMIDletMono2.demoModeValue == 2) {
                        MessageBox.addItem(TextTable.getText(489), 1014, 0);
                    }
                } else if (RecordStoreUtil.getRecordSize2("s", 1) > 0) {
                    if (GameMIDletMono2.demoMode) {
                        if (GameMIDletMono2.demoModeValue == 2) {
                            MessageBox.addItem(TextTable.getText(489), 1014, 0);
                            MessageBox.addItem(TextTable.getText(491), 108, 0);
                        } else {
                            MessageBox.addItem(TextTable.getText(15), 17, 0);
                        }
                    } else {
                        MessageBox.addItem(TextTable.getText(88), 1013, 0);
                        MessageBox.addItem(TextTable.getText(15), 21, 0);
                    }
                } else if (GameMIDletMono2.demoModeValue == 2) {
                    MessageBox.addItem(TextTable.getText(489), 1014, 0);
                    MessageBox.addItem(TextTable.getText(491), 108, 0);
                } else {
                    MessageBox.addItem(TextTable.getText(15), 17, 0);
                }
                // The second argument of each item falls in the ranges handleKeys treats as state
                // ids (below 1000) and command ids (1000 and up).
                MessageBox.addItem(TextTable.getText(478), 9, 0);
                MessageBox.addItem(TextTable.getText(475), 12, 0);
                MessageBox.addItem(TextTable.getText(16), 10, 0);
                if (GameMIDletMono2.upSell) {
                    MessageBox.addItem(TextTable.getText(485), 104, 0);
                }
                MessageBox.addItem(TextTable.getText(13), 7, 0);
                backId = 2;
                centerId = 7;
                break;
            case 7:
                MessageBox.showMessageAt(TextTable.getText(4), false, previousState, 1);
                MessageBox.addItem(TextTable.getText(9), 1000, 0);
                MessageBox.addItem(TextTable.getText(10), msgBack, 0);
                backId = 2;
                break;
            case 8:
                MessageBox.showMessageAt(TextTable.getText(5), false, previousState, 1);
                MessageBox.addItem(TextTable.getText(9), 1001, 0);
                MessageBox.addItem(TextTable.getText(10), msgBack, 0);
                backId = 2;
                break;
            case 9:
                backId = 5;
                MessageBox.showMessage(TextTable.getText(478), false, msgBack);
                MessageBox.addItem(GameApp.getOptionLabel(0), 1003, 0);
                // The second item is added only when vibration is enabled, so it is item 1 exactly
                // when it exists; command 1004 in handleKeys relabels that index.
                if (!GameMIDletMono2.noVibration) {
                    MessageBox.addItem(GameApp.getOptionLabel(1), 1004, 0);
                }
                break;
            case 10:
                MessageBox.drawText(TextTable.getText(16), TextTable.getText(0), previousState,
                        -1, 10);
                break;
            case 11:
                MessageBox.showMessage(TextTable.getText(6), false, 5);
                MessageBox.addItem(TextTable.getText(18), 5, 0);
                MessageBox.addItem(TextTable.getText(475), 12, 0);
                MessageBox.addItem(TextTable.getText(478), 9, 0);
                MessageBox.addItem(TextTable.getText(480), 8, 0);
                backId = 2;
                break;
            case 12:
                MessageBox.showMessage(TextTable.getText(475), false, msgBack);
                MessageBox.addItem(TextTable.getText(476), 121, 0);
                MessageBox.addItem(TextTable.getText(477), 122, 0);
                backId = 2;
                centerId = 8;
                break;
            case 13:
                // Only state 13 calls GameApp.startAt; after that it shares the banner and image
                // loading with 14 and 15.
                GameApp.startAt(131074, 0);
                // fall through
            case 14:
            case 15:
                try {
                    if (bannerImage == null) {
                        String path = "/banner";
                        // Page 0 uses /banner.png. Any other page drops the last four characters
                        // of its file name, so a file fr.dat gives /banner_fr.png.
                        if (pageIndex > 0) {
                            String page = pageFiles[pageIndex];
                            int dotPos = page.length() - 4;
                            path = path + "_" + page.substring(0, dotPos);
                        }
                        // leaveState clears bannerImage on leaving 13 to 15, so each of these
                        // states loads the banner again.
                        bannerImage = Image.createImage(path + ".png");
                    }
                } catch (Exception e) {
                    // No banner image available
                }
                // Loads image state - 9 of set 0, that is 4, 5 and 6 for states 13, 14 and 15;
                // these are the same images render draws and leaveState releases.
                ImageLoader.getImage(state - 9, 0);
                centerId = -1;
                break;
            case 17:
                MenuScreen2.initMenuScreen();
                backId = 2;
                break;
            case 18:
                SettingsScreen.initScreen();
                backId = 2;
                break;
            case 19:
                // States 19 and 20 share MenuScreen. 19 resets the selection and uses phase 0,
                // while 20 refreshes the labels and uses phase 1.
                MenuScreen.resetSelection();
                MenuScreen.flushPanels();
                MenuScreen.phase = 0;
                backId = 6;
                break;
            case 20:
                MenuScreen.refreshLabels();
                MenuScreen.flushPanels();
                MenuScreen.phase = 1;
                backId = 6;
                break;
            case 21:
                MessageBox.drawText(TextTable.getText(7), TextTable.getText(8), 6, 17, 10);
                backId = 2;
                break;
            case 104:
                // Each upSellValue branch binds the soft keys itself and returns. Only value 2
                // with a non-empty upSellUrl gives the message the 1015 command and back id 2. Any
                // other value shows no message but still binds the default keys.
                switch (GameMIDletMono2.upSellValue) {
                    case 1:
                        String msg;
                        if (GameMIDletMono2.upSellUrl != null
                                && !GameMIDletMono2.upSellUrl.equals("")) {
                            msg = TextTable.getTextWithArg(487,
                                    String.valueOf(GameMIDletMono2.upSellUrl));
                        } else {
                            msg = TextTable.getText(486);
                        }
                        MessageBox.drawText(TextTable.getText(485), msg, msgBack, -1, 10);
                        SoftKeys.unbindCommands();
                        GameApp.setDisplayable(g);
                        SoftKeys.bindCommands(backId, centerId);
                        return;
                    case 2:
                        if (GameMIDletMono2.upSellUrl != null
                                && !GameMIDletMono2.upSellUrl.equals("")) {
                            String msg2 = TextTable.getTextWithArg(487,
                                    String.valueOf(GameMIDletMono2.upSellUrl));
                            MessageBox.drawText(TextTable.getText(485), msg2, msgBack, 1015, 10);
                            backId = 2;
                            SoftKeys.unbindCommands();
                            GameApp.setDisplayable(g);
                            SoftKeys.bindCommands(backId, centerId);
                            return;
                        }
                        String msg3 = TextTable.getText(486);
                        MessageBox.drawText(TextTable.getText(485), msg3, msgBack, -1, 10);
                        SoftKeys.unbindCommands();
                        GameApp.setDisplayable(g);
                        SoftKeys.bindCommands(backId, centerId);
                        return;
                    default:
                        SoftKeys.unbindCommands();
                        GameApp.setDisplayable(g);
                        SoftKeys.bindCommands(backId, centerId);
                        return;
                }
            case 106:
                // The page picker; its keys are read in handleKeys and it is drawn in render.
                backId = 2;
                centerId = -1;
                break;
            case 107:
                // Outside demo mode nothing is built and the default keys are bound. For
                // demoModeValue 2 with a demo URL the code moves straight to state 109, whose own
                // enterState binds 11 and 4. The same pair is then bound again here once that call
                // returns.
                if (GameMIDletMono2.demoMode) {
                    switch (GameMIDletMono2.demoModeValue) {
                        case 1:
                            String msg4;
                            if (GameMIDletMono2.demoUrl != null) {
                                msg4 = TextTable.getFormattedText(494,
                                        new String[] { String.valueOf(GameMIDletMono2.demoUrl),
                                                "" });
                            } else {
                                msg4 = TextTable.getText(493);
                            }
                            MessageBox.drawText(TextTable.getText(488), msg4, 7, -1, 10);
                            break;
                        case 2:
                            if (GameMIDletMono2.demoUrl != null) {
                                setState(109);
                                backId = 11;
                                centerId = 4;
                            } else {
                                String msg5 = TextTable.getText(493);
                                MessageBox.drawText(TextTable.getText(488), msg5, 7, -1, 10);
                            }
                            break;
                    }
                    // centerId becomes 7 for any value other than 2, including values that show no
                    // message.
                    if (GameMIDletMono2.demoModeValue != 2) {
                        centerId = 7;
                    }
                }
                break;
            case 108:
                backId = 6;
                centerId = 7;
                break;
            case 109:
                backId = 11;
                centerId = 4;
                break;
            case 121:
                MessageBox.drawText(TextTable.getText(476), TextTable.getText(20), 12, -1, 8);
                break;
            case 122:
                MessageBox.drawText(TextTable.getText(477), TextTable.getText(21), 12, -1, 8);
                break;
        }
        // The old commands are removed before the canvas is made current, and then the new pair is
        // bound.
        SoftKeys.unbindCommands();
        GameApp.setDisplayable(g);
        SoftKeys.bindCommands(backId, centerId);
    }

    /**
     * Releases what enterState loaded for the state being left: the scroll banner, the sound and
     * image 2 for state 4, and the image and banner for 13 to 15. It runs before state changes, so
     * state still holds the old id. A garbage collection is requested on every change, after any
     * releases.
     */
    private static void leaveState() {
        switch (state) {
            case 4:
                ScrollBanner.releaseBanner();
                GameApp.stopSound();
                ImageLoader.releaseImage(2, 0);
                break;
            case 13:
            case 14:
            case 15:
                ImageLoader.releaseImage(state - 9, 0);
                bannerImage = null;
                break;
        }
        System.gc();
    }

    /**
     * delta is the elapsed time in milliseconds, and pressed and released are key bitmasks. The
     * current state's case sets nextState, which stays -1 for no change. While GameState.pause is
     * set the call returns at once, so elapsedTime doesn't grow and startThread isn't called.
     */
    public static final void handleKeys(int delta, int pressed, int released) {
        if (GameState.pause) {
            return;
        }
        elapsedTime += delta;
        boolean done = false;
        boolean cancel = false;
        int nextState = -1;
        // key 0x200000 doubles as 0x400000 in game and as 0x800000 elsewhere
        int optionMask = 8388608;
        if (state == 5) {
            optionMask = 4194304;
        }
        if ((pressed & 0x200000) != 0 && state != 0) {
            pressed |= optionMask;
        }
        if ((released & 0x200000) != 0 && state != 0) {
            released |= optionMask;
        }
        switch (state) {
            case -1:
                break;
            case 0:
                if ((pressed & KeyInput.actionMasks[4]) != 0) {
                    pressed |= 0x400000;
                }
                // From here on, actionMasks[4] counts as the accept bit 0x400000.
                boolean accept = (pressed & 0x400000) != 0;
                boolean select = (pressed & 0x800000) != 0;
                if (accept || select) {
                    // The option toggles when options[0] is 0 and accept was pressed, or when it
                    // is nonzero and select was pressed. If both keys are down, select is true, so
                    // the toggle happens only when options[0] is nonzero.
                    boolean toggle = GameApp.options[0] == 0;
                    if (toggle != select) {
                        GameApp.toggleOption(0, 1, false);
                    }
                    nextState = 1;
                }
                break;
            case 1:
                // Leaves only when the loader's counter equals delay, going to the state
                // GameMIDletMono2.state names. Until then each call sleeps 100 ms, and the
                // progress bar is redrawn either way.
                if (LoadThread.counter == LoadThread.delay) {
                    nextState = GameMIDletMono2.state;
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable e) {
                    }
                }
                GameCanvas.needsRedraw = true;
                break;
            case 4:
                // A frame longer than 300 ms is skipped entirely, with no advance and no redraw.
                // done needs the offset to equal 3250 exactly, the limit set in enterState.
                if (delta > 300) {
                    break;
                }
                ScrollBanner.advance(delta);
                done = ScrollBanner.offset == 3250;
                if (done) {
                    nextState = 13;
                }
                GameCanvas.needsRedraw = true;
                break;
            case 5:
                // With a left command bound, accept leaves for state 11, and GameState.update is
                // skipped for that call.
                if ((pressed & 0x400000) != 0 && SoftKeys.leftCommand() != null) {
                    nextState = 11;
                    break;
                }
                GameState.update(delta, pressed, released);
                break;
            case 13:
            case 14:
            case 15:
                // Each splash stays until more than 2000 ms have passed: 13 goes to 14, 14 goes to
                // 15, and 15 goes to state 6.
                if (elapsedTime > 2000L) {
                    if (state < 15) {
                        nextState = state + 1;
                    } else {
                        nextState = 6;
                    }
                }
                GameCanvas.needsRedraw = true;
                break;
            case 17:
                // Results 0 and 1 step back and forward along 6, 17, 18 and 19, and from 19 on to
                // command 1011. Any other result keeps the screen.
                switch (MenuScreen2.handleMenuKey(delta, pressed, released)) {
                    case 0:
                        nextState = 6;
                        break;
                    case 1:
                        nextState = 18;
                        break;
                }
                break;
            case 18:
                switch (SettingsScreen.handleKeys(delta, pressed, released)) {
                    case 0:
                        nextState = 17;
                        break;
                    case 1:
                        nextState = 19;
                        break;
                }
                break;
            case 19:
                switch (MenuScreen.handleKey(delta, pressed, released)) {
                    case 0:
                        nextState = 18;
                        break;
                    case 1:
                        nextState = 1011;
                        break;
                }
                break;
            case 20:
                // Screen 20 goes back to 6 on result 0, or on to command 1012 on result 1.
                switch (MenuScreen.handleKey(delta, pressed, released)) {
                    case 0:
                        nextState = 6;
                        break;
                    case 1:
                        nextState = 1012;
                        break;
                }
                break;
            case 106:
                if ((pressed & KeyInput.actionMasks[4]) != 0) {
                    pressed |= 0x400000;
                }
                cancel = (pressed & 0x400000) != 0;
                // On confirm, the chosen page's texts are loaded and state 0 is entered straight
                // away, unless the load has opened the error screen. The left/right handling below
                // still runs on the same input.
                if (cancel) {
                    loadPageData();
                    if (state != 2) {
                        setState(0);
                    }
                }
                // pageIndex is stepped and then wrapped: -1 becomes the last index and
                // pageNames.length becomes 0. For example, with three pages, left from 0 gives 2
                // and right from 2 gives 0.
                if ((pressed & KeyInput.actionMasks[2]) != 0) {
                    pageIndex--;
                    done = true;
                } else if ((pressed & KeyInput.actionMasks[3]) != 0) {
                    pageIndex++;
                    done = true;
                }
                if (pageIndex == -1) {
                    pageIndex = pageNames.length - 1;
                }
                if (pageIndex == pageNames.length) {
                    pageIndex = 0;
                }
                if (done) {
                    GameCanvas.needsRedraw = true;
                    GameCanvas.fadeCounter = 2;
                }
                break;
            case 108:
                if ((pressed & KeyInput.actionMasks[4]) != 0) {
                    pressed |= 0x400000;
                }
                cancel = (pressed & 0x400000) != 0;
                // Accept calls setState(17) directly rather than setting nextState, so the accept
                // call to startAt below doesn't happen. Select destroys the MIDlet.
                if (cancel) {
                    setState(17);
                }
                if ((pressed & 0x800000) != 0) {
                    GameApp.midlet.destroyApp(true);
                }
                break;
            case 109:
                if ((pressed & KeyInput.actionMasks[4]) != 0) {
                    pressed |= 0x400000;
                }
                cancel = (pressed & 0x400000) != 0;
                // If both keys are down, select wins because it is checked last and goes to state
                // 6.
                if (cancel) {
                    nextState = 1014;
                }
                if ((pressed & 0x800000) != 0) {
                    nextState = 6;
                }
                break;
            default:
                // Accept and actionMasks[4] are made equivalent in both directions before
                // MessageBox sees the keys, so pressing either one sets both.
                if ((pressed & KeyInput.actionMasks[4]) != 0) {
                    pressed |= 0x400000;
                }
                if ((pressed & 0x400000) != 0) {
                    pressed |= KeyInput.actionMasks[4];
                }
                nextState = MessageBox.handleKeys(delta, pressed, released);
                break;
        }
        // Ids below 1000 are states: GameApp.startAt is called with one value for accept and
        // another for select, and then setState runs. Ids of 1000 and up are commands handled in
        // the switch below.
        if (nextState > -1) {
            GameCanvas.needsRedraw = true;
            if (nextState < 1000) {
                if ((pressed & 0x400000) != 0) {
                    GameApp.startAt(131078, 0);
                }
                if ((pressed & 0x800000) != 0) {
                    GameApp.startAt(131079, 0);
                }
                setState(nextState);
            } else {
                switch (nextState) {
                    case 1000:
                        // Redraw and fade are cleared before the MIDlet is destroyed.
                        GameCanvas.needsRedraw = false;
                        GameCanvas.fadeCounter = 0;
                        GameApp.midlet.destroyApp(true);
                        break;
                    case 1001:
                        // State 5 is entered first and mode 2 is set afterwards, so enterState for
                        // 5 still sees the previous mode.
                        setState(5);
                        GameState.setMode(2);
                        break;
                    case 1003:
                        // The option is toggled, and on screen 9 its item is relabelled in place
                        // at index 0 (or index 1 for command 1004) rather than the menu being
                        // rebuilt.
                        GameApp.toggleOption(0, 1, true);
                        if (state == 9) {
                            MessageBox.setItem(0, GameApp.getOptionLabel(0), 1003, 0);
                        }
                        break;
                    case 1004:
                        GameApp.toggleOption(1, 1, true);
                        if (state == 9) {
                            MessageBox.setItem(1, GameApp.getOptionLabel(1), 1004, 0);
                        }
                        break;
                    case 1011:
                    case 1012:
                        if (nextState == 1011) {
                            // For a new game, both record stores are deleted and the board, turn
                            // and tile data reset. Starting money, the two counts and the
                            // per-player points are then read from MenuScreen as
                            // choices[k][selected[k]].
                            RecordStoreUtil.deleteStore("s");
                            RecordStoreUtil.deleteStore("st");
                            BuildingData.resetAll();
                            TurnController.reset();
                            TileTable.initBag();
                            GameState.money = (short) MenuScreen.choices[2][MenuScreen.selected[2]];
                            int houses = 88;
                            int hotels = 22;
                            // The counts are 88 and 22, or 32 and 12 when choice 7 is 1; both fit
                            // in a byte.
                            if (MenuScreen.choices[7][MenuScreen.selected[7]] == 1) {
                                houses = 32;
                                hotels = 12;
                            }
                            GameState.difficulty = (byte) houses;
                            GameState.viewStyle = (byte) hotels;
                            int cellsPerPlayer = MenuScreen.choices[5][MenuScreen.selected[5]];
                            for (byte i = 0; i < GameState.playerCountField; i++) {
                                Battle.addPoints(i, (short) MenuScreen.choices[3][MenuScreen.selected[3]]);
                                // For each slot, cellsPerPlayer rows from 0 to 39 are picked at
                                // random. The draw repeats until readSlot(row, 1) returns 0, so at
                                // least one row must read 0 on every draw.
                                for (int j = 0; j < cellsPerPlayer; j++) {
                                    int row;
                                    do {
                                        row = RecordStoreUtil.nextRandom(40);
                                    } while (BuildingData.readSlot((byte) row, 1) != 0);
                                    BuildingData.setTarget((byte) row, i);
                                }
                            }
                            GameState.selected = 0;
                        }
                        // 1012 skips the reset above and keeps the current data. Both 1011 and
                        // 1012 end by entering state 5 and setting mode 0 after it.
                        SoundPlayer.playEffect(131074);
                        GameApp.startAt(131088, 0);
                        setState(5);
                        GameState.setMode(0);
                        break;
                    case 1013:
                        // Resets board and turn data before loading the save, then rebuilds the
                        // menus around GameState.selected and opens screen 20.
                        BuildingData.resetAll();
                        TurnController.reset();
                        GameState.loadGame();
                        MenuController.rebuildMenus(GameState.selected);
                        MenuController.setState((byte) 1);
                        setState(20);
                        break;
                    case 1014:
                        // Opening the URL and exiting share one try block, and the MIDlet is still
                        // told to exit when the request throws.
                        try {
                            ((MIDlet) GameApp.midlet).platformRequest(GameMIDletMono2.demoUrl);
                            ((MIDlet) GameApp.midlet).notifyDestroyed();
                        } catch (Exception e2) {
                            ((MIDlet) GameApp.midlet).notifyDestroyed();
                        }
                        break;
                    case 1015:
                        try {
                            ((MIDlet) GameApp.midlet).platformRequest(GameMIDletMono2.upSellUrl);
                            ((MIDlet) GameApp.midlet).notifyDestroyed();
                        } catch (Exception e3) {
                            ((MIDlet) GameApp.midlet).notifyDestroyed();
                        }
                        break;
                }
            }
        }
        // Runs after every call that isn't paused, whether or not the state changed.
        startThread();
    }

    /**
     * Fills the whole screen, then paints the top half a second colour. Image 6 of set 1 is drawn
     * centred.
     */
    public static final void drawSplash(Graphics g) {
        g.setColor(545428);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(19336);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height >> 1);
        g.drawImage(ImageLoader.getImage(6, 1),
                GameCanvas.width >> 1, GameCanvas.height >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Paints the current state with the clip set to the whole screen. Any state without its own
     * case draws the splash with the message box on top.
     */
    public static final void render(Graphics g) {
        int width = GameCanvas.width;
        int height = GameCanvas.height;
        int color = 0;
        g.setClip(0, 0, width, height);
        switch (state) {
            case -1:
                break;
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                TextPainter.selectFont(TextPainter.fontDefault);
                TextPainter.drawString(TextTable.getText(479), width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                // Nothing is drawn until the loader counter passes 1.
                if (LoadThread.counter > 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    int val = 0;
                    if (LoadThread.delay > 0) {
                        // Progress is scaled to 0..1024. For example, counter 50 of delay 100
                        // gives 51200 / 100 = 512, half the bar; with delay 0 it stays 0.
                        val = (LoadThread.counter << 10) / LoadThread.delay;
                    }
                    TextPainter.selectFont(TextPainter.fontDefault);
                    // The bar is 7/8 of the width, centred, and sits at 7/8 of the height, at
                    // least 5 pixels tall. On 240x320 it is 210 wide at x 15 and y 280, 10 high.
                    // Shift binds looser than minus, so width - barWidth >> 1 halves the
                    // difference.
                    int barWidth = width * 7 >> 3;
                    int barHeight = height >> 5;
                    if (barHeight < 5) {
                        barHeight = 5;
                    }
                    int barY = height * 7 >> 3;
                    DrawUtil.drawFrame(g, val, width - barWidth >> 1, barY,
                            barWidth, barHeight,
                            -10520610, -6888479);
                    g.drawString(TextTable.getText(474),
                            width >> 1, barY + barHeight + 3,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                ScrollBanner.draw(g);
                break;
            case 5:
                GameState.paint(g);
                break;
            case 13:
                // State 13 sets the colour 0xFFFFFF and falls into 14, whose background stays 0.
                // Both draw image state - 9, centred.
                color = 0xFFFFFF;
            case 14:
                g.setColor(color);
                g.fillRect(0, 0, width, height);
                g.drawImage(ImageLoader.getImage(state - 9, 0),
                        width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 15:
                // Same layout as drawSplash but with another top colour and image 6 from set 0.
                g.setColor(545428);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                g.setColor(547485);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height >> 1);
                g.drawImage(ImageLoader.getImage(6, 0),
                        GameCanvas.width >> 1, GameCanvas.height >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                // The banner's top edge sits at y 82. A page may have
                // no banner.
                if (bannerImage != null) {
                    g.drawImage(bannerImage,
                            GameCanvas.width >> 1, 82, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 17:
                MenuScreen2.paintMenu(g);
                break;
            case 18:
                SettingsScreen.drawScreen(g);
                break;
            case 19:
            case 20:
                MenuScreen.paintMenu(g);
                break;
            case 106:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                TextPainter.selectFont(TextPainter.fontDefault);
                g.setColor(16770560);
                // The page name is flanked by two mirrored DrawUtil calls. The left one ends at
                // lMargin and the right one starts at rMargin, both offset by lineInset, a third
                // of the line height. With width 240, a 100-pixel name and a 20-pixel "00",
                // lMargin is 60 and rMargin is 180.
                int lineInset = TextPainter.lineHeight / 3;
                int lineMidY = height >> 1;
                int textW = TextPainter.getStringWidth(TextPainter.fontDefault,
                        pageNames[pageIndex]);
                int arrowW = TextPainter.getStringWidth(TextPainter.fontDefault, "00");
                int lMargin = GameCanvas.width - textW - arrowW >> 1;
                DrawUtil.drawSlantedLinesV(g,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - 1,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1),
                        lMargin - lineInset,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1)
                                - lineInset,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1)
                                + lineInset - 1,
                        lMargin - 1);
                int rMargin = GameCanvas.width + textW + arrowW >> 1;
                DrawUtil.drawSlantedLinesV(g,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1)
                                - lineInset,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1)
                                + lineInset - 1,
                        rMargin,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - 1,
                        lineMidY + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1),
                        rMargin + lineInset - 1);
                // The name itself is centred half a line below mid-height, in the plain font.
                TextPainter.selectFont(TextPainter.fontPlain);
                TextPainter.drawString(pageNames[pageIndex],
                        GameCanvas.width >> 1,
                        lineMidY + (TextPainter.lineHeight >> 1),
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 108:
                String demoStr;
                // demoDuration is treated as milliseconds and shown in seconds, so 300000 shows
                // 300 followed by text 496. Otherwise demoTime is shown with text 497, or an empty
                // line when both are 0.
                if (GameMIDletMono2.demoDuration != 0L) {
                    demoStr = "" + (GameMIDletMono2.demoDuration / 1000L) + " "
                            + TextTable.getText(496);
                } else if (GameMIDletMono2.demoTime != 0) {
                    demoStr = "" + GameMIDletMono2.demoTime + " "
                            + TextTable.getText(497);
                } else {
                    demoStr = "";
                }
                drawMessage(g,
                        TextTable.getText(296),
                        TextTable.getText(488),
                        demoStr);
                break;
            case 109:
                drawMessage(g,
                        TextTable.getText(296),
                        TextTable.getText(489),
                        TextTable.getText(495));
                break;
            default:
                drawSplash(g);
                MessageBox.paintAll(g);
                break;
        }
    }

    /**
     * Fills the screen and draws image 3 centred at a third of the height. Below it come the title
     * and body1 in bold and body2 in the default font, stacked from half a line below mid-height.
     * Each step is the bold font height plus 1, even before the default-font line. On a 320-high
     * screen with 16-pixel lines and a 14-pixel bold font, the lines start at 168, 183 and 198.
     */
    private static void drawMessage(Graphics g, String title, String body1, String body2) {
        int width = GameCanvas.width;
        int height = GameCanvas.height;
        g.setColor(14286848);
        g.fillRect(0, 0, width, height);
        g.drawImage(ImageLoader.getImage(3, 0),
                width >> 1, height / 3, Graphics.HCENTER | Graphics.VCENTER);
        TextPainter.selectFont(TextPainter.fontBold);
        int textY = (GameCanvas.height >> 1) + (TextPainter.lineHeight >> 1);
        TextPainter.drawString(title, GameCanvas.width >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        textY += TextPainter.getFontHeight(TextPainter.fontBold) + 1;
        TextPainter.drawString(body1, GameCanvas.width >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        textY += TextPainter.getFontHeight(TextPainter.fontBold) + 1;
        TextPainter.selectFont(TextPainter.fontDefault);
        TextPainter.drawString(body2, GameCanvas.width >> 1, textY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads the selected page's texts into TextTable from the resource named by
     * pageFiles[pageIndex]. A failure is swallowed unless enableDebug is set; in that case the
     * message is stored and error state 2 is opened, and handleKeys checks for that state before
     * going to 0. Soft-key commands are set up again in both cases, after the texts are loaded.
     */
    private static void loadPageData() {
        try {
            InputStream is = GameApp.midlet.getClass().getResourceAsStream("/" + pageFiles[pageIndex]);
            DataInputStream dis = new DataInputStream(is);
            TextTable.loadTexts(dis);
            dis.close();
        } catch (Exception e) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "AppInterface.init()\n" + e.toString() + "\n"
                        + e.getMessage();
                setState(2);
            }
        }
        SoftKeys.initCommands();
    }
}
