/*
 * Runs a mail session over IMAP, with SMTP used for sending, by building ImapTransaction objects
 * and stepping them. Each public entry point, such as opening a session, selecting or reloading a
 * message, refreshing or paging the list, previews, attachments, sending and composing, creates a
 * transaction through an ImapTransaction factory and calls next() to start it. Server replies come
 * back through handleFetchResponse, onRequestComplete and handleSmtpResponse. These parse the raw
 * text into the selected folder's MailboxData arrays or the transaction's key/value map, then call
 * next() to move on. When a transaction ends, onTransactionComplete picks screen arguments from
 * its type for Navigator, and handleResult turns failures into alerts.
 */
package emailapp.controller;

import emailapp.codec.Base64Codec;
import emailapp.core.ErrorClassifier;
import emailapp.protocol.ClientMsg;
import emailapp.protocol.ImapTransaction;
import emailapp.protocol.ServerCommand;
import emailapp.protocol.ServerResponse;
import emailapp.mail.FileInfo;
import emailapp.mail.FolderItem;
import emailapp.mail.MailboxData;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.MessageStore;
import emailapp.mail.ItemData;
import emailapp.core.Navigator;
import emailapp.protocol.BaseResponse;
import emailapp.lang.LanguageStrings;
import emailapp.text.DelimitedTokenizer;
import emailapp.transport.CommandTask;
import emailapp.ui.ScreenController;
import emailapp.ui2.FormItem;
import emailapp.ui2.MenuScreen;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Handles IMAP session transaction control flows.
 *
 */
public final class ImapSessionController extends BaseController {

    /**
     * Only its length is used: splitFolderNames cuts that many leading characters off a reply
     * before splitting out the numbers, for both SEARCH and UNSEEN replies.
     */
    private static String searchPrefix = "* SEARCH";

    public ImapSessionController(MailController p_parent) {
        super(p_parent);
    }

    /**
     * No menu command is acted on here; the method returns at once, so this controller reacts only
     * to results, request replies and transaction callbacks.
     */
    public final void handleCommand(
        Command command,
        FormItem item,
        MenuScreen p_currentScreen)
    {
        return;
    }

    /**
     * showError sends its failures here as result 2003 with a language string as code, so they
     * take the alert branch unless skipNext is still set. In that case they are swallowed like any
     * other result.
     */
    public final void handleResult(
        int result,
        String code,
        BaseResponse data,
        Object userData,
        CommandTask task)
    {
        // openSession sets skipNext, so the first result after it is swallowed and navigation runs
        // for the current mailbox. After that, only results above zero show an alert.
        if (skipNext) {
            skipNext = false;
            // The result value and code are not looked at on this path, so even a failing first
            // result after openSession produces no alert.
            mailController.handleEvent(worker);
        }
        else if (result > 0) {

            // Clearing the pending display name here means a later TYPE_SEND completion takes the
            // confirmation-screen path in onTransactionComplete rather than showItemMessage.
            if (! emailapp.util.MailUtils.isEmpty(worker.displayName)) {
                worker.displayName = "";
            }
            // Arguments left by takePendingArgs are used for one alert and then cleared. With none
            // pending, Navigator.argsFor(-1) supplies where the alert leads.
            Object[] args = takePendingArgs();
            if (args == null) {
                args = Navigator.argsFor(-1);
            }
            else {
                clearPendingArgs();
            }
            MenuScreen alertScreen =
                ScreenController.createAlert(1114674,
                    code, mailController, args);
            mailController.showScreen(alertScreen);
        }
    }

    /**
     * An index of -1 addresses the in-memory currentEntry array instead of stored account
     * settings. Field 6 on that array goes through MailUtils.setEntryText, and any other field is
     * written straight into the array, so it must be within its length. isPersist reaches only
     * MailUtils.setAccountField. The method is synchronized with getField on this instance.
     */
    public final synchronized void setField(
        int msgIndex, int field, String value, boolean isPersist) 
    {
        if (msgIndex == -1) {
            if (field == 6) {
                MailUtils.setEntryText(currentEntry, value);
            }
            else {
                currentEntry[field] = value;
            }
        }
        else {
            MailUtils.setAccountField(msgIndex, field, value, isPersist);
        }
    }


    /**
     * Mirrors setField: -1 reads currentEntry, with field 6 read through MailUtils.getPassword and
     * any other field taken from the array directly. Other indexes read the stored account field.
     */
    public final synchronized String getField(
        int msgIndex, int field)
    {
        if (msgIndex == -1) {
            if (field == 6) {
                return MailUtils.getPassword(currentEntry);
            }
            return currentEntry[field];
        }

        return MailUtils.getAccountField(msgIndex, field);
    }

    /**
     * Each transaction type either builds args for the single Navigator.instance.show call at the
     * end, or shows a screen itself and leaves args null so no second navigation happens. Types
     * are compared with ==, so getType must return the same Integer objects held in the TYPE_
     * constants. Any other type throws IllegalArgumentException.
     */
    public final void onTransactionComplete(
        ImapTransaction data)
    {
        Integer transactionType = data.getType();
        Object[] args = null;

        if (transactionType == ImapTransaction.TYPE_OPEN) {
            args = Navigator.messageArgs(null);
        }
        else if (transactionType == ImapTransaction.TYPE_CHECK) {
            // A check completes by showing screen 1114672 with language string 54 directly; args
            // stays null, so Navigator is not called as well.
            Object[] screenArgs = Navigator.messageArgs(null);
            mailController.showScreen(
                ScreenController.createScreen(
                    1114672, LanguageStrings.getString(54), mailController, screenArgs));
            args = null;
        }
        else if (transactionType == ImapTransaction.TYPE_REFRESH) {
            args = Navigator.refreshArgs(Navigator.messageArgs(null));
        }
        else if (
            transactionType == ImapTransaction.TYPE_FETCH_LIST ||
            transactionType == ImapTransaction.TYPE_FETCH_NEXT)
        {
            // With flag 4103 set, the screen arguments saved earlier in extraArgs[5] are reused
            // instead of going to the message list.
            if (hasFlag((short) 4103)) {
                args = (Object[])mailController.extraArgs[5];
            }
            else {
                // suppressRender is a static MailController switch consumed once here. The list
                // arguments are wrapped with code 0 and the switch is reset, so the next fetch
                // renders normally. navigateMessage reads the same switch to skip its progress
                // screen.
                if (MailController.suppressRender) {
                    args = Navigator.wrapArgs((short) 0, Navigator.messageArgs(null));
                    MailController.setSuppressRender(false);
                }
                else {
                    args = Navigator.messageArgs(null);
                }
            }
        }
        else if (transactionType == ImapTransaction.TYPE_FETCH_TEXT) {
            // The fetched text stored under ImapTransaction.TEXT is combined with the saved
            // extraArgs to build the message view arguments.
            String messageText =
                (String)data.get(ImapTransaction.TEXT);
            args = Navigator.argsWithText(mailController.extraArgs, messageText);
        }
        else if (transactionType == ImapTransaction.TYPE_SEND) {
            // The SMTP connection is passed to closeIfStale before any local copy is written; the
            // same call ends a failed send in showConnectionError.
            worker.connection.closeIfStale(
                worker, MailUtils.pickServer(ServerCommand.smtpServers),
                    (short) 7, (short) 3);

            // Keep a local copy of the sent message in the sent folder.
            storeSent: {
                // A copy is kept only when worker.supportsSecurity() is true. In the same case
                // parseFolderList swaps the type 3 folder for worker.getOfflineBox(), so the copy
                // lands in that box.
                if (worker.supportsSecurity()) {
                    // The array layout is the one packArgs builds: index 0 to, 1 cc, 2 bcc, 3
                    // subject, 4 body.
                    Object[] dataArray = (Object[])data.get(
                        ImapTransaction.SEND_DATA);
                    String[] toAddresses = (String[])dataArray[0];
                    String subject = (String)dataArray[3];
                    String body = (String)dataArray[4];
                    String[] ccAddresses = (String[])dataArray[1];
                    String[] bccAddresses = (String[])dataArray[2];

                    // The copy goes into the first type 3 folder, which parseFolderList assigns to
                    // "sent" or "sent items". If there is no such folder, or it has no store,
                    // nothing is stored and the code goes on to the screen step.
                    ImapCapabilities svrData =
                        worker.getStore().findByType((short) 3);
                    // The account address serves as both sender address and sender name of the
                    // stored copy.
                    String entryTime = worker.address;
                    String folderTag = null;
                    MessageStore account;

                    if (svrData != null && (account = svrData.getStore()) != null) {
                        if (emailapp.util.MailUtils.isEmpty(folderTag)) {
                            folderTag = worker.nextDraftUid();
                        }

                        // The folder is loaded before nextFreeIndex and indexOf run, so both see
                        // the rows already stored.
                        if (! svrData.loaded) {
                            svrData.load(account);
                        }

                        // A row that already has this tag is overwritten in place. Otherwise the
                        // next free index is used, and when that equals rowCount the store is
                        // full. For example, with rowCount 10 and nextFreeIndex 10, command 16 is
                        // queued with keys[0], the oldest row is removed and slot 9 is taken.
                        int idx = account.nextFreeIndex();
                        int storedIdx;
                        if ((storedIdx = account.indexOf(folderTag)) > -1) {
                            idx = storedIdx;
                        }
                        else {
                            if (idx == account.rowCount) {
                                worker.queueCommand(
                                    16, 
                                        new String[]{account.keys[0]});
                                account.removeOldest();
                                idx--;
                            }
                            // If the slot cannot be reserved, the labelled break leaves the block,
                            // so no partial row is written and the screen step still runs.
                            if (! account.reserveSlot(idx, folderTag)) {
                                break storeSent;
                            }
                        }

                        // Every per-row array is written, so nothing from the slot's previous
                        // message survives into the copy.
                        account.keys[idx] = folderTag;
                        account.serverIds[idx] = "";
                        account.subjects[idx] = subject;

                        account.fromAddresses[idx] = entryTime;
                        account.fromNames[idx] = entryTime;
                        account.replyToAddresses[idx] = "";
                        account.replyToNames[idx] = "";

                        // Only addresses are known for an outgoing message, so the name vectors
                        // are built from the same address arrays.
                        account.toAddresses[idx] = MailUtils.toVector(toAddresses);
                        account.toNames[idx] = MailUtils.toVector(toAddresses);
                        account.toTruncated[idx] = false;
                        account.toCounts[idx] = toAddresses.length;

                        account.ccAddresses[idx] = MailUtils.toVector(ccAddresses);
                        account.ccNames[idx] = MailUtils.toVector(ccAddresses);
                        account.ccTruncated[idx] = false;
                        account.ccCounts[idx] = ccAddresses.length;

                        account.bccAddresses[idx] = MailUtils.toVector(bccAddresses);
                        account.bccNames[idx] = MailUtils.toVector(bccAddresses);

                        // The stored date is the send time, formatted by MailUtils.formatDate.
                        account.dates[idx] = 
                            MailUtils.formatDate(
                                new Date(System.currentTimeMillis()),
                                true, true);

                        account.flagged[idx] = false;
                        account.forwarded[idx] = false;
                        account.answered[idx] = false;
                        // Read state 1 is the value setSeenState treats as read, so the copy never
                        // raises the unread count.
                        account.readStates[idx] = 1;
                        account.priorities[idx] = 0;
                        account.hasAttachments[idx] = false;

                        // Clear attachment data.
                        account.attachmentIds[idx] = "";
                        account.attachmentNames[idx] = "";
                        account.attachmentTypes[idx] = "";
                        account.attachmentEncodings[idx] = "";
                        account.attachmentSizes[idx] = "";
                        account.attachmentPaths[idx] = "";
                        account.bodyOffsets[idx] = "0";
                        account.bodyLengths[idx] = "0";
                        account.partIds[idx] = new Vector(0);
                        account.partNames[idx] = new Vector(0);

                        // Clear preview data.
                        account.parts[idx] = null;

                        // size grows only when a new slot was taken. An overwritten row with the
                        // same tag keeps the count as it was.
                        if (storedIdx <= -1) {
                            account.size++;
                        }
                        // The whole body is stored as the row's part, with its character length as
                        // the total size.
                        account.addPart(
                            folderTag, body.length(), 
                            0, "", false, 0, body, true, false);
                        // Command 13 is queued with the copy's tag, and the folder is marked
                        // modified so its changes are picked up later.
                        worker.queueCommand(
                            13, 
                                new String[]{folderTag});

                        svrData.modified = true;
                    }
                }
            }

            // A pending display name is shown with showItemMessage and then cleared. Otherwise
            // screen 1114672 with string 6 is shown, using extraArgs[3] as its arguments when flag
            // 4097 is set. In both cases args stays null.
            if (! emailapp.util.MailUtils.isEmpty(worker.displayName)) {
                mailController.showItemMessage(worker, worker.displayName);
                // Clear this.
                worker.displayName = "";
                args = null;
            }
            else {
                Object[] screenArgs = Navigator.messageArgs("");

                if (hasFlag((short) 4097)) {
                    screenArgs = (Object[])mailController.extraArgs[3];
                }
                mailController.showScreen(
                    ScreenController.createScreen(
                        1114672, LanguageStrings.getString(6), 
                            mailController, screenArgs));
                args = null;
            }
        }
        else if (transactionType == ImapTransaction.TYPE_RELOAD) {
            // A reload goes to the message list wrapped with code 0, the same wrapping used when
            // suppressRender is on.
            args = Navigator.wrapArgs((short) 0, Navigator.messageArgs(null));
        }
        else if (transactionType == ImapTransaction.TYPE_SYNC) {
            // Refreshes the selected folder's store, then hides the trash and spam entries when
            // the selected folder reports no such folders.
            ImapCapabilities account = worker.getStore().getSelected();
            MessageStore mailbox = account.getStore();
            mailbox.refresh(
                false, true, false);

            if (! account.hasTrash()) {
                mailbox.trashVisible = false;
            }
            if (! account.hasSpam()) {
                mailbox.spamVisible = false;
            }

            args = Navigator.messageArgs(null);
        }
        else if (transactionType == ImapTransaction.TYPE_UPDATE) {
            Boolean success;

            // FLAG_VALUE holds the outcome as a Boolean. On false, FOLDER_NOT_CREATED is shown and
            // args stays null, so no navigation follows.
            if (!(success = (Boolean)data.get(
                    ImapTransaction.FLAG_VALUE)).booleanValue()) 
            {
                mailController.showItemMessage(
                    worker, LanguageStrings.getString(LanguageStrings.FOLDER_NOT_CREATED));
            }
            else {
                // Move to the next screen.
                args = Navigator.messageArgs(null);
            }
        }
        else {
            throw new IllegalArgumentException(
                "ImapController.getTransactionCompleteNextSc: " +
                    "Invalid transaction type (" + transactionType + 
                    ") -- should be unreachable code.");
        }

        // Only branches that left args non-null navigate here; screen-showing branches have
        // already done their own display.
        if (args != null) {
            Navigator.instance.show(args);
        }
    }

