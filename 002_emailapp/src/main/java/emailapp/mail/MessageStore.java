package emailapp.mail;

import java.util.Vector;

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
    // The rows as the session controller reads and fills them.
    public String[] serverIds;
    public String[] replyToAddresses;
    public String[] replyToNames;
    public Vector[] toAddresses;
    public Vector[] toNames;
    public boolean[] toTruncated;
    public int[] toCounts;
    public Vector[] ccAddresses;
    public Vector[] ccNames;
    public boolean[] ccTruncated;
    public int[] ccCounts;
    public Vector[] bccAddresses;
    public Vector[] bccNames;
    public boolean[] forwarded;
    public boolean[] answered;
    public int[] priorities;
    public String[] attachmentIds;
    public String[] attachmentNames;
    public String[] attachmentTypes;
    public String[] attachmentEncodings;
    public String[] attachmentSizes;
    public String[] attachmentPaths;
    public String[] bodyOffsets;
    public String[] bodyLengths;
    public Vector[] partIds;
    public Vector[] partNames;
    /** The fetched body text of each row. */
    public ItemData[] parts;
    /** The attachments (FileInfo) of each row. */
    public Vector[] attachments;
    /** The neighbouring pages of the folder's list. */
    public MessageStore previousPage;
    public MessageStore nextPage;
    public boolean trashVisible = true;
    public boolean spamVisible = true;
    /** Rows were added or changed since the list was last shown. */
    public boolean changed;
    /** The last page of the folder has been read. */
    public boolean complete;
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
        int n = this.rowCount;
        this.serverIds = new String[n];
        this.replyToAddresses = new String[n];
        this.replyToNames = new String[n];
        this.toAddresses = new Vector[n];
        this.toNames = new Vector[n];
        this.toTruncated = new boolean[n];
        this.toCounts = new int[n];
        this.ccAddresses = new Vector[n];
        this.ccNames = new Vector[n];
        this.ccTruncated = new boolean[n];
        this.ccCounts = new int[n];
        this.bccAddresses = new Vector[n];
        this.bccNames = new Vector[n];
        this.forwarded = new boolean[n];
        this.answered = new boolean[n];
        this.priorities = new int[n];
        this.attachmentIds = new String[n];
        this.attachmentNames = new String[n];
        this.attachmentTypes = new String[n];
        this.attachmentEncodings = new String[n];
        this.attachmentSizes = new String[n];
        this.attachmentPaths = new String[n];
        this.bodyOffsets = new String[n];
        this.bodyLengths = new String[n];
        this.partIds = new Vector[n];
        this.partNames = new Vector[n];
        this.parts = new ItemData[n];
        this.attachments = new Vector[n];
    }

    /** The row a new message goes in: the first unused one (rowCount when full). */
    public final int nextFreeIndex() {
        if (this.keys == null) {
            this.prepare();
        }
        return this.size;
    }

    /** Takes row index for uid; false when it is outside the rows. */
    public final boolean reserveSlot(int index, String uid) {
        if (this.keys == null) {
            this.prepare();
        }
        if (index < 0 || index >= this.rowCount) {
            return false;
        }
        this.keys[index] = uid;
        return true;
    }

    /** Drops row 0; the other rows move up one. */
    public synchronized void removeOldest() {
        Object[] rows = this.rows();
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(rows[i], 1, rows[i], 0, this.rowCount - 1);
        }
        this.size--;
    }

    /** Every row array, for moving rows. */
    protected Object[] rows() {
        return new Object[] { this.keys, this.subjects, this.fromNames, this.fromAddresses, this.dates, this.readStates, this.flagged, this.hasAttachments,
                this.serverIds, this.replyToAddresses, this.replyToNames, this.toAddresses, this.toNames, this.toTruncated, this.toCounts, this.ccAddresses,
                this.ccNames, this.ccTruncated, this.ccCounts, this.bccAddresses, this.bccNames, this.forwarded, this.answered, this.priorities,
                this.attachmentIds, this.attachmentNames, this.attachmentTypes, this.attachmentEncodings, this.attachmentSizes, this.attachmentPaths,
                this.bodyOffsets, this.bodyLengths, this.partIds, this.partNames, this.parts, this.attachments };
    }

    /** The rows changed: the list is shown anew. */
    public final void refresh(boolean changed, boolean reset, boolean all) {
        this.changed = true;
    }

    public final void setComplete(boolean complete, boolean unused) {
        this.complete = complete;
    }

    /**
     * How the page sits in the folder's list: 201 with only older pages after it, 202 with only
     * newer pages before it, 203 otherwise.
     */
    public final short pageMode() {
        if (this.previousPage != null && this.nextPage == null) {
            return 201;
        }
        if (this.nextPage != null && this.previousPage == null) {
            return 202;
        }
        return 203;
    }

    /**
     * Keeps text, the body of uid fetched up to fetchedEnd of total bytes, as the row's part.
     */
    public final ItemData addPart(String uid, int total, int index, String type, boolean complete, int fetchedEnd, String text, boolean b1, boolean b2) {
        int row = this.indexOf(uid);
        ItemData part = new ItemData(this.owner);
        part.children = new Vector();
        part.children.addElement(text);
        part.enabled = complete;
        if (row >= 0) {
            this.parts[row] = part;
        }
        return part;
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
