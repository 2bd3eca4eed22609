package emailapp.mail;

/**
 * A folder entry whose message store is a MailboxData.
 */
public final class FolderItem extends ImapCapabilities {
    public String[][] cells;
    public int sortKey;

    public FolderItem(String oid, String description, int type, boolean plural) {
        super(oid, description, type, plural);
        // sortKey starts at -1, and cells stays null until the entry is filled in.
        this.sortKey = -1;
        this.cells = null;
    }

    protected final MessageStore createStore(int depth, ImapCapabilities parent) {
        return new MailboxData(this, depth, parent);
    }

    /**
     * Only oid, title, label and type reach the superclass, and fixed
     * values are passed for the other arguments.
     */
    public FolderItem(String oid, String title, String label, short order, short type, boolean atEnd, boolean loaded, boolean searchable, boolean offline, int i1, int i2, int depth) {
        super(oid, title, label, (short) 0, type, true, true, true, true, 0, 0, 0);
        this.sortKey = -1;
        this.cells = null;
    }
}
