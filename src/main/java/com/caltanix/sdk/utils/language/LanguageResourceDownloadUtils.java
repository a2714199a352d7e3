/*
 * Loads a localized language resource for a module in two network steps, with a local database
 * cache in between. requestResourceMd5 fetches a per-environment config.json and reads its
 * "resource" hash. requestResource then looks for a stored model matching module, hash and
 * language code, and downloads the language JSON only on a miss. A download is parsed with Gson
 * into the caller's model class, stamped with its keys, saved to the database and handed to the
 * callback.
 */
package com.caltanix.sdk.utils.language;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

public class LanguageResourceDownloadUtils {
    private static final String LOG_TAG = "LanguageUtils";

    /**
     * Builds host/env/md5/android/lang/language_code.json after stripping trailing slashes from
     * the host. For example, host "H/" with environment E, hash M and language L gives
     * "H/E/M/android/L/language_code.json". Because the hash is part of the path, a new resource
     * hash always points at a new file.
     */
    private static String getResourceEndpoint(String json_host, String languageCode, String languageResourceMd5) {
        String host = StringUtils.removeTrailingSlashes(json_host);
        return String.format("%s/%s/%s/android/%s/language_code.json", host, RuntimeConstantsUtils.getEnvironment(), languageResourceMd5, languageCode);
    }

    /**
     * Same host and environment prefix as the resource URL, but the config file has no hash or
     * language in its path.
     */
    private static String getConfigResourceEndpoint(String json_host) {
        String host = StringUtils.removeTrailingSlashes(json_host);
        return String.format("%s/%s/config.json", host, RuntimeConstantsUtils.getEnvironment());
    }

    private static String getResourceMd5Key(String languageCode) {
        return "cgsdk_language_resource_md5_" + languageCode;
    }

    /**
     * Entry point: the model argument becomes the module key for both the cache lookup and the
     * stored model. The callback may be called later on the request's response path, or not at all
     * on the null and empty-hash paths below.
     */
    public static <T extends BaseLanguageModel> void requestResourceMd5(String json_host, final String languageCode, String model, final Class<T> clazz, final LanguageCallback<T> callback) {
        if (callback == null) {
            return;
        }

        final String url = getConfigResourceEndpoint(json_host);
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "response is " + response);
                // On this path, and when the "resource" field is empty, the method returns without
                // calling the callback.
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }

                // resourceMd5 的服务端字段为 resource
                String resourceMd5 = response.optString("resource");
                if (!TextUtils.isEmpty(resourceMd5)) {
                    requestResource(json_host, languageCode, model, resourceMd5, clazz, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGBaseLogBean.TOOLS_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Download BaseLanguageModel error:" + volleyError.getMessage())
                        .build());
                // Network or HTTP failures of the config request reach the caller as a null model.
                callback.callback(null);
            }
        });

        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGBaseLogBean.TOOLS_MODULE;
        request.setNetworkExtendedParameters(extendedParameters);
        // 2.5 second initial timeout, up to 2 retries, and a backoff multiplier of 1.0, so each
        // retry keeps the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 2, 1.0f));
        NetworkUtils.add(request);
    }

    private static <T extends BaseLanguageModel> void requestResource(final String json_host, final String languageCode, final String module, final String md5, final Class<T> clazz, final LanguageCallback<T> callback) {
        if (callback == null) {
            return;
        }

        // The cache is keyed by module, hash and language code, so when the config reports a new
        // hash this lookup misses and a fresh download runs.
        T cachedModel = CGDBInstance.getInstance().getModel(module, md5, languageCode, clazz);
        if (cachedModel != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGBaseLogBean.TOOLS_MODULE, LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Get BaseLanguageModel from DB success")
                    .build());
            callback.callback(cachedModel);
            return;
        }

        String url = getResourceEndpoint(json_host, languageCode, md5);
        Request<String> request = new CGStringRequest(Request.Method.GET, url, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response == null) {
                    return;
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(CGBaseLogBean.TOOLS_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Download BaseLanguageModel success")
                        .build());

                Gson gson = new Gson();
                // The downloaded JSON carries no cache keys of its own, so language code, module
                // and hash are set on the parsed model before it is stored; the next lookup with
                // the same keys can then find it.
                T downloadedModel = gson.fromJson(response, clazz);
                downloadedModel.setLanguageCode(languageCode);
                downloadedModel.setModel(module);
                downloadedModel.setLanguageMd5(md5);

                // Saved before the callback, so a request made from inside the callback already
                // hits the cache.
                CGDBInstance.getInstance().setOrUpdateModel(downloadedModel, clazz);
                callback.callback(downloadedModel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGBaseLogBean.TOOLS_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Download BaseLanguageModel error:" + volleyError.getMessage())
                        .build());
                callback.callback(null);
            }
        });
        // The resource file gets a longer 5 second initial timeout than the config request, with
        // the same 2 retries and no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));
        NetworkUtils.addRequestWithRetryPolicy(request);
    }

    /**
     * Receives the loaded model, or null when either request fails.
     */
    public interface LanguageCallback<T extends BaseLanguageModel> {
        void callback(T t);
    }
}
