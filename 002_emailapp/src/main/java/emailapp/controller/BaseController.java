package emailapp.controller;

import emailapp.core.Navigator;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.MailUtils;
import emailapp.mail.MessageStore;
import emailapp.mail.FileInfo;
import emailapp.protocol.BaseResponse;
import emailapp.protocol.ImapTransaction;
import emailapp.protocol.MailboxWorker;
import emailapp.protocol.ServerCommand;
import emailapp.transport.CommandTask;
import emailapp.ui.ScreenController;
import java.util.Vector;

/**
 * The session controller MailController works through: the running mailbox worker of the current
 * account and the requests started on it. ImapSessionController does the work; the rest of the
 * session (disconnect, push on/off, local drafts) is here.
 */
public abstract class BaseController {
    public final MailController mailController;
    /** The worker of the open account; null before the first login and after disconnect. */
    public MailboxWorker worker;
    /** An account being set up that is not in the registry yet (see createAccount). */
    public String[] currentEntry;
    /** Swallows the next result once (set by openSession). */
    public boolean skipNext;
    /** Accounts waiting for their gateway session (String[7], see queueEntry). */
    public final Vector pendingEntries = new Vector();
    public String folderName;
    private Object[] pendingArgs;

    protected BaseController(MailController mailController) {
        this.mailController = mailController;
    }

    /** The key of an account record: its account key, field 10. */
    public static String entryKey(String[] entry) {
        return entry[10];
    }

    public static boolean hasToolbar() {
        return false;
    }

    public abstract void handleResult(int result, String code, BaseResponse data, Object userData, CommandTask task);

    public abstract void selectMessage(int selectedIndex, String folder, String progressText, String errorScreen);

    public abstract void openSession(String key, String dbId, String uidl, int actionBitMap, boolean isRemote, boolean isSave, String screen, String body, String charset);

    public abstract void sendMail(String[] to, String subject, String body, String[] cc, String[] bcc);

    public abstract void composeMail(String[] to, String[] cc, String[] bcc, String subject, String body, String server, String originalUid, String quotedHeader);

    public abstract void composeMailSimple(String[] to, String[] cc, String[] bcc, String subject, String body, String[] attachmentInfo, String server, String originalUid, String quotedHeader);

    public abstract void composeMailAlt(String[] to, String[] cc, String[] bcc, String subject, String body, String server, String originalUid, String[] attachmentInfo, String quotedHeader);

    public abstract void navigateMessage(boolean forward, ImapCapabilities mailbox, String uidl, String errorScreen);

    public abstract boolean updateSeenState(int serverId, int status, ImapCapabilities mboxData, String uidl, boolean isResult, MessageStore list);

    public abstract void fetchMessages(ImapCapabilities mailbox, String[] uidls);

    public abstract void fetchMessageBody(ImapCapabilities mailbox, String uidl, boolean isSave);

    public abstract boolean fetchAttachment(int idx, int offset, String uidl, String progressText, MessageStore list, FileInfo attachment);

    public abstract short toShort(int nonNegativeNumber);

    public abstract void refreshMessageList();

    public final MailboxWorker currentMailbox() {
        return this.worker;
    }

    /**
     * Checks the current account for new mail (unread count), if it is logged in. With no account
     * open (the account list's Exit) the program quits, unless it is already quitting.
     */
    public final void refresh(boolean quiet, boolean promptUser) {
        if (this.worker != null && this.worker.isOnline()) {
            this.refreshMessageList();
        } else if (this.worker == null && !Navigator.isShuttingDown()) {
            Navigator.instance.destroy();
        }
    }

    /** Ends the session of the current account and logs out. */
    public final void disconnect() {
        this.stop(true);
    }

    /** Ends the running worker; logout also closes the connection. */
    public final void stop(boolean logout) {
        MailboxWorker old = this.worker;
        if (old != null) {
            this.worker = null;
            Navigator.account.slots[0] = null;
            old.shutdown(logout);
        }
    }

    /**
     * Shows text on an alert (error icon when isError); dismissing it goes where an error of a
     * request goes (handleResult).
     */
    public final void showMessage(String text, boolean isError) {
        this.mailController.showScreen(ScreenController.createAlert(isError ? 1114674 : 1114672, text, this.mailController, Navigator.argsFor(-1)));
    }

    /** A new account's record, used by the login until it is kept (releaseCurrentEntry). */
    public final void createAccount(String[] entry, int index) {
        this.currentEntry = entry;
    }

