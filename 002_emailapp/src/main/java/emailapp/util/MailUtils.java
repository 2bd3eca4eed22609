/*
 * Static helpers for a mobile email client, built around shared caches guarded by two locks.
 * Message text passes through linkify, which wraps email addresses, URLs, phone numbers and line
 * breaks in private-use marker characters. parseText then reads those markers back with readToken
 * and builds screen items. Attachment bytes go into a size-capped cache that loadImage decodes,
 * and icons are cut from PNG strips and kept in a second cache that flushIcons trims to the
 * entries recorded as persistent. setThemes must run before the first icon load, because loadIcon
 * indexes the arrays it installs; the rest covers XTEA-based hex encryption, UTF-8 decoding,
 * string helpers and FileConnection file access.
 */
package emailapp.util;

import emailapp.core.Navigator;
import emailapp.crypto.XteaCipher;
import emailapp.lang.LanguageStrings;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MailUtils {

	public static final Boolean TRUE_VALUE = new Boolean(true);
	public static final Boolean FALSE_VALUE = new Boolean(false);
	/** No arguments: what a message reset to the empty one carries (ClientMsg.sendCommand). */
	public static final String[] EMPTY_ARGS = new String[0];

	/**
	 * Guards attachmentBytes, attachmentCache and attachmentKeys; each attachment method holds it,
	 * so store, load and clear never interleave.
	 */
	private static Object attachmentLock = new Object();
	/**
	 * Sum of the cached array lengths, recomputed at the end of each storeAttachment and used
	 * there to work out the free room in the 204800-byte budget.
	 */
	private static int attachmentBytes = 0;
	private static Hashtable attachmentCache;
	/**
	 * Keys in insertion order, oldest first; eviction always takes element 0.
	 */
	private static Vector attachmentKeys;

	static {
		attachmentCache = new Hashtable();
		attachmentKeys = new Vector();
	}

	/**
	 * The id argument is replaced by one fixed key, so each call overwrites the single cached
	 * entry; loadAttachment and hasAttachment map their id the same way.
	 */
	public static void storeAttachment(String id, byte[] imgData) {
		// All attachments share a single cache key
		id = "IMAP_ATTACHMENT_ID";

		synchronized (attachmentLock) {
			// Evict the oldest entries until the new data fits into 200 KB
			byte[] byteItem;
			// i is the free room, and each evicted entry adds its length back. Example: with
			// 150000 bytes cached and 100000 arriving, i starts at 54800, the oldest entry is
			// dropped and i reaches 204800, which ends the loop. Data larger than the budget is
			// still stored once every key is gone.
			for (int i = 204800 - attachmentBytes; i < imgData.length
					&& attachmentKeys.size() > 0; i += byteItem.length) {
				String item = (String) attachmentKeys.firstElement();
				byteItem = (byte[]) attachmentCache.get(item);

				attachmentCache.remove(item);
				attachmentKeys.removeElementAt(0);
			}
			// Removing before adding moves a re-stored key to the newest end instead of listing it
			// twice.
			attachmentKeys.removeElement(id);
			attachmentKeys.addElement(id);
			attachmentCache.put(id, imgData);

			// Summing over the table rather than adding the new length keeps the total right when
			// an existing key was overwritten.
			attachmentBytes = 0;
			for (Enumeration e = attachmentCache.elements(); e.hasMoreElements();) {
				byte[] nextData = (byte[]) e.nextElement();
				attachmentBytes += nextData.length;
			}
		}
	}

	/**
	 * Returns the cached array itself, or null when nothing has been stored since the last clear.
	 */
	public static byte[] loadAttachment(String id) {
		id = "IMAP_ATTACHMENT_ID";
		synchronized (attachmentLock) {
			return (byte[]) attachmentCache.get(id);
		}
	}

	public static boolean hasAttachment(String id) {
		id = "IMAP_ATTACHMENT_ID";
		synchronized (attachmentLock) {
			return attachmentKeys.contains(id);
		}
	}

	public static void clearAttachments() {
		synchronized (attachmentLock) {
			attachmentKeys.removeAllElements();
			attachmentCache.clear();
		}
	}

	/**
	 * Charset name used by toBytes, resolved once by detectEncoding on first need.
	 */
	private static String charset = null;

	/**
	 * If the detected charset is not supported, the result is an empty array rather than an
	 * exception.
	 */
	private static byte[] toBytes(String st) {
		if (charset == null) {
			detectEncoding();
		}
		try {
			return st.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}

	/**
	 * Always decodes as UTF-8 through decodeUtf8, whose null for malformed bytes is returned
	 * unchanged; only a thrown exception, such as one for a null array, leads to the empty string.
	 */
	public static String decodeBytes(byte[] bytes) {
		if (charset == null) {
			detectEncoding();
		}
		try {
			return decodeUtf8(bytes, 0, bytes.length);
		} catch (Exception e) {
			try {
				return decodeUtf8(bytes, 0, bytes.length);
			} catch (Exception e2) {
			}
			return "";
		}

	}

	/**
	 * Prefers UTF-8 and otherwise uses the microedition.encoding system property, which may itself
	 * be null.
	 */
	private static void detectEncoding() {
		try {
			"".getBytes("UTF-8");
			charset = "UTF-8";
		} catch (UnsupportedEncodingException e) {
			charset = System.getProperty("microedition.encoding");
		}
	}

	private static int readToken(char[] mark, int start, int end, StringBuffer buffer, char[] token, short[] code) {
		buffer.setLength(0);
		token[0] = 0;
		code[0] = -1;

		int i = start;
		boolean tokenMode = false;
		char c = mark[i++];

		if (isPrivateUseChar(c)) {
			tokenMode = true;
			// check for a code
			if ((c & 256) == 256) {
				token[0] = (char) (c ^ 256);
				code[0] = (short) (mark[i++] - '\uE100');
				return i;
			}
			// otherwise remember the token
			else {
				token[0] = c;
			}
		} else {
			// Not a marker: step back so the loop reads the first character as text.
			i--;
		}

		for (; i < end;) {
			c = mark[i++];
			if (isPrivateUseChar(c) && c != '\uE008') {
				if (i - 1 > start) {
					i--;
					break;
				}
			} else if (tokenMode && c == '\uE008') {
				break;
			}
			buffer.append(c);
		}
		return i;
	}

	public static StringBuffer linkify(char[] inputs, boolean showImages) {
		// mark up the text
		int length = inputs.length;
		StringBuffer markedBuffer = new StringBuffer(length);
		StringBuffer lineBuffer = new StringBuffer();
		String rawString = new String(inputs);
		for (int i = 0; i < length; ++i) {
			char c = inputs[i];
			if (c < ' ' && c != '\n') {
				c = ' ';
			}
			boolean eol = (c == '\n');
			if (eol) {
				// append the current buffered line to the marked buffer
				linkifyLine(markedBuffer, lineBuffer, true);
				lineBuffer.setLength(0);
			}
			lineBuffer.append(c);
		}
		linkifyLine(markedBuffer, lineBuffer, true);
		return markedBuffer;
	}

	/**
	 * Repeatedly moves text up to the end of the earliest email, URL, phone number or line break into
	 * rootBuffer, marked by appendMarked, then deletes it from lineBuffer. A remainder with
	 * nothing to mark is appended as is.
	 */
	private static void linkifyLine(StringBuffer rootBuffer, StringBuffer lineBuffer, boolean showImages) {
		// On each pass an email is the first candidate. A URL that starts earlier replaces it, and
		// a phone number that ends before either replaces that. A line break lying before the
		// chosen candidate is emitted alone first, and the rest waits for the next pass.
		int lineLength = lineBuffer.length();
		String originalBufferStr = lineBuffer.toString();
		String bufferStr = null;

		while (lineBuffer.length() > 0) {
			bufferStr = lineBuffer.toString();

			int lastCr = lineBuffer.toString().indexOf('\n');

			// Look for emails
			int[] emails = new int[] { -1, bufferStr.length() };
			int atpos = bufferStr.indexOf('@');
			// An '@' after the first line break is left for a pass after the break has been
			// emitted.
			if ((lastCr == -1 || atpos < lastCr) && bufferStr.length() > 3 && atpos != -1) {
				int start = -1;
				if ((start = findDelimiter(atpos, bufferStr, true, false, LEADING_DELIMITERS)) > 0) {
					emails[0] = start;
				} else {
					emails[0] = 0;
				}
				int end = -1;
				if ((end = findDelimiter(emails[0], bufferStr, false, true, TRAILING_DELIMITERS)) > 0) {
					emails[1] = end;
				}
				// Must have at least one dot
				int index = bufferStr.indexOf('.', atpos);
				if (index == -1 || index > emails[1]) {
					emails[0] = -1;
				}
			}

			int[] urlMarks = null;
			int carriage = lastCr;

			char headerChar = '\uE001';

			if (showImages && emails[0] > -1) {
				if (lastCr > -1 && lastCr > emails[0]) {
					lastCr = -1;
				}
				urlMarks = emails;
			}
			// When the buffer has a break, carriage becomes the smaller of the break and the email
			// start; Math.min keeps -1 when there is no break. An end delimiter is only looked for
			// when the URL starts before carriage.
			if (urlMarks != null && urlMarks[0] > -1) {
				carriage = Math.min(urlMarks[0], carriage);
			}

			// Now look for a URL
			int[] httpbMarks = new int[] { -1, bufferStr.length() };
			if (bufferStr.length() > 4) {
				httpbMarks[0] = bufferStr.toLowerCase().indexOf("http");
				int wwwb;
				if (httpbMarks[0] != -1) {
					wwwb = bufferStr.toLowerCase().indexOf("www.", httpbMarks[0]);
				} else {
					wwwb = bufferStr.toLowerCase().indexOf("www.");
				}
				// an address starting "www." with no "http" before it is a URL too (StringItem adds "http://")
				if (wwwb > -1 && (httpbMarks[0] == -1 || wwwb < httpbMarks[0])) {
					httpbMarks[0] = wwwb;
				}
			}

			int end = -1;

			// A URL at or after carriage, or one with no end delimiter, keeps the buffer length as
			// its end.
			if (httpbMarks[0] > -1 && (httpbMarks[0] < carriage || carriage == -1)
					&& (end = findDelimiter(httpbMarks[0], bufferStr, false, true, URL_END_DELIMITERS)) > -1) {
				httpbMarks[1] = end;
			}

			if (httpbMarks[0] > -1) {
				// && binds tighter than ||, so the URL replaces the email when the email starts
				// later and is taken outright when there was no email.
				if (urlMarks != null && urlMarks[0] > -1 && urlMarks[0] > httpbMarks[0] || urlMarks == null) {
					// The URL comes first, so it is marked instead of the email
					urlMarks = httpbMarks;
					headerChar = '\uE002';
				}
				// A line break after the URL is handled on a later pass
				if (lastCr > -1 && lastCr > httpbMarks[0]) {
					lastCr = -1;
				}
			}
			// A phone number wholly before the email or URL is marked first
			int[] phoneMarks = findPhone(bufferStr);
			// A phone number must also start before any remaining break; choosing it clears lastCr
			// so it is emitted on this pass.
			if (phoneMarks != null && (lastCr == -1 || phoneMarks[0] < lastCr) && (urlMarks == null || phoneMarks[1] <= urlMarks[0])) {
				urlMarks = phoneMarks;
				headerChar = '\uE005';
				lastCr = -1;
			}
			if (urlMarks != null && urlMarks[0] > -1 && lastCr == -1) {
				appendMarked(rootBuffer, headerChar, lineBuffer, urlMarks);
			} else if (lastCr > -1) {
				// The break alone is wrapped, and any text before it is copied first.
				urlMarks = new int[] { lastCr, lastCr + 1 };
				appendMarked(rootBuffer, '\uE009', lineBuffer, urlMarks);
			} else {
				// With nothing to mark and no break, the remaining text is copied verbatim and the
				// method ends.
				rootBuffer.append(lineBuffer);
				return;
			}
			// urlMarks[1] ends the consumed prefix, so the next pass starts right after the marked
			// segment.
			lineBuffer.delete(0, urlMarks[1]);
		}
	}

	/**
	 * The first run of digits joined by "+-.() " that holds at least 7 digits, with a '+' or '('
	 * just before it, as {start, end}; null when there is none.
	 */
	private static int[] findPhone(String text) {
		// One scan: a run grows on digits and the allowed separators and restarts on any other
		// character unless it already holds 7 digits. Example: "call +1 555-123-4567 now" gives
		// {5, 20}, from the '+' to just after the last digit; trailing separators are excluded
		// because end moves only on digits.
		int start = -1, end = -1, digits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				if (start == -1) {
					start = (i > 0 && "+(".indexOf(text.charAt(i - 1)) > -1) ? i - 1 : i;
				}
				end = i + 1;
				digits++;
			} else if (start > -1 && "+-.() ".indexOf(c) == -1) {
				if (digits >= 7) {
					break;
				}
				start = -1;
				digits = 0;
			}
		}
		return digits >= 7 ? new int[] { start, end } : null;
	}

	private static boolean isPrivateUseChar(char c) {
		return (c >= '\uE000') && (c < '\uF8FF');
	}

	public static String toHex(String buffer) {
		byte[] bites = buffer.getBytes();
		StringBuffer input = new StringBuffer();
		for (int i = 0; i < bites.length; i++) {
			input.append(Integer.toHexString(bites[i]));
		}
		return input.toString();
	}

	/**
	 * ". " counts only with its space, so the dots inside a domain do not end an email.
	 */
	private static final String[] TRAILING_DELIMITERS = new String[] { "}", "]", ">", "\"", " ", ". ", "'", ",", ";", "(", ")" };

	/**
	 * With requireIndex set, the delimiter's length is added, so "mailto:" is skipped as a whole.
	 */
	private static final String[] LEADING_DELIMITERS = new String[] { "{", "[", "<", "\"", " ", "mailto:", "'", ",", ";", "(", ")", ":" };

	/**
	 * Unlike for emails, a comma or semicolon ends a URL only when a space follows it.
	 */
	private static final String[] URL_END_DELIMITERS = new String[] { "}", "]", ">", "\"", " ", ". ", "'", ", ", "; ", "(", ")" };

	/**
	 * With leading true it finds the earliest delimiter occurrence after index. Otherwise it finds
	 * the latest occurrence starting before index. When requireIndex is set, the chosen
	 * delimiter's length is added. It returns -1 when nothing is found, since position stays -1
	 * and markerLength 0.
	 */
	private static int findDelimiter(int index, String buffer, boolean requireIndex, boolean leading, String[] delimiters) {
		int position = -1;
		int i = 0;
		int markerLength = 0;
		if (leading) {
			// First delimiter after the index
			for (int k = 0; k < delimiters.length; k++) {
				int tempIndex = buffer.indexOf(delimiters[k], index + 1);
				if (tempIndex != -1 && tempIndex < position) {
					position = tempIndex;
					if (requireIndex) {
						markerLength = delimiters[k].length();
					}
				} else if (tempIndex != -1 && position == -1) {
					position = tempIndex;
					if (requireIndex) {
						markerLength = delimiters[k].length();
					}
				}
			}
		} else {
			// Last delimiter before the index
			for (int k = 0; k < delimiters.length; k++) {
				while (i != -1 && i < index) {
					i = buffer.indexOf(delimiters[k], position + 1);
					if (i > position && i < index) {
						position = i;
						if (requireIndex) {
							markerLength = delimiters[k].length();
						}
					}
				}
				i = 0;
			}
		}
		return position + markerLength;
	}

	private static void appendMarked(StringBuffer buffer, char marker, StringBuffer line, int[] indexes) {
		if (indexes[0] > 0) {
			buffer.append(line.toString().substring(0, indexes[0]));
		}
		buffer.append(marker);
		buffer.append(line.toString().substring(indexes[0], indexes[1]));
		buffer.append('\uE008');
	}

	public static String removeChar(char c, String stringVal) {
		StringBuffer sbuff = new StringBuffer("");
		StringBuffer inBufSta = new StringBuffer(stringVal);
		for (int i = 0; i < inBufSta.length(); i++) {
			if (inBufSta.charAt(i) != c) {
				sbuff.append(inBufSta.charAt(i));
			}
		}
		return sbuff.toString();
	}

	public static String replaceNewlines(char c, char replace, String stringVal) {
		StringBuffer sbuff = new StringBuffer("");
		StringBuffer inBufSta = new StringBuffer(stringVal);
		for (int i = 0; i < inBufSta.length(); i++) {
			if (inBufSta.charAt(i) == '\n') {
				sbuff.append(' ');
			} else {
				sbuff.append(inBufSta.charAt(i));
			}
		}
		return sbuff.toString();
	}

	public static void appendTag(StringBuffer stbuf, char tag, short ref) {
		stbuf.append((char) (tag | 256));
		stbuf.append((char) 0xE100);
	}

	/**
	 * The previous vector is emptied before being dropped, so any other holder of it sees it
	 * cleared. The new vector is kept by reference, and loadIcon checks icon names against it.
	 */
	public static void setPersistentIcons(Vector icons) {
		if (persistentIcons != null) {
			persistentIcons.removeAllElements();
			persistentIcons = null;
			System.gc();
		}
		persistentIcons = icons;
	}

	// Returns the indexes of the values in case-insensitive sorted order
	public static int[] sortIndexes(String[] values, boolean ascending) {
		// Bubble sort over an index array that leaves values untouched. It stops after a pass with
		// no swap and keeps equal strings in their original order. Example: {"b", "A", "c"} gives
		// {1, 0, 2}. No element may be null.
		int length = values.length;
		int[] order = new int[length];
		for (int i = 0; i < length; i++) {
			order[i] = i;
		}
		for (int i = 0; i < length - 1; i++) {
			boolean swapped = false;
			for (int j = 0; j < length - 1 - i; j++) {
				if (values[order[j]].toLowerCase().compareTo(values[order[j + 1]].toLowerCase()) > 0) {
					int tmp = order[j];
					order[j] = order[j + 1];
					order[j + 1] = tmp;
					swapped = true;
				}
			}
			if (!swapped) {
				break;
			}
		}
		return order;
	}

	// Current icon theme
	private static String iconTheme;
	// Fallback theme
	private static String defaultTheme;
	// Icon names inside a theme folder
	private static String[] themeFolders;
	// Icon names outside of the themes
	private static String[] themeIconNames;
	// Icon theme names
	private static String[] themeNames;

	/**
	 * The icon table for setThemes: an id with bit 16 set names THEME_ICONS[(id >> 8) & 0xFF],
	 * any other id THEME_FOLDERS[(id >> 8) & 0xFF] inside a theme folder; bits 24-27 of a
	 * makeIconId id pick THEME_NAMES (the provider's icon type).
	 */
	public static final String[] THEME_ICONS = { null, "about", "dialogs", null, "header", "background", "parts", null, null,
			"code", "arrows", null, "choices", "add", "body", null, null, null, null, "logo", "banner", "more", null, null, null,
			"contact", null, null, null, null, null, "attachment", "image", "file" };
	public static final String[] THEME_FOLDERS = { null, null, "flags", "status", "progress", null, "provider" };
	public static final String[] THEME_NAMES = { "default", "provider1", "provider2", "provider3", "provider4", "provider5",
			"provider6", "provider7", "provider8", "provider9", "provider10", "provider11" };
	public static final String DEFAULT_THEME = "default";

	// Names of icons whose cache entries survive a flush
	private static Vector persistentIcons = new Vector();

	/**
	 * Holds two kinds of key: the resource path of a whole image, and String.valueOf(id) for a
	 * frame cut from it.
	 */
	private static Hashtable iconCache = new Hashtable();
	/**
	 * Keys of persistent icons loaded since the last reset; flushIcons keeps their entries.
	 */
	private static Vector cachedIconKeys = new Vector();
	private static Vector pendingIconKeys = new Vector();

	private static Object iconLock = new Object();
	/**
	 * Set by markIconsDirty and cleared by flushIcons, which only trims the cache while it is set.
	 */
	private static boolean iconCacheDirty = false;

	/**
	 * Set icon package and theme information
	 */
	public static void setThemes(String[] icons, String[] folders, String[] names, String defTheme) {
		// Must run before the first icon is requested, since loadIcon indexes themeFolders or
		// themeIconNames and getIcon indexes themeNames.
		synchronized (iconLock) {
			MailUtils.themeFolders = folders;
			MailUtils.themeIconNames = icons;
			MailUtils.themeNames = names;
			MailUtils.defaultTheme = defTheme;
		}
	}

	/**
	 * Sets bit 28, the flag getIcon tests for an explicit theme, keeps row in the low bits that
	 * loadIcon decodes, and puts index in bits 24-27, so index must stay below 16. Example:
	 * makeIconId(0x0200, 2) is 0x12000200, loaded from theme themeNames[2] as entry 2 of
	 * themeFolders.
	 */
	public static int makeIconId(int row, int index) {
		int id = 0x10000000;
		id += row;
		id += (index << 24);
		return id;
	}

	/**
	 * Without bit 28, the theme last set by setIconTheme is used.
	 */
	public static Image getIcon(int id) {
		synchronized (iconLock) {
			// Decide the theme
			boolean custom = ((id & 0x10000000) != 0);
			String theme = iconTheme;
			if (custom) {
				int themeIndex = (id >> 24) & 0xF;
				theme = themeNames[themeIndex];
			}

			return loadIcon(id, theme);
		}
	}

	/**
	 * Only marks the cache dirty; entries are dropped at the next flushIcons, not here.
	 */
	public static synchronized void releaseIcons() {
		markIconsDirty(false);
		System.gc(); // hint garbage collection
	}

	private static final Vector IMAGE_EXTENSIONS = new Vector();

	private static String pictureDir;
	private static String videoDir;
	private static String audioDir;
	private static String otherDir;

	static {
		// These reads run during class initialization, so Navigator.midlet must be set before
		// MailUtils is first used. The directories feed getPathForType.
		pictureDir = Navigator.midlet.getAppProperty("pictures");
		videoDir = Navigator.midlet.getAppProperty("videos");
		audioDir = Navigator.midlet.getAppProperty("audios");
		otherDir = Navigator.midlet.getAppProperty("others");
		String imgPossible = ".png";
		if (".png".indexOf(".png") == -1) {
			imgPossible = ".png";
		}

		String[] imgExtenstions = new String[] { imgPossible };

		for (int i = 0; i < imgExtenstions.length; i++) {
			IMAGE_EXTENSIONS.addElement(imgExtenstions[i]);
		}
	}

	/**
	 * Any failure, whether no cached bytes or data that Image cannot decode, is swallowed and
	 * yields a blank 10x10 image, so the result is never null. loadAttachment maps every attId to
	 * the one cached entry.
	 */
	public static synchronized Image loadImage(String attId) {
		Image image = null;
		try {
			byte[] rawData = loadAttachment(attId);
			image = Image.createImage(rawData, 0, rawData.length);
		} catch (Exception e) {
		}
		if (image == null) {
			image = Image.createImage(10, 10);
		}
		return image;
	}

	/**
	 * Decodes id as follows: bit 16 picks themeIconNames over a theme folder, bit 14 marks a
	 * horizontal strip, bits 8-15 give the table index, bits 4-7 the frame count and bits 0-3 the
	 * frame offset. The path is "/email/icons/" plus either the theme, "/" and the folder name, or
	 * the icon name alone, plus ".png".
	 */
	private static Image loadIcon(int id, String theme) {
		synchronized (iconLock) {
			String path = null;
			Image icon = null;
			StringBuffer pathBuffer = new StringBuffer("/email/icons/");

			boolean custom = (id & 0x10000) != 0;
			boolean horiz = (id & 0x4000) != 0;

			// Icon index, frame count and frame offset
			int index = (id >> 8) & 0xFF;
			int count = ((id >> 4) & 0xF);
			// Bit 14 shifted right by 10 is 16, so a horizontal strip counts 16 frames more than
			// bits 4-7 state.
			if (horiz) {
				count += ((id & 0x4000) >> 10);
			}
			int offset = id & 0xF;

			// Select the full path
			if (!custom) {
				pathBuffer.append(theme);
				pathBuffer.append("/");
				path = themeFolders[index];
				pathBuffer.append(path);
			} else {
				// No theme references required -- just select
				// from the custom end of the root
				path = themeIconNames[index];
				pathBuffer.append(path);
			}
			pathBuffer.append(".png");
			String iconPath = pathBuffer.toString();

			int primaryCount = count;
			boolean skipTranslation = true;
			try {
				// Check for the cached frame first, then for the whole image
				if ((icon = (Image) iconCache.get(String.valueOf(id))) == null) {
					icon = (Image) iconCache.get(iconPath);
					skipTranslation = false;
				}
				if (icon == null) {
					icon = Image.createImage(iconPath);

					// Remember keys of persistent icons for the next flush
					if (persistentIcons.indexOf(path) > -1) {
						// Only icons named in persistentIcons get their keys recorded, and only
						// recorded keys survive flushIcons.
						cachedIconKeys.addElement(iconPath);
					}
					iconCache.put(iconPath, icon);
				}
			} catch (IOException e) {
				// A missing non-custom icon is retried once under defaultTheme, and the recursion
				// stops because the theme then equals defaultTheme. A custom icon, or a failure in
				// the default theme, returns null.
				if (!custom && theme != null && !isEmpty(defaultTheme) && !theme.equals(defaultTheme)) {
					return loadIcon(id, defaultTheme);
				}
			}

			if (icon != null) {
				// If count is zero, we can't have a secondary image
				if (count != 0 && !skipTranslation) {
					// Calculate the width of the individual icons
					int itemWidth = icon.getWidth() / primaryCount;
					long start = System.currentTimeMillis();
					icon = Image.createImage(icon, offset * itemWidth, 0, itemWidth, icon.getHeight(), 0);
					// Remember keys of persistent icons for the next flush
					if (persistentIcons.indexOf(path) > -1) {
						cachedIconKeys.addElement(String.valueOf(id));
					}
					iconCache.put(String.valueOf(id), icon);
				}
			}
			return icon;
		}
	}

	/**
	 * Resets the whole icon cache only when the theme actually changes, since cached paths embed
	 * the theme name.
	 */
	public static void setIconTheme(String theme) {
		synchronized (iconLock) {
			if (iconTheme == null || !iconTheme.equals(theme)) {
				iconTheme = theme;
				refreshIcons();
			}
		}
	}

	public static void refreshIcons() {
		synchronized (iconLock) {
			resetIconCache(true);
		}
	}

	/**
	 * Keeps entries whose keys appear in cachedIconKeys or pendingIconKeys and drops the rest; it
	 * does nothing unless markIconsDirty ran since the last flush.
	 */
	public static void flushIcons() {
		synchronized (iconLock) {
			if (iconCacheDirty) {
				iconCacheDirty = false;
				Hashtable tempCache = new Hashtable();
				if (!iconCache.isEmpty()) {
					Image item = null;
					String key = null;
					for (int i = 0; i < cachedIconKeys.size(); i++) {
						key = (String) cachedIconKeys.elementAt(i);
						if ((item = (Image) iconCache.get(key)) != null) {
							tempCache.put(key, item);
						}
					}
					for (int i = 0; i < pendingIconKeys.size(); i++) {
						key = (String) pendingIconKeys.elementAt(i);
						if ((item = (Image) iconCache.get(key)) != null) {
							tempCache.put(key, item);
						}
					}
					// The reset empties both key lists, and the kept entries then replace the new
					// empty table, which stays if nothing was kept.
					resetIconCache(true);
					if (!tempCache.isEmpty()) {
						iconCache = tempCache;
					}
				}
			}
		}
	}

	private static void resetIconCache(boolean activeIcons) {
		synchronized (iconLock) {
			iconCache = new Hashtable();
			cachedIconKeys = new Vector();
			pendingIconKeys = new Vector();
		}
		System.gc(); // hint gc
	}

	/**
	 * With flushNow false, the flag takes effect only at a later flushIcons call.
	 */
	public static void markIconsDirty(boolean flushNow) {
		iconCacheDirty = true;
		if (flushNow) {
			flushIcons();
		}
	}

	/**
	 * Loading through getIcon means caching and theme fallback apply before the frame is drawn.
	 */
	public static void drawIcon(int id, Graphics g, int frames, int frame, int align) {
		Image icon = MailUtils.getIcon(id);
		drawFrame(icon, g, frames, frame, align);
	}

	public static void drawImage(String imgId, Graphics g, int frames, int frame, int align) {
		System.gc(); // hint to gc

		Image image = loadImage(imgId);
		if (image == null) {
			// reset the icon cache and try again
			releaseIcons();
			image = loadImage(imgId);
			if (image == null) {
				image = null;
			}
		}
		if (image != null) {
			drawFrame(image, g, frames, frame, align);
		}
		System.gc(); // hint gc
	}

	/**
	 * Draws at y 0, placed left, centered or right-aligned by the clip width. Example: a 48-pixel
	 * strip with frames 3, frame 1, clip width 100 and HCENTER gives imageWidth 16 and xo 42. The
	 * clip narrows to x 42-58 and the strip is drawn at 26, so its pixels 16-32 show, and the old
	 * clip is then restored. frames must not be 0.
	 */
	private static void drawFrame(Image image, Graphics g, int frames, int frame, int align) {
		if (image != null) {
			int imageWidth = image.getWidth() / frames;
			// Center the icon to fit the area
			int xo = 0;
			if (align == Graphics.HCENTER) {
				xo = ((g.getClipWidth() - imageWidth)) / 2;
			} else if (align == Graphics.RIGHT) {
				// Right justify the icon
				xo = g.getClipWidth() - imageWidth;
			}
			if (frames > 1) {
				// Clip to the selected frame of the image strip
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				int offset = frame * imageWidth;
				g.clipRect(xo, 0, imageWidth, image.getHeight());
				g.drawImage(image, xo - offset, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				g.drawImage(image, xo, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// properties utils
	public static final String getProperty(final String propName, String defaultPropValue) {
		// Reads a JAD or manifest attribute; a missing or empty value gives defaultPropValue.
		final String propValue = Navigator.midlet.getAppProperty(propName);
		if (!isEmpty(propValue)) {
			return propValue;
		}
		return defaultPropValue;
	}

	public static final boolean isEmpty(String inputString) {
		return inputString == null || inputString.length() == 0;
	}

	/**
	 * The separator goes between elements, and after the last one only when trailing is set:
	 * join({"a", "b"}, ',', true) is "a,b,". A null array gives "", and null elements appear as
	 * "null".
	 */
	public static final String join(final String[] strings, final char separator, final boolean trailing) {
		if (strings == null) {
			return "";
		}

		final StringBuffer buff = new StringBuffer();
		for (int i = 0; i < strings.length; ++i) {
			buff.append(strings[i]);
			if (i == strings.length - 1) {
				if (trailing) {
					buff.append(separator);
				}
			} else {
				buff.append(separator);
			}
		}

		return buff.toString();
	}

	/**
	 * Both strings are encoded with the detected charset, enciphered by xteaProcess and written as
	 * two lowercase hex digits per byte. The output is always a multiple of 16 characters, and an
	 * empty input still yields one block of 16.
	 */
	public static String encryptHex(String key, String input) {
		byte[] keyBytes = toBytes(key);
		byte[] inputBytes = toBytes(input);
		byte[] cipherText = xteaProcess(inputBytes, keyBytes, true);
		StringBuffer outputBuffer = new StringBuffer();
		for (int i = 0; i < cipherText.length; i++) {
			int nextVal = 0xFF & cipherText[i];
			if (nextVal < 16) {
				outputBuffer.append('0');
			}
			outputBuffer.append(Integer.toString(nextVal, 16));
		}
		return outputBuffer.toString();
	}

	/**
	 * The hex is read two characters at a time, so an odd trailing character is ignored and a
	 * non-hex pair throws NumberFormatException; the result is decoded as UTF-8 by decodeBytes.
	 */
	public static String decryptHex(String key, String cipher) {
		int cipherLength = cipher.length();
		byte[] cipherText = new byte[cipherLength / 2];
		for (int i = 0; i < cipherText.length; i++) {
			cipherText[i] = (byte) (Integer.parseInt(cipher.substring(i << 1, (i << 1) + 2), 16));
		}
		return decodeBytes(xteaProcess(cipherText, toBytes(key), false));
	}

	/**
	 * Zero-pads the input to whole 8-byte blocks and fits the key to exactly 24 bytes, truncating
	 * or zero-filling it; each block is processed independently.
	 */
	private static byte[] xteaProcess(byte[] inputBlocks, byte[] key, boolean enc) {
		int blockCount = (inputBlocks.length + 7) / 8;
		if (blockCount == 0) {
			blockCount++;
		}
		byte[] dataBlocks = resizeBytes(inputBlocks, blockCount << 3);
		byte[] keyBytes = resizeBytes(key, 24);
		boolean encrypt;
		int dataIndex;
		int offset;
		int counter;
		XteaCipher xteaCipher = new XteaCipher();
		for (int i = 0; i < blockCount; i++) {
			dataIndex = i << 3;
			encrypt = true;
			offset = 0;
			counter = 8;
			// Decryption starts at key offset 16, steps down by 8 and begins with decrypt, undoing
			// the encrypt, decrypt, encrypt steps at offsets 0, 8 and 16 in reverse order.
			if (!enc) {
				encrypt = false;
				offset = 16;
				counter = -8;
			}
			// Three passes with the three 8-byte key parts, alternating direction
			for (int j = 0; j < 3; j++) {
				xteaCipher.setKey(keyBytes, offset);
				if (encrypt) {
					XteaCipher.writeBlock(xteaCipher.encrypt(XteaCipher.readBlock(dataBlocks, dataIndex)), dataBlocks, dataIndex);
				} else {
					XteaCipher.writeBlock(xteaCipher.decrypt(XteaCipher.readBlock(dataBlocks, dataIndex)), dataBlocks, dataIndex);
				}
				encrypt = !encrypt;
				offset += counter;
			}
		}
		if (!enc) {
			// Strip the zero padding
			for (counter = dataBlocks.length - 1; counter >= 0 && dataBlocks[counter] == 0; counter--) {
			}
			// Trailing zero bytes of the plaintext cannot be told apart from padding and are
			// removed as well.
			return resizeBytes(dataBlocks, counter + 1);
		}
		return dataBlocks;
	}

	/**
	 * Copies as many bytes as fit: a larger size zero-fills, a smaller one truncates.
	 */
	private static byte[] resizeBytes(byte[] from, int size) {
		byte[] result = new byte[size];
		System.arraycopy(from, 0, result, 0, Math.min(size, from.length));
		return result;
	}

	// string utils
	public static final String[] split(final String string, final char separator, final boolean inclusive) {
		// Null or empty input gives null, and a trailing separator leaves no empty last element.
		// Example: "a;b;" gives {"a", "b"}, "a;;b" gives {"a", "", "b"}, and with inclusive set
		// "to be" split on ' ' gives {"to ", "be"}.
		if (isEmpty(string)) {
			return null;
		}

		int pos = 0;
		int count = 0;
		while (-1 != (pos = string.indexOf(separator, pos))) {
			++pos;
			++count;
		}
		if (string.charAt(string.length() - 1) != separator) {
			++count;
		}
		final String[] substrings = new String[count];

		int next = 0;
		int i = 0;
		int n = 0;
		while (-1 != (next = string.indexOf(separator, i))) {
			if (!inclusive) {
				substrings[n] = string.substring(i, next);
				i = next + 1;
			} else {
				substrings[n] = string.substring(i, next + 1);
				i = next + 1;
			}

			++n;
		}
		// Only a string that does not end in the separator has a tail to fill this last slot.
		if (n < substrings.length) {
			substrings[substrings.length - 1] = string.substring(i);
		}

		return substrings;
	}

	public static final String[] splitSemicolon(final String string) {
		return split(string, ';', false);
	}

	/**
	 * Reads until end and writes at most one char per byte, or two for a four-byte sequence, so
	 * raw.length chars always suffice. A stray continuation byte, or a sequence that runs past the
	 * array, gives null.
	 */
	public static final String decodeUtf8(final byte[] raw, final int start, final int end) {
		final char[] cArray = new char[raw.length];
		int cWriteCount = 0;
		int nRead = 0;
		try {
			while (nRead < end) {
				final byte bite = raw[nRead];
				int cHi = ((bite & 0xFF) >> 4) & 0xF;
				if (cHi >= 0 && cHi <= 7) {
					// 0ddddddd
					cArray[cWriteCount++] = (char) bite;
					nRead += 1;
				} else if (cHi == 12 || cHi == 13) {
					// 110d dddd
					cArray[cWriteCount++] = (char) (((((bite & 31) << 6) | (raw[nRead + 1] & 63))));
					nRead += 2;
				} else if (cHi == 14) {
					// 1110 dddd
					cArray[cWriteCount++] = (char) ((((bite & 15) << 12) | (((raw[nRead + 1] & 63) << 6)) | (raw[nRead + 2] & 63)));
					nRead += 3;
				} else if (cHi == 15) {
					// 1111 0ddd
					final int uC = (((bite & 3) << 18) | ((raw[nRead + 1] & 63) << 12) | ((raw[nRead + 2] & 63) << 6) | (raw[nRead + 3] & 63)) - 65536;
					final char sHi = (char) (55296 | (uC & 1047552) >> 10); // high half of surrogate pair
					final char sLo = (char) (56320 | (uC & 1023)); // low half of surrogate pair
					cArray[cWriteCount++] = sHi;
					cArray[cWriteCount++] = sLo;
					nRead += 4;
				} else {
					// 10dd dddd
					return null; // invalid UTF-8!
				}
			}
		} catch (final Exception ex) {
			return null;
		}
		return new String(cArray, 0, cWriteCount);
	}

	/**
	 * Decodes the byte array with the given charset. UTF-8 is decoded
	 * by hand; a missing or unsupported charset falls back to the platform default.
	 */
	public static String decodeWithCharset(final byte[] bytes, final String charset) {
		String part = null;
		String cp = charset;
		if (cp != null) {
			cp = cp.toUpperCase();
		}
		try {
			if ("UTF-8".equals(cp)) {
				// Malformed UTF-8 comes back as null here, while any other charset goes through
				// the platform decoder.
				part = MailUtils.decodeUtf8(bytes, 0, bytes.length);
			} else {
				part = cp != null ? new String(bytes, cp) : new String(bytes);
			}
		} catch (final UnsupportedEncodingException ex) {
			part = new String(bytes);
		}

		return part;
	}

	/**
	 * Converts the string into a byte array with the given charset;
	 * an unsupported charset falls back to the platform default.
	 */
	public static byte[] getBytesWithCharset(final String inStr, final String charset) {
		byte[] rawChars;
		try {
			rawChars = inStr.getBytes(charset);
		} catch (final UnsupportedEncodingException ex) {
			rawChars = inStr.getBytes();
		}

		return rawChars;
	}

	/**
	 * Splits a URL into scheme, host and path
	 */
	public static void parseUrl(String url, String[] parts) {
		int delimeterPos = url.indexOf("://");
		String currentScheme = null;
		String currentPath = "/";

		if (delimeterPos != -1) {
			currentScheme = url.substring(0, delimeterPos + 3);
			int slashPos = url.indexOf('/', delimeterPos + 3);
			if (slashPos != -1) {
				currentPath = url.substring(slashPos);
				url = url.substring(delimeterPos + 3, slashPos);
			} else {
				url = url.substring(delimeterPos + 3);
				// Set so we default to '/' instead of last path data
				currentPath = "/";
			}
			parts[0] = currentScheme;
			parts[1] = url;
			parts[2] = currentPath;
		}
	}

	/**
	 * Substitute for the implementation of replaceAll in more recent versions of J2SE:
	 * <br>
	 * <code>String str = "abracadabra";
	 * MailUtils.replaceAll( str, "a", "." ); -> ".br.c.d.br.";
	 * MailUtils.replaceAll( str, "brac", "" ); -> "aadabra";</code>
	 * @param string The string to be searched and replaced
	 * @param find The string to be found
	 * @param replace The string to be substituted for Find
	 * @returns The resulting string
	 */
	public static String replaceAll(final String string, final String find, final String replace) {
		int pos = 0;
		int oldpos = 0;
		String ret = "";
		// Matches do not overlap, since the scan resumes after each replaced occurrence:
		// replaceAll("aaa", "aa", "b") gives "ba".
		while ((pos = string.indexOf(find, oldpos)) >= 0) {
			ret = ret + string.substring(oldpos, pos) + replace;
			oldpos = pos + find.length();
		}
		if (oldpos < string.length()) {
			ret = ret + string.substring(oldpos);
		}
		return ret;
	}

	/**
	 * Each segment from readToken is one of three kinds. A link is appended whole with
	 * pendingHighlight true. Plain text is split into words that are appended one by one, so
	 * wrapping can break between them. A line break is handled as below. The segment's marker is
	 * passed to appendWrapped with the text.
	 */
	public static FormItem[] parseText(final MenuScreen screen, final char[] chars, final boolean consumeSpace, final boolean linkify, final Font font) {
		int cindex = 0;
		final Vector vector = new Vector();
		final int length = chars.length;
		final StringBuffer text = new StringBuffer();
		final char[] token = new char[1];
		final short[] code = new short[1];
		FormItem item = null;

		boolean pendingHighlight = false;
		while (cindex < length) {
			cindex = readToken(chars, cindex, length, text, token, code);
			final char c = token[0];
			if (c == '\uE001' || c == '\uE005' || c == '\uE002') {
				pendingHighlight = true;
			}

			// Append a hard return in case a space break was required
			if (c == '\uE009') {
				if (vector.size() > 0) {
					item = (FormItem) vector.elementAt(vector.size() - 1);
					item.setHighlighted(true);
				} else {
					vector.addElement(ScreenItem.newStringItem(screen, " ", false, true, -1, false, false));
				}
			} else if (!pendingHighlight) {
				// Add literal text word by word
				String[] words = split(text.toString(), ' ', true);
				if (words != null) {
					for (int i = 0; i < words.length; i++) {
						if (!isEmpty(words[i])) {
							ScreenItem.appendWrapped(screen,
												  vector,
												  font,
												  words[i],
												  false,
												  -1,
												  false,
												  false,
												  false,
												  0,
												  pendingHighlight,
												  screen.getScreenWidth(),
												  c,
												  false);
						}
					}
				}
			} else {
				// Add literal text
				ScreenItem.appendWrapped(screen,
									  vector,
									  font,
									  text.toString(),
									  false,
									  -1,
									  false,
									  false,
									  false,
									  0,
									  pendingHighlight,
									  screen.getScreenWidth(),
									  c,
									  false);
			}
			// Reset so that highlighting applies only to the segment just read.
			pendingHighlight = false;
		}

		FormItem[] items = new FormItem[vector.size()];
		for (int i = 0; i < vector.size(); ++i) {
			items[i] = (FormItem) vector.elementAt(i);
		}
		if (items.length >= 1) {
			// The final item is always unhighlighted, clearing any flag that a closing line break
			// set.
			items[items.length - 1].setHighlighted(false);
		}
		return items;
	}

	public static Font getDefaultFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	/**
	 * index plus match.length must not exceed cell.length, or the array access throws; an empty
	 * match is always true.
	 */
	public static boolean matchesAt(byte[] cell, int index, byte[] match) {
		for (int i = 0; i < match.length; i++) {
			if (cell[index + i] != match[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans backwards from from and returns the start of the last occurrence of pattern at or
	 * before from, or -1. Example: "ab" in "abxab" from 4 gives 3. pattern must not be empty, and
	 * from plus its length should not exceed the text length.
	 */
	public static int lastIndexOfPattern(String pattern, int from, String text) {
		boolean found = false;
		int position = from;
		while (position > -1 && !found) {
			if (text.charAt(position) == pattern.charAt(0)) {
				found = true;
				for (int i = 1; i < pattern.length(); i++) {
					if (text.charAt(position + i) != pattern.charAt(i)) {
						found = false;
						break;
					}
				}
			}
			// Prepare the index for one additional cycle
			if (!found) {
				position--;
			}
		}
		return position;
	}

	/**
	 * Byte form of lastIndexOfPattern: the pattern is the first argument and the searched array
	 * the third, with the same backward scan, result and preconditions.
	 */
	public static int lastIndexOfBytes(byte[] bytes, int from, byte[] text) {
		boolean found = false;
		int position = from;
		while (position > -1 && !found) {
			if (text[position] == bytes[0]) {
				found = true;
				for (int i = 1; i < bytes.length; i++) {
					if (text[position + i] != bytes[i]) {
						found = false;
						break;
					}
				}
			}
			// Prepare the index for one additional cycle
			if (!found) {
				position--;
			}
		}
		return position;
	}

	/** Reads a saved copy of an attachment (its local path) into the attachment cache. */
	public static void prepareFile(String uri) {
		// The whole file is read into one array sized by fileSize and stored under the cache's
		// single key, replacing what loadImage shows. A failure before the store is ignored and
		// leaves the cache unchanged.
		try {
			FileConnection file = (FileConnection) Connector.open(uri);
			try {
				java.io.DataInputStream in = file.openDataInputStream();
				byte[] data = new byte[(int) file.fileSize()];
				in.readFully(data);
				in.close();
				storeAttachment(uri, data);
			} finally {
				file.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any exception, including a SecurityException for denied access, counts as not existing; an
	 * opened connection is always closed.
	 */
	public static boolean fileExists(String uri) {
		Connection fileConn = null;
		boolean result = false;
		try {
			FileConnection fileConnection = (FileConnection) Connector.open(uri);
			fileConn = fileConnection;
			if (fileConnection.exists()) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (fileConn != null) {
				try {
					fileConn.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Types 1 to 4 pick the pictures, sounds, videos and others directories from the application
	 * properties, inserting a '/' when one is missing. Any other type, or a name that is "." or
	 * ".." after baseName, gives "". Example: pictureDir "pics" with type 1 and "a/b.jpg" gives
	 * "pics/b.jpg".
	 */
	public static String getPathForType(short type, String filename) {
		String uri = "";
		if (filename != null) {
			filename = baseName(filename);
			if (filename.equals(".") || filename.equals("..")) {
				return uri;
			}
		}
		switch (type) {
			case 1: // pictures
				uri = pictureDir + (!pictureDir.endsWith("/") ? "/" : "") + filename;
				break;
			case 3: // videos (FileInfo.getTypeCode)
				uri = videoDir + (!videoDir.endsWith("/") ? "/" : "") + filename;
				break;
			case 2: // sounds
				uri = audioDir + (!audioDir.endsWith("/") ? "/" : "") + filename;
				break;
			case 4: // other files
				uri = otherDir + (!otherDir.endsWith("/") ? "/" : "") + filename;
				break;
			default:
				break;
		}
		return uri;
	}

	// Keeps only the last segment of a file name that carries directory parts
	private static String baseName(String filename) {
		// Cuts at whichever of the last '/' or backslash comes later, so "dir/sub/x.png" gives
		// "x.png"; a name with neither is returned whole.
		int cut = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(cut + 1);
	}

	/**
	 * Returns the number of bytes written, -1 when the file exists and overWrite is false, or -2
	 * when a new file would not fit or the reopened file reports no free space. The first
	 * connection checks existence and space and creates the file; a second one truncates and
	 * writes.
	 */
	public static int writeFile(String uri, byte[] data, boolean overWrite) {
		int result = 0;
		FileConnection fConn = null;
		OutputStream os = null;
		boolean enoughSpace = true;
		try {
			fConn = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
			if (!fConn.exists()) {
				enoughSpace = (fConn.availableSize() >= data.length);
				if (enoughSpace) {
					fConn.create();
				}
				fConn.close();
				if (!enoughSpace) {
					return -2;
				}
			} else if (!overWrite) {
				fConn.close();
				return -1;
			} else {
				fConn.close();
			}
			fConn = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
			long size = fConn.availableSize();
			// availableSize is the free space on the file system, so 0 means nothing can be
			// written, even to an existing file.
			if (size > 0) {
				fConn.truncate(0);
				os = fConn.openOutputStream();
				os.write(data);
				os.flush();
				result = data.length;
			} else {
				result = -2;
			}
			if (os != null) {
				os.close();
			}
		} catch (IOException ioe) {
			// Checked IOException escapes through rethrowUnchecked, so callers receive it although
			// this method declares none.
			throw rethrowUnchecked(ioe);
		} catch (SecurityException se) {
			// No file access: return what has been written so far
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (fConn != null) {
				try {
					fConn.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	// Passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// checked exception is thrown unchanged with no declaration needed; the method never
		// returns, and its return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * A null uri is ignored, any failure is silently swallowed, and an opened connection is always
	 * closed.
	 */
	public static void deleteFile(String uri) {
		if (uri == null) {
			return;
		}
		FileConnection fConn = null;
		try {
			fConn = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
			if (fConn != null && fConn.exists()) {
				fConn.delete();
			}
		} catch (Exception e) {
		} finally {
			if (fConn != null) {
				try {
					fConn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Divides by 1024 at most twice and uses language string 123, 124 or 125 as the unit. orig is
	 * scaled by 1000/1024 per step so that its digits carry the decimals. Example: 1536 gives pos
	 * 1 and orig 1500, shown as "1.50"; 5242880 gives "5.00"; 153600 gives "150" with no decimals.
	 */
	public static String formatSize(long size) {
		int pos = 0;
		long orig = size;
		while (size >= 1024 && pos < 2) {
			size = size / 1024;
			pos++;
		}

		long fixedD = 1000;
		long fixedP = 1;
		for (int i = 0; i < pos; i++) {
			orig *= fixedD;
			orig /= 1024;
			fixedP *= fixedD;
		}

		StringBuffer buff = new StringBuffer();
		buff.append(orig / fixedP);
		// Decimals are added only to scaled sizes shorter than three digits, taken from orig's
		// digits after the integer part, for three significant digits in all.
		if (buff.length() < 3 && pos > 0) {
			int segmentPos = buff.length();
			int digitsNeeded = 3 - buff.length();
			buff.append(".");
			buff.append(Long.toString(orig).substring(segmentPos, segmentPos + digitsNeeded));
		}
		buff.append(" ");
		if (pos == 0) {
			buff.append(LanguageStrings.getString(123));
		} else if (pos == 1) {
			buff.append(LanguageStrings.getString(124));
		} else {
			buff.append(LanguageStrings.getString(125));
		}
		return buff.toString();
	}

}
