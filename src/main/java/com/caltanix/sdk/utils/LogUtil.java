/*
 * Prints a log bean to logcat under its tag, with the priority chosen from its level.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;

/**
 * Writes log beans to the device log.
 */
public class LogUtil {

    public static void terminal(CGBaseLogBean log) {
        // Only level e uses error priority. Any other level, or none (read as an empty string),
        // goes to debug.
        if (CGLog.LogLevel.e.name().equals(log.getLogLevel())) {
            Log.e(log.getTag(), log.getLogs());
        } else {
            Log.d(log.getTag(), log.getLogs());
        }
    }
}
