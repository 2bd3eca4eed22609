/*
 * A ColumnPanel with a text caption painted over its top edge. invalidate sizes the caption,
 * layout adds its height, render draws the panel lowered by half the caption and then the
 * caption's filled box, and withInsets starts the children below it.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LabeledItem extends ColumnPanel
{

    public LabeledItem(BrowserCanvas ctx, CompositeWidget parent)
    {
        super(ctx, parent);
    }

    public final void invalidate()
    {
        if(label != null)
        {
            // Adds 6 px width and 2 px height around the text; with no label both keep their
            // previous values.
            labelWidth = 6 + style.font.measureText(label);
            labelHeight = 2 + style.font.lineHeight;
        }
        super.invalidate();
    }

    public final void layoutHeight(int h)
    {
        super.layoutHeight(h);
        y += labelHeight / 2;
        height += labelHeight;
    }

    public final int render(Graphics g, int vx, int vy)
    {
        super.render(g, vx, vy + (labelHeight + 1) / 2 + 1);
        TileDef style = this.style;
        int x1;
        int y1;
        // originY when focused, else originX; a negative value falls back to white.
        g.setColor((!focused ? style.originX : style.originY) >= 0 ? (!focused ? style.originX : style.originY) : 0xffffff);
        g.fillRect(x1 = vx + style.padRight + style.stretchX + 4, y1 = (vy + style.padLeft) + style.wrapX + 1, labelWidth, labelHeight);
        if(label != null)
            style.font.drawText(g, label, x1 + 3, y1, Graphics.TOP | Graphics.LEFT);
        return height;
    }

    public final int withInsets(int y1)
    {
        return ((y1 + style.padLeft) + style.wrapX) + labelHeight / 2;
    }

    public final boolean handleKey(int keyCode, int gameAction)
    {
        // Children get each key first; the panel sees only keys none of them handles.
        for(int i = 0; i < children.length; i++)
        {
            Widget widget;
            if((widget = children[i]).handleKey(keyCode, gameAction))
                return true;
        }

        return super.handleKey(keyCode, gameAction);
    }

    public final void load(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        super.load(doc, ctx, in);
        String s;
        // An empty string means no caption.
        if((s = in.readUTF()).length() == 0)
        {
            label = null;
            return;
        } else
        {
            label = new CharBuffer(s);
            return;
        }
    }

    public CharBuffer label;
    public int labelWidth;
    public int labelHeight;
}
