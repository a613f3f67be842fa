/*
 * Rebuilds one 16x16 luma macroblock and its two 8x8 chroma blocks at ctx.pixelX/ctx.pixelY,
 * writing into ctx.lumaPlane and ctx.chromaPlanes. reconstructMb is the public entry. It sends
 * mbType 9 to the intra path, which predicts each luma block and four chroma DC quadrants from
 * pixels above and to the left in the same planes it writes. For other types it builds a
 * motion-compensated prediction from ctx.refFrames, averaging two predictions when ctx.predFlags
 * is 2. Each block then either has its residual added through ResidualAdder when its ctx.cbp bit
 * is set, or gets the prediction copied unchanged. copyPrediction copies the co-located block
 * straight from the backward reference.
 */
package unnamed;

public final class IntraPredictor {

    // Computes the four DC values of an 8x8 chroma block from the neighbouring pixels above and to the left.
    private static void predictChromaDc(byte[] plane, int[] dc, DecoderContext ctx) {
        // Chroma planes are half width and half height, so the luma position and width are halved,
        // e.g. pixelX 48 gives x 24; the position is read from ctx rather than passed in, so ctx
        // must already point at the current macroblock.
        int stride = ctx.width >> 1;
        int x = ctx.pixelX >> 1;
        int y = ctx.pixelY >> 1;
        int pos = y * stride + x;
        // The key adds 1 when a row above exists and 2 when a column to the left exists, giving 0
        // (none), 1 (top), 2 (left) or 3 (both).
        switch ((y != 0 ? 1 : 0) + (x != 0 ? 1 : 0) * 2) {
            case 1: {
                // only the row above is available
                int top = pos - stride;
                int sumTopLeft = (plane[top + 0] & 0xFF) + (plane[top + 1] & 0xFF)
                        + (plane[top + 2] & 0xFF) + (plane[top + 3] & 0xFF);
                int sumTopRight = (plane[top + 4] & 0xFF) + (plane[top + 5] & 0xFF)
                        + (plane[top + 6] & 0xFF) + (plane[top + 7] & 0xFF);
                // Each quadrant value is a rounded mean of four samples: top pixels 100, 101, 102,
                // 103 sum to 406, and (406 + 2) >> 2 gives 102; addition binds before the shift.
                dc[0] = sumTopLeft + 2 >> 2;
                dc[1] = sumTopRight + 2 >> 2;
                dc[2] = sumTopLeft + 2 >> 2;
                dc[3] = sumTopRight + 2 >> 2;
                return;
            }
            case 2: {
                // only the column to the left is available
                int left = pos - 1;
                // The left column is walked one chroma row at a time by adding multiples of stride
                // to the pixel just left of the block.
                int sumLeftTop = (plane[left + 0] & 0xFF) + (plane[left + 1 * stride] & 0xFF)
                        + (plane[left + 2 * stride] & 0xFF) + (plane[left + 3 * stride] & 0xFF);
                int sumLeftBottom = (plane[left + 4 * stride] & 0xFF) + (plane[left + 5 * stride] & 0xFF)
                        + (plane[left + 6 * stride] & 0xFF) + (plane[left + 7 * stride] & 0xFF);
                dc[0] = sumLeftTop + 2 >> 2;
                dc[1] = sumLeftTop + 2 >> 2;
                dc[2] = sumLeftBottom + 2 >> 2;
                dc[3] = sumLeftBottom + 2 >> 2;
                return;
            }
            case 3: {
                int top = pos - stride;
                int sumTopLeft = (plane[top + 0] & 0xFF) + (plane[top + 1] & 0xFF)
                        + (plane[top + 2] & 0xFF) + (plane[top + 3] & 0xFF);
                int sumTopRight = (plane[top + 4] & 0xFF) + (plane[top + 5] & 0xFF)
                        + (plane[top + 6] & 0xFF) + (plane[top + 7] & 0xFF);
                // top + stride - 1 equals pos - 1, the pixel left of the block's first row, so
                // this column matches the one in case 2.
                int left = top + (stride - 1);
                int sumLeftTop = (plane[left + 0] & 0xFF) + (plane[left + 1 * stride] & 0xFF)
                        + (plane[left + 2 * stride] & 0xFF) + (plane[left + 3 * stride] & 0xFF);
                int sumLeftBottom = (plane[left + 4 * stride] & 0xFF) + (plane[left + 5 * stride] & 0xFF)
                        + (plane[left + 6 * stride] & 0xFF) + (plane[left + 7 * stride] & 0xFF);
                // Only the top-left and bottom-right quadrants touch both edges and average eight
                // samples with +4 >> 3. Top-right uses the top samples alone and bottom-left the
                // left samples alone.
                dc[0] = sumTopLeft + sumLeftTop + 4 >> 3;
                dc[1] = sumTopRight + 2 >> 2;
                dc[2] = sumLeftBottom + 2 >> 2;
                dc[3] = sumTopRight + sumLeftBottom + 4 >> 3;
                return;
            }
            // Reached only at x == 0 and y == 0, where no neighbour exists, so every quadrant
            // takes the mid-grey value 128.
            default: {
                dc[3] = 128;
                dc[2] = 128;
                dc[1] = 128;
                dc[0] = 128;
                return;
            }
        }
    }

