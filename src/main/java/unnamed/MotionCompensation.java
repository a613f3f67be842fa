/*
 * Builds motion-compensated predictions: a 16x16 luma block from a reference plane, and an 8x8
 * chroma block from a padded plane. predictBlock copies the two-byte motion vector and picks one
 * of three luma predictors from flags: four-tap sub-pixel filters, six-tap half-pel filters with
 * quarter-pel averaging, or plain bilinear half-pel averaging. Each luma predictor splits each
 * vector component into a whole-pixel offset (mv >> 2) and a quarter-pel phase (mv & 3), then
 * writes 256 bytes into buf row by row with a row length of 16. interpolateChroma8x8 weights four
 * neighbours bilinearly at eighth-pel precision, and averageBlocks and averageBlock8 merge two
 * predictions with round-half-up.
 */
package unnamed;

public final class MotionCompensation
{
    // Four-tap sub-pixel filter coefficients, one row of four per quarter-pixel phase.
    private static int[] subpelFilters = {
        0,  1,  0,  0,
        -4, 53, 18, -3,
        -1, 9,  9,  -1,
        -3, 18, 53, -4
    };

    /**
     * Entry point for luma prediction; mv[mvOffset] is the horizontal and mv[mvOffset + 1] the
     * vertical component in quarter pixels, and width is the row stride of refYuv, which must have
     * enough margin around refYuvOffset for the chosen filter's reach.
     */
    public static void predictBlock(byte[] buf, byte[] refYuv, int refYuvOffset, byte[] mv, int mvOffset, int width, int flags)
    {
        // The predictors index the vector as mv[0] and mv[1], so the two components are moved into
        // a fresh array that starts at index 0.
        byte[] mvCopy = new byte[2];
        mvCopy[0] = mv[mvOffset];
        mvCopy[1] = mv[mvOffset + 1];

        // Bit 2 is tested before bit 1, so when both are set the four-tap path wins; with neither
        // set the bilinear path is used.
        if ((flags & 2) != 0) {
            predictLuma4Tap(buf, refYuv, refYuvOffset, mvCopy, width);
        } else if ((flags & 1) != 0) {
            predictLuma16(buf, refYuv, refYuvOffset, mvCopy, width);
        } else {
            predictSimpleLuma(buf, refYuv, refYuvOffset, mvCopy, width);
        }
    }

