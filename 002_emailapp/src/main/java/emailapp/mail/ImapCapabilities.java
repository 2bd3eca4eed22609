package emailapp.mail;

import emailapp.storage.FileStore;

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

    /**
     * A server folder; atEnd says whether it is appended to the folder list, loaded whether it can
     * be shown as it is, offline that its read marks are stored at the server (applyFlag).
     */
    public ImapCapabilities(String name, String title, String label, short order, short type, boolean atEnd, boolean loaded, boolean searchable, boolean offline, int i1, int i2, int depth) {
        this.name = name;
        this.key = label;
        this.type = type;
        this.atEnd = atEnd;
        this.loaded = loaded;
        this.searchable = searchable;
        this.offline = offline;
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

    /** Marks the folder as used: its cached list is saved again. */
    public final void touch() {
        this.modified = true;
    }

    /** The folder is the trash. */
    public final boolean hasTrash() {
        return this.type == 5;
    }

    /** The folder is the spam folder. */
    public final boolean hasSpam() {
        return this.type == 2;
    }

    /** Uses messages as the folder's store, emptied if it has no rows yet. */
    public final void load(MessageStore messages) {
        this.setStore(messages);
        if (messages.keys == null) {
            messages.prepare();
        }
        this.loaded = true;
    }

    /** Options of the box's records; a box in RMS has none. */
    public final Object getStoreOptions() {
        return null;
    }

    /** Nothing of the boxes is kept between loads. */
    public static void releaseCache() {
    }

    public static String headerKey(String uid, String boxKey) {
        return boxKey + "\nH\n" + uid;
    }

    public static String bodyKey(String uid, String boxKey) {
        return boxKey + "\nB\n" + uid;
    }

    /** Writes the uid list of the box under boxKey. */
    public final void save(FileStore store, String boxKey) {
        MessageStore messages = this.getStore();
        String[] uids = new String[messages.size];
        System.arraycopy(messages.keys == null ? uids : messages.keys, 0, uids, 0, uids.length);
        store.remove(boxKey);
        store.writeList(boxKey, uids);
    }

    /** Reads the box saved under boxKey: its uids, headers and bodies. */
    public final void load(FileStore store, int limit, boolean withBodies, String boxKey, Object options) {
        MessageStore messages = this.getStore();
        messages.prepare();
        String[] uids = store.readList(boxKey);
        for (int i = 0; uids != null && i < uids.length && i < messages.rowCount; i++) {
            String[] header = store.readList(headerKey(uids[i], boxKey));
            if (header == null || !messages.reserveSlot(i, uids[i])) {
                continue;
            }
            messages.subjects[i] = header[0];
            messages.fromNames[i] = header[1];
            messages.fromAddresses[i] = header[2];
            messages.dates[i] = header[3];
            messages.readStates[i] = (short) MailUtils.toInt(header[4], 0);
            messages.toAddresses[i] = MailUtils.toVector(emailapp.util.MailUtils.split(header[5], ',', false));
            messages.toNames[i] = messages.toAddresses[i];
            messages.ccAddresses[i] = MailUtils.toVector(emailapp.util.MailUtils.split(header[6], ',', false));
            messages.ccNames[i] = messages.ccAddresses[i];
            messages.bccAddresses[i] = MailUtils.toVector(emailapp.util.MailUtils.split(header[7], ',', false));
            messages.bccNames[i] = messages.bccAddresses[i];
            messages.size = i + 1;
            String[] body = withBodies ? store.readList(bodyKey(uids[i], boxKey)) : null;
            if (body != null) {
                messages.addPart(uids[i], body[0].length(), 0, "text/plain", true, body[0].length(), body[0], false, false);
            }
        }
        this.loaded = true;
    }

    /** Stores (or with remove, drops) the headers of the messages uids and the box's uid list. */
    public final void saveHeaders(FileStore store, String[] uids, boolean remove, String boxKey, Object options) {
        MessageStore messages = this.getStore();
        for (int i = 0; i < uids.length; i++) {
            int row = messages.indexOf(uids[i]);
            if (remove || row < 0) {
                store.remove(headerKey(uids[i], boxKey));
            } else {
                store.writeList(headerKey(uids[i], boxKey), new String[] { messages.subjects[row], messages.fromNames[row], messages.fromAddresses[row],
                        messages.dates[row], Integer.toString(messages.readStates[row]), join(messages.toAddresses[row]), join(messages.ccAddresses[row]),
                        join(messages.bccAddresses[row]) });
            }
        }
        if (remove) {
            String[] left = store.readList(boxKey);
            java.util.Vector kept = MailUtils.toVector(left == null ? new String[0] : left);
            for (int i = 0; i < uids.length; i++) {
                kept.removeElement(uids[i]);
            }
            store.writeList(boxKey, MailUtils.toArray(kept));
        } else {
            this.save(store, boxKey);
        }
    }

    /** Stores (or with remove, drops) the fetched bodies of the messages uids. */
    public final void saveMessages(FileStore store, java.util.Vector uids, boolean remove, boolean withList, String boxKey, Object options) {
        MessageStore messages = this.getStore();
        for (int i = 0; i < uids.size(); i++) {
            String uid = (String) uids.elementAt(i);
            int row = messages.indexOf(uid);
            if (remove || row < 0 || messages.parts[row] == null) {
                if (remove) {
                    store.remove(bodyKey(uid, boxKey));
                }
                continue;
            }
            store.writeList(bodyKey(uid, boxKey), new String[] { (String) messages.parts[row].children.elementAt(0) });
        }
    }

    /** Stores the message uid (header and body); false when the box does not hold it. */
    public final boolean saveMessage(FileStore store, String uid, String boxKey, Object options) {
        if (this.getStore().indexOf(uid) < 0) {
            return false;
        }
        this.saveHeaders(store, new String[] { uid }, false, boxKey, options);
        java.util.Vector one = new java.util.Vector();
        one.addElement(uid);
        this.saveMessages(store, one, false, false, boxKey, options);
        return true;
    }

    private static String join(java.util.Vector list) {
        return list == null ? "" : emailapp.util.MailUtils.join(MailUtils.toArray(list), ',', false);
    }
}
