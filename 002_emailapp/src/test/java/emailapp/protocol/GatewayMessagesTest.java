package emailapp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emailapp.EmailDevice;
import emailapp.transport.Account;
import emailapp.transport.CommandTask;
import emailapp.transport.TransportManager;
import emailapp.util.MailUtils;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.Test;

// What the login rests on: the provisioning and IMAP requests as the gateway receives them, and the
// gateway's replies as the session reads them.
public class GatewayMessagesTest {

    /** Arguments as ServerCommand.getArguments gives them: key, provider, slot, user, address, token, password. */
    private static String[] args(String slot, String password) {
        return new String[] { "ann@mail.test", "0", slot, "ann", "ann@mail.test", "", password };
    }

    private static String render(ClientMsg msg) {
        return new String(ClientMsg.render(new ClientMsg[] { msg }, msg.getKind()));
    }

    @Test
    public void addAccountRequest() throws Exception {
        EmailDevice.start();
        // terms not accepted yet: no AcceptTOU; an empty slot is given one, kept in the arguments
        String[] a = args("", "se<cr%2t");
        ClientMsg add = ClientMsg.newAddAccount(null, a, MailUtils.TRUE_VALUE, MailUtils.FALSE_VALUE);
        String xml = render(add);
        assertTrue(xml.indexOf("<Command>EmailAccountAdd</Command>") > 0);
        assertFalse(xml.indexOf("AcceptTOU") > 0);
        assertEquals(a[ServerCommand.ARG_SLOT], add.getSlot());
        assertTrue(xml.indexOf("<SlotNumber>" + add.getSlot() + "</SlotNumber>") > 0);
        assertTrue(xml.indexOf("<EmailAccountNotificationOn>1</EmailAccountNotificationOn><StoreCredentials>0</StoreCredentials>") > 0);
        // the password is escaped, and a "%2" in it is not filled in again
        assertTrue(xml.indexOf("<EmailAccountPassword>se&lt;cr%2t</EmailAccountPassword>") > 0);

        // accepted: the flag is the true value itself; no password, no password element
        add = ClientMsg.newAddAccount(null, args("4", ""), MailUtils.FALSE_VALUE, MailUtils.FALSE_VALUE);
        add.setAttribute(ClientMsg.KEY_FLAG, MailUtils.TRUE_VALUE);
        xml = render(add);
        assertTrue(xml.indexOf("<AcceptTOU>1</AcceptTOU>") > 0);
        assertTrue(xml.indexOf("<SlotNumber>4</SlotNumber>") > 0);
        assertFalse(xml.indexOf("EmailAccountPassword") > 0);
    }

    @Test
    public void imapRequests() throws Exception {
        EmailDevice.start();
        ClientMsg login = ClientMsg.newLogin(null, args("4", "secret"));
        assertEquals(login.getTag() + " LOGIN CMV\\ann@mail.test\\4 CMV\\secret\r\n", render(login));
        ClientMsg select = ClientMsg.newSelect(null, args("4", "x"), "Sent \"old\"");
        assertEquals(select.getTag() + " SELECT \"Sent \\\"old\\\"\"\r\n", render(select));
        assertFalse(login.getTag().equals(select.getTag()));
        // connecting sends nothing and reads the greeting
        assertEquals("", render(ClientMsg.newEmpty(null, args("4", "x"))));
    }

    @Test
    public void provisioningReplies() throws Exception {
        EmailDevice.start();
        ClientMsg[] add = { ClientMsg.newAddAccount(null, args("4", "p"), MailUtils.FALSE_VALUE, MailUtils.FALSE_VALUE) };
        ServerResponse ok = new ServerResponse("<ProvisioningResponse><Header><ResponseStatus>Success</ResponseStatus></Header>"
                + "<Data><MobileToken>t0k</MobileToken><EmailAddress>ann@mail.test</EmailAddress></Data></ProvisioningResponse>", add);
        assertTrue(ok.success);
        assertEquals("t0k", ok.mobileToken);

        ServerResponse taken = new ServerResponse("<ProvisioningResponse><Header><ResponseStatus>Failure</ResponseStatus></Header>"
                + "<Error><Code>8053</Code><Description>Slot in use</Description><SlotNumber>9</SlotNumber></Error></ProvisioningResponse>", add);
        assertFalse(taken.success);
        assertEquals(8053, taken.errorCode);
        assertEquals("9", taken.slot);
        assertEquals("Slot in use", taken.errorText);

        ServerResponse garbage = new ServerResponse("<html>proxy error</html>", add);
        assertFalse(garbage.success);
        assertEquals(-1, garbage.errorCode);
        assertNull(garbage.mobileToken);
    }