    /**
     * Resets the UI and marks a reconnect before anything is started. It then records the folder
     * name in the inherited folderName field and resolves the account entry. Next it keeps entry
     * field 10 in step with the normalized field 9, and only then starts the server command and
     * the fetch.
     */
    public final void selectMessage(
        int selectedIndex,
        String folder,
        String progressText,
        String errorScreen)
    {
        mailController.resetUi();
        mailController.setReconnecting(true);

        folderName = folder;
        String[] msgEntry = null;

        // When no stored account exists at this index, currentEntry is used instead. With neither,
        // ACCOUNT_MISSING is shown and no command is started.
        if ((msgEntry = MailUtils.getAccount(selectedIndex)) == null) {
            if (currentEntry == null) {
                showMessage(
                    LanguageStrings.getString(LanguageStrings.ACCOUNT_MISSING), false);
                return;
            }
            else {
                msgEntry = currentEntry;
            }
        }

        Integer.parseInt(msgEntry[0]);
        String accountKey = msgEntry[9];
        // The normalized value is compared exactly, and case-sensitively, against field 10. It is
        // saved with persistence only when it differs or field 10 is null.
        accountKey = ErrorClassifier.normalizeAddress(accountKey);
        String storedKey = 
            msgEntry[10];

        if (storedKey == null || (accountKey.compareTo(storedKey) != 0)) {
            setField(selectedIndex, 10,
                accountKey, true);
        }

        // This must run before openSelectedMessage, which casts worker to ServerCommand and starts
        // its transaction through it.
        requestMessage(msgEntry, folderName, errorScreen);

        openSelectedMessage(progressText);
    }

    /**
     * Maps account entry fields onto ServerCommand.create arguments. Field 0 is parsed and cast to
     * short, so ids above 32767 wrap; 40000 becomes -25536. Field 10 is passed as the first
     * argument and also selects, through findAccount and isPreviewFetch, whether preview fetching
     * is used.
     */
    private void requestMessage(
        String[] msgEntry,
        String folderName,
        String errorScreen)
    {
        int msgId = Integer.parseInt(msgEntry[0]);
        String uidl = BaseController.entryKey(msgEntry);
        String subject = msgEntry[9];
        String from = msgEntry[12];
        String recipient = msgEntry[15];
        String recipientCc = msgEntry[13];

        String username = msgEntry[5];

        String status = 
            msgEntry[10];
        boolean isPreviewFetch = MailUtils.isPreviewFetch(
            MailUtils.findAccount(status));

        ServerCommand readContentCommand =
            ServerCommand.create(status, (short) msgId, recipientCc, username, uidl, from, subject,
                folderName, recipient, this, mailController, isPreviewFetch, errorScreen,
                    Navigator.account);

        startCommand(readContentCommand);
    }

    /**
     * Uses currentEntry when one is held, otherwise the current stored account. The progress
     * screen is opened before next(), so it is up when the first request goes out.
     */
    public final void openSelectedMessage(String progressText) 
    {
        String[] msgEntry = null;

        // Retrieve the selected Message.
        if ((msgEntry = currentEntry) == null) {
            msgEntry = MailUtils.getAccount(
                MailUtils.currentAccount());
        }
        // Field 19 is also what the push requests in onRequestComplete set to "all" or "off", so
        // this flag follows the saved push setting; field 7 equal to "1" turns on isSave.
        boolean isSsl = "all".equals(msgEntry[19]);
        boolean isSave = "1".equals(msgEntry[7]);
        ImapTransaction data =
            ImapTransaction.fetchMessage(
                this, (ServerCommand)worker, mailController, isSsl, isSave);
        mailController.openMessage(progressText, -1, false);
        data.next();
    }

    /**
     * Reads the same two flags through getField on the account found by the worker's key. An index
     * of -1 from findAccount would make getField read currentEntry instead.
     */
    public final void refreshMessageList() {
        int selectedIndex = MailUtils.findAccount(worker.getKey());
        boolean isSsl = "all".equals(getField(selectedIndex, 19));
        boolean isSave = "1".equals(getField(selectedIndex, 7));
        ImapTransaction data =
            ImapTransaction.refreshList(
                this, (ServerCommand)worker, mailController, isSsl, isSave);
        mailController.openMessage(
            LanguageStrings.getString(249),
                -1, false);
        data.next();
    }

    /**
     * Restarts the server command for the current account, then runs a refetch transaction on
     * worker. The second argument fills requestMessage's folderName parameter with whatever
     * MailUtils.getPassword returns for the entry.
     */
    public final void reloadMessage(boolean refresh) {
        // Retrieve the selected Message.
        String msgEntry[] = 
            MailUtils.getAccount(MailUtils.currentAccount());
        boolean isSave = "1".equals(msgEntry[7]);

        this.requestMessage(msgEntry, MailUtils.getPassword(
            msgEntry), null);

        ImapTransaction data =
            ImapTransaction.refetchMessage(
                this, (ServerCommand)worker, mailController, refresh,
                isSave);
        data.next();
    }

