package unnamed;

/**
 * One decoded picture as StreamDecoder hands it out: its size and its Y, U and V planes.
 */
public final class FrameData {
    public int width;
    public int height;
    public byte[] yPlane;
    public byte[] uPlane;
    public byte[] vPlane;
    public int frameNumber;

    /**
     * Points this item at the planes of frame, which the decoder writes for a picture of width x
     * height.
     */
    public void attachBuffers(final YuvFrame frame, final int width, final int height, final int variant) {
        this.yPlane = frame.yPlane;
        this.uPlane = frame.uPlane;
        this.vPlane = frame.vPlane;
        this.width = width;
        this.height = height;
    }
}
