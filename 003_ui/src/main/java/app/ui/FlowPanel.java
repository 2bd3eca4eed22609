/*
 * Lays out and draws a row of child widgets in one of two modes, chosen by wrapping. Without
 * wrapping, children share one row, either left to right or right to left; when a width is given,
 * the last child in flow order gets whatever width is left. With wrapping, layoutWidth splits the
 * children, including ParagraphItem text, into lines and stores each line's total in a LineSpan
 * and each child's offset in lineOffsets. layoutHeight and render then repeat the same walk, so
 * layoutWidth must run before them, and load must run first because it allocates lineOffsets.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FlowPanel extends CompositeWidget {
	public int align;
	public boolean leftToRight = true;
	public boolean wrapping;
	/**
	 * Holds one LineSpan per wrapped line, in order. It exists only when the three-argument
	 * constructor is given true, and the wrapping paths depend on it.
	 */
	private Vector lines;
	/**
	 * In wrapping mode, holds for each child the width of the piece laid out just before it on the
	 * same line, or 0 when the child opens a new line. Render adds these up to get x positions.
	 */
	public int lineOffsets[];

	private static class LineSpan {
		public int width;
	}

	public FlowPanel(BrowserCanvas owner, CompositeWidget parent) {
		super(owner, parent);
	}

	public FlowPanel(BrowserCanvas owner, CompositeWidget parent, boolean wrapping) {
		super(owner, parent);
		this.wrapping = wrapping;
		if (wrapping)
			lines = new Vector();
	}

	/**
	 * Returns the shift for a span inside a line: half the gap for HCENTER, the whole gap for
	 * RIGHT, and 0 otherwise or when the span does not fit. A 60-pixel span in 100 pixels gives 20
	 * or 40.
	 */
	private final int alignOffset(int spanWidth, int lineWidth, int align) {
		int offset = 0;
		if (lineWidth > spanWidth)
			if (align == Graphics.HCENTER)
				offset = (lineWidth - spanWidth) / 2;
			else if (align == Graphics.RIGHT)
				offset = lineWidth - spanWidth;
		return offset;
	}

	public void layoutWidth(int pageWidth) {
		if (wrapping) {
			super.layoutWidth(pageWidth);
			lines.removeAllElements();
			lines.addElement(new LineSpan());
			int lineIdx = 0;
			int lineWidth = 0;
			int lastWidth = 0;
			// areaWidth, as set by super.layoutWidth, serves as the full line limit here.
			int pageWidth2 = areaWidth;
			for (int index = 0; index < children.length; index++) {
				Widget child = children[index];
				if (child instanceof ParagraphItem) {
					ParagraphItem item = (ParagraphItem) child;
					TileDef style = item.style;
					item.layoutWidth(areaWidth);
					// A paragraph that starts partway along a line is wrapped again so that its
					// first line uses only the space left, less its padding terms. With areaWidth
					// 100, lineWidth 70 and padding of 10, that first line gets 20 pixels and
					// later lines get 100.
					if (lineWidth > 0 && style != null && style.font != null) {
						item.layout = null;
						pageWidth2 = areaWidth - lineWidth;
						pageWidth2 = pageWidth2 - (style.padRight + style.padBottom);
						pageWidth2 = pageWidth2 - (style.stretchX + style.stretchY);
						item.layout = new TextWrapper(item.text, style.font, areaWidth, pageWidth2);
					}
					lineOffsets[index] = lastWidth;
					if (item.layout != null && style != null && style.font != null) {
						CharBuffer buf[] = item.layout.lines;
						for (int j = 0; j < buf.length; j++) {
							CharBuffer cb = buf[j];
							if (cb.chars == null)
								continue;
							lastWidth = style.font.measureRange(cb, 0, cb.length());
							lastWidth = lastWidth + (style.padRight + style.padBottom);
							lastWidth = lastWidth + (style.stretchX + style.stretchY);
							// Every text line after the first opens a new span and resets the
							// running width.
							if (j > 0) {
								lineIdx++;
								lines.addElement(new LineSpan());
								lineWidth = 0;
								pageWidth2 = areaWidth;
							}
							lineWidth += lastWidth;
							((LineSpan) lines.elementAt(lineIdx)).width += lastWidth;
						}
					}
					continue;
				}
				child.layoutWidth(pageWidth);
				// A child breaks to a new line only when the line already holds something, so a
				// child wider than the limit still stays at a line start. With 70 of 100 pixels
				// used, a 40-pixel child breaks and gets offset 0.
				if (lineWidth > 0 && lineWidth + child.width > pageWidth2) {
					lineWidth = 0;
					lastWidth = 0;
					pageWidth2 = areaWidth;
					lineIdx++;
					lines.addElement(new LineSpan());
				}
				lineOffsets[index] = lastWidth;
				lineWidth += lastWidth = child.width;
				((LineSpan) lines.elementAt(lineIdx)).width += lastWidth;
			}

			return;
		}
		// Sizes the panel to its content: areaWidth becomes the sum of the natural widths of
		// children whose childCount is 0, and super.layoutWidth then runs again with -1.
		if (pageWidth == -1) {
			super.layoutWidth(-2);
			int width = 0;
			for (int index = 0; index < children.length; index++) {
				Widget child = children[leftToRight ? index : children.length - 1 - index];
				child.layoutWidth(-1);
				if (child.childCount == 0)
					width += child.width;
			}

			areaWidth = width;
			super.layoutWidth(-1);
		} else {
			super.layoutWidth(pageWidth);
			// Every child but the last in flow order takes its natural width. With areaWidth 120
			// and children of 30 and 40, the final child gets 50.
			int remaining = areaWidth;
			for (int index = 0; index < children.length - 1; index++) {
				Widget child = children[leftToRight ? index : children.length - 1 - index];
				child.layoutWidth(-1);
				if (child.childCount == 0)
					remaining -= child.width;
			}

			if (children.length > 0) {
				Widget child = children[leftToRight ? children.length - 1 : 0];
				child.layoutWidth(remaining);
			}
		}
	}

	public void layoutHeight(int pageHeight) {
		if (wrapping) {
			// totalHeight collects the rows that are already closed, and lineHeight tracks the row
			// still open, which is added after the loop.
			int totalHeight = 0;
			int lineHeight = 0;
			for (int index = 0; index < children.length; index++) {
				Widget child = children[index];
				child.layoutHeight(-1);
				if (child.childCount == 0)
					if (child instanceof ParagraphItem) {
						ParagraphItem item = (ParagraphItem) child;
						TileDef style = item.style;
						BitmapFont font = item.focused || item.held ? style.focusFont != null ? style.focusFont : style.font : style.font;
						int height = font.lineHeight + 1;
						if (item.layout != null) {
							// All rows of a paragraph except the last are closed at the taller of
							// its line height and the open row. The last row stays open for the
							// children that follow. Three 12-pixel lines after an open row of 15
							// add 30.
							int rowHeight = height;
							if (lineHeight > rowHeight)
								rowHeight = lineHeight;
							totalHeight += rowHeight * (item.layout.lineCount() - 1);
							if (item.layout.lineCount() > 1)
								lineHeight = 0;
							height += style.padLeft + style.padTop;
							height += style.wrapX + style.wrapY;
							if (height > lineHeight)
								lineHeight = height;
						}
					} else {
						if (lineOffsets[index] == 0) {
							totalHeight += lineHeight;
							lineHeight = 0;
						}
						if (child.height > lineHeight)
							lineHeight = child.height;
					}
			}

			areaHeight = totalHeight + lineHeight;
		} else {
			int height = 0;
			for (int index = 0; index < children.length; index++) {
				Widget child = children[leftToRight ? index : children.length - 1 - index];
				child.layoutHeight(-1);
				if (child.childCount == 0 && child.height > height)
					height = child.height;
			}

			areaHeight = height;
		}
		super.layoutHeight(pageHeight);
	}

	public int render(Graphics g, int ox, int oy) {
		paintBox(g, ox, oy);
		// orientation and tileMode keep the drawn origin, the same fields that are set on each
		// child before it is drawn.
		orientation = ox;
		tileMode = oy;

		if (wrapping) {
			ox = ox + (style.padRight + style.stretchX);
			oy = oy + (style.padLeft + style.wrapX);
			int maxHeight = 0;
			int lineIdx = 0;
			int lineWidth = 0;
			for (int i = 0; i < children.length; i++) {
				Widget child = children[i];
				if (child.childCount == 0) {
					child.orientation = ox;
					child.tileMode = oy;
					if (child instanceof ParagraphItem) {
						ParagraphItem item = (ParagraphItem) child;
						TileDef style = item.style;
						BitmapFont painter = item.getPainter();
						int lineHeight = painter.lineHeight + 1;
						if (item.layout != null) {
							int rowHeight = lineHeight;
							if (maxHeight > lineHeight)
								rowHeight = maxHeight;
							int y = oy;
							CharBuffer buf[] = item.layout.lines;
							for (int j = 0; j < buf.length; j++) {
								int offset = 0;
								// Only a paragraph's first line continues the current row. A line
								// that opens a row takes the alignment of the next LineSpan.
								if (j == 0)
									offset = lineWidth + lineOffsets[i];
								if (lineIdx < lines.size() && (j > 0 || lineOffsets[i] == 0)) {
									offset += alignOffset(((LineSpan) lines.elementAt(lineIdx)).width, areaWidth, align);
									lineIdx++;
								}
								item.setValue(j, ox + offset, y);
								// After this loop, lineWidth holds the x of the last line, and the
								// next child's offset adds that line's width.
								lineWidth = offset;
								y += rowHeight;
								if (j > 0) {
									oy += rowHeight;
									maxHeight = 0;
								}
							}

							lineHeight += style.padLeft + style.padTop;
							lineHeight += style.wrapX + style.wrapY;
							if (lineHeight > maxHeight)
								maxHeight = lineHeight;
							item.render(g, ox, oy);
						}
					} else {
						// Opening a row moves down by the height of the previous row and takes the
						// next span's alignment. With a shift of 10 and widths of 30 and 20, three
						// children land at x 10, 40 and 60.
						if (lineOffsets[i] == 0) {
							oy += maxHeight;
							maxHeight = 0;
							if (lineIdx < lines.size()) {
								lineWidth = alignOffset(((LineSpan) lines.elementAt(lineIdx)).width, areaWidth, align);
								lineIdx++;
							} else {
								lineWidth = 0;
							}
						}
						child.render(g, ox + lineOffsets[i] + lineWidth, oy);
						lineWidth = lineWidth + lineOffsets[i];
						if (child.height > maxHeight)
							maxHeight = child.height;
					}
				}
			}

		} else if (leftToRight) {
			TileDef style = this.style;
			int px = ox + (style.padRight + style.stretchX);
			int py = oy + (style.padLeft + style.wrapX);
			for (int index = 0; index < children.length; index++) {
				Widget child = children[leftToRight ? index : children.length - 1 - index];
				if (child.childCount == 0) {
					child.orientation = px;
					child.tileMode = py;
					child.render(g, px, py);
					px += child.width;
				}
			}
		} else {
			// Right to left starts at the right inner edge and moves each child left by its own
			// width. The first child instead sits at the left inner edge, and py carries the x
			// coordinate.
			TileDef style = this.style;
			int px = ox;
			int py = ox + width - style.padBottom - style.stretchY;
			int qy = oy + (style.padLeft + style.wrapX);
			for (int index = children.length - 1; index >= 0; index--) {
				Widget child = children[index];
				if (child.childCount == 0) {
					if (index == 0)
						py = px + style.padRight + style.stretchX;
					else
						py -= child.width;
					child.orientation = py;
					child.tileMode = qy;
					child.render(g, py, qy);
				}
			}
		}
		return height;
	}

	/**
	 * The align byte is present only for wrapping panels. The direction flag is always read so the
	 * stream stays in step, even though wrapping forces left to right.
	 */
	public void load(MmlDocument doc, BrowserCanvas owner, DataInputStream dis) throws IOException {
		super.load(doc, owner, dis);
		if (wrapping) {
			align = dis.readByte();
			lineOffsets = new int[children.length];
		}
		leftToRight = dis.readBoolean();
		if (wrapping)
			leftToRight = true;
	}
}
