/*
 * Holds two tables of sixteen 3-byte entries, each a code byte followed by a big-endian short,
 * plus two shuffle bags of entry indices. initBag fills each bag with 0 to 15 and shuffles it;
 * drawFromBag reads the next index at a read cursor, and addToBag writes one back at a write
 * cursor. Both cursors wrap modulo 0x11, so each bag works as a 17-slot ring. loadTable writes the
 * same fixed entry values on every call.
 */
package unnamed;

import java.io.DataInputStream;

public final class TileTable {

/*** Two tables of 3-byte entries with shuffle bags. ***/

//- Constants and variables
public static byte[][] entries = new byte[2][0x10 * 3];
/**
 * Seventeen slots per bag: initBag fills sixteen, and the extra slot is reachable because both
 * cursors wrap modulo 0x11.
 */
public static byte[][] shuffleBag = new byte[2][0x10 + 1];
/**
 * Bag i uses element 2i as its read cursor and element 2i + 1 as its write cursor.
 */
public static byte[] bagIndex = new byte[0x2 * 2];

//- Tile set
private static void setEntry (byte entryIndex, byte entryOffset, byte value, short data) {
    // Fill 3-byte entry
    entries[entryIndex][(entryOffset * 3) + 0] = value;
    // The short occupies bytes 1 and 2 of the entry, so entry k spans bytes 3k to 3k + 2; entry 5,
    // for example, covers bytes 15 to 17.
    BigEndianBytes.writeShort(entries[entryIndex], (entryOffset * 3) + 1, data);
}

//- Shuffle bag
public static final void initBag () {
    // Populate and shuffle bags
    for (int i = 0; i < 2; ++ i) {
        // Fill linear order
        byte[] slate = shuffleBag[i];
        // The read cursor starts at the first shuffled index, and the write cursor starts at 0x10,
        // the spare slot, so the first addToBag fills slot 16.
        bagIndex[(i << 1) + 0] = 0x00;
        bagIndex[(i << 1) + 1] = 0x10;
        for (byte i_ = 0; i_ < 0x10; ++ i_) slate[i_] = i_;
        
        // Shuffle entries into bag
        for (byte i_ = (0x0010 - 1); i_ > 0; -- i_) {
            // Select and swap entry
            int r = RecordStoreUtil.nextRandom(i_ + 1);
            // Fisher–Yates swap: i_ walks down from 15 to 1, and each step exchanges position i_
            // with position r taken from nextRandom(i_ + 1).
            byte c = slate[r];
            slate[r] = slate[i_];
            slate[i_] = c;
        }
    }
}
/**
 * Each setEntry call gives the table, the entry number, the code byte and the short value.
 */
public static final void loadTable (DataInputStream loader) {
    // Table 0
    setEntry((byte)0x00, (byte)0x00, (byte)0x00, (short)150);
    setEntry((byte)0x00, (byte)0x01, (byte)0x00, (short)50);
    setEntry((byte)0x00, (byte)0x02, (byte)0x05, (short)0x00);
    setEntry((byte)0x00, (byte)0x03, (byte)0x04, (short)0x00);
    setEntry((byte)0x00, (byte)0x04, (byte)0x06, (short)0);
    setEntry((byte)0x00, (byte)0x05, (byte)0x06, (short)24);
    setEntry((byte)0x00, (byte)0x06, (byte)0x06, (short)5);
    setEntry((byte)0x00, (byte)0x07, (byte)0x06, (short)39);
    setEntry((byte)0x00, (byte)0x08, (byte)0x06, (short)11);
    setEntry((byte)0x00, (byte)0x09, (byte)0x07, (short)3);
    setEntry((byte)0x00, (byte)0x0A, (byte)0x08, (short)0x00);
    setEntry((byte)0x00, (byte)0x0B, (byte)0x09, (short)0x00);
    setEntry((byte)0x00, (byte)0x0C, (byte)0x08, (short)0x00);
    setEntry((byte)0x00, (byte)0x0D, (byte)0x0A, (short)0x00);
    setEntry((byte)0x00, (byte)0x0E, (byte)0x02, (short)15);
    setEntry((byte)0x00, (byte)0x0F, (byte)0x03, (short)50);
    
    // Table 1
    setEntry((byte)0x01, (byte)0x00, (byte)0x00, (short)200);
    setEntry((byte)0x01, (byte)0x01, (byte)0x00, (short)20);
    setEntry((byte)0x01, (byte)0x02, (byte)0x00, (short)100);
    setEntry((byte)0x01, (byte)0x03, (byte)0x00, (short)100);
    setEntry((byte)0x01, (byte)0x04, (byte)0x00, (short)45);
    setEntry((byte)0x01, (byte)0x05, (byte)0x00, (short)100);
    setEntry((byte)0x01, (byte)0x06, (byte)0x00, (short)25);
    setEntry((byte)0x01, (byte)0x07, (byte)0x00, (short)10);
    setEntry((byte)0x01, (byte)0x08, (byte)0x01, (short)50);
    setEntry((byte)0x01, (byte)0x09, (byte)0x05, (short)0x00);
    setEntry((byte)0x01, (byte)0x0A, (byte)0x04, (short)0x00);
    setEntry((byte)0x01, (byte)0x0B, (byte)0x06, (short)0x00);
    setEntry((byte)0x01, (byte)0x0C, (byte)0x0A, (short)15);
    setEntry((byte)0x01, (byte)0x0D, (byte)0x02, (short)100);
    setEntry((byte)0x01, (byte)0x0E, (byte)0x02, (short)150);
    setEntry((byte)0x01, (byte)0x0F, (byte)0x02, (short)50);
    
    // Complete
    return;
}

//- Draw from slot
public static final byte drawFromBag (byte index) {
    // Find identifier
    byte[] bag = shuffleBag[index];
    // From here on, index holds the offset of the bag's cursor pair rather than the bag number: 0
    // for bag 0 and 2 for bag 1. The later test index == 0x02 therefore selects bag 1.
    index *= 0x02;
    byte id = bag[bagIndex[index + 0]];
    // The read cursor wraps after slot 16, so a cursor of 16 becomes 0 once incremented modulo
    // 0x11.
    bagIndex[index + 0] ++; bagIndex[index + 0] %= 0x11;
    
    // Bag 1 yields 0x02 in place of 0x03
    if (index == 0x02 && id == 0x03) id = 0x02;
    
    // Complete
    return id;
}

//- Replace entry
public static final void addToBag (byte index, byte value) {
    // Add entry to end of bag again
    byte[] bag = shuffleBag[index];
    index *= 0x02;
    // Writes at the write cursor, then advances it with the same modulo 0x11 wrap as the read
    // cursor.
    bag[bagIndex[index + 1]] = value;
    bagIndex[index + 1] ++; bagIndex[index + 1] %= 0x11;
    
    // Complete
    return;
}

//- Get entry value
public static final byte getEntryByte (byte entryIndex, byte entryOffset) {
    // Return value
    return entries[entryIndex][(entryOffset * 3) + 0];
}
/**
 * Reads back the big-endian short that setEntry stored at bytes 3k + 1 and 3k + 2.
 */
public static final short getEntryShort (byte entryIndex, byte entryOffset) {
    // Return value
    return BigEndianBytes.readShort(entries[entryIndex], (entryOffset * 3) + 1);
}

}
