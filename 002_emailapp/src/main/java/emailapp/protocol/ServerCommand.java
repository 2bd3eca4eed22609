package emailapp.protocol;

import emailapp.controller.ImapSessionController;
import emailapp.controller.MailController;
import emailapp.mail.FolderItem;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.MailUtils;
import emailapp.transport.Account;
import emailapp.transport.Callback;
import emailapp.transport.CommandTask;

/**
 * Mailbox worker that sends commands over HTTP, IMAP or SMTP.
 */
public final class ServerCommand extends MailboxWorker {
    private static String cachedUser = null;
    private static String cachedPassword = null;

    /**
     * List of IMAP servers
     */
    private static String[] imapServers = emailapp.util.MailUtils.splitSemicolon(
            "socket://imap.gateway.example:143;socket://imap.gateway.example:143;socket://imap.gateway.example:143;socket://imap.gateway.example:143");

    /**
     * List of HTTP servers
     */
    private static String[] httpServers = emailapp.util.MailUtils.splitSemicolon(
            "http://http.gateway.example:80/cpg/cpg;http://http.gateway.example:80/cpg/cpg;http://http.gateway.example:80/cpg/cpg;http://http.gateway.example:80/cpg/cpg");

    /**
     * List of SMTP servers
     */
    public static final String[] smtpServers = emailapp.util.MailUtils.splitSemicolon(
            "socket://smtp.gateway.example:25;socket://smtp.gateway.example:25;socket://smtp.gateway.example:25;socket://smtp.gateway.example:25");

    /**
     * IMAP session phase: 0 none, 1 after a REQ_NOOP response, 2 folder selected, 3 closed.
     */
    private int phase = 0;

    /**
     * Connection mode passed with each request (0 for HTTP, 3 for IMAP and SMTP)
     */
    private short connectionMode;

    /**
     * Name of the current folder (default: INBOX)
     */
    private String folder = "INBOX";

    /**
     * Content-type of the server HTTP request; <code>null</code> for IMAP and SMTP.
     */
    private String contentType;

    /**
     * Slot of the account at the gateway (account field 13)
     */
    private String slot;

    /**
     * Store that receives the responses and holds the account fields
     */
    private ImapSessionController sessionController;

    /**
     * Login name of the account
     */
    private String loginName;

    private static int argCounter;
    public static final int ARG_ID;
    public static final int ARG_VERSION;
    public static final int ARG_SLOT;
    public static final int ARG_LOGIN_NAME;
    public static final int ARG_ADDRESS;
    public static final int ARG_MOBILE_TOKEN;
    public static final int ARG_PASSWORD;
    private static int ARGS_COUNT;

    static {
        argCounter = 0;
        argCounter = 0 + 1;
        ARG_ID = 0;
        ARG_VERSION = argCounter++;
        ARG_SLOT = argCounter++;
        ARG_LOGIN_NAME = argCounter++;
        ARG_ADDRESS = argCounter++;
        ARG_MOBILE_TOKEN = argCounter++;
        ARG_PASSWORD = argCounter++;
        ARGS_COUNT = argCounter;
    }

    private ServerCommand(final int commandId, final String url, final short loginState,
                          final short commandType, final String contentType, final String key,
                          final short accountIndex, final String slot, final String loginName, final String accountEmail,
                          final String host, final String address, final String password,
                          final String mobileToken, final ImapSessionController sessionController,
                          final MailController controller, final boolean useSsl, final String previousKey,
                          final Account session) {

        super(url, key, accountIndex, accountEmail, host, address, password, mobileToken,
                (short) 5, sessionController, controller, useSsl, previousKey, session);

        this.connectionMode = 0;
        this.contentType = contentType;
        this.slot = slot;
        this.loginName = loginName;
        this.sessionController = sessionController;
    }

    /**
     * Creates a new instance of the ServerCommand class that starts in HTTP mode on one of the HTTP servers.
     */
    public static ServerCommand create(final String key, final short accountIndex, final String slot,
                                       final String loginName, final String accountEmail, final String host,
                                       final String address, final String password,
                                       final String mobileToken, final ImapSessionController sessionController,
                                       final MailController controller, final boolean useSsl,
                                       final String previousKey, final Account session) {

        final String url = emailapp.mail.MailUtils.pickServer(httpServers);

        return new ServerCommand(1, url, (short) 5, (short) 0,
                "application/x-www-form-urlencoded", key, accountIndex, slot, loginName, accountEmail, host, address,
                password, mobileToken, sessionController, controller, useSsl, previousKey, session);
    }

    /**
     * Switches the server URL, connection mode and content type for the given account type.
     *
     * @param accountType 5 for HTTP, 6 for IMAP, 7 for SMTP
     */
    private void setMode(final short accountType) {
        // If the account type has not changed, do nothing
        if (this.accountType == accountType) {
            return;
        }

        if (accountType == 5) {
            // HTTP
            this.url = emailapp.mail.MailUtils.pickServer(httpServers);
            this.accountType = accountType;
            this.connectionMode = 0;
            this.contentType = "application/x-www-form-urlencoded";
        } else if (accountType == 6) {
            // IMAP
            this.url = emailapp.mail.MailUtils.pickServer(imapServers);
            this.accountType = accountType;
            this.connectionMode = 3;
            this.contentType = null;
        } else if (accountType == 7) {
            // SMTP
            this.url = emailapp.mail.MailUtils.pickServer(smtpServers);
            this.accountType = accountType;
            this.connectionMode = 3;
            this.contentType = null;
        }
    }

