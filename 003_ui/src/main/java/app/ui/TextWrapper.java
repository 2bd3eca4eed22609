/*
 * Breaks a string into CharBuffer lines for a BitmapFont, counting each character as its advance
 * plus one pixel. The three-argument form limits every line to pageWidth. The four-argument form
 * gives the first line tabSize pixels (negative counts as 0) and later lines lineWidth, so text
 * can continue a partly filled row.
 */
package app.ui;

import java.util.Vector;

public final class TextWrapper {
	public CharBuffer lines[];

	public TextWrapper(String s, BitmapFont painter, int pageWidth) {
		lines = wrap(s, painter, pageWidth, 0, false);
	}

	public TextWrapper(String s, BitmapFont painter, int lineWidth, int tabSize) {
		lines = wrap(s, painter, lineWidth, tabSize, true);
	}

	public final int lineCount() {
		return lines.length;
	}

	private final CharBuffer[] wrap(String text, BitmapFont painter, int lineWidth, int tabSize, boolean indent) {
		int len = text == null ? 0 : text.length();
		if (len == 0)
			return new CharBuffer[0];
		// Null or empty text, or a width no greater than maxWidth plus one, gives no lines.
		if (lineWidth <= painter.maxWidth + 1)
			return new CharBuffer[0];
		// the first line may use its own width, later lines use the full width
		int limit = lineWidth;
		if (indent) {
			if (tabSize < 0)
				tabSize = 0;
			limit = tabSize;
		}
		Vector lines = new Vector();
		char chars[] = text.toCharArray();
		int startPos = 0;
		do {
			int i = startPos;
			int pixels = 0;
			for (int width = 1; ; width++) {
				int currPos = i + width - 1;
				if (currPos >= len) {
					if (i < len)
						lines.addElement(new CharBuffer(chars, i, len - i));
					CharBuffer result[] = new CharBuffer[lines.size()];
					lines.copyInto(result);
					return result;
				}
				char c = chars[currPos];
				int numPixels = painter.charAdvance(c) + 1;
				pixels += numPixels;
				// A newline ends the line without itself, and the spaces that follow it are
				// skipped.
				if (c == '\n') {
					for (startPos = currPos + 1; startPos < len && chars[startPos] == ' '; )
						startPos++;

					lines.addElement(new CharBuffer(chars, i, currPos - i));
					limit = lineWidth;
					break;
				}
				if (pixels < limit)
					continue;
				if (currPos == len - 1 && pixels - 1 == limit) {
					continue;
				}
				// An overflowing line breaks at its last space and drops that space. With no space
				// it breaks before the overflowing character, so 5-pixel characters under a limit
				// of 20 give 3 per line. A narrow first line with no space becomes empty instead.
				while (currPos > i && chars[currPos] != ' ')
					currPos--;
				if (chars[currPos] == ' ') {
					startPos = currPos + 1;
					lines.addElement(new CharBuffer(chars, i, currPos - i));
				} else if (indent && currPos == 0 && lines.size() == 0) {
					startPos = 0;
					lines.addElement(new CharBuffer(chars, 0, 0));
				} else {
					startPos = (i + width) - 1;
					lines.addElement(new CharBuffer(chars, i, startPos - i));
				}
				limit = lineWidth;
				break;
			}
		} while (true);
	}
}
