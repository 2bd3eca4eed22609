/**
 * Abstract base holding a name plus base, min and max integers; getValue adds subclass extras by
 * type test, and getRange and getSpan are derived from it.
 */
public abstract class Entity {
	private String name;
	public static boolean verbose = false;
	protected int baseValue = 5;
	protected int offset = 0;
	protected int minValue = 10;
	protected int maxValue = 11;

	Entity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	public int getBaseValue() {
		return baseValue;
	}

	public int getValue() {
		if (this instanceof TextLabel) {
			return baseValue + ((TextLabel) this).lineSpacing + ((TextLabel) this).indentWidth;
		} else if (this instanceof RangeEntity) {
			return baseValue + ((RangeEntity) this).extraValue;
		}
		return baseValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getRange() {
		// Works out to maxValue plus the subclass extra, e.g. 11 for a plain entity and 24 for a
		// default TextLabel (13 + 0 + 11).
		return getValue() - getBaseValue() + maxValue;
	}

	public int getSpan() {
		return maxValue - getBaseValue();
	}
}
