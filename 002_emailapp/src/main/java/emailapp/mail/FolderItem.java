package emailapp.mail;

/**
 * A folder entry whose message store is a MailboxData.
 */
public final class FolderItem extends MailFolder {
    public String[][] cells;
    public int sortKey;

    public FolderItem(String oid, String description, int type, boolean plural) {
        super(oid, description, type, plural);
        // sortKey starts at -1, and cells stays null until the entry is filled in.
        this.sortKey = -1;
        this.cells = null;
    }

    protected final MessageStore createStore(int depth, MailFolder parent) {
        return new MailboxData(this, depth, parent);
    }

    /**
     * Only oid, displayName, default_type and recurrenceRule reach the superclass, and fixed
     * values are passed for the other arguments.
     */
    public FolderItem(String oid, String displayName, String default_type, short basePrice, short recurrenceRule, boolean isAllDayEvent, boolean canReadValues, boolean canSearch, boolean isFocusTraversable, int tableCode, int keyGroup, int index) {
        super(oid, displayName, default_type, (short) 0, recurrenceRule, true, true, true, true, 0, 0, 0);
        this.sortKey = -1;
        this.cells = null;
    }
}
