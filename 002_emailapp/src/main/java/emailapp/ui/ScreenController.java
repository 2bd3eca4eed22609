/*
 * Builds the mail screens and answers their commands as their ScreenListener. It builds the
 * message view (sender, recipient lines, attachments and body), item and menu lists, check-box and
 * radio prompts, the code-entry screen, the entry picker and the version screen.
 * createMessageScreen records the message store, key and mode 0, and updateMessageScreen then
 * appends the body and creates the view's commands. onCommand and getCommands compare the incoming
 * Command with the fields by identity, then branch on mode. Each screen builder sets mode and
 * target, so only the screen built last is served correctly. The static helpers build overlays
 * with no instance state; the code-entry fields are static so that the static showCodeEntry can
 * reach them.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import emailapp.controller.MailController;
import emailapp.lang.LanguageStrings;
import emailapp.mail.FileInfo;
import emailapp.mail.ItemData;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.mail.MessageStore;
import emailapp.core.Navigator;
import emailapp.protocol.MailboxWorker;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;
import emailapp.ui2.ScreenManager;
import emailapp.ui2.StringItem;

public final class ScreenController implements ScreenListener {

    /** Message store of the message being displayed. */
    private MessageStore dataSource;

    /** Key of the message being displayed. */
    private String currentKey;

    /**
     * Back command of the message view, set in updateMessageScreen; onCommand checks it before the
     * mode switch and routes it by mode.
     */
    private Command backCommand;
    private Command cancelCommand;
    private Command saveCommand;
    /**
     * Confirm command of the attachment prompt that onCommand builds when flag 22 is set; it stays
     * null until that prompt has been shown once.
     */
    private Command detailCommand = null;
    /**
     * Back command of the same attachment prompt; choosing it shows the message view again.
     */
    private Command showCommand = null;
    /**
     * Back command of the "message not available" prompt built by moveSelection.
     */
    private Command returnCommand;
    /**
     * Confirm command of that prompt; onCommand reads the direction command back from the prompt's
     * tag.
     */
    private Command editCancelCommand;
    /**
     * Check box of that prompt; its text is set to the target index, and its selection decides
     * setting 8.
     */
    private ScreenItem valueField;

    /**
     * Static, so every controller instance sees the menu list loaded last; case 4 of onCommand
     * indexes it with the number stored in each list item's text.
     */
    private static String[] menuItems;
    private Command openCommand;
    private Command renameCommand;
    private Command renameOkCommand;
    private Command renameCancelCommand;
    private Command removeCommand;
    /**
     * Check box of whichever choice prompt was built last (mail check, copy confirmation or
     * attachment prompt); the handlers read this one field, so only the newest prompt's box is
     * seen.
     */
    private ScreenItem inputField = null;
    /**
     * Radio choice of confirmDelete; read in mode 2, where index 0 means the first option.
     */
    private ScreenItem choiceField = null;
    /**
     * Controller given to the constructor; most actions and prompts are handed to it.
     */
    private MailController navigator = null;

    /** Screen currently served: 0 message view, 1 item list, 2 option choice,
     *  3 detail list, 4 menu list, 5 confirmation, 6 code entry.
     */
    private int mode;

    /** Object the current screen works on. */
    public Object target = null;

    /** Display time of timed screens. */
    private static short flashDuration = 2500;

    /**
     * Message-view commands; updateMessageScreen creates them anew for each view, so older
     * screens' commands stop matching by identity.
     */
    private Command detailsCommand;
    private Command editCommand;
    private Command viewCommand;
    private Command copyCommand;
    private Command moveCommand;
    private Command upCommand;
    private Command downCommand;
    private Command toggleCommand;
    private Command viewImageCommand;
    private Command attachCommand;
    private Command saveFileCommand;
    private Command searchCommand;
    /**
     * Text of the last focused link item of command type 12, captured in getCommands and used by
     * the search command; it is not cleared when focus moves elsewhere.
     */
    private String searchText;
    /**
     * Header item the body scrolls to when updateMessageScreen gets type 0: the first recipient
     * group, or the attachment separator when there are no per-recipient lines.
     */
    private FormItem focusTarget;
    /**
     * False from createMessageScreen (and after the layout toggle) until updateMessageScreen has
     * filled the body; isComplete reports it.
     */
    private boolean reloadNeeded = false;

    /** Layout of the recipient lines:
     *  0 = not decided yet, 1 = one item per recipient,
     *  2 = recipients joined on one line.
     */
    public short layoutState = 0;

    /**
     * Option items for the two neighbour messages; getCommands offers downCommand or upCommand
     * when the matching item is focused.
     */
    private ScreenItem downItemField;
    private ScreenItem upItemField;
    /**
     * Progress header that showProgress puts in the view; null until then, and reset by
     * updateMessageScreen.
     */
    private ScreenItem statusField;
    /**
     * The neighbour option item whose command was chosen last; showProgress puts the status item
     * in its place.
     */
    private ScreenItem focusedLink;

    /**
     * The mark argument of updateMessageScreen; used both to decide the move command and as the
     * provider index read for flag 19.
     */
    private int itemType;

    /**
     * The save argument of updateMessageScreen; values 3, 4 and 5 drop the move command when
     * itemType is 1.
     */
    private int itemKind;

    /**
     * Code-screen commands, created anew by each createFolderPicker call.
     */
    private static Command cancelNewCommand;
    private static Command okCommand;
    /**
     * Entry whose code is being confirmed; when set, OK hands the result to it instead of to the
     * account path.
     */
    private static MailboxWorker currentEntry;
    /**
     * Screen arguments shown when the code screen is cancelled.
     */
    private Object[] returnArgs;
    /**
     * Account index of the code screen; -1 skips the account-field writes on OK.
     */
    private static int recordId;

    /**
     * Static so that the static showCodeEntry can reach it; it is null until createFolderPicker
     * has run.
     */
    private static ScreenItem codeField;
    /**
     * Exact number of characters OK accepts; input of any other length is ignored and the screen
     * stays.
     */
    private static int codeLength = 6;

    /**
     * Radio choice and text field of buildPickerForm; they are read when submitCommand fires.
     */
    private static ScreenItem optionField;

    private static ScreenItem nameEntryField;

    /**
     * Confirm and back commands of the picker form, created anew for each form.
     */
    private static Command submitCommand;

    private static Command dismissCommand;

    /**
     * Set to MenuScreen.selectCommand by buildItemList; list selections in modes 1 and 3 match
     * either one.
     */
    private Command selectCommand;

    /**
     * Command that opens the contact linker for a plain key row of the item list.
     */
    private Command browseCommand;

    /** Popup choice of the item list screen. */
    private ScreenItem choiceList;

    /**
     * Order flag for the menu list; moveMessage resets it to false and the open command passes it
     * on as 0 or 1.
     */
    private boolean reverseOrder;

    /**
     * Confirm command of confirmDelete, handled in mode 2.
     */
    private Command acceptCommand;

    /** Create a new screen controller. */
    /** The font size of the message view, kept when the view is built again. */
    public short fontSize;

    /**
     * Keeps the controller that most commands delegate to; all other state is filled by the screen
     * builders.
     */
    public ScreenController(MailController nav) {
        navigator = nav;
    }

    /**
     * Build a full-screen overlay with an icon and text.
     */
    private static MenuScreen buildScreen(int cacheKey, String text, ScreenListener target,
                                          boolean highlight, boolean reuse, boolean focusable) {
        // Passes a null subtitle, so only the icon and the main text are drawn.
        return buildScreenWithSubtitle(cacheKey, text, null, target, highlight, reuse, focusable);
    }

    /**
     * Build a full-screen overlay with icon, optional subtitle, and text.
     * @param cacheKey icon id, or -1 for no icon
     * @param text main text displayed below the icon
     * @param subtitle optional secondary text
     * @param target listener for the new screen
     * @param highlight if true, text is parsed and shown with the highlight tag
     * @param reuse if false, the screen is reset and gets a header bar
     * @param focusable if true, screen is inset and scrollable
     */
    private static MenuScreen buildScreenWithSubtitle(int cacheKey, String text, String subtitle,
                                                       ScreenListener target, boolean highlight,
                                                       boolean reuse, boolean focusable) {
        // The new screen reports its commands and item changes to the given listener, not
        // necessarily to this class.
        MenuScreen screen = new MenuScreen(target);

        // These three icon ids get a screen without a background image; other ids keep the default
        // background.
        boolean noBackground = cacheKey == 1114672 || cacheKey == 1114673 || cacheKey == 1114674;

        if (noBackground) {
            screen.clearBackgroundImage();
        }

        /* Set inset padding */
        screen.setInset(focusable);
        // Scrolling follows the same flag as the inset, so a focusable overlay both pads and
        // scrolls.
        screen.scrollEnabled = focusable;

        /* Add header bar */
        if (!reuse) {
            // reset comes before the header icon, so the fresh screen starts with only the 1115136
            // header bar.
            screen.reset();
            screen.appendItem(ScreenItem.newIcon(screen, 1115136, "", false));
        }
        // Runs only for fresh screens; reused screens keep their overlay state.
        if (!reuse) {
            screen.hideOverlays(false);
        }

        /* Center icon with vertical padding */
        if (cacheKey > -1) {
            // The icon is centred and padded to fill a 70-pixel band whatever its own height.
            ScreenItem ctrl = ScreenItem.newIcon(screen, cacheKey, "", true);

            int defaultIconHeight = 70;
            // Spacing is half the gap to 70 pixels, rounded down: a 30-pixel icon gets 20 above
            // and 20 below, a 35-pixel icon gets 17, and an icon taller than 70 gets 0 instead of
            // a negative value.
            int maxSpacing = Math.max(0, (defaultIconHeight - emailapp.util.MailUtils.getIcon(cacheKey).getHeight()) / 2);

            ScreenItem topSpacer = ScreenItem.newSpacer(screen, maxSpacing, true);
            screen.appendItem(topSpacer);
            screen.appendItem(ctrl);
            ScreenItem bottomSpacer = ScreenItem.newSpacer(screen, maxSpacing, true);
            screen.appendItem(bottomSpacer);
        }

        /* Render optional subtitle */
        if (!emailapp.util.MailUtils.isEmpty(subtitle)) {
            // The subtitle is added before the main text and only when it is not empty.
            ScreenItem subtitleItem = ScreenItem.newLabel(screen, subtitle, false, true, -1, true, 0, false);

            screen.addItem(subtitleItem, true);
        }

        /* Render main text */
        if (!highlight) {
            // Plain text becomes a single label with no link parsing.
            ScreenItem plainItem = ScreenItem.newLabel(screen, text, false, false, -1, false, 0, false);

            screen.addItem(plainItem, true);
        } else {
            StringBuffer highlighted;
            // The highlight tag with value 0 goes first, then the text with its links marked, and
            // the whole buffer is parsed into form items in the default font.
            emailapp.util.MailUtils.appendTag(highlighted = new StringBuffer(), '\ue003', (short) 0);
            highlighted.append((Object) emailapp.util.MailUtils.linkify(text.toCharArray(), true));

            FormItem[] items = emailapp.util.MailUtils.parseText(screen, highlighted.toString().toCharArray(), false, false, MenuScreen.defaultFont);

            screen.appendItems(items, true);
        }
        return screen;
    }

    /**
     * Build an overlay with a close command and the given tag.
     */
    private static MenuScreen buildScreenWithValue(int cacheKey, String text, ScreenListener target, Object tag, boolean type) {
        // The type flag serves as both reuse and focusable: true keeps the screen without a reset
        // or header and makes it inset and scrollable; false resets it with a header bar and no
        // inset.
        MenuScreen screen = buildScreen(cacheKey, text, target, false, type, type);
        // The shared close command is the only command of these overlays.
        screen.addCommand(MenuScreen.closeCommand);

        /* Set tag to passed value */
        screen.setTag(tag);

        return screen;
    }

    /**
     * Build an overlay tagged with the given arguments.
     */
    public static MenuScreen createAlert(int cacheKey, String text, ScreenListener target, Object[] args) {

        // Builds a kept, scrollable overlay tagged with args, which the listener reads when the
        // overlay closes.
        return buildScreenWithValue(cacheKey, text, target, args, true);
    }

    /**
     * Build an info overlay without tag.
     */
    public static MenuScreen createScreen(int cacheKey, String text, ScreenListener target, Object[] args) {

        // The tag is args (where its close leads) and the screen is reset with a header bar.
        return buildScreenWithValue(cacheKey, text, target, args, false);
    }

    /**
     * Build a timed overlay tagged with the given arguments.
     */
    public static MenuScreen createNotice(int cacheKey, String text, ScreenListener target, Object[] args) {
        // No close command is added; the overlay goes away after flashDuration milliseconds (2500
        // unless changed).
        MenuScreen screen = buildScreen(cacheKey, text, target, false, true, true);

        /* Set timeout to flashDuration for this overlay */
        screen.setTimeoutMillis(flashDuration);

        /* Set tag to passed args */
        screen.setTag(args);

        return screen;
    }

    /**
     * Build a confirmation overlay.
     */
    public static MenuScreen createDialog(String title, Command save, Command cancel, ScreenListener target, int cacheKey, boolean highlight, boolean reuse, boolean arrow) {

        // Delegates to createPrompt with no label and highlighting off, so the text is always
        // shown plain.
        return createPrompt(title, null, save, cancel, target, cacheKey, false, reuse, arrow);
    }

    /**
     * Build a confirmation overlay with the given command and back command.
     */
    public static MenuScreen createPrompt(String title, String label, Command save, Command cancel, ScreenListener target, int cacheKey, boolean highlight, boolean reuse, boolean arrow) {
        // The arrow flag becomes the focusable flag, so it decides inset and scrolling.
        MenuScreen screen = buildScreenWithSubtitle(cacheKey, title, null, target, highlight, reuse, arrow);

        // The prompt is compact; save is its one command and cancel its back command.
        screen.setCompact(true);

        screen.addCommand(save);
        screen.setBackCommand(cancel);

        return screen;
    }

    /**
     * Create a confirmation overlay with a check box.
     * Returns the screen, the check box and the confirm command.
     */
    public static Object[] buildChoiceScreen(String title, String[] labels, boolean selected, String option, Command save, ScreenListener target, int cacheKey, boolean reverse) {
        // The title is always parsed with links highlighted; reverse decides whether the screen is
        // reset with a header bar.
        MenuScreen screen = buildScreen(cacheKey, title, target, true, reverse, true);
        // Choice type 2 with two state icons; selecting index 0 checks the box, and callers treat
        // getSelectedIndex() >= 0 as checked.
        ScreenItem list = ScreenItem.newChoice(screen, null, 2, labels, new int[] { 1117248, 1117249 });

        if (selected) {
            list.setSelected(0, true);
        }

        screen.appendItem(list);
        // The option label becomes the prompt's only added command and is returned as the confirm
        // command; the save argument is used as the back command.
        Command ok = screen.addCommand(screen.createCommand(option));
        screen.setBackCommand(save);

        // Callers depend on this order: screen, check box, confirm command.
        return new Object[] { screen, list, ok };
    }

    /**
     * Create a screen showing the headers and attachments of a message.
     */
    public final MenuScreen createMessageScreen(String title, String first, String last, Object target, boolean fire, MessageStore reference) {
        MenuScreen screen;
        // Store and key are kept for the later handlers: getKey, search, attachment lookups and
        // moveSelection all read them.
        dataSource = reference;
        currentKey = title;

        String address = dataSource.getSender(title);
        String sender = dataSource.getName(title);
        Vector attach = dataSource.getAttachments(title);

        // The recipient arrays are indexed by the message's position in the store, not by its key.
        int index = dataSource.indexOf(title);

        Vector toNames = dataSource.toNames[index];
        Vector toAddresses = dataSource.toAddresses[index];
        // A truncated recipient list gets "..." appended after its group; otherwise an empty
        // string is appended, which adds nothing.
        String truncatedTo = (dataSource.toTruncated[index]) ? "..." : "";
        Vector toCcNames = dataSource.ccNames[index];
        Vector toCcAddresses = dataSource.ccAddresses[index];
        String truncatedToCc = (dataSource.ccTruncated[index]) ? "..." : "";

        /* Build screen */
        screen = new MenuScreen(this, (byte) 0);

        /* Set tag to default slot */
        screen.setTag(new Integer(MenuScreen.SLOT_MENU));

        /* Prepare screen */
        screen.setCompact(false);
        screen.setInset(true);

        // The soft slot is the default, while the tag names the menu slot.
        screen.setDefaultSlot(MenuScreen.SLOT_SOFT);

        FormItem lastItem;
        if ((lastItem = (ScreenItem) screen.getLastItem()) != null) {
            // Highlights whatever item the new screen already holds last, if it holds any.
            lastItem.setHighlighted(true);
        }

        // onCommand, getCommands and setHeaderText act only on message-view commands while
        // mode is 0.
        mode = 0;

        /* Remember target */
        this.target = target;

        // The view counts as incomplete until updateMessageScreen adds the body.
        reloadNeeded = false;

        // All header labels use the same style value, 2105504, and no indent.
        StringItem fromLabel = ScreenItem.newStringItem(screen, LanguageStrings.getString(133), false, false, 2105504, false, false);
        screen.appendItem(fromLabel);

        Vector displayNames = new Vector();
        // A placeholder shows only when both the name and the address are empty; a sender with an
        // address but no name adds an empty name, and appendAddressLines then shows the address.
        if (emailapp.util.MailUtils.isEmpty(sender) && emailapp.util.MailUtils.isEmpty(address)) {
            displayNames.addElement(LanguageStrings.getString(236));
        } else {
            displayNames.addElement(sender);
        }

        Vector emailAddrs = new Vector();
        emailAddrs.addElement(address);
        // Brackets are on for the sender only, so the From line may show "name <address>" when the
        // provider flag allows it.
        appendAddressLines(emailAddrs, displayNames, screen, fromLabel, true);

        // The two vectors are emptied because they were built only for the From line.
        displayNames.removeAllElements();
        emailAddrs.removeAllElements();

        StringItem popup;
        (popup = ScreenItem.newStringItem(screen, LanguageStrings.getString(161), false, false, 2105504, false, false)).setIndent(0);
        screen.appendItem(popup);

        // An empty first text is replaced by the placeholder string 237; the last text is added as
        // it is.
        appendTextLines(screen, emailapp.util.MailUtils.isEmpty(first) ? LanguageStrings.getString(237) : first, popup);

        FormItem brick;
        ((StringItem) (brick = ScreenItem.newStringItem(screen, LanguageStrings.getString(156), false, false, 2105504, false, false))).setIndent(0);
        screen.appendItem(brick);

        appendTextLines(screen, last, brick);

        /* If layoutState is unknown, detect it */
        if (layoutState == 0) {
            // The layout is decided once, on the first message that has a non-empty combined To or
            // Cc text; it then stays 2 until the toggle command changes it.
            if (toAddresses.size() > 0 && toNames.size() > 0 && !emailapp.util.MailUtils.isEmpty(MailUtils.combineAddresses(toNames, toAddresses))) {
                layoutState = 2;
            }
            if (layoutState == 0 && toCcAddresses.size() > 0 && toCcNames.size() > 0 && !emailapp.util.MailUtils.isEmpty(MailUtils.combineAddresses(toCcNames, toCcAddresses))) {
                layoutState = 2;
            }
        }

        /* One item per recipient or one line per group */
        boolean lines = false;
        // Layout 1 gives one item per recipient, and focusTarget becomes the first To item or,
        // when there are no To recipients, the first Cc item.
        if (layoutState == 1) {
            if (toAddresses.size() > 0 && toNames.size() > 0) {
                StringItem toLabel;
                (toLabel = ScreenItem.newStringItem(screen, LanguageStrings.getString(160), false, false, 2105504, false, false)).setIndent(0);
                screen.appendItem(toLabel);

                FormItem sep;
                // When appendAddressLines adds nothing it returns null, and brick keeps pointing
                // at the previous label.
                if ((sep = appendAddressLines(toAddresses, toNames, screen, toLabel, false)) != null) {
                    brick = sep;
                }
                focusTarget = brick;
                lines = true;
                // The "..." marker wraps on after the returned item, so it follows that recipient
                // group.
                appendTextLines(screen, truncatedTo, sep);
            }
            if (toCcAddresses.size() > 0 && toCcNames.size() > 0) {
                StringItem ccLabel;
                (ccLabel = ScreenItem.newStringItem(screen, LanguageStrings.getString(129), false, false, 2105504, false, false)).setIndent(0);
                screen.appendItem(ccLabel);

                FormItem ccSep;
                if ((ccSep = appendAddressLines(toCcAddresses, toCcNames, screen, ccLabel, false)) != null) {
                    brick = ccSep;
                }
                // focusTarget is set from Cc only when no To group was written, so To takes
                // priority.
                if (!lines) {
                    focusTarget = brick;
                }
                lines = true;
                appendTextLines(screen, truncatedToCc, ccSep);
            }
        } else if (layoutState == 2) {
            String toText;
            // The assignment inside the condition keeps the combined text; the group is skipped
            // when that text is empty.
            if (toAddresses.size() > 0 && toNames.size() > 0 && !emailapp.util.MailUtils.isEmpty(toText = MailUtils.combineAddresses(toNames, toAddresses))) {
                StringItem toLabel;
                (toLabel = ScreenItem.newStringItem(screen, LanguageStrings.getString(160), false, false, 2105504, false, false)).setIndent(0);
                screen.appendItem(toLabel);

                /* Build item for combined email names */
                StringItem toItem = ScreenItem.newStringItem(screen, MenuScreen.fitLabel(toText, screen.getScreenWidth() - screen.getScrollbarInset() - ScreenItem.measureWidth(toLabel, null) - 1), false, true, 0, false, false);
                lines = false;
                // The combined line is shortened to the width the label leaves: screen width minus
                // the scrollbar inset minus the label width minus 1, for example 240 - 6 - 40 - 1
                // = 193 pixels.
                screen.appendItem(toItem);
            }
            String ccText;
            if (toCcAddresses.size() > 0 && toCcNames.size() > 0 && !emailapp.util.MailUtils.isEmpty(ccText = MailUtils.combineAddresses(toCcNames, toCcAddresses))) {
                StringItem ccLabel;
                (ccLabel = ScreenItem.newStringItem(screen, LanguageStrings.getString(129), false, false, 2105504, false, false)).setIndent(0);
                // The Cc line is shortened the same way, measured against its own label.
                screen.appendItem(ccLabel);

                /* Build item for combined email names */
                screen.appendItem(ScreenItem.newStringItem(screen, MenuScreen.fitLabel(ccText, screen.getScreenWidth() - screen.getScrollbarInset() - ScreenItem.measureWidth(ccLabel, null) - 1), false, true, 0, false, false));
            }
        }

        // Attachments get a separator before them; with layout 2 or no recipients it becomes the
        // scroll target for type 0 bodies.
        if (attach != null && attach.size() > 0) {
            ScreenItem attachmentLabel = ScreenItem.newSeparator(screen, "-");
            screen.appendItem(attachmentLabel);

            if (!lines) {
                focusTarget = attachmentLabel;
            }

            /* Add attachments */
            appendThumbnails(attach, screen);
        }

        /* Add end separator */
        screen.appendItem(ScreenItem.newSeparator(screen, "-"));

        // Nothing is focused at first, so getCommands offers no item commands until the user moves
        // the focus.
        screen.setFocusedItem(null);

        /* Present screen on the display if fire flag is set */
        if (fire) {
            // Only when fire is true is the screen shown here; otherwise the caller shows it.
            Navigator.instance.show(screen);
        }
        return screen;
    }

    /**
     * Add address items after the given label and return the first item of the group.
     * @param brackets whether to include the email address in the item text
     */
    private static FormItem appendAddressLines(Vector addresses, Vector names, MenuScreen sref,
                                              FormItem branch, boolean brackets) {
        // When either vector is empty the loop does not run, nothing is added and null is
        // returned.
        FormItem initial = null, item = null;
        // Counts are the smaller of the two vectors, so extra names or addresses are ignored.
        int total = Math.min(addresses.size(), names.size()), marker = 0;

        Vector seq = new Vector();
        // The label sits at position 0 so that appendWrapped can continue after it; it is removed
        // again before the items are added to the screen.
        seq.addElement(branch);

        /* Read the current account number from the settings */
        int index = MailUtils.currentAccount(), recent = 0;
        String count = null;
        // The account's setting 0 must be a decimal number or empty; it is the account's provider,
        // whose flag 16 is read below.
        if (!emailapp.util.MailUtils.isEmpty(count = MailUtils.getAccountField(index, 0))) {
            // The setting must parse as a decimal number; any other non-empty text makes parseInt
            // throw NumberFormatException.
            recent = Integer.parseInt(count);
        }

        for (int i = 0; i < total; i++) {
            String name = (String) names.elementAt(i);
            String address = (String) addresses.elementAt(i);
            String sub;

            // With provider flag 16 set to "1" and brackets on, name "N" and address "a" become "N
            // <a>"; otherwise only the name shows, or the address when the name is empty.
            if ("1".equals(MailUtils.getProviderField(recent, (short) 16)) && brackets) {
                sub = emailapp.util.MailUtils.isEmpty(name) ? address : new StringBuffer().append(name).append(" <").append(address).append(">").toString();
            } else {
                sub = emailapp.util.MailUtils.isEmpty(name) ? address : name;
            }

            // Only the first recipient passes true as the last argument, and only the last one
            // passes true for the end-of-group flag.
            ScreenItem.appendWrapped(sref, seq,
                    MenuScreen.defaultFont, sub.toString(), true,
                    -1, i == total - 1, false,
                    false, 0, false,
                    sref.getScreenWidth(), '\ue001',
                    (i == 0));
            // marker continues from the previous pass, so each new item, including the ";" item
            // added after the previous recipient, gets this recipient's address as its text; on
            // the first pass position 0 is the label, so the label gets the first address and
            // becomes the returned item.
            for (; marker < seq.size(); marker++) {
                (item = (FormItem) seq.elementAt(marker)).setText(address);
                if (initial == null) {
                    initial = item;
                }
            }
            // A ";" item follows every recipient except the last; instead, the last recipient's
            // final item is highlighted.
            if (i != total - 1) {
                ScreenItem.appendWrapped(sref, seq,
                        MenuScreen.defaultFont, String.valueOf(';'), false,
                        0, false, false,
                        false, 0, true,
                        sref.getScreenWidth(), '\0',
                        true);
            } else {
                item.setHighlighted(true);
            }
        }

        // The label is dropped so that appendItems adds only the new items and the label is not
        // added a second time.
        seq.removeElementAt(0);
        FormItem[] items = new FormItem[seq.size()];
        seq.copyInto(items);

        /* Add items to receiver */
        sref.appendItems(items, true);

        seq.removeAllElements();
        return initial;
    }

    /**
     * Add an icon and a link item for each attachment.
     */
    private void appendThumbnails(Vector providers, MenuScreen container) {
        // The width of icon 1122048 is subtracted from each label's room; 0 is used when the icon
        // is missing.
        Image icon = emailapp.util.MailUtils.getIcon(1122048);
        int w = (icon != null) ? icon.getWidth() : 0;

        for (int i = 0; providers != null && i < providers.size(); i++) {

            FileInfo spec = (FileInfo) providers.elementAt(i);
            // The hidden flag picks the icon id; getCommands also offers view and save only for
            // hidden attachments.
            int slot = spec.hidden ? 1122304 : 1122560;

            /* Create attachment icon */
            ScreenItem item = ScreenItem.newIcon(container, slot, "", true);
            // The icon spans four lines and cannot take focus, so the link item that follows
            // receives the selection.
            item.setLines(4);
            item.setFocusable(false);
            container.appendItem(item);

            /* Build label shortened to the available width from path or name */
            String path = spec.path, name = spec.name;
            // The path is shown when it is set, and the name otherwise.
            String truncated = (emailapp.util.MailUtils.isEmpty(path)) ? name : path;
            // Room for the label is the bottom inset minus the icon width minus 8: an inset of 200
            // with a 16-pixel icon leaves 176 pixels, and the text is shortened in the middle to
            // fit.
            int avail = (container.getBottomInset() - w - 8);
            // The link item gets command type 21 and its position in the attachment vector as
            // text; getCommands and onCommand parse that number to find the file.
            StringItem lab;
            (lab = ScreenItem.newLinkItem(container, MenuScreen.shortenMiddle(MenuScreen.footerFont, truncated, avail), 21, true, true, 0, false, false)).setText(Integer.toString(i));

            container.addItem(lab, true);
        }
    }

    /**
     * Split given text on spaces and add the parts after the given label.
     */
    private static void appendTextLines(MenuScreen sref, String footer, FormItem branch) {
        String[] sub;
        Vector seq = new Vector();
        seq.addElement(branch);

        // A null split result adds nothing, so the label stays alone.
        if ((sub = emailapp.util.MailUtils.split(footer, ' ', true)) != null) {

            for (int i = 0; i < sub.length; i++) {
                // Each space-separated word is wrapped after the previous one, and only the last
                // word is flagged as the end.
                ScreenItem.appendWrapped(sref, seq,
                        MenuScreen.defaultFont, sub[i], false,
                        0, (i == sub.length - 1), false,
                        false, 0, true,
                        sref.getScreenWidth(), '\0',
                        false);
            }
        }

        seq.removeElementAt(0);
        FormItem[] items = new FormItem[seq.size()];
        seq.copyInto(items);

        /* Add items to receiver */
        sref.appendItems(items, true);

        seq.removeAllElements();
    }

    /**
     * Get key of the current message.
     */
    public final String getKey() {
        // Null until createMessageScreen has run.
        return currentKey;
    }

    /**
     * Replace the status item with the given text and select it.
     */
    public final MenuScreen showProgress(String text, MenuScreen foreground) {

        // Works only on the message view (mode 0) and returns null otherwise, so callers must
        // check for null.
        if (mode != 0 || foreground == null) {
            return null;
        }

        /* Remove existing status item */
        if (statusField != null) {
            // The previous status item is unlinked first, so at most one stays on the screen.
            foreground.unlinkItem(statusField);
        }

        statusField = ScreenItem.newHeader(foreground, (short) 0, text);
        statusField.visible = true;

        /* Put the status item in place of the chosen link item */
        if (focusedLink == null) {
            foreground.appendItem(statusField);
        } else {
            foreground.insertItemAfter(statusField, focusedLink);
            foreground.unlinkItem(focusedLink);
        }

        foreground.setFocusedItem(statusField);

        // Commands are rebuilt because the focus moved to a new item.
        foreground.resetCommands(true);

        Navigator.instance.show(foreground);
        return foreground;
    }

    /**
     * Get the status item.
     */
    public final ScreenItem getStatusItem() {
        // Null when no progress is showing.
        return statusField;
    }

    /**
     * Check reload flag.
     */
    public final boolean isComplete() {
        // True only after updateMessageScreen has added the body.
        return reloadNeeded;
    }

    /**
     * Check whether a status item exists.
     */
    public final boolean isClosed() {
        // True while a status item exists, including one that showProgress left from an earlier
        // call.
        return (statusField != null) ? true : false;
    }

    /**
     * Fill the message screen with the message text and its commands.
     */
    public final MenuScreen updateMessageScreen(boolean editable, int type, Vector vector, boolean pass, int subtype, int mark, int save, MenuScreen foreground) {

        // Returns null without doing anything when there is no screen.
        if (foreground == null) {
            return null;
        }

        // Both values are stored for the copy and move checks in onCommand.
        itemType = mark;
        itemKind = save;

        statusField = null;
        // For a view that is not editable, the down option comes before the body; its command is
        // created but not added, and getCommands offers it when the item is focused.
        if (!editable) {
            downCommand = foreground.createBackCommand(LanguageStrings.getString(137));

            downItemField = ScreenItem.newOption(foreground, new String[] { LanguageStrings.getString(137) }, new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
            foreground.appendItem(downItemField);
        }

        StringBuffer sb = new StringBuffer();

        StringBuffer sbSub = null;

        /* Split the parts into value and subValue depending on type */
        if (type == 1) {

            /* All but the last part go into value, the last one into subValue */
            for (int i = 0; i < vector.size() - 1; i++) {
                // The parts are split by type; for parts "A", "B", "C", type 1 gives "AB" and "C",
                // type -1 gives "A" and "BC", and any other type gives "ABC" with no second part.
                sb.append((String) vector.elementAt(i));
            }
            // An empty vector leaves the second part null for type 1.
            if (vector.size() - 1 >= 0) {
                sbSub = new StringBuffer((String) vector.elementAt(vector.size() - 1));
            }
        } else if (type == -1) {
            /* The first part goes into value, the rest into subValue */
            if (vector.elementAt(0) != null) {
                // Type -1 needs at least one part: Vector.elementAt(0) throws
                // ArrayIndexOutOfBoundsException on an empty vector.
                sb.append((String) vector.elementAt(0));
            }
            sbSub = new StringBuffer();
            for (int i = 1; i < vector.size(); i++) {
                sbSub.append((String) vector.elementAt(i));
            }
        } else {
            /* All parts go into value */
            for (int i = 0; i < vector.size(); i++) {
                sb.append((String) vector.elementAt(i));
            }
        }

        // The buffer is emptied once its text is taken, and each later block uses a buffer of its
        // own.
        String value = sb.toString();
        sb.setLength(0);
        // Empty text adds no items, and then the focus is not changed here.
        if (!emailapp.util.MailUtils.isEmpty(value)) {
            StringBuffer buffer;
            emailapp.util.MailUtils.appendTag(buffer = new StringBuffer(), '\ue003', (short) 0);
            buffer.append((Object) emailapp.util.MailUtils.linkify(value.toCharArray(), true));

            FormItem[] items = emailapp.util.MailUtils.parseText(foreground, buffer.toString().toCharArray(), false, false, MenuScreen.defaultFont);
            foreground.appendItems(items, false);

            /* Determine selected item from type */
            if (type == 1 || type == -1) {
                // Types 1 and -1 focus the last body item; type 0 scrolls to the header item
                // chosen in createMessageScreen, if there is one.
                foreground.setFocusedItem(items[items.length - 1]);
            } else if (type == 0 && focusTarget != null) {
                foreground.scrollToItem(focusTarget);
            }

            buffer.setLength(0);
        }

        if (sbSub != null) {
            String subValue = sbSub.toString();
            sbSub.setLength(0);

            if (!emailapp.util.MailUtils.isEmpty(subValue)) {
                StringBuffer buffer;
                emailapp.util.MailUtils.appendTag(buffer = new StringBuffer(), '\ue003', (short) 0);
                buffer.append((Object) emailapp.util.MailUtils.linkify(subValue.toCharArray(), true));

                FormItem[] items = emailapp.util.MailUtils.parseText(foreground, buffer.toString().toCharArray(), false, false, MenuScreen.defaultFont);
                foreground.appendItems(items, false);

                // For type -1 the focus then moves to the first item of the second part, replacing
                // the one set above.
                if (type == -1) {
                    foreground.setFocusedItem(items[0]);
                }

                buffer.setLength(0);
            }
        }

        // Marks the view complete for isComplete.
        reloadNeeded = true;

        backCommand = foreground.setBackCommand(MenuScreen.cancelCommand);

        // These four commands are added on every fill; later screens get new Command objects, so
        // identity checks match only the newest view.
        detailsCommand = foreground.addCommand(foreground.createCommand(LanguageStrings.getString(191)));
        editCommand = foreground.addCommand(foreground.createCommand(LanguageStrings.getString(192)));
        copyCommand = foreground.addCommand(foreground.createCommand(LanguageStrings.getString(LanguageStrings.COPY_LABEL)));
        viewCommand = foreground.addCommand(foreground.createCommand(LanguageStrings.getString(182)));

        /* Add layout toggle once a layout is chosen */
        if (layoutState != 0) {
            String label = LanguageStrings.getString(186);
            if (layoutState == 1) {
                label = LanguageStrings.getString(184);
            }

            toggleCommand = foreground.addCommand(foreground.createCommand(label));
        }

        // By precedence the move command is left out only when itemType is 1 and itemKind is 3, 4
        // or 5; itemType 2 with kind 4 still gets it.
        if (itemType != 1 || itemKind != 3 && itemKind != 5 && itemKind != 4) {
            moveCommand = foreground.addCommand(foreground.createCommand(LanguageStrings.getString(LanguageStrings.MOVE_LABEL)));
        }

        // Created but not added; getCommands offers them per focused item.
        viewImageCommand = foreground.createBackCommand(LanguageStrings.getString(LanguageStrings.VIEW_IMAGE_LABEL));
        attachCommand = foreground.createBackCommand(LanguageStrings.getString(194));
        saveFileCommand = foreground.createBackCommand(LanguageStrings.getString(227));
        searchCommand = foreground.createBackCommand(LanguageStrings.getString(187));

        // The up option is added after the body only when pass is false and subtype is 1248 or
        // more.
        if (!pass && subtype >= 1248) {
            upCommand = foreground.createBackCommand(LanguageStrings.getString(130));
            upItemField = ScreenItem.newOption(foreground, new String[] { LanguageStrings.getString(130) }, new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);

            foreground.appendItem(upItemField);
        }

        // Focus is cleared last, so any focus set above stays in place only as far as
        // setFocusedItem(null) leaves it.
        foreground.setFocusedItem(null);

        return foreground;
    }

    /**
     * Create a screen for entering the confirmation code.
     */
    public final MenuScreen createFolderPicker(ScreenListener target, int type, MailboxWorker entry, Object tag, Object[] args, Object[] digits) {

        MenuScreen screen;

        // Mode 6 has no branch in the switch; the commands of this screen are matched before the
        // switch.
        mode = 6;
        returnArgs = digits;
        recordId = type;
        currentEntry = entry;

        screen = new MenuScreen(target, (byte) 0);
        // target is cleared, so handlers that read target see null while this screen is up.
        this.target = null;
        screen.clearBackgroundImage();

        /* Add code input field */
        ScreenItem field = ScreenItem.newCodeField(screen, LanguageStrings.getString(LanguageStrings.CODE_LABEL), "", codeLength);
        // The field is kept statically for onCommand and showCodeEntry, and stays hidden until
        // showCodeEntry reveals it.
        codeField = field;
        field.visible = false;
        screen.appendItem(codeField);

        screen.appendItem(ScreenItem.newStringItem(screen, LanguageStrings.getString(238), false, true, 0, true, false));
        screen.appendItem(ScreenItem.newIcon(screen, 1116416, "", true));

        /* Create okay and cancel buttons */
        okCommand = new Command(LanguageStrings.getString(216), Command.OK, 1);
        // New Command objects are made on each call, and the static fields are overwritten, so
        // only the newest code screen's buttons are recognised.
        cancelNewCommand = new Command(LanguageStrings.getString(214), Command.BACK, 1);

        screen.addCommand(okCommand);
        screen.setBackCommand(cancelNewCommand);
        return screen;
    }

    /**
     * The gateway sent a code to the phone for the current account: the code screen (action 4107,
     * back to the account list) with its code field shown.
     */
    public static void showCodeEntry() {
        // Shows the screen first; only then is the stored field revealed, laid out again and
        // focused. createFolderPicker must have run, or codeField is null.
        Navigator.instance.show(new Object[] { new Short((short) 4107), Navigator.mainArgs(), Navigator.mainArgs() });
        codeField.visible = true;
        codeField.owner.relayout();
        codeField.owner.setFocusedItem(codeField);
    }

    /**
     * Create a screen for choosing the entry option and value.
     */
    public final MenuScreen buildPickerForm(ScreenListener target, Object tag, boolean selected) {

        // The tag becomes target and must be a MailboxWorker, since the casts below and the submit
        // handler depend on that.
        MenuScreen screen = new MenuScreen(target);
        this.target = tag;

        screen.clearBackgroundImage();
        screen.setCompact(false);

        // The stored entry type picks the initially selected radio option.
        int index = MailUtils.entryType(((MailboxWorker) this.target).getKey());
        String address;

        // An empty stored value is replaced by the default label, which then shows as the field's
        // text.
        if ((address = MailUtils.entryValue(((MailboxWorker) this.target).getKey())).length() == 0) {
            address = LanguageStrings.getString(LanguageStrings.DEFAULT_ENTRY_LABEL);
        }

        /* Create radio choice */
        String[] names = new String[] { LanguageStrings.getString(159), LanguageStrings.getString(158) };
        int[] values = new int[] { 1117250, 1117251 };
        // Choice type 1 holds the two options with their icons.
        optionField = ScreenItem.newChoice(screen, LanguageStrings.getString(157), 1, names, values);

        optionField.setSelected(index, true);

        /* Add text input field */
        nameEntryField = ScreenItem.newTextField(screen, LanguageStrings.getString(138), address, 138412032, 256, 5);
        // The text field is refreshed before being added to the screen.
        nameEntryField.refresh();

        screen.appendItem(optionField);
        screen.appendItem(nameEntryField);

        /* Create okay and back commands */
        submitCommand = new Command(LanguageStrings.getString(227), Command.OK, 1);
        // The static command fields are overwritten for each form, so only the newest form is
        // recognised.
        dismissCommand = new Command(LanguageStrings.getString(214), Command.BACK, 1);
        screen.addCommand(submitCommand);
        screen.setBackCommand(dismissCommand);
        return screen;
    }

    /**
     * Create a screen showing product information.
     */
    public static MenuScreen createSettings(ScreenListener target, boolean highlight) {

        MenuScreen screen = new MenuScreen(target);
        // The screen is reset, then a header icon, a centred icon and the version label are added.
        screen.reset();

        screen.appendItem(ScreenItem.newIcon(screen, 1118976, "", false));
        screen.appendItem(ScreenItem.newIcon(screen, 1114368, "", true));

        /* Add label with version, show close button and return it */
        StringBuffer buffer = new StringBuffer(LanguageStrings.getString(113));
        buffer.append(MailUtils.versionName);
        // The label text is string 113 followed directly by the version name.
        screen.addItem(ScreenItem.newLabel(screen, buffer.toString(), false, true, -1, false, 0, false), true);
        screen.addCommand(MenuScreen.closeCommand);
        return screen;
    }

    /**
     * Build a list screen of the given type and show it.
     */
    private void buildItemList(Object hintObject, int type, int group, String headerString) {

        // This controller listens to the list, so onCommand and onItemChanged serve it.
        MenuScreen screen = new MenuScreen(this);
        String[] items = null, hints = null;
        String[][] pairs = null;

        // target and mode change before any early return, so even when no list is shown they
        // already describe the new list.
        this.target = hintObject;

        screen.setCompact(false);

        // Callers pass 1 (item list), 3 (detail list) or 4 (menu list), and onCommand branches on
        // the same value.
        mode = type;
        selectCommand = MenuScreen.selectCommand;
        screen.setBackCommand(MenuScreen.backCommand);

        /* pair is set when the list holds account infos with address and name */
        boolean pair = false;
        // These two labels are the default list; types 3 and 4 replace it, and type 1 builds its
        // rows from pairs instead.
        items = new String[] { LanguageStrings.getString(208), LanguageStrings.getString(207) };
        int length = 0;

        if (type == 1) {
            ItemList source = null;
            // Without a cache nothing is shown and the method returns.
            if ((source = ((MailboxWorker) hintObject).getCache()) == null) {
                return;
            }
            Object selection = source.getSelectedObject();

            // A String[][] is used as it is; a Vector is read as account infos; any other
            // selection returns without showing.
            if (selection instanceof String[][]) {
                pairs = (String[][]) selection;
                length = (pairs != null) ? pairs.length : 0;
            } else {
                if (!(selection instanceof Vector)) {
                    return;
                }

                /* Convert the account infos into key/value pairs */
                pair = true;
                Vector container = (Vector) selection;
                length = (container != null) ? container.size() : 0;

                // Each account row becomes a pair: the address is the key and the display name the
                // value.
                pairs = new String[length][ItemList.PAIR_LENGTH];
                for (int i = 0; i < length; i++) {
                    pairs[i][ItemList.KEY_INDEX] = ((AccountInfo) container.elementAt(i)).address;
                    pairs[i][ItemList.VALUE_INDEX] = ((AccountInfo) container.elementAt(i)).displayName;
                }
            }

            String[] keys = source.getKeys();
            short index = (short) source.getSelectedIndex();

            // The popup is created once with the keys of the first build, then reused and
            // re-attached on each new screen.
            if (choiceList == null) {
                choiceList = ScreenItem.newPopupChoice(screen, keys, 1116705, 1116704);
            }
            screen.appendItem(choiceList);
            screen.addListener(choiceList);
            choiceList.setSelectedIndex(index);
        } else if (type == 3) {
            // Localized labels are shown while the raw keys go into the item texts for lookup.
            ItemList list = ((MailboxWorker) hintObject).getStore();

            items = list.getLocalizedKeys();
            hints = list.getKeys();
        } else if (type == 4) {
            // The menu list starts with the text string 204, followed by its commands.
            screen.appendItem(ScreenItem.newText(screen, LanguageStrings.getString(204), false, true));

            openCommand = screen.createBackCommand(LanguageStrings.getString(202));
            renameCommand = screen.createBackCommand(LanguageStrings.getString(205));
            removeCommand = screen.createBackCommand(LanguageStrings.getString(177));

            if (reverseOrder) {
                screen.addCommand(removeCommand);
            }
            if (!reverseOrder) {
                screen.addCommand(removeCommand);
            }
            // Select, open and rename follow the remove command in the menu.
            screen.addCommand(MenuScreen.selectCommand);
            screen.addCommand(openCommand);
            screen.addCommand(renameCommand);

            /* Number the stored menu items */
            String[] loaded;
            // The static menuItems is updated here, so case 4 of onCommand indexes the list built
            // last.
            menuItems = loaded = MailUtils.loadMenuItems();
            items = new String[loaded.length];
            for (int i = 0; i < loaded.length; i++) {
                StringBuffer buffer;
                (buffer = new StringBuffer(String.valueOf(i + 1))).append(". ");
                buffer.append(loaded[i]);
                items[i] = buffer.toString();
            }
        }

        ScreenItem default1 = null, default2 = null;

        if (type == 1) {
            int limit = length;

            // With no rows the list shows the text string 164 instead, and there is no browse
            // command.
            if (limit > 0) {

                /* Add browse command if not pair */
                if (!pair) {
                    // Browse is offered only for plain key lists, not for account rows.
                    browseCommand = screen.createBackCommand(LanguageStrings.getString(227));
                    screen.addCommand(browseCommand);
                }
            } else {
                screen.appendItem(ScreenItem.newText(screen, LanguageStrings.getString(164), false, false));
            }

            ScreenItem item = null;
            int[] choiceValues;
            int[] choiceFlags;
            // Account rows get icon 1120512 with flags {2, 0}; plain rows get no icon.
            if (pair) {
                choiceValues = new int[] { 1120512 };
                choiceFlags = new int[] { 2, 0 };
            } else {
                choiceValues = new int[] { -1 };
                choiceFlags = new int[] { 0 };
            }

            for (int i = 0; i < limit; i++) {

                String text;
                if (pair) {
                    // Account rows show the display name, or placeholder 149 when it is empty;
                    // plain rows show the key.
                    text = emailapp.util.MailUtils.isEmpty(pairs[i][ItemList.VALUE_INDEX]) ? LanguageStrings.getString(149) : pairs[i][ItemList.VALUE_INDEX];
                } else {
                    text = pairs[i][ItemList.KEY_INDEX];
                }

                (item = ScreenItem.newOption(screen, new String[] { text }, choiceValues, choiceFlags, true, false, (short) 4)).setText(pairs[i][ItemList.KEY_INDEX]);

                // Account rows also pass their key to setChoices, and every row keeps the key as
                // its text for the select and browse handlers.
                if (pair) {
                    item.setChoices(new String[] { pairs[i][ItemList.KEY_INDEX] });
                    item.setChoiceFlags(true, false);
                }
                screen.appendItem(item);
            }
            // The last row gets the focus; with no rows the focus is null.
            screen.setFocusedItem(item);
        } else {
            for (int i = 0; items != null && i < items.length; i++) {
                FormItem b = ScreenItem.newOption(screen, new String[] { items[i] }, new int[] { -1 }, new int[] { 0 }, true, false, (short) 4);

                /* Set text to hint value */
                if (type == 3 && hints != null && hints.length == items.length) {
                    // The hint keys are used only when there is exactly one per label; otherwise
                    // the shown text is the item text.
                    b.setText(hints[i]);
                } else if (type == 4) {
                    // Menu rows carry their index, which case 4 parses back with Integer.parseInt.
                    b.setText(String.valueOf(i));
                } else {
                    b.setText(items[i]);
                }
                if (i == 0) {
                    default1 = (ScreenItem) b;
                }
                if (i == 0) {
                    default2 = (ScreenItem) b;
                }
                screen.appendItem(b);
            }

            // The first row is focused when the list is not empty.
            if (default2 != null) {
                screen.setFocusedItem(default2);
            } else if (default1 != null) {
                screen.setFocusedItem(default1);
            }
        }

        // The list is shown at once; callers get no screen back.
        Navigator.instance.show(screen);
    }

    /**
     * Show the item list for the given entry.
     */
    public final void showItemList(Object entry) {
        // Shows the entry's cache as list type 1.
        buildItemList(entry, 1, 0, null);
    }

    /**
     * Store the unique entries in the entry's list and show the item list.
     */
    public final void showListAfterSave(Object entry, boolean ack) {
        ItemList list;

        // The unique entries are stored under key string 199 before the list is rebuilt; without a
        // cache the rebuild returns without showing.
        if ((list = ((MailboxWorker) entry).getCache()) != null) {
            list.setValue(LanguageStrings.getString(199), ContactEmailLinker.getUniqueEntries());
        }

        buildItemList(entry, 1, 0, null);
    }

    /**
     * Show the menu item list.
     */
    public final void moveMessage(Object target, boolean reverse) {

        // The order flag is reset before the menu list (type 4) is built.
        reverseOrder = false;
        buildItemList(target, 4, 0, null);
    }

    /**
     * Show a screen with two radio options.
     */
    public final void confirmDelete(Object target, boolean selected) {
        // Sets mode 2 and the target; choosing selected = true preselects the first option.
        MenuScreen screen = new MenuScreen(this, (byte) 0);

        this.target = target;

        mode = 2;
        screen.setCompact(false);

        String[] names = new String[] { LanguageStrings.getString(208), LanguageStrings.getString(207) };
        int[] values = new int[] { 1117250, 1117251 };
        choiceField = ScreenItem.newChoice(screen, LanguageStrings.getString(143), 1, names, values);
        choiceField.setSelected((selected ? 0 : 1), true);
        screen.appendItem(choiceField);

        // The accept command is read in mode 2 together with the radio choice.
        acceptCommand = screen.createCommand(LanguageStrings.getString(225));
        screen.addCommand(acceptCommand);

        screen.setBackCommand(MenuScreen.backCommand);

        Navigator.instance.show(screen);
    }

    /**
     * Show the detail list of the given entry.
     */
    public final void showDetails(Object hintObject) {
        buildItemList(hintObject, 3, 0, null);
    }

    /**
     * Show a confirmation with a check box before continuing.
     */
    public final void checkMail(Object entry, boolean sync, boolean auth) {

        // Mode 5 makes case 5 store setting 9 from the check box for either button.
        this.target = entry;

        MenuScreen screen;

        mode = 5;

        saveCommand = new Command(LanguageStrings.getString(224), Command.SCREEN, 1);
        // The box starts checked when setting 9 is 1; the reverse flag is false, so the prompt is
        // reset with a header bar.
        Object[] elements = buildChoiceScreen(LanguageStrings.getString(51), new String[] { LanguageStrings.getString(44) },
                (MailUtils.getSetting((short) 9) == 1), LanguageStrings.getString(233), saveCommand, this, 1114673, false);
        screen = (MenuScreen) elements[0];
        inputField = (ScreenItem) elements[1];
        // The confirm command (label 233) is stored in cancelCommand and the back command (label
        // 224) in saveCommand, and case 5 handles them under these names.
        cancelCommand = (Command) elements[2];

        /* Store the flags as tag */
        screen.setTag(new Boolean[] { new Boolean(sync), new Boolean(auth) });

        // The prompt is shown through the controller, not through Navigator.instance.
        navigator.show(screen);
    }

    /**
     * Construct and return a selectable list for given values.
     */
    public static final MenuScreen buildRadioForm(String title, String[] list, String init, ScreenListener container) {
        // Returns the screen without showing it; the given listener receives its commands.
        MenuScreen screen = new MenuScreen(container, (byte) 0);

        screen.setCompact(false);
        screen.clearBackgroundImage();
        screen.appendItem(ScreenItem.newText(screen, title, false, false));

        /* Focus the item matching init, or the first one if init is empty */
        for (int i = 0; i < list.length; i++) {

            ScreenItem item = ScreenItem.newOption(screen, new String[] { list[i] }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
            screen.appendItem(item);

            // The row equal to init gets the focus, or the first row when init is empty; if
            // several rows match the last one is focused, and with no match nothing is.
            if (list[i].equals(init) || (emailapp.util.MailUtils.isEmpty(init) && i == 0)) {
                screen.setFocusedItem(item);
            }
        }

        screen.addCommand(MenuScreen.selectCommand);
        screen.setBackCommand(MenuScreen.cancelCommand);
        return screen;
    }

    /**
     * Handle a command of the current screen.
     */
    public final void onCommand(Command command, FormItem item, MenuScreen foreground) {

        // Commands of the code, picker, back and neighbour screens are checked before the mode
        // switch, because their fields are compared by identity whatever the mode.
        if (command == okCommand) {
            String currentCode = codeField.getValue();

            /* Check current code has correct length */
            if (currentCode.length() != codeLength) {
                // A code of the wrong length, say 5 characters when 6 are needed, is ignored and
                // the screen stays.
                return;
            }

            // Account field 18 is set to "0" for a real account; -1 skips the write.
            if (recordId != -1) {
                MailUtils.setAccountField(recordId, 18, "0", true);
            }
            // With an entry waiting, the code goes to the entry: handleCommand gets null, its
            // mobile token is cleared and a message is shown.
            if (currentEntry != null) {
                currentEntry.handleCommand((String) null);
                currentEntry.mobileToken = "";
                String msg = LanguageStrings.getString(LanguageStrings.CODE_SENT_LABEL);
                if (recordId != -1) {
                    MailUtils.toInt(MailUtils.getAccountField(recordId, 0), 0);
                }
                navigator.screen.showMessage(msg, false);
                return;
            }
            // Without an entry, the account's field 6 and the code are joined with "/", for
            // example "x/123456", and passed to selectMessage.
            String msg = new StringBuffer().append(MailUtils.getAccountField(recordId, 6)).append("/").append(currentCode).toString();

            navigator.screen.selectMessage(recordId, msg, LanguageStrings.getString(LanguageStrings.CODE_SENT_LABEL), null);
            return;
        }

        if (command == cancelNewCommand) {
            // Cancel writes "0" to field 18 and returns to the screen arguments saved by
            // createFolderPicker.
            MailUtils.setAccountField(recordId, 18, "0", true);
            Navigator.instance.show(returnArgs);
            return;
        }

        if (command == submitCommand) {

            /* Store the entry with the chosen option, or option 1 if the value is empty */
            if (nameEntryField.getValue().length() > 0) {
                // A non-empty value is stored with the chosen option; an empty value is stored
                // with option 1 whatever was picked.
                MailUtils.saveEntry(((MailboxWorker) target).getKey(), optionField.getSelectedIndex(), nameEntryField.getValue());
            } else {
                MailUtils.saveEntry(((MailboxWorker) target).getKey(), 1, nameEntryField.getValue());
            }

            // Both picker buttons hand the target back to the controller; dismiss does it without
            // saving.
            navigator.handleEvent(target);
            return;
        }

        if (command == dismissCommand) {
            navigator.handleEvent(target);
            return;
        }

        if (command == backCommand) {
            // The view's back command goes to the message list in mode 0, sends a null result in
            // mode 1, and otherwise hands the target back to the controller.
            switch (mode) {
                case 0:
                    Navigator.instance.show(Navigator.messageArgs(null));
                    return;
                case 1:
                    navigator.sendComposed((String[]) null, false);
                    return;
                default:
                    navigator.handleEvent(target);
                    return;
            }
        }

        /* Move to the next or previous message */
        if (command == MenuScreen.downCommand || command == MenuScreen.upCommand) {
            // silent is true here, so an unavailable message may bring up the confirmation prompt.
            moveSelection(command, true);
            return;
        }

        if (command == editCancelCommand) {
            // The prompt's tag holds the direction command; without it the command does nothing.
            if (foreground.getTag() instanceof Command) {

                /* Store the check box state in flag 8 */
                MailUtils.setSetting((short) 8, (valueField.getSelectedIndex() >= 0 ? 0 : 1));
                MailUtils.saveSettings();

                // silent is false, so the move goes on without asking again.
                moveSelection((Command) foreground.getTag(), false);
                return;
            }
            return;
        }
        if (command == returnCommand) {

            /* Store the check box state in flag 8 */
            MailUtils.setSetting((short) 8, (valueField.getSelectedIndex() >= 0 ? 0 : 1));
            // Same setting 8 handling as above, then the view of the current message is shown
            // again without moving.
            MailUtils.saveSettings();

            Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
            return;
        }

        switch (mode) {

            case 0:
                // Details (4098), view (4100) and edit (4099) each open an action screen that
                // returns to the current message view.
                if (command == detailsCommand) {
                    Navigator.instance.show(Navigator.actionArgs((short) 4098, null, Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)), false));
                    return;
                }
                if (command == viewCommand) {
                    Navigator.instance.show(Navigator.actionArgs((short) 4100, null, Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)), false));
                    return;
                }

                /* Switch the recipient layout and reload */
                if (command == toggleCommand) {
                    // The layout flips between 1 and 2; it cannot be 0 here, since the toggle is
                    // added only after a layout is chosen.
                    if (layoutState == 2) {
                        layoutState = 1;
                    } else {
                        layoutState = 2;
                    }
                    // The view is marked incomplete and built again in the new layout.
                    reloadNeeded = false;
                    Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
                    return;
                }

                if (command == editCommand) {
                    Navigator.instance.show(Navigator.actionArgs((short) 4099, null,
                            Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)), false));
                    return;
                }
                if (command == searchCommand) {
                    // Search needs a loaded message; otherwise it does nothing.
                    if (dataSource != null && !emailapp.util.MailUtils.isEmpty(currentKey)) {
                        String contentString = null;

                        if (item instanceof StringItem) {
                            // The focused item's display text or value is the default text passed
                            // to the linker.
                            contentString = ((StringItem) item).getDisplayText();
                        } else if (item instanceof ScreenItem) {
                            contentString = ((ScreenItem) item).getValue();
                        }

                        String value = contentString == null ? "" : contentString;

                        /* Use the chosen link text, or the sender address if there is none */
                        String selected = emailapp.util.MailUtils.isEmpty(searchText) ? dataSource.getSender(currentKey) : searchText;
                        // The link text captured by getCommands is used, or the sender address
                        // when none was captured; null becomes "".
                        String key = selected == null ? "" : selected;

                        /* Use name instead of address */
                        if (key.equals(dataSource.getSender(currentKey))) {
                            value = dataSource.getName(currentKey);
                        }

                        Object[] event = Navigator.wrapArgs((short) 0, Navigator.messageArgs(null));
                        // The linker gets an event that returns to the current message view.
                        new ContactEmailLinker().show(key, value, event);
                        return;
                    }
                    return;
                }

                if (command == copyCommand) {

                    /* Skip the confirmation if flag 2 is set */
                    if (MailUtils.getSetting((short) 2) == 1) {
                        if (itemKind == 3 && "1".equals(MailUtils.getProviderField(itemType, (short) 19))) {
                            navigator.markWithCode(target, null);
                            return;
                        }
                        navigator.reloadFolder(true, true);
                        return;
                    }

                    saveCommand = new Command(LanguageStrings.getString(214), Command.SCREEN, 1);
                    // The prompt's confirm (label 225) lands in cancelCommand and runs the same
                    // copy after storing the box; its back (label 214) is saveCommand.
                    Object[] elements = buildChoiceScreen(LanguageStrings.getString(49), new String[] { LanguageStrings.getString(44) },
                            (MailUtils.getSetting((short) 2) == 1), LanguageStrings.getString(225), saveCommand, this, 1114673, true);
                    MenuScreen prompt = (MenuScreen) elements[0];
                    inputField = (ScreenItem) elements[1];
                    cancelCommand = (Command) elements[2];
                    navigator.show(prompt);
                    return;
                }

                if (command == moveCommand) {
                    navigator.moveMessage(target);
                    return;
                }
                if (command == detailCommand) {
                    if (foreground != null) {
                        /* Store whether the prompt is shown again */
                        MailUtils.writeBooleanFlag((short) 22, !inputField.isChecked(0));

                        // The tag is the vector built in the attachment branch below: element 0
                        // holds the saved arguments and element 1 the attachment index.
                        int index = ((Integer) ((Vector) foreground.getTag()).elementAt(1)).intValue();

                        Vector attach = dataSource.getAttachments(currentKey);
                        FileInfo value = null;
                        // An index out of range leaves the file null for downloadAttachment.
                        if (index > -1 && index < attach.size()) {
                            value = (FileInfo) attach.elementAt(index);
                        }

                        foreground.setFocusedItem(null);

                        // The saved arguments are restored before the download starts.
                        navigator.processArgs((Object[]) ((Vector) foreground.getTag()).elementAt(0));
                        navigator.downloadAttachment(value);
                        return;
                    }
                    break;
                }

                // Commands other than view, attach and save are handled in this block; those three
                // fall through to the attachment branch.
                if (command != viewImageCommand && command != attachCommand && command != saveFileCommand) {
                    if (command == showCommand) {
                        // The attachment prompt's back command shows the current message view
                        // again.
                        Object[] event = Navigator.wrapArgs((short) 0, Navigator.messageArgs(null));

                        Navigator.instance.show(event);
                        return;
                    }

                    if (command == upCommand) {
                        // The chosen option item is remembered so that showProgress can replace
                        // it; argument 1 selects the up direction.
                        focusedLink = upItemField;

                        Navigator.instance.show(Navigator.wrapArgs((short) 1, Navigator.messageArgs(null)));
                        return;
                    }

                    if (command == downCommand) {
                        // Down uses argument -1, which is the opposite direction to up.
                        focusedLink = downItemField;

                        Navigator.instance.show(Navigator.wrapArgs((short) -1, Navigator.messageArgs(null)));
                        return;
                    }
                    if (command == cancelCommand) {
                        // The copy prompt's confirm saves the box into setting 2, so a checked box
                        // (index 0 or more) lets later copies skip the prompt.
                        MailUtils.setSetting((short) 2, (inputField.getSelectedIndex() >= 0 ? 1 : 0));
                        MailUtils.saveSettings();
                        if (itemKind == 3 && "1".equals(MailUtils.getProviderField(itemType, (short) 19))) {
                            navigator.markWithCode(target, null);
                            return;
                        }
                        navigator.reloadFolder(true, true);
                        return;
                    }
                    if (command == saveCommand) {
                        // The copy prompt's back also saves setting 2, then hands the target to
                        // the controller without copying.
                        MailUtils.setSetting((short) 2, (inputField.getSelectedIndex() >= 0 ? 1 : 0));
                        MailUtils.saveSettings();
                        navigator.handleEvent(target);
                        return;
                    }
                    break;
                }

                /* Attachment commands */
                if (item != null && item.getCommandType() == 21) {

                    // The item text is the attachment index written by appendThumbnails; text that
                    // does not parse gives -1.
                    int index;

                    /* Extract integer value from item text */
                    String value = item.getText();
                    try {
                        index = Integer.parseInt(value);
                    } catch (Exception e) {
                        index = -1;
                    }

                    Vector attach = dataSource.getAttachments(currentKey);
                    FileInfo spec = null;
                    // Only an index inside the attachment vector selects a file.
                    if (index > -1 && index < attach.size()) {
                        spec = (FileInfo) attach.elementAt(index);
                    }

                    // When hasAttachment is false for the name and the comment is not empty,
                    // prepareFile is called with the comment first.
                    if (!emailapp.util.MailUtils.hasAttachment(spec.name) && spec.comment.length() > 0) {
                        emailapp.util.MailUtils.prepareFile(spec.comment);
                    }

                    /* Ask first if flag 22 is set */
                    if ((command == viewImageCommand || command == saveFileCommand) && MailUtils.isFlagSet((short) 22)) {

                        showCommand = new Command(LanguageStrings.getString(214), Command.SCREEN, 1);
                        // The prompt's confirm is kept in detailCommand, and its back is the
                        // showCommand just created, both handled above.
                        Object[] elements = showDetailsPrompt(spec, showCommand);
                        MenuScreen prompt = (MenuScreen) elements[0];
                        inputField = (ScreenItem) elements[1];
                        detailCommand = (Command) elements[2];

                        /* Keep the current selection and the attachment index as tag */
                        Vector container = new Vector();
                        // The current arguments and the index are saved in the tag so that the
                        // confirm handler can restore them and find the file.
                        container.addElement(navigator.currentArgs());
                        container.addElement(new Integer(index));
                        prompt.setTag(container);

                        navigator.show(prompt);
                        return;
                    }

                    if (command == viewImageCommand || command == saveFileCommand) {
                        // View and save clear the focus before acting.
                        foreground.setFocusedItem(null);
                    }

                    if (spec != null) {
                        // The attach command opens the file's info over the current screen; view
                        // and save download it.
                        if (command != viewImageCommand && command != saveFileCommand) {
                            navigator.showAttachmentInfo(spec, ScreenManager.getCurrent());
                            return;
                        }
                        navigator.downloadAttachment(spec);
                        return;
                    }
                    break;
                }
                break;

            case 1:
            case 3:
                // In the item and detail lists, selection matches either select command.
                if (command == selectCommand || command == MenuScreen.selectCommand) {
                    if (mode == 1) {
                        // Mode 1 sends the selected row's key; a row without text sends "".
                        String input = item.getText() != null ? item.getText() : "";

                        navigator.sendComposed(new String[] { input }, false);
                        return;
                    }
                    if (mode == 3) {
                        ItemList list = ((MailboxWorker) target).getStore();
                        // The selection moves by the difference between the focused key's index
                        // and the current one: focused 5 with current 2 moves by 3.
                        int index = list.indexOfKey(foreground.getFocusedItem().getText()) - list.getSelectedIndex();
                        list.moveSelection(index);

                        String hint = list.getLocalizedKeys()[(short) list.getSelectedIndex()];
                        // The new selection's localized label is put into message 242, which is
                        // shown on the message list.
                        Navigator.instance.show(Navigator.messageArgs(LanguageStrings.getFormattedString(242, new String[] { hint })));
                        return;
                    }
                    break;
                }

                if (command == browseCommand) {
                    // Browse passes the focused row's key and its translation to the linker, which
                    // returns to this controller.
                    String key = item != null ? item.getText() : "";

                    String input = ItemList.translate(key);

                    new ContactEmailLinker().show(key, input, new Object[] { this });
                    return;
                }

                // Back returns a null result from list 1 and shows the message list from list 3.
                if (command == MenuScreen.backCommand) {
                    if (mode == 1) {
                        navigator.sendComposed((String[]) null, false);
                        return;
                    }
                    if (mode == 3) {
                        Navigator.instance.show(Navigator.messageArgs(null));
                        return;
                    }
                }
                break;

            case 2: {
                // Index 0 of the radio choice is passed to the reload as true.
                boolean wizard = (choiceField.getSelectedIndex() == 0);

                if (command == acceptCommand) {
                    navigator.reloadFolder(wizard, false);
                    return;
                }

                if (command == MenuScreen.backCommand) {
                    Navigator.instance.show(Navigator.messageArgs(null));
                    return;
                }
                break;
            }

            case 4: {
                int moveIndex;

                /* Get selected index */
                if (foreground.getFocusedItem() != null) {
                    // Menu rows carry their index; Integer.parseInt throws when the focused item's
                    // text is not a number. With no focused item, as on the rename dialog, the tag
                    // is parsed instead, with -1 as the fallback.
                    moveIndex = Integer.parseInt(foreground.getFocusedItem().getText());
                } else {
                    moveIndex = MailUtils.toInt((String) foreground.getTag(), -1);
                }

                if (command == MenuScreen.selectCommand) {
                    String value = menuItems[moveIndex];

                    // Choosing the entry equal to string 203 sends a null result, like back does.
                    if (!value.equals(LanguageStrings.getString(203))) {
                        navigator.sendComposed(new String[] { value }, true);
                        return;
                    }
                    navigator.sendComposed((String[]) null, true);
                    return;
                }
                if (command == MenuScreen.backCommand) {
                    navigator.sendComposed((String[]) null, true);
                    return;
                }
                if (command == openCommand) {
                    int reverse = reverseOrder ? 1 : 0;

                    // The open command edits the entry at that index, with the order flag as 0 or
                    // 1.
                    TextInputScreen inputValue = new TextInputScreen(navigator, menuItems, moveIndex, (short) reverse);

                    inputValue.showForm();
                    return;
                }
                if (command == renameCommand) {
                    renameOkCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
                    // The dialog's tag is the focused row's index text, which the branch below
                    // reads back as moveIndex.
                    renameCancelCommand = new Command(LanguageStrings.getString(214), Command.SCREEN, 1);

                    // The title is message 55 with the entry's text filled in; icon 1114673 is
                    // used.
                    MenuScreen overlay = createDialog(LanguageStrings.getFormattedString(55, new String[] { menuItems[moveIndex] }), renameOkCommand, renameCancelCommand, this, 1114673, false, false, false);

                    /* Add the selected item text as overlay tag */
                    overlay.setTag(foreground.getFocusedItem().getText());

                    overlay.setStyle((short) 0);

                    navigator.show(overlay);
                    return;
                }

                if (command == renameCancelCommand || command == renameOkCommand) {

                    if (command == renameOkCommand) {
                        // The OK button removes the entry; both buttons then go back.
                        MailUtils.removeEntry(moveIndex);
                    }

                    navigator.navigateBack(null);
                    return;
                }
                if (command == removeCommand) {
                    // Remove passes the entry text to attachFile and then leaves the switch.
                    navigator.attachFile(menuItems[moveIndex]);
                }
                break;
            }

            case 5: {
                /* Store the check box state in flag 9 */
                MailUtils.setSetting((short) 9, (inputField.getSelectedIndex() >= 0 ? 1 : 0));
                // Setting 9 is stored before the button is checked, so both buttons save the box.
                MailUtils.saveSettings();

                if (command == cancelCommand) {

                    // The tag is the Boolean pair stored by checkMail, holding sync then auth.
                    Boolean[] args = (Boolean[]) foreground.getTag();

                    // The confirm button (held in cancelCommand) refreshes with the two flags; the
                    // back button hands the target to the controller.
                    navigator.screen.refresh(args[0].booleanValue(), args[1].booleanValue());
                    return;
                }
                if (command == saveCommand) {
                    navigator.handleEvent(target);
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Build and return the commands for the given item.
     */
    public final Command[] getCommands(FormItem item, MenuScreen foreground) {
        // Commands are collected per focused item: neighbour and search commands in mode 0, select
        // in modes 1 and 3, and the attachment commands in any mode.
        Vector vector = new Vector();

        Command[] array = null;

        if (mode == 0) {

            // The two neighbour option items each bring their own command.
            if (item == downItemField) {
                vector.addElement(downCommand);
            } else if (item == upItemField) {
                vector.addElement(upCommand);
            }

            /* Remember the link text for the search command */
            if (item != null && item.getCommandType() == 12 && item instanceof StringItem) {
                // Focusing a link of type 12 records its text as the search key as a side effect.
                searchText = item.getText();
                vector.addElement(searchCommand);
            }
        } else if (mode == 1 || mode == 3) {
            // Both list modes offer select for every item.
            vector.addElement(selectCommand);
        }

        /* Attachment link item */
        if (item != null && item.getCommandType() == 21) {

            // Attachment items must carry a numeric index, or parseInt throws; dataSource must be
            // set.
            int index = Integer.parseInt(item.getText());

            Vector attach = dataSource.getAttachments(currentKey);
            FileInfo spec;
            // Only hidden attachments, inside the vector's range, get view and save.
            if (index > -1 && index < attach.size() && (spec = (FileInfo) attach.elementAt(index)).hidden) {
                String extension = spec.getExtension().toLowerCase();

                // The extension is lowercased first, so "PNG" matches while "jpeg" does not get
                // the view command.
                boolean png = extension.compareTo("png") == 0;

                if (png) {
                    vector.addElement(viewImageCommand);
                }
                if (spec.isImage()) {
                    vector.addElement(saveFileCommand);
                }
            }

            // The attach command is added for every attachment link.
            vector.addElement(attachCommand);
        }

        if (vector.size() == 0) {
            // An empty array is returned rather than null when nothing applies.
            return new Command[0];
        }

        array = new Command[vector.size()];

        vector.copyInto(array);
        return (Command[]) array;
    }

    /**
     * Move the entry list selection when the popup choice changes and show the list again.
     */
    public final void onItemChanged(FormItem item) {

        if (item == choiceList) {
            // Only the item list's popup is handled; other item changes are ignored.
            short index = choiceList.getSelectedIndex();
            // An index beyond the key list is not applied, but the list is still built again.
            if (index < ((MailboxWorker) target).getCache().getKeys().length) {
                ItemList list = ((MailboxWorker) target).getCache();
                // The selection moves by the difference from the current index, as in the detail
                // list.
                list.moveSelection(index - list.getSelectedIndex());
            }
            showItemList(target);
        }
    }

    /**
     * Always false.
     */
    public final boolean isSelectable() {
        // The controller does not report itself as selectable.
        return false;
    }

    /**
     * Move to the next or previous message and show it.
     */
    private void moveSelection(Command command, boolean silent) {

        // Without a message store nothing happens.
        if (dataSource == null) {
            return;
        }

        MessageStore source = dataSource;

        /* Whether a previous or next store can be reached */
        boolean[] params = source.getNavigationFlags();

        // Element 0 says whether a previous store can be reached, element 1 whether a next one
        // can.
        boolean prev = params[0];
        boolean next = params[1];
        // The store is refreshed before the index and size are read.
        source.refresh(false, false, false);

        int index = source.selectedIndex;

        int count = source.size();
        Command cDown = MenuScreen.downCommand;
        Command cUp = MenuScreen.upCommand;

        if (command == cDown) {

            // Going down past the last message moves to the next store at index 0: with 10
            // messages, index 9 becomes 10, which is past 9, so the next store is used, or nothing
            // happens when there is none.
            index++;
            // With an empty store (count 0) no wrap happens and the index is used as it is.
            if (count > 0 && index > count - 1) {

                if (!next) {
                    return;
                }

                /* Continue with the first message of the next store */
                source.advance(true);
                source = source.neighbor;
                index = 0;
            }
        } else if (command == cUp) {

            index--;
            if (count > 0 && index < 0) {

                if (!prev) {
                    return;
                }

                /* Continue with the last message of the previous store */
                source.advance(false);
                // Going up from index 0 moves to the previous store's last message: a store of 4
                // gives index 3.
                index = (source = source.neighbor).size();
                index--;
            }
        }

        ItemData message = null;
        try {
            // Errors from keyAt or getItem are swallowed and leave the message null.
            message = source.getItem(source.keyAt(index));
        } catch (Exception e) {
        }

        /* Ask before moving to a message that is not available */
        if (message == null && MailUtils.getSetting((short) 8) == 1 && silent) {

            // The prompt shows only when the message is null, setting 8 is 1 and the move asked to
            // be checked; the store and index are not changed yet.
            returnCommand = new Command(LanguageStrings.getString(224), Command.SCREEN, 1);

            Object[] elements = buildChoiceScreen(LanguageStrings.getString(59), new String[] { LanguageStrings.getString(44) }, false, LanguageStrings.getString(233), returnCommand,
                    this, 1114673, true);

            MenuScreen prompt = (MenuScreen) elements[0];
            // The direction goes into the tag so that the confirm handler can repeat the move.
            prompt.setTag(command);
            valueField = (ScreenItem) elements[1];
            valueField.setText(String.valueOf(index));
            editCancelCommand = (Command) elements[2];

            navigator.show(prompt);
            return;
        }

        // The store and index are committed only when no prompt is shown.
        dataSource = source;
        dataSource.selectedIndex = index;

        // Rendering is suppressed before the view is shown again for the new index.
        MailController.setSuppressRender(true);

        Navigator.instance.show(Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)));
    }

    /**
     * Build a prompt for the given attachment with a check box and its size.
     * Returns the screen, the check box and the confirm command.
     */
    private Object[] showDetailsPrompt(FileInfo spec, Command backCommand) {

        // The prompt is reset with a header bar and is scrollable; its title is message 50 with
        // the file's path.
        MenuScreen popup = buildScreen(1114673, LanguageStrings.getFormattedString(50, new String[] { spec.path }), this, false, false, true);

        /* Check box is selected unless flag 22 is set */
        int[] values = { 1117248, 1117249 };
        ScreenItem choice = ScreenItem.newChoice(popup, null, 2, new String[] { LanguageStrings.getString(44) }, values);
        // The box starts checked while flag 22 is clear, matching the confirm handler, which
        // stores the inverse of the box.
        if (!MailUtils.isFlagSet((short) 22)) {
            choice.setSelected(0, true);
        }
        popup.appendItem(choice);

        // The confirm command (label 225) is added; the passed command becomes the back command.
        Command okay = popup.addCommand(popup.createCommand(LanguageStrings.getString(225)));
        popup.setBackCommand(backCommand);

        /* Add label with the file size */
        String details = LanguageStrings.getFormattedString(325, new String[] { emailapp.util.MailUtils.formatSize((long) spec.size) });
        // The size line, message 325 with the formatted size, comes after the check box.
        popup.addItem(ScreenItem.newLabel(popup, details, false, false, -1, false, 0, false), true);
        // Callers read the result in the same order as buildChoiceScreen: screen, check box,
        // confirm command.
        return new Object[] { popup, choice, okay };
    }
}
