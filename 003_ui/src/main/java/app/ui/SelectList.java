/*
 * Provides a pop-up list of focusable items that the arrow keys step through. invalidate collects
 * the focusable children, computeSize sets the width from the owner's width and mode, and render
 * places the list either at the top of the screen or ending at the given y. handleKey moves the
 * owner's selected index by one within the collected items.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectList extends ColumnPanel {

  public Widget[] selectable;
  public int mode;

  public SelectList(BrowserCanvas owner, CompositeWidget parent) {
    super(owner, parent);
  }

  public final void invalidate() {
    // Filled on each invalidate; handleKey indexes into this array.
    selectable = new Widget[focusableCount()];
    collectFocusable(selectable, 0);
    super.invalidate();
  }

  public final void layoutWidth(int hint) {
    super.layoutWidth(hint);
    for (int i = 0; i < children.length; i++) {
      Widget c = children[i];
      // Each child is laid out again with -2 after the panel's own width pass.
      c.layoutWidth(-2);
    }
  }

  public final void computeSize() {
    // Mode 0 takes half or two-thirds of the owner's width, mode 1 the full width less 8, and any
    // other mode a third or a half; with owner width 240, width 200 and mode 0 this gives 120.
    if (width > 120) {
      width = mode == 0 ? (owner.width / 2) : (mode == 1 ? (owner.width - 8) : (owner.width / 3));
    } else {
      width = mode == 0 ? (owner.width * 2 / 3) : (mode == 1 ? (owner.width - 8) : (owner.width / 2));
    }
    innerWidth = width - (style.padRight + style.padBottom);
    areaWidth = innerWidth - (style.stretchX + style.stretchY);
  }

  public final int render(Graphics g, int x, int y) {
    // A list taller than the screen is drawn from the top left corner; otherwise its bottom edge
    // sits at y, and x is always 0.
    if (height > owner.height) {
      return super.render(g, 0, 0);
    } else {
      return super.render(g, 0, y - height);
    }
  }

  public final boolean handleKey(int ch, int gameAction) {
    int index = owner.page.selectedIndex;
    boolean ret = true;
    switch (gameAction) {
      default:
        // Other keys go to the panel, and -1 keeps the selection unchanged.
        index = -1;
        ret = super.handleKey(ch, gameAction);
        break;

      case Canvas.UP:
      case Canvas.LEFT:
        index--;
        break;

      case Canvas.DOWN:
      case Canvas.RIGHT:
        index++;
        break;
    }
    // There is no wrap-around: a step past either end is ignored but still reports the key as
    // handled.
    if (index >= 0 && index <= selectable.length - 1) {
      owner.selectItem(index, selectable[index]);
      owner.repaint();
    }
    return ret;
  }

}