    @Test
    public void imapStatusLines() throws Exception {
        EmailDevice.start();
        ClientMsg[] login = { ClientMsg.newLogin(null, args("4", "p")) };
        // a wrong login: rejected (NO with 1002), which the session shows as a failed login
        ServerResponse wrong = new ServerResponse("a7 NO 1002 LOGIN rejected\r\n", login);
        assertTrue(wrong.isError());
        assertTrue(wrong.isRejected());
        ServerResponse no = new ServerResponse("* 0 EXISTS\r\na7 NO Mailbox does not exist\r\n", login);
        assertTrue(no.isError());
        assertFalse(no.isRejected());
        assertFalse(new ServerResponse("* LIST (\\HasNoChildren) \"/\" \"INBOX\"\r\na7 OK LIST completed\r\n", login).isError());
        assertFalse(new ServerResponse("* OK gateway ready\r\n", login).isError());
        assertFalse(new ServerResponse("+ go ahead\r\n", login).isError());
    }

    @Test
    public void quotedCommaAndSecondListStayInOneToken() {
        // one sender whose quoted name holds a comma, alone and before a second one
        assertEquals("[jane@example.com]", ServerResponse.parseAddresses("adds", "\"Doe, Jane\" <jane@example.com>").toString());
        assertEquals("[Doe, Jane, Roe, Jim]", ServerResponse.parseAddresses("names", "\"Doe, Jane\" <j@x.test>,\"Roe, Jim\" <r@x.test>").toString());
        // a body part with a second parenthesized list (its disposition)
        String[] t = ServerResponse.splitTokens("\"IMAGE\" \"PNG\" (\"NAME\" \"a.png\") NIL (\"INLINE\" \"x\")");
        assertEquals(5, t.length);
        assertEquals("(\"INLINE\" \"x\")", t[4]);
    }

    /** The reply as TransportManager.readResponse reads it off the socket (no length); available() is 0 until pos ready. */
    static String readReply(ClientMsg msg, String reply, final int ready) throws Throwable {
        InputStream in = new ByteArrayInputStream(reply.getBytes()) {
            public synchronized int available() { return pos < ready ? 0 : super.available(); }
        };
        Constructor make = TransportManager.class.getDeclaredConstructor(new Class[] { Account.class });
        Method read = TransportManager.class.getDeclaredMethod("readResponse", new Class[] { InputStream.class, int.class, CommandTask.class });
        make.setAccessible(true);
        read.setAccessible(true);
        try {
            return new String((byte[]) read.invoke(make.newInstance(new Object[] { null }), new Object[] { in, new Integer(-1), new CommandTask(new ClientMsg[] { msg }, null, null, "1", null) }));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test(timeout = 5000)
    public void socketReplyIsReadToItsTaggedLine() throws Throwable {
        EmailDevice.start();
        ClientMsg login = ClientMsg.newLogin(null, args("4", "p"));
        // the rest of the reply arrives after its first byte
        assertEquals(login.getTag() + " OK LOGIN done\r\n", readReply(login, login.getTag() + " OK LOGIN done\r\n", 2));
        try {
            readReply(login, "* 1 EXISTS\r\n", 0); // the server closes before the tagged line
            fail();
        } catch (IOException e) {
        }
    }

    @Test(timeout = 5000)
    public void fetchRepliesAreSplitPastOtherLines() {
        String one = "* 1 FETCH (UID 1 BODY[HEADER.FIELDS (SUBJECT)] {16}\r\nSubject: one\r\n\r\n)\r\n";
        String two = "* 2 FETCH (UID 2 BODY[HEADER.FIELDS (SUBJECT)] {16}\r\nSubject: two\r\n\r\n)\r\n";
        // an untagged line before the FETCH replies is passed over; the newest reply comes first
        Vector parts = ServerResponse.splitFetchResponses("* 2 EXISTS\r\n" + one + two + "a9 OK FETCH completed\r\n");
        assertEquals(2, parts.size());
        assertEquals(two, parts.elementAt(0));
        assertEquals(one, parts.elementAt(1));
    }
}
