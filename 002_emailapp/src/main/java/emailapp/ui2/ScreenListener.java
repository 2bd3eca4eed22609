package emailapp.ui2;

import javax.microedition.lcdui.Command;

/**
 * Owner of a MenuScreen: offers the commands for the focused item and receives the one picked.
 */
public interface ScreenListener {
    void onCommand(Command command, FormItem item, MenuScreen screen);

    Command[] getCommands(FormItem item, MenuScreen screen);

    /** A choice or popup item changed its selection. */
    void onItemChanged(FormItem item);

    /** true: the select key on an item runs the first command offered for it. */
    boolean isSelectable();
}
