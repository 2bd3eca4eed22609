/*
 * Implements a horizontal carousel widget. It shows one large selected image in the centre, with
 * smaller items wrapped around it on the left and right, and animates a slide when the selection
 * moves. load reads the settings and per-item frames, titles and targets from the stream. The
 * first render turns those frames into images, and until then handleKey ignores input. handleKey
 * starts a transition, and onEvent ticks advance it through direction and step, which render
 * draws. Once a scroll settles, render queues an open and, on a later paint, loads the selected
 * item's target into the home screen.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives its own timer ticks through onEvent; onEvent does not read the event code.
 */
public final class CarouselMenu extends CompositeWidget implements Listener
{
    public CarouselMenu(final BrowserCanvas owner, final CompositeWidget parent)
    {
        super(owner, parent);
    }
    
    /**
     * Selects the first item whose target ends with the owner's bundle name. If the name is null
     * or nothing matches, the selection is left unchanged.
     */
    public final void invalidate()
    {
        if (owner.bundleName == null)
            return;
        for (int i=0; i < targets.length; i++)
        {
            if (targets[i] != null && targets[i].endsWith(owner.bundleName))
            {
                selected = i;
                break;
            }
        }
    }

    /**
     * The hint is ignored. Once a backdrop is loaded, its height becomes the area height before
     * the parent lays out.
     */
    public final void layoutHeight(final int hint)
    {
        if (backdropFrame != null)
            areaHeight = backdropFrame.height;
        super.layoutHeight(-1);
    }

    public final void layoutWidth(final int hint)
    {
        super.layoutWidth(-2);
    }
    
    /**
     * When itemImages stays null, render rescales the full image of each side item on every paint
     * instead.
     */
    public final void setItemImages(final Image[] itemImages, final int itemWidth, final int itemHeight)
    {
        this.itemImages = itemImages;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }
    
