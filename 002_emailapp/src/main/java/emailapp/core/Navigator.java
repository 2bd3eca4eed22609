package emailapp.core;

import emailapp.ui2.Screen;
import emailapp.ui2.ScreenManager;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the running application object. instance is the one running navigator; midlet must be
 * set before util.MailUtils is first used. The hooks are named apart from what they do:
 * exitApp holds the start/resume body and startApp the save body, so begin and destroy call them
 * by what they do.
 */
public abstract class Navigator implements Runnable {
    public static MIDlet midlet;
    public static Navigator instance;
    /** The transport host the mailbox workers share (set up by MailController.initController). */
    public static emailapp.transport.Account account;
    public Display display;
    /** The arguments of the last action processArgs ran; currentArgs() returns them. */
    public Object[] extraArgs;
    private boolean running;
    private boolean ready;
    private boolean reconnecting;
    private boolean restoring;
    private static boolean shuttingDown;
    private static boolean dialogActive;
    private static boolean loginPrompt;

    /** One-time setup, run before the first start. */
    public abstract int initController();

    /** Start or resume body. */
    public abstract int exitApp();

    /** Save and shutdown body. */
    public abstract int startApp();

    public abstract int pauseApp();

    public abstract int processArgs(Object[] args);

    public abstract void checkIdleTimeout();

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Runs the one-time setup, starts the navigator loop, then the start (or resume) body.
     */
    public final void begin() {
        this.initController();
        this.running = true;
        new Thread(this).start();
        this.exitApp();
        this.restoring = false;
    }

    public final void pause() {
        this.running = false;
        this.restoring = true;
        this.pauseApp();
    }

    /** Runs the save body, then ends the MIDlet. */
    public final void destroy() {
        this.running = false;
        shuttingDown = true;
        this.startApp();
        midlet.notifyDestroyed();
    }

    /** True while a resume (begin after pause) rebuilds the screen that was showing. */
    public boolean isRestoring() {
        return this.restoring;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** The network layer is set up for a request (TransportManager). */
    public boolean isReady() {
        return this.ready;
    }

    public void initialize() {
        this.ready = true;
    }

    public void updateStatus(boolean ready, String reason) {
        this.ready = ready;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /** A login is being made again; a mail check waits for it. */
    public static boolean isBusy() {
        return instance != null && instance.reconnecting;
    }

    /** The login prompt dialog is up (MailController.showLoginDialog). */
    public static void setLoginPrompt(boolean shown) {
        loginPrompt = shown;
        dialogActive = shown;
    }

    public void resetUi() {
        ScreenManager.clearCurrent();
    }

    public static void setDialogActive(boolean active) {
        dialogActive = active;
    }

    public static boolean hasPopup() {
        return dialogActive;
    }

    public void clearPopup() {
        setDialogActive(false);
    }

    /** Less than an eighth of the heap is free. */
    public static boolean needsCleanup() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.freeMemory() < runtime.totalMemory() / 8;
    }

    /** Drops the cached icons. */
    public void cleanup() {
        emailapp.util.MailUtils.flushIcons();
    }

    /** Repaints the screen on the display now. */
    public static void updateDisplay() {
        ScreenManager.serviceRepaints();
    }

    /** Removes a saved file (the attachment the user chose to overwrite). */
    public static void removeEntry(String path) {
        emailapp.util.MailUtils.deleteFile(path);
    }

    /** The text typed ahead with one more character. */
    public static String appendToBuffer(String buffer, char character) {
        return (buffer == null ? "" : buffer) + character;
    }

    /** The arguments of the action to return to. */
    public Object[] currentArgs() {
        return this.extraArgs;
    }

    /** "Show the message list with a text": {4096, text}. */
    public static Object[] messageArgs(String text) {
        return new Object[] { new Short((short) 4096), text };
    }

    /** Where an alert about a failed request of account index (-1: none) leads: the account list. */
    public static Object[] argsFor(int index) {
        return mainArgs();
    }

    /** The screen to show after the unread count was read: back, drawn with the new count. */
    public static Object[] refreshArgs(Object[] back) {
        return back;
    }

    /** The action that asked for a message text, run again now that the store holds the text. */
    public static Object[] argsWithText(Object[] action, String text) {
        // a view moved by a part shows the part now held instead of fetching one more
        if (action != null && action.length > 2 && new Short((short) 4102).equals(action[0])) {
            action = wrapArgs((short) 0, (Object[]) action[2]);
        }
        // an attachment fetched opens its menu (save, info) over the view: {4122, id, back}
        return text == null ? action : new Object[] { new Short((short) 4122), text, action };
    }

    /** The account list: {4112}. */
    public static Object[] mainArgs() {
        return new Object[] { new Short((short) 4112) };
    }

    /** Account setup: state 258 run by action 4105 (the setup form). */
    public static Object[] setupArgs() {
        return new Object[] { new Short((short) 4105), new Integer(258) };
    }

    /** The message view moved by a direction: {4102, direction, back}. */
    public static Object[] wrapArgs(short direction, Object[] back) {
        return new Object[] { new Short((short) 4102), new Short(direction), back };
    }

    /** A compose action: {action, text, null, back, reuse panel}. */
    public static Object[] actionArgs(short action, Object text, Object[] back, boolean reuse) {
        return new Object[] { new Short(action), text, null, back, new Boolean(reuse) };
    }

    /** An action with one argument: {action, value}. */
    public static Object[] commandArgs(short action, Object value) {
        return new Object[] { new Short(action), value };
    }

    /** The next action, with the one to return to at its end. */
    public static Object[] chainArgs(Object[] back, Object[] next) {
        Object[] args = new Object[next.length + 1];
        System.arraycopy(next, 0, args, 0, next.length);
        args[next.length] = back;
        return args;
    }

    /**
     * The navigator loop: checks the idle timeout once a second while running.
     */
    public void run() {
        while (this.running) {
            this.checkIdleTimeout();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Called on every key and canvas show. The idle check in run() measures network activity
     * (MailController.markActivity), so nothing is recorded here.
     */
    public static void onActivity() {
    }

    /**
     * A Screen goes on the shared canvas, a Displayable straight on the display, and an Object[]
     * is an action handled by processArgs.
     */
    public void show(Object target) {
        if (target instanceof Screen) {
            ScreenManager.setCurrent((Screen) target);
        } else if (target instanceof Object[]) {
            this.processArgs((Object[]) target);
        } else {
            this.display.setCurrent((Displayable) target);
        }
    }

    /**
     * Opens a link of a text item: type 10 is a URL, 11 a phone number ("tel:"), both handed to
     * the device; 12 is an e-mail address, which starts a new message to it (action 4097).
     */
    public void dispatch(String target, short type) {
        if (type == 12) {
            // compose action: {action, text, unused, back target (the message shown), reuse panel}
            this.processArgs(new Object[] { new Short((short) 4097), target, null, this.currentArgs(), new Boolean(false) });
            return;
        }
        try {
            midlet.platformRequest(target);
        } catch (Exception e) {
        }
    }
}
