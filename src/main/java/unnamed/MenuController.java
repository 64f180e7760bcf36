/*
 * Builds and drives the in-game action menu and switches between it and the screens it leads to.
 * initResources must run first: it fills mainItems with 13 entries, creates subItems and lays out
 * the title, hint and ok boxes. rebuildMenus then sets each main entry's state from the selected
 * slot's stats and refills the sub-menu with one entry per player slot. handleKey sends input
 * either to activeItems or, when that is null, to the screen of the current mode, and turns result
 * codes 0 to 8 into setState calls. setState shows pending messages, picks activeItems and soft
 * keys, while paintScreen draws the mode's screen and places both panels; ShortCodec.shortBuffer
 * serves all of them as a scratch rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu controller state machine.
 * State is stored in the {@code mode} field, changed via {@link #setState}
 * and fed with input via {@link #handleKey}.
 */
public final class MenuController
{

	/**
	 * Current menu mode: 0 shows no menu, 1 the main menu, 2 the main menu
	 * together with the sub-menu; 3 to 6 hand over to other screens.
	 */
	public static byte mode;

	/** True when the canvas needs repainting */
	public static boolean needsPaint= true;

	/** Main action menu items */
	public static Object[] mainItems;

	/** Sub-menu items, one entry per slot */
	public static Object[] subItems;
	/**
	 * The list handleKey feeds keys to; setState sets it, and null hands input to the screen of
	 * the current mode.
	 */
	public static Object[] activeItems= null;

	/** Inline dialog item boxes for in-game messages */
	public static Object[] titleBox= {new byte[100], new String[1]};
	/**
	 * Same shape as titleBox: a layout byte buffer plus a one-string array, laid out in
	 * initResources.
	 */
	public static Object[] hintBox= {new byte[34], new String[1]};
	public static Object[] okBox= {new byte[39], new String[1]};

	/** True when the last state change showed a message */
	public static boolean needsRefresh= false;

