package emailapp.mail;

import emailapp.core.Navigator;

/**
 * Client settings the provisioning and login requests carry: the client version, the gateway slot
 * of a new account and whether a provider logs in with the mobile token (CMV mode).
 */
public final class MailSettings {
    public static final String clientVersion = Navigator.midlet == null ? "1.0"
            : Navigator.midlet.getAppProperty("MIDlet-Version");

    /** The lowest slot number (from 1) that no account holds in field 13. */
    public static int nextSlot() {
        for (int slot = 1;; ++slot) {
            if (MailUtils.findAccount((short) 13, Integer.toString(slot)) == -1) {
                return slot;
            }
        }
    }

    /** Provider field 9 is "1" for providers that log in as CMV with the mobile token. */
    public static boolean isCmvMode(short provider) {
        return "1".equals(MailUtils.getProviderField(provider, (short) 9));
    }
}
