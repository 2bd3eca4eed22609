package emailapp;

import app.ui.Device;
import emailapp.core.Navigator;
import emailapp.protocol.MailboxWorker;
import emailapp.transport.TransportManager;
import emailapp.ui2.ScreenManager;
import emailapp.util.MailUtils;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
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

    /**
     * Nothing is under way: no gateway request is queued or in flight, and the open account's
     * mailbox worker waits for a command.
     */
    public static boolean idle() {
        if (Navigator.account == null) return true;
        TransportManager transport = Navigator.account.transport;
        Object sender = Device.field(transport, TransportManager.class, "receiveWorker");
        if (!((Vector) Device.field(transport, TransportManager.class, "requestQueue")).isEmpty()
                || sender != null && ((Long) Device.field(sender, sender.getClass(), "lastActive")).longValue() != 0) return false;
        MailboxWorker worker = (MailboxWorker) Navigator.account.slots[0];
        if (worker == null) return true;
        synchronized (Device.field(worker, MailboxWorker.class, "queueLock")) {
            Thread thread = (Thread) Device.field(worker, MailboxWorker.class, "worker");
            return ((Vector) Device.field(worker, MailboxWorker.class, "pendingCommands")).isEmpty()
                    && (!thread.isAlive() || Device.waitsInRun(thread, MailboxWorker.class));
        }
    }

    /** The Email display's event thread, once a call on it has run. */
    private static volatile Thread events;

    /**
     * Hands the Email display a key, pressed and released, and waits until its handling is done
     * (or pauses on a notice shown for a set time) and nothing is under way.
     */
    public static void press(int key) throws InterruptedException {
        AtomicBoolean taken = new AtomicBoolean();
        Display.getDisplay(Navigator.midlet).callSerially(() -> taken.set(true)); // runs just before the key
        DisplayAccess display = MIDletBridge.getMIDletAccess(Navigator.midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        settle(taken);
    }

    /** Waits until nothing is under way and the Email display has handled its events (also those the replies queued). */
    public static void settle() throws InterruptedException {
        settle(new AtomicBoolean());
    }

    /** As settle(), where a pause of the event thread in the program counts as handled once from is set. */
    private static void settle(AtomicBoolean from) throws InterruptedException {
        Device.waitFor(() -> idle() && reacted(from) && idle());
    }

    /** Waits until the display has handled the events queued so far, or (once from is set) its thread pauses in the program. */
    private static boolean reacted(AtomicBoolean from) {
        AtomicBoolean ran = new AtomicBoolean();
        Display.getDisplay(Navigator.midlet).callSerially(() -> {
            events = Thread.currentThread();
            ran.set(true);
        });
        try {
            Device.waitFor(() -> ran.get() || from.get() && pausing(events));
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /** The thread sleeps in Thread.sleep called by the program itself (a notice shown for a set time). */
    private static boolean pausing(Thread thread) {
        if (thread == null || thread.getState() != Thread.State.TIMED_WAITING) return false;
        StackTraceElement[] s = thread.getStackTrace();
        int i = 0;
        while (i < s.length && s[i].getClassName().equals("java.lang.Thread") && s[i].getMethodName().startsWith("sleep")) i++;
        return i > 0 && i < s.length && !s[i].getClassName().startsWith("java.") && !s[i].getClassName().startsWith("org.microemu.");
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