    /**
     * Handles replies to the open, close and push-on/push-off requests. Like the other handlers,
     * it compares request types with == against the ImapTransaction constants, and it calls next()
     * only where the transaction should go on.
     */
    public final void onRequestComplete(ServerResponse data, Integer requestType) {
        if (requestType == ImapTransaction.REQ_OPEN) {
            if (! data.success) {
                // Code 8011 sends CMD_RESET and aborts the transaction, with no message and no
                // next().
                if (data.errorCode == 8011) {
                    data.command.sendCommand(
                        ClientMsg.CMD_RESET, emailapp.util.MailUtils.EMPTY_ARGS);
                    data.command.getAccount().abort();
                    return;
                }
                // Code 8012 asks for the code the gateway sent to the phone: the session ends and
                // the code screen logs the account in again with it.
                if (data.errorCode == 8012) {
                    stop(false);
                    ScreenController.showCodeEntry();
                    return;
                }
                // Only failures that ErrorClassifier reports as reportable stop here. Any other
                // failure, other than 8011 and 8012, falls through to the success path below.
                if (ErrorClassifier.isReportable(data.errorText,
                        data.errorCode)) {
                    int errorMsg = 101;
                    int status = data.errorCode;

                    // A held currentEntry is released unsaved. The 87 chosen for an auth failure
                    // here is only a default, because the chain below can still override it.
                    if (currentEntry != null) {
                        releaseCurrentEntry(false);

                        if (ErrorClassifier.isAuthFailure(status)) {
                            errorMsg = 87;
                        }
                    }

                    // The first matching class wins, so a status counted as both timeout and
                    // network failure gets 90. A status matching none keeps 101, or 87 from above.
                    if (ErrorClassifier.isServerFailure(status)) {
                        errorMsg = 101;
                    }
                    else if (ErrorClassifier.isTimeout(status)) {
                        errorMsg = 90;
                    }
                    else if (ErrorClassifier.isNetworkFailure(status)) {
                        errorMsg = 91;
                    }
                    else if (ErrorClassifier.isAuthFailure(status)) {
                        errorMsg = 87;
                    }
                    else if (ErrorClassifier.isSecureFailure(status)) {
                        errorMsg = 102;
                    }
                    else if (ErrorClassifier.isCertificateFailure(status)) {
                        errorMsg = 103;
                    }
                    else if (ErrorClassifier.isQuotaFailure(status)) {
                        errorMsg = 84;
                    }
                    else if (ErrorClassifier.isHostFailure(status)) {
                        errorMsg = 81;
                    }
                    else if (ErrorClassifier.isPortFailure(status)) {
                        errorMsg = 86;
                    }
                    else if (ErrorClassifier.isProtocolFailure(status)) {
                        errorMsg = 83;
                    }
                    // After the message is shown, the entry is persisted and the method returns
                    // without next(), so the transaction stops.
                    showMessage(
                        LanguageStrings.getString(errorMsg), true);
                    MailUtils.persistEntry();
                    return;
                }
            }

            // On success, field 20 is filled from field 9 when empty, without persistence of its
            // own. MailUtils.persistEntry runs after next().
            int idx = MailUtils.currentAccount();
            String[] msgEntry = null;
            if (currentEntry == null) {
                msgEntry = MailUtils.getAccount(idx);
            }
            else {
                msgEntry = currentEntry;
            }

            if (emailapp.util.MailUtils.isEmpty(
                msgEntry[20])) {
                setField(idx, 20,
                    msgEntry[9], false);
            }

            int entryIndex;
            // Releasing with true keeps the new entry; a non-negative index it returns becomes the
            // selected account.
            if (currentEntry != null && (entryIndex = releaseCurrentEntry(true)) >= 0) {
                MailUtils.selectAccount(entryIndex);
            }

            data.command.getAccount().next();
            MailUtils.persistEntry();
        }
        else if (requestType == ImapTransaction.REQ_CLOSE) {
            // Clearing skipNext here means the next result is handled normally rather than
            // swallowed by handleResult.
            skipNext = false;
            data.command.getAccount().next();
        }
        else if (requestType == ImapTransaction.REQ_PUSH_ON) {
            // On success the push setting in field 19 becomes "all", persisted, and the
            // transaction continues. Code 8060 shows screen 1114672 with string 108 and stores
            // "off". Any other failure goes through showError. Neither failure path calls next().
            ImapTransaction d = data.command.getAccount();
            int idx = 
                MailUtils.findAccount(this.worker.getKey());

            if (data.success) {
                setField(idx, 19, 
                    "all", true);
                d.next();
                return;
            }
            if (data.errorCode == 8060) {
                mailController.showScreen(
                    ScreenController.createScreen(
                        1114672, LanguageStrings.getString(108),
                        mailController, null));
                setField(idx, 19, 
                    "off", true);
            }
            else {
                showError(
                    ImapTransaction.REQ_PUSH_ON);
            }
        }
        else if (requestType == ImapTransaction.REQ_PUSH_OFF) {
            // Mirror of push-on: success stores "off" and continues. Code 8061 shows string 107
            // and keeps "all". Other failures go through showError, and the transaction stops.
            ImapTransaction d = data.command.getAccount();
            int idx = MailUtils.findAccount(
                this.worker.getKey());

            if (! data.success) {
                if (data.errorCode == 8061) {
                    mailController.showScreen(
                        ScreenController.createScreen(
                            1114672, LanguageStrings.getString(107),
                            mailController, null));
                    setField(idx, 19, 
                        "all", true);
                    return;
                }
                showError(
                    ImapTransaction.REQ_PUSH_OFF);
                return;
            }
            setField(idx, 19, 
                "off", true);
            d.next();
        }
    }

    /**
     * Works out the SMTP reply code each command type must start with: 220 for the greeting, 250
     * for accepted commands, 334 for an authentication prompt, 235 for authentication success and
     * 221 for closing. A matching reply advances the transaction, and any other reply ends the
     * send.
     */
    public final void handleSmtpResponse(ServerResponse data, Integer requestType) 
    {
        ImapTransaction d = data.command.getAccount();
        short requestId = data.command.getType();

        String expectedStatus = null;

        // Every command type that reaches this method must be listed here. With expectedStatus
        // left null, String.startsWith throws NullPointerException.
        if (requestId == ClientMsg.NOOP_CMD) {
            expectedStatus = "220";
        }
        else if (requestId == ClientMsg.EHLO) {
            expectedStatus = "250";
        }
        else if (requestId == ClientMsg.AUTH_LOGIN) {
            expectedStatus = "334";
        }
        else if (requestId == ClientMsg.AUTH_USER) {
            expectedStatus = "334";
        }
        else if (requestId == ClientMsg.AUTH_PASS) {
            expectedStatus = "235";
        }
        else if (requestId == ClientMsg.MAIL_FROM) {
            expectedStatus = "250";
        }
        else if (requestId == ClientMsg.RCPT_TO) {
            expectedStatus = "250";
        }
        else if (requestId == ClientMsg.BDAT) {
            expectedStatus = "250";
        }
        else if (requestId == ClientMsg.BURL) {
            expectedStatus = "250";
        }
        else if (requestId == ClientMsg.QUIT) {
            expectedStatus = "221";
        }

        // Only the prefix is checked, so a multi-line EHLO reply starting "250-" is accepted.
        if (data.rawResponse.startsWith(expectedStatus)) {

            Integer field = null;

            // For recipient steps, the matching counter (TO_SENT, CC_SENT or BCC_SENT) goes up by
            // one per accepted RCPT. The transaction must already hold an Integer under that key.
            if (requestType == ImapTransaction.REQ_RCPT_BCC) {
                field = ImapTransaction.BCC_SENT;
            }
            else if (requestType == ImapTransaction.REQ_RCPT_TO) {
                field = ImapTransaction.TO_SENT;
            }
            else if (requestType == ImapTransaction.REQ_RCPT_CC) {
                field = ImapTransaction.CC_SENT;
            }

            if (field != null) {
                Integer trialCount =
                    (Integer)d.get(field);
                d.put(
                    field, new Integer(
                        trialCount.intValue() + 1));
            }
            d.next();
        }
        else {
            // A reply with the wrong code ends the send here; next() is not called, so the
            // transaction stays where it is.
            showConnectionError();
        }
    }

    /**
     * Goes through handleResult with result 2003 and language string 88, so an alert appears
     * unless skipNext is still set.
     */
    private void showError(Object requestType) {
        handleResult(2003, LanguageStrings.getString(88), null, requestType, null);
    }

    /**
     * Closes the SMTP connection through the same closeIfStale call used after a send. It also
     * clears any pending display name, so it is not shown later, and then shows alert 1114674 with
     * string 95.
     */
    private void showConnectionError() {
        worker.connection.closeIfStale(
            worker, MailUtils.pickServer(ServerCommand.smtpServers), (short) 7, (short) 3);

        if (! emailapp.util.MailUtils.isEmpty(worker.displayName)) {
            worker.displayName = "";
        }
        MenuScreen screen = ScreenController.createAlert(
            1114674, LanguageStrings.getString(95), mailController,
                null);
        mailController.showScreen(screen);
    }

    /**
     * Sends with UTF-8 and no quoted text. The true flag, null server, null uid and null
     * attachment list distinguish it from the composeMail call, which passes false and real
     * values.
     */
    public final void sendMail(String[] to,
        String subject,
        String body,
        String[] cc,
        String[] bcc)
    {
        Object[] args =
            packArgs(to, cc, bcc, subject, body, "UTF-8", null);
        ImapTransaction data =
            ImapTransaction.sendMessage(this, (ServerCommand)worker, mailController,
                args, worker.address, true, null, null,
                    null, getSelectedFolder());
        data.next();
    }

    /**
     * Sends a message tied to originalUid. When no quoted header is given, one is built from the
     * original row in the selected folder.
     */
    public final void composeMail(
        String[] to,
        String[] cc,
        String[] bcc,
        String subject,
        String body,
        String server,
        String originalUid,
        String quotedHeader)
    {
        String charset = "UTF-8";

        // Without a given header, quote the original message.
        if (emailapp.util.MailUtils.isEmpty(quotedHeader)) {
            // The casts require the selected folder to be a FolderItem backed by MailboxData.
            // originalUid is expected to be in it, since its index is used directly on the folder
            // arrays.
            ItemList account = worker.getStore();
            ImapCapabilities folder =
                    (FolderItem)account.getSelected();
            MailboxData mailbox =
                    (MailboxData)folder.getStore();
            int index = 
                mailbox.indexOf(originalUid);
            // The original body is quoted only when the folder does not hold headers alone.
            quotedHeader = 
                buildQuotedMessage(
                    mailbox, index, !folder.headersOnly);
            // rowTitles holds the charset parseBodyStructure took from the original's text part,
            // so the reply uses it when known and UTF-8 otherwise.
            if (! emailapp.util.MailUtils.isEmpty(mailbox.rowTitles[index])) {
                charset = mailbox.rowTitles[index];
            }
        }
        Object[] args =
            packArgs(to, cc, bcc, subject, body, charset, quotedHeader);

        String readTime = worker.address;
        String selectedFolder = getSelectedFolder();
        // The attachment list passed on holds only "1"; parseBodyStructure numbers parts from "1"
        // upward.
        Vector attachments = new Vector();
        attachments.addElement("1");

        ImapTransaction data =
            ImapTransaction.sendMessage(
                this, (ServerCommand)worker, mailController, args, readTime,
                        false, server, originalUid, attachments, selectedFolder);
        data.next();
    }

