package emailapp.lang;

import static org.junit.Assert.assertEquals;

import emailapp.EmailDevice;
import org.junit.Test;

// UI text job: labels come from /email.lng, with %U / %0U..%nU filled in.
public class LanguageStringsTest {

    @Test
    public void labelsFromTheTableWithParameters() throws Exception {
        EmailDevice.start();
        assertEquals("Inbox", LanguageStrings.getString(LanguageStrings.INBOX_LABEL));
        assertEquals("Delete 3 messages?", LanguageStrings.getFormattedString(48, new String[] { "3" }));
        assertEquals("Replace a@x.org with b@y.org?", LanguageStrings.getFormattedString(46, new String[] { "a@x.org", "b@y.org" }));
        LanguageStrings.initKeyTables();
        assertEquals("Drafts", LanguageStrings.lookupString(LanguageStrings.keyTable0));
    }
}
