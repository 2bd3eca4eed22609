/*
 * Drives one Browser MIDlet through a fixed sequence in which each test depends on what the one
 * before left behind. The app, its Display and the first screen shown are captured once in start
 * and shared through static fields. NAME_ASCENDING runs the steps by method name, so names must
 * keep sorting in order: a step10 would run right after step1, before step2. waitFor and record
 * are polling and RMS helpers used by all steps, and step9 starts a second Browser after step8
 * destroyed the first.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The Browser's screens, in order, on one Browser started from the suite JAD in a windowless
// MicroEmulator: start and terms, bundles, home, exit, error, pause/resume, quit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {

    static App app;
    static Display display;
    /**
     * The screen current once start has waited for an Alert; step2 answers this exact Displayable.
     */
    static Displayable first;

    @BeforeClass
    public static void start() throws Exception {
        app = startApp();
        display = Display.getDisplay(app);
        first = waitFor(Alert.class);
    }

    static App startApp() throws Exception {
        return Device.start(new File("suite/suite.jad").getAbsolutePath());
    }

    /**
     * Polls every 50 ms for up to 100 tries (about 5 s) and returns whatever is current even on
     * timeout, so each caller must still assert the type it gets.
     */
    static Displayable waitFor(Class shown) throws Exception {
        for (int i = 0; i < 100 && !shown.isInstance(Display.getDisplay(app).getCurrent()); i++) Thread.sleep(50);
        return Display.getDisplay(app).getCurrent();
    }

    /**
     * Opens without creating, so a missing store throws instead of yielding an empty string; only
     * record 1 is read.
     */
    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        String s = new String(rs.getRecord(1));
        rs.closeRecordStore();
        return s;
    }

    @Test
    public void step1StartReadsJadAndShowsSplash() throws Exception {
        assertEquals(-6, app.softkeyLeft);
        assertEquals(-7, app.softkeyRight);
        assertEquals(-11, app.keyBack);
        assertEquals(11, App.mmlVersion);
        assertTrue(app.currentScreen instanceof StartSplash);
    }

    @Test
    public void step2TermsAcceptedAreStored() throws Exception {
        assertTrue(first instanceof Alert);
        assertTrue(((Alert) first).getString().startsWith("Terms of use"));
        // Accepting is expected to write "1" as record 1 of the eula store, checked next.
        app.commandAction(new Command("Accept", Command.OK, 1), first);
        assertEquals("1", record("eula"));
        // the next start reads it and asks no more
        assertTrue(app.persistEula(null));
        assertTrue(waitFor(HomeScreen.class) instanceof HomeScreen);
        // the bundle thread ends by showing home once more and dropping the splash
        for (int i = 0; i < 100 && app.rootCanvas != null; i++) Thread.sleep(50);
        assertNull(app.rootCanvas);
    }

    @Test
    public void step3BundlesLoadAndAChangedSignatureWipesThem() throws Exception {
        ResourceManager rm = ResourceManager.getInstance();
        assertTrue(rm.entries.containsKey("0000") && rm.entries.containsKey("dict") && rm.entries.containsKey("inad"));
        assertEquals("Menu", ResourceManager.getText(50));
        assertTrue(ResourceTable.resources[0].lineHeight > 0);
        TextLoader dict = rm.getDictionary();
        dict.select("hel");
        String words = "";
        while (dict.isReady()) words += dict.getValue() + " ";
        assertEquals("help hello helmet ", words);
        assertEquals(101, ((Page) ChoicePool.getInstance().firstList.elementAt(0)).id);
        assertEquals("mml:ads/x.mml", ChoicePool.getInstance().findById(1).label);
        assertTrue(ResourceManager.readManifestId("home", null) > 0);

        // An empty home.res store is created so the wipe has something to remove; afterwards it
        // must be gone while eula reads "1" again.
        RecordStore.openRecordStore("home.res", true).closeRecordStore();
        app.persistEula("0");
        app.persistEula(null);
        app.checkBundleSignature();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; i < stores.length; i++) assertFalse(stores[i].equals("home.res"));
        assertEquals("1", record("eula"));
    }

    @Test
    public void step4HomeShowsTitleBodyToolbarAndMenu() throws Exception {
        HomeScreen home = app.homeScreen;
        assertEquals("home", home.page.title);
        AlignedImageWidget title = (AlignedImageWidget) ((CompositeWidget) home.page.header).children[0];
        assertTrue(home.page.header.height >= title.height);
        assertEquals("Home", new String(title.line.chars));
        home.paint(Image.createImage(home.width, home.height).getGraphics());
        // Exactly bits 2 and 8 set (10), checked after one paint has run.
        assertEquals(2 | 8, home.toolbarFlags);
        // Left softkey opens the page menu, and right closes it again, leaving no menu open for
        // step5.
        home.keyPressed(app.softkeyLeft);
        assertTrue(home.page.menuActive);
        String[] items = {"Home", "Clear", "About", "Help", "Exit"};
        for (int i = 0; i < items.length; i++) assertEquals(items[i], new String(((AlignedImageWidget) home.page.menu.children[i]).line.chars));
        home.keyPressed(app.softkeyRight);
        assertFalse(home.page.menuActive);
    }

    @Test
    public void step5ExitScreenBackReturnsHome() throws Exception {
        // With no menu open, the same right softkey leads to the exit screen instead.
        app.homeScreen.keyPressed(app.softkeyRight);
        ExitScreen exit = (ExitScreen) waitFor(ExitScreen.class);
        assertEquals("exit", exit.page.title);
        exit.keyPressed(app.keyBack);
        // Identity, not type: Back must bring back the existing home screen, not a new one.
        assertTrue(waitFor(HomeScreen.class) == app.homeScreen);
    }

    @Test
    public void step6FailedRequestShowsErrorText() throws Exception {
        // nothing listens at Server-URL in this test
        app.homeScreen.openPage("nothing.mml", null, true);
        ErrorScreen error = (ErrorScreen) waitFor(ErrorScreen.class);
        Device.handled(display); // its showNotify puts the text in
        // First child of the body's first composite, which the text lookup expects to be the error
        // paragraph.
        ParagraphItem text = (ParagraphItem) ((CompositeWidget) error.page.body.children[0]).children[0];
        assertEquals("$VARIABLE", text.name);
        assertEquals("Connection failed.", new String(text.layout.lines[0].chars));
        error.keyPressed(app.softkeyRight);
        assertTrue(waitFor(HomeScreen.class) == app.homeScreen);
    }

    @Test
    public void step7PauseHidesAndResumeShowsTheSameScreen() throws Exception {
        // Pausing hides the screen and logs an end entry; startApp must show the same home screen
        // again.
        app.pauseApp();
        assertFalse(app.homeScreen.shown);
        assertTrue(app.logger.toText().indexOf("app:end") >= 0);
        app.startApp();
        assertTrue(app.homeScreen.shown);
        assertTrue(display.getCurrent() == app.homeScreen);
    }

    @Test
    public void step8ExitConfirmedQuits() throws Exception {
        app.homeScreen.keyPressed(app.softkeyRight);
        ExitScreen exit = (ExitScreen) waitFor(ExitScreen.class);
        // FIRE opens the focused Quit link once the screen is shown
        for (int i = 0; i < 100 && !(exit.shown && exit.page.focused != null); i++) Thread.sleep(50);
        // getKeyCode maps the FIRE game action to this device's key code, so the press does not
        // depend on a fixed number.
        exit.keyPressed(exit.getKeyCode(Canvas.FIRE));
        // the MIDlet is destroyed (a late paint or page load may build the bundle loader anew)
        assertNull(org.microemu.MIDletBridge.getMIDletContext(app));
    }

    @Test
    public void step9TermsCancelledQuits() throws Exception {
        // A second Browser replaces the one step8 destroyed; app and later helpers now point at
        // it.
        app = startApp();
        Displayable terms = waitFor(Alert.class);
        // Held before Cancel so the identity check below shows that quitting replaced the
        // singleton.
        ResourceManager before = ResourceManager.getInstance();
        app.commandAction(new Command("Cancel", Command.CANCEL, 2), terms);
        // quit ran destroyApp, which drops the resource manager
        assertTrue(before != ResourceManager.getInstance());
    }
}
