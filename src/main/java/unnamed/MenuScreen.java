/*
 * Builds and runs an options screen of eight rows. panelB holds eight text items, panelC shows the
 * current value of each row, and panelA holds text 97 above them. buildMenu must run first: it
 * lays out the three panels through the shared ShortCodec rectangle buffer and builds labels,
 * which refreshLabels and handleKey rely on. selected holds one option index per row, choices the
 * value behind each option, and labels the matching text. In phase 0, left and right cycle the
 * focused row's option, which paintMenu marks with arrows on both sides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public static byte phase = 1;
    /**
     * Row i holds the values behind labels[i]. Row lengths must match labels, because the same
     * index selected[i] picks from both and handleKey wraps it by choices[i].length.
     */
    public static int[][] choices =
            {
                    {1, 0},
                    {5, 4},
                    {-1, 0, 250, 500, 750},
                    {1500, 2000, 500, 1000},
                    {200, 400, 0, 100},
                    {0, 2, 4},
                    {0, 1},
                    {1, 0},};
    public static String[][] labels;

    /**
     * One option index per row, starting at 0; handleKey's modulo keeps each one within 0 to
     * choices[row].length - 1.
     */
    public final static byte[] selected = new byte[8];
    public static Object[] panelA = new Object[]{
            new byte[0x2a],
            new String[4]
    };
    public static Object[] panelB = new Object[]{
            new byte[0x3d],
            new String[8]
    };
    public static Object[] panelC = new Object[]{
            new byte[0x3d],
            new String[8]
    };

    public static final void buildMenu() {
        short[] buf = ShortCodec.shortBuffer;

        // The buffer is read as left, top, right, bottom, so this first rectangle spans the screen
        // inside a 3-pixel margin.
        buf[2 * 0 + 1] = (short) (3);
        buf[2 * 0 + 0] = (short) (3);

        buf[2 * 1 + 0] = (short) (GameCanvas.width - 3);
        buf[2 * 1 + 1] = (short) (GameCanvas.height - 3);

        ListLayout.initList(panelA,
                TextTable.getText(97),
                TextPainter.fontPlain,
                10,
                -1,
                -1,
                buf,
                0);

        TextWindow.advance(panelA);

        int left = 3;
        // The lower panels start 3 pixels under the fourth short of panelA's rectangle at 0x12,
        // the slot paintMenu reads as a panel's bottom. That short holds a usable value only after
        // advance has laid panelA out.
        buf[1] = (short) (left
                + ShortCodec.readShort((byte[]) panelA[0], 0x12, 3)
        );

        // Reserves a strip at the bottom for the soft keys: their font height plus 4 pixels, above
        // the 3-pixel margin.
        buf[2 * 1 + 1] = (short) (GameCanvas.height - 3 - (TextPainter.getFontHeight(SoftKeys.fontId) + 4));

        labels = new String[][]{
                {
                        TextTable.getText(9),
                        TextTable.getText(10)
                },
                {
                        "5",
                        "4"
                },
                {
                        TextTable.getText(98),
                        TextTable.getText(99),

                        GameTables.formatNumber(250, true),

                        GameTables.formatNumber(500, true),

                        GameTables.formatNumber(750, true),
                },
                {
                        GameTables.formatNumber(1500, true),
                        GameTables.formatNumber(2000, true),

                        GameTables.formatNumber(250 * 2, true),
                        GameTables.formatNumber(250 * 4, true),
                },
                {
                        GameTables.formatNumber(200, true),
                        GameTables.formatNumber(400, true),
                        TextTable.getText(98),
                        GameTables.formatNumber(100, true),
                },
                {
                        "0",
                        "2",
                        "4",
                },
                {
                        TextTable.getText(10),
                        TextTable.getText(9),

                },
                {
                        TextTable.getText(9),
                        TextTable.getText(10),
                },

        };

        // A third of the line height sets the arrow size and the right-hand margin; with
        // lineHeight 15 it is 5 pixels.
        final int lineHeight3 = TextPainter.lineHeight / 3;

        ListPanel.drawPanel(panelB,
                false,
                TextPainter.fontDefault,
                TextPainter.fontPlain,
                -1,
                8,
                0,
                buf,
                0);

        ListPanel.appendItem(panelB, TextTable.getText(100), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(101), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(102), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(103), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(104), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(105), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(106), 1, 0);
        ListPanel.appendItem(panelB, TextTable.getText(107), 1, 0);

        // panelC keeps the same top and bottom but spans the full screen width before its metrics
        // are taken.
        buf[0] = 0;
        buf[2] = (short) GameCanvas.width;

        ListPanel.drawPanel(panelC,
                false,
                TextPainter.fontDefault,
                TextPainter.fontPlain,
                -1,
                9,
                -1,
                buf,
                0);
        // Each row is sized for its widest option so the panel metrics fit every label;
        // refreshLabels later swaps in the selected one.
        for (int i = 0; i < 8; i++) {
            // widest label of the row
            String s = labels[i][0];
            for (int k = 1; k < labels[i].length; k++) {
                if (TextPainter.getStringWidth(TextPainter.fontDefault, s)
                        < TextPainter.getStringWidth(TextPainter.fontDefault, labels[i][k])
                ) {
                    s = labels[i][k];
                }
            }

            ListPanel.appendItem(panelC, s, 1, 0);
        }

        ListPanel.updateMetrics(panelC);
        byte[] container = (byte[]) panelC[0];

        // The new right edge leaves lineHeight/3 pixels free inside the 3-pixel margin. That is
        // exactly the room paintMenu's right arrow uses, from right to right + lineHeight/3 - 1.
        int width = ShortCodec.readShort(container, 0x12, 2)
                - ShortCodec.readShort(container, 0x12, 0);

        // right-align the value column, keeping its width
        ShortCodec.writeShortAt(container,
                0x12,
                0,
                (short) (ShortCodec.writeShortAt(container, 0x12, 2,
                        (short) (GameCanvas.width - 3 - lineHeight3))
                        - width));
    }

    /**
     * labels is built only in buildMenu, so this must not run before it.
     */
    public static final void refreshLabels() {
        for (int i = 0; i < 8; i++) {
            ListPanel.setItem(panelC, i, labels[i][selected[i]], 1, 0);
        }
    }

    /**
     * Returns every row to its first option and shows those labels in panelC.
     */
    public static final void resetSelection() {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = 0;
        }

        refreshLabels();
    }

    /**
     * Sets field 27 to 0 in both panels, the field handleKey reads as the focused row, so both
     * start on the same row. Each panel then gets a focus move back and then forward through
     * ListPanel.
     */
    public static final void flushPanels() {
        TextWindow.writeField(panelB, 27, 0);

        ListPanel.moveFocus(panelB, -1);
        ListPanel.moveFocus(panelB, 1);

        TextWindow.writeField(panelC, 27, 0);

        ListPanel.moveFocus(panelC, -1);
        ListPanel.moveFocus(panelC, 1);
    }

    /**
     * Returns 2 to stay on the screen, 0 when bit 0x800000 is set, and 1 for the action in
     * actionMasks[4], which bit 0x400000 also triggers. In phase 0, a left or right key takes
     * precedence over both exits in the same call.
     */
    public static final int handleKey(int delta, int keys, int lastKeys) {
        int result = 2;

        if ((keys & 0x400000) != 0) {
            keys |= KeyInput.actionMasks[4];
        }

        int offsetValue = 0;
        if ((keys & KeyInput.actionMasks[2]) != 0) {
            offsetValue = -1;
        } else if ((keys & KeyInput.actionMasks[3]) != 0) {
            offsetValue = +1;
        }

        if (phase == 0 && offsetValue != 0) {
            // wake up
            GameCanvas.needsRedraw = true;

            int field = TextWindow.readField(panelC, 27);
            int justify = choices[field].length;

            // Adding the length before the modulo keeps the index non-negative: with 5 options at
            // index 0 and offsetValue -1, (0 + 5 - 1) % 5 = 4.
            selected[field] = (byte) ((selected[field] + justify + offsetValue) % justify);
            refreshLabels();
        } else if ((keys & 0x800000) != 0) {
            result = 0;
        } else if ((keys & KeyInput.actionMasks[4]) != 0) {
            result = 1;
        } else {
            // Both panels receive the same keys so their focus stays on the same row; only
            // panelC's result decides the redraw.
            TextWindow.handleKeys(panelB, delta, keys, lastKeys);

            if (TextWindow.handleKeys(panelC, delta, keys, lastKeys) > -1) {
                // wake up renderer
                GameCanvas.needsRedraw = true;
            }
        }

        return result;
    }

    /**
     * Draws the splash, an outline around panelA and the three panels. highlightDisabled is set
     * only while panelC paints and is reset right after.
     */
    public static final void paintMenu(Graphics g) {
        GameStateManager.drawSplash(g);

        DrawUtil.drawSpriteOutline((byte[]) panelA[0],
                0x12,
                g,
                0xda0000,
                0,
                0);

        TextWindow.paint(panelA, g, 0, 0);
        TextWindow.paint(panelB, g, 0, 0);
        TextWindow.highlightDisabled = true;
        TextWindow.paint(panelC, g, 0, 0);
        TextWindow.highlightDisabled = false;
        if (phase == 0) {
            final int lineHeight3 = TextPainter.lineHeight / 3;

            byte[] c0 = (byte[]) panelC[0];

            // The number of visible rows is field 11, capped at the item count in field 13.
            int count = TextWindow.readField(panelC, 13);
            int min = TextWindow.readField(panelC, 11);
            if (min > count) {
                min = count;
            }

            int yy;
            int left;
            int right;

            {
                // The shift binds looser than the subtraction, so the whole spare height is
                // halved. With top 40, bottom 200 and 8 rows of 16 pixels: (160 - 128) >> 1 = 16,
                // so yy = 56.
                final int top = ShortCodec.readShort(c0, 0x12, 1);
                final int bottom = ShortCodec.readShort(c0, 0x12, 3);

                // vertically center the visible rows
                yy = (bottom - top) - (min * TextPainter.lineHeight) >> 1;
                yy = top + yy;
            }

            // Field 27 minus field 14 gives the focused row's place among the visible rows, and
            // half a line more reaches its middle. Row 3 in the example above lands at 56 + 48 + 8
            // = 112.
            int cursorOffset = TextWindow.readField(panelC, 14);
            int vpage = TextWindow.readField(panelC, 27);
            int i = vpage - cursorOffset;

            yy += (i * TextPainter.lineHeight) + (TextPainter.lineHeight >> 1);

            left = ShortCodec.readShort(c0, 0x12, 0);
            right = ShortCodec.readShort(c0, 0x12, 2);

            g.setColor(0xffe600);

            // arrows on both sides of the selected value
            DrawUtil.drawSlantedLinesV(g,
                    yy - 1, yy, left - lineHeight3 - 2,
                    yy - lineHeight3, yy + lineHeight3 - 1, left - 1 - 2);

            // Mirrors the left arrow, starting at the right edge and pointing outward.
            DrawUtil.drawSlantedLinesV(g,
                    yy - lineHeight3, yy + lineHeight3 - 1, right,
                    yy - 1, yy, right + lineHeight3 - 1);
        }
    }


}
