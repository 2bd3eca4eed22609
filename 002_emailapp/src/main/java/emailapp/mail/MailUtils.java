package emailapp.mail;

import emailapp.core.ActionHandler;
import emailapp.core.Navigator;
import emailapp.lang.LanguageStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The registry of mail providers, accounts and settings, kept in RMS: the store "mail.accounts"
 * holds one record per account (34 fields), "mail.settings" the numbered settings, the stored
 * texts and the signatures.
 * <p>
 * A provider row has these fields: 0 name, 1 domain ("@..."), 2 icon type (the account's settings
 * id), 3 "1" = screens of kind 2 with the provider's title, 4 "1" = restricted, 5 "1" = the user
 * name is given without the domain, 6 "1" = terms of use to accept, 7 "1" = keeps the password,
 * 8 key (its index), 9 the provider's web address (the folder screen's Browse; "1" = logs in as
 * CMV with the mobile token), 10 longest user name, 11 rows of the password field, 12 connection
 * mode, 13 "1" = password field without style 0x80000, 14 account option 14, 16 longest quoted text, 15, 17..19 flags (17 "1" = deleted mail is copied to
 * the Trash, 19 "1" = sync all mail).
 */
public final class MailUtils {
    /** The text typed ahead (appendChar), kept under string setting 13. */
    public static String textBuffer;
    public static final String versionName = MailSettings.clientVersion;

    public static final String[] defaultOptions = { "@mail.test" };
    public static final String[] optionsType4 = { "@school.test", "@campus.test" };
    public static final String[] optionsType7 = { "@news.test", "@press.test" };
    public static final String[] optionsType9 = { "@city.test", "@town.test" };
    public static final String[] optionsType10 = { "@travel.test", "@trip.test" };
    public static final String[] optionsType11 = { "@other.test", "@else.test" };

    private static final String[][] providers = {
        provider("Gateway mail", "@mail.test", 0, "0", "http://www.gateway.example:80/"),
        provider("Home mail", "@home.test", 1, "0", ""),
        provider("Work mail", "@work.test", 2, "0", ""),
        provider("Family mail", "@family.test", 3, "0", ""),
        provider("School mail", "@school.test", 4, "0", ""),
        provider("Club mail", "@club.test", 5, "0", ""),
        provider("Shop mail", "@shop.test", 6, "0", ""),
        provider("News mail", "@news.test", 7, "0", ""),
        provider("Team mail", "@team.test", 8, "1", ""),
        provider("City mail", "@city.test", 9, "0", ""),
        provider("Travel mail", "@travel.test", 10, "0", ""),
        provider("Other mail", "@other.test", 11, "0", ""),
    };

    private static final String ACCOUNT_STORE = "mail.accounts";
    private static final String SETTINGS_STORE = "mail.settings";
    private static Vector accounts = new Vector();
    private static Hashtable settings = new Hashtable();
    private static Hashtable entries = new Hashtable();
    private static String[] menuItems = new String[0];
    private static int current = -1;
    private static int active = -1;
    private static int opened = -1;
    private static short lastProvider = -1;
    private static int pendingCount;
    private static Vector listeners = new Vector();
    private static ActionHandler actionHandler;

    private static String[] provider(String name, String domain, int type, String special, String web) {
        String index = Integer.toString(type);
        return new String[] { name, domain, index, special, "0", "0", "1", "1", index, web, "64", "1", "0", "0", "0",
            "0", "1000", "1", "0", "0" };
    }

    // ---------------------------------------------------------------- load and save

    /** Sets up the in-memory registry before the first screen: the stores are read by load(). */
    public static void init() {
        accounts = new Vector();
        settings = new Hashtable();
        current = -1;
        active = -1;
    }

