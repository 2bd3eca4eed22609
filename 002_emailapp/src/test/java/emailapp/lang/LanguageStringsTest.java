/*
 * Checks that UI labels are read from the /email.lng table and that their placeholders are filled
 * in, through the public lookups, through the private replaceAll, and through a table stream whose
 * skip moves one byte at a time. Tests that read the table first call EmailDevice.start(), which
 * returns at once after its first call.
 */
package emailapp.lang;

import static org.junit.Assert.assertEquals;

import emailapp.EmailDevice;
import org.junit.Test;

// UI text: labels come from /email.lng, with %U / %0U..%nU filled in.
public class LanguageStringsTest {

    @Test
    public void labelsFromTheTableWithParameters() throws Exception {
        EmailDevice.start();
        assertEquals("Inbox", LanguageStrings.getString(LanguageStrings.INBOX_LABEL));
        // With two parameters, the first value fills the first placeholder and the second fills
        // the second, in that order.
        assertEquals("Delete 3 messages?", LanguageStrings.getFormattedString(48, new String[] { "3" }));
        assertEquals("Replace a@x.org with b@y.org?", LanguageStrings.getFormattedString(46, new String[] { "a@x.org", "b@y.org" }));
        // The key tables are filled before keyTable0 is looked up.
        LanguageStrings.initKeyTables();
        assertEquals("Drafts", LanguageStrings.lookupString(LanguageStrings.keyTable0));
    }

    @Test
    public void placeholderRepeatedWithEmptyOrLongValue() throws Exception {
        // replaceAll is private and static, so it is reached by reflection and invoked with a null
        // target.
        java.lang.reflect.Method replace = LanguageStrings.class.getDeclaredMethod("replaceAll", String.class, String.class, String.class);
        replace.setAccessible(true);
        // Adjacent repeats are both replaced, so an empty value leaves nothing of "%U%U".
        assertEquals("", replace.invoke(null, "%U%U", "%U", ""));
        // A 10-character value replaces each 2-character placeholder, so the 5-character input
        // grows to 21 characters.
        assertEquals("0123456789 0123456789", replace.invoke(null, "%U %U", "%U", "0123456789"));
    }

    @Test
    public void tableReadFromAStreamThatSkipsShort() throws Exception {
        EmailDevice.start();
        // rewound by reset() and kept for each facet, as a stream with mark support is
        java.io.InputStream table = new java.io.BufferedInputStream(LanguageStrings.class.getResourceAsStream("/email.lng")) {
            // A reader that expects one skip call to move n bytes would land at the wrong offset
            // here.
            public long skip(long n) throws java.io.IOException {
                return super.skip(Math.min(n, 1));
            }
        };
        // The read limit of 1 << 20 (1048576 bytes) keeps the mark valid across the whole table.
        table.mark(1 << 20);
        java.lang.reflect.Field stream = LanguageStrings.class.getDeclaredField("inputStream");
        java.lang.reflect.Field strings = LanguageStrings.class.getDeclaredField("strings");
        stream.setAccessible(true);
        strings.setAccessible(true);
        stream.set(null, new java.io.DataInputStream(table));
        // Clearing the cached strings makes getString read the table again from the stream set
        // just above.
        strings.set(null, null);
        assertEquals("Inbox", LanguageStrings.getString(LanguageStrings.INBOX_LABEL));
        // Restored to null so later lookups do not read from this used-up stream.
        stream.set(null, null);
    }
}
