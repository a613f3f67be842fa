/*
 * Stand-in for the DVR server that MobileDvr logs in to. The real DVR, a device with its own
 * server, cannot be had here, so this plain replacement speaks the app's side of its protocol and
 * streams each camera in the layout the app's decoder reads. A camera is a still image; the
 * stream shows a window into it, which pan and tilt move. It is not part of the app's build.
 *
 *   java stubs/DvrServer.java --camera Gate=gate.png --camera Yard=yard.jpg
 *       [--port 5101] [--user admin] [--password ""] [--size 176x144] [--gop 10] [--qp 10] [--fps 5]
 *
 * Port 0 takes a free port; the first line printed names it. Every message received and sent is
 * logged, one line each.
 */

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class DvrServer {
    /** One view step of pan or tilt, in pixels: one macroblock. */
    static final int STEP = 16;

    int port = 5101;
    String user = "admin";
    String password = "";
    int width = 176;
    int height = 144;
    int gop = 10;
    int qp = 10;
    int fps = 5;
    final List<Camera> cameras = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        new DvrServer(args).serve();
    }

    DvrServer(String[] args) throws IOException {
        List<String> views = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--user": user = value; break;
                case "--password": password = value; break;
                case "--gop": gop = Integer.parseInt(value); break;
                case "--qp": qp = Integer.parseInt(value); break;
                case "--fps": fps = Integer.parseInt(value); break;
                case "--size":
                    width = Integer.parseInt(value.substring(0, value.indexOf('x')));
                    height = Integer.parseInt(value.substring(value.indexOf('x') + 1));
                    break;
                case "--camera": views.add(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (width % 16 != 0 || height % 16 != 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("--size must be multiples of 16");
        }
        // Below qp 16 the app's loop filter leaves pictures as they are, so the encoder's
        // reconstruction stays the decoder's.
        if (qp < 0 || qp > 15) {
            throw new IllegalArgumentException("--qp must be 0..15");
        }
        // made after all options, so that each view fits the --size given anywhere
        for (String view : views) {
            int eq = view.indexOf('=');
            cameras.add(new Camera(view.substring(0, eq), new File(view.substring(eq + 1)), width, height));
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    void serve() throws IOException {
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            log("DVR listening on 127.0.0.1:" + server.getLocalPort() + " with " + cameras.size() + " cameras");
            for (Camera c : cameras) {
                log("camera " + c.name + " view at " + c.viewX + "," + c.viewY);
            }
            while (true) {
                try (Socket socket = server.accept()) {
                    log("client connected");
                    new Session(socket).run();
                } catch (IOException e) {
                    log("client error: " + e.getMessage());
                }
            }
        }
    }

    /** A camera: the image it sees and where its view window stands. */
    static final class Camera {
        final String name;
        final BufferedImage scene;
        int viewX;
        int viewY;

        Camera(String name, File file, int w, int h) throws IOException {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("not an image: " + file);
            }
            // An image smaller than the window is stretched to cover it.
            int sw = Math.max(w, image.getWidth());
            int sh = Math.max(h, image.getHeight());
            scene = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scene.createGraphics();
            g.drawImage(image, 0, 0, sw, sh, null);
            g.dispose();
            this.name = name;
            viewX = (sw - w) / 2;
            viewY = (sh - h) / 2;
        }

        synchronized void move(int dx, int dy, int w, int h) {
            viewX = Math.max(0, Math.min(scene.getWidth() - w, viewX + dx));
            viewY = Math.max(0, Math.min(scene.getHeight() - h, viewY + dy));
        }

        /** The view as Y, U and V planes (4:2:0), and the view's position. */
        synchronized Picture capture(int w, int h) {
            Picture p = new Picture(w, h, viewX, viewY);
            int[] rgb = scene.getRGB(viewX, viewY, w, h, null, 0, w);
            int[] u = new int[w * h / 4];
            int[] v = new int[w * h / 4];
            for (int i = 0; i < w * h; i++) {
                int r = (rgb[i] >> 16) & 255;
                int g = (rgb[i] >> 8) & 255;
                int b = rgb[i] & 255;
                p.y[i] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
                int c = (i / w / 2) * (w / 2) + (i % w) / 2;
                u[c] += 128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8);
                v[c] += 128 + ((112 * r - 94 * g - 18 * b + 128) >> 8);
            }
            for (int c = 0; c < u.length; c++) {
                p.u[c] = (byte) ((u[c] + 2) >> 2);
                p.v[c] = (byte) ((v[c] + 2) >> 2);
            }
            return p;
        }
    }

    static final class Picture {
        final byte[] y;
        final byte[] u;
        final byte[] v;
        final int viewX;
        final int viewY;

        Picture(int w, int h, int viewX, int viewY) {
            y = new byte[w * h];
            u = new byte[w * h / 4];
            v = new byte[w * h / 4];
            this.viewX = viewX;
            this.viewY = viewY;
        }
    }

    /** One client connection: its control messages and its video. */
    final class Session {
        final Socket socket;
        OutputStream out;
        Camera camera;
        Thread video;
        volatile boolean streaming;
        volatile boolean paused;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    log("<- " + (f[0].equals("gc") && f.length > 2 ? "gc\t" + f[1] + "\t****" : line));
                    handle(f);
                }
            } finally {
                stopVideo();
                log("client closed");
            }
        }

        void handle(String[] f) throws IOException {
            switch (f[0]) {
                case "gc": {
                    boolean ok = f.length > 2 && f[1].equals(user) && f[2].equals(password);
                    StringBuilder reply = new StringBuilder("gc\t").append(ok ? cameras.size() : 0).append('\t');
                    for (int i = 0; ok && i < cameras.size(); i++) {
                        reply.append(i).append('\t').append(cameras.get(i).name).append('\t');
                    }
                    send(reply.toString());
                    break;
                }
                case "pc": {
                    stopVideo();
                    int index = f.length > 1 ? parse(f[1]) : -1;
                    if (index >= 0 && index < cameras.size()) {
                        camera = cameras.get(index);
                        send("pc\t1\tpreview " + camera.name);
                    } else {
                        send("pc\t0\tunknown camera");
                    }
                    break;
                }
                case "dr":
                    if (camera != null && !streaming) {
                        streaming = true;
                        paused = false;
                        final Camera shown = camera;
                        video = new Thread(() -> stream(shown), "video");
                        video.start();
                    }
                    break;
                case "ds":
                    stopVideo();
                    // ends any picture cut short, so the next reply starts a line of its own
                    synchronized (out) {
                        out.write('\n');
                        out.flush();
                    }
                    break;
                case "dp":
                    paused = f.length > 1 && f[1].equals("1");
                    log(paused ? "video paused" : "video resumed");
                    break;
                case "yt": {
                    int code = f.length > 1 ? parse(f[1]) : -1;
                    int mode = f.length > 2 ? parse(f[2]) : -1;
                    int dx = code == 8 ? -STEP : code == 7 ? STEP : 0;
                    int dy = code == 5 ? -STEP : code == 6 ? STEP : 0;
                    if (mode == 1 && camera != null && (dx != 0 || dy != 0)) {
                        camera.move(dx, dy, width, height);
                        log("camera " + camera.name + " view at " + camera.viewX + "," + camera.viewY);
                    }
                    break;
                }
                default:
                    log("unknown message " + f[0]);
            }
        }

        int parse(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        void send(String message) throws IOException {
            synchronized (out) {
                out.write((message + "\n").getBytes("UTF-8"));
                out.flush();
            }
            log("-> " + message);
        }

        void stopVideo() {
            streaming = false;
            if (video != null) {
                try {
                    video.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                video = null;
            }
        }

        void stream(Camera shown) {
            Encoder encoder = new Encoder(width, height, qp);
            log("video of " + shown.name + " started");
            long next = System.currentTimeMillis();
            int count = 0;
            try {
                while (streaming) {
                    if (!paused) {
                        boolean intra = count % gop == 0;
                        byte[] group = encoder.encode(shown.capture(width, height), intra);
                        synchronized (out) {
                            out.write(group);
                            out.flush();
                        }
                        log("-> video " + (intra ? "I" : "P") + " picture " + count + " of " + shown.name
                                + ", " + group.length + " bytes");
                        count++;
                    }
                    next += 1000 / fps;
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                }
            } catch (IOException | InterruptedException e) {
                log("video stopped: " + e.getMessage());
            }
            streaming = false;
            log("video of " + shown.name + " ended");
        }
    }

    /** MSB-first bit writer for the codes the app's BitReader reads. */
    static final class BitWriter {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int acc;
        int count;

        void bit(int b) {
            acc = (acc << 1) | (b & 1);
            if (++count == 8) {
                bytes.write(acc);
                acc = 0;
                count = 0;
            }
        }

        void bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                bit(value >>> i);
            }
        }

        /** k zeros, a one, then k bits of code: the layout of every prefix code. */
        void prefixCode(int k, int code) {
            bits(0, k);
            bit(1);
            bits(code, k);
        }

        /** Exp-Golomb code number, BitReader.readValue. */
        void ue(int v) {
            int k = 31 - Integer.numberOfLeadingZeros(v + 1);
            prefixCode(k, v + 1 - (1 << k));
        }

        /** Signed value, BitReader.readSignedValue: 1 is 1, 2 is -1, 3 is 2. */
        void se(int v) {
            ue(v > 0 ? 2 * v - 1 : -2 * v);
        }

        /**
         * Pads to a byte and adds four bytes for the reader's look-ahead; they are not zero, so
         * no group start code (01 00 00 00) can end a picture.
         */
        byte[] finish() {
            while (count != 0) {
                bit(0);
            }
            bytes.write(new byte[] {-1, -1, -1, -1}, 0, 4);
            return bytes.toByteArray();
        }
    }

    /**
     * A run/level code: table codes of z zeros, a one and z more bits for z = 1..4, the one-bit
     * end of block "1", and an escape of k zeros, a one and k bits (sign, run, then the level's
     * excess over the table's reach).
     */
    static final class PairCode {
        final int[][] entries;
        final int[] reach;
        final int runBits;
        final int bias;

        PairCode(int[][] entries, int[] reach, int runBits, int bias) {
            this.entries = entries;
            this.reach = reach;
            this.runBits = runBits;
            this.bias = bias;
        }

        void write(BitWriter w, int run, int level) {
            int index = 0;
            for (int z = 1; index < entries.length; z++) {
                for (int i = 0; i < (1 << z) && index < entries.length; i++, index++) {
                    if (entries[index][0] == run && entries[index][1] == level) {
                        w.prefixCode(z, i);
                        return;
                    }
                }
            }
            int m = Math.abs(level) - reach[run] + bias;
            int j = 31 - Integer.numberOfLeadingZeros(m);
            int code = ((m - (1 << j)) << (runBits + 1)) | (run << 1) | (level < 0 ? 1 : 0);
            w.prefixCode(j + runBits + 1, code);
        }

        void end(BitWriter w) {
            w.bit(1);
        }
    }

    /** BitReader.readRunLevel: 4x4 blocks in one scan. */
    static final PairCode SINGLE = new PairCode(new int[][] {
            {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {2, 1}, {2, -1},
            {0, 2}, {0, -2}, {3, 1}, {3, -1}, {4, 1}, {4, -1}, {5, 1}, {5, -1},
            {0, 3}, {0, -3}, {1, 2}, {1, -2}, {2, 2}, {2, -2}, {6, 1}, {6, -1},
            {7, 1}, {7, -1}, {8, 1}, {8, -1}, {9, 1}, {9, -1}, {0, 4}, {0, -4}},
            new int[] {4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0}, 4, 0);

    /** BitReader.readIntraRunLevel: intra 4x4 blocks in two halves of eight. */
    static final PairCode DOUBLE = new PairCode(new int[][] {
            {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {0, 2}, {0, -2},
            {2, 1}, {2, -1}, {0, 3}, {0, -3}, {0, 4}, {0, -4}, {0, 5}, {0, -5},
            {3, 1}, {3, -1}, {4, 1}, {4, -1}, {1, 2}, {1, -2}, {1, 3}, {1, -3},
            {0, 6}, {0, -6}, {0, 7}, {0, -7}, {0, 8}, {0, -8}, {0, 9}, {0, -9}},
            new int[] {9, 3, 1, 1, 1, 0, 0, 0}, 3, 1);

    /** BitReader.readChromaDcRunLevel: chroma DC. */
    static final PairCode CHROMA_DC = new PairCode(new int[][] {
            {0, 1}, {0, -1},
            {0, 2}, {0, -2}, {1, 1}, {1, -1}},
            new int[] {2, 1, 0, 0}, 2, 0);

    /** Coded block pattern per code number, intra and inter, as BitReader.lookup reads it. */
    static final int[][] CBP = {
            {47, 0}, {31, 16}, {15, 1}, {0, 2}, {23, 4}, {27, 8}, {29, 32}, {30, 3}, {7, 5}, {11, 10},
            {13, 12}, {14, 15}, {39, 47}, {43, 7}, {45, 11}, {46, 13}, {16, 14}, {3, 6}, {5, 9}, {10, 31},
            {12, 35}, {19, 37}, {21, 42}, {26, 44}, {28, 33}, {35, 34}, {37, 36}, {42, 40}, {44, 39},
            {1, 43}, {2, 45}, {4, 46}, {8, 17}, {17, 18}, {18, 20}, {20, 24}, {24, 19}, {6, 21}, {9, 26},
            {22, 28}, {25, 23}, {32, 27}, {33, 29}, {34, 30}, {36, 22}, {40, 25}, {38, 38}, {41, 41}};

    static final int[] ZIGZAG = {0, 4, 1, 2, 5, 8, 12, 9, 6, 3, 7, 10, 13, 14, 11, 15};
    static final int[] DOUBLE_SCAN = {0, 4, 8, 9, 10, 12, 13, 14, 1, 2, 5, 6, 3, 7, 11, 15};

    static final int[][] QUANT = {
            {13107, 5243, 8066}, {11916, 4660, 7490}, {10082, 4194, 6554},
            {9362, 3647, 5825}, {8192, 3355, 5243}, {7282, 2893, 4559}};
    static final int[][] DEQUANT = {{10, 16, 13}, {11, 18, 14}, {13, 20, 16}, {14, 23, 18}, {16, 25, 20}, {18, 29, 23}};

    /**
     * Encodes pictures as the app decodes them: I pictures of intra 4x4 DC macroblocks, P
     * pictures of skipped and inter 16x16 macroblocks with one motion vector each; 4x4
     * transform, fixed qp, flags 0, loop filter idc 0. It keeps the decoder's reconstruction as
     * its reference.
     */
    static final class Encoder {
        final int w;
        final int h;
        final int mbw;
        final int mbh;
        final int qp;
        final int lumaQ;
        final int chromaQ;
        Picture previous;
        byte[] refY;
        byte[] refU;
        byte[] refV;
        byte[] recY;
        byte[] recU;
        byte[] recV;
        int[] mvs;
        int[] refIdx;
        BitWriter bits;

        Encoder(int w, int h, int qp) {
            this.w = w;
            this.h = h;
            this.qp = qp;
            mbw = w / 16;
            mbh = h / 16;
            // the app's qp range starts at -8; H.264's chroma mapping is the identity below 30
            lumaQ = qp + 8;
            chromaQ = qp + 8;
        }

        /** One group: the 48-byte group header, the 20-byte record header and the bits. */
        byte[] encode(Picture pic, boolean intra) {
            intra |= previous == null;
            bits = new BitWriter();
            recY = new byte[w * h];
            recU = new byte[w * h / 4];
            recV = new byte[w * h / 4];
            mvs = new int[mbw * mbh * 2];
            refIdx = new int[mbw * mbh];
            java.util.Arrays.fill(refIdx, -1);
            int run = 0;
            for (int i = 0; i < mbw * mbh; i++) {
                int mbx = i % mbw;
                int mby = i / mbw;
                if (intra) {
                    bits.ue(0);
                    intraMacroblock(pic, mbx, mby);
                    continue;
                }
                // The first macroblock of a P picture is always coded, with no run before it.
                if (i > 0 && unchanged(pic, mbx, mby)) {
                    refIdx[i] = 0;
                    skippedMacroblock(mbx, mby);
                    run++;
                    continue;
                }
                if (i > 0) {
                    bits.ue(run);
                }
                run = 0;
                bits.ue(0);
                interMacroblock(pic, mbx, mby);
            }
            if (run > 0) {
                bits.ue(run);
            }
            byte[] data = bits.finish();
            previous = pic;
            refY = pad(recY, w, h, 16);
            refU = pad(recU, w / 2, h / 2, 8);
            refV = pad(recV, w / 2, h / 2, 8);

            byte[] group = new byte[48 + 20 + data.length];
            group[0] = 1;
            le(group, 20, w, 2);
            le(group, 22, h, 2);
            le(group, 24, intra ? 0x1001 : 0x1003, 4);
            le(group, 28, 0x1001, 4);
            le(group, 48, intra ? 0x1003 : 0x1004, 2);
            // encoder version 4: with the zero timestamp after it, 1 would read as a start code
            le(group, 50, 4, 2);
            group[48 + 12] = (byte) qp;
            le(group, 48 + 16, data.length, 4);
            System.arraycopy(data, 0, group, 68, data.length);
            return group;
        }

        static void le(byte[] b, int at, int value, int n) {
            for (int i = 0; i < n; i++) {
                b[at + i] = (byte) (value >> (8 * i));
            }
        }

        static byte[] pad(byte[] plane, int w, int h, int border) {
            int stride = w + 2 * border;
            byte[] out = new byte[stride * (h + 2 * border)];
            for (int y = 0; y < h + 2 * border; y++) {
                int sy = Math.max(0, Math.min(h - 1, y - border));
                for (int x = 0; x < stride; x++) {
                    out[y * stride + x] = plane[sy * w + Math.max(0, Math.min(w - 1, x - border))];
                }
            }
            return out;
        }

        boolean unchanged(Picture pic, int mbx, int mby) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int at = (mby * 16 + y) * w + mbx * 16 + x;
                    if (pic.y[at] != previous.y[at]) {
                        return false;
                    }
                }
            }
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int at = (mby * 8 + y) * (w / 2) + mbx * 8 + x;
                    if (pic.u[at] != previous.u[at] || pic.v[at] != previous.v[at]) {
                        return false;
                    }
                }
            }
            return true;
        }

        void intraMacroblock(Picture pic, int mbx, int mby) {
            // eight pairs of DC modes: each is the most probable mode, code 0
            for (int i = 0; i < 8; i++) {
                bits.ue(0);
            }
            int[][] luma = new int[16][];
            int cbp = 0;
            byte[] pred = new byte[16];
            for (int b = 0; b < 16; b++) {
                int x = mbx * 16 + (b & 3) * 4;
                int y = mby * 16 + (b >> 2) * 4;
                int dc = dcPrediction(recY, w, x, y, 4);
                java.util.Arrays.fill(pred, (byte) dc);
                luma[b] = codeBlock(pic.y, w, x, y, pred, 4, recY, lumaQ, true);
                if (nonZero(luma[b], 0)) {
                    cbp |= 1 << ((b >> 3) * 2 + ((b & 3) >> 1));
                }
            }
            int[][][] chroma = new int[2][][];
            int[] chromaCbp = new int[1];
            byte[] cpred = new byte[64];
            for (int p = 0; p < 2; p++) {
                byte[] rec = p == 0 ? recU : recV;
                int cx = mbx * 8;
                int cy = mby * 8;
                for (int q = 0; q < 4; q++) {
                    int dc = chromaDc(rec, cx, cy, q);
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 4; x++) {
                            cpred[((q >> 1) * 4 + y) * 8 + (q & 1) * 4 + x] = (byte) dc;
                        }
                    }
                }
                chroma[p] = codeChroma(p == 0 ? pic.u : pic.v, cx, cy, cpred, rec, chromaCbp);
            }
            cbp |= chromaCbp[0] << 4;
            writeResidual(cbp, 0, luma, chroma);
        }

        /** 4x4 DC prediction from the reconstructed picture, as IntraPredictor.predictIntra4x4. */
        static int dcPrediction(byte[] rec, int stride, int x, int y, int n) {
            int sum = 0;
            if (y > 0) {
                for (int i = 0; i < n; i++) {
                    sum += rec[(y - 1) * stride + x + i] & 255;
                }
            }
            if (x > 0) {
                for (int i = 0; i < n; i++) {
                    sum += rec[(y + i) * stride + x - 1] & 255;
                }
            }
            if (y > 0 && x > 0) {
                return (sum + n) / (2 * n);
            }
            return y > 0 || x > 0 ? (sum + n / 2) / n : 128;
        }

        /** The DC of chroma quarter q, as IntraPredictor.predictChromaDc. */
        int chromaDc(byte[] rec, int cx, int cy, int q) {
            int stride = w / 2;
            int top = 0;
            int left = 0;
            if (cy > 0) {
                for (int i = 0; i < 4; i++) {
                    top += rec[(cy - 1) * stride + cx + (q & 1) * 4 + i] & 255;
                }
            }
            if (cx > 0) {
                for (int i = 0; i < 4; i++) {
                    left += rec[(cy + (q >> 1) * 4 + i) * stride + cx - 1] & 255;
                }
            }
            if (cy > 0 && cx > 0) {
                return q == 0 || q == 3 ? (top + left + 4) >> 3 : q == 1 ? (top + 2) >> 2 : (left + 2) >> 2;
            }
            if (cy > 0) {
                return (top + 2) >> 2;
            }
            return cx > 0 ? (left + 2) >> 2 : 128;
        }

        void interMacroblock(Picture pic, int mbx, int mby) {
            int i = mby * mbw + mbx;
            // the view's move since the last picture, if the vector fits, against no motion
            int mvx = (pic.viewX - previous.viewX) * 4;
            int mvy = (pic.viewY - previous.viewY) * 4;
            byte[] candidate = new byte[256];
            byte[] still = new byte[256];
            interPrediction(mbx, mby, 0, 0, still, null, null);
            // MacroblockDecoder's range check, and the 9x9 chroma samples of each 8x8 block
            // inside the 8-pixel border of the chroma reference
            boolean fits = Math.abs(mvx) <= 64 && Math.abs(mvy) <= 64
                    && mbx * 64 + 64 + mvx >= 0 && mbx * 64 + 64 + mvx < mbw * 64 + 112
                    && mby * 64 + 64 + mvy >= 0 && mby * 64 + 64 + mvy < mbh * 64 + 112
                    && mbx * 8 + (mvx >> 3) < w / 2 && mby * 8 + (mvy >> 3) < h / 2;
            if (fits) {
                interPrediction(mbx, mby, mvx, mvy, candidate, null, null);
            }
            if (!fits || sad(pic, mbx, mby, still) <= sad(pic, mbx, mby, candidate)) {
                mvx = 0;
                mvy = 0;
            }
            int[] predicted = predictVector(i, mbx, mby);
            bits.se(mvx - predicted[0]);
            bits.se(mvy - predicted[1]);
            mvs[2 * i] = mvx;
            mvs[2 * i + 1] = mvy;
            refIdx[i] = 0;

            byte[] pred = new byte[256];
            byte[] predU = new byte[64];
            byte[] predV = new byte[64];
            interPrediction(mbx, mby, mvx, mvy, pred, predU, predV);
            int[][] luma = new int[16][];
            int cbp = 0;
            byte[] block = new byte[16];
            for (int b = 0; b < 16; b++) {
                int bx = (b & 3) * 4;
                int by = (b >> 2) * 4;
                for (int y = 0; y < 4; y++) {
                    System.arraycopy(pred, (by + y) * 16 + bx, block, y * 4, 4);
                }
                luma[b] = codeBlock(pic.y, w, mbx * 16 + bx, mby * 16 + by, block, 4, recY, lumaQ, false);
                if (nonZero(luma[b], 0)) {
                    cbp |= 1 << ((b >> 3) * 2 + ((b & 3) >> 1));
                }
            }
            // An 8x8 block without coefficients is the prediction itself; codeBlock already wrote
            // that for each of its 4x4 blocks.
            int[][][] chroma = new int[2][][];
            int[] chromaCbp = new int[1];
            chroma[0] = codeChroma(pic.u, mbx * 8, mby * 8, predU, recU, chromaCbp);
            chroma[1] = codeChroma(pic.v, mbx * 8, mby * 8, predV, recV, chromaCbp);
            cbp |= chromaCbp[0] << 4;
            writeResidual(cbp, 1, luma, chroma);
        }

        /** MacroblockDecoder.predictMotionVectorContext for P pictures. */
        int[] predictVector(int i, int x, int y) {
            boolean top = y != 0;
            boolean left = x != 0;
            boolean topLeft = top && left;
            boolean topRight = x < mbw - 1 && y != 0;
            int r0 = left ? refIdx[i - 1] : -1;
            int r1 = top ? refIdx[i - mbw] : -1;
            int r2 = topRight ? refIdx[i - mbw + 1] : topLeft ? refIdx[i - mbw - 1] : -1;
            int[] result = new int[2];
            if (r0 == -1 && r1 == -1 && r2 == -1) {
                return result;
            }
            int only = r0 + r1 + r2 == -2 ? (~r0 & 1) + (~r1 & 2) + (~r2 & 3) : 0;
            for (int c = 0; c < 2; c++) {
                int a = left ? mvs[2 * (i - 1) + c] : 0;
                int b = top ? mvs[2 * (i - mbw) + c] : 0;
                int d = topRight ? mvs[2 * (i - mbw + 1) + c] : topLeft ? mvs[2 * (i - mbw - 1) + c] : 0;
                if (only == 1 || (only == 0 && !top)) {
                    result[c] = a;
                } else if (only == 2) {
                    result[c] = b;
                } else if (only == 3) {
                    result[c] = d;
                } else {
                    result[c] = Math.max(Math.min(a, b), Math.min(Math.max(a, b), d));
                }
            }
            return result;
        }

        /** A skipped macroblock is the reference's, unmoved. */
        void skippedMacroblock(int mbx, int mby) {
            byte[] luma = new byte[256];
            byte[] u = new byte[64];
            byte[] v = new byte[64];
            interPrediction(mbx, mby, 0, 0, luma, u, v);
            for (int y = 0; y < 16; y++) {
                System.arraycopy(luma, y * 16, recY, (mby * 16 + y) * w + mbx * 16, 16);
            }
            for (int y = 0; y < 8; y++) {
                System.arraycopy(u, y * 8, recU, (mby * 8 + y) * (w / 2) + mbx * 8, 8);
                System.arraycopy(v, y * 8, recV, (mby * 8 + y) * (w / 2) + mbx * 8, 8);
            }
        }

        /**
         * The prediction from the reference at a whole-pixel vector (quarter-pel units): luma
         * packed 16 wide into lumaOut and, unless uOut is null, chroma bilinear in eighth pels
         * packed 8 wide into uOut and vOut.
         */
        void interPrediction(int mbx, int mby, int mvx, int mvy, byte[] lumaOut, byte[] uOut, byte[] vOut) {
            int refStride = w + 32;
            int from = (mby * 16 + 16 + (mvy >> 2)) * refStride + mbx * 16 + 16 + (mvx >> 2);
            for (int y = 0; y < 16; y++) {
                System.arraycopy(refY, from + y * refStride, lumaOut, y * 16, 16);
            }
            if (uOut == null) {
                return;
            }
            int cStride = w / 2 + 16;
            int xf = (mbx * 8 + 8) * 8 + mvx;
            int yf = (mby * 8 + 8) * 8 + mvy;
            int fx = xf & 7;
            int fy = yf & 7;
            int base = (yf >> 3) * cStride + (xf >> 3);
            for (int p = 0; p < 2; p++) {
                byte[] ref = p == 0 ? refU : refV;
                byte[] dst = p == 0 ? uOut : vOut;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        int s = base + y * cStride + x;
                        dst[y * 8 + x] = (byte) (((8 - fx) * (8 - fy) * (ref[s] & 255) + fx * (8 - fy) * (ref[s + 1] & 255)
                                + (8 - fx) * fy * (ref[s + cStride] & 255) + fx * fy * (ref[s + cStride + 1] & 255) + 32) >>> 6);
                    }
                }
            }
        }

        int sad(Picture pic, int mbx, int mby, byte[] pred) {
            int sum = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    sum += Math.abs((pic.y[(mby * 16 + y) * w + mbx * 16 + x] & 255) - (pred[y * 16 + x] & 255));
                }
            }
            return sum;
        }

        /**
         * Transforms and quantises one 4x4 block of source minus prediction, then writes its
         * reconstruction into rec. Levels are indexed x * 4 + y.
         */
        static int[] codeBlock(byte[] src, int stride, int x0, int y0, byte[] pred, int predStride, byte[] rec, int q, boolean intra) {
            int[] r = new int[16];
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    r[x * 4 + y] = (src[(y0 + y) * stride + x0 + x] & 255) - (pred[y * predStride + x] & 255);
                }
            }
            int[] levels = forward(r);
            for (int i = 0; i < 16; i++) {
                levels[i] = quantise(levels[i], QUANT[q % 6][positionClass(i)], 15 + q / 6, intra);
            }
            reconstruct(levels, -1, q, pred, predStride, rec, stride, y0 * stride + x0);
            return levels;
        }

        /**
         * Codes one 8x8 chroma block: 4x4 AC, 2x2 DC. Returns [quarter][level] with the DC
         * levels at index 0, and raises cbp[0] to 1 for DC, 2 for AC.
         */
        int[][] codeChroma(byte[] src, int cx, int cy, byte[] pred, byte[] rec, int[] cbp) {
            int stride = w / 2;
            int[][] levels = new int[4][];
            int[] dc = new int[4];
            for (int q = 0; q < 4; q++) {
                int[] r = new int[16];
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        int sy = cy + (q >> 1) * 4 + y;
                        int sx = cx + (q & 1) * 4 + x;
                        r[x * 4 + y] = (src[sy * stride + sx] & 255) - (pred[((q >> 1) * 4 + y) * 8 + (q & 1) * 4 + x] & 255);
                    }
                }
                levels[q] = forward(r);
                dc[q] = levels[q][0];
                for (int i = 1; i < 16; i++) {
                    levels[q][i] = quantise(levels[q][i], QUANT[chromaQ % 6][positionClass(i)], 15 + chromaQ / 6, true);
                    if (levels[q][i] != 0) {
                        cbp[0] = 2;
                    }
                }
            }
            int[] h = hadamard(dc);
            for (int q = 0; q < 4; q++) {
                levels[q][0] = quantise(h[q], QUANT[chromaQ % 6][0], 16 + chromaQ / 6, true);
                if (levels[q][0] != 0 && cbp[0] == 0) {
                    cbp[0] = 1;
                }
            }
            int[] dcLevels = {levels[0][0], levels[1][0], levels[2][0], levels[3][0]};
            int[] dequantDc = hadamard(dcLevels);
            for (int q = 0; q < 4; q++) {
                int at = (cy + (q >> 1) * 4) * stride + cx + (q & 1) * 4;
                reconstruct(levels[q], (dequantDc[q] * (DEQUANT[chromaQ % 6][0] << (chromaQ / 6))) >> 1, chromaQ,
                        java.util.Arrays.copyOfRange(pred, (q >> 1) * 32 + (q & 1) * 4, 64), 8, rec, stride, at);
            }
            return levels;
        }

        static int[] hadamard(int[] c) {
            return new int[] {c[0] + c[1] + c[2] + c[3], c[0] - c[1] + c[2] - c[3], c[0] + c[1] - c[2] - c[3], c[0] - c[1] - c[2] + c[3]};
        }

        static int positionClass(int i) {
            int x = i >> 2;
            int y = i & 3;
            return (x & 1) == 0 && (y & 1) == 0 ? 0 : (x & 1) == 1 && (y & 1) == 1 ? 1 : 2;
        }

        static int quantise(int value, int factor, int shift, boolean intra) {
            int rounding = (1 << shift) / (intra ? 3 : 6);
            int level = (Math.abs(value) * factor + rounding) >> shift;
            return value < 0 ? -level : level;
        }

        /** H.264's forward 4x4 core transform; in and out indexed x * 4 + y. */
        static int[] forward(int[] r) {
            int[] t = new int[16];
            for (int pass = 0; pass < 2; pass++) {
                for (int n = 0; n < 4; n++) {
                    int step = pass == 0 ? 4 : 1;
                    int base = pass == 0 ? n : n * 4;
                    int[] src = pass == 0 ? r : t;
                    int a = src[base];
                    int b = src[base + step];
                    int c = src[base + 2 * step];
                    int d = src[base + 3 * step];
                    t[base] = a + b + c + d;
                    t[base + step] = 2 * (a - d) + (b - c);
                    t[base + 2 * step] = a - b - c + d;
                    t[base + 3 * step] = (a - d) - 2 * (b - c);
                }
            }
            return t;
        }

        /**
         * Dequantises levels (a DC of dc unless dc is -1 and levels[0] is taken), inverse
         * transforms and adds the prediction into rec, as the app's ResidualAdder does.
         */
        static void reconstruct(int[] levels, int dc, int q, byte[] pred, int predStride, byte[] rec, int stride, int at) {
            int[] d = new int[16];
            for (int i = 0; i < 16; i++) {
                d[i] = levels[i] * (DEQUANT[q % 6][positionClass(i)] << (q / 6));
            }
            if (dc != -1) {
                d[0] = dc;
            }
            for (int pass = 0; pass < 2; pass++) {
                for (int n = 0; n < 4; n++) {
                    int step = pass == 0 ? 4 : 1;
                    int base = pass == 0 ? n : n * 4;
                    int p0 = d[base];
                    int p1 = d[base + step];
                    int p2 = d[base + 2 * step];
                    int p3 = d[base + 3 * step];
                    d[base] = p0 + p2 + p1 + (p3 >> 1);
                    d[base + step] = p0 - p2 + (p1 >> 1) - p3;
                    d[base + 2 * step] = p0 - p2 - (p1 >> 1) + p3;
                    d[base + 3 * step] = p0 + p2 - p1 - (p3 >> 1);
                }
            }
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    int v = (pred[y * predStride + x] & 255) + ((d[x * 4 + y] + 32) >> 6);
                    rec[at + y * stride + x] = (byte) Math.max(0, Math.min(255, v));
                }
            }
        }

        static boolean nonZero(int[] levels, int from) {
            for (int i = from; i < levels.length; i++) {
                if (levels[i] != 0) {
                    return true;
                }
            }
            return false;
        }

        /** The coded block pattern, then dquant and the levels in MacroblockDecoder's order. */
        void writeResidual(int cbp, int inter, int[][] luma, int[][][] chroma) {
            for (int n = 0; n < CBP.length; n++) {
                if (CBP[n][inter] == cbp) {
                    bits.ue(n);
                    break;
                }
            }
            if (cbp == 0) {
                return;
            }
            bits.se(0);
            for (int b8 = 0; b8 < 4; b8++) {
                if ((cbp & (1 << b8)) == 0) {
                    continue;
                }
                for (int k = 0; k < 4; k++) {
                    int[] levels = luma[((b8 >> 1) * 2 + (k >> 1)) * 4 + (b8 & 1) * 2 + (k & 1)];
                    if (inter != 0) {
                        writePairs(SINGLE, levels, ZIGZAG, 0, 16);
                    } else {
                        // intra blocks below qp 24 go in two halves of the double scan
                        writePairs(DOUBLE, levels, DOUBLE_SCAN, 0, 8);
                        writePairs(DOUBLE, levels, DOUBLE_SCAN, 8, 16);
                    }
                }
            }
            if (cbp > 15) {
                for (int p = 0; p < 2; p++) {
                    int last = -1;
                    for (int q = 0; q < 4; q++) {
                        if (chroma[p][q][0] != 0) {
                            CHROMA_DC.write(bits, q - last - 1, chroma[p][q][0]);
                            last = q;
                        }
                    }
                    CHROMA_DC.end(bits);
                }
            }
            if (cbp > 31) {
                for (int p = 0; p < 2; p++) {
                    for (int q = 0; q < 4; q++) {
                        writePairs(SINGLE, chroma[p][q], ZIGZAG, 1, 16);
                    }
                }
            }
        }

        void writePairs(PairCode code, int[] levels, int[] scan, int from, int to) {
            int last = from - 1;
            for (int pos = from; pos < to; pos++) {
                int level = levels[scan[pos]];
                if (level != 0) {
                    code.write(bits, pos - last - 1, level);
                    last = pos;
                }
            }
            code.end(bits);
        }
    }
}
