package app.ui;

/**
 * Holds the result of a multi-tap key press.
 */
public final class KeyPress {
    public Character character;
    public boolean repeat;
    public boolean last;

    /**
     * Constructs a KeyPress object.
     *
     * @param character The character that should be added to the text, or 0 for none.
     * @param repeat    true: If the character replaces the one being composed; false: otherwise.
     * @param last      true: If this character should be the last character entered;
     *                  false: otherwise (i.e. multi-press).
     */
    public KeyPress(int character, boolean repeat, boolean last) {
        // A code of 0 becomes null, which the text field treats as "nothing to insert".
        this.character = ((character == 0) ? null : new Character((char) character));
        this.repeat = repeat;
        this.last = last;
    }
}
