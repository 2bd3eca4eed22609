package emailapp.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import emailapp.text.MessageTemplate;
import emailapp.protocol.ClientMsg;
import emailapp.protocol.MailboxWorker;
import emailapp.protocol.ServerResponse;
import emailapp.protocol.BaseResponse;
import emailapp.core.Navigator;
import emailapp.util.MailUtils;

/**
 * The one and only object responsible for communicating with the remote server.
 * Requests are queued and sent by a worker thread, either over HTTP or over a
 * persistent socket connection.
 */
public final class TransportManager {
	private static boolean closed = true;

	private ConnectionWorker sendWorker;

	private ConnectionWorker receiveWorker;

	// Queue to hold the requests
	private Vector requestQueue = null;

	// Queue to hold the responses
	private Vector responseQueue = null;

	/** Protocol mode of the current connections */
	private short connMode;

	/** Used to verify that conection settings haven't changed */
	private String connKey;

	/** The host that owns the current connection */
	private OperationHost lastTarget;

	/** Current open connection for writing & reading */
	private Connection connection;

	/** Current open connection's input stream */
	private InputStream inputStream;

	/** Current open connection's output stream */
	private OutputStream outputStream;

	/** Set when the connection is to be closed once the request queue is empty */
	private boolean awaitingFlush;

	// Gateway addresses to choose from
	private static final String[] noProxySocketUrls = MailUtils.splitSemicolon("socket://203.0.113.50:8080;socket://10.168.246.74:8080;socket://10.168.246.74:8080;socket://10.168.246.74:8080");

	/** The single instance (in a closed world) of this object */
	private static TransportManager instance;

	/** This instance's host object */
	private Account accountHost = null;

	//Transport manager state
	private short state = 0;

	private Object lock = new Object();

	// The request the send worker is currently working on
	private CommandTask activeRequest = null;

	// Resolved addresses and parsed url parts, keyed by "mode:url"
	private static Hashtable resolvedAddresses = new Hashtable();
	private static Hashtable resolvedHeaders = new Hashtable();

	private static final byte[] CRLF = "\r\n".getBytes();
	private static final byte[] BYE_LINE = "* BYE".getBytes();
	private static final byte[] CONTINUATION_MARK = "+".getBytes();

	/**
	 * Called by the factory method as one of the last steps in instantiating
	 * the object.
	 */
	private TransportManager(Account account) {
		accountHost = account;
		requestQueue = new Vector(1, 1);
		responseQueue = new Vector(2, 2);
	}

	/**
	 * Provides access to the singleton.
	 */
	public static synchronized TransportManager getInstance(Account account) {
		if (instance != null) {
			// Every call rebinds the shared instance to the given account.
			instance.accountHost = account;
		}
		else {
			instance = new TransportManager(account);
		}
		return instance;
	}

	/**
	 * Starts the workers to handle the queues if necessary
	 */
	public final boolean open() {
		//Already open?
		if (state == 1) {
			return true;
		}

		closed = false;
		if (sendWorker == null) {
			sendWorker = startWorker(1);
		}
		if (receiveWorker == null) {
			receiveWorker = startWorker(2);
		}

		state = 1;
		return true;
	}

	public final void close() {
		closeConnections(false);
	}

	/**
	 * Stops all workers and closes the connection. Unless forced, nothing is
	 * closed while any mailbox is still online.
	 */
	public final void closeConnections(boolean force) {
		if (!force) {
			// Allow ask host to prevent closing connection
			Account account = accountHost;
			boolean inactive = true;
			for (int i = 0; i < account.slots.length; i++) {
				// Any online mailbox cancels a non-forced close. Non-null slots must be
				// MailboxWorker instances.
				if (account.slots[i] != null && ((MailboxWorker)account.slots[i]).isOnline()) {
					inactive = false;
					break;
				}
			}
			if (!inactive) return; // cancel close
		}

		// Queues are cleared first, so stopped workers find no work.
		responseQueue.removeAllElements();
		requestQueue.removeAllElements();

		closed = true;
		if (sendWorker != null) {
			sendWorker.stop();
			sendWorker = null;
		}
		if (receiveWorker != null) {
			receiveWorker.stop();
			receiveWorker = null;
		}
		try {
			closeStreams();
		}
		catch (Exception e) {
		}
		state = 0;
	}

