package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Single line of text drawn with a BitmapFont. line holds the characters drawn and text the
 * source string.
 */
public final class AlignedImageWidget
extends TextItem {

    public boolean keepSource;
    public CharBuffer line;
    public int offsetX = 0;

    public AlignedImageWidget(BrowserCanvas owner, CompositeWidget parent, boolean keepSource) {
        super(owner, parent);
        this.keepSource = keepSource;
    }

    /**
     * Without keepSource, text is dropped after copying. Later layouts can then only measure, not
     * ellipsize. Only this widget is affected; super.invalidate is not called.
     */
    public final void invalidate() {
        if (text != null) {
            line = new CharBuffer(text);
            if (!keepSource)
                text = null;
        }
    }

    public final void layoutWidth(int width) {
        if (line != null) {
            // full width required
            if (keepSource && text != null) {
                // With the source kept, the width comes from super. Text wider than areaWidth is
                // replaced by an ellipsized copy.
                int lineWidth = style.font.measureText(line);

                // request more space
                super.layoutWidth(width);

                // do ellipsize if less than limit
                if (lineWidth > areaWidth)
                    line = style.font.ellipsize(text, areaWidth);
            } else {
                // simply set width
                areaWidth = style.font.measureText(line);
                // Otherwise the text's own width is the inner width. A width of -2 passes through;
                // any other value becomes -1.
                super.layoutWidth(width == -2 ? -2 : -1);
            }
        }
    }

    public final void layoutHeight(int height) {
        // Always one line of the normal font, even when the highlight font is drawn.
        areaHeight = style.font.lineHeight;
        super.layoutHeight(height);
    }

    public final int render(Graphics g, int x, int y) {
        if (!isVisible(g, x, y))
            return height;

        // use the highlight font when focused or held
        TileDef style = this.style;
        // The highlight font is used only when focusFont is set.
        BitmapFont font = ((focused || held) && style.focusFont != null) ? style.focusFont : style.font;

        // paint box and line
        paintBox(g, x, y);

        // render text
        x += (style.padRight + style.stretchX + offsetX);
        y += (style.padLeft + style.wrapX);

        // align 1 centres, 4 left-aligns and 8 right-aligns within areaWidth. Any other value
        // draws no text.
        switch (align) {
            case 1:
                font.drawText(g, line, x + areaWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                font.drawText(g, line, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 8:
                font.drawText(g, line, x + areaWidth, y, Graphics.RIGHT | Graphics.TOP);
                break;
        }

        return height;
    }
}
