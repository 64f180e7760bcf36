/*
 * Keeps a small table of font records and paints or measures text with them through one shared
 * Graphics. reset allocates the table, and init fills it and publishes the ids in the public
 * fields. selectFont applies a record's font and colour to the Graphics given by setGraphics.
 * drawText draws with the last selected record, adding a one-pixel shadow for shadowed records.
 * layoutText wraps a string at spaces, measuring it per character, and stores each line's start
 * and length.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Handles painting of text with font switching
 */
public final class TextPainter {
	/**
	 * Ids returned by addFont/addStyledFont, -1 until init assigns them; in wide-screen mode only
	 * fontHighlight is assigned.
	 */
	public static int fontDefault = -1;
	public static int fontPlain = -1;
	public static int fontHighlight = -1;
	public static int fontWhite = -1;
	public static int fontBlack = -1;
	public static int fontGreen = -1;
	public static int fontRed = -1;
	/**
	 * Height of fontPlain, shadow row included; stays 0 in wide-screen mode.
	 */
	public static int lineHeight = 0;
	public static int shadowLineHeight = 0;
	public static int fontBold = -1;

	/**
	 * Records indexed by font id: {type, index into fonts, colour}, plus a shadow colour for type
	 * 2. Both arrays hold 7 slots. fontCount and fontIndex advance together, so id n always uses
	 * fonts[n].
	 */
	private static int[][] fontEntries = null;
	private static int fontCount = 0;
	private static Font[] fonts = null;
	private static int fontIndex = 0;
	/**
	 * Record used by drawText; only selectFont sets it, and only while a Graphics is present.
	 */
	private static int currentFont;

	private static Graphics graphics;
	/**
	 * The fonts slot last passed to setFont, so selecting the same font again skips setFont; -1
	 * forces the next select to apply it.
	 */
	private static int appliedFont;

	/**
	 * Must run before init, since the add methods write into the arrays allocated here.
	 */
	public static final void reset() {
		fontEntries = new int[7][];
		fonts = new Font[7];

		for (int i = 0; i < fontEntries.length; ++i) {
			fontEntries[i] = null;
		}

		for (int i = 0; i < fonts.length; ++i) {
			fonts[i] = null;
		}

		currentFont = -1;
		graphics = null;
		appliedFont = -1;
		fontCount = 0;
		fontIndex = 0;
	}

