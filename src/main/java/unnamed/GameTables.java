/*
 * Turns integers into display strings and builds lookup tables at load time. formatNumber picks a
 * formatter by magnitude: formatPadded for magnitudes below 100, and formatDecimal otherwise,
 * which prints the value as hundredths with its fractional digits. Both wrap the digits in prefix
 * and suffix strings from TextTable, chosen by the full flag. loadTables fills cellData, a 40-row
 * table of 6-byte rows that setCellRow writes and getCell reads back. It then fills colors and
 * hands the stream to TileTable. BuildingData must already answer categoryOf and queryState when
 * loadTables runs.
 */
package unnamed;

import java.io.DataInputStream;

public final class GameTables {

    /*
     * ===== Formatting =====
     */

    public static String zeroPad = "00000000";
    /**
     * Sign and padding are cut from these two strings with substring, so zeroPad's eight zeros cap
     * formatPadded's padding at eight digits, and minusSign supplies the prefix for negative
     * values.
     */
    public static String minusSign = "-";

    /**
     * Only the magnitude picks the formatter, so -50 and 50 both go to formatPadded and -250 and
     * 250 both go to formatDecimal; each of those adds the sign itself.
     */
    public static final String formatNumber(int n, boolean full) {
        int absval = n < 0 ? -n : n;

        if (absval < 100) {
            return formatPadded(n, full, 0);
        } else {
            return formatDecimal(n, full);
        }
    }

    /**
     * Counts decimal digits by repeated division, so 250 gives 3 and 7 gives 1; zero and every
     * negative input give 1 because the loop only runs for positive values.
     */
    public static final int digitCount(int n) {
        int digits = 1;
        if (n > 0) {
            digits = 0;
            while (n > 0) {
                n /= 10;
                digits++;
            }
        }
        return digits;
    }

    public static final byte[] cellOrder = {0, 1, 3, 2};

    /**
     * Joins the sign, a prefix text, zero padding, the value times ten and a suffix text; full
     * false moves both text ids up by 4. For n = -5, zeropad 0 and full false the result is "-",
     * text 303, "50", text 305.
     */
    public static final String formatPadded(int n, boolean full, int zeropad) {
        int signpos = 0;

        // Negating here lets digitCount and the digit output see only the magnitude, so the sign
        // comes from minusSign alone.
        if (n < 0) {
            signpos = 1;
            n = -n;
        }

        int padcount = 0;
        if (zeropad > 0) {
            // Pads up to zeropad digits, clamped at zero when the value is longer. Zero gets one
            // extra pad because digitCount(10) - 1 is 1, so zeropad 3 with n = 0 gives 3 - 1 + 1 =
            // 3. The result must stay at or below 8, the length of zeroPad.
            padcount = zeropad - digitCount(n);
            if (n == 0) {
                padcount += digitCount(10) - 1;
            }
            if (padcount < 0) {
                padcount = 0;
            }
        }

        // (n * 10000) / 1000 equals n * 10 while the multiply does not overflow, so 7 prints as
        // 70.
        return minusSign.substring(0, signpos)
                + TextTable.getText(299 + (full ? 0 : 4))
                + zeroPad.substring(0, padcount)
                + ((n * 10000) / 1000)
                + TextTable.getText(301 + (full ? 0 : 4));
    }

    /**
     * Prints n as hundredths: first the integer part n / 100, then, if there is a remainder, text
     * 24 followed by the further digits from long division. 250 gives "2", text 24, "5"; 125 gives
     * "1", text 24, "25"; 1500 gives "15" with no separator.
     */
    public static final String formatDecimal(int n, boolean full) {
        int signpos = 0;
        if (n < 0) {
            signpos = 1;
            n = -n;
        }

        String display = minusSign.substring(0, signpos)
                + TextTable.getText(300 + (full ? 0 : 4));

        int value = n * 1;
        display += (value / 100);

        int remainder = value % 100;
        if (remainder > 0) {
            display += TextTable.getText(24);
            // Each pass multiplies the remainder by ten and emits one digit. The remainder is
            // below 100 and the second pass always leaves a multiple of 100, so at most two digits
            // follow the separator.
            do {
                value = remainder * 10;
                display += (value / 100);
            } while ((remainder = value % 100) > 0);
        }

        // The suffix is text 302, or 306 when full is false, matching the prefix offset chosen
        // above.
        display += TextTable.getText(302 + (full ? 0 : 4));

        return display;
    }

    /*
     * ===== cell table =====
     *
     * 40 rows of 6 bytes each: a short, a byte, a short and a byte.
     */

    public static final byte[] cellData = new byte[240];

    public static final int[] colors = new int[25];

