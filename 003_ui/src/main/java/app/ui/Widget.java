package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	Base page element: layout, box painting, focus and key actions. A widget can be focused or held.
*/
public abstract class Widget {
	/**
	 * A null parent marks a root widget, which layoutWidth sizes from the canvas width and not
	 * from a hint.
	 */
	public Widget (BrowserCanvas owner, CompositeWidget parent) {
		this.owner=owner;
		this.parent=parent;
	}

	// Does nothing here.
	public void update() { }
	
	public void reset() { }
	
	public void invalidate() { }
	
	/**
	 * Width is laid out from the parent (-2) and height from the widget's own inner size (-1).
	 * Note that -2 in layoutWidth reads the parent's areaWidth field.
	 */
	public final void layout() {
		layoutWidth(-2);
		layoutHeight(-1);
	}
	
	// -1 derives the size from the inner size, -2 takes it from the parent.
	public void layoutWidth (int widthHint) {
		TileDef nodeStyle=style;
		// Root widgets take their width from the canvas.
		if (parent==null) {
			if (this instanceof SpriteLayer) {
				// Narrower while the scene is not ready.
				ScreenData currentScene;
				// The layer is 4 pixels narrower only while a scene is attached and not ready. A
				// null scene gives the full canvas width.
				int loadingOffset=((currentScene=((SpriteLayer)this).scene)!=null && !currentScene.scrollLocked)?4:0;
				width=owner.width-(loadingOffset);
				// For example, width 240 with padRight 2 and padBottom 2 gives innerWidth 236.
				// areaWidth is then innerWidth less stretchX+stretchY.
				innerWidth=width-(nodeStyle.padRight+nodeStyle.padBottom);
				areaWidth=innerWidth-(nodeStyle.stretchX+nodeStyle.stretchY);
			}
			else
			if (this instanceof SelectList) {
				((SelectList)this).computeSize();
			}
			else {
				width=owner.width;
				innerWidth=width-(nodeStyle.padRight+nodeStyle.padBottom);
				areaWidth=innerWidth-(nodeStyle.stretchX+nodeStyle.stretchY);
			}
			// Root widgets ignore widthHint entirely.
			return;
		}
		if (widthHint==-1) {
			// This works outward from areaWidth, the reverse of the other branches. For example,
			// areaWidth 100 with stretch 4 and padding 6 gives innerWidth 104 and width 110.
			innerWidth=areaWidth+(nodeStyle.stretchX+nodeStyle.stretchY);
			width=innerWidth+(nodeStyle.padRight+nodeStyle.padBottom);
			return;
		}
		else
		if (widthHint==-2) {
			width=parent.areaWidth;
		}
		else {
			width=widthHint;
		}
		innerWidth=width-(nodeStyle.padRight+nodeStyle.padBottom);
		areaWidth=innerWidth-(nodeStyle.stretchX+nodeStyle.stretchY);
	}

	public void layoutHeight (int heightHint) {
		TileDef nodeStyle=style;
		if (heightHint==-1) {
			// Height is built outward from areaHeight: areaHeight plus wrapX+wrapY, then plus
			// padLeft+padTop.
			innerHeightPadded=(areaHeight+(nodeStyle.wrapX+nodeStyle.wrapY));
			height=(innerHeightPadded+(nodeStyle.padLeft+nodeStyle.padTop));
			return;
		}
		else
		if (heightHint==-2) {
			height=parent.areaHeight;
		}
		else {
			height=heightHint;
		}
		// The size is peeled inward. For example, height 40 with padLeft+padTop 6 gives
		// innerHeightPadded 34, and wrapX+wrapY 4 then gives areaHeight 30.
		innerHeightPadded=(height-(nodeStyle.padLeft+nodeStyle.padTop));
		areaHeight=(innerHeightPadded-(nodeStyle.wrapX+nodeStyle.wrapY));
	}

	public abstract int render (Graphics g, int ox, int oy);
	
