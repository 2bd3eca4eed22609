/*
 * Keeps a static table of 18 fallback fonts that initResources builds from the palette, and it
 * must run before readFrom can fall back to slot 0 or 4. Several slots share one font object
 * instead of building another, and slot 3 is never filled. Each instance holds one font read from
 * a document stream.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

// Font reference read from a document, plus the shared table of default fonts.
public final class ResourceTable
{
    public BitmapFont resource;
    
    public static final BitmapFont[] resources = new BitmapFont[18];
    public static int defaultSize;
    
    public static final int[] palette = {
        0x2F333333, 
        0x2F333333, 
        0x2F333333, 
        0x2F000000,
        0x2FFFFFFF, 
        0x2F333333,
        0x2F333333, 
        0x2F333333, 
        
        0x2E333333, 
        0x2F333333, 
        
        0x2FFFFFFF,
        0x2FAAAAAA, 
        0x2EFFFFFF,
        
        0x2FFFFFFF,
        
        0x2E333333, 
        0x2E333333, 
        
        0x2F333333,
        0x2F333333
    };


    public static final void initResources() {
        resources[0] = ResourceManager.getColorBundle(null, palette[0]);
        resources[1] = ResourceManager.getColorBundle(null, palette[1]);
        // Aliased slots reuse the same object, so palette entries 2, 3, 6, 7, 13, 14 and 17 are
        // never read here.
        resources[2] = resources[1];
        resources[4] = ResourceManager.getColorBundle(null, palette[4]);
        resources[5] = ResourceManager.getColorBundle(null, palette[5]);
        resources[6] = resources[0];
        resources[7] = resources[0];
        resources[8] = ResourceManager.getColorBundle(null, palette[8]);
        resources[9] = ResourceManager.getColorBundle(null, palette[9]);
        resources[10] = ResourceManager.getColorBundle(null, palette[10]);
        resources[11] = ResourceManager.getColorBundle(null, palette[11]);
        resources[12] = ResourceManager.getColorBundle(null, palette[12]);
        resources[13] = resources[4];
        resources[14] = resources[8];
        resources[15] = ResourceManager.getColorBundle(null, palette[15]);
        resources[16] = ResourceManager.getColorBundle(null, palette[16]);
        resources[17] = resources[9];
        // defaultSize depends on slot 0, so it is taken last, once that font exists.
        defaultSize = resources[0].lineHeight;
    }

	
    // Falls back to a default font when the embedded one cannot be loaded.
    public final void readFrom(MmlDocument doc, DataInputStream dis) throws IOException {
        int color = dis.readInt();
        int nameLength = dis.readInt();
        // A length of zero or less reads nothing more and leaves resource unchanged, null for a
        // new instance; only a positive length leads to the font load.
        if ((nameLength > 0 ? 1 : 0) != 0) {
            this.resource = new BitmapFont();
            try {
                this.resource.load(dis, color);
            } catch (Exception e) {
                // Only the exact value 0xFFFFFF picks slot 4; every other value, including ones
                // with high bits set, falls back to slot 0.
                if (color == 0xFFFFFF) {
                    this.resource = resources[4];
                } else {
                    this.resource = resources[0];
                }
            }
        }
    }
}
