/*
 * Keeps the SDK's process-wide state that the host activity passes in. onCreate stores the
 * activity and its application context in ContextUtils, starts foreground tracking and then marks
 * the SDK installed. The push listener sits in a static field where push handlers can read it. The
 * activity-result and permission callbacks only log their arguments at debug level through
 * LogUtil.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Arrays;

/**
 * SDK entry points that the game's activity calls, and the listener that receives push payloads.
 */
public class CGSdk {
    private static final String LOG_TAG = "CGSdk";

    /**
     * Only onCreate sets this, and nothing in this class resets it. It is volatile so that threads
     * other than the one running onCreate see the change.
     */
    private static volatile boolean sdkInstalled;
    /**
     * Holds one listener at a time: a new one replaces the last, and null removes it.
     */
    private static volatile OnReceivePushNotificationListener notificationListener;

    public interface OnReceivePushNotificationListener {
        void onReceivePushNotification(String platform, boolean isAppInForeground, String payload);
    }

    public static void setNotificationListener(OnReceivePushNotificationListener listener) {
        notificationListener = listener;
    }

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setCurrentContext(activity.getApplicationContext());
        ContextUtils.startTracking(activity.getApplication());
        // This is set last, so a caller that reads true also finds the activity and context
        // already stored, because both are volatile writes made earlier.
        sdkInstalled = true;
    }

    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * No module in this build takes activity results, so the call only keeps the activity current.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ContextUtils.setCurrentActivity(activity);
        // Only the two codes are logged; the result Intent is ignored.
        log("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    /**
     * Arrays.toString prints the string "null" for a null array, so a null array logs instead of
     * throwing.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult requestCode=" + requestCode + ", permissions="
                + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));
    }

    private static void log(String text) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(text)
                .build());
    }
}
