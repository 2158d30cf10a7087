package com.weltavia.iqbeacon;

/**
 * Byte helpers for beacon frames.
 */
public final class Utils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    /**
     * Upper-case hex, two digits per byte, no separators; for example {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }
}
