/*
 * Holds the negative int codes for the decoder states none, failed and closed.
 */
package unnamed;

public final class DecodeState {

    public static int STATE_NONE = -1;
 
    public static int STATE_FAILED = -2;

    public static int STATE_CLOSED = -4;
 
}
