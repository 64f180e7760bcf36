/*
 * Runs a side-panel screen where one side's board cells are inspected, edited and then kept or
 * reverted. openLevel snapshots every cell into cellTypes and targetValues, builds the two menus
 * and puts focus on the header. handleInput then moves through phases 0 (board cursor), 1 (action
 * menu), 2 (raise or lower levels), 3 (toggle slot flags) and 4 (confirmation dialog) by way of
 * setPhase. Each edit goes through BuildingData and ends in validate, which recomputes status
 * against the snapshot. rebuildSlots keeps a per-row snapshot that refreshSlots uses to put the
 * row back when phase 2 or 3 is left with back. paint reads the same static state to draw the
 * header, board, slot boxes, score totals and the overlay of the current phase.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {
    /**
     * Written only by setPhase and openLevel; handleInput and paint switch on it and handle the
     * values 0 to 4.
     */
    public static byte phase;
    /**
     * While true, handleInput skips the phase logic and accepts only fire, which reverts all cells
     * and returns 6, or back, which closes the title box.
     */
    public static boolean inPopup;
    public static byte status;

    /**
     * Board's shared board array, assigned by openLevel, so openLevel must run before any method
     * that reads it; index 2 holds the selected row and index 3 the column.
     */
    public static byte[] state = null;
    /**
     * Each menu is a pair of a byte layout record and a string array filled by ListPanel and
     * TextWindow: menuItems holds the phase 1 actions, popupMenu the scrolling caption of the
     * selected slot, and dialogMenu the two phase 4 choices.
     */
    public static Object[] menuItems = new Object[]{new byte[41], new String[2]};
    public static Object[] popupMenu = new Object[]{new byte[34], new String[1]};
    public static Object[] dialogMenu = new Object[]{new byte[37], new String[2]};

    public static byte currentSide;
    public static byte mode;
    /**
     * Stat 17 of currentSide taken by openLevel, so paint can show the change since the screen
     * opened.
     */
    public static int startScore;
    /**
     * Snapshot written by loadTargets: targetValues holds slot 5 of the first 22 cells of
     * Board.cellOrder and cellTypes holds slot 1 of all 28; validate compares against them and
     * syncTargets restores them.
     */
    public static byte targetValues[] = new byte[22];
    public static byte cellTypes[] = new byte[28];
    /**
     * Per-row snapshot written by rebuildSlots for the slotCount cells of the selected row: the
     * cell bytes, slot 1 of each cell, and slot 5 of the owned category-5 cells, so refreshSlots
     * can put the row back.
     */
    public static byte slotIds[] = new byte[4];
    public static byte slotLimits[] = new byte[3];
    public static byte slotFlags[] = new byte[4];
    public static byte slotCount;
    /**
     * -1 when no slot of the row belongs to currentSide; otherwise it is the slot being edited in
     * phases 2 and 3.
     */
    public static byte selectedIndex;
    /**
     * Sum of the deltas since openLevel; it drives the caption timer and the blinking of the
     * status icon.
     */
    public static int elapsedTicks;
    public static byte activeCount;
    /**
     * True while focus is on the header rather than on a board row; openLevel sets it, and so does
     * a moveCursor result of 3 or 4, while up or down clears it.
     */
    public static boolean awaitingStart;

    // status: 0 = no changes, 1 = cells differ from the stored targets, 2 = changed while a budget is negative
    public static final void validate() {
        status = 0;

        for (int cell = 0; cell < 28; cell++) {
            byte cellDataValue = Board.cellOrder[cell];

            // A cell differs when its slot 1 no longer equals cellTypes, or when it is of category
            // 5 and its slot 5 no longer equals targetValues. For example, a level raised from 1
            // to 2 by adjustValue keeps status at 1 until it is set back.
            if (BuildingData.readSlot(cellDataValue, 1) != cellTypes[cell]
                    || BuildingData.categoryOf(cellDataValue) == 5 && BuildingData.readSlot(cellDataValue, 5) != targetValues[cell]) {
                status = 1;
            }
        }

        if (status == 1) {
            // Status 2 can only follow status 1. It is set by a negative stat 17 for currentSide
            // or, when MenuScreen option 7 is 1, by a negative GameState.difficulty or viewStyle.
            // Fire from the header then only shows message 109, and paint draws the non-blinking
            // icon.
            if (Battle.getStat(currentSide, 17) < 0 || MenuScreen.choices[7][MenuScreen.selected[7]] == 1 &&
                    (GameState.difficulty < 0 || GameState.viewStyle < 0)) {
                status = 2;
            }
        }
    }

    /**
     * Flips one slot of a row in phase 3. adjustIncome is told whether the flag was not 2 and
     * whether the snapshot type is 2. When the old flag was not 2 and the row is below 8, every
     * cell of the group has its level set to 0, and validate then reruns.
     */
    public static final void toggleSlot(byte row, byte cell, boolean fullSync) {
        byte index = Board.packCell(row, 0);
        byte cellDataValue = Board.cellOrder[index + cell];
        // count is the group size, used below to zero the levels of cells index to index + count -
        // 1.
        int count = BuildingData.queryState(cellDataValue, (byte) 1);
        // Read before adjustIncome, so the clearing below depends on the flag as it was before
        // this toggle.
        byte flag = (byte) BuildingData.readSlot(cellDataValue, 1);
        BuildingData.adjustIncome(cellDataValue, flag != 2, cellTypes[index + cell] == 2);

        if (fullSync) {
            boolean allMatch = true;

            // This check runs after adjustIncome, so it sees the toggled flag. When the toggle
            // brings every slot back to its snapshot flag, refreshSlots also restores the snapshot
            // levels.
            for (int slot = 0; slot < slotCount; slot++)
                if (BuildingData.readSlot(Board.cellOrder[index + slot], 1) != slotFlags[slot]) {
                    allMatch = false;
                }

            if (allMatch) {
                refreshSlots();
            }
        }

        // Uses the flag from before the toggle. Rows 8 and above are skipped, just as refreshSlots
        // restores levels only below row 8.
        if (flag != 2 && row < 8) {
            for (int i = 0; i < count; i++) {
                BuildingData
                        .setLevel(Board.cellOrder[index + i], 0, targetValues[index + i]);
            }
        }

        validate();
    }

    /**
     * Moves one cell's slot 5 level by one step, after first pulling every other cell of its group
     * to the old value: raised when going up, lowered when going down. Example: with levels 2,1,2,
     * column 0 and direction 1, column 1 is raised to 2, then column 0 becomes 3 if the cap
     * allows.
     */
    public static final void adjustValue(byte row, byte column, int direction) {
        byte index = Board.packCell(row, 0);
        int cellIndex = index + column;
        byte cellDataValue = Board.cellOrder[cellIndex];
        int value = BuildingData.readSlot(Board.cellOrder[cellIndex], 5);
        int count = BuildingData.queryState(cellDataValue, (byte) 1);

        if (direction > 0) {
            for (int i = 0; i < count; i++) {
                if (BuildingData.readSlot(Board.cellOrder[index + i], 5) < value) {
                    BuildingData
                            .setLevel(Board.cellOrder[index + i], value, targetValues[index + i]);
                }
            }

            // The step up stops at the value chosen in MenuScreen.choices[1] and the step down
            // stops at 0, the same bounds paint uses for its arrows. The group is pulled even when
            // the step itself is refused.
            if (value < MenuScreen.choices[1][MenuScreen.selected[1]]) {
                BuildingData.setLevel(cellDataValue, value + 1, targetValues[index + column]);
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (BuildingData.readSlot(Board.cellOrder[index + i], 5) > value) {
                    BuildingData
                            .setLevel(Board.cellOrder[index + i], value, targetValues[index + i]);
                }
            }

            if (value > 0) {
                BuildingData.setLevel(cellDataValue, value - 1, targetValues[index + column]);
            }
        }

        validate();
    }

    /**
     * Only the first 22 cells get a target, matching the size of targetValues, while cellTypes
     * covers all 28. openLevel calls it before any edit, so the snapshot equals the board.
     */
    public static final void loadTargets() {
        for (int cell = 0; cell < 28; cell++) {
            byte cellDataValue = Board.cellOrder[cell];

            if (cell < 22) {
                targetValues[cell] = (byte) BuildingData.readSlot(cellDataValue, 5);
            }

            cellTypes[cell] = (byte) BuildingData.readSlot(cellDataValue, 1);
        }
    }

    /**
     * Puts the owned slots of the selected row back to the rebuildSlots snapshot. adjustIncome
     * gets the snapshot flag test and the cellTypes test, and rows below 8 also get their snapshot
     * level back. It runs on back from phase 2 or 3 and from toggleSlot.
     */
    public static final void refreshSlots() {
        byte row = state[2];
        byte index = Board.packCell(row, 0);

        for (byte slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            byte cellDataValue = slotIds[slotIndex];

            if (BuildingData.readSlot(cellDataValue, 2) == currentSide) {
                BuildingData
                        .adjustIncome(cellDataValue, slotFlags[slotIndex] == 2, cellTypes[index + slotIndex] == 2);

                if (row < 8) {
                    BuildingData
                            .setLevel(cellDataValue, slotLimits[slotIndex], targetValues[index + slotIndex]);
                }
            }
        }

        validate();
    }

    /**
     * Reverts every cell to the openLevel snapshot: the first 22 cells get their targetValues
     * level back, and adjustIncome gets the same cellTypes test for both of its flags. It runs on
     * fire in the title box, before handleInput returns 6.
     */
    public static final void syncTargets() {
        for (int cell = 0; cell < 28; cell++) {
            byte cellDataValue = Board.cellOrder[cell];

            if (cell < 22) {
                BuildingData
                        .setLevel(cellDataValue, targetValues[cell], targetValues[cell]);
            }

            boolean drop = cellTypes[cell] == 2;
            BuildingData.adjustIncome(cellDataValue, drop, drop);
        }

        validate();
    }

    /**
     * Takes a fresh snapshot of the selected row, with row 9 read as row 8, and works out which
     * phase 1 actions are enabled.
     */
    public static final void rebuildSlots() {
        activeCount = 0;
        byte row = state[2] == 9 ? 8 : state[2];
        byte index = Board.packCell(row, 0);
        byte type = BuildingData.categoryOf(Board.cellOrder[index]);
        slotCount = (byte) BuildingData.queryState(Board.cellOrder[index], (byte) 1);
        // The slot cell bytes are read from BuildingData.scratch directly after the queryState
        // call on the row's first cell.
        byte packedCoords[] = BuildingData.scratch;
        selectedIndex = -1;
        boolean noneMortgaged = true;

        for (byte slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            byte cellDataValue = slotIds[slotIndex] = packedCoords[slotIndex];
            slotFlags[slotIndex] = (byte) BuildingData.readSlot(cellDataValue, 1);

            // Only cells whose slot 2 equals currentSide count toward activeCount, noneMortgaged,
            // selectedIndex and slotLimits; slotFlags is recorded for every slot.
            if (BuildingData.readSlot(cellDataValue, 2) == currentSide) {
                activeCount++;

                if (BuildingData.readSlot(cellDataValue, 1) == 2) {
                    noneMortgaged = false;
                }

                // The first owned slot is selected; if none is owned, selectedIndex stays -1 and
                // setPhase builds no caption.
                if (selectedIndex < 0) {
                    selectedIndex = slotIndex;
                }

                if (BuildingData.categoryOf(cellDataValue) == 5) {
                    slotLimits[slotIndex] = (byte) BuildingData.readSlot(cellDataValue, 5);
                }
            }
        }

        int buildDisabled = 1;

        // Item 0 gets value 0 only for a category-5 row where currentSide owns every slot and none
        // has flag 2; item 1 gets value 0 when at least one slot is owned. Example: 3 slots with 2
        // owned gives item 0 the value 1 and item 1 the value 0.
        if (type == 5 && slotCount == activeCount && noneMortgaged) {
            buildDisabled = 0;
        }

        ListPanel.setItemValue(menuItems, 0, 4, buildDisabled);
        int mortgageDisabled = 1;

        if (activeCount > 0) {
            mortgageDisabled = 0;
        }

        ListPanel.setItemValue(menuItems, 1, 4, mortgageDisabled);
    }

    /**
     * Marks the whole board for redraw, runs the entry work of the new phase, then stores it.
     * Phase 4 needs no entry work here, because handleInput writes the dialog field before calling
     * this.
     */
    public static final void setPhase(byte newPhase) {
        Board.setAllFlags(state);

        switch (newPhase) {
            case 0:
                SoftKeys.resetSlide();
                break;

            case 1:
                // Case 1 has no break. It retakes the row snapshot and clears byte 27 of the menu
                // layout, then also runs the caption setup of phases 2 and 3.
                rebuildSlots();
                ((byte[]) menuItems[0])[27] = 0;

            case 2:
            case 3:
                // The caption box is the content width less the side column and 6 pixels, and two
                // lines high; its text is entry 356 plus the selected slot's cell byte.
                ShortCodec.shortBuffer[1] = 0;
                ShortCodec.shortBuffer[0] = 0;
                ShortCodec.shortBuffer[2] = ((short) (GameCanvas.width - Board.cellSize - 6));
                ShortCodec.shortBuffer[3] = ((short) (TextPainter.lineHeight * 2));

                if (selectedIndex >= 0) {
                    ListLayout
                            .initList(popupMenu, TextTable.getText(356 + slotIds[selectedIndex]), TextPainter.fontDefault, 6, -1, -1, ShortCodec.shortBuffer, 0);
                }

                SoftKeys.resetSlide();
                break;

            default:
                break;
        }

        phase = newPhase;
    }

    /**
     * Resets the screen for the given side and mode. Mode 0 uses header rows 0 and 1, and any
     * other mode uses rows 2 and 3.
     */
    public static final void openLevel(byte side, byte type, boolean updateLimit) {
        inPopup = false;
        mode = type;
        elapsedTicks = 0;
        status = 0;
        phase = 0;
        state = Board.boardData;
        currentSide = side;
        startScore = Battle.getStat(currentSide, 17);
        int minRow = 0;
        int maxRow = 1;

        if (mode != 0) {
            minRow = 2;
            maxRow = 3;
        }

        awaitingStart = true;
        Board.setHeader(state, (byte) minRow, (byte) maxRow);
        Board.initBoard(state, currentSide);

        // With updateLimit set, the scroll area becomes the screen height less the header image of
        // currentSide and one text line, and the side column becomes 44 pixels wide. paint derives
        // the header height the same way.
        if (updateLimit) {
            int frameHeight = ImageLoader.getImage(116 + Battle.getStat(currentSide, 26), 0).getHeight() + TextPainter.lineHeight;
            ScrollView.setLimit((byte) minRow, GameCanvas.height - frameHeight);
            Board.cellSize = 44;
        }

        // The snapshot is taken after initBoard, so a later validate finds changes only once
        // something is edited.
        loadTargets();
        // Both menus are laid out over the full-screen rectangle held in ShortCodec.shortBuffer as
        // x, y, width and height.
        ShortCodec.shortBuffer[1] = 0;
        ShortCodec.shortBuffer[0] = 0;
        ShortCodec.shortBuffer[2] = (short) (GameCanvas.width);
        ShortCodec.shortBuffer[3] = (short) (GameCanvas.height);
        ListPanel
                .drawPanel(menuItems, true, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight, 20, 0, ShortCodec.shortBuffer, 0);
        // The values 2 and 3 given with the two actions match the phases that phase 1 passes to
        // setPhase, and the values 0 and 6 given with the dialog entries match the cases that
        // phase 4 handles.
        ListPanel.appendItem(menuItems, TextTable.getText(81), 2, 0);
        ListPanel.appendItem(menuItems, TextTable.getText(82), 3, 0);
        TextWindow.advance(menuItems);
        ListPanel.updateMetrics(menuItems);
        ListPanel
                .drawPanel(dialogMenu, false, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight, 20, 0, ShortCodec.shortBuffer, 0);
        ListPanel.appendItem(dialogMenu, TextTable.getText(484), 0, 0);
        ListPanel.appendItem(dialogMenu, TextTable.getText(83), 6, 0);
        TextWindow.advance(dialogMenu);
        ListPanel.updateMetrics(dialogMenu);
        // Sets slotCount, selectedIndex and the menu enable values for the row left in state by
        // initBoard.
        rebuildSlots();
    }

    /**
     * Returns -1 when input was not used and 5 when it was. 6 follows syncTargets in the popup,
     * the right soft key (back) outside mode 0, and GameApp.startAt. 7 plus a cell byte is returned
     * for fire outside mode 0.
     */
    public static final int handleInput(int delta, int keyState, int pressed) {
        // -1 means nothing has used the key yet; later steps test this to decide whether fire or
        // back still apply.
        int returnValue = -1;
        elapsedTicks += delta;
        // The right soft key counts only while SoftKeys has a right command.
        boolean back = (keyState & 0x800000) != 0 && SoftKeys.rightCommand() != null;
        boolean fire = (keyState & KeyInput.actionMasks[4]) != 0;
        // upDown is 1 for action mask 0 and -1 for mask 1, and leftRight is -1 for mask 2 and 1
        // for mask 3; when both masks of a pair are held, the first one wins.
        int upDown = 0;

        if ((keyState & KeyInput.actionMasks[0]) != 0) {
            upDown = 1;
        } else if ((keyState & KeyInput.actionMasks[1]) != 0) {
            upDown = -1;
        }

        int leftRight = 0;

        if ((keyState & KeyInput.actionMasks[2]) != 0) {
            leftRight = -1;
        } else if ((keyState & KeyInput.actionMasks[3]) != 0) {
            leftRight = 1;
        }

        // The title box takes every key. Closing it sets fadeCounter, so paint marks the whole
        // board for redraw.
        if (inPopup) {
            returnValue = 5;

            if (fire) {
                syncTargets();
                returnValue = 6;
            } else if (back) {
                inPopup = false;
                GameCanvas.fadeCounter = 2;
                SoftKeys.resetSlide();
            }
        } else {
            switch (phase) {
                case 0:
                    if (awaitingStart) {
                        // From the header, down selects row 0. Up selects row 10, or 11 outside
                        // mode 0. newRow stays 0 for down, so setSelection gets the row written to
                        // state[2].
                        if (upDown != 0) {
                            awaitingStart = false;
                            byte newRow = 0;

                            if (upDown < 0) {
                                state[2] = 0;
                            } else {
                                newRow = 10;

                                if (mode != 0) {
                                    newRow = 11;
                                }

                                state[2] = newRow;
                            }

                            // The scroll position and the row snapshot are brought up to date for
                            // the new row before the key is reported as used.
                            Board.setFlagBit(state, newRow);
                            ScrollView.adjustScroll(state);
                            rebuildSlots();
                            returnValue = 5;
                        }
                    } else {
                        int previousOffset = ScrollView.scrollOffset;
                        returnValue = ScrollView.moveCursor(state, delta, keyState, pressed);

                        // The whole board is redrawn only when the cursor move scrolled the view.
                        if (previousOffset != ScrollView.scrollOffset) {
                            Board.setAllFlags(state);
                        }

                        if (returnValue > -1) {
                            // A moveCursor result of 3 or 4 sends focus back to the header. Any
                            // other result selects a row, and rows from 11 on get no new snapshot.
                            if (returnValue != 3 && returnValue != 4) {
                                if (state[2] < 11) {
                                    rebuildSlots();
                                }
                            } else {
                                awaitingStart = true;
                            }

                            returnValue = 5;
                        }
                    }

                    if (returnValue <= -1) {
                        if (fire) {
                            returnValue = 5;

                            // In mode 0, fire from the header tries to leave: status 1 opens the
                            // phase 4 dialog, status 2 shows message 109 and stays, and status 0
                            // does nothing more. Fire from a row opens the action menu.
                            if (mode == 0) {
                                int newPhase = -1;

                                if (awaitingStart) {
                                    if (status == 1) {
                                        newPhase = 4;
                                        TextWindow.writeField(dialogMenu, 27, 0);
                                    } else if (status == 2) {
                                        GameState
                                                .showMessage(TextTable.getText(109), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
                                    }
                                } else {
                                    newPhase = 1;
                                    SoftKeys.resetSlide();
                                }

                                if (newPhase > -1) {
                                    setPhase((byte) newPhase);
                                }
                            } else {
                                // Outside mode 0, fire reports the chosen cell as 7 plus its cell
                                // byte, so cell byte 3 gives 10; a packed index of 28 or more
                                // returns 5.
                                byte cellIndex = Board.packCell(state[2], state[3]);

                                if (cellIndex < 28) {
                                    returnValue = 7 + Board.cellOrder[cellIndex];
                                }
                            }
                        } else if (back) {
                            // In mode 0, back opens the title box; in other modes it returns 6 at
                            // once.
                            if (mode == 0) {
                                inPopup = true;
                                returnValue = 5;
                            } else {
                                returnValue = 6;
                            }

                            SoftKeys.resetSlide();
                        } else {
                            returnValue = -1;
                        }
                    }
                    break;

                case 1:
                    returnValue = TextWindow.handleKeys(menuItems, delta, keyState, pressed);

                    // Menu results 0 to 4 become the new phase; any other result leaves phase 1
                    // unchanged and only marks the key as used.
                    if (returnValue > -1) {
                        if (returnValue < 5) {
                            setPhase((byte) returnValue);
                        }

                        returnValue = 5;
                    }
                    break;

                case 2:
                case 3:
                    returnValue = 5;

                    // advance the scrolling caption every 2000 ticks
                    if (elapsedTicks / 2000 != (elapsedTicks - delta) / 2000) {
                        // When field 14 has reached field 16, the caption is rewound to 0 and
                        // remeasured; otherwise a synthetic key of action mask 1 scrolls it one
                        // step.
                        if (TextWindow.readField(popupMenu, 14) == TextWindow.readField(popupMenu, 16)) {
                            TextWindow.writeField(popupMenu, 14, 0);
                            ListLayout.measureText(popupMenu);
                        } else {
                            TextWindow.handleKeys(popupMenu, delta, KeyInput.actionMasks[1], 0);
                        }
                    }

                    if (leftRight != 0) {
                        do {
                            // Adding slotCount keeps the index non-negative: with 3 slots, index 0
                            // and left give (0 + 3 - 1) % 3 = 2. Slots not owned by currentSide
                            // are skipped, so the loop needs at least one owned slot to end.
                            selectedIndex = (byte) ((selectedIndex + slotCount + leftRight) % slotCount);
                        } while (BuildingData.readSlot(slotIds[selectedIndex], 2) != currentSide);

                        // The caption is rebuilt for the new slot in the same box that setPhase
                        // uses.
                        ShortCodec.shortBuffer[1] = 0;
                        ShortCodec.shortBuffer[0] = 0;
                        ShortCodec.shortBuffer[2] = (short) (GameCanvas.width - Board.cellSize - 6);
                        ShortCodec.shortBuffer[3] = (short) (TextPainter.lineHeight * 2);
                        ListLayout
                                .initList(popupMenu, TextTable.getText(356 + slotIds[selectedIndex]), TextPainter.fontDefault, 6, -1, -1, ShortCodec.shortBuffer, 0);
                    } else if (upDown != 0) {
                        byte row = state[2];

                        // Up and down edit the selected slot: phase 3 toggles it with a full row
                        // check, and phase 2 moves its level in the direction of upDown.
                        if (phase == 3) {
                            toggleSlot(row, selectedIndex, true);
                        } else {
                            adjustValue(row, selectedIndex, upDown);
                        }
                    } else if (back) {
                        // Back discards this row's edits by restoring the snapshot, then returns
                        // to phase 0.
                        refreshSlots();
                        setPhase((byte) 0);
                        SoftKeys.resetSlide();
                    } else if (fire) {
                        // Fire keeps the edits. initBoard resets the board array, and the saved
                        // row and column are written back so the cursor stays in place.
                        byte row = state[2];
                        byte column = state[3];
                        Board.initBoard(state, currentSide);
                        state[2] = row;
                        state[3] = column;
                        setPhase((byte) 0);
                    } else {
                        returnValue = -1;
                    }
                    break;

                case 4:
                    returnValue = 5;

                    // Dialog result 0 returns to browsing; result 6 calls GameApp.startAt and
                    // returns 6 to the caller.
                    switch (TextWindow.handleKeys(dialogMenu, delta, keyState, pressed)) {
                        case 0:
                            setPhase((byte) 0);
                            break;

                        case 6:
                            GameApp.startAt(131080, 0);
                            returnValue = 6;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        return returnValue;
    }

    /**
     * Red for a negative GameState.viewStyle, white otherwise; paint uses it for the count beside
     * image 90.
     */
    public static final void selectHotelCountFont() {
        if (GameState.viewStyle < 0) {
            TextPainter.selectFont(TextPainter.fontRed);
        } else {
            TextPainter.selectFont(TextPainter.fontWhite);
        }
    }

    /**
     * Red for a negative GameState.difficulty, white otherwise; paint uses it for the count beside
     * image 89.
     */
    public static final void selectHouseCountFont() {
        if (GameState.difficulty < 0) {
            TextPainter.selectFont(TextPainter.fontRed);
        } else {
            TextPainter.selectFont(TextPainter.fontWhite);
        }
    }

    /**
     * Draws in this order: side column header and board, content background, slot boxes, score
     * totals, count row, the overlay of the current phase, and last the title box when inPopup is
     * set.
     */
    public static final void paint(Graphics g) {
        if (GameCanvas.fadeCounter > 0) {
            Board.setAllFlags(state);
        }

        // Three boxes with gaps share the width left beside the side column, and a box is at least
        // one and a half widths tall. Example: a width of 240 and a cellSize of 44 give boxWidth
        // 60, boxHeight 30 and a minimum box height of 90.
        int boxWidth = (GameCanvas.width - Board.cellSize - 16) / 3 + 0;
        int boxHeight = boxWidth >> 1;
        int boxPadding = boxHeight + (TextPainter.shadowLineHeight + TextPainter.lineHeight) + 4 + 0;

        if (boxPadding < boxWidth + (boxWidth >> 1)) {
            boxPadding = boxWidth + (boxWidth >> 1);
        }

        // The boxes sit above three text lines at the bottom of the screen, and checkboxY is the
        // lowest point the phase 2 and 3 labels may use.
        int panelY = GameCanvas.height - TextPainter.lineHeight * 3 - boxPadding + 0;
        int dollarHeight = ImageLoader.getImage(89, 0).getHeight();
        int checkboxY = panelY + (boxHeight >> 1) - (dollarHeight << 1);
        // A quarter of the line height rounded down to an even number, for example 14 gives 3 and
        // then 2; it sizes the arrow marks.
        int slash = TextPainter.lineHeight >> 2 & ~1;
        int panelX = 0;

        // Mode 1 puts the side column on the right edge and other modes put it on the left;
        // contentX below mirrors this.
        if (mode == 1) {
            panelX = GameCanvas.width - Board.cellSize;
        }

        int endScore = Battle.getStat(currentSide, 17);
        int scoreDelta = endScore - startScore;
        Image headerImage = ImageLoader.getImage(116 + Battle.getStat(currentSide, 26), 0);
        int headerHeight = headerImage.getHeight() + TextPainter.lineHeight;
        g.setColor(Board.cellColors[0]);
        g.fillRect(panelX, 0, Board.cellSize, headerHeight);
        g.drawImage(headerImage, panelX + (Board.cellSize >> 1), 0, Graphics.TOP | Graphics.HCENTER);
        TextPainter.selectFont(TextPainter.fontPlain);
        String deltaString = TextTable.getText(298);

        // Only a sign is added to text 298 here, and a zero delta leaves it bare.
        if (scoreDelta > 0) {
            deltaString = "+" + deltaString;
        } else if (scoreDelta < 0) {
            deltaString = "-" + deltaString;
        }

        TextPainter
                .drawString(deltaString, panelX + (Board.cellSize >> 1), headerHeight - TextPainter.lineHeight, Graphics.TOP | Graphics.HCENTER);
        int icon = -1;

        switch (status) {
            case 1:
                icon = 12;
                break;

            case 2:
                icon = 13;
                break;

            default:
                break;
        }

        // the "changed" icon blinks, the error icon stays
        if (icon > -1 && (icon != 12 || (elapsedTicks & 512) != 0)) {
            // The icon is centered in the header area above its last text line, at (headerHeight -
            // lineHeight) / 2.
            g.drawImage(ImageLoader.getImage(icon, 0), panelX + (Board.cellSize >> 1), headerHeight - TextPainter.lineHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        // A white frame around the header shows that focus is there rather than on a row.
        if (awaitingStart) {
            g.setColor(16777215);
            g.drawRect(panelX, 0, Board.cellSize - 1, headerHeight - 1);
        }

        ScrollView
                .paintScroll(state, g, !awaitingStart, false, panelX, headerHeight);
        // The side column below the scroll view is filled to the bottom of the screen.
        g.setColor(Board.cellColors[0]);
        g.fillRect(panelX, headerHeight + ScrollView.visibleHeight, Board.cellSize, GameCanvas.height - headerHeight - ScrollView.visibleHeight);
        g.setColor(127);
        int contentX = Board.cellSize;

        if (mode == 1) {
            contentX = 0;
        }

        g.fillRect(contentX, 0, GameCanvas.width - Board.cellSize, GameCanvas.height);
        byte columns = slotCount;

        // With four slots, each box is a quarter of the width less 20 and the box height is scaled
        // to three quarters.
        if (columns == 4) {
            boxWidth = (GameCanvas.width - Board.cellSize - 20) / 4;
            boxHeight = boxWidth >> 1;
            boxPadding = boxPadding * 3 / 4;
        }

        // Centers the boxes and their 4-pixel gaps in the content width: 3 boxes of 60 in 196
        // pixels give (196 - 188) / 2 = 4.
        int startX = GameCanvas.width - Board.cellSize - (boxWidth * columns + 4 * (columns - 1)) >> 1;
        byte selectedCell = state[2] == 9 ? 8 : state[2];

        // Boxes are drawn only when a row from 0 to 10 is selected, and row 9 is drawn as row 8,
        // as in rebuildSlots.
        if (!awaitingStart && selectedCell > -1 && selectedCell < 11) {
            byte firstCell = Board.packCell(selectedCell, 0);

            // layer 0 draws the boxes, layer 1 the stacked value icons on top
            for (int layer = 0; layer < 2; layer++) {
                int cellX = contentX + startX;

                for (int index = 0; index < slotCount; index++) {
                    byte slotId = slotIds[index];

                    if (layer == 0) {
                        // Owned slots get a white body, or a grey one when their flag is 2; in
                        // that case the colour strip uses the entry 12 places further on in
                        // GameTables.colors.
                        boolean fillBg = BuildingData.readSlot(slotId, 2) == currentSide;
                        boolean disable = BuildingData.readSlot(slotId, 1) == 2;

                        if (fillBg) {
                            int bgColour = 16777215;

                            if (disable) {
                                bgColour = 13487565;
                            }

                            g.setColor(bgColour);
                            g.fillRect(cellX, panelY, boxWidth, boxPadding);
                        }

                        g.setColor(0);
                        g.drawRect(cellX + 2, panelY + 2, boxWidth - 5, boxPadding - 5);
                        int modifier = 0;

                        if (fillBg && disable) {
                            modifier = 12;
                        }

                        int colourId = BuildingData.queryState(slotId, (byte) 2);
                        g.setColor(GameTables.colors[colourId + modifier]);
                        g.fillRect(cellX + 4, panelY + 4, boxWidth - 8, boxHeight - 4);

                        // The level is drawn red below its openLevel target, green above it and
                        // black when equal, so edits since the screen opened stand out.
                        if (fillBg && !disable && BuildingData.categoryOf(slotId) == 5) {
                            int colourIndex = TextPainter.fontBlack;
                            int currentValue = BuildingData.readSlot(slotId, 5);
                            int target = targetValues[firstCell + index];

                            if (currentValue < target) {
                                colourIndex = TextPainter.fontRed;
                            }

                            if (currentValue > target) {
                                colourIndex = TextPainter.fontGreen;
                            }

                            int wave = panelY + (boxHeight + boxPadding - 4 >> 1);
                            TextPainter.selectFont(colourIndex);
                            TextPainter
                                    .drawString(Integer.toString(currentValue), cellX + (boxWidth >> 1), wave, Graphics.HCENTER | Graphics.VCENTER);
                            g.setColor(4144959);

                            // In phase 2, the up mark appears only below the MenuScreen cap and
                            // the down mark only above 0, matching the bounds in adjustValue.
                            if (phase == 2) {
                                if (currentValue < MenuScreen.choices[1][MenuScreen.selected[1]]) {
                                    DrawUtil
                                            .drawSlantedLinesH(g, cellX + (boxWidth >> 1) - 1, cellX + (boxWidth >> 1),
                                                    wave - (TextPainter.lineHeight >> 1) - slash - 1,
                                                    cellX + (boxWidth >> 1) - slash, cellX + (boxWidth >> 1) + slash - 1,
                                                    wave - (TextPainter.lineHeight >> 1) - 2);
                                }

                                if (currentValue > 0) {
                                    DrawUtil
                                            .drawSlantedLinesH(g, cellX + (boxWidth >> 1) - slash, cellX + (boxWidth >> 1) + slash - 1,
                                                    wave + (TextPainter.lineHeight - (TextPainter.lineHeight >> 1)) + 1,
                                                    cellX + (boxWidth >> 1) - 1, cellX + (boxWidth >> 1),
                                                    wave + (TextPainter.lineHeight - (TextPainter.lineHeight >> 1)) + slash);
                                }
                            }
                        }

                        g.setColor(16770560);

                        // In phase 3, every box gets marks above and below it.
                        if (phase == 3) {
                            DrawUtil
                                    .drawSlantedLinesH(g, cellX + (boxWidth >> 1) - 1, cellX + (boxWidth >> 1),
                                            panelY - 6 - slash,
                                            cellX + (boxWidth >> 1) - slash, cellX + (boxWidth >> 1) + slash - 1,
                                            panelY - 7);
                            DrawUtil
                                    .drawSlantedLinesH(g, cellX + (boxWidth >> 1) - slash, cellX + (boxWidth >> 1) + slash - 1,
                                            panelY + boxPadding + 6,
                                            cellX + (boxWidth >> 1) - 1, cellX + (boxWidth >> 1),
                                            panelY + boxPadding + 5 + slash);
                        }

                        // The selected box gets a double frame, and the caption is painted with
                        // highlighting turned off for this one call.
                        if (phase == 2 || phase == 3) {
                            if (index == selectedIndex) {
                                g.drawRect(cellX - 3, panelY - 3, boxWidth + 5, boxPadding + 5);
                                g.drawRect(cellX - 4, panelY - 4, boxWidth + 7, boxPadding + 7);
                                TextWindow.highlightDisabled = true;
                                TextWindow
                                        .paint(popupMenu, g, contentX + 3, GameCanvas.height - TextPainter.lineHeight * 2 - 3);
                                TextWindow.highlightDisabled = false;
                            }
                        }
                    } else if (BuildingData.categoryOf(slotId) == 5) {
                        // Layer 1 stacks one icon 89 per level, or a single icon 90 when the level
                        // equals the cap. Each icon sits 8 right and 4 down from the last, and the
                        // stack is centered on the box. Example: level 3 starts 8 left of center,
                        // giving icons at -8, 0 and +8.
                        int frame = 89;
                        int value1 = BuildingData.readSlot(slotId, 5);

                        if (value1 == MenuScreen.choices[1][MenuScreen.selected[1]]) {
                            frame = 90;
                            value1 = 1;
                        }

                        Image star = ImageLoader.getImage(frame, 0);
                        int starX = cellX + (boxWidth >> 1) - ((value1 - 1) * 8 >> 1);
                        int starY = panelY + (boxHeight >> 1) - ((value1 - 1) * 4 >> 1);

                        for (int starIndex = 0; starIndex < value1; starIndex++) {
                            g.drawImage(star, starX, starY + (star.getWidth() >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                            starX += 8;
                            starY += 4;
                        }
                    }

                    cellX += boxWidth + 4;
                }
            }
        }

        // Start, delta and end scores are right-aligned in one column as wide as the widest of the
        // three, with a rule under the delta; only a positive delta gets a sign here.
        String startString = GameTables.formatPadded(startScore, true, 0);
        String endString = GameTables.formatPadded(endScore, true, 0);
        String deltaStringDisplay = GameTables.formatPadded(scoreDelta, true, 0);

        if (scoreDelta > 0) {
            deltaStringDisplay = "+" + deltaStringDisplay;
        }

        int startWidth = TextPainter.getStringWidth(TextPainter.fontDefault, startString);
        int endWidth = TextPainter.getStringWidth(TextPainter.fontDefault, endString);

        if (startWidth < endWidth) {
            startWidth = endWidth;
        }

        int deltaWidth = TextPainter
                .getStringWidth(TextPainter.fontDefault, deltaStringDisplay);

        if (startWidth < deltaWidth) {
            startWidth = deltaWidth;
        }

        g.setColor(0);
        // Places the right edge so that a column of width startWidth is centered in the content
        // area.
        int lineX = contentX + (GameCanvas.width - Board.cellSize + startWidth >> 1);
        g.drawLine(lineX - startWidth, (TextPainter.lineHeight << 1) + 1, lineX, (TextPainter.lineHeight
                << 1) + 1);
        TextPainter.selectFont(TextPainter.fontDefault);
        TextPainter.drawString(startString, lineX, 0, Graphics.TOP | Graphics.RIGHT);
        TextPainter
                .drawString(deltaStringDisplay, lineX, TextPainter.lineHeight, Graphics.TOP | Graphics.RIGHT);

        if (endScore < 0) {
            TextPainter.selectFont(TextPainter.fontRed);
        } else {
            TextPainter.selectFont(TextPainter.fontWhite);
        }

        TextPainter
                .drawString(endString, lineX, (TextPainter.lineHeight << 1) + 3, Graphics.TOP | Graphics.RIGHT);

        // The count row appears when MenuScreen option 7 is 1 and the phase is not 3. Each count
        // reserves the width of "x99", and the leftover width is split into three equal gaps.
        if (phase != 3 && MenuScreen.choices[7][MenuScreen.selected[7]] == 1) {
            Image dollarImage = ImageLoader.getImage(89, 0);
            Image starImage = ImageLoader.getImage(90, 0);
            int xPadding = TextPainter.getStringWidth(TextPainter.fontDefault, "x99");
            int rowWidth = dollarImage.getWidth() + starImage.getWidth() + (xPadding << 1);
            int iconSpacing = (GameCanvas.width - Board.cellSize - rowWidth) / 3;
            int iconHeight = starImage.getHeight();

            if (iconHeight < TextPainter.lineHeight) {
                iconHeight = TextPainter.lineHeight;
            }

            // The row sits below the three score lines, centered on the taller of the star image
            // and one text line.
            int baseY = TextPainter.lineHeight * 3 + 5 + (iconHeight >> 1);
            int currentX = contentX + iconSpacing;
            g.drawImage(starImage, currentX, baseY, Graphics.LEFT | Graphics.VCENTER);
            currentX += starImage.getWidth();
            selectHotelCountFont();
            TextPainter
                    .drawString("x" + GameState.viewStyle, currentX, baseY, Graphics.LEFT | Graphics.VCENTER);
            currentX += xPadding + iconSpacing;
            g.drawImage(dollarImage, currentX, baseY, Graphics.LEFT | Graphics.VCENTER);
            currentX += dollarImage.getWidth();
            selectHouseCountFont();
            TextPainter
                    .drawString("x" + GameState.difficulty, currentX, baseY, Graphics.LEFT | Graphics.VCENTER);
        }

        switch (phase) {
            case 1:
                DrawUtil
                        .drawSpriteOutline((byte[]) menuItems[0], 18, g, 14286848, Board.cellSize, GameCanvas.height * 3 >> 3);
                TextWindow
                        .paint(menuItems, g, Board.cellSize, GameCanvas.height * 3 >> 3);
                break;

            case 2: {
                Image icon2 = ImageLoader.getImage(89, 0);
                TextPainter.selectFont(TextPainter.fontDefault);
                int icon2Height = dollarHeight;

                if (dollarHeight < TextPainter.lineHeight) {
                    icon2Height = TextPainter.lineHeight;
                }

                // The price rises by 50 every two rows, 50 * (row / 2 + 1), so row 5 gives 150.
                // The text starts one image-89 width to the right and is kept no lower than
                // checkboxY.
                String price = "=" + GameTables
                        .formatNumber(50 * ((state[2] >> 1) + 1), true);
                int textWidth = icon2.getWidth() + TextPainter.getStringWidth(TextPainter.fontDefault, price);
                int priceY = panelY - 8;

                if (priceY > checkboxY) {
                    priceY = checkboxY;
                }

                TextPainter
                        .drawString(price, contentX + (GameCanvas.width - Board.cellSize - textWidth >> 1) + icon2.getWidth(), priceY - (icon2Height
                                >> 1), Graphics.LEFT | Graphics.VCENTER);
                break;
            }

            case 3: {
                // Shows text 82 and, below it, half of slot 3 of the selected slot's cell; it
                // reads slotIds[selectedIndex], so a slot must be selected.
                int labelY = panelY - 8 - slash;

                if (labelY > checkboxY) {
                    labelY = checkboxY;
                }

                TextPainter.selectFont(TextPainter.fontDefault);
                TextPainter
                        .drawString(TextTable.getText(82), contentX + (GameCanvas.width - Board.cellSize >> 1), labelY - TextPainter.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                String valueString = GameTables
                        .formatNumber(BuildingData.readSlot(slotIds[selectedIndex], 3) >> 1, true);
                TextPainter
                        .drawString(valueString, contentX + (GameCanvas.width - Board.cellSize >> 1), labelY, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case 4:
                // The phase 4 dialog is outlined and painted near the top left corner.
                DrawUtil.drawSpriteOutline((byte[]) dialogMenu[0], 18, g, 14286848, 8, 3);
                TextWindow.paint(dialogMenu, g, 8, 3);
                break;

            default:
                break;
        }

        if (inPopup) {
            // The title box is drawn last so it covers everything else.
            DrawUtil
                    .drawSpriteOutline((byte[]) MenuController.titleBox[0], 18, g, 14286848, 0, 0);
            TextWindow.paint(MenuController.titleBox, g, 0, 0);
        }
    }
}
