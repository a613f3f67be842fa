/*
 * Static helpers that set every element of a byte or short array to one value and return the
 * larger or smaller of two shorts or two ints.
 */
package unnamed;

public final class ArrayUtil
{
  /**
   * Public and mutable, so every class sees and changes the same sixteen values.
   */
  public static short[] buffer = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  
  public static final void fill(byte[] buffer, byte b)
  {
    for (int i = 0; i < buffer.length; i++)
      buffer[i] = b;
  }

  public static final void fill(short[] buffer, short b)
  {
    for (int i = 0; i < buffer.length; i++)
      buffer[i] = b;
  }

  public static final short max(short a, short b)
  {
    return a > b ? a : b;
  }

  public static final short min(short a, short b)
  {
    return a < b ? a : b;
  }
  
  public static final int max(int a, int b)
  {
    return a > b ? a : b;
  }

  public static final int min(int a, int b)
  {
    return a < b ? a : b;
  }

}
