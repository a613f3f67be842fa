package unnamed;

/**
 * The decoding state of one FrameDecoder, shared with MacroblockDecoder, IntraPredictor and the
 * loop filter.
 */
public final class DecoderContext {
   public BitReader bits;
   public DeblockMode deblockMode;
   public int width;
   public int height;
   public int prevWidth;
   public int prevHeight;
   // picture type: 2 I, 0 P, 3 B
   public int picType;
   // 1 six-tap, 2 four-tap, 4 extended qp, 8 8x8 grid, 16 VLC mode, 32 fields
   public int encoderFlags;
   public int qp;
   public int qpMin;
   public int qpMax;
   public int lfIdc;
   public int interlaced = 0;
   public int fieldParity;
   public int swapFields;
   public int frameFlag = 0;
   // B pictures decoded per group; the I or P picture takes the slot after them, and
   // StreamDecoder allocates three.
   public int maxFrames = 2;
   public int packFlag = 0;
   public int lastQuantRow;
   public int skipRun;
   public int cbp;
   // current macroblock, and each macroblock's type and coded 4x4 blocks
   public int mbIdx;
   public ShortOffset[] mbs;
   public int pixelX;
   public int pixelY;
   public int mbCol;
   public int mbRow;
   // intra prediction modes on the 4x4 (or 8x8) grid, 16 bytes a macroblock
   public byte[] predModes;
   // parity bytes, 4 a macroblock, written at outPos
   public byte[] modeBuffer;
   public int outPos;
   // the picture being written
   public byte[] lumaPlane;
   public byte[][] chromaPlanes;
   // dequantisation factors per coefficient position, from DeblockTables
   public short[] lumaQp;
   public short[] chromaQp;
   // the reference planes and this picture's motion: motionVectors and mbModes (reference index)
   public FrameBuffer refFrames;
   public FrameBuffer frameA;
   public FrameBuffer frameB;
   // B pictures: reference indices and vectors of both lists, and the temporal direct vectors
   public byte[] mvFlagsL0;
   public byte[] mvFlagsL1;
   public byte[] mvsL0;
   public byte[] mvsL1;
   public byte[] scaledFwd;
   public byte[] scaledBwd;
   // prediction direction: 0 forward, 1 backward, 2 both, -1 intra
   public int predFlags;
   // temporal direct scaling: the B picture's place since the last I or P, and the B count + 1
   public int weightNum;
   public int weightDen;
}
