package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Represents an application's loaded resource.
 */
public final class Resource {
    public String name;
    public int memSize;
    public int revision;
    public byte flags;
    public byte count;
    private int[] offsets;
    private byte[] types;
    private Object[] objects;
    private int pairIndex = -1; // key-value pairs. keys: ids. values: object indexes of images
    private int lookupIndex = -1; // index of the int lookup table

    public Resource(String name) {
        this.name = name;
    }

    /**
     * Releases the loaded data and unregisters this resource.
     */
    public final void release() {
        offsets = null;
        types = null;
        objects = null;

        if (ResourceManager.getInstance().entries.containsKey(name)) {
            ResourceManager.getInstance().entries.remove(name);
        }

        if (this == ResourceManager.getInstance().defaultPage) {
            ResourceManager.getInstance().defaultPage = null;
        }
    }

    /**
     * Returns the object with the given index from the record store or null if no
     * object with the given index could be found.
     */
    public final Object getObject(int index, boolean cache) {
        Object obj;
        byte[] data;

        // objects is allocated only by readHeader with headersOnly false. A cached object is
        // returned without touching the record store.
        if ((obj = objects[index]) == null && (data = readRecord(index)) != null) {
            try {
                switch (types[index]) {
                    case 0:
                        obj = Image.createImage(data, 0, data.length);

                        break;

                    case 2:
                    case 5:
                        TextLoader mtl = new TextLoader();

                        mtl.setData(data);

                        obj = mtl;

                        break;

                    case 3:
                        obj = readString(data);

                        break;

                    case 4:
                        Page p = new Page();

                        p.load(data, true);

                        obj = p;

                        break;

                    case 7:
                    case 8:
                        obj = parseIntArray(data);

                        break;

                    // This fills ChoicePool instead of producing an object, so the call returns
                    // null and caches nothing.
                    case 9:
                        DataInputStream idMap = new DataInputStream(new ByteArrayInputStream(data));
                        ChoicePool.getInstance().ids = readIntArray(idMap);
                        ChoicePool.getInstance().values = readLongArray(idMap);

                        break;

                    default:
                        obj = data;

                        break;
                }

                // With cache false, the object is decoded again from the store on every call.
                if (cache) {
                    objects[index] = obj;
                }
            } catch (IOException ioe) {
            }
        }

        return obj;
    }

