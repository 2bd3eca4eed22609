/*
 * Encrypts or decrypts one 64-bit block with 32 XTEA rounds; readBlock and writeBlock convert
 * between 8 big-endian bytes and the int pair the cipher methods take and return, and setKey must
 * run before either cipher call.
 */
package emailapp.crypto;

/**
 * XTEA on one 64-bit block (two big-endian ints). The key is the 8 bytes at the offset given to
 * setKey, used twice to make the 128-bit XTEA key.
 */
public final class XteaCipher {
    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;
    private final int[] key = new int[4];

    /**
     * Needs 8 bytes from offset; the two words are repeated to fill the four-word key.
     */
    public final void setKey(byte[] bytes, int offset) {
        this.key[0] = readInt(bytes, offset);
        this.key[1] = readInt(bytes, offset + 4);
        this.key[2] = this.key[0];
        this.key[3] = this.key[1];
    }

    /**
     * Returns a new pair; the input array is left unchanged.
     */
    public final int[] encrypt(int[] block) {
        int v0 = block[0];
        int v1 = block[1];
        int sum = 0;
        for (int i = 0; i < ROUNDS; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + this.key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + this.key[(sum >>> 11) & 3]);
        }
        return new int[] { v0, v1 };
    }

    public final int[] decrypt(int[] block) {
        int v0 = block[0];
        int v1 = block[1];
        // Int overflow wraps this product to the same sum encryption ends on, so the rounds undo
        // in reverse order.
        int sum = DELTA * ROUNDS;
        for (int i = 0; i < ROUNDS; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + this.key[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + this.key[sum & 3]);
        }
        return new int[] { v0, v1 };
    }

    public static int[] readBlock(byte[] data, int offset) {
        return new int[] { readInt(data, offset), readInt(data, offset + 4) };
    }

    public static void writeBlock(int[] block, byte[] data, int offset) {
        for (int i = 0; i < 8; i++) {
            // i >> 2 picks the int and the shift picks its byte, high byte first: i = 5 writes
            // block[1] >>> 16.
            data[offset + i] = (byte) (block[i >> 2] >>> (24 - 8 * (i & 3)));
        }
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
