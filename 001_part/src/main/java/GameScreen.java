/*
 * Turns the current entry's code into a configured list menu on a shared GameEngine and then opens
 * that menu. update reads getCode(). Codes below 110 clear the inherited engine's items and open
 * either a display list (code 16) or an options list, each at a fixed menu position. Codes of 110
 * or more set game.menuOpen and choose a list by exact code in the switch. Most branches run the
 * same sequence: clear items, push a mode, set the static phase, reset state and menuBase, size
 * the items, build a new Selector over a value array and a name array from game.specs, select a
 * starting index, record its value, set the flags, then open the menu and place the cursor at
 * getSelection().
 */
import javax.microedition.lcdui.Font;

class GameScreen extends BaseScreen {
    /**
     * Set from the app argument, which is a separate parameter from the engine handed to the base
     * class; update reads and writes its menuOpen, selector, specs and selectorStyle.
     */
    private final GameEngine game;
    /**
     * Built once at class load by passing a literal through toXorChars and then fromXorChars;
     * update prints it in front of the current code.
     */
    private static String label = fromXorChars(toXorChars(""));

    /**
     * Every argument except app goes to BaseScreen unchanged, and app is kept as game.
     */
    GameScreen(GameEngine app, String title, String subtitle, int left, int top, int width, Font font, int itemWidth, GameEngine engine, int rows, boolean drawLine, int cursorRadius, Entity labelIcon) {
        super(title, subtitle, left, top, width, font, itemWidth, engine, rows, drawLine, cursorRadius, labelIcon);
        game = app;
    }

