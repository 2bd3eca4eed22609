/*
 * A form row that draws a centred localized label, on a scrollbar-coloured fill when focused, and
 * opens the owning MenuScreen's command menu when FIRE is pressed on it.
 */
package emailapp.menu;

import emailapp.lang.LanguageStrings;
import emailapp.ui2.FormItem;
import emailapp.ui2.MenuScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The last row of a form: selecting it opens the form's command menu.
 */
public final class MenuBuilder extends FormItem {
    private final String label;

    private MenuBuilder(MenuScreen form) {
        this.owner = form;
        // Fetched once at construction, so this row keeps the text of the language active then.
        this.label = LanguageStrings.getString(21);
    }

    public static MenuBuilder build(MenuScreen form) {
        return new MenuBuilder(form);
    }

    protected final void paint(Graphics g, boolean focused, boolean enabled) {
        if (focused) {
            g.setColor(MenuScreen.scrollbarColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(MenuScreen.secondaryTextColor);
        } else {
            g.setColor(MenuScreen.borderColor);
        }
        g.setFont(MenuScreen.defaultFont);
        // Drawn one pixel below the top, which with the two extra pixels in the heights leaves one
        // pixel under the text as well.
        g.drawString(this.label, this.getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
    }

    protected final boolean handleKey(int keyCode) {
        // Only FIRE is consumed; any other key returns false so it counts as not handled here.
        if (this.owner.getGameAction(keyCode) == Canvas.FIRE) {
            this.owner.showMenu();
            return true;
        }
        return false;
    }

    public final int getPreferredWidth() {
        return MenuScreen.defaultFont.stringWidth(this.label);
    }

    public final int getMinHeight() {
        return MenuScreen.defaultFont.getHeight() + 2;
    }

    public final int getPreferredHeight() {
        return MenuScreen.defaultFont.getHeight() + 2;
    }

    /**
     * Left empty: the focused look comes from the flag passed to paint instead.
     */
    protected final void setSelected(boolean state) {
    }
}
