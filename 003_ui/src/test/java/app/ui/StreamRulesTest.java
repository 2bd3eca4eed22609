package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

import org.junit.Test;

// How the Browser reads its data streams: a buffered or network stream may skip or read fewer
// bytes at a time than asked, and a file is taken only with its whole signature.
public class StreamRulesTest {

    static DataInputStream stream(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void chunkDataIsSkippedWhole() throws Exception {
        // a buffered stream skips only what its buffer holds
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream(0, 1, 2, 3, 4, 5, 6, 7, 8), 2));
        in.readByte();
        Chunk chunk = new Chunk();
        chunk.dataSize = 6;
        chunk.skipData(null, null, in);
        assertEquals(7, in.readByte());
    }

    @Test
    public void dictionaryDataIsReadWhole() throws Exception {
        // the first read ends where the first part ends
        DataInputStream in = new DataInputStream(new SequenceInputStream(stream(1, 2), stream(3, 4, 5)));
        new TextLoader().readData(in, 4);
        assertEquals(5, in.readByte());
    }

    @Test
    public void skippedBundleBodyIsPassedOver() throws Exception {
        // two BDL records whose flags are not 0, each followed by its body (an int length, bytes)
        DataInputStream in = stream('B', 'D', 'L', 1, 1, 'n', 'e', 'w', 's', 0, 0, 0, 2, 7, 7,
                'B', 'D', 'L', 1, 1, 'd', 'i', 'c', 't', 0, 0, 0, 0, 9);
        ResourceManager.getInstance().readBundles(in, 2);
        assertEquals(9, in.readByte());
    }

    @Test
    public void fontAndPageNeedTheirWholeSignature() throws Exception {
        try {
            new BitmapFont().load(stream('F', 'A', 'K', 'E'), 0);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid .f file", e.getMessage());
        }
        try {
            new MmlDocument().load(null, stream('M', 'A', 'I', 10, 0, 0, 0, 0), false);
            fail();
        } catch (IOException e) {
            assertEquals("The response is not MML", e.getMessage());
        }
    }
}