    /**
     * Reads or writes one column of a row. r is the byte index terrain * 6 + cell, so cell is a
     * byte offset inside the 6-byte row. Byte reads sign-extend, so a byte stored from -1 reads
     * back as -1. For columns 0 and 3 the result becomes the big-endian short at r and r + 1, and
     * on a write the single-byte store is overwritten by the short.
     */
    private static int accessCell(byte terrain, int cell, int data, boolean isWrite) {
        int r = (terrain * 6) + cell;
        int result = cellData[r];
        if (isWrite) {
            result = data;
            cellData[r] = (byte) data;
        }

        // columns 0 and 3 hold two-byte values
        switch (cell) {
            case 0:
            case 3:
                if (isWrite) {
                    result = BigEndianBytes.writeShort(cellData, r, (short) data);
                } else {
                    result = BigEndianBytes.readShort(cellData, r);
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Reads use no data value. The offsets that match the layout written by setCellRow are 0, 2, 3
     * and 5.
     */
    public static final int getCell(byte terrain, int offset) {
        return accessCell(terrain, offset, -1, false);
    }

    /**
     * Lays out one row as short, byte, short, byte at offsets 0, 2, 3 and 5 from r * 6. The byte
     * columns keep only the low 8 bits, so -1 is stored as 0xFF.
     */
    private static void setCellRow(
            int r, int iconOffset, int textOffset, int nextIconOffset, int nextTextOffset) {
        final int span = 6;

        r *= span;
        BigEndianBytes.writeShort(cellData, r + 0, (short) iconOffset);
        cellData[r + 1 * 2] = (byte) textOffset;
        BigEndianBytes.writeShort(cellData, r + 1 * 3, (short) nextIconOffset);
        cellData[r + 1 * 5] = (byte) nextTextOffset;
    }

    /**
     * Each of the 40 ids gets icon 77, text 2 and next icon -1 unless its category changes them;
     * the fourth column is always -1. Group is id / 10, so ids 0 to 9 form group 0 and ids 30 to
     * 39 form group 3.
     */
    public static final void loadTables(DataInputStream in) {
        for (byte id = 0; id < 40; id++) {
            int group = id / 10;
            int iconOffset = 77;
            int textOffset = 2;
            int nextIconOffset = -1;
            switch (BuildingData.categoryOf(id)) {
                case 0:
                    // In category 0, group 1 matches none of the branches and keeps -1.
                    if (group == 0) {
                        nextIconOffset = 78;
                    } else if (group == 2) {
                        nextIconOffset = 81;
                    } else if (group == 3) {
                        nextIconOffset = 84;
                    }
                    break;

                case 1:
                    // Groups 0 and 2 take 79, and groups 1 and 3 take 82.
                    if ((group & 1) == 0) {
                        nextIconOffset = 79;
                    } else {
                        nextIconOffset = 82;
                    }
                    break;

                case 2:
                    nextIconOffset = 83;
                    break;

                case 3:
                case 4:
                    // Only ids 4, 12, 28 and 38 get a next icon; every other id in categories 3
                    // and 4 keeps -1.
                    switch (id) {
                        case 4:
                            nextIconOffset = 85;
                            break;
                        case 12:
                            nextIconOffset = 88;
                            break;
                        case 28:
                            nextIconOffset = 86;
                            break;
                        case 38:
                            nextIconOffset = 87;
                            break;
                        default:
                            break;
                    }
                    break;

                case 5:
                    textOffset = 3 + BuildingData.queryState(id, (byte) 2);
                    nextIconOffset = 80;
                    break;

                case 6:
                    // 73 plus the group gives icons 73 to 76 for groups 0 to 3, and the text
                    // column becomes -1.
                    iconOffset = 73 + group;
                    textOffset = -1;
                    break;

                default:
                    break;
            }

            setCellRow(id, iconOffset, textOffset, nextIconOffset, -1);
        }

        colors[0] = 10641439;
        colors[1] = 13101819;
        colors[2] = 14171542;
        colors[3] = 16225054;
        colors[4] = 15539236;
        colors[5] = 16773632;
        colors[6] = 43878;
        colors[7] = 29116;
        colors[8] = 12834501;
        colors[9] = 9883564;
        colors[10] = 12896459;
        colors[11] = 8039901;
        colors[12] = 4269836;
        colors[13] = 3884619;
        colors[14] = 4198957;
        colors[15] = 4860937;
        colors[16] = 4655115;
        colors[17] = 4999168;
        colors[18] = 13086;
        colors[19] = 8760;
        colors[20] = 3817531;
        colors[21] = 2965043;
        colors[22] = 3816509;
        colors[23] = 2372674;
        colors[24] = 126;

        // The stream is read only here; the cell and color tables above come from code.
        TileTable.loadTable(in);
    }

}
