/*
 * Shows five mail settings as two-option choice fields on a MenuScreen and saves the user's
 * choices. The constructor reads stored setting codes through MailUtils into cached booleans and
 * field selections. refreshFields pushes the cached values back into the fields and shows the
 * form. onCommand writes the chosen indexes back, persists them and hands the stored context to
 * the owner on both save and cancel. In every field, index 0 is the first option, which the cached
 * booleans treat as on.
 */
package emailapp.ui;

import emailapp.controller.MailController;
import emailapp.core.Navigator;
import emailapp.lang.LanguageStrings;
import emailapp.mail.MailUtils;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;

import javax.microedition.lcdui.Command;

/**
 * Settings form implementation.
 *
 */
public final class SettingsForm implements ScreenListener {
    private MailController owner;
    private int selection = 0;
    private boolean secondaryOn = false,
                    autoOn = true,
                    reverseOn = false,
                    lockOn = false;
    private MenuScreen form;
    private ScreenItem secondaryField, 
                      selectionField,
                      autoField,
                      reverseField,
                      lockField;
    private static Command saveCommand, cancelCommand;
    private static Object context;
    
    SettingsForm(MailController owner, Object context, boolean background, String formTitle) {
        // context and both commands are static, so building another SettingsForm replaces them for
        // every instance. onCommand matches only the latest commands by identity.
        this.context = context;
        this.owner = owner;
        form = new MenuScreen(this);
        // Outside background mode the form is reset and gets a leading icon item before the
        // header; in background mode the header is the first item appended.
        if (!background) {
            form.reset();
            form.appendItem(ScreenItem.newIcon(form, 1115136, "", false));
        }
        form.setCompact(false);
        selection = MailUtils.getSetting((short) 1);
        // Settings 2 and 9 store the field index itself, so a stored 0 means the first option and
        // sets the flag. Settings 22 and 8 store 1 for on, so their field index is flipped: a
        // stored 1 becomes index 0.
        secondaryOn = MailUtils.getSetting((short) 2)==0;
        reverseOn = MailUtils.getSetting((short) 22)==1;
        autoOn = MailUtils.getSetting((short) 8)==1;
        lockOn = MailUtils.getSetting((short) 9)==0;
        ScreenItem header = ScreenItem.newHeader(form, (short) 1, formTitle);
        form.appendItem(header);
        // Every choice field shares this pair of int codes, one per option.
        int[] f = new int[] {1117250, 1117251};
        selectionField = ScreenItem.newChoice(form, LanguageStrings.getString(10), 
                1,
                new String[] {LanguageStrings.getString(12),
        						LanguageStrings.getString(13)},
			                f);
        // Setting 1 is used directly as the index, so a stored 1 selects the second option.
        selectionField.setSelected(MailUtils.getSetting((short) 1), true);
        secondaryField = ScreenItem.newChoice(form, LanguageStrings.getString(132), 
                1,
                new String[] {LanguageStrings.getString(233), LanguageStrings.getString(224)},
                f);
        secondaryField.setSelected(MailUtils.getSetting((short) 2), true);
        reverseField = ScreenItem.newChoice(form, LanguageStrings.getString(119), 
                1,
                new String[] {LanguageStrings.getString(233), LanguageStrings.getString(224)},
                f);
        reverseField.setSelected(reverseOn?0:1, true);
        autoField = ScreenItem.newChoice(form, LanguageStrings.getString(118), 
                1,
                new String[] {LanguageStrings.getString(233), LanguageStrings.getString(224)},
                f);
        autoField.setSelected(autoOn?0:1, true);
        lockField = ScreenItem.newChoice(form, LanguageStrings.getString(11), 
                1,
                new String[] {LanguageStrings.getString(233), LanguageStrings.getString(224)},
                f);
        lockField.setSelected(MailUtils.getSetting((short) 9), true);
        form.appendItem(selectionField);
        form.appendItem(secondaryField);
        form.appendItem(reverseField);
        form.appendItem(autoField);
        form.appendItem(lockField);
        saveCommand = new Command(LanguageStrings.getString(227), Command.OK, 1);
		cancelCommand = new Command(LanguageStrings.getString(214), Command.BACK, 1);
        form.addCommand(saveCommand);
        form.setBackCommand(cancelCommand);
    }

    /**
     * Resets the fields from the cached flags, which hold the constructor's values or the last
     * save, so unsaved edits are discarded before the form is shown.
     */
    public final void refreshFields() {
        selectionField.setSelected(selection, true);
        secondaryField.setSelected(secondaryOn?0:1, true);
        reverseField.setSelected(reverseOn?0:1, true);
        autoField.setSelected(autoOn?0:1, true);
        lockField.setSelected(lockOn?0:1, true);
        Navigator.instance.show(form);
    }
	public final void onCommand(Command c, FormItem fi, MenuScreen s) {
       if (c == saveCommand) {
           // Each setting is stored in the same encoding the constructor reads, so reopening the
           // form shows the same choices.
           selection = selectionField.getSelectedIndex();
           MailUtils.setSetting((short) 1, (short) selection);
           secondaryOn = secondaryField.getSelectedIndex()==0;
           MailUtils.setSetting((short) 2, (short) secondaryField.getSelectedIndex());
           reverseOn = reverseField.getSelectedIndex()==0;
           // Example: choosing index 0 for reverse sets reverseOn and stores 1, while index 1
           // stores 0, matching the check on code 22 in the constructor.
           MailUtils.setSetting((short) 22, reverseOn?1:0);
           autoOn = autoField.getSelectedIndex()==0;
           MailUtils.setSetting((short) 8, autoOn?1:0);
           lockOn = lockField.getSelectedIndex()==0;
           MailUtils.setSetting((short) 9, (short) lockField.getSelectedIndex());
           // Settings are persisted only after all five values are set; cancel persists nothing
           // and leaves the cached flags unchanged.
           MailUtils.saveSettings();
           owner.handleEvent(context);
       } else if (c == cancelCommand) {
           owner.handleEvent(context);
       } 
    }	
	/**
	 * No per-item commands are offered; save and cancel are attached to the form itself.
	 */
	public final Command[] getCommands(FormItem fi, MenuScreen s) {
         return new Command[0];
    }
    public final void onItemChanged(FormItem fi){
        
    }
    public final boolean isSelectable() {
        return false;
    }
	
}
