/*
 * Builds client commands for three bindings and renders each one to bytes: provisioning XML
 * requests (kind 5), IMAP commands (kind 6) and SMTP commands (kind 7). Static factories set a
 * message's kind and type and fill a Hashtable of attributes under the Integer keys declared
 * below. Most IMAP factories also take a tag from ErrorClassifier.nextTag(). render checks that
 * exactly one message was passed and that its kind matches the requested binding, then hands it to
 * the renderer for that binding. Each renderer dispatches on type, reads args by ServerCommand
 * index and the attributes by key, cleans values with escapeXml, singleLine or quoted, and encodes
 * the text with the platform default charset. sendCommand can retype a message in place, and
 * rendering a provisioning add may write a newly allocated slot back into the caller's args array.
 */
package emailapp.protocol;

import emailapp.codec.Base64Codec;
import emailapp.core.ErrorClassifier;
import emailapp.mail.MailSettings;
import emailapp.text.MessageTemplate;
import emailapp.util.MailUtils;
import java.util.Hashtable;

/**
 * Instances come only from the static factories below, because the constructor is private.
 */
public final class ClientMsg extends MessageTemplate
{
  // IMAP message types
  private final static short nextType    = 0;
  private final static short APPEND      = nextType;

  /**
   * Inserting a type anywhere in this chain renumbers every code after it, including the public
   * SMTP codes.
   */
  private final static short RAW             = (short) (APPEND + 1);
  private final static short COPY            = (short) (RAW + 1);
  private final static short STORE_DELETE    = (short) (COPY + 1);
  private final static short STORE_FLAGS     = (short) (STORE_DELETE + 1);
  private final static short EXPUNGE         = (short) (STORE_FLAGS + 1);
  private final static short FETCH_PART      = (short) (EXPUNGE + 1);
  private final static short FETCH_STRUCTURE = (short) (FETCH_PART + 1);
  private final static short FETCH_RANGE     = (short) (FETCH_STRUCTURE + 1);
  private final static short FETCH_HEADERS   = (short) (FETCH_RANGE + 1);
  private final static short FETCH_PART_ALT  = (short) (FETCH_HEADERS + 1);
  private final static short GEN_URL_AUTH    = (short) (FETCH_PART_ALT + 1);
  private final static short LIST            = (short) (GEN_URL_AUTH + 1);
  private final static short LOGIN           = (short) (LIST + 1);
  private final static short LOGOUT          = (short) (LOGIN + 1);
  private final static short SEARCH          = (short) (LOGOUT + 1);
  private final static short SEARCH_UNSEEN   = (short) (SEARCH + 1);
  private final static short SELECT          = (short) (SEARCH_UNSEEN + 1);
  private final static short EMPTY           = (short) (SELECT + 1);

  // provisioning message types
  private final static short ADD_ACCOUNT    = (short) (EMPTY + 1);
  private final static short DELETE_ACCOUNT = (short) (ADD_ACCOUNT + 1);
  private final static short UPDATE_ACCOUNT = (short) (DELETE_ACCOUNT + 1);

  // SMTP message types
  public final static short AUTH_LOGIN = (short) (UPDATE_ACCOUNT + 1);
  public final static short AUTH_PASS  = (short) (AUTH_LOGIN + 1);
  public final static short AUTH_USER  = (short) (AUTH_PASS + 1);
  public final static short BDAT       = (short) (AUTH_USER + 1);
  public final static short BURL       = (short) (BDAT + 1);
  public final static short EHLO       = (short) (BURL + 1);
  public final static short MAIL_FROM  = (short) (EHLO + 1);
  public final static short QUIT       = (short) (MAIL_FROM + 1);
  public final static short RCPT_TO    = (short) (QUIT + 1);
  public final static short NOOP_CMD   = (short) (RCPT_TO  + 1);

  /** The type a message is reset to: the empty message, which renders to zero bytes. */
  public final static short CMD_RESET = EMPTY;

  // attribute keys
  private static int              idCounter      = 0;
  /**
   * A fresh Object that is equal only to itself; newAddAccount stores it under KEY_FLAG as that
   * key's starting value.
   */
  private final static Object     ENABLED_MARKER = new Object();
  /**
   * Keys are numbered 0 to 34 in declaration order from idCounter. This works only because static
   * initializers run in textual order, so idCounter is set to 0 first. Hashtable compares keys
   * with equals, so what keeps the keys apart is their distinct numbers, not their distinct
   * Integer objects. KEY_FLAG is the only public key, so callers can replace its value through
   * setAttribute.
   */
  public final static Integer      KEY_FLAG                 = new Integer(idCounter++);
  private final static Integer     KEY_NOTIFY               = new Integer(idCounter++);
  private final static Integer     KEY_STORE_CREDS          = new Integer(idCounter++);
  private final static Integer     KEY_NOTIFY_UPDATE        = new Integer(idCounter++);
  private final static Integer     KEY_STORE_CREDS_UPDATE   = new Integer(idCounter++);
  private final static Integer     KEY_USER_DATA            = new Integer(idCounter++);
  private final static Integer     KEY_PASSWORD_DATA        = new Integer(idCounter++);
  private final static Integer     KEY_RCPT                 = new Integer(idCounter++);
  private final static Integer     KEY_BDAT_DATA            = new Integer(idCounter++);
  private final static Integer     KEY_BDAT_LAST            = new Integer(idCounter++);
  private final static Integer     KEY_BURL_DATA            = new Integer(idCounter++);
  private final static Integer     KEY_BURL_LAST            = new Integer(idCounter++);
  private final static Integer     KEY_UID_STORE            = new Integer(idCounter++);
  private final static Integer     KEY_APPEND_MAILBOX       = new Integer(idCounter++);
  private final static Integer     KEY_RAW_DATA             = new Integer(idCounter++);
  private final static Integer     KEY_APPEND_SIZE          = new Integer(idCounter++);
  private final static Integer     KEY_COPY_MAILBOX         = new Integer(idCounter++);
  private final static Integer     KEY_COPY_UID             = new Integer(idCounter++);
  private final static Integer     KEY_FLAG_UID             = new Integer(idCounter++);
  private final static Integer     KEY_FLAG_SET             = new Integer(idCounter++);
  private final static Integer     KEY_TAG                  = new Integer(idCounter++);
  private final static Integer     KEY_UID                  = new Integer(idCounter++);
  private final static Integer     KEY_SECTION              = new Integer(idCounter++);
  private final static Integer     KEY_SECTION_ALT          = new Integer(idCounter++);
  private final static Integer     KEY_OFFSET               = new Integer(idCounter++);
  private final static Integer     KEY_LENGTH               = new Integer(idCounter++);
  private final static Integer     KEY_FETCH_UID            = new Integer(idCounter++);
  private final static Integer     KEY_RANGE_START          = new Integer(idCounter++);
  private final static Integer     KEY_RANGE_END            = new Integer(idCounter++);
  private final static Integer     KEY_HEADER_LIST          = new Integer(idCounter++);
  private final static Integer     KEY_SEARCH_CRITERIA      = new Integer(idCounter++);
  private final static Integer     KEY_MAILBOX              = new Integer(idCounter++);
  private final static Integer     KEY_URL_MAILBOX          = new Integer(idCounter++);
  private final static Integer     KEY_URL_UID              = new Integer(idCounter++);
  private final static Integer     KEY_URL_SECTION          = new Integer(idCounter++);

