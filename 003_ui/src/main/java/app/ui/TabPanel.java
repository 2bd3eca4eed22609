package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TabPanel extends PagedContainer implements Listener {

	public TabPanel (BrowserCanvas owner, CompositeWidget parent) {
		super(owner,parent);
		focusable=true;
	}
	
	// Releases images of unselected tabs and resolves the selected one.
	public final int render (Graphics g, int ox, int oy) {
		// Only the selected ImageItem resolves its image. All others release theirs on every
		// render.
		if (owner.document!=null && owner.document.cached) {
			for (int i=0;i<children.length;i++) {
				Widget w;
				if ((w=children[i]) instanceof ImageItem) {
					ImageItem creative=(ImageItem)w;
					if (i!=tickCount) {
						creative.releaseImage();
					}
					else {
						creative.resolveImage();
					}
				}
			}
		}
		return super.render(g,ox,oy);
	}
	
	
	public final boolean handleKey (int keyCode, int keyAction) {
		// Only while focused.
		if (focused) {
			if (keyAction==Canvas.FIRE) {
				return children[tickCount].handleKey(keyCode,keyAction);
			}
			else
			if (keyAction==Canvas.LEFT || keyAction==Canvas.RIGHT) {
				// While a page request is pending, the selection is not changed and false is
				// returned.
				if (owner.page!=null && owner.page.pendingUrl!=null) {
					// A request is underway.
					return false;
				}
				// Changing the selection is synchronized with the tick, which is cancelled first
				// and rescheduled after.
				synchronized (this) {
					cancelTick();
					int prevSelected=tickCount;
					if (keyAction==Canvas.LEFT) { 
						// Selection wraps around at both ends.
						tickCount=(tickCount>0)?tickCount-1:children.length-1;
					}
					else {
						tickCount=(tickCount<children.length-1)?tickCount+1:0;
					}
					if (focusable) {
						children[prevSelected].unfocus();
						children[tickCount].focus();
					}
					children[tickCount].handleKey(keyCode,keyAction);
					scheduleTick(intervalMs);
				}
				owner.repaint();
				return true;
			}
		}
		return super.handleKey(keyCode,keyAction);
	}
	
	// Drops ads that report ready and compacts the children.
	public final void update() {
		int remaining=0;
		for (int i=0;i<children.length;i++) {
			Widget w;
			if ((w=children[i]) instanceof AdWidget) {
				AdWidget panel=(AdWidget)w;
				// Children that report ready are removed. The others keep their order.
				if (panel.isAdReady()) {
					children[i]=null;
				}
				else {
					remaining++;
				}
			}
			else if (w!=null) {
				remaining++;
			}
		}
		if (remaining!=children.length) {
			Widget[] remnants=children;
			children=new Widget[remaining];
			remaining=0;
			for (int i=0;i<remnants.length;i++) {
				if (remnants[i]!=null) {
					children[remaining++]=remnants[i];
				}
			}
			// tickCount is clamped after compaction. With no children left it becomes -1.
			tickCount=Math.min(children.length-1,tickCount);
		}
		super.update();
		onTick();
	}

	public final int getInterval() {
		Widget w;
		Page ad;
		// As in onTick, a panel whose tabs were all dropped has no child at tickCount.
		if (tickCount<children.length &&
			(w=children[tickCount])!=null &&
			w instanceof AdWidget && 
			(ad=((AdWidget)w).ad)!=null) {
			// subtype is in seconds. For example, 5 gives 5000 ms.
			return ad.subtype*1000;
		}
		return intervalMs;
	}
	
	public final void onTick() {
		Widget w;
		AdWidget panel;
		Page ad;
		// The bounds check covers tickCount after children were compacted.
		if (tickCount<children.length && 
			(w=children[tickCount])!=null &&
			w instanceof AdWidget && 
			(ad=(panel=(AdWidget)w).ad)!=null) {
			ad.addUse(panel.slotId,false);
		}
	}

}
