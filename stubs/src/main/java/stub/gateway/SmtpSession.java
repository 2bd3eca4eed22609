package stub.gateway;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * One ESMTP connection of the mail gateway stand-in (see MailGateway), in the dialect the Email
 * client speaks: EHLO, AUTH LOGIN, MAIL FROM: &lt;a&gt; APARAMS=hex(user)\hex(slot)\hex(secret)
 * MSISDN=CMV, RCPT TO, BDAT n [LAST], BURL "url" [LAST], QUIT. Each reply is one write whose last
 * line has a space after the code. A finished message goes into the INBOX of every recipient the
 * gateway holds and into the sender's Sent.
 */
final class SmtpSession implements Runnable {
    private final MailGateway gateway;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    /** the account of AUTH LOGIN or of the APARAMS of MAIL FROM */
    private MailGateway.Account authenticated;
    private MailGateway.Account sender;
    private final List<String> recipients = new ArrayList<String>();
    private final StringBuilder message = new StringBuilder();

    SmtpSession(MailGateway gateway, Socket socket) {
        this.gateway = gateway;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            send("220 127.0.0.1 ESMTP mail gateway ready\r\n");
            String line;
            while ((line = ImapSession.readLine(in)) != null) {
                String verb = line.trim();
                int sp = verb.indexOf(' ');
                String args = sp < 0 ? "" : verb.substring(sp + 1).trim();
                verb = (sp < 0 ? verb : verb.substring(0, sp)).toUpperCase();
                if (verb.equals("QUIT")) {
                    send("221 2.0.0 Bye\r\n");
                    break;
                }
                send(command(verb, args));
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

    private String command(String verb, String args) throws IOException {
        if (verb.equals("EHLO") || verb.equals("HELO")) {
            reset();
            return verb.equals("HELO") ? "250 127.0.0.1\r\n"
                    : "250-127.0.0.1 Hello " + args + "\r\n250-AUTH LOGIN\r\n250-CHUNKING\r\n250-BURL imap\r\n250 8BITMIME\r\n";
        }
        if (verb.equals("AUTH")) {
            String[] a = args.split("\\s+");
            if (!a[0].equalsIgnoreCase("LOGIN")) {
                return "504 5.5.4 Only AUTH LOGIN\r\n";
            }
            String user = a.length > 1 ? a[1] : ask("334 VXNlcm5hbWU6\r\n");
            String secret = ask("334 UGFzc3dvcmQ6\r\n");
            try {
                user = new String(Base64.getDecoder().decode(user.trim()), StandardCharsets.UTF_8);
                secret = new String(Base64.getDecoder().decode(secret.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "501 5.5.2 Cannot decode the credentials\r\n";
            }
            authenticated = gateway.authenticate(user, null, secret);
            return authenticated == null ? "535 5.7.8 Authentication credentials invalid\r\n" : "235 2.7.0 Authentication successful\r\n";
        }
        if (verb.equals("MAIL")) {
            int lt = args.indexOf('<');
            int gt = args.indexOf('>', lt);
            if (!args.toUpperCase().startsWith("FROM:") || lt < 0 || gt < 0) {
                return "501 5.5.4 Syntax: MAIL FROM: <address>\r\n";
            }
            reset();
            sender = authenticated;
            for (String param : args.substring(gt + 1).trim().split("\\s+")) {
                if (param.toUpperCase().startsWith("APARAMS=")) {
                    String[] hex = param.substring("APARAMS=".length()).split("\\\\", -1);
                    sender = hex.length == 3 ? gateway.authenticate(unhex(hex[0]), unhex(hex[1]), unhex(hex[2])) : null;
                    if (sender == null) {
                        return "535 5.7.8 APARAMS do not name a provisioned account\r\n";
                    }
                }
            }
            return sender == null ? "530 5.7.0 Authentication required\r\n" : "250 2.1.0 Sender OK\r\n";
        }
        if (verb.equals("RCPT")) {
            int lt = args.indexOf('<');
            int gt = args.indexOf('>', lt);
            if (sender == null) {
                return "503 5.5.1 MAIL first\r\n";
            }
            if (!args.toUpperCase().startsWith("TO:") || lt < 0 || gt < 0) {
                return "501 5.5.4 Syntax: RCPT TO: <address>\r\n";
            }
            recipients.add(args.substring(lt + 1, gt).trim());
            return "250 2.1.5 Recipient OK\r\n";
        }
        if (verb.equals("BDAT")) {
            String[] a = args.split("\\s+");
            int n;
            try {
                n = Integer.parseInt(a[0]);
            } catch (NumberFormatException e) {
                return "501 5.5.4 Syntax: BDAT size [LAST]\r\n";
            }
            byte[] data = new byte[n];
            for (int got = 0; got < n;) {
                int c = in.read(data, got, n - got);
                if (c < 0) {
                    throw new IOException("connection closed in BDAT");
                }
                got += c;
            }
            if (recipients.isEmpty()) {
                return "503 5.5.1 RCPT first\r\n";
            }
            message.append(new String(data, StandardCharsets.ISO_8859_1));
            return chunkDone(a.length > 1 && a[1].equalsIgnoreCase("LAST"), n + " octets received");
        }
        if (verb.equals("BURL")) {
            String[] a = args.split("\\s+");
            String url = a[0].startsWith("\"") && a[0].endsWith("\"") ? a[0].substring(1, a[0].length() - 1) : a[0];
            if (recipients.isEmpty()) {
                return "503 5.5.1 RCPT first\r\n";
            }
            String data = gateway.resolve(url);
            if (data == null) {
                return "554 5.6.6 URL resolution failed\r\n";
            }
            message.append(data);
            return chunkDone(a.length > 1 && a[1].equalsIgnoreCase("LAST"), data.length() + " octets from the URL");
        }
        if (verb.equals("RSET")) {
            reset();
            return "250 2.0.0 Reset\r\n";
        }
        if (verb.equals("NOOP")) {
            return "250 2.0.0 OK\r\n";
        }
        return "500 5.5.2 Command not recognized\r\n";
    }

    private String chunkDone(boolean last, String what) {
        if (!last) {
            return "250 2.0.0 " + what + "\r\n";
        }
        int held = 0;
        synchronized (gateway) {
            Part part = Part.parse(MailGateway.crlf(message.toString()));
            if (part.get("Date") == null) {
                part.set("Date", MailGateway.now());
            }
            gateway.deliver(sender.address, "Sent", part.toText(), "\\seen");
            part.set("Bcc", null);
            for (String rcpt : recipients) {
                if (gateway.stores.containsKey(rcpt.toLowerCase())) {
                    gateway.deliver(rcpt, "INBOX", part.toText());
                    held++;
                } else {
                    System.out.println("mail gateway: " + rcpt + " is not held here; not delivered");
                }
            }
        }
        int n = recipients.size();
        reset();
        return "250 2.0.0 Message accepted for delivery (" + held + " of " + n + " recipients held here)\r\n";
    }

    private void reset() {
        sender = null;
        recipients.clear();
        message.setLength(0);
    }

    private String ask(String prompt) throws IOException {
        send(prompt);
        String line = ImapSession.readLine(in);
        if (line == null) {
            throw new IOException("connection closed in AUTH");
        }
        return line;
    }

    /** Undoes the client's hex form: two digits a byte, or ffffffXX for a byte above 127. */
    static String unhex(String hex) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length();) {
            int w = hex.startsWith("ffffff", i) && i + 8 <= hex.length() ? 8 : 2;
            b.write(Integer.parseInt(hex.substring(i + w - 2, i + w), 16));
            i += w;
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private void send(String s) throws IOException {
        // one write per reply: the client takes a reply as complete once nothing more is available
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
