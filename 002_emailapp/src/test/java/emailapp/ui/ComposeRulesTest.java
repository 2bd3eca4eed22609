/*
 * Checks three rules behind writing mail by calling private static helpers of MessageComposer and
 * ImapTransaction through reflection: how an address list splits, which entry findInvalidAddress
 * reports as bad, and the exact text buildMessage produces. The device is started once before all
 * tests because these helpers read the MIDlet's properties.
 */
package emailapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import emailapp.protocol.ImapTransaction;
import emailapp.EmailDevice;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

// Rules that writing mail rests on: how the composer splits and checks addresses, and the message
// text the client sends with BDAT.
public class ComposeRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        EmailDevice.start(); // the utilities read the MIDlet's properties
    }

    /**
     * Looks up a declared static method by its name and exact parameter types and invokes it with
     * a null receiver. A renamed method or changed signature throws NoSuchMethodException, so the
     * test fails rather than passing silently.
     */
    static Object call(Class<?> type, String name, Class<?>[] params, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static String[] split(String list) throws Exception {
        return (String[]) call(MessageComposer.class, "splitAddresses", new Class<?>[] { String.class }, list);
    }

    static int invalid(String... addresses) throws Exception {
        // The (Object) cast hands the whole array over as one argument; without it varargs would
        // spread the strings as separate arguments, which would not match the single String[]
        // parameter.
        return ((Integer) call(MessageComposer.class, "findInvalidAddress", new Class<?>[] { String[].class }, (Object) addresses)).intValue();
    }

    @Test
    public void addressesAreSplitOnAnySeparatorRun() throws Exception {
        assertArrayEquals(new String[] { "a@x.org", "b@y.org", "c@z.org" }, split("a@x.org, b@y.org;;c@z.org"));
        // Input made only of separators, or empty input, gives an empty array rather than null.
        assertArrayEquals(new String[0], split(" ;, "));
        assertArrayEquals(new String[0], split(""));
        // a name with its address in brackets gives the name as an entry of its own
        assertArrayEquals(new String[] { "Ben", "ben@example.com" }, split("Ben <ben@example.com>"));
    }

    @Test
    public void anAddressNeedsTextBeforeTheAtAndADottedDomain() throws Exception {
        // -1 means every address passed the check.
        assertEquals(-1, invalid("a@x.org", "first.last@mail.example.com"));
        assertEquals(0, invalid("alice@mail"));
        assertEquals(0, invalid("@x.org"));
        assertEquals(0, invalid("a@.org"));
        assertEquals(0, invalid("a@x."));
        // The result is the index of the first bad entry: "Ben" sits at index 1, and an empty list
        // gives -1.
        assertEquals(1, invalid("a@x.org", "Ben"));
        assertEquals(-1, invalid());
    }

    @Test
    public void theBdatTextHasHeadersBlankLineBodyAndQuoteButNoBcc() throws Exception {
        // The arguments are To, Cc, Bcc, subject, body, charset and quote in that order; the Bcc
        // address must not appear in the text, and the quote follows the body directly.
        Object[] args = { new String[] { "a@x.org", "b@y.org" }, new String[] { "c@z.org" }, new String[] { "me@x.org" }, "Hello", "Body", "UTF-8", "\r\n> quoted" };
        String text = (String) call(ImapTransaction.class, "buildMessage", new Class<?>[] { String.class, Object[].class }, "me@x.org", args);
        assertEquals("From: me@x.org\r\nTo: a@x.org,b@y.org\r\nCc: c@z.org\r\nSubject: Hello\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nBody\r\n> quoted", text);
        // no Cc line without copies; a missing subject is an empty one
        args = new Object[] { new String[] { "a@x.org" }, new String[0], null, null, "Body", "UTF-8", null };
        text = (String) call(ImapTransaction.class, "buildMessage", new Class<?>[] { String.class, Object[].class }, "me@x.org", args);
        assertEquals("From: me@x.org\r\nTo: a@x.org\r\nSubject: \r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nBody", text);
    }
}
