/*
 * Holds contacts in memory: each field id maps to a Vector of values, and commit adds a contact to
 * the list only once.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The phone book of the PIM stand-in: contacts kept in memory for the run. NAME is a string
 * array (family, given, ...), EMAIL, TEL and FORMATTED_NAME are strings. A contact joins the list
 * when it is committed.
 */
final class MemoryContactList implements ContactList {
    private static final int NAME_SIZE = 5;
    private final Vector committed = new Vector();

    public Contact createContact() {
        return new MemoryContact();
    }

    public int getFieldDataType(int field) {
        return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public boolean isSupportedField(int field) {
        return field == Contact.EMAIL || field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return field == Contact.NAME && element >= 0 && element < NAME_SIZE;
    }

    public int stringArraySize(int field) {
        return field == Contact.NAME ? NAME_SIZE : 0;
    }

    public int[] getSupportedFields() {
        return new int[] { Contact.EMAIL, Contact.NAME, Contact.FORMATTED_NAME, Contact.TEL };
    }

    public synchronized Enumeration items() {
        Vector copy = new Vector();
        for (int i = 0; i < committed.size(); ++i) {
            copy.addElement(committed.elementAt(i));
        }
        return copy.elements();
    }

    /**
     * Does nothing, so the list stays usable afterwards; in JSR-75 a closed list throws
     * PIMException on later calls.
     */
    public void close() {
    }

    private synchronized void store(MemoryContact contact) {
        if (!committed.contains(contact)) {
            committed.addElement(contact);
        }
    }

    private final class MemoryContact implements Contact {
        private final Hashtable fields = new Hashtable();

        public PIMList getPIMList() {
            return MemoryContactList.this;
        }

        private Vector values(int field) {
            Vector values = (Vector) fields.get(new Integer(field));
            if (values == null) {
                values = new Vector();
                fields.put(new Integer(field), values);
            }
            return values;
        }

        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values(field).elementAt(index);
        }

        public void addString(int field, int attributes, String value) {
            values(field).addElement(value);
        }

        public void setString(int field, int index, int attributes, String value) {
            values(field).setElementAt(value, index);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            values(field).addElement(value);
        }

        public void commit() {
            store(this);
        }
    }
}
