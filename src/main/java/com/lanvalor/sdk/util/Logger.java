/*
 * Writes messages to the Android log at error, warn, info or debug priority, each only when the
 * static logLevel is at least that message's level. The Android tag combines the given tag with
 * the calling code's file, line, class and method, taken from StackTraceHelper.
 */
package com.lanvalor.sdk.util;

import android.util.Log;

public class Logger {

    private static LogLevel logLevel = LogLevel.None;

    public static void error(String tag, String message) {

        // StackTraceHelper skips a fixed number of frames, so it must be called directly from
        // these public methods; for example, tag "" gives " () Foo.java:42 [pkg.Foo/bar()] ".
        if (logLevel.getLevel() >= LogLevel.Error.getLevel()) {
            Log.e(" (" + tag + ") " + StackTraceHelper.callerLocation() + " [" + StackTraceHelper.callerClassName() + "/" + StackTraceHelper.callerMethodName() + "()] ", message);
        }
    }

    public static void error(String tag, String message, Exception e) {

        if (logLevel.getLevel() >= LogLevel.Error.getLevel()) {
            Log.e(" (" + tag + ") " + StackTraceHelper.callerLocation() + " [" + StackTraceHelper.callerClassName() + "/" + StackTraceHelper.callerMethodName() + "()] ", message, e);
            // Besides Log.e recording e, the trace is also printed to standard error.
            e.printStackTrace();
        }
    }

    public static void warn(String tag, String message) {

        if (logLevel.getLevel() >= LogLevel.Warn.getLevel()) {
            Log.w(" (" + tag + ") " + StackTraceHelper.callerLocation() + " [" + StackTraceHelper.callerClassName() + "/" + StackTraceHelper.callerMethodName() + "()] ", message);
        }
    }

    public static void info(String tag, String message) {
        if (logLevel.getLevel() >= LogLevel.Info.getLevel()) {
            Log.i(" (" + tag + ") " + StackTraceHelper.callerLocation() + " [" + StackTraceHelper.callerClassName() + "/" + StackTraceHelper.callerMethodName() + "()] ", message);
        }
    }

    public static void debug(String tag, String message) {
        if (logLevel.getLevel() >= LogLevel.Debug.getLevel()) {
            Log.d(" (" + tag + ") " + StackTraceHelper.callerLocation() + " [" + StackTraceHelper.callerClassName() + "/" + StackTraceHelper.callerMethodName() + "()] ", message);
        }
    }

}
