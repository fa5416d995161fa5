package com.velletor.gebecertnfctool.utils;

import java.math.BigInteger;

/**
 * Forms of a tag id: hex digits with no separator, and the unsigned decimal value, each in the
 * byte order of the id and reversed.
 */
public class Utils {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String toReversedHex(byte[] bytes) {
        return toHex(reversed(bytes));
    }

    public static BigInteger toDec(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    public static BigInteger toReversedDec(byte[] bytes) {
        return toDec(reversed(bytes));
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }
}
