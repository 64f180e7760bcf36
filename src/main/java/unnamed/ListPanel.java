package unnamed;

public final class ListPanel {
	// Same as drawPanelOffset with the selection at item 0.
	public static final void drawPanel(
		Object[] textWindow,
		boolean boxHeight,
		int wrapWidth,
		int activeElement,
		int maxElements,
		int topPadding,
		int anchor,
		short[] startIndex,
		int offset
	) {
		drawPanelOffset(
			textWindow, boxHeight, wrapWidth, activeElement, maxElements, 
			topPadding, anchor, startIndex, offset, 0
		);
	}
	
	// Sets up an empty list window; height is the initially selected item.
	public static final void drawPanelOffset(
		Object[] textWindow,
		boolean boxHeight,
		int wrapWidth,
		int activeElement,
		int maxElements,
		int topPadding,
		int anchor,
		short[] startIndex,
		int offset,
		int height
	) {
		TextWindow.initRecord(
			textWindow, (byte) 2, wrapWidth, 
			topPadding, anchor, -1, startIndex, offset
		);
		
		TextWindow.writeField(textWindow, 11, 0);
		byte[] textWin = (byte[])textWindow[0];
		// Stored as one byte, so values above 127 read back negative.
		textWin[28] = (byte)activeElement;
		
		if (boxHeight) {
			// Box mode: every item carries an extra flag byte.
			textWin[26] = 1;
			// Byte 26 must be set before any item is written, since it moves the item base from 29
			// to 31 and the stride from 4 to 5.
			textWin[29] = (byte)maxElements;
		}
		String[] content = (String[])textWindow[1];
		for (int i = content.length - 1; i > -1; i--) {
			content[i] = null;
		}
		TextWindow.writeField(textWindow, 14, 0);
		TextWindow.writeField(textWindow, 16, 0);
		TextWindow.writeField(textWindow, 27, height);
	}
	
	// Adds an item after the last one and scrolls once the page is full.
	public static final void appendItem(Object[] textWindow, String text, int hiLite, int height) {
		int length = TextWindow.readField(textWindow, 11);
		TextWindow.writeField(textWindow, 11, length + 1);
		// The count is raised first; setItem then raises field 16 to the highest index set.
		setItem(textWindow, length++, text, hiLite, height);
		// length now holds the new count; scrolling starts once it exceeds the rows in field 13.
		if (length > TextWindow.readField(textWindow, 13)) {
			TextWindow.updateScroll(textWindow);
		}
	}
	
	// Stores the text and value of an item; in box mode also its flag byte.
	public static final void setItem(
		Object[] textWindow, int index, String str, int hiLite, int height
	) {
		boolean boxHeight = TextWindow.readField(textWindow, 26) == 1;
		((String[])textWindow[1])[index] = str;
		
		setItemValue(textWindow, index, 0, hiLite);
		
		if (boxHeight) {
			setItemValue(textWindow, index, 4, height);
		}
		// Only grows here; drawPanelOffset is what resets it to 0.
		if (index > TextWindow.readField(textWindow, 16)) {
			TextWindow.writeField(textWindow, 16, index);
		}	
	}
	
	// Reads field 0 (value) or 4 (flags) of an item.
	public static final int getItemValue(Object[] textWindow, int index, int field) {
		boolean isBoxHeight = TextWindow.readField(textWindow, 26) == 1;
		int[] array = new int[] {29, 4};
		
		if (isBoxHeight) {
			array[0] = 31;
			array[1] = 5;
		}
		// Example: outside box mode, item 3 field 0 is at 29 + 3*4 = 41.
		return accessField(textWindow, array[0]+ array[1]*index + field, -1, false);
	}
	
	// Writes field 0 (value) or 4 (flags) of an item.
	public static final int setItemValue(Object[] textWindow, int index, int field, int value) {	
		boolean isBoxHeight = TextWindow.readField(textWindow, 26) == 1;
		int[] array = new int[] {29, 4};
		
		if (isBoxHeight) {
			array[0] = 31;
			array[1] = 5;
		}
		return accessField(textWindow, array[0]+ array[1]*index + field, value, true);
	}

	// Widens the window's right edge by the widest item text.
	public static final void updateMetrics(Object[] textWindow) {
		byte[] arry = (byte[])textWindow[0]; 
		int maxw = 0;
		int count = TextWindow.readField(textWindow, 11);
		String[] str = (String[])textWindow[1];
		int font = TextWindow.readField(textWindow, 10);
		
		for (int i = 0; i < count; i++) {
			int w;
			if ((w = TextPainter.getStringWidth(font, str[i])) > maxw) {
				maxw = w;
			}
		}
		// Only the right edge moves, by the widest width, on top of its current value.
		ShortCodec.writeShortAt(arry, 18, 2, ShortCodec.readShort(arry, 18, 0) + maxw);
	}
	
	// Returns the value of the selected item, or -1 if in box mode its flags are exactly 1.
	public static final int findFocusIndex(Object[] textWindow) {
		int result = -1;
		int field = TextWindow.readField(textWindow, 27);
		byte[] window;
		
		if ((window = (byte[])textWindow[0])[26] == 0
			|| getItemValue(textWindow, field, 4) != 1
		) {
			result = getItemValue(textWindow, field, 0);
		}
		return result;
	}
	
