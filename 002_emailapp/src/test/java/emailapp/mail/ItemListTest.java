/*
 * Checks how ItemList orders folders. The first item added is selected, and an INBOX added later
 * moves to the front and takes the selection. Outbox and a second Trash are refused with null.
 * reorder moves the named types to the front in the order given. moveSelection wraps around the
 * list.
 */
package emailapp.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import emailapp.EmailDevice;
import org.junit.Test;

// Folder list order: the inbox first, server folders in arrival order, refused types and
// duplicates, reordering by type and wrapping selection.
public class ItemListTest {

    /**
     * Uses the name for all three strings and casts the type to short; the FolderItem is returned
     * as an ImapCapabilities.
     */
    private static ImapCapabilities folder(String name, int type) {
        return new FolderItem(name, name, name, (short) 0, (short) type, true, true, true, true, 0, 0, 0);
    }

    /**
     * Joins the keys with commas, so an empty list gives "".
     */
    private static String names(ItemList list) {
        StringBuffer b = new StringBuffer();
        String[] keys = list.getKeys();
        for (int i = 0; i < keys.length; i++) {
            b.append(i == 0 ? "" : ",").append(keys[i]);
        }
        return b.toString();
    }

    @Test
    public void inboxFirstOthersInOrder() throws Exception {
        EmailDevice.start();
        ItemList list = new ItemList(false);
        ImapCapabilities sent = list.addItem(folder("Sent", 3));
        assertSame(sent, list.getSelected());
        list.addItem(folder("Trash", 5));
        ImapCapabilities inbox = folder("INBOX", 0);
        list.addItem(inbox);
        assertSame(inbox, list.first());
        assertSame(inbox, list.getSelected());
        // A refused add returns null and leaves the list unchanged, as the final names check
        // shows.
        assertNull(list.addItem(folder("Outbox", 4)));
        assertNull(list.addItem(folder("Trash", 5)));
        // Built with the four-argument constructor, this item is appended after the server
        // folders.
        list.addItem(new FolderItem("drafts", "Drafts", 10, false));
        assertEquals("INBOX,Sent,Trash,Drafts", names(list));
    }

    @Test
    public void folderNotAtEndAndRemovals() throws Exception {
        EmailDevice.start();
        ItemList list = new ItemList(false);
        // Built directly as an ImapCapabilities, with the sixth argument false, unlike the helper;
        // addItem returns that same object.
        ImapCapabilities sent = new ImapCapabilities("Sent", "Sent", "Sent", (short) 0, (short) 3, false, true, true, true, 0, 0, 0);
        assertSame(sent, list.addItem(sent));
        list.addItem(folder("Trash", 5));
        assertEquals("Sent,Trash", names(list));
        // removeItem returns null for both the given item and the current first one, and the list
        // ends up empty.
        assertNull(list.removeItem(sent));
        assertNull(list.removeItem(list.first()));
        assertEquals("", names(list));
    }

    @Test
    public void reorderByTypeAndWrapSelection() throws Exception {
        EmailDevice.start();
        ItemList list = new ItemList(false);
        list.addItem(folder("INBOX", 0));
        list.addItem(folder("Sent", 3));
        list.addItem(folder("Spam", 2));
        list.addItem(folder("Trash", 5));
        // Types 5 and 2 go to the front in that order; INBOX and Sent keep their relative order.
        // The selection stays on INBOX, which is now at index 2.
        list.reorder(new short[] { 5, 2 });
        assertEquals("Trash,Spam,INBOX,Sent", names(list));
        assertEquals(2, list.getSelectedIndex());
        // Over 4 items: 2 - 3 = -1 wraps to 3, then 3 + 2 = 5 wraps to 1.
        list.moveSelection(-3);
        assertEquals(3, list.getSelectedIndex());
        list.moveSelection(2);
        assertEquals(1, list.getSelectedIndex());
    }
}
