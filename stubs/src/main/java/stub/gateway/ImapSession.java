/*
 * Serves one IMAP connection on its own thread. Each line is split into a tag, a command (a UID
 * prefix only sets a flag) and arguments. APPEND reads its literal straight from the stream. Every
 * other command builds its whole reply under the gateway's lock and sends it in one write. The
 * login and the selected mailbox are kept in this object, so LOGIN must come before mailbox
 * commands, and SELECT or EXAMINE before SEARCH, EXPUNGE, FETCH, STORE and COPY.
 */
package stub.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * One IMAP connection of the mail gateway stand-in (see MailGateway), in the dialect the Email
 * client speaks. Replies have the shapes its parsers need: SELECT starts with "* n EXISTS", LIST
 * names are quoted, flags are lower case, FETCH items come in the order asked with UID last when
 * UID FETCH does not ask for it (so BODYSTRUCTURE ... UID n, and BODY[s]<o> {n} data UID n), and a
 * FETCH ends with "tag OK FETCH completed". A wrong login is answered NO with code 1002.
 */
final class ImapSession implements Runnable {
    private final MailGateway gateway;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private MailGateway.Account account;
    private MailGateway.Mailbox selected;

    ImapSession(MailGateway gateway, Socket socket) {
        this.gateway = gateway;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            send("* OK [CAPABILITY IMAP4rev1 URLAUTH] mail gateway ready\r\n");
            String line;
            while ((line = readLine(in)) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }
                int sp = line.indexOf(' ');
                if (sp <= 0) {
                    send("* BAD Missing command\r\n");
                    continue;
                }
                String tag = line.substring(0, sp);
                String rest = line.substring(sp + 1).trim();
                String cmd = word(rest).toUpperCase();
                String args = rest.substring(cmd.length()).trim();
                boolean uid = cmd.equals("UID");
                if (uid) {
                    cmd = word(args).toUpperCase();
                    args = args.substring(cmd.length()).trim();
                }
                if (cmd.equals("APPEND")) {
                    append(tag, args);
                    continue;
                }
                StringBuilder reply = new StringBuilder();
                synchronized (gateway) {
                    command(tag, cmd, args, uid, reply);
                }
                send(reply.toString());
                if (cmd.equals("LOGOUT")) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void command(String tag, String cmd, String args, boolean uid, StringBuilder r) {
        if (cmd.equals("LOGOUT")) {
            r.append("* BYE mail gateway logging out\r\n").append(tag).append(" OK LOGOUT completed\r\n");
            return;
        }
        if (cmd.equals("CAPABILITY")) {
            r.append("* CAPABILITY IMAP4rev1 URLAUTH\r\n").append(tag).append(" OK CAPABILITY completed\r\n");
            return;
        }
        if (cmd.equals("NOOP")) {
            r.append(tag).append(" OK NOOP completed\r\n");
            return;
        }
        if (cmd.equals("LOGIN")) {
            login(tag, args, r);
            return;
        }
        if (account == null) {
            r.append(tag).append(" BAD Not logged in\r\n");
            return;
        }
        Map<String, MailGateway.Mailbox> boxes = gateway.store(account.address);
        // This stub ignores the reference name (the first argument) and reports every match as
        // \HasNoChildren with "/" as delimiter, whereas IMAP4rev1 joins the reference to the
        // pattern.
        if (cmd.equals("LIST")) {
            List<String> a = strings(args);
            String pattern = a.size() > 1 ? a.get(1) : "*";
            String regex = pattern.replace(".", "\\.").replace("*", ".*").replace("%", "[^/]*");
            for (String name : boxes.keySet()) {
                if (name.matches(regex) || (name.equals("INBOX") && "INBOX".matches("(?i)" + regex))) {
                    r.append("* LIST (\\HasNoChildren) \"/\" ").append(Part.quote(name)).append("\r\n");
                }
            }
            r.append(tag).append(" OK LIST completed\r\n");
            return;
        }
        // In this stub EXAMINE only changes the tagged reply to READ-ONLY: later STORE, EXPUNGE
        // and non-PEEK BODY fetches still change the mailbox, whereas IMAP4rev1 leaves a mailbox
        // opened with EXAMINE unchanged.
        if (cmd.equals("SELECT") || cmd.equals("EXAMINE")) {
            List<String> a = strings(args);
            MailGateway.Mailbox box = a.isEmpty() ? null : gateway.mailbox(account.address, a.get(0));
            selected = box;
            if (box == null) {
                r.append(tag).append(" NO Mailbox does not exist\r\n");
                return;
            }
            r.append("* ").append(box.messages.size()).append(" EXISTS\r\n");
            r.append("* OK [UIDVALIDITY ").append(box.uidValidity).append("] UIDs valid\r\n");
            r.append("* OK [UIDNEXT ").append(box.nextUid).append("] Predicted next UID\r\n");
            r.append(tag).append(cmd.equals("SELECT") ? " OK [READ-WRITE] SELECT completed\r\n" : " OK [READ-ONLY] EXAMINE completed\r\n");
            return;
        }
        if (cmd.equals("GENURLAUTH")) {
            genUrlAuth(tag, args, r);
            return;
        }
        if (selected == null) {
            r.append(tag).append(" BAD No mailbox selected\r\n");
            return;
        }
        List<MailGateway.Message> msgs = selected.messages;
        // Only ALL, SEEN, UNSEEN, DELETED and UNDELETED are understood here; any other IMAP4rev1
        // search key, such as FLAGGED or FROM, makes the whole SEARCH answer BAD.
        if (cmd.equals("SEARCH")) {
            StringBuilder hits = new StringBuilder("* SEARCH");
            String[] keys = args.toUpperCase().split("\\s+");
            for (int i = 0; i < msgs.size(); i++) {
                MailGateway.Message m = msgs.get(i);
                boolean match = true;
                for (String k : keys) {
                    boolean seen = m.flags.contains("\\seen");
                    boolean deleted = m.flags.contains("\\deleted");
                    if (k.equals("ALL") || k.length() == 0) {
                        continue;
                    } else if (k.equals("SEEN") || k.equals("UNSEEN")) {
                        match &= seen == k.equals("SEEN");
                    } else if (k.equals("DELETED") || k.equals("UNDELETED")) {
                        match &= deleted == k.equals("DELETED");
                    } else {
                        r.append(tag).append(" BAD Unknown search key ").append(k).append("\r\n");
                        return;
                    }
                }
                if (match) {
                    hits.append(' ').append(uid ? m.uid : i + 1);
                }
            }
            r.append(hits).append("\r\n").append(tag).append(" OK SEARCH completed\r\n");
            return;
        }
        if (cmd.equals("EXPUNGE")) {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (msgs.get(i).flags.contains("\\deleted")) {
                    msgs.remove(i);
                    r.append("* ").append(i + 1).append(" EXPUNGE\r\n");
                }
            }
            r.append(tag).append(" OK EXPUNGE completed\r\n");
            return;
        }
        int sp = args.indexOf(' ');
        if (sp < 0 || !(cmd.equals("FETCH") || cmd.equals("STORE") || cmd.equals("COPY"))) {
            r.append(tag).append(" BAD Unknown command or arguments\r\n");
            return;
        }
        List<Integer> set = sequence(args.substring(0, sp), uid);
        String rest = args.substring(sp + 1).trim();
        if (set == null) {
            r.append(tag).append(" BAD Invalid message set\r\n");
        } else if (cmd.equals("FETCH")) {
            fetch(tag, set, rest, uid, r);
        } else if (cmd.equals("STORE")) {
            store(tag, set, rest, uid, r);
        } else {
            List<String> a = strings(rest);
            MailGateway.Mailbox target = a.isEmpty() ? null : gateway.mailbox(account.address, a.get(0));
            if (target == null) {
                r.append(tag).append(" NO [TRYCREATE] Mailbox does not exist\r\n");
                return;
            }
            for (int i : set) {
                target.add(msgs.get(i).text, msgs.get(i).flags);
            }
            r.append(tag).append(" OK COPY completed\r\n");
        }
    }

