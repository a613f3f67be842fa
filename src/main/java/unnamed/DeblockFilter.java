/*
 * Smooths block edges of the decoded frame held in context. filterAll visits each full 16×16
 * macroblock in raster order; filterMacroblock takes eight packed edge strengths from
 * computeStrengths and filters the luma vertical edges, then the luma horizontal edges, then the
 * matching edges of both half-size chroma planes. Each strength int packs four byte strengths, low
 * byte first, one per four-sample run of a 16-sample edge. A run is changed only where sample
 * steps across and beside the edge fall below alpha and beta thresholds chosen by qp.
 */
package unnamed;

public class DeblockFilter extends DeblockMode
{
	public DeblockFilter( DecoderContext dc )
	{
		super( dc );
	}

	/**
	 * Clamps a into min..max; for example clip(-3, 3, 5) is 3 and clip(-3, 3, -7) is -3.
	 */
	private static int clip( final int min, final int max, final int a )
	{
		return a < min ? min : a > max ? max : a;
	}

	/**
	 * Width and height are divided by 16 with the remainder dropped, so a strip narrower than a
	 * macroblock at the right or bottom is never filtered. Each macroblock filters its own left
	 * and top edges, changing samples of neighbours that were already filtered, so the visiting
	 * order matters.
	 */
	public final void filterAll()
	{
		for( int i = 0; i < context.height >> 4; i++ )
		{
			for( int j = 0; j < context.width >> 4; j++ )
			{
				filterMacroblock( j, i );
			}
		}
	}

