package emailapp.text;

import emailapp.protocol.ClientMsg;

/**
 * A message the transport sends. format fills %1..%9 from args in one pass (a value is never
 * searched again); encode renders the queued messages for the connection kind.
 */
public abstract class MessageTemplate {
    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer(template.length() + 32);
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < template.length()) {
                int n = template.charAt(i + 1) - '1';
                if (n >= 0 && n < args.length && n < 9) {
                    out.append(args[n]);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static byte[] encode(MessageTemplate[] templates, short kind) {
        return ClientMsg.render((ClientMsg[]) templates, kind);
    }
}