	/**
	 * Initializes the main and sub-menu text windows from the message table
	 * and lays out the title, hint and ok boxes.
	 */
	public static final void initResources()
	{
		mainItems= TextWindow.createBuffer(96, 13);
		subItems= TextWindow.createBuffer(51, 4);
		// shortBuffer holds a rectangle as left, top, right, bottom; here the main panel gets 7/8
		// of the screen, e.g. 240x320 gives 210x280.
		ShortCodec.shortBuffer[1]= 0;
		ShortCodec.shortBuffer[0]= 0;
		ShortCodec.shortBuffer[2]= (short)((GameCanvas.width * 7) >> 3);
		ShortCodec.shortBuffer[3]= (short)((GameCanvas.height * 7) >> 3);
		ListPanel.drawPanel(
			mainItems, true, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight,
			8, -1, ShortCodec.shortBuffer, 0);

		// Entry order fixes the indices rebuildMenus addresses: its indices 0 to 8 are the first
		// nine entries appended here.
		ListPanel.appendItem(mainItems, TextTable.getText(84), 12, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(85), 17, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(86), 18, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(87), 16, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(88), 16, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(89), 19, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(90), 9, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(91), 15, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(92), 6, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(93), 5, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(81), 2, 0);
		ListPanel.appendItem(mainItems, TextTable.getText(82), 2, 4);
		ListPanel.appendItem(mainItems, TextTable.getText(94), 3, 0);
		ListLayout.initList(titleBox, TextTable.getText(118), TextPainter.fontDefault, 10, -1, -1, ShortCodec.shortBuffer, 0);
		TextWindow.advance(titleBox);
		byte[] dialogBuf;
		// Fields 1 and 3 at offset 18 are the outline's top and bottom; both move down by a
		// quarter of the free height, e.g. height 320 and outline 120 give (320-120)>>2 = 50.
		short outlineTop= ShortCodec.readShort(dialogBuf= (byte[])titleBox[0], 18, 1);
		short outlineBot= ShortCodec.readShort(dialogBuf, 18, 3);
		int centerOffset= (GameCanvas.height - (outlineBot - outlineTop)) >> 2;
		ShortCodec.writeShortAt(dialogBuf, 18, 1, outlineTop + centerOffset);
		ShortCodec.writeShortAt(dialogBuf, 18, 3, outlineBot + centerOffset);
		// Fields 0 and 2 (left and right) move by height/16, e.g. 20 for a height of 320.
		ShortCodec.writeShortAt(dialogBuf, 18, 0, ShortCodec.readShort(dialogBuf, 18, 0) + (GameCanvas.height >> 4));
		ShortCodec.writeShortAt(dialogBuf, 18, 2, ShortCodec.readShort(dialogBuf, 18, 2) + (GameCanvas.height >> 4));
		// The hint box is as wide as text 23 and centred: screen 240 and text 100 give left 70 and
		// right 170; its top is half of screen width minus one line height.
		ShortCodec.shortBuffer[2]= (short)TextPainter.getStringWidth(TextPainter.fontDefault, TextTable.getText(23));
		ShortCodec.shortBuffer[0]= (short)(GameCanvas.width - ShortCodec.shortBuffer[2] >> 1);
		ShortCodec.shortBuffer[2]= (short)(ShortCodec.shortBuffer[0] + ShortCodec.shortBuffer[2]);
		ShortCodec.shortBuffer[1]= (short)(GameCanvas.width - TextPainter.lineHeight >> 1);
		ShortCodec.shortBuffer[3]= (short)(ShortCodec.shortBuffer[1] + TextPainter.lineHeight);
		ListLayout.initList(hintBox, TextTable.getText(23), TextPainter.fontDefault, 10, -1, -1, ShortCodec.shortBuffer, 0);
		// The ok box uses the same layout steps, sized to text 474.
		ShortCodec.shortBuffer[2]= (short)TextPainter.getStringWidth(TextPainter.fontDefault, TextTable.getText(474));
		ShortCodec.shortBuffer[0]= (short)(GameCanvas.width - ShortCodec.shortBuffer[2] >> 1);
		ShortCodec.shortBuffer[2]= (short)(ShortCodec.shortBuffer[0] + ShortCodec.shortBuffer[2]);
		ShortCodec.shortBuffer[1]= (short)(GameCanvas.width - TextPainter.lineHeight >> 1);
		ShortCodec.shortBuffer[3]= (short)(ShortCodec.shortBuffer[1] + TextPainter.lineHeight);
		ListLayout.initList(okBox, TextTable.getText(474), TextPainter.fontDefault, 10, -1, -1, ShortCodec.shortBuffer, 0);
	}