	/**
	 * Initiates and starts a worker thread for data transactions
	 * 
	 * @param type
	 */
	private ConnectionWorker startWorker(int type) {
		ConnectionWorker worker = new ConnectionWorker(this, type);
		Thread thread = new Thread(worker);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		try {
			// Gives the new thread a chance to start before the caller uses the worker.
			Thread.sleep(100);
		}
		catch (InterruptedException e) {
		}
		return worker;
	}

	/**
	 * Helper method to finish off a request, it will remove the request from the
	 * queue and notify its host (if any).
	 *
	 * @param request
	 */
	private void completeRequest(CommandTask request) {
		//1. clean up state
		activeRequest = null;
		removeRequest(request);

		//2. notify context
		if (request.host != null) {
			try {
				// Host exceptions are swallowed so the calling loop keeps running.
				request.host.onResult(2001, "", null, request.context, request);
			}
			catch (Exception e) {
			}
		} 
	}

	/**
	 * Removes the given request in a synchronized fashion
	 * 
	 * @param request
	 */
	private void removeRequest(CommandTask request) {
		synchronized (lock) {
			requestQueue.removeElement(request);
		}
	}

	/**
	 * Adds a command to the send queue. Tasks with a positive priority go to
	 * the head of the queue, others to its end. The handler, if given, is
	 * informed that the task has been queued.
	 *
	 * @param task the send task information
	 * @param priority not used
	 */
	public final void enqueue(CommandTask task, boolean priority) {
		if (task != null) {
			// Make sure manager is ready
			open();
			if (closed) return;

			// Queue the task
			synchronized (lock) {
				// Positive task.priority jumps the queue. The priority argument is ignored.
				if (task.priority > 0)
					requestQueue.insertElementAt(task, 0);
				else
					requestQueue.addElement(task);
			}

			// Wake up receive thread on state change
			if (receiveWorker == null)
				receiveWorker = startWorker(2);
			else
				receiveWorker.wake();

			// Update context - command has been queued up for executuion
			if (task.handler != null)
				task.handler.handleResponse(null, 15, null, task.context);
		}
	}

	private synchronized void openSocket(String url) throws IOException {
		try {
			SocketConnection socket = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
			this.connection = socket;
			this.outputStream = ((OutputConnection)socket).openOutputStream();
			this.inputStream = ((InputConnection)socket).openInputStream();
		}
		catch (Exception e) {
			String msg = getClass() + " openPersistentSocket: Failed to open the socket";
			closeStreams();
			throw e;
		}
	}

	private synchronized void closeStreams() throws IOException {
		try {
			if (outputStream != null) {
				this.outputStream.close();
			}
			if (inputStream != null) {
				this.inputStream.close();
			}
			if (connection != null) {
				this.connection.close();
			}
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			// Fields are cleared even when a close throws, so canReuse and prepareConnection then
			// see no open stream.
			connection = null;
			inputStream = null;
			outputStream = null;
		}
	}

	private synchronized void releaseIfIdle() {
		// An empty queue closes the socket now. Otherwise the close is deferred and retried after
		// the next mode 3 exchange.
		if (requestQueue != null && requestQueue.size() == 0) {
			try {
				awaitingFlush = false;
				closeStreams();
			}
			catch (IOException ie) {
			}
		}
		else {
			awaitingFlush = true;
		}
	}

