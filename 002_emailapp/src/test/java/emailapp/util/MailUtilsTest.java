/*
 * Tests static text helpers of MailUtils: splitting and joining, turning links in text into items,
 * formatting sizes, caching attachments, and the hex cipher. Each test starts the emulated device
 * itself, so any one of them can run alone.
 */
package emailapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import emailapp.ui2.FormItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.StringItem;
import javax.microedition.lcdui.Command;
import org.junit.Test;

// Text helpers of the Email part: splitting and joining, marking links in text, sizes, the
// stored-text cipher.
public class MailUtilsTest {

    @Test
    public void splitJoinAndRemove() throws Exception {
        EmailDevice.start();
        // The empty field between ";;" is kept, which gives 4 parts; empty input gives null rather
        // than an empty array.
        String[] parts = MailUtils.split("a;b;;c", ';', false);
        assertEquals(4, parts.length);
        assertEquals("", parts[2]);
        assertEquals("c", parts[3]);
        assertNull(MailUtils.split("", ';', false));
        // A true flag adds a trailing separator.
        assertEquals("a;b;c;", MailUtils.join(new String[] { "a", "b", "c" }, ';', true));
        assertEquals("a;b;c", MailUtils.join(new String[] { "a", "b", "c" }, ';', false));
        // Every '-' is removed, not only the first.
        assertEquals("+1555123", MailUtils.removeChar('-', "+1-555-123"));
    }

    @Test
    public void linksInTextBecomeLinkItems() throws Exception {
        EmailDevice.start();
        MenuScreen screen = new MenuScreen(new emailapp.ui2.ScreenListener() {
            public void onCommand(Command c, FormItem i, MenuScreen s) { }
            public Command[] getCommands(FormItem i, MenuScreen s) { return null; }
            public void onItemChanged(FormItem i) { }
            public boolean isSelectable() { return false; }
        });
        String text = "Call (555) 010-2030 on 12 May, mail bob@example.org or see http://example.org/x now";
        // linkify marks the links in the characters and parseText turns the marked text into
        // items; the displayed text must rebuild the original, so the marks themselves are never
        // shown.
        FormItem[] items = MailUtils.parseText(screen, MailUtils.linkify(text.toCharArray(), true).toString().toCharArray(), false, true, MenuScreen.defaultFont);
        int mail = 0;
        int url = 0;
        int phone = 0;
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            StringItem item = (StringItem) items[i];
            shown.append(item.getDisplayText());
            // The test counts command type 12 as a mail link, 11 as a phone number and 10 as a
            // URL.
            if (item.getCommandType() == 12) {
                mail++;
                assertEquals("bob@example.org", item.getText());
            } else if (item.getCommandType() == 11) {
                phone++;
                assertEquals("(555) 010-2030", item.getText());
            } else if (item.getCommandType() == 10) {
                url++;
                assertEquals("http://example.org/x", item.getText());
            }
        }
        assertTrue(mail > 0);
        assertTrue(url > 0);
        assertTrue(phone > 0);
        assertEquals(text, shown.toString());
    }

    @Test
    public void sizesWithUnits() throws Exception {
        EmailDevice.start();
        // 1536 is 1.5 × 1024, shown as "1.50 KB"; 10485760 is 10 × 1048576, shown as "10.0 MB".
        assertEquals("512 bytes", MailUtils.formatSize(512));
        assertEquals("1.50 KB", MailUtils.formatSize(1536));
        assertEquals("10.0 MB", MailUtils.formatSize(10485760));
    }

    @Test
    public void attachmentCacheAndCharsets() throws Exception {
        EmailDevice.start();
        // The same key is stored twice and then a 210000-byte array; loading returns that very
        // array, not a copy.
        MailUtils.storeAttachment("1", new byte[10]);
        MailUtils.storeAttachment("1", new byte[10]);
        byte[] large = new byte[210000];
        MailUtils.storeAttachment("2", large);
        assertSame(large, MailUtils.loadAttachment("2"));
        MailUtils.clearAttachments();
        // With a null charset, plain ASCII bytes decode unchanged.
        assertEquals("plain text", MailUtils.decodeWithCharset("plain text".getBytes(), null));
    }

    @Test
    public void encryptedTextDecryptsWithTheSameKeyOnly() throws Exception {
        EmailDevice.start();
        String cipher = MailUtils.encryptHex("secret-key", "password1");
        // 32 hex characters encode 16 bytes for a 9-character password, and decrypting with a
        // different key does not give the password back.
        assertEquals(32, cipher.length());
        assertEquals("password1", MailUtils.decryptHex("secret-key", cipher));
        assertTrue(!"password1".equals(MailUtils.decryptHex("other-key", cipher)));
    }
}
