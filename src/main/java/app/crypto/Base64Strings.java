/*
 * Package-level wrappers that turn bytes into a Base64 String and Base64 text back into bytes
 * through Base64Codec.
 */
package app.crypto;

public class Base64Strings {
    static String encodeBase64(byte[] bytes) {
        char[] chars = Base64Codec.encodeBytes(bytes, 0, bytes.length);
        return new StringBuffer().append(chars).toString();
    }

    static byte[] decodeBase64(String input){
        return Base64Codec.decode(input);
    }
}