	/**
	 * Sends a request over the connection mode of the task.
	 * 
	 * @param request the request bytes, null for GET
	 * @param task the task being sent
	 * @param feedback receives status code, location, reset flag and content encoding
	 */
	private byte[] sendRequest(byte[] request, CommandTask task, Object[] feedback) throws IOException {
		int retries = 1;
		byte[] response = null;

		String url = task.url;
		String resolvedUrl = null;
		// With retries starting at 1 the body runs exactly once.
		while (retries-- > 0) {
			String[] ref = new String[3]; // parsed url parts
			try {
				// start connection here for plain socket
				switch (task.mode) {
				case 1:
				case 2:
				case 3:
					this.prepareConnection(task, url, ref);
					break;
				default:
					// HTTP modes use the resolved address
					resolvedUrl = this.prepareConnection(task, url, ref);
					if (!MailUtils.isEmpty(resolvedUrl))
						url = resolvedUrl;
					break;
				}
			}
			catch (SecurityException sex) {
				throw sex;
			}
			catch (Exception ex) {
				throw ex;
			}

			String contentType = task.contentType;
			if (contentType != null && !contentType.equals("")) {
				// Make sure directly assigned content-types get inserted
				if (task.headers == null)
					task.headers = new Hashtable();
				task.headers.remove("Content-Type");
				task.headers.put("Content-Type", contentType);
			}

			String httpMode = (request == null) ? "GET" : "POST";

			try {
				if (!Navigator.instance.isReady()) Navigator.instance.initialize();

				switch (task.mode) {
				case 0:
				case 4:
					response = this.sendOverHttp(request, httpMode, url, task, feedback);
					break;

				case 1:
				case 2: {
					// HTTP request written by hand over the socket
					byte[] headers = buildHeaders(request == null ? 0 : request.length, httpMode, url, ref, task);
					byte[] data;
					if (request != null) {
						data = new byte[headers.length + request.length];
						System.arraycopy(headers, 0, data, 0, headers.length);
						System.arraycopy(request, 0, data, headers.length, request.length);
					}
					else {
						data = headers;
					}
					response = this.sendOverSocket(data, task, feedback);
				}
					break;

				case 3: {
					int arrived = -1;
					InputStream in = inputStream;
					OutputStream out = outputStream;

					// Inform the GUI
					if (task.handler != null) {
						task.handler.handleResponse(null, 25, null, task.context);
					}

					// Mode 3 writes the raw bytes with no HTTP framing. Its reply has no length,
					// so readResponse reads it by line rules.
					out.write(request);
					out.flush();

					// Read response from socket 
					response = this.readResponse(in, arrived, task);

					if (awaitingFlush) releaseIfIdle();
				}
					break;

				default:
					throw new RuntimeException("Unsupported connection mode");
				}
			}
			catch (Throwable e) {
				resetOnError();
				throw e;
			}
			finally {
				if (!Navigator.instance.isReady()) Navigator.instance.updateStatus(false, "by finally in sendRequest");
			}

			int status = feedback[0] == null ? 0 : ((Integer)feedback[0]).intValue();
			// feedback[2] means "drop the connection", not "send again". sendOverHttp always sets
			// it, so HTTP modes always reset after a request.
			boolean retry = feedback[2] != null;
			if (!retry) {
				// A logout also resets the connection
				MessageTemplate tem = task.templates[0];
				if (tem != null && tem instanceof ClientMsg) {
					ClientMsg msg = (ClientMsg)tem;
					retry = msg.isLogout();
				}
			}
			if (retry)
				resetOnError();
		}
		return response;
	}

	private static byte[] buildHeaders(int size, String httpMode, String url, String[] ref, CommandTask task) {
		// Modes 1 and 6 put only the path in the request line. Mode 2 sends the absolute url, as a
		// gateway expects.
		boolean basicMode = (task.mode == 1 || task.mode == 6);

		String resource = (basicMode) ? ref[2] : url;
		StringBuffer sb = new StringBuffer(
				httpMode + " " + resource + " HTTP/1.1\r\n"
				+ "Host: " + ref[1] + "\r\n"
				+ "User-Agent:" + "\"Profile/MIDP-2.0 Configuration/CLDC-1.0\"" + "\r\n"
				+ "Accept: " + task.contentType + "\r\n"
		);

		if ("POST".equals(httpMode)) {
			StringBuffer hdr = new StringBuffer();

			boolean matchType = (task.kind == 5);

			if (matchType) sb.append("Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n");

			sb.append("Content-Language: en-US\r\n")
			.append("Content-Length: " + size + "\r\n");
		}
		else if ("GET".equals(httpMode)) {
		}

		if (task.mode == 2)
			sb.append("Proxy-Connection: Keep-Alive\r\n");
		else
			sb.append("Connection: Keep-Alive\r\n");

		// work through any custom headers to insert
		String key;
		if (task.headers != null) {
			Enumeration hdr = task.headers.keys();
			while (hdr.hasMoreElements()) {
				key = (String)hdr.nextElement();
				String v = (String)task.headers.get(key);
				sb.append(key).append(": ").append(v).append("\r\n");
			}
		}
		// The blank line ends the header block. The caller appends any body directly after it.
		sb.append("\r\n");
		return sb.toString().getBytes();
	}

	public final void closeIfStale(OperationHost host, String url, short apiMode, short socketMode) {
		if (canReuse(host, url, apiMode, socketMode)) {
			try {
				closeStreams();
			}
			catch (IOException ie) {
			}
		}
	}

