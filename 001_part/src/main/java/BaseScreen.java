import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

// The Canvas of the game's menus: a title and subtitle over the list GameEngine.openMenu() opens
// (the names of the engine's selector) at the engine's menuX/menuY. Up/Down move the cursor,
// Fire picks the row: the selector selects it and update() runs with the row's value as code;
// a soft key goes back to the start menu.
abstract class BaseScreen extends Canvas {
	private final String title;
	private final String subtitle;
	final int left;
	final int top;
	private final int width;
	private final Font font;
	private final int itemWidth;
	GameEngine engine;
	private final int rows;
	private final boolean drawLine;
	private final int cursorRadius;
	private final Entity labelIcon;
	private ObjectList items = new ObjectList();
	private int selection;
	private int first;
	private int code;

	BaseScreen(String title, String subtitle, int left, int top, int width, Font font, int itemWidth, GameEngine engine, int rows, boolean drawLine, int cursorRadius, Entity labelIcon) {
		this.title = title;
		this.subtitle = subtitle;
		this.left = left;
		this.top = top;
		this.width = width;
		this.font = font;
		this.itemWidth = itemWidth;
		this.engine = engine;
		this.rows = rows;
		this.drawLine = drawLine;
		this.cursorRadius = cursorRadius;
		this.labelIcon = labelIcon;
		// the lists sit down to y 172 and more: the screen is drawn whole
		setFullScreenMode(true);
	}

	public abstract void update();

	int getCode() {
		return code;
	}

	int getSelection() {
		return selection;
	}

	// takes the engine's list: key lists (menuBase 0) keep their cursor in cursorLeft
	void open() {
		items = new ObjectList();
		for (int i = 0; i < engine.selector.names.length; i++) {
			items.add(engine.selector.names[i]);
		}
		selection = engine.menuBase == 0 ? engine.cursorLeft : engine.itemCursor;
		first = engine.itemTop;
		scroll();
		repaint();
	}

	private int shownRows() {
		return engine.pageRows > 0 ? engine.pageRows : rows;
	}

	private void scroll() {
		if (first > items.size() - shownRows()) {
			first = Math.max(0, items.size() - shownRows());
		}
		if (selection < first) {
			first = selection;
		} else if (selection >= first + shownRows()) {
			first = selection - shownRows() + 1;
		}
	}

	protected void paint(Graphics g) {
		int h = font.getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		ImageAssets assets = ImageAssets.getInstance();
		if (assets.getBackground() != null) {
			g.drawImage(assets.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(font);
		g.setColor(0);
		g.drawString(title, left, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(subtitle, left, h, Graphics.TOP | Graphics.LEFT);
		if (drawLine) {
			g.drawLine(left, 2 * h + 1, left + width, 2 * h + 1);
		}
		for (int i = first; i < items.size() && i < first + shownRows(); i++) {
			int y = engine.menuY + (i - first) * h;
			int x = engine.menuX + labelIcon.getBaseValue();
			if (i == selection) {
				g.fillRoundRect(engine.menuX, y, itemWidth, h, 2 * cursorRadius, 2 * cursorRadius);
				g.setColor(0xffffff);
			}
			if (assets.getIconImage() != null) {
				ImageRow icon = new ImageRow(null, assets.getIconImage(), engine.menuX, engine.menuX + itemWidth, y, font,
						ImageItem.LAYOUT_DEFAULT, false, i, labelIcon, true, false, 0, 2, 2);
				icon.draw(g);
				x = icon.getRight();
			}
			g.drawString((String) items.get(i), x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP || action == DOWN) {
			selection += action == UP ? -1 : 1;
			if (selection < 0) {
				selection = engine.loop ? items.size() - 1 : 0;
			} else if (selection >= items.size()) {
				selection = engine.loop ? 0 : items.size() - 1;
			}
			scroll();
			repaint();
		} else if (action == FIRE && items.size() > 0) {
			engine.selector.select(selection);
			code = engine.selector.getValue();
			update();
		} else if (action == 0 && keyCode < 0) {
			// a full-screen Canvas shows no commands: the soft keys lead back to the menu
			engine.showMenu();
		}
	}
}
