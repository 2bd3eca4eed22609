package stub.pages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Browser's page server: the maker's server named by the JAD property Server-URL
 * that the Browser (003_ui, app.ui.NetworkLoader) talks to. It listens on 127.0.0.1 and answers
 * the requests the client makes, in the binary forms it reads, encoded by {@link MmlEncoder} from
 * the text sources it holds (a folder, by default stubs/pages):
 * <ul>
 * <li>POST &lt;path&gt;?vers=..&amp;bndls=..&amp;inad=.. (body dumb=0): the page site/&lt;path
 * without .mml&gt;.page as an MML document. "${name}" in a page is filled from the request's query
 * (e.g. ${version}) and ${client}, ${session}, ${host} (this server, as the client named it); a
 * top-level line "redirect LINK" answers 302 with Location LINK, "delay MS" answers after MS
 * milliseconds (a slow network); a page it does not hold answers 404.</li>
 * <li>POST q.mml?h=..&amp;q=..: a results page linking every page of site/ whose text holds all the
 * words of q.</li>
 * <li>POST staticpage/initialize/x.mml?multiple_bndls=1&amp;bndls=ID0000+..: an MML document
 * carrying the bundles &lt;ID&gt;.bundle it holds as BDL records.</li>
 * <li>POST activity? with the activity text: kept per client (X-Client-Id) and printed; GET
 * /activity lists what was received.</li>
 * <li>POST &lt;title&gt;?vers=.. with other bytes (the client's proxy post): a page showing the
 * bytes received.</li>
 * <li>GET &lt;path&gt;: the file site/&lt;path&gt; as it is (a third-party URL for proxy: links).</li>
 * </ul>
 * The first reply to a request without a session sets X-Session-Id; the client then puts the id
 * in front of its paths (/&lt;id&gt;/&lt;path&gt;).
 * <p>
 * Run: java stub.pages.PageServer [port [folder]] (defaults 8480 stubs/pages). In a test: new
 * PageServer(0, folder).start(), then port(); requests() lists the requests received.
 */
public final class PageServer {

    private final int wantedPort;
    private final File dir;
    private final File site;
    private HttpServer http;
    private final Set<String> sessions = new HashSet<String>();
    private int sessionCount;
    /** Activity texts received, in order, each headed by a "client ID:" line. */
    private final List<String> activity = new ArrayList<String>();
    private final List<String> requests = new ArrayList<String>();

    public PageServer(int port, File dir) {
        this.wantedPort = port;
        this.dir = dir;
        this.site = new File(dir, "site");
    }

    public static void main(String[] args) throws Exception {
        PageServer server = new PageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480,
                new File(args.length > 1 ? args[1] : "stubs/pages"));
        server.start();
        System.out.println("page server on http://127.0.0.1:" + server.port() + "/ serving " + server.dir);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The activity texts received so far. */
    public synchronized List<String> activity() {
        return new ArrayList<String>(activity);
    }

    /** The requests received so far ("METHOD URI"). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void serve(HttpExchange ex) {
        try {
            // as sent: a path starting "//" would read as an authority
            String path = ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
            if (path.startsWith("/")) path = path.substring(1);
            String session = null;
            if (path.startsWith("~")) {
                int slash = path.indexOf('/');
                String id = slash < 0 ? path : path.substring(0, slash);
                path = slash < 0 ? "" : path.substring(slash + 1);
                synchronized (this) {
                    if (sessions.contains(id)) session = id;
                }
            }
            Map<String, String> query = query(ex.getRequestURI().toString().replaceFirst("^[^?]*\\??", ""));
            String client = ex.getRequestHeaders().getFirst("X-Client-Id");
            byte[] body = readAll(ex.getRequestBody());
            System.out.println("page server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " client=" + client
                    + " (" + body.length + " bytes)");
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (ex.getRequestMethod().equals("GET")) {
                if (path.equals("activity")) {
                    StringBuilder all = new StringBuilder();
                    for (String a : activity()) all.append(a);
                    reply(ex, 200, "text/plain", all.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    File f = new File(site, path);
                    if (path.length() == 0 || path.contains("..") || !f.isFile()) reply(ex, 404, "text/plain", new byte[0]);
                    else reply(ex, 200, "text/plain", Files.readAllBytes(f.toPath()));
                }
                return;
            }
            if (path.equals("activity")) {
                String text = new String(body, StandardCharsets.UTF_8);
                synchronized (this) {
                    activity.add("client " + client + ":\n" + text);
                }
                System.out.println("page server: activity of client " + client + ":\n" + text);
                reply(ex, 200, "text/plain", new byte[0]);
                return;
            }
            if (session == null) {
                synchronized (this) {
                    session = "~" + Integer.toHexString(++sessionCount);
                    sessions.add(session);
                }
                ex.getResponseHeaders().set("X-Session-Id", session);
            }
            query.put("client", client);
            query.put("host", ex.getRequestHeaders().getFirst("Host"));
            query.put("session", session);
            byte[] page;
            if (path.equals("staticpage/initialize/x.mml")) {
                page = bundles(query.get("bndls"));
            } else if (path.equals("q.mml")) {
                page = search(query.get("q") == null ? "" : query.get("q"));
            } else if (new String(body, StandardCharsets.ISO_8859_1).equals("dumb=0")) {
                File f = new File(site, (path.endsWith(".mml") ? path.substring(0, path.length() - 4) : path) + ".page");
                if (path.contains("..") || !f.isFile()) {
                    reply(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                StringBuilder text = new StringBuilder();
                for (String line : MmlEncoder.read(f.getParentFile(), f.getName()).split("\r?\n")) {
                    String[] w = line.trim().split("\\s+", 2);
                    if (!line.startsWith(" ") && w[0].equals("redirect")) {
                        ex.getResponseHeaders().set("Location", w[1]);
                        reply(ex, 302, "text/plain", new byte[0]);
                        return;
                    } else if (!line.startsWith(" ") && w[0].equals("delay")) {
                        Thread.sleep(Long.parseLong(w[1]));
                    } else {
                        text.append(fill(line, query)).append('\n');
                    }
                }
                page = MmlEncoder.page(text.toString(), null);
            } else {
                page = proxied(path, body, ex.getRequestHeaders().getFirst("Warning"));
            }
            reply(ex, 200, "application/octet-stream", page);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** bndls is "ID0000+ID0000..": each 4-character ID this server holds as ID.bundle goes in. */
    private byte[] bundles(String bndls) throws IOException {
        List<byte[]> found = new ArrayList<byte[]>();
        StringBuilder text = new StringBuilder(head("Bundles", "Bundles"));
        for (String entry : (bndls == null ? "" : bndls).split("[+ ]")) {
            if (entry.length() < 4) continue;
            String id = entry.substring(0, 4);
            File f = new File(dir, id + ".bundle");
            if (!f.isFile()) continue;
            found.add(MmlEncoder.bdl(id, MmlEncoder.bundle(MmlEncoder.read(dir, f.getName()), dir)));
            text.append("      para ").append(quote("Bundle " + id)).append(" style=1\n");
        }
        return MmlEncoder.page(text.toString(), found.toArray(new byte[found.size()][]));
    }

    /** A results page linking the pages whose title and texts hold every word of q. */
    private byte[] search(String q) throws IOException {
        String[] words = q.toLowerCase().trim().split("[\\s+]+");
        List<String> pages = new ArrayList<String>();
        list(site, "", pages);
        StringBuilder links = new StringBuilder();
        int count = 0;
        for (String p : pages) {
            StringBuilder all = new StringBuilder();
            String title = p;
            for (MmlEncoder.Line l : flatten(MmlEncoder.parse(MmlEncoder.read(site, p + ".page")), new ArrayList<MmlEncoder.Line>())) {
                if (l.kind.equals("doc")) title = l.text != null ? l.text : l.word(0, p);
                all.append(' ').append(l.text != null ? l.text : "").append(' ').append(l.kind.equals("doc") ? title : "");
            }
            boolean match = q.trim().length() > 0;
            for (String w : words) match &= all.toString().toLowerCase().contains(w);
            if (match) {
                count++;
                links.append("      label ").append(quote(title)).append(" action=mml:").append(p).append(".mml style=2 focus=3\n");
            }
        }
        return MmlEncoder.page(head("Search", "Search: " + q) + "      para " + quote(count + " page(s) found for " + q)
                + " style=1\n" + links, null);
    }

    /** The proxy post: a page holding the text of the bytes the client fetched and sent. */
    private byte[] proxied(String path, byte[] body, String warning) throws IOException {
        String name = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        StringBuilder text = new StringBuilder(head(name, name));
        text.append("      para ").append(quote(body.length + " bytes received" + (warning != null ? " (" + warning + ")" : "")))
                .append(" style=1\n");
        for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().length() > 0) text.append("      para ").append(quote(line.trim())).append(" style=1\n");
        }
        return MmlEncoder.page(text.toString(), null);
    }

    /** The top of a one-page document up to its body column: title bar, text, link and focused link styles. */
    private static String head(String title, String header) {
        return "doc " + quote(title) + "\nstyle 0 bg=0x3366CC font=-5 inset=4,3\nstyle 1 inset=4,2\nstyle 2 inset=4,2 fbg=0xDDEEFF\nstyle 3 inset=4,2 bg=0xDDEEFF\n"
                + "page " + title.replaceAll("\\s+", "_") + " sticky defaults\n  header column style=0 align=1\n    label " + quote(header)
                + " style=0 align=1\n  body\n    column\n";
    }

    private static String quote(String s) {
        return "\"" + s.replace('"', '\'').replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }

    private static String fill(String line, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            line = line.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()).replace('"', '\''));
        }
        return line;
    }

    private static List<MmlEncoder.Line> flatten(List<MmlEncoder.Line> lines, List<MmlEncoder.Line> out) {
        for (MmlEncoder.Line l : lines) {
            out.add(l);
            flatten(l.children, out);
        }
        return out;
    }

    /** Paths (relative to site, without ".page") of every page under folder f. */
    private static void list(File f, String prefix, List<String> out) {
        File[] files = f.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File c : files) {
            if (c.isDirectory()) list(c, prefix + c.getName() + "/", out);
            else if (c.getName().endsWith(".page")) out.add(prefix + c.getName().substring(0, c.getName().length() - 5));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                String v = p.substring(eq + 1);
                // bundle lists keep their '+' separators
                m.put(p.substring(0, eq), p.startsWith("bndls=") ? v : URLDecoder.decode(v, "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
