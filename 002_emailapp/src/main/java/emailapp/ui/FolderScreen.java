/*
 * Shows the messages of one mail folder as option rows on a MenuScreen, with a popup choice at the
 * top for switching folders and optional rows for paging up and down. setFolder builds a fresh
 * form holding that popup, and loadFolderItems fills it from the folder's MessageStore and then
 * attaches the commands. The mode field decides what getCommands offers and how onCommand reads a
 * command. The delete, show-all and load-folder dialogs are drawn by showDialog on a rebuilt form,
 * and onCommand resolves their result before the list is built again. Mailbox I/O is kept apart
 * through MailboxWorker.ioLock: onCommand waits on it and onItemChanged holds it while reloading.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import emailapp.controller.MailController;
import emailapp.core.ActionHandler;
import emailapp.core.Navigator;
import emailapp.lang.LanguageStrings;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.ItemData;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.mail.MessageStore;
import emailapp.protocol.MailboxWorker;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;

/**
 * Acts as the listener of every form it builds, so getCommands, onCommand and onItemChanged always
 * run against whichever form setFolder created last; it also receives the controller's overlay
 * action.
 */
public final class FolderScreen
implements ScreenListener, ActionHandler
{
	/**
	 * List mode, and the only mode in which getCommands returns commands; every list rebuild sets
	 * it.
	 */
	private static final short STATE_FOLDER = 0;
	/**
	 * Set by update while the load-folder dialog is shown; in this mode OK marks the selected
	 * folder pending.
	 */
	private static final short STATE_REMOVE_FOLDER = 1;
	/**
	 * Delete confirmation dialog, entered from selectAllCommand when setting 2 is not 1.
	 */
	private static final short STATE_DELETE = 2;
	/**
	 * Show-all confirmation dialog, entered from detailCommand and titled with the selected count.
	 */
	private static final short STATE_SHOW_ALL = 3;
	
	/**
	 * Set when a message is opened; getCommands returns null until a popup command or a rebuild
	 * restores the list mode.
	 */
	private static final short STATE_WAITING = 5;
	
	/**
	 * Replaced by a new MenuScreen on every setFolder call, so references to its items are not
	 * valid across rebuilds.
	 */
	public MenuScreen form = null;
	/** The status line and the text line of the status view the controller puts on this form. */
	public ScreenItem statusItem;
	public ScreenItem textItem;
	
	/**
	 * Choice dialog built by buildChoiceScreen when a message is opened; its checkbox and OK
	 * command are read back in onCommand.
	 */
	private MenuScreen dialogForm;
	
	public ScreenItem hintField;
	/**
	 * Checkbox of the delete and show-all dialogs; when it is checked on either answer, setting 2
	 * becomes 1 and later commands skip the dialog.
	 */
	private ScreenItem infoField;
	/**
	 * Checkbox of the open-message dialog; its state decides setting 8 when either popup command
	 * is chosen.
	 */
	private ScreenItem dialogField;

    /**
     * Builds a bold copy of the shared bold font for unread rows and looks up the browse path.
     * fields[0] of the current account is parsed as a provider index, so it must be a decimal
     * number or parseInt throws. Provider field 9 is kept only if it is longer than one character,
     * so a shorter value leaves path null and browseCommand is never offered. No form exists yet;
     * setFolder or load must run before refresh.
     */
    public FolderScreen(Object app, MailController nav)
	{
		this.app = app;
		this.navigator = nav;
		this.font = MenuScreen.boldFont;
    	int fontStyle = this.font.getStyle();
		// OR keeps the existing style bits and adds bold.
		fontStyle = fontStyle | Font.STYLE_BOLD;
		this.font = Font.getFont(this.font.getFace(), fontStyle, this.font.getSize());
		
		int accountId = MailUtils.currentAccount();
		String[] fields = MailUtils.getAccount(accountId);
		if(fields != null)
		{
			int i = Integer.parseInt(fields[0]);
			String path = MailUtils.getProviderField(i, (short) 9);
			if (path.length() > 1) {
				this.path = path;
			}
		}
		
		if(this.listItems != null)
		{
			this.listItems.removeAllElements();
			this.listItems = null;
		}
		
		// Starts the row list empty; clearItems and loadFolderItems later replace and fill it.
		this.listItems = new Vector();
	}
	
	/**
	 * Releases the forms, the folder store and all commands. Afterwards any method that touches
	 * form, folder, items or listItems would throw NullPointerException, so the instance must not
	 * be used again.
	 */
	public final void close()
	{
		if(this.dialogForm != null) {
			this.dialogForm.clearItems();
		}
		this.dialogForm = null;
		this.dialogField = null;
		this.infoForm = null;
		this.infoField = null;
		this.hintField = null;
		
		if(this.form != null)
		{
			this.form.detach();
			this.form.resetCommands(false);
			this.form.clearItems();
		}
		this.form = null;
		this.folder = null;
		
		this.items = null;
		this.path = null;
		this.app = null;
		this.navigator = null;
		
		this.listItems = null;
		this.upItem = null;
		this.downItem = null;
		
		this.gauge = null;
		this.font = null;
		this.markCommand = null;
		this.unmarkCommand = null;
		this.openCommand = null;
		this.sortCommand = null;
		this.syncCommand = null;
		this.selectCommand = null;
		this.deselectCommand = null;
		this.selectAllCommand = null;
		this.detailCommand = null;
		this.searchCommand = null;
		this.printCommand = null;
		this.viewCommand = null;
		this.helpCommand = null;
		this.browseCommand = null;
		// backCommand is static, so closing any instance clears it for every instance until the
		// next loadFolderItems sets it again.
		FolderScreen.backCommand = null;
		this.closeCommand = null;
		this.composeCommand = null;
		this.replyCommand = null;
		this.forwardCommand = null;
		this.copyCommand = null;
		this.moveCommand = null;
		this.saveCommand = null;
	}
	
    /**
     * Drops the current form and dialog references and builds an empty, non-compact form. With a
     * null imapfolder it returns there: the form stays empty and the folder field keeps its
     * previous value. Otherwise the popup is added, listing the keys of the app's folder store.
     * The popup is created once and reattached to each new form, and its selection is set from the
     * store.
     */
    public final void setFolder(ImapCapabilities imapfolder)
	{
    	ItemList itemStore;
    	String[] keys;
    	short index;
 	   	if(this.form != null)
 	   	{
 		   this.form.resetCommands(false);
		   this.form.clearItems();
 	   	}
 	   	if(this.dialogForm != null) {
 		   this.dialogForm.clearItems();
 	   	}
 	   	this.dialogForm = null;
 	   	this.dialogField = null;
 	   	this.infoForm = null;
 	   	this.infoField = null;
 	   	this.hintField = null;
 	   	this.form = null;
 	   	this.form = new MenuScreen(this, (byte) 0);
 	   	this.form.setCompact(false);
 	   	this.form.setAlignment((short) 1);

 	   	if(imapfolder == null) {
 	   		return;
 	   	}
 	   	
 	   	// Empties the row vector and drops the paging rows before the list is filled again.
 	   	this.clearItems();
		this.folder = imapfolder;
		// The app is cast to MailboxWorker here and in other methods, so it must be one.
		keys = (itemStore = ((MailboxWorker)this.app).getStore()).getKeys();
		index = (short) itemStore.getSelectedIndex();
		if(this.gauge == null) {
			this.gauge = ScreenItem.newPopupChoice(this.form, keys, 1116705, 1116704);
		} else {
			this.gauge.attach(this.form);
		}
		this.form.appendItem(this.gauge);
		// Registering the popup as a listener makes onItemChanged run on a folder switch.
		this.form.addListener(this.gauge);
		this.gauge.setSelectedIndex(index);
	}
	
	/**
	 * Rebuilds the list for the current folder and shows it; load ignores the values passed to it,
	 * so the focus comes from the store's own selectedIndex.
	 */
	private synchronized void refreshCurrent(int itemIndex)
	{
        int last = this.folder.getStore().size();
		this.load(this.folder, last, itemIndex);
		this.refresh();
    }

    /**
     * Neither last nor index is read; the rebuild takes its selection from the folder store, and
     * nothing is shown until refresh is called.
     */
    public final synchronized void load(ImapCapabilities folder, int last, int index)
	{
    	this.loadFolderItems(STATE_FOLDER, folder);
    }

    /**
     * Rebuilds the whole form: new form and popup, then either a placeholder text or the message
     * rows between optional paging rows, then every command. type is not read. folder must not be
     * null, because its store is read right after setFolder.
     */
    private synchronized void loadFolderItems(short type, ImapCapabilities folder)
	{
    	int selected;
    	
    	// Every rebuild returns to the list mode, whatever type is passed.
    	this.mode = STATE_FOLDER;
 	   	this.setFolder(folder);

 	   	int size, actual;
 	   	size = folder.getStore().size();
 	   	// Captured before the store refresh below, so the previous selection is what gets focused.
 	   	selected = folder.getStore().selectedIndex;
 	   	actual = size;
 	   	
 	   	this.items = this.folder.getStore();
 	    this.items.refresh(false, false, false);
 	 	
 	   	// Clamps the row count to the store's size after refresh, in case the refresh shrank the
 	   	// store.
 	   	if(actual > this.items.size()) {
 	   		actual = this.items.size();
 	   	}
 	 
 	    // An empty store shows only string 164, with no rows and no paging items; the commands
 	    // below are still added.
 	    if(actual < 1)
 	    {
 	    	this.form.appendItem(ScreenItem.newText(this.form, LanguageStrings.getString(164), false, false));
 	    }
 	    else
 	    {
 	 	    boolean[] hasButtons;
 	 	    
 	 	    // Index 0 tells whether an earlier page exists, index 1 whether a later one does.
 	 	    hasButtons = this.items.getNavigationFlags();
 	 	    this.hasUp = hasButtons[0];
 	 	    this.hasDown = hasButtons[1];
 	 	    
 	 	    if((this.mode != 7 && this.mode != 8) && this.hasUp)
 	 	    {
 	 	    	int[] flags = {1};
 	 	    	this.upItem = ScreenItem.newOption(this.form, new String[] { LanguageStrings.getString(151) }, new int[] { -1 }, flags, false, false, (short) 1);
 	 	    	this.form.appendItem(this.upItem);
 	 	    }
 	 	    
 	 	    
 	   		int firstIndex = 0;
 	 	 	int lastIndex = actual - 1;
 	 		int i;
 	 		
 	 		// Reversed folders list the store from its last element to its first, so the selection
 	 		// is mirrored: with 10 rows and store selection 2, lastIndex is 9 and the focused row
 	 		// becomes 9 - 2 = 7.
 	 		if(!this.folder.reversed)
 	 		{
 	 			// lastIndex is reset to actual, so this loop covers 0 to actual-1 in store order.
 	 			for (lastIndex = actual, i = firstIndex; i < lastIndex; i++) {
 	 				this.listItems.addElement(this.createItem(i));
 	 			}
 	 		}
 	 		else
 	 		{
 	 			for (i = lastIndex; i >= 0; i--) {
 	 				this.listItems.addElement(this.createItem(i));
 	 			}

 	 			// resetOrder is used once: it puts focus on row 0, which holds the store's last
 	 			// element, and is cleared so later rebuilds mirror the selection again.
 	 			if(this.folder.resetOrder) {
 	 				this.folder.resetOrder = false;
 	 				selected = 0;
 	 			}
 	 			else {
 	 				selected = lastIndex-selected;
 	 			}
 	 		}
 	 		
 	 		
 	 		
 	 		if ((this.mode != 7 && this.mode != 8) && this.hasDown)
 	 		{
 	 			int[] font = {1};
 	 			this.downItem = ScreenItem.newOption(this.form, new String[] { LanguageStrings.getString(141) }, new int[] { -1 }, font, false, false, (short) 1);
 	 			this.form.appendItem(this.downItem);
 	 		}

 	 		// selected is a row position and is range-checked first, so a -1 or stale selection
 	 		// simply leaves no row focused.
 	 		if (selected >= 0 && selected < this.listItems.size())
 	 		{
 		 		// listItems holds the message rows but not the paging rows, so position 0 is the
 		 		// first message row even when an up row exists.
 		 		FormItem item = (FormItem)this.listItems.elementAt(selected);
 		 		this.form.setFocusedItem(item);

 		 		if(item instanceof ScreenItem) {
 		 			((ScreenItem)item).setHighlighted(true);
 		 		}

 		 		if (selected >= 0 && selected < this.items.size()) {
 		 			this.items.selectedIndex = selected;
 		 		}
 	 		}
 	    }

 	   	// These per-row commands are not passed to addCommandAt; getCommands offers them depending
 	   	// on the focused row.
 	   	this.markCommand = this.form.createBackCommand(LanguageStrings.getString(170));
 	   	this.unmarkCommand = this.form.createBackCommand(LanguageStrings.getString(181));
 	    this.openCommand = this.form.createBackCommand(LanguageStrings.getString(185));
 	   	this.replyCommand = this.form.createBackCommand(LanguageStrings.getString(191));
 	    this.forwardCommand = this.form.createBackCommand(LanguageStrings.getString(182));
 	    // copyCommand carries the mark-unread label and moveCommand the mark-read label.
 	    this.copyCommand = this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.MARK_UNREAD));
 	    this.moveCommand = this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.MARK_READ));
 	   	// Sort, view, help and sync are placed at 0, 1, 3 and 4, and all later menu commands at
 	   	// 99.
 	   	this.sortCommand = this.form.addCommandAt(this.form.createLongCommand(LanguageStrings.getString(LanguageStrings.SORT), LanguageStrings.getString(LanguageStrings.SORT_MESSAGES)), 0);
	   	this.selectAllCommand = this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.SELECT_ALL));
	   	this.selectCommand = this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.SELECT));
	   	this.deselectCommand = this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.DESELECT));
 	   	this.detailCommand = this.form.createBackCommand(LanguageStrings.getString(178));
 	    this.viewCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(LanguageStrings.SORT_OPTIONS)), 1);
 	    this.helpCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(LanguageStrings.HELP)), 3);
 	   	// Sync is offered only for a folder that is online and searchable.
 	   	if(!this.folder.offline && this.folder.searchable) {
		   this.syncCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(190)), 4);
		}
		
		short accountIndex = (short) ((MailboxWorker)this.app).getStore().getSelectedIndex();
		this.composeCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(43)), 99);
		this.searchCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(LanguageStrings.SEARCH)), 99);

		// Browse needs a provider path and is offered only while the first entry of the folder
		// popup is selected.
		if(this.path != null && accountIndex == 0) {
			this.browseCommand = this.form.addCommandAt(this.form.createBackCommand(LanguageStrings.getString(LanguageStrings.BROWSE)), 99);
		}
	    this.closeCommand = this.form.addCommandAt(this.form.createCommand(LanguageStrings.getString(LanguageStrings.CLOSE)), 99);
	    // The exit command becomes the form's back command and is stored in the static field that
	    // onCommand compares with.
	    FolderScreen.backCommand = this.form.setBackCommand(this.form.createAltCommand(LanguageStrings.getString(LanguageStrings.EXIT)));
	    
		this.form.pruneNullCommands();
		
		this.form.setDefaultSlot(MenuScreen.SLOT_SOFT);
	}
	
	/**
	 * Only shows the current form and does not rebuild it, so load or showDialog must have run
	 * first.
	 */
	public final void refresh()
	{
		Navigator.instance.show(this.form);
	}
    
    /**
     * Picks the main text of a row. Searchable folders other than kind 3 show the subject. All
     * others show a name chosen by the row's type, and fall back to the subject when that name is
     * empty.
     */
    private String getItemText(int index)
	{
 	   	String text, name;
 	   	
 	   	if(this.folder.searchable && this.folder.kind != 3)
 	   	{
 	   		text = this.getItemTitle(index);
 	   	}
 	   	else
 	   	{
 	   		name = "";
 	   		// Type 1 uses the stored value only when sort mode is 1; with any other sort mode it
 	   		// falls through to the sender branch below.
 	   		if (this.items.types[index] == 1 && MailUtils.getSortMode() == 1)
 	   		{
 	   			name = this.items.values[index];
 	   		}
 	   		else if (this.items.types[index] == 2)
			{
 				StringBuffer list = new StringBuffer();
 	   			Vector[] names = {this.items.toAddresses[index], this.items.ccAddresses[index]};
 	   			int l, m;
 	   			Vector value;
 	   			String entry;
 	   			boolean sep;
 	   			
 	   			for(l = 0; l < 2; l++)
 	   			{
 	   				if((value = names[l]) != null)
 	   				{
 	   					sep = false;
 	   					for(m=0; m<value.size(); m++)
 	   					{
 	   						if (!emailapp.util.MailUtils.isEmpty(entry = (String)value.elementAt(m)))
 	   						{
 	   							list.append(entry);
 	   							sep = true;
 	   						}
 	   						
 	   						if(sep) {
 	   							list.append(';');
 	   						}
 	   					}
				   	}
				}
				
 	   			// The stored value goes first. With an empty value the result starts with ';', for
 	   			// example ;a; for a single To entry a.
 	   			if(!emailapp.util.MailUtils.isEmpty(this.items.values[index])) {
 	   				name = this.items.values[index];
 	 	   		}
 	 	   		if(list.length() > 0) {
 	 	   			name = name + ';' + list.toString();
				}
			}
 	   		else {
 	   			// Every other type shows the sender, formatted from its name and address.
 	   			name = MailUtils.formatAddress(this.items.fromNames[index], this.items.fromAddresses[index]);
 	   		}
 		   	if(emailapp.util.MailUtils.isEmpty(name)) {
	 		 	   name = this.getItemTitle(index);
 		   	}
 		   	text = name;
 	   	}
 	   	
 	   	return text;
    }

    /**
     * Uses the subject, or fallbackValues at the same index when the subject is empty.
     */
    private String getItemTitle(int index)
	{
 	   	return (emailapp.util.MailUtils.isEmpty(this.items.subjects[index])? this.items.fallbackValues[index] : this.items.subjects[index]);
    }

    /**
     * Setting 1 swaps the two lines of a row. With 0 the first line is the item text and the
     * second the date; with any other value the date comes first.
     */
    private String getItemLabel(boolean title, int index)
	{
 	   	String text;
 	   	if(MailUtils.getSetting((short) 1) == 0) {
 	 	   text = (title? getItemText(index) : this.items.dates[index]);
 	   	} else {
 	 	   text = (title? this.items.dates[index] : getItemText(index));
 	   	}
 	   	return text;
 	}

    /**
     * Builds one option row for a store index, appends it to the form and returns it for
     * listItems. The row's text is set to that index as a decimal string, which getCommands parses
     * back to learn which message is focused.
     */
    private ScreenItem createItem(int index)
	{
 	   	String title, label = null;
 	   	int i;
		int[] flags, images;
		
		// With hasExtra a row gets two icons, flag state then read and attachment state; otherwise
		// only the read and attachment icon. flags has one more slot than images, and its last
		// entry is 0.
		images = new int[i = (this.items.hasExtra? 2 : 1)];
		flags = new int[i+1];

		if (this.items.hasExtra)
		{
			images[0] = (this.items.flagged[index]? 1049283 : 1049284);
			// Read states 1 and 3 pick the second icon pair and every other state the first;
			// within a pair, hasAttachments chooses.
			if(this.items.readStates[index] != 1 && this.items.readStates[index] != 3) {
				images[1] = (this.items.hasAttachments[index]? 1049286 : 1049281);
			} else {
				images[1] = (this.items.hasAttachments[index]? 1049285 : 1049280);
			}
			flags[0] = 2;
			flags[1] = 2;
			flags[2] = 0;
		}
		else
		{
			if(this.items.readStates[index] != 1 && this.items.readStates[index] != 3) {
				images[0] = (this.items.hasAttachments[index]? 1049286 : 1049281);
			} else {
				images[0] = (this.items.hasAttachments[index]? 1049285 : 1049280);
			}
			flags[0] = 2;
			flags[1] = 0;
		}
		
		// An empty first line is replaced by string 236, so no row is blank.
		if(emailapp.util.MailUtils.isEmpty(label = this.getItemLabel(true, index))) {
 	 		   label = LanguageStrings.getString(236);
		}
 	   	
 	   	ScreenItem item = ScreenItem.newOption(this.form, new String[] { label }, images, flags, false, false, (short) 4);
 	   	item.setIndex(0);
 	   	// Rows in state 1 or 3 get the tint color only when the layout flag is 0, and rows in
 	   	// state 0 or 2 get the bold font. A state 1 or 3 row with a nonzero layout flag, or a row
 	   	// in any other state, keeps the default look.
 	   	if( (this.items.readStates[index] == 1 || this.items.readStates[index] == 3) && MailUtils.getLayoutFlag() == 0)
 	   	{
 		   item.setColor(MenuScreen.iconTintColor);
 	   	}
 	   	else if(this.items.readStates[index] == 0 || this.items.readStates[index] == 2) {
			item.setFont(this.font);
  	   	}

 	   	// With setting 3 equal to 1, each row is expanded to show the other label (string 237 when
 	   	// empty) and the bottom label.
 	   	if(MailUtils.getSetting((short) 3) == 1)
 	   	{
 		   item.setExpanded(true);
 		   if(emailapp.util.MailUtils.isEmpty(title = this.getItemLabel(false, index))) {
 			   title = LanguageStrings.getString(237);
 		   }
 		   item.setValues(new String[]{ title, this.items.bottomLabels[index] });
 	   	}
 	   	
	   item.setText(Integer.toString(index));
	   this.form.appendItem(item);
		return item;
    }
    
    /**
     * Unlinks the message rows and both paging rows from the current form and starts a new row
     * vector. The paging fields are nulled, so getCommands no longer matches them.
     */
    private synchronized void clearItems()
	{
    	FormItem item;
 	   
    	for(int i=0; i<this.listItems.size(); i++)
    	{
 		   item = (FormItem)this.listItems.elementAt(i);
 		   this.form.unlinkItem(item);
    	}
    	this.listItems = new Vector();
 	   
    	if(this.upItem != null)
    	{
    		this.form.unlinkItem(this.upItem);
    		this.upItem = null;
    	}
 	 		
    	if(this.downItem != null)
    	{
    		this.form.unlinkItem(this.downItem);
    		this.downItem = null;
    	}
    }
    
    /**
     * Builds the context commands for the focused item. The item's text is parsed as the store
     * index written by createItem, so it must be empty or a decimal number; an empty text gives
     * -1, and only the paging commands and a trailing null can then apply.
     */
    public final Command[] getCommands(FormItem item, MenuScreen screen)
	{
 	   	String selection = item.getText();
 	   	int index = (emailapp.util.MailUtils.isEmpty(selection)? -1 : Integer.parseInt(selection));
 	   	Vector commands;

 	   	// The selection is updated for states 7 and 8 as well as the list mode, but commands are
 	   	// returned only in the list mode.
 	   	if(this.mode == STATE_FOLDER || this.mode == 7 || this.mode == 8)
 	   	{
 	 	   if(index < 0 && index >= this.items.size()) {
 	 		  this.items.selectedIndex = -1;
 	 	   } else {
 		 	   this.items.selectedIndex = index;
 	 	   }
 	   	}
 	 
 	   	if(this.mode != STATE_FOLDER) {
 		   return null;
 	   	}

 	   	commands = new Vector();
 		// Open needs a message row in an unlocked folder. Reply, forward and the read toggle also
 		// need a folder kind other than -23.
 		if(index > -1 && !this.folder.locked) {
 	 		commands.addElement(this.openCommand);
 		}
 		if(index > -1 && !this.folder.locked && this.folder.kind != -23)
 		{
 			commands.addElement(this.replyCommand);
 			commands.addElement(this.forwardCommand);
 	 
 			// Only read state 1 offers copyCommand; every other state, state 3 included, offers
 			// moveCommand.
 			if (this.items.readStates[index] == 1) {
 				commands.addElement(this.copyCommand);
 			} else {
 				commands.addElement(this.moveCommand);
 			}
 		}
 		// The paging rows get the generic select command, which onCommand turns into a page load.
 		if(this.downItem == item) {
 		   commands.addElement(MenuScreen.selectCommand);
 		} else if(this.upItem == item) {
 		   commands.addElement(MenuScreen.selectCommand);
 		}
 	 	   	
 	   	// The store is refreshed before hasExtra and flagged are read, so these reflect its latest
 	   	// state.
 	   	this.items.refresh(false, false, false);
 		if(index > -1)
 		{	
 			if(this.items.hasExtra) {
 				commands.addElement(this.detailCommand);
 			}
 			// A flagged row offers deselect only; an unflagged row offers selectAll and select,
 			// and onCommand turns selectAll into the delete flow.
 			if(this.items.flagged[index]) {
 				commands.addElement(this.deselectCommand);
 			} else {
 				commands.addElement(this.selectAllCommand);
 				commands.addElement(this.selectCommand);
 			}
 		}
 

 	   	// Only for rows that are not expanded (setting 3 is 0): a marked row offers markCommand
 	   	// and an unmarked row unmarkCommand.
 	   	if (MailUtils.getSetting((short) 3) == 0
				&& index > -1 && item instanceof ScreenItem)
		{
 	   		if(((ScreenItem)item).isMarked()) {
 	 		   commands.addElement(this.markCommand);
 	   		}
 	   		else {
 	 		   commands.addElement(this.unmarkCommand);
 	   		}
 		}
 	   	// A trailing null entry is added except for kind -23. A null command reaches the reply
 	   	// branch in onCommand.
 	   	if(this.folder.kind != -23) {
 		   commands.addElement(null);
 	   	}
 	   
 	   	Command[] list = new Command[commands.size()];
 	   	commands.copyInto(list);
 	   
 	   	return list;
    }
	
	/**
	 * Dispatches first on the mode, so the load-folder, delete and show-all dialogs are resolved
	 * before any list command is looked at. Commands are matched by identity against the fields
	 * set in the last loadFolderItems, so a command from a form that has since been replaced
	 * matches none of them.
	 */
	public final void onCommand(Command cmd, FormItem item, MenuScreen screen)
	{
 	   	ItemList store;
 	   	MessageStore folderItems;
 	   	ImapCapabilities folder;
 	   	String key, text;
 	   	ItemData email;
 	   	ScreenItem fi;
 	   	int last;
 	   	Object[] objs;
 	   	
 	   	// Waits until a running mailbox operation has released the lock.
 	    synchronized(MailboxWorker.ioLock)
 	    {
 	    }

 	    // In the load-folder dialog, OK marks the folder pending and shows string 242 with its
 	    // name. The exit command clears pending. Every command other than OK then falls through to
 	    // the list handling below, where the dialog's back command leads to the main screen.
 	    if(this.mode == STATE_REMOVE_FOLDER)
 	    {
 	    	// The folder and its name both come from the app's folder store, which onItemChanged
 	    	// has already moved to the chosen folder.
 	    	folder = (store = ((MailboxWorker)this.app).getStore()).getSelected();
 	    	if(cmd == MenuScreen.closeCommand)
 	    	{
 	    		text = store.getKeys()[(short) store.getSelectedIndex()];
 	    		folder.pending = true;
 	    		this.navigator.showItemMessage(this.app, LanguageStrings.getFormattedString(242, new String[]{ text }));
 	    		return;
 	    	}
 	    	else if(cmd == MenuScreen.exitCommand)
 	    	{
 	    		folder.pending = false;
 	    	}
 	    }
 	    else if(this.mode == STATE_DELETE || this.mode == STATE_SHOW_ALL)
 	    {
 	    	// The popup stays disabled on the confirm path; the other paths enable it again below.
 	    	if(this.gauge != null) {
 	    		this.gauge.setEnabled(false);
 	    	}
 	    	// A checked box is stored as setting 2 = 1 on either answer, so from then on selectAll
 	    	// and detail act without asking.
 	    	if(this.infoField != null && this.infoField.getSelectedIndex() >= 0)
 	    	{
 	    		MailUtils.setSetting((short) 2, 1);
 	    		MailUtils.saveSettings();
 	    	}
 	    	if(cmd == MenuScreen.closeCommand)
 	    	{
 	    		// Confirming a searchable folder requests a delete, with true only in the delete
 	    		// mode. Other folders open either the folder (kind 3) or the message list.
 	    		if(this.folder.searchable) {
 	    			this.navigator.reloadFolder(this.mode == STATE_DELETE, false);
 	    		} else {
 	    			if(this.folder.kind == 3) {
 	    				this.navigator.markWithCode(this.app, null);
 	    			} else {
 	    				this.navigator.markAs(this.app, null);
 	    			}
 	    		}
 	    		return;
 	    	}
 	    	// Any other command dismisses the dialog, enables the gauge again and rebuilds the list.
 	    	if(this.gauge != null) {
 	    		this.gauge.setEnabled(true);
 	    	}
 	    	// Both branches rebuild the list from the store's selectedIndex and show it; the
 	    	// rebuild also returns the mode to STATE_FOLDER.
 	    	if(this.mode == STATE_SHOW_ALL) {
 	    		this.refreshCurrent(this.folder.getStore().selectedIndex);
 	    	} else {
 	    		this.load(this.folder, this.folder.getStore().size(), this.folder.getStore().selectedIndex);
 	    		this.refresh();
 	    	}
 	    	return;
 	    }
 	  
 	   	if(cmd == FolderScreen.backCommand)
 	   	{
 	 	   	Navigator.instance.show(Navigator.mainArgs());
 	   	}
 	   	else if(cmd == this.closeCommand) {
 	 	   	// Close only asks the controller's screen to repaint; the list is not rebuilt.
 	 	   	this.navigator.screen.requestRepaint();
 	   	}
 	   	else if(cmd == null) {
 	 	   	this.navigator.handleEvent(this.app);
 	   	}
 	   	else if(cmd == this.viewCommand) {
 			this.navigator.editItem(this.app);
		}
 	   	else if(cmd == MenuScreen.selectCommand && item != null)
 	   	{
 			// Down loads the next page and up the previous one, then a message built from string
 			// 247 is shown.
 			if(item == this.downItem)
 	 	   	{
 			   this.items.loadPage(true);
 			   Navigator.instance.show(Navigator.messageArgs(LanguageStrings.getString(247)));
 			}
 			else if(item == this.upItem)
 	 	   	{
 			   this.items.loadPage(false);
 			   Navigator.instance.show(Navigator.messageArgs(LanguageStrings.getString(247)));
 			}
 	   	}
 	   	else
 	   	{
 	 	   	// Help is tested on its own, so after the help action the chain below still runs and,
 	 	   	// matching none of its commands, does nothing more.
 	 	   	if(cmd == this.helpCommand) {
 	 		   Navigator.instance.show(Navigator.actionArgs((short) 4115, null, Navigator.instance.currentArgs(), false));
 	 	   	}
 	 	   	
 	 	   	if(cmd == this.syncCommand)
 	 	   	{
 	 	   	   this.items.syncItems(false, true, false);
 	 		   Navigator.instance.show(Navigator.messageArgs(LanguageStrings.getString(246)));
 	 	   	}
 	 	   	else if(cmd == this.searchCommand)
 	 	   	{
 	 	   		this.navigator.markPreviousState();
 	    		SettingsForm tempForm = new SettingsForm(this.navigator, this.app, true, LanguageStrings.getString(LanguageStrings.SEARCH));
 	    		tempForm.refreshFields();
 	 	   	}
 	 	   	else if(cmd == this.composeCommand)
 	 	   	{
 	 	   		this.navigator.markPreviousState();
	    		ScreenController picker = new ScreenController(this.navigator);
	    		Navigator.instance.show(picker.buildPickerForm(picker, this.app, true));
 	 	   	}
 	 	   	else if (cmd == this.browseCommand)
 	 	   	{
 	 	   		// Browse passes the provider path found by the constructor to the navigator with
 	 	   		// code 10.
 	 	   		Navigator.instance.dispatch(this.path, (short) 10);
 	 	   	}
 	 	   	else if(cmd == this.sortCommand)
 	 	   	{
 	 		   Navigator.instance.show(Navigator.actionArgs((short) 4097, null, Navigator.messageArgs(null), false));
 	 	   	}
 	 	   	else
 	 	   	{
 	 	   		// last is the store index of the focused row as set by getCommands, and every
 	 	   		// per-row command below acts on it.
 	 	   		last = (folderItems = this.items).selectedIndex;

 	 	   		if(cmd == this.openCommand)
				{
 	 	   			// Non-searchable folders of kind -23 get a separate action with an empty
 	 	   			// message and never enter the waiting mode.
 	 	   			if(!this.folder.searchable && this.folder.kind == -23)
 	 	   			{
 	 	 	   			Navigator.instance.show(Navigator.actionArgs((short) 4101, null, Navigator.messageArgs(""), false));
 	 	 	   			return;
 	 	   			}
 	 	   			
 	 	   			key = this.items.keyAt(last);
 	 	   			email = this.items.getItem(key);
 	 	   			// While waiting, getCommands returns no commands. The popup commands put the
 	 	   			// mode back to STATE_FOLDER, but the direct dialog path below leaves it
 	 	   			// waiting.
 	 	   			this.mode = STATE_WAITING;
 	 	   			
 	 	   			// The choice dialog is built only when getItem found nothing for the key and
 	 	   			// setting 8 is 1. With a found item, or any other setting, the wrapped view is
 	 	   			// shown at once.
 	 	   			if (email != null || MailUtils.getSetting((short) 8) != 1) {
 	 	   				Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
 	 	   				return;
 	 	   			}
 	 	   			
 	 	   			// A new cancel command is made for each dialog, so only the latest dialog's
 	 	   			// cancel matches popupCancelCommand.
 	 	   			this.popupCancelCommand = new Command(LanguageStrings.getString(224), Command.SCREEN, 1);
 	 	   			objs = ScreenController.buildChoiceScreen(LanguageStrings.getString(59), 
 	 	   					new String[]{ LanguageStrings.getString(44) }, false,
 	 	 	 	   			LanguageStrings.getString(233), this.popupCancelCommand, this, 
 	 	 	 	   			1114673, true);
 	 	   			// buildChoiceScreen returns the form, its checkbox and its OK command at
 	 	   			// positions 0, 1 and 2.
 	 	   			this.dialogForm = (MenuScreen)objs[0];
 	 	   			this.dialogField = (ScreenItem)objs[1];
 	 	   			this.popupCommand = (Command)objs[2];
 	 	   			Navigator.instance.show(this.dialogForm);
 	 			}
 	 	   		else if(cmd == this.selectAllCommand)
				{
 	 	   			// Setting 2 equal to 1 skips the dialog and acts as its OK would, passing true
 	 	   			// to reloadFolder as the delete mode does.
 	 	   			if(MailUtils.getSetting((short) 2) == 1)
 	 	   			{
 	 	 	 	   		if(this.folder.searchable) {
 	 	 	 	 	   		this.navigator.reloadFolder(true, false);
 	 	 	 	   		} else {
 	 	 	 	   			if(this.folder.kind == 3) {
	 	 	 	 	   			this.navigator.markWithCode(this.app, null);
	 	 	 	 	   		} else {
	 	 	 	 	   			this.navigator.markAs(this.app, null);
	 	 	 	 	   		}
 	 	 	 	   		}
	 	 	 	   		return;
 	 	   			}
 	 	   			
 	 	   			// The mode is set before showDialog, so the dialog's popup check sees
 	 	   			// STATE_DELETE and enables the popup.
 	 	   			this.mode = STATE_DELETE;
 	 	   			this.showDialog(MenuScreen.closeCommand, MenuScreen.cancelCommand, LanguageStrings.getString(49), (short) 44, false);
 	 	   		}
				else if(cmd == this.detailCommand)
				{
 	 		   		int count = 0;
 	 		   		// The count is used only in the dialog title: with 3 selected messages, string
 	 		   		// 48 is filled with 3.
 	 		   		count = this.items.getSelectedCount();
 	 		   		if(MailUtils.getSetting((short) 2) == 1) {
 	 	  				if(this.folder.searchable) {
 	 	  	 	   			this.navigator.reloadFolder(false, false);
 	 	  				} else {
 	 	  					if(this.folder.kind == 3) {
	 	 	 	 	   			this.navigator.markWithCode(this.app, null);
	 	 	 	 	   		} else {
	 	 	 	 	   			this.navigator.markAs(this.app, null);
	 	 	 	 	   		}
 	 	  				}
 	  				return;
 	 		   		}
 	 		   		this.mode = STATE_SHOW_ALL;
 	 		   		String title = LanguageStrings.getFormattedString(48, new String[]{ Integer.toString(count) });
 	 		   		this.showDialog(MenuScreen.closeCommand, MenuScreen.cancelCommand, title, (short) 44, false);
 				}
				else if(cmd == this.selectCommand || cmd == this.deselectCommand) 
				{
					// Toggles the star of the focused message, then rebuilds the whole list so its
					// icon and commands update.
					this.items.setStarred(last, !this.items.flagged[last]);
					this.refreshCurrent(this.items.selectedIndex);
				}
 	 		   	else if(cmd == this.markCommand || cmd == this.unmarkCommand)
 	 		   	{
 	 		   		// Locks this, so the toggle and the row update cannot interleave with the
 	 		   		// synchronized rebuild methods.
 	 		   		synchronized(this)
 	 		   		{
 	 		   			// markedFlags is toggled for the store index, while the visual change goes
 	 		   			// to whichever item currently has focus.
 	 		   			this.items.setMarked(this.items.markedFlags, last, !this.items.markedFlags[last]);
 	 		   			
 	 		   			FormItem focused;
 	 		   			if ((focused = this.form.getFocusedItem()) != null && focused instanceof ScreenItem)
 	 		   			{
 	 		   				fi = (ScreenItem)focused;
 	 		   				
 	 		   				// Unmark gives the row its second label (string 236 when empty) plus
 	 		   				// the bottom label and sets it marked; mark clears the marked state.
 	 		   				// Both then show the form again.
 	 		   				if (cmd == this.unmarkCommand) 
 	 		   				{
 	 		   					if(emailapp.util.MailUtils.isEmpty(text = this.getItemLabel(false, last))) {
 	 		   						text = LanguageStrings.getString(236);
 	 		   					}
 	 		   					fi.setValues(new String[] { text, this.items.bottomLabels[last] });
 	 		   					fi.setMarked(true, true);
 	 		   				} else {
 	 		   					fi.setMarked(false, true);
 	 		   				}
 	 		   				
 	 		   				this.refresh();
 	 		   			}
 	 		   		}
 	 	 	 	}
 	 	 	 	else if(cmd == this.popupCommand)
 	 	 	 	{
 	 	    		// OK and cancel both return to list mode and store setting 8 as 0 when the
 	 	    		// checkbox has a selection, else 1. Because the dialog appears only while
 	 	    		// setting 8 is 1, a checked box stops it from appearing again.
 	 	    		this.mode = STATE_FOLDER;
 	    		
 	 	    		MailUtils.setSetting((short) 8, (this.dialogField.getSelectedIndex() >= 0? 0 : 1));
 	    			MailUtils.saveSettings();
	    			
 	    			Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
 	 	 	 	}
 	 	 	 	else if(cmd == this.popupCancelCommand)
 	 	    	{
 	 	    		this.mode = STATE_FOLDER;
 		    		
 	 	    		MailUtils.setSetting((short) 8, (this.dialogField.getSelectedIndex() >= 0? 0 : 1));
 	    			MailUtils.saveSettings();
 	    			
 	    			// Cancel passes control to the controller's handleEvent instead of opening the
 	    			// view.
 	    			this.navigator.handleEvent(this.app);
 	 	    	}
 	 	 	 	else if(cmd == this.replyCommand) {
 	 	 	   	   Navigator.instance.show(Navigator.actionArgs((short) 4098, null, Navigator.instance.currentArgs(), false));
 	 	 	 	}
 	 	 	 	else if(cmd == this.forwardCommand) {
 	 	 	 	   Navigator.instance.show(Navigator.actionArgs((short) 4100, null, Navigator.instance.currentArgs(), false));
 	 	 	 	}
 	 	 	 	else if(cmd == this.copyCommand) { // offered on a read row
 	 	 	 	   this.navigator.toggleRead(this.app);
 	 	 	 	}
 	 	 	 	else if(cmd == this.moveCommand) { // offered on an unread row
 	 	 	 	   this.navigator.toggleFlag(this.app);
 	 	 	 	} 
 	 	 	 	else if(cmd == null)
 	 	 	 	{
 	 	 	 		key = this.items.keyAt(this.items.selectedIndex);
 	 	 	 		text = this.items.getName(key);
 	 	 	 		if (emailapp.util.MailUtils.isEmpty(text)) {
 	 	 	 			text = this.items.getSender(key);
 	 	 	 	   	}
						
 	 	 	 		fi = (item instanceof ScreenItem? (ScreenItem)item : null);
 	 	 	 		if(fi != null && !emailapp.util.MailUtils.isEmpty(text)) {
 	 	 	 	   		(new ContactEmailLinker()).show(text, fi.getTitle(), Navigator.instance.currentArgs());
 	 	   			}
 	 	 	 	}
 	 		}
 	    }
	}
	
    /** The controller's new-mail overlay came or went: the list is drawn again. */
    public final void handleAction(String name) {
        if (this.form != null) {
            this.form.requestRepaint();
        }
    }

    public final boolean isSelectable()
	{
   	   return false;
    }
    
    /**
     * Reacts only to the folder popup. The app's folder store moves by the difference between the
     * new and the old index, so going from 2 to 5 moves it by 3; an unchanged index returns at
     * once.
     */
    public final void onItemChanged(FormItem item)
	{
 	   	ImapCapabilities folder;
 	   	MessageStore folderItems;
 	   	ItemList folders;
 	   	short newIndex;
 	   	int recent;
 	   
 	   	if(item == this.gauge)
 	   	{
 	 	   	newIndex = this.gauge.getSelectedIndex();
 	 	   	folders = ((MailboxWorker)this.app).getStore();

 	 	   	if(newIndex - folders.getSelectedIndex() == 0) {
 	 		   return;
 	 	   	}

 	 	   	folders.moveSelection(newIndex - folders.getSelectedIndex());
 	 	   	if((folder = folders.getSelected()) != null)
 	 	   	{
 	 	   		// A folder whose store has messages is loaded. A folder with no store or no
 	 	   		// messages gets the load dialog from update instead, and a null folder gets
 	 	   		// nothing.
 	 	   		if((folderItems = folder.getStore()) != null && folderItems.hasMessages())
 	 	   		{
 	 	   			// On the first load, kinds 4 and -23 do not rebuild the list. Instead the
 	 	   			// worker's login flags are set and a message view titled with string 242 is
 	 	   			// opened, with this screen registered as its overlay listener.
 	 	   			if( (folder.kind == 4 || folder.kind == -23) && ((MailboxWorker)this.app).isFirstLoad() )
 	 	   			{
 	 	   				((MailboxWorker)this.app).loginPending = true;
 	 	   				((MailboxWorker)this.app).ready = true;
 	 	   				String name = folders.getKeys()[(short) folders.getSelectedIndex()];
 	 	   				String title = LanguageStrings.getFormattedString(242, new String[] { name });
 	 	   				this.navigator.setOverlayListener(this);
 	 	   				this.navigator.openMessageView(title, -1, false, false);
 	 	   			}
 	 	   			else
 	 	   			{
 	 	   				// The reload holds ioLock, so it does not run while a mailbox operation
 	 	   				// uses the store; onCommand waits on the same lock.
 	 	   				synchronized(MailboxWorker.ioLock)
 	 	   				{
 	 	   					recent = folderItems.selectedIndex;
 	 	   					this.load(folder, folderItems.size(), recent);
 	 	   					this.refresh();
 	 	   				}
 	 	   			}
 	 	   			return;
 	 	   		}
 	 	   		// A folder with no items yet is offered for loading (OK marks it pending and loads it).
 	 	   		update(folders);
 	 	   	}
 	   }
    }

    /**
     * The mode is set only after showDialog, so the gauge check inside showDialog still sees the
     * previous mode.
     */
    public final void update(ItemList list)
    {
 	   	String name = list.getKeys()[(short) list.getSelectedIndex()];
 	   	String title = LanguageStrings.getFormattedString(53, new String[]{ name });
 	   	this.showDialog(MenuScreen.closeCommand, FolderScreen.backCommand, title, (short) -1, true);
 	   	this.mode = STATE_REMOVE_FOLDER;
    }

    /**
     * Rebuilds the form as a dialog. setFolder gives a fresh form with the folder popup; then come
     * an optional header icon, the title label, and a checkbox when cmdText is 0 or more.
     * helpCommand is checked only for null, and when present MenuScreen.closeCommand is added as
     * OK. showCommand becomes the back command, or the back command is removed when it is null.
     * firstTime keeps the background and leaves out the header icon.
     */
    private void showDialog(Command helpCommand, Command showCommand, String title, short cmdText, boolean firstTime)
    {
    	ScreenItem headerField;
    	FormItem[] items;
    	int[] images = new int[2];
    	int i;
    	
    	// this.folder must already be set; with null, setFolder leaves the form without the popup.
    	this.setFolder(this.folder);

    	if(!firstTime) {
    		this.form.clearBackgroundImage();
    	}
		this.form.setCompact(true);
		
		headerField = null;
		
		if(!firstTime)
		{
			headerField = ScreenItem.newIcon(this.form, 1114673, null, true);
			this.listItems.addElement(headerField);
			this.form.appendItem(headerField);
		}
		
		items = new FormItem[] { ScreenItem.newLabel(this.form, title, false, false, -1, false, 0, false) };
		for(i=0; i<items.length; i++) {
			items[i].setLayout((short) 3);
		}
		this.form.appendItems(items, true);
		for(i=0; i<items.length; i++) {
			this.listItems.addElement(items[i]);
		}
		
		// setFolder has just nulled infoField, so without a checkbox it stays null and the focus
		// call below receives null.
		if(cmdText >= 0)
		{
			images[0] = 1117248;
       	    images[1] = 1117249;
			
       	    this.infoField = ScreenItem.newChoice(this.form, null, 2, new String[]{ LanguageStrings.getString(cmdText) }, images);
       	    this.form.appendItem(this.infoField);
			this.listItems.addElement(this.infoField);
		}
		
		// The header's focus is overridden by the later focus call for infoField.
		if(headerField != null) {
			this.form.setFocusedItem(headerField);
		}
		
		if(helpCommand != null) {
			this.form.addCommand(MenuScreen.closeCommand);
		}
		
		if (showCommand != null) {
			this.form.setBackCommand(showCommand);
		} else {
			this.form.setBackCommand((Command) null);
		}
		
		this.form.setFocusedItem(this.infoField);
		
		// This re-enables the gauge that onCommand disabled while a dialog result was
		// processed.
		if((this.mode == STATE_DELETE || this.mode == STATE_SHOW_ALL) && this.gauge != null) {
			this.gauge.setEnabled(true);
		}
		this.refresh();
	}
	
	/**
	 * The mode is 0 for the list, 1 for folder removal, 2 for delete, 3 for show-all and 5 for
	 * waiting.
	 */
	public short mode = STATE_FOLDER;
	/**
	 * Copied from the store's navigation flags on each rebuild; they decide whether the paging
	 * rows exist.
	 */
	private boolean hasUp, hasDown;
	/**
	 * Message store of the current folder, reassigned on every rebuild and read by all per-row
	 * code.
	 */
	private MessageStore items;
	public ImapCapabilities folder;
    /**
     * Provider path for browseCommand; null unless the constructor found one longer than one
     * character.
     */
    private String path = null;
    private Object app = null;
    private MailController navigator = null;
    /**
     * Message rows in display order, so positions match the focus index computed in
     * loadFolderItems; showDialog appends its dialog items here too, so clearItems unlinks them.
     */
    private Vector listItems = null;
    /**
     * Paging rows, null when the store reports no earlier or later page; getCommands and onCommand
     * compare items with them by identity.
     */
    private FormItem upItem = null;
    private FormItem downItem = null;
    public ScreenItem gauge;
    
    private MenuScreen infoForm;
    
    /**
     * Bold copy of the shared font, used for unread rows; null after close.
     */
    private Font font;
    
    /**
     * OK command of the open-message dialog, taken from buildChoiceScreen.
     */
    private Command popupCommand;
    private Command popupCancelCommand;
    
    private Command markCommand;
    private Command unmarkCommand;
    
    private Command openCommand;
    private Command sortCommand;
    private Command syncCommand;
    private Command selectCommand;
    private Command deselectCommand;
    private Command selectAllCommand;
    
    private Command detailCommand;
    private Command replyCommand;
    private Command forwardCommand;
    private Command copyCommand;
    private Command moveCommand;
    private Command searchCommand;
    private Command printCommand;
    
    private Command viewCommand;
    private Command helpCommand;
    private Command browseCommand;
    private Command saveCommand;
    private static Command backCommand;
    private Command closeCommand;
	private Command composeCommand;
}
