/*
 * Runs the board-game screen: update advances one frame of the current mode and turn state, and
 * paint draws it. Both work through static fields shared with Battle, BuildingData, MessageOverlay
 * and the other helpers. setMode switches between loading, releasing and playing, while setState
 * moves the turn through its states. State 7 stands for a message overlay that keeps the
 * interrupted state in savedState. Dice throws, landings, cards and purchases change player stats
 * and the shared money pot, and setCoins queues the coin animation for each payment. saveGame and
 * loadGame keep the match in the "s" record store, while saveSaveStatus and loadSaveStatus keep a
 * pending roll in "st".
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and methods, so every caller shares one game session and nothing here is
 * created per instance.
 */
public final class GameState {
    /**
     * Shared amount held outside any player: landOn adds payments made on unowned cells, card
     * action 2 adds to it, and landing on cell 20 pays it out to the player and then resets it to
     * the chosen menu value.
     */
    public static short money;
    public static byte difficulty;
    public static byte viewStyle;
    /**
     * Count of players with stat 0 equal to 0 and stat 1 not equal to 2. update shows the final
     * message when it reaches 0 and then sets it to −1, so that message appears once and the
     * recounts inside update are skipped from then on.
     */
    public static byte remaining;
    /**
     * Starting at −2 makes the first setSoftKeys call differ from the stored command ids, so the soft
     * keys are always bound.
     */
    public static int leftSoftKey = -2;
    public static int rightSoftKey = -2;
    public static boolean showHud = false;
    /**
     * Height of the tallest player icon, measured by loadResources.
     */
    public static int maxIconHeight = 0;
    /**
     * Number of players; bounds every per-player loop and the turn rotation in update.
     */
    public static byte playerCountField;
    /**
     * Index of the player whose turn it is; setState, update and paintField all act on this
     * player.
     */
    public static byte selected;
    /**
     * Player highlighted in the board overview (state 6), with cursorFrame as the step of its
     * colour cycle; update advances both and paint reads them.
     */
    public static byte cursorSlot;
    public static byte cursorFrame;
    /**
     * State to return to when the message overlay (state 7) closes. showMessage stores it only
     * when state is not already 7, so stacked messages still return to the state that was active
     * before the first one.
     */
    public static byte savedState;
    public static byte state;
    /**
     * Two bytes per die. Index 2i is the drawn frame and index 2i+1 is the rolled value 1..6.
     * applyDiceRoll reads the values from [1] and [3], and saveSaveStatus stores those same two
     * bytes.
     */
    public static byte[] dice = new byte[4];
    /**
     * Four ints per die, all fixed point shifted left by 10: x, y, bounce height and target x.
     * setState(2) fills them, and update moves x toward the target and y toward 0.
     */
    public static int[] diceStates = new int[8];
    /**
     * True when the next throw draws new values; false keeps the values in dice[1] and dice[3],
     * which loadSaveStatus restores so a reload replays the same roll.
     */
    public static boolean rollDice = true;
    /**
     * Progress of resource release in mode 2, where 1024 means complete.
     */
    public static int progress;
    /**
     * Set when a finished game must delete both record stores during the next release.
     */
    public static boolean clearSaves = false;
    /**
     * Marks a pause request that update has not handled yet; queuePause sets it together with
     * pause, and update switches GameStateManager to state 11 when it sees it.
     */
    public static boolean listenPause = false;
    public static boolean pause = false;
    /**
     * Screen mode: 0 loading, 2 releasing, 3 playing; −1 matches no case in update or paint.
     */
    public static int mode = -1;
    /**
     * Time accumulated since the last setState or setMode call; it also drives dice face swaps,
     * the overview cursor and the hint blink.
     */
    public static int frameTime = 0;
    // Delay used while the token moves or a player sits in prison.
    public static int delayTicks = 0;
    /**
     * Latched when fire is used while action 4 is returned, so the faster stepping continues until
     * action 5 clears it.
     */
    public static boolean clicked = false;
    /**
     * True only inside paint, while state 7 has been swapped out for savedState.
     */
    public static boolean overlayHidden;
    /**
     * Outline geometry for the player info box, written as shorts by paintField just before
     * drawing.
     */
    public static byte[] infoBuffer = new byte[8];

    /**
     * Stores the ids in leftSoftKey and rightSoftKey; refresh reads leftSoftKey back to change
     * only the right command.
     */
    public static final void setSoftKeys(int left, int right) {
        if (left != leftSoftKey || rightSoftKey != right) { //Only rebinds the soft keys if the commands are not the same as before.
            leftSoftKey = left;
            rightSoftKey = right;
            SoftKeys.unbindCommands();
            SoftKeys.bindCommands(leftSoftKey, rightSoftKey);
        }
        // The slide is reset even when the commands are unchanged.
        SoftKeys.resetSlide();
    }

    /**
     * Lays out text in MessageOverlay.buffers and switches to state 7, so update hands each frame
     * to MessageOverlay.update until it returns 1. duration goes to holdTime, while color, font
     * and hasIcon set the look. Each call resets layoutMode and iconId to −1, so showTileInfo has
     * to set them after calling this.
     */
    public static final void showMessage(String text, int duration, int color, int font, boolean hasIcon) {
        MessageOverlay.phase = 1;
        MessageOverlay.color = color;
        MessageOverlay.useTextured = hasIcon;
        MessageOverlay.timer = 300;
        // The shared short buffer is filled as x, y, width and height for the layout: origin 0,0,
        // 7/8 of the screen width and half its height.
        short[] area = ShortCodec.shortBuffer;
        area[0] = area[1] = 0;
        // Example: a 240-pixel-wide screen gives 240*7 >> 3 = 210.
        area[2] = (short) (GameCanvas.width * 7 >> 3);
        area[3] = (short) (GameCanvas.height >> 1);
        ListLayout.initList(MessageOverlay.buffers, text, font, 10, -1, -1, area, 0);
        TextWindow.advance(MessageOverlay.buffers); //Prepares Overlay Graphic Buffers
        if (state != 7) { //If we're not in Show Info State
            savedState = state;
            state = 7;
            // update sets the same value whenever the soft-key slide moves.
            GameCanvas.fadeCounter = 2;
        }
        MessageOverlay.layoutMode = -1;
        MessageOverlay.iconId = -1;
        MessageOverlay.holdTime = duration;
    }

    /**
     * Shows the text of card id from bag type 0 or 1, with an icon beside it where one exists, and
     * enlarges the text box to fit that icon. The text index is 322 + id for type 0 and 338 + id
     * for type 1, filled with an amount built from menu choices 4 and 6.
     */
    public static final void showTileInfo(byte type, byte id, int duration) {
        int msg = 338;
        if (type == 0)
            msg = 322;
        // rate is menu choice 6 plus one. tax is menu choice 4 divided by 100 with integer
        // division, so any choice below 100 gives 0 and the text shows "0".
        int rate = MenuScreen.choices[6][MenuScreen.selected[6]];
        rate++;
        int tax = MenuScreen.choices[4][MenuScreen.selected[4]] / 100;
        String str1;
        if (tax > 0) {
            // Card 4 of type 0 and card 11 of type 1 show the multiplied amount. Example: choice 4
            // of 200 and choice 6 of 1 give tax 2, rate 2 and "4" followed by text 530.
            if ((type == 0 && id == 4) || (type == 1 && id == 11))
                str1 = "" + (tax * rate) + "" + TextTable.getText(530);
            else
                str1 = "" + tax + "" + TextTable.getText(530);
        }
        else {
            str1 = "0";
        }
        String message = TextTable.getTextWithArg(msg + id, str1);
        showMessage(message, duration, 0x00FFFFFF, TextPainter.fontBlack, true);

        int iconHeight = 0;
        // For type 0, ids 0 to 5 map to icons 28 to 33, ids 7, 9 and 13 to 15 map to 34 to 38, and
        // the rest get no icon. Any other type uses icon id + 39 for ids 0 to 15. An id outside
        // 0..15 keeps the −1 set by showMessage.
        if (type == 0) {
            switch (id) {
                case 0:
                    MessageOverlay.iconId = 28;
                    break;
                case 1:
                    MessageOverlay.iconId = 29;
                    break;
                case 2:
                    MessageOverlay.iconId = 30;
                    break;
                case 3:
                    MessageOverlay.iconId = 31;
                    break;
                case 4:
                    MessageOverlay.iconId = 32;
                    break;
                case 5:
                    MessageOverlay.iconId = 33;
                    break;
                case 6:
                    MessageOverlay.iconId = -1;
                    break;
                case 7:
                    MessageOverlay.iconId = 34;
                    break;
                case 8:
                    MessageOverlay.iconId = -1;
                    break;
                case 9:
                    MessageOverlay.iconId = 35;
                    break;
                case 10:
                    MessageOverlay.iconId = -1;
                    break;
                case 11:
                    MessageOverlay.iconId = -1;
                    break;
                case 12:
                    MessageOverlay.iconId = -1;
                    break;
                case 13:
                    MessageOverlay.iconId = 36;
                    break;
                case 14:
                    MessageOverlay.iconId = 37;
                    break;
                case 15:
                    MessageOverlay.iconId = 38;
                    break;
            }
        }
        else {
            switch (id) {
                case 0:
                    MessageOverlay.iconId = 39;
                    break;
                case 1:
                    MessageOverlay.iconId = 40;
                    break;
                case 2:
                    MessageOverlay.iconId = 41;
                    break;
                case 3:
                    MessageOverlay.iconId = 42;
                    break;
                case 4:
                    MessageOverlay.iconId = 43;
                    break;
                case 5:
                    MessageOverlay.iconId = 44;
                    break;
                case 6:
                    MessageOverlay.iconId = 45;
                    break;
                case 7:
                    MessageOverlay.iconId = 46;
                    break;
                case 8:
                    MessageOverlay.iconId = 47;
                    break;
                case 9:
                    MessageOverlay.iconId = 48;
                    break;
                case 10:
                    MessageOverlay.iconId = 49;
                    break;
                case 11:
                    MessageOverlay.iconId = 50;
                    break;
                case 12:
                    MessageOverlay.iconId = 51;
                    break;
                case 13:
                    MessageOverlay.iconId = 52;
                    break;
                case 14:
                    MessageOverlay.iconId = 53;
                    break;
                case 15:
                    MessageOverlay.iconId = 54;
                    break;
            }
        }
        // The icon image is loaded only when one was chosen, and only to read its height.
        if (MessageOverlay.iconId > -1) {
            iconHeight = ImageLoader.getImage(MessageOverlay.iconId, 0).getHeight();
        }
        // Slot 2 minus slot 0 of block 18 in the first layout buffer, halved, is compared with the
        // icon height; the larger value goes to slot 3 before updateScroll recomputes the layout.
        // Example: slots 0 and 2 holding 10 and 50 give 20, which a 32-pixel icon raises to 32.
        byte[] area = (byte[]) MessageOverlay.buffers[0];
        int areaHeight = (ShortCodec.readShort(area, 18, 2)
                - ShortCodec.readShort(area, 18, 0)) >> 1;
        if (areaHeight < iconHeight)
        {
            areaHeight = iconHeight;
        }
        ShortCodec.writeShortAt(area, 18, 3, areaHeight);
        TextWindow.updateScroll(MessageOverlay.buffers); // Finalizes buffers
        // Set last because showMessage had set layoutMode to −1 and the phase and timer to 1 and
        // 300; these lines override them with the type, 0 and 1300.
        MessageOverlay.layoutMode = type;
        MessageOverlay.phase = 0;
        MessageOverlay.timer = 1300;
    }

