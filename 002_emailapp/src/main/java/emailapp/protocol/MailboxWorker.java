/*
 * Runs a per-account background thread that serialises local mailbox storage work: the drafts box,
 * the offline sent box, the sent list, the cached-folder list and account persistence. Callers
 * post numbered commands through queueCommand, queueOnce or handleAction. Each command is a string
 * whose first newline-separated field is the command number, appended to pendingCommands under
 * queueLock. run() takes them in FIFO order and may hold a throttled command back, using the
 * lastActivity and busySince times that applyResult and onResult set around transport requests. It
 * then dispatches to private load and save methods, which open each FileStore only around their
 * own reads and writes. Subclasses supply openBox and handleOperation; shutdown ends the loop, and
 * run then drops its stores.
 */
package emailapp.protocol;

import emailapp.controller.BaseController;
import emailapp.controller.MailController;
import emailapp.core.ActionHandler;
import emailapp.lang.LanguageStrings;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.storage.FileStore;
import emailapp.transport.Account;
import emailapp.transport.CommandTask;
import emailapp.transport.OperationHost;
import emailapp.transport.TransportManager;
import java.util.Vector;

/**
 * queueLock guards pendingCommands and the throttle waits, folderLock guards folderStore for calls
 * from other threads, and the static ioLock serialises box loads across every worker instance.
 */
public abstract class MailboxWorker implements OperationHost, ActionHandler, Runnable {

	private static final String DRAFTS_BOX_ID = "DRAFTS_MB_ID^###^\n";

	private static final String OFFLINE_SENT_BOX_ID = "#!#OFFLINE_SENT_MAIL#!#";

	/**
	 * Prefix put before a box record key; the combined key holds the next draft uid as a
	 * one-element list.
	 */
	private static final String LAST_DRAFTS_UID_KEY = "LD_L@($93482";

	/**
	 * Every store that holds boxes, folders and cached bodies is built from this name and
	 * DRAFTS_FOLDER_STORE, so boxStore and folderStore address the same data.
	 */
	private static final String USER_DATA_FILE = "OZEMAIL-SPECIAL-FILE-USER-DATA";

	private static final String DRAFTS_FOLDER_STORE = "!@$234*@_DRAFTS_FOLDER";

	/**
	 * Together with SENT_LIST_STORE, this names the store that keeps only the sent-records list.
	 */
	private static final String SENT_LIST_FILE = "LD@((%##!#!#_Sent";

	private static final String SENT_LIST_STORE = "!@$234*@_GLOBAL_SENT_LIST";

	private static final String SENT_RECORD_KEY = "LD@((%##!#!#_SentRecord";

	/**
	 * The full folder-list key is this prefix plus accountEmail, a newline and accountIndex;
	 * commands 3 and 8 build it the same way.
	 */
	private static final String FOLDER_LIST_KEY = "LD@^^#%#_Folder_List(@#$\n";

	/**
	 * Action names that handleAction maps to commands 9 and 10.
	 */
	private static final String PERSISTACC = "PERSIST_ACC";

	private static final String PERSISTGLOBAL = "PERSIST_GLOBAL";

	/**
	 * The minimum gap kept after the last transport activity, and the shortest wait for the first
	 * command after an idle wake.
	 */
	private static final int WAIT_POLL_INTERVAL = 500;

	/**
	 * Taken from the account and opened in the constructor; applyResult sends requests on it, and
	 * shutdown(true) closes it.
	 */
	public TransportManager connection;

	/**
	 * Set from outside through setStore; saveSentMessages finds the sent box in it, and both box
	 * loads replace their box in it.
	 */
	private ItemList myMsgListStore;

	/**
	 * Created at the end of the constructor and set to null by shutdown.
	 */
	private ItemList mMsgListCache;

	/**
	 * Shared by the drafts, offline and sent saves; created on first need, and always replaced by
	 * command 2.
	 */
	private FileStore boxStore;

	private ImapCapabilities draftsBox;

	private ImapCapabilities offlineBox;

	/**
	 * Stays true until loadDraftsBox has run once, whether or not the stored data could be read.
	 */
	private boolean firstLoad = true;

	/**
	 * Gates the progress callbacks inside both box loads; loadDraftsBox sets it back to false when
	 * it ends.
	 */
	public boolean reportProgress = false;

	public boolean ready = false;

	public String currentFolder;

	public static Object ioLock = new Object();

	/**
	 * The next uid that nextDraftUid hands out; a drafts load overwrites it with the stored value,
	 * and an offline load keeps the larger of the two.
	 */
	private int lastDraftUid = 100101;

