/*
 * Lets the player enter a whole number digit by digit, all in static state, so only one picker
 * exists at a time and init must run first. setValue clamps each change to the bounds and rebuilds
 * the padded text and its width. handleKey moves the cursor or adds the power of ten under it.
 * paint draws the text with a bouncing arrow above and below the chosen digit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberPicker {
   public static  int minValue;
   public static  int maxValue;
   public static  int value;
   /**
    * Digit position counted from the right: 0 is the ones digit.
    */
   public static  byte cursor;
   public static  byte digitCount;
   public static  int textWidth;
   public static  int textHeight;
   public static  int flags;
   public static  String text = null;

	public NumberPicker() {
	}

	public static final void init(int min, int max) {
      minValue = min;
      maxValue = max;
		// digitCount is sized for the larger magnitude of the two bounds, e.g. min -500 and max 20
		// size it for 500.
		if(max < -min) {
         max = -min;
		}

      cursor = 0;
      digitCount = (byte)(GameTables.digitCount(max) + 1);
      // setValue does nothing when the value is unchanged, so this forces the text to be built for
      // 0.
      value = 1;
		setValue(0);
		textHeight = TextPainter.lineHeight + (TextPainter.lineHeight >> 2 << 1 << 1) + 4;
      flags = 0;
	}

	public static final void setValue(int newValue) {
      if(value != newValue) {
			if(newValue > maxValue) {
            newValue = maxValue;
			}

			if(newValue < minValue) {
            newValue = minValue;
			}

         value = newValue;
         text = GameTables.formatPadded(newValue < 0?-newValue:newValue, true, digitCount);
         textWidth = TextPainter.getStringWidth(TextPainter.fontPlain, text);
		}

	}

	public static final byte handleKey(int elapsed, int keys, int pressed) {
      flags += elapsed;
      int result = 0;
      int vertical = 0;
		if((keys & KeyInput.actionMasks[0]) != 0) {
         vertical = 1;
		} else if((keys & KeyInput.actionMasks[1]) != 0) {
         vertical = -1;
		}

      int horizontal = 0;
		if((keys & KeyInput.actionMasks[2]) != 0) {
         horizontal = 1;
		} else if((keys & KeyInput.actionMasks[3]) != 0) {
         horizontal = -1;
		}

		if(horizontal != 0) {
         // Wraps around: with 3 digits, cursor 0 and horizontal -1 gives (0 + 3 - 1) % 3 = 2.
         cursor = (byte)((cursor + digitCount + horizontal) % digitCount);
		} else if(vertical != 0) {
         // step by the power of ten of the digit under the cursor
         int step = 1;

         for(int digit = cursor; digit > 0; --digit) {
            step *= 10;
		}

		if(vertical < 0) {
            step = -step;
		}

         setValue(value + step);
		} else {
			// -1 tells the caller no arrow was handled, so it may test confirm or back.
			result = -1;
		}

      return (byte)result;
	}

	public static final void paint(Graphics g, int x, int y) {
      // the length of text 299 is skipped in front of the digits
      int charIndex = digitCount - cursor - 1 + TextTable.getText(299).length();
      // Centre of the digit: the mean of the widths up to its left edge and up to its right edge.
      int cursorX = TextPainter.getSubstringWidth(TextPainter.fontPlain, text, 0, charIndex) + TextPainter.getSubstringWidth(TextPainter.fontPlain, text, 0, charIndex + 1) >> 1;
      int arrowSize = TextPainter.lineHeight >> 2 << 1;
      // Bit 7 of the accumulated milliseconds flips every 128 ms, so the arrows shift by 0 or 2
      // pixels.
      int bounce = (flags & 128) >> 6;
		g.setColor(16777215);
		DrawUtil.drawSlantedLinesH(g, x + cursorX - 1, x + cursorX, y + bounce, x + cursorX - (arrowSize >> 1), x + cursorX + (arrowSize >> 1) - 1, y + bounce + arrowSize - 1);
		DrawUtil.drawSlantedLinesH(g, x + cursorX - (arrowSize >> 1), x + cursorX + (arrowSize >> 1) - 1, y + arrowSize + TextPainter.lineHeight + 4 - bounce, x + cursorX - 1, x + cursorX, y + arrowSize + TextPainter.lineHeight + arrowSize - 1 + 4 - bounce);
		TextPainter.selectFont(TextPainter.fontPlain);
		TextPainter.drawString(text, x, y + arrowSize + 2, Graphics.TOP | Graphics.LEFT);
	}
}
