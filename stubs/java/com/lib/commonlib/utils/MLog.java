// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.utils;

import android.util.Log;

import com.lib.commonlib.log.LogStorage;

/**
 * Logs through android.util.Log under one settable tag; a started LogStorage also gets each line.
 */
public class MLog {

    /** Whether the SDK should keep its log in a file (LogStorage). */
    public static boolean logSaveToFileFlag = false;

    private static volatile String logTag = "CommonLib";

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void i(String msg) {
        Log.i(logTag, msg);
        LogStorage.write("I", logTag, msg);
    }

    public static void d(String msg) {
        Log.d(logTag, msg);
        LogStorage.write("D", logTag, msg);
    }

    public static void e(String msg) {
        Log.e(logTag, msg);
        LogStorage.write("E", logTag, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(logTag, msg, t);
        LogStorage.write("E", logTag, msg + " " + t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        LogStorage.write("E", tag, msg);
    }
}
