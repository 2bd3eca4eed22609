package emailapp.protocol;

import emailapp.controller.BaseController;
import emailapp.controller.ImapSessionController;
import emailapp.controller.MailController;
import emailapp.mail.MailUtils;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One job of a mailbox worker as a script of requests: each step builds its ClientMsg from the
 * worker's arguments and the values kept here, and runs it through ServerCommand.execute. The
 * session controller handles each reply and calls next(), which runs the step a handler chose
 * (setNextRequest) or the next one of the script; after the last, the controller is told the job
 * is complete. ServerCommand may put a step first that the connection needs (connect, login,
 * select: setCurrentRequest); next() then runs the step it was put before.
 * Request ids and keys are compared by identity.
 */
public final class ImapTransaction {
    private static int ids;

    public static final Integer TYPE_OPEN = id();
    public static final Integer TYPE_CHECK = id();
    public static final Integer TYPE_REFRESH = id();
    public static final Integer TYPE_FETCH_LIST = id();
    public static final Integer TYPE_FETCH_NEXT = id();
    public static final Integer TYPE_FETCH_TEXT = id();
    public static final Integer TYPE_SEND = id();
    public static final Integer TYPE_RELOAD = id();
    public static final Integer TYPE_SYNC = id();
    public static final Integer TYPE_UPDATE = id();

    /** Provisioning: add the account (login at the gateway); ServerCommand calls it REQ_LOGIN. */
    public static final Integer REQ_OPEN = id();
    public static final Integer REQ_LOGIN = REQ_OPEN;
    /** Provisioning: delete the account. */
    public static final Integer REQ_CLOSE = id();
    public static final Integer REQ_PUSH_ON = id();
    public static final Integer REQ_PUSH_OFF = id();
    /** IMAP connect: reads the greeting. */
    public static final Integer REQ_CREATE_FOLDER = id();
    /** IMAP LOGIN; a rejected login is told as a failed login. */
    public static final Integer REQ_NOOP = id();
    public static final Integer REQ_AUTHENTICATE = REQ_NOOP;
    /** IMAP SELECT of the folder ServerCommand last had selected. */
    public static final Integer REQ_FOLDER_SWITCH = id();
    public static final Integer REQ_SELECT = id();
    public static final Integer REQ_SELECT_INBOX = REQ_SELECT;
    public static final Integer REQ_LIST = id();
    public static final Integer REQ_SEARCH = id();
    public static final Integer REQ_UNSEEN = id();
    public static final Integer REQ_RANGE = id();
    public static final Integer REQ_PAGE = id();
    public static final Integer REQ_BODYSTRUCTURE = id();
    public static final Integer REQ_PREVIEW = id();
    public static final Integer REQ_ATTACHMENT = id();
    public static final Integer REQ_SEEN = id();
    public static final Integer REQ_COPY = id();
    public static final Integer REQ_MARK_DELETED = id();
    public static final Integer REQ_MARK_UNDELETED = id();
    public static final Integer REQ_DELETE = id();
    public static final Integer REQ_STORE = id();
    public static final Integer REQ_EXPUNGE = id();
    public static final Integer REQ_QUOTED = id();
    public static final Integer REQ_RCPT_TO = id();
    public static final Integer REQ_RCPT_CC = id();
    public static final Integer REQ_RCPT_BCC = id();
    /** IMAP CAPABILITY; no script has this step, as no ClientMsg is a CAPABILITY command. */
    public static final Integer REQ_CAPABILITY = id();
    private static final Integer REQ_GREETING = id();
    private static final Integer REQ_EHLO = id();
    private static final Integer REQ_AUTH = id();
    private static final Integer REQ_AUTH_USER = id();
    private static final Integer REQ_AUTH_PASS = id();
    private static final Integer REQ_MAIL_FROM = id();
    private static final Integer REQ_DATA = id();
    private static final Integer REQ_BURL = id();
    private static final Integer REQ_QUIT = id();

    public static final Integer TEXT = id();
    public static final Integer SEND_DATA = id();
    public static final Integer FLAG_VALUE = id();
    public static final Integer OFFSET = id();
    public static final Integer LENGTH = id();
    public static final Integer ENCODING = id();
    public static final Integer BODYSTRUCTURE = id();
    public static final Integer BODY_PART = id();
    public static final Integer RANGE_START = id();
    public static final Integer RANGE_END = id();
    public static final Integer PAGE_INDEX = id();
    public static final Integer PAGE_UIDS = id();
    public static final Integer QUOTED_NAMES = id();
    public static final Integer QUOTED_COUNT = id();
    public static final Integer SEARCH_CRITERIA = id();
    public static final Integer MESSAGE_UID = id();
    public static final Integer TO_SENT = id();
    public static final Integer CC_SENT = id();
    public static final Integer BCC_SENT = id();
    public static final Integer ARG_FOLDER = id();
    public static final Integer CAPABILITIES = id();
    private static final Integer SENDER = id();
    private static final Integer MESSAGE = id();
    private static final Integer SECTIONS = id();
    private static final Integer NOTIFY = id();
    private static final Integer STORE_CREDENTIALS = id();

