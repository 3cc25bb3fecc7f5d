package com.lanvalor.sdk.util;

/**
 * How much Logger writes: a message is written when the set level is at least the message's.
 */
public enum LogLevel {
    None(0), Error(1), Warn(2), Info(3), Debug(4);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