    /**
     * Calls composeMail with the same values; attachmentInfo is not passed on, since composeMail
     * takes no such parameter.
     */
    public final void composeMailSimple(
        String[] to,
        String[] cc,
        String[] bcc,
        String subject,
        String body,
        String[] attachmentInfo,
        String server,
        String originalUid,
        String quotedHeader)
    {
        composeMail(to, cc, bcc, subject, body, server, originalUid,
            quotedHeader);
    }

    /**
     * Same forwarding as composeMailSimple, with attachmentInfo in a different position and
     * likewise not passed on.
     */
    public final void composeMailAlt(
        String[] to,
        String[] cc,
        String[] bcc,
        String subject,
        String body,
        String server,
        String originalUid,
        String[] attachmentInfo,
        String quotedHeader)
    {
        composeMail(to, cc, bcc, subject, body, server, originalUid,
            quotedHeader);
    }

    /**
     * Returns the name of the first type 3 folder from findByType, the folder TYPE_SEND stores
     * copies into, or "" when there is none.
     */
    private String getSelectedFolder() {
        ImapCapabilities draft;
        if ((draft = worker.getStore().findByType((short) 3)) != null) {
            return draft.name;
        }
        return "";
    }

    /**
     * Fetches headers for the given uids. The folder name goes through getFolderName, and
     * isSmimeEnabled is passed as the virtualTrash flag.
     */
    public final void fetchMessages(ImapCapabilities mailbox, 
        String[] uidls) {
        ServerCommand command = (ServerCommand)this.worker;
        ItemList account = command.getStore();
        int settingsIndex = MailUtils.currentAccount();
        boolean virtualTrash = this.worker.isSmimeEnabled();
        String folderName = getFolderName(mailbox);
        boolean includeTrash = "1".equals(
            MailUtils.getProviderField(this.worker.accountIndex, (short) 17));
        String trashName = "";
        // The trash name is sent only when provider flag 17 is "1". It stays empty when there is
        // no type 5 folder.
        if (includeTrash) {
            ImapCapabilities trash;
            trashName = (trash = account.findByType((short) 5)) != null ? trash.name : "";
        }
        ImapTransaction data =
            ImapTransaction.fetchHeaders(
                this, 
                (ServerCommand)this.worker, mailController,
                folderName, uidls, includeTrash, trashName,
                virtualTrash); 
        data.next();
    }

