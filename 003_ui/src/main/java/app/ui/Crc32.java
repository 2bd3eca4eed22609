/*
 * Writes a 3-byte colour into a PNG chunk in place and rewrites that chunk's CRC, using the
 * standard CRC-32 with a 256-entry table built once at class load.
 */
package app.ui;

public final class Crc32
{

    public static final void patchPngChunk(byte pngData[], int chunkOffset, int chunkDataLen, int color)
    {
        // The four bytes at chunkOffset are the chunk's big-endian data length.
        int dataLen = ((pngData[chunkOffset] & 0xff) << 24) | ((pngData[chunkOffset + 1] & 0xff) << 16) | ((pngData[chunkOffset + 2] & 0xff) << 8) | (pngData[chunkOffset + 3] & 0xff);
        chunkOffset += 8;
        // Past the length and type, the data is treated as 3-byte RGB entries and entry number
        // chunkDataLen is overwritten.
        int pixelIdx = chunkOffset + chunkDataLen * 3;
        pngData[pixelIdx] = (byte)(color >> 16);
        pixelIdx++;
        pngData[pixelIdx] = (byte)(color >> 8);
        pixelIdx++;
        pngData[pixelIdx] = (byte)color;
        // The CRC covers the 4-byte type plus the data and is stored big-endian right after the
        // data.
        int crc = computeCrc(pngData, chunkOffset - 4, dataLen + 4);
        chunkOffset += dataLen;
        pngData[chunkOffset++] = (byte)(crc >> 24);
        pngData[chunkOffset++] = (byte)(crc >> 16);
        pngData[chunkOffset++] = (byte)(crc >> 8);
        pngData[chunkOffset++] = (byte)crc;
    }

    private static final int computeCrc(byte data[], int pos, int len)
    {
        int i = -1;
        while(--len >= 0)
            i = crcTable[(i ^ data[pos++]) & 0xff] ^ i >>> 8;
        return ~i;
    }

    private static final int crcTable[];

    static 
    {
        crcTable = new int[256];
        label0:
        for(int j = 0; j < 256; j++)
        {
            int i = j;
            int k = 0;
            do
            {
                if(k >= 8)
                    continue label0;
                if((i & 1) != 0)
                    i = 0xedb88320 ^ i >>> 1;
                else
                    i >>>= 1;
                crcTable[j] = i;
                k++;
            } while(true);
        }

    }
}
