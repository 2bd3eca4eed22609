package emailapp.ui2;

import java.util.TimerTask;

/**
 * Repaints the canvas for its screen when the screen's repaint time is due. ScreenCanvas sets
 * screen to null when the screen is replaced.
 */
final class RepaintTask extends TimerTask {
    private final ScreenCanvas canvas;
    Screen screen;

    RepaintTask(ScreenCanvas canvas, Screen screen) {
        this.canvas = canvas;
        this.screen = screen;
    }

    public final void run() {
        Screen s = this.screen;
        if (s != null && s == ScreenManager.getCurrent() && s.nextRepaintTime != -1 && s.nextRepaintTime <= System.currentTimeMillis()) {
            s.nextRepaintTime = -1;
            this.canvas.repaint();
        }
    }
}
