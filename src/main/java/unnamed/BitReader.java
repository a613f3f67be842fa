package unnamed;

/**
 * Reads MSB-first codes from a byte array through a 32-bit window. bitCount is how many of the
 * window's top bits are valid, and bytePos is the next byte to load, counted from offset.
 */
final public class BitReader {
    public byte[] buffer;
    public int offset = 0;
    public int bitCount, bytePos, bitWindow, limit;

    public BitReader() {
    }

    public BitReader(byte[] primaryData, int position, int n) {
        init(primaryData, position, n);
    }

    public final void init(byte[] primaryData, int position, int n) {
        this.bitCount = 32;
        this.buffer = primaryData;
        this.offset = position;
        // Needs at least four bytes from position; they fill the window big-endian.
        this.bitWindow = ((buffer[offset + 0] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff);
        this.bytePos = 4;
        this.limit = n;
    }

    public final int readValue() {
        int[] v = new int[1];
        int n = decodePrefix(v);
        // Maps k leading zeros and value v to 2^k + v - 1, the order-0 Exp-Golomb mapping. "1"
        // gives 0, "010" gives 1, "011" gives 2 and "00101" gives 4.
        return (1 << (n >> 1)) + v[0] - 1;
    }

    /**
     * Reads a prefix code, scanning up to 32 leading zero bits.
     *
     * @param prefixCode an array of at least one integer
     * @return the number of bits consumed
     */
    public final int readPrefixCode(int[] prefixCode) {
        return decodeCode(prefixCode, 32);
    }

    public static final byte[] LEVEL_OFFSETS = new byte[]{4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0};

    /**
     * Value codes scan at most 16 leading zeros.
     */
    private int decodePrefix(int[] prefixCode) {
        return decodeCode(prefixCode, 16);
    }

    /**
     * Reads the next prefix code from the bit stream and stores the value in
     * the first element of the passed array.
     *
     * @param code    an array with at least one field
     * @param maxBits maximum number of leading zero bits to scan
     * @return the number of bits consumed by the prefix code
     */
    private int decodeCode(int[] code, int maxBits) {
        int bitWindow = this.bitWindow;
        int availableBits = this.bitCount;

        int bits = 1;
        // The mask starts at the top bit and widens with each arithmetic shift. The bits it
        // already covered all tested zero, so each test depends only on the next bit.
        int n = Integer.MIN_VALUE;

        for (int i = 0; i < maxBits; ++i) {
            // read next bit
            if ((bitWindow & n) != 0) {
                break;
            }
            ++bits;
            n >>= 1;
        }

        // Drop the prefix bits and refill the window.
        availableBits -= bits;
        bitWindow <<= bits;
        // After refilling, the window holds 25 to 32 valid bits. ORing in bytes works because the
        // left shift leaves the low bits zero.
        while (availableBits <= 24) {
            bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - availableBits;
            ++bytePos;
            availableBits += 8;
        }

        // leading bit set means the value is 0
        if (bits <= 1) {
            code[0] = 0;
            this.bitCount = availableBits;
            this.bitWindow = bitWindow;
            return 1;
        }

        // Read the value bits that follow the prefix
        int extraBits = bits - 1;
        // The value is the extraBits bits right after the terminating one bit, taken from the top
        // of the refilled window.
        code[0] = bitWindow >>> (32 - extraBits);

        // Drop the bits that belong to the code value.
        availableBits -= extraBits;
        bitWindow <<= extraBits;
        while (availableBits <= 24) {
            bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - availableBits;
            ++bytePos;
            availableBits += 8;
        }
        // Total consumed is the zeros, the terminating one bit and as many value bits as zeros, so
        // 2 * extraBits + 1. For a window starting 00101, extraBits is 2, code[0] is 1 and 5 is
        // returned.
        bits = bits + bits - 1;

        this.bitCount = availableBits;
        this.bitWindow = bitWindow;
        return bits;
    }

    /* decodes a signed value: odd codes are positive, even codes negative */
    public final int readSignedValue() {
        int[] v = new int[1];
        int n = decodePrefix(v);
        n = (1 << (n >> 1)) + v[0] - 1;
        // Folds code numbers onto signed values: 0 gives 0, 1 gives 1, 2 gives -1, 3 gives 2 and 4
        // gives -2.
        int value = (n + 1) >> 1;
        if ((n & 1) == 0) {
            value = -value;
        }

        return value;
    }

    public static final int[][] CBP_TABLE = {
            {47, 0}, {31, 16}, {15, 1}, {0, 2}, {23, 4}, {27, 8},
            {29, 32}, {30, 3}, {7, 5}, {11, 10}, {13, 12}, {14, 15},
            {39, 47}, {43, 7}, {45, 11}, {46, 13}, {16, 14}, {3, 6},
            {5, 9}, {10, 31}, {12, 35}, {19, 37}, {21, 42},
            {26, 44}, {28, 33}, {35, 34}, {37, 36}, {42, 40},
            {44, 39}, {1, 43}, {2, 45}, {4, 46}, {8, 17}, {17, 18},
            {18, 20}, {20, 24}, {24, 19}, {6, 21}, {9, 26},
            {22, 28}, {25, 23}, {32, 27}, {33, 29}, {34, 30},
            {36, 22}, {40, 25}, {38, 38}, {41, 41}
    };

    public final int readCbp(int inter) {
        int[] v = new int[1];
        int n = decodePrefix(v);
        n = (1 << (n >> 1)) + v[0] - 1;
        // Codes of 48 and above have no row and return -1, but their bits are still consumed. The
        // column inter must be 0 or 1.
        if (n < 48) {
            return CBP_TABLE[n][inter];
        }
        return -1;
    }

    /* decodes a signed value: odd codes are positive, even codes negative */
    public final int readSignedOffset() {
        int[] v = new int[1];
        int n = decodePrefix(v);
        n = (1 << (n >> 1)) + v[0] - 1;
        int value = (n + 1) >> 1;
        if ((n & 1) == 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Reads a run and level pair from the current location in the bit stream and
     * stores it in the passed position object.
     *
     * @param pair receives the decoded pair
     */
    public final void readRunLevel(Position pair) {
        int v0 = bitWindow;
        int[] code = new int[1];

        int run, level;
        // The unsigned shift keeps a set top bit from making the peek negative. Five leading zeros
        // route the pair through the prefix code, which also makes n >> 1 at least 5, so the shift
        // below is never negative.
        if (v0 >>> (32 - 5) < 1) {
            int n = decodePrefix(code);

            // 0 <= run <= 15
            run = (code[0] & 30) >> 1;

            // Bit 0 of the code is the sign, bits 1 to 4 select run, and the rest add to
            // level. With five leading zeros and code 19, run is 9 and level is 1 + 0 + 1 =
            // 2, negated to -2.
            level = LEVEL_OFFSETS[run] + (code[0] >>> 5);
            level = level + (1 << ((n >> 1) - 5));

            if ((code[0] & 1) == 1) {
                level = -level;
            }
        } else {
            // The peek consumes nothing; the table's third column gives the bits the code really
            // used. A shorter code fills every row that shares its prefix, so a 1-bit code owns
            // rows 12 to 27.
            if (v0 >>> (32 - 3) >= 1) {
                // 4 <= index <= 31
                int index = v0 >>> (32 - 5);
                run = RUN_LEVEL_5[index - 4][0];
                level = RUN_LEVEL_5[index - 4][1];
                int length = RUN_LEVEL_5[index - 4][2];
                bitCount -= length;
                bitWindow <<= length;
                if (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            } else if (v0 >>> (32 - 4) >= 1) {
                // 8 <= index <= 15
                int index = v0 >>> (32 - 7);
                run = RUN_LEVEL_7[index - 8][0];
                level = RUN_LEVEL_7[index - 8][1];
                int length = RUN_LEVEL_7[index - 8][2];
                bitCount -= length;
                bitWindow <<= length;
                if (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            } else {
                // 16 <= index <= 31
                int index = v0 >>> (32 - 9);
                run = RUN_LEVEL_9[index - 16][0];
                level = RUN_LEVEL_9[index - 16][1];
                int length = RUN_LEVEL_9[index - 16][2];
                bitCount -= length;
                bitWindow <<= length;
                while (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            }
        }

        pair.level = level;
        pair.run = run;
    }

    public static final byte[] INTRA_LEVEL_OFFSETS = {9, 3, 1, 1, 1, 0, 0, 0};

    /**
     * Reads a run and level pair from the current location in the bit stream
     * and stores it in the passed position object.
     *
     * @param pair receives the decoded pair
     */
    public final void readIntraRunLevel(Position pair) {
        int bits = bitWindow;
        int code[] = new int[1];

        int level, run;
        if ((bits >>> (32 - 5)) < 1) {
            int n = decodePrefix(code);

            // 0 <= run <= 7
            run = (code[0] & 14) >> 1;

            // Same layout with a three-bit run field. Code 10 after five leading zeros gives
            // run 5 and level 0 + 0 + 2 - 1 = 1.
            level = INTRA_LEVEL_OFFSETS[run] + (code[0] >>> 4);
            level = level + (1 << ((n >> 1) - 4)) - 1;

            if ((code[0] & 1) == 1) {
                level = -level;
            }
        } else {
            if ((bits >>> (32 - 3)) >= 1) {
                // 4 <= index <= 31
                int index = (bits >>> (32 - 5));
                run = INTRA_RUN_LEVEL_5[index - 4][0];
                level = INTRA_RUN_LEVEL_5[index - 4][1];
                int length = INTRA_RUN_LEVEL_5[index - 4][2];
                bitCount -= length;
                bitWindow <<= length;
                if (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            } else if ((bits >>> (32 - 4)) >= 1) {
                // 8 <= index <= 15
                int index = (bits >>> (32 - 7));
                run = INTRA_RUN_LEVEL_7[index - 8][0];
                level = INTRA_RUN_LEVEL_7[index - 8][1];
                int length = INTRA_RUN_LEVEL_7[index - 8][2];
                bitCount -= length;
                bitWindow <<= length;
                if (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            } else {
                // 16 <= index <= 31
                int index = (bits >>> (32 - 9));
                run = INTRA_RUN_LEVEL_9[index - 16][0];
                level = INTRA_RUN_LEVEL_9[index - 16][1];
                int length = INTRA_RUN_LEVEL_9[index - 16][2];
                bitCount -= length;
                bitWindow <<= length;
                while (bitCount <= 24) {
                    bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                    ++bytePos;
                    bitCount += 8;
                }
            }
        }
        pair.level = level;
        pair.run = run;
    }

    /**
     * Reads a run and level pair at the current position
     * and stores it in the passed position object.
     *
     * @param pair receives the decoded pair
     */
    public final void readChromaDcRunLevel(Position pair) {
        int bits = bitWindow;
        int code[] = new int[1];

        int level, run;
        if ((bits >>> (32 - 3)) < 1) {
            // This local count of consumed bits hides the field, which decodePrefix has already
            // updated.
            int bitCount = decodePrefix(code);

            // 0 <= run <= 3
            run = (code[0] & 6) >> 1;

            // Three leading zeros make n >> 1 at least 3. Bit 0 is the sign, and bits 1 and 2 pick
            // run 0 to 3.
            level = CHROMA_DC_LEVEL_OFFSETS[run] + (code[0] >>> 3);
            level = level + (1 << ((bitCount >> 1) - 3));

            if ((code[0] & 1) == 1) {
                level = -level;
            }
        } else {
            // The top three bits are not all zero, so the five-bit index is 4 to 31 and index - 4
            // picks one of rows 0 to 27.
            run = CHROMA_DC_RUN_LEVEL[(bits >>> (32 - 5)) - 4][0];
            level = CHROMA_DC_RUN_LEVEL[(bits >>> (32 - 5)) - 4][1];
            byte length = CHROMA_DC_RUN_LEVEL[(bits >>> (32 - 5)) - 4][2];
            bitCount -= length;
            bitWindow <<= length;
            if (bitCount <= 24) {
                bitWindow |= ((buffer[offset + bytePos]) & 0xff) << 24 - bitCount;
                ++bytePos;
                bitCount += 8;
            }
        }
        pair.level = level;
        pair.run = run;
    }

    /**
     * Rows of {run, level, bit length, unused}, indexed by the leading bits of the window
     */
    public static final byte[][] INTRA_RUN_LEVEL_5 = {
            {1, 1, 5, 0}, {1, -1, 5, 0}, {0, 2, 5, 0}, {0, -2, 5, 0},
            {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0},
            {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}
    };

    public static final byte[][] INTRA_RUN_LEVEL_7 = {{2, 1, 7, 0}, {2, -1, 7, 0}, {0, 3, 7, 0}, {0, -3, 7, 0},
            {0, 4, 7, 0}, {0, -4, 7, 0}, {0, 5, 7, 0}, {0, -5, 7, 0}};

    public static final byte[][] INTRA_RUN_LEVEL_9 = {{3, 1, 9, 0}, {3, -1, 9, 0}, {4, 1, 9, 0}, {4, -1, 9, 0},
            {1, 2, 9, 0}, {1, -2, 9, 0}, {1, 3, 9, 0}, {1, -3, 9, 0},
            {0, 6, 9, 0}, {0, -6, 9, 0}, {0, 7, 9, 0}, {0, -7, 9, 0},
            {0, 8, 9, 0}, {0, -8, 9, 0}, {0, 9, 9, 0}, {0, -9, 9, 0}};

    public static final byte[][] RUN_LEVEL_5 = {{1, 1, 5, 0}, {1, -1, 5, 0}, {2, 1, 5, 0}, {2, -1, 5, 0},
            {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0},
            {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}
    };

    public static final byte[][] RUN_LEVEL_7 = {
            {0, 2, 7, 0}, {0, -2, 7, 0}, {3, 1, 7, 0}, {3, -1, 7, 0},
            {4, 1, 7, 0}, {4, -1, 7, 0}, {5, 1, 7, 0}, {5, -1, 7, 0}
    };

    public static final byte[][] RUN_LEVEL_9 = {{0, 3, 9, 0}, {0, -3, 9, 0}, {1, 2, 9, 0}, {1, -2, 9, 0},
            {2, 2, 9, 0}, {2, -2, 9, 0}, {6, 1, 9, 0}, {6, -1, 9, 0},
            {7, 1, 9, 0}, {7, -1, 9, 0}, {8, 1, 9, 0}, {8, -1, 9, 0},
            {9, 1, 9, 0}, {9, -1, 9, 0}, {0, 4, 9, 0}, {0, -4, 9, 0},
    };

    public static final byte[][] CHROMA_DC_RUN_LEVEL = {{0, 2, 5, 0}, {0, -2, 5, 0}, {1, 1, 5, 0}, {1, -1, 5, 0},
            {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0}, {0, 1, 3, 0},
            {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0}, {0, -1, 3, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0},
            {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}, {0, 0, 1, 0}
    };
    public static final byte[] CHROMA_DC_LEVEL_OFFSETS = {2, 1, 0, 0};
}
