package app.ui;

import static app.ui.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stub.pages.PageServer;

// The Browser's page loads, run in a windowless MicroEmulator device against the page server
// stand-in on loopback. The suite's JAD is copied with Server-URL set to the stand-in's port and
// one bundle (news) that the jar lacks.
public class PageServerTest {

    static PageServer server;
    static App app;
    static final List platformRequests = Device.platformRequests;

    @BeforeClass
    public static void startBrowser() throws Exception {
        server = new PageServer(0, new File("stubs/pages"));
        server.start();
        String jad = new String(Files.readAllBytes(new File("suite/suite.jad").toPath()), StandardCharsets.UTF_8)
                .replaceAll("Server-URL: .*", "Server-URL: http://127.0.0.1:" + server.port() + "/").trim()
                + "\nPrecached-Bundles-1: news\n";
        File jadFile = File.createTempFile("browser", ".jad");
        jadFile.deleteOnExit();
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // a Browser started by another test of this JVM leaves its singletons behind
        ResourceManager.reset();
        ChoicePool.reset();
        Device.start(jadFile.getAbsolutePath());
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof App
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        app = (App) MIDletBridge.getCurrentMIDlet();
        Displayable shown = Display.getDisplay(app).getCurrent();
        if (shown instanceof Alert) {
            app.commandAction(new Command("Accept", Command.OK, 1), shown);
        }
        waitFor(() -> Display.getDisplay(app).getCurrent() == app.homeScreen && app.homeScreen.page != null);
    }

    @AfterClass
    public static void stopServer() {
        app.quit();
        server.stop();
    }

