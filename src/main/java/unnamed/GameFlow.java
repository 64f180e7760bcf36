/*
 * A three-state screen switch: 0 is the board, 1 a level screen, and 2 a detail view for stage.
 * update routes input to the active screen, and draw paints it. A board selection below 40 opens
 * details, 40 to 43 opens a level, and a level selection of 7 or more opens details for selection
 * minus 7. Going back from details returns to wherever they were opened from, which exitOnBack
 * records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏界面状态机 — 在BoardScreen/LevelScreen/BuildingData之间切换
 */
public final class GameFlow
{
	public static byte state;
	public static byte stage;
	public static boolean exitOnBack;
	public static byte menuIndex;

	public static final void resetState(byte mode)
	{
		BoardScreen.resetLayout(mode);
		state = 0;
	}

	public static final int update(int delta, int keys, int newKeys)
	{
		int selection = -1;
		int result = 1;
		// Counts as back only when key bit 0x800000 is set and a right soft command exists.
		boolean backPressed = (keys & 0x800000) != 0 && SoftKeys.rightCommand() != null;
		switch (state)
		{
			case 0:
				if ((selection = BoardScreen.handleInput(delta, keys, newKeys)) >= 0 && selection < 40)
				{
					state = 2;
					stage = (byte) selection;
					BuildingData.buildDetailPanels(stage);
					exitOnBack = true;
				}
				else if (selection >= 40 && selection < 44)
				{
					state = 1;
					GameCanvas.fadeCounter = 2;
					menuIndex = (byte) (selection - 40);
					LevelScreen.openLevel(menuIndex, (byte) 1, true);
				}
				break;
			case 1:
				if ((selection = LevelScreen.handleInput(delta, keys, newKeys)) == 6)
				{
					state = 0;
				}
				else if (selection >= 7)
				{
					state = 2;
					stage = (byte) (selection - 7);
					BuildingData.buildDetailPanels(stage);
					exitOnBack = false;
				}
				break;
			case 2:
				if (backPressed)
				{
					state = 1;
					GameCanvas.fadeCounter = 2;
					if (exitOnBack)
					{
						state = 0;
					}
					BuildingData.clearPanels();
					selection = 0;
				}
				else
				{
					BuildingData.advanceTime(delta, keys, newKeys);
				}
				break;
		}
		// Returns 0 only when back was pressed and nothing produced a selection. Leaving details
		// sets selection to 0, so that back press still returns 1.
		if (selection < 0 && backPressed)
		{
			result = 0;
		}
		return result;
	}

	public static final void draw(Graphics g)
	{
		switch (state)
		{
			case 0:
				BoardScreen.paint(g);
				break;
			case 1:
				LevelScreen.paint(g);
				break;
			case 2:
				BuildingData.paintDetail(stage, g);
				break;
		}
	}
}
