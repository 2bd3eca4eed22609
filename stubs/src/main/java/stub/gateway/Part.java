package stub.gateway;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * One MIME entity of a stored message, for the mail gateway stand-in (see MailGateway). Text is
 * kept as ISO-8859-1 strings so that one char is one byte on the wire and sizes are byte counts.
 * The gateway hands mail to the phone in its own transfer form: every text part is base64 in
 * lines of 76 characters (so the client's 1248-byte chunks are whole lines), and the top header
 * carries X-Has-Attach.
 */
final class Part {
    /** header lines, each ending in CRLF, without the blank line */
    String header;
    /** raw body as it is on the wire */
    String body;
    /** sub-parts of a multipart entity, null for a leaf */
    List<Part> children;
    String boundary;

    static Part parse(String text) {
        Part p = new Part();
        if (text.startsWith("\r\n")) {
            p.header = "";
            p.body = text.substring(2);
        } else {
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                p.header = text.endsWith("\r\n") ? text : text + "\r\n";
                p.body = "";
            } else {
                p.header = text.substring(0, end + 2);
                p.body = text.substring(end + 4);
            }
        }
        String ct = p.get("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            p.boundary = param(ct, "boundary");
            if (p.boundary != null) {
                p.children = splitParts(p.body, "--" + p.boundary);
            }
        }
        return p;
    }

    /** The parts between the delimiter lines; the CRLF before a delimiter belongs to it. */
    private static List<Part> splitParts(String body, String delim) {
        List<Integer> starts = new ArrayList<Integer>();
        int from = 0;
        int at;
        while ((at = body.indexOf(delim, from)) >= 0) {
            int after = at + delim.length();
            char c = after < body.length() ? body.charAt(after) : '\r';
            if ((at == 0 || body.startsWith("\r\n", at - 2)) && (c == '\r' || c == '-' || c == ' ' || c == '\t')) {
                starts.add(at);
            }
            from = after;
        }
        List<Part> parts = new ArrayList<Part>();
        for (int i = 0; i < starts.size(); i++) {
            int start = starts.get(i);
            if (body.startsWith(delim + "--", start)) {
                break;
            }
            int lineEnd = body.indexOf("\r\n", start);
            int contentStart = lineEnd < 0 ? body.length() : lineEnd + 2;
            int contentEnd = i + 1 < starts.size() ? starts.get(i + 1) - 2 : body.length();
            parts.add(parse(body.substring(contentStart, Math.max(contentStart, contentEnd))));
        }
        return parts;
    }

    String toText() {
        return header + "\r\n" + body;
    }

    /** The first value of a header field, unfolded and trimmed, or null. */
    String get(String name) {
        String[] lines = header.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                StringBuilder v = new StringBuilder(lines[i].substring(colon + 1));
                while (i + 1 < lines.length && lines[i + 1].length() > 0 && (lines[i + 1].charAt(0) == ' ' || lines[i + 1].charAt(0) == '\t')) {
                    v.append(' ').append(lines[++i].trim());
                }
                return v.toString().trim();
            }
        }
        return null;
    }

    /** Header lines (unfolded) whose names are in the list, in message order, then the blank line. */
    String fields(List<String> names) {
        StringBuilder out = new StringBuilder();
        String[] lines = header.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0 || lines[i].charAt(0) == ' ' || lines[i].charAt(0) == '\t') {
                continue;
            }
            String name = lines[i].substring(0, colon).trim();
            StringBuilder line = new StringBuilder(lines[i]);
            while (i + 1 < lines.length && lines[i + 1].length() > 0 && (lines[i + 1].charAt(0) == ' ' || lines[i + 1].charAt(0) == '\t')) {
                line.append(' ').append(lines[++i].trim());
            }
            for (String n : names) {
                if (n.equalsIgnoreCase(name)) {
                    out.append(line).append("\r\n");
                    break;
                }
            }
        }
        return out.append("\r\n").toString();
    }

    /** Replaces every occurrence of a field by one line at the end of the header; null removes it. */
    void set(String name, String value) {
        StringBuilder out = new StringBuilder();
        String[] lines = header.split("\r\n");
        boolean dropping = false;
        for (String line : lines) {
            if (line.length() == 0) {
                continue;
            }
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                if (!dropping) {
                    out.append(line).append("\r\n");
                }
                continue;
            }
            int colon = line.indexOf(':');
            dropping = colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name);
            if (!dropping) {
                out.append(line).append("\r\n");
            }
        }
        if (value != null) {
            out.append(name).append(": ").append(value).append("\r\n");
        }
        header = out.toString();
    }

    /** "type/subtype" in lower case; text/plain when there is no Content-Type. */
    String mimeType() {
        String ct = get("Content-Type");
        if (ct == null) {
            return "text/plain";
        }
        int semi = ct.indexOf(';');
        String t = (semi < 0 ? ct : ct.substring(0, semi)).trim().toLowerCase();
        return t.indexOf('/') < 0 ? "text/plain" : t;
    }

    /** A parameter of a structured header value such as Content-Type, unquoted, or null. */
    static String param(String value, String name) {
        List<String[]> all = params(value);
        for (String[] kv : all) {
            if (kv[0].equals(name.toLowerCase())) {
                return kv[1];
            }
        }
        return null;
    }

    /** The name=value parameters after the first ';', names in lower case. */
    static List<String[]> params(String value) {
        List<String[]> out = new ArrayList<String[]>();
        if (value == null) {
            return out;
        }
        List<String> pieces = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                pieces.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        pieces.add(cur.toString());
        for (int i = 1; i < pieces.size(); i++) {
            String piece = pieces.get(i).trim();
            int eq = piece.indexOf('=');
            if (eq > 0) {
                String v = piece.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                out.add(new String[] { piece.substring(0, eq).trim().toLowerCase(), v });
            }
        }
        return out;
    }

    /** Puts the entity into the gateway's transfer form (see the class comment). */
    void normalize() {
        if (children != null) {
            for (Part child : children) {
                child.normalize();
            }
            StringBuilder b = new StringBuilder();
            for (Part child : children) {
                b.append("--").append(boundary).append("\r\n").append(child.toText()).append("\r\n");
            }
            body = b.append("--").append(boundary).append("--\r\n").toString();
        } else if (mimeType().startsWith("text/")) {
            body = base64Lines(decoded());
            set("Content-Transfer-Encoding", "base64");
        }
    }

    /** The body bytes with the transfer encoding undone. */
    byte[] decoded() {
        String cte = get("Content-Transfer-Encoding");
        cte = cte == null ? "" : cte.trim().toLowerCase();
        if (cte.equals("base64")) {
            return Base64.getMimeDecoder().decode(body.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (cte.equals("quoted-printable")) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '=' && body.startsWith("\r\n", i + 1)) {
                    i += 2;
                } else if (c == '=' && i + 2 < body.length() && Character.digit(body.charAt(i + 1), 16) >= 0 && Character.digit(body.charAt(i + 2), 16) >= 0) {
                    out.append((char) Integer.parseInt(body.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    out.append(c);
                }
            }
            return out.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        return body.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String base64Lines(byte[] data) {
        String b64 = Base64.getEncoder().encodeToString(data);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b64.length(); i += 76) {
            out.append(b64, i, Math.min(b64.length(), i + 76)).append("\r\n");
        }
        return out.toString();
    }

    /**
     * A section as BURL adds it after the client's 8bit UTF-8 text: a text leaf decoded from its
     * transfer encoding and charset (as UTF-8 bytes in ISO-8859-1 chars), anything else as stored.
     */
    String sectionText(String section) {
        String raw = section(section);
        List<Part> all = new ArrayList<Part>();
        leaves(all);
        for (Part p : all) {
            if (p.body == raw && p.mimeType().startsWith("text/")) {
                String cs = param(p.get("Content-Type") == null ? "" : p.get("Content-Type"), "charset");
                String text = new String(p.decoded(), java.nio.charset.Charset.isSupported(cs == null ? "" : cs) ? java.nio.charset.Charset.forName(cs) : StandardCharsets.ISO_8859_1);
                return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            }
        }
        return raw;
    }

    /** The leaves in section order. */
    void leaves(List<Part> out) {
        if (children == null) {
            out.add(this);
        } else {
            for (Part child : children) {
                child.leaves(out);
            }
        }
    }

    /** True when the client will list an attachment: any leaf besides the first text/plain one. */
    boolean hasAttachment() {
        List<Part> all = new ArrayList<Part>();
        leaves(all);
        boolean body = false;
        for (Part p : all) {
            if (!body && p.mimeType().equals("text/plain")) {
                body = true;
            } else {
                return true;
            }
        }
        return false;
    }

    /** BODYSTRUCTURE without extension data, parameter names quoted in lower case. */
    String bodyStructure() {
        if (children != null) {
            StringBuilder b = new StringBuilder("(");
            for (Part child : children) {
                b.append(child.bodyStructure());
            }
            String type = mimeType();
            return b.append(' ').append(quote(type.substring(type.indexOf('/') + 1).toUpperCase())).append(')').toString();
        }
        String type = mimeType();
        int slash = type.indexOf('/');
        List<String[]> ps = params(get("Content-Type"));
        if (param(get("Content-Type"), "name") == null && param(get("Content-Disposition"), "filename") != null) {
            // the client names an attachment only from the name parameter
            ps.add(new String[] { "name", param(get("Content-Disposition"), "filename") });
        }
        StringBuilder b = new StringBuilder("(");
        b.append(quote(type.substring(0, slash).toUpperCase())).append(' ').append(quote(type.substring(slash + 1).toUpperCase())).append(' ');
        if (ps.isEmpty()) {
            b.append("NIL");
        } else {
            b.append('(');
            for (int i = 0; i < ps.size(); i++) {
                b.append(i == 0 ? "" : " ").append(quote(ps.get(i)[0])).append(' ').append(quote(ps.get(i)[1]));
            }
            b.append(')');
        }
        b.append(' ').append(nilOrQuote(get("Content-ID"))).append(' ').append(nilOrQuote(get("Content-Description")));
        String cte = get("Content-Transfer-Encoding");
        b.append(' ').append(quote(cte == null ? "7BIT" : cte.trim().toUpperCase())).append(' ').append(body.length());
        if (type.startsWith("text/")) {
            int lines = 0;
            for (int i = body.indexOf('\n'); i >= 0; i = body.indexOf('\n', i + 1)) {
                lines++;
            }
            b.append(' ').append(lines);
        }
        return b.append(')').toString();
    }

    /**
     * The data of a fetch section: "" whole message, HEADER, TEXT, HEADER.FIELDS (..), or a part
     * number path such as 2 or 1.3 (BODY[1] of a single-part message is its body). Null if absent.
     */
    String section(String section) {
        String s = section.trim();
        String upper = s.toUpperCase();
        if (s.length() == 0) {
            return toText();
        }
        if (upper.equals("HEADER")) {
            return header + "\r\n";
        }
        if (upper.equals("TEXT")) {
            return body;
        }
        if (upper.startsWith("HEADER.FIELDS ") || upper.startsWith("HEADER.FIELDS(")) {
            String list = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).trim();
            List<String> names = new ArrayList<String>();
            for (String n : list.split("\\s+")) {
                names.add(n);
            }
            return fields(names);
        }
        Part p = this;
        for (String n : s.split("\\.")) {
            int idx;
            try {
                idx = Integer.parseInt(n);
            } catch (NumberFormatException e) {
                return null;
            }
            if (p.children == null) {
                if (p != this || idx != 1) {
                    return null;
                }
            } else {
                if (idx < 1 || idx > p.children.size()) {
                    return null;
                }
                p = p.children.get(idx - 1);
            }
        }
        return p.body;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static String nilOrQuote(String s) {
        return s == null ? "NIL" : quote(s);
    }
}
