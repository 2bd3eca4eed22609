/*
 * Stacks child widgets vertically and can show itself collapsed or expanded. Layout counts only
 * children whose childCount is 0, summing their heights into contentHeight; a topLevel panel's
 * resting height is its first child's. hold() expands the panel through onEvent, which steps
 * areaHeight toward contentHeight and reschedules itself every 200 ms while animSteps is above 0,
 * and release() snaps back to prefHeight. areaHeight, height and the step counter change under the
 * panel's lock, and each change ends in an owner repaint.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ColumnPanel extends CompositeWidget
    implements Listener
{

    public ColumnPanel(BrowserCanvas ctx, CompositeWidget parent)
    {
        super(ctx, parent);
        align = 4;
        contentHeight = 0;
        prefHeight = 0;
        animSteps = 0;
    }

    public void layoutWidth(int w)
    {
        if(w == -1)
        {
            // The -2 pass sets innerWidth for the children's layout; innerWidth is then replaced
            // by the widest childless child and the base layout rerun with -1.
            super.layoutWidth(-2);
            int maxWidth = 0;
            for(int j = 0; j < children.length; j++)
            {
                Widget widget;
                (widget = children[j]).layoutWidth(innerWidth);
                if(widget.childCount == 0)
                {
                    if(widget.width > maxWidth)
                        maxWidth = widget.width;
                }
            }

            innerWidth = maxWidth;
            super.layoutWidth(-1);
        } else
        {
            super.layoutWidth(w);
            for(int k = 0; k < children.length; k++)
            {
                Widget child;
                (child = children[k]).layoutWidth(innerWidth);
            }

        }
    }

    public void layoutHeight(int h)
    {
        int total = 0;
        for(int j = 0; j < children.length; j++)
        {
            Widget widget;
            (widget = children[j]).layoutHeight(-1);
            if(widget.childCount == 0)
                total += widget.height;
        }

        contentHeight = total;
        // Collapsed, a topLevel panel shows only its first row; a nested panel always uses the
        // full stacked total.
        prefHeight = topLevel ? (children.length != 0 ? children[0].height : 0) : total;
        // Unheld topLevel panels lay out collapsed; held or nested ones take the full total.
        if(topLevel && !held)
            areaHeight = prefHeight;
        else
            areaHeight = total;
        super.layoutHeight(h);
    }

    public int render(Graphics g, int vx, int vy)
    {
        TileDef style = this.style;
        paintBox(g, vx, vy);
        // Stores the draw origin in orientation and tileMode, as is done for each child below.
        orientation = vx;
        tileMode = vy;
        int left = vx + (style.padRight + style.stretchX);
        int childY = withInsets(vy);
        for(int k = 0; k < children.length; k++)
        {
            Widget widget;
            if((widget = children[k]).childCount == 0)
            {
                // Bit 4 left-aligns, bit 1 centres, otherwise right-aligns: with left 10,
                // innerWidth 100 and a 40-wide child, the child goes at 10, 40 or 70.
                if((align & 4) != 0)
                    widget.orientation = left;
                else
                if((align & 1) != 0)
                    widget.orientation = left + (innerWidth - widget.width) / 2;
                else
                    widget.orientation = (left + innerWidth) - widget.width;
                widget.tileMode = childY;
                childY += widget.render(g, widget.orientation, childY);
            }
            // When topLevel and either animating or not held, the loop ends after the first child;
            // the collapsed return swaps the area part of height for prefHeight.
            if(topLevel)
            {
                if(animSteps > 0)
                    return height;
                if(!held)
                    return prefHeight + (height - areaHeight);
            }
        }

        return height;
    }

    public final void hold()
    {
        super.hold();
        // Recomputes heights at once and, if animSteps is set, starts the 200 ms expansion chain.
        onEvent(0, null);
    }

    public final void release()
    {
        super.release();
        synchronized(this)
        {
            areaHeight = prefHeight;
            innerHeightPadded = areaHeight + style.wrapX + style.wrapY;
            height = innerHeightPadded + style.padLeft + style.padTop;
            owner.repaint();
        }
    }

    public final void onEvent(int id, Object arg)
    {
        TileDef style = this.style;
        synchronized(this)
        {
            // while held, grow from the collapsed to the full height over the remaining steps
            areaHeight = !held ? prefHeight : animSteps <= 1 ? contentHeight : prefHeight + (contentHeight - prefHeight) * (3 - animSteps) / 2;
            // With prefHeight 20, contentHeight 60 and animSteps 2, areaHeight above is 20 +
            // 40*1/2 = 40. At 1 or 0 steps it is 60, and at 3 it is 20.
            innerHeightPadded = areaHeight + style.wrapX + style.wrapY;
            height = innerHeightPadded + style.padLeft + style.padTop;
            // Each callback uses one step and schedules the next with the same id, so the chain
            // stops when animSteps reaches 0.
            if(animSteps > 0)
            {
                animSteps--;
                CallbackTask.schedule(200L, this, id, null);
            }
        }
        owner.repaint();
    }

    public void load(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        super.load(doc, ctx, in);
        align = in.readByte();
    }

    public int align;
    public int contentHeight;
    public int prefHeight;
    public int animSteps;
}
