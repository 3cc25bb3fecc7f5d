// Stand-in for the old firebase-crash library's FirebaseCrash (not served): writes to logcat, sends nothing.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    /** Writes the message to logcat at the given priority. */
    public static void logcat(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /** Logs the throwable with its stack trace. */
    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "reported", t);
    }
}
