package javax.microedition.pim;

/**
 * Stand-in for the device phone book (JSR-75 PIM), which no registry serves: one contact list
 * kept in memory for the run, with only the members the Email part (ContactEmailLinker) calls.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final String LIST_NAME = "Contacts";
    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    private final MemoryContactList contacts = new MemoryContactList();

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] { LIST_NAME } : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, LIST_NAME);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        return contacts;
    }
}
