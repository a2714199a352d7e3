/*
 * Handles a broadcast carrying a push notification. If the SDK has a registered listener, the
 * notification goes to that listener; otherwise it is saved to local storage. The app's launcher
 * activity is then started. One second later a Timer task reports an open event for the campaign,
 * or queues the campaign id through CGAdmHelper when no recent user id is stored. Between calls,
 * state lives only in LocalStorageUtils and CGAdmHelper.
 */
package com.caltanix.sdk.caffeine.adm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ADMNotificationReceiver extends BroadcastReceiver {
    /**
     * TAG is the tag on each log report from this receiver.
     */
    private static String TAG = "ADMNotificationReceiver";

    /**
     * Looks up activities in the given package that match the MAIN action and LAUNCHER category.
     */
    private String getLauncherActivityName(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only the first launcher activity returned for the package is used; with none, null.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo resolveInfo = launchers.isEmpty() ? null : launchers.get(0);
        return resolveInfo != null ? resolveInfo.activityInfo.name : null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        CGSdk.OnReceivePushNotificationListener notificationListener = CGSdk.getNotificationListener();
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("receive ADM notification listener is: " + notificationListener).build());
        final String notification = intent.getStringExtra("notification");
        String pushPackageName = intent.getStringExtra("package_name");
        final String campaignId = intent.getStringExtra("campaign_id");
        // With no current activity the package name is "". A push is then forwarded only if its
        // package_name extra is also "".
        String packageName = ContextUtils.getCurrentActivity() != null ? ContextUtils.getCurrentActivity().getPackageName() : "";
        if (notificationListener != null) {
            // When a listener exists but the packages differ, the notification is neither
            // forwarded nor saved.
            if (pushPackageName != null && pushPackageName.equals(packageName)) {
                notificationListener.onReceivePushNotification("amzon", ContextUtils.getIsAppInForeground(), notification);
            }
        } else {
            // The key is the push package name plus "_push". For example, package_name "a.b" gives
            // "a.b_push", and a missing extra gives "null_push".
            LocalStorageUtils.save(context, "push_reback_open", true);
            LocalStorageUtils.save(context, pushPackageName + "_push", notification);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("save ADM notification: " + pushPackageName + "_push").build());
        }
        // The launcher activity is started in every case, whether or not a listener exists, unless
        // the package declares none.
        String launcherActivityName = getLauncherActivityName(context.getPackageName(), context);
        if (launcherActivityName != null) {
            ComponentName componentName = new ComponentName(context.getPackageName(), launcherActivityName);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setComponent(componentName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is required because a receiver's context is not an activity, and starting
            // an activity from such a context needs it.
            context.startActivity(launchIntent);
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("ADM dispatch notification: " + notification).build());
        // Runs one second later on a Timer thread. The open is reported only when a campaign id
        // was sent. The one-shot Timer is then cancelled, which ends its thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (campaignId != null) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("campaign_id", campaignId);
                    hashMap.put("app_focus", false);
                    // The stored id is read with a null default. If an id is present the open is
                    // reported now; otherwise writeCustomQueue keeps the campaign id. On this path
                    // app_focus is always false.
                    if (LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null) != null) {
                        CGAdmHelper.getInstance().caffeinePushEventReport(CGBi.BiSingleEventName.open, hashMap);
                    } else {
                        CGAdmHelper.getInstance().writeCustomQueue(context, campaignId);
                    }
                }
            }
        }, 1000);
    }
}