    // A bundle missing from the jar is fetched from the server at start and stored.
    @Test
    public void missingBundleIsFetchedAndStored() throws Exception {
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("news.res"));
        assertNotNull(ResourceManager.getInstance().entries.get("news"));
        assertEquals("Home", app.homeScreen.document.title);
    }

    // Each built-in font slot draws with the font that its palette entry names.
    @Test
    public void fontSlotsDrawTheirPaletteFont() {
        char[] text = "Weather news".toCharArray();
        for (int i = 0; i < ResourceTable.resources.length; i++) {
            if (ResourceTable.resources[i] == null) continue;
            BitmapFont named = ResourceManager.getColorBundle(null, ResourceTable.palette[i]);
            assertEquals("slot " + i, named.measureChars(text, 0, text.length), ResourceTable.resources[i].measureChars(text, 0, text.length));
        }
    }

    static Displayable shown() {
        return Display.getDisplay(app).getCurrent();
    }

    static void open(String link, String title) throws InterruptedException {
        MmlDocument before = app.homeScreen.document;
        follow(link, () -> shown() == app.homeScreen && app.homeScreen.document != before
                && app.homeScreen.document != null && title.equals(app.homeScreen.document.title));
    }

    // The loader takes one request at a time: a server link followed while the previous page's
    // activity post is still queued is refused, as a user's would be, so it is followed again.
    static void follow(String link, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            app.homeScreen.openLink(link, null, null);
            for (int j = 0; j < 20 && !done.getAsBoolean(); j++) Thread.sleep(50);
        }
        waitFor(done);
    }

    // A server page opens from an mml: link; the loading screen shows while it loads and Back
    // there cancels the request.
    @Test
    public void serverPageOpensAndBackCancelsLoading() throws Exception {
        open("mml:news.mml", "News");
        // Back once the loader has taken the slow request, before it opens its connection: here
        // it waits to list the bundles for the request's query
        synchronized (BundleLoader.pendingBundles) {
            follow("mml:slow.mml", () -> shown() == app.splashScreen);
            Thread loader = (Thread) Device.field(app.navigator, NetworkLoader.class, "thread");
            waitFor(() -> loader.getState() == Thread.State.BLOCKED && Arrays.toString(loader.getStackTrace()).contains("buildManifest"));
            app.splashScreen.keyPressed(app.keyBack);
        }
        waitFor(() -> shown() == app.homeScreen && Device.idle(app.navigator));
        assertEquals("News", app.homeScreen.document.title);
        int asked = server.requests().size();
        follow("mml:slow.mml", () -> shown() == app.splashScreen && app.splashScreen.loadedPage != null);
        assertEquals(101, app.splashScreen.loadedPage.id);
        // Back once the slow request has reached the page server
        waitFor(() -> server.requests().stream().skip(asked).anyMatch(r -> r.contains("/slow.mml")));
        app.splashScreen.keyPressed(app.keyBack);
        waitFor(() -> shown() == app.homeScreen);
        // the loader is done with the request: cancelled, or else its page would show now
        waitFor(() -> Device.idle(app.navigator));
        assertEquals("News", app.homeScreen.document.title);
    }

    static Widget first(Class kind) {
        Widget[] sprites = app.homeScreen.page.body.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (kind.isInstance(sprites[i])) return sprites[i];
        }
        return null;
    }

    // the texts of the shown page's body, in order
    static String texts(Widget w) {
        String s = w instanceof TextItem ? ((TextItem) w).text + "\n" : "";
        for (int i = 0; w instanceof CompositeWidget && i < ((CompositeWidget) w).children.length; i++) {
            s += texts(((CompositeWidget) w).children[i]);
        }
        return s;
    }

    static void fire(Widget w) {
        app.homeScreen.focusItem(app.homeScreen.page.body.indexOf(w), w);
        app.homeScreen.keyPressed(app.homeScreen.getKeyCode(Canvas.FIRE));
    }

    // A page the server has moved is followed to its new place; one it does not hold shows the
    // error screen.
    @Test
    public void redirectIsFollowedAndMissingPageShowsError() throws Exception {
        open("mml:old.mml", "News");
        follow("mml:missing.mml", () -> shown() == app.errorScreen);
        assertTrue(app.errorScreen.errorUrl.startsWith(ResourceManager.getText(53)));
        app.returnHome();
    }

    // Words typed into a search form go to q.mml and the server's results page shows.
    @Test
    public void typedSearchShowsResults() throws Exception {
        open("mml:search.mml", "Find");
        InputField field = (InputField) first(InputField.class);
        field.editor.setText("storms");
        fire(field);
        waitFor(() -> "Search".equals(app.homeScreen.document.title));
        assertEquals("Search", app.homeScreen.page.title);
    }

    // Each link scheme of openLink does its job.
    @Test
    public void linkSchemesDoTheirJobs() throws Exception {
        open("mml:news.mml", "News");
        app.homeScreen.openLink("cid:more", null, null);
        assertEquals("more", app.homeScreen.page.title);
        app.homeScreen.openLink("@back", null, null);
        assertEquals("news", app.homeScreen.page.title);
        app.homeScreen.openLink("#top", null, null);
        assertEquals("top", app.homeScreen.page.focused.name);
        app.homeScreen.openLink("jar:news", null, null);
        assertEquals("Offline", app.homeScreen.document.title);
        open("@help", "Help");
        open("@about", "About");
        app.homeScreen.openLink("tel:5551234", null, null);
        waitFor(() -> platformRequests.contains("tel:5551234"));
        app.homeScreen.openLink("http://127.0.0.1:" + server.port() + "/feeds/weather.txt", "rain", null);
        waitFor(() -> platformRequests.contains("http://127.0.0.1:" + server.port() + "/feeds/weather.txt?q=rain"));
        app.homeScreen.openLink("@upgradehttp://127.0.0.1/suite.jad", null, null);
        waitFor(() -> platformRequests.contains("http://127.0.0.1/suite.jad"));
        open("mml:search.mml", "Find");
        InputField field = (InputField) first(InputField.class);
        field.editor.setText("rain");
        app.homeScreen.openLink("@clear", null, null);
        assertEquals("", field.editor.text.toString());
        app.homeScreen.openLink("@exit", null, null);
        waitFor(() -> shown() instanceof ExitScreen);
        app.returnHome();
        app.homeScreen.openLink("@home", null, null);
        waitFor(() -> "Home".equals(app.homeScreen.document.title));
    }

    // Back returns to the previous page; a page whose document history dropped is reloaded
    // from its bundle or fetched again.
    @Test
    public void backReturnsToPreviousPage() throws Exception {
        app.homeScreen.openLink("jar:news", null, null);
        open("mml:news.mml", "News");
        open("mml:weather.mml", "Weather");
        app.homeScreen.keyPressed(app.keyBack);
        waitFor(() -> "News".equals(app.homeScreen.document.title));
        app.homeScreen.backStack.next.document.clear();
        app.homeScreen.openLink("@back", null, null);
        assertEquals("Offline", app.homeScreen.document.title);
        open("mml:news.mml", "News");
        open("mml:weather.mml", "Weather");
        app.homeScreen.backStack.next.document.clear();
        app.homeScreen.keyPressed(app.keyBack);
        waitFor(() -> "News".equals(app.homeScreen.document.title));
    }

    // A proxy form fetches its URL on the phone and posts the bytes; the reply page shows them.
    @Test
    public void proxyFormPostsFetchedBytes() throws Exception {
        open("mml:proxy.mml", "Weather by proxy");
        fire(first(IconPair.class));
        waitFor(() -> "weather".equals(app.homeScreen.document.title));
        assertTrue(texts(app.homeScreen.page.body).contains("Tonight: storms\n"));
    }

    // Activity entries are posted to activity? after pages, with the client id, the log is
    // cleared on 200, and what is not yet posted survives a restart in RMS.
    @Test
    public void activityIsPostedAndKept() throws Exception {
        int before = server.activity().size();
        app.homeScreen.openLink("jar:news", null, null);
        open("mml:weather.mml", "Weather");
        waitFor(() -> server.activity().size() > before && !app.logger.hasEntries());
        RecordStore uid = RecordStore.openRecordStore("uid", false);
        String client = new String(uid.getRecord(1));
        uid.closeRecordStore();
        String posted = String.join("", server.activity().subList(before, server.activity().size()));
        assertTrue(posted, posted.startsWith("client " + client + ":\nACTIVITY\r\n") && posted.contains("pc:news,"));
        ActivityLog log = new ActivityLog(app);
        log.addEntry((byte) 7, "app:end", true);
        log.save();
        ActivityLog restarted = new ActivityLog(app);
        assertTrue(restarted.load());
        assertTrue(restarted.toText().contains("app:end,"));
    }
}
