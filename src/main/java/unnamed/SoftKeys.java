/*
 * Manages the two soft-key commands. initCommands builds a table of twelve Command slots and
 * decides which side gets which slot, priority and key code. bindCommands attaches a chosen pair
 * to the current displayable, and paint draws the bound labels in a bar along the bottom of the
 * canvas. Slots 0 and 1 hold empty placeholder commands, and a side bound to its own placeholder
 * counts as having no command. On the game screen, binding only records the indices, and the
 * labels appear through paint instead of as platform commands; slideOffset, from 0 to 2000, slides
 * that bar out of view.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftKeys {
    public static int leftPriority;
    public static int rightPriority;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int leftSlot;
    public static int rightSlot;
    /**
     * Index into commands for each side, or -1 before the first bind; after any unbind each holds
     * its side's placeholder slot.
     */
    private static int leftBinding = -1;
    private static int rightBinding = -1;
    private static Command[] commands = new Command[12];
    public static int fontId;
    public static int slideOffset;

    public static final void initCommands() {
        // Type 1 is Command.SCREEN; priorities 1000 and 2000 match the two side priorities chosen
        // below.
        commands[0] = new Command("", 1, 1000);
        commands[1] = new Command("", 1, 2000);
        // Setting skPlacement swaps slots, priorities and key codes between the two sides.
        if (!GameMIDletMono2.skPlacement) {
            leftPriority = 1000;
            rightPriority = 2000;
            leftSlot = 0;
            rightSlot = 1;
            leftKeyCode = -6;
            rightKeyCode = -7;
        } else {
            leftPriority = 2000;
            rightPriority = 1000;
            leftSlot = 1;
            rightSlot = 0;
            leftKeyCode = -7;
            rightKeyCode = -6;
        }

        // Indices 2 to 6 and 11 take the left priority and 7 to 10 the right. When active is set,
        // only index 2 is filled, with a fixed OK label, and the flag is cleared so the next call
        // builds the full set.
        if (!GameStateManager.active) {
            commands[2] = new Command(TextTable.getText(483), 1, leftPriority);
            commands[3] = new Command(TextTable.getText(9), 1, leftPriority);
            commands[4] = new Command(TextTable.getText(481), 1, leftPriority);
            commands[5] = new Command(TextTable.getText(482), 1, leftPriority);
            commands[6] = new Command(TextTable.getText(14), 1, leftPriority);
            commands[11] = new Command(TextTable.getText(490), 1, leftPriority);
            commands[7] = new Command(TextTable.getText(13), 1, rightPriority);
            commands[8] = new Command(TextTable.getText(484), 1, rightPriority);
            commands[9] = new Command(TextTable.getText(10), 1, rightPriority);
            commands[10] = new Command(TextTable.getText(11), 1, rightPriority);
        } else {
            commands[2] = new Command("OK", 1, leftPriority);
            GameStateManager.active = false;
        }

    }

    public static final Command leftCommand() {
        // Returns null both before any bind and when the side holds its placeholder, so paint
        // skips that side.
        return leftBinding != leftSlot && leftBinding != -1 ? commands[leftBinding] : null;
    }

    public static final Command rightCommand() {
        return rightBinding != rightSlot && rightBinding != -1 ? commands[rightBinding] : null;
    }

    public static final void unbindCommands() {
        // Commands are only added to displayables other than the game screen, so only those need
        // them removed.
        if (GameApp.currentDisplayable != GameApp.gameScreen) {
            if (leftBinding != -1) {
                GameApp.currentDisplayable.removeCommand(commands[leftBinding]);
            }

            if (rightBinding != -1) {
                GameApp.currentDisplayable.removeCommand(commands[rightBinding]);
            }
        }

        // Resetting to the placeholder slots makes leftCommand and rightCommand return null until
        // the next bind.
        leftBinding = leftSlot;
        rightBinding = rightSlot;
    }

    public static final void bindCommands(int left, int right) {
        // Skipped before the first bind, when nothing has been added yet.
        if (leftBinding != -1) {
            unbindCommands();
        }

        // -1 means no command for that side and maps to its placeholder.
        if (left == -1) {
            left = leftSlot;
        }

        if (right == -1) {
            right = rightSlot;
        }

        if (GameApp.currentDisplayable != GameApp.gameScreen) {
            GameApp.currentDisplayable.addCommand(commands[left]);
            GameApp.currentDisplayable.addCommand(commands[right]);
        }

        leftBinding = left;
        rightBinding = right;
    }

    public static final void resetSlide() {
        slideOffset = 0;
    }

    public static final void advanceSlide(int amount) {
        slideOffset += amount;
        if (slideOffset > 2000) {
            slideOffset = 2000;
        }

    }

    public static final void paint(Graphics g) {
        if (slideOffset < 2000) {
            int barHeight = TextPainter.getFontHeight(fontId);
            barHeight += 4;
            // progress is negative in the first half, so clamped keeps the bar fully up until
            // slideOffset passes 1000. Example: font height 12 gives barHeight 16, and slideOffset
            // 1500 shifts the bar down 8 pixels.
            int progress = slideOffset - 1000;
            int clamped = progress;
            if (progress < 0) {
                clamped = 0;
            }

            // During the second half of the slide the bar moves down out of view.
            int shift = barHeight * clamped / 1000;
            int top = GameCanvas.height - barHeight + shift;
            String leftLabel = null;
            String rightLabel = null;
            Command left = leftCommand();
            Command right = rightCommand();
            if (left != null && left.getLabel().length() > 0) {
                // With leftSlot 0 each label stays on its own side; with the slots swapped the two
                // labels trade sides. Empty labels are skipped.
                if (leftSlot == 0) {
                    leftLabel = left.getLabel().toUpperCase();
                } else {
                    rightLabel = left.getLabel().toUpperCase();
                }
            }

            if (right != null && right.getLabel().length() > 0) {
                if (leftSlot == 0) {
                    rightLabel = right.getLabel().toUpperCase();
                } else {
                    leftLabel = right.getLabel().toUpperCase();
                }
            }

            if (leftLabel != null) {
                int labelWidth = TextPainter.getStringWidth(fontId, leftLabel);
                // The box is 4 pixels wider than the text, leaving a 2-pixel margin where the text
                // is drawn.
                labelWidth += 4;
                g.setColor(14286848);
                g.fillRect(0, top, labelWidth, barHeight);
                TextPainter.selectFont(fontId);
                TextPainter.drawString(leftLabel, 2, top + 2, Graphics.TOP | Graphics.LEFT);
            }

            if (rightLabel != null) {
                int labelWidth = TextPainter.getStringWidth(fontId, rightLabel);
                labelWidth += 4;
                g.setColor(14286848);
                g.fillRect(GameCanvas.width - labelWidth, top, labelWidth, barHeight);
                TextPainter.selectFont(fontId);
                // The right label is right-aligned, 2 pixels in from the canvas edge.
                TextPainter.drawString(rightLabel, GameCanvas.width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
            }

        }
    }
}
