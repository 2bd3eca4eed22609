package app.ui;

public interface EventHandler {
    /**
     * Called with an event code, its value and the canvas it applies to.
     */
    boolean handle(int code, int value, BrowserCanvas canvas);
}
