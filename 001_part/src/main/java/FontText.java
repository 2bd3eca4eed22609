/*
 * Entity that measures with the small plain system font; the longer constructors set a minimum
 * value, mark it fixed-width, take the wrap flag and raise the base value by a text's pixel width
 * or by a given amount.
 */
import javax.microedition.lcdui.Font;

public class FontText extends Entity {
	boolean fixedWidth;
	public Font font;
	boolean wrapped;

	FontText(String name) {
		super(name);
		fixedWidth = false;
		wrapped = false;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	FontText(String name, int minValue, String text, boolean wrap) {
		super(name);
		fixedWidth = false;
		wrapped = false;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.minValue = minValue;
		fixedWidth = true;
		wrapped = wrap;
		// A null text leaves the base value at its default of 5.
		if(text != null) {
			baseValue += font.stringWidth(text);
		}
	}

	FontText(String name, int minValue, int extraWidth, boolean wrap) {
		super(name);
		fixedWidth = false;
		wrapped = false;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.minValue = minValue;
		fixedWidth = true;
		wrapped = wrap;
		baseValue += extraWidth;
	}

}
