package com.oz.mobile.email.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import emailapp.core.Navigator;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.gateway.MailGateway;

// Writing mail on the Email MIDlet logged in at an in-process gateway as
// EmailMidletTest sets it up.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeMailTest {
    /**
     * Key codes handed to EmailMidletTest.press; in these tests LEFT_SOFT opens Options and
     * answers Yes or OK in dialogs, and RIGHT_SOFT goes back or answers No.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the gateway and the emulated device first, because the folder load and the login
        // below both need them running.
        EmailMidletTest.start();
        // Loads the stored messages into the gateway before the login, so the inbox the login
        // shows already holds the planning-meeting mail the reply tests use.
        EmailMidletTest.gateway.loadFolder(new java.io.File("stubs/mail"), null);
        // Reuses the login test as a setup step; it first checks the stored account count and adds
        // an account through the account list when one exists, so it ends on alice's Inbox either
        // way.
        new EmailMidletTest().b3AccountSetupAndLoginShowTheFolders();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Ends after a pause, then stops the gateway and the screen manager.
        EmailMidletTest.stop();
    }

    /**
     * Walks the form's item chain through getParent and sets every ScreenItem whose title matches;
     * a title that no item has changes nothing and raises no error.
     */
    static void field(MenuScreen form, String title, String value) {
        for (FormItem item = form.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof ScreenItem && title.equals(((ScreenItem) item).getTitle())) ((ScreenItem) item).setValue(value);
        }
    }

    /**
     * The gateway appends each delivered message, so the last element is the newest one; an empty
     * box gives null.
     */
    static MailGateway.Message last(String box) {
        MailGateway.Mailbox mailbox = EmailMidletTest.gateway.mailbox("alice@mail.test", box);
        return mailbox.messages.isEmpty() ? null : mailbox.messages.get(mailbox.messages.size() - 1);
    }

    /**
     * Takes everything after the first blank line (the CRLF CRLF that ends the headers), trims it
     * and MIME-Base64-decodes it as UTF-8, so it expects a single Base64 body part.
     */
    static String body(MailGateway.Message message) throws Exception {
        String text = message.text;
        return new String(java.util.Base64.getMimeDecoder().decode(text.substring(text.indexOf("\r\n\r\n") + 4).trim()), "UTF-8");
    }

    /**
     * Shows the compose action with empty message args, then waits for a screen whose item titles
     * include the Message field.
     */
    static MenuScreen compose() throws Exception {
        Navigator.instance.show(Navigator.actionArgs((short) 4097, null, Navigator.messageArgs(null), false));
        return EmailMidletTest.waitForScreen("Message|");
    }

    /**
     * The first entry of the Options menu is Send, so FIRE right after opening the menu sends.
     */
    static void send() throws Exception {
        EmailMidletTest.press(LEFT_SOFT); // Options
        EmailMidletTest.press(FIRE); // Send
    }

    @Test
    public void a1ComposeAndSend() throws Exception {
        MenuScreen form = compose();
        // Item titles in screen order, each followed by the separator that texts appends.
        assertEquals("To|Subject|Message|Add signature|", EmailMidletTest.texts(form));
        // An empty form is sent first so that the missing-recipient prompt is checked.
        send();
        EmailMidletTest.waitForScreen("Please enter a recipient.");
        // Dismisses the prompt; the same form object stays usable for the next field calls.
        EmailMidletTest.press(LEFT_SOFT);
        // An address with no dot after the @ is still rejected, and the app answers with the
        // address check below.
        field(form, "To", "alice@mail");
        field(form, "Subject", "Hello");
        field(form, "Message", "Body text");
        send();
        EmailMidletTest.waitForScreen("Please check the e-mail addresses.");
        EmailMidletTest.press(LEFT_SOFT);
        field(form, "To", "alice@mail.test");
        // Counts the Sent box before sending, so the check after it can expect exactly one more
        // message.
        int sent = EmailMidletTest.gateway.mailbox("alice@mail.test", "Sent").messages.size();
        send();
        EmailMidletTest.waitForScreen("Message sent.");
        assertEquals(sent + 1, EmailMidletTest.gateway.mailbox("alice@mail.test", "Sent").messages.size());
        // Sending to alice's own address makes the gateway deliver the message to her INBOX as
        // well.
        MailGateway.Message in = last("INBOX");
        assertTrue(in.text, in.text.indexOf("Subject: Hello\r\n") >= 0 && in.text.indexOf("To: alice@mail.test\r\n") >= 0);
        // Checks only the start of the body, so any text appended after the message does not fail
        // the test.
        assertTrue(body(in), body(in).startsWith("Body text"));
        // Dismisses the "Message sent." notice.
        EmailMidletTest.press(LEFT_SOFT);
    }

    /** Opens the screen's command menu and runs the command of that label, as a user would. */
    static void choose(String label) throws Exception {
        // Delegates to ReadMailTest so both classes open menus and pick commands the same way.
        ReadMailTest.choose(label);
    }

    /** Moves the focus down to the first message row of the folder screen. */
    static void focusRow() throws Exception {
        // A message row's text is its index digits, so up to six DOWN presses move past header
        // items until a row with only digits is focused.
        for (int i = 0; i < 6; i++) {
            FormItem item = ((MenuScreen) ScreenManager.getCurrent()).getFocusedItem();
            if (item != null && item.getText() != null && item.getText().matches("[0-9]+")) return;
            EmailMidletTest.press(DOWN);
        }
        // Fails when six presses never reach a row, for example on an empty folder.
        throw new AssertionError("no message row");
    }

    /**
     * Returns the first matching item's value, or null when no item has that title.
     */
    static String value(MenuScreen form, String title) {
        for (FormItem item = form.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof ScreenItem && title.equals(((ScreenItem) item).getTitle())) return ((ScreenItem) item).getValue();
        }
        return null;
    }

    @Test
    public void b2ReplyReplyAllAndForward() throws Exception {
        // Starts from the Inbox that a1 left after its notice was dismissed.
        EmailMidletTest.waitForScreen("Inbox");
        focusRow();
        // reply-all is offered in the message view; its action on the focused message
        ((emailapp.controller.MailController) Navigator.instance).screen.currentMailbox().getStore().getSelected().getStore().selectedIndex
                = Integer.parseInt(((MenuScreen) ScreenManager.getCurrent()).getFocusedItem().getText());
        // Passes the current args along, so the action's screen knows which view it came from.
        Navigator.instance.show(Navigator.actionArgs((short) 4099, null, Navigator.instance.currentArgs(), false));
        MenuScreen form = EmailMidletTest.waitForScreen("Message|");
        // The reply-all To field starts with the sender and may add more addresses after it, hence
        // startsWith.
        assertTrue(value(form, "To"), value(form, "To").startsWith("carla@example.com"));
        assertEquals("Re: Notes from the planning meeting", value(form, "Subject"));
        // Goes back to the folder view with fresh message args, without sending the reply-all.
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Inbox");
        focusRow();
        choose("Reply");
        form = EmailMidletTest.waitForScreen("Message|");
        // A plain reply addresses only the sender, so the whole field is compared.
        assertEquals("carla@example.com", value(form, "To"));
        field(form, "Message", "Reply text");
        send();
        EmailMidletTest.waitForScreen("Message sent.");
        // the quote header and, through GENURLAUTH and BURL, the original's text
        String reply = body(last("Sent"));
        assertTrue(reply, reply.startsWith("Reply text") && reply.indexOf("Subject: Notes from the planning meeting") > 0
                && reply.indexOf("here are the notes from today's planning meeting") > 0);
        // Dismisses the notice, which returns to the Inbox.
        EmailMidletTest.press(LEFT_SOFT);
        EmailMidletTest.waitForScreen("Inbox");
        focusRow();
        choose("Forward");
        form = EmailMidletTest.waitForScreen("Message|");
        assertEquals("Fw: Notes from the planning meeting", value(form, "Subject"));
        // The forward is addressed to alice so that it arrives in her INBOX and its delivered text
        // can be checked.
        field(form, "To", "alice@mail.test");
        send();
        EmailMidletTest.waitForScreen("Message sent.");
        // Decodes the newest inbox message, which is the forward just sent.
        String forward = body(last("INBOX"));
        assertTrue(last("INBOX").text, last("INBOX").text.indexOf("Subject: Fw: Notes from the planning meeting") >= 0
                && forward.indexOf("here are the notes from today's planning meeting") > 0);
        // Dismisses the "Message sent." notice.
        EmailMidletTest.press(LEFT_SOFT);
    }

    /**
     * The mailbox worker of the controller's current screen; the tests read and drive its stores
     * and command queue directly.
     */
    static emailapp.protocol.MailboxWorker worker() {
        return ((emailapp.controller.MailController) Navigator.instance).screen.currentMailbox();
    }

    @Test
    public void c3DraftsSaveReopenSendDiscardAndLimit() throws Exception {
        // Starts on the Inbox that b2 left.
        EmailMidletTest.waitForScreen("Inbox");
        MenuScreen form = compose();
        field(form, "To", "alice@mail.test");
        field(form, "Subject", "Draft one");
        field(form, "Message", "Draft text");
        // Leaving a filled form with Back keeps it as a draft instead of asking to discard it.
        choose("Back"); // keep as a draft
        EmailMidletTest.waitForScreen("Inbox");
        // the drafts box as a restart reads it from the record store (worker command 2)
        emailapp.mail.ImapCapabilities saved = worker().getDraftsBox();
        // One draft exists at this point, the one kept just above.
        assertEquals(1, saved.getStore().size());
        // Queues worker command 2 with one empty argument.
        worker().queueCommand(2, new String[] { "" });
        // Polls up to 100 times at 50 ms, about five seconds, until the worker has swapped in a
        // newly read drafts box.
        for (int i = 0; i < 100 && worker().getDraftsBox() == saved; i++) Thread.sleep(50);
        emailapp.mail.MessageStore drafts = worker().getDraftsBox().getStore();
        assertEquals("Draft one", drafts.subjects[0]);
        assertEquals("Draft text", drafts.getItem(drafts.keyAt(0)).tooltip);
        // The stored draft carries a non-empty date.
        assertTrue(drafts.dates[0].length() > 0); // kept with its date, the row's text when dates come first
        // reopen it from the Drafts box, edit and send it
        for (int i = 0; i < 8 && worker().getStore().getSelected() != worker().getDraftsBox(); i++) worker().getStore().moveSelection(worker().getStore().getSelectedIndex() < 3 ? 1 : -1);
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        // The drafts folder screen lists its rows by recipient, so the address is the text waited
        // for.
        EmailMidletTest.waitForScreen("alice@mail.test");
        focusRow();
        choose("Open");
        form = EmailMidletTest.waitForScreen("Message|");
        assertEquals("alice@mail.test", value(form, "To"));
        assertEquals("Draft one", value(form, "Subject"));
        assertEquals("Draft text", value(form, "Message"));
        // the recipient picker of the Drafts box lists the drafts' recipients
        choose("Add recipient");
        // The Contacts list opened from the Drafts box includes the draft's recipient.
        assertTrue(EmailMidletTest.texts(EmailMidletTest.waitForScreen("Contacts|")).indexOf("alice@mail.test") >= 0);
        // Leaves the picker without choosing, back to the same draft form.
        EmailMidletTest.press(RIGHT_SOFT);
        form = EmailMidletTest.waitForScreen("Message|");
        field(form, "Message", "Draft text, edited");
        send();
        // Polls about five seconds until the newest inbox message is the sent draft.
        for (int i = 0; i < 100 && !last("INBOX").text.contains("Subject: Draft one"); i++) Thread.sleep(50);
        assertTrue(body(last("INBOX")), body(last("INBOX")).startsWith("Draft text, edited"));
        // After sending a reopened draft the app returns to the Drafts folder screen, whose row
        // shows name and address.
        EmailMidletTest.waitForScreen("alice@mail.test <alice@mail.test>"); // the sent draft's folder again
        // Lets pending device and worker work finish before the next compose.
        EmailDevice.settle();
        // discard asks first
        form = compose();
        field(form, "Subject", "Not kept");
        // Leaving a form that holds text but was not kept asks first.
        EmailMidletTest.press(RIGHT_SOFT);
        EmailMidletTest.waitForScreen("Discard this message?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        EmailMidletTest.waitForScreen("Inbox");
        // The discarded message added no draft; the box still holds one.
        assertEquals(1, worker().getDraftsBox().getStore().size());
        // past 10 drafts, keeping one more is refused
        for (int i = 1; i < 10; i++) {
            ((emailapp.controller.MailController) Navigator.instance).screen.sendMessage("", new String[] { "alice@mail.test" }, "Draft " + i, "", null, null, 0, null, null, null, true);
        }
        // The nine drafts stored through sendMessage, with its last argument true, plus the one
        // already kept make ten.
        assertEquals(10, worker().getDraftsBox().getStore().size());
        // Waits so the worker has written the ten drafts and shown the folder before the next form
        // opens.
        EmailDevice.settle(); // the worker stores them and shows the folder again
        form = compose();
        field(form, "Subject", "Eleventh");
        choose("Back");
        // With ten drafts kept, Back on a further message is refused with this notice instead of
        // storing it.
        EmailMidletTest.waitForScreen("You can keep at most 10 drafts.");
        // Dismisses the notice; the count after it shows nothing was stored.
        EmailMidletTest.press(LEFT_SOFT);
        assertEquals(10, worker().getDraftsBox().getStore().size());
    }

    /**
     * Reads MenuScreen's private menu field by reflection and returns the command labels; a null
     * menu gives an empty array.
     */
    static String[] menu() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("menu");
        f.setAccessible(true);
        javax.microedition.lcdui.Command[] menu = (javax.microedition.lcdui.Command[]) f.get(ScreenManager.getCurrent());
        String[] out = new String[menu == null ? 0 : menu.length];
        for (int i = 0; i < out.length; i++) out[i] = menu[i].getLabel();
        return out;
    }

    /** Moves the focus up (or else down) to the item of that title. */
    static void focus(String title) throws Exception {
        // The first 12 presses go UP and the next 12 go DOWN from wherever the UP presses stopped,
        // so an item below the start is found in the second half.
        for (int i = 0; i < 24; i++) {
            FormItem item = ((MenuScreen) ScreenManager.getCurrent()).getFocusedItem();
            if (item instanceof ScreenItem && title.equals(((ScreenItem) item).getTitle())) return;
            EmailMidletTest.press(i < 12 ? UP : DOWN);
        }
        // The failure lists the screen's item titles to show what was there instead.
        throw new AssertionError("no item " + title + " in " + EmailMidletTest.texts((MenuScreen) ScreenManager.getCurrent()));
    }

    /** Shows the Inbox (the first folder) again. */
    static void openInbox() throws Exception {
        // Moves the folder selection back to index 0, the Inbox, in at most 8 steps.
        for (int i = 0; i < 8 && worker().getStore().getSelectedIndex() > 0; i++) worker().getStore().moveSelection(-1);
        // Shows the now selected folder with fresh message args.
        Navigator.instance.processArgs(Navigator.messageArgs(null));
        EmailMidletTest.waitForScreen("Inbox");
    }

    @Test
    public void d4RecipientPickerFieldsAndSummary() throws Exception {
        openInbox();
        EmailDevice.settle(); // the worker has read the stored sent list (command 3)
        // Adds one address to the recently sent list, which the picker shows as its second list.
        worker().addSentRecords(new String[] { "ben@example.com" });
        MenuScreen form = compose();
        choose("Add recipient");
        // the addresses of the open folder's messages
        EmailMidletTest.waitForScreen("Contacts|");
        focus("ana@example.com");
        choose("Select");
        form = EmailMidletTest.waitForScreen("Message|");
        // A picked address is written with a trailing semicolon.
        assertEquals("ana@example.com;", value(form, "To"));
        // Clears To so the next pick is the only recipient.
        field(form, "To", "");
        choose("Add recipient");
        EmailMidletTest.waitForScreen("Contacts|");
        focus("Contacts");
        // RIGHT on the Contacts item switches the picker to its next list.
        EmailMidletTest.press(RIGHT); // the recently sent list
        EmailMidletTest.waitForScreen("ben@example.com");
        focus("ben@example.com");
        choose("Select");
        form = EmailMidletTest.waitForScreen("Message|");
        assertEquals("ben@example.com;", value(form, "To"));
        // a pick that, with its separators, would take To past its 300 characters is refused
        String full = new String(new char[284]).replace('\0', 'a');
        field(form, "To", full);
        choose("Add recipient");
        EmailMidletTest.waitForScreen("Contacts|");
        focus("ben@example.com");
        choose("Select");
        EmailMidletTest.waitForScreen("The message is too long.");
        EmailMidletTest.press(LEFT_SOFT);
        // The refused pick leaves To exactly as it was.
        assertEquals(full, value(EmailMidletTest.waitForScreen("Message|"), "To"));
        // Cc and Bcc shown, then removed after the question
        choose("Add Cc/Bcc");
        // The added fields show Bcc above Cc, both between Subject and Message.
        assertEquals("To|Subject|Bcc|Cc|Message|Add signature|", EmailMidletTest.texts(form));
        field(form, "Cc", "ana@example.com");
        choose("Remove Cc/Bcc");
        // Removing Cc/Bcc asks first, because Cc holds an address.
        EmailMidletTest.waitForScreen("Remove these recipients?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        form = EmailMidletTest.waitForScreen("Message|");
        // After Yes the form is back to its first four fields.
        assertEquals("To|Subject|Message|Add signature|", EmailMidletTest.texts(form));
        // the recipients summary of a reply to all
        openInbox();
        focusRow();
        ((emailapp.controller.MailController) Navigator.instance).screen.currentMailbox().getStore().getSelected().getStore().selectedIndex
                = Integer.parseInt(((MenuScreen) ScreenManager.getCurrent()).getFocusedItem().getText());
        Navigator.instance.show(Navigator.actionArgs((short) 4099, null, Navigator.instance.currentArgs(), false));
        form = EmailMidletTest.waitForScreen("Message|");
        // The Recipients command is offered with the To field focused.
        focus("To");
        choose("Recipients");
        // The summary's last items are the reply-all's two recipients, with a comma after the
        // first.
        assertTrue(EmailMidletTest.texts(EmailMidletTest.waitForScreen("carla@example.com,")).endsWith("carla@example.com,|user@example.com|"));
    }

    @Test
    public void e5StoredTexts() throws Exception {
        openInbox();
        MenuScreen form = compose();
        field(form, "Subject", "Kept");
        focus("Message");
        // The Insert text command is used here with the Message field focused.
        choose("Insert text");
        // empty slots of a fresh store; the first is edited in the phone's text form
        assertTrue(EmailMidletTest.texts(EmailMidletTest.waitForScreen("Stored texts"))
                .endsWith("1. (none)|2. (none)|3. (none)|4. (none)|5. (none)|"));
        // Edits the first of the five empty slots.
        focus("1. (none)");
        choose("Open");
        // The slot text is edited in a MIDP Form, not a MenuScreen, so it is found through the
        // MIDlet's Display.
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(EmailMidletTest.client);
        // Polls about five seconds until that Form is the shown Displayable.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof javax.microedition.lcdui.Form); i++) Thread.sleep(50);
        javax.microedition.lcdui.Form edit = (javax.microedition.lcdui.Form) display.getCurrent();
        // saveCommand is a private static field, hence get(null) below.
        java.lang.reflect.Field save = emailapp.ui.TextInputScreen.class.getDeclaredField("saveCommand");
        save.setAccessible(true);
        assertEquals("", ((javax.microedition.lcdui.TextField) edit.get(0)).getString()); // an empty slot
        ((javax.microedition.lcdui.TextField) edit.get(0)).setString("Call me later");
        // Fires the save command through the emulator's display access, as a press of the save key
        // would.
        org.microemu.MIDletBridge.getMIDletAccess(EmailMidletTest.client).getDisplayAccess().commandAction((javax.microedition.lcdui.Command) save.get(null), edit);
        form = EmailMidletTest.waitForScreen("Message|");
        // Saving the slot returns to the same message, which still holds its subject.
        assertEquals("Kept", value(form, "Subject")); // the message being written
        // insert it into the message
        focus("Message");
        choose("Insert text");
        EmailMidletTest.waitForScreen("1. Call me later");
        focus("1. Call me later");
        // Selecting a stored text writes it into the Message field.
        choose("Select");
        form = EmailMidletTest.waitForScreen("Message|");
        assertEquals("Call me later", value(form, "Message"));
        // delete it after the question: its slot stays, empty, among the five
        choose("Insert text");
        EmailMidletTest.waitForScreen("Stored texts");
        focus("1. Call me later");
        choose("Delete");
        // The delete question quotes the stored text.
        EmailMidletTest.waitForScreen("Delete \"Call me later\"?");
        EmailMidletTest.press(LEFT_SOFT); // Yes
        // After Yes the app returns to the message being written.
        assertEquals("Kept", value(EmailMidletTest.waitForScreen("Message|"), "Subject"));
        choose("Insert text");
        assertTrue(EmailMidletTest.texts(EmailMidletTest.waitForScreen("Stored texts"))
                .endsWith("1. (none)|2. (none)|3. (none)|4. (none)|5. (none)|"));
        // Leaves the list unchanged, back to the message form.
        EmailMidletTest.press(RIGHT_SOFT); // Back
        EmailMidletTest.waitForScreen("Message|");
    }

    /**
     * option is the index of the radio choice in the signature editor: 0 adds the text to new
     * messages, 1 leaves it out, as f6 shows.
     */
    static void signature(int option, String text) throws Exception {
        choose("Signature");
        MenuScreen editor = EmailMidletTest.waitForScreen("On|Text|"); // radio On/Off and the text
        for (FormItem item = editor.getFirstItem(); item != null; item = item.getParent()) {
            // Selects the given index on the item titled On.
            if (item instanceof ScreenItem && "On".equals(((ScreenItem) item).getTitle())) ((ScreenItem) item).setSelected(option, true);
        }
        field(editor, "Text", text);
        // Saving returns to the compose form that the editor was opened from.
        choose("Save");
    }

    @Test
    public void f6SignatureOwnTextOrNone() throws Exception {
        openInbox();
        MenuScreen form = compose();
        // The signature is set from an open compose form, which is then left for a fresh one.
        signature(0, "Best, Alice");
        form = EmailMidletTest.waitForScreen("Message|");
        // Only a form opened after the change is expected to carry the new setting.
        form = compose(); // a new message takes the signature setting
        field(form, "To", "alice@mail.test");
        field(form, "Subject", "Signed");
        field(form, "Message", "Text");
        send();
        for (int i = 0; i < 100 && !last("INBOX").text.contains("Subject: Signed"); i++) Thread.sleep(50);
        // The signature follows the text after one blank line, each line ended by CRLF.
        assertEquals("Text\r\n\r\nBest, Alice\r\n", body(last("INBOX")));
        // The notice is waited for after the delivery check and dismissed next.
        EmailMidletTest.waitForScreen("Message sent.");
        EmailMidletTest.press(LEFT_SOFT);
        EmailMidletTest.waitForScreen("Inbox");
        // Settles before the next compose so the last send is finished.
        EmailDevice.settle();
        form = compose();
        // Switches the signature off while keeping its text.
        signature(1, "Best, Alice");
        form = compose();
        field(form, "To", "alice@mail.test");
        field(form, "Subject", "Unsigned");
        field(form, "Message", "Text");
        send();
        for (int i = 0; i < 100 && !last("INBOX").text.contains("Subject: Unsigned"); i++) Thread.sleep(50);
        // With the signature off the body is only the text and its line end.
        assertEquals("Text\r\n", body(last("INBOX")));
        EmailMidletTest.press(LEFT_SOFT);
    }

    @Test
    public void g7PhoneBookAddsTheAddressAsANewContact() throws Exception {
        openInbox();
        EmailDevice.settle(); // the worker has read the stored sent list (command 3)
        // Puts ben into the recently sent list, the list this test saves from.
        worker().addSentRecords(new String[] { "ben@example.com" });
        compose();
        choose("Add recipient");
        EmailMidletTest.waitForScreen("Contacts|");
        focus("Contacts");
        EmailMidletTest.press(RIGHT); // the recently sent list
        EmailMidletTest.waitForScreen("ben@example.com");
        focus("ben@example.com");
        // Save on a picked address opens the phone book screen to add it to a contact.
        choose("Save"); // to the phone book
        EmailMidletTest.waitForScreen("Search|");
        focus("New contact");
        EmailMidletTest.press(FIRE);
        MenuScreen form = EmailMidletTest.waitForScreen("Email: ben@example.com");
        // Clears the name field so the empty-name check runs first.
        field(form, "New contact", ""); // (a name known from the mail is filled in)
        choose("Save"); // with no name
        // Saving with no name is refused and the form comes back.
        EmailMidletTest.waitForScreen("Please enter a name and an e-mail address.");
        form = EmailMidletTest.waitForScreen("Email: ben@example.com");
        field(form, "New contact", "Ben Example");
        choose("Save");
        // the phone book stand-in holds it, and the picker's phone book list shows it
        javax.microedition.pim.ContactList list = (javax.microedition.pim.ContactList) javax.microedition.pim.PIM.getInstance()
                .openPIMList(javax.microedition.pim.PIM.CONTACT_LIST, javax.microedition.pim.PIM.READ_ONLY);
        java.util.Enumeration contacts = list.items();
        // Takes the first contact; the check after it proves it is the only one.
        javax.microedition.pim.Contact ben = (javax.microedition.pim.Contact) contacts.nextElement();
        assertEquals("ben@example.com", ben.getString(javax.microedition.pim.Contact.EMAIL, 0));
        assertTrue(!contacts.hasMoreElements());
        compose();
        choose("Add recipient");
        EmailMidletTest.waitForScreen("Contacts|");
        focus("Contacts");
        EmailMidletTest.press(RIGHT);
        EmailMidletTest.waitForScreen("ben@example.com");
        focus("Contacts");
        // A second RIGHT moves past the recently sent list to the phone book list.
        EmailMidletTest.press(RIGHT); // the phone book
        focus("Ben Example");
        choose("Select");
        // A contact picked from the phone book is written by its e-mail address.
        assertEquals("ben@example.com;", value(EmailMidletTest.waitForScreen("Message|"), "To"));
        // a name that no contact holds finds none, and no address is written for none
        java.lang.reflect.Method find = emailapp.ui.ContactEmailLinker.class.getDeclaredMethod("findContact", String.class);
        java.lang.reflect.Method save = emailapp.ui.ContactEmailLinker.class.getDeclaredMethod("saveEmail", javax.microedition.pim.Contact.class, String.class);
        find.setAccessible(true);
        save.setAccessible(true);
        // An unknown name gives null.
        assertEquals(null, find.invoke(null, "Nobody"));
        // Saving to a null contact reports false.
        assertEquals(Boolean.FALSE, save.invoke(null, null, "nobody@example.com"));
    }

    @Test
    public void h8RecentlySentListKeepsTheTwentyNewest() throws Exception {
        EmailDevice.settle(); // the worker has read the stored sent list (command 3)
        String[] batch = new String[25];
        for (int i = 0; i < batch.length; i++) batch[i] = "r" + i + "@x.org";
        worker().addSentRecords(batch);
        // a batch of 20 or more keeps its first 20
        String[] kept = worker().getSentRecords();
        // Of 25 added at once, only the first 20, r0 to r19, are kept.
        assertEquals(20, kept.length);
        assertEquals("r0@x.org", kept[0]);
        assertEquals("r19@x.org", kept[19]);
        // then the oldest go first, the newest at the end
        worker().addSentRecords(new String[] { "n1@x.org", "n2@x.org", "n3@x.org" });
        kept = worker().getSentRecords();
        assertEquals(20, kept.length);
        assertEquals("r3@x.org", kept[0]);
        assertEquals("r19@x.org", kept[16]);
        assertEquals("n3@x.org", kept[19]);
        // the list was written to the record store and reads back so (worker commands 4, 3)
        worker().queueCommand(3, new String[] { "" });
        // Polls about five seconds until the worker holds a new array, then compares its contents.
        for (int i = 0; i < 100 && worker().getSentRecords() == kept; i++) Thread.sleep(50);
        assertArrayEquals(kept, worker().getSentRecords());
    }
}
