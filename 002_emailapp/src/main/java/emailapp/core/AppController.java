package emailapp.core;

import emailapp.controller.MailController;
import emailapp.lang.LanguageStrings;
import emailapp.util.MailUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The startup loader: shows the splash while the application starts, and its thread waits until
 * MailController's start body releases it (lock/released), which then joins the thread.
 */
public final class AppController extends Canvas implements Runnable {
    public static Thread thread;
    public static final Object lock = new Object();
    public static boolean released = false;
    private static AppController splash;
    private final Display display;

    public AppController(Display display) {
        this.display = display;
    }

    /** Shows the splash. */
    public final void init() {
        splash = this;
        this.setFullScreenMode(true);
        this.display.setCurrent(this);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.drawString(Navigator.midlet.getAppProperty("MIDlet-Name"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Waits until the start body has shown the first screen, then ends. */
    public final void run() {
        synchronized (lock) {
            while (!released) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** The shortest time the splash stays up, in milliseconds. */
    public static long getDelay() {
        return 1000L;
    }

    /** The string key tables and the icon themes are set up before the first screen is built. */
    public static void launch(Display display, MIDlet midlet) {
        LanguageStrings.initKeyTables();
        MailUtils.setThemes(MailUtils.THEME_ICONS, MailUtils.THEME_FOLDERS, MailUtils.THEME_NAMES, MailUtils.DEFAULT_THEME);
        new MailController(display, midlet, false);
    }

    public static void cleanup() {
        splash = null;
    }
}
