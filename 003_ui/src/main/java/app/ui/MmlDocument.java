/*
 * Holds one parsed MML document and builds its tables from a binary stream. load checks the
 * header, reads resource tables, tiles, image headers, chunk headers and pages in that order, then
 * the image and chunk bodies, and finally hands the document to the link's canvas. findNode
 * resolves style ids, readImage and readVariable pick a reader by type byte, and createItem maps
 * widget type codes to widget classes. clear releases image data and drops every table.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public final class MmlDocument {

  public boolean cached;
  public TileDef[] tiles;
  public BitmapRef[] images;
  public ScreenData[] pages;
  public ResourceTable[] resources;
  public Chunk[] chunks;
  public String title;
  public byte version;
  public Link link;
  public boolean resuming = false;
  public boolean fresh;

  public final void clear() {
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i].data = null;
        images[i].image = null;
      }
      images = null;
    }
    if (pages != null) {
      for (int i = 0; i < pages.length; i++) {
        // Pages are laid out again because the tiles and images they use are about to be dropped.
        pages[i].relayout();
      }
    }
    link = null;
    resources = null;
    tiles = null;
    chunks = null;
    pages = null;
  }

  public final void load(Link link, DataInputStream dis, boolean replace) throws IOException {
    this.resuming = replace;
    this.link = link;
    byte[] sig = new byte[4];
    dis.readFully(sig);
    // The header is "MML" followed by a version byte that must be 9, 10 or 11.
    if (sig[0] != 'M' || sig[1] != 'M' || sig[2] != 'L') {
      throw new IOException("The response is not MML");
    }
    this.version = sig[3];
    if (this.version < 9 || this.version > 11) {
      throw new IOException("Wrong version of MML: " + this.version);
    }
    dis.readInt(); // skip
    this.title = dis.readUTF();
    byte bundleCount = dis.readByte();
    ResourceManager.getInstance().readBundles(dis, bundleCount);
    // Without a canvas, only the title and bundles are read and the rest of the stream is left
    // unread.
    if (link.context == null) {
      return;
    }
    ResourceManager.clearCache();
    int resourceCount = readCount(dis);
    resources = new ResourceTable[resourceCount];
    for (int i = 0; i < resourceCount; i++) {
      ResourceTable rt = new ResourceTable();
      resources[i] = rt;
      rt.readFrom(this, dis);
    }
    int tileCount = readCount(dis);
    tiles = new TileDef[tileCount];
    for (int i = 0; i < tileCount; i++) {
      TileDef t = new TileDef();
      tiles[i] = t;
      t.load(this, dis);
    }
    int imageCount = readCount(dis);
    images = new BitmapRef[imageCount];
    for (int i = 0; i < imageCount; i++) {
      int ty = dis.readByte();
      BitmapRef ir = readImage(ty, dis);
      images[i] = ir;
    }
    int chunkCount = readCount(dis);
    chunks = new Chunk[chunkCount];
    for (int i = 0; i < chunkCount; i++) {
      int dt = dis.readByte();
      Chunk chunk = readVariable(dt, dis);
      chunks[i] = chunk;
      chunk.readHeader(this, dis);
    }
    int pageCount = readCount(dis);
    pages = new ScreenData[pageCount];
    for (int i = 0; i < pageCount; i++) {
      ScreenData pg = new ScreenData();
      pages[i] = pg;
      pg.load(this, link.context, dis);
    }
    // At least one page is required; an empty result is rejected after the headers are read.
    if (pageCount == 0) {
      throw new IOException("The result contains no pages");
    }
    // Image and chunk bodies follow the pages in the stream, in the same order as their headers.
    for (int i = 0; i < imageCount; ++i) {
      images[i].readData(this, dis);
    }
    for (int i = 0; i < chunkCount; ++i) {
      chunks[i].skipData(this, link.context, dis);
    }
    if (link.context != null) {
      link.context.setDocument(this, link.target);
      // Returning home is held back while resuming until resumeLoad runs, and is skipped for links
      // of kind 3.
      if (!this.resuming && link.kind != 3) {
        ((GameCanvas) link.context).app.returnHome();
      }
    }
  }

  public final void load(Link link, DataInputStream dis) throws IOException {
    load(link, dis, false);
  }

  private static int readCount(DataInputStream dis) throws IOException {
    // A signed byte, so counts are limited to 0..127; byte 0x80 reads as -128 and is rejected.
    int count = dis.readByte();
    if (count < 0) {
      throw new IOException("Invalid count in MML: " + count);
    }
    return count;
  }

  public final void resumeLoad(Link link) {
    // Runs a held-back returnHome only once, since the flag is cleared first.
    if (this.resuming) {
      this.resuming = false;
      ((GameCanvas) link.context).app.returnHome();
    }
  }

  public final TileDef findNode(int id) throws IOException {
    return findNode(id, null, false);
  }

  /**
   * Ids -1 to -6 map to built-in presets. Any other negative id, or an id past the table, yields
   * emptyItem. copyFrom is applied to the shared table entry itself, so later lookups of that id see
   * the change.
   */
  public final TileDef findNode(int id, TileDef template, boolean setDefaults) throws IOException {
    // Built-in styles are addressed by negative ids
    switch (id) {
      case -1:
        return TileDef.emptyItem;
      case -2:
        return TileDef.smallItem;
      case -3:
        return TileDef.blankItem;
      case -4:
        return TileDef.tileItem;
      case -5:
        return TileDef.fillItem;
      case -6:
        return TileDef.altarItem;
    }
    if (id < 0 || id >= tiles.length) {
      return TileDef.emptyItem;
    }
    TileDef nodeDef = tiles[id];
    // Nothing is copied when the template is the table entry itself.
    if (nodeDef != null && template != null && nodeDef != template) {
      nodeDef.copyFrom(template);
      if (setDefaults) {
        nodeDef.fillDefaults();
      }
    }
    return nodeDef;
  }

  public final BitmapRef readImage(int type, DataInputStream dis) throws IOException {
    switch (type) {
      // Only type 1 (size only) and type 6 (full image) are known; any other type ends the load.
      default:
        throw new IOException("Unknown data type #" + type);

      case 1: {
        BitmapRef ir = new BitmapRef();
        ir.readSize(this, dis);
        return ir;
      }

      case 6: {
        BitmapRef ir = new BitmapRef();
        ir.readImage(this, dis);
        return ir;
      }
    }
  }

  public final Chunk readVariable(int type, DataInputStream dis) throws IOException {
    switch (type) {
      // Unknown chunk types get a generic Chunk that skips its own header before load calls
      // readHeader.
      default: {
        Chunk chunk = new Chunk();
        chunk.skipHeader(dis);
        return chunk;
      }

      case 2: {
        return new ResourceLink();
      }
    }
  }

  public final Widget createItem(int type, BrowserCanvas owner, ScreenData page, CompositeWidget parent, DataInputStream dis) throws IOException {
    switch (type) {
      // An unknown widget type skips a payload whose length is given by a short and returns null,
      // so callers must allow for null.
      default: {
        short size = dis.readShort();
        if (size > 0) {
          dis.skipBytes(size);
        }
        return null;
      }

      case 1: {
        return new SpriteLayer(owner, page, parent);
      }

      case 2: {
        return new SelectList(owner, parent);
      }

      case 4: {
        return new ColumnPanel(owner, parent);
      }

      case 5: {
        return new EmptyWidget(owner, parent);
      }

      case 7: {
        return new AdWidget(owner, parent);
      }

      case 8: {
        return new FlowPanel(owner, parent);
      }

      case 9: {
        return new ItemList(owner, parent);
      }

      case 10: {
        // Types 10 and 35 share a class and differ only in the flag, as do types 8 and 28.
        return new AlignedImageWidget(owner, parent, false);
      }

      case 11: {
        return new GridWidget(owner, parent);
      }

      case 12: {
        return new MultiTapTextField(owner, parent);
      }

      case 13: {
        return new Ticker(owner, parent);
      }

      case 14: {
        return new ImageItem(owner, parent);
      }

      case 15: {
        return new FormItem(owner, parent);
      }

      case 16: {
        return new IconPair(owner, parent);
      }

      case 22: {
        return new MediaPlayerWidget(owner, parent);
      }

      case 24: {
        return new ProxyTextWidget(owner, parent);
      }

      case 26: {
        return new InputField(owner, parent);
      }

      case 28: {
        return new FlowPanel(owner, parent, true);
      }

      case 29: {
        return new LabeledItem(owner, parent);
      }

      case 31: {
        return new CarouselMenu(owner, parent);
      }

      case 32: {
        return new TabPanel(owner, parent);
      }

      case 33: {
        return new PagedContainer(owner, parent);
      }

      case 34: {
        return new ParagraphItem(owner, parent);
      }

      case 35: {
        return new AlignedImageWidget(owner, parent, true);
      }

      case 36: {
        return new HighlightList(owner, parent);
      }
    }
  }

}
