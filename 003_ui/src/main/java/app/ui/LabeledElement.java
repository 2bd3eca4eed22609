/*
 * Abstract widget that adds a caption, a hint and an enabled flag, read from the stream after the
 * superclass fields, and reports itself as a single branch of order 1.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class LabeledElement extends Widget {
    public String caption;
    public String hint;
    public boolean enabled = true;

    public LabeledElement(BrowserCanvas canvas, CompositeWidget parent) {
        super(canvas, parent);
    }

    public final int getOrder() {
        return 1;
    }

    /**
     * Stores itself at index and returns the next free slot.
     */
    public final int collectBranches(LabeledElement[] elements, int index) {
        elements[index] = this;
        return index + 1;
    }

    public boolean isSelectable() {
        return false;
    }

    public void load(MmlDocument document, BrowserCanvas canvas, DataInputStream in) throws IOException {
        super.load(document, canvas, in);
        this.caption = in.readUTF();
        // An empty caption is kept as null.
        if (this.caption.length() == 0) {
            this.caption = null;
        }

        this.hint = in.readUTF();
        this.enabled = in.readBoolean();
    }

    public final FormItem findParentPanel() {
        Widget widget = this;

        // The walk starts from the parent, so only an ancestor FormItem is returned, never this
        // element; the result is null when there is none.
        while (widget != null) {
            if ((widget = widget.parent) instanceof FormItem) {
                return (FormItem) widget;
            }
        }

        return null;
    }

    public final void refreshParent() {
        FormItem panel = this.findParentPanel();
        if (panel != null) {
            panel.submit();
        }

    }
}