    public final int render(final Graphics graphics, int top, final int oy)
    {
        // The passed top is overridden so the carousel sits on the bottom edge of the owner
        // canvas, e.g. owner height 320 and widget height 120 give top 200.
        top = owner.height - this.height;
        paintBox(graphics, 0, top);
        if (backdropFrame != null)
            backdropFrame.draw(graphics, 0, top, Graphics.LEFT);
        // Captured before this paint changes any state, so the scroll-to-open step at the end sees
        // the state the paint started in.
        final boolean settled = direction == 0;
        // Runs once, on the first paint: nulling bigFrames stops a repeat, and the idle tick that
        // bounces the arrows and times the title starts here.
        if (bigFrames != null)
        {
            images = new Image[bigFrames.length];
            for (int i=0; i < images.length; i++)
                images[i] = bigFrames[i].image;
            bigFrames = null;
            title_visible = true;
            timer = CallbackTask.schedule(100L, this, 2, null);
            elapsed = 0;
        }
        if (thumbFrames != null)
        {
            itemImages = new Image[thumbFrames.length];
            for (int i=0; i < itemImages.length; i++)
                itemImages[i] = thumbFrames[i].image;
            thumbFrames = null;
            // Item width and height come from the first thumbnail and are used in the layout math
            // for every item.
            setItemImages(itemImages, itemImages[0].getWidth(), itemImages[0].getHeight());
        }
        if (shadowFrame != null)
        {
            shadowImage = shadowFrame.image;
            shadowFrame = null;
        }
        // Arrows are looked up by resource id once and cached.
        if (leftArrow == null)
            leftArrow = ResourceManager.getImageById(76);
        if (rightArrow == null)
            rightArrow = ResourceManager.getImageById(75);
        
        // While moving, each side holds one extra index so the item sliding off the edge is still
        // drawn. For example, with 5 items and leftCount 2, the left side holds 3 entries.
        final int[] visibleLeft = new int[leftCount + ((direction != 0) ? 1 : 0)];
        final int[] visibleRight = new int[rightCount + ((direction != 0) ? 1 : 0)];
        fillVisibleIndices(selected, visibleLeft, visibleRight);
        final Image image;
        // Settled, the full selected image is shown; during a transition the growing frame for the
        // new item is shown and the title is hidden.
        if (direction == 0)
        {
            image = images[selected];
        }
        else
        {
            title_visible = false;
            image = transitionImages[0][step];
        }
        // The 20 pixels are padding, 10 on each side; the image itself is drawn at imageX + 10.
        final int width = image.getWidth() + 20;
        final int height = image.getHeight();
        final int width2 = width >> 1;
        final int centerX = (this.width >> 1) + 0;
        int centerY = top + (this.height >> 1) - yOffset;
        // Space left of the centre image, shared among the left items, e.g. widget width 240,
        // image 80 wide: width2 50, centerX 120, leftCount 2 give (120 - 50) / 2 = 35. leftCount
        // is at least 1 because load requires three items.
        final int itemXSpacing = (centerX - width2 - 0) / leftCount;
        int slideX = 0;
        // slideX starts at -animSteps * stepX and moves by stepX per step toward 0. With width2
        // 50, spacing 35, itemWidth 40 and 8 steps, stepX is 87 / 8 = 10, so a left press slides
        // from -80 toward 0. A right press gets stepX -10 and slides from +80.
        if (direction == -1)
        {
            final int stepX = (centerX - (centerX - width2 - (itemXSpacing + itemWidth) / 2)) / animSteps;
            slideX = -(animSteps * stepX) + step * stepX;
        }
        else if (direction == 1)
        {
            final int stepX = (centerX - (centerX + width2 + (itemXSpacing + itemWidth) / 2)) / animSteps;
            slideX = -(animSteps * stepX) + step * stepX;
        }
        if (shadowImage != null)
        {
            // The shadow is shifted 5 pixels against the direction of travel.
            int shadowShift = 0;
            if (direction != 0)
                shadowShift = direction * 5;
            graphics.drawImage(shadowImage, slideX + centerX - shadowImage.getWidth() / 2 - shadowShift, centerY + (height >> 1) - 3, 0);
        }
        final int baseX = slideX + centerX - width2;
        int imageX = baseX;
        // The centre image is nudged 5 pixels while moving, following the same sign as the shadow
        // shift.
        if (direction == -1)
            imageX = baseX + 5;
        else if (direction == 1)
            imageX = baseX - 5;
        graphics.drawImage(image, imageX + 10, centerY - height / 2, 0);
        // Arrows appear only when settled, pushed outward by arrowOffset, which onEvent bounces
        // between 0 and 5.
        if (direction == 0)
        {
            final int leftArrowX = imageX + 10 - 2 - leftArrow.getWidth();
            final int rightArrowX = imageX + (width - 10) + 2;
            graphics.drawImage(leftArrow, leftArrowX - arrowOffset, centerY - 6, 0);
            graphics.drawImage(rightArrow, rightArrowX + arrowOffset, centerY - 6, 0);
        }
        // First left item sits half a spacing plus half an item left of the centre image edge. The
        // loop walks visibleLeft from its end, so the nearest neighbour is drawn first, then steps
        // left by itemXSpacing.
        int i = centerX - width2 - (itemXSpacing + itemWidth) / 2;
        if (direction == 1)
            i -= 10;
        for (int j = 0; j < visibleLeft.length; j++)
        {
            final int index = visibleLeft[visibleLeft.length - j - 1];
            int bounceX = 0;
            Image leftItem;
            // The item being left uses its shrinking frame. During the first half of the steps it
            // is offset by -5 + step, e.g. -5 at step 0 and -2 at step 3 with 8 steps.
            if (direction != 0 && index == previous)
            {
                leftItem = transitionImages[1][step];
                if (step < animSteps >> 1)
                    bounceX = -5 + step;
            }
            else
            {
                if (itemImages == null)
                {
                    leftItem = ImageUtil.scaleImage(images[index], itemWidth, itemHeight, true);
                }
                else
                {
                    leftItem = itemImages[index];
                }
            }
            if (shadowImage != null)
            {
                // The shadow is rescaled to half size for every side item on every paint.
                final Image scaledImage = ImageUtil.scaleImage(shadowImage, shadowImage.getWidth() >> 1, shadowImage.getHeight() >> 1, true);
                graphics.drawImage(scaledImage, slideX + i + bounceX + (leftItem.getWidth() - scaledImage.getWidth()) / 2, centerY + (leftItem.getHeight() >> 1), 0);
            }
            graphics.drawImage(leftItem, slideX + i + bounceX, centerY - leftItem.getHeight() / 2, 0);
            i -= itemXSpacing;
        }
        // Uses the same left-side width as the left items, divided by rightCount, which load sets
        // equal to leftCount.
        final int rightSpacing = (centerX - width2 - 0) / rightCount;
        // The shift binds after the subtraction, so this is centerX + width2 + (rightSpacing -
        // itemWidth) / 2, e.g. (35 - 40) >> 1 = -3.
        int k = centerX + width2 + (rightSpacing - itemWidth >> 1);
        if (this.direction == -1)
            k += 10;
        for (int l = 0; l < visibleRight.length; l++)
        {
            final int index = visibleRight[l];
            Image rightItem;
            // Unlike the left side, the item being left on the right gets its shrinking frame
            // without any bounce offset.
            if (direction != 0 && index == previous)
            {
                rightItem = transitionImages[1][step];
            }
            else
            {
                if (itemImages == null)
                {
                    rightItem = ImageUtil.scaleImage(images[index], itemWidth, itemHeight, true);
                }
                else
                {
                    rightItem = itemImages[index];
                }
            }
            if (shadowImage != null)
            {
                final Image scaledImage2 = ImageUtil.scaleImage(shadowImage, shadowImage.getWidth() >> 1, shadowImage.getHeight() >> 1, true);
                graphics.drawImage(scaledImage2, slideX + k + (rightItem.getWidth() - scaledImage2.getWidth()) / 2, centerY + (rightItem.getHeight() >> 1), 0);
            }
            graphics.drawImage(rightItem, slideX + k, centerY - rightItem.getHeight() / 2, 0);
            k += rightSpacing;
        }
        // Both back stacks are cleared and dropped before the selected target replaces the home
        // screen's document. Resetting the flag makes this happen once per queued open.
        if (openQueued)
        {
            if (owner.backStack != null)
            {
                owner.backStack.clear();
                owner.backStack = null;
            }
            if (owner.app.homeScreen.backStack != null)
            {
                owner.app.homeScreen.backStack.clear();
                owner.app.homeScreen.backStack = null;
            }
            // the first four characters of the target are not part of the document address
            String string = targets[selected].substring(4);
            owner.app.homeScreen.clearDocument();
            owner.app.homeScreen.loadDocument(string, false);
            owner.app.showHome(true);
            openQueued = false;
        }
        final String s = this.titles[this.selected];
        // The title shows only while title_visible, which is false during transitions and after
        // the idle time in onEvent runs out.
        if (title_visible && s != null && s.length() > 0)
        {
            final BitmapFont font = ResourceTable.resources[12];
            final char[] titleChars = s.toCharArray();
            // Four extra pixels of padding; the end caps go just outside half this width on each
            // side.
            final int titleWidth = font.measureChars(titleChars, 0, titleChars.length) + 4;
            final Image leftCap = ResourceManager.getImageById(96);
            final int height2 = leftCap.getHeight();
            // The title box sits its own height plus 2 pixels above the top edge of the centre
            // image.
            final int titleY = centerY - height / 2 - height2 - 2;
            graphics.drawImage(leftCap, centerX - titleWidth / 2 - 1, titleY, 0);
            graphics.drawImage(ResourceManager.getImageById(97), centerX + titleWidth / 2 + 1, titleY, 0);
            final Image centerPiece = ResourceManager.getImageById(95);
            final int centerWidth = centerPiece.getWidth();
            graphics.drawImage(centerPiece, centerX - centerWidth / 2, titleY, 0);
            final Image fill = ResourceManager.getImageById(98);
            int fillX = centerWidth / 2;
            // fill the title box symmetrically outward from the center piece
            while (fillX <= titleWidth / 2)
            {
                // One pixel per step, e.g. titleWidth 60 and centerWidth 10 run fillX from 5 to
                // 30, drawing 52 tiles.
                graphics.drawImage(fill, centerX - fillX, titleY, 0);
                graphics.drawImage(fill, centerX + fillX, titleY, 0);
                ++fillX;
            }
            font.drawChars(graphics, titleChars, 0, titleChars.length, centerX, centerY - height / 2 - height2, Graphics.HCENTER);
        }
        
        // After a transition ends, the first settled paint turns the pending scroll into a pending
        // open. It schedules a tick, and that tick's repaint performs the open.
        if (scrollQueued && settled)
        {
            openQueued = true;
            scrollQueued = false;
            timer = CallbackTask.schedule(100L, this, 1, null);
        }
        
        return this.height;
    }
    
