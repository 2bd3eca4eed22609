// The mode of the list open now and of the one opened before it.
class Modes {
	int mode;
	int previous;

	void pushMode(int mode) {
		previous = this.mode;
		this.mode = mode;
	}
}