  // fields
  private short                   kind;
  /**
   * Chosen by the factory and changeable later through sendCommand. kind is never changed after
   * construction.
   */
  private short                   type;
  private ImapTransaction         account;
  /**
   * The caller's array is stored as given, not copied. renderProvisioningCommand can write a slot
   * into it, and the simple SMTP factories leave it null.
   */
  private String[]                args;
  /**
   * Null for newNoop, newEhlo, newAuthLogin and newQuit. On those messages, setAttribute, getTag,
   * getMailbox and hasFlag cannot be used.
   */
  private Hashtable               attributes;

  /**
   * Stores every argument as given, with no checks. A null attributes table is accepted here; it
   * only fails later when something reads it.
   */
  private ClientMsg(short kind, short type, ImapTransaction account, String[] args, Hashtable attributes)
  {
    this.kind = kind;
    this.type = type;
    this.account = account;
    this.args = args;
    this.attributes = attributes;
  }

  public final short getKind()
  {
    return kind;
  }

  public final String getSlot()
  {
    // Throws NullPointerException for messages built without args, such as the parameterless SMTP
    // ones.
    return args[ServerCommand.ARG_SLOT];
  }

  public final short getType()
  {
    return type;
  }

  // /////////////////////////////////////////////////////////////////////////
  // message rendering
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Renders a single well-formed client message into its protocol-specific binary form.
   * @param aImapClientMsgs single message array of well-formed client messages used for unwrapping into protocol-specific binary form
   * @param bindingId protocol binding the message must belong to (5 provisioning, 6 IMAP, 7 SMTP)
   * @return the byte-encoded protocol message
   * @exception NullPointerException if the array does not hold exactly one message, or the binding does not match or is unknown
   */
  public static byte[] render(ClientMsg[] aImapClientMsgs, short bindingId)
  {
    // The checks run in this order: null array, then wrong length, then kind mismatch. A null
    // element in a one-element array fails on the .kind read below, before the mismatch message
    // can be built.
    if (aImapClientMsgs == null)
    {
      throw new NullPointerException("ImapClientMsg.getRenderedImapMessage: aImapClientMsgs assert failed");
    }
    ClientMsg lImapClientMsg = null;

    if (aImapClientMsgs.length != 1)
    { // currently, only one at a time
      throw new NullPointerException("ImapClientMsg.getRenderedImapMessage: aImapClientMsgs assert failed");
    }

    lImapClientMsg = aImapClientMsgs[0];

    // The kind is compared with the requested binding before dispatch. A message from newLogin
    // (kind 6) passed with binding 7 fails here with "binding mismatch (6 != 7)".
    if (lImapClientMsg.kind != bindingId)
    {
      throw new NullPointerException("ImapClientMsg.getRenderedImapMessage: binding mismatch (" + lImapClientMsg.kind + " != " + bindingId + ")");
    }
    if (bindingId == 5)
    { // provisioning
      return renderProvisioningCommand(lImapClientMsg);
    }
    else if (bindingId == 6)
    { // IMAP
      return renderImapCommand(lImapClientMsg);
    }
    else if (bindingId == 7)
    { // SMTP
      return renderSmtpCommand(lImapClientMsg);
    }
    // Reached for any binding other than 5, 6 or 7, after the kind check has passed.
    throw new NullPointerException("ImapClientMsg.getRenderedImapMessage: invalid binding=" + bindingId);
  }

  public final synchronized void setAttribute(Integer aKey, Object aValue)
  {
    // Hashtable rejects null values, so a null value removes the key instead. Afterwards hasFlag
    // reads false and getString reads null for that key.
    if (aValue == null)
    {
      attributes.remove(aKey);
    }
    else
    {
      attributes.put(aKey, aValue);
    }
  }

  /**
   * Lets the optional factory arguments be null: Hashtable.put would throw NullPointerException on
   * a null value, so nulls are skipped and the key stays absent.
   */
  private static void putIfPresent(Hashtable aTable, Integer aKey, Object aValue)
  {
    if (aValue != null)
    {
      aTable.put(aKey, aValue);
    }
  }

  // /////////////////////////////////////////////////////////////////////////
  // factory methods
  // /////////////////////////////////////////////////////////////////////////

  public static ClientMsg newAddAccount(ImapTransaction aAccount, String[] aArgs, Boolean aNotifyOn, Boolean aStoreCredentials)
  {
    // Both Boolean arguments go in through plain put, so a null aNotifyOn or aStoreCredentials
    // throws NullPointerException here. newUpdateAccount behaves the same.
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_NOTIFY, aNotifyOn);
    lAttributes.put(KEY_STORE_CREDS, aStoreCredentials);
    // KEY_FLAG starts as ENABLED_MARKER. The AcceptTOU check in renderProvisioningCommand compares
    // by identity with MailUtils.TRUE_VALUE, so the element is written only after a caller sets
    // KEY_FLAG to that exact object.
    lAttributes.put(KEY_FLAG, ENABLED_MARKER);

