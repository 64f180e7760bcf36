/*
 * Runs the screen where units are set up one at a time, each picking one of eight options and one
 * of four values. initScreen resets the static state and builds the titled list. handleKeys then
 * moves focus, changes the option or value, creates a unit through Battle, or steps back to the
 * previous unit. drawScreen paints the current state. The level field ties them together: it
 * indexes the unit being set up, units below it already exist, and each keeps its option in stat
 * 26.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the unit settings/creation screen
 */
public final class SettingsScreen {
    /**
     * Index of the unit being configured; units 0 to level-1 have been created. It becomes -1 when
     * the player backs out of unit 0, and stays there until initScreen resets it.
     */
    public static byte level;
    /**
     * 0 when left/right changes the option, 1 when it changes the value; drawScreen puts the
     * yellow markers on the matching line.
     */
    public static byte valueFocus;
    /**
     * Option 0-7 shown for the current unit; cycleOption never leaves it on 4 or on an option held
     * by an earlier unit.
     */
    public static byte selectedOption;
    /**
     * Index 0-3 into optionLabels; 0 creates a unit of type 0, and 1-3 create a unit of type 1.
     */
    public static byte valueIndex;

    /**
     * List state filled by ListLayout and TextWindow; drawScreen reads the short at byte offset
     * 18, index 3, plus 3 as the top of its own content.
     */
    public static Object[] screenData = {
            new byte[42],
            new String[4]};

    /**
     * Filled on the first initScreen call, so the text table must be loaded before then.
     */
    public static String[] optionLabels = null;

    public static final void initScreen() {
        if (optionLabels == null) {
            optionLabels = new String[] {
                    TextTable.getText(61),
                    TextTable.getText(62),
                    TextTable.getText(63),
                    TextTable.getText(64)};
        }

        level = 0;
        valueFocus = 0;
        valueIndex = 0;
        selectedOption = 0;

        // Bounds handed to initList through the shared buffer: 3, 3, width-3, height-3; the same
        // four values are rebuilt before every initList call in this class.
        short[] shorts = ShortCodec.shortBuffer;
        shorts[0] = 3;
        shorts[1] = 3;
        shorts[2] = (short) (GameCanvas.width - 3);
        shorts[3] = (short) (GameCanvas.height - 3);

        // --- List name
        TextTable.formatArgs[0] = Integer.toString(level + 1);
        ListLayout.initList(screenData, TextTable.getFormattedText(25,
                TextTable.formatArgs), TextPainter.fontPlain, 10, -1, -1,
                shorts, 0);
        // formatArgs is shared, and every non-null slot fills a %U in multi-argument formats, so
        // the unit number is cleared straight away.
        TextTable.formatArgs[0] = null;
        TextWindow.advance(screenData);
    }

    /**
     * Steps selectedOption by shift, wrapping within 0-7, until it is not 4 and not the stat 26 of
     * any unit below level. Example: option 3, shift 1, unit 0 holding 5: it tries 4 (skipped),
     * then 5 (taken), and stops at 6. The loop ends only if one of the seven options is free.
     */
    public static final void cycleOption(int shift) {
        boolean inUse;

        do {
            inUse = false;

            // Adding 8 keeps the sum positive for shift -1, so the result stays within 0-7.
            selectedOption = (byte) ((selectedOption + 8 + shift) % 8);
            for (byte i = 0; i < level; ++i) {
                if (selectedOption == Battle.getStat(i, 26)) {
                    inUse = true;
                }
            }

            // Option 4 is never selectable
            if (selectedOption == 4) {
                inUse = true;
            }
        } while (inUse);
    }

