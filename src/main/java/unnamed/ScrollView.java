/*
 * Keeps the board's cursor row visible inside a window shorter than the board. setLimit fixes the
 * window height and the board limit, and each other method does its scrolling work only when
 * maxHeight exceeds visibleHeight. moveCursor lets Board move the cursor row in buf[2], then
 * adjustScroll moves scrollOffset so that row stays between the arrow strips. paintScroll draws
 * those strips and paints the board shifted up by scrollOffset inside a clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollView {

    public static int visibleHeight;
    public static int maxHeight;
    public static int scrollOffset;
    public static boolean scrollable;

    /**
     * maxHeight is 168 for mode 2 and 156 otherwise, and visibleHeight is height capped at it.
     * Mode 2 with height 120 gives a 120-pixel window over 168 pixels, so scrolling is on;
     * scrollable is true exactly in that case.
     */
    public static final void setLimit(byte mode, int height) {
        maxHeight = 156;
        if (mode == 2) {
            maxHeight = 168;

        }

        scrollable = height < maxHeight;

        visibleHeight = height;
        if (visibleHeight > maxHeight) {
            visibleHeight = maxHeight;
        }

        scrollOffset = 0;
    }

    public static final void adjustScroll(byte[] buf) {
        if (maxHeight <= visibleHeight) {
            return;
        }

        int off = 2;
        byte moveCode = buf[2];
        // Rows are 14 pixels apart, so row r starts at 14r + 1. Its bottom lies 12 pixels lower,
        // or 10 for row 11, plus 14 more for row 8 when buf[0] is 0 and 1 more for the last row.
        final int baseOffset = off + (14 * buf[2]) - 1;
        int bottom = baseOffset + 2;

        if (moveCode == 11) {
            bottom += 0xa;
        } else {
            bottom += 0xc;
        }

        if (buf[0] == 0) {
            if (moveCode == 8) {
                bottom += 14;
            }
        }

        int rows = 11;

        if (maxHeight == 168) {
            rows = 12;
        }

        if (moveCode == rows - 1) {
            bottom += 1;
        }

        // The 20 covers the two 10-pixel arrow strips. Row 9 in a 120-pixel window with limit 156
        // gives base 127 and bottom 141, so scrollOffset rises to at least 41. The row-top check
        // runs second, so it wins when the two limits conflict.
        final int scrollOffsetY = bottom - visibleHeight + 20;
        final int pixelsMoved = scrollOffset;
        if (scrollOffset < scrollOffsetY) {
            scrollOffset = scrollOffsetY;
        }
        if (baseOffset < scrollOffset) {
            scrollOffset = baseOffset;
        }

        // Only an actual scroll sets the board flags.
        if (pixelsMoved != scrollOffset) {
            Board.setAllFlags(buf);
        }
    }

    /**
     * Scrolls only when buf[2], the cursor row, actually changed.
     */
    public static final int moveCursor(byte[] buf, int delta, int keys, int pressed) {
        byte lastNextPos = buf[2];
        int rc = Board.moveCursor(buf, delta, keys, pressed);
        // adjust when user moving cursor
        if (maxHeight > visibleHeight
                && buf[2] != lastNextPos
        ) {
            adjustScroll(buf);
        }

        return rc;
    }

    public static final void paintScroll(byte[] buf,
                                         Graphics g,
                                         boolean partial,
                                         boolean bounds,
                                         int x0,
                                         int y0) {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        int colorId = 0;
        if (bounds) {
            colorId = 1;
        }

        // Saves the current clip so it can be restored after the board is drawn under a narrower
        // one.
        if (maxHeight > visibleHeight) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();

            // The arrow strips are drawn only while fadeCounter is positive; the clip and the
            // shift below apply either way.
            if (GameCanvas.fadeCounter > 0) {
                // arrows
                g.setColor(Board.cellColors[colorId]);

                g.fillRect(x0, y0, Board.cellSize, 10);
                g.fillRect(x0, y0 + visibleHeight - 10, Board.cellSize, 10);

                g.setColor(0x00ffffff);

                DrawUtil.drawSlantedLinesH(g,
                        x0 + (Board.cellSize >> 1),
                        x0 + (Board.cellSize >> 1),
                        y0 + 3,
                        x0 + (Board.cellSize >> 1) - 3,
                        x0 + (Board.cellSize >> 1) + 3,
                        y0 + 6);

                DrawUtil.drawSlantedLinesH(g,
                        x0 + (Board.cellSize >> 1) - 3,
                        x0 + (Board.cellSize >> 1) + 3,
                        y0 + visibleHeight - 7,
                        x0 + (Board.cellSize >> 1),
                        x0 + (Board.cellSize >> 1),
                        y0 + visibleHeight - 4);
            }

            // The clip plus the 10-pixel shift of y0 keep the board between the two strips.
            g.setClip(clipX,
                    y0 + 10,
                    clipWidth,
                    visibleHeight - 20);
            y0 += 10;
        }

        // Subtracting scrollOffset moves the board up, so with offset 41 the top of the window
        // shows board pixel row 41.
        Board.paintBoard(buf, g, partial, bounds, x0, y0 - scrollOffset);

        if (maxHeight > visibleHeight) {
            g.setClip(clipX,
                    clipY,
                    clipWidth,
                    clipHeight);
        }
    }

}
