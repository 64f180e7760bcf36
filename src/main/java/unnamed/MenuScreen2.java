/*
 * Builds a framed list window for choosing a slot count, lets the two scroll keys cycle
 * GameState.playerCountField through 2, 3 and 4, and draws the current count between two yellow
 * slanted markers. initMenuScreen must run before paintMenu, because it fills screenData's panel
 * bytes and strings through ListLayout and TextWindow. handleMenuKey returns 2 by default, 0 for
 * key flag 0x00800000 and 1 for select, and a scroll key in the same key state takes precedence
 * over both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slot count picker. GameState.playerCountField stays within 2..4 here.
 */
public final class MenuScreen2 {

/*** Slot count selection screen. ***/

//- Interface
public static Object[] screenData = {
	// Panel
	new byte[6 * 7],
	new String[4],
};

//- Create menu
public static final void initMenuScreen () {
	// Create list
	GameState.playerCountField = 4;
	// The shared ShortCodec buffer carries the window corners to ListLayout.initList: left and top
	// at 3, right and bottom 3 pixels inside the canvas size.
	short[] list = ShortCodec.shortBuffer;
	list[0] = list[1] = 3;
	list[2] = (short)(GameCanvas.width - 3);
	list[3] = (short)(GameCanvas.height - 3);
	ListLayout.initList(screenData, TextTable.getText(108), TextPainter.fontPlain, 10, -1, -1, list, 0x00);
	TextWindow.advance(screenData);
	
	// Complete
	return;
}

//- Handle menu key presses
public static final int handleMenuKey (int result, int keys, int released) {
	result = 2;
	
	// Treat key flag 0x00400000 as select
	if ((keys & 0x00400000) != 0) keys |= KeyInput.actionMasks[4];
	
	// Check scroll directions
	int change = 0;
	if ((keys & KeyInput.actionMasks[2]) != 0) change = -1;
	else if ((keys & KeyInput.actionMasks[3]) != 0) change = 1;
	// Adding 3 keeps the dividend non-negative, so Java's % never goes negative: from 4 with
	// change 1, 2 + (2 + 4) % 3 = 2; from 2 with change -1, 2 + (0 + 2) % 3 = 4.
	if (change != 0) {
		// Cycle slot count between 2 and 4
		GameState.playerCountField = (byte)(2 + ((GameState.playerCountField - 2) + (3 + change)) % 3);
	} else {
		// Check back key or select
		if ((keys & 0x00800000) != 0) result = 0;
		else if ((keys & KeyInput.actionMasks[4]) != 0) result = 1;
	}
	// A redraw is requested on every call, even when the keys changed nothing.
	GameCanvas.needsRedraw = true;
	
	// Complete
	return result;
}

//- Draw menu
public static final void paintMenu (Graphics g) {
	// Draw background
	GameStateManager.drawSplash(g);
	DrawUtil.drawSpriteOutline((byte[])screenData[0], 18, g, 0x00DA0000, 0x00, 0x00);
	TextWindow.paint(screenData, g, 0x00, 0x00);
	
	// Vertical selector display
	TextPainter.selectFont(TextPainter.fontPlain);
	// The width of "00" is measured so both markers keep fixed positions, whether the count has
	// one digit or two.
	int width = TextPainter.getStringWidth(TextPainter.fontPlain, "00");
	TextPainter.drawString("" + GameState.playerCountField, GameCanvas.width >> 1, (GameCanvas.height >> 1) + TextPainter.lineHeight, Graphics.TOP | Graphics.HCENTER);
	g.setColor(0x00FFE600);
	// Each marker spans a third of a line height above and below the number's vertical middle,
	// which is half a line below the number's top edge.
	int height = TextPainter.lineHeight / 3;
	DrawUtil.drawSlantedLinesV(g, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) - 1, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1), (GameCanvas.width - width >> 1) - height, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) - height, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) + height - 1, (GameCanvas.width - width >> 1) - 1);
	DrawUtil.drawSlantedLinesV(g, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) - height, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) + height - 1, GameCanvas.width + width >> 1, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1) - 1, (GameCanvas.height >> 1) + TextPainter.lineHeight + (TextPainter.lineHeight >> 1), (GameCanvas.width + width >> 1) + height - 1);
	
	// Complete
	return;
}

}
