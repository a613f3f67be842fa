/*
 * Decodes a fixed 20-byte header: two shorts, two ints, the qp and lfIdc bytes, two unused bytes
 * and the dataSize int, read in that order from the given offset.
 */
package unnamed;

public final class RecordHeader extends ByteUtil
{
	public RecordHeader()
	{
	}

	public RecordHeader( byte[] bs, int ofs )
	{
		parse( bs, ofs );
	}

	public static int getSize()
	{
		return 20;
	}

	public final void parse( byte[] data, int dataIdx )
	{
		pictureType = readShort( data, dataIdx );
		dataIdx += 2;
		encoderVersion = readShort( data, dataIdx );
		dataIdx += 2;
		timestamp = readInt( data, dataIdx );
		dataIdx += 4;
		encoderFlags = readInt( data, dataIdx );
		dataIdx += 4;
		// qp and lfIdc stay signed Java bytes, so raw values above 127 read as negative.
		qp = data[ dataIdx ];
		dataIdx++;
		lfIdc = data[ dataIdx ];
		dataIdx++;
		// The two bytes after lfIdc are skipped and not stored.
		dataIdx += 1;
		dataIdx += 1;
		dataSize = readInt( data, dataIdx );
	}

	public int timestamp;

	public int encoderFlags;

	public short pictureType;

	public short encoderVersion;

	public byte qp;

	public byte lfIdc;

	public int dataSize;

// class RecordHeader
}
