/*
 * Drives a four-state menu: state 0 lists the items table, 1 the folders table, 2 the accounts
 * table, and 3 is a dialog with retryCommand and skipCommand. State 3 is entered when the value
 * stored under settings key 19 differs from the "IMSI" system property. setState loads the data
 * for the new state, disposes the previous screen, builds a new MenuScreen and its commands, then
 * calls show. The menu framework calls getCommands and onCommand. Each row item carries its row
 * index or key as text, which both methods parse back into selectedRow or selectedIndex.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.controller.MailController;
import emailapp.core.ActionHandler;
import emailapp.core.Navigator;
import emailapp.lang.LanguageStrings;
import emailapp.mail.MailUtils;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;
import emailapp.ui2.ScreenManager;

public final class MainScreen
implements ScreenListener, ActionHandler {
    private Command openCommand;
    private Command refreshCommand;
    private Command deleteAllCommand;
    private Command replyCommand;
    private Command yesCommand;
    private Command noCommand;
    /**
     * Holds a value from 0 to 3, or -1 only until the constructor's first setState. buildCommands,
     * getCommands and onCommand all switch on it, so it must be set before the screen for that
     * state is built.
     */
    private short state;
    private MenuScreen mainScreen;
    private MenuScreen folderScreen;
    private MenuScreen loginScreen;
    /**
     * The screen shown when five or more items exist; onCommand answers any command coming from it
     * by showing this menu again.
     */
    private MenuScreen dialogScreen;
    private MenuScreen accountScreen;
    /**
     * The screen of the current state. setState disposes it before building the next one, and show
     * displays it.
     */
    private MenuScreen activeScreen;
    private MailController controller;
    private static String imsiPropertyKey = "IMSI";
    /**
     * Set by invalidate and handleAction; the next show() then rebuilds the current state instead of
     * just redisplaying it.
     */
    private boolean refreshPending = false;
    /**
     * Row index of the focused list item in state 0, parsed from the item's text. It is -1 when
     * the focused item has no numeric text, such as the compose row.
     */
    private int selectedRow = -1;
    /**
     * Folder or account key chosen in state 1 or 2. onCommand keeps the previous value when the
     * item text does not parse.
     */
    private int selectedIndex;
    /**
     * Static, so setState, loadItems and clearScreen of every instance share one monitor; setState
     * takes it a second time from inside, which Java monitors allow.
     */
    private static Object lock = new Object();
    /**
     * Always the last row of the item list. getCommands compares against it by identity to leave
     * out the per-row commands.
     */
    private ScreenItem composeItem;
    /**
     * Row in the folder list that leads to state 2; getCommands offers editCommand instead of
     * selectCommand on it.
     */
    private ScreenItem moreItem;
    private Command backCommand;
    private Command selectCommand;
    private Command helpCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command retryCommand;
    private Command skipCommand;
    /**
     * Set while the yes/no dialog is open. yesCommand and noCommand act only while it is set and
     * clear it, so a second press does nothing.
     */
    private boolean awaitingConfirm = false;
    /**
     * Row tables of string columns from MailUtils. Columns are read by fixed index, and several
     * are passed to Integer.parseInt, which throws on non-numeric text.
     */
    private String[][] items;
    private String[][] folders;
    private String[][] accounts;
    /**
     * Static, so only the first MainScreen built in the process can start in state 1 because the
     * item list is empty.
     */
    private static boolean firstRun = true;

    /**
     * Folders and accounts are loaded here, while items are loaded by setState(0). For example,
     * stored "123" and property "456" give state 3. Stored "-1" or empty with property "456"
     * stores "456" and falls through to the other checks.
     */
    public MainScreen(Object[] args, MailController mailController) {
        this.controller = mailController;
        this.refreshPending = false;
        MenuScreen.setDefaultKind((short)0);
        MailUtils.setSelected(-1, true);
        this.state = -1;
        this.loadItems(1);
        this.loadItems(2);
        // Starts true, so a missing stored value never leads to state 3.
        boolean sameSim = true;
        String currentImsi = System.getProperty(imsiPropertyKey);
        String storedImsi = MailUtils.getString((short)19);
        // A stored IMSI that differs from the current one leads to the warning state
        if (!emailapp.util.MailUtils.isEmpty(storedImsi) && !storedImsi.equals("-1")) {
            // A null property also yields false here, because equals(null) is false.
            sameSim = storedImsi.equals(currentImsi);
        } else if (!emailapp.util.MailUtils.isEmpty(currentImsi)) {
            MailUtils.putString((short)19, currentImsi);
        }
        if (!sameSim) {
            this.setState((short)3);
        } else if (firstRun && MailUtils.getItemCount() <= 0) {
            this.setState((short)1);
        } else {
            this.setState((short)0);
        }
        firstRun = false;
    }

    /**
     * Rebuilds the current state when refreshPending is set; otherwise it redisplays activeScreen.
     * Display needs a built screen and controller.hasPushConnections false. When this is not yet a
     * listener, it registers and forces a rebuild. That happens after every onCommand, because
     * onCommand removes the listener.
     */
    public final void show() {
        MenuScreen.setDefaultKind((short)0);
        MailUtils.setSelected(-1, true);
        boolean visible = false;
        if (this.activeScreen != null && !this.controller.hasPushConnections) {
            visible = true;
        }
        if (visible) {
            if (!MailUtils.hasListener(this)) {
                MailUtils.addListener(this);
                this.refreshPending = true;
            }
        }
        if (this.refreshPending) {
            // Cleared before setState because setState ends by calling show again; left set, that
            // inner call would rebuild again without end.
            this.refreshPending = false;
            if (this.activeScreen == this.mainScreen) {
                // Reapplies the last focused row as the selection, so the rebuilt list in
                // setState(0) focuses the same row.
                if (this.selectedRow > -1) {
                    if (MailUtils.getSelected() != this.selectedRow) {
                        MailUtils.setSelected(this.selectedRow);
                    }
                }
                // With exactly one item and a selection, the selection is also applied through
                // selectIndex.
                if (this.items != null && this.items.length == 1 && MailUtils.getSelected()!=-1) {
                        MailUtils.selectIndex(MailUtils.getSelected());
                }
            }
            ScreenManager.clearCurrent();
            // The show at the end of setState finds refreshPending false and displays the new
            // screen.
            this.setState(this.state);
        } else {
            if (visible) {
                Navigator.instance.show(this.activeScreen);
            }
        }
    }

    /**
     * Does not hide anything; it only makes the next show rebuild instead of redisplay.
     */
    public final void close() {
        this.refreshPending = true;
    }

    /**
     * Switches to state s under lock and then calls show outside it. Items are reloaded on every
     * entry to state 0, while folders and accounts are loaded once and reused while non-null.
     */
    private void setState(short s) {
        Object owner;
        Object monitor = lock;
        synchronized (monitor) {
            this.state = s;
            if (s == 0) {
                this.loadItems(0);
            } else {
                if (s == 1 && this.folders == null) {
                    this.loadItems(1);
                } else if (s == 2 && this.accounts == null) {
                    this.loadItems(2);
                }
            }
            // The old screen's commands and items are released before a new screen is built.
            if (this.activeScreen != null) {
                ScreenManager.clearCurrent();
                this.activeScreen.resetCommands(false);
                this.activeScreen.clearItems();
            }
            this.activeScreen = null;
            System.gc();
            // owner is this; every cast below only reads or writes this instance's fields.
            owner = this;
            monitor = lock;
            synchronized (monitor) {
                if (MenuScreen.selectCommand == null) {
                    new MenuScreen((ScreenListener)owner);
                }
                // Reads the state field just set to s, so this builds the screen for the new
                // state.
                switch (((MainScreen)owner).state) {
                    case 0: {
                        ScreenItem composeItem;
                        if (((MainScreen)owner).mainScreen != null) {
                            ((MainScreen)owner).mainScreen.resetCommands(false);
                            ((MainScreen)owner).mainScreen.clearItems();
                            ((MainScreen)owner).mainScreen = null;
                        }
                        ((MainScreen)owner).mainScreen = new MenuScreen((ScreenListener)owner);
                        ((MainScreen)owner).mainScreen.reset();
                        ((MainScreen)owner).mainScreen.setCompact(false);
                        ((MainScreen)owner).mainScreen.setBackgroundImage(1115392);
                        ((MainScreen)owner).mainScreen.appendItem(ScreenItem.newIcon(((MainScreen)owner).mainScreen, 1119232, "", false));
                        // A null items table adds nothing between the header icon and the compose
                        // row; an empty one adds a single text line.
                        if (((MainScreen)owner).items != null) {
                            if (((MainScreen)owner).items.length <= 0) {
                                ((MainScreen)owner).mainScreen.appendItem(ScreenItem.newText(((MainScreen)owner).mainScreen, LanguageStrings.getString(142), false, false, MenuScreen.overlayColor, emailapp.util.MailUtils.getDefaultFont()));
                            } else {
                                ScreenItem focusedItem = null;
                                int selectedPosition = MailUtils.getSelected();
                                for (int i = 0; i < ((MainScreen)owner).items.length; ++i) {
                                    // Columns 3 (icon type) and 11 (unread count) must be decimal
                                    // integers; column 4 is the shown label.
                                    int iconType = Integer.parseInt(((MainScreen)owner).items[i][3]);
                                    int unreadCount = Integer.parseInt(((MainScreen)owner).items[i][11]);
                                    String label = ((MainScreen)owner).items[i][4];
                                    int activeIndex = MailUtils.getActiveIndex();
                                    // The row at the active index is marked by appending "*", so
                                    // "Work" becomes "Work*".
                                    if (activeIndex == i) {
                                        label = new StringBuffer().append(label).append("*").toString();
                                    }
                                    int[] layout = null;
                                    int[] iconIds = null;
                                    String[] labels = null;
                                    // A row with unread mail gets a second label and badge icon:
                                    // an unread count of 3 gives labels {label, "(3)"} and layout
                                    // {2, 1, 2, 0}. Rows without unread mail get one label and
                                    // layout {2, 0}.
                                    if (unreadCount > 0) {
                                        String countLabel = new StringBuffer().append("(").append(unreadCount).append(")").toString();
                                        labels = new String[]{label, countLabel};
                                        iconIds = new int[]{emailapp.util.MailUtils.makeIconId(1050112, iconType), MailUtils.getBadge(iconType)};
                                        layout = new int[]{2, 1, 2, 0};
                                    } else {
                                        labels = new String[]{label};
                                        iconIds = new int[]{emailapp.util.MailUtils.makeIconId(1050112, iconType)};
                                        layout = new int[]{2, 0};
                                    }
                                    ScreenItem rowItem = ScreenItem.newOption(((MainScreen)owner).mainScreen, labels, iconIds, layout, false, false, (short)4, MenuScreen.overlayColor);
                                    rowItem.setStyle(6);
                                    // The row index stored as text is how getCommands and
                                    // onCommand map the focused item back to items[i].
                                    rowItem.setText(Integer.toString(i));
                                    ((MainScreen)owner).mainScreen.appendItem(rowItem);
                                    // Focus goes to the row equal to the selection read before the
                                    // loop; with no match, focus is left unset.
                                    if (selectedPosition != i) continue;
                                    focusedItem = rowItem;
                                }
                                if (focusedItem != null) {
                                    ((MainScreen)owner).mainScreen.setFocusedItem(focusedItem);
                                }
                            }
                        }
                        // Unlike the rows, this item gets no setText; getCommands recognizes it by
                        // identity.
                        composeItem = ScreenItem.newOption(((MainScreen)owner).mainScreen, new String[]{LanguageStrings.getString(167)}, new int[]{1117440}, new int[]{2, 0}, false, false, (short)4, MenuScreen.overlayColor);
                        ((MainScreen)owner).composeItem = composeItem;
                        ((MainScreen)owner).mainScreen.appendItem(composeItem);
                        ((MainScreen)owner).buildCommands();
                        break;
                    }
                    case 1: {
                        if (((MainScreen)owner).folderScreen != null) {
                            ((MainScreen)owner).folderScreen.resetCommands(false);
                            ((MainScreen)owner).folderScreen.clearItems();
                            ((MainScreen)owner).folderScreen = null;
                        }
                        ((MainScreen)owner).folderScreen = new MenuScreen((ScreenListener)owner);
                        ((MainScreen)owner).folderScreen.reset();
                        ((MainScreen)owner).folderScreen.setCompact(false);
                        ((MainScreen)owner).folderScreen.setBackgroundImage(1115392);
                        ((MainScreen)owner).folderScreen.appendItem(ScreenItem.newIcon(((MainScreen)owner).folderScreen, 1119232, "", false));
                        // A null folders table leaves only the header icon, plus the extra row
                        // when accounts exist.
                        if (((MainScreen)owner).folders != null) {
                            int folderCount;
                            int count = ((MainScreen)owner).folders.length;
                            if (count > 0) {
                                ((MainScreen)owner).folderScreen.addItem(ScreenItem.newLabel(((MainScreen)owner).folderScreen, LanguageStrings.getString(155), false, true, MenuScreen.overlayColor, false, 0, false), true);
                            }
                            // The last accounts.length folder rows are left out. For example, 10
                            // folders and 3 accounts show the first 7. If there are more accounts
                            // than folders, the count is negative and no rows are added.
                            folderCount = (((MainScreen)owner).accounts == null ? count : count - ((MainScreen)owner).accounts.length);
                            for (int i = 0; i < folderCount; ++i) {
                                int iconType = Integer.parseInt(((MainScreen)owner).folders[i][2]);
                                // Column 2 is the icon type. Column 8 is the key, used both to
                                // look up the label and as the item text that onCommand parses
                                // into selectedIndex.
                                String label = MailUtils.getFolderLabel(((MainScreen)owner).folders[i][8]);
                                ScreenItem folderItem = ScreenItem.newOption(((MainScreen)owner).folderScreen, new String[]{label}, new int[]{emailapp.util.MailUtils.makeIconId(1050112, iconType)}, new int[]{2, 0}, false, false, (short)4, MenuScreen.overlayColor);
                                folderItem.setText(((MainScreen)owner).folders[i][8]);
                                ((MainScreen)owner).folderScreen.appendItem(folderItem);
                            }
                        }
                        // The extra row appears only when at least one account exists.
                        if (((MainScreen)owner).accounts != null && ((MainScreen)owner).accounts.length > 0) {
                            ScreenItem moreItem = ScreenItem.newOption(((MainScreen)owner).folderScreen, new String[]{LanguageStrings.getString(198)}, new int[]{1119488}, new int[]{2, 0}, false, false, (short)4, MenuScreen.overlayColor);
                            ((MainScreen)owner).moreItem = moreItem;
                            ((MainScreen)owner).folderScreen.appendItem(moreItem);
                        }
                        ((MainScreen)owner).buildCommands();
                        break;
                    }
                    case 2: {
                        FormItem formItem;
                        if (((MainScreen)owner).accountScreen != null) {
                            ((MainScreen)owner).accountScreen.resetCommands(false);
                            ((MainScreen)owner).accountScreen.clearItems();
                            ((MainScreen)owner).accountScreen = null;
                        }
                        ((MainScreen)owner).accountScreen = new MenuScreen((ScreenListener)owner);
                        ((MainScreen)owner).accountScreen.reset();
                        ((MainScreen)owner).accountScreen.setCompact(false);
                        ((MainScreen)owner).accountScreen.setBackgroundImage(1115392);
                        ((MainScreen)owner).accountScreen.appendItem(ScreenItem.newIcon(((MainScreen)owner).accountScreen, 1115136, "", false));
                        if (((MainScreen)owner).accounts != null) {
                            if (((MainScreen)owner).accounts.length > 0) {
                                ((MainScreen)owner).accountScreen.addItem(ScreenItem.newLabel(((MainScreen)owner).accountScreen, LanguageStrings.getString(114), false, true, MenuScreen.overlayColor, false, 0, false), true);
                            }
                            for (int i = 0; i < ((MainScreen)owner).accounts.length; ++i) {
                                String typeValue = ((MainScreen)owner).accounts[i][2];
                                String accountName = ((MainScreen)owner).accounts[i][0];
                                int type = Integer.parseInt(typeValue);
                                formItem = ScreenItem.newOption(((MainScreen)owner).accountScreen, new String[] { accountName }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4, MenuScreen.overlayColor);
                                // Column 0 is the shown name; column 8 is the key that onCommand
                                // parses into selectedIndex.
                                formItem.setText(((MainScreen)owner).accounts[i][8]);
                                ((MainScreen)owner).accountScreen.appendItem(formItem);
                            }
                        }
                        ((MainScreen)owner).buildCommands();
                        break;
                    }
                    // No buildCommands here; onCommand matches retryCommand and skipCommand
                    // directly.
                    case 3: {
                        ((MainScreen)owner).retryCommand = new Command(LanguageStrings.getString(218), Command.SCREEN, 1);
                        ((MainScreen)owner).skipCommand = new Command(LanguageStrings.getString(211), Command.SCREEN, 1);
                        ((MainScreen)owner).loginScreen = ScreenController.createDialog(LanguageStrings.getString(210), ((MainScreen)owner).retryCommand, ((MainScreen)owner).skipCommand, (ScreenListener)owner, 1114673, false, false, true);
                        break;
                    }
                }
            }
            // activeScreen is picked only after the build; for state 3 it is the dialog returned
            // by ScreenController.createDialog.
            switch (s) {
                case 0: {
                    this.activeScreen = this.mainScreen;
                    break;
                }
                case 1: {
                    this.activeScreen = this.folderScreen;
                    break;
                }
                case 2: {
                    this.activeScreen = this.accountScreen;
                    break;
                }
                case 3: {
                    this.activeScreen = this.loginScreen;
                }
            }
        }
        // Runs outside the lock; with a refresh pending, show can call setState again.
        this.show();
    }

    /**
     * Fills the table for kind 0 (items), 1 (folders) or 2 (accounts) while holding lock. Items
     * are read row by row through getItemRow. Folders and accounts are replaced as a whole by
     * getFolderRows and getAccountRows.
     */
    private void loadItems(int kind) {
        Object monitor = lock;
        synchronized (monitor) {
            int count = -1;
            String[][] rows = null;
            switch (kind) {
                case 0: {
                    count = MailUtils.getItemCount();
                    // rows and this.items are the same array, so filling rows below fills the
                    // field.
                    rows = this.items = new String[count][];
                    break;
                }
                case 1: {
                    count = MailUtils.getFolderCount();
                    rows = this.folders = new String[count][];
                    break;
                }
                case 2: {
                    count = MailUtils.getFolderCount() - 9 + 1;
                    if (count < 0) {
                        count = 0;
                    }
                    rows = this.accounts = new String[count][];
                }
            }
            if (count < 0) {
                count = 0;
            }
            switch (kind) {
                case 0: {
                    for (int i = 0; i < count; ++i) {
                        rows[i] = MailUtils.getItemRow(i);
                    }
                    break;
                }
                case 1: {
                    this.folders = MailUtils.getFolderRows();
                    break;
                }
                case 2: {
                    this.accounts = MailUtils.getAccountRows();
                }
            }
        }
    }

    /**
     * Disposes the screen for kind 0, 1 or 2, using the state numbering, and drops the reference;
     * any other kind does nothing. onCommand calls it before handing control to the controller.
     */
    private void clearScreen(int kind) {
        Object monitor = lock;
        synchronized (monitor) {
            switch (kind) {
                case 0: {
                    if (this.mainScreen != null) {
                        this.mainScreen.resetCommands(false);
                        this.mainScreen.clearItems();
                    }
                    this.mainScreen = null;
                    break;
                }
                case 1: {
                    if (this.folderScreen != null) {
                        this.folderScreen.resetCommands(false);
                        this.folderScreen.clearItems();
                    }
                    this.folderScreen = null;
                    break;
                }
                case 2: {
                    if (this.accountScreen != null) {
                        this.accountScreen.resetCommands(false);
                        this.accountScreen.clearItems();
                    }
                    this.accountScreen = null;
                }
            }
        }
    }

    /**
     * The value is not read; the only effect is a rebuild at the next show.
     */
    public final void handleAction(String value) {
        this.refreshPending = true;
    }

    /**
     * Creates the commands for the screen that setState has just built, so it must run after that
     * screen exists. selectCommand, helpCommand and backCommand are shared fields overwritten for
     * each state. As a result, onCommand's identity checks match only the commands of the current
     * screen.
     */
    private void buildCommands() {
        switch (this.state) {
            case 0: {
                this.deleteCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(209));
                // selectCommand and openCommand share their first label but are distinct objects,
                // which onCommand tells apart by identity.
                this.selectCommand = this.mainScreen.createLongBackCommand(LanguageStrings.getString(229), LanguageStrings.getString(193));
                this.openCommand = this.mainScreen.createLongBackCommand(LanguageStrings.getString(229), LanguageStrings.getString(167));
                this.refreshCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(166));
                this.deleteAllCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(169));
                this.replyCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(168));
                this.backCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(287));
                this.helpCommand = this.mainScreen.createBackCommand(LanguageStrings.getString(165));
                // The back key of the list is the shared exitCommand, which onCommand answers with
                // confirmSend.
                this.mainScreen.setBackCommand(MenuScreen.exitCommand);
                break;
            }
            case 1: {
                this.selectCommand = this.folderScreen.createBackCommand(LanguageStrings.getString(229));
                // With no items, the back key is exitCommand instead of cancelCommand, so it leads
                // to confirmSend rather than to state 0.
                if (MailUtils.getItemCount() > 0) {
                    this.folderScreen.setBackCommand(MenuScreen.cancelCommand);
                } else {
                    this.folderScreen.setBackCommand(MenuScreen.exitCommand);
                }
                this.editCommand = this.folderScreen.createBackCommand(LanguageStrings.getString(229));
                this.helpCommand = this.folderScreen.createBackCommand(LanguageStrings.getString(165));
                this.backCommand = this.folderScreen.createBackCommand(LanguageStrings.getString(287));
                break;
            }
            case 2: {
                this.selectCommand = this.accountScreen.createBackCommand(LanguageStrings.getString(229));
                // cancelCommand on this list returns to state 1 in onCommand.
                this.accountScreen.setBackCommand(MenuScreen.cancelCommand);
                this.helpCommand = this.accountScreen.createBackCommand(LanguageStrings.getString(165));
                this.backCommand = this.accountScreen.createBackCommand(LanguageStrings.getString(287));
            }
        }
    }

    /**
     * An index of -1, or a row whose column 10 is empty, just navigates to Navigator's current
     * args. Otherwise the row is marked opened, and columns 10, 2, 8, 0, 13 and 28, the item key
     * and the subject go to forwardReply. Columns are read at selectedRow, so callers pass
     * selectedRow as index.
     */
    private void openItem(int index) {
        if (index != -1) {
            MailUtils.markOpened(index);
            if (emailapp.util.MailUtils.isEmpty(this.items[this.selectedRow][10])) {
                Navigator.instance.show(Navigator.instance.currentArgs());
            } else {
                String origSubject = this.items[this.selectedRow][5];
                String suffix = this.items[this.selectedRow][17];
                // Column 17, when non-empty, is appended to the subject from column 5; "Hi" with
                // "!" gives "Hi!". Column 0 must parse as an integer.
                if (suffix != null && suffix.length() > 0) {
                    origSubject = new StringBuffer().append(origSubject).append(suffix).toString();
                }
                this.controller.forwardReply(this.items[this.selectedRow][10], this.items[this.selectedRow][2], this.items[this.selectedRow][8], Integer.parseInt(this.items[this.selectedRow][0]), MailUtils.getItemKey(index), origSubject, this.items[this.selectedRow][13], this.items[this.selectedRow][28]);
            }
        } else {
            Navigator.instance.show(Navigator.instance.currentArgs());
        }
    }

    /**
     * Indexes that need consent go to the controller's pending dialog; all others go straight to
     * startSetup.
     */
    private void openAccount(int index) {
        if (MailUtils.needsConsent(index, false)) {
            this.controller.showPendingDialog(index, false);
        } else {
            this.controller.startSetup(index, null);
        }
    }

    /**
     * Called by the menu framework for the focused item. In state 0 it also records selectedRow,
     * which onCommand's delete and reply handlers read.
     */
    public final Command[] getCommands(FormItem formItem, MenuScreen menuScreen) {
        Vector vector = new Vector();
        switch (this.state) {
            case 0: {
                int row = -1;
                String key = null;
                if (formItem != null) {
                    key = formItem.getText();
                }
                if (!emailapp.util.MailUtils.isEmpty(key)) {
                    try {
                        row = Integer.parseInt(key);
                    }
                    catch (NumberFormatException e) {
                    }
                }
                // Set even when row is -1, for example when focus is on the compose row.
                this.selectedRow = row;
                // Per-row commands appear only when the list is non-empty and a row other than the
                // compose row has focus. Delete is left out when the focused row is the active
                // one, for example active index 2 with row 2 focused.
                if (this.items.length > 0 && formItem != this.composeItem) {
                    vector.addElement(this.selectCommand);
                    if (MailUtils.getActiveIndex() != this.selectedRow) {
                        vector.addElement(this.deleteCommand);
                    }
                }
                if (this.items.length > 0 && formItem != this.composeItem) {
                    vector.addElement(this.deleteAllCommand);
                    vector.addElement(this.replyCommand);
                }
                // open, help and back are offered whatever is focused.
                vector.addElement(this.openCommand);
                vector.addElement(this.helpCommand);
                vector.addElement(this.backCommand);
                break;
            }
            case 1: {
                if (formItem != this.moreItem) {
                    vector.addElement(this.selectCommand);
                } else {
                    vector.addElement(this.editCommand);
                }
                vector.addElement(this.helpCommand);
                vector.addElement(this.backCommand);
                break;
            }
            case 2: {
                vector.addElement(this.selectCommand);
                vector.addElement(this.helpCommand);
                vector.addElement(this.backCommand);
            }
        }
        // Order of the returned commands follows the order they were added.
        Command[] commands = new Command[vector.size()];
        vector.copyInto((Object[])commands);
        return commands;
    }

    /**
     * Dispatches on state and on the identity of command. Removing the listener first makes the
     * next show register again and rebuild the current state from fresh data.
     */
    public final void onCommand(Command command, FormItem formItem, MenuScreen menuScreen) {
        MailUtils.removeListener(this);
        int row = -1;
        String key = null;
        if (formItem != null) {
            key = formItem.getText();
        }
        if (!emailapp.util.MailUtils.isEmpty(key)) {
            try {
                row = Integer.parseInt(key);
            }
            catch (NumberFormatException e) {}
        }
        // Every handler below runs only after waitForInit returns.
        this.controller.waitForInit();
        switch (this.state) {
            case 0: {
                // A row of -1 keeps the previous selectedRow.
                if (row > -1) {
                    this.selectedRow = row;
                }
                // Any command from the five-item screen only redisplays this menu.
                if (menuScreen == this.dialogScreen) {
                    this.show();
                    break;
                }
                if (command == MenuScreen.exitCommand) {
                    MailUtils.setSelected(this.selectedRow);
                    this.controller.confirmSend(true, false, false);
                } else {
                    if (command == this.helpCommand) {
                        MainScreen.showHelp();
                        break;
                    }
                    if (command == this.backCommand) {
                        this.showConfirm();
                        break;
                    }
                    if (command != this.openCommand && command != this.refreshCommand) {
                        if (command == this.selectCommand) {
                            this.clearScreen(this.state);
                            this.controller.openAccount(this.selectedRow, null);
                        } else if (command == this.deleteCommand) {
                            // After selectIndex, show rebuilds the list, because the listener was
                            // removed above.
                            MailUtils.selectIndex(this.selectedRow);
                            this.show();
                        } else if (command == this.deleteAllCommand) {
                            // The screen is disposed and the selection cleared before the
                            // controller takes over with startSetup(-1, null).
                            this.clearScreen(this.state);
                            MailUtils.setSelected(this.selectedRow);
                            MailUtils.clearSelection();
                            this.controller.startSetup(-1, null);
                        } else if (command == this.replyCommand) {
                            emailapp.util.MailUtils.refreshIcons();
                            this.awaitingConfirm = true;
                            MenuScreen dialog = null;
                            String from = this.items[this.selectedRow][4];
                            this.yesCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
                            this.noCommand = new Command(LanguageStrings.getString(212), Command.SCREEN, 1);
                            dialog = ScreenController.createDialog(LanguageStrings.getFormattedString(47, new String[]{from}), this.yesCommand, this.noCommand, this, 1114673, false, false, false);
                            dialog.setDefaultSlot((short)0);
                            this.controller.show(dialog);
                        } else if (command == this.yesCommand) {
                            if (this.awaitingConfirm) {
                                this.awaitingConfirm = false;
                                // Yes opens the row at selectedRow; no passes -1, which only
                                // navigates to the current args.
                                this.openItem(this.selectedRow);
                            }
                        } else if (command == this.noCommand && this.awaitingConfirm) {
                            this.awaitingConfirm = false;
                            this.openItem(-1);
                        }
                    } else if (MailUtils.getItemCount() >= 5) {
                        this.dialogScreen = ScreenController.createScreen(1114674, LanguageStrings.getFormattedString(82, new String[]{String.valueOf(5)}), this, null);
                        Navigator.instance.show(this.dialogScreen);
                    } else {
                        emailapp.util.MailUtils.refreshIcons();
                        this.setState((short)1);
                    }
                }
                break;
            }
            case 1: {
                if (row > -1) {
                    this.selectedIndex = row;
                }
                if (command == MenuScreen.cancelCommand) {
                    this.setState((short)0);
                } else if (command == this.editCommand) {
                    emailapp.util.MailUtils.refreshIcons();
                    this.setState((short)2);
                } else if (command == MenuScreen.exitCommand) {
                    this.controller.confirmSend(true, false, false);
                } else if (command == this.selectCommand) {
                    emailapp.util.MailUtils.refreshIcons();
                    // accountIndex is the key parsed from a folder item's text, not a list
                    // position; getIndexFor maps it to the row passed to setSelected.
                    int accountIndex = this.selectedIndex;
                    MailUtils.setSelected(-1);
                    // Locked keys switch the menu kind to 2, titled with the key's folder label;
                    // key 3, for example, looks up getFolderLabel("3"). Other keys use kind 0.
                    if (MailUtils.isLocked(accountIndex)) {
                        MenuScreen.setDefaultKind((short)2);
                        MenuScreen.setTitle(MailUtils.getFolderLabel(new StringBuffer().append("").append(accountIndex).toString()));
                    } else {
                        MenuScreen.setDefaultKind((short)0);
                    }
                    int accountRow = MailUtils.getIndexFor(accountIndex);
                    MailUtils.setSelected(accountRow, false);
                    this.openAccount(accountIndex);
                } else {
                    if (command == this.helpCommand) {
                        MainScreen.showHelp();
                        break;
                    }
                    if (command == this.backCommand) {
                        this.showConfirm();
                    }
                }
                break;
            }
            // Unlike state 1, a selection here always uses kind 2 and the folder-label title.
            case 2: {
                if (row > -1) {
                    this.selectedIndex = row;
                }
                if (command == MenuScreen.cancelCommand) {
                    this.setState((short)1);
                } else if (command == this.selectCommand) {
                    emailapp.util.MailUtils.refreshIcons();
                    int accountIndex = this.selectedIndex;
                    MenuScreen.setDefaultKind((short)2);
                    MenuScreen.setTitle(MailUtils.getFolderLabel(new StringBuffer().append("").append(accountIndex).toString()));
                    MailUtils.setSelected(-1);
                    int accountRow = MailUtils.getIndexFor(accountIndex);
                    MailUtils.setSelected(accountRow, false);
                    this.openAccount(accountIndex);
                } else {
                    if (command == this.helpCommand) {
                        MainScreen.showHelp();
                        break;
                    }
                    if (command == this.backCommand) {
                        this.showConfirm();
                    }
                }
                break;
            }
            // Retry and skip are the only commands handled in this state; any other is ignored.
            case 3: {
                if (command == this.retryCommand) {
                    this.controller.confirmSend(true, false, true);
                    break;
                }
                if (command != this.skipCommand) break;
                // Skip resets the settings and stores the current property under key 19, so the
                // next construction compares equal and avoids state 3. With no property set,
                // nothing is stored.
                MailUtils.resetSettings();
                String currentImsi = System.getProperty(MainScreen.imsiPropertyKey);
                if (!emailapp.util.MailUtils.isEmpty(currentImsi)) {
                    MailUtils.putString((short)19, currentImsi);
                }
                // After skipping, the folder list is shown.
                this.setState((short)1);
            }
        }
    }

    public final void onItemChanged(FormItem formItem) {
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * Refreshes icons, then navigates to action 4115, passing the current navigation args along.
     */
    private static void showHelp() {
        emailapp.util.MailUtils.refreshIcons();
        Navigator.instance.show(Navigator.actionArgs((short) 4115, null, Navigator.instance.currentArgs(), false));
    }

    /**
     * Marks the controller's previous state first, then builds a SettingsForm titled with the same
     * string as backCommand and calls refreshFields on it; the form is kept only in a local.
     */
    private void showConfirm() {
        emailapp.util.MailUtils.refreshIcons();
        this.controller.markPreviousState();
        SettingsForm settingsForm = new SettingsForm(this.controller, null, false, LanguageStrings.getString(287));
        settingsForm.refreshFields();
    }
}
