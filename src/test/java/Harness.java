import com.sincetimes.billing.midp.TrialOnLaunches;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts ACEMIDlet in MicroEmulator as its headless launcher does (MIDP classes, device and
 * display from the emulator), then lets a test step the game's scenes itself.
 */
final class Harness {

    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT1 = -6, SOFT2 = -7;

    private static Common emulator;

    final ACEMIDlet midlet;
    final GameView view;
    final Image screen = Image.createImage(176, 208);

    private Harness(ACEMIDlet midlet, GameView view) {
        this.midlet = midlet;
        this.view = view;
    }

    /** Starts the emulator's device, display and fonts once, as its headless launcher does. */
    static void emulator() throws Exception {
        if (emulator != null) return;
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * Creates ACEMIDlet in a MIDlet context of its own and starts it, as the emulator does; the
     * billing stand-in answers as the test says, for this launch only.
     */
    static ACEMIDlet launch(boolean paid) throws Exception {
        emulator();
        Field started = ACEMIDlet.class.getDeclaredField("trialStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        ACEMIDlet midlet = new ACEMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        TrialOnLaunches.answerPaid(paid);
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            TrialOnLaunches.answerPaid(false);
        }
        return midlet;
    }

    /** Ends the frame loop that ACEMIDlet started, and waits for its thread. */
    static void stopLoop(GameView view) throws InterruptedException {
        view.finished = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals("GameView") && element.getMethodName().equals("run")) {
                    thread.join(5000);
                }
            }
        }
    }

    /** A paid launch whose frame loop is stopped, so that the test steps the game instead. */
    static Harness start() throws Exception {
        ACEMIDlet midlet = launch(true);
        GameView view = midlet.gameCanvas;
        stopLoop(view);
        view.finished = false;
        TitleScreen.soundOn = 0;
        view.setScene(new TitleScreen(view));
        return new Harness(midlet, view);
    }

    /** One turn of GameView's frame loop: update, clear the press, paint. */
    Harness step(int times) {
        for (int i = 0; i < times && !view.finished; i++) {
            view.currentScene.update();
            view.pressedAction = 0;
            view.paint(screen.getGraphics());
        }
        return this;
    }

    /** A key pressed before one frame and released after it. */
    Harness press(int keyCode) {
        view.keyPressed(keyCode);
        step(1);
        view.keyReleased(keyCode);
        return this;
    }

    /** Presses a key and keeps it down, without stepping. */
    Harness hold(int keyCode) {
        view.keyPressed(keyCode);
        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    TitleScreen title() {
        return (TitleScreen) view.currentScene;
    }

    BattleCanvas battle() {
        return (BattleCanvas) view.currentScene;
    }

    /** Whether the game canvas is shown, once the emulator's queued display events have run. */
    static boolean shown(GameView view) throws InterruptedException {
        for (int i = 0; i < 100 && !view.isShown(); i++) Thread.sleep(10);
        return view.isShown();
    }

    boolean shown() throws InterruptedException {
        return shown(view);
    }

    /** The screen that replaces the game canvas, once the emulator has shown it. */
    Displayable shownInstead() throws InterruptedException {
        for (int i = 0; i < 100 && view.isShown(); i++) Thread.sleep(10);
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * True when some pixel of the rectangle from (x0, y0) to (x1, y1) is near the colour, as the
     * smoothed edges of text are.
     */
    boolean has(int colour, int x0, int y0, int x1, int y1) {
        int[] rgb = new int[(x1 - x0) * (y1 - y0)];
        screen.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int value : rgb) {
            boolean near = true;
            for (int shift = 0; shift < 24; shift += 8) {
                near &= Math.abs((value >> shift & 255) - (colour >> shift & 255)) < 64;
            }
            if (near) return true;
        }
        return false;
    }

    int[] column(int x) {
        int[] rgb = new int[208];
        screen.getRGB(rgb, 0, 1, x, 0, 1, 208);
        return rgb;
    }

    /** Steps the logos and the load until the title waits for "5". */
    Harness toTitle() {
        while (title().frame != 11) step(1);
        return this;
    }

    /** From the waiting or open title menu, starts the game and steps into the aircraft selection. */
    Harness toBattle() {
        if (title().frame == 11) press(FIRE).step(10);
        while (title().menuIndex != 0) press(UP);
        press(FIRE).step(4);
        return this;
    }

    /** From the title, starts the game with the first aircraft and steps past the stage card. */
    Harness toFlight() {
        return toBattle().press(FIRE).step(21);
    }
}