    /**
     * Fills dst as a 4x4 block stored row-major with 4 bytes per row, from neighbours of src at
     * pos with the given stride. Only modes 0 (DC), 2 and 4 write dst.
     */
    private static void predictIntra4x4(byte[] src, int pos, byte[] dst, int mode, int x, int y, int stride) {
        // Availability is judged only by whether the absolute x and y are above zero, so any block
        // not on the picture's top or left edge reads its neighbours, even inside the same
        // macroblock.
        int hasTop = y > 0 ? 1 : 0;
        int hasLeft = x > 0 ? 1 : 0;
        int dcValue = 0;
        switch (mode) {
            case 0: {
                int sum;
                // Same key as the chroma DC case: 1 means top only, 2 left only, 3 both, 0
                // neither, which yields 128.
                switch (hasTop + hasLeft * 2) {
                    case 0:
                        sum = 128;
                        dcValue = sum;
                        break;
                    case 1: {
                        int top = pos - stride;
                        sum = (src[top + 0] & 0xFF) + (src[top + 1] & 0xFF)
                                + (src[top + 2] & 0xFF) + (src[top + 3] & 0xFF) + 2 >>> 2;
                        dcValue = sum;
                        break;
                    }
                    case 2: {
                        // pos is a local copy, so stepping it left by one only moves the start of
                        // the column read below.
                        pos--;
                        sum = (src[pos + 0] & 0xFF) + (src[pos + 1 * stride] & 0xFF)
                                + (src[pos + 2 * stride] & 0xFF) + (src[pos + 3 * stride] & 0xFF) + 2 >>> 2;
                        dcValue = sum;
                        break;
                    }
                    case 3: {
                        int top = pos - stride;
                        // left again lands on pos - 1; the eight samples are rounded with +4 >> 3,
                        // e.g. a sum of 1020 gives 128.
                        int left = top + (stride - 1);
                        sum = (src[top + 0] & 0xFF) + (src[top + 1] & 0xFF)
                                + (src[top + 2] & 0xFF) + (src[top + 3] & 0xFF)
                                + (src[left + 0] & 0xFF) + (src[left + 1 * stride] & 0xFF)
                                + (src[left + 2 * stride] & 0xFF) + (src[left + 3 * stride] & 0xFF) + 4 >>> 3;
                        dcValue = sum;
                        break;
                    }
                    default:
                        break;
                }
                // The mean of byte samples never exceeds 255, so the mask only turns the int into
                // the signed byte stored in dst.
                byte value = (byte) (dcValue & 0xFF);
                for (int row = 0; row < 4; row++) {
                    dst[row * 4 + 0] = value;
                    dst[row * 4 + 1] = value;
                    dst[row * 4 + 2] = value;
                    dst[row * 4 + 3] = value;
                }
                break;
            }
            // Copies the row above down all four rows without checking y, so a caller must choose
            // this mode only when a row above exists, or pos - stride falls before the block.
            case 2: {
                // vertical
                int top = pos - stride;
                byte p0 = src[top + 0];
                byte p1 = src[top + 1];
                byte p2 = src[top + 2];
                byte p3 = src[top + 3];
                for (int row = 0; row < 4; row++) {
                    dst[row * 4 + 0] = p0;
                    dst[row * 4 + 1] = p1;
                    dst[row * 4 + 2] = p2;
                    dst[row * 4 + 3] = p3;
                }
                break;
            }
            case 4: {
                // horizontal
                pos--;
                byte p0 = src[pos + 0];
                byte p1 = src[pos + stride];
                byte p2 = src[pos + stride * 2];
                byte p3 = src[pos + stride * 3];
                for (int col = 0; col < 4; col++) {
                    dst[0 + col] = p0;
                    dst[4 + col] = p1;
                    dst[8 + col] = p2;
                    dst[12 + col] = p3;
                }
                break;
            }
            // Any other mode logs the value and returns without writing dst, so dst keeps whatever
            // it held before.
            default: {
                ConsoleLog.printLine("错误的intra4x4预测模式：" + mode);
                return;
            }
        }
    }

