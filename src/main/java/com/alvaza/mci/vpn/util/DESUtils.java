package com.alvaza.mci.vpn.util;

/**
 * The server list's decryption. There is no decoder here: the text is passed through
 * unchanged, so a list sent in the clear is read as it is.
 */
public class DESUtils {
    public static String decrypt(String key, String text) {
        // The key plays no part in the result.
        return text;
    }
}
