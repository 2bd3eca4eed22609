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
    public Display display;
    private boolean running;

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
    }

    public final void pause() {
        this.running = false;
        this.pauseApp();
    }

    public final void destroy() {
        this.running = false;
        this.startApp();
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
            // compose action: {action, text, unused, back target, reuse panel}
            this.processArgs(new Object[] { new Short((short) 4097), target, null, null, new Boolean(false) });
            return;
        }
        try {
            midlet.platformRequest(target);
        } catch (Exception e) {
        }
    }
}
