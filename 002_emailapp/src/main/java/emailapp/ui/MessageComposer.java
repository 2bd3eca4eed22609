/*
 * Builds and runs a compose screen for new mail, replies, forwards and saved drafts, and hands the
 * entered addresses and text to MailController. The short `mode` picks the layout and the send
 * path: 0 is a plain message, 1–3 need a source message, and a draft starts at 4 and has its
 * stored attachment count added. The constructor reads the source row from MessageStore, builds
 * the MenuScreen items in initItems, then prefills them. Every item helper shares one numbering,
 * 1–6, mapped to the six item fields. getCommands builds the menu for the focused item and
 * onCommand dispatches the chosen Command. send validates and routes by mode, saveOrSend passes
 * the same fields with draft details to sendComposedAll, and setFocus queues a nextAction that
 * runNextAction performs.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.controller.ImapSessionController;
import emailapp.controller.MailController;
import emailapp.lang.LanguageStrings;
import emailapp.mail.ImapCapabilities;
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
import emailapp.ui2.StringItem;

/**
 * MenuScreen calls back into this listener through getCommands for menus, onCommand for choices
 * and onItemChanged for edits; both the compose form and the summary form use this instance as
 * listener.
 */
public class MessageComposer implements ScreenListener {

  /*
   * INSTANCE FIELDS
   */
  private Object[] sendArgs;
  /**
   * Source mailbox for replies, forwards and drafts; null for a plain new message. The constructor
   * throws when it is null and the type is 1–4.
   */
  private ImapCapabilities messageRef;
  /**
   * Store of messageRef, or null when messageRef is null; every lookup by messageId goes through
   * it.
   */
  private MessageStore messageStore;
  private String messageId;
  /**
   * Layout and send selector. 0 is plain; 1, 2 and 3 need a source message; a draft starts at 4
   * and adds its attachment count, so a draft with two attachments runs as mode 6.
   */
  protected short mode;
  /**
   * The six form items are typed Object and cast to ScreenItem at each use. Every index helper
   * numbers them 1 toItem, 2 ccItem, 3 bodyItem, 4 subjectItem, 5 ccListItem and 6 bccListItem.
   */
  protected Object toItem = null;
  protected Object ccItem = null;
  protected Object bodyItem = null;
  protected Object subjectItem = null;
  protected Object ccListItem = null;
  protected Object bccListItem = null;
  /**
   * Static, so all instances share it. It starts from the account's entry type, a draft's priority
   * overwrites it, and it seeds urgentCheckbox; dispose resets it to false.
   */
  public static boolean noSignature = false;
  /**
   * Static. Set from a draft's receipt flag ("1" means true) and used to seed receiptCheckbox;
   * dispose leaves it untouched.
   */
  private static boolean readReceipt = false;
  private int sendCount;
  /**
   * Item that had focus at the previous getCommands call, shared across instances. It stops
   * requestFocus from firing on the first menu build; saveOrSend and dispose clear it.
   */
  private static FormItem lastFocused;
  // Commands
  Command sendCommand;
  private Command okCommand;
  Command addCcCommand;
  Command removeCcCommand;
  private Command discardCommand;
  private Command discardToCommand;
  private Command clearCcCommand;
  Command backCommand;
  Command addToCommand;
  Command removeToCommand;
  private Command clearToCommand;
  Command pickToCommand;
  Command pickCcCommand;
  Command pickBccCommand;
  Command bodyCommand;
  Command subjectCommand;
  private Command confirmDiscardCommand;
  private Command cancelDiscardCommand;
  /**
   * Recipient summary screen, rebuilt each time runNextAction performs action 2.
   */
  private MenuScreen summaryForm;
  Command addAttachmentCommand;
  private Command exitCommand;
  Command moreCommand;
  // Other fields
  Object message = null;
  protected Object form = null;
  /**
   * Own address from account setting 20, else setting 9, else "". removeAddress strips it from
   * recipient lists, so it must not be null while those run.
   */
  private String accountAddress = "";
  /**
   * In modes 1–3 this holds the reply-to or sender address, not a subject line; it is used as the
   * first recipient.
   */
  protected String subject = "";
  /**
   * Recipient lists read from a draft in the constructor; only mode 6 and the summary read them.
   */
  private String[] toList = null;
  private String[] ccList = null;
  protected MailController controller = null;
  /**
   * Item the next address insertion targets. getCommands sets it to whatever item the screen
   * reports; onCommand also sets it before it shows the picker or adds fields.
   */
  private Object focusedItem = null;
  private String pendingText = null;
  /**
   * When false, receiptCheckbox is never created, so every caller of isReceipt checks this flag
   * (or the checkbox) first.
   */
  protected boolean showReceiptOption;
  // Additional ChoiceGroups for message options
  protected Object urgentCheckbox;
  protected Object receiptCheckbox;
  /**
   * Body item capacity, from the account settings; quoted text is cut to fit it.
   */
  protected int maxLength = 0;
  private static String ellipsis = "...";
  /**
   * Becomes true after the first forced requestFocus in getCommands, so focus is forced at most
   * once per instance.
   */
  private boolean suppressFocus = false;
  /**
   * keepCommand comes back from the warning choice screen as data[2]; sendAnywayCommand is created
   * with it.
   */
  private Command keepCommand;
  private Command sendAnywayCommand;
  /**
   * Selection item of the send warning screen; when it gets focus, getCommands returns no
   * commands.
   */
  private ScreenItem warningItem;
  /**
   * Pending step for runNextAction: 0 shows the form, 1 opens the address picker, 2 shows the
   * recipient summary.
   */
  private short nextAction;
  
  // Predefined address separators
  private static String separators = new String(" ,;><&'\"");