	/**
	 * Non-wide mode adds six records, with fontPlain and fontHighlight sharing fontDefault's id.
	 * Wide mode adds one, which leaves SoftKeys.fontId at -1; getFontHeight and getCharWidth map
	 * that to id 0.
	 */
	public static final void init(boolean wideScreen) {
		if (!wideScreen) {
			fontDefault = addStyledFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0xFFFFFF, 0x000000);
			fontPlain = fontDefault;
			fontHighlight = fontDefault;
			lineHeight = getFontHeight(fontPlain);

			fontWhite = addFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0xFFFFFF);
			fontBlack = addFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0x010101);
			fontGreen = addFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0x00CF00);
			fontRed = addFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0xFF0000);
			shadowLineHeight = getFontHeight(fontWhite);
			fontBold = addStyledFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
					0xFFFFFF, 0x000000);
		}
		else {
			fontHighlight = addStyledFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL, 0x7F7F00, 0x000000);
		}

		SoftKeys.fontId = fontDefault;
	}

	/*
	 * Font entry types
	 * 0 = plain
	 * 2 = shadowed
	 */
	public static final int addFont(int face, int style, int size, int color) {
		// Initialize font
		fonts[fontIndex] = Font.getFont(face, style, size);

		// Add font entry
		int[] entry = {
				0,
				fontIndex++,
				color
		};

		// Add to database
		fontEntries[fontCount] = entry;

		return fontCount++;
	}

	public static final int addStyledFont(int face, int style, int size,
			int color, int shadowColor) {
		// Initialize font
		fonts[fontIndex] = Font.getFont(face, style, size);

		// Add font entry
		int[] entry = {
				2,
				fontIndex++,
				color, shadowColor
		};

		// Add to database
		fontEntries[fontCount] = entry;

		return fontCount++;
	}

	/**
	 * Does nothing without a Graphics or for an id with no record, and then currentFont stays as
	 * it was. The colour is set on every call because other drawing on the same Graphics may have
	 * changed it.
	 */
	public static final void selectFont(int fontId) {
		if (graphics == null) {
			return;
		}

		int[] fontRecord;
		// Select specified font
		if ((fontRecord = fontEntries[fontId]) != null) {
			currentFont = fontId;

			switch (fontRecord[0]) {
			case 0:
			case 2:
				if (appliedFont != fontRecord[1]) {
					appliedFont = fontRecord[1];
					graphics.setFont(fonts[appliedFont]);
				}
				graphics.setColor(fontRecord[2]);
				break;
			}
		}
	}

	public static final void setGraphics(Graphics g) {
		graphics = g;
		// A new Graphics may carry a different font, so the cache is cleared.
		appliedFont = -1;
	}

	public static final void releaseGraphics() {
		graphics = null;
	}

	/**
	 * Adds 1 for shadowed records to cover the shadow drawn one pixel lower. Id -1, an unassigned
	 * font field, falls back to record 0.
	 */
	public static final int getFontHeight(int fontId) {
		if(fontId == -1) {
			fontId = 0;
		}
		
		int[] fontRecord = fontEntries[fontId];

		int result = 0;
		switch (fontRecord[0]) {
		case 0:
		case 2:
			result += fonts[fontRecord[1]].getHeight();
			result += 0;

			if (fontRecord[0] == 2)
				result += 1;
			break;
		}
		return result;
	}

	public static final void drawString(String str, int x, int y, int anchor) {
		drawText(str, 0, str.length(), x, y, anchor);
	}

	public static final void drawText(String str, int charOffset, int len,
			int x, int y, int anchor) {
		// Draws with the record chosen by the last selectFont, not with a font argument. MIDP text
		// drawing does not accept VCENTER, so such anchors become TOP, with y moved by
		// IntMath.halfDifference(y, fontHeight).
		int[] fontRecord = fontEntries[currentFont];

		// Vertically centred text is converted to top anchoring
		if((anchor & Graphics.VCENTER) != 0) {
			int fontHeight = TextPainter.getFontHeight(currentFont);
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
			y = IntMath.halfDifference(y, fontHeight);
		}
		
		y += 0;

		switch (fontRecord[0]) {
		// The shadow colour is drawn one pixel right, and one pixel right and down. Case 0 is then
		// reached by fall-through and draws the main colour on top, which leaves the Graphics set
		// to the main colour.
		case 2:
			graphics.setColor(fontRecord[3]);
			graphics.drawSubstring(str, charOffset, len, x + 1, y, anchor);
			graphics.drawSubstring(str, charOffset, len, x + 1, y + 1, anchor);

			graphics.setColor(fontRecord[2]);

		case 0:
			graphics.drawSubstring(str, charOffset, len, x, y, anchor);
			break;
		}
	}

	public static final int getStringWidth(int fontId, String str) {
		return getSubstringWidth(fontId, str, 0, str.length());
	}

	public static final int getSubstringWidth(int fontId, String str,
			int offset, int len) {
		int result = 0;
		int[] fontRecord = fontEntries[fontId];

		switch (fontRecord[0]) {
		case 0:
		case 2:
			result = fonts[fontRecord[1]].substringWidth(str, offset, len);
			break;
		}

		return result;
	}

	/**
	 * Support method to get character width
	 *
	 * @return the character width
	 */
	public static final int getCharWidth(int fontId, char chr) {
		if(fontId == -1) {
			fontId = 0;
		}
		
		int[] fontRecord;
		int result = 0;
		switch ((fontRecord = fontEntries[fontId])[0]) {
		case 0:
		case 2:
			result += fonts[fontRecord[1]].charWidth(chr);
			break;
		}

		return result;
	}

	/**
	 * firstLine 0 and lastLine -1 leave the store range empty, so only the line count is returned
	 * and lines stays untouched.
	 */
	public static final int layoutLines(int fontId, String str, int width,
			byte[] lines, int lineIndex) {
		return layoutText(fontId, str, width, null, lines, null, lineIndex, 0, -1);
	}

	/**
	 * Stores lines firstLine to lastLine-1, starting at lineIndex, 4 bytes each: big-endian start
	 * offset, then length.
	 */
	public static final int layoutLinesRange(int fontId, String str, int width,
			byte[] lines, int lineIndex, int firstLine, int lastLine) {
		return layoutText(fontId, str, width, null, lines, null, lineIndex,
				firstLine, lastLine);
	}

	/**
	 * Each line takes characters until the next one would exceed width or a '\n' is met; if it
	 * stopped inside a word, it backs up to the line's last space, and that break character is
	 * dropped. Returns the total line count whatever range is stored, and 0 for an empty string.
	 * Example: width 30, 10-pixel characters, "ab cd": 'c' would make 40 and the last space is at
	 * 2, so the first line is start 0, length 2, and the next starts at 3.
	 */
	private static int layoutText(int fontId, String str, int width,
			String[] lines, byte[] lineBytes, short[] linesShort,
			int lineIndex, int firstLine, int lastLine) {

		int result = 0;

		// Input
		int maxWidth = width;

		// Continous
		int currentLineIndex = 0;
		int currentWidth = 0;
		int advance = 0;
		int tempAdvance = 0;
		int spaceEdge = -1;

		// Input text information
		int currentIndex = 0;
		int charIndex = currentIndex;
		int strLen = str.length();

		// Information about a character
		int symbol = 0;
		int symbolWidth = 0;

		boolean forceNewLine = false;

		while (currentIndex < strLen) {
			// Find line break offset
			spaceEdge = -1;
			while (currentIndex < strLen
					&& (symbol = str.charAt(currentIndex)) != '\n') {
				symbolWidth = TextPainter.getCharWidth(fontId, (char) symbol);

				if (currentWidth + symbolWidth > maxWidth) {
					break;
				}

				currentWidth += symbolWidth;

				if (symbol == ' ') {
					spaceEdge = currentIndex;
				}

				++currentIndex;
			}

			forceNewLine = false;
			// Non-forced new-line; backtrack to word boundary
			if (currentIndex < strLen) {
				symbol = str.charAt(currentIndex);

				if (symbol != '\n' && symbol != ' ') {
					// A space at string index 0 never counts as a break point; with no space, the
					// line ends at the character that overflowed.
					if (spaceEdge > 0) {
						currentIndex = spaceEdge;
					}
					else {
						forceNewLine = true;
					}
				}
			}

			// Advance line
			if (currentLineIndex >= firstLine && currentLineIndex < lastLine) {
				if (lines != null) {
					lines[currentLineIndex] = currentIndex > charIndex ? str
							.substring(charIndex, currentIndex) : "";
				}
				else if (lineBytes != null) {
					// Index into bytes (*4 = short, short)
					int insertIndex = lineIndex + ((currentLineIndex - firstLine) * 4);
					BigEndianBytes.writeShort(lineBytes, insertIndex, (short) charIndex);
					BigEndianBytes.writeShort(lineBytes, insertIndex + 2, (short) (currentIndex - charIndex));
				}
				else if (linesShort != null) {
					// Index into shorts (*2 = short, short)
					int insertIndex = lineIndex + ((currentLineIndex - firstLine) * 2);
					linesShort[insertIndex] = (short) charIndex;
					linesShort[insertIndex + 1] = (short) (currentIndex - charIndex);
				}
			}
			++currentLineIndex;

			// Advance cursors
			charIndex = ++currentIndex;

			// A forced break starts the next line with the character that did not fit
			if (forceNewLine) {
				--charIndex;
			}

			// Reset line width
			currentWidth = 0;
		}

		result = currentLineIndex;
		return result;
	}
}
