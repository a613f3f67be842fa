package unnamed;

/**
 * Fixed-size header read field by field from a byte array.
 */
public final class RecordHeader extends ByteUtil
{
	public RecordHeader()
	{
	}

	public RecordHeader( byte[] bs, int ofs )
	{
		parse( bs, ofs );
	}

	/**
	 * Must equal the bytes parse consumes: 2+2+4+4+1+1+1+1+4 = 20.
	 */
	public static int getSize()
	{
		return 20;
	}

	/**
	 * data needs getSize() bytes starting at dataIdx.
	 */
	public final void parse( byte[] data, int dataIdx )
	{
		sourceWidth = readShort( data, dataIdx );
		dataIdx += 2;
		sourceHeight = readShort( data, dataIdx );
		dataIdx += 2;
		timestamp = readInt( data, dataIdx );
		dataIdx += 4;
		duration = readInt( data, dataIdx );
		dataIdx += 4;
		flagA = data[ dataIdx ];
		dataIdx++;
		flagB = data[ dataIdx ];
		dataIdx++;
		// The two bytes after flagB are skipped and not stored.
		dataIdx += 1;
		dataIdx += 1;
		dataSize = readInt( data, dataIdx );
	}

	public int timestamp;

	public int duration;

	public short sourceWidth;

	public short sourceHeight;

	public byte flagA;

	public byte flagB;

	public int dataSize;

// class RecordHeader
}