  /*
   * CONSTRUCTOR(S)
   */
  public MessageComposer(Object[] action, ImapCapabilities msg, String msgID, short type, String title, Object msgRef, MailController controller, boolean showReceiptOption)
  {
    // Everything set before initItems must be in place first: mode, subject, showReceiptOption and
    // settings decide which items are built and how they are filled.
    this.message = msgRef;
    this.controller = controller;
    this.nextAction = 0;
    this.showReceiptOption = showReceiptOption;
    this.suppressFocus = false;
    // Only a draft (type 4) needs the source mailbox at this point; the modes 1–3 check comes
    // after mode is resolved.
    if(msg == null && type == 4)
      throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
    // Default for the urgent checkbox, from the worker's key; a draft's stored priority may
    // replace it below.
    noSignature = MailUtils.entryType(((MailboxWorker)message).getKey()) == 0;
    String quoteText = null;
    // action must hold a Short at 0 and an Object[] at 3. action[1] is taken as starting text only
    // when action[0] is not 4101, and is used later only in mode 0.
    this.sendArgs = (Object[])action[3];
    if(((Short)action[0]).shortValue() != 4101) {
      quoteText = (String)action[1];
    }
    this.messageRef = msg;
    this.messageStore = messageRef != null ? messageRef.getStore() : null;
    this.messageId = msgID;
    String[] settings;
    // Prefers setting 20 and falls back to setting 9. With no account settings, accountAddress
    // keeps its initial "".
    if( (settings = MailUtils.getAccount(MailUtils.currentAccount())) != null && settings[20].length() > 0) {
      this.accountAddress = settings[20];
    } else if(settings != null && settings[9].length() > 0) {
      this.accountAddress = settings[9];
    }
    // Drafts load their stored fields here. The mode grows by the attachment count, so everything
    // below, including the title and send path, follows the adjusted value.
    if(type == 4)
    {
      this.mode = 4;
      if(!emailapp.util.MailUtils.isEmpty(this.messageId)) {
        int index = this.messageStore.indexOf(this.messageId);
        // Steps run in order, so if indexing or number parsing throws partway, fields already
        // assigned keep their new values and the rest keep their defaults; mode may already
        // include the attachment count.
        try {
          this.messageStore.positionOf(this.messageStore.keyAt(index));
          this.mode += this.messageStore.getAttachments(this.messageStore.keyAt(index)).size();
          this.subject = this.messageStore.subjects[index];
          this.toList = MailUtils.toArray(this.messageStore.getToVector(this.messageStore.keyAt(index)));
          this.ccList = MailUtils.toArray(this.messageStore.getCcVector(this.messageStore.keyAt(index)));
          noSignature = this.messageStore.priorities[index] == 1;
          readReceipt = "1".equals(this.messageStore.receiptFlags[index]);
        } catch(IndexOutOfBoundsException iex) {
        } catch(NumberFormatException nfex) {} 
      }
    } else {
      this.mode = type;
    }
    // Checked after mode is resolved, so a draft that becomes 5–7 skips this check and keeps the
    // subject read from the draft row.
    if(this.mode == 1 || this.mode == 2 || this.mode == 3)
    {
      if(msg == null || emailapp.util.MailUtils.isEmpty(msgID)) {
        throw new RuntimeException("Invalid mailbox or messageID for this send operation");
      }
      // The subject field is used later as the first recipient (getRecipients callers,
      // mergeRecipients, summary). That is why the stored address is the fallback when the
      // original names no reply-to address.
      this.subject = this.messageStore.getReplyTo(this.messageId);
      if(emailapp.util.MailUtils.isEmpty(this.subject))
      {
        this.subject = this.messageStore.getSender(this.messageId);
      }
    }
        
    // The title strings are looked up here, their values are not used
    LanguageStrings.getString(LanguageStrings.keyCompose);
    switch(this.mode) {
      case 1:
        LanguageStrings.getString(191);
        break;
      case 2:
        LanguageStrings.getString(192);
        break;
      case 3:
        LanguageStrings.getString(182);
        break;
      case 4:
      case 5:
      case 6:
      case 7:
        LanguageStrings.getString(179);
        break;
    }
    
    // Must run before any createCommand call, because those cast form to MenuScreen.
    ensureForm();

    // okCommand and exitCommand reuse MenuScreen's shared return and cancel commands rather than
    // new instances.
    this.okCommand = MenuScreen.returnCommand;
    this.sendCommand = createCommand(LanguageStrings.getString(177));
    // The int argument is ignored by both createCommand overloads and by createRankedCommand, so
    // these commands differ only by label and identity.
    this.pickToCommand = createCommand(LanguageStrings.getString(173), 2);
    this.pickCcCommand = createCommand(LanguageStrings.getString(173), 3);
    this.pickBccCommand = createCommand(LanguageStrings.getString(173), 4);
    this.addAttachmentCommand = this.createRankedCommand(LanguageStrings.getString(232), 5);
    this.exitCommand = MenuScreen.cancelCommand;
    this.addCcCommand = this.createRankedCommand(LanguageStrings.getString(171), 7);
    this.removeCcCommand = createCommand(LanguageStrings.getString(174));
    this.addToCommand = createCommand(LanguageStrings.getString(172), 7);
    this.removeToCommand = createCommand(LanguageStrings.getString(175));
    // bodyCommand and subjectCommand share a label; onCommand tells them apart by identity alone.
    this.bodyCommand = this.createCommand(LanguageStrings.getString(183));
    this.subjectCommand = this.createCommand(LanguageStrings.getString(183));
    this.backCommand = this.createCommand(LanguageStrings.getString(176), 6);
    this.moreCommand = createRankedCommand(LanguageStrings.getString(43), 8);
    // Draft-derived modes 5–7 replace the caller's title; other modes keep the title passed in.
    if(this.mode == 5 || this.mode == 6){
        title = LanguageStrings.getString(153);
    } else if(this.mode == 7) {
        title = LanguageStrings.getString(134);
    }    
    // initItems also sets maxLength, which the quoting code below depends on.
    this.initItems(title, settings);
    // The form's back slot gets okCommand, which onCommand treats as leave-with-discard-check.
    this.addCommand(this.okCommand);
    if(this.messageRef != null && !emailapp.util.MailUtils.isEmpty(this.messageId))
    {
      String value = null;
      String quoteChar = null;
      Vector recipients = null;
      switch(this.mode)
      {
        // Reply: the body item gets the prefixed original body. In connection modes other than 1,
        // item 2 also gets the reply-to or sender address, because initItems shows no toItem in
        // that layout.
        case 1:
          quoteChar = LanguageStrings.getString(LanguageStrings.keyReplyPrefix);
          if(emailapp.util.MailUtils.isEmpty(quoteChar)) {
              quoteChar = "";
          }
          value = messageStore.getBody(this.messageId);
          // Cut so prefix, kept text and ellipsis total maxLength. For example, with maxLength
          // 100, a 2-character prefix and a 150-character body, substring keeps 95 characters: 2 +
          // 95 + 3 = 100.
          if(!emailapp.util.MailUtils.isEmpty(value) && value.length() + quoteChar.length() > this.maxLength) {
            value = quoteChar + value.substring(0, this.maxLength - quoteChar.length() - ellipsis.length()) + ellipsis;
          } else {
            value = quoteChar + value;
          }
          this.setItemText(3, value);
          if(MailUtils.connectionMode() != 1) {
            String toAddr = messageStore.getReplyTo(this.messageId);
            if(emailapp.util.MailUtils.isEmpty(toAddr)) {
                toAddr = messageStore.getSender(this.messageId);
            }
            this.setItemText(2, toAddr);
          }
          break;
        // Only the quoted body is set here; initItems already put the addresses into toItem.
        case 2:
          quoteChar = LanguageStrings.getString(LanguageStrings.keyReplyPrefix);
          if(emailapp.util.MailUtils.isEmpty(quoteChar)) {
              quoteChar = "";
          }
          value = messageStore.getBody(this.messageId);
          if(!emailapp.util.MailUtils.isEmpty(value) && value.length() + quoteChar.length() > this.maxLength) {
            value = quoteChar + value.substring(0, this.maxLength - quoteChar.length() - ellipsis.length()) + ellipsis;
          } else {
            value = quoteChar + value;
          }
          this.setItemText(3, value);
          break;
        case 3:
          // Same truncation as the reply cases, using the forward prefix string.
          quoteChar = LanguageStrings.getString(LanguageStrings.keyForwardPrefix);
          if(emailapp.util.MailUtils.isEmpty(quoteChar)) {
              quoteChar = "";
          }
          value = messageStore.getBody(this.messageId);
          if(!emailapp.util.MailUtils.isEmpty(value) && value.length() + quoteChar.length() > this.maxLength) {
            value = quoteChar + value.substring(0, this.maxLength - quoteChar.length() - ellipsis.length()) + ellipsis;
          } else {
            value = quoteChar + value;
          }
          this.setItemText(3, value);
          break;
        // Draft-derived modes restore addresses, body and attachment text. The third join argument
        // is false only for mode 4.
        case 4:
        case 5:
        case 6:
        case 7:
          recipients = messageStore.getToVector(this.messageId);
          if(recipients != null && recipients.size() > 0) {
            this.setItemText(2, emailapp.util.MailUtils.join(MailUtils.toArray(recipients), ',', this.mode != 4));
            this.setItemVisible(2, true);
          }
          this.setItemText(3, messageStore.getBody(this.messageId));
          ItemData att = null;
          if((att = messageStore.getItem(this.messageId)) != null) {
            // The stored item's tooltip goes into item 4, subjectItem.
            this.setItemText(4, att.tooltip);
          }
          recipients = messageStore.getCcVector(this.messageId);
          if(recipients != null && recipients.size() > 0) {
            this.setItemVisible(5, true);
            this.setItemVisible(6, true);
            this.setItemText(5, emailapp.util.MailUtils.join(MailUtils.toArray(recipients), ',', this.mode != 4));
          }
          recipients = messageStore.getBccVector(this.messageId);
          if(recipients != null && recipients.size() > 0) {
            // When Bcc addresses exist and the Cc list is not already shown, both list items are
            // shown together.
            if(!this.hasItem(5)) {
              this.setItemVisible(5, true);
              this.setItemVisible(6, true);
            }
            this.setItemText(6, emailapp.util.MailUtils.join(MailUtils.toArray(recipients), ',', this.mode != 4));
          }
          break;
      }
    }
    // Only a plain new message takes the caller's text from action[1], and it goes into item 2.
    if(this.mode == 0) {
      if(quoteText != null) {
        this.setItemText(2, quoteText);
      }
    }
    // Reply modes start with focus on item 4, subjectItem, and not on an address field.
    if(this.mode == 2 || this.mode == 6 || this.mode == 1 || this.mode == 5) {
      this.focusedItem = this.subjectItem;
      this.focusItem(4);
    }
  }
  
