/*
 * Holds the metadata of one file or message part, such as path, part name, size, MIME type and
 * transfer encoding, and sorts it into a type by the extension of its path. getExtension feeds
 * isImage, getTypeCode and getTypeName. getTypeCode tests the static extension lists in a fixed
 * order, and getTypeName maps its code to a string from LanguageStrings. The first constructor
 * call builds the static knownTypes vector, which every later instance and isImage share.
 */
package emailapp.mail;

import emailapp.lang.LanguageStrings;
import java.util.Vector;

public final class FileInfo {
    public String path;
    public String name;
    public int size;
    public String mimeType;
    public String description;
    public int version;
    public boolean hidden;
    public long timestamp;
    public String comment;
    /** The transfer encoding of the part on the server (base64, 7bit, ...). */
    public String encoding;
    private static final String[] IMAGE_TYPES = new String[] { "jpg", "jpeg", "gif", "png" };
    private static final String[] AUDIO_TYPES = new String[] { "" };
    private static final String[] VIDEO_TYPES = new String[] { "" };
    private static final String[] DOCUMENT_TYPES = new String[] { "" };

    private static Vector knownTypes;

    public FileInfo() {
        this.path = "";
        this.name = "";
        // Numeric fields start at -1 to mark them as unset; with size -1 the size test in
        // isDownloadable passes.
        this.size = -1;
        this.mimeType = "";
        this.description = "";
        this.version = -1;
        this.timestamp = -1;
        this.hidden = false;
        this.comment = "";
        // Built once and shared by every instance. It holds the extensions from
        // all four type lists, in lowercase.
        if (knownTypes == null) {
            int i = 0;

            knownTypes = new Vector();
            while (i < IMAGE_TYPES.length) {
                knownTypes.addElement(IMAGE_TYPES[i].toLowerCase());
                i++;
            }
            i = 0;
            while (i < VIDEO_TYPES.length) {
                knownTypes.addElement(VIDEO_TYPES[i].toLowerCase());
                i++;
            }

            i = 0;
            while (i < AUDIO_TYPES.length) {
                knownTypes.addElement(AUDIO_TYPES[i].toLowerCase());
                i++;
            }

            i = 0;
            while (i < DOCUMENT_TYPES.length) {
                knownTypes.addElement(DOCUMENT_TYPES[i].toLowerCase());
                i++;
            }
        }
    }

    public final String getExtension() {
        String extension = null;
        // With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole path comes back,
        // e.g. "readme" gives "readme"; "a.txt" gives "txt", and a path ending in a dot, or an
        // empty path, gives "".
        int separator = this.path.lastIndexOf('.');
        if ((separator = separator + 1) > -1 && separator < this.path.length()) {
            extension = this.path.substring(separator);
        }
        return extension != null ? extension : "";
    }

    /** The part can be fetched from the server: it has a part id and is within the 300 KB download limit. */
    public final boolean isDownloadable() {
        // The limit is 300 × 1024 = 307200 bytes. The part id tested is the name field, so a null
        // or empty name fails whatever the size.
        return this.name != null && this.name.length() > 0 && this.size <= 307200;
    }

    public final boolean isImage() {
        // Lowercased so that "JPG" matches the lowercase entries stored in knownTypes.
        String extension = this.getExtension().toLowerCase();
        extension = extension == null ? "" : extension;
        if (FileInfo.knownTypes != null && knownTypes.contains(extension)) {
            return true;
        }

        return false;
    }

    /**
     * The lists are tried image (1), video (3), audio (2), and the first match wins;
     * DOCUMENT_TYPES is not consulted, and any extension not found gives 4. For example,
     * "photo.PNG" becomes "png" and returns 1.
     */
    public final int getTypeCode() {
        int i = 0;

        String extension = this.getExtension().toLowerCase();

        i = 0;
        while (i < IMAGE_TYPES.length) {
            if (IMAGE_TYPES[i].equals(extension)) {
                return 1;
            }
            i++;
        }

        i = 0;
        while (i < VIDEO_TYPES.length) {
            if (VIDEO_TYPES[i].equals(extension)) {
                return 3;
            }
            ++i;
        }

        i = 0;
        while (i < AUDIO_TYPES.length) {
            if (AUDIO_TYPES[i].equals(extension)) {
                return 2;
            }
            i++;
        }

        return 4;
    }

    /**
     * Every code getTypeCode can return (1 to 4) has a case, so one of the four LanguageStrings
     * entries always comes back.
     */
    public final String getTypeName() {
        String key = "";

        switch (this.getTypeCode()) {
            case 1:
                key = LanguageStrings.getString(111);
                break;
            case 3:
                key = LanguageStrings.getString(109);
                break;
            case 2:
                key = LanguageStrings.getString(112);
                break;
            case 4:
                key = LanguageStrings.getString(110);
                break;
        }
        return key;
    }
}
