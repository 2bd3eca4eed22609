/*
 * Form item that shows one line of text in a font and color, optionally underlined, and drawn on a
 * highlight bar when selectable and focused. Its command type decides which command it offers and
 * how handleCommand turns the item's text into a web address or a tel: URI, before passing it with
 * the type to Navigator.instance.dispatch. Sizes come from the font: the width is the indent plus
 * the text width, and the height is the font height plus 2 pixels for the top offset used in
 * paint.
 */
package emailapp.ui2;

import emailapp.core.Navigator;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StringItem extends FormItem {
    /**
     * The painted text; getText, which handleCommand uses, returns the base class's separate text
     * set through setText.
     */
    protected String text;
    protected int color;
    protected int indent;
    protected Font font;
    protected boolean underlined;

    /**
     * New items start unfocusable with command type 0, so they offer no commands; isLabel becomes
     * highlighted and interactive becomes selectable.
     */
    protected StringItem(String displayText, boolean interactive, boolean isLabel) {
        this.color = MenuScreen.borderColor;
        this.indent = 0;
        this.font = MenuScreen.defaultFont;
        this.underlined = false;
        this.text = displayText;
        this.visible = true;
        this.focusable = false;
        this.commandType = 0;
        this.pressed = false;
        this.highlighted = isLabel;
        this.selectable = interactive;
    }

    protected final void paint(Graphics g, boolean focused, boolean enabled) {
        if (this.text.length() > 0) {
            int x = 0;
            // Only alignment 1, the base-class default, moves x to MenuScreen.ALIGN_CENTER plus
            // the indent; any other value draws at x 0.
            if (this.alignment == 1) {
                x = MenuScreen.ALIGN_CENTER + this.indent;
            }

            if (this.selectable && focused) {
                g.setColor(MenuScreen.scrollbarColor);
                // The bar starts 1 pixel left of the text, is 2 pixels wider than it and is one
                // pixel taller than the font, from y 2.
                g.fillRect(x - 1, 2, this.getPreferredWidth() + 2, this.font.getHeight() + 1);
                g.setColor(MenuScreen.secondaryTextColor);
            } else {
                g.setColor(this.color);
            }

            g.setFont(this.font);
            g.drawString(this.text, x, 2, Graphics.LEFT | Graphics.TOP);
            if (this.underlined) {
                g.drawLine(x, 2 + this.font.getHeight(), x + this.getPreferredWidth(), 2 + this.font.getHeight());
            }
        }

    }

    protected final Command[] getCommands() {
        // Commands follow the command type: 10 gives go to, 11 gives call, 12 gives write, and any
        // other type gives none.
        return this.commandType == 10 ? new Command[]{MenuScreen.goToCommand} : (this.commandType == 11 ? new Command[]{MenuScreen.callCommand} : (this.commandType == 12 ? new Command[]{MenuScreen.writeCommand} : null));
    }

    protected final boolean handleCommand(Command command) {
        boolean handled = false;
        if (this.commandType == 11 || this.commandType == 10 || this.commandType == 12) {
            if (command == MenuScreen.goToCommand || command == MenuScreen.callCommand || command == MenuScreen.writeCommand) {
                String identifier = this.getText();
                if (this.commandType == 10) {
                    if (identifier.startsWith("HTTP")) {
                        identifier = identifier.toLowerCase();
                    }

                    if (!identifier.toLowerCase().startsWith("http")) {
                        identifier = "http://" + identifier;
                    }
                } else if (this.commandType == 11) {
                    String string = ".-()+ ";
                    byte[] bytes = ".-()+ ".getBytes();
                    int idx = 0;

                    // strip separator characters, keeping a leading '+' and the last character
                    int index = 0;
                    while (index < bytes.length) {
                        // The first occurrence of each separator is removed until none is left,
                        // except a '+' at index 0 or a separator in the last position. For
                        // example, "(12) 3-4" loses '-', '(', ')' and ' ' in turn and becomes
                        // "1234".
                        if ((idx = identifier.indexOf((char) bytes[index])) == -1 || (char) bytes[index] == '+' && idx == 0 || idx >= identifier.length() - 1) {
                            index++;
                            continue;
                        }

                        identifier = identifier.substring(0, idx) + identifier.substring(idx + 1);
                    }

                    identifier = "tel:" + identifier;
                }

                // Type 12 passes the text on unchanged; every handled type reports true even
                // though this method does not check the result of dispatch.
                Navigator.instance.dispatch(identifier, this.commandType);
                handled = true;
            }
        }

        return handled;
    }

    public final int getPreferredWidth() {
        return this.indent + this.font.stringWidth(this.text);
    }

    protected final void setSelected(boolean value) {
    }

    public final void setIndent(int pixels) {
        // getPreferredWidth and paint both add indent, so its value shifts the text and widens the
        // item.
        this.indent = 0;
    }

    public final String getDisplayText() {
        return this.text;
    }

    public final int getMinHeight() {
        return this.font.getHeight() + 2;
    }

    public final int getPreferredHeight() {
        return this.font.getHeight() + 2;
    }
}