  /*
   * METHODS
   */
  public void dispose()
  {
    // Drops every reference so the form and store can be collected. It also resets the shared
    // statics noSignature and lastFocused, which affects any other live instance. Nothing here may
    // be called again after this.
    this.messageRef = null;
    this.messageStore = null;
    this.messageId = null;
    this.mode = 0;
    toItem = null;
    ccItem = null;
    bodyItem = null;
    subjectItem = null;
    ccListItem = null;
    bccListItem = null;
    sendCommand = null;
    okCommand = null;
    addCcCommand = null;
    removeCcCommand = null;
    discardCommand = null;
    discardToCommand = null;
    clearCcCommand = null;
    backCommand = null;
    addToCommand = null;
    removeToCommand = null;
    clearToCommand = null;
    pickToCommand = null;
    pickCcCommand = null;
    pickBccCommand = null;
    bodyCommand = null;
    subjectCommand = null;
    confirmDiscardCommand = null;
    cancelDiscardCommand = null;
    addAttachmentCommand = null;
    exitCommand = null;
    moreCommand = null;
    noSignature = false;
    sendCount = 0;
    lastFocused = null;
    summaryForm = null;
    message = null;
    form = null;
    accountAddress = null;
    subject = null;
    toList = null;
    ccList = null;
    controller = null;
    focusedItem = null;
    pendingText = null;
    showReceiptOption = false;
    urgentCheckbox = null;
    receiptCheckbox = null;
    keepCommand = null;
    sendAnywayCommand = null;
    warningItem = null;
    nextAction = 0;
  }
  
  // Properties
  public final int getFocusedIndex()
  {
    // Returns -1 only when nothing has focus; any item outside the six, such as a checkbox, maps
    // to 0.
    return this.focusedItem != null ? indexOfItem(this.focusedItem) : -1;
  }

  // Helper methods
  protected void ensureForm()
  {
    // Lazy and idempotent: the constructor and initItems both call it, and only the first call
    // creates the screen.
    if(this.form == null) {
      this.form = new MenuScreen(this, (byte) 0);
    }    
  }

