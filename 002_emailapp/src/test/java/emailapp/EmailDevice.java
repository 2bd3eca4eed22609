package emailapp;

import emailapp.core.Navigator;
import emailapp.ui2.ScreenManager;
import emailapp.util.MailUtils;
import java.io.File;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * A windowless MicroEmulator device running an empty MIDlet with the suite's JAD properties, so
 * the Email part's classes find their MIDlet (Navigator.midlet, ScreenManager) and display.
 */
public final class EmailDevice extends MIDlet {
    private static MIDlet midlet;

    public static synchronized MIDlet start() throws Exception {
        if (midlet != null) {
            return midlet;
        }
        app.ui.Device.launch(new File("suite/suite.jad").getAbsolutePath(), EmailDevice.class.getName());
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
