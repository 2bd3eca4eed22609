/*
 * Exit screen built from /exit.bin with an app command handler, never unlocked.
 */
package app.ui;

public final class ExitScreen extends BinaryMmlScreen {
    public ExitScreen(App app) {
        super(app, "/exit.bin", new AppCommandHandler(app));
    }

    public final boolean isUnlocked() {
        return false;
    }
}
