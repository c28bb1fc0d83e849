/*
 * Derives an AES key from the active backend's encryption key string, decrypts AES/CBC data that
 * carries no padding, and inflates GZIP bytes into a string. The static methods share no state.
 * getAesKey reads the backend key again on every call, so a change of active backend shows up in
 * the next key it builds.
 */
package de.rendavia.mticket.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.rendavia.mticket.backend.BackendManager;

public final class AesCrypto {

    public static Key getAesKey() {
        byte[] keyE = BackendManager.getActiveBackend().getEncryptionKey().getBytes();

        byte[] keyBytes;
        // Pads with zero bytes or truncates to the nearest legal AES key size. For example, a
        // 10-byte key becomes 16 bytes, a 20-byte key becomes 24, and a 40-byte key is cut to its
        // first 32 bytes.
        if (keyE.length <= 16) {
            keyBytes = Arrays.copyOf(keyE, 16);
        } else if (keyE.length <= 24) {
            keyBytes = Arrays.copyOf(keyE, 24);
        } else {
            keyBytes = Arrays.copyOf(keyE, 32);
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Returns null when any listed cipher exception occurs, so callers must check for null.
     * Because NoPadding is used, encData must be a whole number of 16-byte blocks, and any filler
     * bytes in the plaintext are returned as they are.
     */
    public static byte[] decrypt(byte[] encData, Key key) {
        byte[] ret = null;
        Cipher dCipher;
        try {
            dCipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The IV is a newly allocated array exactly one cipher block long, which is 16 bytes
            // for AES.
            byte[] ivBytes = new byte[dCipher.getBlockSize()];
            dCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            ret = dCipher.doFinal(encData);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the stream in 32-byte chunks until read returns -1, then decodes the collected bytes
     * with the platform default charset. Malformed GZIP input throws an IOException to the caller,
     * while errors during close are only printed.
     */
    public static String gunzip(byte[] compressed) throws IOException {
        int bufferSize = 32;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);

        GZIPInputStream gis = null;

        try {
            gis = new GZIPInputStream(bis, bufferSize);
            byte[] buf = new byte[bufferSize];
            int len;
            while ((len = gis.read(buf)) != -1) {
                result.write(buf, 0, len);
            }
        } finally {
            try {
                if (gis != null) {
                    gis.close();
                }
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new String(result.toByteArray());
    }

}
