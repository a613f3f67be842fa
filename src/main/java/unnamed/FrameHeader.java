package unnamed;

public final class FrameHeader extends ByteUtil{
	public short code;
	public short flags;
	public int time;
	public int size;
	
	
	public final void readFields(byte[] buffer, int fp)
	{
		// skip five leading int fields
		fp += 4;
		fp += 4;
		fp += 4;
		fp += 4;
		fp += 4;
		// Fields sit at fp+20, +22, +24 and +28, so 32 bytes from fp are read.
		code = readShort(buffer ,fp);
		fp += 2;
		flags = readShort(buffer, fp);
		fp += 2;
		time = readInt(buffer, fp);
		fp += 4;
		size = readInt(buffer, fp);
	}
}
