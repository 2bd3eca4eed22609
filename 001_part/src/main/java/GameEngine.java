import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// The Game part's start (MIDlet "Game") and the state of the list its screens show:
// GameScreen.update() sets it up for the list a picked code opens, openMenu() shows it.
public class GameEngine extends MIDlet implements SelectorListener {
	// the start menu: the Option list (a code under 110) and the Display list (code 16)
	private static final String[] MENU_NAMES = { "Options", "Display" };
	private static final int[] MENU_CODES = { 4, 16 };
	private static final String[] HELP_LINES = { "Up/Down: move", "Fire: pick", "Options: settings",
			"Soft key: menu" };

	static int phase;
	Specs specs = new Specs();
	Modes modes = new Modes();
	Selector selector;
	int selectorStyle;
	int textBase;
	boolean menuOpen;
	int state;
	int menuBase;
	int itemCount;
	int pageRows;
	int previousValue;
	int selectedValue;
	boolean wrap;
	boolean loop;
	boolean animate;
	int menuX;
	int menuY;
	int scrollPos;
	int itemCursor;
	int itemTop;
	int cursorLeft;
	int cursorRight;
	// the setting a pick in the open list stores (set by the prepare methods), -1 for none
	int setting = -1;
	// the screen the list opens on
	BaseScreen screen;
	GameScreen menu;
	MenuScreen help;

	protected void startApp() {
		if (menu == null) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			menu = new GameScreen(this, "Game", "Menu", 5, 53, 166, font, 150, this, 7, true, 4, new TextLabel(""));
			help = new MenuScreen(Display.getDisplay(this), "Game", "Help", 5, 53, 166, font, 150, this, 7, true, 4,
					new TextLabel(""));
		}
		showMenu();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// opens the start menu on the game screen
	void showMenu() {
		resetItems();
		clearItems();
		menuOpen = false;
		loop = true;
		selector = new Selector(this, specs, MENU_CODES, MENU_NAMES, selectorStyle, textBase, this);
		screen = menu;
		menuX = menu.left;
		openMenu(this, true, menu.top);
	}

	public void selected(int index) {
		if (setting >= 0) {
			specs.setValue(setting, index);
		}
	}

	static SelectorListener listenerFor(GameEngine engine) {
		return engine;
	}

	static void openMenu(GameEngine engine, boolean show, int y) {
		engine.menuY = y;
		engine.screen.open();
		if (show) {
			Display.getDisplay(engine).setCurrent(engine.screen);
		}
	}

	static void openMenu(GameEngine engine, boolean show) {
		openMenu(engine, show, engine.menuY);
	}

	void resetItems() {
		itemCursor = 0;
		itemTop = 0;
		scrollPos = 0;
		cursorLeft = 0;
		cursorRight = 0;
	}

	void clearItems() {
		itemCount = 0;
		pageRows = 0;
		setting = -1;
	}

	// a list of count rows, the cursor on the first of the rows given
	void setItems(int count, int[] selected) {
		itemCount = count;
		itemCursor = selected[0];
	}

	// a list of count rows, shown rows at a time
	void setItems(int count, int shown) {
		itemCount = count;
		pageRows = shown;
	}

	void setItemCount(int count) {
		itemCount = count;
	}

	void setCursor(int row) {
		itemCursor = row;
	}

	// shows the help lines on the help screen; a pick there does nothing (MenuScreen.update())
	void showHelp() {
		resetItems();
		clearItems();
		selector = new Selector(this, specs, new int[HELP_LINES.length], HELP_LINES, selectorStyle, textBase, this);
		screen = help;
	}

	void prepareHostList() { setting = Specs.HOST; }
	void prepareWrapList() { setting = Specs.WRAP; }
	void prepareAltWrapList() { setting = Specs.ALT_WRAP; }
	void prepareLevelList() { setting = Specs.LEVEL; }
	void prepareModeList() { setting = Specs.MODE; }
	void prepareSpeedList() { setting = Specs.SPEED; }
	void prepareRegionList() { setting = Specs.REGION; }
	void prepareAreaList() { setting = Specs.AREA; }
	void prepareDisplay() { setting = Specs.DISPLAY; }
	void prepareSubList() { setting = Specs.SUB; }
	void prepareTypeList() { setting = Specs.TYPE; }
	void prepareFirstKeyList() { setting = Specs.FIRST_KEY; }
	void prepareSecondKeyList() { setting = Specs.SECOND_KEY; }
	void prepareThirdKeyList() { setting = Specs.THIRD_KEY; }
}
