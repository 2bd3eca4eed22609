package emailapp.transport;

/**
 * A TransportManager thread: type 1 watches the queues (keep-alive), type 2 sends the queued
 * requests.
 */
final class ConnectionWorker implements Runnable {
    private final TransportManager manager;
    private final int type;
    boolean stopped;
    /** When the current request started; 0 while idle. */
    long lastActive;
    /** A wake that came while the worker was not waiting. */
    private boolean woken;

    ConnectionWorker(TransportManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    public void run() {
        if (this.type == 1) {
            TransportManager.runKeepAlive(this.manager, this);
        } else {
            TransportManager.runSendLoop(this.manager, this);
        }
    }

    synchronized void stop() {
        this.stopped = true;
        this.notify();
    }

    synchronized void wake() {
        this.woken = true;
        this.notify();
    }

    /** Waits until woken, or for millis (0: until woken). */
    synchronized void waitFor(long millis) {
        if (this.stopped || this.woken) {
            this.woken = false;
            return;
        }
        try {
            this.wait(millis);
        } catch (InterruptedException e) {
        }
        this.woken = false;
    }
}
