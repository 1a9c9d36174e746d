/*
 * Converts between bytes and standard Base64 text, using the A–Z, a–z, 0–9, '+' and '/' alphabet
 * that the static block builds. encode writes four characters for each group of up to three input
 * bytes and pads the last group with '='. decode strips trailing '=' and rebuilds the bytes
 * through a 128-entry reverse table. It throws an AdapterException for a character outside that
 * table.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.error.AdapterException;

public class Base64Codec {
    static String REVISION = "$Revision: #1 $";

    private static final char[] ALPHABET = new char[64];
    private static final byte[] DECODE_TABLE = new byte[128];

    public static byte[] decode(char[] data, int length) throws AdapterException {
        // The length check runs on the padded input, so the input must be whole four-character
        // groups.
        if (length % 4 != 0) {
            throw ErrorCatalog.invalidBase64Length();
        }

        while (length > 0 && data[length - 1] == '=') {
            length--;
        }

        // Each unpadded character carries 6 bits. For example, 8 characters ending in "==" leave
        // 6, giving 6*3/4 = 4 bytes.
        int len = (length * 3) / 4;
        byte[] out = new byte[len];
        int index = 0;
        int outIndex = 0;

        while (index < length) {
            char c1 = data[index++];
            char c2 = data[index++];
            // A missing third or fourth character is read as 'A', which decodes to 0 and only
            // feeds bytes that are dropped below.
            char c3 = index < length ? data[index++] : 'A';
            char c4 = index < length ? data[index++] : 'A';

            if (c1 > 127 || c2 > 127 || c3 > 127 || c4 > 127) {
                throw ErrorCatalog.invalidBase64Character();
            }

            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];

            if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
                throw ErrorCatalog.invalidBase64Character();
            }

            int i = b1 << 2 | b2 >>> 4;
            int j = (b2 & 0xF) << 4 | b3 >>> 2;
            int k = (b3 & 0x3) << 6 | b4;
            out[outIndex++] = (byte) i;

            // The outIndex checks drop bytes that exist only because of padding.
            if (outIndex < len) {
                out[outIndex++] = (byte) j;
            }
            if (outIndex < len) {
                out[outIndex++] = (byte) k;
            }
        }

        return out;
    }

    public static char[] encode(byte[] value, int length) {
        // Four characters per started group of three bytes; 4 bytes give (4+2)/3*4 = 8 characters.
        int len = (length + 2) / 3 << 2;
        // blockCount is the number of characters that carry data, rounded up from 4*length/3. For
        // example, 4 bytes give (16+2)/3 = 6, so the last 2 of the 8 characters become '='.
        int blockCount = ((length << 2) + 2) / 3;
        char[] out = new char[len];
        int index = 0;
        int outIndex = 0;

        while (index < length) {
            int i = value[index++] & 0xFF;
            int j = index < length ? value[index++] & 0xFF : 0;
            int k = index < length ? value[index++] & 0xFF : 0;
            int l = i >>> 2;
            int m = (i & 0x3) << 4 | j >>> 4;
            int n = (j & 0xF) << 2 | k >>> 6;
            int o = k & 0x3F;
            out[outIndex++] = ALPHABET[l];
            out[outIndex++] = ALPHABET[m];
            out[outIndex] = outIndex < blockCount ? ALPHABET[n] : '=';
            outIndex++;
            out[outIndex] = outIndex < blockCount ? ALPHABET[o] : '=';
            outIndex++;
        }

        return out;
    }

    static {
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[index++] = c;
        }
        ALPHABET[index++] = '+';
        ALPHABET[index++] = '/';

        // Entries not filled from ALPHABET stay -1, which decode treats as an invalid character.
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }
}
