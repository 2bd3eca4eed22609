package app.ui;

/**
 * Decodes variable-length integers in compressed page format.
 *
 * Format: Each integer uses 7 bits per byte, LSB first. The high
 * bit (0x80) indicates more bytes follow.
 */
public final class VarIntCodec {

    // -- Parsed state --
    /** Raw encoded data */
    private final byte[] data;

    // -- Constructor and parsing --

    /**
     * Constructs a codec with raw encoded data.
     *
     * @param data encoded input data
     */
    public VarIntCodec(byte[] data) {
        this.data = data;
    }

    /**
     * Walks the encoded data along the given text.
     *
     * Returns an empty result if the text is empty or does not match
     * up to its end.
     *
     * @param template text to look up
     * @return result of the lookup
     */
    public final TrieWalker match(String template) {
        // An empty text returns the empty result without reading data.
        if (template.length() == 0) {
            return new TrieWalker(null, 0, null);
        }
        StringNode node = new StringNode(data, 0);
        int bestLen = 0;
        int i = 0;
        while (i < template.length()) {
            StringNode.Match m = node.match(template, i);
            int spanLen = m.nodeOffset;
            i = m.position;
            if (!m.matched) {
                break;
            }
            boolean consumeChildren = false;
            // When the matched span starts somewhere other than the node's offset, the node is
            // re-parsed there and the step counts as consuming children.
            if (node.offset != spanLen) {
                node.parse(data, spanLen);
                consumeChildren = true;
            }
            if (i == template.length()) {
                // If the final step did not move the node, the last matched length is cut from the
                // end of the returned text.
                if (!consumeChildren) {
                    template = template.substring(0, template.length() - m.prefixLength);
                }
                return new TrieWalker(data, node.offset, template);
            }
        }
        // Reached only through a mismatch.
        return new TrieWalker(null, 0, null);
    }

    // -- Static varint utilities --

    /**
     * Reads the integer value from an encoded integer at a position.
     *
     * @param data encoded input data
     * @param pos  byte position of the encoded integer
     * @return decoded integer value
     */
    public static final int readVarInt(byte[] data, int pos) {
        // Each helper decodes the whole integer. When both value and length are needed,
        // decodeVarInt does it in one pass.
        int[] info = decodeVarInt(data, pos);
        return info[0];
    }

    /**
     * Reads the byte length of an encoded integer.
     *
     * @param data encoded input data
     * @param pos  byte position of the encoded integer
     * @return number of bytes the integer occupies
     */
    public static final int readVarIntLength(byte[] data, int pos) {
        int[] info = decodeVarInt(data, pos);
        return info[1];
    }

    /**
     * Decodes an integer returning value and byte length as {value, byteLength}.
     *
     * @param data encoded input data
     * @param pos  byte position of the encoded integer
     * @return decoded value and byte length
     */
    public static final int[] decodeVarInt(byte[] data, int pos) {
        // Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300 with length 2. Bytes are read
        // until one lacks 0x80, so an unterminated integer at the end of the array throws
        // ArrayIndexOutOfBoundsException.
        int startPos = pos;
        byte b = data[pos++];
        int value = b & 0x7f;
        int shift = 7;
        while ((b & 0x80) != 0) {
            b = data[pos++];
            value |= (b & 0x7f) << shift;
            shift += 7;
        }
        return new int[] { value, pos - startPos };
    }

    /**
     * Returns the byte size of an integer's encoded representation.
     *
     * @param value integer value to encode
     * @return number of bytes required to encode the integer
     */
    public static final int varIntSize(int value) {
        // The unsigned shift makes the loop end for negatives too. 127 gives 1, 128 gives 2, 300
        // gives 2, and -1 gives 5.
        int size = 1;
        while ((value & ~0x7F) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
