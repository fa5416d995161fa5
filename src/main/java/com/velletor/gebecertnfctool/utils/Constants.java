/*
 * Mutable static strings shared across the app: a base URL, a set of key names, and a preferences
 * name.
 */
package com.velletor.gebecertnfctool.utils;

public class Constants {
    public static String URL = "http://nfc-tool.example";

    public static String IMAGE_URL = "IMAGE_URL";
    public static String VIDEO_URL = "VIDEO_URL";
    public static String USER_LOGIN = "USER_LOGIN";
    public static String USER_PASSWORD = "USER_PASSWORD";
    public static String KEEP_LOGGED = "KEEP_LOGGED";

    public static String PREF = "com.velletor.gebecertnfctool.pref";
}
