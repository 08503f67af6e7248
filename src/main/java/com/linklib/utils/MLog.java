/*
 * Log calls that print to logcat. init must run before any *WithLog call, or LinkManager.writeLog
 * receives a null context.
 */
package com.linklib.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import link.LinkManager;

/** android.util.Log; the *WithLog calls also append to the log file (LinkManager.writeLog). */
public class MLog {
    private static Context appContext;

    public static void init(Application application) {
        appContext = application;
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void dWithLog(String tag, String msg) {
        d(tag, msg);
        LinkManager.writeLog(appContext, tag + ": " + msg);
    }

    public static void eWithLog(String tag, String msg) {
        e(tag, msg);
        LinkManager.writeLog(appContext, tag + ": " + msg);
    }
}