    /**
     * Builds the quoted block: three CRLFs, the separator line, then From, To, Cc, Bcc, Date and
     * Subject lines only for non-empty values, then a blank line. With includeBody, the body line
     * follows. A name "n" with address "a" gives "From: n <a>".
     */
    public static String buildQuotedMessage(
        MessageStore mailbox,
        int index,
        boolean includeBody)
    {
        String fromName = mailbox.fromNames[index];
        String fromAddress = mailbox.fromAddresses[index];
        Vector toNames = mailbox.toNames[index];
        Vector toAddresses = mailbox.toAddresses[index];
        Vector ccNames = mailbox.ccNames[index];
        Vector ccAddresses = mailbox.ccAddresses[index];
        Vector bccNames = mailbox.bccNames[index];
        Vector bccAddresses = mailbox.bccAddresses[index];
        String date = mailbox.dates[index];
        String subject = mailbox.subjects[index];
        String bodyText = "";
        // With includeBody, the first line of the message's part (once its body is fetched) is
        // quoted.
        if (includeBody && mailbox.parts[index] != null) {
            ItemData part = mailbox.parts[index];
            // Only element 0 of the part's children is quoted; later elements are left out.
            bodyText = (String)part.children.elementAt(0);
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("\r\n");
        buffer.append("\r\n");
        buffer.append("\r\n");
        buffer.append("------Original Message------");
        buffer.append("\r\n");
        if (! emailapp.util.MailUtils.isEmpty(fromAddress)) {
            buffer.append("From: ");
            appendAddress(buffer, fromName, fromAddress);
            buffer.append("\r\n");
        }
        appendAddressList(buffer, "To: ", toNames, toAddresses);
        appendAddressList(buffer, "Cc: ", ccNames, ccAddresses);
        appendAddressList(buffer, "Bcc: ", bccNames, bccAddresses);
        if (! emailapp.util.MailUtils.isEmpty(date)) {
            buffer.append("Date: ");
            buffer.append(date);
            buffer.append("\r\n");
        }
        if (! emailapp.util.MailUtils.isEmpty(subject)) {
            buffer.append("Subject: ");
            buffer.append(subject);
            buffer.append("\r\n");
        }
        buffer.append("\r\n");
        // Without includeBody, neither the body text nor its line break is appended, so the block
        // ends with the blank line.
        if (includeBody) {
            buffer.append(bodyText);
            buffer.append("\r\n");
        }
        return buffer.toString();
    }

    /**
     * A null name writes only the address, but an empty name still adds a leading space. An
     * address that already contains '<' is appended as is; otherwise it is wrapped in angle
     * brackets.
     */
    private static void appendAddress(
        StringBuffer buffer, String name, String address)
    {
        if (name != null) {
            buffer.append(name);
            buffer.append(' ');
        }
        if (address.indexOf('<') == -1) {
            buffer.append(new StringBuffer().append('<').append(address).append('>').toString());
            return;
        }
        buffer.append(address);
    }

    /**
     * Writes nothing for a null or empty list. names must have at least as many elements as
     * addresses, since both are read by the same index. Two entries give "To: n1 <a1>, n2 <a2>"
     * followed by CRLF.
     */
    private static void appendAddressList(
        StringBuffer buffer, String label, Vector names, Vector addresses)
    {
        if (addresses != null && addresses.size() > 0) {
            buffer.append(label);
            for (int i = 0; i < addresses.size(); i++) {
                appendAddress(buffer, (String)names.elementAt(i),
                    (String)addresses.elementAt(i));
                if (i != addresses.size() - 1) {
                    buffer.append(", ");
                }
                else {
                    buffer.append("\r\n");
                }
            }
        }
    }

    /**
     * Starts a body fetch for one uid in the folder chosen by getFolderName.
     */
    public final void fetchMessageBody(
        ImapCapabilities mailbox, 
        String uidl,
        boolean isSave)
    {
        String folderName = getFolderName(mailbox);
        ImapTransaction data =
            ImapTransaction.fetchBody(
                this, (ServerCommand)worker, mailController,
                folderName, uidl, isSave);

        data.next();
    }

    /**
     * With isSmimeEnabled on, the type 5 folder, which parseFolderList adds as
     * "__VIRTUAL_TRASH__", is read from INBOX on the server. REQ_SELECT then searches for DELETED
     * messages to fill it.
     */
    private String getFolderName(ImapCapabilities mailbox) {
        if (worker.isSmimeEnabled() && mailbox.type == 5) {
            return "INBOX";
        }
        return mailbox.name;
    }

    /**
     * Order matters to TYPE_SEND in onTransactionComplete: 0 to, 1 cc, 2 bcc, 3 subject, 4 body, 5
     * charset, 6 quoted header.
     */
    private static Object[] packArgs(
        String[] to,
        String[] cc,
        String[] bcc,
        String subject,
        String body,
        String charset,
        String quotedHeader)
    {
        return (new Object[]{to, cc, bcc, subject, body,
            charset, quotedHeader});
    }

    /**
     * Error replies are handled first, and none of them advance the transaction. Every successful
     * branch that does not throw reaches the shared next() at the end. Request types are matched
     * with == against the ImapTransaction constants, and an unknown type throws
     * IllegalArgumentException.
     */
    public final void handleFetchResponse(
        int dialogId,
        ServerResponse data,
        Integer transactionName)
    {
        ImapTransaction d = data.command.getAccount();

        if (data.isError()) {
            // Any error during a send ends it as a connection error. Other errors that were not
            // rejected, and not on authentication, get the generic alert through showError.
            // Rejected or authentication errors show language string 105.
            if (d.getType() == ImapTransaction.TYPE_SEND) {
                showConnectionError();
                return;
            }
            if (! data.isRejected() && transactionName != 
                ImapTransaction.REQ_AUTHENTICATE) 
            {
                showError(transactionName);
                return;
            }
            showMessage(LanguageStrings.getString(105), true);
            return;
        }

        // OFFSET and LENGTH come from the transaction's own map, as set by fetchPreview. The
        // literal's position in the reply is parsed once and used both to find the uid after
        // "body" and to read the literal text.
        if (transactionName == ImapTransaction.REQ_PREVIEW) {
            ItemList store =
                worker.getStore();
            Integer serverId = (Integer)
                d.get(ImapTransaction.OFFSET);
            Integer length = (Integer)
                d.get(ImapTransaction.LENGTH);

            int offset = serverId.intValue();
            int preview = length.intValue();

            int idx = ServerResponse.parseLiteralSize(
                data.rawResponse);

            String uid = 
                ServerResponse.extractUid("body", data.rawResponse, idx);
            String contentField =
                ServerResponse.readLiteral(data.rawResponse, idx);

            // The literal is split on "--Boundary". For each piece holding both "text/plain" and
            // "base64", the text after the first "base64" is kept and concatenated. With no such
            // piece, the whole literal is decoded instead.
            DelimitedTokenizer tokenizer = 
                new DelimitedTokenizer(
                    contentField, "--Boundary");
            Vector attachmentParts = 
                new Vector();

            while (tokenizer.hasMore()) {
                attachmentParts.addElement(tokenizer.nextToken());
            }

            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < attachmentParts.size(); i++) {
                String part = 
                    attachmentParts.elementAt(i).toString();
                int base64Index = part.indexOf("base64");

                if (part.indexOf(
                    "text/plain") > -1 && base64Index > -1)
                {
                    buffer.append(part.substring(base64Index +
                        "base64".length()));
                }
            }

            if (buffer.length() > 0) {
                contentField = buffer.toString();
            }
            FolderItem folder =
                (FolderItem)store.getSelected();
            MailboxData mailbox =
                (MailboxData)folder.getStore();
            int msgIndex = 
                mailbox.indexOf(uid);
            // The message is marked read before decoding, so setSeenState may adjust the unread
            // counter even when decoding fails.
            setSeenState(
                folder, mailbox, msgIndex, (short) 1);
            String decodedText = "";
            try {
                // Decoding uses the charset parseBodyStructure stored in rowTitles. Any exception
                // leaves the preview as an empty string.
                byte[] decoded = Base64Codec.decode(
                    contentField);

                if (decoded != null) {
                    decodedText = emailapp.util.MailUtils.decodeWithCharset(
                        decoded, mailbox.rowTitles[msgIndex]);
                }
            }
            catch (Exception e) {
                // Keep the empty preview if decoding fails.
            }

            // rowHeights holds the text part size. With offset 0 and length 1248, the value
            // updateSeenState passes, and a total of 3000, fetchedEnd is 1248, so the part is
            // stored as incomplete.
            int totalLength =
                mailbox.rowHeights[msgIndex];
            int fetchedEnd = offset + preview;

            ItemData part =
                mailbox.addPart(
                    uid, totalLength, idx, 
                        "text/plain", fetchedEnd >= totalLength, 
                        fetchedEnd,
                        decodedText, false, false);

            // When addPart returns a part whose enabled flag is false, that uid alone is passed to
            // requestFolderUpdate for the selected folder.
            if (mailbox != null && ! part.enabled) {
                Vector tempStore = new Vector();
                tempStore.addElement(uid);
                worker.requestFolderUpdate(
                    worker.getStore().getSelected(), tempStore);
            }
        }

        else if (transactionName == ImapTransaction.REQ_BODYSTRUCTURE) {
            // The text after "bodystructure" is parsed into the folder's per-row part data. The
            // raw structure is kept under BODYSTRUCTURE, and the returned text-part id under
            // BODY_PART, for later steps.
            ItemList account =
                worker.getStore();
            String bodyStructure = 
                ServerResponse.extractUid("bodystructure", data.rawResponse, 0);
            String contentField = parseBodyStructure(
                bodyStructure, account, data);

            d.put(ImapTransaction.BODYSTRUCTURE,
                bodyStructure);
            d.put(ImapTransaction.BODY_PART,
                contentField);
        }

        else if (transactionName == ImapTransaction.REQ_ATTACHMENT) {
            // The encoding is compared case-insensitively with "base64". Other encodings are
            // stored as String.getBytes() in the platform charset. Any exception, including a null
            // encoding, clears the stored attachments instead.
            Integer serverId = (Integer)
                d.get(ImapTransaction.OFFSET);
            Integer length = (Integer)
                d.get(ImapTransaction.LENGTH);
            String encoding = 
                (String)d.get(ImapTransaction.ENCODING);

            serverId.intValue();
            length.intValue();

            int idx = ServerResponse.parseLiteralSize(data.rawResponse);
            String contentField = 
                ServerResponse.readLiteral(data.rawResponse, idx);

            try {
                byte[] decoded;
                if (encoding.toLowerCase().equals(
                    "base64"))
                {
                    decoded = Base64Codec.decode(contentField);
                }
                else {
                    decoded = contentField.getBytes();
                }
                emailapp.util.MailUtils.storeAttachment("IMAP_ATTACHMENT_ID", decoded);
            }
            catch (Exception e) {
                emailapp.util.MailUtils.clearAttachments();
            }
        }
        else if (transactionName == ImapTransaction.REQ_RANGE
                 || transactionName == ImapTransaction.REQ_PAGE) {
            // Range and page replies both update the selected folder's paging position and decide
            // whether the list is complete. Page mode 199 or 201 counts as done at the oldest page
            // or range start. Mode 202 counts as done at page 0 or the top range. Other modes are
            // never done.
            ItemList account = worker.getStore();
            FolderItem folder =
                (FolderItem)account.getSelected();
            MailboxData mailbox =
                (MailboxData)folder.getStore();
            short accountType = mailbox.pageMode();
            boolean isDone = false;

            if (transactionName == ImapTransaction.REQ_PAGE) {
                int nextArchivePageIndex = (
                    (Integer)d.get(
                        ImapTransaction.PAGE_INDEX
                        )).intValue();

                // For a page reply, mode 199/201 is done when the index is the last page in cells,
                // and mode 202 when it is 0.
                if (accountType != 201 && accountType != 199) {
                    if (accountType == 202) {
                        isDone = (nextArchivePageIndex == 0);
                    }
                }
                else {
                    isDone = (
                        nextArchivePageIndex == folder.cells.length - 1);
                }

                // navigateMessage reads this on neighbouring pages and steps one up or down from
                // it in S/MIME mode.
                mailbox.scrollOffset = nextArchivePageIndex;
            }
            else {
                int end = (
                    (Integer)d.get(
                        ImapTransaction.RANGE_END
                        )).intValue();
                int start = (
                    (Integer)d.get(
                        ImapTransaction.RANGE_START
                        )).intValue();

                // For a range reply, mode 202 is done when end reaches the message count. With 57
                // messages, range 48..57 completes it. Mode 199/201 is done only once start
                // reaches 1.
                if (accountType != 201 && accountType != 199) {
                    if (accountType == 202) {
                        isDone = (end == folder.sortKey);
                    }
                }
                else {
                    isDone = (start == 1);
                }
                // These bounds are what navigateMessage reads from neighbouring pages to compute
                // the next range.
                mailbox.lastIndex = end;
                mailbox.selectedColumn = start;
            }

            // isDone becomes the reset argument, passed on to setComplete on the folder store.
            parseMessageHeaders(account, data, false, isDone);
            // Without the double flag, the saved unread count in field 11 is reset to "0".
            // setSeenState adjusts that field only when the flag is on.
            if (! worker.isDoubleFlagEnabled()) {
                MailUtils.setAccountField(
                    MailUtils.currentAccount(),
                        11, "0", true);
            }
        }

        else if (transactionName == ImapTransaction.REQ_QUOTED) {
            // Takes the text between the first two double quotes, so a reply containing "Archive"
            // adds Archive. The transaction must already hold the QUOTED_NAMES vector and the
            // QUOTED_COUNT integer.
            String text = data.rawResponse;
            int start = text.indexOf('"') + 1;
            String name = text.substring(start, text.indexOf('"', start));
            Vector names = (Vector)d.get(ImapTransaction.QUOTED_NAMES);
            names.addElement(name);
            d.put(ImapTransaction.QUOTED_NAMES, names);
            Integer count = (Integer)d.get(ImapTransaction.QUOTED_COUNT);
            d.put(ImapTransaction.QUOTED_COUNT, new Integer(count.intValue() + 1));
        }

        else if (transactionName == ImapTransaction.REQ_LIST) {
            // The parsed folder list replaces the worker's whole store; folder selection then
            // works on the new list.
            ItemList account = 
                parseFolderList(data);
            ((ServerCommand)worker).setStore(account);
        }
        else if (transactionName == ImapTransaction.REQ_AUTHENTICATE) {
        }

        else if (transactionName == ImapTransaction.REQ_SEARCH) {
            // The numbers found become the folder's message count, and pages of ten are built from
            // them. The next step is then switched to a page fetch of page 0, the newest ten.
            ItemList account =
                ((ServerCommand)worker).getStore();
            FolderItem mailbox =
                (FolderItem)account.getSelected();
            // Retrieve the message numbers of the messages.
            String fields[] =
                splitFolderNames(
                    data.rawResponse);
            if (fields != null && fields.length > 0) {
                mailbox.sortKey = fields.length;
                mailbox.cells = 
                    splitPages(fields);
                d.setNextRequest(ImapTransaction.REQ_PAGE);
                d.put(ImapTransaction.PAGE_UIDS, 
                    mailbox.cells[0]);
                d.put(ImapTransaction.PAGE_INDEX, 
                    new Integer(0));
            }
            else {
                // With no numbers, the count is 0 and the folder is refreshed locally. No next
                // request is set here.
                mailbox.sortKey = 0;
                // Do a local update immediately.
                mailbox.getStore().refresh(
                    true, false, false);
            }
        }
        else if (transactionName == ImapTransaction.REQ_EXPUNGE) {
        }
        else if (transactionName == ImapTransaction.REQ_SELECT) {
            ItemList account =
                ((ServerCommand)worker).getStore();
            FolderItem mailbox = 
                (FolderItem)account.getSelected();
            // moveSelection by minus the selected index puts the selection on index 0; with index
            // 3 selected, it moves by -3. The folder now selected is then refreshed.
            if (mailbox.needsReset) {
                mailbox.needsReset = false;
                account.moveSelection(
                    -account.getSelectedIndex());
                mailbox = (FolderItem)account.getSelected();
                mailbox.getStore().refresh(
                    false, true, false);
            }

            String text = data.rawResponse;
            int idx = text.indexOf(
                "EXISTS");
            // The text from the '*' of the "* n EXISTS" line up to "EXISTS" is parsed, so
            // "* 57 EXISTS" gives 57 whichever lines come before it.
            mailbox.sortKey = Integer.parseInt(
                text.substring(text.lastIndexOf('*', idx) + 1, 
                    idx).trim());
            MailboxData list = (MailboxData)
                mailbox.getStore();
            // Ten rows are prepared, the same page size used by splitPages and the range
            // arithmetic below.
            list.rowCount = 10;
            list.prepare();

            // An empty folder is refreshed locally and no further request is set.
            if (mailbox.sortKey == 0) {
                mailbox.getStore().refresh(
                    true, false, false);
            }
            else {
                // In S/MIME mode, messages are found by SEARCH: the virtual trash lists DELETED
                // messages, and every other folder lists UNDELETED ones.
                if (worker.isSmimeEnabled()) {
                    d.setNextRequest(ImapTransaction.REQ_SEARCH);
                    String expressionType = null;
                    if (mailbox.type == 5) {
                        expressionType = "DELETED";
                    }
                    else {
                        expressionType = "UNDELETED";
                    }

                    d.put(ImapTransaction.SEARCH_CRITERIA,
                        expressionType);
                }
                else {
                    d.setNextRequest(ImapTransaction.REQ_RANGE);

                    // A range already in the transaction is kept. Otherwise the newest ten are
                    // requested: 57 messages give 48..57, and 6 give 1..6 after the start is
                    // clamped.
                    if (! d.has(ImapTransaction.RANGE_END))
                    {
                        int last = mailbox.sortKey;
                        int start = last - 10 + 1;
                        if (start < 1) {
                            start = 1;
                        }
                        d.put(ImapTransaction.RANGE_END, new Integer(last));
                        d.put(ImapTransaction.RANGE_START,
                            new Integer(start));
                    }
                }
            }
        }
        else if (transactionName == ImapTransaction.REQ_UNSEEN) {
            // The number of ids in the reply becomes the unread count in field 11; a null split
            // gives "0". "* SEARCH 3 9 12" followed by CRLF gives "3".
            String[] fields = splitFolderNames(data.rawResponse);
            String mostRecentId = "0";
            if (fields != null) {
                mostRecentId = Integer.toString(fields.length);
            }
            MailUtils.setAccountField(MailUtils.currentAccount(),
                11, mostRecentId, true);
            mailController.afterMessageUpdate(worker,
                    MailUtils.currentAccount(),
                        1, null, mostRecentId, false,
                            false);
        }
        else if (transactionName == ImapTransaction.REQ_DELETE
                || transactionName == ImapTransaction.REQ_COPY
                || transactionName == ImapTransaction.REQ_STORE) {
        }
        else if (transactionName == ImapTransaction.REQ_SEEN) {
            // A true FLAG_VALUE sets state 1 and false sets 0, applied to the row with this uid in
            // the selected folder.
            String uidl = (String) d.get(
                ImapTransaction.MESSAGE_UID
                );
            Boolean isUnseen = (Boolean) d.get(
                ImapTransaction.FLAG_VALUE
                );
            FolderItem folder =
                (FolderItem)worker.getStore().getSelected();
            MailboxData mailbox =
                (MailboxData)folder.getStore();
            int msgIndex = 
                mailbox.indexOf(
                    uidl);
            setSeenState(folder, mailbox, msgIndex,
                isUnseen.booleanValue() ? (short) 1
                    : (short) 0);
        }

        else if (transactionName == ImapTransaction.REQ_MARK_DELETED
                 || transactionName == ImapTransaction.REQ_MARK_UNDELETED) {
        }
        else if (transactionName == ImapTransaction.REQ_CAPABILITY) {
            // The command's capabilities are copied into the transaction for later steps to read.
            d.put(ImapTransaction.CAPABILITIES, data.command.getCapabilities());
        }
        else if (transactionName == ImapTransaction.REQ_NOOP) {
        }
        // The connect and folder-switch steps ServerCommand puts before a request need nothing
        // more than the transaction going on.
        else if (transactionName == ImapTransaction.REQ_CREATE_FOLDER
                 || transactionName == ImapTransaction.REQ_FOLDER_SWITCH) {
        }
        else {
            throw new IllegalArgumentException("Invalid request type ("
                                               + transactionName + ")");
        }

        // Every branch that did not return or throw advances here, including those with nothing to
        // parse.
        d.next();
    }