    /** LOGIN user = "CMV", backslash, address or CMV, backslash, slot; password = "CMV", backslash, password or mobile token. */
    private void login(String tag, String args, StringBuilder r) {
        // the password is the rest of the line: the client sends both unquoted
        String user = word(args);
        String secret = args.substring(user.length()).trim();
        if (secret.startsWith("\"")) {
            secret = strings(secret).get(0);
        }
        if (secret.length() == 0) {
            r.append(tag).append(" BAD LOGIN needs a user and a password\r\n");
            return;
        }
        user = user.startsWith("CMV\\") ? user.substring(4) : user;
        secret = secret.startsWith("CMV\\") ? secret.substring(4) : secret;
        int bs = user.lastIndexOf('\\');
        String slot = bs < 0 ? null : user.substring(bs + 1);
        account = gateway.authenticate(bs < 0 ? user : user.substring(0, bs), slot, secret);
        selected = null;
        if (account == null) {
            r.append(tag).append(" NO 1002 LOGIN rejected: no provisioned account with these credentials\r\n");
        } else {
            r.append(tag).append(" OK LOGIN completed\r\n");
        }
    }

    private void fetch(String tag, List<Integer> set, String items, boolean uid, StringBuilder r) {
        List<String> wanted = items(items);
        for (int i : set) {
            MailGateway.Message m = selected.messages.get(i);
            StringBuilder line = new StringBuilder("* ").append(i + 1).append(" FETCH (");
            boolean hasUid = false;
            for (int k = 0; k < wanted.size(); k++) {
                String item = wanted.get(k);
                String upper = item.toUpperCase();
                line.append(k == 0 ? "" : " ");
                if (upper.equals("UID")) {
                    line.append("UID ").append(m.uid);
                    hasUid = true;
                } else if (upper.equals("FLAGS")) {
                    line.append("FLAGS (").append(flags(m)).append(')');
                } else if (upper.equals("BODYSTRUCTURE")) {
                    line.append("BODYSTRUCTURE ").append(m.part.bodyStructure());
                } else if (upper.startsWith("BODY[") || upper.startsWith("BODY.PEEK[")) {
                    int close = item.lastIndexOf(']');
                    String section = item.substring(item.indexOf('[') + 1, close);
                    String data = m.part.section(section);
                    if (data == null) {
                        data = "";
                    }
                    String label = "BODY[" + section + "]";
                    if (close + 1 < item.length() && item.charAt(close + 1) == '<') {
                        String[] ol = item.substring(close + 2, item.indexOf('>', close)).split("\\.");
                        int off = Math.min(Integer.parseInt(ol[0]), data.length());
                        int len = ol.length > 1 ? Integer.parseInt(ol[1]) : data.length();
                        data = data.substring(off, (int) Math.min((long) off + len, data.length()));
                        label += "<" + ol[0] + ">";
                    }
                    if (!upper.startsWith("BODY.PEEK")) {
                        m.flags.add("\\seen");
                    }
                    line.append(label).append(" {").append(data.length()).append("}\r\n").append(data);
                } else {
                    r.setLength(0);
                    r.append(tag).append(" BAD Unknown fetch item ").append(item).append("\r\n");
                    return;
                }
            }
            if (uid && !hasUid) {
                line.append(" UID ").append(m.uid);
            }
            r.append(line).append(")\r\n");
        }
        r.append(tag).append(" OK FETCH completed\r\n");
    }

