package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/*
	Base class for full-screen canvases.
	Tracks the screen size and forwards key events.
*/
public abstract class GameCanvas extends Canvas {
	public App app;
	public int width;
	public int height;
	public boolean shown;
	// Blocks key handling while set.
	public static boolean ignoreKeys=false;
	
	public GameCanvas (App app) {
		this.app=app; 
		// Full-screen mode is set before the size is read, so width and height are the full-screen
		// size.
		setFullScreenMode(true);
		this.width=getWidth();
		this.height=getHeight();
	}
	
	public void showNotify() {
		// Only height is re-read when shown. width keeps its value from construction.
		height=getHeight();
		shown=true;
 	}
	
	public void hideNotify() {
		shown=false;
 	}
	
	// Fills the whole screen with a color.
	public final void fillBackground (Graphics g, int color) {
		g.setClip(0,0,width,height);
		// Clear screen.
		g.setColor(color);
		g.fillRect(0,0,width,height);
	}

	public void keyPressed (int keyCode) {
		if (ignoreKeys) {
			return;
		}
		int keyAction=0;
		try {
	 		// getGameAction throws on key codes it does not know, so such keys carry action 0.
	 		keyAction=getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae) { }
		if (keyAction==Canvas.FIRE) {
			// Left/right softkeys.
			if (keyCode==app.softkeyLeft || keyCode==app.softkeyRight) {
				keyAction=0;
			}
		}
		// Number keys carry no game action.
		if (keyAction!=0 && keyCode>=Canvas.KEY_NUM0 && keyCode<=Canvas.KEY_NUM9) {
			keyAction=0;
		}
		isKeyBlocked(keyCode,keyAction);
		app.logger.recordKey(keyAction,keyCode);
	}

	public boolean isKeyBlocked (int keyCode, int keyAction) {
		if (ignoreKeys) {
			return true;
		}
		return false;
	}

	public final void keyReleased (int keyCode) {
		if (ignoreKeys) {
			return;
		}
		int keyAction=0;
		try {
	 		keyAction=getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae) {
			return;
		 }
	}

	public void keyRepeated (int keyCode) {
		keyPressed(keyCode);
	}
}
