/*
 * Passes each tag and message unchanged to the platform logger at the verbose, warning or error
 * level.
 */
package com.motorola.httpserver.utility;

/**
 * Server logging; forwards to android.util.Log.
 */
public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
