/**
 * Entity carrying a label string, a level and optional size, flip and visibility flags; each
 * constructor replaces the label only when given a non-null one and either zeroes the base value
 * or adds the level to it.
 */
public class LabelWidget extends Entity {
	/**
	 * The static tag is set during class initialization, before any instance field initializer
	 * runs, and it stays the label when a null one is passed.
	 */
	private String label = tag;
	public int level;
	int width;
	int height;
	boolean flipped;
	boolean visible;

	LabelWidget(String label, int level) {
		super(null);
        if(label != null) {
            this.label = label;
        }
        this.level = level;
        // This constructor always adds the level: the default base of 5 with level 2 gives 7.
        baseValue += level;
    }

    LabelWidget(String label, int level, boolean zeroBase) {
        super(null);
        if(label != null) {
            this.label = label;
        }
        this.level = level;
        if (zeroBase) {
            baseValue = 0;
        } else {
            baseValue += level;
        }
    }

    LabelWidget(String label, int level, int width, int height,
			boolean zeroBase) {
		super(null);
        if(label != null) {
            this.label = label;
        }
        this.level = level;
        this.width = width;
        this.height = height;
        if (zeroBase) {
            baseValue = 0;
        } else {
            baseValue += level;
        }
    }

    LabelWidget(String label, int level, int width,
			int height, boolean zeroBase, boolean flipped, boolean visible) {
        super(null);
        if(label != null) {
            this.label = label;
        }
        this.level = level;
        this.width = width;
        this.height = height;
        this.visible = visible;
        this.flipped = flipped;
        if (zeroBase) {
            baseValue = 0;
        } else {
            baseValue += level;
        }
    }

	public String describe() {
		return "" + label;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public boolean isVisible() {
		return visible;
	}

	// ---- String deobfuscation ----
	private static char[] toChars(String s) {
		// A single-character input is XORed with 0x6d; others pass through unchanged.
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x6d;
		}
		return cs;
	}

	// XOR each char with a key chosen by its position modulo 5
	private static String decode(char[] cs) {
		// The key is picked by i % 5, so positions 0 and 5 share a key.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 4;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 41;
				break;
			default:
				key = 109;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs);
	}

	// ---- String constants ----
	private static String tag =
		decode(toChars(""));
}
