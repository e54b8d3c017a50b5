/*
 * AES encryption and decryption over byte arrays, with hex text helpers. aesCipher does all the
 * work: aesEncrypt and aesDecrypt fix the key algorithm to "AES", and the hex variants convert the
 * input with hexToBytes or the output with toHex. Failures never throw out of aesCipher; they
 * print a stack trace and yield null, which toHex turns into an empty string.
 */
package core;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.support.text.util.StringUtils;

public class CryptoUtils {

    public static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns true for null, empty or whitespace-only text, testing each character with
     * Character.isWhitespace.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        } else {
            int strLen = str.length();

            for (int i = 0; i < strLen; ++i) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns null for blank input. Each pair of hex digits becomes one byte, in either case: "1f"
     * is upper-cased to "1F" and yields 0x1F (1 << 4 | 15). Any non-hex character, including
     * whitespace inside the string, makes hexCharToInt throw IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = null;
        if (!isBlank(hex)) {
            int len = hex.length();
            // Odd-length input is passed through StringUtils.leftPad with "0", and its length is
            // counted one higher before the pairing loop.
            if ((len % 2) != 0) {
                hex = StringUtils.leftPad("0", hex);
                len++;
            }
            char[] chars = hex.toUpperCase().toCharArray();
            bytes = new byte[len >> 1];
            for (int i = 0; i < len; i += 2) {
                bytes[i >> 1] = (byte) ((hexCharToInt(chars[i]) << 4) | (hexCharToInt(chars[i + 1])));
            }
        }
        return bytes;
    }

    /**
     * Accepts only '0'-'9' and uppercase 'A'-'F', which is why hexToBytes upper-cases its input
     * first.
     */
    public static int hexCharToInt(char c) {
        if ((c >= '0') && (c <= '9')) {
            return (c - '0');
        }
        if ((c >= 'A') && (c <= 'F')) {
            return (c - 'A') + 10;
        }
        throw new java.lang.IllegalArgumentException();
    }

    /**
     * Returns null when the data or key is null or empty, or when any step throws, for example an
     * unknown transformation, a key length the cipher rejects, or a padding error on decrypt. An
     * IV is used only when it is non-empty; otherwise the cipher is initialised without one.
     */
    public static byte[] aesCipher(byte[] data, byte[] keyBytes, String keyAlgorithm,
                                   String transformation, byte[] iv, boolean isEncrypt) {
        if ((null == data) || (data.length == 0) ||
                (null == keyBytes) || (keyBytes.length == 0)) {
            return null;
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            if ((iv != null) && (iv.length != 0)) {
                cipher.init((isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init((isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), keySpec);
            }
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] aesDecrypt(byte[] data, byte[] keyBytes, String transformation, byte[] iv) {
        return aesCipher(data, keyBytes, "AES", transformation, iv, false);
    }

    /**
     * A blank hex string gives null from hexToBytes, which aesCipher turns into a null result.
     */
    public static byte[] aesDecryptHex(String data, byte[] keyBytes, String transformation, byte[] iv) {
        return aesDecrypt(hexToBytes(data), keyBytes, transformation, iv);
    }

    public static byte[] aesEncrypt(byte[] data, byte[] keyBytes, String transformation, byte[] iv) {
        return aesCipher(data, keyBytes, "AES", transformation, iv, true);
    }

    public static String aesEncryptHex(byte[] data, byte[] keyBytes, String transformation, byte[] iv) {
        return toHex(aesEncrypt(data, keyBytes, transformation, iv));
    }

    /**
     * The output is uppercase, two characters per byte; null or empty input gives "". Masking with
     * 0xF0 before the shift removes sign extension, so byte -85 (0xAB) yields 'A' and then 'B'.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        final int l = data.length;
        if (l <= 0) {
            return "";
        }
        final char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = HEX_CHARS[(0xF0 & data[i]) >> 4];
            out[j++] = HEX_CHARS[0x0F & data[i]];
        }
        return new String(out);
    }
}
