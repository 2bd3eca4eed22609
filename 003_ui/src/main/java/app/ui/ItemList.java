/*
 * Draws a scrollable list of text items through one shared AlignedImageWidget, refilled with each
 * item's toString before it renders. Selection moves are animated one of two ways:
 * scrollingForward slides the focus highlight via scrollOffset, while shiftingItems moves every
 * row by shiftOffset when the selection would leave the visible window. handleKey sets up a move
 * and starts a periodic CallbackTask with this list as listener; ticks arrive at onEvent, which
 * repaints, and each render advances the offset by scrollStep and cancels the task after a row of
 * travel.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends CompositeWidget
    implements Listener
{

    public ItemList(BrowserCanvas ctx, CompositeWidget parent)
    {
        super(ctx, parent);
        hasScrollBar = false;
        scrollStep = 3;
        scrollStyle = 1;
        painting = false;
        scrollingForward = false;
        shiftingItems = false;
        wrapAtEnd = true;
        wrapAtStart = false;
        children = new Widget[0];
        // One renderer draws every row; its text, focus and fonts are switched per row inside
        // render.
        itemRenderer = new AlignedImageWidget(ctx, this, false);
        itemRenderer.style = itemRenderer.normalStyle = itemRenderer.focusStyle = TileDef.emptyItem;
        // Overrides the 1 set above, so arrow images are the indicator until load reads a style.
        scrollStyle = 2;
        downImage = ResourceManager.getImageById(61);
        upImage = ResourceManager.getImageById(62);
        animDelay = 25;
        resetItems(false);
    }

    public final void setItemStyles(TileDef normal, TileDef focused)
    {
        itemRenderer.style = itemRenderer.normalStyle = normal;
        itemRenderer.focusStyle = focused;
    }

    // Top of the last render and the width passed to layoutWidth.
    public int top;
    public int clientWidth;

    public void layoutWidth(int w)
    {
        clientWidth = w;
        super.layoutWidth(w);
    }

    public void layoutHeight(int h)
    {
        if(itemRenderer.style != null)
        {
            itemRenderer.text = "";
            itemRenderer.invalidate();
            if(itemRenderer.height == 0)
                itemRenderer.layout();
            itemHeight = itemRenderer.height;
            int maxRows = ResourceManager.getPageValue(54);
            int rows = Math.min(items != null ? items.size() : 0, maxRows);
            // Fits up to the getPageValue(54) cap of rows plus 5 px, and half a row more for one
            // row: itemHeight 20 gives 65 for three rows, 35 for one.
            h = itemHeight * rows + 5;
            if(rows == 1)
                h += itemHeight >> 1;
        }
        // render clips to y and visibleCount divides it by itemHeight.
        y = h;
        super.layoutHeight(h);
    }

    public final void resetItems(boolean fullReset)
    {
        // true keeps the current items and only resets selection and scroll position to the top.
        if(!fullReset)
        {
            items = new Vector();
            itemLabels = new Vector();
        }
        selected = firstVisible = 0;
    }

    public final void addItem(Object item, String label)
    {
        items.addElement(item);
        itemLabels.addElement(label);
    }

    public int render(Graphics g, int vx, int vy)
    {
        // Prevents a nested render while one is already drawing.
        if(painting)
            return height;
        painting = true;
        x = vx;
        top = vy;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        paintBox(g, vx, vy);
        g.clipRect(vx + style.padRight, vy + style.padLeft, clientWidth, y);
        // The strip is 7 px wide and rows move right by 5 to clear it.
        if(hasScrollBar)
        {
            g.setColor(style.originY);
            g.fillRect(vx + style.stretchX, vy + style.wrapX, 7, (y - style.wrapX) - style.wrapY);
            itemRenderer.offsetX = 5;
        } else
        {
            itemRenderer.offsetX = 0;
        }
        int count = items.size();
        int stepped = 0;
        int startY = vy + style.wrapX;
        int startShift = 0;
        // Going down, firstVisible was already advanced, so drawing starts one row earlier and
        // slides up as shiftOffset grows from 0; going up, shiftOffset starts at a full row and
        // shrinks.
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
        // Only rows that fit fully above the bottom inset are drawn.
        for(int index = firstVisible + startShift; index < count && (rowY + itemRenderer.height) <= (vy + y) - style.wrapY; index++)
        {
            // On each animated frame's first row, the focused empty renderer is drawn at
            // scrollOffset as the moving highlight, then the offset advances once.
            if(stepped == 0 && (shiftingItems || scrollingForward))
            {
                itemRenderer.text = "";
                itemRenderer.invalidate();
                itemRenderer.focus();
                itemRenderer.render(g, vx + style.stretchX, scrollOffset);
                stepped = 1;
                if(shiftingItems)
                    shiftOffset += direction != 0 ? -scrollStep : scrollStep;
                else
                    scrollOffset += direction != 0 ? -scrollStep : scrollStep;
            }
            itemRenderer.text = items.elementAt(index).toString();
            itemRenderer.invalidate();
            // At rest the selected row is drawn focused, and its y becomes both scrollOffset and
            // anchorOffset.
            if(selected == index && !shiftingItems && !scrollingForward)
            {
                if(scrollingForward)
                {
                    itemRenderer.unfocus();
                } else
                {
                    itemRenderer.focus();
                    scrollOffset = rowY;
                    anchorOffset = rowY;
                }
            } else
            {
                itemRenderer.unfocus();
                if(itemRenderer.height == 0)
                    itemRenderer.layout();
                // While animating, the target row gets the focus fonts without the focus style;
                // the fonts are swapped in, restored, and continue skips the plain draw.
                if(selected == index && (shiftingItems || scrollingForward))
                {
                    // draw the row being scrolled to with the focused fonts
                    BitmapFont font = itemRenderer.style.font;
                    BitmapFont focusFont = itemRenderer.style.focusFont;
                    itemRenderer.style.font = itemRenderer.focusStyle.font;
                    itemRenderer.style.focusFont = itemRenderer.focusStyle.focusFont;
                    rowY += itemRenderer.render(g, vx + style.stretchX, rowY);
                    itemRenderer.style.font = font;
                    itemRenderer.style.focusFont = focusFont;
                    continue;
                }
            }
            rowY += itemRenderer.render(g, vx + style.stretchX, rowY);
        }

        itemHeight = itemRenderer.height;
        // With y 65 and itemHeight 20, three rows count as visible.
        visibleCount = y / itemHeight;
        // Stops after a full row: with anchorOffset 40, row height 20 and step 3, a downward bar
        // move passes 43, 46 and so on, stopping at 61.
        if(shiftingItems && ((direction == 0 && startY <= vy + style.wrapX - itemRenderer.height) || (direction == 1 && startY >= vy + style.wrapX)))
        {
            scrollTimer.cancel();
            scrollTimer = null;
            shiftingItems = false;
            repaint2();
        } else
        if(scrollingForward && ((direction == 0 && scrollOffset > anchorOffset + itemRenderer.height) || (direction == 1 && scrollOffset < anchorOffset - itemRenderer.height)))
        {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollingForward = false;
            repaint2();
        }
        paintScrollIndicator(g, vx, vy);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        painting = false;
        return height;
    }

    public final String getSelectedText()
    {
        if(items.size() == 0)
            return null;
        else
            return items.elementAt(selected).toString();
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        if(!focused)
            return false;
        // A key pressed mid-animation stops it at once and repaints before the new move is set up.
        if(scrollingForward || shiftingItems)
        {
            scrollingForward = false;
            shiftingItems = false;
            if(scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            repaint2();
        }
        if(gameAction == Canvas.DOWN)
        {
            // selected -1 means nothing selected; DOWN then selects the first item without
            // animating.
            if(selected == -1 && items.size() > 0)
            {
                shiftOffset = 0;
                selected = 0;
                firstVisible = 0;
                direction = 0;
                owner.repaint();
                return true;
            }
            // At the last item nothing moves and wrapAtEnd is the result.
            if(selected >= items.size() - 1)
                return wrapAtEnd;
            previousSelected = selected;
            selected++;
            // Shifts when the new selection reaches the last visible row, unless it is the final
            // item: with visibleCount 4 and firstVisible 0, moving to 3 shifts, moving to 2 slides
            // the bar.
            if((selected - firstVisible) > visibleCount - 2 && selected != items.size() - 1)
            {
                firstVisible++;
                shiftingItems = true;
                scrollingForward = false;
                shiftOffset = 0;
            } else
            {
                scrollingForward = true;
                shiftingItems = false;
            }
            direction = 0;
            scrollTimer = CallbackTask.schedulePeriodic(10L, animDelay, this, 1, null);
            return true;
        }
        if(gameAction == Canvas.UP)
        {
            if(selected != 0 && selected != -1)
            {
                previousSelected = selected;
                scrollingForward = false;
                shiftingItems = false;
                // Going to item 0 is a bar move with firstVisible reset; from just below
                // firstVisible, firstVisible drops by 1 and rows slide down from shiftOffset
                // itemHeight; else a bar move.
                if(selected == 1)
                {
                    scrollingForward = true;
                    firstVisible = 0;
                } else
                if(selected == firstVisible + 1)
                {
                    firstVisible--;
                    shiftingItems = true;
                    shiftOffset = itemHeight;
                } else
                {
                    scrollingForward = true;
                }
                selected--;
                direction = 1;
                scrollTimer = CallbackTask.schedulePeriodic(10L, animDelay, this, 1, null);
                return true;
            } else
            {
                // At item 0 or with no selection, wrapAtStart is the result.
                return wrapAtStart;
            }
        }
        if(gameAction == Canvas.FIRE && action != null)
        {
            owner.openLink(action, null, null);
            return true;
        } else
        {
            return false;
        }
    }

    // The list's own area: y holds the height of its rows, top where the last render put it.
    public void repaint2()
    {
        owner.repaint(x, top, width, height);
    }

    public final void onEvent(int id, Object arg)
    {
        // Ticks arriving after an animation ends draw nothing.
        if(scrollingForward || shiftingItems)
            repaint2();
    }

    public final void paintScrollIndicator(Graphics g, int vx, int vy)
    {
        switch(scrollStyle)
        {
        case 1:
            // Both positions are percentages of the full list height; an empty list draws no bar.
            int startPos = firstVisible * itemHeight;
            int total = items.size() * itemHeight;
            if(total == 0)
                break;
            // itemHeight cancels out: firstVisible 2, visibleCount 4 and 10 items give 20 and 50.
            int startPercent = startPos * 100 / total;
            int endPos = (firstVisible + visibleCount - 1) * itemHeight;
            int endTotal = items.size() * itemHeight;
            int endPercent = endPos * 100 / endTotal;
            owner.drawScrollbarThumb(g, vy, vy + height - 1, items.size() * itemHeight, startPercent, endPercent, barColor, barBgColor);
            break;

        case 2:
            // Arrows sit 5 px in from the client width's right edge; up shows past the first row,
            // down while rows remain below.
            if(firstVisible > 0)
            {
                Image up = upImage;
                g.drawImage(up, (vx + clientWidth - up.getWidth()) - 5, vy + 3, 0);
            }
            if(firstVisible + visibleCount < items.size())
            {
                Image down = downImage;
                g.drawImage(down, (vx + clientWidth - down.getWidth()) - 5, (vy + y) - down.getHeight() - 5, 0);
            }
            break;

        default:
            return;
        }
    }

    public void load(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        super.load(doc, ctx, in);
        scrollStyle = in.readByte();
        animDelay = in.readInt();
        scrollStep = in.readShort();
        hasScrollBar = in.readBoolean();
        // Bar colours are in the stream only for style 1.
        if(scrollStyle == 1)
        {
            barColor = in.readInt();
            barBgColor = in.readInt();
        }
        int remaining;
        // Each item is two strings: displayed text, then label.
        for(remaining = in.readShort(); remaining > 0; remaining--)
            addItem(in.readUTF(), in.readUTF());

        // The boolean read above keeps the stream in step but is then cleared, so loaded lists
        // never draw the side strip.
        hasScrollBar = false;
    }

    public boolean hasScrollBar;
    public Vector items;
    public Vector itemLabels;
    public int animDelay;
    public short scrollStep;
    public byte scrollStyle;
    public int barColor;
    public int barBgColor;
    public volatile boolean painting;
    public int selected;
    public int firstVisible;
    public int visibleCount;
    public CallbackTask scrollTimer;
    public int previousSelected;
    public boolean scrollingForward;
    public boolean shiftingItems;
    public int scrollOffset;
    public int shiftOffset;
    public int anchorOffset;
    public int direction;
    public boolean wrapAtEnd;
    public boolean wrapAtStart;
    public Image upImage;
    public Image downImage;
    public AlignedImageWidget itemRenderer;
    public int itemHeight;
}