    private static Integer id() {
        return new Integer(ids++);
    }

    private final Integer type;
    private final ImapSessionController controller;
    private final ServerCommand worker;
    private final MailController callback;
    /** The job starts on a new worker (its first reply opens the worker). */
    private final boolean first;
    private final Hashtable values = new Hashtable();
    private final Vector steps = new Vector();
    private Integer current;
    private Integer nextRequest;
    /** The step a connection step was put before. */
    private Integer pending;
    private int retries;
    private boolean aborted;

    private ImapTransaction(Integer type, BaseController controller, ServerCommand worker, MailController callback, boolean first) {
        this.type = type;
        this.controller = (ImapSessionController) controller;
        this.worker = worker;
        this.callback = callback;
        this.first = first;
    }

    private ImapTransaction step(Integer request) {
        this.steps.addElement(request);
        return this;
    }

    private static Boolean flag(boolean value) {
        return value ? emailapp.util.MailUtils.TRUE_VALUE : emailapp.util.MailUtils.FALSE_VALUE;
    }

    /** Login: the account is added at the gateway, then the session logs in and lists the folders. */
    public static ImapTransaction fetchMessage(BaseController c, ServerCommand w, MailController m, boolean notify, boolean storeCredentials) {
        ImapTransaction t = new ImapTransaction(TYPE_OPEN, c, w, m, true).step(REQ_OPEN).step(REQ_LIST);
        t.put(NOTIFY, flag(notify));
        t.put(STORE_CREDENTIALS, flag(storeCredentials));
        return t;
    }

    /** The unread count of the selected folder. */
    public static ImapTransaction refreshList(BaseController c, ServerCommand w, MailController m, boolean notify, boolean storeCredentials) {
        return new ImapTransaction(TYPE_REFRESH, c, w, m, false).step(REQ_UNSEEN);
    }

    /** Logs the new worker in again and reads the folder list. */
    public static ImapTransaction refetchMessage(BaseController c, ServerCommand w, MailController m, boolean refresh, boolean storeCredentials) {
        return new ImapTransaction(TYPE_RELOAD, c, w, m, true).step(REQ_LIST);
    }

    /** Deletes the account at the gateway (the worker was made for its key). */
    public static ImapTransaction resume(BaseController c, ServerCommand w, MailController m) {
        return new ImapTransaction(TYPE_CHECK, c, w, m, true).step(REQ_CLOSE);
    }

    /** New-mail notification on or off at the gateway. */
    public static ImapTransaction setPush(BaseController c, ServerCommand w, MailController m, boolean on) {
        ImapTransaction t = new ImapTransaction(TYPE_REFRESH, c, w, m, false).step(on ? REQ_PUSH_ON : REQ_PUSH_OFF);
        t.put(NOTIFY, flag(on));
        t.put(STORE_CREDENTIALS, flag("1".equals(MailUtils.getAccountField(MailUtils.findAccount(w.getKey()), 7))));
        return t;
    }

    /**
     * Sends args {to, cc, bcc, subject, body, charset, quote} from sender over SMTP. A reply or
     * forward (not isNew, with a server) first gets an URLAUTH URL for each section of the
     * original message (uid in folder), which the SMTP server then adds (BURL).
     */
    public static ImapTransaction sendMessage(BaseController c, ServerCommand w, MailController m, Object[] args, String sender, boolean isNew, String server, String uid, Vector sections, String sentFolder) {
        ImapTransaction t = new ImapTransaction(TYPE_SEND, c, w, m, false);
        t.put(SEND_DATA, args);
        t.put(SENDER, sender);
        t.put(TO_SENT, new Integer(0));
        t.put(CC_SENT, new Integer(0));
        t.put(BCC_SENT, new Integer(0));
        t.put(QUOTED_NAMES, new Vector());
        t.put(QUOTED_COUNT, new Integer(0));
        boolean burl = !isNew && !emailapp.util.MailUtils.isEmpty(server) && sections != null;
        if (burl) {
            t.put(ARG_FOLDER, server);
            t.put(MESSAGE_UID, uid);
            t.put(SECTIONS, sections);
            for (int i = 0; i < sections.size(); i++) {
                t.step(REQ_QUOTED);
            }
        }
        t.step(REQ_GREETING).step(REQ_EHLO).step(REQ_AUTH).step(REQ_AUTH_USER).step(REQ_AUTH_PASS).step(REQ_MAIL_FROM);
        Integer[] kinds = { REQ_RCPT_TO, REQ_RCPT_CC, REQ_RCPT_BCC };
        for (int k = 0; k < 3; k++) {
            String[] list = (String[]) args[k];
            for (int i = 0; list != null && i < list.length; i++) {
                t.step(kinds[k]);
            }
        }
        t.put(MESSAGE, buildMessage(sender, args));
        t.step(REQ_DATA);
        if (burl) {
            t.step(REQ_BURL);
        }
        return t.step(REQ_QUIT);
    }

