package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Primary navigation hub and menu screen.
 *
 * Manages the initial view and main navigation menu of the application.
 * On first entry, loads the "home" page.
 */
public final class HomeScreen extends BrowserCanvas {

    public HomeScreen(App app) {
        super(app);
    }

    // ── Navigation entry points ──

    /** Loads the "home" page, or shows the current page if a document is loaded */
    public final void enterHome() {
        // homeRequested is set right after the load is requested, before any document arrives.
        if (document == null) {
            loadDocument("home", false);
            app.homeRequested = true;
        } else {
            setPage(page, false);
        }
    }

    /** Reloads the current URL, or the "home" page if there is none */
    public final void showDefault() {
        if (bundleName != null) {
            loadDocument(bundleName, false);
        } else {
            loadDocument("home", false);
        }
    }

    /** Shows the document's first screen; optionally resets its first MultiTapTextField */
    public final void openFirstPage(boolean clearOverlay) {
        // Nothing is shown without screens. The first screen is always the one opened.
        if (document == null || document.pages == null) return;
        ScreenData firstScreen = document.pages[0];
        firstScreen.clearHidden();
        if (clearOverlay) {
            // Only the first MultiTapTextField found depth-first is reset.
            MultiTapTextField overlay = findOverlay(firstScreen.body);
            if (overlay != null) {
                overlay.reset3();
            }
        }
        setPage(firstScreen, false);
    }

    /** Recursively searches for overlay field in widget tree */
    private final MultiTapTextField findOverlay(CompositeWidget parent) {
        // Depth-first; the first match wins. Every composite visited must have a non-null children
        // array.
        for (int i = 0; i < parent.children.length; i++) {
            Widget child = parent.children[i];
            if (child instanceof MultiTapTextField) {
                return (MultiTapTextField) child;
            }
            if (child instanceof CompositeWidget) {
                MultiTapTextField result = findOverlay((CompositeWidget)child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    // ── Document handlers ──

    /** Marks the first loaded document as fresh, then shows it */
    public final synchronized void setDocument(MmlDocument doc, String url) {
        // Only a document arriving while homeRequested is still false is marked fresh. After that
        // the flag stays true.
        if (!app.homeRequested) {
            app.homeRequested = true;
            doc.fresh = true;
        }
        super.setDocument(doc, url);
    }

    public final void showNotify() {
        super.showNotify();
    }

    /** Paints screen and toolbar */
    public final void paint(Graphics g) {
        super.paint(g);
        if (!app.homeRequested) {
            // Inside this branch homeRequested is false, so the flags passed are 4 | 8.
            drawToolbar(g, 4 | (app.homeRequested && !isUnlocked() ? 0 : 8));
        }
    }

    /** Handles back and right-softkey presses; returns true if the key was consumed */
    public final boolean isKeyBlocked(int keyCode, int action) {
        if (super.isKeyBlocked(keyCode, action)) {
            return true;
        }
        // Back and the right softkey are always consumed here, even when neither branch acts. The
        // exit screen opens only when toolbar bit 8 is set.
        if (keyCode == app.keyBack || keyCode == getRightKeyCode()) {
            if (page.sticky) {
                goBack();
            } else if ((toolbarFlags & 8) != 0 && keyCode == getRightKeyCode()) {
                app.toggleScreen();
            }
            return true;
        }
        return false;
    }

    public final void openPageFrom(String url, String fragment, String baseUrl, boolean push) {
        super.openPageFrom(url, fragment, baseUrl, push);
    }
}
