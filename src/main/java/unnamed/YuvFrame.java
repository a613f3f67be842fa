/*
 * Holds the three planes of one YUV picture; U and V share one size, and the no-argument form
 * leaves all three null.
 */
package unnamed;

final public class YuvFrame {
    public byte[] yPlane;
    public byte[] uPlane;
    public byte[] vPlane;

    public YuvFrame() {
    }

    public YuvFrame(final int yplaneSize, final int uplaneSize) {
        yPlane = new byte[yplaneSize];
        uPlane = new byte[uplaneSize];
        vPlane = new byte[uplaneSize];
    }
}