	public final void paintBox (Graphics g, int ox, int oy) {
		// Sprite layers are shifted by the current page's offset.
		if (this instanceof SpriteLayer) {
			// The shifted oy is used for the background, the icon and the border alike.
			oy=(oy+owner.page.scroll);
		}	
		TileDef nodeStyle=style;
		boolean horizontalFade=isHorizontal();
		boolean verticalFade=isVertical();
		int startX=(ox+nodeStyle.padRight);
		int startY=(oy+nodeStyle.padLeft);
		// applyFade also sets fadeRed, fadeGreen and fadeBlue, so it must run before the fade loop
		// below.
		int fadeSteps=applyFade();
		// The caller's clip is saved here so it can be put back after the background and again
		// after the icon.
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		// Set clip so we don't overflow at bottom/right corners of screen.
		{
			int x=startX;
			int y=startY;
			int w=innerWidth;
			int h=innerHeightPadded;
			if (owner.paintClipX>x) { x=owner.paintClipX; }
			if (owner.paintClipY>y) { y=owner.paintClipY; }
			if (x+w>owner.paintClipX+owner.paintClipWidth) { w=owner.paintClipX+owner.paintClipWidth-x; }
			if (y+h>owner.paintClipY+owner.paintClipHeight) { h=owner.paintClipY+owner.paintClipHeight-y; }
			// clipRect intersects with the current clip, so it can only narrow what the caller
			// allowed.
			g.clipRect(x,y,w,h);
		}
		if (fadeSteps>0) {
			// First fade.
			int fx=(startX);
			int fy=(startY);
			if (horizontalFade) {
				fx+=nodeStyle.scaleY;
				if (nodeStyle.scaleY>0) {
					g.setColor(nodeStyle.originX);
					g.fillRect(startX,startY,nodeStyle.scaleY,innerHeightPadded);
				}
			}
			else 
			if (verticalFade) {
				// Solid band at the top, the fade starts right after it.
				fy+=nodeStyle.scaleY;
				if (nodeStyle.scaleY>0) {
					g.setColor(nodeStyle.originX);
					g.fillRect(startX,startY,innerWidth,nodeStyle.scaleY);
				}
			}
			// Channels are kept in 8.8 fixed point so that fractional per-step deltas add up. For
			// example, 0x80 becomes 0x8000.
			int red=red(nodeStyle.originX)<<8;
			int green=green(nodeStyle.originX)<<8;
			int blue=blue(nodeStyle.originX)<<8;
			for (int i=0;i<fadeSteps;i++) {
				g.setColor(red>>8,green>>8,blue>>8);
				if (horizontalFade) {
					g.fillRect(fx,fy,1,innerHeightPadded);
					fx++;
				}
				else 
				if (verticalFade) {
					g.fillRect(fx,fy,innerWidth,1);
					fy++;
				}
				// Clamping keeps each channel within 0..0xFF00 even when the accumulated deltas
				// overshoot.
				red=clampColor(fadeRed,red);
				green=clampColor(fadeGreen,green);
				blue=clampColor(fadeBlue,blue);
 			}
			// A group of 0 or more limits the fade length. The rest of the box is then filled with
			// the mask color.
			if (horizontalFade && nodeStyle.group>=0 && innerWidth>nodeStyle.group) {
				// Extra color until end of x.
				g.setColor(nodeStyle.mask);
				g.fillRect(fx,fy,innerWidth-nodeStyle.group,innerHeightPadded);
 			}
			else
			if (verticalFade && nodeStyle.group>=0 && innerHeightPadded>nodeStyle.group) {
				// Extra color until end of y.
				g.setColor(nodeStyle.mask);
				g.fillRect(fx,fy,innerWidth,innerHeightPadded-nodeStyle.group);
 			}
 		}
		else {
			// Focused or held widgets use originY instead of originX.
			int color=((!focused && !held)?nodeStyle.originX:nodeStyle.originY);
			if (color>=0) {
				// Fixed color.
				g.setColor(color);
				g.fillRect(startX,startY,innerWidth,innerHeightPadded);
 			}
			else {
				// Negative values select a frame or a pattern.
				switch (color) {
					// The numeric ids are passed to ResourceManager as they stand.
					case (-2): {
						drawFrame(g,startX,startY,91,92,93,94,89,90,32);
						break;
					}
						case (-3): {
						drawFrame(g,startX,startY,80,81,82,77,78,79,33);
						break;
					}
						case (-4): {
						drawFrame(g,startX,startY,85,86,87,88,83,84,43);
						break;
					}
						case (-6): {
						// Striped.
						g.setColor(style.frames[(focused || held)?0:1]);
						g.fillRect(startX,startY,innerWidth,innerHeightPadded);
						int dx=startX;
						int dy=startY+innerHeightPadded;
						int p=startX+innerWidth;
						g.setColor(style.frames[2]);
						// frames[3] is the line spacing and must be positive for this loop to
						// advance.
						for (int i=startY;i<=dy;i+=style.frames[3]) {
							g.drawLine(dx,i,p,i);
						}
						break;
					}
						case (-7): {
						// Color.
						g.setColor(style.frames[(focused || held)?1:0]);
						g.fillRect(startX,startY,innerWidth,innerHeightPadded);
						// Bands over the top half: a half-height band, then two quarter-height bands.
						int h=(innerHeightPadded>>1);
						int y=startY;
						g.setColor(style.frames[2]);
						g.fillRect(startX,y,innerWidth,h);
						y+=h;
						h=(h>>1);
						g.setColor(style.frames[3]);
						g.fillRect(startX,y,innerWidth,h);
						y+=h;
						g.setColor(style.frames[4]);
						g.fillRect(startX,y,innerWidth,h);
						break;
					}
				}
			}
		}
		// Restore any clipping.
		g.setClip(clipX,clipY,clipW,clipH);
		// A state of -1 means no icon is drawn.
		byte state=(!focused && !held)?nodeStyle.defaultState:nodeStyle.state;
		if (state!=-1) {
			// Content icon.
			Image image=BitmapRef.fromIndex(owner.document,state).image;
			int iw=0;
			int ih=0;
			if (image!=null) {
				iw=image.getWidth();
				ih=image.getHeight();
			}
			if (image!=null && iw>0 && ih>0) {
				int px=ox;
				int py=oy;
				// Default to draw at center.
				int anchor=3;
				if (nodeStyle.flags>0) {
					anchor=nodeStyle.flags;
				}
				// Horizontal
				if ((anchor&4)==4) {
					px=px+nodeStyle.padRight;
				}
				else 
				if ((anchor&8)==8) {
					px=px+nodeStyle.padRight+innerWidth;
				}
				else {
					px=px+nodeStyle.padRight+(innerWidth/2);
				}
				// Vertical.
				if ((anchor&16)==16) {
					py=py+nodeStyle.padLeft;
				}
				else
				if ((anchor&32)==32) {
					py=py+nodeStyle.padLeft+innerHeightPadded;
				}
				else {
					py=py+nodeStyle.padLeft+(innerHeightPadded/2);
				}
				if (nodeStyle.extra==0) {
					g.drawImage(image,px,py,anchor);
				}
				else
				if (nodeStyle.extra==1) {
					// Repeat X.
					int dx=startX;
					int p=dx;
					int i=0;
					// 50 keeps only the vertical bits (VCENTER|TOP|BOTTOM), then LEFT is forced so
					// tiles run from the left edge.
					anchor&=50;
					anchor|=4;
					// iw>0 was checked above. Without it this loop would not advance.
					while (dx<p+innerWidth) {
						g.drawImage(image,p+i,py,anchor);
						dx+=iw;
						i+=iw;
					}
				}
				else
				if (nodeStyle.extra==2) {
					// Repeat Y.
					int dy=startY;
					int p=dy;
					int i=0;
					// 13 keeps only the horizontal bits (HCENTER|LEFT|RIGHT), then TOP is forced.
					anchor&=13;
					anchor|=16;
					while (dy<p+innerHeightPadded) {
						g.drawImage(image,px,p+i,anchor);
						dy+=ih;
						i+=ih;
					}
				}
				else
				if (nodeStyle.extra==3) {
					// Repeat XY.
					int dx=startX;
					int dy=startY;
					int left=dx;
					int top=dy;
					int perX=0;
					int perY=0;
					// 20 is LEFT|TOP, so each tile's top-left corner sits on the grid.
					anchor=20;
					while (dx<left+innerWidth) {
						perY=0;
						dy=top;
						while (dy<top+innerHeightPadded) {
							g.drawImage(image,left+perX,top+perY,anchor);
							dy+=ih;
							perY+=ih;
						}
						dx+=iw;
						perX+=iw;
					}
				}
				// Restore clipping.
				g.setClip(clipX,clipY,clipW,clipH);
			}
		}
		// A blend of -1 means there is no focused override, so opacity is used.
		int border=(((focused || held) && nodeStyle.blend!=-1))?nodeStyle.blend:nodeStyle.opacity;
		if (border!=0) {
			int borderColor=((focused || held) && (nodeStyle.shiftY!=-1))?nodeStyle.shiftY:nodeStyle.shiftX;
			g.setColor(borderColor);
			// Border bits are 1 top, 2 bottom, 4 left and 8 right. With all four set, one drawRect
			// sized with -1 stays inside the box.
			if (border==0xF) {
				// Full border.
				g.drawRect(startX,startY,innerWidth-1,innerHeightPadded-1);
			}
			else {
				if ((border&0x1)!=0) {
					// Top.
					g.drawLine(startX,startY,startX+innerWidth,startY);
				}
				if ((border&0x2)!=0) {
					// Bottom.
					int line=(startY+innerHeightPadded-1);
					g.drawLine(startX,line,startX+innerWidth,line);
				}
				if ((border&0x4)!=0) {
					// Left.
					int line=startX;
					g.drawLine(line,startY,line,startY+innerHeightPadded);
				}
				if ((border&0x8)!=0) {
					// Right.
					int line=(startX+innerWidth);
					g.drawLine(line,startY,line,startY+innerHeightPadded);
				}
			}
		}
	}
	
