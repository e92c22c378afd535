/*
 * Decrypts Base64 AES/CBC ciphertext with a key derived from a fixed password and salt. create
 * fills a CipherParams with defaults for a given IV and adds the random source and IV spec.
 * decrypt then hashes the password, runs PBKDF2 over that hash and the salt, and decrypts with the
 * resulting key. VpnManager uses it to turn its stored endpoint strings into URLs.
 */
package app.vpnconfig;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class StringDecryptor {
    public final CipherParams params;

    /**
     * Returns null when the platform lacks the SHA1PRNG algorithm, so callers must check the
     * result.
     */
    public static StringDecryptor create(byte[] vector) {
        try {
            CipherParams p = CipherParams.withDefaults(vector);
            p.random = SecureRandom.getInstance(p.randomAlgorithm);
            p.ivSpec = new IvParameterSpec(p.ivBytes);
            return new StringDecryptor(p);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for null input; a wrong key or corrupt data usually surfaces as
     * BadPaddingException from doFinal, and malformed Base64 as IllegalArgumentException from
     * decode.
     */
    public String decrypt(String encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (encrypted == null) return null;
        byte[] encryptedBytes = Base64.decode(encrypted, params.base64Flags);

        // the PBKDF2 password is the Base64 digest of the configured password
        // The digest is taken over the password bytes in params.charset. Changing either the
        // charset or the digest changes the key, and existing ciphertexts then stop decrypting.
        MessageDigest digest = MessageDigest.getInstance(params.digestAlgorithm);
        digest.update(params.password.getBytes(params.charset));
        // Because NO_WRAP is not set, Android's encoder also ends this text with a line break, and
        // that break is part of the PBKDF2 password.
        String derivedPassword = Base64.encodeToString(digest.digest(), Base64.NO_PADDING);

        SecretKeyFactory factory = SecretKeyFactory.getInstance(params.kdfAlgorithm);
        KeySpec keySpec = new PBEKeySpec(derivedPassword.toCharArray(),
                params.salt.getBytes(params.charset),
                params.iterations,
                params.keyLength);
        SecretKey tmpKey = factory.generateSecret(keySpec);
        // A 128-bit key length yields 16 encoded bytes, so the cipher runs as AES-128.
        SecretKeySpec key = new SecretKeySpec(tmpKey.getEncoded(), params.keyAlgorithm);
        Cipher cipher = Cipher.getInstance(params.transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, params.ivSpec, params.random);
        byte[] decrypted = cipher.doFinal(encryptedBytes);
        // Builds the string with the platform default charset, not params.charset.
        return new String(decrypted);
    }

    public StringDecryptor(CipherParams p) {
        this.params = p;
    }

    /**
     * Mutable settings holder; withDefaults leaves random and ivSpec unset, so decrypt needs a
     * CipherParams built through create or filled in by hand.
     */
    public static final class CipherParams {
        public String password;
        public String salt;
        public int iterations;
        public byte[] ivBytes;
        public int keyLength;
        public String randomAlgorithm;
        public String keyAlgorithm;
        public String kdfAlgorithm;
        public String transformation;
        public int base64Flags;
        public String charset;
        public SecureRandom random;
        public IvParameterSpec ivSpec;
        public String digestAlgorithm;

        /**
         * The IV must be 16 bytes, the AES block size, or cipher initialisation fails with
         * InvalidAlgorithmParameterException.
         */
        public static CipherParams withDefaults(byte[] ivBytes) {
            CipherParams p = new CipherParams();
            p.ivBytes = ivBytes;
            p.password = "PASSWORD_PLACEHOLDER";
            p.salt = "SALT_PLACEHOLDER";
            p.digestAlgorithm = "SHA1";
            p.charset = "UTF8";
            p.kdfAlgorithm = "PBKDF2WithHmacSHA1";
            p.keyLength = 128;  // key length in bits
            p.iterations = 1;
            p.keyAlgorithm = "AES";
            p.transformation = "AES/CBC/PKCS5Padding";
            p.randomAlgorithm = "SHA1PRNG";
            p.base64Flags = Base64.DEFAULT;
            return p;
        }

    }

}
