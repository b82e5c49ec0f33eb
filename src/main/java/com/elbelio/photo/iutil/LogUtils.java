/*
 * Routes debug output through Log.d behind one switch; because DEBUG is a public non-final static,
 * any code can turn logging off at runtime.
 */
package com.elbelio.photo.iutil;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtils {

    /** 是否输出日志 */
    public static boolean DEBUG = true;

    private static final String TAG = "photo";

    public static void log(String tag, String msg) {
        if (DEBUG) {
            // Log.d 不接受 null 消息
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        log(TAG, msg);
    }
}