    /** Reads the accounts and the settings from RMS. */
    public static void load() {
        accounts = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore(ACCOUNT_STORE, true);
            for (int id = 1; id < store.getNextRecordID(); ++id) {
                try {
                    byte[] data = store.getRecord(id);
                    accounts.addElement(emailapp.util.MailUtils.split(new String(data, "UTF-8"), '\u0001', false));
                } catch (Exception e) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                settings = new Hashtable();
                for (int n = in.readInt(); n > 0; --n) {
                    settings.put(new Short(in.readShort()), in.readUTF());
                }
                menuItems = new String[in.readInt()];
                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = in.readUTF();
                }
                entries = new Hashtable();
                for (int n = in.readInt(); n > 0; --n) {
                    entries.put(in.readUTF(), new String[] { in.readUTF(), in.readUTF() });
                }
                current = in.readInt();
                active = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (current >= accounts.size()) {
            current = accounts.size() - 1;
        }
    }

    /** Writes the accounts and the settings. */
    public static void save() {
        persistAccount(-1);
        persistGlobal();
    }

    /** Stores the changes of the current account through the worker, or at once without one. */
    public static void commit(String unused) {
        if (actionHandler != null) {
            actionHandler.handleAction("PERSIST_ACC");
        } else {
            persistAccount(current);
        }
    }

    public static void persistEntry() {
        commit(null);
    }

    /** Rewrites the account store (every account; the index only names the one that changed). */
    public static synchronized void persistAccount(int index) {
        try {
            try {
                RecordStore.deleteRecordStore(ACCOUNT_STORE);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(ACCOUNT_STORE, true);
            for (int i = 0; i < accounts.size(); ++i) {
                byte[] data = emailapp.util.MailUtils.join((String[]) accounts.elementAt(i), '\u0001', false).getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static synchronized void persistGlobal() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(settings.size());
            for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
                Short key = (Short) keys.nextElement();
                out.writeShort(key.shortValue());
                out.writeUTF((String) settings.get(key));
            }
            out.writeInt(menuItems.length);
            for (int i = 0; i < menuItems.length; ++i) {
                out.writeUTF(menuItems[i]);
            }
            out.writeInt(entries.size());
            for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                String[] entry = (String[]) entries.get(key);
                out.writeUTF(key);
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1]);
            }
            out.writeInt(current);
            out.writeInt(active);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The worker that persists account and global changes ("PERSIST_ACC", "PERSIST_GLOBAL"). */
    public static void setActionHandler(ActionHandler handler) {
        actionHandler = handler;
    }

    // ---------------------------------------------------------------- settings

    public static String getString(short id) {
        return (String) settings.get(new Short(id));
    }

    public static void putString(short id, String value) {
        if (value == null) {
            settings.remove(new Short(id));
        } else {
            settings.put(new Short(id), value);
        }
    }

    /** A numbered setting, 0 when it was never set. */
    public static int getSetting(short id) {
        return toInt(getString(id), 0);
    }

    public static void setSetting(short id, int value) {
        putString(id, Integer.toString(value));
    }

    public static boolean isFlagSet(short id) {
        return getSetting(id) == 1;
    }

    public static void writeBooleanFlag(short id, boolean value) {
        setSetting(id, value ? 1 : 0);
    }

    public static void saveSettings() {
        if (actionHandler != null) {
            actionHandler.handleAction("PERSIST_GLOBAL");
        } else {
            persistGlobal();
        }
    }

    /** Forgets the settings (the SIM changed), keeping the accounts. */
    public static void resetSettings() {
        settings = new Hashtable();
        persistGlobal();
    }

    /** Setting 22 (newest first) orders the message list. */
    public static int getSortMode() {
        return getSetting((short) 22);
    }

    /** Setting 1: 0 one line, 1 two lines per message. */
    public static int getLayoutFlag() {
        return getSetting((short) 1);
    }

    /** The icon theme of a provider's icon type, or the default theme for -1. */
    public static void applySettings(int iconType, boolean reset) {
        if (iconType < 0 || iconType >= emailapp.util.MailUtils.THEME_NAMES.length) {
            emailapp.util.MailUtils.setIconTheme(emailapp.util.MailUtils.DEFAULT_THEME);
        } else {
            emailapp.util.MailUtils.setIconTheme(emailapp.util.MailUtils.THEME_NAMES[iconType]);
        }
    }

    /** The background colour setting; -1 keeps the theme's. */
    public static int backgroundSetting() {
        return toInt(getString((short) 23), -1);
    }

    public static void setPendingCount(int count) {
        pendingCount = count;
    }

