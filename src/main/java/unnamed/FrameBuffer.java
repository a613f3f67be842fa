/*
 * Holds one reference picture as padded luma and two chroma planes, each with a back set of equal
 * size, plus per-macroblock motion vector and mode bytes.
 */
package unnamed;

public final class FrameBuffer {
   public byte[] luma;
   public byte[][] chroma;
   public byte[] lumaBack;
   public byte[][] chromaBack;
   public byte[] motionVectors;
   public byte[] mbModes;

   public FrameBuffer() {}

   public FrameBuffer(int width, int height) {
      this.allocate(width, height);
   }

   private void allocate(int width, int height) {
      // Pads 16 pixels per side, so 176x144 gives stride 208, 176 rows, 36608 luma bytes and 9152
      // per chroma plane.
      int stride = width + 32;
      int paddedHeight = height + 32;
      int mbCols = width >> 4;
      int mbRows = height >> 4;
      int size = stride * paddedHeight;
      int chromaSize = size >> 2;
      this.luma = new byte[size];
      this.chroma = new byte[2][chromaSize];
      this.lumaBack = new byte[size];
      this.chromaBack = new byte[2][chromaSize];
      this.motionVectors = new byte[mbRows * mbCols * 2];
      this.mbModes = new byte[mbRows * mbCols];
   }
}
