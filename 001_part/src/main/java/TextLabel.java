/**
 * Entity named by its text; a first space at index 5, as in "Hello world", gives indentWidth (5 -
 * 1) * 3 = 12.
 */
public class TextLabel extends Entity {
	public int extraWidth = 0;
	public int indentWidth = 0;
	public int lineSpacing = 13;

	TextLabel(String text) {
		super(text);
		int space = text.indexOf(" ");
		if(space > 1) {
			indentWidth = (space - 1) * 3;
		}
		baseValue += extraWidth;
	}
}