    // Collects the wrapped item indices shown to the left and right of the given item.
    private final void fillVisibleIndices(int center, final int[] left, final int[] right)
    {
        // Left is filled from its end, so its last entry is the nearest neighbour, and indices
        // wrap below 0. For example, with 5 items, centre 0 and two entries, left is [3, 4]; with
        // centre 4, right is [0, 1].
        for (int i = center, filled = 0, remaining = leftCount + ((direction != 0) ? 1 : 0); remaining > 0; --remaining, ++filled)
        {
            if (--i < 0)
                i = itemCount - 1;
            left[left.length - filled - 1] = i;
        }
        for (int k = center, filled = 0, remaining = rightCount + ((direction != 0) ? 1 : 0); remaining > 0; --remaining, ++filled)
        {
            if (++k == itemCount)
                k = 0;
            right[filled] = k;
        }
    }
    
    public final boolean handleKey(final int keyCode, final int gameAction)
    {
        // Until the first render has built the images, no key is consumed.
        if (this.images == null)
            return false;
        
        if (gameAction == Canvas.LEFT)
        {
            this.scrollQueued = true;
            // previous keeps the item being left so render can draw its shrinking frames; the
            // selection wraps at both ends.
            this.previous = this.selected;
            this.selected = ((this.selected == 0) ? (this.images.length - 1) : (this.selected - 1));
            // Row 1 holds the shrinking frames of the old item and row 0 the growing frames of the
            // new one, animSteps of each.
            this.transitionImages = new Image[2][this.animSteps];
            this.buildTransitionFrames(this.previous, this.transitionImages[1], true);
            this.buildTransitionFrames(this.selected, this.transitionImages[0], false);
            this.selectionChanged();
            // Direction -1 is set by a left press and 1 by a right press; step restarts and the
            // first transition tick is scheduled.
            this.direction = -1;
            this.step = 0;
            this.timer = CallbackTask.schedule(100L, this, 1, null);
            return true;
        }
        if (gameAction == Canvas.RIGHT)
        {
            this.scrollQueued = true;
            this.previous = this.selected;
            this.selected = ((this.selected == this.images.length - 1) ? 0 : (this.selected + 1));
            this.transitionImages = new Image[2][this.animSteps];
            this.buildTransitionFrames(this.previous, this.transitionImages[1], true);
            this.buildTransitionFrames(this.selected, this.transitionImages[0], false);
            this.selectionChanged();
            this.direction = 1;
            this.step = 0;
            this.timer = CallbackTask.schedule(100L, this, 1, null);
            return true;
        }
        return false;
    }

