/*
 * A BaseScreen that stores the Display it was constructed with and whose update does nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Display;

class MenuScreen extends BaseScreen {
    private final Display owner;

    MenuScreen(Display display, String title, String subtitle, int left, int top, int width, Font font, int itemWidth, GameEngine engine, int rows, boolean drawLine, int cursorRadius, Entity labelIcon) {
        super(title, subtitle, left, top, width, font, itemWidth, engine, rows, drawLine, cursorRadius, labelIcon);
        owner = display;
    }

    /**
     * Leaves the engine and menu state unchanged whenever it is called.
     */
    public void update() {
    }
}