	/**
	 * Vertical luma edge: first indexes the sample just right of the edge in the top row, p
	 * samples lie at -1..-3 and q samples at 0..2, and the loop walks 16 rows by stride. Row i
	 * uses byte i/4 of v, so v = 0x00020001 gives strength 1 to rows 0–3 and 2 to rows 8–11, and
	 * skips rows 4–7 and 12–15.
	 */
	private static void filterLumaEdge( final byte[] pix, int first, final int v, int qp, final int stride )
	{
		final short alpha = alphaTable[ qp ];
		final byte beta = betaTable[ qp ];
		final byte[] tc0 = tc0Table[ qp ];

		for( int i = 0; i < 16; i++, first += stride )
		{
			int qp_ndx = i >> 2;
			final int bs = v >> ( qp_ndx << 3 ) & 0xff;

			if( bs == 0 )
			{
				// skip four rows; the loop step adds the last one
				i += 3;
				first += stride * 3;
				continue;
			}

			final int p0 = pix[ first + -1 ] & 0xff;
			final int q0 = pix[ first + 0 ] & 0xff;

			// A jump of alpha or more across the edge leaves the row untouched.
			if( !( Math.abs( q0 - p0 ) < alpha ) )
			{
				continue;
			}

			final int tc = tc0[ bs ] & 0xff;
			final int p1 = pix[ first + -2 ] & 0xff;
			final int q1 = pix[ first + 1 ] & 0xff;

			if( !( Math.abs( q0 - q1 ) < beta && Math.abs( p0 - p1 ) < beta ) )
			{
				continue;
			}

			final int p2 = pix[ first + -3 ] & 0xff;
			final int q2 = pix[ first + 2 ] & 0xff;

			final boolean ap = Math.abs( p0 - p2 ) < beta;
			final boolean aq = Math.abs( q0 - q2 ) < beta;

			// Correction from the four nearest samples: p1=100, p0=104, q0=120, q1=122 give (-22 +
			// 64 + 4) >> 3 = 5, which is then clamped to ±(tc plus one for each of ap and aq).
			final int delta = ( ( p1 - q1 ) + ( ( q0 - p0 ) << 2 ) + 4 ) >> 3;
			final int v1 = clip( -tc - ( ap ? 1 : 0 ) - ( aq ? 1 : 0 ),
								 tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ),
								 delta );

			pix[ first + -1 ] = ( byte ) clip( p0 + v1, 255 );
			pix[ first + 0 ] = ( byte ) clip( q0 - v1, 255 );

			// The second sample on a side moves only when that side is smooth, by at most tc, and
			// the formula reads the edge sample already updated above, so these writes must stay
			// after the edge-sample writes.
			if( ap )
			{
				pix[ first + -2 ] += ( byte ) clip( -tc, tc, ( p2 + ( pix[ first + -1 ] & 0xff ) - ( p1 << 1 ) ) >> 1 );
			}

			if( aq )
			{
				pix[ first + 1 ] += ( byte ) clip( -tc, tc, ( q2 + ( pix[ first + 0 ] & 0xff ) - ( q1 << 1 ) ) >> 1 );
			}
		}
	}

	/**
	 * Same filter as filterLumaEdge for a horizontal edge: p samples are the rows above at
	 * -stride..-3*stride, q samples the rows below, and the loop walks 16 columns, four per
	 * strength byte.
	 */
	private static void filterLumaHorizontalEdge( final byte[] pix, int first, final int v, int qp, final int stride )
	{
		final short alpha = alphaTable[ qp ];
		final byte beta = betaTable[ qp ];
		final byte[] tc0 = tc0Table[ qp ];
		for( int i = 0; i < 16; i++, first++ )
		{
			int qp_ndx = i >> 2;
			final int bs = v >> ( qp_ndx << 3 ) & 0xff;
			if( bs == 0 )
			{
				// skip four columns; the loop step adds the last one
				i += 3;
				first += 3;
				continue;
			}

			final int p0 = pix[ first + -stride ] & 0xff;
			final int q0 = pix[ first + 0 ] & 0xff;

			if( !( Math.abs( q0 - p0 ) < alpha ) )
			{
				continue;
			}

			final int tc = tc0[ bs ] & 0xff;
			final int p1 = pix[ first + -2 * stride ] & 0xff;
			final int q1 = pix[ first + stride ] & 0xff;

			if( !( Math.abs( q0 - q1 ) < beta && Math.abs( p0 - p1 ) < beta ) )
			{
				continue;
			}

			final int p2 = pix[ first + -3 * stride ] & 0xff;
			final int q2 = pix[ first + 2 * stride ] & 0xff;

			final boolean ap = Math.abs( p0 - p2 ) < beta;
			final boolean aq = Math.abs( q0 - q2 ) < beta;

			final int delta = ( ( p1 - q1 ) + ( ( q0 - p0 ) << 2 ) + 4 ) >> 3;
			final int v1 = clip( -tc - ( ap ? 1 : 0 ) - ( aq ? 1 : 0 ),
								 tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ),
								 delta );

			pix[ first + -stride ] = ( byte ) clip( p0 + v1, 255 );
			pix[ first + 0 ] = ( byte ) clip( q0 - v1, 255 );

			if( ap )
			{
				pix[ first + -2 * stride ] += ( byte ) clip( -tc, tc, ( p2 + ( pix[ first + -stride ] & 0xff ) - ( p1 << 1 ) ) >> 1 );
			}
			if( aq )
			{
				pix[ first + stride ] += ( byte ) clip( -tc, tc, ( q2 + ( pix[ first + 0 ] & 0xff ) - ( q1 << 1 ) ) >> 1 );
			}
		}
	}

	/**
	 * Used when all four strength bytes of an edge are 4. vm 0 crosses a vertical edge and walks
	 * down rows; vm 1 crosses a horizontal edge and walks along columns. nof 1 is the chroma case:
	 * each sample consumes two loop units, so 8 samples are visited, and fewer samples per side
	 * are written.
	 */
	private static void filterStrongEdge( byte[] pix, int first, int qp, int vm, int stride, int nof )
	{
		final int istride = vm != 0 ? 1 : stride;
		final int jstride = vm != 0 ? stride : 1;
		final int stride_2 = jstride << 1;
		final int stride_3 = stride_2 + jstride;
		final int stride_4 = jstride << 2;

		final short alpha = alphaTable[ qp ];
		final byte beta = betaTable[ qp ];

		for( int j1 = 0; j1 < 16; j1 += 1 + nof, first += istride )
		{
			final int p0 = pix[ first + -jstride ] & 0xff;
			final int q0 = pix[ first + 0 ] & 0xff;

			if( !( Math.abs( q0 - p0 ) < alpha ) )
			{
				continue;
			}

			final int p1 = pix[ first + -stride_2 ] & 0xff;
			final int q1 = pix[ first + jstride ] & 0xff;

			if( !( Math.abs( q0 - q1 ) < beta & Math.abs( p0 - p1 ) < beta ) )
			{
				continue;
			}

			final int tc = tc0Table[ qp ][ 4 ];
			final int p2 = pix[ first + -stride_3 ] & 0xff;
			final int q2 = pix[ first + stride_2 ] & 0xff;

			final boolean aq = Math.abs( q0 - q2 ) < beta;
			final boolean ap = Math.abs( p0 - p2 ) < beta;

			// The heavy smoothing runs only when both sides are smooth and the edge step is at
			// least 2 but below qp/4; for qp 28 that means a step of 2 to 6. Otherwise the clamped
			// correction below is used, with tc from strength column 4.
			if( ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ) == 2 && Math.abs( q0 - p0 ) >= 2 && Math.abs( q0 - p0 ) < ( qp >> 2 ) )
			{
				pix[ first + 0 ] = ( byte ) ( p1 + ( ( q1 + p0 + q0 ) << 1 ) + ( pix[ first + stride_2 ] & 0xff ) + 4 >> 3 );
				pix[ first + -jstride ] = ( byte ) ( q1 + ( ( p1 + p0 + q0 ) << 1 ) + ( pix[ first + -stride_3 ] & 0xff ) + 4 >> 3 );
				pix[ first + jstride ] = ( byte ) ( ( pix[ first + stride_3 ] & 0xff ) + ( ( ( pix[ first + stride_2 ] & 0xff ) + q0 + q1 ) << 1 ) + p0 + 4 >> 3 );
				pix[ first + -stride_2 ] = ( byte ) ( ( pix[ first + -stride_4 ] & 0xff ) + ( ( ( pix[ first + -stride_3 ] & 0xff ) + p1 + p0 ) << 1 ) + q0 + 4 >> 3 );

				if( nof == 0 )
				{
					pix[ first + -stride_3 ] = ( byte ) ( ( ( ( pix[ first + -stride_4 ] & 0xff ) + ( pix[ first + -stride_3 ] & 0xff ) ) << 1 ) + ( pix[ first + -stride_3 ] & 0xff ) + p1 + p0 + q0 + 4 >> 3 );
					pix[ first + stride_2 ] = ( byte ) ( ( ( pix[ first + stride_3 ] & 0xff ) + ( pix[ first + stride_2 ] & 0xff ) << 1 ) + ( pix[ first + stride_2 ] & 0xff ) + q1 + p0 + q0 + 4 >> 3 );
				}
			}
			else
			{
				final int delta = ( ( p1 - q1 ) + ( ( q0 - p0 ) << 2 ) + 4 ) >> 3;
				final int v = clip( -( tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ) ),
									( tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ) ),
									delta );
				pix[ first + -jstride ] = ( byte ) clip( p0 + v, 255 );
				pix[ first + 0 ] = ( byte ) clip( q0 - v, 255 );

				if( nof == 0 )
				{
					if( ap )
					{
						pix[ first + -stride_2 ] += ( byte ) clip( -tc, tc, ( p2 + ( pix[ first + -jstride ] & 0xff ) - ( p1 << 1 ) ) >> 1 );
					}

					if( aq )
					{
						pix[ first + jstride ] += ( byte ) clip( -tc, tc, ( q2 + ( pix[ first + 0 ] & 0xff ) - ( q1 << 1 ) ) >> 1 );
					}
				}
			}
		}
	}

	/**
	 * Vertical chroma edge with 8 rows, each consuming two loop units, so rows 0–1 use byte 0 of
	 * v, rows 2–3 byte 1, and so on. Only the two samples touching the edge change; here p1 and q1
	 * name those and p0, q0 the next ones out, the reverse of the luma naming.
	 */
	private static void filterChromaEdge( final byte[] pix, int first, final int v, int qp, final int stride )
	{
		final short alpha = alphaTable[ qp ];
		final byte beta = betaTable[ qp ];
		final byte[] tc0 = tc0Table[ qp ];

		// each chroma row stands for two of the sixteen strength entries
		for( int i = 0; i < 16; i += 2, first += stride )
		{
			int qp_ndx = i >> 2;
			final int ftm_ndx = v >> ( qp_ndx << 3 ) & 0xff;
			if( ftm_ndx == 0 )
			{
				i += 2;
				first += stride;
				continue;
			}

			final int p1 = pix[ first + -1 ] & 0xff;
			final int q1 = pix[ first + 0 ] & 0xff;

			if( !( Math.abs( q1 - p1 ) < alpha ) )
			{
				continue;
			}

			final int tc = tc0[ ftm_ndx ] & 0xff;
			final int p0 = pix[ first + -2 ] & 0xff;
			final int q0 = pix[ first + 1 ] & 0xff;

			if( !( Math.abs( q1 - q0 ) < beta & Math.abs( p1 - p0 ) < beta ) )
			{
				continue;
			}

			final int p2 = pix[ first + -3 ] & 0xff;
			final int q2 = pix[ first + 2 ] & 0xff;

			final boolean ap = Math.abs( p2 - p1 ) < beta;
			final boolean aq = Math.abs( q2 - q1 ) < beta;

			final int delta = ( ( p0 - q0 ) + ( ( q1 - p1 ) << 2 ) + 4 ) >> 3;
			final int v1 = clip( -( tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ) ),
								 tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ),
								 delta );

			pix[ first + -1 ] = ( byte ) clip( p1 + v1, 255 );
			pix[ first + 0 ] = ( byte ) clip( q1 - v1, 255 );
		}
	}

	/**
	 * Horizontal counterpart of filterChromaEdge, walking 8 columns with two loop units each and
	 * reading samples a stride apart above and below the edge.
	 */
	private static void filterChromaHorizontalEdge( final byte[] pix, int first, final int v, int qp, final int stride )
	{
		final int stride_2 = stride << 1;
		final int stride_3 = stride + stride_2;
		final short alpha = alphaTable[ qp ];
		final byte beta = betaTable[ qp ];
		final byte[] tc0 = tc0Table[ qp ];

		// each chroma column stands for two of the sixteen strength entries
		for( int i = 0; i < 16; i += 2, ++first )
		{
			final int bs = v >> ( ( i >> 2 ) << 3 ) & 0xff;
			if( bs == 0 )
			{
				i += 2;
				++first;
				continue;

			}

			final int p1 = pix[ first + -stride ] & 0xff;
			final int q1 = pix[ first + 0 ] & 0xff;

			if( !( Math.abs( q1 - p1 ) < alpha ) )
			{
				continue;
			}

			final int tc = tc0[ bs ] & 0xff;
			final int p0 = pix[ first + -stride_2 ] & 0xff;
			final int q0 = pix[ first + stride ] & 0xff;

			if( !( Math.abs( q1 - q0 ) < beta & Math.abs( p1 - p0 ) < beta ) )
			{
				continue;
			}

			final int p2 = pix[ first + -stride_3 ] & 0xff;
			final int q2 = pix[ first + stride_2 ] & 0xff;

			final boolean ap = Math.abs( p2 - p1 ) < beta;
			final boolean aq = Math.abs( q2 - q1 ) < beta;

			final int delta = ( ( p0 - q0 ) + ( ( q1 - p1 ) << 2 ) + 4 ) >> 3;
			final int v1 = clip( -( tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ) ),
								 tc + ( ap ? 1 : 0 ) + ( aq ? 1 : 0 ),
								 delta );

			pix[ first + -stride ] = ( byte ) clip( p1 + v1, 255 );
			pix[ first + 0 ] = ( byte ) clip( q1 - v1, 255 );
		}
	}

	/**
	 * first and first_c are this macroblock's top-left sample offsets; width 176, mbx 2 and mby 1
	 * give 16*176+32 = 2848 and 8*88+16 = 720. v[0..3] hold vertical edges at x offsets 0, 4, 8,
	 * 12 and v[4..7] horizontal edges at those y offsets.
	 */
	private void filterMacroblock( int mbx, int mby )
	{
		final int[] v = new int[ 8 ];
		final int qp = ArrayUtil.max( 0, context.qp );
		final int qpc = DeblockTables.chromaQp[ qp + 8 ];
		final int stride = context.width;
		final int stride_c = stride >> 1;
		final int first = mby * 16 * stride + mbx * 16;
		final int first_c = mby * 8 * stride_c + mbx * 8;
		computeStrengths( v, mby * ( stride >> 4 ) + mbx, mbx, mby, stride );

		// The left and top macroblock edges are skipped in the first column and first row, where
		// no neighbour lies to the left or above.
		if( mbx != 0 )
		{
			if( v[ 0 ] != 0 )
			{
				// 67372036 is 0x04040404, every strength byte equal to 4, which selects the strong
				// filter for the whole edge.
				if( v[ 0 ] == 67372036 )
				{
					filterStrongEdge( context.lumaPlane, first, qp, 0, stride, 0 );
				}
				else
				{
					filterLumaEdge( context.lumaPlane, first, v[ 0 ], qp, stride );
				}
			}
		}

		for( int q = 1; q < 4; q++ )
		{
			if( v[ q ] != 0 )
			{
				filterLumaEdge( context.lumaPlane, first + ( q << 2 ), v[ q ], qp, stride );
			}
		}

		if( mby != 0 )
		{
			if( v[ 4 ] != 0 )
			{
				if( v[ 4 ] == 67372036 )
				{
					filterStrongEdge( context.lumaPlane, first, qp, 1, stride, 0 );
				}
				else
				{
					filterLumaHorizontalEdge( context.lumaPlane, first, v[ 4 ], qp, stride );
				}
			}
		}

		for( int q = 1; q < 4; q++ )
		{
			if( v[ 4 + q ] != 0 )
			{
				filterLumaHorizontalEdge( context.lumaPlane, first + ( q << 2 ) * stride, v[ 4 + q ], qp, stride );
			}
		}

		// Chroma filters edges 0 and 2 in each direction, at offsets 0 and 4 of its 8×8 block,
		// taking strengths from v[0], v[2], v[4] and v[6].
		for( int h = 0; h < 2; h++ )
		{
			if( mbx != 0 )
			{
				if( v[ 0 ] != 0 )
				{
					if( v[ 0 ] == 67372036 )
					{
						filterStrongEdge( context.chromaPlanes[ h ], first_c, qpc, 0, stride_c, 1 );
					}
					else
					{
						filterChromaEdge( context.chromaPlanes[ h ], first_c, v[ 0 ], qpc, stride_c );
					}
				}
			}

			if( v[ 2 ] != 0 )
			{
				filterChromaEdge( context.chromaPlanes[ h ], first_c + 4, v[ 2 ], qpc, stride_c );
			}

			if( mby != 0 )
			{
				if( v[ 4 ] != 0 )
				{
					if( v[ 4 ] == 67372036 )
					{
						filterStrongEdge( context.chromaPlanes[ h ], first_c, qpc, 1, stride_c, 1 );
					}
					else
					{
						filterChromaHorizontalEdge( context.chromaPlanes[ h ], first_c, v[ 4 ], qpc, stride_c );
					}
				}
			}

			if( v[ 6 ] != 0 )
			{
				filterChromaHorizontalEdge( context.chromaPlanes[ h ], first_c + 4 * stride_c, v[ 6 ], qpc, stride_c );
			}
		}
	}

// class DeblockFilter
}
