package com.netease.nimlib.log;

import android.util.Log;

/**
 * Stand-in for the NetEase IM SDK's logger (the SDK's core can't be had here): writes to the
 * Android log.
 */
public class LogUtil {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
