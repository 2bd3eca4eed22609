package emailapp.protocol;


import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Response to a command sent by {@link ServerCommand}. HTTP responses are parsed from their XML envelope; IMAP
 * responses are checked for their tagged status line. The static methods parse parts of IMAP responses.
 */
public final class ServerResponse extends BaseResponse {

    /**
     * The command associated with the response
     */
    public ClientMsg command;

    /**
     * The kind of the command associated with the response
     */
    private short commandType;

    /**
     * The raw response from the server
     */
    public String rawResponse;

    /**
     * Whether the HTTP response status was Success
     */
    public boolean success;

    /**
     * The error code from the HTTP response
     */
    public int errorCode = 0;

    /**
     * The error description from a failed HTTP response
     */
    public String errorText;

    /**
     * The slot number from a failed HTTP response
     */
    public String slot;

    /**
     * The mobile token from a successful HTTP response
     */
    public String mobileToken;

    /**
     * The IMAP status word of the tagged response line
     */
    String status = null;

    /**
     * This field indicates whether the request was rejected
     */
    private boolean rejected = false;

    /**
     * Constructor. Creates a new instance of ServerResponse.
     *
     * @param response a response from the server
     * @param commands commands stored in this message; exactly one is expected
     */
    public ServerResponse(final String response, final ClientMsg[] commands) {
        this.rawResponse = response;

        if (commands == null || commands.length != 1) {
            throw new NullPointerException();
        }

        this.command = commands[0];
        this.commandType = command.getKind();
        this.rawResponse = response;

        // Parse the XML envelope of an HTTP response
        if (commandType == 5) {
            if (response.indexOf("<ResponseStatus>Success</ResponseStatus>") != -1) {
                this.success = true;
            } else if (response.indexOf("<ResponseStatus>Failure</ResponseStatus>") != -1) {
                this.success = false;
            } else {
                // invalid response received from server
                this.success = false;
                this.errorCode = -1;                     // custom error code
                this.slot = "NA";
                return;
            }

            String data = null;
            if (!this.success) {
                data = extractBetween(response, "<Error>", "</Error>");
                this.errorText = extractBetween(data, "<Description>", "</Description>");

                this.slot = extractBetween(data, "<SlotNumber>", "</SlotNumber>");
                this.errorCode = Integer.parseInt(extractBetween(data, "<Code>", "</Code>"));

                if (this.errorCode == 8011) {
                    extractBetween(data, "<TermsOfUse>", "</TermsOfUse>");           // ignored
                    extractBetween(data, "<Privacy>", "</Privacy>");                 // ignored
                }

                return;
            } else {
                data = extractBetween(response, "<Data>", "</Data>");
                this.mobileToken = extractBetween(data, "<MobileToken>", "</MobileToken>");

                extractBetween(data, "<EmailAddress>", "</EmailAddress>");            // ignored
            }
        } else if (commandType == 7 || commandType == 6) {
            // do nothing, response parsing for other operations is done subsequently
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Extracts the content between two tags
     *
     * @param message XML text
     * @param a       the opening tag (e.g., "<code>&lt;Description&gt;</code>")
     * @param b       the closing tag (e.g., "<code>&lt;/Description&gt;</code>")
     * @return the content, or <code>null</code> if <code>message</code> is null or <code>a</code> is not found
     * @throws IllegalArgumentException if <code>a</code> is found but <code>b</code> is not found after it
     */
    private static final String extractBetween(final String message, final String a, final String b) {
        final int firstIndex = (message == null) ? -1 : message.indexOf(a);
        if (firstIndex == -1) {
            return null;
        }

        final int lastIndex = message.indexOf(b, firstIndex + a.length());
        if (lastIndex == -1) {
            throw new IllegalArgumentException("Malformed XML");
        }

        return message.substring(firstIndex + a.length(), lastIndex);
    }

    /**
     * Determines if this IMAP request failed.
     *
     * @return <code>true</code> if the response has a status other than OK; <code>false</code> for an empty
     *         response or when no status was found
     * @see #status
     */
    public boolean isError() {
        if (emailapp.util.MailUtils.isEmpty(this.rawResponse)) {
            return false;
        }

        this.parseStatus();
        if (!emailapp.util.MailUtils.isEmpty(this.status) && !"OK".equals(this.status)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if the server rejected this interaction, i.e. answered NO with the code 1002.
     *
     * @return <code>true</code> if the server rejected the interaction
     */
    public boolean isRejected() {
        this.parseStatus();
        return this.rejected;
    }

    /**
     * Parses the status of this operation once, setting <code>status</code> and <code>rejected</code>.
     */
    void parseStatus() {
        if (this.status != null) {
            return;
        }

        this.status = "";

        try {
            // Special handling for BYE response
            if (this.rawResponse.startsWith("* BYE")) {
                this.status = "BYE";
                return;
            }

            // Special handling for continuation request
            if (this.rawResponse.startsWith("+")) {
                this.status = "OK";
                return;
            }

            // The tagged status line is the last line of the response: "tag STATUS text"
            final int endIndex = this.rawResponse.length() - "\r\n".length();
            int beginIndex = emailapp.util.MailUtils.lastIndexOfPattern("\r\n",
                    (endIndex - 1), this.rawResponse);

            if (beginIndex == -1) {
                beginIndex = 0;
            } else {
                beginIndex += "\r\n".length();
            }

            final String taggedResponse = this.rawResponse.substring(beginIndex, endIndex);
            final int startIndex = taggedResponse.indexOf(" ");

            if (startIndex != -1) {
                final String tag = taggedResponse.substring(0, startIndex);

                final int nextIndex = taggedResponse.indexOf(" ", startIndex + 1);
                if (nextIndex != -1) {
                    this.status = taggedResponse.substring(startIndex + 1, nextIndex);

                    if ("NO".equals(this.status)) {
                        this.rejected = taggedResponse.indexOf("1002", nextIndex) != -1;
                    }
                }
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Splits a fetch response into its "FETCH (UID" clauses, stopping at the "OK FETCH completed" line.
     *
     * @param message the fetch response
     * @return the clauses, in reverse order
     */
    public static final Vector splitFetchResponses(final String message) {
        final Vector output = new Vector();
        int index = 0;

        while (index < message.length()) {
            final String line = message.substring(index, message.indexOf("\n", index));
            if (line.indexOf("FETCH (UID") != -1) {
                final int start = index;
                final int end = message.indexOf("\n", message.indexOf("\r\n)\r\n", index)) + 4;

                output.insertElementAt(message.substring(start, end), 0);
                index = end;
            } else {
                index += line.length() + 1;
            }

            if (line.indexOf("OK FETCH completed") != -1) {
                break;
            }
        }

        return output;
    }

    /**
     * Splits a response into its constituent lines.
     *
     * @param message the result from the server
     * @return a Vector of the lines of the server's response
     */
    public static final Vector splitLines(final String message) {
        final Vector output = new Vector();

        int index = 0;
        while (index < message.length()) {
            output.addElement(message.substring(index, message.indexOf("\r\n", index)));
            index = message.indexOf("\r\n", index) + 2;
        }

        return output;
    }

    /**
     * Splits a string into its top-level parenthesized elements, ignoring parentheses inside quotes.
     *
     * @param input the string to split
     * @return the elements
     */
    public static final Vector splitTopLevel(final String input) {
        final Vector elements = new Vector();

        // 'buffer' collects the current element while 'matchedBraces' tracks the parenthesis depth
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean databaseOpen = true;    // true until the first quote has been seen
        boolean delim = true;           // true until the first opening parenthesis outside quotes
        boolean inQuotes = false;
        int lastClosed = 0;           // 1 while inside quotes, 0 otherwise
        int matchedBraces = 0;        // current parenthesis depth

        for (int k = 0; k < input.length(); k++) {
            if (input.charAt(k) == '(' || input.charAt(k) == ')') {
                if (input.charAt(k) == '(' && delim && !inQuotes) {
                    matchedBraces++;
                    delim = false;
                } else if (input.charAt(k) == '(' && !delim && !inQuotes) {
                    matchedBraces++;
                } else if (input.charAt(k) == ')' && !inQuotes) {
                    matchedBraces--;
                    buffer.write(input.charAt(k));

                    if (matchedBraces == 0) {
                        elements.addElement(buffer.toString());
                        buffer.reset();
                    }

                    continue;
                }

                buffer.write(input.charAt(k));
                continue;
            }

            if (input.charAt(k) == '"') {
                if (databaseOpen) {
                    inQuotes = ++lastClosed != 0;
                    databaseOpen = false;
                } else {
                    if (lastClosed == 1) {
                        inQuotes = --lastClosed != 0;
                    } else {
                        inQuotes = ++lastClosed != 0;
                    }
                }
            }

            buffer.write(input.charAt(k));
        }

        return elements;
    }

    /**
     * Returns the size of a literal, i.e. the number between the first <code>{</code> and <code>}</code>.
     *
     * @param message a string possibly containing a literal size
     * @return the literal size, or <code>0</code> if there is none or it cannot be parsed
     */
    public static final int parseLiteralSize(final String message) {
        try {
            if (message.indexOf("{") == -1) {
                return 0;
            }

            final String elms = message.substring(message.indexOf("{") + 1, message.indexOf("}"));
            return Integer.parseInt(elms);
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Reads the contents of a literal that follows the first line of a response.
     *
     * @param message      the response from the server
     * @param literalCount the size of the literal in bytes
     * @return the literal
     */
    public static final String readLiteral(final String message, final int literalCount) {
        // Get the portion of the response string after the first line
        final String subtoken = message.substring(message.indexOf("\r\n") + "\r\n".length());

        final byte[] internalBuffer = subtoken.getBytes();

        final int count = Math.max(0, Math.min(literalCount, internalBuffer.length));
        final byte[] output = new byte[count];
        System.arraycopy(internalBuffer, 0, output, 0, count);
        return new String(output);
    }

    /**
     * Parses a list of key/value pairs and decodes the values.
     *
     * @param attributes the attributes to parse, in the format <code>(KEY VALUE KEY VALUE)</code>
     * @return the table
     */
    public static final Hashtable parseAttributes(final String attributes) {
        final Hashtable elmPairs = new Hashtable();
        if (emailapp.util.MailUtils.isEmpty(attributes) || attributes.charAt(0) != '(') {
            return elmPairs;
        }

        final String[] parts = ServerResponse.splitTokens(attributes.substring(1, attributes.length() - 1));

        for (int k = 0; k < parts.length - 1; k += 2) {
            final String rawValue = emailapp.util.MailUtils.removeChar('"', parts[k + 1]);
            final String decodedValue = decodeEncodedWord(rawValue);
            elmPairs.put(parts[k], decodedValue);
        }

        return elmPairs;
    }

    /**
     * Decodes a space-separated list of encoded words and joins the results.
     *
     * @param rawValue      the words to decode
     * @param ignoreKeyword whether to skip the first word
     * @return the decoded value
     */
    public static final String decodeWordsList(final String rawValue, final boolean ignoreKeyword) {
        if (emailapp.util.MailUtils.isEmpty(rawValue)) {
            return "";
        }

        final String[] words = emailapp.util.MailUtils.split(rawValue, ' ', false);
        final StringBuffer decodedOutput = new StringBuffer();

        // Skip the first word if ignoreKeyword is <code>true</code>
        for (int k = (ignoreKeyword) ? 1 : 0; k < words.length; k++) {
            decodedOutput.append(decodeEncodedWord(words[k].trim()));
        }

        return decodedOutput.toString();
    }

    /**
     * Decodes an RFC2047 encoded-word into an easy-to-read string. This method is used by {@link #decodeWordsList(String,boolean)}.
     *
     * @param word encoded word
     * @return result
     */
    public static String decodeEncodedWord(final String word) {
        if (word.startsWith("=?") && word.endsWith("?=")) {
            int curPos = "=?".length();

            // Get the Character Set
            int lim = word.indexOf("?", curPos);
            final String charSet = word.substring(curPos, lim);

            // Position now at the first character after the CharacterSet
            curPos = lim + "?".length();
            lim = word.indexOf("?", curPos);

            // Get the Encoding
            final String encoding = word.substring(curPos, lim);

            // Position now at the first character after the Encoding
            curPos = lim + "?".length();
            lim = word.indexOf("?=", curPos);

            // Get the Encoded Text
            final String encodedText = word.substring(curPos, lim);

            // Handle quoted-printable
            if (encoding.equals("Q") || encoding.equals("q")) {
                final char[] chars = encodedText.toCharArray();

                final ByteArrayOutputStream baos = new ByteArrayOutputStream(chars.length);

                for (int k = 0; k < chars.length; k++) {
                    if (chars[k] == '=') {
                        baos.write((Integer.parseInt(chars[++k] + "", 16) << 4) + Integer.parseInt(chars[++k] + "", 16));
                    } else if (chars[k] == '_') {
                        baos.write(' ');
                    } else {
                        baos.write(chars[k]);
                    }
                }

                return emailapp.util.MailUtils.decodeWithCharset(baos.toByteArray(), charSet);
            } else if (encoding.equals("B") || encoding.equals("b")) {
                return emailapp.util.MailUtils.decodeWithCharset(emailapp.codec.Base64Codec.decode(encodedText), charSet);
            }

            // This is an unhandled encoding type
            return encodedText;
        }

        // Not an encoded word
        return word;
    }

    /**
     * Parses header lines into a Hashtable keyed by lowercase header name. Continuation lines are appended to the
     * previous header and repeated headers are joined with commas. The first and last lines are skipped.
     *
     * @param headerLines the response lines
     * @return the Hashtable
     */
    public static final Hashtable parseHeaders(final Vector headerLines) {
        final Hashtable elmPairs = new Hashtable();
        String lastKey = "";

        for (int k = 1; k < headerLines.size() - 1; k++) {
            final String hdr = headerLines.elementAt(k).toString();
            final int idx = hdr.indexOf(":");

            if (hdr.startsWith(" ") && !"".equals(lastKey)) {
                // Match multi-line headers.
                elmPairs.put(lastKey, elmPairs.get(lastKey).toString() + hdr);
            } else if (idx != -1) {
                final String key = hdr.substring(0, idx).trim().toLowerCase();
                String value = hdr.substring(idx + 1, hdr.length()).trim();
                final String presetValue = (String) elmPairs.get(key);

                // Store repeated headers as a comma-separated list
                if (!emailapp.util.MailUtils.isEmpty(presetValue)) {
                    value = presetValue + "," + value;
                }

                elmPairs.put(key, value);
                lastKey = key;
            }
        }

        return elmPairs;
    }

    /**
     * Extracts the UID from a BODYSTRUCTURE or BODY fetch response.
     *
     * @param command "bodystructure" or "body"
     * @param str     the response; does not accept null
     * @param literal the literal size of the body
     * @return the UID, or <code>null</code> if it is not found or the command is unknown
     */
    public static final String extractUid(final String command, final String str, final int literal) {
        String result = null;

        if (command.equals("bodystructure")) {
            // Find the last close brace
            final int index = str.lastIndexOf(')');
            if (index == -1) {
                return null;
            }

            final String _str = str.substring(0, index + 1);

            final int closePos2 = _str.lastIndexOf(')',
                    _str.lastIndexOf(')'));

            final int firstPos = emailapp.util.MailUtils.lastIndexOfPattern("UID", closePos2, _str);
            result = _str.substring(firstPos + "UID".length(), closePos2).trim();
        } else if (command.equals("body")) {
            final int startIndex2 = str.indexOf("UID", str.indexOf("\r\n") + "\r\n".length() + literal);
            result = str.substring(startIndex2 + "UID".length(), str.indexOf(")", startIndex2)).trim();
        }

        return result;
    }

    /**
     * Splits a string into space-separated tokens, keeping quoted strings and parenthesized lists together.
     *
     * @param string the string to split
     * @return the tokens
     */
    public static String[] splitTokens(final String string) {
        final Vector tokens = new Vector();
        int startIndex = 0;
        int nextIndex = 0;

        while (nextIndex >= 0 && nextIndex < string.length()) {
            final char charAtStringFirstChar = string.charAt(startIndex);
            if (charAtStringFirstChar == '(') {
                // special handling when reading parenthesized lists
                nextIndex = string.indexOf("\")", startIndex) + "\")".length();
            } else if (charAtStringFirstChar == '"') {
                // quoted string
                nextIndex = string.indexOf('"', startIndex + 1) + 1;
            } else {
                nextIndex = string.indexOf(' ', startIndex);
            }

            if (nextIndex == -1) {
                // Get last element
                tokens.addElement(string.substring(startIndex));
            } else {
                // Get element between startIndex and nextIndex
                tokens.addElement(string.substring(startIndex, nextIndex));
            }

            startIndex = nextIndex + 1;
        }

        final String[] realTokens = new String[tokens.size()];
        tokens.copyInto(realTokens);
        return realTokens;
    }

    /**
     * Searches a string for a pattern.
     *
     * @param pattern the pattern to look up
     * @param input   the string to act upon
     * @return 1 if found, 0 if not found, 2 on an exception
     */
    public static final short searchResult(final String pattern, final String input) {
        short result = 2;
        try {
            if (input.indexOf(pattern) != -1) {
                result = 1;
            } else {
                result = 0;
            }
        } catch (final Exception e) {
            // Do nothing, result contains the right response code
        }
        return result;
    }

    /**
     * Parses a comma-separated list of addresses (e.g., user@example.com), returning either the addresses or the
     * names.
     *
     * @param kind "adds" for addresses, "names" for names
     * @param str    the address list
     * @return the addresses or names
     */
    public static final Vector parseAddresses(final String kind, final String str) {
        final Vector results = new Vector();
        final Vector to = ServerResponse.splitAddressList(str);

        if (kind.equals("adds")) {
            for (int j = 0; j < to.size(); j++) {
                results.addElement(extractEmail(to.elementAt(j).toString()));
            }
        } else if (kind.equals("names")) {
            for (int j = 0; j < to.size(); j++) {
                results.addElement(extractName(to.elementAt(j).toString()));
            }
        }

        return results;
    }

    private static Vector splitAddressList(final String list) {
        final Vector results = new Vector();
        final Vector quotesStarts = new Vector();

        for (int i = 0; i < list.length() && list.indexOf("\"", i) != -1; i = list.indexOf("\"", i) + 1) {
            quotesStarts.addElement(new Integer(list.indexOf("\"", i)));
        }

        for (int i = 0; i < list.length(); ) {
            final int firstLoc = i;

            if (list.indexOf(",", i) != -1) {
                final int secondLoc;

                // A comma inside quotes does not end the entry; use the next comma instead, or the
                // end of the list if there is none
                if (quotesStarts.size() > 0 && isInQuotes(list.indexOf(",", i), quotesStarts)) {
                    final int firstComma = list.indexOf(",", i);

                    final int nextComma = list.indexOf(",", firstComma + 1);
                    final int secondComma = nextComma != -1 ? nextComma : -1;

                    if (secondComma != -1) {
                        secondLoc = secondComma;
                    } else {
                        secondLoc = list.length();
                    }
                } else {
                    secondLoc = list.indexOf(",", i);
                }

                results.addElement(list.substring(firstLoc, secondLoc));
                i = secondLoc + 1;
            } else {
                final int secondLoc = list.length();
                results.addElement(list.substring(firstLoc, secondLoc));
                i = secondLoc + 1;
            }
        }

        return results;
    }

    private static boolean isInQuotes(final int index, final Vector quotesStart) {
        try {
            for (int j = 0; j < quotesStart.size(); j += 2) {
                if (((Integer) quotesStart.elementAt(j)).intValue() < index &&
                        index < ((Integer) quotesStart.elementAt(j + 1)).intValue()) {
                    return true;
                }
            }

        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * Extracts the user's name from either a quoted name or the text before the address.
     *
     * @param text the email address or address-containing text
     * @return the user's name if found, <code>""</code> otherwise
     */
    public static final String extractName(final String text) {
        String name = "";

        try {
            if (text.indexOf("\"") != -1) {
                name = text.substring(text.indexOf("\"") + 1, text.indexOf("\"", text
                        .indexOf("\"") + 1));
            } else {
                final int markIdx = text.indexOf("@");

                final int begIdx = text.lastIndexOf(' ', markIdx) != -1 ? text.lastIndexOf(' ', markIdx) + 1 : 0;

                name = text.substring(0, begIdx).trim();
            }
        } catch (final Exception e) {
        }

        if (name != null && name.startsWith("=?")) {
            name = decodeEncodedWord(name);
        }

        return name;
    }

    /**
     * Extracts an email address from text: <code>text[ text] ... text text &lt;address&gt;</code>
     * <pre>
     * ex:  Jane Example &lt;jane@example.com&gt;  becomes  jane@example.com.
     *      Jane Example jane@example.com   becomes  jane@example.com.
     * </pre>
     *
     * @param str the string to process
     * @return the address, if found, <code>""</code> otherwise
     */
    public static final String extractEmail(final String str) {
        String email = "";

        try {
            if (str.indexOf("<") != -1) {
                email = str.substring(str.indexOf("<") + 1, str.indexOf(">"));
            } else {
                final int markIdx = str.indexOf("@");

                final int begIdx = str.lastIndexOf(' ', markIdx) != -1 ? str.lastIndexOf(' ', markIdx) + 1 : 0;

                final int endIdx2 = str.indexOf(' ', markIdx) != -1 ? str.indexOf(' ', markIdx) : str.length();

                email = str.substring(begIdx, endIdx2);
            }
        } catch (final Exception e) {
        }

        return email;
    }
}