    /**
     * Same scheme as the 4x4 predictor on an 8x8 block, with dst holding 8 bytes per row. DC sums
     * 8 samples per edge: +4 >> 3 for one edge, +8 >> 4 for both.
     */
    private static void predictIntra8x8(byte[] src, int pos, byte[] dst, int mode, int x, int y, int stride) {
        int dcValue = 0;
        switch (mode) {
            case 0: {
                int sum;
                switch ((y > 0 ? 1 : 0) + (x > 0 ? 2 : 0)) {
                    case 0:
                        sum = 128;
                        dcValue = sum;
                        break;
                    case 1: {
                        int top = pos - stride;
                        sum = (src[top + 0] & 0xFF) + (src[top + 1] & 0xFF)
                                + (src[top + 2] & 0xFF) + (src[top + 3] & 0xFF)
                                + (src[top + 4] & 0xFF) + (src[top + 5] & 0xFF)
                                + (src[top + 6] & 0xFF) + (src[top + 7] & 0xFF) + 4 >>> 3;
                        dcValue = sum;
                        break;
                    }
                    case 2: {
                        pos--;
                        sum = (src[pos + 0] & 0xFF) + (src[pos + 1 * stride] & 0xFF)
                                + (src[pos + 2 * stride] & 0xFF) + (src[pos + 3 * stride] & 0xFF)
                                + (src[pos + 4 * stride] & 0xFF) + (src[pos + 5 * stride] & 0xFF)
                                + (src[pos + 6 * stride] & 0xFF) + (src[pos + 7 * stride] & 0xFF) + 4 >>> 3;
                        dcValue = sum;
                        break;
                    }
                    // Sixteen samples, eight above and eight to the left starting at pos - 1, are
                    // rounded with +8 >> 4, e.g. a sum of 2048 gives 128.
                    case 3: {
                        int top = pos - stride;
                        int left = top + (stride - 1);
                        sum = (src[top + 0] & 0xFF) + (src[top + 1] & 0xFF)
                                + (src[top + 2] & 0xFF) + (src[top + 3] & 0xFF)
                                + (src[top + 4] & 0xFF) + (src[top + 5] & 0xFF)
                                + (src[top + 6] & 0xFF) + (src[top + 7] & 0xFF)
                                + (src[left + 0] & 0xFF) + (src[left + 1 * stride] & 0xFF)
                                + (src[left + 2 * stride] & 0xFF) + (src[left + 3 * stride] & 0xFF)
                                + (src[left + 4 * stride] & 0xFF) + (src[left + 5 * stride] & 0xFF)
                                + (src[left + 6 * stride] & 0xFF) + (src[left + 7 * stride] & 0xFF) + 8 >>> 4;
                        dcValue = sum;
                        break;
                    }
                    default:
                        break;
                }
                byte value = (byte) (dcValue & 0xFF);
                for (int row = 0; row < 8; row++) {
                    dst[row * 8 + 0] = value;
                    dst[row * 8 + 1] = value;
                    dst[row * 8 + 2] = value;
                    dst[row * 8 + 3] = value;
                    dst[row * 8 + 4] = value;
                    dst[row * 8 + 5] = value;
                    dst[row * 8 + 6] = value;
                    dst[row * 8 + 7] = value;
                }
                break;
            }
            // As in the 4x4 case, this reads the row above with no availability check.
            case 2: {
                // vertical
                int top = pos - stride;
                byte p0 = src[top + 0];
                byte p1 = src[top + 1];
                byte p2 = src[top + 2];
                byte p3 = src[top + 3];
                byte p4 = src[top + 4];
                byte p5 = src[top + 5];
                byte p6 = src[top + 6];
                byte p7 = src[top + 7];
                for (int row = 0; row < 8; row++) {
                    dst[row * 8 + 0] = p0;
                    dst[row * 8 + 1] = p1;
                    dst[row * 8 + 2] = p2;
                    dst[row * 8 + 3] = p3;
                    dst[row * 8 + 4] = p4;
                    dst[row * 8 + 5] = p5;
                    dst[row * 8 + 6] = p6;
                    dst[row * 8 + 7] = p7;
                }
                break;
            }
            case 4: {
                // horizontal
                pos--;
                byte p0 = src[pos + 0];
                byte p1 = src[pos + stride];
                byte p2 = src[pos + stride * 2];
                byte p3 = src[pos + stride * 3];
                byte p4 = src[pos + stride * 4];
                byte p5 = src[pos + stride * 5];
                byte p6 = src[pos + stride * 6];
                byte p7 = src[pos + stride * 7];
                for (int col = 0; col < 8; col++) {
                    dst[0 + col] = p0;
                    dst[8 + col] = p1;
                    dst[16 + col] = p2;
                    dst[24 + col] = p3;
                    dst[32 + col] = p4;
                    dst[40 + col] = p5;
                    dst[48 + col] = p6;
                    dst[56 + col] = p7;
                }
                break;
            }
            // Unsupported modes log the mode and leave dst untouched, as in the 4x4 predictor.
            default: {
                ConsoleLog.printLine("错误的intra4x4预测模式：" + mode);
                return;
            }
        }
    }

