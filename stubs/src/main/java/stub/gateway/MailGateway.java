package stub.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Email client's mail gateway: the maker's servers (*.gateway.example in
 * emailapp.protocol.ServerCommand) that the client in 002_emailapp talks to instead of the user's
 * own mail server. It speaks, on 127.0.0.1 ports, the three protocols the client's ClientMsg
 * builds and ServerResponse / ImapSessionController parse:
 * <ul>
 * <li>HTTP provisioning: POST /cpg/cpg with the ProvisioningRequest XML (EmailAccountAdd, also
 * used to turn new-mail push on and off, and EmailAccountDelete). Add registers the account in a
 * slot and answers Success with a MobileToken, or Failure with a code: 8011 while the terms of use
 * are not accepted for the address (the client then sends AcceptTOU 1), 8012 while an address
 * asked for a code (requireCode) logs in without the password/code of the code it was sent (made
 * and printed at the first such login: the text the phone receives), 8053 with a free slot when
 * the slot is held by another account, 8060 when push is asked for an account whose password the
 * gateway does not hold, 8001 for a request it cannot act on.</li>
 * <li>IMAP dialect (ImapSession): LOGIN CMV\&lt;address or CMV&gt;\&lt;slot&gt;
 * CMV\&lt;password or token&gt;, then the provisioned account's mailboxes kept in memory. The
 * password is the one first given for the address (as the user's mail server would keep it).</li>
 * <li>ESMTP dialect (SmtpSession): EHLO, AUTH LOGIN, MAIL FROM with APARAMS, RCPT TO, BDAT, BURL
 * of the URLs issued by GENURLAUTH; each message is delivered into the INBOX of every recipient
 * the gateway holds and into the sender's Sent.</li>
 * <li>New-mail push: mail put into the INBOX of an account with notification on is told to the
 * phone on 127.0.0.1:pushPort (3721, the port the client registers) as "slot count".</li>
 * </ul>
 * Mailboxes belong to an address (INBOX, Sent, Trash, and any others made); a folder of RFC 822
 * files given at start is loaded into the INBOX of the given address, or of the first account
 * provisioned when no address is given. Every reply is computed from this store and the request.
 * <p>
 * Run: java [-Dgateway.code=address] stub.gateway.MailGateway [httpPort imapPort smtpPort
 * [mailFolder [address]]] (defaults 8481 8143 8025). In a test: new MailGateway(0, 0, 0).start(),
 * then httpPort() etc.
 */
public final class MailGateway {

    /** A provisioned account (one registration in one slot). */
    public static final class Account {
        public String address;
        public String loginName;
        public String password;
        public String slot;
        public String token;
        public boolean notify;
        public boolean storeCredentials;
    }

    /** One mailbox of an address. */
    public static final class Mailbox {
        public final String name;
        public final long uidValidity;
        public long nextUid = 1;
        public final List<Message> messages = new ArrayList<Message>();

        Mailbox(String name, long uidValidity) {
            this.name = name;
            this.uidValidity = uidValidity;
        }

        Message add(String text, Set<String> flags) {
            Message m = new Message(nextUid++, text, flags);
            messages.add(m);
            return m;
        }
    }

    /** One stored message: its UID, its flags (lower case, e.g. \seen) and its text in transfer form. */
    public static final class Message {
        public final long uid;
        public final Set<String> flags = new HashSet<String>();
        public final String text;
        final Part part;

        Message(long uid, String text, Set<String> flags) {
            this.uid = uid;
            this.text = text;
            this.part = Part.parse(text);
            this.flags.addAll(flags);
        }
    }

    /** A URL issued by GENURLAUTH and what it names, for BURL. */
    static final class Grant {
        String url;
        String address;
        String mailbox;
        long uid;
        String section;
    }

    private final int[] ports;
    private HttpServer http;
    private ServerSocket imap;
    private ServerSocket smtp;
    private final SecureRandom random = new SecureRandom();
    private long validity = System.currentTimeMillis() / 1000;

    final List<Account> accounts = new ArrayList<Account>();
    /** lower-case address -> mailbox name -> mailbox */
    final Map<String, Map<String, Mailbox>> stores = new HashMap<String, Map<String, Mailbox>>();
    private final Set<String> termsAccepted = new HashSet<String>();
    private final Map<String, Grant> grants = new HashMap<String, Grant>();
    /** messages loaded at start with no address, for the first account provisioned */
    private List<String> unclaimed = new ArrayList<String>();
    /** addresses asked for a code -> the code sent (null until their first login) */
    private final Map<String, String> codes = new HashMap<String, String>();
    /** addresses that gave their code -> that code (their logins may add /code to the password) */
    private final Map<String, String> confirmed = new HashMap<String, String>();
    /** where the phone takes new-mail pushes: the port the client registers, on 127.0.0.1 */
    public int pushPort = 3721;

    public MailGateway(int httpPort, int imapPort, int smtpPort) {
        this.ports = new int[] { httpPort, imapPort, smtpPort };
    }

    public static void main(String[] args) throws Exception {
        int[] p = { 8481, 8143, 8025 };
        for (int i = 0; i < 3 && i < args.length; i++) {
            p[i] = Integer.parseInt(args[i]);
        }
        MailGateway gateway = new MailGateway(p[0], p[1], p[2]);
        if (System.getProperty("gateway.code") != null) {
            gateway.requireCode(System.getProperty("gateway.code"));
        }
        if (args.length > 3) {
            int n = gateway.loadFolder(new File(args[3]), args.length > 4 ? args[4] : null);
            System.out.println("mail gateway: loaded " + n + " message(s) from " + args[3]);
        }
        gateway.start();
        System.out.println("mail gateway on 127.0.0.1: provisioning http://127.0.0.1:" + gateway.httpPort() + "/cpg/cpg, IMAP "
                + gateway.imapPort() + ", SMTP " + gateway.smtpPort());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, ports[0]), 0);
        http.createContext("/cpg/cpg", this::serveProvisioning);
        http.start();
        imap = new ServerSocket(ports[1], 50, loopback);
        smtp = new ServerSocket(ports[2], 50, loopback);
        accept(imap, true);
        accept(smtp, false);
    }

    public synchronized void stop() {
        http.stop(0);
        try {
            imap.close();
            smtp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int imapPort() {
        return imap.getLocalPort();
    }

    public int smtpPort() {
        return smtp.getLocalPort();
    }

    private void accept(final ServerSocket server, final boolean isImap) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread session = new Thread(isImap ? new ImapSession(this, s) : new SmtpSession(this, s));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- store

    /** The mailboxes of an address, made with INBOX, Sent and Trash when missing. */
    synchronized Map<String, Mailbox> store(String address) {
        String key = address.trim().toLowerCase();
        Map<String, Mailbox> boxes = stores.get(key);
        if (boxes == null) {
            boxes = new LinkedHashMap<String, Mailbox>();
            for (String name : new String[] { "INBOX", "Sent", "Trash" }) {
                boxes.put(name, new Mailbox(name, validity++));
            }
            stores.put(key, boxes);
        }
        return boxes;
    }

    /** A mailbox by name (INBOX in any case), or null. */
    public synchronized Mailbox mailbox(String address, String name) {
        Map<String, Mailbox> boxes = stores.get(address.trim().toLowerCase());
        if (boxes == null) {
            return null;
        }
        return boxes.get(name.equalsIgnoreCase("INBOX") ? "INBOX" : name);
    }

    /** The account registered for an address (its slot, push flag ...), or null. */
    public synchronized Account account(String address) {
        return byAddress(address);
    }

    /** Stores an RFC 822 text in the gateway's transfer form; returns the new message. */
    public synchronized Message deliver(String address, String mailbox, String text, String... flags) {
        Part part = Part.parse(crlf(text));
        part.normalize();
        part.set("X-Has-Attach", part.hasAttachment() ? "1" : "0");
        Mailbox box = store(address).get(mailbox.equalsIgnoreCase("INBOX") ? "INBOX" : mailbox);
        if (box == null) {
            box = new Mailbox(mailbox, validity++);
            store(address).put(mailbox, box);
        }
        Message m = box.add(part.toText(), new HashSet<String>(Arrays.asList(flags)));
        Account a = byAddress(address);
        if (box.name.equals("INBOX") && a != null && a.notify) {
            push(a.slot + " 1");
        }
        return m;
    }

    /** Tells the phone of new mail: the payload on a connection to its push port. */
    private void push(final String payload) {
        final int port = pushPort;
        new Thread(() -> {
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                s.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.out.println("mail gateway: no phone takes pushes on port " + port);
            }
        }).start();
    }

    /** From now on the address logs in only with the code the gateway sends its phone. */
    public synchronized void requireCode(String address) {
        codes.put(address.trim().toLowerCase(), null);
    }

    /** The code sent for the address, or null. */
    public synchronized String code(String address) {
        return codes.get(address.trim().toLowerCase());
    }

    /** Loads every file of a folder, in name order, into the INBOX of the address (see class comment). */
    public synchronized int loadFolder(File dir, String address) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + dir);
        }
        Arrays.sort(files);
        int n = 0;
        for (File f : files) {
            if (f.isFile()) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
                if (address != null) {
                    deliver(address, "INBOX", text);
                } else {
                    unclaimed.add(text);
                }
                n++;
            }
        }
        return n;
    }

    static String crlf(String text) {
        return text.replace("\r\n", "\n").replace("\n", "\r\n");
    }

    // ---------------------------------------------------------------- accounts

    /**
     * The account that these credentials open: the slot (when given) must be its slot, the user
     * CMV goes with the mobile token, an address or login name with the password or the token.
     */
    synchronized Account authenticate(String user, String slot, String secret) {
        for (Account a : accounts) {
            if (slot != null && !slot.equals(a.slot)) {
                continue;
            }
            if ("CMV".equals(user)) {
                if (secret.equals(a.token)) {
                    return a;
                }
            } else if (user.equalsIgnoreCase(a.address) || user.equals(a.loginName)) {
                String given = withoutCode(a.address.toLowerCase(), secret);
                if (given.equals(a.password) || given.equals(a.token)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The password an address gives, without the "/code" of the code it confirmed. */
    private String withoutCode(String key, String secret) {
        String code = confirmed.get(key);
        return code != null && secret != null && secret.endsWith("/" + code) ? secret.substring(0, secret.length() - code.length() - 1) : secret;
    }

    private Account bySlot(String slot) {
        for (Account a : accounts) {
            if (a.slot.equals(slot)) {
                return a;
            }
        }
        return null;
    }

    /** By address, or by the digest the client sends when it has no address (its account key). */
    private Account byAddress(String address) {
        for (Account a : accounts) {
            if (a.address.equalsIgnoreCase(address.trim())) {
                return a;
            }
        }
        return null;
    }

    private String freeSlot() {
        for (int n = 1;; n++) {
            if (bySlot(String.valueOf(n)) == null) {
                return String.valueOf(n);
            }
        }
    }

    // ---------------------------------------------------------------- provisioning

    private void serveProvisioning(HttpExchange ex) throws IOException {
        byte[] reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        reply = provision(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Answers one ProvisioningRequest XML. */
    synchronized String provision(String xml) {
        String command = element(xml, "Command");
        String data = element(xml, "Data");
        if (data == null) {
            return failure(command, 8001, "Request has no Data", null, false);
        }
        if ("EmailAccountAdd".equals(command)) {
            return add(data);
        }
        if ("EmailAccountDelete".equals(command)) {
            String slot = element(data, "SlotNumber");
            String digest = element(data, "EmailAccountDigest");
            Account a = slot != null ? bySlot(slot) : digest != null ? byAddress(digest) : null;
            if (a == null) {
                return failure(command, 8001, "No account in this slot", slot, false);
            }
            accounts.remove(a);
            return success(command, "<SlotNumber>" + a.slot + "</SlotNumber>");
        }
        return failure(command, 8001, "Unknown command", null, false);
    }

    private String add(String data) {
        String command = "EmailAccountAdd";
        String slot = element(data, "SlotNumber");
        String address = element(data, "EmailAccountAddress");
        String digest = element(data, "EmailAccountDigest");
        String password = element(data, "EmailAccountPassword");
        boolean notify = "1".equals(element(data, "EmailAccountNotificationOn"));
        Account a = address != null ? byAddress(address) : digest != null ? byAddress(digest) : null;
        if (address == null) {
            if (a == null) {
                return failure(command, 8001, "No address and no account for the digest", slot, false);
            }
            address = a.address;
        }
        String key = address.trim().toLowerCase();
        if (!termsAccepted.contains(key)) {
            if (!"1".equals(element(data, "AcceptTOU"))) {
                return failure(command, 8011, "Terms of use not accepted", slot, true);
            }
            termsAccepted.add(key);
        }
        if (codes.containsKey(key)) {
            String sent = codes.get(key);
            if (sent == null || password == null || !password.endsWith("/" + sent)) {
                if (sent == null) {
                    codes.put(key, sent = String.format("%06d", random.nextInt(1000000)));
                }
                System.out.println("mail gateway: code for " + address + ": " + sent);
                return failure(command, 8012, "Enter the code sent to the phone", slot, false);
            }
            codes.remove(key);
            confirmed.put(key, sent);
        }
        password = withoutCode(key, password);
        if (slot == null || slot.length() == 0) {
            slot = a != null ? a.slot : null;
        }
        Account holder = slot == null ? null : bySlot(slot);
        if (slot == null || (holder != null && holder != a)) {
            return failure(command, 8053, "Slot in use", a != null ? a.slot : freeSlot(), false);
        }
        if (notify && (password == null || password.length() == 0) && (a == null || a.password == null)) {
            return failure(command, 8060, "New-mail notification needs the account password", slot, false);
        }
        if (a == null) {
            a = new Account();
            a.address = address.trim();
            a.token = token();
            accounts.add(a);
            store(a.address);
            for (String text : unclaimed) {
                deliver(a.address, "INBOX", text);
            }
            unclaimed.clear();
        }
        a.slot = slot;
        String login = element(data, "EmailAccountLoginName");
        if (login != null && login.length() > 0) {
            a.loginName = login;
        }
        // the password first given for an address stands for the user's mail-server password: a
        // later add does not change it, so a login with another password is refused
        if (a.password == null && password != null && password.length() > 0) {
            a.password = password;
        }
        a.notify = notify;
        a.storeCredentials = "1".equals(element(data, "StoreCredentials"));
        return success(command, "<MobileToken>" + a.token + "</MobileToken><EmailAddress>" + escape(a.address)
                + "</EmailAddress><SlotNumber>" + a.slot + "</SlotNumber>");
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static String success(String command, String data) {
        return "<?xml version=\"1.0\"?><ProvisioningResponse><Header><Command>" + escape(command)
                + "</Command><ResponseStatus>Success</ResponseStatus></Header><Data>" + data + "</Data></ProvisioningResponse>";
    }

    private static String failure(String command, int code, String description, String slot, boolean terms) {
        return "<?xml version=\"1.0\"?><ProvisioningResponse><Header><Command>" + escape(command)
                + "</Command><ResponseStatus>Failure</ResponseStatus></Header><Error><Code>" + code + "</Code><Description>"
                + description + "</Description>" + (slot == null ? "" : "<SlotNumber>" + escape(slot) + "</SlotNumber>")
                + (terms ? "<TermsOfUse>Mail is relayed through this gateway for the phone.</TermsOfUse>"
                        + "<Privacy>The gateway keeps the account details it is given.</Privacy>" : "")
                + "</Error></ProvisioningResponse>";
    }

    /** The unescaped text of the first element of that name, or null. */
    static String element(String xml, String name) {
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + name + ">");
        int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
        if (end < 0) {
            return null;
        }
        String v = xml.substring(start + name.length() + 2, end);
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- URLAUTH

    /** Issues a URL for a stored part: the request URL plus ":internal:" and a fresh token. */
    synchronized String grant(String url, String address, String mailbox, long uid, String section) {
        Grant g = new Grant();
        g.url = url + ":internal:" + token();
        g.address = address;
        g.mailbox = mailbox;
        g.uid = uid;
        g.section = section;
        grants.put(g.url, g);
        return g.url;
    }

    /** The current data of the part a URL issued by grant names, or null. */
    synchronized String resolve(String url) {
        Grant g = grants.get(url);
        Mailbox box = g == null ? null : mailbox(g.address, g.mailbox);
        if (box == null) {
            return null;
        }
        for (Message m : box.messages) {
            if (m.uid == g.uid) {
                return m.part.sectionText(g.section);
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
    }
}
