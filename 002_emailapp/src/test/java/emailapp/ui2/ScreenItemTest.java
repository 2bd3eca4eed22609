/*
 * Exercises the items that the ScreenItem factories build on a fresh MenuScreen, whose listener
 * appends every item reported through onItemChanged to changed. Keys go straight to handleKey
 * using codes taken from the shared canvas, and each test then checks the selection, value or
 * wrapped pieces that result, as well as how many changes were reported.
 */
package emailapp.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Before;
import org.junit.Test;

// The items the factories make: choice groups, popup choice, text field, wrapped links.
public class ScreenItemTest {
    /**
     * JUnit makes a new instance for each test, so this list always starts empty.
     */
    private final Vector changed = new Vector();
    private MenuScreen screen;

    @Before
    public void setUp() throws Exception {
        EmailDevice.start();
        this.screen = new MenuScreen(new ScreenListener() {
            public void onCommand(Command command, FormItem item, MenuScreen s) { }
            public Command[] getCommands(FormItem item, MenuScreen s) { return null; }
            public void onItemChanged(FormItem item) { changed.addElement(item); }
            public boolean isSelectable() { return false; }
        });
    }

    private static int key(int action) {
        // Game actions are mapped through the canvas so the tests do not depend on device-specific
        // key codes.
        return ScreenManager.getCanvas().getKeyCode(action);
    }

    @Test
    public void radioKeepsOneSelectedAndCheckBoxesToggle() {
        ScreenItem radio = ScreenItem.newChoice(this.screen, "Mode", 1, new String[] { "a", "b", "c" }, new int[] { 1117250, 1117251 });
        radio.setSelected(0, true);
        // Selecting index 2 clears index 0, so a radio group keeps only one selection.
        radio.setSelected(2, true);
        assertFalse(radio.isChecked(0));
        assertEquals(2, radio.getSelectedIndex());

        ScreenItem check = ScreenItem.newChoice(this.screen, null, 2, new String[] { "x", "y" }, new int[] { 1117248, 1117249 });
        // Check boxes start with nothing selected, which reads as -1.
        assertEquals(-1, check.getSelectedIndex());
        this.screen.appendItem(check);
        // DOWN moves from row 0 to row 1 and FIRE toggles it on, giving index 1; a second FIRE
        // turns it off again, and the two toggles make two reports.
        check.handleKey(key(Canvas.DOWN));
        check.handleKey(key(Canvas.FIRE));
        assertEquals(1, check.getSelectedIndex());
        check.handleKey(key(Canvas.FIRE));
        assertEquals(-1, check.getSelectedIndex());
        assertEquals(2, this.changed.size());
        // up from the first row is left to the screen, which moves the focus
        check.handleKey(key(Canvas.UP));
        assertFalse(check.handleKey(key(Canvas.UP)));
    }

    @Test
    public void popupWrapsAndReportsOnlyWhenListened() {
        ScreenItem popup = ScreenItem.newPopupChoice(this.screen, new String[] { "Inbox", "Sent", "Trash" }, 1116705, 1116704);
        this.screen.appendItem(popup);
        // LEFT from index 0 wraps round to the last index, 2, and nothing is reported because the
        // popup has not been added as a listener yet.
        popup.handleKey(key(Canvas.LEFT));
        assertEquals(2, popup.getSelectedIndex());
        assertEquals(0, this.changed.size());
        this.screen.addListener(popup);
        // RIGHT from the last index, 2, wraps to 0, and now the change is reported.
        popup.handleKey(key(Canvas.RIGHT));
        assertEquals(0, popup.getSelectedIndex());
        assertEquals(1, this.changed.size());
    }

    @Test
    public void textFieldValueAndInsert() {
        ScreenItem field = ScreenItem.newTextField(this.screen, "To", "ab", 0, 10);
        field.insert("XY", 1);
        assertEquals("aXYb", field.getValue());
        assertEquals(4, field.size());
        // A position past the end appends the text instead of throwing.
        field.insert("!", 99);
        assertEquals("aXYb!", field.getValue());
    }

    @Test
    public void wrappedTextSplitsToWidthAndKeepsLinkTarget() {
        Vector items = new Vector();
        String address = "someone.with.a.long.name@example.org";
        // The width of only "someone.with" forces the address to break into several pieces.
        int width = MenuScreen.defaultFont.stringWidth("someone.with");
        ScreenItem.appendWrapped(this.screen, items, MenuScreen.defaultFont, address, true, -1, true, false, false, 0, false, width, '\uE001', false);
        assertTrue(items.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            StringItem piece = (StringItem) items.elementAt(i);
            assertTrue(piece.getPreferredWidth() <= width);
            // Each piece keeps the full address as its text and command type 12, while its display
            // text holds only its own fragment, so the fragments join back into the address.
            assertEquals(12, piece.getCommandType());
            assertEquals(address, piece.getText());
            joined.append(piece.getDisplayText());
        }
        assertEquals(address, joined.toString());
        // only the last piece ends the line
        assertTrue(((StringItem) items.lastElement()).isHighlighted());
        assertFalse(((StringItem) items.firstElement()).isHighlighted());
    }
}