    // ---------------------------------------------------------------- providers

    public static int getFolderCount() {
        return providers.length;
    }

    public static String[][] getFolderRows() {
        return providers;
    }

    /** The providers past the first eight, reached through "more". */
    public static String[][] getAccountRows() {
        int count = providers.length - 8;
        String[][] rows = new String[count < 0 ? 0 : count][];
        System.arraycopy(providers, 8, rows, 0, rows.length);
        return rows;
    }

    public static String[] getProvider(int provider) {
        if (provider < 0 || provider >= providers.length) {
            return null;
        }
        return providers[provider];
    }

    public static String getProviderField(int provider, short field) {
        String[] row = getProvider(provider);
        return row == null ? null : row[field];
    }

    /** The provider name for its key. */
    public static String getFolderLabel(String key) {
        String[] row = getProvider(toInt(key, -1));
        return row == null ? "" : row[0];
    }

    public static boolean isLocked(int provider) {
        return "1".equals(getProviderField(provider, (short) 3));
    }

    public static boolean isRestricted(int provider) {
        return "1".equals(getProviderField(provider, (short) 4));
    }

    public static boolean isNameOnly(int provider, boolean defaultCleared) {
        return !defaultCleared && "1".equals(getProviderField(provider, (short) 5));
    }

    /** True while the provider's terms of use are to be accepted (setting 5 keeps a bit each). */
    public static boolean needsConsent(int provider, boolean ask) {
        return "1".equals(getProviderField(provider, (short) 6)) && (getSetting((short) 5) & 1 << provider) == 0;
    }

    public static boolean hasBranding(int provider) {
        return false;
    }

    public static String brandingFor(String key) {
        return getFolderLabel(key);
    }

    /** The provider's domain, such as "@mail.test". */
    public static String providerServer(int provider) {
        String domain = getProviderField(provider, (short) 1);
        return domain == null ? "" : domain;
    }

    public static int providerIcon(int provider) {
        return emailapp.util.MailUtils.makeIconId(1050112, toInt(getProviderField(provider, (short) 2), 0));
    }

    public static Image providerLabel(short provider, Object context) {
        return emailapp.util.MailUtils.getIcon(providerIcon(provider));
    }

    public static Image accountLabel(String[] account, Object context) {
        return providerLabel((short) toInt(account[0], 0), context);
    }

    /** The unread-count icon beside an account of the icon type. */
    public static int getBadge(int iconType) {
        return emailapp.util.MailUtils.makeIconId(1049344, iconType);
    }

    public static void setLastProvider(int provider) {
        lastProvider = (short) provider;
    }

    public static short lastProvider() {
        return lastProvider;
    }

    /** "all" when new accounts of the last provider sync all mail (provider field 19). */
    public static String defaultSyncMode() {
        return "1".equals(getProviderField(lastProvider, (short) 19)) ? "all" : "off";
    }

    /** Provider field 12 of the current account's provider. */
    public static int connectionMode() {
        String[] account = getAccount(current);
        return account == null ? 0 : toInt(getProviderField(toInt(account[0], 0), (short) 12), 0);
    }

    /** The longest quoted text for the account's provider. */
    public static int maxLengthOf(String[] account) {
        return account == null ? 1000 : toInt(getProviderField(toInt(account[0], 0), (short) 16), 1000);
    }

    /** Picks one of the gateway's servers and points it at the host and port the JAD names. */
    public static String pickServer(String[] servers) {
        return gatewayUrl(servers[(int) (System.currentTimeMillis() & 0x7fffffff) % servers.length]);
    }

    /**
     * scheme://host:port/path with the host replaced by app property Gateway-Host and the port by
     * Gateway-Port-&lt;port&gt; where the JAD gives them.
     */
    static String gatewayUrl(String server) {
        int hostStart = server.indexOf("://") + 3;
        int pathStart = server.indexOf('/', hostStart);
        if (pathStart == -1) {
            pathStart = server.length();
        }
        int portStart = server.lastIndexOf(':', pathStart);
        if (portStart < hostStart) {
            portStart = pathStart;
        }
        String host = server.substring(hostStart, portStart);
        String port = portStart < pathStart ? server.substring(portStart + 1, pathStart) : "";
        if (Navigator.midlet != null) {
            String value = Navigator.midlet.getAppProperty("Gateway-Host");
            if (value != null) {
                host = value.trim();
            }
            value = Navigator.midlet.getAppProperty("Gateway-Port-" + port);
            if (value != null) {
                port = value.trim();
            }
        }
        return server.substring(0, hostStart) + host + (port.length() > 0 ? ":" + port : "") + server.substring(pathStart);
    }