	public final boolean canReuse(OperationHost client, String url, short apiMode, short socketMode) {
		// Reuse needs an open stream in the same mode. available() throws on a stream the peer has
		// already dropped.
		boolean ready = (inputStream != null && (socketMode == connMode));
		if (ready) {
			try {
				inputStream.available();
			}
			catch (IOException e) {
				ready = false;
			}
		}
		// Mode 6 connections are bound to the host that opened them.
		if (ready && apiMode == 6 && client != lastTarget) {
			ready = false;
		}
		if (ready) {
			// Has anything changed?
			String k = resolveAddress(url, socketMode, new String[3]);
			if (k == null) ready = connKey == null; else ready = k.equals(connKey);
		}
		return ready;
	}

	/**
	 * Called prior to sending an http/s or socket request.
	 * 
	 * @param task
	 * @param url
	 * @param ref
	 * @return the address to use for HTTP modes, null for socket modes
	 * 
	 * @throws IOException
	 */
	private String prepareConnection(CommandTask task, String url, String[] ref) throws IOException {
		short newConnMode = task.mode;

		String newConnKey = resolveAddress(url, newConnMode, ref);

		boolean changed = false;

		// Has anything changed?
		if (connKey != null && !connKey.equals(newConnKey)) {
			changed = true;
		}

		// Standard email commands need the same host as the open connection
		if (!changed && task.kind == 6)
			changed = (lastTarget != task.host);

		// Cleanup if either range or settings changed
		if (changed)
			closeStreams();
		else if (newConnMode != connMode)
			resetOnError();
		else if (((ClientMsg)task.templates[0]).isNoop())
			closeStreams();

		// Reuse same connection if mode or contact unchanged and wasn't closed
		if (newConnMode == connMode) {
			// A socket whose stream still answers available() is reused as is. A dead one is
			// closed and reopened below.
			if (connMode == 2
					|| connMode == 1
					|| connMode == 3) {
				try {
					if (inputStream != null) {
						inputStream.available();
						return null;
					}
				}
				catch (IOException ie) {
					resetOnError();
				}
			}
		}
		connMode = newConnMode;
		connKey = newConnKey; // resolved url or null
		lastTarget = task.host;

		// HTTP modes open a connection per request in sendOverHttp, so only the address is
		// returned here.
		switch (connMode) {
		case 0:
		case 4:
			return newConnKey; // new url to use
		case 1:
		case 2:
		case 3:
			openSocket(newConnKey);
			return null;
		default:
			throw new IllegalArgumentException("Unsupported connection mode");
		}
	}

