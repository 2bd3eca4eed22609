package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point and lifecycle manager.
 *
 * Manages application state (initialized, paused), switches between
 * screens (Home, Splash, Error, Exit), handles the terms dialog and
 * resource teardown.
 */
public class App extends MIDlet implements CommandListener {

    // -- Screens --
    // Screen references and navigation state

    /** Current active screen being displayed */
    public Canvas currentScreen;

    /** Previous screen for back-navigation */
    public Canvas previousScreen;

    /** Cached error screen */
    public ErrorScreen errorScreen;

    /** Screen shown during startup */
    public StartSplash rootCanvas;

    /** Primary navigation hub */
    public HomeScreen homeScreen;

    /** Splash/loading screen */
    public SplashScreen splashScreen;

    // -- Lifecycle state --
    // Application state machine

    /** Application already initialized */
    public boolean initialized;

    /** MIDlet is paused (incoming call, etc.) */
    public boolean paused;

    /** Home page has been requested or loaded */
    public boolean homeRequested;

    // -- Subsystems --
    // Loader and activity logger

    /** Background loader; started at launch, cancelled on exit */
    public NetworkLoader navigator;

    /** Session activity tracking */
    public ActivityLog logger;

    // -- Configuration from JAD --
    // Reads soft key positions and configuration from midlet properties

    /** Key codes read from /key.map, or null */
    public static int[] keyMap = null;

    /** Left softkey keycode */
    public final int softkeyLeft;

    /** Right softkey keycode */
    public final int softkeyRight;

    /** Back/clear key keycode */
    public final int keyBack;

    /** Navigation history size (default 16) */
    public static int historyDepth;

    /** MML format version */
    public static byte mmlVersion;

    /** User accepted the terms */
    private boolean termsAccepted;

    /** Bundle signature to detect updates */
    private String bundleSignature = "";

    /**
     * Reads configuration from midlet properties. A missing Softkey-Left, Softkey-Right, Key-Back
     * or Key-Send makes requireIntProperty throw, so the MIDlet cannot be constructed without
     * them.
     */
    public App() {
        rootCanvas = new StartSplash(this);
        currentScreen = rootCanvas;
        previousScreen = currentScreen;
        navigator = new NetworkLoader(this);

        BundleLoader.pendingBundles = new Vector();
        // Reads Precached-Bundles-1, -2, ... and stops at the first missing index, so if -2 is
        // absent then -3 and later are never read.
        for (int i = 1; ; i++) {
            String url = getAppProperty("Precached-Bundles-" + i);
            if (url == null) break;
            BundleLoader.pendingBundles.addElement(url);
        }
        loadKeyMap();
        softkeyLeft = requireIntProperty("Softkey-Left");
        softkeyRight = requireIntProperty("Softkey-Right");
        keyBack = requireIntProperty("Key-Back");
        // Key-Send is only checked for presence; its value is not kept.
        requireIntProperty("Key-Send");
        // Defaults to 11. ScreenData.load expects a navbar tag only when this is 11 or more, so
        // this value has to match the stream format.
        mmlVersion = (byte) getIntProperty("MML-Version", 11);
        historyDepth = getIntProperty("History-Depth", 16);
        getIntProperty("Max-Preview-Size", -1);
        logger = new ActivityLog(this);
    }

    // ── Lifecycle ──

    public final void startApp() throws MIDletStateChangeException {
        // startApp runs both on first launch and on resume; the paused flag tells the two apart.
        if (paused) {
            if (currentScreen != null) {
                if (currentScreen instanceof BrowserCanvas) {
                    ((BrowserCanvas) currentScreen).showNotify();
                }
                currentScreen.repaint();
            }
        } else {
            // Loads the stored signature into bundleSignature. The result is true only when the
            // "eula" store and its record 1 can be read, so acceptance survives between runs.
            termsAccepted = persistEula(null);
            // The terms are handled before the loader starts.
            showEula();
            navigator.start();
            logger.addEntry((byte) 7, "app:launch", true);
        }
        // Cleared on both paths, so a later pause/resume cycle is detected again.
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
        if (currentScreen instanceof BrowserCanvas) {
            ((BrowserCanvas) currentScreen).hideNotifyNow();
        }
        logger.addEntry((byte) 7, "app:end", true);
    }

    /**
     * The unconditional flag is ignored; teardown always runs. The "app:end" entry is added before
     * save() so the saved log includes it.
     */
    public final void destroyApp(boolean unconditional) {
        navigator.cancel();
        logger.addEntry((byte) 7, "app:end", true);
        logger.save();
        ChoicePool.reset();
        BundleLoader.clearInstance();
        ResourceManager.reset();
    }