    /**
     * Returns 0 when backing out past the first unit, 1 once every slot has a unit, and 2
     * otherwise. Only one action is handled per call, checked in this order: horizontal, vertical,
     * 0x800000, action 4.
     */
    public static final int handleKeys(int delta, int keys, int lastKeys) {
        int result = 2;

        // This key bit also counts as action 4
        if ((keys & 0x400000) != 0) {
            keys |= KeyInput.actionMasks[4];
        }

        int deltaX = 0;
        int deltaY = 0;

        // Left wins over right and up over down when both are held; a horizontal move then takes
        // priority over a vertical one.
        if ((keys & KeyInput.actionMasks[2]) != 0) {
            deltaX = -1;
        }
        else if ((keys & KeyInput.actionMasks[3]) != 0) {
            deltaX = 1;
        }

        if ((keys & KeyInput.actionMasks[0]) != 0) {
            deltaY = -1;
        }
        else if ((keys & KeyInput.actionMasks[1]) != 0) {
            deltaY = 1;
        }

        if (deltaX != 0) {
            if (valueFocus == 1) {
                // Adding the length keeps the modulo non-negative when deltaX is -1.
                valueIndex = (byte) ((valueIndex + optionLabels.length + deltaX) % optionLabels.length);
            }
            else {
                cycleOption(deltaX);
            }
        }
        else if (deltaY != 0) {
            // Either vertical direction toggles focus between option (0) and value (1).
            valueFocus = (byte) (1 - valueFocus);
        }
        else if ((keys & 0x800000) != 0) {
            // Back key. At unit 0, level drops to -1 and 0 is returned. Otherwise the earlier unit
            // is not removed here; it is created again when the player confirms it.
            if (--level < 0) {
                result = 0;
            }
            else {
                short[] shorts = ShortCodec.shortBuffer;
                shorts[0] = 3;
                shorts[1] = 3;
                shorts[2] = (short) (GameCanvas.width - 3);
                shorts[3] = (short) (GameCanvas.height - 3);

                // Update list
                // --- Per character name
                TextTable.formatArgs[0] = Integer.toString(level + 1);
                ListLayout.initList(screenData, TextTable.getFormattedText(25,
                        TextTable.formatArgs), TextPainter.fontPlain, 10, -1,
                        -1, shorts, 0);
                TextTable.formatArgs[0] = null;
                TextWindow.advance(screenData);

                // ---Restore the previous choices of this unit
                selectedOption = (byte) Battle.getStat(level, 26);
                // Reloads the stored choices. Only type 1 keeps a value: stat 21 divided by 25
                // maps 25, 50 and 100 back to 1, 2 and 3, and 100/25 = 4 is clamped to 3.
                // cycleOption only checks units below level, so this unit's own stored option does
                // not count as taken.
                valueIndex = 0;
                if (Battle.getStat(level, 0) == 1) {
                    valueIndex = (byte) (Battle.getStat(level, 21) / 25);
                    if (valueIndex > 3) {
                        valueIndex = 3;
                    }
                }
                KeyInput.resetInput(200);
            }
        }
        else if ((keys & KeyInput.actionMasks[4]) != 0) {
            int newType = 0;
            // This local shadows the static field, so the unit index is written as
            // SettingsScreen.level below. Value 0 gives type 0 with 1; values 1, 2 and 3 give type
            // 1 with 25 << 0, 1, 2, that is 25, 50 and 100.
            byte level = 1;
            if (valueIndex > 0) {
                newType = 1;
                level = (byte) (25 << (valueIndex - 1));
            }

            // --- Create unit
            Battle.initUnit(SettingsScreen.level, (byte) newType, level);
            Battle.updateStat(SettingsScreen.level, 26, selectedOption);

            // Moves to the next unit; once level reaches GameState.playerCountField every unit
            // exists and 1 is returned.
            ++SettingsScreen.level;

            // ---Finish
            if (SettingsScreen.level >= GameState.playerCountField) {
                result = 1;
            }
            else {
                // The option just stored now lies below level, so this moves past it; valueFocus
                // carries over from the previous unit.
                cycleOption(1);

                // --- Second unit defaults to value index 1
                if (SettingsScreen.level == 1) {
                    valueIndex = 1;
                }

                short[] shorts = ShortCodec.shortBuffer;
                shorts[0] = 3;
                shorts[1] = 3;
                shorts[2] = (short) (GameCanvas.width - 3);
                shorts[3] = (short) (GameCanvas.height - 3);

                // ---Update list
                // --- Per character name
                TextTable.formatArgs[0] = Integer.toString(SettingsScreen.level + 1);
                ListLayout.initList(screenData, TextTable.getFormattedText(25,
                        TextTable.formatArgs), TextPainter.fontPlain, 10, -1,
                        -1, shorts, 0);
                TextTable.formatArgs[0] = null;
                TextWindow.advance(screenData);
                KeyInput.resetInput(200);
            }
        }

        // Set on every call, even when no key matched.
        GameCanvas.needsRedraw = true;
        return result;
    }

