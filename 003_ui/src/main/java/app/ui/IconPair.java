/*
 * Shows one of two bitmaps from a document stream and sizes itself to the larger of them, so a
 * focus change never changes its box. load reads both icons, layout then fixes the area from the
 * preferred sizes before the superclass layout runs, and render picks the bitmap from the focus
 * flag. Until load has set both icons the widget measures zero.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Two-icon widget: shows one icon normally, switches to the alternate icon when focused.
public final class IconPair extends LabeledElement
{
    public BitmapRef leftIcon;
    public BitmapRef rightIcon;


    public IconPair(BrowserCanvas screen, CompositeWidget parent) {
        super(screen, parent);
        this.focusable = true;
    }

    /**
     * The container end is ignored; areaWidth is fixed first and -1 is passed on.
     */
    public final void layoutWidth(int containerEndX) {
        this.areaWidth = preferredWidth();
        super.layoutWidth(-1);
    }

 
    public final void layoutHeight(int i) {
        this.areaHeight = preferredHeight();
        super.layoutHeight(-1);
    }

    public final int preferredWidth() {
        // Both icons are needed for any size; if either is missing the widget takes no space,
        // though render still draws the other one.
        if (this.leftIcon == null || this.rightIcon == null) {
            return 0;
        }
        return Math.max(this.leftIcon.width, this.rightIcon.width);
    }

    public final int preferredHeight() {
        if (this.leftIcon == null || this.rightIcon == null) {
            return 0;
        }
        return Math.max(this.leftIcon.height, this.rightIcon.height);
    }

    public final int render(Graphics g, int ox, int oy) {
        TileDef style = this.style;
        paintBox(g, ox, oy);
        int x = ox + style.padRight + style.stretchX;
        int y = oy + style.padLeft + style.wrapX;
        BitmapRef icon = this.focused ? this.rightIcon : this.leftIcon;
        if (icon != null) icon.draw(g, x, y, Graphics.LEFT);
        return this.height;
    }


    public final boolean handleKey(int keyCode, int gameAction) {
        // FIRE while focused activates the pair. Everything else goes to the superclass.
        if (!this.focused || gameAction != Canvas.FIRE) {
            return super.handleKey(keyCode, gameAction);
        }
        refreshParent();
        return true;
    }

    
    public final void load(MmlDocument doc, BrowserCanvas bc, DataInputStream dis) throws IOException {
        super.load(doc, bc, dis);
        // The two icon indexes follow the superclass fields as single bytes: first the unfocused
        // icon, then the focused one.
        this.leftIcon = BitmapRef.fromIndex(doc, dis.readByte());
        this.rightIcon = BitmapRef.fromIndex(doc, dis.readByte());
    }
}
