/*
 * Covers three rules the widgets depend on, each test standing alone. A periodic CallbackTask
 * keeps firing after an earlier task threw on the shared timer. ChoicePool.pickNext returns null
 * once its only page is registered again without the 0x8000 flag. A page whose MML bytes are
 * patched to hold an unknown widget still loads, paints and takes keys in an App started just for
 * that test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import stub.pages.MmlEncoder;

// Rules the Browser's widgets and their helpers rest on: the shared callback timer, the round-robin
// pick of ad pages, and a page holding an unknown widget, a missing icon and an empty ad slot.
public class WidgetRulesTest {

    @Test
    public void aRepeatingCallbackRepeatsAfterATaskBrokeTheSharedTimer() throws Exception {
        // The throwing one-shot task is scheduled first, and the sleep lets it run before the
        // periodic task is added to the same timer.
        CallbackTask.schedule(0, (type, event) -> { throw new RuntimeException("callback failed"); }, 0, null);
        Thread.sleep(200);
        AtomicInteger runs = new AtomicInteger();
        // Waiting for three runs rather than one shows that the callback repeats and did not just
        // run once.
        CallbackTask task = CallbackTask.schedulePeriodic(0, 10, (type, event) -> runs.incrementAndGet(), 0, null);
        Device.waitFor(() -> runs.get() >= 3);
        task.cancel();
    }

    @Test
    public void roundRobinPicksNothingOnceItsPagesAreGone() {
        ChoicePool pool = new ChoicePool();
        Page ad = new Page();
        ad.type = 1;
        ad.id = 5;
        ad.attributes = (short) 0x8000; // flagged
        pool.register(ad);
        assertSame(ad, pool.pickNext(null));
        // the same ad comes again unflagged, so the next pick drops it
        Page renewed = new Page();
        renewed.type = 1;
        renewed.id = 5;
        pool.register(renewed);
        assertNull(pool.pickNext(null));
        // Dropping the page also empties firstList, so no stale entry is left behind for later
        // picks.
        assertEquals(0, pool.firstList.size());
    }

    @Test
    public void aPageWithAnUnknownWidgetAMissingIconAndAnEmptyAdSlotShowsAndTakesKeys() throws Exception {
        App app = Device.start(new File("suite/suite.jad").getAbsolutePath());
        Display display = Display.getDisplay(app);
        Device.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        app.commandAction(new Command("Accept", Command.OK, 1), display.getCurrent());
        Device.waitFor(() -> app.rootCanvas == null);
        HomeScreen home = app.homeScreen;
        byte[] mml = MmlEncoder.page("doc Rules\npage rules\n  body\n    column\n      ad slot=99 action=ad select\n"
                + "      icons off=-11 on=-2\n      empty name=zz\n", null);
        // the empty widget becomes one of a type this Browser does not know (tag 3, 13 bytes)
        for (int i = 5; i < mml.length - 3; i++) {
            // The name "zz" appears in the encoded bytes as the two-byte length 0, 2 followed by
            // its chars; the tag byte is five bytes before that match and the size byte three
            // before it.
            if (mml[i] == 0 && mml[i + 1] == 2 && mml[i + 2] == 'z' && mml[i + 3] == 'z') {
                mml[i - 5] = 3;
                mml[i - 3] = 13;
            }
        }
        MmlDocument doc = new MmlDocument();
        doc.load(new Link(home, "rules.mml", null, true), new DataInputStream(new ByteArrayInputStream(mml)));
        Device.waitFor(() -> Device.idle(app.navigator));
        Device.handled(display);
        CompositeWidget column = (CompositeWidget) home.page.body.children[0];
        // The page writes three widgets in the column, so one of them is not kept.
        assertEquals(2, column.children.length);
        home.paint(Image.createImage(home.width, home.height).getGraphics());
        assertTrue(home.page.focused instanceof AdWidget);
        // The keys go straight to home on the test thread, not through the display's event thread;
        // the test passes as long as FIRE on the empty slot and RIGHT return without throwing.
        home.keyPressed(home.getKeyCode(Canvas.FIRE));
        home.keyPressed(home.getKeyCode(Canvas.RIGHT));
        app.quit();
    }
}
