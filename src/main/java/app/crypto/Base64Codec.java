/*
 * Standard Base64 with the '+' and '/' alphabet, whose tables are built once in the static block.
 * decode removes blanks, tabs and line breaks from a String. decodeChars then checks the length
 * and characters, drops the '=' padding and turns each group of four 6-bit values into up to three
 * bytes. encodeBytes runs the other way and pads the last group with '='.
 */
package app.crypto;

public class Base64Codec {

    private static final char[] alphabet;
    private static final byte[] decodeTable;

    static {
        String newline = System.getProperty("line.separator");

        alphabet = new char[64];
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c++) alphabet[idx++] = c;
        for (char c = 'a'; c <= 'z'; c++) alphabet[idx++] = c;
        for (char c = '0'; c <= '9'; c++) alphabet[idx++] = c;
        alphabet[idx++] = '+';
        alphabet[idx++] = '/';

        // Build decode table
        decodeTable = new byte[128]; // All non-Base64 characters map to -1
        for (int i = 0; i < decodeTable.length; i++)
            decodeTable[i] = -1;
        for (int i = 0; i < 64; i++)
            decodeTable[alphabet[i]] = (byte) i;
    }

    public static byte[] decode(String s) {
        char[] ca = new char[s.length()];
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')
                continue;
            ca[len++] = ch;
        }
        return decodeChars(ca, 0, len);
    }

    public static byte[] decodeChars(char[] cArray, int cOffset, int cLen) {

        // The check uses the length before any '=' is removed, so padded input must still come in
        // full groups of four.
        if (cLen % 4 != 0)
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");

        while (cLen > 0 && cArray[cOffset + cLen-1] == '=')
            cLen--;

        // Each character carries 6 bits, so cLen characters give cLen*6/8 bytes; for "TWE=" cLen
        // is 3 after stripping and oLen is (3*3)/4 = 2.
        int oLen = (cLen * 3) / 4;
        byte[] out = new byte[oLen];

        int oOffset = 0;
        int end = cOffset + cLen;
        while (cOffset < end) {
            // Gather the next four input characters.
            char i0 = cArray[cOffset++];
            char i1 = cArray[cOffset++];
            // A short final group is completed with 'A', whose value 0 adds no bits; the oLen
            // checks below drop the bytes it would otherwise fill.
            char i2 = cOffset < end ? cArray[cOffset++] : 'A';
            char i3 = cOffset < end ? cArray[cOffset++] : 'A';

            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");

            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];

            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException(
                        "Illegal character in Base64 encoded data.");

            // b1 is at most 63, so b1>>>4 yields only its top two bits; the (byte) casts below
            // discard anything shifted past eight bits.
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[oOffset++] = (byte) o0;
            if (oOffset<oLen)
                out[oOffset++] = (byte) o1;
            if (oOffset<oLen)
                out[oOffset++] = (byte) o2;
        }
        return out;
    }

    public static char[] encodeBytes(byte[] bytes, int offset, int length) {
        // oDataLen counts the characters that carry real data (1 byte needs 2, 2 need 3, 3 need
        // 4), while cLen rounds up to whole groups of four; missing input bytes count as zero.
        int oDataLen = (length * 4 + 2) / 3;
        int cLen = (length + 2) / 3 * 4;
        char[] ca = new char[cLen];
        for (int iOff = offset, oOff = 0, end = offset + length ; iOff < end;){
            int i0 = bytes[iOff++] & 0xff;
            int i1 = iOff < end ? bytes[iOff++] & 0xff : 0;
            int i2 = iOff < end ? bytes[iOff++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf)<<2) | (i2 >>>6);
            int o3 = i2 & 0x3f;

            ca[oOff++] = alphabet[o0];
            ca[oOff++] = alphabet[o1];
            // Positions at or past oDataLen get '=', e.g. a single input byte gives two data
            // characters followed by "==".
            ca[oOff] = oOff < oDataLen ? alphabet[o2] : '=';
            oOff++;
            ca[oOff] = oOff < oDataLen ? alphabet[o3] : '=';
            oOff++;
        }
        return ca;
    }

}
