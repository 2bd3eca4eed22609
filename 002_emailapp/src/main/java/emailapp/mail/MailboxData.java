/*
 * Adds four per-row arrays (cells, titles, values and heights) to the row storage of its
 * MessageStore superclass, and appends them to what rows() returns.
 */
package emailapp.mail;

import java.util.Vector;

public final class MailboxData extends MessageStore {
    public int scrollOffset;
    public int selectedColumn;
    public int lastIndex;
    public Vector[] rowCells;
    public String[] rowTitles;
    public String[] rowValues;
    public int[] rowHeights;

    public MailboxData(FolderItem oid, int depth, ImapCapabilities parent) {
        super(oid, depth, parent);
        this.scrollOffset = -1;
        this.selectedColumn = -1;
        this.lastIndex = -1;

    }

    public final synchronized void prepare() {
        // The superclass prepares first; then each array is sized by super.rowCount, giving one
        // slot per row.
        super.prepare();
        this.rowCells = new Vector[super.rowCount];
        this.rowTitles = new String[super.rowCount];
        this.rowValues = new String[super.rowCount];
        this.rowHeights = new int[super.rowCount];
    }

    protected final Object[] rows() {
        Object[] rows = super.rows();
        // The four arrays go after the superclass's entries, in the order cells, titles, values,
        // heights; any code that reads them by position depends on this order.
        Object[] all = new Object[rows.length + 4];
        System.arraycopy(rows, 0, all, 0, rows.length);
        all[rows.length] = this.rowCells;
        all[rows.length + 1] = this.rowTitles;
        all[rows.length + 2] = this.rowValues;
        all[rows.length + 3] = this.rowHeights;
        return all;
    }
}
