/*
 * Turns bytes into lowercase hex, two characters per byte.
 */
package cse.common.sign;

import org.apache.commons.codec.binary.Hex;

/**
 * 二进制工具
 */
public final class BinaryUtils {
    private BinaryUtils() {
    }

    public static String toHex(byte[] data) {
        return Hex.encodeHexString(data);
    }
}
