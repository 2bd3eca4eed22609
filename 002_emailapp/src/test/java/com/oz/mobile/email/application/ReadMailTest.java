package com.oz.mobile.email.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import emailapp.controller.MailController;
import emailapp.core.Navigator;
import emailapp.mail.MessageStore;
import emailapp.ui2.FormItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import javax.microedition.lcdui.Command;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.gateway.MailGateway;

// Reading mail on the Email MIDlet logged in at an in-process
// gateway as EmailMidletTest sets it up, with the sample mail of stubs/mail in the INBOX.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadMailTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;

    @BeforeClass
    public static void start() throws Exception {
        EmailMidletTest.start();
        EmailMidletTest.gateway.loadFolder(new java.io.File("stubs/mail"), "alice@mail.test");
        EmailMidletTest.gateway.deliver("alice@mail.test", "INBOX", "From: Eve <eve@example.com>\r\nTo: alice@mail.test\r\nSubject: Links\r\n"
                + "Date: Wed, 16 Dec 2026 09:00:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nSee www.example.com/menu or call +1 (555) 010-2030, or write to bob@example.org today.\r\n");
        new EmailMidletTest().b3AccountSetupAndLoginShowTheFolders();
    }

    @AfterClass
    public static void stop() throws Exception {
        EmailMidletTest.stop();
    }

    static String shown() {
        Object shown = ScreenManager.getCurrent();
        return shown instanceof MenuScreen ? EmailMidletTest.texts((MenuScreen) shown) : "";
    }

    static MenuScreen current() {
        return (MenuScreen) ScreenManager.getCurrent();
    }

    /** Opens the screen's command menu and runs the command of that label, as a user would. */
    static void choose(String label) throws Exception {
        choose(label, 0);
    }

    /** The n-th command of that label (MicroEmulator's Command keeps no long label to tell them apart). */
    static void choose(String label, int n) throws Exception {
        // the menu of the screen the key reached (a list rebuilt meanwhile is a new screen)
        EmailMidletTest.press(LEFT_SOFT);
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("menu");
        field.setAccessible(true);
        Command[] menu = (Command[]) field.get(current());
        String labels = "";
        for (int i = 0; menu != null && i < menu.length; i++) {
            if (label.equals(menu[i].getLabel()) && n-- == 0) {
                for (int k = 0; k < i; k++) EmailMidletTest.press(DOWN);
                EmailMidletTest.press(FIRE);
                return;
            }
            labels += menu[i].getLabel() + "|";
        }
        throw new AssertionError("no command " + label + " in " + labels);
    }

    /** Moves the focus to the message row of that index on the folder screen. */
    /** The Inbox row whose subject starts so (the last such row). */
    static int messageIndex(String subject) {
        MessageStore store = inbox();
        int found = -1;
        for (int i = 0; i < store.size(); i++) if (store.getSubject(store.keyAt(i)).startsWith(subject)) found = i;
        return found;
    }

    static void focusRow(int index) throws Exception {
        for (int i = 0; i < 40; i++) {
            app.ui.Device.waitFor(() -> ScreenManager.getCurrent() instanceof MenuScreen);
            FormItem item = current().getFocusedItem();
            if (item != null && String.valueOf(index).equals(item.getText())) return;
            EmailMidletTest.press(i < 20 ? DOWN : UP);
        }
        throw new AssertionError("no message row " + index);
    }

    static MessageStore inbox() {
        return ((MailController) Navigator.instance).screen.currentMailbox().getStore().getSelected().getStore();
    }

    static MailGateway.Message atGateway(String subject) {
        for (MailGateway.Message m : EmailMidletTest.gateway.mailbox("alice@mail.test", "INBOX").messages) {
            if (m.text.indexOf("Subject: " + subject) >= 0) return m;
        }
        throw new AssertionError("no message " + subject);
    }

    /** Moves the focus to the row whose item text is key (account rows: their index). */
    static void focusText(String key) throws Exception {
        for (int i = 0; i < 20; i++) {
            app.ui.Device.waitFor(() -> ScreenManager.getCurrent() instanceof MenuScreen);
            FormItem item = current().getFocusedItem();
            if (item != null && key.equals(item.getText())) return;
            EmailMidletTest.press(DOWN);
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void a1AccountListOpenActivateEditHelp() throws Exception {
        Navigator.instance.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        focusText("0");
        choose("Make active");
        EmailMidletTest.waitForScreen("alice*");
        assertEquals(0, emailapp.mail.MailUtils.getActiveIndex());
        // help: the version form
        choose("Help");
        EmailMidletTest.waitForScreen("E-mail version");
        // edit: the account's setup form
        Navigator.instance.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice*");
        focusText("0");
        choose("Edit account");
        EmailMidletTest.waitForScreen("Password");
        // add: the provider list
        Navigator.instance.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice*");
        choose("Add account");
        EmailMidletTest.waitForScreen("Choose your provider");
        EmailMidletTest.press(RIGHT_SOFT); // back to the accounts
        // open: the account's folders; the folder's Exit and Close lead back to the accounts
        EmailMidletTest.waitForScreen("alice*");
        focusText("0");
        choose("Open account");
        EmailMidletTest.waitForScreen("Inbox");
        EmailMidletTest.press(RIGHT_SOFT); // Exit
        EmailMidletTest.waitForScreen("alice*");
        focusText("0");
        choose("Open account");
        EmailMidletTest.waitForScreen("Inbox");
        choose("Close");
        EmailMidletTest.waitForScreen("alice*");
        focusText("0");
        choose("Open account");
        EmailMidletTest.waitForScreen("Inbox");
    }

    static Object field(Object item, String name) throws Exception {
        java.lang.reflect.Field f = emailapp.ui2.ScreenItem.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    /** The folder screen's row of the message with that subject. */
    static emailapp.ui2.ScreenItem row(String subject) throws Exception {
        for (FormItem item = current().getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof emailapp.ui2.ScreenItem && subject.equals(((emailapp.ui2.ScreenItem) item).getTitle())) return (emailapp.ui2.ScreenItem) item;
        }
        throw new AssertionError("no row " + subject + " in " + shown());
    }

    @Test
    public void w3MessageListRowsAndFolders() throws Exception {
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Lunch on Friday");
        // an unread row is bold; the multipart one carries the attachment mark
        emailapp.ui2.ScreenItem photo = row("Photo from the trip"), lunch = row("Lunch on Friday");
        assertTrue(((javax.microedition.lcdui.Font) field(lunch, "font")).isBold());
        int mark = ((int[]) field(photo, "icons"))[0];
        assertTrue("" + mark, mark == 1049286 || mark == 1049285); // unread or read, with attachment
        assertEquals(1049281, ((int[]) field(lunch, "icons"))[0]);
        // the folder popup: another folder
        focusTitle("Inbox");
        EmailMidletTest.press(-4);
        EmailMidletTest.waitForScreen("Load folder Sent?");
        EmailMidletTest.press(LEFT_SOFT);
        // the empty Sent folder loaded (run last: the folder screen stays on it)
        EmailMidletTest.waitForScreen("No entries");
    }

    // read/unread: the folder screen's read-dependent commands mark the row read or unread;
    // on a server folder (offline set) the mark is stored at the gateway (UID STORE, applyFlag).
    @Test
    public void g8MarkReadAndUnread() throws Exception {
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Lunch on Friday");
        int lunch = messageIndex("Lunch");
        focusRow(lunch);
        choose("Mark read"); // offered on the unread row
        for (int i = 0; i < 100 && !atGateway("Lunch").flags.contains("\\seen"); i++) Thread.sleep(50);
        assertTrue(atGateway("Lunch").flags.contains("\\seen"));
        for (int i = 0; i < 40 && inbox().readStates[lunch] != 1; i++) Thread.sleep(50);
        assertEquals(1, inbox().readStates[lunch]);
        focusRow(lunch);
        choose("Mark unread"); // offered on the read row
        for (int i = 0; i < 100 && atGateway("Lunch").flags.contains("\\seen"); i++) Thread.sleep(50);
        assertFalse(atGateway("Lunch").flags.contains("\\seen"));
        for (int i = 0; i < 40 && inbox().readStates[lunch] != 0; i++) Thread.sleep(50);
        assertEquals(0, inbox().readStates[lunch]);
        // a message read before (its text held), marked unread and opened: marked read at the gateway
        int notes = messageIndex("Notes");
        focusRow(notes);
        choose("Mark unread");
        for (int i = 0; i < 100 && atGateway("Notes").flags.contains("\\seen"); i++) Thread.sleep(50);
        assertFalse(atGateway("Notes").flags.contains("\\seen"));
        for (int i = 0; i < 40 && inbox().readStates[notes] != 0; i++) Thread.sleep(50);
        open("Notes");
        assertTrue(atGateway("Notes").flags.contains("\\seen"));
    }

    static void focusTitle(String title) throws Exception {
        for (int i = 0; i < 30; i++) {
            FormItem item = current().getFocusedItem();
            if (item instanceof emailapp.ui2.ScreenItem && title.equals(((emailapp.ui2.ScreenItem) item).getTitle())) return;
            EmailMidletTest.press(UP);
        }
        throw new AssertionError("no " + title + " in " + shown());
    }

    @Test
    public void g7StarAndMarkRows() throws Exception {
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Lunch on Friday");
        int lunch = messageIndex("Lunch");
        focusRow(lunch);
        choose("Star");
        for (int i = 0; i < 40 && !inbox().flagged[lunch]; i++) Thread.sleep(50);
        assertTrue(inbox().flagged[lunch]);
        focusRow(lunch);
        choose("Remove star");
        for (int i = 0; i < 40 && inbox().flagged[lunch]; i++) Thread.sleep(50);
        assertFalse(inbox().flagged[lunch]);
        focusRow(lunch);
        choose("Mark");
        for (int i = 0; i < 40 && !inbox().markedFlags[lunch]; i++) Thread.sleep(50);
        assertTrue(inbox().markedFlags[lunch]);
        assertEquals(1, inbox().getSelectedCount());
        focusRow(lunch);
        choose("Unmark");
        for (int i = 0; i < 40 && inbox().markedFlags[lunch]; i++) Thread.sleep(50);
        assertFalse(inbox().markedFlags[lunch]);
    }

    @Test
    public void z2SimChangedPromptSkipResets() throws Exception {
        emailapp.mail.MailUtils.putString((short) 19, "111");
        System.setProperty("IMSI", "222");
        new emailapp.ui.MainScreen(null, (MailController) Navigator.instance);
        EmailMidletTest.waitForScreen("The SIM card has changed.");
        EmailMidletTest.press(RIGHT_SOFT); // Skip: settings reset, the new IMSI kept, the provider list
        EmailMidletTest.waitForScreen("Choose your provider");
        assertEquals("222", emailapp.mail.MailUtils.getString((short) 19));
        System.clearProperty("IMSI");
    }

    @Test
    public void z1AtMostFiveAccounts() throws Exception {
        for (int i = emailapp.mail.MailUtils.getItemCount(); i < 5; i++) {
            String[] account = (String[]) emailapp.mail.MailUtils.getAccount(0).clone();
            account[4] = "user" + i;
            account[5] = "user" + i;
            account[9] = "user" + i + "@mail.test";
            emailapp.mail.MailUtils.addAccount(account, "pw");
        }
        Navigator.instance.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("user4");
        choose("Add account");
        EmailMidletTest.waitForScreen("You can add at most 5 accounts.");
    }

    @Test
    public void z3RemoveAnAccountFromTheServer() throws Exception {
        Navigator.instance.processArgs(Navigator.mainArgs());
        EmailMidletTest.waitForScreen("alice");
        focusText("0");
        choose("Remove from server");
        EmailMidletTest.waitForScreen("Remove alice from the server?");
        EmailMidletTest.press(RIGHT_SOFT); // Back: nothing removed
        EmailMidletTest.waitForScreen("user4");
        focusText("0");
        choose("Remove from server");
        EmailMidletTest.waitForScreen("Remove alice from the server?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        EmailMidletTest.waitForScreen("Account removed from the server.");
        assertEquals(null, EmailMidletTest.gateway.account("alice@mail.test"));
        EmailMidletTest.press(LEFT_SOFT); // OK: the accounts, the phone still holds it
        EmailMidletTest.waitForScreen("user4");
        assertEquals(5, emailapp.mail.MailUtils.getItemCount());
    }

    @Test
    public void d4ReadAMessageInParts() throws Exception {
        open("Notes");
        MenuScreen view = EmailMidletTest.waitForScreen("Next part");
        String first = EmailMidletTest.texts(view);
        assertTrue(first, first.startsWith("From: Carla Example E-mail: carla@example.com Subject: Notes"));
        assertTrue(first, first.indexOf("To user@example.com") >= 0 && first.indexOf("Previous part") < 0);
        // the body goes on in parts of 1248 bytes: a next part keeps the one before it in view
        assertTrue(first, first.endsWith("the  sha Next part|"));
        nextPart("Next part");
        assertTrue(shown().indexOf("in  the  shared  list") >= 0);
        nextPart("Next part");
        String three = shown();
        assertTrue(three, three.indexOf("1.  On  the  schedule") < 0 && three.indexOf("Next part") >= 0);
        nextPart("Previous part");
        String back = shown();
        assertTrue(back, back.indexOf("Previous part") < 0 && back.indexOf("1.  On  the  schedule") >= 0);
        // reading marked it read at the gateway (the stand-in keeps flags in lower case)
        assertTrue(atGateway("Notes").flags.toString(), atGateway("Notes").flags.contains("\\seen"));
        // right and left: the next and the previous message
        EmailMidletTest.press(-4);
        for (int i = 0; i < 100 && shown().indexOf("Subject: Notes") >= 0; i++) Thread.sleep(50);
        assertTrue(shown().indexOf("Subject: Notes") < 0);
        EmailMidletTest.press(-3);
        for (int i = 0; i < 100 && shown().indexOf("Subject: Notes") < 0; i++) Thread.sleep(50);
        assertTrue(shown().indexOf("Subject: Notes") >= 0);
    }

    static void open(String subject) throws Exception {
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Inbox");
        for (int i = 0; i < 100 && (inbox().size() == 0 || shown().indexOf("Subject: ") >= 0); i++) Thread.sleep(50);
        focusRow(messageIndex(subject));
        choose("Open");
        // with "ask before download" set (settings), a message not held yet asks first
        for (int i = 0; i < 40 && shown().indexOf("Subject: ") < 0; i++) {
            if (shown().indexOf("not downloaded yet") >= 0) EmailMidletTest.press(LEFT_SOFT);
            Thread.sleep(50);
        }
        EmailMidletTest.waitForScreen("Subject: " + subject);
        for (int i = 0; i < 100 && shown().indexOf("Loading") >= 0; i++) Thread.sleep(50);
        EmailDevice.settle();
    }

    static void focus(String text) throws Exception {
        for (int i = 0; i < 60; i++) {
            FormItem item = current().getFocusedItem();
            if (item instanceof emailapp.ui2.StringItem && ((emailapp.ui2.StringItem) item).getDisplayText().indexOf(text) >= 0) return;
            EmailMidletTest.press(DOWN);
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void e5LinksInAMessage() throws Exception {
        open("Links");
        java.util.Hashtable links = new java.util.Hashtable();
        for (FormItem item = current().getFirstItem(); item != null; item = item.getParent()) {
            if (item.getCommandType() >= 10 && item.getCommandType() <= 12) links.put(new Integer(item.getCommandType()), item.getText());
        }
        assertEquals("www.example.com/menu", links.get(new Integer(10)));
        assertEquals("bob@example.org", links.get(new Integer(12)));
        assertEquals("+1 (555) 010-2030", links.get(new Integer(11)));
        // the phone number is handed to the phone's dialer
        focus("010-2030");
        EmailMidletTest.press(FIRE);
        java.util.List requests = app.ui.Device.platformRequests;
        for (int i = 0; i < 40 && !requests.contains("tel:+15550102030"); i++) Thread.sleep(50);
        assertTrue(requests.toString(), requests.contains("tel:+15550102030"));
        // the e-mail address starts a new message to it
        focus("bob@example.org");
        EmailMidletTest.press(FIRE);
        MenuScreen compose = EmailMidletTest.waitForScreen("Message|");
        String to = null;
        for (FormItem item = compose.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof emailapp.ui2.ScreenItem && "To".equals(((emailapp.ui2.ScreenItem) item).getTitle())) to = ((emailapp.ui2.ScreenItem) item).getValue();
        }
        assertEquals("bob@example.org", to);
        // its Back asks; No keeps writing, Yes goes back to the message
        EmailMidletTest.press(RIGHT_SOFT);
        EmailMidletTest.waitForScreen("Discard this message?");
        EmailMidletTest.press(RIGHT_SOFT); // Back
        EmailMidletTest.waitForScreen("Message|");
        EmailMidletTest.press(RIGHT_SOFT);
        EmailMidletTest.waitForScreen("Discard this message?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        EmailMidletTest.waitForScreen("Subject: Links");
        // the view's stored texts are left again with Back
        choose("Stored texts");
        EmailMidletTest.waitForScreen("1. ");
        EmailMidletTest.press(RIGHT_SOFT);
        EmailMidletTest.waitForScreen("Subject: Links");
    }

    @Test
    public void f6AttachmentInfoDownloadAndSave() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("fs").toFile();
        java.util.Map params = new java.util.HashMap();
        params.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        new java.io.File(root, "c/photos").mkdirs();
        // MicroEmulator's FileConnection gives no free space for a file not yet made, so the save
        // goes over a file of that name (the replace prompt)
        java.io.File saved = new java.io.File(root, "c/photos/lake.png");
        saved.createNewFile();
        // the message view of the multipart message (opening from the list is d4's path)
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        for (int i = 0; i < 100 && inbox().size() == 0; i++) Thread.sleep(50);
        inbox().selectedIndex = messageIndex("Photo");
        Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
        EmailMidletTest.waitForScreen("Subject: Photo");
        focus("lake.png");
        choose("View image");
        // downloaded, the picture is shown (32 pixels high) with its menu: its details and save
        EmailMidletTest.waitForScreen("2|");
        assertEquals(32 + 2, current().getFirstItem().getPreferredHeight());
        choose("Details");
        MenuScreen details = EmailMidletTest.waitForScreen("Size");
        String info = EmailMidletTest.texts(details);
        assertTrue(info, info.indexOf("138 bytes") >= 0 && info.indexOf("Picture") >= 0);
        // one line each: Attachment:, the name, Size:, the size, the kind
        assertEquals(5 * (MenuScreen.defaultFont.getHeight() + 2), details.getFirstItem().getPreferredHeight());
        EmailMidletTest.press(RIGHT_SOFT);
        EmailMidletTest.waitForScreen("2|");
        choose("Save");
        assertEquals("lake.png", ((emailapp.ui2.ScreenItem) current().getFirstItem()).getValue());
        choose("Save");
        EmailMidletTest.waitForScreen("lake.png already exists. Replace it?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        for (int i = 0; i < 100 && saved.length() == 0; i++) Thread.sleep(50);
        byte[] png = java.nio.file.Files.readAllBytes(saved.toPath());
        assertEquals(100, png.length); // the 138 base64 bytes of the part, decoded
        assertEquals((byte) 0x89, png[0]);
    }

    static void nextPart(String label) throws Exception {
        for (int i = 0; i < 200; i++) {
            FormItem item = current().getFocusedItem();
            if (item instanceof emailapp.ui2.ScreenItem && label.equals(((emailapp.ui2.ScreenItem) item).getTitle())) break;
            EmailMidletTest.press(label.startsWith("Next") ? DOWN : UP);
        }
        emailapp.mail.ItemData before = inbox().getItem(inbox().keyAt(inbox().selectedIndex));
        EmailMidletTest.press(FIRE); // the command menu, the part's command first
        EmailMidletTest.press(FIRE);
        for (int i = 0; i < 200 && inbox().getItem(inbox().keyAt(inbox().selectedIndex)) == before; i++) Thread.sleep(50);
        EmailMidletTest.waitForScreen("part|");
        for (int i = 0; i < 100 && shown().indexOf("Loading") >= 0; i++) Thread.sleep(50);
        EmailDevice.settle();
    }
}