    // ── Initialization ──

    /** Initializes resources */
    public final void initResources() {
        ResourceTable.initResources();
        TileDef.initTemplates();
        errorScreen = new ErrorScreen(this);
    }

    // ── Screen management ──

    /** Starts home screen */
    public final void startHome() {
        homeScreen = new HomeScreen(this);
        splashScreen = new SplashScreen(this);
        homeScreen.enterHome();
        if (logger != null && !paused) {
            logger.load();
        }
        initialized = true;
    }

    /** Shows the exit screen, or quits if it is already shown */
    public final void toggleScreen() {
        // Tests what the Display is showing, not currentScreen, so a second call while the exit
        // screen is visible quits.
        Display d = Display.getDisplay(this);
        if (!(d.getCurrent() instanceof ExitScreen)) {
            previousScreen = currentScreen;
            currentScreen = new ExitScreen(this);
            d.setCurrent(currentScreen);
            return;
        }
        quit();
    }

    /** Exits the application */
    public final void quit() {
        // destroyApp is called here because the platform does not call it after notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Shows the error screen with the given text */
    public final void showMessage(String msg) {
        // errorUrl carries the message text.
        errorScreen.errorUrl = msg;
        previousScreen = currentScreen;
        currentScreen = errorScreen;
        Display.getDisplay(this).setCurrent(errorScreen);
    }

    /** Shows the home screen's first page */
    public final void showHome(boolean refresh) {
        // addRef is counted only on arrival from another screen, so repeated calls while on home
        // count once.
        if (currentScreen != homeScreen) {
            logger.addRef();
        }
        previousScreen = homeScreen;
        currentScreen = homeScreen;
        homeScreen.openFirstPage(refresh);
        // Once home has been shown the startup canvas is dropped. returnHome compares against it,
        // and null then matches no screen.
        rootCanvas = null;
        Display d = Display.getDisplay(this);
        // Until home has been requested, the splash screen is shown instead.
        if (homeRequested) {
            if (d.getCurrent() != homeScreen) {
                d.setCurrent(homeScreen);
            }
        } else {
            showSplash();
        }
    }

    /** Returns to home from any screen */
    public final void returnHome() {
        if (currentScreen == homeScreen) return;

        // Leaving the startup canvas does not record it as the previous screen.
        if (currentScreen != rootCanvas) {
            if (homeScreen != null) {
                previousScreen = currentScreen;
            }
        }

        // Before startHome has run there is no home screen, so nothing is switched.
        if (homeScreen == null) return;

        currentScreen = homeScreen;
        Display.getDisplay(this).setCurrent(homeScreen);
    }

    /** Displays splash screen */
    public final void showSplash() {
        previousScreen = currentScreen;
        currentScreen = splashScreen;
        Display.getDisplay(this).setCurrent(splashScreen);
    }

    /** Displays EULA dialog or automatically accepts if no EULA resource found */
    public final void showEula() {
        String eulaText = null;
        InputStream eulaStream = getClass().getResourceAsStream("/eula.txt");
        if (eulaStream != null) {
            try {
                // available() is taken as the full resource length. A result of 0 is treated as no
                // terms text.
                int eulaLen = eulaStream.available();
                if (eulaLen > 0) {
                    byte[] eulaBuf = new byte[eulaLen];
                    (new DataInputStream(eulaStream)).readFully(eulaBuf);
                    // Decoded with the platform default encoding.
                    eulaText = new String(eulaBuf);
                }
            } catch (Exception e) {}
        }

        // Read failures also leave eulaText null, so the terms are accepted without a dialog.
        if (eulaText == null) {
            // eula.txt is optional; if absent, proceed directly
            acceptEula();
            return;
        }

        if (!termsAccepted) {
            Alert alert;
            // Timeout -2 is Alert.FOREVER, so the dialog stays until a command is chosen. Types 4
            // and 3 are Command.OK and Command.CANCEL.
            alert = new Alert("Terms & Conditions:", eulaText, null, AlertType.INFO);
            alert.addCommand(new Command("Accept", 4, 1));
            alert.addCommand(new Command("Cancel", 3, 2));
            alert.setCommandListener(this);
            alert.setTimeout(-2);
            Display.getDisplay(this).setCurrent(alert, currentScreen);
        } else {
            // With terms already accepted, the screen is switched and the index is loaded only if
            // the display is not already showing currentScreen.
            if (Display.getDisplay(this).getCurrent() != currentScreen) {
                Display.getDisplay(this).setCurrent(currentScreen);
                onEulaAccepted();
            }
        }
        return;
    }

    /** Detects version changes in deployed bundle */
    public final void checkBundleSignature() {
        String signature = getAppProperty("X-Medio-Bundle-sig");
        boolean isChanged = signature != null && !signature.equals(bundleSignature);

        // A changed signature clears the resource index and overwrites stored record 1.
        if (isChanged) {
            bundleSignature = signature;
            ResourceManager.getIndex().deleteAllStores();
            persistEula(signature);
        }
    }

    /** Reads the stored bundle signature (sig == null) or stores a new one in RMS; returns true on success */
    public final boolean persistEula(String sig) {
        boolean success = false;
        RecordStore rs = null;
        try {
            // false means the store is not created. A missing store throws and is handled below.
            rs = RecordStore.openRecordStore("eula", false);
            if (sig == null) {
                bundleSignature = new String(rs.getRecord(1));
            } else {
                byte[] bytes = sig.getBytes();
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            success = true;
        } catch (Throwable t) {
            bundleSignature = "";
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {}
        }
        return success;
    }

    /** Loads key codes from /key.map in the JAR */
    public static final void loadKeyMap() {
        InputStream is = null;
        try {
            is = Class.forName("app.ui.App").getResourceAsStream("/key.map");
        } catch (ClassNotFoundException cnfe) {}
        if (is != null) {
            try {
                DataInputStream dis = new DataInputStream(is);
                int len = dis.readInt();
                if (len > 0) {
                    keyMap = new int[len];
                    for (int i = 0; i < len; i++) {
                        keyMap[i] = dis.readInt();
                    }
                }
                return;
            } catch (IOException e) {
            }
        }
    }

    public static final int[] getKeyMap() {
        return keyMap;
    }

    // ── Command handling ──

    /** Handles EULA Accept/Cancel commands */
    public final void commandAction(Command c, Displayable d) {
        // Commands are matched by label, not by object identity.
        if (c.getLabel().equals("Accept")) {
            acceptEula();
            return;
        }
        if (c.getLabel().equals("Cancel")) {
            quit();
            return;
        }
    }

    /** Synchronously saves EULA signature to RMS after user accepts terms */
    private final void acceptEula() {
        termsAccepted = true;
        // Written only when no signature was loaded. openRecordStore(..., true) may create a new
        // store, so addRecord is used, and the first record of a new store gets id 1.
        if (bundleSignature.equals("")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("eula", true);
                bundleSignature = getAppProperty("X-Medio-Bundle-sig");
                byte[] bytes = bundleSignature.getBytes();
                rs.addRecord(bytes, 0, bytes.length);
            } catch (Throwable e) {} finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception e2) {}
            }
        }
        // Whether or not the write succeeded, the app goes on to the current screen and loads the
        // index.
        Display.getDisplay(this).setCurrent(currentScreen);
        onEulaAccepted();
    }

    /** Post-EULA: hands the app to the resource index */
    private final synchronized void onEulaAccepted() {
        ResourceManager.getIndex().start2(this);
    }

    // ── Utility ──

    /** Returns seconds since 1980-01-06 00:00 UTC */
    public static final long currentEpochTime() {
        // 315964800 = (3652 + 5) days × 86400 seconds, which is the offset from 1970-01-01 to
        // 1980-01-06.
        return ((new Date()).getTime() / 1000L) - 315964800L;
    }

    /** Returns true if more than 20 years have passed since the given time */
    public static final boolean isExpired(int expiry) {
        // 630720000 = 20 × 365 × 86400, ignoring leap days. The sum is computed as a long, so
        // expiry near Integer.MAX_VALUE cannot overflow.
        if (currentEpochTime() > expiry + 630720000L) {
            return true;
        } else {
            return false;
        }
    }

    /** Reads a required integer midlet property; throws if it is missing */
    public final int requireIntProperty(String key) {
        // A property that is present but not a number yields 0 rather than an exception.
        if (getAppProperty(key) == null) {
            throw new RuntimeException("Midlet Property not found: " + key);
        }
        return getIntProperty(key, 0);
    }

    /** @see #parseIntProperty(String, int, int) */
    public final int getIntProperty(String key, int defaultVal) {
        return parseIntProperty(key, defaultVal, 10);
    }

    /** Parses midlet property as integer */
    public final int parseIntProperty(String key, int defaultVal, int radix) {
        int result = defaultVal;
        String prop = getAppProperty(key);
        if (prop != null) {
            try {
                // A malformed value keeps defaultVal.
                result = Integer.parseInt(prop, radix);
            } catch (NumberFormatException e) {}
        }
        return result;
    }
}