    // The selection moved: the pending tick is cancelled before handleKey schedules the transition.
    private final void selectionChanged()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Integer step sizes shrink the size by a fixed amount per frame. For example, big 80x60, item
     * 40x30 and 8 steps give steps of 5 and 3, so sizes run 75x57 down to 40x36. Shrinking frames
     * are stored largest first; growing ones are stored reversed, smallest first.
     */
    public final void buildTransitionFrames(final int index, final Image[] frames, final boolean shrink)
    {
        int width = this.images[index].getWidth();
        int height = this.images[index].getHeight();
        final int stepWidth = (width - this.itemWidth) / this.animSteps;
        final int stepHeight = (height - this.itemHeight) / this.animSteps;
        for (int i = 0; i < this.animSteps; ++i)
        {
            width -= stepWidth;
            height -= stepHeight;
            frames[shrink ? i : (this.animSteps - i - 1)] = ImageUtil.scaleImage(this.images[index], width, height, true);
        }
    }

    public final void onEvent(final int event, final Object data)
    {
        // While animating, each tick advances one step. At animSteps the timer stops and the
        // carousel settles, with the repaint serviced at once; otherwise the next tick comes after
        // stepDelay.
        if (direction != 0)
        {
            step++;
            if (step == animSteps)
            {
                timer.cancel();
                timer = null;
                direction = 0;
                step = 0;
                owner.repaint();
                owner.serviceRepaints();
                return;
            }
            owner.repaint();
            owner.serviceRepaints();
            timer = CallbackTask.schedule(stepDelay, this, 1, null);
            return;
        }
        // With an open pending, the tick only repaints and schedules nothing further, since render
        // performs the open.
        if (openQueued)
        {
            owner.repaint();
            return;
        }
        if (direction == 0)
        {
            // Each idle tick adds 100, matching its 100 delay. After 15 ticks the title is hidden,
            // rescheduling stops and the arrows return to offset 0.
            elapsed += 100;
            if (title_visible && elapsed >= 1500)
                title_visible = false;
            if (elapsed < 1500)
            {
                timer = CallbackTask.schedule(100L, this, 2, null);
                // Turns the arrow offset into a bounce: it climbs from 0 to 5, then descends back
                // to 0, and repeats.
                if (arrowOffset == 0 && arrowDown)
                    arrowDown = false;
                else
                    if (arrowOffset == 5 && !arrowDown)
                        arrowDown = true;
                if (arrowDown)
                    arrowOffset--;
                else
                    arrowOffset++;
            }
            else
                arrowOffset = 0;
            owner.repaint();
        }
    }