    // Splits the message numbers out of a "* SEARCH" response line.
    private static String[] splitFolderNames(
        String data)
    {
        // Takes the text from the end of the prefix up to the first CRLF, trims it and splits it
        // on spaces. "* SEARCH 4 7 9" followed by CRLF gives {"4","7","9"}. A CRLF must be
        // present.
        int index = 
            data.indexOf("\r\n");
        return emailapp.util.MailUtils.split(
            data.substring(searchPrefix.length(), index).trim(), ' ', false);
    }

    // Splits the message numbers into pages of ten, newest first.
    private static String[][] splitPages(String fields[])
    {
        // Ceiling division: 23 numbers give (23+9)/10 = 3 pages.
        int folderPageCount = (fields.length +
            10 - 1) / 10;
        String mailboxPages[][] = new String[folderPageCount][];

        for (int m = 0; m < mailboxPages.length; m++) 
        {
            // Each page holds the remaining count, up to ten; the last page of 23 holds 3.
            mailboxPages[m] = new String[Math.min(
                10,
                fields.length
                    - m * 10)];

            for (int i = 0; i < mailboxPages[m].length; i++) 
            {
                // Pages are cut from the end, so with 23 numbers page 0 is fields[13..22], page 1
                // is fields[3..12] and page 2 is fields[0..2]. Each page keeps ascending order
                // inside it.
                mailboxPages[m][i] = 
                    fields[fields.length 
                               - m * 10
                               - mailboxPages[m].length + i];
            }
        }

        return mailboxPages;
    }

    /**
     * An empty uid starts from the first page. Otherwise the range next to a neighbouring cached
     * page is fetched, forward toward older messages and backward toward newer ones. When no
     * transaction is built, nothing is shown and no request is sent.
     */
    public final void navigateMessage(
        boolean forward,
        ImapCapabilities mailbox,
        String uidl,
        String errorScreen)
    {
        ServerCommand command = (ServerCommand)worker;
        FolderItem mbdata =
            (FolderItem)mailbox;
        MailboxData list =
            (MailboxData)mbdata.getStore();
        boolean isReply = emailapp.util.MailUtils.isEmpty(uidl);

        ImapTransaction data = null;

        String folderName = getFolderName(mbdata);

        // In S/MIME mode, pages come from the cells built from SEARCH results. Forward takes the
        // page after the previous page's scrollOffset, so offset 1 gives cells[2].
        if (worker.isSmimeEnabled()) {
            if (isReply) {
                data =
                    ImapTransaction.fetchPage(
                        this, command, mailController, isReply,
                        folderName, null, 0, -1, -1);
            }
            else 
            {
                // A page is fetched only when this list's scrollOffset is -1. Any other value
                // leaves data null, and the call does nothing.
                if (list.scrollOffset == -1) {
                    int newIndex;
                    String[] uidlInfo;

                    if (forward) {
                        newIndex = 
                            ((MailboxData)
                            list.previousPage)
                                .scrollOffset + 1;
                        uidlInfo = mbdata.cells[newIndex];
                    }
                    else {
                        newIndex = 
                            ((MailboxData)
                            list.nextPage)
                                .scrollOffset - 1;
                        uidlInfo = mbdata.cells[newIndex];
                    }

                    data = 
                        ImapTransaction.fetchPage(
                            this, command, mailController, isReply,
                            folderName, uidlInfo, newIndex, -1, -1);
                }
            }
        }
        else {
            int[] listIndices;
            if (! isReply) 
            {
                MessageStore messages = 
                    (MailboxData)mbdata.getStore();
                int total;

                // A count below zero fetches with -1 and -1, the same as the empty-uid case.
                if ((total = mbdata.sortKey) > -1) {
                    int end = -1;
                    int start = -1;
                    if (forward) {
                        MailboxData page =
                            (MailboxData)
                                messages.previousPage;
                        if (page != null) {
                            end = page.selectedColumn - 1;
                            // Forward moves to lower message numbers. A previous (newer) page starting at 48
                            // gives 38..47, with the start clamped at 1.
                            start = end - 10 + 1;
                            if (start < 1) {
                                start = 1;
                            }
                        }
                    }
                    else {
                        MailboxData page =
                            (MailboxData)
                                messages.nextPage;
                        if (page != null) {
                            // Backward moves to higher numbers. A next (older) page ending at 47 gives
                            // 48..57, with the end clamped to the total.
                            start = page.lastIndex + 1;
                            end = start + 10 - 1;
                            if (end > total) {
                                end = total;
                            }
                        }
                    }

                    // When the keys at both ends of the computed range are already stored,
                    // listIndices stays null and no fetch is made.
                    if (! emailapp.util.MailUtils.isEmpty(messages.keyAt(end))
                            && ! emailapp.util.MailUtils.isEmpty(messages.keyAt(start))) {
                        listIndices = null;
                    }
                    else {
                        listIndices = new int[]{end, start};
                    }
                }
                else {
                    listIndices = new int[]{-1, -1};
                }
            }
            else {
                listIndices = new int[]{-1, -1};
            }

            if (listIndices != null) {
                int endIndex = listIndices[0];
                int startIndex = listIndices[1];
                data =
                    ImapTransaction.fetchPage(
                        this, command, mailController, isReply,
                            folderName, null,
                            -1, endIndex, startIndex);
            }
        }

        // The progress screen is skipped while suppressRender is on; onTransactionComplete clears
        // that switch after the list fetch.
        if (data != null) {
            if (! MailController.suppressRender) {
                mailController.openMessage(errorScreen,
                    -1, false);
            }
            data.next();
        }
    }

    /**
     * Returns true at once, with no request, when isResult is set and the worker already holds the
     * body. Otherwise it starts a preview fetch of 1248 bytes and returns false.
     */
    public final boolean updateSeenState(int serverId,
        int status,
        ImapCapabilities mboxData,
        String uidl,
        boolean isResult,
        MessageStore list)
    {
        String flagValue;
        if (isResult && (
            worker.hasCachedBody(mboxData, uidl)))
        {
            return true;
        }
        MailboxData mailbox = 
            (MailboxData)list;
        int msgIndex = 
            mailbox.indexOf(uidl);
        // rowHeights holds the text part size from parseBodyStructure, so 0, including a size that
        // failed to parse, sets isUnseen.
        boolean isUnseen = 
            (mailbox.rowHeights[msgIndex] == 0);
        // rowValues holds the text part number from parseBodyStructure, or "" when none was
        // stored.
        String messageUid = 
            (flagValue = mailbox.rowValues[msgIndex]) != null ?
            flagValue : "";

        String folderName = 
            getFolderName(mboxData);
        ImapTransaction tran =
            ImapTransaction.fetchPreview(
                this, (ServerCommand)worker, mailController,
                folderName, isUnseen, uidl,
                messageUid, serverId, 1248);
        tran.next();
        return false;
    }

    /**
     * Returns false on every path. It returns before any request when the row has no attachments;
     * otherwise a transaction is started only when the factory returns one.
     */
    public final boolean fetchAttachment(
        int idx,
        int offset,
        String uidl,
        String progressText,
        MessageStore list,
        FileInfo attachment)
    {
        MessageStore mailbox =
            (MailboxData)list;
        int msgIndex = 
            mailbox.indexOf(uidl);

        if (! mailbox.hasAttachments[msgIndex]) {
            return false;
        }

        // Without a FileInfo, the defaults are 1248 bytes, part "-1" and no encoding. With one,
        // its name holds the part number set by parseBodyStructure.
        int length = 
            (attachment != null) ? attachment.size : 
            1248;
        String subpartId = 
            (attachment != null) ? attachment.name : "-1";
        String type = 
            (attachment != null) ? attachment.encoding : "";

        ImapTransaction tran;
        if ((tran = ImapTransaction.fetchAttachment(
                this, (ServerCommand)worker, mailController, uidl,
                    0, length, subpartId, type)) != null)
        {
            mailController.openMessage(
                progressText, -1, false);
            tran.next();
        }

        return false;
    }