	/**
	 * Rebuilds the state of all main-menu and sub-menu items
	 * based on the given slot's stats.
	 *
	 * @param unitIndex  the slot whose stats decide the item states
	 */
	public static final void rebuildMenus(byte unitIndex)
	{
		// Entries 0 to 8 start in state 2, the state layoutItems skips past; the steps below set
		// the usable ones back.
		for (int item= 0; item < 9; item++)
		{
			ListPanel.setItemValue(mainItems, item, 4, 2);
		}

		// If stat 0 is non-zero, only entry 4 is changed again, to 0, by the write after this
		// block.
		int stateItem= 4;
		int stateValue= 0;
		if (Battle.getStat(unitIndex, 0) == 0)
		{
			// Entry 3 is chosen, or entry 0 when bit 0 of stat 27 is set; negative funds set that
			// entry to 1 and move the final write to entry 5.
			stateItem= 3;
			int funds= Battle.getStat(unitIndex, 17);
			if ((Battle.getStat(unitIndex, 27) & 1) != 0)
			{
				stateItem= 0;
			}

			if (funds < 0)
			{
				ListPanel.setItemValue(mainItems, stateItem, 4, 1);
				stateItem= 5;
			}

			// Reached only when entry 0 is still chosen; entry 1 gets 0 at 50 or more funds, else
			// 1, and entry 2 gets 0 when stat 24 or 25 is at least 0.
			if (Battle.getStat(unitIndex, 1) == 1 && stateItem == 0)
			{
				int value= 1;
				if (funds >= 50)
				{
					value= 0;
				}

				ListPanel.setItemValue(mainItems, 1, 4, value);
				boolean hasSilo= Battle.getStat(unitIndex, 24) > -1 || Battle.getStat(unitIndex, 25) > -1;
				if (hasSilo)
				{
					ListPanel.setItemValue(mainItems, 2, 4, 0);
				}
			}

			byte ownerSlot;
			// Needs no bit above bit 6 in stat 27 and field 1 of the slot in stat 3 equal to 0;
			// entries 7 and 8 become 0, entry 6 becomes 0 only if field 3 is at most funds (cost
			// 40, funds 30 gives 1), and the chosen entry gets 1.
			if ((Battle.getStat(unitIndex, 27) & ~0x7f) == 0
				&& BuildingData.readSlot(ownerSlot= (byte)Battle.getStat(unitIndex, 3), 1) == 0)
			{
				stateValue= 1;
				ListPanel.setItemValue(mainItems, 7, 4, 0);
				ListPanel.setItemValue(mainItems, 8, 4, 0);
				int value= 1;
				if (BuildingData.readSlot(ownerSlot, 3) <= funds)
				{
					value= 0;
				}

				ListPanel.setItemValue(mainItems, 6, 4, value);
			}
		}

		ListPanel.setItemValue(mainItems, stateItem, 4, stateValue);
		// Metrics are refreshed before layoutItems moves the focus.
		refreshItems();
		layoutItems();
		// The sub-menu is rebuilt over the full screen rectangle.
		ShortCodec.shortBuffer[1]= 0;
		ShortCodec.shortBuffer[0]= 0;
		ShortCodec.shortBuffer[2]= (short)GameCanvas.width;
		ShortCodec.shortBuffer[3]= (short)GameCanvas.height;
		ListPanel.drawPanel(
			subItems, true, TextPainter.fontDefault, TextPainter.fontPlain, TextPainter.fontHighlight,
			8, 1, ShortCodec.shortBuffer, 0);

		for (byte slot= 0; slot < GameState.playerCountField; slot++)
		{
			int disabled= 0;
			// A slot's entry is disabled when its stat 1 is 2 or its stat 0 is 1; each entry
			// carries code 23 and text 308 plus stat 26.
			if (Battle.getStat(slot, 1) == 2)
			{
				disabled= 1;
			}

			if (Battle.getStat(slot, 0) == 1)
			{
				disabled= 1;
			}

			ListPanel.appendItem(
				subItems,
				TextTable.getText(308 + Battle.getStat(slot, 26)),
				23,
				disabled);
		}

		TextWindow.advance(subItems);
		ListPanel.updateMetrics(subItems);
		needsPaint= true;
	}

	/**
	 * Stretches the main menu to the screen height and updates its
	 * scroll offset and metrics.
	 */
	private static void refreshItems()
	{
		// Field 3 (bottom) is set to screen height before scroll, advance and metrics are
		// recomputed.
		ShortCodec.writeShortAt((byte[])mainItems[0], 18, 3, GameCanvas.height);
		TextWindow.updateScroll(mainItems);
		TextWindow.advance(mainItems);
		ListPanel.updateMetrics(mainItems);
	}

	/**
	 * Moves the main-menu focus to the first item, or past it when its
	 * state is 2, and refreshes the focus.
	 */
	private static void layoutItems()
	{
		// Field 27 holds the focus index; it starts at 0 and moves forward past entry 0 when that
		// entry is in state 2.
		TextWindow.writeField(mainItems, 27, 0);
		if (ListPanel.getItemValue(mainItems, 0, 4) == 2)
		{
			TextWindow.writeField(mainItems, 27, ListPanel.skipHidden(mainItems, 0, 1));
		}

		// Moving back and then forward re-runs focus handling around the chosen index.
		ListPanel.moveFocus(mainItems, -1);
		ListPanel.moveFocus(mainItems, 1);
	}

