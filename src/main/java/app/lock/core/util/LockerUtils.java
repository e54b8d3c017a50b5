/*
 * init opens the private preferences file and must run before readPassword or writePassword, since
 * both use it; the two share the key, IV and transformation held in CryptoKeys, so a stored value
 * reads back only with those same three.
 */
package app.lock.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import core.CryptoKeys;
import core.CryptoUtils;

/**
 * Stores the locker's password AES-encrypted, as hex, in the locker's own preferences.
 */
public class LockerUtils {

    public static final String PREFS = "locker";
    public static final String PASSWORD_KEY = "password";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null when no password is set.
     */
    public static String readPassword() {
        byte[] plain = CryptoUtils.aesDecryptHex(prefs.getString(PASSWORD_KEY, null), CryptoKeys.keyBytes, CryptoKeys.transformation, CryptoKeys.ivBytes);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * commit writes before returning, so a readPassword straight after sees the new value; a null
     * password fails at getBytes.
     */
    public static void writePassword(String password) {
        String hex = CryptoUtils.aesEncryptHex(password.getBytes(StandardCharsets.UTF_8), CryptoKeys.keyBytes, CryptoKeys.transformation, CryptoKeys.ivBytes);
        prefs.edit().putString(PASSWORD_KEY, hex).commit();
    }
}
