package javax.microedition.pim;

/** Stand-in for the JSR-75 contact list (see PIM). */
public interface ContactList extends PIMList {
    Contact createContact();
}
