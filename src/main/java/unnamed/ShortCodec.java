package unnamed;

/**
 * Shared scratch buffers. Contents last only until the next user writes them.
 */
public final class ShortCodec {

/*** Working memory. ***/

//- Constants and variables
public static final short[] shortBuffer = new short[4];
public static final byte[] byteBuffer = new byte[8];

//- Read a short
public static final short readShort (byte[] src, int srcPos, int offset) {
    // Read short from byte array at defined offset and return result
    return BigEndianBytes.readShort(src, srcPos + (offset << 1));
}

//- Short sets
public static final short writeShortArray (short[] dst, int dstPos, int index, int value) {
    // Write a short to the specified short array
    dst[index + dstPos] = (short)value;
    return (short)value;
}
public static final short writeShortAt (byte[] dst, int dstPos, int index, int value) {
    // Write a short to the specified byte array
    return BigEndianBytes.writeShort(dst, (dstPos) + (index << 1), (short)value);
}
/**
 * Writes 8 bytes through BigEndianBytes. unpackShorts reads the same layout back.
 */
public static final byte[] packShorts (byte[] dst, int dstPos, short[] src, int srcPos) {
    // Write four short values to dst
    for (int i = 0; i < 4; ++ i) BigEndianBytes.writeShort(dst, (dstPos + (i << 1)), src[srcPos + i]);
    
    // Return byte array
    return dst;
}
public static final short[] unpackShorts (short[] dst, int dstPos, byte[] src, int srcPos) {
    // Get four short values from src
    for (int i = 0; i < 4; ++ i) dst[dstPos + i] = BigEndianBytes.readShort(src, (srcPos + (i << 1)));
    
    // Return short array
    return dst;
}

}
