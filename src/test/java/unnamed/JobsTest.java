/*
 * Drives the app end to end. Most tests start the MIDlet headless through AppRunner, often against
 * a DvrStandIn process, and judge the result by three things: the screen shown, the lines the DVR
 * logs (prefixed "<- " and "-> "), and the PSNR of decoded pixels against the camera's source
 * picture. The runner field holds the app the current test started, so exitApp can close it after
 * each test. DvrStandIn.close first exits the client that loginTo attached to it, then kills the
 * process. One test bypasses the app and feeds the raw socket stream to StreamDecoder.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test per job in shared/JOBS.md, through the app as MicroEmulator runs it and the DVR
 * stand-in.
 */
public class JobsTest {
    /**
     * Null in tests that never start the app, so exitApp then does nothing.
     */
    private AppRunner runner;

    /**
     * Runs after every test, pass or fail. AppRunner.exit acts only once, so a test that already
     * exited, or whose DVR close exited the client, is not exited again.
     */
    @After
    public void exitApp() {
        if (runner != null) {
            runner.exit();
        }
    }

    @Test
    public void startShowsTheLoginFormFromTheJad() {
        // A fresh start deletes the record store, so the four fields show the JAD's defaults
        // instead of a saved login.
        runner = AppRunner.start(true);
        assertNotNull(Icons.mobileIcon);
        assertEquals("Login server", runner.current().getTitle());
        assertEquals("127.0.0.1", runner.field(0));
        assertEquals("5101", runner.field(1));
        assertEquals("admin", runner.field(2));
        assertEquals("", runner.field(3));
    }

