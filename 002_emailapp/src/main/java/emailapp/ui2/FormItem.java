/*
 * Abstract base for the items laid out on a MenuScreen. Subclasses supply painting, the size
 * queries and setSelected, and may override the key, command and show/hide hooks, whose defaults
 * do nothing or report the event as not handled. Items link to one another through parent,
 * previous, next and sibling, and owner refers to their MenuScreen. A press timer keeps an
 * interval in timeout and an absolute deadline, which startTimer and resetDeadline compute from
 * the system clock.
 */
package emailapp.ui2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem {
    protected FormItem parent;
    protected FormItem previous;
    protected short commandType = 0;
    private String text;
    protected int width;
    protected int height;
    public boolean selectable = true;
    public boolean visible = true;
    protected short layoutType = 0;
    protected short alignment = 1;
    protected boolean focusable;
    protected boolean highlighted;
    protected boolean hiddenState;
    protected boolean pressed;
    /**
     * The interval is in milliseconds, 1000 by default; deadline stays -1 until resetDeadline
     * first runs.
     */
    protected int timeout;
    private long deadline;
    public MenuScreen owner;
    public FormItem next;
    public FormItem sibling;

    public FormItem() {
        this.timeout = 1000;
        this.deadline = -1;
        this.next = null;
        this.sibling = null;
        this.highlighted = false;
        this.focusable = true;
        this.hiddenState = false;
        this.pressed = false;
    }

    protected abstract void paint(Graphics graphics, boolean focused, boolean enabled);

    public abstract int getPreferredWidth();

    public abstract int getMinHeight();

    public abstract int getPreferredHeight();

    public final short getCommandType() {
        return this.commandType;
    }

    final short getLayout() {
        return this.layoutType;
    }

    public final short getAlignment() {
        return this.alignment;
    }

    /**
     * The flags go into alignment, which getAlignment returns; layoutType, read by getLayout, is
     * not changed here.
     */
    public final void setLayout(short flags) {
        this.alignment = flags;
    }

    public final boolean isFocusable() {
        return this.focusable;
    }

    public final void setFocusable(boolean enabled) {
        this.focusable = enabled;
    }

    final boolean isHighlighted() {
        return this.highlighted;
    }

    public final void setHighlighted(boolean enabled) {
        this.highlighted = enabled;
    }

    final boolean isPressed() {
        return this.pressed;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /**
     * Marks the item pressed and sets a new deadline; called with 500 at clock time t, it sets the
     * deadline to t + 500.
     */
    protected final void startTimer(int interval) {
        this.pressed = true;
        this.timeout = interval;
        this.resetDeadline();
    }

    final int getTimeout() {
        return this.timeout;
    }

    public final long getDeadline() {
        return this.deadline;
    }

    protected final void resetDeadline() {
        this.deadline = System.currentTimeMillis() + (long) this.timeout;
    }

    /**
     * Returning false means the key was not consumed, so the caller may handle it elsewhere.
     */
    protected boolean handleKey(int keyCode) {
        return false;
    }

    public boolean handleKeyRelease(int keyCode) {
        return false;
    }

    protected boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    /**
     * null means the item adds no commands.
     */
    protected Command[] getCommands() {
        return null;
    }

    protected boolean handleCommand(Command command) {
        return false;
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected abstract void setSelected(boolean state);

    public final FormItem getParent() {
        return this.parent;
    }

    final boolean isHiddenState() {
        return this.hiddenState;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