    /** Deletes uids of folder: copied to the trash first when asked, then flagged and expunged. */
    public static ImapTransaction fetchHeaders(BaseController c, ServerCommand w, MailController m, String folder, String[] uids, boolean includeTrash, String trashName, boolean virtualTrash) {
        ImapTransaction t = new ImapTransaction(TYPE_SYNC, c, w, m, false).step(REQ_FOLDER_SWITCH);
        t.put(ARG_FOLDER, folder);
        t.put(PAGE_UIDS, uids);
        t.put(TEXT, trashName);
        if (includeTrash && !virtualTrash && !emailapp.util.MailUtils.isEmpty(trashName)) {
            t.step(REQ_COPY);
        }
        t.step(REQ_MARK_DELETED);
        if (!virtualTrash) {
            t.step(REQ_EXPUNGE);
        }
        return t;
    }

    /**
     * Sets (seen) or clears the \seen flag of uid in folder, then goes on as a fetched text does
     * (a message opened while it was marked is shown).
     */
    public static ImapTransaction fetchBody(BaseController c, ServerCommand w, MailController m, String folder, String uid, boolean seen) {
        ImapTransaction t = new ImapTransaction(TYPE_FETCH_TEXT, c, w, m, false).step(REQ_FOLDER_SWITCH).step(REQ_SEEN);
        t.put(ARG_FOLDER, folder);
        t.put(MESSAGE_UID, uid);
        t.put(FLAG_VALUE, new Boolean(seen));
        return t;
    }

    /**
     * A page of message headers: the page pageUids of a searched folder, else the range start..end
     * (the last ten when -1) after selecting folder.
     */
    public static ImapTransaction fetchPage(BaseController c, ServerCommand w, MailController m, boolean first, String folder, String[] pageUids, int pageIndex, int end, int start) {
        ImapTransaction t = new ImapTransaction(first ? TYPE_FETCH_LIST : TYPE_FETCH_NEXT, c, w, m, false);
        t.put(ARG_FOLDER, folder);
        if (pageUids != null) {
            t.put(PAGE_UIDS, pageUids);
            t.put(PAGE_INDEX, new Integer(pageIndex));
            return t.step(REQ_FOLDER_SWITCH).step(REQ_PAGE);
        }
        if (end > -1 && start > -1) {
            t.put(RANGE_END, new Integer(end));
            t.put(RANGE_START, new Integer(start));
        }
        return t.step(REQ_SELECT);
    }

    /** length bytes from offset of the body part of uid; its structure is read first when asked. */
    public static ImapTransaction fetchPreview(BaseController c, ServerCommand w, MailController m, String folder, boolean needStructure, String uid, String partId, int offset, int length) {
        ImapTransaction t = new ImapTransaction(TYPE_FETCH_TEXT, c, w, m, false).step(REQ_FOLDER_SWITCH);
        if (needStructure) {
            t.step(REQ_BODYSTRUCTURE);
        }
        t.put(ARG_FOLDER, folder);
        t.put(MESSAGE_UID, uid);
        t.put(BODY_PART, partId);
        t.put(OFFSET, new Integer(offset));
        t.put(LENGTH, new Integer(length));
        return t.step(REQ_PREVIEW);
    }

    /** An attachment part of uid in the selected folder. */
    public static ImapTransaction fetchAttachment(BaseController c, ServerCommand w, MailController m, String uid, int offset, int length, String partId, String encoding) {
        ImapTransaction t = new ImapTransaction(TYPE_FETCH_TEXT, c, w, m, false).step(REQ_ATTACHMENT);
        t.put(MESSAGE_UID, uid);
        t.put(BODY_PART, partId);
        t.put(OFFSET, new Integer(offset));
        t.put(LENGTH, new Integer(length));
        t.put(ENCODING, encoding);
        // the text the completion hands on (Navigator.argsWithText): the attachment fetched
        t.put(TEXT, partId);
        return t;
    }

