/*
 * Runs a Listener's onEvent with a fixed code and data from one shared static Timer, either once
 * after a delay or repeatedly. Callers cancel the returned task. If the shared timer has been
 * cancelled, scheduling throws IllegalStateException, and a new Timer replaces it before the task
 * is scheduled again.
 */
package app.ui;

import java.util.Timer;
import java.util.TimerTask;

public final class CallbackTask
extends TimerTask {

    private static Timer timer = new Timer();

    private Listener callback;
    private int code;
    private Object data;

    public CallbackTask(Listener callback, int code, Object data) {
        this.callback = callback;
        this.code = code;
        this.data = data;
    }

    public static final CallbackTask schedule(long interval, Listener callback, int code, Object data) {
        CallbackTask task = new CallbackTask(callback, code, data);
        try {
            timer.schedule(task, interval);
        } catch (IllegalStateException e) {
            // timer was cancelled, create a new one
            timer = null;
            timer = new Timer();
            timer.schedule(task, interval);
        }
        return task;
    }

    public static final CallbackTask schedulePeriodic(long delay, long interval, Listener callback, int code, Object data) {
        CallbackTask task = new CallbackTask(callback, code, data);
        try {
            timer.schedule(task, delay, interval);
        } catch (IllegalStateException e) {
            // timer was cancelled, create a new one
            timer = null;
            timer = new Timer();
            timer.schedule(task, delay, interval);
        }
        return task;
    }

    public final void run() {
        // Runs on the Timer's background thread, not the UI thread.
        callback.onEvent(code, data);
    }

}
