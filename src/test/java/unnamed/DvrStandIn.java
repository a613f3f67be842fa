package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/**
 * Runs stubs/DvrServer.java on a free loopback port with two cameras, Gate and Yard, made from
 * two different pictures, and keeps the lines it logs.
 */
final class DvrStandIn implements AutoCloseable {
    final BufferedImage[] pictures = {picture(0), picture(1)};
    final List<String> lines = new ArrayList<>();
    final Process process;
    final int port;
    AppRunner client;

    DvrStandIn(String... options) throws Exception {
        File dir = Files.createTempDirectory("cameras").toFile();
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/DvrServer.java", "--port", "0"));
        for (int i = 0; i < 2; i++) {
            File file = new File(dir, i + ".png");
            ImageIO.write(pictures[i], "png", file);
            command.add("--camera");
            command.add((i == 0 ? "Gate=" : "Yard=") + file.getPath());
        }
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = await("DVR listening on");
        port = Integer.parseInt(first.substring(first.indexOf(':') + 1, first.indexOf(' ', first.indexOf(':'))));
    }

    /** A picture that differs from the other camera's everywhere: gradients and a bright block. */
    static BufferedImage picture(int k) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                int r = k == 0 ? x * 255 / 320 : 40;
                int g = k == 0 ? y * 255 / 240 : (x * y / 300) & 255;
                int b = k == 0 ? 80 : 255 - y;
                boolean block = x / 40 % 3 == k && y / 30 % 2 == 0;
                image.setRGB(x, y, block ? 0xF0F0F0 : r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    /** The first logged line starting with prefix from index from on, waiting for it. */
    String await(String prefix, int from) {
        String[] found = new String[1];
        AppRunner.waitFor("the DVR to log " + prefix, () -> {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        found[0] = lines.get(i);
                        return true;
                    }
                }
            }
            assertTrue("the DVR ended", process.isAlive());
            return false;
        });
        return found[0];
    }

    String await(String prefix) {
        return await(prefix, 0);
    }

    int count(String prefix) {
        synchronized (lines) {
            return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Where the camera's view stands, from the DVR's last line about it. */
    int[] view(String camera) {
        String last = null;
        synchronized (lines) {
            for (String l : lines) {
                if (l.startsWith("camera " + camera + " view at ")) {
                    last = l;
                }
            }
        }
        String[] xy = last.substring(last.lastIndexOf(' ') + 1).split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    /** PSNR in dB of RGB pixels against the camera picture's window at view. */
    static double psnr(int[] rgb, int width, int height, BufferedImage picture, int[] view) {
        int[] expected = picture.getRGB(view[0], view[1], width, height, null, 0, width);
        double sum = 0;
        for (int i = 0; i < width * height; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                int d = ((rgb[i] >> shift) & 255) - ((expected[i] >> shift) & 255);
                sum += d * d;
            }
        }
        return 10 * Math.log10(255.0 * 255.0 / (sum / (width * height * 3)));
    }

    /** Stops the DVR, after the app that logged in to it exits, as a user would. */
    public void close() {
        if (client != null) {
            client.exit();
        }
        process.destroyForcibly();
    }
}
