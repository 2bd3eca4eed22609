/*
 * Turns the back key, or the canvas's right key, on a locked canvas into a return home, or into
 * quitting when no home screen exists.
 */
package app.ui;

public final class AppCommandHandler implements EventHandler
{
	public App app;

	public AppCommandHandler(App app) {this.app = app;}

	public final boolean handle(int keyCode, int action, BrowserCanvas canvas)
	{
		if ((app == null) || (canvas == null)) return false;
		if (canvas.isLocked()) {} else return false;

		if ((keyCode != app.keyBack) && (keyCode != canvas.getRightKeyCode()))
			return false;

		if (app.homeScreen == null) app.quit(); else app.returnHome();
		return true;
	}
}
