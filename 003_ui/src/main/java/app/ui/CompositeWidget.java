/*
 * Base for widgets with children. Update, reset, invalidate, focus, unfocus, key handling and the
 * count, collect and search walks first apply to this widget through super where it has a part,
 * then recurse over children in array order. load builds the children from the stream, and the
 * other methods dereference children, so load must run first.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class CompositeWidget
extends Widget {

    /**
     * Set by load with one slot per declared child that createItem returns a widget for; a child
     * of a type it does not know is left out.
     */
    public Widget[] children;

    public CompositeWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public void update() {
        for (int i=0;i<children.length;i++)
            children[i].update();
    }

    public void reset() {
        for (int i=0;i<children.length;i++)
            children[i].reset();
    }

    public void invalidate() {
        for (int i=0;i<children.length;i++)
            children[i].invalidate();
    }

    /**
     * Adds padLeft and wrapX, the offset subclasses use to move y into the content area.
     */
    public int withInsets(int value)
    {
        return value + style.padLeft + style.wrapX;
    }

    /**
     * True when item is a direct child or is accepted anywhere in a child's subtree; only after
     * that does it fall back to this widget's own rule.
     */
    public final boolean accepts(Widget item) {
        for (int i=0;i<children.length;i++) {
            Widget child = children[i];
            if (item == child)
                return true;
            if (child.accepts(item))
                return true;
        }
        return (super.accepts(item));
    }
    
    /**
     * Searches the whole subtree for a focused widget, not counting this one; GridWidget uses it
     * to find the cell that holds focus.
     */
    public final boolean hasActiveChild() {
        for (int i=0;i<children.length;i++) {
            Widget child = children[i];
            if (child.focused)
                return true;
            if (child instanceof CompositeWidget)
                if (((CompositeWidget)child).hasActiveChild())
                    return true;
        }
        return false;
    }    
    
    public int focusableCount() {
        int count = super.focusableCount();
        for (int i=0;i<children.length;i++)
            count += children[i].focusableCount();
        return count;
    }

    public final int selectableCount() {
        int count = super.selectableCount();
        for (int i=0;i<children.length;i++)
            count += children[i].selectableCount();
        return count;
    }

    /**
     * count is the next free slot. This widget's own entries go first, then each child appends
     * after the previous one and returns the new end, so arr fills in depth-first order.
     */
    public int collectFocusable(Widget[] arr, int count) {
        count = super.collectFocusable(arr, count);
        for (int i=0;i<children.length;i++)
            count = children[i].collectFocusable(arr, count);
        return count;
    }

    public final int collectSelectable(Widget[] arr, int count) {
        count = super.collectSelectable(arr, count);
        for (int i=0;i<children.length;i++)
            count = children[i].collectSelectable(arr, count);
        return count;
    }

    /**
     * If this widget itself reports focus, it is returned even when a child is also focused;
     * otherwise the first child, in order, that finds a focused widget wins.
     */
    public Widget findFocused() {
        // check we ourselves
        if (super.findFocused() != null)
            return this;

        // check all children
        Widget check;
        for (int i=0;i<children.length;i++) {
            if ((check = children[i].findFocused()) != null)
                return check;
        }

        // nothing
        return null;
    }

    public final Widget findFocusable() {
        // check we ourselves
        if (super.findFocusable() != null)
            return this;

        // check all children
        Widget check;
        for (int i=0;i<children.length;i++) {
            if ((check = children[i].findFocusable()) != null)
                return check;
        }
        
        // nothing
        return null;
    }

    public final int getOrder() {
        int order = super.getOrder();
        for (int i=0;i<children.length;i++)
            order += children[i].getOrder();
        return order;
    }

    public final int collectBranches(LabeledElement[] arr, int count) {
        count = super.collectBranches(arr, count);
        for (int i=0;i<children.length;i++)
            count = children[i].collectBranches(arr,count);
        return count;
    }

    public void focus() {
        super.focus();
        for (int i=0;i<children.length;i++)
            children[i].focus();
    }

    public void unfocus() {
        super.unfocus();
        for (int i=0;i<children.length;i++)
            children[i].unfocus();
    }

    public void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);

        // create content widgets
        byte count = input.readByte();
        children = new Widget[count];
        int loaded = 0;
        for (int i=0;i<count;i++) {
            Widget item;
            // The type byte is read first, and each created child then loads its own data at once,
            // so child records are read in sequence.
            if ((item = source.createItem(input.readByte(), owner, null, this, input)) != null) {
                children[loaded++] = item;
                item.load(source, owner, input);
            }
        }
        // Trims to the created children, so loops never meet a null slot; e.g. 5 declared and 4
        // created gives an array of length 4.
        if (loaded < count) {
            Widget[] declared = children;
            children = new Widget[loaded];
            System.arraycopy(declared, 0, children, 0, loaded);
        }
    }
    
    /**
     * The first child, in order, to return true ends the search; this widget's own handling runs
     * only if none does.
     */
    public boolean handleKey(int code, int type) {
        // let the children handle the key first
        for (int i=0;i<children.length;i++)
            if (children[i].handleKey(code, type)) return true;
        
        // send to normal widget
        return super.handleKey(code, type);
    }

}
