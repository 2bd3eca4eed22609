/*
 * Holds the two sizes read from a chunk header and skips the header or data by those byte counts;
 * getResource looks a chunk up by index in the document's chunk array.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public class Chunk
{

    public void readHeader(MmlDocument doc, DataInputStream in)
        throws IOException
    {
        // Both sizes are signed 16-bit reads and stay 0 until this runs.
        headerSize = in.readShort();
        dataSize = in.readShort();
    }

    public final void skipData(MmlDocument doc, BrowserCanvas ctx, DataInputStream in)
        throws IOException
    {
        in.skipBytes(dataSize);
    }

    public final void skipHeader(DataInputStream in)
        throws IOException
    {
        in.skipBytes(headerSize);
    }

    public static final Chunk getResource(MmlDocument doc, BrowserCanvas ctx, int i)
    {
        // An index outside doc.chunks gives null instead of an exception.
        if(i >= 0 && i < doc.chunks.length)
        {
            return doc.chunks[i];
        } else
        {
            return null;
        }
    }

    public int headerSize;
    public int dataSize;
}