    /**
     * Sends a command to the server
     *
     * @param command the command to send to the server
     * @param id      the user-defined command ID
     * @param context the callback for the operation
     */
    public final void execute(final ClientMsg command, final Object id, final Callback context) {
        this.setMode(command.getKind());

        // In state 1 only a suitable first command moves the worker on to state 2
        if (this.state == 1) {
            if (this.accountType == 5) {
                this.state = 2;
            } else if (this.accountType == 7 && command.isNoop()) {
                this.state = 2;
                this.connection.closeIfStale(this, this.url, this.accountType, this.connectionMode);
            } else if (this.accountType == 6 && command.isAccountValid()) {
                this.state = 2;
            } else {
                return;
            }
        }

        // An IMAP connection may need a preparatory request first
        if (this.handleFailure(command)) {
            return;
        }

        // Wrap the command in a task and enqueue it
        final ClientMsg[] commands = new ClientMsg[1];
        commands[0] = command;

        final CommandTask task = new CommandTask(commands, this, id, this.nextSequenceId(), context);
        task.url = this.url;
        task.kind = this.accountType;
        task.mode = this.connectionMode;
        task.retries = 0;
        task.contentType = this.contentType;
        this.applyResult(task);

        // Update the timer
        MailController.instance.markActivity();
    }

    /**
     * For IMAP, issues the request the connection needs before the given command (connect, REQ_NOOP or a folder
     * switch) depending on the current phase.
     *
     * @param command the command about to be sent
     * @return <code>true</code> if a preparatory request was issued instead of the command
     */
    private boolean handleFailure(final ClientMsg command) {
        if (this.accountType == 6) {
            if (this.phase == 3) {
                // The folder was closed; reset the connection
                this.connection.closeIfStale(this, this.url, this.accountType, this.connectionMode);
                this.phase = 0;
            }

            final ImapTransaction account = command.getAccount();

            if (command.isEmpty()) {
                this.phase = 0;
                return false;
            } else if (this.connection.canReuse(this, this.url, this.accountType, this.connectionMode)) {
                switch (this.phase) {
                    case 0:
                        if (account.isSimpleRequest()) {
                            account.setCurrentRequest(ImapTransaction.REQ_NOOP);
                            account.executeCurrent();
                            return true;
                        }
                        break;

                    case 1:
                        if (account.isStatusRequest()) {
                            account.setCurrentRequest(ImapTransaction.REQ_FOLDER_SWITCH);
                            account.putArgument(ImapTransaction.ARG_FOLDER, this.folder);
                            account.executeCurrent();
                            return true;
                        }
                }
            } else {
                this.phase = 0;
                account.setCurrentRequest(ImapTransaction.REQ_CREATE_FOLDER);
                account.executeCurrent();
                return true;
            }
        }

        return false;
    }


    public final String[] getArguments() {
        this.useSsl = MailUtils.isSslAccount(MailUtils.findAccount(this.key));

        final String[] args = new String[ARGS_COUNT];
        args[ARG_ID] = this.key;
        args[ARG_VERSION] = this.accountIndex + "";
        args[ARG_SLOT] = this.slot;
        args[ARG_LOGIN_NAME] = this.loginName;
        args[ARG_ADDRESS] = this.address;
        args[ARG_MOBILE_TOKEN] = this.mobileToken;
        args[ARG_PASSWORD] = this.password;
        return args;
    }

