/*
 * Drives a repeating tick with one-shot CallbackTasks rescheduled from onEvent, advancing
 * tickCount toward getTickLimit and wrapping to repeatStep; subclasses react in onTick. The task
 * and tickCount are guarded by this lock because ticks arrive on the timer thread. update restarts
 * from 0 and reset cancels.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;


public abstract class TimedWidget
extends CompositeWidget
implements Listener {

    public int intervalMs = 250;
    public int delayMs = -1;
    public int repeatCount = -1;
    public int repeatStep = 0;

    public CallbackTask timerTask;
    public int tickCount;

    public TimedWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public void update() {
        setTickCount(0);
        super.update();
        int interval = getInterval();
        // The first tick waits interval plus delayMs when delayMs is positive, e.g. 250 + 500 =
        // 750 ms.
        scheduleTick(tickCount == 0 && delayMs > 0 ? interval + delayMs : interval);
    }

    public void reset() {
        cancelTick();
        super.reset();
    }

    /**
     * Cancelling first keeps at most one tick pending; an interval of 0 or less only cancels.
     */
    public final synchronized void scheduleTick(int interval) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (interval > 0)
            timerTask = CallbackTask.schedule(interval, this, 0, null);
    }

    public final synchronized void cancelTick() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public synchronized void setTickCount(int count) {
        tickCount = count;
    }

    public abstract int getTickLimit();

    public void onEvent(int code, Object data) {
        if (code == 0 || code == 1) {
            synchronized (this) {
                // Code 1 resets to repeatStep, and so does code 0 at the limit when repeatCount is
                // not -1. E.g. limit 3, repeatCount 0, repeatStep 0 counts 1, 2, 3; a code 1 tick
                // then sets 0, and with delayMs 0 or more the next tick waits interval plus
                // delayMs. With repeatCount -1, no tick is scheduled once tickCount reaches the
                // limit.
                if (code != 1 && (tickCount < getTickLimit() || repeatCount == -1))
                    tickCount++;
                else
                    setTickCount(repeatStep);
                int interval = getInterval();
                // A null task means reset or cancelTick stopped the ticking, so nothing is
                // rescheduled, though this call still runs onTick and repaints.
                if (timerTask != null)
                {
                    if (tickCount == 0 && delayMs >= 0)
                        timerTask = CallbackTask.schedule(interval + delayMs, this, 0, null);
                    else if (tickCount >= getTickLimit()) {
                        if (repeatCount == 0)
                            timerTask = CallbackTask.schedule(delayMs >= 0 ? interval + delayMs : interval, this, 1, null);
                        else if (repeatCount > 0)
                            timerTask = CallbackTask.schedule(interval + repeatCount, this, 1, null);
                    } else
                        timerTask = CallbackTask.schedule(interval, this, 0, null);
                }
            }
        }
        onTick();
        owner.repaint();
    }

    public void onTick() {}

    public int getInterval() {
        return intervalMs;
    }

    public void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);
        intervalMs = input.readShort();
        delayMs = input.readShort();
        repeatCount = input.readShort();
        repeatStep = input.readShort();
    }

}