	// Opens the action on fire while focused, or on the hot key.
	public boolean handleKey(int keyCode, int keyAction) {
		// The hot key works even when the widget is not focused, but FIRE works only while it is
		// focused.
		if (focusable && action!=null && ((focused && keyAction==Canvas.FIRE) || (hotKey!=0 && keyCode==hotKey))) {
			owner.openLink(action,null,null);
			return true;
		}
		return false;
	}
	
	public boolean accepts (Widget w) {
		return false;
	}

	public void unfocus() {
		focused=false;
		// Layout is rerun only when the style actually changes.
		if (normalStyle!=null && style!=normalStyle) {
			style=normalStyle;
			// Update layout after state changes.
			layout();
		}
	}

	public void focus() {
		focused=true;
		if (focusStyle!=null && style!=focusStyle) {
			style=focusStyle;
			// Update layout after state changes.
			layout();
		}
	}
	
	// Unhold any clicks.
	public void release() {
		held=false;
	}

	public void hold() {
		held=true;
	}
	
	public int focusableCount() {
		return focusable?1:0;
	}
	
	public int selectableCount() {
		return (childCount>0)?1:0;
	}
	
	/**
	 * pages must have room from index for focusableCount() entries. The return value is the next
	 * free index.
	 */
	public int collectFocusable (Widget[] pages, int index) {
		if (focusable) {
			pages[index]=this;
			index++;
		}
		return index;
	}
	
