/*
 * Loads the UI text for one locale from a bundled binary resource into a flat string array and
 * serves lookups by position, with optional %U-style parameter substitution; it also holds the
 * colour palettes. The static initializer picks the locale index from the microedition.locale
 * system property, and initKeyTables fills the per-facet key maps. setCurrentIndex chooses which
 * slot of a key map lookupString reads. Every lookup path ends in getFormattedString, which loads
 * the string table on first use. getColor reads a lazily built palette table at the row chosen by
 * setColorMode.
 */
package emailapp.lang;

import emailapp.ui2.MenuScreen;
import emailapp.util.MailUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LanguageStrings {
    
    /**
     * Candidate locale codes; the static initializer fills it from the fixed list, and its
     * positions are the language numbers stored in the resource file.
     */
    private static String [] localeNames;
    /**
     * Position in localeNames of the chosen locale, set once by the static initializer;
     * loadStrings uses it to choose which language offset to read and as a bound against the
     * file's language count.
     */
    private static int localeIndex;
    /**
     * Shared stream over the language resource; loadStrings opens it on demand and closeStream
     * either rewinds it or closes it and sets it back to null so the next use reopens from the
     * start.
     */
    private static DataInputStream inputStream = null;
    /**
     * Facet slot (0 to 8) that lookupCurrentString reads from each 9-element key table; it is one
     * global value shared by every caller.
     */
    private static int currentIndex = 0;
    /**
     * Flat table of all loaded strings in file order across facets; it stays null until the first
     * getFormattedString call. After loading it has 328 slots, and slots the file did not fill
     * remain null, which lookups report as "NoLang".
     */
    private static String[] strings = null;
    /**
     * Guards initKeyTables so its assignments run only once.
     */
    private static boolean initialized = false;
    
    /**
     * Palette table of 10 rows by 47 colour slots, built on the first getColor call.
     */
    private static int[][] colorTable = null;
    /**
     * Row of colorTable used by getColor; 9 is also what setColorMode substitutes for a negative
     * mode.
     */
    private static int paletteColorIndex = 9; 
    
    static {
     
        // Pick locale based on the system property
        localeNames = MailUtils.split("en_US", ',',false); 
        
        // Match the device locale against the supported locales
        int localeIndex = 0;
        // The property may be absent, so the null check below is required; codes shorter than two
        // letters are also skipped, leaving index 0.
        String lang = System.getProperty( "microedition.locale" );        
        // The length of at least 2 also keeps lang.substring(0, 2) in the loop from throwing.
        if (lang != null && lang.length() >= 2)
        { // Map nonstandard locale codes

            // Normalising first lets "en-US" and "EN_us" both compare equal to the lowercased
            // "en_us". The three remaps below apply only when the whole code is exactly that
            // two-letter value.
            lang = lang.replace('-', '_').toLowerCase();            
            if (lang.equals("ae"))
                lang = "en";
            else if (lang.equals("cf"))
                lang = "fr";
            else if (lang.equals("xl"))
                lang = "es";
            
            // Fallback when there is no exact match: it starts at 0 and is overwritten by each
            // later locale whose first two letters match. Example: "en-GB" becomes "en_gb", which
            // differs from "en_us" but shares the "en" prefix, so langIndex ends at 0.
            int langIndex = 0;
            int i;
            // i is declared outside the loop so the test after it can tell a break (exact match)
            // from a full pass (i == length).
            for ( i = 0; i < localeNames.length; i++)
            {
                String locale = localeNames[i].toLowerCase();
                if (locale.equals(lang)){
                  localeIndex = i;
                  break;
                }
                if (locale.startsWith(lang.substring(0, 2)))
                    langIndex = i;
            }
            // Without an exact match, use the last locale sharing the language prefix
            if (i >= localeNames.length)
                localeIndex = langIndex;
        }
        
        // The local localeIndex above shadows the static field, so this assignment is what
        // publishes the result.
        LanguageStrings.localeIndex = localeIndex;
    }
           
    /**
     * Forty-five key maps, keyTable0 to keyTable44, each holding 9 facet slots of positions into
     * strings. Only slots 0, 2, 3 and 5 are set by initKeyTables. The other slots, and every slot
     * before initKeyTables runs, stay 0 and so resolve to string 0.
     */
    public static final short [] keyTable0 = new short[ 9 ];
    public static final short [] keyTable1 = new short[ 9 ];
    public static final short [] keyTable2 = new short[ 9 ];
    public static final short [] keyTable3 = new short[ 9 ];
    public static final short [] keyTable4 = new short[ 9 ];
    public static final short [] keyTable5 = new short[ 9 ];
    public static final short [] keyTable6 = new short[ 9 ];
    public static final short [] keyTable7 = new short[ 9 ];
    public static final short [] keyTable8 = new short[ 9 ];
    public static final short [] keyTable9 = new short[ 9 ];
    public static final short [] keyTable10 = new short[ 9 ];
    public static final short [] keyTable11 = new short[ 9 ];
    public static final short [] keyTable12 = new short[ 9 ];
    public static final short [] keyTable13 = new short[ 9 ];
    public static final short [] keyTable14 = new short[ 9 ];
    public static final short [] keyTable15 = new short[ 9 ];
    public static final short [] keyTable16 = new short[ 9 ];
    public static final short [] keyTable17 = new short[ 9 ];
    public static final short [] keyTable18 = new short[ 9 ];
    public static final short [] keyTable19 = new short[ 9 ];
    public static final short [] keyTable20 = new short[ 9 ];
    public static final short [] keyTable21 = new short[ 9 ];
    public static final short [] keyTable22 = new short[ 9 ];
    public static final short [] keyTable23 = new short[ 9 ];
    public static final short [] keyTable24 = new short[ 9 ];
    public static final short [] keyTable25 = new short[ 9 ];
    public static final short [] keyTable26 = new short[ 9 ];
    public static final short [] keyTable27 = new short[ 9 ];
    public static final short [] keyTable28 = new short[ 9 ];
    public static final short [] keyTable29 = new short[ 9 ];
    public static final short [] keyTable30 = new short[ 9 ];
    public static final short [] keyTable31 = new short[ 9 ];
    public static final short [] keyTable32 = new short[ 9 ];
    public static final short [] keyTable33 = new short[ 9 ];
    public static final short [] keyTable34 = new short[ 9 ];
    public static final short [] keyTable35 = new short[ 9 ];
    public static final short [] keyTable36 = new short[ 9 ];
    public static final short [] keyTable37 = new short[ 9 ];
    public static final short [] keyTable38 = new short[ 9 ];
    public static final short [] keyTable39 = new short[ 9 ];
    public static final short [] keyTable40 = new short[ 9 ];
    public static final short [] keyTable41 = new short[ 9 ];
    public static final short [] keyTable42 = new short[ 9 ];
    public static final short [] keyTable43 = new short[ 9 ];
    public static final short [] keyTable44 = new short[ 9 ];
    
    
    // Named keys: positions in strings. The message view's copy command deletes the message
    // (Delete) and its move command opens the stored texts.
    public static final int COPY_LABEL = 22;
    /**
     * Has the same value as COPY_LABEL, so both names resolve to string 22.
     */
    public static final int SELECT_ALL = 22;
    public static final int MOVE_LABEL = 204;
    public static final int MARK_READ = 23;
    public static final int MARK_UNREAD = 24;
    public static final int SORT = 25;
    /**
     * Has the same value as SORT, so both names resolve to string 25.
     */
    public static final int keyCompose = 25;
    public static final int SORT_MESSAGES = 26;
    public static final int SELECT = 27;
    public static final int DESELECT = 28;
    public static final int SORT_OPTIONS = 29;
    public static final int BROWSE = 30;
    public static final int CLOSE = 31;
    public static final int EXIT = 32;
    public static final int OK_LABEL = 33;
    public static final int MISSING_RECIPIENT = 34;
    public static final int RECIPIENT_LABEL = 35;
    public static final int SAVE_ON_SEND_LABEL = 36;
    public static final int SENDING_MESSAGE = 37;
    public static final int VIEW_IMAGE_LABEL = 38;
    public static final int CODE_LABEL = 39;
    public static final int CODE_SENT_LABEL = 40;
    public static final int DEFAULT_ENTRY_LABEL = 41;
    public static final int keyReplyPrefix = 42;
    public static final int keyForwardPrefix = 62;
    public static final int keySentRecipients = 63;
    public static final int ACCEPT = 64;
    public static final int DECLINE = 65;
    public static final int PERMISSION_TITLE = 66;
    public static final int LOGGING_IN = 67;
    public static final int MARKING_READ = 68;
    public static final int MARKING_UNREAD = 69;
    public static final int NEW_ACCOUNT_LABEL = 70;
    public static final int REFRESHING = 71;
    public static final int SENDING = 72;
    public static final int INBOX_LABEL = 73;
    public static final int SPAM_LABEL = 74;
    public static final int SENT_LABEL = 75;
    public static final int FOLDER_TYPE4_LABEL = 76;
    public static final int TRASH_LABEL = 77;
    public static final int SAVED_LABEL = 78;
    public static final int ACCOUNT_MISSING = 79;
    public static final int FOLDER_NOT_CREATED = 80;
    public static final int HELP = 165;
    public static final int SEARCH = 287;

    // Public interface
    
    // Private constructor
    private LanguageStrings(){}
    
    // Initialize the ordinals that point into the table of strings, per facet
    public static synchronized void initKeyTables()
    {
        // The method is synchronized and the flag is set before filling, so concurrent or repeated
        // calls do the assignments only once.
        if ( initialized )
            return;
        initialized = true;

        // Each block fills slots 5, 0, 3 and 2 of one table with positions in strings. Where a
        // table holds different positions per slot, the text shown depends on currentIndex; for
        // example keyTable2 gives 258 in slots 5 and 0, 259 in slot 3 and 260 in slot 2.
        keyTable0[ 5 ] = 256;   
        keyTable0[ 0 ] = 256;   
        keyTable0[ 3 ] = 256;   
        keyTable0[ 2 ] = 256;   

        keyTable1[ 5 ] = 257;   
        keyTable1[ 0 ] = 257;   
        keyTable1[ 3 ] = 257;   
        keyTable1[ 2 ] = 257;   

        keyTable2[ 5 ] = 258;   
        keyTable2[ 0 ] = 258;   
        keyTable2[ 3 ] = 259;   
        keyTable2[ 2 ] = 260;   

        keyTable3[ 5 ] = 261;   
        keyTable3[ 0 ] = 262;   
        keyTable3[ 3 ] = 263;   
        keyTable3[ 2 ] = 263;   

        keyTable4[ 5 ] = 264;   
        keyTable4[ 0 ] = 279;   
        keyTable4[ 3 ] = 264;   
        keyTable4[ 2 ] = 264;   

        keyTable5[ 5 ] = 265;   
        keyTable5[ 0 ] = 280;   
        keyTable5[ 3 ] = 265;   
        keyTable5[ 2 ] = 265;   

        keyTable6[ 5 ] = 252;   
        keyTable6[ 0 ] = 252;   
        keyTable6[ 3 ] = 252;   
        keyTable6[ 2 ] = 252;   

        keyTable7[ 5 ] = 253;   
        keyTable7[ 0 ] = 253;   
        keyTable7[ 3 ] = 253;   
        keyTable7[ 2 ] = 253;   

        keyTable8[ 5 ] = 255;   
        keyTable8[ 0 ] = 255;   
        keyTable8[ 3 ] = 254;   
        keyTable8[ 2 ] = 254;   

        keyTable9[ 5 ] = 266;   
        keyTable9[ 0 ] = 266;   
        keyTable9[ 3 ] = 266;   
        keyTable9[ 2 ] = 266;   

        keyTable10[ 5 ] = 267;   
        keyTable10[ 0 ] = 267;   
        keyTable10[ 3 ] = 267;   
        keyTable10[ 2 ] = 267;   

        keyTable11[ 5 ] = 268;   
        keyTable11[ 0 ] = 268;   
        keyTable11[ 3 ] = 269;   
        keyTable11[ 2 ] = 270;   

        keyTable12[ 5 ] = 271;   
        keyTable12[ 0 ] = 271;   
        keyTable12[ 3 ] = 272;   
        keyTable12[ 2 ] = 272;   

        keyTable13[ 5 ] = 273;   
        keyTable13[ 0 ] = 273;   
        keyTable13[ 3 ] = 273;   
        keyTable13[ 2 ] = 273;   

        keyTable14[ 5 ] = 274;   
        keyTable14[ 0 ] = 274;   
        keyTable14[ 3 ] = 274;   
        keyTable14[ 2 ] = 274;   

        keyTable15[ 5 ] = 275;   
        keyTable15[ 0 ] = 275;   
        keyTable15[ 3 ] = 276;   
        keyTable15[ 2 ] = 277;   

        keyTable16[ 5 ] = 278;   
        keyTable16[ 0 ] = 279;   
        keyTable16[ 3 ] = 279;   
        keyTable16[ 2 ] = 278;   

        keyTable17[ 5 ] = 281;   
        keyTable17[ 0 ] = 280;   
        keyTable17[ 3 ] = 281;   
        keyTable17[ 2 ] = 281;   

        keyTable18[ 5 ] = 282;   
        keyTable18[ 0 ] = 282;   
        keyTable18[ 3 ] = 283;   
        keyTable18[ 2 ] = 284;   

        keyTable19[ 5 ] = 285;   
        keyTable19[ 0 ] = 285;   
        keyTable19[ 3 ] = 285;   
        keyTable19[ 2 ] = 285;   

        keyTable20[ 5 ] = 286;   
        keyTable20[ 0 ] = 286;   
        keyTable20[ 3 ] = 287;   
        keyTable20[ 2 ] = 287;   

        keyTable21[ 5 ] = 288;   
        keyTable21[ 0 ] = 288;   
        keyTable21[ 3 ] = 289;   
        keyTable21[ 2 ] = 289;   

        keyTable22[ 5 ] = 292;   
        keyTable22[ 0 ] = 292;   
        keyTable22[ 3 ] = 292;   
        keyTable22[ 2 ] = 292;   

        keyTable23[ 5 ] = 290;   
        keyTable23[ 0 ] = 290;   
        keyTable23[ 3 ] = 290;   
        keyTable23[ 2 ] = 291;   

        keyTable24[ 5 ] = 293;   
        keyTable24[ 0 ] = 293;   
        keyTable24[ 3 ] = 293;   
        keyTable24[ 2 ] = 293;   

        // keyTable25 and keyTable29 hold the same four values, so they always yield the same text.
        keyTable25[ 5 ] = 301;   
        keyTable25[ 0 ] = 300;   
        keyTable25[ 3 ] = 301;   
        keyTable25[ 2 ] = 301;   

        keyTable26[ 5 ] = 294;   
        keyTable26[ 0 ] = 294;   
        keyTable26[ 3 ] = 294;   
        keyTable26[ 2 ] = 294;   

        keyTable27[ 5 ] = 295;   
        keyTable27[ 0 ] = 296;   
        keyTable27[ 3 ] = 297;   
        keyTable27[ 2 ] = 297;   

        keyTable28[ 5 ] = 299;   
        keyTable28[ 0 ] = 298;   
        keyTable28[ 3 ] = 299;   
        keyTable28[ 2 ] = 299;   

        keyTable29[ 5 ] = 301;   
        keyTable29[ 0 ] = 300;   
        keyTable29[ 3 ] = 301;   
        keyTable29[ 2 ] = 301;   

        keyTable30[ 5 ] = 302;   
        keyTable30[ 0 ] = 302;   
        keyTable30[ 3 ] = 302;   
        keyTable30[ 2 ] = 302;   

        keyTable31[ 5 ] = 304;   
        keyTable31[ 0 ] = 303;   
        keyTable31[ 3 ] = 304;   
        keyTable31[ 2 ] = 304;   

        keyTable32[ 5 ] = 305;   
        keyTable32[ 0 ] = 306;   
        keyTable32[ 3 ] = 308;   
        keyTable32[ 2 ] = 307;   

        keyTable33[ 5 ] = 324;   
        keyTable33[ 0 ] = 309;   
        keyTable33[ 3 ] = 324;   
        keyTable33[ 2 ] = 324;   

        keyTable34[ 5 ] = 310;   
        keyTable34[ 0 ] = 310;   
        keyTable34[ 3 ] = 310;   
        keyTable34[ 2 ] = 310;   

        keyTable35[ 5 ] = 311;   
        keyTable35[ 0 ] = 311;   
        keyTable35[ 3 ] = 311;   
        keyTable35[ 2 ] = 311;   

        keyTable36[ 5 ] = 312;   
        keyTable36[ 0 ] = 312;   
        keyTable36[ 3 ] = 312;   
        keyTable36[ 2 ] = 312;   

        // keyTable37 points at 212, outside the 252 to 324 range used by the other tables; all
        // values stay below the 328-slot size of strings.
        keyTable37[ 5 ] = 212;   
        keyTable37[ 0 ] = 212;   
        keyTable37[ 3 ] = 212;   
        keyTable37[ 2 ] = 212;   

        keyTable38[ 5 ] = 314;   
        keyTable38[ 0 ] = 313;   
        keyTable38[ 3 ] = 314;   
        keyTable38[ 2 ] = 314;   

        keyTable39[ 5 ] = 315;   
        keyTable39[ 0 ] = 315;   
        keyTable39[ 3 ] = 315;   
        keyTable39[ 2 ] = 315;   

        keyTable40[ 5 ] = 316;   
        keyTable40[ 0 ] = 316;   
        keyTable40[ 3 ] = 317;   
        keyTable40[ 2 ] = 317;   

        keyTable41[ 5 ] = 319;   
        keyTable41[ 0 ] = 318;   
        keyTable41[ 3 ] = 319;   
        keyTable41[ 2 ] = 319;   

        keyTable42[ 5 ] = 321;   
        keyTable42[ 0 ] = 320;   
        keyTable42[ 3 ] = 321;   
        keyTable42[ 2 ] = 321;   

        keyTable43[ 5 ] = 322;   
        keyTable43[ 0 ] = 322;   
        keyTable43[ 3 ] = 322;   
        keyTable43[ 2 ] = 322;   

        keyTable44[ 5 ] = 323;   
        keyTable44[ 0 ] = 323;   
        keyTable44[ 3 ] = 323;   
        keyTable44[ 2 ] = 323;   
    }
    
    // Replaces occurrences of oldString in text with newString
    private static String replaceAll( String text, String oldString, String newString )    
    {                
        // Edits are made in a StringBuffer in place. Each search restarts from fromIndex on a
        // fresh toString snapshot, because earlier replacements change the positions.
        StringBuffer sb = new StringBuffer( text );    
         
        int fromIndex = 0;         
        // Uses <= because indexOf at an index equal to the length is still a valid search that
        // simply finds nothing.
        while ( fromIndex <= sb.length() )     
        {         
            int index;    
             
            if ( ( index = sb.toString().indexOf( oldString, fromIndex ) ) < 0 )    
                break;    
         
            sb.delete( index, index + oldString.length() ).insert( index, newString );     
             
            // Resuming after the inserted text means a replacement that itself contains oldString
            // is not rescanned. Example: "%U%U" with "%U" replaced by "x%U" gives "x%Ux%U" and
            // stops.
            fromIndex = index + newString.length();    
        }         
         
        return sb.toString();     
    }   
    
    /**
     * Makes the stream ready for a read from the start of the file: loadStrings uses file-absolute
     * offsets for each facet, so every pass must begin at position 0.
     */
    private static void closeStream() {
        if (inputStream != null) {
            try {
                // A mark-capable stream is rewound and left open; an IOException from reset drops
                // through to the close path.
                if (inputStream.markSupported()) {
                    try {
                        inputStream.reset();
                        return;
                    } catch (IOException ex) {
                        // Fall back to closing the stream
                    }
                }
                inputStream.close();
            } catch (IOException ioe) {
                 // No-op
            }
            // Clearing the field is what makes loadStrings reopen the resource on its next pass.
            inputStream = null;
        }
    }
    
    // Load all strings for the current locale
    private static String loadStrings(int currentIndex) {
        // The table is allocated before any reading, so even a failed or partial load leaves
        // strings non-null, and getFormattedString does not retry. Strings the file does not
        // supply stay null.
        strings = new String[ 328 ];
        String error = "NoLang";
        try {

            final String localesDataFile = "/email.lng";
            
            int index;
            
            if (inputStream == null) {    
                // getResourceAsStream returns null when the resource is absent; wrapping that null
                // still yields a non-null DataInputStream, so a missing file surfaces as an
                // exception on the first read and ends in the catch below.
                InputStream stream =  LanguageStrings.class.getResourceAsStream(localesDataFile);
                inputStream = new DataInputStream(stream);
            }                                                            
            if ((inputStream == null))
                return error;
                     
            // Read header
            int VERSION_HEADER_SIZE = 3;            
            int bytesRead = 0;
            // The header is 3 bytes: one byte that is read and discarded, the facet count, then
            // the language count. Both counts are signed bytes.
            inputStream.readByte();
            byte strings_totalFacets = inputStream.readByte();
            byte strings_totalLanguages = inputStream.readByte(); 
            bytesRead += VERSION_HEADER_SIZE;
                                 
            // Read offsets to strings for all languages (words are 32-bits)
            final int wordSize = 4;  
            int languageOffset = 0;
            String s = error;
            // When the chosen locale is beyond the file's language count, nothing is read and
            // every entry of strings stays null.
            if (localeIndex < strings_totalLanguages) {
                // Reads localeIndex + 1 offsets and keeps only the last, which is the chosen
                // language's offset measured from the file start. Example: localeIndex 0 reads one
                // int, so bytesRead becomes 7 and the skip is the offset minus 7.
                for (index = 0; index <= localeIndex; index++) {
                    languageOffset = inputStream.readInt();                    
                    bytesRead += wordSize; // 32-bit integers
                }

                // Skip to our strings
                int skipAmount = languageOffset - bytesRead;
                inputStream.skipBytes(skipAmount);

                // Each facet offset is read here while the stream sits in the language block; the
                // offsets are then used as absolute positions after the stream is rewound.
                int[] offsets = new int[strings_totalFacets];
                for (index = 0; index < strings_totalFacets; index++) {
                    // Read offset of this facet list
                    offsets[index] = inputStream.readInt();
                }

                // Returns the stream to the file start, or drops it for reopening, so that the
                // first facet's skipBytes lands on an absolute offset.
                closeStream();

                // Iterate over facets
                int i = 0;

                // i runs on across facets, so the strings of facet n follow those of facet n-1 in
                // the flat table. A total above 328 throws ArrayIndexOutOfBounds, and the catch
                // below keeps the strings read so far.
                for (index = 0; index < strings_totalFacets; index++) {

                    if (inputStream == null) {    
                        InputStream stream =  LanguageStrings.class.getResourceAsStream(localesDataFile);
                        inputStream = new DataInputStream(stream);
                    }     

                    // bytesRead is reset to the facet offset here because, after the rewind, it
                    // again tracks the absolute file position.
                    inputStream.skipBytes(offsets[index]);
                    bytesRead = offsets[index];

                    // H E A D E R   O F   T H E   L I S T:
                    int facetTotalNodes = inputStream.readByte();
                    bytesRead += 1;

                    // SectionLength
                    int facetTotalSectionLength = inputStream.readInt();
                    bytesRead += 4;

                    int[] facetNodeOffsets = new int[facetTotalNodes];
                    int node;
                    for (node = 0; node < facetTotalNodes; node++) {
                        facetNodeOffsets[node] = inputStream.readInt();
                        bytesRead += 4;
                    }
                    // The section length is compared with an absolute position, so it acts as the
                    // file offset where this facet's strings start. Example: a facet at 100 with 2
                    // nodes has reached 113, so a section length of 120 skips 7 bytes.
                    int bytesToSkip = (facetTotalSectionLength - bytesRead);
                    inputStream.skipBytes(bytesToSkip);

                    
                    // Process strings in this facet...
                    short facetTotalStrings = inputStream.readShort();                    
                    // Each string is read with readUTF, a 2-byte length followed by modified
                    // UTF-8, and the short read above gives the count.
                    for (int j = 0; j < facetTotalStrings; j++) {
                        String value = inputStream.readUTF();                    
                        strings[i++] = value;
                    }                        
                            
                    // Rewinds or drops the stream before the next facet, whose offset is again
                    // measured from the file start.
                    closeStream();
                }
            }
            else {
                s = null;
            }
            
            closeStream();
            
            return s;
        } catch (Exception e) {
            closeStream();
        } finally {
            closeStream();
        }
        return error;
    }


    // Set the facet index used by lookupString()
    public static void setCurrentIndex(String screenName, int currentIndex) 
    {
        // The value indexes 9-element key tables, so it must be 0 to 8, or lookupCurrentString
        // throws. It is global, so it affects every later lookupString call.
        LanguageStrings.currentIndex = currentIndex;
    }
    
    // Lookup a string based on the current facet
    public static synchronized String lookupString(short[] keyMap) {
        return lookupCurrentString(keyMap, null);    
    }
    
    // Lookup a string based on the current facet
    private static synchronized String lookupCurrentString(short[] keyMap, String[] parameters) 
    {
        // Reads the shared facet slot, so the same key map can yield different text depending on
        // the screen last set by setCurrentIndex.
        int currentFacet = LanguageStrings.currentIndex;
    
        // Slots initKeyTables does not fill (1, 4, 6, 7, 8) hold 0, so they resolve to string 0.
        int stringsKey = keyMap[ currentFacet ]; // Key to use in this table        
        
        return getFormattedString(stringsKey, null);
    }
            
    // Lookup a string by its key
    public static synchronized String getString(int stringsKey) 
    {        
        return getFormattedString(stringsKey, null);
    }    
    
    // Lookup a string by its key and substitute the given parameters
    public static synchronized String  getFormattedString(int stringsKey, String[] parameters) 
    {        
        String s;
        int theStringsNum = stringsKey; 

        // Lazy load on first use; because loadStrings always allocates the array, this runs at
        // most once, whatever the load outcome.
        if (strings == null)
        {
            loadStrings(-2);
        }
        
        // stringsKey must lie in 0 to 327, or this throws ArrayIndexOutOfBoundsException.
        s = strings[theStringsNum];

        if (s != null) 
        {
            // Handle simple parameter substitution via %nU (where n is the ith parameter)
            
            if (parameters != null)                
            {                            
                // With one parameter the placeholder is "%U"; with several it is "%0U", "%1U" and
                // so on. Example: "From %0U to %1U" with {"a","b"} gives "From a to b". A lone
                // parameter does not replace "%0U", and an empty array changes nothing.
                if (parameters.length == 1)
                {
                    s = replaceAll(s, "%U", parameters[0]);                                    
                }
                else
                {
                    for (int i=0; i < parameters.length; i++)
                    {
                        s = replaceAll(s, "%"+i+"U", parameters[i]);
                    }                    
                }
            }                

        } 
        else
            return "NoLang";
        
        return s;
    }
    
    /**
     * A negative mode selects palette row 9. The index is stored before MenuScreen.loadColors
     * runs. Modes 2, 3, 7 and 8 also call MenuScreen.setBusy(true).
     */
    public static void setColorMode(int mode)
    {
        int colorPaletteIndex = mode;
        if (colorPaletteIndex < 0)
            colorPaletteIndex = 9;
        LanguageStrings.paletteColorIndex = colorPaletteIndex;
        MenuScreen.loadColors();
        if (colorPaletteIndex == 3 || colorPaletteIndex == 8 || colorPaletteIndex == 7 || colorPaletteIndex == 2 )
            MenuScreen.setBusy( true );
        
    }
    
    public  static int getColor(int colorIndex)
    {
        // Rows 0, 2, 3, 5 and 9 are filled below; rows 1, 4, 6, 7 and 8 stay all zero, so a
        // palette index naming them yields 0 for every slot.
        if (colorTable == null)
        {
            // Build the palette table on first use
            colorTable = new int[10][47];
            colorTable[5][0] = 0xffffff; // white
            colorTable[5][1] = 0; // black
            colorTable[5][2] = 0; // black
            colorTable[5][3] = 0xe0e0e0;
            colorTable[5][4] = 0xa5a5a5;
            colorTable[5][5] = 0x183390;
            colorTable[5][6] = 0xffffff;
            colorTable[5][7] = 0xd1d1d1;
            colorTable[5][8] = 0x80;
            colorTable[5][9] = 0;
            colorTable[5][10] = 0xdfeaf7;
            colorTable[5][11] = 0xaaaaaa;
            colorTable[5][12] = 0x183390;
            colorTable[5][13] = 0xffffff;
            colorTable[5][14] = 0xffffff;
            colorTable[5][15] = 0x183390;
            colorTable[5][16] = 0xff0000; // red
            colorTable[5][17] = 0xffffff;
            colorTable[5][18] = 0;
            colorTable[5][19] = 0;
            colorTable[5][20] = 0xa5a5a5;
            colorTable[5][21] = 0xe0e0e0;
            colorTable[5][22] = 0xe0e0e0;
            colorTable[5][23] = 0x00ff00; // green
            colorTable[5][24] = 0;
            colorTable[5][25] = 0;
            colorTable[5][26] = 0;
            colorTable[5][27] = 0x333333;
            colorTable[5][28] = 0x0000ff; // blue
            colorTable[5][29] = 0x2020a0;
            colorTable[5][30] = 0x183390;
            colorTable[5][31] = 0xffffff;
            colorTable[5][32] = 0x004e82;
            colorTable[5][33] = 0x004e82;
            colorTable[5][34] = 0x4c4c4c;
            colorTable[5][35] = 0xffffff;
            colorTable[5][36] = 0xffffff;
            colorTable[5][37] = 0xd8e4f3;
            colorTable[5][38] = 0xe0e0e0;
            colorTable[5][39] = 0;
            colorTable[5][40] = 0x264c2a;
            colorTable[5][41] = 0x8c8c8c;
            colorTable[5][42] = 0xf16425;
            colorTable[5][43] = 0xf7dfad;
            colorTable[5][44] = 0xd1d1d1;
            colorTable[5][45] = 0x80;
            colorTable[5][46] = 0;

            colorTable[0][0] = 0xffffff; // white
            colorTable[0][1] = 0; // black
            colorTable[0][2] = 0; // black
            colorTable[0][3] = 0xe0e0e0;
            colorTable[0][4] = 0xa5a5a5;
            colorTable[0][5] = 0x183390;
            colorTable[0][6] = 0xffffff;
            colorTable[0][7] = 0xd1d1d1;
            colorTable[0][8] = 0x80;
            colorTable[0][9] = 0;
            colorTable[0][10] = 0xdfeaf7;
            colorTable[0][11] = 0xaaaaaa;
            colorTable[0][12] = 0x183390;
            colorTable[0][13] = 0xffffff;
            colorTable[0][14] = 0xffffff;
            colorTable[0][15] = 0x183390;
            colorTable[0][16] = 0xff0000; // red
            colorTable[0][17] = 0xffffff;
            colorTable[0][18] = 0;
            colorTable[0][19] = 0;
            colorTable[0][20] = 0xa5a5a5;
            colorTable[0][21] = 0xe0e0e0;
            colorTable[0][22] = 0xe0e0e0;
            colorTable[0][23] = 0x00ff00; // green
            colorTable[0][24] = 0;
            colorTable[0][25] = 0;
            colorTable[0][26] = 0;
            colorTable[0][27] = 0x333333;
            colorTable[0][28] = 0x0000ff; // blue
            colorTable[0][29] = 0x2020a0;
            colorTable[0][30] = 0x183390;
            colorTable[0][31] = 0xffffff;
            colorTable[0][32] = 0x004e82;
            colorTable[0][33] = 0x004e82;
            colorTable[0][34] = 0x4c4c4c;
            colorTable[0][35] = 0xffffff;
            colorTable[0][36] = 0xffffff;
            colorTable[0][37] = 0xd8e4f3;
            colorTable[0][38] = 0xe0e0e0;
            colorTable[0][39] = 0;
            colorTable[0][40] = 0x264c2a;
            colorTable[0][41] = 0x8c8c8c;
            colorTable[0][42] = 0xf16425;
            colorTable[0][43] = 0xf7dfad;
            colorTable[0][44] = 0xd1d1d1;
            colorTable[0][45] = 0x80;
            colorTable[0][46] = 0;

            colorTable[3][0] = 0xffffff; // white
            colorTable[3][1] = 0; // black
            colorTable[3][2] = 0; // black
            colorTable[3][3] = 0xefe4ef;
            colorTable[3][4] = 0xa5a5a5;
            colorTable[3][5] = 0x4c4c4c;
            colorTable[3][6] = 0xffffff;
            colorTable[3][7] = 0;
            colorTable[3][8] = 0xffffff;
            colorTable[3][9] = 0;
            colorTable[3][10] = 0xffffff;
            colorTable[3][11] = 0xaaaaaa;
            colorTable[3][12] = 0x4c4c4c;
            colorTable[3][13] = 0xffffff;
            colorTable[3][14] = 0xffffff;
            colorTable[3][15] = 0x4c4c4c;
            colorTable[3][16] = 0xff0000; // red
            colorTable[3][17] = 0xffffff;
            colorTable[3][18] = 0;
            colorTable[3][19] = 0;
            colorTable[3][20] = 0xa5a5a5;
            colorTable[3][21] = 0xa5a5a5;
            colorTable[3][22] = 0xa5a5a5;
            colorTable[3][23] = 0x00ff00; // green
            colorTable[3][24] = 0;
            colorTable[3][25] = 0;
            colorTable[3][26] = 0;
            colorTable[3][27] = 0x333333;
            colorTable[3][28] = 0x0000ff; // blue
            colorTable[3][29] = 0x2020a0;
            colorTable[3][30] = 0xa5a5a5;
            colorTable[3][31] = 0xffffff;
            colorTable[3][32] = 0x4c4c4c;
            colorTable[3][33] = 0x333333;
            colorTable[3][34] = 0x333333;
            colorTable[3][35] = 0;
            colorTable[3][36] = 0x081c6b;
            colorTable[3][37] = 0x081c6b;
            colorTable[3][38] = 0xe0e0e0;
            colorTable[3][39] = 0;
            colorTable[3][40] = 0x993366;
            colorTable[3][41] = 0x8c8c8c;
            colorTable[3][42] = 0xd1d1d1;
            colorTable[3][43] = 0xefe4ef;
            colorTable[3][44] = 0xd1d1d1;
            colorTable[3][45] = 0x80;
            colorTable[3][46] = 0;

            colorTable[2][0] = 0xffffff; // white
            colorTable[2][1] = 0; // black
            colorTable[2][2] = 0; // black
            colorTable[2][3] = 0xe0e0e0;
            colorTable[2][4] = 0xa5a5a5;
            colorTable[2][5] = 0xffeb87;
            colorTable[2][6] = 0;
            colorTable[2][7] = 0xd1d1d1;
            colorTable[2][8] = 0x80;
            colorTable[2][9] = 0;
            colorTable[2][10] = 0xffffff;
            colorTable[2][11] = 0xaaaaaa;
            colorTable[2][12] = 0x772e8e;
            colorTable[2][13] = 0xffffff;
            colorTable[2][14] = 0xffffff;
            colorTable[2][15] = 0x772e8e;
            colorTable[2][16] = 0xff0000; // red
            colorTable[2][17] = 0xffffff;
            colorTable[2][18] = 0;
            colorTable[2][19] = 0;
            colorTable[2][20] = 0xa5a5a5;
            colorTable[2][21] = 0xe0e0e0;
            colorTable[2][22] = 0xe0e0e0;
            colorTable[2][23] = 0x00ff00; // green
            colorTable[2][24] = 0;
            colorTable[2][25] = 0;
            colorTable[2][26] = 0;
            colorTable[2][27] = 0x333333;
            colorTable[2][28] = 0x0000ff; // blue
            colorTable[2][29] = 0x2020a0;
            colorTable[2][30] = 0xffeb87;
            colorTable[2][31] = 0xffffff;
            colorTable[2][32] = 0xffce00;
            colorTable[2][33] = 0xfaa949;
            colorTable[2][34] = 0xfaa949;
            colorTable[2][35] = 0;
            colorTable[2][36] = 0xffffff;
            colorTable[2][37] = 0xc3c5c5;
            colorTable[2][38] = 0xe0e0e0;
            colorTable[2][39] = 0;
            colorTable[2][40] = 0x264c2a;
            colorTable[2][41] = 0x8c8c8c;
            colorTable[2][42] = 0xc5a6c9;
            colorTable[2][43] = 0xd2d2d2;
            colorTable[2][44] = 0xd1d1d1;
            colorTable[2][45] = 0x80;
            colorTable[2][46] = 0;

            colorTable[9][0] = 0xffffff; // white
            colorTable[9][1] = 0; // black
            colorTable[9][2] = 0; // black
            colorTable[9][3] = 0xe0e0e0;
            colorTable[9][4] = 0xa5a5a5;
            colorTable[9][5] = 0xeb008b;
            colorTable[9][6] = 0xffffff;
            colorTable[9][7] = 0xe0e0e0;
            colorTable[9][8] = 0x80;
            colorTable[9][9] = 0;
            colorTable[9][10] = 0xffffff;
            colorTable[9][11] = 0xaaaaaa;
            colorTable[9][12] = 0xa5a5a5;
            colorTable[9][13] = 0xffffff;
            colorTable[9][14] = 0xffffff;
            colorTable[9][15] = 0x202090;
            colorTable[9][16] = 0x2020ff;
            colorTable[9][17] = 0xffffff;
            colorTable[9][18] = 0;
            colorTable[9][19] = 0;
            colorTable[9][20] = 0;
            colorTable[9][21] = 0;
            colorTable[9][22] = 0xa5a5a5;
            colorTable[9][23] = 0x00ff00; // green
            colorTable[9][24] = 0;
            colorTable[9][25] = 0;
            colorTable[9][26] = 0;
            colorTable[9][27] = 0x333333;
            colorTable[9][28] = 0x0000ff; // blue
            colorTable[9][29] = 0x2020a0;
            colorTable[9][30] = 0xeb008b;
            colorTable[9][31] = 0xffffff;
            colorTable[9][32] = 0xff22aa;
            colorTable[9][33] = 0xc20666;
            colorTable[9][34] = 0x4c4c4c;
            colorTable[9][35] = 0xffffff;
            colorTable[9][36] = 0x081c6b;
            colorTable[9][37] = 0x081c6b;
            colorTable[9][38] = 0xe0e0e0;
            colorTable[9][39] = 0;
            colorTable[9][40] = 0x264c2a;
            colorTable[9][41] = 0;
            colorTable[9][42] = 0;
            colorTable[9][43] = 0xffffff;
            colorTable[9][44] = 0xe0e0e0;
            colorTable[9][45] = 0x80;
            colorTable[9][46] = 0;
        }
        // colorIndex must be 0 to 46 and paletteColorIndex 0 to 9, or this throws
        // ArrayIndexOutOfBoundsException.
        return colorTable[paletteColorIndex][colorIndex];        
    }
}
