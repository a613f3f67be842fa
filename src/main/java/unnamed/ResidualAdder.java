package unnamed;

/**
 * Adds a coded residual to a prediction: dequantises the coefficients with a DeblockTables factor
 * row, inverse transforms them with H.264's integer transforms, adds the prediction and clamps to
 * 0..255. Coefficients are indexed x * 4 + y (x * 8 + y across the four 16-entry parts of an 8x8
 * block), x being the horizontal frequency.
 */
public final class ResidualAdder {

    /**
     * One 4x4 block.
     */
    public static void addResidual(byte[] dst, int dstPos, byte[] pred, int predPos, short[] coeffs, short[] qp, int stride, int predStride) {
        int[] d = new int[16];
        for (int i = 0; i < 16; i++) {
            d[i] = coeffs[i] * qp[i];
        }
        transform4x4(d, dst, dstPos, pred, predPos, stride, predStride);
    }

    /**
     * The four 4x4 blocks of an 8x8 area, from blocks[blockRow..blockRow + 1][blockCol..blockCol + 1];
     * the prediction is packed 16 wide.
     */
    public static void addResidual(byte[] dst, int dstPos, byte[] pred, int predPos, short[][][] blocks, int blockRow, int blockCol, short[] qp, int stride) {
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                addResidual(dst, dstPos + r * 4 * stride + c * 4, pred, predPos + r * 64 + c * 4, blocks[blockRow + r][blockCol + c], qp, stride, 16);
            }
        }
    }

    /**
     * One 8x8 block, its 64 coefficients in four parts of 16.
     */
    public static void addResidual(byte[] dst, int dstPos, byte[] pred, int predPos, short[][] coeffs, short[] qp, int stride, int predStride) {
        int[] d = new int[64];
        for (int i = 0; i < 64; i++) {
            d[i] = coeffs[i >> 4][i & 15] * qp[i];
        }
        int[] t = new int[8];
        // rows (over x for each y), then columns (over y for each x)
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < 8; n++) {
                int step = pass == 0 ? 8 : 1;
                int base = pass == 0 ? n : n * 8;
                for (int k = 0; k < 8; k++) {
                    t[k] = d[base + k * step];
                }
                int a0 = t[0] + t[4];
                int a4 = t[0] - t[4];
                int a2 = (t[2] >> 1) - t[6];
                int a6 = t[2] + (t[6] >> 1);
                int b0 = a0 + a6;
                int b2 = a4 + a2;
                int b4 = a4 - a2;
                int b6 = a0 - a6;
                int a1 = -t[3] + t[5] - t[7] - (t[7] >> 1);
                int a3 = t[1] + t[7] - t[3] - (t[3] >> 1);
                int a5 = -t[1] + t[7] + t[5] + (t[5] >> 1);
                int a7 = t[3] + t[5] + t[1] + (t[1] >> 1);
                int b1 = a1 + (a7 >> 2);
                int b7 = a7 - (a1 >> 2);
                int b3 = a3 + (a5 >> 2);
                int b5 = (a3 >> 2) - a5;
                t[0] = b0 + b7;
                t[1] = b2 + b5;
                t[2] = b4 + b3;
                t[3] = b6 + b1;
                t[4] = b6 - b1;
                t[5] = b4 - b3;
                t[6] = b2 - b5;
                t[7] = b0 - b7;
                for (int k = 0; k < 8; k++) {
                    d[base + k * step] = t[k];
                }
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                dst[dstPos + y * stride + x] = clamp((pred[predPos + y * predStride + x] & 0xFF) + ((d[x * 8 + y] + 32) >> 6));
            }
        }
    }

    /**
     * An 8x8 chroma block: coefficient 0 of each 4x4 part is the 2x2 DC, parts in raster order;
     * the prediction is packed 8 wide.
     */
    public static void addResidual(byte[] dst, int dstPos, byte[] pred, short[][] coeffs, short[] qp, int stride) {
        int c0 = coeffs[0][0];
        int c1 = coeffs[1][0];
        int c2 = coeffs[2][0];
        int c3 = coeffs[3][0];
        int[] dc = {c0 + c1 + c2 + c3, c0 - c1 + c2 - c3, c0 + c1 - c2 - c3, c0 - c1 - c2 + c3};
        int[] d = new int[16];
        for (int j = 0; j < 4; j++) {
            d[0] = (dc[j] * qp[0]) >> 1;
            for (int i = 1; i < 16; i++) {
                d[i] = coeffs[j][i] * qp[i];
            }
            int offset = (j >> 1) * 4;
            transform4x4(d, dst, dstPos + offset * stride + (j & 1) * 4, pred, offset * 8 + (j & 1) * 4, stride, 8);
        }
    }

    private static void transform4x4(int[] d, byte[] dst, int dstPos, byte[] pred, int predPos, int stride, int predStride) {
        // rows (over x for each y), then columns (over y for each x)
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < 4; n++) {
                int step = pass == 0 ? 4 : 1;
                int base = pass == 0 ? n : n * 4;
                int p0 = d[base];
                int p1 = d[base + step];
                int p2 = d[base + 2 * step];
                int p3 = d[base + 3 * step];
                int e = p0 + p2;
                int f = p0 - p2;
                int g = (p1 >> 1) - p3;
                int h = p1 + (p3 >> 1);
                d[base] = e + h;
                d[base + step] = f + g;
                d[base + 2 * step] = f - g;
                d[base + 3 * step] = e - h;
            }
        }
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                dst[dstPos + y * stride + x] = clamp((pred[predPos + y * predStride + x] & 0xFF) + ((d[x * 4 + y] + 32) >> 6));
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
    }
}
