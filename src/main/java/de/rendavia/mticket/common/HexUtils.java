package de.rendavia.mticket.common;

/**
 * Parses hex text into bytes; ConvertUtils.toHexString goes the other way.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /**
     * Two hex digits per byte, either case, e.g. "0aFF" gives {0x0a, (byte) 0xff}. Throws
     * IllegalArgumentException on an odd length or a character that is no hex digit.
     */
    public static byte[] hexToBytes(String hex) {
        // A null string throws NullPointerException here; an empty string gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length: " + hex);
        }
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // E.g. "FF": 15 << 4 | 15 = 255, stored as the byte -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
