package app.ui;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// A windowless MicroEmulator device, set up as org.microemu.app.Headless does, that starts a
// MIDlet of the suite with the properties of a JAD; the URLs handed to platformRequest are kept.
public final class Device {

    public static final List platformRequests = new Vector();

    static App start(String jad) throws Exception {
        launch(jad, "app.ui.App");
        // the MIDlet starts on its own thread
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof App); i++) Thread.sleep(50);
        return (App) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts a MIDlet of the suite by class name, with the properties of a JAD, on a new device. */
    public static void launch(String jad, String midletClass) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List args = new ArrayList();
        args.add("--rms"); args.add("memory");
        args.add("--appclassloader"); args.add("system");
        args.add("--propertiesjad"); args.add(jad);
        args.add(midletClass);
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Waits (at most 10 s) until the condition holds, and fails if it does not. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Waits until the display has handled the events queued so far (keys, a shown screen's showNotify). */
    public static void handled(Display display) throws InterruptedException {
        AtomicBoolean ran = new AtomicBoolean();
        display.callSerially(() -> ran.set(true));
        waitFor(ran::get);
    }

    /** The Browser's loader has no request queued or in flight: its thread waits for work in run. */
    static boolean idle(NetworkLoader loader) {
        synchronized (loader) {
            return field(loader, NetworkLoader.class, "pending") == null && waitsInRun((Thread) field(loader, NetworkLoader.class, "thread"), NetworkLoader.class);
        }
    }

    /** The thread waits, with no time limit, in the run method of type (its first frame outside java.*). */
    public static boolean waitsInRun(Thread thread, Class type) {
        if (thread == null || thread.getState() != Thread.State.WAITING) return false;
        for (StackTraceElement e : thread.getStackTrace()) {
            if (!e.getClassName().startsWith("java.")) return e.getClassName().equals(type.getName()) && e.getMethodName().equals("run");
        }
        return false;
    }

    /** The value of a field of type that the program keeps to itself. */
    public static Object field(Object of, Class type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
