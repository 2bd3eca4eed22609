// Told of each row a Selector selects.
interface SelectorListener {
	void selected(int index);
}
