// The game's settings: the names and values tables of each list GameScreen opens, and the
// current value of each setting (the row last picked in its list).
class Specs {
	/**
	 * These index current, one slot each. A prepare method in GameEngine puts one into setting,
	 * and GameEngine.selected() stores the picked row index under it through setValue.
	 */
	static final int HOST = 0, WRAP = 1, ALT_WRAP = 2, LEVEL = 3, MODE = 4, SPEED = 5, REGION = 6,
			AREA = 7, DISPLAY = 8, SUB = 9, TYPE = 10, FIRST_KEY = 11, SECOND_KEY = 12, THIRD_KEY = 13;

	// the Option list: each row's value is the code GameScreen.update() opens it by
	private static final String[] OPTION_NAMES = { "Host", "Wrap", "Wrap 2", "Level", "Mode", "Speed", "Region",
			"Area", "Help", "Display", "Sub", "Type", "Key 1", "Key 2", "Key 3" };
	/**
	 * Parallel to OPTION_NAMES, 15 entries each. Selector.getValue() returns the entry at the
	 * picked row, so the two tables must keep the same order.
	 */
	private static final int[] OPTION_VALUES = { 262, 328, 329, 461, 816, 817, 822, 842, 1308, 1406, 1466, 1627,
			2222, 2223, 2224 };
	/**
	 * The value tables for these lists come from rows(), so a pick yields its row index. Some
	 * lists share a table: both wrap settings use WRAP_NAMES, and mode and speed use MODE_NAMES.
	 */
	private static final String[] DISPLAY_NAMES = { "Normal", "Large", "Full" };
	private static final String[] HOST_NAMES = { "Player 1", "Player 2" };
	private static final String[] WRAP_NAMES = { "Off", "On" };
	private static final String[] LEVEL_NAMES = { "Easy", "Normal", "Hard" };
	private static final String[] MODE_NAMES = { "1", "2", "3", "4", "5", "6", "7" };
	private static final String[] REGION_NAMES = { "North", "South", "East", "West" };
	private static final String[] AREA_NAMES = { "Small", "Medium", "Large" };
	private static final String[] SUB_NAMES = { "Off", "On" };
	private static final String[] TYPE_NAMES = { "A", "B", "C", "D", "E", "F", "G" };
	// a key binding's value is the key code of the key named
	private static final String[] KEY_NAMES = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#" };
	/**
	 * Parallel to KEY_NAMES, 12 entries each.
	 */
	private static final int[] KEY_VALUES = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 };
	/**
	 * One slot per constant, 0 to 13. Every slot starts at 0, so a setting never picked reads as
	 * row 0.
	 */
	private final int[] current = new int[14];

	/**
	 * setting must be one of the constants, and any index outside 0 to 13 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void setValue(int setting, int value) {
		current[setting] = value;
	}

	// the value of a settings row is its index
	private static int[] rows(String[] names) {
		// Builds a new array on each call; for example, rows(LEVEL_NAMES) gives {0, 1, 2}.
		int[] values = new int[names.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = i;
		}
		return values;
	}

	/**
	 * The names getters hand out the static arrays themselves. GameMenusTest compares them by
	 * identity to tell which list is open.
	 */
	String[] getOptionNames() { return OPTION_NAMES; }
	int[] getOptionValues() { return OPTION_VALUES; }
	String[] getDisplayNames() { return DISPLAY_NAMES; }
	int[] getDisplayValues() { return rows(DISPLAY_NAMES); }
	String[] getHostNames() { return HOST_NAMES; }
	int[] getHostValues() { return rows(HOST_NAMES); }
	String[] getWrapNames() { return WRAP_NAMES; }
	int[] getWrapValues() { return rows(WRAP_NAMES); }
	String[] getLevelNames() { return LEVEL_NAMES; }
	int[] getLevelValues() { return rows(LEVEL_NAMES); }
	String[] getModeNames() { return MODE_NAMES; }
	int[] getModeValues() { return rows(MODE_NAMES); }
	String[] getRegionNames() { return REGION_NAMES; }
	int[] getRegionValues() { return rows(REGION_NAMES); }
	String[] getAreaNames() { return AREA_NAMES; }
	int[] getAreaValues() { return rows(AREA_NAMES); }
	String[] getSubNames() { return SUB_NAMES; }
	int[] getSubValues() { return rows(SUB_NAMES); }
	String[] getTypeNames() { return TYPE_NAMES; }
	int[] getTypeValues() { return rows(TYPE_NAMES); }
	String[] getKeyNames() { return KEY_NAMES; }
	int[] getKeyValues() { return KEY_VALUES; }

	/**
	 * Each getter reads the slot of its constant.
	 */
	int getHostValue() { return current[HOST]; }
	int getWrapValue() { return current[WRAP]; }
	int getAltWrapValue() { return current[ALT_WRAP]; }
	int getLevelValue() { return current[LEVEL]; }
	int getModeValue() { return current[MODE]; }
	int getSpeedValue() { return current[SPEED]; }
	int getRegionValue() { return current[REGION]; }
	int getAreaValue() { return current[AREA]; }
	int getDisplayValue() { return current[DISPLAY]; }
	int getSubValue() { return current[SUB]; }
	int getTypeValue() { return current[TYPE]; }
	int getFirstKeyValue() { return current[FIRST_KEY]; }
	int getSecondKeyValue() { return current[SECOND_KEY]; }
	int getThirdKeyValue() { return current[THIRD_KEY]; }
}
