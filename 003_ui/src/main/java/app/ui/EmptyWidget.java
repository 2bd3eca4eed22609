/*
 * Widget that paints nothing, returning 0 from render, yet still reports itself selectable.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class EmptyWidget extends LabeledElement {
	public EmptyWidget (BrowserCanvas owner, CompositeWidget parent) {
		super(owner,parent);
	}

	public final int render (Graphics g, int ox, int oy) {
		return 0;
	}
	
	public final boolean isSelectable() {
		return true;
	}
}
