package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text field that supports multi-tap text entry with a blinking cursor.
 */
public final class MultiTapTextField extends LabeledElement implements Listener {
    public String text;
    /**
     * Determines whether digit keys enter digits directly instead of multi-tap characters.
     */
    public boolean predictive = false;
    public TileDef palette;
    public int maxLength = 64;
    public String[] lines;
    public byte flags;
    private int tapCount;
    private boolean composing;
    private int scrollOffset;
    /**
     * 0 means no key is pending, so the next text key starts a new character instead of cycling
     * the previous one.
     */
    private int lastKey;
    /**
     * Counts the blink ticks while a character is being composed.
     */
    private byte tapIndex;
    private boolean cursorVisible = true;
    /**
     * Determines whether the legacy keys are used or not.
     */
    public static boolean legacyKeys = false;
    /**
     * -1 means "place the cursor at the end of the text"; setText stores it and render resolves it
     * before drawing.
     */
    public int cursor;

    /**
     * Constructs a MultiTapTextField component.
     */
    public MultiTapTextField(BrowserCanvas screen, CompositeWidget parent) {
        super(screen, parent);
        style = TileDef.stairItem;
        palette = TileDef.chestItem;
        focusable = true;
        enabled = true;
        text = "";
        reset3();
    }

    public final void update() {
        if (focused) {
            startBlink();
        }
    }

    public final void reset() {
        if (focused) {
            stopBlink();
        }
    }

    public final void layoutHeight(int height) {
        areaHeight = style.font.lineHeight;
        super.layoutHeight(height);
    }

    public final boolean isSelectable() {
        // The hint is refreshed from the current text on every query. The field is always
        // selectable.
        hint = text.toString();
        return true;
    }

    public final void focus() {
        super.focus();
        startBlink();
    }

    public final void unfocus() {
        // The blink timer stops before the pending character is committed, so the field is left
        // with the cursor after that character.
        stopBlink();
        commitComposing();
        super.unfocus();
    }

