/**
 * Growable array list of non-null objects: add appends, enlarging the backing array by a
 * percentage when it is full, get reads with bounds checked against the element count, and toArray
 * and toString copy or print the first count slots. Exception and print texts come from a static
 * string table.
 */
public class ObjectList {
	private Object[] elements;
	private int count;
	private int growthPercent;

	public ObjectList() {
		this(10, 75);
	}

	public ObjectList(int capacity, int growthPercent) {
		this.elements = new Object[capacity];
		this.growthPercent = growthPercent;
	}

	public int size() {
		return count;
	}

	public Object get(int index) {
		// Checks against count, not capacity, so unused slots are never returned.
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(strings[2] + index + strings[1] + count + strings[3]);
		}
		return elements[index];
	}

	public void add(Object element) {
		if (element == null) {
			throw new IllegalArgumentException(strings[0]);
		}
		if (count >= elements.length) {
			grow();
		}
		elements[count++] = element;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(count * 23);
		sb.append(super.toString()).append(strings[4]);
		for (int i = 0; i < count; i++) {
			sb.append(elements[i]);
			sb.append('\n');
		}
		sb.append('}');
		return sb.toString();
	}

	public Object[] toArray(Object[] output) {
		// output must hold at least count slots, or arraycopy throws.
		System.arraycopy(elements, 0, output, 0, count);
		return output;
	}

	private void grow() {
		int capacity = elements.length;
		// Integer division: capacity 10 at the default 75 percent grows to 10 + 7 = 17.
		int newCapacity = capacity + capacity * growthPercent / 100;
		// Small capacities can round to no growth, e.g. 1 at 75 percent; forcing +1 keeps add from
		// writing past the end.
		if (newCapacity == capacity) {
			newCapacity = capacity + 1;
		}
		Object[] newElements = new Object[newCapacity];
		System.arraycopy(elements, 0, newElements, 0, count);
		elements = newElements;
	}

	// ---- String deobfuscation ----
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x64;
		}
		return cs;
	}

	// XOR each char with a key chosen by its position modulo 5
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 100;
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
	};
}
