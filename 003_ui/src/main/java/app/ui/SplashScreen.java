/*
 * Shows a loading screen while the loader runs. showNotify picks a page from the choice pool,
 * loads the bottom image and starts a repeating timer, and hideNotify stops the timer and drops
 * both. Each tick reaches onEvent, which advances the frame counter and repaints. paint draws the
 * background and the page's image once per showing, tracked by drawn, then redraws the bottom
 * image and the cycling indicator on every call.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Loading screen: background, centre image, bottom image and animated indicator */
public final class SplashScreen extends BrowserCanvas implements Listener {

    // Animation state

    /** Image drawn above the toolbar */
    private Image splashImage;

    /** Animation timer */
    private CallbackTask timer;

    /** Page whose image is drawn in the centre */
    public Page loadedPage;

    /** Background and centre image already drawn */
    private boolean drawn = false;

    /** Animation frame counter for loading indicator */
    private int frame;

    public SplashScreen(App app) {
        super(app);
    }

    // ── Lifecycle ──

    /** Starts animation timer and preloads images */
    public final void showNotify() {
        // Cleared so the first paint after each showing redraws the background and centre image.
        drawn = false;
        super.showNotify();
        loadedPage = ChoicePool.getInstance().pickNext(null);
        splashImage = ResourceManager.loadImage(null, 37);
        frame = 0;
        // Cancels a timer left from an earlier showing so only one chain of ticks advances frame.
        if (timer != null) {
            timer.cancel();
        }
        timer = CallbackTask.schedulePeriodic((long)200, (long)400, this, 0, null);
    }

    /** Stops animation timer */
    public final void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        splashImage = null;
        loadedPage = null;
        drawn = false;
    }

    /** Draws background, centre image, bottom image and loading indicator */
    public final void paint(Graphics g) {
        paintClipX = g.getClipX();
        paintClipY = g.getClipY();
        paintClipWidth = g.getClipWidth();
        paintClipHeight = g.getClipHeight();
        // When set, one paint draws only a single centred image and clears the flag, so the next
        // paint takes the normal path.
        if (GameCanvas.ignoreKeys) {
            GameCanvas.ignoreKeys = false;
            g.drawImage(ResourceManager.getImageById(7), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        int bg = ResourceManager.getPageValue(40);
        if (!drawn) {
            fillBackground(g, bg);
        }
        // A page may reach the pool after showNotify found none; picking it here and clearing
        // drawn makes this paint draw its image.
        if (ChoicePool.getInstance().firstList.size() > 0 &&
            loadedPage == null) {
            loadedPage = ChoicePool.getInstance().pickNext(null);
            drawn = false;
        }
        if (splashImage != null && !drawn) {
            try {
                Image decoration = null;
                if (loadedPage != null) {
                    decoration = loadedPage.image;
                }
                fillBackground(g, bg);
                if (decoration != null) {
                    // Centred in the space above the bottom image and row height, e.g. height 320,
                    // row 20, image 60 gives y = 120.
                    g.drawImage(decoration,
                        width / 2,
                        ((height - ResourceManager.rowHeight - splashImage.getHeight()) / 2),
                                    Graphics.HCENTER | Graphics.VCENTER);
                }
            } catch (OutOfMemoryError e) {
            }
            // Set even after an OutOfMemoryError, so a failed draw is not retried every frame.
            drawn = true;
        }
        if (splashImage != null) {
            g.drawImage(splashImage, 0, height - ResourceManager.rowHeight - splashImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
        if (splashImage != null) {
            int borderColor = ResourceManager.getPageValue(0);
            // frame % 4 cycles the indicator through four images, one per tick.
            g.drawImage(ResourceManager.frameImages[frame % 4], borderColor,
                    height - ResourceManager.rowHeight - splashImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
        }
        drawToolbar(g, 16);
    }

    // ── Input handling ──

    /** Aborts loading and returns to home */
    public final boolean isKeyBlocked(int keyCode, int action) {
        if (keyCode == app.keyBack || keyCode == getRightKeyCode()) {
            app.navigator.cancel();
            // If home was never loaded and the splash came from or stands in for home, leaving it
            // quits instead of showing an empty home.
            if (app.previousScreen == app.homeScreen || app.currentScreen == app.homeScreen) {
                if (app.homeRequested) {
                    app.returnHome();
                } else {
                    app.quit();
                }
            } else {
                app.returnHome();
            }
            return true;
        }
        return false;
    }

    // ── Animation timer ──

    /** Advances loading animation frame */
    public final void onEvent(int event, Object data) {
        frame++;
        repaint();
    }
}
