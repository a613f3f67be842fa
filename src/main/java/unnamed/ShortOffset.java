package unnamed;

/**
 * A macroblock's type and its mask of coded 4x4 blocks, both starting at zero.
 */
public final class ShortOffset
{
	public short mbType;
	public short codedBlocks;

	public ShortOffset()
	{
		mbType = 0;
		codedBlocks = 0;
	}
}
