package unnamed;

/**
 * The loop filter over part of the edges: always the macroblock edges, and with lfIdc 1 also the
 * edges that split a macroblock into 8x8 blocks. The other inner edges are left as decoded.
 */
public final class DeblockPartial extends DeblockFilter
{
	public DeblockPartial( DecoderContext dc )
	{
		super( dc );
	}

	public void computeStrengths( int[] v, int mbIndex, int mbx, int mby, int stride )
	{
		super.computeStrengths( v, mbIndex, mbx, mby, stride );
		v[ 1 ] = v[ 3 ] = v[ 5 ] = v[ 7 ] = 0;
		if( context.lfIdc == 0 )
		{
			v[ 2 ] = v[ 6 ] = 0;
		}
	}

// class DeblockPartial
}
