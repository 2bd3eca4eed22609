/*
 * Checks the rules that reading mail rests on. A message body is added part by part into a view
 * that shows at most two parts and slides by the direction set before each add. Navigator's
 * argument arrays decide what follows a fetch. linkify marks www and http addresses once each. An
 * attachment is downloadable only once it has a name and a size under the limit.
 */
package emailapp.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import emailapp.core.Navigator;
import org.junit.Test;

// Rules reading mail rests on: a message body paged in parts, the view's next action after a
// fetch, links found in text, attachment downloads.
public class ReadingRulesTest {

    /**
     * rowCount is set before prepare(), and keys[0] and size are written only after it, giving a
     * store that holds the single message key.
     */
    static MessageStore store(String key) {
        MessageStore store = new MessageStore(null, 0, null);
        store.rowCount = 1;
        store.prepare();
        store.keys[0] = key;
        store.size = 1;
        return store;
    }

    @Test
    public void aBodyIsPagedInPartsKeepingThePartBefore() {
        MessageStore store = store("7");
        ItemData part = store.addPart("7", 3000, 1248, "text/plain", false, 1248, "a", false, false);
        // The first part starts at row 0, and a total of 2 means one more part is expected.
        assertArrayEquals(new int[] { 0, 1248 }, part.columnWidths);
        assertEquals(0, part.row);
        assertEquals(2, part.total); // one more part to come
        // next part: both parts in view
        part.direction = 1;
        part = store.addPart("7", 3000, 1248, "text/plain", false, 2496, "b", false, false);
        assertEquals("[a, b]", part.children.toString());
        assertEquals(0, part.row);
        part.direction = 1;
        // The third part has the true flag and a length of 504. The view slides to [b, c] at row
        // 1.
        part = store.addPart("7", 3000, 504, "text/plain", true, 3744, "c", false, false);
        assertEquals("[b, c]", part.children.toString());
        assertEquals(1, part.row);
        // the last part is in view: no next part
        assertEquals(part.total - 1, part.row + part.visibleCount - 1);
        assertEquals(504, part.length);
        // previous part: the part before comes back at the top
        part.direction = -1;
        // Direction -1 brings part a back at the top, and the total is now 3.
        part = store.addPart("7", 3000, 1248, "text/plain", false, 1248, "a", false, false);
        assertEquals("[a, b]", part.children.toString());
        assertEquals(0, part.row);
        assertEquals(3, part.total);
    }

    @Test
    public void aFetchedPartIsShownAndAFetchedAttachmentOpensItsMenu() {
        Object[] back = Navigator.messageArgs(null);
        Object[] next = Navigator.argsWithText(Navigator.wrapArgs((short) 1, back), null);
        // With 1 and no text, the wrapped array holds 4102, 0 and the very back array.
        assertEquals(new Short((short) 4102), next[0]);
        assertEquals(new Short((short) 0), next[1]);
        assertSame(back, next[2]);
        // With 0 and the text "2", the head becomes 4122 and the text is kept. The third element
        // is an array headed by 4102, like next.
        Object[] menu = Navigator.argsWithText(Navigator.wrapArgs((short) 0, back), "2");
        assertEquals(new Short((short) 4122), menu[0]);
        assertEquals("2", menu[1]);
        assertEquals(new Short((short) 4102), ((Object[]) menu[2])[0]);
        Object[] list = Navigator.messageArgs("x");
        // An array from messageArgs with text is returned unchanged.
        assertSame(list, Navigator.argsWithText(list, null));
    }

    @Test
    public void wwwAndHttpAddressesAreLinked() throws Exception {
        EmailDevice.start();
        String www = emailapp.util.MailUtils.linkify("see www.example.com/menu now".toCharArray(), true).toString();
        assertTrue(www, www.indexOf("\uE002") >= 0 && www.indexOf("www.example.com/menu") > www.indexOf("\uE002"));
        String http = emailapp.util.MailUtils.linkify("at http://www.example.com/a".toCharArray(), true).toString();
        // The first and last marker indexes match, so an http address holding www gets exactly one
        // marker, placed before "http".
        assertEquals(http, http.indexOf("\uE002"), http.lastIndexOf("\uE002"));
        assertTrue(http, http.indexOf("\uE002") < http.indexOf("http"));
        String plain = emailapp.util.MailUtils.linkify("no address here".toCharArray(), true).toString();
        assertEquals(-1, plain.indexOf("\uE002"));
    }

    @Test
    public void anAttachmentIsDownloadableWithItsIdWithinTheLimit() {
        FileInfo info = new FileInfo();
        info.path = "lake.png";
        // Without a name the file is not downloadable; with a name, a size of 138 passes and
        // 307201 does not.
        assertTrue(!info.isDownloadable());
        info.name = "2";
        info.size = 138;
        assertTrue(info.isDownloadable());
        info.size = 307201;
        assertTrue(!info.isDownloadable());
        assertEquals(1, info.getTypeCode());
    }
}
