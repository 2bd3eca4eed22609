package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays children out row by row. rowHeights.length is the number of cells per row and holds
 * per-column width limits. columnWidths.length is the number of rows and holds per-row minimum
 * heights. Children beyond rows times columns are neither laid out nor drawn.
 */
public final class GridWidget
extends CompositeWidget {

    // layouting parameters
    public short[] columnWidths;
    public short[] rowHeights;
    /**
     * Indexed cellFlags[row][col]. Bit 4 pins the cell left; otherwise bit 1 centres it, else it
     * is right-aligned. Bit 0x10 pins it top; otherwise bit 2 centres it vertically, else it is
     * bottom-aligned.
     */
    public byte[][] cellFlags;

    /**
     * Measured sizes: rowSizes has one entry per row and colSizes one per column. invalidate
     * reallocates both, so it has to run before layout.
     */
    public short[] rowSizes;
    public short[] colSizes;

    public GridWidget(BrowserCanvas owner, CompositeWidget parent) {
        super(owner, parent);
    }

    public final void invalidate() {
        rowSizes = new short[columnWidths.length];
        colSizes = new short[rowHeights.length];
        super.invalidate();
    }

    public final void layoutWidth(int width) {
        super.layoutWidth(-2);

        // Each column starts at its configured limit, so a measured column is never narrower than
        // that limit.
        for (int i=0; i<rowHeights.length; i++)
        {
            colSizes[i] = rowHeights[i];
        }

        // update horizontal sizes
        int col = 0, row = 0;
        boolean hasFill = false;
        for (int i=0;i<children.length;i++) {
            Widget child = children[i];

            // apply measure limit
            short limit = rowHeights[col];
            child.layoutWidth(limit);
            // A limit of -2 marks a fill column.
            if (limit == -2)
                hasFill = true;

            // apply measure
            if (child.width > colSizes[col])
                colSizes[col] = (short)child.width;

            // extend to next column
            if (++col >= rowHeights.length) {
                // next row and check for overflow
                if (++row >= columnWidths.length)
                    break;

                // reset column
                col = 0;
            }
        }

        // fetch and report total size
        int sizeTotal = 0;
        for (int i=0;i<colSizes.length;i++) {
            sizeTotal += colSizes[i];
        }

        // check result
        if (width == -1) {
            // When measuring (-1), the column total becomes the inner width and fill columns are
            // not stretched.
            areaWidth = sizeTotal;
            super.layoutWidth(-1);
            return;
        }

        // try to find whether we have fill columns and correct 'em
        if (hasFill)
            for (int i=0;i<rowHeights.length;i++)
                if (rowHeights[i] == -2) {
                    // Only the first fill column takes the leftover width. Example: areaWidth
                    // 200 with columns 40, 60 and a fill of 30 gives sizeTotal 130, and the fill
                    // becomes 200 - 100 = 100.
                    colSizes[i] = (short)(areaWidth - (sizeTotal - colSizes[i]));
                    break;
                }
    }

    public final void layoutHeight(int height) {
        int i;

        // provide defaults
        for (i=0;i<columnWidths.length;i++)
        {
            rowSizes[i] = columnWidths[i];
        }

        Widget child;
        int rowMax = 0, col = 0, row = 0, total = 0;

        for (i=0;i<children.length;i++)
        {

            // layout child height
            (child = children[i]).layoutHeight(columnWidths[row]);

            // update maximal row height
            if (child.height > rowMax)
                rowMax = child.height;

            // end of row
            if (++col >= rowHeights.length) {

                // update sizes for the whole row
                if (rowMax > rowSizes[row])
                    rowSizes[row] = (short)rowMax;

                // update next row
                row++;
                // Only completed rows update rowSizes and add to total. total sums the tallest
                // child of each row.
                total += rowMax;
                rowMax = 0;

                // check for loop break
                if (row >= columnWidths.length)
                    break;

                // reset column
                col = 0;
            }

        }

        areaHeight = total;
        super.layoutHeight(height);
    }

    public final int render(Graphics g, int x, int y) {
        TileDef style = this.style;
        int i, currColWidth, currRowHeight;
        byte xr;
        Widget el;

        // paint box and image
        paintBox(g, x, y);

        // move to the content area
        x += (style.padRight + style.stretchX);
        y = withInsets(y);
        int currX = x;

        // update horizontal tiling values
        int col = 0, row = 0;
        int currRowY = y;
        currRowHeight = rowSizes[0];
        byte[] currFlags = cellFlags[0] ;

        // try to paint columns
        for (i=0;i<children.length;i++) {
            el = children[i];
            currColWidth = colSizes[col];

            // read cell alignment flags
            xr = currFlags[col];
            // Example: in an 80-wide column a 50-wide child sits 15 in when centred and 30 in when
            // right-aligned.
            if (el.width != currColWidth && (xr & 4) == 0) {
                if ((xr & 1) != 0)
                    el.orientation = x + (currColWidth - el.width) / 2;
                else
                    el.orientation = x + currColWidth - el.width;
            } else {
                el.orientation = x;
            }

            // check row-related hint flags
            if (el.height != currRowHeight && (xr & 0x10) == 0) {
                if ((xr & 2) != 0)
                    el.tileMode = currRowY + (currRowHeight - el.height) / 2;
                else
                    el.tileMode = currRowY + currRowHeight - el.height;
            } else {
                el.tileMode = currRowY;
            }

            // paint element and advance X
            el.render(g, el.orientation, el.tileMode);
            // The child's return value is not used. x moves by the column width, and rows move by
            // rowSizes.
            x+= currColWidth;

            // check limits
            if (++col >= rowHeights.length) {
                col = 0; x = currX;
                currRowY += currRowHeight;

                // stop after the last row
                if (++row >= columnWidths.length)
                    break;

                // advance to next row
                currRowHeight = rowSizes[row];
                currFlags = cellFlags[row];
            }
        }

        // return whole height of grid
        return height;
    }

    /**
     * Arrows move focus by grid index. LEFT and RIGHT step one cell and wrap across row ends; UP
     * and DOWN step one row. Example: with 3 columns and index 4, UP gives 1 and DOWN gives 7. The
     * target is clamped to 0 .. children.length-1.
     */
    public final boolean handleKey(int code, int type) {
        // run custom matrix-navigation
        if (type == Canvas.UP || type == Canvas.DOWN || type == Canvas.LEFT || type == Canvas.RIGHT) {

            // try to find focused element
            int i, idx = -1;
            Widget focused;
            for (i=0;i<children.length;i++) {
                // The focused cell is the first child that is focused itself or holds a focused
                // descendant.
                if (children[i].focused || (children[i] instanceof CompositeWidget && ((CompositeWidget)children[i]).hasActiveChild())) {
                    idx = i;
                    break;
                }
            }

            // if we have some focused element
            if (idx >= 0) {
                int rowSize = rowHeights.length;
                int target = -1;
                switch (type) {
                    case Canvas.UP:
                        target = idx - rowSize;
                        break;
                    case Canvas.LEFT:
                        target = idx - 1;
                        break;
                    case Canvas.RIGHT:
                        target = idx + 1;
                        break;
                    case Canvas.DOWN:
                        target = idx + rowSize;
                        break;
                }

                // check overflows
                if (target < 0)
                    target = 0;
                else if (target >= children.length)
                    target = children.length - 1;
                
                // apply rule if focused widget is changed
                if (idx != target) {
                    if ((focused = children[target].findFocusable()) != null) {
                        // The key is consumed only when scrolling succeeds. Otherwise it goes to
                        // the default handling.
                        if (owner.scrollItemIntoView(focused))
                            return true;
                    }
                }
            }
        }

        // use default approach
        return super.handleKey(code, type);
    }

    /**
     * Stream order: columnWidths count and entries, rowHeights count and entries, then a flag.
     * True fills every cell with 20 (bits 4 and 0x10, pinned top-left). False is followed by one
     * byte per cell, row by row.
     */
    public final void load(MmlDocument source, BrowserCanvas owner, DataInputStream input) throws IOException {
        super.load(source, owner, input);

        // read columns
        short colLen = input.readShort();
        columnWidths = new short[colLen];
        for (int i=0;i<colLen;i++)
            columnWidths[i] = input.readShort();

        // read rows
        short rowLen = input.readShort();
        rowHeights = new short[rowLen];
        for (int i=0;i<rowLen;i++)
            rowHeights[i] = input.readShort();

        // read cell flags
        cellFlags = new byte[colLen][];
        if (input.readBoolean()) {
            // insert defaults
            for (int i=0;i<colLen;i++) {
                byte[] arr = cellFlags[i] = new byte[rowLen];
                for (int j=0;j<rowLen;j++)
                    arr[j] = 20;
            }
        } else {
            // load from input
            for (int i=0;i<colLen;i++) {
                byte[] arr = cellFlags[i] = new byte[rowLen];
                for (int j=0;j<rowLen;j++)
                    arr[j] = input.readByte();
            }
        }

    }

}
