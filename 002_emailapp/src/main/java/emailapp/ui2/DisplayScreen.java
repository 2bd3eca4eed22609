package emailapp.ui2;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A native Displayable (such as a TextBox) shown through ScreenManager.setCurrent.
 */
public final class DisplayScreen extends Screen {
    public final Displayable displayable;

    public DisplayScreen(Displayable displayable) {
        this.displayable = displayable;
    }

    protected final void paintContent(Graphics graphics) {
    }
}
