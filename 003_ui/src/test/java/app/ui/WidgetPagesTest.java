package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stub.pages.MmlEncoder;

// Browser widgets: each widget group on its page of stubs/pages/site/widgets, loaded into
// the home canvas of a Browser started in a windowless MicroEmulator, keys sent as a user would.
public class WidgetPagesTest {

    static App app;
    static HomeScreen home;
    static List requests = new Vector();
    static String host;
    static final CountDownLatch loadingSeen = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        app = Device.start(new File("suite/suite.jad").getAbsolutePath());
        Display display = Display.getDisplay(app);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Alert); i++) Thread.sleep(50);
        app.commandAction(new Command("Accept", Command.OK, 1), display.getCurrent());
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof HomeScreen); i++) Thread.sleep(50);
        // the bundle thread ends by showing home once more and dropping the splash
        Device.waitFor(() -> app.rootCanvas == null);
        home = app.homeScreen;

        // the page server at Server-URL: takes each request and answers with the menu page
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestURI().toString());
                // a page is answered once its loading screen shows, as over a network: MicroEmulator
                // hides the screen it leaves after it shows the next, so home shown again before the
                // loading screen had shown stayed marked hidden (the next page's ticker never started)
                if (!ex.getRequestURI().getPath().startsWith("/activity")) awaitLoading();
                if (ex.getRequestURI().getPath().startsWith("/ads/")) await(loadingSeen); // a slow page
                byte[] page = MmlEncoder.page(read0("menu"), null);
                // the feed comes without a length (chunked)
                ex.sendResponseHeaders(200, ex.getRequestURI().getPath().startsWith("/feeds/") ? 0 : page.length);
                ex.getResponseBody().write(page);
                ex.close();
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        app.navigator.serverUrl = "http://" + host + "/";
    }

    /** Until the test has seen what it waits for (at most 10 s). */
    static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /** Until the loading screen shows (at most 10 s). */
    static void awaitLoading() {
        try {
            Device.waitFor(() -> Display.getDisplay(app).getCurrent() == app.splashScreen);
        } catch (Throwable e) {
        }
    }

    static String read0(String name) {
        try {
            return read(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @AfterClass
    public static void quit() {
        app.quit();
    }

    /** Loads widgets/NAME.page into the home canvas as the network loader does, and paints it. */
    static ScreenData show(String name) throws Exception {
        return show(name, false);
    }

    /** cached: as a page of a bundle (offline). */
    static ScreenData show(String name, boolean cached) throws Exception {
        byte[] mml = MmlEncoder.page(read(name).replace("${host}", host), null);
        MmlDocument doc = new MmlDocument();
        // (again if the answer to an earlier request came in meanwhile)
        for (int i = 0; i < 3 && (i == 0 || home.page != doc.pages[0]); i++) {
            synchronized (home) {
                doc = new MmlDocument();
                doc.cached = cached;
                doc.load(new Link(home, "widgets/" + name + ".mml", null, true), new DataInputStream(new ByteArrayInputStream(mml)));
            }
            // the load returns home, which shows the page, once the loader is done
            Device.waitFor(() -> Device.idle(app.navigator));
            Device.handled(Display.getDisplay(app));
        }
        paint();
        return home.page;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/pages/site/widgets/" + name + ".page").toPath()), "UTF-8");
    }

    /** The page server took a request (path and query) that starts with this, answered it with the menu page. */
    static void assertRequest(String start) throws Exception {
        String request = "";
        for (int i = 0; i < 60 && (request.length() == 0 || request.startsWith("/activity")); i++) {
            request = requests.isEmpty() ? "" : (String) requests.remove(0);
            Thread.sleep(request.length() == 0 ? 50 : 0);
        }
        assertTrue(request, request.startsWith(start));
        // and its answer is shown
        for (int i = 0; i < 40 && (home.page == null || !"menu".equals(home.page.title)); i++) Thread.sleep(50);
    }

    /**
     * Runs on the display's event thread, as the window's keys and paints do, and waits until it
     * has run and the display has handled what it asked for (the paint of a key).
     */
    static void serially(Runnable action) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay(app);
        display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
            display.callSerially(done::countDown);
        });
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    static void key(int code) throws Exception {
        serially(() -> home.keyPressed(code));
    }

    /** Paints home into an image of its size, on the event thread. */
    static Image paint() throws Exception {
        Image shot = Image.createImage(home.width, home.height);
        serially(() -> home.paint(shot.getGraphics()));
        return shot;
    }

    static void press(int action) throws Exception {
        key(home.getKeyCode(action));
        paint();
    }

    @Test
    public void layoutFocusMovesGroupsExpandAndThePageScrolls() throws Exception {
        ScreenData page = show("layout");
        Widget groupA = page.body.sprites[0].getTopLevel();
        assertTrue(page.body.sprites[0].focused && groupA.held);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertTrue(page.body.sprites[2].focused && page.body.sprites[2].getTopLevel().held);
        assertFalse(groupA.held);
        for (int i = 0; i < 12; i++) press(Canvas.DOWN);
        assertTrue(page.scroll > 0);
        assertEquals("c1", page.focused.name);
        press(Canvas.UP);
        assertEquals("g4", page.focused.name);
        // the anchor at the bottom brings the page's first row into view below the header
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        paint();
        assertEquals("a1", page.focused.name);
        assertTrue(page.focused.tileMode >= page.header.height);
    }

    @Test
    public void textTickerMovesLineEllipsizesParagraphWraps() throws Exception {
        ScreenData page = show("text");
        Widget[] items = ((CompositeWidget) page.body.children[0]).children;
        Ticker ticker = (Ticker) items[0];
        for (int i = 0; i < 60 && ticker.shownCount == 0; i++) Thread.sleep(50);
        assertTrue(ticker.shownCount > 0);
        String line = new String(((AlignedImageWidget) items[2]).line.chars);
        assertTrue(line, line.startsWith("A label") && !line.endsWith("ellipsis"));
        assertTrue(((ParagraphItem) items[3]).layout.lines.length > 1);
        press(Canvas.FIRE);
        assertEquals("end", page.focused.name);
    }

    @Test
    public void imagesShowAndTheIconSubmitsItsForm() throws Exception {
        ScreenData page = show("images");
        ImageItem image = (ImageItem) ((CompositeWidget) page.body.children[0]).children[1];
        assertEquals(64, image.image.image.getWidth());
        assertTrue(page.focused instanceof IconPair);
        press(Canvas.FIRE);
        assertRequest("/q.mml?h=microemu&q=photos&vers=11&like=yes");
    }

    @Test
    public void listsMoveTheirBarAndOpenLinks() throws Exception {
        ScreenData page = show("lists");
        ItemList list = (ItemList) page.focused;
        // the rows running on below the view do not show in the soft-key row
        Image shot = paint();
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, home.width / 2, home.height - ResourceManager.rowHeight / 2, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // the empty list with a bar is painted, and may be painted again
        Widget[] items = ((CompositeWidget) page.body.children[0]).children;
        assertFalse(((ItemList) items[items.length - 1]).painting);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(2, list.selected);
        press(Canvas.FIRE);
        assertTrue(page.focused instanceof HighlightList);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertRequest("/widgets/text.mml?vers=11");
    }

    @Test
    public void timedPanelsTurnAndCountTheShownAd() throws Exception {
        ScreenData page = show("timed", true);
        // home shown again, as after a loading screen, starts its panels anew
        serially(home::showNotify);
        Widget[] items = ((CompositeWidget) page.body.children[0]).children;
        PagedContainer slides = (PagedContainer) items[1];
        TabPanel tabs = (TabPanel) items[3];
        assertEquals(3, tabs.children.length);
        Device.waitFor(() -> slides.tickCount > 0);
        assertTrue(slides.tickCount > 0);
        press(Canvas.RIGHT);
        assertEquals(1, tabs.tickCount);
        assertTrue(tabs.children[1] instanceof AdWidget);
        // the tab panel of slot 99, which has no ad, is left without tabs
        assertEquals(0, ((TabPanel) items[5]).children.length);
        press(Canvas.LEFT);
        // an offline page takes the image of the tab shown again from /<name>.png
        assertEquals(96, ((ImageItem) tabs.children[0]).image.image.getWidth());
        assertTrue(app.logger.toText(), app.logger.toText().indexOf("1-201:") >= 0);
    }

    @Test
    public void formsSuggestWordsAndTakeMultiTapText() throws Exception {
        ScreenData page = show("forms");
        InputField input = (InputField) page.body.sprites[0];
        serially(() -> home.scrollItemIntoView(input));
        // the focused box stays in its own row
        paint();
        assertTrue(input.editor.tileMode >= input.tileMode);
        key('4'); key('4');
        key('3'); key('3');
        assertEquals("he", input.editor.text);
        // no ruled line of the box runs through the typed text
        Image shot = paint();
        int[] column = new int[input.editor.style.font.lineHeight - 1];
        shot.getRGB(column, 0, 1, input.editor.orientation + input.editor.innerWidth / 2, input.editor.tileMode + input.editor.style.wrapX, 1, column.length);
        for (int i = 0; i < column.length; i++) assertTrue(i + "", (column[i] & 0xFFFFFF) != TileDef.stairItem.frames[2]);
        assertEquals("[help, hello, helmet]", input.suggestionList.items.toString());
        assertTrue(input.suggestionList.clientWidth > 0);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertRequest("/q.mml?h=microemu&q=help&vers=11&sbf=0x3");

        page = show("forms");
        MultiTapTextField name = (MultiTapTextField) page.body.sprites[1];
        serially(() -> home.scrollItemIntoView(name));
        key('6'); key('6');
        // the composed letter is taken after three blinks
        Device.waitFor(() -> name.cursor == 1);
        key(app.softkeyLeft);
        key('5');
        assertEquals("n5", name.text);
        assertEquals(2, name.cursor);
        // a one-letter key pressed again on a full field leaves the cursor at its end
        serially(() -> name.setText("n5" + new String(new char[61]).replace('\0', 'a')));
        paint();
        key(app.softkeyLeft);
        key('0');
        key('0');
        assertEquals(64, name.cursor);

        // the proxy form: the phone fetches the feed, then posts it with the note to the server
        ScreenData form = page;
        serially(() -> home.focusItem(4, form.body.sprites[4]));
        press(Canvas.FIRE);
        assertRequest("/feeds/weather.txt");
        assertRequest("/proxy/weather?vers=11");
    }

    @Test
    public void playerPlaysAJarClipOrShowsText58WhenNoPlayerIsMade() throws Exception {
        ScreenData page = show("audio");
        MediaPlayerWidget player = (MediaPlayerWidget) page.focused;
        // the clip the page plays ships with the Browser
        assertNotNull(MediaPlayerWidget.class.getResource("/clip.wav"));
        press(Canvas.FIRE);
        assertTrue(app.logger.toText().indexOf("builtin:/clip.wav") >= 0);
        Display display = Display.getDisplay(app);
        for (int i = 0; i < 60 && !player.playing && !(display.getCurrent() instanceof ErrorScreen); i++) Thread.sleep(50);
        if (player.playing) {
            // a machine with a sound device: FIRE stops it
            press(Canvas.FIRE);
            assertFalse(player.playing);
            return;
        }
        // none here: MMAPI cannot make the player
        ErrorScreen error = (ErrorScreen) display.getCurrent();
        Device.handled(display); // its showNotify puts the text in
        ParagraphItem text = (ParagraphItem) ((CompositeWidget) error.page.body.children[0]).children[0];
        assertEquals("Cannot play this clip.", new String(text.layout.lines[0].chars));
        assertTrue(app.logger.toText().indexOf("app:preview_fail(builtin:/clip.wav)") >= 0);
        serially(() -> error.keyPressed(app.softkeyRight));
    }

    @Test
    public void adsAreFoundBySlotAndOpenTheirLinkWithTheirIds() throws Exception {
        ScreenData page = show("ads");
        Widget[] items = ((CompositeWidget) page.body.children[0]).children;
        assertEquals(201, ((AdWidget) items[1]).ad.id);
        // slot 7 is found through the id map of the inad bundle
        assertEquals(201, ((AdWidget) items[2]).ad.id);
        press(Canvas.FIRE);
        // the loading screen shows the interstitial ad
        Display display = Display.getDisplay(app);
        Device.waitFor(() -> display.getCurrent() == app.splashScreen && app.splashScreen.loadedPage != null);
        assertEquals(101, app.splashScreen.loadedPage.id);
        loadingSeen.countDown();
        assertRequest("/ads/x.mml?vers=11");
    }

    @Test
    public void navbarTurnsAndOpensItsBundle() throws Exception {
        ScreenData page = show("navbar");
        CarouselMenu navbar = page.navbar;
        assertTrue(navbar.height > 0 && navbar.images != null);
        press(Canvas.RIGHT);
        assertEquals(1, navbar.selected);
        for (int i = 0; i < 40 && home.page == page; i++) {
            Thread.sleep(50);
            paint();
        }
        assertEquals("home", home.bundleName);
        assertEquals("home", home.page.title);
    }

    @Test
    public void menuOpensMovesAndRunsItsItem() throws Exception {
        ScreenData page = show("menu");
        key(app.softkeyLeft);
        assertTrue(page.menuActive);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertTrue(page.selection == page.menu.children[2]);
        press(Canvas.FIRE);
        assertFalse(page.menuActive);
        assertEquals("m3", page.focused.name);
    }

    // mended rules the widgets rest on

    @Test
    public void adIdMapIsReadFromTheStoreAndNoMapMapsNothing() throws Exception {
        ChoicePool pool = ChoicePool.getInstance();
        pool.ids = null;
        assertEquals(-1, pool.mapId(7));
        assertNull(pool.findById(7));
        // a bundle of one id map as the server sends it: kept in the record store, read from there
        byte[] res = MmlEncoder.bundle("bundle idmp flags=1\n0 idmap\n  7 201\n", null);
        ResourceManager.getInstance().readBundles(new DataInputStream(new ByteArrayInputStream(MmlEncoder.bdl("idmp", res))), 1);
        pool.ids = null;
        BundleLoader.getInstance().loadBundle("idmp", false, true).getObject(0, true);
        assertEquals(201, pool.mapId(7));
    }

    @Test
    public void aBundleStoredAgainReplacesItsOldRecords() throws Exception {
        Resource res = new Resource("rsto");
        res.readFrom(new DataInputStream(new ByteArrayInputStream(MmlEncoder.bundle("bundle rsto\n0 text \"old\"\n", null))), false, true);
        res.readFrom(new DataInputStream(new ByteArrayInputStream(MmlEncoder.bundle("bundle rsto\n0 text \"newer\"\n", null))), false, true);
        assertEquals("newer", BundleLoader.getInstance().loadBundle("rsto", false, false).getObject(0, true));
    }

    @Test
    public void edgeIconIdsStopAtTheirThreeIcons() {
        assertTrue(ResourceManager.getIconById(-66) == ResourceManager.edgeIcons[2]);
        assertEquals(0, ResourceManager.getIconById(-67).width);
    }
}