    /** STORE set [+-]FLAGS[.SILENT] (flags) */
    private void store(String tag, List<Integer> set, String rest, boolean uid, StringBuilder r) {
        String op = word(rest).toUpperCase();
        String list = rest.substring(op.length()).trim().replace("(", "").replace(")", "").trim().toLowerCase();
        List<String> flags = new ArrayList<String>();
        Collections.addAll(flags, list.length() == 0 ? new String[0] : list.split("\\s+"));
        String kind = op.replace(".SILENT", "");
        if (!kind.equals("FLAGS") && !kind.equals("+FLAGS") && !kind.equals("-FLAGS")) {
            r.append(tag).append(" BAD Unknown STORE item ").append(op).append("\r\n");
            return;
        }
        for (int i : set) {
            MailGateway.Message m = selected.messages.get(i);
            if (kind.equals("FLAGS")) {
                m.flags.clear();
            }
            if (kind.equals("-FLAGS")) {
                m.flags.removeAll(flags);
            } else {
                m.flags.addAll(flags);
            }
            if (!op.endsWith(".SILENT")) {
                r.append("* ").append(i + 1).append(" FETCH (FLAGS (").append(flags(m)).append(')');
                r.append(uid ? " UID " + m.uid : "").append(")\r\n");
            }
        }
        r.append(tag).append(" OK STORE completed\r\n");
    }

    /** GENURLAUTH "imap://CMV-slot@host/mailbox/;uid=n/;section=s;urlauth=..." INTERNAL */
    private void genUrlAuth(String tag, String args, StringBuilder r) {
        List<String> a = strings(args);
        String url = a.isEmpty() ? "" : a.get(0);
        int at = url.indexOf('@');
        int path = url.indexOf('/', at + 1);
        int uidAt = url.indexOf("/;uid=");
        int secAt = url.indexOf("/;section=");
        int authAt = url.indexOf(";urlauth=");
        if (!url.startsWith("imap://") || at < 0 || path < 0 || uidAt < path || secAt < uidAt || authAt < secAt
                || a.size() < 2 || !a.get(1).equalsIgnoreCase("INTERNAL")) {
            r.append(tag).append(" BAD GENURLAUTH needs an IMAP URL with uid, section and urlauth, and INTERNAL\r\n");
            return;
        }
        String user = url.substring("imap://".length(), at);
        String mailbox = url.substring(path + 1, uidAt).replace("%20", " ");
        String section = url.substring(secAt + "/;section=".length(), authAt);
        MailGateway.Mailbox box = gateway.mailbox(account.address, mailbox);
        MailGateway.Message found = null;
        for (int i = 0; box != null && i < box.messages.size(); i++) {
            if (String.valueOf(box.messages.get(i).uid).equals(url.substring(uidAt + "/;uid=".length(), secAt))) {
                found = box.messages.get(i);
            }
        }
        if (!user.equals("CMV-" + account.slot) || found == null || found.part.section(section) == null) {
            r.append(tag).append(" NO GENURLAUTH failed: the URL names no message part of this account\r\n");
            return;
        }
        r.append("* GENURLAUTH ").append(Part.quote(gateway.grant(url, account.address, box.name, found.uid, section))).append("\r\n");
        r.append(tag).append(" OK GENURLAUTH completed\r\n");
    }

