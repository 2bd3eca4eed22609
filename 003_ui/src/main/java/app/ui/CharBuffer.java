package app.ui;

/**
 * Character string holder.
 *
 * Stores character data as a char array with string-like methods.
 */
public final class CharBuffer {

    // -- State --
    /** Wrapped character data */
    public char[] chars;

    /** Constructor: Creates a new CharBuffer with the given string content. */
    public CharBuffer(String data) {
        // Takes a copy of the string's characters; a null string throws NullPointerException.
        chars = data.toCharArray();
    }

    /** Creates a new CharBuffer with the given character array content. */
    public CharBuffer(char[] data, int offset, int length) {
        // Copies the range, so later changes to data do not affect this buffer. offset + length
        // must lie within data.
        chars = new char[length];
        System.arraycopy(data, offset, chars, 0, length);
    }

    /** Methods: Returns the length of the stored character data. */
    public final int length() {
        return chars.length;
    }
}
