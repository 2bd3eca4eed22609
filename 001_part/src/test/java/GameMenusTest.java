/*
 * Drives GameEngine through its screens as a user would. Each test starts a fresh MIDlet on the
 * emulated device, sends game-action keys to whatever screen the engine holds, and checks the
 * engine's selector, screen and fields. pixel() paints a screen offscreen so a test can read back
 * the cursor bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The Game MIDlet from its start through the keys a user presses: the start menu, the Option list, each settings list and the help.
public class GameMenusTest {
	private GameEngine game;

	@Before
	public void start() throws Exception {
		// Emulator.init() must run before startApp, which gets a Font and the Display.
		Emulator.init();
		game = new GameEngine();
		game.startApp();
	}

	private void press(int action, int times) {
		for (int i = 0; i < times; i++) {
			// game.screen is read again on each press because a FIRE can replace it. getKeyCode
			// turns the action into a key that BaseScreen's getGameAction maps back.
			game.screen.keyPressed(game.screen.getKeyCode(action));
		}
	}

	private int pixel(BaseScreen screen, int x, int y) {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so the result compares with 0 (black bar) or 0xffffff
		// (white).
		return rgb[0] & 0xffffff;
	}

	@Test
	public void startShowsTheMenuAndArrowsMoveTheCursor() {
		assertSame(game.menu, game.screen);
		assertEquals(2, game.selector.names.length);
		assertEquals(0, game.menu.getSelection());
		press(Canvas.DOWN, 1);
		assertEquals(1, game.menu.getSelection());
		// the cursor bar is drawn on the second row of the list at (5, 53)
		assertEquals(0, pixel(game.menu, 150, 53 + 12 + 6));
		press(Canvas.DOWN, 1);
		// The list has two rows and showMenu sets loop, so DOWN from row 1 wraps to row 0.
		assertEquals(0, game.menu.getSelection());
	}

	@Test
	public void codesUnder110OpenTheOptionListAnd16TheDisplayList() {
		press(Canvas.FIRE, 1);
		assertSame(game.specs.getOptionNames(), game.selector.names);
		assertEquals(3, GameEngine.phase);
		assertEquals(53, game.menuY);
		assertFalse(game.menuOpen);
		game.showMenu();
		press(Canvas.DOWN, 1);
		press(Canvas.FIRE, 1);
		assertSame(game.specs.getDisplayNames(), game.selector.names);
		assertEquals(2, GameEngine.phase);
		assertEquals(17, game.menuX);
		assertEquals(172, game.menuY);
	}

	@Test
	public void eachSettingsListOpensOnItsValueAndStoresThePick() {
		Specs s = game.specs;
		// These are Option rows 0 to 14 without 8 (Help), which opens the help screen rather than
		// a list. tables[i] belongs to optionRows[i].
		int[] optionRows = { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14 };
		String[][] tables = { s.getHostNames(), s.getWrapNames(), s.getWrapNames(), s.getLevelNames(), s.getModeNames(),
				s.getModeNames(), s.getRegionNames(), s.getAreaNames(), s.getDisplayNames(), s.getSubNames(),
				s.getTypeNames(), s.getKeyNames(), s.getKeyNames(), s.getKeyNames() };
		for (int i = 0; i < optionRows.length; i++) {
			openSetting(optionRows[i]);
			assertSame(tables[i], game.selector.names);
			assertTrue(game.menuOpen);
			assertEquals(0, game.menu.getSelection());
			press(Canvas.DOWN, 1);
			press(Canvas.FIRE, 1);
			assertSame(s.getOptionNames(), game.selector.names);
			openSetting(optionRows[i]);
			// The pick of row 1 was stored, so the reopened list starts with its cursor there.
			assertEquals("row " + optionRows[i], 1, game.menu.getSelection());
		}
	}

	private void openSetting(int optionRow) {
		game.showMenu();
		press(Canvas.FIRE, 1);
		// The cursor starts at row 0, so optionRow presses land on that row. The Option list has
		// 15 rows, so no wrap occurs.
		press(Canvas.DOWN, optionRow);
		press(Canvas.FIRE, 1);
	}

	@Test
	public void helpShowsTheHelpAndASoftKeyLeadsBack() {
		openSetting(8);
		assertSame(game.help, game.screen);
		assertEquals(4, game.selector.names.length);
		// -6 is a negative code with no game action, which keyPressed takes as a soft key.
		game.screen.keyPressed(-6);
		assertSame(game.menu, game.screen);
	}

	@Test
	public void menuScreenShowsItsRowsAndAPickDoesNothing() {
		openSetting(8);
		Selector help = game.selector;
		// The first row is highlighted on open, at y 53 + 6.
		assertEquals(0, pixel(game.help, 150, 53 + 6));
		press(Canvas.DOWN, 1);
		press(Canvas.FIRE, 1);
		assertSame(game.help, game.screen);
		// The same selector shows that the pick opened no new list.
		assertSame(help, game.selector);
		assertEquals(1, game.help.getSelection());
	}
}
