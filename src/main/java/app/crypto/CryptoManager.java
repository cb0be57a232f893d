/*
 * Encrypts and decrypts bytes and strings with one of two ciphers chosen by mode: a ShiftCipher,
 * the default, or an AesCipher fed 16-byte blocks. The key is a static String shared by every
 * instance; setKeyLength may replace it with a line from a key file, shorten it and hand it to the
 * cipher. Call setMode before setKeyLength, because the AES key is only set if the mode is already
 * AES at that point. In AES mode the String methods wrap the cipher bytes in Base64, and a failure
 * there yields null.
 */
package app.crypto;

import android.util.Log;

import app.protocol.message.OutgoingMessage;

import com.lornevex.android.apps.lifering.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CryptoManager {
	private static final String logTag = AppConstants.appTag;
	private static final String logClassName = OutgoingMessage.class.getSimpleName();

    public enum CryptoMode {
        AGIS_ENCRYPT,
        AES_ENCRYPT
    };

    /**
     * Static, so a key loaded or shortened by one instance is what every instance and every later
     * call sees; shiftCipher below captures whatever value is present when the instance is made.
     */
    static String key = "PLACEHOLDER_KEY";
    ShiftCipher shiftCipher = new ShiftCipher(key);
    AesCipher aesCipher = new AesCipher();
    CryptoManager.CryptoMode mode = CryptoMode.AGIS_ENCRYPT;

     public CryptoMode getMode () {
         return mode;
     }

    public void setKeyLength(int len) {

        // Shortening happens only when the file supplied a key, and each call reloads the full
        // line first; len 0 keeps the whole line.
        if (loadKeyFromSdCard()) {
            if (len != 0 && key.length() > len) {
                key = key.substring(0,len);
            }
            switch (mode) {
                case AGIS_ENCRYPT:
                    shiftCipher.setKey(key);
                    break;
                case AES_ENCRYPT:
                    break;
            }
        }
        // Runs whether or not the file held a key: the key is repeated and cut to exactly 32
        // characters, so a 10-character key becomes four copies cut at 32.
        if (mode == CryptoMode.AES_ENCRYPT) {
            String paddedKey = key;
            while (paddedKey.length() < 32)
                paddedKey += key;
            paddedKey = paddedKey.substring(0,32);
            aesCipher.setKey(paddedKey);
        }
    }

    public void setMode (CryptoMode cryptoMode) {
        mode = cryptoMode;
    }

    public byte[] decryptBytes(byte[] input) {
        switch (mode) {
            case AGIS_ENCRYPT:
                // The shift cipher works in place, so the caller's array is changed and then
                // returned.
                shiftCipher.decrypt(input);
                return input;
            case AES_ENCRYPT:
                byte[] retBytes = new byte[input.length];
                byte srcBytes[] = new byte[16];
                // Only whole 16-byte blocks are decrypted; with 20 input bytes lim is 1 and the
                // last 4 bytes of retBytes stay zero.
                int lim = input.length / 16;

                for (int pass = 0; pass < lim; pass++) {

                    for (int i =0; i<16;i++) {
                        int index =pass * 16 +i;
                        srcBytes[i] = input[index];
                    }

                    // Each block goes to aesCipher on its own, and nothing carries over from one
                    // block to the next in this loop.
                    byte[] trgBytes = aesCipher.decrypt(srcBytes);
                    for (int i =0; i<16;i++) {
                        int index =pass * 16 +i;
                        retBytes[index] = trgBytes[i];
                    }

                    }
                return retBytes;

            default:
                return input;
        }
    }

    public String decryptString(String encryptedString) {
        switch (mode) {
            case AGIS_ENCRYPT:
                return shiftCipher.decryptString(encryptedString);

            case AES_ENCRYPT:
                try {
                    byte[] encryptedBytes = Base64Strings.decodeBase64(encryptedString);
                    byte[] trgBytes = new byte[encryptedBytes.length];
                    byte srcBytes[] = new byte[16];
                    int lim = encryptedBytes.length / 16;

                    for (int pass = 0; pass < lim; pass++) {

                        for (int i =0; i<16;i++) {
                            int index =pass * 16 +i;
                            srcBytes[i] = encryptedBytes[index];
                        }

                        byte[] retBytes = aesCipher.decrypt(srcBytes);
                        for (int i =0; i<16;i++) {
                            int index =pass * 16 +i;
                            trgBytes[index] = retBytes[i];
                        }
                    }

                    // The decrypted bytes, including any zero padding added by encryptBytes,
                    // become text through the platform default charset.
                    return new String(trgBytes);

                }
                catch (Exception e) {
                }

            // An exception in the AES branch is swallowed and control falls through to here, so
            // the result is null.
            default:
                return null;
        }
    }

    /**
     * Reads crypto.key from the configured crypto directory and takes the first line that does not
     * start with ';' as the static key. It returns false when the file is absent, holds no such
     * line, or a read fails. An empty line makes charAt throw; the finally still closes the reader
     * and the catch turns the failure into false.
     */
    boolean loadKeyFromSdCard() {

        boolean foundKey = false;
        // check SD card
        try {
            File wpKeyFile = new File(AppConstants.cryptoDir,
                    "crypto.key");
            if (wpKeyFile.exists()) {
                Log.i(logTag, String.format("%s - Pulling crypto key from SD CARD", logClassName));
                FileInputStream inpStream = new FileInputStream(wpKeyFile);
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inpStream));
                try {
                    String tLine;
                    while ((tLine = bufReader.readLine()) != null) {
                        if (tLine.charAt(0) != ';') {
                            key = tLine;
                            foundKey = true;
                            break;
                        }
                    }
                }
                finally {
                    bufReader.close();
                }
            }
        }
        catch (Exception ignored) {
        }

        return foundKey;
    }

    public byte[] encryptBytes (byte[] input) {

        switch (mode) {
            case AGIS_ENCRYPT:
                shiftCipher.encrypt(input);
                return input;
            case AES_ENCRYPT:

                // Rounds up to whole 16-byte blocks: 20 bytes become 32, with positions 20 to 31
                // filled with zero; empty input gives an empty result.
                int newLength  = (int) (Math.ceil ( input.length / 16.0 ) * 16);
                byte[] trgBytes = new byte[newLength];
                byte srcBytes[] = new byte[16];
                int lim = trgBytes.length / 16;

                for (int pass = 0; pass < lim; pass++) {

                    for (int i =0; i<16;i++) {
                        int index =pass * 16 +i;
                        if (index >= input.length)
                            srcBytes[i] = 0;
                        else
                            srcBytes[i] = input[index];
                    }
                    byte[] retBytes = aesCipher.encrypt(srcBytes);
                    for (int i =0; i<16;i++) {
                        int index =pass * 16 +i;
                        trgBytes[index] = retBytes[i];
                    }
                }
                return trgBytes;
            default:
                return input;
        }
    }

    public  String encryptString (String decryptedString) {

                switch (mode) {
                    case AGIS_ENCRYPT:
                        return shiftCipher.encryptString(decryptedString);
                    case AES_ENCRYPT:
                        // getBytes uses the platform default charset, and the resulting bytes go
                        // through the AES branch of encryptBytes.
                        byte[] retBytes = encryptBytes(decryptedString.getBytes());
                        try {
                            return Base64Strings.encodeBase64(retBytes);
                        }
                        catch (Exception e) {
                        }
                    default:
                        return null;
                }
    }
}
