/*
 * Resizes an image by nearest-neighbour sampling: scaleImage copies the source pixels into an ARGB
 * array, scalePixels samples them, and the result becomes a new image.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class ImageUtil
{
    /**
     * Each destination pixel takes the source pixel at its position times the source size divided
     * by the destination size, truncated. For example, 4 columns scaled to 2 take columns 0 and 2.
     */
    public static final void scalePixels(final int[] src, final int srcWidth, final int srcHeight, final int[] dst, final int dstWidth, final int dstHeight)
    {
        for (int dstPixel = 0, row = 0; row < dstHeight; row++)
        {
            final int srcRowOffset = srcWidth * (row * srcHeight / dstHeight);
            for (int col = 0; col < dstWidth; col++)
            {
                dst[dstPixel++] = src[srcRowOffset + col * srcWidth / dstWidth];
            }
        }
    }
    
    public static final Image scaleImage(final Image src, final int dstWidth, final int dstHeight, final boolean processAlpha)
    {
        final int[] srcData = new int[src.getHeight() * src.getWidth()];
        src.getRGB(srcData, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        final int[] dstData = new int[dstHeight * dstWidth];
        scalePixels(srcData, src.getWidth(), src.getHeight(), dstData, dstWidth, dstHeight);
        final Image scaledImage = Image.createRGBImage(dstData, dstWidth, dstHeight, processAlpha);
        return scaledImage;
    }
}
