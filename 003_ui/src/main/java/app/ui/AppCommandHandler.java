package app.ui;

public final class AppCommandHandler implements EventHandler
{
	public App app;

	public AppCommandHandler(App app) {this.app = app;}

	public final boolean handle(int commandId, int actionType, BrowserCanvas displayable)
	{
		if ((app == null) || (displayable == null)) return false;
		// Only a locked canvas is handled; otherwise the event is left for other handlers.
		if (displayable.isLocked()) {} else return false;

		if ((commandId != app.keyBack) && (commandId != displayable.getRightKeyCode()))
			return false;

		// Back or the right soft key returns to the home screen, or quits when there is none.
		if (app.homeScreen == null) app.quit(); else app.returnHome();
		return true;
	}
}
