package de.rendavia.mticket.crypto;

import android.util.Base64;

import de.rendavia.mticket.common.LogCat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings stored on the device (shared preferences, htaccess credentials) with AES under
 * a key derived from a {@link SecretProvider}. The text is Base64 of a random IV followed by the
 * cipher text.
 */
public final class StringCrypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The AES block size; CBC needs an IV of exactly this length.
     */
    private static final int IV_LENGTH = 16;

    private StringCrypto() {
    }

    /**
     * Gives null for a null value.
     */
    public static String encrypt(String value, SecretProvider secretProvider) {
        if (value == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call makes equal strings encrypt to different text.
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(secretProvider), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then cipher text, e.g. "abc" pads to 16 bytes, giving 32 bytes and 44
            // Base64 characters.
            final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Unchecked, because every Java platform must support this transformation.
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    /**
     * Gives null for a null value and for a value that does not decrypt under this secret (one
     * encrypted under another secret mostly fails its padding check, and otherwise gives garbage).
     */
    public static String decrypt(String value, SecretProvider secretProvider) {
        if (value == null) {
            return null;
        }
        try {
            final byte[] data = Base64.decode(value, Base64.NO_WRAP);
            // A value no longer than an IV holds no cipher text.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(secretProvider), new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogCat.e("StringCrypto", "Undecryptable value: " + e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec key(SecretProvider secretProvider) throws GeneralSecurityException {
        // SHA-256 turns a secret of any length into a 32-byte key, so AES-256.
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(secretProvider.getSecret());
        return new SecretKeySpec(hash, "AES");
    }
}
