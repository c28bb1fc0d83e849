/*
 * Hex-encoded digests: HMAC-SHA512 of a string under a string key, and a plain SHA-1 of a string.
 */
package de.rendavia.mticket.crypto;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.common.LogCat;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HashUtils {

    /**
     * A null value or key is treated as an empty string. An empty key makes SecretKeySpec throw
     * IllegalArgumentException, which is caught here. Every caught failure is logged and the
     * method returns "". Both strings are encoded with the platform default charset.
     */
    public static String hmacSha512(String value, String key) {
        String toEncodeString = "";
        if (value != null) {
            toEncodeString = value;
        }

        if (key == null) {
            key = "";
        }

        SecretKeySpec sk;
        String encodeString = "";
        try {
            sk = new SecretKeySpec(key.getBytes(), "HmacSHA512");
            Mac mac = Mac.getInstance("HmacSHA512");

            mac.init(sk);
            byte[] buf = mac.doFinal(toEncodeString.getBytes());

            encodeString = ConvertUtils.toHexString(buf);
        } catch (IllegalArgumentException e) {
            LogCat.e("HashAlgorithms", "IllegalArgumentException in getHmacSha512(): " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogCat.e("HashAlgorithms", "NoSuchAlgorithmException in getHmacSha512(): " + e.getMessage());
        } catch (InvalidKeyException e) {
            LogCat.e("HashAlgorithms", "InvalidKeyException in getHmacSha512(): " + e.getMessage());
        } catch (IllegalStateException e) {
            LogCat.e("HashAlgorithms", "IllegalStateException in getHmacSha512(): " + e.getMessage());
        }

        return encodeString;
    }

    /**
     * A null argument is not guarded here and throws from getBytes. The only caught failure is a
     * missing SHA-1 provider, which is logged and yields "".
     */
    public static String sha1(String stringToEncode) {
        String encoded = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(stringToEncode.getBytes());
            encoded = ConvertUtils.toHexString(md.digest());

        } catch (NoSuchAlgorithmException e) {
            LogCat.e("HashAlgorithms", "NoSuchAlgorithmException in getSha1(): " + e.getMessage());
        }

        return encoded;

    }


}
