/*
 * Checks rules of the player's classes through JUnit tests, most of which drive one class directly
 * and assert on what it leaves behind. The controller and settings store are judged by the alerts
 * and screens they show, the stream decoder by a picture count and a Y-plane checksum, the socket
 * sender by the bytes it writes, and the scaler and loop filter by pixel arrays. The decoder tests
 * share two helpers: capture records a real stream from a DvrStandIn over a loopback socket, and
 * decode feeds that stream back in chunks of a chosen size. Tests that start an AppRunner call
 * exit in a finally block, so it runs even when an assertion fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: the controller's message handling, the stream decoder's framing,
 * the settings store's record 1, the scaler and the loop filter.
 */
public class RulesTest {

    @Test
    public void controllerHandlesShortListsEmptyListsAndPreviewResults() {
        AppRunner runner = AppRunner.start(true);
        try {
            PlayerController app = runner.app;
            // The count says three cameras, but only two index and name pairs follow, so the list
            // is short and the error alert is expected.
            app.handleMessage("gc\t3\t0\tGate\t1\tYard\t");
            assertEquals("Get camera list happens error!", runner.alertText());
            // A count of 2 with no pairs at all is short in the same way.
            app.handleMessage("gc\t2\t");
            assertEquals("Get camera list happens error!", runner.alertText());
            // nothing parsed: no index may be previewed
            app.previewCamera(0);
            assertNotSame(app.progressScreen, runner.current());
            // A count of zero is not treated as a short list; it gets an alert of its own.
            app.handleMessage("gc\t0\t");
            assertEquals("No camera available!", runner.alertText());
            // Any pc result other than 1 is reported with the result in the alert.
            app.handleMessage("pc\t7\tbusy");
            assertEquals("PrevCam result != 1", runner.alertText());
            runner.midlet.setScreen(app.loginScreen);
            // waitFor polls until the login form is current, so the checks below start from a
            // known screen.
            AppRunner.waitFor("the login form", () -> runner.current() == app.loginScreen);
            // Neither a pc result of 2 nor an unknown tag may replace the login form.
            app.handleMessage("pc\t2\tclean");
            app.handleMessage("xx");
            assertSame(app.loginScreen, runner.current());
        } finally {
            runner.exit();
        }
    }

    @Test
    public void streamDecoderFindsGroupsAcrossChunksAndResyncsOnAnIPicture() throws Exception {
        byte[] stream = capture(12);
        int[] all = decode(stream, 0, stream.length);
        // One byte per write must give the same count and checksum as a single write, which shows
        // that groups are found across chunk boundaries.
        int[] bytewise = decode(stream, 0, 1);
        // capture stops only after picture count + 2 has been sent, so at least 12 pictures are
        // expected.
        assertTrue(all[0] >= 12);
        assertArrayEquals(all, bytewise);
        // Cut into the first I picture: the P pictures after it are dropped until the next I.
        int[] cut = decode(stream, 70, 333);
        assertEquals(all[0] - 5, cut[0]);
        assertEquals(all[1], cut[1]);
    }

    @Test
    public void streamDecoderDropsOnlyTheBadGroupOrPicture() throws Exception {
        byte[] stream = capture(12);
        int[] all = decode(stream, 0, stream.length);
        // each group starts 01 00 00 00; its record header, 48 bytes on, holds qp at 12 and size at 16
        int[] groups = new int[16];
        // Records the offsets of the first 16 group start patterns, in stream order.
        for (int i = 0, n = 0; i + 4 <= stream.length && n < groups.length; i++) {
            if (stream[i] == 1 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 0) {
                groups[n++] = i;
            }
        }
        // Offset 60 is 48 + 12, picture 1's qp byte, here set to -1. Bytes 64 to 67 (48 + 16) hold
        // picture 4's size, zeroed below. Picture 9's qp becomes 40.
        stream[groups[1] + 60] = -1;
        Arrays.fill(stream, groups[4] + 64, groups[4] + 68, (byte) 0);
        stream[groups[9] + 60] = 40;
        // a P picture at qp -1 decodes; the last P pictures before the I pictures 5 and 10 are dropped
        assertArrayEquals(new int[] {all[0] - 2, all[1]}, decode(stream, 0, stream.length));
    }

    @Test
    public void bitReaderKeepsItsWindowFullThroughLongRunsOfNineBitCodes() {
        byte[] data = new byte[100];
        for (int i = 0; i < 80 * 9; i++) {
            // Packs 80 copies of the 9-bit code 000010001 MSB first: i % 9 picks the code's bit, i
            // >> 3 the byte and 7 - (i & 7) the bit within it.
            data[i >> 3] |= ((0b000010001 >> (8 - i % 9)) & 1) << (7 - (i & 7));
        }
        // The codes fill 720 bits, which is 90 bytes; the last 10 bytes stay zero.
        BitReader bits = new BitReader(data, 0, data.length);
        Position pair = new Position();
        // One reader serves both halves, so the intra reads must leave it exactly at the start of
        // code 40.
        for (int i = 0; i < 80; i++) {
            if (i < 40) {
                bits.readIntraRunLevel(pair);
                assertEquals("intra " + i, -1, pair.level);
            } else {
                bits.readRunLevel(pair);
                assertEquals("inter " + i, -3, pair.level);
            }
        }
    }