  protected void initItems(String title, String[] settings)
  {
    // Picks one of three layouts. The connection mode 1 reply layout and modes 2/6 show a fixed
    // toItem and keep ccItem off the form until addToCommand. All other modes show only ccItem for
    // addresses.
    this.maxLength = MailUtils.maxLengthOf(settings);
    ensureForm();
    ((MenuScreen)form).clearBackgroundImage();
    ((MenuScreen)form).setCompact(false);
    ((MenuScreen)form).setDefaultSlot(MenuScreen.SLOT_SOFT);
    if(MailUtils.connectionMode() == 1 && (this.mode == 1 || this.mode == 5)) {
      // The max size equals the text's own length; ccItem gets toItem's label width so it lines up
      // when inserted later.
      this.toItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(160), this.subject, 41943040, this.subject.length());
      this.ccItem = ScreenItem.newTextField((MenuScreen)form, "", "", 8388610, 300);
      ((ScreenItem)this.ccItem).setLabelWidth(MenuScreen.defaultFont.stringWidth(LanguageStrings.getString(160)));
      ((MenuScreen)form).appendItem((ScreenItem)toItem);
      this.focusedItem = this.toItem;
    } else if(this.mode != 2 && this.mode != 6) {
      this.ccItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(160), "", 8388610, 300);
      ((MenuScreen)form).appendItem((ScreenItem)this.ccItem);
      this.focusedItem = this.ccItem;
    }
    else {
      String value = this.subject;
      String[][] recipients = this.getRecipients();
      if(recipients[0].length > 0) {
        value += "," + emailapp.util.MailUtils.join(recipients[0], ',', false);
      }
      if(recipients[1].length > 0) {
        value += "," + emailapp.util.MailUtils.join(recipients[1], ',', false);
      }
      this.toItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(160), value, 41943040, value.length());
      ((MenuScreen)form).appendItem((ScreenItem)toItem);
      this.ccItem = ScreenItem.newTextField((MenuScreen)form, "", "", 8388610, 300);
      ((ScreenItem)this.ccItem).setLabelWidth(MenuScreen.defaultFont.stringWidth(LanguageStrings.getString(160)));
      this.focusedItem = this.toItem;
    }
    // bodyItem's capacity is maxLength, the limit the constructor's truncation aims at;
    // subjectItem is capped at 1000.
    int constraints = 4194304;
    this.bodyItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(131), "", constraints | 0x800000, this.maxLength);
    ((ScreenItem)this.bodyItem).setHint(String.valueOf(4));
    this.subjectItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(136), "", constraints, 1000, 6);
    ((ScreenItem)this.subjectItem).setHint(String.valueOf(4));
    // Cc and Bcc list items are created but not appended; setItemVisible inserts them when needed.
    this.ccListItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(129), "", 8388610, 300);
    this.bccListItem = ScreenItem.newTextField((MenuScreen)form, LanguageStrings.getString(128), "", 8388610, 300);
    ((MenuScreen)form).appendItem((ScreenItem)bodyItem);
    ((MenuScreen)form).appendItem((ScreenItem)subjectItem);
    // urgentCheckbox is always built, so isUrgent can be called in every mode.
    this.urgentCheckbox = ScreenItem.newChoice((MenuScreen)form, null, 2, new String[]{LanguageStrings.getString(135)}, new int[]{1117248, 1117249});
    ((MenuScreen)form).appendItem((ScreenItem)urgentCheckbox);
    ((ScreenItem)urgentCheckbox).setSelected(0, MessageComposer.noSignature);
    // The title label is appended after the fields only when a non-empty title is given.
    if(!emailapp.util.MailUtils.isEmpty(title))
    { 
      FormItem[] titleItems = new FormItem[] { ScreenItem.newLabel((MenuScreen)form, title, false, true, -1, false, 0, false) };
      for(int i = 0; i < titleItems.length; i++) {
        ((MenuScreen)form).appendItem(titleItems[i]);
      }
    }
    // receiptCheckbox exists only under this flag; isReceipt requires it.
    if(this.showReceiptOption)
    {
      this.receiptCheckbox = ScreenItem.newChoice((MenuScreen)form, null, 2, new String[]{LanguageStrings.getString(195)}, new int[]{1117248, 1117249});
      ((MenuScreen)form).appendItem((ScreenItem)receiptCheckbox);
      ((ScreenItem)receiptCheckbox).setSelected(0, MessageComposer.readReceipt);
    }
  }
  
  protected final String[][] getRecipients()
  {
    // Row 0 is To and row 1 is Cc, both without the own address. Mode 6 uses the draft lists and
    // every other mode reads the source message by messageId.
    String[][] value = new String[2][];
    if(this.mode == 6) {
      value[0] = removeAddress(this.toList, this.accountAddress);
      value[1] = removeAddress(this.ccList, this.accountAddress);
    } else {
      value[0] = removeAddress(MailUtils.toArray(this.messageStore.getToVector(this.messageId)), this.accountAddress);
      value[1] = removeAddress(MailUtils.toArray(this.messageStore.getCcVector(this.messageId)), this.accountAddress);
    }
    return value;
  }
  
  protected Command createCommand(String label)
  {
    // Every command comes from the form's createBackCommand, so form must exist first.
    return ((MenuScreen)this.form).createBackCommand(label);
  }
  
  /**
   * The value argument is ignored; the result matches createCommand(label).
   */
  protected Command createCommand(String label, int value)
  {
    return createCommand(label);
  }
  
  /**
   * The rank argument is ignored as well.
   */
  protected Command createRankedCommand(String label, int value)
  {
    return createCommand(label);
  }
  
  protected Command addCommand(Command cmd)
  { 
    // Puts cmd in the form's back slot and returns what setBackCommand returns.
    return ((MenuScreen)this.form).setBackCommand(cmd);
  }

  protected String getItemText(int i)
  {
    // Any index outside 1–6 yields null.
    String value = null;
    switch(i)
    {
      case 1:
        value = ((ScreenItem)this.toItem).getValue();
        break;
      case 2:
        value = ((ScreenItem)this.ccItem).getValue();
        break;
      case 3:
        value = ((ScreenItem)this.bodyItem).getValue();
        break;
      case 4:
        value = ((ScreenItem)this.subjectItem).getValue();
        break;
      case 5:
        value = ((ScreenItem)this.ccListItem).getValue();
        break;
      case 6:
        value = ((ScreenItem)this.bccListItem).getValue();
        break;
    }
    return value;
  }
  
  protected boolean isUrgent()
  {
    return ((ScreenItem)this.urgentCheckbox).isChecked(0);
  }
  
  protected boolean isReceipt()
  {
    return ((ScreenItem)this.receiptCheckbox).isChecked(0);
  }
  
  public void setItemText(int i, String s)
  {
    // Any index outside 1–6 is ignored.
    switch(i)
    {
      case 1:
        ((ScreenItem)toItem).setValue(s);
        break;
      case 2:
        ((ScreenItem)ccItem).setValue(s);
        break;
      case 3:
        ((ScreenItem)bodyItem).setValue(s);
        break;
      case 4:
        ((ScreenItem)subjectItem).setValue(s);
        break;
      case 5:
        ((ScreenItem)ccListItem).setValue(s);
        break;
      case 6:
        ((ScreenItem)bccListItem).setValue(s);
        break;
    }
  }

  protected void setItemVisible(int index, boolean aFlag)
  {
    // Only items 2, 5 and 6 can be shown or hidden. Each branch checks containsItem first, so
    // repeated calls neither insert twice nor remove what is absent.
    switch(index)
    {
      case 2:
        // ccItem goes after ccListItem when that list is on the form, otherwise after bodyItem.
        if(aFlag && !((MenuScreen)form).containsItem((ScreenItem)ccItem)) {
          if(((MenuScreen)form).containsItem((ScreenItem)ccListItem)) {
            ((MenuScreen)form).insertItemAfter((ScreenItem)ccItem, (ScreenItem)ccListItem);
          } else {
            ((MenuScreen)form).insertItemAfter((ScreenItem)ccItem, (ScreenItem)bodyItem);
          }
        } else if(!aFlag && ((MenuScreen)form).containsItem((ScreenItem)ccItem)) {
          ((MenuScreen)form).removeItem((ScreenItem)ccItem, true);
        }
        break;
      case 5:
        if(aFlag && !((MenuScreen)form).containsItem((ScreenItem)ccListItem)) {
          ((MenuScreen)form).insertItemAfter((ScreenItem)ccListItem, (ScreenItem)bodyItem);
        } else if(!aFlag && ((MenuScreen)form).containsItem((ScreenItem)ccListItem)) {
          ((MenuScreen)form).removeItem((ScreenItem)ccListItem, true);
        }
        break;
      case 6:
        if(aFlag && !((MenuScreen)form).containsItem((ScreenItem)bccListItem)) {
          ((MenuScreen)form).insertItemAfter((ScreenItem)bccListItem, (ScreenItem)bodyItem);
        } else if(!aFlag && ((MenuScreen)form).containsItem((ScreenItem)bccListItem)) {
          ((MenuScreen)form).removeItem((ScreenItem)bccListItem, true);
        }
        break;
    }
  }
  
  protected boolean hasItem(int i)
  {
    // Reports true for 3, 4 and any other index; only 1, 2, 5 and 6 are looked up.
    boolean value = true;
    switch(i)
    {
      case 1:
        value = ((MenuScreen)form).containsItem((ScreenItem)toItem);
        break;
      case 2:
        value = ((MenuScreen)form).containsItem((ScreenItem)ccItem);
        break;
      case 5:
        value = ((MenuScreen)form).containsItem((ScreenItem)ccListItem);
        break;
      case 6:
        value = ((MenuScreen)form).containsItem((ScreenItem)bccListItem);
        break;
    }
    return value;
  }

  protected void focusItem(int i)
  {
    // The default applies only to an index outside 1–6. It is bodyItem in the layouts where ccItem
    // is off the form, and ccItem otherwise.
    ScreenItem value = (ScreenItem)ccItem;
    if(MailUtils.connectionMode() == 1 && (this.mode == 1 || this.mode == 5) || this.mode == 2 || this.mode == 6) {
      value = (ScreenItem)bodyItem;
    }
    switch(i)
    {
      case 1:
        value = (ScreenItem)toItem;
        break;
      case 2:
        value = (ScreenItem)ccItem;
        break;
      case 3:
        value = (ScreenItem)bodyItem;
        break;
      case 4:
        value = (ScreenItem)subjectItem;
        break;
      case 5:
        value = (ScreenItem)ccListItem;
        break;
      case 6:
        value = (ScreenItem)bccListItem;
        break;
    }
    ((MenuScreen)this.form).setFocusedItem(value);
  }
  
  private int indexOfItem(Object item)
  {
    // Maps an item to its 1–6 index; null and any other item give 0.
    int value = 0;
    if(item == null) {
      value = 0;
    } else if(item == toItem) {
      value = 1;
    } else if(item == ccItem) {
      value = 2;
    } else if(item == bodyItem) {
      value = 3;
    } else if(item == subjectItem) {
      value = 4;
    } else if(item == ccListItem) {
      value = 5;
    } else if(item == bccListItem) {
      value = 6;
    }
    return value;
  }
  public void show()
  {
    // Shows the compose form itself, not the summary form.
    Navigator.instance.show((MenuScreen)this.form);
  }

  // Validate recipients, display error notes
  /**
   * @param fullEmail true to refuse only a message whose fields are all empty,
   *                  false to require an entry in the recipient field.
   */
  public final boolean isReady(boolean fullEmail)
  {
    // Modes 2 and 6 skip both checks, because their addresses come from toItem. With fullEmail
    // false, the connection mode 1 reply layouts also skip the item 2 check for the same reason.
    boolean value = true;
    MenuScreen outForm = null;
    if(fullEmail && this.mode != 2 && this.mode != 6) {
      if(emailapp.util.MailUtils.isEmpty(this.getItemText(2)) && emailapp.util.MailUtils.isEmpty(this.getItemText(3)) && emailapp.util.MailUtils.isEmpty(this.getItemText(4))
          && emailapp.util.MailUtils.isEmpty(this.getItemText(5)) && emailapp.util.MailUtils.isEmpty(this.getItemText(6))) 
      {
        outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(100), this, null);
        Navigator.instance.show(outForm);
        value = false;
      }     
    } else if(emailapp.util.MailUtils.isEmpty(this.getItemText(2)) && !fullEmail && this.mode != 2 && this.mode != 6 && !((MailUtils.connectionMode() == 1) && (this.mode == 1 || this.mode == 5))) {
      outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(96), this, null);
      Navigator.instance.show(outForm);
      value = false;
    }
    return value;
  }
   
  private void saveOrSend(boolean componentCount)
  {
    // Cleared so the next getCommands on a rebuilt screen does not force focus.
    lastFocused = null;
    // Modes 0–3 refuse to save when the drafts box already holds 10 or more messages. getCommands
    // offers backCommand in those modes only when the drafts box exists, so it is present here.
    if(this.mode >= 0 && this.mode <= 3 && ((MailboxWorker)this.message).getDraftsBox().getStore().size() >= 10) {
      MenuScreen outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(89), this, null);
      Navigator.instance.show(outForm);
      return;
    }
    String[] draftDetails = null;
    String[] toList = null;
    String[] ccList = null;
    if((this.mode == 1 || this.mode == 2 || this.mode == 3) 
        && this.messageRef != null && !emailapp.util.MailUtils.isEmpty(this.messageId))
    {
      // Details of the source message, in order: id, folder, account name, display name, subject
      // (the reply address), quoted text, urgent flag and receipt flag, each flag "1" or "0".
      draftDetails = new String[8];
      draftDetails[0] = this.messageId;
      draftDetails[1] = messageStore.getFolder(this.messageId);
      draftDetails[2] = this.messageRef.accountName;
      draftDetails[3] = this.messageRef.getDisplayName();
      draftDetails[4] = this.subject;
      int mailIndex = messageStore.indexOf(this.messageId);
      draftDetails[5] = ImapSessionController.buildQuotedMessage(messageStore, mailIndex, !this.messageRef.headersOnly);
      draftDetails[6] = String.valueOf(this.isUrgent() ? 1 : 0);
      draftDetails[7] = "0";
      if(this.showReceiptOption) {
        draftDetails[7] = String.valueOf(this.isReceipt() ? 1 : 0);
      }
      toList = MailUtils.toArray(this.messageStore.getToVector(this.messageId));
      ccList = MailUtils.toArray(this.messageStore.getCcVector(this.messageId));
    } else if((this.mode >= 4 && this.mode <= 7) && this.messageRef != null && !emailapp.util.MailUtils.isEmpty(this.messageId))
    {
      int mailIndex = -1;
      try {
        mailIndex = this.messageStore.indexOf(this.messageId);
      } catch (Exception e) {}
      if(mailIndex > -1) {
        draftDetails = new String[8];
        draftDetails[0] = this.messageStore.keys[mailIndex];
        draftDetails[1] = this.messageStore.folders[mailIndex];
        draftDetails[2] = this.messageStore.fromAddresses[mailIndex];
        draftDetails[3] = this.messageStore.dates[mailIndex];
        draftDetails[4] = this.messageStore.subjects[mailIndex];
        draftDetails[5] = this.messageStore.getBody(this.messageStore.keyAt(mailIndex));
        draftDetails[6] = String.valueOf(this.isUrgent() ? 1 : 0);
        draftDetails[7] = "0";
        if(this.showReceiptOption) {
          draftDetails[7] = String.valueOf(this.isReceipt() ? 1 : 0);
        }
        toList = MailUtils.toArray(this.messageStore.getToVector(this.messageStore.keyAt(mailIndex)));
        ccList = MailUtils.toArray(this.messageStore.getCcVector(this.messageStore.keyAt(mailIndex)));
      }
    }
     
    // Read before isReady, which may show an alert instead of saving.
    String subject = this.getItemText(4);
    if(isReady(true)) {
      // Draft-derived modes pass whether a draft id exists, and their mode minus 4, so mode 6 is
      // sent as 2; modes 0–3 pass false and their own mode.
      this.controller.sendComposedAll(splitAddresses(this.getItemText(2)), this.getItemText(3), subject, null, 
          splitAddresses(this.getItemText(5)), splitAddresses(this.getItemText(6)), 
          this.message,
          this.mode >= 4 ? !emailapp.util.MailUtils.isEmpty(messageId) : false,
          this.mode >= 4 ? this.mode - 4 : (int) this.mode,
          draftDetails, toList, ccList, false);
    }
  }
  
  // Screen Listener
  public final void onCommand(Command cmd, FormItem choiceGroup, MenuScreen aScreen)
  {
    // Back saves via saveOrSend; send and ok return right after their own handling.
    if(cmd == this.backCommand) {
      saveOrSend(false);
      return;
    }
    if(cmd == this.sendCommand) {
      // With setting 8 equal to 1, a warning choice screen comes first, and its keepCommand or
      // sendAnywayCommand later returns here. Otherwise send runs at once.
      if(isReady(false)) {
        if(MailUtils.getSetting((short) 8) == 1)
        {
          this.sendAnywayCommand = new Command(LanguageStrings.getString(224), Command.SCREEN, 1);
          Object[] data = ScreenController.buildChoiceScreen(LanguageStrings.getString(59), new String[]{LanguageStrings.getString(44)}, 
              false, LanguageStrings.getString(233), this.sendAnywayCommand, this, 1114673, true);
          MenuScreen formScreen = (MenuScreen)data[0];
          this.warningItem = (ScreenItem)data[1];
          this.keepCommand = (Command)data[2];
          controller.show(formScreen);
          return;
        }
        send();
      }
      return;
    }
    // Leaving with any of items 2–6 non-empty asks for confirmation; with all of them empty,
    // sendArgs is shown at once.
    if (cmd == this.okCommand) {
      if(Navigator.hasPopup()) {
        Navigator.instance.clearPopup();
      }
      String text = this.getItemText(4);
      boolean errorFlag = true;
      if(emailapp.util.MailUtils.isEmpty(this.getItemText(2)) && emailapp.util.MailUtils.isEmpty(this.getItemText(3))
          && (emailapp.util.MailUtils.isEmpty(text) || text.equals(null))
          && emailapp.util.MailUtils.isEmpty(this.getItemText(5)) && emailapp.util.MailUtils.isEmpty(this.getItemText(6))) 
      {
        errorFlag = false;
      }
      if(errorFlag) {
        this.confirmDiscardCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
        this.cancelDiscardCommand = new Command(LanguageStrings.getString(212), Command.SCREEN, 1);
        MenuScreen confirmScreen = ScreenController.createDialog(LanguageStrings.getString(52), confirmDiscardCommand, cancelDiscardCommand, this, 1114673, false, true, false);
        confirmScreen.setDefaultSlot((short) 0);
        controller.show(confirmScreen);
        return;
      }
      Navigator.instance.show(this.sendArgs);
      return;
    }
    // Branches without a return fall through to setFocus(0) at the end, which shows the form again
    // with the change.
    if(cmd == this.addToCommand) {
      this.sendCount++;
      focusedItem = ccItem;
      this.setItemVisible(2, true);
      this.focusItem(2);
    } else if(cmd == MenuScreen.cancelCommand) {
      // nothing to do, the form is shown again
    } else if(cmd == removeToCommand || cmd == clearToCommand) {
      // A non-empty item 2 asks first. Its clearToCommand comes back into this branch and skips
      // the dialog, because cmd is no longer removeToCommand.
      if(cmd == removeToCommand && (this.getItemText(2).trim()).length() > 0) {
        this.clearToCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
        this.discardToCommand = new Command(LanguageStrings.getString(212), Command.SCREEN, 1);
        MenuScreen outForm = ScreenController.createDialog(LanguageStrings.getString(56), clearToCommand, discardToCommand, this, 1114673, false, true, false);
        controller.show(outForm);
        return;
      }
      // handleEvent(message) runs first when the current display is not an lcdui Form; then item 2
      // is emptied and hidden.
      if(!(MailController.instance.display.getCurrent() instanceof Form)) {
        controller.handleEvent(message);
      }
      focusedItem = this.subjectItem;
      this.setItemText(2, "");
      this.setItemVisible(2, false);
    } else if(cmd == this.discardToCommand) {
      controller.handleEvent(message);
    } else if(cmd == addCcCommand) {
      focusedItem = ccListItem;
      this.setItemVisible(5, true);
      this.setItemVisible(6, true);
      this.focusItem(5);
    } else if(cmd == removeCcCommand || cmd == clearCcCommand) {
      // Unlike the To branch, handleEvent here runs only for the confirmed clearCcCommand, not for
      // a direct remove.
      if(cmd == removeCcCommand && (this.getItemText(5).trim().length() > 0 || this.getItemText(6).trim().length() > 0)) {
        this.clearCcCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
        this.discardCommand = new Command(LanguageStrings.getString(212), Command.SCREEN, 1);
        MenuScreen outForm = ScreenController.createDialog(LanguageStrings.getString(56), clearCcCommand, discardCommand, this, 1114673, false, true, false);
        controller.show(outForm);
        return;
      }
      if(cmd == this.clearCcCommand && !(MailController.instance.display.getCurrent() instanceof Form)) {
        controller.handleEvent(message);
      }
      focusedItem = this.subjectItem;
      this.setItemText(5, "");
      this.setItemText(6, "");
      this.setItemVisible(5, false);
      this.setItemVisible(6, false);
    } else if (cmd == discardCommand) {
      controller.handleEvent(message);
    } else if(cmd == confirmDiscardCommand) {
      Navigator.instance.show(this.sendArgs);
      return;
    } else if(cmd == cancelDiscardCommand) {
      controller.handleEvent(message);
      return;
    } else if(cmd == keepCommand) {
      // Both warning answers store setting 8 the same way: 0 when the warning item reports a
      // selected index of 0 or more, else 1. Only keepCommand then sends.
      MailUtils.setSetting((short) 8, this.warningItem.getSelectedIndex() >= 0 ? 0 : 1);
      MailUtils.saveSettings();
      send();
      return;
    } else if(cmd == sendAnywayCommand) {
      MailUtils.setSetting((short) 8, this.warningItem.getSelectedIndex() >= 0 ? 0 : 1);
      MailUtils.saveSettings();
      controller.handleEvent(message);
      return;
    } else if(cmd == bodyCommand || cmd == subjectCommand) {
      // Records which item was chosen before handing the message to moveMessage.
      focusedItem = cmd == bodyCommand ? bodyItem : subjectItem;
      controller.moveMessage(message);
      return;
    } else if(cmd == this.pickBccCommand || cmd == this.pickCcCommand || cmd == this.pickToCommand) {
      ItemList recordStore = ((MailboxWorker)message).getCache();
      ItemList contacts = ((MailboxWorker)message).getStore();
      String[][] contactList = null;
      String[][] contactLinkList = null;
      String[] sentList = null;
      int actualSize = 0;
      // Selected boxes of kind -23, 4 or 3 contribute their rows' To addresses and names; any
      // other box contributes its senders.
      if(contacts.getSelected().kind == -23 || contacts.getSelected().kind == 4 || contacts.getSelected().kind == 3) {
        MessageStore db = contacts.getSelected().getStore();
        // the rows' recipients (addresses and names) of a box of outgoing mail
        Vector[] contactVector = db.toAddresses;
        Vector[] linkVector = db.toNames;
        // Two passes: the first counts addresses so the array fits exactly, the second fills it.
        // Rows holding 2 and 1 addresses give 3 pairs.
        for(int i = 0; i < db.size; i++) {
          if(contactVector[i] != null) {
            actualSize += contactVector[i].size();
          }
        }
        contactList = new String[actualSize][ItemList.PAIR_LENGTH];
        actualSize = 0;
        for(int i = 0; i < db.size; i++) {
          if(contactVector[i] != null) {
            for(int j = 0, size = contactVector[i].size(); j < size; j++) {
              contactList[actualSize][ItemList.KEY_INDEX] = (String)contactVector[i].elementAt(j);
              // A missing or shorter name list leaves VALUE_INDEX null for that address.
              if(linkVector[i] != null && linkVector[i].size() > j) {
                contactList[actualSize][ItemList.VALUE_INDEX] = (String)linkVector[i].elementAt(j);
              }
              ItemList.putTranslation(contactList[actualSize][ItemList.KEY_INDEX], contactList[actualSize][ItemList.VALUE_INDEX]);
              actualSize++;
            }
          }
        }
      } else {
        MessageStore db = contacts.getSelected().getStore();
        // Sized by the keys array, so fromAddresses must be at least as long as keys.
        contactList = new String[db.keys != null ? db.keys.length : 0][ItemList.PAIR_LENGTH];
        for(int i = 0; i < contactList.length; i++) {
          contactList[i][ItemList.KEY_INDEX] = db.fromAddresses[i];
          if(db.fromNames.length > i && db.fromNames[i] != null) {
            contactList[i][ItemList.VALUE_INDEX] = db.fromNames[i];
          }
          ItemList.putTranslation(contactList[i][ItemList.KEY_INDEX], contactList[i][ItemList.VALUE_INDEX]);
        }
      }
      sentList = ((MailboxWorker)message).getSentRecords();
      // Each sent address becomes a pair with a null name.
      contactLinkList = new String[sentList != null ? sentList.length : 0][ItemList.PAIR_LENGTH];
      for(int j = 0; j < contactLinkList.length; j++) {
        contactLinkList[j][ItemList.KEY_INDEX] = sentList[j];
        contactLinkList[j][ItemList.VALUE_INDEX] = null;
        ItemList.putTranslation(contactLinkList[j][ItemList.KEY_INDEX], contactLinkList[j][ItemList.VALUE_INDEX]);
      }
      recordStore.setValue(LanguageStrings.getString(235), contactList);
      recordStore.setValue(LanguageStrings.getString(LanguageStrings.keySentRecipients), contactLinkList);
      recordStore.setValue(LanguageStrings.getString(199), ContactEmailLinker.getUniqueEntries());
      recordStore.select(LanguageStrings.getString(235));
      if(cmd == pickBccCommand) {
        this.focusedItem = this.bccListItem;
      } else if(cmd == pickCcCommand) {
        this.focusedItem = this.ccListItem;
      } else {
        this.focusedItem = this.ccItem;
      }
      setFocus((short) 1);
      return;
    } else if(cmd == this.addAttachmentCommand) {
      // nextAction 2 builds the recipient summary screen.
      setFocus((short) 2);
      return;
    } else if(cmd == moreCommand) {
      // Marks the previous state before the picker form replaces this screen.
      controller.markPreviousState();
      ScreenController builder = new ScreenController(controller);
      controller.show(builder.buildPickerForm(builder, message, true));
      return;
    }
    this.setFocus((short) 0);
  }
  
  public final void setFocus(short actionId)
  {
    // Stores the step and runs it at once; runNextAction can also be called again later to repeat
    // it.
    this.nextAction = actionId;
    runNextAction();
  }
  
  private static String[] splitAddresses(String aList)
  {
    if(emailapp.util.MailUtils.isEmpty(aList)) {
      return new String[0];
    }
    Vector addresses = new Vector();
    int start = skipSeparators(aList, 0);
    int[] pair = findSeparator(aList, start);
    while(pair[0] > -1) {
      addresses.addElement(aList.substring(start, pair[0]));
      start = pair[1];
      pair = findSeparator(aList, start);
    }
    String[] outData = new String[addresses.size()];
    for(int i = 0; i < addresses.size(); i++) {
      outData[i] = ((String)(addresses.elementAt(i))).trim();
    }
    return outData;
  }

  private static final int[] findSeparator(String aString, int startIndex)
  {
    if(emailapp.util.MailUtils.isEmpty(aString)) {
      return new int[]{-1, -1};
    }
    if(startIndex >= aString.length() || startIndex < 0) {
      return new int[]{-1, -1};
    }
    // minIndex starts at the length, so text after the last separator still counts as a final
    // address. The pair is {end of this address, start of the next after skipped separators}.
    int minIndex = aString.length();
    for(int i = 0; i < separators.length(); i++) {
      int nextIndex = aString.indexOf(separators.charAt(i), startIndex);
      if(nextIndex < minIndex && nextIndex > -1) {
        minIndex = nextIndex;
      }
    }
    // When no separator is found, this skip starts past the end and simply returns that index.
    startIndex = skipSeparators(aString, minIndex + 1);
    return new int[]{minIndex, startIndex};
  }

  private static final int skipSeparators(String aString, int startIndex)
  {
    // Returns the first index at or after startIndex that is not a separator, or the length.
    while(startIndex < aString.length() && separators.indexOf(aString.charAt(startIndex)) > -1) {
      startIndex++;
    }
    return startIndex;
  }

  public final boolean addAttachments(String[] addresses, boolean joinFlag)
  {
    // Insert addresses at the current Focus UIItem
    boolean hasSep = false;
    // Appends addresses to the focused item. With joinFlag they are space-separated with nothing
    // after the last; otherwise each is followed by ";".
    boolean canInsert = true;
    // Null input changes nothing and reports success.
    if(addresses == null)
      return true;
    String oldLabel = this.getItemText(this.indexOfItem(focusedItem));
    String label = "";
    // A separator is added in front only when the existing text is non-empty and does not already
    // end in one.
    if(oldLabel.length() != 0) {
      char lastChar = oldLabel.charAt(oldLabel.length() - 1);
      for(int i = 0; i < separators.length(); i++) {
        if(lastChar == separators.charAt(i)) {
          hasSep = true;
          break;
        }
      }
      if(!hasSep) {
        if(joinFlag) {
          label += " ";
        } else {
          label += ";";
        }
      }
    }
    // The existing text, the separators added and the addresses count toward maxSize. For example,
    // with maxSize 300, existing text of 280 and addresses of 10 and 12, the text reaches 304 with
    // its separators and nothing is inserted.
    int length;
    int maxSize = ((ScreenItem)focusedItem).getMaxSize();
    for(int i = 0; i < addresses.length; i++) {
      length = oldLabel.length() + label.length() + addresses[i].length();
      // Uses >=, so the text must stay below maxSize. Reaching exactly maxSize is also refused,
      // and any refusal leaves the item unchanged.
      if(length >= maxSize) {
        canInsert = false;
        break;
      }
      label += addresses[i];
      if(joinFlag) {
        if(i != addresses.length - 1) {
          label += " ";
        }
      } else {
        label += ";";
      }
    }
    MenuScreen outForm = null;
    // On success the text goes at the end of the item and focus returns to it. On failure an alert
    // is shown, string 93 for joinFlag and 92 otherwise.
    if(canInsert) {
      int itemIndex = this.indexOfItem(focusedItem);
      ScreenItem itemRef = null;
      switch(itemIndex) {
        case 1:
          itemRef = (ScreenItem)toItem;
          break;
        case 2:
          itemRef = (ScreenItem)ccItem;
          break;
        case 3:
          itemRef = (ScreenItem)bodyItem;
          break;
        case 4:
          itemRef = (ScreenItem)subjectItem;
          break;
        case 5:
          itemRef = (ScreenItem)ccListItem;
          break;
        case 6:
          itemRef = (ScreenItem)bccListItem;
          break;
      }
      if(itemRef != null) {
        itemRef.insert(label, itemRef.size());
      }
      this.focusItem(itemIndex);
    } else {
      if(joinFlag) {
        outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(93), this, null);
      } else {
        outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(92), this, null);
      }
      Navigator.instance.show(outForm);
    }
    return canInsert;
  }
  
  public final short getMode()
  {
    return this.mode;
  }
  
  public final void runNextAction()
  {
    // Any nextAction other than 0, 1 or 2 does nothing.
    switch(this.nextAction)
    {
      case 0:
        show();
        break;
      case 1:
        if(Navigator.hasPopup()) {
          Navigator.instance.clearPopup();
        }
        // The picker opens only when the worker has a cache, the same cache the pick commands
        // filled.
        ItemList cache = ((MailboxWorker)this.message).getCache();
        if(cache != null) {
          ScreenController builder = new ScreenController(this.controller);
          builder.showItemList(this.message);
        }
        break;
      case 2:
        if(Navigator.hasPopup()) {
          Navigator.instance.clearPopup();
        }
        this.summaryForm = new MenuScreen(this, (byte) 0);
        this.summaryForm.setCompact(false);
        this.summaryForm.setInset(true);
        String[] recipients = null;
        String[] copyRecipients = null;
        // Modes 1 and 5 list only the reply address, and only in connection mode 1. Mode 6 uses
        // the draft lists. Every other mode prefixes the source's To list with subject and takes
        // its Cc.
        switch(this.mode) {
          case 1:
          case 5:
            if(MailUtils.connectionMode() == 1) {
              recipients = new String[1];
              recipients[0] = this.subject;
            }
            break;
          case 6:
            recipients = new String[this.toList.length + 1];
            recipients[0] = this.subject;
            System.arraycopy(this.toList, 0, recipients, 1, this.toList.length);
            copyRecipients = this.ccList;
            break;
          default:
            // Form the list of recipients for display
            String[] list = MailUtils.toArray(this.messageStore.getToVector(this.messageId));
            recipients = new String[list.length + 1];
            recipients[0] = this.subject;
            System.arraycopy(list, 0, recipients, 1, list.length);
            copyRecipients = MailUtils.toArray(this.messageStore.getCcVector(this.messageId));
            break;
        }
        if(recipients != null) {
          recipients = removeAddress(recipients, this.accountAddress);
        }
        if(this.accountAddress.equals(this.subject)) {
          String[] temp = recipients;
          recipients = new String[recipients.length + 1];
          recipients[0] = this.subject;
          System.arraycopy(temp, 0, recipients, 1, temp.length);
        }
        if(copyRecipients != null) {
          copyRecipients = removeAddress(copyRecipients, this.accountAddress);
        }
        StringItem item = ScreenItem.newText(this.summaryForm, LanguageStrings.getString(160), false, true);
        this.summaryForm.appendItem(item);
        int toSize = recipients.length;
        if(recipients != null && toSize > 0) {
          // Each entry but the last gets a trailing comma and its own label.
          for(int i = 0; i < toSize; i++) {
            if(i < toSize - 1) {
              recipients[i] += ",";
            }
            this.summaryForm.appendItems(new FormItem[] { ScreenItem.newLabel(this.summaryForm, recipients[i], false, false, 0, false, 0, false) }, true);
          }
        }
        // Check for Copy field content
        if(copyRecipients != null && copyRecipients.length  > 0) {
          // A blank line and a Cc heading appear only when Cc entries remain after removing the
          // own address.
          this.summaryForm.appendItem(ScreenItem.newText(this.summaryForm, " ", false, true));
          item = ScreenItem.newText(this.summaryForm, LanguageStrings.getString(129), false, true);
          this.summaryForm.appendItem(item);
          toSize = copyRecipients.length;
          for(int i = 0; i < toSize; i++) {
            if(i < toSize - 1) {
              copyRecipients[i] += ",";
            }
            this.summaryForm.appendItems(new FormItem[] { ScreenItem.newLabel(this.summaryForm, copyRecipients[i], false, false, 0, false, 0, false) }, true);
          }
        }
        // The cancel command leaves the summary screen.
        this.summaryForm.setBackCommand(this.exitCommand);
        Navigator.instance.show(this.summaryForm);
        break;
    }
  }
  // Return the index of the first incorrect recipient address, or -1
  private static final int findInvalidAddress(String[] addressList)
  {
    for(int i = 0; i < addressList.length; i++) {
      if(addressList[i].indexOf(" ") != -1) {
        return i;
      }
      int at = addressList[i].indexOf("@");
      int dot = addressList[i].indexOf(".", at);
      int end = addressList[i].length();
      if(!(at > 0 && dot > at + 1 && dot < end - 1)) {
        return i;
      }
    }
    return -1;
  }
  
  public final void send()
  {
    // Items 2, 5 and 6 are checked in that order. The first with a bad address gets focus and an
    // alert, and nothing is sent.
    int invalid = findInvalidAddress(splitAddresses(getItemText(2)));
    MenuScreen outForm = null;
    if(invalid != -1) {
      focusItem(2);
      outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(104), this, null);
      Navigator.instance.show(outForm);
      return;
    } else {
      invalid = findInvalidAddress(splitAddresses(getItemText(5)));
      if(invalid != -1) {
        focusItem(5);
        outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(104), this, null);
        Navigator.instance.show(outForm);
        return;
      } else {
        invalid = findInvalidAddress(splitAddresses(getItemText(6)));
        if(invalid != -1) {
          focusItem(6);
          outForm = ScreenController.createAlert(1114674, LanguageStrings.getString(104), this, null);
          Navigator.instance.show(outForm);
          return;
        }
      }
    }
    ((MailboxWorker)message).addSentRecords(splitAddresses(getItemText(2)));
    String sender = messageRef == null ? "" : messageRef.name;
    String url = messageId;
    String body = "";
    int mailIndex;
    // Draft-derived modes 5–7 replace sender, url and body with the stored row. If indexing
    // throws, the values already set stay.
    if(this.mode >= 5 && this.mode <= 7 && !emailapp.util.MailUtils.isEmpty(messageId)) {
      mailIndex = messageStore.indexOf(messageId);
      try {
        messageStore.positionOf(this.messageStore.keyAt(mailIndex));
        sender = messageStore.fromAddresses[mailIndex];
        url = messageStore.keys[mailIndex];
        body = messageStore.getBody(messageStore.keyAt(mailIndex));
      } catch(IndexOutOfBoundsException iex) {
      }
    }
    // False whenever the receipt checkbox was not built, so isReceipt is never reached without it.
    boolean asReceipt = this.showReceiptOption && this.receiptCheckbox != null ? isReceipt() : false;
    String bodyText = getItemText(4);
    // Urgent appends two newlines and the worker's entry value to the item 4 text.
    if(isUrgent()) {
      bodyText += "\n\n" + MailUtils.entryValue(((MailboxWorker)message).getKey());
    }
    // Each pair shares a controller method: 0/4, 1/5, 2/6 and 3/7. Only the draft-derived member
    // passes messageId; the other passes "".
    switch(this.mode) {
      case 0:
      case 4:
        this.controller.composeMail(splitAddresses(getItemText(2)), getItemText(3), bodyText, null,
        splitAddresses(getItemText(5)), splitAddresses(getItemText(6)), mode == 4 ? messageId : "",
            asReceipt);
        return;
      case 1:
      case 5:
        this.controller.composeMailSimple(splitAddresses(getItemText(2)), splitAddresses(getItemText(5)),
            splitAddresses(getItemText(6)), getItemText(3), bodyText, null, sender, url, mode == 5 ? messageId : "", 
            body, asReceipt);
        return;
      case 2:
      case 6:
        // The original recipients are merged with the entered ones
        String[] addresses = splitAddresses(getItemText(2));
        String[] copy = splitAddresses(getItemText(5));
        String[][] recipients = getRecipients();
        String[] toAddresses = mergeRecipients(this.subject, recipients[0], addresses);
        String[] ccAddresses = mergeRecipients(null, recipients[1], copy);
        this.controller.composeMailBcc(toAddresses, ccAddresses, splitAddresses(getItemText(6)),
            getItemText(3), bodyText, null, sender, url, mode == 6 ? messageId : "", body, asReceipt);
        return;
      case 3:
      case 7:
        this.controller.composeMailAlt(splitAddresses(getItemText(2)), splitAddresses(getItemText(5)),
            splitAddresses(getItemText(6)), getItemText(3), bodyText, sender, url, null, null,
            mode == 7 ? messageId : "", body, asReceipt);
        return;
    }
  }
  
  private static String[] mergeRecipients(String first, String[] second, String[] third)
  {
    // Keeps order first, second, third and skips empty entries but not duplicates. "a", ["b", ""]
    // and ["b"] give ["a", "b", "b"].
    Vector result = new Vector();
    if(!emailapp.util.MailUtils.isEmpty(first)) {
      result.addElement(first);
    }
    if(second != null) {
      for(int i = 0; i < second.length; i++) {
        if(!emailapp.util.MailUtils.isEmpty(second[i])) {
          result.addElement(second[i]);
        }
      }
    }
    if(third != null) {
      for(int i = 0; i < third.length; i++) {
        if(!emailapp.util.MailUtils.isEmpty(third[i])) {
          result.addElement(third[i]);
        }
      }
    }
    String[] data = new String[result.size()];
    result.copyInto(data); 
    return data;
  }

  public final Command[] getCommands(FormItem item, MenuScreen screen)
  {
    // Any item the screen reports becomes the insertion target, even one outside the six.
    if(this.focusedItem != item) {
      this.focusedItem = item;
    }
    // Dynamically return set of commands according to this.focusedItem
    Vector temp = new Vector(1);
    // The warning screen's item gets no commands.
    if(item == warningItem) {
      lastFocused = item;
      return null;
    }
    // The attachment command leads the menu only on toItem in mode 2 or in connection mode 1 with
    // mode 1. Focus is forced once, when arriving from another item after an earlier menu build.
    if(item == this.toItem && (this.mode == 2 || (this.mode == 1 && MailUtils.connectionMode() == 1))) {
      temp.addElement(addAttachmentCommand);
      if(!this.suppressFocus && lastFocused != item && lastFocused != null) {
        ((ScreenItem)item).requestFocus();
        this.suppressFocus = true;
      }
    }
    // Menu order: optional attachment, send, the item's own command, back, add/remove To,
    // add/remove Cc, then more.
    temp.addElement(sendCommand);
    if(item == ccItem) {
      if(!this.suppressFocus && lastFocused != item && lastFocused != null && this.mode == 1) {
        ((ScreenItem)item).requestFocus();
        this.suppressFocus = true;
      }
      temp.addElement(pickToCommand);
    } else if(item == ccListItem) {
      temp.addElement(pickCcCommand);
    } else if(item == bccListItem) {
      temp.addElement(pickBccCommand);
    } else if(item == bodyItem) {
      temp.addElement(bodyCommand);
    } else if(item == subjectItem) {
      temp.addElement(subjectCommand);
    }
    lastFocused = item;
    boolean showBack = true;
    // In modes 0–3 back, which saves a draft, appears only when a drafts box exists; draft-derived
    // modes always show it.
    if(this.mode >= 0 && this.mode <= 3) {
      showBack = ((MailboxWorker)this.message).getDraftsBox() != null;
    }
    if(showBack) {
      temp.addElement(backCommand);
    }
    // In the reply layouts the To toggle reads ccItem's presence: add when it is off the form,
    // remove when on.
    if((this.mode == 2 || this.mode == 6 || (this.mode == 1 || this.mode == 5) && MailUtils.connectionMode() == 1) && !hasItem(2)) {
      temp.addElement(addToCommand);
    } else if(this.mode == 2 || this.mode == 6 || (this.mode == 1 || this.mode == 5) && MailUtils.connectionMode() == 1) {
      temp.addElement(removeToCommand);
    }
    // Add is offered only when both lists are hidden; if either is shown, remove clears both.
    if(!hasItem(5) && !hasItem(6)) {
      temp.addElement(addCcCommand);
    } else {
      temp.addElement(removeCcCommand);
    }
    temp.addElement(moreCommand);
    Command[] data = new Command[temp.size()];
    temp.copyInto(data);
    return data;
  }
  
  public final void onItemChanged(FormItem item)
  {
  }
  
  public final boolean isSelectable()
  {
    // Always false for this listener.
    return false;
  }
  
  private static String[] removeAddress(String[] addressList, String ownAddress) {
    // Comparison is on trimmed text, but kept entries stay untrimmed. ["a@x", " me@x "] with
    // "me@x" gives ["a@x"]. Both arguments must be non-null.
    ownAddress = ownAddress.trim();
    Vector result = new Vector(1);
    for(int i = 0; i < addressList.length; i++) {
      if(addressList[i].trim().compareTo(ownAddress) != 0) {
        result.addElement(addressList[i]);
      }
    }
    String[] data = new String[result.size()];
    result.copyInto(data); 
    return data;
  }
}