	/**
	 * In storeMessage, hasCachedBody and command 8 this is reached only while holding folderLock.
	 */
	private FileStore folderStore;

	/**
	 * Written by requestFolderUpdate and read only when command 8 runs, so command 8 uses whatever
	 * folder was set last.
	 */
	private ImapCapabilities selectedFolder;

	/**
	 * Names of folders whose bodies were cached; command 3 reads it, command 8 adds to it, and
	 * persistDrafts writes a placeholder box for each entry.
	 */
	private Vector folders;

	private FileStore sentStore;

	/**
	 * Holds at most 20 entries after addSentRecords and is written to disk by command 4.
	 */
	private String[] sentRecords;

	protected short accountType;

	protected BaseController eventListener;

	/**
	 * Cycles from 1 to 999 in nextSequenceId.
	 */
	private int sequence;

	protected String url;

	public String key;

	public short accountIndex;

	private String accountEmail;

	public String address;

	public String password;

	public String mobileToken;

	public long lastAutoFoundTime;

	public boolean useSsl;

	/**
	 * Set to 1 by the constructor and by shutdown; isOnline is true only at 3.
	 */
	protected int state;

	public boolean busy = false;

	/** The folder screen asked for a login before its next fetch. */
	public boolean loginPending;

	/** The subject of the message being sent, shown again when the send ends. */
	public String displayName = "";

	private Thread worker;

	/**
	 * Set by shutdown; both the outer loop and the throttle loop in run check it.
	 */
	private boolean stopRequested = false;

	// Per-command throttle window in ms; a negative value disables throttling
	private final int[] retryDelays = { -1, -1, 500, 50, 500, -1, -1, -1, 1000, 1000, 7000, -1, -1, -1, -1, -1, -1 };

	/**
	 * Time of the last applyResult, or -1 once onResult has handled the reply.
	 */
	private long busySince = -1L;

	/**
	 * True only while handleOperation runs inside onResult, which makes a throttled command wait
	 * the full 3500 ms.
	 */
	private boolean inOperation = false;

	private long lastActivity = System.currentTimeMillis();

	private Vector pendingCommands;

	/**
	 * A parsed command needs at least this many newline fields, or it becomes command -1 and is
	 * skipped.
	 */
	private int minArgs = 1;

	private Object queueLock;

	private Object folderLock;

	/**
	 * Receives rising step values from 10 to 90 through handleResponse while the stores are being
	 * written or read.
	 */
	private MailController progressListener;

	/**
	 * The queue and locks are created before the worker starts because run() uses them at once.
	 * The queue is FIFO, so command 3 (sent list and folder list) runs before the drafts load (2),
	 * the previousKey persist (7) and the offline box load (14).
	 */
	protected MailboxWorker(String url, String key, short accountIndex, String accountEmail, String loginPassword, String address, String password, String mobileToken, short accountType, BaseController listener, MailController progressListener,
			boolean useSsl, String previousKey, Account account) {
		this.url = url;
		this.key = key;
		this.accountIndex = accountIndex;
		this.accountEmail = accountEmail;
		this.address = address;
		this.password = password;
		this.useSsl = useSsl;
		this.accountType = accountType;
		this.eventListener = listener;
		this.progressListener = progressListener;
		this.state = 1;
		this.mobileToken = mobileToken;

		lastActivity = System.currentTimeMillis();
		busySince = -1;
		// Registers this worker as the global action handler; shutdown clears it by passing null.
		MailUtils.setActionHandler(this);
		stopRequested = false;
		worker = new Thread(this);
		pendingCommands = new Vector(1);
		queueLock = new Object();
		folderLock = new Object();
		// The thread starts before its priority is lowered, but with an empty queue it just waits
		// on queueLock.
		worker.start();
		worker.setPriority(Thread.MIN_PRIORITY);

		this.queueCommand(3, new String[] { "" });

		// With an empty account email, none of drafts, migration or offline loading is queued;
		// only command 3 is.
		if (!emailapp.util.MailUtils.isEmpty(accountEmail)) {
			// draftsBox is set right away so getDraftsBox is not null before command 2 replaces it
			// with the loaded box.
			draftsBox = openBox(DRAFTS_BOX_ID, LanguageStrings.lookupString(LanguageStrings.keyTable0), 10, false);
			draftsBox.system = true;
			queueCommand(2, new String[] { "" });

			// Command 7 makes persistDrafts load drafts saved under previousKey and save them
			// again under the current accountEmail.
			if (!emailapp.util.MailUtils.isEmpty(previousKey) && !previousKey.equals(accountEmail)) {
				queueCommand(7, new String[] { previousKey });
			}

			if (supportsSecurity()) {
				queueCommand(14, new String[] { "" });
			}
		}

		connection = account.transport;
		connection.open();

		mMsgListCache = new ItemList(true);
	}

