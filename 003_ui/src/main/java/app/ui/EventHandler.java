package app.ui;

public interface EventHandler {
    /**
     * Called with a key code, its game action and the canvas it applies to.
     */
    boolean handle(int keyCode, int action, BrowserCanvas canvas);
}
