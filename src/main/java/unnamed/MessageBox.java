package unnamed;

import javax.microedition.lcdui.Graphics;

// Global message window: a title window and a text or list window below it.
public final class MessageBox {
	public static Object[] screenState = TextWindow.createBuffer(100, 10);
	
	public static Object[] textState = TextWindow.createBuffer(100, 25);
	
	// Four packed shorts: the window bounds.
	public static byte[] bounds = new byte[8];
	
	public static final void setBounds(int boundsLeft, int boundsTop, int boundsRight, int boundsBottom) {
		// Each value is cut to a short.
		ShortCodec.writeShortAt(bounds, 0, 0, (short)boundsLeft);
		ShortCodec.writeShortAt(bounds, 0, 1, (short)boundsTop);
		ShortCodec.writeShortAt(bounds, 0, 2, (short)boundsRight);
		ShortCodec.writeShortAt(bounds, 0, 3, (short)boundsBottom);
	}
	
	// Lays out the title text within the bounds.
	private static void layoutText(String str) {
		short[] buffer;
		ShortCodec.unpackShorts(buffer = ShortCodec.shortBuffer, 0, bounds, 0);
		ListLayout.initList(screenState, str, TextPainter.fontPlain, 10, -1, -1, buffer, 0);
		
		TextWindow.advance(screenState);
	}
	
	// Shows a title and a text below it.
	public static final void drawText(String title, String text, int backResult, int selectResult, int alignment) {
		layoutText(title);
		byte[] byte03 = (byte[])screenState[0];
		short[] buffer; 
		// The shared buffer is refilled from bounds before its top is moved, so bounds itself
		// stays unchanged.
		ShortCodec.unpackShorts(buffer = ShortCodec.shortBuffer, 0, bounds, 0); 
		
		// If the title has a height, the text starts 3 below it.
		short item;
		// Shorts 1 and 3 of the title bounds are top and bottom; if they differ, the text starts 3
		// below the title, e.g. at 43 under a title ending at 40.
		if ((item = ShortCodec.readShort(byte03, 18, 3)) != ShortCodec.readShort(byte03, 18, 1)) {
			ShortCodec.writeShortArray(buffer, 0, 1, item+3);
		}
		ListLayout.initList(textState, text, TextPainter.fontDefault, alignment, backResult, selectResult, buffer, 0);
	}

	public static final void showMessage(String title, boolean grid, int backResult){
		showMessageAt(title, grid, backResult, 0);
	}
	
	// Shows a title and an empty list below it; activeElement is the selected item.
	public static final void showMessageAt(String title, boolean grid, int backResult, int activeElement){
		layoutText(title);
		byte[] byte03 = (byte[])screenState[0];
		
		short[] buffer; 
		ShortCodec.unpackShorts(buffer = ShortCodec.shortBuffer, 0, bounds, 0);
		short item;
		// Same title-height rule as in drawText.
		if ((item = ShortCodec.readShort(byte03, 18, 3)) != ShortCodec.readShort(byte03, 18, 1)) {
			ShortCodec.writeShortArray(buffer, 0, 1, item + 3);
		}
		// The plain and highlight fonts go to header bytes 28 and 29; byte 29 is set only when
		// grid is true.
		ListPanel.drawPanelOffset(
			textState, 
			grid, 
			TextPainter.fontDefault, 
			TextPainter.fontPlain, 
			TextPainter.fontHighlight, 
			10, 
			backResult, 
			buffer,
			0,
			activeElement
		);
	}
	
	public static final void addItem(String text, int value, int flags) {
		ListPanel.appendItem(textState, text, value, flags);
	}
	
	public static final void setItem(int index, String text, int value, int flags) {
		ListPanel.setItem(textState, index, text, value, flags);
	}
	
	public static final int handleKeys(int delta, int pressed, int released) {
		// Forwards to TextWindow.handleKeys on the list window.
		return TextWindow.handleKeys(textState, delta, pressed, released);
	}
	
	public static final void paintAll(Graphics g) {
		// The title window is drawn only if it has a height.
		byte[] arry;
		if (ShortCodec.readShort(arry = (byte[])screenState[0], 18, 3) != ShortCodec.readShort(arry, 18, 1)) {
			DrawUtil.drawSpriteOutline(arry, 18, g, 0xda0000, 0, 0);
			TextWindow.paint(screenState, g, 0, 0);
		}
		// The list window is drawn even when the title has no height.
		TextWindow.paint(textState, g, 0, 0);
	}
}
