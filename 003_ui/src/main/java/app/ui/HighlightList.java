/*
 * Shows a list whose rows are pairs of bitmaps: the first drawn normally, the second drawn over a
 * focus bar for the selected row. It keeps ItemList's key handling and timed animation flags but
 * paints rows itself; each frame draws the visible rows with a left cap, advances the scroll or
 * shift offset once, and cancels the timer after a row of travel. FIRE opens the selected row's
 * label as a link, and each render also redraws the owner's toolbar.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HighlightList extends ItemList
{

    public HighlightList(BrowserCanvas ctx, CompositeWidget parent)
    {
        super(ctx, parent);
        animDelay = 20;
        scrollStep = 1;
        scrollStyle = 1;
        focusable = true;
        wrapAtStart = wrapAtEnd = false;
    }

    public final int render(Graphics g, int vx, int vy)
    {
        if(height == 0)
            super.layoutHeight(owner.height - vy - ResourceManager.rowHeight);
        x = vx;
        top = vy;
        // An off-screen list skips all drawing, including this frame's animation step.
        if(!owner.intersectsClip(vx, vy, width, height))
            return height;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(vx, vy, width, height);
        paintBox(g, vx, vy);
        int count = items.size();
        int stepped = 0;
        visibleCount = 0;
        int startY = vy + style.wrapX;
        int startShift = 0;
        if(shiftingItems)
        {
            if(direction == 0)
            {
                startShift = -1;
                startY -= shiftOffset;
            } else
            {
                startShift = 0;
                startY -= shiftOffset;
            }
        }
        int rowY = startY;
        // vertical offset that centres the focus bar on a row
        int barInset = focusBar.height - leftCap.height >> 1;
        int selectedY = 0;
        int previousY = 0;
        for(int index = firstVisible + startShift; index < count; index++)
        {
            boolean isSelected = selected == index;
            if(isSelected)
                selectedY = rowY;
            if(previousSelected == index)
                previousY = rowY;
            BitmapRef row[];
            int rowHeight = (row = (BitmapRef[])items.elementAt(index))[0].height;
            // Stops once a row starts below the content bottom; a row that starts inside but
            // overflows is drawn but not counted in visibleCount.
            if(rowY > (vy + y) - style.wrapY)
                break;
            leftCap.draw(g, vx + style.stretchX, rowY, 20);
            row[0].draw(g, vx + style.stretchX, rowY, 20);
            // Only the first drawn row advances the animation, so the offset moves by scrollStep
            // once per frame.
            if(stepped == 0 && (shiftingItems || scrollingForward))
            {
                stepped = 1;
                if(shiftingItems)
                    shiftOffset += direction != 0 ? -scrollStep : scrollStep;
                else
                    scrollOffset += direction != 0 ? -scrollStep : scrollStep;
            }
            if(rowY + rowHeight <= (vy + y) - style.wrapY)
                visibleCount++;
            // At rest the bar settles on the selected row, and anchorOffset records where the next
            // bar move starts.
            if(selected == index && !shiftingItems && !scrollingForward)
                anchorOffset = scrollOffset = rowY;
            rowY += rowHeight;
        }

        itemHeight = ((BitmapRef[])items.elementAt(selected))[0].height;
        if(focused)
        {
            // The bar is drawn clipped to its own size, then the clip is narrowed by 3 px top and
            // bottom for the row bitmaps drawn over it.
            g.setClip(vx + style.stretchX, scrollOffset - barInset, focusBar.width, focusBar.height);
            focusBar.draw(g, vx + style.stretchX, scrollOffset - barInset, 20);
            g.setClip(vx + style.stretchX, (scrollOffset - barInset) + 3, focusBar.width, focusBar.height - 6);
            // While animating, the previous row's normal bitmap is redrawn inside the bar area
            // before the selected row's highlighted bitmap.
            if(shiftingItems || scrollingForward)
            {
                ((BitmapRef[])items.elementAt(previousSelected))[0].draw(g, vx + style.stretchX, previousY + (previousY < selectedY ? 0 : 0), 20);
            }
            BitmapRef selectedRow[];
            (selectedRow = (BitmapRef[])items.elementAt(selected))[1].draw(g, vx + style.stretchX, selectedY - barInset, 20);
            visibleCount = y / itemHeight;
            // Down shifts end once rows have moved a full row up, up shifts once they pass the top
            // inset; bar moves end after a full row from anchorOffset.
            if(shiftingItems && ((direction == 0 && startY <= (vy + style.wrapX) - itemHeight) || (direction == 1 && startY > vy + style.wrapX)))
            {
                scrollTimer.cancel();
                shiftingItems = false;
                owner.repaint();
            } else if(scrollingForward && ((direction == 0 && scrollOffset > anchorOffset + itemHeight) || (direction == 1 && scrollOffset <= anchorOffset - itemHeight)))
            {
                scrollTimer.cancel();
                scrollingForward = false;
                owner.repaint();
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        paintScrollIndicator(g, vx, vy);
        g.setClip(0, 0, owner.width, owner.height);
        // The toolbar is drawn with a full-screen clip; flag 8 is added only while no home request
        // is pending.
        owner.drawToolbar(g, 4 | (!owner.app.homeRequested ? 8 : 0));
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return height;
    }

    public final boolean handleKey(int keyCode, int gameAction)
    {
        if(!super.handleKey(keyCode, gameAction))
        {
            if(gameAction == Canvas.FIRE)
            {
                owner.openLink((String)itemLabels.elementAt(selected), "", "");
                return true;
            }
            // LEFT and RIGHT are reported as handled.
            return (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT);
        } else
        {
            return true;
        }
    }

    public final void layoutHeight(int h)
    {
        super.layoutHeight(h);
    }

    public final void layoutWidth(int w)
    {
        super.layoutWidth(owner.width);
    }

    public final void load(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        super.load(doc, ctx, in);
        leftCap = BitmapRef.read(doc, in);
        focusBar = BitmapRef.read(doc, in);
        short count;
        items = new Vector(count = in.readShort());
        for(int index = 0; index < count; index++)
        {
            BitmapRef row[] = {
                BitmapRef.read(doc, in), BitmapRef.read(doc, in)
            };
            // Streams at mmlVersion 11 or later carry an extra string per row, read and dropped.
            if(App.mmlVersion >= 11)
                in.readUTF();
            addItem(row, in.readUTF());
        }

        focusable = true;
    }

    public final void repaint2()
    {
        // Animations touching the first row repaint 10 px above the list, and ones touching the
        // last row one row height below; serviceRepaints then paints before returning.
        if(((shiftingItems || scrollingForward) && (selected == 0 || previousSelected == 0)))
            owner.repaint(x, top - 10, width, height + 10);
        else
        if(((shiftingItems || scrollingForward) && (selected == items.size() - 1 || previousSelected == items.size() - 1)))
            owner.repaint(x, top, width, height + ResourceManager.rowHeight);
        else
            owner.repaint(x, top, width, height);
        owner.serviceRepaints();
    }

    public BitmapRef leftCap;
    public BitmapRef focusBar;
}
