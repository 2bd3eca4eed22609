/*
 * Keeps an ordered list of entries with one current selection, in one of two modes fixed by the
 * constructor. Without keys, entries are ImapCapabilities objects, also indexed by name in
 * itemsByName; addItem, replaceItem, reorder and findByType work on these, and addItem moves a
 * reserved-name item to the front. With keys, setValue stores each value at the same index as its
 * key in keys, and select finds it by key. removeItem, moveSelection (which also publishes the
 * selected entry's store) and getKeys serve both modes, while a static table filled by
 * putTranslation supplies descriptions for oids that arrive without one.
 */
package emailapp.mail;

import emailapp.core.ErrorClassifier;
import emailapp.lang.LanguageStrings;
import emailapp.util.MailUtils;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemList {
    public boolean dirty;
    /** Set once the phone's own folder has been added. */
    public boolean hasLocalFolder;
    /**
     * In mode 0 these are ImapCapabilities; in mode 1 they are String[][] or Vector values at the
     * same index as their key in keys.
     */
    private Vector items;
    private Vector keys;
    private Hashtable itemsByName;
    /**
     * An element of items or null; typed Object because mode 1 values are arrays or vectors.
     */
    private Object selected;
    /**
     * 0 means entries are ImapCapabilities, 1 means key/value pairs; addItem and replaceItem
     * refuse mode 1 and setValue ignores mode 0.
     */
    private int mode;
    /**
     * Becomes true once an item with the reserved first name, or "0", has been placed at index 0;
     * it changes where later items go.
     */
    private boolean hasSpecialItem;
    private static String[] reservedNames;
    /**
     * Static oid-to-description table shared by all lists, created on the first putTranslation
     * with room for 50 entries.
     */
    private static Hashtable translations;
    public static final int KEY_INDEX;
    public static final int VALUE_INDEX;
    public static final int PAIR_LENGTH;

    public ItemList(boolean withKeys) {
        this.hasSpecialItem = false;
        this.items = new Vector(1);
        this.itemsByName = new Hashtable(1);
        this.selected = null;
        this.dirty = false;

        if (withKeys) {
            // keys exists only in mode 1, so the key-based paths of indexOfKey, getKeys and select
            // need a list built with keys.
            this.keys = new Vector(1);
            this.mode = 1;
        } else {
            this.mode = 0;
        }
    }

    /**
     * Each type in order pulls its first matching item to the front, in that order; types with no
     * item are skipped. For example, items of types [5, 2, 7] with order [7, 5] become [7, 5, 2].
     */
    public final synchronized void reorder(short[] order) {
        Vector reordered = new Vector(this.items.size());
        int i = 0;

        while (i < order.length) {
            ImapCapabilities item = this.findByType(order[i]);
            if (item != null) {
                this.items.removeElement(item);
                reordered.addElement(item);
            }
            i++;
        }

        // Items not named by order follow, keeping their relative order.
        for (i = 0; i < this.items.size(); i++) {
            reordered.addElement(this.items.elementAt(i));
        }

        this.items = reordered;
    }

    public final synchronized ImapCapabilities addItem(ImapCapabilities item) {
        if (this.mode == 1) {
            return null;
        }
        // Type 4 items are never added and get null back, just as refused calls do.
        if (item.type == 4) {
            return null;
        }
        if (!this.hasSpecialItem) {
            // the reserved first name (or "0") goes to the front and becomes the selection
            if (!item.name.toLowerCase().equals(reservedNames[0]) && !item.name.equals("0")) {
                // Items that are not atEnd go directly behind the first entry and are marked
                // afterFirst; with fewer than two entries, appending puts them at the same index
                // 1, or at 0 in an empty list.
                if (!item.atEnd) {
                    if (this.items.size() > 1) {
                        item.afterFirst = true;
                        this.items.insertElementAt(item, 1);
                    } else {
                        this.items.addElement(item);
                    }
                } else {
                    this.items.addElement(item);
                }
            } else {
                item.primary = true;
                this.items.insertElementAt(item, 0);
                this.selected = this.items.elementAt(0);
                this.hasSpecialItem = true;
            }
        } else if (!item.atEnd) {
            if (this.items.size() > 0) {
                item.afterFirst = true;
                this.items.insertElementAt(item, 1);
            } else {
                this.items.addElement(item);
            }
        } else {
            // A duplicate name is refused only for atEnd items once the special item exists; in
            // the other branches the put below simply replaces the name's entry in itemsByName.
            ImapCapabilities existing = (ImapCapabilities)this.itemsByName.get(item.name);
            if (existing != null) {
                return null;
            }
            this.items.addElement(item);
        }

        this.itemsByName.put(item.name, item);
        if (this.selected == null) {
            this.selected = this.items.lastElement();
        }

        // Returns the last element, which is the added item only when it was appended; after an
        // insert at index 1 in a list of three, the old last item comes back.
        return (ImapCapabilities)this.items.lastElement();
    }

    public final synchronized ImapCapabilities replaceItem(ImapCapabilities item) {
        if (this.mode == 1) {
            return null;
        }
        // Only an item whose name is already present can be replaced, and it keeps the old item's
        // position.
        ImapCapabilities mailbox = (ImapCapabilities)this.itemsByName.get(item.name);
        if (mailbox != null) {
            int index = this.items.indexOf(mailbox);
            if (index > -1) {
                // Checked before the overwrite so the selection can be moved onto the new object
                // at the same index.
                boolean wasSelected = this.selected == this.items.elementAt(index);
                this.items.setElementAt(item, index);
                if (wasSelected) {
                    this.selected = this.items.elementAt(index);
                }

                this.itemsByName.remove(item.name);
                this.itemsByName.put(item.name, item);
                if (this.selected == null) {
                    this.selected = this.items.lastElement();
                }

                return item;
            }
        }

        return null;
    }

    /**
     * String[][] values are cleaned before they are stored: rows with an empty oid are dropped,
     * only the first row for each oid is kept, and an empty description is filled from translate.
     * For example, [["a","x"],["a","y"],["","z"]] is stored as [["a","x"]]. Vectors are stored
     * unchanged, and any other value type changes nothing.
     */
    public final synchronized void setValue(String key, Object value) {
        if (this.mode != 0) {
            Object processed = null;
            int index = this.keys.indexOf(key);
            if (value instanceof String[][]) {
                Vector oidItems = new Vector();
                if (value != null) {
                    String[][] source = (String[][])value;
                    Vector oids = new Vector();
                    int i = 0;

                    while (i < source.length) {
                        String oid = source[i][0];
                        if (!MailUtils.isEmpty(oid) && !oids.contains(oid)) {
                            oids.addElement(oid);
                            String description = source[i][1];
                            if (MailUtils.isEmpty(description)) {
                                // translate returns null for an oid missing from an existing
                                // table, so the stored description can be null.
                                description = translate(oid);
                            }

                            String[] item = new String[2];
                            item[0] = oid;
                            item[1] = description;
                            oidItems.addElement(item);
                        }
                        i++;
                    }
                }

                String[][] result = new String[oidItems.size()][];
                for (int i = 0; i < oidItems.size(); i++) {
                    result[i] = (String[])oidItems.elementAt(i);
                }
                processed = result;
            } else if (value instanceof Vector) {
                processed = value;
            }
            if (processed != null) {
                // A new key is appended to keys and to items together, which keeps the two vectors
                // index-aligned.
                if (index == -1) {
                    this.items.addElement(processed);
                    this.keys.addElement(key);
                } else {
                    this.items.setElementAt(processed, index);
                }

                if (this.selected == null) {
                    this.selected = this.items.lastElement();
                }
            }
        }
    }

    /**
     * A description equal to the oid is stored as the placeholder string 149, and null becomes "".
     * An existing entry is overwritten only while it still holds the placeholder, so the first
     * real description wins. For example, ("x","x") stores the placeholder, ("x","Inbox") then
     * replaces it, and a later ("x","Other") is ignored.
     */
    public static void putTranslation(String oid, String description) {
        if (!MailUtils.isEmpty(oid)) {
            if (translations == null) {
                translations = new Hashtable(50);
            }
            String placeholder = LanguageStrings.getString(149);
            if (description == null) {
                description = "";
            }
            if (description.equals(oid)) {
                description = placeholder;
            }
            Object existing = translations.get(oid);
            if (existing == null) {
                translations.put(oid, description);
            } else if (((String)existing).equals(placeholder)) {
                translations.put(oid, description);
            }
        }
    }

    public static String translate(String oid) {
        // Without a table, or for an empty oid, the placeholder comes back; otherwise it is
        // Hashtable.get, which gives null for an unknown oid.
        return translations != null && !MailUtils.isEmpty(oid) ? (String)translations.get(oid) : LanguageStrings.getString(149);
    }

    /**
     * Both indexes are taken before removal. If the removed item was selected, the selection moves
     * to the item before it, or to null when it was first. For example, removing selected B from
     * [A, B, C] selects A, and removing selected A selects nothing. The return value is the
     * selection after removal.
     */
    public final synchronized ImapCapabilities removeItem(ImapCapabilities item) {
        int selectedIndex = this.items.indexOf(item);
        int index = this.items.indexOf(item);
        if (selectedIndex > -1) {
            this.items.removeElement(item);
            this.itemsByName.remove(item.name);
            if (item.equals(this.selected)) {
                if (index > 0) {
                    this.selected = (ImapCapabilities)this.items.elementAt(index - 1);
                } else {
                    this.selected = null;
                }
            }

            return (ImapCapabilities)this.selected;
        } else {
            return null;
        }
    }

    public final synchronized void moveSelection(int delta) {
        if (this.selected != null) {
            int index = this.items.indexOf(this.selected);
            if (delta < 0) {
                // A negative step is turned into the equivalent forward step. With 5 entries and
                // index 0, delta -1 becomes 4, and (0 + 4) % 5 selects the last entry.
                delta = this.items.size() + delta;
            }
            int newIndex = (index + delta) % this.items.size();
            this.selected = this.items.elementAt(newIndex);
            MessageStore selectedItem = this.selected instanceof ImapCapabilities ? ((ImapCapabilities)this.selected).getStore() : null;
            if (selectedItem != null) {
                // Only ImapCapabilities entries with a non-null store are published; mode 1 values
                // are selected silently.
                MessageStore.publish(selectedItem);
            }
        }
    }

    public final synchronized ImapCapabilities first() {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when the list is empty.
        return (ImapCapabilities)this.items.elementAt(0);
    }

    public final synchronized ImapCapabilities getSelected() {
        return (ImapCapabilities)this.selected;
    }

    public final synchronized Object getSelectedObject() {
        return this.selected;
    }

    /**
     * Mode 0 compares against each item's key field and mode 1 against the keys vector; when
     * nothing matches, the selected index is returned instead, which is -1 when nothing is
     * selected.
     */
    public final synchronized int indexOfKey(String key) {
        int i;
        if (this.mode == 0) {
            for (i = 0; i < this.items.size(); ++i) {
                if (key.compareTo(((ImapCapabilities)this.items.elementAt(i)).key) == 0) {
                    return i;
                }
            }
        } else {
            for (i = 0; i < this.items.size(); ++i) {
                if (key.compareTo((String)this.keys.elementAt(i)) == 0) {
                    return i;
                }
            }
        }
        return this.getSelectedIndex();
    }

    public final synchronized int getSelectedIndex() {
        return this.items == null ? -1 : this.items.indexOf(selected);
    }

    public final synchronized ImapCapabilities findByType(short type) {
        for(int i = 0; i < items.size(); i++) {
            ImapCapabilities item = (ImapCapabilities)this.items.elementAt(i);
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    public final synchronized String[] getKeys() {
        String[] result = new String[this.items.size()];
        int i;
        if (this.mode == 0) {
            for(i = 0; i < result.length; i++) {
                result[i] = ((ImapCapabilities)this.items.elementAt(i)).key;
            }
        } else {
            for(i = 0; i < result.length; i++) {
                result[i] = (String)this.keys.elementAt(i);
            }
        }
        return result;
    }

    public final synchronized String[] getLocalizedKeys() {
        // getKeys builds a new array, so the swaps below never touch the list; five lookups are
        // each replaced by their counterpart, and every other key passes through as it is.
        String[] result = this.getKeys();
        for(int i = 0; i < result.length; i++) {
            String oid = result[i];
            if (oid.equals(LanguageStrings.lookupString(LanguageStrings.keyTable1))) {
                oid = LanguageStrings.lookupString(LanguageStrings.keyTable14);
            } else if (oid.equals(LanguageStrings.lookupString(LanguageStrings.keyTable0))) {
                oid = LanguageStrings.lookupString(LanguageStrings.keyTable13);
            } else if (oid.equals(LanguageStrings.lookupString(LanguageStrings.keyTable2))) {
                oid = LanguageStrings.lookupString(LanguageStrings.keyTable15);
            } else if (oid.equals(LanguageStrings.lookupString(LanguageStrings.keyTable4))) {
                oid = LanguageStrings.lookupString(LanguageStrings.keyTable16);
            } else if (oid.equals(LanguageStrings.lookupString(LanguageStrings.keyTable5))) {
                oid = LanguageStrings.lookupString(LanguageStrings.keyTable17);
            }
            result[i] = oid;
        }
        return result;
    }

    public final synchronized void select(String oid) {
        // An oid missing from keys gives -1, so the selection stays unchanged.
        int index = this.keys.indexOf(oid);
        if (index >= 0 && index < this.items.size()) {
            this.selected = this.items.elementAt(index);
        }
    }

    static {
        reservedNames = ErrorClassifier.messages;
        // These index constants describe the [oid, description] pairs that setValue builds:
        // position 0, position 1 and a length of 2.
        KEY_INDEX = 0;
        VALUE_INDEX = KEY_INDEX + 1;
        PAIR_LENGTH = VALUE_INDEX + 1;
    }
}
