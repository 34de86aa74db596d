/*
 * Turns text into Base64 that decrypt turns back with the same key text, and makes a one-way
 * password hash. Each encrypt draws a fresh salt and IV from the shared SecureRandom, has
 * deriveKey run PBKDF2 on the key text and salt to get an AES key, and puts salt and IV in front
 * of the cipher text. decrypt splits that layout apart and derives the same key from the stored
 * salt. hashPassword uses the same PBKDF2 algorithm with a text salt and more iterations.
 */
package crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored values (service-expiry times, cached keys) with the key text the
 * caller passes. AES/CBC/PKCS5Padding; the AES key is derived from the key text with PBKDF2 and a
 * random salt. The result is Base64 of salt + IV + cipher text. The account password is only
 * hashed (hashPassword), so it can't be recovered.
 */
public final class CipherUtils {

    /**
     * CBC takes a 16-byte IV, the AES block size, and PKCS5 padding rounds the cipher text up to a
     * multiple of 16 bytes, so even empty input gives 16 bytes.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    /**
     * These two lengths fix the layout: salt in bytes 0-15, IV in 16-31, cipher text from 32 on;
     * changing either leaves stored values undecryptable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    /**
     * deriveKey's iteration count; another value derives another key, so earlier values no longer
     * decrypt.
     */
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;
    /**
     * Changes every hash hashPassword makes, so stored hashes would stop matching.
     */
    private static final int PASSWORD_ITERATIONS = 10000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherUtils() {
    }

    /**
     * Example: "abc" is 3 UTF-8 bytes, padded to 16, so out is 16 + 16 + 16 = 48 bytes and the
     * Base64 text is 64 characters.
     */
    public static String encrypt(String key, String plain) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // A fresh salt and IV per call make two encryptions of the same text differ.
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

        byte[] out = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
        System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, SALT_LENGTH + IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String cipherText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A decoded length under 32 bytes cannot hold salt and IV, so it is refused before the
        // copies below.
        byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        if (in.length < SALT_LENGTH + IV_LENGTH) {
            throw new IllegalBlockSizeException("cipher text too short");
        }
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(in, 0, salt, 0, SALT_LENGTH);
        System.arraycopy(in, SALT_LENGTH, iv, 0, IV_LENGTH);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new IvParameterSpec(iv));
        // Decrypts only the bytes after the 32-byte header.
        byte[] plain = cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH);
        return new String(plain, "UTF-8");
    }

    /** One-way PBKDF2 hash of the password with the salt text, as Base64. */
    public static String hashPassword(String salt, String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        // The salt is the UTF-8 bytes of the text, so the same salt and password always give the
        // same Base64, which is how a stored hash is compared.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), PASSWORD_ITERATIONS, KEY_BITS);
        byte[] hash = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
        // Clears the spec's copy of the characters; the String itself is untouched.
        spec.clearPassword();
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    private static SecretKey deriveKey(String key, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A null key is turned into an empty password, not a NullPointerException.
        char[] password = key == null ? new char[0] : key.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(keyBytes, "AES");
    }
}
