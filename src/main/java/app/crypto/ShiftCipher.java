/*
 * A position-dependent additive cipher: each byte is shifted by the current key byte plus its own
 * index, and the key repeats cyclically. The byte methods work in place modulo 256. The String
 * methods keep their output within printable ASCII by wrapping modulo 94.
 */
package app.crypto;

public class ShiftCipher {
    byte[] keyBytes;
    int keyLength = 0;

    public ShiftCipher(String s) {
        // Key bytes are followed by a zero byte that takes part in the cycle
        keyBytes = (s+0).getBytes();
        keyLength = s.length();
        keyBytes[keyLength++] = 0;
    }


    public byte[] encrypt(byte input[])
    {
         int big;
        /* Empty input is returned unchanged */
        int n = input.length;

        if (n <= 0) return input;

        int i, j=0;
        for (i=0; i<n; i++)
        {
            /* Encrypt */
            big = input[i] + (keyBytes[j] + i);
            input[i] = (byte)(big & 0xFF);

            j++;
            if (j >= keyLength) j = 0;
        }
        return input;
    }

    public byte[] decrypt (byte[] input )
    {
        /* Empty input is returned unchanged */
        int n = input.length;

        if (n <= 0) return input;
        int i, j=0;
        for (i=0; i<n; i++)
        {
            // Computes the input minus the key byte minus the index, modulo 256, which undoes
            // encrypt: 0x53 at index 2 with key byte 0x10 gives back 0x41.
            int dec = ((keyBytes[j] + i) & 0xFF) - input[i];
            input[i] =  (byte)(-dec &0xFF);

            j++;
            if (j >= keyLength) j = 0;
        }
        return input;
    }

    public String encryptString(String inputStr) {
        int n = inputStr.length();
        byte[] input = inputStr.getBytes();
        if (n <= 0) return null;

        int i, j=0;
        for (i=0; i<n; i++)
        {
            int big;
              /* Replace characters outside printable ASCII with a space */
             if (input[i] < 32 || input[i] > 126)  input[i] = 32; // 0x20

            /* Encrypt */
            big = input[i] + keyBytes[j] + i;

            // Wraps into 32..125: 'z' (122) plus key 'a' (97) at index 0 is 219, and
            // (219-32)%94+32 is 125, which is '}'.
            if (big > 126) {
                big -= 32;
                big %= 94;
                big += 32;
            }

            if (big < 32 || big > 126)
                break;

            input[i] = (byte)big;

            j++;
            if (j >= keyLength) j = 0;
        }

        return new String (input);
    }

    public String decryptString (String inputStr) {

        int n = inputStr.length();
        byte[] input = inputStr.getBytes();

        /* Empty input yields null */
        if (n <= 0) return null;
            int i, j=0;
            for (i=0; i<n; i++) {

                int dec = (input[i] - (keyBytes[j] + i));

                // Adding 94 reverses the wrap in encryptString: 125 minus 97 at index 0 is 28, and
                // 28 plus 94 gives 122, which is 'z' again.
                while (dec < 32)
                    dec += 94;

                if (dec < 32 || dec > 126)
                    break;

                input[i] =  (byte)dec;
                j++;
                if (j >= keyLength) j = 0;
            }

        return new String(input);
    }

    /**
     * Unlike the constructor, this adds no zero byte to the cycle, and at most the first 32 key
     * bytes are used.
     */
    public void setKey (String s) {
        keyLength = Math.min(s.length(), 32);
        keyBytes = s.getBytes();
    }
}