	/**
	 * Transitions to a new menu state, showing pending messages, setting
	 * the viewport and doing the state-specific setup.
	 *
	 * @param newState the new mode to transition to
	 */
	public static final void setState(byte newState)
	{
		// Passed to setSoftKeys; modes 0 and 1 set it to -1.
		int viewportMode= 8;
		boolean messageShown= false;
		// The warning is wanted only with more than one remaining and a selected slot whose stat 0
		// is 0; the switch on the old mode clears it except when leaving mode 4 for a side other
		// than LevelScreen.currentSide, or leaving mode 5.
		boolean showWarning= GameState.remaining > 1 && Battle.getStat(GameState.selected, 0) == 0;
		switch (mode)
		{
		case 1:
			if (newState == 3)
			{
				// Leaving mode 1 for 3 shows text 116 only when checkAndMarkShown(116) is false,
				// but counts as a shown message either way.
				if (!GameApp.checkAndMarkShown(116))
				{
					GameState.showMessage(
						TextTable.getFormattedText(116, TextTable.formatArgs),
						Integer.MAX_VALUE,
						14286848,
						TextPainter.fontDefault,
						true);
				}
				messageShown= true;
			}
			// falls through
		default:
			showWarning= false;
			break;
		case 4:
			showWarning &= GameState.selected != LevelScreen.currentSide;
			break;
		case 5:
			break;
		}

		if (newState == 0)
		{
			showWarning= false;
		}

		if (showWarning)
		{
			// formatArgs[0] holds the slot name only while text 76 is formatted and is cleared
			// afterwards.
			TextTable.formatArgs[0]= TextTable.getText(308 + Battle.getStat(GameState.selected, 26));
			GameState.showMessage(
				TextTable.getFormattedText(76, TextTable.formatArgs),
				Integer.MAX_VALUE,
				14286848,
				TextPainter.fontDefault,
				true);
			messageShown= true;
			TextTable.formatArgs[0]= null;
			GameApp.startAt(131087, 0);
		}

		mode= newState;
		switch (newState)
		{
		case 0:
			activeItems= null;
			viewportMode= -1;
			break;
		case 1:
			activeItems= mainItems;
			viewportMode= -1;
			break;
		case 2:
			activeItems= subItems;
			// The sub-menu's focus starts on the selected slot.
			TextWindow.writeField(subItems, 27, GameState.selected);
			break;
		case 3:
			GameFlow.resetState((byte)Battle.getStat(GameState.selected, 3));
			activeItems= null;
			break;
		case 4:
		{
			byte chosenSlot;
			// The slot under the sub-menu focus is the level that opens.
			LevelScreen.openLevel(chosenSlot= (byte)TextWindow.readField(subItems, 27), (byte)0, true);
			String text= TextTable.getText(117);
			// Choosing another slot with more than one remaining puts warning 76 before text 117.
			if (chosenSlot != GameState.selected && GameState.remaining > 1)
			{
				TextTable.formatArgs[0]= TextTable.getText(308 + Battle.getStat(chosenSlot, 26));
				text= new StringBuffer().
					append(TextTable.getFormattedText(76, TextTable.formatArgs)).
					append("\n\n").
					append(text).
					toString();
				TextTable.formatArgs[0]= null;
				GameApp.startAt(131087, 0);
			}

			// Only the unchanged text 117 is shown here, and only when checkAndMarkShown(117) is
			// false.
			if (text.equals(TextTable.getText(117))
				&& !GameApp.checkAndMarkShown(117))
			{
				GameState.showMessage(
					text,
					Integer.MAX_VALUE,
					14286848,
					TextPainter.fontDefault,
					true);
			}

			messageShown= true;
			activeItems= null;
			break;
		}
		case 5:
			GameState.showMessage(
				TextTable.getText(34), Integer.MAX_VALUE, 14286848, TextPainter.fontDefault, true);
			messageShown= true;
			BattleField.reset();
			activeItems= null;
			break;
		case 6:
			activeItems= null;
			BuildingData.buildDetailPanels((byte)Battle.getStat(GameState.selected, 3));
			break;
		default:
			break;
		}

		// Modes 0 and 1 set viewportMode to -1, so they always take the else branch.
		if (messageShown && viewportMode != -1)
		{
			needsRefresh= true;
			if (!GameApp.checkAndMarkShown(117))
			{
				GameState.setSoftKeys(4, -1);
			}
			else
			{
				GameState.setSoftKeys(4, 8);
			}
		}
		else
		{
			needsRefresh= false;
			GameState.setSoftKeys(4, viewportMode);
		}

		// A fade count above zero makes paintScreen repaint fully and paintBoard draw every cell.
		GameCanvas.fadeCounter= 2;
		needsPaint= true;
		KeyInput.resetInput(200);
	}

