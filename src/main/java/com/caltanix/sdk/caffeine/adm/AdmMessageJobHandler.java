/*
 * Handles ADM messages through the job-based handler, taking the same steps as AdmMessageHandler
 * but using the Context it is given. It builds a JSON payload from message, title and campaign_id
 * and shows it as a notification. It then reports delivered when the SDK is installed, and in the
 * foreground reports an open or queues the campaign id. A registration id becomes the token
 * through CGAdmHelper, while unregistration and registration errors are only logged.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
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

public class AdmMessageJobHandler extends ADMMessageHandlerJobBase {

    @Override
    protected void onMessage(Context context, Intent intent) {

        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("----ADM onMessage----")
                .build());

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String message = bundle.getString("message");
        // getString returns null when notif_name is absent. So, as in the service handler, an
        // empty or missing notif_name falls back to title.
        String title = bundle.getString("notif_name");
        if (TextUtils.isEmpty(title)) {
            title = bundle.getString("title");
        }

        // When both fields are null the method returns without logging, unlike the service
        // handler.
        if (message == null && title == null) {
            return;
        }

        String campaign_id = bundle.getString("campaign_id");

        JSONObject jsonObject = new JSONObject();
        try {
            // Null values leave their keys out of the JSON payload, so a message without a
            // campaign id carries no campaign_id key.
            jsonObject.put("campaign_id", campaign_id);
            jsonObject.put("message", message);
            jsonObject.put("title", title);
            // The notification is shown with the passed context rather than the current activity.
            AdmNotificationHelper.showNotification(
                    context,
                    jsonObject.toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The passed context becomes current before the checks below read it.
        ContextUtils.setCurrentContext(context);
        HashMap<String, Object> data = new HashMap<>();
        // The map holds only campaign_id, which may be null, until the open path adds app_focus.
        data.put("campaign_id", campaign_id);

        if (ContextUtils.getCurrentContext() != null && CGSdk.isSdkInstalled()) {
            CGAdmHelper.getInstance().caffeinePushEventReport(CGBi.BiSingleEventName.delivered, data);
        }

        // run on foreground
        if (ContextUtils.getCurrentContext() != null && ContextUtils.getIsAppInForeground()) {
            // A stored recent user id decides between reporting the open now and writing the
            // campaign id to the queue.
            if (LocalStorageUtils.retrieve(ContextUtils.getCurrentContext(), "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                data.put("app_focus", true);
                CGAdmHelper.getInstance().caffeinePushEventReport(CGBi.BiSingleEventName.open, data);
            } else {
                CGAdmHelper.getInstance().writeCustomQueue(ContextUtils.getCurrentContext(), campaign_id);
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String newRegistrationId) {
        // The new registration id is handed to CGAdmHelper as the push token.
        CGAdmHelper.getInstance().setToken(newRegistrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("ADM onUnregistered: " + registrationId)
                .build());
    }

    @Override
    protected void onRegistrationError(Context context, String error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGAdmHelper.LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("ADM onRegistrationError: " + error)
                .build());
    }
}
