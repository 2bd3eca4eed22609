package emailapp.mail;

import java.util.Vector;

public final class ItemData {
    public String label;
    public String tooltip;
    public short alignment;
    public Vector children;
    public boolean enabled;
    public boolean visible;
    public int row;
    public int column;
    public int[] columnWidths;
    public short minWidth;
    public short maxWidth;
    public short flags;
    /** The message view's paging: how many parts are visible, the parts in all, the way the view
     * last moved (-1, 0, 1) and the length of the text fetched. */
    public int visibleCount;
    public int total;
    public int direction;
    public int length;

    /**
     * oidItem is not read. The constructor sets only alignment, to 0.
     */
    public ItemData(ImapCapabilities oidItem) {
        this.alignment = 0;
    }
}