    @Test
    public void loginSendsUserAndPassword() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn("--password", "secret")) {
            runner = AppRunner.start(true);
            runner.login("127.0.0.1", String.valueOf(dvr.port), "admin", "secret");
            // The awaited prefix shows the user name and a masked password. The reply's 2 matches
            // the DVR's two cameras.
            dvr.await("<- gc\tadmin\t****");
            dvr.await("-> gc\t2\t");
        }
    }

    @Test
    public void cameraListShowsTheServersCameras() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            assertEquals("Camera list", runner.current().getTitle());
            assertEquals("127.0.0.1", ((StringItem) runner.app.cameraListScreen.get(0)).getText());
            ChoiceGroup cameras = (ChoiceGroup) runner.app.cameraListScreen.get(1);
            assertEquals(2, cameras.size());
            assertEquals("Gate", cameras.getString(0));
            assertEquals("Yard", cameras.getString(1));
            assertNotNull(cameras.getImage(1));
        }
    }

    @Test
    public void noServerGivesAnAlertAndTheAppStaysUsable() throws Exception {
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so this login meets a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.login("127.0.0.1", String.valueOf(closed), "admin", "");
            String alert = runner.alertText();
            // Either of two alert openings passes.
            assertTrue(alert, alert.startsWith("Server is exited!") || alert.startsWith("Please run"));
            runner.loginTo(dvr);
            // the DVR ends while a camera plays; going back, the app finds the connection closed
            runner.preview(0);
            // Kills the DVR mid-stream, then waits half a second so the connection is already
            // broken when Back is given.
            dvr.process.destroyForcibly();
            Thread.sleep(500);
            runner.command(CommandHandler.backCommand, runner.app.streamClient.renderer);
            AppRunner.waitFor("the closed connection", () -> runner.app.streamClient == null);
        }
    }

    @Test
    public void previewShowsTheChosenCamerasPicture() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            runner.preview(1);
            // The camera is selected by list index 1, which the DVR logs in its "pc" line.
            dvr.await("<- pc\t1");
            dvr.await("<- dr");
            H264Player player = runner.app.streamClient;
            // the size is set before the first picture's array is made
            AppRunner.waitFor("Yard's picture", () -> {
                // pixels stays null until the first picture is converted, so it is checked before
                // PSNR.
                int[] rgb = player.pixels;
                // view gives the top-left corner of the 176x144 window that the camera shows from
                // its 320x240 picture; 30 dB is the pass mark.
                return rgb != null && DvrStandIn.psnr(rgb, 176, 144, dvr.pictures[1], dvr.view("Yard")) >= 30;
            });
            assertEquals(176, player.frameWidth);
        }
    }

    @Test
    public void decoderTurnsTheStreamInUnevenChunksIntoTheCamerasPictures() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn("--gop", "100", "--fps", "10");
             Socket socket = new Socket("127.0.0.1", dvr.port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Logs in and selects camera 0, reads the two reply lines, and only then asks for the
            // stream with "dr".
            out.write("gc\tadmin\t\npc\t0\n".getBytes());
            readLine(in);
            readLine(in);
            out.write("dr\n".getBytes());
            StreamDecoder decoder = new StreamDecoder();
            // Three frame slots, matching the three-entry frames array filled by decodeFrames.
            decoder.allocate(51200, 3);
            decoder.requestResync();
            FrameData[] frames = new FrameData[3];
            int[] rgb = new int[176 * 144];
            // The fixed seed repeats the same chunk lengths, 1 to 700 bytes, on every run, so
            // pictures are split at arbitrary points.
            Random random = new Random(7);
            byte[] chunk = new byte[700];
            int decoded = 0;
            int moveLine = -1;
            int firstMoved = -1;
            // firstMoved stays -1 until the pan is logged, so the loop continues at least until
            // the first picture after the move has been decoded and checked.
            while (firstMoved < 0 || decoded <= firstMoved) {
                int n = in.read(chunk, 0, 1 + random.nextInt(chunk.length));
                assertTrue(decoder.write(chunk, 0, n));
                // Each round decodes until decodeFrames returns 0, and only frames[0] is converted
                // to RGB.
                for (int got; (got = decoder.decodeFrames(frames)) > 0; decoded += got) {
                    StreamDecoder.toRgb(frames[0].yPlane, frames[0].uPlane, frames[0].vPlane, rgb, 176, 144);
                    // Only the first picture and the first one sure to follow the move are
                    // compared, because pictures in between may show either view.
                    if (decoded == 0 || decoded == firstMoved) {
                        double psnr = DvrStandIn.psnr(rgb, 176, 144, dvr.pictures[0], dvr.view("Gate"));
                        assertTrue("PSNR " + psnr + " of picture " + decoded, psnr >= 30);
                    }
                }
                // Runs once, after the first picture: a pan-left press and release.
                if (decoded > 0 && moveLine < 0) {
                    out.write("yt\t8\t1\nyt\t8\t0\n".getBytes());
                    // Taking the log line's index lets the next search start after the move.
                    moveLine = dvr.lines.indexOf(dvr.await("camera Gate view at 56,48"));
                    // the picture logged first after the move may have been captured before it
                    String next = dvr.await("-> video P picture", moveLine);
                    // For a line such as "-> video P picture 12", word 4 is 12, so firstMoved
                    // becomes 13 and skips the picture that may predate the move.
                    firstMoved = Integer.parseInt(next.split(" ")[4]) + 1;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one reply line byte by byte and drops the newline.
        for (int c; (c = in.read()) != '\n'; ) {
            line.write(c);
        }
        return line.toString();
    }

    @Test
    public void pauseStopsThePictureAndPlayResumesIt() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn("--fps", "10")) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            runner.preview(0);
            PreviewCanvas canvas = runner.app.streamClient.renderer;
            runner.command(CommandHandler.pauseCommand, canvas);
            dvr.await("<- dp\t1");
            // Lets pictures already in flight be logged before the count, so the count must not
            // change over the following 800 ms.
            Thread.sleep(300);
            int sent = dvr.count("-> video");
            Thread.sleep(800);
            assertEquals(sent, dvr.count("-> video"));
            runner.command(CommandHandler.playCommand, canvas);
            dvr.await("<- dp\t0");
            // After "dp 0", the DVR logs video again.
            AppRunner.waitFor("pictures again", () -> dvr.count("-> video") > sent);
        }
    }

    @Test
    public void ptzPanelSendsPanAndMovesFocusBetweenRows() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            runner.preview(0);
            PreviewCanvas canvas = runner.app.streamClient.renderer;
            int left = canvas.getKeyCode(Canvas.LEFT);
            // This LEFT press comes before PTZ mode, so it must send no pan; the count of 1 below
            // checks that.
            canvas.keyPressed(left);
            canvas.keyReleased(left);
            runner.command(CommandHandler.ptzCommand, canvas);
            canvas.keyPressed(left);
            // While LEFT is held in PTZ mode, "yt 8 1" is sent; the release sends "yt 8 0", and
            // the view moves to 56,48.
            dvr.await("<- yt\t8\t1");
            Thread.sleep(200);
            canvas.keyReleased(left);
            dvr.await("<- yt\t8\t0");
            dvr.await("camera Gate view at 56,48");
            assertEquals(1, dvr.count("<- yt\t8\t1"));
            int fire = canvas.getKeyCode(Canvas.FIRE);
            int down = canvas.getKeyCode(Canvas.DOWN);
            // FIRE and then DOWN moves focus to the next row, where DOWN sends command 6 and the
            // view tilts from 56,48 to 56,64.
            canvas.keyPressed(fire);
            canvas.keyPressed(down);
            dvr.await("<- yt\t6\t1");
            canvas.keyReleased(down);
            dvr.await("camera Gate view at 56,64");
            H264Player player = runner.app.streamClient;
            AppRunner.waitFor("the tilted picture", () ->
                    DvrStandIn.psnr(player.pixels, 176, 144, dvr.pictures[0], dvr.view("Gate")) >= 30);
            // Another FIRE and DOWN reach the row where LEFT sends command 16.
            canvas.keyPressed(fire);
            canvas.keyPressed(down);
            canvas.keyPressed(left);
            dvr.await("<- yt\t16\t1");
            // pressed on zoom's right arrow and released on its left one
            Field field = PreviewCanvas.class.getDeclaredField("ptzControl");
            field.setAccessible(true);
            PtzControl panel = (PtzControl) field.get(canvas);
            // at maps each key number to the last canvas pixel findKey gives for it, which needs
            // findKey to return only 0..19.
            int[] at = new int[20];
            for (int p = 0; p < canvas.getWidth() * canvas.getHeight(); p++) {
                at[panel.findKey(p % canvas.getWidth(), p / canvas.getWidth())] = p;
            }
            canvas.pointerPressed(at[5] % canvas.getWidth(), at[5] / canvas.getWidth());
            canvas.pointerReleased(at[4] % canvas.getWidth(), at[4] / canvas.getWidth());
            // The stop carries 17 from the pressed key, not the command of the key under the
            // release.
            dvr.await("<- yt\t17\t0");
        }
    }

    @Test
    public void backGoesFromPreviewToListAndFromListToLogin() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            runner.preview(0);
            runner.command(CommandHandler.backCommand, runner.app.streamClient.renderer);
            // Back from the preview makes the DVR log "ds" and returns to the list; previewing
            // again gives a second "dr".
            dvr.await("<- ds");
            AppRunner.waitFor("the camera list", () -> runner.current() == runner.app.cameraListScreen);
            runner.command(CommandHandler.previewCommand, runner.app.cameraListScreen);
            AppRunner.waitFor("a second preview", () -> dvr.count("<- dr") == 2);
            runner.command(CommandHandler.backCommand, runner.app.streamClient.renderer);
            AppRunner.waitFor("the camera list", () -> runner.current() == runner.app.cameraListScreen);
            // as a user would, lets the reader take in the rest of the stream first
            Thread.sleep(1000);
            runner.command(CommandHandler.backCommand, runner.app.cameraListScreen);
            dvr.await("client closed");
            Thread.sleep(300);
            // A second Back, this time from the list, closes the connection and shows the login
            // form.
            assertSame(runner.app.loginScreen, runner.current());
        }
    }

    @Test
    public void cancelWhileLoggingInClosesTheConnection() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.login("127.0.0.1", String.valueOf(dvr.port), "admin", "");
            dvr.await("<- gc");
            // Cancel on the progress screen, before the camera list arrives, closes the socket.
            runner.command(CommandHandler.cancelCommand, runner.app.progressScreen);
            dvr.await("client closed");
        }
    }

    @Test
    public void exitSavesPendingChangesAndClosesTheConnection() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            // The empty user name is rejected with an alert but stays in the form, and exit saves
            // it.
            runner.login("127.0.0.1", String.valueOf(dvr.port), "", "");
            assertEquals("Invalid login parameter!", runner.alertText());
            runner.exit();
            dvr.await("client closed");
            // A non-fresh start keeps the record store, so it shows the saved empty user.
            runner = AppRunner.start(false);
            assertEquals("", runner.field(2));
        }
    }

    @Test
    public void lastLoginIsShownAtTheNextStart() throws Exception {
        try (DvrStandIn dvr = new DvrStandIn()) {
            runner = AppRunner.start(true);
            runner.loginTo(dvr);
            runner.exit();
            runner = AppRunner.start(false);
            // The saved port is the DVR's free port, not the JAD default of 5101.
            assertEquals(String.valueOf(dvr.port), runner.field(1));
            assertFalse("5101".equals(runner.field(1)));
        }
    }
}
