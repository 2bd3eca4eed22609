/*
 * Builds a MenuScreen holding an option row and a link, shows it through ScreenManager, then
 * drives the ScreenCanvas directly with key codes and paints it into an offscreen image. A stub
 * Navigator records dispatched targets, and the listener records each command together with its
 * item. The key presses must run in this order, because each one builds on the focus and menu
 * state the previous one left behind.
 */
package emailapp.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import emailapp.EmailDevice;
import emailapp.core.Navigator;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// Screen hosting: a MenuScreen shown through ScreenManager.setCurrent is drawn on the single
// ScreenCanvas; keys move the focus, open the command menu and reach the listener.
public class ScreenHostingTest {

    @Test
    public void menuScreenOnTheCanvasTakesKeysAndCommands() throws Exception {
        EmailDevice.start();
        final Vector dispatched = new Vector();
        // Lifecycle methods do nothing; dispatch records the target so the test can see where the
        // link leads.
        Navigator navigator = new Navigator() {
            public int initController() { return 0; }
            public int exitApp() { return 0; }
            public int startApp() { return 0; }
            public int pauseApp() { return 0; }
            public int processArgs(Object[] args) { return 0; }
            public void checkIdleTimeout() { }
            public void dispatch(String target, short type) { dispatched.addElement(target); }
        };
        navigator.display = EmailDevice.display();
        // Installed as the shared instance so any code that reaches Navigator.instance uses this
        // stub.
        Navigator.instance = navigator;

        final Vector got = new Vector();
        final Command open = new Command("Open", Command.ITEM, 1);
        ScreenListener listener = new ScreenListener() {
            public void onCommand(Command command, FormItem item, MenuScreen screen) { got.addElement(new Object[] { command, item }); }
            // The listener offers the same single command for every item, so it appears in the
            // menu ahead of the item's own commands.
            public Command[] getCommands(FormItem item, MenuScreen screen) { return new Command[] { open }; }
            public void onItemChanged(FormItem item) { }
            public boolean isSelectable() { return false; }
        };
        MenuScreen.setDefaultKind((short) 2);
        MenuScreen.setTitle("Accounts");
        MenuScreen screen = new MenuScreen(listener);
        ScreenItem row = ScreenItem.newOption(screen, new String[] { "first" }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
        StringItem link = ScreenItem.newLinkItem(screen, "www.example.org", 10, true, true, -1, false, false);
        link.setText("www.example.org");
        screen.appendItem(row);
        screen.appendItem(link);
        Command back = screen.setBackCommand(screen.createBackCommand("Back"));

        ScreenManager.setCurrent(screen);
        ScreenCanvas canvas = (ScreenCanvas) ScreenManager.getCanvas();
        // The switch to the canvas may arrive late, so this polls up to 40 times at 50 ms each,
        // about 2 s, before asserting.
        for (int i = 0; i < 40 && EmailDevice.display().getCurrent() != canvas; i++) {
            Thread.sleep(50);
        }
        assertSame(canvas, EmailDevice.display().getCurrent());
        assertSame(screen, ScreenManager.getCurrent());

        // title bar on top, the focused first row under it, both in the focus colour
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        // The title bar is taken to be the bold font height plus 4, so top + 1 falls inside the
        // first row.
        int top = MenuScreen.boldFont.getHeight() + 4;
        assertEquals(MenuScreen.scrollbarColor, pixel(image, 1, 1));
        assertEquals(MenuScreen.scrollbarColor, pixel(image, canvas.getWidth() / 2, top + 1));
        assertSame(row, screen.getFocusedItem());

        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertSame(link, screen.getFocusedItem());

        // left soft key: the listener's command first, then the link's own
        canvas.keyPressed(-6);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(1, got.size());
        assertSame(open, ((Object[]) got.elementAt(0))[0]);
        assertSame(link, ((Object[]) got.elementAt(0))[1]);

        canvas.keyPressed(-6);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("http://www.example.org", dispatched.elementAt(0));

        // The -7 key delivers the back command to the listener as the second recorded entry.
        canvas.keyPressed(-7);
        assertEquals(2, got.size());
        assertSame(back, ((Object[]) got.elementAt(1))[0]);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte so the pixel compares with 24-bit colour constants.
        return rgb[0] & 0xffffff;
    }
}