    /**
     * Copies eight rows of eight bytes, stepping source and destination by their own strides, so a
     * prediction buffer of stride 8 or 16 can be written into a picture plane.
     */
    private static void copyBlock8x8(byte[] dst, int dstPos, int dstStride, byte[] src, int srcPos, int srcStride) {
        int row = 0;
        while (row < 8) {
            System.arraycopy(src, srcPos, dst, dstPos, 8);
            ++row;
            dstPos += dstStride;
            srcPos += srcStride;
        }
    }

    /**
     * Intra path for one macroblock. It predicts and writes each luma block in turn, so later
     * blocks read pixels that earlier ones in the same macroblock have just written. It then fills
     * both chroma blocks from DC values. Always returns 0.
     */
    private static int reconstructIntraMb(DecoderContext ctx, short[][][] residuals) {
        byte[] pred = new byte[64];
        int[] chromaDc = new int[4];
        int mbX = ctx.pixelX;
        int mbY = ctx.pixelY;
        int blockBit = 1;
        // In 4x4 mode each of the 16 luma blocks has its own bit in the macroblock's codedBlocks,
        // while 8x8 mode uses the low four bits of ctx.cbp.
        short cbp4x4 = ctx.mbs[ctx.mbIdx].codedBlocks;
        int cbp = ctx.cbp;
        int width = ctx.width;
        int blockIndex = 0;
        int pos = mbY * width + mbX;
        // Encoder flag bit 8 selects four 8x8 luma blocks; otherwise sixteen 4x4 blocks are
        // handled.
        if ((ctx.encoderFlags & 8) != 0) {
            // 8x8 transform
            int modeIndex = (mbY >> 3) * (width >> 3) + (mbX >> 3);
            int row = 0;
            while (row < 4) {
                int col = 0;
                while (col < 4) {
                    // row and col count in 4-pixel units stepped by 2, so mbX + col only serves
                    // the predictors' above-zero test and is not the true pixel offset of the
                    // block.
                    predictIntra8x8(ctx.lumaPlane, pos, pred, ctx.predModes[modeIndex], mbX + col, mbY + row, width);
                    if ((cbp & blockBit) != 0) {
                        ResidualAdder.addResidual(ctx.lumaPlane, pos, pred, 0, residuals[blockIndex], ctx.lumaQp, width, 8);
                    } else {
                        copyBlock8x8(ctx.lumaPlane, pos, width, pred, 0, 8);
                    }
                    col += 2;
                    blockBit <<= 1;
                    pos += 8;
                    modeIndex++;
                    blockIndex++;
                }
                row += 2;
                // After two blocks pos has moved 16 pixels right; adding width * 8 - 16 returns to
                // the left edge eight rows down.
                pos += width * 8 - 16;
                // Skips the rest of the picture's 8x8 mode row so the index lands on the
                // macroblock's lower pair, e.g. 82, 83, then 122.
                modeIndex += (width >> 3) - 2;
            }
        } else {
            // Here predModes is read per 4x4 block, width >> 2 per row; at mbX 16, mbY 16, width
            // 320 the first index is 4 * 80 + 4 = 324, and each later row adds 76 after four
            // blocks.
            int modeIndex = (mbY >> 2) * (width >> 2) + (mbX >> 2);
            int row = 0;
            while (row < 4) {
                int col = 0;
                while (col < 4) {
                    predictIntra4x4(ctx.lumaPlane, pos, pred, ctx.predModes[modeIndex], mbX + col, mbY + row, width);
                    // blockBit moves one position per 4x4 block in raster order, so bits 0 to 15
                    // cover the macroblock; residuals is indexed by block row and column.
                    if ((cbp4x4 & blockBit) != 0) {
                        ResidualAdder.addResidual(ctx.lumaPlane, pos, pred, 0, residuals[row][col], ctx.lumaQp, width, 4);
                    } else {
                        // With no residual the 4x4 prediction is copied row by row, taking 4 bytes
                        // per row from pred and stepping width in the plane.
                        int predPos = 0;
                        int dstPos = pos;
                        int line = 0;
                        while (line < 4) {
                            ctx.lumaPlane[dstPos + 0] = pred[predPos + 0];
                            ctx.lumaPlane[dstPos + 1] = pred[predPos + 1];
                            ctx.lumaPlane[dstPos + 2] = pred[predPos + 2];
                            ctx.lumaPlane[dstPos + 3] = pred[predPos + 3];
                            line++;
                            dstPos += width;
                            predPos += 4;
                        }
                    }
                    col++;
                    blockBit <<= 1;
                    pos += 4;
                    modeIndex++;
                }
                row++;
                // Four blocks advance pos by 16, so width * 4 - 16 returns to the macroblock's
                // left edge four rows lower.
                pos += width * 4 - 16;
                modeIndex += (width >> 2) - 4;
            }
        }

        int chromaX = mbX >> 1;
        int chromaY = mbY >> 1;
        int chromaStride = width >> 1;
        for (int plane = 0; plane < 2; plane++) {
            int chromaPos = chromaY * chromaStride + chromaX;
            // predictChromaDc derives its position from ctx itself, so chromaPos here and the DC
            // neighbours there refer to the same 8x8 block.
            predictChromaDc(ctx.chromaPlanes[plane], chromaDc, ctx);
            byte dc0 = (byte) (chromaDc[0] & 0xFF);
            byte dc1 = (byte) (chromaDc[1] & 0xFF);
            byte dc2 = (byte) (chromaDc[2] & 0xFF);
            byte dc3 = (byte) (chromaDc[3] & 0xFF);
            // Any ctx.cbp bit above the low four marks chroma residual; the same test governs both
            // planes.
            if (cbp > 15) {
                // pred is reused as an 8x8 buffer with stride 8: dc0 top-left, dc1 top-right, dc2
                // bottom-left, dc3 bottom-right, each quadrant 4x4.
                for (int row = 0; row < 4; row++) {
                    pred[row * 8 + 0] = dc0;
                    pred[row * 8 + 1] = dc0;
                    pred[row * 8 + 2] = dc0;
                    pred[row * 8 + 3] = dc0;
                    pred[row * 8 + 4] = dc1;
                    pred[row * 8 + 5] = dc1;
                    pred[row * 8 + 6] = dc1;
                    pred[row * 8 + 7] = dc1;
                }
                for (int row = 4; row < 8; row++) {
                    pred[row * 8 + 0] = dc2;
                    pred[row * 8 + 1] = dc2;
                    pred[row * 8 + 2] = dc2;
                    pred[row * 8 + 3] = dc2;
                    pred[row * 8 + 4] = dc3;
                    pred[row * 8 + 5] = dc3;
                    pred[row * 8 + 6] = dc3;
                    pred[row * 8 + 7] = dc3;
                }
                // The chroma residual sets are taken from residuals[4] and residuals[5], after the
                // four luma entries.
                ResidualAdder.addResidual(ctx.chromaPlanes[plane], chromaPos, pred, residuals[4 + plane], ctx.chromaQp, chromaStride);
            } else {
                // Without residual the four DC values are written straight into the plane using
                // the chroma stride, skipping the pred buffer.
                for (int row = 0; row < 4; row++) {
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 0] = dc0;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 1] = dc0;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 2] = dc0;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 3] = dc0;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 4] = dc1;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 5] = dc1;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 6] = dc1;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 7] = dc1;
                }
                for (int row = 4; row < 8; row++) {
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 0] = dc2;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 1] = dc2;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 2] = dc2;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 3] = dc2;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 4] = dc3;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 5] = dc3;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 6] = dc3;
                    ctx.chromaPlanes[plane][chromaPos + row * chromaStride + 7] = dc3;
                }
            }
        }
        return 0;
    }

    /**
     * Reconstructs a macroblock from motion-compensated reference pixels plus residual.
     * mbInfo.mbType 9 sends it to intra reconstruction instead. Always returns 0.
     */
    public static int reconstructMb(DecoderContext ctx, short[][][] residuals) {
        // Second buffers receive the backward prediction when two predictions are averaged; the
        // luma buffers are 16x16 with stride 16, the chroma ones 8x8.
        byte[] chromaPred = new byte[64];
        byte[] chromaPred2 = new byte[64];
        byte[] lumaPred = new byte[256];
        byte[] lumaPred2 = new byte[256];
        ShortOffset mbInfo = ctx.mbs[ctx.mbIdx];
        byte[] biForwardMvs = null;
        byte[] biBackwardMvs = null;
        // Picture type 3 changes forward prediction. It reads the past reference with
        // ctx.mvsL0 instead of the recent reference with refs.motionVectors.
        boolean bPicture = ctx.picType == 3;
        int width = ctx.width;
        int refStride = width + 32;
        int mbX = ctx.pixelX;
        int mbY = ctx.pixelY;
        // Addition binds before the shift, so the macroblock index is doubled: at mbX 48, mbY 32,
        // width 320 it is (2 * 20 + 3) << 1 = 86.
        int mvIndex = (mbY >> 4) * (width >> 4) + (mbX >> 4) << 1;
        int cbp = ctx.cbp;
        int blockBit = 1;
        FrameBuffer refs = ctx.refFrames;
        // Intra macroblocks leave before any reference data is read.
        if (mbInfo.mbType == 9) {
            return reconstructIntraMb(ctx, residuals);
        }

        // reference frames carry a 16 pixel border on each side
        int refPos = (mbY + 16) * refStride + (mbX + 16);
        // predFlags is kept in direction because the chroma loop switches on the same value again.
        int direction = ctx.predFlags;
        switch (direction) {
            case 0:
                if (bPicture) {
                    MotionCompensation.predictBlock(lumaPred, refs.luma, refPos, ctx.mvsL0, mvIndex, refStride, ctx.encoderFlags);
                    break;
                }
                MotionCompensation.predictBlock(lumaPred, refs.lumaBack, refPos, refs.motionVectors, mvIndex, refStride, ctx.encoderFlags);
                break;
            case 1:
                MotionCompensation.predictBlock(lumaPred, refs.lumaBack, refPos, ctx.mvsL1, mvIndex, refStride, ctx.encoderFlags);
                break;
            case 2: {
                // mbType 0 takes the direct-mode vectors. The choice is kept in biForwardMvs and
                // biBackwardMvs because the chroma loop below reads them again for direction 2.
                if (mbInfo.mbType == 0) {
                    biForwardMvs = ctx.scaledFwd;
                    biBackwardMvs = ctx.scaledBwd;
                } else {
                    biForwardMvs = ctx.mvsL0;
                    biBackwardMvs = ctx.mvsL1;
                }
                MotionCompensation.predictBlock(lumaPred, refs.luma, refPos, biForwardMvs, mvIndex, refStride, ctx.encoderFlags);
                MotionCompensation.predictBlock(lumaPred2, refs.lumaBack, refPos, biBackwardMvs, mvIndex, refStride, ctx.encoderFlags);
                // Averages the forward and backward predictions back into lumaPred, which the
                // residual loop then reads.
                MotionCompensation.averageBlocks(lumaPred, lumaPred2, lumaPred);
                break;
            }
            // Any other predFlags value leaves lumaPred all zero, as freshly allocated.
            default:
                break;
        }

        int blockIndex = 0;
        int mbPos = mbY * width + mbX;
        // Walks the four 8x8 luma quadrants in raster order, one cbp bit each; pos is the plane
        // offset and predPos the offset in the 16-stride prediction buffer.
        for (int row = 0; row < 16; row += 8) {
            int col = 0;
            while (col < 16) {
                int pos = mbPos + row * width + col;
                int predPos = row * 16 + col;
                if ((cbp & blockBit) != 0) {
                    if ((ctx.encoderFlags & 8) != 0) {
                        ResidualAdder.addResidual(ctx.lumaPlane, pos, lumaPred, predPos, residuals[blockIndex], ctx.lumaQp, width, 16);
                    } else {
                        // Without the 8x8 flag the residual is passed whole with the 4x4 grid row
                        // and column of the quadrant's top-left, e.g. row 8, col 8 gives 2, 2.
                        ResidualAdder.addResidual(ctx.lumaPlane, pos, lumaPred, predPos, residuals, row >> 2, col >> 2, ctx.lumaQp, width);
                    }
                } else {
                    // A quadrant with no coded residual takes the prediction unchanged, read with
                    // stride 16.
                    copyBlock8x8(ctx.lumaPlane, pos, width, lumaPred, predPos, 16);
                }
                blockBit <<= 1;
                col += 8;
                blockIndex++;
            }
        }

        int chromaX = mbX >> 1;
        int chromaY = mbY >> 1;
        int chromaStride = width >> 1;
        for (int plane = 0; plane < 2; plane++) {
            switch (direction) {
                case 0:
                    if (bPicture) {
                        // Chroma interpolation takes unpadded chroma coordinates and the chroma
                        // stride instead of a padded offset as luma does. It uses the same vector
                        // array and mvIndex as the luma call for each direction.
                        MotionCompensation.interpolateChroma8x8(chromaX, chromaY, chromaStride, chromaPred, ctx.mvsL0, mvIndex, refs.chroma[plane]);
                        break;
                    }
                    MotionCompensation.interpolateChroma8x8(chromaX, chromaY, chromaStride, chromaPred, refs.motionVectors, mvIndex, refs.chromaBack[plane]);
                    break;
                case 1:
                    MotionCompensation.interpolateChroma8x8(chromaX, chromaY, chromaStride, chromaPred, ctx.mvsL1, mvIndex, refs.chromaBack[plane]);
                    break;
                case 2:
                    // biForwardMvs and biBackwardMvs were set in the luma switch, which ran with
                    // the same direction value, so they hold the same choice here.
                    MotionCompensation.interpolateChroma8x8(chromaX, chromaY, chromaStride, chromaPred, biForwardMvs, mvIndex, refs.chroma[plane]);
                    MotionCompensation.interpolateChroma8x8(chromaX, chromaY, chromaStride, chromaPred2, biBackwardMvs, mvIndex, refs.chromaBack[plane]);
                    MotionCompensation.averageBlock8(chromaPred, chromaPred2);
                    break;
                default:
                    break;
            }
            int chromaPos = chromaY * chromaStride + chromaX;
            // Same chroma test as the intra path: any cbp bit above the low four adds residual to
            // both planes.
            if (cbp > 15) {
                ResidualAdder.addResidual(ctx.chromaPlanes[plane], chromaPos, chromaPred, residuals[plane + 4], ctx.chromaQp, chromaStride);
            } else {
                copyBlock8x8(ctx.chromaPlanes[plane], chromaPos, chromaStride, chromaPred, 0, 8);
            }
        }
        return 0;
    }

    /**
     * Rebuilds the macroblock as an exact copy of the co-located pixels in the backward reference,
     * with no motion and no residual, for luma and both chroma planes.
     */
    public static void copyPrediction(DecoderContext ctx) {
        int width = ctx.width;
        int refStride = width + 32;
        int mbX = ctx.pixelX;
        int mbY = ctx.pixelY;
        int pos = mbY * width + mbX;
        // The reference luma has a 16-pixel border, so the copy starts 16 rows down and 16 columns
        // in.
        int refPos = (mbY + 16) * refStride + (mbX + 16);
        int row = 0;
        while (row < 16) {
            for (int col = 0; col < 16; col++) {
                ctx.lumaPlane[pos + col] = ctx.refFrames.lumaBack[refPos + col];
            }
            row++;
            pos += width;
            refPos += refStride;
        }

        int chromaX = mbX >> 1;
        int chromaY = mbY >> 1;
        int chromaStride = width >> 1;
        // Chroma references are half the padded luma stride, giving an 8-pixel border: with width
        // 320 the stride is 176.
        int chromaRefStride = refStride >> 1;
        for (int plane = 0; plane < 2; plane++) {
            int chromaPos = chromaY * chromaStride + chromaX;
            // At chroma position 0, 0 with width 320 the start offset is 8 * 176 + 8 = 1416.
            int chromaRefPos = (chromaY + 8) * chromaRefStride + (chromaX + 8);
            int line = 0;
            while (line < 8) {
                ctx.chromaPlanes[plane][chromaPos + 0] = ctx.refFrames.chromaBack[plane][chromaRefPos + 0];
                ctx.chromaPlanes[plane][chromaPos + 1] = ctx.refFrames.chromaBack[plane][chromaRefPos + 1];
                ctx.chromaPlanes[plane][chromaPos + 2] = ctx.refFrames.chromaBack[plane][chromaRefPos + 2];
                ctx.chromaPlanes[plane][chromaPos + 3] = ctx.refFrames.chromaBack[plane][chromaRefPos + 3];
                ctx.chromaPlanes[plane][chromaPos + 4] = ctx.refFrames.chromaBack[plane][chromaRefPos + 4];
                ctx.chromaPlanes[plane][chromaPos + 5] = ctx.refFrames.chromaBack[plane][chromaRefPos + 5];
                ctx.chromaPlanes[plane][chromaPos + 6] = ctx.refFrames.chromaBack[plane][chromaRefPos + 6];
                ctx.chromaPlanes[plane][chromaPos + 7] = ctx.refFrames.chromaBack[plane][chromaRefPos + 7];
                line++;
                chromaPos += chromaStride;
                chromaRefPos += chromaRefStride;
            }
        }
    }
}
