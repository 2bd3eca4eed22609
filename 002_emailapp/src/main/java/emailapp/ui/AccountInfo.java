/*
 * Holds one account's display name, address and token, each trimmed; an empty name or address is
 * replaced by a localized default string, while an empty token is kept as given.
 */
package emailapp.ui;

import emailapp.lang.LanguageStrings;
import emailapp.util.MailUtils;

final class AccountInfo {
    String displayName;
    String address;
    String token;

    public AccountInfo(String displayName, String address, String token) {
        this.displayName = MailUtils.isEmpty(displayName) ? LanguageStrings.getString(149) : displayName.trim();
        this.address = MailUtils.isEmpty(address) ? LanguageStrings.getString(148) : address.trim();
        this.token = MailUtils.isEmpty(token) ? token : token.trim();
    }
}
