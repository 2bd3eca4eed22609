package com.oz.mobile.email.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import emailapp.controller.MailController;
import emailapp.core.Navigator;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.MailUtils;
import emailapp.mail.MessageStore;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.gateway.MailGateway;

// Managing mail, in order, on the Email MIDlet of EmailMidletTest
// (windowless MicroEmulator, in-process MailGateway holding the sample mail of stubs/mail), logged
// in as alice@mail.test by EmailMidletTest's own setup steps.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManageMailTest {
    static MailController controller;

    @BeforeClass
    public static void start() throws Exception {
        EmailMidletTest.start();
        EmailMidletTest.gateway.loadFolder(new File("stubs/mail"), null);
        new EmailMidletTest().b3AccountSetupAndLoginShowTheFolders();
        controller = (MailController) Navigator.instance;
        inbox();
    }

    @AfterClass
    public static void stop() throws Exception {
        EmailMidletTest.stop();
    }

    static MailGateway gateway() {
        return EmailMidletTest.gateway;
    }

    /** The open folder's message list once it holds rows. */
    static MessageStore inbox() throws Exception {
        for (int i = 0; i < 200; i++) {
            ImapCapabilities folder = controller.screen.currentMailbox().getStore().getSelected();
            if (folder != null && folder.getStore() != null && folder.getStore().size > 0) return folder.getStore();
            Thread.sleep(50);
        }
        throw new AssertionError("no messages in the open folder");
    }

    /** The last reload of the open folder has come back and shows its rows. */
    static void settle() throws Exception {
        waitFor("the folder screen does not settle", () -> {
            EmailDevice.settle();
            return shown().startsWith("Inbox|");
        });
        inbox();
    }

    /** The folder screen shown anew after an action's reply (a new screen), settled. */
    static void shownAgain(final Object before) throws Exception {
        waitFor("the folder shown again", () -> ScreenManager.getCurrent() != before);
        settle();
    }

    static String shown() {
        Object shown = ScreenManager.getCurrent();
        return shown instanceof MenuScreen ? EmailMidletTest.texts((MenuScreen) shown) : "";
    }

    /** Opens the account again from the account list, up to its folder screen. */
    static void openAccount() throws Exception {
        for (int i = 0; i < 100 && !shown().startsWith("Inbox|"); i++) {
            if (shown().indexOf("Add account") >= 0) {
                EmailMidletTest.press(EmailMidletTest.FIRE);
                EmailMidletTest.press(EmailMidletTest.FIRE);
            }
            EmailDevice.settle();
        }
        settle();
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (done.call().booleanValue()) return;
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    /** Opens the screen's command menu and runs the command of that label, as a user would. */
    static void choose(String label) throws Exception {
        ReadMailTest.choose(label);
    }

    /** Moves the focus down to the first message row of the folder screen; its index. */
    static int focusRow() throws Exception {
        for (int i = 0; i < 6; i++) {
            FormItem item = ((MenuScreen) ScreenManager.getCurrent()).getFocusedItem();
            if (item != null && item.getText() != null && item.getText().matches("[0-9]+")) return Integer.parseInt(item.getText());
            EmailMidletTest.press(EmailMidletTest.DOWN);
        }
        throw new AssertionError("no message row");
    }

    static String subjects(MailGateway.Mailbox box) {
        String s = "";
        for (int i = 0; i < box.messages.size(); i++) {
            String text = box.messages.get(i).text;
            int at = text.indexOf("Subject: ");
            s += text.substring(at + 9, text.indexOf('\r', at)) + "|";
        }
        return s;
    }

    @Test
    public void j08DeleteAsksOnceThenGoesToTheTrash() throws Exception {
        final MailGateway.Mailbox inbox = gateway().mailbox("alice@mail.test", "INBOX");
        MailGateway.Mailbox trash = gateway().mailbox("alice@mail.test", "Trash");
        assertEquals(3, inbox.messages.size());
        EmailMidletTest.waitForScreen("Inbox");
        String subject = inbox().subjects[focusRow()];
        choose("Delete");
        EmailMidletTest.waitForScreen("Delete this message?");
        // tick "Don't ask again", then confirm
        EmailMidletTest.press(EmailMidletTest.FIRE);
        choose("OK");
        waitFor("deleted at the gateway", () -> inbox.messages.size() == 2);
        assertTrue(subjects(inbox), subjects(inbox).indexOf(subject) < 0);
        assertTrue(subjects(trash), subjects(trash).indexOf(subject) >= 0);
        assertEquals(1, MailUtils.getSetting((short) 2));
        // the next delete does not ask
        EmailMidletTest.waitForScreen("Inbox");
        focusRow();
        choose("Delete");
        waitFor("second delete without asking", () -> inbox.messages.size() == 1);
        assertEquals(2, trash.messages.size());
        settle();
    }

    @Test
    public void j08bDeleteALocalDraft() throws Exception {
        final emailapp.protocol.MailboxWorker worker = controller.screen.currentMailbox();
        controller.screen.sendMessage("", new String[] { "bob@mail.test" }, "Draft to drop", "text", null, null, 0, null, null, null, true);
        assertEquals(1, worker.getDraftsBox().getStore().size());
        EmailDevice.settle(); // the worker keeps it and shows the folder again
        for (int i = 0; i < 8 && worker.getStore().getSelected() != worker.getDraftsBox(); i++) worker.getStore().moveSelection(worker.getStore().getSelectedIndex() < 3 ? 1 : -1);
        controller.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("alice@mail.test <"); // a draft row shows its sender
        focusRow();
        choose("Delete"); // asked no more: dropped at once
        waitFor("draft dropped", () -> worker.getDraftsBox().getStore().size() == 0);
        for (int i = 0; i < 8 && worker.getStore().getSelectedIndex() != 0; i++) worker.getStore().moveSelection(-1);
        controller.processArgs(Navigator.messageArgs(null));
        settle();
    }

    static int unseen(MailGateway.Mailbox box) {
        int n = 0;
        for (int i = 0; i < box.messages.size(); i++) if (!box.messages.get(i).flags.contains("\\seen")) n++;
        return n;
    }

    @Test
    public void j10CheckMailRefreshesTheUnreadCountAndHonoursDontAsk() throws Exception {
        final MailGateway.Mailbox inbox = gateway().mailbox("alice@mail.test", "INBOX");
        gateway().deliver("alice@mail.test", "INBOX", "From: Dan <dan@example.com>\nTo: alice@mail.test\nSubject: New one\n\nHello\n");
        final String expected = Integer.toString(unseen(inbox));
        MailUtils.setAccountField(MailUtils.currentAccount(), 11, "0", true);
        controller.confirmSend(true, false, false);
        EmailMidletTest.waitForScreen("Don't ask again");
        EmailMidletTest.press(EmailMidletTest.FIRE); // don't ask again
        choose("Yes");
        waitFor("unread count " + expected, () -> expected.equals(MailUtils.getAccountField(MailUtils.currentAccount(), 11)));
        assertEquals(1, MailUtils.getSetting((short) 9));
        settle();
        // asked no more: the check runs at once
        gateway().deliver("alice@mail.test", "INBOX", "From: Dan <dan@example.com>\nTo: alice@mail.test\nSubject: Another\n\nHello\n");
        final String more = Integer.toString(unseen(inbox));
        Object before = ScreenManager.getCurrent();
        controller.confirmSend(true, false, false);
        waitFor("unread count " + more, () -> more.equals(MailUtils.getAccountField(MailUtils.currentAccount(), 11)));
        shownAgain(before);
    }

    @Test
    public void j11PushOnOffAndNotifications() throws Exception {
        final MailGateway.Account account = gateway().account("alice@mail.test");
        final int index = MailUtils.currentAccount();
        Object before = ScreenManager.getCurrent();
        controller.setConnected(true);
        waitFor("push on at the gateway", () -> account.notify && "all".equals(MailUtils.getAccountField(index, 19)));
        shownAgain(before);
        // mail the gateway puts into the account's inbox is pushed to the phone's registered port:
        // the account's count grows and its notice is drawn over the folder screen
        MailUtils.setAccountField(index, 11, "2", true);
        gateway().deliver("alice@mail.test", "INBOX", "From: Dan <dan@example.com>\nTo: alice@mail.test\nSubject: Pushed\n\nHello\n");
        waitFor("count and notice after the push", () -> "3".equals(MailUtils.getAccountField(index, 11))
                && controller.getOverlayNotice() != null && "(3)".equals(controller.getOverlayNotice().getTitle()));
        MenuScreen notice = EmailMidletTest.waitForScreen("New mail for alice");
        Field commands = MenuScreen.class.getDeclaredField("commands");
        commands.setAccessible(true);
        assertEquals("Yes", ((Command) ((java.util.Vector) commands.get(notice)).elementAt(0)).getLabel()); // the left soft key
        EmailMidletTest.press(EmailMidletTest.LEFT_SOFT); // Yes: the Inbox fetched again, with the new mail
        waitFor("the pushed mail in the Inbox", () -> shown().startsWith("Inbox|") && shown().indexOf("Pushed") >= 0);
        settle();
        before = ScreenManager.getCurrent();
        controller.setConnected(false);
        waitFor("push off at the gateway", () -> !account.notify && "off".equals(MailUtils.getAccountField(index, 19)));
        shownAgain(before);
        // turned on with no session (the account's setup form, from the account list): the
        // account logs in with push on
        controller.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        MailUtils.setSelected(index); // the account the form edits
        controller.setConnected(true);
        waitFor("push on by the login", () -> account.notify && "all".equals(MailUtils.getAccountField(index, 19)));
        settle();
        before = ScreenManager.getCurrent();
        controller.setConnected(false);
        waitFor("push off again", () -> !account.notify);
        shownAgain(before);
        // a push for a slot no account holds, on a start by push, offers to register again
        controller.hasPushConnections = true;
        try (java.net.Socket phone = new java.net.Socket("127.0.0.1", gateway().pushPort)) {
            phone.getOutputStream().write("42 1".getBytes("UTF-8"));
        }
        EmailMidletTest.waitForScreen("not known to the server");
    }

    /** The choice fields of the screen, in order. */
    static java.util.List<ScreenItem> choices(MenuScreen screen) {
        java.util.List<ScreenItem> list = new java.util.ArrayList<ScreenItem>();
        for (FormItem item = screen.getFirstItem(); item != null; item = item.getParent())
            if (item instanceof ScreenItem && ((ScreenItem) item).getSelectedIndex() >= 0) list.add((ScreenItem) item);
        return list;
    }

    @Test
    public void j12VerificationCodeAndDeleteScope() throws Exception {
        // the gateway asks the account for the code it sends the phone: its next login ends on
        // the code screen
        gateway().requireCode("alice@mail.test");
        controller.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        EmailMidletTest.press(EmailMidletTest.FIRE);
        EmailMidletTest.press(EmailMidletTest.FIRE);
        MenuScreen form = EmailMidletTest.waitForScreen("Enter the code");
        assertNull(controller.screen.currentMailbox());
        ScreenItem code = (ScreenItem) form.getFocusedItem();
        code.setValue(gateway().code("alice@mail.test").substring(1)); // five digits: OK does nothing
        choose("OK");
        assertTrue(ScreenManager.getCurrent() == form);
        code.setValue(gateway().code("alice@mail.test"));
        choose("OK");
        // the login with password/code is taken and the folders come up
        openAccount();
        assertNull(gateway().code("alice@mail.test"));
        // delete scope: "Phone and server" deletes the focused message at the gateway
        final MailGateway.Mailbox inbox = gateway().mailbox("alice@mail.test", "INBOX");
        final int before = inbox.messages.size();
        focusRow();
        EmailMidletTest.press(EmailMidletTest.LEFT_SOFT); // the row's options (selects the row), closed again
        EmailMidletTest.press(-7);
        controller.deleteMessage(controller.screen.currentMailbox());
        MenuScreen scope = EmailMidletTest.waitForScreen("Phone and server");
        ScreenItem choice = choices(scope).get(0);
        assertEquals(1, choice.getSelectedIndex()); // push is off: "Phone only" first
        choice.setSelected(0, true);
        choose("Yes");
        waitFor("deleted at the gateway", () -> inbox.messages.size() == before - 1);
        settle();
    }

    @Test
    public void j13SettingsAreSavedAndReadBackAfterARestart() throws Exception {
        controller.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        choose("Settings");
        MenuScreen form = EmailMidletTest.waitForScreen("Sender or subject");
        java.util.List<ScreenItem> fields = choices(form);
        assertEquals(5, fields.size());
        int[] chosen = new int[5];
        for (int i = 0; i < 5; i++) {
            chosen[i] = 1 - fields.get(i).getSelectedIndex();
            fields.get(i).setSelected(chosen[i], true);
        }
        choose("Save");
        // settings 1, 2 and 9 keep the choice index, 22 and 8 keep 1 for the first choice
        int[] stored = { chosen[0], chosen[1], chosen[2] == 0 ? 1 : 0, chosen[3] == 0 ? 1 : 0, chosen[4] };
        short[] ids = { 1, 2, 22, 8, 9 };
        MailUtils.load(); // as a restart reads them
        for (int i = 0; i < 5; i++) assertEquals("setting " + ids[i], stored[i], MailUtils.getSetting(ids[i]));
        controller.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        choose("Settings");
        fields = choices(EmailMidletTest.waitForScreen("Sender or subject"));
        for (int i = 0; i < 5; i++) assertEquals("field " + i, chosen[i], fields.get(i).getSelectedIndex());
        choose("Save");
        openAccount();
    }

    @Test
    public void j14IdleDisconnectFromTheNavigatorLoop() throws Exception {
        openAccount();
        assertNotNull(controller.screen.currentMailbox());
        Field last = MailController.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        last.setLong(controller, System.currentTimeMillis() - 91000L); // a request unanswered for 91 s
        EmailMidletTest.waitForScreen("The connection was lost.");
        assertNull(controller.screen.currentMailbox());
    }
}
