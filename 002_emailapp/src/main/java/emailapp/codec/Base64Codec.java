/*
 * Converts bytes to and from Base64 text. encode packs each three bytes into 24 bits and writes
 * four 6-bit characters, padding a short last group with '='. decode gathers 6 bits per alphabet
 * character, writes three bytes after every four characters, and then writes one or two bytes for
 * a last group of two or three characters.
 */
package emailapp.codec;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (RFC 2045) for the SMTP AUTH lines and the MIME parts read over IMAP. The decoder skips
 * line breaks, spaces and any other byte outside the alphabet, and stops at '='.
 */
public final class Base64Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // In a short last group the missing bytes stay zero; for example, two bytes give three
            // characters and one '='.
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            out.append(ALPHABET.charAt((n >> 18) & 63));
            out.append(ALPHABET.charAt((n >> 12) & 63));
            out.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') break;
            int v = ALPHABET.indexOf(c);
            if (v < 0) continue;
            bits = (bits << 6) | v;
            if (++count == 4) {
                // write keeps only the low 8 bits, so shifts of 16, 8 and 0 give the three bytes
                // in order.
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // Two characters hold 12 bits (one byte plus 4 zero bits), hence the shift by 4. Three
        // characters hold 18 bits, giving two bytes at shifts 10 and 2. A lone leftover character
        // writes nothing.
        if (count == 2) {
            out.write(bits >> 4);
        } else if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        }
        return out.toByteArray();
    }
}
