/*
 * Image reference that holds either a decoded Image or raw encoded bytes waiting to be decoded,
 * plus a size used for placeholders. The stream readers fill it from a resource page reference,
 * from a byte index into the document's images or the shared icons, or from inline image bytes.
 * draw decodes lazily and paints a filled box of the recorded size when there is no image.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapRef {
    public Image image;
    public int width;
    public int height;
    public byte[] data;

    public BitmapRef() {
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        // Bytes are decoded on first draw; on failure data is kept, so the next draw tries again.
        if (this.image == null && this.data != null) {
            try {
                this.image = Image.createImage(this.data, 0, this.data.length);
                this.data = null;
            } catch (Throwable e) {
                this.image = null;
            }
        }

        if (this.image == null) {
            g.setColor(8421504);
            // Anchors 1, 4 and 8 are HCENTER, LEFT and RIGHT, so the box is centred on x, starts
            // at x or ends at x; any other anchor draws nothing.
            switch (anchor) {
                case 1:
                    g.fillRect(x - this.width / 2, y, this.width, this.height);
                    break;
                case 4:
                    g.fillRect(x, y, this.width, this.height);
                    break;
                case 8:
                    g.fillRect(x - this.width, y, this.width, this.height);
            }

        } else {
            this.data = null;
            g.drawImage(this.image, x, y, anchor | Graphics.TOP);
        }
    }

    public static BitmapRef fromIndex(MmlDocument document, int index) {
        // Negative indices select shared icons; zero and up index the document's image table.
        return index < 0 ? ResourceManager.getIconById(index) : document.images[index];
    }

    public final void readSize(MmlDocument document, DataInputStream in) throws IOException {
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public final void readImage(MmlDocument document, DataInputStream in) throws IOException {
        int pageId = in.readInt();
        int imageId = in.readInt();
        Resource pg;
        if ((pg = ResourceManager.getInstance().getPage(pageId)) != null) {
            this.image = pg.getImage(imageId);
        }

        // A 1×1 image stands in when the page or image is missing, so width and height are always
        // taken from an image.
        if (this.image == null) {
            this.image = Image.createImage(1, 1);
        }

        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final void readData(MmlDocument document, DataInputStream in) throws IOException {
        int length;
        // A length of zero or less leaves the current image and bytes untouched.
        if ((length = in.readInt()) > 0) {
            this.image = null;
            this.data = readBytes(in, length);
            this.decode(document);
        }

    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        // read may return fewer bytes than asked, so it loops: for length 10000 it reads 4096,
        // 4096 and 1808 bytes, and throws EOFException if the stream ends first.
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final void decode(MmlDocument document) throws IOException {
        try {
            this.image = Image.createImage(this.data, 0, this.data.length);
            this.data = null;
        } catch (Throwable e) {
            this.image = null;
        }

    }

    public static BitmapRef read(MmlDocument document, DataInputStream in) throws IOException {
        // From version 11 a leading boolean selects a page and image reference, read after one
        // skipped byte. Otherwise, and in older versions that have no boolean, a signed byte index
        // goes through fromIndex.
        if (App.mmlVersion >= 11 && in.readBoolean()) {
            in.readByte();
            BitmapRef ref = new BitmapRef();
            ref.readImage(document, in);
            return ref;
        } else {
            byte index = in.readByte();
            return fromIndex(document, index);
        }
    }
}