    // ---------------------------------------------------------------- accounts

    public static int getItemCount() {
        return accounts.size();
    }

    public static String[] getItemRow(int index) {
        return getAccount(index);
    }

    public static String[] getAccount(int index) {
        if (index < 0 || index >= accounts.size()) {
            return null;
        }
        return (String[]) accounts.elementAt(index);
    }

    public static String getAccountField(int index, int field) {
        String[] account = getAccount(index);
        return account == null ? null : account[field];
    }

    public static void setAccountField(int index, int field, String value, boolean persist) {
        String[] account = getAccount(index);
        if (account == null) {
            return;
        }
        account[field] = value == null ? "" : value;
        if (persist) {
            commit(null);
        }
    }

    /** Adds a new account record with its password; it becomes the current account. */
    public static int addAccount(String[] account, String password) {
        for (int i = 0; i < account.length; ++i) {
            if (account[i] == null) {
                account[i] = "";
            }
        }
        account[6] = password == null ? "" : password;
        if (account[11].length() == 0) {
            account[11] = "0";
        }
        accounts.addElement(account);
        current = accounts.size() - 1;
        persistAccount(current);
        persistGlobal();
        notifyListeners();
        return current;
    }

    public static void saveAccount(int index) {
        persistAccount(index);
        notifyListeners();
    }

    /** The index a new account gets. */
    public static int nextFreeSlot() {
        return accounts.size();
    }

    /** The account whose field holds the value, or -1. */
    public static int findAccount(short field, String value) {
        for (int i = 0; i < accounts.size(); ++i) {
            if (value != null && value.equals(((String[]) accounts.elementAt(i))[field])) {
                return i;
            }
        }
        return -1;
    }

    /** The account with the key (field 10), or -1. */
    public static int findAccount(String key) {
        return findAccount((short) 10, key);
    }

    /** Another account of the provider with the same user and domain. */
    public static boolean isDuplicate(String user, int provider, int index, String domain) {
        for (int i = 0; i < accounts.size(); ++i) {
            String[] account = (String[]) accounts.elementAt(i);
            if (i != index && account[0].equals(Integer.toString(provider)) && account[5].equals(user)
                    && (domain == null || account[17].equals(domain))) {
                return true;
            }
        }
        return false;
    }

    /** The display name is still the user name. */
    public static boolean usesDefaultName(int index) {
        String[] account = getAccount(index);
        return account != null && account[4].equals(account[5]);
    }

    /** The gateway holds the account's credentials (field 18). */
    public static boolean checkAccount(int index) {
        return "1".equals(getAccountField(index, 18));
    }

    public static String getPassword(String[] account) {
        return account[6];
    }

    public static void setEntryText(String[] account, String password) {
        account[6] = password;
    }

    /** The account the next action works on. */
    public static int currentAccount() {
        return current;
    }

    public static void selectAccount(int index) {
        current = index;
    }

    public static int getSelected() {
        return current;
    }

    public static void setSelected(int index) {
        setSelected(index, false);
    }

    /** Selects the account row; with save the selection is stored for the next start. */
    public static void setSelected(int index, boolean save) {
        current = index;
        if (save) {
            saveSettings();
        }
    }

    /** Makes the row the active account (marked in the list). */
    public static void selectIndex(int index) {
        active = index;
        saveSettings();
    }

    public static int getActiveIndex() {
        return active;
    }

    /** The row of the first account of the provider, or -1. */
    public static int getIndexFor(int provider) {
        return findAccount((short) 0, Integer.toString(provider));
    }

    public static void markOpened(int index) {
        opened = index;
    }

    public static void clearSelection() {
        opened = -1;
    }

