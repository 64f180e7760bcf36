/*
 * Reads and writes 32-bit ints and 16-bit shorts in big-endian order at an offset in a byte array.
 */
package unnamed;

public final class BigEndianBytes {

   /**
    * Each byte is masked after shifting to undo sign extension, so bytes 0x12, 0x34, 0x56, 0x78
    * give 0x12345678.
    */
   public static final int readInt(byte[] buffer, int offset) {
      return buffer[offset] << 24 & -16777216 | buffer[offset + 1] << 16
              & 16711680 | buffer[offset + 2] << 8 & '\uff00'
              | buffer[offset + 3] & 255;
   }

   public static final short readShort(byte[] buffer, int offset) {
      return (short) (buffer[offset] << 8 & '\uff00' | buffer[offset + 1]
              & 255);
   }

   /**
    * Returns the value it was given so the call can be used inside an expression.
    */
   public static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte) (value >> 24 & 255);
      buffer[offset + 1] = (byte) (value >> 16 & 255);
      buffer[offset + 2] = (byte) (value >> 8 & 255);
      buffer[offset + 3] = (byte) (value & 255);
      return value;
   }

   public static final short writeShort(byte[] buffer, int offset, short value) {
      buffer[offset] = (byte) (value >> 8 & 255);
      buffer[offset + 1] = (byte) (value & 255);
      return value;
   }
}
