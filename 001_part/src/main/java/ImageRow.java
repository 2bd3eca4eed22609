/*
 * Places one image within a flowing row of items. The constructor computes the image's x and y
 * from the start position and the bounds entity, moves the image to a new line or right-aligns it
 * when needed, and records where the next item may begin (getRight) and the row's bottom
 * (getBottom). draw then paints the image at that position, shifted down by yOffset.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class ImageRow extends ImageItem {
    private int imageX = 0;
    private int endX = 0;
    private int bottom = 0;
    private int y = 0;
    private int yOffset = 0;
    private Image image;
    private int lineIndex;
    private int itemIndex;
    private Font font;
    private boolean rightAligned;
    private int maxX = 0;
    private boolean inline = false;
    private boolean newLine = false;
    private int gap = 3;

    public ImageRow(String label, Image image, int x, int maxRight, int y, Font font, int layout, boolean rightAligned, int index, Entity bounds, boolean inline, boolean newLine, int yOffset, int gap_md, int gap_lg) {
        super(label, image, layout, null);
        this.inline = inline;
        this.newLine = newLine;
        // The right limit is maxRight less the bounds base value, and both the wrap test and right
        // alignment measure against it.
        this.maxX = maxRight - bounds.getBaseValue();
        this.yOffset = yOffset;
        // Non-inline rows add the bounds offset to y. Inline rows add the fixed 3-pixel gap to x,
        // and when newLine is set their bottom extends by one font height plus gap_lg.
        if (!this.inline) {
            this.y = y + bounds.getOffset();
            this.imageX = x + bounds.getBaseValue();
            this.bottom = this.y;
        } else {
            this.y = y;
            this.imageX = x + bounds.getBaseValue() + this.gap;
            if (this.newLine) {
                this.bottom = this.y + font.getHeight() + gap_lg;
            } else {
                this.bottom = this.y;
            }
        }
        this.rightAligned = rightAligned;
        this.font = font;
        this.itemIndex = index;
        this.image = image;
        if (this.rightAligned) {
            // right-aligned images sit to the left of the current position
            if (this.imageX < image.getWidth()) {
                this.imageX = this.maxX - image.getWidth();
                this.y += this.font.getHeight();
                this.lineIndex = this.itemIndex + 1;
                this.bottom = this.y;
                this.endX = this.imageX - gap_md;
                return;
            }
            this.imageX -= this.image.getWidth();
            this.endX = this.imageX - gap_md;
            this.lineIndex = this.itemIndex;
            return;
        }
        // Example: imageX 100, width 30, maxX 120 and span 5 give 130 > 115, so the image restarts
        // at the base x. y moves down one font height only for non-inline rows.
        if (this.imageX + this.image.getWidth() > this.maxX - bounds.getSpan()) {
            // no room left on this line: continue on the next one
            this.imageX = bounds.getBaseValue();
            if (!this.inline) {
                this.y += this.font.getHeight();
            }
            this.lineIndex = this.itemIndex + 1;
            this.bottom = this.y;
            if (this.inline) {
                this.endX = bounds.getBaseValue() + this.image.getWidth() + this.gap + gap_md;
            } else {
                this.endX = bounds.getBaseValue() + this.image.getWidth();
            }
            return;
        }
        if (this.inline) {
            this.endX = this.imageX + this.image.getWidth() + this.gap + gap_md;
        } else {
            this.endX = this.imageX + this.image.getWidth() + gap_md;
        }
        this.lineIndex = this.itemIndex;
    }

    public boolean draw(Graphics g) {
        // yOffset moves only the drawn image; getBottom does not include it.
        g.drawImage(this.image, this.imageX, this.y + this.yOffset, Graphics.TOP | Graphics.LEFT);
        return true;
    }

    public int getRight() {
        return this.endX;
    }

    public int getBottom() {
        return this.bottom;
    }
}