    return new ClientMsg((short) 5, ADD_ACCOUNT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newDeleteAccount(ImapTransaction aAccount, String[] aArgs)
  {
    // Delete requests carry no attributes. Everything they need is read from args at render time.
    Hashtable lAttributes = new Hashtable(3);

    return new ClientMsg((short) 5, DELETE_ACCOUNT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newUpdateAccount(ImapTransaction aAccount, String[] aArgs, Boolean aNotifyOn, Boolean aStoreCredentials)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_NOTIFY_UPDATE, aNotifyOn);
    lAttributes.put(KEY_STORE_CREDS_UPDATE, aStoreCredentials);

    return new ClientMsg((short) 5, UPDATE_ACCOUNT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newNoop(ImapTransaction aAccount)
  {
    // Parameterless SMTP messages have neither args nor an attribute table. Their renderer
    // branches read nothing from either.
    return new ClientMsg((short) 7, NOOP_CMD, aAccount, null, null);
  }

  public static ClientMsg newEhlo(ImapTransaction aAccount)
  {
    return new ClientMsg((short) 7, EHLO, aAccount, null, null);
  }

  public static ClientMsg newAuthLogin(ImapTransaction aAccount)
  {
    return new ClientMsg((short) 7, AUTH_LOGIN, aAccount, null, null);
  }

  public static ClientMsg newAuthUser(ImapTransaction aAccount, String aUser)
  {
    Hashtable lAttributes = new Hashtable(1);

    // A null user throws NullPointerException at this put, so the AUTH_USER renderer can rely on a
    // non-null value. The same holds for newAuthPass, newRcptTo, newBdat and newBurl.
    lAttributes.put(KEY_USER_DATA, aUser);

    return new ClientMsg((short) 7, AUTH_USER, aAccount, null, lAttributes);
  }

  public static ClientMsg newAuthPass(ImapTransaction aAccount, String aPassword)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_PASSWORD_DATA, aPassword);

    return new ClientMsg((short) 7, AUTH_PASS, aAccount, null, lAttributes);
  }

  public static ClientMsg newMailFrom(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(1);

    return new ClientMsg((short) 7, MAIL_FROM, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newRcptTo(ImapTransaction aAccount, String aRcpt)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_RCPT, aRcpt);

    return new ClientMsg((short) 7, RCPT_TO, aAccount, null, lAttributes);
  }

  public static ClientMsg newBdat(ImapTransaction aAccount, String aData, Boolean aLast)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_BDAT_DATA, aData);
    lAttributes.put(KEY_BDAT_LAST, aLast);