    public final void load(final MmlDocument doc, final BrowserCanvas ctx, final DataInputStream dataInputStream)
    throws IOException
    {
        super.load(doc, ctx, dataInputStream);
        // Fields are read in a fixed order: step delay, step count, vertical offset, shadow,
        // backdrop and item count. Then come the thumbnail, big frame, title and target of each
        // item.
        stepDelay = dataInputStream.readInt();
        animSteps = dataInputStream.readShort();
        // A positive step count also keeps the divisions by animSteps in render and
        // buildTransitionFrames valid.
        if (animSteps <= 0)
            throw new IOException("invalid animation step count");
        yOffset = dataInputStream.readShort();
        shadowFrame = BitmapRef.read(doc, dataInputStream);
        backdropFrame = BitmapRef.read(doc, dataInputStream);
        itemCount = dataInputStream.readShort();
        // the carousel needs at least one item on each side of the selected one
        if (itemCount < 3)
            throw new IOException("invalid item count");
        // Both sides show (itemCount - 1) / 2 items, e.g. 5 items give 2 per side; with 4 items, 1
        // per side, so one item is not drawn.
        rightCount = (leftCount = (itemCount - 1) / 2);
        thumbFrames = new BitmapRef[itemCount];
        bigFrames = new BitmapRef[itemCount];
        titles = new String[itemCount];
        targets = new String[itemCount];
        for (int i = 0; i < itemCount; ++i)
        {
            thumbFrames[i] = BitmapRef.read(doc, dataInputStream);
            bigFrames[i] = BitmapRef.read(doc, dataInputStream);
            titles[i] = dataInputStream.readUTF();
            targets[i] = dataInputStream.readUTF();
        }
    }
    
    /**
     * Number of transition frames; defaults to 8 until load reads it.
     */
    public int animSteps;
    /**
     * Delay between transition ticks, in the same units as the 100 used for idle ticks.
     */
    public int stepDelay;
    public String[] titles;
    public String[] targets;
    /**
     * Full-size item images, built from bigFrames on the first render; null until then.
     */
    public Image[] images;
    public Image[] itemImages;
    /**
     * Frames read by load; render nulls both once converted to images.
     */
    public BitmapRef[] bigFrames;
    public BitmapRef[] thumbFrames;
    public int itemWidth;
    public int itemHeight;
    public CallbackTask timer;
    public int itemCount;
    public int leftCount;
    public int rightCount;
    public int selected;
    public int previous;
    /**
     * Row 0 holds growing frames of the new item, row 1 shrinking frames of the previous one,
     * indexed by step.
     */
    private Image[][] transitionImages;
    private BitmapRef shadowFrame;
    private Image shadowImage;
    private BitmapRef backdropFrame;
    /**
     * -1 after a left press, 1 after a right press, 0 when settled.
     */
    public int direction;
    /**
     * Current transition frame, from 0 to animSteps - 1; reset to 0 when the transition ends.
     */
    public int step;
    public int yOffset;
    /**
     * Set by each key press, turned into openQueued on the first settled paint, which is then
     * acted on by a later paint.
     */
    public boolean scrollQueued;
    public boolean openQueued;
    /**
     * Idle time accumulated by onEvent since the last idle tick chain started in render.
     */
    private int elapsed;
    private boolean title_visible;
    private Image leftArrow;
    private Image rightArrow;
    private int arrowOffset;
    private boolean arrowDown;
    
    {
        // Defaults in effect until load overrides the step count and delay.
        animSteps = 8;
        stepDelay = 30;
        selected = 0;
        previous = 0;
        transitionImages = null;
        shadowFrame = null;
        shadowImage = null;
        backdropFrame = null;
        direction = 0;
        yOffset = 0;
        scrollQueued = false;
        openQueued = false;
        title_visible = true;
        leftArrow = null;
        rightArrow = null;
        arrowDown = false;
    }
}