    // Splits the amount into coin denominations for the coin animation.
    public static final void setCoins(int amount, boolean flagged, int extraTime) {
        // flagged goes to countdownActive, and extraTime is added to the base effect time of 2000.
        MessageOverlay.effectTimer = 2000 + extraTime;
        MessageOverlay.isWin = amount > 0;
        if (!MessageOverlay.isWin) {
            amount = -amount;
        }
        MessageOverlay.dotCount = 0;
        MessageOverlay.countdownActive = flagged;
        // Takes the largest coin that fits on each pass: 500, 100, 50, 20, 10, 5 and 1 become
        // indexes 6 down to 0. Example: 175 gives 100, 50, 20 and 5, that is 5, 4, 3, 1. Coins
        // beyond the length of dotIndexes are dropped, and an amount of 0 queues none.
        while (amount > 0 && MessageOverlay.dotCount < MessageOverlay.dotIndexes.length) {
            if (amount >= 500) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 6;
                amount -= 500;
                continue;
            }
            if (amount >= 100) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 5;
                amount -= 100;
                continue;
            }
            if (amount >= 50) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 4;
                amount -= 50;
                continue;
            }
            if (amount >= 20) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 3;
                amount -= 20;
                continue;
            }
            if (amount >= 10) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 2;
                amount -= 10;
                continue;
            }
            if (amount >= 5) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 1;
                amount -= 5;
                continue;
            }
            if (amount >= 1) {
                MessageOverlay.dotIndexes[MessageOverlay.dotCount++] = 0;
                amount--;
            }
        }
    }

    /**
     * Resolves the throw stored in dice[1] and dice[3] for activeSlot. It sets the move total with
     * setFacing, builds report text 75, handles doubles and prison, passes the total to
     * setWaitTurns when the player is not in prison, and ends by showing the report.
     */
    public static final void applyDiceRoll(byte activeSlot) {
        byte first = dice[1];
        byte second = dice[3];
        byte total = (byte) (first + second);
        Battle.setFacing(activeSlot, total);
        TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(activeSlot, 26));
        TextTable.formatArgs[1] = Integer.toString(total);
        TextTable.formatArgs[2] = Integer.toString(first);
        TextTable.formatArgs[3] = Integer.toString(second);
        String text = TextTable.getFormattedText(75, TextTable.formatArgs);
        // formatArgs is a shared array, so it is cleared after each use; every message builder in
        // this class follows the same pattern.
        TextTable.formatArgs[3] = TextTable.formatArgs[2] = TextTable.formatArgs[1] = TextTable.formatArgs[0] = null;
        Battle.setActive(activeSlot, false);
        boolean skipClick = false;
        // On doubles, stat 8 decides the next throw: 1 saves the current dice to "st" and sets
        // rollDice, 2 only sets rollDice, and 3 clears it.
        if (first == second) { // Doubles
            switch (Battle.getStat(activeSlot, 8)) {
                case 1:
                    saveSaveStatus(false);
                    rollDice = true;
                    break;
                case 2:
                    rollDice = true;
                    break;
                case 3:
                    rollDice = false;
                    break;
            }
            if (Battle.getStat(activeSlot, 1) == 1) { // Escaped from prison
                Battle.setMode(activeSlot, (byte) 0);
                GameApp.vibrate(350);
            }
            else if (Battle.getStat(activeSlot, 8) == 3) { // Go straight to prison
                Battle.setMode(activeSlot, (byte) 1);
                Battle.setTargetTile(activeSlot, (byte) 10);
                text += "\n" + TextTable.getText(77) + " " + TextTable.getText(78);
                skipClick = true;
                GameApp.startAt(131082, 0);
            }
            else { // Apply another turn
                Battle.setActive(activeSlot, true);
                GameApp.startAt(131081, 0);
            }
        }
        else { // Not doubles
            if (Battle.getStat(activeSlot, 1) == 1) { // On prison
                // The prison counter, stat 6, goes up by one. When the result from updateStat
                // equals 3, the player leaves prison paying 50, and text 79 is added to the
                // report.
                if (Battle.updateStat(activeSlot, 6, Battle.getStat(activeSlot, 6) + 1) == 3) {
                    Battle.setMode(activeSlot, (byte) 0);
                    Battle.addPoints(activeSlot, (short) -50);
                    text += "\n" + TextTable.getText(79);
                    setCoins(-50, false, 0);
                    GameApp.vibrate(350);
                }
                else { //If current prisoner did not escape.
                    skipClick = true;
                }
            }
        }
        // Checked after the branches above, so it sees any mode change they made.
        if (Battle.getStat(activeSlot, 1) != 1) // Not on prison
        {
            Battle.setWaitTurns(activeSlot, total); // Moves
        }
        // skipClick is set only when doubles send the player to prison or when a prisoner stays
        // in; only in those cases are the menus rebuilt here.
        if (skipClick) {
            MenuController.rebuildMenus(activeSlot);
        }
        showMessage(text, 3000, 14286848, TextPainter.fontDefault, true);
    }

    // Handles the square the player has just landed on: rent, cards, taxes and prison.
    public static final void landOn(byte player) {
        // Clears bit 7 of stat 27, which update sets when a purchase is declined, before the
        // landing is handled.
        BigEndianBytes.writeInt(Battle.unitStates[player], 13, 0);
        Battle.updateStat(player, 27, Battle.getStat(selected, 27) & 0x7f);
        byte cell = (byte) Battle.getStat(player, 3);
        byte kind = (byte) BuildingData.readSlot(cell, 1);
        byte owner = (byte) BuildingData.readSlot(cell, 2);
        int amount = 0;
        int lastRoll = Battle.getStat(player, 7);
        byte category = BuildingData.categoryOf(cell);
        String text = null;
        int color = 14286848;
        int font = TextPainter.fontDefault;
        int duration = 10000;
        // Rent applies only when another player owns the cell and slot 1 of the cell is not 2.
        if (owner > -1) {
            if (owner != player && kind != 2) {
                switch (category) {
                    case 2:
                        // Subtraction binds tighter than the shift, so the rent doubles with each
                        // group-A cell the owner holds: 1, 2, 3 and 4 cells give 25, 50, 100 and
                        // 200. Stat 2 equal to 0, set by card action 8, doubles it once more and
                        // is then changed to 3.
                        amount = 25 << BuildingData.countGroupA(owner) - 1;
                        if (Battle.getStat(player, 2) == 0) {
                            amount *= 2;
                            Battle.updateStat(player, 2, 3);
                        }
                        break;
                    case 4:
                        if (BuildingData.countGroupB(owner) == 2) {
                            // Group-B rent is a multiple of stat 7: 10 times when the owner holds
                            // 2 such cells, else 4 times, so 8 gives 80 or 32. Stat 2 equal to 1,
                            // set by card action 9, is only reset to 3 here.
                            amount = 10 * lastRoll;
                        }
                        else {
                            amount = 4 * lastRoll;
                        }
                        if (Battle.getStat(player, 2) == 1) {
                            Battle.updateStat(player, 2, 3);
                        }
                        break;
                    case 5:
                        // Category-5 rent comes from BuildingData.computeCost called with −1.
                        amount = BuildingData.computeCost(cell, -1);
                        break;
                    default:
                        break;
                }
                if (amount != 0) {
                    TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(player, 26));
                    TextTable.formatArgs[1] = TextTable.getText(356 + cell);
                    TextTable.formatArgs[2] = TextTable.getText(308 + Battle.getStat(owner, 26));
                    TextTable.formatArgs[3] = GameTables.formatNumber(amount, true);
                    text = TextTable.getFormattedText(56, TextTable.formatArgs);
                    TextTable.formatArgs[3] = TextTable.formatArgs[2] = TextTable.formatArgs[1] = TextTable.formatArgs[0] = null;
                    color = 16777215;
                    duration = Integer.MAX_VALUE;
                    // The message colour follows the cell's group. Groups below 8 use that entry
                    // of GameTables.colors, and bit number group of colors[24] keeps the black
                    // font, otherwise the font is white. Other groups keep colour 16777215 with
                    // the black font.
                    int group = BuildingData.queryState(cell, (byte) 2);
                    font = TextPainter.fontBlack;
                    if (group < 8) {
                        color = GameTables.colors[group];
                        if ((GameTables.colors[24] & 1 << group) == 0) {
                            font = TextPainter.fontWhite;
                        }
                    }
                }
            }
        }
        else {
            // Unowned cells: categories 0 and 1 draw and apply a card from bag 0 or 1; categories
            // 2, 4 and 5 show the price from slot 3; category 3 charges a fixed or worth-based
            // amount; the remaining cells are handled by index.
            switch (category) {
                case 0:
                    GameApp.startAt(131076, 0);
                    applyCard(player, (byte) 0, TileTable.drawFromBag((byte) 0));
                    break;
                case 1:
                    GameApp.startAt(131077, 0);
                    applyCard(player, (byte) 1, TileTable.drawFromBag((byte) 1));
                    break;
                case 2:
                case 4:
                case 5: {
                    color = 16777215;
                    duration = Integer.MAX_VALUE;
                    int group = BuildingData.queryState(cell, (byte) 2);
                    font = TextPainter.fontBlack;
                    if (group < 8) {
                        color = GameTables.colors[group];
                        if ((GameTables.colors[24] & 1 << group) == 0) {
                            font = TextPainter.fontWhite;
                        }
                    }
                    String cellName = TextTable.getText(356 + cell);
                    TextTable.formatArgs[0] = GameTables.formatNumber(BuildingData.readSlot(cell, 3), true);
                    text = cellName + "\n\n" + TextTable.getFormattedText(30, TextTable.formatArgs);
                    TextTable.formatArgs[0] = null;
                    break;
                }
                case 3:
                    if (cell == 4) {
                        // Cell 4 charges a tenth of the player's worth, capped at 200. Worth is
                        // stat 17 plus slot 3 of each owned cell, plus slot 5 times 50*(i/10+1)
                        // for category-5 cells. Example: stat 17 of 1000 and one owned cell at
                        // index 15 priced 200 at level 2 add 200 + 2*100, so a worth of 1400 gives
                        // 140.
                        int worth = Battle.getStat(player, 17);
                        for (byte i = 0; i < 40; i++) {
                            if (BuildingData.readSlot(i, 2) == player) {
                                worth += BuildingData.readSlot(i, 3);
                                if (BuildingData.categoryOf(i) == 5) {
                                    worth += BuildingData.readSlot(i, 5) * (50 * (i / 10 + 1));
                                }
                            }
                        }
                        if ((amount = worth / 10) > 200) {
                            amount = 200;
                        }
                    }
                    else if (cell == 38) {
                        amount = 75;
                    }
                    if (amount > 0) {
                        text = TextTable.getText(308 + Battle.getStat(player, 26)) + TextTable.getText(531)
                                + GameTables.formatNumber(amount, true) + TextTable.getText(532);
                    }
                    break;
                default:
                    switch (cell) {
                        case 0:
                            // Cell 0 pays the player menu choice 4 by making amount negative,
                            // doubled when choice 6 is 1; a choice of zero or less gives no
                            // payment. Example: choice 200 gives an amount of −200, or −400 when
                            // doubled.
                            if ((amount = (short) -MenuScreen.choices[4][MenuScreen.selected[4]]) < 0) {
                                if (MenuScreen.choices[6][MenuScreen.selected[6]] == 1) {
                                    amount <<= 1;
                                }
                                TextTable.formatArgs[0] = GameTables.formatNumber(-amount, true);
                                text = TextTable.getFormattedText(58, TextTable.formatArgs);
                                TextTable.formatArgs[0] = null;
                            }
                            break;
                        case 20: {
                            int pot;
                            // Cell 20 pays out the whole pot when menu choice 2 is not −1 and the
                            // pot is positive. It then resets the pot to choice 2, which also
                            // happens when nothing was paid.
                            if ((pot = MenuScreen.choices[2][MenuScreen.selected[2]]) > -1 && money > 0) {
                                amount = (short) -money;
                                TextTable.formatArgs[0] = GameTables.formatNumber(-amount, true);
                                text = TextTable.getFormattedText(59, TextTable.formatArgs);
                                TextTable.formatArgs[0] = null;
                            }
                            money = (short) pot;
                            break;
                        }
                        case 30:
                            // Cell 30 sends the player to tile 10 in mode 1 and clears the active
                            // flag. State 4 with a 1000 delay lets the delay run before the turn
                            // returns to state 0.
                            Battle.setTargetTile(player, (byte) 10);
                            Battle.setMode(player, (byte) 1);
                            Battle.setActive(player, false);
                            setState((byte) 4);
                            delayTicks = 1000;
                            text = TextTable.getText(78);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // amount is what the player pays. A positive amount goes to the owner, or to the pot when
        // the cell is unowned. A negative amount is a payment to the player, and setCoins receives
        // −amount, which is positive for a gain.
        if (amount != 0) {
            Battle.addPoints(player, (short) -amount);
            setCoins(-amount, true, 0);
            if (owner > -1) {
                Battle.addPoints(owner, (short) amount);
            }
            else if (amount > 0) {
                money += amount;
            }
        }
        // Menus are rebuilt on every landing, and any message is shown last, so when cell 30 has
        // set state 4 the overlay returns to state 4.
        MenuController.rebuildMenus(player);
        if (text != null) {
            showMessage(text, duration, color, font, true);
        }
    }

    /**
     * Buys the cell under the player when slot 1 is 0 and stat 17 covers the price in slot 3;
     * otherwise nothing changes and no message appears. activate hands the cell to the player, and
     * the confirmation text, coin animation and sound follow.
     */
    public static final void tryBuy(byte player) {
        byte cell;
        if (BuildingData.readSlot(cell = (byte) Battle.getStat(player, 3), 1) == 0) {
            int price = BuildingData.readSlot(cell, 3);
            if (BuildingData.readSlot(cell, 1) == 0 && Battle.getStat(player, 17) >= price) {
                BuildingData.activate(cell, player, (short) -1);
                MenuController.rebuildMenus(player);
                showMessage(TextTable.getText(308 + Battle.getStat(player, 26)) + TextTable.getText(533)
                        + TextTable.getText(356 + cell) + TextTable.getText(534) + GameTables.formatNumber(price, true),
                        Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                setCoins(-price, false, 0);
                GameApp.startAt(131075, 0);
            }
        }
    }

    /**
     * Applies card card from bag type to player using the action byte stored for it, with the
     * card's short value as amount. It then returns the card to its bag unless action 5 keeps it,
     * and shows the card with showTileInfo.
     */
    public static final void applyCard(byte player, byte type, byte card) {
        boolean returnCard = true;
        int amount = TileTable.getEntryShort(type, card);
        byte cell = (byte) Battle.getStat(player, 3);
        switch (TileTable.getEntryByte(type, card)) {
            // Action 2 pays amount into the pot and falls through to action 0 with the sign
            // flipped, so the player loses what the pot gains; action 0 on its own gives the
            // player amount.
            case 2:
                money += amount;
                amount = -amount;
            case 0:
                Battle.addPoints(player, (short) amount);
                setCoins(amount, true, 4100);
                break;
            case 3:
                // Action 3 flips the sign and falls through to action 1, turning a collection from
                // each player into a payment to each.
                amount = -amount;
            case 1: {
                int before = Battle.getStat(player, 17);
                // The loop includes the player's own index, where the two calls cancel, so the net
                // change is amount times (playerCountField − 1); setCoins is given the measured
                // change of stat 17. Example: 4 players and an amount of 10 give +30.
                for (int i = 0; i < playerCountField; i++) {
                    Battle.addPoints(player, (short) amount);
                    Battle.addPoints(i, (short) -amount);
                }
                setCoins(Battle.getStat(player, 17) - before, true, 4100);
                break;
            }
            case 4:
                Battle.setTargetTile(player, (byte) 10);
                Battle.setMode(player, (byte) 1);
                Battle.setActive(player, false);
                setState((byte) 4);
                delayTicks = 1000;
                break;
            case 5: {
                // Action 5 stores the card on the player instead of returning it; update's action
                // 9 puts it back into bag 0 or 1 from stat 24 or 25.
                Battle.setSlot(player, type, card);
                returnCard = false;
                break;
            }
            case 6: {
                byte steps;
                // Action 6 moves forward to cell amount on the 40-cell loop. Example: going from
                // cell 36 to cell 5 gives 5 − 36 = −31, which becomes 9 steps.
                if ((steps = (byte) (amount - cell)) < 0) {
                    steps += 40;
                }
                Battle.setWaitTurns(player, steps);
                break;
            }
            case 7:
                // Action 7 moves back by amount, passed as a negative step count.
                Battle.setWaitTurns(player, (byte) -amount);
                break;
            case 8: {
                byte steps;
                // Actions 8 and 9 move forward to the cell returned by snapToGroupA or
                // snapToGroupB, wrapping past 39 the same way, and set stat 2 to 0 or 1 for the
                // rent rules in landOn.
                if ((steps = (byte) (BuildingData.snapToGroupA(cell) - cell)) < 0) {
                    steps += 40;
                }
                Battle.setWaitTurns(player, steps);
                Battle.updateStat(player, 2, 0);
                break;
            }
            case 9: {
                byte steps;
                if ((steps = (byte) (BuildingData.snapToGroupB(cell) - cell)) < 0) {
                    steps += 40;
                }
                Battle.setWaitTurns(player, steps);
                Battle.updateStat(player, 2, 1);
                break;
            }
            case 10: {
                int total = 0;
                // Action 10 charges for each category-5 cell the player owns: 100 + amount when
                // its level equals menu choice 1, else (25 + amount) times the level. Example: an
                // amount of 15 gives 80 at level 2 and 115 at the top level.
                int topLevel = MenuScreen.choices[1][MenuScreen.selected[1]];
                for (byte i = 0; i < 40; i++) {
                    if (BuildingData.readSlot(i, 2) == player && BuildingData.categoryOf(i) == 5) {
                        int level = BuildingData.readSlot(i, 5);
                        if (topLevel == level) {
                            total += 100 + amount;
                        }
                        else {
                            total += (25 + amount) * level;
                        }
                    }
                }
                if (total != 0) {
                    Battle.addPoints(player, (short) -total);
                    setCoins(-total, true, 4100);
                }
                break;
            }
            default:
                break;
        }
        if (returnCard) {
            TileTable.addToBag(type, card);
        }
        // Runs after the effects, so the card text appears even when action 4 has just set state
        // 4, and it is held for the largest possible time.
        showTileInfo(type, card, Integer.MAX_VALUE);
    }

    /**
     * Frees the board graphics and the frame sets of every seated player, chosen by stat 26, plus
     * set 8 for slot 4, then asks the VM to collect garbage. The five slots match the five units
     * loadResources creates.
     */
    public static final void releaseResources() {
        BoardRenderer.unloadAll();
        for (byte i = 0; i < 5; i++) {
            int idx = -1;
            if (i < playerCountField) {
                idx = Battle.getStat(i, 26);
            }
            else {
                if (i == 4) {
                    idx = 8;
                }
            }
            if (idx > -1) {
                for (int j = Battle.frameSets[idx].length - 1; j > -1; j--) {
                    Battle.frameSets[idx][j].releaseImages();
                }
            }
        }
        System.gc();
    }

    /**
     * Loads what the play screen needs, one slot at a time for the loading bar. The first call
     * reads the character index from data stream 5,1 and creates five units and nine frame-set
     * slots; later calls reuse them. Each of the five slots loads the frame set for its player's
     * stat 26 (slot 4 uses set 8), measures player icons for maxIconHeight, waits while pause is
     * set and adds 10 to LoadThread.counter.
     */
    public static final void loadResources() {
        if (Battle.units == null) {
            CharacterLoader.loadIndex(ResourceCache.getDataStream(5, 1));
            Battle.units = new AnimatedSprite[5];
            for (int i = 0; i < 5; i++) {
                Battle.units[i] = new AnimatedSprite();
            }
            Battle.frameSets = new TileGrid[9][];
        }
        BoardRenderer.loadAll();
        BoardScreen.resetBoard();

        int hb = 0;
        for (byte i = 0; i < 5; i++) {
            int idx = -1;
            if (i < playerCountField) {
                idx = Battle.getStat(i, 26);
                Image icon = ImageLoader.getImage(116 + Battle.getStat(i, 26), 0);
                int hc = icon.getHeight();
                if (hb < hc) {
                    hb = hc;
                }
                icon.getWidth();
            }
            else {
                if (i == 4) {
                    idx = 8;
                }
            }
            if (idx > -1) {
                Battle.frameSets[idx] = CharacterLoader.loadExamples(idx);
            }
            try {
                // Sleeping here holds the loading thread while the game is paused, so loading
                // resumes at the same slot.
                while (pause) {
                    Thread.sleep(50L);
                }
            }
            catch (Exception e) {
            }
            // Five slots add 50 in all; update finishes loading when the counter equals
            // LoadThread.delay, and paint draws the bar as counter*1024/delay.
            LoadThread.counter += 10;
        }
        maxIconHeight = hb;
    }

    /**
     * Enters a turn state and runs its entry work, and update then advances it each frame.
     * frameTime is reset to 0 and KeyInput.resetInput(200) is called for every state.
     */
    public static final void setState(byte state) {
        GameState.state = state;
        switch (state) {
            case 1: // Move Token
            case 4: {
                // States 1 and 4 scroll to the selected token, and a prisoner gets a 1000 delay
                // during which paintField animates the bars.
                Battle.computeDrawPos(selected, false);
                Scroller.moveTo(Battle.drawX, Battle.drawY);
                if (Battle.getStat(selected, 1) == 1) {
                    delayTicks = 1000;
                }
            }
            break;
            case 2: { // Throw dice
                for (int i = 0; i < 2; i++) {
                    // Values 1..6 are drawn only while rollDice is set, and it is cleared after
                    // the second die, so a roll restored by loadSaveStatus is replayed instead of
                    // drawn again. The shown face is a random 6..17 while the die tumbles.
                    if (rollDice) {
                        dice[i * 2 + 1] = (byte) (RecordStoreUtil.nextRandom(6) + 1);
                        if (i == 1) {
                            rollDice = false;
                        }
                    }
                    dice[i * 2 + 0] = (byte) (RecordStoreUtil.nextRandom(12) + 6);
                    // Each die starts left of the screen, half the width plus the die image width
                    // out. Its y starts at minus a quarter of the height for die 0 and minus an
                    // eighth for die 1, since height << 8 is a quarter of the height in the << 10
                    // scale. The targets are x = −15 and +15, and the height starts at 0.
                    diceStates[i * 4 + 0] = -((GameCanvas.width >> 1) + ImageLoader.getImage(7, 0).getWidth()) << 10;
                    diceStates[i * 4 + 1] = -(GameCanvas.height << 8) >> i;
                    diceStates[i * 4 + 2] = 0;
                    diceStates[i * 4 + 3] = -15 + 30 * i << 10;
                }
                Scroller.moveTo(0, 0);
                if (Battle.getStat(selected, 1) == 1) {
                    delayTicks = 1000;
                }
            }
            break;
            case 3: // Apply dice roll
                // When applyDiceRoll shows its message, state becomes 7 with savedState 3; once
                // the message closes, update sees state 3 and moves on to 4.
                applyDiceRoll(selected);
                break;
            case 6: // Board overview
                cursorSlot = selected;
                cursorFrame = 0;
                break;
        }
        frameTime = 0;
        KeyInput.resetInput(200);
    }

    /**
     * Mode 0 starts the loading thread, mode 2 stops the overlay and releases resources, and mode
     * 3 starts play centred in state 1 with remaining recounted. Any other value only resets
     * frameTime and the soft keys.
     */
    public static final void setMode(int mode) { // 0 loading, 2 releasing resources, 3 playing
        frameTime = 0;
        int snap = -1;
        GameState.mode = mode;
        switch (mode) {
            case 0:
                MenuController.needsRefresh = false;
                LoadThread.start(2, 0, 0);
                break;
            case 2: //Clearing Resources
                MessageOverlay.effectTimer = -1;
                MessageOverlay.timer = -1;
                MessageOverlay.phase = -1;
                progress = 0;
                MenuController.setState((byte) 0);
                releaseResources();
                break;
            case 3: //Gameplay
                // Play starts centred. snap 4 is passed to setSoftKeys as the left command, with right −1.
                Scroller.setSnapshot(0, 0, GameCanvas.width, GameCanvas.height, 0 + (GameCanvas.width >> 1), 0 + (GameCanvas.height >> 1));
                Scroller.jumpTo(0, 0);
                snap = 4;
                setState((byte) 1);
                // markDead is applied to every player and then resetUnit to the selected one, the
                // same pair used at each turn change in update.
                for (byte i = 0; i < playerCountField; i++) {
                    Battle.markDead(i);
                }
                Battle.resetUnit(selected);
                remaining = 0;
                for (byte i = 0; i < playerCountField; i++) {
                    if (Battle.getStat(i, 0) == 0 && Battle.getStat(i, 1) != 2) {
                        remaining++;
                    }
                }
                break;
            default:
                break;
        }
        // Every mode except 3 leaves −1 as the left command.
        setSoftKeys(snap, -1);
        GameCanvas.needsRedraw = true;
    }

    /**
     * Only the first request is recorded until update consumes it. pause is not cleared here, and
     * while it is set loadResources waits.
     */
    public static final void queuePause() {
        if (!listenPause) {
            pause = true;
            listenPause = true;
        }
    }

    /**
     * Runs one frame. A pending pause switches GameStateManager to state 11 before anything else,
     * the demo time limit is checked, and then the current mode advances. The frame ends by
     * requesting a redraw and, unless a release has just finished, restarting the game thread.
     */
    public static final void update(int timeStep, int inputDown, int input) {
        if (listenPause) {
            listenPause = false;
            GameStateManager.setState(11);
            return;
        }
        // In demo mode the clock starts on the first playing frame at manager state 5. Once
        // elapsed time exceeds a positive demoDuration, the demo is marked expired and resources
        // are released, and mode 2 later routes to manager state 107.
        if (GameMIDletMono2.demoMode && mode == 3 && GameStateManager.state == 5) {
            if (GameMIDletMono2.startTime < 0L) {
                GameMIDletMono2.startTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - GameMIDletMono2.startTime;
            if (elapsed > GameMIDletMono2.demoDuration && GameMIDletMono2.demoDuration > 0L) {
                GameMIDletMono2.demoExpired = true;
                GameStateManager.setState(5);
                setMode(2);
            }
        }
        boolean startGameThread = true;
        boolean firePressed = (inputDown & KeyInput.actionMasks[4]) != 0;
        frameTime += timeStep;
        int lastTick = SoftKeys.slideOffset;
        SoftKeys.advanceSlide(timeStep);
        if (lastTick != SoftKeys.slideOffset)
        {
            GameCanvas.fadeCounter = 2;
        }
        switch (mode) {
            case 0:
                // Loading is done when the counter reaches the delay exactly; until then each
                // frame sleeps 100 ms.
                if (LoadThread.counter == LoadThread.delay) {
                    if (GameMIDletMono2.demoMode && GameMIDletMono2.startTime == -1L) {
                        GameMIDletMono2.startTime = System.currentTimeMillis();
                    }
                    setMode(3);
                }
                else {
                    try {
                        Thread.sleep(100L);
                    }
                    catch (Throwable ignored) {
                    }
                }
                break;
            case 2:
                // While Battle.worker exists, progress closes a tenth of the gap each frame, plus
                // 512 further down; without it, progress jumps to 1024. Example with a worker: 0
                // goes to 102 and then 614, next to 655 and 1167, then 1167 − 14 = 1153, which
                // finishes on the third frame.
                if (Battle.worker != null) {
                    progress += (1024 - progress) / 10;
                }
                else {
                    progress = 1024;
                }
                if (progress < 1024) {
                    // The stores are deleted while release is still running, and only when
                    // clearSaves was set at the end of a game.
                    if (clearSaves) {
                        RecordStoreUtil.deleteStore("s");
                        RecordStoreUtil.deleteStore("st");
                        clearSaves = false;
                    }
                }
                else if (progress >= 1024) {
                    // rollDice false means a throw is pending, so its dice are saved to "st"
                    // before leaving, and resuming replays the same roll.
                    if (!rollDice) {
                        saveSaveStatus(false);
                    }
                    setMode(-1);

                    if (GameMIDletMono2.demoMode && GameMIDletMono2.demoExpired) {
                        GameStateManager.setState(107);
                    }
                    else {
                        GameStateManager.setState(6);
                    }

                    // After leaving play, the game thread is not restarted.
                    startGameThread = false;
                }
                if (progress < 1024) {
                    progress += 512;
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Throwable ignored) {
                    }
                }
                break;
            case 3:
                // While a message is up only the overlay runs; it returns 1 when done, which
                // restores the interrupted state. For a finished game (stat 1 equal to 3), unit 4
                // keeps animating behind it.
                if (state == 7) {
                    TurnController.localTurn = false;
                    if (Battle.getStat(selected, 1) == 3) {
                        Battle.units[4].setIndex(timeStep);
                        MenuController.needsPaint = true;
                    }
                    int r = MessageOverlay.update(timeStep, inputDown, input);
                    if (r == 1) {
                        state = savedState;
                    }
                }
                else if (remaining == 0) {
                    // With no players left in the count, the final message shows once, because
                    // remaining then becomes −1.
                    showMessage(TextTable.getFormattedText(74, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                    remaining = -1;
                }
                else {
                    Battle.syncStats(selected);
                    Scroller.step(timeStep);
                    // A queued TurnController round takes priority over the turn states, and the
                    // menus are rebuilt when its buffer empties.
                    if (TurnController.bufferLength > 0) {
                        TurnController.update(timeStep, inputDown, input);
                        if (TurnController.bufferLength == 0) {
                            MenuController.rebuildMenus(selected);
                        }
                    }
                    else if (state == 1) // Move Token
                    {
                        // State 1 waits for the scroll to stop and the delay to run out, then
                        // enters state 0. It announces either the end of the game (stat 1 of 3,
                        // which also deletes the "s" save) or the next player's turn when more
                        // than one player remains.
                        if (!Scroller.moving && delayTicks <= 0) {
                            setState((byte) 0);
                            if (remaining > -1) {
                                remaining = 0;
                                for (byte i = 0; i < playerCountField; i++) {
                                    if (Battle.getStat(i, 0) == 0 && Battle.getStat(i, 1) != 2)
                                        remaining++;
                                }
                            }
                            if (Battle.getStat(selected, 1) == 3)
                            {
                                String sb = TextTable.getText(308 + Battle.getStat(selected, 26));
                                TextTable.formatArgs[2] = TextTable.formatArgs[1] = TextTable.formatArgs[0] = sb;

                                showMessage(TextTable.getFormattedText(73, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                TextTable.formatArgs[2] = TextTable.formatArgs[1] = TextTable.formatArgs[0] = null;
                                RecordStoreUtil.deleteStore("s");
                                GameApp.startAt(131089, 0);
                            }
                            else if (Battle.getStat(selected, 0) == 0 && remaining > 1) {
                                TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(selected, 26));
                                String msg = TextTable.getFormattedText(76, TextTable.formatArgs);
                                showMessage(msg, Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                TextTable.formatArgs[0] = null;
                                if (Battle.getStat(selected, 1) != 1) {
                                    GameApp.startAt(131087, 0);
                                }
                            }
                        }
                        else {
                            // Until then the scroll and the delay keep running; when a prisoner's
                            // delay ends, a sound plays and the device vibrates.
                            Scroller.step(timeStep);
                            delayTicks -= timeStep;
                            if (delayTicks <= 0) {
                                delayTicks = 0;
                                if (Battle.getStat(selected, 1) == 1) // Player is in prison
                                {
                                    GameApp.startAt(131083, 0);
                                    GameApp.vibrate(350);
                                }
                            }
                        }
                    }
                    else if (state == 2) // Throw dice
                    {
                        if (!Scroller.moving && delayTicks <= 0) {
                            boolean alive = false;
                            // swapped is true when bit 7 of frameTime changes during this frame,
                            // once every 128 units, and then each airborne die shows a new random
                            // face.
                            boolean swapped = (frameTime & 0x80) != ((frameTime - timeStep) & 0x80);

                            // s is this frame's movement budget. Distance is measured as |dx| +
                            // 2|dy|, so when a step is cut down both axes shrink in proportion,
                            // with the vertical part counting double.
                            int s = timeStep * Scroller.maxStep / 1500;
                            for (int i = 0; i < 2; i++) {
                                int x = diceStates[i * 4 + 0];
                                int y = diceStates[i * 4 + 1];
                                int tx = diceStates[i * 4 + 3];
                                if (y != 0 || x != tx) {
                                    alive = true;
                                    int dx = tx - x;
                                    int stepX = dx;
                                    int absX = dx;
                                    if (dx < 0) {
                                        absX = -absX;
                                    }
                                    int dy = 0 - y;
                                    int stepY = dy;
                                    int absY = dy;
                                    if (dy < 0) {
                                        absY = -absY;
                                    }
                                    int dist = absX + (absY << 1);
                                    if (dist > s) {
                                        stepX = (int) ((long) stepX * s / dist);
                                        stepY = (int) ((long) (stepY << 1) * s / dist) >> 1;
                                    }
                                    x += stepX;
                                    y += stepY;

                                    diceStates[i * 4 + 0] = x;
                                    diceStates[i * 4 + 1] = y;
                                    dx = tx - x;
                                    if (dx < 0) {
                                        dx = -dx;
                                    }
                                    dy = 0 - y;
                                    if (dy < 0) {
                                        dy = -dy;
                                    }
                                    dist = dx + (dy << 1);
                                    // Within the last 32768 units (32 pixels) of the target, the
                                    // die lies flat showing its value as frame value − 1; farther
                                    // out it bounces.
                                    if (dist > 32768) {
                                        // Bounce height: each bounce is a parabola over a longer stretch.
                                        int max = 32768;
                                        // The loop peels stretches off the remaining distance, the
                                        // first of 32768 and each later one 6/5 longer (39321,
                                        // 47185, and so on), so bounces grow longer the farther
                                        // the die is from its target. dist ends as the position
                                        // inside the current stretch.
                                        for (; dist > max; dist -= max, max = max * 6 / 5) {
                                        }
                                        long offset = (max >> 1) - dist;
                                        // Height is (max²/4 − offset²)/16384, with offset measured
                                        // from the middle of the stretch, so it peaks mid-way at
                                        // max²/65536: 16384, or 16 pixels, for a max of 32768.
                                        diceStates[i * 4 + 2] = (int) ((((long) max * max >> 2) - offset * offset) / 16384L);
                                        if (swapped) {
                                            dice[i * 2 + 0] = (byte) (RecordStoreUtil.nextRandom(12) + 6);
                                        }
                                    }
                                    else {
                                        diceStates[i * 4 + 2] = 0;

                                        dice[i * 2 + 0] = (byte) (0 + dice[i * 2 + 1] - 1);
                                    }
                                }
                            }

                            // Both dice at rest means the throw is complete.
                            if (!alive) {
                                setState((byte) 3); // Apply dice throw
                            }
                        }
                        else {
                            Scroller.step(timeStep);
                            delayTicks -= timeStep;
                            if (delayTicks < 0) {
                                delayTicks = 0;
                            }
                        }
                    }
                    else if (state == 3) {
                        // State 3 does its work on entry, so here it only moves on to state 4.
                        setState((byte) 4);
                    }
                    else if (state == 4) {
                        // State 4 waits like state 1 but then only enters state 0, without
                        // announcing a turn.
                        if (!Scroller.moving && delayTicks <= 0) {
                            setState((byte) 0);
                        }
                        else {
                            Scroller.step(timeStep);
                            delayTicks -= timeStep;
                            if (delayTicks <= 0) {
                                delayTicks = 0;
                                if (Battle.getStat(selected, 1) == 1) // Player is in prison
                                {
                                    GameApp.startAt(131083, 0);
                                    GameApp.vibrate(350);
                                }
                            }
                        }
                    }
                    else if (state == 5) // Player Menu (build/sell)
                    {
                        // Action 1002 from the build and sell screen ends it: stat 19 is refreshed
                        // from getValueFor, the soft keys go back to 4 and −1, and the turn
                        // returns to state 0.
                        int action = BattleField.tick(timeStep, inputDown, input);
                        if (action == 1002) {
                            Battle.updateStat(selected, 19, Battle.getValueFor(selected, selected, false));
                            setSoftKeys(4, -1);
                            setState((byte) 0);
                        }
                    }
                    else if (state == 6) // Board overview
                    {
                        // The keys in mask 0x800400 leave the overview for state 1; bit 0x400 is
                        // also the key that opens it from state 0.
                        if ((inputDown & 0x800400) != 0) {
                            setState((byte) 1);
                        }
                        else {
                            int s = timeStep * Scroller.maxStep / 1000;
                            int dir = 0;
                            // Masks 0 and 1 move y and take priority over masks 2 and 3, which
                            // move x, so only one axis moves per frame. Positions are in pixels,
                            // taken from Scroller.position >> 10.
                            if (((inputDown | input) & KeyInput.actionMasks[0]) != 0) {
                                dir = -1;
                            }
                            else if (((inputDown | input) & KeyInput.actionMasks[1]) != 0) {
                                dir = 1;
                            }

                            int x = Scroller.position[2] >> 10;
                            int tx = 416;
                            int y = Scroller.position[3] >> 10;
                            int ty = 208;
                            boolean move = false;
                            boolean horizontal = false;
                            if (dir != 0) {
                                move = true;
                                y += s * dir >> 10;
                                if (y > ty) {
                                    y = ty;
                                }
                                if (y < -ty) {
                                    y = -ty;
                                }
                            }
                            else {
                                dir = 0;
                                if (((inputDown | input) & KeyInput.actionMasks[2]) != 0) {
                                    dir = -1;
                                }
                                else if (((inputDown | input) & KeyInput.actionMasks[3]) != 0) {
                                    dir = 1;
                                }

                                if (dir != 0) {
                                    horizontal = true;
                                    move = true;
                                    x += s * dir >> 10;
                                    if (x > tx) {
                                        x = tx;
                                    }
                                    if (x < -tx) {
                                        x = -tx;
                                    }
                                }
                            }
                            if (move) {
                                // Keeps the view inside the diamond-shaped board.
                                int absX = x;
                                if (x < 0) {
                                    absX = -absX;
                                }
                                int absY = y;
                                if (y < 0) {
                                    absY = -absY;
                                }
                                // When |x| + 2|y| passes 416, the axis not being moved is pulled
                                // in. Example: moving horizontally to x = 300 with y = 100 gives
                                // 500, so y becomes (416 − 300) >> 1 = 58.
                                if ((absY << 1) + absX > tx) {
                                    if (horizontal) {
                                        int limit = tx - absX >> 1;
                                        if (y < 0) {
                                            limit = -limit;
                                        }
                                        y = limit;
                                    }
                                    else {
                                        int limit = tx - (absY << 1);
                                        if (x < 0) {
                                            limit = -limit;
                                        }
                                        x = limit;
                                    }
                                }
                                Scroller.jumpTo(x, y);
                            }

                            // Every 100 units the cursor frame advances. After 2(L − 1) frames,
                            // where L is the length of a colour-table row, it resets and moves to
                            // the next player whose stat 1 is not 2.
                            if (frameTime > 100) {
                                frameTime = 0;
                                if (++cursorFrame > BoardRenderer.colorTable[0].length - 1 << 1) {
                                    cursorFrame = 0;
                                    do {
                                        cursorSlot = (byte) ((cursorSlot + 1) % playerCountField);
                                    } while (Battle.getStat(cursorSlot, 1) == 2);
                                }
                            }
                        }
                    }
                    else {
                        // A finished game (stat 1 equal to 3) leaves play: saves are cleared and
                        // resources are released.
                        if (Battle.getStat(selected, 1) == 3) {
                            clearSaves = true;
                            setMode(2);
                            RecordStoreUtil.deleteStore("s");
                        }
                        else if ((inputDown & 0x400) != 0 && MenuController.mode == 1) {
                            setState((byte) 6);
                            MenuController.needsPaint = true;
                        }
                        else {
                            // Using fire while action 4 is returned latches clicked, and then
                            // performAction may run up to three more times in the same frame while
                            // it keeps returning 4.
                            boolean fastForward = (input & KeyInput.actionMasks[4]) != 0 || firePressed;
                            boolean gameOver = false;
                            byte action = Battle.performAction(selected, timeStep, inputDown, input);
                            if (action == 4 && state != 7)
                            {
                                if (fastForward) {
                                    clicked = true;
                                }
                                if (clicked) {
                                    fastForward = true;
                                }
                            }
                            if (fastForward && action == 4 && state != 7) {
                                action = Battle.performAction(selected, timeStep, inputDown, input);
                            }
                            if (fastForward && action == 4 && state != 7) {
                                action = Battle.performAction(selected, timeStep, inputDown, input);
                            }
                            if (fastForward && action == 4 && state != 7) {
                                action = Battle.performAction(selected, timeStep, inputDown, input);
                            }
                            switch (action) {
                                case 0: // Buy
                                    tryBuy(selected);
                                    break;
                                case 3: // Throw dice
                                    setState((byte) 2);
                                    break;
                                case 5:
                                    clicked = false;
                                    // landOn runs before moveUnit with 2, and clicked is cleared
                                    // so the next move starts at normal speed.
                                    landOn(selected);
                                    Battle.moveUnit(selected, 2);
                                    break;
                                case 13:
                                    try {
                                        Thread.sleep(200L);
                                    }
                                    catch (Throwable ignored) {
                                    }
                                    GameCanvas.fadeCounter = 2;
                                    break;
                                case 6: { // Declined to buy the property
                                    byte item = (byte) Battle.getStat(selected, 3);
                                    TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(selected, 26));
                                    TextTable.formatArgs[1] = TextTable.getText(356 + item);
                                    String message = TextTable.getFormattedText(65, TextTable.formatArgs);
                                    TextTable.formatArgs[1] = TextTable.formatArgs[0] = null;
                                    // ORing with 0xFFFFFF80 sets bit 7 and all higher bits of stat
                                    // 27 to mark the decline; landOn clears them with & 0x7f.
                                    Battle.updateStat(selected, 27, Battle.getStat(selected, 27) | 0xFFFFFF80);
                                    // When menu choice 0 is 1, the declined cell is queued for a
                                    // TurnController round, which update runs before the turn
                                    // states.
                                    if (MenuScreen.choices[0][MenuScreen.selected[0]] == 1) {
                                        message += ("\n\n" + TextTable.getText(66));
                                        TurnController.pushByte(item);
                                        TurnController.startRound();
                                    }
                                    showMessage(message, 10000, 14286848, TextPainter.fontDefault, true);
                                    MenuController.rebuildMenus(selected);
                                    break;
                                }
                                case 10: // Bankrupt to the land owner
                                case 11: { // Bankrupt to the bank
                                    // Bankruptcy sets mode 2, removes the player from the count,
                                    // and gives all their cells and stat 17 either to the owner of
                                    // the cell they stand on (action 10) or to nobody (action 11).
                                    Battle.setMode(selected, (byte) 2);
                                    if (remaining > -1) {
                                        remaining = 0;
                                        for (byte i = 0; i < playerCountField; i++) {
                                            if (Battle.getStat(i, 0) == 0 && Battle.getStat(i, 1) != 2) {
                                                remaining++;
                                            }
                                        }
                                    }
                                    byte land = (byte) Battle.getStat(selected, 3);
                                    byte owner = -1;
                                    if (action == 10) {
                                        owner = (byte) BuildingData.readSlot(land, 2);
                                    }
                                    // Hands over all of the bankrupt player's land.
                                    for (byte i = 0; i < 40; i++) {
                                        if (BuildingData.readSlot(i, 2) == selected) {
                                            if (BuildingData.categoryOf(i) == 5) { // Destroy structures in it
                                                BuildingData.setLevel(i, 0, -1);
                                            }
                                            BuildingData.setTarget(i, owner); // New owner, or -1 if it's now unowned
                                            // Cells handed back to no owner are queued for a
                                            // TurnController round when menu choice 0 is 1.
                                            if (owner < 0 && MenuScreen.choices[0][MenuScreen.selected[0]] == 1) {
                                                TurnController.pushByte(i);
                                            }
                                        }
                                    }
                                    short pay = (short) Battle.getStat(selected, 17);
                                    if (owner > -1) {
                                        Battle.addPoints(owner, pay);
                                    }
                                    Battle.addPoints(selected, (short) -pay);
                                    byte last = -1;
                                    // gameOver stays true unless two or more players still have
                                    // stat 1 other than 2. Since there is no break, the case falls
                                    // into case 7 to pass the turn.
                                    gameOver = true;
                                    for (byte i = 0; i < playerCountField; i++) {
                                        Battle.getStat(i, 0);
                                        if (Battle.getStat(i, 1) != 2) {
                                            if (last > -1) {
                                                gameOver = false;
                                            }
                                            last = i;
                                        }
                                    }
                                }
                                case 7: { // Pass by turn
                                    byte last = selected;

                                    // The turn passes in seat order to the next player whose stat
                                    // 1 is not 2, and a prisoner ending its turn gets the 1000
                                    // delay.
                                    Battle.markDead(selected);
                                    if (Battle.getStat(selected, 1) == 1) {
                                        delayTicks = 1000;
                                    }
                                    do {
                                        selected = (byte) ((selected + 1) % playerCountField);
                                    } while (Battle.getStat(selected, 1) == 2);
                                    Battle.resetUnit(selected);

                                    if (gameOver) {
                                        TurnController.reset();
                                        Battle.setMode(selected, (byte) 3);
                                        Battle.units[4].setSource(Battle.frameSets[8][0], 1, true);
                                    }
                                    else {
                                        if (TurnController.bufferLength > 0) {
                                            TurnController.startRound();
                                        }
                                    }
                                    // The game is saved at every turn change, which also clears
                                    // the pending dice in "st".
                                    saveGame();
                                    setState((byte) 1);
                                    // Only bankruptcy (actions 10 and 11) names the departing
                                    // player with text 72.
                                    if (action != 7) {
                                        TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(last, 26));
                                        String msg = TextTable.getFormattedText(72, TextTable.formatArgs);
                                        showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
                                        TextTable.formatArgs[0] = null;
                                        GameApp.startAt(131084, 0);
                                    }
                                    break;
                                }
                                case 8: { // Pay to leave prison
                                    Battle.setMode(selected, (byte) 0);
                                    Battle.addPoints(selected, (short) -50);
                                    setCoins(-50, false, 0);
                                    showMessage(TextTable.getText(79), 10000, 14286848, TextPainter.fontDefault, true);
                                    GameApp.vibrate(350);
                                    MenuController.rebuildMenus(selected);
                                    break;
                                }
                                case 9: { //Use get-out-of-jail free card
                                    Battle.setMode(selected, (byte) 0);
                                    // Uses the card held in stat 24 first, returning it to bag 0,
                                    // and otherwise the one in stat 25, returning it to bag 1.
                                    byte card = (byte) Battle.getStat(selected, 24);
                                    if (card > -1) {
                                        Battle.updateStat(selected, 24, -1);
                                        TileTable.addToBag((byte) 0, card);
                                    }
                                    else {
                                        card = (byte) Battle.getStat(selected, 25);
                                        if (card > -1) {
                                            Battle.updateStat(selected, 25, -1);
                                            TileTable.addToBag((byte) 1, card);
                                        }
                                    }
                                    GameApp.vibrate(350);
                                    showMessage(TextTable.getText(80), 10000, 14286848, TextPainter.fontDefault, true);
                                    MenuController.rebuildMenus(selected);
                                    break;
                                }
                                case 12: // Build/Sell
                                    setState((byte) 5);
                                    setSoftKeys(4, 8);
                                    BattleField.animTimer = -1;
                                    BattleField.confirmSlot(selected);
                                    BattleField.menuMode = 1;
                                    String msg = TextTable.getText(308 + Battle.getStat(selected, 26));
                                    msg += (TextTable.getText(535));
                                    showMessage(msg, 10000, 14286848, TextPainter.fontDefault, true);
                                    break;
                                default:
                                    break;
                            }
                            // When the turn is idle, either directly or under a message, the view
                            // snaps to the selected token.
                            if (state == 0 || (state == 7 && savedState == 0)) {
                                Battle.computeDrawPos(selected, false);
                                Scroller.jumpTo(Battle.drawX, Battle.drawY);
                            }
                        }
                    }
                }
                startGameThread = true;
                break;
            default:
                break;
        }
        GameCanvas.needsRedraw = true;
        // A pause queued during this frame is handled now, in the same frame.
        if (listenPause) {
            listenPause = false;
            GameStateManager.setState(11);
        }
        if (startGameThread) {
            GameStateManager.startThread();
        }
    }

    /**
     * Draws the current mode; in state 7 it draws the interrupted state underneath and the message
     * overlay on top.
     */
    public static final void paint(Graphics g) {
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        // state is swapped back to savedState for the whole draw, so every state check below sees
        // the state under the message; it is set back to 7 before MessageOverlay.draw.
        overlayHidden = state == 7;
        if (overlayHidden) {
            state = savedState;
        }
        switch (mode) {
            case 0:
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                // The bar is 7/8 of the width and h/32 tall, at least 5 pixels. Its fill p runs to
                // 1024, taken from progress while releasing or from LoadThread.counter * 1024 /
                // delay while loading. Example: a counter of 30 with a delay of 50 gives 614.
                int bw = w * 7 >> 3;
                int bh = h >> 5;
                if (bh < 5) {
                    bh = 5;
                }
                int p = progress;
                if (mode == 0) {
                    p = (LoadThread.counter << 10) / LoadThread.delay;
                }
                DrawUtil.drawFrame(g, p, (w - bw) >> 1, h >> 1, bw, bh, -10520610, -6888479);
                TextPainter.selectFont(TextPainter.fontDefault);
                TextPainter.drawString(TextTable.getText(474), w >> 1, (h >> 1) + bh + 3, Graphics.TOP | Graphics.HCENTER);
            }
            break;
            case 3:
                if (TurnController.bufferLength > 0) {
                    TurnController.paint(g);
                }
                else if (state == 5) // Draw Player Menu
                {
                    BattleField.render(g);
                }
                else {
                    byte[] player = Battle.unitStates[selected];
                    // A finished game draws the field and, in state 0, unit 4 at the bottom
                    // centre.
                    if (Battle.getStat(selected, 1) == 3) {
                        paintField(g);
                        if (state == 0) {
                            Battle.units[4].paint(g, GameCanvas.width >> 1, GameCanvas.height);
                        }
                    }
                    else if (player[0] != 0 && (player[27] & 0x20) == 0
                            || state != 0 || player[3] != player[4] || player[5] != 0) {
                        // The field is drawn when unit byte 0 is set with bit 0x20 of byte 27
                        // clear, in any state other than 0, while bytes 3 and 4 differ, or while
                        // byte 5 is set; otherwise the menu screen is shown.
                        paintField(g);
                    }
                    else {
                        MenuController.paintScreen(g);
                    }
                    if (state == 6) // Board overview
                    {
                        // Corner boxes are sized to the widest and the tallest player icon so that
                        // all of them match.
                        int cellSize = 0;
                        int maxTileHeight = 0;
                        for (byte i = 0; i < playerCountField; i++) {
                            Image icon = ImageLoader.getImage(116 + Battle.getStat(i, 26), 0);
                            int tileWidth = icon.getWidth();
                            int tileHeight = icon.getHeight();
                            if (cellSize < tileWidth) {
                                cellSize = tileWidth;
                            }
                            if (maxTileHeight < tileHeight) {
                                maxTileHeight = tileHeight;
                            }
                        }
                        for (byte i = 0; i < playerCountField; i++) {
                            int px = 0;
                            int py = 0;
                            // Bit 0 of the seat puts its box on the right and bit 1 puts it at the
                            // bottom, so seats 0 to 3 get separate corners.
                            if ((i & 0x1) != 0) {
                                px = GameCanvas.width - cellSize - 6;
                            }
                            if ((i & 0x2) != 0) {
                                py = GameCanvas.height - maxTileHeight - 6;
                            }
                            // Two offset white rectangles give the frame notched corners.
                            g.setColor(0xFFFFFF);
                            g.drawRect(px, py + 1, cellSize + 5, maxTileHeight + 3);
                            g.drawRect(px + 1, py + 0, cellSize + 3, maxTileHeight + 5);

                            int ci = 0;
                            int idx = BoardRenderer.colorTable[i][ci];
                            // The cursor player's colour index bounces through the row: with 4
                            // entries, cursorFrame 0..6 gives 0, 1, 2, 3, 2, 1, 0.
                            if (cursorSlot == i) {
                                ci = cursorFrame;
                                if (ci > BoardRenderer.colorTable[0].length - 1) {
                                    ci = (BoardRenderer.colorTable[0].length - 1 << 1) - ci;
                                }
                                idx = BoardRenderer.colorTable[i][ci];
                            }
                            // Players with stat 1 equal to 2 get the fixed fill 2039583.
                            if (Battle.getStat(i, 1) == 2) {
                                idx = 2039583;
                            }
                            g.setColor(idx);
                            g.fillRect(px + 2, py + 2, cellSize + 2, maxTileHeight + 2);
                            g.drawImage(ImageLoader.getImage(116 + Battle.getStat(i, 26), 0), px + 3 + (cellSize >> 1),
                                    py + 3 + (maxTileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                        }

                        // Arrow size is a sixteenth of the shorter side, made even and capped so
                        // that it fits between the corner boxes on both axes.
                        int radius = w;
                        if (radius > h) {
                            radius = h;
                        }
                        radius = (radius >> 4) & ~1;
                        if (radius > ((w - ((cellSize + 6) << 1)) >> 1 & ~1)) {
                            radius = ((w - ((cellSize + 6) << 1)) >> 1 & ~1);
                        }
                        if (radius > ((h - ((maxTileHeight + 6) << 1)) >> 1 & ~1)) {
                            radius = ((h - ((maxTileHeight + 6) << 1)) >> 1 & ~1);
                        }

                        int y = 0;
                        g.setColor(16770560);
                        int scr = 0;
                        // During the first half of the cursor cycle the arrows sit a quarter
                        // radius further in, so they pulse with the cursor.
                        if (cursorFrame < BoardRenderer.colorTable[0].length) {
                            scr = radius >> 2;
                        }
                        DrawUtil.drawSlantedLinesH(g, (w >> 1) - 1, (w >> 1), y + scr, (w >> 1) - (radius - 1) - 1,
                                (w >> 1) + (radius - 1), (radius - 1) + y + scr);
                        DrawUtil.drawSlantedLinesH(g, (w >> 1) - (radius - 1) - 1, (w >> 1) + (radius - 1),
                                h - radius - y - scr, (w >> 1) - 1, (w >> 1), (h - 1) - y - scr);
                        DrawUtil.drawSlantedLinesV(g, (h >> 1) - 1, (h >> 1), 0 + scr, (h >> 1) - (radius - 1) - 1,
                                (h >> 1) + (radius - 1), radius - 1 + 0 + scr);
                        DrawUtil.drawSlantedLinesV(g, (h >> 1) - (radius - 1) - 1, (h >> 1) + (radius - 1),
                                w - radius - 0 - scr, (h >> 1) - 1, (h >> 1), (w - 1) - 0 - scr);
                    }
                }
                break;
            default:
                break;
        }
        // The hint box blinks with bit 10 of frameTime, 1024 units on and 1024 off, and shows only
        // while Battle.worker exists and the loading phase is 4.
        if (Battle.worker != null && LoadThread.phase == 4 && mode == 3 && (frameTime & 0x400) == 0) {
            DrawUtil.drawSpriteOutline((byte[]) MenuController.hintBox[0], 18, g, 14286848, 0, 0);
            TextWindow.highlightDisabled = true;
            TextWindow.paint(MenuController.hintBox, g, 0, 0);
            TextWindow.highlightDisabled = false;
        }
        if (overlayHidden) {
            state = 7;
            MessageOverlay.draw(g);
        }
        overlayHidden = false;
    }

    /**
     * Draws the board as three scene layers with the tokens between them, then the dice, the
     * prison-bar curtain and the info box for the selected player. Tokens on cells 11 to 29 are
     * drawn before layer 2 in reverse seat order, and all others after it, so layer 2 is drawn
     * over only the former. Players with stat 1 of 2 are not drawn.
     */
    public static final void paintField(Graphics g) {
        g.setColor(4086148);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        BoardRenderer.drawScene(g, (byte) 0, (byte) -1, (byte) -1);
        if (state == 6) {
            BoardRenderer.drawScene(g, (byte) 1, cursorSlot, cursorFrame);
        }
        for (byte i = (byte) (playerCountField - 1); i > -1; i--) {
            if (Battle.getStat(i, 1) == 2) {
                continue;
            }
            int cell = Battle.getStat(i, 3);
            if (cell > 10 && cell < 30) {
                Battle.paintUnit(i, g);
            }
        }
        BoardRenderer.drawScene(g, (byte) 2, (byte) -1, (byte) -1);
        for (byte i = 0; i < playerCountField; i++) {
            if (Battle.getStat(i, 1) == 2) {
                continue;
            }
            int cell = Battle.getStat(i, 3);
            if (cell <= 10 || cell >= 30) {
                Battle.paintUnit(i, g);
            }
        }
        // In state 2 the dice appear only once the scroll has stopped, and states 3 and 4 show
        // them where they landed. Each die is drawn twice: first at height 0 with the flag set,
        // then raised by its bounce height.
        switch (state) {
            case 2:
                if (Scroller.moving) {
                    break;
                }
            case 3:
            case 4:
                for (int i = 0; i < 2; i++) {
                    MarkerPainter.drawMarker(
                            dice[i * 2 + 0],
                            g,
                            diceStates[i * 4 + 0] >> 10,
                            diceStates[i * 4 + 1] >> 10,
                            0,
                            true);
                }
                for (int i = 0; i < 2; i++) {
                    MarkerPainter.drawMarker(
                            dice[i * 2 + 0],
                            g,
                            diceStates[i * 4 + 0] >> 10,
                            diceStates[i * 4 + 1] >> 10,
                            diceStates[i * 4 + 2] >> 10,
                            false);
                }
                break;
            default:
                break;
        }
        curtain: {
            byte stat = (byte) Battle.getStat(selected, 1);
            // Bars show while the selected player has stat 1 of 1 or a delay runs. ai is the delay
            // for a prisoner and 1000 minus it otherwise, reversed again in states 2 and 3, and
            // states other than 0 to 4 show none. The gap from the centre is (width/2)*ai/1000: ai
            // 0 closes the bars at the centre, while 1000 puts them at the edges, where nothing is
            // drawn.
            if (stat == 1 || delayTicks > 0) {
                int ai = delayTicks;
                if (stat != 1) {
                    ai = 1000 - ai;
                }
                switch (state) {
                    case 0:
                    case 1:
                    case 4:
                        break;
                    case 2:
                    case 3:
                        ai = 1000 - ai;
                        break;
                    default:
                        break curtain;
                }
                // Prison bars sliding in from the screen center.
                Image image = ImageLoader.getImage(16, 0);
                // The image holds three strips of equal height. Rows are ceil(height/strip),
                // grouped in runs of vcnt rows, and the last row of each run uses strip 1 plus
                // strip 2 on the other side; alternate columns swap sides. Example: height 320
                // with 40-pixel strips gives 8 rows and vcnt 3, so rows 2 and 5 use strip 1.
                int curtainWidth = image.getWidth();
                int curtainHeight = image.getHeight() / 3;
                int rows = (GameCanvas.height + curtainHeight - 1) / curtainHeight;
                int vcnt = (rows + 2) / 3;
                int vj = 0;
                int x = (GameCanvas.width >> 1) * ai / 1000;
                while (x < GameCanvas.width >> 1) {
                    int vi = 0;
                    int y = 0;
                    while (y < GameCanvas.height) {
                        int vo = 0;
                        if (vi == vcnt - 1) {
                            vo = 1;
                        }
                        if (vj == 0) {
                            ImageLoader.drawImageRegion(g, image, 0, curtainHeight * vo, curtainWidth, curtainHeight, 0,
                                    (GameCanvas.width >> 1) - x - curtainWidth, y, Graphics.TOP | Graphics.LEFT);
                            if (vo == 1) {
                                ImageLoader.drawImageRegion(g, image, 0, curtainHeight << 1, curtainWidth, curtainHeight, 0,
                                        (GameCanvas.width >> 1) + x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else {
                            if (vo == 1) {
                                ImageLoader.drawImageRegion(g, image, 0, curtainHeight << 1, curtainWidth, curtainHeight, 0,
                                        (GameCanvas.width >> 1) - x - curtainWidth, y, Graphics.TOP | Graphics.LEFT);
                            }
                            ImageLoader.drawImageRegion(g, image, 0, curtainHeight * vo, curtainWidth, curtainHeight, 0,
                                    (GameCanvas.width >> 1) + x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        y += curtainHeight;
                        vi = (vi + 1) % vcnt;
                    }
                    x += curtainWidth;
                    vj = 1 - vj;
                }
            }
        }
        if (state != 6) {
            // Cells 10 to 19 and 30 to 39 have an odd tens digit and put the box on the left, and
            // all others put it on the right. Example: cell 15 gives 1, so left; cell 25 gives 2,
            // so right.
            boolean leftSide = (Battle.getStat(selected, 3) / 10 & 1) != 0;
            Image player = ImageLoader.getImage(116 + Battle.getStat(selected, 26), 0);
            String sb = TextTable.getText(308 + Battle.getStat(selected, 26));
            // The amount shown is stat 28, or the player's entry in Battle.timers while
            // Battle.worker exists.
            short mn = (short) Battle.getStat(selected, 28);
            if (Battle.worker != null) {
                mn = Battle.timers[selected];
            }

            String str2 = GameTables.formatNumber(mn, true);
            int msgWidth = TextPainter.getStringWidth(TextPainter.fontDefault, sb);
            int costWidth = TextPainter.getStringWidth(TextPainter.fontDefault, str2);
            if (msgWidth < costWidth) {
                msgWidth = costWidth;
            }
            // Box width is the wider of the two texts plus 5/4 of the icon width plus 1. Height is
            // the icon height but at least two text lines. These go into infoBuffer as slots 0 to
            // 3 for drawSpriteOutline.
            int px = player.getWidth() * 5 >> 2;
            ShortCodec.writeShortAt(infoBuffer, 0, 0, 0);
            short w = ShortCodec.writeShortAt(infoBuffer, 0, 2, msgWidth + px + 1);
            ShortCodec.writeShortAt(infoBuffer, 0, 1, 0);
            int h = player.getHeight();
            if (h < TextPainter.lineHeight << 1) {
                h = (TextPainter.lineHeight << 1);
            }
            ShortCodec.writeShortAt(infoBuffer, 0, 1, 0);
            ShortCodec.writeShortAt(infoBuffer, 0, 3, h);
            int iy = (h >> 1) + 3;
            int ix = GameCanvas.width - 3;
            int anchor = Graphics.RIGHT;
            int tx = ix - w; //Rectangle to left
            if (leftSide) {
                tx = 3; //Rectangle to right
                ix = 4; //Icon to left
                anchor = Graphics.LEFT;
            }

            DrawUtil.drawSpriteOutline(infoBuffer, 0, g, 14286848, tx, 3);
            g.drawImage(player, ix, iy, Graphics.VCENTER | anchor);
            if (leftSide) {
                tx = ix + px;
            }
            else {
                tx = ix - px;
            }
            TextPainter.selectFont(TextPainter.fontDefault);
            TextPainter.drawString(sb, tx, iy - 0, Graphics.BOTTOM | anchor);
            TextPainter.drawString(str2, tx, iy, Graphics.TOP | anchor);
        }
    }

    /**
     * Reads the "s" record in exactly the order saveGame writes it, so a change to one must be
     * mirrored in the other. On any failure both stores are deleted, and when enableDebug is set
     * the error is shown through manager state 2. loadSaveStatus runs afterwards in every case.
     */
    public static final void loadGame() {
        try {
            DataInputStream dos = RecordStoreUtil.openInputRecord("s", 1);
            for (int i = 0; i < 8; i++) {
                MenuScreen.selected[i] = dos.readByte();
            }
            playerCountField = dos.readByte();
            selected = dos.readByte();
            money = dos.readShort();
            difficulty = dos.readByte();
            viewStyle = dos.readByte();
            // Only 28 cells are stored, in Board.cellOrder order: slots 1 and 2 for each and slot
            // 5 for the first 22.
            for (int i = 0; i < 28; i++) {
                byte idx = Board.cellOrder[i];
                BuildingData.writeSlot(idx, 1, dos.readByte());
                BuildingData.writeSlot(idx, 2, dos.readByte());
                if (i < 22) {
                    BuildingData.writeSlot(idx, 5, dos.readByte());
                }
            }
            for (byte i = 0; i < 2; i++) {
                byte count = dos.readByte();
                byte[] bag = TileTable.shuffleBag[i];
                // Each bag is restored to start at 0 with count cards, whatever its read position
                // was when it was saved.
                TileTable.bagIndex[i * 2 + 0] = 0;
                TileTable.bagIndex[i * 2 + 1] = count;
                for (int j = 0; j < count; j++) {
                    bag[j] = dos.readByte();
                }
            }
            for (byte i = 0; i < playerCountField; i++) {
                // Arguments are evaluated left to right, so initUnit receives the saved stat 0 and
                // stat 21 in that order, matching saveGame.
                Battle.initUnit(i, dos.readByte(), dos.readByte());
                Battle.updateStat(i, 1, dos.readByte());
                Battle.updateStat(i, 2, dos.readByte());
                Battle.updateStat(i, 3, dos.readByte());
                Battle.updateStat(i, 4, dos.readByte());
                Battle.updateStat(i, 5, dos.readByte());
                Battle.updateStat(i, 6, dos.readByte());
                Battle.updateStat(i, 7, dos.readByte());
                Battle.updateStat(i, 8, dos.readByte());
                Battle.updateStat(i, 17, dos.readShort());
                Battle.updateStat(i, 19, dos.readShort());
                Battle.updateStat(i, 22, dos.readByte());
                Battle.updateStat(i, 23, dos.readByte());
                Battle.updateStat(i, 24, dos.readByte());
                Battle.updateStat(i, 25, dos.readByte());
                Battle.updateStat(i, 26, dos.readByte());
                Battle.updateStat(i, 27, dos.readByte());
            }
            dos.close();
        }
        catch (Exception ex) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "GamePlay.loadGame()\n" + ex.toString() + "\n" + ex.getMessage();
                GameStateManager.setState(2);
            }
            RecordStoreUtil.deleteStore("s");
            RecordStoreUtil.deleteStore("st");
        }

        loadSaveStatus();
    }

    /**
     * A record size of 0 or less is replaced by a record with no dice, and a fresh roll is
     * allowed. Saved dice are restored only when both are non-zero and the record belongs to the
     * current selected player, so the next throw in setState(2) replays them.
     */
    public static final void loadSaveStatus() {
        try {
            int size = RecordStoreUtil.getRecordSize2("st", 1);
            if (size <= 0) {
                saveSaveStatus(true);
                rollDice = true;
                return;
            }

            DataInputStream dos = RecordStoreUtil.openInputRecord("st", 1);

            byte pnum = dos.readByte();
            byte dice1 = dos.readByte();
            byte dice2 = dos.readByte();
            if (dice1 != 0 && dice2 != 0 && pnum == selected) {
                dice[1] = dice1;
                dice[3] = dice2;
                rollDice = false;
            }
            dos.close();
        }
        catch (Exception ex) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "GamePlay.loadSavingStatus()\n" + ex.toString() + "\n" + ex.getMessage();
                GameStateManager.setState(2);
            }
            RecordStoreUtil.deleteStore("st");
        }
    }

    /**
     * Serialises the menu choices, the pot, 28 cells, both card bags and every player's stats into
     * "s". A failed write deletes the store. In every case "st" is then rewritten with cleared
     * dice, and the return value reports only the "s" write.
     */
    public static final boolean saveGame() {
        boolean flag = false;

        // rollDice is set first, so the next throw after a save draws new values.
        rollDice = true;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);

            for (int i = 0; i < 8; i++) {
                ds.writeByte(MenuScreen.selected[i]);
            }
            ds.writeByte(playerCountField);
            ds.writeByte(selected);
            ds.writeShort(money);
            ds.writeByte(difficulty);
            ds.writeByte(viewStyle);

            for (int i = 0; i < 28; i++) {
                byte idx = Board.cellOrder[i];
                ds.writeByte((byte) BuildingData.readSlot(idx, 1));
                ds.writeByte((byte) BuildingData.readSlot(idx, 2)); //Owner
                if (i < 22) {
                    ds.writeByte((byte) BuildingData.readSlot(idx, 5));
                }
            }
            for (byte i = 0; i < 2; i++) {
                // Each bag is a 17-entry ring between a start and an end index, and only the cards
                // from start to end are written, in order. Example: a start of 15 and an end of 3
                // give −12 + 17 = 5 cards, at 15, 16, 0, 1 and 2.
                int counts = TileTable.bagIndex[i * 2 + 1] - TileTable.bagIndex[i * 2 + 0];
                if (counts < 0) {
                    counts += 17;
                }
                ds.writeByte(counts);

                byte[] bag = TileTable.shuffleBag[i];
                for (int j = 0; j < counts; j++) {
                    ds.writeByte(bag[(j + TileTable.bagIndex[i * 2 + 0]) % 17]);
                }
            }
            for (byte i = 0; i < playerCountField; i++) {
                ds.writeByte((byte) Battle.getStat(i, 0));
                ds.writeByte((byte) Battle.getStat(i, 21));
                ds.writeByte((byte) Battle.getStat(i, 1));
                ds.writeByte((byte) Battle.getStat(i, 2));
                ds.writeByte((byte) Battle.getStat(i, 3));
                ds.writeByte((byte) Battle.getStat(i, 4));
                ds.writeByte((byte) Battle.getStat(i, 5));
                ds.writeByte((byte) Battle.getStat(i, 6));
                ds.writeByte((byte) Battle.getStat(i, 7));
                ds.writeByte((byte) Battle.getStat(i, 8));
                ds.writeShort((short) Battle.getStat(i, 17)); // money
                ds.writeShort((short) Battle.getStat(i, 19));
                ds.writeByte((byte) Battle.getStat(i, 22));
                ds.writeByte((byte) Battle.getStat(i, 23));
                ds.writeByte((byte) Battle.getStat(i, 24)); // get-out-of-jail card
                ds.writeByte((byte) Battle.getStat(i, 25)); // get-out-of-jail card
                ds.writeByte((byte) Battle.getStat(i, 26));
                ds.writeByte((byte) Battle.getStat(i, 27)); // status flags
            }

            flag = RecordStoreUtil.writeRecord("s", 1, bs.toByteArray());
            if (!flag) {
                RecordStoreUtil.deleteStore("s");
            }
        }
        catch (Exception ex) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "GamePlay.saveGame()\n" + ex.toString() + "\n" + ex.getMessage();
                GameStateManager.setState(2);
            }
        }

        saveSaveStatus(true);
        return flag;
    }

    /**
     * Writes three bytes to "st": the selected player and then either both dice values or two
     * zeros, which loadSaveStatus reads as no pending roll.
     */
    public static final boolean saveSaveStatus(boolean clearDice) {
        boolean flag = false;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);

            ds.writeByte(selected);

            if (clearDice) {
                ds.writeByte(0);
                ds.writeByte(0);
            }
            else {
                ds.writeByte(dice[1]);
                ds.writeByte(dice[3]);
            }
            flag = RecordStoreUtil.writeRecord("st", 1, bs.toByteArray());
            if (!flag) {
                RecordStoreUtil.deleteStore("st");
            }
        }
        catch (Exception ex) {
            if (GameMIDletMono2.enableDebug) {
                GameMIDletMono2.debugMessage = "GamePlay.savesavingStatus()\n" + ex.toString() + "\n" + ex.getMessage();
                GameStateManager.setState(2);
            }
        }

        return flag;
    }

    /**
     * Counts runs in the one-byte "MONO2_DEMO" record and returns the new count, or 1 on first use
     * or on any error. The byte wraps: a stored 127 returns 128 but saves −128, and the next call
     * returns −127.
     */
    public static final int incrementDemoCount() {
        try {
            int count;
            if (RecordStoreUtil.getRecordSize2("MONO2_DEMO", 1) > 0) {
                count = RecordStoreUtil.readRecord("MONO2_DEMO", 1)[0] + 1;
            }
            else {
                count = 1;
            }

            byte[] buf = new byte[1];
            buf[0] = (byte) count;
            RecordStoreUtil.writeRecord("MONO2_DEMO", 1, buf);
            return count;
        }
        catch (Exception ex) {
            return 1;
        }
    }

    public static final void refresh(int rightId) {
        // Keeps the current left command and passes rightId as the new right one.
        setSoftKeys(leftSoftKey, rightId);
    }
}
