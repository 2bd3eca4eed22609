package emailapp.mail;

/**
 * The messages of a folder, one row each in parallel arrays of rowCount rows.
 */
public class MessageStore {
    public final ImapCapabilities owner;
    public final ImapCapabilities parent;
    public final int depth;
    /** Rows the arrays hold; prepare() sizes them. */
    public int rowCount = 10;
    public int size;
    public int selectedIndex = -1;
    public String[] keys;
    public String[] subjects;
    public String[] fromNames;
    public String[] fromAddresses;
    public String[] dates;
    public short[] readStates;
    public boolean[] flagged;
    public boolean[] hasAttachments;
    /** The store of the folder last selected in a folder list. */
    private static MessageStore published;

    public MessageStore(ImapCapabilities owner, int depth, ImapCapabilities parent) {
        this.owner = owner;
        this.depth = depth;
        this.parent = parent;
    }

    public static void publish(MessageStore store) {
        published = store;
    }

    /** Empties the store with rowCount rows. */
    public synchronized void prepare() {
        this.size = 0;
        this.selectedIndex = -1;
        this.keys = new String[this.rowCount];
        this.subjects = new String[this.rowCount];
        this.fromNames = new String[this.rowCount];
        this.fromAddresses = new String[this.rowCount];
        this.dates = new String[this.rowCount];
        this.readStates = new short[this.rowCount];
        this.flagged = new boolean[this.rowCount];
        this.hasAttachments = new boolean[this.rowCount];
    }

    public final int size() {
        return this.size;
    }

    /** The key of row index, or null outside the rows. */
    public final String keyAt(int index) {
        return index >= 0 && index < this.size ? this.keys[index] : null;
    }

    /** The row of key, or -1. */
    public final int indexOf(String key) {
        for (int i = 0; i < this.size; i++) {
            if (this.keys[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
