/*
 * Parses a record made of a four-byte image length, the image bytes and a typed block of fields,
 * then registers the page with ChoicePool. Type 1 pages track a use count against maxUses. Type 2
 * pages keep per-item tallies in the parallel itemIds and counts arrays, where -1 marks a free
 * slot. The tallies can be written to a stream, read back, or appended as text.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Page {
    private int[] itemIds = new int[10];
    private int[] counts = new int[10];
    public int flags;
    public short maxUses;
    public short attributes;
    public int revision;
    public long id;
    public Image image;
    public byte type;
    public byte subtype;
    public String label;
    public short used;
    public Constants state;

    public Page() {
        resetCounts();
    }

    public final void load(byte[] data, boolean readImage) throws IOException {
        // The first four bytes give the image length i; the image fills bytes 4 to 4+i and the
        // fields follow.
        DataInputStream headerIn = new DataInputStream(new ByteArrayInputStream(data, 0, 4));
        int i = headerIn.readInt();
        if (readImage) {
            this.image = Image.createImage(data, 4, i);
        }

        DataInputStream dataIn = null;

        try {
            dataIn = new DataInputStream(new ByteArrayInputStream(data, 4 + i, data.length - 4 - i));
            this.type = (byte) dataIn.read();
            this.id = dataIn.readLong();
            this.flags = dataIn.readInt();
            this.revision = dataIn.readInt();
            // Type 1 skips one byte between maxUses and attributes and restarts used at 0. Types
            // other than 1 and 2 read nothing after revision.
            if (this.type == 1) {
                this.maxUses = dataIn.readShort();
                dataIn.read();
                this.attributes = dataIn.readShort();
                this.state = new Constants();
                this.used = 0;
            } else if (this.type == 2) {
                this.subtype = (byte) dataIn.read();
                this.label = dataIn.readUTF();
                this.resetCounts();
            }

            ChoicePool.getInstance().register(this);
        } finally {
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception ignored) {
                }
            }

        }

    }

    public final void addUse(int value, boolean unused) {
        this.add(value, 1);
    }

    public final void resetCounts() {
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.itemIds[i] = -1;
            this.counts[i] = 0;
        }

    }

    private int[] grow(int[] array) {
        int[] grown = new int[array.length + 5];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public final boolean appendTo(StringBuffer buffer, boolean first) {
        for (int i = 0; i < this.itemIds.length; ++i) {
            // Each used slot with a positive count is written as itemId-id:count, separated by
            // ';'. With ids 3 and 7, counts 2 and 1, id 42 and first true, this gives
            // "3-42:2;7-42:1".
            if (this.itemIds[i] != -1 && this.counts[i] > 0) {
                if (!first) {
                    buffer.append(';');
                }

                buffer.append(this.itemIds[i]).append('-').append(this.id).append(':').append(this.counts[i]);
                first = false;
            }
        }

        // Returns false only when first was true and nothing was appended.
        return !first;
    }

    public final void write(DataOutputStream out) throws IOException {
        int count = 0;
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemIds[i] != -1 && this.counts[i] > 0) {
                ++count;
            }
        }

        // Writes the count, then an itemId and count pair for each used slot, the layout that read
        // and skip expect.
        out.writeInt(count);

        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemIds[i] != -1 && this.counts[i] > 0) {
                out.writeInt(this.itemIds[i]);
                out.writeInt(this.counts[i]);
            }
        }

    }

    public final void read(DataInputStream in) throws IOException {
        for (int i = in.readInt(); i > 0; --i) {
            // Read pairs go through add, so they merge into slots that already hold the same id.
            this.add(in.readInt(), in.readInt());
        }

    }

    public static void skip(DataInputStream in) throws IOException {
        int i = in.readInt();
        // Each pair is two ints, so i pairs take 8 × i bytes.
        in.skip((long) (8 * i));
    }

    // Uses the slot already holding the id, else the first free one; grows both arrays when none is free.
    private void add(int itemId, int amount) {
        boolean full = true;
        int slot = -1;

        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemIds[i] == itemId) {
                slot = i;
                break;
            }

            if (this.itemIds[i] == -1) {
                full = false;
                if (slot == -1) {
                    slot = i;
                }
            }
        }

        // With all ten starting slots taken by other ids, the new id goes into slot 10 and both
        // arrays grow to 15.
        if (slot == -1 && full) {
            slot = this.itemIds.length;
            this.itemIds = this.grow(this.itemIds);
            this.counts = this.grow(this.counts);
        }

        this.itemIds[slot] = itemId;
        this.counts[slot] += amount;
    }

    public final void consume() {
        // used never goes past maxUses.
        if (this.used < this.maxUses) {
            ++this.used;
        }
    }

    public final boolean isAccessible() {
        return (this.flags == 0 || !App.isExpired(this.flags)) && true;
    }

    public final boolean canUse() {
        // True when bit 15 of attributes is set, or when the page is not accessible and uses
        // remain.
        return (!this.isAccessible() && this.used < this.maxUses) || this.hasFlag();
    }

    public final int remaining() {
        return this.maxUses - this.used;
    }

    public final boolean hasFlag() {
        return (this.attributes & '\u8000') != 0;
    }
}
