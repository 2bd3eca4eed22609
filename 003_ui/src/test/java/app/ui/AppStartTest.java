package app.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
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

// Start job: the Browser MIDlet is started from the suite's JAD in a windowless MicroEmulator
// device and shows its start splash.
public class AppStartTest {

    @Test
    public void browserStartsOnSplash() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List args = new ArrayList();
        args.add("--rms"); args.add("memory");
        args.add("--appclassloader"); args.add("system");
        args.add("--propertiesjad"); args.add(new File("suite/suite.jad").getAbsolutePath());
        args.add("app.ui.App");
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);

        // the MIDlet starts on its own thread
        Displayable shown = null;
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof App
                && (shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != null); i++) {
            Thread.sleep(50);
        }
        assertTrue("App did not start", MIDletBridge.getCurrentMIDlet() instanceof App);
        App app = (App) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(app);
        if (shown instanceof Alert) {
            // terms dialog over the splash
            app.commandAction(new Command("Accept", Command.OK, 1), shown);
            for (int i = 0; i < 100 && (shown = display.getCurrent()) instanceof Alert; i++) {
                Thread.sleep(50);
            }
        }
        assertTrue("shown: " + shown, shown instanceof SplashScreen2);
        assertTrue(shown == app.rootCanvas);
    }
}
