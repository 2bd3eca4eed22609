/*
 * Turns one queued job at a time into an HTTP request on a worker thread and routes the reply to a
 * document parse, the activity log or a proxy Response. Queue methods store pending, requestMode
 * and pendingResponse under the object lock and notify; run takes the job and calls
 * performRequest. requestMode 0 is a document request, 1 an activity post, 3 a fetch, 4 a proxy
 * GET and 5 the post of a proxy reply, which readProxyResponse queues itself. stop and cancel
 * close the live connection from other threads to abort a request.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Background network thread: document requests, resource fetches, activity posts
// and proxy requests. At most one request is pending at a time.
public final class NetworkLoader implements Runnable
{
    /**
     * run keeps looping only while this refers to its own thread, so stop ends the loop by setting
     * it to null and a later start can create a new thread.
     */
    private Thread thread;
    /**
     * Set by cancel to stop the request in flight and hide its error. It is cleared at the end of
     * each loop pass.
     */
    private volatile boolean stopped;
    /**
     * pending, requestMode and pendingResponse form one job; they are written and taken together
     * under the object lock, and while pending is non-null every queue method refuses new work.
     */
    private Link pending;
    private int requestMode;
    private Response pendingResponse;

    private App app;
    public String serverUrl;
    private String handsetId;
    private String clientId;
    private String sessionId;
    private MmlDocument doc;
    /**
     * When set, parseDocument fills this document instead of a new one; the document and proxy
     * queue methods clear it, as do stop and cancel.
     */
    public MmlDocument nextDoc = null;
    private HttpConnection connection;
    private InputStream input;
    public BrowserCanvas screen = null;
    public String text;
    /**
     * Together with mode this records the server request in flight, so stop can save it in queued
     * while the app is paused and start can reissue it.
     */
    public Link lastRequest = null;
    public Link queued = null;
    /**
     * Opened through the platform after each request and whenever the loop wakes with no job.
     */
    public String redirectUrl = null;
    public int mode = 0;
    public String agentVersion = null;

    public NetworkLoader(App app) {
        this.app = app;
        this.serverUrl = app.getAppProperty("Server-URL");
        this.handsetId = app.getAppProperty("Handset-Id");
        // The client id is read or created in the record store once, here.
        this.clientId = loadUid();
        this.doc = null;
    }

    public synchronized void start() {
        if (this.thread == null) {
            // A request saved by stop while paused is resumed first, with the mode saved at that
            // time; if a thread already exists, start does nothing and the saved request waits.
            if (this.queued != null) {
                this.pending = this.queued;
                this.requestMode = this.mode;
                this.queued = null;
            }
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public synchronized void wake() {
        notify();
    }

    public synchronized void stop() {
        // While paused the last server request is kept for start; otherwise any saved request is
        // dropped.
        if (this.app.paused) {
            this.queued = this.lastRequest;
            this.requestMode = this.mode;
        } else {
            this.queued = null;
        }
        // Clearing thread makes run leave its loop after the current pass; closing input and
        // connection aborts a blocking read on the worker thread, and notify wakes it if it is
        // waiting.
        this.thread = null;
        this.pending = null;
        this.nextDoc = null;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Throwable th) {
            } finally {
                this.input = null;
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Throwable th2) {
            } finally {
                this.connection = null;
            }
        }
        notify();
    }

    public synchronized void cancel() {
        // Unlike stop, the thread keeps running; stopped hides the error for the aborted request
        // and makes performRequest give up if the connection had not been opened yet.
        this.stopped = true;
        this.pending = null;
        this.nextDoc = null;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Throwable th) {
            } finally {
                this.input = null;
            }
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Throwable th2) {
            } finally {
                this.connection = null;
            }
        }
    }

    // ── queue* – submit work to the background thread ────────────────────────────

    public synchronized boolean queueProxyRequest(BrowserCanvas screen, String url, String title) {
        if (this.pending == null) {
            this.requestMode = 4;
            // The Response records the canvas and title that readProxyResponse later uses for the
            // mode-5 post of the reply.
            this.pending = new Link(null, url, null, false);
            this.nextDoc = null;
            this.pendingResponse = new Response(null);
            this.pendingResponse.screen = screen;
            this.pendingResponse.title = title;
            notify();
            return true;
        }
        return false;
    }

    public synchronized boolean queueFetch(String url) {
        if (this.pending == null) {
            this.requestMode = 3;
            this.pending = new Link(null, url, null, false);
            notify();
            return true;
        }
        return false;
    }

    public synchronized boolean queueDocumentRequest(boolean isPartial, BrowserCanvas screen, String url, String formEncoded, String queryString, boolean isChevron) {
        if (this.pending == null) {
            this.requestMode = 0;
            // A partial request builds the Link without formEncoded; the other constructor carries
            // it as well.
            if (isPartial) {
                this.pending = new Link(screen, url, queryString, isChevron);
            } else {
                this.pending = new Link(screen, url, formEncoded, queryString, isChevron);
            }
            this.nextDoc = null;
            notify();
            return true;
        }
        return false;
    }

    // ── run – background thread loop ─────────────────────────────────────────────

    public final void run() {
        Thread t = Thread.currentThread();
        while (this.thread == t) {
            Link linkToProcess;
            int processMode;
            Response responseToSave;
            // The job is taken and cleared in one locked step, so a queue call from another thread
            // is neither lost nor run twice.
            synchronized (this) {
                linkToProcess = this.pending;
                processMode = this.requestMode;
                responseToSave = this.pendingResponse;
                this.pending = null;
                this.pendingResponse = null;
            }
            if (linkToProcess != null) {
                try {
                    this.lastRequest = null;
                    // Only performRequest sets lastRequest; clearing it after success means stop
                    // while paused saves only a request that is in flight or that failed.
                    System.gc();
                    performRequest(linkToProcess, processMode, responseToSave);
                    this.lastRequest = null;
                    // Only a Link with a context resumes that canvas's document; a failure skips
                    // resumeLoad.
                    if (linkToProcess.context != null) {
                        linkToProcess.context.document.resumeLoad(linkToProcess);
                    }
                } catch (Throwable th) {
                    // No message is shown for a cancelled request, after stop, or while
                    // requestMode is 1.
                    if (!this.stopped && this.thread != null && this.requestMode != 1) {
                        this.app.showMessage(ResourceManager.getText(53) + "\n\nThe network is not responding.");
                    }
                } finally {
                    if (linkToProcess != null && linkToProcess.context != null) {
                        // Key input is re-enabled for any request with a context, whether it
                        // succeeded or failed.
                        GameCanvas.ignoreKeys = false;
                    }
                }
            } else {
                // woken with no request: a platform request set before wake is opened now
                launchPlatformRequest();
            }
            if (this.thread == t) {
                synchronized (this) {
                    // The wait is skipped when a job arrived during the request, such as the
                    // mode-5 post from readProxyResponse or a chained activity post, so that job
                    // runs at once without a notify.
                    if (this.pending == null) {
                        try {
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // stopped is cleared only after the pass, so a cancel covers the whole request it
            // interrupted but not the next one.
            this.stopped = false;
        }
    }

    // ── performRequest – HTTP roundtrip for one item ──────────────────────────────

    private void performRequest(Link link, int mode, Response response) throws Throwable {
        // input and connection are fields so that stop and cancel on other threads can close them
        // mid-request.
        this.input = null;
        this.connection = null;
        DataInputStream in = null;
        String baseUrl = null;
        try {
            baseUrl = this.serverUrl;
            StringBuffer buffer = new StringBuffer();
            // Only link kinds 0 and 1 build a URL and query here; for modes 3 and 4 link.url is
            // used unchanged and the buffer stays empty.
            if (link.kind == 0 || link.kind == 1) {
                this.lastRequest = link;
                this.mode = mode;
                if (mode == 3 || mode == 4) {
                    baseUrl = link.url;
                } else {
                    if (link.kind == 0) {
                        if (this.sessionId != null) {
                            baseUrl = baseUrl + this.sessionId;
                        }
                        if (!baseUrl.endsWith("/") && !link.url.startsWith("/")) {
                            baseUrl = baseUrl + "/";
                        }
                        baseUrl = baseUrl + link.url;
                        buffer.append("vers=");
                    } else if (link.kind == 1) {
                        if (this.sessionId != null) {
                            baseUrl = baseUrl + this.sessionId;
                        }
                        if (!baseUrl.endsWith("/")) {
                            baseUrl = baseUrl + "/";
                        }
                        baseUrl = baseUrl + "q.mml";
                        buffer.append("h=").append(this.handsetId);
                        if (link.title == null) {
                            buffer.append("&q=");
                        } else {
                            buffer.append("&q=").append(link.title);
                        }
                        buffer.append("&vers=");
                    }
                    // Both kinds end with the MML version; a non-null label is then appended as a
                    // further raw query fragment.
                    buffer.append(App.mmlVersion);
                    if (link.label != null) {
                        buffer.append("&").append(link.label);
                    }
                }
            }
            String relativePath;
            // Modes 0 and 3 post a fixed form body with a matching Content-length, but only mode 0
            // gets the query buffer and session parameters added to the URL.
            if (mode == 0 || mode == 3) {
                if (mode != 3) {
                    baseUrl = appendSessionParams(baseUrl, buffer);
                }
                relativePath = baseUrl;
                this.connection = (HttpConnection) Connector.open(relativePath);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("X-Client-Version", getAppVersion());
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.connection.setRequestProperty("Content-length", "" + "dumb=0".length());
            } else if (mode == 1) {
                this.connection = (HttpConnection) Connector.open(baseUrl);
                this.connection.setRequestMethod("POST");
            } else if (mode == 4) {
                this.connection = (HttpConnection) Connector.open(baseUrl);
                this.connection.setRequestMethod("GET");
            } else if (mode == 5) {
                // Mode 5 rebuilds a server URL from link.url, which readProxyResponse set to the
                // proxy title, and sends the stored proxy bytes as the body.
                baseUrl = this.serverUrl;
                if (this.sessionId != null) {
                    baseUrl = baseUrl + this.sessionId;
                }
                if (!baseUrl.endsWith("/") && !link.url.startsWith("/")) {
                    baseUrl = baseUrl + "/";
                }
                baseUrl = baseUrl + link.url;
                relativePath = "vers=" + App.mmlVersion;
                String relativePath2 = appendQuery(baseUrl, relativePath);
                this.connection = (HttpConnection) Connector.open(relativePath2);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("X-Client-Version", getAppVersion());
                // When the reply was longer than the bytes kept, a Warning header reports the full
                // length, e.g. length 3000 with 1024 data bytes.
                if (response.length > response.data.length) {
                    this.connection.setRequestProperty("Warning", "299 client \"Truncated length " + response.length + "\"");
                }
            }
            // A cancel that came before the connection was open had nothing to close, so the
            // request stops here.
            if (this.stopped) {
                throw new Exception("Cancelled");
            }
            this.connection.setRequestProperty("X-Medio-User-Agent", "Nimbus/J2ME " + this.handsetId);
            this.connection.setRequestProperty("x-Handset-Model", this.handsetId);
            this.connection.setRequestProperty("X-Client-Id", this.clientId);
            String wapProfile = this.app.getAppProperty("x-wap-profile");
            if (wapProfile != null && wapProfile.length() > 0) {
                this.connection.setRequestProperty("x-wap-profile", wapProfile);
            }
            // Mode 1 posts the logger text; the log is then cleared with true on a 200 or 204 and
            // with false on any other status.
            if (mode == 1) {
                OutputStream out = ((OutputConnection) this.connection).openOutputStream();
                byte[] logBytes = this.app.logger.toText().getBytes();
                out.write(logBytes);
                out.close();
            } else if (mode == 5) {
                OutputStream out2 = ((OutputConnection) this.connection).openOutputStream();
                out2.write(response.data);
                out2.close();
            }
            if (mode == 0 || mode == 3) {
                OutputStream out3 = ((OutputConnection) this.connection).openOutputStream();
                out3.write("dumb=0".getBytes());
                out3.flush();
                out3.close();
            }
            // The input stream is opened before the status is read; a redirect is handed to
            // openLink on the link's canvas, or the home screen when it has none, and logged.
            this.input = ((InputConnection) this.connection).openInputStream();
            int responseCode = this.connection.getResponseCode();
            if (responseCode == 301 || responseCode == 302) {
                String location = this.connection.getHeaderField("Location");
                if (location != null && location.length() > 0) {
                    BrowserCanvas targetCanvas = link.context;
                    if (targetCanvas == null) {
                        targetCanvas = this.app.homeScreen;
                    }
                    this.app.logger.addEntry((byte) 9, "rdr:" + location, true);
                    targetCanvas.openLink(location, null, null);
                }
            } else if (responseCode == 200 || responseCode == 204) {
                if (this.input != null) {
                    // getLength returns -1 when the server sent no length, a case
                    // readProxyResponse handles.
                    int responseLength = (int) ((ContentConnection) this.connection).getLength();
                    // A session header replaces the stored id, which then prefixes every later
                    // server URL.
                    String sessionHeader = this.connection.getHeaderField("X-Session-Id");
                    if (sessionHeader != null) {
                        this.sessionId = sessionHeader;
                    }
                    in = new DataInputStream(this.input);
                    if (mode == 0 || mode == 3 || mode == 5) {
                        parseDocument(link, in, mode);
                    } else if (mode == 1) {
                        this.app.logger.clear(true);
                    } else if (mode == 4) {
                        readProxyResponse(response, in, responseLength);
                    }
                }
            } else {
                if (mode == 1) {
                    this.app.logger.clear(false);
                } else if (mode == 4) {
                    String logUrl = "app:proxy_req_fail(" + baseUrl + ") http:" + responseCode;
                    this.app.logger.addEntry((byte) 7, logUrl, true);
                }
                // Any other status fails the request, so run shows the network message unless it
                // is suppressed.
                throw new Exception("HTTP: " + responseCode + " " + this.connection.getResponseMessage());
            }
        } catch (Throwable th) {
            // A failed proxy GET is logged here as well, so an HTTP error in mode 4 yields two
            // entries, one carrying the status.
            if (mode == 4 && baseUrl != null) {
                String failUrl = "app:proxy_req_fail(" + baseUrl + ")";
                this.app.logger.addEntry((byte) 7, failUrl, true);
            }
            throw th;
        } finally {
            // Cleanup is locked against stop and cancel, which close the same fields.
            synchronized (this) {
                if (this.input != null) {
                    try {
                        this.input.close();
                    } catch (Exception e) {
                    }
                }
                if (this.connection != null) {
                    try {
                        this.connection.close();
                    } catch (Exception e2) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e3) {
                    }
                }
                this.input = null;
                this.connection = null;
            }
            // A platform request set while this request ran is opened after every request, success
            // or failure, and screen is then reset.
            launchPlatformRequest();
            this.screen = null;
        }
        // After a document or proxy post, queue any pending activity data.
        if (mode != 1 && mode != 3 && mode != 4) {
            if (this.app.logger.hasEntries()) {
                queueActivity();
            }
        }
    }

    private boolean launchPlatformRequest() {
        if (this.redirectUrl != null) {
            try {
                // The canvas is hidden before the platform request; if that returns true the app
                // quits, and if it throws, the canvas is shown and repainted again.
                if (this.screen != null) {
                    this.screen.hideNotify();
                }
                if (((MIDlet) this.app).platformRequest(this.redirectUrl)) {
                    this.app.quit();
                }
            } catch (Exception ex) {
                if (this.screen != null) {
                    this.screen.showNotify();
                    ((Canvas) this.screen).repaint();
                }
            }
            // Cleared in every case, so each URL is tried once.
            this.redirectUrl = null;
            return true;
        }
        return false;
    }

    private String appendSessionParams(String url, StringBuffer buffer) {
        // Adds the bundle manifest and the splash page id; e.g. buffer "vers=3" becomes
        // "vers=3&bndls=<manifest>&inad=42" before it joins the URL.
        String manifest = ResourceManager.getInstance().buildManifest();
        if (manifest != null) {
            buffer.append("&bndls=").append(manifest);
        }
        Page signatureProperty = this.app.splashScreen.loadedPage;
        if (signatureProperty != null) {
            buffer.append("&inad=").append(Long.toString(signatureProperty.id));
        }
        if (buffer.length() > 0) {
            url = appendQuery(url, buffer.toString());
        }
        return url;
    }

    private String appendQuery(String url, String param) {
        // 63 is '?': the first parameter opens the query and later ones join with '&'; e.g. "a/b"
        // gives "a/b?vers=3" and "a/b?x=1" gives "a/b?x=1&vers=3".
        return url + (url.indexOf(63) == -1 ? "?" : "&") + param;
    }

    private void parseDocument(Link link, DataInputStream reader, int mode) throws Throwable {
        // A document prepared in nextDoc is filled in place; otherwise a fresh one is used.
        if (this.nextDoc == null) {
            this.doc = new MmlDocument();
        } else {
            this.doc = this.nextDoc;
        }
        try {
            this.doc.load(link, reader, true);
            // Only a fetch triggers loadBundles after the parse.
            if (mode == 3) {
                BundleLoader.getInstance().loadBundles(false);
            }
        } catch (Throwable th) {
            String message = null;
            Object obj = null;
            // A parse failure after stop is dropped silently and after cancel no message appears;
            // in no case is the exception rethrown, so run still resumes the link's document.
            if (this.thread == null) {
                return;
            }
            if (!this.stopped) {
                StringBuffer sb = new StringBuffer();
                sb.append(ResourceManager.getText(53)).append("\n");
                message = sb.toString();
            }
            if (message != null) {
                th.printStackTrace();
                this.app.showMessage(message);
            }
        } finally {
            // Both are cleared whatever the outcome, so the next parse starts from a fresh or
            // newly prepared document.
            this.doc = null;
            this.nextDoc = null;
        }
    }

    public String loadUid() {
        String clientId = null;
        try {
            RecordStore store = RecordStore.openRecordStore("uid", true);
            // The first run stores one record; later runs read record 1, the first id a record
            // store assigns.
            if (store.getNumRecords() == 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(Math.abs(new Random().nextLong()) + new Date().getTime());
                // The id is a random non-negative long plus the current time in ms, written in
                // base 16; e.g. 1000 + 500 gives "5dc".
                clientId = Long.toString(Long.parseLong(sb.toString()), 16);
                byte[] clientIdBuf = clientId.getBytes();
                store.addRecord(clientIdBuf, 0, clientIdBuf.length);
            } else {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    clientId = new String(data);
                }
            }
            store.closeRecordStore();
        } catch (Throwable th) {
        }
        // If the store cannot be used, the id is an empty string, which is still sent as
        // X-Client-Id.
        if (clientId == null) {
            clientId = new String();
        }
        return clientId;
    }

    private String getAppVersion() {
        // The version is read once and cached in agentVersion.
        if (this.agentVersion == null) {
            this.agentVersion = ((MIDlet) this.app).getAppProperty("MIDlet-Version");
        }
        return this.agentVersion;
    }

    public synchronized boolean queueActivity() {
        String ACTIVITY_URL = "activity?";
        // Like the other queue methods it refuses while a job is pending, so an activity post
        // chained after a request is dropped if another job got in first.
        if (this.pending == null) {
            this.requestMode = 1;
            this.pending = new Link(null, ACTIVITY_URL, null, false);
            notify();
            return true;
        }
        return false;
    }


    private synchronized void readProxyResponse(Response response, DataInputStream dis, int contentLen) throws Exception {
        // length keeps the reported size before the cap so the mode-5 post can tell the data was
        // cut; a known length is read exactly, e.g. 3000 reads 1024 bytes.
        response.length = contentLen;
        if (contentLen > 1024) {
            contentLen = 1024;
        }
        if (contentLen < 0) {
            // A reply without a length header (-1) is read to its end, at most 1024 bytes of it.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while (body.size() < 1024 && (b = dis.read()) != -1) {
                body.write(b);
            }
            response.data = body.toByteArray();
        } else {
            response.data = new byte[contentLen];
            dis.readFully(response.data);
        }
        dis.close();
        // The reply is posted back as a mode-5 job that run picks up without waiting; if another
        // job is already pending, the exception fails this proxy request instead.
        if (this.pending == null) {
            this.requestMode = 5;
            this.pending = new Link(response.screen, response.title, null, true);
            this.nextDoc = null;
            this.pendingResponse = response;
            notify();
            return;
        }
        throw new Exception("Proxy response failure");
    }
}