    /**
     * Copies a whole-pixel 16x16 block: rows are read stride bytes apart from src and packed into
     * dst 16 bytes apart, so dst needs at least 256 bytes.
     */
    private static final void copyBlock16(byte[] src, int srcOffset, byte[] dst, int stride)
    {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                dst[y * 16 + x] = src[srcOffset + y * stride + x];
            }
        }
    }

    /**
     * Rounds each mean up on a half, e.g. 10 and 13 give (23 + 1) >>> 1 = 12; all three arrays
     * must hold at least 256 bytes.
     */
    public static void averageBlocks(byte[] buf, byte[] slice1, byte[] slice2)
    {
        for (int i = 0; i < 256; i++) {
            buf[i] = (byte)(((slice1[i] & 0xFF) + (slice2[i] & 0xFF) + 1) >>> 1);
        }
    }

    /**
     * Six-tap (1, -5, 20, 20, -5, 1) filter for the point halfway between columns x and x+1; it
     * reads columns x-2 through x+3, so the source needs two pixels of margin on the left and
     * three on the right. The taps sum to 32, so +16 then >> 5 rounds back to pixel scale: a flat
     * area of 100 gives (4000 - 1000 + 200 + 16) >> 5 = 100.
     */
    private static final void halfPelHorizontal(byte[] refYuv, int refYuvOffset, byte[] slice, int width, int length)
    {
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < 16; x++) {
                int filtered =
                (((refYuv[refYuvOffset + x] & 0xFF) + (refYuv[refYuvOffset + x + 1] & 0xFF)) * 20 - ((refYuv[refYuvOffset + x - 1] & 0xFF) + (refYuv[refYuvOffset + x + 2] & 0xFF)) * 5 + (refYuv[refYuvOffset + x - 2] & 0xFF) + (refYuv[refYuvOffset + x + 3] & 0xFF) + 16) >> 5;
                // Negative lobes can push the sum below 0 or above 255 at sharp edges, so the
                // value is clamped before the narrowing cast.
                slice[16 * y + x] = (byte)ArrayUtil.min(255, ArrayUtil.max(0, filtered));
            }
            refYuvOffset += width;
        }
    }

    /**
     * Same six-tap filter applied down a column, giving the point halfway between rows y and y+1;
     * it reads rows y-2 through y+3, so the plane needs two rows of margin above and three below
     * the block.
     */
    private static void halfPelVertical(byte[] refYuv, int refYuvOffset, byte[] slice, int width)
    {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int filtered =
                (((refYuv[refYuvOffset + x] & 0xFF) + (refYuv[refYuvOffset + x + width] & 0xFF)) * 20 - ((refYuv[refYuvOffset + x - width] & 0xFF) + (refYuv[refYuvOffset + x + 2 * width] & 0xFF)) * 5 + (refYuv[refYuvOffset + x - 2 * width] & 0xFF) + (refYuv[refYuvOffset + x + 3 * width] & 0xFF) + 16) >> 5;
                slice[16 * y + x] = (byte)ArrayUtil.min(255, ArrayUtil.max(0, filtered));
            }
            refYuvOffset += width;
        }
    }

    /**
     * Centre half-pel position, computed as two passes: a horizontal six-tap pass kept at full
     * precision, then a vertical six-tap pass over those results. Rounding and clamping happen
     * only once at the end, so there is no double rounding.
     */
    private static void halfPelCenter(byte[] refYuv, int refYuvOffset, byte[] slice, int width)
    {
        // Holds 21 unrounded rows of 16 values (336 entries). Each value lies between -2550 and
        // 10710, which fits a short.
        short[] intermediate = new short[352];
        int intermediateIndex = 0;
        // The vertical pass needs two rows above and three below each output row, so filtering
        // starts two rows above the block and covers 16 + 5 = 21 rows.
        int refYuvIntermediateOffset = refYuvOffset - 2 * width;

        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 16; x++) {
                intermediate[16 * y + x] = (short)(((refYuv[refYuvIntermediateOffset + x] & 0xFF) + (refYuv[refYuvIntermediateOffset + x + 1] & 0xFF)) * 20 - ((refYuv[refYuvIntermediateOffset + x - 1] & 0xFF) + (refYuv[refYuvIntermediateOffset + x + 2] & 0xFF)) * 5 + ((refYuv[refYuvIntermediateOffset + x - 2] & 0xFF) + (refYuv[refYuvIntermediateOffset + x + 3] & 0xFF)));
            }

            refYuvIntermediateOffset += width;
        }

        // Index 32 skips the two extra rows above (2 x 16), so output row 0 lines up with source
        // row 0; taps then reach from intermediate row y to row y + 5.
        intermediateIndex = 32;

        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Both passes scale by 32, so the total gain is 1024; +512 and >> 10 round the
                // result back to pixel range.
                int filtered =
                ((intermediate[intermediateIndex + x] + intermediate[intermediateIndex + x + 16]) * 20 - (intermediate[intermediateIndex + x - 16] + intermediate[intermediateIndex + x + 32]) * 5 + (intermediate[intermediateIndex + x - 32] + intermediate[intermediateIndex + x + 48]) + 512) >> 10;
                slice[16 * y + x] = (byte)ArrayUtil.min(255, ArrayUtil.max(0, filtered));
            }
            intermediateIndex += 16;
        }
    }

    /**
     * Quarter-pel luma prediction. Whole and half-pel phases are computed directly into buf; every
     * quarter phase is the rounded mean of the two nearest whole or half-pel samples, built in
     * slice1 and slice2.
     */
    private static void predictLuma16(byte[] buf, byte[] refYuv, int refYuvOffset, byte[] mv, int width)
    {
        byte[] slice1 = new byte[256];
        byte[] slice2 = new byte[256];
        // The arithmetic shift floors negative components, and & 3 below keeps the phase in 0..3.
        // For mv = (5, -3) this gives an offset of +1 column and -1 row, with phases 1 and 1.
        int startIndex = refYuvOffset + (((mv[1]) >> 2) * width + ((mv[0]) >> 2));

        // The key is the x phase plus four times the y phase, so it is always in 0..15 and exactly
        // one case runs; the (5, -3) example lands in case 5.
        switch ((mv[0] & 3) + ((mv[1] & 3) << 2)) {
            case 0:
            {
                copyBlock16(refYuv, startIndex, buf, width);
                return;
            }
            // A quarter step right: the whole pixel is averaged with the horizontal half-pel
            // sample to its right.
            case 1:
            {
                copyBlock16(refYuv, startIndex, slice1, width);
                halfPelHorizontal(refYuv, startIndex, slice2, width, 16);
                break;
            }
            case 2:
            {
                halfPelHorizontal(refYuv, startIndex, buf, width, 16);
                return;
            }
            // Three quarters right: the next whole pixel (startIndex + 1) is averaged with the
            // same horizontal half-pel sample.
            case 3:
            {
                copyBlock16(refYuv, startIndex + 1, slice1, width);
                halfPelHorizontal(refYuv, startIndex, slice2, width, 16);
                break;
            }
            case 4:
            {
                copyBlock16(refYuv, startIndex, slice1, width);
                halfPelVertical(refYuv, startIndex, slice2, width);
                break;
            }
            // Cases 5, 7, 13 and 15 are diagonal quarter positions. Each averages a horizontal
            // half-pel row (shifted one row down for y phase 3) with a vertical half-pel column
            // (shifted one column right for x phase 3).
            case 5:
            {
                halfPelHorizontal(refYuv, startIndex, slice1, width, 16);
                halfPelVertical(refYuv, startIndex, slice2, width);
                break;
            }
            // Cases 6, 9, 11 and 14 average the centre sample with the nearest horizontal or
            // vertical half-pel sample, moved by a row or a column when the phase is 3.
            case 6:
            {
                halfPelHorizontal(refYuv, startIndex, slice1, width, 16);
                halfPelCenter(refYuv, startIndex, slice2, width);
                break;
            }
            case 7:
            {
                halfPelHorizontal(refYuv, startIndex, slice1, width, 16);
                halfPelVertical(refYuv, startIndex + 1, slice2, width);
                break;
            }
            case 8:
            {
                halfPelVertical(refYuv, startIndex, buf, width);
                return;
            }
            case 9:
            {
                halfPelVertical(refYuv, startIndex, slice1, width);
                halfPelCenter(refYuv, startIndex, slice2, width);
                break;
            }
            case 10:
            {
                halfPelCenter(refYuv, startIndex, buf, width);
                return;
            }
            case 11:
            {
                halfPelVertical(refYuv, startIndex + 1, slice1, width);
                halfPelCenter(refYuv, startIndex, slice2, width);
                break;
            }
            case 12:
            {
                // Three quarters down: the whole pixel one row below is averaged with the vertical
                // half-pel sample.
                copyBlock16(refYuv, startIndex + width, slice1, width);
                halfPelVertical(refYuv, startIndex, slice2, width);
                break;
            }
            case 13:
            {
                halfPelHorizontal(refYuv, startIndex + width, slice1, width, 16);
                halfPelVertical(refYuv, startIndex, slice2, width);
                break;
            }
            case 14:
            {
                halfPelHorizontal(refYuv, startIndex + width, slice1, width, 16);
                halfPelCenter(refYuv, startIndex, slice2, width);
                break;
            }

            case 15:
            {
                halfPelHorizontal(refYuv, startIndex + width, slice1, width, 16);
                halfPelVertical(refYuv, startIndex + 1, slice2, width);
                break;
            }
        }

        // Reached only by the cases that break; the cases that return have already written buf
        // directly.
        averageBlocks(buf, slice1, slice2);
    }

    /**
     * Bilinear half-pel step to the right with round-half-up; it reads one column past the block
     * on each row.
     */
    private static void averageHorizontal(byte[] refYuv, int refYuvOffset, byte[] buf, int width)
    {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                buf[16 * y + x] = (byte)(((refYuv[refYuvOffset + x] & 0xFF) + (refYuv[refYuvOffset + x + 1] & 0xFF) + 1) >>> 1);
            }
            refYuvOffset += width;
        }
    }

    /**
     * Bilinear half-pel step downward; it reads one row below the block.
     */
    private static void averageVertical(byte[] refYuv, int refYuvOffset, byte[] buf, int width)
    {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                buf[16 * y + x] = (byte)(((refYuv[refYuvOffset + x] & 0xFF) + (refYuv[refYuvOffset + x + width] & 0xFF) + 1) >> 1);
            }
            refYuvOffset += width;
        }
    }

    /**
     * Rounds the top pair and the bottom pair separately, then rounds their mean (a + b + 1 >> 1
     * groups as (a + b + 1) >> 1). For 10, 11 / 12, 13 this gives 11 and 13, then 12.
     */
    private static void averageDiagonal(byte[] ref, int refOffset, byte[] buf, int stride)
    {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                buf[16 * y + x] = (byte)(
                    (((ref[refOffset + x] & 0xFF) + (ref[refOffset + x + 1] & 0xFF) + 1) >> 1) +
                    (((ref[refOffset + x + stride] & 0xFF) + (ref[refOffset + x + stride + 1] & 0xFF) + 1) >> 1) + 1 >> 1
                );
            }
            refOffset += stride;
        }
    }

    /**
     * Handles only whole and half-pel vectors: keys 0, 2, 8 and 10 write buf, and any other phase
     * combination leaves buf as it was.
     */
    private static void predictSimpleLuma(byte[] buf, byte[] refYuv, int refYuvOffset, byte mv[], int width)
    {
        // Same floor-and-phase split as in predictLuma16.
        int startIndex = refYuvOffset + (((mv[1]) >> 2) * width + ((mv[0]) >> 2));

        switch ((mv[0] & 3) + ((mv[1] & 3) << 2)) {
            case 0:
            {
                copyBlock16(refYuv, startIndex, buf, width);
                break;
            }
            case 2:
            {
                averageHorizontal(refYuv, startIndex, buf, width);
                break;
            }
            case 8:
            {
                averageVertical(refYuv, startIndex, buf, width);
                break;
            }
            case 10:
            {
                averageDiagonal(refYuv, startIndex, buf, width);
                break;
            }
        }
    }

    /**
     * Four-tap vertical filter over rows -1, 0, +1 and +2 around each output row; filt is the
     * table offset (phase x 4) of the tap row. Columns are handled four at a time, and each keeps
     * a sliding window of three rows, so every step loads only one new row per column.
     */
    private static void filterVertical4Tap(byte buf[], byte ref[], int idx, int span, int filt, int bias, int shift)
    {
        int fct1 = subpelFilters[filt + 0];
        int fct2 = subpelFilters[filt + 1];
        int fct3 = subpelFilters[filt + 2];
        int fct4 = subpelFilters[filt + 3];
        int s2 = 2 * span;
        int s3 = 3 * span;
        // The window starts one row above the block, so for y = 0 the taps cover rows -1 through
        // +2, and the last output row reads row 17.
        int idx2 = idx - span;
        for (int x = 0; x < 16; x += 4) {
            int idx3 = idx2 + x;
            int v0 = ref[idx3] & 0xFF;
            int v1 = ref[idx3 + span] & 0xFF;
            int v2 = ref[idx3 + s2] & 0xFF;
            int v3 = ref[idx3 + 1] & 0xFF;
            int v4 = ref[idx3 + span + 1] & 0xFF;
            int v5 = ref[idx3 + s2 + 1] & 0xFF;
            int v6 = ref[idx3 + 2] & 0xFF;
            int v7 = ref[idx3 + span + 2] & 0xFF;
            int v8 = ref[idx3 + s2 + 2] & 0xFF;
            int v9 = ref[idx3 + 3] & 0xFF;
            int v10 = ref[idx3 + span + 3] & 0xFF;
            int v11 = ref[idx3 + s2 + 3] & 0xFF;
            for (int y = 0; y < 16; y++) {
                int p0 = v0;
                v0 = v1;
                v1 = v2;
                int p3 = v3;
                v3 = v4;
                v4 = v5;
                int p6 = v6;
                v6 = v7;
                v7 = v8;
                int p9 = v9;
                v9 = v10;
                v10 = v11;
                // idx3 + s3 is three rows below the oldest sample, so this loads the newest tap
                // row after the older values have shifted down.
                v2 = (ref[idx3 + s3 + 0] & 0xFF);
                v5 = (ref[idx3 + s3 + 1] & 0xFF);
                v8 = (ref[idx3 + s3 + 2] & 0xFF);
                v11 = (ref[idx3 + s3 + 3] & 0xFF);
                int pix1 = (p0 * fct1 + v0 * fct2 + v1 * fct3 + v2 * fct4 + bias) >> shift;
                int pix2 = (p3 * fct1 + v3 * fct2 + v4 * fct3 + v5 * fct4 + bias) >> shift;
                int pix3 = (p6 * fct1 + v6 * fct2 + v7 * fct3 + v8 * fct4 + bias) >> shift;
                int pix4 = (p9 * fct1 + v9 * fct2 + v10 * fct3 + v11 * fct4 + bias) >> shift;
                // The outer taps are negative, so results can fall outside 0..255 and are clamped.
                if (pix1 < 0) pix1 = 0;
                if (pix1 > 255) pix1 = 255;
                if (pix2 < 0) pix2 = 0;
                if (pix2 > 255) pix2 = 255;
                if (pix3 < 0) pix3 = 0;
                if (pix3 > 255) pix3 = 255;
                if (pix4 < 0) pix4 = 0;
                if (pix4 > 255) pix4 = 255;
                buf[16 * y + x + 0] = (byte)pix1;
                buf[16 * y + x + 1] = (byte)pix2;
                buf[16 * y + x + 2] = (byte)pix3;
                buf[16 * y + x + 3] = (byte)pix4;
                idx3 += span;
            }
        }
    }

    /**
     * Four-tap horizontal filter over columns -1 through +2 around each output pixel. A row's 19
     * source bytes are loaded once and reused by all 16 outputs, so the source needs one column of
     * margin on the left and two on the right.
     */
    private static void filterHorizontal4Tap(byte buf[], byte ref[], int idx, int span, int filt, int bias, int shift)
    {
        int fct1 = subpelFilters[filt + 0];
        int fct2 = subpelFilters[filt + 1];
        int fct3 = subpelFilters[filt + 2];
        int fct4 = subpelFilters[filt + 3];
        // Starts one column left, so pix1 uses columns -1, 0, 1 and 2 relative to idx.
        int idx2 = idx - 1;
        for (int y = 0; y < 16; y++) {
            int v0 = ref[idx2 + 0] & 0xFF;
            int v1 = ref[idx2 + 1] & 0xFF;
            int v2 = ref[idx2 + 2] & 0xFF;
            int v3 = ref[idx2 + 3] & 0xFF;
            int v4 = ref[idx2 + 4] & 0xFF;
            int v5 = ref[idx2 + 5] & 0xFF;
            int v6 = ref[idx2 + 6] & 0xFF;
            int v7 = ref[idx2 + 7] & 0xFF;
            int v8 = ref[idx2 + 8] & 0xFF;
            int v9 = ref[idx2 + 9] & 0xFF;
            int v10 = ref[idx2 + 10] & 0xFF;
            int v11 = ref[idx2 + 11] & 0xFF;
            int v12 = ref[idx2 + 12] & 0xFF;
            int v13 = ref[idx2 + 13] & 0xFF;
            int v14 = ref[idx2 + 14] & 0xFF;
            int v15 = ref[idx2 + 15] & 0xFF;
            int v16 = ref[idx2 + 16] & 0xFF;
            int v17 = ref[idx2 + 17] & 0xFF;
            int v18 = ref[idx2 + 18] & 0xFF;
            int pix1 = (v0 * fct1 + v1 * fct2 + v2 * fct3 + v3 * fct4 + bias) >> shift;
            int pix2 = (v1 * fct1 + v2 * fct2 + v3 * fct3 + v4 * fct4 + bias) >> shift;
            int pix3 = (v2 * fct1 + v3 * fct2 + v4 * fct3 + v5 * fct4 + bias) >> shift;
            int pix4 = (v3 * fct1 + v4 * fct2 + v5 * fct3 + v6 * fct4 + bias) >> shift;
            int pix5 = (v4 * fct1 + v5 * fct2 + v6 * fct3 + v7 * fct4 + bias) >> shift;
            int pix6 = (v5 * fct1 + v6 * fct2 + v7 * fct3 + v8 * fct4 + bias) >> shift;
            int pix7 = (v6 * fct1 + v7 * fct2 + v8 * fct3 + v9 * fct4 + bias) >> shift;
            int pix8 = (v7 * fct1 + v8 * fct2 + v9 * fct3 + v10 * fct4 + bias) >> shift;
            int pix9 = (v8 * fct1 + v9 * fct2 + v10 * fct3 + v11 * fct4 + bias) >> shift;
            int pixA = (v9 * fct1 + v10 * fct2 + v11 * fct3 + v12 * fct4 + bias) >> shift;
            int pixB = (v10 * fct1 + v11 * fct2 + v12 * fct3 + v13 * fct4 + bias) >> shift;
            int pixC = (v11 * fct1 + v12 * fct2 + v13 * fct3 + v14 * fct4 + bias) >> shift;
            int pixD = (v12 * fct1 + v13 * fct2 + v14 * fct3 + v15 * fct4 + bias) >> shift;
            int pixE = (v13 * fct1 + v14 * fct2 + v15 * fct3 + v16 * fct4 + bias) >> shift;
            int pixF = (v14 * fct1 + v15 * fct2 + v16 * fct3 + v17 * fct4 + bias) >> shift;
            int pixG = (v15 * fct1 + v16 * fct2 + v17 * fct3 + v18 * fct4 + bias) >> shift;
            if (pix1 < 0) pix1 = 0;
            if (pix1 > 255) pix1 = 255;
            if (pix2 < 0) pix2 = 0;
            if (pix2 > 255) pix2 = 255;
            if (pix3 < 0) pix3 = 0;
            if (pix3 > 255) pix3 = 255;
            if (pix4 < 0) pix4 = 0;
            if (pix4 > 255) pix4 = 255;
            if (pix5 < 0) pix5 = 0;
            if (pix5 > 255) pix5 = 255;
            if (pix6 < 0) pix6 = 0;
            if (pix6 > 255) pix6 = 255;
            if (pix7 < 0) pix7 = 0;
            if (pix7 > 255) pix7 = 255;
            if (pix8 < 0) pix8 = 0;
            if (pix8 > 255) pix8 = 255;
            if (pix9 < 0) pix9 = 0;
            if (pix9 > 255) pix9 = 255;
            if (pixA < 0) pixA = 0;
            if (pixA > 255) pixA = 255;
            if (pixB < 0) pixB = 0;
            if (pixB > 255) pixB = 255;
            if (pixC < 0) pixC = 0;
            if (pixC > 255) pixC = 255;
            if (pixD < 0) pixD = 0;
            if (pixD > 255) pixD = 255;
            if (pixE < 0) pixE = 0;
            if (pixE > 255) pixE = 255;
            if (pixF < 0) pixF = 0;
            if (pixF > 255) pixF = 255;
            if (pixG < 0) pixG = 0;
            if (pixG > 255) pixG = 255;
            buf[16 * y + 0] = (byte)pix1;
            buf[16 * y + 1] = (byte)pix2;
            buf[16 * y + 2] = (byte)pix3;
            buf[16 * y + 3] = (byte)pix4;
            buf[16 * y + 4] = (byte)pix5;
            buf[16 * y + 5] = (byte)pix6;
            buf[16 * y + 6] = (byte)pix7;
            buf[16 * y + 7] = (byte)pix8;
            buf[16 * y + 8] = (byte)pix9;
            buf[16 * y + 9] = (byte)pixA;
            buf[16 * y + 10] = (byte)pixB;
            buf[16 * y + 11] = (byte)pixC;
            buf[16 * y + 12] = (byte)pixD;
            buf[16 * y + 13] = (byte)pixE;
            buf[16 * y + 14] = (byte)pixF;
            buf[16 * y + 15] = (byte)pixG;
            idx2 += span;
        }
    }

    /**
     * Two-pass four-tap filter for vectors with fractional parts on both axes. The vertical pass
     * runs first, using filtv despite the fcth names, and is kept unclamped in an integer buffer;
     * then a horizontal pass with filth, bias2 and >> 7 produces the clamped bytes.
     */
    private static void filterSeparable4Tap(byte buf[], byte ref[], int idx, int span, int filth, int filtv, int bias1, int bias2, int shift1)
    {
        // 16 rows of 24 entries; only the first 20 columns of each row are filled.
        int intermediate[] = new int[384];
        int fcth1 = subpelFilters[filtv + 0];
        int fcth2 = subpelFilters[filtv + 1];
        int fcth3 = subpelFilters[filtv + 2];
        int fcth4 = subpelFilters[filtv + 3];
        // The vertical pass starts one row up and one column left, so intermediate column 0 maps
        // to source column -1, which the horizontal taps need.
        int idx2 = idx - span - 1;
        int s2 = 2 * span;
        int s3 = 3 * span;
        int idx3 = 0;
        // 20 columns (five groups of four) cover the 19 inputs that 16 horizontal outputs need.
        for (int x = 0; x < 20; x += 4) {
            int idx4 = idx2 + x;
            int v0 = ref[idx4] & 0xFF;
            int v1 = ref[idx4 + span] & 0xFF;
            int v2 = ref[idx4 + s2] & 0xFF;
            int v3 = ref[idx4 + 1] & 0xFF;
            int v4 = ref[idx4 + span + 1] & 0xFF;
            int v5 = ref[idx4 + s2 + 1] & 0xFF;
            int v6 = ref[idx4 + 2] & 0xFF;
            int v7 = ref[idx4 + span + 2] & 0xFF;
            int v8 = ref[idx4 + s2 + 2] & 0xFF;
            int v9 = ref[idx4 + 3] & 0xFF;
            int v10 = ref[idx4 + span + 3] & 0xFF;
            int v11 = ref[idx4 + s2 + 3] & 0xFF;
            int idx5 = x;
            for (int y = 0; y < 16; y++) {
                int p0 = v0;
                v0 = v1;
                v1 = v2;
                int p3 = v3;
                v3 = v4;
                v4 = v5;
                int p6 = v6;
                v6 = v7;
                v7 = v8;
                int p9 = v9;
                v9 = v10;
                v10 = v11;
                v2 = (ref[idx4 + s3 + 0] & 0xFF);
                v5 = (ref[idx4 + s3 + 1] & 0xFF);
                v8 = (ref[idx4 + s3 + 2] & 0xFF);
                v11 = (ref[idx4 + s3 + 3] & 0xFF);
                int pix1 = (p0 * fcth1 + v0 * fcth2 + v1 * fcth3 + v2 * fcth4 + bias1) >> shift1;
                int pix2 = (p3 * fcth1 + v3 * fcth2 + v4 * fcth3 + v5 * fcth4 + bias1) >> shift1;
                int pix3 = (p6 * fcth1 + v6 * fcth2 + v7 * fcth3 + v8 * fcth4 + bias1) >> shift1;
                int pix4 = (p9 * fcth1 + v9 * fcth2 + v10 * fcth3 + v11 * fcth4 + bias1) >> shift1;

                intermediate[idx5 + 0] = pix1;
                intermediate[idx5 + 1] = pix2;
                intermediate[idx5 + 2] = pix3;
                intermediate[idx5 + 3] = pix4;

                idx4 += span;
                // Steps one intermediate row (24 entries) per source row.
                idx5 += 24;
            }
        }

        int fcth5 = subpelFilters[filth + 0];
        int fcth6 = subpelFilters[filth + 1];
        int fcth7 = subpelFilters[filth + 2];
        int fcth8 = subpelFilters[filth + 3];
        idx3 = 0;

        int idx6 = 0;
        for (int y = 0; y < 16; y++) {
            int v1 = intermediate[idx3];
            int v2 = intermediate[idx3 + 1];
            int v3 = intermediate[idx3 + 2];
            int v4 = intermediate[idx3 + 3];
            int v5 = intermediate[idx3 + 4];
            int v6 = intermediate[idx3 + 5];
            int v7 = intermediate[idx3 + 6];
            int v8 = intermediate[idx3 + 7];
            int v9 = intermediate[idx3 + 8];
            int v10 = intermediate[idx3 + 9];
            int v11 = intermediate[idx3 + 10];
            int v12 = intermediate[idx3 + 11];
            int v13 = intermediate[idx3 + 12];
            int v14 = intermediate[idx3 + 13];
            int v15 = intermediate[idx3 + 14];
            int v16 = intermediate[idx3 + 15];
            int v17 = intermediate[idx3 + 16];
            int v18 = intermediate[idx3 + 17];
            int v19 = intermediate[idx3 + 18];
            // The 7-bit shift here and shift1 from the first pass together make up the full
            // normalisation, shift1 + 7 = log2 of the product of both tap sums.
            int pix1 = (v1 * fcth5 + v2 * fcth6 + v3 * fcth7 + v4 * fcth8 + bias2) >> 7;
            int pix2 = (v2 * fcth5 + v3 * fcth6 + v4 * fcth7 + v5 * fcth8 + bias2) >> 7;
            int pix3 = (v3 * fcth5 + v4 * fcth6 + v5 * fcth7 + v6 * fcth8 + bias2) >> 7;
            int pix4 = (v4 * fcth5 + v5 * fcth6 + v6 * fcth7 + v7 * fcth8 + bias2) >> 7;
            int pix5 = (v5 * fcth5 + v6 * fcth6 + v7 * fcth7 + v8 * fcth8 + bias2) >> 7;
            int pix6 = (v6 * fcth5 + v7 * fcth6 + v8 * fcth7 + v9 * fcth8 + bias2) >> 7;
            int pix7 = (v7 * fcth5 + v8 * fcth6 + v9 * fcth7 + v10 * fcth8 + bias2) >> 7;
            int pix8 = (v8 * fcth5 + v9 * fcth6 + v10 * fcth7 + v11 * fcth8 + bias2) >> 7;
            int pix9 = (v9 * fcth5 + v10 * fcth6 + v11 * fcth7 + v12 * fcth8 + bias2) >> 7;
            int pixA = (v10 * fcth5 + v11 * fcth6 + v12 * fcth7 + v13 * fcth8 + bias2) >> 7;
            int pixB = (v11 * fcth5 + v12 * fcth6 + v13 * fcth7 + v14 * fcth8 + bias2) >> 7;
            int pixC = (v12 * fcth5 + v13 * fcth6 + v14 * fcth7 + v15 * fcth8 + bias2) >> 7;
            int pixD = (v13 * fcth5 + v14 * fcth6 + v15 * fcth7 + v16 * fcth8 + bias2) >> 7;
            int pixE = (v14 * fcth5 + v15 * fcth6 + v16 * fcth7 + v17 * fcth8 + bias2) >> 7;
            int pixF = (v15 * fcth5 + v16 * fcth6 + v17 * fcth7 + v18 * fcth8 + bias2) >> 7;
            int pixG = (v16 * fcth5 + v17 * fcth6 + v18 * fcth7 + v19 * fcth8 + bias2) >> 7;
            if (pix1 < 0) pix1 = 0;
            if (pix1 > 255) pix1 = 255;
            if (pix2 < 0) pix2 = 0;
            if (pix2 > 255) pix2 = 255;
            if (pix3 < 0) pix3 = 0;
            if (pix3 > 255) pix3 = 255;
            if (pix4 < 0) pix4 = 0;
            if (pix4 > 255) pix4 = 255;
            if (pix5 < 0) pix5 = 0;
            if (pix5 > 255) pix5 = 255;
            if (pix6 < 0) pix6 = 0;
            if (pix6 > 255) pix6 = 255;
            if (pix7 < 0) pix7 = 0;
            if (pix7 > 255) pix7 = 255;
            if (pix8 < 0) pix8 = 0;
            if (pix8 > 255) pix8 = 255;
            if (pix9 < 0) pix9 = 0;
            if (pix9 > 255) pix9 = 255;
            if (pixA < 0) pixA = 0;
            if (pixA > 255) pixA = 255;
            if (pixB < 0) pixB = 0;
            if (pixB > 255) pixB = 255;
            if (pixC < 0) pixC = 0;
            if (pixC > 255) pixC = 255;
            if (pixD < 0) pixD = 0;
            if (pixD > 255) pixD = 255;
            if (pixE < 0) pixE = 0;
            if (pixE > 255) pixE = 255;
            if (pixF < 0) pixF = 0;
            if (pixF > 255) pixF = 255;
            if (pixG < 0) pixG = 0;
            if (pixG > 255) pixG = 255;
            buf[idx6 + 0] = (byte)pix1;
            buf[idx6 + 1] = (byte)pix2;
            buf[idx6 + 2] = (byte)pix3;
            buf[idx6 + 3] = (byte)pix4;
            buf[idx6 + 4] = (byte)pix5;
            buf[idx6 + 5] = (byte)pix6;
            buf[idx6 + 6] = (byte)pix7;
            buf[idx6 + 7] = (byte)pix8;
            buf[idx6 + 8] = (byte)pix9;
            buf[idx6 + 9] = (byte)pixA;
            buf[idx6 + 10] = (byte)pixB;
            buf[idx6 + 11] = (byte)pixC;
            buf[idx6 + 12] = (byte)pixD;
            buf[idx6 + 13] = (byte)pixE;
            buf[idx6 + 14] = (byte)pixF;
            buf[idx6 + 15] = (byte)pixG;
            idx3 += 24;
            idx6 += 16;
        }
    }

    /**
     * Four-tap luma prediction. Each table row sums to 64 for the quarter phases and to 16 for the
     * half phase, so the result is shifted by 6 or 4. Whole-pel vectors copy, one fractional axis
     * uses a one-pass filter, and two use the two-pass filter.
     */
    private static void predictLuma4Tap(byte[] buf, byte[] refYuv, int refYuvOffset, byte[] mv, int width)
    {
        // Phase times 4 is the index of that phase's four taps in subpelFilters; for example mv[0]
        // = 6 gives phase 2, offset 8, taps (-1, 9, 9, -1).
        int filth = ((mv[0]) & 3) << 2;
        int filtv = (((mv[1])) & 3) << 2;

        int idx = refYuvOffset + (((mv[1]) >> 2) * width + ((mv[0]) >> 2));

        if ((mv[0] & 3) == 0) {
            if ((mv[1] & 3) == 0) {
                copyBlock16(refYuv, idx, buf, width);
                return;
            }

            int shift = 0;

            if ((mv[1] & 3) == 2) {
                shift = 4;
            } else {
                shift = 6;
            }

            // Works out to 1 << (shift - 1), which is 8 for the half phase and 32 for a quarter
            // phase.
            int bias = ((1 << (shift - 1)) - 1) + 1;
            filterVertical4Tap(buf, refYuv, idx, width, filtv, bias, shift);
        } else {
            if ((mv[1] & 3) == 0) {
                int shift = 0;

                if ((mv[0] & 3) == 2) {
                    shift = 4;
                } else {
                    shift = 6;
                }

                // Works out to 7 or 31 here, one less than the vertical path's bias.
                int bias = (1 << (shift - 1)) - 1;
                filterHorizontal4Tap(buf, refYuv, idx, width, filth, bias, shift);
            } else {
                int shift1 = 0;
                int shift2 = 0;

                if ((mv[0] & 3) == 2) {
                    shift1 = 4;
                } else {
                    shift1 = 6;
                }

                if ((mv[1] & 3) == 2) {
                    shift2 = 4;
                } else {
                    shift2 = 6;
                }

                // The first pass keeps shift1 + shift2 - 7 bits and the second pass removes the
                // other 7. Half/half gives 1, half/quarter gives 3 and quarter/quarter gives 5.
                int shift = shift1 + shift2 - 7;
                int bias1 = ((1 << (shift - 1)) - 1) + 1;
                // Fixed at 63 for the second pass's >> 7.
                int bias2 = (1 << (7 - 1)) - 1;
                filterSeparable4Tap(buf, refYuv, idx, width, filth, filtv, bias1, bias2, shift);
            }
        }
    }

    /**
     * Bilinear chroma interpolation in eighth-pel units: mvs[mvsStart] and mvs[mvsStart + 1] are
     * eighth-pixel offsets added to the block position, and an 8x8 result is written into buf with
     * a row length of 8.
     */
    public static void interpolateChroma8x8(int blockX, int blockY, int stride, byte[] buf, byte[] mvs, int mvsStart, byte[] refYuvPadded)
    {
        // Moves the origin 8 pixels right and down and, below, widens the stride by 16, so
        // refYuvPadded is addressed with 8 extra columns on each side and 8 extra rows above.
        blockX = blockX + (16 / 2);
        blockY = blockY + (16 / 2);

        stride = stride + 16;

        // Converts the pixel position to eighths before adding the vector. With the arithmetic
        // shift and & 7 below, negative vectors still split into a floored whole pixel and a phase
        // of 0..7.
        int xFrac = (blockX << 3) + mvs[mvsStart + 0];
        int yFrac = (blockY << 3) + mvs[mvsStart + 1];

        int dxG = xFrac & (8 - 1);
        int dxH = 8 - dxG;
        int dyG = yFrac & (8 - 1);
        int dyH = 8 - dyG;

        // The four weights always sum to 64. For phases x = 3 and y = 5 they are 15, 9, 25 and 15,
        // for top-left, top-right, bottom-left and bottom-right.
        int weightAG = dxH * dyH;
        int weightBG = dxG * dyH;
        int weightAH = dxH * dyG;
        int weightBH = dxG * dyG;

        int indexAG;
        indexAG = (yFrac >> 3) * stride + (xFrac >> 3);
        int indexAH = indexAG + stride;

        for (int y = 0; y < 8; y++) {
            // +32 then >>> 6 divides by the total weight of 64 and rounds; each row reads 9
            // columns from two source rows, so the padded plane must reach one pixel past the
            // block on the right and below.
            buf[y * 8 + 0] = (byte)((weightAG * (refYuvPadded[indexAG + 0] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 1] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 0] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 1] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 1] = (byte)((weightAG * (refYuvPadded[indexAG + 1] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 2] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 1] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 2] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 2] = (byte)((weightAG * (refYuvPadded[indexAG + 2] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 3] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 2] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 3] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 3] = (byte)((weightAG * (refYuvPadded[indexAG + 3] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 4] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 3] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 4] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 4] = (byte)((weightAG * (refYuvPadded[indexAG + 4] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 5] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 4] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 5] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 5] = (byte)((weightAG * (refYuvPadded[indexAG + 5] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 6] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 5] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 6] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 6] = (byte)((weightAG * (refYuvPadded[indexAG + 6] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 7] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 6] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 7] & 0xFF) + 32) >>> 6);
            buf[y * 8 + 7] = (byte)((weightAG * (refYuvPadded[indexAG + 7] & 0xFF) +
                weightBG * (refYuvPadded[indexAG + 8] & 0xFF) +
                weightAH * (refYuvPadded[indexAH + 7] & 0xFF) +
                weightBH * (refYuvPadded[indexAH + 8] & 0xFF) + 32) >>> 6);

            indexAG += stride;
            indexAH += stride;
        }
    }

    /**
     * Averages in place: aBuff receives the rounded-up mean of itself and bBuff over the first 64
     * bytes.
     */
    public static void averageBlock8(byte[] aBuff, byte[] bBuff)
    {
        for (int i = 0; i < 64; i++) {
            aBuff[i] = (byte)(((aBuff[i] & 0xFF) + (bBuff[i] & 0xFF) + 1) >>> 1);
        }
    }
}
