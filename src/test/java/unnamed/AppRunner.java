package unnamed;

import com.braletro.wyj.MobileDvrMidlet;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with the built JAD's properties and a file
 * record store under the tests' user.home, and drives it as a user would.
 */
final class AppRunner {
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

    MobileDvrMidlet midlet;
    PlayerController app;

    /** A new start of the app; fresh drops what earlier starts left in the record store. */
    static AppRunner start(boolean fresh) {
        if (fresh) {
            delete(STORE);
        }
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--rms", "file", "--appclassloader", "system",
                "com.braletro.wyj.MobileDvrMidlet", "--propertiesjad", "target/MobileDvr.jad"};
        Thread emulator = new Thread(() -> Headless.main(args));
        emulator.setDaemon(true);
        emulator.start();
        final AppRunner runner = new AppRunner();
        waitFor("the login form", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != before && m instanceof MobileDvrMidlet && ((MobileDvrMidlet) m).app != null) {
                runner.midlet = (MobileDvrMidlet) m;
                runner.app = runner.midlet.app;
                return runner.current() instanceof LoginForm;
            }
            return false;
        });
        return runner;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The text of the alert now showing, waiting for one. */
    String alertText() {
        waitFor("an alert", () -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** Gives the command to the app's CommandHandler as the screen d would. */
    void command(Command c, Displayable d) {
        app.router.commandAction(c, d);
    }

    String field(int index) {
        return ((TextField) app.loginScreen.get(index)).getString();
    }

    /** Types the four login fields and presses Login. */
    void login(String addr, String port, String user, String pass) {
        String[] values = {addr, port, user, pass};
        for (int i = 0; i < 4; i++) {
            ((TextField) app.loginScreen.get(i)).setString(values[i]);
        }
        command(CommandHandler.loginCommand, app.loginScreen);
    }

    /** Logs in to the stand-in and waits for its camera list. */
    void loginTo(DvrStandIn dvr) {
        login("127.0.0.1", String.valueOf(dvr.port), "admin", "");
        waitFor("the camera list", () -> current() instanceof CameraListForm);
        dvr.client = this;
    }

    /** Previews camera index from the list and waits for its first decoded picture. */
    void preview(int index) {
        ((ChoiceGroup) app.cameraListScreen.get(1)).setSelectedIndex(index, true);
        command(CommandHandler.previewCommand, app.cameraListScreen);
        waitFor("a decoded picture", () -> app.streamClient != null && app.streamClient.frameWidth > 0
                && current() == app.streamClient.renderer);
    }

    /** Exits the app once; later calls find it gone. */
    void exit() {
        if (midlet != null) {
            midlet.exit();
            midlet = null;
        }
    }
}
