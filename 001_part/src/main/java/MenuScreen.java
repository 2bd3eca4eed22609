import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Display;

class MenuScreen extends BaseScreen {
    private final Display owner;

    MenuScreen(Display display, String s, String s1, int i, int j, int k, Font font, int l, GameEngine itemList, int i1, boolean flag, int j1, Entity entity) {
        super(s, s1, i, j, k, font, l, itemList, i1, flag, j1, entity);
        owner = display;
    }

    public void update() {
    }
}
