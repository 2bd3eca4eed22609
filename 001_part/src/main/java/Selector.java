// A choice over parallel values/names tables: select() moves the choice to a row and reports it
// to the listener, getValue() gives the value of the chosen row. BaseScreen shows the names.
class Selector {
	final int[] values;
	final String[] names;
	private final SelectorListener listener;
	private int index = 0;

	// the engine's settings and text style are the caller's; the rows are the values/names given
	Selector(GameEngine engine, Specs specs, int[] values, String[] names, int style, int textBase, SelectorListener listener) {
		this.values = values;
		this.names = names;
		this.listener = listener;
	}

	void select(int index) {
		this.index = index;
		listener.selected(index);
	}

	int getValue() {
		return values[index];
	}
}
