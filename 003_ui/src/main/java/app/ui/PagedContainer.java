/*
 * Container that shows one child at a time, the one at tickCount, as a timed widget whose limit is
 * the last child index. Its box is sized to the widest and the tallest child, so switching
 * children keeps its size. mode holds Graphics anchor bits that place the shown child. While the
 * container is focused, focus follows the current child, moves on event 0 and goes back to the
 * first child on setTickCount.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PagedContainer extends TimedWidget implements Listener {
   /**
    * 20 is TOP | LEFT, which places a child at the top-left.
    */
   public int mode = 20;

   public PagedContainer(BrowserCanvas canvas, CompositeWidget parent) {
      super(canvas, parent);
   }

   public void update() {
      super.update();
      // After the superclass update, the current child gets focus again while the container is
      // focused.
      if(this.focusable && this.focused) {
         this.children[this.tickCount].focus();
      }

   }

   public final synchronized void reset() {
      if(this.focusable && this.focused) {
         this.children[this.tickCount].unfocus();
      }

      super.reset();
   }

   public final void layoutWidth(int width) {
      // Layout starts over from the first child.
      this.setTickCount(0);
      // A width of -1 means measure: the inner width becomes that of the widest child. areaWidth
      // holds the inner width here.
      if(width == -1) {
         super.layoutWidth(-2);
         int widest = 0;

         for(int i = 0; i < this.children.length; ++i) {
            Widget child;
            (child = this.children[i]).layoutWidth(-1);
            int childWidth;
            if((childWidth = child.width) > widest) {
               widest = childWidth;
            }
         }

         this.areaWidth = widest;
         super.layoutWidth(-1);
      } else {
         super.layoutWidth(width);

         for(int i = 0; i < this.children.length; ++i) {
            Widget child;
            (child = this.children[i]).layoutWidth(this.areaWidth);
         }
      }

      // The superclass runs again with the original width once the children are sized.
      super.layoutWidth(width);
   }

   public final void layoutHeight(int height) {
      this.setTickCount(0);
      int tallest = 0;

      for(int i = 0; i < this.children.length; ++i) {
         Widget child;
         (child = this.children[i]).layoutHeight(-1);
         int childHeight;
         if((childHeight = child.height) > tallest) {
            tallest = childHeight;
         }
      }

      // areaHeight is the height of the tallest child, each measured with -1.
      this.areaHeight = tallest;
      super.layoutHeight(height);
   }

   public int render(Graphics g, int x, int y) {
      TileDef style = this.style;
      Widget child = null;
      this.paintBox(g, x, y);
      x += style.padRight + style.stretchX;
      y = this.withInsets(y);
      if(this.tickCount < this.children.length) {
         child = this.children[this.tickCount];
         // mode uses Graphics anchor bits. HCENTER (1) centres and RIGHT (8) right-aligns;
         // anything else is left. With areaWidth 100 and a child 40 wide, centring gives x + 30.
         switch(this.mode & 13) {
         case 1:
            child.orientation = x + (this.areaWidth - child.width) / 2;
            break;
         case 8:
            child.orientation = x + (this.areaWidth - child.width);
            break;
         default:
            child.orientation = x;
         }

         // Vertically, VCENTER (2) centres and BOTTOM (32) aligns to the bottom; with areaHeight
         // 60 and a child 20 high, centring gives y + 20.
         switch(this.mode & 50) {
         case 2:
            child.tileMode = y + (this.areaHeight - child.height) / 2;
            break;
         case 32:
            child.tileMode = y + (this.areaHeight - child.height);
            break;
         default:
            child.tileMode = y;
         }

         // The computed position is stored in the child's orientation and tileMode fields before
         // the child renders there.
         child.render(g, child.orientation, child.tileMode);
      }

      return this.height;
   }

   public boolean handleKey(int key, int action) {
      Widget child;
      // The visible child gets the key first; a panel left without children has none.
      if(this.tickCount < this.children.length && (child = this.children[this.tickCount]).handleKey(key, action)) {
         return true;
      } else {
         return super.handleKey(key, action);
      }
   }

   public final void focus() {
      super.focus();
      // Focus passes to the child currently shown.
      this.children[this.tickCount].focus();
   }

   public final void unfocus() {
      super.unfocus();
      this.children[this.tickCount].unfocus();
   }

   public final int focusableCount() {
      // The whole container is one focus stop; its children are not collected.
      return this.focusable?1:0;
   }

   public final int collectFocusable(Widget[] widgets, int index) {
      if(this.focusable) {
         widgets[index] = this;
         return index + 1;
      } else {
         return index;
      }
   }

   public final synchronized void setTickCount(int count) {
      if(this.focusable && this.focused) {
         this.children[this.tickCount].unfocus();
         this.children[0].focus();
      }

      super.setTickCount(count);
   }

   public final void onEvent(int event, Object data) {
      synchronized(this) {
         // Focus moves from the current child to the next one before the superclass handles the
         // event.
         if(event == 0 && this.focusable && this.focused) {
            this.children[this.tickCount].unfocus();
            this.children[this.tickCount + 1].focus();
         }

         super.onEvent(event, data);
      }
   }

   public final int getTickLimit() {
      return this.children.length - 1;
   }

   public final void load(MmlDocument document, BrowserCanvas canvas, DataInputStream in) throws IOException {
      super.load(document, canvas, in);
      // mode is one signed byte, followed by one byte that is skipped.
      this.mode = in.readByte();
      in.readByte();
   }
}
