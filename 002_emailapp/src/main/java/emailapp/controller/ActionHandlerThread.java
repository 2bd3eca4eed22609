package emailapp.controller;

import emailapp.core.Navigator;

/**
 * Started when the login prompt comes up (MailController.showLoginDialog): draws the user's
 * attention to it with a short vibration and backlight flash while the prompt is shown.
 */
final class ActionHandlerThread extends Thread {
    private final MailController controller;

    ActionHandlerThread(MailController controller) {
        this.controller = controller;
    }

    public void run() {
        if (Navigator.hasPopup()) {
            this.controller.display.vibrate(500);
            this.controller.display.flashBacklight(500);
        }
    }
}