    /**
     * Draws the multi-tap text field's text box area and all its text.
     */
    public final int render(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // This resolves the end-of-text request from setText: the cursor goes to the end and the
        // view scrolls from the start until the end is visible.
        if (cursor == -1) {
            cursor = text.length();
            scrollOffset = 0;
            adjustScroll();
        }

        paintBox(g, x, y);
        g.setClip(x, y, width, height);

        // Drawing stops once x passes areaWidth beyond the start. adjustScroll measures against
        // the same bound, so the two stay in step.
        int right = x + (areaWidth);
        y += style.wrapX;
        x += (style.padRight) + (style.stretchX);
        int totalWidth = text.length();
        int width;

        // Characters are measured and drawn one at a time from scrollOffset, with a 1 px gap after
        // each.
        for (int i = scrollOffset; i < totalWidth && x < right; x += width + 1, i++) {
            // When not composing, the cursor is drawn just before the character at its index, and
            // x is shifted one pixel to make room for it.
            if (i == cursor && !composing) {
                drawCursor(g, x, y);
                x++;
            }

            CharBuffer ch = new CharBuffer(text.charAt(i) + "");

            width = style.font.measureText(ch);
            style.font.drawText(g, ch, x, y, Graphics.TOP | Graphics.LEFT);

            // While composing, the character at the cursor is the one being cycled. It is
            // repainted in the text colour over a palette-coloured box.
            if (i == cursor && composing) {
                g.setColor(palette.originY);
                g.fillRect(x - 1, y, width + 2, style.font.lineHeight);
                g.setColor(style.originX);
                style.font.drawText(g, ch, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        // A cursor past the last character is never reached inside the loop, so it is drawn here.
        if (cursor == totalWidth) {
            drawCursor(g, x, y);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return height;
    }

    /**
     * Draws the text cursor.
     */
    private final void drawCursor(Graphics g, int x, int y) {
        if (focused && cursorVisible) {
            g.setColor(palette.originX);

            int cursorTop = y;
            int cursorBottom = y + style.font.lineHeight - 1;

            g.drawLine(x, cursorTop, x, cursorBottom);
            g.drawLine(x - 1, cursorTop, x + 1, cursorTop);
            g.drawLine(x - 1, cursorBottom, x + 1, cursorBottom);
            // The colour is put back to black for whatever paints next.
            g.setColor(0x000000);
        }
    }

    /**
     * Clears all the sub-fields of the multi-tap text field, and
     * resets them to their initial state.
     */
    public final void reset3() {
        text = "";
        tapCount = 0;
        composing = false;
        cursor = 0;
        scrollOffset = 0;
        lastKey = 0;
        setProgrammatically = false;
    }

    // ------------------------------------ handling key press ------------------------------------------
    /**
     * Called on key events.
     */
    public final synchronized boolean handleKey(int keyCode, int gameAction) {
        if (!focused) {
            return false;
        }

        cursorVisible = true;

        // The left soft key toggles direct digit entry. lastKey is cleared so the next tap cannot
        // continue an earlier cycle.
        if (keyCode == owner.getLeftKeyCode()) {
            lastKey = 0;
            predictive = !predictive;
            owner.repaint();

            return true;
        }

        // In digit mode the pressed digit itself is inserted at the cursor. When the text is full,
        // the key is still consumed.
        if (predictive && (keyCode == '0' || (keyCode >= '1' && keyCode <= '9'))) {
            if (text.length() >= maxLength) {
                return true;
            }

            String newText = text.substring(0, cursor) + new Character((char) ((keyCode == '0') ? '0' : '1' + keyCode - '1')) + text.substring(cursor);
            replaceText(newText);
            cursor++;
            adjustScroll();
            owner.repaint();

            return true;
        }

        KeyPress k = null;

        if (isTextKey(keyCode)) {
            k = nextTapChar(keyCode);

            // The same key was pressed again. While composing, the composed character at the
            // cursor is replaced. Otherwise, for example after a single-character key, a new
            // character is inserted if there is room; with none, the key is consumed as below.
            if (k.repeat) {
                if ((composing || text.length() < maxLength) && k.character != null) {
                    replaceText(text.substring(0, cursor) + k.character + text.substring(cursor + (composing ? 1 : 0)));
                } else if (!composing) {
                    owner.repaint();

                    return true;
                }
            } else {
                // A zero entry in the key map gives no character; the key is consumed and nothing
                // changes.
                if (k.character == null) {
                    owner.repaint();

                    return true;
                }

                // A different key ends the previous composition: the cursor moves past the
                // composed character before the new one is inserted.
                if (composing && text.length() < maxLength) {
                    cursor++;
                }

                if (text.length() >= maxLength) {
                    composing = false;
                    owner.repaint();

                    return true;
                }

                replaceText(text.substring(0, cursor) + k.character + text.substring(cursor));
            }

            // A key with only one character commits at once. Otherwise the field keeps composing,
            // so the next tap of the same key replaces the character.
            if (k.last) {
                composing = false;
                cursor++;
            } else {
                composing = true;
            }

            adjustScroll();
            lastKey = keyCode;
            // This restarts the three-tick countdown in onEvent that commits the composed
            // character.
            tapIndex = 0;
            owner.repaint();

            return true;
        }

        // Back deletes the character before the cursor. While composing, it deletes the composed
        // character at the cursor instead.
        if (((legacyKeys && gameAction == Canvas.LEFT) || keyCode == owner.app.keyBack) && cursor > 0) {
            if (!composing) {
                cursor--;
            }

            replaceText(text.substring(0, cursor) + text.substring(cursor + 1));

            if (cursor < scrollOffset) {
                // Scrolling back moves four characters at a time, clamped at 0.
                scrollOffset -= 4;

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }

            composing = false;
            tapCount = 0;
            lastKey = 0;
            owner.repaint();

            return true;
        }

        // While composing, the cursor already sits before the composed character, so ending
        // composition is the whole move.
        if (gameAction == Canvas.LEFT && cursor > 0) {
            if (!composing) {
                cursor--;
            }

            if (cursor < scrollOffset) {
                scrollOffset -= 4;

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }

            composing = false;
            tapCount = 0;
            lastKey = 0;
            owner.repaint();

            return true;
        }

        // While composing, this moves the cursor past the composed character, which commits it.
        if (gameAction == Canvas.RIGHT && cursor < text.length()) {
            cursor++;
            lastKey = 0;

            adjustScroll();

            composing = false;
            tapCount = 0;
            owner.repaint();

            return true;
        }

        // On pages with a navbar, left and right at the ends of the text are swallowed instead of
        // passed on.
        if (owner.page.navbar != null && (gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT)) {
            return true;
        }

        return false;
    }

    /**
     * Determines whether or not a key is a text/symbol key.
     */
    private final boolean isTextKey(int keyState) {
        if (predictive) {
            return false;
        }

        // Keys in the application key map take priority over the built-in 0-9, * and # rows.
        if (findKeyMapping(keyState) > 0) {
            return true;
        }

        if (keyState != '0' && keyState != '#' && keyState != '*' &&
                (keyState < '1' || keyState > '9')) {
            return false;
        }

        return true;
    }

    /**
     * Returns the character for the next press of the given key, cycling
     * through the key's characters when the same key is pressed again.
     */
    private final KeyPress nextTapChar(int keyState) {
        int ctr;

        // The key map holds a pair count at [0], then (key, start) pairs, each start pointing at a
        // zero-terminated character run in the same array. Example: {1, '2', 3, 'a', 'b', 0}. Taps
        // give 'a', then 'b' (entry [4] is nonzero), then 'a' again (entry [5] is 0, so tapCount
        // wraps).
        if ((ctr = findKeyMapping(keyState)) > 0) {
            if (lastKey != keyState) {
                tapCount = 0;

                return new KeyPress(App.getKeyMap()[ctr],
                        false, App.getKeyMap()[ctr] == 0 ||
                        App.getKeyMap()[ctr + 1] == 0);
            } else if (App.getKeyMap()[ctr + tapCount + 1] == 0) {
                tapCount = 0;
            } else {
                tapCount++;
            }

            return new KeyPress(App.getKeyMap()[ctr + tapCount], true,
                    App.getKeyMap()[ctr + 1] == 0);
        }

        // Retrieve the key from the multiTapChars
        int table = (keyState == '*') ? 10 : ((keyState == '#') ? 11 :
                (keyState == '0') ? 0 : ((keyState) - 49 + 1));

        // The row index is the digit for '0'-'9', 10 for '*' and 11 for '#'. For example, '5' (53)
        // gives 53 - 49 + 1 = 5. A new key starts at the row's first character, and a repeated key
        // wraps after the last. Single-character rows are committed at once.
        if (lastKey != keyState) {
            tapCount = 0;

            return new KeyPress(multiTapChars[table][
                    tapCount], false, multiTapChars[table].length == 1);
        } else if (tapCount == (multiTapChars[table].length - 1)) {
            tapCount = 0;
        } else {
            tapCount++;
        }

        return new KeyPress(multiTapChars[table][tapCount], true,
                multiTapChars[table].length == 1);
    }

    /**
     * Returns the key mapping index of the given key; if no such key could
     * be found, zero is returned.
     */
    private final int findKeyMapping(int keyState) {
        if (App.getKeyMap() == null) {
            return 0;
        }

        // The scan is linear, and the first pair with a matching key wins. A start index of 0
        // would read as "not mapped".
        for (int i = 0; i < App.getKeyMap()[0]; i++) {
            if (keyState == App.getKeyMap()[(2 * i) + 1]) {
                return App.getKeyMap()[(2 * i) + 2];
            }
        }

        return 0;
    }

    /**
     * Adjusts scrolling so the cursor will not be off the edges of the component.
     */
    private final void adjustScroll() {
        // This only scrolls forward. Scrolling back is done by the four-character steps in
        // handleKey. The measured text includes the character being composed.
        int currentPos;

        // While the text up to the cursor is wider than the control,
        // scroll one more character to the right.

        if ((currentPos = cursor + (composing ? 1 : 0)) > text.length()) {
            currentPos = text.length();
        }

        for (String str = text.substring(scrollOffset,
                currentPos); style.font.measureText(new CharBuffer(str)) > (areaWidth);
             str = str.substring(1)) {
            scrollOffset++;
        }
    }

    /**
     * Sets the <code>text</code> property to the given value, and puts the cursor
     * at that end.
     */
    public final void setText(String text) {
        reset3();
        this.text = text;
        // The cursor is left at -1 so that render places it at the end. reset3 has already cleared
        // setProgrammatically.
        cursor = -1;
    }

    /**
     * Used for controls programmatically altering the text
     */
    public boolean setProgrammatically = false;
    public boolean readOnly;

    /**
     * Sets the text and marks it as set programmatically.
     */
    public final void setTextAndFlag(String text) {
        setText(text);
        setProgrammatically = true;
    }

    /**
     * Timer used to blink the multi-tap text field's cursor.
     */
    public CallbackTask blinkTimer = null;

    /**
     * This function will execute the code responsible for updating the state
     * of the multi-tap text field's cursor. Also, if the multi-tap text field
     * is in the middle of composing a character, that new character will be
     * committed after three ticks.
     */
    public final void onEvent(int type, Object data) {
        // Ticks are 500 ms apart, so a composed character commits about 1.5 s after the last tap.
        // The cursor does not toggle during those ticks.
        if (composing && ++tapIndex == 3) {
            commitComposing();
        } else {
            cursorVisible = !cursorVisible;
        }

        owner.repaint();
    }

    /**
     * Commits any text in the middle of being composed.
     */
    public final void commitComposing() {
        if (composing) {
            lastKey = 0;
            composing = false;
            cursor++;
            cursorVisible = true;
        }
    }

    // ---------------------------------- end ---------------------------------------------------

    /**
     * This 2-D array holds the different numbers and symbols that can be
     * found behind each key.
     */
    public char[][] multiTapChars = {{'0'}, {'.', '?', '!', ',', '@', '-', '_', ':', ';', '(', ')', '&', '"', '1', '0'},
            {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}, {' '}, {'#'}};

    /**
     * Loads the multi-tap text field's attribute data from the given DataInputStream.
     */
    public final void load(MmlDocument document, BrowserCanvas screen, DataInputStream
            input) throws IOException {
        super.load(document, screen, input);

        // The read order must match the stream: node byte, line count and lines, flags, initial
        // text, and a trailing boolean.
        document.findNode(input.readByte());
        short linesLength = input.readShort();

        lines = new String[linesLength];

        for (int i = 0; i < linesLength; i++) {
            lines[i] = input.readUTF();
        }

        flags = input.readByte();

        // Flag bit 0x01 makes the field start in digit mode.
        if ((flags & 0x01) != 0) {
            predictive = true;
        }

        setText(input.readUTF());

        // The trailing boolean is read only to move past it.
        input.readBoolean();
    }

    /**
     * Restarts the timer that blinks the cursor.
     */
    private final synchronized void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
        }

        // The previous timer is always cancelled first, so only one timer blinks the cursor. The
        // first tick comes after 500 ms.
        blinkTimer = CallbackTask.schedulePeriodic(500L, 500L, this, 0, null);
    }

    /**
     * Stops the timer that blinks the cursor.
     */
    private final synchronized void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    /**
     * Replaces the text after a user edit.
     */
    private final void replaceText(String text) {
        this.text = text;
        // Any user edit clears the flag set by setTextAndFlag.
        setProgrammatically = false;
    }
}
