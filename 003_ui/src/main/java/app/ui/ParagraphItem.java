/*
 * Text item that wraps its text into lines with TextWrapper at the area width and takes its height
 * from the line count. It renders either the wrapped block aligned within its area or, once
 * setValue has given positions, each line at its own position inside its own box.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParagraphItem extends TextItem {
    public TextWrapper layout;
    private Vector values;

    public ParagraphItem(BrowserCanvas canvas, CompositeWidget parent) {
        super(canvas, parent);
    }

    public final void layoutWidth(int width) {
        int previous = this.areaWidth;
        super.layoutWidth(width);
        if (this.text != null) {
            // Text is wrapped again only when the wrap width changes or there is no layout yet.
            // The width passed to the wrapper is areaWidth.
            if (this.areaWidth != previous || this.layout == null) {
                this.layout = new TextWrapper(this.text, this.style.font, this.areaWidth);
                // layoutHeight is run so that areaHeight follows the new line count.
                this.layoutHeight(-1);
            }

        }
    }

    public final void layoutHeight(int height) {
        if (this.layout == null) {
            this.areaHeight = 0;
        } else {
            // Each line takes lineHeight + 1 pixels; four lines of a 12-pixel font give 52.
            this.areaHeight = (this.style.font.lineHeight + 1) * this.layout.lineCount();
        }

        super.layoutHeight(height);
    }

    public final int render(Graphics g, int x, int y) {
        if (isVisible(g, x, y)) {
            // Once any line position is set, per-line rendering replaces the block layout.
            if (this.values != null) {
                return this.renderLines(g);
            } else {
                BitmapFont font = this.getPainter();
                this.paintBox(g, x, y);
                int textX = x + this.style.padRight + this.style.stretchX;
                int textY = y + this.style.padLeft + this.style.wrapX;
                if (this.layout != null) {
                    // Align values 1, 4 and 8 anchor the text at the centre, left and right edges
                    // of the area, bounded by the item's bottom at y + height. Any other value
                    // paints only the box.
                    switch (this.align) {
                        case 1:
                            font.drawLines(g, this.layout, textX + this.areaWidth / 2, textY, y + this.height, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case 4:
                            font.drawLines(g, this.layout, textX, textY, y + this.height, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 8:
                            font.drawLines(g, this.layout, textX + this.areaWidth, textY, y + this.height, Graphics.RIGHT | Graphics.TOP);
                    }
                }

                return this.height;
            }
        } else {
            return this.height;
        }
    }

    public final BitmapFont getPainter() {
        // The focus font is used while the item is focused or held, when the style defines one.
        return (this.focused || this.held) && this.style.focusFont != null ? style.focusFont : style.font;
    }

    public final void setValue(int index, int x, int y) throws ArrayIndexOutOfBoundsException {
        // The position list is made on the first call, with one {0, 0} pair per wrapped line; when
        // there are no lines, nothing is stored.
        if (this.values == null) {
            CharBuffer[] lines;
            if ((lines = this.layout.lines) != null && lines.length != 0) {
                this.values = new Vector(lines.length);

                for (int i = 0; i < lines.length; ++i) {
                    this.values.addElement(new int[]{0, 0});
                }

            } else {
                return;
            }
        }

        int[] position;
        (position = (int[]) this.values.elementAt(index))[0] = x;
        position[1] = y;
    }

    // Draws each line at its own stored position, with a box sized to that line.
    private int renderLines(Graphics g) {
        if (this.layout != null && this.values != null) {
            BitmapFont font = this.getPainter();
            CharBuffer[] lines = this.layout.lines;

            // Both bounds apply, because the position list keeps the size it had when it was first
            // filled.
            for (int i = 0; i < lines.length && i < this.values.size(); ++i) {
                int[] position = (int[]) this.values.elementAt(i);
                int x = position[0];
                int y = position[1];
                // innerWidth and innerHeightPadded are swapped for the line's measured size, so
                // paintBox draws a box that fits just that line. They are restored before the text
                // is drawn, leaving the item's own size unchanged.
                int savedWidth = this.innerWidth;
                int savedHeight = this.innerHeightPadded;
                // Lines whose chars are null get neither a box nor text.
                if (lines[i].chars != null) {
                    this.innerWidth = font.measureRange(lines[i], 0, lines[i].length());
                    this.innerWidth += this.style.stretchX;
                    this.innerWidth += this.style.stretchY;
                    this.innerHeightPadded = font.lineHeight + 1;
                    this.innerHeightPadded += this.style.wrapX;
                    this.innerHeightPadded += this.style.wrapY;
                    this.paintBox(g, x + this.style.padRight, y + this.style.padLeft);
                    this.innerWidth = savedWidth;
                    this.innerHeightPadded = savedHeight;
                    font.drawText(g, lines[i], x + this.style.padRight + this.style.stretchX, y + this.style.padLeft + this.style.wrapX, Graphics.TOP | Graphics.LEFT);
                }
            }

            return this.height;
        } else {
            return 0;
        }
    }
}
