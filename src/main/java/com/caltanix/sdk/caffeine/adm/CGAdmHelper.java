/*
 * Holds the single Amazon Device Messaging helper. Its shared push logic from CGCaffeinePushHelper
 * is tagged with the platform amazon, and it stores the latest registration id.
 */
package com.caltanix.sdk.caffeine.adm;

import com.caltanix.sdk.caffeine.CGCaffeinePushHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Push events, campaign queue and registration id of Amazon Device Messaging.
 */
public class CGAdmHelper extends CGCaffeinePushHelper {
    public static final String LOG_TAG = "CGAdmHelper";
    private static final CGAdmHelper INSTANCE = new CGAdmHelper();

    /**
     * Volatile so that a registration made on one thread is seen by reads on another.
     */
    private volatile String token;

    private CGAdmHelper() {
        super("amazon");
    }

    public static CGAdmHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The newest registration id replaces the last.
     */
    public void setToken(String token) {
        this.token = token;
        // The id is written to the device log at debug level under this class's tag.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("ADM registration id: " + token)
                .build());
    }
}