    /** The message text sent with BDAT: headers, a blank line, the body and the quote. */
    private static String buildMessage(String sender, Object[] args) {
        StringBuffer text = new StringBuffer();
        text.append("From: ").append(sender).append("\r\n");
        appendList(text, "To: ", (String[]) args[0]);
        appendList(text, "Cc: ", (String[]) args[1]);
        text.append("Subject: ").append(args[3] == null ? "" : args[3]).append("\r\n");
        text.append("MIME-Version: 1.0\r\n");
        text.append("Content-Type: text/plain; charset=").append(args[5]).append("\r\n");
        text.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
        text.append(args[4] == null ? "" : args[4]);
        if (args[6] != null) {
            text.append(args[6]);
        }
        return text.toString();
    }

    private static void appendList(StringBuffer text, String name, String[] list) {
        if (list != null && list.length > 0) {
            text.append(name).append(emailapp.util.MailUtils.join(list, ',', false)).append("\r\n");
        }
    }

    public final Integer getType() {
        return this.type;
    }

    public final Object get(Integer key) {
        return this.values.get(key);
    }

    public final void put(Integer key, Object value) {
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, value);
        }
    }

    public final boolean has(Integer key) {
        return this.values.containsKey(key);
    }

    public final void putArgument(Integer key, String value) {
        this.put(key, value);
    }

    public final void setNextRequest(Integer request) {
        this.nextRequest = request;
    }

    /** Runs request now, before the step in progress (which next() then runs again). */
    public final void setCurrentRequest(Integer request) {
        if (this.pending == null) {
            this.pending = this.current;
        }
        this.current = request;
    }

    public final boolean isFirst() {
        return this.first;
    }

    /** The step in progress needs a logged-in IMAP session. */
    public final boolean isSimpleRequest() {
        return this.current != REQ_CREATE_FOLDER && this.current != REQ_NOOP;
    }

    /** The step in progress works on the selected folder. */
    public final boolean isStatusRequest() {
        return this.isSimpleRequest() && this.current != REQ_LIST && this.current != REQ_SELECT && this.current != REQ_FOLDER_SWITCH && this.current != REQ_QUOTED;
    }

    public final int getRetryCount() {
        return this.retries;
    }

    public final void setRetryCount(int count) {
        this.retries = count;
    }

    /** Ends the job: no further step runs and it is not reported complete. */
    public final void abort() {
        this.aborted = true;
        this.steps.removeAllElements();
        this.nextRequest = null;
        this.pending = null;
    }

    /** Runs the next step, or reports the job complete after the last. */
    public final void next() {
        if (this.aborted) {
            return;
        }
        if (this.pending != null) {
            this.current = this.pending;
            this.pending = null;
        } else if (this.nextRequest != null) {
            this.current = this.nextRequest;
            this.nextRequest = null;
        } else if (!this.steps.isEmpty()) {
            this.current = (Integer) this.steps.elementAt(0);
            this.steps.removeElementAt(0);
        } else {
            this.controller.onTransactionComplete(this);
            return;
        }
        this.retries = 0;
        this.executeCurrent();
    }

    /** Builds the message of the step in progress and sends it. */
    public final void executeCurrent() {
        String[] args = this.worker.getArguments();
        Integer r = this.current;
        ClientMsg msg;
        if (r == REQ_OPEN) {
            msg = ClientMsg.newAddAccount(this, args, (Boolean) this.get(NOTIFY), (Boolean) this.get(STORE_CREDENTIALS));
            // The terms of use of the provider were accepted (a bit per provider in setting 5).
            if ((MailUtils.getSetting((short) 5) & (1 << this.worker.accountIndex)) != 0) {
                msg.setAttribute(ClientMsg.KEY_FLAG, emailapp.util.MailUtils.TRUE_VALUE);
            }
        } else if (r == REQ_CLOSE) {
            msg = ClientMsg.newDeleteAccount(this, args);
        } else if (r == REQ_PUSH_ON || r == REQ_PUSH_OFF) {
            msg = ClientMsg.newUpdateAccount(this, args, (Boolean) this.get(NOTIFY), (Boolean) this.get(STORE_CREDENTIALS));
        } else if (r == REQ_CREATE_FOLDER) {
            msg = ClientMsg.newEmpty(this, args);
        } else if (r == REQ_NOOP) {
            msg = ClientMsg.newLogin(this, args);
        } else if (r == REQ_FOLDER_SWITCH || r == REQ_SELECT) {
            msg = ClientMsg.newSelect(this, args, (String) this.get(ARG_FOLDER));
        } else if (r == REQ_LIST) {
            msg = ClientMsg.newList(this, args);
        } else if (r == REQ_SEARCH) {
            msg = ClientMsg.newSearch(this, args, (String) this.get(SEARCH_CRITERIA));
        } else if (r == REQ_UNSEEN) {
            msg = ClientMsg.newSearchUnseen(this, args);
        } else if (r == REQ_RANGE) {
            msg = ClientMsg.newFetchRange(this, args, (Integer) this.get(RANGE_START), (Integer) this.get(RANGE_END));
        } else if (r == REQ_PAGE) {
            msg = ClientMsg.newFetchHeaders(this, args, (String[]) this.get(PAGE_UIDS));
        } else if (r == REQ_BODYSTRUCTURE) {
            msg = ClientMsg.newFetchStructure(this, args, (String) this.get(MESSAGE_UID));
        } else if (r == REQ_PREVIEW) {
            msg = ClientMsg.newFetchPart(this, args, (String) this.get(MESSAGE_UID), (String) this.get(BODY_PART), (Integer) this.get(OFFSET), (Integer) this.get(LENGTH));
        } else if (r == REQ_ATTACHMENT) {
            msg = ClientMsg.newFetchPartAlt(this, args, (String) this.get(MESSAGE_UID), (String) this.get(BODY_PART), (Integer) this.get(OFFSET), (Integer) this.get(LENGTH));
        } else if (r == REQ_SEEN) {
            msg = ClientMsg.newStoreFlags(this, args, (String) this.get(MESSAGE_UID), flag(((Boolean) this.get(FLAG_VALUE)).booleanValue()));
        } else if (r == REQ_COPY) {
            msg = ClientMsg.newCopy(this, args, (String) this.get(TEXT), (String[]) this.get(PAGE_UIDS));
        } else if (r == REQ_MARK_DELETED) {
            msg = ClientMsg.newStoreDelete(this, args, (String[]) this.get(PAGE_UIDS));
        } else if (r == REQ_EXPUNGE) {
            msg = ClientMsg.newExpunge(this, args);
        } else if (r == REQ_QUOTED) {
            Vector sections = (Vector) this.get(SECTIONS);
            String section = (String) sections.elementAt(((Integer) this.get(QUOTED_COUNT)).intValue());
            msg = ClientMsg.newGenUrlAuth(this, args, (String) this.get(ARG_FOLDER), (String) this.get(MESSAGE_UID), section);
        } else if (r == REQ_GREETING) {
            msg = ClientMsg.newNoop(this);
        } else if (r == REQ_EHLO) {
            msg = ClientMsg.newEhlo(this);
        } else if (r == REQ_AUTH) {
            msg = ClientMsg.newAuthLogin(this);
        } else if (r == REQ_AUTH_USER) {
            msg = ClientMsg.newAuthUser(this, args[ServerCommand.ARG_ADDRESS]);
        } else if (r == REQ_AUTH_PASS) {
            msg = ClientMsg.newAuthPass(this, args[ServerCommand.ARG_PASSWORD]);
        } else if (r == REQ_MAIL_FROM) {
            msg = ClientMsg.newMailFrom(this, args);
        } else if (r == REQ_RCPT_TO || r == REQ_RCPT_CC || r == REQ_RCPT_BCC) {
            int list = r == REQ_RCPT_TO ? 0 : r == REQ_RCPT_CC ? 1 : 2;
            Integer sent = (Integer) this.get(list == 0 ? TO_SENT : list == 1 ? CC_SENT : BCC_SENT);
            msg = ClientMsg.newRcptTo(this, ((String[]) ((Object[]) this.get(SEND_DATA))[list])[sent.intValue()]);
        } else if (r == REQ_DATA) {
            msg = ClientMsg.newBdat(this, (String) this.get(MESSAGE), flag(!this.steps.contains(REQ_BURL)));
        } else if (r == REQ_BURL) {
            Vector urls = (Vector) this.get(QUOTED_NAMES);
            msg = ClientMsg.newBurl(this, (String) urls.elementAt(0), flag(true));
        } else if (r == REQ_QUIT) {
            msg = ClientMsg.newQuit(this);
        } else {
            throw new IllegalArgumentException("No request " + r);
        }
        this.worker.execute(msg, r, this.callback);
    }
}