	private void resetOnError() {
		try {
			// Mode 4 has no persistent stream, so nothing is closed for it.
			switch (connMode) {
			case 0:
			case 1:
			case 2:
			case 3:
				closeStreams();
				break;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Resolves the address to determine how to send the request
	 * It sets up the values in ref[] and returns the destination url to use
	 */
	private final synchronized static String resolveAddress(String url, short socketMode, String[] ref) {
		String key = socketMode + ":" + url;
		if (resolvedAddresses.containsKey(key)) {
			String cached = (String)resolvedAddresses.get(key);
			String[] tokens = (String[])resolvedHeaders.get(key);
			// Fills the caller's ref from the cache. The cache holds its own copy (taken below),
			// so later edits by a caller cannot alter it.
			System.arraycopy(tokens, 0, ref, 0, ref.length);
			return cached;
		}

		String resolved;
		// Mode 0 uses the url as is and leaves ref unparsed.
		if (socketMode == 0) {
			resolved = url;
		}
		else {
			MailUtils.parseUrl(url, ref);
			switch (socketMode) {
			case 1:
				resolved = (ref[1].indexOf(":") == -1) ? "socket://" + ref[1] + ":80" : "socket://" + ref[1];
				break;
			case 2:
				resolved = emailapp.mail.MailUtils.pickServer(noProxySocketUrls);
				break;
			case 3:
				resolved = "socket://" + ref[1];
				break;
			case 4:
				if (url.indexOf("https") == -1) {
					// path goes in url and port in host portion unless colon
					String path = "";
					if (!MailUtils.isEmpty(ref[2]) && !ref[2].equals("/"))
						path = ref[2];
					int at = ref[1].indexOf(":");
					String host = ref[1];
					if (at > -1)
						host = host.substring(0, at);
					resolved = "https://" + host + ":443" + path;
					break;
				}
				resolved = url;
				break;
			default:
				throw new IllegalArgumentException("Unsupported connection mode");
			}
		}

		// keep track of url broken up
		String[] tokens = new String[ref.length];
		System.arraycopy(ref, 0, tokens, 0, ref.length);

		// remember these resolved parts
		resolvedHeaders.put(key, tokens);
		resolvedAddresses.put(key, resolved);

		return resolved;
	}

	private byte[] sendOverHttp(byte[] data, String httpMode, String url, CommandTask task, Object[] feedback) throws IOException {
		// Initialize objects
		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		byte[] response = null;
		int mode = "POST".equals(httpMode) ? Connector.READ_WRITE : Connector.READ;

		try {
			conn = (HttpConnection)Connector.open(url, mode, true);

			// Inform the GUI
			if (task.handler != null)
				task.handler.handleResponse(null, 25, null, task.context);

			// Open connecton to the server and send headers
			conn.setRequestMethod(httpMode);
			conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Accept", task.contentType);
			if ("POST".equals(httpMode)) {
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setRequestProperty("Content-Type", task.contentType);
			}
			else if ("GET".equals(httpMode)) {
			}

			if (task.headers != null) {
				Enumeration headers = task.headers.keys();
				while (headers.hasMoreElements()) {
					String key = (String)headers.nextElement();
					conn.setRequestProperty(key, (String)task.headers.get(key));
				}
			}

			out = ((OutputConnection)conn).openOutputStream();
			out.write(data);

			// Inform the GUI
			if (task.handler != null)
				task.handler.handleResponse(null, 40, null, task.context);

			in = ((InputConnection)conn).openInputStream();

			int length;
			int status;
			status = conn.getResponseCode();
			length = (int)((ContentConnection)conn).getLength();

			// Icons are freed before reading a body over 50000 bytes. A length of -1 (unknown)
			// does not trigger this.
			if (length > 50000)
				MailUtils.releaseIcons();

			feedback[0] = new Integer(status);

			// Body is only read for 200 (OK); any other status fails the request
			if (status == HttpConnection.HTTP_OK) {
				response = readResponse(in, length, task);
			}
			else throw new IOException("HTTP status " + status);

			// set flag in response - sendRequest checks it and resets
			feedback[2] = new Boolean(true);

			feedback[1] = conn.getHeaderField("Location");

			feedback[3] = conn.getHeaderField("Content-Encoding");
			// Falls back to an alternative header when Content-Encoding is absent or empty.
			if (MailUtils.isEmpty((String)feedback[3]))
				feedback[3] = conn.getHeaderField("Oz-Content-Encoding");
		}
		catch (Throwable t) {
			String msg = getClass() + " sendOverPlainHttp: Throwable Caught:";
			throw t;
		}
		finally {
			// Close readers and connections
			if (in != null) in.close();
			if (out != null) out.close();
			if (conn != null) conn.close();
		}
		return response;
	}

	/**
	 * Reads response from the inputStream. With an unknown length (-1) it reads
	 * what is available until the last line ends the IMAP or POP3 response.
	 * 
	 * @param in
	 * @param length
	 * @param task
	 */
	private byte[] readResponse(InputStream in, int length, CommandTask task) throws IOException {
		byte[] response;

		if (length == -1) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Blocks until the first byte arrives, so that available() afterwards reflects data
			// that is actually in flight. At least one more read is made, so the end of the reply
			// is checked even when nothing more has arrived yet.
			out.write(in.read());
			int avail = Math.max(1, in.available());
			while (avail > 0) {
				byte[] bytes = new byte[avail];
				int count = in.read(bytes);
				if (count != -1) out.write(bytes, 0, count);
				avail = in.available();

				if (avail <= 0) {
					// Keep reading while the last line does not end the response
					bytes = out.toByteArray();
					boolean incomplete;
					MessageTemplate tem = task.templates[0];
					if (tem != null) {
						ClientMsg msg = (ClientMsg)tem;
						if (msg.getKind() == 6) {
							if (!msg.isEmpty()) {
								int len = bytes.length - CRLF.length; // last line
								if (!MailUtils.matchesAt(bytes, len, CRLF)) {
									incomplete = true;
								}
								else if (!MailUtils.matchesAt(bytes, 0, CONTINUATION_MARK) // continuation
										&& !MailUtils.matchesAt(bytes, 0, BYE_LINE)) { // timed out!
									String tag = msg.getTag();
									String targetCode = tag + " ";
									byte[] token = targetCode.getBytes();
									// Finds the start of the last line by searching backwards for
									// the CRLF before the final one. For "* 3 EXISTS\r\na1 OK
									// done\r\n" the index lands on the "\r" after "EXISTS", and
									// adding 2 gives the "a" of "a1". With no earlier CRLF (-1)
									// the buffer is a single line starting at 0.
									int index = MailUtils.lastIndexOfBytes(CRLF, len - 1, bytes); // back up from CRLF at line end
									index = (index == -1) ? 0 : index + CRLF.length; // actually start of line
									// The reply is complete only when its last line starts with
									// the command tag and a space, e.g. "a1 ". Untagged lines keep
									// the loop reading.
									incomplete = !MailUtils.matchesAt(bytes, index, token);
								}
								else {
									incomplete = false;
								}
							}
							else {
								incomplete = false;
							}
						}
						else if (msg.getKind() == 7) {
							int len = bytes.length - CRLF.length; // last line
							if (!MailUtils.matchesAt(bytes, len, CRLF)) {
								incomplete = true;
							}
							else {
								int index = MailUtils.lastIndexOfBytes(CRLF, len - 1, bytes); // back up from CRLF at line end
								index = (index == -1) ? 0 : index + CRLF.length; // actually start of line
								String line = new String(bytes, index, bytes.length - index);
								// A last line whose fourth character is a space, as in "250 OK",
								// ends the reply. A dash there, as in "250-more", keeps reading.
								incomplete = line.charAt(3) != ' ';
							}
						}
						else {
							incomplete = false;
						}
					}
					else {
						incomplete = false;
					}
					// Forcing avail to 1 makes the next pass allocate one byte and block in read()
					// until the server sends more, so an incomplete reply is never returned early;
					// a connection closed before the reply is complete fails.
					if (incomplete && count == -1) throw new IOException("Remote side has closed the connection");
					if (incomplete) avail = 1;
				}
			}
			response = out.toByteArray();
		}
		else {
			//Read fixed bytes, growing the buffer only as data arrives
			if (length < 0) throw new IOException("Invalid content length");
			// The buffer is capped at 8 KB instead of trusting the advertised length. For a length
			// of 100000 the body is read in at least 13 chunks. A length of 0 skips the loop and
			// returns an empty array.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[Math.min(length, 8192)];
			int remaining = length;
			while (remaining > 0) {
				int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (count == -1) throw new IOException("Remote side has closed the connection");
				out.write(chunk, 0, count);
				remaining -= count;
			}
			response = out.toByteArray();
		}
		return response;
	}

	/**
	 * Sends byte data using the open socket streams and reads the HTTP response
	 * 
	 * @param requestBody
	 * @param task
	 * @param feedback
	 * @return the response body
	 */
	private byte[] sendOverSocket(byte[] requestBody, CommandTask task, Object[] feedback) throws IOException {
		int contentLength = -1;
		InputStream in = inputStream;
		OutputStream out = outputStream;

		out.write(requestBody);
		out.flush();

		// Update UI
		if (task.handler != null)
			task.handler.handleResponse(null, 40, null, task.context);

		MailUtils.flushIcons();

		byte[] response = null;

		// Parse Http response headers
		String headers = null;

		StringBuffer buf = new StringBuffer(256);
		int b = -1;

		// Read up to the blank line that ends the headers
		while ((b = in.read()) != -1) {
			buf.append((char)b);
			String lx = buf.toString();
			if (lx != null) {
				// The whole buffer is rechecked after every byte. Either a CRLF CRLF or a LF LF
				// blank line ends the header block.
				if (lx.endsWith("\r\n\r\n") || lx.endsWith("\n\n")) {
					headers = lx;
					break;
				}
			}
		}
		if (b == -1) throw new IOException("Remote side has closed the connection");

		String lowerHeaders = headers.toLowerCase();
		String head;
		if ((head = findHeader("content-length", lowerHeaders, headers)) != null) {
			contentLength = Integer.parseInt(head);
		}
		feedback[1] = findHeader("location", lowerHeaders, headers);
		feedback[3] = findHeader("content-encoding", lowerHeaders, headers);
		if (MailUtils.isEmpty((String)feedback[3]))
			feedback[3] = findHeader("oz-content-encoding", lowerHeaders, headers);

		// READ RESPONSE
		response = readResponse(in, contentLength, task);

		// Keep connection alive only with a known length and keep-alive semantics
		boolean keepalive = (lowerHeaders.startsWith("http/1.1") && lowerHeaders.indexOf("connection: close") == -1)
				|| (lowerHeaders.indexOf("connection: keep-alive") != -1);
		// Without Content-Length the body end is found by the line rules in readResponse. Such a
		// socket is never reused; setting feedback[2] makes sendRequest close it.
		keepalive &= (contentLength != -1);
		if (!keepalive)
			feedback[2] = new Boolean(true);

		// Recover result code from headers
		if (lowerHeaders.length() >= 12) {
			// The status code is taken from fixed offsets of the status line. "HTTP/1.1 200 OK"
			// gives "200" at positions 9 to 11. Header text shorter than 12 characters is reported
			// as 500.
			String str = lowerHeaders.substring(9, 12);
			int val = Integer.parseInt(str);
			feedback[0] = new Integer(val);
		}
		else {
			feedback[0] = new Integer(500);
		}

		return response;
	}

	private static String findHeader(String key, String hdr, String hdrCopy) {
		key += ": ";
		int start;
		if ((start = hdr.indexOf(key)) != -1) {
			int cr = hdr.indexOf("\r", start);
			int lf = hdr.indexOf("\n", start);
			// one of these may be missing (-1) when lines end with a bare LF
			int end = (cr == -1) ? lf : ((lf == -1) ? cr : Math.min(cr, lf));
			// Indexes found in the lowercased copy are applied to the original text, so the value
			// keeps its case. The value starts right after "key: ".
			return hdrCopy.substring(start + key.length(), end);
		}
		else {
			return null;
		}
	}

	static void runKeepAlive(TransportManager tm, ConnectionWorker worker) {
		while (!worker.stopped) {
			try {
				// Drop the oldest queued response
				if (!tm.responseQueue.isEmpty()) {
					BaseResponse response = (BaseResponse)tm.responseQueue.firstElement();
					tm.responseQueue.removeElement(response);
				}

				// If the receive worker is stuck on a request for too long, fail it and restart the worker
				if (!worker.stopped) {
					if (tm.receiveWorker != null && tm.receiveWorker.lastActive != 0) {
						// 2 * 60 * 1000 = 120000 ms. The head request is reported with 2001 and
						// removed, then the worker is replaced.
						if (System.currentTimeMillis() - tm.receiveWorker.lastActive > 2 * 60 * 1000) {
							CommandTask task = (CommandTask)tm.requestQueue.firstElement();
							tm.completeRequest(task);
							if (tm.receiveWorker != null) tm.receiveWorker.stop();
							tm.receiveWorker = tm.startWorker(2);
						}
					}
				}

				if (!worker.stopped) {
					if (tm.responseQueue.isEmpty()) {
						// This is only reached with an empty response queue, so the wait is always
						// 10000 ms.
						worker.waitFor(tm.responseQueue.isEmpty() ? 10000 : 200);
					}
				}
			}
			catch (Throwable t) {
			}
		}
	}

	static void runSendLoop(TransportManager tm, ConnectionWorker worker) {
		byte[] request = null;
		while (!worker.stopped) {
			CommandTask task = null;
			int error = -1;

			try {
				if (!tm.requestQueue.isEmpty()) {
					Thread.sleep(200);

					// A new head of the queue starts a new request, otherwise the current one is sent again
					if (tm.activeRequest != (CommandTask)tm.requestQueue.firstElement()) {
						task = (CommandTask)tm.requestQueue.firstElement();
						request = null;
						tm.activeRequest = task;
					}
					else {
						task = tm.activeRequest;
					}

					worker.lastActive = System.currentTimeMillis();

					if (request == null) {
						//Encoding of the task as a template
						try {
							request = MessageTemplate.encode(task.templates, task.kind);
						}
						catch (Throwable t) {
							request = null;
							// On OutOfMemoryError icons are released and encoding is tried once
							// more. A second failure reports 2010, then falls to the empty-request
							// path.
							if (t instanceof OutOfMemoryError) {
								MailUtils.releaseIcons();
								try {
									request = MessageTemplate.encode(task.templates, task.kind);
								}
								catch (Throwable tx) {
									task.host.onResult(2010, "", null, task.context, task);
									request = null;
								}
							}
						}
					}

					if (request == null) {
						//Notify that unsupported action happened
						error = 2004;
						throw new IllegalArgumentException("Unsupported transaction, empty send message");
					}

					// Send the request over the connection
					boolean failed = false;
					String response = null;
					try {
						// Only kinds 5, 6 and 7 go over the wire. Other kinds complete at once
						// with a null response.
						if (task.kind == 5
						|| task.kind == 6
						|| task.kind == 7) {
							Object[] feedback = new Object[4];
							byte[] data = tm.sendRequest(request, task, feedback);
							String text = MailUtils.decodeUtf8(data, 0, data.length);

							// Inform the GUI
							if (task.handler != null)
								task.handler.handleResponse(null, 60, null, task.context);
							response = text;
						}
					}
					catch (Throwable t) {
						int code = 0;
						// OutOfMemoryError skips the retry logic and is reported as 2010 by the
						// outer catch.
						if (t instanceof OutOfMemoryError) throw t;
						failed = true;
						// in flight abort?
						if (!worker.stopped) {
							if (t instanceof IOException && t.toString().indexOf("HTTP") > -1) {
								// Error code is task.code plus 200202; task.code "3" gives 200205.
								// A non-numeric task.code throws NumberFormatException.
								code = Integer.parseInt(task.code) + 200202;
							}
							else if (t instanceof SecurityException) {
								code = 2008;
							}

							boolean retry;
							switch (task.kind) {
							case 6:
								retry = ((ClientMsg)task.templates[0]).isEmpty();
								break;
							case 7:
								retry = ((ClientMsg)task.templates[0]).isNoop();
								break;
							default:
								retry = true;
								break;
							}
							// Kind 6 gets retries only for an empty message, kind 7 only for a
							// noop, and other kinds always. At most 3 retries are made;
							// task.retries counts them across passes.
							if (task.retries < (retry ? 3 : 0)) {
								task.retries++;
								retry = true;
							}
							else {
								retry = false;
							}
							if (!retry) {
								error = 2009;
								code = 2009;
							}
							// An HTTP IOException, a SecurityException or an exhausted budget ends
							// the task with that code. With code 0 and budget left, the task stays
							// at the head of the queue and its encoded bytes are sent again on the
							// next pass.
							if (code != 0) {
								error = code;
								throw t;
							}
							if (!retry) {
								error = 2003;
								throw t;
							}
						}
					}

					if (!failed && !worker.stopped) {
						ServerResponse sresponse = null;
						if (response != null && response.length() > 0) {
							MessageTemplate[] templates = task.templates;
							// The array cast needs templates to have been created as a
							// ClientMsg[]; a MessageTemplate[] holding ClientMsg objects would
							// throw ClassCastException.
							sresponse = (templates[0] instanceof ClientMsg) ? new ServerResponse(response, (ClientMsg[])templates) : null;
						}
						System.gc();

						// Inform the GUI
						if (task.handler != null)
							task.handler.handleResponse(null, 80, null, task.context);

						tm.activeRequest = task;

						// Send the response object to its host
						if (task.host != null) {
							task.host.onResult(0, "", sresponse, task.context, task);
						}
						System.gc();

						// Active has been completed.
						tm.activeRequest = null;

						// Remove the request from the requestQueue
						tm.removeRequest(task);
					}
				}
				else {
					request = null;
				}
			}
			catch (Throwable t) {
				tm.activeRequest = null;

				if (t instanceof OutOfMemoryError) error = 2010;

				if (t instanceof IOException) {
					// Any IOException reaching here replaces the earlier error with the task.code
					// based value. Without an error, the host gets 2009.
					error = Integer.parseInt(task.code) + 200202;
				}

				if (task != null) {
					tm.removeRequest(task);
					if (task.host != null) {
						try {
							task.host.onResult((error != -1) ? error : 2009, "", null, task.context, task);
						}
						catch (Exception e) {
						}
					}
				}
			}

			if (!worker.stopped) {
				// Zero marks the worker idle, so the two-minute check in runKeepAlive does not
				// fire between requests.
				worker.lastActive = 0;
				if (!worker.stopped && tm.requestQueue.isEmpty()) {
					worker.waitFor(0);
				}
			}
		}
	}
}
