/*
 * Shows one page of a loaded document, keeps a linked history of visited pages, moves focus and
 * scroll in response to keys, and routes link URLs by their scheme. Both setDocument and
 * loadDocument choose a page and pass it to setPage, which records it on the back stack and sets
 * up its first focus. Afterwards focusItem writes the focus index and scroll into the head history
 * node, so goBack and setPage can restore them later. The fields page, document and backStack are
 * shared by every method here. Each paint records the clip rectangle that intersectsClip and
 * fillBackground rely on afterwards.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract canvas. It keeps one document and the page currently shown from it; page is null
 * whenever nothing can be painted, which is what clearDocument leaves behind.
 */
public abstract class BrowserCanvas
extends GameCanvas
implements Listener
{
    /**
     * Head of the history list. push returns the new head, and next leads to older entries. The
     * index and depth fields of the head hold the focus index and scroll of the page shown,
     * because focusItem keeps them current.
     */
    public BackStackNode backStack;
    public MmlDocument document;
    public ScreenData page;
    /**
     * Reset to 0 on every page switch, then set by paint to the value body.render returns. It is
     * the divisor for the scrollbar's start percentage, so the bar is drawn only while it is
     * positive.
     */
    public int contentHeight;
    /**
     * Set by enableFocus when a body item had focus before the menu opened, so disableFocus knows
     * to refocus page.focusIndex.
     */
    public boolean restoreFocus;
    /**
     * These four clip fields are copied from the Graphics at the start of each paint and later
     * read by intersectsClip and fillBackground.
     */
    public int paintClipX;
    public int paintClipY;
    public int paintClipWidth;
    public int paintClipHeight;
    /**
     * A negative value hides the loading animation. A value of 0 or more is reduced modulo 4 to
     * choose the frame image.
     */
    public int loadingFrame = -1;
    /**
     * Loaded lazily while the animation is visible, and set back to null by the first paint
     * without it.
     */
    public Image loadingImage = null;
    /**
     * The last flags passed to drawToolbar. Bit 0x1 enables the centre label, 0x2 the action
     * label, 0x4, 0x8 and 0x10 the right label, and 0x20 suppresses the toolbar background image.
     */
    public int toolbarFlags;
    /**
     * Name of the last bundle read by loadDocument, used to build the "pc:" log entries.
     */
    public String bundleName;
    
    public BrowserCanvas(final App app) {
        super(app);
    }
    
    /**
     * Chooses the page whose title equals title and falls back to page 0 when title is null or no
     * page matches, so doc must have at least one page. The switch is recorded in history only
     * when the document's link is external.
     */
    public synchronized void setDocument(final MmlDocument doc, final String title) {
        int index = 0;
        if (title != null) {
            for (int i = 0; i < doc.pages.length; ++i) {
                if (title.equals(doc.pages[i].title)) {
                    index = i;
                    break;
                }
            }
        }
        this.document = doc;
        this.setPage(doc.pages[index], doc.link.external);
    }
    
    /**
     * Switches to newPage. Any exception raised during the switch is caught and dropped, so the
     * caller gets no signal that it failed.
     */
    public final synchronized void setPage(final ScreenData newPage, final boolean record) {
        try {
            if (this.page == newPage) {
                return;
            }
            // The outgoing page is laid out again while it is still current, before page is
            // replaced.
            if (this.shown && this.page != null) {
                this.page.relayout();
            }
            if (this.page == newPage) {
                this.repaint();
                return;
            }
            this.page = newPage;
            // A fresh history starts with a node whose next is null. After that each recorded
            // switch pushes a node, and goBack later pops it.
            if (record) {
                if (this.backStack == null) {
                    this.backStack = new BackStackNode(this.document.link, this.document, newPage, null);
                }
                else {
                    this.backStack = this.backStack.push(this.document.link, this.document, newPage);
                }
            }
            this.contentHeight = 0;
            if (newPage != null) {
                newPage.menuActive = false;
            }
            // Focus and scroll are set up only on the first visit to a page object. Later visits
            // keep the scroll and focus that the page object itself still holds.
            if (!this.page.initialized) {
                this.page.initialized = true;
                this.deactivateItem();
                this.page.lastDirection = 0;
                Widget targetItem = null;
                int index = -1;
                if (this.backStack != null) {
                    index = this.backStack.index;
                }
                // A recorded switch, or a switch without usable history, starts at the top and
                // focuses whatever body.findFocused returns. Otherwise the node's index picks the
                // widget to focus.
                if (record || index == -1 || this.backStack == null) {
                    this.page.scroll = 0;
                    this.page.focusIndex = 0;
                    targetItem = this.page.body.findFocused();
                    if (targetItem != null) {
                        index = this.page.body.indexOf(targetItem);
                    }
                }
                else {
                    // restore the scroll position and focus remembered in the history
                    this.page.scroll = this.backStack.depth;
                    targetItem = this.page.body.getSprite(index);
                }
                // If no widget is found, the page stays without focus, and focusNext then starts
                // from widget 0.
                if (index != -1 && targetItem != null) {
                    this.focusItem(index, targetItem);
                }
            }
            if (this.shown && this.page != null) {
                this.page.refreshMenu();
            }
            this.repaint();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Linear search of the current document by title; the first match wins. It returns false
     * without switching when nothing matches. Both title and document must be non-null.
     */
    public final boolean selectPageById(final String title, final boolean record) {
        for (int i = 0; i < this.document.pages.length; ++i) {
            final ScreenData screenData = this.document.pages[i];
            if (title.equals(screenData.title)) {
                this.setPage(screenData, record);
                return true;
            }
        }
        return false;
    }
    
    /**
     * True only for documents marked cached, which loadDocument does for every document it parses
     * from a bundle.
     */
    public final boolean isOffline() {
        if (this.document != null) {
            return this.document.cached;
        }
        return false;
    }
    
    /**
     * Pops one history entry, and does nothing while the page menu is open. An empty history, or a
     * previous entry that cannot be shown, leads to goHome without reload.
     */
    public final synchronized void goBack() {
        if (this.page != null && this.page.menuActive) {
            return;
        }
        // current is non-null whenever previous is, because previous is read from current.next;
        // the owner comparison below depends on this.
        final BackStackNode current = this.backStack;
        final BackStackNode previous = (this.backStack == null) ? null : this.backStack.next;
        this.backStack = null;
        if (previous != null) {
            this.backStack = previous;
            // the previous document is gone and has to be reopened from its link
            if (previous.document == null || previous.document.pages == null) {
                if (previous.owner == null) {
                    this.goHome(false);
                    return;
                }
                // When both entries share an owner title, the page is looked up in the document
                // already loaded, and no new history entry is made.
                if (previous.owner.title != null && previous.owner.title.equals(current.owner.title)) {
                    this.selectPageById(previous.key, false);
                    return;
                }
                // Owner kind 0 reopens by URL: a "jar:" URL is parsed again from its bundle, and
                // any other URL is requested through openPage. Other kinds are requested by title
                // and label, and the stale document object is handed to the navigator as nextDoc.
                if (previous.owner.kind == 0) {
                    if (previous.owner.url.startsWith("jar:")) {
                        this.loadDocument(previous.owner.url.substring(4), false);
                    }
                    else {
                        this.openPage(previous.owner.url, previous.key, false);
                    }
                }
                else {
                    this.openPageFrom(previous.owner.title, previous.owner.label, previous.key, false);
                    this.app.navigator.nextDoc = previous.document;
                }
            }
            else {
                // The previous document is still loaded, so it becomes current again and the page
                // is found by the entry's key.
                this.document = previous.document;
                if (this.document.pages == null) {
                    this.goHome(false);
                    return;
                }
                if (!this.selectPageById(previous.key, false)) {
                    this.goHome(false);
                    return;
                }
            }
        }
        else {
            this.goHome(false);
        }
    }
    
    public void showNotify() {
        // Clears the key block that showLoadedPage sets, so input works again once this canvas is
        // visible.
        GameCanvas.ignoreKeys = false;
        super.showNotify();
        if (this.page != null) {
            this.page.refreshMenu();
        }
    }
    
    /**
     * Runs the same relayout and hide handling without waiting for the platform's callback.
     */
    public final void hideNotifyNow() {
        this.hideNotify();
    }
    
    public void hideNotify() {
        if (this.page != null) {
            this.page.relayout();
        }
        super.hideNotify();
    }
    
    /**
     * Has three modes. While keys are blocked it draws only a centred waiting image. Without a
     * page or document it draws an empty screen with toolbar flag 4. Otherwise it draws the page.
     * Layers are painted in order, so later ones cover earlier ones.
     */
    public void paint(final Graphics graphics) {
        this.paintClipX = graphics.getClipX();
        this.paintClipY = graphics.getClipY();
        this.paintClipWidth = graphics.getClipWidth();
        this.paintClipHeight = graphics.getClipHeight();
        if (GameCanvas.ignoreKeys) {
            graphics.drawImage(ResourceManager.getImageById(7), super.width / 2, super.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (this.page == null || this.document == null) {
            this.fillBackground(graphics, ResourceManager.getPageValue(40));
            graphics.drawImage(ResourceManager.getIconById(-2).image, super.width / 2, super.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            this.drawToolbar(graphics, 4);
        }
        else {
            this.fillBackground(graphics, 0, this.page.version);
            final int headerHeight = this.page.header.height;
            // bottom is the top of the lower bar: the screen height minus the larger of the
            // footer-plus-navbar height and the row height, which is 0 on fullscreen pages.
            final int bottom = super.height - Math.max(this.getHeaderHeight(), this.page.fullscreen ? 0 : ResourceManager.rowHeightValue);
            final int viewHeight = bottom - headerHeight;
            // The body is drawn shifted up by the scroll and down by the header. The header and
            // footer are painted over it afterwards, which hides the body rows scrolled beneath
            // them.
            final int offsetY = -this.page.scroll + headerHeight;
            this.contentHeight = this.page.body.render(graphics, 0, offsetY);
            if (!this.page.scrollLocked && this.contentHeight > 0) {
                final int totalHeight = this.page.body.getHeight();
                // The start uses contentHeight and the end uses the body's full height. Example:
                // scroll 50, contentHeight 500, viewHeight 200, total 500 gives start 10 and end
                // 50.
                this.drawScrollbar(graphics, headerHeight, bottom, viewHeight, this.page.scroll * 100 / this.contentHeight, (this.page.scroll + viewHeight) * 100 / totalHeight);
            }
            this.page.header.render(graphics, 0, 0);
            this.page.footer.render(graphics, 0, super.height - this.getHeaderHeight() - ResourceManager.rowHeight);
            if (this.loadingFrame >= 0) {
                if (this.loadingImage == null) {
                    this.loadingImage = ResourceManager.loadImage(null, 42);
                }
                final int imageX = ResourceManager.getPageValue(44);
                final int imageY = ResourceManager.getPageValue(45);
                if (this.loadingImage != null) {
                    graphics.drawImage(this.loadingImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                }
                // Four frame images cycle, drawn at an offset from the loading image's position.
                // Both positions come from ResourceManager page values.
                final int frame = this.loadingFrame % 4;
                if (ResourceManager.frameImages == null) {
                    ResourceManager.initFrameImages();
                }
                graphics.drawImage(ResourceManager.frameImages[frame], imageX + ResourceManager.getPageValue(46), imageY + ResourceManager.getPageValue(47), Graphics.TOP | Graphics.LEFT);
            }
            else {
                this.loadingImage = null;
            }
            if (this.page.navbar != null) {
                this.page.navbar.render(graphics, 0, 0);
            }
            if (this.page != null) {
                // Flag 4 on locked pages and 8 on unlocked ones, so exactly one of the two is set.
                // Flag 2 is added when the page has a menu, and 32 when a navbar exists.
                this.drawToolbar(graphics, (this.page.locked ? 4 : 0) | (this.page.hasMenu ? 2 : 0) | 0x0 | ((this.isUnlocked() ? 8 : 0) | ((this.page.navbar != null) ? 32 : 0)));
            }
            if (this.page != null && this.page.menuActive) {
                // The menu is painted last, over everything else, while it is open.
                this.page.menu.render(graphics, super.width, super.height - ResourceManager.getPageValue(11));
            }
        }
    }
    
    public final void drawScrollbar(final Graphics graphics, final int top, final int bottom, final int trackHeight, final int startPercent, final int endPercent) {
        // The thumb colours are taken from the page's flags and width fields, and the track colour
        // from its version field.
        this.drawScrollbarThumb(graphics, top, bottom, trackHeight, startPercent, endPercent, this.page.flags, this.page.width);
    }
    
    /**
     * Draws a 4-pixel track at the right edge of the screen with the thumb inside it. A range
     * covering 0 to 100 or more is clamped to exactly 0..100.
     */
    public final void drawScrollbarThumb(final Graphics graphics, final int top, final int bottom, final int trackHeight, final int startPercent, final int endPercent, final int fillColor, final int edgeColor) {
        int start = startPercent;
        int end = endPercent;
        if (start <= 0 && end >= 100) {
            start = 0;
            end = 100;
        }
        if (start > 0 || end <= 100) {
            final int right = super.width;
            graphics.setColor(this.page.version);
            graphics.fillRect(right - 4, top, right, bottom);
            graphics.setColor(6710886);
            graphics.drawLine(right - 4, top, right - 4, bottom);
            // The thumb is at least one pixel tall and never passes the end of the track. Example:
            // top 20, trackHeight 200, start 10, end 50 gives thumbTop 40 and thumbBottom 120.
            final int thumbTop = top + trackHeight * start / 100;
            final int thumbBottom = Math.min(top + trackHeight, Math.max(top + trackHeight * end / 100, thumbTop + 1));
            graphics.setColor(edgeColor);
            graphics.drawLine(right - 3, thumbTop, right, thumbTop);
            graphics.drawLine(right - 3, thumbTop + 1, right - 3, thumbBottom - 1);
            graphics.setColor(fillColor);
            graphics.drawLine(right - 2, thumbTop + 1, right - 2, thumbBottom - 1);
            graphics.drawLine(right - 1, thumbTop + 1, right - 1, thumbBottom - 1);
            graphics.setColor(0);
            graphics.drawLine(right - 3, thumbBottom, right, thumbBottom);
            graphics.setColor(6710886);
            graphics.drawLine(right - 4, bottom - 1, right, bottom - 1);
        }
    }
    
    /**
     * Both rectangles are treated as inclusive of their last pixel. Example: a clip at x 0 with
     * width 240 ends at 239, so a rectangle starting at x 240 does not intersect it.
     */
    public final boolean intersectsClip(final int x, final int y, final int w, final int h) {
        final int right = x + w - 1;
        final int bottom = y + h - 1;
        final int clipRight = this.paintClipX + this.paintClipWidth - 1;
        final int clipBottom = this.paintClipY + this.paintClipHeight - 1;
        return this.paintClipX <= right && clipRight >= x && this.paintClipY <= bottom && clipBottom >= y;
    }
    
    /**
     * Draws the softkey labels in the bottom row-height strip and restores the caller's clip
     * afterwards. Fullscreen pages get no toolbar at all.
     */
    public final void drawToolbar(final Graphics graphics, final int flags) {
        this.toolbarFlags = flags;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        boolean headerless = false;
        if (this.page != null) {
            headerless = this.page.fullscreen;
        }
        if (!headerless) {
            final int top = super.height - ResourceManager.rowHeight;
            // The early return happens before the clip is changed, so the caller's clip is still
            // intact when the method leaves.
            if (!this.intersectsClip(1, top, super.width, ResourceManager.rowHeight)) {
                return;
            }
            graphics.setClip(0, top, super.width, ResourceManager.rowHeight);
            if ((flags & 0x20) == 0x0) {
                graphics.drawImage(ResourceManager.getImageById(29), 0, super.height, Graphics.BOTTOM | Graphics.LEFT);
            }
            BitmapFont font = ResourceTable.resources[ResourceManager.getPageValue(48)];
            final int lineHeight = font.lineHeight;
            final int pageValue = ResourceManager.getPageValue(10);
            final int textY = super.height - (lineHeight + pageValue);
            boolean editing = false;
            boolean readOnly = false;
            // Both text field types count as editing. Their read-only state chooses between two
            // left labels in buildButtons.
            if (this.page != null && this.page.focused != null) {
                if (this.page.focused instanceof MultiTapTextField) {
                    editing = true;
                    if (((MultiTapTextField)this.page.focused).readOnly) {
                        readOnly = true;
                    }
                }
                else if (this.page.focused instanceof InputField) {
                    editing = true;
                    if (((InputField)this.page.focused).editor.readOnly) {
                        readOnly = true;
                    }
                }
            }
            // Slot 0 of buildButtons is drawn left-aligned 4 pixels from the edge, slot 1
            // right-aligned 4 pixels from the edge, and slot 2 centred.
            final CharBuffer[] buttons = this.buildButtons(this.page, flags, editing, readOnly);
            final CharBuffer leftLabel = buttons[0];
            if (leftLabel != null) {
                font.drawText(graphics, leftLabel, 4, textY, Graphics.TOP | Graphics.LEFT);
            }
            final CharBuffer rightLabel = buttons[1];
            if (rightLabel != null) {
                font.drawText(graphics, rightLabel, super.width - font.measureText(rightLabel) - 4, textY, Graphics.TOP | Graphics.LEFT);
            }
            final CharBuffer centerLabel = buttons[2];
            if (centerLabel != null) {
                // The box is padded 4 pixels on each side and reaches the bottom of the screen.
                if (editing) {
                    // the centre label of a text field is drawn on a highlighted box with its own font
                    font = ResourceTable.resources[13];
                    font.lineHeightOf(centerLabel);
                    final int textWidth = font.measureText(centerLabel);
                    graphics.setColor(14811252);
                    graphics.fillRect(this.getWidth() / 2 - textWidth / 2 - 4, textY, textWidth + 8, this.getHeight() - textY);
                }
                font.drawText(graphics, centerLabel, this.getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns true when a key was consumed, tried in a fixed order. The focused widget comes
     * first, so text fields can use arrow keys. Next the action softkey toggles the menu, then the
     * page handles the key, then back closes an open menu. Finally up or left moves focus back,
     * and down or right moves it forward.
     */
    public boolean isKeyBlocked(final int keyCode, final int action) {
        if (this.page == null) {
            return false;
        }
        if (this.page.focused != null && this.page.focused.handleKey(keyCode, action)) {
            return true;
        }
        if (keyCode == this.getActionKeyCode()) {
            if (this.page.menuActive) {
                this.disableFocus();
            }
            else {
                this.enableFocus();
            }
            return true;
        }
        if (this.page.handleKey(keyCode, action)) {
            return true;
        }
        if (this.page.menuActive && keyCode == this.app.keyBack) {
            this.disableFocus();
            return true;
        }
        if (action == Canvas.UP || action == Canvas.LEFT) {
            this.focusPrevious();
            return true;
        }
        if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            this.focusNext();
            return true;
        }
        return false;
    }
    
    /**
     * On pages with a navbar, repeated left and right keys are dropped. Every other repeat is
     * handled as a new key press.
     */
    public final void keyRepeated(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT) {
            if (this.page != null && this.page.navbar != null) {
                return;
            }
        }
        super.keyPressed(keyCode);
    }
    
    /**
     * Only pages with a menu react. Body focus is removed while the menu is open, and the first
     * menu entry is selected if the menu has any.
     */
    public final void enableFocus() {
        if (this.page.hasMenu) {
            this.page.menuActive = true;
            this.restoreFocus = (this.page.focused != null);
            this.deactivateItem();
            if (this.page.menu.selectable.length > 0) {
                this.selectItem(0, this.page.menu.selectable[0]);
            }
            this.repaint();
        }
    }
    
    /**
     * Body focus is given back by index from page.focusIndex, and only when enableFocus found a
     * focused item.
     */
    public final void disableFocus() {
        if (this.page.hasMenu) {
            this.page.menuActive = false;
            this.clearSelection();
            if (this.restoreFocus) {
                this.focusItem(this.page.focusIndex, this.page.body.sprites[this.page.focusIndex]);
                this.restoreFocus = false;
            }
            this.repaint();
        }
    }
    
    /**
     * Menu selection uses page.selection, which is kept apart from body focus in page.focused. The
     * previous selection is unfocused before the new one is focused.
     */
    public final synchronized void selectItem(final int selectedIndex, final Widget selection) {
        if (this.page.selection != null) {
            this.clearSelection();
        }
        this.page.selectedIndex = selectedIndex;
        this.page.selection = selection;
        this.page.selection.focus();
    }
    
    public final synchronized void clearSelection() {
        if (this.page.selection != null) {
            this.page.selection.unfocus();
            this.page.selection = null;
        }
    }
    
    /**
     * Moves focus to the previous body widget, or scrolls up one step when that widget cannot take
     * focus. Here tileMode is used as the widget's top on screen.
     */
    public final void focusPrevious() {
        final int headerHeight = this.page.header.height;
        Math.max(this.getHeaderHeight(), this.page.fullscreen ? 0 : ResourceManager.rowHeightValue);
        // With nothing focused the walk starts at widget 0. Otherwise it starts one before the
        // current index, and at index -1 it falls through to scrolling.
        int index = (this.page.focused == null && this.page.lastDirection != 1) ? this.page.focusIndex : this.page.focusIndex - 1;
        boolean scroll = true;
        final Widget[] sprites = this.page.body.sprites;
        if (this.page.focused == null) {
            index = 0;
        }
        else if (sprites.length == 1) {
            this.deactivateItem();
        }
        if (index >= 0 && index < sprites.length && sprites.length > 0) {
            final Widget widget = sprites[index];
            Widget current = null;
            if (index != this.page.focusIndex) {
                current = sprites[this.page.focusIndex];
            }
            // The widget takes focus when its bottom reaches the header, or when the current
            // widget sits exactly at the header. If the widget's top is hidden under the header,
            // the page scrolls by the difference: with header 30 and top 10, scroll drops by 20.
            if (widget.tileMode + widget.height >= headerHeight || (current != null && current.tileMode == headerHeight)) {
                if (widget.tileMode < headerHeight) {
                    this.page.scroll -= headerHeight - widget.tileMode;
                }
                this.deactivateItem();
                this.focusItem(index, widget);
                scroll = false;
            }
        }
        // nothing focusable above: scroll the page by one line instead
        if (scroll && !this.page.scrollLocked && this.page.scroll > 0) {
            // The step is defaultSize + 1 but never more than the current scroll, and the value is
            // floored at 0 below.
            this.page.scroll -= Math.min(this.page.scroll, ResourceTable.defaultSize + 1);
        }
        if (this.page.scroll < 0) {
            this.page.scroll = 0;
        }
        // Marks the last move as upward, with value 1; focusPrevious checks this when nothing is
        // focused.
        this.page.lastDirection = 1;
        this.repaint();
    }
    
    /**
     * Moves focus to the next body widget, scrolling just enough to show it, or scrolls down one
     * step when no next widget is visible.
     */
    public final void focusNext() {
        final int headerHeight = this.page.header.height;
        final int footerHeight = Math.max(this.getHeaderHeight(), this.page.fullscreen ? 0 : ResourceManager.rowHeightValue);
        final int viewHeight = super.height - headerHeight - footerHeight;
        final int viewBottom = headerHeight + viewHeight;
        final int step = ResourceTable.defaultSize + 1;
        int released = 0;
        int previousTop = 0;
        // With nothing focused the walk starts at widget 0. Otherwise it starts at focusIndex + 1.
        int index = (this.page.focused == null && this.page.lastDirection != 6) ? this.page.focusIndex : this.page.focusIndex + 1;
        final Widget[] sprites = this.page.body.sprites;
        final int length = sprites.length;
        if (this.page.focused == null) {
            index = 0;
        }
        else if (length == 1) {
            this.deactivateItem();
        }
        boolean scroll = true;
        boolean anchorReleased = false;
        if (index < length) {
            if (index != this.page.focusIndex) {
                final Widget current = sprites[this.page.focusIndex];
                final Widget currentTop = current.getTopLevel();
                int anchorBottom;
                // A held top-level group whose area differs from its height is released when its
                // area ends above the bottom of the view.
                if (currentTop != null && currentTop.areaHeight != currentTop.height && (anchorBottom = current.tileMode + currentTop.areaHeight) < viewBottom && current.tileMode - anchorBottom < step) {
                    // releasing the held group shrinks it; remember by how much
                    final int areaHeight = currentTop.areaHeight;
                    this.deactivateAnchor();
                    released = areaHeight - currentTop.areaHeight;
                    anchorReleased = true;
                }
                previousTop = current.tileMode;
            }
            final Widget next = sprites[index];
            // The next widget takes focus only if its top lies between the header and the bottom
            // of the view, unless releasing a group has just moved it up.
            if ((next.tileMode >= this.page.header.height && next.tileMode <= viewBottom) || anchorReleased) {
                final Widget nextTop = next.getTopLevel();
                if (nextTop != null) {
                    nextTop.hold();
                }
                // Example: viewBottom 280, next top 250, height 60, nothing released gives
                // nextBottom 310, so the page scrolls by 30.
                final int nextBottom = next.tileMode - released + ((nextTop == null) ? next.height : nextTop.areaHeight);
                if (nextBottom > viewBottom) {
                    int delta = nextBottom - viewBottom;
                    // If the overshoot is larger than the previous widget's top, and the two
                    // widgets are less than half a view apart, the scroll is limited to that top.
                    if (previousTop - delta < 0 && next.tileMode - released - previousTop < viewHeight / 2) {
                        delta = previousTop;
                    }
                    this.page.scroll += delta;
                    if (this.page.scroll < 0) {
                        this.page.scroll = 0;
                    }
                }
                this.deactivateItem();
                this.focusItem(index, next);
                scroll = false;
            }
        }
        // nothing focusable below: scroll the page by one line instead
        if (scroll && !this.page.scrollLocked) {
            final int remaining;
            // Scrolls by one step, or by exactly what is left when that is smaller. Example: 5
            // left with a step of 13 adds 5 and lands on the bottom.
            if ((remaining = this.page.body.getHeight() - viewHeight - this.page.scroll) > 0) {
                if (step >= remaining && remaining > 0) {
                    this.page.scroll += remaining;
                }
                else {
                    this.page.scroll += step;
                }
            }
        }
        // Marks the last move as downward, with value 6; focusNext checks this when nothing is
        // focused.
        this.page.lastDirection = 6;
        this.repaint();
    }
    
    /**
     * Focuses one body widget and keeps the history head's index and depth equal to it and to the
     * current scroll, so goBack and setPage can restore both.
     */
    public final synchronized void focusItem(final int focusIndex, final Widget focusedItem) {
        if (this.page.focused != null) {
            this.deactivateItem();
        }
        this.page.focusIndex = focusIndex;
        if (this.backStack != null) {
            this.backStack.index = focusIndex;
            this.backStack.depth = this.page.scroll;
        }
        this.page.focused = focusedItem;
        this.page.focused.focus();
        // The held group is released when the new item is a top-level widget itself or the group
        // does not accept it. The new item's own group is held afterwards if it has one.
        if (this.page.activeTop != null && (this.page.focused.topLevel || !this.page.activeTop.accepts(focusedItem))) {
            this.deactivateAnchor();
        }
        if (this.page.activeTop == null) {
            final Widget topLevel = focusedItem.getTopLevel();
            if (topLevel != null) {
                this.page.activeTop = topLevel;
                this.page.activeTop.hold();
            }
        }
    }
    
    /**
     * Only the body focus is cleared; the held group and the menu selection are left as they are.
     */
    public final synchronized void deactivateItem() {
        if (this.page.focused != null) {
            this.page.focused.unfocus();
            this.page.focused = null;
        }
    }
    
    /**
     * Releases the held top-level group so a new one can be held.
     */
    public final synchronized void deactivateAnchor() {
        if (this.page.activeTop != null) {
            this.page.activeTop.release();
            this.page.activeTop = null;
        }
    }
    
    /**
     * Finds the widget by identity among the body widgets. It returns false when the widget is
     * missing or its top is below the toolbar, and in that case focus does not change.
     */
    public final boolean scrollItemIntoView(final Widget widget) {
        boolean found = false;
        final int toolbarTop = super.height - ResourceManager.rowHeight;
        final int headerHeight = this.page.header.height;
        int i = 0;
        while (i < this.page.body.sprites.length) {
            if (widget != this.page.body.sprites[i]) {
                ++i;
                continue;
            }
            final int bottom = widget.tileMode + widget.height;
            // Scrolls down until the widget's bottom meets the toolbar, then up if its top is
            // under the header. Example: toolbar top 300, widget top 280, height 40 gives a scroll
            // of 20.
            if (widget.tileMode <= toolbarTop) {
                if (bottom > toolbarTop) {
                    this.page.scroll += bottom - toolbarTop;
                }
                if (widget.tileMode < headerHeight) {
                    this.page.scroll -= headerHeight - widget.tileMode;
                }
                this.focusItem(i, widget);
                this.repaint();
                found = true;
            }
            break;
        }
        return found;
    }
    
    /**
     * Same as openUrl with no proxy data.
     */
    public synchronized void openLink(final String url, final String query, final String extra) {
        this.openUrl(url, query, extra, null);
    }
    
    /**
     * Dispatches a URL by its prefix. The current document's title is first saved as
     * navigator.text, which loadUrl later appends to request targets, and the menu is closed.
     */
    public synchronized void openUrl(String url, String query, final String extra, final String proxyData) {
        if (this.document != null) {
            this.app.navigator.text = this.document.title;
        }
        this.disableFocus();
        // "cid:" shows a page of the current document by id and logs the request.
        if (url.startsWith("cid:")) {
            this.loadUrl(url, url.substring(4));
        }
        else if (url.startsWith("jar:")) {
            // The bundle name ends at the first '/' (character 47). Anything after it is a page id
            // inside the bundle.
            final String path = url.substring(4);
            final int index = path.indexOf(47);
            if (index < 0) {
                this.loadDocument(path, true);
            }
            else {
                this.loadDocument(path.substring(0, index), true);
                this.loadUrl(url, path.substring(index + 1));
            }
        }
        else if (url.startsWith("#")) {
            // An anchor focuses the first body widget whose name matches. The page is scrolled so
            // the widget is in view with a margin of defaultSize. No match does nothing.
            final Widget[] sprites = this.page.body.sprites;
            final String anchor = url.substring(1);
            for (int i = 0; i < sprites.length; ++i) {
                final Widget widget = sprites[i];
                if (anchor.equals(widget.name)) {
                    final int headerHeight = this.page.header.height;
                    final int footerHeight = Math.max(this.getHeaderHeight(), this.page.fullscreen ? 0 : ResourceManager.rowHeightValue);
                    final int viewHeight = super.height - headerHeight - footerHeight;
                    final int viewTop = headerHeight;
                    final int viewBottom = headerHeight + viewHeight;
                    final int bottom = widget.tileMode + widget.height;
                    if (widget.tileMode < viewTop) {
                        this.page.scroll += widget.tileMode - viewTop - ResourceTable.defaultSize;
                    }
                    else if (bottom > viewBottom) {
                        this.page.scroll += bottom - viewBottom + ResourceTable.defaultSize;
                    }
                    this.focusItem(i, widget);
                    this.repaint();
                    return;
                }
            }
        }
        else if (url.startsWith("search:")) {
            // A non-empty prefix is joined to the query with "+". An empty result clears history
            // and shows the home screen. Otherwise the query is requested by title, with extra as
            // the label.
            final String prefix = url.substring(7);
            if (prefix.length() > 0) {
                if (query == null) {
                    query = prefix;
                }
                else {
                    query = prefix + "+" + query;
                }
            }
            if (query == null || query.length() == 0) {
                this.backStack = null;
                this.app.showHome(true);
            }
            else {
                this.openPageFrom(query, extra, null, true);
            }
        }
        else if (url.startsWith("mml:")) {
            this.openPage(url.substring(4), null, true);
        }
        else if (url.startsWith("tel:")) {
            // Phone links are logged with kind 0 and handed to the navigator, the same way web
            // URLs are.
            this.queueRequest((byte)0, url);
            this.showLoadedPage(url);
        }
        else if (!url.startsWith("http:") && !url.startsWith("https:")) {
            // internal commands
            if (url.startsWith("sms:")) {
                this.queueRequest((byte)1, url);
            }
            else if (url.equals("@clear")) {
                // "@clear" resets both text field types and unfocuses every other widget. Each
                // cleared InputField is also scrolled into view and focused.
                final Widget[] sprites = this.page.body.sprites;
                for (int j = 0; j < sprites.length; ++j) {
                    if (sprites[j] instanceof MultiTapTextField) {
                        ((MultiTapTextField)sprites[j]).reset3();
                    }
                    else if (sprites[j] instanceof InputField) {
                        ((InputField)sprites[j]).onClear();
                        this.scrollItemIntoView(sprites[j]);
                    }
                    else {
                        sprites[j].unfocus();
                    }
                }
            }
            else if (url.equals("@home")) {
                this.goHome(true);
            }
            else if (url.equals("@exit")) {
                this.app.toggleScreen();
            }
            else if (url.equals("@back")) {
                this.goBack();
            }
            else if (url.startsWith("@help")) {
                this.openPage(ResourceManager.getText(60), null, true);
            }
            else if (url.startsWith("@upgrade")) {
                url = url.substring(8);
                this.app.navigator.redirectUrl = url;
                this.app.navigator.screen = this;
                // the navigator opens it and quits when the platform needs the MIDlet to exit
                this.app.navigator.wake();
            }
            else if (url.startsWith("@about")) {
                // The About page is opened only when the MIDlet-Version property exists, and the
                // version is passed in the query.
                final String appProperty = this.app.getAppProperty("MIDlet-Version");
                if (appProperty != null) {
                    this.openPage("/staticpage/about/x.mml?version=" + appProperty, null, true);
                }
            }
            else if (url.startsWith("proxy:")) {
                // The part after "proxy:" and the proxy data are queued with the navigator while
                // the splash screen shows.
                this.app.navigator.queueProxyRequest(this, url.substring("proxy:".length()), proxyData);
                this.app.showSplash();
            }
        }
        else {
            char separator;
            if (url.indexOf(63) == -1) {
                separator = '?';
            }
            else {
                separator = '&';
            }
            if (query != null) {
                url = url + separator + "q=" + query;
                separator = '&';
            }
            if (extra != null) {
                url = url + separator + extra;
            }
            this.queueRequest((byte)3, url);
            this.showLoadedPage(url);
        }
    }
    
    /**
     * Asks the navigator to fetch a document by URL. The splash screen shows only when the request
     * was accepted.
     */
    public final void openPage(final String url, final String key, final boolean record) {
        if (this.app.navigator.queueDocumentRequest(true, this, url, null, key, record)) {
            this.app.showSplash();
        }
    }
    
    /**
     * Like openPage, but the first argument to the navigator is false and a label is passed, so
     * the document is requested by title and label.
     */
    public void openPageFrom(final String url, final String label, final String key, final boolean record) {
        if (this.app.navigator.queueDocumentRequest(false, this, url, label, key, record)) {
            this.app.showSplash();
        }
    }
    
    /**
     * Shows the page and logs it. Offline, the entry is "pc:" plus the bundle and page id. Online,
     * it is the URL followed by ':' and the saved title when one exists.
     */
    public final synchronized void loadUrl(final String url, final String pageId) {
        this.selectPageById(pageId, true);
        if (this.isOffline()) {
            this.queueRequest((byte)8, "pc:" + this.bundleName + ':' + pageId);
        }
        else {
            String target = url;
            final String tag = this.app.navigator.text;
            if (tag != null) {
                target = url + ':' + tag;
            }
            this.queueRequest((byte)4, target);
        }
    }
    
    /**
     * Reads the bundle's bytes, loading the bundle once if they are not cached, and parses them
     * into a new document marked cached.
     */
    public final void loadDocument(final String name, final boolean record) {
        ResourceManager.getInstance();
        byte[] data;
        // load the bundle on demand when the page is not cached yet
        if ((data = ResourceManager.getBytes(name, 0)) == null) {
            final Resource bundle = BundleLoader.getInstance().loadBundle(name, true, false);
            ResourceManager.getInstance();
            data = ResourceManager.getBytes(name, 0);
            if (bundle != null) {
                bundle.release();
            }
        }
        if (data != null) {
            this.bundleName = name;
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                (this.document = new MmlDocument()).cached = true;
                this.document.load(new Link(this, "jar:" + name, null, record), dataInputStream);
                // The page data is released only after parsing has finished successfully.
                ResourceManager.getInstance().releasePage(name);
            }
            catch (Throwable ex) {
                // parse errors are ignored
            }
            finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
            // The first page is shown with recording on, and "pc:" plus the bundle name is logged
            // even when the document came out empty.
            if (this.document != null && this.document.pages[0] != null) {
                this.setPage(this.document.pages[0], true);
            }
            this.queueRequest((byte)8, "pc:" + this.bundleName);
        }
    }
    
    /**
     * Any event only triggers a repaint; the event code and data are not read.
     */
    public void onEvent(final int event, final Object data) {
        synchronized (this) {
            this.repaint();
        }
    }
    
    /**
     * Returns three labels: slot 0 is the left softkey, 1 the right softkey and 2 the centre.
     */
    private final CharBuffer[] buildButtons(final ScreenData screenData, final int flags, final boolean editing, final boolean readOnly) {
        final CharBuffer[] array = new CharBuffer[3];
        final int actionSide = this.sideIndex(this.getActionKeyCode());
        final int rightSide = this.sideIndex(this.getRightKeyCode());
        final int leftSide = this.sideIndex(this.getLeftKeyCode());
        if ((flags & 0x2) == 0x2) {
            // Flag 2 puts a label on the action key's side, and which text is used depends on
            // whether the menu is open.
            array[actionSide] = (screenData.menuActive ? ResourceManager.labelText : ResourceManager.titleText);
        }
        if ((screenData != null && !this.page.menuActive) || screenData == null) {
            final CharBuffer fieldLabel = readOnly ? ResourceManager.noticeText : ResourceManager.messageText;
            // While the menu is closed, the right label is chosen by priority: 0x10 first, then
            // 0x4, then 0x8. When editing, the left side shows the read-only or editable field
            // label.
            if ((flags & 0x10) == 0x10) {
                array[rightSide] = ResourceManager.hintText;
            }
            else if ((flags & 0x4) == 0x4) {
                array[rightSide] = ResourceManager.subtitleText;
            }
            else if ((flags & 0x8) == 0x8) {
                array[rightSide] = ResourceManager.footerText;
            }
            if (editing) {
                array[leftSide] = fieldLabel;
            }
        }
        // Editing always fills the centre slot. Otherwise flag 1 fills it with the default text.
        if (editing) {
            array[2] = new CharBuffer(ResourceManager.getText(1));
        }
        else if ((flags & 0x1) == 0x1) {
            array[2] = ResourceManager.defaultText;
        }
        return array;
    }
    
    /**
     * 1 for the right softkey and 0 for any other key.
     */
    private final int sideIndex(final int keyCode) {
        if (keyCode == this.app.softkeyRight) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Height of the footer plus the navbar when there is one, and 0 without a page.
     */
    private final int getHeaderHeight() {
        if (this.page == null) {
            return 0;
        }
        int height = this.page.footer.height;
        if (this.page.navbar != null) {
            height += this.page.navbar.height;
        }
        return height;
    }
    
    /**
     * The action softkey moves to the right key while the menu is open.
     */
    public final int getActionKeyCode() {
        if (this.page != null && this.page.menuActive) {
            return this.app.softkeyRight;
        }
        return this.app.softkeyLeft;
    }
    
    public final int getRightKeyCode() {
        return this.app.softkeyRight;
    }
    
    public final int getLeftKeyCode() {
        return this.app.softkeyLeft;
    }
    
    public boolean isUnlocked() {
        return !this.isLocked();
    }
    
    public final boolean isLocked() {
        return this.page != null && this.page.locked;
    }
    
    /**
     * Every request is logged first. When the log has entries, the kind is tracked, and the
     * navigator refuses to queue the activity, a message is shown.
     */
    private final void queueRequest(final byte kind, final String value) {
        this.app.logger.addEntry(kind, value, true);
        if (this.app.logger.hasEntries() && ActivityLog.isTrackedKey(kind) && !this.app.navigator.queueActivity()) {
            this.app.showMessage(ResourceManager.getText(53));
        }
    }
    
    /**
     * Blocks keys, so paint shows only the waiting image until showNotify clears the block, then
     * wakes the navigator to handle redirectUrl.
     */
    private final void showLoadedPage(final String redirectUrl) {
        this.app.navigator.redirectUrl = redirectUrl;
        this.app.navigator.screen = this;
        GameCanvas.ignoreKeys = true;
        this.repaint();
        this.app.navigator.wake();
        if (this.isOffline()) {
            this.app.showHome(true);
        }
        else {
            this.app.returnHome();
        }
    }
    
    /**
     * Clears the whole history and drops the document before the home screen appears. With reload,
     * the "home" bundle is parsed again.
     */
    public final void goHome(final boolean reload) {
        if (this.backStack != null) {
            this.backStack.clear();
            this.backStack = null;
        }
        this.clearDocument();
        if (reload) {
            this.app.homeScreen.loadDocument("home", false);
        }
        else {
            this.app.homeScreen.showDefault();
        }
        this.app.showHome(true);
    }
    
    /**
     * Setting page to null as well makes paint fall back to its empty-screen mode.
     */
    public final void clearDocument() {
        if (this.document != null) {
            this.document.clear();
            this.document = null;
        }
        this.page = null;
    }
    
    /**
     * Resets the clip to the one saved at the start of paint and fills it. offsetX shifts only the
     * fill's x, not its width.
     */
    public final void fillBackground(final Graphics graphics, final int offsetX, final int color) {
        graphics.setClip(this.paintClipX, this.paintClipY, this.paintClipWidth, this.paintClipHeight);
        graphics.setColor(color);
        graphics.fillRect(this.paintClipX + offsetX, this.paintClipY, this.paintClipWidth, this.paintClipHeight);
    }
}
