package unnamed;

/**
 * Dequantisation factors and the chroma qp mapping, from H.264's tables. A factor row is
 * [qp / 6][qp % 6] and holds one factor per coefficient position, indexed x * 4 + y for 4x4
 * blocks and x * 8 + y for 8x8 blocks; a coefficient times its factor is ready for the inverse
 * transform.
 */
public final class DeblockTables {
    private static final int[][] NORM_4X4 = {
            {10, 16, 13}, {11, 18, 14}, {13, 20, 16}, {14, 23, 18}, {16, 25, 20}, {18, 29, 23}};

    private static final int[][] NORM_8X8 = {
            {20, 18, 32, 19, 25, 24}, {22, 19, 35, 21, 28, 26}, {26, 23, 42, 24, 33, 31},
            {28, 25, 45, 26, 35, 33}, {32, 28, 51, 30, 40, 38}, {36, 32, 58, 34, 46, 43}};

    private static final int[] CHROMA_HIGH = {
            29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};

    /**
     * qp -8..39 at row (qp + 8) / 6, column (qp + 8) % 6.
     */
    public static final short[][][] levelScale = new short[8][6][16];

    /**
     * qp + 12 in 0..51.
     */
    public static final short[][][] levelScaleExt = new short[9][6][16];

    /**
     * The 8x8 transform's factors for qp + 12 in 12..51, row (qp + 12) / 6 - 2.
     */
    public static final short[][][] levelScaleExtShifted = new short[7][6][64];

    /**
     * Chroma qp for qp -8..39 at index qp + 8, in the same -8..39 range.
     */
    public static final int[] chromaQp = new int[48];

    /**
     * Chroma qp for qp + 12 in 0..51.
     */
    public static final int[] chromaQpExt = new int[52];

    static {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                for (int i = 0; i < 16; i++) {
                    // position class: both coordinates even 0, both odd 1, else 2
                    int x = i >> 2;
                    int y = i & 3;
                    int cls = (x & 1) == 0 && (y & 1) == 0 ? 0 : (x & 1) == 1 && (y & 1) == 1 ? 1 : 2;
                    levelScaleExt[row][col][i] = (short) (NORM_4X4[col][cls] << row);
                }
                if (row < 8) {
                    levelScale[row][col] = levelScaleExt[row][col];
                }
                if (row < 7) {
                    for (int i = 0; i < 64; i++) {
                        int x = i >> 3;
                        int y = i & 7;
                        int cls = (x & 3) == 0 && (y & 3) == 0 ? 0 : (x & 1) == 1 && (y & 1) == 1 ? 1
                                : (x & 3) == 2 && (y & 3) == 2 ? 2 : ((x & 3) == 0 && (y & 1) == 1) || ((x & 1) == 1 && (y & 3) == 0) ? 3
                                : ((x & 3) == 0 && (y & 3) == 2) || ((x & 3) == 2 && (y & 3) == 0) ? 4 : 5;
                        levelScaleExtShifted[row][col][i] = (short) (NORM_8X8[col][cls] << row);
                    }
                }
            }
        }
        for (int i = 0; i < 52; i++) {
            chromaQpExt[i] = i < 30 ? i : CHROMA_HIGH[i - 30];
        }
        for (int i = 0; i < 48; i++) {
            chromaQp[i] = chromaQpExt[i] - 8;
        }
    }
}
