package com.oz.mobile.email.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emailapp.controller.MailController;
import emailapp.core.AppController;
import emailapp.core.Navigator;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import emailapp.ui2.StringItem;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import stub.gateway.MailGateway;

// The Email MIDlet, in order, started from the suite JAD (its gateway ports pointed at an
// in-process MailGateway) in a windowless MicroEmulator: start, account setup and login (a first
// account of Home mail, then one of Gateway mail and its Browse), a wrong password, and
// pause/resume/exit (last since it ends the MIDlet).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailMidletTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2;
    public static MailGateway gateway;
    static MobileClient client;

    @BeforeClass
    public static void start() throws Exception {
        gateway = new MailGateway(0, 0, 0);
        gateway.start();
        String jad = new String(Files.readAllBytes(new File("suite/suite.jad").toPath()), "UTF-8")
                .replace("Gateway-Port-80: 8481", "Gateway-Port-80: " + gateway.httpPort())
                .replace("Gateway-Port-143: 8143", "Gateway-Port-143: " + gateway.imapPort())
                .replace("Gateway-Port-25: 8025", "Gateway-Port-25: " + gateway.smtpPort());
        File file = File.createTempFile("email", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad);
        out.close();
        app.ui.Device.launch(file.getAbsolutePath(), MobileClient.class.getName());
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof MobileClient); i++) Thread.sleep(50);
        client = (MobileClient) MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stop() throws Exception {
        // the exit's last mail check and the login error's dialog end first; the next test class
        // starts its own device
        Thread.sleep(3000);
        gateway.stop();
        ScreenManager.shutdown();
    }

    public static MenuScreen waitForScreen(String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object shown = ScreenManager.getCurrent();
            // a folder form showing its loading status is not yet the screen asked for
            if (shown instanceof MenuScreen && texts((MenuScreen) shown).indexOf(text) >= 0
                    && (text.indexOf("Loading") >= 0 || texts((MenuScreen) shown).indexOf("Loading...") < 0)
                    && !(Display.getDisplay(client).getCurrent() instanceof AppController)) {
                return (MenuScreen) shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with " + text + ", showing " + (ScreenManager.getCurrent() instanceof MenuScreen ? texts((MenuScreen) ScreenManager.getCurrent()) : "" + Display.getDisplay(client).getCurrent()));
    }

    public static String texts(MenuScreen screen) {
        StringBuffer b = new StringBuffer();
        for (FormItem item = screen.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof ScreenItem) b.append(((ScreenItem) item).getTitle()).append('|');
            if (item instanceof StringItem) b.append(((StringItem) item).getDisplayText()).append(' ');
        }
        return b.toString();
    }

    static void press(int key) throws Exception {
        emailapp.EmailDevice.press(key);
    }

    @Test
    public void a1StartShowsTheProviderListOnAFreshStore() throws Exception {
        assertNotNull(client);
        assertTrue(Navigator.instance instanceof MailController);
        MenuScreen list = waitForScreen("Gateway mail");
        assertTrue(texts(list).indexOf("Choose your provider") >= 0);
        // the start body released and joined the splash thread
        assertTrue(AppController.released);
        assertNull(AppController.thread);
        assertEquals(0, MailUtils.getItemCount());
    }

    @Test
    public void a2FirstAccountOfHomeMailShowsItsInbox() throws Exception {
        waitForScreen("Gateway mail");
        press(DOWN); // Home mail
        press(FIRE); // command menu
        press(FIRE); // Select
        waitForScreen("Terms");
        press(LEFT_SOFT); // Accept
        MenuScreen form = waitForScreen("Password");
        ((ScreenItem) form.getFocusedItem()).setValue("bob");
        press(DOWN);
        ((ScreenItem) form.getFocusedItem()).setValue("secret");
        press(LEFT_SOFT);
        press(FIRE); // OK (Home mail's Save password starts unticked: no notice)
        waitForScreen("Inbox");
        assertEquals("bob@home.test", MailUtils.getAccount(0)[9]);
        // Home mail's row holds no web address: no Browse
        press(LEFT_SOFT); // the command menu
        java.util.List<String> labels = java.util.Arrays.asList(ComposeMailTest.menu());
        press(RIGHT_SOFT); // Cancel
        assertTrue(labels.toString(), labels.contains("Write a new message") && !labels.contains("Open web page"));
        press(RIGHT_SOFT); // Exit, to the account list
        waitForScreen("Add account");
    }

    @Test
    public void b3AccountSetupAndLoginShowTheFolders() throws Exception {
        int accounts = MailUtils.getItemCount();
        if (accounts > 0) { // the account list: its last row adds an account
            waitForScreen("Add account");
            for (int i = 0; i < accounts; i++) press(DOWN);
            press(FIRE); // command menu
            press(FIRE); // Add account
        }
        waitForScreen("Gateway mail");
        press(FIRE); // command menu
        press(FIRE); // Select: the first provider
        waitForScreen("Terms");
        press(LEFT_SOFT); // Accept
        MenuScreen form = waitForScreen("Password");
        press(LEFT_SOFT); // Options
        press(FIRE); // OK with an empty user name
        waitForScreen("user");
        press(LEFT_SOFT); // OK
        form = waitForScreen("Password");
        ((ScreenItem) form.getFocusedItem()).setValue("alice");
        press(DOWN);
        ((ScreenItem) form.getFocusedItem()).setValue("secret");
        press(LEFT_SOFT);
        press(FIRE); // OK
        waitForScreen("saved");
        press(LEFT_SOFT);
        MailController controller = (MailController) Navigator.instance;
        for (int i = 0; i < 300 && (controller.screen.currentMailbox() == null || controller.screen.currentMailbox().getStore() == null
                || controller.screen.currentMailbox().getStore().getKeys().length == 0); i++) Thread.sleep(50);
        assertEquals(accounts + 1, MailUtils.getItemCount());
        assertEquals("alice@mail.test", MailUtils.getAccount(accounts)[9]);
        ItemList folders = controller.screen.currentMailbox().getStore();
        String keys = "";
        for (int i = 0; i < folders.getKeys().length; i++) keys += folders.getKeys()[i] + ",";
        assertTrue(keys, keys.indexOf("Inbox") >= 0 && keys.indexOf("Sent") >= 0 && keys.indexOf("Trash") >= 0);
        // the folder screen of the account's inbox comes up
        waitForScreen("Inbox");
    }

    @Test
    public void b4BrowseHandsOnGatewayMailsWebAddress() throws Exception {
        waitForScreen("Inbox");
        ManageMailTest.choose("Open web page");
        app.ui.Device.waitFor(() -> app.ui.Device.platformRequests.contains("http://www.gateway.example:80/"));
    }

    @Test
    public void c3WrongPasswordShowsTheLoginError() throws Exception {
        // back to the account list, then its edit command opens the account's setup form
        Navigator.instance.processArgs(Navigator.mainArgs());
        waitForScreen("alice");
        MailUtils.setSelected(1);
        ((MailController) Navigator.instance).startSetup(-1, null);
        MenuScreen form = waitForScreen("Password");
        for (FormItem item = form.getFirstItem(); item != null; item = item.getParent()) {
            if (item instanceof ScreenItem && "Password".equals(((ScreenItem) item).getTitle())) ((ScreenItem) item).setValue("wrong");
        }
        press(LEFT_SOFT);
        press(FIRE); // OK
        waitForScreen("saved");
        press(LEFT_SOFT);
        // the list again (bob's row first); opening the account logs in with the password now stored
        waitForScreen("alice");
        press(DOWN);
        assertEquals("1", ((MenuScreen) ScreenManager.getCurrent()).getFocusedItem().getText());
        press(FIRE);
        press(FIRE);
        // the gateway keeps the password first given, so the login is refused
        assertTrue(texts(waitForScreen("failed")).indexOf("Login failed.") >= 0);
    }

    @Test
    public void d2PauseResumeAndExit() throws Exception {
        Displayable shown = Display.getDisplay(client).getCurrent();
        emailapp.ui2.Screen screen = ScreenManager.getCurrent();
        client.pauseApp();
        assertFalse(Navigator.instance.isRunning());
        client.startApp();
        for (int i = 0; i < 100 && Display.getDisplay(client).getCurrent() != shown; i++) Thread.sleep(50);
        assertSame(shown, Display.getDisplay(client).getCurrent());
        assertSame(screen, ScreenManager.getCurrent());
        assertTrue(Navigator.instance.isRunning());
        // the account list's Exit asks: No stays, Yes quits (the save body, then notifyDestroyed);
        // c3's refused login left the navigator marked as logging in, which skips the question
        Navigator.instance.setReconnecting(false);
        Navigator.instance.processArgs(Navigator.mainArgs());
        waitForScreen("alice");
        press(RIGHT_SOFT);
        waitForScreen("Quit  E-mail?");
        press(RIGHT_SOFT); // No
        waitForScreen("alice");
        press(RIGHT_SOFT);
        waitForScreen("Quit  E-mail?");
        press(LEFT_SOFT);
        // Yes: the app quits, so its display handles no more events to wait for
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(Navigator.midlet).getDisplayAccess();
        display.keyPressed(FIRE);
        display.keyReleased(FIRE);
        app.ui.Device.waitFor(() -> Navigator.isShuttingDown());
        RecordStore accounts = RecordStore.openRecordStore("mail.accounts", false);
        assertEquals(2, accounts.getNumRecords());
        accounts.closeRecordStore();
    }
}
