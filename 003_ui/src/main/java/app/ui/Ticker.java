package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling marquee.
 *
 * Drops one leading character per step until the text is gone, then
 * restarts from the beginning after a configurable delay.
 */
public final class Ticker extends TextItem implements Listener {

    // -- Text state --

    /** CharBuffer representation of text */
    public CharBuffer text2;

    // -- Timing state --

    /** Delay between steps */
    public int delay = 100;

    /** Extra delay at the start of the text (negative = none) */
    public int repeatDelay = -1;

    /** Extra delay before restarting once scrolled out; 0 uses repeatDelay */
    public int repeatLimit = 0;

    /** Characters scrolled off the start */
    public int shownCount = 0;

    /** Pending step timer */
    public CallbackTask timer;

    /** Event type for one scroll step */
    public static int tickEvent = 0;

    /** Event type for wraparound reset */
    public static int resetEvent = 1;

    /** Construct a new Ticker with text=NULL and delay=100. */
    public Ticker(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public final synchronized void update() {
        reset2();
        if (timer != null) {
            timer.cancel();
        }
        // The first step is lengthened by repeatDelay only when starting from 0 and repeatDelay is
        // above 0; onEvent accepts 0 as well.
        timer = CallbackTask.schedule(shownCount == 0 && repeatDelay > 0 ? delay + repeatDelay : delay, this, tickEvent, null);
    }

    public final synchronized void reset() {
        // onEvent reschedules only while timer is non-null, so clearing it ends the chain after
        // any step already running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void layoutHeight(int widgetWidth) {
        if (text2 == null) {
            areaHeight = 0;
        } else {
            BitmapFont f = style.font;
            // The ticker is exactly one line of the style's font high.
            areaHeight = f.lineHeight;
        }
        super.layoutHeight(widgetWidth);
    }

    /** Draws the remaining text after the scrolled-off characters */
    public final int render(Graphics g, int viewportY, int cursorX) {
        if (!isVisible(g, viewportY, cursorX)) {
            return height;
        }
        TileDef s = style;
        BitmapFont f = (!focused && !held || s.focusFont == null) ? s.font
                : s.focusFont;
        paintBox(g, viewportY, cursorX);
        int x = viewportY + s.padRight + s.stretchX;
        int y = cursorX + s.padLeft + s.wrapX;
        if (text2 != null) {
            // Draws from shownCount to the end. For "HELLO" with shownCount 2 it draws "LLO".
            f.drawTextAt(g, text2, shownCount, text2.length() - shownCount, x,
                    y, g.LEFT | g.TOP);
        }
        return height;
    }

    public final void reset2() {
        shownCount = 0;
    }

    public final void onEvent(int event, Object data) {
        // Example with 3 characters, delay 100, repeatDelay 500 and repeatLimit 0: steps come
        // every 100 until all 3 are gone, the reset comes 600 later, and the first step after that
        // another 600 later. A negative repeatLimit schedules nothing once the text is gone.
        if (event == resetEvent) {
            reset2();
        } else {
            shownCount++;
        }
        synchronized (this) {
            if (timer != null) {
                // update may have scheduled a step while this one ran; only one chain goes on.
                timer.cancel();
                if (shownCount == 0 && repeatDelay >= 0) {
                    timer = CallbackTask.schedule(repeatDelay + delay,
                            this, tickEvent, null);
                } else if (text2 == null || shownCount < text2.length()) {
                    timer = CallbackTask.schedule(delay, this, tickEvent,
                            null);
                } else if (repeatLimit == 0) {
                    timer = CallbackTask.schedule(repeatDelay >= 0 ?
                            repeatDelay + delay : delay, this, resetEvent, null);
                } else if (repeatLimit > 0) {
                    timer = CallbackTask.schedule(delay + repeatLimit, this,
                            resetEvent, null);
                }
            }
        }
        owner.repaint();
    }

    public final void load(MmlDocument d, BrowserCanvas owner, DataInputStream in)
            throws IOException {
        super.load(d, owner, in);
        // Built from the text loaded by super.load.
        text2 = new CharBuffer(text);
        // Three signed 16-bit values in this order. A negative repeatDelay removes the pause at
        // the start.
        delay = in.readShort();
        repeatDelay = in.readShort();
        repeatLimit = in.readShort();
    }
}
