/*
 * Static holder for the one ScreenCanvas and the current Screen of the MIDlet. setMidlet must run
 * before anything that reaches ensureInitialized, which on first use gets the Display and builds
 * the canvas. setCurrent sends a screen either to the canvas, which then paints it and runs its
 * repaint timer, or to the DisplayScreen's own displayable; both switch through
 * Navigator.instance. shutdown clears the display and the initialized flag, so the next use sets
 * both up again.
 */
package emailapp.ui2;

import emailapp.core.Navigator;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager {
    private static MIDlet midlet;
    private static Display display;
    private static Screen currentScreen;
    private static ScreenCanvas canvas;
    private static boolean initialized = false;

    public static void setCurrent(Screen screen) {
        if (ensureInitialized()) {
            // A MenuScreen is laid out again before it becomes current.
            if (screen instanceof MenuScreen) {
                ((MenuScreen) screen).relayout();
            }

            currentScreen = screen;
            if (screen == null) {
                setDisplayable((Displayable) null);
            } else if (screen instanceof DisplayScreen) {
                // A DisplayScreen supplies its own displayable, so the canvas is emptied and its
                // timer stopped.
                canvas.setScreen((Screen) null);
                Displayable displayable = ((DisplayScreen) screen).displayable;
                setDisplayable(displayable);
            } else {
                // Clearing first cancels the previous screen's timer and detaches its tasks;
                // installing then starts a timer if the new screen has a positive period.
                canvas.setScreen((Screen) null);
                canvas.setScreen(screen);
                setDisplayable(canvas);
                canvas.repaint();
            }
        }

    }

    public static void updateTimer(boolean reset) {
        if (canvas != null) {
            ScreenCanvas screenCanvas = canvas;
            // With reset, a running timer is replaced so a new period takes effect. Without reset,
            // a running timer is kept, and a new one starts only when none exists and the screen's
            // period is positive.
            if (reset && screenCanvas.timer != null) {
                screenCanvas.timer.cancel();
                screenCanvas.timer = null;
            }

            if (screenCanvas.timer == null && screenCanvas.screen != null && screenCanvas.screen.scrollPosition > 0) {
                screenCanvas.timer = new Timer();
                screenCanvas.timer.schedule(new RepaintTask(screenCanvas, screenCanvas.screen), (long) screenCanvas.screen.scrollPosition, (long) screenCanvas.screen.scrollPosition);
            }
        }

    }

    public static void serviceRepaints() {
        if (canvas != null) {
            canvas.serviceRepaints();
        }

    }

    public static Screen getCurrent() {
        return currentScreen;
    }

    public static void setMidlet(MIDlet mdlet) {
        midlet = mdlet;
    }

    public static int getWidth() {
        // -1 is returned when initialization fails.
        return ensureInitialized() ? canvas.getWidth() : -1;
    }

    public static int getHeight() {
        return ensureInitialized() ? canvas.getHeight() : -1;
    }

    /** The canvas the screens are drawn on; the registry's icons are made for it. */
    public static Object getContext() {
        return getCanvas();
    }

    /** Drops the cached icons, so the next screens load them again. */
    public static void clearCache() {
        emailapp.util.MailUtils.flushIcons();
    }

    /** Releases the decoded images (icons) before a large message is shown. */
    public static void releaseImages() {
        emailapp.util.MailUtils.releaseIcons();
    }

    protected static Canvas getCanvas() {
        return ensureInitialized() ? canvas : null;
    }

    public static void clearCurrent() {
        currentScreen = null;
        if (canvas != null) {
            canvas.setScreen((Screen) null);
        }

    }

    private static void setDisplayable(Displayable displayable) {
        // Switches only when the displayable differs, through Navigator.instance.
        if (display.getCurrent() != displayable) {
            Navigator.instance.show(displayable);
        }

    }

    public static void shutdown() {
        // The canvas object is kept; the next ensureInitialized call replaces it with a new one.
        clearCurrent();
        display = null;
        initialized = false;
        System.gc();
    }

    private static boolean ensureInitialized() {
        if (!initialized) {
            // setMidlet must have been called: synchronizing on a null midlet throws
            // NullPointerException. The flag is checked again inside the lock so that only one
            // caller gets the Display and builds the canvas.
            synchronized (midlet) {
                if (!initialized) {
                    display = Display.getDisplay(midlet);
                    if (midlet != null && display != null) {
                        canvas = new ScreenCanvas();
                        initialized = true;
                    }
                }
            }
        }

        return initialized;
    }
}
