package emailapp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oz.mobile.email.application.EmailMidletTest;
import emailapp.controller.MailController;
import emailapp.mail.MailUtils;
import emailapp.controller.ImapSessionController;
import emailapp.mail.ItemList;
import emailapp.ui2.ScreenManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.gateway.MailGateway;

// The login's error paths at the gateway stand-in, on an Email MIDlet in a windowless MicroEmulator:
// the gateway already holds carl@mail.test (slot 1, password "secret") for another phone.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewaySessionTest {
    static MailGateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        EmailMidletTest.start();
        gateway = EmailMidletTest.gateway;
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort() + "/cpg/cpg").openConnection();
        http.setDoOutput(true);
        OutputStream body = http.getOutputStream();
        body.write(("<?xml version=\"1.0\"?><ProvisioningRequest><Header><Command>EmailAccountAdd</Command></Header><Data>"
                + "<SlotNumber>1</SlotNumber><EmailAccountAddress>carl@mail.test</EmailAccountAddress>"
                + "<EmailAccountPassword>secret</EmailAccountPassword><AcceptTOU>1</AcceptTOU></Data></ProvisioningRequest>").getBytes("UTF-8"));
        body.close();
        assertEquals(200, http.getResponseCode());
        for (int i = 0; i < 200 && (MailController.instance == null || !MailController.instance.isRunning()); i++) Thread.sleep(50);
        waitForText("Gateway mail");
        MailUtils.setSetting((short) 5, 1); // the terms of provider 0 accepted
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
        ScreenManager.shutdown();
    }

    static String waitForText(String text) throws Exception {
        return EmailMidletTest.texts(EmailMidletTest.waitForScreen(text));
    }

    /** The setup form's OK for a new account (the controller's save of the form). */
    static void setUp(String user, String password) {
        MailController.instance.saveMessageDraft(MailUtils.getItemCount(), null, null, user, "@mail.test", password, true, null, 0, false, true);
    }

    @Test
    public void a1SlotHeldByAnotherAccountIsTakenFromTheReply() throws Exception {
        // the client's first free slot, 1, is carl's at the gateway: it takes the slot the 8053
        // reply names and logs in
        setUp("dora", "pw");
        waitForText("Inbox");
        String[] dora = MailUtils.getAccount(0);
        assertEquals("dora@mail.test", dora[9]);
        assertEquals("2", dora[13]);
        assertEquals("1", dora[18]);
        assertTrue(MailController.instance.screen.currentMailbox().isOnline());
    }

    @Test
    public void a2UnquotedOrManyFlaggedFolderIsListed() throws Exception {
        // a server may list a name as an atom (INBOX), and a folder with more than one flag
        Method parse = ImapSessionController.class.getDeclaredMethod("parseFolderList", new Class[] { BaseResponse.class });
        parse.setAccessible(true);
        ClientMsg[] list = { ClientMsg.newList(null, new String[7]) };
        ItemList folders = (ItemList) parse.invoke(MailController.instance.screen, new Object[] { new ServerResponse(
                "* LIST (\\HasNoChildren) \".\" INBOX\r\n* LIST (\\HasNoChildren \\Sent) \".\" \"Sent\"\r\n" + list[0].getTag() + " OK LIST completed\r\n", list) });
        assertEquals("INBOX", folders.findByType((short) 0).name);
        assertEquals("Sent", folders.findByType((short) 3).name);
    }

    @Test
    public void b1WrongPasswordShowsTheLoginError() throws Exception {
        emailapp.core.Navigator.instance.processArgs(emailapp.core.Navigator.mainArgs()); // back to the accounts
        waitForText("dora");
        setUp("carl", "wrong");
        waitForText("Login failed.");
    }
}
