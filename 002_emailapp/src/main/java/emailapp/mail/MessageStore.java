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
    // The rows as the screens read them besides the ones above.
    /** Marked for a command on several messages (delete, move). */
    public boolean[] markedFlags;
    /** 1 a row whose name is its value, 2 a sent row named by its recipients; 0 by its sender. */
    public int[] types;
    public String[] values;
    /** The row's text when it has no subject. */
    public String[] fallbackValues;
    /** The row's second line when two lines are shown. */
    public String[] bottomLabels;
    /** The folder this row came from and its read-receipt request ("1"). */
    public String[] folders;
    public String[] receiptFlags;
    /** The addresses (keys) and names (values) of a recipients list box. */
    public Vector[] keyLists;
    public Vector[] valueLists;
    /** The rows carry a star column. */
    public boolean hasExtra;
    /** The page the list moves to (advance). */
    public MessageStore neighbor;
    /** Where the next load starts: its key, the row of that key in the neighbouring page and the way. */
    public String anchorKey = "";
    public int anchorPosition = -1;
    public boolean forward;
    /** Loads tried since the rows were emptied. */
    public int loadAttempts;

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
        this.markedFlags = new boolean[n];
        this.types = new int[n];
        this.values = new String[n];
        this.fallbackValues = new String[n];
        this.bottomLabels = new String[n];
        this.folders = new String[n];
        this.receiptFlags = new String[n];
        this.keyLists = new Vector[n];
        this.valueLists = new Vector[n];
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
                this.bodyOffsets, this.bodyLengths, this.partIds, this.partNames, this.parts, this.attachments, this.markedFlags, this.types,
                this.values, this.fallbackValues, this.bottomLabels, this.folders, this.receiptFlags, this.keyLists, this.valueLists };
    }

    /** The rows changed: the list is shown anew; reset drops the rows, so the next show loads the folder again. */
    public final void refresh(boolean changed, boolean reset, boolean all) {
        this.changed = true;
        if (reset) {
            this.reset(0);
        }
    }

    /**
     * A full page that did not reach the end of the folder gets an empty neighbour page in the way
     * it was read (newer for 202, older otherwise), which the folder's Older/Newer row opens.
     */
    public final void setComplete(boolean complete, boolean unused) {
        this.complete = complete;
        if (complete || this.size < this.rowCount) {
            return;
        }
        boolean newer = this.pageMode() == 202;
        if ((newer ? this.previousPage : this.nextPage) == null) {
            MessageStore page = this.owner.createStore(this.depth, this.parent);
            if (newer) {
                this.previousPage = page;
                page.nextPage = this;
            } else {
                this.nextPage = page;
                page.previousPage = this;
            }
        }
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
        ItemData last = row >= 0 ? this.parts[row] : null;
        ItemData part = new ItemData(this.owner);
        part.children = new Vector();
        part.children.addElement(text);
        // Paging of the view (MailController 4102): columnWidths holds the start offset of each
        // part, and of the next one while the text goes on; a move keeps the part it came from.
        int k = 0;
        part.columnWidths = new int[] { 0 };
        if (last != null && last.columnWidths != null && last.direction != 0) {
            part.columnWidths = last.columnWidths;
            part.direction = last.direction;
            k = last.direction > 0 ? last.row + last.visibleCount : last.row - 1;
            if (last.direction > 0) {
                part.children.insertElementAt(last.children.lastElement(), 0);
            } else {
                part.children.addElement(last.children.firstElement());
            }
        }
        if (!complete && k + 1 == part.columnWidths.length) {
            int[] offsets = new int[k + 2];
            System.arraycopy(part.columnWidths, 0, offsets, 0, k + 1);
            offsets[k + 1] = fetchedEnd;
            part.columnWidths = offsets;
        }
        part.visibleCount = part.children.size();
        part.row = part.direction > 0 ? k - part.visibleCount + 1 : k;
        part.total = part.columnWidths.length;
        part.length = index;
        // the composer reopens a draft's text from the part's tooltip
        part.tooltip = text;
        // ImapSessionController keeps an incomplete text in the record store: its first part only
        part.enabled = complete || k > 0;
        if (row >= 0) {
            this.parts[row] = part;
        }
        return part;
    }

    public final int size() {
        return this.size;
    }

    public final boolean hasMessages() {
        return this.size > 0;
    }

    /** Selects the row of key and gives it (-1 when the page does not hold it). */
    public final int positionOf(String key) {
        this.selectedIndex = this.indexOf(key);
        return this.selectedIndex;
    }

    /** Empties the rows from index on; the next show loads them again. */
    public final void reset(int index) {
        this.size = index < this.size ? index : this.size;
        this.loadAttempts = 0;
        this.changed = true;
    }

    /** Moves the folder to its older (true) or newer page: the next show loads it unless it holds rows. */
    public final void loadPage(boolean older) {
        this.owner.setStore(older ? this.nextPage : this.previousPage);
    }

    /** Whether a previous and a next page can be reached. */
    public final boolean[] getNavigationFlags() {
        return new boolean[] { this.previousPage != null, this.nextPage != null };
    }

    /** The neighbour becomes the next (true) or the previous page. */
    public final void advance(boolean next) {
        this.neighbor = next ? this.nextPage : this.previousPage;
    }

    /** The keys of the marked rows; null when none is marked (the callers then take the focused row). */
    public final String[] getSelected() {
        Vector keys = new Vector();
        for (int i = 0; i < this.size; i++) {
            if (this.markedFlags[i]) {
                keys.addElement(this.keys[i]);
            }
        }
        String[] selected = new String[keys.size()];
        keys.copyInto(selected);
        return selected.length == 0 ? null : selected;
    }

    public final int getSelectedCount() {
        String[] selected = this.getSelected();
        return selected == null ? 0 : selected.length;
    }

    public final void clearSelection() {
        for (int i = 0; i < this.size; i++) {
            this.markedFlags[i] = false;
        }
    }

    public final void setMarked(boolean[] flags, int index, boolean state) {
        flags[index] = state;
        this.changed = true;
    }

    public final void setStarred(int index, boolean state) {
        this.flagged[index] = state;
        this.changed = true;
    }

    /** Keeps the rows as they are and the starred and marked flags with them (sync). */
    public final void syncItems(boolean changed, boolean reset, boolean all) {
        this.refresh(changed, reset, all);
    }

    // ---- one message by key

    public final String getSender(String key) {
        int row = this.indexOf(key);
        return row < 0 ? null : this.fromAddresses[row];
    }

    /** The address replies go to when the message names one (reply-to), else null or "". */
    public final String getReplyTo(String key) {
        int row = this.indexOf(key);
        return row < 0 ? null : this.replyToAddresses[row];
    }

    public final String getName(String key) {
        int row = this.indexOf(key);
        return row < 0 ? null : this.fromNames[row];
    }

    public final String getSubject(String key) {
        int row = this.indexOf(key);
        return row < 0 ? null : this.subjects[row];
    }

    /** The fetched body part (text and paging) of the message, or null before it is fetched. */
    public final ItemData getItem(String key) {
        int row = this.indexOf(key);
        return row < 0 ? null : this.parts[row];
    }

    /**
     * The text the composer puts in its subject field (item 3, sent as the Subject): the
     * message's subject, which a reply or forward takes after its prefix and a draft reopens with.
     */
    public final String getBody(String key) {
        String subject = this.getSubject(key);
        return subject == null ? "" : subject;
    }

    public final Vector getAttachments(String key) {
        int row = this.indexOf(key);
        return row < 0 || this.attachments[row] == null ? new Vector() : this.attachments[row];
    }

    public final Vector getToVector(String key) {
        int row = this.indexOf(key);
        return row < 0 || this.toAddresses[row] == null ? new Vector() : this.toAddresses[row];
    }

    public final Vector getCcVector(String key) {
        int row = this.indexOf(key);
        return row < 0 || this.ccAddresses[row] == null ? new Vector() : this.ccAddresses[row];
    }

    public final Vector getBccVector(String key) {
        int row = this.indexOf(key);
        return row < 0 || this.bccAddresses[row] == null ? new Vector() : this.bccAddresses[row];
    }

    public final String getFolder(String key) {
        int row = this.indexOf(key);
        return row < 0 || this.folders[row] == null ? this.owner.name : this.folders[row];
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
