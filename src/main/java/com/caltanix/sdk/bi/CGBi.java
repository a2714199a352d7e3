/*
 * Posts BI events as JSON over HTTP from one background thread. sendSingleEvent queues a task that
 * reads the current context from ContextUtils, the stored user id from LocalStorageUtils and the
 * target URL from the application's manifest meta-data, then sends the body through a shared
 * OkHttpEngine. Tasks run one at a time in the order they were queued, so two events sent from the
 * same thread reach the server in call order. Any exception, such as one from a null context or
 * from a manifest with no meta-data, is caught and logged at error level.
 */
package com.caltanix.sdk.bi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.engine.EngineResponse;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.engine.OkHttpEngine;
import com.caltanix.sdk.network.engine.TransportHttpRequest;
import com.caltanix.sdk.utils.ContextUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends BI events to the server that the manifest's meta-data SERVER_URL names.
 */
public class CGBi {
    private static final String LOG_TAG = "CGBi";
    private static final String SERVER_URL_KEY = "com.caltanix.sdk.bi.SERVER_URL";

    private static final NetworkEngine ENGINE = new OkHttpEngine();
    /**
     * A single worker thread, so queued events never run in parallel; this class never shuts it
     * down.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public enum BiSingleEventName {
        open,
        delivered
    }

    /**
     * Posts one event off the caller's thread. The outcome is logged, never thrown.
     */
    public static void sendSingleEvent(BiSingleEventName eventName, Map<String, Object> properties) {
        EXECUTOR.execute(() -> {
            try {
                Context context = ContextUtils.getCurrentContext();
                JSONObject body = new JSONObject();
                body.put("event_name", eventName.name());
                body.put("properties", new JSONObject(properties));
                // With no stored id the value is null, and org.json's put then removes the key, so
                // the body has no user_id field at all.
                body.put("user_id", LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null));
                body.put("package_name", context.getPackageName());
                body.put("time", System.currentTimeMillis());
                // The URL is read from the installed manifest on every send. If there is no
                // meta-data block, the chained call throws and the catch below handles it.
                String serverUrl = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(SERVER_URL_KEY);
                EngineResponse response = ENGINE.send(TransportHttpRequest.builder()
                        .method("POST")
                        .url(NetworkUrl.parse(serverUrl))
                        .body(body.toString().getBytes(StandardCharsets.UTF_8), "application/json")
                        .build());
                // Reached only when send returns. The status code is logged as it is, with no
                // check on its value.
                log(CGLog.LogLevel.d, "BI " + eventName + " sent, HTTP " + response.code);
            } catch (Exception e) {
                log(CGLog.LogLevel.e, "BI " + eventName + " failed: " + e);
            }
        });
    }

    private static void log(CGLog.LogLevel level, String text) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.CAFFEINE_MODULE)
                .logLevel(level)
                .logs(text)
                .build());
    }
}
