/*
 * Lays out, scrolls, handles keys for and paints a text window whose state lives in an Object[2]:
 * a byte array of fields addressed by byte offset, and a string array. createBuffer allocates it,
 * and initRecord fills the header and bounds, then updateScroll derives how many rows fit. Type 2
 * buffers rely on ListPanel for item fields and focus, and type 1 on ListLayout for line slices of
 * one string. The field accessors and handleKeys dispatch on that type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextWindow
{
    /**
     * When true, paint draws no scroll arrows.
     */
    public static boolean highlightDisabled;
    
    /**
     * bufLen must reach past offset 26, which updateScroll reads directly.
     */
    public static final Object[] createBuffer(final int bufLen, final int capacity) {
        final Object[] fb = new Object[2];
        fb[0] = new byte[bufLen];
        fb[1] = new String[capacity];
        return fb;
    }
    
    /**
     * Bounds and font must be stored before updateScroll, which divides the bounds height by the
     * font height. Item count (11) and scroll position (14) start at 0.
     */
    public static final void initRecord(final Object[] fb, final byte type, final int fontId, final int alignment, final int backResult, final int selectResult, final short[] bounds, final int boundsIndex) {
        final byte[] b = (byte[])fb[0];
        b[0] = type;
        b[1] = (byte)alignment;
        b[10] = (byte)fontId;
        writeField(fb, 14, 0);
        writeField(fb, 11, 0);
        writeField(fb, 2, selectResult);
        writeField(fb, 6, backResult);
        ShortCodec.packShorts(b, 18, bounds, boundsIndex);
        updateScroll(fb);
    }
    
    /**
     * Shrinks the window to its content. This happens when the item count is below the fitting
     * rows in field 13; for type 2 with byte 26 at 1, ListPanel's visible count is used instead.
     * The bottom moves to top plus that many font heights (top 20, 3 items, font 12 gives 56), and
     * scrolling is recomputed.
     */
    public static final void advance(final Object[] fb) {
        int i = readField(fb, 11);
        final byte[] b = (byte[])fb[0];
        if (b[0] == 2 && b[26] == 1) {
            i = ListPanel.countVisible(fb, 0);
        }
        if (i < readField(fb, 13)) {
            int j = i;
            ShortCodec.writeShortAt(b, 18, 3, ShortCodec.readShort(b, 18, 1) + j * TextPainter.getFontHeight(readField(fb, 10)));
            writeField(fb, 13, i);
            updateScroll(fb);
        }
    }
    
    /**
     * Field 13 gets the rows that fit. For types other than 2, field 16 gets the largest scroll
     * position, which is 0 when everything fits.
     */
    public static final void updateScroll(final Object[] fb) {
        final byte[] b = (byte[])fb[0];
        int i = ShortCodec.readShort(b, 18, 3) - ShortCodec.readShort(b, 18, 1);
        int h = readField(fb, 11);
        if (b[0] == 2 && b[26] == 1) {
            h = ListPanel.countVisible(fb, 0);
        }
        int j = TextPainter.getFontHeight(readField(fb, 10));
        int k = i / j;
        if (h > k) {
            // Leave room for the scroll arrows
            i -= (j >> 1 & 0xFFFFFFFE) << 1;
            k = i / j;
        }
        else {
            h = k;
        }
        writeField(fb, 13, k);
        if (b[0] != 2) {
            writeField(fb, 16, h - k);
        }
    }
    
    /**
     * Returns -1 for ids 18 to 25, and for ids from 26 when the type is neither 1 nor 2.
     */
    public static final int readField(final Object[] obj, final int fieldId) {
        return accessField(obj, fieldId, -1, false);
    }
    
    public static final int writeField(final Object[] obj, final int fieldId, final int value) {
        return accessField(obj, fieldId, value, true);
    }
    
    /**
     * Ids below 18 are byte offsets, each first accessed as one byte. Ids 2 and 6 are then redone
     * as ints, and 11, 14 and 16 as shorts, at the same offset. The bounds are packed from offset
     * 18 through ShortCodec, so ids 18 to 25 are not touched here. Writes return the value passed.
     */
    public static final int accessField(final Object[] fb, final int fieldId, int value, final boolean b) {
        final byte[] b2 = (byte[])fb[0];
        if (fieldId < 26) {
            if (fieldId < 18) {
                if (b) {
                    b2[fieldId] = (byte)value;
                }
                else {
                    value = b2[fieldId];
                }
                switch (fieldId) {
                	case 2: case 6:
                        if (b) {
                            BigEndianBytes.writeInt(b2, fieldId, value);
                        }
                        else {
                            value = BigEndianBytes.readInt(b2, fieldId);
                        }
                        return value;
                	case 11: case 14: case 16:
                        if (b) {
                            BigEndianBytes.writeShort(b2, fieldId, (short)value);
                        }
                        else {
                            value = BigEndianBytes.readShort(b2, fieldId);
                        }
                	default:
                		return value;
                }
            }
        }
        else {
            switch (b2[0]) {
                case 2:
                    value = ListPanel.accessField(fb, fieldId, value, b);
                    break;
                case 1:
                    value = ListLayout.accessField(fb, fieldId, value, b);
                    break;
            }
        }
        return value;
    }
    
    /**
     * Returns -1 when no handled key is set. Action masks 0 and 1 (direction -1 and +1) take
     * precedence. Next, bit 0x800000 returns the back result, and mask 4 returns the select
     * result, or ListPanel's focused index for type 2.
     */
    public static final int handleKeys(final Object[] fb, final int delta, final int keys, final int lastKeys) {
        int result = -1;
        int direction = 0;
        final int type = readField(fb, 0);
        if ((keys & KeyInput.actionMasks[0]) != 0x0) {
            direction = -1;
        }
        else if ((keys & KeyInput.actionMasks[1]) != 0x0) {
            direction = 1;
        }
        if (direction != 0) {
            switch (type) {
                case 2:
                    result = ListPanel.moveFocus(fb, direction);
                    break;
                case 1:
                    result = ListLayout.scrollBy(fb, direction);
                    if (result == 1002) {
                        ListLayout.measureText(fb);
                    }
                    break;
            }
        }
        else if ((keys & 0x800000) != 0x0) {
            result = readField(fb, 6);
        }
        else if ((keys & KeyInput.actionMasks[4]) != 0x0) {
            result = readField(fb, 2);
            if (type == 2) {
                result = ListPanel.findFocusIndex(fb);
            }
        }
        return result;
    }
    
    public static final void paint(final Object[] buf, final Graphics g, final int transX, final int transY) {
        int hasScroll = 0;
        final int itemCount = readField(buf, 11);
        int visibleItems = readField(buf, 13);
        final int type = readField(buf, 0);
        int availableItems = itemCount;
        if (readField(buf, 0) == 2 && readField(buf, 26) == 1) {
            availableItems = ListPanel.countVisible(buf, 0);
        }
        // Arrows appear whenever more items are available than rows fit.
        if (availableItems > visibleItems) {
            hasScroll = 1;
        }
        if (visibleItems > itemCount) {
            visibleItems = itemCount;
        }
        final int n = readField(buf, 14);
        final int alignment = readField(buf, 1);
        final byte[] b = (byte[])buf[0];
        final int fontHeight = TextPainter.getFontHeight(readField(buf, 10));
        final short left = ShortCodec.readShort(b, 18, 0);
        final int y0 = ShortCodec.readShort(b, 18, 1);
        final int right = ShortCodec.readShort(b, 18, 2);
        final int bottom = ShortCodec.readShort(b, 18, 3);
        int currentY = y0;
        final int visibleHeight = visibleItems * fontHeight;
        // Half the font height rounded down to even, the same margin updateScroll removes; font 13
        // gives 6.
        final int y2 = fontHeight >> 1 & 0xFFFFFFFE;
        // Alignment bits 0xC choose top, bottom or centred rows. Top and bottom leave the arrow
        // margin free when scrolling.
        switch (alignment & 0xC) {
        case 0: {
            if (hasScroll != 0) {
                currentY += y2;
            }
            break;
        }
        case 4: {
            currentY = bottom - visibleHeight;
            if (hasScroll != 0) {
                currentY -= y2;
            }
            break;
        }
        case 8: {
            currentY += bottom - currentY - visibleHeight >> 1;
            break;
        }
        }
        int textX = left;
        int textAnchor;
        // Bits 0x3 choose left, right or centred text; left and right text sits one pixel inside
        // the bounds.
        switch (textAnchor = alignment & 0x3) {
        case 2: {
            textAnchor = Graphics.HCENTER;
            textX = (right + left >> 1);
            break;
        }
        case 1: {
            textAnchor = Graphics.RIGHT;
            textX = right;
            --textX;
            break;
        }
        case 0: {
            textAnchor = Graphics.LEFT;
            ++textX;
            break;
        }
        }
        int lastFontId = -1;
        int fontId = readField(buf, 10);
        int normalColor = -1;
        int highlightColor = -1;
        int focusedIndex = -1;
        int hasHighlight = 0;
        // Fields 28 and 29 are passed to selectFont as font ids: 28 for focused rows, 29 for items
        // with flag 0x1. Field 27 is the focused index.
        if (type == 2) {
            normalColor = readField(buf, 28);
            if (readField(buf, 26) == 1) {
                hasHighlight = 1;
            }
            if (hasHighlight != 0) {
                highlightColor = readField(buf, 29);
            }
            focusedIndex = readField(buf, 27);
        }
        int itemIndex = n;
        int isFocused = 0;
        int paintY = transY;
        final int centerX = transX + (right + left >> 1);
        // The up arrow fills the margin above the first row; type 1 shows it only once scrolled
        // past position 0.
        if (hasScroll != 0 && !TextWindow.highlightDisabled && (type != 1 || n > 0)) {
            g.setColor(16770560);
            DrawUtil.drawSlantedLinesH(g, centerX - 1, centerX, currentY + paintY - y2, centerX - (y2 - 1) - 1, centerX + (y2 - 1), currentY + paintY - 1);
        }
        for (int row = 0; row < visibleItems; ++row) {
            int currentFontId = fontId;
            if (type == 2 && itemIndex < itemCount) {
                int isSelected = 0;
                int hasSelection = 0;
                if (hasHighlight != 0) {
                    if ((ListPanel.getItemValue(buf, itemIndex, 4) & 0x1) != 0x0) {
                        hasSelection = 1;
                    }
                    if ((ListPanel.getItemValue(buf, itemIndex, 4) & 0x4) != 0x0) {
                        isSelected = 1;
                    }
                }
                // A row with flag 0x4 stays focused when the row above was, so the focus bar runs
                // down through such items.
                if (itemIndex == focusedIndex || (isFocused != 0 && isSelected != 0)) {
                    isFocused = 1;
                }
                else {
                    isFocused = 0;
                }
                if (hasSelection != 0) {
                    currentFontId = highlightColor;
                }
                else if (isFocused != 0) {
                    currentFontId = normalColor;
                }
                if (isFocused != 0) {
                    lastFontId = -1;
                    g.setColor(4144959);
                    g.fillRect(left + transX, currentY + paintY, right - left, fontHeight);
                }
            }
            if (currentFontId != lastFontId) {
                lastFontId = currentFontId;
                TextPainter.selectFont(currentFontId);
            }
            String textStr = null;
            int textStart = 0;
            int textLen = 0;
            // Type 2 paints one string per item, starting at field 14 and stepping with
            // ListPanel.skipHidden. Type 1 paints slices of string 0 whose start and length
            // ListLayout keeps per row.
            if (type == 2) {
                textStr = ((String[])buf[1])[itemIndex];
                textLen = textStr.length();
            }
            else {
                textStart = ListLayout.getItemField(buf, row, 0);
                textLen = ListLayout.getItemField(buf, row, 2);
                textStr = ((String[])buf[1])[0];
            }
            if (textLen > 0) {
                TextPainter.drawText(textStr, textStart, textLen, textX + transX, currentY + paintY, Graphics.TOP | textAnchor);
            }
            if (type == 2) {
                itemIndex = ListPanel.skipHidden(buf, itemIndex, 1);
            }
            currentY += fontHeight;
        }
        if (hasScroll != 0 && !TextWindow.highlightDisabled) {
            g.setColor(16770560);
            // The down arrow sits below the last row; type 1 shows it only while the scroll
            // position is below the maximum in field 16.
            if (type != 1 || n < readField(buf, 16)) {
                DrawUtil.drawSlantedLinesH(g, centerX - (y2 - 1) - 1, centerX + (y2 - 1), currentY + paintY + 2, centerX - 1, centerX, currentY + paintY + y2 - 1 + 2);
            }
        }
    }
    
    static {
        TextWindow.highlightDisabled = false;
    }
}
