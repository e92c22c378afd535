package app.config;

import app.vpnconfig.StringDecryptor;

/** Opens a protected OpenVPN config with StringDecryptor and its settings as they stand. */
public final class ConfigCrypto {
    public static String loadConfig(String encrypted) throws Exception {
        // A new decryptor on every call; any failure reaches the caller, since nothing is caught.
        return StringDecryptor.create(new byte[16]).decrypt(encrypted);
    }
}