    /** APPEND mailbox [(flags)] [date] {size}: the literal follows after the continuation. */
    private void append(String tag, String args) throws IOException {
        int brace = args.lastIndexOf('{');
        List<String> a = strings(brace < 0 ? args : args.substring(0, brace));
        MailGateway.Mailbox box;
        synchronized (gateway) {
            box = account == null || a.isEmpty() ? null : gateway.mailbox(account.address, a.get(0));
        }
        if (account == null || brace < 0 || !args.endsWith("}")) {
            send(tag + " BAD APPEND needs a login, a mailbox and a literal\r\n");
            return;
        }
        String size = args.substring(brace + 1, args.length() - 1);
        boolean sync = !size.endsWith("+");
        int n = Integer.parseInt(sync ? size : size.substring(0, size.length() - 1));
        if (box == null && sync) {
            send(tag + " NO [TRYCREATE] Mailbox does not exist\r\n");
            return;
        }
        if (sync) {
            send("+ Ready for literal data\r\n");
        }
        byte[] data = new byte[n];
        for (int got = 0; got < n;) {
            int c = in.read(data, got, n - got);
            if (c < 0) {
                throw new IOException("connection closed in literal");
            }
            got += c;
        }
        readLine(in);
        if (box == null) {
            send(tag + " NO [TRYCREATE] Mailbox does not exist\r\n");
            return;
        }
        List<String> flags = new ArrayList<String>();
        for (String s : a) {
            if (s.startsWith("(")) {
                String list = s.substring(1, s.length() - 1).trim().toLowerCase();
                Collections.addAll(flags, list.length() == 0 ? new String[0] : list.split("\\s+"));
            }
        }
        MailGateway.Message m = gateway.deliver(account.address, box.name, new String(data, StandardCharsets.ISO_8859_1),
                flags.toArray(new String[0]));
        send(tag + " OK [APPENDUID " + box.uidValidity + " " + m.uid + "] APPEND completed\r\n");
    }

    private static String flags(MailGateway.Message m) {
        StringBuilder b = new StringBuilder();
        for (String f : new TreeSet<String>(m.flags)) {
            b.append(b.length() == 0 ? "" : " ").append(f);
        }
        return b.toString();
    }

    /** Indexes (0-based, ascending) of a sequence or UID set such as 1:3,7,9:*; null if malformed. */
    private List<Integer> sequence(String set, boolean uid) {
        List<MailGateway.Message> msgs = selected.messages;
        long max = uid ? (msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).uid) : msgs.size();
        TreeSet<Integer> out = new TreeSet<Integer>();
        try {
            for (String range : set.split(",")) {
                String[] ends = range.split(":");
                long a = ends[0].equals("*") ? max : Long.parseLong(ends[0]);
                long b = ends.length < 2 ? a : ends[1].equals("*") ? max : Long.parseLong(ends[1]);
                long lo = Math.min(a, b);
                long hi = Math.max(a, b);
                for (int i = 0; i < msgs.size(); i++) {
                    long key = uid ? msgs.get(i).uid : i + 1;
                    if (key >= lo && key <= hi) {
                        out.add(i);
                    }
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ArrayList<Integer>(out);
    }

    /** Fetch items of "(A B BODY[X (Y Z)]<0.10>)" or a single item. */
    private static List<String> items(String s) {
        s = s.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        for (char c : s.toCharArray()) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            if (c == ' ' && depth == 0) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    /** Arguments split into atoms, quoted strings (unescaped) and parenthesized lists (kept whole). */
    private static List<String> strings(String s) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    b.append(s.charAt(i));
                }
                i++;
                out.add(b.toString());
            } else if (c == '(') {
                int end = s.indexOf(')', i);
                end = end < 0 ? s.length() - 1 : end;
                out.add(s.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = s.indexOf(' ', i);
                end = end < 0 ? s.length() : end;
                out.add(s.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    private static String word(String s) {
        int sp = s.indexOf(' ');
        return sp < 0 ? s : s.substring(0, sp);
    }

    private void send(String s) throws IOException {
        // one write per reply: the client takes a reply as complete once nothing more is available
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** A line without its CRLF (ISO-8859-1), or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            b.write(c);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