	/**
	 * Dispatches a key input to the currently active menu/dialog handler.
	 * Returns the action code (item value, 100 when handled, or -1 for none).
	 */
	public static final int handleKey(int delta, int pressedKey, int edgeKey)
	{
		int result= -1;
		if (activeItems != null)
		{
			result= TextWindow.handleKeys(activeItems, delta, pressedKey, edgeKey);
		}
		else if (mode == 5)
		{
			// Code 1002 from the battle field returns to the main menu: menus are rebuilt, then
			// result 1 calls setState(1) below.
			if ((result= BattleField.tick(delta, pressedKey, edgeKey)) == 1002)
			{
				result= 1;
				rebuildMenus(GameState.selected);
			}
		}
		else if (mode == 4)
		{
			result= 100;
			// Mode 4 uses up every key as 100 until LevelScreen returns 6.
			if (LevelScreen.handleInput(delta, pressedKey, edgeKey) == 6)
			{
				result= 1;
				rebuildMenus(GameState.selected);
			}
		}
		else if (mode == 3)
		{
			if (GameFlow.update(delta, pressedKey, edgeKey) == 0)
			{
				result= 1;
			}
		}
		else if (mode == 6)
		{
			// Key bit 0x800000 leaves the detail view and clears its panels.
			if ((pressedKey & 0x800000) != 0)
			{
				result= 1;
				BuildingData.clearPanels();
			}
			else
			{
				BuildingData.advanceTime(delta, pressedKey, edgeKey);
			}
		}

		// sub-menu entries carry 23 and lead to mode 4
		if (result == 23)
		{
			result= 4;
		}

		if (result > -1)
		{
			// Codes 0 to 8 switch mode and return 100; codes 9 to 22 are returned less 9, e.g. 12
			// gives 3; larger codes become 100.
			if (result >= 0 && result < 9)
			{
				setState((byte)result);
				result= 100;
			}
			else if (result >= 9 && result < 23)
			{
				result -= 9;
			}
			else
			{
				result= 100;
			}
		}

		return result;
	}

