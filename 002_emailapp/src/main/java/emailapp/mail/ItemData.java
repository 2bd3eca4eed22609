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

    /**
     * oidItem is not read. The constructor sets only alignment, to 0.
     */
    public ItemData(ImapCapabilities oidItem) {
        this.alignment = 0;
    }
}
