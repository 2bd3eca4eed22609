package app.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The Browser MIDlet is started from the suite's JAD in a windowless MicroEmulator
// device and shows its start splash.
public class AppStartTest {

    @Test
    public void browserStartsOnSplash() throws Exception {
        Device.start(new File("suite/suite.jad").getAbsolutePath());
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
        assertTrue("shown: " + shown, shown instanceof StartSplash);
        assertTrue(shown == app.rootCanvas);
    }
}