    /** The raw video of camera Gate: an I picture every 5, at least count pictures. */
    private static byte[] capture(int count) throws Exception {
        try (DvrStandIn dvr = new DvrStandIn("--gop", "5", "--fps", "20");
             Socket socket = new Socket("127.0.0.1", dvr.port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Reads past the pc reply line so that none of it is taken as video.
            out.write("pc\t0\n".getBytes());
            while (in.read() != '\n') {
                continue;
            }
            out.write("dr\n".getBytes());
            // Pictures are numbered from 0, so for 12 this waits for 15 pictures. The awaited line
            // names a P picture, so count + 2 must not be a multiple of the gop.
            dvr.await("-> video P picture " + (count + 2));
            out.write("ds\n".getBytes());
            // Once the video thread has ended, no more video follows, and the loop drains only
            // what is already buffered.
            dvr.await("video of Gate ended");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (in.available() > 0) {
                bytes.write(buffer, 0, in.read(buffer));
            }
            return bytes.toByteArray();
        }
    }

    /** Decodes from offset in chunks of the given size; gives the picture count and a checksum of the last Y plane. */
    private static int[] decode(byte[] stream, int offset, int chunk) {
        StreamDecoder decoder = new StreamDecoder();
        decoder.allocate(51200, 3);
        decoder.requestResync();
        FrameData[] frames = new FrameData[3];
        int pictures = 0;
        int sum = 0;
        for (int at = offset; at < stream.length; at += chunk) {
            // Math.min shortens the last chunk to the bytes that are left.
            decoder.write(stream, at, Math.min(chunk, stream.length - at));
            // 0 is a group that gave no picture; the groups after it are still there
            for (int got; (got = decoder.decodeFrames(frames)) >= 0; pictures += got) {
                // A call that gives no picture keeps the checksum of the last picture that was
                // decoded.
                sum = got > 0 ? Arrays.hashCode(frames[0].yPlane) : sum;
            }
        }
        return new int[] {pictures, sum};
    }

    @Test
    public void socketSenderWritesRequestsSentBackToBack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SocketSender sender = new SocketSender(out);
        for (int i = 0; i < 20; i++) {
            sender.send("a");
            sender.send("b");
        }
        // Polls until all 40 one-byte sends are written; the exact ab order must survive.
        AppRunner.waitFor("40 bytes", () -> out.size() == 40);
        assertEquals("ab".repeat(20), out.toString());
        sender.shutdown();
    }

    @Test
    public void settingsStoreKeepsEverythingInRecordOne() throws Exception {
        AppRunner runner = AppRunner.start(true);
        try {
            SettingsStore store = new SettingsStore(runner.app);
            assertTrue(store.openStore());
            // Record 1 reads null before any write.
            assertNull(store.readRecord(1));
            store.writeRecord(1, new byte[] {1});
            // The second write replaces the first entirely, so only {2, 3} is read back.
            store.writeRecord(1, new byte[] {2, 3});
            assertArrayEquals(new byte[] {2, 3}, store.readRecord(1));
            // Asking for any id but 1 gives null and, as the asserts below require, an alert that
            // carries the id asked for, 2.
            assertNull(store.readRecord(2));
            AppRunner.waitFor("the store alert", () -> runner.current() instanceof Alert);
            assertEquals("Store: 1", runner.current().getTitle());
            assertEquals("ExpId: 2", ((Alert) runner.current()).getString());
            store.closeStore();
        } finally {
            runner.exit();
        }
    }

    @Test
    public void scalerPicksNearestSourcePixels() {
        ImageScaler scaler = new ImageScaler();
        // Halving four pixels keeps source pixels 1 and 3. Only the first w times h entries are
        // compared.
        int[] down = scaler.scale(new int[] {10, 20, 30, 40}, 4, 1, 2, 1);
        assertArrayEquals(new int[] {20, 40}, Arrays.copyOf(down, 2));
        // Doubling repeats each source pixel twice.
        int[] up = scaler.scale(new int[] {10, 20}, 2, 1, 4, 1);
        assertArrayEquals(new int[] {10, 10, 20, 20}, Arrays.copyOf(up, 4));
    }

    @Test
    public void loopFilterSmoothsAnIntraEdgeAndLeavesOthers() {
        byte[] intra = filtered(9, 30);
        // The step of 10 at column 16 is spread over columns 14 to 17, rising 2 per pixel from 100
        // toward 110.
        assertArrayEquals(new byte[] {102, 104, 106, 108}, Arrays.copyOfRange(intra, 14, 18));
        // inter macroblocks with no coefficients and the same motion, and qp below 16, stay
        assertEquals(100, filtered(1, 30)[15]);
        assertEquals(100, filtered(9, 10)[15]);
    }

    /** Two 16x16 macroblocks of the given type, 100 left and 110 right, after the full filter. */
    private static byte[] filtered(int type, int qp) {
        DecoderContext c = new DecoderContext();
        c.width = 32;
        c.height = 16;
        c.qp = qp;
        c.mbs = new ShortOffset[] {new ShortOffset(), new ShortOffset()};
        c.mbs[0].mbType = (short) type;
        c.mbs[1].mbType = (short) type;
        c.refFrames = new FrameBuffer(32, 16);
        c.lumaPlane = new byte[32 * 16];
        // i % 32 is the column: the left macroblock is 100 and the right is 110, with one vertical
        // edge at column 16.
        for (int i = 0; i < c.lumaPlane.length; i++) {
            c.lumaPlane[i] = (byte) (i % 32 < 16 ? 100 : 110);
        }
        // The chroma planes are half the luma width and height, 16 by 8, and all zero.
        c.chromaPlanes = new byte[2][16 * 8];
        new DeblockFilter(c).filterAll();
        return c.lumaPlane;
    }
}
