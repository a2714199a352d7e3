package com.caltanix.sdk.utils.LogUtils;

/**
 * The levels and kinds that log beans carry.
 */
public class CGLog {
    public enum LogLevel {
        d,
        e
    }

    public enum LogType {
    }

    public enum EventType {
    }
}
