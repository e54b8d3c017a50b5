/*
 * Static AES settings, a CBC transformation with PKCS5 padding plus key and IV bytes, fitting the
 * key, transformation and IV parameters of the CryptoUtils AES methods.
 */
package core;

public class CryptoKeys {

    public static String transformation = "AES/CBC/PKCS5Padding";

    public static byte[] keyBytes;

    public static byte[] ivBytes;

    static {
        // getBytes(String) declares UnsupportedEncodingException, so the catch falls back to the
        // platform default charset and the fields are never left null.
        try {
            keyBytes = "YOUR_AES_KEY_16B".getBytes("UTF-8");
            ivBytes = "1234567890abcdef".getBytes("UTF-8");
        } catch (Throwable e) {
            keyBytes = "YOUR_AES_KEY_16B".getBytes();
            ivBytes = "1234567890abcdef".getBytes();
        }
    }
}