    return new ClientMsg((short) 7, BDAT, aAccount, null, lAttributes);
  }

  public static ClientMsg newBurl(ImapTransaction aAccount, String aUrl, Boolean aLast)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_BURL_DATA, aUrl);
    lAttributes.put(KEY_BURL_LAST, aLast);

    return new ClientMsg((short) 7, BURL, aAccount, null, lAttributes);
  }

  public static ClientMsg newQuit(ImapTransaction aAccount)
  {
    return new ClientMsg((short) 7, QUIT, aAccount, null, null);
  }


  public static ClientMsg newStoreDelete(ImapTransaction aAccount, String[] aArgs, String[] aUids)
  {
    Hashtable lAttributes = new Hashtable(3);

    // The tag is taken when the message is built, not when it is rendered. Rendering the same
    // message twice sends the same tag.
    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // The UIDs are joined with commas into one message set, for example {"5","9"} becomes "5,9".
    lAttributes.put(KEY_UID_STORE, MailUtils.join(aUids, ',', false));

    return new ClientMsg((short) 6, STORE_DELETE, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newAppend(ImapTransaction aAccount, String[] aArgs, String aMailbox, String aSize)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    lAttributes.put(KEY_APPEND_MAILBOX, aMailbox);
    lAttributes.put(KEY_APPEND_SIZE, aSize);

    return new ClientMsg((short) 6, APPEND, aAccount, aArgs, lAttributes);
  }

  /**
   * The caller supplies the tag. It is stored, and getTag returns it, but the renderer does not
   * prepend it to RAW output, so aRawCommand must carry its own tag if one is needed. A null aTag
   * or aRawCommand throws NullPointerException at put.
   */
  public static ClientMsg newRawCommand(ImapTransaction aAccount, String[] aArgs, String aTag, String aRawCommand)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, aTag);
    lAttributes.put(KEY_RAW_DATA, aRawCommand);

    return new ClientMsg((short) 6, RAW, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newCopy(ImapTransaction aAccount, String[] aArgs, String aMailbox, String[] aUids)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    lAttributes.put(KEY_COPY_MAILBOX, aMailbox);
    lAttributes.put(KEY_COPY_UID, MailUtils.join(aUids, ',', false));

    return new ClientMsg((short) 6, COPY, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newStoreFlags(ImapTransaction aAccount, String[] aArgs, String aUid, Boolean aFlagSet)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // A null aFlagSet leaves KEY_FLAG_SET absent, which renders as "-FLAGS", clearing the flag.
    putIfPresent(lAttributes, KEY_FLAG_UID, aUid);
    putIfPresent(lAttributes, KEY_FLAG_SET, aFlagSet);

    return new ClientMsg((short) 6, STORE_FLAGS, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newExpunge(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());

    return new ClientMsg((short) 6, EXPUNGE, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newLogout(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());

    return new ClientMsg((short) 6, LOGOUT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newFetchPart(ImapTransaction aAccount, String[] aArgs, String aUid, String aSection, Integer aOffset, Integer aLength)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // Absent arguments simply leave their keys unset. The renderer still calls toString on the
    // offset and length, so both must be given for FETCH_PART to render.
    putIfPresent(lAttributes, KEY_UID, aUid);
    putIfPresent(lAttributes, KEY_SECTION, aSection);
    putIfPresent(lAttributes, KEY_OFFSET, aOffset);
    putIfPresent(lAttributes, KEY_LENGTH, aLength);

    return new ClientMsg((short) 6, FETCH_PART, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newFetchPartAlt(ImapTransaction aAccount, String[] aArgs, String aUid, String aSection, Integer aOffset, Integer aLength)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    putIfPresent(lAttributes, KEY_UID, aUid);
    // Differs from newFetchPart only in storing the section under KEY_SECTION_ALT and in the type.
    // Both render the same command shape.
    putIfPresent(lAttributes, KEY_SECTION_ALT, aSection);
    putIfPresent(lAttributes, KEY_OFFSET, aOffset);
    putIfPresent(lAttributes, KEY_LENGTH, aLength);

    return new ClientMsg((short) 6, FETCH_PART_ALT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newFetchStructure(ImapTransaction aAccount, String[] aArgs, String aUid)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // A null aUid throws NullPointerException here, unlike the optional UID in newFetchPart.
    lAttributes.put(KEY_FETCH_UID, aUid);

    return new ClientMsg((short) 6, FETCH_STRUCTURE, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newFetchRange(ImapTransaction aAccount, String[] aArgs, Integer aRangeStart, Integer aRangeEnd)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // Both bounds are required. They are rendered as start:end, for example 1 and 20 give "1:20".
    lAttributes.put(KEY_RANGE_START, aRangeStart);
    lAttributes.put(KEY_RANGE_END, aRangeEnd);

    return new ClientMsg((short) 6, FETCH_RANGE, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newFetchHeaders(ImapTransaction aAccount, String[] aArgs, String[] aHeaderList)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    lAttributes.put(KEY_HEADER_LIST, aHeaderList);

    return new ClientMsg((short) 6, FETCH_HEADERS, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newList(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());

    return new ClientMsg((short) 6, LIST, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newLogin(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());

    return new ClientMsg((short) 6, LOGIN, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newSearch(ImapTransaction aAccount, String[] aArgs, String aCriteria)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    lAttributes.put(KEY_SEARCH_CRITERIA, aCriteria);

    return new ClientMsg((short) 6, SEARCH, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newSelect(ImapTransaction aAccount, String[] aArgs, String aMailbox)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    lAttributes.put(KEY_MAILBOX, aMailbox);

    return new ClientMsg((short) 6, SELECT, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newSearchUnseen(ImapTransaction aAccount, String[] aArgs)
  {
    Hashtable lAttributes = new Hashtable(3);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());

    return new ClientMsg((short) 6, SEARCH_UNSEEN, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newEmpty(ImapTransaction aAccount, String[] aArgs)
  {
    // EMPTY carries no tag. The renderer neither prefixes one nor matches any command branch, so
    // it produces zero bytes.
    Hashtable lAttributes = new Hashtable(1);

    return new ClientMsg((short) 6, EMPTY, aAccount, aArgs, lAttributes);
  }

  public static ClientMsg newGenUrlAuth(ImapTransaction aAccount, String[] aArgs, String aMailbox, String aUid, String aSection)
  {
    Hashtable lAttributes = new Hashtable(5);

    lAttributes.put(KEY_TAG, ErrorClassifier.nextTag());
    // escape spaces in the mailbox name
    String lMailbox = MailUtils.replaceAll(aMailbox, " ", "%20");
    lAttributes.put(KEY_URL_MAILBOX, lMailbox);
    lAttributes.put(KEY_URL_UID, aUid);
    lAttributes.put(KEY_URL_SECTION, aSection);

    return new ClientMsg((short) 6, GEN_URL_AUTH, aAccount, aArgs, lAttributes);
  }

  // /////////////////////////////////////////////////////////////////////////
  // local methods
  // /////////////////////////////////////////////////////////////////////////

  private static void appendHeader(StringBuffer aProtocolData, String command)
  {
    // Every provisioning request shares this prefix. It leaves the Data element open, and
    // appendFooter must close it.
    aProtocolData.append("<?xml version=\"1.0\"?><ProvisioningRequest><Header>");
    aProtocolData.append("<Command>").append(command).append("</Command>");
    aProtocolData.append("<ClientVersion>").append(MailSettings.clientVersion).append("</ClientVersion>");
    aProtocolData.append("</Header><Data>");
  }

  private static void appendFooter(StringBuffer aProtocolData, short aVersion)
  {
    // Versions 2 and 3 get a fixed client-ID element before the closing tags; other versions go
    // straight to them.
    if (aVersion == 2 || aVersion == 3)
    {
      aProtocolData.append("<AOLClientID>").append("YOUR_AOL_CLIENT_ID").append("</AOLClientID>");
    }
    aProtocolData.append("</Data></ProvisioningRequest>");
  }

  /**
   * Builds a provisioning XML request. Login name comes from ARG_LOGIN_NAME, address from ARG_ADDRESS,
   * password from ARG_PASSWORD and digest from ARG_ID. A non-numeric version makes Short.parseShort
   * throw NumberFormatException.
   */
  private static byte[] renderProvisioningCommand(ClientMsg aImapClientMsg)
  {
    ClientMsg lMsg = aImapClientMsg;

    // Only ADD_ACCOUNT, DELETE_ACCOUNT and UPDATE_ACCOUNT are handled. Any other type reaches the
    // final NullPointerException.
    short lType = lMsg.type;
    StringBuffer lProtocolData = new StringBuffer(512);

    if (lType == ADD_ACCOUNT)
    {

      boolean lNotify;
      boolean lStoreCredentials;
      String lNotifyString;
      String lStoreCredentialsString;
      String lArgVersion;
      String lArgLoginName;
      String lArgEmailAddress;
      String lArgPassword;
      String lArgDigest;
      String lArgSlot;
      Object lUserAcceptedTOU;
      short lConfigClientVersion;
      String prefix = "recent:";

      lNotify = lMsg.hasFlag(KEY_NOTIFY);
      lNotifyString = lNotify ? "1" : "0";
      lStoreCredentials = lMsg.hasFlag(KEY_STORE_CREDS);
      lStoreCredentialsString = lStoreCredentials ? "1" : "0";

      // get args
      lArgVersion = lMsg.args[ServerCommand.ARG_VERSION];
      // The version is parsed before anything is appended, so a bad version fails before the
      // buffer holds partial XML.
      lConfigClientVersion = Short.parseShort(lArgVersion);
      lArgLoginName = lMsg.args[ServerCommand.ARG_LOGIN_NAME];
      lArgEmailAddress = lMsg.args[ServerCommand.ARG_ADDRESS];
      lArgPassword = lMsg.args[ServerCommand.ARG_PASSWORD];
      lArgDigest = lMsg.args[ServerCommand.ARG_ID];
      lArgSlot = lMsg.args[ServerCommand.ARG_SLOT];
      lUserAcceptedTOU = lMsg.attributes.get(KEY_FLAG);

      // When no slot was given, a new one is taken from MailSettings.nextSlot() and written into
      // the caller's args array. A later getSlot on this message then returns the allocated slot
      // instead of an empty value.
      if (MailUtils.isEmpty(lArgSlot))
      {
        lArgSlot = "" + MailSettings.nextSlot();
        lMsg.args[ServerCommand.ARG_SLOT] = lArgSlot;
      }

      appendHeader(lProtocolData, "EmailAccountAdd");

      // Version 8 strips a leading "recent:" from both values, so "recent:user1" is sent as
      // "user1". startsWith is called on both, so login name and address must be non-null for this
      // version.
      if (lConfigClientVersion == 8)
      {
        String searchStr = prefix;

        if (lArgLoginName.startsWith(searchStr))
        {
          lArgLoginName = lArgLoginName.substring(searchStr.length(), lArgLoginName.length());
        }
        if (lArgEmailAddress.startsWith(searchStr))
        {
          lArgEmailAddress = lArgEmailAddress.substring(searchStr.length(), lArgEmailAddress.length());
        }
      }
      lProtocolData.append(MessageTemplate.format("<SlotNumber>%1</SlotNumber>" + "<EmailAccountLoginName>%2</EmailAccountLoginName>" + "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>" + "<StoreCredentials>%4</StoreCredentials>", new String[]
          { escapeXml(lArgSlot), escapeXml(lArgLoginName), lNotifyString, lStoreCredentialsString }));
      // Address and digest are mutually exclusive in the XML: the digest is sent only when the
      // address is null or empty.
      if (MailUtils.isEmpty(lArgEmailAddress))
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountDigest>%1</EmailAccountDigest>", new String[]
            { escapeXml(lArgDigest) }));
      }
      else
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountAddress>%1</EmailAccountAddress>", new String[]
            { escapeXml(lArgEmailAddress) }));
      }
      // Unlike an update, an add sends the password for every version whenever it is non-empty.
      if (!MailUtils.isEmpty(lArgPassword))
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountPassword>%1</EmailAccountPassword>", new String[]
            { escapeXml(lArgPassword) }));
      }
      if (lUserAcceptedTOU == MailUtils.TRUE_VALUE)
      {
        lProtocolData.append("<AcceptTOU>1</AcceptTOU>");
      }

      appendFooter(lProtocolData, lConfigClientVersion);
    }
    else if (lType == DELETE_ACCOUNT)
    {

      String lArgVersion;
      String lArgSlot;
      String lArgDigest;
      String lParsedValue;
      short lConfigClientVersion;
      boolean lAddSlot = true;

      // get args
      lArgVersion = lMsg.args[ServerCommand.ARG_VERSION];
      // A delete names the account either by slot or by digest, and a non-empty slot always wins.
      lConfigClientVersion = Short.parseShort(lArgVersion);
      lArgSlot = lMsg.args[ServerCommand.ARG_SLOT];

      // NOTE: delete requests can contain either the slot id or the
      // digested e-mail address

      if (MailUtils.isEmpty(lArgSlot))
      {
        lAddSlot = false;
        lArgDigest = lMsg.args[ServerCommand.ARG_ID];
        lParsedValue = lArgDigest;
      }
      else
      {
        lParsedValue = lArgSlot;
      }

      appendHeader(lProtocolData, "EmailAccountDelete");

      if (lAddSlot)
      {
        lProtocolData.append(MessageTemplate.format("<SlotNumber>%1</SlotNumber>", new String[]
            { escapeXml(lParsedValue) }));
      }
      else
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountDigest>%1</EmailAccountDigest>", new String[]
            { escapeXml(lParsedValue) }));
      }

      appendFooter(lProtocolData, lConfigClientVersion);

    }
    else if (lType == UPDATE_ACCOUNT)
    {

      boolean lNotify;
      boolean lStoreCredentials;
      String lNotifyString;
      String lStoreCredentialsString;
      String lArgVersion;
      String lArgLoginName;
      String lArgEmailAddress;
      String lArgPassword;
      String lArgDigest;
      String lArgSlot;
      short lConfigClientVersion;

      // get args
      lArgVersion = lMsg.args[ServerCommand.ARG_VERSION];
      // Unlike an add, an update never allocates a slot. An empty slot is passed to escapeXml as
      // it is, and a null one becomes null there.
      lConfigClientVersion = Short.parseShort(lArgVersion);
      lArgSlot = lMsg.args[ServerCommand.ARG_SLOT];
      lArgLoginName = lMsg.args[ServerCommand.ARG_LOGIN_NAME];
      lArgEmailAddress = lMsg.args[ServerCommand.ARG_ADDRESS];
      lArgPassword = lMsg.args[ServerCommand.ARG_PASSWORD];
      lArgDigest = lMsg.args[ServerCommand.ARG_ID];
      lNotify = lMsg.hasFlag(KEY_NOTIFY_UPDATE);
      lNotifyString = lNotify ? "1" : "0";
      lStoreCredentials = lMsg.hasFlag(KEY_STORE_CREDS_UPDATE);
      lStoreCredentialsString = lStoreCredentials ? "1" : "0";

      // an update is sent as an EmailAccountAdd command
      appendHeader(lProtocolData, "EmailAccountAdd");

      // The same version-8 "recent:" stripping as for an add, with the same non-null requirement
      // on login name and address.
      if (lConfigClientVersion == 8)
      {
        String searchStr = "recent:";

        if (lArgLoginName.startsWith(searchStr))
        {
          lArgLoginName = lArgLoginName.substring(searchStr.length(), lArgLoginName.length());
        }
        if (lArgEmailAddress.startsWith(searchStr))
        {
          lArgEmailAddress = lArgEmailAddress.substring(searchStr.length(), lArgEmailAddress.length());
        }
      }
      lProtocolData.append(MessageTemplate.format("<SlotNumber>%1</SlotNumber>" + "<EmailAccountLoginName>%2</EmailAccountLoginName>" + "<EmailAccountNotificationOn>%3</EmailAccountNotificationOn>" + "<StoreCredentials>%4</StoreCredentials>", new String[]
          { escapeXml(lArgSlot), escapeXml(lArgLoginName), lNotifyString, lStoreCredentialsString }));
      if (MailUtils.isEmpty(lArgEmailAddress))
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountDigest>%1</EmailAccountDigest>", new String[]
            { escapeXml(lArgDigest) }));
      }
      else
      {
        lProtocolData.append(MessageTemplate.format("<EmailAccountAddress>%1</EmailAccountAddress>", new String[]
            { escapeXml(lArgEmailAddress) }));
      }
      if ((lConfigClientVersion == 2) || (lConfigClientVersion == 3))
      { // the password is only sent for client versions 2 and 3
        lProtocolData.append(MessageTemplate.format("<EmailAccountPassword>%1</EmailAccountPassword>", new String[]
            { escapeXml(lArgPassword) }));
      }

      appendFooter(lProtocolData, lConfigClientVersion);
    }
    else
    {
      // Thrown for any type that is not one of the three provisioning types.
      throw new NullPointerException("ImapClientMsg.getRenderedProvProtocolMessage: unhandled msgType=" + lType);
    }

    // write to output buffer and exit
    return (lProtocolData.toString().getBytes());
  }

  private static byte[] renderSmtpCommand(ClientMsg msg)
  {
    short type = msg.type;
    StringBuffer protocolData = new StringBuffer(256);

    // NOOP_CMD falls through to an empty buffer and renders as zero bytes. So does any type
    // without a branch below.
    if (type != NOOP_CMD)
    {
      if (type == EHLO)
      {
        String ehloStr = "EHLO client.example\r\n";
        protocolData.append(ehloStr);
      }
      else if (type == AUTH_LOGIN)
      {
        String loginStr = "AUTH LOGIN\r\n";
        protocolData.append(loginStr);
      }
      else if (type == AUTH_USER)
      {
        // The user is Base64-encoded from its default-charset bytes and sent on a line of its own,
        // answering the server's prompt after AUTH LOGIN. AUTH_PASS does the same with the
        // password.
        protocolData.append(Base64Codec.encode(msg.getString(KEY_USER_DATA).getBytes()));
        protocolData.append("\r\n");
      }
      else if (type == AUTH_PASS)
      {
        protocolData.append(Base64Codec.encode(msg.getString(KEY_PASSWORD_DATA).getBytes()));
        protocolData.append("\r\n");
      }
      else if (type == MAIL_FROM)
      {
        String sender = msg.args[ServerCommand.ARG_ADDRESS];
        String slot = msg.args[ServerCommand.ARG_SLOT];
        String user, password;
        // Version, address, slot and password are all read from args. A message without args, or
        // with a non-numeric version, fails here.
        short version = Short.parseShort(msg.args[ServerCommand.ARG_VERSION]);
        String prefix = "recent:";

        // In CMV mode the user is the literal CMV and the password comes from ARG_MOBILE_TOKEN.
        // Otherwise the user comes from ARG_ADDRESS and the password from ARG_PASSWORD. LOGIN picks its
        // credentials the same way.
        if (MailSettings.isCmvMode(version))
        {
          user = "CMV";
          password = msg.args[ServerCommand.ARG_MOBILE_TOKEN];
        }
        else
        {
          user = msg.args[ServerCommand.ARG_ADDRESS];
          password = msg.args[ServerCommand.ARG_PASSWORD];
        }
        // Only version 8 strips "recent:" from the sender, and it calls startsWith on the sender,
        // so the address must be non-null for that version.
        if (version == 8)
        {
          if (sender.startsWith(prefix))
          {
            sender = sender.substring(prefix.length(), sender.length());
          }
        }

        // user, slot and password are hex-encoded by MailUtils.toHex and joined by single
        // backslashes in APARAMS. The sender passes through singleLine so that CR or LF cannot
        // split the command line.
        protocolData.append(MessageTemplate.format("MAIL FROM: <%1> " + "APARAMS=%2\\%3\\%4 MSISDN=CMV\r\n", new String[]
            { singleLine(sender), MailUtils.toHex(user), MailUtils.toHex(slot), MailUtils.toHex(password) }));
      }
      else if (type == RCPT_TO)
      {
        String rcpt;
        String prefix = "recent:";

        rcpt = msg.getString(KEY_RCPT);
        // The "recent:" prefix is stripped for every version here, not only version 8. rcpt is
        // non-null because newRcptTo would have thrown on null.
        if (rcpt.startsWith(prefix))
        {
          rcpt = rcpt.substring(prefix.length(), rcpt.length());
        }
        protocolData.append(MessageTemplate.format("RCPT TO: <%1>\r\n", new String[]
            { singleLine(rcpt) }));
      }
      else if (type == BDAT)
      {
        String data = msg.getString(KEY_BDAT_DATA);
        // The size counts the data bytes plus the two bytes of the CRLF that follows them, using
        // the same default charset as the final getBytes. For example "Hello" gives 5 + 2 = 7,
        // rendered as "BDAT 7\r\nHello\r\n", or "BDAT 7 LAST\r\n..." for the last chunk.
        String size = Integer.toString(data.getBytes().length + "\r\n".getBytes().length);
        boolean last = msg.hasFlag(KEY_BDAT_LAST);

        protocolData.append(MessageTemplate.format("BDAT %1%2\r\n%3\r\n", new String[]
            { size, lastSuffix(last), data }));
      }
      else if (type == BURL)
      {
        String url = msg.getString(KEY_BURL_DATA);
        boolean last = msg.hasFlag(KEY_BURL_LAST);

        // quoted escapes backslashes and double quotes and drops CR and LF, so the URL stays
        // inside its double quotes on one line.
        protocolData.append(MessageTemplate.format("BURL \"%1\"%2\r\n", new String[]
            { quoted(url), lastSuffix(last) }));
      }
      else if (type == QUIT)
      {
        String quitStr = "QUIT\r\n";
        protocolData.append(quitStr);
      }
    }

    return protocolData.toString().getBytes();
  }

  private static byte[] renderImapCommand(ClientMsg aImapClientMsg)
  {
    short lType = aImapClientMsg.type;
    StringBuffer lProtocolData = new StringBuffer(256);

    // Every type except EMPTY and RAW starts with its stored tag and a space, for example "<tag>
    // LOGOUT\r\n". For the few messages built without an attribute table, getTag would throw here.
    if (lType != EMPTY && lType != RAW)
    {
      lProtocolData.append(aImapClientMsg.getTag()).append(" ");
    }

    if (lType == FETCH_RANGE)
    {
      Integer lStart = aImapClientMsg.getInteger(ClientMsg.KEY_RANGE_START);
      Integer lEnd = aImapClientMsg.getInteger(ClientMsg.KEY_RANGE_END);

      // The range fills the message-set position of a plain FETCH, not a UID FETCH. The header
      // fields requested are the fixed list in the template.
      lProtocolData.append(MessageTemplate.format("FETCH %1 (UID FLAGS " + "BODY.PEEK[HEADER.FIELDS (SUBJECT DATE FROM TO CC X-HAS-ATTACH X-ORIGINALTO)])\r\n", new String[]
          { (lStart.toString() + ":" + lEnd.toString()) }));

    }
    else if (lType == FETCH_HEADERS)
    {
      Integer lKey = ClientMsg.KEY_HEADER_LIST;
      String[] lHeaderList = (String[]) aImapClientMsg.attributes.get(lKey);
      // The joined header list fills the message-set position, and the fields fetched are the same
      // fixed list as for FETCH_RANGE. A null list is not allowed, because newFetchHeaders stores
      // it with plain put.
      lProtocolData.append(MessageTemplate.format("FETCH %1 (UID FLAGS " + "BODY.PEEK[HEADER.FIELDS (SUBJECT DATE FROM TO CC X-HAS-ATTACH X-ORIGINALTO)])\r\n", new String[]
      { singleLine(MailUtils.join(lHeaderList, ',', false)) }));
    }
    else if (lType == LOGIN)
    {
      String user, password;
      String slot = aImapClientMsg.args[ServerCommand.ARG_SLOT];
      short version = Short.parseShort(aImapClientMsg.args[ServerCommand.ARG_VERSION]);

      // Credentials are chosen as for MAIL FROM. User, slot and password are each stripped of CR
      // and LF but not quoted, and are joined by literal backslashes. For example user "name",
      // slot "3" and password "pw" give "LOGIN CMV\name\3 CMV\pw".
      if (MailSettings.isCmvMode(version))
      {
        user = "CMV";
        password = aImapClientMsg.args[ServerCommand.ARG_MOBILE_TOKEN];
      }
      else
      {
        user = aImapClientMsg.args[ServerCommand.ARG_ADDRESS];
        password = aImapClientMsg.args[ServerCommand.ARG_PASSWORD];
      }
      lProtocolData.append(MessageTemplate.format("LOGIN CMV\\%1\\%2 CMV\\%3\r\n", new String[]
          { singleLine(user), singleLine(slot), singleLine(password) }));

    }
    else if (lType == SEARCH)
    {
      String lCriteria = aImapClientMsg.getString(KEY_SEARCH_CRITERIA);
      lProtocolData.append(MessageTemplate.format("SEARCH %1\r\n", new String[]
          { singleLine(lCriteria) }));

    }
    else if (lType == SELECT)
    {
      String lMailbox = aImapClientMsg.getString(KEY_MAILBOX);
      // The mailbox goes inside double quotes after quoted has escaped it, so a"b is sent as
      // "a\"b".
      lProtocolData.append(MessageTemplate.format("SELECT \"%1\"\r\n", new String[]
          { quoted(lMailbox) }));

    }
    else if (lType == SEARCH_UNSEEN)
    {
      lProtocolData.append("SEARCH UNSEEN UNDELETED\r\n");

    }
    else if (lType == LIST)
    {
      lProtocolData.append("LIST \"\" \"%\"\r\n");

    }
    else if (lType == FETCH_STRUCTURE)
    {
      String lUid = aImapClientMsg.getString(KEY_FETCH_UID);
      lProtocolData.append(MessageTemplate.format("UID FETCH %1 (BODYSTRUCTURE)\r\n", new String[]
          { singleLine(lUid) }));

    }
    else if (lType == FETCH_PART)
    {
      String lUid = aImapClientMsg.getString(KEY_UID);
      String lSection = aImapClientMsg.getString(KEY_SECTION);
      Integer lOffset = aImapClientMsg.getInteger(KEY_OFFSET);
      Integer lLength = aImapClientMsg.getInteger(KEY_LENGTH);
      // The offset and length form a partial fetch. For example UID "42", section "1.2", offset 0
      // and length 1024 give "UID FETCH 42 (BODY[1.2]<0.1024>)".
      lProtocolData.append(MessageTemplate.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n", new String[]
      { singleLine(lUid), singleLine(lSection), lOffset.toString(), lLength.toString() }));

    }
    else if (lType == FETCH_PART_ALT)
    {
      String lUid = aImapClientMsg.getString(KEY_UID);
      String lSection = aImapClientMsg.getString(KEY_SECTION_ALT);
      Integer lOffset = aImapClientMsg.getInteger(KEY_OFFSET);
      Integer lLength = aImapClientMsg.getInteger(KEY_LENGTH);
      lProtocolData.append(MessageTemplate.format("UID FETCH %1 (BODY[%2]<%3.%4>)\r\n", new String[]
      { singleLine(lUid), singleLine(lSection), lOffset.toString(), lLength.toString() }));

    }
    else if (lType == GEN_URL_AUTH)
    {
      String lArgSlot = aImapClientMsg.args[ServerCommand.ARG_SLOT];
      String lMailbox = aImapClientMsg.getString(KEY_URL_MAILBOX);
      String lUid = aImapClientMsg.getString(KEY_URL_UID);
      String lSection = aImapClientMsg.getString(KEY_URL_SECTION);
      // Slot, mailbox, UID and section are each passed through quoted before being placed in the
      // quoted URL. The mailbox already had its spaces turned into %20 by newGenUrlAuth.
      lProtocolData.append(MessageTemplate.format("GENURLAUTH \"imap://CMV-%1@mailstore.example:50143/%2/;uid=%3/;section=%4;urlauth=submit+CMV@java.client\" INTERNAL\r\n", new String[]
      { quoted(lArgSlot), quoted(lMailbox), quoted(lUid), quoted(lSection) }));

    }
    else if (lType == APPEND)
    {
      String lMailbox = aImapClientMsg.getString(KEY_APPEND_MAILBOX);
      String lSize = aImapClientMsg.getString(KEY_APPEND_SIZE);
      // Only the APPEND line with the literal size in braces is rendered here. The size is
      // inserted as given, after CR and LF are removed.
      lProtocolData.append(MessageTemplate.format("APPEND \"%1\" {%2}\r\n", new String[]
      { quoted(lMailbox), singleLine(lSize) }));

    }
    else if (lType == RAW)
    {
      String lRawCommand = aImapClientMsg.getString(KEY_RAW_DATA);
      // The raw text is sent verbatim with CRLF appended. It gets no tag prefix and no escaping.
      lProtocolData.append(MessageTemplate.format("%1\r\n", new String[]
      { lRawCommand }));

    }
    else if (lType == COPY)
    {
      String lUids = aImapClientMsg.getString(KEY_COPY_UID);
      String lMailbox = aImapClientMsg.getString(KEY_COPY_MAILBOX);
      lProtocolData.append(MessageTemplate.format("UID COPY %1 \"%2\"\r\n", new String[]
      { singleLine(lUids), quoted(lMailbox) }));

    }
    else if (lType == STORE_DELETE)
    {
      String lUids = aImapClientMsg.getString(KEY_UID_STORE);
      // In the Java source "\\deleted" is a single backslash, so the wire form is "UID STORE 5,9
      // +FLAGS (\deleted)".
      lProtocolData.append(MessageTemplate.format("UID STORE %1 +FLAGS " + "(\\deleted)\r\n", new String[]
      { singleLine(lUids) }));

    }
    else if (lType == STORE_FLAGS)
    {
      String sign;
      boolean set;
      String lUid = aImapClientMsg.getString(KEY_FLAG_UID);
      set = aImapClientMsg.hasFlag(KEY_FLAG_SET);

      // A true KEY_FLAG_SET adds the seen flag with "+FLAGS" and anything else removes it with
      // "-FLAGS". For example UID "7" with no flag set gives "UID STORE 7 -FLAGS (\seen)".
      sign = set ? "+" : "-";
      lProtocolData.append(MessageTemplate.format("UID STORE %1 %2FLAGS " + "(\\seen)\r\n", new String[]
      { singleLine(lUid), sign }));

    }
    else if (lType == EXPUNGE)
    {
      String expungeStr = "EXPUNGE\r\n";
      lProtocolData.append(expungeStr);

    }
    else if (lType == LOGOUT)
    {
      String logoutStr = "LOGOUT\r\n";
      lProtocolData.append(logoutStr);
    }

    // write to output buffer and exit
    return (lProtocolData.toString().getBytes());
  }

  /**
   * Null passes through as null. The five XML special characters are replaced, so a<b&"c" becomes
   * a&lt;b&amp;&quot;c&quot;.
   */
  private static String escapeXml(String aValue)
  {
    if (aValue == null)
    {
      return null;
    }
    // The extra 16 characters only presize the buffer; it grows as entities are appended.
    StringBuffer lOut = new StringBuffer(aValue.length() + 16);
    for (int i = 0; i < aValue.length(); i++)
    {
      char c = aValue.charAt(i);
      switch (c)
      {
        case '&': lOut.append("&amp;"); break;
        case '<': lOut.append("&lt;"); break;
        case '>': lOut.append("&gt;"); break;
        case '"': lOut.append("&quot;"); break;
        case '\'': lOut.append("&apos;"); break;
        default: lOut.append(c);
      }
    }
    return lOut.toString();
  }

  /**
   * Removes every CR and LF, so a value cannot end the command line early. For example "a", CR,
   * LF, "b" becomes "ab". Null passes through as null.
   */
  private static String singleLine(String aValue)
  {
    if (aValue == null)
    {
      return null;
    }
    StringBuffer lOut = new StringBuffer(aValue.length());
    for (int i = 0; i < aValue.length(); i++)
    {
      char c = aValue.charAt(i);
      if (c != '\r' && c != '\n')
      {
        lOut.append(c);
      }
    }
    return lOut.toString();
  }

  /**
   * Drops CR and LF and puts a backslash before each backslash or double quote, so a"b\c becomes
   * a\"b\\c. It does not add the surrounding quotes; the templates supply those.
   */
  private static String quoted(String aValue)
  {
    if (aValue == null)
    {
      return null;
    }
    StringBuffer lOut = new StringBuffer(aValue.length() + 8);
    for (int i = 0; i < aValue.length(); i++)
    {
      char c = aValue.charAt(i);
      if (c == '\r' || c == '\n')
      {
        continue;
      }
      if (c == '\\' || c == '"')
      {
        lOut.append('\\');
      }
      lOut.append(c);
    }
    return lOut.toString();
  }

  private static String lastSuffix(boolean last)
  {
    String str = "";

    if (last)
    {
      str = " LAST";
    }

    return str;
  }

  // /////////////////////////////////////////////////////////////////////////
  // private methods
  // /////////////////////////////////////////////////////////////////////////

  private boolean hasFlag(Integer key)
  {
    // Compares with equals, so the flag is set only when the stored value equals
    // MailUtils.TRUE_VALUE. An absent key gives false.
    return MailUtils.TRUE_VALUE.equals(attributes.get(key));
  }

  private Integer getInteger(Integer key)
  {
    // Throws ClassCastException if setAttribute stored a value of another type under the key.
    // getString casts the same way.
    return ((Integer) attributes.get(key));
  }

  private String getString(Integer key)
  {
    return ((String) attributes.get(key));
  }

  // /////////////////////////////////////////////////////////////////////////
  // accessors
  // /////////////////////////////////////////////////////////////////////////

  public final String getMailbox()
  {
    // Only newSelect stores KEY_MAILBOX, so the other messages give null.
    return ((String) attributes.get(KEY_MAILBOX));
  }

  public final String getTag()
  {
    return ((String) attributes.get(KEY_TAG));
  }

  public final ImapTransaction getAccount()
  {
    return account;
  }

  /**
   * Makes this message, in place, one of type aType with aArgs; a task that carries it sends that
   * one from then on. CMD_RESET with no arguments is the empty message, which sends nothing.
   */
  public final void sendCommand(short aType, String[] aArgs)
  {
    // kind and attributes stay as they were. render still checks the message against its original
    // binding, and the renderer reads the original attributes for the new type.
    type = aType;
    args = aArgs;
  }

  /**
   * The server capabilities kept with the message. No message type here is a CAPABILITY command,
   * so no message holds any: null.
   */
  public final String getCapabilities()
  {
    return null;
  }

  public final boolean isAccountValid()
  {
    // The result is whatever account.isFirst() returns. A message built with a null account throws
    // NullPointerException here.
    return account.isFirst();
  }

  /**
   * Empty messages are rendered without a tag.
   * @return true if the message is empty.
   */
  public final boolean isEmpty()
  {
    if (type == EMPTY)
    {
      return true;
    }
    return false;
  }

  public final boolean isNoop()
  {
    // Follows any change made by sendCommand, since only the current type is compared. isLogout
    // works the same way.
    if (type == NOOP_CMD)
    {
      return true;
    }
    return false;
  }

  public final boolean isLogout()
  {
    if (type == LOGOUT)
    {
      return true;
    }
    return false;
  }
}
