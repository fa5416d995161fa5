/*
 * Base64-encodes a string's UTF-8 bytes on one line with no wrapping, returning the input
 * unchanged if encoding throws.
 */
package com.velletor.gebecertnfctool.utils;

import android.util.Base64;

public class Base64Util {

    public static String encode(String source) {
        try {
            return Base64.encodeToString(source.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return source;
        }
    }

}
