/*
 * Base for the screens that ScreenManager draws on its shared canvas. Subclasses paint in
 * paintContent and may override the key, size and show hooks, which the canvas forwards only while
 * the screen is installed. Repaint requests reach the canvas only when this screen is
 * ScreenManager's current one, and scrollPosition sets the period of the canvas's repaint timer.
 */
package emailapp.ui2;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Period in milliseconds of the canvas repaint timer; 0 or less means no timer is started.
     */
    int scrollPosition;
    int repaintDelay;
    long nextRepaintTime;
    /**
     * These bounds are returned as the size only while customSize is true.
     */
    protected int boundLeft;
    protected int boundTop;
    protected int boundWidth;
    protected int boundHeight;
    protected int width;
    protected boolean customSize;

    public Screen() {
        this.repaintDelay = -1;
        this.nextRepaintTime = -1;
        this.customSize = false;
        this.boundLeft = 30;
        this.boundTop = 45;
        this.boundWidth = 116;
        this.boundHeight = 146;
        this.width = 0;
        // The width is read once here and cached, while getScreenHeight asks the canvas each time.
        this.width = ((Displayable) ScreenManager.getCanvas()).getWidth();
        ((Displayable) ScreenManager.getCanvas()).getHeight();
    }

    protected abstract void paintContent(Graphics graphics);

    protected void onKeyPressed(int keyCode) {
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected void onSizeChanged(int w, int h) {
    }

    public final void requestRepaint() {
        if (this == ScreenManager.getCurrent()) {
            ScreenManager.getCanvas().repaint();
        }

    }

    public final void serviceRepaints() {
        if (this == ScreenManager.getCurrent()) {
            ScreenManager.getCanvas().serviceRepaints();
        }

    }

    public int getScreenWidth() {
        if (this.customSize) {
            return this.boundWidth;
        } else {
            return this.width;
        }
    }

    public int getScreenHeight() {
        if (this.customSize) {
            return this.boundHeight;
        } else {
            return ((Displayable) ScreenManager.getCanvas()).getHeight();
        }
    }

    public final void setTimerInterval(int interval) {
        // The period is only ever shortened, or set when none exists, and each change restarts the
        // canvas timer. With a period of 500, a request of 200 sets 200, while a request of 800
        // leaves it at 500.
        if (this.scrollPosition <= 0 || this.scrollPosition > interval) {
            this.scrollPosition = interval;
            ScreenManager.updateTimer(true);
        }

    }

    protected void onShow() {
    }

    /**
     * Records the intended repaint time and passes the delay on as the timer period, subject to
     * the shortening rule in setTimerInterval.
     */
    public final void scheduleRepaint(int milliseconds) {
        this.repaintDelay = milliseconds;
        this.nextRepaintTime = (long)milliseconds + System.currentTimeMillis();
        this.setTimerInterval(this.repaintDelay);
    }

    public final void setBounds(int posX, int posY, int allocatedWidth, int allocatedHeight) {
        this.boundLeft = posX;
        this.boundTop = posY;
        this.boundWidth = allocatedWidth;
        this.boundHeight = allocatedHeight;
    }
}