    /**
     * Drops the account being set up; with keep, its registry index is returned (-1 otherwise).
     */
    protected final int releaseCurrentEntry(boolean keep) {
        int index = keep ? MailUtils.findAccount(entryKey(this.currentEntry)) : -1;
        this.currentEntry = null;
        return index;
    }

    /**
     * Turns new-mail notification (push) on or off at the gateway for the current account. With
     * no session (the account's setup form, opened from the account list) the account logs in,
     * its login telling the gateway the setting (field 19).
     */
    public final void setConnected(boolean connected) {
        if (this.worker == null) {
            int index = MailUtils.currentAccount();
            MailUtils.setAccountField(index, 19, connected ? "all" : "off", true);
            this.selectMessage(index, MailUtils.getPassword(MailUtils.getAccount(index)), emailapp.lang.LanguageStrings.getString(emailapp.lang.LanguageStrings.LOGGING_IN), null);
            return;
        }
        ImapTransaction.setPush(this, (ServerCommand) this.worker, this.mailController, connected).next();
    }

    /** The text a sending screen is resumed with after the send (see onTransactionComplete). */
    public final void setStatusText(String text) {
        this.worker.displayName = text;
    }

    /**
     * Keeps a draft in the drafts box of the current account: a new one (key empty) under the
     * next local uid, else over the draft of that key. The worker then stores it (command 0 or
     * 12).
     */
    public final void sendMessage(String key, String[] to, String subject, String body, String[] cc, String[] bcc, int replyMode, String[] paths, String[] names, String[] types, boolean internal) {
        ImapCapabilities drafts = this.worker.getDraftsBox();
        MessageStore store = drafts.getStore();
        boolean isNew = emailapp.util.MailUtils.isEmpty(key);
        if (isNew) {
            key = this.worker.nextDraftUid();
        }
        int row = store.indexOf(key);
        if (row < 0) {
            if (!store.reserveSlot(row = store.nextFreeIndex(), key)) {
                return;
            }
            store.size++;
        }
        store.subjects[row] = subject;
        store.fromNames[row] = store.fromAddresses[row] = this.worker.address;
        store.toNames[row] = store.toAddresses[row] = MailUtils.toVector(to);
        store.ccNames[row] = store.ccAddresses[row] = MailUtils.toVector(cc);
        store.bccNames[row] = store.bccAddresses[row] = MailUtils.toVector(bcc);
        // the time it is kept, as a sent copy has (the row's text when the list shows dates first)
        store.dates[row] = MailUtils.formatDate(new java.util.Date(System.currentTimeMillis()), true, true);
        store.readStates[row] = 1;
        store.addPart(key, body.length(), 0, "text/plain", true, body.length(), body, false, false);
        drafts.modified = true;
        this.worker.queueCommand(isNew ? 0 : 12, new String[] { key });
    }

    /**
     * Command 5 (drafts kept under another key) done: the next waiting account is opened; a draft
     * saved (0, 12): the open folder is shown again.
     */
    public final void onWorkerEvent(Object[] event) {
        if (((Integer) event[1]).intValue() == 5) {
            this.openSession(null, null, null, 0, false, false, null, null, null);
        } else if (((Integer) event[1]).intValue() == 0 || ((Integer) event[1]).intValue() == 12) {
            Navigator.instance.processArgs(Navigator.messageArgs(null));
        }
    }

    protected final boolean hasFlag(short action) {
        Object[] args = this.mailController.extraArgs;
        return args != null && args.length > 0 && args[0] instanceof Short && ((Short) args[0]).shortValue() == action;
    }

    protected final Object[] takePendingArgs() {
        return this.pendingArgs;
    }

    protected final void clearPendingArgs() {
        this.pendingArgs = null;
    }

    /** Close on a folder screen: back to the account list, which ends the session. */
    public final void requestRepaint() {
        Navigator.instance.show(Navigator.mainArgs());
    }

    /** Makes command the worker of the session (in the transport's slot) and ends the previous one. */
    protected final void startCommand(ServerCommand command) {
        MailboxWorker old = this.worker;
        this.worker = command;
        Navigator.account.slots[0] = command;
        if (old != null && old != command) {
            old.shutdown(false);
        }
    }

    protected final void queueEntry(String key, String dbId, String uidl, String actionBits, String screen, String body, String charset) {
        this.pendingEntries.addElement(new String[] { key, dbId, uidl, actionBits, screen, body, charset });
    }
}