	public int collectSelectable (Widget[] pages, int index) {
		if (childCount>0) {
			pages[index]=this;
			index++;
		}
		return index;
	}

	public Widget findFocusable() {
		return focusable?this:null;
	}
	
	public Widget findFocused() {
		return (focusable && selectable)?this:null;
	}

	public final Widget getTopLevel() {
		// This walks up to the nearest topLevel ancestor and returns null if none exists.
		return topLevel?this:(parent!=null)?parent.getTopLevel():null;
	}
	
	public int getOrder() {
		return 0;
	}
	
	public int collectBranches (LabeledElement[] pages, int index) {
		return index;
	}
	
	/**
	 * Read order: a skipped short, the normal style byte, the focus style byte, the name and the
	 * focusable flag. Focusable widgets then read selectable, the hot key and the action, and
	 * topLevel comes last. This order must match the stream.
	 */
	public void load (MmlDocument document, BrowserCanvas browserCanvas, DataInputStream in) throws IOException {
		in.readShort();
		byte stylePos=in.readByte();
		normalStyle=document.findNode(stylePos);
		style=normalStyle;
		focusStyle=normalStyle;
		stylePos=in.readByte();
		focusStyle=document.findNode(stylePos, normalStyle, true);
		name=in.readUTF();
		focusable=in.readBoolean();
		if (focusable) {
			selectable=in.readBoolean();
			hotKey=in.readByte();
			// Hot keys 1..9 map to the number key codes.
			if (hotKey>=1 && hotKey<10) {
				// Values 1..9 become '1'..'9', which equal Canvas.KEY_NUM1..KEY_NUM9.
				hotKey+='0';
			}
			action=in.readUTF();
			// An empty action is stored as null, so handleKey never opens it.
			if (action.length()==0) {
				action=null;
			}
		}
		topLevel=in.readBoolean();
	}
	
	public int getHeight() {
		return height;
	}

	// Visibility culling against the current clip.
	public final boolean isVisible (Graphics g, int x, int y) {
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		// Any overlap with the clip counts as visible.
		return (x+width>clipX && x<clipX+clipW && y+height>clipY && y<clipY+clipH);
	}
	
