/*
 * Finds the file, line, class and method of the code that called a Logger method by indexing into
 * the current thread's stack trace, offset from baseDepth.
 */
package com.lanvalor.sdk.util;

public class StackTraceHelper {
    private static final int baseDepth;

    // Index just past this class's frame in the current stack trace
    static {
        // Counts frames up to and including the first frame of this class, the static initializer,
        // so baseDepth is one past that frame's index.
        int depth = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            depth++;
            if (element.getClassName().equals(StackTraceHelper.class.getName())) {
                break;
            }
        }
        baseDepth = depth;
    }

    public static String callerMethodName() {
        return methodNameFromCaller(2);
    }

    private static String methodNameAt(int depth) {
        // Frames from here are methodNameAt, methodNameFromCaller, callerMethodName, the Logger
        // method, then its caller; with the initializer at baseDepth - 1, baseDepth + 3 lands on
        // that caller.
        return Thread.currentThread().getStackTrace()[baseDepth + depth].getMethodName();
    }

    public static String callerClassName() {
        return classNameFromCaller(2);
    }

    private static String classNameAt(int depth) {
        return Thread.currentThread().getStackTrace()[baseDepth + depth].getClassName();
    }

    public static String callerLocation() {
        return locationFromCaller(2);
    }

    private static String locationAt(int depth) {
        return Thread.currentThread().getStackTrace()[baseDepth + depth].getFileName() + ":" + Thread.currentThread().getStackTrace()[baseDepth + depth].getLineNumber();
    }

    private static String methodNameFromCaller(int depth) {
        return methodNameAt(depth + 1);
    }

    private static String classNameFromCaller(int depth) {
        return classNameAt(depth + 1);
    }

    private static String locationFromCaller(int depth) {
        return locationAt(depth + 1);
    }
}
