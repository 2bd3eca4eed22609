package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

// A linked resource within a document: its absolute URL and media type.
public final class ResourceLink extends Chunk
{
    public String resolvedUrl;
    public String mediaType;


    // URLs that are neither "builtin:" nor "http:" are resolved against the server URL.
    public final void readHeader(MmlDocument doc, DataInputStream dis) throws IOException {
        super.readHeader(doc, dis);
        String url = dis.readUTF();
        if (url.startsWith("builtin:") || url.startsWith("http:")) {
            this.resolvedUrl = url;
        } else {
            StringBuffer urlBuf = new StringBuffer(((GameCanvas) doc.link.context).app.navigator.serverUrl);
            int len = urlBuf.length();
            if (urlBuf.charAt(len - 1) == '/') {
                urlBuf.deleteCharAt(len - 1);
            }
            urlBuf.append(url);
            this.resolvedUrl = urlBuf.toString();
        }
        this.mediaType = dis.readUTF();
        // The trailing short is unused but must still be read to keep the stream aligned.
        dis.readShort();
    }
}
