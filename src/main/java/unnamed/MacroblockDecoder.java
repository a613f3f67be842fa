package unnamed;

/**
 * predModeTable is indexed [top mode + 1][left mode + 1][rank], with -1 for a missing neighbour
 * selecting row 0. blockPosTable gives the two ranks for each code number, ordered by rank sum, so
 * code 4 gives ranks 1 and 1. Its 36 entries are why read codes must be 0..35.
 */
public final class MacroblockDecoder {
	// table for Intra_4x4 and Intra_8x8 prediction modes
	public static byte[][][] predModeTable = {
		{ // [0]
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 4, 5, 0, 0, 0 },
			{ 0, 4, 5, 0, 0, 0 },
			{ 0, 4, 5, 0, 0, 0 },
			{ 0, 4, 5, 0, 0, 0 },
			{ 4, 0, 5, 0, 0, 0 },
			{ 5, 0, 4, 0, 0, 0 }
		},
		{ // [1]
			{ 0, 2, 1, 0, 0, 0 },
			{ 0, 4, 1, 3, 5, 2 },
			{ 0, 1, 4, 3, 2, 5 },
			{ 0, 1, 2, 3, 4, 5 },
			{ 3, 0, 4, 1, 5, 2 },
			{ 4, 0, 3, 5, 1, 2 },
			{ 5, 4, 0, 3, 1, 2 }
		},
		{ // [2]
			{ 1, 0, 2, 0, 0, 0 },
			{ 1, 0, 4, 3, 2, 5 },
			{ 1, 0, 2, 4, 3, 5 },
			{ 1, 0, 2, 3, 4, 5 },
			{ 3, 1, 0, 4, 2, 5 },
			{ 4, 0, 1, 5, 3, 2 },
			{ 0, 1, 5, 4, 3, 2 }
		},
		{ // [3]
			{ 2, 0, 1, 0, 0, 0 },
			{ 2, 3, 0, 4, 1, 5 },
			{ 2, 0, 3, 1, 4, 5 },
			{ 2, 1, 0, 3, 4, 5 },
			{ 2, 3, 1, 0, 5, 4 },
			{ 2, 4, 0, 3, 5, 1 },
			{ 2, 0, 1, 4, 5, 3 }
		},
		{ // [4]
			{ 0, 1, 2, 0, 0, 0 },
			{ 3, 0, 4, 2, 1, 5 },
			{ 0, 3, 2, 1, 4, 5 },
			{ 3, 0, 2, 1, 4, 5 },
			{ 3, 0, 4, 2, 1, 5 },
			{ 4, 3, 0, 5, 1, 2 },
			{ 5, 3, 0, 4, 1, 2 }
		},
		{ // [5]
			{ 0, 1, 2, 0, 0, 0 },
			{ 0, 4, 3, 1, 5, 2 },
			{ 0, 4, 1, 3, 2, 5 },
			{ 0, 4, 2, 1, 3, 5 },
			{ 4, 0, 3, 5, 1, 2 },
			{ 4, 0, 3, 5, 1, 2 },
			{ 4, 5, 0, 3, 1, 2 }
		},
		{ // [6]
			{ 0, 1, 2, 0, 0, 0 },
			{ 0, 4, 3, 5, 1, 2 },
			{ 0, 1, 4, 3, 5, 2 },
			{ 0, 1, 3, 2, 4, 5 },
			{ 3, 0, 5, 4, 1, 2 },
			{ 4, 0, 5, 3, 1, 2 },
			{ 5, 0, 4, 1, 3, 2 }
		}
	};
	// code number to mode index of the first and second block of a pair
	public static byte[][] blockPosTable = {
		{ 0, 0 }, { 1, 0 }, { 0, 1 }, { 0, 2 }, { 1, 1 }, { 2, 0 }, { 3, 0 },
		{ 2, 1 }, { 1, 2 }, { 0, 3 }, { 0, 4 }, { 1, 3 }, { 2, 2 }, { 3, 1 },
		{ 4, 0 }, { 5, 0 }, { 4, 1 }, { 3, 2 }, { 2, 3 }, { 1, 4 }, { 0, 5 },
		{ 1, 5 }, { 2, 4 }, { 3, 3 }, { 4, 2 }, { 5, 1 }, { 5, 2 }, { 4, 3 },
		{ 3, 4 }, { 2, 5 }, { 3, 5 }, { 4, 4 }, { 5, 3 }, { 5, 4 }, { 4, 5 },
		{ 5, 5 }
	};
	// coefficient scan for non-intra 4x4 blocks and chroma AC
	public static int zigzag4x4[] = { 0, 4, 1, 2, 5, 8, 12, 9, 6, 3, 7, 10, 13, 14, 11,
		15 };
	// coefficient scan for intra 4x4 blocks
	public static int fieldScan4x4[] = { 0, 4, 8, 9, 10, 12, 13, 14, 1, 2, 5, 6, 3, 7,
		11, 15 };
	// {4x4 sub-block, coefficient} scan for non-intra 8x8 blocks
	public static byte zigzag8x8[][] = { { 0, 0 }, { 0, 9 }, { 0, 10 }, { 1, 2 },
		{ 2, 1 }, { 0, 5 }, { 1, 11 }, { 3, 8 }, { 1, 12 }, { 0, 15 },
		{ 2, 11 }, { 3, 3 }, { 1, 7 }, { 3, 4 }, { 2, 14 }, { 3, 13 },
		{ 0, 8 }, { 1, 0 }, { 0, 3 }, { 1, 9 }, { 1, 10 }, { 0, 6 }, { 2, 2 },
		{ 3, 1 }, { 1, 5 }, { 1, 6 }, { 3, 2 }, { 2, 12 }, { 1, 15 },
		{ 3, 11 }, { 2, 7 }, { 3, 14 }, { 0, 1 }, { 1, 8 }, { 0, 4 }, { 2, 0 },
		{ 1, 3 }, { 0, 13 }, { 2, 9 }, { 2, 10 }, { 0, 14 }, { 1, 13 },
		{ 3, 9 }, { 2, 5 }, { 2, 6 }, { 3, 12 }, { 2, 15 }, { 3, 7 },
		{ 0, 2 }, { 1, 1 }, { 0, 11 }, { 2, 8 }, { 0, 12 }, { 1, 4 }, { 3, 0 },
		{ 2, 3 }, { 0, 7 }, { 2, 4 }, { 3, 10 }, { 1, 14 }, { 2, 13 },
		{ 3, 5 }, { 3, 6 }, { 3, 15 } };
	// {4x4 sub-block, coefficient} scan for intra 8x8 blocks
	public static byte fieldScan8x8[][] = { { 0, 0 }, { 1, 1 }, { 2, 8 }, { 2, 9 },
		{ 2, 10 }, { 3, 2 }, { 2, 12 }, { 3, 5 }, { 0, 1 }, { 0, 3 },
		{ 0, 12 }, { 1, 4 }, { 0, 14 }, { 1, 13 }, { 1, 15 }, { 2, 7 },
		{ 0, 8 }, { 1, 2 }, { 2, 1 }, { 3, 0 }, { 2, 3 }, { 3, 9 }, { 3, 4 },
		{ 3, 6 }, { 0, 2 }, { 0, 4 }, { 0, 5 }, { 1, 11 }, { 0, 7 }, { 2, 5 },
		{ 2, 6 }, { 2, 15 }, { 1, 0 }, { 1, 9 }, { 1, 10 }, { 3, 8 },
		{ 2, 4 }, { 3, 10 }, { 3, 11 }, { 3, 13 }, { 0, 9 }, { 0, 11 },
		{ 0, 6 }, { 1, 12 }, { 0, 15 }, { 1, 14 }, { 2, 13 }, { 3, 7 },
		{ 1, 8 }, { 2, 0 }, { 2, 2 }, { 3, 1 }, { 2, 11 }, { 3, 3 },
		{ 3, 12 }, { 3, 14 }, { 0, 10 }, { 1, 3 }, { 0, 13 }, { 1, 5 },
		{ 1, 6 }, { 1, 7 }, { 2, 14 }, { 3, 15 } };

	// these two functions could be inlined
	private static boolean isBSkipCandidate(DecoderContext ctx,
			ShortOffset mb) {
		// Slice type 3 is B, 0 is P and 2 is I, as parseMbType uses them.
		if (mb.mbType == 0 && ctx.picType == 3) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isPSkipCandidate(DecoderContext ctx, ShortOffset mb) {
		if (mb.mbType == 0 && ctx.picType == 0) {
			return true;
		} else {
			return false;
		}
	}

	// check if current MB is Intra predicted
	private static boolean isIntraMacroblock(ShortOffset mb) {
		// 9 is the only intra type parseMbType produces.
		if (mb.mbType == 9) {
			return true;
		} else {
			return false;
		}
	}

	// parse MB type and get composite MB type
	private static boolean parseMbType(DecoderContext ctx) {
		ShortOffset mb = ctx.mbs[ctx.mbIdx];
		short mbType = mb.mbType;
		// P slice
		if (ctx.picType == 0) {
			// After the shift in decodeMacroblock, 0 is a skip and 1..3 are inter types. Codes 4
			// and 5 are rejected, and 6 becomes intra type 9.
			if (mbType < 4) {
				mb.mbType = mbType;
				ctx.predFlags = 0;
			} else if (mbType == 6) {
				mb.mbType = 9;
				ctx.predFlags = -1;
			} else {
				ConsoleLog
						.printText("macroblock type is error\n" + mbType);
				return false;
			}
		} else {
			if (ctx.picType == 2) {
				// I slice
				if (mbType != 0) {
					ConsoleLog.printLine("macroblock type is error:"
							+ mbType);
					return false;
				} else {
					mb.mbType = 9;
					ctx.predFlags = -1;
				}
			} else {
				// B slices
				int t1[] = { 0, 0, 1, 2 };
				int t2;
				if (mbType == 0) {
					t2 = 0;
					ctx.predFlags = 2;
				} else if (mbType == 23) {
					t2 = 9;
					ctx.predFlags = -1;
				} else if (mbType > 0 && mbType < 4) {
					t2 = 1;
					// B types 1, 2, 3 select list 0, list 1 or both. Type 0 is bidirectional and
					// 23 is intra.
					ctx.predFlags = t1[mbType];
				} else {
					ConsoleLog.printLine("macroblock type is error:"
							+ mbType);
					return false;
				}
				mb.mbType = (short) t2;
			}
		}
		return true;
	}

	// predict motion vector, output mvContext
	private static int predictMotionVectorContext(byte[] mvFlags, int flagIdx,
			byte[] mvs, int mvIdx, int xPos, int yPos, int mbWidth) {
		// initialize reference indices
		byte refIdx0, refIdx1, refIdx2;
		// get neighbor availability
		int topAvailable = (yPos != 0) ? 1 : 0;
		int leftAvailable = (xPos != 0) ? 1 : 0;
		int topLeftAvailable = topAvailable & leftAvailable;
		int topRightAvailable = (xPos < mbWidth - 1 && yPos != 0) ? 1 : 0;
		// get neighbor reference indices
		refIdx0 = (leftAvailable != 0) ? mvFlags[flagIdx - 1] : -1;
		refIdx1 = (topAvailable != 0) ? mvFlags[flagIdx - mbWidth] : -1;
		refIdx2 = (topLeftAvailable != 0) ? mvFlags[flagIdx - mbWidth - 1] : -1;
		// The top-right neighbour replaces the top-left one whenever it exists, both here and for
		// the vector below.
		refIdx2 = (topRightAvailable != 0) ? mvFlags[flagIdx - mbWidth + 1]
				: refIdx2;
		// set context
		int mvContext = (refIdx0 == -1 && refIdx1 == -1 && refIdx2 == -1) ? 1
				: 0;
		// calculate prediction mv
		byte predMv = 0;
		if (mvContext == 0) {
			// neighbor reference idx switch code
			int refSwitch = 0;
			// With reference indices of only 0 or -1, a sum of -2 means exactly one neighbour has
			// index 0. Because ~0 is all ones, refSwitch becomes 1, 2 or 3 for the left, top or
			// diagonal neighbour alone, and that vector is copied instead of the median.
			if (refIdx0 + refIdx1 + refIdx2 == -2) {
				refSwitch = (~(refIdx0) & 0x1) + (~(refIdx1) & 0x2)
						+ (~(refIdx2) & 0x3);
			}
			// calculate for x & y component
			int idx = 0;
			// Vectors are stored as x, y byte pairs, so one position left is -2 and one row up is
			// -2 * mbWidth. idx 0 then 1 handles x then y.
			int tmp = mbWidth << 1;
			do {
				byte mvc0 = (leftAvailable != 0) ? mvs[mvIdx - 2 + idx] : 0;
				byte mvc1 = (topAvailable != 0) ? mvs[mvIdx - tmp + idx] : 0;
				byte mvc2 = (topLeftAvailable != 0) ? mvs[mvIdx - tmp - 2 + idx]
						: 0;
				byte mvc3 = (topRightAvailable != 0) ? mvs[mvIdx - tmp + 2
						+ idx] : mvc2;
				switch (refSwitch) {
				case 0:
					if (topLeftAvailable != 0 || topAvailable != 0
							|| topRightAvailable != 0) {
						// This is the median of left, top and diagonal, so 3, 7, 5 gives 5. With
						// no upper neighbour the left vector is taken as is.
						if (mvc0 > mvc1) {
							if (mvc0 > mvc3) {
								predMv = (mvc1 > mvc3) ? mvc1 : mvc3;
							} else {
								predMv = mvc0;
							}
						} else {
							if (mvc1 > mvc3) {
								predMv = (mvc0 > mvc3) ? mvc0 : mvc3;
							} else {
								predMv = mvc1;
							}
						}
					} else {
						predMv = mvc0;
					}
					break;
				case 1:
					predMv = mvc0;
					break;
				case 2:
					predMv = mvc1;
					break;
				case 3:
					predMv = mvc3;
					break;
				default:
					// keep the previous value
					break;
				}
				mvs[mvIdx + idx] = predMv;
			} while (++idx < 2);
		} else {
			// All three neighbours missing or at index -1 gives context 1 and a zero predictor.
			mvs[mvIdx] = 0;
			mvs[mvIdx + 1] = 0;
		}
		return mvContext;
	}

	// decode MVD and calculate final MV
	private static int readMotionVectors(DecoderContext ctx) {
		BitReader gb = ctx.bits;
		// macroblock position and frame size in macroblocks
		int curX = (ctx.pixelX) >> 4;
		int curY = (ctx.pixelY) >> 4;
		int widthInMB = (ctx.width) >> 4;
		int heightInMB = (ctx.height) >> 4;
		int curIdx = curX + (curY * widthInMB);
		if (ctx.picType == 0) { // P slice
			int curIdxMv = curIdx << 1;
			// predict mv
			predictMotionVectorContext(ctx.refFrames.mbModes, curIdx,
					ctx.refFrames.motionVectors, curIdxMv, curX, curY, widthInMB);
			// decode motion vectors
			ctx.refFrames.motionVectors[curIdxMv] += gb.readSignedValue();
			// Compound assignment to a byte narrows silently, so a sum outside -128..127 wraps
			// before the range check sees it.
			ctx.refFrames.motionVectors[curIdxMv + 1] += gb.readSignedValue();
			// write reference index
			ctx.refFrames.mbModes[curIdx] = 0;
			// check the mv range
			int mvX = (curX << 6) + 64 + ctx.refFrames.motionVectors[curIdxMv];
			int mvY = (curY << 6) + 64 + ctx.refFrames.motionVectors[curIdxMv + 1];
			// Positions count 64 per macroblock. With widthInMB 2 and curX 1, mv -128 gives mvX 0
			// and passes, while -129 fails. The upper bound is 2*64+112 = 240. On failure the
			// vector stays stored.
			if (mvX < 0 || mvX >= (widthInMB << 6) + 128 - 16 || mvY < 0
					|| mvY >= (heightInMB << 6) + 128 - 16) {
				return 0;
			}
		} else { // B slice
			// predFlags 0 reads list 0 only, 1 reads list 1 only, and 2 reads both. Both lists use
			// the same index into their own arrays.
			int curIdxMv0 = curIdx << 1;
			int curIdxMv1 = curIdx << 1;
			int curIdx0 = curIdx;
			int curIdx1 = curIdx;
			// List0
			if (ctx.predFlags == 0 || ctx.predFlags == 2) {
				// predict mv
				predictMotionVectorContext(ctx.mvFlagsL0, curIdx0, ctx.mvsL0,
						curIdxMv0, curX, curY, widthInMB);
				// decode motion vectors and write reference index
				ctx.mvsL0[curIdxMv0] += gb.readSignedValue();
				ctx.mvsL0[curIdxMv0 + 1] += gb.readSignedValue();
				ctx.mvFlagsL0[curIdx0] = 0;
				// check the mv range
				int mvX = (curX << 6) + 64 + ctx.mvsL0[curIdxMv0];
				int mvY = (curY << 6) + 64 + ctx.mvsL0[curIdxMv0 + 1];
				if (mvX < 0 || mvX >= (widthInMB << 6) + 128 - 16 || mvY < 0
						|| mvY >= (heightInMB << 6) + 128 - 16) {
					return 0;
				}
			}
			// List1
			if (ctx.predFlags == 1 || ctx.predFlags == 2) {
				// predict mv
				predictMotionVectorContext(ctx.mvFlagsL1, curIdx1, ctx.mvsL1,
						curIdxMv1, curX, curY, widthInMB);
				// decode motion vectors and write reference index
				ctx.mvsL1[curIdxMv1] += gb.readSignedValue();
				ctx.mvsL1[curIdxMv1 + 1] += gb.readSignedValue();
				ctx.mvFlagsL1[curIdx1] = 0;
				// check the mv range
				int mvX = (curX << 6) + 64 + ctx.mvsL1[curIdxMv1];
				int mvY = (curY << 6) + 64 + ctx.mvsL1[curIdxMv1 + 1];
				if (mvX < 0 || mvX >= (widthInMB << 6) + 128 - 16 || mvY < 0
						|| mvY >= (heightInMB << 6) + 128 - 16) {
					return 0;
				}
			}
		}
		return 1;
	}

	// scale motion vectors for B-skip
	private static void scaleMotionVectors(DecoderContext ctx, int curX,
			int curY) {
		int scaleFwd = ctx.weightNum;
		int scaleBwd = ctx.weightDen;
		int curIdx = (curX + curY * ((ctx.width) >> 4)) << 1;
		// Integer division truncates toward zero, so weightNum 1, weightDen 2 and mv 10 give
		// forward 5 and backward -5. weightDen 0 throws ArithmeticException.
		ctx.scaledFwd[curIdx + 0] = (byte) ((scaleFwd * ctx.refFrames.motionVectors[curIdx + 0]) / scaleBwd);
		ctx.scaledFwd[curIdx + 1] = (byte) ((scaleFwd * ctx.refFrames.motionVectors[curIdx + 1]) / scaleBwd);
		ctx.scaledBwd[curIdx + 0] = (byte) (((scaleFwd - scaleBwd) * ctx.refFrames.motionVectors[curIdx + 0]) / scaleBwd);
		ctx.scaledBwd[curIdx + 1] = (byte) (((scaleFwd - scaleBwd) * ctx.refFrames.motionVectors[curIdx + 1]) / scaleBwd);
		// round the scaled mvs to even values
		if ((ctx.encoderFlags & 3) == 0) {
			// /2*2 truncates toward zero, so 5 becomes 4 and -5 becomes -4.
			ctx.scaledFwd[curIdx + 0] = (byte) ((ctx.scaledFwd[curIdx + 0] / 2) * 2);
			ctx.scaledFwd[curIdx + 1] = (byte) ((ctx.scaledFwd[curIdx + 1] / 2) * 2);
			ctx.scaledBwd[curIdx + 0] = (byte) ((ctx.scaledBwd[curIdx + 0] / 2) * 2);
			ctx.scaledBwd[curIdx + 1] = (byte) ((ctx.scaledBwd[curIdx + 1] / 2) * 2);
		}
	}

	// read the motion vectors and the reference indices
	private static int readMotionInfo(DecoderContext ctx) {
		int curX = ctx.mbCol;
		int curY = ctx.mbRow;
		int widthInMB = (ctx.width) >> 4;

		short mbType = ctx.mbs[ctx.mbIdx].mbType; // get mb type
		// check mb skipping cases
		if (mbType == 0) { // skipped MB
			if (ctx.picType == 3) { // B-skip
				scaleMotionVectors(ctx, curX, curY);
			} else { // P-skip
				ctx.refFrames.mbModes[curY * widthInMB + curX] = 0;
			}
		} else if (mbType != 9) { // not Intra MB
			// read motion vectors
			if (readMotionVectors(ctx) == 0) {
				ConsoleLog.printLine("ERROR! H264_readMotionInfoFromNAL");
				return 0;
			}
		}
		return 1;
	}

	// read intra pred modes on the 8x8 block grid
	private static int readIntra8x8PredModes(DecoderContext ctx) {
		BitReader gb = ctx.bits;
		int curX = ctx.pixelX >> 3;
		int curY = ctx.pixelY >> 3;
		int widthInMB = (ctx.width) >> 3;
		int curIdx;
		int predMode, predI, predJ;
		int i;
		byte pred4x4A, pred4x4B;
		short mbType = ctx.mbs[ctx.mbIdx].mbType;

		if (mbType == 9) { // Intra_8x8
			curIdx = curY * widthInMB + curX;
			// Each of the two reads covers one row, giving the modes of two horizontally adjacent
			// blocks.
			for (i = 0; i < 2; i++, curIdx += widthInMB) {
				predMode = gb.readValue();
				if (predMode < 0 || predMode > 35) { // check if mode is out of range
					ConsoleLog.printLine("ERROR!!! ipred[" + i + "] = "
							+ predMode + "(pos: " + curX + curY + ")");
					return 0;
				} else {
					predI = curX;
					predJ = curY + i % 2;
					// predict pred mode
					// read left
					pred4x4A = (byte) ((predI > 0) ? ctx.predModes[curIdx - 1]
							: -1);
					// read top
					pred4x4B = (byte) ((predJ > 0) ? ctx.predModes[curIdx
							- widthInMB] : -1);
					// The first block predicts from left and top. The second block takes the first
					// block's new mode as its left neighbour, so this write must come first.
					ctx.predModes[curIdx] = predModeTable[pred4x4B + 1][pred4x4A + 1][blockPosTable[predMode][0]];
					// read top-right
					pred4x4B = (byte) ((predJ > 0) ? ctx.predModes[curIdx
							- widthInMB + 1] : -1);
					// This reads the mode above the second block. For the second row (i = 1) the
					// first row is always the top.
					ctx.predModes[curIdx + 1] = predModeTable[pred4x4B + 1][ctx.predModes[curIdx] + 1][blockPosTable[predMode][1]];
				}
			}
		} else { // set pred mode to DC
			curIdx = curY * widthInMB + curX;
			ctx.predModes[curIdx] = 0;
			ctx.predModes[curIdx + 1] = 0;
			ctx.predModes[curIdx + widthInMB] = 0;
			ctx.predModes[curIdx + widthInMB + 1] = 0;
		}
		return 1;
	}

	// read intra pred modes for 4x4 block
	private static int readIntra4x4PredModes(DecoderContext ctx) {
		BitReader gb = ctx.bits;
		ShortOffset mb = ctx.mbs[ctx.mbIdx];
		int curX = ctx.pixelX >> 2;
		int curY = ctx.pixelY >> 2;
		int widthInMB = (ctx.width) >> 2;
		int curIdx;
		int predMode, predI, predJ;
		int i;
		byte pred4x4A, pred4x4B;

		if (mb.mbType == 9) { // Intra_4x4
			for (i = 0; i < 8; i++) {
				predMode = gb.readValue();
				if (predMode < 0 || predMode > 35) {
					ConsoleLog.printLine("ERROR!!! ipred[" + i + "] = "
							+ predMode);
					return 0;
				}
				// The pairs go quadrant by quadrant, top pair before bottom. i = 0..3 start at
				// column, row (0,0), (0,1), (2,0), (2,1), so the left and top neighbours of each
				// pair are already set.
				predI = curX + ((i % 4) / 2) * 2;
				predJ = curY + (i / 4) * 2 + i % 2;
				// predict pred mode
				curIdx = predJ * widthInMB + predI;
				// read left
				pred4x4A = (byte) ((predI > 0) ? ctx.predModes[curIdx - 1] : -1);
				// read top
				pred4x4B = (byte) ((predJ > 0) ? ctx.predModes[curIdx
						- widthInMB] : -1);
				ctx.predModes[curIdx] = predModeTable[pred4x4B + 1][pred4x4A + 1][blockPosTable[predMode][0]];
				// read top-right
				pred4x4B = (byte) ((predJ > 0) ? ctx.predModes[curIdx
						- widthInMB + 1] : -1);
				ctx.predModes[curIdx + 1] = predModeTable[pred4x4B + 1][ctx.predModes[curIdx] + 1][blockPosTable[predMode][1]];
			}
		} else { // set pred mode to DC
			curIdx = curY * widthInMB + curX;
			ctx.predModes[curIdx + 0] = 0;
			ctx.predModes[curIdx + 1] = 0;
			ctx.predModes[curIdx + 2] = 0;
			ctx.predModes[curIdx + 3] = 0;
			curIdx += widthInMB;
			ctx.predModes[curIdx + 0] = 0;
			ctx.predModes[curIdx + 1] = 0;
			ctx.predModes[curIdx + 2] = 0;
			ctx.predModes[curIdx + 3] = 0;
			curIdx += widthInMB;
			ctx.predModes[curIdx + 0] = 0;
			ctx.predModes[curIdx + 1] = 0;
			ctx.predModes[curIdx + 2] = 0;
			ctx.predModes[curIdx + 3] = 0;
			curIdx += widthInMB;
			ctx.predModes[curIdx + 0] = 0;
			ctx.predModes[curIdx + 1] = 0;
			ctx.predModes[curIdx + 2] = 0;
			ctx.predModes[curIdx + 3] = 0;
		}
		return 1;
	}

	// decode Macroblock
	public static int decodeMacroblock(DecoderContext ctx, short[][][] coeffs) {
		ShortOffset mb = ctx.mbs[ctx.mbIdx];
		BitReader gb = ctx.bits;
		ctx.cbp = 0;
		mb.codedBlocks = 0;
		// read macroblock type
		if (ctx.picType == 2) { // I slice
			mb.mbType = (short) gb.readValue();
		} else {
			// skipRun -1 means a new run length must be read. A run of N skips N macroblocks, and
			// the next one is coded and leaves -1, so run 2 gives skip, skip, coded.
			if (ctx.skipRun == -1) {
				ctx.skipRun = gb.readValue();
			}
			if (ctx.skipRun == 0) { // not skip
				mb.mbType = (short) gb.readValue();
				if (ctx.picType == 0) {
					// P codes are shifted up by one so type 0 stays a skipped macroblock.
					mb.mbType++;
				}
				ctx.skipRun--;
			} else { // skip
				ctx.skipRun--;
				mb.mbType = 0;
			}
		}

		// parse mb type
		if (!parseMbType(ctx)) {
			return -1;
		}

		if (readMotionInfo(ctx) == 0) {// read MV and reference index
			return -1;
		}

		// Flag bit 8 selects the 8x8 grid for both the intra modes and the luma coefficients.
		// Modes are written for every macroblock, so non-intra ones leave DC for later neighbours.
		if ((ctx.encoderFlags & 8) != 0) {
			// read and pred intra pred modes for 8x8
			if (readIntra8x8PredModes(ctx) == 0) {
				return -1;
			}
		} else {
			// read and pred intra pred modes for 4x4
			if (readIntra4x4PredModes(ctx) == 0) {
				return -1;
			}
		}

		// process P/B skip MBs
		if (isBSkipCandidate(ctx, mb)) {
			// B codes are not shifted, so a coded type 0 matches a skip. skipRun tells them apart:
			// a coded one leaves -1 and goes on to the residual, while a skip leaves 0 or more and
			// returns here.
			if (ctx.skipRun >= 0) {
				return 1;
			}
		} else if (isPSkipCandidate(ctx, mb)) {
			// Returns 0 for a P skip, 1 for a B skip or a finished macroblock, and -1 on a parse
			// error.
			return 0;
		}

		int isInter = 0;
		if (!isIntraMacroblock(mb)) {
			isInter = 1;
		}
		// read CBP
		ctx.cbp = gb.readCbp(isInter);
		if (ctx.cbp == 0) { // exit with no coded pels
			return 1;
		} else if (ctx.cbp == -1) {
			ConsoleLog.printLine("ERROR!!! cbp error!");
			return -1;
		}

		// read transform coeffients
		readResidualCoeffs(ctx, coeffs);
		return 1;
	}

	// get transform coeffients of luma blocks for 4x4 transform
	private static void readLuma4x4Coeffs(DecoderContext ctx,
			short[][][] transCoeffs) {
		ShortOffset mb = ctx.mbs[ctx.mbIdx];
		BitReader gb = ctx.bits;
		int cbp = ctx.cbp;
		int coefN; // bit mask of 4x4 blocks with coded coefficients
		Position codeInfo = new Position();

		// initialize variables
		coefN = 0;
		int stepN = 1; // cbp bit of the current 8x8 block
		int j;
		int k;
		int l;
		int pos;
		int intraFlag = (mb.mbType == 9) ? 1 : 0;
		// Intra blocks with qp below 24 send each 4x4 block as two halves of up to eight
		// values. Otherwise one run of up to 16 is sent in zigzag order. transCoeffs[l][m] is row
		// l, column m of the 4x4 blocks.
		if (intraFlag != 0 && ctx.qp < 24) {
			// fill in blocks in a 4x4 Macroblock
			for (k = 0; k < 4; k += 2) {
				for (int i = 0; i < 4; i += 2) {
					if ((cbp & stepN) != 0) {
						for (l = k; l < k + 2; l++) {
							for (int m = i; m < i + 2; m++) {
								// each block is coded in two halves of 8
								for (int n = 0; n < 16; n += 8) {
									pos = n - 1;
									gb.readIntraRunLevel(codeInfo);
									for (j = 0; j < 8 && codeInfo.level != 0; j++) {
										// The position advances by run + 1, and a level of 0 ends
										// the half. Starting at n - 1 puts the second half at 8 or
										// later, so a run of 2 there gives position 10. The & 0xF
										// keeps writes inside the block.
										pos = (pos + codeInfo.run + 1) & 0xF;
										transCoeffs[l][m][fieldScan4x4[pos]] = (short) codeInfo.level;
										gb.readIntraRunLevel(codeInfo);
									}
									if (j > 0) {
										coefN |= 1 << (l * 4 + m);
									}
								}
							}
						}
					}
					stepN <<= 1;
				}
			}
		} else {
			for (k = 0; k < 4; k += 2) {
				for (int i = 0; i < 4; i += 2) {
					if ((cbp & stepN) != 0) {
						for (l = k; l < k + 2; l++) {
							for (int m = i; m < i + 2; m++) {
								pos = -1;
								gb.readRunLevel(codeInfo);
								for (j = 0; j < 16 && codeInfo.level != 0; j++) {
									pos = (pos + codeInfo.run + 1) & 0xF;
									transCoeffs[l][m][zigzag4x4[pos]] = (short) codeInfo.level;
									gb.readRunLevel(codeInfo);
								}
								if (j > 0) {
									coefN |= 1 << (l * 4 + m);
								}
							}
						}
					}
					stepN <<= 1;
				}
			}
		}
		mb.codedBlocks = (short) coefN;
	}

	// get transform coeffients of luma blocks for 8x8 transform
	private static void readLuma8x8Coeffs(DecoderContext ctx, short[][][] coeffs) {
		ShortOffset mb = ctx.mbs[ctx.mbIdx];
		BitReader gb = ctx.bits;
		int cbp = ctx.cbp;
		int coefN; // bit mask of 4x4 blocks with coded coefficients
		Position codeInfo = new Position();
		// initialize variables
		coefN = 0;
		int stepN = 1; // cbp bit of the current 8x8 block
		int n;
		int j;
		int k;
		int i;
		int l;
		// Indices here are coeffs[8x8 block][4x4 sub-block][coefficient], unlike the row/column
		// layout of the 4x4 path.
		if (mb.mbType == 9 && ctx.qp < 24) {
			i = 0; // 8x8 block index
			for (k = 0; k < 4; k += 2) {
				for (int i2 = 0; i2 < 4; i2 += 2, i++) {
					if ((cbp & stepN) != 0) {
						for (l = 0; l < 4; l++) {
							// first half of the coefficients
							j = -1;
							gb.readIntraRunLevel(codeInfo);
							for (int m = 0; m < 8 && codeInfo.level != 0; m++) {
								// The first half wraps within 0..7 and the second, starting after
								// 7, within 0..15. n = l * 16 + j picks entry j of group l in the
								// 64-entry scan.
								j = (j + codeInfo.run + 1) & 7;
								n = l * 16 + j;
								coeffs[i][fieldScan8x8[n][0]][fieldScan8x8[n][1]] = (short) codeInfo.level;
								gb.readIntraRunLevel(codeInfo);
							}
							// second half of the coefficients
							j = 7;
							gb.readIntraRunLevel(codeInfo);
							for (int m = 0; m < 8 && codeInfo.level != 0; m++) {
								j = (j + codeInfo.run + 1) & 0xF;
								n = l * 16 + j;
								coeffs[i][fieldScan8x8[n][0]][fieldScan8x8[n][1]] = (short) codeInfo.level;
								gb.readIntraRunLevel(codeInfo);
							}
						}
						coefN |= 51 << 4 * i - 2 * (i % 2);
					}
					stepN <<= 1;
				}
			}
		} else {
			i = 0; // 8x8 block index
			for (k = 0; k < 4; k += 2) {
				for (int i2 = 0; i2 < 4; i2 += 2, i++) {
					// Bit 0 of cbp covers 8x8 block 0, and stepN doubles for each block. The mask
					// 51 (binary 110011) marks a 2x2 square in the row-major 4x4 grid. Shift binds
					// looser than the arithmetic, so i = 0, 1, 2, 3 shifts by 0, 2, 8, 10; i = 1
					// sets bits 2, 3, 6, 7.
					if ((cbp & stepN) != 0) {
						for (l = 0; l < 4; l++) {
							j = -1;
							gb.readRunLevel(codeInfo);
							for (int m = 0; m < 16 && codeInfo.level != 0; m++) {
								j = (j + codeInfo.run + 1) & 0xF;
								n = l * 16 + j;
								coeffs[i][zigzag8x8[n][0]][zigzag8x8[n][1]] = (short) codeInfo.level;
								gb.readRunLevel(codeInfo);
							}
						}
						// mark the four 4x4 blocks of this 8x8 block
						coefN |= 51 << 4 * i - 2 * (i % 2);
					}
					stepN <<= 1;
				}
			}
		}
		mb.codedBlocks = (short) coefN;
	}

	// get transform coeffients of inner blocks
	private static void readResidualCoeffs(DecoderContext ctx,
			short[][][] transCoeffs) {
		BitReader gb = ctx.bits;
		Position codeInfo = new Position();
		int cbp = ctx.cbp;
		gb.readSignedOffset(); // value not used
		// clear transform coeffent buffer
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 4; j++) {
				// Readers write only at scanned positions, so all 6 x 4 blocks of 16 are reset
				// first from ArrayUtil.buffer. That buffer needs at least 16 entries.
				System.arraycopy(ArrayUtil.buffer, 0, transCoeffs[i][j], 0, 16);
			}
		}
		// The low four cbp bits flag luma 8x8 blocks. Values above 15 add chroma DC, and values
		// above 31 add chroma AC as well.
		if ((cbp & 0xF) != 0) {
			if ((ctx.encoderFlags & 8) != 0) {
				// read luma coefficient for 8x8 transform
				readLuma8x8Coeffs(ctx, transCoeffs);
			} else {
				// read luma coefficient for 4x4 transform
				readLuma4x4Coeffs(ctx, transCoeffs);
			}
		}
		// chroma block coeffients
		// dc
		if (cbp > 15) { // chroma DC exists
			for (int i = 0; i < 2; i++) {
				int j = -1;
				for (int k = 0; k < 5; k++) {
					gb.readChromaDcRunLevel(codeInfo);
					if (codeInfo.level == 0) {
						break;
					}
					// The DC of component i, block j goes to coefficient 0 of transCoeffs[4 +
					// i][j]. Positions wrap within 0..3.
					j = (j + codeInfo.run + 1) & 3;
					transCoeffs[i + 4][j][0] = (short) codeInfo.level;
				}
			}
		}
		// ac
		if (cbp > 31) { // chroma AC exists
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 4; j++) {
					// Starting at 0 rather than -1 makes 1 the first reachable position, leaving
					// slot 0 to the DC written above. Each block takes at most 15 values.
					int idx = 0;
					gb.readRunLevel(codeInfo);
					int idx2 = 0;
					while (codeInfo.level != 0 && idx2 < 15) {
						idx2++;
						idx = (idx + codeInfo.run + 1) & 0xF;
						transCoeffs[i + 4][j][zigzag4x4[idx]] = (short) codeInfo.level;
						gb.readRunLevel(codeInfo);
					}
				}
			}
			// Packing happens only when chroma AC was read, packFlag is set and the slice is not
			// B.
			if (ctx.packFlag != 0
					&& ctx.picType != 3) {
				packParityBits(ctx, transCoeffs[4][0]);
			}
		}
	}

	// collect coefficient parity bits into the output buffer, one byte per
	// two groups of 16 coefficients
	private static void packParityBits(DecoderContext ctx, short[] transCoeffs) {
		// Each pass reads two groups of 16 at i1 and i1 + 16, so first groups start at 1, 33, 65,
		// 97. Four passes write four bytes and advance ctx.outPos by 4.
		int i1 = 1;
		int k, i;
		int u1, u2, u3, u4, u5, u6, u7, u8;
		int r1, r2, r3, r4;
		for (k = 0; k < 8; k += 2) {
			u1 = transCoeffs[i1];
			u2 = transCoeffs[i1 + 2];
			u3 = transCoeffs[i1 + 4];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 8];
			u6 = transCoeffs[i1 + 10];
			u7 = transCoeffs[i1 + 12];
			u8 = transCoeffs[i1 + 14];
			// Each bit is the low bit of the XOR of eight coefficients, which is the parity of
			// their sum, negatives included. Four fixed index sets give bits 0 to 3.
			r1 = (u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1;
			u1 = transCoeffs[i1 + 1];
			u2 = transCoeffs[i1 + 2];
			u3 = transCoeffs[i1 + 5];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 9];
			u6 = transCoeffs[i1 + 10];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r2 = ((u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1) << 1;
			u1 = transCoeffs[i1 + 3];
			u2 = transCoeffs[i1 + 4];
			u3 = transCoeffs[i1 + 5];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 11];
			u6 = transCoeffs[i1 + 12];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r3 = ((u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1) << 2;
			u1 = transCoeffs[i1 + 7];
			u2 = transCoeffs[i1 + 8];
			u3 = transCoeffs[i1 + 9];
			u4 = transCoeffs[i1 + 10];
			u5 = transCoeffs[i1 + 11];
			u6 = transCoeffs[i1 + 12];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r4 = ((u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1) << 3;

			i1 += 16;
			i = r1 | r2 | r3 | r4;
			u1 = transCoeffs[i1 + 0];
			u2 = transCoeffs[i1 + 2];
			u3 = transCoeffs[i1 + 4];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 8];
			u6 = transCoeffs[i1 + 10];
			u7 = transCoeffs[i1 + 12];
			u8 = transCoeffs[i1 + 14];
			r1 = (u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1;
			u1 = transCoeffs[i1 + 1];
			u2 = transCoeffs[i1 + 2];
			u3 = transCoeffs[i1 + 5];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 9];
			u6 = transCoeffs[i1 + 10];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r2 = ((u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1) << 1;
			u1 = transCoeffs[i1 + 3];
			u2 = transCoeffs[i1 + 4];
			u3 = transCoeffs[i1 + 5];
			u4 = transCoeffs[i1 + 6];
			u5 = transCoeffs[i1 + 11];
			u6 = transCoeffs[i1 + 12];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r3 = ((u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1) << 2;
			u1 = transCoeffs[i1 + 7];
			u2 = transCoeffs[i1 + 8];
			u3 = transCoeffs[i1 + 9];
			u4 = transCoeffs[i1 + 10];
			u5 = transCoeffs[i1 + 11];
			u6 = transCoeffs[i1 + 12];
			u7 = transCoeffs[i1 + 13];
			u8 = transCoeffs[i1 + 14];
			r4 = (u1 ^ u2 ^ u3 ^ u4 ^ u5 ^ u6 ^ u7 ^ u8) & 0x1;
			r4 <<= 3;

			// second group goes into the high nibble
			i |= (r1 | r2 | r3 | r4) << 4;

			// The low nibble comes from the first group and the high nibble from the second.
			ctx.modeBuffer[ctx.outPos++] = (byte) i;
			i1 += 16;
		}
	}
}
