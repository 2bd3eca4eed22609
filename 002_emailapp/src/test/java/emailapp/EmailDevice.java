package emailapp;

import emailapp.core.Navigator;
import emailapp.ui2.ScreenManager;
import emailapp.util.MailUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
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

/**
 * A windowless MicroEmulator device running an empty MIDlet with the suite's JAD properties, so
 * the Email part's classes find their MIDlet (Navigator.midlet, ScreenManager) and display.
 */
public final class EmailDevice extends MIDlet {
    private static MIDlet midlet;
    /** The last URL the MIDlet handed to the phone (platformRequest). */
    public static volatile String requested;

    public static synchronized MIDlet start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        launch(new File("suite/suite.jad").getAbsolutePath(), EmailDevice.class.getName());
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof EmailDevice); i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        Navigator.midlet = midlet;
        ScreenManager.setMidlet(midlet);
        // as the Email start does before the first screen
        MailUtils.setThemes(MailUtils.THEME_ICONS, MailUtils.THEME_FOLDERS, MailUtils.THEME_NAMES, MailUtils.DEFAULT_THEME);
        MailUtils.setIconTheme(MailUtils.DEFAULT_THEME);
        return midlet;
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
            public InputStream getResourceAsStream(String name) { return EmailDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requested = url; return false; }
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

    /** Display of the device MIDlet. */
    public static Display display() {
        return Display.getDisplay(midlet);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
