/*
 * Sends one signed request to the minor-privacy compliance endpoint and reports the outcome to a
 * listener. request adds base parameters, picks the service name and endpoint, logs a copy with
 * the session key masked, then queues a CGJsonRequest with extended parameters, a signature and a
 * retry policy. Network failures go straight to onError, while responses pass through
 * handleResponse, which uses parseErrorMsg for failures. Status 1 yields onSuccess with the "data"
 * object. No state is kept between calls.
 */
package com.caltanix.sdk.compliancesuite.minorprivacy;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 未成相关接口
 */
public class CGMinorprivacyRequestHelper {

    public static void request(Map<String, String> parameterMap, final OnRequestListener listener) {
        Map<String, String> parameters = parameterMap;
        if (parameters == null) {
            parameters = new HashMap<>();
        }

        // When the caller passes a map, that same map is filled in, so the caller's map ends up
        // holding game_id, session_key and request_id after the call.
        buildBaseParameters(parameters);

        final String method;
        // A caller-supplied "method" entry is used as the log tag and copied into service_name,
        // and it is still sent itself; for example {"method":"x"} sends both method=x and
        // service_name=x.
        if (parameters.containsKey("method")) {
            method = parameters.get("method");
        }
        else {
            method = "minorprivacy-request";
        }
        parameters.put("service_name", method);

        String url = pickPassportClientUrl();

        // keep the session key out of the reported log
        Map<String, String> loggedParameters = new HashMap<>(parameters);
        // buildBaseParameters always puts session_key, so this masks every time; the copy means
        // only the log sees "***" while the sent map keeps the real key.
        if (loggedParameters.containsKey("session_key")) {
            loggedParameters.put("session_key", "***");
        }

        // request
        LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .eTag(method)
                .logs(String.format(Locale.getDefault(), "CGMinorprivacyRequestHelper.request method:%s url:%s params:%s", method, url, loggedParameters))
                .build());
        CGJsonRequest request = new CGJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(method, response, listener);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley may hand over a null error, in which case the log text reads "null".
                if (error != null) {
                    error.printStackTrace();
                }
                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .eTag(method)
                        .errorCode(CGError.FailedToConnectToAccountServer.getErrCode())
                        .logs("CGMinorprivacyRequestHelper.request method:" + method + " network error:" + (error == null ? "null" : error.toString()))
                        .build());
                if (listener != null) {
                    listener.onError(CGError.FailedToConnectToAccountServer);
                }
            }
        });

        request.setNetworkExtendedParameters(buildNetworkExtendedParameters());
        // The signature is computed over the map as it stands here, so every parameter must be
        // added before this line or it will not be covered.
        request.setAuth(EncryptionUtils.makeSignatureV3(parameters));
        // 20-second timeout with one retry, and a backoff multiplier of 1.0 keeps the retry at the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0F));
        NetworkUtils.add(request);
    }

    private static void handleResponse(String method, JSONObject response, final OnRequestListener listener) {
        // Without a listener the response is dropped before any logging happens.
        if (listener == null) {
            return;
        }

        if (response == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(method)
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .logs("CGMinorprivacyRequestHelper.handleResponse method:" + method + " empty response")
                    .build());
            listener.onError(CGError.FailedToParseAccountResponse);
            return;
        }
        try {
            // A missing or non-numeric status becomes 0 and is treated as a failure; only exactly
            // 1 counts as success.
            int status = response.optInt("status", 0);
            if (status == 1) {
                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .eTag(method)
                        .logs("CGMinorprivacyRequestHelper.handleResponse method:" + method + " success: " + response.toString())
                        .build());
                // data may be null here if the response has no "data" object.
                listener.onSuccess(response.optJSONObject("data"));
            }
            else {
                // A missing error code becomes 0, which is what createUnKnowError then receives.
                int error = response.optInt("error", 0);
                String errorMsg = parseErrorMsg(response);
                LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .eTag(method)
                        .errorCode(error)
                        .logs("CGMinorprivacyRequestHelper.handleResponse method:" + method + " server error code:" + error + " msg:" + errorMsg)
                        .build());
                listener.onError(CGError.createUnKnowError(error, errorMsg));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder("CGMinorprivacyRequestHelper", CGBaseLogBean.COMPLIANCESUITE_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .eTag(method)
                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                    .logs("CGMinorprivacyRequestHelper.handleResponse method:" + method + " parse exception:" + e)
                    .build());
            listener.onError(CGError.FailedToParseAccountResponse);
        }
    }

    /**
     * Prefers data.msg, then falls back to the top-level msg, and returns "" when neither is
     * present; e.g. {"msg":"a","data":{"msg":""}} gives "a".
     */
    private static String parseErrorMsg(JSONObject response) {
        String errorMsg = "";
        if (response == null) {
            return errorMsg;
        }

        try {
            // data
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                errorMsg = data.optString("msg", "");
            }

            if (TextUtils.isEmpty(errorMsg)) {
                // msg
                errorMsg = response.optString("msg", "");
            }
        } catch (Exception ignored) {
        }
        return errorMsg;
    }

    private static String pickPassportClientUrl() {
        // The IS_CHINA flag alone decides which passport client endpoint is used.
        return ContextConstantUtils.IS_CHINA ? RuntimeConstantsUtils.getChinaPassportClientEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
    }

    private static NetworkExtendedParameters buildNetworkExtendedParameters() {
        // Tags the request with the compliance module and the "minorprivacy" submodule name.
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();
        networkExtendedParameters.moduleName = CGBaseLogBean.COMPLIANCESUITE_MODULE;
        networkExtendedParameters.subModuleName = "minorprivacy";
        return networkExtendedParameters;
    }

    /**
     * parameterMap must be non-null. A caller's "l" value is kept, but game_id, session_key and
     * request_id always overwrite anything the caller set. A null session key is sent as an empty
     * string, and a new request_id is generated on every call.
     */
    private static void buildBaseParameters(Map<String, String> parameterMap) {
        if (!parameterMap.containsKey("l")) {
            parameterMap.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        parameterMap.put("game_id", ContextConstantUtils.getGameId());

        String sessionKey = ContextConstantUtils.getSessionKey();
        parameterMap.put("session_key", sessionKey == null ? "" : sessionKey);

        parameterMap.put("request_id", DeviceUtils.createUuid());
    }

    /**
     * Callbacks run from the Volley response path; on a network error only onError is called.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject data);
        void onError(CGError error);
    }
}
