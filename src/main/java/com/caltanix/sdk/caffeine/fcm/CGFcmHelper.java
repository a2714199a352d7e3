package com.caltanix.sdk.caffeine.fcm;

import com.caltanix.sdk.caffeine.CGCaffeinePushHelper;

/**
 * Push events and campaign queue of Firebase Cloud Messaging.
 */
public class CGFcmHelper extends CGCaffeinePushHelper {
    private static final CGFcmHelper INSTANCE = new CGFcmHelper();

    private CGFcmHelper() {
        super("google");
    }

    public static CGFcmHelper getInstance() {
        return INSTANCE;
    }
}
