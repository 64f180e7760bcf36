/*
 * Draws small fixed-size widgets: drawBox paints a 12x12 or 16x10 square in one of several shapes,
 * and drawArrowRow paints a framed strip of arrow glyphs. Both start from a light or dark pair of
 * fill and frame colors and draw the widget's body in the caller's color with black outlines. When
 * selected, both finish with a two-pixel white outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetPainter {
    // The low four bits of style pick the shape; 0x10 widens the box, 0x20 hides the frame, 0x40 uses the dark palette.
    public static final void drawBox(Graphics g, byte style, int color, boolean selected, int x, int y) {
        byte width = 12;
        byte height = 12;
        if ((style & 0x10) != 0) {
            width = 16;
            height = 10;
        }

        boolean noFrame = (style & 0x20) != 0;
        boolean dark = (style & 0x40) != 0;
        style = (byte)(style & 15);
        int fillColor = 4813439;
        int frameColor = 2708100;
        if (dark) {
            fillColor = 1384998;
            frameColor = 8274;
        }

        // Shapes 2 and 4 and the no-frame bit skip this background step; shape 0 gets the frame
        // without the fill.
        if (style != 2 && style != 4 && !noFrame) {
            if (style != 0) {
                g.setColor(fillColor);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
            }

            g.setColor(frameColor);
            g.drawRect(x, y, width - 1, height - 1);
        }

        g.setColor(color);
        int i;
        switch(style) {
            // Shapes 2 and 3 fill the interior in color and outline it in black. Shape 3 then
            // paints a 6x6 patch in the fill color at the top right, calls
            // DrawUtil.drawSlantedLinesH in color, and outlines in black a triangle with corners
            // (x+5,y), (x+5,y+6) and (x+11,y+6).
            case 2:
            case 3:
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
                g.setColor(0);
                g.drawRect(x, y, width - 1, height - 1);
                if (style == 3) {
                    g.setColor(fillColor);
                    g.fillRect(x + 5, y + 1, 6, 6);
                    g.setColor(color);
                    DrawUtil.drawSlantedLinesH(g, x + 5, x + 5, y, x + 5, x + 11, y + 6);
                    g.setColor(0);
                    g.drawLine(x + 5, y, x + 5, y + 6);
                    g.drawLine(x + 5, y, x + 11, y + 6);
                    g.drawLine(x + 5, y + 6, x + 11, y + 6);
                }
            // Shape 3 falls through to here. Shape 4 draws nothing, while 0, 1, 5 and values 10 to
            // 15 keep only what the background step drew.
            case 4:
            case 5:
            default:
                break;
            // Two nested outlines in color at insets 1 and 2, then black outlines at inset 3 and
            // around the edge. Shape 8 adds the same corner triangle, shifted to x+6 over a 5x5
            // patch.
            case 6:
            case 8:
                for(i = 0; i < 2; ++i) {
                    g.drawRect(x + 1 + i, y + 1 + i, width - 3 - (i << 1), height - 3 - (i << 1));
                }

                g.setColor(0);
                g.drawRect(x + 3, y + 3, width - 3 - 4, height - 3 - 4);
                g.drawRect(x, y, width - 1, height - 1);
                if (style == 8) {
                    g.setColor(fillColor);
                    g.fillRect(x + 6, y + 1, 5, 5);
                    g.setColor(color);
                    DrawUtil.drawSlantedLinesH(g, x + 6, x + 6, y, x + 6, x + 11, y + 5);
                    g.setColor(0);
                    g.drawLine(x + 6, y, x + 6, y + 5);
                    g.drawLine(x + 6, y, x + 11, y + 5);
                    g.drawLine(x + 6, y + 5, x + 11, y + 5);
                }
                break;
            // An inset square filled in color with a black outline at inset 2; shape 9 adds a
            // corner triangle starting at (x+4,y+2).
            case 7:
            case 9:
                g.fillRect(x + 3, y + 3, width - 6, height - 6);
                g.setColor(0);
                g.drawRect(x + 2, y + 2, width - 5, height - 5);
                if (style == 9) {
                    g.setColor(fillColor);
                    g.fillRect(x + 4, y + 2, 6, 6);
                    g.setColor(color);
                    DrawUtil.drawSlantedLinesH(g, x + 4, x + 4, y + 2, x + 4, x + 9, y + 7);
                    g.setColor(0);
                    g.drawLine(x + 4, y + 2, x + 4, y + 7);
                    g.drawLine(x + 4, y + 2, x + 9, y + 7);
                    g.drawLine(x + 4, y + 7, x + 9, y + 7);
                }
        }

        if (selected) {
            g.setColor(16777215);

            // i = 0 traces the box edge and i = 1 one pixel outside it, so the highlight extends
            // one pixel beyond the widget.
            for(i = 0; i < 2; ++i) {
                g.drawRect(x - i, y - i, width - 1 + (i << 1), height - 1 + (i << 1));
            }
        }

    }

    /**
     * The strip is 12 pixels high and 12 wide per glyph plus 2-pixel gaps, so count 3 gives width
     * 40. When active, the frame takes the caller's color and the arrows are drawn; otherwise only
     * the empty strip shows.
     */
    public static final void drawArrowRow(Graphics g, int color, boolean selected, int count, boolean active, boolean dark, int x, int y) {
        // offset first serves as the strip height, then is reused as the x position of the current
        // arrow.
        int offset = 12;
        int width = 12 * count + 2 * (count - 1);
        int margin = 0;
        int fillColor = 4813439;
        int frameColor = 2708100;
        if (dark) {
            fillColor = 1384998;
            frameColor = 8274;
        }

        if (active) {
            frameColor = color;
        }

        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, offset - 2);
        g.setColor(frameColor);
        g.drawRect(x, y, width - 1, offset - 1);
        if (active) {
            offset = 6;
            // Arrows start 6 pixels in and sit 13 apart, or 12 apart for two. Count 3 puts them at
            // 6, 19 and 32, and count 2 at 6 and 18 in a 26-wide strip.
            int spacing = 13;
            if (count == 2) {
                --spacing;
            }

            for(int i = 0; i < count; offset += spacing) {
                g.setColor(color);
                // Each arrow has an upward-pointing head between y+2 and y+6 with black slanted
                // edges and a black base, over a 6x4 stem filled in color with a black outline.
                DrawUtil.drawSlantedLinesH(g, x + offset, x + offset + 1, y + 2, x + offset - 3, x + offset + 4, y + 5);
                g.fillRect(x + offset - 2, y + 6, 6, 4);
                g.setColor(0);
                g.drawLine(x + offset, y + 2, x + offset - 3, y + 5);
                g.drawLine(x + offset + 1, y + 2, x + offset + 4, y + 5);
                g.drawLine(x + offset - 3, y + 6, x + offset + 4, y + 6);
                g.drawRect(x + offset - 2, y + 6, 5, 3);
                ++i;
            }
        }

        if (selected) {
            g.setColor(16777215);

            for(int i = 0; i < 2; ++i) {
                // 11 is the fixed strip height less one, matching drawBox's selection outline.
                g.drawRect(x - i, y - i, width - 1 + (i << 1), 11 + (i << 1));
            }
        }

    }
}
