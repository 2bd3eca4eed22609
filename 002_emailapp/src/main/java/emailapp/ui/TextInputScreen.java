/*
 * Shows an LCDUI Form with one text field of up to 50 characters for editing values[index]. Save
 * writes the text back into that array, hands the whole array to MailUtils.setValues and returns
 * through the controller's showPrevious. Cancel returns without writing.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.controller.MailController;
import emailapp.lang.LanguageStrings;
import emailapp.mail.MailUtils;
import emailapp.ui2.FormItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;

public final class TextInputScreen
implements ScreenListener, CommandListener {
    private Form form;
    private TextField input;
    /**
     * Static and replaced by every constructor; onCommand matches by identity against the
     * current pair.
     */
    private static Command saveCommand;
    private static Command cancelCommand;
    private MailController controller;
    /**
     * Slot of values being edited; it must be in range whenever values is non-null, since both the
     * constructor and save index it.
     */
    private int index;
    private String[] values;
    /**
     * Stored from the constructor argument.
     */
    private short mode;

    public TextInputScreen(MailController mailController, String[] values, int index, short mode) {
        this.controller = mailController;
        this.index = index;
        this.values = values;
        this.form = new Form("");
        // Null values give an empty field; otherwise it is prefilled from values[index]. Maximum
        // size 50, any text (TextField.ANY).
        if (this.values == null) {
            this.input = new TextField(LanguageStrings.getString(152), "", 50, TextField.ANY);
        } else {
            // values[index] must fit in 50 characters, or the TextField constructor throws
            // IllegalArgumentException. An empty slot (string 203) starts empty.
            this.input = new TextField(LanguageStrings.getString(152), this.values[this.index].equals(LanguageStrings.getString(203)) ? "" : this.values[this.index], 50, TextField.ANY);
        }
        this.form.append(this.input);
        TextInputScreen.saveCommand = new Command(LanguageStrings.getString(227), Command.OK, 1);
        TextInputScreen.cancelCommand = new Command(LanguageStrings.getString(214), Command.BACK, 1);
        this.form.addCommand(TextInputScreen.saveCommand);
        this.form.addCommand(TextInputScreen.cancelCommand);
        this.form.setCommandListener(this);
        this.mode = mode;
    }

    /**
     * Any exception from setCurrent is swallowed, so a form that fails to appear gives no signal
     * to the caller.
     */
    public final void showForm() {
        try {
            this.controller.display.setCurrent((Displayable)this.form);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Save with null values does nothing and the form stays current. Otherwise values is changed
     * in place, so the caller's own array also holds the new text before setValues receives it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            if (this.values != null) {
                this.values[this.index] = this.input.getString();
                MailUtils.setValues(this.values);
                this.controller.showPrevious(null);
            }
        } else if (command == cancelCommand) {
            this.controller.showPrevious(null);
        }
    }

    /**
     * No menu commands; onCommand reacts only to closeCommand.
     */
    public final Command[] getCommands(FormItem formItem, MenuScreen menuScreen) {
        return new Command[0];
    }

    public final void onCommand(Command command, FormItem formItem, MenuScreen menuScreen) {
        if (command == MenuScreen.closeCommand) {
            this.controller.showPrevious(null);
        }
    }

    public final void onItemChanged(FormItem formItem) {
    }

    public final boolean isSelectable() {
        return false;
    }
}