    /**
     * Turns a LIST reply into a new folder list. Each '*' line gives a folder, except drafts and
     * voicemail. The worker's drafts box, the virtual trash in S/MIME mode and the offline box
     * replacing the sent folder are then added, and the list is ordered by the current account's
     * settings.
     */
    private ItemList parseFolderList(BaseResponse data) {
        ServerResponse serverResponse =
            (ServerResponse)data;
        ItemList account = new ItemList(false);

        String responseText;
        DelimitedTokenizer lineTokenizer;

        // FORMAT
        // * LIST (\HasNoChildren) "." INBOX
        String allData =
            serverResponse.rawResponse;

        // Splitting on '*' gives one token per untagged line; text before the first '*' gives an
        // empty token.
        lineTokenizer = new DelimitedTokenizer(
            allData, "*");

        while (lineTokenizer.hasMore()) {
            responseText = lineTokenizer.nextToken();

            // Empty tokens, such as the one before the first '*', yield no folder.
            if (emailapp.util.MailUtils.isEmpty(responseText)) {
                continue;
            }

            // Drops the text up to the end of the flag list, then the two space-separated tokens
            // after it. For ` LIST (\HasNoChildren \Sent) "/" "Sent Items"` this leaves
            // `"Sent Items"`, whatever the number of flags.
            String subsetResponse = responseText.substring(responseText.indexOf(")") + 1);
            for (int k = 0; k < 2; k++) {
                subsetResponse = subsetResponse.substring(
                    subsetResponse.indexOf(" ") + 1);
            }

            int offset = subsetResponse.indexOf("\"");
            int idx = subsetResponse.indexOf("\"",
                offset + 1);
            // A double-quoted name is taken between its quotes; with no quote left, the unquoted
            // name runs to the line end. If only one quote follows, offset is not less than idx,
            // the name is empty, and the entry is skipped below.
            String folderName = offset == -1 ? subsetResponse.substring(0,
                subsetResponse.indexOf("\r\n")).trim() : (offset >= idx ? "" : subsetResponse
                .substring(offset + 1, idx));

            // Drafts and voicemail folders are left out.
            if ((!emailapp.util.MailUtils.isEmpty(folderName)) &&
                ! (folderName.toLowerCase().equals("draft")
                        || folderName.toLowerCase().equals("drafts")
                        || folderName.toLowerCase().equals("voicemail") ))
            {
                // Types are assigned case-insensitively: inbox 0, spam or bulk mail 2, sent or
                // sent items 3, trash 5, saved 6, and any other name 7. "Sent Items" therefore
                // becomes type 3.
                int folderType;
                if (folderName.toLowerCase().equals("inbox")) {
                    folderType = 0;
                }
                else if (folderName.toLowerCase().equals("sent items")
                    || folderName.toLowerCase().equals("sent"))
                {
                    folderType = 3;
                }
                else if (folderName.toLowerCase().equals("spam")
                    || folderName.toLowerCase().equals("bulk mail"))
                {
                    folderType = 2;
                }
                else if (folderName.toLowerCase().equals("trash")) {
                    folderType = 5;
                }
                else if (folderName.toLowerCase().equals("saved")) {
                    folderType = 6;
                }
                else {
                    folderType = 7;
                }

                // Known types get a localized label, while type 7 folders are labelled with their
                // server name.
                String folderLabel = folderName;
                if (folderType == 0) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.INBOX_LABEL);
                }
                else if (folderType == 2) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.SPAM_LABEL);
                }
                else if (folderType == 3) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.SENT_LABEL);
                }
                else if (folderType == 4) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.FOLDER_TYPE4_LABEL);
                }
                else if (folderType == 5) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.TRASH_LABEL);
                }
                else if (folderType == 6) {
                    folderLabel = LanguageStrings
                        .getString(LanguageStrings.SAVED_LABEL);
                }

                account.addItem(
                    new FolderItem(folderName, folderLabel,
                    folderLabel, (short) 0,
                    (short) folderType, true, true, true,
                    true, 0, 0, 0));
            }
        }

        FolderItem archivedMailboxData;

        // The worker's drafts box is appended after the server folders and marks the list as
        // holding a local folder.
        if ((archivedMailboxData = (FolderItem)
            worker.getDraftsBox()) != null)
        {
            account.addItem(archivedMailboxData);
            account.hasLocalFolder = true;
        }

        // In S/MIME mode a type 5 folder named "__VIRTUAL_TRASH__" is added; getFolderName sends
        // its requests to INBOX.
        if (worker.isSmimeEnabled()) {
            String trashName = "__VIRTUAL_TRASH__";
            String folderLabel = LanguageStrings
                .getString(LanguageStrings.TRASH_LABEL);

            account.addItem(
                new FolderItem(trashName, folderLabel,
                    folderLabel, (short) 0,
                    (short) 5,
                    true, true, true, true,
                    0, 0, 0));
        }

        int settingsIndex = MailUtils.currentAccount();

        // The first type 3 folder is removed and the worker's offline box added in its place;
        // TYPE_SEND stores its local copies in the same case.
        if (worker.supportsSecurity()) {
            account.removeItem(account.findByType((short) 3));
            account.addItem((FolderItem)worker.getOfflineBox());
        }

        // Ordering follows the settings of the current account.
        account.reorder(MailUtils
                             .accountSettings(settingsIndex));

        return account;
    }

    /**
     * For each FETCH chunk in the reply, the uid is parsed and a row is found or reserved. The
     * date, from, subject, read state, attachment flag and to/cc lists are then written into the
     * selected folder. New rows raise size. The uids written are returned in reply order, and
     * afterwards the store's completion state is set and the folder refreshed.
     */
    private static Vector parseMessageHeaders(
        ItemList account,
        ServerResponse response,
        boolean persist,
        boolean reset)
    {
        Vector uidls = new Vector(0);
        Vector responseChunks =
            ServerResponse.splitFetchResponses(response.rawResponse);
        ImapCapabilities mailbox = 
            (FolderItem)
            account.getSelected();
        for (int i = 0; i < responseChunks.size(); i++) {
            MessageStore mbinbox = 
                (MailboxData)mailbox.getStore();
            if (! mailbox.loaded) {
                mailbox.load(mbinbox);
            }
            int msgIndex = 
                    mbinbox.nextFreeIndex();

            // Split out the content.
            Vector contents = ServerResponse.splitLines(
                responseChunks.elementAt(i).toString());
            Hashtable headers = ServerResponse.parseHeaders(contents);

            String msgId = contents.elementAt(0).toString();
            int idx = 0;
            int limit = 0;
            // The uid is the text between "(UID" and "FLAGS": "* 12 FETCH (UID 4711 FLAGS
            // (\Seen))" gives "4711". Without "(UID", both bounds are 0 and the uid is empty.
            if (msgId.indexOf("(UID") != -1) {
                idx = msgId.indexOf("(UID") + 4;
                limit = msgId.indexOf("FLAGS");
            }
            String uid = msgId.substring(idx, limit).trim();
            int id;

            // A known uid reuses its row. If a new slot cannot be reserved, the chunk is skipped
            // and its uid is not returned.
            if ((id = mbinbox.indexOf(uid)) > -1) {
                msgIndex = id;
            }
            else if (! mbinbox.reserveSlot(msgIndex, uid)) {
                continue;
            }

            mbinbox.keys[msgIndex] = uid;
            mbinbox.serverIds[msgIndex] = "";

            if (headers.containsKey("date")) {
                mbinbox.dates[msgIndex] = 
                    headers.get("date").toString();
            }

            if (headers.containsKey("from")) {
                String tmpAddr = 
                    headers.get("from").toString(); 
                mbinbox.fromAddresses[msgIndex] = 
                    ServerResponse.extractEmail(tmpAddr);
                mbinbox.fromNames[msgIndex] = 
                    ServerResponse.extractName(tmpAddr);
            }

            if (headers.containsKey("subject")) {
                String subject = headers.get("subject").toString();

                // Encoded subjects look like this:
                // =?ISO-8859-1?Q?TEST:_How_are_you?=
                if (subject.startsWith("=?")) {
                    subject =
                        ServerResponse.decodeWordsList(
                            subject, true);
                }

                mbinbox.subjects[msgIndex] = subject;
            }

            // The first line is lowercased so "\Seen" in any case matches the "\seen" search.
            mbinbox.readStates[msgIndex] = 
                ServerResponse.searchResult(
                    "\\seen", 
                        contents
                            .elementAt(0).toString().toLowerCase());

            // An x-has-attach value of "1" sets the flag and any other value clears it. A missing
            // header leaves a reused row's flag, and likewise its date, sender and subject,
            // unchanged.
            if (headers.containsKey("x-has-attach")) {
                if (headers
                        .get("x-has-attach").toString()
                            .equals("1")) {
                    mbinbox.hasAttachments[msgIndex] = true;
                }
                else {
                    mbinbox.hasAttachments[msgIndex] =
                        false;
                }
            }

            // Missing To or Cc headers store empty vectors, which buildQuotedMessage then leaves
            // out.
            if (headers.containsKey("to")) {
                mbinbox.toAddresses[msgIndex] = 
                    ServerResponse.parseAddresses("adds", headers.get("to").toString());
                mbinbox.toNames[msgIndex] = 
                    ServerResponse.parseAddresses("names", headers.get("to").toString());
            }
            else {
                mbinbox.toAddresses[msgIndex] = new Vector();
                mbinbox.toNames[msgIndex] = new Vector();
            }

            if (headers.containsKey("cc")) {
                mbinbox.ccAddresses[msgIndex] = 
                    ServerResponse.parseAddresses("adds", headers.get("cc").toString());
                mbinbox.ccNames[msgIndex] = 
                    ServerResponse.parseAddresses("names", headers.get("cc").toString());
            }
            else {
                mbinbox.ccAddresses[msgIndex] = new Vector();
                mbinbox.ccNames[msgIndex] = new Vector();
            }

            // Count the entry only when it is new.
            if (id <= -1) {
                mbinbox.size++;
            }
            uidls.addElement(
                uid);
        }

        // reset is the completion flag from the range/page branch; the folder is refreshed after
        // all chunks are written.
        mailbox.getStore().setComplete(
            reset, false);

        mailbox.getStore().refresh(
            true, false, false);

        return uidls;
    }

    /**
     * Extracts the BODYSTRUCTURE list and splits its top-level parts. Each part is described as
     * {1-based number, lowercase type/subtype, name, charset, encoding, size}. The first
     * text/plain part sets the row's part number, charset and size; the other parts become
     * FileInfo attachments. It returns the row's stored text part number.
     */
    private static String parseBodyStructure(
        String uidl,
        ItemList account,
        ServerResponse data)
    {
        Vector responsePieces = new Vector();
        Vector contentAllInfo = new Vector();
        int msgIndex = 0;
        FolderItem folder =
            (FolderItem)
            account.getSelected();
        MailboxData mailbox =
            (MailboxData)folder.getStore();

        int n;
        // A value not found in the folder leaves the row index at 0.
        if ((n = mailbox.indexOf(uidl)) > -1) {
            msgIndex = n;
        }

        String bodyStructure = null;
        String text = data.rawResponse;

        // A reply without CRLF, or without ')', leaves bodyStructure null, so the row gets empty
        // part and attachment lists.
        if (text.indexOf("\r\n") != -1) {
            int index = text.lastIndexOf(')');

            if (index != -1) {
                index += 1;
                String dataChunk = 
                    emailapp.util.MailUtils.removeChar(
                        '\n', emailapp.util.MailUtils.removeChar(
                            '\r', text.substring(0, index)));

                // 14 is the length of "(BODYSTRUCTURE", so the structure starts right after that
                // keyword.
                int queryIndex =
                    (dataChunk.indexOf("(BODYSTRUCTURE") + 14);
                // Remove the trailing
                // end-triplet and the stored byte count.
                String structure = dataChunk.substring(queryIndex, 
                    dataChunk.lastIndexOf(')', dataChunk.lastIndexOf(')', 
                        dataChunk.length()) - 1) + 1).trim();
                
                if (structure.charAt(1) == '(') {
                    // Multipart messages are nested one level deeper.
                    structure = structure.substring(1,
                        structure.lastIndexOf(')', structure.lastIndexOf(')', 
                        structure.length()) - 1) + 1).trim();
                }

                bodyStructure = structure;
            }
        }

        if (bodyStructure != null) {
            responsePieces = ServerResponse.splitTopLevel(
                bodyStructure);
        }

        boolean bodyFetched = false;
        Vector contentIds = new Vector();
        Vector contentNames = new Vector();
        Vector contentTypes = new Vector();
        Vector encodings = new Vector();
        Vector blockCount = new Vector();

        for (int i = 0; i < responsePieces.size(); i++) {
            String part =
                responsePieces.elementAt(i).toString().trim();
            // The outer parentheses are removed before tokenizing. For ("TEXT" "PLAIN" ("CHARSET"
            // "UTF-8") NIL NIL "7BIT" 120), type and subtype give "text/plain". Piece 5 gives
            // encoding "7BIT" and piece 6 gives size "120".
            String[] pieces = ServerResponse.splitTokens(
                part.substring(1, part.length() - 1));

            String[] contentInfo = new String[6];
            contentInfo[0] = Integer.toString(i + 1);

            String contentType = (pieces.length > 0) ? pieces[0]
                .substring(1, pieces[0].length() - 1) : "";

            String contentSubtype = (pieces.length > 1) ? pieces[1]
                .substring(1, pieces[1].length() - 1) : "";

            contentInfo[1] = new StringBuffer().append(contentType)
                .append("/").append(contentSubtype).toString().toLowerCase();

            Hashtable extendedHeaders = new Hashtable();

            if (pieces.length > 2) {
                extendedHeaders = ServerResponse
                    .parseAttributes(pieces[2]);
            }

            String contentName = "";

            // Attribute keys are looked up with their double quotes and in lower case.
            if (extendedHeaders.containsKey("\"name\"")) {
                contentName = (String)extendedHeaders
                    .get("\"name\"");
            }
            if (contentName.startsWith("=?")) {
                contentName = ServerResponse.decodeEncodedWord(
                    contentName);
            }

            // When there is no name attribute, the part description is used, unless it is NIL.
            if (emailapp.util.MailUtils.isEmpty(contentName)
                    && pieces.length > 4 && (! "NIL".equals(pieces[4]))) {
                contentName = pieces[4];
            }
            contentInfo[2] = contentName;

            String charset = "";

            if (extendedHeaders.containsKey("\"charset\"")) {
                charset = (String)extendedHeaders.get("\"charset\"");
            }

            contentInfo[3] = charset;

            contentInfo[4] = (pieces.length > 5) ? pieces[5].substring(1,
                pieces[5].length() - 1) : "";

            contentInfo[5] = (pieces.length > 6) ? pieces[6] : "0";

            // The first text/plain part is the message body.
            String contentId = contentInfo[1];
            // Any lowercase type containing both "text" and "plain" counts; only the first such
            // part becomes the body.
            boolean isContent = 
                (contentId.indexOf("text") != -1 
                && contentId.indexOf("plain") != -1);

            if (isContent && (!bodyFetched)) {
                mailbox.rowValues[msgIndex] =
                    contentInfo[0];
                mailbox.rowTitles[msgIndex] =
                    contentInfo[3];
                // A size that is not a number is stored as 0, which updateSeenState treats as
                // isUnseen.
                try {
                    mailbox.rowHeights[msgIndex] =
                        Integer.parseInt(contentInfo[5]);
                }
                catch (NumberFormatException e) {
                    mailbox.rowHeights[msgIndex] = 0;
                }
                bodyFetched = true;
            }
            else {
                contentIds.addElement(contentInfo[0]);

                // Set the filename if one is not available.
                String fileName = contentInfo[2];
                // A part without a name becomes "unknown", quotes are removed, and text/plain
                // attachments get ".txt": a second unnamed plain part is listed as "unknown.txt".
                fileName = emailapp.util.MailUtils.isEmpty(fileName) ? "unknown" : fileName;
                if (fileName != null) {
                    fileName = emailapp.util.MailUtils.removeChar('"', fileName);
                }

                String contentTypePiece = contentInfo[1];

                if (contentTypePiece != null
                    && contentTypePiece.toLowerCase()
                        .equals("text/plain"))
                {
                    fileName = new StringBuffer().append(fileName)
                        .append(".txt").toString();
                }

                contentNames.addElement(
                    ServerResponse.decodeWordsList(
                        fileName, false));

                contentTypes.addElement(contentInfo[1]);
                encodings.addElement(contentInfo[4]);
                blockCount.addElement(contentInfo[5]);
            }

            contentAllInfo.addElement(contentInfo);
        }

        // rowCells keeps the description of every part, including the body part.
        mailbox.rowCells[msgIndex] = contentAllInfo;

        Vector loadedAttachments = new Vector();
        for (int j = 0; j < contentIds.size(); j++) {
            // Each FileInfo takes its name from the part number, its path from the display name,
            // plus type, encoding and size; fetchAttachment reads name, size and encoding back.
            // Image parts are marked hidden.
            FileInfo compactAttachment =
                new FileInfo();
            compactAttachment.name = (String)contentIds
                .elementAt(j);
            compactAttachment.path = 
                (String)contentNames.elementAt(j);
            compactAttachment.mimeType = 
                (String)contentTypes.elementAt(j);
            compactAttachment.encoding = 
                (String)encodings.elementAt(j);

            try {
                compactAttachment.size = Integer
                    .parseInt(
                        (String)blockCount
                            .elementAt(j));
            }
            catch (NumberFormatException e) {
                compactAttachment.size = 0;
            }

            if (compactAttachment.isImage()) {
                compactAttachment.hidden = true;
            }

            loadedAttachments.addElement(compactAttachment);
        }
        mailbox.attachments[msgIndex] = loadedAttachments;

        return mailbox.rowValues[msgIndex];
    }

    /**
     * With the double flag on, a folder that counts unread mail and a real change of state, field
     * 11 is adjusted. Marking read (1) subtracts one and marking unread adds one, so "5" becomes
     * "4" on a read. The new count is then reported and persisted. A non-numeric field 11 skips
     * the count, but the state is still written.
     */
    private void setSeenState(
        FolderItem folder,
        MailboxData mailbox,
        int msgIndex,
        short state)
    {
        if (worker.isDoubleFlagEnabled() && state != mailbox.readStates[msgIndex]
                && folder.countsUnread) {
            try {
                int unreadCount = Integer.parseInt(
                    MailUtils.getAccountField(MailUtils.currentAccount(),
                    11));

                if (state == 1) {
                    unreadCount--;
                }
                else {
                    unreadCount++;
                }

                String unreadStr = Integer.toString(unreadCount);
                mailController.afterMessageUpdate(worker,
                    MailUtils.currentAccount(), 1, null,
                        unreadStr, false, false);
                MailUtils.setAccountField(MailUtils.currentAccount(),
                        11, unreadStr, true);
            }
            catch (NumberFormatException e) {
            }
        }

        mailbox.readStates[msgIndex] = state;
    }

    /**
     * Starts a session, either for the given key or, with a null key, for the oldest pending
     * entry. It sets skipNext so handleResult swallows the first result. A new entry that has both
     * a screen and a key is queued: the message view opens and command 5 is queued instead of a
     * transaction. Otherwise a progress screen opens and a resume transaction starts.
     */
    public final void openSession(String key,
        String dbId,
        String uidl,
        int actionBitMap,
        boolean isRemote,
        boolean isSave,
        String new_screen,
        String body,
        String charset)
    {
        boolean isNewEntry = true;

        // Take the next pending entry when no key is given.
        if (key == null) {
            isNewEntry = false;

            // With a null key and no pending entries, nothing is started and skipNext stays as it
            // was.
            if (pendingEntries.size() == 0) {
                return;
            }

            String[] entry = (String[])
                pendingEntries.firstElement();

            key = entry[0];
            // Field 3 of a pending entry must be a decimal number, since it is parsed here and
            // later cast to short.
            actionBitMap = Integer.parseInt(
                entry[3]);
            new_screen = entry[4];
            body = entry[5];

            // The entry is removed once read, so each pending entry starts only one session;
            // isNewEntry is false on this path, so it is not queued again.
            pendingEntries.removeElementAt(0);
        }

        skipNext = true;

        ServerCommand sessionClient =
            ServerCommand.create(key, (short) actionBitMap, body,
                "", new_screen, "", "", "", "", this, mailController,
                    isSave, null,
                        Navigator.account);

        startCommand(sessionClient);

        if (isNewEntry && (! emailapp.util.MailUtils.isEmpty(new_screen))
                && (!emailapp.util.MailUtils.isEmpty(key)))
        {
            queueEntry(key, dbId, uidl,
                Integer.toString(actionBitMap), new_screen, body, charset);

            mailController.openMessageView(
                LanguageStrings.getString(7),
                    -1, true, false);

            worker.queueCommand(
                5, 
                    new String[]{""});
            return;
        }

        // String 8 is shown for remote sessions and string 7 otherwise, before the resume
        // transaction sends its first request.
        mailController.openMessage(
            isRemote ? LanguageStrings.getString(8) : LanguageStrings.getString(7),
                -1, false);

        ImapTransaction tran =
            ImapTransaction.resume(
                this, (ServerCommand)worker, mailController);

        tran.next();
    }

    /**
     * Keeps only the low 16 bits: 70000 gives 4464, and 40000 gives -25536 despite the parameter
     * name.
     */
    public final short toShort(int nonNegativeNumber) {
        return (short) nonNegativeNumber;
    }
}