    public void update() {
        // Writes a trace line to standard output. getCode is read again for the branch, so both
        // calls must return the same value while update runs.
        System.out.println(label + getCode());
        int code = getCode();
        // Example: code 16 opens the display list and code 5 opens the options list; both clear
        // menuOpen, and both return before the switch.
        if (code < 110) {
            game.menuOpen = false;
            // Both resetItems and clearItems run before the new item count is set; only this path
            // calls resetItems.
            engine.resetItems();
            engine.clearItems();
            // Only the exact value 16 chooses the display list; every other code below 110,
            // including negative ones, takes the options list.
            if (getCode() == 16) {
                engine.modes.pushMode(16);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 1;
                // The display list is sized with setItems, using the count of display names and a
                // one-element array holding 0, whereas the options branch passes 7 as the second
                // argument.
                engine.setItems(game.specs.getDisplayNames().length, new int[]{
                        0
                });
                // Each call replaces game.selector with a new Selector, built from the display
                // values and names plus the selector style, engine.textBase and a listener
                // obtained from GameEngine.listenerFor(engine).
                game.selector = new Selector(engine, game.specs, game.specs.getDisplayValues(), game.specs.getDisplayNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                // previousValue is captured before select(0), so the engine holds the value from
                // both before and after the selection changes.
                engine.previousValue = game.selector.getValue();
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.menuX = 17;
                // menuY and the last argument to openMenu are both 172 here and both 53 in the
                // options branch, so change each pair together.
                engine.menuY = 172;
                engine.animate = false;
                // Opens the menu at the given position; the return that follows skips the switch
                // and the later openMenu call.
                GameEngine.openMenu(engine, true, 172);
            } else {
                engine.modes.pushMode(4);
                GameEngine.phase = 3;
                engine.state = 0;
                engine.menuBase = 1;
                // The options list uses its own name count and 7 in setItems, unlike the
                // one-element array used for the display list.
                engine.setItems(game.specs.getOptionNames().length, 7);
                game.selector = new Selector(engine, game.specs, game.specs.getOptionValues(), game.specs.getOptionNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                engine.previousValue = game.selector.getValue();
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                // Only the options path resets scrollPos here; the display path leaves whatever
                // scroll position it finds.
                engine.scrollPos = 0;
                engine.wrap = true;
                engine.loop = true;
                engine.menuX = 5;
                engine.menuY = 53;
                engine.animate = false;
                GameEngine.openMenu(engine, true, 53);
            }
            // The cursor is placed after the menu opens, then update returns.
            engine.setCursor(getSelection());
            return;
        }
        // menuOpen becomes true for every code of 110 or more, including codes that no case
        // matches.
        game.menuOpen = true;
        code = getCode();
        switch (code) {
            // Each list case clears items, sizes them with setItemCount from a name array, and
            // after the matching prepare call sets both itemCursor and itemTop to the stored value
            // from specs, so the list opens pointing at and scrolled to that choice.
            case 262:
                engine.clearItems();
                engine.modes.pushMode(1);
                GameEngine.phase = 4;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getHostNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getHostValues(), game.specs.getHostNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(1);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareHostList();
                engine.itemCursor = game.specs.getHostValue();
                engine.itemTop = game.specs.getHostValue();
                break;
            // Cases 328 and 329 share the wrap names and values, mode 2 and phase 1. They differ
            // only in select index (0 or 1), the prepare method, and whether the wrap or the
            // alternate wrap value places the cursor.
            case 328:
                engine.clearItems();
                engine.modes.pushMode(2);
                GameEngine.phase = 1;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getWrapNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getWrapValues(), game.specs.getWrapNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareWrapList();
                engine.itemCursor = game.specs.getWrapValue();
                engine.itemTop = game.specs.getWrapValue();
                break;
            case 329:
                engine.clearItems();
                engine.modes.pushMode(2);
                GameEngine.phase = 1;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getWrapNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getWrapValues(), game.specs.getWrapNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(1);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareAltWrapList();
                engine.itemCursor = game.specs.getAltWrapValue();
                engine.itemTop = game.specs.getAltWrapValue();
                break;
            // Uses mode 4 and phase 5 with the level arrays; phase 5 is set in no other branch.
            case 461:
                engine.clearItems();
                engine.modes.pushMode(4);
                GameEngine.phase = 5;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getLevelNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getLevelValues(), game.specs.getLevelNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareLevelList();
                engine.itemCursor = game.specs.getLevelValue();
                engine.itemTop = game.specs.getLevelValue();
                break;
            // Cases 816 and 817 both size the list and build the selector from the mode arrays.
            // 817 differs only in select index 6, prepareSpeedList, and taking the cursor from the
            // speed value.
            case 816:
                engine.clearItems();
                engine.modes.pushMode(8);
                GameEngine.phase = 0;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getModeNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getModeValues(), game.specs.getModeNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(5);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareModeList();
                engine.itemCursor = game.specs.getModeValue();
                engine.itemTop = game.specs.getModeValue();
                break;
            case 817:
                engine.clearItems();
                engine.modes.pushMode(8);
                GameEngine.phase = 0;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getModeNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getModeValues(), game.specs.getModeNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(6);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareSpeedList();
                engine.itemCursor = game.specs.getSpeedValue();
                engine.itemTop = game.specs.getSpeedValue();
                break;
            // Region list: mode 8 with phase 1 and select index 1.
            case 822:
                engine.clearItems();
                engine.modes.pushMode(8);
                GameEngine.phase = 1;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getRegionNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getRegionValues(), game.specs.getRegionNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(1);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareRegionList();
                engine.itemCursor = game.specs.getRegionValue();
                engine.itemTop = game.specs.getRegionValue();
                break;
            // Area list: mode 8 with phase 2 and select index 0.
            case 842:
                engine.clearItems();
                engine.modes.pushMode(8);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getAreaNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getAreaValues(), game.specs.getAreaNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareAreaList();
                engine.itemCursor = game.specs.getAreaValue();
                engine.itemTop = game.specs.getAreaValue();
                break;
            // Calls only showHelp and leaves the engine's items and selector as they were, yet the
            // openMenu and setCursor calls after the switch still run.
            case 1308:
                game.showHelp();
                break;
            // Uses the same display arrays and setItems form as the code-16 path, but with phase
            // 0, no fixed menu position, and the cursor taken from the stored display value.
            case 1406:
                engine.clearItems();
                engine.modes.pushMode(16);
                GameEngine.phase = 0;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItems(game.specs.getDisplayNames().length, new int[]{
                        0
                });
                game.selector = new Selector(engine, game.specs, game.specs.getDisplayValues(), game.specs.getDisplayNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = false;
                game.prepareDisplay();
                engine.itemCursor = game.specs.getDisplayValue();
                engine.itemTop = game.specs.getDisplayValue();
                break;
            // Mode 0 is pushed only by this case.
            case 1466:
                engine.clearItems();
                engine.modes.pushMode(0);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getSubNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getSubValues(), game.specs.getSubNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(0);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareSubList();
                engine.itemCursor = game.specs.getSubValue();
                engine.itemTop = game.specs.getSubValue();
                break;
            // Type list: mode 16 with phase 2 and select index 6.
            case 1627:
                engine.clearItems();
                engine.modes.pushMode(16);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 1;
                engine.setItemCount(game.specs.getTypeNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getTypeValues(), game.specs.getTypeNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(6);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = true;
                engine.animate = true;
                game.prepareTypeList();
                engine.itemCursor = game.specs.getTypeValue();
                engine.itemTop = game.specs.getTypeValue();
                break;
            // The three key cases set menuBase to 0 and loop to false, unlike every other branch.
            // They place the cursor through cursorLeft and cursorRight rather than itemCursor and
            // itemTop. Codes 2222, 2223 and 2224 select indices 1, 2 and 3 and read the first,
            // second and third key values.
            case 2222:
                engine.clearItems();
                engine.modes.pushMode(19);
                GameEngine.phase = 0;
                engine.state = 0;
                engine.menuBase = 0;
                engine.setItemCount(game.specs.getKeyNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getKeyValues(), game.specs.getKeyNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(1);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = false;
                engine.animate = false;
                game.prepareFirstKeyList();
                engine.cursorLeft = game.specs.getFirstKeyValue();
                engine.cursorRight = game.specs.getFirstKeyValue();
                break;
            // Differs from 2222 in phase 2, select index 2 and the second key list and value.
            case 2223:
                engine.clearItems();
                engine.modes.pushMode(19);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 0;
                engine.setItemCount(game.specs.getKeyNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getKeyValues(), game.specs.getKeyNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(2);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = false;
                engine.animate = false;
                game.prepareSecondKeyList();
                engine.cursorLeft = game.specs.getSecondKeyValue();
                engine.cursorRight = game.specs.getSecondKeyValue();
                break;
            // Differs from 2223 only in select index 3 and the third key list and value.
            case 2224:
                engine.clearItems();
                engine.modes.pushMode(19);
                GameEngine.phase = 2;
                engine.state = 0;
                engine.menuBase = 0;
                engine.setItemCount(game.specs.getKeyNames().length);
                game.selector = new Selector(engine, game.specs, game.specs.getKeyValues(), game.specs.getKeyNames(), game.selectorStyle, engine.textBase, GameEngine.listenerFor(engine));
                game.selector.select(3);
                engine.selectedValue = game.selector.getValue();
                engine.wrap = true;
                engine.loop = false;
                engine.animate = false;
                game.prepareThirdKeyList();
                engine.cursorLeft = game.specs.getThirdKeyValue();
                engine.cursorRight = game.specs.getThirdKeyValue();
                break;
        }
        // Runs after every switch outcome, including the help case and unmatched codes, and uses
        // the openMenu form without a position argument.
        GameEngine.openMenu(engine, true);
        // The cursor comes from getSelection after the menu is open, as on the first path.
        engine.setCursor(getSelection());
    }

    /**
     * Copies the string into a new char array. Only a one-character string is changed, by XOR-ing
     * its single char with 81; every other length is returned as copied. Example: 'A' (65) becomes
     * 65 ^ 81 = 16.
     */
    private static char[] toXorChars(String value) {
        char[] out = value.toCharArray();
        if (out.length == 1) {
            out[0] ^= 81;
        }
        return out;
    }

    /**
     * Changes the given array in place and then builds the String from it. In the single-char case
     * from toXorChars, index 0 ends up XOR-ed with 81 and then 73, which is a net XOR with 24.
     */
    private static String fromXorChars(char[] data) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            int key;
            // The key repeats every five positions: 73, 72, 53, 113, 81. Example: index 7 gives 7
            // % 5 = 2, so key 53.
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 81;
                    break;
            }
            // Each key is below 128, so XOR with a char always yields a value that fits back into
            // a char.
            data[i] = (char) (data[i] ^ key);
        }
        return new String(data);
    }
}