    /**
     * Handles the response to a server command.
     *
     * @param code           the status code from the server
     * @param data           the data
     * @param serverResponse the parsed response
     * @param commandId      the user-defined ID for this command
     * @param task           the task that carried the command
     */
    protected final void handleOperation(final int code, final String data, final BaseResponse serverResponse,
                                   final Object commandId, final CommandTask task) {

        // Update the timer
        emailapp.controller.MailController.instance.clearActivity();

        try {
            // After an IMAP connection error, reset the connection and resend any preparatory request
            if (task.kind == 6 && code >= 2000 && this.phase != 0) {
                this.setMode(task.kind);
                this.connection.closeIfStale(this, this.url, this.accountType, this.connectionMode);
                this.phase = 0;

                if (this.handleFailure((ClientMsg) task.templates[0])) {
                    return;
                }
            }

            // Report an error if the code is an error code or there is no response
            if (code >= 2000 || serverResponse == null) {
                if (code == 200201) {
                    eventListener.handleResult(code, emailapp.lang.LanguageStrings.getString(106), null, commandId, task);
                    return;
                }

                this.eventListener.handleResult(2003, emailapp.lang.LanguageStrings.getString(88), null,
                        commandId, task);
                return;
            }

            final ServerResponse response = (ServerResponse) serverResponse;

            if (this.state == 1) {
                return;
            }

            // In state 2 only a suitable response moves the worker on to state 3
            if (this.state == 2) {
                final ClientMsg command = response.command;

                if (task.kind == 5) {
                    this.state = 3;
                } else if (task.kind == 7 && command.isNoop()) {
                    this.state = 3;
                } else if (task.kind == 6 && command.isAccountValid()) {
                    this.state = 3;
                } else {
                    return;
                }
            }

            if (task.kind == 5) {
                final Integer request = (Integer) commandId;

                // On a login response, update the stored credentials
                if (request == ImapTransaction.REQ_LOGIN && response.errorCode != 8011) {
                    final int idx = MailUtils.findAccount(this.key);
                    final boolean saveCredentials = idx != -1;
                    final boolean authenticateMobile = "1".equals(this.sessionController.getField(idx, 7));

                    if (response.success) {
                        // Always update the slot
                        this.slot = response.command.getSlot();
                        this.sessionController.setField(idx, 13, this.slot, false);

                        if (!emailapp.util.MailUtils.isEmpty(response.mobileToken)) {
                            this.mobileToken = response.mobileToken;

                            if (authenticateMobile) {
                                this.sessionController.setField(idx, 15, this.mobileToken, false);
                            }
                        }

                        this.lastAutoFoundTime = Long.MAX_VALUE;

                        if (authenticateMobile) {
                            this.sessionController.setField(idx, 18, "1", false);
                            this.sessionController.setField(idx, 16, String.valueOf(this.lastAutoFoundTime), false);
                        }

                        this.useSsl = true;
                    } else {
                        if (response.errorCode == 8053) {
                            // Store the slot from the response and reissue the request
                            this.slot = response.slot;
                            this.sessionController.setField(idx, 13, this.slot, false);
                            final ImapTransaction account = response.command.getAccount();
                            account.executeCurrent();
                            return;
                        }
                    }

                    // Fire the event
                    this.sessionController.onRequestComplete(response, request);

                    if (saveCredentials) {
                        this.queueOnce(9);
                    }

                    return;
                }

                this.sessionController.onRequestComplete(response, request);
            } else if (task.kind == 6) {
                final Integer request = (Integer) commandId;

                if (response.isError()) {
                    if (!response.isRejected()) {
                        final ImapTransaction account = response.command.getAccount();
                        response.parseStatus();

                        if ("BAD".equals(response.status)) {
                            // Retry up to 3 times with a reset connection, then report a network error
                            if (request != ImapTransaction.REQ_NOOP) {
                                final int errorCount = account.getRetryCount() + 1;
                                if (errorCount > 3) {
                                    this.eventListener.handleResult(2003, emailapp.lang
                                            .LanguageStrings.getString(88), null,
                                            request, null);
                                    return;
                                }

                                account.setRetryCount(errorCount);

                                // Reset the connection and reissue the request.
                                this.setMode((short) 6);
                                this.connection.closeIfStale(this, this.url, this.accountType,
                                        this.connectionMode);
                                this.phase = 0;

                                if (!this.handleFailure(response.command)) {
                                    account.executeCurrent();
                                }
                                return;
                            }
                        } else {
                            response.parseStatus();

                            if ("NO".equals(response.status)) {
                                // Retry up to 3 times, then report a network error
                                final int errorCount = account.getRetryCount() + 1;

                                if (errorCount > 3) {
                                    this.eventListener.handleResult(2003, emailapp.lang
                                            .LanguageStrings.getString(88), null,
                                            request, null);
                                    return;
                                }

                                account.setRetryCount(errorCount);

                                // Reissue the request
                                account.executeCurrent();
                                return;
                            }
                        }
                    }
                } else if (request == ImapTransaction.REQ_NOOP) {
                    this.phase = 1;
                } else if (request == ImapTransaction.REQ_FOLDER_SWITCH || request == ImapTransaction.REQ_SELECT_INBOX) {
                    synchronized(this) {
                        this.phase = 2;
                        this.folder = response.command.getMailbox();
                    }
                } else if (request == ImapTransaction.REQ_CLOSE) {
                    this.phase = 3;
                }

                this.sessionController.handleFetchResponse(code, response, request);
            } else if (task.kind == 7) {
                final Integer request = (Integer) commandId;
                this.sessionController.handleSmtpResponse(response, request);
            }
        } catch (final Exception e) {
        	try {
        		this.eventListener.handleResult(code, Integer.toString(code), null, commandId, task);
        	} catch (final Exception e2) {
        	    // Nothing more can be reported
        	}
        }
    }

    public final String getFolder() {
        return this.folder;
    }

    /**
     * Creates the folder item for the given mailbox.
     *
     * @param mailboxName the mailbox name
     * @param contactName the contact name
     * @param uidNext     ignored
     * @param readOnly    ignored
     * @return the folder item
     */
    protected final ImapCapabilities openBox(final String mailboxName, final String contactName, final int uidNext,
                               final boolean readOnly) {

        return new FolderItem(mailboxName, contactName, 10, false);
    }
}
