/*
 * Decodes little-endian values: data[offset] is the low byte, so bytes 0x34, 0x12 read as short
 * 0x1234.
 */
package unnamed;

public abstract class ByteUtil
{
  public static int readInt(byte[] data, int offset)
  {
    return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
  }

  public static short readShort(byte[] data, int offset)
  {
    return (short)(data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8);
  }
}
