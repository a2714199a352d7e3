/*
 * Handles ADM messages through the service-based handler. It builds a JSON payload from the
 * message, title and campaign_id extras and shows it as a notification. Next it stores the
 * application context as current and reports a delivered event when the SDK is installed. When the
 * app is in the foreground, it reports an open with app_focus true, or queues the campaign id if
 * no recent user id is stored. A new registration id goes to CGAdmHelper as the token, while
 * unregistration and registration errors are only logged.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmMessageHandler extends ADMMessageHandlerBase {

    /**
     * The name is passed unchanged to the ADM base class.
     */
    protected AdmMessageHandler(String name) {
        super(name);
    }

    @Override
    protected void onMessage(Intent intent) {

        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("----ADM onMessage----")
                .build());

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String message = bundle.getString("message");
        String title = null;

        // notif_name is preferred. If it is missing or empty, the title extra is used, which may
        // itself be null.
        if (bundle.containsKey("notif_name")) {
            title = bundle.getString("notif_name");
        }
        if (TextUtils.isEmpty(title)) {
            title = bundle.getString("title");
        }

        String campaign_id = bundle.getString("campaign_id");

        // Only a message with both fields null stops here, before any notification or report. A
        // message that has only one of them still goes on.
        if (message == null && title == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("ADM push error: msg && title null ")
                    .build());
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // campaign_id may be null; the HashMap stores it as a null value.
        data.put("campaign_id", campaign_id);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            jsonObject.put("title", title);
            // With org.json, putting a null value removes the key, so a missing field is simply
            // left out of the payload.
            jsonObject.put("campaign_id", campaign_id);

            // The context passed here is the current activity, whereas the job handler passes the
            // context it receives.
            AdmNotificationHelper.showNotification(
                    ContextUtils.getCurrentActivity(),
                    jsonObject.toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delivered and foreground checks below read the context set here.
        ContextUtils.setCurrentContext(getApplication().getApplicationContext());

        if (ContextUtils.getCurrentContext() != null && CGSdk.isSdkInstalled()) {
            // Delivered is reported whenever the SDK is installed, whether or not the app is in
            // the foreground.
            CGAdmHelper.getInstance().caffeinePushEventReport(CGBi.BiSingleEventName.delivered, data);
        }
        // run on foreground
        if (ContextUtils.getCurrentContext() != null && ContextUtils.getIsAppInForeground()) {
            if (LocalStorageUtils.retrieve(ContextUtils.getCurrentContext(), "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                // app_focus is added only on the open path, after the same map has already gone
                // with the delivered report.
                data.put("app_focus", true);
                CGAdmHelper.getInstance().caffeinePushEventReport(CGBi.BiSingleEventName.open, data);
            } else {
                CGAdmHelper.getInstance().writeCustomQueue(ContextUtils.getCurrentContext(), campaign_id);
            }
        }
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        // The new registration id is handed to CGAdmHelper as the push token.
        CGAdmHelper.getInstance().setToken(newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("ADM onUnregistered: " + registrationId)
                .build());
    }

    @Override
    protected void onRegistrationError(String error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("ADM onRegistrationError: " + error)
                .build());
    }
}
