/*
 * Builds and runs a message-composition form. The constructor lays out the recipient, body,
 * optional cc and subject fields, and two checkboxes on a MenuScreen, taking labels, commands and
 * defaults from the mode and the account's provider record. Screen events arrive through the
 * ScreenListener callbacks. onCommand routes picker selections, alert closings and form commands,
 * and handleCommand validates the input, compares it with the stored values and passes the result
 * to the controller's saveMessageDraft. openPicker either shows the form again or, for some
 * account types that have no address suffix yet, shows a radio list whose choice becomes that
 * suffix. commandArgs and pickerOpened carry state across the alert round trips.
 */
package emailapp.ui;

import emailapp.controller.MailController;
import emailapp.lang.LanguageStrings;
import emailapp.mail.MailUtils;
import emailapp.menu.MenuBuilder;
import emailapp.core.Navigator;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MessageEditor implements ScreenListener {
    /**
     * Opaque tag kept only to be passed through to saveMessageDraft.
     */
    private Object sourceTag;
    /**
     * Controller that alerts are created with as their listener, and that receives
     * saveMessageDraft.
     */
    private MailController navigator;
    /**
     * Set to 1 by the short public constructor and to 0 by the one that takes cc and subject. Mode
     * 0 adds the cc and subject fields, skips the recipient and body checks, and checks the cc
     * value for duplicates before saving.
     */
    private short mode = -1;
    /**
     * -1 means there is no stored record; otherwise handleCommand reloads its baseline from the
     * record with this id.
     */
    private int messageId;
    private int accountType;

    /**
     * Read from fields 10 and 11 of the provider record. Both stay 0 when there is no record, and
     * they are passed as size arguments when the text fields are created.
     */
    private int columnWidth;
    private int rowHeight;

    /**
     * True only while the picker list ends with defaultEntry, which is the case for account types
     * 1 and 4.
     */
    private boolean hasDefaultEntry = false;
    /**
     * Set once the user picks defaultEntry. After that openPicker no longer offers the picker, and
     * the flag is also passed to isNameOnly.
     */
    private boolean defaultCleared = false;
    private static String defaultEntry;
    static {
        defaultEntry = LanguageStrings.getString(200);
        LanguageStrings.getString(201);
    }

    private MenuScreen form;
    private ScreenItem recipientField;
    private ScreenItem ccField;
    private ScreenItem bodyField;
    private MenuBuilder menu;
    /**
     * Baseline values: handleCommand compares the current fields against these to detect changes,
     * then overwrites them after validation passes.
     */
    private String bodyText;
    private String toText;
    /**
     * Holds the address suffix (from addr or from record field 17), not the text of the cc field.
     */
    private String ccText;
    private ScreenItem subjectField;
    private String tempA;
    private String tempB;
    private String tempC;
    /**
     * -2 for account type 2, otherwise a fixed value; passed as the body field's size argument.
     */
    private int bodyLength;
    private ScreenItem saveOnSendField;
    /**
     * Initial save-on-send state. handleCommand takes the shortcut save path only while the
     * checkbox still equals this value.
     */
    private boolean sendOnSend;

    /**
     * Starts true unless skipPicker is true. The sending alert is shown only while this is false,
     * and showing it sets it to true, so the alert appears at most once per editor.
     */
    private boolean pickerOpened = false;

    private boolean isNewMessage;
    private boolean isReplyMode;
    /**
     * Suffix starting at '@' that is shown after the recipient; when isEmpty holds, no suffix has
     * been chosen.
     */
    private String addressText;
    private ScreenItem secureField;
    private boolean secureFlag;
    private Command okCommand;
    private Command sendCommand;
    private Command cancelCommand;
    /**
     * Set after a save request; the next time openPicker shows the form again, it clears this flag
     * and turns off the body's 0x80000 style.
     */
    private boolean sentPending = false;
    /**
     * Field that failed validation; openPicker focuses it when it shows the form again, then
     * forgets it.
     */
    private ScreenItem focusedItem;
    private Object[] commandArgs = null;
    /**
     * These screens are compared by identity in onCommand and handleCommand to tell which screen a
     * command came from.
     */
    private MenuScreen pickerForm;
    private MenuScreen confirmForm;
    private MenuScreen discardForm;

//methods
    public final void finish(boolean populate) {
        // true replays the command last stored by handleCommand, so handleCommand must have run at
        // least once before. false returns to the editor through openPicker.
        if (populate) {
            handleCommand(
                (Command)commandArgs[0],
                (FormItem)commandArgs[1],
                (MenuScreen)commandArgs[2]
            );
        } else {
            openPicker();
        }
    }

    /**
     * Handles the form's commands. ok, or closing the confirm alert, validates and saves; the send
     * command leaves the editor; cancel simulates the back key.
     */
    private void handleCommand(Command actionCommand, FormItem formItem, MenuScreen formScreen) {
            // The arguments are saved first so that finish(true) can re-run this same command after
            // a confirmation or error screen returns to the editor.
            commandArgs = new Object[3];
            commandArgs[0] = actionCommand;
            commandArgs[1] = formItem;
            commandArgs[2] = formScreen;
            String[] fields = null;
            // With a stored record, the baseline comes from record fields 5 and 17 and from the
            // getPassword result, not from the constructor arguments.
            if (messageId != -1) {
                fields = MailUtils.getAccount(messageId);
                toText = fields[5];
                bodyText = MailUtils.getPassword(fields);
                ccText = fields[17];
            }
            // Splitting happens only in mode 1 when editing an existing message, and never for
            // account type 0x1b.
            boolean stripSuffix = (mode == 1 && !isNewMessage);
            // separate the '@domain' part of the recipient from the name
            if (stripSuffix && accountType != 0x1b) {
                if (emailapp.util.MailUtils.isEmpty(addressText)) {
                    String addr = recipientField.getValue().trim();
                    if (!emailapp.util.MailUtils.isEmpty(addr)) {
                        int idx = addr.lastIndexOf('@');
                        if (idx != -1) {
                            if (MailUtils.isNameOnly(accountType, defaultCleared)) {
                                addressText = addr.substring(idx, addr.length());
                                recipientField.setValue(addr.substring(0, idx));
                            } else {
                                recipientField.setValue(addr.substring(0, idx));
                            }
                        }
                    }
                } else if (!MailUtils.isNameOnly(accountType, defaultCleared)) {
                    String val = recipientField.getValue().trim();
                    if (!emailapp.util.MailUtils.isEmpty(val)) {
                        int at = val.indexOf('@');
                        if (at != -1) {
                            recipientField.setValue(val.substring(0, at));
                        }
                    }
                }
            }
            // Compares the old and new combined addresses. Example: the stored "ann" plus
            // "@host.org", against the field "ann" with suffix "@host.org", gives equal strings,
            // so addrChanged is false.
            String oldAddr = toText + (emailapp.util.MailUtils.isEmpty(ccText) ? "" : ccText);
            boolean addrChanged = !(recipientField.getValue() + (emailapp.util.MailUtils.isEmpty(addressText) ? "" : addressText)).equals(oldAddr);
            String oldTo = toText;
            boolean bodyChanged = !bodyField.getValue().equals(bodyText);
            // Closing confirmForm reaches this point because onCommand sends that close here
            // instead of to openPicker.
            if (actionCommand == okCommand || formScreen == confirmForm && actionCommand == MenuScreen.closeCommand) {
                String errorMsg = null;
                // Recipient is checked before body, so only the first error is reported and only
                // its field is remembered for refocus.
                if (mode != 0) {
                    if (emailapp.util.MailUtils.isEmpty(recipientField.getValue())) {
                        errorMsg = LanguageStrings.getString(LanguageStrings.MISSING_RECIPIENT);
                        focusedItem = recipientField;
                    } else if (emailapp.util.MailUtils.isEmpty(bodyField.getValue())) {
                        errorMsg = LanguageStrings.getString(0x61);
                        focusedItem = bodyField;
                    }
                }
                if (errorMsg != null) {
                    // Returning here leaves the baselines untouched; commandArgs is already saved
                    // for a later finish(true).
                    MenuScreen scr = ScreenController.createAlert(0x110232, errorMsg, navigator, null);
                    navigator.openScreen(scr);
                    return;
                }
                toText = recipientField.getValue();
                ccText = addressText;
                bodyText = bodyField.getValue();
                // the address changed: clear bit 1 of the stored message flags
                if (addrChanged && messageId != -1) {
                    int flags = MailUtils.toInt(fields[14], 0);
                    flags &= -3;
                    MailUtils.setAccountField(messageId, 14, String.valueOf(flags), true);
                    emailapp.util.MailUtils.isEmpty(oldTo);
                }
                // Shortcut save: the address is unchanged, either the body is unchanged or
                // sendOnSend is false, and the checkbox still matches its initial state. cc and
                // subject are passed as null on this path.
                if (mode != 0 && !addrChanged && (!bodyChanged || !sendOnSend)
                        && sendOnSend == (saveOnSendField != null ? saveOnSendField.isChecked(0) : false)) {
                    // The first time save-on-send is checked and provider field 7 is "1", a
                    // sending alert is shown instead of saving. Closing it comes back through
                    // onCommand, and because pickerOpened is now true, the save goes ahead.
                    if (!pickerOpened && saveOnSendField.isChecked(0)
                            && "1".equals(MailUtils.getProviderField(accountType, (short)7))) {
                        pickerOpened = true;
                        confirmForm = ScreenController.createAlert(0x110232,
                                LanguageStrings.getString(LanguageStrings.SENDING_MESSAGE), this, null);
                        Navigator.instance.show(confirmForm);
                        return;
                    }
                    boolean isSecure = secureField.isChecked(0);
                    String toStr = emailapp.util.MailUtils.removeChar(' ', recipientField.getValue());
                    boolean saveSend = saveOnSendField == null ? false : saveOnSendField.isChecked(0);
                    navigator.saveMessageDraft(messageId, null, null, toStr, addressText,
                            bodyField.getValue(), saveSend, sourceTag, accountType, isSecure, true);
                    sentPending = true;
                    return;
                }
                // Same one-time alert check for the full save path.
                if (!pickerOpened && saveOnSendField.isChecked(0)
                        && "1".equals(MailUtils.getProviderField(accountType, (short)7))) {
                    pickerOpened = true;
                    confirmForm = ScreenController.createAlert(0x110232,
                            LanguageStrings.getString(LanguageStrings.SENDING_MESSAGE), this, null);
                    Navigator.instance.show(confirmForm);
                    return;
                }
                // In mode 1 the save always goes ahead; in mode 0 it goes ahead only if
                // isDuplicate rejects the cc value.
                if (mode != 0 || !MailUtils.isDuplicate(ccField.getValue(), accountType, messageId, null)) {
                    boolean isSecure = secureField.isChecked(0);
                    // At the next free slot, field 19 is set to "all" or "off" from the secure
                    // checkbox, unless that record's field 18 is already "1".
                    int newId = MailUtils.nextFreeSlot();
                    String[] tmpFields = MailUtils.getAccount(newId);
                    boolean hasExisting = false;
                    if (tmpFields != null) {
                        hasExisting = "1".equals(tmpFields[18]);
                    }
                    if (!hasExisting) {
                        if (isSecure) {
                            MailUtils.setAccountField(newId, 19, "all", true);
                        } else {
                            MailUtils.setAccountField(newId, 19, "off", true);
                        }
                    }
                    String toStr = emailapp.util.MailUtils.removeChar(' ', recipientField.getValue());
                    // cc and subject are sent only in mode 0, and null otherwise.
                    String ccStr = mode == 0 ? ccField.getValue() : null;
                    String subj = mode == 0 ? subjectField.getValue() : null;
                    boolean saveSend = saveOnSendField == null ? false : saveOnSendField.isChecked(0);
                    navigator.saveMessageDraft(messageId, ccStr, subj, toStr, addressText,
                            bodyField.getValue(), saveSend, sourceTag, accountType, isSecure, true);
                    sentPending = true;
                } else {
                    // Duplicate cc: closing this alert goes through onCommand, which focuses
                    // ccField and shows the editor again.
                    discardForm = ScreenController.createAlert(0x110232,
                            LanguageStrings.getString(85), this, null);
                    Navigator.instance.show(discardForm);
                }
            } else if (actionCommand == sendCommand) {
                // A new reply returns to the current navigator arguments; otherwise pressed states
                // and overlays are cleared before the main screen is shown.
                if (isNewMessage && isReplyMode) {
                    Navigator.instance.show(Navigator.instance.currentArgs());
                } else {
                    recipientField.setPressed(false);
                    bodyField.setPressed(false);
                    form.dismissOverlays();
                    Navigator.instance.show(Navigator.mainArgs());
                }
            } else if (actionCommand == cancelCommand) {
                Thread.yield();
                form.simulateBackKey(true);
            }
    }
//constructor
    public MessageEditor(int accountType, Image icon, String to, String body, String cc,
            String addr, boolean saveSend, boolean isNew, boolean isReply,
            boolean ignoredFlag, int messageId, Object tag, Object[] args,
            MailController nav, boolean skipPicker, boolean secure) {
        // Mode 1 form: passes an empty cc and subject, forwards isNew, and passes false for the
        // reply flag and null for args.
        this((short)1, accountType, "", to, body, addr, "", saveSend, isNew, false, messageId, tag, null, nav, skipPicker, secure);
    }

    /**
     * Mode 0 form with cc and subject fields; both the new and reply flags are passed as false.
     */
    public MessageEditor(int accountType, Image icon, String cc, String to, String body,
            String body2, String addr, String subject, boolean saveSend, boolean isNew,
            boolean isReply, boolean ignoredFlag, int messageId, Object tag, Object[] args,
            MailController nav, boolean skipPicker, boolean secure) {
        this((short)0, accountType, cc, to, body, addr, subject, saveSend, false, false, messageId, tag, null, nav, skipPicker, secure);
    }

    /**
     * Builds the form in this order: commands, text fields, checkboxes, item order, initial
     * checkbox states, focus, then the menu last.
     */
    private MessageEditor(short mode, int accountType, String cc, String to, String body,
            String addr, String subject, boolean saveSend, boolean isNew, boolean isReply,
            int messageId, Object tag, Object[] args, MailController nav, boolean skipPicker, boolean secure) {
        navigator = nav;
        sourceTag = tag;
        this.mode = mode;
        this.messageId = messageId;
        this.accountType = accountType;
        isNewMessage = isNew;
        isReplyMode = isReply;
        addressText = addr;
        tempA = null;
        tempB = null;
        tempC = null;

        MailUtils.setLastProvider(this.accountType);
        // skipPicker false sets pickerOpened at once, which suppresses the one-time sending alert.
        if (!skipPicker)
            pickerOpened = true;
        // The default kind is set before the MenuScreen is constructed and set again afterwards,
        // and the title is set only for locked accounts.
        if (MailUtils.isLocked(this.accountType)) {
            MenuScreen.setDefaultKind((short)2);
            String title = MailUtils.getFolderLabel(new StringBuffer().append("").append(accountType).toString());
            MenuScreen.setTitle(title);
        } else {
            MenuScreen.setDefaultKind((short)0);
        }

        // Integer.parseInt throws NumberFormatException if fields 10 or 11 are not numeric.
        String[] record = MailUtils.getProvider(this.accountType);
        if (record != null) {
            columnWidth = Integer.parseInt(record[10]);
            rowHeight = Integer.parseInt(record[11]);
        }

        byte style = 0;
        form = new MenuScreen(this, style);

        if (MailUtils.isLocked(accountType))
            MenuScreen.setDefaultKind((short)2);
        else
            MenuScreen.setDefaultKind((short)0);

        form.clearBackgroundImage();
        form.setCompact(false);

        // The ok label depends on the mode, and mode 0 also appends a header item before any other
        // item.
        cancelCommand = form.createBackCommand(LanguageStrings.getString(221));
        if (this.mode == 1) {
            okCommand = form.createBackCommand(LanguageStrings.getString(LanguageStrings.OK_LABEL));
        } else {
            form.appendItem(ScreenItem.newHeader(form, (short) 1, LanguageStrings.getString(169)));
            okCommand = form.createBackCommand(LanguageStrings.getString(227));
        }

        if (MailUtils.isLocked(accountType)) {
            MenuScreen.setDefaultKind((short)2);
        }

        String sendLabel;
        if (this.mode == 0)
            sendLabel = LanguageStrings.getString(214);
        else
            sendLabel = LanguageStrings.getString(212);

        // The send command becomes the form's back command, so going back follows the send branch
        // of handleCommand.
        sendCommand = form.createAltCommand(sendLabel);
        form.setBackCommand(sendCommand);

        // When isEmpty holds for an input, its baseline becomes "", so the later concatenations
        // and equals calls compare against "".
        toText = emailapp.util.MailUtils.isEmpty(to) ? "" : to;
        ccText = emailapp.util.MailUtils.isEmpty(addr) ? "" : addr;

        int recipientConstraints;
        boolean focusable;

        // Mode 0 and new messages get a recipient that cannot take focus, with a different
        // constraint value; existing messages in mode 1 get a focusable recipient with constraint
        // 1.
        if (this.mode == 0 || isNewMessage) {
            focusable = false;
            recipientConstraints = 33554433;
        } else {
            focusable = true;
            recipientConstraints = 1;
        }

        recipientField = ScreenItem.newTextField(form, LanguageStrings.getString(LanguageStrings.RECIPIENT_LABEL), toText,
                recipientConstraints,
                columnWidth, focusable);

        if (!emailapp.util.MailUtils.isEmpty(addressText)) {
            recipientField.setSuffix(addressText);
        }

        bodyText = emailapp.util.MailUtils.isEmpty(body) ? "" : body;

        int type = accountType;
        boolean isSpecial = (type == 2);
        // The base constraint is 0x10000. 0x80000 is added unless provider field 13 is "1"; for
        // example, a field 13 of "0" gives 0x90000.
        int bodyConstraints = 0x10000;

        String accountStyle = MailUtils.getProviderField(accountType, (short)13);
        if (!"1".equals(accountStyle)) {
            bodyConstraints |= 0x80000;
        }

        bodyLength = isSpecial ? -2 : 1117696;
        bodyField = ScreenItem.newTextField(form, LanguageStrings.getString(116), bodyText, bodyConstraints, bodyLength, rowHeight);

        // Only mode 0 starts with the body's 0x80000 style on; openPicker clears it after a save.
        if (this.mode != 1) {
            bodyField.setStyle(0x80000, true);
        }

        if (this.mode == 0) {
            ccField = ScreenItem.newTextField(form, LanguageStrings.getString(115),
                    emailapp.util.MailUtils.isEmpty(cc) ? "" : cc, 0, columnWidth);
            subjectField = ScreenItem.newTextField(form, LanguageStrings.getString(117),
                    emailapp.util.MailUtils.isEmpty(subject) ? "" : subject, 2, columnWidth);
        }

        "1".equals(MailUtils.getProviderField(accountType, (short)7));
        int style6a = 1117248;
        int style6b = 1117249;
        // Both checkboxes share the same pair of style values.
        int[] choiceStyles = new int[]{style6a, style6b};
        saveOnSendField = ScreenItem.newChoice(form, null, 2,
                new String[]{LanguageStrings.getString(LanguageStrings.SAVE_ON_SEND_LABEL)}, choiceStyles);
        secureField = ScreenItem.newChoice(form, null, 2,
                new String[]{LanguageStrings.getString(0xb4)}, choiceStyles);

        // The append order sets the on-screen order: cc (mode 0 only), recipient, body,
        // save-on-send, secure, with the menu added last.
        if (this.mode == 0) {
            form.appendItem(ccField);
        }

        form.appendItem(recipientField);
        form.appendItem(bodyField);
        if (saveOnSendField != null) {
            form.appendItem(saveOnSendField);
        }
        form.appendItem(secureField);

        // When provider field 8 is 1 and the mode is 1, save-on-send starts unchecked whatever
        // saveSend says. parseInt throws if the field is not numeric.
        int sendLater = Integer.parseInt(MailUtils.getProviderField(accountType, (short)8));
        if (sendLater == 1 && this.mode == 1) {
            sendOnSend = false;
        } else {
            sendOnSend = saveSend;
        }
        secureFlag = secure;

        if (saveOnSendField != null) {
            saveOnSendField.setSelected(0, sendOnSend);
        }
        secureField.setSelected(0, secureFlag);

        // Initial focus: cc in mode 0, otherwise the recipient if it can take focus, else the
        // body.
        if (this.mode == 0) {
            form.setFocusedItem(ccField);
        } else if (focusable) {
            form.setFocusedItem(recipientField);
        } else {
            form.setFocusedItem(bodyField);
        }

        menu = MenuBuilder.build(form);
        form.appendItem(menu);
    }
//methods
    public final void openPicker() {
        // Unless the account type is 1, 4, 7, 9, 10 or 11 with no suffix and no default chosen,
        // the form is simply shown again, first restoring any error focus and clearing the
        // post-save body style.
        if (accountType != 1 && accountType != 4 && accountType != 7 && accountType != 9
                && accountType != 10 && accountType != 11
                || !emailapp.util.MailUtils.isEmpty(addressText)
                || defaultCleared) {
            if (form != null && focusedItem != null) {
                form.setFocusedItem(focusedItem);
                focusedItem = null;
            }
            if (sentPending) {
                sentPending = false;
                bodyField.setStyle(0x80000, false);
            }
            Navigator.instance.show(form);
            return;
        }
        String currentSelection = "";
        // The radio list preselects record field 17 when a record exists, and "" otherwise.
        if (messageId != -1)
            currentSelection = MailUtils.getAccountField(messageId, 17);
        String[] options = null;
        // Types 4 and 1 copy their list and add defaultEntry as one extra last item; for example,
        // a 3-item list becomes 4 items. Other listed types get a plain copy, and the fallback
        // uses MailUtils.defaultOptions directly.
        if (accountType == 4) {
            options = new String[MailUtils.optionsType4.length + 1];
            System.arraycopy(MailUtils.optionsType4, 0, options, 0, MailUtils.optionsType4.length);
            options[options.length - 1] = defaultEntry;
            hasDefaultEntry = true;
        } else if (accountType == 7) {
            options = new String[MailUtils.optionsType7.length];
            System.arraycopy(MailUtils.optionsType7, 0, options, 0, MailUtils.optionsType7.length);
            hasDefaultEntry = false;
        } else if (accountType == 10) {
            options = new String[MailUtils.optionsType10.length];
            System.arraycopy(MailUtils.optionsType10, 0, options, 0, MailUtils.optionsType10.length);
            hasDefaultEntry = false;
        } else if (accountType == 9) {
            options = new String[MailUtils.optionsType9.length];
            System.arraycopy(MailUtils.optionsType9, 0, options, 0, MailUtils.optionsType9.length);
            hasDefaultEntry = false;
        } else if (accountType == 11) {
            options = new String[MailUtils.optionsType11.length];
            System.arraycopy(MailUtils.optionsType11, 0, options, 0, MailUtils.optionsType11.length);
            hasDefaultEntry = false;
        } else if (accountType == 1) {
            options = new String[MailUtils.defaultOptions.length + 1];
            System.arraycopy(MailUtils.defaultOptions, 0, options, 0, MailUtils.defaultOptions.length);
            options[options.length - 1] = defaultEntry;
            hasDefaultEntry = true;
        } else {
            options = MailUtils.defaultOptions;
        }
        // The radio form uses this editor as its listener, so its commands return to onCommand.
        pickerForm = ScreenController.buildRadioForm(LanguageStrings.getString(154), options, currentSelection, this);
        MailController.instance.show(pickerForm);
    }

    /**
     * Routes by source screen. Picker commands are handled here, closing any alert except
     * confirmForm returns to the editor, and everything else goes to handleCommand.
     */
    public final void onCommand(Command command, FormItem item, MenuScreen screen) {
        if (screen == pickerForm) {
            if (command == MenuScreen.selectCommand) {
                ScreenItem sel = (ScreenItem)screen.getFocusedItem();
                addressText = sel.getValue();
                // Choosing defaultEntry the first time clears the suffix and sets defaultCleared,
                // so openPicker then shows the form without offering the picker again.
                if (hasDefaultEntry && !defaultCleared && addressText.compareTo(defaultEntry) == 0) {
                    addressText = "";
                    defaultCleared = true;
                }
                // The chosen suffix is shown after the recipient only for the account types that
                // use the picker.
                if (recipientField != null && !emailapp.util.MailUtils.isEmpty(addressText)) {
                    if (accountType == 1 || accountType == 4 || accountType == 7 || accountType == 9
                            || accountType == 10 || accountType == 11)
                        recipientField.setSuffix(addressText);
                }
                Navigator.updateDisplay();
                // After a selection, openPicker normally shows the form, because the suffix is now
                // non-empty or defaultCleared is set.
                openPicker();
                return;
            } else if (command == MenuScreen.cancelCommand) {
                Navigator.instance.show(Navigator.mainArgs());
            }
        } else if (command == MenuScreen.closeCommand && screen != confirmForm) {
            // For the duplicate-cc alert, focus moves to the cc field before the form is shown
            // again.
            if (screen == discardForm)
                form.setFocusedItem(ccField);
            openPicker();
        } else {
            handleCommand(command, item, screen);
        }
    }

        /**
         * ok is offered only while one of the five editor items is focused; any other item gets an
         * empty command array.
         */
        public final Command[] getCommands(FormItem formItem, MenuScreen screen) {
            boolean showSend = false;
            if (formItem == recipientField || formItem == ccField || formItem == bodyField
                    || formItem == saveOnSendField || formItem == secureField) {
                showSend = true;
            }
            Command[] cmds;
            if (showSend) {
                cmds = new Command[1];
                cmds[0] = okCommand;
            } else {
                cmds = new Command[0];
            }
            return cmds;
        }

    /**
     * Keeps the two checkboxes consistent: checking secure also checks save-on-send, and
     * unchecking save-on-send also unchecks secure.
     */
    public final void onItemChanged(FormItem item) {
        if (item == saveOnSendField && !pickerOpened && saveOnSendField.isChecked(0)
                && "1".equals(MailUtils.getProviderField(accountType, (short)7))) {
            pickerOpened = true;
            MenuScreen disp = ScreenController.createAlert(0x110232,
                    LanguageStrings.getString(LanguageStrings.SENDING_MESSAGE), this, null);
            Navigator.instance.show(disp);
        }
        if (item == secureField) {
            if (secureField.isChecked(0)) {
                // Because save-on-send is checked from code here, the one-time sending alert check
                // is repeated in this branch.
                if (!saveOnSendField.isChecked(0)) {
                    saveOnSendField.setSelected(0, true);
                    if (!pickerOpened && "1".equals(MailUtils.getProviderField(accountType, (short)7))) {
                        pickerOpened = true;
                        MenuScreen disp = ScreenController.createAlert(0x110232,
                                LanguageStrings.getString(LanguageStrings.SENDING_MESSAGE), this, null);
                        Navigator.instance.show(disp);
                    }
                }
            }
        }
        // Runs after the secure branch, so a save-on-send uncheck always clears secure too.
        if (item == saveOnSendField && !saveOnSendField.isChecked(0) && secureField.isChecked(0)) {
            secureField.setSelected(0, false);
        }
    }

    public final boolean isSelectable() {
        return false;
    }

}
