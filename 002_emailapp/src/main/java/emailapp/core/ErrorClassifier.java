package emailapp.core;

import java.util.Vector;

/**
 * Names and codes the protocol layer classifies. messages[0] is the name, lower case, of the
 * folder that always comes first (ItemList). Also hands out the IMAP command tags, makes the
 * account key of an address and reads the new-mail push payload.
 */
public final class ErrorClassifier {
    public static final String[] messages = { "inbox" };

    private static int tagCount;

    /** The next IMAP command tag: "a1", "a2", ... */
    public static synchronized String nextTag() {
        return "a" + (++tagCount);
    }

    /** The account key of an address: trimmed and lower case. */
    public static String normalizeAddress(String address) {
        return address == null ? "" : address.trim().toLowerCase();
    }

    /**
     * The push payload: its numbers taken in pairs of gateway slot and new-message count, as
     * int[2]; any non-digit separates numbers ("3:2;5:0" gives {3,2} and {5,0}).
     */
    public static Vector parse(String payload) {
        Vector numbers = new Vector();
        int value = -1;
        for (int i = 0; i <= payload.length(); i++) {
            char c = i < payload.length() ? payload.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            } else if (value >= 0) {
                numbers.addElement(new Integer(value));
                value = -1;
            }
        }
        Vector pairs = new Vector();
        for (int i = 0; i + 1 < numbers.size(); i += 2) {
            pairs.addElement(new int[] { ((Integer) numbers.elementAt(i)).intValue(), ((Integer) numbers.elementAt(i + 1)).intValue() });
        }
        return pairs;
    }

    /** A provisioning failure with an error code is told to the user. */
    public static boolean isReportable(String description, int code) {
        return code != 0;
    }

    // The gateway's failure codes carry no class beyond those the session handles by number
    // (8011, 8053, 8060, 8061), so every other code is reported as the server error (string 101).

    public static boolean isAuthFailure(int code) {
        return false;
    }

    public static boolean isServerFailure(int code) {
        return false;
    }

    public static boolean isTimeout(int code) {
        return false;
    }

    public static boolean isNetworkFailure(int code) {
        return false;
    }

    public static boolean isSecureFailure(int code) {
        return false;
    }

    public static boolean isCertificateFailure(int code) {
        return false;
    }

    public static boolean isQuotaFailure(int code) {
        return false;
    }

    public static boolean isHostFailure(int code) {
        return false;
    }

    public static boolean isPortFailure(int code) {
        return false;
    }

    public static boolean isProtocolFailure(int code) {
        return false;
    }
}
