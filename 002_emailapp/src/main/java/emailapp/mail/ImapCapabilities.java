package emailapp.mail;

/**
 * A folder (mailbox) of an account, with its message store. type: 0 inbox, 2 spam, 3 sent,
 * 5 trash, 6 saved, 7 any other server folder, 10 a box kept on the phone (drafts, offline sent).
 */
public class ImapCapabilities {
    /** Server name or local box id. */
    public String name;
    /** Label shown for the folder. */
    public String key;
    public short type;
    public short folderType;
    public short viewType;
    public int kind;
    public String accountName;
    /** Appended at the end of the account's folder list rather than after the first folder. */
    public boolean atEnd;
    public boolean afterFirst;
    public boolean primary;
    public boolean system;
    public boolean offline;
    public boolean loaded;
    public boolean cached;
    public boolean needsRefresh;
    public boolean modified;
    public boolean headersOnly;
    public boolean needsReset;
    public boolean countsUnread;
    public boolean locked;
    public boolean pending;
    public boolean resetOrder;
    public boolean reversed;
    public boolean searchable;
    private final int depth;
    private MessageStore store;

    /** A box kept on the phone, shown as label. */
    public ImapCapabilities(String id, String label, int type, boolean plural) {
        this.name = id;
        this.key = label;
        this.type = (short) type;
        this.atEnd = true;
        this.depth = 0;
    }

    /** A server folder; atEnd says whether it is appended to the folder list. */
    public ImapCapabilities(String name, String title, String label, short order, short type, boolean atEnd, boolean b2, boolean b3, boolean b4, int i1, int i2, int depth) {
        this.name = name;
        this.key = label;
        this.type = type;
        this.atEnd = atEnd;
        this.depth = depth;
    }

    protected MessageStore createStore(int depth, ImapCapabilities parent) {
        return new MessageStore(this, depth, parent);
    }

    /** The folder's messages, made on first use. */
    public final synchronized MessageStore getStore() {
        if (this.store == null) {
            this.store = this.createStore(this.depth, this);
        }
        return this.store;
    }

    public final synchronized void setStore(MessageStore messages) {
        this.store = messages;
    }

    public final String getDisplayName() {
        return this.key;
    }
}
