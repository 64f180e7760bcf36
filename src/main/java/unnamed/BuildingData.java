/*
 * Holds a fixed table of forty byte rows, built once in the static block, and the rules that read
 * and change them. Each row keeps a kind flag, a state, a target slot, a two-byte base value and,
 * in 17-byte rows, a level, a cost byte and five two-byte level values. queryState sorts buildings
 * into ten fixed groups and answers ownership, membership, group index and activity questions that
 * setLevel, computeCost and the detail screen build on. Changes to level, state and target pass
 * point amounts to Battle.addPoints for the row's target, and level changes also adjust GameState
 * counters. buildDetailPanels must run before advanceTime, paintDetail or clearPanels, since those
 * use the panels it allocates and fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildingData {
  /**
   * Private copy of a group's members for mode 3, kept apart from scratch so that query does not
   * overwrite what a mode 1 caller reads.
   */
  private static final byte[] slotBuffer = new byte[4];
  /**
   * Indexed by building 0..39; 5-byte rows only have fields 0..4, so fields 5 and above exist only
   * where field 0 is 1.
   */
  public static byte[][] entries;
  /**
   * Output of queryState mode 1: the group's members in the order main, second, third, fourth,
   * with -1 in unused places.
   */
  public static final byte[] scratch = new byte[4];
  /**
   * The five panels are created lazily by buildDetailPanels and reused for later buildings.
   */
  public static Object[] titlePanel = null;
  public static Object[] infoPanel = null;
  public static Object[] costPanel = null;
  public static Object[] effectPanel = null;
  public static Object[] buttonPanel = null;
  /**
   * Time summed by advanceTime since the last buildDetailPanels; crossing each multiple of 2000
   * steps the title panel.
   */
  public static int tickCounter;

  /**
   * Maps 0..39 to a category, gives -1 outside that range and 5 by default. The twelve buildings
   * mapped to 0, 1, 3 or 6 are exactly the rows the static block creates in state 3.
   */
  public static final byte categoryOf(byte type) {
    if (type < 0 || type > 39) {
      return -1;
    }
    switch (type) {
      case 2:
      case 17:
      case 33:
        return 1;
      case 5:
      case 15:
      case 25:
      case 35:
        return 2;
      case 4:
      case 38:
        return 3;
      case 12:
      case 28:
        return 4;
      case 7:
      case 22:
      case 36:
        return 0;
      case 0:
      case 10:
      case 20:
      case 30:
        return 6;
    }
    return 5;
  }

  /**
   * Mode 0 gives 1 only when the main member has a target of 0 or more and the second member and,
   * if present, the third hold the same target.
   */
  public static final boolean isGroupOwned(byte building) {
    if (queryState(building, (byte) 0) == 1) {
      return true;
    }
    return false;
  }

  /**
   * True when a member of a category-5 group has a positive level, or a positive Battle.buffer
   * entry while Battle.worker is set; groups whose main member is 35 or 28 always give false.
   */
  public static final boolean groupHasBuildings(byte building) {
    if (queryState(building, (byte) 3) == 1) {
      return true;
    }
    return false;
  }

  // mode 0: whole group shares one owner, 1: fills scratch with the group and returns its size,
  // 2: group index, 3: any member of a category-5 group has a positive value
  public static final int queryState(byte building, byte mode) {
    // -1 marks unused members; a building outside every case keeps main at -1, so mode 2 gives -1,
    // modes 1 and 3 give 0, and mode 0 would index entries[-1] and throw.
    int main = -1;
    int second = -1;
    int third = -1;
    int fourth = -1;
    int index = -1;
    int count = 0;
    switch (building) {
      case 1:
      case 3:
        main = 3;
        second = 1;
        index = 0;
        count = 2;
        break;
      case 5:
      case 15:
      case 25:
      case 35:
        main = 35;
        second = 25;
        third = 15;
        fourth = 5;
        // Group indices 8 here and 9 below belong to 5-byte rows; buildDetailPanels and
        // paintDetail treat indices above 7 separately.
        index = 8;
        count = 4;
        break;
      case 6:
      case 8:
      case 9:
        main = 9;
        second = 8;
        third = 6;
        index = 1;
        count = 3;
        break;
      case 11:
      case 13:
      case 14:
        main = 14;
        second = 13;
        third = 11;
        index = 2;
        count = 3;
        break;
      case 12:
      case 28:
        main = 28;
        second = 12;
        index = 9;
        count = 2;
        break;
      case 16:
      case 18:
      case 19:
        main = 19;
        second = 18;
        third = 16;
        index = 3;
        count = 3;
        break;
      case 21:
      case 23:
      case 24:
        main = 24;
        second = 23;
        third = 21;
        index = 4;
        count = 3;
        break;
      case 26:
      case 27:
      case 29:
        main = 29;
        second = 27;
        third = 26;
        index = 5;
        count = 3;
        break;
      case 31:
      case 32:
      case 34:
        main = 34;
        second = 32;
        third = 31;
        index = 6;
        count = 3;
        break;
      case 37:
      case 39:
        main = 39;
        second = 37;
        index = 7;
        count = 2;
        break;
    }
    int result = 0;
    switch (mode) {
      case 0:
        byte slot;
        int flag;
        // Example: entries[3][2] = 2 and entries[1][2] = 2 give 1; a main target of -1 gives 0
        // without further checks. Only main, second and third are compared.
        flag = (slot = entries[main][2]) > -1 ? 1 : 0;
        if (flag != 0) {
          flag &= slot == entries[second][2] ? 1 : 0;
        }
        if (third > -1) {
          flag &= slot == entries[third][2] ? 1 : 0;
        }
        if (flag != 0) {
          result = 1;
        }
        break;
      case 1:
        scratch[0] = (byte) main;
        scratch[1] = (byte) second;
        scratch[2] = (byte) third;
        scratch[3] = (byte) fourth;
        result = count;
        break;
      case 2:
        result = index;
        break;
      case 3:
        result = 0;
        // Only groups whose main member maps to category 5 are scanned; mains 35 and 28 map to 2
        // and 4, so groups 8 and 9 give 0.
        if (categoryOf((byte) main) == 5) {
          slotBuffer[0] = (byte) main;
          slotBuffer[1] = (byte) second;
          slotBuffer[2] = (byte) third;
          slotBuffer[3] = (byte) fourth;
          for (int k = 0; k < count; k++) {
            // Field 5 is the level byte, present because every member of a scanned group is a
            // 17-byte row; while Battle.worker is set, the Battle.buffer value replaces it.
            int value = readSlot(slotBuffer[k], 5);
            if (Battle.worker != null) {
              value = Battle.buffer[slotBuffer[k]];
            }
            if (value > 0) {
              result = 1;
            }
          }
        }
        break;
    }
    return result;
  }

  /**
   * Counts how many of buildings 5, 15, 25 and 35 have their target field equal to type, giving
   * 0..4.
   */
  public static final int countGroupA(byte type) {
    int count = 0;
    if (entries[5][2] == type) {
      count++;
    }
    if (entries[15][2] == type) {
      count++;
    }
    if (entries[25][2] == type) {
      count++;
    }
    if (entries[35][2] == type) {
      count++;
    }
    return count;
  }

  /**
   * Same count for buildings 12 and 28, giving 0..2.
   */
  public static final int countGroupB(byte type) {
    int count = 0;
    if (entries[12][2] == type) {
      count++;
    }
    if (entries[28][2] == type) {
      count++;
    }
    return count;
  }

  /**
   * Returns the next member of the 5, 15, 25, 35 cycle above type: 7 gives 15, 20 gives 25, 30
   * gives 35, and 35 or anything below 5 wraps to 5.
   */
  public static final byte snapToGroupA(byte type) {
    if (type >= 5 && type < 35) {
      if (type < 15) {
        return 15;
      }
      if (type < 25) {
        return 25;
      }
      return 35;
    }
    return 5;
  }

  /**
   * 12..27 gives 28; anything else, including 28 itself, gives 12.
   */
  public static final byte snapToGroupB(byte type) {
    if (type >= 12 && type < 28) {
      return 28;
    }
    return 12;
  }

  /**
   * Builds a 5-byte row of kind 0: base as two bytes at 3..4 and state as one byte at 1, while the
   * target at 2 stays 0 until resetAll.
   */
  private static byte[] initSlots3(byte[] row, int base, int state) {
    row[0] = 0;
    accessSlot(row, 3, base, true);
    accessSlot(row, 1, state, true);
    return row;
  }

  /**
   * Builds a 17-byte row of kind 1: base at 3..4, the level-0 cost as one byte at 6, and the
   * values for levels 1 to 5 as two-byte entries at 7, 9, 11, 13 and 15; the level at 5 starts at
   * 0.
   */
  private static byte[] initSlots7(byte[] row, int base, int cost, int slot7, int slot9, int slot11, int slot13, int slot15) {
    row[0] = 1;
    accessSlot(row, 3, base, true);
    accessSlot(row, 6, cost, true);
    accessSlot(row, 7, slot7, true);
    accessSlot(row, 9, slot9, true);
    accessSlot(row, 11, slot11, true);
    accessSlot(row, 13, slot13, true);
    accessSlot(row, 15, slot15, true);
    return row;
  }

  public static final void resetAll() {
    for (byte building = 0; building < 40; building++) {
      // The target is cleared before setLevel runs, so resetting to level 0 finds no owner slot
      // and moves no points, while difficulty and GameState.viewStyle are still adjusted. State-3 rows
      // keep their state but lose their target too.
      writeSlot(building, 2, -1);
      // setTarget with -1 also drops the state to 0; it skips state-3 rows, which keep state 3.
      if (readSlot(building, 1) != 3) {
        setTarget(building, (byte) -1);
      }
      // Only 17-byte rows have a level byte, so 5-byte rows never reach setLevel.
      if (readSlot(building, 0) == 1) {
        setLevel(building, 0, 0);
      }
    }
  }

  public static final void setLevel(byte building, int newLevel, int refLevel) {
    byte[] row;
    byte oldLevel = (row = entries[building])[5];
    // Points per level step come from the group index: group 0 gives 50, group 5 gives (2 + 1) *
    // 50 = 150, group 7 gives 200; an ungrouped building gets -1, and -1 >> 1 is -1, so step is 0.
    int step = ((queryState(building, (byte) 2) >> 1) + 1) * 50;
    // A negative refLevel counts points from the old level.
    if (refLevel < 0) {
      refLevel = oldLevel;
    }
    if (oldLevel != newLevel) {
      row[5] = (byte) newLevel;
      int selectedChoice = MenuScreen.choices[1][MenuScreen.selected[1]];
      // A level equal to the selected menu choice takes nothing from GameState.difficulty but one
      // unit of GameState.viewStyle; any other level takes its own value from difficulty. oldLevel
      // never equals newLevel here, so only one branch applies.
      if (newLevel == selectedChoice) {
        GameState.difficulty += oldLevel;
        GameState.viewStyle--;
      } else if (oldLevel == selectedChoice) {
        GameState.difficulty -= newLevel;
        GameState.viewStyle++;
      } else {
        // Example with a selected choice of 4: going from level 1 to 3 takes 2 from difficulty.
        GameState.difficulty -= newLevel - oldLevel;
      }
      byte slot;
      if ((slot = (byte) readSlot(building, 2)) > -1) {
        // Levels between oldLevel and refLevel are paid back at half a step each, twice when
        // positive; levels between newLevel and refLevel are charged the same way. Group 5 with
        // refLevel -1: 2 to 3 charges 75 twice, 150 in all; 3 to 2 returns 75 once. Rows without a
        // target move no points.
        int gain = oldLevel - refLevel;
        Battle.addPoints(slot, (short) (gain * (step >> 1)));
        if (gain > 0) {
          Battle.addPoints(slot, (short) (gain * (step >> 1)));
        }
        int loss = newLevel - refLevel;
        Battle.addPoints(slot, (short) -(loss * (step >> 1)));
        if (loss > 0) {
          Battle.addPoints(slot, (short) -(loss * (step >> 1)));
        }
      }
    }
  }

  public static final int readSlot(byte building, int field) {
    // The -1 value is ignored because write is false.
    return accessSlot(entries[building], field, -1, false);
  }

  public static final void writeSlot(byte building, int field, int value) {
    accessSlot(entries[building], field, value, true);
  }

  // fields 3, 7, 9, 11, 13 and 15 hold two-byte values
  private static int accessSlot(byte[] row, int field, int value, boolean write) {
    // Signed byte at the field, which is the answer for the one-byte fields 0, 1, 2, 5 and 6.
    int result = row[field];
    if (write) {
      result = value;
      // The low byte is stored even for two-byte fields; for those the switch below then writes or
      // reads through BigEndianBytes at the same offset, so field 3 spans bytes 3 and 4 and field
      // 15 spans bytes 15 and 16.
      row[field] = (byte) value;
    }
    switch (field) {
      case 3:
      case 7:
      case 9:
      case 11:
      case 13:
      case 15:
        if (write) {
          result = BigEndianBytes.writeShort(row, field, (short) value);
        } else {
          result = BigEndianBytes.readShort(row, field);
        }
        break;
    }
    return result;
  }

  /**
   * Unlike setTarget, sets state 1 even on state-2 or state-3 rows, then charges amount to target;
   * a negative amount charges the base from field 3, for example 60 for building 1.
   */
  public static final void activate(byte building, byte target, short amount) {
    byte[] row;
    (row = entries[building])[1] = 1;
    row[2] = target;
    if (amount < 0) {
      amount = (short) readSlot(building, 3);
    }
    Battle.addPoints(target, (short) (-amount));
  }

  /**
   * State-3 rows ignore this. A negative target clears the state to 0; a target of 0 or more turns
   * state 0 into 1 and leaves state 2 as it is.
   */
  public static final void setTarget(byte building, byte target) {
    byte[] row;
    if ((row = entries[building])[1] != 3) {
      row[2] = target;
      if (target < 0) {
        row[1] = 0;
        return;
      }
      if (row[1] == 0) {
        row[1] = 1;
      }
    }
  }

  public static final void adjustIncome(byte building, boolean grow, boolean bonus) {
    byte[] row = entries[building];
    // Half the base: building 11 with base 140 gives 70, and the bonus adds a tenth by integer
    // division, giving 77.
    short delta = (short) (readSlot(building, 3) >> 1);
    if (bonus) {
      delta += delta / 10;
    }
    byte state = row[1];
    // Only 1 to 2 with grow, or 2 to 1 without it, changes the state; any other pair sends a delta
    // of 0, which still reaches addPoints when a target is set.
    if (grow && state == 1) {
      row[1] = 2;
    } else if (!grow && state == 2) {
      row[1] = 1;
      delta = (short) (-delta);
    } else {
      delta = 0;
    }
    byte slot;
    if ((slot = (byte) readSlot(building, 2)) > -1) {
      Battle.addPoints(slot, delta);
    }
  }

  public static final int computeCost(byte building, int level) {
    byte[] row;
    // 5-byte rows have no cost fields and always cost 0.
    if ((row = entries[building])[0] == 0) {
      return 0;
    }
    byte state = row[1];
    // A negative level asks for the current level's cost, which is 0 in states 0 and 2.
    if (level < 0) {
      if (state == 2 || state == 0) {
        return 0;
      }
      level = row[5];
    }
    int field = 6;
    if (level > 0) {
      // The level equal to the selected menu choice reads the last entry, field 15.
      if (level == MenuScreen.choices[1][MenuScreen.selected[1]]) {
        level = 5;
      }
      // Level 1 reads field 7, 2 reads 9, 3 reads 11, 4 reads 13 and 5 reads 15; level 0 stays on
      // the byte at 6. Levels above 5 other than the selected choice would reach past the 17-byte
      // row.
      field = 7 + (level - 1 << 1);
    }
    int cost = readSlot(building, field);
    // Example for building 1: the level-0 cost is 2, or 4 when the main, second and third members
    // of its group share one target.
    if (level == 0 && isGroupOwned(building)) {
      cost <<= 1;
    }
    return cost;
  }

  public static final void buildDetailPanels(byte building) {
    tickCounter = 0;
    if (titlePanel == null) {
      // Panels are allocated on the first call only; the size passed grows as
      // TextPainter.lineHeight shrinks, so a line height of 12 gives 26 + 4 * 15 = 86.
      titlePanel = TextWindow.createBuffer(34, 1);
      infoPanel = TextWindow.createBuffer(26 + 4 * (168 / TextPainter.lineHeight + 1), 1);
      costPanel = TextWindow.createBuffer(26 + 4 * (168 / TextPainter.lineHeight + 1), 1);
      effectPanel = TextWindow.createBuffer(26 + 4 * (168 / TextPainter.lineHeight + 1), 1);
      buttonPanel = TextWindow.createBuffer(26 + 4 * (168 / TextPainter.lineHeight + 1), 1);
    }
    // The four values handed to every initList call start as 0, 0, 136 and two line heights; only
    // the fourth changes afterwards in this method.
    ShortCodec.shortBuffer[1] = 0;
    ShortCodec.shortBuffer[0] = 0;
    ShortCodec.shortBuffer[2] = 168 - 32;
    ShortCodec.shortBuffer[3] = (short) (2 * TextPainter.lineHeight);
    int group = queryState(building, (byte) 2);
    int fontColor = TextPainter.fontBlack;
    // Groups 8 and 9 keep black; for groups 0..7 the font turns white when that group's bit in
    // GameTables.colors[24] is clear.
    if (group < 8 && (GameTables.colors[24] & 1 << group) == 0) {
      fontColor = TextPainter.fontWhite;
    }
    String name;
    int commaAt;
    // Character 44 is a comma; only the text before the first comma becomes the title.
    if ((commaAt = (name = TextTable.getText(356 + building)).indexOf(44)) > -1) {
      name = name.substring(0, commaAt);
    }
    ListLayout.initList(titlePanel, name, fontColor, 10, -1, -1, ShortCodec.shortBuffer, 0);
    if (group > 7) {
      TextWindow.updateScroll(titlePanel);
    }
    // After the title is laid out, the body height is 194 minus 36 minus a value read from the
    // title panel's data at 18, 3.
    ShortCodec.shortBuffer[3] = (short) (194 - (36 + ShortCodec.readShort((byte[]) titlePanel[0], 18, 3)));
    String titleText = "", labelText = "", valueText = "", headerText = "";
    int iconId = -1;
    switch (group) {
      case 8:
        // Four rows with values 25, 50, 100 and 200 from 25 << k; the first uses text 26, the
        // second text 354 with "2", the rest text 355 with "3" and "4".
        for (int k = 0; k < 4; k++) {
          int pad = 0;
          int textId;
          if (k > 0) {
            TextTable.formatArgs[0] = Integer.toString(k + 1);
            textId = 355;
            if (k == 1) {
              textId = 354;
            }
          } else {
            textId = 26;
          }
          labelText = new StringBuffer().append(labelText).append(TextTable.getFormattedText(textId, TextTable.formatArgs)).append("\n").toString();
          valueText = new StringBuffer().append(valueText).append(GameTables.formatNumber(25 << k, k == 0)).append("\n").toString();
          TextTable.formatArgs[0] = null;
        }
        labelText = new StringBuffer().append(labelText).append(TextTable.getText(27)).toString();
        // Ends with text 27 and half the base, for example 100 for a base of 200.
        valueText = new StringBuffer().append(valueText).append(GameTables.formatNumber(readSlot(building, 3) >> 1, true)).append("").toString();
        break;
      case 9:
        headerText = new StringBuffer().append("  ").append(TextTable.getText(319)).append("\n").append("  ").append(TextTable.getText(320)).append("\n\n\n").toString();
        // Both columns get one newline fewer than the header's laid-out line count, so their first
        // entries start on the header's last line.
        int lineCount = TextPainter.layoutLines(TextPainter.fontBlack, headerText, 136, null, 0);
        for (int k = 1; k < lineCount; k++) {
          labelText = new StringBuffer().append(labelText).append("\n").toString();
          valueText = new StringBuffer().append(valueText).append("\n").toString();
        }
        labelText = new StringBuffer().append(labelText).append(TextTable.getText(27)).toString();
        valueText = new StringBuffer().append(valueText).append(GameTables.formatNumber(readSlot(building, 3) >> 1, true)).append("").toString();
        // Only these two buildings get an icon, the same choice paintDetail makes.
        switch (building) {
          case 12:
            iconId = 18;
            break;
          case 28:
            iconId = 19;
            break;
        }
        break;
      default:
        for (int k = 0; k <= 5; k++) {
          int labelId = -1;
          String rowLabel = null;
          String rowValue;
          int slot;
          // k of 0..5 gives slots 0, 1, 3, 5, 7, 9, so the rows read fields 6, 7, 9, 11, 13 and
          // 15: the level-0 cost byte and the five level values.
          if ((slot = k << 1) > 0) {
            slot--;
          }
          if (k == 0) {
            rowLabel = TextTable.getText(26).substring(0).toUpperCase();
          } else if (k == 1) {
            labelId = 31;
          } else if (k == 5) {
            labelId = 33;
          } else {
            TextTable.formatArgs[0] = Integer.toString(k);
            labelId = 32;
          }
          rowValue = new StringBuffer().append(GameTables.formatNumber(readSlot(building, 6 + slot), k < 2 || k == 5)).append("\n").toString();
          if (rowLabel == null) {
            rowLabel = TextTable.getFormattedText(labelId, TextTable.formatArgs);
          }
          // Rows 0 and 5 go across the full width in titleText with blank lines in both columns;
          // rows 1 to 4 go into the columns with a blank line in titleText, so all three texts
          // stay on the same line numbers.
          if (k == 0 || k == 5) {
            titleText = new StringBuffer().append(titleText).append(rowLabel).append(" ").append(rowValue).toString();
            labelText = new StringBuffer().append(labelText).append("\n").toString();
            valueText = new StringBuffer().append(valueText).append("\n").toString();
          } else {
            labelText = new StringBuffer().append(labelText).append(rowLabel).append("\n").toString();
            valueText = new StringBuffer().append(valueText).append(rowValue).toString();
            titleText = new StringBuffer().append(titleText).append("\n").toString();
          }
          TextTable.formatArgs[1] = null;
          TextTable.formatArgs[0] = null;
        }
        String summary = new StringBuffer().append("").append(TextTable.getText(27)).append(" ").append(GameTables.formatNumber(readSlot(building, 3) >> 1, true)).append("\n").toString();
        // Example: building 23 gives (2 + 1) * 50 = 150 as the argument of texts 28 and 321.
        TextTable.formatArgs[0] = new StringBuffer().append(GameTables.formatNumber((building / 10 + 1) * 50, true)).append("").toString();
        String costLine = new StringBuffer().append(summary).append(TextTable.getFormattedText(28, TextTable.formatArgs)).append("\n").toString();
        String withCost = new StringBuffer().append(costLine).append(TextTable.getFormattedText(321, TextTable.formatArgs)).toString();
        TextTable.formatArgs[0] = null;
        String footer = new StringBuffer().append(withCost).append("\n\n").append(TextTable.getText(29)).toString();
        // Each footer line adds a blank line to both columns, keeping them as long as titleText.
        lineCount = TextPainter.layoutLines(TextPainter.fontBlack, footer, 136, null, 0);
        for (int k = 0; k < lineCount; k++) {
          labelText = new StringBuffer().append(labelText).append("\n").toString();
          valueText = new StringBuffer().append(valueText).append("\n").toString();
        }
        titleText = new StringBuffer().append(titleText).append(footer).toString();
        break;
    }
    if (iconId > -1) {
      // With an icon, the body height loses the icon's height plus 4, the same space paintDetail
      // leaves above the text.
      ShortCodec.shortBuffer[3] -= ImageLoader.getImage(iconId, 0).getHeight() + 4;
    }
    // All four body panels share one rectangle and are painted at one origin, so the blank-line
    // padding above is what lines their rows up.
    ListLayout.initList(infoPanel, titleText, TextPainter.fontBlack, 10, 1, 2, ShortCodec.shortBuffer, 0);
    ListLayout.initList(costPanel, labelText, TextPainter.fontBlack, 8, 1, 2, ShortCodec.shortBuffer, 0);
    ListLayout.initList(effectPanel, valueText, TextPainter.fontBlack, 9, 1, 2, ShortCodec.shortBuffer, 0);
    ListLayout.initList(buttonPanel, headerText, TextPainter.fontBlack, 8, 1, 2, ShortCodec.shortBuffer, 0);
  }

  /**
   * Needs a previous buildDetailPanels, since the panels are null before that; clears the first
   * entry of the line arrays of the title, info, cost and effect panels.
   */
  public static final void clearPanels() {
    String[] infoLines = (String[]) infoPanel[1];
    String[] costLines = (String[]) costPanel[1];
    String[] effectLines = (String[]) effectPanel[1];
    ((String[]) titlePanel[1])[0] = null;
    effectLines[0] = null;
    costLines[0] = null;
    infoLines[0] = null;
  }

  public static final int advanceTime(int delta, int pressed, int released) {
    tickCounter += delta;
    // True when the sum crosses a multiple of 2000: from 1900 with delta 200 it reaches 2100, and
    // 2100 / 2000 = 1 differs from 1900 / 2000 = 0.
    if (tickCounter / 2000 != (tickCounter - delta) / 2000) {
      // When the title's fields 14 and 16 match, field 14 is rewound to 0 and the text measured
      // again; otherwise the title is stepped as if the keys in KeyInput.actionMasks[1] were
      // pressed.
      if (TextWindow.readField(titlePanel, 14) == TextWindow.readField(titlePanel, 16)) {
        TextWindow.writeField(titlePanel, 14, 0);
        ListLayout.measureText(titlePanel);
      } else {
        TextWindow.handleKeys(titlePanel, delta, KeyInput.actionMasks[1], 0);
      }
    }
    // Every body panel gets the same input each call, and only the cost panel's result is
    // returned.
    TextWindow.handleKeys(infoPanel, delta, pressed, released);
    TextWindow.handleKeys(effectPanel, delta, pressed, released);
    TextWindow.handleKeys(buttonPanel, delta, pressed, released);
    return TextWindow.handleKeys(costPanel, delta, pressed, released);
  }

  public static final void paintDetail(byte building, Graphics graphics) {
    int group = queryState(building, (byte) 2);
    graphics.setColor(545428);
    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    graphics.setColor(16777215);
    // The 168 by 194 card is centred across and sits above a bottom strip one soft-key font height
    // plus 4 tall.
    int left = GameCanvas.width - 168 >> 1;
    int top = GameCanvas.height - 194 - (TextPainter.getFontHeight(SoftKeys.fontId) + 4);
    graphics.fillRect(left, top, 168, 194);
    graphics.setColor(0);
    // The inner frame 8 pixels in covers 152 by 178 pixels, since drawRect spans width plus one.
    graphics.drawRect(left + 8, top + 8, 151, 177);
    int iconId = -1;
    switch (building) {
      case 12:
        iconId = 18;
        break;
      case 28:
        iconId = 19;
        break;
    }
    int contentTop = 16;
    int barHeight = 2 * TextPainter.lineHeight;
    if (iconId > -1) {
      Image image = ImageLoader.getImage(iconId, 0);
      graphics.drawImage(image, left + 84, top + 16 - 4, Graphics.TOP | Graphics.HCENTER);
      contentTop = 16 + (image.getHeight() + 4);
    }
    // Groups 8 and 9 get two rules around the title, whose height comes from the title panel's
    // data; other groups get a box filled with GameTables.colors indexed by group.
    if (group > 7) {
      byte[] row;
      barHeight = ShortCodec.readShort(row = (byte[]) titlePanel[0], 18, 3) - ShortCodec.readShort(row, 18, 1);
      graphics.drawLine(left + 8 + 8, top + contentTop - 4, left + 168 - 8 - 8 - 1, top + contentTop - 4);
      graphics.drawLine(left + 8 + 8, top + contentTop - 4 + 8 + barHeight - 1, left + 168 - 8 - 8 - 1, top + contentTop - 4 + 8 + barHeight - 1);
    } else {
      graphics.drawRect(left + 8 + 4, top + 8 + 4, 143, 8 + barHeight - 1);
      graphics.setColor(GameTables.colors[group]);
      graphics.fillRect(left + 8 + 4 + 1, top + 8 + 4 + 1, 142, 8 + barHeight - 2);
    }
    // The title is painted with highlighting off, and the flag is restored before the other
    // panels.
    TextWindow.highlightDisabled = true;
    TextWindow.paint(titlePanel, graphics, left + 8 + 8, top + contentTop);
    TextWindow.highlightDisabled = false;
    TextWindow.paint(infoPanel, graphics, left + 8 + 8, top + contentTop + 8 + barHeight);
    TextWindow.paint(costPanel, graphics, left + 8 + 8, top + contentTop + 8 + barHeight);
    TextWindow.paint(effectPanel, graphics, left + 8 + 8, top + contentTop + 8 + barHeight);
    TextWindow.paint(buttonPanel, graphics, left + 8 + 8, top + contentTop + 8 + barHeight);
    TextPainter.selectFont(TextPainter.fontDefault);
    // Below the card, text 30 shows the full base from field 3, not the halved value shown in the
    // panels.
    TextTable.formatArgs[0] = GameTables.formatNumber(readSlot(building, 3), true);
    TextPainter.drawString(TextTable.getFormattedText(30, TextTable.formatArgs), GameCanvas.width >> 1, top + 194, Graphics.TOP | Graphics.HCENTER);
    TextTable.formatArgs[0] = null;
  }

  static  {
    // Rows 0, 2, 4, 5, 7, 10, 12, 15, 17, 20, 22, 25, 28, 30, 33, 35, 36 and 38 are 5-byte rows:
    // 5, 15, 25 and 35 with base 200 and 12 and 28 with base 150 in state 0, the rest base 0 in
    // state 3. All other rows are 17-byte rows.
    entries = new byte[][]{initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 60, 2, 10, 30, 90, 160, 250), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 60, 4, 20, 60, 180, 320, 450), initSlots3(new byte[5], 0, 3), initSlots3(new byte[5], 200, 0), initSlots7(new byte[17], 100, 6, 30, 90, 270, 400, 550), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 100, 6, 30, 90, 270, 400, 550), initSlots7(new byte[17], 120, 8, 40, 100, 300, 450, 600), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 140, 10, 50, 150, 450, 625, 750), initSlots3(new byte[5], 150, 0), initSlots7(new byte[17], 140, 10, 50, 150, 450, 625, 750), initSlots7(new byte[17], 160, 12, 60, 180, 500, 700, 900), initSlots3(new byte[5], 200, 0), initSlots7(new byte[17], 180, 14, 70, 200, 550, 750, 950), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 180, 14, 70, 200, 550, 750, 950), initSlots7(new byte[17], 200, 16, 80, 220, 600, 800, 1000), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 220, 18, 90, 250, 700, 875, 1050), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 220, 18, 90, 250, 700, 875, 1050), initSlots7(new byte[17], 240, 20, 100, 300, 750, 925, 1100), initSlots3(new byte[5], 200, 0), initSlots7(new byte[17], 260, 22, 110, 330, 800, 975, 1150), initSlots7(new byte[17], 260, 22, 110, 330, 800, 975, 1150), initSlots3(new byte[5], 150, 0), initSlots7(new byte[17], 280, 24, 120, 360, 850, 1025, 1200), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 300, 26, 130, 390, 900, 1100, 1275), initSlots7(new byte[17], 300, 26, 130, 390, 900, 1100, 1275), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 320, 28, 150, 450, 1000, 1200, 1400), initSlots3(new byte[5], 200, 0), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 350, 35, 175, 500, 1100, 1300, 1500), initSlots3(new byte[5], 0, 3), initSlots7(new byte[17], 400, 50, 200, 600, 1400, 1700, 2000)};
  }
}