	// Computes the number of fade steps and the per-step color deltas.
	public final int applyFade() {
		int fadeSteps=0;
		int originColor=style.originX;
		int maskColor=style.mask;
		boolean horizontalFade=isHorizontal();
		boolean verticalFade=isVertical();
		if (originColor>=0 && maskColor>=0 && originColor!=maskColor && 
		  (verticalFade || horizontalFade)) {
			// For example, innerHeightPadded 40 with scaleY 8 gives 32 steps. A scaleZ of 36
			// raises that to 36, and a group of 20 then caps it at 20.
			fadeSteps=(verticalFade)?innerHeightPadded:(horizontalFade)?innerWidth:0;
			if (style.scaleY!=0) {
				fadeSteps-=style.scaleY;
			}
			if (style.scaleZ>0) {
				fadeSteps=(Math.max(fadeSteps,style.scaleZ));
			}
			if (style.group>=0) {
				fadeSteps=(Math.min(fadeSteps,style.group));
			}
			if (fadeSteps>0) {
				fadeRed=scaleStep(red(originColor)-red(maskColor),fadeSteps);
				fadeGreen=scaleStep(green(originColor)-green(maskColor),fadeSteps);
				fadeBlue=scaleStep(blue(originColor)-blue(maskColor),fadeSteps);
			}
		}
		return fadeSteps;
	}
	
	// Per-step color delta in 8.8 fixed point. Sign decides direction.
	public final int scaleStep (int color, int steps) {
		// Just so we don't hit division by zero.
		return (color==0 || steps==0)?0: ( ((Math.abs(color)<<8)/steps) * (  (color<0)?1:-1  ) );
	}

	// Applies a step and clamps the 8.8 color to 0..0xFF00.
	private final int clampColor (int step, int color) {
		int c=color+step;
		return (c<0)?0:(c>0xFF00)?0xFF00:c;
	}

	private final boolean isHorizontal() {
		// scaleX 0 fades horizontally and 90 fades vertically. Any other value means no fade.
		return (style.scaleX==0)?true:false;
	}
	
	private final boolean isVertical() {
		return (style.scaleX==90)?true:false;
	}

	private final int red (int color) {
		return (color>>16)&0xFF;
	}

	private final int green (int color) {
		return (color>>8)&0xFF;
	}

	private final int blue (int color) {
		return color&0xFF;
	}
	
	/**
	 * This repaints the area at the widget's x and y.
	 */
	public void repaint2() {
		owner.repaint(x,y,width,height);
	}
	
	// Draws a frame from corner and edge images with a filled center.
	public final void drawFrame (Graphics g, int x, int y, int ctl, int ctr, int ltr, int rtl, int cbl, int cbr, int fill) {
		Image corner=ResourceManager.getImageById(ctl);
		g.drawImage(corner,x,y,Graphics.LEFT | Graphics.TOP);
		// The top-left corner's size is used for all four corners.
		int cornerW=corner.getWidth();
		int cornerH=corner.getHeight();
		corner=ResourceManager.getImageById(ctr);
		g.drawImage(corner,x+innerWidth-cornerW,y,Graphics.LEFT | Graphics.TOP);
		// Start. Fill to inside end corner.
		Image line=ResourceManager.getImageById(ltr);
		for (int i=cornerW;i<innerWidth-cornerW;i++) {
			g.drawImage(line,x+i,y,Graphics.LEFT | Graphics.TOP);
		}
		// Center.
		g.setColor(ResourceManager.getPageValue(fill));
		// The center height is innerHeightPadded less two corner heights.
		g.fillRect(x,y+cornerH,innerWidth,innerHeightPadded-(cornerH*2));
		// The second line, tiled across the full width under the top corners.
		line=ResourceManager.getImageById(rtl);
		for (int i=0;i<innerWidth;i++) {
			g.drawImage(line,x+i,y+cornerH,Graphics.LEFT | Graphics.TOP);
		}
		corner=ResourceManager.getImageById(cbl);
		g.drawImage(corner,x,y+innerHeightPadded-cornerH,Graphics.LEFT | Graphics.TOP);
		corner=ResourceManager.getImageById(cbr);
		g.drawImage(corner,x+innerWidth-cornerW,y+innerHeightPadded-cornerH,Graphics.LEFT | Graphics.TOP);
		// Bottom.
		g.fillRect(x+cornerW,y+innerHeightPadded-cornerH,innerWidth-(cornerW*2),cornerH);
	}
	
	public String name;
	public TileDef style;
	public TileDef normalStyle;
	public TileDef focusStyle;
	public int innerWidth;
	public int areaWidth;
	public int areaHeight;
	public int innerHeightPadded;
	public int width;
	public int height;
	public int orientation;
	public int tileMode;
	public BrowserCanvas owner;
	public CompositeWidget parent;
	public boolean focusable;
	public boolean selectable;
	public boolean held;
	public boolean focused;
	public boolean topLevel;
	public String action;
	public int hotKey;
	public byte childCount=(byte)0;
	
	// Fading.
	public int fadeRed;
	public int fadeGreen;
	public int fadeBlue;

	public int x;
	public int y;
}