	// Moves the selection by direction with wrap-around, skipping items flagged 2 or 4 in box mode,
	// then scrolls so that the selection is visible.
	public static final int moveFocus(Object[] textWindow, int direction) {
		int rows = 0;
		int cp = TextWindow.readField(textWindow, 27);
		boolean isBoxH = (TextWindow.readField(textWindow, 26)) == 1;
		
		int maxRows = TextWindow.readField(textWindow, 16);
		int sRow = 0;
		int disabled = 0;
		
		do {
			// Stepping past either end wraps: below 0 to the highest set index in field 16, above
			// it to 0.
			if ((cp = skipHidden(textWindow, cp, direction)) < 0) {
				cp = maxRows;
			}
			if (cp > maxRows) {
				cp = 0;
			}
			if (isBoxH) {
				sRow = (getItemValue(textWindow, cp, 4) & 2) != 0 ? 1 : 0;
				disabled = (getItemValue(textWindow, cp, 4) & 4) != 0 ? 1 : 0;
			}
		} while (isBoxH && (sRow != 0 || disabled != 0));
		
		TextWindow.writeField(textWindow, 27, cp);
		int fcp = TextWindow.readField(textWindow, 14);
		if (cp < fcp) {
			fcp = cp;
		}
		int vRows = TextWindow.readField(textWindow, 13);
		
		if (isBoxH) {
			int limit = 1;
			int tem = cp;
			// Include the following items flagged 4, then walk back at most a page.
			int sCp = skipHidden(textWindow, tem, 1);
			while (sCp <= maxRows && (getItemValue(textWindow, sCp, 4) & 4) != 0) {
				tem = skipHidden(textWindow, tem, 1);
				sCp = skipHidden(textWindow, tem, 1);
			}
			while (limit < vRows && tem > fcp) {
				limit++;
				tem = skipHidden(textWindow, tem, -1);
			}
			if (tem != fcp) {
				fcp = tem;
			}
		}
		else {
			int tem;
			// Keeps the selection on the last visible row: with 5 rows and selection 7, the first
			// row becomes at least 3.
			if ((tem = cp - vRows + 1) > fcp) {
				fcp = tem;
			}
		}
		TextWindow.writeField(textWindow, 14, fcp);

		// 1002, the same code scrollBy returns when the view moved.
		return 0x3ea;
	}
	
	// Steps from current by step; in box mode keeps stepping over items flagged 2.
	public static final int skipHidden(Object[] textWindow, int current, int step) {
		boolean isBoxH = (TextWindow.readField(textWindow, 26)) == 1;
		int tH = TextWindow.readField(textWindow, 11);
		int row = current;
		boolean sRow = false;
		do {
			if ((row += step) >= 0 && row < tH && isBoxH) {
				sRow = (getItemValue(textWindow, row, 4) & 2) != 0 ? true : false;
			}
		} while (row >= 0 && row < tH && isBoxH && sRow);
		// May return -1 or the item count; callers wrap or stop on that.
		return row;
	}
	
	// Counts the items from row on; in box mode items flagged 2 are not counted.
	public static final int countVisible(Object[] textWindow, int row) {
		int count = TextWindow.readField(textWindow, 11);
		int lines = count - row;
		
		if (TextWindow.readField(textWindow, 26) == 1) {
			lines = 0;
			while (row < count) {
				if ((getItemValue(textWindow, row, 4) & 2) == 0) {
					lines++;
				}	
				row = skipHidden(textWindow, row, 1);
			}
		}
		return lines;
	}
	
	// Reads (direction false) or writes a byte of the header or a field of an item.
	// Items start at 29 (31 in box mode) with a stride of 4 (5): an int value, then in box mode a flag byte.
	public static final int accessField(
		Object[] textWindow,
		int field,
		int value,
		boolean direction
	) {
		byte[] byte0 = (byte[]) textWindow[0];
		
		// Field 26 is answered directly, before the layout is looked up from that same byte.
		if (field == 26) {
			return byte0[26];
		}
		boolean isBoxH = (TextWindow.readField(textWindow, 26)) == 1;
		int[] boxH = new int[] {29, 4};
		
		if (isBoxH) {
			boxH[0] = 31;
			boxH[1] = 5;
		}
		// Offsets below the first item are single header bytes, read sign-extended.
		if (field < boxH[0]) {
			if (direction) {
				byte0[field] = (byte)value;
			}
			else {
				value = byte0[field];
			}
		}
		else {
			// The offset within the item picks the part: 0 is the four-byte big-endian value, 4
			// the flag byte, and other offsets return value unchanged. Example in box mode: item 2
			// has its value at 41 to 44 and its flag at 45.
			switch((field - boxH[0]) % boxH[1]) {
				case 0:
					if (direction) {
						BigEndianBytes.writeInt(byte0, field, value);
					}
					else {
						value = BigEndianBytes.readInt(byte0, field);
					}
					break;
				default:
					break;
				
				case 4:
					if (direction) {
						byte0[field] = (byte)value;
					}
					else {
						value = byte0[field];
					}
					break;
			}
		}
		return value;
	}
}
