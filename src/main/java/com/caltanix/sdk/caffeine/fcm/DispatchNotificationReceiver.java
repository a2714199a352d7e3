/*
 * Handles the broadcast sent when a push notification is clicked. The notification arrives as a
 * JSON string extra holding package, payload, campaign id and push id. A registered SDK listener
 * receives the payload only when the package matches the current activity's package. With no
 * listener, the payload is stored locally instead. The app's launcher activity is then started,
 * and one second later a Timer thread either reports an open event or queues the campaign id.
 * Fields missing from the JSON, or left unset by a parse failure, keep their null or empty
 * defaults.
 */
package com.caltanix.sdk.caffeine.fcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.CGBi.BiSingleEventName;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 通知推送点击的回传广播
 */
public class DispatchNotificationReceiver extends BroadcastReceiver {

    private static String LOG_TAG = DispatchNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String notification = intent.getStringExtra("notification");
        CGSdk.OnReceivePushNotificationListener listener = CGSdk.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("receive notification listener is: " + listener)
                .build());
        String currentPackage;
        String notificationPackage = null;
        // The payload defaults to an empty string, so a notification without "payload" passes ""
        // (not null) to the listener or to storage.
        String notificationPayload = "";
        String notificationCampaignId = null;
        String notificationPushId = null;

        // 解析推送的信息
        Activity currentActivity = ContextUtils.getCurrentActivity();
        // With no current activity the package is "", so the equality check below fails and the
        // listener is not called.
        currentPackage = currentActivity != null ? ContextUtils.getCurrentActivity().getPackageName() : "";
        // A malformed JSON only prints the stack trace; handling continues with whatever fields
        // were parsed before the failure.
        try {
            JSONObject notificationObj = new JSONObject(notification);
            if (notificationObj.has("package_name")) {
                notificationPackage = notificationObj.getString("package_name");
            }
            if (notificationObj.has("payload")) {
                notificationPayload = notificationObj.getString("payload");
            }
            if (notificationObj.has("campaign_id")) {
                notificationCampaignId = notificationObj.getString("campaign_id");
            }
            if (notificationObj.has("push_id")) {
                notificationPushId = notificationObj.getString("push_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            // When a listener exists, a missing package_name or a package mismatch drops the
            // payload: nothing is delivered and nothing is stored.
            if (notificationPackage != null && notificationPackage.equals(currentPackage)) {
                // 推送所属包名与当前应用一致时回调
                listener.onReceivePushNotification("google", ContextUtils.getIsAppInForeground(), notificationPayload);
            }
        } else {
            // 未设置监听时保存，供业务之后读取推送内容
            LocalStorageUtils.save(context, "push_reback_open", true);
            // The key is the package name plus "_push", e.g. package "p" gives "p_push". Without
            // package_name, string concatenation makes the key "null_push".
            LocalStorageUtils.save(context, notificationPackage + "_push", notificationPayload);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("save notification: " + notificationPackage + "_push")
                    .build());
        }

        // The launcher activity is started for every click, whether the payload was delivered,
        // saved or dropped, unless the package declares none. FLAG_ACTIVITY_NEW_TASK is needed
        // because a receiver context is not an activity.
        String launcherClass = getLauncherClass(context.getPackageName(), context);
        if (launcherClass != null) {
            ComponentName cn = new ComponentName(context.getPackageName(), launcherClass);
            Intent newIntent = new Intent(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            newIntent.setComponent(cn);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("dispatch notification: " + notification)
                .build());
        // Final copies are needed because the anonymous TimerTask can capture only effectively
        // final locals, and the originals are reassigned inside the try.
        String finalCampaignId = notificationCampaignId;
        String finalNotificationPushId = notificationPushId;
        // Runs 1000 ms later on the Timer's own thread, and only when a campaign id exists. With a
        // stored recent user id, the open event is reported at once with app_focus false.
        // Otherwise the campaign id is queued. The one-shot Timer is then cancelled, which ends its
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (finalCampaignId != null) {
                    // The presence of a stored recent user id, not its value, decides between
                    // reporting now and queueing for later.
                    if (LocalStorageUtils.retrieve(context,"CONTEXT_UTILS_RECENTLY_USERID",null)!=null) {
                        HashMap<String, Object> extraInfo = new HashMap<>();
                        extraInfo.put("campaign_id", finalCampaignId);
                        extraInfo.put("app_focus", false);
                        // push_id is added only when non-empty, so an empty string is left out of
                        // the event.
                        if (!TextUtils.isEmpty(finalNotificationPushId)) {
                            extraInfo.put("push_id", finalNotificationPushId);
                        }
                        CGFcmHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, extraInfo);
                    }else {
                        CGFcmHelper.getInstance().writeCustomQueue(context,finalCampaignId);
                    }
                }
            }
        }, 1000);
    }

    /**
     * 获取包名的Launch Class名字
     *
     * @param packageName
     *            包名
     * @return *.*.*Activity类名
     */
    private String getLauncherClass(String packageName, Context context) {
        // Returns the class name of the first activity matching MAIN and LAUNCHER in the given
        // package, or null when there is none.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pManager = context.getPackageManager();
        // Flags 0 applies no extra match filtering; the list is ordered as the package manager
        // returns it.
        List<ResolveInfo> appList = pManager.queryIntentActivities(intent,0);
        ResolveInfo info = appList.isEmpty() ? null : appList.get(0);
        if (info != null) {
            return info.activityInfo.name;
        }
        return null;
    }
}
