/*
 * Runs a screen where players mark board cells and money amounts to swap between them, agree to
 * the result, and then have it applied. Each player has a byte board in playerBoards and a money
 * offset in scores; resolveAction and the money stage of tick change these, and refreshStates
 * derives each player's status in cellStates from them. tick reads keys in one of three modes,
 * confirmSlot records agreement, and once every player has agreed or is idle, applyScoring moves
 * buildings, unit slots and points before reset rebuilds the screen. render paints one column per
 * player, repainting headers and label strips only for the bits set in redrawMask and overlayMask.
 * reset must run before tick or render, because it builds the panels and sets Board.cellSize.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {

    /**
     * One 41-byte board per player slot. tick and render read and write bytes 2 and 3 of a board
     * as its cursor row and column, and Board helpers read and write its cell values and repaint
     * flags.
     */
    public static byte[][] playerBoards;
    /**
     * Panel for choosing the other player in the money stage: layout bytes followed by one string
     * per player. reset fills it, and field 27 is read as the chosen player's slot.
     */
    public static java.lang.Object[] boardData;
    /**
     * Two-entry confirmation panel, shown and read while turnPhase is 1.
     */
    public static java.lang.Object[] menuData;
    /**
     * Input mode from 0 to 2. In mode 0 the cursor moves between player headers, in 1 money is
     * handled, and in 2 a cursor moves over the board. Up and down cycle through the modes modulo
     * 3.
     */
    public static byte menuMode;
    /**
     * Money sub-step while menuMode is 1. In step 0 a column is chosen, in 1 the partner list is
     * open, and in 2 ScorePanel is open. Only setStage and reset assign it.
     */
    public static byte stage;
    /**
     * Result read for the waiting player in turnPhase 2. -1 means no result yet, 1 leads to
     * confirmSlot, and any other value leads to state 2. reset and that branch set it back to -1.
     */
    public static byte pendingAction;
    /**
     * True while the prompt opened by an unhandled back key is up. While it is set, the prompt
     * takes every tick's input until fire or back is pressed.
     */
    public static boolean inPrompt;
    /**
     * Per-player status as the shown code sets it: 0 nothing marked, 1 only gains or only losses,
     * 2 set from a handed-over result other than 1, 3 agreed, 4 both gains and losses. The array
     * is final, but its elements change.
     */
    public static final byte[] cellStates;
    /**
     * Sum of all tick deltas since reset. It drives the eight-frame icon animation.
     */
    public static int elapsedTime;
    /**
     * Bit n asks render to repaint player n's header, and -1 repaints every header. render clears
     * it after painting the board view.
     */
    public static byte redrawMask;
    /**
     * Bit n asks render to repaint player n's label strip, and in menuMode 1 also the money box.
     * It is cleared together with redrawMask.
     */
    public static byte overlayMask;
    /**
     * Player whose column holds the cursor. Moving the cursor skips every slot whose stat 1 equals
     * 2.
     */
    public static byte cursorSlot;
    /**
     * Time left on the 500-unit marker slide. While it is above zero, tick ignores input.
     */
    public static int animTimer;
    /**
     * 0 means free input and 1 means the confirmation panel is open. 2 means other players in
     * state 4 whose stat 0 is 1 are being handled. 3 means every player agreed or is idle, so the
     * next tick applies the exchange.
     */
    public static byte turnPhase;
    /**
     * Money offset per player. The money stage adds an amount to one player and subtracts it from
     * the partner, and applyScoring books each offset as points.
     */
    public static short[] scores;
    /**
     * Column the slide marker starts from.
     */
    public static byte animSlot;
    /**
     * True while the detail view of targetTile replaces the board view.
     */
    public static boolean targeting;
    public static byte targetTile;
    /**
     * True when no player is in state 1. refreshStates sets it, and it must be true before a
     * player in state 4 can open the confirmation panel.
     */
    public static boolean noPending;
    /**
     * When set, the next tick only clears it and returns 1002.
     */
    public static boolean skipNext;
    /**
     * Ticks spent in turnPhase 2. Only that branch resets it, so a count left over from one wait
     * carries into the next wait.
     */
    private static int waitCounter;

    static {
        // Four boards are allocated and indexed by player slot even when fewer players take part.
        playerBoards = new byte[4][41];
        inPrompt = false;
        waitCounter = 0;
        cellStates = new byte[4];
        // Layout bytes followed by room for four entry strings.
        boardData = new java.lang.Object[]{new byte[51], new java.lang.String[4]};
        // Layout bytes followed by room for two entry strings.
        menuData = new java.lang.Object[]{new byte[37], new java.lang.String[2]};
        scores = new short[4];
        skipNext = false;
    }

    /**
     * Starts the 500-unit marker slide from the given player's column. tick counts animTimer down,
     * and render draws the marker until it reaches zero.
     */
    public static final void beginAnim(byte slot) {
        animSlot = slot;
        animTimer = 500;
    }

    /**
     * Marks a player as agreeing, then picks the next turnPhase from every player's state and
     * shows a status message. Example with three players in states 3, 0 and 4: the state-4 player
     * keeps the phase from reaching 3, so the phase becomes 0 if that player's stat 0 is not 1,
     * and 2 otherwise.
     */
    public static final void confirmSlot(byte slot) {
        GameApp.startAt(131080, 0);
        cellStates[slot] = 3;
        redrawMask |= 1 << slot;
        int confirmed = 0;
        int idle = 0;
        boolean waiting = false;

        // Players in state 1 or in states 5 to 11 count toward neither total, so any one of them
        // keeps the phase from reaching 3.
        for(byte other = 0; other < GameState.playerCountField; ++other) {
            switch(cellStates[other]) {
                case 0:
                    ++idle;
                    break;
                case 2:
                    // This case has no break, so execution falls into the empty cases below and
                    // leaves the switch.
                    waiting = true;
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    break;
                case 3:
                    ++confirmed;
                    break;
                case 4:
                    if (Battle.getStat(other, 0) != 1) {
                        waiting = true;
                    }
            }
        }

        // Everyone has either agreed or marked nothing, so the next tick applies the exchange.
        if (confirmed + idle == GameState.playerCountField) {
            turnPhase = 3;
            GameState.showMessage(TextTable.getText(112), 10000, 14286848, TextPainter.fontDefault, true);
        } else {
            if (waiting) {
                turnPhase = 0;
            } else {
                turnPhase = 2;
                pendingAction = -1;
            }

            // formatArgs is shared, so its first slot is cleared right after formatting.
            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(slot, 26));
            GameState.showMessage(TextTable.getFormattedText(113, TextTable.formatArgs), 10000, 14286848, TextPainter.fontDefault, true);
            TextTable.formatArgs[0] = null;
        }

        // This runs on the first agreement only. Row 9 is skipped, and row 8 is checked over its
        // first four cells only.
        if (confirmed == 1) {
            // rows with no cell at value 5 or above on any board get enabled for everyone
            for(int row = 0; row < 12; ++row) {
                // The cells of a row are read as consecutive packed indexes starting at column 0.
                byte firstCell = Board.packCell(row, 0);
                int cells = Board.slotCount(row);
                if (row != 9) {
                    if (row == 8) {
                        cells = 4;
                    }

                    boolean free = true;

                    for(int player = 0; player < GameState.playerCountField; ++player) {
                        for(int col = 0; col < cells; ++col) {
                            if (Board.getCellValue(playerBoards[player], firstCell + col) >= 5) {
                                free = false;
                            }
                        }
                    }

                    if (free) {
                        for(int player = 0; player < GameState.playerCountField; ++player) {
                            Board.enableFlag(playerBoards[player], row);
                        }
                    }
                }
            }
        }

    }

    /**
     * Recomputes every player's status from cell values 0 to 29 and the money offset, flags
     * changed headers, and marks every board for repainting. Each state is rebuilt as 0, 1 or 4,
     * so any player that was in state 3 loses that agreement here. Any change made after an
     * agreement therefore shows message 115 and needs a new round of agreement.
     */
    public static final void refreshStates() {
        boolean anyConfirmed = false;
        noPending = true;

        for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
            boolean hasGain = false;
            boolean hasLoss = false;

            // cell values 6 and 8 count like a negative score, 7, 9 and 10 like a positive one
            for(int index = 0; index < 30; ++index) {
                switch(Board.getCellValue(playerBoards[slot], index)) {
                    case 6:
                    case 8:
                        hasLoss = true;
                        break;
                    case 7:
                    case 9:
                    case 10:
                        hasGain = true;
                        break;
                    case 11:
                    default:
                        break;
                }
            }

            short score;
            // A negative offset counts as a loss and a positive one as a gain, alongside the cell
            // values.
            if ((score = scores[slot]) < 0) {
                hasLoss = true;
            } else if (score > 0) {
                hasGain = true;
            }

            byte previous;
            if ((previous = cellStates[slot]) == 3) {
                anyConfirmed = true;
            }

            // Example: cells holding 6 and 7 with a zero offset give state 4. A single 7 gives
            // state 1 and clears noPending. No marked cell and a zero offset give state 0.
            cellStates[slot] = 0;
            if (hasGain && hasLoss) {
                cellStates[slot] = 4;
            } else if (hasGain || hasLoss) {
                cellStates[slot] = 1;
                noPending = false;
            }

            if (previous != cellStates[slot]) {
                redrawMask |= 1 << slot;
            }

            // Players whose stat 1 is 2 get every row flag enabled after the flags are reset.
            Board.setAllFlags(playerBoards[slot]);
            if (Battle.getStat(slot, 1) == 2) {
                for(byte row = 0; row < 12; ++row) {
                    Board.enableFlag(playerBoards[slot], row);
                }
            }
        }

        if (anyConfirmed) {
            GameState.showMessage(TextTable.getText(115), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
        }

    }

    /**
     * Switches the money sub-step and marks every board for repainting. Entering step 1 disables
     * the cursor player and players whose stat 1 is 2 in the partner list. Entering step 2 starts
     * ScorePanel with each player's stat 17 plus their offset, clamped at zero, so a stat of 30
     * with an offset of -50 gives 0.
     */
    public static final void setStage(byte newStage) {
        for(int i = 0; i < 4; ++i) {
            Board.setAllFlags(playerBoards[i]);
        }

        GameCanvas.fadeCounter = 2;
        // stage still holds the old value here, so only leaving step 1 or 2 resets the soft key
        // slide.
        if (stage == 1 || stage == 2) {
            SoftKeys.resetSlide();
        }

        switch(stage = newStage) {
            case 1:
                for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
                    int disabled = 0;
                    if (slot == cursorSlot || Battle.getStat(slot, 1) == 2) {
                        disabled = 1;
                    }

                    ListPanel.setItemValue(boardData, slot, 4, disabled);
                }

                SoftKeys.resetSlide();
                break;
            case 2:
                // Field 27 of the partner list holds the slot chosen in step 1.
                byte partner = (byte)TextWindow.readField(boardData, 27);
                int ownTotal = Battle.getStat(cursorSlot, 17) + scores[cursorSlot];
                int partnerTotal = Battle.getStat(partner, 17) + scores[partner];
                if (ownTotal < 0) {
                    ownTotal = 0;
                }

                if (partnerTotal < 0) {
                    partnerTotal = 0;
                }

                ScorePanel.init(cursorSlot, ownTotal, partner, partnerTotal);
                SoftKeys.resetSlide();
        }

    }

    /**
     * Rebuilds the screen for a new round. It clears cursor, timers and modes, sets each board up
     * through Board.setHeader and Board.initBoard, zeroes offsets and states, builds both panels
     * and sizes the columns. The header height is the tallest image numbered 116 plus stat 26.
     * render computes it the same way, so the two must stay in step.
     */
    public static final void reset() {
        inPrompt = false;
        pendingAction = -1;
        targeting = false;
        targetTile = -1;
        cursorSlot = GameState.selected;
        elapsedTime = 0;
        animTimer = 0;
        animSlot = 0;
        menuMode = 0;
        turnPhase = 0;
        int maxHeight = 0;

        for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
            byte[] board = playerBoards[slot];
            Board.setHeader(board, (byte)2, (byte)0);
            Board.initBoard(board, slot);
            scores[slot] = 0;
            cellStates[slot] = 0;
            int height;
            if ((height = ImageLoader.getImage(116 + Battle.getStat(slot, 26), 0).getHeight()) > maxHeight) {
                maxHeight = height;
            }

            if (Battle.getStat(slot, 1) == 2) {
                for(byte row = 0; row < 12; ++row) {
                    Board.enableFlag(playerBoards[slot], row);
                }
            }
        }

        // The scroll area gets the screen height left below the header and the label strip.
        int top = maxHeight + TextPainter.lineHeight;
        ScrollView.setLimit((byte)2, GameCanvas.height - top);
        // The shared short buffer is filled with 0, 0, the screen width and the screen height, and
        // is used as the bounds for both panels.
        short[] bounds = ShortCodec.shortBuffer;
        bounds[1] = 0;
        bounds[0] = 0;
        bounds[2] = (short)GameCanvas.width;
        bounds[3] = (short)GameCanvas.height;
        ListPanel.drawPanel(boardData, true, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight, 20, 0, bounds, 0);

        for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
            // Each player's name, text 308 plus stat 26, is appended with the value 2. Step 1 of
            // tick passes a result of 2 on to setStage.
            ListPanel.appendItem(boardData, TextTable.getText(308 + Battle.getStat(slot, 26)), 2, 0);
        }

        TextWindow.advance(boardData);
        ListPanel.updateMetrics(boardData);
        ListPanel.drawPanel(menuData, false, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight, 20, 0, bounds, 0);
        // Two entries with values 0 and 1. tick's turnPhase 1 branch treats 0 as cancel and 1 as
        // agree.
        ListPanel.appendItem(menuData, TextTable.getText(484), 0, 0);
        ListPanel.appendItem(menuData, TextTable.getText(83), 1, 0);
        TextWindow.advance(menuData);
        ListPanel.updateMetrics(menuData);
        stage = 0;
        // Column width is the screen width divided by the player count, rounded up. With a width
        // of 176 and three players, (176 + 2) / 3 = 59.
        Board.cellSize = (GameCanvas.width + (GameState.playerCountField - 1)) / GameState.playerCountField;
        // States and flags are derived from the fresh boards, and both masks request a full
        // repaint.
        refreshStates();
        overlayMask = -1;
        redrawMask = -1;
    }

    /**
     * Marks the cell for the given actor through resolveAction.
     */
    public static final int applyAction(byte actor, byte row, byte col, boolean flag) {
        return resolveAction(actor, row, col, flag);
    }

    /**
     * Passes actor -1, so resolveAction treats the owner as the actor and returns the cell to the
     * owner's side.
     */
    public static final int applyAt(byte row, byte col) {
        return resolveAction((byte)-1, row, col, false);
    }

    /**
     * Marks one cell as moving between its owner and the actor and returns 1000. It returns -1
     * when the cell has no owner, or when the row is 0 to 7 and BuildingData.groupHasBuildings is true. The
     * values pair up with refreshStates: 6 and 8 on the owner's board count as a loss, and 7 and 9
     * on the actor's board as a gain. When owner == actor only the owner's board changes, to 2 or
     * 3.
     */
    public static final int resolveAction(byte actor, byte row, byte col, boolean flag) {
        byte cell = Board.packCell(row, col);
        byte owner;
        // Rows below 11 read the owner from BuildingData for the building at that cell. Row 11
        // instead takes the first player whose stat 24 plus column is above -1.
        if (row < 11) {
            owner = (byte)BuildingData.readSlot(Board.cellOrder[cell], 2);
        } else {
            owner = -1;

            for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
                if (Battle.getStat(slot, 24 + col) > -1) {
                    owner = slot;
                    break;
                }
            }
        }

        if (actor < 0) {
            actor = owner;
        }

        if (owner > -1) {
            byte[] actorBoard = playerBoards[actor];
            byte[] ownerBoard;
            ownerBoard = playerBoards[owner];
            if (row <= 7 && BuildingData.groupHasBuildings(Board.cellOrder[cell])) {
                return -1;
            } else {
                byte ownerState = 2;
                byte actorState = 1;
                if (owner != actor) {
                    ownerState = 6;
                    actorState = 7;
                }

                // Example: if the owner's cell holds 8 and owner == actor, the owner's cell
                // becomes 3. If it holds 0 and the actor is someone else, the pair becomes 6 and
                // 7.
                if (row < 11 && (Board.getCellValue(ownerBoard, cell) == 3 || Board.getCellValue(ownerBoard, cell) == 8)) {
                    ownerState = 3;
                    if (owner != actor) {
                        ownerState = 8;
                        actorState = 9;
                    }
                }

                // Every board first shows the cell as another player's (1), which also undoes an
                // earlier move to a third player, and gets the cell flag, so all columns repaint it.
                for(int slot = 0; slot < GameState.playerCountField; ++slot) {
                    Board.setCellValue(playerBoards[slot], cell, (byte)1);
                    Board.setCellFlag(playerBoards[slot], row, col);
                }

                // The owner's value is written after the loop, so it replaces the 1 written there.
                Board.setCellValue(ownerBoard, cell, ownerState);
                Board.setCellFlag(ownerBoard, row, col);
                if (owner != actor) {
                    Board.setCellValue(actorBoard, cell, actorState);
                    Board.setCellFlag(actorBoard, row, col);
                    // The slide marker starts in the owner's column.
                    beginAnim(owner);
                }

                // Statuses are rebuilt at once, which also cancels any agreement already given.
                refreshStates();
                return 1000;
            }
        } else {
            return -1;
        }
    }

    /**
     * Commits the exchange: cells marked 7 or 9 go to the player whose board holds them, and each
     * offset is added as points.
     */
    public static final void applyTrade() {
        applyScoring(false);
    }

    /**
     * Undoes the exchange: cells marked 6 or 8 go to the player whose board holds them, and each
     * offset is subtracted as points.
     */
    public static final void revertTrade() {
        applyScoring(true);
    }

    /**
     * Walks cell values 0 to 29 on each player's board and hands every matching cell to that
     * player, then adds that player's offset as points, negated when negative is true. Indexes 28
     * and 29 are unit slots taken from whoever holds them. Lower indexes are buildings, retargeted
     * through Board.cellOrder.
     */
    public static final void applyScoring(boolean negative) {
        for(byte slot = 0; slot < GameState.playerCountField; ++slot) {
            byte[] board = playerBoards[slot];

            for(int index = 0; index < 30; ++index) {
                byte value = Board.getCellValue(board, index);
                if (!(negative ? value == 6 || value == 8 : value == 7 || value == 9)) {
                    continue;
                }

                if (index >= 28) {
                    // If no player holds the slot, the loop leaves holder at the last value read,
                    // never above -1, and setSlot still runs with it.
                    byte holder = -1;
                    byte unitIndex = (byte)(index - 28);

                    for(byte other = 0; other < GameState.playerCountField; ++other) {
                        // The first holder found has the slot cleared before the slot is given to
                        // this player.
                        if ((holder = Battle.unitStates[other][24 + unitIndex]) > -1) {
                            Battle.clearSlot(other, unitIndex, holder);
                            break;
                        }
                    }

                    Battle.setSlot(slot, unitIndex, holder);
                } else {
                    BuildingData.setTarget(Board.cellOrder[index], slot);
                }
            }

            // Example: offsets of +50 and -50 add 50 and -50 points in applyTrade, and revertTrade
            // adds -50 and +50.
            short points = scores[slot];
            if (negative) {
                points = (short)(-points);
            }

            Battle.addPoints(slot, points);
        }

    }

    /**
     * Handles one frame of input for the current mode. It returns 1000 when it used the frame and
     * -1 when nothing applied. It returns 1002 for the prompt's fire key, after an applied
     * exchange, or when skipNext was set. While the slide runs, it only counts time down and
     * repaints the cursor row.
     */
    public static final int tick(int delta, int keys, int keyEvent) {
        byte[] board = playerBoards[cursorSlot];
        elapsedTime += delta;
        if (animTimer > 0) {
            animTimer -= delta;
            if (animTimer < 0) {
                animTimer = 0;
            }

            // Every board gets the cursor board's row flagged, so that row repaints on each frame
            // of the slide.
            byte row = board[2];

            for(byte i = 0; i < 4; ++i) {
                Board.setFlagBit(playerBoards[i], row);
            }

            return 1000;
        } else {
            int result = -1;
            byte upDown = 0;
            // actionMasks 0 and 1 set upDown to -1 and +1, and 2 and 3 do the same for leftRight.
            // If both keys of a pair are held, the first one wins.
            if ((keys & KeyInput.actionMasks[0]) != 0) {
                upDown = -1;
            } else if ((keys & KeyInput.actionMasks[1]) != 0) {
                upDown = 1;
            }

            byte leftRight = 0;
            if ((keys & KeyInput.actionMasks[2]) != 0) {
                leftRight = -1;
            } else if ((keys & KeyInput.actionMasks[3]) != 0) {
                leftRight = 1;
            }

            boolean fire = (keys & KeyInput.actionMasks[4]) != 0;
            boolean back;
            // The back key is tested as a fixed bit rather than through actionMasks.
            back = (keys & 8388608) != 0;
            // Saved so the icon repaint at the end can tell whether this tick changed noPending.
            boolean wasNoPending = noPending;
            if (skipNext) {
                skipNext = false;
                return 1002;
            } else {
                // The prompt takes the frame: fire returns 1002, back closes the prompt, and other
                // keys just return 1000.
                if (inPrompt) {
                    result = 1000;
                    if (fire) {
                        result = 1002;
                    } else if (back) {
                        inPrompt = false;
                        GameCanvas.fadeCounter = 2;
                        SoftKeys.resetSlide();
                    }
                } else {
                    switch(menuMode) {
                        case 0:
                            result = 1000;
                            // Every player agreed or has nothing marked, so the exchange is
                            // applied, the screen is rebuilt and 1002 is reported.
                            if (turnPhase == 3) {
                                turnPhase = 0;
                                applyTrade();
                                reset();
                                refreshStates();
                                result = 1002;
                                break;
                            }

                            if (turnPhase == 2) {
                                // Handles the first player in state 4 whose stat 0 is 1, one step
                                // per tick. It waits while Battle.worker is set, otherwise starts
                                // LoadThread for that player, and applies pendingAction once it
                                // holds a result.
                                byte slot = 0;

                                while(slot < GameState.playerCountField) {
                                    if (Battle.getStat(slot, 0) != 1 || cellStates[slot] != 4) {
                                        ++slot;
                                        continue;
                                    }

                                    // Sleeps 200 ms on the calling thread and forces a full
                                    // repaint while the worker is set.
                                    if (Battle.worker != null) {
                                        try {
                                            java.lang.Thread.sleep(200L);
                                        } catch (java.lang.Throwable ignored) {
                                        }

                                        overlayMask = -1;
                                        redrawMask = -1;
                                    } else if (pendingAction == -1) {
                                        LoadThread.start(5, slot, 0);
                                    } else {
                                        if (pendingAction == 1) {
                                            // A result of 1 counts as agreement, and confirmSlot
                                            // itself may move the phase to 0, 2 or 3.
                                            confirmSlot(slot);
                                            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(slot, 26));
                                            GameState.showMessage(TextTable.getFormattedText(113, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                        } else {
                                            // Any other result puts the player in state 2 and
                                            // keeps the phase at 2.
                                            cellStates[slot] = 2;
                                            turnPhase = 2;
                                            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(slot, 26));
                                            GameState.showMessage(TextTable.getFormattedText(114, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                        }

                                        TextTable.formatArgs[0] = null;
                                        pendingAction = -1;
                                        redrawMask |= 1 << slot;
                                    }
                                    break;
                                }

                                // give up waiting after a few ticks
                                ++waitCounter;
                                // Example: eleven ticks in phase 2 raise the count to 11, so the
                                // phase returns to 0 and the count restarts from zero.
                                if (waitCounter > 10) {
                                    turnPhase = 0;
                                    waitCounter = 0;
                                }
                                break;
                            }

                            if (turnPhase == 1) {
                                // A panel result of 0 cancels and 1 agrees. Any other value leaves
                                // the panel open.
                                int choice = TextWindow.handleKeys(menuData, delta, keys, keyEvent);
                                if (choice == 0) {
                                    turnPhase = 0;
                                    GameCanvas.fadeCounter = 2;
                                } else if (choice == 1) {
                                    confirmSlot(cursorSlot);
                                    int confirmed = 0;

                                    for(int slot = 0; slot < GameState.playerCountField; ++slot) {
                                        if (cellStates[slot] == 3) {
                                            ++confirmed;
                                        }
                                    }

                                    // Message 110 is shown only for the first agreement.
                                    if (confirmed == 1) {
                                        GameState.showMessage(TextTable.getText(110), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                    }

                                    GameCanvas.fadeCounter = 2;
                                }
                                break;
                            }

                            // Bit 0x1000 shows text 41, formatted with whatever formatArgs
                            // currently holds.
                            if ((keys & 0x1000) != 0) {
                                GameState.showMessage(TextTable.getFormattedText(41, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                break;
                            }

                            if (upDown != 0) {
                                // From mode 0, up gives (0 + 3 - 1) % 3 = 2 and down gives 1.
                                menuMode = (byte)((menuMode + 3 + upDown) % 3);
                                if (menuMode == 2) {
                                    GameCanvas.fadeCounter = 2;
                                    // Entering board mode puts the cursor on row 11. If the scroll
                                    // offset changes, every board is marked for repainting.
                                    board[2] = 11;
                                    Board.setFlagBit(board, 11);
                                    int oldOffset = ScrollView.scrollOffset;
                                    ScrollView.adjustScroll(board);
                                    if (oldOffset != ScrollView.scrollOffset) {
                                        for(int i = 0; i < 4; ++i) {
                                            Board.setAllFlags(playerBoards[i]);
                                        }
                                    }
                                } else if (menuMode == 1) {
                                    setStage((byte)0);
                                }

                                redrawMask = -1;
                                break;
                            }

                            if (leftRight != 0) {
                                redrawMask |= 1 << cursorSlot;

                                // Skips players whose stat 1 is 2. Both the old and new headers
                                // repaint, and the new board takes over the cursor row and column.
                                do {
                                    cursorSlot = (byte)((cursorSlot + GameState.playerCountField + leftRight) % GameState.playerCountField);
                                } while (Battle.getStat(cursorSlot, 1) == 2);

                                redrawMask |= 1 << cursorSlot;
                                byte[] nextBoard = playerBoards[cursorSlot];
                                nextBoard[2] = board[2];
                                nextBoard[3] = board[3];
                                break;
                            }

                            if (fire) {
                                byte state;
                                // Only a player in state 4 whose stat 0 is 0 may open the
                                // confirmation panel, and only while no player is in state 1.
                                // Otherwise text 111 is shown.
                                if ((state = cellStates[cursorSlot]) == 4 && Battle.getStat(cursorSlot, 0) == 0) {
                                    if (noPending) {
                                        turnPhase = 1;
                                        java.lang.String text = TextTable.getText(55);
                                        if (GameState.remaining > 1) {
                                            TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(cursorSlot, 26));
                                            text = new java.lang.StringBuffer().append(TextTable.getFormattedText(76, TextTable.formatArgs)).append("\n\n").append(text).toString();
                                            TextTable.formatArgs[0] = null;
                                            GameApp.startAt(131087, 0);
                                        }

                                        // The message is shown only when no prefix was added and
                                        // checkAndMarkShown has not already recorded text 55.
                                        if (text.equals(TextTable.getText(55)) && !GameApp.checkAndMarkShown(55)) {
                                            GameState.showMessage(text, Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                        }

                                        TextWindow.writeField(menuData, 27, 0);
                                        break;
                                    }

                                    GameState.showMessage(TextTable.getText(111), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                    break;
                                }

                                if (state == 1) {
                                    GameState.showMessage(TextTable.getText(111), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                }
                                break;
                            }

                            // No key applied in mode 0.
                            result = -1;
                            break;
                        case 1:
                            result = 1000;
                            switch(stage) {
                                case 0:
                                    if ((keys & 0x1000) != 0) {
                                        TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(cursorSlot, 26));
                                        GameState.showMessage(TextTable.getFormattedText(39, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                        TextTable.formatArgs[0] = null;
                                        break;
                                    }

                                    if (upDown != 0) {
                                        // From mode 1, up gives 0 and down gives 2. Entering board
                                        // mode puts the cursor on row 0.
                                        menuMode = (byte)((menuMode + 3 + upDown) % 3);
                                        GameCanvas.fadeCounter = 2;
                                        if (menuMode == 2) {
                                            board[2] = 0;
                                            ScrollView.adjustScroll(board);
                                        }

                                        overlayMask = -1;
                                        break;
                                    }

                                    if (leftRight != 0) {
                                        // Unlike in mode 0, only the label strips are repainted
                                        // here, through overlayMask.
                                        do {
                                            cursorSlot = (byte)((cursorSlot + GameState.playerCountField + leftRight) % GameState.playerCountField);
                                        } while (Battle.getStat(cursorSlot, 1) == 2);

                                        overlayMask = -1;
                                        byte[] nextBoard = playerBoards[cursorSlot];
                                        nextBoard[2] = board[2];
                                        nextBoard[3] = board[3];
                                        break;
                                    }

                                    if (fire) {
                                        setStage((byte)1);
                                        break;
                                    }

                                    result = -1;
                                    break;
                                case 1:
                                    // A result of 0 or 2 becomes the new step. reset gave every
                                    // player entry the value 2, so picking a player opens
                                    // ScorePanel. Any result of 0 or above counts as handled.
                                    if ((result = TextWindow.handleKeys(boardData, delta, keys, keyEvent)) > -1) {
                                        switch(result) {
                                            case 0:
                                            case 2:
                                                setStage((byte)result);
                                        }

                                        result = 1000;
                                    }
                                    break;
                                case 2:
                                    if ((keys & 0x1000) != 0) {
                                        TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(cursorSlot, 26));
                                        TextTable.formatArgs[1] = TextTable.getText(308 + Battle.getStat((byte)TextWindow.readField(boardData, 27), 26));
                                        GameState.showMessage(TextTable.getFormattedText(40, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                        TextTable.formatArgs[1] = null;
                                        TextTable.formatArgs[0] = null;
                                        break;
                                    }

                                    // While ScorePanel.tick returns 0, the frame counts as handled
                                    // and fire is not checked.
                                    if (ScorePanel.tick(delta, keys, keyEvent) == 0) {
                                        break;
                                    }

                                    if (fire) {
                                        byte partner;
                                        partner = (byte)TextWindow.readField(boardData, 27);
                                        // Moves the picked amount between the two players, so
                                        // their combined offset stays unchanged. For example, 40
                                        // raises this player's offset by 40 and lowers the
                                        // partner's by 40. An amount of zero leaves step 2 open.
                                        if (NumberPicker.value != 0) {
                                            scores[cursorSlot] += NumberPicker.value;
                                            scores[partner] -= NumberPicker.value;
                                            refreshStates();
                                            setStage((byte)0);
                                        }
                                        break;
                                    }

                                    result = -1;
                                    break;
                                default:
                                    break;
                            }

                            // back steps out of the current trade stage
                            if (result < 0 && back && menuMode == 1 && stage > 0) {
                                result = 1000;
                                setStage((byte)(stage - 1));
                            }
                            break;
                        case 2:
                            // The detail view takes all input until back closes its panels.
                            if (targeting) {
                                result = 1000;
                                if (back) {
                                    GameCanvas.fadeCounter = 2;
                                    BuildingData.clearPanels();
                                    targeting = false;
                                    break;
                                }

                                BuildingData.advanceTime(delta, keys, keyEvent);
                                break;
                            }

                            byte cell;
                            // Bit 0x400 opens the detail view, but only for packed cells below 28.
                            if ((keys & 0x400) != 0 && (cell = Board.packCell(board[2], board[3])) < 28) {
                                targeting = true;
                                targetTile = Board.cellOrder[cell];
                                BuildingData.buildDetailPanels(targetTile);
                                break;
                            }

                            if ((keys & 0x1000) != 0) {
                                byte row = board[2];
                                byte col = board[3];
                                // Text 42 covers rows 11 and above. Building rows use 37 when
                                // there is no owner, 38 when the group has buildings, and 35 for
                                // the cursor player's own building. Otherwise they use 36, with
                                // the owner's name first and the cursor player's name second.
                                int messageId = 42;
                                if (row < 11) {
                                    byte building = Board.cellOrder[Board.packCell(row, col)];
                                    byte owner = (byte)BuildingData.readSlot(building, 2);
                                    TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(cursorSlot, 26));
                                    if (owner < 0) {
                                        messageId = 37;
                                    } else if (BuildingData.groupHasBuildings(building)) {
                                        messageId = 38;
                                    } else if (owner == cursorSlot) {
                                        messageId = 35;
                                    } else {
                                        TextTable.formatArgs[1] = TextTable.formatArgs[0];
                                        TextTable.formatArgs[0] = TextTable.getText(308 + Battle.getStat(owner, 26));
                                        messageId = 36;
                                    }
                                }

                                GameState.showMessage(TextTable.getFormattedText(messageId, TextTable.formatArgs), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                TextTable.formatArgs[1] = null;
                                TextTable.formatArgs[0] = null;
                                break;
                            }

                            int oldOffset = ScrollView.scrollOffset;
                            // If the scroll offset changes while the cursor moves, every board is
                            // marked for repainting.
                            result = ScrollView.moveCursor(board, delta, keys, keyEvent);
                            if (oldOffset != ScrollView.scrollOffset) {
                                for(int i = 0; i < 4; ++i) {
                                    Board.setAllFlags(playerBoards[i]);
                                }
                            }

                            if (result > -1) {
                                switch(result) {
                                    case 3:
                                        // Result 3 switches to money mode at step 0, and result 4
                                        // switches to header mode.
                                        menuMode = 1;
                                        setStage((byte)0);
                                        break;
                                    case 4:
                                        menuMode = 0;
                                        redrawMask = -1;
                                        break;
                                    case 7:
                                    case 8: {
                                        // scrolling past the board edge moves to the neighbouring player
                                        byte row = board[2];
                                        byte col = 0;
                                        int step = 1;
                                        // Result 7 steps to the previous player and lands on the
                                        // row's last column. Result 8 steps to the next player and
                                        // lands on column 0. For example, a row of 4 slots gives
                                        // column 3 after result 7.
                                        if (result == 7) {
                                            col = (byte)(Board.slotCount(row) - 1);
                                            step = -1;
                                        }

                                        do {
                                            cursorSlot = (byte)((cursorSlot + GameState.playerCountField + step) % GameState.playerCountField);
                                        } while (Battle.getStat(cursorSlot, 1) == 2);

                                        byte[] nextBoard;
                                        (nextBoard = playerBoards[cursorSlot])[2] = row;
                                        nextBoard[3] = col;
                                        Board.setCellFlag(nextBoard, row, col);
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                result = 1000;
                                break;
                            }

                            if ((keys & KeyInput.actionMasks[4]) != 0) {
                                byte row = board[2];
                                byte col = board[3];
                                // A cell already marked 7, 9 or 10 on this board goes back to its
                                // owner. Any other cell is marked for the cursor player.
                                switch(Board.getCellValue(board, Board.packCell(row, col))) {
                                    case 7:
                                    case 9:
                                    case 10:
                                        result = applyAt(row, col);
                                        break;
                                    default:
                                        result = applyAction(cursorSlot, row, col, false);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // A back key that no mode handled opens the prompt.
                    if (result < 0 && back) {
                        inPrompt = true;
                        result = 1000;
                    }

                    if (back) {
                        SoftKeys.resetSlide();
                    }
                }

                // the blinking icon changes frame every 128 time units
                if (wasNoPending != noPending || (elapsedTime >> 7) % 8 != (elapsedTime - delta >> 7) % 8) {
                    // Example: elapsedTime moving from 250 to 260 changes 250 >> 7 = 1 into 2, so
                    // the state-4 headers repaint. A change in noPending repaints them too,
                    // because render freezes the frame then.
                    for(int slot = 0; slot < 4; ++slot) {
                        if (cellStates[slot] == 4) {
                            redrawMask |= 1 << slot;
                        }
                    }
                }

                return result;
            }
        }
    }

    /**
     * Paints the detail view when targeting. Otherwise it paints one column per player from left
     * to right, then the money box and panels for mode 1, the confirmation panel, the slide
     * marker, the worker hint and the prompt. Both masks are cleared only in the board branch, so
     * bits set during the detail view remain until it closes.
     */
    public static final void render(Graphics graphics) {
        // A running fade forces every header and label strip to repaint.
        if (GameCanvas.fadeCounter > 0) {
            overlayMask = -1;
            redrawMask = -1;
        }

        if (targeting) {
            BuildingData.paintDetail(targetTile, graphics);
        } else {
            // Columns are centred. With a width of 176, three players and a cellSize of 59, the
            // first column starts at 88 - (177 >> 1) = 0.
            int x = (GameCanvas.width >> 1) - (Board.cellSize * GameState.playerCountField >> 1);
            int maxHeight = 0;

            byte slot;
            int height;
            for(slot = 0; slot < GameState.playerCountField; ++slot) {
                if ((height = ImageLoader.getImage(116 + Battle.getStat(slot, 26), 0).getHeight()) > maxHeight) {
                    maxHeight = height;
                }
            }

            // Same header height as in reset: the tallest image plus one text line for the label
            // strip.
            int top = maxHeight + TextPainter.lineHeight;
            graphics.setColor(Board.cellColors[0]);
            // Clears the area below the scroll view, four columns wide.
            graphics.fillRect(x, top + ScrollView.visibleHeight, Board.cellSize << 2, GameCanvas.height - top - ScrollView.visibleHeight);

            for(slot = 0; slot < GameState.playerCountField; ++slot) {
                byte colorOffset = 0;
                // Players whose stat 1 is 2 use the second pair of colours.
                if (Battle.getStat(slot, 1) == 2) {
                    colorOffset = 2;
                }

                if ((redrawMask & 1 << slot) != 0) {
                    // Even and odd columns alternate colours.
                    graphics.setColor(Board.cellColors[(slot & 1) + colorOffset]);
                    graphics.fillRect(x, 0, Board.cellSize, top - TextPainter.lineHeight);
                    graphics.drawImage(ImageLoader.getImage(116 + Battle.getStat(slot, 26), 0), x + (Board.cellSize >> 1), top - TextPainter.lineHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // A white frame marks the cursor column, but only in header mode.
                    if (slot == cursorSlot && menuMode == 0) {
                        graphics.setColor(16777215);
                        graphics.drawRect(x, 0, Board.cellSize - 1, top - TextPainter.lineHeight - 1);
                    }

                    int iconId = -1;
                    // States 1 and 2 share icon 13, state 3 uses 12 and state 4 uses 11. State 0
                    // shows no icon.
                    switch(cellStates[slot]) {
                        case 1:
                        case 2:
                            iconId = 13;
                            break;
                        case 3:
                            iconId = 12;
                            break;
                        case 4:
                            iconId = 11;
                    }

                    if (iconId > -1) {
                        Image icon = ImageLoader.getImage(iconId, 0);
                        if (iconId == 11) {
                            // eight stacked frames, animated only while nothing is pending
                            int frame = 3;
                            if (noPending) {
                                frame = (elapsedTime >> 7) % 8;
                            }

                            // Frame n is the nth eighth of the image height. Frame 3 is drawn
                            // while any player is in state 1.
                            int frameHeight = icon.getHeight() / 8;
                            ImageLoader.drawImageRegion(graphics, icon, 0, frameHeight * frame, icon.getWidth(), frameHeight, 0, x + (Board.cellSize >> 1), (top - TextPainter.lineHeight >> 1) + 0, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawImage(icon, x + (Board.cellSize >> 1), top - TextPainter.lineHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }

                // Every board is painted on every call. The cursor appears only on the cursor
                // player's board in mode 2, and the last argument is true for odd columns.
                ScrollView.paintScroll(playerBoards[slot], graphics, menuMode == 2 && slot == cursorSlot, (slot & 1) == 1, x, top);
                if ((overlayMask & 1 << slot) != 0) {
                    graphics.setColor(Board.cellColors[(slot & 1) + colorOffset]);
                    graphics.fillRect(x, top - TextPainter.lineHeight, Board.cellSize, TextPainter.lineHeight);
                    if (menuMode == 1) {
                        graphics.setColor(Board.cellColors[(slot & 1) + colorOffset]);
                        graphics.fillRect(x, top, Board.cellSize, TextPainter.lineHeight + 4);
                    }

                    TextPainter.selectFont(TextPainter.fontPlain);
                    // Text 298 gets a + or - prefix from the sign of the offset. The amount itself
                    // appears only in the money box.
                    java.lang.String label = TextTable.getText(298);
                    short score;
                    if ((score = scores[slot]) > 0) {
                        label = new java.lang.StringBuffer().append("+").append(label).toString();
                    } else if (score < 0) {
                        label = new java.lang.StringBuffer().append("-").append(label).toString();
                    }

                    TextPainter.drawString(label, x + (Board.cellSize >> 1), top - TextPainter.lineHeight, Graphics.TOP | Graphics.HCENTER);
                }

                x += Board.cellSize;
            }

            if (menuMode == 1) {
                if ((overlayMask & 1 << cursorSlot) != 0) {
                    // The box shows the cursor player's stat 17 and, when it is nonzero, the
                    // offset. It is at least one column wide and wide enough for either text plus
                    // 4.
                    int money = Battle.getStat(cursorSlot, 17);
                    java.lang.String totalText = GameTables.formatNumber(money, true);
                    int boxWidth;
                    if ((boxWidth = TextPainter.getStringWidth(TextPainter.fontDefault, totalText) + 4) < Board.cellSize) {
                        boxWidth = Board.cellSize;
                    }

                    short change = scores[cursorSlot];
                    java.lang.String changeText = null;
                    if (change != 0) {
                        changeText = GameTables.formatNumber(change, true);
                        if (change > 0) {
                            changeText = new java.lang.StringBuffer().append("+").append(changeText).toString();
                        }

                        int changeWidth = TextPainter.getStringWidth(TextPainter.fontDefault, changeText) + 4;
                        if (boxWidth < changeWidth) {
                            boxWidth = changeWidth;
                        }
                    }

                    int boxX;
                    // The box is centred on the cursor column and clamped to the screen. With a
                    // width of 176, three players, a cellSize of 59 and slot 0, the centre is 88 +
                    // (59 * -2 >> 1) = 29, and half the box width is then subtracted.
                    if ((boxX = (GameCanvas.width >> 1) + (Board.cellSize * (-(GameState.playerCountField - 1) + 2 * cursorSlot) >> 1) - (boxWidth >> 1)) < 0) {
                        boxX = 0;
                    }

                    if (boxX + boxWidth > GameCanvas.width) {
                        boxX = GameCanvas.width - boxWidth;
                    }

                    graphics.setColor(Board.cellColors[cursorSlot & 1]);
                    graphics.fillRect(boxX, top - TextPainter.lineHeight, boxWidth, (TextPainter.lineHeight << 1) + 4);
                    graphics.setColor(16777215);
                    graphics.drawRect(boxX, top - TextPainter.lineHeight, boxWidth - 1, (TextPainter.lineHeight << 1) + 3);
                    TextPainter.selectFont(TextPainter.fontDefault);
                    // Both numbers are aligned on the right edge of the
                    // box.
                    TextPainter.drawString(totalText, boxX + boxWidth - 2, top - TextPainter.lineHeight + 2, Graphics.TOP | Graphics.RIGHT);
                    if (change != 0) {
                        TextPainter.drawString(changeText, boxX + boxWidth - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                if (stage >= 1) {
                    byte[] layout = (byte[])boardData[0];
                    // Panel width is the difference of two shorts at offset 18 of its layout. The
                    // panel is centred on the cursor column, kept 3 pixels from each edge, and
                    // drawn at 3.5 text lines from the top.
                    int panelWidth = ShortCodec.readShort(layout, 18, 2) - ShortCodec.readShort(layout, 18, 0);
                    int panelX;
                    if ((panelX = (GameCanvas.width >> 1) + (Board.cellSize * (-(GameState.playerCountField - 1) + 2 * cursorSlot) >> 1) - (panelWidth >> 1)) < 3) {
                        panelX = 3;
                    }

                    if (panelX > GameCanvas.width - panelWidth - 3) {
                        panelX = GameCanvas.width - panelWidth - 3;
                    }

                    DrawUtil.drawSpriteOutline((byte[])boardData[0], 18, graphics, 14286848, panelX, TextPainter.lineHeight * 7 / 2);
                    TextWindow.paint(boardData, graphics, panelX, TextPainter.lineHeight * 7 / 2);
                    if (stage == 2) {
                        // ScorePanel is centred vertically.
                        ScorePanel.draw(graphics, GameCanvas.height - ScorePanel.totalHeight >> 1);
                    }
                }
            }

            // Confirmation panel, placed like the partner list but at y 10.
            if (turnPhase == 1) {
                byte[] layout = (byte[])menuData[0];
                int panelWidth = ShortCodec.readShort(layout, 18, 2) - ShortCodec.readShort(layout, 18, 0);
                int panelX;
                if ((panelX = (GameCanvas.width >> 1) + (Board.cellSize * (-(GameState.playerCountField - 1) + 2 * cursorSlot) >> 1) - (panelWidth >> 1)) < 3) {
                    panelX = 3;
                }

                if (panelX > GameCanvas.width - panelWidth - 3) {
                    panelX = GameCanvas.width - panelWidth - 3;
                }

                DrawUtil.drawSpriteOutline((byte[])menuData[0], 18, graphics, 14286848, panelX, 10);
                TextWindow.paint(menuData, graphics, panelX, 10);
            }

            if (animTimer > 0) {
                // slide the marker from the acting player's column to the owner's column
                byte[] board = playerBoards[cursorSlot];
                byte row = board[2];
                byte col = board[3];
                byte cell = Board.packCell(row, col);
                byte state;
                // The moving marker uses the owner-side look: 7 is drawn as 2 and 9 as 3, with bit
                // 32 added to the style.
                if ((state = Board.getCellValue(board, cell)) == 7) {
                    state = 2;
                }

                if (state == 9) {
                    state = 3;
                }

                byte style = (byte)(state | 32);
                // The offset grows linearly as animTimer falls. With cursor 2, animSlot 0 and
                // cellSize 59, slide is 118, and at animTimer 250 the box sits 59 pixels right of
                // animSlot's column.
                int slide = (cursorSlot - animSlot) * Board.cellSize;
                // Rows are 14 pixels apart. When the view is scrollable, the scroll offset minus
                // 10 is subtracted.
                int boxY = top + 2 + 14 * row;
                if (ScrollView.scrollable) {
                    boxY -= ScrollView.scrollOffset - 10;
                }

                int spare = Board.cellSize - 40;
                // The left margin is the rounded-up half of the space left beside 40 pixels. A
                // cellSize of 59 gives a spare of 19 and a margin of 10.
                int margin = spare - (spare >> 1);
                byte colorIndex;
                if (row < 11) {
                    colorIndex = (byte)BuildingData.queryState(Board.cellOrder[cell], (byte)2);
                } else {
                    colorIndex = (byte)(row - 1);
                }

                int color = GameTables.colors[colorIndex];
                int baseX = (GameCanvas.width >> 1) - (Board.cellSize * GameState.playerCountField >> 1) + Board.cellSize * animSlot + margin;
                int boxX;
                // Row 11 cells sit 18 pixels apart, each with its own colour and style bit 16.
                // Other rows are 14 pixels apart.
                if (row == 11) {
                    boxX = baseX + col * 18;
                    color = GameTables.colors[colorIndex + col];
                    style |= 16;
                } else {
                    boxX = baseX + col * 14;
                }

                WidgetPainter.drawBox(graphics, style, color, false, boxX + slide * (500 - animTimer) / 500, boxY - 1);
            }

            // While Battle.worker is set, the hint box blinks, shown whenever bit 1024 of
            // frameTime is clear.
            if (Battle.worker != null && (GameState.frameTime & 1024) == 0) {
                DrawUtil.drawSpriteOutline((byte[])MenuController.hintBox[0], 18, graphics, 14286848, 0, 0);
                TextWindow.highlightDisabled = true;
                TextWindow.paint(MenuController.hintBox, graphics, 0, 0);
                TextWindow.highlightDisabled = false;
            }

            if (inPrompt) {
                DrawUtil.drawSpriteOutline((byte[])MenuController.titleBox[0], 18, graphics, 14286848, 0, 0);
                TextWindow.paint(MenuController.titleBox, graphics, 0, 0);
            }

            // After this, only bits set after this call cause headers or label strips to repaint.
            overlayMask = 0;
            redrawMask = 0;
        }
    }
}
