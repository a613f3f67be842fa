package unnamed;

/**
 * Base of the loop filters: the decoder state they filter, H.264's loop-filter tables indexed by
 * qp 0..51, and the boundary strengths of a macroblock's edges.
 */
public abstract class DeblockMode
{
	protected DecoderContext context;

	public static final short[] alphaTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 5, 6, 7, 8, 9,
		10, 12, 13, 15, 17, 20, 22, 25, 28, 32, 36, 40, 45, 50, 56, 63, 71, 80, 90, 101, 113, 127, 144, 162, 182,
		203, 226, 255, 255 };

	public static final byte[] betaTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 3, 3, 3, 3, 4,
		4, 4, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18 };

	/**
	 * One row per qp, one entry per strength 0..4; strength 4 clips like strength 3.
	 */
	public static final byte[][] tc0Table = new byte[ 52 ][ 5 ];

	static
	{
		// tc0 for strengths 1, 2 and 3 from qp 17 up; below that every entry is 0
		final byte[] tc = { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 2, 3, 1, 2, 3, 2, 2, 3, 2, 2, 4, 2, 3, 4, 2, 3, 4, 3, 3, 5, 3,
			4, 6, 3, 4, 6, 4, 5, 7, 4, 5, 8, 4, 6, 9, 5, 7, 10, 6, 8, 11, 6, 8, 13, 7, 10, 14, 8, 11, 16, 9,
			12, 18, 10, 13, 20, 11, 15, 23, 13, 17, 25 };
		for( int qp = 17; qp < 52; qp++ )
		{
			for( int bs = 1; bs < 4; bs++ )
			{
				tc0Table[ qp ][ bs ] = tc[ ( qp - 17 ) * 3 + bs - 1 ];
			}
			tc0Table[ qp ][ 4 ] = tc0Table[ qp ][ 3 ];
		}
	}

	public DeblockMode( DecoderContext dc )
	{
		context = dc;
	}

	public abstract void filterAll();

	/**
	 * Clamps value to 0..max.
	 */
	static int clip( final int value, final int max )
	{
		return value < 0 ? 0 : value > max ? max : value;
	}

	/**
	 * Fills v[0..3] for the vertical edges at x = 0, 4, 8, 12 and v[4..7] for the horizontal edges
	 * at y = 0, 4, 8, 12, one strength byte per 4x4 block along the edge: 4 on a macroblock edge
	 * touching an intra macroblock, 3 inside one, 2 where a block on either side has coefficients,
	 * 1 where the two macroblocks' motion vectors differ by a pixel or more, else 0. Edges on the
	 * picture border and, on the 8x8 grid, edges inside an 8x8 block get 0.
	 */
	public void computeStrengths( int[] v, int mbIndex, int mbx, int mby, int stride )
	{
		final ShortOffset cur = context.mbs[ mbIndex ];
		final byte[] mvs = context.refFrames.motionVectors;
		for( int e = 0; e < 8; e++ )
		{
			final boolean vertical = e < 4;
			final int edge = e & 3;
			v[ e ] = 0;
			if( ( edge == 0 && ( vertical ? mbx : mby ) == 0 ) || ( ( context.encoderFlags & 8 ) != 0 && ( edge & 1 ) != 0 ) )
			{
				continue;
			}
			// the neighbouring macroblock across the edge: left or above on edge 0, else this one
			final int other = edge != 0 ? mbIndex : vertical ? mbIndex - 1 : mbIndex - ( stride >> 4 );
			final ShortOffset nb = context.mbs[ other ];
			final int pEdge = ( edge + 3 ) & 3;
			for( int k = 0; k < 4; k++ )
			{
				int bs = 0;
				if( cur.mbType == 9 || nb.mbType == 9 )
				{
					bs = edge == 0 ? 4 : 3;
				}
				else if( ( ( cur.codedBlocks >> ( vertical ? k * 4 + edge : edge * 4 + k ) ) & 1 ) != 0
						|| ( ( nb.codedBlocks >> ( vertical ? k * 4 + pEdge : pEdge * 4 + k ) ) & 1 ) != 0 )
				{
					bs = 2;
				}
				else if( edge == 0 && ( Math.abs( mvs[ mbIndex * 2 ] - mvs[ other * 2 ] ) >= 4
						|| Math.abs( mvs[ mbIndex * 2 + 1 ] - mvs[ other * 2 + 1 ] ) >= 4 ) )
				{
					bs = 1;
				}
				v[ e ] |= bs << ( k << 3 );
			}
		}
	}

// class DeblockMode
}
