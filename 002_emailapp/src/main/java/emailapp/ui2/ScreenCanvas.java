/*
 * Full-screen canvas that forwards painting and key, size and show events to whichever Screen is
 * installed, and reports every key event and showNotify to Navigator as activity. setScreen
 * replaces the screen and, for a positive scrollPosition, starts a java.util.Timer that runs a
 * RepaintTask at that period. ScreenManager also reads and replaces the timer and screen fields
 * directly.
 */
package emailapp.ui2;

import emailapp.core.Navigator;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends Canvas {
    Timer timer;
    Screen screen;
    /**
     * Static list of tasks started by setScreen, kept so each can lose its screen reference when
     * the screen is replaced.
     */
    private static Vector tasks;
    private boolean painting;

    protected ScreenCanvas() {
        this.setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        if (this.screen != null) {
            try {
                // Any Throwable from the screen's paint is swallowed, so one failing paint does
                // not break later repaints; painting is cleared either way.
                this.screen.paintContent(g);
            } catch (Throwable t) {
                // painting errors are ignored
                ;
            } finally {
                this.painting = false;
            }
        }

    }

    protected final void keyPressed(int keyCode) {
        Navigator.onActivity();
        if (this.screen != null) {
            this.screen.onKeyPressed(keyCode);
        }

        // With no screen installed, a key press only runs System.gc().
        if (this.screen == null) {
            System.gc();
        }

    }

    protected final void keyReleased(int keyCode) {
        Navigator.onActivity();
        if (this.screen != null) {
            this.screen.onKeyReleased(keyCode);
        }

    }

    protected final void keyRepeated(int keyCode) {
        Navigator.onActivity();
    }

    protected final void sizeChanged(int w, int h) {
        if (this.screen != null) {
            this.screen.onSizeChanged(w, h);
        }

    }

    protected final void showNotify() {
        Navigator.onActivity();
        if (this.screen != null) {
            this.screen.onShow();
        }

        this.repaint();
    }

    /**
     * Synchronized so that a screen swap cannot interleave with another swap on this canvas. The
     * old timer is cancelled and the old tasks detached before the new screen and its timer are
     * installed.
     */
    public final synchronized void setScreen(Screen control) {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (ScreenCanvas.tasks != null) {
            int i = 0;

            while (i < ScreenCanvas.tasks.size()) {
                RepaintTask task = (RepaintTask) ScreenCanvas.tasks.elementAt(i);
                // Each old task loses its screen reference before the list is emptied.
                task.screen = null;
                i++;
            }

            ScreenCanvas.tasks.removeAllElements();
        } else {
            ScreenCanvas.tasks = new Vector();
        }
        screen = control;
        // A screen with scrollPosition 250 gets its first repaint task after 250 ms and then one
        // every 250 ms.
        if (this.screen != null && this.screen.scrollPosition > 0) {
            this.timer = new Timer();
            RepaintTask task = new RepaintTask(this, this.screen);
            ScreenCanvas.tasks.addElement(task);
            this.timer.schedule(task, this.screen.scrollPosition, this.screen.scrollPosition);
        }
    }
}
