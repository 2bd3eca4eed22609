package emailapp.ui2;

import emailapp.lang.LanguageStrings;
import emailapp.util.MailUtils;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list or form of FormItems drawn on the shared canvas: a title bar, the items with a focus
 * cursor and scrolling, and a soft-key bar. The left soft key opens the command menu (the
 * listener's commands for the focused item, the item's own and the screen's); on a screen with
 * no focused item and one command (a dialog) it runs that command. The right soft key runs the
 * back command. Items are linked in order
 * through FormItem.parent (next) and previous.
 */
public class MenuScreen extends Screen {
    public static Font defaultFont = MailUtils.getDefaultFont();
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font footerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int borderColor;
    public static int scrollbarColor;
    public static int secondaryTextColor;
    public static int overlayColor;
    public static int iconTintColor;
    public static int backgroundColor;
    /** Left margin of text, in pixels. */
    public static final int ALIGN_CENTER = 2;
    public static final short SLOT_MENU = 0;
    public static final short SLOT_SOFT = 1;
    public static Command backCommand;
    public static Command cancelCommand;
    public static Command closeCommand;
    public static Command exitCommand;
    public static Command selectCommand;
    public static Command returnCommand;
    public static Command upCommand;
    public static Command downCommand;
    public static Command goToCommand;
    public static Command callCommand;
    public static Command writeCommand;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_BACK = -11;
    /** 2 shows the title set by setTitle on every screen; 0 shows none. */
    private static short defaultKind;
    private static String title;
    private static boolean busy;
    /** Items shown over every screen, such as the new-mail notice (addOverlay). */
    private static final Vector overlays = new Vector();
    private boolean titleVisible = true;

    public boolean scrollEnabled;
    private final ScreenListener listener;
    private FormItem first;
    private FormItem last;
    private FormItem focused;
    private final Vector commands = new Vector();
    private final Vector listeners = new Vector();
    private Command back;
    private Object tag;
    private boolean compact;
    private boolean inset;
    private short alignment;
    private short style;
    private short defaultSlot;
    private int backgroundImage = -1;
    private int timeoutMillis;
    private long closeTime;
    private int scrollY;
    private int contentHeight;
    private Command[] menu;
    private int menuIndex;

    public MenuScreen(ScreenListener listener) {
        this(listener, (byte) 0);
    }

    public MenuScreen(ScreenListener listener, byte style) {
        this.listener = listener;
        this.style = style;
        if (selectCommand == null) {
            loadColors();
            // labels: 14 select (21 is the "Options" soft key), 15 back, 221 cancel, 16 previous, 17 next, 18 go to (URL),
            // 19 call (phone), 20 write (e-mail)
            selectCommand = new Command(LanguageStrings.getString(14), Command.ITEM, 1);
            backCommand = new Command(LanguageStrings.getString(15), Command.BACK, 1);
            cancelCommand = new Command(LanguageStrings.getString(221), Command.CANCEL, 1);
            closeCommand = new Command(LanguageStrings.getString(LanguageStrings.OK_LABEL), Command.OK, 1);
            exitCommand = new Command(LanguageStrings.getString(LanguageStrings.EXIT), Command.EXIT, 1);
            returnCommand = new Command(LanguageStrings.getString(15), Command.BACK, 1);
            upCommand = new Command(LanguageStrings.getString(16), Command.SCREEN, 1);
            downCommand = new Command(LanguageStrings.getString(17), Command.SCREEN, 1);
            goToCommand = new Command(LanguageStrings.getString(18), Command.ITEM, 1);
            callCommand = new Command(LanguageStrings.getString(19), Command.ITEM, 1);
            writeCommand = new Command(LanguageStrings.getString(20), Command.ITEM, 1);
        }
    }

    /** Takes the theme colours from the current palette. */
    public static void loadColors() {
        backgroundColor = LanguageStrings.getColor(0);
        borderColor = LanguageStrings.getColor(1);
        overlayColor = LanguageStrings.getColor(2);
        iconTintColor = LanguageStrings.getColor(4);
        scrollbarColor = LanguageStrings.getColor(5);
        secondaryTextColor = LanguageStrings.getColor(6);
    }

    /**
     * The toolkit's fonts: text, bold (titles) and footer (soft keys); the other six name the
     * same three for the item kinds and are taken as given by the first three.
     */
    public static void setFonts(Font text, Font bold, Font footer, Font f4, Font f5, Font f6, Font f7, Font f8, Font f9) {
        defaultFont = text;
        boldFont = bold;
        footerFont = footer;
    }

    public static void addOverlay(FormItem item) {
        if (item != null && !overlays.contains(item)) {
            overlays.addElement(item);
        }
    }

    public static void removeOverlay(FormItem item) {
        overlays.removeElement(item);
    }

    /** Hides the title line on this screen (the status and info views). */
    public void setTitleVisible(boolean visible) {
        this.titleVisible = visible;
    }

    public static void setBusy(boolean state) {
        busy = state;
    }

    public static void setDefaultKind(short kind) {
        defaultKind = kind;
    }

    public static void setTitle(String text) {
        title = text;
    }

    /** Cuts text with "..." so that it fits width pixels in the default font. */
    public static String fitLabel(String text, int width) {
        if (text == null || defaultFont.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        while (n > 0 && defaultFont.stringWidth(text.substring(0, n) + "...") > width) {
            n--;
        }
        return text.substring(0, n) + "...";
    }

    /** Cuts the middle out of text with "..." so that it fits width pixels. */
    public static String shortenMiddle(Font font, String text, int width) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        int head = text.length() / 2;
        int tail = text.length() - head;
        while (head > 0 && font.stringWidth(text.substring(0, head) + "..." + text.substring(text.length() - tail)) > width) {
            if (tail >= head) {
                tail--;
            } else {
                head--;
            }
        }
        return text.substring(0, head) + "..." + text.substring(text.length() - tail);
    }

    // ---- items

    public void appendItem(FormItem item) {
        item.owner = this;
        item.parent = null;
        item.previous = this.last;
        if (this.last == null) {
            this.first = item;
        } else {
            this.last.parent = item;
        }
        this.last = item;
        if (this.focused == null && this.canFocus(item)) {
            this.focused = item;
        }
        this.layoutIfShown();
    }

    public void addItem(FormItem item, boolean relayout) {
        this.appendItem(item);
    }

    public void appendItems(FormItem[] items, boolean relayout) {
        for (int i = 0; items != null && i < items.length; i++) {
            this.appendItem(items[i]);
        }
    }

    public void insertItemAfter(FormItem item, FormItem after) {
        if (after == null || after.owner != this || after == this.last) {
            this.appendItem(item);
            return;
        }
        item.owner = this;
        item.previous = after;
        item.parent = after.parent;
        after.parent.previous = item;
        after.parent = item;
        this.layoutIfShown();
    }

    /** Takes the item out of the list; the focus moves to a neighbour. */
    public void unlinkItem(FormItem item) {
        if (item == null || item.owner != this) {
            return;
        }
        if (item.previous == null) {
            this.first = item.parent;
        } else {
            item.previous.parent = item.parent;
        }
        if (item.parent == null) {
            this.last = item.previous;
        } else {
            item.parent.previous = item.previous;
        }
        if (this.focused == item) {
            this.focused = null;
            this.focused = this.nextFocusable(item.parent != null ? item.parent : item.previous, item.parent != null);
        }
        item.parent = null;
        item.previous = null;
        item.owner = null;
        this.layoutIfShown();
    }

    public void removeItem(FormItem item, boolean relayout) {
        this.unlinkItem(item);
    }

    /** Whether the item is on the screen (an item made for it but not appended is not). */
    public boolean containsItem(FormItem item) {
        for (FormItem i = this.first; i != null; i = i.parent) {
            if (i == item) {
                return true;
            }
        }
        return false;
    }

    public void clearItems() {
        for (FormItem item = this.first; item != null; item = item.parent) {
            item.owner = null;
        }
        this.first = null;
        this.last = null;
        this.focused = null;
        this.scrollY = 0;
        this.contentHeight = 0;
    }

    public FormItem getFirstItem() {
        return this.first;
    }

    public FormItem getLastItem() {
        return this.last;
    }

    /** A popup choice reports its changes to the listener only once added here. */
    public void addListener(FormItem item) {
        this.listeners.addElement(item);
    }

    void popupChanged(FormItem item) {
        if (this.listeners.contains(item)) {
            this.itemChanged(item);
        }
    }

    void itemChanged(FormItem item) {
        if (this.listener != null) {
            this.listener.onItemChanged(item);
        }
    }

    // ---- focus

    public FormItem getFocusedItem() {
        return this.focused;
    }

    public void setFocusedItem(FormItem item) {
        this.focused = item;
        if (item != null) {
            this.scrollToItem(item);
        }
        this.requestRepaint();
    }

    /** Scrolls so that the item is in view. */
    public void scrollToItem(FormItem item) {
        int top = this.itemTop(item);
        int view = this.viewHeight();
        if (top < this.scrollY) {
            this.scrollY = top;
        } else if (top + item.height > this.scrollY + view) {
            this.scrollY = Math.min(top, top + item.height - view);
        }
        this.requestRepaint();
    }

    private boolean canFocus(FormItem item) {
        return item.visible && item.focusable;
    }

    private FormItem nextFocusable(FormItem from, boolean down) {
        for (FormItem item = from; item != null; item = down ? item.parent : item.previous) {
            if (this.canFocus(item)) {
                return item;
            }
        }
        return null;
    }

    // ---- commands

    public Command createCommand(String label) {
        return new Command(label, Command.SCREEN, 1);
    }

    public Command createBackCommand(String label) {
        return new Command(label, Command.BACK, 1);
    }

    public Command createAltCommand(String label) {
        return new Command(label, Command.ITEM, 2);
    }

    /** MicroEmulator's Command keeps no long label, so the menu shows the long one as the label. */
    public Command createLongCommand(String label, String longLabel) {
        return new Command(longLabel, Command.SCREEN, 1);
    }

    public Command createLongBackCommand(String label, String longLabel) {
        return new Command(longLabel, Command.BACK, 1);
    }

    public Command addCommand(Command command) {
        this.commands.addElement(command);
        return command;
    }

    public Command addCommandAt(Command command, int slot) {
        this.commands.insertElementAt(command, Math.min(slot, this.commands.size()));
        return command;
    }

    public Command setBackCommand(Command command) {
        this.back = command;
        return command;
    }

    /** Drops the screen's commands; true also drops the back command. */
    public void resetCommands(boolean withBack) {
        this.commands.removeAllElements();
        if (withBack) {
            this.back = null;
        }
    }

    public void pruneNullCommands() {
        while (this.commands.removeElement(null)) {
        }
    }

    public void setDefaultSlot(short slot) {
        this.defaultSlot = slot;
    }

    /** Acts as if the back key was pressed. */
    public void simulateBackKey(boolean immediate) {
        if (this.back != null) {
            this.runCommand(this.back);
        }
    }

    /** The command menu: the listener's commands for the focused item, the item's, the screen's. */
    private Command[] buildMenu() {
        Vector all = new Vector();
        if (this.listener != null && this.focused != null) {
            addAll(all, this.listener.getCommands(this.focused, this));
        }
        if (this.focused != null) {
            addAll(all, this.focused.getCommands());
        }
        for (int i = 0; i < this.commands.size(); i++) {
            addAll(all, new Command[] { (Command) this.commands.elementAt(i) });
        }
        Command[] result = new Command[all.size()];
        all.copyInto(result);
        return result;
    }

    private static void addAll(Vector all, Command[] cmds) {
        for (int i = 0; cmds != null && i < cmds.length; i++) {
            if (cmds[i] != null && !all.contains(cmds[i])) {
                all.addElement(cmds[i]);
            }
        }
    }

    /**
     * The screen's one command when no item is focused (a dialog), which then sits on the left
     * soft key itself; otherwise null.
     */
    private Command softCommand() {
        Command found = null;
        for (int i = 0; this.focused == null && i < this.commands.size(); i++) {
            if (this.commands.elementAt(i) != null) {
                if (found != null) {
                    return null;
                }
                found = (Command) this.commands.elementAt(i);
            }
        }
        return found;
    }

    /** Opens the command menu, or runs the soft key's own command. */
    public void showMenu() {
        Command soft = this.softCommand();
        Command[] cmds = this.buildMenu();
        if (soft != null) {
            this.runCommand(soft);
        } else if (cmds.length > 0) {
            this.menu = cmds;
            this.menuIndex = 0;
            this.requestRepaint();
        }
    }

    public int getGameAction(int keyCode) {
        try {
            return ScreenManager.getCanvas().getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The focused item gets the command first, then the listener. */
    private void runCommand(Command command) {
        FormItem item = this.focused;
        if (item != null && item.handleCommand(command)) {
            this.requestRepaint();
            return;
        }
        if (this.listener != null) {
            this.listener.onCommand(command, item, this);
        }
    }

    // ---- look

    public void setCompact(boolean state) {
        this.compact = state;
    }

    public void setInset(boolean state) {
        this.inset = state;
    }

    public void setAlignment(short value) {
        this.alignment = value;
    }

    public void setStyle(short value) {
        this.style = value;
    }

    public void setBackgroundImage(int iconId) {
        this.backgroundImage = iconId;
    }

    public void clearBackgroundImage() {
        this.backgroundImage = -1;
    }

    /**
     * Back to the start of the screen: its top shown, no tag, no menu open. Its items and commands
     * stay (MailController resets its new-mail dialog once built, and the folder form before it
     * adds the loading status to it); clearItems and resetCommands take those away.
     */
    public void reset() {
        this.scrollY = 0;
        this.tag = null;
        this.menu = null;
    }

    /** Closes an open command menu. */
    public void hideOverlays(boolean repaint) {
        this.menu = null;
        if (repaint) {
            this.requestRepaint();
        }
    }

    public void dismissOverlays() {
        this.hideOverlays(true);
    }

    /** After millis the screen runs closeCommand by itself. */
    public void setTimeoutMillis(int millis) {
        this.timeoutMillis = millis;
    }

    /** The width left for an item's content. */
    public int getBottomInset() {
        return this.getScreenWidth() - this.getScrollbarInset() - 2 * this.margin();
    }

    public int getScrollbarInset() {
        return 4;
    }

    public void setTag(Object value) {
        this.tag = value;
    }

    public Object getTag() {
        return this.tag;
    }

    /** Leaves the display if this screen is current. */
    public void detach() {
        if (ScreenManager.getCurrent() == this) {
            ScreenManager.clearCurrent();
        }
    }

    private int margin() {
        return this.inset ? 4 * ALIGN_CENTER : ALIGN_CENTER;
    }

    private int gap() {
        return this.compact ? 0 : 2;
    }

    private int headerHeight() {
        return this.titleVisible && defaultKind == 2 && title != null ? boldFont.getHeight() + 4 : 0;
    }

    private int footerHeight() {
        return footerFont.getHeight() + 4;
    }

    private int viewHeight() {
        return this.getScreenHeight() - this.headerHeight() - this.footerHeight();
    }

    private void layoutIfShown() {
        if (ScreenManager.getCurrent() == this) {
            this.relayout();
        }
    }

    /**
     * Sizes the items: StringItems (words, labels, links) run on in a line and break after a
     * highlighted one; any other item takes a whole row.
     */
    public void relayout() {
        this.contentHeight = this.walk(true, null, null);
        if (this.focused != null) {
            this.scrollToItem(this.focused);
        }
    }

    /** The item's top in content coordinates, from the layout of relayout. */
    private int itemTop(FormItem target) {
        return this.walk(false, target, null);
    }

    /**
     * Walks the visible items in the layout of relayout, sizing them when size is set and painting
     * those in view when g is set. Returns the top of target, or the content height when target
     * is null.
     */
    private int walk(boolean size, FormItem target, Graphics g) {
        int w = this.getScreenWidth();
        int width = w - this.getScrollbarInset() - 2 * this.margin();
        int top = g == null ? 0 : this.headerHeight();
        int view = g == null ? 0 : this.viewHeight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (FormItem item = this.first; item != null; item = item.parent) {
            if (!item.visible) {
                if (size) {
                    item.width = 0;
                    item.height = 0;
                }
                continue;
            }
            boolean inline = item instanceof StringItem;
            if (size) {
                item.width = inline ? Math.min(item.getPreferredWidth(), width) : width;
                item.height = Math.max(item.getMinHeight(), item.getPreferredHeight());
            }
            if (x > 0 && (!inline || x + item.width > width)) {
                y += lineHeight + this.gap();
                x = 0;
                lineHeight = 0;
            }
            if (item == target) {
                return y;
            }
            int sy = top + y - this.scrollY;
            if (g != null && sy + item.height > top && sy < top + view) {
                g.setClip(0, top, w, view);
                g.clipRect(this.margin() + x, sy, item.width, item.height);
                g.translate(this.margin() + x, sy);
                item.paint(g, item == this.focused, true);
                g.translate(-(this.margin() + x), -sy);
            }
            x += item.width;
            lineHeight = Math.max(lineHeight, item.height);
            if (!inline || item.isHighlighted()) {
                y += lineHeight + this.gap();
                x = 0;
                lineHeight = 0;
            }
        }
        return target == null ? y + lineHeight : y;
    }

    protected void paintContent(Graphics g) {
        int w = this.getScreenWidth();
        int h = this.getScreenHeight();
        if (this.timeoutMillis > 0) {
            if (this.closeTime == 0) {
                this.closeTime = System.currentTimeMillis() + this.timeoutMillis;
                this.scheduleRepaint(this.timeoutMillis);
            } else if (System.currentTimeMillis() >= this.closeTime) {
                this.timeoutMillis = 0;
                this.runCommand(closeCommand);
                return;
            }
        }
        g.setClip(0, 0, w, h);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, w, h);
        if (this.backgroundImage != -1) {
            Image image = MailUtils.getIcon(this.backgroundImage);
            if (image != null) {
                g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int top = this.headerHeight();
        int view = this.viewHeight();
        int width = w - this.getScrollbarInset() - 2 * this.margin();
        this.walk(false, null, g);
        g.setClip(0, 0, w, h);
        for (int i = 0; i < overlays.size(); i++) {
            FormItem overlay = (FormItem) overlays.elementAt(i);
            overlay.width = width;
            overlay.height = Math.max(overlay.getMinHeight(), overlay.getPreferredHeight());
            g.translate(this.margin(), top + view - overlay.height);
            overlay.paint(g, false, true);
            g.translate(-this.margin(), -(top + view - overlay.height));
        }
        if (this.contentHeight > view && view > 0) {
            g.setColor(scrollbarColor);
            g.fillRect(w - 3, top + this.scrollY * view / this.contentHeight, 2, view * view / this.contentHeight);
        }
        if (top > 0) {
            g.setColor(scrollbarColor);
            g.fillRect(0, 0, w, top);
            g.setColor(secondaryTextColor);
            g.setFont(boldFont);
            g.drawString(title, w / 2, 2, Graphics.HCENTER | Graphics.TOP);
        }
        this.paintFooter(g, w, h);
        if (this.menu != null) {
            this.paintMenu(g, w, h);
        }
    }

    private void paintFooter(Graphics g, int w, int h) {
        int fh = this.footerHeight();
        g.setColor(scrollbarColor);
        g.fillRect(0, h - fh, w, fh);
        g.setColor(secondaryTextColor);
        g.setFont(footerFont);
        if (this.menu != null) {
            g.drawString(selectCommand.getLabel(), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(cancelCommand.getLabel(), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        Command soft = this.softCommand();
        if (soft != null || this.focused != null || this.commands.size() > 0) {
            g.drawString(soft != null ? soft.getLabel() : LanguageStrings.getString(21), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (this.back != null) {
            g.drawString(this.back.getLabel(), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private void paintMenu(Graphics g, int w, int h) {
        int lh = defaultFont.getHeight() + 2;
        int mh = lh * this.menu.length + 2;
        int my = h - this.footerHeight() - mh;
        // a menu taller than the screen scrolls to keep the focused command in view
        if (my + 1 + this.menuIndex * lh < 0) {
            my = -1 - this.menuIndex * lh;
        }
        g.setClip(0, 0, w, h - this.footerHeight());
        g.setColor(backgroundColor);
        g.fillRect(0, my, w, mh);
        g.setColor(borderColor);
        g.drawRect(0, my, w - 1, mh - 1);
        g.setFont(defaultFont);
        for (int i = 0; i < this.menu.length; i++) {
            int y = my + 1 + i * lh;
            if (i == this.menuIndex) {
                g.setColor(scrollbarColor);
                g.fillRect(1, y, w - 2, lh);
                g.setColor(secondaryTextColor);
            } else {
                g.setColor(borderColor);
            }
            String label = this.menu[i].getLongLabel();
            g.drawString(label != null ? label : this.menu[i].getLabel(), 4, y + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void onKeyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.menu != null) {
            this.menuKey(keyCode, action);
        } else if (keyCode == KEY_SOFT_LEFT) {
            this.showMenu();
        } else if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_BACK) {
            this.simulateBackKey(true);
        } else if (this.focused != null && this.focused.handleKey(keyCode)) {
            this.relayout();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            this.moveFocus(action == Canvas.DOWN);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // the screen-level previous/next command (the message view's previous/next message)
            this.runCommand(action == Canvas.LEFT ? upCommand : downCommand);
        } else if (action == Canvas.FIRE) {
            this.fire();
        }
        this.requestRepaint();
    }

    private void menuKey(int keyCode, int action) {
        if (action == Canvas.UP) {
            this.menuIndex = (this.menuIndex + this.menu.length - 1) % this.menu.length;
        } else if (action == Canvas.DOWN) {
            this.menuIndex = (this.menuIndex + 1) % this.menu.length;
        } else if (action == Canvas.FIRE || keyCode == KEY_SOFT_LEFT) {
            Command picked = this.menu[this.menuIndex];
            this.menu = null;
            this.runCommand(picked);
        } else if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_BACK) {
            this.menu = null;
        }
    }

    /** The select key: the item's own command, else the listener's first if selectable, else the menu. */
    private void fire() {
        FormItem item = this.focused;
        Command[] own = item != null ? item.getCommands() : null;
        if (own != null && own.length > 0) {
            this.runCommand(own[0]);
            return;
        }
        Command[] offered = this.listener != null && item != null ? this.listener.getCommands(item, this) : null;
        if (this.listener != null && this.listener.isSelectable() && offered != null && offered.length > 0) {
            this.runCommand(offered[0]);
            return;
        }
        this.showMenu();
    }

    /** Moves the focus to the next focusable item, or scrolls when there is none in reach. */
    private void moveFocus(boolean down) {
        FormItem start = this.focused == null ? (down ? this.first : this.last) : (down ? this.focused.parent : this.focused.previous);
        FormItem target = this.nextFocusable(start, down);
        int view = this.viewHeight();
        if (target != null && (!this.scrollEnabled || Math.abs(this.itemTop(target) - this.scrollY) < view + view)) {
            this.setFocusedItem(target);
            return;
        }
        int step = view / 2;
        this.scrollY = Math.max(0, Math.min(this.scrollY + (down ? step : -step), Math.max(0, this.contentHeight - view)));
    }
}