	protected abstract void handleOperation(int opCode, String recordKey, BaseResponse response, Object dataKey, CommandTask request);

	protected abstract ImapCapabilities openBox(String boxId, String title, int type, boolean setCurrent);

	/**
	 * Command 8 receives the uids as its arguments and reads the folder from selectedFolder when
	 * it runs.
	 */
	public final void requestFolderUpdate(ImapCapabilities currentFolder, Vector uids) {
		selectedFolder = currentFolder;
		queueCommand(8, MailUtils.toArray(uids));
	}

	/**
	 * Builds account, newline, index, newline, box id; for example "a@b", index 2 and box "X" give
	 * "a@b\n2\nX".
	 */
	private String buildRecordKey(String boxId, String account) {
		StringBuffer recordKey = new StringBuffer(account);
		recordKey.append("\n");
		recordKey.append(Integer.toString(accountIndex));
		recordKey.append("\n");
		recordKey.append(boxId);
		return recordKey.toString();
	}

	/**
	 * Returns true only when saveMessage succeeds; a null box or an empty recordId returns false
	 * without touching the store.
	 */
	public final boolean storeMessage(ImapCapabilities box, String recordId) {
		if (box != null && !emailapp.util.MailUtils.isEmpty(recordId)) {
			synchronized (folderLock) {
				if (folderStore == null) {
					folderStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
				}
				folderStore.setOpen(true);
				boolean error = !box.saveMessage(folderStore, recordId, buildRecordKey(box.name, accountEmail), box.getStoreOptions());
				folderStore.setOpen(false);
				if (error) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty account saves a fresh, empty drafts box under the current accountEmail. Otherwise
	 * the drafts box is loaded from the given account's key and saved, with the offline box, under
	 * the current accountEmail. Known folders are then saved as empty placeholder boxes.
	 */
	private synchronized void persistDrafts(String account) {
		if (progressListener != null)
			progressListener.handleResponse(null, 25, null, null);
		if (boxStore == null) {
			boxStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
		}
		// Used only in the empty-account branch, where it saves an empty system drafts box in
		// place of any stored one.
		ImapCapabilities dummyDraftBox = new ImapCapabilities(DRAFTS_BOX_ID, LanguageStrings.lookupString(LanguageStrings.keyTable0), 10, false);
		dummyDraftBox.system = true;

		if (emailapp.util.MailUtils.isEmpty(account)) {
			boxStore.setOpen(true);
			dummyDraftBox.save(boxStore, buildRecordKey(dummyDraftBox.name, accountEmail));
			boxStore.setOpen(false);
		} else {
			boxStore.setOpen(true);
			// This sets draftsBox from the key of the given account, so the save below copies it
			// under accountEmail.
			loadDraftsBox(account);
			boxStore.setOpen(false);

			if (progressListener != null)
				progressListener.handleResponse(null, 45, null, null);
			boxStore.setOpen(true);
			draftsBox.save(boxStore, buildRecordKey(draftsBox.name, accountEmail));
			if (offlineBox != null) {
				offlineBox.save(boxStore, buildRecordKey(offlineBox.name, accountEmail));
			}
			boxStore.setOpen(false);
		}

		if (progressListener != null)
			progressListener.handleResponse(null, 65, null, null);

		// Only folders read by command 3 or added by command 8 get placeholders, each saved under
		// the current accountEmail.
		if (folderStore != null && folders != null) {
			FileStore store = folderStore;
			for (int i = 0; i < folders.size(); i++) {
				String folderName = (String) folders.elementAt(i);
				ImapCapabilities fldr = new ImapCapabilities(folderName, "", "dummy", (short) 0, (short) 0, false, false, false, false, 0, 0, 10);
				store.setOpen(true);
				fldr.save(store, buildRecordKey(fldr.name, accountEmail));
				store.setOpen(false);
			}
		}

		if (progressListener != null)
			progressListener.handleResponse(null, 90, null, null);
	}

	/**
	 * Takes this object's monitor and then ioLock, so loads in different workers never overlap.
	 */
	private synchronized void loadDraftsBox(String account) {
		synchronized (ioLock) {
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 10, null, null);
			ImapCapabilities box = openBox(DRAFTS_BOX_ID, LanguageStrings.lookupString(LanguageStrings.keyTable0), 10, false);
			box.system = true;
			// the kind the folder screen opens its rows in the composer by
			box.kind = -23;
			if (boxStore == null) {
				boxStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 20, null, null);
			try {
				box.load(boxStore, -1, true, buildRecordKey(box.name, account), box.getStoreOptions());
				if (progressListener != null && reportProgress)
					progressListener.handleResponse(null, 50, null, null);
				String[] nextUIDKey = boxStore.readList(LAST_DRAFTS_UID_KEY + buildRecordKey(box.name, account));
				// Anything other than exactly one stored value, or a value that will not parse,
				// leaves lastDraftUid unchanged because the exception is swallowed.
				if (nextUIDKey == null || nextUIDKey.length != 1) {
					throw new Exception("Invalid mLastDraftsUID!");
				}
				// For example, a stored ["100150"] makes the next draft uid 100150.
				lastDraftUid = Integer.parseInt(nextUIDKey[0]);
			} catch (Exception e) {
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 75, null, null);
			// The box is assigned even if its load failed, so draftsBox may be a fresh empty box.
			draftsBox = box;
			if (myMsgListStore != null) {
				// If the folder has already existed, replace by new one.
				myMsgListStore.replaceItem(draftsBox);
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 90, null, null);
		}
		// Both flags change even when the load failed.
		firstLoad = false;
		reportProgress = false;
	}

	private synchronized void loadOfflineBox(String account) {
		synchronized (ioLock) {
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 10, null, null);
			ImapCapabilities box = openBox(OFFLINE_SENT_BOX_ID, LanguageStrings.lookupString(LanguageStrings.keyTable4), 10, false);
			box.system = true;
			// Type 3 is also the type that saveSentMessages looks up in myMsgListStore.
			box.folderType = 3;
			box.viewType = 3;
			if (boxStore == null) {
				boxStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 20, null, null);
			try {
				box.load(boxStore, -1, true, buildRecordKey(box.name, account), box.getStoreOptions());
				if (progressListener != null && reportProgress)
					progressListener.handleResponse(null, 50, null, null);
				// This load also reads lastDraftUid from the offline box key; the higher of it and
				// the drafts box's value is kept, so no uid is given twice.
				String[] nextUIDKey = boxStore.readList(LAST_DRAFTS_UID_KEY + buildRecordKey(box.name, account));
				if (nextUIDKey == null || nextUIDKey.length != 1) {
					throw new Exception("Invalid mLastDraftsUID!");
				}
				// For example, a drafts value of 100120 and an offline value of 100130 leave
				// 100130.
				lastDraftUid = Math.max(lastDraftUid, Integer.parseInt(nextUIDKey[0]));
			} catch (Exception e) {
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 75, null, null);
			offlineBox = box;
			if (myMsgListStore != null) {
				// If the folder has already existed, replace by new one.
				myMsgListStore.replaceItem(box);
			}
			if (progressListener != null && reportProgress)
				progressListener.handleResponse(null, 90, null, null);
		}
	}

	public final ImapCapabilities getOfflineBox() {
		return offlineBox;
	}

	/**
	 * Does nothing when the folder list has no box of type 3; otherwise headers are written before
	 * bodies, then the uid counter.
	 */
	private synchronized void saveSentMessages(String[] sentMessages) {
		ImapCapabilities sentBox;
		if ((sentBox = myMsgListStore.findByType((short) 3)) != null) {
			String keyId = buildRecordKey(sentBox.name, this.accountEmail);
			if (progressListener != null)
				progressListener.handleResponse(null, 25, null, null);
			boxStore.setOpen(true);
			sentBox.saveHeaders(boxStore, sentMessages, false, keyId, sentBox.getStoreOptions());
			Vector vec = MailUtils.toVector(sentMessages);
			if (progressListener != null)
				progressListener.handleResponse(null, 45, null, null);
			sentBox.saveMessages(boxStore, vec, false, false, keyId, sentBox.getStoreOptions());
			if (progressListener != null)
				progressListener.handleResponse(null, 75, null, null);
			// The key is removed before writing, so it holds one value, which is the form both box
			// loads accept.
			boxStore.remove(LAST_DRAFTS_UID_KEY + keyId);
			boxStore.writeValue(LAST_DRAFTS_UID_KEY + keyId, Integer.toString(lastDraftUid));
			boxStore.setOpen(false);
		}
	}

	/**
	 * Writes with the update flag set, then reloads the offline box so the one in memory matches
	 * the stored one.
	 */
	private synchronized void saveOfflineMessages(String[] messagesInfo) {
		if (offlineBox != null) {
			String keyId = buildRecordKey(offlineBox.name, accountEmail);
			if (progressListener != null)
				progressListener.handleResponse(null, 25, null, null);
			boxStore.setOpen(true);
			offlineBox.saveHeaders(boxStore, messagesInfo, true, keyId, offlineBox.getStoreOptions());
			Vector tmp = MailUtils.toVector(messagesInfo);
			if (progressListener != null)
				progressListener.handleResponse(null, 65, null, null);
			offlineBox.saveMessages(boxStore, tmp, true, false, keyId, offlineBox.getStoreOptions());
			if (progressListener != null)
				progressListener.handleResponse(null, 80, null, null);
			// The reload runs while boxStore is still open; the call re-enters this object's
			// monitor.
			loadOfflineBox(accountEmail);
			boxStore.setOpen(false);
		}
	}

	/**
	 * Removes both the header entry and the body entry of each uid under the offline box's record
	 * key.
	 */
	private synchronized void removeOfflineMessages(String[] uid) {
		if (offlineBox != null) {
			String keyId = buildRecordKey(offlineBox.name, accountEmail);
			boxStore.setOpen(true);
			for (int i = 0; i < uid.length; i++) {
				boxStore.remove(ImapCapabilities.headerKey(uid[i], keyId));
				boxStore.remove(ImapCapabilities.bodyKey(uid[i], keyId));
			}
			boxStore.setOpen(false);
		}
	}

	public final String[] getSentRecords() {
		return sentRecords;
	}

	/**
	 * Keeps the newest 20: with 15 held and 8 new, the offset is 8+15-20=3, so old entries 3..14
	 * fill slots 0..11 and the new ones fill 12..19.
	 */
	public final void addSentRecords(String[] savedList) {
		if (savedList == null) {
			return;
		}
		if (sentRecords == null) {
			sentRecords = new String[0];
		}
		// Twenty or more new records replace everything with the first 20 of savedList.
		if (savedList.length >= 20) {
			sentRecords = new String[20];
			System.arraycopy(savedList, 0, sentRecords, 0, 20);
		} else if (sentRecords.length + savedList.length >= 20) {
			String[] tmp = sentRecords;
			sentRecords = new String[20];
			System.arraycopy(tmp, savedList.length + tmp.length - 20, sentRecords, 0, tmp.length - (savedList.length + tmp.length - 20));
			System.arraycopy(savedList, 0, sentRecords, tmp.length - (savedList.length + tmp.length - 20), savedList.length);
		} else {
			String[] tmp = sentRecords;
			sentRecords = new String[sentRecords.length + savedList.length];
			System.arraycopy(tmp, 0, sentRecords, 0, tmp.length);
			System.arraycopy(savedList, 0, sentRecords, tmp.length, savedList.length);
		}
		// The write happens later on the worker thread as command 4.
		queueCommand(4, new String[] { "" });
	}

	public final boolean isFirstLoad() {
		return firstLoad;
	}

	public final ImapCapabilities getDraftsBox() {
		return draftsBox;
	}

	/**
	 * Returns the current value and then advances it, for example "100101" with 100102 kept; the
	 * new value reaches disk only when a drafts or sent save runs.
	 */
	public final String nextDraftUid() {
		String nextUId = Integer.toString(lastDraftUid);
		lastDraftUid++;
		return nextUId;
	}

	/**
	 * Commands 0 and 12 come here; headers and bodies are saved with the update flag off, followed
	 * by the uid counter.
	 */
	private synchronized void saveDrafts(String[] drafts) {
		if (draftsBox != null) {
			String keyId = buildRecordKey(draftsBox.name, accountEmail);
			if (progressListener != null)
				progressListener.handleResponse(null, 25, null, null);
			boxStore.setOpen(true);
			draftsBox.saveHeaders(boxStore, drafts, false, keyId, draftsBox.getStoreOptions());
			Vector vec = MailUtils.toVector(drafts);
			if (progressListener != null)
				progressListener.handleResponse(null, 45, null, null);
			draftsBox.saveMessages(boxStore, vec, false, false, keyId, draftsBox.getStoreOptions());
			if (progressListener != null)
				progressListener.handleResponse(null, 75, null, null);
			boxStore.remove(LAST_DRAFTS_UID_KEY + keyId);
			boxStore.writeValue(LAST_DRAFTS_UID_KEY + keyId, Integer.toString(lastDraftUid));
			boxStore.setOpen(false);
		}
	}

	/**
	 * Command 1 comes here; unlike saveDrafts, it saves with the update flag on and does not write
	 * the uid counter.
	 */
	private synchronized void updateDrafts(String[] drafts) {
		if (draftsBox != null) {
			String keyId = buildRecordKey(draftsBox.name, accountEmail);
			if (progressListener != null)
				progressListener.handleResponse(null, 25, null, null);
			boxStore.setOpen(true);
			draftsBox.saveHeaders(boxStore, drafts, true, keyId, draftsBox.getStoreOptions());
			Vector vec = MailUtils.toVector(drafts);
			if (progressListener != null)
				progressListener.handleResponse(null, 65, null, null);
			draftsBox.saveMessages(boxStore, vec, true, false, keyId, draftsBox.getStoreOptions());
			if (progressListener != null)
				progressListener.handleResponse(null, 80, null, null);
			// Reloads after the update so draftsBox matches the stored drafts.
			loadDraftsBox(accountEmail);
			boxStore.setOpen(false);
		}
	}

	public final ItemList getStore() {
		return myMsgListStore;
	}

	public final void setStore(ItemList store) {
		myMsgListStore = store;
	}

	public final ItemList getCache() {
		return mMsgListCache;
	}

	public final short getAccountIndex() {
		return accountIndex;
	}

	/**
	 * Sets the flag and notifies so a worker blocked in wait() sees it. It joins before closing
	 * the connection so no command runs on a closed transport; the worker's own thread (a listener
	 * of its command opening the next session) is not joined, it ends after the command.
	 */
	public final void shutdown(boolean logout) {
		// Unregisters first so that no new persistence actions are routed to this worker while it
		// stops.
		MailUtils.setActionHandler((ActionHandler) null);
		stopRequested = true;
		synchronized (queueLock) {
			queueLock.notify();
		}

		try {
			if (worker.isAlive() && worker != Thread.currentThread()) {
				worker.join();
			}
		} catch (InterruptedException e) {
		}
		if (logout) {
			connection.close();
		}
		// Resets the state so isOnline reports false, and drops the cache list.
		state = 1;
		mMsgListCache = null;
	}

	/**
	 * handleOperation runs with inOperation set; clearing busySince and stamping lastActivity
	 * afterwards lets a held command compute its delay again once notified.
	 */
	public final void onResult(int opCode, String recordKey, BaseResponse response, Object dataKey, CommandTask request) {
		inOperation = true;
		handleOperation(opCode, recordKey, response, dataKey, request);
		busySince = -1L;
		inOperation = false;
		lastActivity = System.currentTimeMillis();
		synchronized (queueLock) {
			queueLock.notify();
		}
	}

	public final void handleCommand(String event) {
	}

	/**
	 * The counter starts at 0, so the first id is "1"; after "999" it wraps to "1".
	 */
	protected final String nextSequenceId() {
		if (sequence >= 999) {
			sequence = 1;
		} else {
			sequence++;
		}
		return Integer.toString(sequence);
	}

	/**
	 * The duplicate check matches only an entry equal to the bare number string, which is the form
	 * this method queues.
	 */
	protected final void queueOnce(int command) {
		synchronized (queueLock) {
			if (!pendingCommands.contains(String.valueOf(command))) {
				enqueue(String.valueOf(command));
			}
		}
	}

	/**
	 * Names other than the two constants are ignored.
	 */
	public final void handleAction(String handler) {
		if (handler.equals(PERSISTACC)) {
			queueOnce(9);
			return;
		}
		if (handler.equals(PERSISTGLOBAL)) {
			queueOnce(10);
		}
	}

	public void run() {
		try {
			// Set after a wake from an empty queue, so that the next command waits at least
			// WAIT_POLL_INTERVAL.
			boolean wasIdle = false;
			while (!stopRequested) {
				int command;
				String[] parts;
				synchronized (queueLock) {
					if (pendingCommands.isEmpty()) {
						try {
							// The stop flag is read again under the lock, so shutdown's notify
							// cannot come between the loop's check and this wait.
							if (!stopRequested) queueLock.wait();
						} catch (InterruptedException e) {
						}
						wasIdle = true;
						continue;
					}

					// Commands are taken from the front, in the order they were queued.
					String data = (String) pendingCommands.firstElement();
					pendingCommands.removeElementAt(0);
					command = -1;
					parts = null;
					// An empty or unsplittable entry, or one with too few fields, stays at -1; it
					// passes the throttle without delay and is skipped.
					if (!emailapp.util.MailUtils.isEmpty(data) && (parts = emailapp.util.MailUtils.split(data, '\n', false)) != null && parts.length >= minArgs) {
						command = MailUtils.toInt(parts[0], -1);
					}

					// Hold the command back while the connection was just used or is still busy
					while (!stopRequested) {
						try {
							long nextWaitTime = 0L;
							// Example for command 2 (window 500): busySince 3200 ms ago leaves 300
							// ms of the 3500, which is within 500, so it waits 300+500=800; at
							// 4000 ms ago it waits 1750; at 1000 ms ago the 2500 left exceeds 500
							// and it runs now.
							if (command >= 0 && command < retryDelays.length) {
								if (!stopRequested && retryDelays[command] >= 0) {
									long now = System.currentTimeMillis();
									if (now - lastActivity < WAIT_POLL_INTERVAL) {
										nextWaitTime = WAIT_POLL_INTERVAL - (now - lastActivity);
									} else if (busySince > -1L) {
										if (inOperation) {
											nextWaitTime = 3500L;
										} else if (busySince + 3500L - now <= retryDelays[command]) {
											if (busySince + 3500L - now > 0L) {
												nextWaitTime = busySince + 3500L - now + WAIT_POLL_INTERVAL;
											} else {
												nextWaitTime = 1750L;
											}
										}
									}
								}
							}
							// nextWaitTime is never negative, so after an idle wake any command,
							// throttled or not, waits at least 500 ms once.
							if (wasIdle && nextWaitTime > -1L) {
								nextWaitTime = Math.max(WAIT_POLL_INTERVAL, nextWaitTime);
							}
							wasIdle = false;
							if (nextWaitTime > 0L) {
								// The wait releases queueLock, so enqueue and onResult can
								// notify early. The loop then works out the delay again from the
								// new timestamps.
								queueLock.wait(nextWaitTime);
								continue;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
						// Reached only when no wait is needed; the command then runs outside
						// queueLock.
						break;
					}
				}

				if (command >= 0) {
					// A command that throws is dropped without its event, and the worker goes on
					// with the next one.
					try {
					switch (command) {
					case 0:
					case 12: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						saveDrafts(args);
						break;
					}
					case 1: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						updateDrafts(args);
						break;
					}
					case 2:
						// A new store object is built each time, replacing any earlier boxStore.
						boxStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
						boxStore.setOpen(true);
						loadDraftsBox(accountEmail);
						boxStore.setOpen(false);
						break;
					// Queued first by the constructor, so sentRecords and folders are read before
					// the drafts, migration and offline commands run.
					case 3:
						if (sentStore == null) {
							sentStore = new FileStore(SENT_LIST_FILE, -1, -1, false, SENT_LIST_STORE);
						}
						sentStore.setOpen(true);
						sentRecords = sentStore.readList(SENT_RECORD_KEY);
						sentStore.setOpen(false);
						if (folderStore == null) {
							folderStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
						}
						folderStore.setOpen(true);
						folders = MailUtils.toVector(folderStore.readList(FOLDER_LIST_KEY + accountEmail + "\n" + accountIndex));
						folderStore.setOpen(false);
						break;
					case 4: {
						if (sentStore == null) {
							sentStore = new FileStore(SENT_LIST_FILE, -1, -1, false, SENT_LIST_STORE);
						}
						sentStore.setOpen(true);
						sentStore.remove(SENT_RECORD_KEY);
						sentStore.writeList(SENT_RECORD_KEY, sentRecords);
						sentStore.setOpen(false);
						break;
					}
					case 5:
					case 6:
					// With no field after the number, or with an empty first field, persistDrafts
					// takes its empty-account branch.
					case 7: {
						String[] args = null;
						if (parts.length > 1) {
							args = new String[parts.length - 1];
							System.arraycopy(parts, 1, args, 0, args.length);
						}
						if (args == null) {
							persistDrafts("");
							break;
						}
						persistDrafts(args[0]);
						break;
					}
					case 8: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						Vector uids = MailUtils.toVector(args);
						ImapCapabilities folder;
						if ((folder = selectedFolder) != null && uids != null) {
							synchronized (folderLock) {
								if (folderStore == null) {
									folderStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
								}
								folderStore.setOpen(true);
								// A folder not yet in the list is added, and the whole list is
								// rewritten under the same key before its bodies are saved.
								if (folders.indexOf(folder.name) < 0) {
									folders.addElement(folder.name);
									// Persist the extended folder list
									String listKey = FOLDER_LIST_KEY + accountEmail + "\n" + accountIndex;
									if (folderStore != null && folders != null) {
										String[] list = MailUtils.toArray(folders);
										folderStore.remove(listKey);
										folderStore.writeList(listKey, list);
									}
								}
								// These saved bodies are what hasCachedBody later reads back.
								folder.saveMessages(folderStore, uids, false, true, buildRecordKey(folder.name, accountEmail), folder.getStoreOptions());
								folderStore.setOpen(false);
							}
						}
						break;
					}
					case 9: {
						// Persists the account that MailUtils finds for this worker's key.
						MailUtils.persistAccount(MailUtils.findAccount(this.key));
						break;
					}
					case 10: {
						MailUtils.persistGlobal();
						break;
					}
					case 13: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						saveSentMessages(args);
						break;
					}
					case 14:
						if (boxStore == null) {
							boxStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
						}
						boxStore.setOpen(true);
						loadOfflineBox(accountEmail);
						boxStore.setOpen(false);
						break;
					case 15: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						saveOfflineMessages(args);
						break;
					}
					case 16: {
						String[] args = new String[parts.length - 1];
						System.arraycopy(parts, 1, args, 0, args.length);
						removeOfflineMessages(args);
						break;
					}
					default:
						break;
					}
					} catch (Exception e) {
						continue;
					}
					try {
						// Only commands 0, 12, 1, 15, 14, 2, 5 and 6 report back, and none does
						// once a stop is requested; 7 and the rest stay silent.
						if (command != 0 && command != 12 && command != 1 && command != 15 && command != 14 && command != 2 && command != 5 && command != 6 || stopRequested) {
							continue;
						}
						eventListener.onWorkerEvent(new Object[] { this, new Integer(command) });
					} catch (Exception e) {
					}
				}
			}
			// Runs after the loop ends and drops the stores and boxes, so getters return null
			// after shutdown.
			myMsgListStore = null;
			draftsBox = null;
			offlineBox = null;
			folderStore = null;
			boxStore = null;
			sentStore = null;
			ImapCapabilities.releaseCache();
		} catch (Exception e) {
		}
	}

	/**
	 * For example, queueCommand(8, ["a","b"]) builds ["8","a","b"] and joins it with newlines.
	 */
	public final void queueCommand(int command, String[] args) {
		String[] parts = new String[args.length + 1];
		parts[0] = Integer.toString(command);
		System.arraycopy(args, 0, parts, 1, args.length);
		enqueue(emailapp.util.MailUtils.join(parts, '\n', true));
	}

	/**
	 * The notify wakes the worker whether it sits idle or inside a throttle wait.
	 */
	private void enqueue(String cmdStr) {
		synchronized (queueLock) {
			pendingCommands.addElement(cmdStr);
			queueLock.notify();
		}
	}

	/**
	 * The body of uid in folder was kept by command 8 (it is read from the store on a later
	 * open).
	 */
	public final boolean hasCachedBody(ImapCapabilities folder, String uid) {
		synchronized (folderLock) {
			if (folderStore == null) {
				folderStore = new FileStore(USER_DATA_FILE, -1, -1, false, DRAFTS_FOLDER_STORE);
			}
			// The body is looked up under the record key of the folder for the current
			// accountEmail.
			String[] body = folderStore.readList(ImapCapabilities.bodyKey(uid, buildRecordKey(folder.name, accountEmail)));
			// the cached text (the first 1248-byte part of a longer text) goes into the store, where
			// the message view reads it
			if (body != null) {
				folder.getStore().addPart(uid, 0, 1248, "text/plain", false, 1248, body[0], false, false);
			}
			return body != null;
		}
	}

	/** The selected folder of the account's folder list (null before the list is read). */
	public final ImapCapabilities getCurrentFolder() {
		return myMsgListStore == null ? null : myMsgListStore.getSelected();
	}

	/** The account has unread new mail (field 11). */
	public final boolean hasNewMail() {
		return MailUtils.toInt(MailUtils.getAccountField(MailUtils.findAccount(key), 11), 0) > 0;
	}

	public final String getKey() {
		return key;
	}

	public final boolean isOnline() {
		// State 3 is never set in the code shown here.
		return state == 3;
	}

	public final boolean isSmimeEnabled() {
		// Each of these three checks is true only when the provider field holds exactly "1".
		return "1".equals(MailUtils.getProviderField(accountIndex, (short) 15));
	}

	public final boolean isDoubleFlagEnabled() {
		return "1".equals(MailUtils.getProviderField(accountIndex, (short) 18));
	}

	/**
	 * Stamping both times starts the 3500 ms busy window that throttled commands wait on until
	 * onResult clears busySince.
	 */
	protected final void applyResult(CommandTask request) {
		connection.enqueue(request, true);
		lastActivity = System.currentTimeMillis();
		busySince = System.currentTimeMillis();
	}

	public final boolean supportsSecurity() {
		return "1".equals(MailUtils.getProviderField(accountIndex, (short) 19));
	}
}