    /** The account row keeps its password (field 7), which the gateway is told on re-pointing. */
    public static boolean getItemKey(int index) {
        return "1".equals(getAccountField(index, 7));
    }

    /** The folder order of an account's provider (none: the order the server gives). */
    public static short[] accountSettings(int index) {
        return new short[0];
    }

    public static boolean isPreviewFetch(int index) {
        return false;
    }

    public static boolean isSslAccount(int index) {
        return false;
    }

    // ---------------------------------------------------------------- listeners

    public static void addListener(ActionHandler listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public static boolean hasListener(ActionHandler listener) {
        return listeners.contains(listener);
    }

    public static void removeListener(ActionHandler listener) {
        listeners.removeElement(listener);
    }

    private static void notifyListeners() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            ((ActionHandler) listeners.elementAt(i)).handleAction("ACCOUNTS");
        }
    }

    // ---------------------------------------------------------------- stored texts and signatures

    public static String[] loadMenuItems() {
        // a store that holds none shows empty slots ((none), string 203) to fill in with Open
        if (menuItems.length == 0) {
            menuItems = new String[] { LanguageStrings.getString(203), LanguageStrings.getString(203), LanguageStrings.getString(203),
                    LanguageStrings.getString(203), LanguageStrings.getString(203) };
        }
        return menuItems;
    }

    public static void setValues(String[] values) {
        menuItems = values;
        saveSettings();
    }

    /** Empties the stored text's slot ((none), string 203); the other slots keep their places. */
    public static void removeEntry(int index) {
        menuItems[index] = LanguageStrings.getString(203);
        setValues(menuItems);
    }

    /** Signature kind of an account key: 0 none, 1 the stored text. */
    public static int entryType(String key) {
        String[] entry = (String[]) entries.get(key == null ? "" : key);
        return entry == null ? 0 : toInt(entry[0], 0);
    }

    public static String entryValue(String key) {
        String[] entry = (String[]) entries.get(key == null ? "" : key);
        return entry == null ? "" : entry[1];
    }

    public static void saveEntry(String key, int type, String value) {
        entries.put(key == null ? "" : key, new String[] { Integer.toString(type), value == null ? "" : value });
        saveSettings();
    }

    // ---------------------------------------------------------------- text helpers

    public static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static Vector toVector(String[] values) {
        Vector vector = new Vector(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; ++i) {
            vector.addElement(values[i]);
        }
        return vector;
    }

    public static String[] toArray(Vector vector) {
        String[] values = new String[vector.size()];
        vector.copyInto(values);
        return values;
    }

    /** "a, b" from a comma separated list, trimmed. */
    public static String[] parseList(String list) {
        if (emailapp.util.MailUtils.isEmpty(list)) {
            return new String[0];
        }
        String[] values = emailapp.util.MailUtils.split(list, ',', false);
        for (int i = 0; i < values.length; ++i) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /** "Name &lt;address&gt;", or the address alone when there is no name. */
    public static String formatAddress(String name, String address) {
        if (emailapp.util.MailUtils.isEmpty(name)) {
            return address == null ? "" : address;
        }
        if (emailapp.util.MailUtils.isEmpty(address)) {
            return name;
        }
        return name + " <" + address + ">";
    }

    public static String combineAddresses(Vector names, Vector addresses) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < addresses.size(); ++i) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(formatAddress(i < names.size() ? (String) names.elementAt(i) : null, (String) addresses.elementAt(i)));
        }
        return buffer.toString();
    }

    /** "dd.mm.yyyy hh:mm", the date only or the time only. */
    public static String formatDate(Date date, boolean withDate, boolean withTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer buffer = new StringBuffer();
        if (withDate) {
            buffer.append(two(calendar.get(Calendar.DAY_OF_MONTH))).append('.').append(two(calendar.get(Calendar.MONTH) + 1))
                    .append('.').append(calendar.get(Calendar.YEAR));
        }
        if (withTime) {
            if (withDate) {
                buffer.append(' ');
            }
            buffer.append(two(calendar.get(Calendar.HOUR_OF_DAY))).append(':').append(two(calendar.get(Calendar.MINUTE)));
        }
        return buffer.toString();
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }
}
