/*
 * Drives the mail client's screens as a state machine. The int field state holds the code of what
 * is on screen: 256 is the main screen, 264 the message view, 265 a panel shown by openScreen, 268
 * the folder list and 278 a status text. previousState holds the state to go back to. Requests
 * arrive in processArgs as Object arrays whose first element is a Short action code, and it
 * dispatches them to helpers that build folder, message, composer, attachment and dialog screens
 * and ask the session controller in screen to do the network work. Results return through
 * callbacks such as showItemMessage, openMessageForm, afterMessageUpdate, handleResponse and
 * handleNotification, while routeEvent and handleEvent map a saved state code back to the screen
 * to reopen. initController must run before the session is used, and processArgs waits for it
 * through waitForInit; exitApp, startApp and pauseApp load stored data, manage the init marker
 * record store and save or restore the display.
 */
package emailapp.controller;

import emailapp.core.ActionHandler;
import emailapp.core.Navigator;
import emailapp.core.AppController;
import emailapp.lang.LanguageStrings;
import emailapp.mail.FileInfo;
import emailapp.mail.ImapCapabilities;
import emailapp.mail.ItemData;
import emailapp.mail.ItemList;
import emailapp.mail.MailUtils;
import emailapp.mail.MessageStore;
import emailapp.protocol.MailboxWorker;
import emailapp.protocol.BaseResponse;
import emailapp.core.ErrorClassifier;
import emailapp.transport.Account;
import emailapp.transport.Callback;
import emailapp.transport.TransportHandler;
import emailapp.ui.ContactEmailLinker;
import emailapp.ui.FolderScreen;
import emailapp.ui.MainScreen;
import emailapp.ui.MessageComposer;
import emailapp.ui.MessageEditor;
import emailapp.ui.ScreenController;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.Screen;
import emailapp.ui2.ScreenListener;
import emailapp.ui2.ScreenManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MailController extends Navigator implements ScreenListener, Callback, Runnable {
    /**
     * Session controller that does the mailbox, fetch and send work; it is created in
     * initController, so code that can run before that point has to go through waitForInit first.
     */
    public BaseController screen;
    /** Current UI state machine state */
    private int state = 256;
    /** Previous state for return navigation */
    private int previousState = -1;
    /**
     * Panel last passed to openScreen; showPanelIfAllowed shows it, processArgs shows it again
     * while restoring in state 265, and restoreState can set it directly.
     */
    private MenuScreen currentPanel;
    /** Currently displayed form (thread view, message view) */
    private MenuScreen currentForm;
    /** Pending text content for next form */
    private String pendingText;
    /**
     * Header item carrying the status text inside currentForm; handleResponse pushes request codes
     * into it and openMessageView sets its progress flag, so it has to be set before either runs.
     */
    private ScreenItem messageView;
    protected static boolean suppressRender;
    /** Flag indicating a restore is pending */
    private boolean restorePending;
    /** Saved displayable for state restoration */
    private Displayable savedDisplayable;
    /**
     * Dialog built by showLoginDialog; onCommand compares the source screen against it to decide
     * whether closing leads back to the main screen.
     */
    private MenuScreen loginScreen;
    /**
     * Time in ms of the last markActivity call; checkIdleTimeout acts only while it is positive,
     * and both checkIdleTimeout and clearActivity set it to -1 to switch the check off.
     */
    private long lastActivityTime;
    /**
     * Created and registered in initController; the worker thread started in startApp unregisters
     * it with the same pair of numbers.
     */
    private TransportHandler transport = null;
    /**
     * Thread started by startApp; run compares the current thread against it to choose between
     * unregistering the transport and Navigator's own run.
     */
    private Thread workerThread = null;
    /**
     * Set by exitApp when the push registry reports connections with input waiting.
     * handleNotification passes it on as forceScreenUpdate, clears it once a notification has been
     * handled, and falls back to the main screen when nothing used it.
     */
    public boolean hasPushConnections = false;

    /**
     * Last constructed controller, assigned first thing in the constructor; onCommand calls
     * confirmSend through it when a delete popup is confirmed.
     */
    public static MailController instance;
    /**
     * Name handed to showPrompt; onCommand removes the Navigator entry under this name when the
     * delete popup is closed with the close command.
     */
    private String pendingName;
    /**
     * Delete confirmation built by showPrompt; while it is non-null, any command arriving in state
     * 265 is taken as its answer, and both it and pendingName are then cleared.
     */
    private MenuScreen deletePopup;
    /**
     * Whether the new-mail overlay is up; setOverlayListener uses it to tell a listener registered
     * later to draw the overlay as well.
     */
    private boolean overlayShown = false;
    /**
     * Composer of the message being written. Null means no message is in progress, and
     * sendComposed and attachFile then go back to the current arguments instead of the composer.
     */
    private MessageComposer messageComposer;
    /**
     * Message view built by screenController; action 4102 reuses both when the same message is
     * asked for again and the view is complete, and handleStateChange and clearSession clear its
     * commands and items before dropping it.
     */
    private MenuScreen messageScreen;
    /**
     * Menu with the save and info commands for one attachment, built by showAttachmentPicker;
     * onCommand checks the source screen against it for the back command.
     */
    private MenuScreen actionScreen;

    /** Overwrite choice when a saved attachment already exists */
    private Command overwriteCommand;
    /** Keep-existing choice when a saved attachment already exists */
    private Command keepCommand;
    private ScreenController screenController;
    /**
     * Folder list screen; every path in this class that replaces it calls close on the old one
     * first, and setReplyHandler can also install one from outside.
     */
    private FolderScreen folderScreen;
    /**
     * New-mail dialog built by openComposer. Its tag holds the mailbox worker passed in, or null,
     * and onCommand branches on that tag for both the confirm and the cancel command.
     */
    private MenuScreen confirmDialog;
    /**
     * Icon item with the sender text, shown as an overlay on screens; afterMessageUpdate replaces
     * it and action 4112 drops it.
     */
    private ScreenItem overlayNotice;
    /**
     * Receives NEWMAIL_ADD_OVERLAY and NEWMAIL_REMOVE_OVERLAY. processArgs and handleStateChange
     * reset it to null, so a screen has to register again after each action.
     */
    private ActionHandler overlayListener;
    /**
     * Account login or edit flow. routeEvent, showRetry and cancelRequest call finish on the
     * existing one, while startFetch, startSetup and routeEvent case 274 build a new one from the
     * stored account fields.
     */
    private MessageEditor messageEditor;
    private MainScreen mainScreen;
    /**
     * Confirm and cancel of the new-mail dialog, created anew on each openComposer call.
     */
    private Command confirmCommand;
    private Command cancelCommand;
    /**
     * Save and info commands of the attachment menu; created on first use and then kept, so
     * identity checks in onCommand keep matching.
     */
    private Command saveAttachmentCommand;
    private Command attachmentInfoCommand;
    /**
     * Provider id whose consent prompt is showing; accepting sets bit pendingIndex of setting 5.
     */
    private int pendingIndex;
    /**
     * When true, accepting the consent prompt continues with startFetch instead of startSetup;
     * openAccount passes true.
     */
    private boolean returnToBack;
    /**
     * Accept and decline of the consent prompt, created anew by showPendingDialog.
     */
    private Command acceptCommand;
    private Command declineCommand;
    /**
     * Consent prompt screen; routeEvent reopens it for state 273 and onCommand drops it after an
     * answer.
     */
    private MenuScreen pendingScreen;
    /**
     * When true, accept and decline end the login flow through cancelRequest; showPendingDialog
     * resets it to false.
     */
    private boolean skipPrompt = false;
    /**
     * OK command of the dialog handleNotification shows for a notification from an unknown
     * provider; pendingAddress holds that provider number as text for onCommand.
     */
    private Command sendAgainCommand;
    private String pendingAddress;

    /**
     * Result of openScreen for that dialog; onCommand sends the user to the main screen when the
     * login dialog is closed while it is set, and clears it on every panel answer.
     */
    private boolean awaitingPopup;
    /**
     * Fields of the attachment save and info screens, kept static: the file-name field and the
     * save and cancel commands from showSaveDialog, and the close command and return screen from
     * showAttachmentInfo. onCommand matches the commands by identity, so each new dialog replaces
     * them.
     */
    private static ScreenItem searchField = null;
    private static Command searchCommand;
    private static Command cancelSearchCommand;
    private static Command closeCommand;
    private static Screen pendingAttachment;

    /**
     * True until the first full exitApp pass, which does the one-time hand-off to AppController.
     */
    private static boolean needsInit = true;
    /**
     * Guards startLinker so the contact linker thread is started at most once.
     */
    private static boolean workerStarted = false;

    /**
     * Monitor for initDone: initController sets the flag and calls notify, and waitForInit waits
     * on it.
     */
    private final Object initLock = new Object();

    private boolean initDone = false;

    /**
     * Registers itself as Navigator.instance and as the static instance, initializes MailUtils,
     * applies the settings for -1, then gives all nine MenuScreen font slots the same default
     * font.
     */
    public MailController(Display display, MIDlet midlet, boolean estbool) {
        Navigator.instance = this;
        this.display = display;
        instance = this;
        Navigator.midlet = midlet;

        // Initializes mail subsystem
        MailUtils.init();
        MailUtils.applySettings(-1, true);

        Font mediumBoldSans = emailapp.util.MailUtils.getDefaultFont();
        MenuScreen.setFonts(mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans, mediumBoldSans);
    }

    /**
     * Drops every per-session screen and helper so the next session starts from nothing;
     * mainScreen, overlayNotice and state are left alone. The message and action screens get their
     * commands and items cleared before their references go, then Navigator cleanup runs if
     * needed, the screen cache is emptied and the VM is asked to collect. It always returns 0.
     */
    private int clearSession() {
        this.messageEditor = null;
        this.screenController = null;
        if (this.messageScreen != null) {
            this.messageScreen.resetCommands(false);
            this.messageScreen.clearItems();
        }
        this.messageScreen = null;
        if (this.actionScreen != null) {
            this.actionScreen.resetCommands(false);
            this.actionScreen.clearItems();
        }
        this.actionScreen = null;
        this.folderScreen = null;
        this.confirmDialog = null;
        this.currentPanel = null;
        this.currentForm = null;
        this.messageView = null;
        this.pendingText = null;
        this.setOverlayListener(null);
        this.messageComposer = null;
        this.loginScreen = null;

        if (Navigator.needsCleanup()) {
            Navigator.instance.cleanup();
        }

        ScreenManager.clearCache();

        System.gc();
        return 0;
    }

    /**
     * Runs a full mail check through a new ScreenController on the current mailbox unless only a
     * status refresh is wanted, setting 9 equals 1, or Navigator reports busy; in those cases it
     * only asks the session to refresh. Example: startApp passes mbxStatusOnly true and always
     * gets the refresh; action 4108 passes false and gets the check when setting 9 is not 1 and
     * nothing is busy.
     */
    public final void confirmSend(boolean tranNoQueue, boolean promptUser, boolean mbxStatusOnly) {
        if (!mbxStatusOnly && MailUtils.getSetting((short) 9) != 1 && !Navigator.isBusy()) {
            ScreenController runner;
            (runner = new ScreenController(this)).checkMail(this.screen.currentMailbox(), true, promptUser);
            return;
        }
        this.screen.refresh(true, promptUser);
    }

    public final ScreenItem getOverlayNotice() {
        return this.overlayNotice;
    }

    /**
     * A listener set while the overlay is already shown gets NEWMAIL_ADD_OVERLAY at once, so a
     * screen built after the notice appeared still draws it; null only detaches.
     */
    public final void setOverlayListener(ActionHandler listener) {
        this.overlayListener = listener;
        if (this.overlayShown && listener != null) {
            this.overlayListener.handleAction("NEWMAIL_ADD_OVERLAY");
        }
    }

    /**
     * The flag is stored before the overlay item is added or removed so that a later
     * setOverlayListener call sees the right value; the current listener, if any, is told in the
     * same call.
     */
    private void setOverlayVisible(boolean show) {
        this.overlayShown = show;
        if (show) {
            MenuScreen.addOverlay(this.overlayNotice);
            if (this.overlayListener != null) {
                this.overlayListener.handleAction("NEWMAIL_ADD_OVERLAY");
                return;
            }
        } else {
            MenuScreen.removeOverlay(this.overlayNotice);
            if (this.overlayListener != null) {
                this.overlayListener.handleAction("NEWMAIL_REMOVE_OVERLAY");
            }
        }
    }

    /**
     * Applies a 4116 argument array: slots 1 and 2 are the Integer state and previous state, 3 the
     * current panel, 4 the saved extraArgs and 5 the Screen made current. The unboxing casts throw
     * on null entries, so callers must fill every slot.
     */
    private void restoreState(Object[] stateArgs) {
        this.state = (Integer) stateArgs[1];
        this.previousState = (Integer) stateArgs[2];
        this.currentPanel = (MenuScreen) stateArgs[3];
        this.extraArgs = (Object[]) stateArgs[4];
        Screen savedScreen;
        ScreenManager.setCurrent(savedScreen = (Screen) stateArgs[5]);
    }

    public final int getState() {
        return this.state;
    }

    public final int getPreviousState() {
        return this.previousState;
    }

    /**
     * Only undoes a panel: in state 265 it returns to the state under it, and any other state is
     * left as it is.
     */
    public final void restorePreviousState() {
        if (this.state == 265) {
            this.state = this.previousState;
        }
    }

    /**
     * Shows a panel and enters state 265. The state is saved only when leaving a non-overlay
     * state, so panels opened on top of each other all return to the same base. Example: in state
     * 268, two openScreen calls leave previousState at 268 and state at 265. State becomes 265
     * even when the panel was held back; the return value tells whether it was shown.
     */
    public final boolean openScreen(MenuScreen panel) {
        // Save current state before switching
        if (this.state != 265 && this.state != 278) {
            this.previousState = this.state;
        }
        this.currentPanel = panel;
        boolean screenShown = this.showPanelIfAllowed();
        this.state = 265;
        return screenShown;
    }

    private boolean showPanelIfAllowed() {
        // Showing is held back when the Short action of the saved arguments has bit 16384 set; the
        // panel stays in currentPanel and processArgs tries again while restoring.
        int transition = (this.extraArgs == null || (((Short) this.extraArgs[0]).shortValue() & 16384) == 0) ? 1 : 0;
        if (transition != 0) {
            // After a panel is shown the saved arguments are forgotten, except for the composer
            // actions 4097 to 4100, whose array processArgs reads again (slot 4) when restoring.
            if (this.extraArgs != null) {
                short action = ((Short) this.extraArgs[0]).shortValue();
                if (action != 4097 && action != 4098 && action != 4099 && action != 4100) {
                    this.extraArgs = null;
                }
            }
            Navigator.instance.show(this.currentPanel);
            return true;
        }
        return false;
    }

    public final void openMessage(String text, int viewMode, boolean clearOverlay) {
        // Shorthand for openMessageView with interaction -1 and the progress flag false.
        this.openMessageView(text, -1, false, clearOverlay);
    }

    /**
     * Shows the status view and enters state 278, saving the previous state under the same rule as
     * openScreen. setProgress runs on messageView after the view is built, so showMessageView has
     * to leave messageView set.
     */
    public final void openMessageView(String text, int interaction, boolean clearPanel, boolean clearOverlay) {
        if (this.state != 265 && this.state != 278) {
            this.previousState = this.state;
        }
        this.pendingText = text;
        this.showMessageView(clearOverlay);
        this.messageView.setProgress(clearPanel);
        this.state = 278;
    }

    /**
     * Puts pendingText on screen in one of three ways: inside the folder list when that is the
     * screen below, inside the message view builder when the message view (264) is below, or on a
     * new compact form. Only the new form is shown here through Navigator; the first two are
     * redrawn through the folder screen's refresh or the builder's showProgress. As in
     * showPanelIfAllowed, nothing happens when the saved action has bit 16384 set.
     */
    private void showMessageView(boolean clearOverlay) {
        int transition = (this.extraArgs == null || (((Short) this.extraArgs[0]).shortValue() & 16384) == 0) ? 1 : 0;
        if (transition != 0) {
            // && binds tighter than ||: the first case is state 268 with clearOverlay false, the
            // second a status view already shown over the folder list while folderScreen exists.
            if (!clearOverlay && this.state == 268 || this.state == 278 && this.previousState == 268 && this.folderScreen != null) {
                // Reuse the folder screen's form for the status text
                FolderScreen folderScreen = this.folderScreen;
                // The folder form is reset and its old status header unlinked before the new one
                // is appended, so the old status line is not left beside the new one.
                folderScreen.setFolder(folderScreen.folder);
                folderScreen.form.setCompact(true);
                folderScreen.form.reset();
                folderScreen.form.scrollEnabled = false;
                if (folderScreen.statusItem != null) {
                    folderScreen.statusItem.requestFocus();
                }
                folderScreen.form.appendItem(ScreenItem.newIcon(folderScreen.form, 1049344, null, true));
                if (folderScreen.textItem != null) {
                    folderScreen.form.unlinkItem(folderScreen.textItem);
                }
                folderScreen.textItem = ScreenItem.newHeader(folderScreen.form, (short) 0, this.pendingText);
                folderScreen.form.appendItem(folderScreen.textItem);
                folderScreen.refresh();
                this.currentForm = folderScreen.form;
                this.messageView = this.folderScreen.textItem;
                return;
            }
            // Same precedence as above: state 264 with clearOverlay false, or a status view
            // already over the message view while screenController exists.
            if (!clearOverlay && this.state == 264 || this.state == 278 && this.previousState == 264 && this.screenController != null) {
                // Reuse the message screen builder for the status text
                this.currentForm = this.screenController.showProgress(this.pendingText, this.messageScreen);
                this.messageView = this.screenController.getStatusItem();
                return;
            }
            // The toolbar form hides its title and uses a different icon; state 258 always gets
            // the plain form.
            boolean showToolbar = BaseController.hasToolbar() && this.state != 258;
            this.currentForm = new MenuScreen(this);
            this.currentForm.setCompact(true);
            this.currentForm.reset();
            this.currentForm.scrollEnabled = false;

            if (showToolbar) {
                this.currentForm.setTitleVisible(false);
                this.currentForm.appendItem(ScreenItem.newIcon(this.currentForm, 1115136, "", false));
            }
            if (!showToolbar) {
                this.currentForm.appendItem(ScreenItem.newIcon(this.currentForm, 1049344, "", true));
            }

            // messageView may still belong to an earlier form; it is unlinked before being
            // replaced.
            if (this.messageView != null) {
                this.currentForm.unlinkItem(this.messageView);
            }
            this.messageView = ScreenItem.newHeader(this.currentForm, (short) 0, this.pendingText);
            this.currentForm.appendItem(this.messageView);
            Navigator.instance.show(this.currentForm);
        }
    }

    /**
     * Records the current state as the one handleEvent returns to.
     */
    public final void markPreviousState() {
        this.previousState = this.state;
    }

    public final void keepPreviousState() {
        this.previousState = this.state;
    }

    /**
     * -1 stands for the screen in use: the current state, or the state under an overlay. Example:
     * state 278 over 264 routes 264 and reopens the message view.
     */
    private void dispatchShortCommand(short cmd) {
        if (cmd == -1) {
            if (this.state != 265 && this.state != 278) {
                cmd = (short) this.state;
            } else {
                cmd = (short) this.previousState;
            }
        }
        routeEvent(cmd, this.screen.currentMailbox());
    }

    /**
     * Returns to the state under the current overlay, or to state itself when nothing was saved;
     * source is passed on as the mailbox worker that some cases inspect.
     */
    public final void handleEvent(Object source) {
        routeEvent(this.previousState == -1 ? this.state : this.previousState, (MailboxWorker) source);
    }

    /**
     * Reopens the screen belonging to a state code. Codes not listed, such as 265, 277 or 278, do
     * nothing; the break after cases 257, 264 and 274 ends the switch the same way a return would.
     */
    private void routeEvent(int event, MailboxWorker worker) {
        switch (event) {
            case 256:
                this.showInbox();
                return;
            // 257 is the account login flow: an existing editor is resumed, otherwise startFetch
            // builds one.
            case 257:
                if (this.messageEditor != null) {
                    this.state = 257;
                    this.messageEditor.finish(false);
                    break;
                }
                this.startFetch(true, true, true);
                return;
            // 258 is the account setup flow (see showRetry).
            case 258:
                this.showRetry();
                return;
            // Every composer state goes back to the composer, which restores its own mode in
            // sendComposed.
            case 259:
            case 260:
            case 261:
            case 262:
            case 272:
                this.sendComposed((String[]) null, false);
                return;
            // Reopens the message view, or the message list when its builder reports closed;
            // nothing happens without both the screen and its builder.
            case 264:
                if (this.messageScreen != null && this.screenController != null) {
                    this.state = 264;
                    if (this.screenController.isClosed()) {
                        Navigator.instance.processArgs(Navigator.messageArgs(""));
                        break;
                    }
                    Navigator.instance.show(this.messageScreen);
                }
                return;
            // A worker that still has a folder list goes back to it with status text 243;
            // otherwise the main screen is shown.
            case 268:
                if (worker != null && worker.getStore() != null) {
                    Navigator.instance.processArgs(Navigator.messageArgs(LanguageStrings.getString(243)));
                    return;
                }
                this.showInbox();
                return;
            // 273 is the consent prompt from showPendingDialog.
            case 273:
                if (this.pendingScreen != null) {
                    this.openScreen(this.pendingScreen);
                }
                return;
            // Builds a login editor from the current account record: slot 0 is the provider id, 5
            // the user, 7 the saved-password flag, 17 the domain and 19 the sync mode, where "all"
            // turns on the delete-on-delivery argument (the slots saveMessageDraft writes).
            case 274: {
                this.state = 274;
                int index;
                String[] mboxData;
                int mboxID = Integer.parseInt((mboxData = MailUtils.getAccount(index = MailUtils.currentAccount()))[0]);
                boolean deleteOnDelivery = "all".equals(mboxData[19]);
                this.messageEditor = new MessageEditor(
                        Integer.parseInt(mboxData[0]),
                        MailUtils.accountLabel(mboxData, ScreenManager.getContext()),
                        mboxData[5],
                        MailUtils.getPassword(mboxData),
                        mboxData[8],
                        mboxData[17],
                        mboxData[7].equals("1"),
                        true,
                        false,
                        false,
                        index,
                        null,
                        null, this,
                        !MailUtils.isRestricted(mboxID),
                        deleteOnDelivery);
                this.messageEditor.finish(false);
                break;
            }
            case 276:
                this.moveMessage(worker);
                return;
            default:
                break;
        }
    }

    public final void setCurrentDisplay(Displayable displayable) {
        this.display.setCurrent(displayable);
    }

    /**
     * Returns to the main screen: disconnects the session, drops all session screens and enters
     * state 256. The first call only constructs MainScreen; later calls reuse it through show.
     */
    private void showInbox() {
        if (this.screen != null) {
            this.screen.disconnect();
        }
        this.clearSession();
        this.state = 256;
        if (this.mainScreen == null) {
            this.mainScreen = new MainScreen(null, this);
            return;
        }
        this.mainScreen.show();
    }

    /**
     * Reacts to new mail for the account at index msgID, with numUpdates accounts in all,
     * updateType the text to show and sender the text for the overlay notice. With
     * forceScreenUpdate it always opens something: a notice over the main screen for several
     * accounts, or the new-mail dialog for one. Otherwise the state decides: the main screen is
     * rebuilt, busy flows are left alone, an open new-mail dialog is replaced, and other screens
     * get the dialog when a worker is given. Last it may replace the overlay notice and redraw.
     */
    public final void afterMessageUpdate(MailboxWorker mbx, int msgID, int numUpdates, String updateType,
                                         String sender, boolean forceScreenUpdate, boolean enableNotifications) {
        boolean hasTransitioned = false;
        // Account field 3 is the settings id passed to applySettings below.
        int mboxID = Integer.parseInt(MailUtils.getAccountField(msgID, 3));

        if (forceScreenUpdate) {
            // For several accounts, state 256 is set first so openScreen saves 256 as
            // previousState under the notice.
            if (numUpdates > 1) {
                // Several accounts have new mail: show a notice over the main screen
                this.state = 256;
                Object[] oldArgs = Navigator.mainArgs();
                MailUtils.applySettings(-1, false);
                hasTransitioned = this.openScreen(ScreenController.createNotice(1114672, updateType, this, oldArgs));
            } else {
                MailUtils.selectAccount(msgID);
                MailUtils.applySettings(mboxID, false);
                hasTransitioned = this.openComposer(null, updateType, forceScreenUpdate);
            }
        } else {
            switch (this.state) {
                case 256:
                    if (MailUtils.hasListener(this.mainScreen)) {
                        this.showInbox();
                    }
                    break;
                case 257:
                case 258:
                case 259:
                case 260:
                case 261:
                case 262:
                case 272:
                case 274:
                case 278:
                    break;
                // A new-mail dialog already open is replaced by a fresh one for this account;
                // other panels are left alone.
                case 265:
                    if (mbx != null && this.currentPanel == this.confirmDialog) {
                        MailUtils.selectAccount(msgID);
                        MailUtils.applySettings(mboxID, false);
                        hasTransitioned = this.openComposer(mbx, updateType, forceScreenUpdate);
                    }
                    break;
                default:
                    if (mbx != null) {
                        hasTransitioned = this.openComposer(mbx, updateType, forceScreenUpdate);
                    }
                    break;
            }
        }

        if (enableNotifications) {
            MailUtils.setPendingCount(0);
        }

        // The overlay is only for the mailbox currently open, and only when the screen, or the
        // screen under a panel, is past the states 256 to 258. Example: state 265 over 268
        // qualifies; 265 over 256 does not.
        if (sender != null && mbx != null && this.screen.currentMailbox().getKey().compareTo(mbx.getKey()) == 0
                && this.state > 258 && (this.state != 265 || this.previousState > 258)) {
            // The old notice is taken off the overlay before the reference is replaced, otherwise
            // the old item would stay in the overlay list.
            this.setOverlayVisible(false);
            this.overlayNotice = ScreenItem.newIcon(null, MailUtils.providerIcon(mboxID), sender, true);

            // Without a new screen, redisplay the current one so the notice is visible
            if (!hasTransitioned) {
                this.setOverlayVisible(true);
                Navigator.instance.show(ScreenManager.getCurrent());
            }
        }

        Navigator.updateDisplay();
    }

    /**
     * Asks for confirmation through a new ScreenController, passing whether field 19 of the
     * current account is "all".
     */
    public final void deleteMessage(Object source) {
        boolean deleteFromMbox = false;
        if (MailUtils.getAccountField(MailUtils.currentAccount(), 19).compareTo("all") == 0) {
            deleteFromMbox = true;
        }
        ScreenController controller;
        (controller = new ScreenController(this)).confirmDelete(source, deleteFromMbox);
    }

    /**
     * The dialog commands are created fresh each time; onCommand matches them by identity.
     */
    private boolean openComposer(MailboxWorker mbx, String updateType, boolean forceRefresh) {
        // Builds and opens the new-mail dialog with updateType as text. Its tag carries mbx, so
        // onCommand can tell a dialog for a known worker (confirm returns through handleEvent,
        // cancel refreshes through editItem) from one without (confirm goes to the main screen,
        // cancel to startFetch).
        this.confirmCommand = new Command(LanguageStrings.getString(217), Command.SCREEN, 1);
        this.cancelCommand = new Command(LanguageStrings.getString(219), Command.SCREEN, 1);

        String[] mboxData;
        int mboxID;
        // Branded providers switch MenuScreen to kind 2 and set their title before the dialog is
        // built.
        if (MailUtils.hasBranding(mboxID = Integer.parseInt((mboxData = MailUtils.getAccount(MailUtils.currentAccount()))[0]))) {
            MenuScreen.setDefaultKind((short) 2);
            String providerKey = mboxData[0];
            MailUtils.currentAccount();
            MenuScreen.setTitle(MailUtils.brandingFor(providerKey));
        }

        this.confirmDialog = ScreenController.createDialog(updateType, this.cancelCommand, this.confirmCommand, this, 1049600, false, true, false);

        // With forceRefresh, state 256 is set just before openScreen, so previousState becomes 256
        // and confirming returns to the main screen through handleEvent and routeEvent.
        if (forceRefresh) {
            this.state = 256;
        }
        this.confirmDialog.reset();
        this.confirmDialog.setTag(mbx);

        return this.openScreen(this.confirmDialog);
    }

    /**
     * Blocks the caller until initController has run and returns at once afterwards. An interrupt
     * ends the wait silently.
     */
    public final void waitForInit() {
        synchronized (this.initLock) {
            if (!initDone) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Starts or resumes the login for the current account. It returns false when there is no
     * current account, or when state is already 257 and the direct-login test did not apply; true
     * means a login step was started. isSynchronous only decides whether the VM is asked to
     * collect afterwards.
     */
    private boolean startFetch(boolean isSynchronous, boolean ensureMainMsgBox, boolean asyncMode) {
        int mbxID;
        String[] mboxData;
        if ((mboxData = MailUtils.getAccount(mbxID = MailUtils.currentAccount())) == null) {
            return false;
        }

        int messageID = Integer.parseInt(mboxData[0]);
        boolean isOutgoing = "1".equals(MailUtils.getProviderField(messageID, (short) 7));
        boolean isOutboxEmpty = MailUtils.checkAccount(mbxID);
        boolean isOnHold = mboxData[7].equals("1");
        boolean noPassword = emailapp.util.MailUtils.isEmpty(MailUtils.getPassword(mboxData));
        boolean mboxIsEmpty = (MailUtils.toInt(mboxData[14], 0) & 2) != 0;
        // Direct login without an editor, only for non-async callers: the account has field 7 "1"
        // (the saved-password flag) and either the provider's field 7 is "1" and a password is
        // stored, or it is not and checkAccount returns true.
        if (!asyncMode && (isOnHold && isOutgoing && !noPassword || isOnHold && !isOutgoing && isOutboxEmpty)) {
            // Bit 2 of account field 14 sends the user to setup after clearing field 1; otherwise
            // the stored password is used to log in. Example: field 14 "1", which saveMessageDraft
            // writes for new accounts, gives 1 & 2 = 0 and a login; "3" gives setup.
            if (mboxIsEmpty) {
                MailUtils.setAccountField(mbxID, 1, "", true);
                Navigator.instance.processArgs(Navigator.chainArgs(this.extraArgs, Navigator.setupArgs()));
                if (isSynchronous) {
                    System.gc();
                }
                return true;
            }
            this.screen.selectMessage(mbxID, MailUtils.getPassword(mboxData), LanguageStrings.getString(LanguageStrings.LOGGING_IN), null);
            return true;
        }

        // Outside state 257 a new editor is built from the account fields and finished; in 257 the
        // running flow is kept.
        if (this.state != 257) {
            boolean deleteOnDelivery = "all".equals(mboxData[19]);
            this.messageEditor = new MessageEditor(messageID,
                    MailUtils.accountLabel(mboxData, ScreenManager.getContext()),
                    mboxData[5],
                    MailUtils.getPassword(mboxData),
                    mboxData[8],
                    mboxData[17],
                    mboxData[7].equals("1"),
                    true,
                    false,
                    false,
                    mbxID,
                    null,
                    null,
                    this,
                    !MailUtils.isRestricted(messageID),
                    deleteOnDelivery);
            this.state = 257;
            this.messageEditor.finish(false);

            if (isSynchronous) {
                System.gc();
            }
            return true;
        }

        if (isSynchronous) {
            System.gc();
        }
        return false;
    }

    /**
     * Opens account setup in state 258; handleStateChange with 4113 first drops the main screen.
     * With a current account the editor is filled from its fields; otherwise the session is
     * stopped and an empty editor is built for provider destinationMbxID, which showRetry passes
     * as -1.
     */
    public final void startSetup(int destinationMbxID, Object isAdaptiveStr) {
        this.handleStateChange(this.state, 4113, true);
        this.state = 258;

        int mbxId;
        String[] mboxData;
        if ((mboxData = MailUtils.getAccount(mbxId = MailUtils.currentAccount())) != null) {
            int mboxID = Integer.parseInt(mboxData[0]);
            boolean deleteOnDelivery = "all".equals(mboxData[19]);
            // Account field 3 is the settings id, as in openAccount.
            MailUtils.applySettings(Integer.parseInt(mboxData[3]), false);
            this.messageEditor = new MessageEditor(Integer.parseInt(mboxData[0]),
                    MailUtils.accountLabel(mboxData, ScreenManager.getContext()),
                    mboxData[4],
                    mboxData[5],
                    MailUtils.getPassword(mboxData),
                    mboxData[8],
                    mboxData[17],
                    mboxData[9],
                    mboxData[7].equals("1"),
                    false,
                    false,
                    true,
                    mbxId,
                    null,
                    null,
                    this,
                    !MailUtils.isRestricted(mboxID),
                    deleteOnDelivery);
            this.messageEditor.finish(false);
            return;
        }

        this.screen.stop(false);
        boolean deleteAfterSend = false;
        boolean deleteOnDelivery = "all".equals(MailUtils.defaultSyncMode());
        // Only a real provider id can pass the restricted test; -1 keeps deleteAfterSend false.
        if (destinationMbxID > -1) {
            deleteAfterSend = !MailUtils.isRestricted(destinationMbxID);
        }
        this.messageEditor = new MessageEditor(
                destinationMbxID,
                MailUtils.providerLabel((short) destinationMbxID, ScreenManager.getContext()),
                "",
                "",
                "",
                MailUtils.providerServer(destinationMbxID),
                true,
                false,
                false,
                true,
                -1,
                null,
                null, this,
                deleteAfterSend,
                deleteOnDelivery);
        this.messageEditor.finish(false);
    }

    /**
     * Resumes an existing account editor in state 258, or starts setup from scratch.
     */
    private void showRetry() {
        if (this.messageEditor != null) {
            this.state = 258;
            this.messageEditor.finish(false);
            return;
        }
        this.startSetup(-1, null);
    }

    public final void setReplyHandler(FolderScreen form) {
        this.folderScreen = form;
    }

    /**
     * Goes back to the composer, setting the state from its mode: 1 gives 261, 2 gives 262, 3
     * gives 260, 4 to 7 give 272, anything else 259, mirroring the mapping in
     * showAttachmentEditor. The composer is shown only when addAttachments accepts e_ccBcc.
     */
    public final void sendComposed(String[] e_ccBcc, boolean fromFileBrowser) {
        if (this.messageComposer != null) {
            short localSendType;
            if ((localSendType = this.messageComposer.getMode()) == 1) {
                this.state = 261;
            } else if (localSendType == 2) {
                this.state = 262;
            } else if (localSendType == 3) {
                this.state = 260;
            } else if (localSendType != 4 && localSendType != 5 && localSendType != 6 && localSendType != 7) {
                this.state = 259;
            } else {
                this.state = 272;
            }
            if (this.messageComposer.addAttachments(e_ccBcc, fromFileBrowser)) {
                this.messageComposer.setFocus((short) 0);
                this.messageComposer.show();
            }
        } else {
            // No message is being written (the stored texts opened from a message): back there.
            this.show(this.currentArgs());
        }
    }

    /** The stored-text editor is closed: back to the message being written. */
    public final void showPrevious(Object target) {
        this.sendComposed((String[]) null, true);
    }

    /** A stored text was deleted (or not): back to the message being written. */
    public final void navigateBack(Object target) {
        this.sendComposed((String[]) null, true);
    }

    /**
     * Rebuilds the folder list for the worker's current folder. With checkServer it only reloads
     * an existing folder screen, and only when state is 268, the screen shows the same folder name
     * and its mode is 0. Without it, it enters 268, closes any old folder screen and loads a new
     * one at the store's selected index. Nothing happens when there is no current folder.
     */
    public final void openMessageForm(Object mbx, boolean checkServer) {
        ImapCapabilities caps;
        if ((caps = ((MailboxWorker) mbx).getCurrentFolder()) != null) {
            if (checkServer) {
                if (this.state == 268 && this.folderScreen != null) {
                    FolderScreen folderScreen = this.folderScreen;
                    if (folderScreen.folder.name.equals(caps.name) && folderScreen.mode == 0) {
                        MessageStore messageStore;
                        folderScreen.load(caps, caps.getStore().size(), (messageStore = caps.getStore()).selectedIndex);
                        folderScreen.refresh();
                    }
                    return;
                }
            } else {
                this.state = 268;
                if (this.folderScreen != null) {
                    this.folderScreen.close();
                }
                this.folderScreen = new FolderScreen(mbx, this);
                MessageStore messageStore;
                int selectedIndex = (messageStore = caps.getStore()).selectedIndex;
                this.folderScreen.load(caps, caps.getStore().size(), selectedIndex);
                this.folderScreen.refresh();
            }
        }
    }

    /**
     * Selects the current folder in the worker's list. When the list is marked dirty it returns
     * true without changing screens; otherwise, when a folder and list exist, it also returns to
     * the message list, and it returns false.
     */
    public final synchronized boolean sendOrQueue(Object mbx) {
        ItemList localItemList;
        if ((localItemList = ((MailboxWorker) mbx).getStore()) != null && localItemList.dirty) {
            localItemList.select(((MailboxWorker) mbx).getCurrentFolder().name);
            return true;
        }

        ImapCapabilities caps;
        if ((caps = ((MailboxWorker) mbx).getCurrentFolder()) != null && localItemList != null) {
            localItemList.select(caps.name);
            Navigator.instance.processArgs(Navigator.messageArgs(null));
        }
        return false;
    }

    /**
     * Opens the composer, only for the composer states 259 to 262 and 272. Example: 262 gives send
     * type 2, passes the selected message key and uses the reply prefix; 260 gives type 3 with the
     * forward prefix; 259 gives type 0 with no key and an empty prefix. Nothing happens without a
     * current mailbox, a selected folder and its store.
     */
    private void showAttachmentEditor(Object[] commandArgs, Object item, int eventType) {
        if (eventType >= 259 && eventType <= 262 || eventType == 272) {
            int sendType = 0;
            if (eventType == 261) {
                sendType = 1;
            } else if (eventType == 262) {
                sendType = 2;
            } else if (eventType == 260) {
                sendType = 3;
            } else if (eventType == 272) {
                sendType = 4;
            }

            MailboxWorker mbx;
            ImapCapabilities caps;
            if ((mbx = this.screen.currentMailbox()) != null && (caps = mbx.getStore().getSelected()) != null) {
                MessageStore messageStore = caps.getStore();
                if (messageStore != null) {
                    String messageKey = messageStore.keyAt(messageStore.selectedIndex);
                    // The composer's own dialogs (discard, remove recipients) go back to it through
                    // handleEvent, which reads previousState.
                    this.state = this.previousState = eventType;
                    boolean restricted = false;
                    String providerText;
                    if (!emailapp.util.MailUtils.isEmpty(providerText = MailUtils.getAccountField(MailUtils.currentAccount(), 0))) {
                        restricted = MailUtils.isRestricted(Integer.parseInt(providerText));
                    }
                    // Slot 4 true means the existing composer is shown again as it was; the flag
                    // is reset so the next request builds a new one. The processArgs restore path
                    // and showLoginDialog set it.
                    if ((Boolean) commandArgs[4]) {
                        commandArgs[4] = new Boolean(false);
                    } else {
                        String forwardPrefix = LanguageStrings.getString(134);
                        String replyPrefix = LanguageStrings.getString(153);
                        // An old composer is disposed before a new one is built.
                        if (this.messageComposer != null) {
                            this.messageComposer.dispose();
                            this.messageComposer = null;
                            System.gc();
                        }
                        this.messageComposer = new MessageComposer(
                                commandArgs,
                                caps,
                                eventType != 259 ? messageKey : null,
                                (short) sendType,
                                eventType != 261 && eventType != 262 ? eventType == 260 ? forwardPrefix : "" : replyPrefix,
                                item,
                                this, restricted);
                    }
                    this.messageComposer.show();
                }
            }
        }
    }

    /**
     * Shows the worker's folder list, using status text 243 when text is empty.
     */
    public final void showItemMessage(Object mbx, String text) {
        showPanelFor(((MailboxWorker) mbx).getStore(), mbx, emailapp.util.MailUtils.isEmpty(text) ? LanguageStrings.getString(243) : text);
    }

    /**
     * Shows the selected folder, loading it from the server the first time. Online folders of kind
     * -23 go to openMessageForm; a folder that is not loaded only updates an existing folder
     * screen; otherwise the folder screen is rebuilt. An empty store not tried yet requests a page
     * through navigateMessage with text as status; a store with messages, or one already tried, is
     * shown directly.
     */
    private void showPanelFor(ItemList localItemList, Object mbx, String text) {
        // A session with no folders (the gateway request that removed an account) leads back to
        // the account list, as routeEvent does for it.
        if (localItemList == null) {
            this.showInbox();
            return;
        }

        ImapCapabilities caps;
        if ((caps = localItemList.getSelected()) == null) {
            return;
        }

        if (!caps.offline && caps.kind == -23) {
            this.openMessageForm(mbx, false);
            return;
        }

        MessageStore messageStore;
        if ((messageStore = caps.getStore()) == null) {
            return;
        }

        // State 268 is set before the early return below, so an in-place update also counts as the
        // folder list.
        this.state = 268;

        // A folder that is not loaded only updates the existing folder screen, if there is one.
        if (!caps.loaded && this.folderScreen != null) {
            this.folderScreen.update(localItemList);
            this.folderScreen.refresh();
            return;
        }

        // From 268 to 268 this clears the panel and status form references but does not mark icons
        // dirty.
        this.handleStateChange(this.state, 268, false);

        if (this.folderScreen != null) {
            this.folderScreen.close();
        }
        this.folderScreen = new FolderScreen(mbx, this);
        this.folderScreen.setFolder(caps);

        // Load the folder once when the store has no messages yet
        if (!messageStore.hasMessages() && messageStore.loadAttempts < 1) {
            // loadAttempts makes this a single try per store; a later call with a still empty
            // store falls through and shows it as it is.
            messageStore.loadAttempts++;
            String anchor = "";
            // pageMode 201 pages backward from the previous page and 202 forward from the next;
            // without either, the next page is the neighbour when there is one, else the previous.
            boolean backwardSearch = messageStore.pageMode() == 201;
            boolean forwardSearch = messageStore.pageMode() == 202;
            MessageStore adjacentStore = backwardSearch ? messageStore.previousPage
                    : !forwardSearch && messageStore.nextPage == null ? messageStore.previousPage : messageStore.nextPage;
            boolean paging = backwardSearch || forwardSearch;

            // The anchor is the last key of the previous page or the first key of the next page,
            // and the store is emptied so the new page fills it. Example: backward with a previous
            // page of 20 keys anchors on the key at index 19.
            if (paging && adjacentStore != null) {
                messageStore.anchorKey = anchor = backwardSearch ? adjacentStore.keyAt(adjacentStore.size() - 1) : adjacentStore.keyAt(0);
                messageStore.anchorPosition = adjacentStore.positionOf(anchor);
                messageStore.forward = forwardSearch;
                messageStore.reset(0);
            }
            // A store with no neighbour is set as the folder's store again, except in pageMode
            // 203.
            if (adjacentStore == null && messageStore.pageMode() != 203) {
                caps.setStore(messageStore);
            }
            // An empty folder list outside paging resets account field 11, the new-mail count
            // written by updateMessageCount, to "0".
            if (localItemList.getKeys().length == 0 && !paging) {
                MailUtils.setAccountField(MailUtils.currentAccount(), 11, "0", true);
            }

            // Outside paging the direction is the opposite of the store's forward flag and the
            // anchor is whatever anchorKey holds; in paging the direction is true for backward and
            // the anchor is the one computed above.
            if (messageStore.pageMode() != 202 && messageStore.pageMode() != 201) {
                BaseController session = this.screen;
                boolean loadForward = !messageStore.forward;
                caps.touch();
                session.navigateMessage(loadForward, caps, messageStore.anchorKey, text);
                return;
            }
            BaseController session = this.screen;
            caps.touch();
            session.navigateMessage(paging ? backwardSearch : true, caps, anchor, text);
            return;
        }

        if (this.folderScreen == null) {
            this.folderScreen = new FolderScreen(mbx, this);
        }
        MessageStore store;
        int selectedIndex = (store = caps.getStore()).selectedIndex;
        this.folderScreen.load(caps, caps.getStore().size(), selectedIndex);
        this.folderScreen.refresh();
    }

    public final void moveMessage(Object mbx) {
        ScreenController controller;
        (controller = new ScreenController(this)).moveMessage(mbx, false);
    }

    /**
     * Starts a download of the named attachment of the selected message. Files over 307200 bytes
     * (300 KB) get a notice instead, and the calling thread sleeps 3 s while it is on screen; no
     * download happens. An empty store returns to the message list, and a null or unnamed file
     * does nothing.
     */
    public final void downloadAttachment(FileInfo fileObj) {
        if (fileObj != null && fileObj.size > 307200) { // 300 KB limit
            this.openScreen(ScreenController.createNotice(1114672, LanguageStrings.getFormattedString(327, new String[]{String.valueOf(300)}), this, this.currentArgs()));
            ScreenManager.serviceRepaints();
            try {
                Thread.sleep(3000L);
                return;
            } catch (Exception e) {
                return;
            }
        }

        MailboxWorker mbx = this.screen.currentMailbox();
        ItemList localItemList = null;
        if (mbx != null) {
            localItemList = mbx.getStore();
        }
        if (localItemList == null) {
            return;
        }

        ImapCapabilities caps;
        if ((caps = localItemList.getSelected()) == null) {
            return;
        }

        MessageStore messageStore;
        if ((messageStore = caps.getStore()) == null) {
            return;
        }

        if (!messageStore.hasMessages()) {
            Navigator.instance.processArgs(Navigator.messageArgs(null));
            return;
        }

        String messageKey = messageStore.keyAt(messageStore.selectedIndex);
        if (fileObj != null && !emailapp.util.MailUtils.isEmpty(fileObj.name)) {
            // The request goes out with offset 0 and the selected message's key; the status text
            // given here is fixed English.
            this.screen.fetchAttachment(0, 1248, messageKey, "Downloading attachment, please wait.", messageStore, fileObj);
            return;
        }
    }

    /**
     * Shows the actions for one attachment, or goes straight to the save dialog when the
     * attachment named by the current arguments is found and its type code is not 1. Both ways set
     * state 264, so returning through routeEvent reopens the message view.
     */
    private void showAttachmentPicker(String selfID) {
        // The previous action menu is emptied before a new one is built.
        if (this.actionScreen != null) {
            this.actionScreen.clearItems();
            this.actionScreen = null;
            System.gc();
        }

        FileInfo fileObj;
        if ((fileObj = this.findPendingAttachment()) != null && fileObj.getTypeCode() != 1) {
            this.state = 264;
            this.showSaveDialog();
            return;
        }

        this.actionScreen = new MenuScreen(this, (byte) 0);
        this.actionScreen.reset();
        // The two commands are created once and reused, so onCommand can compare them by
        // identity.
        if (this.saveAttachmentCommand == null) {
            this.saveAttachmentCommand = this.actionScreen.createCommand(LanguageStrings.getString(227));
        }
        if (this.attachmentInfoCommand == null) {
            this.attachmentInfoCommand = this.actionScreen.createCommand(LanguageStrings.getString(228));
        }
        this.actionScreen.setDefaultSlot(MenuScreen.SLOT_MENU);
        this.actionScreen.addCommand(this.saveAttachmentCommand);
        this.actionScreen.addCommand(this.attachmentInfoCommand);
        this.actionScreen.setBackCommand(MenuScreen.backCommand);

        // The item shows selfID, the value passed in slot 1 of action 4122.
        ScreenItem nameItem = ScreenItem.newImage(this.actionScreen, selfID);
        this.actionScreen.appendItem(nameItem);

        this.state = 264;
        Navigator.instance.show(this.actionScreen);
    }

    /**
     * Sends a composed message through the session. The status text is string 2, or 5 in state
     * 272, and is skipped for internal sends. With saveSent the selected message's key is passed
     * as the sent name, otherwise an empty one. Nothing happens when the worker has no current
     * folder or the folder has no store.
     */
    public final void sendComposedAll(
            String[] e_to, String e_cc, String e_bcc, String[] e_attachments,
            String[] e_subject, String[] e_body, Object mbx, boolean saveSent, int replyMode,
            String[] attachmentPaths, String[] attachmentNames, String[] attachmentTypes, boolean isInternal) {
        ImapCapabilities caps = ((MailboxWorker) mbx).getCurrentFolder();
        String s = LanguageStrings.getString(2);
        if (this.state == 272) {
            s = LanguageStrings.getString(5);
        }

        if (caps == null) {
            return;
        }

        MessageStore messageStore;
        if ((messageStore = caps.getStore()) != null) {
            if (!isInternal) {
                this.openMessage(s, -1, false);
            }
            BaseController session = this.screen;
            String sentName;
            if (saveSent) {
                sentName = messageStore.keyAt(messageStore.selectedIndex);
            } else {
                sentName = "";
            }
            session.sendMessage(sentName, e_to, e_cc, e_bcc, e_subject, e_body, replyMode, attachmentPaths, attachmentNames, attachmentTypes, isInternal);
        }
    }

    /**
     * Hands the account details to the session's openSession with false in the fifth place;
     * saveMessageDraft and onCommand call it with true.
     */
    public final void forwardReply(String accountKey, String server, String login, int provider, boolean isReply, String previousUser, String userId, String options) {
        this.screen.openSession(accountKey, server, login, provider, false, isReply, previousUser, userId, options);
    }

    /**
     * Shows string 250 when connecting and 249 otherwise, then tells the session.
     */
    public final void setConnected(boolean connected) {
        this.openMessage(LanguageStrings.getString(connected ? 250 : 249), -1, false);
        this.screen.setConnected(connected);
    }

    /**
     * Returns a copy of the array with field 20 of the current account, trimmed, added at the end.
     * Example: {a, b} gives {a, b, field20}; null gives a one-element array.
     */
    private static String[] appendSignature(String[] either) {
        int length;
        String[] newTo = new String[length = either == null ? 1 : either.length + 1];
        if (length > 1) {
            System.arraycopy(either, 0, newTo, 0, either.length);
        }
        newTo[newTo.length - 1] = MailUtils.getAccountField(MailUtils.currentAccount(), 20).trim();
        return newTo;
    }

    /**
     * Shows the sending status, puts the subject into the session's status text and sends; with
     * hasSignature the e_bcc array gets account field 20 appended through appendSignature.
     */
    public final void composeMail(String[] e_attachments, String e_attach_names, String e_attach_types,
                                  String[] e_to, String[] e_cc, String[] e_bcc, String e_subject,
                                  boolean hasSignature) {
        this.openMessage(LanguageStrings.getString(LanguageStrings.SENDING), -1, false);
        this.screen.setStatusText(e_subject);
        this.screen.sendMail(e_attachments, e_attach_names, e_attach_types, e_cc,
                hasSignature ? appendSignature(e_bcc) : e_bcc);
    }

    /**
     * Same steps as composeMail, with statusMsg as status text and the session's composeMailAlt.
     */
    public final void composeMailAlt(String[] to, String[] cc, String[] bcc, String subject, String body,
                                     String from, String inReplyTo, String[] paths, String[] names,
                                     String statusMsg, String replyTo, boolean hasSignature) {
        this.openMessage(LanguageStrings.getString(LanguageStrings.SENDING), -1, false);
        this.screen.setStatusText(statusMsg);
        this.screen.composeMailAlt(to, cc, hasSignature ? appendSignature(bcc) : bcc, subject, body, from, inReplyTo, null, replyTo);
    }

    /**
     * Same steps as composeMail, with statusMsg as status text and the session's composeMail.
     */
    public final void composeMailSimple(String[] to, String[] cc, String[] bcc, String subject, String body,
                                        String[] attachments, String from, String inReplyTo,
                                        String statusMsg, String replyTo, boolean hasSignature) {
        this.openMessage(LanguageStrings.getString(LanguageStrings.SENDING), -1, false);
        this.screen.setStatusText(statusMsg);
        this.screen.composeMail(to, cc, hasSignature ? appendSignature(bcc) : bcc, subject, body, from, inReplyTo, replyTo);
    }

    /**
     * Same steps as composeMail, with statusMsg as status text and the session's
     * composeMailSimple.
     */
    public final void composeMailBcc(String[] to, String[] cc, String[] bcc, String subject, String body,
                                     String[] attachments, String from, String inReplyTo,
                                     String statusMsg, String replyTo, boolean hasSignature) {
        this.openMessage(LanguageStrings.getString(LanguageStrings.SENDING), -1, false);
        this.screen.setStatusText(statusMsg);
        this.screen.composeMailSimple(to, cc, hasSignature ? appendSignature(bcc) : bcc, subject, body, null, from, inReplyTo, replyTo);
    }

    /**
     * Fetches messages of the selected folder again. The marked messages are used when there are
     * any and showRetry is false; otherwise only the selected one. Example: three marked keys with
     * showRetry false fetch those three and clear the marks; showRetry true fetches just the
     * selected key and keeps the marks. Afterwards the store's changed flag is reset and the
     * overlay hidden.
     */
    public final void reloadFolder(boolean showRetry, boolean showMsg) {
        MailboxWorker mbx;
        ImapCapabilities caps;
        MessageStore messageStore;
        if ((mbx = this.screen.currentMailbox()) != null && (caps = mbx.getStore().getSelected()) != null
                && (messageStore = caps.getStore()) != null) {
            int selectedIndex = messageStore.selectedIndex;
            String[] markIDs = messageStore.getSelected();
            if (!showRetry && markIDs != null) {
                // The marks are cleared as soon as they are taken, before the fetch is requested.
                messageStore.clearSelection();
            } else {
                markIDs = new String[]{messageStore.keyAt(selectedIndex)};
                (new String[1])[0] = messageStore.keyAt(selectedIndex);
            }
            this.openMessage(LanguageStrings.getString(244), -1, showMsg);
            BaseController session = this.screen;
            caps.touch();
            session.fetchMessages(caps, markIDs);
            if (messageStore.changed) {
                messageStore.changed = false;
            }
            if (this.overlayNotice != null) {
                this.setOverlayVisible(false);
            }
        }
    }

    /**
     * Queues command 1 for a set of messages: an explicit selfID wins, then the marked messages,
     * then the selected one. The status is string 241 for several and 240 for one; an empty marked
     * array shows and queues nothing.
     */
    public final void markAs(Object mbx, String selfID) {
        ImapCapabilities caps;
        if ((caps = ((MailboxWorker) mbx).getCurrentFolder()) == null) {
            return;
        }

        MessageStore messageStore;
        if ((messageStore = caps.getStore()) != null) {
            String[] markIDs = messageStore.getSelected();
            if (!emailapp.util.MailUtils.isEmpty(selfID)) {
                markIDs = new String[]{selfID};
            } else if (markIDs == null) {
                markIDs = new String[1];
                markIDs[0] = messageStore.keys[messageStore.selectedIndex];
            }
            if (markIDs != null && markIDs.length > 0) {
                this.openMessage(LanguageStrings.getString(markIDs.length > 1 ? 241 : 240), -1, false);
                ((MailboxWorker) mbx).queueCommand(1, markIDs);
            }
        }
    }

    /**
     * Same as markAs but on the worker's offline box, queueing command 15 with status 244.
     */
    public final void markWithCode(Object mbx, String selfID) {
        ImapCapabilities caps;
        if ((caps = ((MailboxWorker) mbx).getOfflineBox()) == null) {
            return;
        }

        MessageStore messageStore;
        if ((messageStore = caps.getStore()) != null) {
            String[] markIDs = messageStore.getSelected();
            if (!emailapp.util.MailUtils.isEmpty(null)) {
                markIDs = new String[]{null};
            } else if (markIDs == null) {
                markIDs = new String[1];
                markIDs[0] = messageStore.keys[messageStore.selectedIndex];
            }
            if (markIDs != null && markIDs.length > 0) {
                this.openMessage(LanguageStrings.getString(244), -1, false);
                ((MailboxWorker) mbx).queueCommand(15, markIDs);
            }
        }
    }

    /**
     * Gives the selected message read state 0 with the marking-unread text. In an online folder
     * the change is made locally, command 13 is queued on the given worker and the folder list is
     * shown. In an offline folder a state of 3 only goes back to 2; any other state asks the
     * session through applyFlag with flag false.
     */
    public final void toggleRead(Object mbx) {
        MailboxWorker mbxWorker;
        ImapCapabilities caps;
        MessageStore messageStore;
        if ((mbxWorker = this.screen.currentMailbox()) != null && (caps = mbxWorker.getStore().getSelected()) != null
                && (messageStore = caps.getStore()) != null) {
            if (!caps.offline) {
                String key = messageStore.keyAt(messageStore.selectedIndex);
                // The read state is changed locally at once, before the server command is queued.
                messageStore.readStates[messageStore.indexOf(key)] = 0;
                ((MailboxWorker) mbx).queueCommand(13, new String[]{key});
                this.showItemMessage(mbxWorker, LanguageStrings.getString(LanguageStrings.MARKING_UNREAD));
                return;
            }
            String key = messageStore.keyAt(messageStore.selectedIndex);
            if (messageStore.readStates[messageStore.indexOf(key)] == 3) {
                messageStore.readStates[messageStore.indexOf(key)] = 2;
                this.showItemMessage(mbxWorker, LanguageStrings.getString(LanguageStrings.MARKING_UNREAD));
                return;
            }
            this.applyFlag(caps, key, false, true);
        }
    }

    /**
     * Counterpart of toggleRead: online folders get read state 1 with command 13 and the
     * marking-read text; offline folders turn 3 into 2, else applyFlag runs with flag true.
     */
    public final void toggleFlag(Object mbx) {
        MailboxWorker mbxWorker;
        ImapCapabilities caps;
        MessageStore messageStore;
        if ((mbxWorker = this.screen.currentMailbox()) != null && (caps = mbxWorker.getStore().getSelected()) != null
                && (messageStore = caps.getStore()) != null) {
            if (!caps.offline) {
                String key = messageStore.keyAt(messageStore.selectedIndex);
                messageStore.readStates[messageStore.indexOf(key)] = 1;
                ((MailboxWorker) mbx).queueCommand(13, new String[]{key});
                this.showItemMessage(mbxWorker, LanguageStrings.getString(LanguageStrings.MARKING_READ));
                return;
            }
            String key = messageStore.keyAt(messageStore.selectedIndex);
            if (messageStore.readStates[messageStore.indexOf(key)] == 3) {
                messageStore.readStates[messageStore.indexOf(key)] = 2;
                this.showItemMessage(mbxWorker, LanguageStrings.getString(LanguageStrings.MARKING_READ));
                return;
            }
            this.applyFlag(caps, key, true, true);
        }
    }

    /**
     * Asks the session for the message body with the flag; the status text is shown only when
     * showRetry is true, and action 4102 passes false because it shows its own.
     */
    private void applyFlag(ImapCapabilities folder, String messageKey, boolean flag, boolean showRetry) {
        String msg = LanguageStrings.getString(flag ? LanguageStrings.MARKING_READ : LanguageStrings.MARKING_UNREAD);
        if (showRetry) {
            this.openMessage(msg, -1, false);
        }
        this.screen.fetchMessageBody(folder, messageKey, flag);
    }

    /**
     * Saves account details and decides what follows. A duplicate is refused with message 83. A
     * new account gets a fresh record; an existing one has its fields updated. needsLogin starts
     * true, is cleared only when both displayName and address are given, and is set again when
     * user or domain changed with a source given. Without a login, setup state 258 returns to the
     * main screen or reconnects, and folder state 268 updates the worker's address.
     */
    public final void saveMessageDraft(int accountIndex, String displayName, String address, String user, String domain,
                                       String password, boolean savePassword, Object source, int provider,
                                       boolean syncAll, boolean fromSetup) {
        boolean addrChanged = false;
        boolean syncModeChanged = false;
        // The session is stopped before any field changes.
        this.screen.stop(false);

        if (accountIndex == -1) {
            accountIndex = MailUtils.currentAccount();
        }

        String[] mboxData = MailUtils.getAccount(accountIndex);
        boolean isNewAccount = false;
        boolean needsLogin = true;
        String oldUser = "";
        boolean wasConnected;
        if (mboxData == null) {
            // Slots this method does not write stay null.
            mboxData = new String[34];
            isNewAccount = true;
            wasConnected = false;
        } else {
            wasConnected = "1".equals(mboxData[18]);
        }
        String[] mboxOptions = MailUtils.getProvider(provider);
        boolean keepsPassword = "1".equals(mboxOptions[7]);

        // The duplicate test runs before anything is written.
        if (MailUtils.isDuplicate(user, provider, accountIndex, domain)) {
            this.screen.showMessage(LanguageStrings.getString(83), false);
            return;
        }

        if (isNewAccount) {
            int atIndex;
            if ((atIndex = user.indexOf("@")) != -1 && atIndex < user.length() && provider != 27) {
                user = user.substring(0, atIndex);
            }
            String syncMode = syncAll ? "all" : "off";
            mboxData[4] = emailapp.util.MailUtils.isEmpty(displayName) ? user : displayName;
            mboxData[7] = savePassword ? "1" : "0";
            mboxData[5] = user;
            mboxData[12] = "";
            mboxData[20] = "";
            mboxData[21] = "0";
            mboxData[22] = "0";
            mboxData[23] = "0";
            mboxData[24] = "0";
            mboxData[25] = mboxOptions[14];
            mboxData[26] = LanguageStrings.getString(LanguageStrings.NEW_ACCOUNT_LABEL);
            mboxData[19] = syncMode;
            if (emailapp.util.MailUtils.isEmpty(address)) {
                // An empty address is built from user, domain and provider (see
                // buildSenderAddress).
                mboxData[9] = buildSenderAddress(user, domain, provider);
            } else {
                mboxData[9] = address;
            }
            mboxData[27] = "";
            mboxData[28] = "";
            mboxData[1] = "";
            mboxData[8] = "";
            mboxData[3] = mboxOptions[2];
            mboxData[2] = mboxOptions[1];
            mboxData[0] = Integer.toString(provider);
            mboxData[17] = domain == null ? "" : domain;
            mboxData[14] = String.valueOf(1);
            // The password is stored only when the user asked to save it and the provider's field
            // 7 is "1"; otherwise an empty string is stored.
            MailUtils.addAccount(mboxData, savePassword & keepsPassword ? password : "");
            this.screen.createAccount(mboxData, accountIndex);
        } else {
            if (domain == null) {
                domain = "";
            }
            // User and domain are compared as one string. Example: user "bob" with domain "@x.org"
            // against stored "bob" and "@x.org" is unchanged; a new domain counts as a changed
            // address.
            addrChanged = !(user + domain).equals(mboxData[5] + mboxData[17]);
            boolean passwordChanged = !password.equals(MailUtils.getPassword(mboxData));
            syncModeChanged = syncAll != "all".equals(mboxData[19]);
            if (addrChanged) {
                oldUser = mboxData[5];
            }
            // Both names given means only display name and address are edited: empty values are
            // filled in (address from user and domain, display name from address) and no login is
            // needed.
            if (displayName != null && address != null) {
                if (emailapp.util.MailUtils.isEmpty(address)) {
                    address = buildSenderAddress(user, domain, Integer.parseInt(mboxData[0]));
                }
                if (emailapp.util.MailUtils.isEmpty(displayName)) {
                    displayName = address;
                }
                MailUtils.setAccountField(accountIndex, 4, displayName, false);
                MailUtils.setAccountField(accountIndex, 9, address, false);
                needsLogin = false;
            } else if (MailUtils.usesDefaultName(accountIndex)) {
                displayName = user;
                MailUtils.setAccountField(accountIndex, 4, displayName, false);
                if (emailapp.util.MailUtils.isEmpty(address) && provider != 0 && provider != 4) {
                    address = buildSenderAddress(user, domain, provider);
                    MailUtils.setAccountField(accountIndex, 9, address, false);
                }
            }
            MailUtils.setAccountField(accountIndex, 6, savePassword & keepsPassword ? password : "", false);
            MailUtils.setAccountField(accountIndex, 7, savePassword ? "1" : "0", false);
            MailUtils.setAccountField(accountIndex, 5, user, false);
            MailUtils.setAccountField(accountIndex, 17, domain, false);
            // A changed or unsaved password clears field 18, which this method reads as "was
            // connected", and stamps field 16 with the current time minus 1 ms.
            if (passwordChanged || !savePassword) {
                MailUtils.setAccountField(accountIndex, 18, "0", false);
                MailUtils.setAccountField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
            }
            if (addrChanged) {
                MailUtils.setAccountField(accountIndex, 18, "0", false);
            }
            // A changed user or domain with no names given, or with a source, resets the identity
            // fields, including field 20 that appendSignature reads, and forces a login.
            if (addrChanged && (displayName == null && address == null || source != null)) {
                MailUtils.setAccountField(accountIndex, 5, user, false);
                MailUtils.setAccountField(accountIndex, 17, domain, false);
                MailUtils.setAccountField(accountIndex, 4, user, false);
                address = buildSenderAddress(user, domain, provider);
                MailUtils.setAccountField(accountIndex, 9, address, false);
                MailUtils.setAccountField(accountIndex, 20, "", false);
                MailUtils.setAccountField(accountIndex, 27, "", false);
                MailUtils.setAccountField(accountIndex, 28, "", false);
                MailUtils.setAccountField(accountIndex, 1, "", false);
                needsLogin = true;
            }
            MailUtils.setAccountField(accountIndex, 6, savePassword && keepsPassword ? password : "", false);
            MailUtils.saveAccount(accountIndex);
        }

        // The login branch drops the main screen so it is built again later, and logs in with
        // string 251 for new accounts or the logging-in text otherwise.
        if (needsLogin) {
            MailUtils.removeListener(this.mainScreen);
            this.mainScreen = null;
            MailUtils.checkAccount(accountIndex);
            String details = isNewAccount ? LanguageStrings.getString(251) : LanguageStrings.getString(LanguageStrings.LOGGING_IN);
            // oldUser is empty unless the user or domain of an existing account changed.
            this.screen.selectMessage(accountIndex, password, details, oldUser);
            emailapp.util.MailUtils.markIconsDirty(false);
            System.gc();
            return;
        }

        // Without a login, in setup state 258 an unchanged address or new account returns to the
        // main screen, unless the account was connected and its sync mode changed, in which case
        // setConnected runs with the new mode. A changed address with a known old user reopens the
        // session under the old user.
        if (this.state == 258) {
            if (!addrChanged || isNewAccount) {
                if (wasConnected && syncModeChanged) {
                    Navigator.mainArgs();
                    this.setConnected(syncAll);
                    return;
                }
                // Navigator.mainArgs is built and processed, returning to the main screen.
                Navigator.instance.processArgs(Navigator.mainArgs());
                return;
            }
            if (mboxData == null) {
                Navigator.instance.processArgs(Navigator.mainArgs());
                return;
            }
            if (!emailapp.util.MailUtils.isEmpty(oldUser)) {
                this.screen.openSession(mboxData[10], mboxData[2], mboxData[8], Integer.parseInt(mboxData[0]), true, false, oldUser, mboxData[13], mboxData[28]);
                return;
            }
        } else if (this.state == 268) {
            ((MailboxWorker) source).address = address;
            Navigator.instance.processArgs(Navigator.messageArgs(null));
        }
    }

    /**
     * Builds an address from the user name and domain, falling back to the
     * provider's default domain when no domain is given.
     */
    private static String buildSenderAddress(String username, String domain, int service) {
        if (username == null) {
            username = "";
        }
        if (domain == null) {
            domain = "";
        }

        int atIndex;
        if ((atIndex = username.indexOf("@")) > -1) {
            username = username.substring(0, atIndex);
        }
        if (!emailapp.util.MailUtils.isEmpty(domain) && domain.indexOf("@") <= -1) {
            domain = "@" + domain;
        }
        return username + (emailapp.util.MailUtils.isEmpty(domain) ? MailUtils.providerServer(service) : domain);
    }

    /**
     * Passes a request's code to the status line, converted to a short by the session when there
     * is one. Without a status line nothing happens.
     */
    public final void handleResponse(String sCom_requestID, int sCom_errorCode, BaseResponse localBaseResponse, Object HTTPextraInfo) {
        if (this.messageView != null) {
            short status;
            if (this.screen != null) {
                status = this.screen.toShort(sCom_errorCode);
            } else {
                status = (short) sCom_errorCode;
            }
            this.messageView.update(status, sCom_requestID);
        }
    }

    /**
     * Finishes the account editor after setting state 0; an editor has to exist.
     */
    private void cancelRequest(boolean enableNotifications) {
        this.state = 0;
        this.messageEditor.finish(enableNotifications);
    }

    /**
     * Shows the consent prompt for provider msgID. State 273 is set before openScreen so
     * previousState becomes 273: routeEvent can reopen the prompt, and handleStateChange marks
     * icons dirty when setup (4113) starts from it. backToConnecting picks startFetch over
     * startSetup on accept.
     */
    public final void showPendingDialog(int msgID, boolean backToConnecting) {
        this.skipPrompt = false;
        this.returnToBack = backToConnecting;
        this.pendingIndex = msgID;

        this.acceptCommand = new Command(LanguageStrings.getString(LanguageStrings.ACCEPT), Command.SCREEN, 1);
        this.declineCommand = new Command(LanguageStrings.getString(LanguageStrings.DECLINE), Command.SCREEN, 1);

        String label = LanguageStrings.getString(LanguageStrings.PERMISSION_TITLE);

        this.state = 273;

        this.pendingScreen = ScreenController.createPrompt(label, null, this.acceptCommand,
                this.declineCommand, this, 1114673, true, true, true);
        this.pendingScreen.appendItem(ScreenItem.newSpacer(this.pendingScreen, 4, true));
        this.openScreen(this.pendingScreen);
    }

    /**
     * Shows details for the worker through a new ScreenController.
     */
    public final void openDetails(Object mbx) {
        ScreenController controller;
        (controller = new ScreenController(this)).showDetails(mbx);
    }

    /**
     * Refreshes the folder list: the selected folder is flagged for refresh and a load of the
     * first folder is requested with an empty anchor. Without a folder list it falls back through
     * showItemMessage to the main screen.
     */
    public final void editItem(Object mbx) {
        ItemList localItemList;
        if ((localItemList = ((MailboxWorker) mbx).getStore()) != null) {
            ImapCapabilities caps = localItemList.first();
            localItemList.getSelected().needsRefresh = true;
            BaseController session = this.screen;
            caps.touch();
            session.navigateMessage(false, caps, "", LanguageStrings.getString(LanguageStrings.REFRESHING));
            return;
        }
        this.showItemMessage(mbx, LanguageStrings.getString(243));
    }

    /** Finds the attachment of the selected message named by the current screen arguments. */
    private FileInfo findPendingAttachment() {
        // Slot 1 of the current arguments is the attachment name. The selected message's
        // attachment vector is searched by FileInfo.name and the last match wins; any exception on
        // the way, such as no mailbox or folder, yields null.
        FileInfo matchingFile = null;
        Object[] newArgs;
        String pendingChoice = (String) (newArgs = this.currentArgs())[1];

        try {
            MailboxWorker mbx = this.screen.currentMailbox();
            ItemList localItemList = null;
            if (mbx != null) {
                localItemList = mbx.getStore();
            }
            ImapCapabilities caps;
            MessageStore messageStore = (caps = localItemList.getSelected()).getStore();
            String messageKey = messageStore.keyAt(messageStore.selectedIndex);
            Vector[] attachmentLists = messageStore.attachments;
            int messageIndex = messageStore.indexOf(messageKey);

            for (int i = 0; i < attachmentLists[messageIndex].size(); i++) {
                String storedName;
                if ((storedName = ((FileInfo) attachmentLists[messageIndex].elementAt(i)).name).equals(pendingChoice)) {
                    matchingFile = (FileInfo) attachmentLists[messageIndex].elementAt(i);
                }
            }
        } catch (Exception e) {
        }
        return matchingFile;
    }

    /**
     * Shows path, size and download notes of an attachment on its own screen. It is made current
     * directly, not through openScreen, so state is unchanged; the close command and the screen to
     * return to are kept in statics for onCommand. A null file gives an empty text.
     */
    public final void showAttachmentInfo(FileInfo fileObj, Screen parentScreen) {
        MenuScreen infoScreen;
        (infoScreen = new MenuScreen(this, (byte) 0)).setCompact(false);
        infoScreen.setTitleVisible(false);
        closeCommand = new Command(LanguageStrings.getString(212), Command.BACK, 1);
        pendingAttachment = parentScreen;
        String infoText;
        if (fileObj == null) {
            infoText = "";
        } else {
            String text = LanguageStrings.getString(120) + ":\n";
            text = text + fileObj.path + "\n";

            if (fileObj.getTypeCode() == 1) {
                String sizeLabel = text + LanguageStrings.getString(326) + ":\n";
                text = sizeLabel + emailapp.util.MailUtils.formatSize((long) fileObj.size) + "\n";
            } else {
                String sizeLabel = text + LanguageStrings.getString(326) + ":\n";
                text = sizeLabel + emailapp.util.MailUtils.formatSize((long) fileObj.size) + "\n";
            }

            // Downloadable files get string 122 only when their type code is 1; files that cannot
            // be downloaded get string 121.
            if (fileObj.isDownloadable()) {
                if (fileObj.getTypeCode() == 1) {
                    text = text + LanguageStrings.getString(122) + "\n";
                }
            } else {
                text = text + LanguageStrings.getString(121) + "\n";
            }
            infoText = text;
        }
        infoScreen.addItem(ScreenItem.newLabel(infoScreen, infoText, false, false, -1, false, 0, false), true);
        infoScreen.setBackCommand(closeCommand);
        ScreenManager.setCurrent(infoScreen);
        infoScreen.relayout();
    }

    /**
     * Restores the display after pauseApp, or otherwise starts the application. Starting writes
     * the init marker before loading stored data and deletes it only after the main screen has
     * been requested, so a start that dies in between leaves the marker and the next start wipes
     * every record store (see markInitStore).
     */
    public final int exitApp() {
        if (this.restorePending) {
            Displayable saved = this.savedDisplayable;
            this.setCurrentDisplay(saved);
            this.restorePending = false;
            this.savedDisplayable = null;
            return 0;
        }

        markInitStore();
        try {
            MailUtils.load();
        } catch (Exception e) {
            // A failed load wipes all stores, and a failed wipe aborts the start with an
            // exception. The second load is not guarded, so a second failure propagates.
            if (!clearAllRecordStores()) {
                throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
            }
            markInitStore();
            MailUtils.load();
        }

        String[] connections;
        // listConnections(true) lists only connections with input waiting, so the flag means a
        // push connection has pending input.
        if ((connections = PushRegistry.listConnections(true)) != null && connections.length > 0) {
            this.hasPushConnections = true;
        }
        Navigator.instance.processArgs(Navigator.mainArgs());

        // Only the first pass releases the AppController lock (if nothing released it before),
        // starts the linker and waits for AppController's thread to end before cleaning it up.
        if (needsInit) {
            needsInit = false;
            synchronized (AppController.lock) {
                if (!AppController.released) {
                    AppController.released = true;
                    AppController.lock.notify();
                }
            }
            try {
                this.startLinker();
                // join waits for AppController's thread to finish before its cleanup runs; an
                // interrupt skips the cleanup and the reset of the thread reference.
                AppController.thread.join();
                AppController.cleanup();
                AppController.thread = null;
            } catch (InterruptedException e) {}
            ScreenManager.serviceRepaints();
        }

        try {
            // Deleting the marker marks this start as finished; a missing marker is ignored.
            RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
        } catch (Exception e) {
        }

        this.startLinker();
        return 0;
    }

    /** Starts the contact linker thread only once. */
    private synchronized void startLinker() {
        // The flag is set before the thread starts, so repeated calls start a single
        // ContactEmailLinker.
        if (!workerStarted) {
            workerStarted = true;
            Thread linkerThread;
            (linkerThread = new Thread(new ContactEmailLinker())).start();
        }
    }

    /**
     * Saves MailUtils data, starts the worker thread that unregisters the transport, clears any
     * pending display restore and asks the session for a status-only refresh.
     */
    public final int startApp() {
        MailUtils.save();

        // The thread runs this object's run, which recognises it as workerThread.
        this.workerThread = new Thread(this);
        this.workerThread.start();

        this.savedDisplayable = null;
        this.restorePending = false;
        this.confirmSend(true, true, true);

        return 0;
    }

    /**
     * The worker thread unregisters the transport with the numbers initController registered it
     * with and clears its own reference; any other thread runs Navigator's run.
     */
    public final void run() {
        if (Thread.currentThread() == this.workerThread) {
            if (this.transport != null) {
                this.transport.unregister(2, 3721);
            }
            this.workerThread = null;
            return;
        }
        super.run();
    }

    /**
     * Remembers what is on screen and clears the display; the next exitApp call puts it back.
     */
    public final int pauseApp() {
        this.savedDisplayable = this.display.getCurrent();
        Displayable show = null;
        this.setCurrentDisplay(show);
        this.restorePending = true;
        return 0;
    }

    /**
     * Runs once: creates the session controller, creates the shared Account when none exists,
     * registers the transport and wakes a thread waiting in waitForInit. Later calls return 0 at
     * once.
     */
    public final int initController() {
        synchronized (initLock) {
            if (initDone) {
                return 0;
            }
            initDone = true;

            // Initialize core transport and callback
            this.screen = new ImapSessionController(this);

            if (Navigator.account == null) {
                Navigator.account = new Account();
            }

            this.transport = new TransportHandler(this, Navigator.account);
            this.transport.register(2, "", "", 3721);

            // initDone is already true here, so callers arriving later do not wait at all.
            initLock.notify();
            return 0;
        }
    }

    /**
     * Main entry for navigation requests; objects[0] is the Short action code and the other slots
     * depend on it. While Navigator restores, the screen of the current state is shown again and
     * the new arguments are dropped; otherwise they become extraArgs and the action runs. The
     * method is synchronized and several actions re-enter it through Navigator.instance, which is
     * this controller.
     */
    public final synchronized int processArgs(Object[] objects) {
        // Each action clears the overlay listener; the screen it opens registers again if it wants
        // the new-mail overlay.
        this.setOverlayListener(null);
        short action = (Short) objects[0];

        // Account field 11 equal to "0" means no pending count, so the overlay is hidden; for the
        // folder list (4096) only when the selected folder is cached.
        if ("0".equals(MailUtils.getAccountField(MailUtils.currentAccount(), 11))) {
            if (action == 4096) {
                boolean cacheAvail = false;
                MailboxWorker worker;
                ImapCapabilities caps;
                if ((worker = this.screen.currentMailbox()) != null && worker.getStore() != null
                        && (caps = worker.getStore().getSelected()) != null) {
                    cacheAvail = caps.cached;
                }
                if (cacheAvail) {
                    this.setOverlayVisible(false);
                }
            } else {
                this.setOverlayVisible(false);
            }
        }

        // Restore path: a panel (265), a non-empty status view (278), a composer state 259 to 262
        // reusing its composer through slot 4, or setup (258). Other states, and composer states
        // without a current mailbox, go on to handle the new arguments.
        if (Navigator.instance.isRestoring()) {
            if (this.state == 265 && this.currentPanel != null) {
                this.showPanelIfAllowed();
                return 0;
            }
            if (this.state == 278 && !emailapp.util.MailUtils.isEmpty(this.pendingText)) {
                this.showMessageView(false);
                return 0;
            }
            if (this.state != 259 && this.state != 261 && this.state != 262 && this.state != 260) {
                if (this.state == 258) {
                    this.showRetry();
                    return 0;
                }
            } else {
                // Slot 4 true makes showAttachmentEditor show the existing composer instead of
                // building one.
                this.extraArgs[4] = new Boolean(true);
                MailboxWorker worker;
                if ((worker = this.screen.currentMailbox()) != null) {
                    switch ((Short) this.extraArgs[0]) {
                        case 4097:
                            this.showAttachmentEditor(this.extraArgs, worker, 259);
                            break;
                        case 4098:
                            this.showAttachmentEditor(this.extraArgs, worker, 261);
                            break;
                        case 4099:
                            this.showAttachmentEditor(this.extraArgs, worker, 262);
                            break;
                        case 4100:
                            this.showAttachmentEditor(this.extraArgs, worker, 260);
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
            }
        }

        // Saved before dispatch: showPanelIfAllowed reads the action bits from it, and the restore
        // path above reuses it.
        this.extraArgs = objects;

        // Actions 4108, 4112 and 4115 run before waitForInit.
        if (action == 4108) {
            this.confirmSend(true, false, false);
            return 0;
        }
        if (action == 4112) {
            this.setOverlayVisible(false);
            this.handleStateChange(this.state, action, true);
            if (this.mainScreen != null) {
                this.mainScreen.close();
            }
            this.showInbox();
            return 0;
        }
        if (action == 4115) {
            this.openScreen(ScreenController.createSettings(this, true));
            return 0;
        }

        // Every action below uses the session, so it waits for initController.
        this.waitForInit();

        MailboxWorker worker = this.screen.currentMailbox();
        if (action == 4103) {
            boolean savePassword = (Boolean) objects[4];
            String user = (String) objects[1];
            String domain = "";
            int atIndex;
            if ((atIndex = user.indexOf("@")) > -1) {
                domain = user.substring(atIndex, user.length());
                user = user.substring(0, atIndex);
            }
            MailUtils.removeListener(this.mainScreen);
            if (!this.startFetch(true, true, false)) {
                // Slots 3, 7 and 8 are unboxed here, so a 4103 array has to carry Integer and
                // Boolean objects there.
                int provider = (Integer) objects[3];
                this.saveMessageDraft(((Integer) objects[7]).intValue(), null, null, user, domain, (String) objects[2],
                        savePassword, null, provider, ((Boolean) objects[8]).booleanValue(), true);
            }
            this.handleStateChange(this.state, action, false);
        } else if (action == 4096) {
            if (worker != null) {
                this.handleStateChange(this.state, action, true);
                String selfID = (String) objects[1];
                if (worker.hasNewMail()) {
                    this.setOverlayVisible(true);
                }
                this.showPanelFor(worker.getStore(), worker, emailapp.util.MailUtils.isEmpty(selfID) ? LanguageStrings.getString(243) : selfID);
                this.setReconnecting(false);
                this.updateStatus(false, "by login successful");
            }
        } else if (action >= 4097 && action <= 4100) {
            // 4097 to 4100 open the composer in states 259, 261, 262 and 260; 4101 below opens it
            // in 272.
            this.handleStateChange(this.state, action, true);
            if (worker != null) {
                switch ((Short) objects[0]) {
                    case 4097:
                        this.showAttachmentEditor(objects, worker, 259);
                        break;
                    case 4098:
                        this.showAttachmentEditor(objects, worker, 261);
                        break;
                    case 4099:
                        this.showAttachmentEditor(objects, worker, 262);
                        break;
                    case 4100:
                        this.showAttachmentEditor(objects, worker, 260);
                        break;
                    default:
                        break;
                }
            }
        } else if (action == 4101) {
            if (worker != null) {
                this.handleStateChange(this.state, action, true);
                this.showAttachmentEditor(objects, worker, 272);
            }
        } else if (action == 4107) {
            // 4107 opens the folder picker with [1] the arguments to return to and [2] its data;
            // state 277 is set first so openScreen keeps it as previousState.
            MailboxWorker mbx = this.screen.currentMailbox();
            Object[] oldArgs = (Object[]) objects[1];
            Object[] data = (Object[]) objects[2];
            this.state = 277;
            int index = MailUtils.currentAccount();
            ScreenController controller = new ScreenController(this);
            this.openScreen(controller.createFolderPicker(controller, index, mbx, null, oldArgs, data));
        } else if (action == 4102) {
            // 4102 shows the selected message, with objects[1] the direction: 1 loads the next
            // part, -1 the previous part, and other values show what is held.
            try {
                this.handleStateChange(this.state, action, true);
                short direction = (Short) objects[1];
                MailboxWorker mbx = this.screen.currentMailbox();
                MailboxWorker current = this.screen.currentMailbox();
                ItemList list = null;
                if (current != null) {
                    list = current.getStore();
                }
                ImapCapabilities caps;
                MessageStore messageStore;
                if (list != null && (caps = list.getSelected()) != null && (messageStore = caps.getStore()) != null) {
                    if (!messageStore.hasMessages()) {
                        Navigator.instance.processArgs(Navigator.messageArgs(null));
                    } else {
                        String key = messageStore.keyAt(messageStore.selectedIndex);
                        // A null item means nothing is held for this key, and a fetch is requested
                        // below.
                        ItemData info = messageStore.getItem(key);
                        boolean fetching = false;
                        // updateSeenState returning false means the body is being fetched; true
                        // means it is ready and is read from the store again.
                        if (info == null) {
                            BaseController session = this.screen;
                            caps.touch();
                            messageStore.positionOf(key);
                            if (!session.updateSeenState(0, 1248, caps, key, true, messageStore)) {
                                fetching = true;
                            } else {
                                info = messageStore.getItem(key);
                            }
                        } else if (direction == 1) {
                            // Fetch the next part of the message
                            info.direction = 1;
                            BaseController session = this.screen;
                            // The offset is the columnWidths entry just past the visible part.
                            // Example: row 2 and visibleCount 3 give columnWidths[5].
                            int offset = info.columnWidths[info.visibleCount - 1 + info.row + 1];
                            caps.touch();
                            messageStore.positionOf(key);
                            session.updateSeenState(offset, 1248, caps, key, false, messageStore);
                            fetching = true;
                        } else if (direction == -1) {
                            // Fetch the previous part of the message
                            int length = info.columnWidths.length;
                            info.direction = -1;
                            BaseController session = this.screen;
                            // The previous part starts at columnWidths[row - 1] when there are
                            // more than two entries, else at 0. Example: row 3 gives
                            // columnWidths[2].
                            int offset = length > 2 ? info.columnWidths[info.row - 1] : 0;
                            caps.touch();
                            messageStore.positionOf(key);
                            session.updateSeenState(offset, 1248, caps, key, false, messageStore);
                            fetching = true;
                        }

                        // Read state 0 is unread. Online folders are marked read locally and
                        // command 13 is queued; offline folders ask the session through applyFlag
                        // unless a fetch is already running, and stay unread here so the marking
                        // status is shown below.
                        boolean isUnread = messageStore.readStates[messageStore.indexOf(key)] == 0;
                        if (isUnread && !caps.offline) {
                            messageStore.readStates[messageStore.indexOf(key)] = 1;
                            mbx.queueCommand(13, new String[]{key});
                            isUnread = false;
                        } else if (isUnread && !fetching) {
                            this.applyFlag(caps, key, true, false);
                        }

                        // Offline read state 2 becomes 3 once the message is viewed; toggleRead
                        // and toggleFlag turn 3 back into 2.
                        if (messageStore.readStates[messageStore.indexOf(key)] == 2) {
                            messageStore.readStates[messageStore.indexOf(key)] = 3;
                        }

                        // State 264 is set whether the view or a status text ends up on screen, so
                        // a status view later returns to the message view.
                        this.state = 264;
                        String targetAddr = messageStore.getSender(key);
                        String subject = messageStore.getSubject(key);

                        boolean usePrevForm;
                        // The existing view is reused only for the same message key and only when
                        // its builder is not closed and reports complete; otherwise it is rebuilt,
                        // keeping the old font size and releasing images first.
                        if (usePrevForm = this.messageScreen != null && this.screenController != null) {
                            usePrevForm = this.screenController.getKey().equals(key);
                        }

                        if (!usePrevForm || this.screenController.isClosed() || !this.screenController.isComplete()) {
                            short fontSize = this.screenController != null ? this.screenController.fontSize : (short) 0;
                            this.screenController = null;
                            this.messageScreen = null;
                            ScreenManager.releaseImages();
                            System.gc();
                            this.screenController = new ScreenController(this);
                            this.screenController.fontSize = fontSize;
                            this.messageScreen = this.screenController.createMessageScreen(key, targetAddr, subject, mbx, fetching, messageStore);
                            System.gc();
                        }

                        // A status text wins while a fetch or a mark is pending; the view itself
                        // is shown once nothing is pending.
                        if (fetching) {
                            this.openMessage(LanguageStrings.getString(245), -1, false);
                        } else if (isUnread) {
                            this.openMessage(LanguageStrings.getString(LanguageStrings.MARKING_READ), -1, false);
                        } else if (usePrevForm && this.screenController.isComplete()) {
                            Navigator.instance.show(this.messageScreen);
                        } else {
                            int length = info.length;
                            int accountIndex = MailUtils.currentAccount();
                            int providerId = 0;
                            String providerText;
                            if (!emailapp.util.MailUtils.isEmpty(providerText = MailUtils.getAccountField(accountIndex, 0))) {
                                providerId = Integer.parseInt(providerText);
                            }
                            // The flags tell the builder whether this is the first part (row 0)
                            // and the last one. Example: total 5, row 3 and visibleCount 2 give 2
                            // - 1 + 3 = 4 = total - 1, so the part is the last.
                            this.messageScreen = this.screenController.updateMessageScreen(info.row == 0, info.direction, info.children,
                                    info.visibleCount - 1 + info.row == info.total - 1, length, providerId, caps.kind, this.messageScreen);
                            Navigator.instance.show(this.messageScreen);
                        }
                    }
                }
            } catch (Throwable t) {
                // Only OutOfMemoryError gets an alert; any other Throwable from this action is
                // dropped.
                if (t instanceof OutOfMemoryError) {
                    this.openScreen(ScreenController.createAlert(1114674, LanguageStrings.getString(94), this, Navigator.messageArgs("")));
                    System.gc();
                }
            }
        } else if (action == 4122) {
            // 4122 shows the attachment actions for the name in objects[1].
            this.handleStateChange(this.state, action, true);
            this.showAttachmentPicker((String) objects[1]);
        } else if (action == 4109) {
            // 4109 rebuilds the folder list for the current mailbox.
            MailboxWorker mbx = this.screen.currentMailbox();
            this.openMessageForm(mbx, false);
        } else if (action == 4105) {
            // 4105 routes to the state code in objects[1]; -1 means the screen in use (see
            // dispatchShortCommand).
            this.dispatchShortCommand((short) ((Integer) objects[1]).intValue());
        } else if (action == 4116) {
            // 4116 restores a saved state array (see restoreState).
            this.restoreState(objects);
        } else if (action == 4106) {
            // 4106 returns to the login flow.
            this.dispatchShortCommand((short) 257);
        } else if (action == 4114) {
            // 4114 ends the session and shows the main screen again through a nested processArgs.
            this.screen.disconnect();
            this.clearSession();
            this.state = 256;
            Navigator.instance.processArgs(Navigator.mainArgs());
        }
        return 0;
    }

    /**
     * Clears what the coming action replaces; oldState is the current state and newState the
     * action code. Icons are marked dirty when leaving the main screen, or a status over it, for
     * anything but 4112; when 4112 comes from a state other than 256; or when setup (4113) starts
     * from the consent prompt panel. Example: 256 to 4096 marks them, 268 to 4096 does not.
     */
    private void handleStateChange(int oldState, int newState, boolean enableNotifications) {
        if ((oldState == 256 || oldState == 278 && this.previousState == 256) && newState != 4112
                || (oldState != 256 || oldState == 278 && this.previousState != 256) && newState == 4112
                || oldState == 265 && this.previousState == 273 && newState == 4113) {
            emailapp.util.MailUtils.markIconsDirty(enableNotifications);
            System.gc();
        }

        // Clean up UI components
        if (oldState != 265 && newState != 4111) {
            // Both branches clear the panel, so currentPanel survives only action 4111.
            this.currentPanel = null;
        } else if (newState != 4111) {
            this.currentPanel = null;
        }
        // The status form is kept when leaving a status view (278) or for action 4110.
        if (oldState != 278 && newState != 4110) {
            this.currentForm = null;
            this.messageView = null;
            this.pendingText = null;
        }
        this.setOverlayListener(null);

        // Clean up state-specific resources
        switch (newState) {
            // The folder screen (folderScreen) is kept for 4096; 4112 also drops it together with
            // the overlay notice and the confirm dialog.
            case 4096:
                // 4096 drops the login editor, composer and message view but keeps the folder
                // screen.
                this.messageEditor = null;
                MailUtils.removeListener(this.mainScreen);
                this.setOverlayListener(null);
                this.messageComposer = null;
                this.screenController = null;
                if (this.messageScreen != null) {
                    this.messageScreen.resetCommands(false);
                    this.messageScreen.clearItems();
                }
                this.messageScreen = null;
                break;
            // Opening a message disposes the composer.
            case 4102:
                if (this.messageComposer != null) {
                    this.messageComposer.dispose();
                }
                this.messageComposer = null;
                break;
            // Login and setup drop the main screen so showInbox builds a new one.
            case 4103:
            case 4113:
                MailUtils.removeListener(this.mainScreen);
                this.mainScreen = null;
                break;
            // 4112 drops everything tied to the open account, including the overlay notice and the
            // new-mail dialog.
            case 4112:
                if (this.folderScreen != null) {
                    this.folderScreen.close();
                }
                this.folderScreen = null;
                this.messageEditor = null;
                if (this.messageComposer != null) {
                    this.messageComposer.dispose();
                }
                this.messageComposer = null;
                this.screenController = null;
                if (this.messageScreen != null) {
                    this.messageScreen.resetCommands(false);
                    this.messageScreen.clearItems();
                }
                this.messageScreen = null;
                this.confirmDialog = null;
                this.overlayNotice = null;
                break;
            default:
                break;
        }
        if (Navigator.needsCleanup()) {
            Navigator.instance.cleanup();
        }

        System.gc();
    }

    /**
     * Returns format string 196 for exactly one and 197 for more, filled with a newline or space
     * separator and the count; zero or negative counts give "". Example: (3, true) fills 197 with
     * {"\n", "3"}.
     */
    private static String buildFormatString(int count, boolean newLine) {
        if (count > 0) {
            String[] args = {newLine ? "\n" : " ", Integer.toString(count)};
            return LanguageStrings.getFormattedString(count == 1 ? 196 : 197, args);
        }
        return "";
    }

    /**
     * Updates account field 11 with a new-mail count and commits. For providers other than 2 and 3
     * the count adds to the stored one; for 2 and 3 it replaces it. A count of zero or less resets
     * it to 0. Example: stored 4 and new 3 give 7, or 3 for provider 2; new -1 gives 0.
     */
    private static final synchronized int updateMessageCount(int u_mbxID, int newCount) {
        String[] cs;
        int currentCount = MailUtils.toInt((cs = MailUtils.getAccount(u_mbxID))[11], 0);
        if ((short) Integer.parseInt(cs[0]) != 2 && (short) Integer.parseInt(cs[0]) != 3) {
            MailUtils.setAccountField(u_mbxID, 11, Integer.toString(newCount > 0 ? currentCount + newCount : 0), true);
        } else {
            MailUtils.setAccountField(u_mbxID, 11, Integer.toString(newCount > 0 ? newCount : 0), true);
        }
        MailUtils.commit("");
        return u_mbxID;
    }

    /**
     * Handles a push notification. The data is parsed into int pairs of provider id and new-mail
     * count, counts are stored per account, and then either a dialog for an unknown provider or
     * the new-mail notice through afterMessageUpdate is shown. Parse errors and any exception
     * during handling are dropped. If hasPushConnections is still set at the end, the main screen
     * is shown.
     */
    public final void handleNotification(String notificationData) {
        if (Navigator.isShuttingDown()) {
            return;
        }
        // Pending push input with no data just opens the main screen.
        if (this.hasPushConnections && emailapp.util.MailUtils.isEmpty(notificationData)) {
            this.hasPushConnections = false;
            this.showInbox();
            return;
        }
        parse:
        {
            try {
                if (!emailapp.util.MailUtils.isEmpty(notificationData)) {
                    // Each entry holds a provider id and a new-message count
                    Vector vector;
                    try {
                        // An empty list is treated like a parse error and skips to the end.
                        if ((vector = ErrorClassifier.parse(notificationData)).size() == 0) {
                            throw new IllegalArgumentException("Invalid notification message.");
                        }
                    } catch (Exception e) {
                        break parse;
                    }

                    int accountsWithMail = 0;
                    int totalNewCount = 0;
                    int firstIndex = -1;
                    boolean matchedCurrent = false;
                    int unknownProvider = -1;
                    int currentIndex = MailUtils.currentAccount();

                    for (int i = 0; i < vector.size(); i++) {
                        int[] pushMessage = (int[]) vector.elementAt(i);
                        int pushType = pushMessage[0];
                        int newCount = pushMessage[1];

                        // Only ids 1 to 99 count, each looked up through account field 13; ids
                        // with no account are kept in unknownProvider, the last one winning.
                        if (pushType >= 1 && pushType <= 99) {
                            int accountIndex;
                            if ((accountIndex = MailUtils.findAccount((short) 13, Integer.toString(pushType))) == -1) {
                                unknownProvider = pushType;
                            } else if (newCount != 0) {
                                accountsWithMail++;
                                // firstIndex follows each account with mail until the current
                                // account is met, then stays. Example: mail for A, the current B
                                // and C gives B; mail for A and C only gives C.
                                if (!matchedCurrent) {
                                    firstIndex = accountIndex;
                                    matchedCurrent = accountIndex == currentIndex;
                                }
                                // A negative count marks the total as -1 and it stays so for the
                                // rest of the loop.
                                if (totalNewCount >= 0) {
                                    totalNewCount = newCount < 0 ? -1 : totalNewCount + newCount;
                                }
                                // Counts are stored for every account with mail, not only for
                                // firstIndex.
                                updateMessageCount(accountIndex, newCount);
                            }
                        }
                    }

                    // Nothing counted: only pending push input from an unknown provider shows a
                    // dialog, with the background color set to 16777215 when no background setting
                    // exists and the color is 0.
                    if (totalNewCount == 0) {
                        if (this.hasPushConnections && unknownProvider != -1) {
                            this.pendingAddress = "" + unknownProvider;
                            MailUtils.applySettings(-1, true);
                            // The color is saved so the forced value lasts only while the dialog
                            // is built and opened.
                            int currentFontColor = MenuScreen.backgroundColor;
                            if (MailUtils.backgroundSetting() == -1 && MenuScreen.backgroundColor == 0) {
                                MenuScreen.backgroundColor = 16777215;
                            }

                            this.sendAgainCommand = new Command(LanguageStrings.getString(225), Command.OK, 1);
                            MenuScreen menuScreen = ScreenController.createDialog(LanguageStrings.getString(60), this.sendAgainCommand, null, this, 1114672, false, false, false);
                            this.previousState = this.state;
                            this.state = 270;
                            this.awaitingPopup = this.openScreen(menuScreen);

                            MenuScreen.backgroundColor = currentFontColor;
                            this.hasPushConnections = false;
                        }
                    } else {
                        MailUtils.commit("");
                        String accountKey = MailUtils.getAccountField(firstIndex, 10);
                        MailboxWorker worker;
                        // The worker is passed on only when the open mailbox belongs to the chosen
                        // account, whose key is account field 10.
                        if ((worker = this.screen.currentMailbox()) != null && !worker.key.equals(accountKey)) {
                            worker = null;
                        }
                        int unreadCount;
                        // Field 11 of that account gives the count text "(n)", or empty when it is
                        // -1.
                        String countText = (unreadCount = MailUtils.toInt(MailUtils.getAccountField(firstIndex, 11), 0)) == -1 ? ""
                                : "(" + unreadCount + ")";
                        String message;
                        // Several accounts get string 140 with the total; one account gets string
                        // 139 with its field 5, or field 9 when 5 is empty, and its own count.
                        if (accountsWithMail > 1) {
                            String groupCount = buildFormatString(totalNewCount, true);
                            message = LanguageStrings.getFormattedString(140, new String[]{groupCount});
                        } else {
                            int accountCount = MailUtils.toInt(MailUtils.getAccountField(firstIndex, 11), 0);
                            String groupCount = buildFormatString(accountCount, true);
                            String sender;
                            if (emailapp.util.MailUtils.isEmpty(sender = MailUtils.getAccountField(firstIndex, 5))) {
                                sender = MailUtils.getAccountField(firstIndex, 9);
                            }
                            message = LanguageStrings.getFormattedString(139, new String[]{sender, groupCount});
                        }
                        // forceScreenUpdate is the push flag, so pending push input always leads
                        // to a new screen.
                        this.afterMessageUpdate(worker, firstIndex, accountsWithMail, message, countText, this.hasPushConnections, true);
                        this.hasPushConnections = false;
                    }
                }
            } catch (Exception e) {
            }
        }

        if (this.hasPushConnections) {
            this.hasPushConnections = false;
            this.showInbox();
        }
    }

    /**
     * Opens the account at index mID: selects it, applies its settings, sets branding or the
     * default kind, and then either shows the consent prompt for its provider or sends a 4103
     * login request through processArgs.
     */
    public final void openAccount(int mID, String message) {
        MailUtils.selectAccount(mID);
        String[] tokenName;
        int tokenID;
        MailUtils.applySettings(tokenID = Integer.parseInt((tokenName = MailUtils.getAccount(mID))[3]), false);

        int providerId;
        if (MailUtils.hasBranding(providerId = Integer.parseInt(tokenName[0]))) {
            MenuScreen.setDefaultKind((short) 2);
            MenuScreen.setTitle(MailUtils.brandingFor(tokenName[0]));
        } else {
            MenuScreen.setDefaultKind((short) 0);
        }

        boolean needsConsent;
        // A provider that needs consent gets the prompt with backToConnecting true, so accepting
        // continues with startFetch.
        if (needsConsent = MailUtils.needsConsent(providerId, true)) {
            emailapp.util.MailUtils.refreshIcons();
            this.showPendingDialog(providerId, true);
            return;
        }

        Object[] oldArgs;
        if (emailapp.util.MailUtils.isEmpty(null)) {
            oldArgs = Navigator.messageArgs("");
        } else {
            oldArgs = Navigator.actionArgs((short) 4097, null, Navigator.messageArgs(""), false);
        }

        // Account field 19 "all" becomes the sync-all flag that processArgs passes to
        // saveMessageDraft.
        boolean isAdaptive = "all".equals(tokenName[19]);
        Navigator navigator = Navigator.instance;
        String user = tokenName[5];
        String password = MailUtils.getPassword(tokenName);
        int provider = Integer.parseInt(tokenName[0]);
        boolean savePassword = tokenName[7].equals("1");
        int accountIndex = MailUtils.currentAccount();
        Object[] mainArgs = Navigator.mainArgs();

        // Login request handled by processArgs (action 4103)
        Object[] loginArgs;
        (loginArgs = new Object[9])[0] = new Short((short) 4103);
        // Slots 5 and 6 carry the arguments to return to; processArgs reads slots 1 to 4, 7 and 8.
        loginArgs[1] = user;
        loginArgs[2] = password;
        loginArgs[3] = new Integer(provider);
        loginArgs[4] = new Boolean(savePassword);
        loginArgs[7] = new Integer(accountIndex);
        loginArgs[8] = new Boolean(isAdaptive);
        loginArgs[5] = oldArgs;
        loginArgs[6] = mainArgs;
        // Goes through Navigator.instance, which is this controller, so processArgs handles action
        // 4103.
        navigator.processArgs(loginArgs);
    }

    public final void showScreen(Screen target) {
        this.openScreen((MenuScreen) target);
    }

    /**
     * Handles every command from the screens this controller listens to, matching by identity
     * against the command fields; the checks run in the order shown and the first match handles
     * the command.
     */
    public final void onCommand(Command command, FormItem selectedItem, MenuScreen source) {
        // 1. HANDLE ACCEPT
        if (command == this.acceptCommand) {
            int value;
            // Consent is recorded as bit pendingIndex of setting 5 and saved. Example:
            // pendingIndex 3 ORs in 8.
            MailUtils.setSetting((short) 5, (value = MailUtils.getSetting((short) 5)) | 1 << this.pendingIndex);
            MailUtils.save();

            // After accepting: cancelRequest when skipPrompt is set, startFetch when the prompt
            // came from openAccount, else setup for the provider.
            if (this.skipPrompt) {
                this.cancelRequest(true);
            } else if (this.returnToBack) {
                this.startFetch(false, true, false);
            } else {
                this.startSetup(this.pendingIndex, null);
            }
            // The prompt is dropped after any answer, so routeEvent no longer reopens it for state
            // 273.
            this.pendingScreen = null;
            return;
        }

        // 2. HANDLE DECLINE
        if (command == this.declineCommand) {
            if (this.skipPrompt) {
                this.cancelRequest(false);
            } else {
                this.showInbox();
            }
            this.pendingScreen = null;
            return;
        }

        // 3. HANDLE SEND AGAIN
        if (command == this.sendAgainCommand) {
            // Opens a session for the unknown provider number from the notification, using field 1
            // of the last provider as server.
            short sendMbxID = MailUtils.lastProvider();
            this.screen.openSession(this.pendingAddress, MailUtils.getProviderField((int) sendMbxID, (short) 1), "1234567890", sendMbxID,
                    true, false, "", this.pendingAddress, "");
            return;
        }

        // 4. HANDLE CONFIRM
        if (command == this.confirmCommand) {
            // A dialog without a worker leads to the main screen; otherwise the overlay is redrawn
            // and handleEvent returns to the state saved under the dialog.
            if (this.confirmDialog.getTag() == null) {
                this.showInbox();
                return;
            }
            if (this.overlayNotice != null) {
                this.setOverlayVisible(true);
                // The current screen is shown again so the overlay appears before handleEvent
                // moves on.
                Navigator.instance.show(ScreenManager.getCurrent());
            }
            this.handleEvent(this.confirmDialog.getTag());
            return;
        }

        // 5. HANDLE CANCEL
        if (command == this.cancelCommand) {
            // Cancel without a worker retries the login through startFetch; with one it refreshes
            // the folder list.
            if (this.confirmDialog.getTag() == null) {
                this.startFetch(false, true, false);
                return;
            }
            this.editItem(this.confirmDialog.getTag());
            return;
        }

        // 6. HANDLE BACK FROM THE ATTACHMENT ACTIONS
        if (command == MenuScreen.backCommand) {
            Object[] currentArgs;
            // Back from the attachment menu goes to the arguments in slot 2 of the 4122 request.
            if (source == this.actionScreen && ((Short) (currentArgs = this.currentArgs())[0]).shortValue() == 4122) {
                Object[] grandparentArgs = (Object[]) currentArgs[2];
                Navigator.instance.processArgs(grandparentArgs);
                Navigator.updateDisplay();
                return;
            }
        } else if (command == closeCommand) {
            // 7. HANDLE CLOSE ATTACHMENT INFO
            Screen parentScreen = pendingAttachment;
            // The info screen is left by making the saved screen current directly, without
            // changing state.
            ScreenManager.setCurrent(parentScreen);
            pendingAttachment = null;
            return;
        } else if (command == this.attachmentInfoCommand) {
            // 8. HANDLE VIEW ATTACHMENT INFO
            FileInfo fileObj;
            // Nothing happens when the attachment named in the arguments is not found.
            if ((fileObj = this.findPendingAttachment()) != null) {
                this.showAttachmentInfo(fileObj, ScreenManager.getCurrent());
                return;
            }
        } else if (command == this.saveAttachmentCommand) {
            // 9. HANDLE SAVE ATTACHMENT
            this.showSaveDialog();
            return;
        } else if (command == searchCommand) {
            // 10. HANDLE SAVE WITH THE ENTERED FILE NAME
            Object[] currentArgs;
            // Saves the attachment under the entered name, only while the current arguments belong
            // to a 4122 request.
            if (searchField != null && ((Short) (currentArgs = this.currentArgs())[0]).shortValue() == 4122) {
                MenuScreen progressScreen;
                // A progress notice is made current and painted before the blocking file work.
                ScreenManager.setCurrent(progressScreen = ScreenController.createNotice(1114672, LanguageStrings.getString(248), this, this.currentArgs()));
                ScreenManager.serviceRepaints();
                String searchTerm = searchField.getValue();
                String fileName = null;
                FileInfo fileObj = null;
                boolean success;

                try {
                    // The name is cleaned first: quotes become spaces, the ends are trimmed and
                    // inner spaces become underscores. Example: ' "My Doc" ' becomes 'My_Doc'.
                    String baseName = searchTerm.replace('"', ' ').trim().replace(' ', '_');
                    // A missing attachment throws here inside the try and ends in the error
                    // notice.
                    fileName = emailapp.util.MailUtils.getPathForType((short) (fileObj = this.findPendingAttachment()).getTypeCode(), baseName);
                    byte[] fileData = null;
                    if (fileObj != null) {
                        fileData = emailapp.util.MailUtils.loadAttachment(fileObj.name);
                    }
                    if (fileData == null) {
                        throw new IOException();
                    }

                    int saveCode;
                    // writeFile returns a positive code on success, -1 when the file exists and -2
                    // for the case that shows string 99 and deletes the file; other codes fall
                    // through and show the request again.
                    if ((saveCode = emailapp.util.MailUtils.writeFile(fileName, fileData, false)) > 0 && fileObj != null) {
                        // The saved path is stored on the attachment and the message is queued for
                        // a folder update.
                        fileObj.comment = fileName;
                        if (this.screen.currentMailbox() != null) {
                            ItemList itemList;
                            ImapCapabilities caps;
                            MessageStore store = (caps = (itemList = this.screen.currentMailbox().getStore()).getSelected()).getStore();
                            String messageKey = store.keyAt(store.selectedIndex);
                            Vector idsForBlock;
                            (idsForBlock = new Vector()).addElement(messageKey);
                            this.screen.currentMailbox().requestFolderUpdate(caps, idsForBlock);
                        }
                        success = true;
                    } else {
                        success = false;
                        // An existing file gets an overwrite or keep dialog tagged with the
                        // cleaned name; its answer is handled in the branch for the save dialog
                        // below.
                        if (saveCode == -1) {
                            // The file exists: ask whether to overwrite it
                            this.overwriteCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
                            this.keepCommand = new Command(LanguageStrings.getString(214), Command.SCREEN, 1);
                            String prompt;
                            MenuScreen nextScreen;
                            (nextScreen = ScreenController.createDialog(prompt = LanguageStrings.getFormattedString(58, new String[]{baseName}),
                                    this.overwriteCommand, this.keepCommand, this, 1114673, false, false, false)).setTag(baseName);
                            // The dialog is made current directly, so state stays as it was.
                            ScreenManager.setCurrent(nextScreen);
                            ScreenManager.serviceRepaints();
                            return;
                        }
                        if (saveCode == -2) {
                            this.openScreen(ScreenController.createNotice(1114672, LanguageStrings.getString(99), this, this.currentArgs()));
                            ScreenManager.serviceRepaints();
                            try {
                                Thread.sleep(3000L);
                            } catch (Exception e) {
                            }
                            emailapp.util.MailUtils.deleteFile(fileName);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any failure shows string 98 for 3 s and deletes whatever file name was
                    // chosen.
                    success = false;
                    MenuScreen errorScreen;
                    ScreenManager.setCurrent(errorScreen = ScreenController.createNotice(1114672, LanguageStrings.getString(98), this, this.currentArgs()));
                    ScreenManager.serviceRepaints();
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e2) {
                    }
                    emailapp.util.MailUtils.deleteFile(fileName);
                }

                // On success the path is shown for 3 s, blocking this thread, and the user goes
                // back to slot 2 of the 4122 request; on failure the request itself is processed
                // again.
                if (success) {
                    MenuScreen successScreen;
                    ScreenManager.setCurrent(successScreen = ScreenController.createNotice(1114672,
                            LanguageStrings.getFormattedString(1, fileObj != null ? new String[]{fileObj.path} : new String[]{""}), this, this.currentArgs()));
                    ScreenManager.serviceRepaints();
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e) {
                    }
                    Object[] oldArgs = (Object[]) currentArgs[2];
                    Navigator.instance.processArgs(oldArgs);
                    return;
                }

                Navigator.instance.processArgs(currentArgs);
                ScreenManager.serviceRepaints();
                System.gc();
                return;
            }
        } else {
            // 11. HANDLE POPUPS SHOWN THROUGH openScreen
            if (this.state == 265) {
                // Panels opened through openScreen: the delete popup first, then the rest by the
                // tag they carry.
                if (this.deletePopup != null) {
                    // Only the close command deletes; any command clears the popup and returns
                    // through handleEvent.
                    if (command == MenuScreen.closeCommand) {
                        try {
                            // Errors from removing the entry or from the refresh are ignored.
                            Navigator.removeEntry(this.pendingName);
                            instance.confirmSend(true, false, true);
                        } catch (Exception e) {
                        }
                    }
                    this.pendingName = null;
                    this.deletePopup = null;
                    this.handleEvent(this.screen.currentMailbox());
                    return;
                }

                // The dialog flag is cleared for every panel answer except the delete popup, which
                // returned above.
                Navigator.setDialogActive(false);
                Object pendingState = source.getTag();
                // The login dialog closed while awaitingPopup is set leads to the main screen; the
                // flag is cleared either way.
                if (this.awaitingPopup && command == MenuScreen.closeCommand && source == this.loginScreen) {
                    this.awaitingPopup = false;
                    this.showInbox();
                    return;
                }
                this.awaitingPopup = false;
                // The tag decides where to go: null returns to the saved state, a MenuScreen is
                // opened, and anything else is processed as an argument array.
                if (pendingState == null) {
                    this.handleEvent(this.screen.currentMailbox());
                    return;
                }
                if (pendingState instanceof MenuScreen) {
                    this.openScreen((MenuScreen) pendingState);
                    return;
                }
                Object[] oldArgs = (Object[]) pendingState;
                Navigator.instance.processArgs(oldArgs);
                return;
            }

            // 12. HANDLE OVERWRITE / KEEP / CANCEL OF THE SAVE DIALOG
            if (command == this.overwriteCommand || command == this.keepCommand || command == cancelSearchCommand) {
                // Save dialog answers: overwrite rewrites the file under the tagged name, while
                // keep and cancel write nothing. All three return to slot 2 of a 4122 request and
                // drop the file-name field.
                if (command == this.overwriteCommand) {
                    // The tag holds the cleaned name set when the dialog was built.
                    String foundPath = (String) source.getTag();
                    FileInfo fileObj = null;
                    boolean saved;
                    try {
                        String filePath = emailapp.util.MailUtils.getPathForType((short) (fileObj = this.findPendingAttachment()).getTypeCode(), foundPath);
                        byte[] fileData = null;
                        if (fileObj != null) {
                            fileData = emailapp.util.MailUtils.loadAttachment(fileObj.name);
                        }
                        if (fileData == null) {
                            throw new IOException("file data is null");
                        }
                        // writeFile is called with overwrite true; a result of 0 or less counts as
                        // a failure.
                        if (emailapp.util.MailUtils.writeFile(filePath, fileData, true) <= 0) {
                            throw new IOException("file not written");
                        }
                        if (fileObj != null) {
                            fileObj.comment = filePath;
                            if (this.screen.currentMailbox() != null) {
                                ItemList mboxItems;
                                ImapCapabilities tmpCaps;
                                MessageStore store = (tmpCaps = (mboxItems = this.screen.currentMailbox().getStore()).getSelected()).getStore();
                                String messageKey = store.keyAt(store.selectedIndex);
                                Vector ids;
                                (ids = new Vector()).addElement(messageKey);
                                this.screen.currentMailbox().requestFolderUpdate(tmpCaps, ids);
                                Navigator.updateDisplay();
                            }
                        }
                        saved = true;
                    } catch (Exception e) {
                        saved = false;
                    }

                    MenuScreen statusScreen;
                    if (saved) {
                        statusScreen = ScreenController.createNotice(1114672,
                                LanguageStrings.getFormattedString(1, fileObj != null ? new String[]{fileObj.path} : new String[]{""}), this,
                                this.currentArgs());
                    } else {
                        statusScreen = ScreenController.createNotice(1114672, LanguageStrings.getString(98), this, this.currentArgs());
                    }
                    ScreenManager.setCurrent(statusScreen);
                    ScreenManager.serviceRepaints();
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e) {
                    }
                }

                Object[] oldArgs;
                // Keep and cancel come straight here.
                if (((Short) (oldArgs = this.currentArgs())[0]).shortValue() == 4122) {
                    Object[] grandparentArgs = (Object[]) oldArgs[2];
                    Navigator.instance.processArgs(grandparentArgs);
                }
                searchField = null;
            }
        }
    }

    /**
     * No item-specific commands are offered.
     */
    public final Command[] getCommands(FormItem item, MenuScreen parent) {
        return new Command[0];
    }

    public final void onItemChanged(FormItem item) {
    }

    /**
     * A fileSize of exactly 12 opens the composer for a new message (4097) with filename in slot
     * 1; any other value asks whether to delete the entry named filename.
     */
    public final void showPrompt(String filename, int fileSize) {
        if (fileSize == 12) {
            Navigator.instance.processArgs(Navigator.actionArgs((short) 4097, filename, Navigator.wrapArgs((short) 0, Navigator.messageArgs(null)), false));
            return;
        }

        this.pendingName = filename;
        // closeCommand confirms the deletion and cancelCommand only closes; onCommand tells them
        // apart in its state-265 branch.
        this.deletePopup = ScreenController.createDialog(LanguageStrings.getString(9), MenuScreen.closeCommand,
                MenuScreen.cancelCommand, this, 1114673, false, false, false);
        this.openScreen(this.deletePopup);
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * 600000 ms, ten minutes.
     */
    public final long getTimeoutMillis() {
        return 600000L;
    }

    /**
     * Interactive, and only when something is displayed: resets the pending count, sets the login
     * prompt, resets the UI, starts an ActionHandlerThread and opens the login dialog, whose tag
     * is the saved arguments that onCommand processes on close. Non-interactive: a 4108 request
     * runs a full mail check.
     */
    public final void showLoginDialog(boolean interactive) {
        if (interactive) {
            Displayable current;
            if ((current = this.display.getCurrent()) != null) {
                MailUtils.setPendingCount(0);
                Navigator.setLoginPrompt(true);
                this.resetUi();
                new ActionHandlerThread(this).start();
                this.loginScreen = ScreenController.createDialog(LanguageStrings.getString(45), MenuScreen.closeCommand, null, this, 1114673, false, false, false);

                // A composer request is flagged in slot 4 so the composer reopens as it was after
                // the dialog.
                if (this.extraArgs != null && ((Short) this.extraArgs[0]).shortValue() == 4097) {
                    this.extraArgs[4] = new Boolean(true);
                }

                this.loginScreen.setTag(this.extraArgs);
                this.openScreen(this.loginScreen);
                return;
            }
        } else {
            Navigator.instance.processArgs(Navigator.commandArgs((short) 4108, null));
        }
    }

    /**
     * Disconnects after 90 seconds of inactivity.
     */
    public final void checkIdleTimeout() {
        // Fires once when more than 90000 ms have passed since markActivity. Example: activity at
        // 1000 and now 91001 disconnect the session and show alert 88. lastActivityTime becomes
        // -1, so it fires again only after a new markActivity.
        long now = System.currentTimeMillis();
        if (this.lastActivityTime > 0L && this.lastActivityTime + 90000L < now) {
            this.lastActivityTime = -1L; // Prevent re-entry
            if (this.screen != null) {
                this.screen.disconnect();
            }
            // The alert is given the main-screen arguments.
            this.openScreen(ScreenController.createAlert(1114674, LanguageStrings.getString(88), this, Navigator.mainArgs()));
        }
    }

    /**
     * Appends to the shared text buffer and stores the result as string 13.
     */
    public final void appendChar(char character) {
        MailUtils.textBuffer = Navigator.appendToBuffer(MailUtils.textBuffer, character);
        MailUtils.putString((short) 13, MailUtils.textBuffer);
    }

    /**
     * Loads string 13 into the buffer when the buffer is empty.
     */
    public final String getPendingText() {
        if (emailapp.util.MailUtils.isEmpty(MailUtils.textBuffer)) {
            MailUtils.textBuffer = MailUtils.getString((short) 13);
        }
        return MailUtils.textBuffer;
    }

    /**
     * Wipes all record stores when the init marker survived an earlier start,
     * then creates the marker again.
     */
    private static void markInitStore() {
        // listRecordStores returns null when the MIDlet has no stores. The marker is created even
        // when the wipe fails, and errors while creating it are ignored.
        boolean initStoreExists = false;
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < stores.length; i++) {
                // The loop does not stop at the first match; any match sets the flag.
                if (stores[i].equals("!@$234*@_APP_INIT")) {
                    initStoreExists = true;
                }
            }
        }
        if (initStoreExists) {
            clearAllRecordStores();
        }
        try {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore("!@$234*@_APP_INIT", true)).closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes every record store; a store whose delete throws RecordStoreException is opened,
     * closed and deleted once more. Returns false when any store could not be deleted.
     */
    private static boolean clearAllRecordStores() {
        String[] allStores = RecordStore.listRecordStores();
        boolean success = true;

        for (int i = 0; i < allStores.length; i++) {
            try {
                RecordStore.deleteRecordStore(allStores[i]);
            } catch (RecordStoreException e) {
                try {
                    RecordStore recordStore;
                    (recordStore = RecordStore.openRecordStore(allStores[i], true)).closeRecordStore();
                    RecordStore.deleteRecordStore(allStores[i]);
                } catch (Exception e2) {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    public final void attachFile(String absoluteFilepath) {
        boolean added;
        // With no composer (the stored texts opened from a message) it goes back. Otherwise it
        // sends at once only when the file was added and the composer reports ready.
        if (this.messageComposer == null) {
            this.sendComposed((String[]) null, true);
        } else if ((added = this.messageComposer.addAttachments(new String[]{absoluteFilepath}, true)) && this.messageComposer.isReady(false)) {
            this.messageComposer.send();
        }
    }

    public static void setSuppressRender(boolean val) {
        suppressRender = val;
    }

    /**
     * Starts the idle window that checkIdleTimeout measures.
     */
    public final void markActivity() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Turns the idle check off.
     */
    public final void clearActivity() {
        this.lastActivityTime = -1L;
    }

    /**
     * Shows the file-name dialog for the attachment named by the current arguments, prefilled with
     * its path. It is made current directly, so state stays as it was (264 from
     * showAttachmentPicker) and the cancel command reaches onCommand's save-dialog branch rather
     * than the state-265 popup branch. The commands are new each time and kept in statics for
     * onCommand.
     */
    private void showSaveDialog() {
        FileInfo fileObj = this.findPendingAttachment();
        // fileName and lastPart both hold the path, or "" without an attachment.
        String fileName = fileObj != null ? fileObj.path : "";
        String lastPart = "";
        if (fileObj != null) {
            lastPart = fileObj.path;
        }
        MenuScreen replyForm;
        (replyForm = new MenuScreen(this)).reset();
        replyForm.setCompact(false);
        replyForm.setTitleVisible(false);
        // The field is stored statically so the save command in onCommand can read the entered
        // name.
        searchField = ScreenItem.newTextField(replyForm, LanguageStrings.getString(126), lastPart, 0, lastPart.length());
        replyForm.appendItem(searchField);
        replyForm.addItem(ScreenItem.newLabel(replyForm, LanguageStrings.getFormattedString(127, new String[]{fileName}), false, false, -1, false, 0, false), true);
        cancelSearchCommand = new Command(LanguageStrings.getString(214), Command.BACK, 1);
        searchCommand = new Command(LanguageStrings.getString(227), Command.OK, 1);
        replyForm.setBackCommand(cancelSearchCommand);
        replyForm.addCommand(searchCommand);
        ScreenManager.setCurrent(replyForm);
        replyForm.relayout();
    }
}
