/*
 * Pages through a folder of twelve delivered messages: the first page shows 10, the Older row
 * loads a second page of 2 with no Older row, and the Newer row brings back the very same first
 * MessageStore. Setup starts the emulator and gateway, delivers the mail, then logs in before any
 * test runs.
 */
package com.oz.mobile.email.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emailapp.core.Navigator;
import emailapp.mail.MessageStore;
import emailapp.lang.LanguageStrings;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Paging: an INBOX of 12 messages shows its newest 10 with an Older row,
// which opens the 2 older ones with a Newer row back.
public class FolderPagingTest {
    @BeforeClass
    public static void start() throws Exception {
        EmailMidletTest.start();
        for (int i = 1; i <= 12; i++) {
            // Minutes run 11 to 22, so Note 12 is the newest and heads the first page.
            EmailMidletTest.gateway.deliver("alice@mail.test", "INBOX", "From: Eve <eve@example.com>\r\nTo: alice@mail.test\r\nSubject: Note " + i
                    + "\r\nDate: Wed, 16 Dec 2026 09:" + (10 + i) + ":00 +0000\r\nContent-Type: text/plain\r\n\r\nText " + i + "\r\n");
        }
        new EmailMidletTest().b3AccountSetupAndLoginShowTheFolders();
    }

    @AfterClass
    public static void stop() throws Exception {
        EmailMidletTest.stop();
    }

    /** Moves the focus down (then up) to the row of that title. */
    static void focusTitle(String title) throws Exception {
        // The first 20 presses go down and the next 20 go up, so a row above the starting focus is
        // still found.
        for (int i = 0; i < 40; i++) {
            FormItem item = ReadMailTest.current().getFocusedItem();
            if (item instanceof ScreenItem && title.equals(((ScreenItem) item).getTitle())) return;
            EmailMidletTest.press(i < 20 ? ReadMailTest.DOWN : ReadMailTest.UP);
        }
        throw new AssertionError("no row " + title + " in " + ReadMailTest.shown());
    }

    @Test
    public void pagesToOlderAndBackToNewer() throws Exception {
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Note 12");
        MessageStore first = ReadMailTest.inbox();
        assertEquals(10, first.size());
        String older = LanguageStrings.getString(141), newer = LanguageStrings.getString(151);
        focusTitle(older);
        ReadMailTest.choose("Select");
        // The trailing "|" is the row separator, so Note 10, 11 or 12 cannot match.
        EmailMidletTest.waitForScreen("Note 1|");
        MessageStore second = ReadMailTest.inbox();
        assertEquals(2, second.size());
        // The two oldest messages form the last page, so no Older row is offered.
        assertFalse(ReadMailTest.shown().indexOf(older) >= 0);
        focusTitle(newer);
        ReadMailTest.choose("Select");
        EmailMidletTest.waitForScreen("Note 12");
        // The first page's store is kept and shown again rather than rebuilt.
        assertSame(first, ReadMailTest.inbox());
        assertTrue(ReadMailTest.shown().indexOf(older) >= 0);
    }
}
