/*
 * Lazily created holder that loads a fixed set of images from resource paths kept in a static
 * string table and hands some of them out through getters. getInstance creates the single object
 * on its first call; the constructor nulls every field, then loads each image inside one try
 * block. The table entries are built at class initialization by passing each literal through
 * toChars and then decode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageAssets {

	private Image background;
	private Image unusedImage;
	private Image buttonImage;
	private Image iconImage;
	private Image cursorImage;
	private Image panelImage;
	private Image logoImage;
	private Image titleImage;
	private Image tileImage;
	private Image arrowImage;
	private Image borderImage;
	private Image scrollImage;
	private Image shadowImage;
	private Image highlightImage;
	private Image overlayImage;
	private Image menuImage;
	private Image windowImage;
	private Image dialogImage;

	static ImageAssets instance = null;

	public ImageAssets() {
		background = null;
		buttonImage = null;
		iconImage = null;
		cursorImage = null;
		panelImage = null;
		logoImage = null;
		titleImage = null;
		tileImage = null;
		arrowImage = null;
		borderImage = null;
		scrollImage = null;
		shadowImage = null;
		highlightImage = null;
		overlayImage = null;
		menuImage = null;
		windowImage = null;
		dialogImage = null;
		unusedImage = null;
		// All loads share one try, so an IOException stops the sequence: images loaded before it
		// stay set and every later one stays null.
		try {
			// The indexes follow no field order, but each of the 17 table entries is read exactly
			// once.
			titleImage = Image.createImage(strings[10]);
			background = Image.createImage(strings[9]);
			buttonImage = Image.createImage(strings[7]);
			iconImage = Image.createImage(strings[12]);
            cursorImage = Image.createImage(strings[15]);
			panelImage = Image.createImage(strings[11]);
			logoImage = Image.createImage(strings[16]);
			tileImage = Image.createImage(strings[4]);
			arrowImage = Image.createImage(strings[1]);
			borderImage = Image.createImage(strings[3]);
			scrollImage = Image.createImage(strings[5]);
			shadowImage = Image.createImage(strings[6]);
			highlightImage = Image.createImage(strings[2]);
			overlayImage = Image.createImage(strings[13]);
			menuImage = Image.createImage(strings[0]);
			windowImage = Image.createImage(strings[14]);
			dialogImage = Image.createImage(strings[8]);
			unusedImage = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ImageAssets getInstance() {
		// The first call builds the object; later calls return that same instance.
		if (instance == null) {
			instance = new ImageAssets();
		}
		return instance;
	}

	public Image getBackground() {
		return background;
	}

	public Image getButtonImage() {
		return buttonImage;
	}

	public Image getCursorImage() {
		return cursorImage;
	}

	public Image getIconImage() {
		return iconImage;
	}

	public Image getLogoImage() {
		return logoImage;
	}

	public Image getPanelImage() {
		return panelImage;
	}

	public Image getTileImage() {
		return tileImage;
	}

	public Image getArrowImage() {
		return arrowImage;
	}

	public Image getBorderImage() {
		return borderImage;
	}

	public Image getScrollImage() {
		return scrollImage;
	}

	// ---- String deobfuscation ----
	private static char[] toChars(String s) {
		// Only a one-character input is changed here, XORed with 0x27; longer inputs pass through
		// unchanged to decode.
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x27;
		}
		return cs;
	}

	// XOR each char with a key chosen by its position modulo 5
	private static String decode(char[] cs) {
		// The key depends on i % 5, so index 6 uses the same key as index 1; the array is changed
		// in place before being wrapped in a new String.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 51;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 39;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs);
	}

	// ---- String constants ----
	private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
}
