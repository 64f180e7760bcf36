package unnamed;

// Layout of a text window whose single text is wrapped into lines.
public final class ListLayout {
	public static final int itemOffset(int index) {
		// Example: entry 2 starts at 34.
		return 26 + 4*index;
	}
	
	// Sets up the window with one text, wraps it and scrolls if it is longer than a page.
	public static final void initList(
		Object[] wind, String text, int font, int alignment, int backResult, int selectResult, short[] bounds, int boundsOffset
	) {
		TextWindow.initRecord(wind, (byte) 1, font, alignment, backResult, selectResult, bounds, boundsOffset);
		((String[])wind[1])[0] = text;
		measureText(wind);	
		int count = TextWindow.readField(wind, 11);
		int visible = TextWindow.readField(wind, 13);
		if (count > visible) {
			TextWindow.updateScroll(wind);
		}
		// Reset after scrolling so the window still opens at the first line.
		TextWindow.writeField(wind, 14, 0);
	}
	
	// Reads or writes a short of the line table; offsets outside it are left alone.
	public static final int accessField(Object[] wind, int offset, int value, boolean goDos){
		byte[] bufferPtr = (byte[])wind[0];
		// Only offsets 26 to 26 + 4 * field 13 - 1 are handled, e.g. 26 to 45 with 5 rows; others
		// return value unchanged.
		if (offset < 26 || offset - 26 >= TextWindow.readField(wind, 13) * 4) {
			return value;
		} 
		if (goDos) {
			BigEndianBytes.writeShort(bufferPtr, offset, (short)value);
		}
		else {
			value = BigEndianBytes.readShort(bufferPtr, offset);
		}
		return value;
	}
	
	public static final int getItemField(Object[] textWinHeader, int cp, int cp2){
		return accessField(textWinHeader, 26+(4*cp)+cp2, -1, false);
	}
	
	// Scrolls by changeBy lines; returns 1002 if it moved, else -1.
	public static final int scrollBy(Object[] textWinHeader, int changeBy){
		int resp = -1;
		int scrollPos = TextWindow.readField(textWinHeader, 14) + changeBy;

		// Accepts 0 to field 16 inclusive; anything else leaves the position unchanged.
		if (scrollPos >= 0 && scrollPos <= TextWindow.readField(textWinHeader, 16)) {
			TextWindow.writeField(textWinHeader, 14, scrollPos);
			resp = 0x3ea;
		}	
		return resp;
	}
	
	// Wraps the text to the window width and stores the number of lines.
	public static final void measureText(Object[] wind){
		int font = TextWindow.readField(wind, 10);
		byte[] windBuffer = (byte[])wind[0];
		String text = ((String[])wind[1])[0];
		int content = 0;
		
		if (text != null) {
			// Width is right minus left, shorts 2 and 0 of the bounds; a null text gives 0 lines.
			int width = ShortCodec.readShort(windBuffer, 18, 2) - ShortCodec.readShort(windBuffer, 18, 0);
			int startIndex = TextWindow.readField(wind, 14);
			content = TextPainter.layoutLinesRange(
				font, 
				text, 
				width, 
				windBuffer,
				26,
				startIndex,
				startIndex+TextWindow.readField(wind, 13)
			);
		}
		TextWindow.writeField(wind, 11, content);
	}
}
