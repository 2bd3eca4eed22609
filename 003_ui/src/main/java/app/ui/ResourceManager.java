/*
 * Holds the app's loaded resource bundles in a table keyed by bundle id and serves images,
 * strings, raw bytes, colored bitmap fonts and icons from them. When nothing is found, image
 * getters return a 1x1 image. Lookups with no bundle name go to the default page, which is taken
 * from the BundleLoader index when not yet set. readBundles parses bundle headers from a stream
 * and reads accepted pages, and reading any page with flags 0 refreshes the static icon, image and
 * text fields through initResources. A record store named "bdnmanifest" keeps one int per bundle
 * id, and buildManifest joins those values into a "+"-separated string.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceManager
{
    /**
     * Singleton reference; the constructor assigns it, so constructing another manager replaces
     * the one getInstance returns.
     */
    private static ResourceManager      instance = null;
    
    /**
     * Maps bundle id strings to Resource objects; lookup, readPage, getPage and buildManifest read
     * from it.
     */
    public Hashtable                    entries;
    public Resource defaultPage;
    /**
     * Static, so cached fonts outlive reset() and new instances; keys are bundle name, id and
     * color concatenated as text.
     */
    private static Hashtable            colorCache;
    
    
    /**
     * Static icon fields are filled by initResources and stay null until a page with flags 0 has
     * been read; getIconById maps negative ids onto them.
     */
    public static BitmapRef blankIcon;
    public static BitmapRef arrowIcon;
    public static BitmapRef closeIcon;
    public static BitmapRef searchIcon;
    public static BitmapRef starIcon;
    public static BitmapRef menuIcon;
    public static BitmapRef helpIcon;
    public static BitmapRef infoIcon;
    public static BitmapRef backIcon;
    public static BitmapRef homeIcon;
    /**
     * Three icons built from images 43 to 45, served by getIconById for ids -64 to -66.
     */
    public static BitmapRef[] edgeIcons;
    /**
     * Four tiles from images 15 to 18; tileWidth and tileHeight come from the first one.
     */
    public static Image[]               tileImages;
    public static Image[]               frameImages;
    public static Image[]               bannerImages;
    public static CharBuffer             titleText;
    public static CharBuffer             subtitleText;
    public static CharBuffer             footerText;
    public static CharBuffer             labelText;
    public static CharBuffer             hintText;
    public static CharBuffer             noticeText;
    public static CharBuffer             messageText;
    public static CharBuffer             defaultText;
    
    
    private BundleLoader recordIndex;
    
    /**
     * Set in initResources: tile sizes from tile image 0, rowHeight from the height of image 29,
     * and rowHeightValue copied from rowHeight.
     */
    public static int tileHeight, tileWidth, rowHeight, rowHeightValue;
    
    /**
     * Registers itself as the singleton before building the BundleLoader, which receives this
     * manager; the color cache is created only once and kept across instances.
     */
    public ResourceManager()
    {
        instance = this;
        entries = new Hashtable();
        defaultPage = null;
        recordIndex = new BundleLoader(this);
        if(colorCache == null) colorCache = new Hashtable();
    }
    
    /**
     * Synchronized so that two threads asking at once create only one instance.
     */
    public static final synchronized ResourceManager getInstance()
    {
        if(instance == null) instance = new ResourceManager();
        return instance;
    }
    
    /**
     * Drops only the singleton reference; static fields and the color cache keep their values, and
     * the next getInstance builds a manager with an empty entry table.
     */
    public static final synchronized void reset()
    {
        instance = null;
    }
    
    public static final BundleLoader getIndex()
    {
        return getInstance().recordIndex;
    }
    
    /**
     * Looks the id up with asText true; a missing object yields a fresh 1x1 image, while an object
     * that is not an Image would fail the cast.
     */
    public static final Image loadImageCached(String name, int id)
    {
        Object o = getInstance().lookup(name, id, true);
        if(o == null) return Image.createImage(1, 1);
        return (Image)o;
    }
    
    /**
     * Same as loadImageCached but asks the page with asText false.
     */
    public static final Image loadImage(String name, int id)
    {
        Object o = getInstance().lookup(name, id, false);
        if(o == null) return Image.createImage(1, 1);
        return (Image)o;
    }
    
    public static final Image getImageById(int id)
    {
        return loadImageCached(null, id);
    }
    
    /**
     * Builds a resource path from the name, so "logo" becomes "/logo.png"; any Throwable while
     * loading gives a 1x1 image instead.
     */
    public static final Image loadPng(String name)
    {
        try
        {
            return Image.createImage(new StringBuffer().append("/")
                    .append(name).append(".png").toString());
        }
        catch(Throwable e)
        {
            return Image.createImage(1, 1);
        }
    }
    
    /**
     * The top byte of color is the object id and the low 24 bits the RGB value; 0x05FF0000 gives
     * id 5 and color 0xFF0000.
     */
    public static final BitmapFont getColorBundle(String bundleName, int color)
    {
        return loadColorBundle(bundleName, color >>> 24, color & 16777215);
    }
    
    /**
     * Caches one font per bundle, id and color; for bundle "font", id 5 and color 0xFF0000 the key
     * is "font516711680". A missing byte buffer returns null, and only a font whose load finishes
     * is put in the cache.
     */
    public static final BitmapFont loadColorBundle(String bundleName, int id, int color)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(bundleName);
        sb.append(id);
        sb.append(color);
        String cs = sb.toString();
        BitmapFont bs = (BitmapFont)colorCache.get(cs);
        if(bs == null)
        {
            byte[] buf = (byte[])getInstance().lookup(bundleName, id, false);
            if(buf != null)
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                bs = new BitmapFont();
                try
                {
                    bs.load(dis, color);
                    colorCache.put(cs, bs);
                }
                catch(Exception exception)
                {
                    // empty catch block
                }
            }
        }
        return bs;
    }
    
    public static final BitmapRef getIconById(int id)
    {
        BitmapRef br;
        // Maps -64 to index 0, -65 to 1 and -66 to 2.
        if(id >= -66 && id <= -64) return edgeIcons[-64 - id];
        switch(id)
        {
            case -2:
                br = blankIcon;
                break;
            case -3:
                br = arrowIcon;
                break;
            case -4:
                br = closeIcon;
                break;
            case -9:
                br = searchIcon;
                break;
            case -10:
                br = starIcon;
                break;
            case -7:
                br = menuIcon;
                break;
            case -8:
                br = helpIcon;
                break;
            case -11:
                br = infoIcon;
                break;
            case -12:
                br = backIcon;
                break;
            case -21:
                br = homeIcon;
                break;
            // Unknown ids get a new zero-size BitmapRef with a 1x1 image on every call.
            default:
                br = new BitmapRef();
                br.image = Image.createImage(1, 1);
                br.width = 0;
                br.height = 0;
                break;
        }
        return br;
    }
    
    public static final String getText(int id)
    {
        return getStringFromBundle(null, id);
    }
    
    /**
     * Returns null when the bundle or the object is missing.
     */
    public static final String getStringFromBundle(String bundleName, int id)
    {
        return (String)getInstance().lookup(bundleName, id, true);
    }
    
    /**
     * Anything that is not a byte array is reported as null.
     */
    public static final byte[] getBytes(String bundleName, int id)
    {
        Object obj = getInstance().lookup(bundleName, id, false);
        if(obj != null && obj instanceof byte[])
        {
            return (byte[])obj;
        }
        return null;
    }
    
    /**
     * Unlike lookup, this does not ask the index for a default page; with none set it returns 0.
     */
    public static final int getPageValue(int id)
    {
        Resource r = getInstance().defaultPage;
        if(r != null) return r.getIntAt(id);
        return 0;
    }
    
    /**
     * getInstance is called first so the constructor has created the color cache before it is
     * cleared.
     */
    public static final void clearCache()
    {
        getInstance();
        colorCache.clear();
    }
    
    /**
     * Builds one token per bundle: id, "01" when App.isExpired reports the resource's revision
     * expired or "00" otherwise, then the value in hex; a loaded "home" with memSize 4660 that is
     * not expired gives "home001234". Four fixed ids come first, then any pending bundle ids. Any
     * exception returns a fixed fallback string.
     */
    public final String buildManifest()
    {
        RecordStore rs = null;
        try
        {
            StringBuffer sb = new StringBuffer();
            int l = 4
                    + (BundleLoader.pendingBundles == null ? 0 : BundleLoader.pendingBundles.size());
            String[] ids = new String[l];
            ids[0] = "0000";
            ids[1] = "home";
            ids[2] = "inad";
            ids[3] = "dict";
            // Copies each pending bundle id into the slots after the four fixed ones.
            for(int i = 0; i < l - 4; ids[4 + i] = (String)BundleLoader.pendingBundles
                    .elementAt(i) , i++) ;
            // Opened without create, so a missing store throws and the fallback string is
            // returned.
            rs = RecordStore.openRecordStore("bdnmanifest", false);
            for(int i = 0; i < ids.length; i++)
            {
                Resource r = (Resource)entries.get(ids[i]);
                int crc;
                // A loaded bundle reports its memSize; otherwise the stored manifest value is
                // used, -1 meaning no record.
                if(r == null) crc = readManifestId(ids[i], rs);
                else crc = r.memSize;
                sb.append(ids[i]);
                if(r != null && App.isExpired(r.revision)) sb.append("01");
                else sb.append("00");
                // With no record the bundle is loaded just to measure it, released again and its
                // size stored for the next call; updating is true only while it loads.
                if(crc == -1)
                {
                    updating = true;
                    r = BundleLoader.getInstance().loadBundle(ids[i], false, true);
                    crc = r.memSize;
                    r.release();
                    updating = false;
                    writeManifestId(ids[i], crc, rs);
                }
                // Hex is not zero-padded, so 255 is written as "ff".
                sb.append(Integer.toHexString((int)(crc & -1)));
                if(i < ids.length - 1) sb.append("+");
            }
            return sb.toString();
        }
        catch(Exception exception)
        {
            return "00000000+dict0000+inad0000+home0000";
        }
        finally
        {
            // Cleared here as well, so an exception during loading cannot leave it set.
            updating = false;
            if(rs != null) try
            {
                rs.closeRecordStore();
            }
            catch(Exception exception)
            {
                // empty catch block
            }
        }
    }
    
    /**
     * Each bundle starts with four magic bytes, of which the first three must match fixed values,
     * then a flag byte and a four-byte id. A count of zero reads nothing.
     */
    public final void readBundles(DataInputStream dis, int count) throws IOException
    {
        if(count == 0) return;
        for(int i = 0; i < count; i++)
        {
            int revision = 0;
            byte[] magic = new byte[4];
            dis.readFully(magic);
            if(magic[0] != 66 || magic[1] != 68 || magic[2] != 76) { throw new IOException(
                    "Invalid Resource Bundle"); }
            // Only the low four bits count, so 0x10 is treated as flags 0.
            byte flags = (byte)(dis.readByte() & 15);
            int size = 0;
            byte[] buf = new byte[4];
            dis.readFully(buf);
            // The id bytes are decoded with the platform default encoding.
            String bundleId = new String(buf);
            if(flags == 0)
            {
                // With force true even the current default page is dropped; release false keeps
                // the in-memory Resource while its record store and manifest record are deleted.
                removeBundle(bundleId, true, false);
                readPage(dis, bundleId, true, true);
            }
            // Any other bundle's body is passed over, so the next header is read where it starts.
            else dis.skipBytes(dis.readInt());
        }
    }
    
    /**
     * Throws NullPointerException when no "dict" bundle is in the table; object 0 is read with
     * asText true.
     */
    public final TextLoader getDictionary()
    {
        return (TextLoader)((Resource)entries.get("dict")).getObject(0, true);
    }
    
    /**
     * Does nothing for ids with no loaded entry.
     */
    public final void releasePage(String id)
    {
        Resource r = (Resource)entries.get(id);
        if(r != null) r.release();
    }
    
    /**
     * With force and an existing entry the page is re-read in place; otherwise a new Resource is
     * read.
     */
    public final Resource readPage(DataInputStream dis, String id, boolean force, boolean push)
            throws IOException
    {
        Resource pr = (Resource)entries.get(id);
        if(force && pr != null) pr.readFrom(dis, true, push);
        else
        {
            pr = new Resource(id);
            pr.readFrom(dis, force, push);
        }
        // A flags-0 page becomes the default page if there is none and reloads all static
        // resources, so the icons and texts follow the newest such page.
        if(pr.flags == 0)
        {
            if(defaultPage == null) defaultPage = pr;
            initResources();
        }
        return pr;
    }
    
    /**
     * A null store is opened here and closed again; a store passed in is left open for the caller.
     * Each record holds a UTF id followed by an int, and -1 is returned when the id is absent or
     * any error occurs.
     */
    public static final int readManifestId(String id, RecordStore rs)
    {
        boolean isOpen = rs != null;
        try
        {
            if(!isOpen) rs = RecordStore.openRecordStore("bdnmanifest", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement())
            {
                byte[] buf = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                String nm = dis.readUTF();
                int crc = dis.readInt();
                dis.close();
                bais.close();
                if(nm.equals(id))
                {
                    int i = crc;
                    return i;
                }
            }
            re.destroy();
        }
        catch(Exception exception)
        {
            // empty catch block
        }
        finally
        {
            if(rs != null && !isOpen) try
            {
                rs.closeRecordStore();
            }
            catch(Exception exception)
            {
                // empty catch block
            }
        }
        return -1;
    }
    
    /**
     * Finds the record for id; a value of -1 deletes an existing record, any other value replaces
     * it or adds a new one. A null store is opened with create and closed here.
     */
    public static final void writeManifestId(String id, int crc, RecordStore rs)
    {
        boolean isOpen = rs != null;
        try
        {
            int rt = -1;
            if(!isOpen) rs = RecordStore.openRecordStore("bdnmanifest", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while(re.hasNextElement())
            {
                int t = re.nextRecordId();
                byte[] buf = rs.getRecord(t);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                String nm = dis.readUTF();
                dis.close();
                bais.close();
                if(nm.equals(id))
                {
                    rt = t;
                    break;
                }
            }
            re.destroy();
            if(rt != -1 && crc == -1) rs.deleteRecord(rt);
            else
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(id);
                dos.writeInt(crc);
                dos.flush();
                byte[] cache = baos.toByteArray();
                dos.close();
                baos.close();
                if(rt == -1) rs.addRecord(cache, 0, cache.length);
                else rs.setRecord(rt, cache, 0, cache.length);
            }
        }
        catch(Exception exception)
        {
            // empty catch block
        }
        finally
        {
            if(rs != null && !isOpen) try
            {
                rs.closeRecordStore();
            }
            catch(Exception exception)
            {
                // empty catch block
            }
        }
    }
    
    /**
     * Page 0 means the default page, fetched from the index if unset; other numbers are matched
     * against each entry's getHash, giving null when none matches.
     */
    public final Resource getPage(int page)
    {
        if(page == 0)
        {
            if(defaultPage == null) defaultPage = recordIndex.findFree();
            return defaultPage;
        }
        Enumeration ips = entries.elements();
        while(ips.hasMoreElements())
        {
            Resource pr = (Resource)ips.nextElement();
            if(pr.getHash() == page) return pr;
        }
        return null;
    }
    
    /**
     * When id names the default page and force is false, nothing is removed at all.
     */
    private final void removeBundle(String id, boolean force, boolean release)
    {
        if(defaultPage != null && id.equals(defaultPage.name))
        {
            if(force) defaultPage = null;
            else return;
        }
        if(release) releasePage(id);
        try
        {
            // Each bundle is stored in its own record store named id plus ".res".
            RecordStore.deleteRecordStore(new StringBuffer().append(id).append(".res").toString());
        }
        catch(Exception exception)
        {
            // empty catch block
        }
        // Deleting the manifest record makes buildManifest measure this bundle again.
        writeManifestId(id, -1, null);
    }
    
    /**
     * A null name resolves against the default page, loading it from the index if needed; a named
     * bundle must already be in the entry table.
     */
    private final Object lookup(String name, int id, boolean asText)
    {
        if(name == null)
        {
            if(defaultPage == null) defaultPage = recordIndex.findFree();
            if(defaultPage != null) return defaultPage.getObject(id, asText);
        }
        else
        {
            Resource r = (Resource)entries.get(name);
            if(r != null) return r.getObject(id, asText);
        }
        return null;
    }
    
    /**
     * Size comes from the image, so a missing image gives a 1x1 icon.
     */
    private static final BitmapRef createIcon(int id)
    {
        BitmapRef br = new BitmapRef();
        br.image = getImageById(id);
        br.width = br.image.getWidth();
        br.height = br.image.getHeight();
        return br;
    }
    
    /**
     * Every image and text here is fetched by id from the default page; ids 3 and 23 to 28 and 38
     * give the single icons, and 12 to 14 the banners.
     */
    public static final void initResources()
    {
        blankIcon = createIcon(3);
        arrowIcon = createIcon(25);
        closeIcon = createIcon(26);
        searchIcon = createIcon(23);
        starIcon = createIcon(24);
        menuIcon = createIcon(27);
        helpIcon = createIcon(28);
        homeIcon = createIcon(38);
        tileImages = new Image[4];
        for(int i = 0; i < 4; i++)
            tileImages[i] = getImageById(15 + i);
        tileWidth = tileImages[0].getWidth();
        tileHeight = tileImages[0].getHeight();
        rowHeight = getImageById(29).getHeight();
        rowHeightValue = rowHeight;
        initFrameImages();
        bannerImages = new Image[3];
        for(int i = 0; i < 3; i++)
            bannerImages[i] = getImageById(12 + i);
        bannerImages[0].getWidth();
        edgeIcons = new BitmapRef[3];
        for(int i = 0; i < 3; i++)
            edgeIcons[i] = createIcon(43 + i);
        // Text ids 50, 49, 55, 51, 48, 19, 20 and 0, each wrapped in a CharBuffer.
        titleText = new CharBuffer(getText(50));
        subtitleText = new CharBuffer(getText(49));
        footerText = new CharBuffer(getText(55));
        labelText = new CharBuffer(getText(51));
        hintText = new CharBuffer(getText(48));
        noticeText = new CharBuffer(getText(19));
        messageText = new CharBuffer(getText(20));
        defaultText = new CharBuffer(getText(0));
        
    }
    
    /**
     * Reads frame images 33 to 36; kept separate so the frames can be reloaded alone.
     */
    public static final void initFrameImages()
    {
        frameImages = new Image[4];
        for(int i = 0; i < 4; i++)
            frameImages[i] = getImageById(33 + i);
    }
    
    /**
     * True only while buildManifest is loading a bundle to measure it.
     */
    public static boolean updating = false;
}
