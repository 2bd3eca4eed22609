/*
 * Displays a single bitmap inside a styled box, sizing the widget to the bitmap's width and
 * height. load reads the bitmap reference from the document stream. For documents marked cached,
 * releaseImage drops the bitmap, and resolveImage loads it again from a PNG named after the
 * widget.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends Widget {

  public BitmapRef image;

  public ImageItem(BrowserCanvas owner, CompositeWidget parent) {
    super(owner, parent);
  }

  public final void layoutWidth(int hint) {
    if (image == null) {
      areaWidth = 0;
    } else {
      areaWidth = image.width;
    }
    // The intrinsic size is set before the base layout, and -1 is passed to it in place of the
    // caller's hint.
    super.layoutWidth(-1);
  }

  public final void layoutHeight(int hint) {
    if (image == null) {
      areaHeight = 0;
    } else {
      areaHeight = image.height;
    }
    super.layoutHeight(-1);
  }

  public final int render(Graphics g, int x, int y) {
    TileDef part = this.style;
    paintBox(g, x, y);
    // The bitmap is drawn inside the box, offset by the style's inset fields.
    int offx = x + part.padRight + part.stretchX;
    int offy = y + part.padLeft + part.wrapX;
    if (image != null) {
      image.draw(g, offx, offy, Graphics.LEFT);
    }
    return height;
  }

  public final void load(MmlDocument context, BrowserCanvas owner, DataInputStream dis) throws IOException {
    super.load(context, owner, dis);
    image = BitmapRef.read(context, dis);
    // One trailing byte follows the bitmap reference in the stream and is read and discarded.
    dis.readByte();
  }

  public final void resolveImage() {
    if (name != null && owner.document != null && owner.document.cached && image == null) {
      image = new BitmapRef();
      image.image = ResourceManager.loadPng(name);
      // If no PNG is found, image stays set with no bitmap, so later calls do not try again.
      if (image.image != null) {
        image.width = image.image.getWidth();
        image.height = image.image.getHeight();
      }
    }
  }

  public final void releaseImage() {
    // Images of cached documents are loaded again on demand
    if (owner.document != null && owner.document.cached) {
      image = null;
    }
  }

}
