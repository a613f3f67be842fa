package unnamed;

/**
 * A pair of signed 16-bit offsets that both start at zero.
 */
public final class ShortOffset
{
	public short offsetX;
	public short offsetY;

	public ShortOffset()
	{
		offsetX = 0;
		offsetY = 0;
	}
}