    /**
     * Reads the resource from the given DataInputStream.
     */
    public final void readFrom(DataInputStream dis, boolean headersOnly, boolean write) throws IOException {
        // The whole resource is prefixed by its int length. The header length returned next splits
        // it into two records.
        byte[] data = readBlock(dis, dis.readInt());

        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));
        int varLen = readHeader(dis2, headersOnly);

        if (!headersOnly) {
            readObjects(dis2);
        }

        if (!ResourceManager.updating) {
            int oldSize = ResourceManager.readManifestId(name, null);

            if (write) {
                // Nothing is written while the manager is updating. Otherwise the resource is
                // written when no manifest entry exists or the stored size is smaller than
                // memSize.
                if (oldSize == -1 || oldSize < memSize) {
                    if (!writeRecord(data, varLen)) {
                        throw new IOException("or not enough memory to run. " +
                                "Please delete some applications on your phone and try again.");
                    }
                }
            }
        }
    }

    /**
     * Writes the header and the body of the given byte array to the record store.
     */
    private final boolean writeRecord(byte[] array, int varLen) {
        RecordStore rs = null;

        try {
            // The manifest id is set to 0xFFFFFFFF (-1 as an int) before the records are added,
            // and to memSize only after both are added.
            ResourceManager.writeManifestId(name, 0xFFFFFFFF, null);

            // An older copy is dropped first, so the new header and body are records 1 and 2.
            try {
                RecordStore.deleteRecordStore(name + ".res");
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore(name + ".res", true);

            // The header bytes form one record and the remaining body bytes another.
            rs.addRecord(array, 0, varLen);
            rs.addRecord(array, varLen, array.length - varLen);

            ResourceManager.writeManifestId(name, memSize, null);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Reads the resource header from the given DataInputStream and returns the amount
     * of bytes read in order to be able to write the proper number of bytes to the
     * record store afterwards.
     */
    public final int readHeader(DataInputStream dis2, boolean headersOnly) throws IOException {
        // Layout: version, a skipped short, flags, object count, and the extra length. When that
        // length is positive and the version is at least 2, memSize, revision and one byte follow.
        // Then come count entries of type byte and int length.
        short versionNumber = dis2.readShort();
        dis2.readShort();
        flags = dis2.readByte();

        byte count2 = dis2.readByte();
        short varlen;

        if ((varlen = dis2.readShort()) > 0 && versionNumber >= 2) {
            memSize = dis2.readInt();
            revision = dis2.readInt();

            dis2.read();
        }

        if (!headersOnly) {
            if (count2 < 0) {
                throw new IOException("Invalid object count");
            }

            count = count2;
            types = new byte[count];
            offsets = new int[count];
            objects = new Object[count];

            for (int i = 0; i < count; i++) {
                types[i] = dis2.readByte();
                // readObjects uses these values as byte lengths of each object.
                offsets[i] = dis2.readInt();

                // If several entries have type 7 or 8, the last one wins.
                if (types[i] == 7) {
                    lookupIndex = i;
                } else if (types[i] == 8) {
                    pairIndex = i;
                }
            }
        }

        // Returns 8 fixed bytes plus varlen plus 5 bytes per entry. For example, count 3 and
        // varlen 9 give 8 + 9 + 15 = 32.
        return 2 + 2 + 1 + 1 + 2 + varlen + (count2 * (1 + 4));
    }

    /**
     * Reads all objects in the package and stores them to member variables.
     */
    public final void readObjects(DataInputStream dis2) throws IOException {
        // Objects must follow in header order. Types 3 and 7-9 carry their own lengths, and their
        // header length is not checked.
        for (int i = 0; i < count; i++) {
            switch (types[i]) {
                case 0:
                    checkLength(dis2, offsets[i]);
                    byte[] data = new byte[offsets[i]];
                    dis2.read(data, 0, offsets[i]);

                    Image img = Image.createImage(data, 0, data.length);
                    objects[i] = img;

                    break;

                case 2:
                case 5:
                    TextLoader mtl = new TextLoader();

                    checkLength(dis2, offsets[i]);
                    mtl.readData(dis2, offsets[i]);

                    objects[i] = mtl;

                    break;

                case 3:
                    objects[i] = dis2.readUTF();

                    break;

                case 4:
                    Page page = new Page();

                    checkLength(dis2, offsets[i]);
                    byte[] pageData = new byte[offsets[i]];
                    dis2.readFully(pageData);

                    page.load(pageData, true);
                    objects[i] = page;

                    break;

                case 7:
                case 8:
                    objects[i] = readIntArray(dis2);

                    break;

                case 9:
                    ChoicePool.getInstance().ids = readIntArray(dis2);
                    ChoicePool.getInstance().values = readLongArray(dis2);

                    break;

                default:
                    checkLength(dis2, offsets[i]);
                    byte[] defaultData = new byte[offsets[i]];
                    dis2.readFully(defaultData);

                    objects[i] = defaultData;

                    break;
            }
        }
    }

    /**
     * Returns the value in the lookup for the given index or 0 if there is no lookup or
     * the index is out of range.
     */
    public final int getIntAt(int index) {
        Object obj;

        if (lookupIndex >= 0 && (obj = getObject(lookupIndex, true)) != null) {
            int[] offsets = (int[]) obj;

            if (index >= 0 && index < offsets.length) {
                return offsets[index];
            }
        }

        return 0;
    }

    /**
     * Returns the image that's associated with the given identifier using a key-value
     * pair list of ints or null if no image is associated.
     */
    public final Image getImage(int id) {
        Object obj;

        if (pairIndex >= 0 && (obj = getObject(pairIndex, true)) != null) {
            int[] ids = (int[]) obj;

            // ids is a flat list of (id, object index) pairs. A trailing id without an index is
            // ignored, and a non-image entry lets the search continue.
            for (int i = 0; i < ids.length; i = i + 2) {
                if (ids[i] == id && (i + 1) < ids.length) {
                    Object image = getObject(ids[i + 1], true);

                    if (image instanceof Image) {
                        return ((Image) image);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the hash code for this resource as determined by the resource name.
     */
    public final int getHash() {
        return computeHash(name);
    }

    /**
     * Returns the stored record for the object with the given index.
     */
    private final byte[] readRecord(int index) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            rs = RecordStore.openRecordStore(name + ".res", false);
            // Object i is stored in record i + 2. Any store error is printed and null is returned.
            data = rs.getRecord(index + 2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Reads a block of the given length from the stream, growing the buffer
     * only as the data arrives.
     */
    private static final byte[] readBlock(DataInputStream dis, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid resource length");
        }

        // The buffer is capped at 4096 bytes, so a large declared length allocates only as data
        // arrives. A stream that ends early throws EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] buf = new byte[Math.min(len, 4096)];
        int remaining = len;

        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(remaining, buf.length));

            if (n < 0) {
                throw new EOFException();
            }

            out.write(buf, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Ensures that the given object length fits within the remaining data.
     */
    private static final void checkLength(DataInputStream dis2, int len) throws IOException {
        // Over a ByteArrayInputStream, available() is exactly the number of unread bytes.
        if (len < 0 || len > dis2.available()) {
            throw new IOException("Invalid object length");
        }
    }

    /**
     * Reads a UTF string from the given byte array and returns it.
     */
    private final String readString(byte[] data) throws IOException {
        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));

        return dis2.readUTF();
    }

    /**
     * Reads an integer array stored as a byte array and returns its object form.
     */
    private static final int[] parseIntArray(byte[] data) throws IOException {
        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));

        return readIntArray(dis2);
    }

    /**
     * Reads an integer array from the given stream.
     */
    private static final int[] readIntArray(DataInputStream dis2) throws IOException {
        // The element count is an unsigned short, so 0 to 65535 entries.
        int len = dis2.readUnsignedShort();
        int[] options = new int[len];

        for (int i = 0; i < len; i++) {
            options[i] = dis2.readInt();
        }

        return options;
    }

    /**
     * Reads a long array stored as a byte array and returns its object form.
     */
    private static final long[] parseLongArray(byte[] data) throws IOException {
        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(data));

        return readLongArray(dis2);
    }

    /**
     * Reads a long array from the given stream.
     */
    private static final long[] readLongArray(DataInputStream dis2) throws IOException {
        int len = dis2.readUnsignedShort();
        long[] options = new long[len];

        for (int i = 0; i < len; i++) {
            options[i] = dis2.readLong();
        }

        return options;
    }

    /**
     * Computes the hash code of the given string.
     */
    private static final int computeHash(String s) {
        int hash = 0;

        for (int i = 0; i < s.length(); i++) {
            // This computes hash * 33 + char, and overflow wraps. For example, "ab" gives 97, then
            // 97 * 33 + 98 = 3299.
            hash = (hash << 5) + hash + s.charAt(i);
        }

        return hash;
    }
}
