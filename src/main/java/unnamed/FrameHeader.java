/*
 * Reads a frame's width, height, mode and variant out of a raw byte buffer into public fields,
 * using ByteUtil's readers.
 */
package unnamed;

public final class FrameHeader extends ByteUtil{
	public short width;
	public short height;
	public int mode;
	public int variant;
	
	
	/**
	 * fp is the header start, so width sits at fp+20, height at fp+22, mode at fp+24 and variant
	 * at fp+28.
	 */
	public final void readFields(byte[] buffer, int fp)
	{
		// skip five leading int fields
		fp += 4;
		fp += 4;
		fp += 4;
		fp += 4;
		fp += 4;
		width = readShort(buffer ,fp);
		fp += 2;
		height = readShort(buffer, fp);
		fp += 2;
		mode = readInt(buffer, fp);
		fp += 4;
		variant = readInt(buffer, fp);
	}
}