    /**
     * Paints the splash, the list outline and the list, then a centred block: the option picture,
     * text 60, the value label and the option's description (text 308 + option). Relies on
     * TextPainter.setGraphics having been called, since selectFont does nothing without it and
     * drawString draws with it.
     */
    public static final void drawScreen(Graphics g) {
        // ---Splash
        GameStateManager.drawSplash(g);

        // ---Outline
        DrawUtil.drawSpriteOutline((byte[]) screenData[0], 18, g,
                0xDA0000, 0, 0);

        // ---List
        TextWindow.paint(screenData, g, 0, 0);

        // --- Highest image
        int height = 0;
        // The tallest of the eight option pictures sizes the block, so the layout does not shift
        // when the option changes.
        for (int i = 0; i < 8; ++i) {
            Image image = ImageLoader.getImage(116 + i, 0);
            int imageHeight = image.getHeight();

            if (height < imageHeight) {
                height = imageHeight;
            }
        }

        // Block height is the tallest picture plus four text lines.
        int offset = height + (TextPainter.lineHeight << 2);

        int contentTop = ShortCodec.readShort(((byte[]) screenData[0]), 18, 3) + 3;
        int contentHeight = (4 + TextPainter.getFontHeight(SoftKeys.fontId));
        int remaining = GameCanvas.height - contentHeight - contentTop - offset;
        // Centres the block between contentTop and the soft-key bar (font height + 4), then takes
        // the picture's bottom edge: contentTop + remaining/2 + tallest. Example: contentTop 40,
        // remaining 60, tallest 30 gives 100.
        contentHeight = contentTop + (remaining >> 1) + offset - (TextPainter.lineHeight << 2);

        int margin1 = (GameCanvas.width + 0) >> 1;
        int top1 = contentHeight;

        int margin2 = (GameCanvas.width) >> 1;
        // The description starts half a line below the picture bottom, the label two lines below
        // it and the value three lines below it.
        int top2 = contentHeight + (TextPainter.lineHeight << 1);

        int margin3 = (GameCanvas.width) >> 1;
        int top3 = contentHeight + (TextPainter.lineHeight * 3);

        // --- Selection picture and informative text
        g.drawImage(ImageLoader.getImage(116 + selectedOption, 0), margin1, top1, Graphics.BOTTOM | Graphics.HCENTER);

        // ---Informative text
        int gap = TextPainter.lineHeight / 3;

        TextPainter.selectFont(TextPainter.fontDefault);
        TextPainter.drawString(TextTable.getText(60), margin2, top2, Graphics.TOP | Graphics.HCENTER);

        // ---Value
        if (valueFocus == 1) {
            g.setColor(0xFFE600);

            // Each marker stands half the width of "00" outside the text, measured in fontDefault,
            // and reaches gap (a third of a line) above and below the line's middle.
            int width = TextPainter.getStringWidth(TextPainter.fontDefault, optionLabels[valueIndex])
                    + TextPainter.getStringWidth(TextPainter.fontDefault, "00");

            DrawUtil.drawSlantedLinesV(g,
                    top3 + (TextPainter.lineHeight >> 1) - 1,
                    top3 + (TextPainter.lineHeight >> 1),
                    ((GameCanvas.width - width) >> 1) - gap,
                    top3 + (TextPainter.lineHeight >> 1) - gap,
                    top3 + (TextPainter.lineHeight >> 1) + gap - 1,
                    ((GameCanvas.width - width) >> 1) - 1);
            DrawUtil.drawSlantedLinesV(g,
                    top3 + (TextPainter.lineHeight >> 1) - gap,
                    top3 + (TextPainter.lineHeight >> 1) + gap - 1,
                    ((GameCanvas.width + width) >> 1),
                    top3 + (TextPainter.lineHeight >> 1) - 1,
                    top3 + (TextPainter.lineHeight >> 1),
                    ((GameCanvas.width + width) >> 1) + gap - 1);

            // The focused value is drawn in fontPlain; an unfocused one keeps the fontDefault
            // selected above.
            TextPainter.selectFont(TextPainter.fontPlain);
        }

        TextPainter.drawString(optionLabels[valueIndex], margin3, top3, Graphics.TOP | Graphics.HCENTER);

        // ---Description

        String description = TextTable.getText(308 + selectedOption);

        // The description gets the same markers when focus is on the option; top1 plus one line is
        // the middle of the description line, which starts half a line below top1.
        if (valueFocus != 0) {
            TextPainter.selectFont(TextPainter.fontDefault);
        }
        else {
            g.setColor(0xFFE600);

            int width = TextPainter.getStringWidth(TextPainter.fontDefault, description)
                    + TextPainter.getStringWidth(TextPainter.fontDefault, "00");

            DrawUtil.drawSlantedLinesV(g,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - 1,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1),
                    ((GameCanvas.width - width) >> 1) - gap,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - gap,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) + gap - 1,
                    ((GameCanvas.width - width) >> 1) - 1);

            DrawUtil.drawSlantedLinesV(g,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - gap,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) + gap - 1,
                    ((GameCanvas.width + width) >> 1),
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1) - 1,
                    top1 + (TextPainter.lineHeight >> 1) + (TextPainter.lineHeight >> 1),
                    ((GameCanvas.width + width) >> 1) + gap - 1);

            TextPainter.selectFont(TextPainter.fontPlain);
        }

        TextPainter.drawString(description, GameCanvas.width >> 1,
                top1 + (TextPainter.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }
}