	/**
	 * Renders the current screen: field, menu panels, and items.
	 *
	 * @param gc  the graphics context to paint into
	 */
	public static final void paintScreen(Graphics gc)
	{
		// During a fade the background and both panels are redrawn every frame.
		if (GameCanvas.fadeCounter > 0)
		{
			needsPaint= true;
		}

		boolean showMainPanel= false;
		boolean showSubPanel= false;
		switch (mode)
		{
		// Mode 2 falls through so the main panel is drawn under the sub-panel.
		case 2:
			showSubPanel= true;
		case 1:
			showMainPanel= true;
			break;
		case 3:
			GameFlow.draw(gc);
			needsPaint= false;
			break;
		case 4:
			LevelScreen.paint(gc);
			needsPaint= false;
			break;
		case 5:
			BattleField.render(gc);
			needsPaint= false;
			break;
		case 6:
			needsPaint= false;
			BuildingData.paintDetail((byte)Battle.getStat(GameState.selected, 3), gc);
			break;
		default:
			break;
		}

		if (needsPaint)
		{
			// Without needsPaint the background stays, and a panel is redrawn only if it has the
			// input.
			GameState.paintField(gc);
		}

		if (GameState.overlayHidden)
		{
			showSubPanel= false;
			showMainPanel= false;
		}

		byte[] mainBuf= (byte[])mainItems[0];
		// Panel size comes from the outline fields: right minus left, bottom minus top.
		int mainWidth= ShortCodec.readShort(mainBuf, 18, 2) - ShortCodec.readShort(mainBuf, 18, 0);
		int mainHeight= ShortCodec.readShort(mainBuf, 18, 3) - ShortCodec.readShort(mainBuf, 18, 1);
		int dialogX= 6;
		int dialogY= GameCanvas.height - mainHeight - 6;
		// An odd tens digit of stat 3 puts the panel on the right, e.g. 37 gives 3 so screen 240
		// and width 100 give x 134, while 23 stays at x 6.
		boolean positionRight= (Battle.getStat(GameState.selected, 3) / 10 & 1) != 0;
		if (positionRight)
		{
			dialogX= GameCanvas.width - mainWidth - 6;
		}

		if (showMainPanel && (needsPaint || mainItems == activeItems))
		{
			DrawUtil.drawSpriteOutline(
				(byte[])mainItems[0], 18, gc, 14286848, dialogX, dialogY);
			TextWindow.paint(mainItems, gc, dialogX, dialogY);
		}

		if (showSubPanel && (needsPaint || subItems == activeItems))
		{
			// count the visible rows above the focused main-menu item
			int itemIdx= TextWindow.readField(mainItems, 14);
			int endIdx= TextWindow.readField(mainItems, 27);
			int subCursor= 0;
			for (; itemIdx != endIdx; itemIdx= ListPanel.skipHidden(mainItems, itemIdx, 1))
			{
				subCursor++;
			}

			// The sub-panel drops one font height per visible row, e.g. 3 rows of 16 pixels give
			// 48.
			int subOffset= subCursor * TextPainter.getFontHeight(TextWindow.readField(mainItems, 10));
			byte[] subBuf= (byte[])subItems[0];
			int subHeight= ShortCodec.readShort(subBuf, 18, 3) - ShortCodec.readShort(subBuf, 18, 1);
			int subWidth= ShortCodec.readShort(subBuf, 18, 2) - ShortCodec.readShort(subBuf, 18, 0);
			int subY= dialogY + subOffset;
			// Keeps the sub-panel at least 12 pixels above the bottom edge.
			int maxY= GameCanvas.height - subHeight - 12;
			if (subY > maxY)
			{
				subY= maxY;
			}

			int subX;
			if (positionRight)
			{
				// On the right the sub-panel covers the main panel's left quarter: x 134, sub
				// width 80 and main width 100 give 134-(80-25) = 79.
				subX= dialogX - (subWidth - (mainWidth >> 2));
			}
			else
			{
				subX= dialogX + (mainWidth * 3 >> 2);
			}

			// Keeps a 3-pixel margin on each side.
			if (subX < 3)
			{
				subX= 3;
			}

			if (subX > GameCanvas.width - subWidth - 3)
			{
				subX= GameCanvas.width - subWidth - 3;
			}

			DrawUtil.drawSpriteOutline(
				(byte[])subItems[0], 18, gc, 14286848, subX, subY);
			TextWindow.paint(subItems, gc, subX, subY);
		}

		// Cleared so the next frame redraws only what input or a fade asks for.
		needsPaint= false;
	}

}
