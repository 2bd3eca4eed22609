package com.oz.mobile.email.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emailapp.core.Navigator;
import emailapp.ui2.FormItem;
import emailapp.ui2.FormItem2;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.gateway.MailGateway;

// Email jobs of issue 11 (writing mail) on the Email MIDlet logged in at an in-process gateway as
// EmailJobsTest sets it up.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeJobsTest {
    static final int FIRE = -5, LEFT_SOFT = -6, DOWN = -2;

    @BeforeClass
    public static void start() throws Exception {
        EmailJobsTest.start();
        new EmailJobsTest().b3AccountSetupAndLoginShowTheFolders();
    }

    @AfterClass
    public static void stop() throws Exception {
        EmailJobsTest.stop();
    }

    static void field(MenuScreen form, String title, String value) {
        for (FormItem item = form.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof FormItem2 && title.equals(((FormItem2) item).getTitle())) ((FormItem2) item).setValue(value);
        }
    }

    static MailGateway.Message last(String box) {
        MailGateway.Mailbox mailbox = EmailJobsTest.gateway.mailbox("alice@mail.test", box);
        return mailbox.messages.isEmpty() ? null : mailbox.messages.get(mailbox.messages.size() - 1);
    }

    static String body(MailGateway.Message message) throws Exception {
        String text = message.text;
        return new String(java.util.Base64.getMimeDecoder().decode(text.substring(text.indexOf("\r\n\r\n") + 4).trim()), "UTF-8");
    }

    static MenuScreen compose() throws Exception {
        Navigator.instance.show(Navigator.actionArgs((short) 4097, null, Navigator.messageArgs(null), false));
        return EmailJobsTest.waitForScreen("Message|");
    }

    static void send() throws Exception {
        EmailJobsTest.press(LEFT_SOFT); // Options
        EmailJobsTest.press(FIRE); // Send
    }

    @Test
    public void a1ComposeAndSend() throws Exception {
        MenuScreen form = compose();
        assertEquals("To|Subject|Message|Add signature|", EmailJobsTest.texts(form));
        send();
        EmailJobsTest.waitForScreen("Please enter a recipient.");
        EmailJobsTest.press(LEFT_SOFT);
        field(form, "To", "alice@mail");
        field(form, "Subject", "Hello");
        field(form, "Message", "Body text");
        send();
        EmailJobsTest.waitForScreen("Please check the e-mail addresses.");
        EmailJobsTest.press(LEFT_SOFT);
        field(form, "To", "alice@mail.test");
        int sent = EmailJobsTest.gateway.mailbox("alice@mail.test", "Sent").messages.size();
        send();
        EmailJobsTest.waitForScreen("Message sent.");
        assertEquals(sent + 1, EmailJobsTest.gateway.mailbox("alice@mail.test", "Sent").messages.size());
        MailGateway.Message in = last("INBOX");
        assertTrue(in.text, in.text.indexOf("Subject: Hello\r\n") >= 0 && in.text.indexOf("To: alice@mail.test\r\n") >= 0);
        assertTrue(body(in), body(in).startsWith("Body text"));
    }
}
